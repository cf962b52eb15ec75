/*
 * Finds a planar surface around a search pivot in a point cloud and turns it into polygon
 * primitives with holes. detectPolygonWithHoles calls doSlabDetection, which first fits a local
 * frame with getBestSearchCartesian. That frame comes either from a best-fit plane or from the
 * imposed normal, optionally refined by calculateLocalPlane. It then either grows slab areas
 * outward from the area at the frame origin (propagateWithSlabAreaMethod) or covers every point of
 * a thin slab with areas picked through an octree (doSlabDetectionUsingQuadTree). The collected
 * slabs and their 2D bounding box feed getPrimitivePolygons, which builds a mosaic grid, filters
 * its forms by size and weight, and flattens each kept form into a polygon. Options live in one
 * bit field and must be set before detection, and progress events are fired only when the caller
 * asks for them.
 */
package algo.detection;

import algo.detection.RvDetectionProgressInfo.DetectionAction;
import algo.detection.RvDetectionProgressInfo.DetectionState;
import algo.primitives.RvAlgoPolygon;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;
import algo.segmentation.RvSlab2D_Boolean;
import algo.segmentation.RvSlabArea;
import algo.segmentation.RvSlabDetectionResult;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvMeshItem;

import octree.IOctree;
import octree.RvOctreeNode;
import octree.RvSlabOctree;
import octree.RvSlabOctreeNode;

import orys.orga.RvDUS;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvMutable;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimPolygon;
import util.pointcloud.RvPointCloudNormalCalculator;

import lorranix.RegionContainer;

public class RvAlgoDetectionHelperPlanarSurface extends RvAlgoDetectionHelper {
    // bit indices of the status flag fields
    private static final byte FIELD_INDEX_simplifyPolygon = 0;
    /**
     * Each index is the previous one plus one, so the seven options occupy bits 0 to 6 of the
     * status word.
     */
    private static final byte FIELD_INDEX_withHoles = (byte) (FIELD_INDEX_simplifyPolygon + 1);
    private static final byte FIELD_INDEX_rectangular = (byte) (FIELD_INDEX_withHoles + 1);
    private static final byte FIELD_INDEX_createTextures = (byte) (FIELD_INDEX_rectangular + 1);
    private static final byte FIELD_INDEX_usePanoForTextures = (byte) (FIELD_INDEX_createTextures + 1);
    private static final byte FIELD_INDEX_trustPivot = (byte) (FIELD_INDEX_usePanoForTextures + 1);
    private static final byte FIELD_INDEX_restrictedToPivot = (byte) (FIELD_INDEX_trustPivot+1);

    /**
     * Masks derived from the indices, for example FIELD_rectangular is 1 << 2 = 4 and
     * FIELD_restrictedToPivot is 1 << 6 = 64.
     */
    public static final int FIELD_simplifyPolygon = (1 << FIELD_INDEX_simplifyPolygon);
    public static final int FIELD_withHoles = (1 << FIELD_INDEX_withHoles);
    public static final int FIELD_rectangular = (1 << FIELD_INDEX_rectangular);
    public static final int FIELD_createTextures = (1 << FIELD_INDEX_createTextures);
    public static final int FIELD_usePanoForTextures = (1 << FIELD_INDEX_usePanoForTextures);
    public static final int FIELD_trustPivot = (1 << FIELD_INDEX_trustPivot);
    public static final int FIELD_restrictedToPivot = (1 << FIELD_INDEX_restrictedToPivot);

    /**
     * Simplification, holes, trusted pivot and restriction to the pivot start on, while
     * rectangular output and both texture options start off; the sum is 1 + 2 + 32 + 64 = 99.
     */
    private static final long DEFAULT_STATUS_FLAG =
            FIELD_simplifyPolygon
                    | FIELD_withHoles
                    | FIELD_trustPivot
                    | FIELD_restrictedToPivot;

    /**
     * Single storage for every option: setters rewrite one bit through RvUtil.setField with a bit
     * index, and getters test it through RvUtil.isAnyFieldTrue with the matching mask, so each
     * index constant must stay paired with its mask constant.
     */
    private long m_statusFlag = DEFAULT_STATUS_FLAG;

    //*** SETTERS ***//
    public void setSimplifyPolygon(boolean val) {
        // Setters pass the FIELD_INDEX_ value (a bit position), whereas the getters below pass the
        // FIELD_ mask of the same option.
        m_statusFlag = RvUtil.setField(FIELD_INDEX_simplifyPolygon, val, m_statusFlag);
    }

    public void setWithHoles(boolean val) {
        m_statusFlag = RvUtil.setField(FIELD_INDEX_withHoles, val, m_statusFlag);
    }

    public void setRectangular(boolean val) {
        // Read back by rectangular() and forwarded to getFormPolygonalDescriptionWithHoles when
        // the form outlines are built.
        m_statusFlag = RvUtil.setField(FIELD_INDEX_rectangular, val, m_statusFlag);
    }

    public void setCreateTextures(boolean val) {
        m_statusFlag = RvUtil.setField(FIELD_INDEX_createTextures, val, m_statusFlag);
    }

    public void setUsePanoForTextures(boolean val) {
        m_statusFlag = RvUtil.setField(FIELD_INDEX_usePanoForTextures, val, m_statusFlag);
    }

    public void setTrustPivot(boolean val) {
        m_statusFlag = RvUtil.setField(FIELD_INDEX_trustPivot, val, m_statusFlag);
    }

    public void setRestrictedToPivot(boolean val) {
        m_statusFlag = RvUtil.setField(FIELD_INDEX_restrictedToPivot, val, m_statusFlag);
    }

    //*** GETTERS ***//
    public boolean simplifyPolygon() {
        // A true result means the single bit selected by this mask is set in m_statusFlag.
        return RvUtil.isAnyFieldTrue(FIELD_simplifyPolygon, m_statusFlag);
    }

    public boolean withHoles() {
        // Forwarded as bWithHoles to the grid's polygon description, which decides whether hole
        // rings are returned after the outer contour.
        return RvUtil.isAnyFieldTrue(FIELD_withHoles, m_statusFlag);
    }

    public boolean rectangular() {
        return RvUtil.isAnyFieldTrue(FIELD_rectangular, m_statusFlag);
    }

    public boolean createTextures() {
        return RvUtil.isAnyFieldTrue(FIELD_createTextures, m_statusFlag);
    }

    public boolean usePanoForTextures() {
        return RvUtil.isAnyFieldTrue(FIELD_usePanoForTextures, m_statusFlag);
    }
    public boolean trustPivot() {
        // When false and a normal is imposed, getBestSearchCartesian refines the frame with
        // calculateLocalPlane instead of keeping the pivot and normal as given.
        return RvUtil.isAnyFieldTrue(FIELD_trustPivot, m_statusFlag);
    }
    public boolean restrictedToPivot() {
        // Selects region growing from the pivot area instead of the octree cover in
        // doSlabDetection, and in getPrimitivePolygons keeps only the form under the pivot.
        return RvUtil.isAnyFieldTrue(FIELD_restrictedToPivot, m_statusFlag);
    }

    /**
     * Half the slab thickness along the frame normal: it sizes the octree isolation box (2 × this
     * value thick), the height assigned to octree points and each RvSlabArea.
     */
    public double searchHalfThickness = RvAlgoSettings.searchHalfThicknessDefault;
    /**
     * Passed unchanged to getFormPolygonalDescriptionWithHoles as its surface threshold.
     */
    public double surfaceThreshold = 0.;
    /**
     * A form is kept only if it has at least this many mosaic cells; with the default 100, a form
     * of 80 cells is dropped.
     */
    public int nbMosaikMinPerForm = 100; // 0 : pas pris en compte
    /**
     * Minimum form weight from grid_mosaiq.getWeight; when it is 0 the weight is not computed and
     * the plane name reports a weight of 0.
     */
    public double weightMinPerForm = 0.9; // 0 : pas pris en compte
    /**
     * When RvUtil.isSomethingWrongWith rejects this vector, the plane is fitted from the points
     * around the pivot instead.
     */
    public Vector3d imposedNormal;


    /**
     * Only triggers a debug warning in propagateWithSlabAreaMethod when the scaled extent product
     * of the collected form exceeds this value.
     */
    private final static float LARGE_SURFACE_THRESHOLD = 500f;
    /**
     * With the layout described below, the full histogram holds 2 × 500 + 1 = 1001 bins, the same
     * count getNeighborPointSet uses to derive its bin step.
     */
    private final static int sideHistoSize = 500;
    // l'histogramme se présente sous la forme suivante : [--------*--------]
    // la taille du histoSide est donc de (taille totale - 1)/2=[--------]

    public RvAlgoDetectionHelperPlanarSurface(RvDetectionFactory.RvDetectionJob job) {
        super(job);
    }

    /**
     * Returns the detection result with its polygons added, or null when slab detection fails or
     * the result lacks its frame, form box or slabs; only the first of those null cases fires a
     * DONE_FAIL event.
     */
    public RvSlabDetectionResult detectPolygonWithHoles(int searchPointsNbAncestorsFromLeaf,
                                                        List<RegionContainer> excludedVolumes,
                                                        Predicate<IRvSpatialIndexingRecord> conditionOnMask,
                                                        boolean bUpdateOnTheFly, boolean bInformAppState,
                                                        RvGroupStructureNode parentGsNode, String itemName) {

        //****************************************
        // DETECT PLANE
        //****************************************
        RvSlabDetectionResult resultMgr = doSlabDetection(searchPointsNbAncestorsFromLeaf, excludedVolumes, conditionOnMask, bUpdateOnTheFly, bInformAppState, parentGsNode, itemName);
        // Detection failure is announced with DONE_FAIL only when the caller asked to inform the
        // application state.
        if (resultMgr == null) {
            // annonce fin de détection échouée
            if (bInformAppState) {
                RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(job);
                progressInfo.setAction(DetectionAction.DETECT);
                progressInfo.setUserData(null);

                progressInfo.setState(DetectionState.DONE_FAIL);
                RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
            }
            return null;
        }

        // These three fields are what getPrimitivePolygons needs; a result missing any of them
        // stops here without an event.
        RvCartesianSystem cartesian = resultMgr.cartesian;
        RvBoundingBox2D formBB = resultMgr.formBB;
        List<RvSlab2D_Boolean> formSlabs = resultMgr.formSlabs;

        // Données manquantes ?
        if (cartesian == null || formBB == null || formSlabs == null)
            return null;

        //****************************************
        // PRIMITIVES
        //****************************************
        List<RvPrimPolygon> primPolys = getPrimitivePolygons(cartesian, formSlabs, formBB, RvAlgoSettings.searchSlabSize, cartesian.origin(), restrictedToPivot(), nbMosaikMinPerForm, weightMinPerForm, RvAlgoSettings.searchNbMosaiksMinPerHole, simplifyPolygon(), withHoles(), rectangular(), surfaceThreshold, algoResultPath);

        // getPrimitivePolygons returns null when no grid can be built or the pivot form is
        // rejected, and that value is handed to addPrimPolygons as is.
        resultMgr.addPrimPolygons(primPolys);

        // footer
        if (bInformAppState) {
            RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(job);
            progressInfo.setAction(DetectionAction.DETECT);
            progressInfo.setUserData(null);

            // The reported area is the sum of RvAlgoPolygon.getArea over each polygon's
            // getContour(false); an empty or null list reports DONE_FAIL instead of ONGOING.
            List<RvPrimPolygon> resultPolygons = resultMgr.getResultPolygons();
            if (!RvUtil.isNullOrEmpty(resultPolygons)) {
                progressInfo.setState(DetectionState.ONGOING);
                double totalArea = 0.;
                for (RvPrimPolygon poly : resultPolygons) {
                    totalArea = totalArea + RvAlgoPolygon.getArea(poly.getContour(false));
                }
                progressInfo.setArea(totalArea);
            } else
                progressInfo.setState(DetectionState.DONE_FAIL);

            RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
        }
        return resultMgr;
    }


    /**
     * Returns null when there is no search pivot or no frame can be fitted; otherwise it delegates
     * to one of the two slab methods with the fitted frame expressed in the destination project.
     */
    private RvSlabDetectionResult doSlabDetection(int searchPointsNbAncestorsFromLeaf, List<RegionContainer> excludedVolumes, Predicate<IRvSpatialIndexingRecord> conditionOnMask, boolean bUpdateOnTheFly, boolean bInformAppState, RvGroupStructureNode parentGsNode, String itemName) {
        //
        // CALCULATION SLAB DETECTION
        //
        if (getSearchPivot() == null)
            return null;

        // Without a parent node, the destination project is null and is passed on as such to the
        // frame fit and to both slab methods.
        RvProject destProject = parentGsNode != null ? parentGsNode.getRelatedProject() : null;
        RvCartesianSystem cartesianInDestProject = getBestSearchCartesian(destProject, searchPointsNbAncestorsFromLeaf, excludedVolumes, conditionOnMask);
        if (cartesianInDestProject == null)
            return null;

        Rvlog.logger.debug("Found local plane (in dest projects): origin = " + cartesianInDestProject.origin()
                + ", U = " + cartesianInDestProject.axisX() + ", V = " + cartesianInDestProject.axisY() + ", N = " + cartesianInDestProject.axisZ());

        //****************************************
        // DO SLAB-DETECTION
        //****************************************
        RvSlabDetectionResult resultMgr;
        // The octree branch below is called with on-the-fly item updates off, whatever
        // bUpdateOnTheFly holds.
        if (restrictedToPivot()) {
            resultMgr = propagateWithSlabAreaMethod(cartesianInDestProject, destProject, RvAlgoSettings.searchSlabSize, RvAlgoSettings.searchHalfNbSlabsPerAreaPerAxis, searchPointsNbAncestorsFromLeaf, excludedVolumes, conditionOnMask, bUpdateOnTheFly, bInformAppState, parentGsNode, itemName);
        } else {
            resultMgr = doSlabDetectionUsingQuadTree(cartesianInDestProject, destProject, RvAlgoSettings.searchSlabSize, RvAlgoSettings.searchHalfNbSlabsPerAreaPerAxis, searchPointsNbAncestorsFromLeaf, excludedVolumes, conditionOnMask, false, bInformAppState, parentGsNode, itemName);
        }
        return resultMgr;
    }

    /**
     * Covers every point lying within searchHalfThickness of the plane with slab areas, processes
     * each area once and merges their retained forms. It returns null when no point is found, the
     * point box is invalid or no area yields a valid form.
     */
    private RvSlabDetectionResult doSlabDetectionUsingQuadTree(@NotNull RvCartesianSystem cartesianInRefProject, RvProject refProject, double slabSize, short halfNbSlabsPerAreaPerAxis, int searchPointsNbAncestorsFromLeaf, List<RegionContainer> excludedVolumes, Predicate<IRvSpatialIndexingRecord> conditionOnMask, boolean bUpdateItemOnTheFly, boolean bInformAppState, RvGroupStructureNode parentGsNode, String itemName) {
        //**********************
        // PRÉ-CALCULS
        //**********************
        List<RvSlab2D_Boolean> formSlabs = new ArrayList<>();
        // Keys are "ix#iy" built from the area indices, so two points falling in the same area
        // index share one entry.
        Map<String, RvSlabArea> searchAreaManager = new HashMap<>();
        RvSlabArea slabArea;
        RvMeshItem meshItem = null;

        RvPrimIndexedMesh primToSaveTemporarily = null;
        // The temporary mesh primitive that accumulates per-area geometry exists only when
        // on-the-fly updates are requested and a parent node is given.
        if (bUpdateItemOnTheFly && parentGsNode != null) {
            primToSaveTemporarily = new RvPrimIndexedMesh(null);
            primToSaveTemporarily.indexedGroups = new ArrayList<>();
            RvIndexedGroup indexedGroup = new RvIndexedGroup("");
            primToSaveTemporarily.indexedGroups.add(indexedGroup);
        }

        //****************************************
        // Création de la "Boîte vide" désignant le volume sur lequel le traitement d'affecte
        //****************************************
        double infinity = 100000;
        // Corners of a 100000 × 100000 square centred on the frame origin, placed at the bottom
        // face of the slab (local z = -searchHalfThickness).
        List<Point3f> rect = new ArrayList<>();
        rect.add(new Point3f(cartesianInRefProject.localToGlobal(-0.5 * infinity, -0.5 * infinity, -searchHalfThickness)));
        rect.add(new Point3f(cartesianInRefProject.localToGlobal(0.5 * infinity, -0.5 * infinity, -searchHalfThickness)));
        rect.add(new Point3f(cartesianInRefProject.localToGlobal(0.5 * infinity, 0.5 * infinity, -searchHalfThickness)));
        rect.add(new Point3f(cartesianInRefProject.localToGlobal(-0.5 * infinity, 0.5 * infinity, -searchHalfThickness)));
        RvGenericBoxItem infiniteBox = new RvGenericBoxItem(null, refProject);
        // Extruding by twice the half thickness makes the box span local z from
        // -searchHalfThickness to +searchHalfThickness; doneCreating_DUM follows set_DUM to finish
        // the box before it is wrapped.
        infiniteBox.set_DUM(rect, 2. * searchHalfThickness);
        infiniteBox.doneCreating_DUM();
        List<RegionContainer> insideVols = new ArrayList<>();
        // The box is passed as an isolation volume, so only points inside this thin slab around
        // the plane are fetched.
        insideVols.add(new ClippingContainer(infiniteBox));

        // An area spans 2 × half + 1 slabs per axis, for example half = 2 and slabSize = 0.1 give
        // 5 × 0.1 = 0.5.
        double slabAreaSize = (2 * halfNbSlabsPerAreaPerAxis + 1) * slabSize;
        // Points are sampled on voxels a third of a slab wide, for example 0.1 / 3 ≈ 0.033.
        double voxelApproxSize = slabSize / 3;

        //****************************************
        // On récupère les points concernés par la zone où on va chercher des slabs
        //****************************************
        RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
                .setDestinationProject(refProject)
                .setIsolationVolumes(insideVols)
                .setExclusionVolumes(excludedVolumes)
                .setConditionOnMask(conditionOnMask)
                .setGranularity(1)
                .setTask(null, 0)
                .setMapper(IRvSpatialIndexingRecord.Coord3D::new)
                .setLoadNodeMap(null);
        // getVoxelPoints is called with the voxel size derived above; an empty or null list means
        // nothing lies in the slab.
        List<IRvSpatialIndexingRecord> records = getSpatialIndexingHelper().getVoxelPoints(pointSearchParams, voxelApproxSize, 1);
        if (RvUtil.isNullOrEmpty(records))
            return null;

        List<Point3d> ptsInCart = new ArrayList<>();
        RvBoundingBox bbInCart = new RvBoundingBox();
        for (IRvSpatialIndexingRecord rec : records) {
            Point3d coord = rec.getCoordsD();
            Point3d coordInCart = cartesianInRefProject.globalToLocal(coord);
            // Every point gets the same local height inside the slab, so octree lookups depend
            // only on its x and y.
            coordInCart.z = 0.95 * searchHalfThickness; // considéré comme compris dans le slab
            ptsInCart.add(coordInCart);
            // Adding both z extremes gives the box the full slab thickness even though the points
            // themselves are flattened.
            bbInCart.add(new Point3d(coordInCart.x, coordInCart.y, -searchHalfThickness));
            bbInCart.add(new Point3d(coordInCart.x, coordInCart.y, searchHalfThickness));
        }

        // An invalid box here would leave the octree without a usable extent, so the method gives
        // up.
        if (!RvBoundingBox.isValid(bbInCart))
            return null;


        //****************************************
        // Création d'un octree en coordonnées cartésiennes : les noeuds de cet octree permettent de désigner les "slab-areas" (voir ci-après) qui vont être crées
        //****************************************
        Point3d min = bbInCart.min();
        // Extends the box by one voxel toward negative x and y; z = 0 already lies inside the box.
        bbInCart.add(new Point3d(min.x - voxelApproxSize, min.y - voxelApproxSize, 0)); // élargissement d'un voxel côté min
        RvSlabOctree octree = new RvSlabOctree(bbInCart, slabAreaSize, refProject);
        double rootSize = octree.getRoot().getNodeSize();
        // slabAreaDepth is the octree depth whose node size matches one slab area, and
        // depthRelatedToRoot expresses it relative to the root used for node paths.
        int slabAreaDepth = IOctree.getDepth(slabAreaSize, rootSize);
        int depthRelatedToRoot = slabAreaDepth - octree.getRoot().getDepth();
        RvSlabArea pivotSlabArea = null;

        //****************************************
        // Création des slab areas couvrant les points trouvés
        //****************************************
        for (Point3d coordInCart : ptsInCart) {

            // # Création d'une slab-area s'il n'y en a pas encore à ce lieu # //
            byte[] pathN0 = octree.getNodePathContainingPoint(coordInCart.x, coordInCart.y, coordInCart.z, depthRelatedToRoot);
            // A new area is created only when the node at this path is an RvSlabOctreeNode that
            // has no slab area yet.
            RvOctreeNode node = octree.getAllowedNodeByPath(pathN0, true, true);
            if (node instanceof RvSlabOctreeNode && ((RvSlabOctreeNode) node).getSlabArea() == null) {
                Point3d nodeCenter = node.getBoundingBoxCenter3d();
                // Area indices come from the node centre, for example centre x = -0.2 with area
                // size 0.5 gives floor(-0.4) = -1 and x = 0.7 gives 1.
                short area_ix = (short) Math.floor(nodeCenter.x / slabAreaSize);
                short area_iy = (short) Math.floor(nodeCenter.y / slabAreaSize);
                String areaKey = (area_ix + "#" + area_iy); // utilisé dans la map
                slabArea = new RvSlabArea(area_ix, area_iy, halfNbSlabsPerAreaPerAxis, (float) slabSize, (float) searchHalfThickness, cartesianInRefProject);
                searchAreaManager.put(areaKey, slabArea);
                // With this floor formula, index (0, 0) is the area holding the frame origin,
                // which is the pivot.
                if (area_ix == 0 && area_iy == 0)
                    pivotSlabArea = slabArea;
            }
        }

        Rvlog.errors("Slab areas to perform : " + searchAreaManager.size());

        //****************************************
        // TRAITEMENT DES "SLAB AREAS"
        //****************************************
        RvBoundingBox2D formBB = new RvBoundingBox2D();
        // Parcours des slabs pour lesquels on calcule et indique à leurs voisins l'altitude témoin + label
        for (RvSlabArea areaToPerform : new ArrayList<>(searchAreaManager.values())) {
            // The loop runs over a snapshot of the map values, so inflateSearchAreas may change
            // the live map without disturbing the iteration; areas it adds are not visited here.
            boolean bSuccessfullyProcessed = areaToPerform.processMe(getSpatialIndexingHelper(), refProject, searchPointsNbAncestorsFromLeaf, excludedVolumes, conditionOnMask);
            if (bSuccessfullyProcessed) {

                // Mise à jour item GUI au fur et mesure
                if (bUpdateItemOnTheFly) {
                    // The box item only gates the update, and the mesh is built from the area's
                    // own primitive.
                    RvDEItem box = areaToPerform.getMeAsBoxItem(refProject);
                    if (box != null) {
                        meshItem = RvUtilDetection.addPrimitiveToMeshItem(areaToPerform.getPrimitive(), primToSaveTemporarily, meshItem, parentGsNode, itemName, "APPMESH");
                    }
                }

                // on stocke la matrice 2D correspondante
                RvBoundingBox2D retainedFormBB = areaToPerform.getRetainedSlabFormBB();
                List<RvSlab2D_Boolean> retainedForm = areaToPerform.getRetainedSlabForm();
                // Only areas with a valid form box and a non-null form add slabs to the result and
                // spread the search.
                if (RvBoundingBox2D.isValid(retainedFormBB) && retainedForm != null) {
                    formSlabs.addAll(retainedForm);
                    // The area box is merged whole here, whereas the propagation method merges its
                    // min and max corners.
                    formBB.add(retainedFormBB);

                    // Si on a trouvé des choses, alors on rayonne !
                    areaToPerform.inflateSearchAreas(searchAreaManager);
                }
            }
        }

        // No area produced a valid form, so there is nothing to polygonise.
        if (!RvBoundingBox2D.isValid(formBB)) {
            return null;
        }

        // The result keeps the map, slab size and area size so later steps can look slabs up
        // again.
        RvSlabDetectionResult resultMgr = new RvSlabDetectionResult();
        resultMgr.formBB = formBB;
        resultMgr.formSlabs = formSlabs;
        resultMgr.meshItem = meshItem;
        resultMgr.cartesian = cartesianInRefProject;
        resultMgr.pivotSlabArea = pivotSlabArea;
        resultMgr.searchAreaManager = searchAreaManager;
        resultMgr.slabSize = slabSize;
        resultMgr.halfNbSlabsPerAreaPerAxis = halfNbSlabsPerAreaPerAxis;
        resultMgr.refProject = refProject;
        // The pivot slab is looked up from the frame origin's slab index inside the (0, 0) area;
        // it stays unset when no point fell in that area.
        if (pivotSlabArea != null) {
            Point3d pivot = cartesianInRefProject.getOrigin();
            short[] pivotSlabIndex = RvSlab2D_Boolean.getSlabIndex(pivot.x, pivot.y, pivot.z, cartesianInRefProject, slabSize);
            RvSlab2D_Boolean pivotSlab = pivotSlabArea.getSlab(pivotSlabIndex[0], pivotSlabIndex[1]);
            resultMgr.pivotSlab = pivotSlab;
        }

        return resultMgr;
    }

    /**
     * Region growing from the pivot: the first pass creates and processes area (0, 0) with the
     * frame origin as its pivot. Each later pass takes an unprocessed area from the map and
     * processes it only if it holds pivot slab indices. Successful areas add their form and call
     * inflateSearchAreas on the map, and the loop ends when no unprocessed area remains. A
     * termination request deletes the mesh built so far and returns null.
     */
    private RvSlabDetectionResult propagateWithSlabAreaMethod(@NotNull RvCartesianSystem cartesianInRefProject, RvProject refProject, double slabSize, short halfNbSlabsPerAreaPerAxis, int searchPointsNbAncestorsFromLeaf, List<RegionContainer> excludedVolumes, Predicate<IRvSpatialIndexingRecord> conditionOnMask, boolean bUpdateItemOnTheFly, boolean bInformAppState, RvGroupStructureNode parentGsNode, String itemName) {

        //****************************************
        // INITIALISATION
        //****************************************
        RvSlabDetectionResult resultMgr;

        //****************************************
        // l'objet RvBoundingBox2D formBB (les slabs calculés sont décrits dans ce domaine 2D)
        //****************************************
        RvBoundingBox2D formBB = new RvBoundingBox2D();
        List<RvSlab2D_Boolean> formSlabs = new ArrayList<>();

        //****************************************
        // map contenant les slab areas à tester
        //****************************************
        Map<String, RvSlabArea> searchAreaManager = new HashMap<>();
        RvSlabArea slabArea;
        RvMeshItem meshItem = null;

        RvPrimIndexedMesh primToSaveTemporarily = null;
        if (bUpdateItemOnTheFly && parentGsNode != null) {
            primToSaveTemporarily = new RvPrimIndexedMesh(null);
            primToSaveTemporarily.indexedGroups = new ArrayList<>();
            RvIndexedGroup indexedGroup = new RvIndexedGroup("");
            primToSaveTemporarily.indexedGroups.add(indexedGroup);
        }

        //****************************************
        // TRAITEMENT DES "SLAB AREAS" & PROPAGATION
        //****************************************
        boolean bDone = false;
        // The first pass builds the seed area instead of scanning the map, which is still empty at
        // that point.
        boolean bFirst = true; // permet de switcher sur l'initialisation au premier passage dans la boucle
        RvSlabArea seedArea = null;
        while (!bDone) {

            // Checked at the start of every pass, so a cancel takes effect between two areas and
            // removes any partial mesh item from the application.
            if (isTerminated(this)) {
                if (meshItem != null && RvAppState.getCurrent() != null) {
                    List<RvDEItem> itemsToDelete = new ArrayList<>();
                    itemsToDelete.add(meshItem);
                    RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);
                }
                return null;
            }

            RvSlabArea areaToPerform = null;
            if (!bFirst) {

                // HashMap order is unspecified, so which unprocessed area is taken next depends on
                // hashing, not on distance from the pivot.
                for (Map.Entry<String, RvSlabArea> entry : searchAreaManager.entrySet()) {
                    String slabKey = entry.getKey();
                    slabArea = entry.getValue();
                    if (!slabArea.isProcessed()) {
                        areaToPerform = slabArea;
                        break;
                    }
                }
            } else {
                // Initialisation au départ : on démarre avec le seul pivotSlabArea supposé
                short area_ix = 0;
                short area_iy = 0;
                String areaKey = (area_ix + "#" + area_iy); // utilisé dans la map
                slabArea = new RvSlabArea(area_ix, area_iy, halfNbSlabsPerAreaPerAxis, (float) slabSize, (float) searchHalfThickness, cartesianInRefProject);
                // Only the seed area gets an explicit pivot, the frame origin, which is later used
                // to find the pivot slab.
                slabArea.setPivot(cartesianInRefProject.getOrigin());
                seedArea = slabArea;
                searchAreaManager.put(areaKey, slabArea);
                areaToPerform = slabArea; // (comme ça, on n'a pas besoin d'attendre le prochain passage de boucle après init)
            }

            // An empty scan means every known area is processed, so growth has stopped.
            if (areaToPerform == null) {
                // Si plus aucune slab n'est trouvé proche de pivotSlab,
                // c'est que la croissance sur le plan s'est arrêté
                bDone = true;
                break;
            }

            // PROCESS THE SLAB !!
            boolean bSuccessfullyProcessed = false;
            List<Point2i> areaToPerformPivotSlabIndices = areaToPerform.getPivotSlabIndices();
            // After the first pass, an area whose pivot slab index list is empty or null is not
            // processed and counts as unsuccessful.
            if (bFirst || !RvUtil.isNullOrEmpty(areaToPerformPivotSlabIndices)) {
                bSuccessfullyProcessed = areaToPerform.processMe(getSpatialIndexingHelper(), refProject, searchPointsNbAncestorsFromLeaf, excludedVolumes, conditionOnMask);
            }
            bFirst = false;

            if (bSuccessfullyProcessed) { // traitement a réussi
                // Mise à jour item GUI au fur et mesure
                if (bUpdateItemOnTheFly && parentGsNode != null) {
                    RvPrimIndexedMesh primThisArea = areaToPerform != null ? areaToPerform.getPrimitive() : null;
                    meshItem = RvUtilDetection.addPrimitiveToMeshItem(primThisArea, primToSaveTemporarily, meshItem, parentGsNode, itemName, "APPMESH");
                }

                // on stocke la matrice 2D correspondante
                RvBoundingBox2D areaToPerformRetainedSlabFormBB = areaToPerform.getRetainedSlabFormBB();
                List<RvSlab2D_Boolean> areaToPerformRetainedSlabForm = areaToPerform.getRetainedSlabForm();
                if (RvBoundingBox2D.isValid(areaToPerformRetainedSlabFormBB)  &&  areaToPerformRetainedSlabForm != null) {
                    formSlabs.addAll(areaToPerformRetainedSlabForm);
                    // Merging both corners grows formBB to cover this area's form box.
                    formBB.add(areaToPerformRetainedSlabFormBB.min());
                    formBB.add(areaToPerformRetainedSlabFormBB.max());

                    // Si on a trouvé des choses, alors on rayonne !
                    areaToPerform.inflateSearchAreas(searchAreaManager);
                }

                if (formBB != null) {
                    if (!bDone) {
                        // The extent is scaled by slabSize, for example a box of 300 by 20 with
                        // slabSize 0.1 gives 30 × 2 = 60, below the 500 warning threshold.
                        float lengthX = (float) ((formBB.max().x - formBB.min().x) * slabSize);
                        float lengthY = (float) ((formBB.max().y - formBB.min().y) * slabSize);
                        if (lengthX * lengthY > LARGE_SURFACE_THRESHOLD)
                            Rvlog.logger.debug("ATTENTION : zone de recherche importante (deltaX = "
                                    + lengthX + ", deltaY = " + lengthY + ", surface = " + lengthX * lengthY + "m2)");
                    }
                }

                if (bInformAppState) {
                    RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(job);
                    progressInfo.setAction(DetectionAction.PROPAG);
                    progressInfo.setState(DetectionState.ONGOING);
                    progressInfo.setUserData(null);

                    if (formSlabs != null)
                        progressInfo.setArea(formSlabs.size() * slabSize * slabSize);
                    RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
                }
            }
        }

        // An invalid box means no processed area retained a form.
        if (formBB == null || !formBB.isValid())
            return null;

        if (formSlabs == null)
            return null;

        resultMgr = new RvSlabDetectionResult();
        resultMgr.formBB = formBB;
        resultMgr.formSlabs = formSlabs;
        resultMgr.meshItem = meshItem;
        resultMgr.cartesian = cartesianInRefProject;
        // The seed area plays the role the (0, 0) area plays in the octree method.
        resultMgr.pivotSlabArea = seedArea;
        resultMgr.searchAreaManager = searchAreaManager;
        resultMgr.slabSize = slabSize;
        resultMgr.halfNbSlabsPerAreaPerAxis = halfNbSlabsPerAreaPerAxis;
        resultMgr.refProject = refProject;
        // A null pivot only logs an error; the result is still returned without a pivot slab.
        Point3d seedAreaPivot = seedArea != null ? seedArea.getPivot() : null;
        if (seedAreaPivot == null )
            Rvlog.logger.error("seedAreaPivot is null !");
        else {
            // The pivot's slab index inside the seed area selects the pivot slab kept in the
            // result.
            short[] pivotSlabIndex = RvSlab2D_Boolean.getSlabIndex(seedAreaPivot.x, seedAreaPivot.y, seedAreaPivot.z, cartesianInRefProject, slabSize);
            RvSlab2D_Boolean pivotSlab = seedArea.getSlab(pivotSlabIndex[0], pivotSlabIndex[1]);
            resultMgr.pivotSlab = pivotSlab;
        }

        return resultMgr;
    }


    /**
     * Builds the search frame in the target project with its origin at the pivot. Without a usable
     * imposed normal it fits a best-fit plane around the pivot; otherwise it orients the imposed
     * normal and, unless the pivot is trusted, refines the plane from the local point histogram.
     */
    private RvCartesianSystem getBestSearchCartesian(RvProject targetProject, int searchPointsNbAncestorsFromLeaf, List<RegionContainer> excludedVolumes, Predicate<IRvSpatialIndexingRecord> conditionOnMask) {

        RvCartesianSystem cartesianInDestProject = null;

        if (RvUtil.isSomethingWrongWith(imposedNormal)) { // calcul bestfit plane en global
            // Best-fit plane around the pivot toward searchTowards within the seed normal radius,
            // using the same mask and exclusions as the slab search.
            cartesianInDestProject = RvPointCloudNormalCalculator.getBestFitPlane(getSearchPivot(), searchTowards, refProject, targetProject, RvAlgoSettings.seedNormalSearchRadius, getSpatialIndexingHelper(), searchPointsNbAncestorsFromLeaf, excludedVolumes, conditionOnMask, true, true, 1.e-4);
        }

        else {

            // Pivot, direction and normal are converted from refProject into the target project so
            // the frame matches the destination coordinates.
            Point3d pivotInDestProject = RvProjectManager.getPoint(searchPivot, refProject, targetProject);
            Vector3d pivotTowardsInDestProject = RvProjectManager.getVector(searchTowards, refProject, targetProject);

            Vector3d imposedNormalInDestProject = RvProjectManager.getVector(imposedNormal, refProject, targetProject);
            Vector3d orientedNormalInDestProject = new Vector3d(imposedNormalInDestProject);
            orientedNormalInDestProject.normalize();
            // on oriente le plan de façon à ce que le vecteur "pivot to" (pivot--> "vers où on regarde" soit orienté dans le bon sens)
            if (pivotTowardsInDestProject != null && RvUtilGeom.produitScalaire(orientedNormalInDestProject, pivotTowardsInDestProject) < 0)
                orientedNormalInDestProject.negate();

            cartesianInDestProject = new RvCartesianSystem();
            cartesianInDestProject.setOrigin(pivotInDestProject);
            cartesianInDestProject.setVerticalAxis(orientedNormalInDestProject, false);

            // With these settings calculateLocalPlane keeps the given orientation, tests both
            // faces of the histogram (strategy 1, single-sided search off) and keeps the plane
            // nearer the frame origin; bGenerateSides is read only in two-sided mode.
            if (!trustPivot()) {
                double searchAreaThickness = 0.5;
                double epaisseur = 0.5;
                double lengthUAugmentee = RvDUS.embeddingAreaRatioU_platine;
                double lengthVAugmentee = lengthUAugmentee;
                double lengthUDiminuee = RvDUS.innerAreaRatioU_platine;
                double lengthVDiminuee = lengthUDiminuee;
                int localNormalCalculationNbPointsMin = RvDUS.localNormalCalculationNbPointsMin;
                boolean refineAltimetryWithPrecision = true;
                int densityMinInHistogramSearch = RvDUS.densityMinInHistogramSearch;
                int planeSearchInHistogramStrategy = 1;
                boolean[] bGenerateSides = new boolean[]{true, false};
                boolean bTwoSides = false;
                boolean bIsSidedWhenSingle = false;
                int sideWhenSingle = 0;
                Pair<RvPointSetResults, RvCartesianSystem[]> localPlaneInfo = RvAlgoDetectionHelperPlanarSurface.calculateLocalPlane(cartesianInDestProject, searchPivot, refProject, getSpatialIndexingHelper(), lengthUAugmentee, lengthVAugmentee, lengthUDiminuee, lengthVDiminuee, searchAreaThickness, epaisseur, localNormalCalculationNbPointsMin, refineAltimetryWithPrecision, true, densityMinInHistogramSearch, planeSearchInHistogramStrategy, bTwoSides, bGenerateSides, bIsSidedWhenSingle, sideWhenSingle);
                // Update de l'orientation
                if (localPlaneInfo != null && localPlaneInfo.getValue() != null && localPlaneInfo.getValue()[0] != null)
                    cartesianInDestProject = localPlaneInfo.getValue()[0];
            }
        }

        return cartesianInDestProject;
    }


    //****************************************
    // PRIMITIVES
    //****************************************

    private static List<RvPrimPolygon> getPrimitivePolygons(RvCartesianSystem cartesian, List<RvSlab2D_Boolean> formSlabs, RvBoundingBox2D formBB, double slabSize, Point3f pivot, boolean bRestrictedToPivot, int nbMosaikMinPerForm, double weightMinPerForm, int nbCellsMinPerHole_mosaiq, boolean bSimplifyPolygon, boolean bWithHoles, boolean bRectangular, double surfaceThreshold, Path algoResultPath) {

        // Reset after each form so every duration log covers only that form's polygon description.
        long timeStamp = System.currentTimeMillis();

        // # CRÉATION DE LA GRILLE À PARTIR DE LA BB ET DES SLABS TROUVÉS LORS DE LA PREMIÈRE PASSE (mode planaire) # //
        RvGrid2D grid_mosaiq = RvGrid2D.createAndProcessGrid_mosaiq(cartesian, formSlabs, formBB, slabSize, nbMosaikMinPerForm, weightMinPerForm);

        // Without a mosaic grid no form can be extracted, so the caller receives null instead of
        // an empty list.
        if (grid_mosaiq == null) {
            Rvlog.logger.debug("getPrimitivePolygon : couldn't create grid_mosaiq");
            return null;
        }

        // A debug topology image of the grid is written only when a result folder is set.
        if (algoResultPath != null)
            grid_mosaiq.saveTopologyImage(algoResultPath.resolve("grid_mosaiq" + ImageFileExt.PNG.getDotExt()).toString(), 50);

        // préparation pour l'ajustement des grilles
        Map<Integer, Pair<Integer, Double>> retainedFormsMap = new HashMap<>();

        // Each distinct form is kept only if it passes both the cell count and the weight tests;
        // empty forms are skipped.
        for (Entry<Integer, List<RvCell2D>> entry : grid_mosaiq.distinctForms().entrySet()) {
            int formId = entry.getKey();
            List<RvCell2D> formCells = entry.getValue();
            if (RvUtil.isNullOrEmpty(formCells))
                continue;

            double formWeight = 0;
            int formSize = formCells.size();
            // For example with a minimum of 100, a 99-cell form is dropped and a 100-cell form
            // passes.
            if (nbMosaikMinPerForm > 0  &&  formSize < nbMosaikMinPerForm)
                continue;
            if (weightMinPerForm > 0) {
                formWeight = grid_mosaiq.getWeight(formCells, formId);
                if (formWeight < weightMinPerForm)
                    continue;
            }

            // Each kept form maps to its cell count and weight, which later appear in the plane's
            // name.
            retainedFormsMap.put(formId, new Pair<>(formSize, formWeight));
        }

        // The pivot is converted to frame coordinates so the grid can return the cell beneath it.
        Point3f pivot_cart = cartesian.globalToLocal(pivot);
        RvCell2D pivotCell_mosaiq = grid_mosaiq.getConcernedCell(pivot_cart.x, pivot_cart.y);
        if (bRestrictedToPivot) {
            // Restriction fails when the pivot has no cell or its form did not pass the filters,
            // and the whole method then returns null.
            boolean bIsRetained = pivotCell_mosaiq == null ? false : retainedFormsMap.containsKey(pivotCell_mosaiq.getFormIndex());
            if (!bIsRetained) {
                Rvlog.logger.debug("getPrimitivePolygon : pivotCell_mosaiq is null or attached to no data");
                return null;
            }
            Pair<Integer, Double> pivotForm = retainedFormsMap.get(pivotCell_mosaiq.getFormIndex());
            // Only the pivot's form remains, so at most one polygon is produced in this mode.
            retainedFormsMap.clear();
            retainedFormsMap.put(pivotCell_mosaiq.getFormIndex(), pivotForm);
        }

        //********************
        // LOOP ON RETAINED FORMS
        //********************
        List<RvPrimPolygon> primPolygons = new ArrayList<>();
        // Counts forms that got a description; it numbers the plane names, so names stay
        // consecutive even when other forms fail.
        int ctr = 0;
        for (Entry<Integer, Pair<Integer, Double>> entry : retainedFormsMap.entrySet()) {

            int formId = entry.getKey();
            Pair<Integer, Double> formInfo = entry.getValue();

            Rvlog.logger.debug("getPrimitivePolygon : starting getFormPolygonalDescriptionWithHoles for form " + formId);

            // The returned list holds the outer contour first and the hole rings after it, which
            // is the layout createPrimPolygon expects.
            List<RvArrayPoint3f> polygonAndHoles = grid_mosaiq.getFormPolygonalDescriptionWithHoles(formId, cartesian, nbCellsMinPerHole_mosaiq, bWithHoles, bRectangular, surfaceThreshold, algoResultPath, String.valueOf(formId));
            Rvlog.logger.debug("getPrimitivePolygon : grid_mosaiq.getFormPolygonalDescriptionWithHoles took " + (System.currentTimeMillis() - timeStamp) + " ms");
            timeStamp = System.currentTimeMillis();
            if (polygonAndHoles == null || polygonAndHoles.isEmpty()) {

                Rvlog.logger.debug("getPrimitivePolygon : unable to get polygonal description for form " + formId);

            } else {
                ctr++;

                //******************************
                // Create primitive polygon w/ light simplifaction
                //******************************
                RvPrimPolygon primPoly = createPrimPolygon(cartesian, polygonAndHoles, bSimplifyPolygon);
                if (primPoly != null) {
                    // The name carries the cell count and the weight rounded to two decimals, for
                    // example weight 0.9347 shows as 0.93.
                    primPoly.setName("Plane " + ctr + " (mosaiks : " + formInfo.getKey() + ", weight : " + RvUtil.getStringScalar(formInfo.getValue(), 2));

                    primPolygons.add(primPoly);
                }
            }
        }

        return primPolygons;
    }

    /**
     * Flattens every ring onto the frame plane, optionally removes collinear points, and stores
     * the rings with the outer contour first. It returns null when the outer contour ends with 3
     * points or fewer; later rings that small are dropped.
     */
    private static RvPrimPolygon createPrimPolygon(@NotNull RvCartesianSystem cartesian, @NotNull List<RvArrayPoint3f> polygonAndHoles, boolean bSimplifyPolygon) {

        long timeStamp = System.currentTimeMillis();

        // For example three rings log two holes, while a single ring logs no hole count.
        Rvlog.logger.debug("Création du polygone à trous" + (polygonAndHoles.size() > 1 ? " : " + (polygonAndHoles.size() - 1) + " trous" : ""));

        //*************************
        // Projection sur le plan du système cartésien
        //*************************
        List<RvArrayPoint3f> polygonAndHoles_corr = new ArrayList<>();
        for (RvArrayPoint3f lst : polygonAndHoles) {
            RvArrayPoint3f lst_corr = new RvArrayPoint3f();
            polygonAndHoles_corr.add(lst_corr);

            for (int k = 0; k < lst.size(); k++) {

                Point3f pt = lst.get(k);

                //******************************
                // Transfo : Z local ramené à 0
                //******************************
                double xcart = cartesian.getLocalX(pt.x, pt.y, pt.z);
                double ycart = cartesian.getLocalY(pt.x, pt.y, pt.z);
                lst_corr.add(new Point3f(cartesian.localToGlobal(xcart, ycart, 0)));
            }
        }

        //****************************
        // Suppression des points colinéaires
        //****************************
        List<RvArrayPoint3f> polygonAndHoles_corr_simplifies = new ArrayList<>();
        for (RvArrayPoint3f lst : polygonAndHoles_corr) {

            RvArrayPoint3f lst_corr_simplifiee = lst;
            // Without simplification the projected ring is used as is, and only the size check
            // below applies.
            if (bSimplifyPolygon)
                lst_corr_simplifiee = RvAlgoPolygon.getSimplifiedPolygon(lst, false);

            // A ring of exactly three points is also rejected; when this happens to the first ring
            // the result list is still empty, so the method returns null.
            if (lst_corr_simplifiee.size() <= 3) { // sécurité, ne pas avoir de cas où la liste devient vide

                if (!RvUtil.isNullOrEmpty(polygonAndHoles_corr_simplifies))
                    continue; // on a au moins une face, c'est pas bien grave de la perdre

                return null;
                // on se permet de quitter le trt sans avoir calculé et ajouté le polygone...
            }
            if (!RvUtil.isNullOrEmpty(polygonAndHoles_corr_simplifies))
                polygonAndHoles_corr_simplifies.add(lst_corr_simplifiee);
            else
                polygonAndHoles_corr_simplifies.add(lst_corr_simplifiee);
        }

        //******************************
        // Save coordinates in primitive
        //******************************
        RvPrimPolygon primPoly = new RvPrimPolygon(null);
        // The primitive takes the ring list directly, with the outer contour at index 0.
        primPoly.contourAndHoles = polygonAndHoles_corr_simplifies;

        Rvlog.logger.debug("Simplification du polygone : took " + (System.currentTimeMillis() - timeStamp) + " ms");
        timeStamp = System.currentTimeMillis();

        return primPoly;
    }


    //****************************************
    // STATIC STUFF !!
    //****************************************
    public static Pair<RvPointSetResults, RvCartesianSystem[]> calculateLocalPlane(@NotNull RvCartesianSystem searchCartesian, Point3d searchPivot, RvProject refProject, RvSpatialIndexingHelper spatialIndexingHelper, double theoricLengthUAugmentee, double theoricLengthVAugmentee, double theoricLengthUDiminuee, double theoricLengthVDiminuee, double searchAreaThickness, double epaisseur, int localNormalCalculationNbPointsMin, boolean refineAltimetryWithPrecision, boolean trustTheoricOrientation, int densityMinInHistogramSearch, int planeSearchInHistogramStrategy, boolean bTwoSides, boolean[] bGenerateSides, boolean bIsSidedWhenSingle, int sideWhenSingle) {

        // Only when orientation is not trusted: a local normal at the origin within 0.1 replaces
        // the frame's axis if its score is below 1e-2, and otherwise the frame is kept.
        if (!trustTheoricOrientation) {
            RvPointCloudNormalCalculator normalCalc = RvPointCloudNormalCalculator.getLocalNormal(searchCartesian.getOrigin(), refProject, 0.1, spatialIndexingHelper, 2, null, RvClippingManager.getMaskPredicate(false, 0), true, true);
            if (normalCalc != null && normalCalc.normal != null && normalCalc.score < 1.e-2) { // condition arbitraire
                searchCartesian = searchCartesian.getAdjustedCartesian(searchCartesian.getOrigin(), normalCalc.normal);
            }
        }

        // Collects points in a box around the frame and builds their depth histogram, which
        // getAdjustedPlanes reads.
        RvPointSetResults pointSetResults = getNeighborPointSet(searchCartesian, spatialIndexingHelper, refProject, theoricLengthUAugmentee, theoricLengthVAugmentee, theoricLengthUDiminuee, theoricLengthVDiminuee, epaisseur, searchAreaThickness, planeSearchInHistogramStrategy);

        RvCartesianSystem[] cartesians = getAdjustedPlanes(pointSetResults, refProject, searchCartesian, searchPivot, theoricLengthUDiminuee, theoricLengthVDiminuee, searchAreaThickness, epaisseur, localNormalCalculationNbPointsMin, refineAltimetryWithPrecision, trustTheoricOrientation, densityMinInHistogramSearch, planeSearchInHistogramStrategy, bTwoSides, bGenerateSides, bIsSidedWhenSingle, sideWhenSingle);

        // Either array slot may be null when no peak or plane is found on that side.
        return new Pair<>(pointSetResults, cartesians);
    }

    /**
     * Picks plane candidates from the depth histogram by calling the shared closure with different
     * scan ranges. Two-sided mode fills one slot per requested side; single mode fills at most
     * slot 0.
     */
    private static RvCartesianSystem[] getAdjustedPlanes(@NotNull RvPointSetResults pointSetResults, RvProject refProject, RvCartesianSystem searchCartesian, Point3d searchPivot, double theoricLengthUDiminuee, double theoricLengthVDiminuee, double searchAreaThickness, double epaisseur, int localNormalCalculationNbPointsMin, boolean refineAltimetryWithPrecision, boolean trustTheoricOrientation, int densityMinInHistogramSearch, int planeSearchInHistogramStrategy, boolean bTwoSides, boolean[] bGenerateSides, boolean bIsSidedWhenSingle, int sideWhenSingle) {

        RvHistogram globalHistogram = pointSetResults.getGlobalHistogram();
        int sideHistoSize = pointSetResults.getSideHistoSize();

        int histoSize = 2 * sideHistoSize + 1;
        double histoStep = epaisseur / histoSize;  // (pourrait être recalculé à postériori à partir de globalHistogram, mais ça évitera des surprises si dépendant de la tolérance...)
        // The theoretical index is the centre bin, for example sideHistoSize 500 gives 1001 bins,
        // and with epaisseur 0.5 the step is about 0.0005 and 0.25 / step truncates to 500.
        int theoricIndexFromStart = (int) (0.5 * epaisseur / histoStep);

        // Mutable holders let the lambda read values that change between calls, since lambda
        // captures must be effectively final.
        final RvMutable.Int startIdx = new RvMutable.Int();
        final RvMutable.Int endIdx = new RvMutable.Int();
        final RvMutable.Boolean searchAroundTheo = new RvMutable.Boolean();
        final RvCartesianSystem[] cartesianPtr = new RvCartesianSystem[1];
        Consumer<RvCartesianSystem[]> whatToDo =
                (cartPtr) -> {
                    cartPtr[0] = null; // raz tampon interm.
                    cartPtr[0] = getLocalPlaneDataFromSpatialIndex_optimized(pointSetResults, refProject, searchCartesian, searchPivot, theoricLengthUDiminuee, theoricLengthVDiminuee, localNormalCalculationNbPointsMin, refineAltimetryWithPrecision, trustTheoricOrientation, searchAreaThickness, startIdx.get(), endIdx.get(), densityMinInHistogramSearch, theoricIndexFromStart, searchAroundTheo.get(), planeSearchInHistogramStrategy, 0.5 * theoricLengthUDiminuee, 0.5 * theoricLengthVDiminuee);
                };

        Point3f startingPoint = searchCartesian.origin();

        RvCartesianSystem[] cartesiansBothSides = new RvCartesianSystem[2];
        cartesiansBothSides[0] = null;
        cartesiansBothSides[1] = null;

        // Every scan starts from the centre bin, which corresponds to the initial frame plane.
        startIdx.set(sideHistoSize);
        if (bTwoSides) {
            for (int iSide = 0; iSide < 2; iSide++) {
                if (bGenerateSides[iSide]) {
                    searchAroundTheo.set(false); // recherche d'un pic assez haut quelque part même si pas autour du théorique
                    // Side 0 scans up to the last bin and side 1 down to bin 0, each searching the
                    // whole half rather than near the centre.
                    endIdx.set(iSide == 0 ? globalHistogram.getHistogram().length - 1 : 0);
                    whatToDo.accept(cartesianPtr);
                    cartesiansBothSides[iSide] = cartesianPtr[0];
                }
            }
            return cartesiansBothSides;
        }

        //
        // single side
        //
        searchAroundTheo.set(true); // recherche d'abord autour de l'index théorique
        if (bIsSidedWhenSingle) {
            // sideWhenSingle 1 scans toward the high bins, and any other value toward bin 0.
            endIdx.set(sideWhenSingle == 1 ? histoSize - 1 : 0);
            whatToDo.accept(cartesianPtr);
            cartesiansBothSides[0] = cartesianPtr[0];
        }
        else {
            RvCartesianSystem cart1 = null;
            RvCartesianSystem cart2 = null;
            endIdx.set(histoSize - 1); // face 1
            whatToDo.accept(cartesianPtr);
            cart1 = cartesianPtr[0];
            // Strategy 3 searches only face 1, so cart2 stays null.
            if (planeSearchInHistogramStrategy != 3) {
                endIdx.set(0); // face 2
                whatToDo.accept(cartesianPtr);
                cart2 = cartesianPtr[0];
            }
            // Of two planes the one nearer the starting point wins, for example d1 = 0.04 and d2 =
            // 0.01 keep cart2; on a tie cart1 is kept.
            if (cart1 != null) {
                cartesiansBothSides[0] = cart1;
                if (cart2 != null) {
                    // on retient le plan le plus proche du point de départ
                    double d1 = RvUtilGeom.distanceAuPlan(startingPoint, cart1.origin(), cart1.axisZ());
                    double d2 = RvUtilGeom.distanceAuPlan(startingPoint, cart2.origin(), cart2.axisZ());
                    cartesiansBothSides[0] = d2 < d1 ? cart2 : cartesiansBothSides[0];
                }
            } else {
                cartesiansBothSides[0] = cart2;
            }
        }

        return cartesiansBothSides;
    }

    /**
     * Finds a peak bin between the start and end indices of the peak histogram, crops the point
     * set to a slice around it and fits a frame there. pointSetResults is the same object across
     * all face searches in getAdjustedPlanes, so its changes carry into the next search.
     */
    private static RvCartesianSystem getLocalPlaneDataFromSpatialIndex_optimized(RvPointSetResults pointSetResults, RvProject refProject, RvCartesianSystem searchCartesian, Point3d searchPivot, double theoricLengthUDiminuee, double theoricLengthVDiminuee, int localNormalCalculationNbPointsMin, boolean refineAltimetryWithPrecision, boolean trustTheoricOrientation, double searchAreaThickness, int startIndex, int endIndex, int densityThresholdInHistogramSearch, int theoricIndexFromStart, boolean bSearchAroundTheoric, int planeSearchInHistogramStrategy, double halfWinMetersForIntensityAdjust, double halfHinMetersForIntensityAdjust) {

        double searchDensityRatio = 0.2;

        RvHistogram histoMgr_pics = pointSetResults.getGlobalPicHistogram();
        double histoStep = histoMgr_pics.getHistoStep();
        int histoSize = histoMgr_pics.getHistoSize();
        double dmin = histoMgr_pics.getHistoXMin();
        // Converts the slab thickness into a bin count, for example thickness 0.05 with step
        // 0.0005 gives 100.
        int nbStepsRelatedToSearchAreaThickness = (int) Math.ceil(searchAreaThickness / histoStep);

        // A scan toward lower indices than its start runs backward.
        int sens = endIndex < startIndex ? -1 : 1;

        int[] histogram_pics = histoMgr_pics.getHistogram();

        int highestDensityInHistogram = 0;
        for (int i = 0; i < histogram_pics.length; i++) {
            if (histogram_pics[i] > highestDensityInHistogram)
                highestDensityInHistogram = histogram_pics[i];
        }

        // For example a highest bin of 400 with a minimum of 30 gives max(80, 30) = 80.
        int densityThreshold = Math.max((int) (searchDensityRatio * highestDensityInHistogram), densityThresholdInHistogramSearch);
        int highestDensityIndex = -1;
        boolean bUseLegacyCode = true;

        // Repérage de l'index associé à la densité la plus haute
        switch (planeSearchInHistogramStrategy) {
            case 2:
                if (bSearchAroundTheoric && theoricIndexFromStart != -1) { // recherche d'abord autour de la valeur théorique
                    highestDensityIndex = RvHistogram.getNeighborHighestDensityIndex(histogram_pics, theoricIndexFromStart, nbStepsRelatedToSearchAreaThickness, histoSize, densityThreshold);
                }
                // Strategy 2 always runs the full candidate search and passes the neighbour result
                // only as a hint.
                highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics, startIndex, endIndex, histoSize, highestDensityIndex, false, 0);
            break;
            case 3:
                    // The scan start moves past the centre by the thickness bins, for example
                    // start 500 with 12 bins ascending gives 488, clamped to the histogram range;
                    // the scan then runs from endIndex back to that offset start.
                    int startIndexOffseted = sens > 0 ? Math.max(startIndex - nbStepsRelatedToSearchAreaThickness, 0) : Math.min(startIndex + nbStepsRelatedToSearchAreaThickness, histogram_pics.length - 1);
                    highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics,  endIndex, startIndexOffseted, histoSize, -1, true, densityThreshold);
                    bUseLegacyCode = false;
            break;


            default:
                if (bSearchAroundTheoric && theoricIndexFromStart != -1) { // recherche d'abord autour de la valeur théorique
                    highestDensityIndex = RvHistogram.getNeighborHighestDensityIndex(histogram_pics, theoricIndexFromStart, nbStepsRelatedToSearchAreaThickness, histoSize, densityThreshold);
                }
                // The full scan runs only when the neighbourhood search found nothing or was
                // skipped.
                if (highestDensityIndex == -1) // si rien trouvé à côté, on cherche au delà
                    highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics, startIndex, endIndex, histoSize, highestDensityIndex, true, densityThreshold);
                break;
        }

        // No bin reached the threshold, so this side yields no plane.
        if (highestDensityIndex == -1) {
            return null;
        }

        // Offset of the found peak from the centre, later used to shift the recomputed histogram.
        int deltaIndex = highestDensityIndex - theoricIndexFromStart;

        // On crop le set de points
        pointSetResults.cropWithHistogram(highestDensityIndex, searchAreaThickness);

        // The plane height passed in is the peak bin's centre, for example dmin -0.25, step 0.0005
        // and index 520 give -0.25 + 260.5 × 0.0005 = 0.00025.
        RvCartesianSystem adjustedPlaneCartesian = pointSetResults.calculateAsBuiltCartesianSystem(searchCartesian, theoricLengthUDiminuee, theoricLengthVDiminuee, refProject, searchPivot, localNormalCalculationNbPointsMin, dmin + (highestDensityIndex + 0.5) * histoStep, refineAltimetryWithPrecision, trustTheoricOrientation, bUseLegacyCode);

        if (adjustedPlaneCartesian == null) {
            return null;
        }

        // The histogram is rebuilt around the adjusted plane, using the same step and size, for
        // the next search on this point set.
        pointSetResults.calculateHistogramData(adjustedPlaneCartesian, histoStep, histoSize, deltaIndex, halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust);

        return adjustedPlaneCartesian;
    }

    /**
     * Gathers points inside a box centred on the frame with half lengths U/2, V/2 and epaisseur/2,
     * then computes their depth histogram relative to the frame.
     */
    private static RvPointSetResults getNeighborPointSet(@NotNull RvCartesianSystem searchCartesian, RvSpatialIndexingHelper spatialIndexingHelper, RvProject refProject, double theoricLengthUAugmentee, double theoricLengthVAugmentee, double theoricLengthUDiminuee, double theoricLengthVDiminuee, double epaisseur, double searchAreaThickness, int planeSearchInHistogramStrategy) {

        //****************************************
        // Création du "seau" - on y mettra les points
        //****************************************
        double lambda = 1.; // facteur de détection
        // lambda scales the box sides; at 1 the box matches the given enlarged lengths.
        RvGenericBoxItem embeddingBoxItem = RvGenericBoxItem.createBox(searchCartesian, refProject, lambda * theoricLengthUAugmentee / 2., lambda * theoricLengthVAugmentee / 2., epaisseur / 2., "", -1f, false, false, false, false, false);
        ClippingContainer embeddingBoxContainer = new ClippingContainer(embeddingBoxItem);
        List<RegionContainer> insideTheseVolumes = new ArrayList<>();
        insideTheseVolumes.add(embeddingBoxContainer);

        RvPointSetResults pointSetResults = new RvPointSetResults(spatialIndexingHelper, insideTheseVolumes, IRvSpatialIndexingRecord.ColoredCoord3D::new);

        // histogramme !!
        int histoSize = 1001;
        // For example thickness 0.05 with epaisseur 0.5 gives step ≈ 0.0004995 and an integral
        // range of ceil(100.1) = 101 bins.
        double histoStep = epaisseur / histoSize;
        int integralRange = (int) Math.ceil(searchAreaThickness / histoStep);
        // Strategy 3 uses a fixed range of 20 bins whatever the thickness.
        if (planeSearchInHistogramStrategy == 3)
            integralRange = 20;
        // The class constant sideHistoSize (500) is passed here, matching the 1001 bins used to
        // compute the step.
        pointSetResults.calculateHistogramData(searchCartesian, histoStep, sideHistoSize, integralRange, 0.5 * theoricLengthUDiminuee, 0.5 * theoricLengthVDiminuee);

        return pointSetResults;
    }
}
