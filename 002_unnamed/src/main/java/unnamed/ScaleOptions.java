/*
 * Scaling options for a project item: scale, level, enabled flag, output path and conflict mode.
 * One constructor derives these from a ConfigEvent; the other reads them from a key/value map and
 * then resolves the output path through the project's cache manager. Keys and property names are
 * matched against a static string table that is built at class load. getProperty answers a few
 * names directly and passes every other name on to the source event. toggleMode flips the conflict
 * mode and notifies ActionHub.
 */
package unnamed;

import rv3D.NotNull;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

public class ScaleOptions {

    private double scale;
    private int level;
    private boolean enabled;
    private Path outputPath;
    private ConfigEvent source;
    private final ProjectInfo2 context;

    private ConflictState mode;
    private static final String lookupKey12;
    private static final String lookupKey6;
    private static final String lookupKey14;
    private static final String lookupKey13;
    private static final String lookupKey8;
    private static final String lookupKey7;
    private static final String lookupKey16;
    private static final String lookupKey1;
    /**
     * Static and shared by all instances; the static block sets it to 0, and computeCode reads it.
     */
    private static int flag;
    private static final String[] strings;

    // Decodes the string table from two packed tables, each chunk preceded by its length
    static {
        String[] decoded = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 11;
        // Sets the flag before any instance exists, so computeCode returns 'O' unless setFlag is
        // called later.
        setFlag(0);
        int index = -1;
        int xorBase = 48;
        boolean secondTable = false;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 11;
                        break;
                    case 1:
                        key = 121;
                        break;
                    case 2:
                        key = 74;
                        break;
                    case 3:
                        key = 119;
                        break;
                    case 4:
                        key = 80;
                        break;
                    case 5:
                        key = 73;
                        break;
                    default:
                        key = 40;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (xorBase ^ key));
            } while (++pos < chars.length);
            decoded[count++] = new String(chars).intern();
            // The character that follows a chunk gives the next chunk's length. When the first
            // table runs out, the second table starts, and decoding ends when the second table is
            // exhausted.
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
            } else if (!secondTable) {
                // the remaining strings come from a second table with another key
                secondTable = true;
                packed = "";
                packedLength = packed.length();
                chunkLength = 4;
                xorBase = 27;
                index = -1;
            } else {
                break;
            }
        }
        strings = decoded;
        lookupKey6 = strings[6];
        lookupKey1 = strings[1];
        lookupKey8 = strings[8];
        lookupKey14 = strings[14];
        lookupKey16 = strings[16];
        lookupKey7 = strings[7];
        lookupKey13 = strings[13];
        lookupKey12 = strings[12];
    }

    // Initializer
    public ScaleOptions(@NotNull ConfigEvent source) {
        level = source.getLevel();
        enabled = (source instanceof ProjectItem);
        outputPath = null;
        this.source = source;
        context = source.getProjectInfo();

        mode = ConflictState.CLASH;
        scale = ActionHub.getInstance().getDefaultScale();
    }

    // Initializer
    public ScaleOptions(Map<String, Object> map, @NotNull ProjectInfo2 project) {
        context = project;
        applyOptions(map);
    }

    /**
     * Entries with unknown keys are ignored. The level and mode values are unboxed, so a null
     * value under those keys throws. Enabled is true for any non-null value, even Boolean.FALSE.
     */
    protected void applyOptions(Map<String, Object> map) {
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        for(; it.hasNext(); ) {
            Map.Entry<String, Object> en = it.next();
            String key = en.getKey();
            Object value = en.getValue();

            if (key.equals(strings[15])) {
                setLevel((Integer) value);
            } else if (key.equals(strings[9])) {
                setEnabled(value != null);
            } else if (key.equals(strings[0])) {
                setMode(((boolean) value) ? ConflictState.CLASH : ConflictState.NONE);
            } else if (key.equals(strings[11])) {
                setScale((double) value);
            } else if (key.equals(strings[10])) {
                setOutputPath(value);
            }
        }

        applyFromContext();
    }

    /**
     * With the flag at 0, the code is 'O', which is not zero. An enabled option then keeps the
     * path found by index and returns. In every other case, the path found by key is used, and it
     * replaces any path found by index.
     */
    private void applyFromContext() {
        int code = computeCode();
        CacheManager md = context.getCache().getManager();
        if (isEnabled()) {
            setOutputPath(md.getByIndex(getLevel()));
            if (code != 0) {
                return;
            }
        }
        setOutputPath(md.getByKey(getLevel()));
    }

    // Properties
    public ConfigEvent getSource() {
        return source;
    }

    private void setSource(ConfigEvent source) {
        this.source = source;
    }

    public double getScale() {
        return scale;
    }

    private void setScale(double scale) {
        this.scale = scale;
    }

    public boolean isClashMode() {
        return (mode == ConflictState.CLASH);
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private int getLevel() {
        return level;
    }

    private void setLevel(int level) {
        this.level = level;
    }

    private Path getOutputPath() {
        return outputPath;
    }

    private void setOutputPath(Object value) {
        outputPath = IntStrings.toPath(value);
    }

    public ConflictState getMode() {
        return mode;
    }

    private void setMode(ConflictState mode) {
        this.mode = mode;
    }

    public String getLabel() {
        // Returns an empty string, never null, when there is no source.
        return source != null ? source.getName() : "";
    }

    /**
     * Checks the fixed names in order, and a name handled here is never passed to the source. The
     * mode name returns Boolean.TRUE only for CLASH.
     */
    public Object getProperty(String property, String... template) {
        if (property.equals(strings[5])) {
            return getMode() == ConflictState.CLASH ? Boolean.TRUE : Boolean.FALSE;
        } else if (property.equals(strings[2])) {
            return getLabel();
        } else if (property.equals(strings[4])) {
            return getSource().getValue();
        } else if (property.equals(strings[3])) {
            return getSourceDescription();
        } else if (property.equals(strings[17])) {
            return getModeString();
        }

        // delegate
        return source != null ? source.getProperty(property, template) : null;
    }

    private Object getModeString() {
        // Returns an empty string when the mode is null, which can happen with the map
        // constructor.
        return getMode() != null ? getMode().toString() : "";
    }

    private String getSourceDescription() {
        if (source == null) return null;

        if (source instanceof ProjectDocument) {
            ((ProjectDocument) source).getText();
        }

        // For every source type, including ProjectDocument, the result is the source's own getText
        // value.
        return source.getText();
    }

    // Methods
    public void toggleMode() {
        if (getMode() == ConflictState.CLASH) {
            setMode(ConflictState.NONE);
        } else {
            setMode(ConflictState.CLASH);
        }
        ActionHub.getInstance().refresh();
        ActionHub.getInstance().register(this);
    }

    public static void setFlag(int value) {
        flag = value;
    }

    public static int getFlag() {
        return flag;
    }

    /**
     * Returns the character 'O' while the shared flag is 0, and 0 for any other flag value.
     */
    public static int computeCode() {
        if (getFlag()==0) {
            return 'O';
        }
        return 0;
    }

}
