package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PointCluster.buildCluster when no raster cluster holds enough points for a circle fit: no cluster, and the
 * overlay of the raster is written only when not saving. (A fit makes a ScanPoint, whose string table does
 * not load here, so the paths that find points are not run.)
 */
class PointClusterTest {

	@TempDir
	Path dir;

	private static PointCluster build(Path dir, String name, boolean saving) {
		List<CloudPoint> offsets = List.of(new Offset2(0.1, 0.1), new Offset2(0.2, 0.1), new Offset2(0.1, 0.2));
		// 3 x 1.2 around the origin in cells of 0.5; the three points share one cell, one cluster of 3 < 4
		return PointCluster.buildCluster(new AxisFrame(), 3, 1.2, offsets, List.of(0, 1, 2), 0.1, -1, dir, name,
				saving, null, 0.5, 0.01, 1, 4);
	}

	@Test
	void noFitGivesNoClusterAndOverlayOnlyWhenNotSaving() throws Exception {
		assertNull(build(dir, "shown", false));
		BufferedImage overlay = ImageIO.read(dir.resolve("shown.jpg").toFile());
		assertEquals(6, overlay.getWidth()); // ceil(3 / 0.5)
		assertEquals(3, overlay.getHeight()); // ceil(1.2 / 0.5) = ceil(2.4)
		assertNull(build(dir, "saved", true));
		assertFalse(Files.exists(dir.resolve("saved.jpg")));
	}
}
