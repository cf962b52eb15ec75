package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class PointCloudLoader extends MapFile {
    private final Config config;
    private final AtomicInteger counter;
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

    public PointCloudLoader(Bounds2 bounds, Config config) {
        super(ScanNode.createDescriptor());
        projectPath = config.projectPath;
        this.config = config;
        this.counter = new AtomicInteger(0);
        pathPanel = config.offset.copy();
        titledBorder = config.indexFormat;

        try {
            build(bounds);
        } catch (Exception e) {
            Log.logger.error(Log.stackTrace(e));
        }
    }

    public PointCloudLoader() {
        super(ScanNode.createDescriptor());
        this.config = new Config();
        this.counter = new AtomicInteger(0);
    }

    @Override
    public ScanNode load(Bounds2 bounds) {
        ScanNode node = (ScanNode) super.load(bounds);
        Path outputDir = config.outputDir;

        int nextVal = this.counter.incrementAndGet();
        int div = nextVal / config.batchSize;

        Path outputPath = outputDir.resolve(strings[4] + div);

        node.setOutputPath(outputPath);
        return node;
    }

    public void appendReport(StringBuilder sb, String str, int lodLevel, int direction, IndexFormat boundaryType, int copyIndex, HashMap<String, Set<TileNode>> sourceNodes, String mode) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static boolean convert(Path input, ParseOptions fmt, Path outputFolder, Path projectPath, Bounds2 bounds, Task task, int max, Reporter opf) {
        if (!input.toFile().exists()) return false;
        Config config = Config.createDefault();
        switch (fmt) {
            case PTS:
                config.indexFormat = IndexMode.PTS;
                break;
            case PTX:
                config.indexFormat = IndexMode.PTS;
                break;
            case XYZ:
                config.indexFormat = IndexMode.PTS;
                break;
            case E57:
                config.indexFormat = IndexMode.E57;
                config.sources = CollectionUtil.asList(new Util[]{Util.of(input, false)});
                break;
            default:
                break;
        }
        if (config.indexFormat == IndexMode.UNDEFINED) {
            Log.logger.error(strings[0] + fmt.toString());
            opf.setStatus(fmt.getDisplayName() + strings[1]);
            opf.setProgress(0.0f);
            return false;
        }

        config.input = input;
        config.scale = 0.001f;
        config.verbose = false;
        config.outputDir = outputFolder;
        config.bounds = bounds;

        try {
            return runConversion(config, projectPath, task, max, opf);
        } catch (InterruptedException e) {
            Log.logger.error(strings[5]);
            Log.logger.error(Log.stackTrace(e));
            Thread.currentThread().interrupt(); // Restore interrupted state
        } catch (ExecutionException | IOException e) {
            Log.logger.error(strings[2]);
            Log.logger.error(Log.stackTrace(e));
        }

        return false;
    }


    public static boolean runConversion(Config config, Path projectPath, Task task, int max, Reporter opf) throws InterruptedException, ExecutionException, IOException {

        final Path root = config.outputDir;
        final SceneIndexer indexer = new SceneIndexer(config);
        final Consumer<String> logMessageConsumer = s -> System.out.print(s + '\r');

        final ValueTracker tracker = new ValueTracker();
        final float min = task != null ? task.getProgress() : 0;

        final Consumer<Float> progressConsumer = aFloat -> {
            float progress = min + 0.4f * (tracker.getReadProgress() + tracker.getWriteProgress()) * (max - min);
            if (task != null) {
                task.getMonitor().setValue((int) progress);
            }
            if (opf != null) {
                opf.setProgress(progress);
            }
        };

        // start the build process asynchronously
        CompletableFuture<Exception> future = indexer.buildAsync(tracker, logMessageConsumer).exceptionally(throwable -> {
            Log.logger.error("");
            Log.logger.error(Log.stackTrace(throwable));
            return new Exception(throwable);
        });

        Exception exception = null;
        // main loop continues while the build is not complete
        boolean sleepNext = false;
        while (true) {
            if (sleepNext) {
                try {
                    Thread.sleep(1000);
                    progressConsumer.accept(0.5f * (indexer.getProgress() + indexer.getWriteProgress()));
                } catch (InterruptedException e) {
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
            Dataset indexer2 = new Dataset<>(PointCloudLoader.class, root);
            indexer2.initialize();
            PointCloudIndexer indexer1 = new PointCloudIndexer(indexer2, projectPath);
            indexer1.processWithListeners(new Consumer<Float>() {
                @Override
                public void accept(Float aFloat) {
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
            ((PointCloudLoader) indexer2.getLoader()).finish();
            return addSubmeshToNode2;

        } else {
            Log.logger.error(strings[3] + Log.stackTrace(exception));
            GL gl = Settings3.getInstance().getNotifier();
            ItemListener3 e = gl.createMessage(LocalizedMessage.format(strings[6], exception.getMessage()));
            gl.bind(opf, e);
            gl.show(e);
            return false;
        }
    }
}
