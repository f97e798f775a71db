/** Integer hit tests on points, rectangles and line segments. */
final class Collision {
	private Collision() {
	}

	/** Whether (px, py) lies in the rectangle, edges included. */
	static boolean pointInRect(int px, int py, int left, int top, int width, int height) {
		return px >= left && px <= left + width && py >= top && py <= top + height;
	}

	/** Whether two rectangles overlap; rectangles that only touch do not. */
	static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** y at x on the line through (x1, y1) and (x2, y2); y1 when the line is vertical. */
	static int lineY(int x1, int y1, int x2, int y2, int x) {
		if (x1 == x2) {
			return y1;
		}
		return y1 + (int) ((long) (y2 - y1) * (x - x1) / (x2 - x1));
	}

	/** x at y on the line through (x1, y1) and (x2, y2); x1 when the line is horizontal. */
	static int lineXAt(int x1, int y1, int x2, int y2, int y) {
		if (y1 == y2) {
			return x1;
		}
		return x1 + (int) ((long) (x2 - x1) * (y - y1) / (y2 - y1));
	}

	/**
	 * Whether the segment (x1, y1)-(x2, y2) touches the rectangle: an end point lies in it
	 * (edges included) or the segment crosses one of its edges.
	 */
	static boolean lineIntersectsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
		if (pointInRect(x1, y1, rx, ry, rw, rh) || pointInRect(x2, y2, rx, ry, rw, rh)) {
			return true;
		}
		if (x1 == x2 && y1 == y2) {
			return false;
		}
		int r = rx + rw, b = ry + rh;
		return segmentsMeet(x1, y1, x2, y2, rx, ry, r, ry)
				|| segmentsMeet(x1, y1, x2, y2, rx, b, r, b)
				|| segmentsMeet(x1, y1, x2, y2, rx, ry, rx, b)
				|| segmentsMeet(x1, y1, x2, y2, r, ry, r, b);
	}

	/** Whether segments a-b and c-d share a point, touching included. */
	private static boolean segmentsMeet(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
		int d1 = side(cx, cy, dx, dy, ax, ay);
		int d2 = side(cx, cy, dx, dy, bx, by);
		int d3 = side(ax, ay, bx, by, cx, cy);
		int d4 = side(ax, ay, bx, by, dx, dy);
		if (d1 * d2 < 0 && d3 * d4 < 0) {
			return true;
		}
		return d1 == 0 && within(cx, cy, dx, dy, ax, ay)
				|| d2 == 0 && within(cx, cy, dx, dy, bx, by)
				|| d3 == 0 && within(ax, ay, bx, by, cx, cy)
				|| d4 == 0 && within(ax, ay, bx, by, dx, dy);
	}

	/** Sign (-1, 0, 1) of the cross product (q - p) x (t - p). */
	private static int side(int px, int py, int qx, int qy, int tx, int ty) {
		long c = (long) (qx - px) * (ty - py) - (long) (qy - py) * (tx - px);
		return c > 0 ? 1 : c < 0 ? -1 : 0;
	}

	/** Whether t, known to be on the line p-q, lies within the box of segment p-q. */
	private static boolean within(int px, int py, int qx, int qy, int tx, int ty) {
		return tx >= Math.min(px, qx) && tx <= Math.max(px, qx)
				&& ty >= Math.min(py, qy) && ty <= Math.max(py, qy);
	}
}
