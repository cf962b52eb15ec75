/*
 * Indexes 3D points into axis-aligned cubic cells kept in a hash map keyed by integer cell
 * indices, and then answers neighbour, nearest-cell, region and connected-form queries over those
 * cells. Points, convex polygons and meshes all go through addPoint, which creates a cell on first
 * use and enlarges the bounding box. The octree is optional: compile must be called after all
 * points are added, because it builds an octree over the existing cells and then caches each
 * cell's six face siblings. Until compile runs, neighbour and region queries fall back to scanning
 * index ranges in the map. Once it has run, they query octree leaves that intersect a box.
 */
package algo.segmentation;

import algo.IRvAlgoEventProvider;
import algo.IRvAlgoListener;
import algo.IRvRegion;
import algo.RvAlgoEvent;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygon2D;

import app.deitem.RvDEItem;
import app.project.RvProject;

import demolition.ClippingContainer;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.IRvOctree;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvVoxelOctreeNode;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.components.popup.IRvMenuItem;
import util.debug.StopWatch;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvGeometryManager;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.RvLogger;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;

import lorranix.RegionContainer;
import org.jogamp.java3d.PolygonAttributes;

/**
 * Une grille de voxels est une collection de cellules de volume non nul.
 * Chaque voxel contient une collection de points 3D.
 * Les voxels sont axes-alignés.
 */
public class RvVoxelGrid extends RvSpatialIndexingHelper implements IRvOctree, IRvAlgoEventProvider {

    /**
     * Preset cell sizes, in the same units as the point coordinates, that callers can pass as
     * cellSize.
     */
    public static final double voxelSize1cm = 0.01;
    public static final double voxelSize5cm = 0.05;
    public static final double voxelSize50cm = 0.5;
    public static final double voxelSize1m = 1.0;

    /**
     * Stored as cell user data by compileCellWeights. nbNeighborVoxels counts the non-empty
     * neighbours and excludes the cell itself. nbNeighborPoints adds the cell's own points to
     * those of the neighbours. voxelFullCapacity is (2h+1)^3 for half stencil h.
     */
    public record CellWeight (
            int nbNeighborVoxels,
            int nbNeighborPoints,
            int voxelFullCapacity ) {}

    /**
     * Caractéristiques de l'indexation des points
     */
    private static final List<Points.Point3i> localSearchWindow = new ArrayList<>();
    //
    static {
        // The 13 offsets are exactly the neighbours that come before a cell in the ix, then iy,
        // then iz scan of identifyDistinctForms: every x-1 offset, the y-1 offsets with x
        // unchanged, and (0,0,-1). The scan therefore only consults cells that already have a form
        // id.
        localSearchWindow.add(new Points.Point3i(-1,-1,-1));
        localSearchWindow.add(new Points.Point3i(-1,-1,0));
        localSearchWindow.add(new Points.Point3i(-1,-1,1));
        localSearchWindow.add(new Points.Point3i(-1,0,-1));
        localSearchWindow.add(new Points.Point3i(-1,0,0));
        localSearchWindow.add(new Points.Point3i(-1,0,1));
        localSearchWindow.add(new Points.Point3i(-1,1,-1));
        localSearchWindow.add(new Points.Point3i(-1,1,0));
        localSearchWindow.add(new Points.Point3i(-1,1,1));
        localSearchWindow.add(new Points.Point3i(0,-1,-1));
        localSearchWindow.add(new Points.Point3i(0,-1,0));
        localSearchWindow.add(new Points.Point3i(0,-1,1));
        localSearchWindow.add(new Points.Point3i(0,0,-1));
    }

    /**
     * Passed to IRvVoxel.createInstance for every cell that addPoint creates.
     */
    private int m_voxelClassId = 100;	            // class number of the created voxels
    /**
     * Edge length of every cell. It sets both the cell keys and the neighbour distances, so
     * changing it after points are added would make the existing keys inconsistent.
     */
    private double m_cellSize = 0;
    public double getVoxelSize() { return m_cellSize; }

    /**
     * Only grows, through addPoint. compile sizes the octree root from it, and
     * identifyDistinctForms takes its scan range from it.
     */
    private RvBoundingBox m_BB = new RvBoundingBox();           // bounding box considering the added points

    private RvProject m_project;
    /**
     * Keyed by the cell id that addPoint stores. Lookups elsewhere build keys with
     * IRvVoxel.getCellKey or getCellKeyContainingPoint, so those keys must match the ids.
     */
    private final Map<String, IRvVoxel> m_cellManager;		// cells containing points after indexation

    /**
     * Stays null until compile succeeds. Its presence switches every neighbour query from map
     * scanning to octree box queries.
     */
    private RvVoxelOctreeNode m_root;
    /**
     * Number of halvings from the root edge down to one cell edge, set by compile. It is the depth
     * at which addVoxelToOctree attaches each voxel.
     */
    private int m_voxelDepth;													// voxel Depth in octree

    public int getNumberOfVoxels() {
        return m_cellManager.size();
    }

    /**
     * True only after compile has built a root. addPoint does not update the octree, so points
     * added later reach the map but not the tree.
     */
    private boolean hasOctree ()  {
        if(m_root!=null)
            return true;
        else
            return false;
    }

    /**
     * Replaced wholesale by each identifyDistinctForms call and keyed by form id. Ids of forms
     * that were merged away are absent.
     */
    private Map<Integer, RvVoxelForm> m_distinctForms = new HashMap<>();		// set of different forms in the voxelGrid

    // Algo events
    private final List<IRvAlgoListener> m_listeners;

    /**
     * Builds every octree node, the root included, through createNode.
     */
    @NotNull
    private final Function<RvBoundingBox, RvVoxelOctreeNode> m_nodeFactory;

    public RvVoxelForm getForm (int formId) { return m_distinctForms.get(formId); }

    @Override
    public RvProject getProject() { return m_project; }

    public RvBoundingBox getBoundingBox () { return m_BB; }


    @Override
    public @NotNull List<IRvAlgoListener> getListeners() {
        return m_listeners;
    }

    /**
     * No points are added and no octree is built. Call addPoints and then compile before running
     * octree-based queries.
     */
    public RvVoxelGrid(final int voxelClassId, final double cellSize, final RvProject refProject) {
        this (voxelClassId, cellSize, refProject, RvVoxelOctreeNode.getFactory());
    }

    /**
     * Indexes the points straight away but does not call compile, so queries use map scanning
     * until compile is called.
     */
    public RvVoxelGrid(final int voxelClassId, final double cellSize, final List<IRvSpatialIndexingRecord> points, final RvProject refProject) {
        this (voxelClassId, cellSize, refProject, RvVoxelOctreeNode.getFactory());
        addPoints (points);
    }

    /**
     * Lets a subclass supply its own node factory. The listener list is copy-on-write, so
     * fireEvent can iterate it while listeners are added from region growth.
     */
    protected RvVoxelGrid(final int voxelClassId, final double cellSize, final RvProject refProject, final Function<RvBoundingBox, RvVoxelOctreeNode> nodeFactory) {
        super();

        m_cellManager = new HashMap<>();

        // init. listeners
        m_listeners = new CopyOnWriteArrayList<>();

        m_voxelClassId = voxelClassId;
        // The size is rounded to float precision before being stored as a double, so keys and
        // distances use that rounded value.
        m_cellSize = (float) cellSize;
        m_project = refProject;

        m_BB = new RvBoundingBox();

        m_nodeFactory = nodeFactory;
    }

    @Override
    public RvVoxelOctreeNode createNode(final RvBoundingBox boundingBox) {
        // The new node is given this grid before it is returned, so nodes created for the root and
        // for lazily created children all refer back to the same grid.
        final RvVoxelOctreeNode node = m_nodeFactory.apply(boundingBox);
        node.propagateTheRootToAllNodes(this);

        return node;
    }

    /**
     * Ajoute les points à la grille
     *
     * @param records Points 3D indexables
     */
    public void addPoints(final List<IRvSpatialIndexingRecord> records) {
        // A null or empty list leaves the grid unchanged, including its bounding box.
        if (RvUtil.isNullOrEmpty(records))
            return;

        for (final IRvSpatialIndexingRecord record : records)
            addPoint(record);
    }

    /**
     * Ajoute un point à la grille
     *
     * @param record IRvSpatialIndexingRecord
     * @return IRvVoxel - Voxels recevant le point
     */
    public IRvVoxel addPoint(final IRvSpatialIndexingRecord record) {
        final double x = record.getXD();
        final double y = record.getYD();
        final double z = record.getZD();
        // The key and the pivot both come from the same cell-size division, so a point lying
        // exactly on a cell boundary goes to the cell that the IRvVoxel helpers choose.
        final String cellKey = IRvVoxel.getCellKeyContainingPoint(x, y, z, m_cellSize);
        final double[] cellPivot = IRvVoxel.getCellPivotContainingPoint(x, y, z, m_cellSize);

        IRvVoxel concernedCell = m_cellManager.get(cellKey);
        // A cell is created on its first point only. Later points for the same key are appended to
        // it.
        if (concernedCell == null) {
            concernedCell = IRvVoxel.createInstance(m_voxelClassId, cellPivot, m_cellSize);
            m_cellManager.put(concernedCell.getId(), concernedCell);
        }

        concernedCell.addPoint(record);

        // Only needed if m_BB was cleared, since every constructor assigns it.
        if (m_BB == null)
            m_BB = new RvBoundingBox();
        m_BB.add(x, y, z);

        return concernedCell;
    }

    /**
     * These variants lock on the grid. They serialize only against other synchronized calls, not
     * against plain addPoint or addPoints calls.
     */
    public synchronized void addPointsSynchronized(final List<IRvSpatialIndexingRecord> records) {
        addPoints (records);
    }

    public synchronized IRvVoxel addPointSynchronized(final IRvSpatialIndexingRecord record) {
        return addPoint (record);
    }

    /**
     * Ajoute les points correspondant à la projection d'un polygone convexe sur le plan contenant ce polygone
     *
     * @return int - Nb of voxels created or updated
     */
    public int addConvexPolygon(final List<?> polygon) {
        // A polygon with fewer than 3 vertices spans no plane, so nothing is added and 0 is
        // returned.
        if (RvUtil.isNullOrEmpty(polygon) || polygon.size() < 3)
            return 0;

        // The parser copies a vertex's coordinates into the array and reports whether it could
        // read them. A null parser means the vertex type is not handled, and 0 is returned.
        final BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polygon);
        if(visitor == null)
            return 0;

        // A null normal ends the method with 0 before anything is added.
        final Vectors.Vector3d n = RvAlgoPolygon.normaleAuPolygone(polygon);
        if (n == null)
            return 0;

        final Points.Point3d center = RvAlgoPolygon.centreDuPolygone(polygon);
        // Local frame whose vertical axis is the polygon normal and whose origin is the centre.
        // Local X and Y are therefore coordinates within the polygon's plane.
        final RvCartesianSystem cartesianPerfect = new RvCartesianSystem();
        cartesianPerfect.setVerticalAxis(n, false);
        cartesianPerfect.setOrigin(center);

        //  Projection du polygone dans le plan de sa normale
        final double[] P = new double[3];
        final List<Points.Point2d> polygonProj = new ArrayList<>();
        for (final Object record : polygon) {
            // One unreadable vertex returns 0 for the whole polygon. No point has been added at
            // that stage, because rasterising only starts after every vertex is projected.
            if(!visitor.test(record, P))
                return 0;
            else
                polygonProj.add(new Points.Point2d(cartesianPerfect.getLocalX(P), cartesianPerfect.getLocalY(P)));
        }

        //  Rasterisation du polygone
        final double pixelSize = 0.5 * m_cellSize;      // moitie de la taille des cellules de la grille
        // Example: 5 cm cells give 2.5 cm pixels, so each cell crossed by the plane gets roughly
        // two samples along each in-plane direction.
        final Map<String, Object> resultMgr = RvAlgoPolygon2D.rasterizeConvexPolygon(polygonProj, pixelSize);
        if (resultMgr == null)
            return 0;

        //  Ajout des points des voxels consideres dans la grille
        int nbVoxelsCreatedOrUpdated = 0;

        // The rasterizer reports grid dimensions, the origin of pixel (0,0) in local coordinates
        // and one flag per pixel.
        final int sizeX = (Integer) resultMgr.get("sizeX");
        final int sizeY = (Integer) resultMgr.get("sizeY");
        final double x0 = (Double) resultMgr.get("x0");
        final double y0 = (Double) resultMgr.get("y0");
        final boolean[] flags = (boolean[]) resultMgr.get("flags");

        for (int ix = 0; ix < sizeX; ix++) {
            for (int iy = 0; iy < sizeY; iy++) {
                // Flags are stored row by row. For sizeX = 4, pixel (ix=1, iy=2) is flag 2*4+1 =
                // 9.
                if (flags[iy * sizeX + ix]) {
                    final double xProj = x0 + ix * pixelSize;
                    final double yProj = y0 + iy * pixelSize;
                    // Local z = 0 puts each sample back on the polygon's plane in global
                    // coordinates.
                    final IRvSpatialIndexingRecord.SimpleCoord3D record = new IRvSpatialIndexingRecord.SimpleCoord3D (
                            cartesianPerfect.getGlobalX(xProj, yProj, 0),
                            cartesianPerfect.getGlobalY(xProj, yProj, 0),
                            cartesianPerfect.getGlobalZ(xProj, yProj, 0));
                    addPoint (record);
                    // Counts sampled pixels, not distinct cells, so a cell reached by several
                    // pixels is counted several times.
                    nbVoxelsCreatedOrUpdated++;
                }
            }
        }

        return nbVoxelsCreatedOrUpdated;
    }

    /**
     * Ajoute les points des voxels intersectant le mesh en rasterisant ses polygones
     *
     * @return int - Nb of voxels created or updated
     */
    public int addMesh (final RvPrimIndexedMesh prim, final int nbVoxelsCreatedOrUpdatedSoFar) {

        // Vertices are moved into the data system only when the primitive has a non-identity
        // transform. Otherwise the primitive's local array is used directly and is not modified.
        final Points.Point3d[] coordsInDataSys;
        final Matrices.Mat4d mat = prim.getTransformMatrix();
        final Matrices.Mat4d identity = RvMatrixTransformation.getIdentity4d();
        if(mat != null && !mat.equals(identity)) {
            final int nbPts = prim.tabVerticesLocal.length;
            final Points.Point3d[] tmpCoords = new Points.Point3d[nbPts];
            for( int i=0; i<nbPts; i++) {
                final Points.Point3d P = new Points.Point3d(prim.tabVerticesLocal[i]);
                mat.transform(P);
                tmpCoords[i] = P;
            }
            coordsInDataSys = tmpCoords;
        }
        else
            coordsInDataSys = prim.tabVerticesLocal;

        // The running total is threaded through recursive calls on triangulated faces, which is
        // why the caller's count is the starting value.
        int nbVoxelsCreatedOrUpdated = nbVoxelsCreatedOrUpdatedSoFar;
        for (final RvIndexedGroup group : prim.indexedGroups) {
            if (RvUtil.isNullOrEmpty(group.faces))
                continue;

            for (final RvIndexedFace face : group.faces) {
                //  Ajout des points des voxels concernes dans la grille, apres triangulation si le polygone n'est pas convexe
                final List<Points.Point3d> polygon = new ArrayList<>();
                for (final int index : face.vertexIndices)
                    polygon.add(coordsInDataSys[index]);
                // Convex faces are rasterized directly. Other faces are triangulated into a new
                // mesh, and this method recurses on it.
                if (RvAlgoPolygon.isConvex(polygon))
                    nbVoxelsCreatedOrUpdated += addConvexPolygon (polygon);
                else {
                    final RvPrimIndexedMesh triangulatedPoly = RvGeometryManager.toPrimIndexedMesh(polygon, null, "", null, null);
                    if (triangulatedPoly != null)
                        nbVoxelsCreatedOrUpdated = addMesh(triangulatedPoly, nbVoxelsCreatedOrUpdated);
                }
            }
        }

        return nbVoxelsCreatedOrUpdated;
    }

    /**
     * Calcule le poids des cellules non vides de la grille, c-a-d le nb de points qu'elles contiennent et ceux de leurs voisinages
     *
     * @param halfStencilSize Number of neighbor voxels in direction ( x / -x / y / -y / z / -z )</br>
     *                        (2 * halfStencilSize + 1)^3 voxels are considered while Stencil = (2 * halfStencilSize + 1)^3 - 1
     *                        Exemple : halfStencilSize=1 pour 27 voxels consideres
     */
    public void compileCellWeights (int halfStencilSize) {
        // Example: halfStencilSize = 1 gives size 3 and a full capacity of 27 cells, the centre
        // cell included.
        int size = 1+ (halfStencilSize<<1);
        int voxelFullCapacity = size*size*size;
        for (final Map.Entry<String, IRvVoxel> entry : m_cellManager.entrySet() ) {
            final IRvVoxel cell = entry.getValue();
            // Null and empty cells get no weight.
            if (cell == null || cell.nbPointsInside() <= 0)
                continue;

            int nbNeighborVoxels = 0;
            // The cell's own points are counted along with those of its neighbours.
            int nbNeighborPoints = cell.nbPointsInside();

            // The list excludes the cell itself and empty cells. It comes from the octree once
            // compile has run, and from a map scan before that.
            final List<IRvVoxel> neighbors = getNeighborVoxels(cell, halfStencilSize);
            if (neighbors != null) {
                nbNeighborVoxels += neighbors.size();
                for (final IRvVoxel voxel : neighbors)
                    nbNeighborPoints += voxel.nbPointsInside();
            }

            // An existing user data value is kept, so running this again with another stencil does
            // not replace earlier weights.
            if(cell.getUserData() == null)
                cell.setUserData(new CellWeight(nbNeighborVoxels, nbNeighborPoints, voxelFullCapacity));
        }
    }

    private Set<IRvVoxel> getOctreeNeighborVoxels (double x, double y, double z, int halfStencilSize) {
        // Without an octree, null is returned, and callers then use their map-scanning path.
        if(!hasOctree ())
            return null;

        final RvBoundingBox BB = new RvBoundingBox();
        final double voxelSize = getVoxelSize();
        // Example: halfStencilSize = 1 with 5 cm cells gives a 0.15 cube, extending 0.075 on each
        // side of the given point.
        final double totalSize = (1+(halfStencilSize<<1)) * voxelSize;
        final double hs = 0.5 * totalSize;
        BB.add( x-hs, y-hs, z-hs);
        BB.add( x+hs, y+hs, z+hs);
        return getOctreeNeighborVoxels (BB);
    }

    private Set<IRvVoxel> getOctreeNeighborVoxels (RvBoundingBox BB) {
        // A missing octree or an invalid box gives null, not an empty set.
        if(!hasOctree () || !RvBoundingBox.isValid(BB))
            return null;

        final Set<IRvVoxel> voxels = new HashSet<>();

        // TODO RvVoxelGrid - avoid box and container creation
        final RvGenericBoxItem box = RvGenericBoxItem.createBox(BB, m_project);
        final RegionContainer cont = new ClippingContainer(box);

        // The leaf search may return leaves that only possibly intersect the box. The voxels
        // collected can therefore lie slightly beyond it, and callers filter by distance or
        // content.
        final Set<RvOctreeNode> nodeList = getLeafNodesPossiblyIntersectingVolumes(Arrays.asList(cont), 0);
        for(final RvOctreeNode node : nodeList) {
            // Leaves that are not voxel nodes, or that have no voxel map, add nothing.
            if(!(node instanceof final RvVoxelOctreeNode voxelNode))
                continue;
            final Map<String, IRvVoxel> voxelMap = voxelNode.getVoxelMap();
            if(voxelMap == null)
                continue;
            for (final Map.Entry<String, IRvVoxel> entry : voxelMap.entrySet() ) {
                final IRvVoxel voxel = entry.getValue();
                if (voxel != null)
                    voxels.add(voxel);
            }
        }

        return voxels;
    }

    /**
     * Applique getNeighborVoxels(fromHere, 1) et garde le voisin direct dans chaque direction (x / -x / y / -y / z / -z) si un tel voisin existe.
     * Retourne null si la cellule n'a aucun voisin non vide.
     *
     * @param fromHere IRvVoxel
     *
     *  @return Map[ key indice de direction
     *               value Cellule voisine dans cette direction]
     *
     */
    public Map<Integer, IRvVoxel> getSiblings(IRvVoxel fromHere) {
        // Uses a half stencil of 1. Null is returned only when no non-empty neighbour exists.
        final List<IRvVoxel> neighbors = getNeighborVoxels(fromHere, 1);
        if (RvUtil.isNullOrEmpty(neighbors))
            return null;

        final Map<Integer, IRvVoxel> mapNeighbors = new HashMap<> ();

        final Points.Point3d C = fromHere.getCenter();
        for (final IRvVoxel neighbor : neighbors) {
            // The centre cell is excluded explicitly as well, in case the neighbour source returns
            // it.
            if (neighbor == fromHere)
                continue;

            final Points.Point3d neighborC = neighbor.getCenter();
            final double dx = neighborC.x - C.x;
            final double dy = neighborC.y - C.y;
            final double dz = neighborC.z - C.z;
            // Each axis counts as offset only when its centre difference exceeds the algorithm
            // epsilon, which absorbs floating-point noise between aligned centres.
            final boolean hasOffsetX = Math.abs(dx) > RvAlgoSettings.EPSILON;
            final boolean hasOffsetY = Math.abs(dy) > RvAlgoSettings.EPSILON;
            final boolean hasOffsetZ = Math.abs(dz) > RvAlgoSettings.EPSILON;
            // Only face neighbours are kept. Edge and corner neighbours differ along two or three
            // axes and are skipped.
            final int nbEcart = (hasOffsetX ? 1 : 0) + (hasOffsetY ? 1 : 0) + (hasOffsetZ ? 1 : 0);
            if (nbEcart != 1)
                continue;

            // The direction keys are 0/1 for +x/-x, 2/3 for +y/-y and 4/5 for +z/-z.
            // test to ensure this is the closest neighbor
            if(hasOffsetX && Math.abs(dx) < 1.1 * getVoxelSize())
                mapNeighbors.put (dx > 0 ? 0 : 1, neighbor);
            else if(hasOffsetY && Math.abs(dy) < 1.1 * getVoxelSize())
                mapNeighbors.put (dy > 0 ? 2 : 3, neighbor);
            else if(hasOffsetZ && Math.abs(dz) < 1.1 * getVoxelSize())
                mapNeighbors.put (dz > 0 ? 4 : 5, neighbor);
        }
        // The map can be empty but not null when neighbours exist only along diagonals.
        return mapNeighbors;
    }

    List<IRvVoxel> getNeighborVoxels (final IRvVoxel fromHere, int halfStencilSize) {
        // A null start cell returns null, not an empty list.
        if(fromHere == null)
            return null;

        //  Ajout des points des voxels non vides voisins du voxel donne
        final List<IRvVoxel> concernedNeighbors = new ArrayList<>();
        final Consumer<IRvVoxel> whatToDoOnNeighbors = cell -> {
            // Empty cells and the start cell are dropped here, because the octree path passes
            // every voxel found in the box.
            if (cell.nbPointsInside() > 0 && cell != fromHere)
                concernedNeighbors.add(cell);
        };
        forAllNeighbors(fromHere, whatToDoOnNeighbors, halfStencilSize);

        return concernedNeighbors;
    }

    private void forAllNeighbors(@NotNull final IRvVoxel fromHere, @NotNull final Consumer<IRvVoxel> whatToDoOnNeighbors, final int neighborRange) {
        // Integer cell indices of the start cell. The map path shifts them to build neighbour
        // keys.
        final int[] pivotIndices = fromHere.getPivotIndices();	// indices de la cellule consideree dans la grille
        String cellKey;
        IRvVoxel cell;

        if(!hasOctree()) {
            // Visits up to (2r+1)^3 - 1 keys. For r = 1 that is 26. Missing keys are skipped.
            for (int dx = -neighborRange; dx <= neighborRange; dx++)
                for (int dy = -neighborRange; dy <= neighborRange; dy++)
                    for (int dz = -neighborRange; dz <= neighborRange; dz++) {
                        if (dx != 0 || dy != 0 || dz != 0) {
                            cellKey = IRvVoxel.getCellKey(pivotIndices[0] + dx, pivotIndices[1] + dy, pivotIndices[2] + dz);
                            cell = m_cellManager.get(cellKey);
                            if (cell != null)
                                whatToDoOnNeighbors.accept(cell);
                        }
                    }
            return;
        }
        //  TODO
        //  Si un voxel est deja dans la grille via un voxel adjacent via un autre octant, 1) ajouter ce voxel et 2) continuer le processus
        final Points.Point3d C = fromHere.getCenter();
        // After compile, neighbours come from a box query centred on the cell centre. If that
        // query returns null, no neighbour is visited.
        final Set<IRvVoxel> voxels = getOctreeNeighborVoxels (C.x, C.y, C.z, neighborRange);
        if(voxels != null){
            for (final IRvVoxel voxel : voxels) {
                if (voxel == fromHere)
                    continue;

                whatToDoOnNeighbors.accept(voxel);
            }
            return;
        }
    }

    /**
     * Retourne les voisins non encore visités et non vides du voxel donne qui vérifient un critere ajustable.
     * Tous les voisins non encore visités deviennent visités.
     *
     * @param fromHere - cellule de départ
     *
     * @param conditionOnVoxel - condition à vérifier - test sur les voisins
     *
     * @param processedCellManager - cellules déjà visitées
     *
     *  @return la liste des voisins retenus
     */
    List<IRvVoxel> connectToUnvisitedNeighbors(final IRvVoxel fromHere, @Nullable final Predicate<IRvVoxel> conditionOnVoxel, @NotNull final Map<String, IRvVoxel> processedCellManager) {
        // A null start cell returns null.
        if (fromHere == null)
            return null;

        // Growth looks two cells out in each direction, so up to 5^3 - 1 = 124 cells are examined
        // per call.
        final int step = 2; // TODO remove this hard-coded value - step used to lunch growth, not the same as range to determine neighbors
        //  Ajout des points des voxels non vides voisins du voxel donne
        final List<IRvVoxel> concernedNeighbors = new ArrayList<>();
        final Consumer<IRvVoxel> whatToDoOnNeighbors = cell -> {
            final String cellKey = cell.getId();
            // Cells already in the visited map are ignored whatever their content.
            final boolean bIsAlreadyProcessed = processedCellManager.get(cellKey) != null;
            if (bIsAlreadyProcessed)
                return;
            
            // A null condition accepts every non-empty cell.
            if (cell.nbPointsInside() > 0 &&
                    (conditionOnVoxel == null || conditionOnVoxel.test(cell)))
                concernedNeighbors.add(cell);

            // The processed voxel is now visited even if it is not connected to the form coming from the pivot cell
            processedCellManager.put(cellKey, cell);		// TODO check if this put is still needed to avoid returning to process this cell (?).
        };
        forAllNeighbors(fromHere, whatToDoOnNeighbors, step);

        return concernedNeighbors;
    }

    /**
     * Detects the set of voxels veryfying the given conditionOnVoxel, in the same form of the input pivotCell.
     * To do so, it applies a region growth on cells verifying the given conditionOnVoxel.
     * To disable conditionOnVoxel and its verification, set it to null
     *
     * @param pivotCell to start the detection from
     * @param conditionOnVoxel the predicate that should be fulfilled by the returned voxels - set to null to ignore
     * @param cancellationFlag a flag used to stop that function before its natural end of execution
     * @return List<IRvVoxel> - cells detected
     */
    public List<IRvVoxel> detectFormCells(IRvVoxel pivotCell, @Nullable Predicate<IRvVoxel> conditionOnVoxel, final @NotNull AtomicBoolean cancellationFlag) {
        // The region growth object owns the growth state. This method only relays its progress and
        // returns its cells.
        final RvVoxelRegionGrowthResult processMgr = new RvVoxelRegionGrowthResult(this, pivotCell);
        final IRvAlgoListener algoListener = new IRvAlgoListener() {
            @Override
            public void onEvent(@NotNull RvAlgoEvent event) {
                // Only ON_GOING events are re-fired to this grid's listeners. Other event types
                // are dropped.
                switch (event.type()) {
                    case ON_GOING ->
                            RvVoxelGrid.this.fireEvent(event);
                }
            }
        };
        processMgr.addListener(algoListener);

        // The cancellation flag is handed to the growth, which may stop early and return the cells
        // gathered so far.
        processMgr.doRegionGrowth(-1, conditionOnVoxel, cancellationFlag);

        return processMgr.getCells();
    }

    //	Get the list of voxels which are the closest neighbors of a given point.
    public List<IRvVoxel> getNeighborCells(double x, double y, double z, RvProject destProject, double neighborRadius) {
        // The destination project is not used. The result is exactly getNonEmptyCells with the
        // radius as the search distance.
        return getNonEmptyCells (x,y,z, neighborRadius);
    }

    public static List<IRvSpatialIndexingRecord> getNeighborsUsingRegionGrowth (final @NotNull Points.Point3d pivotInDestProject,
                                                                                final RvProject destProject, final int voxelClassId,
                                                                                final double voxelSize, final List<IRvSpatialIndexingRecord> pointSet,
                                                                                final int nbNeighborsToReach) {
        // Create and compile voxelGrid in destProject
        final RvVoxelGrid grid = new RvVoxelGrid (voxelClassId, voxelSize, pointSet, destProject);
        // compile builds the octree, so the pivot search and the region growth below use octree
        // box queries.
        grid.compile();

        // Find the pivot cell
        // TODO use voxel search by local rings
        final double neighborRange = 5 * voxelSize;
        final IRvVoxel pivotCellInDestProject = grid.getClosestNonEmptyCell(pivotInDestProject, neighborRange);
        if(pivotCellInDestProject == null) {
            Rvlog.logger.error("No pivot cell found!");
            return null;
        }

        // Search neighbors points
        RvVoxelRegionGrowthResult regionGrowthResult = new RvVoxelRegionGrowthResult(grid, pivotCellInDestProject);
        // The same target count is passed as both arguments of the growth call.
        return regionGrowthResult.startGrowingAndGetNeighbors(nbNeighborsToReach, nbNeighborsToReach);
    }

    //	Get the list of non empty voxels which are the closest neighbors of a given point
    public List<IRvVoxel> getNonEmptyCells(double x, double y, double z, double searchDistanceMax) {
        //  Recherche des voxels non vides adjacents au point
        final List<IRvVoxel> cellSearchList = new ArrayList<>();
        // The distance is converted to whole cells, rounding down, with a floor of 1. Example:
        // 0.12 with 5 cm cells gives 2, so 5^3 = 125 positions are probed, the centre cell
        // included.
        int nbCellsSearchMax = (int) (searchDistanceMax / m_cellSize);
        if(nbCellsSearchMax == 0)
            nbCellsSearchMax = 1;

        if(!hasOctree ()) {
            for (int ix=-nbCellsSearchMax;ix<=nbCellsSearchMax;ix++)
                for (int iy=-nbCellsSearchMax;iy<=nbCellsSearchMax;iy++)
                    for (int iz=-nbCellsSearchMax;iz<=nbCellsSearchMax;iz++) {
                        // Probing shifts the point itself by whole cells and re-derives the key,
                        // so the centre cell is the one containing the point.
                        final String cellKey = IRvVoxel.getCellKeyContainingPoint (
                                x + ix * m_cellSize,
                                y + iy * m_cellSize,
                                z + iz * m_cellSize, m_cellSize);
                        final IRvVoxel cell = m_cellManager.get(cellKey);
                        if (cell != null && cell.nbPointsInside() > 0)
                            cellSearchList.add(cell);
                    }
            return cellSearchList;
        }

        // After compile, the box has edge (2n+1) cells around the point. Empty voxels in it are
        // filtered out below.
        final Set<IRvVoxel> voxels = getOctreeNeighborVoxels (x, y, z, nbCellsSearchMax);
        if(voxels != null){
            for (final IRvVoxel voxel : voxels) {
                if (voxel.nbPointsInside() > 0)
                    cellSearchList.add(voxel);
            }
        }

        return cellSearchList;
    }

    @Nullable
    public IRvVoxel getClosestNonEmptyCell(@NotNull Point3 pivot, double searchDistanceMax) {
        return getClosestNonEmptyCell(pivot.xd(), pivot.yd(), pivot.zd(), searchDistanceMax);
    }

    @Nullable
    public IRvVoxel getClosestNonEmptyCell(double x, double y, double z, double searchDistanceMax) {
        // Returns null when no non-empty cell lies in the search range.
        IRvVoxel closestCell = null;
        double closestDistance = Double.POSITIVE_INFINITY;

        final List<IRvVoxel> cellSearchList = getNonEmptyCells(x, y, z, searchDistanceMax);
        for(final IRvVoxel cell : cellSearchList) {
            final Points.Point3d cellCenter = cell.getCenter();
            final double d = RvUtilGeom.distance(cellCenter.x,  cellCenter.y, cellCenter.z, x, y, z);
            // Distances are measured to cell centres. The strict comparison keeps the first cell
            // found when two are equally close.
            if(d < closestDistance) {
                closestDistance = d;
                closestCell = cell;
            }
        }

        return closestCell;
    }

    /**
     * Retourne la cellule en fonction des coordonnees d'un point donne
     *
     * @return IRvVoxel
     */
    public IRvVoxel getCell(double x, double y, double z) {
        // Returns null for a point whose cell holds no points yet.
        final String cellKey = IRvVoxel.getCellKeyContainingPoint(x,y,z, m_cellSize);
        return m_cellManager.get(cellKey);
    }

    public boolean identifyDistinctForms() {
        //  Algo qui groupe les voxels en formes 3D : propagation de id d'une cellule a une autre si deux cellules sont adjacentes

        m_distinctForms = new HashMap<>();
        // Holds every form created during the scan. Forms absorbed by a merge are set to null so
        // that they are not copied out at the end.
        final Map<Integer, RvVoxelForm> distinctFormsTmp = new HashMap<>();
        final List<Integer> foundFormIds = new ArrayList<> ();

        int formCtr = 1;
        // An empty grid has no minimum corner and returns false.
        final double[] pivot = m_BB.minDA();
        if (pivot == null)
            return false;

        // The scan starts at the cell containing the bounding-box minimum, so every cell index is
        // relative to it.
        final int[] minPivotIndices = IRvVoxel.getCellPivotIndicesContainingPoint(pivot[0], pivot[1], pivot[2], m_cellSize);
        final int ix0 = minPivotIndices[0];
        final int iy0 = minPivotIndices[1];
        final int iz0 = minPivotIndices[2];
        final double[] max = m_BB.maxDA();
        if (max == null)
            return false;

        // Cell counts span the whole bounding box; for example, x from 0.02 to 0.13 with 5 cm
        // cells gives indices 0 to 2, so 3 columns, and scan time grows with box volume, not with
        // the number of voxels.
        final int[] maxPivotIndices = IRvVoxel.getCellPivotIndicesContainingPoint(max[0], max[1], max[2], m_cellSize);
        final int nbCellsX = maxPivotIndices[0] - ix0 + 1;
        final int nbCellsY = maxPivotIndices[1] - iy0 + 1;
        final int nbCellsZ = maxPivotIndices[2] - iz0 + 1;
        // The ix, then iy, then iz loop order must match localSearchWindow, which looks only at
        // cells visited earlier in this order.
        for (int ix = 0; ix < nbCellsX; ix++)
            for (int iy = 0; iy < nbCellsY; iy++)
                for (int iz = 0; iz < nbCellsZ; iz++) {

                    final String cellKey = IRvVoxel.getCellKey(ix0 + ix, iy0 + iy, iz0 + iz);
                    final IRvVoxel searchCell = m_cellManager.get(cellKey);
                    if (searchCell == null || !searchCell.hasPoints())
                        continue;

                    // The list is reused per cell. It holds the distinct form ids of
                    // already-labelled neighbours, in the order of the window offsets.
                    foundFormIds.clear();

                    //  Recherche des formes deja identifiees parmi les voxels non vides adjacents au point
                    for (final Points.Point3i offset : localSearchWindow) {
                        final String cellKey2 = IRvVoxel.getCellKey(ix0 + ix + offset.x, iy0 + iy + offset.y, iz0 + iz + offset.z);
                        final IRvVoxel searchCell2 = m_cellManager.get(cellKey2);
                        if (searchCell2 != null && searchCell2.hasPoints()) {
                            // Uses contains on a short list. There are at most 13 neighbours, so a
                            // linear check is enough.
                            if (!foundFormIds.contains(searchCell2.getFormId()))
                                foundFormIds.add(searchCell2.getFormId());
                        }
                    }

                    //  Au moins une forme trouvee : on completera la premiere forme
                    if (!foundFormIds.isEmpty()) {

                        // The first id found becomes the surviving form, and every other form
                        // touching this cell is folded into it.
                        final int formId = foundFormIds.get(0);

                        //  Aucune modification si pas de forme deja identifiee
                        final RvVoxelForm form = distinctFormsTmp.get(formId);
                        // The cell joins a form only when the first id still has a live form in
                        // the temporary map.
                        if (form != null) {
                            //  Plusieurs formes trouvees : fusion
                            if (foundFormIds.size() > 1) {
                                for (final int id : foundFormIds) {
                                    if (id != formId) {
                                        final RvVoxelForm form2 = distinctFormsTmp.get(id);
                                        if (form2 != null) {
                                            final List<IRvVoxel> formCells2 = form2.getCells();
                                            for (final IRvVoxel cell2 : formCells2)
                                                cell2.setFormId(formId);
                                            form.addCells(formCells2);
                                            // A null entry records that this id was merged. The
                                            // final copy loop skips null entries.
                                            distinctFormsTmp.put(id, null);
                                        }
                                    }
                                }
                            }

                            //  Completion de la forme principale
                            form.addCell(searchCell);
                            searchCell.setFormId(formId);
                        }
                    }
                    //  Aucune forme trouvee : creation d'une nouvelle forme avec la cellule courante
                    else {
                        // No labelled neighbour, so the cell starts a new form. Example: the very
                        // first non-empty cell scanned gets id 1.
                        final RvVoxelForm form = new RvVoxelForm(this);
                        distinctFormsTmp.put(formCtr, form);
                        form.addCell(searchCell);
                        searchCell.setFormId(formCtr++);
                    }
                }

        //  Mise a jour de la liste finale des formes distinctes
        for (final Map.Entry<Integer, RvVoxelForm> entry : distinctFormsTmp.entrySet() ) {
            // Only forms that still exist and are not empty reach the public map. The surviving
            // ids can therefore have gaps.
            final int formId = entry.getKey();
            final RvVoxelForm form = entry.getValue();
            if (form != null && !form.getCells().isEmpty())
                m_distinctForms.put(formId, form);
        }

        return true;
    }

    public RvDEItem getRepresentation (final RvProject project) {
        // The project argument is not used. The mesh is built from this grid and its cells.
        return IRvVoxel.getRepresentation (this, m_cellManager);
    }

    /**
     * Builds one mesh with three groups: cells within tolerance in green, outer-limit cells in
     * blue, and deviant cells coloured from yellow to red by distance. Each cell is classified by
     * its user data.
     */
    public RvPrimIndexedMesh getDeviationAnalysisMesh(final Matrices.Mat4d matFromDataToInner, final double deviationTolerance, final double deviationLimit) {
        final boolean bTransparent = false;

        final RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
        prim.indexedGroups            = new ArrayList<>();

        final RvIndexedGroup indexedGroupDeviant = new RvIndexedGroup("Deviant");
        prim.indexedGroups.add(indexedGroupDeviant);

        final RvIndexedGroup indexedGroupOuterLimit = new RvIndexedGroup("OuterLimit");
        prim.indexedGroups.add(indexedGroupOuterLimit);

        final RvIndexedGroup indexedGroupUnderTolerance = new RvIndexedGroup("UnderTolerance");
        prim.indexedGroups.add(indexedGroupUnderTolerance);

        prim.appearanceInfo = new HashMap<>();

        final RvAppearanceDescriptor appDescUnderTolerance = new RvAppearanceDescriptor();
        appDescUnderTolerance.setName("UnderTolerance");
        appDescUnderTolerance.setPolygonAttributes(false, PolygonAttributes.CULL_BACK, PolygonAttributes.POLYGON_FILL);
        if (bTransparent)
            appDescUnderTolerance.setTransparencyAttributes(0.7f);
        appDescUnderTolerance.setDiffuseColor (0f, 1f, 0f);
        appDescUnderTolerance.setAmbientColor (0f, 0f, 0f);
        appDescUnderTolerance.setSpecularColor(0.5f, 0.5f, 0.5f);
        prim.appearanceInfo.put("UnderTolerance", appDescUnderTolerance);

        final RvAppearanceDescriptor appDescOuterLimit = new RvAppearanceDescriptor();
        appDescOuterLimit.setName("OuterLimit");
        appDescOuterLimit.setPolygonAttributes(false, PolygonAttributes.CULL_BACK, PolygonAttributes.POLYGON_FILL);
        if (bTransparent)
            appDescOuterLimit.setTransparencyAttributes(0.7f);
        appDescOuterLimit.setDiffuseColor (0f, 0f, 1f);
        appDescOuterLimit.setAmbientColor (0f, 0f, 0f);
        appDescOuterLimit.setSpecularColor(0.5f, 0.5f, 0.5f);
        prim.appearanceInfo.put("OuterLimit", appDescOuterLimit);

        // Deviant distances are split into 50 colour steps between yellow and red.
        final int n = 50;   // Number of intermediate colors
        final float[] rgbDeviantStart   = { 1,1,0 };
        final float[] rgbDeviantEnd     = { 1,0,0 };
        final float[] rgbDelta = new float[3];
        for(int i=0; i<3; i++)
            rgbDelta[i] = rgbDeviantEnd[i] - rgbDeviantStart[i];
        final float[] rgbStep = new float[3];
        for(int i=0; i<3; i++)
            rgbStep[i] = rgbDelta[i] / n;
        // Width of the band between tolerance and limit that maps onto the 50 steps.
        final double deviantRange = deviationLimit - deviationTolerance;

        final RvAppearanceDescriptor appDescDeviant = new RvAppearanceDescriptor();
        appDescDeviant.setName("Deviant");
        appDescDeviant.setPolygonAttributes(false, PolygonAttributes.CULL_BACK, PolygonAttributes.POLYGON_FILL);
        if (bTransparent)
            appDescDeviant.setTransparencyAttributes(0.7f);
        appDescDeviant.setDiffuseColor (1f, 0f, 0f);
        appDescDeviant.setAmbientColor (0f, 0f, 0f);
        appDescDeviant.setSpecularColor(0.5f, 0.5f, 0.5f);
        prim.appearanceInfo.put("Deviant", appDescDeviant);

        final List<Points.Point3d> vertices = new ArrayList<> ();
        for (final Map.Entry<String, IRvVoxel> entry : m_cellManager.entrySet() ) {
            final IRvVoxel cell = entry.getValue();
            if(cell == null)
                continue;

            // Each cell's user data must be null or an RvConfigurationManager. Any other value,
            // such as the CellWeight set by compileCellWeights, fails this cast.
            final RvConfigurationManager mgr = (RvConfigurationManager) cell.getUserData();
            if(mgr == null)
                continue;
            final String status = (String) mgr.getConfigurationItem("status");
            if(status == null)
                continue;

            RvIndexedGroup relatedGroup = null;
            String materialName = null;
            final float[] rgb = new float[3];

            // A status other than the three known ones leaves the group null, so that cell is
            // skipped.
            switch (status) {
                case "UnderTolerance" -> {
                    relatedGroup = indexedGroupUnderTolerance;
                    materialName = "UnderTolerance";
                }
                case "Deviant" -> {
                    relatedGroup = indexedGroupDeviant;
                    final double d = mgr.containsConfigurationItem("distanceToPointCloud") ? (double) mgr.getConfigurationItem("distanceToPointCloud"): -1.0;
                    if (d != -1.0) {
                        // Example: tolerance 0.01, limit 0.05 and distance 0.03 give ratio 0.5 and
                        // step 25. The colour is then (1, 1 - 25 * 0.02, 0) = (1, 0.5, 0), stored
                        // as material Deviant25.
                        double deviantRatio = (d - deviationTolerance) / deviantRange;
                        if (deviantRatio < 0) deviantRatio = 0;
                        if (deviantRatio > 1) deviantRatio = 1;
                        int ind = (int) (deviantRatio * n);
                        // A distance at or beyond the limit gives ratio 1 and step 50, which is
                        // clamped to the last valid step, 49.
                        if (ind >= n) ind = n-1;
                        materialName = "Deviant" + ind;
                        // One material is created per step actually used and is shared by every
                        // cell at that step.
                        if (!prim.appearanceInfo.containsKey(materialName)) {
                            final RvAppearanceDescriptor appDesc = new RvAppearanceDescriptor();
                            appDesc.setName(materialName);
                            appDesc.setPolygonAttributes(false, PolygonAttributes.CULL_BACK, PolygonAttributes.POLYGON_FILL);
                            appDesc.setTransparencyAttributes(0.7f);

                            for (int i=0;i<3;i++) {
                                rgb[i] = rgbDeviantStart[i] + ind*rgbStep[i];
                                if(rgb[i] < 0)
                                    rgb[i] = 0;
                                if(rgb[i] > 1)
                                    rgb[i] = 1;
                            }
                            appDesc.setDiffuseColor (rgb[0], rgb[1], rgb[2]);
                            appDesc.setAmbientColor (0f, 0f, 0f);
                            appDesc.setSpecularColor(0.5f, 0.5f, 0.5f);
                            prim.appearanceInfo.put(materialName, appDesc);
                        }
                    }
                    else
                        materialName = "Deviant";
                }
                case "OuterLimit" -> {
                    relatedGroup = indexedGroupOuterLimit;
                    materialName = "OuterLimit";
                }
            }
            if(relatedGroup == null)
                continue;
            // Every cell appends its vertices to the same shared list, and the faces index into
            // it. The vertex array is therefore set only once, after the loop.
            cell.addMyGeometryToPrimIndexedMesh(relatedGroup, vertices, materialName, false, matFromDataToInner, this);
        }

        //  Setting of tabVertices at the end
        prim.tabVerticesLocal = !RvUtil.isNullOrEmpty(vertices) ? vertices.toArray(new Points.Point3d[vertices.size()]) : null;

        return prim;
    }

    @Override
    public void cleanBufferedData() {

    }

    @Override
    public String acquisitionKey() {
        // Always null for this grid.
        return null;
    }

    @Override
    public boolean isVisitingModeAvailable() {
        return false;
    }

    @Override
    public RvPointCloudOctree getOctree() {
        // Always null here. The voxel octree of this grid is reached through getRoot instead.
        return null;
    }

    @Override
    public List<IRvSpatialIndexingRecord> getSpatialIndexingRecords(final @NotNull RvPointSearchParameters params) {

        final List<RegionContainer> insideTheseVolumes = params.getIsolationVolumes();
        final List<RegionContainer> outsideTheseVolumes = params.getExclusionVolumes();
        final int granularity = params.getGranularity();

        // Without isolation volumes, null is returned rather than every point.
        if (RvUtil.isNullOrEmpty(insideTheseVolumes))
            return null;

        // Every volume corner is converted from its item's project into this project's data
        // system, so the search box and the cells share one coordinate system.
        final IRvProject myProject = getRelatedProject();

        final RvBoundingBox volumeBBinMyDataSystem = new RvBoundingBox();
        for (final RegionContainer volume : insideTheseVolumes) {

            final RvDEItem item = volume.getItem();
            if (item == null)
                continue;

            final RvBoundingBox itemBBInItemDataSys = item.getBoundingBox();
            if (!RvBoundingBox.isValid(itemBBInItemDataSys))
                continue;

            // All eight corners are converted, so the resulting box stays axis-aligned and
            // encloses a rotated volume.
            final Points.Point3f[] cornersInItemDataSys = itemBBInItemDataSys.getCorners();
            for (final Points.Point3f PinItemDataSys : cornersInItemDataSys) {
                final Points.Point3d PinCommonSys = IRvProject.data2Common(PinItemDataSys, item.getRelatedProject());
                final Points.Point3d PinMyProjectDataSys = IRvProject.common2Data(PinCommonSys, myProject);
                volumeBBinMyDataSystem.add(PinMyProjectDataSys);
            }
        }
        // Null is returned when no volume has a valid item box.
        if (!RvBoundingBox.isValid(volumeBBinMyDataSystem))
            return null;

        final List<IRvSpatialIndexingRecord> recordsInside = new ArrayList<>();
        if(!hasOctree ()) {
            final float[] BBminInMyDataSystem = volumeBBinMyDataSystem.minFA();
            final float[] BBmaxInMyDataSystem = volumeBBinMyDataSystem.maxFA();
            // The cell range covering the search box is scanned. For a box from 0.02 to 0.13 with
            // 5 cm cells, that is indices 0 to 2 on the axis.
            final int[] minPivotIndices = IRvVoxel.getCellPivotIndicesContainingPoint(BBminInMyDataSystem[0], BBminInMyDataSystem[1], BBminInMyDataSystem[2], m_cellSize);
            final int[] maxPivotIndices = IRvVoxel.getCellPivotIndicesContainingPoint(BBmaxInMyDataSystem[0], BBmaxInMyDataSystem[1], BBmaxInMyDataSystem[2], m_cellSize);
            final int ix0 = minPivotIndices[0];
            final int iy0 = minPivotIndices[1];
            final int iz0 = minPivotIndices[2];
            final int nbCellsX = maxPivotIndices[0] - minPivotIndices[0] + 1;
            final int nbCellsY = maxPivotIndices[1] - minPivotIndices[1] + 1;
            final int nbCellsZ = maxPivotIndices[2] - minPivotIndices[2] + 1;

            for (int dx=0; dx<nbCellsX; dx++)
                for (int dy=0; dy<nbCellsY; dy++)
                    for (int dz=0; dz<nbCellsZ; dz++) {
                        final String cellKey = IRvVoxel.getCellKey(ix0+dx, iy0+dy, iz0+dz);
                        final IRvVoxel cell = m_cellManager.get(cellKey);
                        if (cell == null)
                            continue;

                        final boolean bHasPoints = cell.hasPoints();
                        if (!bHasPoints)
                            continue;

                        // The voxel itself applies the inside and outside volumes and the
                        // granularity to its own points. This loop only gathers the results.
                        final List<IRvSpatialIndexingRecord> pts = cell.getPointsInsideVolume(insideTheseVolumes, outsideTheseVolumes, granularity, getRelatedProject());
                        if(pts != null && !pts.isEmpty())
                            recordsInside.addAll(pts);
                    }
            return recordsInside;
        }

        // After compile, an octree box query replaces the index scan. An empty list is returned if
        // the query finds nothing.
        final Set<IRvVoxel> voxels = getOctreeNeighborVoxels (volumeBBinMyDataSystem);
        if(voxels != null){
            for (final IRvVoxel voxel : voxels) {
                final boolean bHasPoints = voxel.hasPoints();
                if (!bHasPoints)
                    continue;

                final List<IRvSpatialIndexingRecord> pts = voxel.getPointsInsideVolume(insideTheseVolumes, outsideTheseVolumes, granularity, getRelatedProject());
                if(pts != null && !pts.isEmpty())
                    recordsInside.addAll(pts);
            }
            return recordsInside;
        }

        return recordsInside;
    }

    @Override
    public IRvSpatialIndexingRecord getPickedPoint(final Points.Point3d eye, final Vectors.Vector3d direction, final double distanceToPivotMin, final double distanceToPivotMax, final float neighborhoodRadiusAt1meterRange, final int pickShape, final RvLocator locator, final boolean bOnlyDisplayedNodes, final List<RegionContainer> insideVolumes, final IRvRegion.IntersectMode intersectMode, final List<RegionContainer> outsideVolumes, final Predicate<IRvSpatialIndexingRecord> conditionOnMask, final Predicate<IRvSpatialIndexingRecord> layerPredicate) {
        // Picking is not supported for this grid and always returns null.
        return null;
    }

    public void compile() {
        RvLogger.theBernard.printLn("compile : start");
        final StopWatch stopWatch = new StopWatch();

        // Clearing the root first is required, because setRoot refuses to replace an existing
        // root.
        m_root = null;

        // An empty grid leaves no octree, so queries keep using map scanning.
        if (!RvBoundingBox.isValid(m_BB))
            return;

        final RvBoundingBox squaredBB = new RvBoundingBox();
        final Points.Point3d C = m_BB.center();
        // A voxel centre lies up to half a cell outside the points' box, so one cell is added
        // for the root to hold every voxel.
        final double lengthMax = m_BB.lengthMax() + m_cellSize;
        double sizePowerOfVoxel = m_cellSize;
        m_voxelDepth = 0;
        // The root edge is the cell size doubled until it covers that length; for
        // example, 5 cm cells and a 0.3 m box give 0.4 m after 3 doublings, so the depth is 3.
        while(sizePowerOfVoxel < lengthMax) {
            sizePowerOfVoxel *= 2;
            m_voxelDepth++;
        }
        final double hs = 0.5 * sizePowerOfVoxel;
        squaredBB.add(C.x - hs, C.y - hs, C.z - hs);
        squaredBB.add(C.x + hs, C.y + hs, C.z + hs);
        // The root is a cube centred on the points' box, so its power-of-two edge splits down
        // exactly to cell-sized leaves at m_voxelDepth.
        setRoot(createNode(squaredBB));

        for (Map.Entry<String, IRvVoxel> entry : m_cellManager.entrySet() ) {
            final IRvVoxel cell = entry.getValue();
            if(cell == null)
                continue;

            // Every voxel must be inserted before siblings are computed, because getSiblings now
            // reads neighbours through the octree.
            addVoxelToOctree (cell);
        }

        // Compute siblings of all voxels
        final StopWatch stopWatchSiblings = new StopWatch();
        for (Map.Entry<String, IRvVoxel> entry : m_cellManager.entrySet() ) {
            final IRvVoxel cell = entry.getValue();
            if (cell == null)
                continue;

            // Siblings are cached per cell. They go stale if points are added afterwards, until
            // compile runs again.
            cell.setCompiledSiblings(getSiblings (cell));
        }
        RvLogger.theBernard.printLn("\tsibling computation => TOOK " + stopWatchSiblings.getElapsed() + "ms");

        RvLogger.theBernard.printLn("compile : end => TOOK " + stopWatch.getElapsed() + "ms");
    }

    /**
     * A null action is ignored. Null map entries are skipped.
     */
    public void forAllVoxels(final Consumer<IRvVoxel> whatToDo) {
        if (whatToDo == null)
            return;

        for (Map.Entry<String, IRvVoxel> entry : m_cellManager.entrySet() ) {
            final IRvVoxel cell = entry.getValue();
            if (cell != null)
                whatToDo.accept(cell);
        }
    }

    private void addVoxelToOctree(final IRvVoxel voxel) {
        // Without a root, or with a root whose box is invalid, the voxel is not inserted.
        if(!hasOctree() || !RvBoundingBox.isValid(m_root.getBoundingBox()))
            return;

        final Points.Point3d C = voxel.getCenter();
        // The path lists child indices from the root down to depth m_voxelDepth. Its first entry
        // stands for the root itself and is not used as a child index.
        final List<Integer> path = RvOctreeNode.getPath(C.x, C.y, C.z, m_root.getBoundingBox(), m_voxelDepth);
        if(path == null)
            return;

        RvVoxelOctreeNode currNode = null;
        for(int i=0;i<path.size();i++) {
            if(i==0)
                currNode = m_root;
            else {
                final int childIndex = path.get(i);
                // Intermediate nodes are created only on the first voxel that passes through them,
                // so empty octants never get nodes.
                RvOctreeNode child = currNode.getChild(childIndex);
                if(child == null) {
                    final RvBoundingBox childBB = currNode.getBoundingBoxOctreeOfChild(childIndex);
                    child = createNode(childBB);
                    currNode.setChild((byte)childIndex, child);
                }
                currNode = (RvVoxelOctreeNode) child;

                if(currNode.getDepth() == m_voxelDepth && i != path.size()-1)
                    Rvlog.logger.debug("we may have a slight problem of logic here...");

                // The voxel is attached only at the last node of the path, the one at cell depth.
                if(i == path.size()-1)
                    currNode.addVoxel(voxel);
            }
        }
    }

    @Override
    public RvOctreeNode getRoot() {
        return m_root;
    }

    @Override
    public RvOctreeNode setRoot(final RvOctreeNode root) {
        // Only a first root of the voxel node type is accepted. Any other call throws, so compile
        // must clear m_root before building again.
        if(m_root == null && root instanceof RvVoxelOctreeNode) {
            m_root = (RvVoxelOctreeNode) root;
            m_root.setParent(null);
            m_root.setNodeLocalId((byte) 0);
            m_root.computeNodeID();

            return m_root;
        }
        else
            throw new UnsupportedOperationException("Cannot overwrite an existing root node!");
    }

    @Override
    public void setProject(RvProject project) {
        m_project = project;
    }

    @Override
    public @NotNull Stream<IProperty> getAllPropertiesStream() {
        return Stream.empty();
    }

    @Override
    public String contextDependentType() {
        return null;
    }

    @Override
    public Object invoke(String name, String... params) {
        return null;
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        return null;
    }

    public double cellRadius() {
        // Half the cube diagonal, the largest distance from a centre to a corner. For 5 cm cells
        // it is about 0.0433.
        return 0.5 * RvUtilGeom.SQRT3 * m_cellSize; // cellSize * SQRT3/2
    }

    /**
     * Gives the smallest and largest distance from the point to any part of the grid. The
     * distances are measured to cell centres, then widened by the cell radius on each side, with
     * the lower bound clamped at 0.
     */
    public Points.Point2d distanceRangeTo_raw(final double x, final double y, final double z) {
        double d2min = Double.POSITIVE_INFINITY;
        double d2max = Double.NEGATIVE_INFINITY;
        for (final IRvVoxel voxel : m_cellManager.values()) {
            final double d2 = RvUtilGeom.distanceCarree(x, y, z, voxel.getCenterX(), voxel.getCenterY(), voxel.getCenterZ());
            if(d2 < d2min)
                d2min = d2;
            if(d2 > d2max)
                d2max = d2;
        }

        // With no cells, both extremes remain infinite and null is returned.
        if(d2min != Double.POSITIVE_INFINITY && d2max != Double.NEGATIVE_INFINITY)
            return new Points.Point2d(Math.max(0, Math.sqrt(d2min)-this.cellRadius()), Math.sqrt(d2max)+this.cellRadius());
        else
            return null;
    }

    /**
     * The smallest size this grid can resolve is one cell edge.
     */
    @Override
    public double getTinySize() {
        return getVoxelSize();
    }
}
