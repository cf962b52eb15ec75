package demolition;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import algo.IRvRegion;
import demolition.RvClippingManager.ClippingState;
import lorranix.RegionContainer;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingRecordV1;

/** Clipping: which points of the cloud are kept by isolation and exclusion volumes. */
class RvClippingManagerTest {

	/** A ball of radius r around (cx, 0, 0); every other behaviour is the interface's own. */
	private static IRvRegion ball(double cx, double r) {
		InvocationHandler h = (proxy, m, args) -> switch (m.getName()) {
			case "distanceToSigned_raw", "distanceToApprox_raw" -> args.length == 3
					? Math.sqrt(Math.pow((double) args[0] - cx, 2) + Math.pow((double) args[1], 2) + Math.pow((double) args[2], 2)) - r
					: InvocationHandler.invokeDefault(proxy, m, args);
			case "equals" -> proxy == args[0];
			case "hashCode" -> System.identityHashCode(proxy);
			case "toString" -> "ball " + cx;
			default -> m.isDefault() ? InvocationHandler.invokeDefault(proxy, m, args) : null;
		};
		return (IRvRegion) Proxy.newProxyInstance(IRvRegion.class.getClassLoader(), new Class<?>[] { IRvRegion.class }, h);
	}

	private static IRvSpatialIndexingRecord at(float x) {
		RvSpatialIndexingRecordV1 rec = new RvSpatialIndexingRecordV1();
		rec.setCoord(x, 0, 0);
		return rec;
	}

	/** which of x = 0, 0.75, 2, -0.9, 5 are kept */
	private static String kept(Predicate<IRvSpatialIndexingRecord> p) {
		StringBuilder s = new StringBuilder();
		for (float x : new float[] { 0, 0.75f, 2, -0.9f, 5 }) {
			s.append(p == null || p.test(at(x)) ? 'k' : '-');
		}
		return s.toString();
	}

	@Test
	void isolationAndExclusionVolumesCombine() {
		RegionContainer a = new ClippingContainer(ball(0, 1), ClippingState.ISOLATE);
		RegionContainer b = new ClippingContainer(ball(1.5, 1), ClippingState.ISOLATE);
		RegionContainer hole = new ClippingContainer(ball(0, 0.5), ClippingState.EXCLUDE);

		// isolations: inside any of them (union) or inside all of them (intersection)
		assertEquals("kkkk-", kept(RvClippingManager.getPointPredicate(List.of(a, b), IRvRegion.IntersectMode.UNION, null)));
		assertEquals("-k---", kept(RvClippingManager.getPointPredicate(List.of(a, b), IRvRegion.IntersectMode.INTERSECTION, null)));
		// an exclusion removes its points from what the isolation keeps
		assertEquals("-k-k-", kept(RvClippingManager.getPointPredicate(List.of(a, hole), IRvRegion.IntersectMode.UNION, null)));
		// a layer mask narrows the result last
		Predicate<IRvSpatialIndexingRecord> negativeX = rec -> rec.getX() < 0;
		assertEquals("---k-", kept(RvClippingManager.getPointPredicate(List.of(a, hole), IRvRegion.IntersectMode.UNION, negativeX)));
		// an exclusion alone keeps everything outside it
		assertEquals("-kkkk", kept(RvClippingManager.getPointPredicate(List.of(hole), IRvRegion.IntersectMode.UNION, null)));
	}

	@Test
	void volumesThatClipNothing() {
		// no volume, or only volumes in state NONE: no predicate, every point is kept
		assertNull(RvClippingManager.getPointPredicate(List.of(), IRvRegion.IntersectMode.UNION, null));
		RegionContainer off = new ClippingContainer(ball(0, 1), ClippingState.NONE);
		assertNull(RvClippingManager.getPointPredicate(List.of(off), IRvRegion.IntersectMode.UNION, null));
		assertSame(RvClippingManager.predicateAlwaysFalse,
				RvClippingManager.getPointPredicate(List.of(off), IRvRegion.IntersectMode.UNION, RvClippingManager.predicateAlwaysFalse));

		assertEquals(ClippingState.ISOLATE, ClippingState.fromString("Isolate"));
		assertEquals(ClippingState.EXCLUDE, ClippingState.fromString("EXCLUDE"));
		assertEquals(ClippingState.NONE, ClippingState.fromString("other"));
		assertEquals(ClippingState.NONE, ClippingState.fromString(null));
	}

	@Test
	void layerMaskAloneStillFiltersThePoints() {
		// no clipping volume: the layer mask alone decides which points are kept
		Predicate<IRvSpatialIndexingRecord> negativeX = rec -> rec.getX() < 0;
		assertEquals("---k-", kept(RvClippingManager.getPointPredicate(List.of(), IRvRegion.IntersectMode.UNION, negativeX)));
		assertEquals("---k-", kept(new RvClippingManager().getPointPredicate(negativeX, null, null)));
	}

	@Test
	void volumeListOfTheClippingManager() {
		RvClippingManager manager = new RvClippingManager();
		IRvRegion a = ball(0, 1), b = ball(3, 1);
		manager.add(new ClippingContainer(a, ClippingState.ISOLATE));
		manager.add(new ClippingContainer(b, ClippingState.EXCLUDE));
		// a second container for the same region updates the one held
		manager.add(new ClippingContainer(b, ClippingState.ISOLATE));
		assertEquals(2, manager.getContList().size());
		assertEquals(2, manager.numIsolated());
		assertTrue(manager.isIsolated(b));
		manager.setState((ClippingContainer) manager.getFirstContainer(b), ClippingState.EXCLUDE);
		assertTrue(manager.isExcluded(b));
		assertEquals(List.of(manager.getFirstContainer(b)), manager.getDemolishVolumeList());
		// the manager's own predicate: inside a, outside b
		assertEquals("kk-k-", kept(manager.getPointPredicate()));
		manager.remove(a);
		assertFalse(manager.isInList(a));
		assertFalse(manager.remove(a));
		assertEquals(1, manager.getContList().size());
	}
}
