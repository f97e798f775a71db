import com.nokia.mid.ui.DirectGraphics;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from a set of images, with the boxes the game reads for hits and for shot origins,
 * and the actions (frame sequences with durations) that an Effect plays.
 *
 * A .act resource is read with DataInputStream, big-endian:
 * short frameCount; per frame: byte partCount, per part byte image, short srcX, srcY, w, h, dx, dy;
 * byte bodyBoxCount, per box short dx, dy, w, h; byte actionBoxCount, per box short dx, dy, w, h.
 * Then short actionCount; per action: byte stepCount, per step short frame, byte duration.
 * Offsets are from the frame's origin in whole pixels. When no frame has an action box,
 * actionBoxes stays null.
 */
final class Sprite
{
	private Image[] images;
	/** [frame][part] = {image, srcX, srcY, w, h, dx, dy} */
	private short[][][] parts;
	/** [frame][box] = {dx, dy, w, h}: hit and contact boxes; [frame] is null when it has none */
	short[][][] bodyBoxes;
	/** [frame][box] = {dx, dy, w, h}: muzzle and attack points; null when the sprite has none */
	short[][][] actionBoxes;
	/** [action][step] = {frame, duration} */
	private short[][][] actions;

	Sprite(Image[] images)
	{
		this.images = images;
		parts = new short[0][][];
		bodyBoxes = new short[0][][];
		actions = new short[0][][];
	}

	/**
	 * Reads a .act resource and prints any error: a missing file leaves the sprite as it was, a
	 * broken one keeps what was read before the error.
	 */
	void load(String path)
	{
		try
		{
			InputStream in = GameCanvas.openResource(getClass(), path);
			DataInputStream data = new DataInputStream(in);
			int frames = data.readShort();
			parts = new short[frames][][];
			bodyBoxes = new short[frames][][];
			short[][][] boxes = new short[frames][][];
			boolean anyActionBox = false;
			for (int f = 0; f < frames; f++)
			{
				parts[f] = readRows(data, 7);
				bodyBoxes[f] = readRows(data, 4);
				boxes[f] = readRows(data, 4);
				anyActionBox |= boxes[f] != null;
			}
			actionBoxes = anyActionBox ? boxes : null;
			int count = data.readShort();
			actions = new short[count][][];
			for (int a = 0; a < count; a++)
			{
				int steps = data.readByte();
				actions[a] = new short[steps][2];
				for (int s = 0; s < steps; s++)
				{
					actions[a][s][0] = data.readShort();
					actions[a][s][1] = data.readByte();
				}
			}
			data.close();
		}
		catch (Exception e)
		{
			System.out.println("load error " + path + ": " + e);
		}
	}

	private static short[][] readRows(DataInputStream data, int width) throws java.io.IOException
	{
		int n = data.readByte();
		if (n <= 0)
			return null;
		short[][] rows = new short[n][width];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < width; j++)
				rows[i][j] = width == 7 && j == 0 ? data.readByte() : data.readShort();
		return rows;
	}

	/** Frame shown at the given step of an action; the last step holds past the end. */
	int frameOf(int action, int step)
	{
		if (action < 0 || action >= actions.length || actions[action].length == 0)
			return 0;
		short[][] steps = actions[action];
		return steps[Math.min(Math.max(step, 0), steps.length - 1)][0];
	}

	/** Ticks that a step lasts, at least 1. */
	int duration(int action, int step)
	{
		if (action < 0 || action >= actions.length || step < 0 || step >= actions[action].length)
			return 1;
		return Math.max(1, actions[action][step][1]);
	}

	int stepCount(int action)
	{
		return action < 0 || action >= actions.length ? 0 : actions[action].length;
	}

	/**
	 * Draws a frame with its origin at screen point (x, y). A flipped part is mirrored about the
	 * origin. The clip is left set to the last part drawn.
	 */
	void drawFrame(int frame, int x, int y, Graphics g, DirectGraphics dg, boolean flipX, boolean flipY)
	{
		if (frame < 0 || frame >= parts.length || parts[frame] == null)
			return;
		int manipulation = (flipX ? DirectGraphics.FLIP_HORIZONTAL : 0) | (flipY ? DirectGraphics.FLIP_VERTICAL : 0);
		for (int i = 0; i < parts[frame].length; i++)
		{
			short[] p = parts[frame][i];
			Image image = images[p[0]];
			if (image == null)
				continue;
			int w = p[3], h = p[4];
			int px = flipX ? x - p[5] - w : x + p[5];
			int py = flipY ? y - p[6] - h : y + p[6];
			// the whole image is placed so that the part's region lands on (px, py), mirrored as a whole
			int ix = flipX ? px - (image.getWidth() - p[1] - w) : px - p[1];
			int iy = flipY ? py - (image.getHeight() - p[2] - h) : py - p[2];
			g.setClip(px, py, w, h);
			if (manipulation == 0 || dg == null)
				g.drawImage(image, ix, iy, Graphics.TOP | Graphics.LEFT);
			else
				dg.drawImage(image, ix, iy, Graphics.TOP | Graphics.LEFT, manipulation);
		}
	}
}
