package unnamed;

import util.indexation.AttributeStyle;

/**
 * Standardized formats for vertex buffers and record collections
 */
public class VertexFormats {
    private static final String[] strings;

    public static final RecordList defaultFormat;

    static {
        // decode the string table
        String[] decoded = new String[13];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '\u0006';
        int position = -1;
        int key = 88;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 17;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 96;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 66;
                        break;
                    default:
                        mask = 6;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // second block of encoded strings
            data = "";
            dataLength = data.length();
            segmentLength = '7';
            position = -1;
            key = 13;
            lastBlock = true;
        }
        strings = decoded;

        defaultFormat = MapFile.createFormats(createDefaultFormat(), 0, OctreeCodec.class)[0].getNodeMarker();
    }

    public static final Class<OctreeCodec> pointType = OctreeCodec.class;

    /**
     * @return the default record list
     */
    public static RecordList createDefaultFormat() {
        RecordList format = new RecordList(-1, null);
        format.add(new RecordAttribute(RecordType.COORDS, 3 * Float.BYTES, AttributeStyle.XYZ_MM_SIGNED, IntRange.EMPTY, strings[12]));
        format.add(new RecordAttribute(RecordType.COLOR_IRGB, Float.BYTES, AttributeStyle.UNSIGNED, IntRange.EMPTY, strings[7]));
        format.add(new RecordAttribute(RecordType.SOURCE_ID, Float.BYTES, AttributeStyle.UNSIGNED, IntRange.EMPTY, strings[1]));
        return format;
    }

    public static RecordList createFormat(boolean withQuality, int colorMode, boolean withNormals, int indexFormat) {
        return createFormatWithOptions(withQuality, colorMode, withNormals, false, indexFormat);
    }

    /**
     * @param toggle         include an extra quality channel
     * @param colorMode      passed on to Dataset
     * @param optionalFields include a normals channel
     * @param normal         include an extra generic channel
     * @param indexFormat    selects the color channel
     */
    public static RecordList createFormatWithOptions(boolean toggle, int colorMode, boolean optionalFields, boolean normal, int indexFormat) {
        Log.logger.debug(strings[11]);
        RecordList format = new RecordList(-1);
        format.add(new RecordAttribute(RecordType.COORDS, 3 * Float.BYTES, AttributeStyle.XYZ_FLOAT_MOTOR, IntRange.EMPTY, strings[3]));

        // color and intensity
        switch (indexFormat) {
            case 1:
                format.add(new RecordAttribute(RecordType.COLOR_INTENSITY, Byte.BYTES, AttributeStyle.UNSIGNED, IntRange.EMPTY, strings[5]));
                break;
            case 3:
                format.add(new RecordAttribute(RecordType.COLOR_RGB, 3, AttributeStyle.UNSIGNED, IntRange.EMPTY, strings[10]));
                break;
            case 4:
                format.add(new RecordAttribute(RecordType.COLOR_IRGB, Float.BYTES, AttributeStyle.UNSIGNED, IntRange.EMPTY, strings[2]));
                break;

            default:
                Log.logger.error(strings[4] + indexFormat + strings[6]);
        }

        Dataset.applyColorMode(format, colorMode);

        if (toggle) {
            format.add(new RecordAttribute(RecordType.QUALITY_V1, Byte.BYTES, AttributeStyle.UNSIGNED, IntRange.EMPTY, strings[9]));
        }
        // add optional e.g. normals
        if (optionalFields) {
            format.add(new RecordAttribute(RecordType.NORMAL, Float.BYTES, AttributeStyle.GENERIC, IntRange.EMPTY, strings[0]));
        }

        if (normal) {
            format.add(new RecordAttribute((byte) 0, Float.BYTES, AttributeStyle.GENERIC, IntRange.EMPTY, strings[8], null));
        }

        return format;
    }
}
