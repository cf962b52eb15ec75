/*
 * Models a sphere primitive given by a local diameter and the inherited placement matrix, turns it
 * into a sphere document item, and builds triangulated sphere meshes and direction sets.
 * createDEItem_ maps the local origin and a point half a diameter along local X through the matrix
 * to get an absolute centre and radius. getSphereMesh starts from a normalized icosahedron and
 * splits every triangle into four per recursion level, sharing edge midpoints through a
 * string-keyed cache so neighbouring triangles reuse one vertex. The getOutwardsDirections
 * overloads reuse the resulting unit normals as evenly spread directions, optionally limited to a
 * hemisphere or to a cone around a preferred axis.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvSphereItem;

import rv3D.NotNull;

import tuples.Points.Point3d;
import tuples.Points.Point3i;
import tuples.Vectors.Vector3f;

import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

public class RvPrimSphere extends RvPrimitive {

    /**
     * Diameter in local units; the absolute radius also depends on the transform's scale along
     * local X.
     */
    public double diameter;

    public RvPrimSphere(RvMessageManager mgr) {
        super("SPHERE", mgr);
    }

    @Override
    protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation,
            boolean bTryToOptimize) {
        RvSphereItem item = new RvSphereItem(appState, project);

        // The image of the local origin is the absolute centre.
        Point3d Cabs = new Point3d();
        this.transformMatrix.transform(Cabs);

        Point3d aPointOnTheBaseCircleAbs = new Point3d(0.5d * diameter, 0.0, 0.0);
        this.transformMatrix.transform(aPointOnTheBaseCircleAbs);
        // Radius is measured only along local X, so with a non-uniform scale only that axis
        // counts; diameter 2 under a uniform scale of 3 gives rAbs = 3.
        double rAbs = RvUtilGeom.distance(Cabs, aPointOnTheBaseCircleAbs);

        item.setCenter(Cabs, project, false);
        item.setRadius_DUM(rAbs, false);
        // Without bCompleteCreation the item is returned without doneCreating_DUM.
        if (bCompleteCreation)
            item.doneCreating_DUM(true);

        return item;
    }

    /**
     * Each level multiplies the face count by four and adds one vertex per edge: 20 faces and 12
     * vertices at level 0, 80 and 42 at level 1, 320 and 162 at level 2. A recursionLevel of zero
     * or less returns the plain icosahedron.
     */
    public static RvPrimIndexedMesh getSphereMesh(int recursionLevel, double radius) {
        RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);

        // maps of vertex-pair Vs. index
        RvConfigurationManager middlePointIndexCache = new RvConfigurationManager();

        // create 12 vertices of a icosahedron
        prim.verticesLocal = getVerticesUnitSphereIcosahedron();

        // create 20 triangles of the icosahedron
        List<Point3i> faces = new ArrayList<Point3i>();
        faces.add(new Point3i(0, 11, 5));
        faces.add(new Point3i(0, 5, 1));
        faces.add(new Point3i(0, 1, 7));
        faces.add(new Point3i(0, 7, 10));
        faces.add(new Point3i(0, 10, 11));
        // 5 adjacent faces
        faces.add(new Point3i(1, 5, 9));
        faces.add(new Point3i(5, 11, 4));
        faces.add(new Point3i(11, 10, 2));
        faces.add(new Point3i(10, 7, 6));
        faces.add(new Point3i(7, 1, 8));
        // 5 faces around point 3
        faces.add(new Point3i(3, 9, 4));
        faces.add(new Point3i(3, 4, 2));
        faces.add(new Point3i(3, 2, 6));
        faces.add(new Point3i(3, 6, 8));
        faces.add(new Point3i(3, 8, 9));
        // 5 adjacent faces
        faces.add(new Point3i(4, 9, 5));
        faces.add(new Point3i(2, 4, 11));
        faces.add(new Point3i(6, 2, 10));
        faces.add(new Point3i(8, 6, 7));
        faces.add(new Point3i(9, 8, 1));

        // refine triangles
        for (int i = 0; i < recursionLevel; i++) {
            // Faces are rebuilt into a new list each level, while prim.verticesLocal grows in
            // place so earlier indexes stay valid.
            ArrayList<Point3i> faces2 = new ArrayList<Point3i>();
            for (Point3i tri : faces) {
                // replace triangle by 4 triangles
                int a = UnitSphereMesh_getMiddlePoint(tri.x, tri.y, middlePointIndexCache, prim.verticesLocal);
                int b = UnitSphereMesh_getMiddlePoint(tri.y, tri.z, middlePointIndexCache, prim.verticesLocal);
                int c = UnitSphereMesh_getMiddlePoint(tri.z, tri.x, middlePointIndexCache, prim.verticesLocal);

                faces2.add(new Point3i(tri.x, a, c));
                faces2.add(new Point3i(tri.y, b, a));
                faces2.add(new Point3i(tri.z, c, b));
                faces2.add(new Point3i(a, b, c));
            }
            faces = faces2;
        }

        // done, now add triangles to mesh
        prim.normalsLocal = new ArrayList<Vector3f>();
        // Normals are built after refinement, while every vertex still has unit length, so each
        // vertex is its own outward normal and normal index equals vertex index.
        for (Point3d P : prim.verticesLocal) {
            prim.normalsLocal.add(new Vector3f(P));
        }

        prim.indexedGroups = new ArrayList<RvIndexedGroup>();
        RvIndexedGroup group = new RvIndexedGroup("");
        prim.indexedGroups.add(group);
        for (Point3i tri : faces) {
            RvIndexedFace face = new RvIndexedFace();
            group.addFace(face);
            face.addVertexIndex(tri.x);
            face.addNormalIndex(tri.x);
            face.addVertexIndex(tri.y);
            face.addNormalIndex(tri.y);
            face.addVertexIndex(tri.z);
            face.addNormalIndex(tri.z);
        }

        // Scaling happens after the normals are copied, so normals stay unit length for any
        // radius.
        if (radius != 1.0)
            for (Point3d P : prim.verticesLocal) {
                P.set(radius * P.x, radius * P.y, radius * P.z);
            }

        // getOutwardsDirections reads tabNormalsLocal from the mesh after this call.
        prim.compile();

        return prim;
    }

    public static RvPrimIndexedMesh getUnitSphereMesh(int recursionLevel) {
        return getSphereMesh(recursionLevel, 1.0);
    }

    /**
     * Projects the point onto the unit sphere by dividing by its length; a zero vector would give
     * NaN coordinates.
     */
    private static void UnitSphereMesh_addVertex(double x, double y, double z, List<Point3d> vertices) {
        double length = Math.sqrt(x * x + y * y + z * z);
        vertices.add(new Point3d(x / length, y / length, z / length));
    }

    /**
     * Returns the index of the normalized midpoint of edge p1-p2, appending it to vertices on
     * first request. Ordering the pair makes (11,5) and (5,11) share the key "5#11", so an edge
     * shared by two triangles gets one vertex.
     */
    private static int UnitSphereMesh_getMiddlePoint(int p1, int p2, RvConfigurationManager middlePointIndexCache,
            List<Point3d> vertices) {
        // first check if we have it already
        boolean firstIsSmaller = p1 < p2;
        int smallerIndex = firstIsSmaller ? p1 : p2;
        int greaterIndex = firstIsSmaller ? p2 : p1;
        String key = smallerIndex + "#" + greaterIndex;

        if (middlePointIndexCache.containsConfigurationItem(key)) {
            return (Integer) middlePointIndexCache.getConfigurationItem(key);
        }

        Point3d point1 = vertices.get(p1);
        Point3d point2 = vertices.get(p2);
        Point3d middle = RvUtilGeom.centre(point1, point2);

        // add vertex makes sure point is on unit sphere
        UnitSphereMesh_addVertex(middle.x, middle.y, middle.z, vertices);

        // return index of point in the list
        int middlePointInd = vertices.size() - 1;
        middlePointIndexCache.setConfigurationItem(key, middlePointInd);
        return middlePointInd;
    }

    private static List<Point3d> getVerticesUnitSphereIcosahedron() {
        List<Point3d> verticesLocal = new ArrayList<Point3d>();
        // create 12 vertices of a icosahedron
        double t = (1.0 + Math.sqrt(5.0)) / 2.0;

        UnitSphereMesh_addVertex(-1, t, 0, verticesLocal);
        UnitSphereMesh_addVertex(1, t, 0, verticesLocal);
        UnitSphereMesh_addVertex(-1, -t, 0, verticesLocal);
        UnitSphereMesh_addVertex(1, -t, 0, verticesLocal);

        UnitSphereMesh_addVertex(0, -1, t, verticesLocal);
        UnitSphereMesh_addVertex(0, 1, t, verticesLocal);
        UnitSphereMesh_addVertex(0, -1, -t, verticesLocal);
        UnitSphereMesh_addVertex(0, 1, -t, verticesLocal);

        UnitSphereMesh_addVertex(t, 0, -1, verticesLocal);
        UnitSphereMesh_addVertex(t, 0, 1, verticesLocal);
        UnitSphereMesh_addVertex(-t, 0, -1, verticesLocal);
        UnitSphereMesh_addVertex(-t, 0, 1, verticesLocal);

        return verticesLocal;
    }

    /**
     * Builds a fresh mesh on each call. With bOnlyPositiveZ, directions with z >= 0 are kept,
     * including those on the equator.
     */
    public static Vector3f[] getOutwardsDirections(int recursionLevel, boolean bOnlyPositiveZ) {
        RvPrimIndexedMesh mesh = getUnitSphereMesh(recursionLevel);
        if (!bOnlyPositiveZ)
            return mesh.tabNormalsLocal;
        List<Vector3f> retainedNormals = new ArrayList<Vector3f>();
        for (Vector3f n : mesh.tabNormalsLocal) {
            if (n.z >= 0.0f)
                retainedNormals.add(n);
        }
        Vector3f[] tabResult = retainedNormals.toArray(new Vector3f[0]);
        return tabResult;
    }

    /**
     * Linear scan: dir is appended only when RvUtilGeom.areSimilar matches none of the listed
     * directions, with bIgnoreSign passed through.
     */
    public static void addDirectionIfRelevant(Vector3f dir, @NotNull List<Vector3f> searchDirections, boolean bIgnoreSign) {
        boolean bNewDir = true;
        for (Vector3f searchDir : searchDirections) {
            if (RvUtilGeom.areSimilar(dir, searchDir, bIgnoreSign)) {
                bNewDir = false;
                break;
            }
        }

        if (bNewDir) {
            searchDirections.add(dir);
        }
    }

    /**
     * Math.cos takes radians; a half angle of PI/6 gives a threshold of about 0.866, keeping mesh
     * directions within 30 degrees of the axis. A null axis falls back to the plain overload.
     */
    public static Vector3f[] getOutwardsDirections(int recursionLevel, Vector3f searchPreferredAxis, double searchHalfAngle,
            boolean bOnlyPositiveZ) {
        if (searchPreferredAxis == null)
            return getOutwardsDirections(recursionLevel, bOnlyPositiveZ);

        Vector3f[] outwardsDirections = getOutwardsDirections(recursionLevel, false);

        List<Vector3f> retainedNormals = new ArrayList<Vector3f>();

        double scalThreshold = Math.cos(searchHalfAngle);
        RvCartesianSystem cart = new RvCartesianSystem();
        cart.setVerticalAxis(searchPreferredAxis, true);

        // The axis, and its negation when both sides are wanted, are placed first, so they head
        // the result and mesh directions similar to them are dropped.
        retainedNormals.add(searchPreferredAxis);

        if (!bOnlyPositiveZ) {
            Vector3f searchPreferredAxisNegate = new Vector3f(searchPreferredAxis);
            searchPreferredAxisNegate.negate();
            retainedNormals.add(searchPreferredAxisNegate);
        }

        for (Vector3f towards : outwardsDirections) {
            // Mesh directions are treated as coordinates in a frame whose vertical is the
            // preferred axis, so z is the cosine to that axis; the absolute value accepts the
            // opposite cone too.
            double scal = bOnlyPositiveZ ? towards.z : Math.abs(towards.z);
            if (scal < scalThreshold)
                continue;
            Vector3f globalTowards = cart.localToGlobal_Vector(towards.x, towards.y, towards.z);
            addDirectionIfRelevant(globalTowards, retainedNormals, bOnlyPositiveZ);
        }

        Vector3f[] tabResult = retainedNormals.toArray(new Vector3f[0]);
        return tabResult;
    }

}
