/*
 * Checks Collision's integer line interpolation, edge-inclusive point tests, strict rectangle
 * overlap and segment-against-box crossing with small worked cases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollisionTest {
	@Test
	public void lineYFollowsSlopeAndSurvivesVerticalSegment() {
		// 10 + (20 - 10) * (10 - 0) / (20 - 0) = 15.
		assertEquals(15, Collision.lineY(0, 10, 20, 20, 10));
		// x1 == x2 returns y1 instead of dividing by zero.
		assertEquals(5, Collision.lineY(7, 5, 7, 50, 7));
	}

	@Test
	public void pointInRectIncludesEdges() {
		assertTrue(Collision.pointInRect(10, 20, 10, 20, 5, 5));
		assertTrue(Collision.pointInRect(15, 25, 10, 20, 5, 5));
		// The rectangle spans x 10..15, so 16 lies outside.
		assertFalse(Collision.pointInRect(16, 25, 10, 20, 5, 5));
	}

	@Test
	public void touchingRectsDoNotOverlap() {
		// 0 + 10 is not less than 10, so touching fails.
		assertFalse(Collision.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse(Collision.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 10));
		assertTrue(Collision.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
	}

	@Test
	public void segmentHitsBoxOnlyWhenItCrossesIt() {
		assertTrue(Collision.lineIntersectsRect(-5, 5, 15, 6, 0, 0, 10, 10));
		// Both ends stay above the top edge at y 0.
		assertFalse(Collision.lineIntersectsRect(-5, -5, 20, -1, 0, 0, 10, 10));
	}
}
