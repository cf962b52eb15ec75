package algo.segmentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import util.indexation.IRvSpatialIndexingRecord;

class RvVoxelGridTest
{
  private static IRvSpatialIndexingRecord pt(double x, double y, double z)
  {
    return new IRvSpatialIndexingRecord.SimpleCoord3D(x, y, z);
  }

  @Test
  void pointsAreVoxelisedAndGroupedIntoConnectedForms()
  {
    List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
    // a U of 1 m cells in the plane z = 0: two arms x = 0 and x = 2 (y = 0..2) joined by (1, 2);
    // the right arm is met first through (2, 0), which starts a form of its own that must be merged
    int[][] u = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 1, 2 }, { 2, 0 }, { 2, 1 }, { 2, 2 } };
    for (int[] c : u)
    {
      pts.add(pt(c[0] + 0.3, c[1] + 0.3, 0.5));
      pts.add(pt(c[0] + 0.7, c[1] + 0.6, 0.2));
    }
    // a separate blob two cells away, at negative coordinates
    pts.add(pt(-1.5, -2.5, 0.5));
    pts.add(pt(-1.2, -2.1, 0.9));
    RvVoxelGrid grid = new RvVoxelGrid(IRvVoxel.RvVoxel_Points.classId, 1.0, pts, null);
    assertEquals(8, grid.getNumberOfVoxels());

    assertTrue(grid.identifyDistinctForms());
    Map<Integer, Integer> cellsPerForm = new HashMap<>();
    grid.forAllVoxels(v -> cellsPerForm.merge(v.getFormId(), 1, Integer::sum));
    assertEquals(2, cellsPerForm.size());
    assertTrue(cellsPerForm.containsValue(7));
    assertTrue(cellsPerForm.containsValue(1));
    int uForm = grid.getCell(0.5, 0.5, 0.5).getFormId();
    assertEquals(uForm, grid.getCell(2.5, 0.5, 0.5).getFormId());
    assertNotEquals(uForm, grid.getCell(-1.5, -2.5, 0.5).getFormId());
    assertEquals(7, grid.getForm(uForm).getCells().size());
    // the negative point lies in the cell of lower corner (-2, -3, 0)
    assertEquals(grid.getCell(-1.5, -2.5, 0.5), grid.getCell(-1.99, -2.99, 0.01));
    assertFalse(grid.getCell(-1.5, -2.5, 0.5) == grid.getCell(-2.01, -2.5, 0.5));
  }

  @Test
  void lastLayerOfCellsGetsTheSameForm()
  {
    // the box spans 0.9..1.1 only, yet covers the cells x = 0 and x = 1
    List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
    pts.add(pt(0.9, 0.5, 0.5));
    pts.add(pt(1.1, 0.5, 0.5));
    RvVoxelGrid grid = new RvVoxelGrid(IRvVoxel.RvVoxel_Points.classId, 1.0, pts, null);
    assertEquals(2, grid.getNumberOfVoxels());

    assertTrue(grid.identifyDistinctForms());
    int form = grid.getCell(0.9, 0.5, 0.5).getFormId();
    assertEquals(form, grid.getCell(1.1, 0.5, 0.5).getFormId());
    assertEquals(2, grid.getForm(form).getCells().size());
  }
}
