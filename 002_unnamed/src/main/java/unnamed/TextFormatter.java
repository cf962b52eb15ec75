package unnamed;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.net.URL;

import javax.swing.ImageIcon;

import app.appstate.RvAppState.DrawingStyle;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import view.gen.RvCanvas3D;
import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;

/**
 * The fixed branch switches that the drawing and rendering code reads: {@link #controlFlag()}
 * is on, the others are off. The drawing helpers called through this name are those of
 * {@code util.graphics.RvUtilJava2D}, which it extends.
 */
public final class TextFormatter extends RvUtilJava2D {

	private TextFormatter() {
	}

	/** On: the light set-up stops at the case of its type. */
	public static boolean controlFlag() {
		return true;
	}

	/** Off: a light's direction is set only for its own type. */
	public static boolean branchFlag() {
		return false;
	}

	/** Off: the SVG element gets its colour or its text, not both. */
	public static boolean isEnabled() {
		return false;
	}

	public static boolean isFlagSet() {
		return false;
	}

	public static boolean isRestricted() {
		return false;
	}

	/** The height of the text laid out in the font (see {@link #getHeightTextLayout}). */
	public static float textHeight(Graphics2D g, String text, Font font) {
		return getHeightTextLayout(g, text, font);
	}

	/** The width of the text laid out in the font (see {@link #getWidthTextLayout}). */
	public static float textWidth(Graphics2D g, String text, Font font) {
		return getWidthTextLayout(g, text, font);
	}

	/** Draws the text at the anchor, outlined when asked (see {@link #drawTextLayout}). */
	public static void drawText(Graphics2D g, String text, Point2d anchor, Font font, boolean outlined, Color textColor,
			Color outlineColor, float outlineSize, float angle, AffineTransform transform) {
		drawTextLayout(g, text, anchor, font, outlined, textColor, outlineColor, outlineSize, angle, transform);
	}

	/**
	 * Draws the box from its top left corner when asked, and tells whether the point (null: none)
	 * lies on it (see {@link #drawSelectRectangle}).
	 */
	public static boolean drawBox(boolean draw, Point2i point, Graphics2D g, Point2d topLeft, int width, int height,
			DrawingStyle style, Paint fill, Paint edge, Stroke fillStroke, Stroke edgeStroke, Composite fillComposite,
			Composite edgeComposite) {
		Point2f at = point != null ? new Point2f(point.x, point.y) : null;
		return drawSelectRectangle(draw, at, g, topLeft, width, height, style, fill, edge, fillStroke, edgeStroke,
				fillComposite, edgeComposite);
	}

	/** The image point under the screen point: the screen point taken back through the view transform. */
	public static Point2i toClickPoint(double x, double y, AffineTransform transform) {
		Point2D p = new Point2D.Double();
		try {
			transform.inverseTransform(new Point2D.Double(x, y), p);
		} catch (NoninvertibleTransformException e) {
			// a degenerate view: (0, 0), as in 001 RvUtilJava2D.panelCoordinatesToImageCoordinates
		}
		return new Point2i((int) Math.round(p.getX()), (int) Math.round(p.getY()));
	}

	/** The point moved by the transform. */
	public static Point2i transformPoint(Point2i point, AffineTransform transform) {
		Point2D p = transform.transform(new Point2D.Double(point.x, point.y), null);
		return new Point2i((int) Math.round(p.getX()), (int) Math.round(p.getY()));
	}

	/** True when the point lies in front of the eye, looking along the direction (see {@link #checkIfVisible}). */
	public static boolean isInside(Point3d point, Point3d eye, Vector3d direction) {
		return checkIfVisible(point, eye, direction);
	}

	/** The icon at url drawn at size x size pixels, or null when it cannot be read. */
	public static ImageIcon scaleIcon(URL url, int size) {
		return getIcon(url, size);
	}

	/** Draws the point (x, y, z) of the scene as a circle of the radius in pixels (see {@link #drawCircleVertex}). */
	public static void drawMarker(double x, double y, double z, int radius, RvCanvas3D canvas, Graphics2D g, Color contour,
			Color fill, boolean withContour, boolean filled, Composite fillComposite) {
		drawCircleVertex(x, y, z, radius, canvas, g, contour, fill, withContour, filled, fillComposite);
	}

	/** Draws the arc of the angle theta around the centre, in pixels (see {@link #drawArcCircle}). */
	public static void drawArc(Point2D centre, double radius, double theta, Color color, RvCanvas3D canvas, Graphics2D g) {
		drawArcCircle(centre, radius, theta, color, canvas, g);
	}

	/** Draws the text at the point of the scene, in a box when asked (see {@link #drawTextInfo}). */
	public static void drawLabel(Point3d point, String text, boolean withBorder, boolean withRectangle, Color fill,
			Color edge, int offsetX, int offsetY, int margin, RvParamDraw2D param, RvCanvas3D canvas, Graphics2D g,
			boolean centred) {
		drawTextInfo(point, text, withBorder, withRectangle, fill, edge, offsetX, offsetY, margin, param, canvas, g,
				centred);
	}

	/**
	 * Draws the shape: its outline in the edge paint and stroke when asked, its inside in the fill paint when
	 * asked, through the composite (null: the current one); the graphics keep their settings.
	 */
	public static void drawShape(Graphics2D g, Shape shape, Paint edge, Stroke stroke, Paint fill, boolean outlined,
			boolean filled, Composite composite) {
		Paint paint = g.getPaint();
		Stroke oldStroke = g.getStroke();
		Composite oldComposite = g.getComposite();
		if (composite != null) {
			g.setComposite(composite);
		}
		if (filled) {
			g.setPaint(fill);
			g.fill(shape);
		}
		if (outlined) {
			g.setPaint(edge);
			g.setStroke(stroke);
			g.draw(shape);
		}
		g.setPaint(paint);
		g.setStroke(oldStroke);
		g.setComposite(oldComposite);
	}

	/**
	 * Draws a handle at the point of the scene: a circle of the radius in pixels, outlined and filled as told,
	 * filled through the composite the style stands for (regular: that of a selected handle); nothing for a
	 * point behind the eye.
	 */
	public static void drawVertexHandle(Point3d point, int radius, RvCanvas3D canvas, Graphics2D g, Color edge,
			Color fill, boolean withContour, boolean filled, HandleStyle style) {
		drawCircleVertex(point, radius, canvas, g, edge, fill, withContour, filled, style == HandleStyle.REGULAR_HANDLE_SIZE
				? util.graphics.RvDisplay3DManager.fillCompositeSelected : util.graphics.RvDisplay3DManager.fillComposite);
	}

	/**
	 * The coordinates of the point of the project's data (null: common coordinates), as shown in the current
	 * coordinate system, which the item stands for (see {@link #getStringCoordinatesInfo}).
	 */
	public static String formatCoordinates(Point3d point, io.project.IRvProject project, DefaultItem item) {
		return getStringCoordinatesInfo(point, project, null);
	}

	/** The coordinates of the point, given in metres, written in the unit (a length unit scales them), separated by "; ". */
	public static String format(tuples.Points.Point3f point, Unit unit, DisplayOptions options) {
		double f = unit instanceof LengthUnit length ? length.getFactor() : 1.0;
		return util.gen.RvUtil.getStringCoordinates(point.x / f, point.y / f, point.z / f, "; ");
	}

	/** The paints, strokes, composites and text attributes of the state, as the drawing parameters of part 001. */
	public static RvParamDraw2D toParam(RenderState s) {
		return new RvParamDraw2D(s.getFillPaint(), s.getOutlinePaint(), s.getFillStroke(), s.getOutlineStroke(),
				s.getFillComposite(), s.getOutlineComposite(), s.getTextAttributes());
	}

	/** Draws a rectangle of the given size from its top-left corner. */
	public static void draw(Graphics2D g, Point2d topLeft, int width, int height, DrawingStyle style, RenderState s) {
		drawRectangle(g, topLeft, width, height, style, toParam(s));
	}

	/** Draws a line from one point to the other with the outline of the state. */
	public static void draw(Graphics2D g, Point2d from, Point2d to, RenderState s) {
		drawLine(g, from, to, toParam(s));
	}

	/** Draws the text from the anchor, breaking lines only at newlines. */
	public static void draw(Graphics2D g, String text, Point2d anchor, java.util.Hashtable<java.awt.font.TextAttribute, Object> attributes) {
		drawTextMultilineNoBreak(g, text, anchor, attributes);
	}

	/** Draws one line of text, outlined if asked, turned by the angle and then transformed. */
	public static void draw(Graphics2D g, String text, Point2d anchor, Font font, boolean outlined, Color textColor,
			Color outlineColor, float outlineSize, float angle, AffineTransform transform) {
		drawTextLayout(g, text, anchor, font, outlined, textColor, outlineColor, outlineSize, angle, transform);
	}

	/** Draws a vertex handle: a circle of the radius in pixels, outlined and filled as told. */
	public static void drawHandle(Point3d point, int radius, RvCanvas3D canvas, Graphics2D g, Color edge, Color fill,
			boolean withContour, boolean filled, Composite fillComposite) {
		drawCircleVertex(point, radius, canvas, g, edge, fill, withContour, filled, fillComposite);
	}

	/** Draws the distance between the two points at the middle of their segment, when above the threshold. */
	public static void drawSegment(Point3d a, Point3d b, double threshold, Color color, RvCanvas3D canvas, Graphics2D g) {
		drawDistanceInfo(a, b, threshold, color, canvas, g);
	}

	/**
	 * Draws the coordinates of the point of the project's data (null: common coordinates) next to it, in the
	 * current coordinate system, which the frame stands for (see {@link #drawCoordinatesInfo}).
	 */
	public static void drawHighlight(Point3d point, io.project.IRvProject project, DefaultItem frame, RvParamDraw2D param,
			RvCanvas3D canvas, Graphics2D g) {
		drawCoordinatesInfo(point, project, null, param, canvas, g);
	}
}
