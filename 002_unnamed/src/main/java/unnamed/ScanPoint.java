/*
 * A point with a radius, held as local coordinates posX/posY that getX, getY and getZ map to world
 * space through an optional AxisFrame on every call. The indices refer into an external CloudPoint
 * list, and resolveItems copies the matching entries into items. isSimilarTo compares two points
 * by radius and by world distance, scaled by a reference radius chosen with pickLarger, and
 * pickBest folds pickLarger over a list. toString builds its text from the STRINGS table, with
 * every number formatted under Locale.US.
 */
package unnamed;

import rv3D.NotNull;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A point with a radius, given in the coordinates of an optional work surface.
 */
public class ScanPoint {
    public double posX;
    public double posY;
    public double radius;

    public AxisFrame getSurface() {
		return surface;
	}

	public void setSurface(AxisFrame surface) {
		this.surface = surface;
	}

	private AxisFrame surface;
    public Model track;
    public Object tag;
    /**
     * Positions in the CloudPoint list later passed to resolveItems; pickLarger counts null or
     * empty as zero, but resolveItems iterates it directly and so needs it non-null.
     */
    public List<Integer> indices;
    /**
     * Stays null until resolveItems runs, since neither constructor path fills it.
     */
    public List<CloudPoint> items;

	private static final String[] STRINGS;
	
	static {
	    String[] decodedArray = new String[14];
	    int decodedCount = 0;
	    String encoded = "";
	    int blockLength = encoded.length();
	    char blockIndex = 12;
	    int encryptionKey = 122;
	    int blockCounter = -1;
	    while (true) {
	        blockCounter++;
	        String currentBlock = encoded.substring(blockCounter, blockCounter + blockIndex);
	        final String decodedValue;
	        decodedValue = new String(decodeString(currentBlock.toCharArray(), encryptionKey)).intern();
	        decodedArray[decodedCount++] = decodedValue;
	        blockCounter += blockIndex;
	        if (blockCounter < blockLength) {
	            blockIndex = encoded.charAt(blockCounter);
	        } else if (encryptionKey == 122) {
	            // Continue with the second block
	            encoded = "";
	            blockLength = encoded.length();
	            blockIndex = '\t';
	            encryptionKey = 24;
	            blockCounter = -1;
	        } else {
	            break;
	        }
	    }
	
	    // Assign the decoded array to the static field
	        STRINGS = decodedArray;
	}
	
	/**
	 * XORs each char in place with encryptionKey combined with a component that cycles every seven
	 * positions, then returns the same array it was given.
	 */
	private static char[] decodeString(char[] inputChars, int encryptionKey) {
	    int i = 0;
	    do {
	        char currentChar = inputChars[i];
	
	        // Determine the decryption key from a cycle of values
	        char keyComponent;
	        switch (i % 7) {
	            case 0: keyComponent = 121; break;
	            case 1: keyComponent = 28; break;
	            case 2: keyComponent = 31; break;
	            case 3: keyComponent = 'M'; break;
	            case 4: keyComponent = '2'; break;
	            case 5: keyComponent = 'Z'; break;
	            default: keyComponent = ')';
	        }
	
	        // Apply the decryption logic to each character
	        currentChar = (char) (currentChar ^ (encryptionKey ^ keyComponent));
	        inputChars[i] = currentChar;
	        i++;
	    } while (i < inputChars.length);
	    return inputChars;
	}

    /**
     * A null surface means posX and posY are already the world X and Y, and getZ then reports 0;
     * tag and items are left unset.
     */
    public ScanPoint(AxisFrame surface, double x, double y, double radius, List<Integer> indices, Model track) {
        this.posX = x;
        this.posY = y;
        this.radius = radius;
        this.track = track;
        setSurface(surface);        
        this.indices = indices;
    }

    /**
     * X on the work surface, or posX without one
     */
    public double getX() {
        // Not cached: local z is always passed as 0, and changing the surface through setSurface
        // changes every later result.
        return surface == null ?
            posX : surface.toWorldX(posX, posY, 0);
    }

    /**
     * Y on the work surface, or posY without one
     */
    public double getY() {
    	return surface == null ?
                posY : surface.toWorldY(posX, posY, 0);
    }

    /**
     * Z on the work surface, or 0 without one
     */
    public double getZ() {
    	return surface == null ?
                0 : surface.toWorldZ(posX, posY, 0);
    }

    public Point3d getPoint() {
        return new Point3d(getX(), getY(), getZ());
    }

    /**
     * Replaces any earlier items with a new list in the order of indices, so a repeated index
     * yields a repeated item; an index outside the given list makes List.get throw.
     */
    public void resolveItems(List<CloudPoint> items) {
        this.items = new ArrayList<>();
        for (Integer index : indices) {
            this.items.add(items.get(index));
        }
    }

    @Override
    public String toString() {
        String radiusStr = String.format(Locale.US, STRINGS[10],
            radius);
        String xiStr = String.format(Locale.US, STRINGS[5],
            posX);
        String yiStr = String.format(Locale.US, STRINGS[5],
            posY);
        String xStr = String.format(Locale.US, STRINGS[5],
            getX());
        String yStr = String.format(Locale.US, STRINGS[5],
            getY());
        String zStr = String.format(Locale.US, STRINGS[5],
            getZ());
        String wkStr = STRINGS[6];
        // Without a surface, the fixed default text from the table stands in place of the surface
        // normal.
        if (surface != null) {
            Vector3d norm = new Vector3d(surface.getNormal());
            String x = String.format(Locale.US, STRINGS[5],
                norm.x);
            String y = String.format(Locale.US, STRINGS[5],
                norm.y);
            String z = String.format(Locale.US, STRINGS[5],
                norm.z);
            wkStr = STRINGS[9] + x +
                    " " + y +
                    " " + z;
        }
        String trackStr = STRINGS[12];
        String track_id = STRINGS[3];
        // Track length and index appear only when a track is set; otherwise the two default
        // entries are used.
        if (track != null) {
            String length = String.format(Locale.US, STRINGS[11],
                track.getLength());
            trackStr= STRINGS[1] + length;
            int trackIndex = track.getIndex();
            track_id = STRINGS[13] + trackIndex;
        }
        return STRINGS[4] + radiusStr +
                STRINGS[0] + xiStr + " " + yiStr +
                STRINGS[7] + xStr + " " + yStr + " " + zStr +
                STRINGS[2] + wkStr +
                STRINGS[8] + trackStr +
                STRINGS[8] + track_id;
    }

    /**
     * Whether radius and position differ by no more than tolerance times the reference radius.
     */
    public boolean isSimilarTo(@NotNull ScanPoint b, double tolerance) {
        final ScanPoint a = this;

        // The reference radius belongs to the point with more indices, not the bigger radius.
        // Example: a has radius 2 and 5 indices, b has radius 3 and 2 indices, tolerance 0.4; v =
        // 2, the difference 1 exceeds 0.8, so the result is false, whereas Math.max would give 1.2
        // and pass.
        ScanPoint larger = pickLarger(a, b);
        double v = larger != null ?
            larger.radius : Math.max(a.radius, b.radius);

        double rv = Math.abs(a.radius - b.radius);
        if (rv > tolerance * v) {
            return false;
        }

        // Both points are compared in world coordinates through getX/getY/getZ, so points on
        // different surfaces share one space.
        rv = GeometryUtil.distance(a.getX(), a.getY(), a.getZ(),
            b.getX(), b.getY(), b.getZ());
        if (rv > tolerance * v) {
            return false;
        }

        return true;
    }

    /**
     * Returns the point with more indices, or null if both have the same count.
     */
    public static ScanPoint pickLarger(@NotNull ScanPoint a, @NotNull ScanPoint b) {
        int items_a_count = !CollectionUtil.isEmpty(a.indices)
            ? a.indices.size() : 0;
        int items_b_count = !CollectionUtil.isEmpty(b.indices)
            ? b.indices.size() : 0;

        // A tie, including both lists null or empty, gives no winner.
        if (items_b_count == items_a_count) {
            return null;
        }

        return items_b_count > items_a_count ? b : a;
    }

    /**
     * Returns the point with the most indices, or null if the list is empty
     * or no point ever had more indices than the current pick.
     */
    public static ScanPoint pickBest(@NotNull List<ScanPoint> scanpoints) {
        if (CollectionUtil.isEmpty(scanpoints)) {
            return null;
        }

        // The first element is the starting pick; on a tie the current pick is kept.
        ScanPoint a = scanpoints.get(0);
        boolean swapped = false;

        int ls = 1;
        while (ls < scanpoints.size()) {
            ScanPoint b = scanpoints.get(ls);
            ScanPoint c = pickLarger(a, b);
            if (c != null) {
                a = c;
                swapped = true;
            }

            ls++;
        }

        // swapped becomes true as soon as any comparison has differing counts, so null comes back
        // only for a single-element list or when all counts are equal. Example: [p with 3, q with
        // 1] gives p, while [p with 2, q with 2] gives null.
        return swapped ? a : null;
    }
}
