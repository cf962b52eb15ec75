package app.calib;

import java.io.StringWriter;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import app.filter.Document2;

import unnamed.LocalizedMessage;
import util.RvUtilFile;
import unnamed.PlatformInfo;
import unnamed.AppPaths;
import unnamed.CommandRunner;
import unnamed.BaseItem;
import unnamed.ImageFormat;
import unnamed.SettingsKind;
import unnamed.Reporter;
import unnamed.MessageEntry;
import unnamed.ItemPath;
import util.opencv.RvUtilOCR.InputTypeOCR;

/**
 * Runs an external command line tool on an input and an output path.
 */
public class StitchJob {
    private static final Boolean alternatePathEnabled;

    public final @NotNull Path inputPath;
    public final @NotNull Path outputPath;
    public final @NotNull InputTypeOCR layoutType;

    public boolean overwrite = true;
    public int blendWidth = 16;
    public int depthLevels = 8;
    public int borderSize = 0;
    public int downsample = 1;
    public int blurRadius = 2;
    public float threshold = 0.5f;
    public boolean blend = true;
    public int exposureMode = 1;
    public int seamMode = 1;

    public @NotNull String extraOption = "";
    public final @NotNull Reporter logger;

    public static Path resolveToolPath() {
        boolean isAlternatePathEnabled = FeatureOps.useAlternatePath();
        final Path uatPath;
        if (PlatformInfo.hasBundledTools()) {
            if (isAlternatePathEnabled()) {
                uatPath = isAlternatePathEnabled ? Paths.get(strings[31], strings[6], strings[21], strings[32], strings[18]) :
                        Paths.get(strings[11], strings[16], strings[20], strings[30], strings[0]);
            } else {
                uatPath = Paths.get(strings[11], strings[16], strings[20], strings[30], strings[0]);
            }
            return baseDir.resolve(uatPath);
        } else {
            return Paths.get(AppPaths.getInstance().getToolPath());
        }
    }

    private static boolean isAlternatePathEnabled() {
        return alternatePathEnabled;
    }

    public StitchJob(@NotNull Path inputPath,
                     @NotNull Path outputPath,
                     @Nullable InputTypeOCR layoutType,
                     @Nullable Reporter logger) {
        this.inputPath = Objects.requireNonNull(inputPath);
        this.outputPath = Objects.requireNonNull(outputPath);
        this.layoutType = layoutType != null ? layoutType : InputTypeOCR.FOLDER;

        this.logger = logger != null ? logger : SettingsKind.defaultReporter;
    }

    public StitchJob(@NotNull Path inputPath, @NotNull Path outputPath, @Nullable InputTypeOCR layoutType) {
        this(inputPath, outputPath, layoutType, null);
    }

    public StitchJob(@NotNull Path inputPath, @NotNull Path outputPath) {
        this(inputPath, outputPath, null);
    }

    /**
     * @return exit code
     */
    public int run() {
        if (!validate()) {
            logger.error(strings[25]);
            return -1;
        }

        final List<String> command = new ArrayList<String>();
        command.add(resolveToolPath().toString());
        command.add(inputPath.toString());
        command.add(outputPath.toString());
        command.add(this.layoutType.name().toLowerCase());
        if (!isAlternatePathEnabled()) {
            command.add(strings[5]);
            command.add(Boolean.toString(overwrite));
            command.add(strings[29]);
            command.add(Integer.toString(blendWidth));
            command.add(strings[10]);
            command.add(Integer.toString(depthLevels));
            command.add(strings[3]);
            command.add(Integer.toString(borderSize));
            command.add(strings[17]);
            command.add(Integer.toString(downsample));
            command.add(strings[14]);
            command.add(Integer.toString(blurRadius));
            command.add(strings[2]);
            command.add(Float.toString(threshold));
            command.add(strings[22]);
            command.add(Boolean.toString(blend));

            if (exposureMode != 1) {
                command.add(strings[19]);
                command.add(Integer.toString(exposureMode));
            }
            if (seamMode != 1) {
                command.add(strings[28]);
                command.add(Integer.toString(seamMode));
            }
            if (!this.extraOption.isEmpty()) {
                command.add(strings[15]);
                command.add(extraOption);
            }
        }

        final StringWriter outputWriter = new StringWriter(1000);
        final int exitCode = CommandRunner.execute(outputWriter, resolveToolPath().getParent().toFile(), command.toArray(new String[0]));
        this.logger.info(outputWriter.toString());
        this.logger.info(strings[7] + exitCode);
        this.logger.finish();
        return exitCode;
    }

    public boolean validate() {
        final Path toolPath = resolveToolPath();

        if (!toolPath.toFile().exists()) {
            logger.error(toolPath + strings[27]);
            return false;
        }

        if (!inputPath.toFile().exists()) {
            logger.error(inputPath + strings[1]);
            return false;
        }

        if (!outputPath.toFile().exists()) {
            logger.error(outputPath + strings[1]);
            return false;
        }

        if (this.layoutType == null) {
            return false;
        }

        if (blendWidth < 1) {
            return false;
        }
        if (depthLevels < 1) {
            return false;
        }
        if (borderSize < 0) {
            return false;
        }
        if (blurRadius < 1) {
            return false;
        }
        if (threshold < 5e-2f) {
            return false;
        }
        if (downsample < 1) {
            return false;
        }

        return true;
    }

    public static boolean stitchImage(@NotNull BaseItem inputImage) {
        final Document2 doc = Document2.getInstance();

        final Reporter reporter = doc.startTask(
                LocalizedMessage.format(strings[24]) + strings[33] + inputImage.getName());
        reporter.setStatus(LocalizedMessage.format(strings[9]));

        final boolean result = stitchImageWithLog(inputImage, reporter);

        reporter.finish();
        return result;
    }

    public static boolean stitchImageWithLog(@NotNull BaseItem inputImage, @Nullable Reporter reporter) {
        if (inputImage.isMSL()) {
            reporter.error(strings[4]);
            return false;
        }

        final Path hiresSource;
        try {
            hiresSource = RvUtilFile.createTempDirHolding(inputImage.name(),
                    100.0f);
        } catch (final FileAlreadyExistsException e) {
            reporter.reportException(e);
            return false;
        }

        Path referenceImage = inputImage.getPathImagesDir();
        if (!inputImage.isUHD()) {
            final String thumbName = inputImage.getPaths().getName(ItemPath.BASE_NAME);
            final String sourceFileName = ImageFormat.JPG.toFileName(thumbName, false);
            referenceImage = referenceImage.resolve(sourceFileName);
        }

        final InputTypeOCR inputType = inputImage.isUHD() ?
                InputTypeOCR.STITCHED_UHD_FOLDER :
                InputTypeOCR.SINGLE_IMAGE;
        final StitchJob stitchJob = new StitchJob(referenceImage, hiresSource, inputType, reporter);
        stitchJob.overwrite = true;

        final int exitCode = stitchJob.run();
        if (exitCode != 0) {
            reporter.error(strings[23]);
            return false;
        }

        return true;
    }

    private static final String[] strings;
    private static final Path baseDir;

    // Decodes the string table from two encoded blocks of length-prefixed chunks.
    static {
        String[] decoded = new String[35];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\b';
        int pos = -1;
        int key = 110;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 107;
                        break;
                    case 2:
                        mask = 99;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 5;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u0002';
            pos = -1;
            key = 84;
            lastPart = true;
        }
        strings = decoded;
        alternatePathEnabled = true;
        final String[] b = strings;
        baseDir = Paths.get(b[13], b[12], b[34], b[8], b[26]);
    }
}
