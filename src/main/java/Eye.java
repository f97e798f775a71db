import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Image;

/** Draws a region of an image scaled into a destination rectangle. */
final class Eye {
	private final int[] pixels;
	private final int width;
	private final int height;

	/** Caches image's pixels; without keepAlpha every pixel is made opaque. */
	Eye(Image image, boolean keepAlpha) {
		width = image.getWidth();
		height = image.getHeight();
		pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		if (!keepAlpha) {
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] |= 0xFF000000;
			}
		}
	}

	/**
	 * Draws the source rectangle (clamped to the image) nearest-neighbour scaled to
	 * dstW x dstH at (dstX, dstY), mirrored left to right when flip is set or manipulation
	 * holds DirectGraphics.FLIP_HORIZONTAL (other manipulation bits are ignored), with each
	 * pixel's alpha scaled by alpha / 255.
	 */
	void drawScaled(int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int dstW, int dstH,
			int manipulation, boolean flip, int alpha, DirectGraphics dg) {
		if (dstW <= 0 || dstH <= 0 || srcW <= 0 || srcH <= 0 || alpha <= 0) {
			return;
		}
		int left = Math.max(srcX, 0);
		int top = Math.max(srcY, 0);
		int w = Math.min(srcX + srcW, width) - left;
		int h = Math.min(srcY + srcH, height) - top;
		if (w <= 0 || h <= 0) {
			return;
		}
		boolean mirror = flip || (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
		int[] buf = new int[dstW * dstH];
		for (int row = 0; row < dstH; row++) {
			int from = (top + row * h / dstH) * width + left;
			int to = row * dstW;
			for (int col = 0; col < dstW; col++) {
				int p = pixels[from + (mirror ? dstW - 1 - col : col) * w / dstW];
				if (alpha < 255) {
					p = (((p >>> 24) * alpha / 255) << 24) | (p & 0xFFFFFF);
				}
				buf[to + col] = p;
			}
		}
		dg.drawPixels(buf, true, 0, dstW, dstX, dstY, dstW, dstH, 0, DirectGraphics.TYPE_INT_8888_ARGB);
	}
}
