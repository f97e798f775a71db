/*
 * Checks that Trig's sine and cosine are scaled so 1 is 1024, with the usual signs, for negative
 * and past-360 angles, and that its square root rounds down.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrigTest {
	@Test
	public void sinAndCosHaveMathsSignAndScaleForAnyAngle() {
		assertEquals(0, Trig.sin(0));
		assertEquals(1024, Trig.sin(90));
		assertEquals(0, Trig.sin(180));
		assertEquals(-1024, Trig.sin(270));
		assertEquals(1024, Trig.cos(0));
		assertEquals(0, Trig.cos(90));
		assertEquals(-1024, Trig.cos(180));
		assertEquals(0, Trig.cos(270));
		assertEquals(-1024, Trig.sin(-90));
		assertEquals(Trig.sin(30), Trig.sin(390));
		assertEquals(Trig.cos(-120), Trig.cos(240));
	}

	@Test
	public void sqrtRoundsDown() {
		assertEquals(4, Trig.sqrt(24));
		assertEquals(5, Trig.sqrt(25));
		assertEquals(0, Trig.sqrt(0));
		// 46340 squared is 2147395600, which fits in an int, while 46341 squared is 2147488281,
		// which does not.
		assertEquals(46340, Trig.sqrt(Integer.MAX_VALUE));
	}
}
