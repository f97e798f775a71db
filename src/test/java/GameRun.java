import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Game in MicroEmulator's headless mode, once per test JVM (each test class
 * runs in a JVM of its own), delivers keys the way the emulator does, and keeps what the game
 * prints.
 */
final class GameRun
{
	static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private static boolean started;

	interface Condition
	{
		boolean holds();
	}

	static synchronized void start()
	{
		if (started)
			return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream()
		{
			public void write(int b)
			{
				console.write(b);
				out.write(b);
			}
		}, true));
		new Thread(() -> Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", "game.jad", "Game"})).start();
		// GameCanvas reads the device's font when its class is first used, so wait for the MIDlet
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 20000);
	}

	static GameCanvas canvas()
	{
		return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Presses and releases a key, holding it for the given time. */
	static void press(int key, long holdMillis)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		sleep(holdMillis);
		display.keyReleased(key);
		sleep(150);
	}

	static void press(int key)
	{
		press(key, 120);
	}

	/** Presses the key every half second until the condition holds; says whether it came true. */
	static boolean pressUntil(int key, Condition condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				return false;
			press(key);
			sleep(350);
		}
		return true;
	}

	/** From the start to the main menu: publisher screens with sound on, title, left soft. */
	static void toMainMenu()
	{
		start();
		Assert.assertTrue("past the publisher screens", pressUntil(FullCanvas.KEY_SOFTKEY1, () -> GameCanvas.gameState >= 5, 30000));
		toTitle();
		Assert.assertTrue("main menu", pressUntil(FullCanvas.KEY_SOFTKEY1, () -> GameCanvas.gameState == 15, 30000));
	}

	/** Answers the title's sound prompt and skips the intro, up to the title (titlePhase 3). */
	static void toTitle()
	{
		Assert.assertTrue("title", waitFor(() -> GameCanvas.gameState == 10, 30000));
		Assert.assertTrue("intro", pressUntil(FullCanvas.KEY_SOFTKEY1, () -> field("titlePhase") >= 1, 10000));
		Assert.assertTrue("intro skipped", pressUntil(Canvas.KEY_NUM5, () -> field("titlePhase") >= 2, 10000));
		Assert.assertTrue("title shown", waitFor(() -> field("titlePhase") == 3, 30000));
	}

	/** Waits up to the time given for the condition; says whether it came true. */
	static boolean waitFor(Condition condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				return false;
			sleep(50);
		}
		return true;
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Gives the game up to five seconds to show a value in a field, then checks it. */
	static void expectField(String name, int value)
	{
		waitFor(() -> field(name) == value, 5000);
		Assert.assertEquals(name, value, field(name));
	}

	/** A stage is on and in play. */
	static boolean playing()
	{
		return GameCanvas.gameState == 20 && field("playState") == 1;
	}

	/** Reads a number or boolean field of the running game canvas (or a static one), by name. */
	static int field(String name)
	{
		Object value = value(name);
		return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
	}

	/** Reads any field of the running game canvas (or a static one), by name. */
	static Object value(String name)
	{
		try
		{
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(canvas());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Sets an int field of the running game canvas (or a static one), by name. */
	static void setField(String name, int value)
	{
		try
		{
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(canvas(), value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The lines the game printed that report a failure. */
	static String errors()
	{
		StringBuffer found = new StringBuffer();
		String[] lines = console.toString().split("\n");
		for (int i = 0; i < lines.length; i++)
			// a first start finds no high-score store yet, and says so
			if ((lines[i].indexOf("error") >= 0 || lines[i].indexOf("Exception") >= 0) && lines[i].indexOf("RecordStoreNotFound") < 0)
				found.append(lines[i]).append('\n');
		return found.toString();
	}
}
