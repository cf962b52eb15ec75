/*
 * Holds a cubic region of space, given by a corner and an edge length, over an OctreeNode tree
 * that records which fine cells contain points. insert descends depth levels, creating labelled
 * nodes down to the last level and then marking the final octant in the node it reached.
 * collectPoints turns the tree back into cell-centre points, countNodes counts marked cells, and
 * mergeFrom replays another voxel's points through insert. Labels are matched against this class's
 * own LABELS table, in the same way OctreeNode does.
 */
package unnamed;

import tuples.Points.Point3f;

import java.util.ArrayList;

public class Voxel {
  /**
   * Number of levels insert subdivides: nodes are created for depth minus one of them, and the
   * last level sets a mask bit.
   */
  public short depth = 0;
  /**
   * Holds the minimum corner: contains and insert measure offsets from it, and collectPoints
   * passes it as the origin.
   */
  public float[] center = new float[3];
  public float size = 0;
  /**
   * Read only by parseIndices; nothing in this class sets it.
   */
  public String path = null;
  public Object userData = null;
  /**
   * Root node. The constructor gives it an empty children list, which insert needs because it
   * iterates parent.children without a null check.
   */
  public OctreeNode node = null;
  private static final String[] LABELS;

  // 解密字串表
  static {
    // Eight slots, filled the same way as in OctreeNode but with different keys and masks.
    String[] decoded = new String[8];
    int count = 0;
    String[] payloads = { "", "" };
    for (int pass = 0; pass < payloads.length; pass++) {
      String data = payloads[pass];
      int key = pass == 0 ? 84 : 2;
      int pos = 0;
      int len = 3;
      while (true) {
        char[] chars = data.substring(pos, pos + len).toCharArray();
        int k = 0;
        do {
          int mask;
          switch (k % 7) {
            case 0:
              mask = 36;
              break;
            case 1:
              mask = 59;
              break;
            case 2:
              mask = 53;
              break;
            case 3:
              mask = 59;
              break;
            case 4:
              mask = 116;
              break;
            case 5:
              mask = 102;
              break;
            default:
              mask = 35;
              break;
          }
          chars[k] = (char) (chars[k] ^ (key ^ mask));
          k++;
        } while (k < chars.length);
        decoded[count++] = new String(chars).intern();
        pos += len;
        if (pos >= data.length()) {
          break;
        }
        len = data.charAt(pos);
        pos++;
      }
    }
    LABELS = decoded;
  }
  
  public Voxel(double[] center, double size, short depth) {
    this.node = new OctreeNode(); // OctreeNode Root
    this.node.children = new ArrayList<OctreeNode>();
    this.center[0] = (float) center[0];
    this.center[1] = (float) center[1];
    this.center[2] = (float) center[2];
    this.size = (float) size;
    this.depth = depth;
  }
  
  public int[] parseIndices() {
    if (this.path == null) {
      return null;
    }
    // Splitting on the empty pattern yields one string per character, so the path "123" gives x 1,
    // y 2 and z 3. A shorter path or a non-digit character throws.
    String[] split = this.path.split("");
    int x = Integer.parseInt(split[0]);
    int y = Integer.parseInt(split[1]);
    int z = Integer.parseInt(split[2]);
    return new int[] { x, y, z };
  }
  
  /**
   * Check if point(x,y,z) is in current voxel
   * @param x,y,z
   */
  public boolean contains(double x, double y, double z) {
    float xf = (float) (x - center[0]), yf = (float) (y - center[1]), zf = (float) (z - center[2]);
    // Each axis is tested half-open, 0 <= offset < size, so a point on the upper face lies outside
    // this voxel.
    if ((!(xf < 0) && !(xf >= size)) && (!(yf < 0) && !(yf >= size)) && (!(zf < 0) && !(zf >= size))) {
      return true;
    }
    return false;
  }
  
  /**
   * Insert point(x,y,z) to octree
   * @param x,y,z
   */
  public boolean insert(double x, double y, double z) {
    float xf = (float) (x - center[0]), yf = (float) (y - center[1]), zf = (float) (z - center[2]);
    // Same test as contains. A point outside returns false and leaves the tree untouched.
    if ((!(xf < 0) && !(xf >= size)) && (!(yf < 0) && !(yf >= size)) && (!(zf < 0) && !(zf >= size))) {
      
      OctreeNode parent = this.node; // OctreeNode Root
      
      // 此point的 node origin, node size
      float cx = this.center[0], cy = this.center[1], cz = this.center[2], cs = this.size;
      String label = null;
      // From root to leaf
      for (int i = 0; i < depth; i++) {
        // Half of the current cell. Comparing the point's offset against it picks the half on each
        // axis.
        float nSize = 0.5f * cs;
        // 每軸一個字元，依點位於該軸的哪一半而定
        label = ((float) (x - cx) < nSize ? "" : "") + ((float) (y - cy) < nSize ? "" : "")
            + ((float) (z - cz) < nSize ? "" : "");
        
        // Every level but the last descends into a child node. At the last level only the label is
        // kept, for markFromLabel below.
        if (i < depth - 1) {
          
          // Create nodes
          OctreeNode leaf = null;
          // Reuses a child with the same label, so points in the same cell share one path.
          for (OctreeNode child : parent.children) {
            if (child.label.equals(label)) {
              leaf = child;
              break;
            }
          }
          
          if (leaf == null) {
            leaf = new OctreeNode();
            leaf.children = new ArrayList<OctreeNode>();
            leaf.label = label;
            parent.children.add(leaf);
          }
          
          parent = leaf;
          
          // 更新center與size
          switch (label.hashCode()) {
            case 47665:
              if (label.equals(LABELS[3])) {
                cz += nSize;
              }
              break;
            case 47695:
              if (label.equals(LABELS[4])) {
                cy += nSize;
              }
              break;
            case 47696:
              if (label.equals(LABELS[6])) {
                cy += nSize;
                cz += nSize;
              }
              break;
            case 48625:
              if (label.equals(LABELS[2])) {
                cx += nSize;
              }
              break;
            case 48626:
              if (label.equals(LABELS[1])) {
                cx += nSize;
                cz += nSize;
              }
              break;
            case 48656:
              if (label.equals(LABELS[5])) {
                cx += nSize;
                cy += nSize;
              }
              break;
            case 48657:
              if (label.equals(LABELS[0])) {
                cx += nSize;
                cy += nSize;
                cz += nSize;
              }
              break;
          }
          // Halving at each level leaves the final cell with edge size / 2^(depth-1). For example,
          // size 8 and depth 3 give 2.
          cs = nSize;
        }
      }
      
      // With depth 0 the loop never runs, label stays null and nothing is marked, yet the call
      // still returns true.
      if (label != null && parent != null) {
        parent.markFromLabel(label);
      }
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Count number of nodes
   * @return count
   */
  public int countNodes() {
    if (this.node == null) {
      return 0;
    }
    return this.node.countNodes();
  }
  
  /**
   * Get points from nodes
   * @return points
   */
  public ArrayList<Point3f> collectPoints() {
    if (this.node == null) {
      return null;
    }
    // Starts from the same corner and full size that insert uses.
    return this.node.collectPoints(this.center[0], this.center[1], this.center[2], this.size);
  }
  
  /**
   * Merge the points of another voxel into this octree
   * @param v
   */
  public void mergeFrom(Voxel v) {
    // Each cell centre is reinserted through insert, which drops points outside this voxel. Null
    // means v had no marked cells, so there is nothing to merge.
    ArrayList<Point3f> points = v.collectPoints();
    if (points == null) {
      return;
    }
    for (Point3f p : points) {
      insert(p.x, p.y, p.z);
    }
  }
}
