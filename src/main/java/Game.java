import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash canvas first; the splash then calls prepareGame and launchGame,
 * which show the game canvas and start its game thread.
 */
public class Game extends MIDlet
{
	private GameCanvas canvas;
	private boolean started;

	protected void startApp()
	{
		if (!started)
		{
			started = true;
			new GameCanvas(this, 0).startThread();
		}
	}

	protected void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	void prepareGame()
	{
		canvas = new GameCanvas(this);
	}

	void launchGame()
	{
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startGameThread();
	}
}
