/*
 * Turns a point-cloud file into a spatial index and merges it into a project, and hands out the
 * tiles of that index with numbered output folders. The static convert method checks the file,
 * builds a flat default parameter set for the file's format and passes it to runConversion.
 * runConversion starts the octree build in the background, polls it about once a second while
 * reporting progress, then rebuilds the octree from the output folder and concatenates it into the
 * project. An instance copies its settings from a parameter set, and each load call takes the next
 * value of a shared counter to choose the folder for the returned node.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import io.files.E57Reader;
import io.octree.RvBiProgressReporter;
import io.octree.RvPointCloudIndexingOctree;
import io.workorder.RvOctreeConcatWorkOrder;
import io.workorder.RvOctreeCreationWorkOrder;
import io.workorder.SourceType.SourceTypeImport;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvSpatialIndexingPointGroupFormat;
import util.indexation.SpatialIndexingParams;

public class PointCloudLoader extends MapFile {
    private final SpatialIndexingParams config;
    private RvSpatialIndexingPointGroupFormat groupFormat;
    private SourceTypeImport sourceType;
    private final AtomicInteger counter;
    /**
     * Message table filled once by the static initializer; load, convert and runConversion read
     * entries 0 through 7 by index.
     */
    private static final String[] strings;

    static {
        // decode the string table
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = ' ';
        int position = -1;
        int key = 33;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    case 4:
                        mask = 111;
                        break;
                    case 5:
                        mask = 71;
                        break;
                    default:
                        mask = 56;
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
            segmentLength = '\u001c';
            position = -1;
            key = 71;
            lastBlock = true;
        }
        strings = decoded;
    }

    /**
     * Copies the grid size, group format and source type from config before building for the given
     * bounds. An exception from build is only logged, so the constructor returns normally even
     * when the build did not finish.
     */
    public PointCloudLoader(SceneBox bounds, SpatialIndexingParams config) {
        super(ScanNode.createDescriptor());
        tileSize = config.gridSize;
        this.config = config;
        this.counter = new AtomicInteger(0);
        groupFormat = config.m_rootRecordFormat.getGroupFormat();
        sourceType = config.m_sourceType;

        try {
            build(bounds);
        } catch (Exception e) {
            Log.logger.error(Log.stackTrace(e));
        }
    }

    /**
     * Leaves groupFormat and sourceType null and does not build, unlike the other constructor.
     */
    public PointCloudLoader() {
        super(ScanNode.createDescriptor());
        this.config = new SpatialIndexingParams();
        this.counter = new AtomicInteger(0);
    }

    @Override
    public ScanNode load(SceneBox bounds) {
        ScanNode node = (ScanNode) super.load(bounds);
        Path outputDir = config.indexationDir;

        // The counter is atomic, so concurrent loads never get the same number. With filesPerDir =
        // 100, calls 1 to 99 give folder 0, calls 100 to 199 give folder 1, and so on. A
        // filesPerDir of zero makes the division throw ArithmeticException.
        int nextVal = this.counter.incrementAndGet();
        int div = nextVal / config.filesPerDir;

        Path outputPath = outputDir.resolve(strings[4] + div);

        node.setOutputPath(outputPath);
        return node;
    }

    /**
     * Always throws UnsupportedOperationException, whatever the arguments.
     */
    public void appendReport(StringBuilder sb, String str, int lodLevel, int direction, IndexFormat boundaryType, int copyIndex, HashMap<String, Set<TileNode>> sourceNodes, String mode) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns false straight away when the input file does not exist. Any other failure is logged
     * and also ends in false, so callers only see success or failure.
     */
    public static boolean convert(Path input, ParseOptions fmt, Path outputFolder, Path projectPath, SceneBox bounds, Task task, int max, Reporter opf) {
        if (!input.toFile().exists()) return false;
        SpatialIndexingParams config = SpatialIndexingParams.createDefaultFlatParams();
        switch (fmt) {
            // PTS, PTX and XYZ input all share the PTS source type; only E57 opens a reader for
            // the input and stores it in the parameters.
            case PTS:
                config.m_sourceType = SourceTypeImport.PTS;
                break;
            case PTX:
                config.m_sourceType = SourceTypeImport.PTS;
                break;
            case XYZ:
                config.m_sourceType = SourceTypeImport.PTS;
                break;
            case E57:
                config.m_sourceType = SourceTypeImport.E57;
                config.readerListE57 = CollectionUtil.asList(new E57Reader[]{E57Reader.initReader(input, false)});
                break;
            default:
                break;
        }
        // A format with no case keeps the source type from the default parameters; when that is
        // UNDEFINED, the status and a progress of zero are reported before returning false.
        if (config.m_sourceType == SourceTypeImport.UNDEFINED) {
            Log.logger.error(strings[0] + fmt.toString());
            opf.setStatus(fmt.getDisplayName() + strings[1]);
            opf.setProgress(0.0f);
            return false;
        }

        config.sourcePath = input;
        config.limitGranularity = 0.001f;
        config.bDecimation = false;
        config.indexationDir = outputFolder;
        config.imposedBoundingBox = bounds;

        try {
            return runConversion(config, projectPath, task, max, opf);
        } catch (InterruptedException e) {
            Log.logger.error(strings[5]);
            Log.logger.error(Log.stackTrace(e));
            // Re-sets the thread's interrupt flag so callers further up can still see the
            // interruption after it was swallowed here.
            Thread.currentThread().interrupt(); // Restore interrupted state
        } catch (ExecutionException | IOException e) {
            Log.logger.error(strings[2]);
            Log.logger.error(Log.stackTrace(e));
        }

        return false;
    }


    /**
     * Progress runs from min, the task's current progress or 0, up to max. The build phase covers
     * the first 80 percent and the concatenation phase the last 20 percent. Returns true only
     * after both phases finish.
     */
    public static boolean runConversion(SpatialIndexingParams config, Path projectPath, Task task, int max, Reporter opf) throws InterruptedException, ExecutionException, IOException {

        final Path root = config.indexationDir;
        final RvOctreeCreationWorkOrder indexer = new RvOctreeCreationWorkOrder(config);
        final Consumer<String> logMessageConsumer = s -> System.out.print(s + '\r');

        final RvBiProgressReporter tracker = new RvBiProgressReporter();
        final float min = task != null ? task.getProgress() : 0;

        final Consumer<Float> progressConsumer = aFloat -> {
            // Reads and writes each run from 0 to 1, so this stays between min and min + 0.8 *
            // (max - min). For example, with min 0, max 100, read 0.5 and write 0.25, progress is
            // 0.4 * 0.75 * 100 = 30.
            float progress = min + 0.4f * (tracker.getRead0to1() + tracker.getWrit0to1()) * (max - min);
            if (task != null) {
                task.getMonitor().setValue((int) progress);
            }
            if (opf != null) {
                opf.setProgress(progress);
            }
        };

        // start the build process asynchronously
        CompletableFuture<Exception> future = indexer.doAsync(tracker, logMessageConsumer).exceptionally(throwable -> {
            Log.logger.error("");
            Log.logger.error(Log.stackTrace(throwable));
            return new Exception(throwable);
        });

        Exception exception = null;
        // main loop continues while the build is not complete
        boolean sleepNext = false;
        // Alternates between checking whether the build is done and sleeping one second, so
        // completion is checked at most once per second and progress is reported after each sleep.
        while (true) {
            if (sleepNext) {
                try {
                    Thread.sleep(1000);
                    progressConsumer.accept(0.5f * (indexer.getReadProgress() + indexer.getWriteProgress()));
                } catch (InterruptedException e) {
                    // On interrupt, the build is cancelled and the exception is set here, so the
                    // future.get below is skipped. Calling get on the cancelled future would
                    // throw.
                    exception = new InterruptedException(strings[7]);
                    future.cancel(true);
                    Thread.currentThread().interrupt();
                    break;
                }
                sleepNext = false;
            } else {
                if (future.isDone()) {
                    break;
                }
                sleepNext = true;
            }
        }

        if (exception == null) {
            exception = future.get();
        }

        if (exception == null) {
            // The octree is rebuilt from the files the build wrote into the index folder and then
            // concatenated into the project.
            RvOctreeSerializer<RvPointCloudIndexingOctree> indexer2 = new RvOctreeSerializer<>(RvPointCloudIndexingOctree.class, root);
            indexer2.buildOctreeFromFolder();
            RvOctreeConcatWorkOrder indexer1 = new RvOctreeConcatWorkOrder(indexer2, projectPath);
            indexer1.runConcat(new Consumer<Float>() {
                @Override
                public void accept(Float aFloat) {
                    // Maps concatenation progress f from 0 to 1 onto the last fifth of the range.
                    // With min 0 and max 100, f = 0 gives 80 and f = 1 gives 100.
                    float progress = min + (0.8F + 0.2F * aFloat) * (max - min);
                    if (task != null) {
                        task.getMonitor().setValue((int) progress);
                    }
                    if (opf != null) {
                        opf.setProgress(progress);
                    }
                }
            }, logMessageConsumer);

            boolean addSubmeshToNode2 = true;
            // The octree's open files are released only after concatenation has finished with
            // them.
            indexer2.getOctree().releaseAllRAFS();
            return addSubmeshToNode2;

        } else {
            Log.logger.error(strings[3] + Log.stackTrace(exception));
            // Besides logging, the failure is shown to the user as a localized message that
            // replaces the entry tied to opf.
            MessageHost gl = ApplicationState.getInstance().getListener();
            MessageEntry e = gl.createFromArgs(LocalizedMessage.format(strings[6], exception.getMessage()));
            gl.replace(opf, e);
            gl.show(e);
            return false;
        }
    }
}
