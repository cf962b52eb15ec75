package calibration;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import tuples.Points;

/** Calibration jobs: the rotation between two panoramas from one marker in each. */
class RvCalibrationJobTest {

	private static RvImageMarker marker(int imageWidth, float x) {
		RvImageMarker m = new RvImageMarker(new BufferedImage(imageWidth, imageWidth / 2, BufferedImage.TYPE_INT_RGB));
		m.setPosition(new Points.Point2f(x, 10));
		return m;
	}

	@Test
	void rotationIsTheWidthFractionBetweenMarkersTimesAFullTurn() {
		// 100 of 1000 on the reference, 600 of 2000 on the one to fit: 0.3 - 0.1 = 0.2 turn
		assertEquals(0.2 * 2 * Math.PI, RvCalibrationJob.getRotationDifference(marker(1000, 100), marker(2000, 600)), 1e-5);
		assertEquals(-0.2 * 2 * Math.PI, RvCalibrationJob.getRotationDifference(marker(2000, 600), marker(1000, 100)), 1e-5);
		assertEquals(0, RvCalibrationJob.getRotationDifference(marker(1000, 250), marker(4000, 1000)), 1e-6);

		RvCalibrationJob job = new RvCalibrationJob();
		job.name = "site\\zone/st12";
		assertEquals("st12", job.shortName());
		job.name = null;
		assertEquals("", job.shortName());
	}

	@Test
	void markerIsPickedInsideItsBand() {
		RvImageMarker m = marker(1000, 100); // image 1000 x 500, band 40 px wide around x=100
		AffineTransform identity = new AffineTransform();
		assertTrue(m.drawSelectImagePanel(false, new Points.Point2f(115, 250), null, 1f, identity));
		assertFalse(m.drawSelectImagePanel(false, new Points.Point2f(125, 250), null, 1f, identity));
		assertFalse(m.drawSelectImagePanel(false, new Points.Point2f(100, 600), null, 1f, identity));
		// at half scale marker and mouse both map through the transform: band 40..60, mouse 115 -> 57.5, 135 -> 67.5
		AffineTransform half = AffineTransform.getScaleInstance(0.5, 0.5);
		assertTrue(m.drawSelectImagePanel(false, new Points.Point2f(115, 100), null, 1f, half));
		assertFalse(m.drawSelectImagePanel(false, new Points.Point2f(135, 100), null, 1f, half));
		assertFalse(new RvImageMarker(null).drawSelectImagePanel(false, new Points.Point2f(0, 0), null, 1f, identity));
	}
}
