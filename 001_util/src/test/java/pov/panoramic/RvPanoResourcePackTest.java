package pov.panoramic;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import pov.RvLocator;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import util.picking.RvDepthPixel;

/** A station's colour image, as a JPG import reads it, flattened with a demolition patch and then masked. */
class RvPanoResourcePackTest {

	@Test
	void flattenedJpgColourImageIsMasked() {
		int w = 8, h = 4;
		BufferedImage jpg = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage patch = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		BufferedImage depth = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int r = 0; r < h; r++)
			for (int c = 0; c < w; c++) {
				jpg.setRGB(c, r, 0xff336699);
				// points behind the left half of the image only
				if (c < w / 2)
					new RvDepthPixel(RvDepthBuffer.defaultDepthBufferFormat, 3.0, w, h).setPixel(depth, c, r,
							RvDepthBuffer.defaultDepthBufferFormat, RvDepthBuffer.DepthBufferPointQuality.STANDARD);
			}
		patch.setRGB(1, 2, 0xff00ff00);

		// as RvDemolisher.flattenTypeAndMask: the patch flattened onto the image, then its mask
		BufferedImage flat = RvDepthBufferPano.flattenImage(RvLocator.ImageMode.COLOR, jpg, patch, null);
		BufferedImage mask = RvPanoResourcePack.createImageMask(flat, RvDepthBufferPano.create(depth));

		assertEquals(BufferedImage.TYPE_3BYTE_BGR, mask.getType());
		assertEquals(0xff00ff00, mask.getRGB(1, 2));
		assertEquals(0xff336699, mask.getRGB(0, 0));
		assertEquals(0xffffffff, mask.getRGB(6, 1));
		assertEquals(0xff336699, jpg.getRGB(1, 2));
	}
}
