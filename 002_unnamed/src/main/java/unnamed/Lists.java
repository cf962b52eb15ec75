package unnamed;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import algo.primitives.RvAlgoPolygon;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

/** Helpers on lists of points and other lists: emptiness, reversal, normals, lengths. */
public final class Lists {
	private Lists() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/** The pattern with its {0}, {1} … placeholders filled by the arguments. */
	public static String format(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}

	/**
	 * The list walked backwards from the element at pivot, wrapping around: for 5 elements and pivot 1
	 * the order is 1,0,4,3,2. The elements themselves are shared.
	 */
	public static <T> List<T> reverse(List<T> list, int pivot) {
		List<T> result = new ArrayList<>(list.size());
		for (int i = 0; i < list.size(); i++) {
			int index = (pivot - i) % list.size();
			if (index < 0)
				index += list.size();
			result.add(list.get(index));
		}
		return result;
	}

	/** Unit normal of the polygon through the points, null if there is none (fewer than 3 points, all in line). */
	public static Vector3d normal(List<?> polygon) {
		return RvAlgoPolygon.normaleAuPolygone(polygon);
	}

	/** Unit normal of the plane best fitting the points, null if there is none. */
	public static Vector3d fitAxis(List<?> points) {
		return normal(points);
	}

	/** Area of the polygon through the points (001 RvAlgoPolygon.getArea), 0 with fewer than 3 points. */
	public static double length(List<? extends Point3f> points) {
		return RvAlgoPolygon.getArea(points);
	}

	/** The line with its collinear points removed and then simplified (Douglas-Peucker), keeping its normal. */
	public static Polyline simplify(Polyline line, boolean optimizeNormal) {
		Polyline result = new Polyline();
		for (Point3f p : RvAlgoPolygon.getSimplifiedPolygon(line.getPoints(), optimizeNormal))
			result.add(p);
		return result;
	}
}
