/*
 * Builds a LabelShape from the effect. The transform's first two columns and its translation
 * column go into the shape's property map as space-separated triples, followed by four numeric
 * parameters and the label text. The stored properties, the group and DefaultEffect.applyDefaults
 * orientation are applied after that. Key names come from a seven-entry table that the static
 * initializer fills when the class loads. The method also reads DefaultEffect's shared default
 * name and may reset it.
 */
package unnamed;

public class LabelEffect extends Effect {
    /**
     * Seven entries, all set by the static initializer; index 2 is the superclass name.
     */
    private static final String[] keys;

    public String label = null;
    public double weight;
    public double density;
    public double opacity;
    public double brightness;

    public LabelEffect() {
        super(keys[2]);
    }

    @Override
    protected ProjectItem build(boolean xmlTrace, ApplicationState settings, Project2 project, boolean interactive, boolean register) {

        LabelShape result = new LabelShape(settings, project);

        result.setName(name, false);
        PropertyMap ppts = result.getPropertyMap();
        String local = DefaultEffect.getDefaultName();
        // Uses the same column layout as DefaultEffect.build; an m00, m10, m20 of 1, 0, 0 becomes
        // "1.0 0.0 0.0".
        ppts.put("", transform.m00 + " " + transform.m10 + " " + transform.m20);
        ppts.put("", transform.m01 + " " + transform.m11 + " " + transform.m21);
        ppts.put(keys[1], transform.m03 + " " + transform.m13 + " " + transform.m23);

        ppts.put(keys[4], String.valueOf(weight));
        ppts.put(keys[3], String.valueOf(density));
        ppts.put(keys[6], String.valueOf(opacity));
        ppts.put(keys[5], String.valueOf(brightness));
        // String.valueOf(Object) turns a null label into the text "null".
        ppts.put(keys[0], String.valueOf(label));
        result.setProperties(properties, false);
        result.setGroup(group);
        // Orientation from a stored matrix is applied last, after properties and group, as in
        // DefaultEffect.
        DefaultEffect.applyDefaults(result, properties);
        if (interactive) result.activate();

        // When Logger2 holds no tag, the shared default name in DefaultEffect is reset.
        if (Logger2.getTag() == null) {
            DefaultEffect.setDefaultName("");
        }

        return result;
    }

    // Builds the key table from two encoded chunk sequences, each chunk prefixed by its length.
    static {
        // Each pass decodes the chunk after startPos with length keyCandidate. Every char is XORed
        // with keyLength and with a seven-position repeating mask, and the char after the chunk
        // gives the next length.
        String[] temp = new String[7];
        int tempIndex = 0;
        String content = "";
        int contentLength = "".length();
        int keyCandidate = 9, startPos = -1, endPos, keyLength;
        String substring;

        outer:
        while (true) {
            startPos = startPos + 1;
            endPos = startPos + keyCandidate;
            substring = content.substring(startPos, endPos);
            keyLength = 115;
            int phase = -1;

            for (; ; ) {
                char[] ca = substring.toCharArray();
                int i = 0;
                do {
                    ca[i] ^= keyLength ^ (i % 7 == 0 ? 39 : i % 7 == 1 ? 35 : i % 7 == 2 ? 42 : i % 7 == 3 ? 94 : i % 7 == 4 ? 49 : i % 7 == 5 ? 64 : 35);
                    i++;
                } while (i < ca.length);

                String candidate = new String(ca).intern();
                // Phase -1 consumes the first sequence, restarting the outer loop for each chunk.
                // At its end, content moves to the second sequence with a first length of 8, and
                // the inner loop runs with keyLength 119 in phase 0. Phase 0 assigns keys when
                // that sequence ends.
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
                keyLength = 119;
                startPos = startPos + 1;
                endPos = startPos + keyCandidate;
                substring = content.substring(startPos, endPos);
                phase = 0;
            }

        }
    }
}
