package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

/** ConflictChecker.formatPoint3 / parsePoint3: the "x y z" text of a point and back, moved by an offset. */
class ConflictCheckerTest {

	@Test
	void formatThenParseWithOffset() {
		String text = ConflictChecker.formatPoint3(new Point3f(1.25f, -2.5f, 3f));
		assertEquals(new Point3d(1.25, -2.5, 3), ConflictChecker.parsePoint3(text, null));
		assertEquals(new Point3d(11.25, -2.5, 4), ConflictChecker.parsePoint3(text, new Vector3d(10, 0, 1)));
		assertEquals(new Point3d(1, 2, 3), ConflictChecker.parsePoint3(" 1;2, 3 ", null));
	}

	@Test
	void unreadableTextIsTheOrigin() {
		assertEquals(new Point3d(), ConflictChecker.parsePoint3("1 x 3", null));
		assertEquals(new Point3d(), ConflictChecker.parsePoint3("1 2", null));
		assertEquals(new Point3d(5, 5, 5), ConflictChecker.parsePoint3(null, new Vector3d(5, 5, 5)));
	}
}
