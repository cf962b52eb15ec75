/*
 * Builds a spatial index of a point-cloud octree and writes it into an output directory. Each
 * constructor first calls initialize, which assigns the source octree, creates the output
 * directory and checks free disk space. The first constructor then derives a new output serializer
 * from the input, and the second reuses one it is given. processWithListeners installs the
 * listeners and starts the clock, runs buildHierarchy, and then releases the source's
 * random-access files. main resolves input and output directories from its arguments or from the
 * static defaults, loads the input octree and runs the indexer. Log and path strings come from the
 * messages table filled in the static initializer.
 */
package unnamed;

import io.octree.RvPointCloudIndexingOctree;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import rv3D.NotNull;
import util.gen.RvBoundingBox;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvSpatialIndexingPointFormats;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

public class PointCloudIndexer {
    /**
     * Default output directory, used when none is given on the command line.
     */
    protected static final Path defaultOutputDir;

    /**
     * Minimum free disk space (400 MiB) required on top of the estimated index size
     */
    protected static final long MIN_FREE_SPACE = 419430400L;
    /**
     * Source map.
     */
    protected RvPointCloudOctree source;
    /**
     * Holds the given serializer only when its octree class is exactly RvPointCloudIndexingOctree,
     * and null otherwise; the second constructor never sets it.
     */
    protected RvOctreeSerializer<RvPointCloudIndexingOctree> inputDataset;
    /**
     * Serializer that receives the index; its progress value is what getProgress reports.
     */
    protected RvOctreeSerializer<RvPointCloudIndexingOctree> outputDataset;
    protected ProjectCoordinates config;
    protected DataOutputStream dataStream;
    @Deprecated
    protected PrintWriter writer;
    /**
     * Progress
     */
    long totalSteps = 0;

    /**
     * Listeners
     */
    Consumer<Float> progressListener = progress -> {
    };
    /**
     * Logs at debug level until setListeners replaces it, and setListeners falls back to
     * System.out when given null.
     */
    Consumer<String> messageListener = Log.logger::debug;

    public long getStartTime() {
        return startTime;
    }

    /**
     * Milliseconds since the epoch, taken in setListeners and used for the elapsed-time strings.
     */
    private long startTime;

    public float getProgress() {
        // buildHierarchy sets this as a percentage, from 0 to 100, after each file index.
        return outputDataset.getProgress();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Set by setListeners and cleared in buildHierarchy's finally block; the progress thread in
     * exportPoints polls it.
     */
    private boolean running = false;

    /* Decoded string table */
    private static final String[] messages;
    /**
     * Path to working directory. The place where process will search for input data
     */
    protected static final Path workDir;

    public PointCloudIndexer(RvOctreeSerializer<? extends RvPointCloudOctree> inputDataset, Path outputDir) throws IOException {
        this.inputDataset = inputDataset.m_class == RvPointCloudIndexingOctree.class
                ? (RvOctreeSerializer<RvPointCloudIndexingOctree>) inputDataset
                : null;
        // initialize must run before createDataset, because createDataset reads the source field
        // that initialize assigns.
        initialize(inputDataset.getOctree(), outputDir);
        outputDataset = createDataset(outputDir, this.inputDataset);
    }

    public PointCloudIndexer(RvOctreeSerializer<RvPointCloudIndexingOctree> outputDataset, RvPointCloudOctree source) throws IOException {
        // The index goes into the reused serializer's own top directory.
        initialize(source, outputDataset.getPathTopDir());
        this.outputDataset = outputDataset;
        this.outputDataset.resetParseNodeEndIndex();
    }

    private void initialize(@NotNull RvPointCloudOctree source, Path outputDir) throws IOException {
        this.source = source;
        RvPointCloudOctreeNode root = this.source.getRoot();
        // Free space is read from the root of the output path's file system before the directory
        // is created.
        long spaceAvailable = outputDir.getRoot().toFile().getFreeSpace();
        File outDirectory = outputDir.toFile();
        // Create the output directory if it does not exist yet
        if (!(outDirectory.exists() || outDirectory.mkdirs()))
            throw new IOException(messages[0] + outDirectory);
        if (!outDirectory.isDirectory()) throw new IllegalArgumentException(messages[16]);
        // For example, 10,000,000 points of 32 bytes give 320,000,000 bytes, so 419,430,400 +
        // 323,200,000 = 742,630,400 bytes must be free.
        long indexSize = root.getNbEigenAndDescendantPoints() * root.recordByteSize();
        if (spaceAvailable < MIN_FREE_SPACE + indexSize * 1.01f) {
            throw new IllegalArgumentException(messages[1]);
        }
    }

    /**
     * Copies the base's elapsed time and ranged format, replaces the bounding box with a centred
     * cubic box made from the source's box, and records the source's maximum depth in the ranged
     * metadata.
     */
    private RvOctreeSerializer<RvPointCloudIndexingOctree> createDataset(Path path, RvOctreeSerializer<RvPointCloudIndexingOctree> base) {

        RvOctreeSerializer<RvPointCloudIndexingOctree> newDataset
                = new RvOctreeSerializer<>(RvPointCloudIndexingOctree.class,
                null,
                OutputFormat.FORMAT_POINT_CLOUD_DEFAULT.toGroupFormat(),
                path,
                base);
        newDataset.setSecondsElapsedFlat(base.getSecondsElapsedFlat());
        newDataset.setCompactRangedFormat(base.getRangedMeta());
        newDataset.m_BB = RvBoundingBox.makeCenteredCubicBB(source.getOctreeBoundingBox(false));
        newDataset.resetParseNodeEndIndex();
        newDataset.setRangedMeta(newDataset.getRangedMeta(), source.getDepthMax(), RvSpatialIndexingPointFormats.defaultClass);
        return newDataset;
    }

    /**
     * The first argument is the input directory and the second the output directory; a missing or
     * nonexistent path falls back to the static default.
     */
    public static void main(String[] args) {
        Path outDir = null, inputDir = null;
        if (args.length >= 1) {
            inputDir = Paths.get(args[0]);
        }
        if (inputDir == null || !inputDir.toFile().exists())
            inputDir = workDir;
        File[] f = {inputDir.resolve(OutputFormat.FORMAT_POINT_CLOUD_DEFAULT.getFileName()).toFile()};
        if (f.length == 0) return;
        Log.logger.info(inputDir + messages[4]);
        if (args.length >= 2) {
            outDir = Paths.get(args[1]);
        }
        if (outDir == null || !outDir.toFile().exists())
            outDir = defaultOutputDir;
        Log.logger.info(messages[12] + outDir);
        // Stops without indexing if the output directory cannot be prepared.
        if (!FileUtil.prepareDirectory(outDir, true)) return;

        SilentProgress progress = new SilentProgress();
        try {
            RvOctreeSerializer<RvPointCloudIndexingOctree> d = new RvOctreeSerializer<>(RvPointCloudIndexingOctree.class, inputDir);
            // The octree must be built before the indexer is constructed, because initialize reads
            // the root's point count.
            d.buildOctreeFromFolder();
            new PointCloudIndexer(d, outDir).processWithListeners(
                    progress, System.out::println
            );
        } catch (IOException e) {
            Log.logger.error(Log.stackTraceOf(e));
        }
    }

    public boolean process() {
        return processWithListeners(null, null);
    }

    /**
     * Whatever buildHierarchy returns, this method returns true once the source files are
     * released.
     */
    public boolean processWithListeners(Consumer<Float> progress, Consumer<String> message) {
        setListeners(progress, message);
        buildHierarchy();
        source.releaseAllRAFS();
        return true;
    }

    private void setListeners(Consumer<Float> progress, Consumer<String> message) {
        RvPointCloudOctreeNode root = source.getRoot();
        // For example, 1,000 points with 20-byte records at the root's depth give 20,000 steps.
        totalSteps = root.getNbEigenAndDescendantPoints() * outputDataset.getFormat(root.getDepth()).recordByteSize();
        progressListener = progress != null ? progress : progress2 -> {
        };
        messageListener = message != null ? message : System.out::println;

        startTime = System.currentTimeMillis();
        running = true;
    }

    /**
     * Writes the data file into the output top directory, then walks the source level by level
     * with an Exporter while a background thread prints progress about once a second.
     */
    private boolean exportPoints() {
        File dataFile = outputDataset.getPathTopDir().resolve(messages[6]).toFile();
        try {
            outputDataset.writeFile(new FileOutputStream(dataFile), progressListener);
        } catch (IOException e) {
            Log.logger.error(Log.stackTraceOf(e));
            return false;
        }
        try (Exporter exporter = new Exporter(this)) {
            // Report progress once per second until the export has stopped
            new Thread(() -> {
                boolean stillRunning;
                do {
                    // The flag is read before reporting, so one last progress line is printed
                    // after running is cleared.
                    stillRunning = isRunning();
                    outputDataset.setProgress(exporter.getProgress());
                    System.out.println(String.format(messages[19] + DateTimeUtils.durationFromMillis(startTime), outputDataset.getProgress()));
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.logger.debug(Log.stackTraceOf(e));
                    }
                } while (stillRunning);
            }).start();
            source.getRoot().walkDescendants(RvOctreeNode.WalkingMethod.LEVEL_BY_LEVEL, exporter);
            // This is cleared only after the full level-by-level walk, which is what lets the
            // reporting thread stop.
            running = false;
            outputDataset.setProgress(exporter.getProgress());
            String dur = DateTimeUtils.durationFromMillis(startTime);
            System.out.println(messages[17]);
            Log.logger.info(messages[7] + dur);
            System.out.println(messages[2]);
            System.out.println(messages[14]);
            source.getRoot().walkDescendants(RvOctreeNode.WalkingMethod.LEVEL_BY_LEVEL, exporter);
        } catch (IOException e) {
            Log.logger.error(Log.stackTraceOf(e));
        }
        return true;
    }

    /**
     * Returns false only when addNewNodeRange reports no new range; exceptions are logged and give
     * true, and running is cleared in every case.
     */
    private boolean buildHierarchy() {
        try (IndexVisitor indexVisitor = new IndexVisitor(this)) {
            outputDataset.setStartTime();
            // When the output still needs loading, the source octree is walked; otherwise the
            // octree already held by the output is walked.
            RvPointCloudOctree map = outputDataset.needsToLoad() ? source : outputDataset.getOctree();
            map.getRoot().walkDescendants(RvOctreeNode.WalkingMethod.DEPTH_FIRST, indexVisitor);
            if (outputDataset.addNewNodeRange()) {
                // The number of files needed is the file index reached after the depth-first walk.
                outputDataset.m_iMaxFilesNeeded = outputDataset.m_iFileIndex;
                messageListener.accept(messages[10] + outputDataset.m_iMaxFilesNeeded + messages[3]);
                for (short level = 0; level < outputDataset.m_iMaxFilesNeeded; level++) {
                    // Process and update status
                    messageListener.accept(messages[13] + (level + 1) + outputDataset.m_iMaxFilesNeeded);
                    outputDataset.m_iFileIndex = level;
                    indexVisitor.visit(level);
                    // For example, with 4 files the progress becomes 25, 50, 75 and then 100.
                    outputDataset.setProgress(((float) (level + 1) / (float) outputDataset.m_iMaxFilesNeeded) * 100);
                }
                outputDataset.calcElapsedConcat();
                outputDataset.writeHumanReadable();
                messageListener.accept(messages[8]);
                return true;
            }
        } catch (Exception e) {
            Log.logger.error(Log.stackTraceOf(e));
            return true;
        } finally {
            running = false;
        }
        return false;
    }

    static {
        // The table is filled in order, one entry per decoded chunk.
        String[] decoded = new String[21];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk length is this char's code; each later length is read from the char just
        // before its chunk.
        char chunkLength = '"';
        int index = -1;
        int seed = 55;
        // Decode two packed blocks of length-prefixed chunks, the first with seed 55, the second with seed 122
        while (true) {
            // The pre-increment skips the length char, so the chunk runs from index to index plus
            // chunkLength.
            char[] chars = packed.substring(++index, index + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                // The key cycles with period 7 over the position inside the chunk.
                switch (pos % 7) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 12;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 94;
                        break;
                    case 4:
                        key = 86;
                        break;
                    case 5:
                        key = 18;
                        break;
                    default:
                        key = 111;
                        break;
                }
                // XOR with seed XOR key; applying the same XOR again restores the char.
                chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            // After the chunk, index points at the next length char, if any remains.
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            // The second block uses seed 122, so reaching its end stops the loop.
            if (seed == 122) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '&';
            index = -1;
            seed = 122;
        }
        messages = decoded;
        workDir = Paths.get(System.getenv(messages[11]), messages[20], messages[9]);
        defaultOutputDir = Paths.get(messages[15], messages[18], messages[5]);
    }
}
