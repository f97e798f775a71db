import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.FullCanvas;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** The menus as their keys drive them: main menu, settings, volume, high scores, help, about, pause, exit. */
public class MenuTest
{
	private static void expect(int gameState, int subState)
	{
		GameRun.waitFor(() -> GameCanvas.gameState == gameState && (gameState != 15 || GameRun.field("menuScreen") == subState), 5000);
		assertEquals("gameState", gameState, GameCanvas.gameState);
		if (gameState == 15)
			assertEquals("sub-state", subState, GameRun.field("menuScreen"));
	}

	/** Moves the cursor down to an entry and chooses it with left soft. */
	static void choose(int entry)
	{
		for (int i = 0; i < 8 && GameRun.field("cursor") != entry; i++)
		{
			int cursor = GameRun.field("cursor");
			GameRun.press(FullCanvas.KEY_DOWN_ARROW);
			GameRun.waitFor(() -> GameRun.field("cursor") != cursor, 3000);
		}
		GameRun.press(FullCanvas.KEY_SOFTKEY1);
	}

	@Test
	public void menusLandWhereTheirKeysSay() throws Exception
	{
		GameRun.toMainMenu();
		expect(15, 0);
		// the cursor wraps: up from the first entry lands on the last (exit)
		GameRun.press(FullCanvas.KEY_UP_ARROW);
		GameRun.expectField("cursor", 5);
		GameRun.press(FullCanvas.KEY_DOWN_ARROW);
		GameRun.expectField("cursor", 0);

		// settings, difficulty: the third entry sets the lowest health
		choose(2);
		expect(15, 3);
		choose(0);
		expect(15, 5);
		// the cursor starts on the current difficulty, 1
		GameRun.expectField("cursor", 1);
		choose(2);
		expect(15, 0);
		GameRun.expectField("difficulty", 2);
		GameRun.expectField("maxHealth", 1);

		// volume: left steps down by 10, left soft saves it to the sound-settings store
		choose(2);
		expect(15, 3);
		choose(1);
		expect(15, 4);
		int volume = GameRun.field("soundVolume");
		GameRun.press(FullCanvas.KEY_LEFT_ARROW);
		GameRun.expectField("soundVolume", volume - 10);
		GameRun.press(FullCanvas.KEY_SOFTKEY1);
		expect(15, 3);
		// the game's own loader, as at start, reads the saved volume back
		GameRun.setField("soundVolume", volume);
		Method loadSettings = GameCanvas.class.getDeclaredMethod("loadSettings");
		loadSettings.setAccessible(true);
		loadSettings.invoke(GameRun.canvas());
		assertEquals(volume - 10, GameRun.field("soundVolume"));
		// right soft in the volume screen restores the old value
		choose(1);
		expect(15, 4);
		GameRun.press(FullCanvas.KEY_RIGHT_ARROW);
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		GameRun.expectField("soundVolume", volume - 10);
		expect(15, 3);

		// high scores, then back to settings and to the main menu
		choose(2);
		expect(15, 8);
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		expect(15, 3);
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		expect(15, 0);

		// help scrolls, about, both return on right soft
		choose(3);
		expect(40, 0);
		GameRun.press(FullCanvas.KEY_DOWN_ARROW);
		GameRun.expectField("helpScroll", 1);
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		expect(15, 0);
		choose(4);
		expect(45, 0);
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		expect(15, 0);

		// in game: left soft opens the game menu, right soft pauses and resumes
		choose(0);
		assertTrue("stage 1 plays", GameRun.waitFor(GameRun::playing, 60000));
		GameRun.press(FullCanvas.KEY_SOFTKEY1);
		expect(15, 1);
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		expect(20, 0);
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		expect(15, 7);
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		expect(20, 0);
		// hiding the MIDlet pauses to state 60, whose right soft returns
		GameRun.canvas().hideNotify();
		expect(60, 0);
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		expect(20, 0);

		// game menu, main menu, exit: right soft returns, left soft asks again, any key ends
		GameRun.press(FullCanvas.KEY_SOFTKEY1);
		choose(3);
		expect(15, 0);
		choose(5);
		expect(-102, 0);
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		expect(15, 0);
		GameRun.press(FullCanvas.KEY_SOFTKEY1);
		expect(-102, 0);
		GameRun.press(FullCanvas.KEY_SOFTKEY1);
		expect(-103, 0);
		assertEquals("", GameRun.errors());
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		// the emulator's launcher replaces the ended game
		assertTrue("ended", GameRun.waitFor(() -> !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas), 5000));
	}
}
