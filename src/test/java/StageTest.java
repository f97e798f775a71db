import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.FullCanvas;
import java.awt.Graphics2D;
import java.util.Vector;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Playing: the camera follows, walking on costs lives, GAME OVER leads to the continue screen, a clear's result panel totals its lines and stage 2 follows. */
public class StageTest
{
	@Test
	public void stageOnePlaysUntilGameOverAndContinue()
	{
		GameRun.toMainMenu();
		// settings, difficulty 2: maxHealth 1, so every hit costs a life
		MenuTest.choose(2);
		MenuTest.choose(0);
		MenuTest.choose(2);
		GameRun.expectField("maxHealth", 1);
		MenuTest.choose(0);
		assertTrue("stage 1 plays", GameRun.waitFor(GameRun::playing, 60000));
		int cameraX = Camera.x;
		// walking right fires and scrolls the view
		GameRun.press(FullCanvas.KEY_RIGHT_ARROW, 4000);
		assertTrue("the camera follows", Camera.x > cameraX + 100);
		final int lives = GameRun.field("lives");
		// on up to the shooters on the high ground; each hit is a life, the last ends the game
		for (int i = 0; i < 300 && GameCanvas.gameState == 20 && GameRun.field("playState") != 4; i++)
			GameRun.press(FullCanvas.KEY_RIGHT_ARROW, 700);
		assertTrue("GAME OVER", GameRun.waitFor(() -> GameRun.field("playState") == 4, 240000));
		assertTrue(GameRun.field("lives") < lives);
		assertTrue("continue screen", GameRun.waitFor(() -> GameCanvas.gameState == 15 && GameRun.field("menuScreen") == 6, 20000));
		// left soft restarts the same stage with 5 lives and no score
		GameRun.press(FullCanvas.KEY_SOFTKEY1);
		assertTrue(GameRun.waitFor(GameRun::playing, 60000));
		GameRun.expectField("lives", 5);
		GameRun.expectField("currentScore", 0);
		GameRun.expectField("stage", 1);
		// a clear (clearTimer 1, as the boss's fall sets it) waits, with sound on, for its jingle to
		// end; then the dialogue hands on to stage 2
		GameRun.setField("clearTimer", 1);
		// the result panel, once fully open, totals the four lines above it
		assertTrue("result panel", GameRun.waitFor(() -> GameRun.field("clearTimer") > 50 && GameRun.field("panelWidth") >= 200 && GameRun.field("panelHeight") >= 160, 30000));
		final Vector shown = new Vector();
		J2SEMutableImage screen = new J2SEMutableImage(240, 320);
		Graphics2D awt = (Graphics2D) screen.getImage().getGraphics();
		awt.setClip(0, 0, 240, 320);
		GameRun.canvas().paint(new J2SEDisplayGraphics(awt, screen)
		{
			public void drawString(String text, int x, int y, int anchor)
			{
				shown.addElement(text);
			}
		});
		int line = shown.indexOf("Убито врагов:") + 1;
		int sum = 0;
		for (int i = 0; i < 8; i += 2)
			sum += Integer.parseInt((String) shown.elementAt(line + i));
		assertEquals("total", sum, Integer.parseInt((String) shown.elementAt(line + 8)));
		assertTrue("stage 2 plays", GameRun.waitFor(() -> GameRun.field("stage") == 2 && GameRun.playing(), 60000));
		assertEquals("", GameRun.errors());
	}
}
