/*
 * Stores one node of a point octree: a branch node keeps labelled child nodes, and a leaf node
 * keeps an eight-bit childMask with one bit for each occupied octant. markFromLabel sets a mask
 * bit from a label. collectPoints walks down from a given origin and size, shifts each child's
 * origin by its label, and turns every set leaf bit into the centre of that octant. countNodes
 * sums the set bits over the leaves. Both walks match labels by position against the LABELS table
 * built once in the static block.
 */
package unnamed;

import tuples.Points.Point3f;

import java.util.ArrayList;

public class OctreeNode {
  // class Children變數存子節點
  public String label;
  /**
   * Null or empty marks a leaf, the same test isEmpty applies, and only then is childMask read.
   */
  public ArrayList<OctreeNode> children = null;
  /**
   * Bit i set means octant i holds a point. Bit 7 is the octant at the minimum corner and bit 0
   * the one at the far corner, as collectPoints places them.
   */
  public byte childMask = 0x00;
  /**
   * Filled once by the static block. markFromLabel and collectPoints pick entries by fixed index,
   * so the table order matters.
   */
  private static final String[] LABELS;

  // 解密字串表
  static {
    String[] decoded = new String[16];
    int count = 0;
    String[] payloads = { "", "" };
    // Each payload is read as segments: the first three characters, then a length character
    // followed by that many characters. Every character is XORed with the pass key XORed with a
    // mask that cycles through seven values.
    for (int pass = 0; pass < payloads.length; pass++) {
      String data = payloads[pass];
      int key = pass == 0 ? 60 : 49;
      int pos = 0;
      int len = 3;
      while (true) {
        char[] chars = data.substring(pos, pos + len).toCharArray();
        int k = 0;
        do {
          int mask;
          switch (k % 7) {
            case 0:
              mask = 42;
              break;
            case 1:
              mask = 72;
              break;
            case 2:
              mask = 85;
              break;
            case 3:
              mask = 109;
              break;
            case 4:
              mask = 72;
              break;
            case 5:
              mask = 33;
              break;
            default:
              mask = 41;
              break;
          }
          chars[k] = (char) (chars[k] ^ (key ^ mask));
          k++;
        } while (k < chars.length);
        // count carries over between passes, so the second payload's entries follow the first's in
        // the table.
        decoded[count++] = new String(chars).intern();
        pos += len;
        if (pos >= data.length()) {
          break;
        }
        // The character after a segment is taken as the next segment's length, not as data.
        len = data.charAt(pos);
        pos++;
      }
    }
    LABELS = decoded;
  }

  public boolean isEmpty() {
    return children == null || children.size() == 0;
  }

  /**
   * 根據 label 標記 childMask 對應八個子節點是否存在（用於葉節點）
   * 
   * @param label
   */
  public void markFromLabel(String label) {
    // Stays 0 for an unmatched label, so the OR below leaves the mask unchanged.
    int bit = 0;
    // The switch on hashCode is followed by equals, so a bit is set only for a label equal to that
    // table entry, not one that merely shares its hash.
    switch (label.hashCode()) {
      case 47664:
        if (label.equals(LABELS[11])) {
          bit = -128;
        }
        break;
      case 47665:
        if (label.equals(LABELS[7])) {
          bit = 8;
        }
        break;
      case 47695:
        if (label.equals(LABELS[15])) {
          bit = 64;
        }
        break;
      case 47696:
        if (label.equals(LABELS[0])) {
          bit = 4;
        }
        break;
      case 48625:
        if (label.equals(LABELS[4])) {
          bit = 32;
        }
        break;
      case 48626:
        if (label.equals(LABELS[13])) {
          bit = 2;
        }
        break;
      case 48656:
        if (label.equals(LABELS[10])) {
          bit = 16;
        }
        break;
      case 48657:
        if (label.equals(LABELS[1])) {
          bit = 1;
        }
        break;
    }
    // The compound OR narrows back to byte, so -128 becomes 0x80 and sets bit 7. Marking a bit
    // that is already set changes nothing, so duplicate points count once.
    this.childMask |= bit;
  }

  /**
   * Get points from leaf nodes
   * 
   * @param x,y,z Node origin (minimum corner)
   * @param size  Node size
   * @return collector
   */
  public ArrayList<Point3f> collectPoints(float x, float y, float z, float size) {
    ArrayList<Point3f> collector = null;
    // Each child, and each leaf octant, has half this node's edge.
    float hSize = 0.5f * size;
    if (!CollectionUtil.isEmpty(children)) {
      for (OctreeNode child : children) {
        float cx = x;
        float cy = y;
        float cz = z;
        // 根據 child.label 推算子節點原點
        String label = child.label; 
        // A child's minimum corner is the parent's, shifted by hSize on each axis its label
        // selects. A label that matches no case keeps the parent's corner.
        switch (label.hashCode()) {
          case 47665:
            if (label.equals(LABELS[2])) {
              cz += hSize;
            }
            break;
          case 47695:
            if (label.equals(LABELS[14])) {
              cy += hSize;
            }
            break;
          case 47696:
            if (label.equals(LABELS[6])) {
              cy += hSize;
              cz += hSize;
            }
            break;
          case 48625:
            if (label.equals(LABELS[3])) {
              cx += hSize;
            }
            break;
          case 48626:
            if (label.equals(LABELS[9])) {
              cx += hSize;
              cz += hSize;
            }
            break;
          case 48656:
            if (label.equals(LABELS[12])) {
              cx += hSize;
              cy += hSize;
            }
            break;
          case 48657:
            if (label.equals(LABELS[8])) {
              cx += hSize;
              cy += hSize;
              cz += hSize;
            }
            break;
        }

        ArrayList<Point3f> extras = child.collectPoints(cx, cy, cz, hSize);
        // A child with no points returns null, and the list is made only when first needed. An
        // empty subtree therefore yields null rather than an empty list.
        if (extras != null) {
          if (collector == null) {
            collector = new ArrayList<Point3f>();
          }

          collector.addAll(extras);
        }
      }
    } else {
      // off is a quarter of the node size, the step from an octant's corner to its centre. For x =
      // 0 and size = 4: hSize = 2 and off = 1, so bit 7 gives x 1 and bit 0 gives x 3.
      float off = 0.5f * hSize;

      // In the bit index, value 4 selects the lower z half, 2 the lower x half and 1 the lower y
      // half. For example, bit 5 gives the octant (upper x, lower y, lower z).
      if (hasBit(this.childMask, 0x00)) {
        if (collector == null) {
          collector = new ArrayList<Point3f>();
        }

        collector.add(new Point3f(x + hSize + off, y + hSize + off, z + hSize + off));
      }

      if (hasBit(this.childMask, 0x01)) {
        if (collector == null) {
          collector = new ArrayList<Point3f>();
        }

        collector.add(new Point3f(x + hSize + off, y + 0 + off, z + hSize + off));
      }

      if (hasBit(this.childMask, 0x02)) {
        if (collector == null) {
          collector = new ArrayList<Point3f>();
        }

        collector.add(new Point3f(x + 0 + off, y + hSize + off, z + hSize + off));
      }

      if (hasBit(this.childMask, 0x03)) {
        if (collector == null) {
          collector = new ArrayList<Point3f>();
        }

        collector.add(new Point3f(x + 0 + off, y + 0 + off, z + hSize + off));
      }

      if (hasBit(this.childMask, 0x04)) {
        if (collector == null) {
          collector = new ArrayList<Point3f>();
        }

        collector.add(new Point3f(x + hSize + off, y + hSize + off, z + 0 + off));
      }

      if (hasBit(this.childMask, 0x05)) {
        if (collector == null) {
          collector = new ArrayList<Point3f>();
        }

        collector.add(new Point3f(x + hSize + off, y + 0 + off, z + 0 + off));
      }

      if (hasBit(this.childMask, 0x06)) {
        if (collector == null) {
          collector = new ArrayList<Point3f>();
        }

        collector.add(new Point3f(x + 0 + off, y + hSize + off, z + 0 + off));
      }

      if (hasBit(this.childMask, 0x07)) {
        if (collector == null) {
          collector = new ArrayList<Point3f>();
        }

        collector.add(new Point3f(x + 0 + off, y + 0 + off, z + 0 + off));
      }

    }
    // Null when no leaf had any set bit.
    return collector;
  }

  /**
   * Get number of existed nodes
   * 
   * @return count
   */
  public int countNodes() {
    // Counts occupied leaf octants, not node objects. A branch sums its children and ignores its
    // own mask; a leaf counts its set bits.
    int count = 0;
    if (!CollectionUtil.isEmpty(children)) {
      for (OctreeNode child : children) {
        count += child.countNodes();
      }
    } else {
      for (int i = 0; i < 8; i++) {
        count += hasBit(this.childMask, i) ? 1 : 0;
      }
    }
    return count;
  }

  /**
   * val is sign-extended before the shift, but & 1 keeps only the bit at index, so indices 0 to 7,
   * including 7, read the byte correctly.
   */
  public static boolean hasBit(byte val, int index) {
    return ((byte) ((val >> index) & 1)) == 1;
  }
}
