package octree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import algo.segmentation.IRvVoxel;
import algo.segmentation.RvVoxelGrid;
import tuples.Points.Point3d;
import util.indexation.IRvSpatialIndexingRecord;

class VoxelOctreeTest
{
  @Test
  void voxelOctreeAnswersNeighbourQueriesLikeTheGridScan()
  {
    // a 5 x 5 plate of 1 m voxels at z in [0, 1), one point per voxel
    List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
    for (int i = 0; i < 5; i++)
      for (int j = 0; j < 5; j++)
        pts.add(new IRvSpatialIndexingRecord.SimpleCoord3D(i + 0.4, j + 0.6, 0.5));
    RvVoxelGrid grid = new RvVoxelGrid(IRvVoxel.RvVoxel_Points.classId, 1.0, pts, null);

    double[][] queries = { { 2.5, 2.5, 0.5, 1 }, { 2.5, 2.5, 0.5, 2 }, { 0.5, 0.5, 0.5, 1 }, { 4.5, 2.5, 1.5, 1 }, { 2.5, 2.5, 3.5, 2 } };
    int[] expected = { 9, 25, 4, 6, 0 };
    List<Set<IRvVoxel>> scanned = new ArrayList<>();
    for (int q = 0; q < queries.length; q++)
    {
      Set<IRvVoxel> s = new HashSet<>(grid.getNonEmptyCells(queries[q][0], queries[q][1], queries[q][2], queries[q][3]));
      assertEquals(expected[q], s.size(), "grid scan " + q);
      scanned.add(s);
    }

    // the same queries answered through the voxel octree built by compile()
    grid.compile();
    assertNotNull(grid.getRoot());
    // (octree leaves are centred on the data, not aligned on the voxels: the leaves met may hold
    // voxels up to one cell beyond the searched stencil, never fewer than the scan found)
    for (int q = 0; q < queries.length; q++)
    {
      List<IRvVoxel> found = grid.getNonEmptyCells(queries[q][0], queries[q][1], queries[q][2], queries[q][3]);
      assertTrue(found.containsAll(scanned.get(q)), "octree " + q);
      double reach = ((int) queries[q][3] + 0.5) + 1;
      for (IRvVoxel v : found)
      {
        Point3d c = v.getCenter();
        assertTrue(Math.abs(c.x - queries[q][0]) < reach && Math.abs(c.y - queries[q][1]) < reach && Math.abs(c.z - queries[q][2]) < reach, "octree " + q);
      }
    }

    IRvVoxel closest = grid.getClosestNonEmptyCell(new Point3d(3.4, 1.2, 2.9), 3);
    assertNotNull(closest);
    Point3d c = closest.getCenter();
    assertEquals(3.5, c.x, 1e-6);
    assertEquals(1.5, c.y, 1e-6);
    assertEquals(0.5, c.z, 1e-6);
    assertNull(grid.getClosestNonEmptyCell(2.5, 2.5, 6.5, 2));
  }
}
