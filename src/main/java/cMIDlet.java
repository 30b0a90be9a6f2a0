/*
 * Runs the application lifecycle: the first start creates the game, shows it and runs it on its
 * own thread, while later starts, pauses and destruction forward to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	public static long magic = 0x12345678;
	
	public static cMIDlet instance;
	public static Game game;

	public cMIDlet() { instance = this; }

	public void startApp()
	{
		// Game Ticks
		if ( game == null )
		{
			game = new Game();
			Display.getDisplay( this ).setCurrent( game );
	
			// The null check above means only one game thread is ever started.
			new Thread( game ).start();
		}
		else
			game.showNotify();
	}

	public void pauseApp() { game.hideNotify(); }

	public void destroyApp( boolean unconditional )
	{
		game.shutdown();
		notifyDestroyed();
	}
}
