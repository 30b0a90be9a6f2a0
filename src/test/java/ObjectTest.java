/*
 * Level 0 is started before each test. Each test finds objects by type and index through Phone,
 * moves the player or adds guards, runs updates, and then checks state bits, attributes, counters,
 * the alarm or pixels on screen.
 */
import static org.junit.Assert.*;

import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;

/** Lasers, boxes, mines, sensors, beam grids, switches, moving objects, effects and sounds of level 0. */
public class ObjectTest
{
	Game game;
	Collider p;

	@Before
	public void setUp()
	{
		game = Phone.start( 0 );
		p = Game.player;
	}

	@Test
	public void theLaserShowsItsBeamHurtsThePlayerAndGoesOffByTheSwitch()
	{
		Collider laser = Phone.find( 5, 0 );
		Phone.place( 10, 12, false );
		Phone.steps( 11 );
		assertEquals( 0, laser.parts[ 0 ].state & 0x20 );
		// Attribute 1 of the beam part holds the laser's pixel x less 8.
		assertEquals( ( laser.worldX >> 8 ) - 8, laser.parts[ 0 ].getAttr( 1 ) );
		int hp = p.hitPoints;
		assertTrue( hp < 60 );
		Game.postEvent( 20, null );
		Phone.steps( 11 );
		// Event 20 flips the laser's bit 0; after that the beam carries 0x20 and the player loses
		// no more hit points.
		assertEquals( 0x20, laser.parts[ 0 ].state & 0x20 );
		assertEquals( hp, p.hitPoints );
	}

	@Test
	public void aBoxGoesWhenShotAndPostsItsEvent()
	{
		Collider box = Phone.find( 50, 0 ), laser = Phone.find( 5, 1 );
		box.attack( 1, p.worldX, p.worldY );
		assertNotSame( box, Phone.find( 50, 0 ) );
		// The box's event flips bit 0 of the second laser, the same bit that postEvent toggles.
		assertEquals( 1, laser.state & 1 );
	}

	@Test
	public void aMineUnderAGuardBlowsUpAndKillsIt()
	{
		Collider mine = Phone.find( 51, 0 );
		Collider guard = Phone.still( new Collider( Game.spriteSets[ 2 ], 2, new int[] { 0, 0, 0, 0x4, 0, 0, 0, 0, 0, 0, 0 }, 1 ), 58, 12, false );
		Phone.steps( 3 );
		assertNotSame( mine, Phone.find( 51, 0 ) );
		assertEquals( 1, guard.state & 1 );
		assertEquals( 1, Game.counters[ 3 ] );
		// With a guard at column 58, three updates are enough for the mine to go, for the guard to
		// be counted as a kill and for the alarm to reach 3.
		assertEquals( 3, Game.alarm );
	}

	@Test
	public void theExplosionReachesThreeCellsAcrossAndTwoDown()
	{
		Collider mine = Phone.find( 51, 0 );
		Collider near = Phone.still( new Collider( Game.spriteSets[ 2 ], 2, new int[] { 0, 0, 0, 0x4, 0, 0, 0, 0, 0, 0, 0 }, 1 ), 60, 12, false );
		Collider far = Phone.still( new Collider( Game.spriteSets[ 2 ], 2, new int[] { 0, 0, 0, 0x4, 0, 0, 0, 0, 0, 0, 0 }, 1 ), 53, 12, false );
		Collider high = Phone.still( new Collider( Game.spriteSets[ 2 ], 2, new int[] { 0, 0, 0, 0x4, 0, 0, 0, 0, 0, 0, 0 }, 1 ), 57, 9, false );
		mine.attack( 1, p.worldX, p.worldY );
		Phone.steps( 1 );
		assertEquals( 1, near.state & 1 );
		assertEquals( 0, far.state & 1 );
		// Only the guard at column 60 is reached; the one at column 53 and the one up at row 9
		// stay standing.
		assertEquals( 0, high.state & 1 );
	}

	@Test
	public void theTurningSensorSeesThePlayerRaisesTheAlarmAndGoesOff()
	{
		Collider camera = Phone.find( 52, 0 );
		Game.postEvent( 20, null );
		Phone.place( 17, 12, true );
		Phone.steps( 40 );
		assertEquals( 3, Game.alarm );
		assertEquals( 1, camera.state & 1 );
	}

	@Test
	public void theWatchingSensorSeesThePlayerPostsItsEventAndThePulseFollows()
	{
		Collider eye = Phone.find( 53, 0 ), pulse = Phone.find( 12, 0 ), laser = Phone.find( 5, 1 );
		Phone.place( 71, 12, true );
		Phone.steps( 4 );
		assertEquals( 3, Game.alarm );
		assertEquals( 1, eye.state & 1 );
		assertNotSame( pulse, Phone.find( 12, 0 ) );
		assertEquals( 1, laser.state & 1 );
	}

	@Test
	public void aSensorHitGoesDownAndPostsItsHitEvent()
	{
		Collider grid = Phone.find( 54, 0 );
		grid.attack( 1, p.worldX, p.worldY );
		assertEquals( 0x8001, grid.state & 0x8001 );
		assertEquals( 0, grid.commandQueue[ grid.queueHead ] );
		Phone.steps( 1 );
		assertEquals( 0x20, grid.parts[ 0 ].state & 0x20 );
	}

	@Test
	public void theBeamGridTurnsInTwoColoursRaisesTheAlarmAndItsBoxTurnsItOff()
	{
		Collider grid = Phone.find( 54, 0 ), box = Phone.find( 50, 1 );
		Phone.place( 76, 12, false );
		int angle = grid.getAttr( 0 );
		Phone.steps( 2 );
		assertTrue( grid.getAttr( 0 ) > angle );
		// Both colours carry a full alpha byte, and the screen check below looks for their RGB
		// parts, 0x88FF88 or 0x448044, since either may be showing.
		assertEquals( 0xFF88FF88, grid.parts[ 0 ].getAttr( 5 ) );
		assertEquals( 0xFF448044, grid.parts[ 0 ].getAttr( 6 ) );
		int rgb[] = Phone.screen();
		assertTrue( Phone.shows( rgb, 0x88FF88, 8, 4, 120, 97 ) || Phone.shows( rgb, 0x448044, 8, 4, 120, 97 ) );
		Phone.steps( 80 );
		assertEquals( 3, Game.alarm );
		box.attack( 1, p.worldX, p.worldY );
		Phone.steps( 1 );
		assertEquals( 0x20, grid.parts[ 0 ].state & 0x20 );
	}

	@Test
	public void theSwitchTurnsWithItsEvent()
	{
		Collider sw = Phone.find( 55, 0 );
		// Bit 0x40000 is set on the switch from the start, and each event 20 then moves it between
		// animations 2 and 1.
		assertEquals( 0x40000, sw.state & 0x40000 );
		Game.postEvent( 20, null );
		Phone.steps( 1 );
		assertEquals( 2, sw.animId );
		Game.postEvent( 20, null );
		Phone.steps( 1 );
		assertEquals( 1, sw.animId );
	}

	@Test
	public void theFigureTheMovingBlockAndTheScanningLineMove()
	{
		Collider figure = Phone.find( 7, 0 ), block = Phone.find( 56, 0 ), line = Phone.find( 90, 0 );
		int y = block.worldY, ly = line.worldY, poses = 0;
		for ( int i = 0; i < 30; ++i )
		{
			Phone.steps( 1 );
			Phone.screen();
			poses |= 1 << figure.animId;
			// On every update the line must stay between the world y values held in attributes 0
			// and 1.
			assertTrue( line.worldY >= line.getAttr( 0 ) && line.worldY <= line.getAttr( 1 ) );
		}
		assertTrue( Integer.bitCount( poses ) > 2 );
		// 0x3FFF000 covers bits 12 to 25, so the figure may use only animation ids 12 to 25, and
		// it must show at least three of them.
		assertEquals( 0, poses & ~0x3FFF000 );
		assertTrue( block.worldY != y );
		assertTrue( line.worldY != ly );
	}

	@Test
	public void anEffectGoesOnceItsAnimationHasLooped()
	{
		Collider effect = new Collider( Game.spriteSets[ 7 ], 42, null, 3 );
		effect.setAnimation( 1 );
		Phone.steps( 1 );
		Phone.screen();
		assertSame( effect, Phone.find( 42, 0 ) );
		Phone.steps( 2 );
		Phone.screen();
		assertNull( Phone.find( 42, 0 ) );
	}

	@Test
	public void theSoundsArePlainTonesAndALowerPriorityWaits() throws Exception
	{
		// All seven tones, 0 to 6, must be 8000 Hz audio that javax.sound can read.
		for ( int i = 0; i < 7; ++i )
			assertEquals( 8000f, AudioSystem.getAudioInputStream( Game.class.getResource( "/sound" + i + ".wav" ) ).getFormat().getSampleRate(), 0 );

		Phone.playing( 3 );
		// playSound returns early while a started player holds a higher priority: 1 < 3 leaves the
		// sound alone, while 3 < 3 is false, so the old player is closed and replaced.
		Game.playSound( 0, 1, 100, 1 );
		assertFalse( Phone.closed );
		Game.playSound( 4, 1, 100, 3 );
		assertTrue( Phone.closed );
	}
}
