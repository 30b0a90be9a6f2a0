/*
 * Level 0 is started through Phone before every test, and then single parts of Game are driven
 * directly: the load and first frames, reading a bank, the key latches in step, postEvent, the
 * slot registry and a line trace against the player.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The MIDlet's game: level 0 loads and runs, the loop pauses and stops, and the rules Game holds. */
public class GameTest
{
	Game game;

	@Before
	public void setUp() { game = Phone.start(); }

	@Test
	public void levelZeroStartsWithThePlayerOnTheFloorAndTheScreenDrawn()
	{
		// Twenty updates let the player settle; "on the floor" means the map is solid eight pixels
		// below its world position, which is 8.8 fixed point, hence the >> 8.
		Phone.steps( 20 );
		Collider p = Game.player;
		assertEquals( 0, Game.level );
		assertEquals( 20, TileMap2.startPos[ 0 ] );
		assertEquals( 2, Phone.cellX( p ) );
		assertEquals( 12, Phone.cellY( p ) );
		assertTrue( Game.tileMap.isSolid( p.worldX >> 8, ( p.worldY >> 8 ) + 8 ) );
		assertEquals( 60, p.hitPoints );

		int rgb[] = Phone.screen();
		// The boxes follow Game.paint: sprites are clipped to 8,4 with size 112 by 93, ending at
		// 120,97, and the status text is drawn from y 98 and 112.
		assertTrue( "map", Phone.shows( rgb, 0x707880, 8, 4, 120, 97 ) );
		assertTrue( "player", Phone.shows( rgb, 0x3060C0, 8, 4, 120, 97 ) );
		assertTrue( "status line", Phone.shows( rgb, 0xFFFFFF, 0, 97, 176, 130 ) );
		for ( int i = 0; i < Game.tileMap.dirtyCells.length; ++i )
			assertFalse( "cell " + i + " still dirty", Game.tileMap.dirtyCells[ i ] );
	}

	@Test
	public void aBankReadInPiecesIsTheWholeBank()
	{
		byte bank[][] = Collider.animData[ 0 ];
		Collider.loadAnimData( new java.io.ByteArrayInputStream( Game.readAll( "/bank0" ) )
		{
			// Each read returns at most 8 bytes, so the bank matches only if loadAnimData keeps
			// reading after short reads.
			public synchronized int read( byte b[], int off, int len ) { return super.read( b, off, Math.min( len, 8 ) ); }
		}, 0 );
		assertTrue( java.util.Arrays.deepEquals( bank, Collider.animData[ 0 ] ) );
	}

	@Test
	public void aTapCountsForOneUpdateAndAHeldKeyUntilReleased()
	{
		game.keyPressed( Phone.FIRE );
		game.keyReleased( Phone.FIRE );
		game.keyPressed( Phone.LEFT );
		// Traced through step: keysHeld is LEFT (4) and keysTapped is FIRE|LEFT (20), so keyMask
		// becomes 20 and keysPrev 4 | 20 = 20; the next step finds no taps, which leaves keyMask 0
		// and keysPrev 4.
		game.step();
		assertEquals( Game.keyPrimary | Game.keyLeft, Game.keysPrev );
		assertEquals( Game.keyPrimary | Game.keyLeft, Game.keyMask );
		assertEquals( Game.keyLeft, Game.keysHeld );
		game.step();
		assertEquals( Game.keyLeft, Game.keysPrev );
		assertEquals( 0, Game.keyMask );
	}

	@Test
	public void eventsToggleBitZeroOfTheirKindButNotOfThePlayerOrGuards()
	{
		Collider laser = Phone.find( 5, 0 ), sentry = null;
		for ( int i = 0; Phone.find( 2, i ) != null; ++i )
			if ( Phone.find( 2, i ).kind == 8 )
				sentry = Phone.find( 2, i );
		Game.postEvent( laser.kind, null );
		assertEquals( 1, laser.state & 1 );
		Game.postEvent( laser.kind, null );
		assertEquals( 0, laser.state & 1 );
		// postEvent skips types 1 and 2, so the sentry, a type 2 of kind 8, keeps bit 0 clear.
		Game.postEvent( 8, null );
		assertEquals( 0, sentry.state & 1 );
	}

	@Test
	public void aRemovedSlotIsEmptyAndTakenByTheNextCollider()
	{
		int slot = 0;
		while ( Game.colliders[ slot ] == null || Game.colliders[ slot ].type != 5 )
			++slot;
		int count = Game.colliderCount;
		Game.removeCollider( Game.colliders[ slot ] );
		assertNull( Game.colliders[ slot ] );
		// addCollider fills the lowest null slot below colliderCount before it grows the count, so
		// the new effect is expected in the freed slot with the count unchanged.
		Collider effect = new Collider( Game.spriteSets[ 3 ], 42, null, 3 );
		assertSame( effect, Game.colliders[ slot ] );
		assertEquals( count, Game.colliderCount );
	}

	@Test
	public void aTraceReportsTheColliderItMeetsUnlessItIsDown()
	{
		Phone.steps( 20 );
		Collider p = Game.player;
		int[] b = p.getBounds();
		Game.tileMap.lineTrace( 100, ( b[ 1 ] + b[ 3 ] ) >> 1, 0, ( b[ 1 ] + b[ 3 ] ) >> 1, 0x800 );
		assertSame( p, TileMap2.hitObject );
		p.state |= 1;
		Game.tileMap.lineTrace( 100, ( b[ 1 ] + b[ 3 ] ) >> 1, 0, ( b[ 1 ] + b[ 3 ] ) >> 1, 0x800 );
		assertNull( TileMap2.hitObject );
	}
}
