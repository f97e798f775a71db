/*
 * Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry
 * serves; the implementation (see DirectUtils) does the work through MIDP's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Nokia's extra drawing operations: image flips and rotations, ARGB fills and pixels. */
public interface DirectGraphics {
	/** Mirror left to right. */
	int FLIP_HORIZONTAL = 0x2000;
	/** Mirror top to bottom. */
	int FLIP_VERTICAL = 0x4000;
	/** Rotations are counter-clockwise, in degrees. */
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;
	/** Pixel format: one int per pixel, 0xAARRGGBB. */
	int TYPE_INT_8888_ARGB = 8888;

	/**
	 * Draws img at (x, y) with a Graphics anchor after applying manipulation, a combination of
	 * FLIP_HORIZONTAL, FLIP_VERTICAL and one ROTATE_ value (0 for none).
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	/**
	 * Fills the polygon made of nPoints points read from xPoints[xOffset..] and
	 * yPoints[yOffset..] with argbColor, blending when its alpha is below 0xFF.
	 */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

	/**
	 * Draws width x height pixels read from pixels[offset..], scanlength apart per row, at (x, y).
	 * With transparency the alpha channel is honoured. Only format TYPE_INT_8888_ARGB and
	 * manipulation 0 are supported; any other manipulation is ignored.
	 */
	void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
