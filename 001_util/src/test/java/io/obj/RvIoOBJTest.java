/*
 * Writes a small OBJ text with two groups and reads it through RvIoOBJ.readPrimitives: once split
 * into one mesh per group, once as a single mesh. The split form must renumber the vertices so
 * each mesh holds only those its faces use, with the optional matrix applied to them.
 */
package io.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Matrices;
import tuples.Points;
import util.model.primitives.RvPrimIndexedMesh;

class RvIoOBJTest
{
  /**
   * Five vertices and one normal shared by all faces. Group second uses vertex 5 and the negative
   * indices -4 and -3, which count back from the last vertex read: with five vertices, -4 is
   * vertex 2 and -3 is vertex 3.
   */
  private static final String OBJ = String.join("\n",
      "# unit square and a triangle",
      "v 0 0 0", "v 1 0 0", "v 1 1 0", "v 0 1 0", "v 5 5 5",
      "vn 0 0 1",
      "g first",
      "f 1//1 2//1 3//1",
      "f 1//1 3//1 4//1",
      "g second",
      "f 5//1 -4//1 -3//1", "");

  @Test
  void multiItemsRemapsEachGroupToLocalIndices(@TempDir Path dir) throws Exception
  {
    File file = dir.resolve("m.obj").toFile();
    Files.writeString(file.toPath(), OBJ);
    Matrices.Mat4d shift = new Matrices.Mat4d();
    shift.setIdentity();
    // A shift of 10 along x, applied to every vertex that is read.
    shift.setTranslation(new org.jogamp.vecmath.Vector3d(10, 0, 0));

    // With true as the third argument, each group becomes its own primitive.
    List<RvPrimIndexedMesh> prims = RvIoOBJ.readPrimitives(file, shift, true, false);
    assertEquals(2, prims.size());

    RvPrimIndexedMesh first = prims.get(0);
    assertEquals("first", first.indexedGroups.get(0).name);
    assertEquals(4, first.tabVerticesLocal.length);
    // Vertex 3 (1, 1, 0) shifted gives (11, 1, 0). The first group uses all four square vertices
    // in order, so face 1 3 4 becomes local 0, 2, 3.
    assertEquals(new Points.Point3d(11, 1, 0), first.tabVerticesLocal[2]);
    assertEquals(List.of(0, 2, 3), first.indexedGroups.get(0).faces.get(1).vertexIndices);
    assertEquals(1, first.tabNormalsLocal.length);

    // global vertices 5, 2, 3 (the last two as negative indices) become local 0, 1, 2
    RvPrimIndexedMesh second = prims.get(1);
    assertEquals(3, second.tabVerticesLocal.length);
    assertEquals(new Points.Point3d(15, 5, 5), second.tabVerticesLocal[0]);
    assertEquals(new Points.Point3d(11, 0, 0), second.tabVerticesLocal[1]);
    assertEquals(List.of(0, 1, 2), second.indexedGroups.get(0).faces.get(0).vertexIndices);
  }

  @Test
  void singleItemKeepsAllVerticesAndMissingFileGivesNull(@TempDir Path dir) throws Exception
  {
    File file = dir.resolve("m.obj").toFile();
    Files.writeString(file.toPath(), OBJ);
    // With false and no matrix, one mesh keeps all five vertices unshifted and both groups.
    List<RvPrimIndexedMesh> prims = RvIoOBJ.readPrimitives(file, null, false, false);
    assertEquals(1, prims.size());
    assertEquals(5, prims.get(0).tabVerticesLocal.length);
    assertEquals(2, prims.get(0).indexedGroups.size());

    // a missing file yields no primitive (the loader only logs it)
    List<RvPrimIndexedMesh> none = RvIoOBJ.readPrimitives(dir.resolve("none.obj").toFile(), null, true, false);
    // Either a null or an empty result is accepted for the missing file.
    assertTrue(none == null || none.isEmpty());
  }
}
