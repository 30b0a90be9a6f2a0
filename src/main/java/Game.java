/*
 * The game screen and loop: loads a level (map, sprite sets, script banks and the object list),
 * keeps the registry of colliders that every loop walks, reads the keys, updates and draws at about
 * 15 updates a second, and holds the per-level tables, score, alarm and settings the colliders read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Game extends Canvas implements Runnable, CommandListener
{
	// Key bits
	public static final int	keyUp = 1;
	public static final int	keyDown = 2;
	public static final int	keyLeft = 4;
	public static final int	keyRight = 8;
	public static final int	keyPrimary = 16;
	public static final int	keySecondary = 32;
	public static final int	keyLeftAlt = 64;
	public static final int	keyRightAlt = 128;
	public static final int	keyLeftLow = 256;
	public static final int	keyRightLow = 512;

	/** held now, held or tapped since the previous update, pressed since the previous update */
	public static int		keysHeld, keysPrev, keyMask;
	/** pressed since the last update, gathered by keyPressed */
	public static int		keysTapped;
	/** keys[1] non-zero keeps the player's hit points at 60 */
	public static int[]		keys = new int[4];

	public static final int	LEVELS = 2;
	public static int		level;

	// Per-level tables: base script ids in that level's banks
	public static int[][]	frameIds = { { 1, 1 }, { 40, 40 }, { 50, 50 }, { 25, 25 }, { 30, 30 } };
	public static int[]		attackAnims = { 1, 1 };
	public static int[]		throwAnims = { 1, 1 };
	public static int[]		deathAnims = { 1, 1 };
	public static int[]		hurtAnims = { 1, 1 };
	public static int[]		stunAnims = { 1, 1 };
	/** score: costs >> costShifts for a knock-down, costs >> shifts for a kill */
	public static int[]		costs = { 200, 300 };
	public static int[]		costShifts = { 0, 0 };
	public static int[]		shifts = { 1, 1 };
	/** per-layer byte handed to SpriteSet.reset, at stateIndex * 4 + layer + 2 */
	public static byte[]		byteTable = new byte[4];
	public static int		stateIndex;

	public static SpriteSet	spriteSets[];
	public static TileMap2	tileMap;
	public static Collider	player;

	// Collider registry; a removed slot is null and may be reused
	public static Collider	colliders[] = new Collider[128];
	public static int		groups[] = new int[128];
	public static int		colliderCount;

	public static int		score;
	/** 1 shots, 2 knock-downs, 3 kills */
	public static int[]		counters = new int[4];
	public static int		alarm;

	public static Random		random = new Random();
	/** updates since the start, and since the level began */
	public static int		tick, time;

	// Redraw requests
	public static boolean	dirty, scrollDirty, needsRedraw;
	public static boolean	drawTiles, drawSprites;
	/** view y (8.8) when the map buffer was drawn, and now */
	public static int		mapOffset, mapBase;

	// Settings
	public static boolean	soundOn = true;
	public static boolean	hardMode;
	public static boolean	muted;

	public static Player		sound;
	public static int		soundPriority;

	/** set by event 1001 (restart once the player's script has run out) and 1000 (results) */
	public static boolean	restart;
	public static int		results;

	public boolean			running = true;
	public boolean			paused;

	// Settings on the game screen
	public Command			soundCommand, hardCommand;
	public Command			exitCommand = new Command( "Exit", Command.EXIT, 3 );

	public Game()
	{
		spriteSets = new SpriteSet[ 13 ];
		for ( int i = 0; i < spriteSets.length; ++i )
		{
			spriteSets[ i ] = new SpriteSet();
			spriteSets[ i ].loadSprites( open( "/sprites" + i ) );
		}

		loadLevel( 0 );

		addCommand( exitCommand );
		labelCommands();
		setCommandListener( this );
	}

	/** the setting commands name what they turn to */
	public void labelCommands()
	{
		if ( soundCommand != null )
		{
			removeCommand( soundCommand );
			removeCommand( hardCommand );
		}
		soundCommand = new Command( soundOn ? "Sound off" : "Sound on", Command.SCREEN, 1 );
		hardCommand = new Command( hardMode ? "Normal mode" : "Hard mode", Command.SCREEN, 2 );
		addCommand( soundCommand );
		addCommand( hardCommand );
	}

	public void commandAction( Command c, Displayable d )
	{
		if ( c == exitCommand )
		{
			cMIDlet.instance.destroyApp( true );
			return;
		}
		if ( c == soundCommand )
			soundOn = !soundOn;
		if ( c == hardCommand )
			hardMode = !hardMode;
		labelCommands();
	}

	/** the whole of a resource as bytes */
	public static byte[] readAll( String name )
	{
		try
		{
			InputStream is = Game.class.getResourceAsStream( name );
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buf[] = new byte[ 1024 ];
			int n;
			while ( ( n = is.read( buf ) ) > 0 )
				out.write( buf, 0, n );
			is.close();
			return out.toByteArray();
		}
		catch ( Exception e )
		{
			return new byte[ 0 ];
		}
	}

	/** a resource read whole and closed, since the loaders never close what they read */
	public static InputStream open( String name )
	{
		return new ByteArrayInputStream( readAll( name ) );
	}

	public static void loadLevel( int l )
	{
		level = l;
		time = 0;
		alarm = 0;
		restart = false;
		results = 0;
		counters = new int[ 4 ];
		colliders = new Collider[ 128 ];
		colliderCount = 0;

		TileMap2.initTables();

		tileMap = new TileMap2();
		tileMap.loadLayers( open( "/map" + l ), 2, 0x0100L );
		tileMap.originX = 8;
		tileMap.originY = 4;

		// Both layers draw from the one tile image
		byte png[] = readAll( "/tiles.png" );
		SpriteSet tiles = new SpriteSet();
		tiles.loadTileImage( new ByteArrayInputStream( png ), png.length );
		tileMap.attachTiles( 112, 93, new SpriteSet[] { tiles, tiles } );
		Collider.tileSize = tiles.frameWidth;
		Collider.tileHeight = tiles.frameHeight;

		Collider.animData = new byte[ 49 ][][];
		int banks[] = { 0, 1 + l, 9 + l, 17 + l, 25 + l, 33 + l, 41 + l };
		for ( int i = 0; i < banks.length; ++i )
			Collider.loadAnimData( open( "/bank" + banks[ i ] ), banks[ i ] );

		try
		{
			// Object list: count, then per row type, sprite set, draw group, data count and data
			DataInputStream is = new DataInputStream( open( "/objects" + l ) );
			int count = is.readUnsignedByte();
			for ( int i = 0; i < count; ++i )
			{
				int type = is.readUnsignedByte();
				int set = is.readUnsignedByte();
				int group = is.readUnsignedByte();
				int data[] = new int[ is.readUnsignedByte() ];
				for ( int j = 0; j < data.length; ++j )
					data[ j ] = is.readInt();

				if ( type == 1 )
				{
					TileMap2.startPos[ 0 ] = data[ 1 ];
					TileMap2.startPos[ 1 ] = data[ 2 ];
				}
				Collider c = new Collider( spriteSets[ set ], type, data, group );
				if ( type == 1 )
					player = c;
				// The parts that types 1 and 7 make for themselves are drawn over them
				if ( type == 1 || type == 7 )
				{
					addCollider( c.parts[ 0 ], 2 );
					if ( c.parts[ 1 ] != null )
						addCollider( c.parts[ 1 ], 2 );
				}
			}
			is.close();
		}
		catch ( Exception e ) { }

		tileMap.moveView( ( player.worldX >> 8 ) - 56, ( player.worldY >> 8 ) - 48 );
		tileMap.dirty = true;
		dirty = true;
	}

	public static void addCollider( Collider c, int group )
	{
		int i = 0;
		while ( i < colliderCount && colliders[ i ] != null )
			++i;
		if ( i == colliders.length )
			return;
		colliders[ i ] = c;
		groups[ i ] = group;
		if ( i == colliderCount )
			++colliderCount;
	}

	public static void removeCollider( Collider c )
	{
		for ( int i = 0; i < colliderCount; ++i )
			if ( colliders[ i ] == c )
				colliders[ i ] = null;
	}

	/** the nearest other collider that has a bit of stateMask */
	public static Collider nearestCollider( Collider from, int stateMask )
	{
		Collider best = null;
		int bestDist = Integer.MAX_VALUE;
		for ( int i = 0; i < colliderCount; ++i )
		{
			Collider c = colliders[ i ];
			if ( c == null || c == from || ( c.state & stateMask ) == 0 )
				continue;
			int dx = ( c.worldX - from.worldX ) >> 8;
			int dy = ( c.worldY - from.worldY ) >> 8;
			if ( dx * dx + dy * dy < bestDist )
			{
				bestDist = dx * dx + dy * dy;
				best = c;
			}
		}
		return best;
	}

	public static int isqrt( int n )
	{
		if ( n <= 0 )
			return 0;
		int r = (int)Math.sqrt( n );
		while ( r * r > n )
			--r;
		while ( ( r + 1 ) * ( r + 1 ) <= n )
			++r;
		return r;
	}

	/** each 8-bit channel of colour moved percent of the way to target's */
	public static int tint( int colour, int target, int percent )
	{
		int r = 0;
		for ( int s = 0; s < 32; s += 8 )
		{
			int a = ( colour >>> s ) & 0xFF;
			int b = ( target >>> s ) & 0xFF;
			r |= ( ( a + ( b - a ) * percent / 100 ) & 0xFF ) << s;
		}
		return r;
	}

	public static void playSound( int id, int loops, int volume, int priority )
	{
		if ( id < 0 || !soundOn || muted )
			return;
		try
		{
			if ( sound != null )
			{
				if ( sound.getState() == Player.STARTED && priority < soundPriority )
					return;
				sound.close();
			}
			sound = Manager.createPlayer( Game.class.getResourceAsStream( "/sound" + id + ".wav" ), "audio/x-wav" );
			sound.realize();
			VolumeControl vc = (VolumeControl)sound.getControl( "VolumeControl" );
			if ( vc != null )
				vc.setLevel( volume );
			sound.setLoopCount( loops );
			soundPriority = priority;
			sound.start();
		}
		catch ( Throwable e ) { }
	}

	/** raises the alarm to at least lvl */
	public static void fire( Collider source, int lvl )
	{
		if ( lvl > alarm )
			alarm = lvl;
	}

	public static void pulse( Collider source )
	{
		if ( cMIDlet.instance != null )
			Display.getDisplay( cMIDlet.instance ).flashBacklight( 200 );
	}

	public static void postEvent( int event, Collider source )
	{
		if ( event == 0 )
			return;
		if ( event == 1001 )
		{
			restart = true;
			return;
		}
		if ( event == 1000 )
		{
			if ( results == 0 )
				results = 45;
			return;
		}
		// Arms a trigger or timer, or turns a laser, sensor or switch off or on
		for ( int i = 0; i < colliderCount; ++i )
		{
			Collider c = colliders[ i ];
			if ( c != null && c.type != 1 && c.type != 2 && c.kind == event )
				c.state ^= 1;
		}
	}

	/** one update: input, colliders, level flow and the view */
	public void step()
	{
		keyMask = keysTapped;
		keysPrev = keysHeld | keysTapped;
		keysTapped = 0;
		++tick;

		if ( results > 0 )
		{
			if ( --results == 0 )
				loadLevel( ( level + 1 ) % LEVELS );
			return;
		}
		++time;

		for ( int i = 0; i < colliderCount; ++i )
		{
			Collider c = colliders[ i ];
			if ( c == null )
				continue;
			c.update();
			if ( c == player && ( c.state & 0x200 ) != 0 )
				c.updateBeam();
			c.advanceFrame();
		}

		if ( restart && player.script == null && player.queueHead == player.queueTail )
		{
			loadLevel( level );
			return;
		}

		tileMap.moveView( ( player.worldX >> 8 ) - 56, ( player.worldY >> 8 ) - 48 );
	}

	public void run()
	{
		while ( running )
		{
			long t = System.currentTimeMillis();
			if ( !paused )
			{
				step();
				repaint();
				serviceRepaints();
			}
			long w = 66 - ( System.currentTimeMillis() - t );
			try { Thread.sleep( w > 5 ? w : 5 ); } catch ( InterruptedException e ) { }
		}
	}

	public void paint( Graphics g )
	{
		g.setClip( 0, 0, getWidth(), getHeight() );
		g.setColor( 0 );
		g.fillRect( 0, 0, getWidth(), getHeight() );

		// The buffer is drawn again for a scroll it cannot cover
		int v = tileMap.viewY;
		if ( scrollDirty || v < ( mapOffset >> 8 ) || v - ( mapOffset >> 8 ) > 27 )
			tileMap.dirty = true;
		if ( tileMap.dirty )
			mapOffset = v << 8;
		mapBase = v << 8;
		tileMap.paint( g );
		tileMap.clearDirty();

		g.setClip( 8, 4, 112, 93 );
		SpriteSet.setGraphics( g );
		int camX = ( tileMap.viewX - 8 ) << 8;
		int camY = ( tileMap.viewY - 4 ) << 8;
		for ( int group = 0; group < 4; ++group )
			for ( int i = 0; i < colliderCount; ++i )
				if ( colliders[ i ] != null && groups[ i ] == group )
					colliders[ i ].draw( camX, camY );

		// Status line
		g.setClip( 0, 0, getWidth(), getHeight() );
		g.setColor( 0xFFFFFF );
		g.drawString( "HP " + player.hitPoints + "  Clip " + player.getAttr( 5 ) + "/" + player.getAttr( 6 )
			+ ( player.getAttr( 7 ) < 120 ? "  Air " + player.getAttr( 7 ) : "" ), 2, 98, Graphics.TOP | Graphics.LEFT );
		g.drawString( "Score " + score + ( alarm > 0 ? "  Alarm " + alarm : "" ), 2, 112, Graphics.TOP | Graphics.LEFT );

		if ( results > 0 )
		{
			g.setColor( 0x202040 );
			g.fillRect( 16, 16, 96, 68 );
			g.setColor( 0xFFFFFF );
			g.drawString( "Level done", 20, 18, Graphics.TOP | Graphics.LEFT );
			g.drawString( "Score " + score, 20, 34, Graphics.TOP | Graphics.LEFT );
			g.drawString( "Shots " + counters[ 1 ], 20, 46, Graphics.TOP | Graphics.LEFT );
			g.drawString( "Knock-downs " + counters[ 2 ], 20, 58, Graphics.TOP | Graphics.LEFT );
			g.drawString( "Kills " + counters[ 3 ], 20, 70, Graphics.TOP | Graphics.LEFT );
		}

		dirty = false;
		scrollDirty = false;
		needsRedraw = false;
	}

	public int keyBit( int keyCode )
	{
		switch ( keyCode )
		{
		case KEY_NUM0: return keySecondary;
		case KEY_NUM1: return keyLeftAlt;
		case KEY_NUM2: return keyUp;
		case KEY_NUM3: return keyRightAlt;
		case KEY_NUM4: return keyLeft;
		case KEY_NUM5: return keyPrimary;
		case KEY_NUM6: return keyRight;
		case KEY_NUM7: return keyLeftLow;
		case KEY_NUM8: return keyDown;
		case KEY_NUM9: return keyRightLow;
		}
		try
		{
			switch ( getGameAction( keyCode ) )
			{
			case UP: return keyUp;
			case DOWN: return keyDown;
			case LEFT: return keyLeft;
			case RIGHT: return keyRight;
			case FIRE: return keyPrimary;
			}
		}
		catch ( Exception e ) { }
		return 0;
	}

	public void keyPressed( int keyCode )
	{
		int b = keyBit( keyCode );
		keysHeld |= b;
		keysTapped |= b;
	}

	public void keyReleased( int keyCode )
	{
		keysHeld &= ~keyBit( keyCode );
	}

	public void hideNotify()
	{
		paused = true;
		muted = true;
		if ( sound != null )
			sound.close();
		sound = null;
	}

	public void showNotify()
	{
		paused = false;
		muted = false;
	}

	public void shutdown()
	{
		running = false;
	}
}
