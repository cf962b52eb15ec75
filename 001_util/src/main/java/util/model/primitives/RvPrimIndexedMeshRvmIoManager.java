/*
 * Holds the state of a line-by-line read of an indexed mesh. Two configuration managers map
 * textual "x#y#z" keys to integer indices, and getPointsAndNormals turns them into arrays. The
 * remaining public fields track the read position for callers and are not read here.
 */
package util.model.primitives;

import java.util.Map.Entry;
import java.util.Set;

import javafx.util.Pair;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;

import util.orga.RvConfigurationManager;

public class RvPrimIndexedMeshRvmIoManager {

/**
 * Each value must be a distinct index below the manager's item count, since it is used directly as
 * an array slot.
 */
public RvConfigurationManager io_vertexManager = new RvConfigurationManager();
public RvConfigurationManager io_normalManager = new RvConfigurationManager();

// type of the input line expected next
public String io_expectedInputLineType = null;
public int io_currGroupIndex;
public int io_currGroupNbFacesTotal;
public int io_currFaceIndex;
public int io_currFaceNbPointsTotal;
public int io_currPointIndex;
public String io_currDataType;
public int io_nbGroups;
public int io_currUniquePointLastIndex = -1;
public int io_currUniqueNormalLastIndex = -1;

public Pair<Point3d[], Vector3f[]> getPointsAndNormals() {
  // Fewer than three distinct vertices cannot form a face, so no result is produced.
  if ((io_vertexManager == null) || (io_vertexManager.nbConfigurationItems() < 3))
    return null;
  Point3d[] tabVerticesLocal = new Point3d[io_vertexManager.nbConfigurationItems()];
  for (int i = 0; i < io_vertexManager.nbConfigurationItems(); i++){
    // Pre-filling guarantees that no slot stays null if some index has no entry.
    tabVerticesLocal[i] = new Point3d();
  }
  Set<Entry<Object, Object>> set = io_vertexManager.getiterableSet();
  for (Entry<Object, Object> entry : set){
    String key = (String) entry.getKey();
    int ind = (Integer) entry.getValue();
    // Each part is trimmed before parsing, so a key such as "1.0 # 2.5 # 0" yields (1.0, 2.5, 0).
    String[] tmpSplit = key.split("#");
    tabVerticesLocal[ind] = new Point3d(Double.parseDouble(tmpSplit[0].trim()), Double.parseDouble(tmpSplit[1].trim()),
        Double.parseDouble(tmpSplit[2].trim()));
  }

  Vector3f[] tabNormalsLocal = null;
  if (io_normalManager != null){
    // If io_normalManager is null, the pair carries a null normal array alongside the vertices.
    tabNormalsLocal = new Vector3f[io_normalManager.nbConfigurationItems()];
    for (int i = 0; i < io_normalManager.nbConfigurationItems(); i++){
      tabNormalsLocal[i] = new Vector3f();
    }

    set = io_normalManager.getiterableSet();
    for (Entry<Object, Object> entry : set){
      String key = (String) entry.getKey();
      int ind = (Integer) entry.getValue();
      String[] tmpSplit = key.split("#");
      // a zero normal invalidates the whole result
      float nx = Float.parseFloat(tmpSplit[0].trim());
      float ny = Float.parseFloat(tmpSplit[1].trim());
      float nz = Float.parseFloat(tmpSplit[2].trim());
      if ((nx == 0) && (ny == 0) && (nz == 0)){
        tabVerticesLocal = null;
        return null;
      }
      Vector3f n = new Vector3f(Float.parseFloat(tmpSplit[0].trim()), Float.parseFloat(tmpSplit[1].trim()),
          Float.parseFloat(tmpSplit[2].trim()));

      // Stored normals are made unit length, so for example "0#0#2" becomes (0,0,1).
      n.normalize();

      tabNormalsLocal[ind] = n;
    }
  }
  return new Pair<>(tabVerticesLocal, tabNormalsLocal);
}




}
