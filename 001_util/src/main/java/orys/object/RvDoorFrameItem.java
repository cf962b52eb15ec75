/*
 * Models a door frame element with a planned geometry, built from a theoric cartesian system and
 * planned lengths, and a measured geometry, held as a list of calculated frame vertices. The
 * calculated vertices are set by clicks, live moves, detection or a point-cloud fit, and each of
 * these paths ends in calculateInnerFields. That method rebuilds the measured cartesian, an
 * eight-point band polygon for display, its triangulation for box tests, and a narrower cropped
 * band that filters cloud points while fitting. Distance, bounding box and intersection queries
 * use the calculated polygon when it exists and otherwise the theoric one built by
 * processTheoricData_DUM. The remaining methods report compliance, draw overlays comparing
 * measured and planned positions, and export position, axes and sizes as CSV columns or key/value
 * rows.
 */
package orys.object;

import algo.IRvRegion.IntersectState;
import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvAlgoPolyline;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;

import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import resource.ImageResource;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.model.primitives.RvPrimPolygon;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper;
import view.gen.RvPickRayParam;

public class RvDoorFrameItem extends RvElementGCItem {

    /**
     * Identifier returned by classId() for this item type.
     */
    public static final int classId = 3505;
    /**
     * The manipulator size is this ratio times the largest local extent of the calculated
     * vertices, so a frame measuring 1.0 by 2.1 by 0.05 gets 0.15 × 2.1 = 0.315.
     */
    private static final float manipulatorSizeRatio = 0.15f; // ratio par rapport à taille totale

    /**
     * Offset along V passed to every frame construction and to getCartesianFromFrame, so theoric,
     * calculated and cropped frames all use the same 0.04. It is also added to the V length when
     * the slopes are computed.
     */
    private static final double frameOffsetVDefault = 0.04;

    /**
     * Returns type(), so the structural position is always "DOOR".
     */
    @Override
    public String getStructuralPosition() {
        return type();
    }

    /**
     * No-argument constructor; the geometry fields declared here stay null until theoric data or a
     * description is processed.
     */
    public RvDoorFrameItem() {
        super();
    }

    /**
     * Binds the item to an application state and a project through the base constructor.
     */
    public RvDoorFrameItem(RvAppState appState, RvProject project) {
        super(appState, project);
    }

    //-------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------
    // PROCESS DONNEES THEORIQUES
    //-------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------
    private List<Point3f> m_theoricVertices = null; // Théorie géométrique
    /**
     * Theoric band polygon in global coordinates (eight points when built), drawn and used for
     * queries whenever no calculated representation exists.
     */
    private List<Point3f> m_theoricRepresentation = null; // Intérieur cadre pour affichage
    /**
     * Calculator over m_theoricRepresentation; it serves distance and containment queries while
     * m_polyCalcParam is null.
     */
    private IRvPolygonCalculator m_polyTheoParam;

    /**
     * Triangle indices of m_polyTheoParam, always handed to box tests together with it.
     */
    protected List<Integer> m_polyTheoParamIndexedTriangles = null;

    /**
     * Locator name read from the theoric configuration; sourceLocatorName falls back on it when no
     * best visible locator is known.
     */
    private String m_theoricSourceLocatorName = null;

    @Override
    public void processTheoricData_DUM(RvMessageManager messageMgr) {

        // The base call runs first. Both m_theoricDataManager and m_theoricCartesian must then be
        // set for anything below to run; otherwise the earlier theoric geometry is left untouched.
        super.processTheoricData_DUM(messageMgr);

        // calcul caractéristiques fixes si possible
        if (m_theoricDataManager == null
                || m_theoricCartesian == null) {
            return;
        }

        // Name stored under "SRC LOCATOR NAME" in the theoric configuration. It may be null, and
        // m_theoricSourceLocatorName then becomes null too.
        String theoricSourceLocatorName = (String) m_theoricDataManager.getConfigurationItem("SRC LOCATOR NAME");

        // Only a null or empty current name is replaced, so a locator name that was already chosen
        // is kept.
        if ((sourceLocatorName() == null) || sourceLocatorName().isEmpty()) {
            setSourceLocatorName(theoricSourceLocatorName, false);
        }
        m_theoricSourceLocatorName = theoricSourceLocatorName;

        // Planned vertices: the frame laid out in the theoric cartesian with the planned U and V
        // lengths. drawOverlay pairs them index by index with the calculated vertices.
        m_theoricVertices = RvElementGCItemHelper.getFrameFromCartesian(m_theoricCartesian, m_theoricLengthU, m_theoricLengthV, frameOffsetVDefault);
        // Planned display band, built with the full band width m_theoricLengthVInt (no reduction).
        m_theoricRepresentation = createDoorFramePolygon(m_theoricCartesian, m_theoricLengthU, m_theoricLengthV, frameOffsetVDefault, m_theoricLengthVInt, false);

        // The calculator and its triangulation are rebuilt together, so contains3_raw always pairs
        // indices with the polygon they came from.
        m_polyTheoParam = new RvAlgoPolygonParameters(m_theoricRepresentation,false);
        m_polyTheoParamIndexedTriangles = m_polyTheoParam.triangulate(false);

    }

    /**
     * Returns a display item for the band polygon, taking the calculated one first. Returns null
     * when the chosen list is missing or has fewer than three points.
     */
    public RvDEItem geRepresentationAsItem() {
        List<Point3f> poly = (m_calculatedRepresentation != null ? m_calculatedRepresentation : m_theoricRepresentation);

        if ((RvUtil.isNullOrEmpty(poly) || poly.size() < 3)) {
            return null;
        }

        RvPrimPolygon primPoly = new RvPrimPolygon(null);
        // One contour and no holes.
        primPoly.contourAndHoles = Arrays.asList(new RvArrayPoint3f(poly));
        RvDEItem shape = primPoly.createDEItem(true, null, null, true, false);
        return shape;
    }

    /**
     * Builds the band along the left, top and right of the frame: the four inner corners of the
     * local frame plus outer corners pushed one band width out along local X on the sides and
     * along local Y on top. Points are turned global when cartesian is non-null and returned local
     * otherwise. Returns null when the left outer corner cannot be intersected.
     */
    private static List<Point3f> createDoorFramePolygon(RvCartesianSystem cartesian, double lU, double lV, double frameOffset, double lengthVInt, boolean bReduce) {

        Vector3f axisX = RvUtilGeom.axisXf();
        Vector3f axisY = RvUtilGeom.axisYf();

        List<Point3f> verticesLocal = RvElementGCItemHelper.getFrameFromCartesian(null, lU, lV, frameOffset); // frame local, indépendant du cartésien

        Point3f bottom_left = RvElementGCItemHelper.getBottomLeft(verticesLocal);
        Point3f bottom_right = RvElementGCItemHelper.getBottomRight(verticesLocal);
        Point3f top_right = RvElementGCItemHelper.getTopRight(verticesLocal);
        Point3f top_left = RvElementGCItemHelper.getTopLeft(verticesLocal);

        // With bReduce, 30% of the band width is cut from each edge of the band; for lengthVInt
        // 0.1 the crop is 0.03.
        double cropRatioWhenReduce = 0.3d;
        double cropLengthVInt = cropRatioWhenReduce * lengthVInt;

        if (bReduce) {
            // In the reduce case the bottoms are raised by 20% of lV (0.4 for lV 2.0), the tops
            // are raised by the crop, and the left and right corners move by the crop in the same
            // directions as their outer corners, so the inner edges move 0.03 into the band.
            bottom_left.y += 0.2d * lV;
            bottom_right.y += 0.2d * lV;

            top_left.y += cropLengthVInt;
            top_right.y += cropLengthVInt;

            bottom_left.x -= cropLengthVInt;
            bottom_right.x += cropLengthVInt;
            top_left.x -= cropLengthVInt;
            top_right.x += cropLengthVInt;
        }

        // Band width left after cropping both edges: 0.1 − 2 × 0.03 = 0.04. The reduced band
        // therefore spans 0.03 to 0.07 beyond the original inner edge, which is the middle 40% of
        // its thickness.
        double retainedLengthVInt = (bReduce ? (lengthVInt - 2 * cropLengthVInt) : lengthVInt);

        // The side outer corners lie one band width beyond the inner bottom corners along local X,
        // negative on the left and positive on the right.
        Point3f bottom_left_external = RvUtilGeom.additionne(bottom_left, axisX, -retainedLengthVInt);
        Point3f bottom_right_external = RvUtilGeom.additionne(bottom_right, axisX, retainedLengthVInt);

        // A point one band width above the top-left corner fixes the outer top line, which runs
        // along local X.
        Point3f aPointOnExternalLine_top = RvUtilGeom.additionne(top_left, axisY, retainedLengthVInt);

        // The outer top-left corner is where the line along Y through the left outer bottom corner
        // meets the outer top line. For example, an inner left edge at x = 0, a top at y = 2 and a
        // width of 0.1 give (−0.1, 2.1). When no intersection is returned, the method returns
        // null.
        Point3d inter = RvUtilGeom.intersectionDroiteDroite(bottom_left_external, axisY, aPointOnExternalLine_top, axisX, false);
        if (inter == null) {
            return null;
        }

        Point3f top_left_external = new Point3f(inter);

        // The same construction gives the outer top-right corner from the right outer bottom
        // corner.
        inter = RvUtilGeom.intersectionDroiteDroite(bottom_right_external, axisY, aPointOnExternalLine_top, axisX, false);

        Point3f top_right_external = new Point3f(inter);

        // The order runs from bottom-left out to its outer corner, up and across the outer top,
        // down to bottom-right, then back along the inner edges to top-left. The closing edge runs
        // from top-left to bottom-left, so reordering these points changes the outline.
        List<Point3f> polygonBase = new ArrayList<Point3f>();

        polygonBase.add((cartesian != null ? cartesian.localToGlobal(bottom_left) : bottom_left));
        polygonBase.add((cartesian != null ? cartesian.localToGlobal(bottom_left_external) : bottom_left_external));
        polygonBase.add((cartesian != null ? cartesian.localToGlobal(top_left_external) : top_left_external));
        polygonBase.add((cartesian != null ? cartesian.localToGlobal(top_right_external) : top_right_external));
        polygonBase.add((cartesian != null ? cartesian.localToGlobal(bottom_right_external) : bottom_right_external));
        //
        polygonBase.add((cartesian != null ? cartesian.localToGlobal(bottom_right) : bottom_right));
        polygonBase.add((cartesian != null ? cartesian.localToGlobal(top_right) : top_right));
        polygonBase.add((cartesian != null ? cartesian.localToGlobal(top_left) : top_left));

        return polygonBase;

    }

    @Override
    public RvConfigurationManager getPositionComplianceManager() {

        // A new manager is built on every call. calculateRectanglePositionComplianceManager fills
        // it first from the theoric cartesian and lengths and from the calculated cartesian, with
        // index -1.
        RvConfigurationManager mgr = new RvConfigurationManager();

        calculateRectanglePositionComplianceManager(mgr, -1, detailedFamily(), m_theoricCartesian, m_theoricLengthU, m_theoricLengthV, m_calculatedCartesian, getRelatedProject());

        // spécificités passage
        if (m_calculatedCartesian != null) {
            // Slopes are added only once a calculated cartesian exists. The V length includes the
            // fixed offset, so a planned 2.0 becomes 2.04.
            boolean bAddOffsetVInSlopeCalculation = true;
            double theoricLengthVToConsider = (bAddOffsetVInSlopeCalculation ? m_theoricLengthV + frameOffsetVDefault : m_theoricLengthV);

            // Planned edge vectors laid along the calculated U and V axes, expressed in global
            // coordinates.
            Vector3d Lu = m_calculatedCartesian.localToGlobal_Vector(m_theoricLengthU, 0, 0);
            Vector3d Lv = m_calculatedCartesian.localToGlobal_Vector(0, theoricLengthVToConsider, 0);
            // Each slope is the local Z of that vector in the theoric system, which measures how
            // far the calculated edge leaves the planned plane over its length. A calculated frame
            // parallel to the plan gives 0 for both slopes.
            double slopeU = m_theoricCartesian.getLocalZ_Vector(Lu.x, Lu.y, Lu.z);
            double slopeV = m_theoricCartesian.getLocalZ_Vector(Lv.x, Lv.y, Lv.z);

            // Stored under asked keys built with -1 indices and every flag false.
            mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("SLOPE_U_AS_PLANNED", -1, -1, false, false, false, false, false), slopeU);
            mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("SLOPE_V_AS_PLANNED", -1, -1, false, false, false, false, false), slopeV);
        }

        return mgr;
    }

    //-------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------
    // PROCESS DONNEES REELLES
    //-------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------
    // les 3 champs principaux de cette section sont :
    //  - m_calculatedVertices (déjà instancié)
    //  - m_calculatedCartesian
    //  - m_calculatedRepresentation
    //
    //-------------------------------------------------------------------------------
    // Note : m_calculatedCartesian et m_calculatedRepresentation sont calculés après
    // chaque changement sur les positions de m_calculatedVertices (force appel de calculateInnerFields() dans ces cas)
    // une image de même taille que m_theoricVertices peut ainsi être construite
    // remarque : des algorithmes positionnent m_calculatedVertices directement (i.e. sans passer par l'appel à setCalculatedData_DUM())
    // dans ces cas m_calculatedCartesian et m_calculatedRepresentation seront créés pas appels successifs à 
    //  setCalculatedData_DUM puis calculateInnerFields
    //  (attention, pour identifier si un cadre est issu d'une algo ou calculs annexes présents,
    //  != m_theoricVertices insuffisant (rotation et translation différents par exemple)
    //  => passer par un champ qui identifie ce cas (ALGO things ?)

    /////////// FIELDS
    private List<Point3f> m_calculatedRepresentation = null; // Intérieur cadre pour affichage
    /**
     * Calculator over m_calculatedRepresentation; when non-null it takes priority over
     * m_polyTheoParam for distance and containment.
     */
    private IRvPolygonCalculator m_polyCalcParam;
    /**
     * Triangle indices matching m_polyCalcParam; calculateInnerFields resets and rebuilds both
     * together.
     */
    protected List<Integer> m_polyCalcParamIndexedTriangles = null;
    /**
     * Calculator over the reduced band from createDoorFramePolygon(..., true). fitToPointCloud
     * needs both it and its cartesian to accept cloud points.
     */
    private IRvPolygonCalculator m_calculatedCroppedArea;

    @Override
    public void setCalculatedData_DUM(RvCartesianSystem cartesian, double lengthU, double lengthV) {
        // Both systems are needed, because the theoric one gives the reference normal and the
        // argument gives the placement. Without either, nothing changes and the item is not marked
        // as created.
        if ((m_theoricCartesian == null) || (cartesian == null)) {
            return;
        }

        // Work on a new system so the normal flip below acts on it rather than on the caller's
        // object.
        RvCartesianSystem cartesianToConsider = new RvCartesianSystem(cartesian);

        // cartésien toujours cohérent avec son homologue théorique
        if (RvUtilGeom.produitScalaire(m_theoricCartesian.axisZ(), cartesianToConsider.axisZ()) < 0) {
            // negateXZ reverses X and Z together, which keeps Y and the frame's handedness, so the
            // frame's V direction is unchanged.
            cartesianToConsider.negateXZ();
        }

        // The vertices use the lengths given here, while the representation built in
        // calculateInnerFields uses the theoric lengths.
        this.m_calculatedVertices = RvElementGCItemHelper.getFrameFromCartesian(cartesianToConsider, lengthU, lengthV, frameOffsetVDefault);

        // calcul caractéristiques dérivées
        calculateInnerFields();

        // Creation is marked complete after the inner fields are rebuilt, so
        // currentStateRequiresAPointOfTheCloud stops asking for points.
        this.m_nbClicks = nbClicksNeededForCreation;
        this.m_realDataAvailable = true;
        this.setFullyCreated(true);
    }

    @Override
    public List<Point3f> getTheoricRepresentation() {
        return m_theoricRepresentation;
    }

    @Override
    public List<Point3f> getCalculatedRepresentation() {
        return m_calculatedRepresentation;
    }

    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
        // saisie "vide" ou saisie d'un premier sommet => oui
        if (this.isFullyCreated()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX,
            int mousePosPivotY, Point3d clickedPoint,
            boolean bIsAPointOfTheCloud,
            RvLocator locator) {

        boolean bSomethingWasDone = false;

        // Element panels supply their own view system; elsewhere the calculated cartesian is used,
        // which is null before any real data exists.
        RvElementGCPanelContext displayContext = new RvElementGCPanelContext(srcCanvas);
        int displayMode = displayContext.displayMode;

        RvCartesianSystem cartesian = (displayContext.isElementGCPanel() ? displayContext.getViewCartesianSystem(this) : m_calculatedCartesian);

        RvPickRayParam pickRayParam = null;
        Point3d pivot = null, current = null;

        // The pick ray turns the pivot pixel and the current mouse pixel into 3D points for the
        // drag.
        pickRayParam = new RvPickRayParam(srcCanvas, new Point2d(mousePosPivotX, mousePosPivotY), new Point2d(me.mouseX, me.mouseY), getRelatedProject());

        pivot = pickRayParam.getPointAtPivot();
        current = pickRayParam.getPointAt();

        // Without an edit context or its structure modification manager, nothing is modified and
        // false is returned.
        RvConfigurationManager m_structureModificationManager = (editContextManager != null ? editContextManager.getStructureModificationManager() : null);
        if (m_structureModificationManager == null) {
            return bSomethingWasDone;
        }

        // Display mode 2 never rotates. Other modes rotate only while Shift is held on the edit
        // context's mouse event.
        switch (displayMode) {
            case 2:
                bSomethingWasDone = updateVertex_rectangle(editContextManager, cartesian, pivot, current, false);
                break;
            default:
                boolean bRotate = editContextManager.getMouseEvent() != null && editContextManager.getMouseEvent().isShiftDown;
                bSomethingWasDone = updateVertex_rectangle(editContextManager, cartesian, pivot, current, bRotate);

                break;
        }

        // After any change the fit result no longer matches the vertices, so it is dropped, the 3D
        // shape is marked for rebuild, and the derived fields are recomputed.
        if (bSomethingWasDone) {
            this.removeFitAlgoData_DUM();
            this.makeShapeObsolete();
            this.calculateInnerFields();
        }

        return bSomethingWasDone;

    }

    @Override
    public void calculateInnerFields() {

        // calculs caractéristiques fixes par défaut
        super.calculateInnerFields();

        // Derived fields are cleared first, so an early return below leaves none of them
        // describing older vertices.
        this.m_calculatedCartesian = null;
        this.m_calculatedRepresentation = null;

        this.m_polyCalcParam = null;
        this.m_polyCalcParamIndexedTriangles = null;
        this.m_calculatedCroppedArea = null;

        // At least four vertices are required. With three or fewer, every derived field stays null
        // and queries fall back to theoric data.
        if (this.m_calculatedVertices == null || m_calculatedVertices.size() <= 3) {
            return;
        }

        // The measured cartesian is rebuilt from the vertices with the same V offset that built
        // them.
        this.m_calculatedCartesian = RvElementGCItemHelper.getCartesianFromFrame(m_calculatedVertices, frameOffsetVDefault);
        // Rebuilding theoric data here tries to set m_theoricCartesian before its axisZ is read
        // just below. It may stay null, and the orientation test is then skipped.
        if (m_theoricCartesian == null) {
            this.processTheoricData_DUM(null);
        }

        // test en cohérence avec le théorique
        if (m_theoricCartesian != null && RvUtilGeom.produitScalaire(m_theoricCartesian.axisZ(), this.m_calculatedCartesian.axisZ()) < 0) {
            this.m_calculatedCartesian.negateXZ();
        }

        // boundingRectangle dans repère calculé
        double m_umin = Double.POSITIVE_INFINITY;
        double m_vmin = Double.POSITIVE_INFINITY;
        double m_nmin = Double.POSITIVE_INFINITY;
        double m_umax = Double.NEGATIVE_INFINITY;
        double m_vmax = Double.NEGATIVE_INFINITY;
        double m_nmax = Double.NEGATIVE_INFINITY;

        for (Point3f P : m_calculatedVertices) {
            Point3f Plocal = this.m_calculatedCartesian.globalToLocal(P);

            if (Plocal.x < m_umin) {
                m_umin = Plocal.x;
            }
            if (Plocal.y < m_vmin) {
                m_vmin = Plocal.y;
            }
            if (Plocal.z < m_nmin) {
                m_nmin = Plocal.z;
            }

            if (Plocal.x > m_umax) {
                m_umax = Plocal.x;
            }
            if (Plocal.y > m_vmax) {
                m_vmax = Plocal.y;
            }
            if (Plocal.z > m_nmax) {
                m_nmax = Plocal.z;
            }
        }

        // The display band is placed by the measured system but sized from the theoric lengths and
        // band width. It therefore keeps the planned shape whatever lengths built the vertices.
        m_calculatedRepresentation = createDoorFramePolygon(this.m_calculatedCartesian, m_theoricLengthU, this.m_theoricLengthV, frameOffsetVDefault, m_theoricLengthVInt, false);

        // The calculator and its triangles are again rebuilt as a pair.
        m_polyCalcParam = new RvAlgoPolygonParameters(m_calculatedRepresentation,false);
        m_polyCalcParamIndexedTriangles = m_polyCalcParam.triangulate(false);

        // Reduced band: the middle 40% of the band thickness with its bottom raised, as built in
        // createDoorFramePolygon. It limits which cloud points fitToPointCloud uses.
        List<Point3f> croppedPoly = createDoorFramePolygon(this.m_calculatedCartesian, this.m_theoricLengthU, this.m_theoricLengthV, frameOffsetVDefault, m_theoricLengthVInt, true);

        m_calculatedCroppedArea = new RvAlgoPolygonParameters(croppedPoly,false);

        // définition taille par défaut manipulateur
        m_manipulatorSize = manipulatorSizeRatio * (float) (Math.max(m_umax - m_umin, Math.max(m_vmax - m_vmin, m_nmax - m_nmin)));

        // The octree link is refreshed last, once all the geometry above is final.
        updateModelOctreeLink();

    }

    //-------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------
    // METHODES DE DESSIN
    //-------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------
    // classe RvDoorFrameItem : ajout de la représentation du cadre
    // et infobulles
    @Override
    public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG) {
        // Compliance, selection and hover state are passed on to choose how the polygon shape is
        // shown.
        int compliance = isAllCompliant(true);
        boolean isSelected = this.belongsToCurrentSelection();
        boolean isHovered = this.isHoveredOrBelongsToHoveredAssembly();

        // Both the calculated and the theoric polygons are handed over, together with
        // RvDUS.displayTheoric and the theoric cartesian.
        RvElementGCItemHelper.addPolygonShapeToBranchGroup(bg, getCalculatedRepresentation(), getTheoricRepresentation(), m_theoricCartesian, canvas, RvDUS.displayTheoric, false, false, true, isPickable(), "", true, isSelected, isHovered,
                compliance, getBasisColor(), -1);

        // A support shape for picking is added after the polygon, when needed.
        addPickedElementSupportShapeIfNeeded(bg, canvas);

    }

    @Override
    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {

        // Param
        RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
        // Colour of the selected vertex, derived from the item's basis colour.
        Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);

        // Vertices
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        // Copies of the calculated vertices in the common system; all screen drawing below uses
        // them.
        List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);

        //
        drawOverlaySeedPointIfRelevant(canvas, draw);

        // The seed point is drawn in every case. Without vertices or a theoric system, only the
        // base overlay follows.
        if (RvUtil.isNullOrEmpty(calculatedVerticesInCommonSys) || m_theoricCartesian == null) {
            drawBaseOverlay(canvas, draw);
            return; // ARRET RAPIDE
        }

        // display mode

        RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
        int displayMode = displayContext.displayMode;

        // Element panels always show the vertices and add detail by display mode; other canvases
        // show them only for a selected item.
        boolean bIsPanelDAC = displayContext.isElementGCPanel();

        if (bIsPanelDAC) {
            // Vertex circle
            for (int i = 0; i < calculatedVerticesInCommonSys.size(); i++) {
                // The selected vertex circle is drawn at twice the size, 12 instead of 6, and with
                // the selected fill.
                int size = (i != selectedCalculatedVertexIndex() ? 6 : 12);
                Composite fillComposite = (i != selectedCalculatedVertexIndex() ? RvDisplay3DManager.fillComposite : RvDisplay3DManager.fillCompositeSelected);
                RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), size, canvas, draw, getBasisColor(), colSelected, true, true, fillComposite);
            }

            switch (displayMode) {
                case 1:

                    // Infos Edges
                    if (!editContextManager.mouseIsDragged) {
                        for (int i = 0; i < calculatedVerticesInCommonSys.size(); i++) {
                            // Edge i joins vertex i to vertex i+1. The closing edge from the last
                            // vertex back to the first is labelled only when there are exactly
                            // four vertices.
                            if ((i < calculatedVerticesInCommonSys.size() - 1) || calculatedVerticesInCommonSys.size() == 4) {
                                RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(i), calculatedVerticesInCommonSys.get((i + 1) % m_calculatedVertices.size()), 0.01, Color.white, canvas, draw);
                            }
                        }
                    }

                    // Présentation coordonnées Pivot (le point déplacé en cours) -> le pivot est soit un vertex existant soit le dernier vertex créé en cours de saisie
                    if (!editContextManager.mouseIsDragged) {
                        // Coordinates of the selected vertex, given in the selection manager's
                        // current coordinate system and hidden while dragging.
                        if (selectedVertexIndex() != -1) {
                            RvUtilJava2D.drawCoordinatesInfo(getCopyVertexInCommonSystem(selectedVertexIndex()), null, selectionManager.getCopyCurrentCoordinateSystem(), paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas, draw);
                        }
                    }

                    // show theoric offset on vertices
                    if (!editContextManager.mouseIsDragged) {
                        // Offsets to the theoric frame need RvDUS.displayTheoric, and calculated
                        // and theoric vertices are paired by index.
                        if (m_theoricCartesian != null && RvDUS.displayTheoric) {
                            for (int i = 0; i < m_calculatedVertices.size(); i++) {
                                Point3f calculatedP = m_calculatedVertices.get(i);
                                Point3f theoricP = m_theoricVertices.get(i);
                                // Each calculated vertex is projected onto the theoric plane by
                                // setting its local z to 0, so only the in-plane offset is drawn.
                                // For example, a vertex at theoric local (1.02, 0.0, 0.03) is
                                // drawn from (1.02, 0.0, 0) toward its theoric vertex.
                                Point3f calcPinTheo = m_theoricCartesian.globalToLocal(calculatedP);
                                Point3f calcPproj = m_theoricCartesian.localToGlobal(calcPinTheo.x, calcPinTheo.y, 0.0f);
                                drawOffsetOverlay(new Point3f(calcPproj), theoricP, m_theoricCartesian, canvas, draw, Color.cyan);
                            }

                            // show offset of the frame center
                            if (m_theoricVertices != null) {
                                // The frame centre on each side is the midpoint of vertices 0 and
                                // 2; the calculated centre is projected the same way before
                                // drawing.
                                if (m_realDataAvailable && m_calculatedVertices.size() > 2) {
                                    Point3f calculatedP = RvUtilGeom.centre(m_calculatedVertices.get(0), m_calculatedVertices.get(2));
                                    Point3f theoricP = RvUtilGeom.centre(m_theoricVertices.get(0), m_theoricVertices.get(2));
                                    Point3d calcPinTheo = m_theoricCartesian.globalToLocal(new Point3d(calculatedP));
                                    Point3d calcPproj = m_theoricCartesian.localToGlobal(calcPinTheo.x, calcPinTheo.y, 0.0);
                                    drawOffsetOverlay(new Point3f(calcPproj), theoricP, m_theoricCartesian, canvas, draw, Color.cyan);
                                }
                            }
                        }
                    }

                    break;

                case 2:
                    if (!editContextManager.mouseIsDragged && m_theoricCartesian != null && RvDUS.displayTheoric) {

                        // Mode 2 shows the depth offset. It takes the box of the calculated
                        // rectangle in the theoric system and draws, at each of its four (x, y)
                        // corners, a segment from zmin to zmax along the theoric normal.
                        RvBoundingBox BBinTheo = RvBoundingBox.getRectangleBoundingBox(m_calculatedCartesian, m_theoricCartesian,
                                m_theoricLengthU, m_theoricLengthV);

                        // Nothing is drawn when the box is not valid.
                        if (RvBoundingBox.isValid(BBinTheo)) {
                            double xminTheo = BBinTheo.min().x;
                            double yminTheo = BBinTheo.min().y;
                            double zminTheo = BBinTheo.min().z;
                            double xmaxTheo = BBinTheo.max().x;
                            double ymaxTheo = BBinTheo.max().y;
                            double zmaxTheo = BBinTheo.max().z;

                            Point3d P1 = m_theoricCartesian.localToGlobal(xminTheo, yminTheo, zminTheo);
                            Point3d P2 = m_theoricCartesian.localToGlobal(xminTheo, yminTheo, zmaxTheo);

                            drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.cyan);

                            P1 = m_theoricCartesian.localToGlobal(xminTheo, ymaxTheo, zminTheo);
                            P2 = m_theoricCartesian.localToGlobal(xminTheo, ymaxTheo, zmaxTheo);

                            drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.cyan);

                            P1 = m_theoricCartesian.localToGlobal(xmaxTheo, ymaxTheo, zminTheo);
                            P2 = m_theoricCartesian.localToGlobal(xmaxTheo, ymaxTheo, zmaxTheo);

                            drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.cyan);

                            P1 = m_theoricCartesian.localToGlobal(xmaxTheo, yminTheo, zminTheo);
                            P2 = m_theoricCartesian.localToGlobal(xmaxTheo, yminTheo, zmaxTheo);

                            drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.cyan);

                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Outside element panels, vertices and edge lengths appear only for a selected item
            // with more than one vertex.
            if (this.isSelected() && nbVertices() > 1) {

                // Present vertices
                for (int i = 0; i < calculatedVerticesInCommonSys.size(); i++) {

                    // Vertex circle
                    int size = (i != selectedCalculatedVertexIndex() ? 6 : 12);
                    Composite fillComposite = (i != selectedCalculatedVertexIndex() ? RvDisplay3DManager.fillComposite : RvDisplay3DManager.fillCompositeSelected);
                    RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), size, canvas, draw, getBasisColor(), colSelected, true, true, fillComposite);

                    // Infos Edges
                    if (!editContextManager.mouseIsDragged) {
                        // Same labelling rule as in the panel: the closing edge is labelled only
                        // for four vertices.
                        if ((i < calculatedVerticesInCommonSys.size() - 1) || calculatedVerticesInCommonSys.size() == 4) {
                            RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(i), calculatedVerticesInCommonSys.get((i + 1) % m_calculatedVertices.size()), 0.01, Color.white, canvas, draw);
                        }
                    }
                }

                // Présentation coordonnées Pivot (le point déplacé en cours) -> le pivot est soit un vertex existant soit le dernier vertex créé en cours de saisie
                if (!editContextManager.mouseIsDragged) {
                    if (selectedVertexIndex() != -1) {
                        RvUtilJava2D.drawCoordinatesInfo(getCopyVertexInCommonSystem(selectedVertexIndex()), null, selectionManager.getCopyCurrentCoordinateSystem(), paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas, draw);
                    }
                }

            }
        }

        // The base overlay is drawn last, on top of the item's own marks.
        drawBaseOverlay(canvas, draw);
    }

    //-------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------
    // STRUCTURE DE DUM ET ASSOCIEES
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    @Override
    public List<String> getMyInnerDescription() {
        // No extra description lines; the base lines are returned unchanged.
        List<String> lines = super.getMyInnerDescription();

        return lines;
    }

    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
        // After the base reads the description, theoric data is rebuilt first so
        // calculateInnerFields finds the theoric cartesian and lengths. The fit data is then
        // processed on the fresh geometry.
        super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);

        // calcul caractéristiques dérivées
        this.processTheoricData_DUM(null);
        this.calculateInnerFields();

        processFitAlgoData_DUM();
    }

    @Override
    public int classId() {
        return classId;
    }

    @Override
    public double distanceToSigned_raw(double x, double y, double z) {
        // The calculated polygon comes first, then the theoric one. With neither, the distance is
        // infinite, so the item counts as infinitely far.
        IRvPolygonCalculator polyParam = m_polyCalcParam != null ? m_polyCalcParam : m_polyTheoParam;
        return polyParam != null ? polyParam.distanceTo(x, y, z) : Double.POSITIVE_INFINITY;
    }

    @Override
    public RvBoundingBox getBoundingBox() {
        // The calculated polygon is used only when real data is flagged and the polygon is
        // non-empty; otherwise the theoric one is used.
        if (m_realDataAvailable && !RvUtil.isNullOrEmpty(m_calculatedRepresentation)) {
            return RvAlgoPolyline.getBoundingBox(m_calculatedRepresentation);
        } else {
            return RvAlgoPolyline.getBoundingBox(m_theoricRepresentation);
        }
    }

    @Override
    public List<Point3d> getUtilSurface(Point3d eye) {
        // Same preference as the bounding box but without the real-data flag. Points are copied to
        // double precision, and null is returned if neither polygon has points.
        List<Point3f> rep = (!RvUtil.isNullOrEmpty(m_calculatedRepresentation) ? m_calculatedRepresentation : m_theoricRepresentation);
        if (RvUtil.isNullOrEmpty(rep)) {
            return null;
        }

        List<Point3d> utilSurface = new ArrayList<>();
        for (Point3f P : rep) {
            utilSurface.add(new Point3d(P));
        }
        return utilSurface;
    }

    @Override
    public boolean intersects_raw(RvBoundingBox BB) {
        // contains3_raw only returns PARTIALLY or EXCLUDED, so this is true exactly when it
        // reports PARTIALLY.
        IntersectState state = this.contains3_raw(BB); // nb : pas besoin de toucher les bords, simplement région intersectant la boîte
        if (state != IntersectState.INCLUDED && state != IntersectState.PARTIALLY) {
            return false;
        } else {
            return true;
        }
    }

    ////////////////////////
    @Override
    public IntersectState contains3_raw(RvBoundingBox bb) {
        IRvPolygonCalculator polyParam;
        List<Integer> polyParamIndexedTriangles;

        // The calculator and the triangle list are taken from the same side, so the indices match
        // the polygon.
        if (m_polyCalcParam != null) {
            polyParam = m_polyCalcParam;
            polyParamIndexedTriangles = m_polyCalcParamIndexedTriangles;
        } // priorité aux calculs
        else {
            polyParam = m_polyTheoParam;
            polyParamIndexedTriangles = m_polyTheoParamIndexedTriangles;
        }

        // No polygon, or an invalid one, gives EXCLUDED.
        if (polyParam == null || !polyParam.isValid()) {
            return IntersectState.EXCLUDED;
        }

        // The box tests the triangulated polygon. Any overlap it reports is mapped below, and
        // every other answer becomes EXCLUDED.
        IntersectState doesTheBBcontainThePoly = bb.contains3(polyParam, polyParamIndexedTriangles, null);

        if ((doesTheBBcontainThePoly == IntersectState.INCLUDED) || (doesTheBBcontainThePoly == IntersectState.PARTIALLY)) {
            return IntersectState.PARTIALLY; // équipement non supposé de faible taille... donc toujours considéré partiel
        }

        return IntersectState.EXCLUDED;

    }

    @Override
    public String sourceLocatorName() {
        // The first best visible locator wins, then the theoric name. The result is never null; it
        // is "" at worst.
        if (!RvUtil.isNullOrEmpty(m_bestVisibleLocatorNames)) {
            return m_bestVisibleLocatorNames.get(0);
        }

        return (m_theoricSourceLocatorName != null ? m_theoricSourceLocatorName : "");
    }

    @Override
    public int isAllCompliantOnlyMe_Default() {
        // Position checks run in the order X, Y, Z, U, V, N, and the first result other than 1 is
        // returned at once, so 1 means all six returned 1. Slope and angle checks are not part of
        // this test.
        int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_X"));
        if (val != 1) {
            return val;
        }
        val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Y"));
        if (val != 1) {
            return val;
        }
        val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Z"));
        if (val != 1) {
            return val;
        }
        val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_U"));
        if (val != 1) {
            return val;
        }
        val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_V"));
        if (val != 1) {
            return val;
        }
        val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_N"));
        if (val != 1) {
            return val;
        }

        return 1;
    }

    @Override
    @Reflect
    public String type() {
        return "DOOR";
    }

    @Override
    @Reflect
    public String getTranslatedName() {
        return RvTranslation.getString("ItemNames.ttc.DoorFrame");
    }

    ////////////////////////
    @Override
    public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager) {

        // The base builds the parameters; its "HELPER" entry is cast to
        // RvAlgoDetectionHelperRectangle2D.
        RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);

        RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) detectionEntryParamManager.getConfigurationItem("HELPER");

        // Door-frame inner and embedding area ratios from RvDUS replace whatever the base helper
        // held.
        helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_doorFrame);
        helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_doorFrame);
        helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_doorFrame);
        helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_doorFrame);

        // These settings are the same for every acquisitionKey: no minimum rectangle size, theoric
        // orientation kept, altimetry refined, histogram strategy 3.
        helper.boundingRectangleMinSize = 0;
        helper.trustTheoricOrientation = true;
        helper.refineAltimetryWithPrecision = true;
        helper.planeSearchInHistogramStrategy = 3;

        helper.pointQuality = RvDepthBuffer.DepthBufferPointQuality.STANDARD;

        // Smudging is on only when detection uses an image. Its range and hole settings reuse the
        // platine values either way.
        helper.smudge = isDetectionUsingImage() ? RvDUS.smudge_platines : false;
        helper.smudgeRange = RvDUS.smudgeRange_platines; // même valeur
        helper.smudgeHoleRatio = RvDUS.smudgeHoleRatio_platines; // même valeur
        helper.smudgeHoleRangeInflator = RvDUS.smudgeHoleRangeInflator_platines; // même valeur

        return detectionEntryParamManager;

    }

    @Override
    public boolean initializeRealStructureFromTheoric_DUM() {
        // Exactly four theoric vertices and a theoric bounding cartesian are required; otherwise
        // false is returned and nothing changes.
        if (this.m_theoricVertices.size() != 4) {
            return false;
        }

        RvCartesianSystem theoCartesian = theoricBoundingCartesian();
        if (theoCartesian == null) {
            return false;
        }

        // The copy is aligned to the theoric normal, as in setCalculatedData_DUM.
        RvCartesianSystem cartesianToConsider = new RvCartesianSystem(theoCartesian);
        if (RvUtilGeom.produitScalaire(m_theoricCartesian.axisZ(), cartesianToConsider.axisZ()) < 0) {
            cartesianToConsider.negateXZ();
        }
        // The calculated frame starts with the same planned U and V lengths, placed by the theoric
        // bounding cartesian.
        this.m_calculatedVertices = RvElementGCItemHelper.getFrameFromCartesian(cartesianToConsider, this.theoricLengthU(), this.theoricLengthV(), frameOffsetVDefault);

        // The real-data flag is set, the derived fields are rebuilt, creation is marked complete,
        // and true is returned.
        this.m_realDataAvailable = true;
        this.calculateInnerFields();

        this.m_nbClicks = nbClicksNeededForCreation;
        this.setFullyCreated(true);

        return true;

    }

    //---------------------------------------------------------------------------------
    // PICK ELEMENT - saisie réelle / virtuelle
    @Override
    public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
        // With no calculated vertices there is nothing to hover, so -1 is returned.
        if (RvUtil.isNullOrEmpty(m_calculatedVertices)) {
            return -1;
        }

        // itération
        List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
        // Edges are tested on screen against the common-system copies within distanceThresholdPix;
        // the eye point is not used.
        return RvCanvas3DHelper.getHoveredEdgeIndex(mouseX, mouseY, calculatedVerticesInCommonSys, null, true, canvas, distanceThresholdPix);
    }

    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {

        if (RvUtil.isNullOrEmpty(m_calculatedVertices)) {
            return -1;
        }

        // itération
        int hoveredCalculatedVertexIndex;

        List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
        // Same test for vertices; the index follows the order of m_calculatedVertices.
        hoveredCalculatedVertexIndex = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, calculatedVerticesInCommonSys, null, canvas, distanceThresholdPix);

        return hoveredCalculatedVertexIndex;

    }

    //---------------------------------------------------------------------------------
    // MODIFICATION DUM
    //---------------------------------------------------------------------------------
    @Override
    public RvConfigurationManager getCurrentProperties() {

        RvConfigurationManager currProp = super.getCurrentProperties();

        // Without calculated vertices, only the base properties are returned.
        if (m_calculatedVertices == null) {
            return currProp;
        }

        // Snapshot of the vertices as new Point3f objects, stored under "PIVOT VERTICES"; moveLive
        // reads it back as its reference.
        List<Point3f> pivotVertices = new ArrayList<>();
        for (int i = 0; i < m_calculatedVertices.size(); ++i) {
            pivotVertices.add(new Point3f(calculatedVertex(i)));
        }
        currProp.setConfigurationItem("PIVOT VERTICES", pivotVertices);

        return currProp;
    }

    @Override
    public void moveLive(RvManipulatorManager.RvManipulatorParams params, Matrices.Mat4d mtxDelta) {
        // Each live move applies mtxDelta to the stored PIVOT VERTICES snapshot rather than to the
        // current vertices. A null result leaves the item unchanged.
        List<Point3f> movedFrame = RvElementGCItemHelper.moveFrameLive((List<Point3f>) params.getReferencePropertyField("PIVOT VERTICES"), mtxDelta);
        if (movedFrame == null) {
            return;
        }

        // The vertices are replaced, the shape is invalidated, the derived fields are rebuilt and
        // the fit data is dropped.
        this.m_calculatedVertices = movedFrame;
        this.makeShapeObsolete();
        calculateInnerFields();
        this.removeFitAlgoData_DUM();

    }

    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
        // Nothing beyond the base data is written, and readBinarySpecificData reads nothing extra,
        // so the two stay in step.
        super.writeBinarySpecificData(params);

    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {

        // A base failure is passed on as false.
        if (!super.readBinarySpecificData(dis, versionId, format)) {
            return false;
        }

        return true;
    }

    /////////////////////////////////////////////////////////////////
    // EXPORT CSV //
    /////////////////////////////////////////////////////////////////
    @Override
    public Map<IProperty, String> getHeadersCSV() {

        // Adds the centre, the three axes and the three sizes to the base headers;
        // getValuesAsMapStrings fills the same keys.
        Map<IProperty, String> vHeaders = super.getHeadersCSV();

        vHeaders.put(RvDEItem.ItemProperty.CENTER_X, "center.x");
        vHeaders.put(RvDEItem.ItemProperty.CENTER_Y, "center.y");
        vHeaders.put(RvDEItem.ItemProperty.CENTER_Z, "center.z");

        vHeaders.put(DoorFrameProperty.DIR_X_X, "DirX.x");
        vHeaders.put(DoorFrameProperty.DIR_X_Y, "DirX.y");
        vHeaders.put(DoorFrameProperty.DIR_X_Z, "DirX.z");

        vHeaders.put(DoorFrameProperty.DIR_Y_X, "DirY.x");
        vHeaders.put(DoorFrameProperty.DIR_Y_Y, "DirY.y");
        vHeaders.put(DoorFrameProperty.DIR_Y_Z, "DirY.z");

        vHeaders.put(DoorFrameProperty.DIR_Z_X, "DirZ.x");
        vHeaders.put(DoorFrameProperty.DIR_Z_Y, "DirZ.y");
        vHeaders.put(DoorFrameProperty.DIR_Z_Z, "DirZ.z");

        vHeaders.put(DoorFrameProperty.WIDTH, "Width");
        vHeaders.put(DoorFrameProperty.DEPTH, "Depth");
        vHeaders.put(DoorFrameProperty.HEIGHT, "Height");

        return vHeaders;

    }

    @Override
    public Map<IProperty, String> getValuesAsMapStrings() {

        Map<IProperty, String> vValues = super.getValuesAsMapStrings();

        // Values come from the front-side calculated cartesian; without one, only the base values
        // are exported.
        RvCartesianSystem cartesian = getCalculatedCartesian(SIDE_FRONT);
        if (cartesian != null) {
            Point3f center = cartesian.origin();
            RvProject project = getRelatedProject();
            RvCoordinateSystem CurrentCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            // The centre and axes are converted from project data to the selection manager's
            // current coordinate system.
            Point3d centerReal = IRvProject.fromProjectDataToDestReal(center.toPoint3d(), project, CurrentCS);

            Vector3f dirX = cartesian.axisX();
            Vector3f dirY = cartesian.axisY();
            Vector3f dirZ = cartesian.axisZ();

            Vector3d dirRealX = IRvProject.fromProjectDataToDestReal(dirX.toVector3d(), project, CurrentCS);
            Vector3d dirRealY = IRvProject.fromProjectDataToDestReal(dirY.toVector3d(), project, CurrentCS);
            Vector3d dirRealZ = IRvProject.fromProjectDataToDestReal(dirZ.toVector3d(), project, CurrentCS);

            RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_X, centerReal.x, vValues);
            RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_Y, centerReal.y, vValues);
            RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_Z, centerReal.z, vValues);

            RvUtilFormat.addStringMapExport(DoorFrameProperty.DIR_X_X, dirRealX.x, vValues);
            RvUtilFormat.addStringMapExport(DoorFrameProperty.DIR_X_Y, dirRealX.y, vValues);
            RvUtilFormat.addStringMapExport(DoorFrameProperty.DIR_X_Z, dirRealX.z, vValues);

            RvUtilFormat.addStringMapExport(DoorFrameProperty.DIR_Y_X, dirRealY.x, vValues);
            RvUtilFormat.addStringMapExport(DoorFrameProperty.DIR_Y_Y, dirRealY.y, vValues);
            RvUtilFormat.addStringMapExport(DoorFrameProperty.DIR_Y_Z, dirRealY.z, vValues);

            RvUtilFormat.addStringMapExport(DoorFrameProperty.DIR_Z_X, dirRealZ.x, vValues);
            RvUtilFormat.addStringMapExport(DoorFrameProperty.DIR_Z_Y, dirRealZ.y, vValues);
            RvUtilFormat.addStringMapExport(DoorFrameProperty.DIR_Z_Z, dirRealZ.z, vValues);

            // Sizes are the theoric lengths (U as width, V as height, N as depth), not measured
            // extents.
            RvUtilFormat.addStringMapExport(DoorFrameProperty.WIDTH, m_theoricLengthU, vValues);
            RvUtilFormat.addStringMapExport(DoorFrameProperty.HEIGHT, m_theoricLengthV, vValues);
            RvUtilFormat.addStringMapExport(DoorFrameProperty.DEPTH, m_theoricLengthN, vValues);
        }

        return vValues;
    }

    /////////////////////////////////////////////////////////////////
    // EXPORT CSV :   PROPRIETES SPECIFIQUES                ///
    /////////////////////////////////////////////////////////////////
    public enum DoorFrameProperty implements IProperty {
        // dirX
        DIR_X_X(TypeField.LENGTH),
        DIR_X_Y(TypeField.LENGTH),
        DIR_X_Z(TypeField.LENGTH),
        //dirY
        DIR_Y_X(TypeField.LENGTH),
        DIR_Y_Y(TypeField.LENGTH),
        DIR_Y_Z(TypeField.LENGTH),
        // dirZ
        DIR_Z_X(TypeField.LENGTH),
        DIR_Z_Y(TypeField.LENGTH),
        DIR_Z_Z(TypeField.LENGTH),
        //size
        WIDTH(TypeField.LENGTH),
        DEPTH(TypeField.LENGTH),
        HEIGHT(TypeField.LENGTH),
        ;

        /**
         * Field type reported by getTypeField; every constant uses LENGTH, the axis components
         * included.
         */
        private TypeField m_typeField;

        DoorFrameProperty(TypeField typeField) {
            this.m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }

    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Base properties come first, then the door-frame ones in declaration order.
        return Stream.concat(
                super.getAllPropertiesStream(),
                Stream.of(DoorFrameProperty.values())
        );
    }

    @Override
    public Object getValue(IProperty prop) {

        // Properties that are not door-frame ones go to the base. Door-frame ones are not resolved
        // here: an error is logged and null is returned, while their export strings come from
        // getValuesAsMapStrings.
        DoorFrameProperty propPlate = prop.as(DoorFrameProperty.class);
        if (propPlate == null) {
            return super.getValue(prop);
        }

        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");

        return null;
    }

    ////////////////////////////////////////////////
    // SETTER : Mode Direct ...   ///
    //////////////////////////////////////////////

    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {

        // Same split for writing: door-frame properties are not set here, so the call logs an
        // error and returns false.
        DoorFrameProperty propPlate = prop.as(DoorFrameProperty.class);
        if (propPlate == null) {
            return super.setValueDirect(prop, newValue, bFireEvents);
        }

        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");

        return false;
    }

    @Override
    public List<Pair<String, String>> getExportProperties(String stype) {
        List<Pair<String, String>> properties = new ArrayList<>();
        // Rows start with the unique reference, then the two metadata keys, with "" for missing
        // values.
        properties.add(new Pair<>("ECS code", this.getUniqueReference()));

        // Données métadonnées / méta-métadonnées
        // OPTIF : rassembler ces clefs dans un champ static
        List<String> metadataKeys = new ArrayList<String>();
        metadataKeys.add("GType");
        metadataKeys.add("Information Source");
        for (String key : metadataKeys) {
            String val = this.getStringMetadata(key);
            properties.add(new Pair<>(key, val != null ? val : ""));
        }

        // Workflow status and comments follow the metadata rows.
        properties.add(new Pair<String, String>("Status", this.getUniqueRefWorkflowStatus()));
        properties.add(new Pair<String, String>("Comments", this.getUniqueRefComments()));

        /////
        String dimensionsAsNormalizedInfoMilli = ((int) (1000D * (m_theoricLengthU)) + "x" + (int) (1000D * (m_theoricLengthV)));
        properties.add(new Pair<String, String>("Dimension", dimensionsAsNormalizedInfoMilli));
        //////   
        properties.add(new Pair<String, String>("Conformance", getStringUniqueRefDACNoUnit("ASK_IF_ALL_COMPLIANT_SHORTSTRING")));
        properties.add(new Pair<String, String>("D: X (mm)", this.getStringUniqueRefDACNoUnit("ASK_D_X_MILLI")));
        properties.add(new Pair<String, String>("D: Y (mm)", this.getStringUniqueRefDACNoUnit("ASK_D_Y_MILLI")));
        properties.add(new Pair<String, String>("D: Z (mm)", this.getStringUniqueRefDACNoUnit("ASK_D_Z_MILLI")));
        properties.add(new Pair<String, String>("D: U (mm)", this.getStringUniqueRefDACNoUnit("ASK_D_U_MILLI")));
        properties.add(new Pair<String, String>("D: V (mm)", this.getStringUniqueRefDACNoUnit("ASK_D_V_MILLI")));
        properties.add(new Pair<String, String>("D: N (mm)", this.getStringUniqueRefDACNoUnit("ASK_D_N_MILLI")));

        // Angle and slope rows are added only when RvDUS says those criteria concern this element,
        // so the number of rows varies.
        if (RvDUS.criteriaConcernsElement("ANGLE_UV", this)) {
            properties.add(new Pair<String, String>("D: L DIR (deg)", this.getStringUniqueRefDACNoUnit("ASK_ANGLE_UV")));
        }

        if (RvDUS.criteriaConcernsElement("SLOPE_U_AS_PLANNED", this)) {
            properties.add(new Pair<String, String>("Slope U (mm)", this.getStringUniqueRefDACNoUnit("ASK_SLOPE_U_AS_PLANNED_MILLI")));
        }
        if (RvDUS.criteriaConcernsElement("SLOPE_V_AS_PLANNED", this)) {
            properties.add(new Pair<String, String>("Slope V (mm)", this.getStringUniqueRefDACNoUnit("ASK_SLOPE_V_AS_PLANNED_MILLI")));
        }

        return properties;
    }

    ///
    @Override
    public boolean fitToPointCloud() {
        // Fitting needs real data, a calculated system, the cropped band, a bounding rectangle
        // manager and a loadable bounding point image. Each missing piece returns false with
        // nothing changed.
        if (!realDataAvailable()) {
            return false;
        }

        if (m_calculatedCartesian == null) {
            return false;
        }

        if (m_calculatedCroppedArea == null) {
            return false;
        }

        RvBoundingRectangleManager mgrBR = this.getBoundingRectangleManager();

        if (mgrBR == null) {
            return false;
        }

        RvCartesianSystem theoBoundingCartesian = this.theoricBoundingCartesian();

        // Bounding point image at index 0, loaded immediately.
        ImageResource pointRes = this.getBoundingPointResource(0);
        BufferedImage boundingPointBuffer = pointRes.tryToLoadNow();
        if (boundingPointBuffer == null) {
            return false;
        }

        int buffW = boundingPointBuffer.getWidth();
        // Length covered by one image column along the rectangle's U; for example, 2.0 over 400
        // pixels gives 0.005.
        double precisionBuffer = mgrBR.boundingRectangleLengthU / buffW;

        // Condition définie dans le repère local de la zone recadrée
        RvCartesianSystem croppedCart = m_calculatedCroppedArea.getCartesian();
        // A cloud point is kept only if it lies within RvDUS.fitToPointCloudEcartZAccepte of the
        // cropped band's plane and its orthogonal projection falls inside the band.
        Predicate<Point3d> conditionOnPoint = (PGlobal) -> {

            // Test 1 : écart en altitude
            if (Math.abs(croppedCart.getLocalZ(PGlobal)) > RvDUS.fitToPointCloudEcartZAccepte) {
                return false;
            }

            // Test 2
            return m_calculatedCroppedArea.containsOrtho(PGlobal.x, PGlobal.y, PGlobal.z);

        };

        // The helper adjusts the calculated frame from the accepted points. False means no change,
        // and the method then returns false.
        boolean bSomethingWasDone = RvElementGCItemHelper.fitFrameToPointCloud(boundingPointBuffer, precisionBuffer, theoBoundingCartesian, m_calculatedCartesian, m_calculatedVertices, m_theoricLengthU,
                m_theoricLengthV, frameOffsetVDefault, conditionOnPoint);

        if (!bSomethingWasDone) {
            return false;
        }

        // On success, the derived fields are rebuilt from the new vertices, creation is marked
        // complete and the shape is invalidated.
        calculateInnerFields();
        this.m_nbClicks = nbClicksNeededForCreation;
        this.m_realDataAvailable = true;
        this.setFullyCreated(true);
        this.makeShapeObsolete();

        return true;
    }

}
