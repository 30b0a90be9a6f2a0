/*
 * Level 0's first guard is taken through its patrol, sight, knock-down, grab and walking. Each
 * test places the guard and the player, runs updates through Phone and then reads state bits,
 * animation ids, scripts and the command queue.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The guards of level 0 with their script bank, and the rules of attack and walkTo they rest on. */
public class GuardTest
{
	Game game;
	Collider p, guard;

	@Before
	public void setUp()
	{
		game = Phone.start( 1 );
		p = Game.player;
		guard = Phone.find( 2, 0 );
		// postEvent flips bit 0 of every collider of kind 20 that is neither the player nor a
		// guard; in ObjectTest the same event switches the first laser's beam off.
		Game.postEvent( 20, null );
	}

	@Test
	public void patrolsToItsTargetAndBack()
	{
		int start = Phone.cellX( guard ), least = start;
		boolean turned = false, back = false;
		for ( int i = 0; i < 200; ++i )
		{
			Phone.steps( 1 );
			least = Math.min( least, Phone.cellX( guard ) );
			turned |= guard.script == guard.scripts[ 7 ];
			back |= least < start && Phone.cellX( guard ) == start;
		}
		// The leftmost cell reached must be exactly five left of the start, and after that the
		// guard must come back to its start column.
		assertEquals( start - 5, least );
		assertTrue( turned );
		assertTrue( back );
	}

	/** a guard standing at column 12 of room A, looking left at the player */
	void lookout()
	{
		Phone.still( guard, 12, 12, false );
		guard.queueCommand( 1 );
	}

	@Test
	public void seesThePlayerInTheLightAimsAndShoots()
	{
		Phone.place( 4, 12, false );
		lookout();
		boolean aimed = false, fired = false;
		for ( int i = 0; i < 14; ++i )
		{
			Phone.steps( 1 );
			aimed |= ( guard.state & 0x200 ) != 0 && guard.animId >= 2 && guard.animId <= 4;
			fired |= ( guard.state & 0x400 ) != 0 && guard.animId >= 5 && guard.animId <= 7;
		}
		assertTrue( aimed );
		assertTrue( fired );
		// Sixty hit points less twenty means one shot landed within the fourteen updates.
		assertEquals( 40, p.hitPoints );
	}

	@Test
	public void losesThePlayerBehindAWallAndGoesBackToItsRound()
	{
		Phone.place( 53, 12, false );
		// The player stands at column 53, out of sight, and after command 6 the test expects the
		// guard to reach script 1 without ever firing.
		Phone.still( guard, 42, 12, true ).queueCommand( 6 );
		boolean back = false, fired = false;
		for ( int i = 0; i < 20; ++i )
		{
			Phone.steps( 1 );
			back |= guard.script == guard.scripts[ 1 ];
			fired |= ( guard.state & 0x400 ) != 0;
		}
		assertTrue( back );
		assertFalse( fired );
	}

	@Test
	public void doesNotSeeThePlayerInShadowUnlessInHardMode()
	{
		Phone.place( 8, 12, false );
		lookout();
		Phone.steps( 14 );
		assertEquals( 60, p.hitPoints );
		assertEquals( 0, guard.state & 0x200 );

		Game.hardMode = true;
		lookout();
		Phone.steps( 14 );
		// From column 8 the same fourteen updates now cost twenty hit points, so the guard sees
		// into the shadow only in hard mode.
		assertEquals( 40, p.hitPoints );
	}

	@Test
	public void aDownedGuardSeenByAnotherRaisesTheAlarmWithAMark()
	{
		Collider other = new Collider( Game.spriteSets[ 2 ], 2, new int[] { 0, 0, 0, 0x4, 0, 0, 0, 0, 0, 0, 0 }, 1 );
		Phone.still( other, 36, 12, false );
		Phone.still( guard, 33, 12, false );
		guard.attack( -1, guard.worldX + 256, guard.worldY );
		Phone.steps( 2 );
		assertEquals( 3, Game.alarm );
		assertNotNull( guard.parts[ 0 ] );
	}

	@Test
	public void attackKnocksDownHurtsOrKillsByItsBranches()
	{
		// knocked down from above: counted and scored as a knock-down, falling away from the attacker
		Phone.still( guard, 33, 12, false );
		guard.attack( -1, guard.worldX + 256, guard.worldY );
		assertEquals( 1, guard.state & 1 );
		assertEquals( 1, Game.counters[ 2 ] );
		// Both totals agree with the first entries of Game's tables: a knock-down scores 200 >>
		// costShifts[0] = 200, and the kill adds 200 >> shifts[0] = 100, which gives 300.
		assertEquals( 200, Game.score );
		assertEquals( 24, guard.commandQueue[ guard.queueHead ] );
		// killed while down: the kill is scored
		guard.attack( 60, p.worldX, p.worldY );
		assertEquals( 1, Game.counters[ 3 ] );
		assertEquals( 300, Game.score );
		// a light hit on a body changes nothing
		guard.attack( 1, p.worldX, p.worldY );
		assertEquals( 1, Game.counters[ 3 ] );

		// a sentry (kind 8) survives one beam hit and reacts with 21, 22 and its row 3 script
		Collider sentry = new Collider( Game.spriteSets[ 2 ], 2, new int[] { 8, 300, 103, 0x4, 2, 0, 0, 0, 0, 0, 0 }, 1 );
		sentry.attack( 1, p.worldX, p.worldY );
		assertEquals( 1, sentry.hitPoints );
		assertEquals( 0, sentry.state & 1 );
		int q = sentry.queueHead;
		// Each queued command takes two slots, so the next commands sit at q + 2 and q + 4.
		assertEquals( 21, sentry.commandQueue[ q ] );
		assertEquals( 22, sentry.commandQueue[ q + 2 ] );
		assertEquals( Game.frameIds[ 3 ][ 0 ], sentry.commandQueue[ q + 4 ] );
		sentry.attack( 1, p.worldX, p.worldY );
		assertEquals( 1, sentry.state & 1 );
		// The count reaches 2 because the guard killed above was the first kill.
		assertEquals( 2, Game.counters[ 3 ] );
	}

	@Test
	public void walkToQueuesATurnThenOneStepACellAndHardModeSteps()
	{
		Phone.still( guard, 33, 12, false );
		// An offset of 1000 is less than the 2048 the test counts as one cell, so nothing is
		// queued and the call returns false; three cells queue a turn, 7, then the steps 9, 11 and
		// 9, with the tail eight slots on.
		assertFalse( guard.walkTo( guard.worldX + 1000 ) );
		assertTrue( guard.walkTo( guard.worldX + 3 * 2048 ) );
		int q = guard.queueHead;
		assertEquals( 7, guard.commandQueue[ q ] );
		assertEquals( 9, guard.commandQueue[ q + 2 ] );
		assertEquals( 11, guard.commandQueue[ q + 4 ] );
		assertEquals( 9, guard.commandQueue[ q + 6 ] );
		assertEquals( q + 8, guard.queueTail );

		Phone.still( guard, 33, 12, false );
		Game.hardMode = true;
		guard.walkTo( guard.worldX - 2 * 2048 );
		// Walking left from the same facing, the first queued entry is already a step, 10 and then
		// 12, with no turn before it.
		assertEquals( 10, guard.commandQueue[ guard.queueHead ] );
		assertEquals( 12, guard.commandQueue[ guard.queueHead + 2 ] );
	}

	@Test
	public void isGrabbedHeldAndReleasedAlive()
	{
		Phone.still( guard, 32, 12, true );
		Phone.place( 30, 12, true );
		Phone.tap( Phone.ZERO, 6 );
		assertEquals( 0x10000, guard.state & 0x10000 );
		assertEquals( 20, guard.animId );
		Phone.tap( Phone.ZERO, 8 );
		assertEquals( 0, guard.state & 0x10000 );
		assertEquals( 0x8001, guard.state & 0x8001 );
		assertEquals( 18, guard.animId );
		// The release counts as a knock-down, not a kill, and leaves bits 0x8000 and 1 set.
		assertEquals( 1, Game.counters[ 2 ] );
	}
}
