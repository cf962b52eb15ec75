/*
 * Turns the effect's transform, four numeric parameters and its XML properties into a scene
 * object. build picks a TubeEdge or a QuadPlate from a type property and writes the transform's
 * first two columns and its translation column into the object's property map as space-separated
 * triples. It then stores the four parameters as strings and applies the stored properties, the
 * group and an optional frame. applyDefaults is also called by LabelEffect and ThicknessEffect to
 * orient their objects from a matrix held in the properties. Property keys come from a static
 * table filled once when the class loads, so every constructor and method depends on that block
 * having run.
 */
package unnamed;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;

public class DefaultEffect extends Effect {
    /**
     * Filled only by the static initializer with nine entries; index 2 is the name handed to the
     * superclass and the rest are property names used by build and applyDefaults.
     */
    private static final String[] keys;

    public double amount;
    public double strength;
    public double tint;
    public double blend;

    public DefaultEffect() {
        super(keys[2]);
    }

    @Override
    protected ProjectItem build(boolean xmlTrace, ApplicationState settings, Project2 project, boolean interactive, boolean register) {
        String localDefaultName = getDefaultName();
        XmlProperties ppts = properties;

        // Only a type equal to keys[7] selects a TubeEdge; every other value, including the one
        // used when properties are null, falls through to a QuadPlate.
        String type = (ppts != null) ? ppts.getString(keys[8]) : "";

        SelectableObject result;
        if (type.equals(keys[7])) {
            result = new TubeEdge(settings, project);
        } else {
            result = new QuadPlate(settings, project);
        }

        result.setName(name, false);

        PropertyMap polyPoints = result.getPropertyMap();
        // Each column is written as an x y z triple; for an identity transform the first two calls
        // store "1.0 0.0 0.0" and "0.0 1.0 0.0".
        polyPoints.put("", transform.m00 + " " + transform.m10 + " " + transform.m20);
        polyPoints.put("", transform.m01 + " " + transform.m11 + " " + transform.m21);
        // The translation column goes under keys[0]; a move by (2, 0, 5) is stored as "2.0 0.0
        // 5.0".
        polyPoints.put(keys[0], transform.m03 + " " + transform.m13 + " " + transform.m23);

        // Parameters are stored as decimal strings through String.valueOf, so 0.5 becomes "0.5".
        polyPoints.put(keys[4], String.valueOf(amount));
        polyPoints.put(keys[5], String.valueOf(strength));
        polyPoints.put(keys[3], String.valueOf(tint));
        polyPoints.put(keys[6], String.valueOf(blend));
        // The map is filled before properties, group and frame are applied, and applyDefaults
        // needs the finished object because it calls createFrame on it.
        result.setProperties(properties, false);
        result.setGroup(group);
        applyDefaults(result, properties);
        if (interactive) result.activate();

        if (localDefaultName == null) {
            Logger2.setTag("");
        }
        return result;
    }

    /**
     * Static and shared by every instance and by LabelEffect; the static initializer assigns it
     * while the class loads.
     */
    private static String defaultName;

    /**
     * Looks up a Mat4d under keys[1]. When one is present, it builds an axis frame from the
     * matrix's first two columns and its translation column, in the same triple format that build
     * uses, and applies it with the object's own primary and secondary axes. Null properties or a
     * missing entry leave the object unchanged, and an entry of another type fails the cast with
     * ClassCastException.
     */
    public static void applyDefaults(@NotNull SelectableObject so, XmlProperties ppts) {
        Object value = ppts != null ? ppts.getObject(keys[1]) : null;
        if (value != null) {
            Mat4d mat = (Mat4d) value;
            AxisFrame frame = so.createFrame(
                    mat.m00 + " " + mat.m10 + " " + mat.m20,
                    mat.m01 + " " + mat.m11 + " " + mat.m21,
                    mat.m03 + " " + mat.m13 + " " + mat.m23);

            // createFrame can return null, and then orientation is skipped.
            if (frame != null) {
                so.applyFrame(frame, so.getPrimaryAxis(), so.getSecondaryAxis());
            }
        }
    }

    public static void setDefaultName(String value) {
        DefaultEffect.defaultName = value;
    }

    public static String getDefaultName() {
        return defaultName;
    }

    // Builds the key table from two encoded chunk sequences, each chunk prefixed by its length.
    static {
        // Nine slots, one per key. Each pass takes the chunk that starts one char after startPos
        // and is keyCandidate chars long. It XORs every char with keyLength and with a mask that
        // repeats every seven positions, then reads the next chunk length from the char that
        // follows the chunk.
        String[] temp = new String[9];
        int tempIndex = 0;
        String content = "";
        int contentLength = "".length();
        int keyCandidate = 6, startPos = -1, endPos, keyLength;
        String substring;
        // Sets the shared default name during class loading, before any build call can read it.
        setDefaultName("");
        outer:
        while (true) {
            startPos = startPos + 1;
            endPos = startPos + keyCandidate;
            substring = content.substring(startPos, endPos);
            keyLength = 90;
            int phase = -1;

            for (; ; ) {
                char[] ca = substring.toCharArray();
                int i = 0;
                do {
                    ca[i] ^= keyLength ^ (i % 7 == 0 ? 7 : i % 7 == 1 ? 53 : i % 7 == 2 ? 48 : i % 7 == 3 ? 89 : i % 7 == 4 ? 94 : i % 7 == 5 ? 94 : 84);
                    i++;
                } while (i < ca.length);

                String candidate = new String(ca).intern();
                // Phase -1 walks the first sequence and restarts the outer loop for each chunk.
                // When that sequence ends, content switches to the second sequence with a first
                // length of 17, and the inner loop continues with keyLength 44 in phase 0. Phase 0
                // publishes the table to keys once the second sequence runs out.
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
                        keyCandidate = 17;
                        startPos = -1;
                        break;
                }
                keyLength = 44;
                startPos = startPos + 1;
                endPos = startPos + keyCandidate;
                substring = content.substring(startPos, endPos);
                phase = 0;
            }

        }
    }
}
