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

/** An itemgeo_dum class which represents a hole : vertical cut opened up at an angle, semicircular
 *  structures, etc. which must traverse the concrete for a technical reason.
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

	/** Type of hole that this object represents. Either TYPE_TREMIE or TYPE_FOURREAU */
	private int m_holeType = TYPE_TREMIE;
	public int holeType() { return m_holeType; }

	@Override public List<Point3f> getTheoricRepresentation() { return null; }
	@Override public List<Point3f> getCalculatedRepresentation() { return null;	}
	@Override public RvCartesianSystem getCalculatedCartesian(int iSide)
	{
		// Side 1 is the front and side 2 is the back. Any other value returns null, so callers
		// must pass 1 or 2.
		switch(iSide)
		{
		case 1:
			return m_calculatedCartesianFront;
		case 2:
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
	 * Zero is shown as an empty string, so a hole with no clash points shows a blank cell instead
	 * of 0.
	 */
	public String nbClashPointsInsideStr() { if(m_nbClashPointsInside==0) return ""; else return String.valueOf(m_nbClashPointsInside); }

	/** This flag lets us know if the point cloud was processed with the goal of detecting clashes or not */
	private boolean m_bClashDetectionProcessed = false;
	public boolean clashDetectionProcessed() { return m_bClashDetectionProcessed; }
	public String clashDetectionProcessedStr() { if(m_bClashDetectionProcessed) return "PROCESSED"; return "UNPROCESSED"; }

	/** The locator used as the starting point for control measures */
	private String m_srcLocatorNameFront = null;
	private String m_srcLocatorNameBack = null;
	/**
	 * Any side other than 1 is treated as the back.
	 */
	@Override public String sourceLocatorName(int side) { return (side==1)?RvUtil.getSecureString(m_srcLocatorNameFront):RvUtil.getSecureString(m_srcLocatorNameBack); }

	/** Best visible locators of each side; the first one is used as source locator when none is set.
	 */
	private ArrayList<String> m_bestVisibleLocatorNamesFront = null;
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
	private RvBoundingBox m_clashPointsBB = null;
	private RvBoundingBox2D m_clashPointsBB2D = null;



	/***************************
	 * POINT CLOUD APPEARANCE
	 **************************/
	/** Appearance used as appearance node component to draw point clouds */
	protected Appearance m_pointCloudAppearance;

	protected double[] m_pointSizes = new double[3];
	protected Col3f m_basisColor = new Col3f(0.8f,0,0);
	protected double m_gammaCorrection = 1;
	protected boolean m_bEnableAntialiasing = false;
	protected int m_nbPoints3DInShape = 0;		

	/***************************
	 * DISPLAY DATA
	 **************************/
	/** Calculated vertices of each side of the hole.
	 */
	private List<Point3f> m_calculatedVerticesFront = new ArrayList<Point3f>();
	private List<Point3f> m_calculatedVerticesBack = new ArrayList<Point3f>();

	/** If the calculated shape is circular, the circle will be shown using this circle polyline */
	private List<Point3f> m_calculatedCircleFront = new ArrayList<Point3f>();
	private List<Point3f> m_calculatedCircleBack = new ArrayList<Point3f>();

	/** If the theoric shape is circular, the circle will be shown using this circle polyline */
	private List<Point3f> m_theoricCircleFront = new ArrayList<Point3f>();
	private List<Point3f> m_theoricCircleBack = new ArrayList<Point3f>();

	/** Calculated center of the hole, if it is circular */
	private Point3f m_calculatedCenterFront = null;
	private Point3f m_calculatedCenterBack = null;

	/** Calculated radius of the hole, if it is circular */
	private double m_calculatedRadiusFront = 0;
	private double m_calculatedRadiusBack = 0;

	/** Calculated dimensions along local U and V, for each side */
	private double m_calculatedLengthUFront = 0;
	private double m_calculatedLengthVFront = 0;
	private double m_calculatedLengthUBack = 0;
	private double m_calculatedLengthVBack = 0;

	/** Description of the side pivot used to initially define the tremie */
	private int m_pivotSideUsedForCreation = 1;

	/** Description of the N sens, used to define the orientation of the hole */
	private int m_sensN = 1;

	/** Calculated/Initial cartesian used when computing the shape of the element */
	private RvCartesianSystem m_calculatedCartesianFront = null;
	private RvCartesianSystem m_calculatedCartesianBack = null;

	/** Theoric cartesian used when computing the shape of the element */
	private RvCartesianSystem m_theoricCartesianFront = null;
	private RvCartesianSystem m_theoricCartesianBack = null;

	/***************************
	 * CONSTRUCTOR
	 **************************/
	public RvHoleItem()
	{
		super();
		// Holes are always two-sided. This is set again in setProject, after the superclass has
		// run.
		m_bIsTwoSided = true;
		
		m_clashPoints = new ArrayList<Point4f>();
		m_clashPointsBB = new RvBoundingBox();
		m_clashPointsBB2D = new RvBoundingBox2D();
	}

	public RvHoleItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
		m_bIsTwoSided = true;
		// Picking contribution is turned off before setProject so that the later initialization
		// runs with this setting already in place.
		this.setPickingContributor(false, false);
		// setProject calls initializeCustomFields, which creates the point cloud appearance. That
		// appearance must exist before synchronizeParametersWithAppState reads it.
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
		this.initializeCustomFields();
	}

	/** Called after the item's project has been set
	 */
	@Override
	public void initializeCustomFields()
	{
		this.setShowMode_DUM(RvAppState.ItemShowMode.GLOBAL);
		
		// The appearance has to be created before synchronizeParametersWithAppState, which reads
		// its point attributes.
		m_pointCloudAppearance = new Appearance();
		m_pointCloudAppearance.setPointAttributes(RvPointCloudBranchGroup.getDefautlPatt());		

		synchronizeParametersWithAppState(false);
	}

	/** Called when some parameters defined at the application level might be changed by user interaction and thus might require this object to update.
	 */
	@Override
	public void synchronizeParametersWithAppState(boolean bUpdateAppearance)
	{
		double[] pointSizes = new double [3];
		pointSizes[0] = (double)appState().getPointCloudPointSizeHR();
		
		// These configuration items are cast directly. A missing item or an item of another type
		// throws here.
		pointSizes[1] = (Double)appState().configurationManager().getConfigurationItem("POINT CLOUD POINT SIZE MR");
		pointSizes[2] = (Double)appState().configurationManager().getConfigurationItem("POINT CLOUD POINT SIZE LR");
		double gammaCorrection = (Double)appState().configurationManager().getConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION");
		int antialiasing = (Integer)appState().configurationManager().getConfigurationItem("POINT CLOUD ANTIALIASING");

		m_pointSizes = new double[3];
		for(int i=0; i<3; i++) m_pointSizes[i] = pointSizes[i];
		m_gammaCorrection = gammaCorrection;
		m_bEnableAntialiasing = (antialiasing!=0);

		PointAttributes patt = m_pointCloudAppearance.getPointAttributes();
		patt.setPointAntialiasingEnable(m_bEnableAntialiasing);
		// Only the high-resolution size (index 0) is applied to the appearance. The other two
		// sizes are only stored.
		patt.setPointSize((float)m_pointSizes[0]);

		if(bUpdateAppearance)
			fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);

		// The colour follows compliance: green when isAllCompliant returns 1, red when it returns
		// 0, and yellow for any other value.
		Color basisCol = new Color(255,255,0);
		if(this.isAllCompliant()==1)
			basisCol = new Color(0,255,0);
		else if(this.isAllCompliant()==0)
			basisCol = new Color(255,0,0);
		// No event is fired here. The appearance event above is fired only when bUpdateAppearance
		// is set.
		setOverrideColor(basisCol,false,false);
	}

	/** Reads and constructs the theoric representation: source locator, hole type,
	 *  theoric box or cylinder and the cartesian systems of both sides.
	 */
	@Override
	public void processTheoricData_DUM(RvMessageManager messageMgr)
	{
		super.processTheoricData_DUM(messageMgr);
		// Without theoric data nothing below can be read, so the hole type and the theoric shapes
		// are left unchanged.
		if(m_theoricDataManager==null) return;

		/** If there are no best visible locators, the best visible locator is stored as source
		 *  locator and the item is not drawn by default.
		 */
		if(m_bestVisibleLocatorNames==null)
		{
			// The locator found here is written as the theoric source locator, and it is read back
			// a few lines below. The item is then hidden by default.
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
			m_theoricGroup = new RvDEItemGroup(null);
			m_theoricGroup.setColor_DUM(Color.YELLOW);

			/** Build the theoric shape and the theoric cartesian systems of both sides */
			switch(m_holeType)
			{
			// Fourreau: a cylinder along local N from -N/2 to +N/2, whose radius is half of the
			// theoric U length (U = 0.4 gives radius 0.2). The theoric V length is not used for
			// this type.
			case TYPE_FOURREAU:
				double dU = RvDUS.fourreauToleranceUV;
				double dN = RvDUS.fourreauToleranceN;
				double theoricRadius = 0.5 * m_theoricLengthU;
				m_theoricCylinder = new RvGenericCylinderItem();
				m_theoricGroup.linkItemToGroup_DUM(m_theoricCylinder);
				Point3d C1 = m_theoricCartesian.localToGlobal(0,0,-m_theoricLengthN/2);
				Point3d C2 = m_theoricCartesian.localToGlobal(0,0, m_theoricLengthN/2);
				m_theoricCylinder.set_DUM(C1, C2, theoricRadius);
				m_theoricCylinder.calculateInnerFields();
				m_theoricCylinder.setFullyCreated(true);

				m_theoricCartesianFront = new RvCartesianSystem();
				// The front side sits at +N/2 and the back side at -N/2 along the theoric normal.
				// Both sides keep the theoric X and Y axes, so their U and V directions match
				// those of the theoric cartesian.
				m_theoricCartesianFront.setOrigin(m_theoricCartesian.localToGlobal(0,0, +0.50*m_theoricLengthN));
				m_theoricCartesianFront.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);
				// Each theoric circle is sampled from its side's cartesian with the same radius as
				// the cylinder, so the outline matches the cylinder's end caps.
				m_theoricCircleFront = Arrays.asList(RvUtilModel3D.getCircle(m_theoricCartesianFront, 0.5*m_theoricLengthU, 90));

				m_theoricCartesianBack = new RvCartesianSystem();
				m_theoricCartesianBack.setOrigin(m_theoricCartesian.localToGlobal(0,0, -0.50*m_theoricLengthN));
				m_theoricCartesianBack.setAxis(m_theoricCartesian.axisX(), m_theoricCartesian.axisY(), false, false);
				m_theoricCircleBack = Arrays.asList(RvUtilModel3D.getCircle(m_theoricCartesianBack, 0.5*m_theoricLengthU, 90));

				break;
			// Tremie: the four corners of the back face (N = -N/2) are listed in order around the
			// rectangle, and the box is extruded from them by the theoric N length. With U = 1.0
			// and V = 0.5 the corners are at (±0.5, ±0.25) in local coordinates.
			case TYPE_TREMIE:
				// The tolerances picked here are only kept in locals and are not used after the
				// switch.
				dU = RvDUS.tremieToleranceUV;
				dN = RvDUS.tremieToleranceN;

				m_theoricBox = new RvGenericBoxItem();

				m_theoricGroup.linkItemToGroup_DUM(m_theoricBox);

				ArrayList<Point3f> vertices = new ArrayList<Point3f>();
				Point3f P = new Point3f();
				m_theoricCartesian.localToGlobal(-0.5*m_theoricLengthU,-0.5*m_theoricLengthV,-m_theoricLengthN/2,P); vertices.add(P);
				// A new Point3f is needed for each corner because the list stores the reference.
				// Reusing P would leave four references to the last corner.
				P = new Point3f();
				m_theoricCartesian.localToGlobal(+0.5*m_theoricLengthU,-0.5*m_theoricLengthV,-m_theoricLengthN/2,P); vertices.add(P);
				P = new Point3f();
				m_theoricCartesian.localToGlobal(+0.5*m_theoricLengthU,+0.5*m_theoricLengthV,-m_theoricLengthN/2,P); vertices.add(P);
				P = new Point3f();
				m_theoricCartesian.localToGlobal(-0.5*m_theoricLengthU,+0.5*m_theoricLengthV,-m_theoricLengthN/2,P); vertices.add(P);
				m_theoricBox.set_DUM(vertices, m_theoricLengthN);
				m_theoricBox.doneCreating_DUM();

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
		// The superclass is always called without events. The only event this method can fire is
		// APPEARANCE_MODIFIED, and it fires only when bFireEventRedrawShapeInPanels is set, so
		// bFireEvent has no effect.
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
		// Only the theoric flag is passed through in a form the helper uses. The other flags are
		// fixed for this display.
		addShapeToBranchGroup(bg, canvas,
				RvDUS.displayTheoric, true, true, true,false,false,true);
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

		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);

		// In the element panel, the panel's side and mode choose what is drawn. displayModeUp is
		// read but not used.
		if(displayContext.isElementGCPanel())
		{
			int displayMode = displayContext.displayMode;
			int displayModeUp = displayContext.displayModeUp;
			int displaySide = displayContext.displaySide;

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
			// With no canvas or panel, drawing falls back to the 3D view. Frame types other than
			// VIEW3D and POV draw nothing.
			RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
			if(canvas!=null && canvas.panel()!=null)
				drawingType = canvas.panel().frameType();

			switch(drawingType)
			{
			case VIEW3D:
				addShapeToBranchGroup_VIEW3D(bg,canvas,RvDUS.displayTheoric,true,true,false,false,false, true,0);
				break;
			case POV:
				addShapeToBranchGroup_POV(bg,canvas,0);
				break;
			}
		}

		// Nothing sets this flag, so the method always returns false.
		return bSomethingWasDone;
	}

	public void addShapeToBranchGroup_POV(BranchGroup bg, RvCanvas3D canvas, int nbCurrentlyDisplayedTriangles)
	{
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
		if(m_theoricBox!=null)
		{
			RvDEItemShapeManager mgrShapeBG = m_theoricBox.createAndFillShapeManager(canvas, this);
			BranchGroup boxShp = mgrShapeBG.itemBranchGroup;
			if(boxShp!=null)
			{
				boxShp.setUserData(this);
				bg.addChild(boxShp);
			}
		}

		// The canvas must not be null here, because its panel is read to get the behaviour type.
		boolean isSelected = belongsToCurrentSelection();
		boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
		String behaviorType = getBehaviorType(canvas.panel());

		/** Calculated shape, colored according to its compliance */
		if(m_realDataAvailable)
		{
			String paramDrawStyle = "CALCULATED NOT COMPLIANT";
			if(this.isAllCompliant()==1)
				paramDrawStyle = "CALCULATED COMPLIANT";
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
			if(this.isAllCompliant()==1)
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
		// An unknown hole type adds nothing and returns false.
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
}
