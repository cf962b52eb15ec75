/*
 * Models a sleeve element that has two shapes: a theoretical one built from the theoric cartesian
 * system and lengths, and a calculated one derived from m_calculatedVertices. The "GType" metadata
 * picks the geometry throughout. "HOLE" gives a rectangle from four vertices with a box body, and
 * any other value gives a circle through the first three vertices with a cylinder body. Loading
 * runs processTheoricData_DUM, then calculateInnerFields, then processFitAlgoData_DUM. Every later
 * edit (vertex drag, manipulator move, point-cloud fit) rewrites m_calculatedVertices and calls
 * calculateInnerFields again to rebuild the calculated cartesian, contour and lengths. A sleeve is
 * paired with a coupled element found through RvDUS, and the side whose name ends in "-P" and its
 * partner are merged into shared comments, statuses, slopes and compliance routing.
 */
package orys.object;

import algo.detection.RvAlgoCircle;
import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.detection.RvAlgoTexture;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvAlgoPolyline;
import algo.primitives.RvRectangleCalculator;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import object.obj3d.lines.RvLineEigenVertexManager;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;

import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import resource.ImageResource;

import rv3D.Reflect;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;
import ui.edition.RvManipulatorManager.RvManipulatorParams;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.graphics.RvUtilModel3D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.picking.RvPickingItemElements;
import util.pointcloud.RvPointCloudNormalCalculator;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPickRayParam;

/**
 * Relies on inherited state such as m_theoricCartesian, m_theoricLengthU/V/N,
 * m_calculatedVertices, m_calculatedCartesian and m_realDataAvailable, which the methods below
 * read and rebuild.
 */
public class RvSleeveItem extends RvElementGCItem
{
	
	/**
	 * Type identifier returned by classId().
	 */
	public static final int classId = 3504;
	
	/**
	 * Fraction of the larger calculated length used as manipulator size, e.g. lengths 0.4 and 0.2
	 * give 0.15 * 0.4 = 0.06.
	 */
	private final static float manipulatorSizeRatio = 0.15f;
	/**
	 * Number of points used for every circular contour, both the theoretical one and the
	 * calculated one.
	 */
	public final static int nbSubdivSection = 32;

	/**
	 * Name suffix that makes an item the P side in isSideP(); a sleeve without it is treated as
	 * the other side of the pair.
	 */
	private final static String suffix_P = "-P";
	/**
	 * Field keys that getRoutedRequest accepts only on the P side; that method consults only this
	 * map's key set.
	 */
	private final static Map<String, String> sidedAskedKeyMap = new HashMap<String, String>();
	static {
		sidedAskedKeyMap.put("P_X", "RP_X");
		sidedAskedKeyMap.put("P_Y", "RP_Y");
		sidedAskedKeyMap.put("P_Z", "RP_Z");
		sidedAskedKeyMap.put("D_X", "DR_X");
		sidedAskedKeyMap.put("D_Y", "DR_Y");
		sidedAskedKeyMap.put("D_Z", "DR_Z");
		sidedAskedKeyMap.put("D_U", "DR_U");
		sidedAskedKeyMap.put("D_V", "DR_V");
		sidedAskedKeyMap.put("D_UV", "DR_UV");		
		sidedAskedKeyMap.put("D_N", "DR_N");
	}
	/**
	 * Reverse of the map above: a request for one of these keys is answered only by the non-P
	 * sleeve, which rewrites it to the value key, e.g. "DR_X" becomes "D_X".
	 */
	private final static Map<String, String> routedAskedKeyMap = new HashMap<String, String>();
	static {
		routedAskedKeyMap.put("RP_X", "P_X");
		routedAskedKeyMap.put("RP_Y", "P_Y");
		routedAskedKeyMap.put("RP_Z", "P_Z");
		routedAskedKeyMap.put("DR_X", "D_X");
		routedAskedKeyMap.put("DR_Y", "D_Y");
		routedAskedKeyMap.put("DR_Z", "D_Z");
		routedAskedKeyMap.put("DR_U", "D_U");
		routedAskedKeyMap.put("DR_V", "D_V");
		routedAskedKeyMap.put("DR_UV", "D_UV");		
		routedAskedKeyMap.put("DR_N", "D_N");
	}

	/**
	 * GRID only changes the family and translated name; in every geometry switch it falls to the
	 * default circle branch like any non-HOLE value.
	 */
	public final static String GTYPE_GRID = "GRID";
	public final static String GTYPE_HOLE = "HOLE";
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// theoric/calculated representations
	private List<Point3f> m_theoricRepresentation = new ArrayList<Point3f>(); // contour returned by getTheoricRepresentation()
	/**
	 * Set to null at the start of calculateInnerFields and left null when that method returns
	 * early, so readers must check for null.
	 */
	private List<Point3f> m_calculatedRepresentation = new ArrayList<Point3f>(); // contour returned by getCalculatedRepresentation()
	/**
	 * Distance calculator over the theoretical contour: a rectangle calculator for HOLE and
	 * polygon parameters for circles; distanceToSigned_raw falls back to it when no real polygon
	 * is available.
	 */
	private IRvPolygonCalculator m_polyTheoParam;

	/**
	 * For HOLE these are the lengths of edges 0-1 and 1-2. For circles both hold the diameter. An
	 * early return in calculateInnerFields leaves the previous values in place.
	 */
	private double m_calculatedLengthU; // calculated from calculated vertices
	private double m_calculatedLengthV; // calculated from calculated vertices
	
	/**
	 * Box or cylinder built by processTheoricData_DUM; it serves as the support shape, the
	 * ray-cast target and a second candidate for distance queries.
	 */
	private RvDEItem m_theoricBody = null;

	/**
	 * Locator name read from the theoretical configuration; sourceLocatorName() returns it when no
	 * best visible locator names exist.
	 */
	private String m_theoricSourceLocatorName = null;

	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public RvSleeveItem()
	{
		super();
	}
	
	
	public RvSleeveItem(RvAppState appState, RvProject aProject)
	{
		super( appState, aProject );		
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void setProject(RvAppState appState, RvProject aProject) {
		super.setProject(appState, aProject);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public List<Point3f> getTheoricRepresentation() {
		// Returns the field itself, not a copy; for circles it is a fixed-size list from
		// Arrays.asList.
		return m_theoricRepresentation;
	}

	@Override
	public List<Point3f> getCalculatedRepresentation() {
		return m_calculatedRepresentation;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void processTheoricData_DUM(RvMessageManager messageMgr)
	{
		// If no theoretical data manager is present, the method returns before touching the body,
		// so an earlier body and contour stay in place.
		super.processTheoricData_DUM(messageMgr);
		if (m_theoricDataManager == null)
			return;
		
		m_theoricBody = null;
		
		// Axis endpoints of the cylinder along local z, from -N to the origin, so the body lies
		// behind the origin plane; e.g. N = 0.2 puts C1 at local (0, 0, -0.2).
		Point3d C1 = m_theoricCartesian.localToGlobal(0,0, -m_theoricLengthN);
		Point3d C2 = m_theoricCartesian.localToGlobal(0d,0d, 0d);

		// Captured so the anonymous body subclasses below forward selection and hover queries to
		// this sleeve, which makes the body highlight together with the sleeve.
		final RvDEItem myslf = this;
		// Only "HOLE" builds a box; every other GType value builds a cylinder.
		switch (getStringMetadata("GType")) {
		case RvSleeveItem.GTYPE_HOLE:
			m_theoricBody = new RvGenericBoxItem(null, getRelatedProject()) {
				@Override
				public boolean isSelected() {
					return myslf.isSelected();
				}
				
				@Override
				public boolean belongsToMultipleSelection() {
					return myslf.belongsToMultipleSelection();
				}
				
				@Override
				public boolean isHovered() {
					return myslf.isHovered();
				}
				
				@Override
				public boolean isHoveredOrBelongsToHoveredAssembly() {
					return myslf.isHoveredOrBelongsToHoveredAssembly();
				}
				
				@Override
				public boolean belongsToSelectedGroup() {
					return myslf.belongsToSelectedGroup();
				}
				
			};
			((RvGenericBoxItem) m_theoricBody).setFromBaseCartesianPlaneXY_DUM(m_theoricCartesian, -m_theoricLengthU/2.0, -m_theoricLengthV/2.0, -m_theoricLengthN, m_theoricLengthU/2.0, m_theoricLengthV/2.0, 0);
			// The box set above spans local x in [-U/2, U/2], y in [-V/2, V/2] and z in [-N, 0],
			// e.g. U = 0.4 gives x from -0.2 to 0.2. Of its six faces, the first two in this mask
			// are hidden.
			boolean[] bFacesVisibles = new boolean [] {false, false, true, true, true, true};
			((RvGenericBoxItem) m_theoricBody).setFacesVisibles_DUM(bFacesVisibles);
			m_theoricBody.setFullyCreated(true);
			// Theoretical rectangle contour on the origin plane; its first three corners then
			// define the rectangle calculator.
			m_theoricRepresentation = m_theoricCartesian.getRectangle(0, 0, 0, m_theoricLengthU, m_theoricLengthV);
			m_polyTheoParam = new RvRectangleCalculator(m_theoricRepresentation.get(0), m_theoricRepresentation.get(1), m_theoricRepresentation.get(2));
			break;
			
		default:
			m_theoricBody = new RvGenericCylinderItem(null, getRelatedProject()) {
				@Override
				public boolean isSelected() {
					return myslf.isSelected();
				}
				
				@Override
				public boolean belongsToMultipleSelection() {
					return myslf.belongsToMultipleSelection();
				}
				
				@Override
				public boolean isHovered() {
					return myslf.isHovered();
				}
				
				@Override
				public boolean isHoveredOrBelongsToHoveredAssembly() {
					return myslf.isHoveredOrBelongsToHoveredAssembly();
				}
				
				@Override
				public boolean belongsToSelectedGroup() {
					return myslf.belongsToSelectedGroup();
				}
				
			};
			((RvGenericCylinderItem) m_theoricBody).set_DUM(C1, C2, 0.5 * m_theoricLengthU);
			// Both end sections are turned off, so the cylinder is drawn as an open tube.
			boolean[] bWithSections = new boolean[] {false, false};
			((RvGenericCylinderItem) m_theoricBody).setWithSections_DUM(bWithSections);
			m_theoricBody.calculateInnerFields();
			m_theoricBody.setFullyCreated(true);
			
			// Circle of radius U/2 sampled with nbSubdivSection points; the theoretical V length
			// is not used for circles.
			m_theoricRepresentation = Arrays.asList( RvUtilModel3D.getCircle(m_theoricCartesian, 0.5 * m_theoricLengthU, nbSubdivSection));
			m_polyTheoParam = new RvAlgoPolygonParameters(m_theoricRepresentation, false);
			break;
		}

		if (m_theoricBody != null) {
			m_theoricBody.setName("THEORIC SLEEVE", false);
			m_theoricBody.setOverrideColor(Color.YELLOW, false, false);
			m_theoricBody.setAppearanceKey_DUM("SURFACE");
		}

		// The theoretical locator name is adopted as the sleeve's own only when none is set yet.
		// The check runs before m_theoricSourceLocatorName is updated, so sourceLocatorName()
		// still sees the previous value here.
		String theoricSourceLocatorName = (String) m_theoricDataManager.getConfigurationItem("SRC LOCATOR NAME");
		if (this.sourceLocatorName() == null || "".equals(this.sourceLocatorName()))
			setSourceLocatorName(theoricSourceLocatorName, false);
		m_theoricSourceLocatorName = theoricSourceLocatorName;
	}

	@Override
	public RvConfigurationManager getPositionComplianceManager() {
		// process standard inter-element data
		RvConfigurationManager mgr = new RvConfigurationManager();
		// The standard position data uses the theoretical U and V as a rectangle for both
		// rectangle and circle sleeves; slope items are added below only when both calculated
		// systems exist.
		calculateRectanglePositionComplianceManager(mgr, -1, detailedFamily(), m_theoricCartesian, m_theoricLengthU, m_theoricLengthV, m_calculatedCartesian, getRelatedProject());
		
		// add slope data 
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		RvCartesianSystem coupledCalculatedCartesian = coupledElem != null ? coupledElem.getCalculatedCartesian(SIDE_FRONT) : null;
		if (coupledCalculatedCartesian != null && m_calculatedCartesian != null) {
			// C1 is always the P side's origin and theoCart is always the P side's theoretical
			// system, whichever sleeve is asked, so both sleeves of a pair report the same slopes.
			Point3d C1 = isSideP() ?  m_calculatedCartesian.getOrigin() : coupledCalculatedCartesian.getOrigin();
			Point3d C2 = isSideP() ?  coupledCalculatedCartesian.getOrigin() : m_calculatedCartesian.getOrigin();
			RvCartesianSystem theoCart = isSideP() ?  this.m_theoricCartesian : coupledElem.m_theoricCartesian;
	
			// The vector between the two origins is expressed in the P-side theoretical axes, and
			// its lateral components become the slopes. For example, a local offset of (0.01,
			// -0.02, -0.3) gives slopeU 0.01 and slopeV 0.02.
			Vector3d C1C2 = RvUtilGeom.vecteur(C1, C2);
			Vector3d C1C2dansTheoCart = theoCart.globalToLocal_Vector(C1C2.x, C1C2.y, C1C2.z);
			double slopeU = Math.abs(C1C2dansTheoCart.x);
			double slopeV = Math.abs(C1C2dansTheoCart.y);
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("SLOPE_U_AS_PLANNED", -1, -1, false, false, false, false, false), slopeU);
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("SLOPE_V_AS_PLANNED", -1, -1, false, false, false, false, false), slopeV);			
		}
		return mgr;
	}
	
	@Override
	public double getSlopeThreshold()
	{
		// Returns 0 when either cartesian system, the coupled element or its front calculated
		// system is absent.
		if (m_calculatedCartesian == null || m_theoricCartesian == null)
			return 0;

		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		if (coupledElem == null)
			return 0;
		
		RvCartesianSystem coupledCalculatedCartesian = coupledElem != null ? coupledElem.getCalculatedCartesian(SIDE_FRONT) : null;
		if (coupledCalculatedCartesian == null)
			return 0;

		Point3d C1 = isSideP() ?  m_calculatedCartesian.getOrigin() : coupledCalculatedCartesian.getOrigin();
		Point3d C2 = isSideP() ?  coupledCalculatedCartesian.getOrigin() : m_calculatedCartesian.getOrigin();
		RvCartesianSystem theoCart = isSideP() ?  this.m_theoricCartesian : coupledElem.m_theoricCartesian;

		// Uses the same P-to-partner vector as getPositionComplianceManager, but takes its depth
		// component. The threshold grows as depth times the tolerance ratio until it reaches the
		// allowed maximum.
		Vector3d C1C2 = RvUtilGeom.vecteur(C1, C2);
		Vector3d C1C2dansTheoCart = theoCart.globalToLocal_Vector(C1C2.x, C1C2.y, C1C2.z);
		double depth = Math.abs(C1C2dansTheoCart.z);
		return Math.min(RvDUS.sleeveSlopeToleranceRatio * depth, RvDUS.sleeveSlopeToleranceMaxAllowed);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		// Cloud points are requested until the item is fully created.
		if (isFullyCreated())
			return false;
		else
			return true;		
	}

	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		// Builds a pick ray from the drag's pivot pixel and the current mouse pixel and hands both
		// 3D points to the vertex update that matches the display mode and GType.
		boolean bSomethingWasDone = false;
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(srcCanvas);
		int displayMode = displayContext.displayMode;
		// Inside an element panel the panel's view system is used; elsewhere the calculated system
		// is used, which is null until real data has produced vertices.
		RvCartesianSystem cartesian = displayContext.isElementGCPanel() ?  displayContext.getViewCartesianSystem(this) : m_calculatedCartesian;

		RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas, new Point2d(mousePosPivotX, mousePosPivotY), new Point2d(me.mouseX, me.mouseY), getRelatedProject());
		Point3d pivot = pickRayParam.getPointAtPivot(); // in data system
		Point3d current = pickRayParam.getPointAt(); // in data system
		
		// In display mode 2 only HOLE sleeves can be edited, and without rotation; circles are
		// left unchanged there. In other modes, holding Shift rotates a rectangle.
		switch (displayMode) {
		case 2:
			switch (getStringMetadata("GType")) {
			case RvSleeveItem.GTYPE_HOLE:
				bSomethingWasDone = updateVertex_rectangle(editContextManager, cartesian, pivot, current, false);
				break;
			} // end switch GType
			break;
			
		default:
			switch (getStringMetadata("GType")) {
			case RvSleeveItem.GTYPE_HOLE:
				boolean bRotate = (editContextManager.getMouseEvent() != null && editContextManager.getMouseEvent().isShiftDown);
				bSomethingWasDone = updateVertex_rectangle(editContextManager, cartesian, pivot, current, bRotate);
				break;
			default:
				bSomethingWasDone = updateVertex_circle(editContextManager, cartesian, pivot, current);
				break;
			} // end switch GType
			break;
		} // end switch display mode

		// Any successful edit discards fit-algorithm results, invalidates the 3D shape and
		// rebuilds cartesian, contour and lengths from the new vertices.
		if (bSomethingWasDone) {
			removeFitAlgoData_DUM(); // user has modified data, data calculated by algo is no longer relevant !!
			makeShapeObsolete();
			calculateInnerFields(); // updates cartesian, representation, etc
		}
		return bSomethingWasDone;
	}
	

	@Override
	public ActionType[] getAvailableActionTypes(RvCanvas3D canvas) {
		// HOLE sleeves get the full inherited action set; other sleeves get only the translation
		// manipulator actions.
		switch (getStringMetadata("GType")) {
		case RvSleeveItem.GTYPE_HOLE:
			return super.getAvailableActionTypes(canvas);
		default:
			return RvEditMode.MANIPULATOR_TRANSLATE_ACTIONS; // on ne veut ni supprimer un sommet au mileu pas besoin de l'ajouter!
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void calculateInnerFields()
	{
		// Cartesian and contour are cleared first, so any early return below leaves both null;
		// callers such as addShapeBG and getBoundingBox test for that.
		super.calculateInnerFields();
		// orientations
		m_calculatedCartesian = null;
		m_calculatedRepresentation = null;
		if (m_calculatedVertices == null || !m_realDataAvailable)
			return;

		// The polygon normal defines the fitted plane; the in-plane axes below are projected onto
		// it and normalised.
		Vector3d nFront = RvAlgoPolygon.normaleAuPolygone(m_calculatedVertices);
		Vector3d axisXFront = null;
		Vector3d axisYFront = null;
		Point3f calculatedCenter = null;

		switch (getStringMetadata("GType")) {
		case RvSleeveItem.GTYPE_HOLE:
			// A rectangle needs exactly four vertices; any other count leaves cartesian and
			// contour null.
			if (m_calculatedVertices.size() != 4)
				return;
			
			// bounding rectangle
			m_calculatedLengthU = RvUtilGeom.distance(m_calculatedVertices.get(0), m_calculatedVertices.get(1));
			// Corners (0,0), (0.4,0), (0.4,0.2), (0,0.2) give U = 0.4, V = 0.2 and a centre at
			// (0.2, 0.1), the midpoint of diagonal 0-2.
			m_calculatedLengthV = RvUtilGeom.distance(m_calculatedVertices.get(1), m_calculatedVertices.get(2));
			
			// axes
			calculatedCenter = RvUtilGeom.centre(m_calculatedVertices.get(0), m_calculatedVertices.get(2));
			Vector3f calculatedAxisU = RvUtilGeom.vecteurUnitaire(m_calculatedVertices.get(0), m_calculatedVertices.get(1));
			Vector3f calculatedAxisV = RvUtilGeom.vecteurUnitaire(m_calculatedVertices.get(1), m_calculatedVertices.get(2));
			axisXFront = RvUtilGeom.projectionSurPlan(calculatedAxisU, nFront, false);
			axisXFront.normalize();
			axisYFront = RvUtilGeom.projectionSurPlan(calculatedAxisV, nFront, false);
			axisYFront.normalize();		
			break;

		default:
			// A circle needs at least three vertices. Only the first three define the
			// circumcentre, and the diameter is twice the distance to vertex 0, e.g. vertices at
			// radius 0.1 give U = V = 0.2.
			if (m_calculatedVertices.size() <= 2)
				return;
			
			calculatedCenter = new Point3f(RvAlgoCircle.circumcenter(m_calculatedVertices.get(0), m_calculatedVertices.get(1), m_calculatedVertices.get(2)));
			m_calculatedLengthU = 2.0 * RvUtilGeom.distance(calculatedCenter, m_calculatedVertices.get(0));
			m_calculatedLengthV = m_calculatedLengthU;
			// Circle axes come from the theoretical X and Y projected onto the fitted plane, so
			// orientation follows the plan rather than the vertices; m_theoricCartesian must
			// therefore be set before this runs.
			axisXFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), nFront, false);
			axisXFront.normalize();
			axisYFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), nFront, false);
			axisYFront.normalize();
			break;
		}
		
		// CALCULATED CARTESIAN
		m_calculatedCartesian = new RvCartesianSystem();
		m_calculatedCartesian.setOrigin(calculatedCenter);
		m_calculatedCartesian.setAxis(axisXFront, axisYFront, false, false);

		// CALCULATED REPRESENTATION
		switch (getStringMetadata("GType")) {
		case RvSleeveItem.GTYPE_HOLE:
			// For HOLE the contour is the same list object as m_calculatedVertices, so writes into
			// the vertices also show in the contour until the next rebuild.
			m_calculatedRepresentation = m_calculatedVertices;
			break;
		default:
			// Real data is known to be available at this point, so getCurrentLengthU() returns the
			// calculated diameter just computed.
			m_calculatedRepresentation = Arrays.asList( RvUtilModel3D.getCircle(m_calculatedCartesian, getCurrentLengthU()/2.0, nbSubdivSection));
			break;
		}
		m_manipulatorSize = manipulatorSizeRatio * (float) Math.max(m_calculatedLengthU, m_calculatedLengthV);
		updateModelOctreeLink();
	}


		
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public RvDEItem getSupportShape() {
		// The theoretical body is exposed as the support shape; it is null until
		// processTheoricData_DUM has built it.
		return m_theoricBody;
	}


	@Override
	public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG)
	{
		// A compliance of 1 maps to the compliant style, 0 to the non-compliant style and any
		// other value to the unknown style.
		int compliance = isAllCompliant(true);
		String behaviorType = getBehaviorType(canvas.panel());
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);

		boolean isSelected = belongsToCurrentSelection();
		boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
		// Element panels draw the calculated and theoretical polygons through the shared helper.
		// The 3D view draws the theoretical body, contour and arrow, then the calculated polyline.
		if (displayContext.isElementGCPanel()) {
			RvElementGCItemHelper.addPolygonShapeToBranchGroup(bg, getCalculatedRepresentation(), getTheoricRepresentation(), m_theoricCartesian, canvas, 
					RvDUS.displayTheoric, false, false, true, isPickable(), "", true, isSelected, isHovered, 
					compliance, getBasisColor(), -1);
		}
		else {
			String paramDrawStyle = (compliance == 1) ? "CALCULATED COMPLIANT" : 
				((compliance == 0) ? "CALCULATED NOT COMPLIANT" : "CALCULATED COMPLIANCE UNKNOWN");
			Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED, false, paramDrawStyle, null, canvas));

			if (RvDUS.displayTheoric && m_theoricBody != null) {
				RvDEItemShapeManager mgrShapeBGTheo = m_theoricBody.createAndFillShapeManager(canvas, this);
				BranchGroup shpTheo = mgrShapeBGTheo.itemBranchGroup;
				if (shpTheo != null)
					bg.addChild(shpTheo);
				RvDEItemHelper.createLinesAsLineArray(bg, getTheoricRepresentation(), col, "THEORIC CONTOUR", true, false, 0, false, canvas, isSelected, isHovered, false, behaviorType);

				// Arrow length is 0.3 of the smaller theoretical side, e.g. 0.4 by 0.2 gives 0.06.
				double scal = 0.3 * Math.min(theoricLengthU(),  theoricLengthV());
				RvElementGCItemHelper.addArrowShapeBG(bg, canvas, m_theoricCartesian, scal, 1, "THEORIC CONTOUR", getBasisColor(), isSelected, isHovered, behaviorType);
			}

			// The calculated outline is drawn only with real data and at least three contour
			// points.
			if (m_realDataAvailable && (getCalculatedRepresentation() != null) && (getCalculatedRepresentation().size() >= 3)) {
				// item is DONE
				RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
				// Selection takes precedence over hover when choosing the appearance state.
				if (isSelected())
					status = RvAppState.ElementStatus.SELECTED;
				else if (isHovered())
					status = RvAppState.ElementStatus.HOVERED;

				Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, getBasisColor(), canvas, false);
				RvAppearanceDescriptor.setColor(app1, col);
				
				Shape3D shp = RvUtilModel3D.getPolylineShape(getCalculatedRepresentation(), 0, 0, 0, true, col, 0, app1, false);
				if (shp != null)
					bg.addChild(shp);		
			}
		}
		
		// Runs on both the panel path and the 3D path.
		addPickedElementSupportShapeIfNeeded(bg, canvas);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		drawOverlaySeedPointIfRelevant(canvas, draw);
		
		Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
		// Falls back to the base overlay alone when there are no vertices in the common system, no
		// theoretical cartesian or at most one vertex.
		List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
		if (RvUtil.isNullOrEmpty(calculatedVerticesInCommonSys) || m_theoricCartesian == null || nbVertices() <= 1) {
			drawBaseOverlay(canvas, draw);
			return;
		}

		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
		boolean bIsPanelDAC = displayContext.isElementGCPanel();
		// Vertex markers appear in element panels, or elsewhere only while selected; the selected
		// vertex is drawn at 12 pixels with the selected composite, the others at 6.
		if (bIsPanelDAC || isSelected()) {
			for (int i=0;i<calculatedVerticesInCommonSys.size();i++) {
				int overlayVertexSize = (i!=selectedCalculatedVertexIndex() ? 6 : 12);
				Composite fillComposite = (i!=selectedCalculatedVertexIndex() ? RvDisplay3DManager.fillComposite : RvDisplay3DManager.fillCompositeSelected);
				RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), overlayVertexSize, canvas, draw, getBasisColor(), colSelected, true, true, fillComposite, false);
			}
		}
		drawBaseOverlay(canvas, draw);
	}
	

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public List<String> getMyInnerDescription() { 
		return super.getMyInnerDescription(); 
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		// Rebuilds derived state in the same order as readBinarySpecificData: theoretical shapes
		// first, because the circle branch of calculateInnerFields reads theoretical axes, then
		// calculated fields, then fit data.
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
		
		processTheoricData_DUM(null);
		calculateInnerFields();
		processFitAlgoData_DUM();
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		// With real data the distance uses calculated geometry, otherwise theoretical geometry.
		// The result is whichever of the contour distance and the body distance has the smaller
		// magnitude, with that source's sign.
		RvCartesianSystem cartesian = m_realDataAvailable ? m_calculatedCartesian : m_theoricCartesian;
		double dSigned = Double.POSITIVE_INFINITY;
		switch (getStringMetadata("GType")) {
		case RvSleeveItem.GTYPE_HOLE:
			IRvPolygonCalculator polyParam = (m_realDataAvailable && m_polyParam != null) ? m_polyParam : m_polyTheoParam;
			// An absent or invalid polygon calculator leaves the distance at positive infinity, so
			// only the theoretical body can supply a finite value.
			if (polyParam == null || !polyParam.isValid())
				break;
			dSigned = polyParam.distanceTo(x, y, z);
			break;
			
		default:
			// Measures in local x and y only, ignoring local z, against radius U/2; e.g. a point
			// at local (0.15, 0) with radius 0.1 gives 0.05.
			dSigned = Math.abs( RvAlgoCircle.distanceSignedToCircle(cartesian.getLocalX(x, y, z), cartesian.getLocalY(x, y, z), 0, 0, getCurrentLengthU()/2.0) );
			break;
		}
		
		if (m_theoricBody != null) {
			double dSignedToTheo = m_theoricBody.distanceToSigned_raw(x,y,z);
			if (Math.abs(dSignedToTheo) < Math.abs(dSigned))
				dSigned = dSignedToTheo;
		}
		
		return dSigned;
	}		

	@Override
	public RvBoundingBox getBoundingBox()
	{
		// Union of the theoretical body's box and the calculated contour's box; either part is
		// skipped when absent.
		RvBoundingBox boundingBox = new RvBoundingBox();
		if (m_theoricBody != null)
			boundingBox.add(m_theoricBody.getBoundingBox());
		List<Point3f> calculatedRep = getCalculatedRepresentation();
		if (!RvUtil.isNullOrEmpty(calculatedRep))
			boundingBox.add(RvAlgoPolyline.getBoundingBox(calculatedRep));
		return boundingBox;
	}
	
	@Override
	public List<Point3d> getUtilSurface(Point3d eye) {
		return null;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// specialization
	
	@Override
	public String sourceLocatorName() {
		// Uses the first best visible locator name, then the theoretical locator name, then ""
		// when neither exists.
		return RvUtil.isNullOrEmpty(m_bestVisibleLocatorNames) ? ((m_theoricSourceLocatorName != null) ? m_theoricSourceLocatorName : "") : m_bestVisibleLocatorNames.get(0);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int isAllCompliantOnlyMe_Default() {
		int val;
		// Checks position X, Y, Z, U, V, N and UV in that order and returns the first result that
		// is not 1, so a 0 on X stops the checks at once; 1 is returned only when all seven are 1.
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_X"));
		if (val != 1)
			return val;
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Y"));
		if (val != 1)
			return val;
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Z"));
		if (val != 1)
			return val;

		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_U"));
		if (val != 1)
			return val;

		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_V"));
		if (val != 1)
			return val;

		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_N"));
		if (val != 1)
			return val;

		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_UV"));
		if (val != 1)
			return val;

		return 1;
	}
	
	@Override
	public String isLocalizedString() {
		return super.isLocalizedString();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	// DAC FUNCTIONS
	@Override
	@Deprecated
	public String getEnhancedDetailedFamily() {
		// Precedence: a "fixed point sleeve" type (any letter case) wins, then GRID, then HOLE,
		// then the inherited detailed family.
		String sleeveType = getStringMetadata("sleeveType");

		if (sleeveType != null && "fixed point sleeve".equalsIgnoreCase(sleeveType))
			return "FIXED POINT SLEEVE";
		
		String sGType = getStringMetadata("GType");
		if (RvSleeveItem.GTYPE_GRID.equalsIgnoreCase(sGType))
			return "GRID";
		
		if (RvSleeveItem.GTYPE_HOLE.equalsIgnoreCase(sGType))
			return RvSleeveItem.GTYPE_HOLE;
		
		return detailedFamily();
	}
	
	@Override
	public Date getUniqueRefUpdateDateP() {
		// The current time is reported for the P date only by the P side with real data;
		// getUniqueRefUpdateDateRP does the same for the other side.
		return (realDataAvailable() && isSideP()) ? (new Date()) : null;
	}
	
	@Override
	public Date getUniqueRefUpdateDateRP() {
		return (realDataAvailable() && !isSideP()) ? (new Date()) : null;
	}

	public boolean isSideP() {
		return name().endsWith(RvSleeveItem.suffix_P);
	}
	
	@Override
	protected RvComplianceRequestDUS getRoutedRequest(RvComplianceRequestDUS request) {
		if (request == null)
			return null;

		// Three cases: a key in the routed map is answered only by the non-P sleeve, under the
		// rewritten key; a key in the sided map is answered only by the P side, unchanged; any
		// other key passes through as is. A null result means this sleeve does not answer.
		boolean bIsSideP = isSideP();
		RvComplianceRequestDUS routedRequest = null;
		String routedFieldKey = RvSleeveItem.routedAskedKeyMap.get(request.fieldKey);
		if (routedFieldKey != null) {
			// if we accept RP, we accept ONLY on RP
			// if we accept P, we accept ONLY on P
			routedRequest = (bIsSideP) ? null : new RvComplianceRequestDUS(request.fullAskedKey.replace(request.fieldKey, routedFieldKey));
		}
		else if (RvSleeveItem.sidedAskedKeyMap.containsKey(request.fieldKey)) {
			routedRequest = (bIsSideP) ? request : null;
		}
		else
			routedRequest = request;
		
		return (routedRequest == null) ? null : routedRequest;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public String getUniqueRefWorkflowStatus() {
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		// Joins the P status and the other side's status with " / ", whichever sleeve is asked.
		return (getUniqueRefString(workflowStatus(), (coupledElem != null) ? coupledElem.workflowStatus() : null, isSideP(), " / "));
	}
	

	@Override
	public String getUniqueRefComments() {
		boolean bIsSideP = isSideP();
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		String commentsP = null;
		String commentsRP = null;
		
		// Comments are ordered P first, then the other side, whichever sleeve is asked.
		if (bIsSideP) {
			commentsP = comments();
			commentsRP = (coupledElem != null) ? coupledElem.comments() : null;
		}
		else {
			commentsP = (coupledElem != null) ? coupledElem.comments() : null;
			commentsRP = comments();
		}
		// Both null gives null, both empty gives "". Otherwise non-empty parts are joined with a
		// newline, e.g. "a" and null give "a", and "" and null give "".
		if (commentsP == null && commentsRP == null)
			return null;
		if ("".equals(commentsP) && "".equals(commentsRP))
			return "";
		
		String concatenatedComment = !RvUtil.isNullOrEmpty(commentsP) ? commentsP : "";
		if (!RvUtil.isNullOrEmpty(commentsRP)) {
			if (!RvUtil.isNullOrEmpty(concatenatedComment))
				concatenatedComment += "\n" + commentsRP;
			else
				concatenatedComment = commentsRP;
		}
		return concatenatedComment;
	}
	
	@Override
	public String getUniqueRefLocalGEN() {
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		// Same P-first pairing as the workflow status, with "/" as separator.
		return (getUniqueRefString(localGEN(), (coupledElem != null) ? coupledElem.localGEN() : null, isSideP(), "/"));
	}

	private static String getUniqueRefString(String myStr, String myCoupledStr, boolean bIsSideP, String separator) {
		String statusP = null;
		String statusRP = null;
		
		if (bIsSideP) {
			statusP = myStr;
			statusRP = myCoupledStr;
		}
		else {
			statusP = myCoupledStr;
			statusRP = myStr;
		}
		// Both null gives null and both empty gives "". Otherwise an absent side shows as "?",
		// e.g. P "OK" with a null partner gives "OK / ?" for the status separator.
		if (statusP == null && statusRP == null)
			return null;
		if ("".equals(statusP) && "".equals(statusRP))
			return "";
		if (RvUtil.isNullOrEmpty(statusP))
			statusP = "?";
		if (RvUtil.isNullOrEmpty(statusRP))
			statusRP = "?";
		
		return (statusP + separator + statusRP);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// translation methods
	
	@Override
	@Reflect
	public String type() {
		return "Sleeve";
	}

	@Override
	@Reflect
	public String getTranslatedName() {
		// Fixed point sleeves and grids get their own labels; HOLE and every other family use the
		// sleeve label.
		switch (getEnhancedDetailedFamily()) {
			case "FIXED POINT SLEEVE": return RvTranslation.getString("ItemNames.ttc.FixedPointSleeve");
			case "GRID": return RvTranslation.getString("ItemNames.ttc.Grid");
			case RvSleeveItem.GTYPE_HOLE: return RvTranslation.getString("ItemNames.ttc.Sleeve");
			default: 
		}
		
		return RvTranslation.getString("ItemNames.ttc.Sleeve");
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// fit functions
	
	@Override
	public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager) {
		// Returns null without a theoretical cartesian. The inherited manager must hold an
		// RvAlgoDetectionHelperRectangle2D under "HELPER", and its output and texture paths point
		// to a folder named after the item id inside the DE directory.
		if (m_theoricCartesian == null)
			return null;
		
		RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);
		RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) detectionEntryParamManager.getConfigurationItem("HELPER");
		helper.trustTheoricOrientation = true;
		Path outputDir = Paths.get(m_project.getDE().DEDirectory(), Long.toString(id()));
		helper.algoResultPath = outputDir;
		helper.boundingTextureFnNoExtension = "BoundingTextureImage";
		helper.textureDirectory = outputDir;
		
		// The copy is moved to local z = -N/2, the middle of the body's span [-N, 0]; e.g. N = 0.3
		// puts the search origin 0.15 behind the face.
		RvCartesianSystem centricCartesian = new RvCartesianSystem(m_theoricCartesian); // clone
		centricCartesian.setOrigin(m_theoricCartesian.localToGlobal(0, 0, -0.5 * m_theoricLengthN));
		
		helper.setTheoricCartesian(centricCartesian);
		helper.setSearchCartesian(centricCartesian, getRelatedProject());
		helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_tremie);
		helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_tremie);
		helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_tremie);
		helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_tremie);
		helper.bewareOfHolesWhenSmudging = true;

		// smudge only when the detection uses the image
		helper.smudge = isDetectionUsingImage() ? RvDUS.smudge_sleeves : false; 
		helper.smudgeRange = RvDUS.smudgeRange_sleeves;
		helper.smudgeHoleRatio = RvDUS.smudgeHoleRatio_sleeves;
		helper.smudgeHoleRangeInflator = RvDUS.smudgeHoleRangeInflator_sleeves;
		
		helper.planeSearchInHistogramStrategy = 2;
		
		return detectionEntryParamManager;	
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean initializeRealStructureFromTheoric_DUM()
	{
		// Without a theoretical cartesian or a bounding reference system, nothing is seeded and
		// false is returned.
		if (m_theoricCartesian == null)
			return false;

		RvCartesianSystem referenceCartesian = theoricBoundingCartesian();
		if (referenceCartesian == null)
			return false;
		
		switch (getStringMetadata("GType")) {
		case RvSleeveItem.GTYPE_HOLE:
			m_calculatedVertices = referenceCartesian.getRectangle(0, 0, 0, m_theoricLengthU, m_theoricLengthV);
			break;
		// Circles are seeded with three points 120 degrees apart at radius U/2, exactly what the
		// circumcentre step needs; U = 0.2 gives local points (0.1, 0), (-0.05, 0.087) and (-0.05,
		// -0.087).
		default:
			double r = 0.5 * m_theoricLengthU;
			m_calculatedVertices = new ArrayList<Point3f>();

			// in CCW order!!
			double theta = 0;
			m_calculatedVertices.add( new Point3f(referenceCartesian.localToGlobal(r*Math.cos(theta), r*Math.sin(theta), 0)) );
			theta += 2 * Math.PI / 3.0;
			m_calculatedVertices.add( new Point3f(referenceCartesian.localToGlobal(r*Math.cos(theta), r*Math.sin(theta), 0)) );
			theta += 2 * Math.PI / 3.0;
			m_calculatedVertices.add( new Point3f(referenceCartesian.localToGlobal(r*Math.cos(theta), r*Math.sin(theta), 0)) );			
			break;	
		}

		// The real-data flag must be set before calculateInnerFields, which otherwise returns
		// early. fitToPointCloud then needs the calculated cartesian that this builds, and its
		// outcome does not change the returned true.
		m_realDataAvailable = true;
		calculateInnerFields();
		fitToPointCloud();

		calculateInnerFields();
		m_nbClicks = nbClicksNeededForCreation;
		m_realDataAvailable = true;
		this.setFullyCreated(true); // all vertices are available
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean fitToPointCloud() {
		// Requires real data, a calculated cartesian, a bounding rectangle manager and a loadable
		// bounding-point image; any one absent returns false.
		if (!realDataAvailable())
			return false;
		
		if (m_calculatedCartesian == null)
			return false;
		
		RvBoundingRectangleManager mgrBR = getBoundingRectangleManager();
		if (mgrBR == null)
			return false;
		
		RvCartesianSystem theoBoundingCartesian = theoricBoundingCartesian();
		
		ImageResource pointRes = getBoundingPointResource(0);
		BufferedImage boundingPointBuffer = pointRes.tryToLoadNow();
		
		if (boundingPointBuffer == null)
			return false;
				
		int buffW = boundingPointBuffer.getWidth();
		// Size of one image pixel in data units, e.g. a bounding length of 1.0 over 500 pixels
		// gives 0.002.
		double precisionBuffer = mgrBR.boundingRectangleLengthU / buffW;
		
		List<Point3d> retainedPoints =  null;
		
		switch (getStringMetadata("GType")) {
		case RvSleeveItem.GTYPE_HOLE:
			// Rectangle points are searched in the theoretical size plus the border on every side,
			// e.g. 0.4 by 0.2 with border 0.05 gives 0.5 by 0.3.
			Point2d theoricSizeAroundTheoricCenter = new Point2d(m_theoricLengthU + 2 * RvDUS.fitToPointCloudBorderSize_sleeve, m_theoricLengthV + 2 * RvDUS.fitToPointCloudBorderSize_sleeve);
			Point2d realBorders = null;
			retainedPoints = RvAlgoTexture.getRectanglePoints(boundingPointBuffer, precisionBuffer, theoBoundingCartesian, RvDUS.fitToPointCloudEcartZAccepte, null, theoricSizeAroundTheoricCenter, realBorders);			  
			break;
		default:			
			// Circle points are kept within radius U/2 plus the border; an outer distance of 0
			// sets no inner exclusion ring.
			double insideThisCenteredDistance = 0.5*m_theoricLengthU + RvDUS.fitToPointCloudBorderSize_sleeve;
			double outsideThisCenteredDistance = 0;
			retainedPoints =  RvAlgoTexture.getCirclePoints(boundingPointBuffer, precisionBuffer, theoBoundingCartesian, RvDUS.fitToPointCloudEcartZAccepte, null, insideThisCenteredDistance, outsideThisCenteredDistance);
			break;
		}

		// Filtering -- Depth Normal Algorithm
		if (RvUtil.isNullOrEmpty(retainedPoints)) 
			return false;
		
		RvPointCloudNormalCalculator normalInfo = RvPointCloudNormalCalculator.getLocalNormal(retainedPoints, RvAlgoSettings.nbPtsMinNeededForNormalCalculation, true);
		// The fit is rejected unless the local normal exists and its score is at most 1e-05.
		if ((normalInfo.score > 1e-05) || (normalInfo.normal == null))
			return false;
		
		// we have a good normal -- reprojection
		List<Point3f> calculatedVerticesCorr = new ArrayList<Point3f>();
		// Each vertex is moved along the normal onto the plane through the barycentre. The new
		// list replaces the vertices only after all points succeed, so one failed intersection
		// leaves them untouched.
		for (Point3f P : m_calculatedVertices) {
			Point3d Pcorr = RvUtilGeom.intersectionDroitePlan(normalInfo.barycenter, normalInfo.normal, P, normalInfo.normal);
			if (Pcorr == null)
				return false;
			calculatedVerticesCorr.add(new Point3f(Pcorr));
		}

		m_calculatedVertices = calculatedVerticesCorr;
		this.calculateInnerFields();
		m_nbClicks = nbClicksNeededForCreation;
		m_realDataAvailable = true;
		this.setFullyCreated(true); // all vertices are available
		makeShapeObsolete();
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// mouse manager

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		// Returns -1 when there are no calculated vertices; otherwise hit-tests copies converted
		// to the common coordinate system.
		if (RvUtil.isNullOrEmpty(m_calculatedVertices))
			return -1;
		
		List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
		int hoveredCalculatedVertexIndex = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, calculatedVerticesInCommonSys, null, canvas, distanceThresholdPix);
		return hoveredCalculatedVertexIndex;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// manipulator data and functions

	@Override
	public RvConfigurationManager getCurrentProperties()
	{
		RvConfigurationManager myReference =  super.getCurrentProperties();
		// Deep copies are stored as "PIVOT VERTICES" so moveLive transforms from the drag's
		// starting positions instead of compounding deltas. The selected vertex index is converted
		// from the global index to a calculated vertex index.
		List<Point3f> calculatedVertices = new ArrayList<Point3f>(m_calculatedVertices.size());
		for (Point3f P : m_calculatedVertices)
			calculatedVertices.add(new Point3f(P));
		
		myReference.setConfigurationItem("PIVOT VERTICES", calculatedVertices);
		
		RvPickingItemElements pickedElems = getSelectedElements();
		if (pickedElems != null)
			myReference.setConfigurationItem("SELECTED CALCULATED VERTEX", globalVertexIndexToCalculatedVertexIndex(pickedElems.getVertexIndex()));
		return myReference;
	}
	
	
	@Override
	public void moveLive(RvManipulatorParams params, Mat4d mtxDelta)
	{
		// Does nothing without a matrix, parameters, pivot vertices or an action type.
		if (mtxDelta == null || params == null)
			return;

		@SuppressWarnings("unchecked")
		ArrayList<Point3f> pivotVertices = (ArrayList<Point3f>) params.getReferencePropertyField("PIVOT VERTICES");
		if (pivotVertices == null)
			return;
		
		boolean bSomethingWasDone = false;
		int selectedCalculatedVertex = params.getReferencePropertyInt("SELECTED CALCULATED VERTEX", -1);
		RvPanelMouseEvent me = params.getMouseEvent();
		
		// Holding Shift moves only the selected vertex; without a mouse event all vertices move.
		boolean bApplyToAll = (me == null) ? true : !me.isShiftDown;
		ActionType actionType = params.getActionType();
		if (actionType == null)
			return;
		
		// translation, rotation, scaling
		bSomethingWasDone = applyMatrix(pivotVertices, mtxDelta, selectedCalculatedVertex, -1, bApplyToAll, null, m_calculatedVertices);
		
		if (bSomethingWasDone) {
			makeShapeObsolete();
			calculateInnerFields(); // updates cartesian, representation, etc
			removeFitAlgoData_DUM(); // user has modified data, data calculated by algo is no longer relevant !!
		}
	}
	
	
	private static boolean applyMatrix(List<Point3f> pivotVertices, Mat4d matrixInDataSystem, int selectedVertex, int selectedEdge, boolean bApplyToAll, RvLineEigenVertexManager vertexManagers, List<Point3f> vertices) 
	{
		// Chooses vertex indices, transforms the matching pivot points by the matrix and writes
		// the results into the manager and/or list. The list must already hold every chosen index,
		// because set() replaces in place.
		if (vertexManagers == null && vertices == null)
			return false;
		
		boolean isSomethingSelected = (selectedVertex != -1) || (selectedEdge != -1);
		List<Integer> pointIndicesToMode = new ArrayList<Integer>();
		// Every index is used when bApplyToAll is set or nothing is selected. A selected edge
		// moves its two end vertices, wrapping at the end, e.g. edge 3 of four moves vertices 3
		// and 0.
		if (bApplyToAll || !isSomethingSelected)
			for (int ind=0;ind < pivotVertices.size();ind++)
				pointIndicesToMode.add(ind);
		else {
			if (selectedVertex != -1) {
				int ind = selectedVertex;
				pointIndicesToMode.add(ind);
			}
			else if (selectedEdge != -1) {
				pointIndicesToMode.add(selectedEdge);
				pointIndicesToMode.add((selectedEdge + 1) % pivotVertices.size());
			}
		}
		
		if (RvUtil.isNullOrEmpty(pointIndicesToMode))
			return false;

		for (int i: pointIndicesToMode) {
			Point3d P = RvTransformations.getTransformedPoint(pivotVertices.get(i), matrixInDataSystem);
			if (vertexManagers != null)
				vertexManagers.setVertex(i, P);
			if (vertices != null)
				vertices.set(i, new Point3f(P));
		}
		return true;
	}
	

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		super.readBinarySpecificData(dis, versionId, format);

		String versionTrim = (versionId != null) ? versionId.trim() : "V1.0";
		String version = versionTrim.trim().toLowerCase();
		
		// Derived fields are rebuilt after the inherited read. Any exception is logged at debug
		// level and reported as a false return.
		try {
			processTheoricData_DUM(null);
			calculateInnerFields();
			processFitAlgoData_DUM();
		}
		catch (Exception exc)
		{
			Rvlog.logger.debug(Rvlog.toString(exc));
			return false;
		}

		return true;
	}	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// property functions
	
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		// Adds 14 sleeve columns (centre, two lengths and three axis vectors) to the inherited
		// header map.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();		
		vHeaders.put(SleeveProperty.CENTER_X, "center.x");
		vHeaders.put(SleeveProperty.CENTER_Y, "center.y");
		vHeaders.put(SleeveProperty.CENTER_Z, "center.z");
		vHeaders.put(SleeveProperty.LENGTH_U, "LengthU");
		vHeaders.put(SleeveProperty.LENGTH_V, "LengthV");
		
		vHeaders.put(SleeveProperty.DIR_X_X, "DirX.x");
		vHeaders.put(SleeveProperty.DIR_X_Y, "DirX.y");
		vHeaders.put(SleeveProperty.DIR_X_Z, "DirX.z");
		vHeaders.put(SleeveProperty.DIR_Y_X, "DirY.x");
		vHeaders.put(SleeveProperty.DIR_Y_Y, "DirY.y");
		vHeaders.put(SleeveProperty.DIR_Y_Z, "DirY.z");
		
		vHeaders.put(SleeveProperty.DIR_Z_X, "DirZ.x");
		vHeaders.put(SleeveProperty.DIR_Z_Y, "DirZ.y");
		vHeaders.put(SleeveProperty.DIR_Z_Z, "DirZ.z");
		return vHeaders;
	}
	
	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		Point3f center = null;
		Point3d centerReal = null;		
		Vector3f dirX = null;
		Vector3f dirY = null;
		Vector3f dirZ = null;
		Vector3d dirRealX = null;
		Vector3d dirRealY = null;
		Vector3d dirRealZ = null;
		// Values are exported only when a front calculated cartesian exists. Centre and axes are
		// converted into the current selection's coordinate system, and the lengths are the
		// calculated ones.
		RvCartesianSystem cartesian = getCalculatedCartesian(SIDE_FRONT);
		if (cartesian != null) {
			center = cartesian.origin();
			centerReal = IRvProject.fromProjectDataToDestReal(center.toPoint3d(), getRelatedProject(), RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());
			
			dirX = cartesian.axisX();
			dirY = cartesian.axisY();
			dirZ = cartesian.axisZ();
			dirRealX = IRvProject.fromProjectDataToDestReal(dirX.toVector3d(), getRelatedProject(), RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());
			dirRealY = IRvProject.fromProjectDataToDestReal(dirY.toVector3d(), getRelatedProject(), RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());
			dirRealZ = IRvProject.fromProjectDataToDestReal(dirZ.toVector3d(), getRelatedProject(), RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());
			
			RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_X, centerReal.x, vValues);
			RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_Y, centerReal.y, vValues);
			RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_Z, centerReal.z, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.LENGTH_U, m_calculatedLengthU, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.LENGTH_V, m_calculatedLengthV, vValues);
			
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_X_X, dirRealX.x, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_X_Y, dirRealX.y, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_X_Z, dirRealX.z, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Y_X, dirRealY.x, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Y_Y, dirRealY.y, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Y_Z, dirRealY.z, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Z_X, dirRealZ.x, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Z_Y, dirRealZ.y, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Z_Z, dirRealZ.z, vValues);
		}
		return vValues;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Sleeve properties follow the inherited ones in the stream.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(SleeveProperty.values()));
	}
	
	@Override
	public Object getValue(IProperty prop) {
		// Properties that are not SleeveProperty are delegated to the superclass.
		SleeveProperty propPlate = prop.as(SleeveProperty.class);
		if (propPlate == null)
			return super.getValue(prop);

		switch (propPlate) {
		}
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
		return null;
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		// Properties that are not SleeveProperty are delegated to the superclass.
		SleeveProperty propPlate = prop.as(SleeveProperty.class);
		if (propPlate == null)
			return super.setValueDirect(prop, newValue, bFireEvents);

		switch (propPlate) {
		}
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
		return false;
	}
	
	/**
	 * Each constant stores the TypeField passed to it, returned by getTypeField.
	 */
	public static enum SleeveProperty implements IProperty {
		CENTER_X(TypeField.LENGTH),
		CENTER_Y(TypeField.LENGTH),
		CENTER_Z(TypeField.LENGTH),
		LENGTH_U(TypeField.LENGTH),
		LENGTH_V(TypeField.LENGTH),
		DIR_X_X(TypeField.LENGTH),
		DIR_X_Y(TypeField.LENGTH),
		DIR_X_Z(TypeField.LENGTH),
		DIR_Y_X(TypeField.LENGTH), 
		DIR_Y_Y(TypeField.LENGTH),
		DIR_Y_Z(TypeField.LENGTH),
		DIR_Z_X(TypeField.LENGTH),
		DIR_Z_Y(TypeField.LENGTH),
		DIR_Z_Z(TypeField.LENGTH);

		
		private TypeField m_typeField;
		private SleeveProperty(TypeField typeField) {
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// some more stuff
	
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		// Meshes the calculated contour, or the theoretical one when the calculated contour is
		// null.
		RvPrimIndexedMesh prim = RvGeometryManager.toPrimIndexedMesh(((getCalculatedRepresentation() != null) ? getCalculatedRepresentation() : getTheoricRepresentation()), null, "", null, null);
		return prim;
	}
	
	
	public RvPrimIndexedMesh getBodyPrim()
	{
		// Flat section mesh in the calculated or theoretical system, using the current lengths: a
		// rectangle for HOLE, a circle of radius U/2 otherwise.
		RvCartesianSystem cart = realDataAvailable() ? getCalculatedCartesian(0) : getTheoricCartesian();
		RvPrimIndexedMesh sectionMesh = null;
		switch (getStringMetadata("GType")) {
		case RvSleeveItem.GTYPE_HOLE:
			sectionMesh = RvGeometryManager.getRectangleMesh(cart, getCurrentLengthU(), getCurrentLengthV());
			break;
		default:
			sectionMesh = RvGeometryManager.getCircleMesh(cart, getCurrentLengthU()/2.0);	
			break;
		}
	
		return sectionMesh;
	}

	public RvPrimIndexedMesh getMeshedConeBetweenFaces() {
		// Returns null unless the coupled element is also a sleeve. Both systems are copied, so
		// negating the copy's X axis leaves the partner's own system unchanged.
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		if (!(coupledElem instanceof RvSleeveItem))
			return null;
		
		RvSleeveItem sleeveOther = (RvSleeveItem) coupledElem;
		RvCartesianSystem cart1 =  new RvCartesianSystem(m_calculatedCartesian != null ? m_calculatedCartesian : m_theoricCartesian);
		RvCartesianSystem cart2 =  new RvCartesianSystem(sleeveOther.m_calculatedCartesian != null ? sleeveOther.m_calculatedCartesian : sleeveOther.m_theoricCartesian);
		cart2.negateAxisX();

		RvPrimIndexedMesh prim = null;
		switch (getStringMetadata("GType")) {
		case RvSleeveItem.GTYPE_HOLE:
			// Each end uses its own sleeve's current lengths, so sections of different sizes give
			// a tapered tube.
			prim = RvGeometryManager.getRectangleTubeMesh(cart1, getCurrentLengthU(), getCurrentLengthV(), cart2, sleeveOther.getCurrentLengthU(), sleeveOther.getCurrentLengthV(), false);
			break;

		default:
			prim = RvGeometryManager.getCircleTubeMesh(cart1, getCurrentLengthU()/2.0 , cart2, sleeveOther.getCurrentLengthU()/2.0 , false);
			break;
		}
		return prim;
	}	


	public double getCurrentLengthU() {
		// Calculated length with real data, theoretical length otherwise; the same rule applies to
		// V below.
		return m_realDataAvailable ? m_calculatedLengthU : m_theoricLengthU;
	}

	public double getCurrentLengthV() {
		return m_realDataAvailable ? m_calculatedLengthV : m_theoricLengthV;
	}

	@Override
	public List<Pair<String, String>> getExportProperties(String stype) {
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);

		List<Pair<String, String>> properties = new ArrayList<>();
		
		properties.add(new Pair<String, String>("ECS code", getUniqueReference()));
		String propertyString = "GType";
		properties.add(new Pair<String, String>(propertyString, getStringMetadata(propertyString)));
		propertyString = "Information Source";
		properties.add(new Pair<String, String>(propertyString, getStringMetadata(propertyString)));
		properties.add(new Pair<String, String>("Comments", getUniqueRefComments()));
		// Dimensions are in thousandths, truncated to int, N first, e.g. N = 0.25 and U = 0.5 give
		// "250x500".
		int dimN = (int)(1000.0 * m_theoricLengthN);
		int dimU =  (int)(1000.0 * m_theoricLengthU);
					
		String dimensionsAsNormalizedInfoMilli = dimN+"x"+dimU;
		properties.add(new Pair<String, String>("Dimension", dimensionsAsNormalizedInfoMilli));
		
		String conformance = getStringUniqueRefDACNoUnit("ASK_IF_ALL_COMPLIANT_SHORTSTRING");
		// Conformance is blanked when the requested side lacks real data: this sleeve for "P", the
		// coupled element for "RP".
		if ((!m_realDataAvailable && stype.equals("P")) || (coupledElem != null && !coupledElem.realDataAvailable() && stype.equals("RP")) )
			conformance = "";
		properties.add(new Pair<String, String>("Conformance", conformance));
		
		// "P" reads values from this sleeve and "RP" from the coupled element, with blanks when
		// there is none. "BODY" adds status and slopes only when a slope criterion concerns this
		// element; any other type gets only the common rows.
		switch (stype) {
		case "P":
			properties.add(new Pair<String, String>("Status", workflowStatus()));
			properties.add(new Pair<String, String>("D: X (mm)", getStringUniqueRefDACNoUnit("ASK_D_X_MILLI")));
			properties.add(new Pair<String, String>("D: Y (mm)", getStringUniqueRefDACNoUnit("ASK_D_Y_MILLI")));
			properties.add(new Pair<String, String>("D: Z (mm)", getStringUniqueRefDACNoUnit("ASK_D_Z_MILLI")));
			properties.add(new Pair<String, String>("D: U (mm)", getStringUniqueRefDACNoUnit("ASK_D_U_MILLI")));
			properties.add(new Pair<String, String>("D: V (mm)", getStringUniqueRefDACNoUnit("ASK_D_V_MILLI")));
			properties.add(new Pair<String, String>("D: IR (mm)", getStringUniqueRefDACNoUnit("ASK_D_UV_MILLI")));			
			break;
			
		case "RP":
			properties.add(new Pair<String, String>("Status", (coupledElem != null) ? coupledElem.workflowStatus() : ""));
			properties.add(new Pair<String, String>("DR: X (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_X_MILLI") : ""));
			properties.add(new Pair<String, String>("DR: Y (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_Y_MILLI") : ""));
			properties.add(new Pair<String, String>("DR: Z (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_Z_MILLI") : ""));
			properties.add(new Pair<String, String>("DR: U (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_U_MILLI") : ""));
			properties.add(new Pair<String, String>("DR: V (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_V_MILLI") : ""));
			properties.add(new Pair<String, String>("DR: IR (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_UV_MILLI") : ""));			
			break;

		case "BODY":
			if (RvDUS.criteriaConcernsElement("SLOPE_U_AS_PLANNED", this) || RvDUS.criteriaConcernsElement("SLOPE_V_AS_PLANNED", this)) {
				properties.add(new Pair<String, String>("Status", (getUniqueRefWorkflowStatus())));			
				if (RvDUS.criteriaConcernsElement("SLOPE_U_AS_PLANNED", this))
					properties.add(new Pair<String, String>("Slope U (mm)", getStringUniqueRefDACNoUnit("ASK_SLOPE_U_AS_PLANNED_MILLI")));
				if (RvDUS.criteriaConcernsElement("SLOPE_V_AS_PLANNED", this))
					properties.add(new Pair<String, String>("Slope V (mm)", getStringUniqueRefDACNoUnit("ASK_SLOPE_V_AS_PLANNED_MILLI")));
			}
			return properties;
			
		default:
			break;
		}
		
		return properties;	
	}


	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
		// Rays are tested only against the theoretical body, so null comes back when the item is
		// invalid or no body has been built.
		if (!isValid())
			return null;
	
		IRvMutableSpatialIndexingRecord rec = null;
		if (m_theoricBody != null)
			rec = m_theoricBody.getRayCastedSurfaceElement_raw(eye, dir);
		
		return rec;
	}

}
