package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

/** SceneBox: growing by a margin and scaling about the centre; an empty box stays empty. */
class SceneBoxTest {

	@Test
	void growAndScaleAboutCentre() {
		SceneBox b = new SceneBox(0, 0, 0, 2, 4, 6);
		SceneBox wide = b.withMargin(1);
		assertEquals(new Point3d(-1, -1, -1), wide.getMin());
		assertEquals(new Point3d(3, 5, 7), wide.getMax());
		assertEquals(new Point3d(0, 0, 0), b.getMin()); // the copy was widened, not the box

		b.scale(0.5);
		assertEquals(new Point3d(0.5, 1, 1.5), b.getMin());
		assertEquals(new Point3d(1.5, 3, 4.5), b.getMax());
	}

	@Test
	void emptyBoxIgnoresGrowAndScale() {
		SceneBox empty = new SceneBox();
		empty.grow(5);
		empty.scale(2);
		assertFalse(empty.isValid());
		assertEquals(0, empty.getDiagonal());
	}
}
