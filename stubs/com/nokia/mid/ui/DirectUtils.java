/*
 * Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry
 * serves; the work is done through MIDP's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Hands out the DirectGraphics for a Graphics. */
public class DirectUtils {
	/** Returns a DirectGraphics that draws through g. */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new MidpDirectGraphics(g);
	}
}

/** DirectGraphics built on MIDP 2.0 drawRegion, fillTriangle and drawRGB. */
final class MidpDirectGraphics implements DirectGraphics {
	private final Graphics g;

	MidpDirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if (manipulation == 0) {
			g.drawImage(img, x, y, anchor);
		} else {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
		}
	}

	/**
	 * Maps a Nokia manipulation to a Sprite transform. Flips come first, then the
	 * counter-clockwise rotation; a vertical flip is a horizontal one turned 180 degrees.
	 */
	private static int transform(int manipulation) {
		boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean v = (manipulation & FLIP_VERTICAL) != 0;
		int ccw = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
		int cw = (360 - ccw % 360) % 360;
		if (v) {
			cw = (cw + 180) % 360;
		}
		if (h != v) {
			switch (cw) {
			case 90: return Sprite.TRANS_MIRROR_ROT90;
			case 180: return Sprite.TRANS_MIRROR_ROT180;
			case 270: return Sprite.TRANS_MIRROR_ROT270;
			default: return Sprite.TRANS_MIRROR;
			}
		}
		switch (cw) {
		case 90: return Sprite.TRANS_ROT90;
		case 180: return Sprite.TRANS_ROT180;
		case 270: return Sprite.TRANS_ROT270;
		default: return Sprite.TRANS_NONE;
		}
	}

	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int alpha = argbColor >>> 24;
		if (nPoints < 3 || alpha == 0) {
			return;
		}
		if (alpha == 0xFF) {
			int old = g.getColor();
			g.setColor(argbColor & 0xFFFFFF);
			int x0 = xPoints[xOffset], y0 = yPoints[yOffset];
			for (int i = 1; i < nPoints - 1; i++) {
				g.fillTriangle(x0, y0, xPoints[xOffset + i], yPoints[yOffset + i],
						xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
			}
			g.setColor(old);
			return;
		}
		// Bounding box, cut down to the clip so the buffer stays small.
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			int px = xPoints[xOffset + i], py = yPoints[yOffset + i];
			if (px < left) left = px;
			if (px > right) right = px;
			if (py < top) top = py;
			if (py > bottom) bottom = py;
		}
		left = Math.max(left, g.getClipX());
		top = Math.max(top, g.getClipY());
		right = Math.min(right, g.getClipX() + g.getClipWidth());
		bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
		int w = right - left, h = bottom - top;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] buf = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, left + col, top + row)) {
					buf[row * w + col] = argbColor;
				}
			}
		}
		g.drawRGB(buf, 0, w, left, top, w, h, true);
	}

	/**
	 * Even-odd test of the centre of pixel (px, py). Coordinates are doubled so the centre
	 * (2px+1, 2py+1) is whole and never level with a vertex.
	 */
	private static boolean inside(int[] xs, int xo, int[] ys, int yo, int n, int px, int py) {
		long sx = 2L * px + 1, sy = 2L * py + 1;
		boolean in = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			long xi = 2L * xs[xo + i], yi = 2L * ys[yo + i];
			long xj = 2L * xs[xo + j], yj = 2L * ys[yo + j];
			if ((yi > sy) != (yj > sy)) {
				// Is the centre left of the edge's crossing at height sy?
				long lhs = (sx - xi) * (yj - yi);
				long rhs = (xj - xi) * (sy - yi);
				if (yj > yi ? lhs < rhs : lhs > rhs) {
					in = !in;
				}
			}
		}
		return in;
	}

	public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
	}
}
