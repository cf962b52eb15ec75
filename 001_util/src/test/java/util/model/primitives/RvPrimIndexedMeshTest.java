package util.model.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvConfigurationManager;

class RvPrimIndexedMeshTest
{
  @Test
  void cylinderMeshIsRecognisedAsCylinder()
  {
    // radius 0.5, height 2 along Y, 16 sides, both lids
    RvPrimIndexedMesh mesh = RvPrimCylinder.getCylinderMesh(0.5f, 2f, 16, null);
    RvConfigurationManager res = mesh.checkIfMeshIsPrimitive();
    assertNotNull(res);
    assertEquals("CYLINDER", res.getConfigurationItem("TYPE"));
    assertEquals(0.5, (double) res.getConfigurationItem("RADIUS"), 1e-4);
    Point3d c1 = (Point3d) res.getConfigurationItem("C1");
    Point3d c2 = (Point3d) res.getConfigurationItem("C2");
    // the two axis ends are the lid centres (0, -1, 0) and (0, 1, 0), in either order
    assertEquals(0, c1.x, 1e-4);
    assertEquals(0, c1.z, 1e-4);
    assertEquals(0, c2.x, 1e-4);
    assertEquals(0, c2.z, 1e-4);
    assertEquals(1, Math.abs(c1.y), 1e-4);
    assertEquals(0, c1.y + c2.y, 1e-4);
  }

  @Test
  void sphereMeshIsRecognisedAsSphereAndCubeIsNot()
  {
    // UV sphere of radius 1.5 about (1, 0, 0): 8 rings of 16, the poles and the seam repeated
    RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
    RvIndexedGroup g = new RvIndexedGroup("");
    mesh.indexedGroups.add(g);
    for (int i = 0; i <= 8; i++)
      for (int j = 0; j <= 16; j++)
      {
        double theta = Math.PI * i / 8, phi = 2 * Math.PI * j / 16;
        mesh.verticesLocal.add(new Point3d(1 + 1.5 * Math.sin(theta) * Math.cos(phi),
            1.5 * Math.sin(theta) * Math.sin(phi), 1.5 * Math.cos(theta)));
        if (i < 8 && j < 16)
          g.addFace(face(i * 17 + j, (i + 1) * 17 + j, (i + 1) * 17 + j + 1, i * 17 + j + 1));
      }
    RvConfigurationManager res = mesh.checkIfMeshIsPrimitive();
    assertEquals("SPHERE", res.getConfigurationItem("TYPE"));
    assertEquals(1.5, (double) res.getConfigurationItem("RADIUS"), 1e-6);
    assertEquals(1, ((Point3d) res.getConfigurationItem("C")).x, 1e-6);

    // a cube's corners lie on a sphere too, but it is no sphere (each pair of sides has its own
    // copy of the 8 corners, as a mesh with flat normals has)
    RvPrimIndexedMesh cube = new RvPrimIndexedMesh(null);
    RvIndexedGroup c = new RvIndexedGroup("");
    cube.indexedGroups.add(c);
    for (int k = 0; k < 24; k++)
      cube.verticesLocal.add(new Point3d((k & 1) * 2 - 1, (k >> 1 & 1) * 2 - 1, (k >> 2 & 1) * 2 - 1));
    int[][] sides = { { 0, 2, 6, 4 }, { 1, 3, 7, 5 }, { 8, 9, 13, 12 }, { 10, 11, 15, 14 },
        { 16, 17, 19, 18 }, { 20, 21, 23, 22 } };
    for (int[] side : sides)
      c.addFace(face(side));
    RvConfigurationManager cubeRes = cube.checkIfMeshIsPrimitive();
    assertTrue(cubeRes == null || !"SPHERE".equals(cubeRes.getConfigurationItem("TYPE")));
  }

  private static RvIndexedFace face(int... idx)
  {
    RvIndexedFace f = new RvIndexedFace();
    for (int i : idx)
      f.addVertexIndex(i);
    return f;
  }

  @Test
  void triangularPrismIsAnExtrudedPolygon()
  {
    // right triangle (0,0) (2,0) (0,1) extruded from z = 0 to z = 3
    Point3d[] v = { new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(0, 1, 0),
        new Point3d(0, 0, 3), new Point3d(2, 0, 3), new Point3d(0, 1, 3) };
    List<RvIndexedGroup> groups = new ArrayList<>();
    RvIndexedGroup g = new RvIndexedGroup("");
    groups.add(g);
    g.addFace(face(0, 1, 2));
    g.addFace(face(3, 5, 4));
    g.addFace(face(0, 3, 4, 1));
    g.addFace(face(1, 4, 5, 2));
    g.addFace(face(2, 5, 3, 0));
    RvConfigurationManager res = RvPrimIndexedMesh.checkIfMeshIsExtrudedPolygon_NEW(groups, v, "PER_SECTION");
    assertNotNull(res);
    assertEquals("EXTRUDED", res.getConfigurationItem("TYPE"));
    assertEquals(3.0, (double) res.getConfigurationItem("HEIGHT"), 1e-9);
    @SuppressWarnings("unchecked")
    List<Point3d> poly = (List<Point3d>) res.getConfigurationItem("POLYGON_CENTRIC");
    assertEquals(3, poly.size());
    for (Point3d p : poly)
      assertEquals(1.5, p.z, 1e-9);
    assertEquals(2, poly.get(1).x, 1e-9);
    assertEquals(1, poly.get(2).y, 1e-9);

    // a pyramid (apex over the triangle) has slanted sides: not an extrusion
    Point3d[] w = { new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(0, 1, 0),
        new Point3d(0.5, 0.3, 3), new Point3d(0.6, 0.3, 3), new Point3d(0.5, 0.4, 3) };
    assertNull(RvPrimIndexedMesh.checkIfMeshIsExtrudedPolygon_NEW(groups, w, "PER_SECTION"));
  }

  @Test
  void meshHeldInItsListsIsWrittenAndReadBack()
  {
    // a quad whose vertices are still in the list (the mesh was never compiled)
    RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
    RvIndexedGroup g = new RvIndexedGroup("");
    mesh.indexedGroups.add(g);
    mesh.verticesLocal.add(new Point3d(0, 0, 0));
    mesh.verticesLocal.add(new Point3d(1, 0, 0));
    mesh.verticesLocal.add(new Point3d(1, 2, 0));
    mesh.verticesLocal.add(new Point3d(0, 2, 3));
    g.addFace(face(0, 1, 2, 3));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    mesh.writeGeometryToFileBinary(new DataOutputStream(bytes), false, true, "quad", null);

    RvPrimIndexedMesh read = RvPrimIndexedMesh.createPrimitiveFromFileBinary(
        new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false, true, null, "quad");
    assertNotNull(read);
    assertEquals(4, read.tabVerticesLocal.length);
    assertEquals(0, new Point3d(0, 2, 3).distance(read.tabVerticesLocal[3]), 1e-9);
    assertEquals(1, read.indexedGroups.get(0).getFaces().size());
  }
}
