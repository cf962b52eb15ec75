package orys.object;

import algo.IRvRegion;
import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygonParameters;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import cache.DataHandle;
import cache.DataSource;

import campaign.RvAcquisitionCampaign;

import event.RvContextMenuEvent;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericBoxItem;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Transform3D;

import orys.orga.RvAlgoDAC;
import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;
import orys.view.platines.RvElementGCFrame;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import resource.ImageResource;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;
import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;
import util.picking.RvPickElem;
import util.picking.RvPickingManager;
import util.units.RvMeasurement;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;

/**
 * Classe mere pour les éléments inspectables
 *
 **/
public abstract class RvElementGCItem extends RvDEItem {

	//------------------//
	// STATIC VARIABLES //
	//------------------//  

	private static final String PROCESSED = "PROCESSED";
	public static final double epsilonLength = 1e-6;
	private static final int NB_LOCAL_FIELDS = 12;

	protected static final boolean EXPORTDATE_ISCURRENTDATE = true;

	public static final String GTYPE_GENERIC = "GENERIC";

	/**
	 * Side codes start at 1, not 0, so SIDE_FRONT and SIDE_BACK can be tested directly against the
	 * side carried by a compliance request, as getValueDACNoUnit does; sides lists both codes in
	 * front-then-back order.
	 */
	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK  = 2;
	public static final int[] sides = {SIDE_FRONT, SIDE_BACK};

	// messages pour la caractérisation de l'élément du point de vue structural
	public static final String STRUCTURE_LOCALIZED = "Localisé";
	public static final String STRUCTURE_NOT_LOCALIZED = "Non localisé";
	public static final String STRUCTURE_DETECTED = "Détecté";
	public static final String STRUCTURE_NOT_DETECTED = "Non détecté";

	/**
	 * Parallel lookup tables, null until something fills them: calculateTheoricDataUpdateAction
	 * finds the index of the current workflow status in statusTable and reads the visibility flag
	 * at the same index in statusTableUpdateVisibilityFlag, so the second array must be at least
	 * as long as the first.
	 */
	public static String[] statusTable = null;
	public static String[] statusTableUpdateVisibilityFlag = null;
	/**
	 * Default workflow status, reassigned when a description or binary stream is loaded and absent
	 * data leaves no other value.
	 */
	public static String STATUS_UNCHECKED   = "A vérifier";

	/**
	 * Values returned by fitAlgoStructureComplianceFlag; fitAlgoStructureComplianceFlagStr renders
	 * them as "C", "NC" or an empty string.
	 */
	public static final int FLAG_ALGO_RESULT_STRUCTURE_COMPLIANT = 1;
	public static final int FLAG_ALGO_RESULT_STRUCTURE_NOT_COMPLIANT = 0;
	public static final int FLAG_ALGO_RESULT_STRUCTURE_COMPLIANCE_UNKNOWN = -1;

	/**
	 * Long labels for the CRITERIA_* codes below; the *_SHORTSTRING set is the compact form that
	 * requests with shortString select.
	 */
	public static final String CRITERIA_COMPLIANT_STRING = "C-Conforme";
	public static final String CRITERIA_NOT_COMPLIANT_STRING = "NC-Non conforme";
	public static final String CRITERIA_COMPLIANCE_UNKNOWN_STRING = "?";

	public static final String CRITERIA_COMPLIANT_SHORTSTRING = "C";
	public static final String CRITERIA_NOT_COMPLIANT_SHORTSTRING = "NC";
	public static final String CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING = "";

	/**
	 * Codes returned by isCompliant, isAllCompliant and the coupled table; any code other than 1
	 * or 0 is rendered as the unknown label by the string helpers.
	 */
	public static final int CRITERIA_COMPLIANT = 1;
	public static final int CRITERIA_NOT_COMPLIANT = 0;
	public static final int CRITERIA_COMPLIANCE_UNKNOWN = -1;

	/**
	 * Values of realDataCreationMode: AUTO when the fit algorithm has marked the element as
	 * processed, MANUAL when real data exists without that mark, NONE otherwise.
	 */
	public static final int REAL_DATA_CREATION_MODE_AUTO = 1;
	public static final int REAL_DATA_CREATION_MODE_MANUAL = 0;
	public static final int REAL_DATA_CREATION_MODE_NONE = -1;

	/**
	 * Text used for an unknown value in long and short exports.
	 */
	public static final String DAC_UNKNOWN_VALUE_STRING = "?";
	public static final String DAC_UNKNOWN_VALUE_SHORTSTRING = "";

	private static final Color LIGHT_GREEN = new Color(170, 255, 170);
	private static final Color MEDIUM_RED = new Color(255, 80, 80);
	private static final Color LIGHT_RED = new Color(255, 143, 143);

	/**
	 * These index values line up with getCoupledComplianceStatusIndices, which reports 0 when real
	 * data is missing, 1 when compliant and 2 otherwise.
	 */
	protected static final int index_nonTraite = 0;
	protected static final int index_conforme = 1;
	protected static final int index_nonConforme = 2;
	protected static final int index_not_asbuilt = 0;
	protected static final int index_asbuilt = 1;
	protected static final int index_mandatory = 0;
	protected static final int index_compliant = 0;

	/**
	 * Rows stand for this element and columns for its coupled element, both indexed by
	 * getCoupledComplianceRowIndex; for example row 2 (this one compliant) with column 1 (coupled
	 * absent, not mandatory) gives COMPLIANT, while column 0 (coupled absent but mandatory) gives
	 * UNKNOWN.
	 */
	protected static final int[][] tabCoupledComplianceStatus;

	static {
		// lignes/colonnes: 0 = réel absent et obligatoire, 1 = réel absent non obligatoire, 2 = conforme, 3 = non conforme
		tabCoupledComplianceStatus = new int[4][4];
		// When this element has no real data but must have it, the couple stays unknown unless the
		// coupled element is non-compliant.
		tabCoupledComplianceStatus[0][0] = CRITERIA_COMPLIANCE_UNKNOWN;
		tabCoupledComplianceStatus[0][1] = CRITERIA_COMPLIANCE_UNKNOWN;
		tabCoupledComplianceStatus[0][2] = CRITERIA_COMPLIANCE_UNKNOWN;
		tabCoupledComplianceStatus[0][3] = CRITERIA_NOT_COMPLIANT;
		tabCoupledComplianceStatus[1][0] = CRITERIA_COMPLIANCE_UNKNOWN;
		tabCoupledComplianceStatus[1][1] = CRITERIA_COMPLIANCE_UNKNOWN;
		tabCoupledComplianceStatus[1][2] = CRITERIA_COMPLIANT;
		tabCoupledComplianceStatus[1][3] = CRITERIA_NOT_COMPLIANT;
		tabCoupledComplianceStatus[2][0] = CRITERIA_COMPLIANCE_UNKNOWN;
		tabCoupledComplianceStatus[2][1] = CRITERIA_COMPLIANT;
		tabCoupledComplianceStatus[2][2] = CRITERIA_COMPLIANT;
		tabCoupledComplianceStatus[2][3] = CRITERIA_NOT_COMPLIANT;
		// A non-compliant side makes the whole couple non-compliant in every case, just as column
		// 3 does for every row.
		tabCoupledComplianceStatus[3][0] = CRITERIA_NOT_COMPLIANT;
		tabCoupledComplianceStatus[3][1] = CRITERIA_NOT_COMPLIANT;
		tabCoupledComplianceStatus[3][2] = CRITERIA_NOT_COMPLIANT;
		tabCoupledComplianceStatus[3][3] = CRITERIA_NOT_COMPLIANT;
	}

	/**
	 * Parallel arrays indexed by m_surfacePlaneityStatusIndex: the label shown to users and the
	 * matching CRITERIA code, so index 0 reads as unknown, 1 as compliant and 2 as non-compliant.
	 */
	public static final String[] surfacePlaneityStatusList     = {"Non vérifié","Conforme","Non conforme"};
	public static final int[]    surfacePlaneityConformityList = {CRITERIA_COMPLIANCE_UNKNOWN, CRITERIA_COMPLIANT, CRITERIA_NOT_COMPLIANT};

	/**
	 * Kept in 0..2 by setSurfacePlaneityStatusIndex_DUM and used directly as an array index by
	 * getSurfacePlaneityStatus and isCompliant.
	 */
	protected int m_surfacePlaneityStatusIndex = 0;
	protected float m_manipulatorSize;

	/**
	 * Theoretical data is string-keyed and string-valued ("U", "V", "CENTER", "LENGTH U",
	 * "BOUNDING RECTANGLE", ...); fit data holds at least the "PROCESSED" flag. Both managers are
	 * replaced by fresh ones whenever a description or binary stream is loaded.
	 */
	protected RvConfigurationManager m_theoricDataManager = new RvConfigurationManager();
	protected RvConfigurationManager m_fitAlgoDataManager = new RvConfigurationManager();
	/**
	 * Set by the loaders and cleared by clearRealData; isAllCompliantOnlyMe returns unknown while
	 * it is false, and realDataCreationMode uses it to tell MANUAL from NONE.
	 */
	protected boolean m_realDataAvailable = false;
	/**
	 * Theoretical frame in the data system, built by processTheoricData_DUM; null until then,
	 * which makes compliance unknown and blocks the visible-locator search.
	 */
	protected RvCartesianSystem m_theoricCartesian; //repère théorique
	/**
	 * Measured frame; compliance treats null as unknown and getEcartZ returns positive infinity
	 * while it is null.
	 */
	protected RvCartesianSystem m_calculatedCartesian; //repère mesuré
	/**
	 * Parsed from the theoretical manager only when the matching key exists; otherwise they keep
	 * their previous value, starting at 0, which getDetectionEntryParameters logs as an error.
	 */
	protected double m_theoricLengthU;
	protected double m_theoricLengthV;
	protected double m_theoricLengthVInt;
	protected double m_theoricLengthN;

	/**
	 * When true, calculateTheoricDataUpdateAction adds an "OPTIMIZE VISIBILITY" action; saved only
	 * as "1" in text descriptions.
	 */
	protected boolean m_bVisibilityOptimizationCalculated = false;

	/**
	 * Compared case-insensitively by isSameWorkflowStatus; it drives the visibility-flag lookup
	 * and the outside-scanning-zone test.
	 */
	protected String m_workflowStatus = STATUS_UNCHECKED;

	protected int nbClicksNeededForCreation = 3;
	/**
	 * Measured vertices in the data system; the list index is the vertex index. Drag helpers and
	 * the binary reader replace the list object, so never keep a reference to it across edits.
	 */
	protected List<Points.Point3f> m_calculatedVertices = new ArrayList<Points.Point3f>();
	/**
	 * Rebuilt by calculateInnerFields: null when there are no vertices, and then distance and
	 * containment tests answer infinity or EXCLUDED. The triangle index list is not reset when the
	 * vertices become empty.
	 */
	protected IRvPolygonCalculator m_polyParam;
	protected List<Integer> m_polyParamIndexedTriangles = null;
	protected float m_epsilon = 0.005F;

	/**
	 * Reset to 0 by resetRealData_DUM.
	 */
	protected int m_nbClicks = 0;
	protected boolean m_bDisplayRealVertices = false;
	protected boolean m_bIsTwoSided = false;

	// utilitaires
	protected List<String> m_bestVisibleLocatorNames = null;
	/**
	 * Empty image source shared by all instances; nullHandle asks it for a handle keyed by this
	 * item's id.
	 */
	private static final DataSource<Long, BufferedImage> NULL_SRC = DataSource.createEmpty(Long.class, BufferedImage.class);


	//-----------------------//
	//      PUBLIC API       //
	//-----------------------// 

	public int surfacePlaneityStatusIndex() {
		return m_surfacePlaneityStatusIndex;
	}

	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	/**
	 * resetRealData_DUM already clears vertices and rebuilds inner fields; real-data and fit flags
	 * are cleared afterwards, so inner fields are rebuilt once more before the shape event.
	 * RECALCULATE_SHAPE always fires, STRUCTURE_MODIFIED only on request.
	 */
	public void clearRealData(boolean bFireEvent) {
		resetRealData_DUM();
		m_realDataAvailable = false;
		m_fitAlgoDataManager.removeAllConfigurationItems();
		calculateInnerFields();
		fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, /*dfltOut=*/false);
		if(bFireEvent) {
			fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, /*dfltOut=*/false);
		}
	}

	public void setVisibilityOptimizationCalculated_DUM(boolean val) {
		m_bVisibilityOptimizationCalculated = val;
	}

	public boolean isVisibilityOptimizationCalculated() {
		return m_bVisibilityOptimizationCalculated;
	}

	/**
	 * A null argument throws NullPointerException, because equalsIgnoreCase is called on it.
	 */
	public boolean isSameWorkflowStatus(String status) {
		// comparaison insensible à la casse, un statut null vaut ""
		boolean equalityStatus = status.equalsIgnoreCase(m_workflowStatus != null ? m_workflowStatus : "");

		return equalityStatus;
	}

	public boolean isTwoSided() { return m_bIsTwoSided; }

	public RvConfigurationManager theoricDataManager() { return m_theoricDataManager; }

	public RvConfigurationManager fitAlgoDataManager() { return m_fitAlgoDataManager; }

	public RvCartesianSystem getTheoricCartesian() { return m_theoricCartesian; }

	/**
	 * The side argument is ignored here; the single measured frame is returned for any side.
	 */
	public RvCartesianSystem getCalculatedCartesian(int iSide) { return m_calculatedCartesian; };

	/**
	 * Each axis getter returns a new vector, so callers may change it freely; these throw if the
	 * theoretical frame is still null.
	 */
	public Vectors.Vector3d getTheoricAxisX() { return new Vectors.Vector3d(getTheoricCartesian().axisX()); }

	public Vectors.Vector3d getTheoricAxisY() { return new Vectors.Vector3d(getTheoricCartesian().axisY()); }

	public Vectors.Vector3d getTheoricAxisZ() { return new Vectors.Vector3d(getTheoricCartesian().axisZ()); }

	public Points.Point3d getTheoricCenter() { return new Points.Point3d(getTheoricCartesian().origin()); }

	/**
	 * Falls back to a default-constructed point when no measured frame exists, so callers always
	 * get a non-null value.
	 */
	public Points.Point3d getActualCenter() {
		RvCartesianSystem cs = getCalculatedCartesian(SIDE_FRONT);
		return cs == null ? new Points.Point3d() : new Points.Point3d(cs.origin());
	}

	/**
	 * The measured center becomes the pivot only when nothing in the scene is picked (no pick,
	 * index -1 or a non-scene container), no pivot index is chosen and measured vertices exist;
	 * every other case keeps the inherited choice.
	 */
	@Override
	public Points.Point3f getBestPickPivot() {
		RvPickElem bestPick = getSelectedBestElement();
		// sans élément sélectionné dans la scène ni pivot choisi, on prend le centre réel
		if ((bestPick == null || 
			bestPick.index == -1 || 
			bestPick.containerType != RvPickElem.ContainerType.SCENE
				)&& 
			selectedPivotIndex() < 0) {
			if (m_calculatedVertices != null && !m_calculatedVertices.isEmpty()) {
				Points.Point3d center = getActualCenter();
				if (center != null) {
					Points.Point3f pivot;
					pivot = new Points.Point3f(center);
					return pivot;
				}
			}
		}
		return super.getBestPickPivot();
	}

	public boolean realDataAvailable() {
		return m_realDataAvailable;
	}

	/**
	 * Theoretical sizes along the frame's U, V and normal axes; the values come from the "LENGTH
	 * ..." keys read in processTheoricData_DUM.
	 */
	public double theoricLengthU() { return m_theoricLengthU; }

	public double theoricLengthV() { return m_theoricLengthV; }

	public double theoricLengthVInt() { return m_theoricLengthVInt; }

	public double theoricLengthN() { return m_theoricLengthN; }

	@Reflect
	public String workflowStatus() { return m_workflowStatus; }

	// méthode exportable DAC pour "workflowStatus()"
	@Reflect
	public String getUniqueRefWorkflowStatus() {
		return workflowStatus();
	}

	/**
	 * The getUniqueRef* methods are separate export entry points; here they simply forward to the
	 * plain getters.
	 */
	@Reflect
	public String getUniqueRefComments() {
		return comments();
	}

	@Reflect
	public String getUniqueRefLocalGEN() {
		return localGEN();
	}

	/**
	 * Changing the status can change the visibility flag that calculateTheoricDataUpdateAction
	 * picks and whether the element counts as outside the scanning zone.
	 */
	public void setWorkflowStatus(String status, boolean bFireEvent) {
		m_workflowStatus = status;
		if(bFireEvent) {
			fireEventSpecificDataModified(/*dfltOut*/false);
		}
	}

	/**
	 * Same as setWorkflowStatus with the event forced.
	 */
	public void setWorkflowStatusAndFireEvent(String status) {
		m_workflowStatus = status;
		fireEventSpecificDataModified(/*dfltOut*/false);
	}

	/**
	 * Stored as metadata "localGEN", which localGEN() and the LOCAL_GEN property read back.
	 */
	public void setLocalGEN(String room, boolean bFireEvent) {
		addMetadata("localGEN", room, bFireEvent);
	}

	/**
	 * Metadata "1" means true and any other non-empty value false; a missing or empty entry falls
	 * back to the RvDUS default.
	 */
	public boolean isDetectionUsingImage() {
		String res = getStringMetadata("isDetectionUsingImage");
		if(RvUtil.isNullOrEmpty(res)) {
			return RvDUS.isDetectionUsingImageByDefault;
		}
		return "1".equals(res);
	}

	/**
	 * Stored as "1" or "0" so isDetectionUsingImage reads it back without ambiguity.
	 */
	public void setDetectionIsUsingImage(boolean val, boolean bFireEvent) {
		addMetadata("isDetectionUsingImage", val ? "1" : "0", bFireEvent);
	}

	/**
	 * Metadata "ref" takes priority; when it is null or empty the item name is used.
	 */
	public String getUniqueReference() {
		String uniqueRef = getStringMetadata("ref");
		return RvUtil.isNullOrEmpty(uniqueRef) ? m_name : uniqueRef;
	}


	// ================ //
	// CONSTRUCTORS     //
	// ================ //
	public RvElementGCItem() {
		// Elements start geometry-constrained and hidden by default; processTheoricData_DUM and
		// updateVisibilities turn default drawing on.
		super();
		setGeometryConstrained(true);
		setDrawnByDefault_DUM(false);
	}

	public RvElementGCItem(RvAppState appState, RvProject project) {
		super(appState, project);
		setGeometryConstrained(true);
		// Group id 0 is set without marking the project dirty, so creating an element alone does
		// not flag unsaved changes.
		setItemGroupId_insideCurrentProject(0L, /*bMarkAsDirty*/false);
		setDrawnByDefault_DUM(false);
	}

	/**
	 * Polygon parameters are rebuilt before the element is marked fully created, so it is never
	 * complete with stale geometry.
	 */
	@Override
	public void doneCreating_DUM() {
		calculateInnerFields();
		setFullyCreated(true);
	}

	/**
	 * Clears measured geometry and the detection seed point and marks the item as not fully
	 * created; m_realDataAvailable and fit data stay as they are, which clearRealData handles.
	 */
	public void resetRealData_DUM() {
		m_calculatedVertices.clear();
		setDetectionSeedPoint(null, /*bFireEvent*/false);
		calculateInnerFields();
		setFullyCreated(false);
		m_nbClicks = 0;
	}

	/**
	 * Falls back to the numeric id, which setAttachedDataPaths then uses as the folder name under
	 * the texture root.
	 */
	@Override
	public String attachedFileName() {
		return !RvUtil.isNullOrEmpty(m_attachedFileName) ? m_attachedFileName : String.valueOf(id());
	}

	/**
	 * The base treats every element as one-sided: any index other than -1 maps to SIDE_FRONT, and
	 * side and global vertex indices are identical.
	 */
	public int concernedSide(int vertexIndex) {
		if(vertexIndex == -1) {
			return -1;
		}
		return SIDE_FRONT;
	}

	public int globalVertexIndexToSideVertexIndex(int globalVertexIndex) {
		return globalVertexIndex;
	}

	public int sideVertexIndexToGlobalVertexIndex(int sideVertexIndex, int iSde) {
		return sideVertexIndex;
	}

	/**
	 * Goes through getCopyVertex, which in this class returns the stored vertex object itself.
	 */
	public Points.Point3f vertex(int i, int iSide) {
		return getCopyVertex(sideVertexIndexToGlobalVertexIndex(i, iSide), false);
	}


	/**
	 * The side overloads below ignore iSide and delegate to the side-less versions.
	 */
	public int nbVertices(int iSide) {
		return nbVertices();
	}

	public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, int iSide, RvCanvas3D canvas) {
		return super.getClosestVertexIndexOnScreen(mouseX, mouseY, canvas);
	}

	public int getClosestSegmentIndexOnScreen(int mouseX, int mouseY, int iSide, Transform3D localRefToVW, RvCanvas3D canvas) {
		return super.getClosestSegmentIndexOnScreen(mouseX, mouseY, localRefToVW, canvas);
	}

	public int getClosestNextPointIndexOnScreen(Points.Point3d pointCoordsVW, int iSide, Transform3D localRefToVW, RvCanvas3D canvas) {
		return super.getClosestNextPointIndexOnScreen(pointCoordsVW, localRefToVW, canvas);
	}

	/**
	 * Converts the side index first, which is the identity here, then selects the vertex.
	 */
	public void setSelectedVertexIndex(int s, int iSide, boolean bFireEvent) {
		setSelectedVertexIndex(sideVertexIndexToGlobalVertexIndex(s, iSide), bFireEvent);
	}



	// ================= //
	// PROTECTED STUFF   //
	// ================= // 
	public void removeFitAlgoData_DUM() {
		// Clears the fit results first, then lets the processFitAlgoData_DUM hook react to the
		// now-empty manager.
		m_fitAlgoDataManager.removeAllConfigurationItems();
		processFitAlgoData_DUM();
	}

	/**
	 * Empty hook in this class.
	 */
	public void processFitAlgoData_DUM() {
		//à surcharger
	}

	/**
	 * Les données théoriques sont exprimées dans le repère natif du projet
	 * ==> conversion vers le repère des données.
	 */
	public void processTheoricData_DUM(RvMessageManager messageMgr) {
		// The frame must be built before calculateBestVisibleLocatorNames runs below, because that
		// method returns null while m_theoricCartesian is null.
		m_theoricCartesian =  getCartesianSystemFromRealAsString(
				(String)m_theoricDataManager.getConfigurationItem("U"),
				(String)m_theoricDataManager.getConfigurationItem("V"),
				(String)m_theoricDataManager.getConfigurationItem("CENTER")
				);

		// Each length is parsed only when its key exists; a non-numeric value throws
		// NumberFormatException and stops the rest of the method.
		if(m_theoricDataManager.containsConfigurationItem("LENGTH U"))
			m_theoricLengthU = Double.parseDouble((String)m_theoricDataManager.getConfigurationItem("LENGTH U"));
		if(m_theoricDataManager.containsConfigurationItem("LENGTH V"))
			m_theoricLengthV = Double.parseDouble((String)m_theoricDataManager.getConfigurationItem("LENGTH V"));
		if(m_theoricDataManager.containsConfigurationItem("LENGTH VINT"))
			m_theoricLengthVInt = Double.parseDouble((String)m_theoricDataManager.getConfigurationItem("LENGTH VINT"));
		if(m_theoricDataManager.containsConfigurationItem("LENGTH N"))
			m_theoricLengthN = Double.parseDouble((String)m_theoricDataManager.getConfigurationItem("LENGTH N"));

		// Locators are computed only once: a list already loaded from a description or binary
		// stream, or set by updateVisibilities, is kept.
		if(m_bestVisibleLocatorNames == null) {
			m_bestVisibleLocatorNames = calculateBestVisibleLocatorNames(
					RvDUS.nbMaxAttachedLocatorsAllowed, /*messageMgr*/ messageMgr);
		}

		// Default drawing is enabled even when no locator was found.
		setDrawnByDefault_DUM(true);
		// The best locator is copied into the theoretical data under "SRC LOCATOR NAME" and also
		// set as the item's source locator without an event.
		if(!RvUtil.isNullOrEmpty(m_bestVisibleLocatorNames)) {
			m_theoricDataManager.setConfigurationItem("SRC LOCATOR NAME", m_bestVisibleLocatorNames.get(0));
			this.setSourceLocatorName(m_bestVisibleLocatorNames.get(0), /*bFireEvent*/ false);
		}
	} 

	/**
	 * Each string holds three numbers separated by single spaces, e.g. "0 1 0"; a doubled space
	 * yields an empty token that makes Double.parseDouble throw. Inputs are in the project's
	 * native system and are converted to the data system before the frame is built.
	 */
	public RvCartesianSystem getCartesianSystemFromRealAsString(String strU, String strV, String strCenter) {
		RvCartesianSystem cartesian = null;

		Vectors.Vector3d uReal = null;
		Vectors.Vector3d vReal = null;
		Points.Point3d centerReal = null;

		String str = strU;
		if(str != null) {
			// Leading and trailing spaces are trimmed before splitting, so " 1 0 0 " still parses.
			String[] strSplit = str.trim().split(" ");
			uReal = new Vectors.Vector3d(Double.parseDouble(strSplit[0]), Double.parseDouble(strSplit[1]), Double.parseDouble(strSplit[2]));
			// A zero vector is only logged; processing goes on.
			if(uReal.length() == 0) {
				Rvlog.logger.error("Theoric vector U is null and should not be for item " + (m_name != null ? m_name : ""));
			}
			uReal.normalize();
		}

		str = strV;
		if(str != null) { 
			String[] strSplit = str.trim().split(" ");
			vReal = new Vectors.Vector3d(Double.parseDouble(strSplit[0]), Double.parseDouble(strSplit[1]), Double.parseDouble(strSplit[2]));
			if(vReal.length() == 0) {
				Rvlog.logger.error("Theoric vector V is null and should not be for item " + (m_name != null ? m_name : ""));
			}
			vReal.normalize();
		}

		str = strCenter;
		if(str != null) {
			String[] strSplit = str.trim().split(" ");
			centerReal = new Points.Point3d(Double.parseDouble(strSplit[0]), Double.parseDouble(strSplit[1]), Double.parseDouble(strSplit[2]));
		}

		// All three parts are required; if any is missing the method logs and returns null.
		if( (uReal != null) & (vReal != null) && centerReal != null) {
			// Each conversion asks for a new object, so the parsed inputs are not reused as
			// outputs.
			Points.Point3d center = getRelatedProject().getCopyNatifToData(centerReal, /*bNewObject*/true);
			Vectors.Vector3d u = getRelatedProject().getCopyNatifToData(uReal, /*bNewObject*/true);
			Vectors.Vector3d v = getRelatedProject().getCopyNatifToData(vReal, /*bNewObject*/true);
			cartesian = new RvCartesianSystem();
			cartesian.setAxis(u, v, /*optimize*/false, /*bApproximateZ*/false);
			cartesian.setOrigin(center);
		} else {
			Rvlog.logger.error(getName() + ": ce cas ne devrait pas se produire!");
		}

		return cartesian;
	}

	/**
	 * Reads the manager built by getVisibilityStations; the stored list is cast to ArrayList.
	 * Nothing changes unless updateVisibility is true.
	 */
	@SuppressWarnings("unchecked")
	public void updateVisibilities(RvConfigurationManager visibilityManager, boolean updateVisibility) {
		if(visibilityManager == null) return;

		if(updateVisibility) {
			// This replaces the list that processTheoricData_DUM would otherwise keep.
			m_bestVisibleLocatorNames = (ArrayList<String>)visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS");
			setDrawnByDefault_DUM(true);
		}
	}


	/**
	 * Returns null when nothing should be recomputed, either because the status maps to "NO" or
	 * because the locator set did not change; otherwise it returns a manager of action keys. For
	 * example, with statusTable null the flag stays "YES" and visibility is always recalculated.
	 */
	public RvConfigurationManager calculateTheoricDataUpdateAction(RvMessageManager messageMgr) {

		//lookup action type
		String updateVisibilityFlag = "YES"; //cas de départ

		// The first entry of statusTable matching the current status, ignoring case, sets the
		// flag; with no match the default stays.
		if(this.m_workflowStatus != null) {
			if(statusTable != null) {
				for(int i=0; i<statusTable.length; i++) {
					if(isSameWorkflowStatus(statusTable[i]) == true) {
						updateVisibilityFlag = statusTableUpdateVisibilityFlag[i];
						break;
					}
				}
			}
		}

		// The flag is compared by reference, so only the same String instance as the literal "NO"
		// stops the method here.
		if(updateVisibilityFlag == "NO") return null; //inutile de calculer la visibilité

		//calcul de la visibilité
		//------------------
		RvConfigurationManager actionsToPerform = new RvConfigurationManager();
		// The flag is passed along as the side filter.
		RvConfigurationManager visibilityResultMgr = getVisibilityStations(RvDUS.nbMaxAttachedLocatorsAllowed, updateVisibilityFlag /*sideFilter*/, messageMgr);

		// Nothing to do unless the new locator list differs from the stored one in size or
		// content.
		boolean bCheckVisibilityChange = checkVisibilityChanged(visibilityResultMgr);
		if(bCheckVisibilityChange == false) return null;

		actionsToPerform.setConfigurationItem("VISIBILITY MANAGER", visibilityResultMgr); 
		actionsToPerform.setConfigurationItem("UPDATE VISIBILITY", true);

		// Only requested when an optimisation was already run once.
		if(m_bVisibilityOptimizationCalculated) {
			actionsToPerform.setConfigurationItem("OPTIMIZE VISIBILITY", true);
		}

		// Two-sided items get one bounding-rectangle action per side, keyed with suffix 0 or 1;
		// one-sided items get the unsuffixed key.
		if(isTwoSided()) {
			boolean[] bAllowUpdateSide = new boolean [2];
			bAllowUpdateSide[0] = ((updateVisibilityFlag == "YES") || (updateVisibilityFlag == "YES_FRONT"));
			bAllowUpdateSide[1] = ((updateVisibilityFlag == "YES") || (updateVisibilityFlag == "YES_BACK"));

			// Sides are numbered 0 and 1 here, not SIDE_FRONT and SIDE_BACK; the base manager
			// lookup ignores the side anyway.
			for(int iSide=0; iSide<2; iSide++) {
				RvBoundingRectangleManager BRMgr = getBoundingRectangleManager(iSide);
				if(BRMgr != null) {
					actionsToPerform.setConfigurationItem("GENERATE BOUNDING RECTANGLE DATA "+iSide, true);
				} 
			}
		} else {
			RvBoundingRectangleManager BRMgr = getBoundingRectangleManager();
			if(BRMgr != null) {
				actionsToPerform.setConfigurationItem("GENERATE BOUNDING RECTANGLE DATA", true);
			}
		}

		// Auto-detection is requested only for the "PLATINE ANCRAGE" family when the last real
		// data came from the fit algorithm; detailedFamily must not be null here.
		if (this.detailedFamily().equals("PLATINE ANCRAGE") && this.realDataCreationMode() == REAL_DATA_CREATION_MODE_AUTO) {
			actionsToPerform.setConfigurationItem("AUTODETECT", true);
		}
		
		return actionsToPerform;
	}

	/**
	 * The result manager always carries "BEST VISIBLE LOCATORS", which may be null, and carries
	 * "SRC LOCATOR" only when the list is non-empty.
	 */
	public RvConfigurationManager getVisibilityStations(int nbMaxLocatorsAllowed, String updateVisibilityFlag, RvMessageManager messageMgr) {
		RvConfigurationManager resultMgr = new RvConfigurationManager();
		List<String>  bestVisibleLocatorNames = calculateBestVisibleLocatorNames(nbMaxLocatorsAllowed, messageMgr);

		resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS",bestVisibleLocatorNames);

		// The first locator is taken as the source locator.
		if(bestVisibleLocatorNames != null && bestVisibleLocatorNames.size() > 0) {
			resultMgr.setConfigurationItem("SRC LOCATOR", bestVisibleLocatorNames.get(0));
		}

		return resultMgr;
	}

	/**
	 * With this class's getBoundingRectangleManager this is true exactly when a "BOUNDING
	 * RECTANGLE" entry is found, with fallback, in the theoretical data.
	 */
	public boolean isLocalized() {
		RvBoundingRectangleManager BRMgr = this.getBoundingRectangleManager();
		if(BRMgr == null) {
			return false;
		} else {
			if(BRMgr.boundingRectangle == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	public String isLocalizedString() {
		if(isLocalized()) {
			return STRUCTURE_LOCALIZED;
		} else {
			return STRUCTURE_NOT_LOCALIZED;
		}
	}

	/**
	 * PROCESSED must be the string "1"; values read from descriptions and binary streams are
	 * always strings.
	 */
	public boolean isDetected() {
		if(m_fitAlgoDataManager.containsConfigurationItem(PROCESSED) == true &&
				m_fitAlgoDataManager.getConfigurationItem(PROCESSED).equals("1")) {
			return true;
		}
		return false;
	}

	public String isDetectedString() {
		if(isDetected()) {
			return STRUCTURE_DETECTED;
		} else {
			return STRUCTURE_NOT_DETECTED;
		}
	}

	/**
	 * Always unknown in this class.
	 */
	public int fitAlgoStructureComplianceFlag() {
		//la structure de l'objet traité par l'algo de detection est-elle conforme aux données théoriques?
		return FLAG_ALGO_RESULT_STRUCTURE_COMPLIANCE_UNKNOWN;
	}

	/**
	 * Maps the flag to the short text used in exports; unknown gives an empty string.
	 */
	@Reflect
	public String fitAlgoStructureComplianceFlagStr() {
		switch(fitAlgoStructureComplianceFlag()) {
		case FLAG_ALGO_RESULT_STRUCTURE_COMPLIANT:
			return "C";
		case FLAG_ALGO_RESULT_STRUCTURE_NOT_COMPLIANT:
			return "NC";
		default:
			return "";
		}
	}

	/**
	 * A processed fit takes priority: PROCESSED "1" gives AUTO even when m_realDataAvailable is
	 * false.
	 */
	@Reflect
	public int realDataCreationMode() {
		if(m_fitAlgoDataManager != null && m_fitAlgoDataManager.containsConfigurationItem(PROCESSED) == true &&
				m_fitAlgoDataManager.getConfigurationItem(PROCESSED).equals("1")) {
			return REAL_DATA_CREATION_MODE_AUTO;
		} else {
			if(m_realDataAvailable) {
				return REAL_DATA_CREATION_MODE_MANUAL;
			} else {
				return REAL_DATA_CREATION_MODE_NONE;
			}
		}
	}

	@Reflect
	public String realDataCreationModeStr() {
		switch(realDataCreationMode()) {
		case REAL_DATA_CREATION_MODE_AUTO:
			return "AUTO";
		case REAL_DATA_CREATION_MODE_MANUAL:
			return "MANUEL";
		default:
			return "AUCUN";
		}
	}

	/**
	 * Box centred on the theoretical frame whose half-sizes are half the bounding-rectangle
	 * lengths, e.g. lengths 1.2 by 0.8 give 0.6 by 0.4, with a fixed half-thickness of 0.2 along
	 * the normal.
	 */
	public RvGenericBoxItem getBoundingGeometry() {
		RvBoundingRectangleManager boundingRectangleMgr = this.getBoundingRectangleManager();

		if(boundingRectangleMgr == null) return null;

		// Fixed half-thickness in data units along the normal.
		double demiEpaisseur = 0.2;
		double halfLenghtN = demiEpaisseur;
		double halfLengthU = 0.5 * boundingRectangleMgr.boundingRectangleLengthU;
		double halfLengthV = 0.5 * boundingRectangleMgr.boundingRectangleLengthV;

		RvGenericBoxItem box = RvGenericBoxItem.createBox(
				this.getTheoricCartesian(),
				this.getRelatedProject(),
				halfLengthU, halfLengthV, halfLenghtN, 
				/*colorHexText*/"", /*effectiveTransparency*/ this.overridenTransparency(),
				/*bWithTexture*/false, /*bEnableCulling*/false, /*bDrawFilledFace*/false, /*bDrawLineAround*/false, /*bDrawPointCloud*/false);
		return box;
	}

	/**
	 * Builds a new manager on every call, so changes to the theoretical data show up the next time
	 * it is asked for; returns null when no bounding rectangle is stored.
	 */
	public RvBoundingRectangleManager getBoundingRectangleManager(){

		RvConfigurationManager theoricDataMgr = this.theoricDataManager();
		List<Points.Point3d> theoBoundingRectangle = this.theoricBoundingRectangle();

		if(theoBoundingRectangle == null) return null;

		// Lengths that are missing keep whatever default the manager class gives them.
		RvBoundingRectangleManager resultMgr = new RvBoundingRectangleManager();
		resultMgr.boundingRectangle = theoBoundingRectangle;

		String boundingRectangleLengthUStr = RvElementGCItemHelper.getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH U");
		String boundingRectangleLengthVStr = RvElementGCItemHelper.getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH V");

		if(boundingRectangleLengthUStr != null) resultMgr.boundingRectangleLengthU = Double.parseDouble(boundingRectangleLengthUStr);
		if(boundingRectangleLengthVStr != null) resultMgr.boundingRectangleLengthV = Double.parseDouble(boundingRectangleLengthVStr);

		// One texture coordinate per rectangle corner, in the same order as
		// theoricBoundingRectangle returns the corners.
		ArrayList<Points.Point2f> boundingRectTexCoord = new ArrayList<Points.Point2f>();
		boundingRectTexCoord.add(new Points.Point2f(0F,0F));
		boundingRectTexCoord.add(new Points.Point2f(0F,1F));
		boundingRectTexCoord.add(new Points.Point2f(1F,1F));
		boundingRectTexCoord.add(new Points.Point2f(1F,0F));

		resultMgr.boundingRectangleTextureCoords = boundingRectTexCoord;

		// Only front-side paths are set for the side-less manager.
		setAttachedDataPaths(resultMgr);

		return resultMgr;
	}

	protected void setAttachedDataPaths(@NotNull RvBoundingRectangleManager resultMgr) {
		setAttachedDataPaths(SIDE_FRONT, resultMgr);
	}

	protected void setAttachedDataPaths(int displaySide, @NotNull RvBoundingRectangleManager resultMgr) {
		RvConfigurationManager theoricDataMgr = this.theoricDataManager();
		boolean bIsTransient = RvDE.isTransient(this);
		Path textureRootPath = getTextureRootPath();

		// The enable flag must be the string "1".
		boolean bWithBoundingTexture = "1".equals(theoricDataMgr.getString("WITH BOUNDING TEXTURE"+displaySide, ""));
		if(!bWithBoundingTexture && (displaySide == SIDE_FRONT || displaySide == -1)) {
			bWithBoundingTexture = "1".equals(theoricDataMgr.getString("WITH BOUNDING TEXTURE", ""));
		}
		// The file name also falls back to the unsuffixed key, for every side, once the flag is
		// on.
		String boundingTextureFn =  bWithBoundingTexture ? theoricDataMgr.getString("BOUNDING TEXTURE FILENAME"+displaySide, theoricDataMgr.getString("BOUNDING TEXTURE FILENAME", null)) : null;
		if(boundingTextureFn !=null) {
			// Example: DE directory D, attachedFileName "42" and file "tex.png" give D/42/tex.png
			// for an item that is not transient.
			Path rootPath = bIsTransient ? textureRootPath : textureRootPath.resolve(attachedFileName()).resolve(boundingTextureFn);
			Path subPathAndName = bIsTransient ? Paths.get("ATTACHEDFILES").resolve(attachedFileName()).resolve(boundingTextureFn) : null;
			resultMgr.setBoundingTexturePaths(rootPath, subPathAndName);
		}

		// Same lookup rules as for the texture, using the point-buffer keys.
		boolean bWithBoundingPointBuffer = "1".equals(theoricDataMgr.getString("WITH BOUNDING POINT BUFFER"+displaySide,""));
		if(!bWithBoundingPointBuffer && (displaySide == SIDE_FRONT || displaySide == -1)) {
			bWithBoundingPointBuffer = "1".equals(theoricDataMgr.getString("WITH BOUNDING POINT BUFFER",""));
		}
		String boundingPointBufferFn =  bWithBoundingPointBuffer ? theoricDataMgr.getString("BOUNDING POINT BUFFER FILENAME"+displaySide, theoricDataMgr.getString("BOUNDING POINT BUFFER FILENAME", null)) : null;
		if(boundingPointBufferFn !=null) {
			Path rootPath = bIsTransient ? textureRootPath : textureRootPath.resolve(attachedFileName()).resolve(boundingPointBufferFn);
			Path subPathAndName = bIsTransient ? Paths.get("ATTACHEDFILES").resolve(attachedFileName()).resolve(boundingPointBufferFn) : null;
			resultMgr.setBoundingPointBufferPaths(rootPath, subPathAndName);
		}

	}

	/**
	 * Transient items use their own transient folder; others use the project DE directory, and
	 * return null with only a debug log when no project is attached.
	 */
	@Override
	public Path getTextureRootPath() {
		if(RvDE.isTransient(this)) {
			return getTransientPath();
		} else {
			if(m_project == null) {
				Rvlog.logger.debug("Item " + getName() + " is attached to no project (not allowed)");
				return null;
			}
			return Paths.get(m_project.getDE().DEDirectory());
		}
	}


	/**
	 * Per-side resources come from a freshly built manager, so they follow the current theoretical
	 * data; null when no rectangle is stored.
	 */
	public ImageResource getBoundingRectangleResource(int displaySide) {
		RvBoundingRectangleManager mgrBR = getBoundingRectangleManager(displaySide);
		return mgrBR == null ? null : mgrBR.getBoundingRectangleResource();
	}

	public ImageResource getBoundingPointResource(int displaySide) {
		RvBoundingRectangleManager mgrBR = getBoundingRectangleManager(displaySide);
		return mgrBR == null ? null : mgrBR.getBoundingPointResource();
	}

	/**
	 * Handle from the shared empty source, keyed by this item's id.
	 */
	private DataHandle<BufferedImage> nullHandle() {
		return NULL_SRC.createHandle(id());
	}


	/**
	 * The value holds 12 numbers, four corners stored as (-x, z, y); reading negates the first and
	 * swaps the other two, so "-1 3 2" gives (1, 2, 3). Fewer than 12 tokens throws
	 * ArrayIndexOutOfBoundsException, and updateTheoricDataManager writes this same format.
	 */
	public List<Points.Point3d> theoricBoundingRectangle() {
		String boundingRectangleStr = RvElementGCItemHelper.getTheoricDataWithFallBack(this.theoricDataManager(), "BOUNDING RECTANGLE");
		if(boundingRectangleStr == null)
			return null;

		List<Points.Point3d> theoBoundingRectangle = new ArrayList<Points.Point3d>();

		// 4 sommets (x, y, z) stockés sous la forme (-x, z, y)
		String[] tmpSplit = boundingRectangleStr.trim().split(" ");
		// Tokens are trimmed one by one, but the split is on single spaces, so the corners must be
		// separated by exactly one space.
		int ctr = 0;
		theoBoundingRectangle.add(new Points.Point3d(
				-Double.parseDouble(tmpSplit[ctr].trim()),
				Double.parseDouble(tmpSplit[ctr+2].trim()),
				Double.parseDouble(tmpSplit[ctr+1].trim())
				));
		ctr += 3;
		theoBoundingRectangle.add(new Points.Point3d(
				-Double.parseDouble(tmpSplit[ctr].trim()),
				Double.parseDouble(tmpSplit[ctr+2].trim()),
				Double.parseDouble(tmpSplit[ctr+1].trim())
				));
		ctr += 3;
		theoBoundingRectangle.add(new Points.Point3d(
				-Double.parseDouble(tmpSplit[ctr].trim()),
				Double.parseDouble(tmpSplit[ctr+2].trim()),
				Double.parseDouble(tmpSplit[ctr+1].trim())
				));
		ctr += 3;
		theoBoundingRectangle.add(new Points.Point3d(
				-Double.parseDouble(tmpSplit[ctr].trim()),
				Double.parseDouble(tmpSplit[ctr+2].trim()),
				Double.parseDouble(tmpSplit[ctr+1].trim())
				));
		ctr += 3;

		return theoBoundingRectangle;
	}

	/**
	 * Reads only the unsuffixed key; any value other than the string "1" counts as false.
	 */
	public boolean withBoundingPointBuffer() {
		RvConfigurationManager mgr = theoricDataManager();
		if( !mgr.containsConfigurationItem("WITH BOUNDING POINT BUFFER")) 
			return false;
		String str = (String)mgr.getConfigurationItem("WITH BOUNDING POINT BUFFER");
		if(str.equals("1"))
			return true;
		else
			return false;
	}

	/**
	 * Same rule as withBoundingPointBuffer for the texture key.
	 */
	public boolean withBoundingTexture() {
		RvConfigurationManager mgr = theoricDataManager();
		if( !mgr.containsConfigurationItem("WITH BOUNDING TEXTURE")) 
			return false;
		String str = (String)mgr.getConfigurationItem("WITH BOUNDING TEXTURE");
		if(str.equals("1"))
			return true;
		else
			return false;
	}

	/**
	 * Raw values from the theoretical data, null when the key is absent.
	 */
	public String textureDirectory() {
		return (String)theoricDataManager().getConfigurationItem("TEXTURE DIRECTORY");
	}

	public String boundingTextureFilename() {
		return (String)theoricDataManager().getConfigurationItem("BOUNDING TEXTURE FILENAME");
	}

	public String boundingPointBufferFilename() {
		return (String)theoricDataManager().getConfigurationItem("BOUNDING POINT BUFFER FILENAME");
	}

	/**
	 * Null when the entry is absent; otherwise the frame is parsed from its stored text form.
	 */
	public RvCartesianSystem theoricBoundingCartesian() {
		String str = RvElementGCItemHelper.getTheoricDataWithFallBack(this.theoricDataManager(), "BOUNDING RECTANGLE CARTESIAN");
		if(str == null)
			return null;
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setFromString(str);
		return cartesian;
	}

	/**
	 * Needs the theoretical frame, and returns null without it; the search uses the theoretical
	 * center and the normal (Z axis) of the element.
	 */
	public List<String> calculateBestVisibleLocatorNames(int nbMaxLocatorsAllowed, RvMessageManager messageMgr) {
		if(m_theoricCartesian == null) return null;

		RvSiteStructure structure = getRelatedSiteStructure();

		// filtre avec les locaux géographiques
		ArrayList<String> listeDesLocaux = null;
		// A "local" metadata value narrows the search to that single room; otherwise no room list
		// is passed.
		String myLocal = (String)this.getMetadata("local");
		if(myLocal != null) {
			listeDesLocaux = new ArrayList<String>();
			listeDesLocaux.add(myLocal);
		}

		// At most nbMaxLocatorsAllowed names are asked for.
		List<String> bestVisibleLocatorNames = RvAlgoDAC.getBestVisibleLocators(
				getName(), new Points.Point3f(getTheoricCenter()), new Vectors.Vector3f(getTheoricAxisZ()), 
				listeDesLocaux, nbMaxLocatorsAllowed, structure, /*messageMgr*/ messageMgr);

		return bestVisibleLocatorNames;
	}

	/**
	 * Met à jour les données théoriques à partir du résultat de l'algo de détection.
	 */
	public void updateTheoricDataManager(RvAlgoDetectionHelperRectangle2D helper, boolean bFireEvent) {
		List<Points.Point3d> theoricBoundingRectangle = helper.theoricBoundingRectangle;
		String str = "";

		double Px, Py, Pz;
		// Coordinates are rounded to the nearest thousandth: P = (1.23456, 2.0004, 3.9996) becomes
		// 1.235, 2.0, 4.0 and is stored as "-1.235 4.0 2.0", the (-x, z, y) form that
		// theoricBoundingRectangle reads back.
		double precision = 1000.0;
		if(theoricBoundingRectangle != null) {
			for(Points.Point3d P : theoricBoundingRectangle) {
				// arrondi au millimètre, stocké sous la forme (-x, z, y)
				Px = Math.round(P.x*precision)/precision;
				Py = Math.round(P.y*precision)/precision;
				Pz = Math.round(P.z*precision)/precision;
				String strP = (-Px) + " " + Pz + " "
						+ Py;
				if(str.equals("") == true)
					str = strP;
				else
					str += " " + strP;
			}

			// The rectangle and its sizes are stored only when the helper found a rectangle;
			// otherwise the old entries stay.
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE", str);
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH U", String.valueOf(helper.boundingRectangleWidth));
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH V", String.valueOf(helper.boundingRectangleHeight));	
		}

		// Texture and point-buffer keys are set only when both the directory and the file name are
		// known; the directory itself is not stored.
		if(helper.textureDirectory != null && helper.boundingTextureFilename != null) {
			m_theoricDataManager.setConfigurationItem("WITH BOUNDING TEXTURE", "1");
			m_theoricDataManager.setConfigurationItem("BOUNDING TEXTURE FILENAME", helper.boundingTextureFilename);
		}
		
		if(helper.textureDirectory != null && helper.boundingPointBufferFilename != null) {
			m_theoricDataManager.setConfigurationItem("WITH BOUNDING POINT BUFFER", "1");
			m_theoricDataManager.setConfigurationItem("BOUNDING POINT BUFFER FILENAME", helper.boundingPointBufferFilename);
		}

		// Only a present adjusted plane replaces "BOUNDING RECTANGLE CARTESIAN".
		RvCartesianSystem theoBoundingCartesian = helper.adjustedPlaneCartesian;
		if(theoBoundingCartesian != null) {
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE CARTESIAN", theoBoundingCartesian.getAsString());
		}


		if(bFireEvent) {
			fireEventSpecificDataModified(/*dfltOut*/false);
		}
		// The modification date is updated even when no event is fired for the data change.
		setDateModified(new Date(), bFireEvent);
	}

	/**
	 * Paramètres d'entrée de l'algo de détection rectangle 2D.
	 */
	public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager) {

		// The helper is stored under "HELPER" and then filled in place, so the returned manager
		// sees every setting made below.
		RvConfigurationManager detectionEntryParamManager = new RvConfigurationManager();
		RvAlgoDetectionHelperRectangle2D helper = new RvAlgoDetectionHelperRectangle2D(null);
		detectionEntryParamManager.setConfigurationItem("HELPER", helper);

		helper.itemKey = getName();
		helper.localNormalCalculationNbPointsMin = RvDUS.localNormalCalculationNbPointsMin;
		helper.colorDeviationNeighborhoodRangeInGrid = RvDUS.colorDeviationNeighborhoodRangeInGrid;
		helper.colorDeltaAllowed = RvDUS.colorDeltaAllowed;
		helper.colorDeviationAllowed = RvDUS.colorDeviationAllowed;
		helper.intensityAdjustPercentThreshold = RvDUS.intensityAdjustPercentThreshold;
		helper.saveAlgoStepResults = RvDUS.saveIntermediaryResults;
		helper.boundingRectangleMinSize = RvDUS.boundingRectangleMinSize;

		// Spatial indexing comes from the main acquisition campaign when there is one, and is null
		// otherwise.
		RvAcquisitionCampaign mainCampaign = getRelatedProject().getMainAcquisitionCampaign();
		helper.setSpatialIndexingHelper(mainCampaign != null ? mainCampaign.spatialIndexingHelper() : null);

		helper.precisionTexture = RvDUS.precisionTextureWhenHighQuality;

		// The helper receives its own copy of the theoretical frame.
		helper.setTheoricCartesian( new RvCartesianSystem(m_theoricCartesian) );
		helper.setSearchCartesian(m_theoricCartesian,getRelatedProject()); // après avoir fixé le cartésien théorique
		helper.pointQuality = RvDepthBuffer.DepthBufferPointQuality.STANDARD;

		double theoricLengthU = theoricLengthU();
		double theoricLengthV = theoricLengthV();
		double theoricLengthN = theoricLengthN();

		// Zero lengths are logged, but detection parameters are still returned.
		if(theoricLengthU == 0 || theoricLengthV == 0) {
			Rvlog.logger.error("PB => theoricLengthU = " + theoricLengthU + " and theoricLengthV = " + theoricLengthV + " for item " + getName());
		}

		helper.theoricLengthU = theoricLengthU;
		helper.theoricLengthV = theoricLengthV;
		helper.theoricLengthN = theoricLengthN;

		// Results go to <DE directory>/<id>, which needs an attached project; openTechnicalFolder
		// and writeBinarySpecificData use the same folder.
		Path outputDir = Paths.get(m_project.getDE().DEDirectory(), Long.toString(id()));
		helper.algoResultPath = outputDir;

		// paramètres si sortie image
		helper.boundingTextureFnNoExtension = "BoundingTextureImage";
		helper.textureDirectory = outputDir;

		// paramètres pour le calcul des compliance ..
		helper.structureComplianceDeltaMaxAllowed = RvDUS.structureComplianceDeltaMaxAllowed;

		// paramètres généraux
		helper.bewareOfHolesWhenSmudging = false;
		helper.isDetectionUsingImage = isDetectionUsingImage();

		return detectionEntryParamManager;
	}

	/**
	 * Opens the result folder only for localized, non-transient items on platforms that support
	 * Desktop; failures are logged at debug level and nothing is thrown.
	 */
	public void openTechnicalFolder() {
		if(!isLocalized()) return;

		if(RvDE.isTransient(this)) {
			return;
		}

		// The folder is opened only if it already exists.
		if(Desktop.isDesktopSupported()) {
			try{
				String outputDir = m_project.getDE().DEDirectory() + "/" + id();
				File f = new File(outputDir);
				if(f.exists()) {
					Desktop.getDesktop().open(new File(outputDir));
				}
			} catch(Exception e1) {
				Rvlog.logger.debug(Rvlog.toString(e1));
			}
		}
	}

	/**
	 * Ecrit une ligne d'export, une cellule par champ.
	 */
	public int writeXLS(XSSFSheet sheet, String[] fieldNames, int rowId, int startColId) {
		// Creates a new row, which replaces any row already at rowId.
		Row row = sheet.createRow(rowId);

		int ctr = 0;
		for(String fldname : fieldNames) {
			Cell cell = row.createCell(startColId + ctr);
			writeCellXLS(cell, fldname);
			ctr++;
		}

		// Returns the next free row, e.g. rowId 5 with three fields fills columns startColId to
		// startColId+2 and returns 6.
		return (rowId + 1);
	}

	/**
	 * The field value is fetched by name through invoke; strings, booleans, dates, integers and
	 * finite doubles and floats are written, and any other type, null or infinite value leaves the
	 * cell empty and returns false.
	 */
	public boolean writeCellXLS(Cell cell, String fldname) {
		if(cell == null || fldname == null) return false;
		Object res = invoke(fldname, true);
		if(res == null) return false;
		boolean bSomethingWasDone = false;
		if(res instanceof String) {
			String res_string = (String)res;
			// A leading apostrophe forces text: "'0012" is written as "0012" with the
			// quote-prefixed style so the spreadsheet keeps it as text.
			if(res_string.startsWith("'")) { //on force le texte sans conversion (date, number)
				CellStyle style = cell.getCellStyle();
				style.setQuotePrefixed(true);
				res_string = res_string.substring(1);
			}
			cell.setCellValue(res_string);
			bSomethingWasDone = true;
		} else if(res instanceof Boolean) {
			cell.setCellValue((Boolean)res);
			bSomethingWasDone = true;
		} else if(res instanceof Date) {
			cell.setCellValue((Date)res);
			bSomethingWasDone = true;
		}  else if(res instanceof Double && ((Double)res).doubleValue() != Double.POSITIVE_INFINITY && ((Double)res).doubleValue() != Double.NEGATIVE_INFINITY) {
			cell.setCellValue((Double)res);
			bSomethingWasDone = true;
		} else if (res instanceof Float && ((Float)res).floatValue() != Float.POSITIVE_INFINITY && ((Float)res).floatValue() != Float.NEGATIVE_INFINITY){
			cell.setCellValue((Float)res);
			bSomethingWasDone = true;
		}  else if(res instanceof Integer) {
			cell.setCellValue((Integer)res);
			bSomethingWasDone = true;
		}
		return bSomethingWasDone;
	}

	/**
	 * Empty in this class.
	 */
	public void setCalculatedData_DUM(RvCartesianSystem cartesian, double lengthU, double lengthV) {
	}

	/**
	 * Order is ignored: stored [A, B] against new [B, A] counts as unchanged, [A, B] against [A,
	 * C] as changed. A null result manager or list answers false, meaning no change.
	 */
	@SuppressWarnings("unchecked")
	public boolean checkVisibilityChanged(RvConfigurationManager visibilityResultMgr) {
		if(visibilityResultMgr == null) return false;
		List<String> bestVisibleLocatorNames = (ArrayList<String>)visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS");
		if(bestVisibleLocatorNames == null) return false;

		boolean checkVisibilityChanged = false;

		// A missing stored list, or a different size, is always a change.
		if(m_bestVisibleLocatorNames == null || m_bestVisibleLocatorNames.size() != bestVisibleLocatorNames.size()) {
			checkVisibilityChanged = true;
		} else {
			for(String locname : bestVisibleLocatorNames) {
				if(!m_bestVisibleLocatorNames.contains(locname)) {
					checkVisibilityChanged = true;
					break;
				}
			}
		}

		return checkVisibilityChanged;
	}

	/**
	 * Family comes from metadata "famille"; it may be null, which callers such as
	 * calculateTheoricDataUpdateAction do not allow for.
	 */
	public String detailedFamily() {
		return family();
	}

	public abstract List<Points.Point3f> getTheoricRepresentation();

	public abstract List<Points.Point3f> getCalculatedRepresentation();

	@Deprecated
	public String getEnhancedDetailedFamily() {
		return detailedFamily();
	}


	//------------------------------------------//
	//                  REFLECT                 //
	//------------------------------------------// 

	@Reflect
	public String family() {
		// Each reflected getter returns a metadata string, null when absent.
		return getStringMetadata("famille");
	}

	@Reflect
	public String typeGC() {
		return getStringMetadata("typeGC");
	}

	@Reflect
	public String localGEN() {
		return getStringMetadata("localGEN");
	}

	@Reflect
	public String voile() {
		return getStringMetadata("voile");
	}

	@Reflect
	public String position() {
		return getStringMetadata("position");
	}

	@Reflect
	public String equipment() {
		return getStringMetadata("equipment");
	}

	@Reflect
	public String cotraitant() {
		return getStringMetadata("cotraitant");
	}



	//-------------------------------------------//
	//                  DUM                      //
	//-------------------------------------------//

	public RvBoundingRectangleManager getBoundingRectangleManager(int iSide){ return getBoundingRectangleManager(); }

	/**
	 * The side overloads ignore iSide in this class.
	 */
	public List<Points.Point3d> theoricBoundingRectangle(int iSide) { return theoricBoundingRectangle(); }
	public boolean withBoundingPointBuffer(int iSide) { return withBoundingPointBuffer(); }
	public boolean withBoundingTexture(int iSide) { return withBoundingTexture(); }
	public String textureDirectory(int iSide) { return textureDirectory(); }
	public String boundingTextureFilename(int iSide) { return boundingTextureFilename(); }
	public String boundingPointBufferFilename(int iSide) { return boundingPointBufferFilename(); }

	public RvCartesianSystem theoricBoundingCartesian(int iSide) { return theoricBoundingCartesian(); }

	/**
	 * Always false in this class.
	 */
	public boolean initializeRealStructureFromTheoric_DUM(){
		return false;
	}

	/**
	 * Structural type is the item type, "Element GC" here.
	 */
	public String getStructuralType() {
		return this.type();
	}

	/**
	 * Classifies by the vertical (y) component of the theoretical normal: above 0.9999 is "FLOOR",
	 * below -0.9999 is "CEILING", anything else is "WALL".
	 */
	public String getStructuralPosition() {
		Vectors.Vector3d n = getTheoricAxisZ();
		if(n == null) return "";
		return (n.y > 0.9999) ? "FLOOR":
			(n.y < -0.9999) ? "CEILING":
				"WALL";
	}

	/**
	 * Returns the allowed range for a world axis: the axis is compared with the theoretical normal
	 * in the native system, and an axis lying in the element's plane gets the in-plane tolerance
	 * for the structural type, while any other axis gets the normal tolerance for floor, wall or
	 * ceiling.
	 */
	public Points.Point2d offsetPositionAllowed(String realAxisId) {
		if(getTheoricCartesian() == null) return null;

		Vectors.Vector3d realAxis = null;

		// Only "POSITION_X", "POSITION_Y" and "POSITION_Z" are known; any other id returns null,
		// which makes the criterion unknown.
		switch (realAxisId) {
		case "POSITION_X":
			realAxis = new Vectors.Vector3d(1.0, 0.0, 0.0); break;
		case "POSITION_Y":
			realAxis = new Vectors.Vector3d(0.0, 1.0, 0.0); break;
		case "POSITION_Z":
			realAxis = new Vectors.Vector3d(0.0, 0.0, 1.0); break;
		}

		if(realAxis == null) return null;

		// The normal is converted to the native system because the unit axes above are native.
		Vectors.Vector3d nReal = this.getRelatedProject().getCopyDataToNatif(this.getTheoricAxisZ(), /*bNewObject*/true);

		double scalN = RvUtilGeom.produitScalaire(realAxis, nReal);

		// axe réel dans le plan de l'élément => tolérance en U/V, sinon tolérance normale
		if(Math.abs(scalN) < 1.0e-3) {
			return RvDUS.getOffsetPositionAlongAxisAllowedAsRange("POSITION_UV", getStructuralType());
		} else {
			return RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
		}
	}

	/**
	 * Renders the allowed range as text via RvDUS.
	 */
	public String offsetPositionAllowedStr(String realAxisId) {
		return RvDUS.metricRangeAllowedStr(this.offsetPositionAllowed(realAxisId));
	}

	public String sourceLocatorName(int iSide) {
		return this.sourceLocatorName();
	}

	/**
	 * The side arrives as a string from reflected calls and must parse as an integer, or
	 * NumberFormatException is thrown.
	 */
	@Reflect
	public String sourceLocatorName(String side) { return this.sourceLocatorName(Integer.parseInt(side)); }

	/**
	 * Side-specific localization queries give the same answer as the side-less one.
	 */
	public boolean isLocalized(String side) { return this.isLocalized(); }
	public boolean isLocalized(int iSide) { return isLocalized(); }

	public String isLocalizedString(String side) { return this.isLocalizedString(); }
	public String isLocalizedString(int iSide) { return isLocalizedString(); }


	/**
	 * The four string helpers below map the compliance code to long or short labels, and any code
	 * other than compliant or non-compliant becomes the unknown label.
	 */
	public String isCompliantStr(String criteriaName) {
		int val = isCompliant(criteriaName);
		switch(val) {
		case CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_STRING;
		case CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_STRING;
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
		}
	}

	public String isCompliantShortStr(String criteriaName) {
		int val = isCompliant(criteriaName);
		switch(val) {
		case CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_SHORTSTRING;
		case CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
		}
	}

	/**
	 * bOnlyMe false lets the coupled element change the answer through the coupled table.
	 */
	public String isAllCompliantStr(boolean bOnlyMe) {
		int val = isAllCompliant(bOnlyMe);
		switch(val) {
		case CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_STRING;
		case CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_STRING;
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
		}
	}

	public String isAllCompliantShortStr(boolean bOnlyMe) {
		int val = isAllCompliant(bOnlyMe);
		switch(val) {
		case CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_SHORTSTRING;
		case CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
		}
	}

	/**
	 * The side-specific isCompliant returns unknown in this class, so these give "?" or an empty
	 * string.
	 */
	public String isCompliantStr(String criteriaName, int iSide) {
		int val = isCompliant(criteriaName, iSide);
		switch(val) {
		case CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_STRING;
		case CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_STRING;
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
		}
	}

	public String isCompliantShortStr(String criteriaName, int iSide) {
		int val = isCompliant(criteriaName, iSide);
		switch(val) {
		case CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_SHORTSTRING;
		case CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
		}
	}

	/**
	 * The side is ignored; these use the element's own status without the coupled element.
	 */
	public String isAllCompliantStr(int iSide) {
		int val = isAllCompliant(iSide);
		switch(val) {
		case CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_STRING;
		case CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_STRING;
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
		}
	}

	public String isAllCompliantShortStr(int iSide) {
		int val = isAllCompliant(iSide);
		switch(val) {
		case CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_SHORTSTRING;
		case CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
		}
	}


	/**
	 * Null in this class, so criterion compliance stays unknown and DAC values are null.
	 */
	public RvConfigurationManager getPositionComplianceManager() {
		return null;
	}
	/**
	 * True when the status equals, ignoring case, the translated outside-zone label or one of
	 * three fixed labels, so data saved in another language still matches.
	 */
	protected boolean isStatusOutsideScanningZone() {

		boolean matchString = false;

		RvTranslation statusOutsideScanningAreaTranslated = new RvTranslation("RvElementGCFrame.ttc.statut-horsZone");

		if( isSameWorkflowStatus( statusOutsideScanningAreaTranslated.toString()) )
			matchString = true;
		if( isSameWorkflowStatus("Outside of the scanning zone") )
			matchString = true;
		if( isSameWorkflowStatus("Hors zone") )
			matchString = true;
		if( isSameWorkflowStatus("Fuera del área") )
			matchString = true;

		return matchString;
	}
	/**
	 * Elements outside the scanning zone do not need real data, which moves them from row 0 to row
	 * 1 of the coupled table.
	 */
	protected boolean isRealDataMandatoryForCoupleAssessment() {
		return !isStatusOutsideScanningZone();
	}


	/**
	 * Fills mgr with theoretical entries (fourth askedKey argument true) and measured entries
	 * (false) for one part, always on side -1. It returns after the theoretical block when the
	 * measured frame is not valid, and writes nothing when the theoretical frame is not valid.
	 */
	static public void calculateRectanglePositionComplianceManager(@NotNull RvConfigurationManager mgr,
			int partIndex,
			@NotNull String detailedFamily,
			@NotNull RvCartesianSystem theoricCartesian,
			double theoricLengthU, 
			double theoricLengthV,
            RvCartesianSystem mesCartesian, RvProject refProject) {

		// The support fields compute every center, point, direction and delta used below from the
		// two frames and the U length.
		RvElementGCSupportFields supportFields = new RvElementGCSupportFields(theoricCartesian, mesCartesian, theoricLengthU, refProject);

        if(supportFields.isTheoValid == false) return;

		// valeurs théoriques
        mgr.setConfigurationItem( 
        		RvComplianceRequestDUS.askedKey("POSITION_X", -1, partIndex, true, false, false, false, false),	
        		Double.valueOf(supportFields.theoCenterReal.x) );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("POSITION_Y", -1, partIndex, true, false, false, false, false),	
        		Double.valueOf(supportFields.theoCenterReal.y) );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("POSITION_Z", -1, partIndex, true, false, false, false, false),	
        		Double.valueOf(supportFields.theoCenterReal.z) );
        // "RAIL" elements report their own P and RP points; other families report the center as P.
        switch(detailedFamily) {
        case "RAIL":
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_X", -1, partIndex, true, false, false, false, false),	
        			Double.valueOf(supportFields.theoTPreal.x) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_Y", -1, partIndex, true, false, false, false, false),	
        			Double.valueOf(supportFields.theoTPreal.y) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_Z", -1, partIndex, true, false, false, false, false),	
        			Double.valueOf(supportFields.theoTPreal.z) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("RP_X", -1, partIndex, true, false, false, false, false),
        			Double.valueOf(supportFields.theoTRPreal.x) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("RP_Y", -1, partIndex, true, false, false, false, false),
        			Double.valueOf(supportFields.theoTRPreal.y) );
            mgr.setConfigurationItem(
            		RvComplianceRequestDUS.askedKey("RP_Z", -1, partIndex, true, false, false, false, false),
            		Double.valueOf(supportFields.theoTRPreal.z) );
        	break;
        default:
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_X", -1, partIndex, true, false, false, false, false),
        			Double.valueOf(supportFields.theoCenterReal.x) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_Y", -1, partIndex, true, false, false, false, false),
        			Double.valueOf(supportFields.theoCenterReal.y) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_Z", -1, partIndex, true, false, false, false, false),
        			Double.valueOf(supportFields.theoCenterReal.z) );
        }
        // Theoretical lengths are written as planned values and again as measured ones, with zero
        // length deltas.
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("LENGTH_U", -1,partIndex, true, false, false, false, false),
        		Double.valueOf(theoricLengthU) );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("LENGTH_V", -1, partIndex,  true, false, false, false, false),
        		Double.valueOf(theoricLengthV) );
        
        // théorie renvoyée en réel
        mgr.setConfigurationItem( 
        		RvComplianceRequestDUS.askedKey("LENGTH_U", -1, partIndex, false, false, false, false, false),
        		Double.valueOf(theoricLengthU) );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("LENGTH_V", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(theoricLengthV) );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("DELTA_LENGTH_U", -1, partIndex, false, false, false, false, false),
        		0.0 );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("DELTA_LENGTH_V", -1, partIndex,  false, false, false, false, false),
        		0.0 );
        // Direction entries are stored as given by the support fields.
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("L_DIR", -1, partIndex, true, false, false, false, false),
        		supportFields.theoLDir );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("F_DIR", -1, partIndex, true, false, false, false, false),
        		supportFields.theoFDir );

        // Without a valid measured frame only the theoretical entries above exist.
        if(supportFields.isMesValid == false) return;

        // Angle between measured and theoretical normals in radians, within 0..π.
        double thetaN = 
        		Math.acos(RvUtilGeom.produitScalaire(supportFields.mesNReal, supportFields.theoNReal));

        // The measured U axis is projected onto the theoretical plane and normalised, so thetaU
        // measures rotation within that plane only.
        Vectors.Vector3d mesURealProj = RvUtilGeom.projectionSurPlan(supportFields.mesUReal, supportFields.theoNReal, false);
        mesURealProj.normalize();

        // The % π maps an antiparallel U (π) to 0; a NaN, for instance from a degenerate
        // projection, is replaced by 0.
        double thetaU = Math.acos(RvUtilGeom.produitScalaire(mesURealProj, supportFields.theoUReal)) % Math.PI;
        if( Double.isNaN(thetaU)) {
        	thetaU = 0.0;
        }
        // Signs the angle about the theoretical normal: with theoretical U (1,0,0), normal (0,0,1)
        // and projected measured U (0,1,0), the cross product is (0,0,1), its dot with the normal
        // is 1, and thetaU becomes -π/2.
        Vectors.Vector3d crossReal = RvUtilGeom.produitVectoriel(supportFields.theoUReal, mesURealProj);
        double sign = RvUtilGeom.produitScalaire(crossReal, supportFields.theoNReal);
        // angle signé autour de la normale théorique
        if(sign > 0.0)
        	thetaU = -thetaU;

        // MISALIGNMENT
        RvCartesianSystem theoCartesianReal = supportFields.theoCartesianReal;
		// Misalignment is the negated local Y component, in the theoretical frame, of the vector
		// that RvUtilGeom.vecteur builds from the measured RP and P points.
		Vectors.Vector3d RP_P = RvUtilGeom.vecteur(supportFields.mesTRPreal, supportFields.mesTPreal);
		double misalignment = - theoCartesianReal.getLocalY_Vector(RP_P.x, RP_P.y, RP_P.z);

        // Measured centre and directions are written for every family.
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("POSITION_X", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(supportFields.mesCenterReal.x)  );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("POSITION_Y", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(supportFields.mesCenterReal.y)  );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("POSITION_Z", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(supportFields.mesCenterReal.z)  );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("L_DIR", -1, partIndex, false, false, false, false, false),
        		supportFields.mesLDir );
		mgr.setConfigurationItem(
				RvComplianceRequestDUS.askedKey("F_DIR", -1, partIndex, false, false, false, false, false),
				supportFields.mesFDir );

        // Measured P and RP points follow the same family split as the theoretical block.
        switch(detailedFamily) {
        case "RAIL":
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_X", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.mesTPreal.x) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_Y", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.mesTPreal.y) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_Z", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.mesTPreal.z) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("RP_X", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.mesTRPreal.x) );
        	mgr.setConfigurationItem( 
        			RvComplianceRequestDUS.askedKey("RP_Y", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.mesTRPreal.y) );
        	mgr.setConfigurationItem( 
        			RvComplianceRequestDUS.askedKey("RP_Z", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.mesTRPreal.z) );
        	break;
        default:
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_X", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.mesCenterReal.x) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_Y", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.mesCenterReal.y) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("P_Z", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.mesCenterReal.z) );
        }

        // Centre deltas along the world axes are written for every family.
        mgr.setConfigurationItem(
                RvComplianceRequestDUS.askedKey("DELTA_X", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(supportFields.deltaCreal.x) );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("DELTA_Y", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(supportFields.deltaCreal.y) );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("DELTA_Z", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(supportFields.deltaCreal.z) );

        // "RAIL" elements report per-point deltas for P and RP; other families report the centre
        // deltas under the D_ keys.
        switch(detailedFamily) {
        case "RAIL":
        	// écarts du point P
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_X", -1, partIndex, false,false, false, false, false),
        				Double.valueOf(supportFields.deltaTPreal.x));
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_Y", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaTPreal.y) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_Z", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaTPreal.z) );

        	// écarts du point RP
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("DR_X", -1, partIndex,  false, false, false, false, false),
        				Double.valueOf(supportFields.deltaTRPreal.x));
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("DR_Y", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaTRPreal.y) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("DR_Z", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaTRPreal.z) );

        	// écarts en U, V et N du point P
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_U", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaU_P) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_V", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaV_P) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_UV", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaUV_P) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_N", -1, partIndex,  false, false, false, false, false), 
        			Double.valueOf(supportFields.deltaN_P) );

        	// écarts en U, V et N du point RP
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("DR_U", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaU_RP) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("DR_V", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaV_RP) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("DR_UV", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaUV_RP) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("DR_N", -1, partIndex,  false, false, false, false, false), 
        			Double.valueOf(supportFields.deltaN_RP) );
        	break;
        default:
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_X", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaCreal.x) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_Y", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaCreal.y) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_Z", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaCreal.z) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_U", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaU) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_V", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaV) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_UV", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(supportFields.deltaUV) );
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("D_N", -1, partIndex,  false, false, false, false, false), 
        			Double.valueOf(supportFields.deltaN) );
        }

        // DELTA_U, DELTA_V, DELTA_UV and DELTA_N always come from the centre, whatever the family.
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("DELTA_U", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(supportFields.deltaU) );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("DELTA_V", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(supportFields.deltaV) );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("DELTA_UV", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(supportFields.deltaUV) );
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("DELTA_N", -1, partIndex,  false, false, false, false, false), 
        		Double.valueOf(supportFields.deltaN) );

        // calcul angles
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("ANGLE_N", -1, partIndex,  false, false, false, false, false), 
        		Double.valueOf(thetaN) );
        // Angles are stored in radians; getValueDACNoUnit converts them to degrees.
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("ANGLE_UV", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(thetaU) );
        
        // pente du rectangle mesuré dans le repère théorique
        RvBoundingBox BBinTheo = RvBoundingBox.getRectangleBoundingBox(mesCartesian, theoricCartesian, theoricLengthU, theoricLengthV);
        if(RvBoundingBox.isValid(BBinTheo)) {
            // Stored only when the box is valid.
            double slopeTheo = BBinTheo.lengthZ();
        	mgr.setConfigurationItem(
        			RvComplianceRequestDUS.askedKey("SLOPE_AS_PLANNED", -1, partIndex,  false, false, false, false, false),
        			Double.valueOf(slopeTheo) );       	
        }
        
        // Misalignment
        mgr.setConfigurationItem(
        		RvComplianceRequestDUS.askedKey("MISALIGNMENT", -1, partIndex,  false, false, false, false, false),
        		Double.valueOf(misalignment) );
	}		

	/**
	 * True, meaning unknown, unless both the theoretical and the measured frames exist.
	 */
	public boolean complianceUnknownEarlyOut(String criteriaName) {
		if(m_calculatedCartesian != null && m_theoricCartesian != null) {
			return false;
		}
		return true;
	}

	/**
	 * Renvoie le statut de conformité (CRITERIA_*) pour le critère demandé.
	 */
	public int isCompliant(String criteriaName) {
		if(complianceUnknownEarlyOut(criteriaName)) return CRITERIA_COMPLIANCE_UNKNOWN;

		RvConfigurationManager complianceManager = getPositionComplianceManager();
		if(complianceManager == null) return CRITERIA_COMPLIANCE_UNKNOWN;

		RvComplianceRequestDUS request = new RvComplianceRequestDUS(criteriaName);
		// Requests that do not ask for compliance are unknown.
		if( !request.askCompliance) return CRITERIA_COMPLIANCE_UNKNOWN;

		// A criterion that does not apply to this element counts as compliant, so it never blocks
		// isAllCompliantOnlyMe.
		if( !RvDUS.criteriaConcernsElement(request.fieldKey, this)) return CRITERIA_COMPLIANT;

		switch(request.fieldKey) {
		// Surface planeity comes from the stored status index, not from the compliance manager.
		case "SURFACE_PLANEITY": {
			return surfacePlaneityConformityList[m_surfacePlaneityStatusIndex];
		}
		default:
		}

		// Criteria without a key and range, or with a null range, are unknown.
		Pair<String,Points.Point2d> keyThreshold = getComplianceKeyThreshold(request);
		if(keyThreshold == null) return CRITERIA_COMPLIANCE_UNKNOWN;

		return RvComplianceRequestDUS.isCompliant(complianceManager, keyThreshold.getKey(), request.iSide, request.partIndex, keyThreshold.getValue());
	}

	/**
	 * A full-compliance request is answered by the coupled-aware isAllCompliant; other requests
	 * are routed, which is the identity here, and checked by the full key of the routed request.
	 */
	public int isUniqueKeyCompliant(String criteriaName) {
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(criteriaName);
		if(request.askFullCompliance) return isAllCompliant(/*bOnlyMe*/false);
		if(!request.askCompliance) return CRITERIA_COMPLIANCE_UNKNOWN;

		// A null route means unknown.
		RvComplianceRequestDUS routedRequest = getRoutedRequest(request);
		if (routedRequest == null) return CRITERIA_COMPLIANCE_UNKNOWN;

		return isCompliant(routedRequest.fullAskedKey);
	}

	/**
	 * Identity in this class; returning null makes callers answer unknown or null.
	 */
	protected RvComplianceRequestDUS getRoutedRequest(RvComplianceRequestDUS request) {
		return request;
	}

	/**
	 * Associe au critère demandé la clef de la valeur à tester et la plage de valeurs autorisées.
	 */
	private Pair<String, Points.Point2d> getComplianceKeyThreshold(RvComplianceRequestDUS request) {
		// Maps a requested criterion to the stored key to test and its allowed [min, max] range.
		// Symmetric ranges use the absolute value of the RvDUS setting, so a setting of -0.02
		// gives (-0.02, 0.02); unknown criteria return null.
		String fieldKey = null;
		double threshold = 0;
		Points.Point2d thresholdRange = null;

		// Position criteria map to their DELTA_ keys, while the D_ and DR_ criteria test the
		// per-point rail values.
		switch(request.fieldKey) {
		case "ANGLE_N":
			fieldKey = "ANGLE_N";
			threshold = Math.abs(RvDUS.offsetAngleNormalAllowed);
			thresholdRange = new Points.Point2d(-threshold, threshold);
			break;
		case "ANGLE_UV":
			fieldKey = "ANGLE_UV";
			threshold = Math.abs(RvDUS.getOffsetAnglePlaneAllowed(getEnhancedDetailedFamily()));
			thresholdRange = new Points.Point2d(-threshold, threshold);
			break;
		case "OFFSET_SPACING_P":
		case "OFFSET_SPACING_RP":
		case "OFFSET_SPACING":
			fieldKey = request.fieldKey;
			threshold = Math.abs( RvDUS.offsetSpacingCoupleRailAllowed );
			thresholdRange = new Points.Point2d(-threshold, threshold);
			break;
		case "OFFSET_PLANEITY":
			fieldKey = "OFFSET_PLANEITY";
			threshold = Math.abs( RvDUS.offsetPlaneityCoupleRailAllowed );
			thresholdRange = new Points.Point2d(-threshold, threshold);
			break;
		case "ANGLE_PARALLELISM":
			fieldKey = "ANGLE_PARALLELISM";
			threshold = Math.abs( RvDUS.angleParallelismCoupleRailAllowed );
			thresholdRange = new Points.Point2d(-threshold, threshold);
			break;
		case "SLOPE_AS_BUILT":
			fieldKey = "SLOPE_AS_BUILT";
			threshold = Math.abs( RvDUS.offsetSlopeAsBuilt );
			thresholdRange = new Points.Point2d(-threshold, threshold);	
			break;
		case "SLOPE_AS_PLANNED":
			fieldKey = "SLOPE_AS_PLANNED";
			threshold = Math.abs( RvDUS.offsetSlopeAsPlanned );
			thresholdRange = new Points.Point2d(-threshold, threshold);
			break;
		case "SLOPE_U_AS_PLANNED":
			fieldKey = "SLOPE_U_AS_PLANNED";
			threshold = getSlopeThreshold();
			thresholdRange = new Points.Point2d(-threshold, threshold);
			break;
		case "SLOPE_V_AS_PLANNED":
			fieldKey = "SLOPE_V_AS_PLANNED";
			threshold = getSlopeThreshold();
            thresholdRange = new Points.Point2d(-threshold, threshold);
            break;
		// The misalignment range depends on the theoretical U length.
		case "MISALIGNMENT":
			fieldKey = "MISALIGNMENT";
			thresholdRange = RvDUS.getMisalignmentThresholdRange(m_theoricLengthU);
			break;
		// World-axis position ranges depend on how the axis sits relative to the element's plane;
		// see offsetPositionAllowed.
		case "POSITION_X":
			fieldKey = "DELTA_X";
			thresholdRange = offsetPositionAllowed("POSITION_X");
			break;
		case "POSITION_Y":
			fieldKey = "DELTA_Y";
			thresholdRange = offsetPositionAllowed("POSITION_Y");
			break;
		case "POSITION_Z":
			fieldKey = "DELTA_Z";
			thresholdRange = offsetPositionAllowed("POSITION_Z");
			break;
		// U, V and UV tolerances depend on the structural type, N tolerances on the floor, wall or
		// ceiling position.
		case "POSITION_U":
			fieldKey = "DELTA_U";
			thresholdRange = RvDUS.getOffsetPositionAlongAxisAllowedAsRange("POSITION_U", getStructuralType());
			break;
		case "POSITION_V":
			fieldKey = "DELTA_V";
			thresholdRange = RvDUS.getOffsetPositionAlongAxisAllowedAsRange("POSITION_V", getStructuralType());
			break;
		case "POSITION_UV":
			fieldKey = "DELTA_UV";
			thresholdRange = RvDUS.getOffsetPositionAlongAxisAllowedAsRange("POSITION_UV", getStructuralType());
			break;
		case "POSITION_N":
			fieldKey = "DELTA_N";
			thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
			break;
		case "D_U": 
			fieldKey = "D_U";
			thresholdRange = RvDUS.getOffsetPositionAlongAxisAllowedAsRange("POSITION_U", getStructuralType());
			break;
		case "D_V": 
			fieldKey = "D_V";
			thresholdRange = RvDUS.getOffsetPositionAlongAxisAllowedAsRange("POSITION_V", getStructuralType());
			break;
		case "D_UV":
			fieldKey = "D_UV";
			thresholdRange = RvDUS.getOffsetPositionAlongAxisAllowedAsRange("POSITION_UV", getStructuralType());
			break;
		case "D_N": 
			fieldKey = "D_N";
			thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
			break;
		case "DR_U": 
			fieldKey = "DR_U";
			thresholdRange = RvDUS.getOffsetPositionAlongAxisAllowedAsRange("POSITION_U", getStructuralType());
			break;
		case "DR_V": 
			fieldKey = "DR_V";
			thresholdRange = RvDUS.getOffsetPositionAlongAxisAllowedAsRange("POSITION_V", getStructuralType());
			break;
		case "DR_UV":
			fieldKey = "DR_UV";
			thresholdRange = RvDUS.getOffsetPositionAlongAxisAllowedAsRange("POSITION_UV", getStructuralType());
			break;
		case "DR_N": 
			fieldKey = "DR_N";
			thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
			break;
		}

		// Both parts are needed; a missing range, e.g. from an unknown axis, gives null.
		if(thresholdRange != null && fieldKey != null) {
			return new Pair<String, Points.Point2d>(fieldKey, thresholdRange);
		}

		return null;
	}

	/**
	 * Shared by the U and V planned-slope criteria.
	 */
	public double getSlopeThreshold() {
		return Math.abs( RvDUS.offsetSlopeAsPlanned );
	}

	// index de ligne/colonne dans tabCoupledComplianceStatus
	private static int getCoupledComplianceRowIndex(boolean isAsBuiltAvailable, boolean isAsBuiltMandatory, int amIAllCompliant) {
		// With real data the row is 2 when compliant and 3 otherwise, so an unknown status with
		// real data falls in the non-compliant row; without real data the row is 0 when data is
		// mandatory and 1 when it is not.
		return isAsBuiltAvailable ? ((amIAllCompliant == CRITERIA_COMPLIANT) ? 2 : 3) :
			isAsBuiltMandatory ? 0 : 1;
	}

	/**
	 * The same index rule serves both the row (this element) and the column (the coupled element).
	 */
	private static int getCoupledCompliance(
			boolean isAsBuiltAvailable, boolean isAsBuiltMandatory, int amIAllCompliant,
			boolean isAsBuiltAvailableCoupledElem, boolean isAsBuiltMandatoryCoupledElem, int isAllCompliantCoupledElem
			) {
		int iRow = getCoupledComplianceRowIndex(isAsBuiltAvailable, isAsBuiltMandatory, amIAllCompliant);
		int iCol = getCoupledComplianceRowIndex(isAsBuiltAvailableCoupledElem, isAsBuiltMandatoryCoupledElem, isAllCompliantCoupledElem);
		return tabCoupledComplianceStatus[iRow][iCol];
	}

	/**
	 * Conformité de l'élément vis-à-vis de tous ses critères, en tenant compte de l'élément couplé sauf si bOnlyMe.
	 */
	public int isAllCompliant(boolean bOnlyMe) {
		// The element's own status is always computed; the coupled element changes the answer only
		// when bOnlyMe is false and a coupled element exists.
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		int amIAllCompliant = isAllCompliantOnlyMe();
		// Example: this element compliant with real data (row 2) and a coupled element without
		// data that is outside the zone (row 1) gives COMPLIANT; if the coupled element were
		// inside the zone (row 0) the result would be UNKNOWN.
		if(!bOnlyMe && coupledElem != null)
		{
			boolean isAsBuiltAvailable = realDataAvailable();
			boolean isAsBuiltMandatory = isRealDataMandatoryForCoupleAssessment();

			boolean isAsBuiltAvailableCoupledElem = coupledElem.realDataAvailable();
			boolean isAsBuiltMandatoryCoupledElem = coupledElem.isRealDataMandatoryForCoupleAssessment();
			int isAllCompliantCoupledElem = coupledElem.isAllCompliantOnlyMe();
			return getCoupledCompliance(
					isAsBuiltAvailable, isAsBuiltMandatory, amIAllCompliant,
					isAsBuiltAvailableCoupledElem, isAsBuiltMandatoryCoupledElem, isAllCompliantCoupledElem);
		}
		return amIAllCompliant;
	}

	/**
	 * Returns {self, coupled} indices: 0 without real data, 1 compliant, 2 otherwise; with no
	 * coupled element the second equals the first.
	 */
	public int[] getCoupledComplianceStatusIndices() {

		int amIAllCompliant = isAllCompliantOnlyMe();
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		// Stays 0 when this element has no real data.
		int index1 = 0;
		// Determine my status
		if( this.realDataAvailable() ) {
			index1 = (amIAllCompliant == CRITERIA_COMPLIANT) ? 1 : 2;
		}

		// A coupled element with real data gets 1 or 2 from its own-only status; without data it
		// gets 0.
		int index2 = index1;
		if( coupledElem != null) {
			if(coupledElem.realDataAvailable() ) {
				index2 = coupledElem.isAllCompliant(true/*bOnlyMe*/) == CRITERIA_COMPLIANT ? 1 : 2;
			}
			else {
				index2 = 0;
			}
		}
		return new int[] {index1, index2};
	}

	/**
	 * Unknown without real data. Otherwise it returns non-compliant at the first failing
	 * criterion; an unknown criterion lowers the result to unknown only when the coupled element
	 * must have real data, and an empty criteria list gives COMPLIANT.
	 */
	public int isAllCompliantOnlyMe() {
		boolean bAsBuiltAvailable = realDataAvailable();
		if( bAsBuiltAvailable == false) {
			return CRITERIA_COMPLIANCE_UNKNOWN;
		}

		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		// Without a coupled element, unknown criteria are simply skipped.
		boolean bFriendAsBuiltMandatory = coupledElem != null ? coupledElem.isRealDataMandatoryForCoupleAssessment() : false;

		// A null list, meaning no criteria for this family, falls back to
		// isAllCompliantOnlyMe_Default.
		List<String> concernedCriteria = RvDUS.getConcernedCriteria(getEnhancedDetailedFamily());
		if(concernedCriteria != null) {
			int val;
			int complianceStatus = CRITERIA_COMPLIANT;
			// Each criterion name is turned into a compliance key before it is checked.
			for(String criteria : concernedCriteria) {
				val = isCompliant(RvComplianceRequestDUS.askedComplianceKey(criteria));
				if(val == CRITERIA_NOT_COMPLIANT) {
					return val;
				} else if(val == CRITERIA_COMPLIANCE_UNKNOWN && bFriendAsBuiltMandatory) {
					complianceStatus = CRITERIA_COMPLIANCE_UNKNOWN;
				}
			}
			return complianceStatus;
		}
		return isAllCompliantOnlyMe_Default();
	}

	/**
	 * Unknown in this class.
	 */
	public int isAllCompliantOnlyMe_Default() {
		return CRITERIA_COMPLIANCE_UNKNOWN;
	}

	public int isAllCompliant() {
		return isAllCompliant(false);
	}

	/**
	 * Unknown in this class for every criterion and side.
	 */
	public int isCompliant(String criteriaName, int iSide) {
		return CRITERIA_COMPLIANCE_UNKNOWN;
	}

	/**
	 * The side is ignored and the coupled element is left out.
	 */
	@Deprecated
	public int isAllCompliant(int iSide) {
		return isAllCompliant(true);
	}

	public String getIdString() {
		return String.valueOf(id());
	}

	/**
	 * Adds a unit to the bare value: " °" for angles, " mm" for millimetre keys, " m" otherwise,
	 * so "12" for a millimetre key becomes "12 mm". Localization and compliance keys, and empty
	 * values, are returned unchanged.
	 */
	@Reflect
	public String getStringDAC(String key) {
		String valNoUnit = getStringDACNoUnit(key);
		if(valNoUnit == null || valNoUnit.equals("")) return valNoUnit;

		boolean isCriteriaCompliance = RvDUS.askedKeyIsCriteriaCompliance(key);
		boolean isGlobalCompliance = RvDUS.askedKeyIsGlobalCompliance(key);
		boolean isLocalization = RvDUS.askedKeyIsLocalization(key);
		if(isLocalization || isCriteriaCompliance || isGlobalCompliance) return valNoUnit;

		// The angle test comes first, so a key that is both angle and millimetre gets " °".
		boolean isMilli = RvDUS.askedKeyIsMilli(key);
		boolean isAngle = RvDUS.askedKeyIsAngle(key);

		if(isAngle) return valNoUnit + " °";
		else if(isMilli) return valNoUnit + " mm";
		else return valNoUnit + " m";
	}

	/**
	 * Null values become an empty string so export cells never hold "null".
	 */
	@Reflect
	public String getStringDACNoUnit(String key) {
		Object val = getValueDACNoUnit(key);
		if(val == null) return "";
		return String.valueOf(val);
	}

	@Reflect
	public String getStringUniqueRefDACNoUnit(String key) {
		Object val = getUniqueRefValueDACNoUnit(key);
		if(val == null) return "";
		return String.valueOf(val);
	}

	/**
	 * Returns null when no compliance manager exists, before any special key is handled. Numeric
	 * items must be Double: angles are converted from radians to degrees and rounded to three
	 * decimals, millimetre values are rounded and scaled to an integer, and other values are
	 * returned unrounded.
	 */
	@Reflect
	public Object getValueDACNoUnit(String key) {
		RvConfigurationManager complianceManager = getPositionComplianceManager();
		if(complianceManager == null) return null;
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(key);

		// Planeity and localization are answered from the element's own state, not from the
		// manager.
		if(request.fieldKey.equals("SURFACE_PLANEITY")) {
			return getSurfacePlaneityStatus();
		}
		if(request.fieldKey.equals("IF_LOCALIZED")) {
			switch(request.iSide) {
			case SIDE_FRONT:
				return isLocalizedString("1");
			case SIDE_BACK:
				return isLocalizedString("2");
			default:
				return isLocalizedString();
			}
		}

		// Compliance requests return labels instead of numbers.
		if(request.askFullCompliance) return (request.shortString) ? isAllCompliantShortStr(request.iSide) : isAllCompliantStr(request.iSide);
		if(request.askCompliance) return (request.shortString) ? isCompliantShortStr(key) : isCompliantStr(key);

		// String items are returned as stored.
		Object complianceItem = RvComplianceRequestDUS.getComplianceItem(complianceManager, request);
		if(complianceItem == null) return null;
		if(complianceItem instanceof String) return complianceItem;

		double val = (Double)complianceItem;
		double precision = 1000.0;

		// Example: 0.01 rad gives 0.5729... degrees, then 0.573.
		if(request.isAngle) {
			val *= (180.0/Math.PI);
			return new Double( Math.round(val *precision)/precision );
		} else {
			// Example: 0.0123456 m gives round(12.3456) = 12, then 12 × 1000 / 1000.0 = 12.0,
			// returned as the integer 12.
			if(request.milli) {
				return (new Integer((int)(1000L * Math.round(val*precision)/precision)));
			} else {
				return new Double(val);
			}			
		}
	}


	/**
	 * Full-compliance requests return a label from the coupled-aware status; other keys are
	 * routed, which is the identity here, and read through getValueDACNoUnit.
	 */
	@Reflect
	public Object getUniqueRefValueDACNoUnit(String key) {
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(key);

		if(request.askFullCompliance) {
			int isAllCompliant = isAllCompliant(/*bOnlyMe*/false);
			if(isAllCompliant == CRITERIA_NOT_COMPLIANT) return (request.shortString) ? CRITERIA_NOT_COMPLIANT_SHORTSTRING : CRITERIA_NOT_COMPLIANT_STRING;
			else if(isAllCompliant == CRITERIA_COMPLIANCE_UNKNOWN) return (request.shortString) ? CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING : CRITERIA_COMPLIANCE_UNKNOWN_STRING;
			else return (request.shortString) ? CRITERIA_COMPLIANT_SHORTSTRING : CRITERIA_COMPLIANT_STRING;
		}

		// A null route gives null.
		RvComplianceRequestDUS routedRequest = getRoutedRequest(request);
		return (routedRequest == null) ? null : getValueDACNoUnit(routedRequest.fullAskedKey);
	}

	/**
	 * Counts measured vertices only.
	 */
	@Override
	public int nbVertices() {
		return m_calculatedVertices.size();
	}

	public int selectedCalculatedVertexIndex() {
		return selectedVertexIndex();
	}

	public int globalVertexIndexToCalculatedVertexIndex(int globalVertexInd) {
		return globalVertexInd;
	}

	/**
	 * Returns the stored vertex object itself and ignores bInLocalSystem, so changing the result
	 * changes the element. It returns null when there are no vertices, and an out-of-range index
	 * throws.
	 */
	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		if(m_calculatedVertices.size() > 0) {
			return m_calculatedVertices.get(i);
		}
		return null;
	}

	public Points.Point3f calculatedVertex(int i) {
		return getCopyVertex(i, /*bInLocalSystem*/false);
	}

	/**
	 * Must run after any vertex change: distanceToSigned_raw, contains3_raw and intersects_raw
	 * read the polygon built here.
	 */
	@Override
	public void calculateInnerFields() {
		// Reset first, so an empty vertex list leaves no stale polygon.
		m_polyParam = null;

		if(!RvUtil.isNullOrEmpty(m_calculatedVertices)) {
			m_polyParam = new RvAlgoPolygonParameters(m_calculatedVertices, false);
			m_polyParamIndexedTriangles = m_polyParam.triangulate(false);
		}

		// The spatial index link is refreshed even when the polygon became null.
		updateModelOctreeLink(); //MAJ de la structure de données spatiales à chaque MAJ de la géométrie
	}

	/**
	 * Déplace un sommet d'un quadrilatère en conservant sa forme rectangulaire, le sommet opposé servant de pivot.
	 */
	public static void modifyQuadVertexCoordinates(List<Points.Point3f> quad, Points.Point3d newCoords, int vertexIndex, boolean bStayInQuadPlane){

		// Works only on a four-vertex list and changes its points in place; anything else is
		// ignored.
		if(quad == null || quad.size() != 4) return;

		Points.Point3f PPrevious = null;
		Points.Point3f PNext  = null;
		Points.Point3f P = null; 
		Points.Point3f Pivot = null;
		Points.Point3d Pproj = null;

		// Neighbours and the opposite corner (the pivot) are found modulo 4, e.g. vertex 0 has
		// next 1, pivot 2 and previous 3.
		int indNext = (vertexIndex + 1)%quad.size();
		int indPivot = (vertexIndex + 2)%quad.size();
		int indPrevious = (vertexIndex + 3)%quad.size();

		PPrevious = quad.get(indPrevious);
		PNext  = quad.get(indNext);
		P        = quad.get(vertexIndex); 
		Pivot    = quad.get(indPivot);

		// Edge directions from the moved vertex to its neighbours; zero-length edges fall back to
		// fixed axes so normalising never divides by zero.
		Vectors.Vector3f uPrevious = RvUtilGeom.vecteur(P, PPrevious);
		if(uPrevious.lengthSquared() != 0) {
			uPrevious.normalize();
		} else {
			uPrevious = new Vectors.Vector3f(1,0,0);
		}
		Vectors.Vector3f uNext     = RvUtilGeom.vecteur(P, PNext);
		if(uNext.lengthSquared() != 0) {
			uNext.normalize();
		} else {
			uNext = new Vectors.Vector3f(0,1,0);
		}
		// Plane normal of the quad, with a fixed fallback when the edges are parallel.
		Vectors.Vector3f n = RvUtilGeom.produitVectoriel(uPrevious, uNext);
		if(n.lengthSquared() != 0) {
			n.normalize();
		} else {
			n = new Vectors.Vector3f(0,0,1);
		}

		// In-plane mode projects the new position onto the quad plane through the pivot; otherwise
		// the new position is kept and the pivot is moved onto the parallel plane through it.
		if(bStayInQuadPlane) {
			Pproj = RvUtilGeom.projectionSurPlan(newCoords.x, newCoords.y, newCoords.z, Pivot.x, Pivot.y, Pivot.z, n.x, n.y, n.z, /*normalized*/false);
		} else {
			// The pivot is changed in the list here, but the P_Pivot computation below still uses
			// the Pivot variable read earlier.
			Pproj = newCoords;
			quad.get(indPivot).set(
					RvUtilGeom.projectionSurPlan(Pivot.x, Pivot.y, Pivot.z, newCoords.x, newCoords.y, newCoords.z, n.x, n.y, n.z, /*normalized*/false)
					);
		}
		quad.get(vertexIndex).set(Pproj);

		// Neighbours are placed along the old edge directions at the projected pivot offset,
		// keeping right angles: moving vertex 0 of the unit square (0,0,0),(1,0,0),(1,1,0),(0,1,0)
		// to (-1,-1,0) in-plane gives (-1,-1,0),(1,-1,0),(1,1,0),(-1,1,0).
		Vectors.Vector3d P_Pivot = RvUtilGeom.vecteur(Pproj, Pivot);
		double scaluPrevious = RvUtilGeom.produitScalaire(P_Pivot, uPrevious);
		double scaluNext     = RvUtilGeom.produitScalaire(P_Pivot, uNext);
		Points.Point3d newPPrevious = RvUtilGeom.additionne(Pproj, uPrevious, scaluPrevious);
		Points.Point3d newPNext     = RvUtilGeom.additionne(Pproj, uNext, scaluNext);
		quad.get(indPrevious).set(newPPrevious);
		quad.get(indNext).set(newPNext);
	}

	/**
	 * Add a vertex in a calculation buffer.
	 */
	protected void setCalculatedVertex(Points.Point3d pt, int i, boolean bCalculateInnerFields, boolean bRecalculateShape){
		// Null points are ignored.
		if(pt == null) return;

		setCalculatedVertex(pt.x, pt.y, pt.z, i, bCalculateInnerFields, bRecalculateShape);
	}

	/**
	 * Add a vertex in a calculation buffer.
	 */
	protected void setCalculatedVertex(Points.Point3f pt, int i, RvLocator locator, boolean bCalculateInnerFields, boolean bRecalculateShape){
		// The locator argument is not applied here; the coordinates are stored as given.
		if(pt == null) return;

		setCalculatedVertex(pt.x, pt.y, pt.z, i, bCalculateInnerFields, bRecalculateShape);
	}

	/**
	 * Add a vertex in a calculation buffer.
	 */
	protected void setCalculatedVertex(double x, double y, double z, int i, boolean bCalculateInnerFields, boolean bRecalculateShape){
		// ajout en fin de liste ou remplacement d'un sommet existant
		if(m_calculatedVertices.size() == i) {
			// An index equal to the current size appends; a smaller index changes the existing
			// point in place, and a larger one throws IndexOutOfBoundsException. Loaders pass
			// false for both flags and rebuild once at the end.
			m_calculatedVertices.add( new Points.Point3f((float)x, (float)y, (float)z));
		} else {
			m_calculatedVertices.get(i).set((float)x, (float)y, (float)z);
		}

		// The shape is marked obsolete on every change, whatever the flags say.
		makeShapeObsolete();

		if(bCalculateInnerFields)
			calculateInnerFields();

		if(bRecalculateShape)
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, /*dfltOut*/false);
	}

	/**
	 * Déformation d'un rectangle calculé: rotation autour du sommet opposé au sommet sélectionné, ou translation.
	 */
	protected boolean updateVertex_rectangle(RvEditContextManager editContextManager, 
			RvCartesianSystem cartesian, Points.Point3d pivot, Points.Point3d current, boolean bRotate) {

		// Drag helper: every call works from the vertices as they were at the start of the drag,
		// so repeated calls with the same mouse position give the same result. It neither rebuilds
		// inner fields nor fires events.
		boolean bSomethingWasDone = false;

		// Recuperer l'état initial
		RvConfigurationManager m_structureModificationManager = 
				(editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
		// Without an edit context manager holding a structure-modification manager, nothing
		// changes.
		if(m_structureModificationManager == null) return bSomethingWasDone;

		// Transposer sur le cartesian
		Points.Point3d pivotInCartesian   = cartesian.globalToLocal(pivot);
		// Example: pivot at local (0, 0, 5) and current at local (0.3, 0.1, 7) give the local
		// translation (0.3, 0.1, 0), so the drag stays in the frame's XY plane.
		Points.Point3d currentInCartesian = cartesian.globalToLocal(current);

		// translation dans le plan du cartésien
		Vectors.Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x - pivotInCartesian.x, currentInCartesian.y - pivotInCartesian.y, 0.0);

		// The snapshot is taken once per drag and stored in the edit context; the context must
		// hold an ArrayList under this key.
		@SuppressWarnings("unchecked")
		List<Points.Point3f> pivotCalculatedVertices = (ArrayList<Points.Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");

		// On the first call the current vertices are copied point by point, so later edits do not
		// change the snapshot.
		if(pivotCalculatedVertices == null) {
			pivotCalculatedVertices = new ArrayList<Points.Point3f>();
			m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
			for(Points.Point3f pt : m_calculatedVertices) {
				pivotCalculatedVertices.add( new Points.Point3f(pt) );
			}
		}

		// Rotation keeps the vertex opposite the selected one fixed; with no selected vertex
		// nothing changes.
		if(bRotate) {
			int selectedInd = selectedCalculatedVertexIndex();

			if(selectedInd != -1) {
				// The opposite corner of a four-vertex rectangle, e.g. 1 gives 3.
				int invariantInd = (selectedInd + 2)%4;

				List<Points.Point3f> vertices = 
						RvAlgoPolygon.applyRotation_Point3f(pivotCalculatedVertices, selectedInd, invariantInd, translation);

				if(vertices != null) {
					m_calculatedVertices = vertices;
					bSomethingWasDone = true;
				}
			}
		} else {
			// Translation moves every snapshot vertex by the same vector.
			List<Points.Point3f> vertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, translation);

			if(vertices != null) {
				m_calculatedVertices = vertices;
				bSomethingWasDone = true;
			}
		}

		return bSomethingWasDone;
	}

	/**
	 * Déformation d'un cercle calculé: déplacement du sommet sélectionné (avec Shift) ou translation de l'ensemble.
	 */
	protected boolean updateVertex_circle(RvEditContextManager editContextManager, 
			RvCartesianSystem cartesian, Points.Point3d pivot, Points.Point3d current) {

		// Same snapshot scheme as updateVertex_rectangle, and the selected vertex index is also
		// frozen at the start of the drag.
		boolean bSomethingWasDone = false;

		RvConfigurationManager m_structureModificationManager = 
				(editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
		if(m_structureModificationManager == null) return bSomethingWasDone;

		@SuppressWarnings("unchecked")
		List<Points.Point3f> pivotCalculatedVertices = (ArrayList<Points.Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
		// -1 until the first call stores the selected vertex.
		int pivotSelectedVertex = m_structureModificationManager.getInt("PIVOT SELECTED VERTEX", -1);

		if(pivotCalculatedVertices == null) {
			Rvlog.logger.debug("initializing pivot vertices");
			pivotCalculatedVertices = new ArrayList<Points.Point3f>();
			m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
			for(Points.Point3f pt : m_calculatedVertices) {
				pivotCalculatedVertices.add( new Points.Point3f(pt) );
			}
			// The selected vertex is converted to a side index, the identity here, before it is
			// stored.
			pivotSelectedVertex = globalVertexIndexToSideVertexIndex(this.selectedVertexIndex());
			m_structureModificationManager.setConfigurationItem("PIVOT SELECTED VERTEX", pivotSelectedVertex);
		}

		Points.Point3d pivotInCartesian   = cartesian.globalToLocal(pivot);
		Points.Point3d currentInCartesian = cartesian.globalToLocal(current);
		// Translation keeps only the in-plane part of the drag, as in updateVertex_rectangle.
		Vectors.Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x - pivotInCartesian.x, currentInCartesian.y - pivotInCartesian.y, 0.0);

		if(pivotSelectedVertex != -1) {
			Points.Point3f selectedVertex = pivotCalculatedVertices.get(pivotSelectedVertex);
			Points.Point3d newP = RvUtilGeom.additionne(selectedVertex.x, selectedVertex.y, selectedVertex.z, 
					translation.x, translation.y, translation.z);

			// With Shift held only the frozen selected vertex moves; otherwise every vertex is
			// shifted from the snapshot.
			if(editContextManager.getMouseEvent() != null && editContextManager.getMouseEvent().isShiftDown) {
				setCalculatedVertex(newP, pivotSelectedVertex, /*bCalculateInnerFields*/false, /*bRecalculateShape*/false);
			} else {
				// Replaces the list object, so references taken earlier no longer follow the
				// element.
				m_calculatedVertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vectors.Vector3f(translation));
			}

			bSomethingWasDone = true;
		}

		return bSomethingWasDone;
	}


	//------------------------------------------//
	//            PUBLIC INHERITED              //
	//------------------------------------------//

	public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG) {
	}


	/**
	 * Highlights the picked edge or face of a selected element while creating or in the default
	 * action type; with this class's getEdge and getFace, which return null, no highlight is
	 * added.
	 */
	public void addPickedElementSupportShapeIfNeeded(Group bg, RvCanvas3D canvas) {

		boolean isSelected = belongsToCurrentSelection();
		boolean isHovered = isHoveredOrBelongsToHoveredAssembly();

		if(isSelected == false) return;

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		RvEditMode.ActionType actionType = editContextManager.actionType;
		// The action type is read before the null test on editContextManager.
		if(editContextManager != null && editContextManager.createModeIsOn() == false && actionType != RvEditMode.ActionType.DEFAULT) return;

		RvPickElem pickElem = getSelectedBestElement();
		// Only picks made in the 3D scene are highlighted.
		if(pickElem != null && pickElem.containerType == RvPickElem.ContainerType.SCENE) {
			switch(pickElem.type) {
			case EDGE:
				if(getSelectedElements().getEdgeIndex() != -1) {
					Points.Point3f[] edge = getEdge(getSelectedElements().getEdgeIndex(), /*bInLocalSystem*/false);
					if(edge != null) {
						RvDEItemHelper.createLineAsLineArray(bg, edge[0], edge[1], getBasisColor(), "PICKED EDGE", /*bDrawSharpSegment*/false, /*lineWidth*/ 0.0f, 
								/*bInvertZ*/true, canvas, isSelected, isHovered, 
								/*forbiddenAreaActivated*/false,getBehaviorType(canvas.panel()) );
					}
				}
				break;
			case FACE:
				Rvlog.EclipseLog("face index = " + getSelectedElements().getFaceIndex());
				if(getSelectedElements().getFaceIndex() != -1) {
					List<Points.Point3f> face = getFace(getSelectedElements().getFaceIndex(), /*bInLocalSystem*/false);
					if(face != null) {
						RvDEItemHelper.createSurface(bg, face, getBasisColor(), "PICKED FACE", 
								/*bFilledFace*/false, /*bEnableCulling*/true, canvas, isSelected, isHovered, 
								/*forbiddenAreaActivated*/false, getBehaviorType(canvas.panel()));
					}
				}
				break;
			default:
				break;
			}
		}
	} 


	@Override
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) { return false; }


	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
		return false;
	}

	@Override
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
		return false;
	}


	/**
	 * A new shape manager whose branch group is filled by addShapeBG, which is empty in this
	 * class.
	 */
	@Override
	public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
		RvDEItemShapeManager mgrShapeBG = newShapeManager(canvas, shapeVersionId, overlayShapeVersionId, referenceElement);
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		addShapeBG(bg, canvas, mgrShapeBG);

		return mgrShapeBG;
	}

	/**
	 * Affiche les sommets calculés, les distances entre sommets et les coordonnées du sommet sélectionné.
	 */
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {

		// The colour for the selected vertex is computed once for all the circles below.
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent(); 
		Color colSelected = RvCanvas3D.getPointColor2D(
				RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);

		// Draws only for a selected element with at least two vertices.
		if(isSelected() && nbVertices() > 1) {
			List<Points.Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
			if(calculatedVerticesInCommonSys != null) {
				for(int i=0; i<calculatedVerticesInCommonSys.size(); i++) {
					// The selected vertex gets a 12-pixel circle and the others 6 pixels.
					if(i != selectedCalculatedVertexIndex()) {
						RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i),	6, canvas, draw,
								/*crFront*/getBasisColor(), colSelected, /*antiAliasing*/true, /*bVertexEdit*/true, RvDisplay3DManager.fillComposite);
					} else {
						RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i),	12, canvas, draw,
								/*crFront*/getBasisColor(), colSelected, /*antiAliasing*/true, /*bVertexEdit*/true, RvDisplay3DManager.fillCompositeSelected);
					}

					// segment de fermeture seulement pour un quadrilatère
					if(i < calculatedVerticesInCommonSys.size()-1 || calculatedVerticesInCommonSys.size() == 4) {
						RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(i), 
								calculatedVerticesInCommonSys.get((i+1)%m_calculatedVertices.size()),
								/*epsilon*/0.01, Color.white, canvas, draw);
					}				
				}

				// Coordinates are shown in the current coordinate system chosen in the selection
				// manager.
				if(selectedVertexIndex() != -1) {
					RvUtilJava2D.drawCoordinatesInfo(getCopyVertexInCommonSystem(selectedVertexIndex()), 
							null, 
							selectionManager.getCopyCurrentCoordinateSystem(), paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas, draw);
				}
			}
		}

		// The inherited overlay is drawn after, and so on top of, the vertices.
		super.drawOverlay(canvas, draw);
	}

	/**
	 * Affiche le point "seed" de la détection, hors panneau des éléments GC.
	 * C'est un point vert entouré de rouge.
	 * @param canvas
	 * @param draw
	 */
	protected void drawOverlaySeedPointIfRelevant(RvCanvas3D canvas, Graphics2D draw) {
		// The seed point is shown only for a selected element that has one.
		if (!isSelected())
			return;
		Points.Point3d seedPoint = getDetectionSeedPoint();
		if (seedPoint == null)
			return;
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
		int displayMode = displayContext.displayMode;
		// Hidden in the GC element panel.
		boolean bIsPanelDAC = displayContext.isElementGCPanel();
		if (bIsPanelDAC)
			return;
		// The seed is stored in data coordinates and converted to the common system for drawing.
		Points.Point3d Pcommun = IRvProject.data2Common(seedPoint, getRelatedProject());
		RvUtilJava2D.drawCircleVertex(Pcommun,
				6, canvas, draw,  Color.GREEN, Color.RED, /*antiAliasing*/true, /*bVertexEdit*/true,
				RvDisplay3DManager.fillComposite);
	}

	/**
	 * Affiche l'écart (en mm) entre un point calculé et son point théorique, si suffisamment visible à l'écran.
	 */
	public void drawOffsetOverlay(Points.Point3f calculatedP, Points.Point3f theoricP, 
			RvCartesianSystem theoricCartesian, RvCanvas3D canvas, Graphics2D draw, Color col) {

		// Both points are converted to the common system and then to screen pixels.
		Points.Point3d calculatedPinCommonSys = IRvProject.data2Common(calculatedP, getRelatedProject());
		Points.Point3d theoricPinCommonSys = IRvProject.data2Common(theoricP, getRelatedProject());
		Points.Point2d P1pix = canvas.get3DTo2DPoint(calculatedPinCommonSys.x, calculatedPinCommonSys.y, calculatedPinCommonSys.z);
		Points.Point2d P2pix = canvas.get3DTo2DPoint(theoricPinCommonSys.x, theoricPinCommonSys.y, theoricPinCommonSys.z);
		float distpix = (float)RvUtilGeom.distance(P1pix, P2pix);
		// Offsets shorter than 100 pixels on screen are not drawn.
		if(distpix < 100) {
			return;
		}

		RvUtilJava2D.drawSegment(theoricPinCommonSys.x, theoricPinCommonSys.y, theoricPinCommonSys.z, 
				calculatedPinCommonSys.x, calculatedPinCommonSys.y, calculatedPinCommonSys.z, 
				/*bSpecifiedLineWidth*/false, /*bDashedStyle*/true, 0.01, /*bDrawPointOnTop*/true, /*bDrawPointAtEnd*/true, 
				Color.white, Color.white, null, null, /*texP1*/null, /*texP2*/null, canvas, draw);

		// The label is the 3D distance rounded to the millimetre, e.g. 0.01234 m gives "12 mm".
		double distRound = Math.round( RvUtilGeom.distance(calculatedP, theoricP) * 1000.0)/ 1000.0F;
		String info = String.valueOf((int)(1000.0*distRound)) + " mm";
		Color colFill = java.awt.Color.WHITE;
		RvUtilJava2D.drawTextInfo(RvUtilGeom.centre(calculatedPinCommonSys,theoricPinCommonSys), info,
				/*logScaleInverse*/true, /*bConstrainsOnScreen*/true,
				colFill, col, /*xOffset*/0, /*yOffset*/0, /*placementIndex*/5, null, canvas, draw, /*applyLimitReplacement*/true);
	}


	/**
	 * Relit la description texte de l'élément (cf. getMyInnerDescription()).
	 */
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {

		// Locator names and coordinate mode may come after the VERTEX lines, so vertices are
		// collected first and converted in a second pass.
		String m_realP1LocatorName = "";
		String m_realP2LocatorName = "";
		String m_realP3LocatorName = "";
		String m_realP4LocatorName = "";
		m_calculatedVertices.clear();

		ArrayList<String[]> ptDescLst = new ArrayList<String[]>();
		String locname = "";
		String realPLocatorName;

		String defaultLocatorName = "";

		// Managers, locator list and workflow status start fresh, so tags missing from the lines
		// leave their defaults.
		m_theoricDataManager = new RvConfigurationManager();
		m_fitAlgoDataManager = new RvConfigurationManager();
		m_bestVisibleLocatorNames = null;
		m_workflowStatus = STATUS_UNCHECKED; //valeur par défaut (cas où aucune donnée n'est contenue dans la description).

		int ctr = 0;
		boolean bInProjectNativeSystem = false;

		// Lines have the form "TAG::data"; a line with no "::" or with more than one gets empty
		// data, and unknown tags such as "NB VERTICES" are ignored.
		for(String line : lines) {
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr;
			if(tmpSplit.length == 2) {
				dataStr = tmpSplit[1];
			} else {
				dataStr = "";
			}

			switch(tag) {
			case "VERTEX":
			{
				// Names still empty when a vertex is met take the first name read so far.
				if(m_realP1LocatorName.equals("")) {
					m_realP1LocatorName = defaultLocatorName;
				}
				if(m_realP2LocatorName.equals("")) {
					m_realP2LocatorName = defaultLocatorName;
				}
				if(m_realP3LocatorName.equals("")) {
					m_realP3LocatorName = defaultLocatorName;
				}
				if(m_realP4LocatorName.equals("")) {
					m_realP4LocatorName = defaultLocatorName;
				}

				// Coordinates are kept as text until the second pass.
				String[] strSplit = dataStr.trim().split(" ");
				ptDescLst.add(strSplit);

				ctr ++;
				break;
			}
			// REALPn and Pn tags fill the same name; the first name read becomes the default for
			// empty ones.
			case "REALP1 LOCATOR NAME":
			{
				m_realP1LocatorName = dataStr.trim();
				if(defaultLocatorName.equals("")) {
					defaultLocatorName = m_realP1LocatorName;
				}
				break;
			}
			case "REALP2 LOCATOR NAME":
			{
				m_realP2LocatorName = dataStr.trim();
				if(defaultLocatorName.equals("")) {
					defaultLocatorName = m_realP2LocatorName;
				}
				break;
			}
			case "REALP3 LOCATOR NAME":
			{
				m_realP3LocatorName = dataStr.trim();
				if(defaultLocatorName.equals("")) {
					defaultLocatorName = m_realP3LocatorName;
				}
				break;
			}
			case "REALP4 LOCATOR NAME":
			{
				m_realP4LocatorName = dataStr.trim();
				if(defaultLocatorName.equals("")) {
					defaultLocatorName = m_realP4LocatorName;
				}
				break;
			}
			case "P1 LOCATOR NAME":
			{
				m_realP1LocatorName = dataStr.trim();
				if(defaultLocatorName.equals("")) {
					defaultLocatorName = m_realP1LocatorName;
				}
				break;
			}
			case "P2 LOCATOR NAME":
			{
				m_realP2LocatorName = dataStr.trim();
				if(defaultLocatorName.equals("")) {
					defaultLocatorName = m_realP2LocatorName;
				}
				break;
			}
			case "P3 LOCATOR NAME":
			{
				m_realP3LocatorName = dataStr.trim();
				if(defaultLocatorName.equals("")) {
					defaultLocatorName = m_realP3LocatorName;
				}
				break;
			}
			case "P4 LOCATOR NAME":
			{
				m_realP4LocatorName = dataStr.trim();
				if(defaultLocatorName.equals("")) {
					defaultLocatorName = m_realP4LocatorName;
				}
				break;
			}
			// "1" means vertices are already in the project's native system and skip locator
			// conversion.
			case "COORD NATIVE":
			{
				bInProjectNativeSystem = ("1".equals(dataStr.trim()));
				break;
			}
			// Entries are "key#value"; anything after a second "#" is dropped, and a missing value
			// is stored as an empty string.
			case "THEORIC":
			{
				String[] strSplit = dataStr.trim().split("#");
				if(m_theoricDataManager == null) {
					m_theoricDataManager = new RvConfigurationManager();
				}
				if(strSplit.length > 1) {
					m_theoricDataManager.setConfigurationItem(strSplit[0].trim(), strSplit[1].trim());
				} else {
					m_theoricDataManager.setConfigurationItem(strSplit[0].trim(), "");
				}
				break;
			}
			case "FITALGO_MGR":
			{
				String[] strSplit = dataStr.trim().split("#");
				if(m_fitAlgoDataManager == null) {
					m_fitAlgoDataManager = new RvConfigurationManager();
				}
				if(strSplit.length > 1) {
					m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(), strSplit[1].trim());
				} else {
					m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(), "");
				}
				break;
			}
			// "none" entries are skipped, so "VISIBLE_LOCATORS:: none" gives an empty list rather
			// than null.
			case "VISIBLE_LOCATORS":
			{
				String[] strSplit = dataStr.trim().split("#");
				m_bestVisibleLocatorNames = new ArrayList<String>();
				for(String s : strSplit) {
					if(!s.equalsIgnoreCase("none")) {
						m_bestVisibleLocatorNames.add(s);
					}
				}
				break;
			}
			// The value must be an integer; "1" means real data, anything else no real data.
			case "REAL":
			{
				if(Integer.parseInt(dataStr.trim()) == 1) {
					m_realDataAvailable = true;
				} else {
					m_realDataAvailable = false;
				}
				break;
			}
			// The trimmed status replaces the default set above.
			case "WF_STATUS":
			{
				m_workflowStatus = dataStr.trim();
				break;
			}
			case "VISIBILITY_OPTIM_CALCULATED" :
			{
				if(Integer.parseInt(dataStr.trim()) == 1) {
					m_bVisibilityOptimizationCalculated = true;
				} else {
					m_bVisibilityOptimizationCalculated = false;
				}
				break;
			}
			// Used directly as an array index later, so it must be 0, 1 or 2.
			case "SURFACE_PLANEITY_STATUS_INDEX":
			{
				m_surfacePlaneityStatusIndex = Integer.parseInt(dataStr.trim());
				break;
			}
			} 
		}

		// après la lecture de tous les tags (noms de localisateurs, COORD NATIVE)
		ctr = 0;
		// Vertex order decides which locator name applies: the first four vertices use P1 to P4,
		// later ones use none.
		for(String[] desc : ptDescLst) {
			Points.Point3d pt = new Points.Point3d();
			// Each description is read as coordinates in its own system into pt.
			RvIoBinaryRV3D.readCoordinatesRealToMotor(desc, /*offset*/0, /*locator*/null, pt);

			realPLocatorName = "";
			switch(ctr) {
			case 0:
				realPLocatorName = m_realP1LocatorName;
				break;
			case 1:
				realPLocatorName = m_realP2LocatorName;
				break;
			case 2:
				realPLocatorName = m_realP3LocatorName;
				break;
			case 3:
				realPLocatorName = m_realP4LocatorName;
				break;
			}

			locname = realPLocatorName;
			// Native coordinates, or vertices without a locator name, are stored as read.
			if(bInProjectNativeSystem || locname == null || locname.equals("")) {
				setCalculatedVertex(new Points.Point3d(pt), ctr, false, false);
			} else {
				// coordonnées relatives au localisateur => passage en absolu
				RvLocator locator = null;
				// An unknown locator or missing site structure leaves the coordinates as read.
				if(siteStructure != null) {
					locator = siteStructure.getLocator(locname);
				}

				pt = new Points.Point3d(pt);
				if(locator != null) {
					locator.toAbsoluteCoordinates(pt);
				} 

				setCalculatedVertex(pt, ctr, false, false);
			}
			ctr ++;
		}

		// The element is marked complete without rebuilding inner fields here.
		setFullyCreated(true);
	}

	/**
	 * Writes the tagged lines read by instantiateInnerFieldsWithThisDescription; coordinates are
	 * always native, so no locator names are needed.
	 */
	@Override
	public List<String> getMyInnerDescription() {

		List<String> lines = new ArrayList<String>();

		// This makes the reader store vertices as written.
		lines.add("COORD NATIVE:: 1");

		lines.add("NB VERTICES:: " + m_calculatedVertices.size());
		for(int i=0; i<m_calculatedVertices.size(); i++) {
			// Coordinates are written with 6 decimals.
			lines.add("VERTEX:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(this.calculatedVertex(i), 6));
		}

		// Values go through String.valueOf, so non-string entries come back as strings.
		if(m_theoricDataManager != null) {
			for(int i=0; i<m_theoricDataManager.nbConfigurationItems(); i++) {
				String key = (String)m_theoricDataManager.configurationItemKey(i);
				String val = String.valueOf(m_theoricDataManager.getConfigurationItem(key));
				lines.add("THEORIC:: " + key + "#" + val);			
			}
		}

		if(m_fitAlgoDataManager != null) {
			for(int i=0; i<m_fitAlgoDataManager.nbConfigurationItems(); i++) {
				String key = (String)m_fitAlgoDataManager.configurationItemKey(i);
				String val = String.valueOf(m_fitAlgoDataManager.getConfigurationItem(key));
				lines.add("FITALGO_MGR:: " + key + "#" + val);	
			}
		}

		// Names are joined with "#", and an empty list is written as "none".
		if(m_bestVisibleLocatorNames != null && m_bestVisibleLocatorNames.size() > 0) {
			String s = m_bestVisibleLocatorNames.get(0);
			for(int i=1; i<m_bestVisibleLocatorNames.size(); i++) {
				s += ("#" + m_bestVisibleLocatorNames.get(i));
			}
			lines.add("VISIBLE_LOCATORS:: "+ s);
		} else {
			lines.add("VISIBLE_LOCATORS:: none");
		}

		// "REAL" and "VISIBILITY_OPTIM_CALCULATED" are written only when true.
		if(m_realDataAvailable) {
			lines.add("REAL:: 1");
		}

		// A null status is written as the text "null".
		lines.add("WF_STATUS:: " + m_workflowStatus);

		if(m_bVisibilityOptimizationCalculated) {
			lines.add("VISIBILITY_OPTIM_CALCULATED:: 1");
		}

		lines.add("SURFACE_PLANEITY_STATUS_INDEX:: "+ m_surfacePlaneityStatusIndex);

		return lines;
	}

	/**
	 * Ghost mode is not expected for these elements and is turned off with a debug log.
	 */
	@Override
	public void resumeGhostMode() {
		if(ghostMode()) {
			Rvlog.logger.debug("SUSPICIEUX!!!");
			setGhostMode(false);
		}
	}

	/**
	 * A cloud point is needed unless a manipulator is active.
	 */
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		if(editContextManager != null && editContextManager.isSomeManipulatorActive()) {
			return false;
		}
		return true;
	}

	@Override
	public void setInsertVertexMode(boolean val) {
	}

	/**
	 * Distance to the measured polygon, or positive infinity when there is none or it is not
	 * valid.
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		if(m_polyParam != null && m_polyParam.isValid()) {
			return m_polyParam.distanceTo(x, y, z);
		}
		return Double.POSITIVE_INFINITY;
	}

	/**
	 * The eye position is ignored; the surface is the measured vertices.
	 */
	@Override
	public List<Points.Point3d> getUtilSurface(Points.Point3d eye) {
		ArrayList<Points.Point3d> utilSurface = new ArrayList<Points.Point3d>();
		for(Points.Point3f P : m_calculatedVertices) {
			utilSurface.add(new Points.Point3d(P));
		}
		return utilSurface;
	}

	/**
	 * True when contains3_raw reports any overlap, which here means PARTIALLY.
	 */
	@Override
	public boolean intersects_raw(RvBoundingBox BB) {
		IRvRegion.IntersectState state = contains3_raw(BB);
		if(state == IRvRegion.IntersectState.INCLUDED || state == IRvRegion.IntersectState.PARTIALLY) {
			return true;
		}
		return false;
	}

	/**
	 * Never answers INCLUDED: a box overlapping or holding the polygon gives PARTIALLY, anything
	 * else EXCLUDED.
	 */
	@Override
	public IRvRegion.IntersectState contains3_raw(RvBoundingBox bb) {
		if(m_polyParam != null && m_polyParam.isValid()) {
			// The triangle list from calculateInnerFields is passed along with the polygon.
			IRvRegion.IntersectState doesTheBBcontainThePoly = bb.contains3(m_polyParam, m_polyParamIndexedTriangles, null);
			if(doesTheBBcontainThePoly == IRvRegion.IntersectState.INCLUDED || doesTheBBcontainThePoly == IRvRegion.IntersectState.PARTIALLY) {
				return IRvRegion.IntersectState.PARTIALLY;
			}
		}
		return IRvRegion.IntersectState.EXCLUDED;
	}

	/**
	 * A point within 1e-3 of the shape counts as inside.
	 */
	@Override
	public boolean contains_raw(double x, double y, double z) {
		if(distanceTo_raw(x, y, z) < 1.0e-3) {
			return true;
		}
		return false;
	}

	@Override
	public String contextDependentType() {
		return type();
	}

	@Override
	public String type() {
		return "Element GC";
	}

	/**
	 * Aborting clears measured geometry, and the false return is passed to the caller.
	 */
	@Override
	public boolean abortFullCreation() {
		resetRealData_DUM();
		return false;
	}

	/**
	 * le quad est à 4 points en 3D
	 */
	@Override
	public int nbPoints3DHR() {
		return 4;
	}

	/**
	 * le quad est formé de 2 triangles
	 */
	@Override
	public int nbTriangles3DHR() { return 2; }

	/**
	 * le quad est à 4 points en 3D
	 */
	@Override
	public int nbPoints3DInShape() { return 4; }

	/**
	 * le quad est formé de 2 triangles
	 */
	@Override
	public int nbTriangles3DInShape() { return 2; }

	/**
	 * Defined only for four vertices: the sum of the four edges including the closing one, e.g. a
	 * 2 × 1 rectangle gives 6. Other counts give 0.
	 */
	public double perimeter() {
		if(m_calculatedVertices != null && m_calculatedVertices.size() == 4) {
			double perimeter = 0.0; //m
			Points.Point3f P1, P2;
			for(int i=0; i<4; i++) {
				P1 = m_calculatedVertices.get(i);
				P2 = m_calculatedVertices.get((i+1)%4);
				perimeter += RvUtilGeom.distance(P1, P2);
			}
			return perimeter;
		}
		return 0.0;
	}

	/**
	 * Zero rather than -1 when the element is not a quad.
	 */
	public double area() {
		if(m_calculatedVertices != null && m_calculatedVertices.size() == 4) {
			return areaUV_raw();
		}
		return 0.0;
	}

	/**
	 * Takes the rectangle as edge 0-1 times edge 1-2, e.g. 2 × 1 gives 2; -1 when there are not
	 * four vertices.
	 */
	@Override
	public double areaUV_raw() {
		if(m_calculatedVertices != null && m_calculatedVertices.size() == 4) {
			double L1 = RvUtilGeom.distance(m_calculatedVertices.get(0), m_calculatedVertices.get(1));
			double L2 = RvUtilGeom.distance(m_calculatedVertices.get(1), m_calculatedVertices.get(2));
			return L1*L2;
		}
		return -1.0;
	}


	/**
	 * The name, with an optional string argument, is resolved by reflection through the method
	 * handler.
	 */
	@Override
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	/**
	 * Null attributes become an empty string.
	 */
	@Override
	public String getAttributeString(String methodNameWithPossibleStringArgument) {
		Object attrib = getAttribute(methodNameWithPossibleStringArgument);
		if (attrib == null)
			return "";
		else
			return attrib.toString();
	}

	/** 
	 * Centre du quad (milieu de la diagonale 0-2)
	 */
	@Override
	public Points.Point3f getCenter(){
		if(m_calculatedVertices == null) return null;
		if(m_calculatedVertices.size() < 4) return null;
		return new Points.Point3f(RvUtilGeom.centre(m_calculatedVertices.get(0), m_calculatedVertices.get(2)));
	}

	/**
	 * Snaps picks to the closed outline of the measured vertices in the common system.
	 */
	@Override
	public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
		if(m_calculatedVertices == null) return false;
		List<Points.Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
		return pickedPointMgr.magnetizeOnLine(calculatedVerticesInCommonSys, /*bClosedSurface*/true);
	}


	//------------------------------------------//
	//        Implémentation INTERFACE          //
	//------------------------------------------// 

	@Override
	public void acknowledgeStructureModificationDone() {
		// Manipulators are cleared before the inherited acknowledgement runs.
		RvManipulatorManager.getInstance().clear();
		super.acknowledgeStructureModificationDone();
	}


	//--------------------------------------------//
	//        Implémentation PROTECTED            //
	//--------------------------------------------//

	/**
	 * Export binaire des données réelles et théoriques, et copie éventuelle des fichiers attachés.
	 */
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			// Field order must match readBinarySpecificData exactly. An exception is only logged
			// and leaves the stream partly written, after which the attached-data copy below still
			// runs.
			DataOutputStream dataOut = params.getDataOut();
			// noms de localisateurs P1-P4 (vides)
			dataOut.writeUTF("");
			// Four empty locator names keep the header layout; newer readers then treat vertices
			// as having no locator.
			dataOut.writeUTF("");
			dataOut.writeUTF("");
			dataOut.writeUTF("");

			//export vertices
			int nbCalcV = (m_calculatedVertices != null) ? m_calculatedVertices.size() : 0;
			// The count comes first so the reader knows how many vertices follow.
			dataOut.writeInt(nbCalcV);
			for(int i=0; i<nbCalcV; i++) {
				Points.Point3f p = calculatedVertex(i);
				RvLocator locator = null;
				RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, locator, dataOut);
			}

			//export d'un eventuel theoric data manager.
			dataOut.writeBoolean(m_theoricDataManager != null);
			if(m_theoricDataManager != null) {
				dataOut.writeInt(m_theoricDataManager.nbConfigurationItems());
				// The count written above must equal the number of entries in the iterable set,
				// because the reader reads exactly that many.
				Set<Map.Entry<Object, Object>> set = m_theoricDataManager.getiterableSet();
				for(Map.Entry<Object, Object> entry : set) {
					String key = (String)entry.getKey();
					String val = String.valueOf(entry.getValue());
					dataOut.writeUTF(key + "#" + val);
				}
			}

			// pas de liste de noms d'images associées
			dataOut.writeBoolean(false);

			//export d'un eventuel fit algo manager
			dataOut.writeBoolean(m_fitAlgoDataManager != null);
			if(m_fitAlgoDataManager != null) {
				dataOut.writeInt(m_fitAlgoDataManager.nbConfigurationItems());
				Set<Map.Entry<Object, Object>> set = m_fitAlgoDataManager.getiterableSet();
				for(Map.Entry<Object, Object> entry : set) {
					String key = (String)entry.getKey();
					String val = String.valueOf(entry.getValue());
					dataOut.writeUTF(key + "#" + val);
				}
			}

			//export de la liste des locators visibles
			dataOut.writeInt(m_bestVisibleLocatorNames != null ? m_bestVisibleLocatorNames.size() : 0); 
			// The count was written just before, even when it is 0.
			if(m_bestVisibleLocatorNames != null && m_bestVisibleLocatorNames.size() > 0) {
				for(String s : m_bestVisibleLocatorNames) {
					dataOut.writeUTF(s);
				}
			}

			// The status is written as "" when null so writeUTF never receives null.
			dataOut.writeBoolean(m_realDataAvailable);
			dataOut.writeUTF((m_workflowStatus != null) ? m_workflowStatus : "");
			dataOut.writeBoolean(m_bVisibilityOptimizationCalculated);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}

		// cela concerne tous les fichiers attachés 
		if(params.isCopyAttachedData() && params.getOutputDirectory() != null) {
			// Copies <DE directory>/<id> to <output>/<id> only when asked and when the source
			// folder exists; a failed copy is logged.
			String DEDirectory = m_project.getDE().DEDirectory();
			String dataDirectory = DEDirectory + "/" + id();
			File srcDir = new File(dataDirectory);
			if(srcDir.exists() && srcDir.isDirectory()) {
				File destDir = params.getOutputDirectory().resolve(String.valueOf(id())).toFile();
				try {
					FileUtils.copyDirectory(srcDir, destDir);
				} catch (Exception e) {
					Rvlog.logger.error("Unable to copy directory "+srcDir+" to "+destDir);
				}
			}
		}
	}

	/**
	 * Lecture binaire, symétrique de writeBinarySpecificData().
	 */
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		// A null version is read as "v1.0"; the comparison below is lower-case, so "V1.1" matches
		// "v1.1".
		String versionName = ((versionId != null) ? versionId : "V1.0").trim().toLowerCase();
		String defaultLocatorName = "";

		// State is reset first, so values present in the stream replace it and absent ones keep
		// their defaults.
		m_theoricDataManager = new RvConfigurationManager();
		m_fitAlgoDataManager = new RvConfigurationManager();
		m_bestVisibleLocatorNames = null;
		m_workflowStatus = STATUS_UNCHECKED; //valeur par défaut (cas où aucune donnée n'est contenue dans la description).
		m_calculatedVertices = new ArrayList<Points.Point3f>();

		// Needed only to resolve the locators of old-format vertices.
		RvSiteStructure siteStructure = (getRelatedProject() != null) ? getRelatedProject().getRelatedSiteStructure() : null;

		try {
			String m_realP1LocatorName = dis.readUTF();
			// The default becomes the first non-empty name, because assigning an empty name keeps
			// it empty for the next check.
			if(defaultLocatorName.equals("") && m_realP1LocatorName != null) {
				defaultLocatorName = m_realP1LocatorName;
			}

			String m_realP2LocatorName = dis.readUTF();
			if(defaultLocatorName.equals("") && m_realP2LocatorName != null) {
				defaultLocatorName = m_realP2LocatorName;
			}

			String m_realP3LocatorName = dis.readUTF();
			if(defaultLocatorName.equals("") && m_realP3LocatorName != null) {
				defaultLocatorName = m_realP3LocatorName;
			}

			String m_realP4LocatorName = dis.readUTF();
			if(defaultLocatorName.equals("") && m_realP4LocatorName != null) {
				defaultLocatorName = m_realP4LocatorName;
			}

			// Empty names take the default so every old-format vertex has a locator.
			if(m_realP1LocatorName.equals("")) {
				m_realP1LocatorName = defaultLocatorName;
			}
			if(m_realP2LocatorName.equals("")) {
				m_realP2LocatorName = defaultLocatorName;
			}
			if(m_realP3LocatorName.equals("")) {
				m_realP3LocatorName = defaultLocatorName;
			}
			if(m_realP4LocatorName.equals("")) {
				m_realP4LocatorName = defaultLocatorName;
			}

			// Must match the count written by writeBinarySpecificData.
			int nbVertices = dis.readInt();

			Points.Point3f P;
			String realPLocatorName;
			for(int i=0; i<nbVertices; i++) {
				P = new Points.Point3f();

				RvLocator locator = null;
				// Only versions v1.0 to v1.2 store vertices relative to per-vertex locators; later
				// versions store them without one.
				switch(versionName) {
				case "v1.0":
				case "v1.1":
				case "v1.2": { // anciennes versions: coordonnées relatives au localisateur du sommet
					realPLocatorName = "";
					switch(i) {
					case 0:
						realPLocatorName = m_realP1LocatorName;
						break;
					case 1:
						realPLocatorName = m_realP2LocatorName;
						break;
					case 2:
						realPLocatorName = m_realP3LocatorName;
						break;
					case 3:
						realPLocatorName = m_realP4LocatorName;
						break;
					}
					locator = (siteStructure != null) ?  siteStructure.getLocator(realPLocatorName) : null;
					break;
				}
				// Later versions read coordinates without a locator.
				default:
					locator = null;
					break;
				}

				// The locator is passed to the coordinate reader, which does the conversion;
				// setCalculatedVertex then stores the result as is.
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, locator, P);
				setCalculatedVertex(P, i, locator, /*bCalculateInnerFields*/false, /*bRecalculateShape*/false);
			}


			//import theoric data manager
			if(dis.readBoolean()) {
				// Entries are "key#value", as in the text loader.
				m_theoricDataManager = new RvConfigurationManager();
				String[] strSplit;
				int ctr = dis.readInt();
				for(int i=0; i<ctr; i++) {
					strSplit = dis.readUTF().trim().split("#");
					if(strSplit.length > 1) {
						m_theoricDataManager.setConfigurationItem(strSplit[0].trim(), strSplit[1].trim());
					} else {
						m_theoricDataManager.setConfigurationItem(strSplit[0].trim(), "");
					}
				}

			}

			// liste de noms ignorée
			if(dis.readBoolean()) {
				// This list is read only to advance the stream.
				int ctr = dis.readInt();
				for(int i=0; i<ctr; i++) {
					dis.readUTF();
				}
			}

			//import fit algo manager
			if(dis.readBoolean()) {
				m_fitAlgoDataManager = new RvConfigurationManager();
				String[] strSplit;
				int ctr = dis.readInt();
				for(int i=0; i<ctr; i++) {
					strSplit = dis.readUTF().trim().split("#");
					if(strSplit.length > 1) {
						m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(), strSplit[1].trim());
					} else {
						m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(), "");
					}
				}
			}

			//import de la liste des locators associés
			int ctr = dis.readInt();
			// No names leaves the list null, so processTheoricData_DUM computes it again.
			if(ctr > 0) {
				m_bestVisibleLocatorNames = new ArrayList<String>();
				for(int i=0; i<ctr; i++) {
					m_bestVisibleLocatorNames.add(dis.readUTF());
				}
			}

			// The last three fields follow the locator list in the same order as they were
			// written.
			m_realDataAvailable = dis.readBoolean();
			m_workflowStatus = dis.readUTF();
			m_bVisibilityOptimizationCalculated = dis.readBoolean();

			setFullyCreated(true);
			return true;
		} catch(Exception e) {
			// Any read failure returns false after a debug log; fields read so far stay set.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Dans les vues des éléments GC, seul l'élément sélectionné est affiché.
	 */
	@Override
	public boolean checkIfShouldBeDisplayed(RvPanel panel) {

		// In the two GC element views only the item selected in the GC frame is shown; other
		// panels use the inherited rule.
		if("ELEMENTS_GC_3D_VIEW".equals(panel.customKey()) || "ELEMENT_GC_PANEL".equals(panel.customKey())) {
			RvElementGCFrame frame = RvElementGCFrame.getCurrent();
			RvElementGCItem selectedItem = frame.getSelectedItem();
			if(selectedItem == this) {
				return true;
			} else {
				return false;
			}
		}

		return super.checkIfShouldBeDisplayed(panel);
	}



	//--------------------------------------------//
	//           Méthodes de labélisation         //
	//--------------------------------------------//

	public double getEcartZ(Points.Point3d P, int iSide) {
		// Local Z of P in the measured frame, or positive infinity without one; the side is
		// ignored.
		if(m_calculatedCartesian == null) return Double.POSITIVE_INFINITY;
		return m_calculatedCartesian.getLocalZ(P.x, P.y, P.z);
	}



	/**
	 * Extra properties exposed through getValue and setValueDirect; only LOCAL_GEN can be written.
	 */
	public enum GCProperty implements IProperty
	{
		/**
		 * Each constant carries the field type that property editors use to display it.
		 */
		CENTER(TypeField.POSITION3),
		CENTER_ACTUAL(TypeField.POSITION3),
		DIMENSIONS(TypeField.DISPLACEMENT2_LITERAL),
		PERIMETER(TypeField.LENGTH),
		AREAUV(TypeField.SURFACE),
		LOCAL_GEN(TypeField.STRING);


		//-----------------
		//   VARIABLES
		//-----------------
		private TypeField m_typeField;


		//-------------------
		// PRIVATE METHODS
		//-------------------
		private GCProperty(TypeField typeField) { m_typeField = typeField; }


		//-------------------
		// PUBLIC  METHODS
		//-------------------
		@Override
		public TypeField getTypeField() { return m_typeField; }
	}


	//------------------------------------------//
	//   statuts possibles pour les éléments    //
	//------------------------------------------//
	public String getSurfacePlaneityStatus() {
		// Direct index into the label list, so the index must be 0, 1 or 2.
		return surfacePlaneityStatusList[m_surfacePlaneityStatusIndex];
	}

	public void setSurfacePlaneityStatusIndex_DUM(int ind) {
		// Wraps with modulo 3, so 3 gives 0 and 4 gives 1.
		m_surfacePlaneityStatusIndex = ind % surfacePlaneityStatusList.length;
	}

	
	@Override
	public Object invoke(String methodName, String... params){
		// Dispatches known names directly and passes anything else to the inherited invoke.
		switch(methodName) {
		case "voile":
			return voile();
		case "detailedFamily":
			return detailedFamily();
		case "typeGC":
			return typeGC();
		case "localGEN":
			return localGEN(); 
		case "position":
			return position();
		case "equipment":
			return equipment();
		case "cotraitant":
			return cotraitant();
		case "workflowStatus":
			return workflowStatus();
		
		case "getUniqueRefWorkflowStatus":
			return getUniqueRefWorkflowStatus();
		case "getUniqueRefComments":
			return getUniqueRefComments();
		case "getUniqueRefUpdateDateRP":
			return getUniqueRefUpdateDateRP();
		case "getUniqueRefUpdateDateP":
			return getUniqueRefUpdateDateP();
		case "getUniqueRefLocalGEN":
			return getUniqueRefLocalGEN();
		case "getEnhancedDetailedFamily":
			return getEnhancedDetailedFamily();			
		// params must contain at least one entry here.
		case "concatenateCoupled":
			return concatenateCoupled(params[0]);
		
		case "isLocalizedString":
			if(params.length == 1) {
				return isLocalizedString(params[0]);
			} else {
				return isLocalizedString();
			}
		// Both names, with or without a side argument, reach the same getter.
		case "sourceLocatorName","getSourceLocatorName":
			if(params.length == 1) {
				return sourceLocatorName(params[0]);
			} else {
				return sourceLocatorName();
			}

		// With the wrong number of arguments these break out of the switch and fall through to the
		// inherited invoke.
		case "getStringDAC":
			if(params.length == 1) {
				return getStringDAC(params[0]);
			}
			break;
		case "getStringUniqueRefDACNoUnit":
			if(params.length == 1) {
				return getStringUniqueRefDACNoUnit(params[0]);
			}
			break;	
		case "getUniqueRefValueDACNoUnit":
			if(params.length == 1) {
				return getUniqueRefValueDACNoUnit(params[0]);
			}
			break;
		case "fitAlgoStructureComplianceFlag":
			return fitAlgoStructureComplianceFlag();
		case "fitAlgoStructureComplianceFlagStr":
			return fitAlgoStructureComplianceFlagStr();
		case "realDataCreationMode":
			return realDataCreationMode();
		case "realDataCreationModeStr":
			return realDataCreationModeStr();
		case "type":
			return type();
		case "contextDependentType":
			return contextDependentType();
		case "getSurfacePlaneityStatus":
			return  getSurfacePlaneityStatus();
		
		}

		// Names not handled above go to the inherited invoke.
		return super.invoke(methodName, params);
	}
	
	private Object concatenateCoupled(String key) {
		// Combines this element's value with the coupled element's value into one "'a | b" export
		// string.
		RvElementGCItem coupled = RvDUS.getCoupledElement(this);
		Object res1 = getUniqueRefValueDACNoUnit(key);
		Object res2 = (coupled != null) ? coupled.getUniqueRefValueDACNoUnit(key) : null;
		// Null only when both values are null; a single missing side is shown as "NA".
		if(res1 == null && res2 == null) {
			return res1;
		}
		if(res1 == null) {
			res1 = "NA";
		}
		if(res2==null) {
			res2 = "NA";
		}
		// format numérique indépendant de la locale (3 décimales)
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ROOT);
		// Doubles get exactly three decimals in a locale-independent format, e.g. 0.5 gives
		// "0.500".
		nf.setMinimumFractionDigits(3);
		nf.setMaximumFractionDigits(3);
		String formatted1 = (res1 instanceof Double) ? nf.format(res1) : res1.toString();
		String formatted2 = (res2 instanceof Double) ? nf.format(res2) : res2.toString();
		String result;
		// When the coupled element is a sleeve on the P side its value comes first; otherwise this
		// element's comes first. The leading apostrophe makes writeCellXLS store the result as
		// text, e.g. "'0.500 | NA".
		if(coupled instanceof RvSleeveItem && ((RvSleeveItem)coupled).isSideP() ) {
			result =  "'"+formatted2+" | "+formatted1;
		} else {
			result =  "'"+formatted1+" | "+formatted2;
		}
		
		return result;
	}

	/**
	 * Uses Date.toString, so the text follows the default format of java.util.Date.
	 */
	public String getDateStringForExport(Date d) {
		return d.toString();
	}

	/**
	 * Date courante si des données réelles sont disponibles, sinon null.
	 */
	public Date getUniqueRefUpdateDateP() {
		return realDataAvailable() ? new Date() : null;
	}

	/**
	 * Null in this class.
	 */
	public Date getUniqueRefUpdateDateRP() {
		return null; 
	}

	/**
	 * False in this class.
	 */
	public boolean fitToPointCloud() {
		return false;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// GC properties are added after the inherited ones.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(GCProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop) {
		// Properties that are not GC properties are passed to the superclass.
		GCProperty propBox = prop.as(GCProperty.class);
		if(propBox == null) {
			return super.getValue(prop);
		}
		switch(propBox) {
		case CENTER:
			return getTheoricCenter();
		case CENTER_ACTUAL:
			return getActualCenter();
		// Dimensions are the theoretical U and V lengths, with 0 as the third value.
		case DIMENSIONS:
			return new Points.Point3d(theoricLengthU(), theoricLengthV(), 0.0);
		// Perimeter and area are wrapped as measurements in the pivot units.
		case PERIMETER:
			return new RvMeasurement<>(UnitOfLength.PIVOT, perimeter());
		case AREAUV:
			return new RvMeasurement<>(UnitOfSurface.PIVOT, area());
		case LOCAL_GEN:
			return localGEN();
		default:
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
			return null;
		}
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		// Computed properties refuse writes and return false; only LOCAL_GEN is stored, through
		// metadata.
		GCProperty propBox = prop.as(GCProperty.class);
		if(propBox == null) {
			return super.setValueDirect(prop, newValue, bFireEvents);
		}
		// The switch covers every constant; the default branch only logs.
		switch(propBox) {
		case CENTER:
		case CENTER_ACTUAL:
		case DIMENSIONS:
		case PERIMETER:
		case AREAUV:
			return false;
		case LOCAL_GEN:
			setLocalGEN((String)newValue, bFireEvents);
			return true;
		default:
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
			return false;
		}
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		// Only 3D canvases are checked for the GC element panel.
		Component component = e.component();
		if(component instanceof RvCanvas3D) {
			RvCanvas3D c = (RvCanvas3D)component;
			RvElementGCPanelContext displayContext = new RvElementGCPanelContext(c);
			// pas de menu contextuel dans le panneau des éléments GC
			if(displayContext.isElementGCPanel()) {
				// No context menu is offered in the GC element panel.
				return null;
			}
		}
		return super.getContextualMenuItems(e);
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture,
			int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		// No mesh in this class, matching canProvideMesh returning false.
		return null;
	}

	@Override
	public boolean canProvideMesh() {
		return false;
	}

	/**
	 * No support shape in this class.
	 */
	public RvDEItem getSupportShape() {
		return null;
	}

	@Override
	public Points.Point3f[] getEdge(int index, boolean bInLocalSystem) {
		return null;
	}

	@Override
	public ArrayList<Points.Point3f> getFace(int index, boolean bInLocalSystem) {
		return null;
	}

	@Override
	public boolean itemCanBeEdited() {
		// Editing needs the PLATINE_DETECTION feature; without it the inherited rule is not
		// consulted.
		if(!Feature.PLATINE_DETECTION.isAvailable()) {
			return false;
		}
		return super.itemCanBeEdited();
	}

	@Override
	public boolean allowsOperation(byte operationType) {
		// Without the feature, operation codes 1 and 2 are refused; other codes follow the
		// inherited rule.
		if(!Feature.PLATINE_DETECTION.isAvailable() && (operationType == 1 || operationType == 2)) {
			return false;
		}
		return super.allowsOperation(operationType);
	}

	@Override
	public boolean hasCartesianSystemForEdition() {
		// Editing uses the theoretical frame, so it exists only once processTheoricData_DUM has
		// built it.
		if(m_theoricCartesian != null) {
			return true;
		}
		return false;
	}

	@Override
	public RvCartesianSystem getUnitScaledInnerCartesianSystem() {
		// The theoretical frame serves as the inner frame for editing.
		return m_theoricCartesian;
	}

	@Override
	public boolean allowsActionTypeManipulatorAxis(RvEditMode.ActionType actionType, int index, RvCanvas3D canvas) {
		// Manipulator axes need a canvas.
		if(canvas == null) {
			return false;
		}
		return super.allowsActionTypeManipulatorAxis(actionType, index, canvas);
	}

	@Override
	public IProperty.EditableState getEditable() {
		// Without the feature every property is read-only.
		if(!Feature.PLATINE_DETECTION.isAvailable()) {
			return IProperty.EditableState.READ_ONLY;
		}
		return super.getEditable();
	}

	@Override
	public boolean needOptimisationOCL() {
		// Always true here.
		return true;
	}

	public void setDetectionSeedPoint(Point3 seedPoint, boolean bFireEvent) {
		// Null removes the stored seed; otherwise the point is stored as text with 6 decimals
		// under metadata "detectionSeedPoint".
		if(seedPoint == null) {
			removeMetadata("detectionSeedPoint", bFireEvent);
		} else {
			// An event may fire here and again below when bFireEvent is true.
			addMetadata("detectionSeedPoint", RvIoBinaryRV3D.writeCoordinatesMotorToReal(seedPoint.toPoint3d(), 6), bFireEvent);
		}
		if(bFireEvent) {
			fireEventSpecificDataModified(/*dfltOut*/false);
		}
	}

	public Points.Point3d getDetectionSeedPoint() {
		// Missing or empty metadata means no seed point.
		String dataStr = getStringMetadata("detectionSeedPoint");
		if(RvUtil.isNullOrEmpty(dataStr)) {
			return null;
		}
		return RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr);
	}

	public int isUniqueKeyCoupleCompliant(String fieldKey, boolean concatanatedCouple) {
		// Side 1 is always checked; with concatanatedCouple, side 2 is also checked and can only
		// turn the result to non-compliant: side 1 COMPLIANT and side 2 non-compliant give
		// non-compliant, while side 1 UNKNOWN and side 2 COMPLIANT stay UNKNOWN.
		int isCompliant = isUniqueKeyCompliant(RvComplianceRequestDUS.askedComplianceKey(fieldKey, 1, -1));
		if(concatanatedCouple) {
			// le couple est non conforme si l'un des deux côtés l'est
			int isCompliant2 = isUniqueKeyCompliant(RvComplianceRequestDUS.askedComplianceKey(fieldKey, 2, -1));
			// Only a non-compliant side 2 overrides side 1's result.
			if(isCompliant2 == CRITERIA_NOT_COMPLIANT) {
				isCompliant = CRITERIA_NOT_COMPLIANT;
			}
		}
		return isCompliant;
	}

}
