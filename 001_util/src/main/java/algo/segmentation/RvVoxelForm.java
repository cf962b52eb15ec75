/*
 * Groups voxels of one grid into a form, with each voxel kept once. addCell and addCells skip
 * nulls and duplicates. The collected cells are read back either as the union of their spatial
 * records or as an indexed mesh built against the grid given at construction. id is a public field
 * that callers assign.
 */
package algo.segmentation;

import java.util.ArrayList;
import java.util.List;

import util.indexation.IRvSpatialIndexingRecord;
import util.model.primitives.RvPrimIndexedMesh;

public class RvVoxelForm 
{
  private RvVoxelGrid m_voxelGrid = null;
  public RvVoxelGrid getVoxelGrid()
  { return m_voxelGrid; }
  public long id;
  private List<IRvVoxel> cells = new ArrayList<IRvVoxel>();
  public List<IRvVoxel> getCells()
  { return cells; }
  public void setCells(List<IRvVoxel> cellules)
  { cells = cellules; }
  public void addCell(IRvVoxel newCell) 
  {
    if (newCell == null) return;
    // setCells may have installed null; the add methods recreate an empty list in that case before
    // adding.
    if (cells == null) 
      cells = new ArrayList<IRvVoxel>();
    // Duplicates are found by a linear equals scan; setCells, by contrast, accepts a list as
    // given, duplicates included.
    if (!cells.contains(newCell))
      cells.add(newCell);
  }
  public void addCells(List<IRvVoxel> newCells) {
    if (newCells == null || newCells.isEmpty()) return;
    if (cells == null) 
      cells = new ArrayList<IRvVoxel>();
    for (IRvVoxel newCell:newCells){
      if (!cells.contains(newCell))
        cells.add(newCell);}
  }
/*----------------------------------------------------------------------------*/
  public RvVoxelForm(RvVoxelGrid grid) 
  {
    m_voxelGrid = grid;
  }

  public List<IRvSpatialIndexingRecord> getPoints()
  {
    List<IRvVoxel> myCells = getCells();
    // Null only when setCells installed null; an empty cell list yields an empty point list.
    if (myCells == null) return null;
    List<IRvSpatialIndexingRecord> points = new ArrayList<IRvSpatialIndexingRecord>();
    for (IRvVoxel cell:myCells)
    {
      List<IRvSpatialIndexingRecord> lst = cell.getPoints();
      if (lst != null) points.addAll(lst);
    }
    return points;
  }
  
  public RvPrimIndexedMesh getPrimitive()
  {
    return IRvVoxel.getPrimitive(m_voxelGrid, getCells());
  }
/*----------------------------------------------------------------------------*/  
}
