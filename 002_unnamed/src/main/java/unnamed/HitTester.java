package unnamed;

import java.util.List;

import tuples.Matrices.Mat4d;
import view.gen.RvCanvas3DHelper;

/**
 * Picks the part of an outline under the mouse in a 3D panel (within a distance in pixels), for the
 * shapes that edit their outline: the calls taking the closed flag look for the hovered segment of the
 * outline, the others for the hovered point. The points are placed by the given matrix (none: as
 * they are). -1 when nothing is near.
 */
public final class HitTester {

	private HitTester() {
	}

	/** Index of the hovered segment of the outline (closed: the last point joins the first). */
	public static int hit(double x, double y, List<?> outline, Mat4d placement, boolean closed, EmbeddedPanel panel,
			double maxPixels) {
		return RvCanvas3DHelper.getHoveredEdgeIndex(x, y, outline, placement, closed, panel, maxPixels);
	}

	/** The same as {@link #hit}. */
	public static int hitVertex(double x, double y, List<?> outline, Mat4d placement, boolean closed,
			EmbeddedPanel panel, double maxPixels) {
		return hit(x, y, outline, placement, closed, panel, maxPixels);
	}

	/** Index of the hovered point of the outline. */
	public static int hitEdge(double x, double y, List<?> outline, Mat4d placement, EmbeddedPanel panel,
			double maxPixels) {
		return RvCanvas3DHelper.getHoveredVertexIndex(x, y, outline, placement, panel, maxPixels);
	}
}
