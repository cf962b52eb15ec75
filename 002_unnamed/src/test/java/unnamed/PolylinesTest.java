package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

/** Polylines.truncate: shortens a polyline by a length at both ends (lengthens it for a negative length). */
class PolylinesTest {

	private static List<Point3d> line(double... xs) {
		List<Point3d> l = new ArrayList<>();
		for (double x : xs) {
			l.add(new Point3d(x, 0, 0));
		}
		return l;
	}

	@Test
	void cutsBothEndsAcrossVertices() {
		List<Point3d> l = line(0, 10, 30);
		Polylines.truncate(l, 12);
		assertEquals(line(12, 18), l);
	}

	@Test
	void shortLineUnchangedAndNegativeLengthExtends() {
		List<Point3d> shortLine = line(0, 5, 10);
		Polylines.truncate(shortLine, 5);
		assertEquals(line(0, 5, 10), shortLine);

		List<Point3d> l = line(0, 10, 20);
		Polylines.truncate(l, -2);
		assertEquals(line(-2, 10, 22), l);
	}
}
