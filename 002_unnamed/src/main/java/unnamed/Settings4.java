/*
 * Holds tunable settings as static fields. The closing static block sets defaults, and
 * load(PropertyMap) overwrites a field only when its key is present. While loading it turns
 * degrees into radians or absolute cosines and parses packed text into group, scale-table, range,
 * point and value maps. Lookup and format helpers read those fields, so their results depend on
 * the last load. A lazily rebuilt index pairs objects from the registered FilteredView listeners
 * by a shared key. Four sub-configuration maps each have a getter family, chosen by the ...For
 * methods, and every text key comes from an interned string table built at class load.
 */
package unnamed;

import org.apache.commons.lang3.tuple.ImmutablePair;

import tuples.Col3f;
import tuples.Points.Point2d;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so all callers in the process share one copy of each setting, one string
 * table and one pairing index.
 */
public class Settings4 {
    /**
     * Defaults for margin, spacing, padding, inset and scale. The closing static block assigns the
     * same numbers as literals rather than reading these constants, so changing a constant here
     * does not change the starting value of its field.
     */
    public static final double DEFAULT_MARGIN = 0.03;
    public static final double DEFAULT_SPACING = 0.01;
    public static final double DEFAULT_PADDING = 0.05;
    public static final double DEFAULT_INSET = 0.05;
    public static final double DEFAULT_SCALE = 1.0;
    /**
     * These start at the values of the matching DEFAULT_ constants, and load replaces each one
     * when its key is present. load never sets inset.
     */
    public static double margin;
    public static double spacing;
    public static double padding;
    public static double scale;
    public static double inset;
    public static final double UNIT_SCALE = 1.0;
    public static final double HALF = 0.5;
    public static final double MAX_DISTANCE = 20.0;
    public static final boolean ENABLED = true;
    public static final int DEFAULT_LEVEL = 3;
    public static final double PRECISION = 1000.0;
    /**
     * The degrees-to-radians factor pi/180. It is used only to build COS_ONE_DEGREE; load converts
     * with Math.PI / 180.0 inline instead.
     */
    public static final double DEG_TO_RAD = 0.017453292519943295;
    public static final double DEFAULT_STEP = 0.05;
    /**
     * Cosine of one degree, about 0.99985. It is computed in the closing static block because
     * Math.cos is not a constant expression.
     */
    public static final double COS_ONE_DEGREE;
    /**
     * Has no default and stays null until load runs; load rebuilds it on every call from zoomStep.
     */
    public static ColorMap colorMap;
    /**
     * The TEXT_ constants are copies of the string-table entries with the same index, assigned in
     * the first static block. They are not compile-time constants, so their values exist only
     * after that block has run.
     */
    public static final String TEXT_37;
    public static final String TEXT_168;
    public static final String TEXT_268;
    public static final String TEXT_136;
    public static final String TEXT_189;
    public static final String TEXT_195;
    public static final String TEXT_154;
    public static final String TEXT_79;
    public static final String TEXT_362;
    public static final String TEXT_275;
    public static final String TEXT_1;
    public static final String TEXT_354;
    public static final String TEXT_287;
    public static final String TEXT_302;
    public static final String TEXT_331;
    public static final String TEXT_271;
    public static final String TEXT_372;
    public static final String TEXT_199;
    public static final String TEXT_216;
    public static final String TEXT_98;
    public static final String TEXT_81;
    public static final String TEXT_228;
    public static final String TEXT_112;
    public static final String TEXT_219;
    public static final String TEXT_17;
    public static final String TEXT_303;
    public static final String TEXT_80;
    public static final String TEXT_246;
    public static final String TEXT_170;
    public static final String TEXT_125;
    public static final String TEXT_149;
    public static final String TEXT_247;
    public static final String TEXT_318;
    public static final String TEXT_332;
    public static final String TEXT_67;
    /**
     * Step sizes parallel to scaleValues: scaleKeys.get(i) is the step used for distances up to
     * scaleValues.get(i). Both lists start empty and only load fills them, so lookupStep needs at
     * least one loaded entry.
     */
    public static List<Double> scaleKeys;
    /**
     * Distance limits, kept in ascending order by the insertion in load. This list must stay the
     * same length as scaleKeys.
     */
    public static List<Double> scaleValues;
    public static double baseDelta;
    public static double secondaryDelta;
    public static boolean usePrimary;
    public static final String TEXT_340;
    public static final String TEXT_265;
    public static final String TEXT_266;
    public static final String TEXT_291;
    public static final String TEXT_184;
    public static final String TEXT_159;
    public static final String TEXT_110;
    public static final String TEXT_36;
    public static final String TEXT_123;
    public static final String TEXT_241;
    public static final String TEXT_71;
    public static final String TEXT_218;
    public static final String TEXT_169;
    public static final String TEXT_333;
    public static final String TEXT_27;
    public static final String TEXT_338;
    public static final String TEXT_301;
    public static final String TEXT_131;
    public static final String TEXT_293;
    public static final String TEXT_58;
    public static final int DEFAULT_SIZE = 18;
    public static final String TEXT_260;
    public static final String TEXT_19;
    public static final String TEXT_53;
    public static final String TEXT_73;
    public static final String TEXT_280;
    public static final String TEXT_326;
    public static final String TEXT_221;
    public static final String TEXT_262;
    public static final String TEXT_3;
    /**
     * Stored as the absolute cosine of an angle, not as the angle itself. load reads degrees and
     * keeps |cos(deg * pi / 180)|, so a larger angle up to 90 degrees gives a smaller value. The
     * defaults are 50 degrees for A and B (about 0.643) and 20 degrees for C (about 0.940).
     */
    public static double angleLimitA;
    public static double angleLimitB;
    public static double angleLimitC;
    /**
     * Defaults 5.0 and 10.0. load replaces each one independently, and no ordering between the two
     * is enforced here.
     */
    public static double lowSpeed;
    public static double highSpeed;
    /**
     * Defaults to 8192. load reads it with a plain cast, so the stored value must be a boxed
     * Integer.
     */
    public static int bufferSize;
    public static boolean strictMode;
    /**
     * The four enabled flags, counts, ratios and limits form four parallel groups with the same
     * defaults: true, 1, 0.65 and 5. load reads the flags with getBoolean, but reads the numbers
     * with plain casts, so a stored value of the wrong boxed type throws ClassCastException.
     */
    public static boolean firstEnabled;
    public static boolean secondEnabled;
    public static boolean thirdEnabled;
    public static boolean fourthEnabled;
    public static int firstCount;
    public static int secondCount;
    public static int thirdCount;
    public static int fourthCount;
    public static double firstRatio;
    public static double secondRatio;
    public static double thirdRatio;
    public static double fourthRatio;
    public static int firstLimit;
    public static int secondLimit;
    public static int thirdLimit;
    public static int fourthLimit;
    /**
     * Maps a group name to its member list. Null means no grouping is configured: isAllowed then
     * accepts everything and findGroupsContaining returns null. load replaces it with a new map
     * whenever the group key is present.
     */
    public static Map<String, List<String>> groupMembers;
    /**
     * Maps a lowercased range name to a (min, max) pair. A range given with a single point holds
     * the same Point2d object on both sides.
     */
    public static Map<String, ImmutablePair<Point2d, Point2d>> namedRanges;
    /**
     * Maps a lowercased point name to its point. The entry whose name matches the reserved
     * default-point name goes into defaultRange instead of this map.
     */
    public static Map<String, Point2d> namedPoints;
    /**
     * Maps a lowercased value name to an angle already converted by GeometryUtil.toRadians. The
     * reserved default-angle name sets defaultAngle instead of adding an entry.
     */
    public static Map<String, Double> namedValues;
    public static double snapDistance;
    public static double tolerance;
    /** The size of the slabs a surface is cut into, their number and how they are cut. */
    public static double slabWidth;
    public static double slabHeight;
    public static int sliceCount;
    public static int sliceMode;
    /** Display and export options of the plates, boxes, circles and tubes, set from the configuration. */
    public static boolean renderEnabled;
    public static boolean showAuxiliary;
    public static boolean showEdges;
    public static boolean showHandles;
    public static boolean showLabels;
    public static boolean settingAU, settingAV, settingAY, settingAZ, setting2, setting3, setting6, setting7;
    public static boolean useFlag;
    public static boolean colorOne;
    public static boolean defaultLighting;
    public static double cosOfSmallAngle;
    public static double minScale;
    public static double maxScale;
    public static double zoomFactor;
    /** Ratios of the search areas around a plate (offsets: the embedding area, limits: the inner area), per plate and for rail plates (labelPadA-D). */
    public static double offsetX = 1.5, offsetY = 1.5, limitX = 0.8, limitY = 0.8;
    public static double labelPadA = 1.5, labelPadB = 2.5, labelPadC = 0.8, labelPadD = 2;
    /** Smudge settings of the rail detections (001 RvDUS smudgeRange/smudgeHoleRatio/smudgeHoleRangeInflator _rails). */
    public static int defaultShadeA = 1, defaultShadeC = 5;
    public static double defaultShadeB = 0.65;
    public static int widthValue;
    public static int heightValue;
    public static String[] groupExportKeys;
    public static String[] typeExportKeys;
    public static String[] categoryExportKeys;
    /**
     * Half-width of the symmetric range that getNamedRange returns for an unknown name. The
     * default 0.02 gives (-0.02, 0.02).
     */
    private static double defaultSpread;
    /**
     * The fallback point of getNamedPoint, returned by reference. load either changes its x and y
     * in place, which callers already holding it see, or, for the reserved name, swaps in a new
     * object that those callers never see.
     */
    private static Point2d defaultRange;
    public static double gridStep;
    public static double firstOffset;
    public static double secondOffset;
    public static double thirdOffset;
    public static double fourthOffset;
    /**
     * Twenty-five independent factors with defaults between 0.8 and 2.5. load overwrites each one
     * only when its own key is present.
     */
    public static double factor1;
    public static double factor2;
    public static double factor3;
    public static double factor4;
    public static double factor5;
    public static double factor6;
    public static double factor7;
    public static double factor8;
    public static double factor9;
    public static double factor10;
    public static double factor11;
    public static double factor12;
    public static double factor13;
    public static double factor14;
    public static double factor15;
    public static double factor16;
    public static double factor17;
    public static double factor18;
    public static double factor19;
    public static double factor20;
    public static double factor21;
    public static double factor22;
    public static double factor23;
    public static double factor24;
    public static double factor25;
    /**
     * Held in radians and returned by getNamedValue for a null or unknown name. load sets it from
     * degrees by a direct key and again through the reserved named-value entry. When both are
     * present the named-value entry wins, because load parses it later.
     */
    public static double defaultAngle;
    /**
     * Held in radians, with a default of one degree. formatStepDegrees shows it in degrees.
     */
    public static double stepAngle;
    public static double scaleStep;
    public static double normalStep;
    /**
     * Held in radians. load converts it from degrees and formatAngleStep converts it back.
     */
    public static double angleTolerance;
    public static double pointStep;
    public static double zoomStep;
    public static int maxIterations;
    /**
     * The style defaults are string-table entries, so the closing static block that sets them must
     * run after the table is built.
     */
    public static String currentStyle;
    public static String lineStyle;
    public static String fillStyle;
    public static String textStyle;
    public static String markerStyle;
    public static String gridStyle;
    public static int decimalPlaces;
    public static boolean autoSnap;
    public static double minDistance;
    public static boolean overlayEnabled;
    public static double minZoom;
    public static double maxZoom;
    public static double hoverRadius;
    public static double pickRadius;
    public static int frameRate;
    public static double fadeTime;
    public static double maxSpeed;
    public static double damping;
    public static int retryCount;
    public static int minSamples;
    public static int maxSamples;
    public static int minHits;
    public static double snapTolerance;
    public static double hitTolerance;
    public static int maxEntries;
    /**
     * Defaults to components (0, 0.5, 0). load rebuilds it from a Col3f whose components must lie
     * between 0 and 1, or the Color constructor throws IllegalArgumentException.
     */
    public static Color highlightColor;
    /**
     * Four sub-configurations, each a tags array plus a PropertyMap. All start null until load
     * fills them, and a null map makes its getter family return null, 18 or true.
     */
    public static String[] primaryTags;
    public static PropertyMap primaryConfig;
    public static String[] secondaryTags;
    public static PropertyMap secondaryConfig;
    public static String[] tertiaryTags;
    public static PropertyMap tertiaryConfig;
    public static String[] quaternaryTags;
    public static PropertyMap quaternaryConfig;
    public static boolean autoLoad;
    public static boolean strictParsing;
    public static double epsilon;
    public static int maxPoints;
    /**
     * The map passed to the last load call, kept so getRawValueFor can read raw text from it. It
     * starts as an empty PropertyMap.
     */
    public static PropertyMap activeConfig;
    /**
     * Parallel to nameSuffixes, with one slot per configured display name. load hands both arrays
     * to SelectableObject by reference, so both classes share the same array objects.
     */
    public static String[] displayNames;
    public static final String TEXT_87;
    public static final String TEXT_334;
    public static final String TEXT_373;
    public static final String TEXT_181;
    public static String[] nameSuffixes;
    public static boolean showHints;
    public static boolean debugMode;
    public static boolean verbose;
    /**
     * The FilteredView objects whose items rebuildIndex and findEntriesByName scan; null elements
     * are skipped. Changing their items does not mark the index dirty, so callers must call reset
     * afterwards.
     */
    public static List<FilteredView> listeners;
    /**
     * Maps a key to a two-slot array. Slot 0 holds the first object seen with that key and slot 1
     * the last of any later ones.
     */
    private static Map<String, SelectableObject[]> entryIndex;
    /**
     * True until the first rebuild and again after each reset. findOtherEntry rebuilds the index
     * only while this is set.
     */
    private static boolean indexDirty;
    /**
     * The decoded string table, with every entry interned. getNamedRange relies on the interning
     * when it compares strings with ==.
     */
    private static final String[] strings;

    static {
        // The string table is stored in two parts, each split into chunks and xor-encoded with its own key.
        final String[] decoded = new String[377];
        int count = 0;
        String data = "";
        int dataLen = data.length();
        int chunkLen = 31;
        // Starts one before the data so the increment at the top of the loop lands on the first
        // character. Later increments step over the length character that precedes each chunk.
        int start = -1;
        int key = 22;
        boolean secondPart = false;
        while (true) {
            start++;
            // The first chunk of each part is 31 characters long. Every later chunk length is read
            // from the single character just before that chunk.
            final char[] segment = data.substring(start, start + chunkLen).toCharArray();
            int g = 0;
            do {
                final int mask;
                // The mask cycles through seven values by position in the chunk and is combined
                // with the part key. The same input character therefore decodes differently at
                // different positions and in different parts.
                switch (g % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 121;
                        break;
                    case 4:
                        mask = 112;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 3;
                        break;
                }
                segment[g] = (char) (segment[g] ^ (key ^ mask));
                g++;
            } while (g < segment.length);
            // Interning makes each entry the same object as any equal interned string, which the
            // reference comparisons in getNamedRange need.
            decoded[count++] = new String(segment).intern();
            // Moves to the length character of the next chunk. If that position lies past the end
            // of the data, the current part is finished.
            start += chunkLen;
            if (start < dataLen) {
                chunkLen = data.charAt(start);
                continue;
            }
            // After the second part the table is complete. Otherwise the loop restarts on the
            // second part with a new key and the same fixed first-chunk length.
            if (secondPart) {
                break;
            }
            data = "";
            dataLen = data.length();
            chunkLen = 31;
            start = -1;
            key = 70;
            secondPart = true;
        }
        // From here on strings is set, so the TEXT_ copies below and the closing static block can
        // index it.
        strings = decoded;
        TEXT_181 = strings[181];
        TEXT_110 = strings[110];
        TEXT_303 = strings[303];
        TEXT_169 = strings[169];
        TEXT_260 = strings[260];
        TEXT_17 = strings[17];
        TEXT_112 = strings[112];
        TEXT_271 = strings[271];
        TEXT_246 = strings[246];
        TEXT_340 = strings[340];
        TEXT_184 = strings[184];
        TEXT_123 = strings[123];
        TEXT_87 = strings[87];
        TEXT_80 = strings[80];
        TEXT_1 = strings[1];
        TEXT_170 = strings[170];
        TEXT_53 = strings[53];
        TEXT_268 = strings[268];
        TEXT_221 = strings[221];
        TEXT_302 = strings[302];
        TEXT_216 = strings[216];
        TEXT_71 = strings[71];
        TEXT_333 = strings[333];
        TEXT_199 = strings[199];
        TEXT_79 = strings[79];
        TEXT_36 = strings[36];
        TEXT_195 = strings[195];
        TEXT_241 = strings[241];
        TEXT_218 = strings[218];
        TEXT_287 = strings[287];
        TEXT_301 = strings[301];
        TEXT_262 = strings[262];
        TEXT_154 = strings[154];
        TEXT_265 = strings[265];
        TEXT_67 = strings[67];
        TEXT_58 = strings[58];
        TEXT_37 = strings[37];
        TEXT_334 = strings[334];
        TEXT_354 = strings[354];
        TEXT_362 = strings[362];
        TEXT_247 = strings[247];
        TEXT_27 = strings[27];
        TEXT_338 = strings[338];
        TEXT_149 = strings[149];
        TEXT_332 = strings[332];
        TEXT_293 = strings[293];
        TEXT_81 = strings[81];
        TEXT_159 = strings[159];
        TEXT_3 = strings[3];
        TEXT_131 = strings[131];
        TEXT_326 = strings[326];
        TEXT_331 = strings[331];
        TEXT_125 = strings[125];
        TEXT_73 = strings[73];
        TEXT_189 = strings[189];
        TEXT_275 = strings[275];
        TEXT_98 = strings[98];
        TEXT_318 = strings[318];
        TEXT_266 = strings[266];
        TEXT_372 = strings[372];
        TEXT_168 = strings[168];
        TEXT_280 = strings[280];
        TEXT_136 = strings[136];
        TEXT_373 = strings[373];
        TEXT_228 = strings[228];
        TEXT_291 = strings[291];
        TEXT_19 = strings[19];
        TEXT_219 = strings[219];
    }
    
    /**
     * Returns the step of the first limit in scaleValues at or above distance, scanning in
     * ascending order; past the last limit it returns the last step. With limits [1.0, 5.0] and
     * steps [0.01, 0.05], 0.5 gives 0.01, 3.0 gives 0.05 and 7.0 gives 0.05. A NaN distance fails
     * every comparison and also gets the last step, and an empty table makes scaleKeys.get(-1)
     * throw IndexOutOfBoundsException.
     */
    public static double lookupStep(final double distance) {
        int index = 0;
        for (final Double limit : Settings4.scaleValues) {
            if (distance <= limit) {
                return Settings4.scaleKeys.get(index);
            }
            index++;
        }
        return Settings4.scaleKeys.get(Settings4.scaleKeys.size() - 1);
    }
    
    /**
     * Wraps lookupStep as a range centred on zero. With the example table in lookupStep, distance
     * 3.0 gives (-0.05, 0.05).
     */
    public static Point2d symmetricRange(final double distance) {
        final double step = lookupStep(distance);
        return new Point2d(-step, step);
    }
    
    /**
     * Removes every occurrence of two table strings, one after the other; the second removal works
     * on the text left by the first.
     */
    public static String stripTokens(final String input) {
        return input.replace(Settings4.strings[282], "").replace(Settings4.strings[190], "");
    }
    
    /**
     * Each hasXFlag method is a plain case-sensitive substring test against its own table string.
     * The tests are independent, so one input can carry several flags.
     */
    public static boolean hasFirstFlag(final String input) {
        return input.contains(Settings4.strings[105]);
    }
    
    public static boolean hasSecondFlag(final String input) {
        return input.contains(Settings4.strings[337]);
    }
    
    public static boolean hasThirdFlag(final String input) {
        return input.contains(Settings4.strings[129]);
    }
    
    public static boolean hasFourthFlag(final String input) {
        return input.contains(Settings4.strings[47]);
    }
    
    public static boolean hasFifthFlag(final String input) {
        return input.contains(Settings4.strings[164]);
    }
    
    public static boolean hasSixthFlag(final String input) {
        return input.contains(Settings4.strings[214]);
    }
    
    public static boolean hasSeventhFlag(final String input) {
        return input.contains(Settings4.strings[357]);
    }
    
    public static boolean hasEighthFlag(final String input) {
        return input.contains(Settings4.strings[242]);
    }
    
    /**
     * With no groups configured, every pair passes. Otherwise value must match one member of the
     * group named input, ignoring case, and an unknown or empty group rejects everything. A null
     * value matches nothing because equalsIgnoreCase(null) is false.
     */
    private static boolean isAllowed(final String input, final String value) {
        if (Settings4.groupMembers == null) {
            return true;
        }
        final List<String> members = Settings4.groupMembers.get(input);
        if (CollectionUtil.isEmpty((Collection<?>)members)) {
            return false;
        }
        for (final String item : members) {
            if (item.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A null object is rejected before the group check, so it gives false even when no groups are
     * configured.
     */
    public static boolean isAllowedFor(final String input, final SelectableObject obj) {
        return obj == null ? false : isAllowed(input, obj.getCategory());
    }
    
    /**
     * Unlike isAllowed, this match is case-sensitive because it uses List.contains. It returns
     * null when no groups are configured and an empty list when none holds item, so callers must
     * tell the two apart. Result order follows HashMap iteration, which is unspecified.
     */
    public static List<String> findGroupsContaining(final String item) {
        if (Settings4.groupMembers == null) {
            return null;
        }
        final List<String> result = new ArrayList<String>();
        for (final Map.Entry<String, List<String>> entry : Settings4.groupMembers.entrySet()) {
            final String key = entry.getKey();
            final List<String> value = entry.getValue();
            if (CollectionUtil.isEmpty((Collection<?>)value) || !value.contains(item)) {
                continue;
            }
            result.add(key);
        }
        return result;
    }
    
    /**
     * Only marks the pairing index stale; the rebuild happens on the next findOtherEntry or
     * rebuildIndex call.
     */
    public static void reset() {
        Settings4.indexDirty = true;
    }
    
    /**
     * Rebuilds from scratch: clears the map, then reads a key for each listener item and skips
     * items without one. Example: with items A, B and C sharing key k, A lands in slot 0, then B
     * and C in turn go to slot 1, so C replaces B.
     */
    public static void rebuildIndex() {
        if (!Settings4.indexDirty) {
            return;
        }
        Settings4.entryIndex.clear();
        for (final FilteredView group : Settings4.listeners) {
            if (group == null) {
                continue;
            }
            final List<SelectableObject> objects = group.getItems();
            if (CollectionUtil.isEmpty((Collection<?>)objects)) {
                continue;
            }
            for (final SelectableObject obj : objects) {
                // The cast requires the property to be a String, otherwise ClassCastException is
                // thrown. A fallback value equal to the object's own name counts as no key.
                String key = (String)obj.getProperty(Settings4.strings[7]);
                if (key == null) {
                    key = (String)obj.getProperty(Settings4.strings[351]);
                    if (key != null && key.equals(obj.getName())) {
                        key = null;
                    }
                }
                if (key == null) {
                    continue;
                }
                SelectableObject[] array = Settings4.entryIndex.get(key);
                // The first object for a key creates the pair and stores it in the map before
                // filling it, so later objects with the same key find it.
                if (array == null) {
                    array = new SelectableObject[] { null, null };
                    Settings4.entryIndex.put(key, array);
                }
                if (array[0] == null) {
                    array[0] = obj;
                }
                else {
                    array[1] = obj;
                }
            }
        }
        // Cleared only at the end, so an exception inside the loop leaves the index marked dirty
        // and the next call retries the rebuild.
        Settings4.indexDirty = false;
    }
    
    /**
     * Returns the partner of item in the pairing index, compared by reference. It returns slot 0
     * if that is not item, otherwise slot 1, which may itself be null. An object whose key is
     * indexed but which was not itself indexed gets slot 0 back, and a null item, missing key or
     * unknown key gives null.
     */
    public static SelectableObject findOtherEntry(final SelectableObject item) {
        if (item == null) {
            return null;
        }
        if (Settings4.indexDirty) {
            rebuildIndex();
        }
        // The primary property is tried first. A fallback value equal to the object's own name is
        // treated as no key, so an object is never paired through its own name.
        String key = (String)item.getProperty(Settings4.strings[7]);
        if (key == null) {
            key = (String)item.getProperty(Settings4.strings[207]);
            if (key != null && key.equals(item.getName())) {
                key = null;
            }
        }
        if (key == null) {
            return null;
        }
        final SelectableObject[] array = Settings4.entryIndex.get(key);
        if (array == null) {
            return null;
        }
        if (array[0] != item) {
            return array[0];
        }
        if (array[1] != item) {
            return array[1];
        }
        return null;
    }
    
    /**
     * Scans every listener item on each call, without any index, and collects the items whose
     * property equals name exactly. It returns null rather than an empty list when nothing
     * matches, and a null name matches nothing because equals(null) is false.
     */
    public static List<SelectableObject> findEntriesByName(final String name) {
        List<SelectableObject> result = null;
        for (final FilteredView group : Settings4.listeners) {
            if (group == null) {
                continue;
            }
            final List<SelectableObject> objects = group.getItems();
            if (CollectionUtil.isEmpty((Collection<?>)objects)) {
                continue;
            }
            for (final SelectableObject obj : objects) {
                final String candidate = (String)obj.getProperty(Settings4.strings[23]);
                if (candidate != null && candidate.equals(name)) {
                    if (result == null) {
                        result = new ArrayList<SelectableObject>();
                    }
                    result.add(obj);
                }
            }
        }
        return result;
    }
    
    /**
     * Stores source, then applies it key by key, and each setting changes only when its key is
     * present. Plain casts require the exact boxed type (Double, Integer, Boolean or String),
     * otherwise ClassCastException stops the load part-way with earlier fields already changed.
     * Blocks that clear a collection do so before parsing, so a present but unparsable key empties
     * it.
     */
    public static void load(final PropertyMap source) {
        // Assigned before anything is read, so even a load that fails part-way leaves
        // getRawValueFor reading the new map.
        Settings4.activeConfig = source;
        if (Settings4.activeConfig.contains(Settings4.strings[324])) {
            Settings4.hitTolerance = (double)Settings4.activeConfig.get(Settings4.strings[174]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[319])) {
            // Degrees become an absolute cosine. 60 degrees gives cos(pi/3) = 0.5, and 120 degrees
            // also gives 0.5 because of Math.abs.
            Settings4.angleLimitB = Math.abs(Math.cos((double)Settings4.activeConfig.get(Settings4.strings[64]) * Math.PI / 180.0));
        }
        if (Settings4.activeConfig.contains(Settings4.strings[161])) {
            Settings4.angleLimitC = Math.abs(Math.cos((double)Settings4.activeConfig.get(Settings4.strings[330]) * Math.PI / 180.0));
        }
        if (Settings4.activeConfig.contains(Settings4.strings[248])) {
            Settings4.angleLimitA = Math.abs(Math.cos((double)Settings4.activeConfig.get(Settings4.strings[283]) * Math.PI / 180.0));
        }
        if (Settings4.activeConfig.contains(Settings4.strings[51])) {
            Settings4.highSpeed = (double)Settings4.activeConfig.get(Settings4.strings[20]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[299])) {
            Settings4.lowSpeed = (double)Settings4.activeConfig.get(Settings4.strings[229]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[99])) {
            Settings4.strictMode = (boolean)Settings4.activeConfig.get(Settings4.strings[310]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[227])) {
            Settings4.bufferSize = (int)Settings4.activeConfig.get(Settings4.strings[244]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[188])) {
            Settings4.defaultSpread = (double)Settings4.activeConfig.get(Settings4.strings[321]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[140])) {
            // Sets the existing defaultRange object to (-range, range) in place; a value of 0.05
            // gives (-0.05, 0.05).
            final double range = (double)Settings4.activeConfig.get(Settings4.strings[29]);
            Settings4.defaultRange.x = -range;
            Settings4.defaultRange.y = range;
        }
        if (Settings4.activeConfig.contains(Settings4.strings[285])) {
            // Converts degrees to radians; 1 degree gives about 0.017453.
            Settings4.defaultAngle = (double)Settings4.activeConfig.get(Settings4.strings[358]) * Math.PI / 180.0;
        }
        if (Settings4.activeConfig.contains(Settings4.strings[109])) {
            Settings4.stepAngle = (double)Settings4.activeConfig.get(Settings4.strings[208]) * Math.PI / 180.0;
        }
        if (Settings4.activeConfig.contains(Settings4.strings[367])) {
            Settings4.gridStep = (double)Settings4.activeConfig.get(Settings4.strings[60]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[33])) {
            Settings4.scaleStep = (double)Settings4.activeConfig.get(Settings4.strings[201]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[88])) {
            Settings4.normalStep = (double)Settings4.activeConfig.get(Settings4.strings[313]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[320])) {
            Settings4.angleTolerance = (double)Settings4.activeConfig.get(Settings4.strings[49]) * Math.PI / 180.0;
        }
        if (Settings4.activeConfig.contains(Settings4.strings[106])) {
            Settings4.pointStep = (double)Settings4.activeConfig.get(Settings4.strings[94]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[22])) {
            Settings4.snapDistance = (double)Settings4.activeConfig.get(Settings4.strings[253]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[194])) {
            Settings4.tolerance = (double)Settings4.activeConfig.get(Settings4.strings[210]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[48])) {
            Settings4.zoomStep = (double)Settings4.activeConfig.get(Settings4.strings[304]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[206])) {
            Settings4.firstOffset = (double)Settings4.activeConfig.get(Settings4.strings[224]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[327])) {
            Settings4.secondOffset = (double)Settings4.activeConfig.get(Settings4.strings[315]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[240])) {
            Settings4.thirdOffset = (double)Settings4.activeConfig.get(Settings4.strings[250]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[211])) {
            Settings4.fourthOffset = (double)Settings4.activeConfig.get(Settings4.strings[55]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[202])) {
            Settings4.currentStyle = (String)Settings4.activeConfig.get(Settings4.strings[160]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[365])) {
            Settings4.decimalPlaces = (int)Settings4.activeConfig.get(Settings4.strings[346]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[145])) {
            Settings4.minDistance = (double)Settings4.activeConfig.get(Settings4.strings[335]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[141])) {
            Settings4.hoverRadius = (double)Settings4.activeConfig.get(Settings4.strings[249]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[325])) {
            Settings4.pickRadius = (double)Settings4.activeConfig.get(Settings4.strings[349]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[233])) {
            // Read through getBoolean and getDouble with a fallback argument instead of a plain
            // cast. The fallback is false here, and the current field value for the two zoom
            // limits.
            Settings4.overlayEnabled = Settings4.activeConfig.getBoolean(Settings4.strings[4], false);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[186])) {
            Settings4.minZoom = Settings4.activeConfig.getDouble(Settings4.strings[281], Settings4.minZoom);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[25])) {
            Settings4.maxZoom = Settings4.activeConfig.getDouble(Settings4.strings[290], Settings4.maxZoom);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[317])) {
            Settings4.frameRate = (int)Settings4.activeConfig.get(Settings4.strings[289]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[322])) {
            Settings4.fadeTime = (double)Settings4.activeConfig.get(Settings4.strings[212]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[9])) {
            Settings4.maxSpeed = (double)Settings4.activeConfig.get(Settings4.strings[90]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[124])) {
            Settings4.damping = (double)Settings4.activeConfig.get(Settings4.strings[369]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[363])) {
            Settings4.retryCount = (int)Settings4.activeConfig.get(Settings4.strings[273]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[172])) {
            Settings4.minSamples = (int)Settings4.activeConfig.get(Settings4.strings[77]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[243])) {
            Settings4.maxSamples = (int)Settings4.activeConfig.get(Settings4.strings[220]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[307])) {
            Settings4.minHits = (int)Settings4.activeConfig.get(Settings4.strings[132]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[10])) {
            Settings4.snapTolerance = (double)Settings4.activeConfig.get(Settings4.strings[279]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[104])) {
            // The fallback Col3f is passed to getObject. The resulting colour becomes an AWT Color
            // from its three float components.
            final Col3f color = Settings4.activeConfig.getObject(Settings4.strings[78], Col3f.class, new Col3f(0.0f, 0.5882353f, 0.0f));
            Settings4.highlightColor = new Color(color.getX(), color.getY(), color.getZ());
        }
        if (Settings4.activeConfig.contains(Settings4.strings[166])) {
            Settings4.maxEntries = (int)Settings4.activeConfig.get(Settings4.strings[261]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[44])) {
            Settings4.autoSnap = (boolean)Settings4.activeConfig.get(Settings4.strings[269]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[0])) {
            Settings4.factor1 = (double)Settings4.activeConfig.get(Settings4.strings[11]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[323])) {
            Settings4.factor2 = (double)Settings4.activeConfig.get(Settings4.strings[305]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[343])) {
            Settings4.factor3 = (double)Settings4.activeConfig.get(Settings4.strings[84]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[26])) {
            Settings4.factor4 = (double)Settings4.activeConfig.get(Settings4.strings[62]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[175])) {
            Settings4.factor5 = (double)Settings4.activeConfig.get(Settings4.strings[236]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[270])) {
            Settings4.factor6 = (double)Settings4.activeConfig.get(Settings4.strings[308]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[119])) {
            Settings4.factor7 = (double)Settings4.activeConfig.get(Settings4.strings[92]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[76])) {
            Settings4.factor8 = (double)Settings4.activeConfig.get(Settings4.strings[152]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[16])) {
            Settings4.factor9 = (double)Settings4.activeConfig.get(Settings4.strings[339]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[21])) {
            Settings4.factor10 = (double)Settings4.activeConfig.get(Settings4.strings[143]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[156])) {
            Settings4.factor11 = (double)Settings4.activeConfig.get(Settings4.strings[114]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[97])) {
            Settings4.factor12 = (double)Settings4.activeConfig.get(Settings4.strings[137]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[235])) {
            Settings4.factor13 = (double)Settings4.activeConfig.get(Settings4.strings[30]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[191])) {
            Settings4.factor14 = (double)Settings4.activeConfig.get(Settings4.strings[294]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[222])) {
            Settings4.factor15 = (double)Settings4.activeConfig.get(Settings4.strings[13]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[144])) {
            Settings4.factor16 = (double)Settings4.activeConfig.get(Settings4.strings[138]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[309])) {
            Settings4.factor17 = (double)Settings4.activeConfig.get(Settings4.strings[12]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[56])) {
            Settings4.factor18 = (double)Settings4.activeConfig.get(Settings4.strings[176]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[69])) {
            Settings4.factor19 = (double)Settings4.activeConfig.get(Settings4.strings[352]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[284])) {
            Settings4.factor20 = (double)Settings4.activeConfig.get(Settings4.strings[300]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[70])) {
            Settings4.factor21 = (double)Settings4.activeConfig.get(Settings4.strings[295]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[150])) {
            Settings4.factor22 = (double)Settings4.activeConfig.get(Settings4.strings[34]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[364])) {
            Settings4.factor23 = (double)Settings4.activeConfig.get(Settings4.strings[115]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[312])) {
            Settings4.factor24 = (double)Settings4.activeConfig.get(Settings4.strings[35]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[274])) {
            Settings4.factor25 = (double)Settings4.activeConfig.get(Settings4.strings[85]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[126])) {
            Settings4.showHints = (boolean)Settings4.activeConfig.get(Settings4.strings[24]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[356])) {
            Settings4.margin = (double)Settings4.activeConfig.get(Settings4.strings[198]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[14])) {
            Settings4.spacing = (double)Settings4.activeConfig.get(Settings4.strings[263]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[314])) {
            Settings4.padding = (double)Settings4.activeConfig.get(Settings4.strings[162]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[342])) {
            Settings4.scale = (double)Settings4.activeConfig.get(Settings4.strings[278]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[277])) {
            baseDelta = (double)Settings4.activeConfig.get(Settings4.strings[120]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[256])) {
            secondaryDelta = (double)Settings4.activeConfig.get(Settings4.strings[57]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[179])) {
            // The four enabled flags fall back to true, unlike overlayEnabled, strictParsing and
            // verbose, which fall back to false.
            Settings4.firstEnabled = Settings4.activeConfig.getBoolean(Settings4.strings[5], true);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[187])) {
            Settings4.secondEnabled = Settings4.activeConfig.getBoolean(Settings4.strings[355], true);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[258])) {
            Settings4.thirdEnabled = Settings4.activeConfig.getBoolean(Settings4.strings[296], true);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[157])) {
            Settings4.fourthEnabled = Settings4.activeConfig.getBoolean(Settings4.strings[185], true);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[267])) {
            Settings4.firstCount = (int)Settings4.activeConfig.get(Settings4.strings[146]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[82])) {
            Settings4.secondCount = (int)Settings4.activeConfig.get(Settings4.strings[93]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[182])) {
            Settings4.thirdCount = (int)Settings4.activeConfig.get(Settings4.strings[18]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[180])) {
            Settings4.fourthCount = (int)Settings4.activeConfig.get(Settings4.strings[147]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[361])) {
            Settings4.firstRatio = (double)Settings4.activeConfig.get(Settings4.strings[213]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[238])) {
            Settings4.secondRatio = (double)Settings4.activeConfig.get(Settings4.strings[39]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[43])) {
            Settings4.thirdRatio = (double)Settings4.activeConfig.get(Settings4.strings[50]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[350])) {
            Settings4.fourthRatio = (double)Settings4.activeConfig.get(Settings4.strings[370]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[348])) {
            Settings4.firstLimit = (int)Settings4.activeConfig.get(Settings4.strings[223]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[183])) {
            Settings4.secondLimit = (int)Settings4.activeConfig.get(Settings4.strings[344]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[130])) {
            Settings4.thirdLimit = (int)Settings4.activeConfig.get(Settings4.strings[151]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[74])) {
            Settings4.fourthLimit = (int)Settings4.activeConfig.get(Settings4.strings[197]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[306])) {
            Settings4.strictParsing = Settings4.activeConfig.getBoolean(Settings4.strings[134], false);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[230])) {
            Settings4.epsilon = (double)Settings4.activeConfig.get(Settings4.strings[375]);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[117])) {
            Settings4.verbose = Settings4.activeConfig.getBoolean(Settings4.strings[65], false);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[148])) {
            // A fresh map replaces any earlier one, so groups from a previous load do not survive.
            // Even if no entry parses, groupMembers is no longer null, so isAllowed stops
            // accepting everything.
            Settings4.groupMembers = new HashMap<String, List<String>>();
            // The text is split into entries and each entry into exactly two halves. Either half
            // may carry the group name or the member list, recognised by its leading word ignoring
            // case, and an entry of any other shape is skipped.
            final String[] parts = ((String)Settings4.activeConfig.get(Settings4.strings[128])).split("");
            if (parts != null) {
                for (final String token : parts) {
                    if (!CollectionUtil.isBlank(token)) {
                        final String[] grouping = token.split("");
                        if (grouping != null && grouping.length == 2) {
                            String key = null;
                            String value = null;
                            for (int j = 0; j < 2; ++j) {
                                final String inner = grouping[j].trim();
                                if (inner.contains("")) {
                                    if (inner.toLowerCase().startsWith(Settings4.strings[31])) {
                                        final String[] pair = inner.split("");
                                        if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(Settings4.strings[66])) {
                                            key = pair[1].trim();
                                        }
                                        // Once a half is identified as the name half, it never
                                        // falls through to the member test.
                                        continue;
                                    }
                                    if (inner.toLowerCase().startsWith(Settings4.strings[359])) {
                                        final String[] pair = inner.split("");
                                        if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(Settings4.strings[142])) {
                                            value = pair[1].trim();
                                        }
                                    }
                                }
                            }
                            if (!CollectionUtil.isBlank(key)) {
                                if (!CollectionUtil.isBlank(value)) {
                                    if (!value.contains("")) {
                                        value = String.valueOf(value) + "";
                                    }
                                    final String[] memberList = value.split("");
                                    if (memberList != null) {
                                        if (memberList.length != 0) {
                                            final List<String> members = new ArrayList<String>();
                                            for (final String member : memberList) {
                                                // Members are trimmed. A group name repeated in the
                                                // text keeps only its last list, because put
                                                // replaces the value.
                                                members.add(member.trim());
                                            }
                                            if (!CollectionUtil.isEmpty((Collection<?>)members)) {
                                                Settings4.groupMembers.put(key, members);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (Settings4.activeConfig.contains(Settings4.strings[45])) {
            final String[] parts = ((String)Settings4.activeConfig.get(Settings4.strings[177])).split("");
            Settings4.displayNames = new String[parts.length];
            Settings4.nameSuffixes = new String[parts.length];
            // Every suffix starts at the table default, so names without a marker still get one.
            for (int l = 0; l < Settings4.nameSuffixes.length; ++l) {
                Settings4.nameSuffixes[l] = Settings4.strings[96];
            }
            for (int i2 = 0; i2 < Settings4.displayNames.length; ++i2) {
                final String name = parts[i2].trim();
                if (name.contains(Settings4.strings[165])) {
                    // A name containing the marker must have text after the split, because
                    // nameInfo[1] is read unconditionally. The suffix drops as many leading
                    // characters as the table prefix string has, then is trimmed.
                    final String[] nameInfo = name.split(Settings4.strings[163]);
                    Settings4.displayNames[i2] = nameInfo[0].trim();
                    if (nameInfo[1].trim().startsWith(Settings4.strings[107])) {
                        Settings4.nameSuffixes[i2] = nameInfo[1].substring(Settings4.strings[101].length()).trim();
                    }
                }
                else {
                    Settings4.displayNames[i2] = name;
                }
            }
            // The same array objects are shared with SelectableObject, so later writes to either
            // show through both. defaultName is the first entry, which requires at least one name.
            SelectableObject.names = Settings4.displayNames;
            SelectableObject.nameSuffixes = Settings4.nameSuffixes;
            SelectableObject.defaultName = Settings4.displayNames[0];
        }
        // The primary sub-configuration is assembled from up to five keys: a names array, raw
        // properties loaded into the map, a node list, a node tree and a separate tags array. Each
        // of the first three steps creates the map if needed, and the same pattern repeats below
        // for the other three sub-configurations.
        if (Settings4.activeConfig.contains(Settings4.strings[32])) {
            if (Settings4.primaryConfig == null) {
                Settings4.primaryConfig = new PropertyMap();
            }
            Settings4.primaryConfig.put(Settings4.strings[288], ((String)Settings4.activeConfig.get(Settings4.strings[52])).split(""));
        }
        if (Settings4.activeConfig.contains(Settings4.strings[360])) {
            if (Settings4.primaryConfig == null) {
                Settings4.primaryConfig = new PropertyMap();
            }
            Settings4.primaryConfig.load((String)Settings4.activeConfig.get(Settings4.strings[276]));
        }
        if (Settings4.activeConfig.contains(Settings4.strings[139])) {
            if (Settings4.primaryConfig == null) {
                Settings4.primaryConfig = new PropertyMap();
            }
            final String nodeText = (String)Settings4.activeConfig.get(Settings4.strings[225]);
            if (nodeText != null) {
                final ArrayList<PropertyMap> nodeList = ConfigParser.parseNodeList(nodeText);
                Settings4.primaryConfig.put(Settings4.strings[108], nodeList);
            }
        }
        // This step does not create the map, so it relies on one of the three steps above, or an
        // earlier load, having done so; otherwise put is called on null.
        if (Settings4.activeConfig.contains(Settings4.strings[204])) {
            final PropertyMap nodeMap = ConfigParser.parseNodeTree((String)Settings4.activeConfig.get(Settings4.strings[135]));
            Settings4.primaryConfig.put(Settings4.strings[298], nodeMap);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[231])) {
            Settings4.primaryTags = ((String)Settings4.activeConfig.get(Settings4.strings[89])).split("");
        }
        if (Settings4.activeConfig.contains(Settings4.strings[95])) {
            if (Settings4.secondaryConfig == null) {
                Settings4.secondaryConfig = new PropertyMap();
            }
            Settings4.secondaryConfig.put(Settings4.strings[288], ((String)Settings4.activeConfig.get(Settings4.strings[59])).split(""));
        }
        if (Settings4.activeConfig.contains(Settings4.strings[193])) {
            if (Settings4.secondaryConfig == null) {
                Settings4.secondaryConfig = new PropertyMap();
            }
            Settings4.secondaryConfig.load((String)Settings4.activeConfig.get(Settings4.strings[292]));
        }
        if (Settings4.activeConfig.contains(Settings4.strings[102])) {
            if (Settings4.secondaryConfig == null) {
                Settings4.secondaryConfig = new PropertyMap();
            }
            final String nodeText = (String)Settings4.activeConfig.get(Settings4.strings[28]);
            if (nodeText != null) {
                final ArrayList<PropertyMap> nodeList = ConfigParser.parseNodeList(nodeText);
                Settings4.secondaryConfig.put(Settings4.strings[108], nodeList);
            }
        }
        // As with the primary tree step, secondaryConfig must already exist here.
        if (Settings4.activeConfig.contains(Settings4.strings[91])) {
            final PropertyMap nodeMap = ConfigParser.parseNodeTree((String)Settings4.activeConfig.get(Settings4.strings[217]));
            Settings4.secondaryConfig.put(Settings4.strings[298], nodeMap);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[173])) {
            Settings4.secondaryTags = ((String)Settings4.activeConfig.get(Settings4.strings[254])).split("");
        }
        if (Settings4.activeConfig.contains(Settings4.strings[272])) {
            if (Settings4.tertiaryConfig == null) {
                Settings4.tertiaryConfig = new PropertyMap();
            }
            Settings4.tertiaryConfig.put(Settings4.strings[288], ((String)Settings4.activeConfig.get(Settings4.strings[341])).split(""));
        }
        if (Settings4.activeConfig.contains(Settings4.strings[192])) {
            if (Settings4.tertiaryConfig == null) {
                Settings4.tertiaryConfig = new PropertyMap();
            }
            Settings4.tertiaryConfig.load((String)Settings4.activeConfig.get(Settings4.strings[100]));
        }
        if (Settings4.activeConfig.contains(Settings4.strings[264])) {
            if (Settings4.tertiaryConfig == null) {
                Settings4.tertiaryConfig = new PropertyMap();
            }
            final String nodeText = (String)Settings4.activeConfig.get(Settings4.strings[286]);
            if (nodeText != null) {
                final ArrayList<PropertyMap> nodeList = ConfigParser.parseNodeList(nodeText);
                Settings4.tertiaryConfig.put(Settings4.strings[108], nodeList);
            }
        }
        // As with the primary tree step, tertiaryConfig must already exist here.
        if (Settings4.activeConfig.contains(Settings4.strings[200])) {
            final PropertyMap nodeMap = ConfigParser.parseNodeTree((String)Settings4.activeConfig.get(Settings4.strings[259]));
            Settings4.tertiaryConfig.put(Settings4.strings[298], nodeMap);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[257])) {
            Settings4.tertiaryTags = ((String)Settings4.activeConfig.get(Settings4.strings[255])).split("");
        }
        if (Settings4.activeConfig.contains(Settings4.strings[38])) {
            if (Settings4.quaternaryConfig == null) {
                Settings4.quaternaryConfig = new PropertyMap();
            }
            Settings4.quaternaryConfig.put(Settings4.strings[288], ((String)Settings4.activeConfig.get(Settings4.strings[205])).split(""));
        }
        if (Settings4.activeConfig.contains(Settings4.strings[113])) {
            if (Settings4.quaternaryConfig == null) {
                Settings4.quaternaryConfig = new PropertyMap();
            }
            Settings4.quaternaryConfig.load((String)Settings4.activeConfig.get(Settings4.strings[336]));
        }
        if (Settings4.activeConfig.contains(Settings4.strings[178])) {
            if (Settings4.quaternaryConfig == null) {
                Settings4.quaternaryConfig = new PropertyMap();
            }
            final String nodeText = (String)Settings4.activeConfig.get(Settings4.strings[111]);
            if (nodeText != null) {
                final ArrayList<PropertyMap> nodeList = ConfigParser.parseNodeList(nodeText);
                Settings4.quaternaryConfig.put(Settings4.strings[108], nodeList);
            }
        }
        // As with the primary tree step, quaternaryConfig must already exist here.
        if (Settings4.activeConfig.contains(Settings4.strings[63])) {
            final PropertyMap nodeMap = ConfigParser.parseNodeTree((String)Settings4.activeConfig.get(Settings4.strings[374]));
            Settings4.quaternaryConfig.put(Settings4.strings[298], nodeMap);
        }
        if (Settings4.activeConfig.contains(Settings4.strings[371])) {
            Settings4.quaternaryTags = ((String)Settings4.activeConfig.get(Settings4.strings[376])).split("");
        }
        // The colour map break points scale with zoomStep, so they must be computed after zoomStep
        // is read above. With the default 0.001 they are -0.03, -0.01, -0.001, 0, 0.001, 0.01 and
        // 0.03; a negative zoomStep would reverse their order.
        final float fineLimit = -30.0f * (float)Settings4.zoomStep;
        final float fineMid = -10.0f * (float)Settings4.zoomStep;
        final float fineBase = -(float)Settings4.zoomStep;
        final float fineZero = 0.0f;
        final float fineBaseP = (float)Settings4.zoomStep;
        final float fineMidP = 10.0f * (float)Settings4.zoomStep;
        final float fineLimitP = 30.0f * (float)Settings4.zoomStep;
        // Rebuilt on every load, whether or not any zoom key was present.
        Settings4.colorMap = new ColorMap(fineLimit, fineMid, fineBase, fineZero, fineBaseP, fineMidP, fineLimitP);
        // Both lists are emptied before parsing, so if every entry fails to parse, lookupStep is
        // left with no table.
        if (Settings4.activeConfig.contains(Settings4.strings[345])) {
            Settings4.scaleValues.clear();
            Settings4.scaleKeys.clear();
            final String[] parts = ((String)Settings4.activeConfig.get(Settings4.strings[297])).split("");
            if (parts != null) {
                for (final String token : parts) {
                    if (!CollectionUtil.isBlank(token)) {
                        final String[] mapping = token.split("");
                        if (mapping != null && mapping.length == 2) {
                            // Positive infinity marks a number not yet seen. An entry missing
                            // either number is dropped, and so is one whose number is literally
                            // infinity.
                            double mapKey = Double.POSITIVE_INFINITY;
                            double mapValue = Double.POSITIVE_INFINITY;
                            for (int n = 0; n < 2; ++n) {
                                final String inner = mapping[n].trim();
                                if (inner.contains("")) {
                                    if (inner.toLowerCase().startsWith(Settings4.strings[167])) {
                                        final String[] parts2 = inner.split("");
                                        if (parts2.length == 2 && parts2[0].trim().equalsIgnoreCase(Settings4.strings[171])) {
                                            // Double.parseDouble throws NumberFormatException on
                                            // non-numeric text, which ends load at this point.
                                            mapKey = Double.parseDouble(parts2[1].trim());
                                        }
                                        continue;
                                    }
                                    if (inner.toLowerCase().startsWith(Settings4.strings[118])) {
                                        final String[] parts2 = inner.split("");
                                        if (parts2.length == 2 && parts2[0].trim().equalsIgnoreCase(Settings4.strings[251])) {
                                            mapValue = Double.parseDouble(parts2[1].trim());
                                        }
                                    }
                                }
                            }
                            if (mapKey != Double.POSITIVE_INFINITY) {
                                if (mapValue != Double.POSITIVE_INFINITY) {
                                    // keep the limits sorted ascending
                                    int insertionIndex = -1;
                                    for (int i3 = 0; i3 < Settings4.scaleValues.size(); ++i3) {
                                        // The test is strictly less than, so a limit equal to an
                                        // existing one goes after it. With limits [1.0, 5.0],
                                        // adding 3.0 inserts at index 1 to give [1.0, 3.0, 5.0].
                                        // Adding 5.0 then finds no larger limit and is appended,
                                        // giving [1.0, 3.0, 5.0, 5.0].
                                        if (mapKey < Settings4.scaleValues.get(i3)) {
                                            insertionIndex = i3;
                                            break;
                                        }
                                    }
                                    if (insertionIndex != -1) {
                                        // The step goes in at the same index, so the two lists
                                        // stay aligned for lookupStep.
                                        Settings4.scaleValues.add(insertionIndex, mapKey);
                                        Settings4.scaleKeys.add(insertionIndex, mapValue);
                                    }
                                    else {
                                        Settings4.scaleValues.add(mapKey);
                                        Settings4.scaleKeys.add(mapValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Ranges are cleared first. Each entry names a range and gives one or two points, the
        // second after a table separator.
        if (Settings4.activeConfig.contains(Settings4.strings[68])) {
            Settings4.namedRanges.clear();
            final String[] parts = ((String)Settings4.activeConfig.get(Settings4.strings[226])).split("");
            if (parts != null) {
                for (final String token : parts) {
                    if (!CollectionUtil.isBlank(token)) {
                        final String[] rangeInfo = token.split("");
                        if (rangeInfo != null && rangeInfo.length == 2) {
                            String rangeName = null;
                            ImmutablePair<Point2d, Point2d> range = null;
                            for (int i5 = 0; i5 < 2; ++i5) {
                                final String inner = rangeInfo[i5].trim();
                                if (inner.contains("")) {
                                    if (inner.toLowerCase().startsWith(Settings4.strings[86])) {
                                        final String[] parts3 = inner.split("");
                                        if (parts3.length == 2 && parts3[0].trim().equalsIgnoreCase(Settings4.strings[347])) {
                                            rangeName = parts3[1].trim();
                                        }
                                        continue;
                                    }
                                    if (inner.toLowerCase().startsWith(Settings4.strings[251])) {
                                        // Takes the part after the value marker and splits it into
                                        // a min point and an optional max point. Each point is two
                                        // numbers separated by exactly one space; an extra space
                                        // leaves an empty token that parseDouble rejects.
                                        final String[] rangeParts = inner.split("")[1].split(Settings4.strings[215]);
                                        Point2d min = null;
                                        Point2d max = null;
                                        final String[] minParts = rangeParts[0].trim().split(" ");
                                        final double minX = Double.parseDouble(minParts[0].trim());
                                        final double minY = Double.parseDouble(minParts[1].trim());
                                        min = new Point2d(minX, minY);
                                        // With only one point, the pair holds the same Point2d for
                                        // both ends.
                                        if (rangeParts.length == 1) {
                                            max = min;
                                        }
                                        else {
                                            final String[] maxParts = rangeParts[1].trim().split(" ");
                                            final double maxX = Double.parseDouble(maxParts[0].trim());
                                            final double maxY = Double.parseDouble(maxParts[1].trim());
                                            max = new Point2d(maxX, maxY);
                                        }
                                        range = new ImmutablePair<>(min, max);
                                    }
                                }
                            }
                            if (!CollectionUtil.isBlank(rangeName)) {
                                if (range != null) {
                                    // Names are lowercased here and in getNamedRange, so lookups
                                    // ignore case. A range whose name is missing or blank is
                                    // dropped.
                                    Settings4.namedRanges.put(rangeName.toLowerCase(), range);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Uses the same entry format as ranges, but with one point per entry.
        if (Settings4.activeConfig.contains(Settings4.strings[158])) {
            Settings4.namedPoints.clear();
            final String[] parts = ((String)Settings4.activeConfig.get(Settings4.strings[237])).split("");
            if (parts != null) {
                for (final String token : parts) {
                    if (!CollectionUtil.isBlank(token)) {
                        final String[] pointInfo = token.split("");
                        if (pointInfo != null && pointInfo.length == 2) {
                            String pointName = null;
                            Point2d point = null;
                            for (int i7 = 0; i7 < 2; ++i7) {
                                final String inner = pointInfo[i7].trim();
                                if (inner.contains("")) {
                                    if (inner.toLowerCase().startsWith(Settings4.strings[347])) {
                                        final String[] parts3 = inner.split("");
                                        if (parts3.length == 2 && parts3[0].trim().equalsIgnoreCase(Settings4.strings[347])) {
                                            pointName = parts3[1].trim();
                                        }
                                        continue;
                                    }
                                    if (inner.toLowerCase().startsWith(Settings4.strings[251])) {
                                        final String[] parts3 = inner.split("");
                                        if (parts3.length == 2 && parts3[0].trim().equalsIgnoreCase(Settings4.strings[251])) {
                                            final String[] values = parts3[1].trim().split(" ");
                                            final double x = Double.parseDouble(values[0].trim());
                                            final double y2 = Double.parseDouble(values[1].trim());
                                            point = new Point2d(x, y2);
                                        }
                                    }
                                }
                            }
                            if (!CollectionUtil.isBlank(pointName)) {
                                if (point != null) {
                                    // The reserved name replaces defaultRange with a new object
                                    // instead of adding a map entry. Code already holding the old
                                    // defaultRange keeps its old values.
                                    if (Settings4.strings[311].equalsIgnoreCase(pointName)) {
                                        Settings4.defaultRange = point;
                                    }
                                    else {
                                        Settings4.namedPoints.put(pointName.toLowerCase(), point);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Values are given in degrees and stored after conversion by GeometryUtil.toRadians.
        if (Settings4.activeConfig.contains(Settings4.strings[353])) {
            Settings4.namedValues.clear();
            final String[] parts = ((String)Settings4.activeConfig.get(Settings4.strings[232])).split("");
            if (parts != null) {
                for (final String token : parts) {
                    if (!CollectionUtil.isBlank(token)) {
                        final String[] valueInfo = token.split("");
                        if (valueInfo != null && valueInfo.length == 2) {
                            String valueName = null;
                            // An entry with a name but no value stores 0.0.
                            double valueAmount = 0.0;
                            for (int i9 = 0; i9 < 2; ++i9) {
                                final String inner = valueInfo[i9].trim();
                                if (inner.contains("")) {
                                    if (inner.toLowerCase().startsWith(Settings4.strings[347])) {
                                        final String[] parts3 = inner.split("");
                                        if (parts3.length == 2 && parts3[0].trim().equalsIgnoreCase(Settings4.strings[347])) {
                                            valueName = parts3[1].trim();
                                        }
                                        continue;
                                    }
                                    if (inner.toLowerCase().startsWith(Settings4.strings[251])) {
                                        final String[] parts3 = inner.split("");
                                        if (parts3.length == 2 && parts3[0].trim().equalsIgnoreCase(Settings4.strings[251])) {
                                            valueAmount = GeometryUtil.toRadians(Double.parseDouble(parts3[1].trim()));
                                        }
                                    }
                                }
                            }
                            if (!CollectionUtil.isBlank(valueName)) {
                                // The reserved name sets defaultAngle, overriding the direct
                                // default-angle key read earlier in load.
                                if (Settings4.strings[196].equalsIgnoreCase(valueName)) {
                                    Settings4.defaultAngle = valueAmount;
                                }
                                else {
                                    Settings4.namedValues.put(valueName.toLowerCase(), valueAmount);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Rounds the named value's degrees to three decimals: round(deg * 1000) is multiplied by 1000
     * and then divided by 1000.0 twice. Example: 12.34567 degrees gives round(12345.67) = 12346,
     * then 12346000, then 12346.0, then 12.346.
     */
    public static String formatDegrees(final String value) {
        return String.valueOf(1000L * Math.round(GeometryUtil.toDegrees(getNamedValue(value)) * 1000.0) / 1000.0 / 1000.0) + "";
    }
    
    /**
     * A null or unknown name gives defaultAngle. The lookup ignores case because load lowercased
     * the keys.
     */
    public static double getNamedValue(final String value) {
        if (value == null) {
            return Settings4.defaultAngle;
        }
        final String key = value.toLowerCase();
        if (Settings4.namedValues.containsKey(key)) {
            return Settings4.namedValues.get(key);
        }
        return Settings4.defaultAngle;
    }
    
    /**
     * A null requested name falls back to a fixed key instead of throwing, and unknown ranges give
     * (-defaultSpread, defaultSpread), which is (-0.02, 0.02) by default. For known ranges,
     * provided is compared by reference with table strings: two of them return the min point and a
     * third returns the max. Any other string returns null, even an equal copy that is not the
     * same object.
     */
    public static Point2d getNamedRange(final String provided, final String requested) {
        final String key = (requested != null) ? requested.toLowerCase() : "";
        final ImmutablePair<Point2d, Point2d> values = Settings4.namedRanges.get(key);
        if (values == null) {
            return new Point2d(-Settings4.defaultSpread, Settings4.defaultSpread);
        }
        if (provided == Settings4.strings[329] || provided == Settings4.strings[103]) {
            return values.getLeft();
        }
        if (provided == Settings4.strings[122]) {
            return values.getRight();
        }
        return null;
    }
    
    /**
     * Returns defaultRange itself for a null or unknown name, not a copy. A caller that changes
     * the result changes the fallback for everyone.
     */
    public static Point2d getNamedPoint(final String name) {
        if (name == null) {
            return Settings4.defaultRange;
        }
        final String key = name.toLowerCase();
        if (!Settings4.namedPoints.containsKey(key)) {
            return Settings4.defaultRange;
        }
        return Settings4.namedPoints.get(key);
    }
    
    /**
     * The getter families share one pattern: a null sub-configuration map gives null for names,
     * title, items and tree, 18 for the level and true for enabled.
     */
    public static String[] getPrimaryNames() {
        if (Settings4.primaryConfig == null) {
            return null;
        }
        return (String[])Settings4.primaryConfig.get(Settings4.strings[288]);
    }
    
    /**
     * The level is stored as text and parsed here, so a non-numeric value throws
     * NumberFormatException. The fallback 18 equals DEFAULT_SIZE.
     */
    public static int getPrimaryLevel() {
        if (Settings4.primaryConfig == null) {
            return 18;
        }
        if (Settings4.primaryConfig.contains(Settings4.strings[61])) {
            return Integer.parseInt((String)Settings4.primaryConfig.get(Settings4.strings[61]));
        }
        return 18;
    }
    
    /**
     * Enabled unless the stored flag text equals a table string, ignoring case. The flag value
     * must be a String for the cast to succeed.
     */
    public static boolean isPrimaryEnabled() {
        if (Settings4.primaryConfig == null) {
            return true;
        }
        if (Settings4.primaryConfig.contains(Settings4.strings[2]) && ((String)Settings4.primaryConfig.get(Settings4.strings[15])).equalsIgnoreCase(Settings4.strings[155])) {
            return false;
        }
        return true;
    }
    
    public static String getPrimaryTitle() {
        if (Settings4.primaryConfig == null) {
            return null;
        }
        return (String)Settings4.primaryConfig.get(Settings4.strings[6]);
    }
    
    public static ArrayList<PropertyMap> getPrimaryItems() {
        if (Settings4.primaryConfig == null) {
            return null;
        }
        return (ArrayList<PropertyMap>)Settings4.primaryConfig.get(Settings4.strings[72]);
    }
    
    public static PropertyMap getPrimaryConfig() {
        if (Settings4.primaryConfig == null) {
            return null;
        }
        return (PropertyMap)Settings4.primaryConfig.get(Settings4.strings[298]);
    }
    
    /**
     * Despite its name, this family reads tertiaryConfig.
     */
    public static String[] getSecondaryNames() {
        if (Settings4.tertiaryConfig == null) {
            return null;
        }
        return (String[])Settings4.tertiaryConfig.get(Settings4.strings[288]);
    }
    
    public static int getSecondaryLevel() {
        if (Settings4.tertiaryConfig == null) {
            return 18;
        }
        if (Settings4.tertiaryConfig.contains(Settings4.strings[61])) {
            return Integer.parseInt((String)Settings4.tertiaryConfig.get(Settings4.strings[61]));
        }
        return 18;
    }
    
    public static boolean isSecondaryEnabled() {
        if (Settings4.tertiaryConfig == null) {
            return true;
        }
        if (Settings4.tertiaryConfig.contains(Settings4.strings[15]) && ((String)Settings4.tertiaryConfig.get(Settings4.strings[15])).equalsIgnoreCase(Settings4.strings[46])) {
            return false;
        }
        return true;
    }
    
    public static String getSecondaryTitle() {
        if (Settings4.tertiaryConfig == null) {
            return null;
        }
        return (String)Settings4.tertiaryConfig.get(Settings4.strings[6]);
    }
    
    public static ArrayList<PropertyMap> getSecondaryItems() {
        if (Settings4.tertiaryConfig == null) {
            return null;
        }
        return (ArrayList<PropertyMap>)Settings4.tertiaryConfig.get(Settings4.strings[108]);
    }
    
    public static PropertyMap getSecondaryConfig() {
        if (Settings4.tertiaryConfig == null) {
            return null;
        }
        return (PropertyMap)Settings4.tertiaryConfig.get(Settings4.strings[298]);
    }
    
    /**
     * Despite its name, this family reads quaternaryConfig.
     */
    public static String[] getTertiaryNames() {
        if (Settings4.quaternaryConfig == null) {
            return null;
        }
        return (String[])Settings4.quaternaryConfig.get(Settings4.strings[239]);
    }
    
    public static int getTertiaryLevel() {
        if (Settings4.quaternaryConfig == null) {
            return 18;
        }
        if (Settings4.quaternaryConfig.contains(Settings4.strings[61])) {
            return Integer.parseInt((String)Settings4.quaternaryConfig.get(Settings4.strings[61]));
        }
        return 18;
    }
    
    public static boolean isTertiaryEnabled() {
        if (Settings4.quaternaryConfig == null) {
            return true;
        }
        if (Settings4.quaternaryConfig.contains(Settings4.strings[15]) && ((String)Settings4.quaternaryConfig.get(Settings4.strings[15])).equalsIgnoreCase(Settings4.strings[46])) {
            return false;
        }
        return true;
    }
    
    public static String getTertiaryTitle() {
        if (Settings4.quaternaryConfig == null) {
            return null;
        }
        return (String)Settings4.quaternaryConfig.get(Settings4.strings[316]);
    }
    
    public static ArrayList<PropertyMap> getTertiaryItems() {
        if (Settings4.quaternaryConfig == null) {
            return null;
        }
        return (ArrayList<PropertyMap>)Settings4.quaternaryConfig.get(Settings4.strings[108]);
    }
    
    public static PropertyMap getTertiaryConfig() {
        if (Settings4.quaternaryConfig == null) {
            return null;
        }
        return (PropertyMap)Settings4.quaternaryConfig.get(Settings4.strings[153]);
    }
    
    /**
     * Despite its name, this family reads secondaryConfig.
     */
    public static String[] getQuaternaryNames() {
        if (Settings4.secondaryConfig == null) {
            return null;
        }
        return (String[])Settings4.secondaryConfig.get(Settings4.strings[288]);
    }
    
    public static int getQuaternaryLevel() {
        if (Settings4.secondaryConfig == null) {
            return 18;
        }
        if (Settings4.secondaryConfig.contains(Settings4.strings[234])) {
            return Integer.parseInt((String)Settings4.secondaryConfig.get(Settings4.strings[61]));
        }
        return 18;
    }
    
    public static boolean isQuaternaryEnabled() {
        if (Settings4.secondaryConfig == null) {
            return true;
        }
        if (Settings4.secondaryConfig.contains(Settings4.strings[15]) && ((String)Settings4.secondaryConfig.get(Settings4.strings[15])).equalsIgnoreCase(Settings4.strings[46])) {
            return false;
        }
        return true;
    }
    
    public static String getQuaternaryTitle() {
        if (Settings4.secondaryConfig == null) {
            return null;
        }
        return (String)Settings4.secondaryConfig.get(Settings4.strings[6]);
    }
    
    public static ArrayList<PropertyMap> getQuaternaryItems() {
        if (Settings4.secondaryConfig == null) {
            return null;
        }
        return (ArrayList<PropertyMap>)Settings4.secondaryConfig.get(Settings4.strings[108]);
    }
    
    public static PropertyMap getQuaternaryConfig() {
        if (Settings4.secondaryConfig == null) {
            return null;
        }
        return (PropertyMap)Settings4.secondaryConfig.get(Settings4.strings[298]);
    }
    
    /**
     * Converts radians to degrees rounded to three decimals, as formatDegrees does; the default
     * one degree gives 1.0.
     */
    public static String formatStepDegrees() {
        return String.valueOf(1000L * Math.round(Settings4.stepAngle * 180.0 / Math.PI * 1000.0) / 1000.0 / 1000.0) + "";
    }
    
    /**
     * A null from getNamedRange becomes empty text in formatRangeText.
     */
    public static String formatRange(final String provided, final String key) {
        return formatRangeText(getNamedRange(provided, key));
    }
    
    public static String formatNamedPoint(final String name) {
        return formatRangeText(getNamedPoint(name));
    }
    
    /**
     * Shows values times 1000 as whole numbers. A symmetric range prints once between a table
     * prefix and suffix: (-0.05, 0.05) gives 50, since round(50.0) = 50, 50000 / 1000f = 50.0 and
     * the cast gives 50. Otherwise both ends print around a separator, so (-0.02, 0.03) shows -20
     * and 30, and (0, 0) counts as symmetric.
     */
    public static String formatRangeText(final Point2d value) {
        if (value == null) {
            return "";
        }
        if (value.x == -value.y) {
            return String.valueOf(Settings4.strings[252]) + (int)(1000L * Math.round(Math.abs(value.x) * 1000.0) / 1000.0f) + Settings4.strings[40];
        }
        return String.valueOf((int)(1000L * Math.round(value.x * 1000.0) / 1000.0f)) + Settings4.strings[75] + (int)(1000L * Math.round(value.y * 1000.0) / 1000.0f) + Settings4.strings[366];
    }
    
    public static String formatGridStep() {
        return formatNumber(Settings4.gridStep);
    }
    
    public static String formatScaleStep() {
        return formatNumber(Settings4.scaleStep);
    }
    
    public static String formatNormalStep() {
        return formatNumber(Settings4.normalStep);
    }
    
    /**
     * symmetricRange returns (-step, step), so this produces the prefixed symmetric form.
     */
    public static String formatRangeOf(final double value) {
        return formatRangeText(symmetricRange(value));
    }
    
    public static String formatPointStep() {
        return formatNumber(Settings4.pointStep);
    }
    
    /**
     * entry must not be null.
     */
    public static String formatEntryRange(final SelectableObject entry) {
        return formatNumber(entry.getRangeValue());
    }
    
    public static String formatToleranceStep() {
        return formatNumber(Settings4.tolerance);
    }
    
    public static String formatZoomStep() {
        return formatNumber(Settings4.zoomStep);
    }
    
    /**
     * Scales by 1000 and rounds: 0.005 gives 5 and 0.0504 gives 50. Infinities are handled first
     * because Math.round would clamp them to the long limits. NaN gives 0, since Math.round(NaN)
     * is 0.
     */
    public static String formatNumber(final double value) {
        if (value == Double.POSITIVE_INFINITY || value == Double.NEGATIVE_INFINITY) {
            return "";
        }
        return String.valueOf((int)(1000L * Math.round(value * 1000.0) / 1000.0)) + Settings4.strings[366];
    }
    
    /**
     * Applies the same three-decimal degree rounding as formatStepDegrees to angleTolerance.
     */
    public static String formatAngleStep() {
        return String.valueOf(1000L * Math.round(Settings4.angleTolerance * 180.0 / Math.PI * 1000.0) / 1000.0 / 1000.0) + "";
    }
    
    /**
     * Switches on hashCode and confirms with equals. A different string that only shares a hash
     * falls through to the primary family, as does any unrecognised name. configName must not be
     * null, because hashCode is called on it directly.
     */
    public static String[] getPrimaryNamesFor(final String configName) {
        final String s = configName;
        switch (s.hashCode()) {
            case 2048542086: {
                if (!s.equals(Settings4.strings[121])) {
                    break;
                }
                return getQuaternaryNames();
            }
            case 1117485280: {
                if (!s.equals(Settings4.strings[54])) {
                    break;
                }
                return getSecondaryNames();
            }
        }
        return getPrimaryNames();
    }
    
    /**
     * Uses the same dispatch as getPrimaryNamesFor, returning the enabled state of the chosen
     * family.
     */
    public static boolean isEnabledFor(final String configName) {
        final String s = configName;
        switch (s.hashCode()) {
            case 2048542086: {
                if (!s.equals(Settings4.strings[121])) {
                    break;
                }
                return isQuaternaryEnabled();
            }
            case 1117485280: {
                if (!s.equals(Settings4.strings[54])) {
                    break;
                }
                return isSecondaryEnabled();
            }
        }
        return isPrimaryEnabled();
    }
    
    /**
     * Uses the same hash-then-equals dispatch, returning the chosen family's level and falling
     * back to the primary level.
     */
    public static int getLevelFor(final String configName) {
        final String s = configName;
        switch (s.hashCode()) {
            case 2048542086: {
                if (!s.equals(Settings4.strings[121])) {
                    break;
                }
                return getQuaternaryLevel();
            }
            case 1708914125: {
                if (!s.equals(Settings4.strings[42])) {
                    break;
                }
                return getSecondaryLevel();
            }
        }
        return getPrimaryLevel();
    }
    
    public static String getTitleFor(final String configName) {
        final String s = configName;
        switch (s.hashCode()) {
            case 2048542086: {
                if (!s.equals(Settings4.strings[121])) {
                    break;
                }
                return getQuaternaryTitle();
            }
            case 1117485280: {
                if (!s.equals(Settings4.strings[54])) {
                    break;
                }
                return getSecondaryTitle();
            }
        }
        return getPrimaryTitle();
    }
    
    public static ArrayList<PropertyMap> getItemsFor(final String configName) {
        final String s = configName;
        switch (s.hashCode()) {
            case 2048542086: {
                if (!s.equals(Settings4.strings[121])) {
                    break;
                }
                return getQuaternaryItems();
            }
            case 1117485280: {
                if (!s.equals(Settings4.strings[54])) {
                    break;
                }
                return getSecondaryItems();
            }
        }
        return getPrimaryItems();
    }
    
    /**
     * Uses the same hash-then-equals dispatch, returning the chosen family's node tree.
     */
    public static PropertyMap getConfigFor(final String configName) {
        final String s = configName;
        switch (s.hashCode()) {
            case 2048542086: {
                if (!s.equals(Settings4.strings[133])) {
                    break;
                }
                return getQuaternaryConfig();
            }
            case 1117485280: {
                if (!s.equals(Settings4.strings[83])) {
                    break;
                }
                return getSecondaryConfig();
            }
        }
        return getPrimaryConfig();
    }
    
    /**
     * Returns unparsed text from the last loaded map, not the parsed sub-configuration. The key
     * depends on the same name dispatch as the other ...For methods.
     */
    public static String getRawValueFor(final String configName) {
        final String s = configName;
        switch (s.hashCode()) {
            case 2048542086: {
                if (!s.equals(Settings4.strings[121])) {
                    break;
                }
                return (String)Settings4.activeConfig.get(Settings4.strings[8]);
            }
            case 1117485280: {
                if (!s.equals(Settings4.strings[54])) {
                    break;
                }
                return (String)Settings4.activeConfig.get(Settings4.strings[368]);
            }
        }
        return (String)Settings4.activeConfig.get(Settings4.strings[209]);
    }
    
    static {
        // Runs after the first static block because static initialisers execute in source order,
        // and the style defaults below index strings. Initialisers written on their declarations,
        // such as offsetX, run earlier still.
        Settings4.margin = 0.03;
        Settings4.spacing = 0.01;
        Settings4.padding = 0.05;
        Settings4.scale = 1.0;
        Settings4.inset = 0.05;
        COS_ONE_DEGREE = Math.cos(DEG_TO_RAD);
        scaleKeys = new ArrayList<Double>();
        scaleValues = new ArrayList<Double>();
        baseDelta = 0.01;
        secondaryDelta = 0.01;
        usePrimary = true;
        // The angle limits start as absolute cosines of 50, 50 and 20 degrees, matching what load
        // would store for those inputs.
        angleLimitA = Math.abs(Math.cos(0.8726646259971648));
        angleLimitB = Math.abs(Math.cos(0.8726646259971648));
        angleLimitC = Math.abs(Math.cos(0.3490658503988659));
        lowSpeed = 5.0;
        highSpeed = 10.0;
        bufferSize = 8192;
        Settings4.strictMode = false;
        Settings4.firstEnabled = true;
        Settings4.secondEnabled = true;
        Settings4.thirdEnabled = true;
        Settings4.fourthEnabled = true;
        Settings4.firstCount = 1;
        Settings4.secondCount = 1;
        Settings4.thirdCount = 1;
        Settings4.fourthCount = 1;
        Settings4.firstRatio = 0.65;
        Settings4.secondRatio = 0.65;
        Settings4.thirdRatio = 0.65;
        Settings4.fourthRatio = 0.65;
        Settings4.firstLimit = 5;
        Settings4.secondLimit = 5;
        Settings4.thirdLimit = 5;
        Settings4.fourthLimit = 5;
        // Null rather than an empty map, so isAllowed accepts everything until a group key is
        // loaded.
        Settings4.groupMembers = null;
        Settings4.namedRanges = new HashMap<String, ImmutablePair<Point2d, Point2d>>();
        Settings4.namedPoints = new HashMap<String, Point2d>();
        Settings4.namedValues = new HashMap<String, Double>();
        Settings4.snapDistance = 0.01;
        Settings4.tolerance = 0.01;
        Settings4.defaultSpread = 0.02;
        // The fallback point is the symmetric pair (-0.05, 0.05), which formatNamedPoint prints as
        // 50 with the symmetric prefix.
        Settings4.defaultRange = new Point2d(-0.05, 0.05);
        Settings4.gridStep = 0.05;
        Settings4.firstOffset = 0.02;
        Settings4.secondOffset = 0.02;
        Settings4.thirdOffset = 0.02;
        Settings4.fourthOffset = 0.02;
        Settings4.factor1 = 1.5;
        Settings4.factor2 = 1.5;
        Settings4.factor3 = 0.8;
        Settings4.factor4 = 0.8;
        Settings4.factor5 = 1.5;
        Settings4.factor6 = 2.5;
        Settings4.factor7 = 0.8;
        Settings4.factor8 = 2.0;
        Settings4.factor9 = 1.5;
        Settings4.factor10 = 1.5;
        Settings4.factor11 = 0.8;
        Settings4.factor12 = 0.8;
        Settings4.factor13 = 1.5;
        Settings4.factor14 = 1.5;
        Settings4.factor15 = 1.5;
        Settings4.factor16 = 1.5;
        Settings4.factor17 = 1.5;
        Settings4.factor18 = 1.5;
        Settings4.factor19 = 1.5;
        Settings4.factor20 = 1.5;
        Settings4.factor21 = 2.0;
        Settings4.factor22 = 1.3;
        Settings4.factor23 = 0.8;
        Settings4.factor24 = 0.8;
        Settings4.factor25 = 1.0;
        Settings4.defaultAngle = 0.010000736613927507;
        // One degree in radians, the same value as DEG_TO_RAD.
        Settings4.stepAngle = 0.017453292519943295;
        Settings4.scaleStep = 0.05;
        Settings4.normalStep = 0.005;
        Settings4.angleTolerance = 0.010000736613927507;
        Settings4.pointStep = 0.01;
        // With this zoomStep, the colour map built by load breaks at plus or minus 0.001, 0.01 and
        // 0.03 around zero.
        Settings4.zoomStep = 0.001;
        Settings4.maxIterations = 100;
        Settings4.currentStyle = Settings4.strings[245];
        Settings4.lineStyle = Settings4.strings[41];
        Settings4.fillStyle = Settings4.strings[328];
        Settings4.textStyle = Settings4.strings[116];
        Settings4.markerStyle = Settings4.strings[127];
        Settings4.gridStyle = Settings4.strings[203];
        Settings4.decimalPlaces = 3;
        Settings4.autoSnap = true;
        Settings4.minDistance = 0.003;
        Settings4.overlayEnabled = false;
        Settings4.minZoom = 5.0;
        Settings4.maxZoom = 20.0;
        Settings4.hoverRadius = 0.1;
        Settings4.pickRadius = 0.015;
        Settings4.frameRate = 60;
        Settings4.fadeTime = 0.1;
        Settings4.maxSpeed = 4.0;
        Settings4.damping = 0.5;
        Settings4.retryCount = 5;
        Settings4.minSamples = 2;
        Settings4.maxSamples = 5;
        Settings4.minHits = 2;
        Settings4.snapTolerance = 0.05;
        Settings4.hitTolerance = 0.1;
        Settings4.maxEntries = 100;
        Settings4.highlightColor = new Color(0.0f, 0.5f, 0.0f);
        Settings4.primaryTags = null;
        Settings4.primaryConfig = null;
        Settings4.secondaryTags = null;
        Settings4.secondaryConfig = null;
        Settings4.tertiaryTags = null;
        Settings4.tertiaryConfig = null;
        Settings4.quaternaryTags = null;
        Settings4.quaternaryConfig = null;
        Settings4.autoLoad = true;
        Settings4.strictParsing = true;
        Settings4.epsilon = 0.002;
        Settings4.maxPoints = 10000;
        // An empty map, so getRawValueFor never meets a null map before the first load.
        Settings4.activeConfig = new PropertyMap();
        Settings4.displayNames = null;
        Settings4.nameSuffixes = null;
        Settings4.showHints = true;
        // Copied once at class load from Feature2.DebugMode; later changes there are not reflected
        // here.
        Settings4.debugMode = Feature2.DebugMode.isEnabled();
        Settings4.verbose = false;
        // Starts empty for callers to fill. The index starts dirty, so the first findOtherEntry
        // builds it.
        Settings4.listeners = new ArrayList<FilteredView>();
        Settings4.entryIndex = new HashMap<String, SelectableObject[]>();
        Settings4.indexDirty = true;
    }
}
