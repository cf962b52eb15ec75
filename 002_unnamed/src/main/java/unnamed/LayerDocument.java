package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

/**
 * A document of the project: a layer or curve document with its points, its source and store, the
 * curves and groups it holds and the import task that fills it.
 */
public interface LayerDocument {

	/** Where a document's data comes from. */
	interface Source {
		Connection getConnection();
	}

	/** The open connection of a source. */
	interface Connection {
		AbstractStore getStore();
	}

	/** The groups of a document. */
	interface Groups {
		void add(Object item, Cache cache, Object options, boolean notify, int index, Object listener);
	}

	String getId();

	Project2 getProject();

	LayerDocument getParent();

	Cache getCache();

	Source getSource();

	Groups getGroups();

	boolean isClosed();

	/** Prepares loading within the bounds, down to the depth. */
	boolean prepare(Point3d bounds, boolean recursive, int depth);

	AbstractModel load(AbstractStore store, Object filter, boolean recursive, int depth);

	void setProperty(String key, Object value, boolean notify);

	/** The curves of the document (with all, those of its sub-documents too). */
	<T> List<T> getCurves(boolean all);

	void setReport(String report);

	double getRatio();

	int getItemCount();

	/** The sampling distance of the points, world or local. */
	float getResolution(boolean world);

	int getPointCount();

	Point3f getPoint(int index, boolean world);

	List<Point3f> getVertices(boolean world);

	void setPoints(List<?> points, double resolution);

	void rebuild();

	void markChanged(ChangeType change, boolean quiet);

	/**
	 * The vertices with one end (the first for end 0, else the last) replaced by the fitted arc from
	 * arcStart to arcEnd: the end vertex and those within resolution of arcStart are dropped and the
	 * arc's two points put in their place. Null when there are fewer than two vertices.
	 */
	static List<Point3f> replaceEnd(List<?> vertices, int end, Point3d arcStart, Point3d arcEnd, double resolution,
			Object logger, String tag, String indent) {
		if (vertices == null || vertices.size() < 2) {
			return null;
		}
		List<Point3f> points = new ArrayList<>();
		for (Object v : vertices) {
			points.add(v instanceof Point3f ? new Point3f((Point3f) v) : new Point3f(new Point3d((org.jogamp.vecmath.Tuple3d) v)));
		}
		if (end == 0) {
			Collections.reverse(points);
		}
		Point3f start = new Point3f(arcStart);
		points.remove(points.size() - 1);
		while (points.size() > 1 && points.get(points.size() - 1).distance(start) < resolution) {
			points.remove(points.size() - 1);
		}
		points.add(start);
		points.add(new Point3f(arcEnd));
		if (end == 0) {
			Collections.reverse(points);
		}
		return points;
	}
}
