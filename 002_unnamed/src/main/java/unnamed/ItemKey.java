package unnamed;

import tuples.Points.Point2d;

/**
 * Parses marker flags, a level and an index out of a key string, and builds
 * the lookup keys that are tried against a {@link PropertyMap}.
 */
public class ItemKey {

    private static String[] sT = null;
    private static final String[] STRINGS;
    public boolean bold, italic, underline, hidden, strikethrough, filled;
    public int level, index;
    public String source, cacheKey, displayName;

    // Decodes the marker strings used by the methods below.
    static {
        String[] strings = new String[34];
        int count = 0;
        setsT(null);
        String data = "";
        int length = data.length();
        char chunkLength = '\u0011';
        int offset = -1;
        int key = 61;
        boolean secondBlock = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 30;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 28;
                        break;
                    default:
                        mask = 92;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            strings[count++] = new String(chars).intern();
            if ((offset += chunkLength) < length) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            length = data.length();
            chunkLength = '\u0006';
            offset = -1;
            key = 125;
            secondBlock = true;
        }
        STRINGS = strings;
    }

    public ItemKey(String source) {
        this.source = source;
        bold          = this.source.contains(STRINGS[21]);
        italic        = this.source.contains(STRINGS[33]);
        underline     = this.source.contains(STRINGS[22]);
        level         = -1;
        if (this.source.contains(STRINGS[32])) level = 1;
        if (this.source.contains(STRINGS[16])) level = 2;
        index         = parseIndex(this.source);
        filled        = this.source.contains(STRINGS[14]);
        hidden        = this.source.contains(STRINGS[23]);
        cacheKey      = stripMarkers(this.source);
        displayName   = stripName(this.source, true, false);
        strikethrough = this.source.contains(STRINGS[26]);
    }

    public static int parseIndex(String key) {
        int index = -1;
        if (key.contains(STRINGS[7])) {
            String[] parts  = key.split(STRINGS[12]);
            String indexRaw = parts[1].split(STRINGS[25])[0];
            index           = Integer.parseInt(indexRaw);
        }
        return index;
    }

    public static String extractBase(String key) {
        String idx = "";
        if (key.contains(STRINGS[7])) {
            String[] parts = key.split(STRINGS[27]);
            String[] base = parts[1].split(STRINGS[1]);
            idx = STRINGS[7] + base[0];
        }
        return idx;
    }

    public static String stripName(String key, boolean keepLevel, boolean keepBase) {
        String newKey;
        newKey = key.replace(STRINGS[3], "");
        newKey = newKey.replace(STRINGS[10], "");
        if (!keepLevel) {
            newKey = newKey.replace(STRINGS[24], "");
            newKey = newKey.replace(STRINGS[2], "");
        }
        if (!keepBase) newKey = newKey.replace(extractBase(key), "");
        return newKey;
    }

    public static String stripMarkers(String key) {
        String base = extractBase(key);
        key = key.replace(STRINGS[3], "");
        key = key.replace(STRINGS[10], "");
        key = key.replace(STRINGS[24], "");
        key = key.replace(STRINGS[2], "");
        key = key.replace(STRINGS[17], "");
        key = key.replace(STRINGS[8], "");
        key = key.replace(STRINGS[0], "");
        key = key.replace(STRINGS[20], "");
        key = key.replace(STRINGS[13], "");
        key = key.replace(base, "");
        return key;
    }

    public static String buildKey(String source, int level, int index, boolean underline, boolean isSpointprefix,
                                  boolean isSpoint, boolean insertBefore, boolean insertAfter) {
        boolean complete = getsT() != null;
        String ret = STRINGS[18];

        if (STRINGS[29].equals(source)) {
            ret += STRINGS[31];
            switch (level) {
                case 1:
                    ret += STRINGS[24];
                    if (complete) ret += STRINGS[2];
                    break;
                case 2:
                    ret += STRINGS[2];
                    break;
            }
            if (index != -1) ret += STRINGS[19] + String.valueOf(index);
            return ret;
        }

        if (isSpoint) {
            ret += STRINGS[30];
            switch (level) {
                case 1:
                    ret += STRINGS[24];
                    if (complete) ret += STRINGS[2];
                    break;
                case 2:
                    ret += STRINGS[2];
                    break;
            }
            if (index != -1) ret += STRINGS[7] + String.valueOf(index);
            if (insertBefore) ret += STRINGS[3];
            return ret;
        }

        if (isSpointprefix) ret += STRINGS[4];
        ret += source;
        if (!isSpointprefix && !source.toLowerCase().contains(STRINGS[6]) && !source.toLowerCase().contains(STRINGS[5])) {
            ret += underline ? STRINGS[20] : STRINGS[15];
        }
        switch (level) {
            case 1:
                ret += STRINGS[24];
                if (complete) ret += STRINGS[2];
                break;
            case 2:
                ret += STRINGS[2];
                break;
        }
        if (index != -1) ret += STRINGS[7] + String.valueOf(index);
        if (insertBefore) ret += STRINGS[3];
        if (!isSpointprefix && insertAfter) ret += STRINGS[10];
        return ret;
    }

    public static String buildSuffixedKey(String source, int level, int index) {
        boolean compiled = getsT() != null;
        String ret = buildPrefixedKey(source);

        switch (level) {
            case 1:
                ret += STRINGS[24];
                if (compiled) ret += STRINGS[2];
                break;
            case 2:
                ret += STRINGS[2];
                break;
        }
        if (index != -1) ret += STRINGS[7] + String.valueOf(index);
        return ret;
    }

    public static String buildPrefixedKey(String source) {
        if (STRINGS[9].equalsIgnoreCase(source)) return STRINGS[28];
        return STRINGS[11] + STRINGS[4] + source;
    }

    public static Object findValue(PropertyMap map, String sourceKey, int level, int index, boolean underline,
                                   boolean isSpointprefix, boolean isSpoint, boolean insertBefore, boolean insertAfter) {
        String key = buildKey(sourceKey, level, index, underline, isSpointprefix, isSpoint, insertBefore, insertAfter);
        if (map.contains(key)) {
            return map.get(key);
        }
        key = buildKey(sourceKey, -1, index, underline, isSpointprefix, isSpoint, insertBefore, insertAfter);
        if (map.contains(key)) {
            return map.get(key);
        }
        key = buildKey(sourceKey, -1, -1, underline, isSpointprefix, isSpoint, insertBefore, insertAfter);
        if (map.contains(key)) {
            return map.get(key);
        }
        return null;
    }

    public static Object findValueForItem(PropertyMap map, ItemKey item) {
        return findValue(map, item.cacheKey, item.level, item.index, item.underline, item.bold, item.italic, false, false);
    }

    public static int classifyAngle(PropertyMap map, String sourceKey, int level, int index, Point2d range) {
        boolean flagged = getsT() != null;
        if (map == null || sourceKey == null || range == null) return -1;
        Object val = findValue(map, sourceKey, level, index, false, false,
                false, false, false);
        if (val == null) return -1;
        double value = (double) val;
        if (Settings4.hasThirdFlag(buildKey(sourceKey, level, index, false,
                false, false, false, false))) {
            double normalized = value;
            if (normalized < 0) {
                normalized += Math.PI;
                if (flagged) normalized -= Math.PI;
            }
            while (normalized > Math.PI) {
                normalized -= Math.PI;
            }
            if (normalized > range.x && normalized < range.y) {
                return 1;
            }
            if (normalized - Math.PI > range.x && normalized - Math.PI < range.y) {
                return 1;
            }
            return 0;
        } else {
            if (value > range.x && value < range.y) {
                return 1;
            }
            return 0;
        }
    }

    public static void setsT(String[] sT) {
        ItemKey.sT = sT;
    }

    public static String[] getsT() {
        return sT;
    }

}
