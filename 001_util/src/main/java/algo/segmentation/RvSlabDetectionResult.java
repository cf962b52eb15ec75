/*
 * Holds the outputs of one slab detection run: public fields that callers set and read directly,
 * plus a list of result polygons that only grows through the add methods. addPrimPolygons hands
 * each entry to addPrimPolygon, which skips nulls and any polygon already in the list. The list
 * therefore keeps insertion order without duplicates. getResultPolygons returns that live list
 * rather than a copy.
 */
package algo.segmentation;

import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvMeshItem;

import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.model.primitives.RvPrimPolygon;

/** The result of the execution of slab detection. */
public class RvSlabDetectionResult
{
  public RvBoundingBox2D formBB = null;
  public List<RvSlab2D_Boolean> formSlabs = null;
  public RvMeshItem meshItem = null;
  public RvCartesianSystem cartesian = null;
  public RvSlabArea pivotSlabArea = null;
  public Map<String, RvSlabArea> searchAreaManager = null;
  public double slabSize;
  public int halfNbSlabsPerAreaPerAxis;
  public RvSlab2D_Boolean pivotSlab = null;
  public RvProject refProject = null;
/*----------------------------------------------------------------------------*/  
  public List<RvPrimPolygon> getResultPolygons()
  { return m_resultPolygons; }
/*----------------------------------------------------------------------------*/  
  public void addPrimPolygon(RvPrimPolygon primPoly)
  { if (primPoly == null) return;
    // The duplicate test is a linear equals scan, so adding n polygons one by one costs on the
    // order of n² comparisons.
    if (m_resultPolygons.contains(primPoly)) return;
    m_resultPolygons.add(primPoly); }
/*----------------------------------------------------------------------------*/  
  public void addPrimPolygons(List<RvPrimPolygon> primPolygons)
  { if (RvUtil.isNullOrEmpty(primPolygons)) return;
    for (RvPrimPolygon primPoly:primPolygons)
      addPrimPolygon(primPoly); }
/*----------------------------------------------------------------------------*/
  private final List<RvPrimPolygon> m_resultPolygons = new ArrayList<RvPrimPolygon>();
/*----------------------------------------------------------------------------*/
}
