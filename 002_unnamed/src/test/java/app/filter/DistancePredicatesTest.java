package app.filter;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import unnamed.Element;
import unnamed.Shape;

/** The distance predicates of the selection filter, against a unit sphere (signed distance negative inside). */
class DistancePredicatesTest {

	private static final Shape SPHERE = new Shape() {
		@Override
		public boolean contains(double x, double y, double z) {
			return Math.sqrt(x * x + y * y + z * z) <= 1;
		}

		@Override
		public double exactDistance(double x, double y, double z) {
			return Math.abs(Math.sqrt(x * x + y * y + z * z) - 1);
		}
	};

	/** A point at the distance r from the centre. */
	private static Element at(double r) {
		return new Element() {
			public double getX() { return r; }
			public double getY() { return 0; }
			public double getZ() { return 0; }
		};
	}

	@Test
	void absBandKeepsPointsCloseToTheSurfaceOnBothSides() {
		AbsBandPredicate p = new AbsBandPredicate(SPHERE, 2, 0.5);
		assertTrue(p.test(at(1.2)));
		assertTrue(p.test(at(0.9)));
		assertFalse(p.test(at(2)));
		assertFalse(p.test(at(4)));
	}

	@Test
	void absExceedsKeepsPointsBetweenInnerAndOuterLimit() {
		AbsExceedsPredicate p = new AbsExceedsPredicate(SPHERE, 2, 0.5);
		assertTrue(p.test(at(2)));
		assertTrue(p.test(at(0))); // inside, 1 from the surface
		assertFalse(p.test(at(1.2)));
		assertFalse(p.test(at(4)));
	}

	@Test
	void belowThresholdUsesUnsignedDistance() {
		BelowThresholdPredicate p = new BelowThresholdPredicate(SPHERE, 0.5);
		assertTrue(p.test(at(1.2)));
		assertTrue(p.test(at(0.8)));
		assertFalse(p.test(at(0)));
	}
}
