package orys.object;

import app.appstate.RvAppState;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.project.RvProject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.PointAttributes;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;

import tuples.Col3f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Points.Point4f;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilModel3D;
import util.orga.RvMessageManager;
import util.pointcloud.RvPointCloudBranchGroup;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import tuples.Points;
import util.graphics.RvGeometryManager;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import java.awt.Composite;
import java.awt.Graphics2D;
import util.graphics.RvUtilJava2D;
import orys.orga.RvComplianceRequestDUS;
import rv3D.Reflect;
import tuples.Vectors;
import util.RvTranslation;
import util.geom.RvUtilGeom;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import algo.detection.RvAlgoDetectionHelperRectangle2D;
import app.site.RvSiteStructurePov;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import orys.orga.RvBoundingRectangleManager;
import pov.RvPov;
import ui.edition.RvEditMode;
import view.gen.RvPanelActionHelper;
import algo.detection.RvAlgoCircle;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvTriangleCalculator;
import java.awt.Component;
import javax.swing.JOptionPane;
import tuples.Points.Point2d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import ui.edition.RvManipulator;
import util.components.dialogs.RvFloatFieldDialog;
import util.logging.Rvlog;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPickRayParam;
import ui.edition.RvManipulatorManager;
import view.gen.RvCanvas3DHelper;
import app.deitem.WriteBinaryParameters;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;
import properties.IProperty;
import rv3D.NotNull;
import tuples.Matrices;
import io.util.RvUtilFormat;
import java.util.stream.Stream;
import properties.TypeField;
import util.geom.RvCoordinateSystem;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/** An itemgeo_dum class which represents a hole : vertical cut opened up at an angle, semicircular
 *  structures, etc. which must traverse the concrete for a technical reason.
 *  Hole item with two types: 1 is a trémie, 2 is a fourreau. Each type keeps front and back vertex
 *  lists, and the fourreau also keeps a center, a radius and a sampled circle for each side.
 */
@SuppressWarnings("serial")
public class RvHoleItem extends RvElementGCItem
{
	/* class id */
	public final static int classId = 3502;

	/** Hole types */
	public static final int TYPE_TREMIE=1;
	public static final int TYPE_FOURREAU=2;

	private static final float manipulatorSizeRatio = 0.15f;

	/** Type of hole that this object represents. Either TYPE_TREMIE or TYPE_FOURREAU.
	 *  Only the value 2 is treated as circular; any other value exports width and height instead of
	 *  a diameter. */
	private int m_holeType = TYPE_TREMIE;
	/**
	 * Returns the stored code as is. The text and binary readers store whatever integer they
	 * parse, so values other than 1 and 2 can reach callers, and several dispatch switches below
	 * then draw or compute nothing for them.
	 */
	public int holeType() { return m_holeType; }

	/**
	 * Neither representation list is provided by this item and both getters return null. The hole
	 * geometry is reached through the per-side vertex lists and the theoric box or cylinder
	 * instead.
	 */
	@Override public List<Point3f> getTheoricRepresentation() { return null; }
	@Override public List<Point3f> getCalculatedRepresentation() { return null;	}
	/**
	 * Hands back the live cartesian objects built by calculateInnerFields, not copies. Both stay
	 * null until that method has run with enough vertices, so callers must handle null even for
	 * SIDE_FRONT or SIDE_BACK.
	 */
	@Override public RvCartesianSystem getCalculatedCartesian(int iSide)
	{
		// Any side other than SIDE_FRONT or SIDE_BACK returns null, so callers must pass one of
		// them.
		switch(iSide)
		{
		case SIDE_FRONT:
			return m_calculatedCartesianFront;
		case SIDE_BACK:
			return m_calculatedCartesianBack;
		default:
			return null;
		}
	}

	/** If the point cloud was processed in order to detect clashes, this member
	 *  holds the number of points from the point cloud found inside the hole.
	 */
	private int m_nbClashPointsInside = 0;
	public int nbClashPointsInside() { return m_nbClashPointsInside; }
	/**
	 * Zero gives an empty string and any other count gives its decimal text, e.g. 12 gives "12".
	 * The count itself is set by the text description loader and is also what nbPoints3DHR
	 * reports.
	 */
	public String nbClashPointsInsideStr() { if(m_nbClashPointsInside==0) return ""; else return String.valueOf(m_nbClashPointsInside); }

	/** This flag lets us know if the point cloud was processed with the goal of detecting clashes or not */
	private boolean m_bClashDetectionProcessed = false;
	public boolean clashDetectionProcessed() { return m_bClashDetectionProcessed; }
	/**
	 * Labels the flag with one of two fixed words, while the text description stores the same flag
	 * as 1 or 0.
	 */
	public String clashDetectionProcessedStr() { if(m_bClashDetectionProcessed) return "PROCESSED"; return "UNPROCESSED"; }

	/** The locator used as the starting point for control measures */
	private String m_srcLocatorNameFront = null;
	private String m_srcLocatorNameBack = null;
	/**
	 * Side 1 selects the front name and any other value selects the back name. The stored name may
	 * still be null before visibility is computed or loaded, and RvUtil.getSecureString receives
	 * it unchanged.
	 */
	@Override public String sourceLocatorName(int side) { return (side==1)?RvUtil.getSecureString(m_srcLocatorNameFront):RvUtil.getSecureString(m_srcLocatorNameBack); }

	/** Best visible locators of each side; the first one is used as source locator when none is set.
	 */
	private ArrayList<String> m_bestVisibleLocatorNamesFront = null;
	/**
	 * A null list means no visibility result has been stored for that side. The text reader turns
	 * "none" into an empty list, while the binary reader leaves the list null when its stored
	 * count is zero, so code reading these lists must handle both null and empty.
	 */
	private ArrayList<String> m_bestVisibleLocatorNamesBack = null;

	/** Theoric group containing shapes used to represent the theoric shape of the hole */
	private RvDEItemGroup m_theoricGroup = null;

	/** Cylinder with the theoric dimensions, used for a fourreau */
	private RvGenericCylinderItem m_theoricCylinder = null;

	/** Box with the theoric dimensions, used for a tremie */
	private RvGenericBoxItem m_theoricBox = null;

	/** Name of the source locator read from the theoric data */
	private String m_theoricSourceLocatorName = null;

	/***************************
	 * CLASH DETECTION
	 **************************/
	/** Points which are identified as intersecting or being too close to the hole object */
	private ArrayList<Point4f> m_clashPoints = null;
	/**
	 * Both constructors allocate the clash list and these boxes empty, so none of them is null
	 * after construction.
	 */
	private RvBoundingBox m_clashPointsBB = null;
	private RvBoundingBox2D m_clashPointsBB2D = null;



	/***************************
	 * POINT CLOUD APPEARANCE
	 **************************/
	/** Appearance used as appearance node component to draw point clouds */
	protected Appearance m_pointCloudAppearance;

	/**
	 * Point sizes for three levels, refilled by synchronizeParametersWithAppState. Index 0 comes
	 * from appState().getPointCloudPointSizeHR() and indexes 1 and 2 from the MR and LR
	 * configuration items; only index 0 is pushed into the point attributes.
	 */
	protected double[] m_pointSizes = new double[3];
	protected Col3f m_basisColor = new Col3f(0.8f,0,0);
	protected double m_gammaCorrection = 1;
	protected boolean m_bEnableAntialiasing = false;
	protected int m_nbPoints3DInShape = 0;		

	/***************************
	 * DISPLAY DATA
	 **************************/
	/** Calculated vertices of each side of the hole.
	 *  Calculated contours may be set to null, and every drawing path checks for that before use.
	 */
	private List<Point3f> m_calculatedVerticesFront = new ArrayList<Point3f>();
	/**
	 * A trémie keeps four vertices per side and a fourreau three.
	 * initializeRealStructureFromTheoric_DUM and vertex dragging replace these list objects
	 * wholesale, so other code should fetch them again rather than keep a reference across those
	 * calls.
	 */
	private List<Point3f> m_calculatedVerticesBack = new ArrayList<Point3f>();

	/** If the calculated shape is circular, the circle will be shown using this circle polyline */
	private List<Point3f> m_calculatedCircleFront = new ArrayList<Point3f>();
	/**
	 * Each circle is the array returned by RvUtilModel3D.getCircle with 90 as its count argument,
	 * wrapped by Arrays.asList. The list is therefore fixed-size: elements can be replaced but not
	 * added or removed. calculateInnerFields_Fourreau regenerates it.
	 */
	private List<Point3f> m_calculatedCircleBack = new ArrayList<Point3f>();

	/** If the theoric shape is circular, the circle will be shown using this circle polyline */
	private List<Point3f> m_theoricCircleFront = new ArrayList<Point3f>();
	/**
	 * processTheoricData_DUM fills these only for a fourreau; for a trémie they stay the empty
	 * lists created here.
	 */
	private List<Point3f> m_theoricCircleBack = new ArrayList<Point3f>();

	/** Calculated center of the hole, if it is circular */
	private Point3f m_calculatedCenterFront = null;
	/**
	 * Only calculateInnerFields_Fourreau sets these, so for a trémie they stay null. drawOverlay
	 * prints a diameter only for a non-trémie hole whose center is set.
	 */
	private Point3f m_calculatedCenterBack = null;

	/** Calculated radius of the hole, if it is circular */
	private double m_calculatedRadiusFront = 0;
	/**
	 * Distance from each side's circumcenter to its vertex 0; during creation, the pivot side's
	 * radius is copied to both sides. Twice this value is the diameter drawn in the overlay,
	 * exported to CSV and preset in the diameter dialog.
	 */
	private double m_calculatedRadiusBack = 0;

	/** Calculated dimensions along local U and V, for each side */
	private double m_calculatedLengthUFront = 0;
	/**
	 * For a trémie with real data, U is the distance from vertex 0 to vertex 1 and V the distance
	 * from vertex 1 to vertex 2 on each side; for a fourreau both equal the diameter. The trémie
	 * creation branch of calculateInnerFields leaves these values unchanged.
	 */
	private double m_calculatedLengthVFront = 0;
	private double m_calculatedLengthUBack = 0;
	private double m_calculatedLengthVBack = 0;

	/** Description of the side pivot used to initially define the tremie */
	private int m_pivotSideUsedForCreation = 1;

	/** Description of the N sens, used to define the orientation of the hole */
	private int m_sensN = 1;

	/** Calculated/Initial cartesian used when computing the shape of the element */
	private RvCartesianSystem m_calculatedCartesianFront = null;
	/**
	 * calculateInnerFields builds new cartesian objects each time it has enough vertices, so a
	 * reference taken earlier keeps the old frame.
	 */
	private RvCartesianSystem m_calculatedCartesianBack = null;

	/** Theoric cartesian used when computing the shape of the element */
	private RvCartesianSystem m_theoricCartesianFront = null;
	/**
	 * processTheoricData_DUM builds these at plus and minus half the theoric N length along the
	 * theoric Z axis, sharing its X and Y axes. They stay null without a theoric cartesian, which
	 * makes complianceUnknownEarlyOut report that side as unknown.
	 */
	private RvCartesianSystem m_theoricCartesianBack = null;

	/***************************
	 * CONSTRUCTOR
	 **************************/
	public RvHoleItem()
	{
		// This path sets no project. m_pointCloudAppearance stays null until setProject runs
		// initializeCustomFields, and synchronizeParametersWithAppState reads that appearance, so
		// setProject has to be called before the item is used.
		super();
		// Marks the item as having a front and a back; setProject sets the flag again after its
		// superclass call.
		m_bIsTwoSided = true;
		
		// The clash containers start empty, not null, in both constructors.
		m_clashPoints = new ArrayList<Point4f>();
		m_clashPointsBB = new RvBoundingBox();
		m_clashPointsBB2D = new RvBoundingBox2D();
	}

	public RvHoleItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
		m_bIsTwoSided = true;
		// Turns off both picking-contributor flags before the project is attached.
		this.setPickingContributor(false, false);
		// Runs the setProject override below, which calls initializeCustomFields, so an item built
		// with this constructor already has its point cloud appearance and override color.
		this.setProject(appState, project);
		
		m_clashPoints = new ArrayList<Point4f>();
		m_clashPointsBB = new RvBoundingBox();
		m_clashPointsBB2D = new RvBoundingBox2D();
	}

	/** Gives the GC item access to its project, then initializes its custom fields.
	 */
	@Override
	public void setProject(RvAppState appState, RvProject project)
	{
		super.setProject(appState, project);
		m_bIsTwoSided = true;
		// Each setProject call rebuilds the point cloud appearance and re-reads the configuration
		// through initializeCustomFields.
		this.initializeCustomFields();
	}

	/** Called after the item's project has been set
	 */
	@Override
	public void initializeCustomFields()
	{
		// The show mode is forced to GLOBAL each time custom fields are initialized.
		this.setShowMode_DUM(RvAppState.ItemShowMode.GLOBAL);
		
		// Each call replaces any earlier Appearance with a new one. Its point attributes start
		// from RvPointCloudBranchGroup's default, and synchronizeParametersWithAppState then edits
		// them in place through getPointAttributes.
		m_pointCloudAppearance = new Appearance();
		m_pointCloudAppearance.setPointAttributes(RvPointCloudBranchGroup.getDefautlPatt());		

		// false: no appearance event is fired while the item is still being initialized.
		synchronizeParametersWithAppState(false);
	}

	/** Called when some parameters defined at the application level might be changed by user interaction and thus might require this object to update.
	 */
	@Override
	public void synchronizeParametersWithAppState(boolean bUpdateAppearance)
	{
		double[] pointSizes = new double [3];
		// The level-0 size comes from the app state; the other sizes and the rendering options
		// come from the configuration manager.
		pointSizes[0] = (double)appState().getPointCloudPointSizeHR();
		
		// These items are cast directly to Double and Integer. A missing entry therefore throws
		// NullPointerException on unboxing, and a value of another type throws ClassCastException,
		// before any field is changed.
		pointSizes[1] = (Double)appState().configurationManager().getConfigurationItem("POINT CLOUD POINT SIZE MR");
		pointSizes[2] = (Double)appState().configurationManager().getConfigurationItem("POINT CLOUD POINT SIZE LR");
		double gammaCorrection = (Double)appState().configurationManager().getConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION");
		int antialiasing = (Integer)appState().configurationManager().getConfigurationItem("POINT CLOUD ANTIALIASING");

		// Fields are written only after every configuration read has succeeded, so a failed read
		// leaves the previous sizes, gamma and antialiasing in place.
		m_pointSizes = new double[3];
		for(int i=0; i<3; i++) m_pointSizes[i] = pointSizes[i];
		m_gammaCorrection = gammaCorrection;
		// Any non-zero configuration value enables antialiasing, e.g. 2 counts as on.
		m_bEnableAntialiasing = (antialiasing!=0);

		// Only the level-0 size and the antialiasing flag reach the point attributes; the gamma
		// correction and the other two sizes are only stored.
		PointAttributes patt = m_pointCloudAppearance.getPointAttributes();
		patt.setPointAntialiasingEnable(m_bEnableAntialiasing);
		patt.setPointSize((float)m_pointSizes[0]);

		// The appearance event fires before the override color is updated, and the color update
		// below fires nothing itself.
		if(bUpdateAppearance)
			fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);

		// Yellow is kept when the overall compliance is neither CRITERIA_COMPLIANT nor
		// CRITERIA_NOT_COMPLIANT; otherwise the color is green or red. Each isAllCompliant call
		// recomputes the result.
		Color basisCol = new Color(255,255,0);
		if(this.isAllCompliant()==CRITERIA_COMPLIANT)
			basisCol = new Color(0,255,0);
		else if(this.isAllCompliant()==CRITERIA_NOT_COMPLIANT)
			basisCol = new Color(255,0,0);
		// With both flags false, the setOverrideColor override in this class fires no
		// APPEARANCE_MODIFIED event for this color change.
		setOverrideColor(basisCol,false,false);
	}

	/** Reads and constructs the theoric representation: source locator, hole type,
	 *  theoric box or cylinder and the cartesian systems of both sides.
	 */
	@Override
	public void processTheoricData_DUM(RvMessageManager messageMgr)
	{
		// The superclass runs first. The rest reads m_theoricDataManager, m_theoricCartesian and
		// the theoric lengths, none of which this class assigns.
		super.processTheoricData_DUM(messageMgr);
		// Without theoric data nothing below runs, so the hole type, theoric shapes and theoric
		// side frames keep their previous values.
		if(m_theoricDataManager==null) return;

		/** If there are no best visible locators, the best visible locator is stored as source
		 *  locator and the item is not drawn by default.
		 */
		if(m_bestVisibleLocatorNames==null)
		{
			// m_bestVisibleLocatorNames is the inherited combined list, not the per-side lists of
			// this class. The returned locator is dereferenced directly, and its name is written
			// back as the SRC LOCATOR NAME read a few lines below.
			RvLocator srcLocator = getBestVisibleLocator(true, false, true);
			m_theoricDataManager.setConfigurationItem("SRC LOCATOR NAME", srcLocator.name());
			setDrawnByDefault_DUM(false);
		}

		/** Read the type of hole */
		m_holeType = TYPE_TREMIE;
		String holeTypeStr = (String)m_theoricDataManager.getConfigurationItem("HOLE TYPE");
		if(holeTypeStr!=null && holeTypeStr.equals("FOURREAU")) m_holeType = TYPE_FOURREAU;

		/** Read the source locator */
		m_theoricSourceLocatorName = (String)m_theoricDataManager.getConfigurationItem("SRC LOCATOR NAME");

		/** If the source locator names are not set, set them to the first nearest locator available */
		if((m_srcLocatorNameFront==null || m_srcLocatorNameFront.isEmpty()) && m_bestVisibleLocatorNamesFront!=null && m_bestVisibleLocatorNamesFront.size()>0)
			m_srcLocatorNameFront = m_bestVisibleLocatorNamesFront.get(0);
		if((m_srcLocatorNameBack==null || m_srcLocatorNameBack.isEmpty()) && m_bestVisibleLocatorNamesBack!=null && m_bestVisibleLocatorNamesBack.size()>0)
			m_srcLocatorNameBack = m_bestVisibleLocatorNamesBack.get(0);

		/** There might be no cartesian defined for this item */
		if(m_theoricCartesian!=null)
		{
			// Each call builds a new group and a new box or cylinder, so repeated processing does
			// not stack shapes in the same group.
			m_theoricGroup = new RvDEItemGroup(null);
			m_theoricGroup.setColor_DUM(Color.YELLOW);

			/** Build the theoric shape and the theoric cartesian systems of both sides */
			switch(m_holeType)
			{
			case TYPE_FOURREAU:
				double dU = RvDUS.fourreauToleranceUV;
				double dN = RvDUS.fourreauToleranceN;
				// The cylinder radius is half the theoric U length, and V plays no part for a
				// fourreau; e.g. U = 0.2 gives radius 0.1.
				double theoricRadius = 0.5 * m_theoricLengthU;
				m_theoricCylinder = new RvGenericCylinderItem();
				m_theoricGroup.linkItemToGroup_DUM(m_theoricCylinder);
				// Axis end points at local z = -N/2 and +N/2 center the cylinder on the theoric
				// origin; N = 0.3 puts them at -0.15 and +0.15.
				Point3d C1 = m_theoricCartesian.localToGlobal(0,0,-m_theoricLengthN/2);
				Point3d C2 = m_theoricCartesian.localToGlobal(0,0, m_theoricLengthN/2);
				m_theoricCylinder.set_DUM(C1, C2, theoricRadius);
				// The cylinder computes its inner fields and is marked fully created before it is
				// used for drawing, distances and bounds.
				m_theoricCylinder.calculateInnerFields();
				m_theoricCylinder.setFullyCreated(true);

				m_theoricCartesianFront = new RvCartesianSystem();
				// The front side frame sits at +N/2 along the theoric Z axis with the theoric X
				// and Y axes. Its circle uses the theoric radius, sampled with 90 as the count
				// argument.
				m_theoricCartesianFront.setOrigin(m_theoricCartesian.localToGlobal(0,0, +0.50*m_theoricLengthN));
				m_theoricCartesianFront.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);
				m_theoricCircleFront = Arrays.asList(RvUtilModel3D.getCircle(m_theoricCartesianFront, 0.5*m_theoricLengthU, 90));

				m_theoricCartesianBack = new RvCartesianSystem();
				// The back frame mirrors the front one at -N/2 and keeps the same axes, not
				// reversed ones.
				m_theoricCartesianBack.setOrigin(m_theoricCartesian.localToGlobal(0,0, -0.50*m_theoricLengthN));
				m_theoricCartesianBack.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);
				m_theoricCircleBack = Arrays.asList(RvUtilModel3D.getCircle(m_theoricCartesianBack, 0.5*m_theoricLengthU, 90));

				break;
			case TYPE_TREMIE:
				dU = RvDUS.tremieToleranceUV;
				dN = RvDUS.tremieToleranceN;

				m_theoricBox = new RvGenericBoxItem();

				m_theoricGroup.linkItemToGroup_DUM(m_theoricBox);

				ArrayList<Point3f> vertices = new ArrayList<Point3f>();
				Point3f P = new Point3f();
				// The base rectangle lies in the back plane z = -N/2, with corners in the order
				// (-U/2,-V/2), (+U/2,-V/2), (+U/2,+V/2), (-U/2,+V/2). E.g. U = 1 and V = 0.5 give
				// x = ±0.5 and y = ±0.25, and set_DUM also receives N.
				m_theoricCartesian.localToGlobal(-0.5*m_theoricLengthU,-0.5*m_theoricLengthV,-m_theoricLengthN/2,P); vertices.add(P);
				P = new Point3f();
				m_theoricCartesian.localToGlobal(+0.5*m_theoricLengthU,-0.5*m_theoricLengthV,-m_theoricLengthN/2,P); vertices.add(P);
				P = new Point3f();
				m_theoricCartesian.localToGlobal(+0.5*m_theoricLengthU,+0.5*m_theoricLengthV,-m_theoricLengthN/2,P); vertices.add(P);
				P = new Point3f();
				m_theoricCartesian.localToGlobal(-0.5*m_theoricLengthU,+0.5*m_theoricLengthV,-m_theoricLengthN/2,P); vertices.add(P);
				m_theoricBox.set_DUM(vertices, m_theoricLengthN);
				// doneCreating_DUM finishes the box once its base and length are set.
				m_theoricBox.doneCreating_DUM();

				// The trémie side frames are built exactly like the fourreau ones, but no theoric
				// circles are made.
				m_theoricCartesianFront = new RvCartesianSystem();
				m_theoricCartesianFront.setOrigin(m_theoricCartesian.localToGlobal(0,0, +0.5*m_theoricLengthN));
				m_theoricCartesianFront.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);

				m_theoricCartesianBack = new RvCartesianSystem();
				m_theoricCartesianBack.setOrigin(m_theoricCartesian.localToGlobal(0,0, -0.5*m_theoricLengthN));
				m_theoricCartesianBack.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);

				break;
			}
		}
	}

	/**
	 * Sets the override color of this object.
	 */
	@Override
	public boolean setOverrideColor(Color col, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels)
	{
		// The superclass is called with both flags false, so bFireEvent has no effect here. Only
		// bFireEventRedrawShapeInPanels fires APPEARANCE_MODIFIED, and the superclass result is
		// returned.
		boolean bChanged = super.setOverrideColor(col, false, false);
		if(bFireEventRedrawShapeInPanels)
			fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
		return bChanged;
	}


	/***************************
	 * CONTROL PANEL DISPLAY
	 **************************/
	/** Adds the shapes of this hole to the given branch group.
	 */
	@Override
	public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG)
	{
		// Draws with RvDUS.displayTheoric and with the arrow, vertex, outline and
		// semi-transparency flags on. The helper chooses between the control panel, POV and 3D
		// view paths from the canvas.
		addShapeToBranchGroup(bg, canvas,
				RvDUS.displayTheoric, true, true, true,false,false,true);
		// The picked-element support shape is added after the hole shapes.
		addPickedElementSupportShapeIfNeeded(bg, canvas);
	}	

	/** Fills the branch group according to the display context: control panel, POV or 3D view.
	 * 
	 * @param bg the branchgroup to which display objects should be added.
	 * @param canvas either a canvas in the 3D view or a POV-ray canvas 
	 * @return always false
	 */
	private boolean addShapeToBranchGroup(BranchGroup bg, RvCanvas3D canvas, boolean bDrawTheoric, boolean bDrawArrow, boolean bDrawVertices, boolean bDrawOutlines, boolean
			bForceAsNotSelectedOrHovered, boolean bForceAsStandardBehavior,boolean bAllowSemiTransparency)
	{
		boolean bSomethingWasDone = false;

		// The panel context, read from the canvas, says whether this is an element control panel
		// and gives the display mode and side.
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);

		if(displayContext.isElementGCPanel())
		{
			int displayMode = displayContext.displayMode;
			int displayModeUp = displayContext.displayModeUp;
			int displaySide = displayContext.displaySide;

			// Only type codes 1 and 2 draw anything in the control panel.
			switch(m_holeType)
			{
			case TYPE_TREMIE:
				addShapeManager_controlPanel_Tremie(bg, canvas, displaySide, displayMode);
				break;
			case TYPE_FOURREAU:
				addShapeManager_controlPanel_Fourreau(bg, canvas, displaySide, displayMode);
				break;
			}
		}

		/** Other contexts: POV or 3D view
		 */
		else
		{
			// Without a canvas or panel the frame type defaults to VIEW3D.
			RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
			if(canvas!=null && canvas.panel()!=null)
				drawingType = canvas.panel().frameType();

			// Frame types other than VIEW3D and POV add nothing.
			switch(drawingType)
			{
			case VIEW3D:
				// The 3D path uses fixed values: theoric drawing per RvDUS.displayTheoric,
				// vertices and outlines on, sides off, no forced status, semi-transparency allowed
				// and a triangle count of 0.
				addShapeToBranchGroup_VIEW3D(bg,canvas,RvDUS.displayTheoric,true,true,false,false,false, true,0);
				break;
			case POV:
				addShapeToBranchGroup_POV(bg,canvas,0);
				break;
			}
		}

		return bSomethingWasDone;
	}

	public void addShapeToBranchGroup_POV(BranchGroup bg, RvCanvas3D canvas, int nbCurrentlyDisplayedTriangles)
	{
		// Types other than 1 and 2 add nothing in the POV view.
		switch(m_holeType)
		{
		case TYPE_TREMIE:
			addShapeToBranchGroup_POV_Tremie(bg,canvas,nbCurrentlyDisplayedTriangles);
			break;
		case TYPE_FOURREAU:
			addShapeToBranchGroup_POV_Fourreau(bg,canvas,nbCurrentlyDisplayedTriangles);
			break;
		}
	}

	public void addShapeToBranchGroup_POV_Tremie(BranchGroup bg, RvCanvas3D canvas, int nbCurrentlyDisplayedTriangles)
	{
		// The theoric box is drawn through its own shape manager, with this hole as owner.
		if(m_theoricBox!=null)
		{
			RvDEItemShapeManager mgrShapeBG = m_theoricBox.createAndFillShapeManager(canvas, this);
			BranchGroup boxShp = mgrShapeBG.itemBranchGroup;
			if(boxShp!=null)
			{
				// Tagging the box branch with this item makes a pick on it resolve to the hole
				// rather than to the box.
				boxShp.setUserData(this);
				bg.addChild(boxShp);
			}
		}

		// canvas.panel() is dereferenced here, so this method needs a non-null canvas.
		boolean isSelected = belongsToCurrentSelection();
		boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
		String behaviorType = getBehaviorType(canvas.panel());

		/** Calculated shape, colored according to its compliance */
		if(m_realDataAvailable)
		{
			// Calculated geometry is drawn only once real data exists. Its style and color follow
			// the overall compliance, and any value other than CRITERIA_COMPLIANT is drawn as not
			// compliant.
			String paramDrawStyle = "CALCULATED NOT COMPLIANT";
			if(this.isAllCompliant()==CRITERIA_COMPLIANT)
				paramDrawStyle = "CALCULATED COMPLIANT";
			// The material color is looked up for the UNSELECTED status; selection and hover are
			// passed separately to each helper call.
			Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED,false,
					paramDrawStyle,null,canvas));

			/** Lines */
			RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesFront, col, paramDrawStyle,true, false, 0,false, canvas, isSelected, isHovered, false, behaviorType);

			/** Vertices */
			RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesFront,col,selectedVertexIndex(),"",isPickable(),true, canvas, isSelected, isHovered, false, behaviorType);

			/** Surface */
			RvDEItemHelper.createSurface(bg, m_calculatedVerticesFront,col,"SURFACE",isPickable(),false, canvas, isSelected, isHovered, false, behaviorType);

			/** Lines */
			RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesBack, col, paramDrawStyle,true, false, 0,false, canvas, isSelected, isHovered, false, behaviorType);

			/** Vertices */
			RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesBack,col,selectedVertexIndex(),"",isPickable(),true, canvas, isSelected, isHovered, false, behaviorType);

			/** Surface */
			RvDEItemHelper.createSurface(bg, m_calculatedVerticesBack,col,"SURFACE",isPickable(),false, canvas, isSelected, isHovered, false, behaviorType);
		}
	}

	public void addShapeToBranchGroup_POV_Fourreau(BranchGroup bg, RvCanvas3D canvas, int nbCurrentlyDisplayedTriangles)
	{
		if(m_theoricCylinder!=null)
		{
			RvDEItemShapeManager mgrShapeBG = m_theoricCylinder.createAndFillShapeManager(canvas, this);
			BranchGroup cylShp = mgrShapeBG.itemBranchGroup;
			if(cylShp!=null)
			{
				cylShp.setUserData(this);
				bg.addChild(cylShp);
			}
		}

		boolean isSelected = belongsToCurrentSelection();
		boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
		String behaviorType = getBehaviorType(canvas.panel());

		/** Calculated shape, colored according to its compliance */
		if(m_realDataAvailable)
		{
			String paramDrawStyle = "CALCULATED NOT COMPLIANT";
			if(this.isAllCompliant()==CRITERIA_COMPLIANT)
				paramDrawStyle = "CALCULATED COMPLIANT";
			Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED,false,
					paramDrawStyle,null,canvas));

			/** Lines and surface */
			if(m_calculatedCircleFront!=null)
			{
				RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleFront, col, paramDrawStyle,true, false, 0,false, canvas, isSelected, isHovered, false, behaviorType);
				RvDEItemHelper.createSurface(bg, m_calculatedCircleFront,col,"SURFACE",isPickable(),false, canvas, isSelected, isHovered, false, behaviorType);
			}

			/** Lines and surface */
			if(m_calculatedCircleBack!=null)
			{
				RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleBack, col, paramDrawStyle,true, false, 0,false, canvas, isSelected, isHovered, false, behaviorType);
				RvDEItemHelper.createSurface(bg, m_calculatedCircleBack,col,"SURFACE",isPickable(),false, canvas, isSelected, isHovered, false, behaviorType);
			}

			/** Vertices */
			if(m_calculatedVerticesFront!=null)
			{
				RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesFront,col,selectedVertexIndex(),"",isPickable(),true, canvas, isSelected, isHovered, false, behaviorType);
			}

			/** Vertices */
			if(m_calculatedVerticesBack!=null)
			{
				RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesBack,col,selectedVertexIndex(),"",isPickable(),true, canvas, isSelected, isHovered, false, behaviorType);
			}
		}
	}

	/** Puts geometry into a 3D branch group, using the tremie or fourreau variant according to the hole type.
	 *
	 * @param bg the branchgroup to which display objects should be added.
	 * @param canvas either a canvas in the 3D view or a POV-ray canvas 
	 * @return the result of the variant, false for an unknown hole type
	 */
	public boolean addShapeToBranchGroup_VIEW3D(BranchGroup bg, RvCanvas3D canvas, boolean bDrawTheoric, boolean bDrawVertices, boolean bDrawOutlines,
			boolean bDrawSides,boolean bForceAsNotSelectedOrHovered,boolean bForceAsStandardBehavior,boolean bAllowSemiTransparency,int nbCurrentlyDisplayedTriangles)
	{
		// Type codes other than 1 and 2 draw nothing and return false.
		switch(m_holeType)
		{
		case TYPE_TREMIE:
			return addShapeToBranchGroup_VIEW3D_Tremie(bg,canvas,bDrawTheoric,bDrawVertices,bDrawOutlines,bDrawSides,bForceAsNotSelectedOrHovered,
					bForceAsStandardBehavior,bAllowSemiTransparency,nbCurrentlyDisplayedTriangles);
		case TYPE_FOURREAU:
			return addShapeToBranchGroup_VIEW3D_Fourreau(bg,canvas,bDrawTheoric,bDrawVertices,bDrawOutlines,bDrawSides,bForceAsNotSelectedOrHovered,
					bForceAsStandardBehavior,bAllowSemiTransparency,nbCurrentlyDisplayedTriangles);
		default:
			return false;
		}
	}
    
    public boolean		addShapeToBranchGroup_VIEW3D_Fourreau(BranchGroup bg,
                                        RvCanvas3D canvas,
                                        boolean              bDrawTheoric,
                                        boolean              bDrawVertices,
                                        boolean              bDrawOutlines,
                                        boolean              bDrawSides,
                                        boolean              bForceAsNotSelectedOrHovered,
                                        boolean              bForceAsStandardBehavior,
                                        boolean              bAllowSemiTransparency,
                                        int                  nbCurrentlyDisplayedTriangles )
    {
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null)
            drawingType = canvas.panel().frameType();

        String      paramDrawStyle = "CALCULATED NOT COMPLIANT";
        if (isAllCompliant() == CRITERIA_COMPLIANT) paramDrawStyle = "CALCULATED COMPLIANT";

        // bForceAsNotSelectedOrHovered draws the item as if it were neither selected nor hovered,
        // whatever its real state.
        boolean     isSelected = (bForceAsNotSelectedOrHovered ? false : belongsToCurrentSelection());
        boolean     isHovered = (bForceAsNotSelectedOrHovered ? false : isHoveredOrBelongsToHoveredAssembly());

        // Forcing standard behavior uses an empty behavior type. Otherwise canvas.panel() is
        // dereferenced, so canvas must not be null.
        String      behaviorType = (bForceAsStandardBehavior ? "" : getBehaviorType(canvas.panel()));

        // Selected wins over hovered; e.g. an item that is both selected and hovered gets
        // SELECTED, which drives the cap appearances below.
        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected) status = RvAppState.ElementStatus.SELECTED;
        else if (isHovered) status = RvAppState.ElementStatus.HOVERED;


        boolean         bSomethingWasDone = false;
        // The theoric cylinder is drawn only when requested and only if processTheoricData_DUM
        // built it.
        if (bDrawTheoric && m_theoricCylinder != null)
            {
        RvDEItemShapeManager	mgrShapeBG = m_theoricCylinder.createAndFillShapeManager(canvas, this);
        BranchGroup         cylShp = mgrShapeBG.itemBranchGroup;
        if (cylShp != null)
            {
            cylShp.setUserData( this  );		// Assure qu'on pourra remonter jusqu'à l'objet
            bg.addChild( cylShp );
            bSomethingWasDone = true;
            }
            }

        if (m_realDataAvailable)
            {
            // The outline color comes from the UNSELECTED material for the compliance style; the
            // status only changes the cap appearance.
            final Color col = RvDisplay3DManager.getColor( RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED, false, paramDrawStyle, null, canvas) );
                    
            if (m_calculatedCircleFront != null)
                {
                if (bDrawOutlines)
                    {
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleFront, col, paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
                    bSomethingWasDone = true;
                    }
                
                // Triangulating a cap needs at least three points. The front cap is built with
                // false as the last argument and the back cap with true.
                if (m_calculatedCircleFront.size() >= 3)
                    {
                    Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, col, canvas, bAllowSemiTransparency);
                    GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedCircleFront, 0.0,0.0,0.0, false);
                    Shape3D             shp = new Shape3D();
                    // ALLOW_GEOMETRY_READ lets the geometry be read after the shape is live, and
                    // the user data ties the shape back to this hole.
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild( shp );
                    bSomethingWasDone = true;
                    }
                }
            if (m_calculatedCircleBack != null)
                {
                if (bDrawOutlines)
                    {
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleBack, col, paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
                    bSomethingWasDone = true;
                    }

                if (m_calculatedCircleBack.size() >= 3)
                    {
                    Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, col, canvas, bAllowSemiTransparency);
                    GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedCircleBack, 0.0,0.0,0.0, true);
                    Shape3D             shp = new Shape3D();
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild( shp );
                    bSomethingWasDone = true;
                    }
                }
            
            // Side walls need both circles with three or more points. One quad is made per sample:
            // front i, front i+1, back i+1, back i, wrapping at the end, so sample 89 of 90 joins
            // sample 0. The back index is taken modulo the front size, so both circles must have
            // the same count, as they do when both come from getCircle with 90.
            if (bDrawSides && m_calculatedCircleFront != null && m_calculatedCircleFront.size() >= 3 && m_calculatedCircleBack != null && m_calculatedCircleBack.size() >= 3)
                {
                for (int i=0; i<m_calculatedCircleFront.size(); i++)
                    {
                    ArrayList<Points.Point3f>  lstSide = new ArrayList<>();
                    lstSide.add(m_calculatedCircleFront.get(i));
                    lstSide.add(m_calculatedCircleFront.get((i+1)%m_calculatedCircleFront.size()));
                    lstSide.add(m_calculatedCircleBack.get((i+1)%m_calculatedCircleFront.size()));
                    lstSide.add(m_calculatedCircleBack.get(i));
                    
                    // Walls use the SURFACE style in white, unlike the caps, which use the
                    // compliance color.
                    Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, "SURFACE", behaviorType, false, null, Color.WHITE, canvas, bAllowSemiTransparency);
                    GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(lstSide);
                    Shape3D             shp = new Shape3D();
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild( shp );
                    }
                // The flag is set once after the loop, so the method returns true whenever walls
                // were requested and could be built.
                bSomethingWasDone = true;
                }

            
            // The defining vertices are drawn only when bDrawVertices is set, and each side is
            // checked for null separately.
            if (m_calculatedVerticesFront != null && bDrawVertices)
                {
                RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesFront,col, selectedVertexIndex(), "", isPickable(), true, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
                }
            if (m_calculatedVerticesBack != null && bDrawVertices)
                {
                RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesBack,col, selectedVertexIndex(), "", isPickable(), true, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
                }
            }
        return bSomethingWasDone;
    }
    
    public boolean		addShapeToBranchGroup_VIEW3D_Tremie(BranchGroup bg,
                                        RvCanvas3D canvas,
                                        boolean              bDrawTheoric,
                                        boolean              bDrawVertices,
                                        boolean              bDrawOutlines,
                                        boolean              bDrawSides,
                                        boolean              bForceAsNotSelectedOrHovered,
                                        boolean              bForceAsStandardBehavior,
                                        boolean              bAllowSemiTransparency,
                                        int                  nbCurrentlyDisplayedTriangles )
    {
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null)
            drawingType = canvas.panel().frameType();

        String      paramDrawStyle = "CALCULATED NOT COMPLIANT";
        if (isAllCompliant() == CRITERIA_COMPLIANT) paramDrawStyle = "CALCULATED COMPLIANT";

        boolean     isSelected = (bForceAsNotSelectedOrHovered ? false : belongsToCurrentSelection());
        boolean     isHovered = (bForceAsNotSelectedOrHovered ? false : isHoveredOrBelongsToHoveredAssembly());

        String      behaviorType = (bForceAsStandardBehavior ? "" : getBehaviorType(canvas.panel()));

        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected) status = RvAppState.ElementStatus.SELECTED;
        else if (isHovered) status = RvAppState.ElementStatus.HOVERED;
        
        
        boolean         bSomethingWasDone = false;
        // Follows the same sequence as the fourreau version, with the calculated vertex
        // quadrilaterals in place of the sampled circles.
        if (bDrawTheoric && m_theoricBox != null)
            {
        RvDEItemShapeManager	mgrShapeBG = m_theoricBox.createAndFillShapeManager(canvas, this);
        BranchGroup         boxShp = mgrShapeBG.itemBranchGroup;
        if (boxShp != null)
            {
            boxShp.setUserData( this  );		// Assure qu'on pourra remonter jusqu'à l'objet
            bg.addChild( boxShp );
            bSomethingWasDone = true;
            }
            }

        if (m_realDataAvailable)
            {
            final Color col = RvDisplay3DManager.getColor( RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED, false, paramDrawStyle, null, canvas) );
                    
            // Outlines and caps have separate conditions, so a cap is drawn for three or more
            // vertices even when outlines are off.
            if (bDrawOutlines && m_calculatedVerticesFront != null)
                {
                RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesFront, col, paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
                }

            if (m_calculatedVerticesFront != null && m_calculatedVerticesFront.size() >= 3)
                {
                Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, col, canvas, bAllowSemiTransparency);
                GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedVerticesFront, 0.0,0.0,0.0, false);
                Shape3D             shp = new Shape3D();
                shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                shp.setUserData(this);
                shp.setPickable(isPickable());
                shp.setAppearance(app1);
                shp.setGeometry(ga);
                bg.addChild( shp );
                bSomethingWasDone = true;
                }

            
            if (bDrawOutlines && m_calculatedVerticesBack != null)
                {
                RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesBack, col, paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
                }
            if (m_calculatedVerticesBack != null && m_calculatedVerticesBack.size() >= 3)
                {
                Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, col, canvas, bAllowSemiTransparency);
                // The back cap is triangulated with true as last argument, the front one with
                // false.
                GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedVerticesBack, 0.0,0.0,0.0, true);
                Shape3D             shp = new Shape3D();
                shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                shp.setUserData(this);
                shp.setPickable(isPickable());
                shp.setAppearance(app1);
                shp.setGeometry(ga);
                bg.addChild( shp );
                bSomethingWasDone = true;
                }

            
            // One wall is built per edge, so four vertices per side give four walls, with edge 3
            // wrapping to vertex 0. Each side uses its own size for the modulo, so the front and
            // back lists must have equal lengths for the back index to stay in range.
            if (bDrawSides && m_calculatedVerticesFront != null && m_calculatedVerticesFront.size() >= 3 && m_calculatedVerticesBack != null && m_calculatedVerticesBack.size() >= 3)
                {
                for (int i=0; i<m_calculatedVerticesFront.size(); i++)
                    {
                    ArrayList<Points.Point3f>  lstSide = new ArrayList<>();
                    lstSide.add(m_calculatedVerticesFront.get(i));
                    lstSide.add(m_calculatedVerticesFront.get((i+1)%m_calculatedVerticesFront.size()));
                    lstSide.add(m_calculatedVerticesBack.get((i+1)%m_calculatedVerticesBack.size()));
                    lstSide.add(m_calculatedVerticesBack.get(i));
                    
                    Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, "SURFACE", behaviorType, false, null, Color.WHITE, canvas, bAllowSemiTransparency);
                    GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(lstSide);
                    Shape3D             shp = new Shape3D();
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild( shp );
                    }

                bSomethingWasDone = true;
                }
            }
        return bSomethingWasDone;
        }

    /**
     * Draws one side of a trémie in the element control panel, or both sides in display mode 2,
     * using the basis color for both theoric and calculated contours.
     */
    private void addShapeManager_controlPanel_Tremie(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode)
        {
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null)
            drawingType = canvas.panel().frameType();

        // Mode 2 judges compliance over both sides; other modes judge only the displayed side.
        String      paramDrawStyle = "CALCULATED NOT COMPLIANT";
        switch (displayMode)
            {
            case 2 : if (isAllCompliant()==CRITERIA_COMPLIANT) paramDrawStyle = "CALCULATED COMPLIANT"; break;
            default : if (isAllCompliant(iSide)==CRITERIA_COMPLIANT) paramDrawStyle = "CALCULATED COMPLIANT"; break;
            }

        boolean     isSelected = belongsToCurrentSelection();
        boolean     isHovered = isHoveredOrBelongsToHoveredAssembly();
        
        // Mode 2 highlights no vertex; other modes use the currently selected vertex index.
        boolean     bDisplayBothSides = false;
        int         selectedVertexIndex = -1;

        // Mode 2 : both sides are displayed, no vertex selection
        switch (displayMode)
            {
            case 2 : bDisplayBothSides = true; selectedVertexIndex = -1; break;
            default : selectedVertexIndex = selectedVertexIndex(); break;
            }
        
        
        List<Points.Point3f>    calculatedVerticesSide = null;
        int              sign = 1;
        List<Points.Point3f>    calculatedVerticesOpposite = null;
        int              signOpposite = -1;
        // Side 1 selects the front list with sign -1 and any other side selects the back list with
        // sign 1. The opposite face takes the other list and the negated sign.
        switch (iSide)
            {
            case 1 : calculatedVerticesSide = m_calculatedVerticesFront; sign = -1; calculatedVerticesOpposite = m_calculatedVerticesBack; signOpposite = -sign; break;
            default: calculatedVerticesSide = m_calculatedVerticesBack; sign = 1; calculatedVerticesOpposite = m_calculatedVerticesFront; signOpposite = -sign; break;
            }
        
        
        String              behaviorType = getBehaviorType(canvas.panel());
        if (RvDUS.displayTheoric)
            {
            if (displayMode == 2)
                {
                String drawStyle = "THEORIC CONTOUR";
                boolean bOnlyIfSelectedOrHovered = false;
                // A selected or hovered item switches to the selected contour style and sets
                // bOnlyIfSelectedOrHovered.
                if (isSelected || isHovered) {drawStyle = "THEORIC CONTOUR+SELECTED"; bOnlyIfSelectedOrHovered=true;}

                ArrayList<Points.Point3f>  theoricVertices = new ArrayList<>();
                Points.Point3f     P = new Points.Point3f();
                // Theoric corners lie on the plane z = -sign·N/2, with x flipped by sign. For side
                // 1 (sign -1) with U = 1, V = 0.5 and N = 0.3 they are (-0.5,-0.25,0.15),
                // (0.5,-0.25,0.15), (0.5,0.25,0.15) and (-0.5,0.25,0.15), on the front plane.
                m_theoricCartesian.localToGlobal( sign*0.5*m_theoricLengthU    ,        -0.5*m_theoricLengthV   ,       -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -sign*0.5*m_theoricLengthU    ,       -0.5*m_theoricLengthV   ,        -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -sign*0.5*m_theoricLengthU    ,       0.5*m_theoricLengthV   ,       -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( sign*0.5*m_theoricLengthU    ,        0.5*m_theoricLengthV   ,      -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, getBasisColor(), drawStyle, true, false, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);

                List<Points.Point3f>  theoricVerticesOpposite = new ArrayList<>();
                P = new Points.Point3f();
                // The opposite face uses signOpposite both for the x flip and for the plane, so
                // its corners land on the other theoric plane.
                m_theoricCartesian.localToGlobal( signOpposite*0.5*m_theoricLengthU    ,        -0.5*m_theoricLengthV   ,       -signOpposite*m_theoricLengthN/2.0 , P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -signOpposite*0.5*m_theoricLengthU    ,       -0.5*m_theoricLengthV   ,        -signOpposite*m_theoricLengthN/2.0 , P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -signOpposite*0.5*m_theoricLengthU    ,       0.5*m_theoricLengthV   ,       -signOpposite*m_theoricLengthN/2.0 , P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( signOpposite*0.5*m_theoricLengthU    ,        0.5*m_theoricLengthV   ,      -signOpposite*m_theoricLengthN/2.0 , P);
                theoricVerticesOpposite.add(P);
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVerticesOpposite, getBasisColor(), drawStyle, true, false, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);

                // Four segments join corner i of the displayed face to corner i of the opposite
                // face, linking the two theoric contours.
                for (int i=0;i<4; i++)
                    {
                    List<Points.Point3f>  segment = new ArrayList<>();
                    segment.add(theoricVertices.get(i));
                    segment.add(theoricVerticesOpposite.get(i));
                    RvDEItemHelper.createLinesAsLineArray(bg, segment, getBasisColor(), drawStyle, true, false, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);
                    }
                }
            else
                {
                // Modes other than 2 draw the theoric contour of the displayed side only.
                String drawStyle = "THEORIC CONTOUR";
                boolean bOnlyIfSelectedOrHovered = false;
                if (isSelected || isHovered) {drawStyle = "THEORIC CONTOUR+SELECTED"; bOnlyIfSelectedOrHovered=true;}

                ArrayList<Points.Point3f>  theoricVertices = new ArrayList<>();
                Points.Point3f     P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( sign*0.5*m_theoricLengthU    ,        -0.5*m_theoricLengthV   ,       -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -sign*0.5*m_theoricLengthU    ,       -0.5*m_theoricLengthV   ,        -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -sign*0.5*m_theoricLengthU    ,       0.5*m_theoricLengthV   ,       -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( sign*0.5*m_theoricLengthU    ,        0.5*m_theoricLengthV   ,      -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, getBasisColor(), drawStyle, true, false, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);


                if (bDisplayBothSides)
                    {
                    List<Points.Point3f>  theoricVerticesOpposite = new ArrayList<>();
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal( signOpposite*0.5*m_theoricLengthU    ,        -0.5*m_theoricLengthV   ,       -signOpposite*m_theoricLengthN/2.0 , P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal( -signOpposite*0.5*m_theoricLengthU    ,       -0.5*m_theoricLengthV   ,        -signOpposite*m_theoricLengthN/2.0 , P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal( -signOpposite*0.5*m_theoricLengthU    ,       0.5*m_theoricLengthV   ,       -signOpposite*m_theoricLengthN/2.0 , P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal( signOpposite*0.5*m_theoricLengthU    ,        0.5*m_theoricLengthV   ,      -signOpposite*m_theoricLengthN/2.0 , P);
                    theoricVerticesOpposite.add(P);
                    RvDEItemHelper.createLinesAsLineArray(bg, theoricVerticesOpposite, getBasisColor(), drawStyle, true, false, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);

                    }
                }
            }
        // The calculated contour and surface of the displayed side use the compliance style with
        // the basis color.
        if (!RvUtil.isNullOrEmpty(calculatedVerticesSide))
            {
            RvDEItemHelper.createLinesAsLineArray(bg, calculatedVerticesSide, getBasisColor(), paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
            RvDEItemHelper.createSurface(bg, calculatedVerticesSide, getBasisColor(), "SURFACE", isPickable(), false, canvas, isSelected, isHovered, false, behaviorType);
            }
        // The opposite calculated side is added only in mode 2.
        if (displayMode == 2 && !RvUtil.isNullOrEmpty(calculatedVerticesOpposite))
            {
            RvDEItemHelper.createLinesAsLineArray(bg, calculatedVerticesOpposite, getBasisColor(), paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
            RvDEItemHelper.createSurface(bg, calculatedVerticesOpposite, getBasisColor(), "SURFACE", isPickable(), false, canvas, isSelected, isHovered, false, behaviorType);
            }
        }
	
	
	
	
	/**
	 * Draws the fourreau circles for the element control panel: first the theoric circles, then
	 * the calculated circle of the displayed side and, in mode 2, that of the opposite side, all
	 * in the basis color.
	 */
	private void addShapeManager_controlPanel_Fourreau(BranchGroup scene, RvCanvas3D canvas, int iSide, int displayMode)
	{		
		RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
		if (canvas != null)
			if (canvas.panel() != null)
				drawingType = canvas.panel().frameType();

		String paramDrawStyle = "CALCULATED NOT COMPLIANT";
		// The compliance style is judged over both sides in mode 2 and per side otherwise, as for
		// the trémie.
		switch (displayMode)
		{
			case 2:
				if (isAllCompliant() == CRITERIA_COMPLIANT)
					paramDrawStyle = "CALCULATED COMPLIANT";
				break;
			default:
				if (isAllCompliant(iSide) == CRITERIA_COMPLIANT)
					paramDrawStyle = "CALCULATED COMPLIANT";
				break;
		}
		
		String drawStyle = "THEORIC CONTOUR";
		boolean bOnlyIfSelectedOrHovered = false;
		boolean isSelected = belongsToCurrentSelection();
		boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
		if (isSelected || isHovered)
		{
			drawStyle = "THEORIC CONTOUR+SELECTED";
			bOnlyIfSelectedOrHovered = true;
		}
		
		List<Points.Point3f> theoricCircle = null;
		List<Points.Point3f> calculatedCircle = null;

		List<Points.Point3f> calculatedCircleOpposite = null;
		
		// Sides other than 1 and 2 leave all three lists null, so only the mode-2 theoric circles
		// can then be drawn.
		switch (iSide)
		{
	    	case 1:
	    	{
	    		theoricCircle = m_theoricCircleFront;
	    		calculatedCircle = m_calculatedCircleFront;
	    		calculatedCircleOpposite = m_calculatedCircleBack;
	    	} break;
	    	case 2:
	    	{
	    		theoricCircle = m_theoricCircleBack;
	    		calculatedCircle = m_calculatedCircleBack;
	    		calculatedCircleOpposite = m_calculatedCircleFront;
	    	} break;
		}
		
		// This call needs a non-null canvas.
		String behaviorType = getBehaviorType(canvas.panel());
				
		if (RvDUS.displayTheoric)
		{
			if (displayMode == 2)
			{
				// Mode 2 draws both theoric circles straight from the fields; other modes draw
				// only the displayed side's circle.
				if (m_theoricCircleFront != null)
					RvDEItemHelper.createLinesAsLineArray(scene, m_theoricCircleFront,
							getBasisColor(), drawStyle, true, false, 0.0F, bOnlyIfSelectedOrHovered, canvas, 
							isSelected, isHovered, false, behaviorType);
				
				if (m_theoricCircleBack != null)
					RvDEItemHelper.createLinesAsLineArray(scene, m_theoricCircleBack,
							getBasisColor(), drawStyle, true, false, 0.0F, bOnlyIfSelectedOrHovered, canvas, 
							isSelected, isHovered, false, behaviorType);
			}
			else if (theoricCircle != null)
				RvDEItemHelper.createLinesAsLineArray(scene, theoricCircle,
						getBasisColor(), drawStyle, true, false, 0.0F, bOnlyIfSelectedOrHovered, canvas, 
						isSelected, isHovered, false, behaviorType);
		}

		// Calculated circles get no surface in this panel, only outlines in the compliance style.
		if (!RvUtil.isNullOrEmpty(calculatedCircle))
		{
			RvDEItemHelper.createLinesAsLineArray(scene, calculatedCircle,
					getBasisColor(), paramDrawStyle, true, false, 0.0F, false, canvas, 
					isSelected, isHovered, false, behaviorType);
		}
		if ((displayMode == 2) && !RvUtil.isNullOrEmpty(calculatedCircleOpposite))
		{
			RvDEItemHelper.createLinesAsLineArray(scene, calculatedCircleOpposite,
					getBasisColor(), paramDrawStyle, true, false, 0.0F, false, canvas, 
					isSelected, isHovered, false, behaviorType);
		}
		

	}
	
	
	
	
	/**
	 * Draws 2D vertex markers and either edge lengths or the diameter over the element control
	 * panel, then the base overlay in every context.
	 */
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		RvSelectionManager.getCurrent();
		// The selected-vertex color is derived once from the basis color and shared by all markers
		// below.
		Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(),  null, canvas);

		


		RvEditContextManager.getCurrent();
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
		int displayMode = displayContext.displayMode;
		int displaySide = displayContext.displaySide;
		// Everything except the base overlay is drawn only inside an element control panel.
		boolean bDoSomething =  displayContext.isElementGCPanel();
		
		if (bDoSomething)
		{
			List<Points.Point3f> calculatedVerticesSide = null;
			List<Points.Point3f> calculatedVerticesOpposite = null;
			Points.Point3f calculatedCenterSide = null;
			Points.Point3f calculatedCenterOpposite = null;
			double calculatedRadiusSide = 0.;
			double calculatedRadiusOpposite = 0.;
			// Side 1 shows the front as main side; any other side value shows the back, with the
			// front as opposite.
			switch (displaySide)
			{
		    	case 1:
		    	{
		    		calculatedVerticesSide = m_calculatedVerticesFront;
		    		calculatedVerticesOpposite = m_calculatedVerticesBack;
		    		calculatedCenterSide = m_calculatedCenterFront;
		    		calculatedCenterOpposite = m_calculatedCenterBack;
		    		calculatedRadiusSide = m_calculatedRadiusFront;
		    		calculatedRadiusOpposite = m_calculatedRadiusBack;
		    	} break;
		    	default:
		    	{
		    		calculatedVerticesSide = m_calculatedVerticesBack;
		    		calculatedVerticesOpposite = m_calculatedVerticesFront;
		    		calculatedCenterSide = m_calculatedCenterBack;
		    		calculatedCenterOpposite = m_calculatedCenterFront;
		    		calculatedRadiusSide = m_calculatedRadiusBack;
		    		calculatedRadiusOpposite = m_calculatedRadiusFront;
		    	} break;
			}
			
			// Nothing side-specific is drawn while the displayed side has no vertex list.
			if (calculatedVerticesSide != null)
			{

				// Vertices and centers are copied into the common system before the Java2D helpers
				// project them onto the canvas.
				List<Points.Point3d> calculatedVerticesSideInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesSide);
				List<Points.Point3d> calculatedVerticesOppositeInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesOpposite);
				Points.Point3d calculatedCenterSideInCommonSys = IRvProject.data2Common(calculatedCenterSide, getRelatedProject());
				Points.Point3d calculatedCenterOppositeInCommonSys = IRvProject.data2Common(calculatedCenterOpposite, getRelatedProject());

				// The selected vertex is mapped to a per-side index by modulo whichever side it
				// belongs to; e.g. with four vertices per side, global index 6 becomes 2, so the
				// same position is highlighted.
				int selectedVertexSideIndex = -1;
				int selectedVertexIndexConcernedSide = concernedSide(selectedVertexIndex());
				if (selectedVertexIndexConcernedSide == displaySide)
				{
					selectedVertexSideIndex = globalVertexIndexToSideVertexIndex(selectedVertexIndex());
				}
				else
				{
					selectedVertexSideIndex = globalVertexIndexToSideVertexIndex(selectedVertexIndex());
				}
				
				for (int i = 0 ; i < calculatedVerticesSide.size() ; i++)
				{
					// The selected vertex is drawn at size 12 with the selected fill, the others
					// at size 6.
					int overlayVertexSize = (i != selectedVertexSideIndex)?
							6
							:
							12;
					
					Composite fillComposite = (i != selectedVertexSideIndex)?
							RvDisplay3DManager.fillComposite
							:
							RvDisplay3DManager.fillCompositeSelected;

					// For a fourreau the last vertex (index 2 of 3) is drawn as a square and the
					// others as circles. This matches the editing rule in which vertex 2 moves
					// alone while the other vertices drag the whole circle; the default label
					// falls into the circle case.
					String shapeType = 
							(i == (calculatedVerticesSide.size() - 1)) && (m_holeType == 2)?
									"SQUARE"
									:
									"CIRCLE";
							
					switch (shapeType)
					{						
						default:
						case "CIRCLE":
						{
							RvUtilJava2D.drawCircleVertex(
									calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw,
									getBasisColor(), colSelected,
									true, true, fillComposite, false);
						} break;
						case "SQUARE":
						{

							RvUtilJava2D.drawSquareVertex(calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw,
									getBasisColor(), colSelected,
									true, true, fillComposite, false);
						} break;
						
					}
				}
				
				
				// A trémie labels each edge length from vertex i to vertex i+1, with vertex 3
				// wrapping to 0; the 0.01 argument is passed straight to drawDistanceInfo.
				if (m_holeType == 1)
				{
					for (int i = 0 ; i < calculatedVerticesSide.size() ; i++)
					{
						RvUtilJava2D.drawDistanceInfo(
								calculatedVerticesSideInCommonSys.get(i),
								calculatedVerticesSideInCommonSys.get((i+1) % calculatedVerticesSide.size()),
								0.01, Color.white, canvas, draw);
					}
				}
				else if (calculatedCenterSide != null)
				{
					// Other types label the diameter at the center as twice the radius with three
					// decimals, e.g. radius 0.1 gives 0.2; 0 is passed as the metric system
					// argument.
					int nbDecimals = 3;
					int metricSystem = 0;
					String infoDiameter = RvUtil.getStringDistance(
							2. * calculatedRadiusSide,
							nbDecimals,
							metricSystem
							);
					String info = "\u00d8: " + infoDiameter;
					RvUtilJava2D.drawTextInfo(calculatedCenterSideInCommonSys,
							info, true, true, null, Color.white, 0, 0, 
							5,
							null, canvas, draw, true);
				}
				
				// Mode 2 adds the opposite side using circle markers only, highlighted with the
				// same per-side index.
				if (displayMode == 2)
				{
					for (int i = 0 ; i < calculatedVerticesOpposite.size() ; i++)
					{
						if (i != selectedVertexSideIndex)
						{
							RvUtilJava2D.drawCircleVertex(
									calculatedVerticesOppositeInCommonSys.get(i), 6, canvas, draw,
									getBasisColor(), colSelected,
									true, true, RvDisplay3DManager.fillComposite, false);
						}
						else
						{
							RvUtilJava2D.drawCircleVertex(
									calculatedVerticesOppositeInCommonSys.get(i), 12, canvas, draw,
									getBasisColor(), colSelected,
									true, true, RvDisplay3DManager.fillCompositeSelected, false);
						}
					}
					
					
					// The opposite side is labelled by the same type rule as the displayed side.
					if (m_holeType == 1)
					{
						for (int i = 0 ; i < calculatedVerticesOpposite.size() ; i++)
						{
							RvUtilJava2D.drawDistanceInfo(
									calculatedVerticesOppositeInCommonSys.get(i),
									calculatedVerticesOppositeInCommonSys.get((i+1) % calculatedVerticesOpposite.size()),
									0.01, Color.white, canvas, draw);
						}
					}
					else if (calculatedCenterOpposite != null)
					{
						int nbDecimals = 3;
						int metricSystem = 0;
						String infoDiameter = RvUtil.getStringDistance(
								2. * calculatedRadiusOpposite,
								nbDecimals,
								metricSystem
								);
						String info = "\u00d8: " + infoDiameter;
						RvUtilJava2D.drawTextInfo(calculatedCenterOppositeInCommonSys,
								info, true, true, null, Color.white, 0, 0, 5,
								null, canvas, draw, true);

					}
				}
			}
		}
		
		
		// The base overlay is drawn last, in every context, including outside the control panel.
		drawBaseOverlay(canvas, draw);
		
	}
	
	@Override
	public List<String> getMyInnerDescription()
	{
		// Builds tagged lines of the form TAG:: value on top of the superclass lines.
		// instantiateInnerFieldsWithThisDescription splits on "::" and trims, so the tags written
		// here must match the ones it switches on.
		List<String> lines = super.getMyInnerDescription();
		
		lines.add("HOLE TYPE:: "  + String.valueOf(m_holeType));
		// The clash flag is written as 1 or 0, and the reader accepts only 1 as true.
		int val = 0;
		if (m_bClashDetectionProcessed)
			val = 1;
		lines.add("CLASH DETECTION PROCESSED:: "  + String.valueOf(val));
		
		lines.add("NB CLASH POINTS INSIDE:: " + String.valueOf(m_nbClashPointsInside));
		
		// A null locator name writes no line. The reader resets names to null first, so null
		// survives a round trip.
		if (m_srcLocatorNameFront != null)
			lines.add("SRC LOCATOR FRONT:: " + m_srcLocatorNameFront);
		
		if (m_srcLocatorNameBack != null)
			lines.add("SRC LOCATOR BACK:: " + m_srcLocatorNameBack);
		
		// Names are joined with '#', e.g. [A, B] gives A#B. An empty or null list writes none,
		// which the reader drops, so it reads back as an empty list rather than null.
		if (m_bestVisibleLocatorNamesFront != null && m_bestVisibleLocatorNamesFront.size() > 0)
		{
			String joined = m_bestVisibleLocatorNamesFront.get(0);
			for (int i = 1 ; i < m_bestVisibleLocatorNamesFront.size() ; i++)
				joined += "#" + m_bestVisibleLocatorNamesFront.get(i);
			lines.add("VISIBLE_LOCATORS_FRONT:: " + joined);
		}
		else
			lines.add("VISIBLE_LOCATORS_FRONT:: none");
		
		if (m_bestVisibleLocatorNamesBack != null && m_bestVisibleLocatorNamesBack.size() > 0)
		{
			String joined = m_bestVisibleLocatorNamesBack.get(0);
			for (int i = 1 ; i < m_bestVisibleLocatorNamesBack.size() ; i++)
				joined += "#" + m_bestVisibleLocatorNamesBack.get(i);
			lines.add("VISIBLE_LOCATORS_BACK:: " + joined);
		}
		else
			lines.add("VISIBLE_LOCATORS_BACK:: none");

		// One line is written per vertex, in list order, converted by writeCoordinatesMotorToReal
		// with 6 as second argument. The reader appends them in the same order, so line order is
		// vertex order.
		for (int i = 0 ; i < m_calculatedVerticesFront.size() ; i++)
			lines.add("CALCULATED_VERTEX_FRONT:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_calculatedVerticesFront.get(i), 6));
		
		for (int i = 0 ; i < m_calculatedVerticesBack.size() ; i++)
			lines.add("CALCULATED_VERTEX_BACK:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_calculatedVerticesBack.get(i), 6));
		
		lines.add("PIVOT_SIDE_USED_FOR_CREATION:: "  + String.valueOf(m_pivotSideUsedForCreation));
		
		lines.add("SENS N:: "  + m_sensN);

		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);

		// Names, locator lists and vertex lists are reset before parsing, so absent tags read as
		// null or empty. The hole type, clash fields and sens N are not reset and keep their
		// earlier values when their tag is absent.
		m_srcLocatorNameFront = null;
		m_srcLocatorNameBack = null;
		m_bestVisibleLocatorNamesFront = null;
		m_bestVisibleLocatorNamesBack = null;
		m_calculatedVerticesFront.clear();
		m_calculatedVerticesBack.clear();

		for (String line : lines)
		{
			String dataStr;
			// A line without "::" yields the whole line as tag and an empty value. A value that
			// itself contains "::" splits into more than two parts and is also read as empty.
			String tmpSplit[] = line.split("::");
			String tag = tmpSplit[0];
			if (tmpSplit.length == 2)
				dataStr = tmpSplit[1];
			else
				dataStr = "";

			// Tags not listed below are ignored by this switch.
			switch (tag)
			{
			case "HOLE TYPE":
			{
				// parseInt throws NumberFormatException on non-numeric text; the exception
				// propagates and stops the load before the recomputation at the end.
				m_holeType = Integer.parseInt(dataStr.trim());
			} break;
			case "CLASH DETECTION PROCESSED":
			{
				// Only the text 1 sets the flag; any other value clears it.
				if (dataStr.trim().equals("1"))
					m_bClashDetectionProcessed = true;
				else
					m_bClashDetectionProcessed = false;
			} break;
			case "NB CLASH POINTS INSIDE":
			{
				m_nbClashPointsInside = Integer.parseInt(dataStr.trim());
			} break;
			
			case "SRC LOCATOR FRONT":
			{
				m_srcLocatorNameFront = dataStr.trim();
			} break;

			case "SRC LOCATOR BACK":
			{
				m_srcLocatorNameBack = dataStr.trim();
			} break;
			
			case "VISIBLE_LOCATORS_FRONT":
			{
				// The list is rebuilt from '#'-separated names, skipping the none placeholder in
				// any letter case.
				String[] strSplit = dataStr.trim().split("#");
				m_bestVisibleLocatorNamesFront = new ArrayList<String>();
				for (String locatorName : strSplit)
				{
					if (!locatorName.equalsIgnoreCase("none"))
						m_bestVisibleLocatorNamesFront.add(locatorName);
				}
			} break;
			
			case "VISIBLE_LOCATORS_BACK":
			{
				String[] strSplit = dataStr.trim().split("#");
				m_bestVisibleLocatorNamesBack = new ArrayList<String>();
				for (String locatorName : strSplit)
				{
					if (!locatorName.equalsIgnoreCase("none"))
						m_bestVisibleLocatorNamesBack.add(locatorName);
				}
			} break;

			case "CALCULATED_VERTEX_FRONT":
			{
				// Each vertex line appends one point, so duplicate or extra lines simply add more
				// vertices to that side.
				m_calculatedVerticesFront.add(new Points.Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr)));
			} break;
	
			case "CALCULATED_VERTEX_BACK":
			{
				m_calculatedVerticesBack.add(new Points.Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr)));
			} break;

			case "SENS N":
			{
				m_sensN = Integer.parseInt(dataStr.trim());
			} break;
			
			}
		
		}

		// processTheoricData_DUM runs first, rebuilding the theoric shapes and side frames and
		// re-reading the hole type. Inner fields are then derived from the loaded vertices, and
		// the fit algorithm data is processed last.
		processTheoricData_DUM(null);
		calculateInnerFields();
		processFitAlgoData_DUM();
	}

	@Override
	public int classId()
	{
        return classId;
	}
	
	// Each query below falls through to the cylinder when the box type has no box set.
	@Override
	public double distanceToSigned_raw(double PX, double PY, double PZ)
	{
		// When no applicable shape exists, or the type is unknown, the result is positive
		// infinity.
		switch (m_holeType)
		{
			case 1:
				if (m_theoricBox != null)
					return m_theoricBox.distanceTo_raw(PX, PY, PZ);
			case 2:
				if (m_theoricCylinder != null)
					return m_theoricCylinder.distanceTo_raw(PX, PY, PZ);
			
		}
		return Double.POSITIVE_INFINITY;
    	
    }
    
    
    @Override
	public RvBoundingBox getBoundingBox()
    {
		// The same fall-through applies here, and null is returned when no shape applies.
		switch (m_holeType)
		{
			case 1:
				if (m_theoricBox != null)
					return m_theoricBox.getBoundingBox();
			case 2:
				if (m_theoricCylinder != null)
					return m_theoricCylinder.getBoundingBox();
			
		}
        return null;
    }
    
    @Override
    public List<Points.Point3d> getUtilSurface(Points.Point3d eye)
    {
		// Uses the same dispatch as getBoundingBox, returning null when no shape applies.
		switch (m_holeType)
		{
			case 1:
				if (m_theoricBox != null)
					return m_theoricBox.getUtilSurface(eye);
			case 2:
				if (m_theoricCylinder != null)
					return m_theoricCylinder.getUtilSurface(eye);
			
		}
        return null;
    }
    
    @Override
	public boolean intersects_raw(RvBoundingBox BB)
    {
		// Uses the same dispatch, with false when no shape applies.
		switch (m_holeType)
		{
			case 1:
				if (m_theoricBox != null)
					return m_theoricBox.intersects_raw(BB);
			case 2:
				if (m_theoricCylinder != null)
					return m_theoricCylinder.intersects_raw(BB);
			
		}
        return false;
    }

	/**
	 * Une methode pour voir si la visibilite chargee a change
	 * si il n'y a pas de visibilite chargee alors le changement de visibilite est considere nul
	 */
	@Override
	public boolean checkVisibilityChanged(RvConfigurationManager visibilityResultMgr)
	{
		
		//si on a ne trouve pas la visibilite alors on l'a pas modifie
		if(visibilityResultMgr == null)
			return false;
			
		//------------------------------------
		// Init : read the result  
		//------------------------------------

		ArrayList<String> bestVisibleLocatorNames_Front = (ArrayList<String>)visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS FRONT");
		ArrayList<String> bestVisibleLocatorNames_Back = (ArrayList<String>)visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS BACK");

		//si on a ne trouve pas la visibilite alors on l'a pas modifie	
		if(bestVisibleLocatorNames_Front == null && bestVisibleLocatorNames_Back == null)	
			return false;
				
		// Per side, a null new list counts as unchanged. A side has changed when the old list is
		// missing or has a different size, or when a new name is absent from the old list. Order
		// is ignored: old [A,B] against new [B,A] is unchanged, while new [A,C] is changed.
		if(bestVisibleLocatorNames_Front != null)
		{
			//si l'ancienne visibilite n'existe pas ou que la taille a changee
			if(m_bestVisibleLocatorNamesFront == null || m_bestVisibleLocatorNamesFront.size() != bestVisibleLocatorNames_Front.size())
			{
				return true;
			}
			else
			{
				for(String locname : bestVisibleLocatorNames_Front)
				{
					if(!m_bestVisibleLocatorNamesFront.contains(locname))
					{
						return true;
					}
				}
			}
		}

		if(bestVisibleLocatorNames_Back != null)
		{
			//si l'ancienne visibilite n'existe pas ou que la taille a changee
			if(m_bestVisibleLocatorNamesBack == null || m_bestVisibleLocatorNamesBack.size() != bestVisibleLocatorNames_Back.size())
			{
				return true;
			}
			else
			{
				for(String locname : bestVisibleLocatorNames_Back)
				{
					if(!m_bestVisibleLocatorNamesBack.contains(locname))
					{
						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Une methode pour metre a jours les visibilites de l'item en fonction de updateVisibility
	 */
	@Override
	public void updateVisibilities(RvConfigurationManager visibilityManager, boolean updateVisibility)
	{
		// The superclass update runs even when updateVisibility is false; in that case this class
		// leaves its own lists as they are.
		super.updateVisibilities(visibilityManager, updateVisibility);

		//------------------------------------
		// Init : read the result  
		//------------------------------------

		if(!updateVisibility)
			return;

		// Both side lists are replaced, possibly by null. A non-empty list makes its first name
		// the side's source locator, while an empty or null list keeps the previous source name.
		m_bestVisibleLocatorNamesFront = (ArrayList<String>)visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS FRONT");
		m_bestVisibleLocatorNamesBack = (ArrayList<String>)visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS BACK");

		if(m_bestVisibleLocatorNamesFront != null && m_bestVisibleLocatorNamesFront.size() > 0)
			m_srcLocatorNameFront = m_bestVisibleLocatorNamesFront.get(0);

		if(m_bestVisibleLocatorNamesBack != null && m_bestVisibleLocatorNamesBack.size() > 0)
			m_srcLocatorNameBack = m_bestVisibleLocatorNamesBack.get(0);

	}
	
	/**
	 * Recupere les locators visibles pour Gc Item (if exists)
	 * @param nbMaxLocatorsAllowed le nombre de locateurs autorise 
	 * @param updateVisibilityFlag la ou les faces dont il faut rechercher la visibilite ("YES", "YES_FRONT" ou "YES_BACK")
	 * @param messageMgr le gestionnaire de messages
	 * @return le gestionnaire contenant les locateurs visibles
	 */
	@Override
	public RvConfigurationManager getVisibilityStations(int nbMaxLocatorsAllowed, String updateVisibilityFlag, RvMessageManager messageMgr) 
	{
		// Returns a manager holding BEST VISIBLE LOCATORS FRONT and BACK, the merged BEST VISIBLE
		// LOCATORS list and, when that list is non-empty, its first name as SRC LOCATOR. The
		// item's own lists are only read here.
		RvConfigurationManager resultMgr = new RvConfigurationManager();
		
		//------------------------------------
		// Init  
		//------------------------------------

		//recupere la station
		RvSiteStructure structure = this.getRelatedSiteStructure();

		//construit la liste des locaux concernes par la stationX
		ArrayList<String> listeDesLocaux = new ArrayList<String>();

		// The searched rooms come from the local1 and local2 metadata, trimmed; local2 is skipped
		// when it equals local1.
		String local1Str = (String)this.getMetadata("local1");
		String local2Str = (String)this.getMetadata("local2");

		if (local1Str != null)
			listeDesLocaux.add(local1Str.trim());
		if (local2Str != null && !local2Str.equals(local1Str))
			listeDesLocaux.add(local2Str.trim());

		//------------------------------------
		// Calculation 
		//------------------------------------

		List<String> bestVisibleLocatorNames_Front = new ArrayList<String>();
		List<String> bestVisibleLocatorNames_Back = new ArrayList<String>();
		List<String> bestVisibleLocatorNames = null;

		// Only YES_FRONT, YES_BACK and YES are handled. Any other flag leaves the merged list
		// null, so the result holds a null BEST VISIBLE LOCATORS and no SRC LOCATOR.
		switch (updateVisibilityFlag)
		{
		case "YES_FRONT":
			{
				// The front is searched from the point at +N/2 on the theoric axis, facing the
				// theoric +Z direction, so m_theoricCartesian must be set.
				Points.Point3f theoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,m_theoricLengthN/2.0));
				Vectors.Vector3f theoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,1.0F));

				//recupere la nouvelle visibilite
				bestVisibleLocatorNames_Front = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
						theoricCFront,
						theoricNFront,
						listeDesLocaux,
						nbMaxLocatorsAllowed,
						structure,
						messageMgr);

				// The recomputed side is stored together with the item's current list for the
				// other side.
				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", bestVisibleLocatorNames_Front);
				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", m_bestVisibleLocatorNamesBack);

				// The merged list keeps front names first, then back names, without duplicates.
				// E.g. front [A, B] and back [B, C] give [A, B, C], and A becomes SRC LOCATOR.
				bestVisibleLocatorNames = new ArrayList<String>();

				if(bestVisibleLocatorNames_Front != null)
				{
					for(String locname : bestVisibleLocatorNames_Front)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}

				if(m_bestVisibleLocatorNamesBack != null)
				{
					for(String locname : m_bestVisibleLocatorNamesBack)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}
			}
		break;

		case "YES_BACK":
			{
				// The back is searched from -N/2, facing the theoric -Z direction.
				Points.Point3f theoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,-m_theoricLengthN/2.0));
				Vectors.Vector3f theoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,-1.0F));

				//recupere la nouvelle visibilite arriere
				bestVisibleLocatorNames_Back = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
						theoricCBack,
						theoricNBack,
						listeDesLocaux,
						nbMaxLocatorsAllowed,
						structure,
						messageMgr);

				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", bestVisibleLocatorNames_Back);
				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", m_bestVisibleLocatorNamesFront);

				bestVisibleLocatorNames = new ArrayList<String>();

				if(m_bestVisibleLocatorNamesFront != null)
				{
					for(String locname : m_bestVisibleLocatorNamesFront)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}

				if(bestVisibleLocatorNames_Back != null)
				{
					for(String locname : bestVisibleLocatorNames_Back)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}
			}
		break;

		// YES recomputes both sides and stores both new lists in the result.
		case "YES":
			{
				Points.Point3f theoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,m_theoricLengthN/2.0));
				Vectors.Vector3f theoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,1.0F));

				//recupere la nouvelle visibilite avant
				bestVisibleLocatorNames_Front = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
						theoricCFront,
						theoricNFront,
						listeDesLocaux,
						nbMaxLocatorsAllowed,
						structure,
						messageMgr);

				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", bestVisibleLocatorNames_Front);

				Points.Point3f theoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,-m_theoricLengthN/2.0));
				Vectors.Vector3f theoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,-1.0F));

				//recupere la nouvelle visibilite arriere
				bestVisibleLocatorNames_Back = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
						theoricCBack,
						theoricNBack,
						listeDesLocaux,
						nbMaxLocatorsAllowed,
						structure,
						messageMgr);

				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", bestVisibleLocatorNames_Back);

				bestVisibleLocatorNames = new ArrayList<String>();

				if(bestVisibleLocatorNames_Front != null)
				{
					for(String locname : bestVisibleLocatorNames_Front)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}

				if(bestVisibleLocatorNames_Back != null)
				{
					for(String locname : bestVisibleLocatorNames_Back)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}

			}
		break;
		}

		resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS", bestVisibleLocatorNames);
		if(bestVisibleLocatorNames != null && bestVisibleLocatorNames.size() > 0)
			resultMgr.setConfigurationItem("SRC LOCATOR", bestVisibleLocatorNames.get(0));

		return resultMgr;
	}
	
	/**
	 * Calcule les locateurs visibles (if exists) des faces avant et arriere
	 * @param nbMaxLocatorsAllowed le nombre de locateurs autorise
	 * @param messageMgr le gestionnaire de messages
	 * @return la liste sans doublon des locateurs visibles
	 */
	@Override
	public ArrayList<String> calculateBestVisibleLocatorNames(int nbMaxLocatorsAllowed, RvMessageManager messageMgr)
	{
		//------------------------------------
		// Initial Station Visibility  
		//------------------------------------

		//recupere la station
		RvSiteStructure structure = this.getRelatedSiteStructure();

		//construit la liste des locaux concernes par la stationX
		ArrayList<String> listeDesLocaux = new ArrayList<String>();

		// Builds the same room list as getVisibilityStations.
		String local1Str = (String)this.getMetadata("local1");
		String local2Str = (String)this.getMetadata("local2");

		if (local1Str != null)
			listeDesLocaux.add(local1Str.trim());
		if (local2Str != null && !local2Str.equals(local1Str))
			listeDesLocaux.add(local2Str.trim());
		
		//------------------------------------
		// Calculation 
		//------------------------------------

		Points.Point3f theoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,m_theoricLengthN/2.0));
		// Unlike getVisibilityStations, this method stores both recomputed lists in the item's
		// fields, replacing any earlier result, but leaves the source locator names as they are.
		Vectors.Vector3f theoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,1.0F));

		//recupere la nouvelle visibilite avant
		m_bestVisibleLocatorNamesFront = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
				theoricCFront,
				theoricNFront,
				listeDesLocaux,
				nbMaxLocatorsAllowed,
				structure,
				messageMgr);

		Points.Point3f theoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,-m_theoricLengthN/2.0));
		Vectors.Vector3f theoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,-1.0F));

		//recupere la nouvelle visibilite arriere
		m_bestVisibleLocatorNamesBack = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
				theoricCBack,
				theoricNBack,
				listeDesLocaux,
				nbMaxLocatorsAllowed,
				structure,
				messageMgr);
		
		// Returns the merged names, front first and without duplicates; the list is empty when
		// both searches return null.
		ArrayList<String> bestVisibleLocatorNames = new ArrayList<String>();

		if(m_bestVisibleLocatorNamesFront != null)
		{
			for(String locname : m_bestVisibleLocatorNamesFront)
			{
				if(!bestVisibleLocatorNames.contains(locname))
					bestVisibleLocatorNames.add(locname);
			}
		}
		
		if(m_bestVisibleLocatorNamesBack != null)
		{
			for(String locname : m_bestVisibleLocatorNamesBack)
			{
				if(!bestVisibleLocatorNames.contains(locname))
					bestVisibleLocatorNames.add(locname);
			}

			return bestVisibleLocatorNames;
		}
		
		return bestVisibleLocatorNames;
	}


	@Override
	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		// RvMethodHandler resolves the named method and invokes it on this item; whatever it
		// returns is passed through.
		Object attrib = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		return attrib;
	}

	@Override
	public String getAttributeString(String methodNameWithPossibleStringArgument)
	{
		Object attrib = this.getAttribute(methodNameWithPossibleStringArgument);

		// A null attribute becomes an empty string; otherwise its toString text is returned.
		if (attrib == null)
			return "";
		return attrib.toString();
	}

	@Reflect @Override
	public String detailedFamily()
	{
		String sSubType = "";

		// Unknown type codes are reported as TREMIE.
		switch (this.m_holeType)
		{
			case 1: // tremie
				sSubType = "TREMIE";
				break;
			case 2: // fourreau
				sSubType = "FOURREAU";
				break;
			default:
				sSubType = "TREMIE";
				break;
		}

		return sSubType;
	}

	@Reflect
	public String local1GEN()
	{
		// Each of these accessors returns the raw metadata string for its key, and invoke also
		// exposes them by name.
		return this.getStringMetadata("local1GEN");
	}

	@Reflect
	public String local2GEN()
	{
		return this.getStringMetadata("local2GEN");
	}
	@Reflect
	public String plan()
	{
		return this.getStringMetadata("plan");
	}
	
	@Reflect
	public String demandeur()
	{
		return this.getStringMetadata("demandeur");
	}
	
	@Reflect
	public String orientation()
	{
		return this.getStringMetadata("orientation");
	}
	
	@Reflect
	public String infoLongueur()
	{
		return this.getStringMetadata("infoLongueur");
	}
	
	@Override
	@Reflect
	public String type() {
		
		String sSubType = "";

		// Unlike detailedFamily, unknown type codes give the generic label Trou here.
		switch (this.m_holeType)
		{
			case 1: // tremie
				sSubType = "Tremie";
				break;
			case 2: // fourreau
				sSubType = "Fourreau";
				break;
			default:
				sSubType = "Trou";
				break;
		}
		
		return sSubType;
	}
	
	@Override
	@Reflect
	public String getTranslatedName() {
		
		String sSubType = "";
		
		// Known types get translated names; an unknown type gets the untranslated Trou.
		switch (this.m_holeType)
		{
			case 1: // tremie
				sSubType = RvTranslation.getString("ItemNames.ttc.Tremie");
				break;
			case 2: // fourreau
				sSubType = RvTranslation.getString("ItemNames.ttc.Fourreau");
				break;
			default:
				sSubType = "Trou";
				break;
		}
		
		return sSubType;
	}
	
	@Override
	public RvConfigurationManager getPositionComplianceManager()
	{
		this.getRelatedSiteStructure();
		
		//------------------------------------
		// Gestion des info project  
		//------------------------------------

		IRvProject myProject = this.getRelatedProject();

		//------------------------------------
		// Init configuration Mgr  
		//------------------------------------

		RvConfigurationManager mgr = new RvConfigurationManager();

		//------------------------------------
		// Collect on RT 
		//------------------------------------

		//collecte des infos
		RvCartesianSystem theoCarts[] = new RvCartesianSystem[2];
		// In all four arrays, index 0 holds the front side (code 1) and index 1 the back side
		// (code 2).
		theoCarts[0] = this.m_theoricCartesianFront;
		theoCarts[1] = this.m_theoricCartesianBack;
		
		RvCartesianSystem calculatedCarts[] = new RvCartesianSystem[2];
		calculatedCarts[0] = this.m_calculatedCartesianFront;
		calculatedCarts[1] = this.m_calculatedCartesianBack;
		
		//face avant, face arriere
		int sides[] = new int[2];
		sides[0] = 1;
		sides[1] = 2;
		
		Object calculatedVertexLsts[] = new Object[2];
		calculatedVertexLsts[0] = this.m_calculatedVerticesFront;
		calculatedVertexLsts[1] = this.m_calculatedVerticesBack;
		
		//compliance
		 for(int i=0 ; i<2 ; i++)
		 {
			// A side without a theoric frame adds no keys. A side with a theoric frame but no
			// calculated frame adds only its theoric POSITION keys.
			int iSide = sides[i];
			RvCartesianSystem theoCart =  theoCarts[i];
			RvCartesianSystem calculatedCart =  calculatedCarts[i];
			List<Points.Point3f> calculatedVertices = (List<Points.Point3f>)calculatedVertexLsts[i];
			
			//check
			if(theoCart == null)
				 continue;
			
			//views
			Vectors.Vector3d theoricN = new Vectors.Vector3d(theoCart.axisZ()); 
			// The theoric direction N is the side frame's Z axis and U its X axis; the center is
			// the frame origin.
			Vectors.Vector3d theoricU = new Vectors.Vector3d(theoCart.axisX());
			Points.Point3d theoricCenter = new Points.Point3d(theoCart.origin());
			
			//conversion d'unite.
			Points.Point3d realCoordsTheo = myProject.getCopyDataToNatif(theoricCenter, true);
			
			//keys theo
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_X", iSide ,-1 ,true ,false ,false, false, false), realCoordsTheo.x);
			// The boolean after -1 is true for these theoric values and false for the measured and
			// delta keys below.
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Y", iSide ,-1 ,true ,false ,false, false, false), realCoordsTheo.y);
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Z", iSide ,-1 ,true ,false ,false, false, false), realCoordsTheo.z);

			//------------------------------------
			// Collect on calculated 
			//------------------------------------

			if(calculatedCart != null)
			{

				//--------
				// compute deltas
				//--------

				//views
				Vectors.Vector3d calculatedN = new Vectors.Vector3d(calculatedCart.axisZ());
				Vectors.Vector3d calculatedU = new Vectors.Vector3d(calculatedCart.axisX());
				Points.Point3d calculatedCenter = new Points.Point3d(calculatedCart.origin());

				//angle
				double thetaN = Math.acos(RvUtilGeom.produitScalaire(calculatedN, theoricN));
				// Angles are in radians, from acos of the axis dot product, which assumes unit
				// axes; e.g. a dot product of 0.9999 gives about 0.0141. For a fourreau ANGLE_UV
				// is then forced to 0, since the in-plane rotation of a circle is not measured.
				double thetaU = Math.acos(RvUtilGeom.produitScalaire(calculatedU, theoricU));
				
				//fourreau
				if(m_holeType == 2)
				   thetaU = 0;
					
				//delta
				Vectors.Vector3d offset = new Vectors.Vector3d(calculatedCenter.x-theoricCenter.x, calculatedCenter.y-theoricCenter.y, calculatedCenter.z-theoricCenter.z);
				// The center offset is projected onto the theoric side frame: U on its X axis, V
				// on Y and N on Z. With orthonormal axes, an offset of 0.03 along X and 0.04 along
				// Y gives DELTA_U 0.03, DELTA_V 0.04 and DELTA_UV 0.05.
				double deltaU = theoCart.getLocalX_Vector(offset.x, offset.y, offset.z);
				double deltaV = theoCart.getLocalY_Vector(offset.x, offset.y, offset.z);
				double deltaN = theoCart.getLocalZ_Vector(offset.x, offset.y, offset.z);

				//--------
				// output
				//--------
				
				//conversion d'unite.
				Points.Point3d realCoordsMes = myProject.getCopyDataToNatif(calculatedCenter, true);
				
				//keys mes 
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_X", iSide ,-1 ,false , false ,false, false, false), realCoordsMes.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Y", iSide ,-1 ,false ,false ,false, false, false), realCoordsMes.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Z", iSide ,-1 ,false ,false ,false, false, false), realCoordsMes.z);
				
				//keys delta 3D
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_X", iSide ,-1 ,false , false, false, false, false), realCoordsMes.x-realCoordsTheo.x);
				// DELTA_X, Y and Z are differences of the converted coordinates, while DELTA_U, V
				// and N come from the unconverted data-space offset above.
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_Y", iSide ,-1 ,false , false ,false, false, false), realCoordsMes.y-realCoordsTheo.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_Z", iSide ,-1 ,false , false ,false, false, false), realCoordsMes.z-realCoordsTheo.z);
				
				//keys delta local
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_U", iSide, -1 ,false ,false , false, false, false), deltaU);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_V", iSide, -1 ,false , false, false, false, false), deltaV);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_UV", iSide, -1 ,false , false, false, false, false), Math.sqrt(deltaU*deltaU+deltaV*deltaV));
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_N", iSide, -1 ,false , false, false, false, false), deltaN); 
				
				//keys Angle
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_N", iSide, -1 , false, false, false, false, false), thetaN); 
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_UV", iSide, -1 , false, false, false, false, false), thetaU); 
				
				//keys lengths
				//theo
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_U", iSide, -1 , true, false, false, false, false), Double.valueOf(m_theoricLengthU));
				// The theoric lengths are the item-wide U and V, the same for both sides.
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_V", iSide, -1 , true, false, false, false, false), Double.valueOf(m_theoricLengthV));
				//calculated
				double calculatedLengthU = RvUtilGeom.distance(calculatedVertices.get(0), calculatedVertices.get(1));
				// Calculated U is the 0-1 distance and V the 1-2 distance, read directly, so a
				// side with a calculated frame needs at least three vertices. The length deltas
				// are calculated minus theoric, e.g. 1.02 against 1.00 gives 0.02.
				double calculatedLengthV = RvUtilGeom.distance(calculatedVertices.get(1), calculatedVertices.get(2));
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_U", iSide, -1 , false, false, false, false, false), calculatedLengthU);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_V", iSide, -1 , false, false, false, false, false), calculatedLengthV);
				//calculated delta
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_U", iSide, -1 , false, false, false, false, false), calculatedLengthU-m_theoricLengthU);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_V", iSide, -1 , false, false, false, false, false), calculatedLengthV-m_theoricLengthV);
				
			}
		 }

		return mgr;
	}
	
//####################################################################
// Clash algorithms 
//####################################################################
	
	/**
	 * @return the NbPoints3DHR
	 */
	@Override
	public int nbPoints3DHR()
	{
		// nbPoints3DHR reports the number of clash points found inside the hole.
		return this.m_nbClashPointsInside;
	}
	/**
	 * @return the nbTriangles3DHR
	 */
	@Override
	public int nbTriangles3DHR()
	{
		return 0;
	}

	@Override
	public int nbPoints3DInShape() {
		
		return m_nbPoints3DInShape;
		}

	@Override
	public int nbTriangles3DInShape() {
		
		return 0;
	}
    
    @Override
    public void onSelected() {
        // Selection is forwarded to whichever theoric shapes exist before the superclass handles
        // it, and onUnselected mirrors this.
        if(m_theoricCylinder!=null)
            m_theoricCylinder.onSelected();
        if(m_theoricBox!=null)
            m_theoricBox.onSelected();
        super.onSelected();
    }

    @Override
    public void onUnselected() {
        if(m_theoricCylinder!=null)
            m_theoricCylinder.onUnselected();
        if(m_theoricBox!=null)
            m_theoricBox.onUnselected();
        super.onUnselected();
    }
    
    public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager, int side) {
        // Returns null unless a theoric frame exists, the requested side has a source locator
        // name, and the site structure has a POV node of that name.
        if(m_theoricCartesian==null)
            return null;
        //-- Determine the source locator name to use depending on the demanded side
        String srcLocatorName = null;
        // Side 1 uses the front locator; any other value uses the back.
        if(side==1) {
            srcLocatorName = m_srcLocatorNameFront;
        }else {
            srcLocatorName = m_srcLocatorNameBack;
        }
        if(srcLocatorName==null)
            return null;
        
        //-- Retrieve the related Pov source locator
        RvSiteStructure siteStructure = getRelatedSiteStructure();
        RvSiteStructurePov sspov = siteStructure.getPovNodeByName(srcLocatorName);
        if(sspov==null)
            return null;
        
        RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);
        
        //-- Set the detection algo helper
        RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D)detectionEntryParamManager.getConfigurationItem("HELPER");
        // The superclass builds the manager; its HELPER entry is cast to
        // RvAlgoDetectionHelperRectangle2D and set to trust the theoric orientation.
        helper.trustTheoricOrientation = true;
        
        // Results and textures go to a folder named after the item id inside the project DE
        // directory; both sides share this folder.
        Path outputDir = Paths.get( m_project.getDE().DEDirectory() , Long.toString(this.id()) );
        
        helper.algoResultPath = outputDir;
        // The side suffix keeps the two sides' texture names apart, e.g. side 2 gives
        // BoundingTextureImage_2.
        String sideSuffix = "_" + String.valueOf(side);
        helper.boundingTextureFnNoExtension = "BoundingTextureImage" + sideSuffix;
        helper.textureDirectory = outputDir;
        
        //-- Set the theoric cartesian for the used side
        RvCartesianSystem sideTheoricCartesian = new RvCartesianSystem();
        if(side==1) {
            // The side frame sits at ±N/2. The back frame uses -U with the same V, so its U is
            // mirrored relative to the front.
            Points.Point3f theoricCFront = m_theoricCartesian.localToGlobal(0, 0, (float)(m_theoricLengthN/2.0) );
            Vectors.Vector3f theoricUFront = m_theoricCartesian.localToGlobal_Vector(1, 0, 0);
            Vectors.Vector3f theoricVFront = m_theoricCartesian.localToGlobal_Vector(0, 1, 0);

            sideTheoricCartesian.setAxis(theoricUFront, theoricVFront, false, false);

            sideTheoricCartesian.setOrigin(theoricCFront);
        }else {
            Points.Point3f theoricCBack = m_theoricCartesian.localToGlobal(0, 0, -(float)(m_theoricLengthN/2.0) );
            Vectors.Vector3f theoricUBack = m_theoricCartesian.localToGlobal_Vector(-1, 0, 0);
            Vectors.Vector3f theoricVBack = m_theoricCartesian.localToGlobal_Vector(0, 1, 0);

            sideTheoricCartesian.setAxis(theoricUBack, theoricVBack, false, false);

            sideTheoricCartesian.setOrigin(theoricCBack);
        }
        
        
        // SIDE is stored in the helper metadata, and updateTheoricDataManager reads it back as an
        // int to suffix the keys it writes.
        helper.metadataset.addMetadata("SIDE", Integer.valueOf(side));
        
        //-- Set the presence and innerFields ratios to the used values
        switch(m_holeType) {
            // Type 2 uses the fourreau ratios. The default, which covers trémies and unknown
            // codes, uses the trémie ratios.
            case 2:
                helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_fourreau);
                helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_fourreau);
                helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_fourreau);
                helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_fourreau);
                break;
                
            default:
                helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_tremie);
                helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_tremie);
                helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_tremie);
                helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_tremie);
                break;
        }
        // Histogram strategy 2 is set only for this one-sided request.
        helper.planeSearchInHistogramStrategy = 2;
        
        return detectionEntryParamManager;
    }
    
    /**
     * Prepares detection parameters for both sides at once. The helper setup is the same, but
     * there is no side suffix on the texture name, no source locator check and no SIDE metadata.
     */
    public RvConfigurationManager getDetectionEntryParameters_twoSided(String acquisitionKey, RvConfigurationManager paramManager) {
        if(m_theoricCartesian==null)
            return null;
        
        RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);
        
        //-- Set the detection algo helper
        RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D)detectionEntryParamManager.getConfigurationItem("HELPER");
        helper.trustTheoricOrientation = true;
        
        Path outputDir = Paths.get( m_project.getDE().DEDirectory() , Long.toString(this.id()) );
        
        helper.algoResultPath = outputDir;
        helper.boundingTextureFnNoExtension = "BoundingTextureImage";
        helper.textureDirectory = outputDir;
        
        //-- Set the presence and innerFields ratios to the used values
        switch(m_holeType) {
            case 2:
                helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_fourreau);
                helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_fourreau);
                helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_fourreau);
                helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_fourreau);
                break;
                
            default:
                helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_tremie);
                helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_tremie);
                helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_tremie);
                helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_tremie);
                break;
        }
        return detectionEntryParamManager;
    }
    
    @Override
    public void updateTheoricDataManager(RvAlgoDetectionHelperRectangle2D helper, boolean bFireEvent) {

        //-- Set the new theoric bounding rectangle
        List<Points.Point3d> theoricBoundingRectangle = helper.theoricBoundingRectangle;
        String str = "";
        int nbDecimals = 3;
        // precision = 1000 rounds each coordinate to three decimals, e.g. 1.23456 becomes 1.235.
        double precision = Math.pow(10, nbDecimals); // 10^3 --> 3 décimales
        
        // The SIDE metadata must be present and hold an Integer, otherwise the cast fails; it
        // suffixes every key written below.
        int side  = (int)helper.metadataset.getMetadata("SIDE");
        
        if(theoricBoundingRectangle!=null) {
            for(Points.Point3d P:theoricBoundingRectangle) {
                double x = Math.round(P.x * precision) / precision;
                double y = Math.round(P.y * precision) / precision;
                double z = Math.round(P.z * precision) / precision;
                
                //-- Stored as (-x, z, y)
                String strP = (-x) + " " + z + " " + y;
                // Points are joined with single spaces, three numbers each in the order -x, z, y.
                // P = (1, 2, 3) becomes "-1.0 3.0 2.0", and theoricBoundingRectangle rebuilds (1,
                // 2, 3) from that text.
                if(str.equals("")==true)
                    str = strP;
                else
                    str += " " + strP;
            }

            // The rectangle, width and height are written only when the helper has a rectangle.
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE" + side, str);
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH U" + side, String.valueOf(helper.boundingRectangleWidth));
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH V" + side, String.valueOf(helper.boundingRectangleHeight));
        }
        
        //-- Set the new theoric texture
        if(helper.textureDirectory!=null && helper.boundingTextureFilename!=null) {
            // The texture and point-buffer flags are stored as the text 1, the only value
            // withBoundingTexture and withBoundingPointBuffer accept.
            m_theoricDataManager.setConfigurationItem("WITH BOUNDING TEXTURE" + side, "1");
            m_theoricDataManager.setConfigurationItem("BOUNDING TEXTURE FILENAME" + side, helper.boundingTextureFilename);
        }
        
        //-- Set the new theoric point buffer
        if(helper.textureDirectory!=null && helper.boundingPointBufferFilename!=null) {
            m_theoricDataManager.setConfigurationItem("WITH BOUNDING POINT BUFFER" + side, "1");
            m_theoricDataManager.setConfigurationItem("BOUNDING POINT BUFFER FILENAME" + side, helper.boundingPointBufferFilename);
        }
        
        //-- Set the new theoric cartesian
        RvCartesianSystem theoBoundingCartesian = helper.adjustedPlaneCartesian;
        // The adjusted plane frame is stored as text, and theoricBoundingCartesian parses it back
        // with setFromString.
        if(theoBoundingCartesian!=null)
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE CARTESIAN" + side, theoBoundingCartesian.getAsString() );
        
        if(bFireEvent==true) {
            fireEventSpecificDataModified(false);
        }
        // The modification date is updated even when no event is requested.
        setDateModified(new Date(), bFireEvent);
    }
    
    @Override
    public boolean isLocalized(int iSide) {
        // A side counts as localized when its bounding rectangle manager exists with a rectangle.
        // That happens when a rectangle string is found for the side or under the shared key.
        RvBoundingRectangleManager BRMgr = getBoundingRectangleManager(iSide);
        if(BRMgr==null)
            return false;
        if(BRMgr.boundingRectangle==null)
            return false;
        return true;
    }
    
    @Override
    public boolean isLocalized(String side) {
        // The side text is parsed with parseInt, so non-numeric text throws NumberFormatException.
        return isLocalized(Integer.parseInt(side));
    }
    
    @Override
    public String isLocalizedString(String side) {
        return isLocalizedString(Integer.parseInt(side));
    }

    @Override
    public String isLocalizedString(int iSide) {
        // The labels are fixed French words and are not translated.
        if(isLocalized(iSide)==true)
            return "Localisé";
        else
            return "Non localisé";
    }
    
    @Override
    public RvBoundingRectangleManager getBoundingRectangleManager(int iSide) {
        RvConfigurationManager theoricDataMgr = theoricDataManager();
        
        // Without a rectangle no manager is built and null is returned.
        ArrayList<Points.Point3d> theoBoundingRectangle = theoricBoundingRectangle(iSide);
        if(theoBoundingRectangle==null)
            return null;
        
        RvBoundingRectangleManager resultMgr = new RvBoundingRectangleManager();
        resultMgr.boundingRectangle = theoBoundingRectangle;
        
        // Lengths read the side-suffixed keys written by updateTheoricDataManager, and fall back to
        // the shared keys. A missing length leaves the manager's default value untouched.
        String boundingRectangleLengthUStr = (String)theoricDataMgr.getConfigurationItem("BOUNDING RECTANGLE LENGTH U" + iSide);
        if(boundingRectangleLengthUStr==null)
            boundingRectangleLengthUStr = RvElementGCItemHelper.getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH U");
        String boundingRectangleLengthVStr = (String)theoricDataMgr.getConfigurationItem("BOUNDING RECTANGLE LENGTH V" + iSide);
        if(boundingRectangleLengthVStr==null)
            boundingRectangleLengthVStr = RvElementGCItemHelper.getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH V");
        
        // parseDouble throws on malformed length text.
        if(boundingRectangleLengthUStr!=null)
            resultMgr.boundingRectangleLengthU = Double.parseDouble(boundingRectangleLengthUStr);
        if(boundingRectangleLengthVStr!=null)
            resultMgr.boundingRectangleLengthV = Double.parseDouble(boundingRectangleLengthVStr);
        
        // The texture coordinates pair the four rectangle corners, in stored order, with (0,0),
        // (0,1), (1,1) and (1,0).
        ArrayList<Points.Point2f> boundingRectTexCoord = new ArrayList<Points.Point2f>();
        boundingRectTexCoord.add( new Points.Point2f(0, 0) );
        boundingRectTexCoord.add( new Points.Point2f(0, 1) );
        boundingRectTexCoord.add( new Points.Point2f(1, 1) );
        boundingRectTexCoord.add( new Points.Point2f(1, 0) );
        resultMgr.boundingRectangleTextureCoords = boundingRectTexCoord;
        
        // setAttachedDataPaths fills in the attached file paths for this side before the manager
        // is returned.
        setAttachedDataPaths(iSide, resultMgr);
        
        return resultMgr;
    }
    
    @Override
    public ArrayList<Points.Point3d> theoricBoundingRectangle(int iSide) {
        // Reads the side-suffixed key "BOUNDING RECTANGLE" + iSide that updateTheoricDataManager
        // writes, and falls back to the shared "BOUNDING RECTANGLE" entry when it is absent.
        String boundingRectangleStr = (String)theoricDataManager().getConfigurationItem("BOUNDING RECTANGLE" + iSide);
        if(boundingRectangleStr==null)
            boundingRectangleStr = RvElementGCItemHelper.getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE");
        if(boundingRectangleStr==null)
            return null;
        
        ArrayList<Points.Point3d> boundingRectangle = new ArrayList<>();
        // Exactly twelve numbers are read, three per corner. Fewer throw
        // ArrayIndexOutOfBoundsException, extras are ignored, and doubled spaces produce empty
        // tokens that fail parseDouble. Each triple (a, b, c) becomes (-a, c, b), undoing the
        // order used when writing.
        String[] tmpSplit = boundingRectangleStr.trim().split(" ");
        int ctr=0;
        boundingRectangle.add(new Points.Point3d( -Double.parseDouble(tmpSplit[ctr].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+2].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+1].trim()) ) );
        ctr+=3;
        boundingRectangle.add(new Points.Point3d( -Double.parseDouble(tmpSplit[ctr].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+2].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+1].trim()) ) );
        ctr+=3;
        boundingRectangle.add(new Points.Point3d( -Double.parseDouble(tmpSplit[ctr].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+2].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+1].trim()) ) );
        ctr+=3;
        boundingRectangle.add(new Points.Point3d( -Double.parseDouble(tmpSplit[ctr].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+2].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+1].trim()) ) );
        ctr+=3;
        
        return boundingRectangle;
    }
    
    @Override
    public boolean withBoundingPointBuffer(int iSide) {
        RvConfigurationManager mgr = theoricDataManager();
        // A missing key or any value other than 1 gives false.
        if(mgr.containsConfigurationItem("WITH BOUNDING POINT BUFFER" + iSide)==false)
            return false;
        String str = (String)mgr.getConfigurationItem("WITH BOUNDING POINT BUFFER" + iSide);
        if(str.equals("1")==true)
            return true;
        else
            return false;
    }
    
    @Override
    public boolean withBoundingTexture(int iSide) {
        RvConfigurationManager mgr = theoricDataManager();
        if(mgr.containsConfigurationItem("WITH BOUNDING TEXTURE" + iSide)==false)
            return false;
        String str = (String)mgr.getConfigurationItem("WITH BOUNDING TEXTURE" + iSide);
        if(str.equals("1")==true)
            return true;
        else
            return false;
    }
    
    @Override
    public String textureDirectory(int iSide) {
        // Texture directory and file names read only the side-suffixed key, with no fallback to a
        // shared entry, and return null when that key is missing.
        return (String)theoricDataManager().getConfigurationItem("TEXTURE DIRECTORY" + iSide);
    }

    @Override
    public String boundingTextureFilename(int iSide) {
        return (String)theoricDataManager().getConfigurationItem("BOUNDING TEXTURE FILENAME" + iSide);
    }
    
    @Override
    public String boundingPointBufferFilename(int iSide) {
        return (String)theoricDataManager().getConfigurationItem("BOUNDING POINT BUFFER FILENAME" + iSide);
    }
    
    @Override
    public RvCartesianSystem theoricBoundingCartesian(int iSide) {
        // The side-suffixed key is tried first and the shared key second; null is returned when
        // neither is present.
        String str = (String)theoricDataManager().getConfigurationItem("BOUNDING RECTANGLE CARTESIAN" + iSide);
        if(str==null)
            str = RvElementGCItemHelper.getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE CARTESIAN");
        if(str==null)
            return null;
        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setFromString(str);
        return cartesian;
    }
    
    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
        // A cloud point is needed until the item is fully created.
        if(isFullyCreated()==true)
            return false;
        else 
            return true;
    }
    
    @Override
    public boolean updateStructure(boolean bClicked,
                                        RvCanvas3D srcCanvas,
                        final RvPanelActionHelper.RvPanelMouseEvent me, 
                        final int mousePosPivotX, 
                        final int mousePosPivotY,
                        final Points.Point3d clickedPoint,
                        final boolean bIsAPointOfTheCloud,
                        boolean bSetGhostMode) {
        // Only calls with bClicked advance the creation click counter.
        if(bClicked==true)
            m_nbClicks++;
        // The locator is taken from the canvas point of view and may stay null.
        RvPov pov = null;
        if(srcCanvas!=null)
            pov=srcCanvas.getPointOfView();
        RvLocator locator = null;
        if(pov!=null)
            locator = pov.usedLocator();
        //-- Get the edit context
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        
        //-- Indicates if the current stage does need a real point of the cloud
        boolean bUpdateRequiresARealPointOfTheCloud = currentStateRequiresAPointOfTheCloud(editContextManager, srcCanvas);
        String stageKey = "";
        
        //-- Following the stagekey and the element state, launch the right stage in the update process
        RvEditMode.ActionType actionType = RvEditMode.ActionType.DEFAULT;
        if(editContextManager!=null)
            actionType = editContextManager.actionType;
        
        // Outside create mode, a TRANSLATE or ROTATE action is applied and fires
        // STRUCTURE_MODIFIED. Other action types do nothing and fire nothing.
        if(editContextManager!=null && editContextManager.createModeIsOn()==false && actionType!=RvEditMode.ActionType.DEFAULT) {
            //-- Depending on the selected action type
            switch(actionType) {
                case TRANSLATE:
                    stageKey = "TRANSLATE";
                    updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
                    this.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
                    break;
                case ROTATE:
                    stageKey = "ROTATE";
                    updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
                    this.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
                    break;
                default:
                    break;
            }
        }else if(bIsAPointOfTheCloud==true || bUpdateRequiresARealPointOfTheCloud==false) { // <-- The mouse is on point, the current element state is ok
            
            // This branch runs when the cursor is on a cloud point or no cloud point is needed,
            // which is the case once the item is fully created.
            this.setDateLastModified_DUM(new Date());
            
            // A selected vertex takes priority over an edge, then over a face; creation continues
            // only when none of them is selected.
            if(this.getSelectedElements().getVertexIndex()!=-1) {
                stageKey = "MODIFICATION VERTEX";
                updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
            }else if(this.getSelectedElements().getEdgeIndex()!=-1) {
                stageKey = "MODIFICATION EDGE";
                updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
            }else if(this.getSelectedElements().getFaceIndex()!=-1) {
                stageKey = "MODIFICATION FACE";
                updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
            }else {
                // Ghost mode marks that the creation vertex already exists; it is read before
                // being set to the caller's value.
                boolean bVertexAlreadyExists = this.ghostMode();
                this.setGhostMode(bSetGhostMode);
                if(bVertexAlreadyExists==true){ // <-- If the vertex already exists
                    stageKey = "CREATE_MODE_MOVE_VERTEX";
                    updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
                }else { // <-- The vertex does not exist yet
                    stageKey = "CREATE_MODE_CREATE_VERTEX";
                    updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
                }

                // Because the test is an equality, inner fields are computed and the item marked
                // created exactly when the needed click count is reached, not on later clicks.
                if(this.m_nbClicks==nbClicksNeededForCreation) {
                    this.calculateInnerFields();
                    this.setFullyCreated(true);
                }
            }
            
            this.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
        }
        
        // The result says whether a cloud point was required, as computed before this update.
        return bUpdateRequiresARealPointOfTheCloud;
    }
    
    private int getConcernedSide() {
        return concernedSide(selectedVertexIndex());
    }
    
    protected void updateStructureAtGivenStage_custom(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me,
            int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, RvLocator locator) 
    {
        // Needs a canvas and both side lists; otherwise the method returns before the manipulator
        // action at the end.
        if(srcCanvas == null) return;
        if(m_calculatedVerticesFront == null || m_calculatedVerticesBack == null) return;
        int concernedSide = -1;
        List<Point3f> vertices = m_calculatedVerticesFront;
        if(concernedSide == 2) vertices = m_calculatedVerticesBack; 
        //
        RvCartesianSystem cartesian = m_calculatedCartesianFront; 
        if(concernedSide == 2) cartesian = m_calculatedCartesianBack;
        //
        int displayMode = 1;
        int displayModeUp = 2;
        //
        RvElementGCPanelContext displayContext = new RvElementGCPanelContext(srcCanvas); 
        // Outside the control panel the side comes from the global selected index; e.g. four front
        // vertices and index 5 give side 2. Without a selected vertex the method returns
        // immediately.
        if(displayContext.isElementGCPanel() == false)
        {
            int selectedVertexIndex = selectedVertexIndex();  
            if(selectedVertexIndex == -1) return;
            if(selectedVertexIndex < m_calculatedVerticesFront.size())
                 concernedSide = 1;
            else concernedSide = 2;
        }
        else
        {
            // In the control panel the side of the selected vertex wins, falling back to the
            // displayed side; the display mode and view frame come from the panel context.
            int iSide = displayContext.displaySide;
            concernedSide = this.getConcernedSide();
            if(concernedSide == -1 ) concernedSide = iSide;
            //
            displayMode   = displayContext.displayMode;
            displayModeUp = displayContext.displayModeUp;
            cartesian = displayContext.getViewCartesianSystem(this);
        }
        if(concernedSide == 2) vertices = m_calculatedVerticesBack;
        //
        RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas, new Point2d((double) mousePosPivotX, (double)mousePosPivotY), new Point2d((double) me.mouseX, (double)me.mouseY), getRelatedProject());
        IRvProject.common2Data(clickedPoint, getRelatedProject());
        Point3d pivot   = pickRayParam.getPointAtPivot();
        Point3d current = pickRayParam.getPointAt();
        //
        switch(stageKey)
        {
            // Creation stages change nothing here. Every stage key not stopped by an early return
            // then reaches RvManipulator.applyManipulatorAction below.
            case "CREATION_VERTEX_1" :
            case "CREATION_VERTEX_2" :
            case "CREATION_VERTEX_3" :
                break; 
           
            case "MODIFICATION VERTEX" :
    boolean bSomethingWasDone = false;
    // The structure modification manager keeps state across the events of one drag; without it the
    // method returns.
    RvConfigurationManager m_structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
    if(m_structureModificationManager == null) return;
    //
    switch(displayMode)
    {
        // Mode 2 moves the whole side rigidly.
        case 2 : 
        {
            if(concernedSide == -1) return;
            List<Point3f> pivotCalculatedVertices = null;
            // Original positions are copied on the first event of a drag and reused afterwards.
            // Each event therefore applies the whole displacement since the drag start to those
            // originals, instead of adding it to the result of the previous event.
            pivotCalculatedVertices = (ArrayList<Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
            if(pivotCalculatedVertices == null)
            {
                pivotCalculatedVertices = new ArrayList<>();
                m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
                //
                switch(concernedSide)
                {
                    case 1 : 
                        for(Point3f pt : m_calculatedVerticesFront) pivotCalculatedVertices.add(new Point3f(pt));
                        break;
                    default :
                        for(Point3f pt : m_calculatedVerticesBack) pivotCalculatedVertices.add(new Point3f(pt));
                }
            }
            // Only the in-plane part of the drag in the view frame is kept, with z set to 0. E.g.
            // a local difference of (0.05, -0.02, 0.3) moves the vertices by (0.05, -0.02, 0),
            // mapped back to global.
            Point3d pivotInCartesian = cartesian.globalToLocal(pivot), currentInCartesian = cartesian.globalToLocal(current);
            Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x-pivotInCartesian.x, currentInCartesian.y-pivotInCartesian.y, 0);
            // A new translated list replaces the side's list.
            vertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vector3f(translation));
            switch(concernedSide)
            {
                case 1 : m_calculatedVerticesFront = vertices; break;
                default : m_calculatedVerticesBack = vertices; break;
            }
            bSomethingWasDone = true;
            break; 
        }
        default : 
        {
            if(concernedSide == -1) return;
            List<Point3f> pivotCalculatedVertices = null;
            pivotCalculatedVertices = (ArrayList<Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
            // The selected per-side index is also saved on the first event, as PIVOT SELECTED
            // VERTEX, with -1 as default.
            int pivotSelectedVertex = m_structureModificationManager.getInt("PIVOT SELECTED VERTEX", -1);
            if(pivotCalculatedVertices == null)
            {
                Rvlog.logger.debug("initializing pivot vertices");
                pivotCalculatedVertices = new ArrayList<>();
                m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
                //
                switch(concernedSide)
                {
                    case 1 : 
                        for(Point3f pt : m_calculatedVerticesFront) pivotCalculatedVertices.add(new Point3f(pt));
                        break;
                    default :
                        for(Point3f pt : m_calculatedVerticesBack) pivotCalculatedVertices.add(new Point3f(pt));
                }
                //
                pivotSelectedVertex = globalVertexIndexToSideVertexIndex(selectedVertexIndex());
                m_structureModificationManager.setConfigurationItem("PIVOT SELECTED VERTEX", pivotSelectedVertex);
            }
            Point3d pivotInCartesian = cartesian.globalToLocal(pivot), currentInCartesian = cartesian.globalToLocal(current);
            Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x-pivotInCartesian.x, currentInCartesian.y-pivotInCartesian.y, 0);
            // Without a selected vertex nothing moves and no recomputation is triggered.
            if(pivotSelectedVertex != -1)
            {
                Point3f selectedVertex = pivotCalculatedVertices.get(pivotSelectedVertex);
                // The target is the original position of the selected vertex plus the drag
                // translation.
                Point3d nP; nP = RvUtilGeom.additionne(selectedVertex.x, selectedVertex.y, selectedVertex.z, translation.x, translation.y, translation.z);
                switch(m_holeType)
                {
                    case 1 : 
                    {
                        // For a trémie the quad helper moves the vertex within the current side
                        // list and keeps it in the quad's plane.
                        boolean bStayInQuadPlane = true;
                        RvElementGCItem.modifyQuadVertexCoordinates(vertices, nP, pivotSelectedVertex, bStayInQuadPlane);
                        switch(concernedSide)
                        {
                            case 1 : m_calculatedVerticesFront = vertices; break;
                            default : m_calculatedVerticesBack = vertices; break;
                        }
                        break;
                    }
                    case 2 : 
                    {
                        // le sommet d'indice 2 est déplacé seul, les autres déplacent tout le cercle
                        if(pivotSelectedVertex == 2)
                        {  
                            // setCalculatedVertex changes the point in place without recomputing;
                            // the recomputation follows below.
                            setCalculatedVertex(nP, pivotSelectedVertex, locator, concernedSide, false, false);
                        }
                        else
                        {
                            // Dragging any other fourreau vertex translates all original points
                            // together, so the radius is kept.
                            vertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vector3f(translation));
                            switch(concernedSide)
                            {
                                case 1 : m_calculatedVerticesFront = vertices; break;
                                default : m_calculatedVerticesBack = vertices; break;
                            }
                        }
                        break;
                    }
                    default : break;
                }
                //
                bSomethingWasDone  = true; 
            }
        }
    }
    // A change drops the fit algorithm data, marks the shape obsolete and recomputes inner fields.
    if(bSomethingWasDone)
    {
        removeFitAlgoData_DUM();
        makeShapeObsolete(); this.calculateInnerFields();
    }
                break; 
        }
        //
        RvManipulator.applyManipulatorAction(this, stageKey, srcCanvas, me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY);
    }
    
    
    public void applyActionChangeDiameterFourreau(RvConfigurationManager mgr)
    {
        // Only a fourreau can change diameter.
        if(holeType() != 2) return;
        //
        Object fromThisComponent = mgr.getConfigurationItem("COMPONENT");  
        RvTranslation label = new RvTranslation("Changer le diamètre du fourreau");
        
        RvTranslation title = new RvTranslation("Changer le diamètre du fourreau");
        // The dialog is parented to the manager's COMPONENT entry when that is an AWT Component.
        Component parent = fromThisComponent instanceof Component ? (Component) fromThisComponent : null;
        // -1 asks setCalculatedRadius_fourreau to resize both sides.
        int iSide = -1; 
        // The dialog starts at the larger current diameter, e.g. radii 0.10 and 0.12 give 0.24.
        double radius = Math.max(m_calculatedRadiusFront, m_calculatedRadiusBack);
        //
        RvFloatFieldDialog dialog = new RvFloatFieldDialog(appState().getConformityFrame(), title, label, (float)(2*radius));
        dialog.create(parent);
        dialog.setVisible(true);
        // Cancelling leaves the hole unchanged; a non-numeric entry shows a message and also
        // changes nothing.
        if(dialog.statusIsOk()==false) return;
        // 
        if(dialog.isValueAdmissible()==false)
        {
            JOptionPane.showMessageDialog(parent,  "Valeur saisie non autorisée (valeur numérique requise)");
            return;
        }
        //
        setCalculatedRadius_fourreau(0.5*dialog.getValue(),  iSide, true, true);
    }
    
    /**
     * Moves each vertex of a fourreau side, or of both sides for any other side code, to the given
     * radius from that side's circumcenter, then recomputes once.
     */
    public void setCalculatedRadius_fourreau(double radius, int iSide, boolean bCalculateInnerFields, boolean bRecalculateShape)
    {
        //
        if(m_holeType != 2) return;
        //
        if(iSide == 1 || iSide == 2)
        {
            // The circumcenter of vertices 0, 1 and 2 is taken before any vertex moves, so the
            // side needs at least three vertices.
            List<Point3f> calculatedVertices = iSide == 1 ? m_calculatedVerticesFront : m_calculatedVerticesBack;
            if(calculatedVertices == null) return;
            Point3d  center = RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
            for(int i=0; i<calculatedVertices.size(); i++)
            {
                Point3f vertex = calculatedVertices.get(i);
                // Each vertex is pushed along its direction from the center: center (0,0,0),
                // vertex (0.1,0,0) and radius 0.15 give (0.15,0,0).
                Vector3d unitVector = RvUtilGeom.vecteurUnitaire(center, vertex);
                setCalculatedVertex(RvUtilGeom.additionne(center, unitVector, radius), i, null, iSide, false, false);
            }
        }
        else
        {
            // When both sides are resized, a null list is skipped rather than ending the method.
            List<Point3f> calculatedVertices = m_calculatedVerticesFront;
            if(calculatedVertices != null)
            {
                Point3d  center = RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
                for(int i=0; i<calculatedVertices.size(); i++)
                {
                    Point3f vertex = calculatedVertices.get(i);
                    Vector3d unitVector = RvUtilGeom.vecteurUnitaire(center, vertex);
                    setCalculatedVertex(RvUtilGeom.additionne(center, unitVector, radius), i, null, 1, false, false);
                }
            }
            calculatedVertices = m_calculatedVerticesBack;
            if(calculatedVertices != null)
            {
                Point3d  center = RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
                for(int i=0; i<calculatedVertices.size(); i++)
                {
                    Point3f vertex = calculatedVertices.get(i);
                    Vector3d unitVector = RvUtilGeom.vecteurUnitaire(center, vertex);
                    setCalculatedVertex(RvUtilGeom.additionne(center, unitVector, radius), i, null, 2, false, false);
                }
            }
        }
        //
        makeShapeObsolete(); 
        // Inner fields and the shape event are deferred to this point, so the per-vertex updates
        // do not each trigger them.
        if(bCalculateInnerFields) this.calculateInnerFields();  
        if(bRecalculateShape) this.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);  
    }
    
    protected void setCalculatedVertex(Point3d pt, int i, RvLocator locator, int iSide, boolean bCalculateInnerFields, boolean bRecalculateShape)
    {
        List<Point3f> pivotVertices;
        // Side 1 edits the front list; any other side edits the back list.
        pivotVertices = iSide == 1 ? m_calculatedVerticesFront : m_calculatedVerticesBack;
        // An index equal to the size appends, a smaller one overwrites in place, and a larger one
        // throws IndexOutOfBoundsException.
        if(pivotVertices.size() == i) 
             pivotVertices.add(new Point3f(pt)); 
        else pivotVertices.get(i).set(pt);
        //
        makeShapeObsolete();
        if(bCalculateInnerFields) this.calculateInnerFields();  
        if(bRecalculateShape) this.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);  
    }
    
     
    @Override
    public void calculateInnerFields()
    {
        // Superclass fields are updated before the type-specific ones.
        super.calculateInnerFields();
        switch(m_holeType)
        {
            case 1 : 
                calculateInnerFields_Tremie();
                break;
            case 2 : 
                calculateInnerFields_Fourreau();
                break;
            default :
                ;
        }
        // The manipulator size is 0.15 times the longest theoric length, whatever the type: U 1.2,
        // V 0.8 and N 2.0 give 0.3.
        m_manipulatorSize = 0.15f * (float) Math.max(m_theoricLengthU, Math.max(m_theoricLengthV, m_theoricLengthN));
    }
    
    private void calculateInnerFields_Fourreau()
    {
        // Précaution : le calcul n'est effectué que si les vertices ne sont pas nuls
        
        // créer les géométries de construction (basées sur le côté pivot)
        List<Point3f> pivotVertices = m_pivotSideUsedForCreation == 1 ? m_calculatedVerticesFront : m_calculatedVerticesBack ;
        // Nothing is recomputed, circles included, unless the pivot side has at least three
        // vertices.
        if(pivotVertices == null || pivotVertices.size() <= 2) return;
        // With real data each side is fitted independently from its own first three vertices, so
        // both sides need three.
        if(m_realDataAvailable)
        {
            // The center is the circumcenter of vertices 0 to 2, the radius its distance to vertex
            // 0, and the U and V lengths both equal the diameter.
            m_calculatedCenterFront = new Point3f(RvAlgoCircle.circumcenter(m_calculatedVerticesFront.get(0), m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2)));
            m_calculatedRadiusFront = RvUtilGeom.distance(m_calculatedCenterFront, m_calculatedVerticesFront.get(0));
            m_calculatedLengthUFront = 2*m_calculatedRadiusFront;
            m_calculatedLengthVFront = 2*m_calculatedRadiusFront;
            m_calculatedCartesianFront = new RvCartesianSystem();
            m_calculatedCartesianFront.setOrigin(m_calculatedCenterFront);
            Vector3d nFront  = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesFront);
            // The frame axes are the theoric X and Y projected onto the side's polygon plane and
            // normalized, which keeps the measured frame aligned with the theoric one.
            Vector3d axisXFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), nFront, false); axisXFront.normalize();
            Vector3d axisYFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), nFront, false); axisYFront.normalize();
            m_calculatedCartesianFront.setAxis(axisXFront, axisYFront, false, false);
            //
            m_calculatedCenterBack  = new Point3f(RvAlgoCircle.circumcenter(m_calculatedVerticesBack.get(0), m_calculatedVerticesBack.get(1), m_calculatedVerticesBack.get(2)));
            m_calculatedRadiusBack = RvUtilGeom.distance(m_calculatedCenterBack, m_calculatedVerticesBack.get(0));
            m_calculatedLengthUBack = 2*m_calculatedRadiusBack;
            m_calculatedLengthVBack = 2*m_calculatedRadiusBack;
            m_calculatedCartesianBack = new RvCartesianSystem();
            m_calculatedCartesianBack.setOrigin(m_calculatedCenterBack);
            Vector3d nBack  = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesBack);
            Vector3d axisXBack = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), nBack, false); axisXBack.normalize();
            Vector3d axisYBack = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), nBack, false); axisYBack.normalize();
            m_calculatedCartesianBack.setAxis(axisXBack, axisYBack, false, false);
        }
        else
        {
            // During creation only the pivot side is measured; the other center is placed one
            // theoric N length away along the pivot normal.
            Point3f centre = new Point3f(RvAlgoCircle.circumcenter(pivotVertices.get(0), pivotVertices.get(1), pivotVertices.get(2)));
            // calculer le centre de l'autre côté.
            Vector3d normaleSaisie = RvTriangleCalculator.normaleAuTriangle(pivotVertices.get(0),pivotVertices.get(1),pivotVertices.get(2));
            Vector3d normaleBackTowardsFront = null;
            switch(m_pivotSideUsedForCreation)
            {
                case 1 :
                {
                    m_calculatedCenterFront = centre;
                    // For pivot 1, sens N 1 places the back against the pivot normal: front
                    // (0,0,0), normal (0,0,1) and N 0.3 give back (0,0,-0.3). Sens N -1 gives back
                    // (0,0,0.3).
                    if(m_sensN == 1) normaleBackTowardsFront = normaleSaisie;
                                else normaleBackTowardsFront = new Vector3d(-normaleSaisie.x, -normaleSaisie.y, -normaleSaisie.z); 
                    m_calculatedCenterBack = new Point3f(RvUtilGeom.additionne(m_calculatedCenterFront, normaleBackTowardsFront, -m_theoricLengthN));
                    break;
                }
                default :
                {
                    m_calculatedCenterBack = centre;
                    // For a back pivot the sign rule is reversed: back (0,0,0), normal (0,0,1), N
                    // 0.3 and sens N 1 give front (0,0,-0.3).
                    if(m_sensN == 1) normaleBackTowardsFront = new Vector3d(-normaleSaisie.x, -normaleSaisie.y, -normaleSaisie.z);
                                else normaleBackTowardsFront = normaleSaisie; 
                    m_calculatedCenterFront = new Point3f(RvUtilGeom.additionne(m_calculatedCenterBack, normaleBackTowardsFront, m_theoricLengthN));
                    break;
                }
            }
            // Both sides share the pivot radius, and the frame axes are the theoric X and Y
            // projected along the chosen normal.
            m_calculatedRadiusFront = RvUtilGeom.distance(centre, pivotVertices.get(0));
            m_calculatedLengthUFront = 2*m_calculatedRadiusFront;
            m_calculatedLengthVFront = 2*m_calculatedRadiusFront;
            m_calculatedCartesianFront = new RvCartesianSystem();
            m_calculatedCartesianFront.setOrigin(m_calculatedCenterFront); 
            Vector3d axisXFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), normaleBackTowardsFront, false); axisXFront.normalize();
            Vector3d axisYFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), normaleBackTowardsFront, false); axisYFront.normalize();
            m_calculatedCartesianFront.setAxis(axisXFront, axisYFront, false, false);
            //
            m_calculatedRadiusBack = m_calculatedRadiusFront;
            m_calculatedLengthUBack = 2*m_calculatedRadiusBack;
            m_calculatedLengthVBack = 2*m_calculatedRadiusBack;
            m_calculatedCartesianBack = new RvCartesianSystem();
            m_calculatedCartesianBack.setOrigin(m_calculatedCenterBack); 
            Vector3d axisXBack = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), normaleBackTowardsFront, false); axisXBack.normalize();
            Vector3d axisYBack = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), normaleBackTowardsFront, false); axisYBack.normalize();
            m_calculatedCartesianBack.setAxis(axisXFront, axisYFront, false, false);
            
        }
        // Both display circles are rebuilt from the frames and radii, with 90 as the count
        // argument.
        m_calculatedCircleFront = Arrays.asList(RvUtilModel3D.getCircle(m_calculatedCartesianFront, m_calculatedRadiusFront, 90));
        m_calculatedCircleBack  = Arrays.asList(RvUtilModel3D.getCircle(m_calculatedCartesianBack, m_calculatedRadiusBack, 90));
        
        //
        updateModelOctreeLink();
        //
    }

    //<<======================================================================>>//
  
    private void calculateInnerFields_Tremie()
    {
        List<Points.Point3f> pivotVertices = m_pivotSideUsedForCreation == 1 ? m_calculatedVerticesFront : m_calculatedVerticesBack;
        // A trémie is recomputed only when the pivot side has more than three vertices, i.e. a
        // full quad.
        if (pivotVertices != null && pivotVertices.size() > 3)
        {
            Vectors.Vector3d u = null, v = null, n = null;
            Points.Point3d origine = null;

            if (m_realDataAvailable)
            {
                // With real data, N points from back vertex 0 to front vertex 0, falling back to
                // the front polygon normal when vecteurUnitaire gives null. V runs along edge 1 to
                // 2, and U = V × N.
                Vectors.Vector3f n3f = RvUtilGeom.vecteurUnitaire(m_calculatedVerticesBack.get(0), m_calculatedVerticesFront.get(0));
                n = n3f != null ? new Vectors.Vector3d(n3f) : null;
                if (n == null)
                    n = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesFront);

                Vectors.Vector3f v3f = RvUtilGeom.vecteurUnitaire(m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2));
                v = v3f != null ? new Vectors.Vector3d(v3f) : null;
                u = RvUtilGeom.produitVectoriel(v, n);

                // Each center is the midpoint of diagonal 0-2. Vertices (0,0,0), (1,0,0),
                // (1,0.5,0) and (0,0.5,0) give center (0.5,0.25,0), U length 1 and V length 0.5.
                Points.Point3f centreFront = RvUtilGeom.centre(m_calculatedVerticesFront.get(0), m_calculatedVerticesFront.get(2));

                m_calculatedLengthUFront = RvUtilGeom.distance(m_calculatedVerticesFront.get(0), m_calculatedVerticesFront.get(1));
                m_calculatedLengthVFront = RvUtilGeom.distance(m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2));

                m_calculatedCartesianFront = new RvCartesianSystem();
                m_calculatedCartesianFront.setOrigin(centreFront);
                m_calculatedCartesianFront.setAxis(u, v, false, false);

                Points.Point3f centreBack = RvUtilGeom.centre(m_calculatedVerticesBack.get(0), m_calculatedVerticesBack.get(2));

                m_calculatedLengthUBack = RvUtilGeom.distance(m_calculatedVerticesBack.get(0), m_calculatedVerticesBack.get(1));
                m_calculatedLengthVBack = RvUtilGeom.distance(m_calculatedVerticesBack.get(1), m_calculatedVerticesBack.get(2));

                m_calculatedCartesianBack = new RvCartesianSystem();
                m_calculatedCartesianBack.setOrigin(centreBack);
                // Both side frames share the same U and V axes.
                m_calculatedCartesianBack.setAxis(u, v, false, false);
            }
            else
            {
                // axes and origins derived from the first three vertices of the pivot side
                List<Points.Point3f> tri = new ArrayList<Points.Point3f>();
                // This branch sets only the two frames and leaves the lengths and the other side's
                // vertices untouched.
                tri.add(pivotVertices.get(0));
                tri.add(pivotVertices.get(1));
                tri.add(pivotVertices.get(2));
                Points.Point3f centre = RvUtilGeom.centre(pivotVertices.get(0), pivotVertices.get(2));

                Vectors.Vector3d normaleSaisie = RvAlgoPolygon.normaleAuPolygone(tri);
                switch (m_pivotSideUsedForCreation)
                {
                // The origin lies half a theoric N from the center. For pivot 1 with sens N 1 the
                // front frame therefore sits at the measured center and the back frame N behind
                // it: center (0,0,0), normal (0,0,1) and N 0.3 give front (0,0,0) and back
                // (0,0,-0.3). Sens N -1 gives front (0,0,0.3) and back (0,0,0).
                case 1:
                    if (m_sensN == 1)
                    {
                        Vectors.Vector3f u3f = RvUtilGeom.vecteurUnitaire(pivotVertices.get(0), pivotVertices.get(1));
                        u = u3f != null ? new Vectors.Vector3d(u3f) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, -m_theoricLengthN / 2.0);
                    }
                    else
                    {
                        Vectors.Vector3f u3f = RvUtilGeom.vecteurUnitaire(pivotVertices.get(1), pivotVertices.get(0));
                        u = u3f != null ? new Vectors.Vector3d(u3f) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, m_theoricLengthN / 2.0);
                    }
                    break;
                // A back pivot uses the same origin rule with the U direction reversed.
                default:
                    if (m_sensN == 1)
                    {
                        Vectors.Vector3f u3f = RvUtilGeom.vecteurUnitaire(pivotVertices.get(1), pivotVertices.get(0));
                        u = u3f != null ? new Vectors.Vector3d(u3f) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, -m_theoricLengthN / 2.0);
                    }
                    else
                    {
                        Vectors.Vector3f u3f = RvUtilGeom.vecteurUnitaire(pivotVertices.get(0), pivotVertices.get(1));
                        u = u3f != null ? new Vectors.Vector3d(u3f) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, m_theoricLengthN / 2.0);
                    }
                    break;
                }
                // V runs along pivot edge 1 to 2 in every case.
                Vectors.Vector3f v3f = RvUtilGeom.vecteurUnitaire(pivotVertices.get(1), pivotVertices.get(2));
                v = v3f != null ? new Vectors.Vector3d(v3f) : null;

                m_calculatedCartesianFront = new RvCartesianSystem();
                m_calculatedCartesianFront.setOrigin(RvUtilGeom.additionne(origine, normaleSaisie, m_theoricLengthN / 2.0));
                m_calculatedCartesianFront.setAxis(u, v, false, false);

                m_calculatedCartesianBack = new RvCartesianSystem();
                m_calculatedCartesianBack.setOrigin(RvUtilGeom.additionne(origine, normaleSaisie, -m_theoricLengthN / 2.0));
                m_calculatedCartesianBack.setAxis(u, v, false, false);

            }
        }
    }
    
    @Override
    public boolean initializeRealStructureFromTheoric_DUM()
    {
        // Type 2 builds a fourreau; every other code, unknown ones included, builds a trémie.
        switch (m_holeType)
        {
        case 2:
            return initializeRealStructureFromTheoric_DUM_Fourreau();
        default:
            return initializeRealStructureFromTheoric_DUM_Tremie();
        }
    }

    private boolean initializeRealStructureFromTheoric_DUM_Tremie() {
        // Needs a theoric frame and at least one side bounding frame; otherwise the method returns
        // false and nothing changes.
        if (m_theoricCartesian == null)
            return false;

        // The bounding frames are read from the theoric data, where updateTheoricDataManager
        // stores them per side.
        RvCartesianSystem referenceCartesianFront = theoricBoundingCartesian(1); 
        RvCartesianSystem referenceCartesianBack = theoricBoundingCartesian(2); 

        if (referenceCartesianFront == null && referenceCartesianBack == null)
            return false;

        double theoricLengthU = theoricLengthU();
        double theoricLengthV = theoricLengthV();
        double theoricLengthN = theoricLengthN();

        // Front :
        m_calculatedVerticesFront = new ArrayList<Points.Point3f>();
        Points.Point3f P;
        // With a front frame, the front corners lie in its plane at z = 0; U 1 and V 0.5 give
        // (±0.5, ±0.25, 0) in the order (-,-), (+,-), (+,+), (-,+). Without one, they are placed
        // from the back frame at local z = +N.
        if (referenceCartesianFront != null)
        {
            Points.Point3f P1 = new Points.Point3f();
            referenceCartesianFront.localToGlobal(-0.5*theoricLengthU, -0.5*theoricLengthV, 0, P1);
            m_calculatedVerticesFront.add(P1);

            P1 = new Points.Point3f();
            referenceCartesianFront.localToGlobal(0.5*theoricLengthU, -0.5*theoricLengthV, 0, P1);
            m_calculatedVerticesFront.add(P1);

            P1 = new Points.Point3f();
            referenceCartesianFront.localToGlobal(0.5*theoricLengthU, 0.5*theoricLengthV, 0, P1);
            m_calculatedVerticesFront.add(P1);

            P1 = new Points.Point3f();
            referenceCartesianFront.localToGlobal(-0.5*theoricLengthU, 0.5*theoricLengthV, 0, P1);
            m_calculatedVerticesFront.add(P1);
        }
        else
        {
            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(-0.5*theoricLengthU, -0.5*theoricLengthV, theoricLengthN, P);
            m_calculatedVerticesFront.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(0.5*theoricLengthU, -0.5*theoricLengthV, theoricLengthN, P);
            m_calculatedVerticesFront.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(0.5*theoricLengthU, 0.5*theoricLengthV, theoricLengthN, P);
            m_calculatedVerticesFront.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(-0.5*theoricLengthU, 0.5*theoricLengthV, theoricLengthN, P);
            m_calculatedVerticesFront.add(P);
        }

        // Back
        m_calculatedVerticesBack = new ArrayList<Points.Point3f>();
        // Back corners lie in the back frame's plane, or at local z = -N in the front frame when
        // the back frame is missing.
        if (referenceCartesianBack != null)
        {
            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(-0.5*theoricLengthU, -0.5*theoricLengthV, 0, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(0.5*theoricLengthU, -0.5*theoricLengthV, 0, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(0.5*theoricLengthU, 0.5*theoricLengthV, 0, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(-0.5*theoricLengthU, 0.5*theoricLengthV, 0, P);
            m_calculatedVerticesBack.add(P);
        }
        else
        {
            P = new Points.Point3f();
            referenceCartesianFront.localToGlobal(-0.5*theoricLengthU, -0.5*theoricLengthV, -theoricLengthN, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianFront.localToGlobal(0.5*theoricLengthU, -0.5*theoricLengthV, -theoricLengthN, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianFront.localToGlobal(0.5*theoricLengthU, 0.5*theoricLengthV, -theoricLengthN, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianFront.localToGlobal(-0.5*theoricLengthU, 0.5*theoricLengthV, -theoricLengthN, P);
            m_calculatedVerticesBack.add(P);
        }

        // Sens N is reset to 1 for the generated structure.
        m_sensN = 1;

        // Inner fields are computed before m_realDataAvailable is set, so they follow the branch
        // matching the flag's previous value.
        calculateInnerFields();

        // Setting the click counter and the fully-created state marks creation as complete.
        m_nbClicks = nbClicksNeededForCreation;
        m_realDataAvailable = true;
        setFullyCreated(true);

        return true;
    }

    private boolean initializeRealStructureFromTheoric_DUM_Fourreau() {
        if (m_theoricCartesian == null)
            return false;

        RvCartesianSystem referenceCartesianFront = theoricBoundingCartesian(1); 
        RvCartesianSystem referenceCartesianBack = theoricBoundingCartesian(2); 

        if (referenceCartesianFront == null && referenceCartesianBack == null)
            return false;

        double theoricLengthU = theoricLengthU(); // D
        double theoricLengthN = theoricLengthN();

        double theta;
        // r is half the theoric U length.
        double r = 0.5*theoricLengthU;

        // Front :
        m_calculatedVerticesFront = new ArrayList<Points.Point3f>();
        if (referenceCartesianFront != null)
        {
            // Three points 120 degrees apart on the circle: r 0.1 gives (0.1, 0), (-0.05, 0.0866)
            // and (-0.05, -0.0866) in the front plane. When taken from the back frame, x is
            // negated and z = +N.
            theta = 0;
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), 0)) );
            theta = 2.0/3.0 * Math.PI;
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), 0)));
            theta = 4.0/3.0 * Math.PI;
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), 0)));
        }
        else
        {
            theta = 0;
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), theoricLengthN)));
            theta = 2.0/3.0 * Math.PI;
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), theoricLengthN)));
            theta = 4.0/3.0 * Math.PI;
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), theoricLengthN)));
        }

        // Back
        m_calculatedVerticesBack = new ArrayList<Points.Point3f>();
        if (referenceCartesianBack != null)
        {
            theta = 0;
            // Back points negate x in the back frame: r 0.1 gives (-0.1, 0), (0.05, 0.0866) and
            // (0.05, -0.0866). When taken from the front frame, they sit at z = -N without
            // negation.
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), 0)));
            theta = 2.0/3.0 * Math.PI;
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), 0)));
            theta = 4.0/3.0 * Math.PI;
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), 0)));
        }
        else
        {
            theta = 0;
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), -theoricLengthN)));
            theta = 2.0/3.0 * Math.PI;
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), -theoricLengthN)));
            theta = 4.0/3.0 * Math.PI;
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), -theoricLengthN)));
        }

        m_sensN = 1;

        calculateInnerFields();

        m_nbClicks = nbClicksNeededForCreation;
        m_realDataAvailable = true;
        setFullyCreated(true);

        return true;
    }

    //<<======================================================================>>//

    @Override
    public boolean complianceUnknownEarlyOut(String criteriaName) {
        // Criteria tied to neither side are reported as unknown straight away.
        boolean isfront = RvDUS.askedKeyIsFront(criteriaName);
        boolean isback = RvDUS.askedKeyIsBack(criteriaName);

        if (!isfront && !isback)
            return true; // very early out

        RvCartesianSystem theoricCartesian = m_theoricCartesianFront;
        // The back side wins when a key reads as both front and back.
        if (isback)
            theoricCartesian = m_theoricCartesianBack;
        RvCartesianSystem calculatedCartesian = m_calculatedCartesianFront;
        if (isback)
            calculatedCartesian = m_calculatedCartesianBack;

        // A side without a calculated or theoric frame cannot be judged, so its compliance is
        // unknown.
        if (calculatedCartesian == null || theoricCartesian == null)
            return true; // very early out

        return false;
    }

    //<<======================================================================>>//
    
    // -1 : not available, 0 : not compliant, 1 : compliant
    @Override
    public int isAllCompliant(boolean bOnlyMe)
    {
        // Both sides are combined, and unknown on either side wins over non-compliance: front 0
        // with back -1 gives -1, while front 1 with back 0 gives 0.
        int isCompliantFront = isAllCompliant(1);
        int isCompliantBack = isAllCompliant(2);

        if (isCompliantFront == -1 || isCompliantBack == -1)
            return -1;
        if (isCompliantFront == 0 || isCompliantBack == 0)
            return 0;

        return 1;
    }

    @Override
    public int isAllCompliant(int iSide)
    {
        // Criteria come from RvDUS for the enhanced family. The first result other than 1 is
        // returned at once, and an empty list yields 1.
        List<String> concernedCriteria = RvDUS.getConcernedCriteria(getEnhancedDetailedFamily());
        if (concernedCriteria != null)
        {
            for (String criteria : concernedCriteria)
            {
                int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey(criteria, iSide, -1));
                if (val != 1)
                    return val;
            }
        }
        else
        {

            // Without a family list, eleven fixed keys are checked in order, stopping at the first
            // result other than 1.
            int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_X", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Y", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Z", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_U", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_V", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_N", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_UV", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("ANGLE_UV", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("ANGLE_N", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("LENGTH_U", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("LENGTH_V", iSide, -1));
            if (val != 1)
                return val;
        }

        return 1;
    }

    //<<======================================================================>>//

    @Override
    public boolean isLocalized() {
        // The hole counts as localized when either side is.
        if (isLocalized(1))
            return true;
        if (isLocalized(2))
            return true;
        return false;
    }
   
    @Override
    public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, RvCanvas3D canvas)
    {
        if (m_calculatedVerticesFront == null && m_calculatedVerticesBack == null)
            return -1;

        // Front and back are scanned as one set of candidates. The returned index is global: back
        // vertices are offset by the per-side count.
        double distMin = Double.POSITIVE_INFINITY; 
        int indMin = -1;
        for (int iSide = 0 ; iSide < 2 ; iSide ++)
        {
            List<Points.Point3f> vertices = iSide == 0 ? m_calculatedVerticesFront : m_calculatedVerticesBack;
            if (RvUtil.isNullOrEmpty(vertices))
                continue;
            for (int i = 0 ; i < vertices.size() ; i ++)
            {
                Points.Point3f vertex = vertices.get(i);
                if (vertex == null)
                    continue;

                // The strict less-than keeps the first vertex on ties, front before back.
                double dist = getPixelDistance(vertex.x, vertex.y, vertex.z, mouseX, mouseY, canvas);
                if (dist < distMin)
                {
                    distMin = dist;
                    // Back indices become global by adding the per-side count, e.g. back vertex 1
                    // with four vertices per side gives 5.
                    indMin = iSide == 0 ? i : sideVertexIndexToGlobalVertexIndex(i, 2);
                }
            }
        }

        return indMin;
    }

    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix)
    {
        if (RvUtil.isNullOrEmpty(m_calculatedVerticesFront) && RvUtil.isNullOrEmpty(m_calculatedVerticesBack))
            return -1;


        List<Points.Point3d> calculatedVerticesFrontInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVerticesFront);
        List<Points.Point3d> calculatedVerticesBackInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVerticesBack);

        // The per-side count is taken from the front copy when it exists.
        int nbVertexPerSide = calculatedVerticesFrontInCommonSys != null ? calculatedVerticesFrontInCommonSys.size() : calculatedVerticesBackInCommonSys.size();

        int hoveredCalculatedVertexIndexFront = -1;
        int hoveredCalculatedVertexIndexBack = -1;
        if (calculatedVerticesFrontInCommonSys != null)
            hoveredCalculatedVertexIndexFront = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, calculatedVerticesFrontInCommonSys, null, canvas, distanceThresholdPix);
        if (calculatedVerticesBackInCommonSys != null)
            hoveredCalculatedVertexIndexBack = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, calculatedVerticesBackInCommonSys, null, canvas, distanceThresholdPix);

        if (hoveredCalculatedVertexIndexFront == -1 && hoveredCalculatedVertexIndexBack == -1)
            return -1;
        // When only one side is hovered, that side's index is returned, with back indices offset
        // by the per-side count.
        if (hoveredCalculatedVertexIndexFront != -1 && hoveredCalculatedVertexIndexBack == -1)
            return hoveredCalculatedVertexIndexFront;
        if (hoveredCalculatedVertexIndexBack != -1 && hoveredCalculatedVertexIndexFront == -1)
            return nbVertexPerSide + hoveredCalculatedVertexIndexBack;

        // both sides hovered : keep the one closest to the eye
        Points.Point3d PFront = calculatedVerticesFrontInCommonSys.get(hoveredCalculatedVertexIndexFront);
        Points.Point3d PBack = calculatedVerticesBackInCommonSys.get(hoveredCalculatedVertexIndexBack);
        double dfront = RvUtilGeom.distance(eye, PFront);
        double dback = RvUtilGeom.distance(eye, PBack);

        // Equal distances return the back vertex.
        if (dfront < dback)
            return hoveredCalculatedVertexIndexFront;

        return nbVertexPerSide + hoveredCalculatedVertexIndexBack;
    }

    //<<======================================================================>>//

    @Override
    public void acknowledgeStructureModificationDone() {
        // The manipulator manager is cleared before the superclass acknowledges the change.
        RvManipulatorManager.getInstance().clear();
        super.acknowledgeStructureModificationDone();
    }


    //<<======================================================================>>//

    @Override 
    public int nbVertices()
    {
        // Counts twice the size of the inherited m_calculatedVertices list; per-side counts come
        // from nbVertices(int).
        return 2*m_calculatedVertices.size();
    }

    @Override
    public int selectedCalculatedVertexIndex()
    {
        // The selected index is global across both sides.
        return selectedVertexIndex();
    }

	
	/////////////////// Methodes pour les vertexs ///////////////////////////////
	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		// Returns the stored point object itself, so changing it changes the vertex, and
		// bInLocalSystem does not affect the result. An index below the per-side count is a front
		// vertex; otherwise it is back vertex i minus that count, e.g. four per side and i 6 give
		// back vertex 2.
		if (m_calculatedVerticesFront==null && m_calculatedVerticesBack==null) {
			return null;
		}
		int nbVertexPerSide = m_calculatedVerticesFront!=null ? m_calculatedVerticesFront.size() : m_calculatedVerticesBack.size();
		if (i < nbVertexPerSide) {
			if (m_calculatedVerticesFront==null) {
				return null;
			}
			return m_calculatedVerticesFront.get(i);
		}
		else {
			if (m_calculatedVerticesBack==null) {
				return null;
			}
			return m_calculatedVerticesBack.get(i-nbVertexPerSide);
		}
	}

	/**
	 * Renvoie la reference directe sur la position du vertex
	 */
	@Override
	public Points.Point3f calculatedVertex(int i) {
		// Delegates to getCopyVertex, which already returns the stored point.
		return getCopyVertex(i, false);
	}

	/**
	 * Indique le cote concerne (1: avant, 2: arriere) par le vertex d'indice vertexIndex.
	 */
	@Override
	public int concernedSide(int vertexIndex) {
		// Returns -1 when both lists are null or no vertex is given; e.g. three vertices per side
		// and index 3 give side 2.
		if (m_calculatedVerticesFront==null && m_calculatedVerticesBack==null) {
			return -1;
		}
		if (vertexIndex==-1) {
			return -1;
		}
		int nbVertexPerSide = m_calculatedVerticesFront!=null ? m_calculatedVerticesFront.size() : m_calculatedVerticesBack.size();
		if (vertexIndex<nbVertexPerSide) {
			return 1;
		}
		else {
			return 2;
		}
	}

	@Override
	public int globalVertexIndexToSideVertexIndex(int globalVertexIndex) {
		if (m_calculatedVerticesFront==null && m_calculatedVerticesBack==null) {
			return -1;
		}
		if (globalVertexIndex==-1) {
			return -1;
		}
		int nbVertexPerSide = m_calculatedVerticesFront!=null ? m_calculatedVerticesFront.size() : m_calculatedVerticesBack.size();
		// Takes the index modulo the per-side count, so three per side maps global 4 to 1. An
		// empty front list makes the count 0, and the modulo then throws ArithmeticException.
		return globalVertexIndex % nbVertexPerSide;
	}

	/**
	 * @param sideVertexIndex	Indice du vertex cote
	 * @param iSide		Indice du cote
	 * @return	Indice global du vertex
	 */
	@Override
	public int sideVertexIndexToGlobalVertexIndex(int sideVertexIndex, int iSide) {
		if (m_calculatedVerticesFront==null && m_calculatedVerticesBack==null) {
			return -1;
		}
		int nbVertexPerSide = m_calculatedVerticesFront!=null ? m_calculatedVerticesFront.size() : m_calculatedVerticesBack.size();
		// Side 1 keeps the index; any other side adds the per-side count.
		switch (iSide) {
			case 1:
				return sideVertexIndex;
			default:
				return sideVertexIndex+nbVertexPerSide;
		}
	}

	@Override
	public Points.Point3f vertex(int i, int iSide) {
		switch (iSide) {
			case 1: {
				// An index past the end, or a missing list, returns null.
				if (m_calculatedVerticesFront==null || m_calculatedVerticesFront.size()<=i) {
					return null;
				}
				return m_calculatedVerticesFront.get(i);
			}
			default: {
				if (m_calculatedVerticesBack==null || m_calculatedVerticesBack.size()<=i) {
					return null;
				}
				return m_calculatedVerticesBack.get(i);
			}
		}
	}
	
	/**
	 * @return	Le nombre de vertexs de la face iSide
	 */
	@Override
	public int nbVertices(int iSide) {
		// A missing list counts as zero vertices.
		switch (iSide) {
			case 1: {
				if (m_calculatedVerticesFront==null) {
					return 0;
				}
				return m_calculatedVerticesFront.size();
			}
			default: {
				if (m_calculatedVerticesBack==null) {
					return 0;
				}
				return m_calculatedVerticesBack.size();
			}
		}
	}

	@Override
	public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, int iSide, RvCanvas3D canvas) {
		double distMin = Double.POSITIVE_INFINITY, dist;
		int indMin = -1;
		Points.Point3f vertex;
		for (int i = 0; i < nbVertices(iSide); i++) {
			// A failure on one vertex is logged and the scan continues; the result is a per-side
			// index, or -1.
			try {
				vertex = vertex(i, iSide);
				if (vertex!=null) {
					dist = getPixelDistance(vertex.x, vertex.y, vertex.z, mouseX, mouseY, canvas);
					if (dist<distMin) {
						distMin = dist;
						indMin = i;
					}
				}
			} catch (Exception e) {
				Rvlog.logger.error(e.getMessage());
			}
		}
		return indMin;
	}
	
	@Override
	public RvConfigurationManager getCurrentProperties() {
		RvConfigurationManager currProp = super.getCurrentProperties();
		// Without a selected vertex the properties are returned unchanged.
		int concernedSide = concernedSide(selectedVertexIndex());
		if (concernedSide==-1) {
			return currProp;
		}
		List<Points.Point3f> calculatedVertices = concernedSide==1? m_calculatedVerticesFront : m_calculatedVerticesBack;
		if (calculatedVertices==null) {
			return currProp;
		}
		// Copies of the concerned side's vertices are stored as PIVOT VERTICES with its side code
		// as CONCERNED SIDE. moveLive reads them back as the reference positions of a manipulator
		// drag.
		List<Points.Point3f> pivotVertices = new ArrayList<Points.Point3f>();
		for (int i = 0; i < calculatedVertices.size(); i++) {
			pivotVertices.add(new Points.Point3f(calculatedVertices.get(i)));
		}
		currProp.setConfigurationItem("PIVOT VERTICES", pivotVertices);
		currProp.setConfigurationItem("CONCERNED SIDE", concernedSide);
		return currProp;
	}
	
	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	@Override
	public RvEditMode.ActionType[] getStandardActionTypes() {
		// With no selected vertex there are no standard actions and the available actions are
		// null; otherwise the superclass lists apply.
		if (selectedVertexIndex()==-1) {
			return RvEditMode.NONE;
		}
		else {
			return super.getStandardActionTypes();
		}
	}
	
	@Override
	public RvEditMode.ActionType[] getAvailableActionTypes(RvCanvas3D canvas) {
		if (selectedVertexIndex()==-1) {
			return null;
		}
		else {
			return super.getAvailableActionTypes(canvas);
		}
	}
	
	@Override
	public Points.Point3f[] getEdge(int index, boolean bInLocalSystem) {
		// Edges and faces are not exposed individually; both getters return null.
		return null;
	}
	
	@Override
	public ArrayList<Points.Point3f> getFace(int index, boolean bInLocalSystem) {
		return null;
	}
	
	@Override
	public void moveLive(RvManipulatorManager.RvManipulatorParams params, Matrices.Mat4d mtxDelta) {
		// A missing matrix, params, reference vertex list or side aborts the move without changes.
		if (mtxDelta==null || params==null) {
			return;
		}

		// Les coordonnees "historiques" du manipulateur
		int concernedSide;
		List<Points.Point3f> calculatedVertices;
		@SuppressWarnings("unchecked")
		List<Points.Point3f> pivotVertices = (ArrayList<Points.Point3f>)params.getReferencePropertyField("PIVOT VERTICES");
		if (pivotVertices==null) {
			return;
		}
		
		// On recupere le cote (1 ou 2) concerne
		concernedSide = params.getReferencePropertyInt("CONCERNED SIDE", -1);
		if (concernedSide==-1) {
			return;
		}
		
		// La liste des sommets concernes (1: avant, 2: arriere)
		calculatedVertices = concernedSide==1? m_calculatedVerticesFront : m_calculatedVerticesBack;

		// ON APPLIQUE LA TRANSFORMATION IMPOSEE AU SOMMETS DE REFERENCE
		for (int i = 0; i < calculatedVertices.size(); i++) {
			// Each vertex is set to its reference copy transformed by the delta, not to its
			// current position transformed, so repeated calls with a cumulative matrix do not
			// compound. E.g. reference (1,0,0) with a 0.2 translation in y gives (1,0.2,0) every
			// time. The reference list must be at least as long as the side list.
			Points.Point3f pivotVertexPosition = pivotVertices.get(i);
			Points.Point3f pivotVertexPositionModified = new Points.Point3f(pivotVertexPosition);
			mtxDelta.transform(pivotVertexPositionModified);
			calculatedVertices.get(i).set(pivotVertexPositionModified);
		}
		
		// The shape and inner fields are refreshed once the whole side has moved.
		makeShapeObsolete();
		calculateInnerFields();

		// Le cylindre theorique DUM n'est plus mis a jour
		removeFitAlgoData_DUM();
	}
	
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		// The superclass writes its data first. The field order below is the format, and
		// readBinarySpecificData reads it back in the same order.
		super.writeBinarySpecificData(params);
		try {
			DataOutputStream dataOut = params.getDataOut();
			
			dataOut.writeInt(m_holeType);
			// Null names are written as empty strings.
			dataOut.writeUTF(m_srcLocatorNameFront!=null? m_srcLocatorNameFront : "");
			dataOut.writeUTF(m_srcLocatorNameBack!=null? m_srcLocatorNameBack : "");
			// Each locator list is written as its count followed by that many names; a null list
			// writes count 0.
			dataOut.writeInt(m_bestVisibleLocatorNamesFront!=null? m_bestVisibleLocatorNamesFront.size() : 0);
			if (m_bestVisibleLocatorNamesFront!=null && m_bestVisibleLocatorNamesFront.size()>0) {
				for (String s: m_bestVisibleLocatorNamesFront) {
					dataOut.writeUTF(s);
				}
			}
			dataOut.writeInt(m_bestVisibleLocatorNamesBack!=null? m_bestVisibleLocatorNamesBack.size() : 0);
			if (m_bestVisibleLocatorNamesBack!=null && m_bestVisibleLocatorNamesBack.size()>0) {
				for (String s: m_bestVisibleLocatorNamesBack) {
					dataOut.writeUTF(s);
				}
			}
			// Vertex lists are count-prefixed, and each point is converted by
			// writeCoordinatesBinaryMotorToReal.
			dataOut.writeInt(m_calculatedVerticesFront.size());
			for (int i = 0; i < m_calculatedVerticesFront.size(); i++) {
				Points.Point3f p = m_calculatedVerticesFront.get(i);
				RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, null, dataOut);
			}
			dataOut.writeInt(m_calculatedVerticesBack.size());
			for (int i = 0; i < m_calculatedVerticesBack.size(); i++) {
				Points.Point3f p = m_calculatedVerticesBack.get(i);
				RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, null, dataOut);
			}
			// Pivot side and sens N close the record.
			dataOut.writeInt(m_pivotSideUsedForCreation);
			dataOut.writeInt(m_sensN);
		} catch (Exception e) {
			// Write errors are logged, not rethrown.
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		super.readBinarySpecificData(dis, versionId, format);
		try {
			// Fields are reset first, so a short or failed read leaves them null or empty rather
			// than holding values from before.
			m_srcLocatorNameFront = null;
			m_srcLocatorNameBack = null;
			m_bestVisibleLocatorNamesFront = null;
			m_bestVisibleLocatorNamesBack = null;
			m_calculatedVerticesFront.clear();
			m_calculatedVerticesBack.clear();
			m_holeType = dis.readInt();
			// Names written as null come back as empty strings; processTheoricData_DUM treats
			// empty like null when it fills them from the visible locator lists.
			m_srcLocatorNameFront = dis.readUTF();
			m_srcLocatorNameBack = dis.readUTF();
			// A count of 0 leaves the list null, unlike the text reader, which gives an empty
			// list.
			int ctr = dis.readInt();
			if (ctr>0) {
				m_bestVisibleLocatorNamesFront = new ArrayList<String>();
				for (int i = 0; i < ctr; i++) {
					m_bestVisibleLocatorNamesFront.add(dis.readUTF());
				}
			}
			ctr = dis.readInt();
			if (ctr>0) {
				m_bestVisibleLocatorNamesBack = new ArrayList<String>();
				for (int i = 0; i < ctr; i++) {
					m_bestVisibleLocatorNamesBack.add(dis.readUTF());
				}
			}
			// Points are appended in stream order, each converted by
			// readCoordinatesBinaryRealToMotor with the version id.
			ctr = dis.readInt();
			if (ctr>0) {
				for (int i = 0; i < ctr; i++) {
					Points.Point3f p = new Points.Point3f();
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, p);
					m_calculatedVerticesFront.add(p);
				}
			}
			ctr = dis.readInt();
			if (ctr>0) {
				for (int i = 0; i < ctr; i++) {
					Points.Point3f p = new Points.Point3f();
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, p);
					m_calculatedVerticesBack.add(p);
				}
			}
			m_pivotSideUsedForCreation = dis.readInt();
			m_sensN = dis.readInt();

			// The recomputation order is the same as in the text reader.
			processTheoricData_DUM(null);
			calculateInnerFields();
			processFitAlgoData_DUM();

		} catch (Exception e) {
			// Read errors are logged at debug level and reported as false; fields read before the
			// error stay set.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
		return true;
	}

	/**
	 * @return	Le centre du modele theorique du trou
	 */
	@Override
	public Points.Point3d getTheoricCenter() {
		// Returns the center of the theoric shape's bounding box, so the box or cylinder for the
		// type must already exist.
		switch (m_holeType) {
		case 1:
			return m_theoricBox.getBoundingBox().center();
		case 2:
			return m_theoricCylinder.getBoundingBox().center();
		default:
			return null;
		}
	}
	
    @Override
	public Object invoke(String name, String... params) {
		// These names map to the metadata accessors; anything else goes to the superclass.
		switch (name) {
			case "demandeur": return demandeur();
			case "plan": return plan();
			case "orientation": return orientation();
			case "infoLongueur": return infoLongueur();
			case "local1GEN": return local1GEN();
			case "local2GEN": return local2GEN();
		}
		return super.invoke(name, params);
	}
	
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		// Type 1 adds width, depth and height columns and type 2 adds diameter columns; other
		// codes keep only the superclass headers.
		switch (m_holeType) {
			case 1 : return exportToLineFieldsTypeT(vHeaders);
	    	case 2 : return exportToLineFieldsTypeF(vHeaders);
		}
		return vHeaders;
	}

	private Map<IProperty, String> exportToLineFieldsTypeT(Map<IProperty, String> vHeaders) {
		// Each side contributes a center, a width, depth and height, and three direction vectors
		// of three components each.
		vHeaders.put(HoleProperty.CENTER_F_X,"F-center.x"				);
		vHeaders.put(HoleProperty.CENTER_F_Y,"F-center.y"				);
		vHeaders.put(HoleProperty.CENTER_F_Z,"F-center.z"				);
		vHeaders.put(HoleProperty.WIDTH_F,	 "F-Width"					);
		vHeaders.put(HoleProperty.DEPTH_F,	 "F-Depth"					);
		vHeaders.put(HoleProperty.HEIGHT_F,	 "F-Height"					);
		vHeaders.put(HoleProperty.DIR_F_X_X, "F-DirX.x"					);
		vHeaders.put(HoleProperty.DIR_F_X_Y, "F-DirX.y"					);
		vHeaders.put(HoleProperty.DIR_F_X_Z, "F-DirX.z"					);
		vHeaders.put(HoleProperty.DIR_F_Y_X, "F-DirY.x"					);
		vHeaders.put(HoleProperty.DIR_F_Y_Y, "F-DirY.y"					);
		vHeaders.put(HoleProperty.DIR_F_Y_Z, "F-DirY.z"					);
		vHeaders.put(HoleProperty.DIR_F_Z_X, "F-DirZ.x"					);
		vHeaders.put(HoleProperty.DIR_F_Z_Y, "F-DirZ.y"					);
		vHeaders.put(HoleProperty.DIR_F_Z_Z, "F-DirZ.z"					);
		vHeaders.put(HoleProperty.CENTER_B_X,"B-center.x"				);
		vHeaders.put(HoleProperty.CENTER_B_Y,"B-center.y" 				);
		vHeaders.put(HoleProperty.CENTER_B_Z,"B-center.z" 				);
		vHeaders.put(HoleProperty.WIDTH_B,"B-Width" 					);
		vHeaders.put(HoleProperty.DEPTH_B,"B-Depth" 					);
		vHeaders.put(HoleProperty.HEIGHT_B,"B-Height" 					);
		vHeaders.put(HoleProperty.DIR_B_X_X, "B-DirX.x" 				);
		vHeaders.put(HoleProperty.DIR_B_X_Y, "B-DirX.y" 				);
		vHeaders.put(HoleProperty.DIR_B_X_Z, "B-DirX.z" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_X, "B-DirY.x" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_Y, "B-DirY.y" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_Z, "B-DirY.z" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_X, "B-DirZ.x" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_Y, "B-DirZ.y" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_Z, "B-DirZ.z" 				);
		return vHeaders;
	}

	private Map<IProperty, String> exportToLineFieldsTypeF(Map<IProperty, String> vHeaders) {
		// The fourreau set replaces width, depth and height by one diameter per side.
		vHeaders.put(HoleProperty.CENTER_F_X,"F-center.x"				);
		vHeaders.put(HoleProperty.CENTER_F_Y,"F-center.y"				);
		vHeaders.put(HoleProperty.CENTER_F_Z,"F-center.z"				);
		vHeaders.put(HoleProperty.DIAMETER_F,"F-Diameter"				);
		vHeaders.put(HoleProperty.DIR_F_X_X, "F-DirX.x"					);
		vHeaders.put(HoleProperty.DIR_F_X_Y, "F-DirX.y"					);
		vHeaders.put(HoleProperty.DIR_F_X_Z, "F-DirX.z"					);
		vHeaders.put(HoleProperty.DIR_F_Y_X, "F-DirY.x"					);
		vHeaders.put(HoleProperty.DIR_F_Y_Y, "F-DirY.y"					);
		vHeaders.put(HoleProperty.DIR_F_Y_Z, "F-DirY.z"					);
		vHeaders.put(HoleProperty.DIR_F_Z_X, "F-DirZ.x"					);
		vHeaders.put(HoleProperty.DIR_F_Z_Y, "F-DirZ.y"					);
		vHeaders.put(HoleProperty.DIR_F_Z_Z, "F-DirZ.z"					);
		vHeaders.put(HoleProperty.CENTER_B_X,"B-center.x"				);
		vHeaders.put(HoleProperty.CENTER_B_Y,"B-center.y" 				);
		vHeaders.put(HoleProperty.CENTER_B_Z,"B-center.z" 				);
		vHeaders.put(HoleProperty.DIAMETER_B,"B-Diameter" 				);
		vHeaders.put(HoleProperty.DIR_B_X_X, "B-DirX.x" 				);
		vHeaders.put(HoleProperty.DIR_B_X_Y, "B-DirX.y" 				);
		vHeaders.put(HoleProperty.DIR_B_X_Z, "B-DirX.z" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_X, "B-DirY.x" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_Y, "B-DirY.y" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_Z, "B-DirY.z" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_X, "B-DirZ.x" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_Y, "B-DirZ.y" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_Z, "B-DirZ.z" 				);
		return vHeaders;
	}

	/**
	 * Column keys for both sides; each of the 32 constants is declared with the LENGTH field type,
	 * direction components included.
	 */
	public enum HoleProperty implements IProperty {
		
		DIAMETER_F(TypeField.LENGTH),
		CENTER_F_X(TypeField.LENGTH),
		CENTER_F_Y(TypeField.LENGTH),
		CENTER_F_Z(TypeField.LENGTH),
		WIDTH_F(TypeField.LENGTH),
		DEPTH_F(TypeField.LENGTH),
		HEIGHT_F(TypeField.LENGTH),
		DIR_F_X_X(TypeField.LENGTH),
		DIR_F_X_Y(TypeField.LENGTH),
		DIR_F_X_Z(TypeField.LENGTH),
		DIR_F_Y_X(TypeField.LENGTH),
		DIR_F_Y_Y(TypeField.LENGTH),
		DIR_F_Y_Z(TypeField.LENGTH),
		DIR_F_Z_X(TypeField.LENGTH),
		DIR_F_Z_Y(TypeField.LENGTH),
		DIR_F_Z_Z(TypeField.LENGTH),
		DIAMETER_B(TypeField.LENGTH),
		CENTER_B_X(TypeField.LENGTH),
		CENTER_B_Y(TypeField.LENGTH),
		CENTER_B_Z(TypeField.LENGTH),
		WIDTH_B(TypeField.LENGTH),
		DEPTH_B(TypeField.LENGTH),
		HEIGHT_B(TypeField.LENGTH),
		DIR_B_X_X(TypeField.LENGTH),
		DIR_B_X_Y(TypeField.LENGTH),
		DIR_B_X_Z(TypeField.LENGTH),
		DIR_B_Y_X(TypeField.LENGTH),
		DIR_B_Y_Y(TypeField.LENGTH),
		DIR_B_Y_Z(TypeField.LENGTH),
		DIR_B_Z_X(TypeField.LENGTH),
		DIR_B_Z_Y(TypeField.LENGTH),
		DIR_B_Z_Z(TypeField.LENGTH),
		;
		
		private TypeField m_typeField;
		
		HoleProperty(TypeField typeField) {
			m_typeField = typeField;
		}
		
		@Override public TypeField getTypeField() {
			return m_typeField;
		}
	}	

	@Override public Map<IProperty, String> getValuesAsMapStrings() {
		// Values are added on top of the superclass map.
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();

		getRelatedProject(); {
			// Only type 2 is treated as circular.
			boolean bCircular = m_holeType == 2;

			RvCartesianSystem cartesian = getCalculatedCartesian(1);
			RvProject project = getRelatedProject();
			// Exported values are converted from project data into the coordinate system currently
			// selected in the selection manager.
			RvCoordinateSystem CurrentCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

			// A side without a calculated frame adds no values.
			if (cartesian != null) {
				// real coordinates
				Points.Point3f centerREAL_DONT_USE = cartesian.origin();
				// The exported center is the origin of the calculated frame for side 1.
				Points.Point3d center = IRvProject.fromProjectDataToDestReal(centerREAL_DONT_USE.toPoint3d(), project, CurrentCS);
				
				Vectors.Vector3f fDirXREAL_DONT_USE = cartesian.axisX();
				Vectors.Vector3f fDirYREAL_DONT_USE = cartesian.axisY();
				Vectors.Vector3f fDirZREAL_DONT_USE = cartesian.axisZ();

				// The three frame axes are converted with the same call as the center.
				Vectors.Vector3d fDirX = IRvProject.fromProjectDataToDestReal(fDirXREAL_DONT_USE.toVector3d(), project, CurrentCS);
				Vectors.Vector3d fDirY = IRvProject.fromProjectDataToDestReal(fDirYREAL_DONT_USE.toVector3d(), project, CurrentCS);
				Vectors.Vector3d fDirZ = IRvProject.fromProjectDataToDestReal(fDirZREAL_DONT_USE.toVector3d(), project, CurrentCS);

				RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_X, center.x, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_Y, center.y, vValues);
				RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_Z, center.z, vValues); 
				
				if (bCircular) {
					// Circular holes export twice the radius, e.g. radius 0.1 gives 0.2.
					RvUtilFormat.addStringMapExport(HoleProperty.DIAMETER_F, m_calculatedRadiusFront * 2.0, vValues); 
				} else {
					RvUtilFormat.addStringMapExport(HoleProperty.WIDTH_F, m_calculatedLengthUFront, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.HEIGHT_F, m_calculatedLengthVFront, vValues); 
				}
				
				// DEPTH is exported as 0 whenever the side has a frame.
				RvUtilFormat.addStringMapExport(HoleProperty.DEPTH_F, 0, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_X, fDirX.x, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_Y, fDirX.y, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_Z, fDirX.z, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_X, fDirY.x, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_Y, fDirY.y, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_Z, fDirY.z, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_X, fDirZ.x, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_Y, fDirZ.y, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_Z, fDirZ.z, vValues); 
			}

			// see comment above
			cartesian = getCalculatedCartesian(SIDE_BACK); {
				// The back block repeats the front export with the B keys.
				if (cartesian != null)
				{
					Points.Point3f centerREAL_DONT_USE = cartesian.origin();
					Points.Point3d center = IRvProject.fromProjectDataToDestReal(centerREAL_DONT_USE.toPoint3d(), project, CurrentCS);
					
					Vectors.Vector3f fDirXREAL_DONT_USE = cartesian.axisX();
					Vectors.Vector3f fDirYREAL_DONT_USE = cartesian.axisY();
					Vectors.Vector3f fDirZREAL_DONT_USE = cartesian.axisZ();

					Vectors.Vector3d fDirX = IRvProject.fromProjectDataToDestReal(fDirXREAL_DONT_USE.toVector3d(), project, CurrentCS);
					Vectors.Vector3d fDirY = IRvProject.fromProjectDataToDestReal(fDirYREAL_DONT_USE.toVector3d(), project, CurrentCS);
					Vectors.Vector3d fDirZ = IRvProject.fromProjectDataToDestReal(fDirZREAL_DONT_USE.toVector3d(), project, CurrentCS);

					RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_X, center.x, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_Y, center.y, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_Z, center.z, vValues); 
					
					if (bCircular) {
						RvUtilFormat.addStringMapExport(HoleProperty.DIAMETER_B, m_calculatedRadiusBack * 2.0, vValues); 
					} else {
						RvUtilFormat.addStringMapExport(HoleProperty.WIDTH_B, m_calculatedLengthUBack, vValues); 
						RvUtilFormat.addStringMapExport(HoleProperty.HEIGHT_B, m_calculatedLengthVBack, vValues); 
					}
					RvUtilFormat.addStringMapExport(HoleProperty.DEPTH_B, 0, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_X, fDirX.x, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_Y, fDirX.y, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_Z, fDirX.z, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_X, fDirY.x, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_Y, fDirY.y, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_Z, fDirY.z, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_X, fDirZ.x, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_Y, fDirZ.y, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_Z, fDirZ.z, vValues); 
				}
			}
		}				

		return vValues;
	}

    @Override
    public boolean canProvideMesh() {
        // No mesh is provided, and getMesh returns null accordingly.
        return false;
    }

    @Override public Stream<IProperty> getAllPropertiesStream() {
		// Appends the 32 hole property constants after the superclass properties.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(HoleProperty.values()));
	}

	@Override public Object getValue(IProperty prop) {
		// Properties of other types go to the superclass.
		HoleProperty propHole = prop.as(HoleProperty.class);
		if (propHole == null)
			return super.getValue(prop);
		
		switch (propHole) {
		// Only DIAMETER_F has a value here: the theoric U length in the PIVOT unit. Other hole
		// properties log an error and return null.
		case DIAMETER_F: return new RvMeasurement<>(UnitOfLength.PIVOT, theoricLengthU());
		}
		
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
		return null;
	}
	
	@Override public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		// No hole property can be set. Other property types go to the superclass, while hole
		// properties are logged and refused with false.
		HoleProperty propHole = prop.as(HoleProperty.class);
		if (propHole == null)
			return super.setValueDirect(prop, newValue, bFireEvents);
		
		switch (propHole) {
		}
		
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
		return false;
	}

    @Override
    public RvPrimIndexedMesh getMesh(boolean withTexture, boolean UsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean WithTransparency, boolean aColored) {
        return null;
    }
}
