package deviation;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

import algo.primitives.IRvPolygonCalculator;
import javafx.util.Pair;
import tuples.Matrices.Mat4d;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingRecordV1;

/** Deviation of cloud points from a face, kept per cell of the face's map. */
class RvDeviationMapTest {

	/** The unit square of the plane z = 0; the closest surface element is right below the point. */
	private static IRvPolygonCalculator unitSquare() {
		RvCartesianSystem cartesian = new RvCartesianSystem();
		InvocationHandler h = (proxy, m, args) -> switch (m.getName()) {
			case "getCartesian" -> cartesian;
			case "isValid" -> true;
			case "getMinU", "getMinV" -> 0f;
			case "getMaxU", "getMaxV" -> 1f;
			case "getClosestDistanceAndRelatedSurfaceElementUV" -> new Pair<>(at((double) args[0], (double) args[1], 0), 0.0);
			default -> m.isDefault() ? InvocationHandler.invokeDefault(proxy, m, args) : null;
		};
		return (IRvPolygonCalculator) Proxy.newProxyInstance(IRvPolygonCalculator.class.getClassLoader(), new Class<?>[] { IRvPolygonCalculator.class }, h);
	}

	private static RvSpatialIndexingRecordV1 at(double x, double y, double z) {
		RvSpatialIndexingRecordV1 rec = new RvSpatialIndexingRecordV1();
		rec.setCoord((float) x, (float) y, (float) z);
		return rec;
	}

	@Test
	void cellKeepsTheClosestPointWhenTheInnerFrameIsScaled() {
		// data to inner doubles the lengths; the map covers the face (0.5 x 0.5 in data) with one cell
		Mat4d dataToInner = new Mat4d();
		dataToInner.setIdentity();
		dataToInner.setScale(2);
		List<IRvSpatialIndexingRecord> points = List.of(at(0.25, 0.25, 0.3), at(0.25, 0.25, 0.2));
		RvDeviationMap map = new RvDeviationMap(points, unitSquare(), dataToInner, 1, 1f);
		assertEquals(1, map.getWidth(false) * map.getHeight(false));
		// the closer point, 0.2 (data units) from the face, is kept
		assertEquals(0.2, map.getDeviation(0), 1e-5);
	}
}
