package util.picking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import tuples.Vectors.Vector3d;
import util.picking.RvNormalTool.NormalStorageMode;

/** FULL normal buffer: a pixel where no normal was written holds no normal. */
class RvNormalToolTest {

	@Test
	void anUnwrittenPixelOfAFullBufferHoldsNoNormal() {
		// FULL layout: theta in the top half, phi in the bottom half
		BufferedImage normalBuffer = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		RvNormalTool.writeMotorLocalNormalInfo_Full(1, 1, 0, 1, 0, 3, normalBuffer);
		Vector3d n = new Vector3d();
		assertEquals(3, RvNormalTool.getNormalInfo(normalBuffer, null, 1, 1, n, NormalStorageMode.FULL));
		assertEquals(-1, RvNormalTool.getNormalInfo(normalBuffer, null, 2, 1, n, NormalStorageMode.FULL));
		assertEquals(0, RvNormalTool.getNormalScore(normalBuffer, 2, 1, NormalStorageMode.FULL));
	}
}
