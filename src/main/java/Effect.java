import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;

/**
 * A positioned animation on a Sprite. Positions are fixed point with 10 fraction bits (1024 units
 * per pixel); getX and getY give whole pixels.
 */
class Effect
{
	Sprite sprite;
	private int x, y;
	/** current action of the sprite */
	byte action;
	/** 1 = looping, 2 = playing once, 0 = finished (the last step is held) */
	byte playMode;
	/** step within the action, and ticks spent in it */
	int step, tick;
	/** sprite frame of the current step */
	int frameIndex;
	boolean flipX, flipY;
	/** what the object is: enemy kind, map item 12, map objects 13..16 */
	byte kind;
	/** parameter from the stage data, such as a pickup's action */
	byte param;
	/** facing (2 left, 5 right, 1 up, 6 down) or an angle in degrees */
	short direction;
	/** per-object parameters */
	short[] data;

	Effect(Sprite sprite)
	{
		this.sprite = sprite;
	}

	void setX(int fixedX)
	{
		x = fixedX;
	}

	void setY(int fixedY)
	{
		y = fixedY;
	}

	int getX()
	{
		return x >> 10;
	}

	int getY()
	{
		return y >> 10;
	}

	int getFixedX()
	{
		return x;
	}

	int getFixedY()
	{
		return y;
	}

	/**
	 * Starts an action at a step: mode 1 loops, mode 2 plays once and then holds the last step.
	 */
	void setAnimation(int mode, int startStep, int action, boolean flipX, boolean flipY)
	{
		this.action = (byte) action;
		step = startStep;
		tick = 0;
		playMode = (byte) mode;
		this.flipX = flipX;
		this.flipY = flipY;
		if (sprite != null)
			frameIndex = sprite.frameOf(action, step);
	}

	/** Draws at the position less the camera, then moves the animation on by one tick. */
	void draw(Graphics g, DirectGraphics dg, int camX, int camY)
	{
		if (sprite == null)
			return;
		frameIndex = sprite.frameOf(action, step);
		sprite.drawFrame(frameIndex, getX() - camX, getY() - camY, g, dg, flipX, flipY);
		advanceAnimation();
	}

	/** Moves the animation on by one tick without drawing. */
	void advanceAnimation()
	{
		if (sprite == null || playMode == 0)
			return;
		if (++tick >= sprite.duration(action, step))
		{
			tick = 0;
			if (step + 1 < sprite.stepCount(action))
				step++;
			else if (playMode == 1)
				step = 0;
			else
				playMode = 0;
		}
		frameIndex = sprite.frameOf(action, step);
	}
}
