/*
 * Packs rectangles into one fixed-size bin using a skyline bottom-left heuristic, and does all the
 * work in the constructor. It copies the input, sorts it by area from largest to smallest, and
 * tries each rectangle once. Placed rectangles get their x, y and placed fields set and go to the
 * packed list, adding to the used area; the rest go to the remaining list. The skyline is a list
 * of horizontal segments ordered by x that covers the bin width. Each placement lays a new segment
 * on top, trims the segments it covers and merges equal heights, and a final overlap check logs a
 * warning.
 */
package deviation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * SkylineBinPack - 2D Rectangle On a Bin
 * Implements the "BL" (Bottom-Left) heuristic using Skyline algorithm
 */
public class SkylineBinPack 
{
    private final int m_binWidth;
    private final int m_binHeight;

    /**
     * Segments sorted by x and contiguous from 0 to the bin width; each y is the height of the top
     * surface over that span.
     */
    private final List<SkylineBinPackNode>        m_skyline;
    private final List<SkylineBinPackRectangle>   m_rectanglesToTryAndPack;
    private final List<SkylineBinPackRectangle>   m_rectanglesPacked;
    private final List<SkylineBinPackRectangle>   m_remainingRectangles;

    public List<SkylineBinPackRectangle> getPackedRectangles() {
      return m_rectanglesPacked;
    }
    
    public List<SkylineBinPackRectangle> getRemainingRectangles() {
      return m_remainingRectangles;
    }
    
    /**
     * Sum of width*height over the packed rectangles.
     */
    private int m_areaUsed=0;    
    public int getAreaUsed() {
      return m_areaUsed;
    }
    
    public SkylineBinPack(int width, int height,@NotNull List<SkylineBinPackRectangle> rectanglesToTryAndPack) {
        m_binWidth = width;
        m_binHeight = height;

        // The copy keeps sorting from reordering the caller's list. The rectangle objects are
        // shared, so the caller sees their x, y and placed values.
        this.m_rectanglesToTryAndPack = new ArrayList<>(rectanglesToTryAndPack); // local copy
        this.m_skyline = new ArrayList<>();
        // Starts as one segment at height 0 spanning the whole bin.
        m_skyline.add(new SkylineBinPackNode(0, 0, width));

        // Sort from largest to smallest
        m_rectanglesToTryAndPack.sort((a, b) -> Integer.compare(b.width * b.height, a.width * a.height));

        // Insert each rectangle in order
        this.m_rectanglesPacked = new ArrayList<>();
        this.m_remainingRectangles=new ArrayList<>();
        m_areaUsed=0;
        // A rectangle that fails does not stop the loop, so smaller ones later may still fit.
        for (SkylineBinPackRectangle r : m_rectanglesToTryAndPack) {
            if (tryToInsert(r)) {
              this.m_rectanglesPacked.add(r);
              m_areaUsed=m_areaUsed+(r.width*r.height);
            } else {
              m_remainingRectangles.add(r);
            }
        }
        
        if (!checkNoOverlap(this.m_rectanglesPacked)) {
          Rvlog.errors("WARNING : Overlap detected");
        } 

    }

    /**
     * After placement, x and y are the rectangle's lower-left corner in the bin, with y measured
     * up from the skyline base. userData is carried unchanged.
     */
    public static class SkylineBinPackRectangle {
        public int x;
        public int y;
        public int width;
        public int height;
        public boolean placed;
        public Object userData;

        public SkylineBinPackRectangle(int width, int height, Object userData) {
            this.width = width;
            this.height = height;
            this.userData = userData;
        }
    }

    /**
     * One skyline segment: starts at x, spans width, with its top surface at y.
     */
    private static class SkylineBinPackNode {
        int x, y, width;

        SkylineBinPackNode(int x, int y, int width) {
            this.x = x;
            this.y = y;
            this.width = width;
        }
    }

    /**
     * Tries every segment as the left edge and keeps the one giving the lowest top (y+height),
     * breaking ties by smaller x. Returns false without changing anything when no segment fits.
     */
    private boolean tryToInsert(@NotNull SkylineBinPackRectangle rectangleToTryAndInsert) {
        int bestY = Integer.MAX_VALUE;
        int bestX = -1;
        int bestIndex = -1;

        int width = rectangleToTryAndInsert.width;
        int height = rectangleToTryAndInsert.height;

        // iterate through skyline nodes and try to fit rectangle
        for (int i = 0; i < m_skyline.size(); i++) {
            int y = fit(i, width, height);
            if (y >= 0) {
                SkylineBinPackNode node = m_skyline.get(i);
                if ((y + height < bestY) || (((y + height) == bestY) && (node.x < bestX))) {
                    bestY = y + height;
                    bestX = node.x;
                    bestIndex = i;
                }
            }
        }

        if (bestIndex == -1) {
            return false; // cannot place
        }

        // place rectangle
        rectangleToTryAndInsert.x = m_skyline.get(bestIndex).x;
        // Recomputed rather than stored; the skyline is unchanged since the scan, so fit returns
        // the same value.
        rectangleToTryAndInsert.y = fit(bestIndex, width, height);
        rectangleToTryAndInsert.placed = true;
        addSkylineLevel(bestIndex, rectangleToTryAndInsert);
        return true;
    }

    /**
     * Check if a rectangle of width×height fits at skyline node index
     * Returns the Y position if it fits, else -1.
     */
    private int fit(int index, int width, int height) {
        // Walks right from index, summing segment widths until the rectangle's width is covered,
        // and rests the rectangle on the highest segment it spans. For segments (0,0,10),(10,5,10)
        // and a 15x3 rectangle at index 0, the width is covered after both, so maxY is 5 and the
        // top is 8.
        SkylineBinPackNode node = m_skyline.get(index);
        int x = node.x;
        int y = node.y;
        int widthLeft = width;
        int i = index;

        if (x + width > m_binWidth) {
            return -1; // doesn't fit horizontally
        }

        int maxY = y;
        while (widthLeft > 0) {
            // Returns -1 if the segments run out before the width is covered.
            if (i >= m_skyline.size()) {
                return -1;
            }
            node = m_skyline.get(i);
            maxY = Math.max(maxY, node.y);
            if (maxY + height > m_binHeight) {
                return -1;
            }
            widthLeft -= node.width;
            i++;
        }
        return maxY;
    }

    /**
     * Insert rectangle into the skyline
     */
    private void addSkylineLevel(int index, @NotNull SkylineBinPackRectangle rect) {
        // The new segment starts at the same x as the old one at index and is inserted before it.
        SkylineBinPackNode newNode = new SkylineBinPackNode(rect.x, rect.y + rect.height, rect.width);
        m_skyline.add(index, newNode);

        // remove overlapping nodes
        for (int i = index + 1; i < m_skyline.size(); i++) {
            SkylineBinPackNode curr = m_skyline.get(i);
            SkylineBinPackNode prev = m_skyline.get(i - 1);
            if (curr.x < prev.x + prev.width) {
                int shrink = prev.x + prev.width - curr.x;
                curr.x += shrink;
                curr.width -= shrink;
                if (curr.width <= 0) {
                    m_skyline.remove(i);
                    // Step back so the segment that slid into position i is examined next.
                    i--;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        merge();
    }

    /**
     * Merge adjacent nodes at same height
     */
    private void merge() {
        // After joining a neighbour, i-- rechecks the same segment against its new neighbour, so
        // runs of three or more equal heights collapse into one.
        for (int i = 0; i < m_skyline.size() - 1; i++) {
            SkylineBinPackNode curr = m_skyline.get(i);
            SkylineBinPackNode next = m_skyline.get(i + 1);
            if (curr.y == next.y) {
                curr.width += next.width;
                m_skyline.remove(i + 1);
                i--;
            }
        }
    }

    public void printSkyline() {
        System.out.println("Skyline:");
        for (SkylineBinPackNode n : m_skyline) {
            System.out.printf("  x=%d, y=%d, w=%d%n", n.x, n.y, n.width);
        }
    }

    // ------------------------------------------------------------------------
    // Utility: generate random test rectangles and print results
    // ------------------------------------------------------------------------
    public static void main(String[] args) {
        int binW = 256, binH = 256;
        Random rnd = new Random(1234);

        int nTests = 100;
        int nRects = 500;

        for (int t = 0; t < nTests; t++) {
            List<SkylineBinPackRectangle> rects = new ArrayList<>();
            for (int i = 0; i < nRects; i++) {
                // nextInt(40) yields 0..39, so each side ranges from 4 to 43.
                int w = 4 + rnd.nextInt(40);
                int h = 4 + rnd.nextInt(40);
                rects.add(new SkylineBinPackRectangle(w, h, null));
            }

            SkylineBinPack packer = new SkylineBinPack(binW, binH, rects);
            
            if (!packer.checkNoOverlap()) {
              System.err.println("WARNING : Overlap detected in test "+t);
              return;
            }
            
            // Percentage of the bin area covered, e.g. 32768 used of 65536 gives 50.0.
            double fill = 100.0 * packer.getAreaUsed() / (binW * binH);

            System.out.printf("Test %d: %d rects placed, fill=%.1f%%%n",
                    t, packer.getPackedRectangles().size(), fill);
            
            
        }

        System.out.println("All tests passed successfully!");
    }

    // ------------------------------------------------------------------------
    // Test : verify no rectangle overlap in the final packing
    // ------------------------------------------------------------------------
    /**
     * Checks that no two placed rectangles overlap.
     * @return true if no overlap, false otherwise
     */
    public boolean checkNoOverlap() {
      return(checkNoOverlap(m_rectanglesPacked));
    }
        
    /**
     * Compares every pair once, so the cost grows with the square of the count.
     */
    private static boolean checkNoOverlap(@NotNull List<SkylineBinPackRectangle> rects) {
        for (int i = 0; i < rects.size(); i++) {
            SkylineBinPackRectangle a = rects.get(i);
            for (int j = i + 1; j < rects.size(); j++) {
                SkylineBinPackRectangle b = rects.get(j);
                if (intersect(a, b)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean intersect(SkylineBinPackRectangle a, SkylineBinPackRectangle b) {
        // Rectangles that only touch along an edge, e.g. a.x + a.width == b.x, do not count as
        // overlapping.
        return !(a.x + a.width <= b.x ||
                 b.x + b.width <= a.x ||
                 a.y + a.height <= b.y ||
                 b.y + b.height <= a.y);
    }
    
  }
