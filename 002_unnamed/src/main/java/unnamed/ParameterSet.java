/*
 * Stores one named parameter set: a frequency, a two-value bounds pair, sample count and limit,
 * depth, a two-value size pair, stride, offset count and an optional direction vector. describe()
 * writes these as separate prefixed lines, toRecord() writes them as one record line, and
 * parseFrom() reads the same fields back from a token array in the record's order. Both writers
 * and the reader handle the direction's axes the same way, so a direction survives a write and
 * read unchanged. The static initializer fills the label prefixes and the default arrays before
 * any instance is built, and the constructor depends on those arrays.
 */
package unnamed;

import java.util.List;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

class ParameterSet
{
    private double frequency;
    private double[] bounds;
    private int sampleCount;
    private int sampleLimit;
    private Point3d origin;
    private int depth;
    private int[] sizes;
    private int stride;
    private int offsetCount;
    private String label;
    private Vector3d direction;

    /**
     * Twelve prefix strings built by the static initializer; describe() uses entries 0 and 3 as
     * its opening and closing lines and the other entries as prefixes for individual fields.
     */
    private static final String[] labelTable;
    /**
     * Two-element default bounds, {0.2, 0.2}, assigned to every new instance by reference.
     */
    private static final double[] DEFAULT_FACTORS;
    /**
     * Two-element default sizes, {10, 10}, shared by reference in the same way as DEFAULT_FACTORS.
     */
    private static final int[] DEFAULT_COUNTS;
    private static final double DEFAULT_FREQUENCY = 0.1D;
    private static final int DEFAULT_DEPTH = 10;
    private static final int DEFAULT_SAMPLE_LIMIT = 200;
    private static final int DEFAULT_STRIDE = 100;
    private static final int DEFAULT_OFFSET = 1;
    private static final int DEFAULT_SAMPLE_SPACING = 5;

    final double getFrequency() { return frequency; }

    final double[] getBounds() { return bounds; }

    final int getSampleCount()
    {
        return sampleCount;
    }

    final int getSampleLimit()
    {
        return sampleLimit;
    }

    private Point3d getOrigin()
    {
        return origin;
    }

    final int getDepth()
    {
        return depth;
    }

    final int[] getSizes()
    {
        return sizes;
    }

    final int getStride()
    {
        return stride;
    }

    final int getOffsetCount()
    {
        return offsetCount;
    }

    final String getLabel()
    {
        return label;
    }

    final Vector3d getDirection()
    {
        return direction;
    }

    public void setFrequency(double value)
    {
        frequency = value;
    }

    public void setBounds(double[] value)
    {
        bounds = value;
    }

    public void setSampleCount(int value)
    {
        sampleCount = value;
    }

    public void setSampleLimit(int value)
    {
        sampleLimit = value;
    }

    public void setOrigin(Point3d value)
    {
        origin = value;
    }

    public void setDepth(int value)
    {
        depth = value;
    }

    public void setSizes(int[] value)
    {
        sizes = value;
    }

    public void setStride(int value)
    {
        stride = value;
    }

    public void setOffsetCount(int value)
    {
        offsetCount = value;
    }

    public void setLabel(String value)
    {
        label = value;
    }

    public void setDirection(Vector3d value)
    {
        direction = value;
    }

    /**
     * Every field gets a fixed starting value and origin and direction start as null. Bounds and
     * sizes point at the shared static arrays, so writing into the array from getBounds() or
     * getSizes() on a default instance changes it for every instance that still uses the defaults.
     */
    public ParameterSet(String paramLabel)
    {
        setFrequency(DEFAULT_FREQUENCY);
        setDepth(10);

        setBounds(DEFAULT_FACTORS);
        setSizes(DEFAULT_COUNTS);
        setSampleCount(1);
        setStride(5);
        setSampleLimit(DEFAULT_SAMPLE_LIMIT);
        setOffsetCount(100);
        setOrigin(null);
        setDirection(null);
        setLabel(paramLabel);
    }

    /**
     * Appends one prefixed line per field to output, starting with labelTable[0] and ending with
     * labelTable[3]. A null label prints as an empty string, and bounds and sizes must each have
     * at least two elements.
     */
    public void describe(List<String> output)
    {
        output.add(labelTable[0]);
        String labelText = label != null ? label : "";
        output.add(labelTable[2] + labelText);
        double freq = frequency;
        output.add(labelTable[11] + freq);
        double boundsLow = bounds[0];
        double boundsHigh = bounds[1];
        output.add(labelTable[6] + boundsLow + " " + boundsHigh);
        String sampleCountText = String.valueOf(sampleCount);
        output.add(labelTable[9] + sampleCountText);
        String sampleLimitText = String.valueOf(sampleLimit);
        output.add(labelTable[7] + sampleLimitText);
        // The direction line appears only when a direction is set, printed as -x, z, y so that it
        // matches the record layout.
        if (direction != null)
        {
            String dirX = String.valueOf(-direction.x);
            String dirZ = String.valueOf(direction.z);
            String dirY = String.valueOf(direction.y);
            output.add(labelTable[1] + dirX + " " + dirZ + " " + dirY);
        }
        String depthText = String.valueOf(depth);
        output.add(labelTable[8] + depthText);
        String sizeX = String.valueOf(sizes[0]);
        String sizeY = String.valueOf(sizes[1]);
        output.add(labelTable[4] + sizeX + " " + sizeY);
        String strideText = String.valueOf(stride);
        output.add(labelTable[5] + strideText);
        String offsetCountText = String.valueOf(offsetCount);
        output.add(labelTable[10] + offsetCountText);
        output.add(labelTable[3]);
    }

    /**
     * Builds a single string from the fields in exactly the order parseFrom() consumes them, then
     * appends it to output.
     */
    public void toRecord(List<String> output)
    {
        String line = "";
        line = line + (label != null ? label : "");
        line = line + "" + String.valueOf(frequency);
        line = line + "" + String.valueOf(bounds[0]);
        line = line + "" + String.valueOf(bounds[1]);
        line = line + "" + String.valueOf(sampleCount);
        line = line + "" + String.valueOf(sampleLimit);
        // A constant 0 fills the slot that parseFrom() parses and then discards.
        line = line + "" + String.valueOf(0);
        line = line + "" + String.valueOf(depth);
        line = line + "" + String.valueOf(sizes[0]);
        line = line + "" + String.valueOf(sizes[1]);
        line = line + "" + String.valueOf(stride);
        line = line + "" + String.valueOf(offsetCount);
        // Flag 1 tells parseFrom() that three direction values follow; flag 0 means none follow.
        line = line + "" + String.valueOf(direction != null ? 1 : 0);
        if (direction != null)
        {
            // Axes are stored as -x, z, y. For example, a direction (1, 2, 3) is written as -1.0,
            // 3.0, 2.0.
            line = line + "" + String.valueOf(-direction.x);
            line = line + "" + String.valueOf(direction.z);
            line = line + "" + String.valueOf(direction.y);
        }
        output.add(line);
    }

    /**
     * Reads fields starting at startIdx and returns the index just past the last token it used.
     * Starting at 0, it returns 13 when the direction flag is 0 and 16 when it is 1. Bad numbers
     * throw NumberFormatException, and too few tokens throw ArrayIndexOutOfBoundsException partway
     * through, leaving the fields read before that point already set.
     */
    public int parseFrom(String[] tokens, int startIdx)
    {
        int current = startIdx;
        setLabel(tokens[(current++)]);
        setFrequency(Double.parseDouble(tokens[(current++)]));
        // Fresh arrays are used here, so a parsed instance stops sharing the static default
        // arrays.
        double[] boundsValues = new double[2];
        boundsValues[0] = Double.parseDouble(tokens[(current++)]);
        boundsValues[1] = Double.parseDouble(tokens[(current++)]);
        setBounds(boundsValues);
        setSampleCount(Integer.parseInt(tokens[(current++)]));
        setSampleLimit(Integer.parseInt(tokens[(current++)]));
        // This token is checked to be an integer but its value is not kept.
        Integer.parseInt(tokens[(current++)]);
        setDepth(Integer.parseInt(tokens[(current++)]));
        int[] sizesValues = new int[2];
        sizesValues[0] = Integer.parseInt(tokens[(current++)]);
        sizesValues[1] = Integer.parseInt(tokens[(current++)]);
        setSizes(sizesValues);
        setStride(Integer.parseInt(tokens[(current++)]));
        setOffsetCount(Integer.parseInt(tokens[(current++)]));
        // When the flag is not 1, no direction is read and any direction set earlier stays as it
        // was.
        boolean hasDirection = Integer.parseInt(tokens[(current++)]) == 1;
        if (hasDirection)
        {
            Vector3d dir = new Vector3d();
            // This undoes the axis mapping used by toRecord(). The tokens -1.0, 3.0, 2.0 give x =
            // 1.0, z = 3.0 and y = 2.0, which restores (1, 2, 3).
            dir.x = (-Double.parseDouble(tokens[(current++)]));
            dir.z = Double.parseDouble(tokens[(current++)]);
            dir.y = Double.parseDouble(tokens[(current++)]);
            setDirection(dir);
        }
        return current;
    }

    // Decodes the label table and sets up the default arrays
    static
    {
        String[] decoded = new String[12];
        int index = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // The character value 13 is the length of the first chunk. After each chunk, the character
        // that follows it gives the length of the next chunk.
        char chunkLength = '\r';
        int position = -1;
        outer: while (true) {
            // The first source is read with key 81 and pass -1, so each decoded chunk takes the
            // default branch of the switch below.
            int key = 81;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                int mode = pass;
                int modeCopy = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                int limit = charCount;
                char[] buffer = chars;
                int keyCopy = key;
                int checkEnd;
                if (charCount <= 1) {
                    checkEnd = 0;
                } else {
                    checkEnd = 1;
                }
                while (true) {
                    if (checkEnd != 0) {
                        int limitSnapshot = limit;
                        char[] bufferSnapshot = buffer;
                        int keySnapshot = keyCopy;
                        limit = limitSnapshot;
                        if (limitSnapshot <= charIndex) {
                            String value = new String(buffer).intern();
                            int finalLimit = limit;
                            switch (mode) {
                                case 0:
                                    decoded[index++] = value;
                                    // Case 0 applies only to the second source. Once its last
                                    // chunk is stored, the table and both default arrays are
                                    // published and the whole loop ends.
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    labelTable = decoded;
                                    DEFAULT_FACTORS = new double[] { 0.2D, 0.2D };
                                    DEFAULT_COUNTS = new int[] { 10, 10 };
                                    break outer;
                                default:
                                    decoded[index++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue outer;
                                    }
                                    // When the first source runs out, the loop moves to a second
                                    // source whose first chunk length is 27.
                                    encoded = "";
                                    encodedLength = ""
                                            .length();
                                    chunkLength = '\u001b';
                                    position = -1;
                                    break;
                            }
                            // The second source uses key 65 and pass 0, so its chunks go to case
                            // 0.
                            key = 65;
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            pass = 0;
                            break;
                        }
                        checkEnd = 0;
                        continue;
                    }
                    int xorKey = keyCopy;
                    char[] target = buffer;
                    int targetIndex = charIndex;
                    while (true) {
                        char[] targetChars = target;
                        int slot = targetIndex;
                        int baseKey = xorKey;
                        char original = target[targetIndex];
                        int mask;
                        // The mask depends on the position within the chunk and cycles through
                        // seven values.
                        switch (charIndex % 7) {
                            case 0:
                                mask = 7;
                                break;
                            case 1:
                                mask = 51;
                                break;
                            case 2:
                                mask = 35;
                                break;
                            case 3:
                                mask = 100;
                                break;
                            case 4:
                                mask = 124;
                                break;
                            case 5:
                                mask = 104;
                                break;
                            default:
                                mask = 61;
                                break;
                        }
                        // Each character is XORed with key ^ mask. At index 8 with key 81, 8 % 7 =
                        // 1 gives mask 51, so the character is XORed with 81 ^ 51 = 98.
                        targetChars[slot] = (char) (original ^ (baseKey ^ mask));
                        charIndex++;
                        // Keys 81 and 65 are non-zero, so after each character control goes back
                        // to the end-of-chunk check.
                        if (keyCopy != 0) {
                            checkEnd = 1;
                            break;
                        }
                        xorKey = keyCopy;
                        target = buffer;
                        targetIndex = keyCopy;
                    }
                }
            }
        }
    }
}
