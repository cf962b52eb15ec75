/*
 * Holds a glyph's outline as an array of segments with a matching array of weights, plus a
 * bounding box given as left, top, right and bottom edges. setData and setBounds store the values
 * they are given, and each writes a debug log entry when its completion flag is set. The log
 * messages come from a two-entry string table that a static block builds when the class loads.
 * setBounds also reads the base path from Level2, and resets it to an empty string when Logger2
 * has no instance.
 */
package unnamed;

import tuples.Col3f;

public class GlyphOutline {

    // Properties
    private Col3f[] segments;
    private float[] weights;
    private float left;
    private float top;
    private float right;
    private float bottom;

	public GlyphOutline() {
        segments = null;
        weights = null;
    }

    public Col3f[] getSegments() {
        return segments;
    }

    public float[] getWeights() {
        return weights;
    }

    public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}

	public float getRight() {
		return right;
	}

	public float getBottom() {
		return bottom;
	}
	
	/**
	 * Keeps the caller's array references, so later changes the caller makes to these arrays are
	 * seen through getSegments and getWeights.
	 */
	public void setData(Col3f[] segments, float[] weights, boolean complete) {
        this.segments = segments;
        this.weights = weights;
        
        if (complete) {
        	Log.logger.debug(strings[1]);
        }
    }

    public void setBounds(float left, float top, float right, float bottom, boolean complete) {
    	this.left = left;
    	// The value returned here is not used, and the call runs before the remaining edges are
    	// assigned.
    	Level2.getBasePath();
    	this.top = top;
    	this.right = right;
    	this.bottom = bottom;
    	
        if (complete) {
        	Log.logger.debug(strings[0]);
        }
        
        // This check runs after the bounds are stored, so the base path is reset even when no
        // debug message was logged.
        if (Logger2.getInstance() == null) {
        	Level2.setBasePath("");
        }
    }

    private static final String[] strings;

    // Decodes the string table: each chunk is preceded by its length and xored with a rotating key
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 60;
        // Starts at -1 because each pass first steps past a length character. With the first chunk
        // of 60, characters 0 to 59 are decoded, the next length is read at 60, and the next chunk
        // starts at 61.
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                // Picks one of seven values from the position within the chunk, so the sequence
                // restarts at every chunk.
                switch (pos % 7) {
                    case 0:
                        key = 12;
                        break;
                    case 1:
                        key = 60;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 84;
                        break;
                    case 4:
                        key = 18;
                        break;
                    case 5:
                        key = 118;
                        break;
                    default:
                        key = 60;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (24 ^ key));
            } while (++pos < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
            } else {
                break;
            }
        }
        strings = decoded;
    }

}
