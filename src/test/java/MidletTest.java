/*
 * MicroEmulator's headless runner starts the MIDlet, and the test watches Game.tick to tell
 * whether the loop is still updating.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The MIDlet started in MicroEmulator (its Headless form): it runs level 0, pauses, resumes and exits. */
public class MidletTest
{
	@Test(timeout = 20000)
	public void startsLevelZeroPausesResumesWhereItStoppedAndExits() throws Exception
	{
		org.microemu.app.Headless.main( new String[] { "--appclassloader", "system", "cMIDlet" } );
		try
		{
			while ( cMIDlet.game == null || Game.tick < 10 )
				Thread.sleep( 10 );
			Game running = cMIDlet.game;
			assertEquals( 0, Game.level );
			assertNotNull( Game.player );
			MIDletAccess midlet = MIDletBridge.getMIDletAccess( MIDletBridge.getCurrentMIDlet() );
			midlet.pauseApp();
			Thread.sleep( 150 );
			int held = Game.tick;
			Thread.sleep( 300 );
			// hideNotify sets paused, and run skips step while paused, so tick must hold; the
			// first 150 ms give an update that is already under way time to finish.
			assertEquals( held, Game.tick );
			assertTrue( Game.muted );

			midlet.startApp();
			Thread.sleep( 300 );
			assertTrue( Game.tick > held );
			assertSame( running, cMIDlet.game );

			running.commandAction( running.exitCommand, running );
			assertFalse( running.running );
		}
		finally
		{
			// shutdown clears running, and the 200 ms sleep outlasts one loop pause, which is at
			// most 66 ms, so the thread can end.
			cMIDlet.game.shutdown();
			Thread.sleep( 200 );
		}
	}
}
