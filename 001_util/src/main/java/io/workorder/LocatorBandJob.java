/*
 * Loads one locator's depth, gray and color images under a shared memory budget, then cuts the
 * locator into distance-band point providers and counts their points. A job is built, then open()
 * takes a permit from the shared semaphore, registers this job's owner on the locator and its
 * resources, and loads the images. After that, calculate() turns a list of distance ranges into
 * providers, adds their sizes to the shared total and calls close(), which frees the images and
 * gives the permit back. When loading runs out of memory, open() lowers the shared parallelism
 * counter and holds one more permit, so fewer jobs can keep images loaded at once.
 */
package io.workorder;

import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pov.LocImageType;
import pov.LocatorAsProvider;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;
import resource.ImageResource;

import util.gen.DoubleRange;
import util.gen.RvUtil;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;
import util.picking.IRvPointQualityFilter;

class LocatorBandJob {

    private ImageResource m_lrd;
    private ImageResource m_lrc;
    private ImageResource m_lrg;
    private IOwner<BufferedImage> m_owner;
    /**
     * Read by the owner lambda. It is true from construction until close(), and while it is true
     * the resources see this job as a live owner.
     */
    private boolean m_isOpen;
    /**
     * Package-private so the consumer thread in SourceType can read the locator's name for its log
     * line.
     */
    RvLocator m_loc;
    private final SpatialIndexingParams params;
    private final IRvPointQualityFilter filterPointQuality;
    /**
     * Shared by every job of one run: the semaphore caps how many jobs hold loaded images,
     * currentParallelism tracks that cap, total sums point counts, and circumcentricAreas is used
     * here only for its size in log messages.
     */
    private final Semaphore sem;
    private final Consumer whereToLog;
    private final AtomicInteger currentParallelism;
    private final AtomicLong total;
    private final List circumcentricAreas;

    public LocatorBandJob(RvLocator loc, SpatialIndexingParams params, IRvPointQualityFilter filter, Semaphore semaphore, Consumer consumer, AtomicInteger i, AtomicLong al, List l) {
        this.params = params;
        this.filterPointQuality = filter;
        this.sem = semaphore;
        this.whereToLog = consumer;
        this.currentParallelism = i;
        this.total = al;
        this.circumcentricAreas = l;
        m_isOpen = true;
        RvPanoResourcePack packPano = loc.getPack();
        // With no pack the constructor returns early, and m_loc, the three resources and m_owner
        // stay null.
        if (packPano == null) {
            Rvlog.logger.error("Invalid resource pack for locator " + loc.name());
            return;
        }
        m_lrd = packPano.getResource(LocImageType.Z_RES_DEPTH);
        m_lrc = packPano.getResource(LocImageType.Z_RES_COLOR);
        m_lrg = packPano.getResource(LocImageType.Z_RES_BW);
        // The answer ignores which resource asks and reflects the job's open flag at the moment of
        // the call.
        m_owner = (resource) -> {
            return m_isOpen;
        };
        m_loc = loc;
    }

    public void open() throws InterruptedException {
        // Blocks until a permit is free; this permit is held until close() releases it.
        sem.acquire();

        Rvlog.logger.debug("opening locator " + m_loc.toString());
        whereToLog.accept("opening locator " + m_loc.toString());
        m_loc.addOwner(m_owner);

        m_lrd.addOwner(m_owner);
        m_lrg.addOwner(m_owner);
        m_lrc.addOwner(m_owner);

        boolean ok = false;

        // Repeats until every resource that exists has loaded in one pass.
        do {
            try {
                // A null result from tryToLoadNow counts as out of memory. It is wrapped in
                // ExecutionException so that the catch below handles it the same way as a
                // CompletionException carrying an OutOfMemoryError.
                if (m_lrd.exists() && m_lrd.tryToLoadNow() == null) {
                    throw new ExecutionException(new OutOfMemoryError("DEPTH"));
                }
                if (m_lrg.exists()) {
                    if (m_lrg.tryToLoadNow() == null) {
                        throw new ExecutionException(new OutOfMemoryError("GRAY"));
                    }
                }
                if (m_lrc.exists()) {
                    if (m_lrc.tryToLoadNow() == null) {
                        throw new ExecutionException(new OutOfMemoryError("COLOR"));
                    }
                }

                ok = true;
                Rvlog.logger.debug("loaded locator " + m_loc.toString());
            } catch (ExecutionException | CompletionException e) {
                // Only an OutOfMemoryError cause leads to freeing; any other cause leaves ok
                // false, and the loop tries again at once.
                if (e.getCause() instanceof OutOfMemoryError) {
                    // RAM use of the three resources is measured before and after freeing and
                    // flushing, only to log how much was given up.
                    long szB = (m_lrg.sizeInRAM() + m_lrc.sizeInRAM() + m_lrd.sizeInRAM());
                    m_lrg.freeFrom(m_owner);
                    m_lrc.freeFrom(m_owner);
                    m_lrd.freeFrom(m_owner);
                    m_lrg.flush();
                    m_lrc.flush();
                    m_lrd.flush();

                    long szA = (m_lrg.sizeInRAM() + m_lrc.sizeInRAM() + m_lrd.sizeInRAM());
                    // Each memory failure lowers the shared cap. For example, a cap of 4 becomes
                    // 3, and this thread takes a further permit, blocking until another job
                    // closes, so only 3 jobs can hold images. Once the decrement reaches zero or
                    // below, it instead runs the collector and sleeps one second before retrying.
                    int cp = currentParallelism.decrementAndGet();
                    Rvlog.logger.debug("tried giving up " + RvUtil.readableByteSize(szB - szA));
                    if (cp > 0) {
                        Rvlog.logger.debug("decreased parallelism to " + cp + " because we're running out of memory");
                        whereToLog.accept("decreased parallelism to " + cp + " because we're running out of memory");
                        sem.acquire();
                    } else {
                        Rvlog.logger.debug("crisis situation : one thread and still not enough memory");
                        System.gc();
                        Thread.sleep(1000);
                    }
                }
            }

        } while (!ok);
        Rvlog.logger.debug("ok locator " + m_loc.toString());

    }

    /**
     * Each area is clipped to the locator's maximum distance, with 132 used when none is set: an
     * area [25, MAX] becomes [25, 132], and an area starting at or past the limit is dropped. The
     * copy gives the stream its own list. Because the method ends with close(), it must be the
     * last call after open().
     */
    public List<LocatorAsProvider> calculate(List<DoubleRange> areas) {
        CopyOnWriteArrayList<DoubleRange> copy = new CopyOnWriteArrayList<>(areas);
        Rvlog.logger.debug("opened locator " + m_loc.toString());
        whereToLog.accept("opened locator " + m_loc.toString());
        long localStart = System.currentTimeMillis();
        Stream<LocatorAsProvider> stream = copy.stream().map((DoubleRange area) -> {
            int maxDist = params.getMaxDistance(m_loc.getName());
            if (maxDist <= 0) {
                maxDist = 132;
            }
            if (maxDist <= area.min()) {
                return null;
            }
            double max = Math.min(area.max(), maxDist);
            return new LocatorAsProvider(m_loc, filterPointQuality, m_loc.id(), area.min(), max, LocatorAsProvider.FLAG_GLOBAL_COORDINATES);
        }).filter(Objects::nonNull).parallel();

        // Real estimates need both the low-res depth and gray images; without them every provider
        // is forced to an even share.
        if (m_lrd.exists() && m_lrg.exists()) {
            stream = stream.peek(LocatorAsProvider::estimateActualPoints);
        } else {
            Rvlog.logger.error("locator " + m_loc.name() + "doesn't have");
            whereToLog.accept("error : locator " + m_loc.name() + "doesn't have low res gray and depth. can't do an estimate");
            // A quarter of the uncompressed high-res depth size is taken as the point count and
            // split over all areas in the list, including dropped ones. For example, 40,000,000
            // bytes and 6 areas give 10,000,000 / 6 = 1,666,666 per band.
            long numPixels = m_loc.getSizeUncompressed(LocImageType.HIGH_RES_DEPTH) / 4;
            long sizePerBand = (long) (numPixels / (double) (copy.size()));    // divide points in bands
            whereToLog.accept(">> using a rough estimate of " + sizePerBand);
            stream = stream.peek((LocatorAsProvider prov) -> prov.forceEstimate(sizePerBand));
        }
        // Each provider's size is added to the shared total. The collected list keeps the order of
        // the area list, which SourceType relies on when it indexes by band.
        List<LocatorAsProvider> retainedproviders = stream.peek((LocatorAsProvider prov) -> total.addAndGet(prov.size())).
                sequential().collect(Collectors.toList());

        long localEnd = System.currentTimeMillis();
        String fmt = "counted all points in all {0} bands for loc {1} in {2}ms";
        Rvlog.logger.debug(MessageFormat.format(fmt, circumcentricAreas.size(), m_loc.name(), (localEnd - localStart)));
        whereToLog.accept(MessageFormat.format(fmt, circumcentricAreas.size(), m_loc.name(), (localEnd - localStart)));

        close();
        return retainedproviders;
    }

    /**
     * Marks the job closed first, so the owner lambda reports false, then frees and flushes. The
     * permit is released last, so the next job loads only after this one's memory has been let go.
     */
    private void close() {
        m_isOpen = false;
        m_loc.freeFrom(m_owner);
        m_lrg.freeFrom(m_owner);
        m_lrc.freeFrom(m_owner);
        m_lrd.freeFrom(m_owner);
        m_lrg.flush();
        m_lrc.flush();
        m_lrd.flush();
        Rvlog.logger.debug("closed locator " + m_loc.toString());
        whereToLog.accept("closed locator " + m_loc.toString());
        System.gc();
        sem.release();
    }

}
