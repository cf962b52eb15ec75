/*
 * Runs render jobs one at a time on a single named scheduler thread. enqueue appends a job to the
 * pending list and makes sure a 50 ms periodic tick is running. On each tick, processNext takes
 * the oldest pending job, records it as finished, runs it through render, finishes it and
 * refreshes the current app context. render picks cylinder, plane or sphere detection by the job's
 * mode and returns the routine's message. Progress listeners sit in a copy-on-write list and
 * receive messages through notifyListeners, and submit lets other work share the same thread.
 */
package unnamed;

import rv3D.NotNull;

import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoPlaneDetection;
import algo.detection.RvAlgoSphere;
import algo.detection.RvDetectionFactory.RvDetectionJob;
import octree.RvPointCloudOctreeNode;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import util.picking.RvPickPointInfo;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.awt.Point;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class RenderScheduler {
    /**
     * Returns true while any job is waiting in pending or still recorded in finished, checking
     * each list under its own lock. Jobs stay in finished until dequeue removes them, so this can
     * remain true after all rendering has ended.
     */
    public static boolean hasPending() {
        boolean result = false;
        synchronized (pending) {
            if (pending.size() > 0) { result = true; }
        }
        if (result) { return result; }

        synchronized (finished) {
            result = finished.size() > 0;
        }

        return result;
    }

    /**
     * Adding an equal listener twice is ignored, so each listener receives a message once.
     */
    public static void addListener(ProgressListener listener) {
        if (listeners.contains(listener)) { return; }

        listeners.add(listener);
    }

    public static void removeListener(ProgressListener listener) {
        if (!listeners.contains(listener)) { return; }

        listeners.remove(listener);
    }

    /**
     * Null messages and an empty listener list are skipped. Listeners are called in turn on the
     * caller's thread. An exception from one is logged with its class name and stack trace and
     * does not stop delivery to the rest.
     */
    public static void notifyListeners(OwnerRef args) {
        if (args == null) { return; }

        if (CollectionUtil.isEmpty(listeners)) { return; }

        for (ProgressListener listener : listeners) {
            try { listener.onMessage(args); } catch (Exception e) {
                Log.Logger.error(strings[2] + listener.getClass().getSimpleName());
                Log.Logger.error(Log.stackTraceOf(e));
            }
        }
    }

    /**
     * Runs on the same single thread as the render tick, so a long task delays the processing of
     * pending jobs.
     */
    public static <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public static Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    /**
     * Restarts the periodic tick if it was cancelled or has completed. Because the pending lock is
     * held until the job is added, the new tick cannot poll before the job is in the list.
     */
    public static void enqueue(RenderJob task) {
        synchronized (pending) {
            synchronized (tickFuture) {
                if (tickFuture == null || tickFuture.isCancelled() || tickFuture.isDone()) {
                    tickFuture = executor.scheduleAtFixedRate(
                            RenderScheduler::processNext,
                            0, 50, TimeUnit.MILLISECONDS);
                }
            }
            pending.add(task);
        }
    }

    /**
     * Handles at most one job per 50 ms tick, taking jobs in FIFO order from the front of pending.
     */
    private static void processNext() {
        try {
            long timeStart = System.currentTimeMillis();
            RenderJob task = null;

            synchronized (pending) {
                if (!pending.isEmpty()) {
                    task = pending.get(0);
                    pending.remove(task);
                }
            }

            if (task != null) {
                synchronized (finished) {
                    // The job is added to finished before rendering, so hasPending stays true
                    // while it runs.
                    if (!finished.contains(task)) { finished.add(task); }
                }

                render(task, 1);

                task.finish(true);

                if (AppContext.current() != null) { AppContext.current().refresh(); }

                long timeDiff = System.currentTimeMillis() - timeStart;
            }
        } catch(Throwable error) {
            Log.Logger.error(Log.stackTraceOf(error));
        }
    }

    /**
     * A job that processNext has already taken is only removed from finished, and this call does
     * not interrupt its rendering.
     */
    public static void dequeue(@NotNull RenderJob task) {
        synchronized (pending) { if (!pending.isEmpty()) { pending.remove(task); } }
        synchronized (finished) { finished.remove(task); }
    }

    /**
     * Runs the detection synchronously on the calling thread and returns the routine's message, or
     * a preset message when no surface point is available. For a mode matching no case, the result
     * stays null.
     */
    public static String render(@NotNull RenderJob task, int successStatus) {
        // The handle's current value is the start point that progress is later advanced from by
        // the job's duration.
        int timeStart = task.handle != null ? task.handle.getValue() : 0;

        // When no surface point was given but a screen position and a renderer with content exist,
        // the point under that position is picked from the cloud. It is converted to the source
        // project's local coordinates, and the direction from it to the renderer's point for that
        // source becomes the transform.
        if ((task.surface == null && task.origin != null &&
                task.renderer != null &&
                task.renderer.getContent() != null)) {
            RvPickPointInfo node = task.renderer.getContent().getHoveredPointOfTheCloud(
                    task.origin.x, task.origin.y,
                    DepthBufferPointQuality.STANDARD, true, task.ready, task.quality,
                    false);
            task.surface = node != null ? node.getPoint() : null;
            if (task.surface != null) {
                task.surface = ProjectInfo2.pointToLocal(task.surface, task.source);
                Point3d point = task.renderer.pointFor(task.source);
                task.transform = GeometryUtil.direction(task.surface, point);
            }
        }

        Path path = task.outputPath != null ? task.outputPath : null;
        String output = null;
        // The anonymous subclass also reports terminated when the render job is cancelled, so the
        // detection routine sees cancellation through isTerminated.
        RvDetectionJob job = new RvDetectionJob(task.name, null, null, 0, task.duration, task.transform, task.payload,
                task.mode, task.surface, task.source, task.origin, task.renderer, task.options) {
            @Override
            public boolean isTerminated() { return super.isTerminated() || task.isCancelled(); }
        };
        job.algoResultDirectory = path;
        job.parentGsNode = task.context.getGroupStructureNode();
        job.bFilteredWithMask = task.ready;
        job.mask = task.quality;

        // Every mode needs a surface point; without one, a message from strings is returned
        // instead of running detection.
        switch (task.mode) {
            case RenderJob.MODE_ONE:
                if (task.surface == null) { output = strings[3]; } else {
                    HashMap<RvPointCloudOctreeNode, RvPointCloudOctreeNode> result = new HashMap<>();
                    output = RvAlgoCylinderDetection.detectCylinder(job, successStatus, result);
                    // Octree nodes collected during cylinder detection are unloaded right away, so
                    // they do not stay loaded after the call.
                    RvPointCloudOctreeNode.unloadNodes(result);
                }
                break;
            case RenderJob.MODE_TWO:
                if (task.surface == null) { output = strings[1]; } else {
                    output = RvAlgoPlaneDetection.detectStructurePlane(job, job.spatialIndexingHelper, task.surface, task.transform,
                            task.source, 2, task.ready, task.quality, path, task.payload, job.parentGsNode, successStatus);
                }
                break;
            case RenderJob.MODE_THREE:
                if (task.surface == null) { output = strings[3]; } else {
                    output = RvAlgoSphere.detectSphere(job, job.spatialIndexingHelper, task.surface, task.transform,
                            task.source, 2, task.ready, task.quality, path, task.payload, job.parentGsNode, successStatus);
                }
                break;
        }

        // For example, a start value of 30 and a duration of 20 advance the handle to 50 before it
        // is deactivated. release is reached even when the handle is null.
        if (task.handle != null) {
            CellPanel.advance(task.handle, timeStart + task.duration);
            task.handle.setActive(false);
        }

        CellPanel.release(task.handle);

        return output;
    }

    /**
     * Builds a RenderJob without queuing it. The transform is the direction from surface to the
     * renderer's point for source, and stays null if either is missing. Only in debug mode with an
     * output path does the job get its own directory, outputPath/projectId/jobName, which is
     * created and reset.
     */
    public static RenderJob createTask(int mode, String name, EmbeddedPanel renderer,
                                        Point3d surface, Project2 source, Object value, Point origin,
                                        BaseItem options, @NotNull Cache context, Path outputPath, CellPanel handle,
                                        String caption, double progress, double duration) {
        Point3d point = renderer != null ? renderer.pointFor(source) : null;
        Vector3d transform = null;

        if (point != null && surface != null) { transform = GeometryUtil.direction(surface, point); }

        RenderJob task = new RenderJob(name, handle, caption, progress, duration, transform, value,
                mode, surface, source, origin, renderer, options);

        if (Feature2.DebugMode.isEnabled() && outputPath != null) {
            Path pathNext = outputPath.resolve(context.getProject().getId())
                    .resolve(task.name != null ? task.name : strings[4]);
            FileUtil.create(pathNext, false);
            task.outputPath = pathNext;
            FileUtil.reset(task.outputPath, false);
        }

        task.context = context;

        return task;
    }

    /**
     * Text table filled once by the static block below. Index 0 names the scheduler thread, 1 and
     * 3 are the missing-surface messages, 2 prefixes listener errors, and 4 is the fallback folder
     * name for unnamed jobs.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[5];
        int count = decodeInto(decoded, 0, "", '\u001a', 27);
        decodeInto(decoded, count, "", '%', 80);
        strings = decoded;
    }

    /// Decodes the length-prefixed segments of data into out, starting at count; returns the new count.
    /// Each char is XORed with the key and a mask picked by its position in the segment.
    private static int decodeInto(String[] out, int count, String data, int firstLength, int key) {
        int length = data.length();
        int segmentLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ mask(index % 7)));
                index++;
            } while (index < chars.length);
            out[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length) { return count; }
            // The char after each segment holds the next segment's length, and the position++ at
            // the top of the loop steps past it.
            segmentLength = data.charAt(position);
        }
    }

    /**
     * Callers pass index % 7, so the slot is always 0 to 6 and slot 6 takes the default.
     */
    private static int mask(int slot) {
        switch (slot) {
            case 0: return 9;
            case 1: return 100;
            case 2: return 98;
            case 3: return 13;
            case 4: return 113;
            case 5: return 118;
            default: return 114;
        }
    }

    /**
     * Each thread the executor creates gets the name strings[0]. This relies on the earlier static
     * block, since static initializers run in textual order.
     */
    private static final ThreadFactory threadFactory = (runnable) -> {
        Thread thread = new Thread(runnable);
        thread.setName(strings[0]);

        return thread;
    };

    private static final ScheduledExecutorService executor;
    /**
     * Both lists are plain ArrayLists, guarded by synchronizing on the list objects themselves.
     */
    private static List<RenderJob> pending;
    private static List<RenderJob> finished;
    private static List<ProgressListener> listeners;
    /**
     * Handle of the periodic processNext task; enqueue replaces it once it is no longer running.
     */
    private static ScheduledFuture<?> tickFuture;

    static {
        pending = new ArrayList<>();
        finished = new ArrayList<>();
        listeners = new CopyOnWriteArrayList<>();

        // With a single thread, render jobs and submitted tasks never run concurrently with each
        // other.
        executor = Executors.newSingleThreadScheduledExecutor(threadFactory);

        // The tick starts as soon as the class is initialized and polls every 50 ms, even when
        // nothing is pending.
        tickFuture = executor.scheduleAtFixedRate(RenderScheduler::processNext,
                0, 50, TimeUnit.MILLISECONDS);
    }
}
