package resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import util.indexation.IRvSpatialIndexingRecord;
import util.picking.RvDepthPixel;
import util.picking.RvPatchableDepthBufferPano;
import tuples.Points.Point3d;

/** Neighbours of a point seen in a panoramic depth buffer: every point well inside the radius is found. */
class RvDepthBufferPanoTest {

	@Test
	void neighboursOfAPointSeenFromBelowAreAllFound() {
		// a station inside a sphere of radius 5: every pixel is 5 m away
		final int W = 360, H = 180;
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < W; i++)
			for (int j = 0; j < H; j++)
				RvDepthPixel.setDepthPixel(img, 5.0, i + 0.5, j + 0.5);
		RvDepthBufferPano db = RvDepthBufferPano.create(img);
		var filter = DepthBufferPointQuality.anyFilterPointQuality;
		// a point seen 30 degrees above the horizon
		Point3d target = db.getCoordinates(null, 179, 60, filter);
		final double radius = 0.4;
		List<IRvSpatialIndexingRecord> found = db.getNeighbors(null, 0, null, null, target.x, target.y, target.z, radius, filter);
		int expected = 0;
		for (int i = 0; i < W; i++)
			for (int j = 0; j < H; j++) {
				Point3d p = db.getCoordinates(null, i, j, filter);
				if (p == null || p.distance(target) >= 0.8 * radius)
					continue;
				expected++;
				boolean seen = false;
				for (IRvSpatialIndexingRecord r : found)
					seen |= r.getCoordsD().distance(p) < 1e-6;
				assertTrue(seen, "pixel " + i + "," + j + " at " + p.distance(target) + " m is missed");
			}
		assertTrue(expected > 10, "only " + expected + " points near the target");
	}

	@Test
	void aDepthPixelJustLeftOfTheBufferIsNotWritten() {
		BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
		assertEquals(0, RvDepthPixel.setDepthPixel(img, 5.0, -0.5, 1.5));
		assertEquals(0, img.getRGB(0, 1));
	}

	@Test
	void aHalfSizePatchAnswersForTheLastBaseColumnAndRow() {
		final int W = 360, H = 180;
		BufferedImage base = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < W; i++)
			for (int j = 0; j < H; j++)
				RvDepthPixel.setDepthPixel(base, 5.0, i + 0.5, j + 0.5);
		BufferedImage patch = new BufferedImage(W / 2, H / 2, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < W / 2; i++)
			for (int j = 0; j < H / 2; j++)
				RvDepthPixel.setDepthPixel(patch, 3.0, i + 0.5, j + 0.5);
		RvPatchableDepthBufferPano pdb = RvPatchableDepthBufferPano.create(RvDepthBufferPano.create(base), patch);
		assertEquals(3.0, pdb.getDepth(W - 1, H - 1), 1e-3);
	}
}
