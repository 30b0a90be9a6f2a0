import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: MicroEmulator's default device without a window, and the game driven update by update. */
public class Phone
{
	static boolean ready;
	static Game game;

	/** a fresh game on level 0, the way cMIDlet makes it */
	static Game start()
	{
		if ( !ready )
		{
			System.setProperty( "java.awt.headless", "true" );
			EmulatorContext context = new EmulatorContext()
			{
				DisplayComponent component = new NoUiDisplayComponent();
				InputMethod input = new J2SEInputMethod();
				DeviceDisplay display = new J2SEDeviceDisplay( this );
				FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return component; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return display; }
				public FontManager getDeviceFontManager() { return fonts; }
				public java.io.InputStream getResourceAsStream( String name ) { return Phone.class.getResourceAsStream( name ); }
				public boolean platformRequest( String url ) { return false; }
			};
			new Common( context ).initParams( new ArrayList(),
				new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ), J2SEDevice.class );
			ready = true;
		}
		Game.score = 0;
		Game.hardMode = false;
		Game.soundOn = true;
		Game.muted = false;
		Game.keysHeld = Game.keysTapped = 0;
		Game.sound = null;
		game = new Game();
		return game;
	}

	/** a fresh game ten updates on, with the level's guards from the n-th on taken away */
	static Game start( int guardsKept )
	{
		start();
		steps( 10 );
		while ( find( 2, guardsKept ) != null )
			Game.removeCollider( find( 2, guardsKept ) );
		return game;
	}

	static void steps( int n )
	{
		for ( int i = 0; i < n; ++i )
			game.step();
	}

	/** holds a phone key for n updates */
	static void hold( int keyCode, int n )
	{
		game.keyPressed( keyCode );
		steps( n );
		game.keyReleased( keyCode );
	}

	/** taps a phone key during one update, then lets n more pass */
	static void tap( int keyCode, int n )
	{
		hold( keyCode, 1 );
		steps( n );
	}

	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;
	static final int FIRE = Canvas.KEY_NUM5, ZERO = Canvas.KEY_NUM0;

	/** the first collider of a type, from the n-th on */
	static Collider find( int type, int n )
	{
		for ( int i = 0; i < Game.colliderCount; ++i )
			if ( Game.colliders[ i ] != null && Game.colliders[ i ].type == type && n-- == 0 )
				return Game.colliders[ i ];
		return null;
	}

	static int cellX( Collider c ) { return ( c.worldX >> 8 ) / 8; }
	static int cellY( Collider c ) { return ( c.worldY >> 8 ) / 8; }

	/** puts the player on a cell, standing, facing larger x or not */
	static void place( int col, int row, boolean right )
	{
		Collider p = Game.player;
		p.setPosition( ( col * 8 + 4 ) << 8, ( row * 8 + 7 ) << 8 );
		p.state = right ? p.state | 0x80 : p.state & ~0x80;
		steps( 1 );
	}

	/** puts a guard on a cell, standing still with no script */
	static Collider still( Collider c, int col, int row, boolean right )
	{
		c.setPosition( ( col * 8 + 4 ) << 8, ( row * 8 + 7 ) << 8 );
		c.state = right ? c.state | 0x80 : c.state & ~0x80;
		c.script = null;
		c.queueTail = c.queueHead;
		return c;
	}

	/** a sound that is still playing, in place of one that the machine has no audio line to play */
	static boolean closed;
	static void playing( int priority )
	{
		closed = false;
		Game.soundPriority = priority;
		Game.sound = new Player()
		{
			public int getState() { return STARTED; }
			public void close() { closed = true; }
			public void realize() { }
			public void prefetch() { }
			public void start() { }
			public void stop() { }
			public void deallocate() { }
			public void setLoopCount( int count ) { }
			public long setMediaTime( long now ) { return 0; }
			public long getMediaTime() { return 0; }
			public long getDuration() { return 0; }
			public String getContentType() { return null; }
			public void addPlayerListener( PlayerListener l ) { }
			public void removePlayerListener( PlayerListener l ) { }
			public Control[] getControls() { return null; }
			public Control getControl( String type ) { return null; }
		};
	}

	/** the screen as the player sees it */
	static int[] screen()
	{
		Image img = Image.createImage( 176, 208 );
		game.paint( img.getGraphics() );
		int rgb[] = new int[ 176 * 208 ];
		img.getRGB( rgb, 0, 176, 0, 0, 176, 208 );
		return rgb;
	}

	/** whether a pixel of the area has the colour, give or take the blending of drawn lines */
	static boolean shows( int[] rgb, int colour, int x0, int y0, int x1, int y1 )
	{
		for ( int y = y0; y < y1; ++y )
			for ( int x = x0; x < x1; ++x )
			{
				int d = 0;
				for ( int s = 0; s < 24; s += 8 )
					d = Math.max( d, Math.abs( ( ( rgb[ y * 176 + x ] >> s ) & 0xFF ) - ( ( colour >> s ) & 0xFF ) ) );
				if ( d < 0x18 )
					return true;
			}
		return false;
	}
}
