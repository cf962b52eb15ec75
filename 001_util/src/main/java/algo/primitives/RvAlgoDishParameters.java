/*
 * Builds a dish shaped as a quarter ellipse revolved around Z over a flat disk. The constructor
 * samples rings of points from the base circle up toward the apex, then appends an apex point and
 * a base-centre point, keeping positions and normals in parallel arrays. The same index layout is
 * turned into triangles twice: as a Java 3D IndexedTriangleArray by getDishGeometry and as an
 * RvPrimIndexedMesh by getMesh. Geometry is either built in the constructor or built on the first
 * getGeometry call, then cached in geom.
 */
package algo.primitives;

import algo.detection.RvAlgoCircle;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;

import tuples.Points;
import tuples.Vectors;

import util.geom.RvUtilGeom;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

public class RvAlgoDishParameters
{
    private Vectors.Vector3f[] calculatedNormals;
    private Points.Point3f[] calculatedPoints;
    private int calculatedNbPoints;
    private int calculatedNbTriangles;

    /**
     * Number of rings, half the points per ring rounded down; fewer than 2 points per ring gives 0
     * rings and no ring vertices.
     */
    private byte nbSubdivH;
    private byte nbPointsPerSection;
    private float radius;
    private float height;
    private Geometry geom;

    /**
     * Builds the triangle array on the first call when the constructor did not, then returns the
     * same cached object on every later call.
     */
    public Geometry getGeometry()
    {
        if (geom == null)
        {
            geom = this.getDishGeometry();
        }
        return this.geom;
    }

    public Vectors.Vector3f[] getCalculatedNormals()
    {
        return calculatedNormals;
    }

    public Points.Point3f[] getCalculatedPoints()
    {
        return calculatedPoints;
    }

    public int calculatedNbPoints()
    {
        return calculatedNbPoints;
    }

    public int calculatedNbTriangles()
    {
        return calculatedNbTriangles;
    }

    /**
     * Constructeur principal
     *
     * @param radius             the base disk radius
     * @param height             the dish height. May be positive (convex) or negative (concave)
     * @param nbPointsPerSection number of points in the ring
     * @param bCalculateGeometry true means geometry is calculated here and is accessible by getGeometry(). False means it must be called through separate invocation of getGeometry
     */
    public RvAlgoDishParameters(float radius, float height, int nbPointsPerSection, boolean bCalculateGeometry)
    {
        // storage
        this.nbPointsPerSection = (byte) nbPointsPerSection;
        // Example: 8 points per ring gives 4 rings and arrays of 4*8+2 = 34 entries. The point
        // count must fit in a byte for the fields to match the argument.
        this.nbSubdivH = (byte) (nbPointsPerSection * 0.5);
        this.radius = radius;
        this.height = height;
        // Layout: ring i, point j is at i*nbPointsPerSection+j. The apex follows the last ring at
        // nbSubdivH*nbPointsPerSection, and the base centre is one index after it.
        calculatedPoints = new Points.Point3f[nbSubdivH * this.nbPointsPerSection + 1 + 1];
        calculatedNormals = new Vectors.Vector3f[nbSubdivH * this.nbPointsPerSection + 1 + 1];

        // iterate on rings
        double phi = Math.PI / (2 * nbSubdivH);
        final Vectors.Vector3f axisZf = RvUtilGeom.axisZf();
        // Ring i sits at angle i*phi with phi = PI/(2*nbSubdivH), so ring 0 is the base circle
        // (z=0, r=radius) and the last ring stops one step short of the apex. With 4 rings the
        // angles are 0, 22.5, 45 and 67.5 degrees.
        for (int i = 0; i < nbSubdivH; i++)
        {
            // z = height*sin and r = radius*cos trace a quarter ellipse; a negative height puts
            // every ring above the base below z=0.
            double z = height * Math.sin(i * phi);
            double r = radius * Math.cos(i * phi);
            List<Points.Point3f> lst = RvAlgoCircle.createCirclePolygon_Point3f(new Points.Point3f(0, 0, (float) z), axisZf, r, this.nbPointsPerSection);
            // store points on ring
            for (int j = 0; j < nbPointsPerSection; j++)
            {
                Points.Point3f pt = lst.get(j);
                calculatedPoints[i * this.nbPointsPerSection + j] = pt;

                //ajout norme du rayon (pt - origine)
                calculatedNormals[i * this.nbPointsPerSection + j] = new Vectors.Vector3f(pt);
                // The normal is the unit direction from the origin to the point, so ring 0 normals
                // are horizontal and radial.
                calculatedNormals[i * this.nbPointsPerSection + j].normalize();
            }
        }
        // stockage apex
        calculatedPoints[nbSubdivH * this.nbPointsPerSection] = new Points.Point3f(0, 0, height);

        //ajout norme de l'apex
        calculatedNormals[nbSubdivH * this.nbPointsPerSection] = RvUtilGeom.axisZf();

        // stockage base
        calculatedPoints[nbSubdivH * this.nbPointsPerSection + 1] = new Points.Point3f(0, 0, 0);

        //ajout norme de la base
        calculatedNormals[nbSubdivH * this.nbPointsPerSection + 1] = new Vectors.Vector3f(0, 0, -1);

        // final
        calculatedNbTriangles = 2 * this.nbPointsPerSection * (nbSubdivH - 1) + this.nbPointsPerSection + this.nbPointsPerSection;
        // The triangle count set just above is 2 per quad between adjacent rings plus one fan each
        // for apex and base. For 8 points: 2*8*3+8+8 = 64 triangles over 34 points.
        calculatedNbPoints = calculatedPoints.length;

        // processing if requested
        if (bCalculateGeometry)
        {
            // Eager build; otherwise getGeometry builds it on demand.
            this.geom = this.getDishGeometry();
        }
    }

    private Geometry getDishGeometry()
    {
        // The constructor always fills calculatedPoints, so this guard only matters if the array
        // is cleared.
        if (calculatedPoints == null)
            return null;

        int nbTriangles = calculatedNbTriangles;
        // Three indices per triangle, so 8 points per ring gives 192 indices; the loops below must
        // write exactly that many, advancing coordIndexCtr once per index.
        IndexedTriangleArray ita = new IndexedTriangleArray(calculatedPoints.length, GeometryArray.COORDINATES | GeometryArray.NORMALS, 3 * nbTriangles);
        ita.setCoordinates(0, calculatedPoints);
        // Normals share the coordinate order, so each vertex uses its own index for both lookups
        // except in the base fan.
        ita.setNormals(0, calculatedNormals);

        int coordIndexCtr = 0;
        // One band per pair of adjacent rings; the last ring is joined to the apex separately.
        for (int i = 0; i < nbSubdivH - 1; i++)
        {
            for (int j = 0; j < nbPointsPerSection; j++)
            {
                // case 1 (up-right half of the quad)
                ita.setCoordinateIndex(coordIndexCtr, i * nbPointsPerSection + j);
                ita.setNormalIndex(coordIndexCtr, i * nbPointsPerSection + j);
                coordIndexCtr++;
                // The modulo wraps the last point of a ring back to its first. With 8 points, i=0
                // and j=7, this triangle is 7, 0, 15.
                ita.setCoordinateIndex(coordIndexCtr, i * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                ita.setNormalIndex(coordIndexCtr, i * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                coordIndexCtr++;
                ita.setCoordinateIndex(coordIndexCtr, (i + 1) * nbPointsPerSection + j);
                ita.setNormalIndex(coordIndexCtr, (i + 1) * nbPointsPerSection + j);
                coordIndexCtr++;

                // case 2 (bottom_left half of the quad)
                ita.setCoordinateIndex(coordIndexCtr, i * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                ita.setNormalIndex(coordIndexCtr, i * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                coordIndexCtr++;
                ita.setCoordinateIndex(coordIndexCtr, (i + 1) * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                ita.setNormalIndex(coordIndexCtr, (i + 1) * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                coordIndexCtr++;
                ita.setCoordinateIndex(coordIndexCtr, (i + 1) * nbPointsPerSection + j);
                ita.setNormalIndex(coordIndexCtr, (i + 1) * nbPointsPerSection + j);
                coordIndexCtr++;
            }
        }

        // store apex triangles
        for (int j = 0; j < nbPointsPerSection; j++)
        {
            // Fan from the apex to each edge of the top ring, index nbSubdivH-1.
            ita.setCoordinateIndex(coordIndexCtr, nbSubdivH * nbPointsPerSection);
            ita.setNormalIndex(coordIndexCtr, nbSubdivH * nbPointsPerSection);
            coordIndexCtr++;
            ita.setCoordinateIndex(coordIndexCtr, (nbSubdivH - 1) * nbPointsPerSection + j);
            ita.setNormalIndex(coordIndexCtr, (nbSubdivH - 1) * nbPointsPerSection + j);
            coordIndexCtr++;
            ita.setCoordinateIndex(coordIndexCtr, (nbSubdivH - 1) * nbPointsPerSection + (j + 1) % nbPointsPerSection);
            ita.setNormalIndex(coordIndexCtr, (nbSubdivH - 1) * nbPointsPerSection + (j + 1) % nbPointsPerSection);
            coordIndexCtr++;
        }

        // store base triangles
        for (int i = 0; i < nbPointsPerSection; i++)
        {
            // Fan from the base centre over ring 0, which lies at z=0. The ring order is reversed
            // compared with the apex fan, and every vertex takes the -Z base normal so the disk is
            // flat-shaded.
            ita.setCoordinateIndex(coordIndexCtr, nbSubdivH * nbPointsPerSection + 1);
            ita.setNormalIndex(coordIndexCtr, nbSubdivH * nbPointsPerSection + 1);
            coordIndexCtr++;
            // Coordinate indices i and (i+1)%n address ring 0 directly, since its offset is 0.
            ita.setCoordinateIndex(coordIndexCtr, (i + 1) % nbPointsPerSection);
            ita.setNormalIndex(coordIndexCtr, nbSubdivH * nbPointsPerSection + 1);
            coordIndexCtr++;
            ita.setCoordinateIndex(coordIndexCtr, i);
            ita.setNormalIndex(coordIndexCtr, nbSubdivH * nbPointsPerSection + 1);
            coordIndexCtr++;
        }
        return ita;
    }

    /**
     * Builds the same triangles as getDishGeometry but as an indexed mesh with per-face vertex and
     * normal indices.
     */
    public RvPrimIndexedMesh getMesh()
    {
        if (calculatedPoints == null)
            return null;

        RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
        // Points are copied into double-precision vertices; the float array itself is not handed
        // over.
        prim.tabVerticesLocal = new Points.Point3d[calculatedPoints.length];
        for (int i = 0; i < calculatedPoints.length; i++)
        {
            prim.tabVerticesLocal[i] = new Points.Point3d(calculatedPoints[i]);
        }

        // The normal array is assigned by reference, so later changes through getCalculatedNormals
        // show in this mesh.
        prim.tabNormalsLocal = calculatedNormals;
        prim.indexedGroups = new ArrayList<>();
        // All faces go into one group with an empty name.
        RvIndexedGroup group = new RvIndexedGroup("");
        prim.indexedGroups.add(group);

        RvIndexedFace face;
        // Same quad split and winding as getDishGeometry, giving 2 faces per quad.
        for (int i = 0; i < nbSubdivH - 1; i++)
        {
            for (int j = 0; j < nbPointsPerSection; j++)
            {
                // case 1
                face = new RvIndexedFace();
                group.addFace(face);
                face.addVertexIndex(i * nbPointsPerSection + j);
                face.addNormalIndex(i * nbPointsPerSection + j);
                face.addVertexIndex(i * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                face.addNormalIndex(i * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                face.addVertexIndex((i + 1) * nbPointsPerSection + j);
                face.addNormalIndex((i + 1) * nbPointsPerSection + j);

                // case 2
                face = new RvIndexedFace();
                group.addFace(face);
                face.addVertexIndex(i * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                face.addNormalIndex(i * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                face.addVertexIndex((i + 1) * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                face.addNormalIndex((i + 1) * nbPointsPerSection + (j + 1) % nbPointsPerSection);
                face.addVertexIndex((i + 1) * nbPointsPerSection + j);
                face.addNormalIndex((i + 1) * nbPointsPerSection + j);
            }
        }

        // store apex triangles
        for (int j = 0; j < nbPointsPerSection; j++)
        {
            // One apex face per top-ring edge, wound apex, j, j+1.
            face = new RvIndexedFace();
            group.addFace(face);
            face.addVertexIndex(nbSubdivH * nbPointsPerSection);
            face.addNormalIndex(nbSubdivH * nbPointsPerSection);
            face.addVertexIndex((nbSubdivH - 1) * nbPointsPerSection + j);
            face.addNormalIndex((nbSubdivH - 1) * nbPointsPerSection + j);
            face.addVertexIndex((nbSubdivH - 1) * nbPointsPerSection + (j + 1) % nbPointsPerSection);
            face.addNormalIndex((nbSubdivH - 1) * nbPointsPerSection + (j + 1) % nbPointsPerSection);
        }

        // store base triangles
        for (int i = 0; i < nbPointsPerSection; i++)
        {
            face = new RvIndexedFace();
            group.addFace(face);
            // Base faces point every normal index at the -Z base normal, like the triangle array.
            face.addVertexIndex(nbSubdivH * nbPointsPerSection + 1);
            face.addNormalIndex(nbSubdivH * nbPointsPerSection + 1);
            face.addVertexIndex((i + 1) % nbPointsPerSection);
            face.addNormalIndex(nbSubdivH * nbPointsPerSection + 1);
            face.addVertexIndex(i);
            face.addNormalIndex(nbSubdivH * nbPointsPerSection + 1);
        }

        // Called only after all faces are added to the group.
        prim.compile();

        return prim;
    }
}
