package app.deitem;
import algo.detection.RvMeanSquareFitParameters;
import algo.primitives.RvAlgoPolygon;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.site.RvTransformations;

import decision.IRvFilterable;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import javafx.util.Pair;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvMeshItem;

import octree.IRvOctreeComponent;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.RvProgressBar;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickElem;
import util.picking.RvPickPointInfo.UserDataType;
import util.units.Measurable;

import view.gen.RvCanvas3D;
import view.gen.RvPickRayParam;
import view.pov.IRvMenuProvider;

import lorranix.RegionContainer;

public abstract class RvDEItem extends RvDEElement implements
        IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {
    @NotNull private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();

    public static RvPointItem createPointFromItem(RvDEItem item) {
        RvPointItem itemPoint = new RvPointItem(RvAppState.getCurrent(), item.getRelatedProject());
        // The new point is named after the item with " Center" appended and takes the item's
        // centre value.
        itemPoint.name(item.getName() + " Center", false);
        itemPoint.setValue(ItemProperty.CENTER, item.getValue(ItemProperty.CENTER), true);
        return itemPoint;
    }

    /** returns a message to display to the user to warn the user more specifically when deleting */
    public RvTranslation getSpecificDeleteMessage() {
        return null;
    }

    @Override
    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir, final double distanceMaxThreshold) {
        if (!isValid()) return null;
        final RvBoundingBox itemBB = getBoundingBox();
        if (!RvBoundingBox.isValid(itemBB)) return null;
        // A cheap rejection test runs before any ray test. With the box centre 50 from the eye, a
        // bounding radius of 10 and a threshold of 30, the nearest possible point is 40 away, so
        // the method returns null. An infinite threshold skips this test.
        if (distanceMaxThreshold != Double.POSITIVE_INFINITY) {
            double distToBBCenter = RvUtilGeom.distance(eye, itemBB.center());
            if (distToBBCenter - itemBB.getBoundingRadius() > distanceMaxThreshold) return null;
        }
        // The item is only marched when the ray hits its bounding box. The box hit only gates the
        // march and is not returned.
        final IRvSpatialIndexingRecord bbRayCastedElem = itemBB.getRayCastedSurfaceElement_raw(eye, dir, false);
        if (bbRayCastedElem == null) return null;
        return getRayCastedSurfaceElement_raw(eye, dir);
    }

    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
        return getRayCastedSurfaceElement_raw(this, eye, dir);
    }

    /**
     * Returns null for a null or invalid item, and when the march ends without coming within 0.01
     * of the surface.
     */
    public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(RvDEItem item, Point3d eye, Vector3d dir) {
        if (item == null || !item.isValid()) return null;
        final double minDistanceTolerance = 0.01; // TODO evaluate tolerance too low or too high
        final double DIST_MAX = 10000;
        final int MAX_STEPS = 20; // TODO depends on tolerance

        Point3d P0 = new Point3d(eye);
        Vector3d u = dir;
        boolean bDone = false;
        double distToOrigin = 0.0d;
        double d;
        double closestDistanceReached = Double.POSITIVE_INFINITY;
        Point3d C = P0;
        IRvMutableSpatialIndexingRecord hitPoint = null;
        int iter = 0;
        // marches along the ray by the distance to the surface until close enough
        while (!bDone) {
            // Sphere tracing: each step advances along the ray by the unsigned distance to the
            // surface, which cannot cross the surface. The step equals that distance only when dir
            // has unit length.
            d = Math.abs(item.distanceToSigned_raw(C.x, C.y, C.z));
            if (d < closestDistanceReached) {
                closestDistanceReached = d;
            }
            distToOrigin += d;
            C = RvUtilGeom.additionne(P0, u, distToOrigin);
            // C has already moved by d, so the hit lies less than 0.01 beyond the last sampled
            // point. For example, d = 0.004 puts the hit 0.004 further along the ray.
            if (d < minDistanceTolerance) {
                bDone = true;
                final IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
                // The record holds float coordinates and the basis colour as RGB, or 0 when the
                // item has no colour.
                rec.set((float)C.x, (float)C.y, (float)C.z,
                        item.getBasisColor() != null ? item.getBasisColor().getRGB() : 0);
                hitPoint = rec;
                break;
            }
            // iter reaches 21 only after the 21st distance sample, so at most 21 samples are
            // taken. The march also stops once it has travelled more than 10000 units, and either
            // way the result is null.
            if (++iter > MAX_STEPS || distToOrigin > DIST_MAX) {
                break;
            }
        }
        return hitPoint;
    }

    public Vector3f getMainAxis(boolean bCommon) {
        return null;
    }

    public RvMeanSquareFitParameters getMeanSquareFitParameters() {
        // Returns null when the item has no stored fit description. Otherwise the stored string is
        // parsed into fit parameters.
        final String description = (String) getMetadata("meanSquareFitParameters");
        if (description == null) return null;
        return RvAlgoSettings.createMeanSquareFitParameters(description);
    }

    /** computes parameters depending of point cloud points distribution around the model */
    public RvMeanSquareFitParameters computeFitResults(
            RvSpatialIndexingHelper spatialIndexingHelper, List<RegionContainer> outsideTheseVolumes,
            boolean bFilteredWithMask, int mask) {
        return null;
    }

    /** converts the item into a mesh item */
    public RvMeshItem cloneAsMesh(boolean bTriangulate) {
        final RvPrimIndexedMesh mesh = getMesh();
        // Items without a mesh cannot be converted and return null.
        if (mesh == null) {
            return null;
        }

        // mesh is in the initial scale system
        if (bTriangulate) mesh.triangulateAllFaces(); // TODO handle degenerate triangles...

        // gets mesh item
        final RvMeshItem meshItem = new RvMeshItem(appState(), getRelatedProject());
        // The mesh item takes the mesh's own transformation matrix, so it keeps the mesh's
        // placement.
        meshItem.setTransformationMatrix_DUM(mesh.getTransformMatrix());
        meshItem.compileWithThisPrimitive(mesh, true /*bAutoOffsetSmallCoordinates*/, true /*bDirectUseOfObject*/);
        return meshItem;
    }

    /** returns the eye & click direction vectors in the inner system for the ray casting algorithm
     * WARNING : gives rounding error problems...
     * TODO solve this problem! */
    public Pair<Point3d, Vector3d> getEyeDirInInnerSystem(int mouseX, int mouseY, RvCanvas3D canvas) {
        if (canvas == null) {
            return null;
        }
        Point2d mousePositionPivot = null; // TODO recover the mouse position, given by the user
        final Point2d mousePosition = new Point2d(mouseX, mouseY);

        final RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, mousePositionPivot, mousePosition, getRelatedProject());
        final Point3d  eyeInDataSystem = pickRayParamInDataSys.eye;
        final Vector3d dirInDataSystem = pickRayParamInDataSys.clickedDirection;

        final double ex = eyeInDataSystem.x;
        final double ey = eyeInDataSystem.y;
        final double ez = eyeInDataSystem.z;
        final double dx = dirInDataSystem.x;
        final double dy = dirInDataSystem.y;
        final double dz = dirInDataSystem.z;

        // The inverse matrix takes the data system to the inner system. The eye uses w = 1 so the
        // translation applies, and the direction uses w = 0 so it does not. The direction is not
        // renormalised, so any scale in the matrix changes its length.
        final Mat4f mtxInv = getTransformationMatrixInverseByRef();
        final double x0 = RvMatrixTransformation.getTransformedX(ex, ey, ez, 1, mtxInv);
        final double y0 = RvMatrixTransformation.getTransformedY(ex, ey, ez, 1, mtxInv);
        final double z0 = RvMatrixTransformation.getTransformedZ(ex, ey, ez, 1, mtxInv);

        final double ux = RvMatrixTransformation.getTransformedX(dx, dy, dz, 0, mtxInv);
        final double uy = RvMatrixTransformation.getTransformedY(dx, dy, dz, 0, mtxInv);
        final double uz = RvMatrixTransformation.getTransformedZ(dx, dy, dz, 0, mtxInv);

        return new Pair<>(new Point3d(x0, y0, z0), new Vector3d(ux, uy, uz));
    }

    public RvDEItem getInflatedVolume(double inflate) {
        return null;
    }

    public RvDEItem getDeflatedVolume(double deflate) {
        return null;
    }

    public List<IRvSpatialIndexingRecord> simulateToPointCloud(double voxelSize, double coordPrecision, Random randGen) {
        return simulateToPointCloud(voxelSize, coordPrecision, randGen, null);
    }

    // starts point simulation from the primitives used
    // returns the simulated points
    // use feature list : points computed linked to creation of geometry, as possible
    // use voxels tagging : number of points added depending on point density that could be reached
    // TODO if we want the point shape to be coherent with the simulated point cloud, all the items should respect the protocol.
    public List<IRvSpatialIndexingRecord> simulateToPointCloud(
            double voxelSize, double coordPrecision, Random randGen, Predicate<IRvSpatialIndexingRecord> conditionToApply) {
        List<IRvSpatialIndexingRecord> recs = null;
        final RvPointCloudSimulator simulator = new RvPointCloudSimulator(voxelSize, coordPrecision, false, randGen);
        if (conditionToApply != null) {
            simulator.setConditionToApply(conditionToApply);
        }
        // Runs without a progress bar, and progressRange is 0.
        simulateToPointCloud(simulator, null, 0.0);
        try {
            simulator.finish();
            recs = simulator.getRecords();
        } catch (Exception e) {
            Rvlog.logger.error("error in simulateToPointCloud");
            Rvlog.logger.error(Rvlog.toString(e));
        }
        // This is null when finish or getRecords throws.
        return recs;
    }

    public void simulateToPointCloud(@NotNull RvPointCloudSimulator simulator, @Nullable RvProgressBar progressBar, double progressRange) {
        try {
            Rvlog.logger.debug("Creating mesh version");
            // Mesh items simulate directly, and any other item is first converted to a mesh
            // without triangulation. When there is no mesh, or it is invalid, no points are added.
            // Exceptions are logged and not rethrown.
            final RvMeshItem meshVersion = (this instanceof RvMeshItem) ? ((RvMeshItem) this) : cloneAsMesh(false);
            if (meshVersion == null || !meshVersion.isValid()) return;
            meshVersion.simulateToPointCloud(simulator, progressBar, progressRange);
        } catch (Exception e) {
            Rvlog.logger.error("error in simulateToPointCloud");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * Outside the local system only the scale applies. With a scale of 2, an inner value of 1.5
     * gives 3.0.
     */
    public float getInSystem(float fInner, boolean bInLocalSystem) {
        return bInLocalSystem ? fInner : (fInner * getTransformationScale());
    }

    public double getInSystem(double dInner, boolean bInLocalSystem) {
        return bInLocalSystem ? dInner : (dInner * getTransformationScale());
    }

    public Point3f getInSystem(Point3f pInner, boolean bInLocalSystem) {
        if (bInLocalSystem) return pInner; // local system requested
        // The result is a transformed copy, so the caller's point is left unchanged.
        final Point3f pOuter = new Point3f(pInner);
        getTransformationMatrixByRef().transform(pOuter);
        return pOuter;
    }

    public Vector3f getInSystem(Vector3f vInner, boolean bInLocalSystem) {
        if (bInLocalSystem) return vInner;
        // The result is a transformed copy, so the caller's vector is left unchanged.
        final Vector3f vOuter = new Vector3f(vInner);
        getTransformationMatrixByRef().transform(vOuter);
        return vOuter;
    }

    public String printTupleReal(IProperty prop, String sDelim, boolean bShowUnits) {
        final Tuple3 pReal = RvTransformations.providerToGUI(prop, (Tuple3) getValue(prop), getRelatedProject(), null);
        return RvUtilFrom.toStringTupleUnits(pReal, Measurable.LENGTH_GENERIC, sDelim, bShowUnits);
    }

    public String printTupleReal(IProperty prop) {
        return printTupleReal(prop, "\t", false);
    }

    /** free memory from unecessary primitive data (temporary indicator) */
    public void freeUnecessaryGeometry() {
    }

    /** free memory from primitive data that have been memorized here, permanent indicator */
    public void freeMemorizedGeometry() {
    }

    /** free memory from supports used to facilitate the drawing */
    public void clearSupportFields() {}

    /**
     * Items are leaves and accept no children.
     */
    @Override
    protected boolean addChild(RvDENode rvDENode) {
        return false;
    }

    /**
     * Items are leaves, so there is never a child to remove.
     */
    @Override
    protected boolean removeChild(RvDENode nodeChild) {
        return false;
    }

    @Override
    public void exportPDMS(List<String> lines, int profondeur, RvDEElement relativeGp, Mat4d mtxDelta, String levelType, boolean exportFullPath) {
        // Without a reference group, the item exports relative to itself.
        if (relativeGp == null) {
            relativeGp = this;
        }
        final List<String> linesThisItem = getDescriptionExportPDMS(relativeGp, mtxDelta, levelType, exportFullPath);
        if (!RvUtil.isNullOrEmpty(linesThisItem)) {
            lines.addAll(linesThisItem);
        }
    }

    @Override
    public void exportRVM(List<String> lines, int profondeur, RvDEElement relativeGp, ArrayList<Color> allColors, Mat4d mtxDelta) {
        if (relativeGp == null) {
            relativeGp = this;
        }

        // Each item is written as one CNTB ... CNTE block, with its description lines in between.
        lines.add("CNTB");
        lines.add("\t 1 \t 2");

        final RvDEItemGroup group = getGroup();
        final Color myColor = getBasisColor();
        final RvGroupStructureNode gsnode = (group != null) ? group.getGroupStructureNode() : null;

        String rootPath = "";
        // The path is relative only when relativeGp is a group and this item has a group node.
        // Otherwise the bare name is written.
        if (relativeGp instanceof RvDEItemGroup && (gsnode != null)) {
            rootPath = gsnode.pathRelativeTo(((RvDEItemGroup) relativeGp).getGroupStructureNode());
        } else {
            rootPath = name(); // no alias in RVM format
        }

        // Accents are stripped from the path, and the path gets a leading slash.
        lines.add(RvUtil.withoutAccent("/" + rootPath));
        lines.add("\t 0\t 0\t 0");
        // TODO manage light here: lights and perforations apply here to only one element
        int colorIndex = allColors.indexOf(myColor);
        // Colours are shared through allColors, and the written index is the colour's position in
        // that list. Equal colours reuse one index. A new colour is appended, so with [red, blue]
        // already present, green gets index 2.
        if (colorIndex == -1) {
            colorIndex = allColors.size();
            allColors.add(myColor);
        }
        lines.add("\t " + colorIndex);
        final List<String> linesThisItem = getDescriptionExportRVM(mtxDelta);
        if (!RvUtil.isNullOrEmpty(linesThisItem)) {
            lines.addAll(linesThisItem);
        }
        lines.add("CNTE");
        lines.add("\t 1\t 2");
    }

    // item creation & modification methods ////////////////////////////////////////////////////////////////////////////////////////////

    public boolean canBeExtruded() {
        return false;
    }

    public RvDEItem extrudeFromMe(double value) {
        return null;
    }

    /** replaces the old object by the extruded item */
    public RvDEItem extrude(double value) {
        // Order matters here. The new item copies the old one's metadata and is added, announced,
        // selected and recorded before the original is deleted. Without an app state the original
        // is not deleted and both items remain.
        final RvDEItem newItem = extrudeFromMe(value);
        if (newItem == null) {
            return null;
        }

        // backups old item management parameters
        newItem.setDateCreation(new Date());
        newItem.setDateLastModified_DUM(newItem.dateCreation());
        newItem.name(getName(), false);
        if (appState() != null) {
            newItem.setCreatorName(appState().userName());
        }
        newItem.setComments(comments());
        newItem.setHyperlink(getHyperlink(), false);
        newItem.setStatusFlag_DUM(m_statusFlag);

        newItem.setStatusFlag_DUM(getStatusFlag());
        if (siteStructureNodePath() != null) {
            newItem.setSiteStructureNodePath(siteStructureNodePath(), true, false);
        }

        // now adds the item
        RvDEItemGroup grp = getGroup();
        // Items with no group are placed in the default group of the related DE.
        if (grp == null) {
            grp = getRelatedDE().getDefaultGroup();
        }
        getRelatedDE().processAddItem(newItem, grp.getGroupStructureNode());

        newItem.doneCreating_DUM();
        newItem.makeShapeObsolete();

        grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), false, newItem);

        RvSelectionManager.getCurrent().selectElement(newItem);

        // CREATE_ITEM is not the good category...
        if (appState() != null) {
            appState().processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, newItem);
        }

        // replaces the old object by the extruded item
        if (appState() != null) {
            appState().deleteItemForced(this);
        }
        return newItem;
    }

    @Override
    public void finishMatrixModified() {
        setDateLastModified_DUM(new Date());
    }

    public void copyTexturesInLocalFolder(Map<Path, Path> pathIndirectionMap, File zipFile, Path exportTmpFolder, Path textureSubFolder, boolean bCompile) {}

    public void onTextureIndirectionSet(Map<Path, Path> pathIndirectionMap) {}

    @Override
    public UserDataType getUserDataType() {
        return UserDataType.ITEM;
    }

    public Mat4f getMatInnerToData(@NotNull RvConfigurationManager refPropertiesFormattedForThisItemType) {
        return (Mat4f) refPropertiesFormattedForThisItemType.getConfigurationItem("MYMTX");
    }

    @Override
    public Point3f getBestPickPivot() {
        getTransformationMatrixByRef();
        final RvBoundingBox BB = getBoundingBox();
        // An invalid bounding box gives null even when a pick exists.
        if (!RvBoundingBox.isValid(BB)) return null;
        final RvPickElem bestPick = getSelectedBestElement();
        final RvPivot selectedPivot = getSelectedPivot();
        Point3f pivot = (selectedPivot != null) ? selectedPivot.getPositionInDataSystem(this) : new Point3f(BB.center());
        // Only picks in the SCENE container with a real index refine the pivot. A vertex pick
        // gives the vertex itself, an edge pick gives the edge midpoint and a face pick gives the
        // polygon centre. Any other pick type gives the selected pivot, or the box centre when no
        // pivot is selected.
        if (bestPick != null && (bestPick.index != -1) && (bestPick.containerType == RvPickElem.ContainerType.SCENE)) {
            switch (bestPick.type) {
                case SOMMET :
                    return new Point3f(getCopyVertex(bestPick.index, false));
                case ARETE : {
                    final Point3f[] edge = getEdge(bestPick.index, false /*bGetDataSystem*/);
                    if (edge != null) {
                        return RvUtilGeom.centre(edge[0], edge[1]);
                    }
                    break;
                }
                case FACE :
                    break;
                default:
                    return pivot;
            }
            final List<Point3f> face = getFace(bestPick.index, false /*bGetDataSystem*/);
            if (face != null) {
                final Point3d pt = RvAlgoPolygon.centreDuPolygone(face);
                pivot = (pt != null) ? new Point3f(pt) : null;
                if (pivot != null) return pivot;
            }
        }
        return pivot;
    }

    @Override
    public Point3f getAbsolutePivotPosition(@NotNull RvConfigurationManager refProps) {
        // Without a stored pivot there is no position to compute.
        final RvPivot refPivot = (RvPivot) refProps.getConfigurationItem("PIVOT");
        if (refPivot == null) return null;

        final Mat4f matInnerToDataRef = (Mat4f) refProps.getConfigurationItem("MATRIX");
        final Mat4f matDelta = (Mat4f) refProps.getConfigurationItem("MAT_DELTA");
        // A point in the inner system goes through MATRIX first and then MAT_DELTA.
        final Mat4f matInnerToData = RvMatrixTransformation.prod(matDelta, matInnerToDataRef); // de droite à gauche
        final Point3f pivotPos = refPivot.getPositionInDataSystem(matInnerToData);

        return pivotPos;
    }

    @Override
    public RvConfigurationManager getCurrentProperties() {
        RvConfigurationManager myReference = new RvConfigurationManager();
        final Mat4f localToWorldTransformationMatrix = getLocalToWorldTransformationMatrix();
        Mat4f worldToLocalTransformationMatrix = (localToWorldTransformationMatrix != null) ? new Mat4f(localToWorldTransformationMatrix) : null;
        if (worldToLocalTransformationMatrix != null) worldToLocalTransformationMatrix.invert();
        // A copy is stored so that later changes to this item's matrix do not alter the snapshot.
        myReference.setConfigurationItem("MATRIX", (localToWorldTransformationMatrix != null) ? new Mat4f(localToWorldTransformationMatrix) : null);
        // getMatInnerToData reads back the "MYMTX" entry. getAbsolutePivotPosition reads "PIVOT"
        // and "MATRIX", and it also expects "MAT_DELTA", which is not set here.
        myReference.setConfigurationItem("MYMTX", getTransformationMatrix());
        myReference.setConfigurationItem("MYMTX INVERSE", getTransformationMatrixInverse());
        myReference.setConfigurationItem("PIVOT", getSelectedPivot());
        myReference.setConfigurationItem("ITEM_PIVOT", new Pair<>(this, getSelectedPivot()));
        myReference = withBoundingBox(myReference);
        return myReference;
    }

    @Override
    public void copyTo(RvDEItemGroup destinationGroup) {
        // Copying to a null group does nothing.
        if (destinationGroup == null) return;
        final RvAppState appState = RvAppState.getCurrent();
        // should call normal project functions so that backward works for all cases
        appState.copyItem(this, destinationGroup.getGroupStructureNode(), name());
    }

    @Override
    public boolean moveTo(@NotNull RvDEItemGroup destinationGroup) {
        // A null destination is refused with false.
        if (destinationGroup == null) return false;
        final RvGroupStructure groupStructure = destinationGroup.getRelatedGroupStructure();
        // Moves only this item, with an empty second list.
        final List<RvDEItem> items = new ArrayList<RvDEItem>(); items.add(this);
        return groupStructure.moveToGroup(items, new ArrayList<>(), destinationGroup.getGroupStructureNode(), true);
    }
}
