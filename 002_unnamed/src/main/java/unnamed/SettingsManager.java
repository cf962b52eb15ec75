/*
 * Holds the program's settings as static fields with defaults, converts between the integer
 * percentages written to settings files and the floats used at run time, and moves values between
 * those fields, other classes' statics and a key/value map. The static initializer first rebuilds
 * the strings table, which supplies every map key, file name and log message used here, and only
 * then assigns the defaults, so no method can run before the table exists. An instance fills its
 * map from the current fields in the constructor. loadSettings then loads files or a stream into
 * that same map and parses the entries back into the fields. writeSettings and saveToFile write a
 * small set of preference lines. The bounds and scales arrays hold a snapshot that restoreValues
 * copies back into the fields.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.Logger;

/**
 * All settings are static, so every instance reads and writes the same values; an instance only
 * owns the map used while storing and loading.
 */
public class SettingsManager {
    /**
     * Chooses which pair of values getRangeA and getRangeB return.
     */
    public static boolean useAltRange;
    public static boolean enableSound;
    public static boolean enableVsync;
    public static boolean enableBloom;
    public static boolean enableTextures;
    public static boolean enableVignette;
    public static boolean enableNameTags;
    public static boolean enableCompass;
    public static boolean enableChat;
    public static boolean enableMinimap;
    public static boolean enableSubtitles;
    public static boolean enableCrosshair;
    public static boolean enableHud;
    public static boolean enableCrit;
    public static boolean enableColor;
    public static boolean lockCursor;
    public static boolean enableDebugLog;
    public static boolean enableLogging;
    public static boolean enableFullscreen;
    public static boolean enableReflect;
    public static boolean enableTransVoxels;
    public static boolean enableSmoothTerrain;
    public static boolean useNormalVoxels;
    public static boolean showNames;
    public static boolean enableFog;
    public static boolean enableParticles;
    public static boolean enableShadows;
    public static boolean smoothCamera;
    public static boolean enableLights;
    @NotNull
    private static QualityLevel detailLevel;
    public static boolean autoSave;
    public static boolean enableWeather;
    public static boolean customCursor;
    public static boolean enableEffects;
    public static boolean invertY;
    public static boolean showFps;
    public static boolean showPing;
    public static boolean showCoords;
    public static boolean showChunks;
    public static boolean enableAnimations;
    public static boolean rainbowMode;
    public static boolean entityCamera;
    /**
     * Defaults are 50, 12, 100 and 20. On load, each falls back to its current value when its key
     * is missing.
     */
    public static int uPa;
    public static int uUa;
    public static int uPb;
    public static int uUb;
    public static boolean alwaysGrab;
    public static boolean enableHints;
    public static boolean overwriteSaves;
    public static boolean enableIntro;
    public static boolean showDamage;
    public static float volumeBoost;
    public static Color crosshairColor;
    public static boolean enableHighlight;
    /**
     * Written out and read back as plain integers, and copied into bounds so that restoreValues
     * can bring them back.
     */
    public static int lowerBoundA;
    public static int upperBoundA;
    public static int lowerBoundB;
    public static int upperBoundB;
    /**
     * Stored in files as percentages: aPa and aPb through scaleTo and scaleFrom, fPa and fPb
     * through powerTo and powerFrom.
     */
    public static float aPa;
    public static float aPb;
    public static float fPa;
    public static float fPb;
    /**
     * Divisor pair for scaleFrom and scaleTo: 200 stored units correspond to 2.0, so one unit is
     * 0.01.
     */
    public static final float SCALE_FACTOR = 2.0F;
    /**
     * Kept between 0 and MAX_SCALE by boostFrom; stored as a percentage from -100 to 100.
     */
    public static float renderScale;
    public static final float MAX_SCALE = 5.0F;
    public static CameraFocusMode cameraMode;
    /**
     * Final arrays whose contents are rewritten at the end of each successful load and read by
     * restoreValues.
     */
    private static final int[] bounds;
    private static final float[] scalesA;
    private static final float[] scalesB;
    private static final int MAX_MODE = 1;
    private static final int MIN_MODE = 3;
    public static final boolean ENABLE_LEGACY = false;
    /**
     * Default 500. On load it keeps its current value when its key is absent, as sensitivity and
     * MAX_DISTANCE do.
     */
    public static int autoSaveInterval;
    public static float sensitivity;
    public static float MAX_DISTANCE;
    public static boolean customSkin;
    /** Options of the views: camera shake, shaders, auto focus, the original textures, resuming and fading streams, transitions. */
    public static boolean enableCameraShake;
    public static boolean enableShader;
    public static boolean autoFocus;
    public static boolean originalEnabled;
    public static boolean autoResume;
    public static boolean transitions;
    public static boolean streamFade;

    /**
     * getRangeA and getRangeB test the same flag, so they always switch pairs together: with
     * useAltRange on, the defaults give 100 and 20 instead of 50 and 12.
     */
    public static int getRangeA() {
        if (useAltRange) {
            return uPb;
        }
        return uPa;
    }

    public static int getRangeB() {
        if (useAltRange) {
            return uUb;
        }
        return uUa;
    }

    /**
     * The multiplication by a float promotes the int, so there is no int overflow. For example, 50
     * gives 50 * 2 / 200 = 0.5, and -100 gives -1.0.
     */
    public static float scaleFrom(int military) {
        return military * SCALE_FACTOR / 200.0f;
    }

    /**
     * Inverse of scaleFrom, rounded to the nearest int: 0.5 gives round(0.5 * 200 / 2) = 50.
     * Values produced by scaleFrom come back to the same integer.
     */
    public static int scaleTo(float standard) {
        return Math.round(standard * 200.0f / SCALE_FACTOR);
    }

    /**
     * Maps a percentage to 1 + p/100, so 50 gives 1.5 and 100 gives 2.0. At exactly -100 the sum
     * is 0, and 0.001 is returned instead, so the result is never zero.
     */
    public static float powerFrom(int p) {
        final float sPower = 1f;
        float s = sPower * (p / 100.0f) + 1;
        if (s == 0) {
            return 0.001f;
        }
        return s;
    }

    /**
     * Inverse of powerFrom: 1.5 gives round(100 * 0.5) = 50. The 0.001 floor maps back to
     * round(-99.9) = -100, so the round trip holds at the lower end too.
     */
    public static int powerTo(float s) {
        final float sPower = 1f;
        return Math.round(100 * (s - 1) / sPower);
    }

    /**
     * Piecewise linear mapping. The range -100 to 0 maps onto 0 to 1 (for example, -50 gives 0.5),
     * and 0 to 100 maps onto 1 to 5 (for example, 25 gives 1 + 4 * 0.25 = 2.0). Inputs beyond ±100
     * are clamped to the ends.
     */
    public static float boostFrom(int consumption) {
        if (consumption >= 100) return MAX_SCALE;
        if (consumption <= -100) return 0;
        if (consumption == 0) return 1;
        if (consumption < 0) return 1 + consumption / 100.0f;
        return 1 + 4 * (consumption / 100.0f);
    }

    /**
     * Inverse of boostFrom. 2.0 gives round(100 * 1 / 4) = 25, 0.5 gives round(-50) = -50, and 0
     * or less gives -100. An input of exactly 1 takes the last branch and yields 0.
     */
    public static int boostTo(float consumption) {
        if (consumption >= MAX_SCALE) return 100;
        if (consumption <= 0) return -100;
        if (consumption < 1) return Math.round(100 * (consumption - 1));
        return Math.round(100 * (consumption - 1) / 4);
    }

    /**
     * The test is delegated to QualityLevel.matches, applied to the current level.
     */
    public static boolean isPresetNone() {
        return getDetailLevel().matches(QualityLevel.NONE);
    }

    /**
     * true selects HIGH and false selects NONE. In loadSettings this runs after setMediumQuality,
     * so its result is the one that remains.
     */
    @Deprecated
    public static void setHighQuality(boolean set) {
        setDetailLevel(set ? QualityLevel.HIGH : QualityLevel.NONE);
    }

    /**
     * true selects MEDIUM and false selects HIGH.
     */
    @Deprecated
    public static void setMediumQuality(boolean set) {
        setDetailLevel(set ? QualityLevel.MEDIUM : QualityLevel.HIGH);
    }

    @NotNull
    public static QualityLevel getDetailLevel() {
        return detailLevel;
    }

    /**
     * On null, requireNonNull throws NullPointerException with a message from the table, before
     * the field changes. Otherwise the level is replaced and true is returned.
     */
    public static boolean setDetailLevel(@NotNull QualityLevel level) {
        detailLevel = Objects.requireNonNull(level, strings[145]);
        return true;
    }

    /**
     * Compares the current level's primary style with PanoramaSize.ORIG by identity.
     */
    public static boolean isOrigStyle() {
        if (getDetailLevel().getPrimaryStyle() == PanoramaSize.ORIG) {
            return true;
        }
        return false;
    }

    /**
     * Compares the current level's secondary style with PanoramaSize.Z by identity.
     */
    public static boolean isZStyle() {
        if (getDetailLevel().getSecondaryStyle() == PanoramaSize.Z) {
            return true;
        }
        return false;
    }

    /**
     * Filled first by storeSettings, then by readFile and DataUtil.loadStream during loadSettings.
     * All later parsing reads from this one map.
     */
    private PropertyMap settings = new PropertyMap();
    /**
     * Reset at the start of every readFile call, so it reflects only the last file checked.
     */
    private boolean fileFound = false;
    private boolean savedFlag = false;
    /**
     * Set in the static initializer from table entry 58. loadSettings resolves the same entry
     * against the data, profile and config directories.
     */
    public static final String savePath;
    /**
     * Every key, file name and log text in this class is taken from this table by index. It must
     * be assigned before savePath and the defaults that follow.
     */
    private static final String[] strings;

    // Decodes the string table, then sets the defaults
    static {
        // The table holds 211 entries, and indices up to 210 are used, for example by
        // storeSettings.
        String[] table = new String[211];
        // Next free slot; each decoded chunk goes into the next slot in turn.
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Only the first chunk's length is given as a constant. Each later length is read from the
        // character that follows the previous chunk, so the text is a sequence of length-prefixed
        // records.
        char chunkLength = '\u001c';
        // Starts one before the first record so that the increment at the top of the loop steps
        // over the length character.
        int offset = -1;
        decode: while (true) {
            // The first segment is decoded with this key and mode -1. The second segment uses key
            // 66 and mode 0, which is set below.
            int key = 19;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            // Mode -1 sends finished chunks to the default branch, and mode 0 to case 0. The mode
            // therefore tells which of the two segments is being read.
            int mode = -1;
            while (true) {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int currentKey = key;
                int finished;
                // Both settings of this flag lead to the same path. The loop below alternates
                // between checking whether the whole chunk has been transformed and transforming
                // one more character.
                if (charCount <= 1) {
                    finished = 0;
                } else {
                    finished = 1;
                }
                while (true) {
                    if (finished != 0) {
                        if (charCount <= index) {
                            // Once every character has been transformed, the chunk becomes a
                            // string and is interned, so equal entries share one instance.
                            String value = new String(chars).intern();
                            switch (currentMode) {
                                case 0:
                                    // Stores an entry from the second segment. If more records
                                    // remain, the next length is read and the switch breaks to the
                                    // code that cuts the next chunk.
                                    table[count++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        break;
                                    }
                                    // Reached only after the last record of the second segment.
                                    // Publishing the table here comes before the defaults because
                                    // savePath reads entry 58.
                                    strings = table;
                                    savePath = SettingsManager.strings[58];
                                    useAltRange = false;
                                    enableSound = false;
                                    enableVsync = false;
                                    enableBloom = false;
                                    enableTextures = true;
                                    // Most display flags start from the matching ApplicationState
                                    // statics, so that class's values become the defaults here.
                                    // loadSettings later writes both copies together.
                                    enableVignette = ApplicationState.enableVignette;
                                    enableNameTags = ApplicationState.enableNameTags;
                                    enableCompass = ApplicationState.enableCompass;
                                    enableChat = ApplicationState.enableChat;
                                    enableMinimap = ApplicationState.enableMinimap;
                                    enableSubtitles = ApplicationState.enableSubtitles;
                                    enableCrosshair = ApplicationState.enableCrosshair;
                                    enableHud = ApplicationState.enableHud;
                                    enableCrit = ApplicationState.enableCrit;
                                    enableColor = ApplicationState.enableColor;
                                    lockCursor = ApplicationState.lockCursor;
                                    enableDebugLog = ApplicationState.enableDebugLog;
                                    enableLogging = ApplicationState.enableLogging;
                                    enableFullscreen = ApplicationState.enableFullscreen;
                                    enableReflect = ApplicationState.enableReflect;
                                    enableTransVoxels = ApplicationState.enableTransVoxels;
                                    enableSmoothTerrain = ApplicationState.enableSmoothTerrain;
                                    useNormalVoxels = ApplicationState.useNormalVoxels;
                                    showNames = ApplicationState.showNames;
                                    enableFog = ApplicationState.enableFog;
                                    enableParticles = ApplicationState.enableParticles;
                                    enableShadows = true;
                                    smoothCamera = true;
                                    enableLights = true;
                                    // Sets a level before any getter can run, keeping
                                    // getDetailLevel's @NotNull promise.
                                    detailLevel = QualityLevel.HIGH;
                                    autoSave = true;
                                    enableWeather = true;
                                    customCursor = FrmBase.customCursor;
                                    enableEffects = true;
                                    invertY = false;
                                    showFps = true;
                                    showPing = true;
                                    showCoords = true;
                                    showChunks = true;
                                    enableAnimations = false;
                                    rainbowMode = false;
                                    entityCamera = true;
                                    uPa = 50;
                                    uUa = 12;
                                    uPb = 100;
                                    uUb = 20;
                                    alwaysGrab = false;
                                    enableHints = false;
                                    overwriteSaves = true;
                                    enableIntro = true;
                                    showDamage = false;
                                    volumeBoost = 0.0F;
                                    // storeSettings writes this as three space-separated numbers,
                                    // and loadSettings reads the same form back.
                                    crosshairColor = Color.GREEN;
                                    enableHighlight = false;
                                    lowerBoundA = 0;
                                    upperBoundA = 255;
                                    lowerBoundB = 0;
                                    upperBoundB = 255;
                                    aPa = 0.0F;
                                    aPb = 0.0F;
                                    fPa = 1.0F;
                                    fPb = 1.0F;
                                    renderScale = 1.0F;
                                    cameraMode = CameraFocusMode.LOOKAT;
                                    // The snapshot is taken from the defaults just assigned, so
                                    // restoreValues called before any load returns these values.
                                    bounds = new int[]{lowerBoundA, upperBoundA, lowerBoundB, upperBoundB};
                                    scalesA = new float[]{aPa, fPa, renderScale};
                                    scalesB = new float[]{aPb, fPb};
                                    autoSaveInterval = 500;
                                    sensitivity = 1.6F;
                                    MAX_DISTANCE = 25.0F;
                                    customSkin = false;
                                    // Leaves the outer loop and ends the initializer; the table
                                    // and all defaults are now assigned.
                                    break decode;
                                // Stores an entry from the first segment and continues with the
                                // next record. When that segment runs out, the second segment is
                                // loaded with its own first length and the offset is reset to -1,
                                // and control falls through to the key and mode change below.
                                default:
                                    table[count++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        continue decode;
                                    }
                                    packed = "";
                                    packedLength = ""
                                            .length();
                                    chunkLength = '!';
                                    offset = -1;
                                    break;
                            }
                            // Switches to the second segment's key and mode, steps over the length
                            // character and cuts the first chunk of that segment.
                            key = 66;
                            offset++;
                            chunk = packed.substring(offset, offset + chunkLength);
                            mode = 0;
                            break;
                        }
                        finished = 0;
                        continue;
                    }
                    // Transforms one character, at position index, in place.
                    int xorKey = currentKey;
                    char[] target = chars;
                    int position = index;
                    while (true) {
                        char original = target[position];
                        int mask;
                        // The mask cycles through seven values according to the position modulo 7,
                        // so characters seven apart share a mask.
                        switch (index % 7) {
                            case 0:
                                mask = 87;
                                break;
                            case 1:
                                mask = 101;
                                break;
                            case 2:
                                mask = 12;
                                break;
                            case 3:
                                mask = 109;
                                break;
                            case 4:
                                mask = 29;
                                break;
                            case 5:
                                mask = 28;
                                break;
                            default:
                                mask = 6;
                                break;
                        }
                        // XOR with key ^ mask. XOR is its own inverse, so applying the same key
                        // and mask undoes it.
                        target[position] = (char) (original ^ (xorKey ^ mask));
                        index++;
                        // Both keys used, 19 and 66, are nonzero, so exactly one character is
                        // transformed per pass before control returns to the length check.
                        if (currentKey != 0) {
                            finished = 1;
                            break;
                        }
                        xorKey = currentKey;
                        target = chars;
                        position = currentKey;
                    }
                }
            }
        }
    }

    /**
     * Seeds the map from the current static values and the given view's preferences; loadSettings
     * then reads into the same map.
     */
    public SettingsManager(ApplicationState view) {
        storeSettings(view);
    }

    /**
     * Most values are put as strings built with String.valueOf. The floats are stored as
     * percentages, for example aPa 0.5 as "50" through scaleTo and renderScale 2.0 as "25" through
     * boostTo. A few entries are put as raw objects instead.
     */
    public void storeSettings(ApplicationState view) {
        settings.put(strings[12], "");
        settings.put(strings[122], String.valueOf(enableSound));
        settings.put(strings[60], String.valueOf(enableShadows));
        settings.put(strings[22], String.valueOf(autoSave));
        settings.put(strings[93], String.valueOf(enableLights));
        settings.put(strings[101], String.valueOf(enableVignette));
        settings.put(strings[2], String.valueOf(enableNameTags));
        settings.put(strings[59], String.valueOf(enableCompass));
        settings.put(strings[113], String.valueOf(enableChat));
        settings.put(strings[176], String.valueOf(enableMinimap));
        settings.put(strings[151], String.valueOf(enableSubtitles));
        settings.put(strings[39], String.valueOf(enableCrosshair));
        settings.put(strings[123], String.valueOf(enableHud));
        settings.put(strings[63], String.valueOf(enableWeather));
        settings.put(strings[49], String.valueOf(enableCrit));
        settings.put(strings[189], String.valueOf(enableColor));
        settings.put(strings[203], String.valueOf(lockCursor));
        settings.put(strings[40], String.valueOf(enableDebugLog));
        settings.put(strings[166], String.valueOf(enableLogging));
        settings.put(strings[117], String.valueOf(enableFullscreen));
        settings.put(strings[133], String.valueOf(enableReflect));
        settings.put(strings[209], String.valueOf(enableTransVoxels));
        settings.put(strings[191], String.valueOf(enableSmoothTerrain));
        settings.put(strings[185], String.valueOf(enableFog));
        settings.put(strings[141], String.valueOf(enableParticles));
        settings.put(strings[17], String.valueOf(useNormalVoxels));
        settings.put(strings[179], String.valueOf(showNames));
        settings.put(strings[81], String.valueOf(customCursor));
        settings.put(strings[142], String.valueOf(invertY));
        settings.put(strings[147], String.valueOf(enableAnimations));
        settings.put(strings[100], String.valueOf(rainbowMode));
        settings.put(strings[127], String.valueOf(entityCamera));
        settings.put(strings[92], String.valueOf(smoothCamera));
        // Stores the enum constant's name, which loadSettings turns back into a level with
        // parseEnum.
        settings.put(strings[198], String.valueOf(getDetailLevel().name()));
        settings.put(strings[188], String.valueOf(showFps));
        settings.put(strings[210], String.valueOf(showPing));
        settings.put(strings[130], String.valueOf(showCoords));
        settings.put(strings[72], String.valueOf(showChunks));
        // Takes the range and both radii from other classes, which loadSettings later sets back
        // through FrmBase.range and Preferences.setRadius.
        settings.put(strings[70], String.valueOf(FrmBase.range));
        settings.put(strings[25], String.valueOf(Preferences.getRadius(false)));
        settings.put(strings[73], String.valueOf(Preferences.getRadius(true)));
        settings.put(strings[43], String.valueOf(uPa));
        settings.put(strings[158], String.valueOf(uUa));
        settings.put(strings[183], String.valueOf(uPb));
        settings.put(strings[140], String.valueOf(uUb));
        settings.put(strings[136], String.valueOf(lowerBoundA));
        settings.put(strings[54], String.valueOf(upperBoundA));
        settings.put(strings[77], String.valueOf(scaleTo(aPb)));
        settings.put(strings[121], String.valueOf(powerTo(fPb)));
        settings.put(strings[109], String.valueOf(lowerBoundB));
        settings.put(strings[85], String.valueOf(upperBoundB));
        settings.put(strings[156], String.valueOf(scaleTo(aPa)));
        settings.put(strings[95], String.valueOf(powerTo(fPa)));
        settings.put(strings[119], String.valueOf(boostTo(renderScale)));
        // Put as a boolean value rather than a string, unlike the flags above it.
        settings.put(strings[102], alwaysGrab);
        // This flag only decides whether the final Log3.print call runs.
        boolean enabled = FeatureFlags.isPrimaryEnabled();
        settings.put(strings[64], enableHints);
        settings.put(strings[170], LanguageConfig.language);
        settings.put(strings[23], String.valueOf(enableIntro));
        // Copies four view preferences, with defaults of 0.1 for the steps and 10.0 for the limits
        // when the preference is missing.
        settings.put(strings[152], view.getPreferences().get(strings[9], 0.1));
        settings.put(strings[164], view.getPreferences().get(strings[47], 0.1));
        settings.put(strings[148], view.getPreferences().get(strings[36], 10.0));
        settings.put(strings[56], view.getPreferences().get(strings[69], 10.0));
        settings.put(strings[106], TickConfig.tickRate);
        settings.put(strings[91], CacheManager.scale);
        settings.put(strings[190], CacheManager.width);
        settings.put(strings[150], CacheManager.height);
        settings.put(strings[196], OctreeScene.maxDepth);
        settings.put(strings[137], OctreeScene.minDepth);
        settings.put(strings[3], OctreeScene.splitRatio);
        settings.put(strings[114], ProjectItem.enabled);
        settings.put(strings[13], String.valueOf(overwriteSaves));
        settings.put(strings[126], String.valueOf(showDamage));
        settings.put(strings[11], String.valueOf(volumeBoost));
        // Written as "red green blue"; Color.GREEN becomes "0 255 0".
        settings.put(strings[107], String.valueOf(crosshairColor.getRed() + " " + crosshairColor.getGreen() + " " + crosshairColor.getBlue()));
        settings.put(strings[201], String.valueOf(PovPanel.isPoiAllowed()));
        settings.put(strings[146], String.valueOf(enableHighlight));
        if (enabled) {
            Log3.print("");
        }
    }

    /**
     * Sources are loaded into the map in this order: the data directory file, the profile
     * directory file, then either the config directory file or, when a stream is given, the
     * stream. Parsing follows. Any exception while loading or parsing shows an error dialog and is
     * logged, and the fields parsed so far keep their new values. Throwables outside that handler
     * are rethrown unchecked.
     */
    public void loadSettings(ApplicationState view, @Nullable InputStream stream) {
        try {
            String text = null;
            // This flag controls several branches below: whether a named level skips the legacy
            // path, whether a supported camera mode is kept, and the final FeatureFlags update.
            boolean enabled = FeatureFlags.isSecondaryEnabled();
            int position = 0;
            // The same file name, table entry 58, is looked up first in the data directory and
            // then in the active profile's directory. A missing file is only logged.
            Path usrPath = AppPaths.get().getDataDir().resolve(strings[58]);
            try {
                readFile(usrPath, strings[4], strings[61]);
                usrPath = OpenProjects.getInstance().getProfile().getDirectory().resolve(strings[58]);
                Log.info(strings[18] + usrPath, new Object[0]);
                readFile(usrPath, strings[65], strings[15]);
                // When no stream is given, the config directory file is read; otherwise the stream
                // is loaded in its place.
                if (stream == null) {
                    usrPath = AppPaths.get().getConfigDir().resolve(strings[58]);
                    Logger logger = Log.LOGGER;
                    logger.info(strings[80] + usrPath);
                    readFile(usrPath, strings[26], strings[159]);
                    if (!enabled) {
                        Log.info(strings[195], new Object[0]);
                        DataUtil.loadStream(stream, settings, strings[7]);
                    }
                } else {
                    Log.info(strings[195], new Object[0]);
                    DataUtil.loadStream(stream, settings, strings[7]);
                }
                // Reads the level name when present. MEDIUM is passed to parseEnum as the fallback
                // level.
                String levelName = CollectionUtil.cast(settings.get(strings[28]), String.class, false);
                // The legacy path runs when no name is stored or the flag is off. In that path the
                // final level depends only on the high-quality flag, because setHighQuality runs
                // last: "false" gives NONE whatever the medium flag was.
                levelCheck: {
                    try {
                        if (levelName != null) {
                            setDetailLevel(CollectionUtil.parseEnum(QualityLevel.class, levelName, QualityLevel.MEDIUM));
                            if (enabled) {
                                break levelCheck;
                            }
                        }
                    } catch (Exception ex) {
                        // passThrough returns the same exception, so it is rethrown unchanged to
                        // the handler that shows the dialog.
                        throw passThrough(ex);
                    }
                    Log.warn(strings[162]);
                    setMediumQuality(Boolean.parseBoolean((String) settings.get(strings[115])));
                    setHighQuality(Boolean.parseBoolean((String) settings.get(strings[82])));
                    Object legacyLevel;
                    // A legacy level name, if present as a string, is only logged as an error and
                    // is not applied.
                    if ((legacyLevel = settings.get(strings[205])) instanceof String) {
                        String legacyName = (String) legacyLevel;
                        Log.error(strings[200] + legacyName);
                    }
                }
                try {
                    // Boolean.parseBoolean returns false for null, so any flag whose key is absent
                    // becomes false rather than keeping its previous value.
                    enableSound = Boolean.parseBoolean((String) settings.get(strings[103]));
                    enableShadows = Boolean.parseBoolean((String) settings.get(strings[125]));
                    autoSave = Boolean.parseBoolean((String) settings.get(strings[14]));
                    enableLights = Boolean.parseBoolean((String) settings.get(strings[86]));
                    enableWeather = Boolean.parseBoolean((String) settings.get(strings[160]));
                    enableSound = Boolean.parseBoolean((String) settings.get(strings[103]));
                    // The chained assignment keeps the ApplicationState static and the copy here
                    // equal.
                    enableVignette = ApplicationState.enableVignette = Boolean.parseBoolean((String) settings.get(strings[153]));
                    enableNameTags = ApplicationState.enableNameTags = Boolean.parseBoolean((String) settings.get(strings[33]));
                    enableCompass = ApplicationState.enableCompass = Boolean.parseBoolean((String) settings.get(strings[8]));
                    enableChat = ApplicationState.enableChat = Boolean.parseBoolean((String) settings.get(strings[37]));
                    enableMinimap = ApplicationState.enableMinimap = Boolean.parseBoolean((String) settings.get(strings[108]));
                    enableSubtitles = ApplicationState.enableSubtitles = Boolean.parseBoolean((String) settings.get(strings[62]));
                    enableCrosshair = ApplicationState.enableCrosshair = Boolean.parseBoolean((String) settings.get(strings[184]));
                    // The HUD is turned on in both places whatever the files contain.
                    ApplicationState.enableHud = true;
                    enableHud = true;
                    enableCrit = ApplicationState.enableCrit = Boolean.parseBoolean((String) settings.get(strings[35]));
                    enableColor = ApplicationState.enableColor = Boolean.parseBoolean((String) settings.get(strings[34]));
                    lockCursor = ApplicationState.lockCursor = Boolean.parseBoolean((String) settings.get(strings[41]));
                    enableDebugLog = ApplicationState.enableDebugLog = Boolean.parseBoolean((String) settings.get(strings[5]));
                    enableLogging = ApplicationState.enableLogging = Boolean.parseBoolean((String) settings.get(strings[118]));
                    enableFullscreen = ApplicationState.enableFullscreen = Boolean.parseBoolean((String) settings.get(strings[66]));
                    enableReflect = ApplicationState.enableReflect = Boolean.parseBoolean((String) settings.get(strings[149]));
                    enableTransVoxels = ApplicationState.enableTransVoxels = Boolean.parseBoolean((String) settings.get(strings[20]));
                    enableSmoothTerrain = ApplicationState.enableSmoothTerrain = Boolean.parseBoolean((String) settings.get(strings[44]));
                    enableFog = ApplicationState.enableFog = Boolean.parseBoolean((String) settings.get(strings[19]));
                    enableParticles = ApplicationState.enableParticles = Boolean.parseBoolean((String) settings.get(strings[171]));
                    useNormalVoxels = ApplicationState.useNormalVoxels = Boolean.parseBoolean((String) settings.get(strings[46]));
                    showNames = ApplicationState.showNames = Boolean.parseBoolean((String) settings.get(strings[128]));
                    customCursor = FrmBase.customCursor = Boolean.parseBoolean((String) settings.get(strings[167]));
                    invertY = Boolean.parseBoolean((String) settings.get(strings[139]));
                    enableAnimations = Boolean.parseBoolean((String) settings.get(strings[181]));
                    rainbowMode = Boolean.parseBoolean((String) settings.get(strings[16]));
                    entityCamera = Boolean.parseBoolean((String) settings.get(strings[172]));
                    alwaysGrab = Boolean.parseBoolean((String) settings.get(strings[182]));
                    // Unlike the flags above, hints change only when their key exists; otherwise
                    // the current value stays.
                    if (settings.containsKey(strings[79])) {
                        enableHints = Boolean.parseBoolean((String) settings.get(strings[79]));
                    }
                } catch (Exception ex) {
                    throw passThrough(ex);
                }
                smoothCamera = Boolean.parseBoolean((String) settings.get(strings[199]));
                // Missing keys fall back to default texts from the table instead of turning the
                // flag off.
                showFps = Boolean.parseBoolean(settings.getOrDefault(strings[27], strings[96]));
                showPing = Boolean.parseBoolean(settings.getOrDefault(strings[144], strings[24]));
                showCoords = Boolean.parseBoolean(settings.getOrDefault(strings[98], strings[24]));
                showChunks = Boolean.parseBoolean(settings.getOrDefault(strings[134], strings[161]));
                // Missing keys fall back to the current value, but a present value that is not a
                // number throws NumberFormatException, which goes to the dialog handler.
                uPa = Integer.parseInt(settings.getOrDefault(strings[50], String.valueOf(uPa)));
                uUa = Integer.parseInt(settings.getOrDefault(strings[154], String.valueOf(uUa)));
                uPb = Integer.parseInt(settings.getOrDefault(strings[197], String.valueOf(uPb)));
                uUb = Integer.parseInt(settings.getOrDefault(strings[131], String.valueOf(uUb)));
                // Integer.parseInt throws on null, so a missing range or radius key stops parsing
                // here and every later field keeps its earlier value.
                FrmBase.range = Integer.parseInt((String) settings.get(strings[51]));
                Preferences.setRadius(false, Integer.parseInt((String) settings.get(strings[78])));
                Preferences.setRadius(true, Integer.parseInt((String) settings.get(strings[0])));
                // CameraFocusMode.valueOf throws IllegalArgumentException for an unknown name. A
                // known mode is kept only when the platform is supported, the mode is not NOP and
                // the flag is on; in every other case the mode becomes LOOKAT.
                String modeName = settings.getOrDefault(strings[6], null);
                if (modeName != null) {
                    CameraFocusMode mode = CameraFocusMode.valueOf(modeName);
                    Log.warn(strings[90], modeName);
                    applyMode: {
                        if (PlatformInfo.isSupported() && mode != CameraFocusMode.NOP) {
                            Log.info(strings[116], new Object[0]);
                            cameraMode = mode;
                            if (enabled) {
                                break applyMode;
                            }
                        }
                        Log.info(strings[187], new Object[0]);
                        cameraMode = CameraFocusMode.LOOKAT;
                    }
                }
                // Keeps the current language when the key is absent.
                LanguageConfig.language = settings.getOrDefault(strings[177], LanguageConfig.language);
                enableIntro = Boolean.parseBoolean((String) settings.get(strings[175]));
                lowerBoundA = Integer.parseInt((String) settings.get(strings[55]));
                upperBoundA = Integer.parseInt((String) settings.get(strings[168]));
                int offsetB = Integer.parseInt((String) settings.get(strings[21]));
                int powerB = Integer.parseInt((String) settings.get(strings[120]));
                // Converts the stored percentages: an offset of 50 gives aPb 0.5, and a power of
                // -100 gives fPb 0.001.
                aPb = scaleFrom(offsetB);
                fPb = powerFrom(powerB);
                lowerBoundB = Integer.parseInt((String) settings.get(strings[87]));
                upperBoundB = Integer.parseInt((String) settings.get(strings[57]));
                int offsetA = Integer.parseInt((String) settings.get(strings[111]));
                int powerA = Integer.parseInt((String) settings.get(strings[163]));
                int boost = Integer.parseInt((String) settings.get(strings[38]));
                aPa = scaleFrom(offsetA);
                fPa = powerFrom(powerA);
                renderScale = boostFrom(boost);
                // Refreshes the snapshot from the values just loaded, so restoreValues from now on
                // returns these values and not the defaults.
                bounds[0] = lowerBoundA;
                bounds[1] = upperBoundA;
                bounds[2] = lowerBoundB;
                bounds[3] = upperBoundB;
                scalesA[0] = aPa;
                scalesA[1] = fPa;
                scalesA[2] = renderScale;
                scalesB[0] = aPb;
                scalesB[1] = fPb;
                // These four keys are the same ones saveLoadMethod writes. Their defaults, 10.0
                // and 0.1, match the defaults used when saving.
                view.setFirstLimit(settings.get(strings[99], 10.0), false);
                view.setSecondLimit(settings.get(strings[155], 10.0), false);
                view.setFirstStep(settings.get(strings[208], 0.1), false);
                view.setSecondStep(settings.get(strings[192], 0.1), false);
                // Each value is read through the map overload whose default has the same type, and
                // the current value is used as the default.
                TickConfig.tickRate = settings.get(strings[202], TickConfig.tickRate);
                CacheManager.scale = settings.get(strings[206], CacheManager.scale);
                CacheManager.width = settings.get(strings[169], CacheManager.width);
                CacheManager.height = settings.get(strings[45], CacheManager.height);
                OctreeScene.maxDepth = settings.get(strings[207], OctreeScene.maxDepth);
                OctreeScene.minDepth = settings.get(strings[10], OctreeScene.minDepth);
                OctreeScene.splitRatio = settings.get(strings[104], OctreeScene.splitRatio);
                // Far, near and height of all three presets fall back to their current values.
                PresetSet.POWERFUL.setFar(settings.get(strings[193], PresetSet.POWERFUL.getFar()));
                PresetSet.POWERFUL.setNear(settings.get(strings[29], PresetSet.POWERFUL.getNear()));
                PresetSet.POWERFUL.setHeight(settings.get(strings[132], PresetSet.POWERFUL.getHeight()));
                PresetSet.MEDIUM.setFar(settings.get(strings[75], PresetSet.MEDIUM.getFar()));
                PresetSet.MEDIUM.setNear(settings.get(strings[53], PresetSet.MEDIUM.getNear()));
                PresetSet.MEDIUM.setHeight(settings.get(strings[178], PresetSet.MEDIUM.getHeight()));
                PresetSet.SMALL.setFar(settings.get(strings[67], PresetSet.SMALL.getFar()));
                PresetSet.SMALL.setNear(settings.get(strings[88], PresetSet.SMALL.getNear()));
                PresetSet.SMALL.setHeight(settings.get(strings[157], PresetSet.SMALL.getHeight()));
                ProjectItem.enabled = settings.get(strings[143], ProjectItem.enabled);
                overwriteSaves = settings.get(strings[30], overwriteSaves);
                showDamage = Boolean.parseBoolean((String) settings.get(strings[112]));
                volumeBoost = DataUtil.parseNumber(settings.getOrDefault(strings[71], "")).floatValue();
                // Applied only when the trimmed text splits into exactly three parts on single
                // spaces. "0 255 0" gives green, while "0  255 0" gives four parts and leaves the
                // color unchanged. The Color constructor throws for parts outside 0 to 255.
                String colorText = settings.getText(strings[83]);
                if (!CollectionUtil.isEmpty(colorText)) {
                    String[] split = colorText.trim().split(" ");
                    if (split.length == 3) {
                        int red = DataUtil.parseInteger(split[0].trim(), 0).intValue();
                        int green = DataUtil.parseInteger(split[1].trim(), 0).intValue();
                        int blue = DataUtil.parseInteger(split[2].trim(), 0).intValue();
                        crosshairColor = new Color(red, green, blue);
                    }
                }
                autoSaveInterval = settings.get(strings[97], autoSaveInterval);
                sensitivity = settings.get(strings[110], sensitivity);
                MAX_DISTANCE = settings.get(strings[194], MAX_DISTANCE);
                // Falls back to false, not to the current value.
                customSkin = settings.get(strings[173], false);
                PovPanel.setPoiAllowed(settings.get(strings[84], false));
                enableHighlight = Boolean.parseBoolean((String) settings.get(strings[89]));
                DisplaySettings.setSizeLimit(settings.get(strings[180], 250));
            } catch (Exception ex) {
                // The message joins table texts with the path most recently assigned before the
                // failure, so it names the source that was being read or the last file set.
                String message = Messages.format(strings[32], new Object[0]) + usrPath + strings[1] + position + strings[165] + text + "";
                String title = Messages.format(strings[138], new Object[0]);
                JFrame focus = null;
                // With no application instance the dialog gets no parent frame, and JOptionPane
                // then uses its default frame.
                if (ApplicationState.getInstance() != null) {
                    focus = ApplicationState.getInstance().getFrame();
                }
                JOptionPane.showMessageDialog(focus, message, title, JOptionPane.ERROR_MESSAGE);
                Log.error(strings[74] + usrPath + strings[76] + position + strings[52] + text + "");
                Log.error(Log.stackTrace(ex));
            }
            // Runs after both success and a handled failure; it logs every key and value now in
            // the map.
            Log.info(strings[174], new Object[0]);
            Log.info(strings[31], new Object[0]);
            Object[] keys = settings.keys().toArray();
            int count = keys.length;
            int index = 0;
            // After the first pass this flag is always true, so the loop ends once index reaches
            // the key count. At that point FeatureFlags is set to the opposite of the flag read at
            // the start, unless Log3.current() returns an object.
            boolean checkBounds = enabled;
            while (true) {
                if (checkBounds) {
                    if (index >= count) {
                        if (Log3.current() != null) {
                            return;
                        }
                        FeatureFlags.setState(!enabled);
                        return;
                    }
                }
                Object key = keys[index];
                Log.info(String.format(strings[129], key, settings.get(key)), new Object[0]);
                // One particular key gets an extra log line when its value equals table entry 24.
                if (key.equals(strings[186])) {
                    if (settings.get(key).equals(strings[24])) {
                        Log.info(strings[135], new Object[0]);
                    }
                }
                index++;
                checkBounds = true;
            }
        } catch (Throwable thrown) {
            // Rethrows any Throwable, checked ones included, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the text from DataUtil.loadFile when the file exists and null when it is missing; a
     * missing file is only logged, never thrown.
     */
    private String readFile(Path path, String foundMessage, String missingMessage) {
        String text = null;
        fileFound = false;
        File file = path.toFile();
        if (file.exists()) {
            fileFound = true;
            Log.info(foundMessage + path, new Object[0]);
            text = DataUtil.loadFile(file, settings);
        } else {
            Log.error(missingMessage + path);
        }
        return text;
    }

    /**
     * try-with-resources closes the PrintWriter and, with it, the given stream. The flag read here
     * does not affect the output.
     */
    public static void writeSettings(ApplicationState settings3, OutputStream outputStream) {
        boolean enabled = FeatureFlags.isPrimaryEnabled();
        try (PrintWriter stream = new PrintWriter(outputStream)) {
            saveLoadMethod(settings3, stream);
        }
    }

    /**
     * Writes to the config directory file named by table entry 48. An IOException from opening the
     * file is logged and not rethrown.
     */
    public static void saveToFile(ApplicationState settings3) {
        boolean enabled = FeatureFlags.isPrimaryEnabled();
        final Path usrPath = AppPaths.get().getConfigDir().resolve(strings[48]);
        try (FileWriter writer = new FileWriter(usrPath.toFile());
             PrintWriter stream = new PrintWriter(writer)) {
            saveLoadMethod(settings3, stream);
        } catch (IOException ex) {
            Log.error(strings[105] + Log.stackTrace(ex));
        }
    }

    /**
     * Each line is key, separator, value. The values come from the view's preferences under one
     * set of keys and are written under the keys loadSettings reads (entries 99, 155, 208, 192 and
     * 30). The stream is closed here, and the callers close it again; closing a PrintWriter twice
     * has no further effect.
     */
    public static void saveLoadMethod(ApplicationState settings3, PrintWriter stream) {
        String separator = strings[42];
        double firstLimit = settings3.getPreferences().get(strings[124], 10.0);
        stream.println(strings[99] + separator + firstLimit);
        double secondLimit = settings3.getPreferences().get(strings[204], 10.0);
        stream.println(strings[155] + separator + secondLimit);
        double firstStep = settings3.getPreferences().get(strings[68], 0.1);
        stream.println(strings[208] + separator + firstStep);
        double secondStep = settings3.getPreferences().get(strings[94], 0.1);
        stream.println(strings[192] + separator + secondStep);
        boolean overwrite = settings3.getPreferences().get(strings[30], true);
        stream.println(strings[30] + separator + overwrite);
        stream.close();
    }

    // Restores the values kept in the backup arrays
    public static void restoreValues() {
        // Brings back the values from the last snapshot, undoing changes made since then through
        // adjustOffset or adjustBoost.
        lowerBoundA = bounds[0];
        upperBoundA = bounds[1];
        lowerBoundB = bounds[2];
        upperBoundB = bounds[3];
        aPa = scalesA[0];
        fPa = scalesA[1];
        renderScale = scalesA[2];
        aPb = scalesB[0];
        fPb = scalesB[1];
    }

    /**
     * Moves an offset by one percentage step, clamps it to ±100, and shifts the matching power by
     * the same actual change. With the flag on, primary touches only aPa and fPa and the other
     * side only aPb and fPb. With the flag off, primary reads aPb, writes both offsets and both
     * powers, and an increase cancels itself. For example, with the flag on and aPa 0.5 and fPa
     * 1.0, an increase gives offset 51, aPa 0.51, power 1 and fPa 1.01.
     */
    public static void adjustOffset(boolean increase, boolean primary) {
        boolean enabled = FeatureFlags.isSecondaryEnabled();
        int previous;
        if (primary) {
            previous = scaleTo(aPa);
            if (!enabled) {
                previous = scaleTo(aPb);
            }
        } else {
            previous = scaleTo(aPb);
        }
        int value = previous;
        if (increase) {
            value++;
            if (!enabled) {
                value--;
            }
        } else {
            value--;
        }
        if (value < -100) {
            value = -100;
        }
        if (value > 100) {
            value = 100;
        }
        if (primary) {
            aPa = scaleFrom(value);
            if (!enabled) {
                aPb = scaleFrom(value);
            }
        } else {
            aPb = scaleFrom(value);
        }
        // The delta is zero when the clamp held the value, for example at 100 with increase; the
        // power then stays unchanged.
        int delta = value - previous;
        if (delta != 0) {
            int power = (primary ? powerTo(fPa) : powerTo(fPb)) + delta;
            if (power < -100) {
                power = -100;
            }
            if (power > 100) {
                power = 100;
            }
            // A power that lands on exactly 0 is replaced by the delta. For example, fPa 0.99
            // (power -1) with delta +1 becomes 1, giving 1.01 instead of 1.0.
            if (power == 0.0F) {
                power = delta;
            }
            // With the flag on, a primary change returns before fPb is touched. The secondary
            // path, and a primary change with the flag off, both set fPb.
            if (primary) {
                fPa = powerFrom(power);
                if (enabled) {
                    return;
                }
            }
            fPb = powerFrom(power);
        }
    }

    /**
     * Moves renderScale by three percentage steps through boostTo and boostFrom, clamped to ±100.
     * With the flag on, an increase adds and removes 3, so only decreases take effect. For
     * example, 2.0 is 25, and a decrease gives 22 and 1 + 4 * 0.22 = 1.88.
     */
    public static void adjustBoost(boolean increase) {
        boolean enabled = FeatureFlags.isPrimaryEnabled();
        int value = boostTo(renderScale);
        if (increase) {
            value += 3;
            if (enabled) {
                value -= 3;
            }
        } else {
            value -= 3;
        }
        if (value > 100) {
            value = 100;
        }
        if (value < -100) {
            value = -100;
        }
        renderScale = boostFrom(value);
    }

    /**
     * Returns its argument unchanged, so throw passThrough(ex) rethrows the original exception.
     */
    private static Exception passThrough(Exception ex) {
        return ex;
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable is thrown as is without being
     * declared. The RuntimeException return type only lets callers write throw sneakyThrow(t), and
     * the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
