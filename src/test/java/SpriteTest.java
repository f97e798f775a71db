/*
 * Checks, with the shipped sprite files, that an Effect advanced by draw calls either stops and
 * holds its last step or wraps back to step 0, and that an Actor's body-box edges mirror when it
 * is flipped horizontally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Animations and boxes as the game reads them from the shipped sprite files. */
public class SpriteTest
{
	@Test
	public void animationsLoopOrPlayOnceAndBoxesMirror()
	{
		GameRun.start();
		// resources open once the splash has run
		assertTrue(GameRun.waitFor(() -> GameCanvas.gameState == -101, 20000));
		Sprite sparks = new Sprite(new Image[] {Image.createImage(64, 64)});
		sparks.load("/12.act");
		int steps = sparks.stepCount(0);
		assertTrue(steps >= 5);
		// ticks sums the durations of every step of animation 0; the draw loops below use it as
		// the length of one full pass.
		int ticks = 0;
		for (int s = 0; s < steps; s++)
			ticks += sparks.duration(0, s);
		Graphics g = Image.createImage(240, 320).getGraphics();

		Effect once = new Effect(sparks);
		once.setAnimation(2, 0, 0, false, false);
		// Three draws past one full pass show that a play-once animation holds its last step.
		for (int i = 0; i < ticks + 3; i++)
			once.draw(g, null, 0, 0);
		assertEquals("a play-once ends", 0, once.playMode);
		assertEquals("and holds its last step", steps - 1, once.step);
		assertEquals(sparks.frameOf(0, steps - 1), once.frameIndex);

		Effect loop = new Effect(sparks);
		loop.setAnimation(1, 0, 0, false, false);
		for (int i = 0; i < ticks; i++)
			loop.draw(g, null, 0, 0);
		assertEquals("a loop wraps", 0, loop.step);
		assertEquals(1, loop.playMode);

		Sprite player = new Sprite(new Image[] {Image.createImage(64, 64)});
		player.load("/player_1.act");
		Actor actor = new Actor(player);
		actor.setAnimation(1, 0, 0, false, false);
		short[] box = player.bodyBoxes[actor.frameIndex][0];
		assertEquals(box[0], actor.getLeftEdge(true));
		actor.flipX = true;
		// Flipped, the box is mirrored about the actor's origin: a box at 5 with width 10 spans
		// -15 to -5.
		assertEquals("mirrored", -box[0] - box[2], actor.getLeftEdge(true));
		assertEquals(-box[0], actor.getRightEdge(true));
	}
}
