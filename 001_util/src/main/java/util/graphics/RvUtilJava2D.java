/*
 * Static Java2D helpers that draw overlays on a 3D canvas and on 2D image panels: filled or
 * outlined polygons and rectangles, lines clipped to the clip area with optional arrowheads,
 * circle and square markers at projected 3D vertices, text boxes with leader lines, filled arc
 * sectors, and scaled icons. Most public entry points either unpack an RvParamDraw2D into separate
 * paint, stroke and composite values, or project 3D points through RvCanvas3D.get3DTo2DPoint. They
 * then funnel into a few primitives (drawPolygon, drawSelectRectangle, drawLine,
 * drawTextMultiline). The polygon, rectangle and line primitives save the Graphics2D paint,
 * composite and stroke and put them back before returning. The 3D helpers first read the camera
 * with getLookAtParameters and skip points that are not in front of the eye. The only shared
 * mutable object is the hatch texture, which the static initializer paints once.
 */
package util.graphics;

import app.appstate.RvAppState.DrawingStyle;

import io.project.IRvProject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.jogamp.java3d.GeometryArray;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector2f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.DoubleRange;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;

import static util.gen.RvUtil.getStringCoordinates;
import static util.gen.RvUtil.getStringDistance;
import static util.gen.RvUtil.isNullOrEmpty;
import static util.geom.RvUtilGeom.additionne;
import static util.geom.RvUtilGeom.centre;
import static util.geom.RvUtilGeom.distance;
import static util.geom.RvUtilGeom.produitScalaire;
import static util.geom.RvUtilGeom.produitVectoriel;
import static util.geom.RvUtilGeom.vecteur;
import static util.geom.RvUtilGeom.vecteurUnitaire;

public class RvUtilJava2D {
	/**
	 * Minimum projected length in pixels for a segment to be drawn or labelled: drawDistanceInfo
	 * always applies it, and drawSegment applies it only when bWithDistancePixelThreshold is true.
	 */
	public static final float distpixThreshold = 100f;
	/**
	 * Default cap passed to drawArrowLine by the short overload and by drawSegment: a segment
	 * whose pixel length exceeds it is not drawn at all.
	 */
	private static final double	D_MAX_ALLOWED_FOR_DISPLAY =  10000;

	/**
	 * Only read by the static initializer, as the width of the diagonal painted into the hatch
	 * texture.
	 */
	private static final float strokeDefaultWidth = 2f;

	/** @see #drawPolygon(Graphics2D, List, DrawingStyle, Paint, Paint,
	 *      Stroke, Stroke, Composite, Composite) */
	public static void drawPolygon(
			Graphics2D g2d, List<Point2d> polygon, DrawingStyle dStyle, RvParamDraw2D param) {
		// With a null param all six values stay null, so the private drawPolygon keeps the current
		// paint and composite and falls back to a 1-pixel stroke.
		Paint fillPaint = null;
		Paint hedgePaint = null;
		Stroke fillStroke = null;
		Stroke hedgeStroke = null;
		Composite fillComposite = null;
		Composite hedgeComposite = null;
		if (param != null) {
			fillPaint = param.fillPaint();
			hedgePaint = param.hedgePaint();
			fillStroke = param.fillStroke();
			hedgeStroke = param.hedgeStroke();
			fillComposite = param.fillComposite();
			hedgeComposite = param.hedgeComposite();
		}

		drawPolygon(g2d, polygon, dStyle, fillPaint, hedgePaint,
				fillStroke, hedgeStroke, fillComposite, hedgeComposite);
	}

	/**
	 * Trace un polygone 2D dont les points sont donnés en
	 * coordonnées de l'image ( i.e. les coordonnées en pixels ).<br>
	 * On ne se base pas sur la coordonnée z ( écrasée ), et on ne prend en
	 * compte que les deux coordonnées x et y.
	 */
	private static void drawPolygon(Graphics2D g2d, List<Point2d> polygon,
			DrawingStyle dStyle, Paint fillPaint, Paint hedgePaint,
			Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite, Composite hedgeComposite) {

		// Saved before any change so the caller's paint, composite and stroke can be restored at
		// the end, whichever branches ran.
		Paint previousPaint = g2d.getPaint();
		Composite previousC = g2d.getComposite();
		Stroke previousSt = g2d.getStroke();
		//remplissage
		if ((dStyle == DrawingStyle.FILLED
				|| dStyle == DrawingStyle.FILLED_AND_HEDGE) && polygon.size() > 2) {
			
			// Trace un polygone 2D au moyen de triangles fournis par
			// la triangulation 2D du polygone

			GeometryArray ga = RvGeometryManager.getTriangulatedPolygon
					(polygon);

			// Reused for every triangle to avoid allocating three points per iteration.
			Point3d P1 = new Point3d();
			Point3d P2 = new Point3d();
			Point3d P3 = new Point3d();

			int[] xPoints = new int[3];
			int[] yPoints = new int[3];

			// Every window of three consecutive vertices of the triangulated geometry is filled as
			// one triangle, so n vertices give n-2 filled triangles. Coordinates are truncated to
			// int, and z is ignored.
			for (int i = 0; i < ga.getVertexCount() - 2; i++) {
				
				ga.getCoordinate(i, P1);
				ga.getCoordinate(i+1, P2);
				ga.getCoordinate(i+2, P3);

				xPoints[0] = (int) P1.x;
				xPoints[1] = (int) P2.x;
				xPoints[2] = (int) P3.x;

				yPoints[0] = (int) P1.y;
				yPoints[1] = (int) P2.y;
				yPoints[2] = (int) P3.y;
			
				// These settings are reapplied on each iteration because the paint is reset to the
				// previous one after every triangle.
				if (fillPaint != null) g2d.setPaint(fillPaint);
				if (fillStroke != null) g2d.setStroke(fillStroke);
				else g2d.setStroke(new BasicStroke(1.0f));
				if (fillComposite != null) g2d.setComposite(fillComposite);

				g2d.fillPolygon(xPoints, yPoints, 3);
				g2d.setPaint(previousPaint);
			}
			ga = null;
		}

		// bordures
		if (dStyle == DrawingStyle.HEDGE
				|| dStyle == DrawingStyle.FILLED_AND_HEDGE) {
			
			// Edge settings are applied after the fill so that hedge paint, stroke and composite
			// never leak into the filled triangles.
			if (hedgePaint != null) g2d.setPaint(hedgePaint);
			if (hedgeStroke != null) g2d.setStroke(hedgeStroke);
			else g2d.setStroke(new BasicStroke(1.0f));
			if (hedgeComposite != null) g2d.setComposite(hedgeComposite);
			
			// Edges join each vertex to the next, and the modulo wraps the last vertex back to the
			// first; with three points the edges are 0-1, 1-2 and 2-0. Two points give a single
			// segment, and fewer than two draw nothing.
			if (polygon.size() > 2) {
				for (int i = 0; i < polygon.size(); i++) {
					Point2d P1 = polygon.get(i);
					Point2d P2 = polygon.get((i+1) % polygon.size());
					g2d.drawLine((int)P1.x, (int)P1.y, (int)P2.x, (int)P2.y);
				}
			} else if (polygon.size() == 2) {
				Point2d P1 = polygon.get(0);
				Point2d P2 = polygon.get(1);
				g2d.drawLine((int)P1.x, (int)P1.y, (int)P2.x, (int)P2.y);
			}

		}
		// Restores all three attributes even when neither branch ran, for example with an
		// unrecognised style.
		g2d.setPaint(previousPaint);
		g2d.setComposite(previousC);
		g2d.setStroke(previousSt);
	}

	/** see #drawRectangle(Graphics2D, Point2d, int, int, DrawingStyle,
	 *  Paint, Paint, Stroke, Stroke, Composite, Composite) */
	public static void drawRectangle(
			Graphics2D g2d, Point2d anchorTopLeft, int width, int height,
			DrawingStyle dStyle, RvParamDraw2D param) {
		// Same unpacking as the polygon overload: a null param leaves every value null, and the
		// primitive then falls back to current settings and a 1-pixel stroke.
		Paint fillPaint = null;
		Paint hedgePaint = null;
		Stroke fillStroke = null;
		Stroke hedgeStroke = null;
		Composite fillComposite = null;
		Composite hedgeComposite = null;
		if (param != null) {
			fillPaint = param.fillPaint();
			hedgePaint = param.hedgePaint();
			fillStroke = param.fillStroke();
			hedgeStroke = param.hedgeStroke();
			fillComposite = param.fillComposite();
			hedgeComposite = param.hedgeComposite();
		}
		drawRectangle(g2d, anchorTopLeft, width, height, dStyle, fillPaint,
				hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
	}

	/**
	 * Trace un rectangle 2D à partir de son coin supérieur gauche avec {@code
	 * width} et {@code height} la largeur et la hauteur du rectangle.<br>
	 * Appelle {@linkplain #drawSelectRectangle(boolean, Point2f, Graphics2D,
	 * Point2d, int, int, DrawingStyle, Paint, Paint, Stroke, Stroke, Composite,
	 * Composite)} avec {@code bDraw = true} et {@code mousePosition = null}.
	 * @see #drawSelectRectangle(boolean, Point2f, Graphics2D, Point2d, int, int,
	 *      DrawingStyle, Paint, Paint, Stroke, Stroke, Composite, Composite)
	 */
	public static void drawRectangle(
			Graphics2D g2d, Point2d anchorTopLeft, int width, int height,
			DrawingStyle dStyle, Paint fillPaint, Paint hedgePaint,
			Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite,
			Composite hedgeComposite) {
		// Always draws and passes no mouse position, so the hover result is always false and is
		// discarded here.
		drawSelectRectangle(true, null, g2d, anchorTopLeft, width, height,
				dStyle, fillPaint, hedgePaint, fillStroke, hedgeStroke,
				fillComposite, hedgeComposite);
	}

	/**
	 * Trace/Select un rectangle 2D à partir de son coin supérieur gauche avec
	 * {@code width} et {@code height} la largeur et la hauteur du rectangle,
	 * restreint à la zone de découpe ( élargie ) de {@code g2d}.<br>
	 * Le rectangle n'est tracé que si {@code bDraw = true}; retourne si
	 * {@code mousePosition} ( non {@code null} ) est positionnée sur le rectangle,
	 * et {@code false} si le rectangle est hors de la zone de découpe.
	 * @see Graphics2D#draw(Shape)
	 */
	public static boolean drawSelectRectangle(boolean bDraw, Point2f mousePosition,
			Graphics2D g2d, Point2d anchorTopLeft, int width, int height,
			DrawingStyle dStyle, Paint fillPaint, Paint hedgePaint,
			Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite,
			Composite hedgeComposite) {
		// The clip is grown by 15 px on every side and intersected with the requested rectangle,
		// so only the visible part is filled and outlined. Example: a clip of (0,0,800,600) grows
		// to (-15,-15,830,630), whose right edge is 815; a rectangle at x=820 then has an empty
		// intersection, and the method returns false without drawing.
		Rectangle clipBounds = g2d != null ? g2d.getClipBounds() : null;
		Rectangle2D rect;
		if (clipBounds != null) {
			clipBounds.grow(15, 15);
			final Rectangle intersection = clipBounds.intersection(
					new Rectangle((int)anchorTopLeft.x, (int)anchorTopLeft.y,
							width, height));
			if (intersection.isEmpty()) return false;
			rect = new Rectangle2D.Double(intersection.x, intersection.y,
					intersection.width, intersection.height);
		} else {
			// Without a clip, and also when g2d is null, the full rectangle is used. g2d may be
			// null only when bDraw is false, since drawing reads its state.
			rect =
					new Rectangle2D.Double((int)anchorTopLeft.x, (int)anchorTopLeft.y, width, height);
		}
		boolean bIsHovered = false;
		// The fill is drawn before the edge so the outline stays on top. A null composite for
		// either pass falls back to the one saved on entry rather than keeping the other pass's
		// composite.
		if (bDraw) {
			Paint previousPaint = g2d.getPaint();
			Composite previousC = g2d.getComposite();
			Stroke previousSt = g2d.getStroke();

			if (dStyle == DrawingStyle.FILLED
					|| dStyle == DrawingStyle.FILLED_AND_HEDGE) {
				if (fillPaint != null) g2d.setPaint(fillPaint);
				if (fillStroke != null) g2d.setStroke(fillStroke);
				else g2d.setStroke(new BasicStroke(1.0f));
				if (fillComposite != null) g2d.setComposite(fillComposite);
				else g2d.setComposite(previousC);
				g2d.fill(rect);
			}

			if (dStyle == DrawingStyle.HEDGE
					|| dStyle == DrawingStyle.FILLED_AND_HEDGE) {
				if (hedgePaint != null) g2d.setPaint(hedgePaint);
				if (hedgeStroke != null) g2d.setStroke(hedgeStroke);
				else g2d.setStroke(new BasicStroke(1.0f));
				if (hedgeComposite != null) g2d.setComposite(hedgeComposite);
				else g2d.setComposite(previousC);
				g2d.draw(rect);
			}
			g2d.setPaint(previousPaint);
			g2d.setComposite(previousC);
			g2d.setStroke(previousSt);
		}
		// The hover test runs whether or not anything was drawn, and uses the clipped rectangle. A
		// mouse over a part of the rectangle outside the grown clip therefore does not count as
		// hovering.
		bIsHovered = mousePosition != null && rect.contains(mousePosition.x,
				mousePosition.y);
		return bIsHovered;
	}

	/**
	 * A shared 16x16 ARGB tile, painted once in the static block below as white with one black
	 * diagonal, that gives drawSelectRectangle2 its hatched look.
	 */
	private static final BufferedImage
	texture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

	static {
		// Runs once at class load. strokeDefaultWidth must already be initialised, which holds
		// because it is a compile-time constant.
		Graphics2D g2 = texture.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, texture.getWidth(), texture.getHeight());
		g2.setColor(Color.BLACK);
		g2.setStroke(new BasicStroke(strokeDefaultWidth));
		g2.drawLine(0, 0, texture.getWidth(), texture.getHeight());
	}

	/**
	 * Variante de {@linkplain #drawSelectRectangle(boolean, Point2f, Graphics2D,
	 * Point2d, int, int, DrawingStyle, Paint, Paint, Stroke, Stroke, Composite,
	 * Composite)} qui peint avec une texture hachurée, sans découpe; le survol
	 * n'est calculé que si {@code bDraw = false}.
	 */
	public static boolean drawSelectRectangle2(boolean bDraw, Point2f mousePosition,
			Graphics2D g2d, Point2d anchorTopLeft, int width, int height,
			DrawingStyle dStyle, Paint fillPaint, Paint hedgePaint,
			Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite,
			Composite hedgeComposite) {
		// Unlike drawSelectRectangle, no clipping is applied here. A non-null fillPaint or
		// hedgePaint only acts as a switch that selects the texture; the colour passed in is never
		// used.
		boolean bIsHovered = false;
		Rectangle2D rect = rect((int)anchorTopLeft.x, (int)anchorTopLeft.y,
				width, height);
		// The texture is anchored at the user-space origin with its own 16x16 size, so the hatch
		// tiles every 16 pixels regardless of where the rectangle sits.
		TexturePaint texturePaint =
				new TexturePaint(texture, new Rectangle2D.Double(0, 0,
						texture.getWidth(), texture.getHeight()));
		if (bDraw) {
			Paint previousPaint = g2d.getPaint();
			Composite previousC = g2d.getComposite();
			Stroke previousSt = g2d.getStroke();

			if (dStyle == DrawingStyle.FILLED
					|| dStyle == DrawingStyle.FILLED_AND_HEDGE) {
				if (fillPaint != null) g2d.setPaint(texturePaint);
				if (fillStroke != null) g2d.setStroke(fillStroke);
				else g2d.setStroke(new BasicStroke(1.0f));
				if (fillComposite != null) g2d.setComposite(fillComposite);
				else g2d.setComposite(previousC);
				g2d.fill(rect);
			}

			if (dStyle == DrawingStyle.HEDGE
					|| dStyle == DrawingStyle.FILLED_AND_HEDGE) {
				if (hedgePaint != null) g2d.setPaint(texturePaint);
				if (hedgeStroke != null) g2d.setStroke(hedgeStroke);
				else g2d.setStroke(new BasicStroke(1.0f));
				if (hedgeComposite != null) g2d.setComposite(hedgeComposite);
				else g2d.setComposite(previousC);
				g2d.draw(rect);
			}
			g2d.setPaint(previousPaint);
			g2d.setComposite(previousC);
			g2d.setStroke(previousSt);
		} else bIsHovered = rect.contains(mousePosition.x, mousePosition.y);
		return bIsHovered;
	}
	/**
	 * Retourne un rectangle 2D à partir de son coin supérieur gauche
	 * {@code <x, y>} avec {@code width} et {@code height} la largeur et la
	 * hauteur du rectangle.
	 */
	public static Rectangle2D rect(int x, int y, int width, int height) {
		return new Rectangle2D.Double(x, y, width, height);
	}

	/**
	 * Trace une ligne projetée à partir de la projection $P1,P2$ du segement
	 * $[P_1,P_2]\in(\mathbb{R}^3)^2$ selon<code>(x, y)</code>.<br>
	 * Si besoin est, trace une flèche parallèle à $\mathbf{v}=P_1P_2$ en
	 * $P_2$ si {@code bArrow2 = true}, et en $P_1$ si {@code bArrow1 = true},
	 * dont le ratio {@code arrowHeight/arrowWidth} donne l'angle de la flèche
	 * par rapport à l'axe orienté formé par $P_1P_2$.
	 * @param arrowWidth la longueur horizontale de la flèche;
	 * @param arrowHeight la {@code demi-hauteur} de la flèche.
	 */
	public static void drawArrowLine(Graphics2D g2d, Point2d P1, Point2d P2,
			double arrowWidth, double arrowHeight, boolean bArrow1,
			boolean bArrow2, Paint fillPaint, Paint hedgePaint,
			Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite,
			Composite hedgeComposite) {
		// Delegates with the default pixel-length cap, so segments longer than
		// D_MAX_ALLOWED_FOR_DISPLAY pixels are skipped.
		drawArrowLine(g2d, P1, P2, arrowWidth, arrowHeight, bArrow1, bArrow2,
				fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite,
				hedgeComposite, D_MAX_ALLOWED_FOR_DISPLAY);
	}

	/**
	 * Trace une ligne projetée à partir de la projection $P1,P2$ du segement
	 * $[P_1,P_2]\in(\mathbb{R}^3)^2$ selon<code>(x, y)</code>.<br>
	 * Si besoin est, trace une flèche parallèle à $\mathbf{v}=P_1P_2$ en
	 * $P_2$ si {@code bArrow2 = true}, et en $P_1$ si {@code bArrow1 = true},
	 * dont le ratio {@code arrowHeight/arrowWidth} donne l'angle de la flèche
	 * par rapport à l'axe orienté formé par $P_1P_2$.
	 * @param arrowWidth la longueur horizontale de la flèche;
	 * @param arrowHeight la {@code demi-hauteur} de la flèche;
	 * @param D_MAX_ALLOWED_FOR_DISPLAY si positive, longueur en pixels au-delà
	 *   de laquelle rien n'est tracé.
	 */
	public static void drawArrowLine(Graphics2D g2d, Point2d P1, Point2d P2,
			double arrowWidth, double arrowHeight, boolean bArrow1,
			boolean bArrow2, Paint fillPaint, Paint hedgePaint,
			Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite,
			Composite hedgeComposite, double D_MAX_ALLOWED_FOR_DISPLAY) {
		// Endpoints are truncated to whole pixels before any arrow geometry is computed. The line
		// itself is drawn later from the unrounded points.
		int x1 = (int)P1.x;
		int x2 = (int)P2.x;
		int y1 = (int)P1.y;
		int y2 = (int)P2.y;
		int dx = x2 - x1;
		int dy = y2 - y1;
		// D is the pixel length of the segment, and it is compared against the cap only when the
		// cap is positive. A zero or negative cap disables the check.
		double D = Math.sqrt(dx*dx+dy*dy);
		if (D_MAX_ALLOWED_FOR_DISPLAY > 0 && D > D_MAX_ALLOWED_FOR_DISPLAY) {
			return;
		}
		double xm, xn, ym, yn;
		// The P2 arrowhead is built in a local frame with its origin at P1 and its x axis along
		// P1→P2. The two base corners are (D-arrowWidth, ±arrowHeight), and they are rotated by
		// the segment angle and translated to P1. Example: P1=(0,0), P2=(100,0), width 10, height
		// 3 give cos=1 and sin=0, so the base corners are (90,3) and (90,-3) and the tip is
		// (100,0).
		xm = D - arrowWidth;
		xn = xm;
		ym = arrowHeight;
		yn = -arrowHeight;
		// When both endpoints truncate to the same pixel, D is 0, sin and cos become NaN, and so
		// do the arrow corners.
		double sin = dy / D, cos = dx / D;
		double x = xm * cos - ym * sin + x1;
		ym = xm * sin + ym * cos + y1;
		xm = x;
		x = xn * cos - yn * sin + x1;
		yn = xn * sin + yn * cos + y1;
		xn = x;
		Point2d arrow2P1 = new Point2d(x2, y2);
		Point2d arrow2P2 = new Point2d(xm, ym);
		Point2d arrow2P3 = new Point2d(xn, yn);
		// The P1 arrowhead uses the same local offsets measured back from P2 with the rotation
		// negated. With the example above, its base corners are (10,-3) and (10,3) and its tip is
		// P1=(0,0).
		xm = D - arrowWidth;
		xn = xm;
		ym = arrowHeight;
		yn = -arrowHeight;
		x = -(xm * cos - ym * sin) + x2;
		ym = -(xm * sin + ym * cos) + y2;
		xm = x;
		x = -(xn * cos - yn * sin) + x2;
		yn = -(xn * sin + yn * cos) + y2;
		xn = x;
		Point2d arrow1P1 = new Point2d(x1, y1);
		Point2d arrow1P2 = new Point2d(xm, ym);
		Point2d arrow1P3 = new Point2d(xn, yn);
		// The shaft is drawn first with the hedge settings. Each arrowhead is filled only (FILLED
		// style), so it covers the end of the shaft.
		drawLine(g2d, P1, P2, hedgePaint, hedgeStroke, hedgeComposite);
		ArrayList<Point2d> arrowPoly = new ArrayList<Point2d>();
		arrowPoly.add(arrow2P1);
		arrowPoly.add(arrow2P2);
		arrowPoly.add(arrow2P3);
		if (bArrow2) {
			drawPolygon(g2d, arrowPoly, DrawingStyle.FILLED, fillPaint, hedgePaint,
					fillStroke, hedgeStroke, fillComposite, hedgeComposite);
		}
		// The same list is cleared and reused for the P1 arrowhead after the P2 arrowhead has been
		// drawn, so the order of these steps matters.
		arrowPoly.clear();
		arrowPoly.add(arrow1P1);
		arrowPoly.add(arrow1P2);
		arrowPoly.add(arrow1P3);
		if (bArrow1) {
			drawPolygon(g2d, arrowPoly, DrawingStyle.FILLED, fillPaint, hedgePaint,
					fillStroke, hedgeStroke, fillComposite, hedgeComposite);
		}
	}

	public static void drawLine(Graphics2D g2d, Point2d P1, Point2d P2,
			RvParamDraw2D param) {
		// Only the hedge (edge) settings apply to a line; with a null param the current paint and
		// composite stay and the stroke becomes 1 pixel.
		Paint hedgePaint = null;
		Stroke hedgeStroke = null;
		Composite hedgeComposite = null;
		if (param != null) {
			hedgePaint = param.hedgePaint();
			hedgeStroke = param.hedgeStroke();
			hedgeComposite = param.hedgeComposite();
		}
		drawLine(
				g2d, P1, P2, hedgePaint, hedgeStroke, hedgeComposite);
	}

	/**
	 * Trace une ligne projetée à partir de la projection $P1,P2$ du segement
	 * $[P_1,P_2]\in(\mathbb{R}^3)^2$ selon<code>(x, y)</code>.
	 * @see #drawLine(Graphics2D, Point2d, Point2d, Paint, Stroke, Composite, boolean)
	 */
	public static void drawLine(Graphics2D g2d, Point2d P1, Point2d P2,
			Paint hedgePaint, Stroke hedgeStroke, Composite hedgeComposite) {
		// Enters the clipping logic with recursed false, so one clipped redraw is allowed.
		drawLine(g2d, P1, P2, hedgePaint, hedgeStroke, hedgeComposite, false);
	}

	/**
	 * Trace une ligne projetée à partir de la projection $P1,P2$ du segement
	 * $[P_1,P_2]\in(\mathbb{R}^3)^2$ selon<code>(x, y)</code>.<br>
	 * Si $[P_1,P_2]$ n'est pas entièrement contenu dans la zone de découpe,
	 * le calcul d'intersection avec les bords renvoie un éventuel nouveau segement
	 * inclus dans la zone qui est tracé.
	 */
	private static void drawLine(Graphics2D g2d, Point2d P1, Point2d P2,
			Paint hedgePaint, Stroke hedgeStroke, Composite hedgeComposite, boolean recursed) {
		// The clip grown by 2 px is used only to decide whether both endpoints are inside. If both
		// are, the line is drawn as is; otherwise it is cut against the clip before drawing.
		Rectangle clipBounds = g2d != null ? g2d.getClipBounds() : null;
		if (clipBounds != null) {
			clipBounds.grow(2, 2);
			boolean bInBounds1 = clipBounds.contains(P1.x, P1.y);
			boolean bInBounds2 = clipBounds.contains(P2.x, P2.y);
			// The clip bounds are read again, so the intersection below uses the ungrown clip and
			// not the one just enlarged.
			clipBounds = g2d.getClipBounds(); // = cloné
			if (!bInBounds1 || !bInBounds2) {
				// le contour ci-dessous ne contient pas tout le segment => correction
				Vector2d u = vecteurUnitaire(P1, P2);
				if (u == null) return;
				if (u.x == 0) u.normalize();
				double x0 = clipBounds.x;
				double y0 = clipBounds.y;
				double w = clipBounds.width;
				double h = clipBounds.height;
				double x1 = P1.x;
				double y1 = P1.y;
				List<Point2d> candidates = new ArrayList<>(2);
				// Endpoints that lie inside stay as candidates. The ray from P1 along u is then
				// intersected with the four clip edges, keeping only hits at positive lambda that
				// fall within the span of the crossed edge, until two candidates exist.
				if (bInBounds1) candidates.add(P1);
				if (bInBounds2) candidates.add(P2);
				// Top and bottom edges are tried only for a non-horizontal direction, since a zero
				// u.y would make lambda infinite.
				if (u.y != 0.0) {
					// lambda is the distance along u from P1 to the top edge y=y0, and the next
					// check uses the bottom edge y=y0+h. Example: clip (0,0,100,100), P1=(-50,50),
					// P2=(50,50), u=(1,0): this branch is skipped, the left edge gives lambda=50
					// and the point (0,50), and the segment becomes (50,50)-(0,50).
					double lambda = (y0 - y1) / u.y;
					if (!Double.isNaN(lambda) && lambda > 0 &&
							candidates.size()<2 && DoubleRange.contained(x1+lambda*u.x, x0, x0 + w))
						candidates.add(new Point2d(x1+lambda*u.x, y0));
					lambda = (y0 - y1 + h) / u.y;
					if (!Double.isNaN(lambda) && lambda > 0 &&
							candidates.size()<2 && DoubleRange.contained(x1+lambda*u.x, x0, x0 + w))
						candidates.add(new Point2d(x1+lambda*u.x, y0 + h));
				}
				// Left edge x=x0, then right edge x=x0+w, with the same positive-lambda and range
				// tests.
				if (u.x != 0.0) {
					double lambda = (x0 - x1) / u.x;
					if (!Double.isNaN(lambda) && lambda > 0 &&
							candidates.size()<2 && DoubleRange.contained(y1+lambda*u.y, y0, y0 + h))
						candidates.add(new Point2d(x0, y1+lambda*u.y));
					lambda = (x0 - x1 + w) / u.x;
					if (!Double.isNaN(lambda) && lambda > 0 &&
							candidates.size()<2 && DoubleRange.contained(y1+lambda*u.y, y0, y0 + h))
						candidates.add(new Point2d(x0 + w, y1+lambda*u.y));
				}
				// With fewer than two candidates the segment misses the clip area and nothing is
				// drawn. With two, the clipped segment is drawn through one recursive call, which
				// is not allowed to clip again.
				if (candidates.size() == 2) {
					if (recursed) return; // sinon boucle sans fin ( si segment trop court )
					drawLine(g2d, candidates.get(0), candidates.get(1),
							hedgePaint, hedgeStroke, hedgeComposite, true);
				}
				return;
			}
		}
		// The drawing attributes are saved and restored around this single drawLine call. The
		// antialiasing hint set below is not saved, so it remains on g2d afterwards.
		Paint previousPaint = g2d.getPaint();
		Composite previousC = g2d.getComposite();
		Stroke previousSt = g2d.getStroke();
		if (hedgePaint != null) g2d.setPaint(hedgePaint);
		if (hedgeStroke != null) g2d.setStroke(hedgeStroke);
		else g2d.setStroke(new BasicStroke(1.0f));
		if (hedgeComposite != null) g2d.setComposite(hedgeComposite);

		// Here endpoints are rounded to the nearest pixel, whereas drawPolygon and drawArrowLine
		// truncate them.
		int x1 = (int)Math.round(P1.x);
		int y1 = (int)Math.round(P1.y);
		int x2 = (int)Math.round(P2.x);
		int y2 = (int)Math.round(P2.y);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2d.drawLine(x1, y1, x2, y2);
		g2d.setPaint(previousPaint);
		g2d.setComposite(previousC);
		g2d.setStroke(previousSt);
	}

	/**
	 * Renders text into a new transparent image sized to the wrapped text, with an optional drop
	 * shadow. A scratch image supplies a Graphics2D for measuring before the real image is
	 * created.
	 */
	public static BufferedImage text2Image(String text, int maxWidth, int textSize,
			Color foreColor, Color shadowColor) {
		int imageType = BufferedImage.TYPE_4BYTE_ABGR;
		// A one-pixel-high scratch image exists only to obtain a Graphics2D and its font metrics.
		// Its width is capped at 10000 px, and a maxWidth of 0 or less makes BufferedImage throw
		// IllegalArgumentException.
		BufferedImage g = new BufferedImage(Math.min(
				10000, maxWidth), 1, imageType);
		Graphics2D g2d = g.createGraphics();
		// The defaults are copied into a new map so that setting SIZE and later FOREGROUND does
		// not alter the shared default attributes.
		Map<TextAttribute, Object> attributes =
				new HashMap<>(RvDisplay3DManager.TEXT_ATTRIBUTES_DEFAULT);
		attributes.put(TextAttribute.SIZE, (float) textSize);
		final Font font = Font.getFont(attributes);
		// The width is measured on the whole string as a single layout, plus one pixel, and is
		// capped at maxWidth below.
		int w = (int)getWidthTextLayout(
				g2d, text, font) + 1;
		// Wider text is wrapped at maxWidth, and its height is measured as wrapped lines, with half
		// the font size added as bottom room.
		int h = (int)getHeightTextMultiline(
				g2d, text, maxWidth, attributes) + (textSize/2);
		w = Math.min(w, maxWidth);
		// The shadow offset uses integer division and is capped at 2 px. Example: textSize 14
		// gives 1, 30 gives 2, and 8 gives 0, so the shadow then sits directly under the text. The
		// image grows by the offset in both directions.
		final boolean doShadow = shadowColor != null;
		final int shadowSize = doShadow ? Math.min(
				textSize/10, 2) : 0; // au plus 2pix de décalage en largeur/hauteur
		BufferedImage ret = new BufferedImage(
				w + shadowSize, h + shadowSize, imageType);
		// The scratch context is released before drawing onto the sized image.
		g2d.dispose();
		g2d = ret.createGraphics();
		// The shadow is drawn first at the offset, then FOREGROUND is switched to foreColor and
		// the text is drawn at the origin, so the text lies on top. Both passes wrap at maxWidth
		// like the height measurement.
		if (doShadow) {
			attributes.put(TextAttribute.FOREGROUND, shadowColor);
			drawTextMultiline(g2d, text, new Point2d(shadowSize, shadowSize),
					maxWidth, attributes);
		}
		attributes.put(TextAttribute.FOREGROUND, foreColor);
		drawTextMultiline(g2d, text, new Point2d(), maxWidth, attributes);
		g2d.dispose();
		return ret;
	}

	/** @see #drawTextMultiline(Graphics2D, String, Point2d, float, Map) */
	public static void drawTextMultilineNoBreak(Graphics2D g2d, String aText,
			Point2d anchor, Map<TextAttribute, Object> map) {
		// A 100000 px break width means lines wrap only at explicit newlines.
		drawTextMultiline(g2d, aText, anchor, 100000f, map);
	}

	/**
	 * Ecrit le texte passé en chaîne par défaut si besoin.
	 * @param breakWidth la longueur horizontale à partir de laquelle le texte
	 * 		change de ligne.
	 * @param map les paramètres d'edition du texte.
	 */
	public static void drawTextMultiline(Graphics2D g2d, String aText,
			Point2d anchor, float breakWidth, Map<TextAttribute, Object> map) {

		// Null or empty text draws nothing.
		if (aText == null || aText.equals("")) return;

		float drawPosY = 0;
		// Each newline-separated part is laid out as its own paragraph. String.split drops
		// trailing empty parts, so newlines at the end of the text add no height.
		String[] tmpSplit = aText.split("\n");
		for (int i=0; i < tmpSplit.length; i++) {
			String str = tmpSplit[i];
			// An empty interior line becomes a single space so it still advances by one line
			// height. An empty AttributedString cannot carry attributes.
			if (str.equals("")) str = " ";
			LineBreakMeasurer lineMeasurer = null;
			int paragraphStart = -1, paragraphEnd = -1;

			// lineMeasurer is always null at this point, so a new measurer is built for every
			// paragraph from its attributed text and the Graphics2D font render context.
			AttributedString attrStr = new AttributedString(str, map);

			if (lineMeasurer == null) {
				AttributedCharacterIterator paragraph =
						attrStr.getIterator();
				paragraphStart = paragraph.getBeginIndex();
				paragraphEnd = paragraph.getEndIndex();
				FontRenderContext frc = g2d.getFontRenderContext();
				lineMeasurer =
						new LineBreakMeasurer(paragraph, frc);
			}
			lineMeasurer.setPosition(paragraphStart);
			// Each call to nextLayout takes as many characters as fit within breakWidth, so one
			// paragraph may produce several lines.
			while (lineMeasurer.getPosition() < paragraphEnd) {
				TextLayout layout =
						lineMeasurer.nextLayout(breakWidth);
				// Left-to-right lines start at the anchor; right-to-left lines are right-aligned
				// against breakWidth.
				float drawPosX =
						layout.isLeftToRight() ? 0 : breakWidth -
								layout.getAdvance();
				// drawPosY advances by the ascent before drawing so the anchor is the top of the
				// text block, not the first baseline. It then advances by descent plus leading,
				// and this running total spans all paragraphs.
				drawPosY += layout.getAscent();
				layout.draw(g2d, (float) anchor.x + drawPosX,
						(float) anchor.y + drawPosY);
				drawPosY += layout.getDescent() + layout.getLeading();
			}
		}
	}

	/**
	 * Calcule la hauteur en pixels du projeté ( réduit ) d'un texte sur le
	 * panneau.
	 */
	public static float getHeightTextMultiline(@NotNull Graphics2D g2d, String aText,
			float breakWidth, Map<TextAttribute, Object> map) {

		// Uses exactly the same split, space substitution and line breaking as drawTextMultiline
		// without drawing, so it returns the height that call would use. Example: two lines with
		// ascent 12, descent 3 and leading 1 give 32. Null or empty text gives 0.
		if (aText == null || aText.equals("")) return 0;

		float drawPosY = 0;
		String[] tmpSplit = aText.split("\n");
		for (int i=0; i < tmpSplit.length; i++) {
			String str = tmpSplit[i];
			if (str.equals("")) str = " ";
			LineBreakMeasurer lineMeasurer = null;
			int paragraphStart = -1, paragraphEnd = -1;

			AttributedString attrStr = new AttributedString(str, map);

			if (lineMeasurer == null) {
				AttributedCharacterIterator paragraph =
						attrStr.getIterator();
				paragraphStart = paragraph.getBeginIndex();
				paragraphEnd = paragraph.getEndIndex();
				FontRenderContext frc = g2d.getFontRenderContext();
				lineMeasurer =
						new LineBreakMeasurer(paragraph, frc);
			}
			lineMeasurer.setPosition(paragraphStart);
			while (lineMeasurer.getPosition() < paragraphEnd) {
				TextLayout layout =
						lineMeasurer.nextLayout(breakWidth);
				drawPosY += layout.getAscent();
				drawPosY += layout.getDescent() + layout.getLeading();
			}
		}
		return drawPosY;
	}

	/**
	 * Draws text as a glyph outline shape whose baseline starts at the anchor. The colour and
	 * stroke set here are left on g2d after the call.
	 */
	public static void drawTextLayout(Graphics2D g2d, String aText, Point2d anchor,
			Font font, boolean bTextIsOutlined, Color textColor,
			Color outlineColor, float unitOutlineSize, float rotationAngle,
			AffineTransform transform) {
		if (aText == null || aText.equals("")) return;
		FontRenderContext frc = g2d.getFontRenderContext();
		TextLayout tstring = new TextLayout(aText, font, frc);
		// The outline width follows the horizontal scale of the optional transform, so outlines
		// keep their proportion to zoomed text.
		float scale = transform != null ? (float)transform.getScaleX() : 1.0f;
		final AffineTransform tf = new
				AffineTransform();
		tf.translate(anchor.x, anchor.y);
		Shape shape = tstring.getOutline(tf);

		// The outline is stroked before the fill, so the fill covers the inner half of the stroke
		// and only the outer half shows around the glyphs.
		if (bTextIsOutlined && unitOutlineSize> 0) {
			g2d.setColor(outlineColor);
			Stroke textOutlineStroke = new BasicStroke(unitOutlineSize*scale,
					BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
			g2d.setStroke(textOutlineStroke);
			g2d.draw(shape);
		}

		g2d.setColor(textColor);
		g2d.fill(shape);
	}

	/**
	 * Draws text inside an ellipse that fits the glyph bounds, drawn and filled in outlineColor.
	 * The text is filled last in textColor. Null or empty text draws nothing.
	 */
	public static void drawTextWithEllipseOutline(Graphics2D g2d, String aText,
			Point2d anchor, Font font, Color textColor, Color outlineColor,
			float outlineWidth) {
		if (isNullOrEmpty(aText)) return;
		FontRenderContext frc = g2d.getFontRenderContext();
		TextLayout tstring = new TextLayout(aText, font, frc);
		final AffineTransform tf = new AffineTransform();
		tf.translate(anchor.x, anchor.y);
		Shape shape = tstring.getOutline(tf);
		if (outlineWidth > 0) {
			// Ellipse bien ajustée au contour de la shape pour l'outlining..
			Ellipse2D e = new Ellipse2D.Double();
			// The ellipse is stroked and then filled with the same colour, giving a solid badge
			// whose edge extends half the stroke width beyond the text bounds. When outlineWidth
			// is 0 or less, only the text is drawn.
			e.setFrame(shape.getBounds2D());
			g2d.setColor(outlineColor);
			Stroke textOutlineStroke = new BasicStroke(outlineWidth,
					BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_ROUND);
			g2d.setStroke(textOutlineStroke);
			g2d.draw(e);
			g2d.fill(e);
		}
		g2d.setColor(textColor);
		g2d.fill(shape);
	}

	/**
	 * Returns the height of the tight glyph bounding box, not the ascent plus descent, so for
	 * example lowercase text without descenders measures shorter; null or empty text gives 0.
	 */
	public static float getHeightTextLayout(Graphics2D g2d, String aText, Font font) {
		if (aText == null || aText.equals("")) return 0;
		FontRenderContext frc = g2d.getFontRenderContext();
		TextLayout tstring = new TextLayout(aText, font, frc);
		return (float)tstring.getBounds().getHeight();
	}

	/**
	 * Width of the tight glyph bounds rather than the advance, so trailing spaces add nothing;
	 * null or empty text gives 0.
	 */
	public static float getWidthTextLayout(Graphics2D g2d, String aText, Font font) {
		if (aText == null || aText.equals("")) return 0;
		FontRenderContext frc = g2d.getFontRenderContext();
		TextLayout tstring = new TextLayout(aText, font, frc);
		return (float)tstring.getBounds().getWidth();
	}


	/**
	 * A null point yields null; otherwise a new point is filled by the coordinate overload below.
	 */
	private static Point2f getTopViewPixelCoordinates(Point3d P,
			Point3f pivotAbsoluteCoords, Point2f pivotPixelCoords,
			Vector2f northProjection, float scaleFactor, AffineTransform transform) {
		if (P == null) return null;
		Point2f pixelCoords = new Point2f();
		getTopViewPixelCoordinates(P.x, P.y, P.z,
				pivotAbsoluteCoords, pivotPixelCoords, northProjection,
				scaleFactor, transform, pixelCoords);
		return pixelCoords;
	}

	private static Point2f getTopViewPixelCoordinates(Point3f P,
			Point3f pivotAbsoluteCoords, Point2f pivotPixelCoords,
			Vector2f northProjection, float scaleFactor, AffineTransform transform) {
		if (P == null) return null;
		Point2f pixelCoords = new Point2f();
		getTopViewPixelCoordinates(P.x, P.y, P.z,
				pivotAbsoluteCoords, pivotPixelCoords, northProjection,
				scaleFactor, transform, pixelCoords);
		return pixelCoords;
	}

	private static void getTopViewPixelCoordinates(Point3f P,
			Point3f pivotAbsoluteCoords, Point2f pivotPixelCoords,
			Vector2f northProjection, float scaleFactor,
			AffineTransform transform, Point2f pixelCoords) {
		getTopViewPixelCoordinates(P.x, P.y, P.z,
				pivotAbsoluteCoords, pivotPixelCoords, northProjection,
				scaleFactor, transform, pixelCoords);
	}

	/**
	 * Maps a 3D point to panel pixels in a top view that ignores height. The horizontal offset
	 * from the pivot is rotated by the north projection, scaled by scaleFactor, placed around the
	 * pivot's pixel position and finally passed through the panel transform. Example: pivot at
	 * (0,0,0) shown at (100,100), north (1,0), scale 2, point (10,5,0): offset (10,0), dist 10,
	 * rotated direction (1,0), negated (-1,0), image pixel (80,100), then the transform is
	 * applied.
	 */
	private static void getTopViewPixelCoordinates(double x, double y, double z,
			Point3f pivotAbsoluteCoords, Point2f pivotPixelCoords,
			Vector2f northProjection, float scaleFactor,
			AffineTransform transform, Point2f pixelCoords) {
		// Only x and z enter the offset, so the y coordinate of the point and of the pivot never
		// affects the result.
		final Vector2d Vabsolute = new Vector2d(x - pivotAbsoluteCoords.x,
				z - pivotAbsoluteCoords.z);
		// A point at the pivot horizontally maps straight to the pivot pixel, which avoids
		// normalising a zero vector.
		float dist = (float) Vabsolute.length();
		if (dist == 0f) pixelCoords.set(pivotPixelCoords);
		else {
			Vabsolute.normalize();
			// The 2x2 block is [n.x, -n.y; n.y, n.x], which is a rotation when northProjection has
			// unit length. m22 is set but does not enter the 2D products below.
			Mat3f orientationMtx = new Mat3f();
			//o = [m00, m01; m10, m11]
			orientationMtx.m00 = northProjection.x;
			orientationMtx.m10 = northProjection.y;
			orientationMtx.m01 = -northProjection.y;
			orientationMtx.m11 = northProjection.x;
			orientationMtx.m22 = 1.0f;
			Vector2d VabsoluteRot = new Vector2d();
			VabsoluteRot.x = orientationMtx.m00*Vabsolute.x + orientationMtx
					.m01 *
					Vabsolute.y;
			VabsoluteRot.y = orientationMtx.m10*Vabsolute.x + orientationMtx
					.m11 *
					Vabsolute.y;
			// Both components are negated before scaling, so image axes run opposite to the
			// rotated world offset.
			Vector2f Vpixel = new Vector2f(-(float) VabsoluteRot.x,
					-(float) VabsoluteRot.y);
			pixelCoords.x = pivotPixelCoords.x + scaleFactor * dist * Vpixel.x;
			pixelCoords.y = pivotPixelCoords.y + scaleFactor * dist * Vpixel.y;
		}
		// Source and destination are the same object here, which is allowed because
		// imageCoordinatesToPanelCoordinates copies the source before transforming.
		imageCoordinatesToPanelCoordinates(pixelCoords, transform, pixelCoords);
	}

	/**
	 * Loads the image, scales it into an iconSize×iconSize ARGB image and wraps it in a new icon.
	 * Any exception is logged and null is returned.
	 */
	public static ImageIcon getIcon(URL fileName, int iconSize) {
		BufferedImage bi = null;
		try {
			ImageIcon imageIcon = new ImageIcon(fileName);
			Image img = imageIcon.getImage();

			// Créer une image buffer au format ARGB
			bi = new BufferedImage(iconSize, iconSize,
					BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.createGraphics();
			g.drawImage(img, 0, 0, iconSize, iconSize,
					null);
		} catch (Exception e) {
			Rvlog.logger.error("Error in getIcon " + fileName + " / " + e);
			return null;
		}
		return new ImageIcon(bi);
	}

	/**
	 * Never returns null: when no image was obtained, because the URL is null or loading threw,
	 * the square shows a red cross from corner to corner.
	 */
	public static BufferedImage getBufferedIcon(URL fileName, int iconSize) {
		Image img = null;
		BufferedImage bi = new BufferedImage(iconSize, iconSize,
				BufferedImage.TYPE_INT_ARGB);
		try {
			if (fileName != null) {
				ImageIcon imageIcon = new
						ImageIcon(fileName);
				img = imageIcon.getImage();
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		Graphics g = bi.createGraphics();
		if (img != null) g.drawImage(img, 0, 0, iconSize, iconSize,
				null);
		else {
			g.setColor(Color.RED);
			g.drawLine(0, 0, iconSize, iconSize);
			g.drawLine(0, iconSize, iconSize, 0);
		}
		return bi;
	}

	public static void drawDistanceToEyeInfo(Point3d P,
			RvParamDraw2D param, RvCanvas3D canvas, Graphics2D draw) {

		// Holders filled by getLookAtParameters with the view direction, eye position and up
		// vector.
		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		Vector3d up = new Vector3d();

		canvas.getLookAtParameters(direction, eye, up, null);
		Vector3f V = new Vector3f();
		V.set((float) (P.x - eye.x),
				(float) (P.y - eye.y),
				(float) (P.z - eye.z));
		// The label is drawn only when P differs from the eye and lies in front of it, meaning a
		// positive dot product with the view direction.
		if (V.lengthSquared() > 0) {
			if (produitScalaire(V, direction) > 0) {

				Point2d aPoint2D = canvas.get3DTo2DPoint(P);

				// Distance to the eye is formatted with 3 decimals and unit setting 0 and prefixed
				// with "d: ".
				int nbDecimals = 3;
				int metricSystem = 0;
				double dist = distance(new Point3d(eye), P);
				String info = "d: " + getStringDistance(dist, nbDecimals,
						metricSystem);

				AffineTransform affinetransform = new AffineTransform();
				FontRenderContext frc = new FontRenderContext
						(affinetransform, true, true);
				// The text attribute map must hold a String FAMILY and a Float SIZE. The box width
				// is measured with a bold font built from them.
				String fontFamily = (String) param.textAttributeMap().get
						(TextAttribute.FAMILY);
				int fontSize = (int)((float) param.textAttributeMap().get
						(TextAttribute.SIZE));
				Font font = new Font(fontFamily, Font.BOLD, fontSize);
				int textwidth = (int) (font.getStringBounds(info, frc)
						.getWidth());


				// The height uses the measured width as break width, so a single-line label
				// normally stays on one line.
				float height = getHeightTextMultiline(draw, info, textwidth,
						param.textAttributeMap());

				int textAreaMargin = 5;	// margin de 5 pixels autour de la zone de texte

				Paint fillPaint = new Color(50, 50, 50);
				Paint hedgePaint = new Color(200, 200, 200);
				Stroke fillStroke = null;
				Stroke hedgeStroke = null;
				Composite fillComposite = AlphaComposite
						.getInstance(AlphaComposite.SRC_OVER, 0.5f);
				Composite hedgeComposite = null;
				final RvParamDraw2D paramEncart = new RvParamDraw2D(fillPaint,
						hedgePaint, fillStroke, hedgeStroke, fillComposite,
						hedgeComposite, param.textAttributeMap());
				// The box is placed 30 px right of and 20 px above the projected point and padded
				// by 5 px on each side. Its fill is dark at 50% alpha and its edge light grey.
				drawRectangle(draw, new Point2d(aPoint2D.x + 30 -
								textAreaMargin, aPoint2D.y - 20 - textAreaMargin),
						textwidth + 2 * textAreaMargin, ((int) height) + 2 *
								textAreaMargin,
						DrawingStyle.FILLED_AND_HEDGE, paramEncart);

				// The text is drawn at the box interior corner without wrapping, with the caller's
				// attributes.
				drawTextMultilineNoBreak(draw, info, new Point2d(aPoint2D.x +
								30,
								aPoint2D.y - 20),
						param.textAttributeMap());

				// The leader line uses the text FOREGROUND colour and a 1 px stroke, and runs from
				// the projected point to 30 px right and 10 px up. The previous paint and stroke
				// are restored afterwards.
				Color col = (Color) param.textAttributeMap().get
						(TextAttribute.FOREGROUND);
				Paint previousPaint = draw.getPaint();
				Stroke previousStroke = draw.getStroke();
				draw.setPaint(col);
				draw.setStroke(new BasicStroke(1f));
				draw.drawLine((int) aPoint2D.x, (int) aPoint2D.y,
						(int) aPoint2D.x + 30, (int) aPoint2D.y - 10);
				draw.setPaint(previousPaint);
				draw.setStroke(previousStroke);

			}
		}

	}

	public static void drawCoordinatesInfo(Tuple3 tuple, IRvProject srcProject,
			IRvCoordinateSystem destSystem, RvParamDraw2D param, RvCanvas3D canvas,
			Graphics2D draw) {
		if (tuple == null) return;
		drawCoordinatesInfo(tuple.xd(), tuple.yd(), tuple.zd(), srcProject, destSystem, param,
				canvas, draw);
	}

	/**
	 * When the coordinates cannot be converted, nothing is drawn. Otherwise the label reads "[
	 * coords ]" with the distance to the camera on a second line. The distance is computed from
	 * the raw x, y and z, not from the converted coordinates.
	 */
	public static void drawCoordinatesInfo(double x, double y, double z,
			IRvProject srcProject, IRvCoordinateSystem destSystem,
			RvParamDraw2D param, RvCanvas3D canvas, Graphics2D draw) {
		String coordsStr = getStringCoordinatesInfo(x, y, z,
				srcProject, destSystem);
		if (coordsStr == null) return;
		String info = "[ " + coordsStr + " ]";
		// The label sits 30 px right of and 20 px above the point with a 5 px margin, in a
		// dark-filled light-edged box, not centred, so a leader line joins it to the point.
		Point3d C = canvas.getCameraCoordinates(null);
		double dist = distance(C.x, C.y, C.z, x, y, z);
		info += "\nd : " + getStringDistance(dist);
		drawTextInfo(x, y, z, info, true, true, RvDisplay3DManager
						.COLOR_DARK_GRAY_2D, RvDisplay3DManager.COLOR_LIGHT_GRAY_2D, 30,
				-20, 5,
				param, canvas, draw,
				false);
	}

	public static String getStringCoordinatesInfo(Tuple3 tuple,
			IRvProject srcProject, IRvCoordinateSystem destSystem) {
		if (tuple == null) return null;
		return getStringCoordinatesInfo(tuple.xd(), tuple.yd(), tuple.zd(), srcProject,
				destSystem);
	}

	/**
	 * Converts the project data coordinates into the destination system through IRvProject and
	 * joins the three values with "; ". It returns null when no conversion result is available.
	 */
	public static String getStringCoordinatesInfo(double x, double y, double z,
			IRvProject srcProject, IRvCoordinateSystem destSystem) {
		Point3d realCoords = IRvProject
				.fromProjectDataToSystemReal(x, y, z, srcProject, destSystem);
		if (realCoords == null) return null;
		return getStringCoordinates(realCoords.x, realCoords.y
				, realCoords.z, "; ");
	}

	private static void drawArcCircle(Point3f P0, Point3f P1,
			Point3f P2, float theta, Color col,
			RvCanvas3D canvas, Graphics2D draw) {
		drawArcCircle(P0.x, P0.y, P0.z, P1.x, P1.y, P1.z, P2.x,
				P2.y, P2.z, theta, col, canvas, draw);
	}

	public static void drawArcCircle(Point3d P0, Point3d P1, Point3d P2,
			float theta, Color col, RvCanvas3D canvas, Graphics2D draw) {
		drawArcCircle(P0.x, P0.y, P0.z, P1.x, P1.y, P1.z, P2.x,
				P2.y, P2.z, theta, col, canvas, draw);
	}

	/**
	 * Builds points on the unit circle from angle 0 to the given angle in radians, plus the origin
	 * when bJoinCenter is true, so the polygon closes as a pie sector.
	 */
	private static Point2d[] getArcCircleUnitaire(float angle,
			boolean bJoinCenter, int granularity360) {
		// The point count is proportional to the swept fraction of a full turn. Example: angle π/2
		// with granularity 64 gives 16 points, spaced (π/2)/15 apart, so the first is at 0 and the
		// last at π/2.
		float nbPtsFloat = (float)(granularity360 * angle / (2*Math.PI));
		int nbPtsArc = (int) nbPtsFloat;
		// At least two points are kept, so very small or negative angles still give a segment from
		// angle 0 to the requested angle.
		if (nbPtsArc <= 1) nbPtsArc = 2;
		float deltaAngle = angle / (nbPtsArc - 1);
		int nbPts = nbPtsArc;
		if (bJoinCenter) nbPts += 1;
		Point2d[] points = new Point2d[nbPts];
		float currAngle = 0f;
		for (int i = 0; i < nbPtsArc; i++) {
			Point2d aPoint = new Point2d(Math.cos(currAngle),
					Math.sin(currAngle));
			points[i] = aPoint;
			currAngle += deltaAngle;
		}
		// The centre comes last so the sector edges are arc end to centre and centre to arc start.
		if (bJoinCenter) points[nbPts - 1] = new Point2d();
		return points;
	}

	/**
	 * Fills a sector of angle theta centred at P0 in the plane of P0, P1 and P2. It starts on the
	 * ray P0→P1 and turns toward P2, with a radius equal to the shorter of the two arms.
	 */
	public static void drawArcCircle(double x0, double y0, double z0,
			double x1, double y1, double z1, double x2, double y2, double z2,
			float theta, Color col, RvCanvas3D canvas, Graphics2D draw) {
		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		Vector3d up = new Vector3d();
		canvas.getLookAtParameters(direction, eye, up, null);
		// All three points must be in front of the eye; otherwise nothing is drawn, since
		// projecting points behind the camera would give meaningless pixels.
		Vector3d V0 = vecteurUnitaire(eye.x, eye.y, eye.z, x0, y0, z0);
		if (V0 == null) return;
		if (produitScalaire(V0, direction) <= 0) return;
		Vector3d V1 = vecteurUnitaire(eye.x, eye.y, eye.z, x1, y1, z1);
		if (V1 == null) return;
		if (produitScalaire(V1, direction) <= 0) return;
		Vector3d V2 = vecteurUnitaire(eye.x, eye.y, eye.z, x2, y2, z2);
		if (V2 == null) return;
		if (produitScalaire(V2, direction) <= 0) return;
		// Arms of zero length cannot define a direction, so the method returns early.
		Vector3d v01 = vecteur(x0, y0, z0, x1, y1,
				z1);
		double lengthV01 = v01.length();
		if (lengthV01 == 0) return;
		v01.normalize();
		Vector3d v02 = vecteur(x0, y0, z0, x2, y2,
				z2);
		double lengthV02 = v02.length();
		if (lengthV02 == 0) return;
		v02.normalize();
		// The normal of the plane; a null result means the arms are collinear and no plane exists.
		final Vector3d n = produitVectoriel(v01, v02);
		if (n == null) return;	// colinéaires
		n.normalize();
		Vector3d u = new Vector3d(v01);
		Vector3d k = new Vector3d(n);	// les points sont dans le plan z=0
		// v = n × u is the in-plane direction perpendicular to P0P1 on the side of P2, so positive
		// angles sweep from P1 toward P2. theta is used as given and is not the actual angle
		// P1-P0-P2.
		final Vector3d v = produitVectoriel(k, u);
		final RvCartesianSystem cart = new RvCartesianSystem();
		cart.setOrigin(x0, y0, z0);
		cart.setAxis(u, v, false, false);
		boolean bJoinCenter = true;
		int granularity = 64;
		final Point2d[] arcCircleUnit = getArcCircleUnitaire(theta,
				bJoinCenter, granularity);
		List<Point2d> polygon = new ArrayList<>();
		// The radius is the shorter arm so the sector never extends past either given point.
		float lengthMin = (float) Math.min(lengthV01, lengthV02);
		// Each unit-circle point is scaled, placed in the local frame, then projected, so the arc
		// appears in perspective as an ellipse.
		for (Point2d p2d : arcCircleUnit) {
			Point3d P = cart.localToGlobal(lengthMin * p2d.x,
					lengthMin * p2d.y, 0);
			polygon.add(canvas.get3DTo2DPoint(P));
		}
		Paint fillPaint = col;
		Paint hedgePaint = col;
		Stroke fillStrokeWhite = null;
		Stroke hedgeStrokeWhite = null;
		// The sector is filled in col at 50% opacity with no outline.
		Composite fillCompositeWhite = AlphaComposite
				.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		Composite hedgeCompositeWhite = null;
		Hashtable<TextAttribute, Object> mapWhite = null;

		final RvParamDraw2D param = new RvParamDraw2D(fillPaint,
				hedgePaint, fillStrokeWhite, hedgeStrokeWhite, fillCompositeWhite,
				hedgeCompositeWhite, mapWhite);
		drawPolygon(draw, polygon, DrawingStyle.FILLED, param);
	}

	/**
	 * The pixel-space variant: the sector is computed directly around centrePix with radiusPix. No
	 * camera test or projection is involved.
	 */
	public static void drawArcCircle(@NotNull Point2D centrePix, double radiusPix,
			double theta, Color col, RvCanvas3D canvas, Graphics2D draw) {
		boolean bJoinCenter = true;
		int granularity = 64;
		final Point2d[] arcCircleUnit = getArcCircleUnitaire((float) theta,
				bJoinCenter, granularity);
		List<Point2d> polygon = new ArrayList<>();
		// Unit points are scaled by the radius and offset by the centre in screen axes, where y
		// grows downward, so positive angles appear clockwise on screen.
		for (Point2d p2d : arcCircleUnit) {
			polygon.add(new Point2d(centrePix.getX() + radiusPix*p2d.x,
					centrePix.getY() + radiusPix*p2d.y));
		}
		Paint fillPaint = col;
		Paint hedgePaint = col;
		Stroke fillStrokeWhite = null;
		Stroke hedgeStrokeWhite = null;
		Composite fillCompositeWhite = AlphaComposite
				.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		Composite hedgeCompositeWhite = null;
		Hashtable<TextAttribute, Object> mapWhite = null;

		final RvParamDraw2D param = new RvParamDraw2D(fillPaint,
				hedgePaint, fillStrokeWhite, hedgeStrokeWhite, fillCompositeWhite,
				hedgeCompositeWhite, mapWhite);
		drawPolygon(draw, polygon, DrawingStyle.FILLED, param);
	}

	/**
	 * The two vectors are turned into points by adding them to P0, so the radius becomes the
	 * shorter vector's length.
	 */
	public static void drawArcCircle(Point3f P0, Vector3f vecteur1duPlan,
			Vector3f vecteur2duPlan, float theta, Color col,
			RvCanvas3D canvas, Graphics2D draw) {
		Point3f P1 = additionne(P0, vecteur1duPlan);
		Point3f P2 = additionne(P0, vecteur2duPlan);
		drawArcCircle(P0, P1, P2, theta, col, canvas, draw);
	}

	public static void drawArcCircle(RvCartesianSystem catesian,
			float theta, Color col, RvCanvas3D canvas, Graphics2D draw) {
		// Uses the system's origin and its X and Y axes, so the sector starts on the X axis and
		// turns toward Y.
		drawArcCircle(catesian.origin(), catesian.axisX(), catesian.axisY(),
				theta, col, canvas, draw);
	}

	/**
	 * @param distanceThreshold distance minimale des deux points du segment décrit
	 *   par $[P_1,P_2]$ pour tracé;
	 * @param bWithDistancePixelThreshold si {@code true} l'affichage du segment
	 *   est conditionné aussi par {@linkplain #distpixThreshold} ( i.e. ne pas dessiner
	 *   le segment si la distance entre les extrémités est trop petite ).
	 */
	public static void drawSegment(double x1, double y1, double z1,
			double x2, double y2, double z2, boolean bArrow1,
			boolean bArrow2, double distanceThreshold,
			boolean bWithDistancePixelThreshold,
			boolean bWithBoundaryCheck,
			Paint fillPaint, Paint hedgePaint, Stroke fillStroke,
			Stroke hedgeStroke, Composite fillComposite,
			Composite hedgeComposite,
			RvCanvas3D canvas, Graphics2D draw) {
		// The first filter is on the world-space length, before any projection.
		float dist = (float) distance(x1, y1, z1,
				x2, y2, z2);
		if (dist < distanceThreshold)
			return;
		// Both endpoints are projected before the camera test, because the pixel length is needed
		// for the optional threshold and for the arrow size.
		Point2d P1_2D = canvas.get3DTo2DPoint(x1, y1, z1);
		Point2d P2_2D = canvas.get3DTo2DPoint(x2, y2, z2);
		float distpix = (float) distance(P1_2D, P2_2D);
		if (bWithDistancePixelThreshold && (distpix < distpixThreshold))
			return;
		// When requested, both endpoints must lie in front of the eye. The first also must not
		// coincide with the eye within EPSILON on the squared length.
		if (bWithBoundaryCheck) {
			Vector3d direction = new Vector3d();
			Point3d eye = new Point3d();
			Vector3d up = new Vector3d();
			canvas.getLookAtParameters(direction, eye, up, null);
			Vector3f V1 = new Vector3f((float) (x1 - eye.x),
					(float) (y1 - eye.y), (float) (z1 - eye.z));
			if (V1.lengthSquared() < RvAlgoSettings.EPSILON)
				return;
			V1.normalize();
			if (produitScalaire(V1, direction) <= 0)
				return;
			Vector3f V2 = new Vector3f((float) (x2 - eye.x),
					(float) (y2 - eye.y), (float) (z2 - eye.z));
			// V2 is not normalised, which does not change the sign of the dot product that decides
			// visibility.
			if (V2.lengthSquared() <= 0)
				return;
			if (produitScalaire(V2, direction) <= 0)
				return;
		}
		// The arrow size scales with the on-screen length. Example: a 150 px segment gives
		// arrowheads 15 px long and 10 px wide (half-height 5).
		float lw = distpix / 10;
		float lh = distpix / 30;
		double arrowHeight = lh;
		double arrowWidth = lw;
		 drawArrowLine(draw, P1_2D, P2_2D, arrowWidth, arrowHeight, bArrow1, bArrow2,
		 fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite,
		 	D_MAX_ALLOWED_FOR_DISPLAY);
	}

	/** @see #drawDistanceInfo(Point3f, Point3f, double, Color, RvCanvas3D, Graphics2D, String) */
	public static void drawDistanceInfo(Point3d P1, Point3d P2,
			double distanceThreshold, Color col, RvCanvas3D canvas, Graphics2D draw) {
		drawDistanceInfo(P1, P2, distanceThreshold, col, canvas, draw, null);
	}

	public static void drawDistanceInfo(Point3d P1, Point3d P2,
			double distanceThreshold, Color col, RvCanvas3D canvas, Graphics2D draw,
			String prefix) {
		if (P1 == null || P2 == null) return;
		drawDistanceInfo(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, distanceThreshold, col, canvas, draw,
				prefix);
	}

	/**
	 * @see #drawDistanceInfo(Point3d, Point3d, double, Color, RvCanvas3D, Graphics2D)
	 * @see #drawDistanceInfo(double, double, double, double, double, double, double, Color,
	 * RvCanvas3D, Graphics2D)
	 */
	public static void drawDistanceInfo(Point3f P1, Point3f P2,
			double distanceThreshold, Color col, RvCanvas3D canvas, Graphics2D draw) {
		drawDistanceInfo(P1, P2, distanceThreshold, col, canvas, draw, null);
	}

	/** @see #drawDistanceInfo(Point3d, Point3d, double, Color, RvCanvas3D, Graphics2D) */
	public static void drawDistanceInfo(Point3f P1, Point3f P2,
			double distanceThreshold, Color col, RvCanvas3D canvas, Graphics2D draw, String
			prefix) {
		if (P1 == null || P2 == null) return;
		drawDistanceInfo(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, distanceThreshold, col, canvas, draw,
				prefix);
	}

	public static void drawDistanceInfo(double x1, double y1, double z1,
			double x2, double y2, double z2, double distanceThreshold, Color col,
			RvCanvas3D canvas, Graphics2D draw) {
		drawDistanceInfo(x1, y1, z1, x2, y2, z2, distanceThreshold, col
				, canvas, draw, null);
	}

	/**
	 * Labels a 3D segment with its length at the midpoint, using the default text attributes, a
	 * dark fill and an edge in col.
	 */
	public static void drawDistanceInfo(double x1, double y1, double z1,
			double x2, double y2, double z2, double distanceThreshold, Color col,
			RvCanvas3D canvas, Graphics2D draw, String prefix) {
		float dist = (float) distance(x1, y1, z1,
				x2, y2, z2);
		// Segments shorter than the world threshold, or shorter than distpixThreshold (100 px) on
		// screen, get no label. For example an 80 px segment is left unlabelled.
		if (dist < distanceThreshold) return;
		Point2d P1pix = canvas.get3DTo2DPoint(x1, y1, z1);
		Point2d P2pix = canvas.get3DTo2DPoint(x2, y2, z2);
		float distpix = (float)distance(P1pix, P2pix);
		if (distpix < distpixThreshold) return;
		// The label is anchored at the 3D midpoint, centred on its projection, with no pixel
		// offset and therefore no leader line.
		Point3d anchor = centre(x1, y1, z1, x2, y2, z2);
		String info = (prefix != null ? prefix : "") + getStringDistance(dist);
		drawTextInfo(anchor, info, true, true,
				RvDisplay3DManager.COLOR_DARK_GRAY_2D, col, 0, 0, 5,
				null, canvas, draw,
				true);
	}

	/**
	 * Ecrit le texte passé en chaîne par défaut si besoin.
	 * @param bWithBorder si {@code true} on trace un contour autour du texte;
	 * @param bWithRectangle si {@code true} on trace un rectangle derrière le texte;
	 */
	public static void drawTextInfo(Point3f P, String info,
			boolean bWithBorder, boolean bWithRectangle,
			Color colFillEncart, Color colHedgeEncart,
			int anchorOffsetXpix, int anchorOffsetYpix,
			int textAreaMargin,
			RvParamDraw2D param, RvCanvas3D canvas, Graphics2D draw, boolean bCenterText) {
		drawTextInfo(P.x, P.y, P.z, info, bWithBorder, bWithRectangle, colFillEncart,
				colHedgeEncart, anchorOffsetXpix,
				anchorOffsetYpix, textAreaMargin,
				param,
				canvas, draw, bCenterText);
	}

	public static void drawTextInfo(Point3d P, String info,
			boolean bWithBorder, boolean bWithRectangle,
			Color colFillEncart, Color colHedgeEncart,
			int anchorOffsetXpix, int anchorOffsetYpix,
			int textAreaMargin,
			RvParamDraw2D param, RvCanvas3D canvas, @NotNull Graphics2D draw, boolean bCenterText) {
		drawTextInfo(P.x, P.y, P.z, info, bWithBorder,
				bWithRectangle, colFillEncart,
				colHedgeEncart, anchorOffsetXpix,
				anchorOffsetYpix, textAreaMargin,
				param,
				canvas, draw, bCenterText);
	}

	/**
	 * @param anchorOffsetXpix l'éventuel décalage en pixels de l'ancrage vers la droite par rapport
	 * au point de projection 2D de $P$;
	 * @param anchorOffsetYpix l'éventuel décalage en pixels de l'ancrage vers la bas par rapport au
	 * point de projection 2D de $P$;
	 * @param textAreaMargin la marge en pixels autour de la zone occupée par le texte.
	 */
	public static void drawTextInfo(double x, double y, double z,
			String info, boolean bWithBorder, boolean bWithRectangle,
			Color colFillEncart, Color colHedgeEncart,
			int anchorOffsetXpix, int anchorOffsetYpix,
			int textAreaMargin,
			RvParamDraw2D param, RvCanvas3D canvas, @NotNull Graphics2D draw, boolean bCenterText) {
		// Drops the label when the point coincides with the eye, or when the dot product of the
		// eye-to-point vector with the view direction is at most 0.001. Otherwise the point is
		// projected and handed to the pixel overload.
		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		Vector3d up = new Vector3d();
		canvas.getLookAtParameters(direction, eye, up, null);
		double x_eye = x - eye.x;
		double y_eye = y - eye.y;
		double z_eye = z - eye.z;
		if ((x_eye*x_eye + y_eye*y_eye + z_eye*z_eye) == 0)
			return;
		if (produitScalaire(x_eye, y_eye, z_eye,
				direction.x, direction.y, direction.z) <=
				0.001)
			return;
		// When param is null, the pixel overload falls back to the default text attributes.
		Point2d aPoint2D = canvas.get3DTo2DPoint(x, y, z);

		drawTextInfo(aPoint2D.x, aPoint2D.y, info, bWithBorder, bWithRectangle, colFillEncart,
				colHedgeEncart, anchorOffsetXpix, anchorOffsetYpix, textAreaMargin,
				param != null ? param.textAttributeMap() : null, draw, bCenterText);

	}

	/**
	 * Cf. {@linkplain #drawTextInfo(double, double, double, String, boolean, boolean, Color,
	 * Color, int, int, int, RvParamDraw2D, RvCanvas3D, Graphics2D, boolean)}.
	 */
	public static void drawTextInfo(double xpix, double ypix, String info, boolean bWithBorder, boolean bWithRectangle, Color colFillEncart, Color colHedgeEncart, int anchorOffsetXpix, int anchorOffsetYpix, int textAreaMargin, Hashtable<TextAttribute, Object> textAttributeMap, @NotNull Graphics2D draw, boolean bCenterText) {
		// The text anchor is the projected point shifted by the pixel offsets. The unshifted point
		// is kept for the leader line.
		double anchorX = xpix + anchorOffsetXpix;
		double anchorY = ypix + anchorOffsetYpix;

		final Hashtable<TextAttribute, Object> map = textAttributeMap != null ?
				textAttributeMap : RvDisplay3DManager.TEXT_ATTRIBUTES_DEFAULT;
		AffineTransform affinetransform = new AffineTransform();
		FontRenderContext frc = new FontRenderContext
				(affinetransform, true, true);
		String fontFamily = (String) map.get
				(TextAttribute.FAMILY);
		// The map must hold a String FAMILY and a Float SIZE; the width is measured with a bold
		// font built from them.
		int fontSize = (int)((float) map.get
				(TextAttribute.SIZE));
		Font font = new Font(fontFamily, Font.BOLD, fontSize);
		int textwidth = (int) (font.getStringBounds(info, frc)
				.getWidth());
		float height = getHeightTextMultiline(draw, info, textwidth,
				map);
		// The height is computed above with the width of the whole string, before it is replaced
		// here by a per-line width.
		String[] tmpSplit = info.split("\n");
		// For multi-line text the width becomes that of the line with the most characters, not the
		// widest in pixels; ties keep the first. Example: for "ab\nWWW", "WWW" is measured.
		if (tmpSplit.length > 1) {
			int longestLine = 0;
			for (String sline : tmpSplit) {
				if (sline.length() > longestLine) {
					textwidth = (int) (font.getStringBounds(sline, frc)
							.getWidth());
					longestLine = sline.length();
				}
			}
		}
		// The box size is the text size plus the margin on each side.
		int totalWpix = textwidth + 2 * textAreaMargin;
		int totalHpix = ((int) height) + 2 * textAreaMargin;

		// Not centred, the box starts one margin up and left of the anchor and the text starts at
		// the anchor; for example anchor (100,50) with margin 5 puts the box at (95,45). Centred,
		// both are shifted back by half their sizes around the anchor.
		Point2d anchorBorder = bCenterText ? new Point2d(anchorX -
				textAreaMargin - 0.5d*totalWpix,
				anchorY - textAreaMargin - 0.5d*totalHpix)
				: new Point2d(anchorX - textAreaMargin, anchorY-textAreaMargin);
		Point2d anchorText = bCenterText ? new Point2d(
				anchorX - 0.5d*(double)textwidth,
				anchorY - 0.5d*(double)totalHpix)
				: new Point2d(anchorX, anchorY);

		if (bWithBorder || bWithRectangle) {

			// The initial FILLED_AND_HEDGE is kept only when both flags are true; one flag alone
			// selects HEDGE or FILLED, and neither flag skips the box.
			DrawingStyle dStyle = DrawingStyle.FILLED_AND_HEDGE;
			if (bWithBorder && bWithRectangle) dStyle =
					DrawingStyle.FILLED_AND_HEDGE;
			if (bWithBorder && !bWithRectangle) dStyle = DrawingStyle.HEDGE;
			if (!bWithBorder && bWithRectangle) dStyle = DrawingStyle.FILLED;

			// Missing colours fall back to the dark and light grey defaults. The fill is always
			// 50% transparent.
			Paint fillPaint = colFillEncart != null ? colFillEncart : RvDisplay3DManager
					.COLOR_DARK_GRAY_2D;
			Paint hedgePaint = colHedgeEncart != null ? colHedgeEncart :
					RvDisplay3DManager.COLOR_LIGHT_GRAY_2D;
			Stroke fillStroke = null;
			Stroke hedgeStroke = null;
			Composite fillComposite = AlphaComposite.getInstance
					(AlphaComposite.SRC_OVER, 0.5f);
			Composite hedgeComposite = null;


			final RvParamDraw2D paramEncart = new RvParamDraw2D(fillPaint,
					hedgePaint, fillStroke, hedgeStroke, fillComposite,
					hedgeComposite, map);
			drawRectangle(draw, anchorBorder,
					totalWpix, totalHpix,
					dStyle, paramEncart);
		}
		// Text is drawn after the box so it stays readable, wrapping only at explicit newlines.
		drawTextMultilineNoBreak(draw, info, anchorText, map);
		// A leader line is drawn only when an offset separates the text from its point. It runs
		// from the projected point to the text anchor in the FOREGROUND colour with a 1 px stroke.
		if (anchorOffsetXpix != 0 || anchorOffsetYpix != 0) {
			Color col = (Color) map.get(TextAttribute.FOREGROUND);
			Paint previousPaint = draw.getPaint();
			Stroke previousStroke = draw.getStroke();
			draw.setStroke(new BasicStroke(1f));
			draw.setPaint(col);
			draw.drawLine((int) xpix, (int) ypix, (int) anchorText.x, (int) anchorText.y);
			draw.setPaint(previousPaint);
			draw.setStroke(previousStroke);
		}
	}

	/**
	 * Shows the components of a 3D segment along three axes as distance labels. Each label runs
	 * from the lower endpoint to that endpoint moved back along one axis by the segment's
	 * component on it.
	 */
	public static void drawSegmentAxisDistanceInfo(Point3d P1, Point3d P2, RvCanvas3D canvas,
			Graphics2D draw, Vector3d axisX, Vector3d axisY, Vector3d axisZ, String prefixAxisX,
			String prefixAxisY, String prefixAxisZ, Color colAxisX, Color colAxisY, Color colAxisZ) {
		Point3d Phaut = P1;
		Point3d Pbas = P2;
		// Endpoints are ordered so Phaut has the larger y; all labels start from Pbas.
		if (Phaut.y < Pbas.y) {
			Phaut = P2;
			Pbas = P1;
		}
		Point3d P1x_localAxis = new Point3d();
		Point3d P1y_localAxis = new Point3d();
		Point3d P1z_localAxis = new Point3d();
		Point3d P2x_localAxis = new Point3d();
		Point3d P2y_localAxis = new Point3d();
		Point3d P2z_localAxis = new Point3d();
		// Example with unit world axes: Phaut=(0,5,0) and Pbas=(3,1,0) give P1P2=(3,-4,0) and
		// components 3, -4 and 0.
		Vector3d P1P2 = new Vector3d(Pbas.x - Phaut.x, Pbas.y - Phaut.y, Pbas.z - Phaut.z);
		double p1p2x = produitScalaire(P1P2, axisX);
		double p1p2y = produitScalaire(P1P2, axisY);
		double p1p2z = produitScalaire(P1P2, axisZ);
		P1x_localAxis.x = Phaut.x + p1p2x * axisX.x;
		P1x_localAxis.y = Phaut.y + p1p2x * axisX.y;
		P1x_localAxis.z = Phaut.z + p1p2x * axisX.z;
		P1y_localAxis.x = Phaut.x + p1p2y * axisY.x;
		P1y_localAxis.y = Phaut.y + p1p2y * axisY.y;
		P1y_localAxis.z = Phaut.z + p1p2y * axisY.z;
		P1z_localAxis.x = Phaut.x + p1p2z * axisZ.x;
		P1z_localAxis.y = Phaut.y + p1p2z * axisZ.y;
		P1z_localAxis.z = Phaut.z + p1p2z * axisZ.z;
		// In the example P2x=(0,1,0) and P2y=(3,5,0). The labels then read 3 and 4, while the z
		// component of 0 falls under the 0.01 threshold and gets no label. With unit axes each
		// label equals the absolute component.
		P2x_localAxis.x = Pbas.x - p1p2x * axisX.x;
		P2x_localAxis.y = Pbas.y - p1p2x * axisX.y;
		P2x_localAxis.z = Pbas.z - p1p2x * axisX.z;
		P2y_localAxis.x = Pbas.x - p1p2y * axisY.x;
		P2y_localAxis.y = Pbas.y - p1p2y * axisY.y;
		P2y_localAxis.z = Pbas.z - p1p2y * axisY.z;
		P2z_localAxis.x = Pbas.x - p1p2z * axisZ.x;
		P2z_localAxis.y = Pbas.y - p1p2z * axisZ.y;
		P2z_localAxis.z = Pbas.z - p1p2z * axisZ.z;
		// Each label is still subject to the 100 px on-screen threshold in drawDistanceInfo.
		drawDistanceInfo(Pbas, P2x_localAxis, 0.01, colAxisX, canvas, draw, prefixAxisX);
		drawDistanceInfo(Pbas, P2y_localAxis, 0.01, colAxisY, canvas, draw, prefixAxisY);
		drawDistanceInfo(Pbas, P2z_localAxis, 0.01, colAxisZ, canvas, draw, prefixAxisZ);
	}

	/**
	 * The overloads below default the stroke width to 2 and the front-of-camera check to true, and
	 * return early on a null point. They all end in the full coordinate version with an optional
	 * matrix.
	 */
	public static void drawCircleVertex(double x, double y, double z,
			int radius, RvCanvas3D canvas, Graphics2D draw, Color colContour,
			Color colFill, boolean bWithContour, float strokeWidth,
			boolean bFill, Composite fillComposite) {
		drawCircleVertex(x, y, z, radius, canvas, draw, colContour,
				colFill, bWithContour, strokeWidth, bFill,
				fillComposite, true);
	}

	/** @see #drawCircleVertex(double, double, double, int, RvCanvas3D,
	 *  Graphics2D, Color, Color, boolean, float, boolean, Composite) */
	public static void drawCircleVertex(double x, double y, double z,
			int radius, RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill, boolean bWithContour, boolean bFill, Composite fillComposite) {
		drawCircleVertex(x, y, z, radius, canvas, draw, colContour,
				colFill, bWithContour, 2f, bFill, fillComposite);
	}

	/** @see #drawCircleVertex(double, double, double, int, RvCanvas3D,
	 * Graphics2D, Color, Color, boolean, float, boolean, Composite) */
	public static void drawCircleVertex(Point3d P, int radius,
			RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill,
			boolean bWithContour, float strokeWidth, boolean bFill,
			Composite fillComposite, boolean bCheckIfVertexIsInFront) {
		if (P == null) return;
		drawCircleVertex(P.x, P.y, P.z, radius,
				canvas, draw, colContour, colFill,
				bWithContour, strokeWidth, bFill,
				fillComposite, bCheckIfVertexIsInFront);
	}

	/** @see #drawCircleVertex(double, double, double, int, RvCanvas3D, Graphics2D, Color, Color
	 *  , boolean, float, boolean, Composite) */
	public static void drawCircleVertex(Point3d P, int radius,
			RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill,
			boolean bWithContour, boolean bFill, Composite fillComposite,
			boolean bCheckIfVertexIsInFront) {
		drawCircleVertex(P, radius, canvas, draw, colContour, colFill,
				bWithContour, 2f, bFill, fillComposite, bCheckIfVertexIsInFront);
	}

	/** @see #drawCircleVertex(double, double, double, int, RvCanvas3D,
	 * Graphics2D, Color, Color, boolean, float, boolean, Composite) */
	public static void drawCircleVertex(Point3f P, int radius,
			RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill,
			boolean bWithContour, float strokeWidth, boolean bFill,
			Composite fillComposite, boolean bCheckIfVertexIsInFront) {
		if (P == null) return;
		drawCircleVertex(P.x, P.y, P.z, radius, canvas, draw, colContour, colFill,
				bWithContour, strokeWidth, bFill,
				fillComposite, bCheckIfVertexIsInFront);
	}

	/** @see #drawCircleVertex(double, double, double, int, RvCanvas3D,
	 * Graphics2D, Color, Color, boolean, float, boolean, Composite) */
	public static void drawCircleVertex(Point3d P, int radius,
			RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill,
			boolean bWithContour, float strokeWidth, boolean bFill,
			Composite fillComposite) {
		if (P == null) return;
		drawCircleVertex(P.x, P.y, P.z, radius, canvas, draw, colContour, colFill, bWithContour,
				strokeWidth, bFill,
				fillComposite, true);
	}

	/** @see #drawCircleVertex(double, double, double, int, RvCanvas3D,
	 * Graphics2D, Color, Color, boolean, float, boolean, Composite) */
	public static void drawCircleVertex(Point3d P, int radius,
			RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill,
			boolean bWithContour, boolean bFill, Composite fillComposite) {
		drawCircleVertex(P, radius, canvas, draw, colContour, colFill, bWithContour, 2f, bFill,
				fillComposite);
	}

	/** @see #drawCircleVertex(double, double, double, int, RvCanvas3D, Graphics2D, Color, Color,
	 *   boolean, float, boolean, Composite) */
	public static void drawCircleVertex(Point3f P, int radius,
			RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill,
			boolean bWithContour, boolean bFill, Composite fillComposite) {
		drawCircleVertex(P, radius, canvas, draw, colContour, colFill,
				bWithContour, 2f, bFill, fillComposite);
	}

	public static void drawCircleVertex(Point3f P, int radius,
			RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill,
			boolean bWithContour, float strokeWidth, boolean bFill,
			Composite fillComposite) {
		if (P == null) return;
		drawCircleVertex(P.x, P.y, P.z, radius, canvas, draw, colContour, colFill, bWithContour,
				strokeWidth, bFill,
				fillComposite, true);
	}

	/**
	 * @param bWithContour si {@code true} trace un contour autour du point.
	 */
	public static void drawCircleVertex(double x, double y, double z,
			int radius, RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill,
			boolean bWithContour, float strokeWidth, boolean bFill,
			Composite fillComposite, boolean bCheckIfVertexIsInFront) {
		// A null matrix means the point is used as given.
		drawCircleVertex(x, y, z, null, radius, canvas, draw, colContour, colFill,
				bWithContour, strokeWidth, bFill,
				fillComposite, bCheckIfVertexIsInFront);
	}

	/** @see #drawCircleVertex(double, double, double, int, RvCanvas3D, Graphics2D, Color,
	 * Color, boolean, float, boolean, Composite) */
	public static void drawCircleVertex(double x, double y, double z,
			Mat4f mtxToApplyToVertex, int radius, RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill,
			boolean bWithContour, float strokeWidth, boolean bFill,
			Composite fillComposite) {
		drawCircleVertex(x, y, z, mtxToApplyToVertex, radius, canvas, draw, colContour, colFill,
				bWithContour, strokeWidth, bFill,
				fillComposite, true);
	}

	/** @see #drawCircleVertex(double, double, double, Mat4f, int, RvCanvas3D,
	 *   Graphics2D, Color, Color,
	 * boolean, float, boolean, Composite, boolean) */
	public static void drawCircleVertex(Point3d P, Mat4f mtxToApplyToVertex,
			int radius, RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill, boolean bWithContour, float strokeWidth, boolean bFill, Composite fillComposite, boolean bCheckIfVertexIsInFront) {
		if (P == null) return;
		drawCircleVertex(P.x, P.y, P.z, mtxToApplyToVertex, radius, canvas, draw, colContour, colFill,
				bWithContour, strokeWidth, bFill,
				fillComposite, bCheckIfVertexIsInFront);
	}

	/** @see #drawCircleVertex(double, double, double, Mat4f, int, RvCanvas3D,
	 *   Graphics2D, Color, Color,
	 * boolean, float, boolean, Composite, boolean) */
	public static void drawCircleVertex(Point3f P, Mat4f mtxToApplyToVertex,
			int radius, RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill, boolean bWithContour, float strokeWidth, boolean bFill, Composite fillComposite, boolean bCheckIfVertexIsInFront) {
		if (P == null) return;
		drawCircleVertex(P.x, P.y, P.z, mtxToApplyToVertex, radius, canvas, draw, colContour, colFill,
				bWithContour, strokeWidth, bFill,
				fillComposite, bCheckIfVertexIsInFront);
	}

	/** @see #drawCircleVertex(double, double, double, Mat4f, int, RvCanvas3D,
	 *   Graphics2D, Color, Color,
	 * boolean, float, boolean, Composite, boolean) */
	public static void drawCircleVertex(Point3d P, Mat4f mtxToApplyToVertex,
			int radius, RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill, boolean bWithContour, float strokeWidth, boolean bFill, Composite fillComposite) {
		if (P == null) return;
		drawCircleVertex(P.x, P.y, P.z, mtxToApplyToVertex, radius, canvas, draw, colContour, colFill,
				bWithContour, strokeWidth, bFill,
				fillComposite, true);
	}

	/** @see #drawCircleVertex(double, double, double, Mat4f, int, RvCanvas3D,
   	 *   Graphics2D, Color, Color,
   	 * boolean, float, boolean, Composite, boolean) */
	public static void drawCircleVertex(Point3f P, Mat4f mtxToApplyToVertex,
			int radius, RvCanvas3D canvas, Graphics2D draw, Color colContour, Color colFill, boolean bWithContour, float strokeWidth, boolean bFill, Composite fillComposite) {
		if (P == null) return;
		drawCircleVertex(P.x, P.y, P.z, mtxToApplyToVertex, radius, canvas, draw, colContour, colFill,
				bWithContour, strokeWidth, bFill,
				fillComposite, true);
	}

	/**
	 * @param mtxToApplyToVertex si non {@code null}, matrice appliquée au point
	 *   avant sa projection.
	 */
	public static void drawCircleVertex(double x, double y, double z,
			Mat4f mtxToApplyToVertex, int radius, RvCanvas3D canvas,
			Graphics2D draw, Color colContour, Color colFill,
			boolean bWithContour, float strokeWidth, boolean bFill,
			Composite fillComposite, boolean bCheckIfVertexIsInFront) {

		// The camera is read first because the front test below needs the eye and the view
		// direction.
		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		Vector3d up = new Vector3d();
		canvas.getLookAtParameters(direction, eye, up, null);
		// The matrix is applied as an affine transform from its upper 3x4 part; the bottom row is
		// ignored, so no perspective divide occurs.
		double xtmp = mtxToApplyToVertex == null ? x : mtxToApplyToVertex
				.m00*x + mtxToApplyToVertex.m01*y + mtxToApplyToVertex.m02 *
				z + mtxToApplyToVertex.m03;
		double ytmp = mtxToApplyToVertex == null ? y : mtxToApplyToVertex
				.m10*x + mtxToApplyToVertex.m11*y + mtxToApplyToVertex.m12 *
				z + mtxToApplyToVertex.m13;
		double ztmp = mtxToApplyToVertex == null ? z : mtxToApplyToVertex
				.m20*x + mtxToApplyToVertex.m21*y + mtxToApplyToVertex.m22 *
				z + mtxToApplyToVertex.m23;
		boolean bDraw = true;
		// Visibility is tested on the transformed point: it must differ from the eye and have a
		// positive dot product with the view direction. With the check off, the point is projected
		// even when behind the camera.
		if (bCheckIfVertexIsInFront) {
			bDraw = false;
			Vector3f V = new Vector3f();
			V.set((float) (xtmp - eye.x),
					(float) (ytmp - eye.y),
					(float) (ztmp - eye.z));
			if (V.lengthSquared() > 0) {
				if (RvUtilGeom.produitScalaire(V, direction) > 0)
					bDraw = true;
			}
		}
		if (bDraw) {
			// The circle is drawn at the projected pixel with a radius in pixels, so its screen
			// size does not change with distance.
			Point2d aPoint2D = canvas.get3DTo2DPoint(xtmp, ytmp, ztmp);
			drawCircleVertex(aPoint2D.x, aPoint2D.y, radius,
					draw, colContour, colFill,
					bWithContour, strokeWidth, bFill, fillComposite);
		}
	}

	/**
	 * @return {@code true} si le point $P$ est devant la caméra ( {@code eye},
	 * {@code direction} ).
	 */
	public static boolean checkIfVisible(
			@NotNull Point3d P, @NotNull Point3d eye, @NotNull Vector3d direction) {
		// A point exactly at the eye is reported as not visible, because its direction is
		// undefined.
		Vector3f V = new Vector3f();
		V.set((float) (P.x - eye.x),
				(float) (P.y - eye.y),
				(float) (P.z - eye.z));
		if (V.lengthSquared() <= 0) return false;
		if (RvUtilGeom.produitScalaire(V, direction) > 0)
			return true;
		return false;
	}

	/**
	 * @param bCheckIfVertexIsInFront si {@code true} ne tente même pas de tracer le point
	 * s'il est derrière la caméra de {@code canvas}.
	 */
	public static void drawSquareVertex(Point3d P, int radius, RvCanvas3D canvas,
			Graphics2D draw, Color colContour, Color colFill,
			boolean bWithContour, boolean bFill, Composite fillComposite,
			boolean bCheckIfVertexIsInFront) {
		// Same camera test as drawCircleVertex but with no optional matrix; P must be non-null.
		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		Vector3d up = new Vector3d();
		canvas.getLookAtParameters(direction, eye, up, null);
		boolean bDraw = true;
		if (bCheckIfVertexIsInFront) {
			bDraw = false;
			Vector3f V = new Vector3f();
			V.set((float) (P.x - eye.x),
					(float) (P.y - eye.y),
					(float) (P.z - eye.z));
			if (V.lengthSquared() > 0) {
				if (RvUtilGeom.produitScalaire(V, direction) > 0)
					bDraw = true;
			}
		}
		if (bDraw) {
			Point2d aPoint2D = canvas.get3DTo2DPoint(P);
			drawSquareVertex(aPoint2D.x, aPoint2D.y, radius,
					draw, colContour, colFill,
					bWithContour, bFill, fillComposite);
		}
	}

	public static void drawSquareVertex(double cx, double cy, int radius, Graphics2D draw,
			Color colContour, Color colFill,
			boolean bWithContour, boolean bFill, Composite fillComposite) {
		// A square with side 2·radius centred on the pixel position, so radius is the half side.
		Rectangle2D rec = new Rectangle2D.Double(cx - radius,
				cy - radius, 2 * radius, 2 * radius);
		// The private rectangle drawer always outlines with a fixed 2 px stroke.
		drawRectangle(draw, rec, colContour, colFill,
				bWithContour, bFill, fillComposite);
	}


	public static void drawCircleVertex(double cx, double cy, int radius, Graphics2D draw,
			Color colContour, Color colFill,
			boolean bWithContour, boolean bFill, Composite fillComposite) {
		drawCircleVertex(cx, cy, radius, draw,
				colContour, colFill, bWithContour, 2f, bFill, fillComposite);
	}

	public static void drawCircleVertex(double cx, double cy, int radius, Graphics2D draw,
			Color colContour, Color colFill,
			boolean bWithContour, float strokeWidth,
			boolean bFill,
			Composite fillComposite) {
		// The ellipse's bounding box is the 2·radius square centred on (cx, cy), which gives a
		// circle.
		Ellipse2D e = new Ellipse2D.Double(cx - radius,
				cy - radius, 2 * radius, 2 * radius);
		drawEllipse(draw, e, colContour, colFill,
				bWithContour, strokeWidth, bFill, fillComposite);
	}

	/**
	 * Affiche une ellipse $\{(x, y), \frac{x^2}{r_x^2}+\frac{y^2}{r_y^2}\leq 1\}$
	 * @param bWithContour si {@code true} matérialise le contour de la forme
	 *      par un trait de couleur {@code colContour}.  
	 * @param bFill si {@code true} remplit l'intérieur de l'ellipse au moyen
	 *     de {@code colFill} selon la composition {@code fillComposite}.
	 */
	public static void drawEllipse(Graphics2D draw, Ellipse2D e,
			Color colContour, Color colFill,
			boolean bWithContour, float strokeWidth, boolean bFill,
			Composite fillComposite) {
		// The fill and the contour each need their colour to be non-null as well as their flag.
		// The paint is restored at the end and the stroke right after the contour.
		final Paint previousPaint = draw.getPaint();
		if (bFill && colFill != null) {
			draw.setPaint(colFill);
			Composite originalComposite = draw.getComposite();
			if (fillComposite != null) {
				draw.setComposite(fillComposite);
			}
			draw.fill(e);
			// The composite is restored right after the fill, so the contour is always drawn with
			// the caller's composite.
			draw.setComposite(originalComposite);
		}
		if (bWithContour && colContour != null) {
			Stroke originalStroke = draw.getStroke();
			draw.setStroke(new BasicStroke(strokeWidth));
			draw.setPaint(colContour);
			draw.draw(e);
			draw.setStroke(originalStroke);
		}
		draw.setPaint(previousPaint);
	}

	/**
	 * Affiche une ellipse $\{(x, y), \frac{x^2}{r_x^2}+\frac{y^2}{r_y^2}\leq 1\}$
	 * @param bWithContour si {@code true} matérialise le contour de la forme
	 *      par un trait de couleur {@code colContour} et d'épaisseur de trait
	 *      {@code edgeStroke}.
	 * @param bFill si {@code true} remplit l'intérieur de l'ellipse au moyen
	 *     de {@code colFill} selon la composition {@code fillComposite}.
	 */
	public static void drawEllipse(Graphics2D draw, Ellipse2D e,
			Color colContour, Stroke edgeStroke, Color colFill,
			boolean bWithContour, boolean bFill,
			Composite fillComposite) {
		// Unlike the other drawEllipse, the optional stroke is set once for the whole call, and a
		// null stroke keeps the caller's.
		final Paint previousPaint = draw.getPaint();
		final Stroke originalStroke = draw.getStroke();
		if (edgeStroke != null)
			draw.setStroke(edgeStroke);
		if (bFill && colFill != null) {
			draw.setPaint(colFill);
			Composite originalComposite = draw.getComposite();
			if (fillComposite != null) {
				draw.setComposite(fillComposite);
			}
			draw.fill(e);
			draw.setComposite(originalComposite);
		}
		if (bWithContour && colContour != null) {
			draw.setPaint(colContour);
			draw.draw(e);
		}
		draw.setPaint(previousPaint);
		draw.setStroke(originalStroke);
	}

	/**
	 * Same fill-then-contour order and composite handling as drawEllipse, with a fixed 2 px
	 * contour.
	 */
	private static void drawRectangle(Graphics2D draw, Rectangle2D rec,
			Color colContour, Color colFill, boolean bWithContour,
			boolean bFill, Composite fillComposite) {
		final Paint previousPaint = draw.getPaint();
		if (bFill && colFill != null) {
			draw.setPaint(colFill);
			Composite originalComposite = draw.getComposite();
			if (fillComposite != null) {
				draw.setComposite(fillComposite);
			}
			draw.fill(rec);
			draw.setComposite(originalComposite);
		}
		if (bWithContour && colContour != null) {
			Stroke originalStroke = draw.getStroke();
			draw.setStroke(new BasicStroke(2f));
			draw.setPaint(colContour);
			draw.draw(rec);
			draw.setStroke(originalStroke);
		}
		draw.setPaint(previousPaint);
	}

	/**
	 * @param pointSize taille du point en pixels, et pas en unité de coordonnées ( réduites )
	 *  des sommets.
	 * @return {@code true} si la souris se situe à l'intérieur de la représentation
	 * graphique du point de coordonnées $(x, y)$ projetées dans le panneau.
	 */
	public static boolean drawSelectPoint(boolean bDraw, Point2f mousePosition,
			Graphics2D g2D, Point2f pixelCoords,
			RvParamDraw2D param, float pointSize, AffineTransform transform) {
		// transform must be non-null because its horizontal scale sizes the marker. g2D may be
		// null only when bDraw is false.
		boolean bIsHovered = false;
		double scale = transform.getScaleX();
		Color colDefault = Color.WHITE;
		if (g2D != null)
			colDefault = g2D.getColor();
		// The size is halved with integer truncation before scaling. Example: pointSize 7 gives
		// half 3, and with scale 2 the marker is a 12 px circle.
		int halfSize = (int) (0.5 * pointSize);
		float halfSizeTransformed = (float) scale * halfSize;
		Ellipse2D e = new Ellipse2D.Double(pixelCoords.x -
				halfSizeTransformed, pixelCoords.y - halfSizeTransformed,
				2 * halfSizeTransformed, 2 * halfSizeTransformed);
		e.setFrame(pixelCoords.x - halfSizeTransformed,
				pixelCoords.y - halfSizeTransformed,
				2 * halfSizeTransformed, 2 * halfSizeTransformed);
		// The hover test runs only when not drawing, so mousePosition must be non-null when bDraw
		// is false; a drawing call always returns false.
		if (!bDraw) {
			if (e.contains(mousePosition.x, mousePosition.y)) {
				bIsHovered = true;
			}
		}
		// Read before drawing so the composite can be put back afterwards.
		Composite originalComposite = g2D != null ? g2D.getComposite() : null;
		if (bDraw) {
			g2D.setPaint(param.fillPaint());
			if (param.fillComposite() != null)
				g2D.setComposite(param.fillComposite());
			if (param.fillStroke() != null)
				g2D.setStroke(param.fillStroke());
			else
				g2D.setStroke(new BasicStroke(1f));
			g2D.fill(e);
			g2D.setPaint(param.hedgePaint());
			if (param.hedgeComposite() != null)
				g2D.setComposite(param.hedgeComposite());
			if (param.hedgeStroke() != null)
				g2D.setStroke(param.hedgeStroke());
			else
				g2D.setStroke(new BasicStroke(1f));
			g2D.draw(e);
			// The paint is reset to the colour read from g2D on entry, and the composite to its
			// saved value. The stroke set above stays on g2D.
			g2D.setPaint(colDefault);
			g2D.setComposite(originalComposite);
		}
		return bIsHovered;
	}

	/**
	 * Retourne les coordonnées du point du plan de l'image en fonction de la position de la souris
	 * sur le panneau.
	 */
	public static Point2f panelCoordinatesToImageCoordinates(double mousePosX,
			double mousePosY, AffineTransform transform) {
		// Maps a panel position back to image coordinates through the inverse of the transform.
		Point2D mousePos = new Point2D.Double(mousePosX, mousePosY);
		Point2D mousePosInvert = new Point2D.Double();
		try {
			transform.inverseTransform(mousePos, mousePosInvert);
		} catch (NoninvertibleTransformException e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
		}
		// If the transform cannot be inverted, the failure is only logged and the result is (0,0),
		// the untouched default of mousePosInvert.
		Point2f mousePositionAbsoluteCoordinates =
				new Point2f((float) mousePosInvert.getX(), (float) mousePosInvert.getY());
		return mousePositionAbsoluteCoordinates;
	}

	/**
	 * Retourne les coordonnées du point du panneau correspondant à un point du plan de l'image.
	 */
	public static Point2f imageCoordinatesToPanelCoordinates
	(Point2f pixelCoords, AffineTransform transform) {
		Point2f pixelCoordsReturned = new Point2f();
		imageCoordinatesToPanelCoordinates(pixelCoords, transform, pixelCoordsReturned);
		return pixelCoordsReturned;
	}

	/**
	 * Retourne les coordonnées du point du panneau correspondant à un point du plan de l'image.
	 */
	public static void imageCoordinatesToPanelCoordinates
	(Point2f pixelCoords, AffineTransform transform, Point2f pixelCoordsReturned) {
		// The source is copied into a Point2D before transforming, so pixelCoords and
		// pixelCoordsReturned may be the same object.
		Point2D pixelCoordsSrc = new Point2D.Float();
		pixelCoordsSrc.setLocation(pixelCoords.x, pixelCoords.y);
		Point2D pixelCoordsDest = new Point2D.Float();
		transform.transform(pixelCoordsSrc, pixelCoordsDest);
		pixelCoordsReturned.set((float) pixelCoordsDest.getX(), (float) pixelCoordsDest.getY());
	}

	/** @return le rectangle de la taille de l'image, ancré en son centre */
	public static Rectangle2D anchor(BufferedImage image) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		// The rectangle starts at half the image size and has the full image size, with integer
		// halves; for example a 101×50 image gives (50,25,101,50).
		return rect(width / 2, height / 2, width, height);
	}

}
