/**
 * An Effect that the game logic moves: velocities, the previous position, AI state and timers,
 * health and the platform it stands on.
 */
class Actor extends Effect
{
	/** status values; 0 is not yet activated */
	static final byte STATE_ACTIVE = 1, STATE_REMOVED = 2;

	private int velX, velY, prevX, prevY;
	byte state, prevState, status;
	/** AI countdown and a second counter (the player's jump frames) */
	int timer, counter;
	/** platform row stood on, -1 in the air */
	short platformIndex = -1;
	short health;

	Actor(Sprite sprite)
	{
		super(sprite);
	}

	void setVelX(int v)
	{
		velX = v;
	}

	void setVelY(int v)
	{
		velY = v;
	}

	int getVelX()
	{
		return velX;
	}

	int getVelY()
	{
		return velY;
	}

	void setPreviousPosition(int fixedX, int fixedY)
	{
		prevX = fixedX;
		prevY = fixedY;
	}

	int getPrevX()
	{
		return prevX >> 10;
	}

	int getPrevY()
	{
		return prevY >> 10;
	}

	/** Edges of the current frame's first body box, in pixels from the position. */
	int getLeftEdge(boolean mirrored)
	{
		short[] b = box();
		return b == null ? 0 : mirrored && flipX ? -b[0] - b[2] : b[0];
	}

	int getRightEdge(boolean mirrored)
	{
		short[] b = box();
		return b == null ? 0 : mirrored && flipX ? -b[0] : b[0] + b[2];
	}

	int getTopEdge(boolean mirrored)
	{
		short[] b = box();
		return b == null ? 0 : mirrored && flipY ? -b[1] - b[3] : b[1];
	}

	int getBottomEdge(boolean mirrored)
	{
		short[] b = box();
		return b == null ? 0 : mirrored && flipY ? -b[1] : b[1] + b[3];
	}

	private short[] box()
	{
		if (sprite == null || frameIndex < 0 || frameIndex >= sprite.bodyBoxes.length || sprite.bodyBoxes[frameIndex] == null)
			return null;
		return sprite.bodyBoxes[frameIndex][0];
	}
}
