/*
 * Level 0 is started for each test and driven through events, placement and updates to check
 * triggers, timers, the pulse, death and restart, the move between levels and the two setting
 * commands.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** What ties the levels together: triggers, death and restart, finishing, pause and the settings. */
public class LevelTest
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
	public void theTriggerStartsTheTimerWhichTurnsTheLaserBackOn()
	{
		Collider trigger = Phone.find( 10, 0 ), timer = Phone.find( 11, 0 ), laser = Phone.find( 5, 1 );
		Game.postEvent( 28, null );
		Phone.place( 54, 12, true );
		assertNotSame( trigger, Phone.find( 10, 0 ) );
		assertEquals( 0, timer.state & 1 );
		Phone.steps( 30 );
		assertEquals( 1, laser.state & 1 );
		Phone.steps( 20 );
		assertEquals( 0, laser.state & 1 );
		// rearmed, the timer holds until its event comes again
		assertEquals( 1, timer.state & 1 );
		assertSame( timer, Phone.find( 11, 0 ) );
	}

	@Test
	public void thePulseFiresAtOnceInHardMode()
	{
		Collider pulse = Phone.find( 12, 0 ), laser = Phone.find( 5, 1 );
		Game.hardMode = true;
		Phone.steps( 1 );
		assertNotSame( pulse, Phone.find( 12, 0 ) );
		assertEquals( 1, laser.state & 1 );
	}

	@Test
	public void aKilledPlayerFallsAndTheLevelStartsAgainKeepingTheScore()
	{
		Game.score = 500;
		Collider guard = Phone.find( 5, 0 );
		p.attack( 60, p.worldX + 256, p.worldY );
		Phone.steps( 8 );
		assertEquals( 49, p.animId );
		Phone.steps( 4 );
		// step reloads the level once restart is set and the player has no script and an empty
		// queue; loadLevel builds a new player and new objects but never touches score, so the 500
		// survives.
		assertNotSame( p, Game.player );
		assertNotSame( guard, Phone.find( 5, 0 ) );
		assertEquals( 60, Game.player.hitPoints );
		assertEquals( 7, Game.player.getAttr( 5 ) );
		assertEquals( 500, Game.score );
	}

	@Test
	public void theExitShowsTheResultsThenLevelOneWhoseExitLeadsBackToLevelZero()
	{
		Game.counters[ 1 ] = 4;
		Phone.place( 77, 12, true );
		assertTrue( Game.results > 0 );
		int rgb[] = Phone.screen();
		assertTrue( Phone.shows( rgb, 0x202040, 16, 16, 112, 84 ) );
		// postEvent( 1000 ) sets results to 45 only when it is 0, and step counts it down by one
		// each update, loading level (0 + 1) % 2 = 1 when it reaches zero.
		Phone.steps( 45 );
		assertEquals( 1, Game.level );
		assertEquals( 0, Game.counters[ 1 ] );
		assertNotNull( Phone.find( 55, 0 ) );
		assertEquals( 56, Game.tileMap.columns );
		// loadLevel loads banks 0, 1 + l, 9 + l and so on into a fresh table; for level 1 that is
		// 0, 2, 10 and onward, so bank 2 is present and bank 1 is not.
		assertNotNull( Collider.animData[ 2 ] );
		assertNull( Collider.animData[ 1 ] );

		Phone.place( 53, 12, true );
		Phone.steps( 46 );
		assertEquals( 0, Game.level );
	}

	@Test
	public void theSoundSettingSilencesTheGame()
	{
		assertEquals( "Sound off", game.soundCommand.getLabel() );
		game.commandAction( game.soundCommand, game );
		assertFalse( Game.soundOn );
		assertEquals( "Sound on", game.soundCommand.getLabel() );
		Phone.playing( 0 );
		Game.playSound( 0, 1, 100, 0 );
		// While soundOn is false, playSound returns before it touches the current player.
		assertFalse( Phone.closed );
		game.commandAction( game.hardCommand, game );
		assertTrue( Game.hardMode );
		assertEquals( "Normal mode", game.hardCommand.getLabel() );
	}
}
