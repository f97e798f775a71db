import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.FullCanvas;
import org.junit.Test;

/** From launch to a started game: splash, publisher screens and their tune, Menu, loading, title, cheat code. */
public class StartTest
{
	@Test
	public void reachesTheMainMenuAndTheCheatGivesThirtyLives()
	{
		GameRun.start();
		assertTrue("publisher screens", GameRun.waitFor(() -> GameCanvas.gameState == -101, 20000));
		// their tune's player is made on the way in, and released once they end
		assertTrue("publisher tune's player", GameRun.waitFor(() -> GameRun.value("musicPlayer") != null, 5000));
		GameRun.toMainMenu();
		assertEquals(15, GameCanvas.gameState);
		assertNull("publisher tune's player released", GameRun.value("musicPlayer"));
		// back to the title, where a wrong key resets the cheat and the whole sequence arms it
		GameRun.press(FullCanvas.KEY_SOFTKEY2);
		GameRun.toTitle();
		final GameCanvas canvas = GameRun.canvas();
		int[] wrong = {FullCanvas.KEY_UP_ARROW, FullCanvas.KEY_UP_ARROW, FullCanvas.KEY_LEFT_ARROW};
		for (int i = 0; i < wrong.length; i++)
			GameRun.press(wrong[i]);
		int[] cheat = {FullCanvas.KEY_RIGHT_ARROW, FullCanvas.KEY_LEFT_ARROW, FullCanvas.KEY_RIGHT_ARROW, FullCanvas.KEY_SOFTKEY2};
		for (int i = 0; i < cheat.length; i++)
			GameRun.press(cheat[i]);
		assertFalse(canvas.isCheatActivated());
		int[] keys = {FullCanvas.KEY_UP_ARROW, FullCanvas.KEY_UP_ARROW, FullCanvas.KEY_DOWN_ARROW, FullCanvas.KEY_DOWN_ARROW, FullCanvas.KEY_LEFT_ARROW, FullCanvas.KEY_RIGHT_ARROW, FullCanvas.KEY_LEFT_ARROW, FullCanvas.KEY_RIGHT_ARROW, FullCanvas.KEY_SOFTKEY2};
		for (int i = 0; i < keys.length; i++)
			GameRun.press(keys[i]);
		assertTrue(canvas.isCheatActivated());
		assertTrue("main menu", GameRun.pressUntil(FullCanvas.KEY_SOFTKEY1, () -> GameCanvas.gameState == 15, 30000));
		GameRun.press(FullCanvas.KEY_SOFTKEY1);
		assertTrue("stage 1 plays", GameRun.waitFor(GameRun::playing, 60000));
		GameRun.expectField("lives", 30);
		assertEquals("", GameRun.errors());
	}
}
