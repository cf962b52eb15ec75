package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** ColorMath.fromVector: a unit vector packed as three fields of the given bits, -1..1 mapped onto 0..max. */
class ColorMathTest {

	@Test
	void packsComponentsAndClampsOutOfRange() {
		assertEquals(0xFF807F, ColorMath.fromVector(1, 0.001, -0.001, 8)); // 255, 128, 127
		assertEquals(0, ColorMath.fromVector(-1, -1, -1, 8));
		assertEquals(ColorMath.fromVector(1, 1, 1, 4), ColorMath.fromVector(3, 2, 9, 4)); // clamped to 1
		assertEquals(0xFFF, ColorMath.fromVector(1, 1, 1, 4));
	}
}
