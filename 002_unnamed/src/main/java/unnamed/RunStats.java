/*
 * Carries the figures of one run and writes them to the debug log, one line per figure, with the
 * time shown in seconds. Label text comes from a string table that the static initializer builds
 * once.
 */
package unnamed;

public record RunStats(String methodName, byte modelType, int timeMs, int iterations, int totalCalls, int nullCalls, BoundingCircle typeName) {
    public void logStats() {
        // This local shadows the record component. The component is logged on the first line, and
        // this name, derived from modelType, is logged on a later one.
        final String methodName = PeakFinder.typeName(this.modelType);
        // timeMs is divided by 1000.0, so 2345 ms becomes 2.345 before Globals.format is called
        // with 1.
        Log.Logger2.debug(RunStats.strings[2] + this.methodName() + RunStats.strings[6] + Globals.format(this.timeMs / 1000.0, 1));
        Log.Logger2.debug(RunStats.strings[4] + this.iterations());
        Log.Logger2.debug(RunStats.strings[1] + this.totalCalls());
        Log.Logger2.debug(RunStats.strings[0] + this.nullCalls());
        Log.Logger2.debug(RunStats.strings[3] + methodName);
        // The final line appears only when BoundingCircle.isPresent accepts typeName.
        if (BoundingCircle.isPresent(this.typeName)) {
            Log.Logger2.debug(RunStats.strings[5] + this.typeName.toString());
        }
    }

    /** The time the run took, in milliseconds. */
    public int elapsedMillis() {
        return this.timeMs;
    }

    /**
     * Filled by the static initializer and read by fixed index in logStats.
     */
    private static final String[] strings;

    static {
        // Decode the string table, stored as length-prefixed parts in two blocks
        final String[] decoded = new String[7];
        int count = 0;
        String data = "";
        // The first block's seed and first part length. After each part, the next length is read
        // from the char that follows it.
        int seed = 99;
        int partLength = 29;
        int offset = -1;
        boolean secondBlock = false;
        while (true) {
            offset++;
            decoded[count++] = decode(data.substring(offset, offset + partLength), seed);
            offset += partLength;
            // Once the first block is used up, the loop moves to the second block; when that one
            // is used up, the loop ends. At most 7 parts fit in the table.
            if (offset < data.length()) {
                partLength = data.charAt(offset);
            } else if (secondBlock) {
                break;
            } else {
                data = "";
                seed = 77;
                partLength = 29;
                offset = -1;
                secondBlock = true;
            }
        }
        strings = decoded;
    }

    /**
     * XORs each char with the seed combined with a key that repeats every 7 positions, so position
     * 7 uses key 127 again. Running the call twice restores the input.
     */
    private static String decode(final String part, final int seed) {
        final char[] chars = part.toCharArray();
        int pos = 0;
        do {
            final int key = switch (pos % 7) {
                case 0 -> 127;
                case 1 -> 101;
                case 2 -> 16;
                case 3 -> 41;
                case 4 -> 76;
                case 5 -> 83;
                default -> 72;
            };
            chars[pos] = (char) (chars[pos] ^ (seed ^ key));
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }
}
