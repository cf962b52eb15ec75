package util.cursor;

import app.appstate.RvAppState;
import app.appstate.RvAppState.OperationType;

import io.project.IRvProject;

import java.awt.Color;
import java.util.ArrayList;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Sphere;

import tuples.Col3f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.geom.RvUtilGeom;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/**
 * 
 * This is the cursor for the 3D Canvas
 */
public class RvCursor3D
{
	// Cursor parameters
	private Col3f m_clrCursor = new Col3f(255.0f / 255.0f, 243.0f / 255.0f, 155.0f / 255.0f);
	private Col3f m_clrRay = new Col3f(0.0f, 1.0f, 0.0f);

	public void setRayColor(Color clr)
	{
		if (clr != null)
			m_clrRay.set(clr.getRed(), clr.getGreen(), clr.getBlue());
	}

	private double m_fCurShininess = 64;
	/**
	 * Config values are doubles; they are cast to float where Java3D needs them.
	 */
	private double m_fCurTransparency = 0.6f;
	private double m_fCurRadius = 0.02f;
	private double m_fLineSizeRay = 2.0f;

	private Point3d m_target = new Point3d(0, 0, -1);

	private RvAppState m_appState;

	private RvPanel m_pivotPanel = null;
	protected ArrayList<RvCanvas3D> m_concernedCanvas = new ArrayList<>();

	/*********************************************************************************************/
	/**
	 * get the (common Reference project) coordinates of the target
	 * 
	 * @return
	 */
	public Point3d target()
	{
		return m_target;
	}

	/*********************************************************************************************/
	/**
	 * Get the distance from the 3D cursor to the current viewer (pivot panel)
	 * 
	 * @return
	 */
	public double distanceToViewer()
	{
		// Throws if no pivot panel has been set yet.
		return RvUtilGeom.distance(m_target, m_pivotPanel.canvas().getCameraCoordinates(null));
	}

	/*********************************************************************************************/
	public RvPanel pivotPanel()
	{
		return m_pivotPanel;
	}

	/*********************************************************************************************/

	/**
	 * Constructor based on the current application state
	 */
	public RvCursor3D(RvAppState appState)
	{
		m_appState = appState;
		Init(m_appState.configurationManager());
	}

	private void Init(RvConfigurationManager config)
	{
		// Unlike the doubles below, the colors have no default: they become whatever the config
		// returns for these keys.
		m_clrCursor = config.get("CURSOR3D COLOR CURSOR", Col3f.class);
		m_clrRay = config.get("CURSOR3D COLOR RAY", Col3f.class);
		m_fCurShininess = config.getDouble("CURSOR3D SHININESS CURSOR", m_fCurShininess);
		m_fCurTransparency = config.getDouble("CURSOR3D TRANSPARENCY CURSOR", m_fCurTransparency);
		m_fCurRadius = config.getDouble("CURSOR3D RADIUS CURSOR", m_fCurRadius);
		m_fLineSizeRay = config.getDouble("CURSOR3D LINE SIZE RAY", m_fLineSizeRay);
	}

	/*********************************************************************************************/
	/*
	 * 
	 * Set the pivot (i.e main) panel
	 * 
	 * @param panel
	 */
	public void setPivotPanel(RvPanel panel)
	{
		// A panel without a canvas is ignored, so the pivot, once set, always had a canvas when it
		// was accepted.
		if (m_pivotPanel == panel)
			return;

		if (panel == null)
			return;

		if (panel.canvas() == null)
			return;

		m_pivotPanel = panel;
	}

	/*********************************************************************************************/
	/*
	 * move the cursor to a 3D point from the picking
	 */
	public void setTarget(Point3d pt, IRvProject ptRefProject)
	{
		if (pt == null)
			return;

		setTarget(pt.x, pt.y, pt.z, ptRefProject);
	}

	/*********************************************************************************************/
	public void setTarget(double x, double y, double z, IRvProject refProject)
	{
		// Project to data
		Point3d target = IRvProject.data2Common(x, y, z, refProject);

		// The target is always kept in the common reference system, converted from the project's
		// data coordinates.
		m_target.set(target);
		// Every change to the target is followed by this propagation so that all views redraw the
		// cursor.
		m_appState.processChangeInApplication(OperationType.PROPAGATE_CURSOR3D_CHANGE, null);

	}

	/*********************************************************************************************/
	/**
	 * Change the direction (move along a plane defined by the parallel to the ground that passes
	 * by the cursor position). The new target is the intersection of the clicked ray with that plane
	 * 
	 * @param clickedDirection in reference system ref
	 */
	public void changeDirection(Vector3d clickedDirection, IRvProject project)
	{
		if (m_pivotPanel == null)
			return;
		if (m_pivotPanel.canvas() == null)
			return;

		Vector3d dir = null;
		try
		{
			// We have the input direction in project ref system; but we need to work into common
			// Reference system
			dir = new Vector3d(clickedDirection);
			// The ray direction is converted to the common system before normalizing, because the
			// plane and the eye are in that system.
			dir = IRvProject.data2Common(dir, project);
			dir.normalize();

			Point3d currEye = m_pivotPanel.canvas().getCameraCoordinates(null);

			// Horizontal plane y = target.y with normal (0,1,0): the cursor keeps its height and
			// slides to where the eye ray meets it. A null result, for example a ray parallel to
			// the plane, leaves the target unchanged.
			Point3d inter = RvUtilGeom.intersectionDroitePlan(new Point3d(0, m_target.y, 0), new Vector3d(0, 1, 0), currEye, dir);
			if (inter != null)
			{
				m_target.set(inter);
				m_appState.processChangeInApplication(OperationType.PROPAGATE_CURSOR3D_CHANGE, null);
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the target is left as it was.
			Rvlog.logger.debug(Rvlog.toString(e));
			Rvlog.logger.debug("! -> Exception in RvCursor3D.Changedirection <- !");
			Rvlog.logger.debug("- Value of clickedDirection :" + clickedDirection);
			Rvlog.logger.debug(dir == null ? "- dir IS NULL" : "- Value of dir :" + dir);
			Rvlog.logger.debug(m_target == null ? "- target IS NULL" : "- Value of target :" + m_target);

			if (m_pivotPanel.canvas() == null)
				Rvlog.logger.debug("- pivot panel canvas is NULL");
			else if (m_pivotPanel.canvas().getCameraCoordinates(null) == null)
				Rvlog.logger.debug("- currEye IS NULL");
			else
				Rvlog.logger.debug("- Value of currEye :" + m_pivotPanel.canvas().getCameraCoordinates(null));

			if (e.getMessage() != null)
				Rvlog.logger.error(e.getMessage());
		}
	}

	/*********************************************************************************************/
	/**
	 * move the cursor along the epipolar line
	 * 
	 * @param deltaD
	 */
	public void moveAlongEpipolar(double deltaD)
	{
		if (m_pivotPanel == null)
			return;

		// Current cursor position is in reference system 0
		Point3d currEye = m_pivotPanel.canvas().getCameraCoordinates(null);
		double distance = RvUtilGeom.distance(m_target, currEye);

		// For example, eye at distance 10 and deltaD = -2 puts the target 8 units from the eye on
		// the same ray. A negative result places it behind the eye.
		distance += deltaD;

		Vector3d dir = new Vector3d(m_target.x - currEye.x, m_target.y - currEye.y, m_target.z - currEye.z);
		// If the target equals the eye position, this direction has zero length and normalizing
		// yields NaN.
		dir.normalize();

		m_target.set(currEye.x + distance * dir.x, currEye.y + distance * dir.y, currEye.z + distance * dir.z);

		m_appState.processChangeInApplication(OperationType.PROPAGATE_CURSOR3D_CHANGE, null);
	}

	/*********************************************************************************************/
	/**
	 * move the cursor along the epipolar line = new target will be at <distance> distance From the
	 * viewer
	 * 
	 * @param distance
	 */
	public void setDistanceToViewer(double distance)
	{
		if (m_pivotPanel == null)
			return;

		// Current cursor position is in reference system 0
		Point3d currEye = m_pivotPanel.canvas().getCameraCoordinates(null);

		// Vector and direction from eye to former target
		// -> used to set the new target while keeping this direction
		Vector3d dir = new Vector3d(m_target.x - currEye.x, m_target.y - currEye.y, m_target.z - currEye.z);
		dir.normalize();

		// new Target using the input distance
		m_target.set(currEye.x + distance * dir.x, currEye.y + distance * dir.y, currEye.z + distance * dir.z);

		m_appState.processChangeInApplication(OperationType.PROPAGATE_CURSOR3D_CHANGE, null);
	}

	/*********************************************************************************************/
	/*
	 * If select a coordinate from a 3D canvas, we want to set the target position to that
	 * coordinate, if we click outside a 3D canvas, we want to set only a direction smartly
	 */
	public void updateMe(Point3d target, IRvProject targetRefProject, Vector3d clickedDirection, IRvProject clickedDirectionRefProject, boolean bFoundPoint, boolean bAllowStructurePicking)
	{
		// A picked point is used only when structure picking is allowed; otherwise only the click
		// direction moves the cursor, at its current height.
		if (bFoundPoint && bAllowStructurePicking)
			setTarget(target, targetRefProject);
		else
			changeDirection(clickedDirection, clickedDirectionRefProject);
	}

	/*********************************************************************************************/
	/**
	 * Create a new cursor BranchGroup, from the source point (internal use -> internal ref system)
	 * 
	 * @param colorRay
	 * @param source in internal system ref
	 * @param target in internal system ref
	 * @return
	 */
	public BranchGroup getBG(Color colorRay, Point3d source, Point3d target)
	{
		return getBG(new Col3f(colorRay), source, target);
	}

	/*********************************************************************************************/
	/**
	 * Create a new cursor BranchGroup, from the source point (internal use -> internal ref system)
	 * Use a point from our api
	 * 
	 * @param colorRay
	 * @param source in internal system ref
	 * @param target in internal system ref
	 * @return
	 */
	public BranchGroup getBG(Col3f colorRay, Point3d source, Point3d target)
	{
		// Construction of the sphere
		BranchGroup bg = new BranchGroup();
		// Not pickable, so the cursor's own geometry never catches the picking ray.
		bg.setPickable(false);

		Transform3D translation = new Transform3D();
		translation.setTranslation(new Vector3d(target));

		TransformGroup translationGroup = new TransformGroup(translation);
		// Write capability lets the sphere position be updated after the group goes live.
		translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		Appearance app = new Appearance();
		Material theMaterial = new Material();
		theMaterial.setAmbientColor(m_clrCursor);
		theMaterial.setEmissiveColor(0.0F, 0.0F, 0.0F);
		theMaterial.setDiffuseColor(m_clrCursor);
		theMaterial.setSpecularColor(m_clrCursor);
		theMaterial.setShininess((float) m_fCurShininess);
		app.setMaterial(theMaterial);

		TransparencyAttributes transat = new TransparencyAttributes();
		transat.setTransparencyMode(TransparencyAttributes.SCREEN_DOOR);
		transat.setTransparency((float) m_fCurTransparency);
		app.setTransparencyAttributes(transat);

		// Do the cursor
		Sphere sphere = new Sphere((float) m_fCurRadius, Sphere.GENERATE_NORMALS, 20, app);

		translationGroup.addChild(sphere);
		bg.addChild(translationGroup);

		// Do the shape
		ArrayList<Point3d> vertices = new ArrayList<Point3d>();
		// The line runs from target to source; the sphere sits at the target.
		vertices.add(target);
		vertices.add(source);

		Appearance lapp = new Appearance();
		LineAttributes la = new LineAttributes((float) m_fLineSizeRay, LineAttributes.PATTERN_SOLID, true);
		lapp.setLineAttributes(la);
		// The line shares the sphere's screen-door transparency attributes object.
		lapp.setTransparencyAttributes(transat);

		Shape3D shp = RvUtilModel3D.getPolylineShape(vertices, false, colorRay, (float) m_fCurRadius, lapp, false);

		bg.addChild(shp);

		return bg;
	}
	/*********************************************************************************************/
}
