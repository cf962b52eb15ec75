/*
 * Builds a flat point-cloud octree index on disk from a set of point sources. doSync analyzes the
 * sources, sets up per-disk executors and fills a pool of reusable direct-buffer WriteJobs. It
 * then sizes a cubic bounding box whose edge is the decimation step times the grid size times a
 * power of two, and writes that box with the params to the main file. A MachineGunByteWorker fills
 * pooled jobs and hands them over a shared write queue to writeUntilExtinguished, which gathers
 * bytes per node, flushes part of them once they pass 10 MiB, and at the end packs small nodes
 * into one indexed file. A latch of two, counted down by the read pipeline and by the writer,
 * makes doSync wait for both sides before finishing the node files.
 */
package io.workorder;

import io.octree.RvBiProgressReporter;
import io.octree.RvIndexingOctreeNode;
import io.octree.RvPointCloudIndexingOctree;
import io.workorder.SourceType.SourceTypeImport;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import octree.Point2l;
import octree.RvOctreeNode;
import octree.RvPointCloudOctreeNode;
import octree.RvPointCloudPayload;

import org.jogamp.vecmath.Point2f;

import resource.ResourceManager;
import resource.RvDepthBuffer;

import rv3D.NotNull;

import tuples.Points;

import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvPointCloudSerializer;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Each work order holds one serializer and its params; doSync fills the instance state (pool,
 * queue, executors, octree, progress) that the getters expose, while the byte counters are static.
 */
public class RvOctreeCreationWorkOrder {


    /**
     * Built once: (1,3), (0,1), (3,5), then steps of 2 from (5,7) up to (49,51), because the loop
     * runs for currD 5, 7, …, 49 while below 50, giving 26 pairs in all.
     */
    private static final List<Point2f> circumcentricAreas;
    static {
        circumcentricAreas = new ArrayList<>();
        circumcentricAreas.add(new Point2f(1, 3));
        circumcentricAreas.add(new Point2f(0, 1));
        circumcentricAreas.add(new Point2f(3, 5));
        float deltaD = 2;
        float maxD = 50;
        for (float currD = 5; currD < maxD; currD += deltaD) {
            circumcentricAreas.add(new Point2f(currD, currD + deltaD));
        }
    }

    /**
     * In bytes, 10 × 1024 × 1024 = 10,485,760; during writing, the per-node byte map is flushed
     * until its summed size is at or below this value.
     */
    private static final int BUFFER_MAP_SIZE = 10 * 1024 * 1024;
    /**
     * In milliseconds; while jobs keep arriving, the writer checks the byte map at most once per
     * interval.
     */
    private static final int WRITING_TIME_CHUNK = 10000; // time interval for writing to disk
    public static final long TIME_LIMIT = 3000;  // time limit for checking if indexation is stuck;
    /**
     * Each pooled buffer holds POINTS_PER_BUFFER × recordByteSize bytes, e.g. 2,000,000 bytes for
     * a 20-byte record.
     */
    static final int POINTS_PER_BUFFER = 100_000;
    /**
     * Default pool size; with 100,000 points per job and a 20-byte record, 500 jobs hold about
     * 1,000,000,000 bytes of direct memory.
     */
    public static final int POOL_SIZE = 500;

    private static final float WRITE_JOB_MEMORY_RATIO = 0.60f;

    private ExecutorService m_nodeWriterThread;
    private ExecutorService m_pointReaderThread;

    private ExecutorService m_writeBufferThread;
    private ExecutorService m_concatWriterThread;

    /**
     * Free WriteJobs; the static pool helpers lock on this list, the worker receives it at
     * construction, and the writer gives drained jobs back through returnJobToPoll.
     */
    private ArrayList<WriteJob> m_writeJobPool = new ArrayList<>();

    /**
     * Hand-off between the worker, which receives it at construction, and writeUntilExtinguished,
     * which polls it from another thread.
     */
    private Queue<WriteJob> m_writeQueue = new ConcurrentLinkedDeque<>();

    /**
     * Maps layer names to indices and writes the layer map into the indexation folder.
     */
    private final RvOctreeSpatialIndexingHelper m_helper;

    private boolean m_finishedReading;

    /**
     * Computed once by initThreads; doSync reads its point total and source list.
     */
    private AnalysisResult m_lastAnalysis;

    private MachineGunByteWorker m_worker;

    /**
     * Number of compute threads handed to the worker; initThreads derives it from free cores and
     * params.parallelThreads.
     */
    private int m_parallelism;
    /**
     * Static, so these counters are shared by every work order in the JVM; write progress is
     * (written + skipped) bytes over expected bytes.
     */
    private static long m_totalBytesWritten = 0;
    private static long m_totalBytesSkipped = 0;
    private static long m_totalBytes = 0  ;

    /**
     * Returns the live list and queue themselves, so callers see and affect the running state.
     */
    public ArrayList<WriteJob> getPool() {
        return m_writeJobPool;
    }

    public Queue<WriteJob> getWriteQueue() {
        return m_writeQueue;
    }

    public Queue<WriteJob> getReadQueue() {
        // Null until doSync has created the worker.
        return m_worker != null ? m_worker.getReadQueue() : null;
    }

    private RvPointCloudIndexingOctree m_octree = null;


    private long m_startTime;

    private String m_logMessages = "";

    private long m_totalPointsEstimated;
    private long m_totalPointsReal;

    /**
     * Stored as fractions; the getters multiply by 100, so 0.25 reads as 25.
     */
    private float m_readProgress = 0;
    private float m_writeProgress = 0;
    private SourceTypeImport getType(){return getParams().m_sourceType;}

    public MachineGunByteWorker getMachineGunByteWorker(){return m_worker;}

    public long getStartTime() {return m_startTime;}

    public RvPointCloudIndexingOctree getOctree(){return m_octree;}

    public float getReadProgress(){ return 100.0f*m_readProgress;}

    public float getWriteProgress(){ return 100.0f*m_writeProgress;}

    public RvOctreeSerializer<RvPointCloudIndexingOctree> getFlatSerializer() {
        return m_writeFlatOctree;
    }

    public SpatialIndexingParams getParams(){
        // Null only when no serializer is set, and both constructors set one.
        return m_writeFlatOctree == null ? null : m_writeFlatOctree.m_params;
    }
    /**
     * Volatile because the logger and watchdog threads poll it to decide when to stop; doSync sets
     * it true after the pool is filled and clears it on each exit after that.
     */
    private volatile boolean m_bisRunning = false;

    /**
     * Target size; returnJobToPoll drops jobs once the pool reaches it, so lowering it through
     * modifyPool shrinks the pool as jobs come back.
     */
    private int m_poolSize = RvOctreeCreationWorkOrder.POOL_SIZE;

    public int getPoolSize(){
        return m_poolSize;
    }

    public boolean isRunning() {
        return m_bisRunning;
    }

    /**
     * Action 0 removes value jobs and any other action adds value new jobs sized from the root
     * record format; m_poolSize moves by value either way, so removing 5 from a pool of 3 takes
     * all 3 and lowers the target by 5.
     */
    public void modifyPool(int value, int action) {
        for (int i = 0; i < value; i++) {
            if (action==0) {
                deleteJobFromPool(m_writeJobPool);
            }else{
                createJobFromPool(m_writeJobPool, getParams().m_rootRecordFormat);
            }
        }
        if (action==0) {
            m_poolSize -= value;
        }else{
            m_poolSize += value;
        }
    }

    /**
     * Registers the name before the lookup so that a new name has an entry when its index is
     * requested.
     */
    int layerNameToId(String layerName) {
        m_helper.addLayerName(layerName);
        return m_helper.getIndexForLayerName(layerName);
    }

    protected RvOctreeSerializer<RvPointCloudIndexingOctree> m_writeFlatOctree;

    /**
     * Reuses the given serializer, and its params configure the indexing helper.
     */
    public RvOctreeCreationWorkOrder(RvOctreeSerializer<RvPointCloudIndexingOctree> ser){
        m_writeFlatOctree = ser;
        m_helper = new RvOctreeSpatialIndexingHelper(m_writeFlatOctree.m_params, false);
    }

    /**
     * Creates the serializer from the params; the helper shares the same params object.
     */
    public RvOctreeCreationWorkOrder(@NotNull SpatialIndexingParams params){
        m_writeFlatOctree = new RvOctreeSerializer<>(RvPointCloudIndexingOctree.class, null, params);
        m_helper = new RvOctreeSpatialIndexingHelper(params, false);
    }

    /**
     * Resets the job and puts it back only while the pool holds fewer than poolSystemSize jobs;
     * otherwise the job is dropped, so with a target of 500 and 500 jobs free, the next returned
     * job is left out. Locking the list keeps this in step with the take, create and delete
     * helpers.
     */
    public static void returnJobToPoll(List<WriteJob>  writeJobPool, int poolSystemSize, WriteJob job) {
        synchronized (writeJobPool) {
            if (writeJobPool ==null ||  writeJobPool.size() >= poolSystemSize) {
                return;
            }
            job.reset();
            writeJobPool.add(job);
        }
    }

    /**
     * Takes from the head under the pool lock and returns null when the pool is empty, so callers
     * must handle the case of no free job.
     */
    public static WriteJob getJobFromPool(List<WriteJob>  writeJobPool){
        synchronized (writeJobPool){
            if (writeJobPool ==null || writeJobPool.isEmpty()){
                return null;
            }
            return writeJobPool.remove(0);
        }
    }

    /**
     * Adds one job whose direct buffer is POINTS_PER_BUFFER × recordByteSize bytes; allocateDirect
     * throws OutOfMemoryError when direct memory runs out.
     */
    public static void createJobFromPool(List<WriteJob> writeJobPool, IRvSpatialIndexingFormat m_rootRecordFormat) {
        synchronized (writeJobPool){
            if (writeJobPool ==null){
                return;
            }
            writeJobPool.add(new WriteJob("", ByteBuffer.allocateDirect(POINTS_PER_BUFFER * m_rootRecordFormat.recordByteSize()), POINTS_PER_BUFFER));
        }
    }

    /**
     * Removes the head job under the lock and does nothing when the pool is empty.
     */
    public static void deleteJobFromPool(List<WriteJob> writeJobPool) {
        synchronized (writeJobPool) {
            if (writeJobPool ==null ||  writeJobPool.isEmpty()) {
                return;
            }

            WriteJob remove = writeJobPool.remove(0);
            remove = null;
        }
    }

    /**
     * Wraps both reporters in completed futures so that thenCombineAsync runs doSync on the common
     * pool; errors that doSync catches arrive as the future's value rather than as an exceptional
     * completion.
     */
    public CompletableFuture<Exception> doAsync(RvBiProgressReporter progressReport, Consumer<String> stepReport) {
        CompletableFuture<RvBiProgressReporter> pr = CompletableFuture.completedFuture(progressReport);
        CompletableFuture<Consumer<String>> sr = CompletableFuture.completedFuture(stepReport);
        return pr.thenCombineAsync(sr, this::doSync);
    }

    /**
     * perform flat octree indexation and representation
     */
    public Exception doSync(RvBiProgressReporter progressReport, Consumer<String> stepReport)  {

        // Null reporters are replaced through a recursive call: a fresh RvBiProgressReporter, or
        // steps printed to standard output.
        if (progressReport == null) {
            return doSync(new RvBiProgressReporter(), stepReport);
        } else if (stepReport == null){
            return doSync(progressReport, System.out::println);
        }
        // From here the params send their own logging to the step reporter.
        getParams().whereToLog = stepReport;

        // The serializer start time is first taken from the params creation date and set again
        // below with setStartTime() once the sources are counted.
        m_writeFlatOctree.setStartTime(getParams().m_dateCreated.getTime());
        long start = System.currentTimeMillis();


        stepReport.accept("Starting indexing");
        stepReport.accept("Counting sources");

        m_startTime = System.currentTimeMillis();

        // Runs the source analysis if needed and creates the executors; an empty or null source
        // list aborts before any buffer is allocated.
        List<IRvSpatialIndexingProvider> sources = initThreads();

        if (RvUtil.isNullOrEmpty(sources)){
            return new IllegalArgumentException("could not list point sources");
        }
        // The analysis estimate seeds the real count; the logger thread later replaces it with the
        // worker's own count.
        m_totalPointsEstimated  = m_lastAnalysis.totalPoints;
        m_totalPointsReal = m_totalPointsEstimated;

        stepReport.accept("Source type : " + getType().name());
        stepReport.accept("Total points : " + m_totalPointsReal);
        stepReport.accept("Total sources : " + sources.size());

        // Local flag that the read pipeline sets when it ends; the writer loop continues until it
        // is set and the write queue is empty.
        AtomicBoolean finishedReading = new AtomicBoolean(false);

        m_writeFlatOctree.setStartTime();




        // Captured once for the memory watchdog's thresholds.
        long maxMemory =  Runtime.getRuntime().maxMemory();
        m_poolSize = POOL_SIZE;

        // Pre-allocates the whole pool; a failure returns with m_bisRunning false, and
        // OutOfMemoryError is wrapped because it is not an Exception.
        try {
            for (int i = 0; i < m_poolSize; i++) {
                m_writeJobPool.add(new WriteJob("", ByteBuffer.allocateDirect(POINTS_PER_BUFFER * getParams().m_rootRecordFormat.recordByteSize()), POINTS_PER_BUFFER));
            }
        } catch (OutOfMemoryError e) {
            m_bisRunning = false;
            Rvlog.logger.debug(Rvlog.toString(e));
            stepReport.accept("[ERROR]" + e.getMessage());
            return new Exception(e);
        } catch (Exception e) {
            m_bisRunning = false;
            Rvlog.logger.debug(Rvlog.toString(e));
            stepReport.accept("[ERROR]" + e.getMessage());
            return e;
        }
        m_bisRunning = true;
        //---------------------------------------------------------------------------------------------------------------------------------



        stepReport.accept("Starting calculation of bounding box");

        // get the (folders amongst other) parameters and bounding box.
        final RvBoundingBox bb = (!getType().equals(SourceTypeImport.MULTI_SOURCE)) &&
                RvBoundingBox.isValid(m_writeFlatOctree.m_params.imposedBoundingBox)
                ? RvBoundingBox.makeCenteredCubicBB(m_writeFlatOctree.m_params.imposedBoundingBox)
                :  RvBoundingBox.makeCenteredCubicBB(getType().computeBoundingBox(sources, getParams()));

        // now the bounding box must be trimmed to fit chosen decimation. in short : the dimensions must be pow2 times the scan granularity.
        // next, because octrees are cubic, this bounding box must be a cube.
        RvBoundingBox decimationCompliantBb = computeDecimationCompliantBB(bb.center(), bb.lengthX(), getParams().gridSize, getParams().limitGranularity);

        // With grid 200 and granularity 0.003, a 100 m cube gives cells of 0.5, a ratio of 166.7,
        // log2 7.38 rounded up to 8, so the logged edge is 0.003 × 200 × 256 = 153.6.
        stepReport.accept("Calculated bounding box: " + decimationCompliantBb);
        // write the bounding box
        m_writeFlatOctree.m_BB = decimationCompliantBb;
        // The folder must exist before the metadata, layer map and node files are written into it.
        RvUtilFile.ensureFolderExists(getParams().indexationDir);
        // Box, params and layer map are written on the writer executor while doSync goes on; an
        // IOException there clears m_bisRunning, which ends the logger and watchdog loops, and
        // reaches the caller only through the step reporter.
        m_nodeWriterThread.submit(()-> {
            try {
            RvMetadataSet meta = new RvMetadataSet();
            meta.addMetadata("source project", getParams().sourcePath.getFileName());
                RvPointCloudSerializer.writeBoundingBoxAndParams(decimationCompliantBb, new FileOutputStream(m_writeFlatOctree.getMainFile()), getParams().gridSize, RvPointCloudPayload.ConcatenationMethodType.FLAT, getParams(), meta);
            m_helper.writeLayerMapInFolder(getParams().indexationDir);
            stepReport.accept("Writing layerMap and index files. There are "+m_helper.layerNum()+" layers.");
            } catch (IOException e){
                m_bisRunning = false;
                Rvlog.logger.error("There was an IOException while writing layer or index file :");
                Rvlog.logger.error(Rvlog.toString(e));
                stepReport.accept("[ERROR] couldn't write index or layerFile");
            }
        });




        stepReport.accept("");
        stepReport.accept("Starting indexing.");

        try {
            // The octree spans the compliant box; any Throwable, memory errors included, becomes a
            // returned Exception.
            m_octree = new RvPointCloudIndexingOctree(decimationCompliantBb, getParams());
        }
        catch (Throwable t){
            Rvlog.logger.debug(Rvlog.toString(t));
            stepReport.accept("[ERROR]" + t.getMessage());
            m_bisRunning = false;
            return new Exception(t);
        }

      // Two counts: one from the read pipeline's last stage and one from the writer's finally
      // block, so await returns only after both sides have ended.
      CountDownLatch latch = new CountDownLatch(2);


        RvIndexingOctreeNode root = (RvIndexingOctreeNode) m_octree.getRoot();
        try {
            if (root instanceof RvIndexingOctreeNode) {

                // The worker gets the reader executor, the shared write queue and pool, the params
                // and the octree root.
                m_worker = new MachineGunByteWorker(m_pointReaderThread, POINTS_PER_BUFFER, m_writeQueue, m_writeJobPool, getParams(), root);
                m_worker.setReporters(progressReport, stepReport);


                // About once a second while running and after the worker has started, this pulls
                // read progress and the real point count and derives write progress as (written +
                // skipped) / (points × recordByteSize); 5,000,000 bytes of 1,000,000 points at 20
                // bytes gives 0.25. It also reports pool, read-queue and write-queue sizes, and
                // ends when the run stops, on interruption, or when a stopped worker holds an
                // exception.
                Thread loggerThread = new Thread(()->{
                    Exception e = null;

                    while (e == null && isRunning()) {
                        if (m_worker.isStarted()){
                            System.out.printf("\t--------------------------------\n");
                            m_readProgress = m_worker.getReadProgress();
                            m_totalPointsReal =  m_worker.getTotalPointsReal();
                            m_writeProgress = (float) (m_totalBytesWritten + m_totalBytesSkipped) /(m_totalPointsReal*getParams().m_rootRecordFormat.recordByteSize());
                            progressReport.accept(m_readProgress, m_writeProgress);

                            stepReport.accept("-PoolSize: " + m_writeJobPool.size() + "\t- SQS: " + m_worker.getReadQueue().size() + " - WQS: " + m_writeQueue.size()+"\t-\t" + RvUtilDate.getTimeElapsedShortString(m_startTime) + "\r");
                            System.out.printf(String.format("Current progress : read %.2f percent, written %.2f percent", 100.0f*m_readProgress, 100.0f* m_writeProgress) + "\n\n");

                            try {
                                if (m_worker.isStopped()) {
                                    e = m_worker.getLastException();
                                    continue;
                                }
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                e = ex;
                            }
                        }
                    }
                    // Only a stopped worker's exception or an interruption reaches the step
                    // reporter; an ordinary end of the run reports nothing here.
                    if (e != null) {
                        stepReport.accept("[ERROR]" + e.getMessage());
                    }

                });
                loggerThread.start();



                // Available heap is free memory plus the part of the maximum not yet allocated.
                // Below 5% of the maximum the worker's urgency flag is raised, and it is cleared
                // only once availability passes 30%, so with an 8 GB maximum it goes up under
                // about 0.4 GB and down above 2.4 GB. The loop checks without pausing until the
                // run ends or the worker stops.
                Thread memoryWatchDogThread = new Thread(()->{
                    long freeMemory = 0 ;
                    boolean bRun = true;
                    while (bRun) {
                        bRun = isRunning() && !m_worker.isStopped();
                        Runtime run = Runtime.getRuntime();
                        freeMemory = run.freeMemory() + (maxMemory-run.totalMemory());
                        String timeElapsed = RvUtilDate.getTimeElapsedString(getStartTime());


                        if ( freeMemory < (maxMemory * 0.05) && !m_worker.m_bEmptyOutMemoryUrgency){
                            String str = String.format("LackOfMemory, memory Start: %d\n", freeMemory);
                            Rvlog.logger.debug(str + timeElapsed);
                            writeLog(getParams().indexationDir.toString(), "log", str + timeElapsed+ "\n");
                            stepReport.accept("[WARNING]" + str);
                            m_worker.m_bEmptyOutMemoryUrgency = true;

                        }
                        if (m_worker.m_bEmptyOutMemoryUrgency && freeMemory > ( maxMemory * 0.3)){
                            String str = String.format("LackOfMemory, memory Done: %d - ", freeMemory);
                            writeLog(getParams().indexationDir.toString(), "log",str + timeElapsed+ "\n");
                            Rvlog.logger.debug(str + timeElapsed + "\n");
                            stepReport.accept("[WARNING]" + str);
                            m_worker.m_bEmptyOutMemoryUrgency = false;

                        }
                    }
                });
                memoryWatchDogThread.start();


                // Sources are passed as a fresh deque. Success maps to true, and any failure is
                // logged, reported and mapped to false. Because exceptionally recovers, the last
                // stage runs on both paths and sets finishedReading before counting down the
                // latch, so the writer sees the flag by the time its loop can end.
                final Future<Boolean> reading = m_worker.start(new ArrayDeque<>(sources), m_totalPointsReal, m_poolSize, m_parallelism)
                        .thenApplyAsync(val-> {Rvlog.logger.info("Reading seems done."); return true;} )
                        .exceptionally(t -> {
                            Rvlog.logger.error("Reading encountered a problem : .");
                            Rvlog.logger.error(Rvlog.toString(t));
                            Rvlog.logger.error("Shutting down read thread.");
                            stepReport.accept("[ERROR]" + Rvlog.toString(t));
                            return false;
                        })
                        .thenApplyAsync(result ->  { finishedReading.set(true); latch.countDown();   return result;});

                Consumer<Long> byteReport = (v) ->{  float f =  v / (float) (m_totalPointsReal *getParams().m_rootRecordFormat.recordByteSize());
                };

                // The writer runs on the node-writer executor and gets the queue, pool, completion
                // flag and serializer it drains into.
                final Future<Boolean> writing = m_nodeWriterThread.submit(
                        () -> writeUntilExtinguished(latch, m_writeQueue, m_writeJobPool, this, finishedReading, getParams(), m_writeFlatOctree, progressReport, stepReport)
                );

                // Once the latch opens, both futures have reached their last step, so get() only
                // waits for the final return; an ExecutionException or interruption falls to the
                // catches below.
                latch.await();
                final boolean readResult= reading.get();
                final boolean writeResult = writing.get();
                // A false result is reported but does not abort: the node pass and the
                // human-readable output below still run.
                if (!readResult) {
                    String msg = "Reading did not finish properly, please check logs for more info";
                    Rvlog.logger.error(msg);
                    stepReport.accept("[ERROR]" + msg);
                }
                if (!writeResult) {
                    String msg = "Writing did not finish properly, please check logs for more info";
                    Rvlog.logger.error(msg);
                    stepReport.accept("[ERROR]" + msg);
                }

            } else {
                final String msg = "There was an error configuring the octree : it is not capable of indexing.";
                Rvlog.logger.error(msg);
                stepReport.accept("[ERROR]" + msg);
                m_bisRunning = false;
                return new IllegalArgumentException(msg);
            }
        } catch (InterruptedException e) {
            m_bisRunning = false;
            Rvlog.logger.error("indexing interrupted.");
            // Sets the interrupt flag again, since catching InterruptedException cleared it,
            // before returning the exception.
            Thread.currentThread().interrupt();
            return e;
        } catch (ExecutionException e) {
            m_bisRunning = false;
            Rvlog.logger.error("There was an error :");
            Rvlog.logger.error(Rvlog.toString(e));
            return e;
        }
        catch (Throwable t){
            m_bisRunning = false;
            Rvlog.logger.error("Unexpected error:");
            Rvlog.logger.error(Rvlog.toString(t));
            return new Exception(t);
        }
        // Final progress once both sides have ended, using the same write formula as the logger
        // thread.
        m_readProgress  = m_worker.getReadProgress();
        m_writeProgress = (float) (m_totalBytesWritten + m_totalBytesSkipped) /(m_totalPointsReal*getParams().m_rootRecordFormat.recordByteSize());

        System.out.println("\n====================================================================================\n\n\n");
        Rvlog.logger.debug(String.format("finished doing all nodes in %.1f seconds.", (System.currentTimeMillis() - start) / 1000.0));
        stepReport.accept(String.format("finished doing all nodes in %.1f seconds.", (System.currentTimeMillis() - start) / 1000.0));
        Rvlog.logger.debug(String.format("we were supposed to get %d points. Did we?.", m_totalPointsReal));
        stepReport.accept(String.format("we were supposed to get %d points. Did we?.", m_totalPointsReal));
        // The node pass runs after the writer has finished, and before the serializer records its
        // end time and writes its human-readable output.
        writeNodeSizes(m_octree, m_writeFlatOctree.getMainFile());
        m_writeFlatOctree.calcEndFlatTime();
        m_writeFlatOctree.writeHumanReadable();
        m_bisRunning = false;
        modifyPool(m_writeJobPool.size(), 0);   // the build is over: its pool of direct buffers is let go
        String flatOctreeTimeSpanstr = RvUtilDate.getTimeElapsedString(m_startTime);
        Rvlog.logger.info("Duration : " + flatOctreeTimeSpanstr);
        System.out.println("Flat Octree Generation Done!");
        System.out.println("\n\n\n====================================================================================");
        // The result of the run is whatever the worker last recorded as its exception.
        return m_worker.getLastException();
    }

    /**
     * The edge becomes decimation × gridSize × 2^depth with the depth rounded up, so for positive
     * inputs the new edge is not below bbSize, up to rounding. The box is rebuilt around the old
     * center, and half of the new edge is passed to enhance.
     */
    private RvBoundingBox computeDecimationCompliantBB(Points.Point3d center, double bbSize, int gridSize, double decimation) {
        final int nbDepth = calcMaxDepthLevel(bbSize, gridSize, decimation);
        double newBbSize = decimation * gridSize * Math.pow(2, nbDepth);


        RvBoundingBox newBB = new RvBoundingBox();
        newBB.add (center);
        newBB.enhance(newBbSize / 2);
        return newBB;
    }

    /**
     * Depth is ceil(log2((bbSize / gridSize) / decimation)); for bbSize 40, grid 200 and
     * decimation 0.003 the ratio is 66.7, log2 is 6.06 and the depth is 7. A cell finer than the
     * decimation gives zero or less, e.g. a ratio of 0.33 gives −1, and a zero bbSize gives
     * negative infinity, which the int cast turns into Integer.MIN_VALUE.
     */
    private static int calcMaxDepthLevel(double bbSize, int gridSize, double decimation) {
        double cellSize = bbSize / (double) gridSize;
        double d = Math.log(cellSize / decimation) / Math.log(2.0f); // log2 of cellSize / decimation
        int nbDepth = (int) (Math.ceil(d));
        return nbDepth;
    }

    /**
     * Opens the file in append mode and walks the root's descendants breadth first, reading each
     * visited node's string global id and eigen point count, with the visitor returning true to go
     * on. Any failure, not only I/O, is logged and swallowed so that doSync carries on.
     */
    private void writeNodeSizes(RvPointCloudIndexingOctree octree, File file) {
        try (final PrintWriter w = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file, true)))){
            final RvPointCloudOctreeNode root = octree.getRoot();
            root.walkDescendants(RvOctreeNode.WalkingMethod.BREADTH_FIRST, node -> {
                final RvPointCloudOctreeNode leaf = (RvPointCloudOctreeNode) node;
                final String nodeID = leaf.getNodeStringGlobalId() ;
                final long pts = leaf.getNbEigenPoints();

                return true;
            });

        } catch (IOException e) {
            Rvlog.logger.error("error writing index.");
            Rvlog.logger.error(Rvlog.toString(e));
        } catch (Throwable t) {
            Rvlog.logger.error("error writing index.");
            Rvlog.logger.error(Rvlog.toString(t));
        }

    }

    /**
     * analyzes the sources if not done yet and sets up the reading and writing executors and the parallelism.
     *
     * @return the sources to index
     */
    private synchronized List<IRvSpatialIndexingProvider> initThreads() {
        // Synchronized so that concurrent callers share one analysis and one set of executors.
        if (m_lastAnalysis == null) {
            m_lastAnalysis = analyzeSync();
        }
        final AnalysisResult info = m_lastAnalysis;
        List<IRvSpatialIndexingProvider> sources = info.sources;
        if (RvUtil.isNullOrEmpty(sources)) {
            return sources;
        }
        // Executors are set up only on the first call; later calls reuse them and keep the
        // parallelism computed then.
        if (m_pointReaderThread == null){

            // Without a known source root, the root of the current working directory is used.
            final Path readingRoot = info.readingRoot != null ? info.readingRoot : Paths.get("").toAbsolutePath().getRoot();
            final Path indexingRoot = getParams().indexationDir.toAbsolutePath().getRoot();

            // Executors come from a static per-root map, so reading and writing on the same disk
            // share one two-thread pool, as do work orders in the same JVM.
            m_pointReaderThread = DiskThreadFactory.execForRoot(readingRoot);
            m_nodeWriterThread = DiskThreadFactory.execForRoot(indexingRoot);
            m_concatWriterThread = DiskThreadFactory.execForRoot(readingRoot);
            m_writeBufferThread = Executors.newSingleThreadExecutor();
            // I/O takes one core per root in the map, including roots from earlier runs, plus one.
            // With 16 cores and one shared root, 16 − 2 = 14 remain; a result below 1 is raised to
            // 1, and a result above parallelThreads is cut to it (at least 1), so parallelThreads
            // 8 gives 8.
            int coresTakenForIO = DiskThreadFactory.count() + 1;
            int availableCores = Runtime.getRuntime().availableProcessors() - coresTakenForIO;
            if (availableCores < 1) {
                Rvlog.logger.warn("we seem to be short on cores on this machine. This may take a while.");
                availableCores = 1;
            }
            if (availableCores > getParams().parallelThreads) {
                Rvlog.logger.warn(String.format("limiting threads : we could use %d for calculation and %d for I/O." +
                        "limiting to %d and %d.", availableCores, coresTakenForIO, getParams().parallelThreads, coresTakenForIO));
                availableCores = Math.max(1, getParams().parallelThreads);
            }
            m_parallelism = availableCores;
        }
        return sources;
    }

    /**
     * Appends text to the log of the given type, located in the given folder.
     * @param filePath folder of the log file
     * @param type prefix of the log file name
     * @param text Message of the output
     */
    public static void writeLog (String filePath, String type, String text) {
        try {
            // The log file is <type>Log.txt inside filePath, opened for append on each call; any
            // Exception is only debug-logged, so a logging problem does not interrupt the caller.
            BufferedWriter writer = new BufferedWriter(new FileWriter(Paths.get(filePath, type + "Log.txt").toFile(), true));
            writer.append(text);
            writer.close();
        } catch (Exception e){
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }


    /**
     * Runs until the read side has set sourceExtinguished and the queue is empty, polling again
     * without waiting when the queue is briefly empty. Each job writes into bufferMap, keyed by
     * octree node, through one reusable scratch array of POINTS_PER_BUFFER × recordSize bytes, and
     * then goes back to the pool. Returns false only when a Throwable escapes the loop or the
     * final small-node pass, and the latch is counted down in every case.
     */
    private static boolean writeUntilExtinguished(final CountDownLatch latch,
                                           Queue<WriteJob> queue,
                                                  ArrayList<WriteJob> writeJobPool,
                                           RvOctreeCreationWorkOrder workOrder,
                                           AtomicBoolean sourceExtinguished,
                                           SpatialIndexingParams params,
                                           final RvOctreeSerializer<RvPointCloudIndexingOctree> writeInfo,
                                           final RvBiProgressReporter progressReport,
                                           Consumer<String> stepReport
    ) {
        try {
            final Map<RvIndexingOctreeNode, BytesForNodes> bufferMap = new HashMap<>();
            final String indexationDir = params.indexationDir.toString();
            long timeStart = System.currentTimeMillis();
            int recordSize = params.m_rootRecordFormat.recordByteSize();
            byte[] bufferBytes = new byte[POINTS_PER_BUFFER * recordSize];

            // The queue is checked as well as the flag, so jobs queued just before the flag was
            // set are still drained.
            while (!sourceExtinguished.get() || !queue.isEmpty()) {
                WriteJob writeJob=null;
                try {
                    writeJob = queue.poll();
                    if (writeJob == null) {
                        continue;
                    }
                    // isFirst triggers the start-of-source log and sets the reporter's writer
                    // name; isLast below triggers the matching done log.
                    if (writeJob.isFirst) {
                        String tmp = "Start writing source : " + writeJob.sourceName;
                        writeLog(indexationDir,"Writing", tmp + "\n");
                        Rvlog.logger.debug(tmp + "\n");
                        stepReport.accept(tmp);
                        progressReport.setWriter(writeJob.sourceName);
                    }

                    if (writeJob != null) {
                        int write = writeJob.write(bufferMap, bufferBytes);
                        if ((write + writeJob.totalSkipped()) != writeJob.totalLength()) {
                            System.out.println();
                        }
                        // Skipped and total bytes are added here, but written bytes are counted
                        // only when they leave bufferMap, in the flush below or in the final
                        // small-node pass.
                        m_totalBytesSkipped += writeJob.totalSkipped();
                        m_totalBytes += writeJob.totalLength();
                        if (writeJob.isLast) {
                            writeLog(indexationDir,"Writing", "Done writing source : " + writeJob.sourceName + "\n");
                            Rvlog.logger.debug("Done writing source : " + writeJob.sourceName + "\n");
                            stepReport.accept("Done writing source : " + writeJob.sourceName);
                        }

                        // The job returns to the pool once write has returned, so it can be
                        // refilled; it is dropped if the pool is already at the current target
                        // size.
                        returnJobToPoll(writeJobPool, workOrder.getPoolSize(), writeJob);
                    }

                    final long timeNow = System.currentTimeMillis();
                    // Skips the flush while jobs are waiting and no more than 10,000 ms have
                    // passed; with jobs waiting at 4 s nothing is flushed, while at 10.5 s, or
                    // whenever the queue is empty, the map is checked.
                    if (!queue.isEmpty() && timeNow <= (timeStart + WRITING_TIME_CHUNK)) {
                        continue;
                    }

                    // now flush cache every 10 seconds to file
                    timeStart = timeNow;

                    // Entries are sorted by BytesForNodes' own ordering and removed from the front
                    // until the summed count is at most BUFFER_MAP_SIZE; with 14 MiB buffered and
                    // front entries of 3 MiB and 2 MiB, both are written, leaving 9 MiB.
                    final List<BytesForNodes> values = bufferMap.values().stream().collect(Collectors.toList());
                    Collections.sort(values);
                    final Deque<BytesForNodes> valueQueue = new ArrayDeque<>(values);
                    long total = values.stream().mapToLong(BytesForNodes::count).sum();

                    // flush until the buffer map is about as small as it deserves
                    while (total > BUFFER_MAP_SIZE) {
                        final BytesForNodes bytes = valueQueue.remove();
                        int cnt = bytes.count();
                        m_totalBytesWritten += cnt;
                        total -= cnt;

                        // Each flushed node goes through WriteJob.unitWrite and is removed from
                        // the map only if it still maps to that same entry.
                        WriteJob.unitWrite(bytes.node(), null, bytes);
                        bufferMap.remove(bytes.node(), bytes);
                    }

                } catch (IOException e) {
                    // Per-job failures are logged and the loop moves on to the next job, so one
                    // bad write does not stop the draining of the queue.
                    Rvlog.logger.error("There was an IOException while writing :");
                    Rvlog.logger.error(Rvlog.toString(e));
                } catch (Exception e){
                    Rvlog.logger.error("There was an (unknown) Exception while writing :");
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            }
            // After the loop, everything still in bufferMap is written by the small-node pass.
            indexSmallFiles(queue, params, writeInfo, stepReport, bufferMap);
        }catch (Throwable t){
            Rvlog.logger.error("PANIC! write thread threw an unexpected error : ");
            Rvlog.logger.error(Rvlog.toString(t));
            return false;
        } finally {
            // Counted down in finally so that doSync's await returns even when the writer fails.
            latch.countDown();
        }

        return true;
    }

    /**
     * Writes what remains in the map through writeSmallFlatNodeFilesV1, then reports the flush
     * time, the total written bytes, a count derived from it by dividing by 20, and the jobs left
     * in the queue; an I/O error goes up to the writer's catch.
     */
    private static void indexSmallFiles(Queue<WriteJob> queue, SpatialIndexingParams params, RvOctreeSerializer<RvPointCloudIndexingOctree> writeInfo, Consumer<String> stepReport, Map<RvIndexingOctreeNode, BytesForNodes> bufferMap) throws IOException, FileNotFoundException {
        long timeStart;
        // write the remaining buffered nodes to disk
        timeStart = System.currentTimeMillis();
        List<BytesForNodes> values = bufferMap.values().stream().collect(Collectors.toList());
        long total = values.stream().mapToLong(BytesForNodes::count).sum();
        Rvlog.logger.debug(String.format("flushing the buffer map with %d bytes in %d nodes to smallNodes.oc", total, values.size()));

        writeSmallFlatNodeFilesV1(params, writeInfo, values);
        Duration time = Duration.ofMillis(System.currentTimeMillis() - timeStart);
        Rvlog.logger.debug(String.format("flushing done in %s ms", time.toString()));
        stepReport.accept(String.format("flushing done in %s ms", time.toString()));

        Rvlog.logger.debug(String.format("end of writing thread after a total of %d bytes written", m_totalBytesWritten));
        stepReport.accept(String.format("end of writing thread after a total of %d bytes written", m_totalBytesWritten));
        Rvlog.logger.debug(String.format("that's %d points", m_totalBytesWritten/20L));
        stepReport.accept(String.format("that's %d points", m_totalBytesWritten/20L));
        Rvlog.logger.debug(String.format("%d jobs remaining ", queue.size()));
        stepReport.accept(String.format("%d jobs remaining ", queue.size()));
    }

    /**
     * write the non-compressed smallNodes.oc file with the small nodes, plus the indexation .txt file.
     * structure : global startBytePosition numBytes
     */
    private static void writeNodeFiles_legacy(SpatialIndexingParams params, List<BytesForNodes> values) throws IOException, FileNotFoundException {

        //create two files and associated writers : write the locator and byte information.
        final File smallNodeIndexFile = params.indexationDir.resolve("smallNodes.txt").toFile();
        // Two outputs: smallNodes.txt with one "id offset size" line per small node, and
        // smallNodes.oc with those nodes' bytes end to end; both are emptied first.
        final File smallNodeFile =  params.indexationDir.resolve("smallNodes.oc").toFile();
        RvUtilFile.createEmptyFile(smallNodeFile);
        RvUtilFile.createEmptyFile(smallNodeIndexFile);

        try (final PrintWriter smallNodesIndex =
                     new PrintWriter(new BufferedOutputStream(new FileOutputStream(smallNodeIndexFile)));
             final BufferedOutputStream smallNodesBytes =
                     new BufferedOutputStream(new FileOutputStream(smallNodeFile))
        ) {

            // Offset of the next small node in smallNodes.oc; small nodes of 120 and 80 bytes get
            // offsets 0 and 120, and the counter ends at 200.
            long counter = 0L;
            for (BytesForNodes bytes : values) {
                final int cnt = bytes.count();
                m_totalBytesWritten += cnt;
                boolean wroteToTxt = false; // did we write to the txt?
                final RvIndexingOctreeNode node = bytes.node();
                final long nbEigenPoints = node.getNbEigenPoints();
                // A node is small when it has no file of its own and at most writeMin eigen
                // points; with writeMin 200, 150 points qualifies, while 250 points or an existing
                // own file sends it through unitWrite.
                if (!(node.getSelfWriteFile().exists() ) && nbEigenPoints <= params.writeMin) {
                    smallNodesIndex.printf("%s %d %d%n", node.getNodeStringGlobalId(), counter, cnt);
                    bytes.writeTo(smallNodesBytes);
                    counter += cnt; // update global counter
                    wroteToTxt = true;
                }
                if (!wroteToTxt) {
                    WriteJob.unitWrite(node, null, bytes); // this node is big enough.
                }
            }
            smallNodesBytes.flush();
        }
    }
    /**
     * Creates the main header file named by the record format, then gives the serializer what
     * writeFile needs: the small-node count, the in-memory index, the total small-node size and a
     * callback that streams the small nodes' bytes. Large nodes are written during the index pass,
     * before writeFile runs.
     */
    private static void writeSmallFlatNodeFilesV1(SpatialIndexingParams params, RvOctreeSerializer<RvPointCloudIndexingOctree> writeInfo, List<BytesForNodes> values) throws IOException, FileNotFoundException {
        final File file = params.indexationDir.resolve(params.m_rootRecordFormat.getGroupFormat().getMainHeaderFileName()).toFile();
        RvUtilFile.createEmptyFile(file);

        Rvlog.logger.info("Created " + file);

        long bytesWritten;
        try (final DataOutputStream dataStreamOut = new DataOutputStream(new FileOutputStream(file) )
        )
        {
            // store the small node index into an intermediate ByteArrayStream instead of writing directly into the Stream
            ByteArrayOutputStream tempByteStreamOut = new ByteArrayOutputStream();
            // The flat node extension is set to EXT_MSR before any node is written.
            writeInfo.m_flatNodeExt = RvOctreeSerializer.EXT_MSR;

            // x is the summed byte size of the small nodes and y is their count.
            final Point2l temp = writeLargeFlatNodesOrSmallHeader(values,
                    params.writeMin, tempByteStreamOut);

            long  smallBytesTotal = temp.x;

            // Assign Data to "Small Hand Over Struct"
            writeInfo.m_numSmallNodes = (int) temp.y;
            writeInfo.m_outSmallIndexList = tempByteStreamOut;
            writeInfo.m_iAllNodesHeavySize = smallBytesTotal;


            // Applies the same small-node test, in the same list order, as the index pass, so each
            // node's bytes follow the offsets recorded for it; a change to one test must be made
            // in both. An IOException ends it early and returns the bytes written so far.
            LongSupplier writeSmallData = () -> {
                long bytesTotal = 0;
                try  {
                    for (BytesForNodes bytes : values) {
                        final int cnt = bytes.count();
                        final RvIndexingOctreeNode node = bytes.node();
                        final long nbEigenPoints = node.getNbEigenPoints();
                        if (!(node.getSelfWriteFile().exists()) && nbEigenPoints <= params.writeMin) {
                            bytes.writeTo(dataStreamOut);
                            bytesTotal += cnt; // update global counter
                        }
                    }
                    return bytesTotal;
                } catch (IOException e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                    return bytesTotal;
                }
            };

            writeInfo.m_cbSmallData = writeSmallData;

            writeInfo.computeElapsedTime();
            // writeFile gets the stream and an empty progress consumer; its return value is
            // compared with the file length once the stream is closed.
            bytesWritten  = writeInfo.writeFile(dataStreamOut, (f)->{});
            Rvlog.logger.info("Wrote " + bytesWritten + " Bytes.");
        }
        // The length is read after try-with-resources has closed the stream; a mismatch is only
        // logged, with a different message when the file is larger than m_iMaxFileSize.
        final long iFileLength = file.length();
        if (bytesWritten != iFileLength){
            if (iFileLength > writeInfo.m_params.m_iMaxFileSize){
                String errorsigned = "Small Node file: Bytes written exceeded 32-bit singed integer limit by (" + bytesWritten + Integer.MAX_VALUE +") ! , actually wrote " + iFileLength + " bytes" ;
                Rvlog.logger.error(errorsigned);
            }else {
                String errorLowerSize = "Small Node file: Size mismatch detected! Expected to write " + bytesWritten + ", but actually wrote " + iFileLength + " bytes";
                Rvlog.logger.error(errorLowerSize);
            }
        }

    }

    /**
     * writes the large nodes to their own files and the index of the small nodes to tempByteStreamOut.
     *
     * @return x = smallBytesTotal, y = numSmallNodes
     * @throws IOException
     */
    private static Point2l writeLargeFlatNodesOrSmallHeader(List<BytesForNodes> values, long writeMin, ByteArrayOutputStream tempByteStreamOut) throws IOException {
        // Each small node adds a 16-byte index record: a long global id, an int offset and an int
        // size, with the offset stored as a 32-bit int. Two small nodes of 120 and 80 bytes give
        // offsets 0 and 120, a total of 200 and a count of 2.
        DataOutputStream outSmallIndexList = new DataOutputStream(tempByteStreamOut);
        int numSmallNodes = 0;


        long smallBytesTotal = 0;
        for (BytesForNodes bytes : values) {
            final int byteSize = bytes.count();
            // Added for every node here, including small ones whose bytes the callback writes
            // later.
            m_totalBytesWritten += byteSize;
            final RvIndexingOctreeNode node = bytes.node();

            final long nbEigenPoints = node.getNbEigenPoints();
            if (!(node.getSelfWriteFile().exists() ) && nbEigenPoints <= writeMin) {
                // global id, offset and size of the small node
                outSmallIndexList.writeLong(node.getNodeIntegerGlobalId());
                outSmallIndexList.writeInt((int)smallBytesTotal);
                outSmallIndexList.writeInt(byteSize);
                smallBytesTotal+=byteSize;
                numSmallNodes++;
            } else {
                WriteJob.unitWrite(node, null, bytes); // this node is big enough.
            }
        }
        return new Point2l(smallBytesTotal, numSmallNodes);
    }

    //----------------------------------------------------------------------------------------------------------------------
    //--------------------------------- init logic ---------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------------------

    public CompletableFuture<AnalysisResult> analyzeAsync() {
        // Runs the analysis on the common pool; the result is not stored in m_lastAnalysis.
        return CompletableFuture.supplyAsync(this::analyzeSync);
    }

    /**
     * An empty source list gives a result with no sources and no root, which doSync treats as a
     * failure. PTS, LOCATORS and MULTI_SOURCE read from the root of sourcePath, E57 from the root
     * of the first reader's input file, and other types leave the root null.
     */
    private AnalysisResult analyzeSync() {
        SourceTypeImport type = getType();
        List<IRvSpatialIndexingProvider> list = type.createSources(this, getParams());
        if (list.isEmpty()) {
            return new AnalysisResult(null, null);
        }
        // the disk root the points are read from, used to pick the reading thread
        Path readingSourceRoot;
        switch (type) {
            case PTS:
            case LOCATORS:
            case MULTI_SOURCE: {
                Path sourcePath = getParams().sourcePath;
                readingSourceRoot = sourcePath.getRoot();
                break;
            }
            case E57:
                readingSourceRoot = getParams().readerListE57.get(0).getInputFile().toPath().getRoot();
                break;
            default:
                readingSourceRoot = null;
                break;
        }
        return new AnalysisResult(list, readingSourceRoot);
    }


    /**
     * The constructor sums size() over all sources; if the list is null or a size call throws, the
     * error is logged and totalPoints stays 0.
     */
    public static class AnalysisResult{
        public final long totalPoints;
        public final List<IRvSpatialIndexingProvider> sources;
        private final Path readingRoot;

        public AnalysisResult(List<IRvSpatialIndexingProvider> theSources, Path readingSourceRoot) {
            this.sources = theSources;
            this.readingRoot = readingSourceRoot;
            Rvlog.logger.info("estimating the number of points");
            AtomicLong count = new AtomicLong(0L);
            long tp = 0;
            try {
                tp = theSources.stream().mapToLong(IRvSpatialIndexingProvider::size).sum();
            }catch (Exception e){
                Rvlog.logger.error("error in AnalysisResult");
                Rvlog.logger.error(Rvlog.toString(e));
            }finally {
                this.totalPoints = tp;
            }

            Rvlog.logger.info("Total point number is : " + this.totalPoints);

        }
    }

    /**
     * Names threads after their disk root; execForRoot keeps one fixed two-thread pool per root in
     * a static map, and count() reports how many roots the map holds.
     */
    private static final class DiskThreadFactory implements ThreadFactory {
        final Path m_root;

        public DiskThreadFactory(Path root){
            m_root = root;
        }
        @Override
        public Thread newThread(Runnable r) {
           return new Thread(r,"Octree disk thread for "+ m_root.toString());
        }

        static Map<Path, ExecutorService> map = new ConcurrentHashMap<>();
        static ExecutorService execForRoot(Path root) {
            // computeIfAbsent on a ConcurrentHashMap creates the pool at most once per root, even
            // under concurrent calls.
            return map.computeIfAbsent(root, DiskThreadFactory::createExec);
        }

        static ExecutorService createExec(Path root){
            return Executors.newFixedThreadPool(2, new DiskThreadFactory(root));
        }

        public static int count() {
            return map.size();
        }

    }

    /**
     * Console front end: it asks for an existing source folder, then for a destination that is
     * missing or empty, builds default flat params for LOCATORS sources, applies command-line
     * overrides, runs the work order and waits for it before exiting.
     */
    public static void main(String[] args) {

        Rvlog.s_timeAt_Applicationstart = Rvlog.setStartTimeStamp();

        ResourceManager.DEFAULT.deactivate();

        InputStreamReader inputStreamReader = new InputStreamReader(System.in);
        BufferedReader in = new BufferedReader(inputStreamReader);

        Path parentFolder = null;
        Path destFolder = null;
        String userInputFolder = "";
        while (true) {
            // The source prompt repeats until an existing path is given; an invalid path or a
            // missing folder clears the choice.
            if (parentFolder == null) {
                System.out.println("Welcome to the locators -> octree tool. what folder do you want to index?");
                userInputFolder = "";
                try {
                    userInputFolder = in.readLine();
                    parentFolder = Paths.get(userInputFolder);
                    if (!parentFolder.toFile().exists()) {
                        System.out.println("Folder doesn't exist. sorry");
                        parentFolder = null;
                    }
                } catch (InvalidPathException e) {
                    System.out.println("Invalid path. sorry. hint : don't include \"s");
                    parentFolder = null;
                } catch (IOException e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            } else {
                while (true) {
                    if (destFolder == null) {
                        System.out.println("what is the destination folder?");
                        userInputFolder = "";
                        try {
                            userInputFolder = in.readLine();
                            destFolder = Paths.get(userInputFolder);
                            // A destination that exists and has at least one entry is refused; a
                            // folder that does not exist yet is accepted.
                            if (destFolder.toFile().exists() == true && destFolder.toFile().listFiles().length > 0) {
                                System.out.println("Folder isn't empty. chose another or empty it");
                                destFolder = null;
                            }
                        } catch (InvalidPathException e) {
                            System.out.println("Invalid path. sorry. hint : don't include \"s");
                            // An invalid destination clears only the destination, so the inner
                            // loop asks for it again.
                            destFolder = null;
                        } catch (IOException e) {
                            Rvlog.logger.debug(Rvlog.toString(e));
                        }
                    } else {
                        // ok, let's go.
                        SpatialIndexingParams params = SpatialIndexingParams.createDefaultFlatParams();
                        params.readerListE57 = null;

                        params.indexationDir = destFolder;
                        params.acquisitionKey = "";
                        params.sourcePath = parentFolder;
                        params.origin = new Points.Point2d(0, 0);

                        params.setDefaultMaxDistance(50);
                        params.pointSpacingInMeter = 0;

                        params.m_qualityVersion = RvDepthBuffer.defaultDepthBufferFormat;
                        params.filterPointQuality = RvDepthBuffer.DepthBufferPointQuality.octreeFilterPointQuality;

                        // With grid 200, a granularity of 0.003 makes every octree edge 0.6 times
                        // a power of two.
                        params.limitGranularity = 3e-03f;
                        params.fPosPrecision = 1e-03f;

                        params.endDepthOfTopConcat = 4;
                        params.concatenateStep = 2;
                        params.concatenationMethodTypeInt = 1;

                        params.bDecimation = true;
                        // Nodes with at most 200 eigen points and no file of their own go into the
                        // shared small-node file.
                        params.writeMin = 200;

                        params.gridSize = 200;

                        params.useSimplifiedLocatorBB = true;

                        // Two fewer than the machine's cores; initThreads caps compute threads at
                        // this value, and a value of 0 or less still yields one thread.
                        params.parallelThreads = Runtime.getRuntime().availableProcessors() - 2;

                        // Keeps only points whose id differs from −1.
                        params.filter = p -> !(p.getId() == -1);

                        SourceTypeImport sourceType = SourceTypeImport.LOCATORS;
                        params.m_sourceType = sourceType;
                        params.m_dateCreated = new java.util.Date();

                        // Command-line flags override the defaults above.
                        changeParams(params, args);

                        RvOctreeCreationWorkOrder workOrder = new RvOctreeCreationWorkOrder(params);

                        RvBiProgressReporter progressReporter = new RvBiProgressReporter();
                        Runnable r = () -> {
                        };

                        // The scheduled task is empty; it starts after 10,000 ms, repeats every
                        // 100 ms and is cancelled once indexing is done.
                        final ScheduledFuture<?> reportLoop =
                                Executors.newSingleThreadScheduledExecutor()
                                        .scheduleAtFixedRate(
                                                r,
                                                10000,
                                                100,
                                                TimeUnit.MILLISECONDS);

                        // Released when doAsync's future completes either way, so main waits for
                        // the whole run; the returned Exception is not inspected.
                        CountDownLatch isDone=new CountDownLatch(1);


                        workOrder.doAsync(progressReporter, System.out::println).whenComplete((b, t) -> {
                            isDone.countDown();
                        });

                        try {
                            isDone.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }


                        String timeSpanstr = RvUtilDate.getTimeElapsedString(Rvlog.s_timeAt_Applicationstart);
                        reportLoop.cancel(false);

                        System.out.println("Flat Octree Generation Done!");

                        Rvlog.logger.info("Duration : " + timeSpanstr);

                        System.out.printf("Press any key to finish...");
                        try {
                            in.read();
                        } catch (IOException e) {
                            Rvlog.logger.error(Rvlog.toString(e));
                        }
                        // Exits the JVM explicitly, which also ends any executor threads still
                        // alive.
                        System.exit(0);
                        return;


                    }
                }
            }
        }

    }

    /**
     * Scans args from left to right: -c, -g and -l read the next argument as max distance, grid
     * size or limit granularity, -d and -s flip the decimation and simplified-bounding-box flags,
     * and other tokens are ignored. A value flag consumes its argument through ++i, so "-g 300 -d"
     * sets the grid size to 300 and turns decimation off from main's default of on. A value that
     * fails to parse leaves the setting unchanged and prints a message.
     */
    private static void changeParams(final SpatialIndexingParams params, final String[] args) {
        for (int i = 0; i < args.length; i++) {

            switch (args[i]) {
            	case "-c": {
                    try {
                        params.setDefaultMaxDistance(Integer.parseInt(args[++i]));
                    } catch (NumberFormatException e) {
                        System.out.println("sorry, couldn't set gridSize to " + args[i]);
                    }
                    break;
                }
                case "-d": {
                    // decimation toggle
                    params.bDecimation = !params.bDecimation;
                    break;
                }
                case "-g": {
                    try {
                        params.gridSize = Integer.parseInt(args[++i]);
                    } catch (NumberFormatException e) {
                        System.out.println("sorry, couldn't set gridSize to " + args[i]);
                    }
                    break;
                }
                case "-l": {
                    try {
                        params.limitGranularity = Float.parseFloat(args[++i]);
                    } catch (NumberFormatException e) {
                        System.out.println("sorry, couldn't set limit granularity to " + args[i]);
                    }
                    break;
                }

                case "-s": {
                    // simplified locator bounding box toggle
                    params.useSimplifiedLocatorBB = !params.useSimplifiedLocatorBB;
                    break;
                }
                default:
                    break;

            }

        }
    }

}
