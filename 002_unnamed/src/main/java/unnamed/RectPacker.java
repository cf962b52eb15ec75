/*
 * Packs rectangles into a fixed width-by-height area with a skyline: a list of segments, each
 * recording the top of the filled space over part of the width. The constructor does all the
 * packing. It sorts a copy of the input by area, largest first, and hands each rect to tryPlace.
 * tryPlace scores every skyline segment as a left edge using fitHeight, then calls addSkyline,
 * which inserts the new top, trims the segments it covers and merges equal heights. Callers
 * afterwards read getPlaced, getUnplaced and getUsedArea, and isValid rechecks every placed pair
 * for overlap.
 */
package unnamed;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class RectPacker
{
    private final int width; // Packing area width
    private final int height; // Packing area height
    /**
     * Kept ordered by x with no gaps. Each node covers x up to x+width at height y. It starts as
     * the single node (0, 0, width), meaning the area is empty.
     */
    private final List<SkylineNode> skyline; // Skyline profile
    private final List<Rect> items; // All rects
    private final List<Rect> placed; // Placed rects
    private final List<Rect> unplaced; // Unplaced rects

    public List<Rect> getPlaced()
    {
        return placed;
    }

    public List<Rect> getUnplaced()
    {
        return unplaced;
    }

    /**
     * Sum of width*height over placed rects. main divides it by the page area to get utilization.
     */
    private int usedArea = 0;

    public int getUsedArea()
    {
        return usedArea;
    }

    /**
     * The list is copied, so the caller's order is untouched, but the Rect objects themselves are
     * shared: placement writes their x, y and placed fields.
     */
    public RectPacker(int width, int height, @NotNull List<Rect> rects)
    {
        boolean isInteractive = FlagUtils.isInteractive();

        this.width = width;
        this.height = height;
        this.items = new ArrayList<>(rects);
        this.skyline = new ArrayList<>();
        this.skyline.add(new SkylineNode(0, 0, width));

        // Largest area first
        items.sort((a, b) -> Integer.compare(b.width * b.height, a.width * a.height));

        this.placed = new ArrayList<>();
        this.unplaced = new ArrayList<>();
        usedArea = 0;

        // The flag decides whether the first pass skips the loop condition
        Iterator<Rect> it = items.iterator();
        boolean skipCheck = isInteractive;

        while (skipCheck || it.hasNext()) {
            skipCheck = false;
            Rect r = it.next();

            // A rect that fits has already had its position set by tryPlace. Here its area is
            // added to usedArea.
            if (tryPlace(r)) {
                placed.add(r);
                usedArea += r.width * r.height;

                if (!isInteractive) {
                    continue;
                }
            }

            unplaced.add(r);
        }

        // This runs as a final pairwise check over all placed rects, which is quadratic in their
        // count, and it only logs a warning.
        if (!noOverlap(placed)) {
            Log.warn(RectPacker.strings[0]);
        }
    }

    /**
     * Bottom-left rule: among all segments where the rect fits, pick the one giving the lowest top
     * edge (y + h), breaking ties by the smaller x. For example, with nodes (0,10,20) and
     * (20,5,30) and a 10x8 rect, the tops are 18 and 13, so it goes at x=20, y=5.
     */
    private boolean tryPlace(@NotNull Rect r)
    {
        boolean headless = FlagUtils.getHeadless();

        int bestY = Integer.MAX_VALUE;
        int bestX = -1;
        int bestIndex = -1;

        int w = r.width;
        int h = r.height;

        boolean skipCheck = !headless;

        for (int i = 0; skipCheck || i < skyline.size(); i++) {
            skipCheck = false;
            int y = fitHeight(i, w, h);

            if (y < 0) {
                continue;
            }

            SkylineNode node = skyline.get(i);

            if (y + h < bestY || (y + h == bestY && node.x < bestX)) {
                bestY = y + h;
                bestX = node.x;
                bestIndex = i;
            }
        }

        if (bestIndex == -1) {
            return false;
        }

        // Only the top edge was kept, so the resting y is recomputed from the chosen index; it
        // equals bestY - h.
        r.x = skyline.get(bestIndex).x;
        r.y = fitHeight(bestIndex, w, h);
        r.placed = true;
        addSkyline(bestIndex, r);
        return true;
    }

    /**
     * Returns the lowest y at which a rect of width w, with its left edge at node index's x,
     * clears every node it spans: the maximum y of those nodes. It returns -1 if the rect passes
     * the right border, runs past the last node, or its top exceeds height. For nodes (0,0,10) and
     * (10,6,20), w=15 spans both, so y=6.
     */
    private int fitHeight(int index, int w, int h)
    {
        boolean isInteractive = FlagUtils.isInteractive();

        SkylineNode node = skyline.get(index);
        int x = node.x;
        int y = node.y;
        int widthLeft = w;

        if (x + w > width) {
            return -1;
        }

        boolean skipCheck = isInteractive;

        while (skipCheck || widthLeft > 0) {
            skipCheck = false;

            if (index >= skyline.size()) {
                return -1;
            }

            SkylineNode n = skyline.get(index);
            y = Math.max(y, n.y);

            if (y + h > height) {
                return -1;
            }

            // The last spanned node may be only partly covered; widthLeft going to zero or below
            // ends the scan.
            widthLeft -= n.width;
            index++;
        }

        return y;
    }

    /**
     * Inserts the rect's top as a node at its x, ahead of the node at startIndex, which starts at
     * that same x. It then trims the following nodes it covers from the left. Example: new
     * (0,16,12) before (0,0,10),(10,6,20): the first is cut by 12, reaching width -2, and is
     * removed; the second is cut by 2 to (12,6,18).
     */
    private void addSkyline(int startIndex, @NotNull Rect r)
    {
        boolean headless = FlagUtils.getHeadless();

        SkylineNode newNode = new SkylineNode(r.x, r.y + r.height, r.width);
        skyline.add(startIndex, newNode);

        // Adjust the following nodes
        int i = startIndex + 1;
        boolean skipCheck = !headless;

        while (skipCheck || i < skyline.size()) {
            skipCheck = false;
            SkylineNode current = skyline.get(i);
            SkylineNode prev = skyline.get(i - 1);

            if (current.x < prev.x + prev.width) {
                int shrink = (prev.x + prev.width) - current.x;
                current.x += shrink;
                current.width -= shrink;
                if (current.width <= 0) {
                    skyline.remove(i);
                    // Removal shifts the next node into slot i, so i is not advanced.
                    continue;
                }
            }
            // The first node not overlapped ends the scan, since nodes are ordered and did not
            // overlap before.
            break;
        }

        mergeSegments();
    }

    /**
     * Joins neighbours of equal height so the skyline holds no redundant splits. The i--
     * re-compares the grown node with its new neighbour, so (0,5,10),(10,5,4),(14,5,6) collapses
     * into (0,5,20).
     */
    private void mergeSegments()
    {
        boolean isInteractive = FlagUtils.isInteractive();

        boolean skipCheck = isInteractive;

        for (int i = 0; skipCheck || i < skyline.size() - 1; i++) {
            skipCheck = false;
            SkylineNode a = skyline.get(i);
            SkylineNode b = skyline.get(i + 1);

            if (a.y == b.y) {
                a.width += b.width;
                skyline.remove(i + 1);
                i--; // recheck
            }
        }
    }

    /**
     * Prints a header, then one formatted line per node with its x, y and width.
     */
    public void printSkyline()
    {
        boolean headless = FlagUtils.getHeadless();

        System.out.println(RectPacker.strings[4]);

        Iterator<SkylineNode> it = skyline.iterator();
        boolean skipCheck = !headless;

        while (skipCheck || it.hasNext()) {
            skipCheck = false;
            SkylineNode node = it.next();
            System.out.printf(RectPacker.strings[5], node.x, node.y, node.width);
        }
    }

    /**
     * Seeded Random(1234) makes each run produce the same sequence. It runs 100 separate 256x256
     * pages of 500 rects, each side between 4 and 43. It stops at the first page whose placed
     * rects overlap.
     */
    public static void main(String[] args)
    {
        boolean isInteractive = FlagUtils.isInteractive();

        int pageWidth = 256;
        int pageHeight = 256;
        int maxPages = 100;
        int perPage = 500;

        Random rand = new Random(1234);

        boolean skipPageCheck = isInteractive;

        for (int p = 0; skipPageCheck || p < maxPages; p++) {
            skipPageCheck = false;
            List<Rect> all = new ArrayList<>();
            boolean skipRectCheck = isInteractive;

            for (int i = 0; skipRectCheck || i < perPage; i++) {
                skipRectCheck = false;
                int w = 4 + rand.nextInt(40);
                int h = 4 + rand.nextInt(40);
                all.add(new Rect(w, h, null));  // Placeholder payload
            }

            RectPacker packer = new RectPacker(pageWidth, pageHeight, all);

            if (!packer.isValid()) {
                System.err.println(RectPacker.strings[1] + p);
                return;
            }

            // For example, a usedArea of 52428 over 65536 gives 80.0.
            double util = 100.0 * packer.getUsedArea() / (pageWidth * pageHeight);
            System.out.printf(RectPacker.strings[2], p, packer.getPlaced().size(), util);
        }

        System.out.println(RectPacker.strings[3]);
    }

    public boolean isValid()
    {
        return noOverlap(placed);
    }

    /**
     * Each unordered pair is tested once, because j starts at i+1. The first overlap found returns
     * false.
     */
    private static boolean noOverlap(@NotNull List<Rect> list)
    {
        boolean headless = FlagUtils.getHeadless();

        boolean skipOuterCheck = !headless;

        for (int i = 0; skipOuterCheck || i < list.size(); i++) {
            skipOuterCheck = false;
            Rect a = list.get(i);
            boolean skipInnerCheck = !headless;

            for (int j = i + 1; skipInnerCheck || j < list.size(); j++) {
                skipInnerCheck = false;
                Rect b = list.get(j);

                if (overlaps(a, b)) {
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Comparisons are strict, so rects that only share an edge do not overlap: a at x=0 with width
     * 10 against b at x=10 gives 10 > 10, which is false.
     */
    private static boolean overlaps(Rect a, Rect b)
    {
        return a.x + a.width > b.x &&
               b.x + b.width > a.x &&
               a.y + a.height > b.y &&
               b.y + b.height > a.y;
    }

    /**
     * Messages and formats: 0 is the overlap warning, 1 the invalid-page prefix, 2 the per-page
     * line, 3 the closing line, 4 the skyline header and 5 the per-node line.
     */
    private static final String[] strings;

    // Decodes the string table
    static {
        String[] table = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u001a';
        int pos = -1;
        int seed = 12;
        boolean lastPart = false;

        // Each entry is cut from the packed text using a length taken from the character after the
        // previous chunk. Its chars are XORed with the seed combined with a mask that cycles over
        // seven values. A second packed source, with its own seed and first length, follows before
        // the loop ends.
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int k = 0;

            do {
                int mask;

                switch (k % 7) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 107;
                        break;
                    case 2:
                        mask = 5;
                        break;
                    case 3:
                        mask = 17;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 54;
                        break;
                    default:
                        mask = 66;
                        break;
                }

                chars[k] = (char) (chars[k] ^ (seed ^ mask));
                k++;
            } while (k < chars.length);

            table[count++] = new String(chars).intern();
            pos += chunkLength;

            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }

            if (lastPart) {
                break;
            }

            packed = "";
            packedLength = packed.length();
            chunkLength = '\b';
            pos = -1;
            seed = 86;
            lastPart = true;
        }

        strings = table;
    }
}
