/*
 * Records the view's embedded panel into a video file. A fixed-rate scheduled task screenshots the
 * panel with an AWT Robot and queues each image as an OpenCV Mat. The worker thread that starts
 * recording then drains that queue into a VideoWriter. A render listener clears the cached frame
 * after every render, so a new screenshot is taken only after the scene has redrawn; otherwise the
 * previous Mat is queued again. After stop, the worker keeps writing until the queue is empty and
 * then releases the writer, and progress is reported as the share of that backlog already written.
 */
package unnamed;

import rv3D.NotNull;

import util.opencv.RvUtilOCVMat;
import view.threed.RvCanvas3DRenderListener;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.videoio.VideoWriter;

public class ScreenRecorder {

    /**
     * Used both as the encoder's frame rate and for the capture period, which integer division
     * makes 1000 / 60 = 16 ms.
     */
    private final static int FRAME_RATE = 60;
    private final static Path debugOutput;
    private final static String[] labels;
    private ScheduledFuture<?> captureTask;
    private RecordingProgressListener progressListener;
    @NotNull
    private BaseViewPanel target;
    private Dimension frameSize = new Dimension();
    /**
     * Shared between the capture task, which adds to it, and the writer thread, which polls it.
     */
    private Queue<Mat> frames = new ConcurrentLinkedQueue<>();

    private boolean recording = false;

    /**
     * The -1 values mean "not yet set"; reportProgress treats a pendingFrames of -1 as no known
     * backlog.
     */
    private int pendingFrames = -1, frameCount = -1, lastFrameCount = -1;

    public File getOutputFile() {
        return outputFile;
    }

    private File outputFile = null;

    /**
     * Cached screenshot, reused by captureFrame until the render listener sets it back to null.
     */
    private Mat lastFrame;

    private RvCanvas3DRenderListener renderListener;

    // decodes the message table
    static {
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int length = data.length();
        char chunkLength = 4;
        int pos = -1;
        int key = 21;
        boolean lastPart = false;
        while (true) {
            pos++;
            // The first chunk uses the starting length; each later chunk is preceded by one char
            // holding its length, which the pos++ at the top of the loop steps over.
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 126;
                        break;
                    case 1:
                        mask = 36;
                        break;
                    case 2:
                        mask = 101;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    case 4:
                        mask = 10;
                        break;
                    case 5:
                        mask = 71;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                // Each char is XORed with the key combined with one of seven masks, chosen by the
                // char's position modulo 7.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < length) {
                chunkLength = data.charAt(pos);
            } else if (lastPart) {
                break;
            } else {
                data = "";
                length = data.length();
                chunkLength = '-';
                pos = -1;
                key = 67;
                lastPart = true;
            }
        }
        labels = decoded;
        debugOutput = Paths.get(labels[1]);
    }

    public ScreenRecorder(BaseViewPanel dContext, RecordingProgressListener listener) {
        this(dContext);
        // The listener is stored even when null; every later use checks for null first.
        if (null == listener)
            Logger2.logger.error(labels[4]);
        progressListener = listener;
    }

    public ScreenRecorder(final BaseViewPanel dContext) {
        target = dContext;
        renderListener = stage -> {
            // After each render the cached frame is dropped so the next capture takes a fresh
            // screenshot.
            if (stage == RvCanvas3DRenderListener.Phases.POST_RENDER)
                lastFrame = null;
            return false;
        };
        if (AppContext.current() == null)
            RecordDialog.setKey("");
    }

    @NotNull
    private VideoWriter createWriter(final File file, final Size frameSize) {
        Logger2.logger.info(labels[2]);
        ImageBytesReader.init();
        // The frame size is fixed from the panel's width and height when the writer is created, so
        // frames from a later resize still go into this writer.
        int fourcc = VideoWriter.fourcc('M', 'P', '4', '2');
        VideoWriter w = new VideoWriter(file.getAbsolutePath(), fourcc, FRAME_RATE, frameSize);
        return w;
    }

    private void writeFrames(final VideoWriter writer) {

        frameCount = 0;

        try {
            // Keeps looping after recording is cleared until the queue is empty, so frames
            // captured before stop are still written; an empty poll only yields the thread.
            while (recording || !frames.isEmpty()) {
                Mat frame = frames.poll();
                if (null != frame) {
                    frameCount++;
                    // Progress is reported with the queue size after this frame was removed,
                    // before the frame is written.
                    reportProgress(frames.size());
                    writer.write(frame);
                } else {
                    Thread.yield();
                }
            }
            Logger2.logger.info(labels[11]);
            writer.release();
        } catch (Error e) {
            if (recording) {
                Logger2.logger.error(labels[10], frameCount);
            } else
                Logger2.logger.error(labels[8]);
        }
        // The listener receives a final progress of 1 whether or not writing succeeded.
        if (null != progressListener) progressListener.accept(1f, labels[0]);
        Logger2.logger.info(labels[9]);
        frames.clear();
    }

    public boolean startRecording(Path out) {
        if (Feature2.DebugMode.isEnabled() && "".equals(out))
            return startRecording(debugOutput.toFile());
        else
            return startRecording(out.toFile());
    }

    public boolean startRecording(String out) {
        // In debug mode an empty name records to the debugOutput path.
        if (Feature2.DebugMode.isEnabled() && "".equals(out))
            return startRecording(debugOutput.toFile());
        else
            return startRecording(new File(out));
    }

    public boolean startRecording(final File file) {
        // The output file is stored before the recording check, so a refused second call still
        // replaces it.
        outputFile = file;

        if (recording) return false;

        int delayMS = 1000 / FRAME_RATE;

        ScheduledExecutorService executor;

        executor = Executors.newSingleThreadScheduledExecutor();

        CountDownLatch awaitRecordingStart = new CountDownLatch(1);

        // This thread does the setup and then stays on as the writer thread until writeFrames
        // returns.
        new Thread(() -> {
            EmbeddedPanel vk = target.getEmbeddedPanel();
            try {
                VideoWriter writer = createWriter(file, new Size(vk.getWidth(), vk.getHeight()));
                vk.addRenderListener(renderListener);
                Robot robot = new Robot();
                captureTask = executor.scheduleAtFixedRate(() ->
                    captureFrame(robot), delayMS, delayMS, TimeUnit.MILLISECONDS);
                // The flag is set before the latch opens, so the waiting caller reads true once
                // await returns.
                recording = true;
                awaitRecordingStart.countDown();
                writeFrames(writer);
            } catch (AWTException e) {
                Logger2.logger.error(labels[3]);
                // The latch is also released on failure, so the caller returns with recording
                // still false.
                awaitRecordingStart.countDown();
            }
        }).start();
        Logger2.logger.info(labels[7]);
        try {
            // An interrupt ends the wait early, and the method then returns whatever recording
            // currently holds.
            awaitRecordingStart.await();
        } catch (InterruptedException e) {
        }

        return recording;
    }

    private void captureFrame(Robot robot) {
        // While the scene has not rendered again, the same Mat object is queued repeatedly, which
        // keeps the frame rate steady during still scenes.
        if (null == lastFrame)
            lastFrame = RvUtilOCVMat.imgToMatCV(CaptureDialog.captureWindow(robot, target.getEmbeddedPanel()));
        frames.add(lastFrame);
    }

    public boolean stop() {
        // Snapshots the backlog as the denominator for progress after stop; for example, with 120
        // pending frames and 30 still queued, progress is 1 - 30/120 = 0.75.
        pendingFrames = frames.size();
        lastFrameCount = frameCount;
        // Clearing the flag lets writeFrames finish once the queue drains.
        recording = false;
        target.getEmbeddedPanel().removeRenderListener(renderListener);
        if (null != captureTask) {
            // cancel(false) lets a capture that is already running complete; the method returns
            // false if capture was never scheduled.
            return captureTask.cancel(false);
        }
        return false;
    }

    private BufferedImage resize(final BufferedImage capture) {

        int frameWidth = capture.getWidth();
        int frameHeight = capture.getHeight();

        // Odd sizes are rounded up to even, so an 801x600 capture becomes 802x600.
        if (capture.getWidth() % 2 != 0) frameWidth++;
        if (capture.getHeight() % 2 != 0) frameHeight++;

        BufferedImage resizedFrame;

        Graphics2D graphics = null;

        // The first frame fixes frameSize, and later frames of another size are scaled to it.
        if (frameSize.getWidth() == 0 && frameSize.getHeight() == 0) {
            frameSize.setSize(frameWidth, frameHeight);
            resizedFrame = new BufferedImage(frameWidth, frameHeight, capture.getType());
            graphics = resizedFrame.createGraphics();
            graphics.drawImage(capture, 0, 0, frameWidth, frameHeight, null);
        } else if (frameWidth != frameSize.getWidth() || frameHeight != frameSize.getHeight()) {
            resizedFrame = new BufferedImage((int) frameSize.getWidth(), (int) frameSize.getHeight(), capture.getType());
            graphics = resizedFrame.createGraphics();
            graphics.drawImage(capture, 0, 0, (int) frameSize.getWidth(), (int) frameSize.getHeight(), null);
        } else {
            resizedFrame = new BufferedImage(frameWidth, frameHeight, capture.getType());
            graphics = resizedFrame.createGraphics();
            graphics.drawImage(capture, 0, 0, frameWidth, frameHeight, null);
        }
        if (null != graphics) {
            graphics.dispose();
        }
        return resizedFrame;
    }

    public void setTarget(final BaseViewPanel dContext) {
        target = dContext;
    }

    public BaseViewPanel getTarget() {
        return target;
    }

    public void reportProgress(int queuedFrames) {
        if (null == progressListener) return;
        // While recording, or before any stop, the progress value is null, since there is no known
        // backlog to measure against.
        if (recording || pendingFrames == -1) {
            progressListener.accept(null, labels[6]);
        } else {
            float progress = 1.f - queuedFrames / (float) pendingFrames;
            progressListener.accept(progress, CollectionUtil.format(labels[5], queuedFrames));
        }
    }
}
