import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.FullCanvas;
import java.lang.reflect.Method;
import org.junit.Test;

/** Each stage loads its map, tiles, items, sprites and art, starts playing, and the view follows. */
public class WorldTest
{
	@Test
	public void everyStageLoadsAndTheCameraFollows() throws Exception
	{
		GameRun.toMainMenu();
		// the continue screen starts a stage through startStage, as this does
		Method startStage = GameCanvas.class.getDeclaredMethod("startStage", new Class[] {int.class});
		startStage.setAccessible(true);
		for (int stage = 1; stage <= 4; stage++)
		{
			startStage.invoke(GameRun.canvas(), new Object[] {new Integer(stage)});
			assertTrue("stage " + stage + " plays", GameRun.waitFor(GameRun::playing, 60000));
			assertEquals(stage, GameRun.field("stage"));
			if (stage != 3)
			{
				// stage 3 scrolls by its own script; the others follow the player
				int x = Camera.x;
				GameRun.press(FullCanvas.KEY_RIGHT_ARROW, 3000);
				assertTrue("stage " + stage + " follows", Camera.x > x);
			}
		}
		assertEquals("", GameRun.errors());
	}
}
