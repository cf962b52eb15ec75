package object.obj3d.lines;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.deitem.RvDEItemLegacyManager;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvSystemDef;
import util.gen.RvArrayPoint3f;
import util.gen.VersionNumber;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * The vertices of a line, polygon or rectangle in the inner system of its item. Each vertex keeps
 * the point that was picked ("REAL VERTEX", null when the click was not on the cloud) and the point
 * that is used ("CALCULATED VERTEX"), which is the picked one put back on the plane of a surface or
 * on the corners of a rectangle. A surface may also have holes.
 */
public class RvLineEigenVertexManager
{
	public static final String REAL = "REAL VERTEX";
	public static final String CALCULATED = "CALCULATED VERTEX";

	/** dashed line from a picked point to the point that is used */
	public static final Paint hedgePaint = RvDisplay3DManager.COLOR_WHITE_2D;
	public static final Stroke hedgeStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f);
	public static final Composite hedgeComposite = RvDisplay3DManager.fillComposite;

	/** one vertex: its named points and the station it was picked from */
	public static class RvVertex
	{
		Point3f m_pointReal;
		Point3f m_pointCalculated;
		String m_locatorName;

		public RvVertex()
		{
		}

		public RvVertex(@Nullable Point3f real, @Nullable Point3f calculated, @Nullable String locatorName)
		{
			setPoint(REAL, real);
			setPoint(CALCULATED, calculated);
			m_locatorName = locatorName;
		}

		public Point3f getPoint(String key)
		{
			return REAL.equals(key) ? m_pointReal : CALCULATED.equals(key) ? m_pointCalculated : null;
		}

		public void setPoint(String key, @Nullable Point3f p)
		{
			Point3f c = p != null ? new Point3f(p) : null;
			if (REAL.equals(key))
				m_pointReal = c;
			else if (CALCULATED.equals(key))
				m_pointCalculated = c;
		}

		public String locatorName()
		{
			return m_locatorName;
		}

		/** moves all the points of the vertex */
		public void transform(Mat4f mtx)
		{
			if (m_pointReal != null)
				mtx.transform(m_pointReal);
			if (m_pointCalculated != null)
				mtx.transform(m_pointCalculated);
		}
	}

	private final List<RvVertex> m_vertices = new ArrayList<>();
	private final List<List<Point3f>> m_holes = new ArrayList<>();
	private Vector3f m_localAxisX = new Vector3f(1, 0, 0);
	private Vector3f m_localAxisY = new Vector3f(0, 1, 0);
	private Vector3f m_localAxisZ = new Vector3f(0, 0, 1);

	// ---- access

	public int nbCalculatedVertices()
	{
		return m_vertices.size();
	}

	public boolean hasVertices()
	{
		return !m_vertices.isEmpty();
	}

	public void forAllVertices(Consumer<RvVertex> whatToDo)
	{
		m_vertices.forEach(whatToDo);
	}

	private static Point3f copy(@Nullable Point3f p, @Nullable Mat4f mtx)
	{
		if (p == null)
			return null;
		Point3f c = new Point3f(p);
		if (mtx != null)
			mtx.transform(c);
		return c;
	}

	/** copies of the points of that name, moved by mtx when given */
	public List<Point3f> getCopyVertices(String key, @Nullable Mat4f mtx)
	{
		List<Point3f> ret = new ArrayList<>();
		for (RvVertex v : m_vertices)
			ret.add(copy(v.getPoint(key), mtx));
		return ret;
	}

	public List<Point3d> getCopyVertices3d(String key, @Nullable Mat4f mtx)
	{
		List<Point3d> ret = new ArrayList<>();
		for (Point3f p : getCopyVertices(key, mtx))
			ret.add(p != null ? new Point3d(p) : null);
		return ret;
	}

	public Point3f getCopyVertex(String key, int i, @Nullable Mat4f mtx)
	{
		if (i < 0 || i >= m_vertices.size())
			return null;
		return copy(m_vertices.get(i).getPoint(key), mtx);
	}

	/** direction from vertex i to the next one (the first for the last vertex), moved by mtx */
	public Vector3f getCopyAxis(String key, int i, @Nullable Mat4f mtx)
	{
		int n = m_vertices.size();
		if (n < 2 || i < 0 || i >= n)
			return null;
		Point3f a = m_vertices.get(i).getPoint(key), b = m_vertices.get((i + 1) % n).getPoint(key);
		if (a == null || b == null)
			return null;
		Vector3f axis = new Vector3f(b);
		axis.sub(a);
		if (mtx != null)
			mtx.transform(axis);
		if (axis.length() > 0)
			axis.normalize();
		return axis;
	}

	public int nbHoles()
	{
		return m_holes.size();
	}

	public List<Point3f> getHoleCopyVertices(int i, @Nullable Mat4f mtx)
	{
		List<Point3f> ret = new ArrayList<>();
		for (Point3f p : m_holes.get(i))
			ret.add(copy(p, mtx));
		return ret;
	}

	public void addHole_DUM(RvArrayPoint3f hole)
	{
		List<Point3f> pts = new ArrayList<>();
		for (Point3f p : hole.get())
			pts.add(new Point3f(p));
		m_holes.add(pts);
	}

	public Vector3f localAxisX()
	{
		return m_localAxisX;
	}

	public Vector3f localAxisY()
	{
		return m_localAxisY;
	}

	public Vector3f localAxisZ()
	{
		return m_localAxisZ;
	}

	public void setLocalAxisX(Vector3f axis)
	{
		m_localAxisX = new Vector3f(axis);
	}

	public void setLocalAxisY(Vector3f axis)
	{
		m_localAxisY = new Vector3f(axis);
	}

	public void setLocalAxisZ(Vector3f axis)
	{
		m_localAxisZ = new Vector3f(axis);
	}

	// ---- geometry

	private static Point3f toPoint3f(Object o)
	{
		if (o instanceof Point3f p)
			return new Point3f(p);
		if (o instanceof org.jogamp.vecmath.Tuple3f t)
			return new Point3f(t.x, t.y, t.z);
		if (o instanceof org.jogamp.vecmath.Tuple3d t)
			return new Point3f((float) t.x, (float) t.y, (float) t.z);
		return null;
	}

	/**
	 * Replaces the vertices by the given points (any 3D tuples). A list of point arrays is a contour
	 * followed by its holes.
	 */
	public void setGeometry_DUM(List<?> polygon)
	{
		if (polygon != null && !polygon.isEmpty() && polygon.get(0) instanceof RvArrayPoint3f)
		{
			List<RvArrayPoint3f> holes = new ArrayList<>();
			for (int i = 1; i < polygon.size(); i++)
				holes.add((RvArrayPoint3f) polygon.get(i));
			setGeometry_DUM(((RvArrayPoint3f) polygon.get(0)).get(), holes);
			return;
		}
		m_vertices.clear();
		m_holes.clear();
		if (polygon == null)
			return;
		for (Object o : polygon)
		{
			Point3f p = toPoint3f(o);
			if (p != null)
				m_vertices.add(new RvVertex(null, p, null));
		}
	}

	public void setGeometry_DUM(List<?> polygon, @Nullable List<RvArrayPoint3f> holes)
	{
		setGeometry_DUM(polygon);
		if (holes != null)
			for (RvArrayPoint3f hole : holes)
				addHole_DUM(hole);
	}

	public void setGeometry_DUM(RvArrayPoint3f polygon)
	{
		setGeometry_DUM(polygon.get());
	}

	/** sets the point of that name of vertex i, given in the data system when mtxDataToInner is given */
	public void setVertex(int i, String key, @Nullable Point3d P, @Nullable Mat4f mtxDataToInner, @Nullable String locatorName)
	{
		setVertex(i, key, P != null ? new Point3f(P) : null, mtxDataToInner, locatorName);
	}

	public void setVertex(int i, String key, @Nullable Point3f P, @Nullable Mat4f mtxDataToInner, @Nullable String locatorName)
	{
		while (m_vertices.size() <= i)
			m_vertices.add(new RvVertex());
		RvVertex v = m_vertices.get(i);
		Point3f p = P != null ? new Point3f(P) : null;
		if (p != null && mtxDataToInner != null)
			mtxDataToInner.transform(p);
		v.setPoint(key, p);
		if (locatorName != null)
			v.m_locatorName = locatorName;
	}

	/** moves vertex i (used and picked point) to P, in the inner system */
	public void setVertex(int i, Point3d P)
	{
		setVertex(i, CALCULATED, P, null, null);
		if (m_vertices.get(i).getPoint(REAL) != null)
			setVertex(i, REAL, P, null, null);
	}

	/** inserts an empty vertex at i, to be placed by setVertexCoordinates */
	public void addVertex(int i)
	{
		m_vertices.add(Math.max(0, Math.min(i, m_vertices.size())), new RvVertex());
	}

	public void removeVertex(int i)
	{
		if (i >= 0 && i < m_vertices.size())
			m_vertices.remove(i);
	}

	public void removeLastVertex()
	{
		removeVertex(m_vertices.size() - 1);
	}

	/** places vertex i at the given point of the data system, the picked point too when asked */
	public void setVertexCoordinates(int i, @Nullable Mat4f matToInner, Point3d pointInData, boolean bResetRealCoordinates, @Nullable String locatorName)
	{
		setVertex(i, CALCULATED, pointInData, matToInner, locatorName);
		if (bResetRealCoordinates)
			setVertex(i, REAL, pointInData, matToInner, locatorName);
	}

	/**
	 * Places vertex i at the point picked along the clicked direction (data system). On a surface of
	 * at least three other vertices the used point is where that direction meets the plane.
	 */
	public void setVertexCoordinates(RvEditContextManager editContextManager, int i, Mat4f myMtx, Mat4f myMtxInverse,
		@Nullable Vector3d clickedDirectionInDataSystem, Point3d vertexInDataSystem, boolean bIsAPointOfTheCloud, boolean bIsSurface,
		boolean bIsRectangle, RvAppState appState, @Nullable String locatorName, IRvProject project)
	{
		Point3d used = new Point3d(vertexInDataSystem);
		if (bIsSurface && clickedDirectionInDataSystem != null)
		{
			Point3d onPlane = intersectWithPlane(i, vertexInDataSystem, clickedDirectionInDataSystem, myMtx);
			if (onPlane != null)
				used = onPlane;
		}
		setVertex(i, REAL, bIsAPointOfTheCloud ? vertexInDataSystem : null, myMtxInverse, locatorName);
		setVertex(i, CALCULATED, used, myMtxInverse, locatorName);
		if (bIsRectangle)
			recalculateRectangle();
	}

	/** where the line meets the plane of the other vertices (data system), null without such plane */
	private Point3d intersectWithPlane(int exceptIndex, Point3d P, Vector3d dir, @Nullable Mat4f mtxInnerToData)
	{
		List<Point3d> others = new ArrayList<>();
		for (int k = 0; k < m_vertices.size(); k++)
		{
			Point3f c = m_vertices.get(k).getPoint(CALCULATED);
			if (k != exceptIndex && c != null)
				others.add(new Point3d(copy(c, mtxInnerToData)));
		}
		if (others.size() < 3)
			return null;
		Vector3d normal = algo.primitives.RvAlgoPolygon.normaleAuPolygone(others);
		if (normal == null)
			return null;
		return RvUtilGeom.intersectionDroitePlan(others.get(0), normal, P, dir);
	}

	/** with three or more vertices, the third is put square to the first edge and the fourth closes the rectangle */
	private void recalculateRectangle()
	{
		if (m_vertices.size() < 3)
			return;
		Point3f c0 = m_vertices.get(0).getPoint(CALCULATED), c1 = m_vertices.get(1).getPoint(CALCULATED),
			c2 = m_vertices.get(2).getPoint(CALCULATED);
		if (c0 == null || c1 == null || c2 == null)
			return;
		Vector3f edge = new Vector3f(c1);
		edge.sub(c0);
		if (edge.lengthSquared() == 0)
			return;
		Vector3f side = new Vector3f(c2);
		side.sub(c1);
		// only the part of the second side square to the first edge is kept
		Vector3f along = new Vector3f(edge);
		along.scale(side.dot(edge) / edge.lengthSquared());
		side.sub(along);
		Point3f p2 = new Point3f(c1);
		p2.add(side);
		Point3f p3 = new Point3f(c0);
		p3.add(side);
		m_vertices.get(2).setPoint(CALCULATED, p2);
		if (m_vertices.size() < 4)
			m_vertices.add(new RvVertex(null, p3, m_vertices.get(2).locatorName()));
		else
			m_vertices.get(3).setPoint(CALCULATED, p3);
	}

	/**
	 * Moves the used point of vertex ind to the given point of the data system. A rectangle stays a
	 * rectangle: the opposite corner stays, the two others follow along the sides. A surface keeps
	 * its plane (that of the cartesian system when given).
	 */
	public void moveCalculatedVertex(int ind, Point3d toHereInData, @Nullable Mat4f mtx, @Nullable Mat4f mtxInverse, boolean bIsSegment,
		boolean bIsRectangle, boolean bIsSurface, @Nullable RvCartesianSystem cartesianInner)
	{
		if (ind < 0 || ind >= m_vertices.size() || toHereInData == null)
			return;
		Point3f p = new Point3f(toHereInData);
		if (mtxInverse != null)
			mtxInverse.transform(p);
		if (bIsSurface && cartesianInner != null)
			p = new Point3f(RvUtilGeom.projectionSurPlan(new Point3d(p), cartesianInner.getOrigin(), cartesianInner.axisZ_double(), true));
		if (bIsRectangle && m_vertices.size() == 4)
		{
			int n = 4;
			Point3f opposite = m_vertices.get((ind + 2) % n).getPoint(CALCULATED);
			Point3f prev = m_vertices.get((ind + n - 1) % n).getPoint(CALCULATED);
			Point3f next = m_vertices.get((ind + 1) % n).getPoint(CALCULATED);
			Vector3f axisA = new Vector3f(next);
			axisA.sub(opposite);
			Vector3f axisB = new Vector3f(prev);
			axisB.sub(opposite);
			if (axisA.lengthSquared() > 0 && axisB.lengthSquared() > 0)
			{
				axisA.normalize();
				axisB.normalize();
				Vector3f diag = new Vector3f(p);
				diag.sub(opposite);
				Point3f newNext = new Point3f(opposite);
				Vector3f a = new Vector3f(axisA);
				a.scale(diag.dot(axisA));
				newNext.add(a);
				Point3f newPrev = new Point3f(opposite);
				Vector3f b = new Vector3f(axisB);
				b.scale(diag.dot(axisB));
				newPrev.add(b);
				Point3f corner = new Point3f(newNext);
				corner.add(b);
				m_vertices.get((ind + 1) % n).setPoint(CALCULATED, newNext);
				m_vertices.get((ind + n - 1) % n).setPoint(CALCULATED, newPrev);
				p = corner;
			}
		}
		m_vertices.get(ind).setPoint(CALCULATED, p);
	}

	/** as above, the move coming from the mouse on the given station */
	public void moveCalculatedVertex(int ind, Point3d toHereInData, @Nullable Vector3d mouseDirectionInData, @Nullable RvLocator locator,
		@Nullable Mat4f mtx, @Nullable Mat4f mtxInverse, boolean bIsSegment, boolean bIsRectangle, boolean bIsSurface,
		@Nullable RvCartesianSystem cartesianInner)
	{
		moveCalculatedVertex(ind, toHereInData, mtx, mtxInverse, bIsSegment, bIsRectangle, bIsSurface, cartesianInner);
		if (locator != null && ind >= 0 && ind < m_vertices.size())
			m_vertices.get(ind).m_locatorName = locator.name();
	}

	/**
	 * Moves the edge selEdgInd (its two vertices) square to its direction so that it passes by toHere;
	 * on a plane the move stays in it. @return the moved vertices by index, null if nothing can move
	 */
	public static RvConfigurationManager applyMoveVertex(List<Point3f> vertices, int selEdgInd, Point3d toHere, boolean bIsRectangle,
		boolean bIsSurface, Vector3f edgeDirection, @Nullable RvCartesianSystem plane)
	{
		int n = vertices == null ? 0 : vertices.size();
		if (n < 2 || selEdgInd < 0 || selEdgInd >= n || toHere == null || edgeDirection == null || edgeDirection.length() == 0)
			return null;
		Point3d a = new Point3d(vertices.get(selEdgInd));
		Vector3d dir = new Vector3d(edgeDirection);
		dir.normalize();
		Vector3d move = new Vector3d(toHere);
		move.sub(a);
		Vector3d along = new Vector3d(dir);
		along.scale(move.dot(dir));
		move.sub(along);
		if (plane != null)
			move = RvUtilGeom.projectionSurPlan(move, plane.axisZ_double(), true);
		RvConfigurationManager ret = new RvConfigurationManager();
		for (int k : new int[] { selEdgInd, (selEdgInd + 1) % n })
		{
			Point3f p = new Point3f(vertices.get(k));
			p.add(new Vector3f(move));
			ret.setConfigurationItem(k, p);
		}
		return ret;
	}

	// ---- edition with the mouse

	/** appends a vertex at the clicked point (common system): a new click of the creation */
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
		RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator,
		RvDEElement item, @Nullable Mat4f mtx, @Nullable Mat4f mtxInverse, boolean bIsSegment, boolean bIsRectangle, boolean bIsSurface)
	{
		if (clickedPoint == null)
			return false;
		if ((bIsSegment && m_vertices.size() >= 2) || (bIsRectangle && m_vertices.size() >= 4))
			return false;
		m_vertices.add(new RvVertex());
		return placeLastVertex(srcCanvas, me, clickedPoint, bIsAPointOfTheCloud, locator, item != null ? item.getRelatedProject() : null,
			mtx, mtxInverse, bIsRectangle, bIsSurface);
	}

	/** moves the last vertex (the one following the mouse) to the clicked point (common system) */
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
		RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator,
		IRvProject project, @Nullable Mat4f mtx, @Nullable Mat4f mtxInverse, boolean bIsSegment, boolean bIsRectangle, boolean bIsSurface)
	{
		if (clickedPoint == null || m_vertices.isEmpty())
			return false;
		if (bIsRectangle && m_vertices.size() == 4)
			m_vertices.remove(3);
		return placeLastVertex(srcCanvas, me, clickedPoint, bIsAPointOfTheCloud, locator, project, mtx, mtxInverse, bIsRectangle, bIsSurface);
	}

	private boolean placeLastVertex(RvCanvas3D srcCanvas, RvPanelMouseEvent me, Point3d clickedPoint, boolean bIsAPointOfTheCloud,
		RvLocator locator, IRvProject project, Mat4f mtx, Mat4f mtxInverse, boolean bIsRectangle, boolean bIsSurface)
	{
		Point3d inData = IRvProject.common2Data(clickedPoint, project);
		Vector3d dir = srcCanvas != null && me != null ? srcCanvas.getClickedDirection(me.mouseX, me.mouseY, project) : null;
		setVertexCoordinates(null, m_vertices.size() - 1, mtx, mtxInverse, dir, inData, bIsAPointOfTheCloud, bIsSurface, bIsRectangle, null,
			locator != null ? locator.name() : null, project);
		return true;
	}

	/** moves the selected vertex to the clicked point (common system) */
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
		RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator,
		IRvProject project, @Nullable Mat4f mtx, @Nullable Mat4f mtxInverse, boolean bIsSegment, boolean bIsRectangle, boolean bIsSurface,
		boolean bCloseLine, @Nullable RvCartesianSystem cartesianInner, int selectedIndex)
	{
		if (clickedPoint == null || selectedIndex < 0 || selectedIndex >= m_vertices.size())
			return false;
		Point3d inData = IRvProject.common2Data(clickedPoint, project);
		moveCalculatedVertex(selectedIndex, inData, mtx, mtxInverse, bIsSegment, bIsRectangle, bIsSurface, cartesianInner);
		Point3f real = null;
		if (bIsAPointOfTheCloud)
		{
			real = new Point3f(inData);
			if (mtxInverse != null)
				mtxInverse.transform(real);
		}
		RvVertex v = m_vertices.get(selectedIndex);
		v.setPoint(REAL, real);
		if (locator != null)
			v.m_locatorName = locator.name();
		return true;
	}

	// ---- drawing

	/** the vertices over the canvas, the selected one filled, and a dashed line to each picked point */
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw, @Nullable Mat4d matRelativeToCommon, int selectedIndex, Color basisColor,
		boolean bIsEditable)
	{
		for (int i = 0; i < m_vertices.size(); i++)
		{
			Point3d c = toCommon(m_vertices.get(i).getPoint(CALCULATED), matRelativeToCommon);
			if (c == null)
				continue;
			Point3d r = toCommon(m_vertices.get(i).getPoint(REAL), matRelativeToCommon);
			if (r != null && r.distance(c) > 1e-6)
				RvUtilJava2D.drawSegment(r.x, r.y, r.z, c.x, c.y, c.z, false, false, 0, true, true, hedgePaint, hedgePaint, null, hedgeStroke, null,
					hedgeComposite, canvas, draw);
			boolean bSelected = i == selectedIndex;
			RvUtilJava2D.drawCircleVertex(c, bSelected ? 5 : 3, canvas, draw, basisColor, bSelected ? RvDisplay3DManager.COLOR_RED_2D : basisColor,
				true, bIsEditable || bSelected, RvDisplay3DManager.fillComposite);
		}
	}

	private static Point3d toCommon(@Nullable Point3f p, @Nullable Mat4d mtx)
	{
		if (p == null)
			return null;
		Point3d d = new Point3d(p);
		if (mtx != null)
			mtx.transform(d);
		return d;
	}

	// ---- storage

	public void writeBinary(DataOutputStream dataOut, String versionId, String format, @Nullable RvSiteStructure siteStructure,
		@Nullable Mat4f mtx) throws IOException
	{
		dataOut.writeInt(m_vertices.size());
		for (RvVertex v : m_vertices)
		{
			dataOut.writeUTF(v.locatorName() != null ? v.locatorName() : "");
			Point3f calc = v.getPoint(CALCULATED);
			RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(calc != null ? calc : new Point3f(), null, dataOut);
			Point3f real = v.getPoint(REAL);
			dataOut.writeBoolean(real != null);
			if (real != null)
				RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(real, null, dataOut);
		}
		if (!hasHoles(versionId))
			return;
		dataOut.writeInt(m_holes.size());
		for (List<Point3f> hole : m_holes)
		{
			dataOut.writeInt(hole.size());
			for (Point3f p : hole)
				RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, null, dataOut);
		}
	}

	public void readBinary(DataInputStream dis, String versionId, String format, @Nullable RvSiteStructure siteStructure) throws IOException
	{
		m_vertices.clear();
		m_holes.clear();
		int n = dis.readInt();
		for (int i = 0; i < n; i++)
		{
			String locatorName = dis.readUTF();
			Point3f calc = RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId);
			Point3f real = dis.readBoolean() ? RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId) : null;
			m_vertices.add(new RvVertex(real, calc, locatorName.isEmpty() ? null : locatorName));
		}
		if (!hasHoles(versionId))
			return;
		int nbHoles = dis.readInt();
		for (int h = 0; h < nbHoles; h++)
		{
			List<Point3f> hole = new ArrayList<>();
			int m = dis.readInt();
			for (int i = 0; i < m; i++)
				hole.add(RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId));
			m_holes.add(hole);
		}
	}

	/** each vertex is its station name, its used point, then its picked point behind a flag (the layout a box writes for the
	 * legacy format, v1.1 and older, as an extruded polygon); the holes follow only in newer formats */
	private static boolean hasHoles(@Nullable String versionId)
	{
		return VersionNumber.isStrictlyNewer(RvSystemDef.getVersionNumber((versionId != null ? versionId : "V1.0").trim().toLowerCase()),
			RvDEItemLegacyManager.versionNumber_HandleLegacyItems);
	}

	/** description lines of given vertices: LOCATOR NAME, REALVERTEX ("null" when none), VERTEX per vertex */
	public static List<String> getDescriptionAsLines_OLD(List<Point3f> calculatedVertices, @Nullable List<Point3f> realVertices,
		@Nullable List<String> locatorNames)
	{
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < calculatedVertices.size(); i++)
		{
			Point3f c = calculatedVertices.get(i);
			if (c == null)
				continue;
			String name = locatorNames != null && i < locatorNames.size() ? locatorNames.get(i) : null;
			if (name != null && !name.isEmpty())
				lines.add("LOCATOR NAME:: " + name);
			Point3f r = realVertices != null && i < realVertices.size() ? realVertices.get(i) : null;
			lines.add("REALVERTEX:: " + (r != null ? RvIoBinaryRV3D.writeCoordinatesMotorToReal(r) : "null"));
			lines.add("VERTEX:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(c));
		}
		return lines;
	}

	public List<String> getMyDescriptionAsLines(@Nullable RvSiteStructure structure)
	{
		List<String> names = new ArrayList<>();
		for (RvVertex v : m_vertices)
			names.add(v.locatorName());
		List<String> lines = getDescriptionAsLines_OLD(getCopyVertices(CALCULATED, null), getCopyVertices(REAL, null), names);
		for (List<Point3f> hole : m_holes)
		{
			lines.add("HOLE:: " + hole.size());
			for (Point3f p : hole)
				lines.add("HOLE VERTEX:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(p));
		}
		return lines;
	}

	/** reads back the lines of getMyDescriptionAsLines, other tags are left to the item */
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, @Nullable RvSiteStructure siteStructure)
	{
		m_vertices.clear();
		m_holes.clear();
		String locatorName = null;
		Point3f real = null;
		List<Point3f> hole = null;
		for (String line : lines)
		{
			String[] split = line.split("::");
			String data = split.length == 2 ? split[1].trim() : "";
			try
			{
				switch (split[0])
				{
					case "LOCATOR NAME":
						locatorName = data;
						break;
					case "REALVERTEX":
						real = "null".equals(data) ? null : new Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(data));
						break;
					case "VERTEX":
						m_vertices.add(new RvVertex(real, new Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(data)), locatorName));
						locatorName = null;
						real = null;
						break;
					case "HOLE":
						hole = new ArrayList<>();
						m_holes.add(hole);
						break;
					case "HOLE VERTEX":
						if (hole != null)
							hole.add(new Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(data)));
						break;
					default:
						break;
				}
			}
			catch (RuntimeException e)
			{
				Rvlog.logger.error("bad vertex line: " + line);
			}
		}
	}
}
