/*
 * Models a finite cylinder as a project item: a transformation matrix whose origin is the axis
 * midpoint and whose local Y is the axis, plus a local diameter and height that the matrix scale
 * turns into data-system sizes. set_DUM builds that frame from two end centres and a radius, and
 * the event-firing setters (set, setCenterEnds, setDiameter, setHeight, setValueDirect) capture
 * old values, call the raw setters, then dispatch property changes. Interactive creation counts
 * clicks, keeps a vertex manager in the edit context's user data, rebuilds the shape from its
 * calculated vertices, and for the autofit modes ends by launching a cylinder detection that
 * replaces this provisional item. The rest covers text and binary IO, export lines, ray casting,
 * containment, signed distance, point-cloud simulation, least-squares fitting and merging coaxial
 * cylinders.
 */
package object.obj3d.volumes;

import algo.detection.RvAlgoCircleDetection;
import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoCylinderDetectionParameters;
import algo.detection.RvAlgoCylinderLevenbergMarquardt;
import algo.detection.RvDetectionProgressInfo;
import algo.detection.RvDetectionTask;
import algo.detection.RvMeanSquareFitParameters;
import algo.primitives.RvAlgoCylinder;
import algo.primitives.RvAlgoPolyline;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvPivot;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import demolition.ClippingContainer;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Graphics2D;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import object.obj3d.lines.RvLineEigenVertexManager;

import org.jogamp.java3d.BranchGroup;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvBox;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.RvPointPanel;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.gen.VersionNumber;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimCylinder;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvNormalTool;
import util.picking.RvPickingManager;
import util.units.DimensionUniverse;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;
import util.units.UnitOfVolume;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

import lorranix.RegionContainer;

// Cylindre defini par son axe et son rayon, au sein d'un projet
public class RvGenericCylinderItem
        extends RvDEItem
        implements IRvExtremeCircleItem {

    //region MEMBERS

    // ##################### CONSTANTS ######################
    public static final int classId = 3430;

    /**
     * Fraction of the expected radius within which isAlmostSameInfiniteCylinder accepts a detected
     * centre; for an expected radius of 0.2 the centre must lie less than 0.03 from the expected
     * axis.
     */
    public static double almostSameCylinderCheckRatioCenter = 0.15;

    /**
     * Creation modes stored in m_createMode; they decide how many clicks complete creation and
     * whether finishFullCreation launches a detection. Mode 4 is handled exactly like mode 1 by
     * both checks.
     */
    public static byte CREATE_MODE_AUTOFIT_TWO_PIVOTS = 1; // 1er pivot = 1er point de l'axe / 2nd pivot = second point de l'axe
    public static byte CREATE_MODE_AUTOFIT_ONE_PIVOT = 2; 	// pivot = centre ; rayon et direction a deviner
    public static byte CREATE_MODE_MANUAL = 3; 				// 1er pivot = position H ; 2nd pivot = position B ; 3ème pivot = rayon
    public static byte CREATE_MODE_AUTOFIT_TWO_PIVOTS_STRETCH = 4; // 1er pivot = 1er point de l'axe / 2nd pivot = second point de l'axe, avec etirement


    // nb cliques de création
    private final static int nbClicksNeededForCreation_createModeManual = 3;
    /**
     * Click counts that match the literals tested in updateStructureAtGivenStage_finish: three for
     * manual, two for both two-pivot modes, one for the one-pivot mode.
     */
    private final static int nbClicksNeededForCreation_createModeAutofit_two_pivots = 2;
    private final static int nbClicksNeededForCreation_createModeAutofit_one_pivot = 1;

    // ############# VARIABLES INSTANCE ################
    protected int m_nbClicks = 0;

    // Local fields
    protected boolean m_orthoDefined = false;  // indique si ce cylindre a ete defini dans un plan orthogonal a ses generatrices

    /**
     * Computed in calculateInnerFields only when the data-system bounding box is valid, and
     * returned as is by getManipulatorSize.
     */
    protected float m_manipulatorSize;

    /**
     * Both sizes are in the local system; data-system values are these times the transformation
     * scale. A zero is replaced by geometryEpsilon in calculateInnerFields so the shape never
     * degenerates.
     */
    private float m_diameter = 0;    // diameter of the cylinder
    private float m_height = 0;      // height (H)
    /**
     * Set only through setValid; while false, the centre and vertex getters return null and
     * isValid reports false.
     */
    private boolean m_isCenterValid = false;
    /**
     * Defaults to manual creation; only setParameters_DUM overwrites it.
     */
    private byte m_createMode = CREATE_MODE_MANUAL;
    /**
     * Passed unchanged to the geometry and mesh builders; null is forwarded as is.
     */
    private boolean[] m_bWithSections = null;	// u-sections of the main barrel

    //endregion

    //region STATIC



    // index of the subdivision level for a given number of section subdivisions
    public static int nbSubdivSectionIndex(int nbSubdivSection) {

        // Maps a subdivision count to a level by ascending thresholds: 10 gives 1, 16 gives 3, 40
        // gives 4 and anything from 64 up gives 5.
        if(nbSubdivSection < 8) return 0;
        else if(nbSubdivSection < 12) return 1;
        else if(nbSubdivSection < 16) return 2;
        else if(nbSubdivSection < 32) return 3;
        else if(nbSubdivSection < 64) return 4;
        else return 5;
    }

    //endregion

    //region CONSTRUCTION DU MODELE 3D

    @Override
    public boolean isValid() {
        // Validity here means only that a centre or frame has been set, not that the sizes are
        // meaningful.
        return m_isCenterValid;
    }

    private void setValid(){
        m_isCenterValid = true;
    }

    public void setWithSections_DUM(boolean[] bWithSections) { m_bWithSections = bWithSections; }

    /**
     * A data-system value is divided by the current scale so that getDiameter(false) returns it
     * again; with scale 2, a value of 1.0 is stored as 0.5.
     */
    public void setDiameter_DUM(double val, boolean bInLocalSystem){
        float scale = getTransformationScale();
        m_diameter = bInLocalSystem ? (float)val : (float)val / scale;
    }

    /**
     * Same conversion as the diameter setter, applied to the height.
     */
    public void setHeight_DUM(double val, boolean bInLocalSystem){

        m_height = bInLocalSystem ? (float)val : (float)val / getTransformationScale();

    }

    //endregion

    //region STRUCTURE PIVOTS MANAGEMENT

    private static final int nbStructuralPivots = 2;
    /**
     * Unit pivots at local y of -0.5 and +0.5; getStructurePivot scales them by half the diameter
     * and by the height, which puts them on the bottom and top section centres.
     */
    private static final RvPivot[] STRUCTURE_PIVOTS
            = new RvPivot[]{new RvPivot(RvPivot.TypePivot.STRUCTURE, "Section 1", 10L, 0, -0.5, 0, false, "", true),
            new RvPivot(RvPivot.TypePivot.STRUCTURE, "Section 2", 11L, 0, 0.5, 0, false, "", true)};

    @Override
    public int nbStructurePivots() {
        return nbStructuralPivots;
    }

    @Override
    public void initializeStructurePivots() {
        initializeStructurePivotsWith(STRUCTURE_PIVOTS);
    }

    @Override
    public RvPivot getStructurePivot(int i) {
        RvPivot p = super.getStructurePivot(i);
        // Scaling by radius, height, radius maps the unit pivots to the real ends: with diameter
        // 0.4 and height 2 the pivots end up at local y of -1 and +1.
        return p != null ? p.scaledBy(0.5f * getDiameter(true), getHeight(true), 0.5f * getDiameter(true)) : null;
    }
    //endregion

    //region DIAMETER, RADIUS & AXIS

    public Vector3f getAxis(boolean bInLocalSystem) {
        // The local axis is always Y; for the data system it is mapped through the item matrix and
        // normalized so the matrix scale does not change its length.
        Vector3f axis = RvUtilGeom.axisYf();
        if (!bInLocalSystem) {
            Mat4f myMtx = getTransformationMatrixByRef();
            myMtx.transform(axis);
            axis.normalize();
        }
        return axis;
    }

    public Vector3d getAxis_double(boolean bInLocalSystem) {

        // Renormalized after the float-to-double widening so callers get a unit vector in double
        // precision.
        Vector3f axisf = getAxis(bInLocalSystem);
        Vector3d axis = new Vector3d(axisf);
        axis.normalize();
        return axis;
    }
//endregion

    //region CENTERS MANAGEMENT

    public void setCenter_DUM(int topOrBottom, Point3d CAbs) {

        // Replaces one end and keeps the other end's current data-system position and radius, then
        // rebuilds everything through set_DUM; index 0 is the bottom end. An index other than 0 or
        // 1 keeps both ends and only rebuilds the frame.
        Point3d C1Abs  = (topOrBottom == 0)? CAbs : getCenter_double(0, false);
        Point3d C2Abs  = (topOrBottom == 1)? CAbs : getCenter_double(1, false);
        float radiusAbs = 0.5f * getDiameter(false);
        set_DUM(C1Abs, C2Abs, radiusAbs);
    }

    /**
     * Marks the item valid first, then moves the frame so its origin sits on the given point with
     * its axis along data Y; the stored height and diameter are left untouched.
     */
    public void setCenter_DUM(Point3f CAbs) {
        setValid();
        RvCartesianSystem calculatedCart = getCalculatedCartesian(new Point3d(CAbs), RvUtilGeom.axisY(), 1);
        setTransformationMatrix_DUM(calculatedCart.getTransformationMatrix());
    }

    public void set_DUM(Point3d C1Abs, Point3d C2Abs, double radiusAbs){
        // Height and diameter are stored as given, since the new frame set below carries no scale.
        setHeight_DUM((float)getCalculatedHeight(C1Abs, C2Abs), true);
        setDiameter_DUM(2.f*(float) radiusAbs, true);
        // Index 1 makes the new frame's Y axis follow C1 to C2, which is the axis getAxis and
        // getCenter assume. Example: C1 (0,0,0), C2 (0,0,3), radius 0.5 gives height 3, diameter 1
        // and origin (0,0,1.5) with local Y along +Z.
        RvCartesianSystem calculatedCart = getCalculatedCartesian(C1Abs, C2Abs, 1);
        setTransformationMatrix_DUM(calculatedCart.getTransformationMatrix());
        setValid();
    }

    /**
     * The radius is handed to set_DUM, which stores it without conversion; bInLocalSystem only
     * chooses the system of the old values given to the change events.
     */
    private void set(Point3d c1, Point3d c2, double fRadius, boolean bInLocalSystem) {

        Point3f cOld0 = getCenter(0, bInLocalSystem);
        Point3f cOld1 = getCenter(1, bInLocalSystem);
        float fDiamOld = getDiameter(bInLocalSystem);
        float fHeightOld = getHeight(bInLocalSystem);

        // Old values are read above before this call so listeners receive the values from before
        // the change.
        set_DUM(c1, c2, fRadius);

        dispatchPropertyChange(CylinderProperty.CENTER_BOTTOM, cOld0);
        dispatchPropertyChange(CylinderProperty.CENTER_TOP, cOld1);
        dispatchPropertyChange(CylinderProperty.DIAMETER, fDiamOld);
        dispatchPropertyChange(CylinderProperty.HEIGHT, fHeightOld);
        dispatchPropertyChange(CylinderProperty.AREA_BASE, null);
        dispatchPropertyChange(CylinderProperty.AREAUV, null);
        dispatchPropertyChange(CylinderProperty.VOLUME, null);
        dispatchPropertyChange(RvDEItem.ItemProperty.CENTER, null);
        makeShapeObsolete();
        calculateInnerFields();
    }

    /**
     * Moves both end centres while keeping the current data-system radius; the old height, lateral
     * area, volume and matrix are captured first for the change events.
     */
    private void setCenterEnds(Point3d ptBottom, Point3d ptTop, boolean bInLocalSystem) {

        Point3d oldBottom = getCenter_double(0, bInLocalSystem), oldTop = getCenter_double(1, bInLocalSystem);
        RvMeasurement<UnitOfLength> oldHeight = new RvMeasurement<>(UnitOfLength.METRE, getHeight(bInLocalSystem));
        RvMeasurement<UnitOfSurface> oldSurfaceUV = new RvMeasurement<>(UnitOfSurface.METRE2, areaUV(bInLocalSystem));
        RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<>(UnitOfVolume.METRE3, volume(bInLocalSystem));
        Mat4f matOld = getTransformationMatrix();

        // Half of the data-system diameter keeps the radius unchanged because set_DUM rebuilds an
        // unscaled frame.
        set_DUM(ptBottom, ptTop, 0.5 * getDiameter(false));

        dispatchPropertyChange(CylinderProperty.CENTER_BOTTOM, oldBottom);
        dispatchPropertyChange(CylinderProperty.CENTER_TOP, oldTop);
        dispatchPropertyChange(CylinderProperty.HEIGHT, oldHeight);
        dispatchPropertyChange(CylinderProperty.AREAUV, oldSurfaceUV);
        dispatchPropertyChange(CylinderProperty.VOLUME, oldVolume);
        dispatchPropertyChange(RvDEItem.ItemProperty.CENTER, matOld);
        makeShapeObsolete();
        calculateInnerFields();
    }

    public static float getCalculatedHeight(Point3f C1Abs, Point3f C2Abs){
        // Clamped to geometryEpsilon so coincident ends still give a non-zero height.
        return (float)Math.max(RvUtilGeom.distance(C1Abs, C2Abs), RvAlgoSettings.geometryEpsilon);
    }

    public static double getCalculatedHeight(Point3d C1Abs, Point3d C2Abs){
        return Math.max(RvUtilGeom.distance(C1Abs, C2Abs), RvAlgoSettings.geometryEpsilon);
    }

    public static RvCartesianSystem getCalculatedCartesian(Point3d C1Abs, Point3d C2Abs, int indexAxisInCalculatedMatrix){
        // The frame origin is the midpoint of the two centres; the axis runs from C1 to C2.
        Point3d C = RvUtilGeom.centre(C1Abs, C2Abs);
        Vector3d U = RvUtilGeom.vecteurUnitaire(C1Abs, C2Abs);
        // When no unit vector can be built (null, as for coincident points), data Y is used as the
        // axis.
        if (U == null) {
            U = RvUtilGeom.axisY();
        }
        return getCalculatedCartesian(C, U, indexAxisInCalculatedMatrix);
    }

    public static RvCartesianSystem getCalculatedCartesian(Point3d CAbs, Vector3d axis, int indexAxisInCalculatedMatrix){
        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setOrigin(CAbs);
        // The axis becomes the Z (vertical) axis of a helper frame; the switch below then picks
        // which helper axes become the new X and Y.
        cartesian.setVerticalAxis(axis, true);
        Vector3d cylAxisX = null;
        Vector3d cylAxisY = null;
        // Index 0 puts the cylinder axis on the new X, index 1 on the new Y, and any other index
        // keeps it on Z, as the export frame with index 2 relies on.
        switch(indexAxisInCalculatedMatrix)
        {
            case 0:
                cylAxisX = cartesian.axisZ_double();
                cylAxisY = cartesian.axisX_double();
                break;
            case 1:
                cylAxisX = cartesian.axisY_double();
                cylAxisY = cartesian.axisZ_double();
                break;
            default:
                cylAxisX = cartesian.axisX_double();
                cylAxisY = cartesian.axisY_double();
                break;
        }
        RvCartesianSystem calculatedCartesian = new RvCartesianSystem();
        calculatedCartesian.setOrigin(CAbs);
        calculatedCartesian.setAxis(cylAxisX, cylAxisY, false, false);
        return calculatedCartesian;
    }

    /**
     * Returns a new point each call, or null for an invalid item; index 0 is the bottom end and
     * any other index the top.
     */
    public Point3f getCenter(int topOrBottom, boolean bInLocalSystem) {

        if(!isValid()) {
            return null;
        }

        // In local coordinates the ends sit at y = -H/2 and +H/2; with m_height 2 and scale 1.5
        // the data-system ends are 3 apart.
        Point3f P = (topOrBottom == 0) ? new Point3f(0, -m_height / 2, 0) : new Point3f(0, m_height / 2, 0);

        if(!bInLocalSystem) {
            Mat4f myMtx = getTransformationMatrixByRef();
            // The full item matrix is applied, so scale, rotation and translation all reach the
            // returned point.
            myMtx.transform(P);
        }

        return P;
    }

    public Point3d getCenter_double(int topOrBottom, boolean bInLocalSystem) {

        Point3f Pf = getCenter(topOrBottom, bInLocalSystem);
        if(Pf == null) {
            return null;
        }
        return new Point3d(Pf);
    }

    /**
     * Transforming the local origin gives the frame position, which is the axis midpoint between
     * the two ends.
     */
    public Point3f getCenter(boolean bInLocalSystem) {
        if(!isValid()) {
            return null;
        }
        Point3f P = new Point3f(0, 0, 0);

        if(!bInLocalSystem) {
            Mat4f myMtx = getTransformationMatrixByRef();
            myMtx.transform(P);
        }
        return P;
    }

    public Point3d getCenter_double(boolean bInLocalSystem) {

        Point3f Pf = getCenter(bInLocalSystem);
        if(Pf == null) {
            return null;
        }
        return new Point3d(Pf);
    }

    @Override
    public void doneCreating_DUM() {

        // Inner fields are recomputed before the item is flagged as fully created, so bounding
        // boxes are ready when creation completes; setFullyCreated(true) also sets m_orthoDefined.
        calculateInnerFields();
        setFullyCreated(true);
    }
//endregion

    //region INSTANTIATION

    public RvGenericCylinderItem() {

    }

    public RvGenericCylinderItem(RvAppState appState, RvProject project) {

        // The app state may be null; computeFitResults, createEnhanced and the static simulator
        // build temporary cylinders that way.
        super(appState, project);

        setItemGroupId_insideCurrentProject(0L, false);

        initializeCustomFields();
    }

    @Override
    public void setProject(RvAppState appState, RvProject project) {
        // Custom fields are reinitialized so they follow the new app state after the project
        // changes.
        super.setProject(appState, project);

        initializeCustomFields();
    }
//endregion

    //region LECTURE

    @Override
    @Deprecated
    public boolean setParameters_DUM(String params) {

        // Each value is applied only when the parser reports it was read; the radius is doubled
        // into a local diameter, and the centre call marks the item valid and replaces the frame.
        RvGenericCylinderItemParametersParser paramsParsed = new RvGenericCylinderItemParametersParser(params);

        if(paramsParsed.isCreateModeRead()) {
            m_createMode = paramsParsed.getCreateMode();
        }
        if(paramsParsed.isRadiusRead()) {
            setDiameter_DUM(2.0 * paramsParsed.getRadius(), true);
        }
        if(paramsParsed.isHeightRead()){
            setHeight_DUM(paramsParsed.getHeight(), true);
        }
        if(paramsParsed.isCenterRead()) {
            setCenter_DUM(paramsParsed.getCenter());
        }

        // The result reports whether the whole string could be analyzed, even when some fields
        // were applied.
        return paramsParsed.isEverythingCouldBeAnalyzed();
    }
//endregion

    //region PARAMETRES & EDITION

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Every CylinderProperty constant is added after the inherited properties.
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(CylinderProperty.values()));
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {

        // Only the diameter, height, both end centres and base area can be edited, and only while
        // the item is unlocked; the radius, the coordinate components, the lateral area and volume
        // are always read-only.
        CylinderProperty propCyl = prop.as(CylinderProperty.class);
        if(propCyl != null) {
            IProperty.EditableState editable = isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
            switch(propCyl) {
                case DIAMETER:
                case HEIGHT:
                case CENTER_BOTTOM:
                case CENTER_TOP:
                case AREA_BASE:
                    return editable;
                case CENTER_BOTTOM_X:
                case CENTER_BOTTOM_Y:
                case CENTER_BOTTOM_Z:
                case CENTER_TOP_X:
                case CENTER_TOP_Y:
                case CENTER_TOP_Z:
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        }

        return super.isPropertyEditable(prop, context);
    }

    @Override
    public Object getValue(IProperty prop) {

        boolean bInLocalSystem = false;

        // Tube diameter and length requests are answered from the cylinder's diameter and height,
        // so the item can answer tube queries; other tube properties fall through to the checks
        // below.
        RvGenericTubeItem.TubeProperty propTube = prop.as(RvGenericTubeItem.TubeProperty.class);
        if(propTube != null) {

            switch(propTube) {
                case DIAMETER:
                    return RvUtilUnits.metersToUser(getDiameter(bInLocalSystem), propTube);
                case LENGTH:
                    return RvUtilUnits.metersToUser(getHeight(bInLocalSystem), propTube);
            }
        }

        // All sizes are returned in the data system and converted to user units; centre points
        // come back as raw data-system points.
        CylinderProperty propCyl = prop.as(CylinderProperty.class);
        if(propCyl == null){
            return super.getValue(prop);
        }
        switch(propCyl) {
            case DIAMETER:
                // The unit conversion receives the property, which tells it what kind of measure
                // the number is.
                return RvUtilUnits.motorToUser(propCyl, getDiameter(bInLocalSystem));
            case RADIUS:
                return RvUtilUnits.motorToUser(propCyl, getDiameter(bInLocalSystem) / 2.0f);
            case HEIGHT:
                return RvUtilUnits.motorToUser(propCyl, getHeight(bInLocalSystem));
            case CENTER_BOTTOM:
                return getCenter(0, bInLocalSystem);
            case CENTER_BOTTOM_X:
                return getCenterLid(0, RvCartesianSystem.AxisIndex.U);
            case CENTER_BOTTOM_Y:
                return getCenterLid(0, RvCartesianSystem.AxisIndex.V);
            case CENTER_BOTTOM_Z:
                return getCenterLid(0, RvCartesianSystem.AxisIndex.W);
            case CENTER_TOP:
                return getCenter(1, bInLocalSystem);
            case CENTER_TOP_X:
                return getCenterLid(1, RvCartesianSystem.AxisIndex.U);
            case CENTER_TOP_Y:
                return getCenterLid(1, RvCartesianSystem.AxisIndex.V);
            case CENTER_TOP_Z:
                return getCenterLid(1, RvCartesianSystem.AxisIndex.W);
            case AREAUV:
                return RvUtilUnits.motorToUser(propCyl, areaUV(bInLocalSystem));
            case AREA_BASE:
                return RvUtilUnits.motorToUser(propCyl, areaBase(bInLocalSystem));
            case VOLUME:
                return RvUtilUnits.motorToUser(propCyl, volume(bInLocalSystem));
            default:
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
                return null;
        }
    }

    @Override
    public String getValueAsString(IProperty prop) {

        CylinderProperty propCyl = prop.as(CylinderProperty.class);
        if(propCyl == null) {
            return super.getValueAsString(prop);
        }

        switch(propCyl) {
            case DIAMETER:
            case RADIUS:
            case HEIGHT:
            case CENTER_BOTTOM:
            case CENTER_BOTTOM_X:
            case CENTER_BOTTOM_Y:
            case CENTER_BOTTOM_Z:
            case CENTER_TOP:
            case CENTER_TOP_X:
            case CENTER_TOP_Y:
            case CENTER_TOP_Z:
            case AREAUV:
            case AREA_BASE:
            case VOLUME:
                // Every handled case goes through getValue, so a null value becomes the string
                // "null".
                return Objects.toString(getValue(propCyl));
            default:
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
                return null;
        }
    }

    public double getCenterLid(int i, RvCartesianSystem.AxisIndex eAxis) {
        // The data-system end centre is converted to GUI coordinates first, so the components
        // match what the user sees; an unknown axis gives 0.
        Tuple3 pt = RvTransformations.providerToGUI(RvPointPanel.TupleProperty.POINT3, getCenter(i, false), getRelatedProject(), null);
        switch(eAxis) {
            case U:
                return pt.xd();
            case V:
                return pt.yd();
            case W:
                return pt.zd();
            default:
                return 0;
        }
    }

    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {

        // Non-cylinder properties go to the base class, except that a matrix or centre change
        // moves both ends, so their old values are captured here and their change events sent
        // after a successful update.
        CylinderProperty propBox = prop.as(CylinderProperty.class);
        if(propBox == null) {
            Object ptOldBottom = null, ptOldTop = null;
            // The old ends must be read before the base call, which changes the matrix.
            if(prop == ItemProperty.MATRIX || prop == ItemProperty.CENTER) {
                ptOldBottom = getValue(CylinderProperty.CENTER_BOTTOM);
                ptOldTop = getValue(CylinderProperty.CENTER_TOP);
            }
            boolean bRes = super.setValueDirect(prop, newValue, bFireEvents);
            if(bRes && (prop == ItemProperty.MATRIX || prop == ItemProperty.CENTER)) {
                dispatchPropertyChange(CylinderProperty.CENTER_BOTTOM, ptOldBottom);
                dispatchPropertyChange(CylinderProperty.CENTER_TOP, ptOldTop);
            }
            return bRes;
        }

        boolean bInLocalSystem = false;

        // Captured before the switch so compileAndInformWorld can report the previous value.
        Object valOld = getValue(prop);
        switch(propBox) {
            case DIAMETER:

                if(newValue instanceof RvMeasurement) {

                    RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
                    // Only a length measurement is accepted; other dimensions are refused without
                    // any change.
                    if(!measurement.is(DimensionUniverse.LENGTH)) {
                        return false;
                    }

                    // Converted to metres and applied as a data-system diameter.
                    double fDiameter = measurement.convertTo(UnitOfLength.METRE).doubleValue();
                    setDiameter(fDiameter, bInLocalSystem);

                } else {
                    Rvlog.logger.error(this.getName() + " setValue " + prop + " invalid type.");
                    return false;
                }
                break;
            case HEIGHT:

                if(newValue instanceof RvMeasurement<?>) {

                    RvMeasurement<?> m = (RvMeasurement<?>)newValue;
                    if(!m.is(DimensionUniverse.LENGTH)) {
                        return false;
                    }

                    getAreaBaseMeasure(bInLocalSystem);

                } else {
                    Rvlog.logger.error(getName() + " setValue " + prop + " invalid type.");
                    return false;
                }

                // The value was checked above to be a length measurement, so the cast and
                // conversion to metres hold here.
                double fHeight = ((RvMeasurement<UnitOfLength>)newValue).convertTo(UnitOfLength.METRE).doubleValue();
                setHeight(fHeight, bInLocalSystem);

                break;
            case CENTER_BOTTOM:
                // The top end is kept while the bottom moves; Point3f and Point3d are both
                // accepted, in the data system.
                Point3d ptOldTop = getCenter_double(1, bInLocalSystem);
                if(newValue instanceof Point3f)
                    setCenterEnds(new Point3d((Point3f)newValue), ptOldTop, bInLocalSystem);
                else
                    if(newValue instanceof Point3d)
                        setCenterEnds((Point3d)newValue, ptOldTop, bInLocalSystem);
                    else
                    {
                        Rvlog.logger.error(getName() + " setValue " + prop + " invalid type.");
                        return false;
                    }
                break;
            case CENTER_TOP:
                Point3d ptOldBottom = getCenter_double(0, bInLocalSystem);
                if(newValue instanceof Point3f)
                    setCenterEnds(ptOldBottom, new Point3d((Point3f)newValue), bInLocalSystem);
                else
                    if(newValue instanceof Point3d)
                        setCenterEnds(ptOldBottom, (Point3d)newValue, bInLocalSystem);
                    else
                    {
                        Rvlog.logger.error(getName() + " setValue " + prop + " invalid type.");
                        return false;
                    }
                break;
            case CENTER_BOTTOM_X:
            case CENTER_BOTTOM_Y:
            case CENTER_BOTTOM_Z:
            case CENTER_TOP_X:
            case CENTER_TOP_Y:
            case CENTER_TOP_Z:
            case AREAUV:
            case VOLUME:
                return false;
            case AREA_BASE:
                // Any value that can become a surface measurement is accepted; null from the
                // conversion refuses the change.
                RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement(newValue, UnitOfSurface.METRE2);
                if(m == null){
                    return false;
                }
                // The radius comes from A = pi r squared: an area of 0.25 pi gives r = 0.5 and a
                // diameter of 1.
                double r = Math.sqrt(m.doubleValue() / Math.PI);
                RvMeasurement<IRvUnit> oldDia = getDiameterMeasure(bInLocalSystem);
                setDiameter(2 * r, bInLocalSystem);
                dispatchPropertyChange(CylinderProperty.DIAMETER, oldDia);
                break;

            default:
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
                return false;
        }

        // Reached only on success; it sends the change of the edited property with its old value
        // and events as requested.
        compileAndInformWorld(prop, valOld, true, bFireEvents, false);

        return true;
    }

    private void setDiameter(double val, boolean bInLocalSystem){
        // Negatives are mirrored and tiny values raised to geometryEpsilon: -0.3 becomes 0.3 and 0
        // becomes geometryEpsilon.
        if(val < 0) {
            val = -val;
        }
        if(val < RvAlgoSettings.geometryEpsilon) {
            val = RvAlgoSettings.geometryEpsilon;
        }

        RvMeasurement<UnitOfSurface> oldSurfaceUV = new RvMeasurement<>(UnitOfSurface.METRE2, areaUV(bInLocalSystem));
        RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<>(UnitOfVolume.METRE3, volume(bInLocalSystem));
        RvMeasurement<UnitOfSurface> oldArea = getAreaBaseMeasure(bInLocalSystem);

        // Old derived values were captured above so the change events carry the state before this
        // assignment.
        setDiameter_DUM(val, bInLocalSystem);

        dispatchPropertyChange(CylinderProperty.AREAUV, oldSurfaceUV);
        dispatchPropertyChange(CylinderProperty.VOLUME, oldVolume);
        dispatchPropertyChange(CylinderProperty.AREA_BASE, oldArea);
    }

    private void setHeight(double val, boolean bInLocalSystem){

        if(val < 0) {
            val = -val;
        }
        if(val < RvAlgoSettings.geometryEpsilon) {
            val = RvAlgoSettings.geometryEpsilon;
        }

        // Base area does not depend on the height, so only the lateral area and volume changes are
        // dispatched.
        RvMeasurement<UnitOfSurface> oldSurfaceUV = new RvMeasurement<>(UnitOfSurface.METRE2, areaUV(bInLocalSystem));
        RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<>(UnitOfVolume.METRE3, volume(bInLocalSystem));

        setHeight_DUM(val, bInLocalSystem);

        dispatchPropertyChange(CylinderProperty.AREAUV, oldSurfaceUV);
        dispatchPropertyChange(CylinderProperty.VOLUME, oldVolume);
    }
//endregion

    //region ASPECT GRAPHIQUE

    @Override
    public void initializeCustomFields() {

        synchronizeParametersWithAppState(false);
    }
//endregion

    //region BOITE ENGLOBANTE ET MATRICES

    @Override
    public void calculateInnerFields() {

        // Zero sizes, as left by a missing text tag or a radius-0 rebuild, become geometryEpsilon
        // so boxes and meshes keep a non-zero extent.
        if(m_diameter == 0.f){
            m_diameter = (float) RvAlgoSettings.geometryEpsilon;
        }
        if(m_height == 0.f) {
            m_height = (float) RvAlgoSettings.geometryEpsilon;
        }

        // Reapplies the current matrix; a failure is logged at debug level only, so the bounding
        // boxes below are still computed.
        try {
            setTransformationMatrix_DUM(getTransformationMatrix());
        } catch(Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        Mat4f myMtx = getTransformationMatrix();

        // la valeur de m_innerBB centree reste inchangee en dehors de tout changement
        // de taille, forme, r, h

        m_innerBB = new RvBoundingBox();
        // The inner box spans plus or minus the radius on local X and Z and plus or minus half the
        // height on local Y.
        m_BB = new RvBoundingBox();
        float halfHlocal = m_height / 2.f;
        float Rlocal = m_diameter / 2.f;
        m_innerBB.add(-Rlocal, -halfHlocal, -Rlocal);
        m_innerBB.add(Rlocal, halfHlocal, Rlocal);

        // BB transformee par la matrice de l'objet
        Point3f P = new Point3f();
        // The data-system box is the axis-aligned box of the eight transformed inner corners, so a
        // tilted cylinder gets a box larger than its true extent.
        for(int i = 0; i < 8; i++) {
            P.set(m_innerBB.corner(i));
            myMtx.transform(P);
            m_BB.add(P);
        }

        if(m_BB.isValid()) {
            // Scale times the smaller of the X extent and the larger of Y and Z, plus 10 percent:
            // diameter 0.2 and height 3 at scale 1 give 1.1 times 0.2, which is 0.22.
            m_manipulatorSize = 1.1f * getTransformationScale() * (float) Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
        }

        // Runs after both boxes are rebuilt.
        updateModelOctreeLink();

    } // end calculateInnerFields()


    public static boolean areAxisAlmostSimilar(Vector3 axis1, Vector3 axis2) {
        // The angle threshold comes from settings as a cosine.
        return RvUtilGeom.areSimilar(axis1, axis2, RvAlgoSettings.almostSimilarAngularThresholdCos, true /* considering axi - not vectors */);
    }

    public static boolean isAlmostSameInfiniteCylinder(@NotNull Point3 detectedCenter, @NotNull Vector3 detectedAxis, double detectedRadius, @NotNull RvCartesianSystem expectedCartesian, double expectedRadius, boolean bCheckCenter) {

        // Offsets are measured in the expected frame's local X and Y, perpendicular to its Z axis,
        // so shifting along the axis never matters: both cylinders are treated as infinite.
        double dx = expectedCartesian.getLocalX(detectedCenter);
        double dy = expectedCartesian.getLocalY(detectedCenter);
        double d = Math.sqrt(dx * dx + dy * dy);
        // With an expected radius of 0.1 the detected centre must lie less than 0.015 from the
        // expected axis; with bCheckCenter false the centre is not checked.
        boolean bSimilarCenter = bCheckCenter ? (d < almostSameCylinderCheckRatioCenter * expectedRadius) : true;
        boolean bSimilarAxis = areAxisAlmostSimilar(expectedCartesian.axisZ(), detectedAxis);
        boolean bSimilarRadius = RvAlgoCircleDetection.withinTolerance(detectedRadius, expectedRadius);
        if(bSimilarCenter && bSimilarAxis && bSimilarRadius) {
            return true;
        } else {
            return false;
        }
    }
//endregion

    //region CDEV - GEOMETRIE 3D DEVELOPPEMENT

    @Override
    public Object createGeometryInstance() {
        // Built from local sizes with 24 segments around the axis, the same count used by the
        // point and triangle totals below.
        return RvGeometryManager.createCylinderGeometry(m_diameter, m_height, 24, m_bWithSections);
    }

    @Override
    public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {

        if(canvas == null){
            return null;
        }

        BranchGroup satelliteBG = new BranchGroup();

        // The copy of the shape-to-data matrix is inverted so the magnet support shapes can be
        // placed from the data system back into the inner shape.
        Mat4f matFromInnerShapeToData = getCopyMatrixFromShapeToData();

        // Without a canvas no satellite group is built and null is returned.
        Mat4f matFromDataToInnerShape = RvMatrixTransformation.invert(matFromInnerShapeToData);

        RvEditContextManager.addMagnetSupportShapes(satelliteBG, canvas, isSelected(), isHovered(), getBehaviorType(canvas.panel()), getBasisColor(), matFromDataToInnerShape, getRelatedProject());

        return satelliteBG;
    }
//endregion

    //region	IO

    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {

        // Sizes are reset so a missing tag leaves zero, which calculateInnerFields then raises to
        // geometryEpsilon; the matrix starts as identity.
        m_diameter = 0.f;
        m_height = 0.f;
        Mat4f mtx = new Mat4f();
        mtx.setIdentity();
        for(String line : lines){
            // Each line is a tag and its data separated by "::"; a line without exactly one
            // separator gets empty data.
            String[] tmpSplit = line.split("::");
            String tag = tmpSplit[0];
            String dataStr;
            // A line with more than one "::" also gets empty data, which makes a DIAMETER or
            // HEIGHT parse throw.
            if(tmpSplit.length == 2){
                dataStr = tmpSplit[1];
            }else{
                dataStr = "";
            }

            switch(tag){
                case "TRANSLATION":
                case "AXIS X":
                case "AXIS Y":
                case "AXIS Z":
                    // The matrix tags are accumulated into the same identity matrix.
                    RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
                    break;
                case "DIAMETER":
                    m_diameter = Float.parseFloat(dataStr.trim());
                    break;
                case "HEIGHT":
                    m_height = Float.parseFloat(dataStr.trim());
                    break;
                default:
                    break;
            }
        }

        // Order matters: validity first, then the matrix, then boxes from the new sizes, then the
        // fully created flag.
        setValid();
        setTransformationMatrix_DUM(mtx);
        calculateInnerFields();
        setFullyCreated(true);
    }

    @Override
    public List<String> getMyInnerDescription() {
        // Matrix lines come first, then local diameter and height under the same tags the reader
        // expects; the reader trims the space after "DIAMETER::".
        List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
        // Written as local values, so reading them back with the same matrix restores the
        // data-system size.
        lines.add("DIAMETER:: "+m_diameter);
        lines.add("HEIGHT::"+m_height);
        return lines;
    }
//endregion

    //region EDITION

    @Override
    public void resumeGhostMode() {
        // nop
    }

    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {

        // A cloud point is required until the orthogonal plane has been defined by a third vertex
        // or creation has completed.
        if(!m_orthoDefined) {
            return true;
        }

        return false;
    }

    @Override
    public void setInsertVertexMode(boolean val) {
        m_bInsertVertexModeIsOn = val;
    }

    @Override
    public void setFullyCreated(boolean val) {
        // Completing creation also counts as having defined the orthogonal plane.
        if(val) {
            m_orthoDefined = true;
        }

        super.setFullyCreated(val);
    }

    @Override
    public void incrementNbClicks() {
        // The click count drives both the vertex-manager set-up and the completion test.
        m_nbClicks++;
    }

    @Override
    public void updateStructureAtGivenStage_prepare(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {

        // On the first click a fresh vertex manager is stored as the edit context's user data,
        // unless one is already there; the create and move vertex steps cast the user data to that
        // type.
        if(editContextManager != null && m_nbClicks == 1 && !(editContextManager.getUserData() instanceof RvLineEigenVertexManager)) {
            RvLineEigenVertexManager vertexManagers = new RvLineEigenVertexManager();
            editContextManager.setUserData(vertexManagers);
        }
    }

    @Override
    public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {

        // Completion is an exact match between the click count and the mode's count: two clicks
        // for the two-pivot modes, one for one pivot, three for manual or any other mode value.
        boolean bIsNowFullyCreatedByThisAction = false;
        if(m_createMode == CREATE_MODE_AUTOFIT_TWO_PIVOTS) {
            // drawn thanks to two pivots
            if(m_nbClicks == 2) {
                bIsNowFullyCreatedByThisAction = true;
            }
        } else if(m_createMode == CREATE_MODE_AUTOFIT_TWO_PIVOTS_STRETCH) {
            if(m_nbClicks == 2) {
                bIsNowFullyCreatedByThisAction = true;
            }
        } else if(m_createMode == CREATE_MODE_AUTOFIT_ONE_PIVOT) {
            // drawn thanks to one pivot
            if(m_nbClicks == 1) {
                bIsNowFullyCreatedByThisAction = true;
            }
        } else {
            // manual
            if(m_nbClicks == 3) {
                bIsNowFullyCreatedByThisAction = true;
            }
        }
        return bIsNowFullyCreatedByThisAction;
    }

    @Override
    public void finishFullCreation(Object concernedData, RvSiteStructure siteStructure) {

        // precautions
        if(concernedData == null) {
            return;
        }
        if(!(concernedData instanceof RvCanvas3D)) {
            return;
        }
        // Kept for the callback, whose own "this" is the anonymous consumer.
        RvGenericCylinderItem thisCylinder = this;

        // automatic
        // "rootResultPath" is the directory for the detection results
        Path rootResultPath = Paths.get(getRelatedProject().getDEDirectory(), "detections");

        // "progressBar" shows the progress of the detection during the algo
        RvProgressBar progressBar = RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null;

        // we need a canvas and a 2D point to launch a detection action per se
        RvCanvas3D canvas = (RvCanvas3D) concernedData;
        // The mouse position, when there is one, is passed to the detection as its 2D point.
        RvPanel panel = canvas != null ? canvas.panel() : null;
        Point mousePos = panel != null ? panel.getMousePosition() : null;

        String resultName = this.name();

        // callback to describe what the caller wants to process with the detection
        Consumer<RvDetectionProgressInfo> whatToDoDuringProcess = new Consumer<RvDetectionProgressInfo>() {

            @Override
            public void accept(RvDetectionProgressInfo progressInfo) {

                // Only the terminal states are handled; a failure shows an error dialog, and a
                // success adds the detected cylinder to the project's data set under this item's
                // group.
                switch(progressInfo.getState()) {
                    case DONE_SUCCESS:
                    case DONE_FAIL:
                        if(appState() != null) {
                            if(progressInfo.getState() == RvDetectionProgressInfo.DetectionState.DONE_FAIL) {
                                String text = RvTranslation.getString("RvCylinderItem.ttc.autofitError");
                                String title = RvTranslation.getString("RvCylinderItem.ttc.autofitErrorTitle");
                                JOptionPane.showMessageDialog(appState().getApplicationFrame(), text, title, JOptionPane.ERROR_MESSAGE);
                            }

                            Object userData;
                            if(progressInfo.getState() == RvDetectionProgressInfo.DetectionState.DONE_SUCCESS
                                    && (userData = progressInfo.getUserData()) instanceof RvGenericCylinderItem) {
                                RvGenericCylinderItem detectedCyl = (RvGenericCylinderItem) userData;

                                RvDE myDE = getRelatedProject().getDE();
                                if(myDE != null) {
                                    // The detected cylinder takes this item's status flag before
                                    // it is added.
                                    detectedCyl.setStatusFlag_DUM(getStatusFlag());
                                    myDE.processAddItem(detectedCyl, getGroup().getGroupStructureNode());
                                }
                            }

                            // le cylindre provisoire est supprime dans tous les cas
                            appState().deleteItemForced(thisCylinder);
                        }
                        break;

                    default:
                        break;
                }

            }
        };

        // The detection is asked to try stretching, be verbose and select its result.
        RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters param = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
                .tryToStretch(true)
                .verbose(true)
                .selectResult(true);

        // any constraints ?
        RvProject project = this.getRelatedProject();
        Point3d pivot = null;
        // Two-pivot modes constrain the search axis to the current ends and use the bottom centre
        // as pivot; one-pivot mode only gives the bottom centre; manual mode returns without
        // detection.
        if(m_createMode == CREATE_MODE_AUTOFIT_TWO_PIVOTS
                || m_createMode == CREATE_MODE_AUTOFIT_TWO_PIVOTS_STRETCH) {
            // drawn thanks to two pivots
            Point3d c1 = this.getCenter_double(0, false);
            Point3d c2 = this.getCenter_double(1, false);
            Vector3d axis = this.getAxis_double(false);
            pivot = new Point3d(c1);
            param.imposedSearchAxis(axis, c1, c2, project, project, project);
        } else
            if(m_createMode == CREATE_MODE_AUTOFIT_ONE_PIVOT) {
                // drawn thanks to one pivot
                pivot = this.getCenter_double(0, false);
            } else
                return;	// rien d'autre a ce jour

        // The detection runs with the callback above, which adds the result and deletes this
        // provisional cylinder when it finishes.
        RvDetectionTask.launchDetectionAction(1, resultName, canvas, pivot, project, RvProjectManager.getAllLoadedSpatialIndexingHelpers(), param, mousePos, null, getGroup().getGroupStructureNode(), rootResultPath, progressBar, RvTranslation.getString("Detection.ttc.actionDetect"), 0, 100, whatToDoDuringProcess);
    }

    // Vertex edition handling

    private boolean updateMeWithVertices(List<Point3f> calculatedVerticesSameProject) {

        // An empty or null vertex list leaves the cylinder unchanged and reports nothing was done.
        if(RvUtil.isNullOrEmpty(calculatedVerticesSameProject)) {
            return false;
        }

        Point3d p1 = new Point3d(calculatedVerticesSameProject.get(0));
        // With one vertex both axis points coincide, so height falls to geometryEpsilon and radius
        // 0 is later raised to geometryEpsilon.
        Point3d p2 = new Point3d((calculatedVerticesSameProject.size() > 1) ? calculatedVerticesSameProject.get(1) : calculatedVerticesSameProject.get(0));
        Point3d pOrtho = (calculatedVerticesSameProject.size() > 2) ? new Point3d(calculatedVerticesSameProject.get(2)) : null;

        Point3d c1 = null, c2 = null;
        double fRadius = 0;
        // Both ends shift by the radius toward the third point, so the axis passes through the
        // midpoint of p2 and pOrtho. Example: p1 (0,0,0), p2 (0,0,2), pOrtho (1,0,2) give radius
        // 0.5 and ends (0.5,0,0) and (0.5,0,2).
        if(pOrtho != null) {
            // le 3eme point definit le diametre dans le plan orthogonal
            fRadius = Math.max(0.5 * RvUtilGeom.distance(p2, pOrtho), RvAlgoSettings.geometryEpsilon);
            Vector3d V = RvUtilGeom.vecteurUnitaire(p2, pOrtho);
            c1 = RvUtilGeom.additionne(p1, V, fRadius);
            c2 = RvUtilGeom.additionne(p2, V, fRadius);
            m_orthoDefined = true;
        } else {
            // seulement l'axe pour l'instant
            c1 = p1;
            c2 = p2;
            // Radius 0 is stored as is by set_DUM and raised to geometryEpsilon by
            // calculateInnerFields.
            fRadius = 0;
        }

        set(c1, c2, fRadius, true);
        return true;
    }

    @Override
    public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {

        // The manager was stored by updateStructureAtGivenStage_prepare on the first click;
        // without it nothing happens.
        RvLineEigenVertexManager vertexManagers = editContextManager != null ? (RvLineEigenVertexManager) editContextManager.getUserData() : null;
        if(vertexManagers == null)
            return false;

        boolean bSomethingWasDone = vertexManagers.updateStructureAtGivenStage_createModeCreateVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator, this,
                null, null, false, true, true /*bCanCalculateVerticesAndDestroyCurrent*/);

        if(!bSomethingWasDone)
            return false;

        // The shape is rebuilt from copies of the manager's calculated vertices.
        return updateMeWithVertices(vertexManagers.getCopyVertices("CALCULATED VERTEX", null));
    }

    @Override
    public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {

        RvLineEigenVertexManager vertexManagers = editContextManager != null ? (RvLineEigenVertexManager) editContextManager.getUserData() : null;
        if(vertexManagers == null)
            return false;

        // besoin d'un point reel ?
        boolean bNeedsRealPoint = vertexManagers.nbCalculatedVertices() <= 2;

        boolean bSomethingWasDone = vertexManagers.updateStructureAtGivenStage_createModeMoveVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bNeedsRealPoint, locator, getRelatedProject(), null, null, false, true,
                true /*bCanCalculateVerticesAndDestroyCurrent*/);
        if(!bSomethingWasDone)
            return false;

        return updateMeWithVertices(vertexManagers.getCopyVertices("CALCULATED VERTEX", null));
    }

    @Override
    public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud,
                                                                  RvLocator locator) {

        boolean bSomethingWasDone = false;
        // Nothing is selected at index -1, and without a structure modification manager there is
        // nowhere to keep the drag pivot.
        if(this.selectedVertexIndex() == -1) {
            return false;
        }

        RvConfigurationManager structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
        if(structureModificationManager == null) {
            return false;
        }

        IRvProject myProject = this.getRelatedProject();

        // Vertex manipulation
        // deplacement d'un vertex
        Point3d mousePointAtInDataSys = new Point3d();
        Point3d mousePivotPointAtInDataSys = new Point3d();
        Vector3d mouseDirectionInDataSys = new Vector3d();
        Vector3d mouseDirectionPivotInDataSys = new Vector3d();
        // Mouse and pivot rays are expressed in the data system so they can be intersected with
        // the cylinder's geometry.
        RvCanvas3DSupportFields supportFields = srcCanvas.getSupportFields(myProject);

        supportFields.getMouseInfoInDataSystem(me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY, myProject, mousePointAtInDataSys, mousePivotPointAtInDataSys, mouseDirectionInDataSys, mouseDirectionPivotInDataSys);

        Point2d mousePosition = new Point2d(me.mouseX, me.mouseY);
        Point2d mousePositionPivot = new Point2d(mousePosPivotX, mousePosPivotY);

        // un pivot est stocke pour definir le point d'où nous partons lorsque nous voulons dimensionner
        // et nous satisfaire d'un simple mouvement en 2D
        Point3d pivotVertex = (Point3d) structureModificationManager.getConfigurationItem("PIVOT VERTEX");
        if(pivotVertex == null) {
            pivotVertex = new Point3d(getCopyVertex(this.selectedVertexIndex(), false));
            structureModificationManager.setConfigurationItem("PIVOT VERTEX", pivotVertex);
        }

        // Indices 0 to 2 move an end along the axis, with 0 the bottom and 1 or 2 the top; corners
        // 3 to 6 belong to the bottom face and 7 to 10 to the top.
        if(this.selectedVertexIndex() <= 2) {
            // 1st or 2nd center -> move along the cyli axis
            int bottomOrTop = (this.selectedVertexIndex() == 0) ? 0 : 1;

            bSomethingWasDone = setCenterEnds(bottomOrTop, mousePosition, mousePositionPivot, srcCanvas);

        } else {
            // corner -> keep it moving along a vector that goes from its center to its pivot vertex
            int bottomOrTop = ((this.selectedVertexIndex() - 3 < 4) ? 0 : 1);

            // The centre of the face that holds the dragged corner.
            Point3f center = getCenter(bottomOrTop, false);
            // The corner slides on the line from its face centre through the pivot corner; both
            // rays are intersected with that line.
            Vector3d pivotCornerDirection = RvUtilGeom.vecteurUnitaire(center, pivotVertex);

            // Without an intersection for the pivot ray the cylinder stays unchanged.
            Point3d pivotInter = RvUtilGeom.intersectionDroiteDroite(mousePivotPointAtInDataSys, mouseDirectionPivotInDataSys, center, pivotCornerDirection, false);
            if(pivotInter == null) {
                return false; // reste inchange
            }

            Point3d currentInter = RvUtilGeom.intersectionDroiteDroite(mousePointAtInDataSys, mouseDirectionInDataSys, center, pivotCornerDirection, false);

            // Only the part of the mouse displacement along the corner direction moves the corner.
            Vector3d translationProposition = RvUtilGeom.vecteur(pivotInter, currentInter);
            double scal = RvUtilGeom.produitScalaire(translationProposition, pivotCornerDirection);

            Point3f newCorner = new Point3f(RvUtilGeom.additionne(pivotVertex, pivotCornerDirection, scal));
            // newCorner is in data -> we should put it in local
            Mat4f myMtxInverse = getTransformationMatrixInverse();
            // Back in local coordinates a corner sits at x = plus or minus the radius, so the new
            // radius is the absolute local x: a local x of 0.6 gives a diameter of 1.2.
            myMtxInverse.transform(newCorner);
            // et c'est en coordonnees locales cylindriques
            // newCorner.x locale = newRadiusLocal
            double newRadiusLocal = Math.abs(newCorner.x);
            // The diameter is wrapped in metres for setValueDirect; as a local value it is then
            // read as a data-system value by that call.
            RvMeasurement<UnitOfLength> diameter = new RvMeasurement<UnitOfLength>(UnitOfLength.METRE, 2. * newRadiusLocal);
            // Going through setValueDirect with events on sends the full property notification and
            // compilation.
            setValueDirect(CylinderProperty.DIAMETER, diameter, true);

            bSomethingWasDone = true;
        }

        return bSomethingWasDone;
    }

    protected boolean setCenterEnds(int bottomOrTop, Point2d mousePosition, Point2d mousePositionPivot, RvCanvas3D srcCanvas) {

        if(!isValid()) {
            return false;
        }

        if(bottomOrTop != 0 && bottomOrTop != 1) {
            return false;
        }

        boolean bInLocalSystem = false;

        // The end is moved along the data-system axis according to the 2D mouse motion from the
        // pivot; a broken result refuses the move.
        Point3f nouvellesCoordonnees = RvDEItemHelper.moveAlongAxis(getCenter(bottomOrTop, false), getAxis(false), mousePosition, mousePositionPivot, srcCanvas, getRelatedProject());
        if(RvUtil.isSomethingWrongWith(nouvellesCoordonnees)) {
            return false;
        }

        Point3d ptOldBottom = getCenter_double(0, bInLocalSystem);
        Point3d ptOldTop = getCenter_double(1, bInLocalSystem);

        // Only the dragged end changes; the other end and the radius are kept by setCenterEnds.
        if(bottomOrTop == 0)
            ptOldBottom.set(nouvellesCoordonnees);
        else
            ptOldTop.set(nouvellesCoordonnees);

        setCenterEnds(ptOldBottom, ptOldTop, bInLocalSystem);

        return true;
    }

    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {

        // Hover testing is shared with the cone item, given this item and a supplier for the face
        // squares.
        return RvGenericConeItem.getHoveredVertexIndex(this, mouseX, mouseY, canvas, eye, distanceThresholdPix, this::getCopyBoundingBoxSurfaceInCommonSystem);
    }

    @Override
    public int nbVertices() {
        // Eleven vertices: two end centres, one middle slot with no point, and the eight corners
        // of the box around the cylinder.
        return 3 + 2 * 4;
    }

    @Override
    public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
        if(!isValid()) {
            return null;
        }
        // Indices 0 and 1 are the end centres, 2 has no point, and 3 to 10 map to box corners 0 to
        // 7.
        switch(i) {
            case 0:
            case 1:
                return getCenter(i, bInLocalSystem);
            case 2:
                return null; // pas de milieu defini
            default:
                int cornerInd = i - 3;
                return getCopyBoxCorner(cornerInd, bInLocalSystem);
        }
    }

    // bounding box utilities
    private Point3f getCopyBoxCorner(int cornerInd, boolean bInLocalSystem) {

        // The matrix is used only when a data-system corner is requested and the matrix is not
        // null.
        Mat4f myMtx = getTransformationMatrixByRef();

        // Local radius and half height, scaled by the matrix when the data system is asked for.
        float r = 0.5f * getDiameter(true), halfH = 0.5f * getHeight(true);
        Point3f Plocal = new Point3f();
        // 01 02 03 04 - 05 06 07 08
        if(cornerInd == 0) {
            Plocal.set(-r, -halfH, -r);
        } else
            if(cornerInd == 1) {
                Plocal.set(r, -halfH, -r);
            } else
                if(cornerInd == 2) {
                    Plocal.set(r, -halfH, r);
                } else
                    if(cornerInd == 3) {
                        Plocal.set(-r, -halfH, r);
                    } else
                        if(cornerInd == 4) {
                            Plocal.set(-r, halfH, -r);
                        } else
                            if(cornerInd == 5) {
                                Plocal.set(r, halfH, -r);
                            } else
                                if(cornerInd == 6) {
                                    Plocal.set(r, halfH, r);
                                } else
                                    if(cornerInd == 7) {
                                        Plocal.set(-r, halfH, r);
                                    }

        // Corners 0 to 3 go around the bottom face in the order (-r,-r), (r,-r), (r,r), (-r,r) in
        // x and z; corners 4 to 7 repeat that order on the top. Any other index leaves the local
        // origin.
        if(!bInLocalSystem && myMtx != null) {
            myMtx.transform(Plocal);
        }

        return Plocal;
    }

    // bounding box utilities
    private List<Point3d> getCopyBoundingBoxSurfaceInCommonSystem(int bottomOrTop) {

        float r = 0.5f * getDiameter(true), halfH = 0.5f * getHeight(true);
        // Side 0 is the bottom face at -H/2; any other value gives the top face.
        float sign = (bottomOrTop == 0) ? -1 : 1;
        // Corners go through the inner-to-common matrix, not the data-system matrix, so the
        // squares are in the common system.
        Mat4d mtx = getInnerToCommonMatrix();
        List<Point3d> poly = new ArrayList<>();
        Point3d Plocal = new Point3d(-r, sign * halfH, -r);
        // 01 02
        // 03 04
        mtx.transform(Plocal);
        poly.add(Plocal);
        Plocal = new Point3d(r, sign * halfH, -r);
        mtx.transform(Plocal);
        poly.add(Plocal);
        Plocal = new Point3d(r, sign * halfH, r);
        mtx.transform(Plocal);
        poly.add(Plocal);
        Plocal = new Point3d(-r, sign * halfH, r);
        mtx.transform(Plocal);
        poly.add(Plocal);
        return poly;
    }

    @Override
    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {

        Point3f pMotor = null;
        String info = null;

        // Overlay text is built only for a valid, selected item; otherwise the cone helper still
        // draws with a null text and point.
        if(isValid() && isSelected()) {
            int bottomOrTop = -1;
            // Corner indices 3 to 6 pick the bottom end and 7 to 10 the top; below 3, index 0
            // picks the bottom and any other index the top.
            if(selectedVertexIndex() >= 3) {
                bottomOrTop = selectedVertexIndex() - 3 < 4 ? 0 : 1;
            } else {
                bottomOrTop = selectedVertexIndex() == 0 ? 0 : 1;
            }

            pMotor = getCenter(bottomOrTop, false);
            Tuple3 pReal = RvTransformations.providerToGUI(ItemProperty.CENTER, pMotor, getRelatedProject(), null);
            String coordsStr = RvUtilFrom.toStringTupleUnits(pReal, ItemProperty.CENTER.getTypeField().getMeasurable(), "; ", true);
            info = "[ " + coordsStr + " ]";

            info += "\nØ: " + RvUtilUnits.prettyPrintFromMeters(getDiameter(false), CylinderProperty.DIAMETER, true);
            info += "\nH: " + RvUtilUnits.prettyPrintFromMeters(getHeight(false), CylinderProperty.HEIGHT, true);
        }

        // Both end diameters given to the shared cone drawing are the local diameter, since a
        // cylinder has equal ends.
        RvGenericConeItem.drawOverlay(this, canvas, draw, m_diameter, m_diameter, info, pMotor);

        super.drawOverlay(canvas, draw);
    }
//endregion

    //region GEOMETRIE LOGIQUE

    @Override
    public boolean contains_raw(double x, double y, double z)
    {
        // Items still being created contain no point.
        if(!isFullyCreated())
            return false;

        Mat4f mtxInv = getTransformationMatrixInverseByRef();
        double yloc = RvMatrixTransformation.getTransformedY(x, y, z, 1, mtxInv);
        // The point is taken to local coordinates; it lies inside only if |y| <= H/2 and x squared
        // plus z squared <= R squared.
        if(Math.abs(yloc) > m_height / 2.)
            return false;

        double xloc = RvMatrixTransformation.getTransformedX(x, y, z, 1, mtxInv);
        double zloc = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mtxInv);

        float Rlocal = m_diameter / 2.f;

        // Example with H = 2 and R = 0.5: local (0.3, 0.9, 0.3) gives 0.18 <= 0.25, so it is
        // inside; points on the surface count as inside.
        if(xloc * xloc + zloc * zloc <= Rlocal * Rlocal) return true;
        else return false;
    }

    // ----------------------------------------------------------------------
    // calcul du point d'impact demande
    // -> premiere intersection trouvee sur la surface cylindrique ou le chapeau
    @Override
    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {

        if(!isValid())
            return null;

        // The eye is transformed with w = 1 and the direction with w = 0, so the translation does
        // not act on the direction.
        Mat4f mtxInv = getTransformationMatrixInverseByRef();

        // passage des coordonnees dans le systeme local de l'objet
        // pour les calculs d'intersection
        double x0 = RvMatrixTransformation.getTransformedX(eye.x, eye.y, eye.z, 1.0, mtxInv);
        // Local coordinates let the intersection use the stored local radius and height directly.
        double y0 = RvMatrixTransformation.getTransformedY(eye.x, eye.y, eye.z, 1.0, mtxInv);
        double z0 = RvMatrixTransformation.getTransformedZ(eye.x, eye.y, eye.z, 1.0, mtxInv);

        // Direction components in local coordinates; w = 0 keeps the translation out.
        double ux = RvMatrixTransformation.getTransformedX(dir.x, dir.y, dir.z, 0.0, mtxInv);
        double uy = RvMatrixTransformation.getTransformedY(dir.x, dir.y, dir.z, 0.0, mtxInv);
        double uz = RvMatrixTransformation.getTransformedZ(dir.x, dir.y, dir.z, 0.0, mtxInv);

        // The hit search runs from distance 0 to infinity along the local ray, with the local
        // radius and height.
        IRvMutableSpatialIndexingRecord rec = RvAlgoCylinder.getRayCastedSurfaceElement_raw(x0, y0, z0, ux, uy, uz, m_diameter / 2f, m_height, true, 0, Double.POSITIVE_INFINITY);
        if(rec != null) {

            // The local hit is moved back to the data system before it is stored; its colour is
            // the basis colour or 0.
            Mat4f mtx = getTransformationMatrixByRef();
            Point3d HIT = rec.getCoordsD();
            double HITx_inData = RvMatrixTransformation.getTransformedX(HIT.x, HIT.y, HIT.z, 1, mtx);
            double HITy_inData = RvMatrixTransformation.getTransformedY(HIT.x, HIT.y, HIT.z, 1, mtx);
            double HITz_inData = RvMatrixTransformation.getTransformedZ(HIT.x, HIT.y, HIT.z, 1, mtx);
            // le point d'impact
            rec.set((float) HITx_inData, (float) HITy_inData, (float) HITz_inData, getBasisColor() != null ? getBasisColor().getRGB() : 0);

            // modification de la normale
            Vector3f N = rec.getNormal();
            if(N != null) {
                double Nx_inData = RvMatrixTransformation.getTransformedX(N.x, N.y, N.z, 0, mtx);
                double Ny_inData = RvMatrixTransformation.getTransformedY(N.x, N.y, N.z, 0, mtx);
                double Nz_inData = RvMatrixTransformation.getTransformedZ(N.x, N.y, N.z, 0, mtx);
                // The normal is mapped as a vector (w = 0) into the data system, then packed.
                rec.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(Nx_inData, Ny_inData, Nz_inData, 10));
            }
        }

        return rec;
    }

    // ----------------------------------------------------------------------
    // signed distance computed in the local system, scaled back to the data system
    @Override
    public double distanceToSigned_raw(double x, double y, double z) {

        if(!isFullyCreated())
            return Double.POSITIVE_INFINITY;

        // Not-yet-created items report infinite distance above so they never count as near.
        Mat4f mtxInv = getTransformationMatrixInverseByRef();

        double xloc = RvMatrixTransformation.getTransformedX(x, y, z, 1.0, mtxInv);
        double zloc = RvMatrixTransformation.getTransformedZ(x, y, z, 1.0, mtxInv);

        double yloc = RvMatrixTransformation.getTransformedY(x, y, z, 1.0, mtxInv);
        double distLocal = RvAlgoCylinder.distanceToSigned(xloc, yloc, zloc, m_diameter / 2f, m_height);
        // The local distance is multiplied by the scale: a local 0.1 at scale 2 gives 0.2.
        return getTransformationScale() * distLocal;
    }
//endregion

    //region UTILITAIRES


    @Override
    public String type() {
        return "Cylinder";	// pas de i18n
    }

    @Override
    public String contextDependentType() {
        return type();
    }

    @Override
    public int nbPoints3DHR() {
        // 48 points: two rings of 24 segments.
        return 48;
    }

    @Override
    public int nbTriangles3DHR() {
        // Two triangles per side segment give 48, and each cap fan gives 24 minus 2, that is 22,
        // so 44 more.
        return 2 * 24 + (24 - 2) * 2; // 92
    }

    @Override
    public int nbPoints3DInShape() {
        return 48;
    }

    @Override
    public int nbTriangles3DInShape() {
        return nbTriangles3DHR();
    }

    @Override
    public int classId() {
        return classId;
    }

    public float getHeight(boolean bInLocalSystem) {

        // The data-system height is the local height times the scale.
        return bInLocalSystem ? m_height : m_height * getTransformationScale();
    }

    public float getDiameter(boolean bInLocalSystem) {
        return bInLocalSystem ? m_diameter : m_diameter * getTransformationScale();
    }

    public float getRadius(boolean bInLocalSystem) {
        return 0.5f * getDiameter(bInLocalSystem);
    }

    public double areaUV(boolean bInLocalSystem) {
        //	lateral area (s = 2.pi.r.h)
        double area = areaUV_raw();
        // The raw area is in the data system; dividing by the scale squared gives the local area.
        // Diameter 1 and height 2 give 2 pi, about 6.283.
        if(bInLocalSystem) {
            area /= getTransformationScale() * getTransformationScale();
        }
        return area;
    }

    @Override
    public double areaUV_raw() {
        // pi times diameter times height equals 2 pi r h.
        return Math.PI * getDiameter(false) * getHeight(false);
    }

    public double areaBase(boolean bInLocalSystem) {
        //	base area (s = pi.r.r)
        double area = areaBase_raw();
        // Same conversion as the lateral area: the local area is the data-system area divided by
        // the scale squared.
        if(bInLocalSystem) {
            area /= getTransformationScale() * getTransformationScale();
        }
        return area;
    }

    public RvMeasurement<IRvUnit> getHeightMeasure(boolean bInLocalSystem) {
        return RvUtilUnits.metersToUser(getHeight(bInLocalSystem));
    }

    public RvMeasurement<IRvUnit> getDiameterMeasure(boolean bInLocalSystem) {
        return RvUtilUnits.metersToUser(getDiameter(bInLocalSystem));
    }

    public RvMeasurement<UnitOfSurface> getAreaBaseMeasure(boolean bInLocalSystem) {
        // The area is wrapped in square metres.
        return new RvMeasurement<>(UnitOfSurface.METRE2, areaBase(bInLocalSystem));
    }

    public double areaBase_raw() {
        float r = getDiameter(false) / 2.f;
        // The radius comes from the data-system diameter, so this area is in the data system.
        return Math.PI * r * r;
    }

    public double volume(boolean bInLocalSystem) {
        //	Compute volume
        double vol = volume_raw();
        if(bInLocalSystem) {
            // Volume scales with the cube of the scale.
            vol /= getTransformationScale() * getTransformationScale() * getTransformationScale();
        }
        return vol;
    }

    @Override
    public double volume_raw() {
        double R = 0.5 * getDiameter(false);
        double H = getHeight(false);
        // Radius 0.5 and height 2 give pi times 0.25 times 2, about 1.571.
        return Math.PI * R * R * H;
    }

    @Override
    public Map<IProperty, String> getHeadersCSV() {
        Map<IProperty, String> vHeaders = super.getHeadersCSV();

        // Only the end-centre components, radius and height are added here; the other columns come
        // from the base class.
        vHeaders.put(CylinderProperty.CENTER_BOTTOM_X, RvTranslation.getString("Items.ttc.Pt1X"));
        vHeaders.put(CylinderProperty.CENTER_BOTTOM_Y, RvTranslation.getString("Items.ttc.Pt1Y"));
        vHeaders.put(CylinderProperty.CENTER_BOTTOM_Z, RvTranslation.getString("Items.ttc.Pt1Z"));
        vHeaders.put(CylinderProperty.CENTER_TOP_X, RvTranslation.getString("Items.ttc.Pt2X"));
        vHeaders.put(CylinderProperty.CENTER_TOP_Y, RvTranslation.getString("Items.ttc.Pt2Y"));
        vHeaders.put(CylinderProperty.CENTER_TOP_Z, RvTranslation.getString("Items.ttc.Pt2Z"));
        vHeaders.put(CylinderProperty.RADIUS, RvTranslation.getString("Items.ttc.Rayon"));
        vHeaders.put(CylinderProperty.HEIGHT, RvTranslation.getString("Items.ttc.Longueur"));

        return vHeaders;
    }

    @Override
    public Map<IProperty, String> getValuesAsMapStrings() {
        Map<IProperty, String> vValues = super.getValuesAsMapStrings();

        // Centres are converted to GUI coordinates, as in getCenterLid, so exported values match
        // the display.
        Tuple3 pt = RvTransformations.providerToGUI(RvPointPanel.TupleProperty.POINT3, getCenter(0, false), getRelatedProject(), null);

        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_BOTTOM_X, pt.xd(), vValues);
        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_BOTTOM_Y, pt.yd(), vValues);
        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_BOTTOM_Z, pt.zd(), vValues);

        pt = RvTransformations.providerToGUI(RvPointPanel.TupleProperty.POINT3, getCenter(1, false), getRelatedProject(), null);

        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_TOP_X, pt.xd(), vValues);
        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_TOP_Y, pt.yd(), vValues);
        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_TOP_Z, pt.zd(), vValues);

        // Radius and height are added through the shared property path, which formats them like
        // their displayed values.
        addPropertyToLineCSV(CylinderProperty.RADIUS, vValues);
        addPropertyToLineCSV(CylinderProperty.HEIGHT, vValues);

        return vValues;

    }


//endregion

    //region EXPORT RVM

    @Override
    public int getPrimitiveTypeRVM() {
        return 8; // Cylinder
    }

    @Override
    public Mat4f getCartesianForExportRVM() {
        // Index 2 keeps the cylinder axis on Z, matching the export box below, which puts the
        // height on Z; the origin is the axis midpoint.
        return getCalculatedCartesian(getCenter_double(false), getAxis_double(false), 2).getTransformationMatrix();
    }

    @Override
    public RvBoundingBox getInnerBoundingBoxForExportRVM() {
        float diam = getDiameter(false);
        float height = getHeight(false);
        RvBoundingBox bb = new RvBoundingBox();
        // Plus or minus half the diameter on X and Y and half the height on Z, in the data system.
        bb.add(-0.5 * diam, -0.5 * diam, -0.5 * height);
        bb.add(0.5 * diam, 0.5 * diam, 0.5 * height);
        return bb;
    }

    @Override
    public List<String> stringForExportRVM_Specific() {
        // Conversion en milimetres
        float radiusMilli = 0.5f * getDiameter(false) * 1000;
        float heightMilli = getHeight(false) * 1000;

        List<String> linesSpecific = new ArrayList<>();
        // Locale.US fixes the decimal point; the radius comes first, then the height, with seven
        // decimals each: a radius of 0.125 m prints as 125.0000000.
        linesSpecific.add("\t " + String.format(Locale.US, "%.7f", radiusMilli) + "    " + String.format(Locale.US, "%.7f", heightMilli));
        return linesSpecific;
    }

    @Override
    public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path) {
        List<String> linesSpecific = new ArrayList<>();
        // The header carries the path only when one is given; the DESC line is written only when
        // comments exist.
        linesSpecific.add("NEW CYLINDER" + (path != null ? " " + path : ""));
        if(!RvUtil.isNullOrEmpty(comments())) {
            linesSpecific.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|");
        }
        linesSpecific.add("  POS " + toStringPDMS(getCenter(), mtxDelta, null));
        linesSpecific.add("  ORI " + toStringOrientationPDMS(mtxDelta));
        // Sizes are written through the delta matrix so they follow the same transformation as the
        // position.
        linesSpecific.add("  DIAM " + RvUtilFormat.toStringDimensionPDMS(getDiameter(false), mtxDelta));
        linesSpecific.add("  HEIG " + RvUtilFormat.toStringDimensionPDMS(getHeight(false), mtxDelta));
        return linesSpecific;
    }


//endregion


    //region SERIALISATION


    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {

        String formatVersion = params.getVersionIdSanitized();
        VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);

        // For format versions not strictly newer than the legacy threshold, a legacy layout is
        // written and the method returns without writing the current layout.
        if(!VersionNumber.isStrictlyNewer(versionNumber, RvDEItemLegacyManager.versionNumber_HandleLegacyItems)) {
            try {
                DataOutputStream dataOut = params.getDataOut();

                // Legacy layout: empty name and comments, three flags, then each end centre
                // preceded by true, the radius, then false and true.
                dataOut.writeUTF(""); // name
                dataOut.writeUTF(""); // comments
                dataOut.writeBoolean(false); // allowsCommentsEditing
                dataOut.writeBoolean(false); // m_bIsBeingCreated
                dataOut.writeBoolean(true); // m_bIsFullyCreated


                // Each end centre is converted from data-system to real coordinates as it is
                // written.
                dataOut.writeBoolean(true);
                RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(this.getCenter(0, false), null, dataOut);

                dataOut.writeBoolean(true);
                RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(this.getCenter(1, false), null, dataOut);

                // The legacy record stores the data-system radius, not the local diameter.
                float runningRadius = (float) (0.5 * getDiameter(false));
                dataOut.writeFloat(runningRadius);

                dataOut.writeBoolean(false);

                dataOut.writeBoolean(true);

            } catch(Exception e) {
                // Creation du fichier perdue si erreur
                Rvlog.logger.error(Rvlog.toString(e));
            }
            return;
        }

        try {
            // Ecriture des elements d'un objet item primaire

            DataOutputStream dataOut = params.getDataOut();
            // Both layouts hold the matrix, then the local diameter and height; only the non-light
            // format adds the uncertainty flag.
            if(params.getFormat().equals("light")) {
                RvMatrixTransformation.writeBinary(getTransformationMatrixByRef(), dataOut, params.getVersionId(), params.getFormat());
                dataOut.writeFloat(getDiameter(true));
                dataOut.writeFloat(getHeight(true));
            } else {
                RvMatrixTransformation.writeBinary(getTransformationMatrixByRef(), dataOut, params.getVersionId(), params.getFormat());
                dataOut.writeFloat(getDiameter(true));
                dataOut.writeFloat(getHeight(true));
                // The uncertainty flag is false here, so the reader below skips its uncertainty
                // block for these records.
                dataOut.writeBoolean(false); // no fitting uncertainties
            }
        } catch(Exception e) {
            // Creation du fichier perdue si erreur
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
        boolean bOk = false;
        Mat4f mtx = null;

        try {
            // Must mirror the writer: the light format has no flag after the height, the other
            // format does.
            if(format != null && format.equals("light")) {
                mtx = RvMatrixTransformation.readBinary(dis, false);
                m_diameter = dis.readFloat();
                m_height = dis.readFloat();
                bOk = true;
            } else {
                mtx = RvMatrixTransformation.readBinary(dis, false);
                m_diameter = dis.readFloat();
                m_height = dis.readFloat();
                // When the flag is set, one mean value and five values are read only to advance
                // the stream; none of them is kept on the item.
                double[] m_fitUncertainties = new double[5];
                if(dis.readBoolean()) // m_fitUncertainties != null
                {
                    dis.readDouble();    // mean uncertainty
                    for(int i = 0; i < m_fitUncertainties.length; i++) {
                        m_fitUncertainties[i] = dis.readDouble();
                    }
                }
                bOk = true;
            }

            // Same order as the text reader: validity, matrix, boxes, then the fully created flag.
            if(bOk) {
                setValid();
                if(mtx != null) {
                    setTransformationMatrix_DUM(mtx);
                }
                calculateInnerFields();
                setFullyCreated(true);
            }
            // Any read error returns false after debug logging; fields read before it keep their
            // values.
            return true;
        } catch(Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
            return false;
        }
    }

//endregion

    //region GEOMETRIE 3D

    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {

        Mat4f mtx = getTransformationMatrix();

        // The mesh is built in local coordinates with the local radius, height, 24 segments and
        // the section flags.
        RvPrimIndexedMesh prim = RvPrimCylinder.getCylinderMesh(0.5f * getDiameter(true), getHeight(true), 24, m_bWithSections);
        // The item matrix is attached in double precision, so the mesh vertices stay local.
        prim.setTransformationMatrix(new Mat4d(mtx));

        return prim;
    }

    @Override
    public boolean canProvideMesh() {
        return true;
    }

    @Override
    public float getManipulatorSize() {
        return m_manipulatorSize;
    }

    public void applyStandardParameters(double theta, double phi, double a, double b, double r, Point3d aPointOnSection1, Point3d aPointOnSection2) {

        // theta and phi give the axis direction u = (cos phi sin theta, sin phi sin theta, cos
        // theta); v and w are unit vectors perpendicular to u.
        double cosTheta = Math.cos(theta);
        double sinTheta = Math.sin(theta);
        double cosPhi = Math.cos(phi);
        double sinPhi = Math.sin(phi);

        Vector3d u = new Vector3d(), v = new Vector3d(), w = new Vector3d(), w1 = new Vector3d();

        // With theta = 0 and phi = 0: u = (0,0,1), v = (1,0,0) and w = (0,1,0).
        u.set(cosPhi * sinTheta, sinPhi * sinTheta, cosTheta);
        v.set(cosPhi * cosTheta, sinPhi * cosTheta, -sinTheta);
        w.set(-sinPhi, cosPhi, 0);
        w1.set(cosPhi, sinPhi, 0);

        // The axis point C = a v + b w lies in the plane through the origin perpendicular to u; in
        // the example, a = 2 and b = 3 give C = (2,3,0).
        Point3d C = new Point3d();
        C.x = a * v.x + b * w.x;
        C.y = a * v.y + b * w.y;
        C.z = a * v.z + b * w.z;

        // Each end comes from projectionSurPlan of C with one section point and the axis u.
        Point3d C1Abs = RvUtilGeom.projectionSurPlan(C, aPointOnSection1, u, false);
        Point3d C2Abs = RvUtilGeom.projectionSurPlan(C, aPointOnSection2, u, false);

        // The radius is stored as given, since set_DUM rebuilds an unscaled frame.
        set_DUM(C1Abs, C2Abs, r);

        // doneCreating_DUM recomputes inner fields again and flags the item fully created.
        calculateInnerFields();
        doneCreating_DUM();
    }

    public void applyStandardParameters(double[] standardParameters, Point3d aPointOnSection1, Point3d aPointOnSection2) {

        // The array layout is theta, phi, a, b, r, and it must hold at least five values;
        // computeFitResults builds its start vector in the same form.
        double theta = standardParameters[0];
        double phi = standardParameters[1];
        double a = standardParameters[2];
        double b = standardParameters[3];
        double r = standardParameters[4];

        applyStandardParameters(theta, phi, a, b, r, aPointOnSection1, aPointOnSection2);
    }
//endregion

    //region CALCUL OCL

    @Override
    public boolean isCapableOCL() {
        return true;
    }

    @Override
    public boolean canDemolish() {
        return true;
    }

    @Override
    public boolean canClip() {
        return true;
    }

    @Override
    public int getItemSizeInnerOCL() {
        // Two floats per item, written by serializeInnerOCL below.
        return 1 + 1;
    }

    @Override
    public boolean serializeInnerOCL(ByteBuffer buffer) {

        // Half height then radius, both local; the count and order must match getItemSizeInnerOCL.
        buffer.putFloat(m_height / 2.f).putFloat(m_diameter / 2.f);
        return true;
    }

    @Override
    public boolean needOptimisationOCL() {
        return false;
    }
//endregion

    //region	MAGNETISATION

    @Override
    public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
        // Nothing is magnetized on an invalid item.
        if(!isValid()) {
            return false;
        }
        // geometrie logique
        Point3d C1 = IRvProject.data2Common(getCenter(0, false), getRelatedProject());
        // Both end centres are converted from the data system to the common system before
        // snapping.
        Point3d C2 = IRvProject.data2Common(getCenter(1, false), getRelatedProject());

        // Bottom centre, then top centre, then the axis segment; the first that accepts the point
        // wins.
        if(pickedPointMgr.magnetizeOnPoint(C1)) {
            return true;
        }
        if(pickedPointMgr.magnetizeOnPoint(C2)) {
            return true;
        }
        if(pickedPointMgr.magnetizeOnSegment(C1, C2)) {
            return true;
        }

        return false;
    }
//endregion

    //region Cylindre dans le meme systeme que...
    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Cylindres dans le meme systeme que...
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public static List<RvGenericCylinderItem> concatenateCylindersFromSameProject(List<RvGenericCylinderItem> cylinders, double distanceBetweenCylindersTolerance) {
        // Merges coaxial cylinders of matching radius whose intervals along the axis are close.
        // The cylinders kept are reshaped in place, and the ones returned here are for the caller
        // to remove.
        List<RvGenericCylinderItem> cylindresASupprimer = new ArrayList<>();

        // A cylinder leaves the active set once it has been placed in a group, so it is neither
        // grouped twice nor used as a group seed.
        boolean[] flagUnprocessed = new boolean[cylinders.size()];
        for(int k = 0; k < flagUnprocessed.length; k++) {
            flagUnprocessed[k] = true;
        }

        RvConfigurationManager classesEquivalence = new RvConfigurationManager();
        // Phase one groups each still-active cylinder with the active ones that share its axis and
        // radius.
        for(int i = 0; i < cylinders.size(); i++) {
            if(flagUnprocessed[i]) {
                RvGenericCylinderItem cyl = cylinders.get(i);
                // Radius matching is on and proximity off, so this phase groups by shared line
                // only; gaps are handled in phase two.
                List<Integer> cylIndices = cyl.getAlignedCylinders(cylinders, flagUnprocessed, true, false, distanceBetweenCylindersTolerance);
                flagUnprocessed[i] = false;
                if(!RvUtil.isNullOrEmpty(cylIndices)) {
                    // Si l on a trouve au moins un objet aligne, alors par definition,
                    // ils sont tous aligne par rapport au premier,
                    // ce qui en fait donc des cylindres partageant le meme systeme de reference
                    for(int ind : cylIndices) {
                        // on s'assure de ne pas les re-traiter par la suite
                        flagUnprocessed[ind] = false;
                    }
                    // compris le premier ... par consequent
                    cylIndices.add(i);
                    // The key holds the seed's bottom centre and axis: x, y, z, then ax, ay, az.
                    // Java arrays hash by identity, so each group gets its own entry.
                    float[] droite = new float[6];
                    Point3f C1 = cyl.getCenter(0, false);
                    Vector3f axis = cyl.getAxis(false);
                    droite[0] = C1.x;
                    droite[1] = C1.y;
                    droite[2] = C1.z;
                    droite[3] = axis.x;
                    droite[4] = axis.y;
                    droite[5] = axis.z;
                    classesEquivalence.setConfigurationItem(droite, cylIndices);
                }
            }
        }
        // Phase two works on one shared line at a time.
        Set<Map.Entry<Object, Object>> set = classesEquivalence.getiterableSet();
        for(Map.Entry<Object, Object> entry : set) {
            // cles = equation de la droite commune
            float[] droite = (float[]) entry.getKey();
            // objets = cylindres concernes
            List<Integer> cylIndices = (List<Integer>) entry.getValue();
            // The stored axis is renormalized so the dot products below give lengths along the
            // line.
            Vector3f axis = new Vector3f(droite[3], droite[4], droite[5]);
            axis.normalize();
            Point3f C = new Point3f(droite[0], droite[1], droite[2]);
            int N = cylIndices.size();
            // construire les intervalles
            RvBoundingBox[] BBs = new RvBoundingBox[N];
            // Each cylinder becomes a one-dimensional interval along the line, kept on the X of a
            // bounding box: a line through the origin along Z and ends at z = 2 and z = 3 give the
            // interval [2, 3].
            for(int i = 0; i < N; i++) {
                int cylInd = cylIndices.get(i);
                RvGenericCylinderItem cyl = cylinders.get(cylInd);
                // Vectors from the line point to each end, projected on the axis.
                Vector3f CC1 = RvUtilGeom.vecteur(C, cyl.getCenter(0, false));
                Vector3f CC2 = RvUtilGeom.vecteur(C, cyl.getCenter(1, false));
                RvBoundingBox BB = new RvBoundingBox();
                BB.add(RvUtilGeom.produitScalaire(CC1, axis), 0, 0);
                BB.add(RvUtilGeom.produitScalaire(CC2, axis), 0, 0);
                BBs[i] = BB;
            }

            // calculs et recherche des intervalles consecutifs
            double[][] distances = new double[N][N]; // termes diagonaux nuls
            // Pairwise interval distances are filled symmetrically; the diagonal stays 0.
            for(int i = 0; i < N; i++) {
                RvBoundingBox BB1 = BBs[i];
                for(int j = i; j < N; j++) {
                    if(j == i) {
                        continue;
                    }
                    RvBoundingBox BB2 = BBs[j];
                    // distance entre les cylindres initiaux
                    distances[i][j] = BB1.distanceTo_raw(BB2);
                    distances[j][i] = distances[i][j];
                }
            }
            // construire les tables de hachage
            RvConfigurationManager connectionMgr = new RvConfigurationManager();
            // Holds, for each position, the parent whose list it joined; -1 means none yet.
            int[] connectionParentId = new int[N]; // indice du parent de chaque intervalle
            // Annulations
            for(int k = 0; k < N; k++) {
                connectionParentId[k] = -1; // init
            }
            // A position with no parent starts its own list; one that already has a parent adds to
            // that parent's list, so chains such as 0 near 1 and 1 near 2 end up in one list.
            for(int i = 0; i < N; i++) {
                List<Integer> connections = null;
                int parentId = connectionParentId[i];
                if(parentId == -1) {
                    // l'ajout au dictionnaire se fera plus tard
                    connections = new ArrayList<>();
                    parentId = i;
                } else {
                    // The list entries are positions in cylIndices, not indices in the cylinders
                    // list.
                    connections = (List<Integer>) connectionMgr.getConfigurationItem(parentId);
                }
                for(int j = i; j < N; j++) {
                    if(j == i) {
                        continue;
                    }
                    // ce cylindre appartient a la meme connectivite !
                    if(distances[i][j] < distanceBetweenCylindersTolerance) {
                        // on met a jour l'objet dans la table des hashs (avec la cle du pere)
                        connections.add(j);
                        // et on note que l'objet j est dependant du pere de i !
                        connectionParentId[j] = parentId;
                    }
                }
                // A list is stored only when it received at least one neighbour, and it gets its
                // own position added; an isolated cylinder stays unchanged.
                if(!RvUtil.isNullOrEmpty(connections)) {
                    if(!connections.contains(i)) {
                        connections.add(i);
                    }
                    connectionMgr.setConfigurationItem(parentId, connections);
                }
            }
            // les cylindres sont repartis dans des listes où ils s'enchainent, reste a les fusionner
            int nbConnections = connectionMgr.nbConfigurationItems();
            nbConnections += 1 - 1;
            // Phase three merges each chain into the cylinder at its list's first entry.
            Set<Map.Entry<Object, Object>> set2 = connectionMgr.getiterableSet();
            for(Map.Entry<Object, Object> entry2 : set2) {
                int parentIndice = (Integer) entry2.getKey();
                List<Integer> connections = (List<Integer>) entry2.getValue();
                // reference ; ajustement a lui donner
                int firstCylIndex = cylIndices.get(connections.get(0));
                // This first cylinder is kept and reshaped; every later entry of the list is added
                // to the removal list.
                RvGenericCylinderItem cylroot = cylinders.get(firstCylIndex);
                Vector3f axisroot = cylroot.getAxis(false);
                Point3d C1 = null, C2 = null;
                Point3d O = cylroot.getCenter_double(0, false);
                // The new ends are the most extreme end centres along the kept cylinder's axis,
                // measured from its bottom centre.
                double scalmin = Double.POSITIVE_INFINITY, scalmax = Double.NEGATIVE_INFINITY;
                double sommePondereeRayons = 0, sommeLongueurs = 0;
                boolean bFirstIndex = true;
                // Each member adds its height to the total length and its height times radius to
                // the weighted sum.
                for(int i : connections) {
                    int cylInd = cylIndices.get(i);
                    RvGenericCylinderItem cyl = cylinders.get(cylInd);
                    if(bFirstIndex) {
                        bFirstIndex = false;
                        // pas de suppression
                    } else {
                        // le premier cylindre ne sera jamais considere comme un cylindre a supprimer
                        cylindresASupprimer.add(cyl);
                    }
                    // ttes les longueurs cumulees
                    double H = cyl.getHeight(false);
                    sommeLongueurs += H;
                    // rayons ponderes par leurs longueurs respectives
                    sommePondereeRayons += H * 0.5 * cyl.getDiameter(false);
                    // teste C1, C2 du ieme cylindre
                    for(int iSide = 0; iSide < 2; iSide++) {
                        // Both ends of every member are tested, so the chain's outermost ends
                        // become the new ends whatever each member's direction.
                        Point3d P = cyl.getCenter_double(iSide, false);
                        double scal = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(O, P), axisroot);
                        if(scal < scalmin) {
                            scalmin = scal;
                            C1 = new Point3d(P);
                        }
                        if(scal > scalmax) {
                            scalmax = scal;
                            C2 = new Point3d(P);
                        }

                    }
                }
                // A length-weighted mean: lengths 1 and 3 with radii 0.1 and 0.102 give (0.1 +
                // 0.306) / 4, which is 0.1015.
                double rayonMoyen = sommePondereeRayons / sommeLongueurs;
                // The kept cylinder is rebuilt and its shape refreshed, with events so the views
                // update.
                cylroot.set_DUM(C1, C2, rayonMoyen);
                cylroot.makeShapeObsolete();
                cylroot.calculateInnerFields();
                cylroot.fireEventSpecificDataModified(false);
                cylroot.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
            } // next decomposition
        } // next direction

        return cylindresASupprimer;
    } // end concatenateCylindersFromSameProject

    private List<Integer> getAlignedCylinders(List<RvGenericCylinderItem> cylinders, boolean[] activeCylinders, boolean bSameDiameter, boolean bCloseTogether, double distanceBetweenCylindersTolerance) {

        // This cylinder's data-system axis, ends and sizes are the reference for every comparison.
        Vector3f axis = getAxis(false);
        Point3f C1 = getCenter(0, false);
        Point3f C2 = getCenter(1, false);
        float radius = 0.5f * getDiameter(false);
        float height = getHeight(false);

        List<Integer> alignedCylindersIndices = new ArrayList<>();
        for(int i = 0; i < cylinders.size(); i++) {
            // Only active entries are compared, and this cylinder is skipped.
            if(activeCylinders[i]) {
                RvGenericCylinderItem cylOther = cylinders.get(i);
                if(cylOther == this) {
                    continue; // <- on ne se compare pas à soi-meme.
                }

                float radiusOther = 0.5f * cylOther.getDiameter(false);

                // When asked, the radii must agree within the circle detection tolerance.
                if(bSameDiameter) {
                    boolean bRadiusCriteriaOk = RvAlgoCircleDetection.withinTolerance(radius, radiusOther);
                    if(!bRadiusCriteriaOk) {
                        continue;
                    }
                }

                // Creation d'une liste ordonnee de points
                List<Point3f> listeOrdonneeDePoints = new ArrayList<>();
                List<Double> produitsScalaires = new ArrayList<>();
                // This cylinder's ends sit at positions 0 and height along its axis; the other's
                // ends are inserted in order of their positions.
                listeOrdonneeDePoints.add(C1);
                produitsScalaires.add(0.0); // correspond au produit scalaire de C1C1 avec l'axe
                listeOrdonneeDePoints.add(C2);
                produitsScalaires.add((double) height); // correspond au produit scalaire de C1C2 avec l'axe = longueur

                Point3f[] Cs = new Point3f[2];
                Cs[0] = cylOther.getCenter(0, false);
                Cs[1] = cylOther.getCenter(1, false);

                // C1Cs
                double[] scals = new double[2];
                scals[0] = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(C1, Cs[0]), axis);
                scals[1] = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(C1, Cs[1]), axis);

                // Each end is inserted before the first larger position, or appended: with this
                // cylinder from 0 to 1 along Z, ends at 1.5 and 2.5 are appended, and an end at -1
                // goes first.
                for(int j = 0; j < Cs.length; j++) {
                    int insertInd = -1;
                    for(int k = 0; k < produitsScalaires.size(); k++) {
                        double scal = produitsScalaires.get(k);
                        if(scals[j] < scal) {
                            insertInd = k;
                            break;
                        }
                    }
                    if(insertInd == -1) {
                        listeOrdonneeDePoints.add(Cs[j]);
                        produitsScalaires.add(scals[j]);
                    } else {
                        listeOrdonneeDePoints.add(insertInd, Cs[j]);
                        produitsScalaires.add(insertInd, scals[j]);
                    }

                }
                // The ordered points are flattened to coordinates so the collinearity test sees
                // them in order along the axis.
                double[] tabcoord = RvUtil.toTabCoord3(listeOrdonneeDePoints);

                // si les points ordonnes sont colineaires, les deux cylindres partagent le meme axe
                boolean bAxisCriteriaOk = RvAlgoPolyline.testPointsColineaires(tabcoord, 0.05);
                // Points collinear within 0.05 mean the two cylinders share an axis line.
                if(bAxisCriteriaOk) {

                    // When asked, the two intervals along this axis must also be closer than the
                    // tolerance.
                    if(bCloseTogether) {
                        // critere sur l intervalle entre ces cylindres
                        RvBoundingBox BB1 = new RvBoundingBox();
                        BB1.add(0, 0, 0);
                        BB1.add(height, 0, 0);
                        RvBoundingBox BB2 = new RvBoundingBox();
                        BB2.add(scals[0], 0, 0);
                        BB2.add(scals[1], 0, 0);
                        // distance entre les cylindres initiaux
                        double distance = BB1.distanceTo_raw(BB2);
                        boolean bProximityCriteriaOk = distance < distanceBetweenCylindersTolerance;
                        if(!bProximityCriteriaOk) {
                            continue;
                        }
                    }

                    // The index returned is the cylinder's index in the given list.
                    alignedCylindersIndices.add(i);
                }
            }
        }
        return alignedCylindersIndices;
    }

    // calcul du point d'impact demande
    // -> premiere intersection trouvee sur la surface cylindrique ou le chapeau
    public Point3d getPickedCoordinates_raw(Point3d eye, Vector3d dir) {

        if(!isFullyCreated()) {
            return null;
        }

        // Data-system centre, axis and sizes, so the hit comes out in the data system; null when
        // not fully created.
        Point3d cylCenter = getCenter_double(false);
        Vector3d cylAxis = getAxis_double(false);

        double r = 0.5 * getDiameter(false);
        double h = getHeight(false);

        // The ray is given as two points, the eye and the eye plus the direction.
        Point3d pointInSight = RvUtilGeom.additionne(eye, dir);
        Point3d inter = RvAlgoCylinder.getIntersectionWithCylinder(cylCenter, cylAxis, r, h, eye, pointInSight, true, 0);

        return inter;
    }

    @Override
    public Vector3f getMainAxis(boolean bCommon) {
        // The data-system axis, moved into the common system through the project matrix when asked
        // and available.
        Vector3f axis = this.getAxis(false);
        RvProject project = this.getRelatedProject();
        if(bCommon && project != null) {
            // Without a project or matrix the data-system axis is returned.
            Mat4d mtx = project.getMatDataToCommon(false);
            if(mtx != null) {
                mtx.transform(axis);
            }
        }
        return axis;
    }

    //endregion

    //region RECONNAISSANCE DE PLUSIEURS CYLINDRES

    @Override
    public RvMeanSquareFitParameters computeFitResults(RvSpatialIndexingHelper spatialIndexingHelper, List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask) {

        // Fitting uses the points in a shell around the current surface: inside an inflated
        // cylinder and outside a deflated one with the same ends.
        RvGenericCylinderItem embeddingCylinder = new RvGenericCylinderItem(null /* appState */, getRelatedProject());
        Point3d C1 = this.getCenter_double(0, false);
        Point3d C2 = this.getCenter_double(1, false);
        double radius = 0.5 * this.getDiameter(false);
        double radiusDeflated = Math.max(RvAlgoSettings.geometryEpsilon, RvAlgoCylinderDetectionParameters.getAdaptiveRadiusMinAllowed(radius));
        double radiusInflated = RvAlgoCylinderDetectionParameters.getAdaptiveRadiusMaxAllowed(radius);
        // The inflated radius comes from the detection parameters for the current radius.
        embeddingCylinder.set_DUM(C1, C2, radiusInflated);
        embeddingCylinder.doneCreating_DUM();

        List<RegionContainer> insideTheseVolumes = new ArrayList<>();
        // The inflated cylinder bounds the points kept.
        insideTheseVolumes.add(new ClippingContainer(embeddingCylinder));

        List<RegionContainer> outsideTheseVolumesToConsider = new ArrayList<>();
        if(outsideTheseVolumes != null) {
            outsideTheseVolumesToConsider.addAll(outsideTheseVolumes);
        }
        // The deflated radius, at least geometryEpsilon, removes inner points; it joins any
        // exclusion volumes given by the caller.
        RvGenericCylinderItem insideCylinder = new RvGenericCylinderItem(null /* appState */, getRelatedProject());
        insideCylinder.set_DUM(C1, C2, radiusDeflated);
        insideCylinder.doneCreating_DUM();
        outsideTheseVolumesToConsider.add(new ClippingContainer(insideCylinder));

        // The solver starts from the current axis and radius as standard parameters, the same
        // layout applyStandardParameters reads.
        double[] parametresInitiaux = RvAlgoCylinderLevenbergMarquardt.axisAndRadiusToStandardParameters(C1, C2, radius);

        RvMeanSquareFitParameters fitResults = new RvAlgoCylinderLevenbergMarquardt();
        fitResults.setParameters(parametresInitiaux);

        // The voxel size adapts to the radius.
        fitResults.compute(spatialIndexingHelper, insideTheseVolumes, outsideTheseVolumesToConsider, bFilteredWithMask, mask, RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(radius));

        return fitResults;
    }

//endregion


    //region SIMULATION

    @Override
    public void simulateToPointCloud(@NotNull RvPointCloudSimulator simulator, @Nullable RvProgressBar progressBar, double progressRange) {

        // Points are placed at random on the lateral surface only; caps are not sampled.
        double voxelSize = simulator.getVoxelSize();
        Random randGen = simulator.getRandomGenerator();

        // An invalid item adds no points.
        if(!isValid())
            return;

        Vector3d n = getAxis_double(false);
        Point3d C = getCenter_double(false);

        double h = getHeight(false);
        double r = 0.5 * getDiameter(false);
        // The vertical axis makes local z run along the cylinder axis, with the origin at its
        // midpoint.
        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setVerticalAxis(n, false);
        cartesian.setOrigin(C);

        double bodySurface = 2 * Math.PI * r * h;
        double voxelSurface = voxelSize * voxelSize;

        // One point per voxel area: r 0.5, h 2 and a voxel of 0.01 give 6.283 / 0.0001, about
        // 62831 points; a count of 0 adds nothing.
        int nbPointsBody = (int)(bodySurface / voxelSurface);
        if(nbPointsBody == 0)
            return;

        // Each point advances the bar by an equal share of progressRange.
        double progressRangeUnit = progressRange / (double)nbPointsBody;
        double progressAtStart = progressBar != null ? progressBar.getProgress() : 0.;
        double progressSoFar = progressAtStart;
        int progressPercentSoFar = (int)(100. * progressSoFar);

        // Each point has a uniform angle and a height uniform in [-h/2, h/2), lies at radius r,
        // and gets a radial normal.
        for(int i = 0; i < nbPointsBody; i++) {
            double angle = randGen.nextDouble() * 2.0 * Math.PI;
            double height = (randGen.nextDouble() - 0.5) * h;
            double radius = r;

            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            double xloc = radius * cos;
            double yloc = radius * sin;
            double zloc = height;
            double nxloc = cos;
            double nyloc = sin;
            double nzloc = 0.0;

            // Local positions and normals are mapped to the data system through the frame.
            double x = cartesian.getGlobalX(xloc, yloc, zloc);
            double y = cartesian.getGlobalY(xloc, yloc, zloc);
            double z = cartesian.getGlobalZ(xloc, yloc, zloc);

            // Normals are mapped as vectors, without the frame translation.
            double nx = cartesian.getGlobalX_Vector(nxloc, nyloc, nzloc);
            double ny = cartesian.getGlobalY_Vector(nxloc, nyloc, nzloc);
            double nz = cartesian.getGlobalZ_Vector(nxloc, nyloc, nzloc);

            IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
            rec.set((float)x, (float)y, (float)z, getBasisColor() != null ? getBasisColor().getRGB() : 0);
            rec.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(nx, ny, nz, 10));

            simulator.register(rec, true);

            if(progressBar != null) {
                progressSoFar += progressRangeUnit;
                // The bar is updated only when the whole percentage rises, so there are about a
                // hundred updates at most.
                if((int)(100. * progressSoFar) > progressPercentSoFar) {
                    RvProgressBar.setProgress(progressBar, progressSoFar);
                    progressPercentSoFar = (int)(100.f * progressBar.getProgress());
                }
            }
        } // loop
    }

    public static List<IRvSpatialIndexingRecord> simulateToPointCloud(@NotNull Point3 C, @NotNull Vector3 axis, double radius, double height, List<Point3> scanPositions, double scanRange, double voxelSize, double coordPrecision, long randGen, int col) {

        // The axis is normalized so the ends lie exactly height/2 on each side of C.
        Vector3f axisNormalized = new Vector3f(axis.xf(), axis.yf(), axis.zf());
        axisNormalized.normalize();

        // Only points visible from one of the scan positions within range are kept.
        Predicate<IRvSpatialIndexingRecord> conditionToApply = rec -> rec.isVisibleFrom(scanPositions, scanRange);

        // The seeded generator makes the same seed give the same cloud.
        RvPointCloudSimulator simulator = new RvPointCloudSimulator(voxelSize, coordPrecision, false, new Random(randGen));
        simulator.setConditionToApply(conditionToApply);

        // A temporary cylinder with no app state or project carries the geometry.
        RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, null);
        Point3d C1 = RvUtilGeom.additionne(C, axisNormalized, -height / 2.0);
        Point3d C2 = RvUtilGeom.additionne(C, axisNormalized, height / 2.0);

        // The ends are half the height on either side of C along the axis.
        cyl.set(C1, C2, radius, false);
        cyl.doneCreating_DUM();

        cyl.simulateToPointCloud(simulator, null, 0.);

        try {
            simulator.finish();
            // The records are collected after finish; a failure logs and returns null.
            return simulator.getRecords();
        } catch(Exception e) {
            Rvlog.logger.error("error in simulateToPointCloud");
            Rvlog.logger.error(Rvlog.toString(e));
            return null;
        }
    } // end simulateToPointCloud

//endregion

    public RvDEItem createEnhanced(double offset) {

        // Same ends with the radius grown by the offset; a negative offset shrinks it.
        RvGenericCylinderItem embeddingCyl = new RvGenericCylinderItem(null, getRelatedProject());
        embeddingCyl.set_DUM(getCenter_double(0, false), getCenter_double(1, false), 0.5 * getDiameter(false) + offset);
        // The new cylinder gets the same section flags array, not a copy.
        embeddingCyl.setWithSections_DUM(this.m_bWithSections);
        embeddingCyl.doneCreating_DUM();
        return embeddingCyl;
    }

    public RvGenericTubeItem createTube(boolean bWithElbows) {

        // The tube's polyline is the two end centres, with this cylinder's radius.
        List<Point3f> line = new ArrayList<>();
        line.add(getCenter(0, false));
        line.add(getCenter(1, false));

        RvGenericTubeItem tube = new RvGenericTubeItem(null, getRelatedProject());
        tube.setGeometry_DUM(line, 0.5 * getDiameter(false));
        tube.setWithElbows_DUM(bWithElbows);
        tube.name(name(), false);
        tube.setComments(comments(), false);
        tube.setSourceLocatorName(m_srcLocatorName, false);
        tube.setCreatorId(creatorId(), false);
        tube.setCreatorName(getCreatorName());
        tube.setSiteStructureNodePath(m_siteStructureNodePath, false, false);
        // Creation and last-modified dates are set to the same moment.
        tube.setDateCreation(new Date());
        tube.setDateLastModified_DUM(tube.dateCreation());
        tube.setAllowsCommentsEditing(allowsCommentsEditing());
        tube.setHyperlink(getHyperlink(), false);
        tube.addMetadata(getMetadataSet(), false);
        tube.doneCreating_DUM();

        return tube;
    }

    @Override
    public int getSideSelected() {
        // Pivot 1 is side 0 (bottom), pivot 2 is side 1 (top), and any other pivot gives -1.
        if(this.selectedPivotIndex() == 1) {
            return 0;
        } else
            if(this.selectedPivotIndex() == 2) {
                return 1;
            } else {
                return -1;
            }
    }

    @Override
    public void getExtremeCircle(int iSide, Point3d oCirclePivot, Vector3f oCircleNormal, RvBox<Float> oCircleRadius) {
        // The circle of the side asked for. The bottom normal is flipped so it points outward.
        oCirclePivot.set(new Point3d(getCenter(iSide, false)));
        // The output objects are filled in place; the radius goes through the box swap.
        oCircleNormal.set(new Vector3f(getAxis(false)));
        oCircleRadius.swap(getRadius(false));

        // Only side 0 is flipped; any other side keeps the axis direction.
        if(iSide == 0) {
            oCircleNormal.scale(-1);
        }
    }



    /**
     * Each constant carries the field type that gives its measure; Scriptable aliases expose some
     * to scripts, such as HEIGHT also under LENGTH.
     */
    public enum CylinderProperty  implements IProperty {
        @Scriptable(aliases = "DIAMETER", providerClass = RvGenericCylinderItem.class)
        DIAMETER(TypeField.PIPE_DIAM), @Scriptable(aliases = "RADIUS", providerClass = RvGenericCylinderItem.class)
        RADIUS(TypeField.PIPE_DIAM), @Scriptable(aliases = {"LENGTH","HEIGHT"}, providerClass = RvGenericCylinderItem.class)
        HEIGHT(TypeField.LENGTH), @Scriptable(aliases = "CENTER_1", providerClass = RvGenericCylinderItem.class)
        CENTER_BOTTOM(TypeField.POSITION3), CENTER_BOTTOM_X(TypeField.LENGTH), CENTER_BOTTOM_Y(TypeField.LENGTH), CENTER_BOTTOM_Z(TypeField.LENGTH), @Scriptable(aliases = "CENTER_2", providerClass = RvGenericCylinderItem.class)
        CENTER_TOP(TypeField.POSITION3), CENTER_TOP_X(TypeField.LENGTH), CENTER_TOP_Y(TypeField.LENGTH), CENTER_TOP_Z(TypeField.LENGTH), CENTER_AND_DIMS(TypeField.SCALAR_LIST), @Scriptable(aliases = "AREA_UV", providerClass = RvGenericCylinderItem.class)
        AREAUV(TypeField.SURFACE), @Scriptable(aliases = "AREA_BASE", providerClass = RvGenericCylinderItem.class)
        AREA_BASE(TypeField.SURFACE), @Scriptable(aliases = "VOLUME", providerClass = RvGenericCylinderItem.class)
        VOLUME(TypeField.VOLUME);


        /**
         * Set once by the constructor and returned by getTypeField.
         */
        private TypeField m_typeField;

        CylinderProperty(TypeField typeField) {
            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }
    }
}
