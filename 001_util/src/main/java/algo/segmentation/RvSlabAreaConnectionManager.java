package algo.segmentation;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;

/** This class's purpose is to determine the cells of a form that are touching each edge of the slab area.<br>
 * The slab area is discretized into mosaik cells (16 x 16 micro cells per slab).<br>
 * Used indices are those of the mosaik grid of the neighbor area beyond each edge.<br> */
public class RvSlabAreaConnectionManager
{
  /** Form cells on the left edge, indexed in the left neighbor area */
  private List<Point2i> m_connectionIndex_mosaik_left 
  = new ArrayList<Point2i>();
  /** Form cells on the right edge, indexed in the right neighbor area */
  private List<Point2i> m_connectionIndex_mosaik_right 
  = new ArrayList<Point2i>();
  /** Form cells on the top edge, indexed in the top neighbor area */
  private List<Point2i> m_connectionIndex_mosaik_top
  = new ArrayList<Point2i>();
  /** Form cells on the bottom edge, indexed in the bottom neighbor area */
  private List<Point2i> m_connectionIndex_mosaik_bottom
  = new ArrayList<Point2i>();
/*----------------------------------------------------------------------------*/  
  public List<Point2i> getConnectionMosaikIndices(int border)
  {
    // Border codes are 1 left, 2 right, 3 top, 4 bottom; any other value yields null rather than
    // an empty list.
    return border == 1 ? m_connectionIndex_mosaik_left : 
           border == 2 ? m_connectionIndex_mosaik_right :
           border == 3 ? m_connectionIndex_mosaik_top :
           border == 4 ? m_connectionIndex_mosaik_bottom 
                       : null;
  }
/*----------------------------------------------------------------------------*/  
  /* Description of algorithm:
   *     
   * 1. Determine the Mosaik grid corresponding to the area.
   * 2. Our pivot can be a 3D point or rather a list of connection indices.
   *        - In the case of the pivot being a 3D point, the form of the cell 
   *          containing it is retained.
   *        - In the case of connection indices, the forms of the corresponding cells 
   *          are retained.
   * 3. The distinct forms of the mosaik grid provide us the form cells.
   * 4. We take all the cells of the form that are in contact with one or multiple borders (cells that
   *    belong to the edge of the grid).
   */
  public static RvSlabAreaConnectionManager getAreaBorderConnections(int area_ix, int area_iy
  , int halfNbSlabsPerAreaPerAxis, float slabSize, Object pivotOrMosaikConnectionIndexList
  , List<RvSlab2D_Boolean> retainedSlabForm, RvCartesianSystem cartesian)
  {
    // Without a pivot or any retained slab there is no form to trace, so the caller gets null
    // instead of an empty manager.
    if (pivotOrMosaikConnectionIndexList == null || RvUtil.isNullOrEmpty(retainedSlabForm))
      return null;
    //
    int nbSlabsPerAreaPerAxis = 2 * halfNbSlabsPerAreaPerAxis + 1;
    // The area spans the slab indices centred on area_ix; e.g. half 2 gives 5 slabs per axis, so
    // area 1 starts at slab 1*5-2 = 3 and covers slabs 3 to 7.
    int slabIndex_xmin        = area_ix * nbSlabsPerAreaPerAxis - halfNbSlabsPerAreaPerAxis;
    int slabIndex_ymin        = area_iy * nbSlabsPerAreaPerAxis - halfNbSlabsPerAreaPerAxis;
    // Each slab is split into 16 mosaik cells per axis, so a slab size of 1.6 gives mosaik cells
    // of 0.1.
    float size_mosaiq         = slabSize / 16.0F;
    float xmin_mosaiq         = slabIndex_xmin * slabSize;
    float ymin_mosaiq         = slabIndex_ymin * slabSize;
    // With 5 slabs per axis the mosaik grid is 80 by 80 cells.
    int nbCellsX_mosaiq       = nbSlabsPerAreaPerAxis * 16;
    int nbCellsY_mosaiq       = nbSlabsPerAreaPerAxis * 16;
    RvGrid2D grid_mosaiq      = new RvGrid2D
          ( new Point2f(xmin_mosaiq, ymin_mosaiq), nbCellsX_mosaiq, nbCellsY_mosaiq, size_mosaiq, false);
    List<Point3f> points      = RvSlab2D_Boolean.getPoints(retainedSlabForm, cartesian);
    grid_mosaiq.setSourceData(points, RvGrid2D.POINT_FORMAT_XYZ, cartesian, false, false);
    grid_mosaiq.deleteWeakLinks();
    // Weak links must be removed before forms are identified, otherwise cells joined only by weak
    // links would fall into one form.
    grid_mosaiq.identifyDistinctForms();//Now each cell possesses a form ID !!!
    //
    List<RvCell2D> formCells_mosaiq = null;
    if (pivotOrMosaikConnectionIndexList instanceof Point3d)
    {// Case 1. Given a starting point as pivot.
      Point3d pivot = (Point3d)pivotOrMosaikConnectionIndexList;
      // Grid coordinates are local to the cartesian system, so the global pivot is converted
      // before the cell lookup.
      Point3d pivot_cart = cartesian.globalToLocal(pivot);
      RvCell2D pivotCell_mosaiq = grid_mosaiq.getConcernedCell(pivot_cart.x, pivot_cart.y);
      // A pivot outside the grid or in a cell with no form (index -1) gives no form to follow.
      if (pivotCell_mosaiq == null || pivotCell_mosaiq.getFormIndex() == -1)
        return null;
      int formId_mosaiq = pivotCell_mosaiq.getFormIndex();
      //
      formCells_mosaiq = grid_mosaiq.distinctForms().get(formId_mosaiq);
    }
    else
    {// Case 2. Given a list of connection indices (Point2i).
      // The cast assumes any non-Point3d pivot is a list of Point2i indices in this area's mosaik
      // grid.
      List<Point2i> connectionIndex_mosaik 
    = (ArrayList<Point2i>)pivotOrMosaikConnectionIndexList;
      formCells_mosaiq = new ArrayList<RvCell2D>();
      List<Integer> concernedFormIds = new ArrayList<Integer>();
      for (Point2i index:connectionIndex_mosaik)
      {
        RvCell2D pivotCell_mosaik = grid_mosaiq.cell(index.x, index.y);
        if (pivotCell_mosaik == null || pivotCell_mosaik.getFormIndex() == -1)
          continue;
        int pivotFormId_mosaik = pivotCell_mosaik.getFormIndex();
        // Several connection indices often hit the same form; each form is added only once so its
        // cells are not duplicated.
        if (concernedFormIds.contains(pivotFormId_mosaik))
          continue;
        // Still here. Compute the form.
        List<RvCell2D> pivotFormCells = grid_mosaiq.distinctForms().get(pivotFormId_mosaik);
        if (pivotFormCells != null) formCells_mosaiq.addAll(pivotFormCells);
        concernedFormIds.add(pivotFormId_mosaik);
      }
    }
    if (formCells_mosaiq == null)
      return null;
    return new RvSlabAreaConnectionManager(formCells_mosaiq, nbCellsX_mosaiq, nbCellsY_mosaiq);
  }
/*----------------------------------------------------------------------------*/
  public RvSlabAreaConnectionManager(List<RvCell2D> formCells_mosaiq
  , int nbCellsX_mosaiq, int nbCellsY_mosaiq)
  {
    for (RvCell2D cell:formCells_mosaiq)
    {// Adding the cells to the respective properties.
      // A cell on one edge is stored with the index it has in the neighbor area beyond that edge:
      // left column 0 maps to the neighbor's last column, and so on.
      if (cell.ix() == 0)
        m_connectionIndex_mosaik_left.add
              (new Point2i(nbCellsX_mosaiq-1, cell.iy()));
      // A corner cell matches two of these tests and is recorded for both edges.
      if (cell.ix() == nbCellsX_mosaiq - 1)
        m_connectionIndex_mosaik_right.add(new Point2i(0, cell.iy()));
      if (cell.iy() == 0)
        m_connectionIndex_mosaik_bottom.add
              (new Point2i(cell.ix(), nbCellsY_mosaiq-1));
      if (cell.iy() == nbCellsY_mosaiq - 1)
        m_connectionIndex_mosaik_top.add(new Point2i(cell.ix(), 0));
    }
  }
/*----------------------------------------------------------------------------*/
}
