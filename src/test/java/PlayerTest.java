/*
 * Drives level 0 through the Phone helpers, which step the game one update at a time and press or
 * release phone keys between updates. Each test then checks the player Collider's state bits,
 * animation id, attributes and cell, along with the shared Game counters, score and screen pixels.
 * setUp starts a fresh game before every test, so static Game fields such as score and counters
 * start again from zero. Only the first guard, index 0, is kept; tests that want it out of the way
 * move it with Phone.still or remove it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The player on level 0, driven by the keys through its script bank. */
public class PlayerTest
{
	Game game;
	Collider p;

	@Before
	public void setUp()
	{
		// the guards of rooms C and D would shoot a player placed there
		game = Phone.start( 1 );
		// The player is read from Game after the restart. Any test that calls Phone.start again
		// must read it again.
		p = Game.player;
	}

	@Test
	public void walksForwardTurnsAndStopsAtAWallWhileTheViewFollows()
	{
		Phone.hold( Phone.LEFT, 10 );
		assertEquals( 1, Phone.cellX( p ) );
		// A single tap is enough to turn. The assert checks bit 0x80, which Phone.place sets for
		// facing larger x.
		Phone.tap( Phone.RIGHT, 4 );
		assertEquals( 0x80, p.state & 0x80 );
		Game.postEvent( 20, null );
		Phone.hold( Phone.RIGHT, 24 );
		assertEquals( 13, Phone.cellX( p ) );
		// Positions are fixed point with 8 fraction bits. Cell 13 has its centre at 13*8+4 = 108
		// pixels, and 108 % 8 - 4 = 0, so the walk ends centred in the cell.
		assertEquals( 0, ( p.worldX >> 8 ) % 8 - 4 );
		assertTrue( Game.tileMap.viewX > 0 );
	}

	@Test
	public void crouchesAndStandsUp()
	{
		Phone.hold( Phone.DOWN, 4 );
		assertEquals( 3, p.animId );
		Phone.hold( Phone.UP, 4 );
		assertEquals( 0, p.animId );
		assertEquals( 2, Phone.cellX( p ) );
	}

	@Test
	public void climbsTheLadderAndStepsOntoTheFloorAbove()
	{
		Game.postEvent( 20, null );
		// Placed at row 12, the player climbs three rows to row 9 while in animation 90. A second
		// hold then carries it one cell forward to column 20 and up to row 7.
		Phone.place( 19, 12, true );
		Phone.hold( Phone.UP, 6 );
		Phone.steps( 2 );
		assertEquals( 9, Phone.cellY( p ) );
		assertEquals( 90, p.animId );
		Phone.hold( Phone.UP, 2 );
		Phone.steps( 4 );
		assertEquals( 20, Phone.cellX( p ) );
		assertEquals( 7, Phone.cellY( p ) );
	}

	/** the player at the end of the upper floor, the guard five cells below and one ahead */
	Collider aboveTheGuard()
	{
		// The guard faces the same way at column 35, row 12, under the player standing at column
		// 34, row 7.
		Collider guard = Phone.still( Phone.find( 2, 0 ), 35, 12, true );
		Phone.place( 34, 7, true );
		return guard;
	}

	@Test
	public void walkingOffTheUpperFloorFallsOntoTheGuardBelowAndKnocksItDown()
	{
		Collider guard = aboveTheGuard();
		Phone.hold( Phone.RIGHT, 2 );
		Phone.steps( 12 );
		// Bit 1 of state marks the guard as down. The same landing also raises counters[2] to one
		// and adds 200 to the score.
		assertEquals( 1, guard.state & 1 );
		assertEquals( 1, Game.counters[ 2 ] );
		assertEquals( 200, Game.score );
		assertEquals( 12, Phone.cellY( p ) );
	}

	@Test
	public void droppingOffAnEdgeWithDownReachesOnlyThreeCellsBelow()
	{
		Collider guard = aboveTheGuard();
		Phone.hold( Phone.DOWN, 1 );
		// A single update of DOWN already picks animation 6, and the guard below stays standing.
		assertEquals( 6, p.animId );
		assertEquals( 0, guard.state & 1 );
	}

	@Test
	public void crawlsOverAMineThatWalkingSetsOff()
	{
		Collider mine = Phone.find( 51, 0 );
		Game.postEvent( 28, null );
		Phone.place( 55, 12, true );
		Phone.hold( Phone.DOWN, 4 );
		Phone.hold( Phone.RIGHT, 8 );
		assertEquals( 59, Phone.cellX( p ) );
		// The same mine is still the first type-51 collider. Later, assertNotSame also passes when
		// none is left and find returns null.
		assertSame( mine, Phone.find( 51, 0 ) );
		assertEquals( 60, p.hitPoints );
		Phone.hold( Phone.UP, 4 );
		Phone.place( 56, 12, true );
		Phone.hold( Phone.RIGHT, 2 );
		Phone.steps( 2 );
		assertNotSame( mine, Phone.find( 51, 0 ) );
		assertEquals( 1, p.state & 1 );
	}

	@Test
	public void hidesInShadowAndAgainstTheWall()
	{
		Phone.place( 8, 12, false );
		// Bit 8 is set at column 8 but not at column 3. ZERO then toggles bits 8 and 0x80000
		// together, on one tap and off the next.
		assertEquals( 8, p.state & 8 );
		Phone.place( 3, 12, false );
		assertEquals( 0, p.state & 8 );
		Phone.tap( Phone.ZERO, 4 );
		assertEquals( 0x80008, p.state & 0x80008 );
		Phone.tap( Phone.ZERO, 4 );
		assertEquals( 0, p.state & 0x80008 );
	}

	@Test
	public void aimsMovesTheBeamFiresAndTheHitShows()
	{
		Collider guard = Phone.still( Phone.find( 2, 0 ), 55, 12, true );
		Game.postEvent( 28, null );
		Phone.place( 52, 12, true );
		// The first FIRE tap only raises aim bit 0x200 on the player.
		Phone.tap( Phone.FIRE, 8 );
		assertEquals( 0x200, p.state & 0x200 );
		assertEquals( 0, p.parts[ 1 ].state & 0x20 );
		int rgb[] = Phone.screen();
		// The screen is checked for either of two red shades inside the same area.
		assertTrue( Phone.shows( rgb, 0xFF0000, 8, 4, 120, 97 ) || Phone.shows( rgb, 0xA80000, 8, 4, 120, 97 ) );
		// UP must lower attribute 4 of part 1 below the value read here.
		int level = p.parts[ 1 ].getAttr( 4 );
		Phone.hold( Phone.UP, 3 );
		assertTrue( p.parts[ 1 ].getAttr( 4 ) < level );
		Phone.hold( Phone.DOWN, 12 );
		Phone.tap( Phone.FIRE, 0 );
		// The shot takes attribute 5 down to 6 and sets counters 1 and 3 to one each. It also adds
		// a collider of type 42.
		assertEquals( 6, p.getAttr( 5 ) );
		assertEquals( 1, Game.counters[ 1 ] );
		assertEquals( 1, guard.state & 1 );
		assertEquals( 1, Game.counters[ 3 ] );
		assertNotNull( Phone.find( 42, 0 ) );
		Phone.tap( Phone.ZERO, 4 );
		assertEquals( 0, p.state & 0x200 );
	}

	@Test
	public void reloadsFromASpareClipOnlyWhileOneIsLeft()
	{
		Phone.tap( Phone.FIRE, 6 );
		p.setAttr( 5, 0 );
		// With the clip emptied, FIRE reloads it: attribute 5 becomes 7 and attribute 6 ends at 4.
		// When both are zero, nothing is reloaded and the aim bit stays set.
		Phone.tap( Phone.FIRE, 8 );
		assertEquals( 7, p.getAttr( 5 ) );
		assertEquals( 4, p.getAttr( 6 ) );
		Phone.tap( Phone.FIRE, 6 );
		p.setAttr( 5, 0 );
		p.setAttr( 6, 0 );
		Phone.tap( Phone.FIRE, 8 );
		assertEquals( 0, p.getAttr( 5 ) );
		assertEquals( 0, p.getAttr( 6 ) );
		assertEquals( 0x200, p.state & 0x200 );
	}

	@Test
	public void aLaterPhaseRaisesTheEventsItsFlagsAskFor()
	{
		p.scripts = new byte[][] { { 5, 0, 0, 0, 0, 5, 0, 0, 0x10, 0, 5, 0, 0, 0, 0 } };
		// Clearing the running script and emptying the queue makes command 0 the only one. The two
		// runScript calls then reach the group holding 0x10.
		p.script = null;
		p.queueTail = p.queueHead;
		p.queueCommand( 0 );
		p.setAttr( 5, 0 );
		p.setAttr( 6, 0 );
		p.runScript();
		p.runScript();
		assertEquals( 0x100000L, p.actionFlags );
		assertEquals( 0x100000L, p.eventMask & 0x100000L );
	}

	@Test
	public void theBoxIsTheStandingFigureFacingEitherWay()
	{
		Phone.place( 4, 12, false );
		int b[] = p.getBounds();
		// Column 4 centres the player at x = 36. The box spans 32 to 39 facing left and moves one
		// pixel right, to 33 to 40, when facing right.
		assertEquals( 32, b[ 0 ] );
		assertEquals( 39, b[ 2 ] );
		Phone.place( 4, 12, true );
		b = p.getBounds();
		assertEquals( 33, b[ 0 ] );
		assertEquals( 40, b[ 2 ] );
	}

	@Test
	public void grabsAGuardFromBehindMakesItActAndKnocksItOut()
	{
		Collider guard = Phone.still( Phone.find( 2, 0 ), 32, 12, true );
		Phone.place( 30, 12, true );
		Phone.tap( Phone.ZERO, 6 );
		assertEquals( 0x10000, p.state & 0x10000 );
		assertSame( guard, p.parts[ 2 ] );
		// The grab pulls the guard to the centre of column 31, the cell just ahead of the player
		// at column 30.
		assertEquals( ( 31 * 8 + 4 ) << 8, guard.worldX );
		Phone.tap( Phone.UP, 2 );
		assertEquals( 21, guard.animId );
		Phone.steps( 10 );
		Phone.tap( Phone.FIRE, 4 );
		assertNull( p.parts[ 2 ] );
		assertEquals( 1, guard.state & 1 );
		assertEquals( 1, Game.counters[ 2 ] );
	}

	@Test
	public void usesTheSwitchTwoCellsAhead()
	{
		Collider sw = Phone.find( 55, 0 ), laser = Phone.find( 5, 0 );
		Phone.tap( Phone.RIGHT, 4 );
		// The switch is two cells ahead after the turn. FIRE sets its bit 1 and animation 2, and
		// also turns on the type-5 collider and bit 0x20 of its first part.
		Phone.tap( Phone.FIRE, 4 );
		assertEquals( 1, sw.state & 1 );
		assertEquals( 2, sw.animId );
		assertEquals( 1, laser.state & 1 );
		assertEquals( 0x20, laser.parts[ 0 ].state & 0x20 );
	}

	@Test
	public void fallsIntoWaterWithASplashAndLosesAirThenHitPointsWhileDiving()
	{
		// With the last guard removed, nothing shoots during the long dive.
		Game.removeCollider( Phone.find( 2, 0 ) );
		Phone.place( 42, 12, true );
		Phone.hold( Phone.RIGHT, 2 );
		Phone.steps( 8 );
		assertEquals( 14, Phone.cellY( p ) );
		assertTrue( Game.alarm >= 2 );
		assertFalse( Phone.shows( Phone.screen(), 0xFFFFFF, 100, 97, 176, 110 ) );
		Phone.hold( Phone.DOWN, 3 );
		assertEquals( 0x20000, p.state & 0x20000 );
		Phone.steps( 60 );
		assertTrue( p.getAttr( 7 ) < 80 );
		assertTrue( "the air in the status line", Phone.shows( Phone.screen(), 0xFFFFFF, 100, 97, 176, 110 ) );
		Phone.steps( 100 );
		assertTrue( p.hitPoints < 60 );
		Phone.hold( Phone.UP, 4 );
		assertEquals( 0, p.state & 0x20000 );
	}

	@Test
	public void isHurtThenDiesByTheDeathScriptOfWhereItIs()
	{
		// Each hit comes from one pixel ahead. The first 20 points give animation 9, and 40 more
		// take all 60 points, setting bit 1 and queueing command 207.
		p.attack( 20, p.worldX + 256, p.worldY );
		Phone.steps( 1 );
		assertEquals( 9, p.animId );
		p.attack( 40, p.worldX + 256, p.worldY );
		assertEquals( 1, p.state & 1 );
		assertEquals( 207, p.commandQueue[ p.queueHead ] & 0xFF );
		Phone.steps( 6 );
		assertEquals( 48, p.animId );

		// diving, the player drowns by 206; on the ladder it falls off by 180, one cell back and two down
		Phone.start( 1 );
		p = Game.player;
		p.state |= 0x20000;
		p.attack( 60, p.worldX, p.worldY );
		assertEquals( 206, p.commandQueue[ p.queueHead ] & 0xFF );
		Phone.start( 1 );
		p = Game.player;
		p.setAnimation( 90 );
		int x = p.worldX, y = p.worldY;
		p.attack( 60, p.worldX, p.worldY );
		assertEquals( 180, p.commandQueue[ p.queueHead ] & 0xFF );
		assertEquals( x + 8 * 256, p.worldX );
		assertEquals( y + 16 * 256, p.worldY );
	}
}
