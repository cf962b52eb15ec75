/*
 * Builds an OrientedBox from the effect. The transform's first two columns and its translation
 * column go into the box's property map as space-separated triples, then four numeric parameters
 * are stored as strings. Stored properties, the group and DefaultEffect.applyDefaults orientation
 * follow. Key names come from a six-entry table that the static initializer fills when the class
 * loads, and the constructor already reads keys[3].
 */
package unnamed;

public class ThicknessEffect extends Effect {
    /**
     * Six entries, all set by the static initializer.
     */
    private static final String[] keys;

    public double thickness;
    public double spacing;
    public double offset;
    public double radius;

    public ThicknessEffect() {
        super(keys[3]);
    }

    @Override
    protected ProjectItem build(boolean xmlTrace, ApplicationState settings, Project2 project, boolean interactive, boolean register) {
        OrientedBox result = new OrientedBox(settings, project);

        result.setName(name, false);
        PropertyMap ppts = result.getPropertyMap();
        // Uses the same layout as the other effects; columns of 1, 0, 0 and 0, 1, 0 become "1.0
        // 0.0 0.0" and "0.0 1.0 0.0".
        ppts.put("", transform.m00 + " " + transform.m10 + " " + transform.m20);
        ppts.put("", transform.m01 + " " + transform.m11 + " " + transform.m21);
        // The translation under keys[2]; a move by (0, 3, 0) is stored as "0.0 3.0 0.0".
        ppts.put(keys[2], transform.m03 + " " + transform.m13 + " " + transform.m23);

        // Parameters are stored as decimal strings, so a thickness of 2 becomes "2.0".
        ppts.put(keys[4], String.valueOf(thickness));
        ppts.put(keys[5], String.valueOf(spacing));
        ppts.put(keys[0], String.valueOf(offset));
        ppts.put(keys[1], String.valueOf(radius));
        result.setProperties(properties, false);
        result.setGroup(group);
        // Orientation is applied only after properties and group are set.
        DefaultEffect.applyDefaults(result, properties);
        if (interactive) result.activate();

        return result;
    }
    // Builds the key table from two encoded chunk sequences, each chunk prefixed by its length.
    static {
        // Each pass decodes the chunk after startPos with length keyCandidate. Every char is XORed
        // with keyLength and with a seven-position repeating mask, and the char after the chunk
        // gives the next length.
        String[] temp = new String[6];
        int tempIndex = 0;
        String content = "";
        int contentLength = "".length();
        int keyCandidate = 11, startPos = -1, endPos, keyLength;
        String substring;

        outer:
        while (true) {
            startPos = startPos + 1;
            endPos = startPos + keyCandidate;
            substring = content.substring(startPos, endPos);
            keyLength = 44;
            int phase = -1;

            for (; ; ) {
                char[] ca = substring.toCharArray();
                int i = 0;
                do {
                    ca[i] ^= keyLength ^ (i % 7 == 0 ? 16 : i % 7 == 1 ? 76 : i % 7 == 2 ? 106 : i % 7 == 3 ? 119 : i % 7 == 4 ? 62 : i % 7 == 5 ? 110 : 126);
                    i++;
                } while (i < ca.length);

                String candidate = new String(ca).intern();
                // Phase -1 consumes the first sequence one outer-loop pass per chunk. Its end
                // switches content to the second sequence with a first length of 8 and keyLength
                // 10 in phase 0, which assigns keys once that sequence ends.
                switch (phase) {
                    case 0:
                        temp[tempIndex++] = candidate;
                        startPos += keyCandidate;
                        if (startPos < contentLength) {
                            keyCandidate = content.charAt(startPos);
                            break;
                        }
                        keys = temp;
                        break outer;
                    default:
                        temp[tempIndex++] = candidate;
                        startPos += keyCandidate;
                        if (startPos < contentLength) {
                            keyCandidate = content.charAt(startPos);
                            continue outer;
                        }
                        content = "";
                        contentLength = "".length();
                        keyCandidate = 8;
                        startPos = -1;
                        break;
                }
                keyLength = 10;
                startPos = startPos + 1;
                endPos = startPos + keyCandidate;
                substring = content.substring(startPos, endPos);
                phase = 0;
            }

        }
    }
}
