package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point2d;

/** Raster: points into square cells, touching occupied cells (8 neighbours) numbered as regions. */
class RasterTest {

	private static final List<Point2d> POINTS = List.of(new Point2d(0.5, 0.5), new Point2d(1.5, 1.5),
			new Point2d(1.6, 1.2), new Point2d(4.5, 4.5), new Point2d(10, 10));

	@Test
	void fillsCellsAndFindsRegions() {
		Raster r = new Raster(new Point2d(0, 0), 5, 5, 1, false);
		r.fill(POINTS, 1, null, false, true);
		r.finish();
		assertEquals(2, r.getClusters().size());
		assertEquals(2, r.getClusters().get(0).size()); // (0,0) and (1,1) touch by a corner
		assertEquals(2, r.getCell(1, 1).getCount());
		assertNull(r.cellAt(3.5, 0.5));
	}

	@Test
	void clampKeepsOutsidePointsAndFilterDrops() {
		Raster r = new Raster(new Point2d(0, 0), 5, 5, 1, true);
		r.fill(POINTS, 1, p -> p[0] > 1, false, true);
		r.finish();
		assertNull(r.getCell(0, 0));
		assertEquals(2, r.getCell(4, 4).getCount()); // (10,10) clamped into the corner cell
		assertEquals(2, r.getClusters().size());
	}
}
