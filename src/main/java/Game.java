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
			final GameCanvas splash = new GameCanvas(this, 0);
			// the splash loop counts only shown frames, so its thread starts once the queued
			// setCurrent has made the splash current
			Display.getDisplay(this).callSerially(new Runnable()
			{
				public void run()
				{
					splash.startThread();
				}
			});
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
