/*
 * Models a pipe as a polyline of calculated vertices plus one radius kept in the item's local
 * system, and rebuilds a list of cylinder and elbow part items from them each time
 * calculateInnerFields runs. Distance, intersection, ray casting, area, volume, mesh and export
 * calls map their input into the local system, hand it to those parts or to the cached curve, and
 * map results back with the item matrix. Metadata flags choose elbow joints, a rectangle section
 * or a custom section. Eight handle vertices past the line-level ones drive interactive extension
 * and end rotation, while detection code can propagate, extend or split the tube. After changing
 * vertices or radius, calculateInnerFields must run, usually through doneCreating_DUM, before
 * parts, curve or end frames are read.
 */
package object.obj3d.volumes;

import algo.IRvRegion;
import algo.detection.RvAlgoCircleDetection;
import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoCylinderLevenbergMarquardt;
import algo.detection.RvAlgoDetectionHelperCylinder;
import algo.detection.RvAlgoTubeDetection;
import algo.detection.RvDetectionEvent;
import algo.detection.RvDetectionFactory;
import algo.detection.RvDetectionProgressInfo;
import algo.detection.RvDetectionProgressInfoTube;
import algo.detection.RvMeanSquareFitParameters;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolyline;
import algo.segmentation.RvPanoramicSegmentationHelper;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDEBase;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import campaign.RvAcquisitionCampaign;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javafx.util.Pair;

import object.obj3d.lines.RvLineItem;

import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.vecmath.Point2i;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode;
import ui.edition.RvManipulatorManager;
import ui.edition.RvManipulatorRotate;

import util.RvBox;
import util.RvTranslation;
import util.components.RvProgressBar;
import util.gen.ILineWriter;
import util.gen.RvBoundingBox;
import util.gen.RvHistogram;
import util.gen.RvPointCloudSimulator;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvCylinderJunctionUnit;
import util.model.primitives.RvPrimCircularTorus;
import util.model.primitives.RvPrimCylinder;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.picking.RvNormalTool;
import util.picking.RvPickElem;
import util.picking.RvPickingItemElements;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;

import lorranix.RegionContainer;

/**
 * Iteration yields the tube's current parts, in the order calculateInnerFields built them.
 */
public class RvGenericTubeItem extends RvLineItem
        implements Iterable<RvDEItem>, IRvExtremeCircleItem {

    public static final int classId = 3424;
    /**
     * Tube radius in the item's local system; data-system values come from getRadiusTube(false),
     * which multiplies by the transformation scale. setRadiusTube_DUM and calculateInnerFields
     * keep it at or above RvAlgoSettings.geometryEpsilon, while setGeometry_DUM, setParameters_DUM
     * and the description and binary readers assign it directly.
     */
    private float m_fRadiusTube;
    /**
     * Parts rebuilt by calculateInnerFields, all in the tube's local system; null when fewer than
     * two calculated vertices exist or getTubePrimitives fails. With elbows, and every elbow
     * produced, the order is CYL 1, ELBOW 2, CYL 2, ELBOW 3 and so on, so cylinder k sits at
     * position 2k and the elbow after it at 2k+1; split and getPickInfoApprox_raw index the list
     * by this layout.
     */
    protected List<RvDEItem> m_vItems;
    /**
     * Cached centre curve in the local system, filled by calculateInnerFields through
     * calculateCurve(true) and rebuilt on demand by getCurve. With elbows it follows the torus
     * arcs; without them it is the calculated vertices.
     */
    protected List<Point3f> m_innerCurve;
    /**
     * One frame per end: index 0 for the first calculated vertex, 1 for the last.
     * calculateInnerFields rebuilds each as a new object from the vertex and axis mapped through
     * the item matrix, then turns it by m_cartesianAbsRot. An entry is null when the tube has no
     * segment, or when the vertex or axis is unavailable.
     */
    private RvCartesianSystem[] m_cartesianAbs;
    /**
     * Extra rotation per end, reapplied to the frame in calculateInnerFields. A ROTATION drag sets
     * it to the start angle plus the manipulator angle. Starting a PROLONGATION resets it to 0 for
     * that side, because a new end segment is created.
     */
    private float[] m_cartesianAbsRot;
    /**
     * Per-end flag set when a shift-drag starts a rotation; acknowledgeStructureModificationDone
     * clears both entries.
     */
    private boolean[] m_displayRotations;

    /**
     * Example: a local radius of 0.05 with a transformation scale of 2 gives 0.05 when
     * bInLocalSystem is true and 0.1 otherwise.
     */
    public float getRadiusTube(boolean bInLocalSystem) {
        return bInLocalSystem ? m_fRadiusTube : m_fRadiusTube * getTransformationScale();
    }

    /**
     * The absolute value is taken before clamping, so -0.03 becomes 0.03 and 0 becomes
     * geometryEpsilon. Only the field changes; parts, curve and bounds keep their old state until
     * calculateInnerFields runs.
     */
    public void setRadiusTube_DUM(double radiusTube) {
        m_fRadiusTube = (float) Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(radiusTube));
    }

    /**
     * The radius is stored without abs or clamp. calculateInnerFields later raises anything below
     * geometryEpsilon, so a negative value ends up as geometryEpsilon rather than its absolute
     * value. doneCreating_DUM is the usual follow-up.
     */
    public void setGeometry_DUM(List<?> axisLine, double radiusTube) {
        super.setGeometry_DUM(axisLine);
        m_fRadiusTube = (float) radiusTube;
    }

    /**
     * Returns a fresh CopyOnWriteArrayList, so callers can hold or iterate the result while
     * calculateInnerFields assigns a new m_vItems.
     */
    public List<RvDEItem> getParts() {
        return new CopyOnWriteArrayList<>(m_vItems);
    }

    /**
     * Iteration runs over that snapshot. The snapshot's iterator does not support remove, so parts
     * cannot be dropped through it.
     */
    @Override
    public Iterator<RvDEItem> iterator() {
        return getParts().iterator();
    }

    @Override
    public int classId() {
        return classId;
    }

    /**
     * iSide must be 0 or 1. The entry is null before the first calculateInnerFields, or when no
     * end frame could be built.
     */
    public RvCartesianSystem getCartesianAbs(int iSide) {
        return m_cartesianAbs[iSide];
    }

    /**
     * The flag is stored as the metadata string 1 or 0. getWithElbows treats a missing entry as 1,
     * so tubes use elbows unless told otherwise.
     */
    public void setWithElbows_DUM(boolean val) {
        addMetadata("WITH_ELBOWS", val ? "1" : "0", false);
    }

    public boolean getWithElbows() {
        String str = getStringMetadata("WITH_ELBOWS", "1");
        return "1".equals(str);
    }

    /**
     * Marking a tube as a rail also writes WITH_ELBOWS as 0; getIsRail reads a missing entry as 0.
     */
    public void setIsRail_DUM() {
        addMetadata("IS_RAIL", "1", false);
        setWithElbows_DUM(false);
    }

    public boolean getIsRail() {
        String str = getStringMetadata("IS_RAIL", "0");
        return "1".equals(str);
    }

    /**
     * Like the rail flag, this writes WITH_ELBOWS as 0. createGeometryInstance checks this flag
     * before any custom section.
     */
    public void setIsRectangleSection_DUM() {
        addMetadata("IS_RECTANGLE_SECTION", "1", false);
        setWithElbows_DUM(false);
    }

    public boolean getIsRectangleSection() {
        String str = getStringMetadata("IS_RECTANGLE_SECTION", "0");

        return "1".equals(str);
    }
    /**
     * Each point is written as x and y separated by a space, and points are joined with a comma
     * and a space: (0.1, 0.2) and (-0.1, 0.2) give "0.1 0.2, -0.1 0.2". This is the format
     * getShapeSection parses. WITH_ELBOWS is written directly as 0 rather than through
     * setWithElbows_DUM.
     */
    public void setShapeSection_DUM(List<Point2d> shapeSection) {
        List<String> sectionStrAsList = new ArrayList<>();
        for (Point2d P : shapeSection) {
            sectionStrAsList.add(P.x + " " + P.y);
        }
        String sectionStr = String.join(", ", sectionStrAsList);
        addMetadata("SHAPE_SECTION", sectionStr, false);
        addMetadata("WITH_ELBOWS", "0", false);
    }
    /**
     * Returns null when no section is stored or a coordinate fails to parse. Otherwise each
     * comma-separated entry is trimmed and split on one space, so "0.1 0.2, -0.1 0.2" yields two
     * points.
     */
    public List<Point2d> getShapeSection() {
        String str = getStringMetadata("SHAPE_SECTION", "");
        if (str != null && !"".equals(str)) {
            List<Point2d> shapeSection = null;
            try {
                shapeSection = new ArrayList<>();
                String[] tmpSplit = str.split(",");
                for (int i=0; i<tmpSplit.length; i++) {
                    String pointAsStr = tmpSplit[i].trim();
                    String[] tmpSplit2 = pointAsStr.split(" ");
                    shapeSection.add(new Point2d(Double.parseDouble(tmpSplit2[0].trim()), Double.parseDouble(tmpSplit2[1].trim())));
                }
                return shapeSection;

            } catch (NumberFormatException e) {
                Rvlog.logger.error("error in getShapeSection");
                Rvlog.logger.error(Rvlog.toString(e));
                return null;
            }
        } else { return null;}
    }

    /**
     * Both constructors allocate the two-element per-end arrays and set the same display and
     * picking flags. getCartesianAbs, calculateInnerFields and the drag code index those arrays by
     * side 0 or 1.
     */
    public RvGenericTubeItem() {
        m_cartesianAbs = new RvCartesianSystem[2];
        m_cartesianAbsRot = new float[2];
        m_displayRotations = new boolean[2];
        m_bIsPickableByJava = false;
        m_bIgnoreLineLevelShapes = true;
        m_bIgnoreLineLevelOverlayVertices = false;
    }
    public RvGenericTubeItem(RvAppState appState, RvProject project) {
        super(appState, project);
        m_cartesianAbs = new RvCartesianSystem[2];
        m_cartesianAbsRot = new float[2];
        m_displayRotations = new boolean[2];
        m_bIsPickableByJava = false;
        m_bIgnoreLineLevelShapes = true;
        m_bIgnoreLineLevelOverlayVertices = false;
    }
    @Override
    public void setProject(RvAppState appState, RvProject project) {
        super.setProject(appState, project);
    }

    /**
     * Order matters. The shape is marked obsolete, then parts, curve, bounds and end frames are
     * rebuilt, and only then is the item flagged as fully created, the state contains_raw checks
     * before testing.
     */
    @Override
    public void doneCreating_DUM() {
        makeShapeObsolete();
        calculateInnerFields();
        setFullyCreated(true);
    }

    /**
     * Only the key radius, in any letter case, is understood; its value is stored as the local
     * radius with no clamp and no rebuild. Any other key makes the result false, but the remaining
     * keys are still read. A null or empty string, or one from which parsing yields no manager,
     * returns true; a malformed number throws NumberFormatException.
     */
    @Override
    @Deprecated
    public boolean setParameters_DUM(String params) {
        if (params == null || "".equals(params)) {
            return true;
        }
        RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params);
        if (paramMgr == null) {
            return true;
        }
        boolean bEverythingCouldBeAnalyzed = true;

        Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {
            String tag = (String) entry.getKey();
            String valStr = (String) entry.getValue();
            switch (tag.toLowerCase()) {
                case "radius":
                    m_fRadiusTube = Float.parseFloat(valStr.trim());
                    break;

                default:
                    bEverythingCouldBeAnalyzed = false;
                    break;
            }

        }
        return bEverythingCouldBeAnalyzed;
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        // A locked item makes DIAMETER read-only too. Every other tube property is always
        // read-only, and non-tube properties defer to the parent.
        IProperty.EditableState editable = isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
        TubeProperty propTube = prop.as(TubeProperty.class);
        if (propTube != null) {
            switch (propTube) {
                case DIAMETER:
                    return editable;
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        }
        return super.isPropertyEditable(prop, context);
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // All TubeProperty constants, LIST_ELBOWS included, follow the inherited properties.
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(TubeProperty.values()));
    }

    @Override
    public Object getValue(IProperty prop) {
        boolean bInLocalSystem = false;
        TubeProperty propTube = prop.as(TubeProperty.class);
        if (propTube == null) {
            return super.getValue(prop);
        }
        switch (propTube) {
            case DIAMETER:
            case RADIUS:
                // Values are in the data system. A local radius of 0.05 at scale 1 gives 0.05 m
                // for RADIUS and 0.1 m for DIAMETER, which metersToUser then converts to the user
                // unit. LENGTH, VOLUME and LIST_ELBOWS reach the default branch, which logs and
                // returns null.
                double ratio = (propTube == TubeProperty.RADIUS) ? 1 : 2;
                return (RvUtilUnits.metersToUser(ratio * getRadiusTube(bInLocalSystem), propTube));

            case LIST_ELBOWS:
            case LENGTH:
            case VOLUME:

            default:
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
        }
        return null;
    }

    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
        TubeProperty propTube = prop.as(TubeProperty.class);
        if (propTube == null) {
            return super.setValueDirect(prop, newValue, bFireEvents);
        }

        // Captured before the change so compileAndInformWorld can report the previous value.
        Object oldValue = getValue(prop);

        switch (propTube) {
            case DIAMETER:
            case RADIUS:
                if (newValue instanceof RvMeasurement<?>) {
                    RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
                    // A DIAMETER is halved into a radius: 200 mm converts to 0.2 m and becomes a
                    // radius of 0.1, stored as the local radius through setRadiusTube_DUM.
                    // Non-length measurements and other value types return false and change
                    // nothing.
                    double ratio = (propTube == TubeProperty.RADIUS) ? 1 : 0.5;
                    if (measurement.is(DimensionUniverse.LENGTH)) {
                        setRadiusTube_DUM(ratio * measurement.convertTo(UnitOfLength.METRE).doubleValue());
                        compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
                        return true;
                    }
                }
                return false;
            default:
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
                return false;
        }
    }

    /**
     * The old value is the data-system diameter wrapped in metres, and it is reported under the
     * DIAMETER property.
     */
    public void setRadius(double val, boolean bFireEvent) {
        RvMeasurement<UnitOfLength> mRadiusOld = new RvMeasurement<>(UnitOfLength.METRE, 2 * getRadiusTube(false));

        // val becomes the local radius through setRadiusTube_DUM, so its sign is dropped and it is
        // clamped.
        setRadiusTube_DUM(val);
        compileAndInformWorld(TubeProperty.DIAMETER, mRadiusOld, true, bFireEvent, bFireEvent);
    }

    @Override
    public void calculateInnerFields() {
        // The line-level computation runs first; the rest of this method reads the calculated
        // vertices it leaves.
        calculateInnerFields(false);

        // Raises any radius below geometryEpsilon, such as one set by setGeometry_DUM or the
        // readers, before it is used for primitives.
        m_fRadiusTube = (float) Math.max(RvAlgoSettings.geometryEpsilon, m_fRadiusTube);

        // A null matrix keeps the vertices in the local system, so every part is built in the
        // tube's own frame.
        List<Point3f> calculatedVerticesRelative = m_vertexManagers.getCopyVertices("CALCULATED VERTEX",
                null);
        int nbCalculatedVertices = calculatedVerticesRelative != null ? calculatedVerticesRelative.size() : 0;
        // nbCylinders is the segment count, vertices minus one, whatever the elbow mode; for
        // example, 4 vertices give 3 cylinders.
        int nbCylinders = calculatedVerticesRelative != null ? (calculatedVerticesRelative.size() - 1) : 0;

        // Cleared first so a failed rebuild leaves no parts rather than those of the previous
        // geometry.
        m_vItems = null;
        if (m_vertexManagers.nbCalculatedVertices() >= 2) {
            List<RvPrimitive> primitivesRelative = getTubePrimitives(calculatedVerticesRelative, m_fRadiusTube, false, getWithElbows());
            if (primitivesRelative != null) {
                m_vItems = new ArrayList<>();
                int ctrCyl = 0;
                for (RvPrimitive prim : primitivesRelative) {
                    // Each primitive is turned into an item of the related project and marked
                    // unreferenced in the model octree. The tube itself updates its octree link at
                    // the end of this method, once its inner box is valid.
                    RvDEItem item = prim.createDEItem(true, null, getRelatedProject(), false, false);
                    if (item != null) {
                        item.setUnreferencedInModelOctree_DUM();
                        if (item instanceof RvGenericCylinderItem) {
                            // only the two outer cylinders are closed by an end section
                            boolean[] sectionFlag = new boolean[2];
                            sectionFlag[0] = (ctrCyl == 0) || nbCylinders == 1;
                            sectionFlag[1] = ctrCyl == nbCylinders - 1 || nbCylinders == 1;
                            ((RvGenericCylinderItem) item).setWithSections_DUM(sectionFlag);
                            // ctrCyl counts cylinders only, so elbows between them do not shift
                            // it. With 3 cylinders the section flags are [true,false],
                            // [false,false] and [false,true]; a single cylinder gets [true,true].
                            ctrCyl++;
                        } else if (item instanceof RvCircularTorusItem) {
                            ((RvCircularTorusItem) item).setWithSections_DUM(false);
                        }
                        // Each part computes its own fields and is finished before it is stored,
                        // so its bounding box is ready for the loop below.
                        item.calculateInnerFields();
                        item.doneCreating_DUM();

                        m_vItems.add(item);
                    }
                }
                // The primitives serve only as templates; the list is emptied once their items
                // exist.
                primitivesRelative.clear();
            } else {
                Rvlog.logger.error("Unable to generate tube structure for item " + getName() + " id#" + id());
            }
        }
        Mat4f mtx = getTransformationMatrixByRef();

        m_innerCurve = null;
        if (m_vItems != null) {
            for (RvDEItem item : m_vItems) {
                RvBoundingBox itemBB = item.getBoundingBox();
                // Each part's local box extends m_innerBB. Its eight corners, mapped by the item
                // matrix, extend m_BB, giving an axis-aligned data-system box that still encloses
                // a rotated tube. Neither box is cleared in this method.
                m_innerBB.add(itemBB);


                for (int i = 0; i < 8; i++) {
                    Point3f corner = new Point3f(itemBB.corner(i));
                    mtx.transform(corner);
                    m_BB.add(corner);
                }
            }

            // The curve is read from the parts, so it is built only when they exist.
            m_innerCurve = calculateCurve(true);
        }

        m_cartesianAbs[0] = null;
        m_cartesianAbs[1] = null;
        if (nbCylinders > 0) {
            for (int iSide = 0; iSide < 2; iSide++) {
                // Side 0 uses vertex 0 and the axis at index 0. Side 1 uses the last vertex and
                // the axis at the last index minus one: 5 vertices give vertex 4 and axis 3.
                int indCenter = (iSide == 0) ? 0 : (nbCalculatedVertices - 1);

                Point3f C_abs = m_vertexManagers.getCopyVertex("CALCULATED VERTEX", indCenter, mtx);
                int indAxis = (iSide == 0) ? 0 : (indCenter - 1);
                Vector3f axis_abs = m_vertexManagers.getCopyAxis("CALCULATED VERTEX", indAxis, mtx);
                if (C_abs != null && axis_abs != null) {
                    m_cartesianAbs[iSide] = new RvCartesianSystem();
                    m_cartesianAbs[iSide].setOrigin(C_abs);
                    m_cartesianAbs[iSide].setVerticalAxis(axis_abs, false);
                    // The stored angle is reapplied on every rebuild, so a rotated end keeps its
                    // handles where the drag left them.
                    m_cartesianAbs[iSide].rotate(m_cartesianAbsRot[iSide]);
                }
            }
        }

        if (RvBoundingBox.isValid(m_innerBB)) {
            // The octree link is refreshed only when the parts produced a valid inner box.
            updateModelOctreeLink();
        }
    }

    /**
     * Returns null for fewer than two vertices, for a zero-length segment, or, with elbows, for a
     * straight run or U-turn at an interior vertex. Two vertices always give one cylinder,
     * whatever bWithElbows says. Each cylinder sits on a frame whose origin is its segment
     * midpoint and whose vertical axis runs along the segment. Its diameter is twice the radius
     * and its height is the segment length.
     */
    private static List<RvPrimitive> getTubePrimitives(List<Point3f> vertices, double radius, boolean bCloseLine, boolean bWithElbows) {
        if (vertices == null || vertices.size() < 2) {
            return null;
        }
        List<RvPrimitive> primitives = new ArrayList<>();
        int nbVertices = vertices.size();
        if (nbVertices == 2) {
            RvCartesianSystem cartesian = new RvCartesianSystem();
            Point3f C1 = vertices.get(0);
            Point3f C2 = vertices.get(1);
            Vector3f axis = RvUtilGeom.vecteurUnitaire(C1, C2);
            if (axis == null || axis.length() < RvAlgoSettings.EPSILON) {
                return null;
            }
            cartesian.setOrigin(RvUtilGeom.centre(C1, C2));
            cartesian.setVerticalAxis(axis, false);
            Mat4d mtx = cartesian.getTransformInnerToParent();
            RvPrimCylinder prim = new RvPrimCylinder(null);
            prim.setName("CYL 1");
            prim.setTransformationMatrix(mtx);
            prim.diameter = radius * 2;
            prim.height = RvUtilGeom.distance(C1, C2);
            primitives.add(prim);
            return primitives;
        } else if (bWithElbows) {
            // First pass: one configuration per vertex, holding the vertex, its two neighbours,
            // the points one unit from the vertex along each leg (PIVOT1, PIVOT2), and the leg
            // lengths. Example: I = (0,0,0), previous (0,-2,0) and next (3,0,0) give PIVOT2
            // (1,0,0), LENGTH2 3, PIVOT1 (0,-1,0), LENGTH1 2 and a dot product of 0, a right-angle
            // elbow.
            List<RvConfigurationManager> junctionParams = new ArrayList<>();
            for (int i = 0; i < nbVertices; i++) {
                Point3f I = vertices.get(i);
                // The wrap-around also applies on an open line, so the first vertex's previous is
                // the last vertex; if those two coincide, the length check below returns null.
                Point3f previousI = vertices.get((i - 1 + nbVertices) % nbVertices);
                Point3f nextI = vertices.get((i + 1) % nbVertices);
                RvConfigurationManager mgrJunction = new RvConfigurationManager();
                mgrJunction.setConfigurationItem("I", new Point3d(I));
                mgrJunction.setConfigurationItem("PREVIOUS I", new Point3d(previousI));
                mgrJunction.setConfigurationItem("NEXT I", new Point3d(nextI));
                Vector3f IC2 = RvUtilGeom.vecteur(I, nextI);
                double length2 = IC2.length();
                if (Double.isNaN(length2) || length2 < RvAlgoSettings.EPSILON) {
                    return null;
                }
                IC2.normalize();
                mgrJunction.setConfigurationItem("PIVOT2", new Point3d(RvUtilGeom.additionne(I, IC2)));
                mgrJunction.setConfigurationItem("LENGTH2", length2);
                Vector3f IC1 = RvUtilGeom.vecteur(I, previousI);
                double length1 = IC1.length();
                if (Double.isNaN(length1) || length1 < RvAlgoSettings.EPSILON) {
                    return null;
                }
                IC1.normalize();
                double scal = RvUtilGeom.produitScalaire(IC1, IC2);
                // a U-turn, or a straight run, between two consecutive segments cannot be joined by an elbow
                if ((bCloseLine || (i > 0 && i < nbVertices - 1)) && Math.abs(scal) > 1 - RvAlgoSettings.EPSILON) {
                    return null;
                }
                mgrJunction.setConfigurationItem("PIVOT1", new Point3d(RvUtilGeom.additionne(I, IC1)));
                mgrJunction.setConfigurationItem("LENGTH1", length1);
                // On an open line the first vertex starts a cylinder but no elbow, interior
                // vertices get both, and the last vertex gets neither. With bCloseLine every
                // vertex gets both.
                if (i == 0) {
                    mgrJunction.setConfigurationItem("CREATE CYLINDER", true);
                    mgrJunction.setConfigurationItem("CREATE JUNCTION WITH PREVIOUS", bCloseLine);
                } else if (i < nbVertices - 1) {
                    mgrJunction.setConfigurationItem("CREATE CYLINDER", true);
                    mgrJunction.setConfigurationItem("CREATE JUNCTION WITH PREVIOUS", true);
                } else {
                    mgrJunction.setConfigurationItem("CREATE CYLINDER", bCloseLine);
                    mgrJunction.setConfigurationItem("CREATE JUNCTION WITH PREVIOUS", bCloseLine);
                }
                junctionParams.add(mgrJunction);
            }
            // Second pass: an elbow unit is built at each vertex flagged for a junction, from its
            // two pivots, the corner and the radius. The unit also gives the points where the
            // adjacent cylinders must stop.
            for (int i = 0; i < junctionParams.size(); i++) {
                RvConfigurationManager mgrJunction = junctionParams.get(i);
                Point3d I = (Point3d) mgrJunction.getConfigurationItem("I");
                boolean bCreateJunction = mgrJunction.getBoolean("CREATE JUNCTION WITH PREVIOUS", true);
                if (bCreateJunction) {
                    Point3d pivot1 = (Point3d) mgrJunction.getConfigurationItem("PIVOT1");
                    Point3d pivot2 = (Point3d) mgrJunction.getConfigurationItem("PIVOT2");
                    RvCylinderJunctionUnit junctionUnit = RvPrimCircularTorus.createJunctionUnit(pivot1, pivot2, I, radius, 0);
                    mgrJunction.setConfigurationItem("JUNCTION UNIT", junctionUnit);
                }
            }
            for (int i = 0; i < junctionParams.size(); i++) {
                RvConfigurationManager thisJunction = junctionParams.get(i);
                // The modulo only matters for the last vertex, which on an open line creates no
                // cylinder.
                RvConfigurationManager nextJunction = junctionParams.get((i + 1) % junctionParams.size());

                Point3d I = (Point3d) thisJunction.getConfigurationItem("I");
                Point3d previousI = (Point3d) thisJunction.getConfigurationItem("PREVIOUS I");
                Point3d nextI = (Point3d) thisJunction.getConfigurationItem("NEXT I");

                boolean bCreateJunction = thisJunction.getBoolean("CREATE JUNCTION WITH PREVIOUS", true);
                boolean bCreateJunctionNext = nextJunction.getBoolean("CREATE JUNCTION WITH PREVIOUS", true);
                boolean bCreateCylinder = thisJunction.getBoolean("CREATE CYLINDER", true);

                // the cylinder is shortened at each end where an elbow takes over
                Point3d thisCylinderC1 = I;
                Point3d thisCylinderC2 = nextI;
                if (bCreateJunction) {
                    RvCylinderJunctionUnit junctionUnit = (RvCylinderJunctionUnit) thisJunction.getConfigurationItem("JUNCTION UNIT");
                    thisCylinderC1 = junctionUnit.equiP_cylinder2;
                    if (junctionUnit.junction != null) {
                        junctionUnit.junction.setName("ELBOW " + (i + 1));
                        // The elbow is added before the cylinder leaving the same vertex, which
                        // gives the alternating cylinder and elbow order the rest of the class
                        // indexes by.
                        primitives.add(junctionUnit.junction);
                    }
                }
                if (bCreateJunctionNext) {
                    RvCylinderJunctionUnit junctionUnit = (RvCylinderJunctionUnit) nextJunction.getConfigurationItem("JUNCTION UNIT");
                    thisCylinderC2 = junctionUnit.equiP_cylinder1;
                }

                if (bCreateCylinder) {
                    Vector3d axis = RvUtilGeom.vecteur(thisCylinderC1, thisCylinderC2);
                    double height = axis.length();
                    // A NaN height drops that cylinder without failing the whole tube.
                    if (!Double.isNaN(height)) {
                        axis.normalize();
                        RvCartesianSystem cartesian = new RvCartesianSystem();
                        cartesian.setOrigin(RvUtilGeom.centre(thisCylinderC1, thisCylinderC2));
                        cartesian.setVerticalAxis(axis, false);
                        Mat4d mtx = cartesian.getTransformInnerToParent();
                        RvPrimCylinder prim = new RvPrimCylinder(null);
                        prim.setName("CYL " + (i + 1));
                        prim.setTransformationMatrix(mtx);
                        prim.diameter = radius * 2;
                        prim.height = height;
                        primitives.add(prim);
                    }
                }
            }
        } else {
            // Without elbows each consecutive pair gets its own full-length cylinder. Neighbouring
            // cylinders share only their end centres, and nothing fills the bends.
            for (int i = 0; i < nbVertices - 1; i++) {
                RvCartesianSystem cartesian = new RvCartesianSystem();
                Point3f C1 = vertices.get(i);
                Point3f C2 = vertices.get(i + 1);
                Vector3f axis = RvUtilGeom.vecteurUnitaire(C1, C2);
                if (axis == null || axis.length() < RvAlgoSettings.EPSILON) {
                    return null;
                }
                cartesian.setOrigin(RvUtilGeom.centre(C1, C2));
                cartesian.setVerticalAxis(axis, false);
                Mat4d mtx = cartesian.getTransformInnerToParent();
                RvPrimCylinder prim = new RvPrimCylinder(null);
                prim.setName("CYL " + (i + 1));
                prim.setTransformationMatrix(mtx);
                prim.diameter = radius * 2;
                prim.height = RvUtilGeom.distance(C1, C2);
                primitives.add(prim);
            }
        }

        return primitives;
    }

    @Override
    public Object createGeometryInstance() {
        // The display geometry follows the cached local curve rather than the parts, so with
        // elbows the arc points shape the sweep.
        List<Point3f> curve = getCurve(true);
        if (curve == null) {
            return null;
        }
        Object shp = null;
        // The rectangle flag is checked before a custom section, and the circular sweep with 24
        // divisions is the fallback. The rectangle branch passes -radius and radius as one pair of
        // bounds, plus two fixed values as they stand.
        if (getIsRectangleSection()) {
            shp = RvGeometryManager.createRectangleSnakeGeometry(
                    curve, -m_fRadiusTube, m_fRadiusTube,
                    -0.02, 0.01, true);
        } else {
            List<Point2d> shapeSection = getShapeSection();
            if (!RvUtil.isNullOrEmpty(shapeSection)) {
                shp = RvGeometryManager.createGenericSnakeGeometry(curve, shapeSection, true);
            } else {
                shp = RvGeometryManager.createCircularSnakeGeometry(curve, m_fRadiusTube, 24, true);
            }
        }
        return shp;
    }

    /**
     * Must mirror the branch order and the 24 used in createGeometryInstance, so the reported
     * counts match the built mesh. x is the point count and y the triangle count; both are 0 when
     * there is no curve.
     */
    private Point2i getSnakeMeshNbPointsAndTriangles() {
        List<Point3f> curve = getCurve(true);
        if (curve == null) {
            return new Point2i(0, 0);
        }
        Point2i nbPtsNbTri = null;
        if (getIsRectangleSection()) {
            nbPtsNbTri = RvGeometryManager.getRectangularSnakeMeshNbPointsAndTriangles(curve.size(), true);
        } else {
            List<Point2d> shapeSection = getShapeSection();
            if (!RvUtil.isNullOrEmpty(shapeSection)) {
                nbPtsNbTri = RvGeometryManager.getGenericSnakeMeshNbPointsAndTriangles(curve.size(), shapeSection.size(), true);
            } else {
                nbPtsNbTri = RvGeometryManager.getCircularSnakeMeshNbPointsAndTriangles(curve.size(), 24, true);
            }
        }
        return nbPtsNbTri;
    }

    @Override
    public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
        return false;
    }

    @Override
    public RvBoundingBox getSegmentInnerBoundingBox(int i) {
        // Segment i runs from calculated vertex i to i+1, wrapping to vertex 0 after the last. The
        // box holds the eight corners of a square prism of half-width r around the segment in the
        // local system, so it encloses that segment's cylinder. Null when a vertex or the
        // direction is unavailable.
        Point3f P1 = getCopyCalculatedVertex(i % nbCalculatedVertices(), true);
        Point3f P2 = getCopyCalculatedVertex((i + 1) % nbCalculatedVertices(), true);
        if (P1 == null || P2 == null) {
            return null;
        }
        Vector3f n = RvUtilGeom.vecteurUnitaire(P1, P2);
        if (n == null) {
            return null;
        }
        double h = RvUtilGeom.distance(P1, P2);
        double r = getRadiusTube(true);
        RvCartesianSystem cart = new RvCartesianSystem();
        cart.setOrigin(P1);
        cart.setVerticalAxis(n, false);
        RvBoundingBox bbInner = new RvBoundingBox();
        bbInner.add(cart.localToGlobal(-r, -r, 0));
        bbInner.add(cart.localToGlobal(r, -r, 0));
        bbInner.add(cart.localToGlobal(r, r, 0));
        bbInner.add(cart.localToGlobal(-r, r, 0));
        bbInner.add(cart.localToGlobal(-r, -r, h));
        bbInner.add(cart.localToGlobal(r, -r, h));
        bbInner.add(cart.localToGlobal(r, r, h));
        bbInner.add(cart.localToGlobal(-r, r, h));
        return bbInner;
    }


    /**
     * With elbows the curve is rebuilt from the parts: each cylinder adds its start centre, each
     * torus adds its arc points except the last, and the final part also adds its far end. CYL 1,
     * ELBOW 2 with 5 arc points, and CYL 2 give 1 + 4 + 2 = 7 points. Part coordinates are in the
     * part's data system, which is the tube's local system.
     */
    private List<Point3f> calculateCurve(boolean bInLocalSystem) {
        if (m_vItems == null) {
            return null;
        }
        List<Point3f> vertices = null;
        if (getWithElbows()) {
            vertices = new ArrayList<>();
            int index = 0;
            for (RvDEItem item : m_vItems) {
                boolean bNothingElseAfter = (index == m_vItems.size() - 1);
                if (item instanceof RvGenericCylinderItem) {
                    RvGenericCylinderItem cyl = (RvGenericCylinderItem) item;
                    vertices.add(cyl.getCenter(0, false));
                    if (bNothingElseAfter) {
                        vertices.add(cyl.getCenter(1, false));
                    }
                } else if (item instanceof RvCircularTorusItem) {
                    RvCircularTorusItem torus = (RvCircularTorusItem) item;
                    List<Point3f> curveLocal = torus.getCurve();
                    int nbPtsToAdd = bNothingElseAfter ? curveLocal.size() : (curveLocal.size() - 1);
                    for (int i = 0; i < nbPtsToAdd; i++) {
                        vertices.add(curveLocal.get(i));
                    }
                }
                index++;
            }
        } else {
            vertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
        }
        Mat4f mtx = getTransformationMatrixByRef();

        if (!bInLocalSystem && mtx != null) {
            for (Point3f P : vertices) {
                mtx.transform(P);
            }
            return vertices;
        }

        return vertices;
    }

    private List<Point3f> getCurve(boolean bInLocalSystem) {
        // The curve is built lazily, and the recursive call runs once the cache is filled. The
        // local-system result is the cached list itself, so callers must not change it; the
        // data-system result is a fresh list of transformed copies.
        if (m_innerCurve == null) {
            m_innerCurve = calculateCurve(true);
            return m_innerCurve == null ? null : getCurve(bInLocalSystem);
        } else if (m_innerCurve == null) {
            return null;
        }


        if (bInLocalSystem) {
            return m_innerCurve;
        }

        Mat4f mtx = getTransformationMatrixByRef();
        if (mtx == null) {
            return m_innerCurve;
        }

        List<Point3f> curveInDataSys = new ArrayList<>(m_innerCurve.size());

        for (Point3f P : m_innerCurve) {
            Point3f PinDataSys = new Point3f(P);
            mtx.transform(PinDataSys);
            curveInDataSys.add(PinDataSys);
        }
        return curveInDataSys;
    }

    @Override
    public String contextDependentType() {
        return "Piping";
    }

    // 8 extra vertices: 4 radial handles at each end of the tube
    @Override
    public int nbVertices() {
        return super.nbVertices() + 8;
    }

    /**
     * Line-level vertex 1 marks the start and the last line-level vertex the end. Every other
     * index, handles included, gives -1.
     */
    @Override
    public int getSideSelected() {
        if (selectedVertexIndex() == 1) {
            return 0;
        }
        if (selectedVertexIndex() == super.nbVertices() - 1) {
            return 1;
        }
        return -1;
    }

    @Override
    public void getExtremeCircle(int iSide, Point3d oCirclePivot, Vector3f oCircleNormal, RvBox<Float> oCircleRadius) {
        // The pivot is line-level vertex 1, or the last one for side 1. The normal points from
        // vertex 3, or the last minus two, towards the pivot. The radius is in data-system units,
        // and all results are written into the caller's objects.
        int iVertice = 1;
        int iPreviousVertice = 3;
        if (iSide == 1) {
            iVertice = super.nbVertices() - 1;
            iPreviousVertice = iVertice - 2;
        }
        oCirclePivot.set(getCopyVertex(iVertice, false));
        Point3f previous = getCopyVertex(iPreviousVertice, false);
        oCircleNormal.set(RvUtilGeom.vecteur(previous, oCirclePivot));
        oCircleNormal.normalize();
        oCircleRadius.swap(this.getRadiusTube(false));
    }

    @Override
    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
        boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        boolean isSelected = isSelected();
        boolean isHovered = isHovered();

        // Hover without selection shows each cylinder part's axis as a segment between the part's
        // first two vertices, mapped to the common system; elbows are skipped.
        if (m_vItems != null && isHovered && !isSelected) {
            for (RvDEItem item : m_vItems) {
                if (!(item instanceof RvGenericCylinderItem)) {
                    continue;
                }

                Paint hedgePaint = isSelected ? Color.WHITE : this.getBasisColor();
                float[] dash1 = { 5.0f };
                final Stroke hedgeStroke = isSelected ? new BasicStroke(bIsEditable ? 1.5f : 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f) : new BasicStroke(1.5f);
                Composite hedgeComposite = null;

                Point3d P1 = IRvProject.data2Common(item.getCopyVertex(0, false), getRelatedProject());
                Point3d P2 = IRvProject.data2Common(item.getCopyVertex(1, false), getRelatedProject());

                RvUtilJava2D.drawSegment(P1.x, P1.y, P1.z,
                        P2.x, P2.y, P2.z,
                        false, false, 0.0, true, true,
                        hedgePaint,
                        hedgePaint,
                        null,
                        hedgeStroke,
                        null,
                        hedgeComposite,
                        canvas, draw);
            }
        }

        if (m_vertexManagers != null && m_vertexManagers.nbCalculatedVertices() >= 2 && isSelected) {
            int nbCalculatedVertices = m_vertexManagers.nbCalculatedVertices();
            float r = getRadiusTube(false);

            // Handles are not drawn while the mouse is dragged.
            if (!editContextManager.mouseIsDragged) {
                int poigneeSize = 5;
                int poigneeSizeSelected = 8;
                
                for (int iSide = 0; iSide < 2; iSide ++) {
                    RvCartesianSystem cart = this.getCartesianAbs(iSide);
                    if (cart != null) {
                        for (int indCardinal = 0; indCardinal < 4; indCardinal++) {
                            // Handle index = 2 × calculated vertices + side × 4 + cardinal, the
                            // numbering getHoveredVertexIndex returns: 3 vertices, side 1 and
                            // cardinal 2 give 12. Cardinals 0 to 3 sit at (-r,0), (0,r), (r,0) and
                            // (0,-r) in the end frame.
                            int ind = (2 * nbCalculatedVertices + iSide * 4 + indCardinal);
                            float xlocal = indCardinal == 0 ? -r : (indCardinal == 1) ? 0 : (indCardinal == 2) ? r : 0;
                            float ylocal = indCardinal == 0 ? 0 : (indCardinal == 1) ? r : (indCardinal == 2) ? 0 : -r;
                            Point3d P3d = IRvProject.data2Common(cart.localToGlobal(xlocal, ylocal, 0), getRelatedProject());
                            int vertexSize = this.selectedVertexIndex() == ind ? poigneeSizeSelected : poigneeSize;
                            Composite composite = this.selectedVertexIndex() == ind ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;
                            // The selected handle is not drawn as a square;
                            // getLocalGeometrySatelliteBranchGroup shows it as a cone.
                            if (this.selectedVertexIndex() != ind) {
                                RvUtilJava2D.drawSquareVertex(P3d,
                                        vertexSize,
                                        canvas, draw, Color.RED, Color.RED, true, true, composite, true);
                            }
                        }
                    }
                }
            }
        }

        // The inherited overlay is drawn after the handles.
        super.drawOverlay(canvas, draw);

    }

    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
        super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
        // Lines are split on ::, and a line without it gets empty data. Only RADIUS is read here:
        // "RADIUS:: 0.05" gives 0.05 after trimming. The parts are rebuilt once all lines are
        // read.
        for (String line : lines) {
            String[] tmpSplit = line.split("::");
            String tag = tmpSplit[0];
            String dataStr = "";
            if (tmpSplit.length == 2) {
                dataStr = tmpSplit[1];
            }
            switch (tag) {
                case "RADIUS":
                    m_fRadiusTube = Float.parseFloat(dataStr.trim());
                    break;

            }
        }
        calculateInnerFields();
    }

    @Override
    public List<String> getMyInnerDescription() {
        List<String> lines = super.getMyInnerDescription();

        // Written in the form instantiateInnerFieldsWithThisDescription reads back. The local
        // radius passes through RvUtil.roundMilli first, so a reload may not restore the exact
        // float.
        lines.add("RADIUS:: " + String.valueOf(RvUtil.roundMilli(m_fRadiusTube)));
        return lines;
    }

    @Override
    public void exportBodyTXT(BufferedWriter writerTXT) throws IOException {
        // The diameter line, prefixed with $, comes before the inherited body.
        writerTXT.write("$" + printValue(TubeProperty.DIAMETER) + "\n");
        super.exportBodyTXT(writerTXT);
    }

    @Override
    @Deprecated
    public String printValue(IProperty prop, ILineWriter writer) {
        TubeProperty propTube = prop.as(TubeProperty.class);
        if (propTube == null) {
            return super.printValue(prop, writer);
        }

        boolean bInLocalSystem = false;
        String sValue = "Undefined";
        // DIAMETER goes through getValue, so it is the data-system value in user units.
        // LIST_ELBOWS is built by printElbowList. Any other tube property logs an error and prints
        // getValue's result, or Undefined when that is null.
        switch (propTube) {

            case DIAMETER:
                sValue = RvMeasurement.getMeasurementAsString(getValue(TubeProperty.DIAMETER));
                break;
            case LIST_ELBOWS:
                sValue = printElbowList(bInLocalSystem, writer);
                break;

            default:
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".printValue(" + prop + ")");
                Object o = getValue(prop);
                if (o != null) {
                    sValue = o.toString();
                }
        }

        return writer.concatLine(prop.toString(), sValue);
    }

    /**
     * The first line is the elbow count; then each elbow gets a header numbered from 0 and four
     * indented property lines. Two elbows give 1 + 2 × 5 = 11 lines joined by newlines.
     */
    private String printElbowList(boolean bInLocalSystem, ILineWriter writer) {
        List<RvCircularTorusItem> vElbows = getElbows();
        List<String> vLine = new ArrayList<>();
        vLine.add(Integer.toString(vElbows.size()));
        for (int i = 0; i < vElbows.size(); i++) {
            RvDEItem elbow = vElbows.get(i);
            vLine.add(String.format("\tElbow%d:", i));
            vLine.add("\t\t" + elbow.printValue(RvDEItem.ItemProperty.AXISZ, writer));
            vLine.add("\t\t" + elbow.printValue(RvCircularTorusItem.CircularTorusProperty.RADIUS_AVE, writer));
            vLine.add("\t\t" + elbow.printValue(RvCircularTorusItem.CircularTorusProperty.CENTER_FACE1, writer));
            vLine.add("\t\t" + elbow.printValue(RvCircularTorusItem.CircularTorusProperty.CENTER_FACE2, writer));
        }

        return String.join("\n", vLine);
    }

    /**
     * Only tubes with elbows are offered for this export, whose body lists the elbows.
     */
    @Override
    public boolean canExportAsCirce() {
        return getWithElbows();
    }

    @Override
    protected void exportBodyCirce(BufferedWriter writerCirce) throws IOException {
        // After the inherited body come the diameter, comment, start vertex, end vertex and elbow
        // list, each prefixed with $.
        super.exportBodyCirce(writerCirce);
        writerCirce.write("$" + printValue(TubeProperty.DIAMETER) + "\n");
        writerCirce.write("$" + printValue(RvDEBase.BaseProperty.COMMENT) + "\n");
        writerCirce.write("$" + printValue(RvLineItem.LineProperty.START_VERTEX) + "\n");
        writerCirce.write("$" + printValue(RvLineItem.LineProperty.END_VERTEX) + "\n");
        writerCirce.write("$" + printValue(TubeProperty.LIST_ELBOWS) + "\n");
    }

    @Override
    public boolean contains_raw(double x, double y, double z) {
        // Returns false until fully created, or when there is no curve. The point is taken into
        // the local system with the inverse matrix and tested against the local curve with the
        // local radius, so elbow arcs are followed when present.
        if (!isFullyCreated()) {
            return false;
        }

        List<Point3f> innerCurve = getCurve(true);
        if (innerCurve == null) {
            return false;
        }

        Mat4f mtxInv = getTransformationMatrixInverseByRef();
        double xloc = RvMatrixTransformation.getTransformedX(x, y, z, 1, mtxInv);
        double yloc = RvMatrixTransformation.getTransformedY(x, y, z, 1, mtxInv);
        double zloc = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mtxInv);

        return RvAlgoPolyline.estProcheDeLaPolyligne(xloc, yloc, zloc, innerCurve, m_fRadiusTube);
    }

    @Override
    public double distanceToSigned_raw(double x, double y, double z) {
        // Positive infinity stands for no parts. The result is the signed distance of the part
        // with the smallest absolute distance, sign kept, scaled back to data units by the
        // transformation scale.
        if (RvUtil.isNullOrEmpty(m_vItems)) {
            return Double.POSITIVE_INFINITY;
        }

        Mat4f mtxInv = getTransformationMatrixInverseByRef();
        double xloc = RvMatrixTransformation.getTransformedX(x, y, z, 1, mtxInv);
        double yloc = RvMatrixTransformation.getTransformedY(x, y, z, 1, mtxInv);
        double zloc = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mtxInv);
        double closestSignedD = Double.POSITIVE_INFINITY;

        for (RvDEItem item : m_vItems) {
            RvBoundingBox itemBB = item.getBoundingBox();
            if (!RvBoundingBox.isValid(itemBB)) {
                continue;
            }

            // the bounding box distance is a lower bound: skip parts that cannot be closer
            boolean bSkip = false;
            // Example: with a best of 0.3 so far, a box distance of 0.5 skips the part and 0.2
            // evaluates it; a negative box distance, meaning the point is inside the box, is
            // always evaluated.
            double approxSignedD = itemBB.distanceToSigned_raw(xloc, yloc, zloc);
            if (approxSignedD > 0) {
                if (Math.abs(approxSignedD) < Math.abs(closestSignedD)) {
                    bSkip = false;
                } else {
                    bSkip = true;
                }
            } else {
                bSkip = false;
            }

            if (bSkip) {
                continue;
            }
            double signedD = item.distanceToSigned_raw(xloc, yloc, zloc);
            if (Math.abs(signedD) < Math.abs(closestSignedD)) {
                closestSignedD = signedD;
            }
        }

        return this.getTransformationScale() * closestSignedD;
    }

    @Override
    public boolean intersects_raw(RvBoundingBox BB) {
        if (m_vItems == null) {
            return false;
        } else if (!RvBoundingBox.isValid(BB)) {
            return false;
        }
        Mat4f mtxInv = getTransformationMatrixInverseByRef();
        // The query box is taken into the local system, or used as given when there is no inverse
        // matrix. The first intersecting part ends the search.
        RvBoundingBox bbLocal = mtxInv != null ? IRvRegion.getTransformedBB(BB, new Mat4d(mtxInv)) : BB;

        for (RvDEItem item : m_vItems) {
            if (item.intersects_raw(bbLocal)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String type() {
        return "Tube";
    }

    @Override
    public int nbPoints3DHR() {
        // Point and triangle counts come from the sweep mesh, and the in-shape counts report the
        // same numbers.
        return getSnakeMeshNbPointsAndTriangles().x;
    }

    @Override
    public int nbTriangles3DHR() {
        return getSnakeMeshNbPointsAndTriangles().y;
    }

    @Override
    public int nbPoints3DInShape() {
        return nbPoints3DHR();
    }

    @Override
    public int nbTriangles3DInShape() {
        return nbTriangles3DHR();
    }

    /**
     * Cylinder parts in part order; an empty list, not null, when there are no parts.
     */
    public List<RvGenericCylinderItem> getTubes() {
        List<RvGenericCylinderItem> vTubes = new ArrayList<>();
        if (m_vItems == null) {
            return vTubes;
        }
        for (RvDEItem item : m_vItems) {
            if (item instanceof RvGenericCylinderItem) {
                vTubes.add((RvGenericCylinderItem) item);
            }
        }

        return vTubes;
    }

    /**
     * Elbow parts in part order; empty when the tube has no elbows or no parts.
     */
    public List<RvCircularTorusItem> getElbows() {
        List<RvCircularTorusItem> vElbows = new ArrayList<>();
        if (m_vItems == null) {
            return vElbows;
        }
        for (RvDEItem item : m_vItems) {
            if (item instanceof RvCircularTorusItem) {
                vElbows.add((RvCircularTorusItem) item);
            }
        }

        return vElbows;
    }

    @Override
    public double getTotalLength() {
        // Length of the data-system curve, so with elbows the arcs are measured instead of the
        // corners. A tube without elbows on (0,0,0), (3,0,0), (3,4,0) gives 7.
        return RvAlgoPolyline.getTotalLength(getCurve(false), false);
    }

    @Override
    public Map<IProperty, String> getHeadersCSV() {
        Map<IProperty, String> vHeaders = super.getHeadersCSV();
        // Labels for the vertex count, radius, length and volume columns come from translation
        // keys and replace any inherited labels for the same properties.
        vHeaders.put(RvLineItem.LineProperty.NUM_POINTS, RvTranslation.getString("Items.ttc.NbPoints"));
        vHeaders.put(TubeProperty.RADIUS, RvTranslation.getString("Items.ttc.Rayon"));
        vHeaders.put(TubeProperty.LENGTH, RvTranslation.getString("Items.ttc.LinearLength"));
        vHeaders.put(TubeProperty.VOLUME, RvTranslation.getString("Items.ttc.Volume"));
        return vHeaders;
    }

    @Override
    public Map<IProperty, String> getValuesAsMapStrings() {
        Map<IProperty, String> vValues = super.getValuesAsMapStrings();
        addPropertyToLineCSV(TubeProperty.RADIUS, vValues);
        // Length and volume are exported directly in data-system units rather than through
        // getValue. The point count is the number of calculated vertices.
        RvUtilFormat.addStringMapExport(TubeProperty.LENGTH, getTotalLength(), vValues);
        RvUtilFormat.addStringMapExport(TubeProperty.VOLUME, volume(false), vValues);

        List<Point3f> calculatedVerticesAbsolute = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
        RvUtilFormat.addStringMapExport(RvLineItem.LineProperty.NUM_POINTS, calculatedVerticesAbsolute.size(), vValues);

        return vValues;
    }

    @Override
    public double area() {
        // The tube reports no area here; the parts' summed surface is available through area_raw
        // and areaUV.
        return 0;
    }

    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
        super.writeBinarySpecificData(params);
        try {
            // The local radius follows the inherited data, in the position readBinarySpecificData
            // reads it back from. A write error is logged, not thrown.
            params.getDataOut().writeFloat(m_fRadiusTube);

        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
        super.readBinarySpecificData(dis, versionId, format);
        try {
            // The parts are rebuilt right after the radius is read. Any exception is logged at
            // debug level and gives false.
            m_fRadiusTube = dis.readFloat();
            calculateInnerFields();
            return true;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return false;
    }

    @Override
    public boolean canProvideMesh() {
        return true;
    }

    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed,
            double searchHalfThickness,
            boolean withTransparency, boolean colored) {
        if (m_vItems == null) {
            return null;
        }
        // The parts' meshes are fused in the local system and triangulated, then the item matrix
        // is attached so the mesh sits in the data system. Null when there are no parts.
        RvPrimIndexedMesh mesh = RvMeshItem.createFusionMesh(m_vItems, bWithTexture, bUsingPanoForTextures, precisionTexture, maxTextureSizeAllowed, withTransparency, colored, true);
        mesh.triangulateAllFaces();
        mesh.setTransformationMatrix(getTransformMatrix_4d());
        return mesh;
    }

    @Override
    public List<String> getDescriptionExportRVM(Mat4d mtxDelta) {
        if (m_vItems == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        // Each part's lines are appended in part order, using the same delta matrix. Parts that
        // give nothing are skipped, and a tube without parts gives null.
        for (RvDEItem item : m_vItems) {
            List<String> linesThisItem = item.getDescriptionExportRVM(mtxDelta);
            if (RvUtil.isNullOrEmpty(linesThisItem)) {
                continue;
            }
            lines.addAll(linesThisItem);
        }
        return lines;
    }

    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
        double dmin2pix = Double.POSITIVE_INFINITY;
        int imin = -1;

        // Line-level vertices are tested first, then the handles compete on pixel distance. The
        // nearest wins; -1 means nothing reported a distance below the initial infinity.
        Pair<Integer, Double> lineInfo = getHoveredVertexInfo(mouseX, mouseY, canvas, eye, distanceThresholdPix);
        if (lineInfo != null) {
            if (lineInfo.getValue() < dmin2pix) {
                dmin2pix = lineInfo.getValue();
                imin = lineInfo.getKey();
            }
        }

        float r = this.getRadiusTube(false);
        int nbCalculatedVertices = m_vertexManagers.nbCalculatedVertices();

        for (int iSide = 0; iSide < 2; iSide++) {
            RvCartesianSystem cart = this.getCartesianAbs(iSide);
            if (cart != null) {
                for (int indCardinal = 0; indCardinal < 4; indCardinal++) {
                    float xlocal = indCardinal == 0 ? -r : (indCardinal == 1) ? 0 : (indCardinal == 2) ? r : 0;
                    float ylocal = indCardinal == 0 ? 0 : (indCardinal == 1) ? r : (indCardinal == 2) ? 0 : -r;
                    Point3f P = cart.localToGlobal(xlocal, ylocal, 0);
                    Point3d PinCommonSys = IRvProject.data2Common(P, getRelatedProject());
                    double d2pix = RvCanvas3DHelper.pointIsHovered(mouseX, mouseY, PinCommonSys, canvas, distanceThresholdPix);
                    if (d2pix < dmin2pix) {
                        dmin2pix = d2pix;
                        // Same handle numbering as drawOverlay and the drag code.
                        imin = 2 * nbCalculatedVertices + iSide * 4 + indCardinal;
                    }
                }
            }
        }
        return imin;
    }

    @Override
    public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
        int nbVerticesAtLineLevel = super.nbVertices();
        if (i < nbVerticesAtLineLevel) {
            return super.getCopyVertex(i, bInLocalSystem);
        }
        // indices beyond the line level vertices address the radial handles
        int indPoignee = i - nbVerticesAtLineLevel;

        // Offsets 0 to 3 are the start handles and 4 to 7 the end handles; anything beyond gives
        // null. With 6 line-level vertices, index 11 is offset 5: the end handle at cardinal 1,
        // point (0, r) in the end frame.
        int iSide = -1;
        int indCenter = -1;
        int indCardinal = -1;
        if (indPoignee < 4) {
            iSide = 0;
            indCenter = 0;
            indCardinal = indPoignee;
        } else if (indPoignee < 8) {
            iSide = 1;
            indCenter = m_vertexManagers.nbCalculatedVertices() - 1;
            indCardinal = indPoignee - 4;

        }

        if (indCardinal == -1 || indCenter == -1 || indCenter == -1 || iSide == -1) {
            return null;
        }
        RvCartesianSystem cart = this.getCartesianAbs(iSide);
        if (cart == null) {
            return null;
        }
        float r = this.getRadiusTube(bInLocalSystem);
        float xlocal = indCardinal == 0 ? -r : (indCardinal == 1) ? 0 : (indCardinal == 2) ? r : 0;
        float ylocal = indCardinal == 0 ? 0 : (indCardinal == 1) ? r : (indCardinal == 2) ? 0 : -r;
        return (cart.localToGlobal(xlocal, ylocal, 0));
    }

    /**
     * Handles dragging of a selected end handle over successive calls. At the drag start, a plain
     * drag inserts a new end vertex and records PROLONGATION, while a shift-drag records ROTATION
     * with the current angle. Later calls slide that new vertex along the handle direction or turn
     * the end frame. Ordinary vertices and other recorded actions go to the parent; each change
     * rebuilds the tube and returns true.
     */
    @Override
    public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, 
            RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, 
            Point3d clickedPoint, boolean bIsAPointOfTheCloud, 
            RvLocator locator) {

        RvPanel srcPanel = srcCanvas.panel();
        // When the panel has a state manager, the method only acts while the mouse is dragged and
        // returns false otherwise.
        if (srcPanel != null && srcPanel.getStateManager() != null) {
            if (editContextManager.mouseIsDragged) {
            }
            else {
                return false;
            }
        }
        
        // Drag state is kept in this manager between calls: the first call records an action, and
        // later calls carry it out.
        RvConfigurationManager structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
        if (structureModificationManager == null) {
            return false;
        }

        boolean bSomethingWasDone = false;
        Mat4f myMtx         = getTransformationMatrix();
        Mat4f myMtxInverse  = getTransformationMatrixInverse();

        IRvProject myProject  = getRelatedProject();

        Point3d mousePointAtInDataSys = new Point3d();
        Point3d mousePivotPointAtInDataSys = new Point3d();
        Vector3d mouseDirectionInDataSys = new Vector3d();
        Vector3d mouseDirectionPivotInDataSys = new Vector3d();
        
        RvCanvas3DSupportFields supportFields = srcCanvas.getSupportFields(myProject);
        // Both the current and the pivot mouse positions are converted into data-system points and
        // directions.
        supportFields.getMouseInfoInDataSystem(me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY, myProject, mousePointAtInDataSys, mousePivotPointAtInDataSys, mouseDirectionInDataSys, mouseDirectionPivotInDataSys);
        Point2d mousePosition = new Point2d(me.mouseX, me.mouseY);
        Point2d mousePositionPivot = new Point2d(mousePosPivotX, mousePosPivotY);
        String currAction = structureModificationManager != null ? (String) structureModificationManager.getConfigurationItem("ACTION") : null;
        // A recorded ACTION means a handle drag is under way; actions other than the two below go
        // to the parent.
        if (currAction != null) {
            switch (currAction) {
                case "PROLONGATION": {

                    int iSide = structureModificationManager.getInt("PIVOT PROLONGATION SIDE", -1);
                    // The frame stored at drag start stays fixed, because calculateInnerFields
                    // puts new objects into m_cartesianAbs. Its origin therefore remains the end
                    // as it was when the drag began.
                    RvCartesianSystem cart = (RvCartesianSystem) structureModificationManager.getConfigurationItem("PIVOT PROLONGATION CARTESIAN");
                    Vector3f pivotAxis = (Vector3f) structureModificationManager.getConfigurationItem("PIVOT AXIS");

                    Point3f pivotVertex = cart.origin();

                    // The end vertex slides along the stored handle direction through that origin,
                    // following the mouse.
                    Point3f nouvellesCoordonnees = RvDEItemHelper.moveAlongAxis(pivotVertex, pivotAxis, 
                            mousePosition, mousePositionPivot,
                            srcCanvas, myProject);

                    if (!RvUtil.isSomethingWrongWith(nouvellesCoordonnees)) {
                        // Index 0 for the start, the last calculated vertex for the end; after the
                        // insertion made at drag start, that vertex is the new one.
                        int index = (iSide == 0) ? 0 :  m_vertexManagers.nbCalculatedVertices() - 1;
                        m_vertexManagers.moveCalculatedVertex(index, new Point3d(nouvellesCoordonnees), mouseDirectionInDataSys, 
                                locator, myMtx, myMtxInverse, m_bisSegment, m_bisRectangle, m_bisSurface, m_cartesianInner);

                        makeShapeObsolete();
                        bSomethingWasDone = true;
                        calculateInnerFields();
                    }

                }

                break;

                case "ROTATION": {
                    int iSide = structureModificationManager.getInt("PIVOT PROLONGATION SIDE", -1);
                    RvCartesianSystem cart = (RvCartesianSystem) structureModificationManager.getConfigurationItem("PIVOT PROLONGATION CARTESIAN");
                    // The angle saved at drag start is kept, and the manipulator's angle about the
                    // end frame axis is added to it.
                    float pivotAngle = structureModificationManager.getFloat("PIVOT ANGLE", 0);

                    Point3f C = cart.origin();
                    Vector3f n = cart.axisZ();
                    Point3d eyeInDataSys = srcCanvas.getCameraCoordinates(myProject);
                    // The anchor is where the pivot mouse ray crosses the plane through the frame
                    // origin that has the frame Z axis as normal.
                    Point3d anchorP = RvUtilGeom.intersectionDroitePlan(C, n, eyeInDataSys, mouseDirectionPivotInDataSys);
                    // Angle step handed as it stands to the rotate manipulator.
                    double angleIncr = 0.08726646259971647;

                    RvManipulatorManager manipMgr = RvManipulatorRotate.newInstanceManipulatorManager(cart, anchorP, eyeInDataSys, mouseDirectionInDataSys, angleIncr);
                    // Storing the angle and rebuilding turns the end frame, so the handles move
                    // with the drag.
                    m_cartesianAbsRot[iSide] = pivotAngle + (float) manipMgr.angle;
                    makeShapeObsolete();
                    calculateInnerFields();
                    bSomethingWasDone = true;
                }
                break;

                default:
                    return super.updateStructureAtGivenStage_modificationVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
            }
            return bSomethingWasDone;
        }

        // No recorded action means this is the drag start. A regular calculated vertex goes to the
        // parent; only other selections continue to the handle code below.
        int index = selectedCalculatedVertexIndex();
        if (index == -1) {
            Rvlog.logger.error("Aucun pivot s\u00e9lectionn\u00e9, il n'y a rien \u00e0 faire");
            return false;
        } else if (index < nbCalculatedVertices()) {
            return super.updateStructureAtGivenStage_modificationVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
        }
        // Handle offset from the selected index, using 2 × calculated vertices as the base as
        // drawOverlay does: 0 to 3 is the start side, 4 to 7 the end side.
        int indPoignee = selectedVertexIndex() - 2 * m_vertexManagers.nbCalculatedVertices();
        int iSide = -1;
        int indCenter = -1;
        int indCardinal = -1;
        if (indPoignee < 4) {
            iSide = 0;
            indCenter = 0;
            indCardinal = indPoignee;
        } else if (indPoignee < 8) {
            iSide = 1;
            indCenter = m_vertexManagers.nbCalculatedVertices() - 1;
            indCardinal = indPoignee - 4;

        }
        RvCartesianSystem cart = getCartesianAbs(iSide);

        // shift-drag on a handle rotates the end frame, a plain drag extends the tube
        if (me.isShiftDown) {
            structureModificationManager.setConfigurationItem("ACTION", "ROTATION");
            structureModificationManager.setConfigurationItem("PIVOT PROLONGATION CARTESIAN", cart);
            structureModificationManager.setConfigurationItem("PIVOT PROLONGATION SIDE", iSide);
            // The current angle is saved so the drag adds to it instead of restarting from zero.
            structureModificationManager.setConfigurationItem("PIVOT ANGLE", m_cartesianAbsRot[iSide]);

            m_displayRotations[iSide] = true;

        } else {
            // Unit radial direction of the handle: cardinal 0 is -X, 1 is +Y, 2 is +X and 3 is -Y
            // of the end frame.
            float xlocal = indCardinal == 0 ? -1 : (indCardinal == 1) ? 0 : (indCardinal == 2) ? 1 : 0;
            float ylocal = indCardinal == 0 ? 0 : (indCardinal == 1) ? 1 : (indCardinal == 2) ? 0 : -1;
            Vector3f tronconAxis = cart.localToGlobal_Vector(xlocal, ylocal, 0);
            tronconAxis.normalize();

            structureModificationManager.setConfigurationItem("ACTION", "PROLONGATION");
            structureModificationManager.setConfigurationItem("PIVOT AXIS", tronconAxis);
            structureModificationManager.setConfigurationItem("PIVOT PROLONGATION SIDE", iSide);
            structureModificationManager.setConfigurationItem("PIVOT PROLONGATION CARTESIAN", cart);

            // The new end vertex starts five geometry tolerances along that direction, so the new
            // segment does not have zero length, which getTubePrimitives would reject.
            Point3f newVertex = RvUtilGeom.additionne(cart.origin(), tronconAxis,  5 * RvAlgoSettings.geometryTolerance);
            // Inserted at 0 for the start and appended for the end, so the new vertex becomes the
            // end that PROLONGATION moves. The side's rotation is reset because the new end
            // segment gets a new frame.
            int insertThere = (indCenter == 0) ? 0 : m_vertexManagers.nbCalculatedVertices();
            m_vertexManagers.addVertex(insertThere);
            m_vertexManagers.setVertexCoordinates(editContextManager, insertThere, myMtx, myMtxInverse, 
                    mouseDirectionInDataSys, new Point3d(newVertex), true, m_bisSurface, m_bisRectangle, appState(), locator != null ? locator.name() : null, getRelatedProject());

            m_cartesianAbsRot[iSide] = 0;
            makeShapeObsolete();
            calculateInnerFields();
            bSomethingWasDone = true;
        }

        return bSomethingWasDone;
    }

    @Override
    public void acknowledgeStructureModificationDone() {
        // Rotation display flags are cleared for both ends.
        m_displayRotations[0] = false;
        m_displayRotations[1] = false;

        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        RvConfigurationManager m_structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
        // A recorded side means a handle drag has just ended, so the handle selection is dropped
        // before the parent finishes.
        int iSide = m_structureModificationManager != null ? m_structureModificationManager.getInt("PIVOT PROLONGATION SIDE", -1) : -1;
        if (iSide != -1) {
            setSelectedVertexIndex(-1, false);
        }
        super.acknowledgeStructureModificationDone();
    }

    /**
     * Builds the editing helpers shown next to the tube in a canvas: the selected polyline and,
     * for a selected handle, a cone with its drag line.
     */
    @Override
    public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
        if (canvas == null) {
            return null;
        }
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        RvEditMode.ActionType actionType = editContextManager.actionType;
        RvPickElem pickElem = null;
        boolean isSelected = this.belongsToCurrentSelection();
        boolean isHovered = this.isHoveredOrBelongsToHoveredAssembly();
        boolean iSelectedAssemblyPart = (!isSelected) ? false : isOrBelongsToAssembly();

        if (isSelected && (editContextManager == null || editContextManager.createModeIsOn() || actionType == RvEditMode.ActionType.DEFAULT)) {
            pickElem = this.getSelectedBestElement();
        }

        Shape3D shp = null;
        // The parent's group is extended, or a new group is created when the parent gives none.
        BranchGroup satelliteBG = super.getLocalGeometrySatelliteBranchGroup(canvas);
        if (satelliteBG == null) {
            satelliteBG = new BranchGroup();
        }

        // When selected, the calculated polyline is shown as lines, plus magnet support shapes
        // when a vertex is selected.
        if (isSelected) {
            List<Point3f> calculatedVerticesLocal = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
            shp = RvDEItemHelper.getShapeLinesAsLineArray(calculatedVerticesLocal, 0, 0, 0, this.getBasisColor(), "", false, isPickable(), 0f, true, canvas, isSelected, isHovered, iSelectedAssemblyPart, getBehaviorType(canvas.panel()));
            if (shp != null) {
                satelliteBG.addChild(shp);
            }
            if (selectedVertexIndex() != -1) {
                int selectedCalculatedVertexInd = globalVertexIndexToCalculatedVertexIndex(selectedVertexIndex());
                editContextManager.addMagnetSupportShapes_RvLineEigenVertexManagerModification(m_vertexManagers,
                        selectedCalculatedVertexInd, m_bCloseLine, 
                        satelliteBG, getBasisColor(), canvas);
            }
        }

        int indPoignee = selectedVertexIndex() - 2 * m_vertexManagers.nbCalculatedVertices();
        // A handle is selected: a cone is placed at its local position, turned by the rotation
        // part of the end frame.
        if (indPoignee >= 0) {

            Mat4f myMtxInvert = getTransformationMatrixInverseByRef();
            Mat4f myGeomMtx = getTransformationMatrix();
            float scaleAdaptor = getShapeScaleAdaptor();
            myGeomMtx = new Mat4f(myGeomMtx);
            Mat4f scaleMtx = RvMatrixTransformation.getIdentity4f();
            scaleMtx.m00 *= scaleAdaptor;
            scaleMtx.m11 *= scaleAdaptor;
            scaleMtx.m22 *= scaleAdaptor;
            myGeomMtx.mul(scaleMtx);
            Mat4f myGeomMtxInvert = new Mat4f(myGeomMtx);
            myGeomMtxInvert.invert();

            int iSide = -1;
            int indCenter = -1;
            int indCardinal = -1;
            if (indPoignee < 4) {
                iSide = 0;
                indCenter = 0;
                indCardinal = indPoignee;
            } else if (indPoignee < 8) {
                iSide = 1;
                indCenter = m_vertexManagers.nbCalculatedVertices() - 1;
                indCardinal = indPoignee - 4;
            }
            RvCartesianSystem cart_abs = getCartesianAbs(iSide);
            if (cart_abs != null) {
                float xlocal = indCardinal == 0 ? -1 : (indCardinal == 1) ? 0 : (indCardinal == 2) ? 1 : 0;
                float ylocal = indCardinal == 0 ? 0 : (indCardinal == 1) ? 1 : (indCardinal == 2) ? 0 : -1;
                Vector3f tronconAxis_abs = cart_abs.localToGlobal_Vector(xlocal, ylocal, 0);
                tronconAxis_abs.normalize();
                Vector3f tronconAxis_rel = new Vector3f(tronconAxis_abs);
                myMtxInvert.transform(tronconAxis_rel);
                tronconAxis_rel.normalize();

                // The handle point is computed with the data-system radius in the data-system
                // frame, then brought into the local system to serve as the translation.
                float r_abs = this.getRadiusTube(false);
                xlocal = (indCardinal == 0) ? -r_abs : (indCardinal == 1) ? 0 : (indCardinal == 2) ? r_abs : 0;
                ylocal = (indCardinal == 0) ? 0 : (indCardinal == 1) ? r_abs : (indCardinal == 2) ? 0 : -r_abs;
                Point3f pivot_abs = cart_abs.localToGlobal(xlocal, ylocal, 0);
                Point3f pivot_rel = new Point3f(pivot_abs);
                myMtxInvert.transform(pivot_rel);
                float r_rel = this.getRadiusTube(true);

                Mat4f mtxCart_abs = cart_abs.getTransformationMatrix();
                Mat3f compRotation = new Mat3f();
                mtxCart_abs.getRotationScale(compRotation);

                Transform3D translation = new Transform3D();
                translation.setRotation(compRotation);
                translation.setTranslation(new Vector3d(pivot_rel));
                TransformGroup translationGroup = new TransformGroup(translation);
                translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
                translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
                satelliteBG.addChild(translationGroup);

                Appearance ap = new Appearance();
                Material theMaterial = new Material();
                theMaterial.setAmbientColor(RvManipulatorManager.colAxisU);
                theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f);
                theMaterial.setDiffuseColor(RvManipulatorManager.colAxisU);
                theMaterial.setSpecularColor(RvManipulatorManager.colAxisU);
                ap.setMaterial(theMaterial);
                // The cone scales with the local radius: base radius 0.1 r and height 0.4 r, so r
                // = 0.05 gives 0.005 and 0.02.
                float coneSize = 0.1f * r_rel;
                Cone cone = new Cone(coneSize, 4.0f * coneSize, Cone.GENERATE_NORMALS, ap);
                cone.setPickable(true);
                // The user data names the handle index under the key vertex, the key
                // updateSelectedElementsAccordingToDetails reads.
                cone.setUserData("EDITION CONE,vertex:" + selectedVertexIndex());

                // orient the cone radially, pointing away from the tube axis
                Transform3D tf = new Transform3D();
                // A Java 3D cone points along +Y, so cardinal 0 is turned a quarter turn to -X,
                // cardinal 1 keeps +Y, cardinal 2 is turned to +X and cardinal 3 a half turn to
                // -Y. The infinite line along local Y shows the drag path.
                double rot = (indCardinal == 0) ? (Math.PI / 2) : (indCardinal == 1) ? 0.0 : (indCardinal == 2) ? (-Math.PI / 2) : (-Math.PI);
                tf.rotZ(rot);
                TransformGroup tg = new TransformGroup(tf);
                tg.addChild(cone);
                tg.setPickable(true);
                RvEditContextManager.addInfiniteLine(tg, new Point3d(0, 0, 0), new Vector3d(0, 1, 0), RvDisplay3DManager.COLOR_WHITE_2D, "AXISY", RvAppState.FrameType.POV, canvas, "");

                translationGroup.addChild(tg);

            }

        }

        return satelliteBG;
    }

    @Override
    public void updateSelectedElementsAccordingToDetails(Object details, boolean bFireEvent) {
        if (details == null) {
            return;
        }
        // Only string details are read. The vertex key, in any letter case, selects that index,
        // and other keys are ignored; a non-integer value throws NumberFormatException.
        if (!(details instanceof String)) {
            return;
        }

        RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters((String) details);
        if (paramMgr != null) {
            Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
            int vertexIndex = -1;
            for (Map.Entry<Object, Object> entry : set) {
                String tag = (String) entry.getKey();
                String valStr = (String) entry.getValue();
                switch (tag.toLowerCase()) {
                    case "vertex":
                        vertexIndex = Integer.parseInt(valStr);
                        RvPickingItemElements selectedElements = getSelectedElements();
                        selectedElements.setVertexIndex(vertexIndex);
                        setSelectedVertexIndex(vertexIndex, bFireEvent);
                        break;

                }
            }
        }
    }
    
    @Override
    public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
        return false;
    }
    
    /**
     * Runs tryToPropagate in a background task, with
     * RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION as the filter flag and
     * FIELD_isPossibleCylinder as the mask. The progress bar is shown while it runs and hidden
     * afterwards.
     */
    public void launchPropagationTask(@NotNull Point3d pivotInDataSys) {
        boolean bFilteredWithMask = RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION;
        int mask = RvPanoramicSegmentationHelper.FIELD_isPossibleCylinder;
        // The anonymous task refers back to this tube through me.
        RvGenericTubeItem me = this;

        RvTask task = new RvTask() {
                    @Override
                    public Integer doInBackground() {
                        super.doInBackground();
                        int progress = 0;
                        setProgress(0);

                        if (m_progressBar != null) {
                            m_progressBar.setMyComponentsVisible(true, false, true, "Extension de tuyauterie", 0);
                        }

                        // On success, the fit of the extended tube is computed against the main
                        // campaign's spatial index, or against null when there is no project or
                        // campaign, and stored as a string under meanSquareFitParameters.
                        boolean bExtensionFound = me.tryToPropagate(pivotInDataSys, bFilteredWithMask, mask);

                        if (bExtensionFound) {
                            RvSpatialIndexingHelper sih = (me.getRelatedProject() == null
                                    || me.getRelatedProject().getMainAcquisitionCampaign() == null)
                                    ? null
                                    : me.getRelatedProject().getMainAcquisitionCampaign().spatialIndexingHelper();

                            RvMeanSquareFitParameters fitResults = me.computeFitResults(sih, null, bFilteredWithMask, mask);
                            if (fitResults != null) {
                                me.addMetadata("meanSquareFitParameters", fitResults.toString(), false);
                            }
                        }

                        progress = 100;
                        setProgress(Math.min(progress, 100));

                        if (m_progressBar != null) {
                            m_progressBar.setMyComponentsVisible(false);
                        }
                        return null;
                    }
                };
        task.execute();
    }

    
    /**
     * Extends the tube from the end nearer the pivot with a detected cylinder, then lets tube
     * propagation continue from that end. Returns false, with a failure event, when no cylinder is
     * found or it cannot be joined. Otherwise it fires a success event carrying the new length and
     * the number of pipes added.
     */
    public boolean tryToPropagate(Point3d pivot, boolean bFilteredWithMask, int mask) {
        // Segment count before propagation, used at the end to report how many were added.
        int nbSectionsPrevious = this.nbCalculatedVertices() - 1;

        String returnMsg = "";
        RvProject pivotRefProject = getRelatedProject();

        double radius = getRadiusTube(false);
        boolean bUseRadiusConstraint = RvAlgoSettings.useCylRadiusConstraint;
        double rMin = RvAlgoSettings.cylRadiusAllowedMin;
        double rMax = RvAlgoSettings.cylRadiusAllowedMax;

        // Detection searches around the pivot in the related project and may stretch along the
        // found axis. It is limited to the configured radius range when that setting is on, and
        // the current data-system radius is passed to it.
        RvAlgoDetectionHelperCylinder helper = new RvAlgoDetectionHelperCylinder(null, bUseRadiusConstraint, rMin, rMax);
        helper.setSearchPivot(pivot, pivotRefProject);
        helper.searchTowards = null;
        helper.bTryToStrech = true;
        RvAcquisitionCampaign mainCampaign = pivotRefProject != null ? pivotRefProject.getMainAcquisitionCampaign() : null;
        helper.setSpatialIndexingHelper(mainCampaign != null ? mainCampaign.spatialIndexingHelper() : null);

        helper.sourceCylinder = null;

        List<RegionContainer> outsideTheseVolumes = null;
        Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();
        RvGenericCylinderItem cylBody = RvAlgoCylinderDetection.detectCylinderBody(helper, outsideTheseVolumes, bFilteredWithMask, mask, getRadiusTube(false), true, false, null,
                temporarilyLoadedOctreeNodes,
                false,
                false, false, false,
                "\t"
        );

        // Octree nodes loaded for detection are released at once; the same map is passed to the
        // propagation step and released again afterwards.
        RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedOctreeNodes);

        if (cylBody == null) {
            returnMsg = "Aucune extension n'a pu être trouvée";
            RvDetectionProgressInfoTube.fireDetectionEvent(
                    helper.job, RvDetectionProgressInfo.DetectionAction.PROPAG, RvDetectionProgressInfo.DetectionState.DONE_FAIL, null,
                    returnMsg
            );
            return false;
        }

        Point3f C1prop = cylBody.getCenter(0, false);
        Point3f C2prop = cylBody.getCenter(1, false);
        Vector3f axisProp = cylBody.getAxis(false);
        double radiusProp = cylBody.getRadius(false);

        // The detected cylinder must match the radius and meet one end of the tube to be accepted.
        AnalyzePossibleJunctionReturnObject junctionMgr = analyzePossibleJunction(C1prop, C2prop, axisProp, radiusProp, pivot);
        Point3d junctionVertex = (junctionMgr != null) ? junctionMgr.junctionVertex : null;
        Point3d junctionNextPoint = (junctionMgr != null) ? junctionMgr.junctionNextPoint : null;
        int junctionIndex = (junctionMgr != null) ? junctionMgr.junctionIndex : -1;
        AnalyzePossibleJunctionReturnObject.JunctionType junctionType = junctionMgr != null ? junctionMgr.junctionType : null;
        if (junctionIndex == -1 || junctionType == null || junctionVertex == null || junctionNextPoint == null) {
            returnMsg = "Aucune extension n'a pu être trouvée";
            RvDetectionProgressInfoTube.fireDetectionEvent(
                    helper.job, RvDetectionProgressInfo.DetectionAction.PROPAG, RvDetectionProgressInfo.DetectionState.DONE_FAIL, null,
                    returnMsg
            );
            return false;
        }
        boolean bExtensionFound = true;
        Mat4f mtx = getTransformationMatrixByRef();
        Mat4f mtxInv = getTransformationMatrixInverseByRef();

        switch (junctionType) {
            case STRETCH:
                // STRETCH moves the end vertex out to the far end of the detected cylinder.
                m_vertexManagers.moveCalculatedVertex(junctionIndex, junctionNextPoint, mtx, mtxInv,
                        m_bisSegment, m_bisRectangle, m_bisSurface, m_cartesianInner);
                break;

            case ELBOW:
            default:
                // ELBOW moves the end vertex to the corner and adds the detected cylinder's far
                // end beyond it: inserted at 0 on the start side, or appended on the end side,
                // since junctionIndex + 1 there equals the vertex count. With 3 vertices at the
                // end, vertex 2 goes to the corner and the new vertex becomes index 3.
                m_vertexManagers.moveCalculatedVertex(junctionIndex, junctionVertex, mtx, mtxInv,
                        m_bisSegment, m_bisRectangle, m_bisSurface, m_cartesianInner);
                int indexNewVertex = (junctionIndex == 0) ? 0 : junctionIndex + 1;
                m_vertexManagers.addVertex(indexNewVertex);
                m_vertexManagers.setVertex(indexNewVertex, "CALCULATED VERTEX", new Point3d(junctionNextPoint),
                        mtxInv, null);
                break;
        }

        makeShapeObsolete();
        // The tube is rebuilt first, so propagation starts from the extended geometry: from the
        // start when the junction was at index 0, and from the end otherwise.
        calculateInnerFields();

        boolean bUpdateOnTheFly = true;
        RvAlgoTubeDetection.propagateTubeItem(helper, this, outsideTheseVolumes,
                bFilteredWithMask, mask,
                temporarilyLoadedOctreeNodes,
                bUpdateOnTheFly, junctionIndex == 0, junctionIndex != 0,
                "");

        acknowledgeStructureModificationDone();

        RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedOctreeNodes);
        RvDetectionProgressInfoTube progressInfo = new RvDetectionProgressInfoTube(null);

        progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.PROPAG);
        if (!bExtensionFound) {
            progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
            returnMsg = "Aucune extension n'a pu être trouvée";
        } else {
            progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_SUCCESS);
            progressInfo.setLength(getTotalLength());
            // Pipes added = segments now minus segments before, so 2 before and 4 after reports 2.
            progressInfo.setNbPipes(nbCalculatedVertices() - 1 - nbSectionsPrevious);
            returnMsg = "Extension de tuyauterie";

        }
        RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
        return bExtensionFound;
    }

    /**
     * Decides how a detected cylinder joins the tube. The end nearer the pivot is chosen, and its
     * outgoing axis points from the neighbouring vertex to that end. The radius must fit the
     * configured ratio tolerance. An axis within the 0.9 cosine threshold gives STRETCH; otherwise
     * ELBOW, at the crossing of the two axes. Either is rejected when it lies more than 0.6 ×
     * radius off the end axis line. Needs at least two calculated vertices and returns null when
     * nothing fits.
     */
    @Nullable
    private AnalyzePossibleJunctionReturnObject analyzePossibleJunction(
            @NotNull Point3 propC1, @NotNull Point3 propC2, @NotNull Vector3 axisProposition, double radiusProposition, @NotNull Point3 pivot) {

        AnalyzePossibleJunctionReturnObject retObj = null;
        double myCurrentRadius = getRadiusTube(false);
        Point3f C1 = getCopyCalculatedVertex(0, false);
        Point3f C1after = getCopyCalculatedVertex(1, false);
        Point3f C2 = getCopyCalculatedVertex(nbCalculatedVertices() - 1, false);
        Point3f C2prev = getCopyCalculatedVertex(nbCalculatedVertices() - 2, false);

        // outgoing axes at both ends of the tube
        Vector3f[] axesSortants = new Vector3f[2];
        axesSortants[0] = RvUtilGeom.vecteurUnitaire(C1after, C1);
        axesSortants[1] = RvUtilGeom.vecteurUnitaire(C2prev, C2);

        Point3f[] pointsSortants = new Point3f[2];
        pointsSortants[0] = C1;
        pointsSortants[1] = C2;

        double ratioToleranceDeltaRadius = RvAlgoSettings.ratioToleranceDeltaRadius;
        double elbowAngularThresholdCos = 0.9;
        // With a radius of 0.1, the detected centres or the crossing may lie up to 0.06 from the
        // end axis line.
        double toleranceDesaxage = 0.6 * myCurrentRadius;

        // extend from the end closest to the pivot
        double[] distancesPivotExtrems = new double[2];
        distancesPivotExtrems[0] = RvUtilGeom.distance(pivot, C1);
        distancesPivotExtrems[1] = RvUtilGeom.distance(pivot, C2);
        int i = 0;
        if (distancesPivotExtrems[1] < distancesPivotExtrems[0]) {
            i = 1;
        }

        Vector3f axisSortantCurrent = axesSortants[i];
        Point3f pointSortant = pointsSortants[i];

        RvCartesianSystem cartesianSortant = new RvCartesianSystem();
        cartesianSortant.setOrigin(pointSortant);
        cartesianSortant.setVerticalAxis(axisSortantCurrent, true);

        boolean bRadiusCriteriaOk = RvAlgoCircleDetection.withinTolerance(myCurrentRadius, radiusProposition, ratioToleranceDeltaRadius);
        if (!bRadiusCriteriaOk) {
            return retObj;
        }

        boolean bColineaires = RvUtilGeom.areSimilar(axisSortantCurrent, axisProposition, elbowAngularThresholdCos, true);
        boolean bIntersectOk = false;
        Point3d junctionVertex = null;
        Point3d junctionNextPoint = null;

        if (bColineaires) {
            // Collinear example: end (0,0,0) with outgoing +X and detected centres (0.5,0.02,0)
            // and (1.5,0.01,0). Offsets 0.02 and 0.01 pass, and local Z values 0.5 and 1.5 make
            // (1.5,0.01,0) the next point. If both centres lie behind the end, with negative Z,
            // the stretch is refused.
            double offset1 = RvUtilGeom.distanceALaDroite(propC1, pointSortant, axisSortantCurrent);
            double offset2 = RvUtilGeom.distanceALaDroite(propC2, pointSortant, axisSortantCurrent);
            double offsetMax = Math.max(offset1, offset2);
            bIntersectOk = offsetMax < toleranceDesaxage;

            if (bIntersectOk) {
                double scal1 = cartesianSortant.getLocalZ(propC1);
                double scal2 = cartesianSortant.getLocalZ(propC2);
                double scalMax = scal1;
                Point3 farthestPoint = propC1;
                if (scal2 > scalMax) {
                    scalMax = scal2;
                    farthestPoint = propC2;
                }
                if (scalMax < 0) {
                    bIntersectOk = false;
                } else {
                    junctionVertex = new Point3d(pointSortant);
                    junctionNextPoint = new Point3d(farthestPoint.xd(), farthestPoint.yd(), farthestPoint.zd());
                }
            }
        } else {
            // Non-collinear case: the corner is where the two axis lines cross. It must stay close
            // to the end axis line, and the detected centre farther from the corner becomes the
            // next point.
            junctionVertex = RvUtilGeom.intersectionDroiteDroite(pointSortant, axisSortantCurrent, propC1, axisProposition, false);
            double desaxage = RvUtilGeom.distanceALaDroite(junctionVertex, pointSortant, axisSortantCurrent);
            double ecartement = RvUtilGeom.distanceALaDroite(junctionVertex, propC1, axisProposition);
            bIntersectOk = desaxage < toleranceDesaxage;

            if (bIntersectOk) {
                double dprop1 = RvUtilGeom.distance(propC1, junctionVertex);
                double dprop2 = RvUtilGeom.distance(propC2, junctionVertex);
                Point3 farthestPoint = dprop1 > dprop2 ? propC1 : propC2;
                junctionNextPoint = farthestPoint.toPoint3d();
            }
        }

        if (bIntersectOk && junctionVertex != null) {
            retObj = new AnalyzePossibleJunctionReturnObject(
                    junctionVertex, junctionNextPoint, i == 0 ? 0 : (nbCalculatedVertices() - 1), bColineaires ? AnalyzePossibleJunctionReturnObject.JunctionType.STRETCH : AnalyzePossibleJunctionReturnObject.JunctionType.ELBOW
            );
            return retObj;
        }
        return retObj;
    }

    /**
     * Replaces the chosen end vertex rather than keeping it. An extension nearly parallel to the
     * end segment in either direction (with a threshold of 0.9, a cosine of -0.95 still counts)
     * swaps in the extension centre lying farther outward. Otherwise the end is replaced by the
     * crossing of the two axes, with the extension centre farther from it beyond. Vertices are in
     * the data system, and the tube is finished again before optional events.
     */
    public boolean addExtension_NEW(int iSide, Point3d extC1, Point3d extC2, double angularThresholdCos, boolean bFireEvent) {
        if (extC1 == null || extC2 == null) {
            return false;
        }
        Vector3d extAxis = RvUtilGeom.vecteurUnitaire(extC1, extC2);
        if (extAxis == null) {
            return false;
        }
        int indC1 = (iSide == 0) ? 0 : (this.nbCalculatedVertices() - 1);
        int indC2 = (iSide == 0) ? 1 : (this.nbCalculatedVertices() - 2);
        Point3d pivot = new Point3d(getCopyCalculatedVertex(indC1, false));
        Vector3d towards = RvUtilGeom.vecteurUnitaire(new Point3d(getCopyCalculatedVertex(indC2, false)), pivot);
        double scal = RvUtilGeom.produitScalaire(towards, extAxis);
        List<Point3d> verticesInDestProject = new ArrayList<>();

        if (Math.abs(scal) > angularThresholdCos) {
            double scal1 = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(pivot, extC1), towards);
            double scal2 = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(pivot, extC2), towards);

            Point3d extC = scal1 < scal2 ? extC2 : extC1;

            if (iSide == 0) {
                verticesInDestProject.add(extC);
                for (int i = 1; i < nbCalculatedVertices(); i++) {
                    verticesInDestProject.add(new Point3d(this.getCopyCalculatedVertex(i, false)));
                }
            } else {
                for (int i = 0; i < nbCalculatedVertices() - 1; i++) {
                    verticesInDestProject.add(new Point3d(this.getCopyCalculatedVertex(i, false)));
                }
                verticesInDestProject.add(extC);
            }

        } else {
            Point3d I = RvUtilGeom.intersectionDroiteDroite(extC1, extAxis, pivot, towards, false);
            if (I == null) {
                return false;
            }
            double d1 = RvUtilGeom.distance(I, extC1);
            double d2 = RvUtilGeom.distance(I, extC2);
            Point3d extC = d1 > d2 ? extC1 : extC2;
            if (iSide == 0) {
                verticesInDestProject.add(extC);
                verticesInDestProject.add(I);
                for (int i = 1; i < nbCalculatedVertices(); i++) {
                    verticesInDestProject.add(new Point3d(this.getCopyCalculatedVertex(i, false)));
                }
            } else {
                for (int i = 0; i < nbCalculatedVertices() - 1; i++) {
                    verticesInDestProject.add(new Point3d(this.getCopyCalculatedVertex(i, false)));
                }
                verticesInDestProject.add(I);
                verticesInDestProject.add(extC);

            }
        }

        if (RvUtil.isNullOrEmpty(verticesInDestProject)) {
            return false;
        }
        this.setGeometry_DUM(verticesInDestProject, this.getRadiusTube(false));
        this.doneCreating_DUM();

        if (bFireEvent) {
            fireEventSpecificDataModified(false);
            fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
        }
        return true;
    }

    /**
     * Static variant that works on a given vertex list and returns a new list, or null after
     * logging the reason. inwards points from the end into the tube. In the parallel case, the
     * more outward centre replaces the end, and the extension is refused when both centres lie
     * inward. In the elbow case, it is refused when the axes do not cross, the crossing is more
     * than tubeJunctionEcartementThresholdRatio × diameter off the end axis, the crossing lies
     * past the neighbouring vertex, or the new leg is 2 × radius or shorter.
     */
    public static List<Point3f> extendsToWhenPossible(List<Point3f> currVertices, int iSide, Point3d extC1, Point3d extC2, double radius,
            RvMessageManager messageManager, @NotNull String logMessageKey, @NotNull String logMessagePrefix) {
        if (RvUtil.isNullOrEmpty(currVertices) || currVertices.size() < 2) {
            return null;
        }
        if (extC1 == null || extC2 == null) {
            return null;
        }
        Vector3d extAxis = RvUtilGeom.vecteurUnitaire(extC1, extC2);
        if (extAxis == null) {
            return null;
        }
        int nbPts = currVertices.size();
        List<Point3f> newVertices = new ArrayList<>();

        Point3d pivot = new Point3d(currVertices.get(iSide == 0 ? 0 : (nbPts - 1)));
        Point3d interior = new Point3d(currVertices.get(iSide == 0 ? 1 : (nbPts - 2)));
        Vector3d inwards = RvUtilGeom.vecteurUnitaire(pivot, interior);

        if (RvGenericCylinderItem.areAxisAlmostSimilar(inwards, extAxis)) {
            Vector3d towardsC1 = RvUtilGeom.vecteur(pivot, extC1);
            Vector3d towardsC2 = RvUtilGeom.vecteur(pivot, extC2);
            double scal1 = RvUtilGeom.produitScalaire(towardsC1, inwards);
            double scal2 = RvUtilGeom.produitScalaire(towardsC2, inwards);
            // The smaller projection on inwards marks the more outward centre: projections -2 and
            // -0.5 pick the first.
            Point3d extC = scal1 < scal2 ? extC1 : extC2;

            if (Math.min(scal1, scal2) > 0) {
                if (messageManager != null) {
                    messageManager.logMessage(logMessageKey, logMessagePrefix + "proposition rejected : would be in the same axis but going backwards", true);
                }
                return null;
            }

            if (iSide == 0) {
                newVertices.add(new Point3f(extC));
                for (int i = 1; i < nbPts; i++) {
                    newVertices.add(new Point3f(currVertices.get(i)));
                }
            } else {
                for (int i = 0; i < nbPts - 1; i++) {
                    newVertices.add(new Point3f(currVertices.get(i)));
                }
                newVertices.add(new Point3f(extC));
            }

            if (messageManager != null) {
                messageManager.logMessage(logMessageKey, logMessagePrefix + "proposition accepted : axis continuation", true);
            }
        } else {
            Point3d inter = RvUtilGeom.intersectionDroiteDroite(extC1, extAxis, pivot, inwards, false);
            if (inter == null) {
                if (messageManager != null) {
                    messageManager.logMessage(logMessageKey, logMessagePrefix + "proposition rejected : elbow not intersecting current axis", true);
                }
                return null;
            }
            double ecartement = RvUtilGeom.distanceALaDroite(inter, pivot, inwards);
            if (ecartement > RvAlgoSettings.tubeJunctionEcartementThresholdRatio * 2 * radius) {
                if (messageManager != null) {
                    messageManager.logMessage(logMessageKey, logMessagePrefix + "proposition rejected : elbow not intersecting current axis (offset is " + RvUtil.getStringDistance(ecartement) + ")", true);
                }
                return null;
            }
            Vector3d towardsInter = RvUtilGeom.vecteur(pivot, inter);
            double scalInter = RvUtilGeom.produitScalaire(towardsInter, inwards);
            double scalInterior = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(pivot, interior), inwards);
            // Example: end (0,0,0) and neighbour (2,0,0); a crossing at (3,0,0) projects to 3,
            // beyond 2, and is refused.
            if (scalInter > scalInterior) {
                if (messageManager != null) {
                    messageManager.logMessage(logMessageKey, logMessagePrefix + "proposition rejected : elbow with out of limit backwards angle", true);
                }
                return null;
            }
            // A null cross product is treated as a degenerate case and refused.
            Vector3d w = RvUtilGeom.produitVectoriel(inwards, extAxis);
            if (w == null) {
                if (messageManager != null) {
                    messageManager.logMessage(logMessageKey, logMessagePrefix + "proposition rejected : elbow with math calculation issue", true);
                }
                return null;
            }
            Point3d extC = null;
            double d1 = RvUtilGeom.distance(inter, extC1);
            double d2 = RvUtilGeom.distance(inter, extC2);
            if (d1 > d2) {
                extC = extC1;
            } else {
                extC = extC2;
            }
            // With a radius of 0.05, the chosen centre must be more than 0.1 from the crossing.
            double dSeuil = 2 * radius;
            if (iSide == 0) {
                if (RvUtilGeom.distance(inter, extC) > dSeuil) {
                    newVertices.add(new Point3f(extC));
                } else {
                    return null;
                }
                newVertices.add(new Point3f(inter));
                for (int i = 1; i < nbPts; i++) {
                    Point3f vertex = currVertices.get(i);
                    newVertices.add(new Point3f(vertex));
                }
            } else {
                for (int i = 0; i < nbPts - 1; i++) {
                    Point3f vertex = currVertices.get(i);
                    newVertices.add(new Point3f(vertex));
                }
                newVertices.add(new Point3f(inter));
                if (RvUtilGeom.distance(inter, extC) > dSeuil) {
                    newVertices.add(new Point3f(extC));
                } else {
                    return null;
                }
            }

            if (messageManager != null) {
                messageManager.logMessage(logMessageKey, logMessagePrefix + "proposition accepted : elbow found at ponit " + RvUtil.getStringCoordinatesNoUnit(inter, " "), true);
            }
        }

        return newVertices;
    }

    /**
     * Kind of part hit by getPickInfoApprox_raw, which split takes back together with the segment
     * index.
     */
    public static enum Part {
        UNKNOWN, TYPE_CYLINDER, TYPE_ELBOW
    }

    /**
     * Works in the local system and returns the pick point there. Cylinders use their own ray
     * pick. An elbow counts as hit when its box centre is ahead of the eye and the ray passes
     * within a sphere around that centre. The hit closest to the eye wins; when nothing is hit the
     * result is -1, UNKNOWN and null.
     */
    public RvTriplet<Integer, Part, Point3d> getPickInfoApprox_raw(Point3d eye, Vector3d dir) {
        if (m_vItems == null || m_vertexManagers == null) {
            return null;
        }
        // The parts are in the tube's local system, so the ray is taken there too.
        Mat4f mtxInv = this.getTransformationMatrixInverseByRef();
        eye = RvMatrixTransformation.getTransformed(eye, mtxInv);
        dir = RvMatrixTransformation.getTransformed(dir, mtxInv);

        Point3d closestP = null;
        double d2min = Double.POSITIVE_INFINITY;

        Part closestElemType = Part.UNKNOWN;
        int closestElemIndex = -1;
        int ctr = 0;
        for (RvDEItem item : m_vItems) {
            Point3d p = null;

            Part elemType = Part.UNKNOWN;
            // Integer halving turns the alternating part order into segment numbers: CYL 1, ELBOW
            // 2 and CYL 2 give 0, 0 and 1, so an elbow shares the index of the cylinder before it.
            int elemIndex = ctr / 2;
            if (item instanceof RvGenericCylinderItem) {
                p = ((RvGenericCylinderItem) item).getPickedCoordinates_raw(eye, dir);
                elemType = Part.TYPE_CYLINDER;
            } else if (item instanceof RvCircularTorusItem) {
                RvBoundingBox BB = item.getBoundingBox();
                if (RvBoundingBox.isValid(BB)) {
                    Point3d C = BB.center();
                    Vector3d EC = RvUtilGeom.vecteur(eye, C);
                    double scal = RvUtilGeom.produitScalaire(EC, dir);
                    if (scal > 0) {
                        // Half the diagonal of a cube whose side is the box's longest side, so the
                        // sphere covers the box; a longest side of 0.4 gives about 0.346.
                        double boundingRadius = (float) (Math.sqrt(3) / 2 * BB.lengthMax());
                        double dist = RvUtilGeom.distanceALaDroite(C, eye, dir);
                        if (dist < boundingRadius) {
                            p = C;
                            elemType = Part.TYPE_ELBOW;
                        }
                    }

                }

            }
            if (p != null) {
                double d2 = RvUtilGeom.distanceCarree(eye.x, eye.y, eye.z, p.x, p.y, p.z);
                if (d2 < d2min) {
                    d2min = d2;
                    closestP = p;
                    closestElemIndex = elemIndex;
                    closestElemType = elemType;
                }
            }
            ctr++;
        }
        return new RvTriplet<>(closestElemIndex, closestElemType, closestP);
    }

    /**
     * Replaces this tube with two new tubes in the same group, or in the default group, then
     * deletes it. Name, comments, hyperlink, status flag, creator, creation date and the
     * data-system radius are set on each half. Invalid indices or part types return without
     * change, as does an elbow at the last vertex index.
     */
    public void split(int elemIndex, Part elemType, Point3d splitPivot) {
        if (m_vItems == null || m_vertexManagers == null) {
            return;
        }
        if (elemIndex < 0 || elemIndex >= nbCalculatedVertices()) {
            return;
        }
        if (elemType != Part.TYPE_CYLINDER && elemType != Part.TYPE_ELBOW) {
            return;
        }
        if (elemType == Part.TYPE_ELBOW && elemIndex == nbCalculatedVertices() - 1) {
            return;
        }

        List<Point3f> calculatedVertices = getCopyCalculatedVertices(false);
        List<Point3f> calculatedVertices1 = null;
        List<Point3f> calculatedVertices2 = null;

        if (elemType == Part.TYPE_ELBOW) {
            // The elbow at index k lies between the cylinders at part positions 2k and 2k+2, and
            // its corner vertex k+1 is dropped. With 4 vertices and k = 1, the first half is
            // vertices 0, 1 and the end of CYL 2; the second is the start of CYL 3 and vertex 3.
            RvGenericCylinderItem cylBefore = (RvGenericCylinderItem) m_vItems.get(2 * elemIndex);
            RvGenericCylinderItem cylAfter = (RvGenericCylinderItem) m_vItems.get(2 * elemIndex + 2);
            Point3f P1 = cylBefore.getCenter(1, false);
            Point3f P2 = cylAfter.getCenter(0, false);
            // Part coordinates are local and are moved into the data system to match the
            // calculated vertices.
            fromInnerToData(P1);
            fromInnerToData(P2);

            calculatedVertices1 = new ArrayList<>();
            for (int i = 0; i <= elemIndex; i++) {
                calculatedVertices1.add(calculatedVertices.get(i));
            }
            calculatedVertices1.add(P1);

            calculatedVertices2 = new ArrayList<>();
            calculatedVertices2.add(P2);
            for (int i = elemIndex + 2; i < calculatedVertices.size(); i++) {
                calculatedVertices2.add(calculatedVertices.get(i));
            }
        } else {
            RvGenericCylinderItem cylToSplit = (RvGenericCylinderItem) m_vItems.get(2 * elemIndex);
            Vector3d axis = cylToSplit.getAxis_double(false);

            Point3d inter = null;
            if (splitPivot != null) {
                Point3d C1 = cylToSplit.getCenter_double(0, false);
                // The pivot is carried onto the cylinder axis. If it falls outside the cylinder's
                // height, or there is no pivot, the cylinder centre is used instead.
                inter = RvUtilGeom.intersectionDroitePlan(splitPivot, axis, C1, axis);
                if (inter != null) {
                    Vector3d V = RvUtilGeom.vecteur(C1, inter);
                    double scal = RvUtilGeom.produitScalaire(V, axis);
                    double h = cylToSplit.getHeight(false);
                    if (scal < 0 || scal > h) {
                        inter = null;
                    }
                }
            }
            if (inter == null) {
                inter = cylToSplit.getCenter_double(false);
            }
            Point3f interInDataSys = new Point3f(inter);
            fromInnerToData(interInDataSys);

            // Both halves share the split point P: with 4 vertices and k = 1 they are 0, 1, P and
            // P, 2, 3.
            calculatedVertices1 = new ArrayList<>();
            for (int i = 0; i <= elemIndex; i++) {
                calculatedVertices1.add(calculatedVertices.get(i));
            }
            calculatedVertices1.add(new Point3f(interInDataSys));

            calculatedVertices2 = new ArrayList<>();
            calculatedVertices2.add(new Point3f(interInDataSys));
            for (int i = elemIndex + 1; i < calculatedVertices.size(); i++) {
                calculatedVertices2.add(calculatedVertices.get(i));
            }
        }

        if (calculatedVertices1 == null || calculatedVertices2 == null) {
            return;
        }

        RvDEItemGroup grp = getGroup();
        if (grp == null) {
            grp = getRelatedDE().getDefaultGroup();
        }
        RvAppState appState = RvAppState.getCurrent();

        RvGenericTubeItem tube1 = new RvGenericTubeItem(null, getRelatedProject());
        tube1.name(name() + "-1", false);
        tube1.setDateCreation(new Date());
        tube1.setDateLastModified_DUM(tube1.dateCreation());
        tube1.setCreatorName(appState.userName());
        tube1.setComments(comments());
        tube1.setHyperlink(getHyperlink(), false);
        tube1.setGeometry_DUM(calculatedVertices1, getRadiusTube(false));
        tube1.setStatusFlag_DUM(getStatusFlag());
        getRelatedDE().processAddItem(tube1, grp.getGroupStructureNode());
        tube1.doneCreating_DUM();
        tube1.makeShapeObsolete();
        // Each half is finished, announced to its group structure and reported to the application
        // before the next half is created.
        grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), false, tube1);
        RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, tube1);

        RvGenericTubeItem tube2 = new RvGenericTubeItem(null, getRelatedProject());
        tube2.name(name() + "-2", false);
        tube2.setDateCreation(new Date());
        tube2.setDateLastModified_DUM(tube1.dateCreation());
        tube2.setCreatorName(appState.userName());
        tube2.setComments(comments());
        tube2.setHyperlink(getHyperlink(), false);
        tube2.setGeometry_DUM(calculatedVertices2, getRadiusTube(false));
        tube2.setStatusFlag_DUM(getStatusFlag());
        getRelatedDE().processAddItem(tube2, grp.getGroupStructureNode());
        tube2.doneCreating_DUM();
        tube2.makeShapeObsolete();
        grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), false, tube2);
        RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, tube2);

        // The source tube is deleted only after both halves exist.
        RvAppState.getCurrent().deleteItemForced(this);
    }
    
    /**
     * Dividing by the scale squared gives local units: scale 2 turns a raw area of 8 into 2.
     */
    public double areaUV(boolean bInLocalSystem) {
        double area = area_raw();
        if (bInLocalSystem) {
            area = area / (getTransformationScale() * getTransformationScale());
        }
        return area;
    }
    /**
     * Sum of the parts' own area_raw values; 0 without parts.
     */
    @Override
    public double area_raw() {
        if (RvUtil.isNullOrEmpty(m_vItems)) {
            return 0.0;
        }

        double sum = 0.0;
        for (RvDEItem item : m_vItems) {
            sum += item.area_raw();
        }
        return sum;
    }

    /**
     * Volume scales with the cube: scale 2 turns a raw volume of 8 into 1.
     */
    public double volume(boolean bInLocalSystem) {
        double vol = volume_raw();
        if (bInLocalSystem) {
            vol = vol / (getTransformationScale() * getTransformationScale() * getTransformationScale());
        }
        return vol;
    }

    /**
     * Sum of the parts' own volume_raw values; 0 without parts.
     */
    @Override
    public double volume_raw() {
        if (RvUtil.isNullOrEmpty(m_vItems)) {
            return 0.0;
        }

        double sum = 0.0;
        for (RvDEItem item : m_vItems) {
            sum += item.volume_raw();
        }
        return sum;
    }

    /**
     * Builds a new tube over the same data-system path, with the radius grown by offset (0.05 +
     * 0.02 gives 0.07) and the same elbow setting; it is not added to any group here. A result
     * below geometryEpsilon is raised during doneCreating_DUM.
     */
    public RvDEItem createEnhanced (double offset) {
        List<Point3f> calculatedVerticesAbsolute = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", this.getTransformationMatrixByRef());
        if (RvUtil.isNullOrEmpty(calculatedVerticesAbsolute)) {
            return null;
        }

        RvGenericTubeItem embeddingTube = new RvGenericTubeItem(null, getRelatedProject());
        embeddingTube.setGeometry_DUM(calculatedVerticesAbsolute, this.getRadiusTube(false) + offset);
        embeddingTube.setWithElbows_DUM(this.getWithElbows());
        embeddingTube.doneCreating_DUM();
        return embeddingTube;
    }

    @Override
    public RvMeanSquareFitParameters computeFitResults(RvSpatialIndexingHelper spatialIndexingHelper, List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask) {
        if (RvUtil.isNullOrEmpty(m_vItems)) {
            return null;
        }

        // Cylinder fits are pooled and elbows skipped. The score is the point-weighted mean: 100
        // points at 0.002 and 300 at 0.004 give 1.4 / 400 = 0.0035. Histograms are summed bin by
        // bin over the first 100 bins, and the score is left unset when no points were counted.
        RvMeanSquareFitParameters fitResults = new RvAlgoCylinderLevenbergMarquardt();
        double sumMeanSquare = 0;
        int nbPtsTotal = 0;
        int nbOutliersTotal = 0;
        int histoSize = 100;
        int[] histoTotal = new int[histoSize];
        int histoNbRecordsTotal = 0;

        int ctr = 0;
        for (RvDEItem item : m_vItems) {
            if (!(item instanceof RvGenericCylinderItem)) {
                continue;
            }
            // ctr counts cylinders only, so the logged number is the cylinder's position among
            // cylinders.
            RvMeanSquareFitParameters fitResultsThisCyl = ((RvGenericCylinderItem) item).computeFitResults(spatialIndexingHelper, outsideTheseVolumes, bFilteredWithMask, mask);
            if (fitResultsThisCyl == null || !fitResultsThisCyl.isValid()) {
                Rvlog.logger.debug("Unable to calculate fit score for cylinder portion " + ctr);
            } else {
                nbOutliersTotal += fitResultsThisCyl.getNbOutliers();
                nbPtsTotal += fitResultsThisCyl.getNbPoints();
                sumMeanSquare += fitResultsThisCyl.getNbPoints() * fitResultsThisCyl.getScore();

                RvHistogram distanceHisto = fitResultsThisCyl.getDistanceHistogram();
                if (distanceHisto != null && distanceHisto.getHistogram() != null) {
                    int[] histo = distanceHisto.getHistogram();
                    for (int i = 0; i < histoSize; i++) {
                        if (i < histo.length) {
                            histoTotal[i] += histo[i];
                            histoNbRecordsTotal += histo[i];
                        }
                    }
                }

            }
            ctr++;
        }

        RvHistogram distanceHistoTotal = new RvHistogram(histoTotal, 0.001, 0.0);
        fitResults.setNbOutliers(nbOutliersTotal);
        fitResults.setNbPoints(nbPtsTotal);
        fitResults.setSumMeanSquare(sumMeanSquare);
        if (nbPtsTotal > 0) {
            fitResults.setScore(sumMeanSquare / nbPtsTotal);
        }
        fitResults.setDistanceHistogram(distanceHistoTotal);

        return fitResults;
    }

    @Override
    public void write3D(RvWriterOBJ writer) {
        // Each part writes itself; nothing is written when there are no parts.
        if (RvUtil.isNullOrEmpty(m_vItems)) {
            return;
        }
        for (RvDEItem item : m_vItems) {
            item.write3D(writer);
        }
    }

    /**
     * Only tubes with elbows change. The data-system curve, arc points included, becomes the new
     * vertex list with elbows turned off, so each arc becomes a run of short straight segments.
     */
    public void snakify(boolean bFireEvent) {
        if (!getWithElbows()) {
            return;
        }
        List<Point3f> vertices = getCurve(false);
        this.setWithElbows_DUM(false);
        this.setGeometry_DUM(vertices);
        this.doneCreating_DUM();
        if (bFireEvent) {
            fireEventSpecificDataModified(false);
            fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
        }
    }

    /**
     * Lines of two or fewer vertices are left as they are. The tolerance is relative to the
     * data-system radius: a ratio of 0.5 and a radius of 0.1 give 0.05. The same list object goes
     * from simplifyLine3f to setGeometry_DUM.
     */
    public void simplify(double distanceToleranceRatioWrtRadius, boolean bFireEvent) {
        List<Point3f> line = getCopyCalculatedVertices(false);
        if (RvUtil.isNullOrEmpty(line) || line.size() <= 2) {
            return;
        }

        double distanceTolerance = distanceToleranceRatioWrtRadius * getRadiusTube(false);
        RvAlgoPolygon.simplifyLine3f(line, (float) distanceTolerance);
        this.setGeometry_DUM(line);
        this.doneCreating_DUM();

        if (bFireEvent) {
            acknowledgeStructureModificationDone();
            fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
        }
    }
    
    /**
     * Samples points on the tube surface along the data-system curve, each with a radial normal
     * and the basis colour. Point count = ring points × length / voxel size: radius 0.05 and voxel
     * 0.01 give 31 per ring, and a length of 2 gives about 6200 points.
     */
    @Override
    public void simulateToPointCloud(@NotNull RvPointCloudSimulator simulator, @Nullable RvProgressBar progressBar, double progressRange) {
        if (!this.isValid()) {
            return;
        }
        List<Point3f> curve = getCurve(false);
        List<RvCartesianSystem> cartesians = RvCartesianSystem.getCartesians(curve);
        if (cartesians == null || cartesians.size() <= 1) {
            return;
        }
        // cumulated curvilinear abscissa at the start of each segment
        double L = 0;
        List<Double> lengths = new ArrayList<>();
        List<Double> absCurvs = new ArrayList<>();
        for (int i = 0; i < cartesians.size() - 1; i++) {
            RvCartesianSystem cart1 = cartesians.get(i);
            RvCartesianSystem cart2 = cartesians.get(i + 1);
            double d = RvUtilGeom.distance(cart1.getOrigin(), cart2.getOrigin());
            lengths.add(d);
            absCurvs.add(L);
            L += d;
        }
        absCurvs.add(L);
        
        double voxelSize = simulator.getVoxelSize();
        double precision = simulator.getCoordPrecision();
        Random randGen = simulator.getRandomGenerator();
        double r = getRadiusTube(false);
        int nbPointsCircum = (int) (2.0 * Math.PI * r / voxelSize);
        int nbPointsTotal = (int)(nbPointsCircum * L / voxelSize);
        double progressRangeUnit = progressRange / nbPointsTotal;
        double progressAtStart = progressBar != null ? progressBar.getProgress() : 0;
        double progressSoFar = progressAtStart;
        int progressPercentSoFar = (int)(100 * progressSoFar);
        for (int i=0; i<nbPointsTotal; i++) {
            // Each point picks a uniform arc position, and the segment is the one whose start and
            // next start bracket it. Starts [0, 1, 3] and s = 2.5 pick segment 1, and zloc = 1.5
            // is the distance past that segment's start along its frame's Z.
            double s = randGen.nextDouble() * L;
                    
            int indCart = absCurvs.size() - 1;
            for (int j = 0; j < absCurvs.size() - 1; j++) {
                if (s < absCurvs.get(j+1) && s >= absCurvs.get(j)) {
                    indCart = j;
                    break;
                }
            }
            
            RvCartesianSystem cart = cartesians.get(indCart);
            double s1 = absCurvs.get(indCart);
            double zloc = s - s1;

            // A uniform angle places the point on the circle of radius r, and the normal takes the
            // same radial direction.
            double angle = randGen.nextDouble() * 2 * Math.PI;
            double radius = r;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double xloc = radius * cos;
            double yloc = radius * sin;
            
            double x = cart.getGlobalX(xloc, yloc, zloc);
            double y = cart.getGlobalY(xloc, yloc, zloc);
            double z = cart.getGlobalZ(xloc, yloc, zloc);

            Vector3d surfN = cart.localToGlobal_Vector(cos, sin, 0);
            IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
            rec.set((float) x, (float) y, (float) z, getBasisColor() != null ? getBasisColor().getRGB() : 0);

            rec.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(surfN.x, surfN.y, surfN.z, 10));

            simulator.register(rec, true);
            
            // The bar is updated only when the integer percentage grows, not for every point.
            if (progressBar != null) {
                progressSoFar += progressRangeUnit;
                int progressInt = (int)(100 * progressSoFar);
                if (progressInt > progressPercentSoFar) {
                    RvProgressBar.setProgress(progressBar, progressSoFar);
                    progressPercentSoFar = (int)(100 * progressBar.getProgress());
                }
            }
        }
    }

    @Override
    public boolean canBeExtruded() {
        return false;
    }

    /**
     * The ray is taken into the local system, and each part with a valid box is ray cast together
     * with the current best distance. The nearest hit is copied, mapped back with the item matrix
     * and given the basis colour, or 0 without one. Null when the item is invalid, has no parts,
     * or nothing is hit.
     */
    @Override
    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
        if (!this.isValid() || RvUtil.isNullOrEmpty(m_vItems)) {
            return null;
        }
                
        Mat4f mtxInv = this.getTransformationMatrixInverseByRef();
        Point3d eyeLocal = RvMatrixTransformation.getTransformed(eye, mtxInv);
        Vector3d dirLocal = RvMatrixTransformation.getTransformed(dir, mtxInv);

        double closestD = Double.POSITIVE_INFINITY;
        IRvMutableSpatialIndexingRecord closestRec = null;

        for (RvDEItem item : m_vItems) {
            RvBoundingBox itemBB = item.getBoundingBox();
            if (!RvBoundingBox.isValid(itemBB)) {
                continue;
            }

            IRvSpatialIndexingRecord recLocal = item.getRayCastedSurfaceElement_raw(eyeLocal, dirLocal, closestD);

            if (recLocal == null) {
                continue;
            }

            double d = RvUtilGeom.distance(eyeLocal, recLocal.getCoordsD());
            if (d < closestD) {
                closestD = d;
                closestRec = new IRvMutableSpatialIndexingRecord.Default(recLocal);
            }
        }
        if (closestRec == null) {
            return null;
        }

        closestRec.applyTransform(this.getTransformationMatrixByRef());
        closestRec.setColor(getBasisColor() != null ? getBasisColor().getRGB() : 0);

        return closestRec;
    }
    
    @Override
    public boolean isCapableOCL() {
        return true;
    }

    @Override
    public boolean canDemolish() {
        return true;
    }

    @Override
    public int getItemSizeInnerOCL() {

        // One value for the vertex count plus three per vertex, matching serializeInnerOCL: 5
        // vertices give 16.
        return 1 + this.nbCalculatedVertices() * 3;
    }

    @Override
    public boolean serializeInnerOCL(ByteBuffer buffer) {
        // The count comes first, then the x, y and z floats of each calculated vertex in the data
        // system; the layout must stay in step with getItemSizeInnerOCL.
        buffer.putInt(this.nbCalculatedVertices());
        for (int i = 0; i < this.nbCalculatedVertices(); i++) {
            Point3f pt = this.getCopyCalculatedVertex(i, false);
            buffer.putFloat(pt.x).putFloat(pt.y).putFloat(pt.z);

        }
        return true;
    }
    
    @Override
    public boolean needOptimisationOCL() {
        return true;
    }

    
    /**
     * Tube-specific properties. DIAMETER and RADIUS share TypeField.PIPE_DIAM, and LIST_ELBOWS
     * carries no Scriptable alias.
     */
    public enum TubeProperty implements IProperty {

        @IProperty.Scriptable(aliases = "DIAMETER", providerClass = RvGenericTubeItem.class) DIAMETER(TypeField.PIPE_DIAM),
        @IProperty.Scriptable(aliases = "RADIUS", providerClass = RvGenericTubeItem.class)   RADIUS(TypeField.PIPE_DIAM),
        @IProperty.Scriptable(aliases = "LENGTH", providerClass = RvGenericTubeItem.class)   LENGTH(TypeField.LENGTH),
        @IProperty.Scriptable(aliases = "VOLUME", providerClass = RvGenericTubeItem.class)   VOLUME(TypeField.VOLUME),
        LIST_ELBOWS(TypeField.GENERIC_LIST);
        private TypeField m_typeField;

        private TubeProperty(TypeField typeField) {
            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }
    }

    
    
    /**
     * Result of analyzePossibleJunction: the corner or kept end, the next vertex, the end index it
     * applies to, and whether tryToPropagate stretches that end or adds an elbow.
     */
    private static record AnalyzePossibleJunctionReturnObject(Point3d junctionVertex, Point3d junctionNextPoint, int junctionIndex, AnalyzePossibleJunctionReturnObject.JunctionType junctionType) {
        public static enum JunctionType {STRETCH, ELBOW}
    }
}
