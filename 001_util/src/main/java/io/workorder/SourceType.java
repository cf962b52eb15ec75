/*
 * Turns an indexing request into point-cloud providers and measures their combined extent, with
 * one strategy per kind of input. Each enum constant gives a path filter, a way to build providers
 * from the work order and SpatialIndexingParams, and a per-record transformer, and inherits the
 * interface defaults for anything it doesn't override. The default computeBoundingBox ties these
 * together by calling transformer for each source while it grows one shared box. Locator input can
 * also be split into six distance bands per scan. That split is done by a producer thread and a
 * consumer thread, with parallelism capped by free heap memory.
 */
package io.workorder;

import converter.e57.E57Converter;

import io.files.CloudFileFormat;
import io.files.E57Reader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import pov.LocatorAsProvider;
import pov.RvLocator;

import rv3D.NotNull;

import tuples.Points;

import util.gen.DoubleRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointCloudBaseSupportFields;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;
import util.picking.IRvPointQualityFilter;

/**
 *
 * basic strategies for each type of source, and the bounding box computations
 */
public interface SourceType {

    /**
     * Constants that don't override createSources get an empty list. Those that don't override
     * transformer apply getRealToMotor to every record.
     */
    enum SourceTypeImport implements SourceType {

        UNDEFINED {

            // Returns null instead of a predicate, so this type names no selectable files.
            @Override
            public Predicate<Path> fileFilter() {
                return null;
            }

        },
        PTS {

            // Records from text point files are kept as read, with no real-to-motor conversion.
            @Override
            public UnaryOperator<IRvSpatialIndexingRecord> transformer(IRvSpatialIndexingProvider source) {
                return UnaryOperator.identity();
            }

            @Override
            public Predicate<Path> fileFilter() {
                // The extension is lowercased first, so "PTS", "Xyz" and "xyz" all match.
                return (final Path path) -> {
                    String extension = FilenameUtils.getExtension(path.toString()).toLowerCase();
                    if (!"pts".equals(extension) && !"xyz".equals(extension)) {
                        return false;
                    }
                    return true;
                };
            }

            @Override
            public List<IRvSpatialIndexingProvider> createSources(RvOctreeCreationWorkOrder wo, final SpatialIndexingParams params) {
                // The format is worked out from the file's extension. PTS is checked before XYZ,
                // so an extension both could read is treated as PTS.
                CloudFileFormat format;
                Path sourcePath = params.sourcePath;
                IRvFileExt extension = IRvFileExt.find(sourcePath.toFile());

                if (CloudFileFormat.PTS.knowsHowToRead(extension)) {
                    format = CloudFileFormat.PTS;
                } else if (CloudFileFormat.XYZ.knowsHowToRead(extension)) {
                    format = CloudFileFormat.XYZ;
                } else {
                    format = null;
                }
                File actualFile = sourcePath.toFile();
                if (format == null) {
                    Rvlog.logger.error("Warning, source is not a PTS/XYZ file : " + actualFile);
                    return new ArrayList<>();
                }
                // A missing path or a directory gives an empty list instead of an exception. Only
                // one provider is ever built, for the single file at sourcePath.
                if (!actualFile.exists() || !actualFile.isFile()) {
                    Rvlog.logger.error("Warning, source doesn't exist : " + actualFile);
                    return new ArrayList<>();
                }
                IRvSpatialIndexingProvider provider = RvPointCloudBaseSupportFields.providerFrom(actualFile, format);
                return RvUtil.listOf(provider);

            }

        },
        LOCATORS {

            // Records from locators are used unchanged, since the providers built below pass
            // FLAG_GLOBAL_COORDINATES.
            @Override
            public UnaryOperator<IRvSpatialIndexingRecord> transformer(IRvSpatialIndexingProvider source) {
                return UnaryOperator.identity();
            }

            @Override
            public Predicate<Path> fileFilter() {
                return (Path path) -> {
                    String extension = FilenameUtils.getExtension(path.toString()).toLowerCase();
                    if (!"loc".equals(extension)) {
                        return false;
                    }
                    return true;
                };
            }

            @Override
            public List<IRvSpatialIndexingProvider> createSources(RvOctreeCreationWorkOrder wo, final SpatialIndexingParams params) {
                try {
                    Path sourcePath = params.sourcePath;
                    // Files.walk recurses through every subdirectory and also visits sourcePath
                    // itself, so pointing sourcePath directly at one .loc file works too. The
                    // try-with-resources block closes the directory stream even when mapping
                    // throws.
                    try (Stream<Path> stream = Files.walk(sourcePath).filter(fileFilter())) {
                        // Each matching path becomes a locator, and isUsefulSourceOfPoints then
                        // drops UHD, virtual, POI and incomplete ones before any provider exists.
                        List<RvLocator> locs = stream.map((final Path path) -> {
                            return new RvLocator(path, null);
                        }).filter(SourceType::isUsefulSourceOfPoints)
                                .collect(Collectors.toList());

                        final AtomicLong layerID = new AtomicLong(0);

                        // Concentric mode returns six band providers per locator. Otherwise there
                        // is exactly one provider per locator, whose maximum distance is looked up
                        // by the locator's name.
                        if (params.treatLocatorsConcentrically) {
                            return SourceType.getConcentricProviders(locs, params, params.filterPointQuality, params.whereToLog);
                        } else {
                            Function<RvLocator, IRvSpatialIndexingProvider> mapper = (RvLocator loc) -> new LocatorAsProvider(loc, params.filterPointQuality, loc.id(), 0, params.getMaxDistance(loc.name()), LocatorAsProvider.FLAG_GLOBAL_COORDINATES);
                            return locs.stream().map(mapper)
                                    .collect(Collectors.toList());
                        }
                    }
                } catch (IOException e) {
                    Rvlog.logger.error("Could not list files in " + params.sourcePath);
                } catch (Exception e) {
                    Rvlog.logger.error("Could not list files in " + params.sourcePath);
                    Rvlog.logger.error(Rvlog.toString(e));
                }
                return new ArrayList<>();
            }
        },
        E57 {

            @Override
            public Predicate<Path> fileFilter() {
                return (Path p) -> "e57".equalsIgnoreCase(FilenameUtils.getExtension(p.toString()));
            }

            @Override
            public List<IRvSpatialIndexingProvider> createSources(RvOctreeCreationWorkOrder wo, SpatialIndexingParams params) {
                // Unlike the other types, this one ignores sourcePath and wraps the readers
                // already open in params. Layer names are resolved to ids through the work order,
                // and initReader always gets the fixed value 100000.
                List<E57Reader> readerListE57 = params.readerListE57;
                Function<String, Integer> layerNameToIDFunction = wo::layerNameToId;

                // A null or empty reader list yields an empty list.
                if (!RvUtil.isNullOrEmpty(readerListE57)) {
                    List<IRvSpatialIndexingProvider> e57sources = readerListE57.stream().
                            map((E57Reader reader) -> E57Converter.initReader(reader, layerNameToIDFunction, 100000)).
                            collect(Collectors.toList());
                    return e57sources;
                }
                return new ArrayList<>();
            }

        },
        FLAT_INDEX {

            @Override
            public Predicate<Path> fileFilter() {
                return null;
            }

        },
        OCTREE_INDEX {
            @Override
            public Predicate<Path> fileFilter() {
                return null;
            }

        },
        OCTREE_INDEX_NOTCONCAT {

            @Override
            public Predicate<Path> fileFilter() {
                return null;
            }

        },
        MULTI_SOURCE {
            @NotNull
            @Override
            public UnaryOperator<IRvSpatialIndexingRecord> transformer(IRvSpatialIndexingProvider source) {
                // Transformers are picked by the concrete provider class. Locator providers get
                // the identity, and E57 providers get E57's inherited getRealToMotor conversion.
                // Any other provider stays unchanged.
                if (source instanceof LocatorAsProvider) {
                    return LOCATORS.transformer(source);
                }

                if (source instanceof E57Converter.E57AsProvider) {
                    return E57.transformer(source);
                }

                return UnaryOperator.identity();
            }

            @Override
            public RvBoundingBox computeBoundingBox(List<IRvSpatialIndexingProvider> sources, SpatialIndexingParams params) {
                // When a box is imposed, only locator sources are measured, with the overload that
                // takes no transformer, and their boxes are added into the imposed box itself. The
                // params object therefore comes back holding the enlarged box, and non-locator
                // sources don't widen it.
                if (params.imposedBoundingBox != null) {
                    for (IRvSpatialIndexingProvider src : sources) {
                        if (src.isLocator()) {
                            params.imposedBoundingBox.add(src.computeBoundingBox(params));
                        }
                    }
                    return params.imposedBoundingBox;
                }
                return super.computeBoundingBox(sources, params);
            }

            @Override
            public Predicate<Path> fileFilter() {
                // This depends on both delegated filters returning non-null predicates. A path is
                // accepted if it is either a .loc or a .e57 file.
                Predicate<Path> locFilter = LOCATORS.fileFilter();
                Predicate<Path> e57Filter = E57.fileFilter();
                return (Path path) -> {
                    return locFilter.test(path) || e57Filter.test(path);
                };
            }

            @Override
            public List<IRvSpatialIndexingProvider> createSources(RvOctreeCreationWorkOrder wo, SpatialIndexingParams params) {
                // All locator providers come first in the combined list, followed by all E57
                // providers.
                List<IRvSpatialIndexingProvider> locSources = LOCATORS.createSources(wo, params);
                List<IRvSpatialIndexingProvider> e57Sources = E57.createSources(wo, params);
                List<IRvSpatialIndexingProvider> sources = new ArrayList<>();
                sources.addAll(locSources);
                sources.addAll(e57Sources);
                return sources;
            }

        };

        public static SourceTypeImport getTypeFromString(String sType) {
            try {
                // valueOf is case-sensitive and throws on null or an unknown name. Every such
                // failure is logged and mapped to UNDEFINED, so this method never throws and never
                // returns null.
                return SourceTypeImport.valueOf(sType);
            } catch (Exception ex) {
                Rvlog.logger.error("Unknown Source Type: " + sType);
                return UNDEFINED;
            }
        }
    }

    @NotNull
    default UnaryOperator<IRvSpatialIndexingRecord> transformer(IRvSpatialIndexingProvider source) {
        return IRvSpatialIndexingRecord::getRealToMotor;
    }

    default List<IRvSpatialIndexingProvider> createSources(final RvOctreeCreationWorkOrder wo, SpatialIndexingParams params) {
        return new ArrayList<>();
    }

    Predicate<Path> fileFilter();

    default RvBoundingBox computeBoundingBox(List<IRvSpatialIndexingProvider> sources, SpatialIndexingParams params) {
        // The semaphore caps how many source boxes are computed at once at params.parallelThreads,
        // whatever the size of the common fork-join pool.
        Semaphore sem = new Semaphore(params.parallelThreads);

        RvBoundingBox box = new RvBoundingBox();
        sources.parallelStream().forEach((IRvSpatialIndexingProvider source) -> {
            try {
                // Waits in 100-second steps until a permit is free. If the thread is interrupted,
                // the flag is set again and this source is skipped, so the returned box may leave
                // it out.
                while (!sem.tryAcquire(100, TimeUnit.SECONDS)) {
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            box.add(source.computeBoundingBox(params, transformer(source)));
            sem.release();
            // The progress line shows the cube around the box built so far. The trailing \r makes
            // each print overwrite the last, and the println after the loop ends that line.
            RvBoundingBox tempBB = RvBoundingBox.makeCenteredCubicBB(box);
            Points.Point3d c = tempBB.center();
            System.out.printf("BB is at %5.2f %5.2f %5.2f, with half-length of %5.2f\r", c.x, c.y, c.z, tempBB.lengthX() / 2);
        });
        System.out.println();
        return box;
    }

    static List<IRvSpatialIndexingProvider> getConcentricProviders(List<RvLocator> locs, final SpatialIndexingParams params, final IRvPointQualityFilter filterPointQuality, Consumer<String> whereToLog) {
        long start = System.currentTimeMillis();
        // There are six bands, in metres if distances are metric. They are stored in this order:
        // 1–5, 5–10, 10–15, 15–25, then 0–1 and 25–max. That index order is the order of the
        // output list.
        List<DoubleRange> circumcentricAreas = new ArrayList<>(RvUtil.listOf(new DoubleRange(1.0D, 5.0D), new DoubleRange(5.0D, 10.0D), new DoubleRange(10.0D, 15.0D), new DoubleRange(15.0D, 25.0D), new DoubleRange(0.0D, 1.0D), new DoubleRange(25.0D, Double.MAX_VALUE)));
        List<List<LocatorAsProvider>> precomputed = Collections.synchronizedList(new ArrayList<>(circumcentricAreas.size()));
        List<IRvSpatialIndexingProvider> list = new ArrayList<>(circumcentricAreas.size() * locs.size());
        AtomicLong biggestSize = new AtomicLong(0);
        // Computes the average locator file size and, through peek, records the largest one. The
        // largest size then drives the memory budget below.
        double averageSize = locs.parallelStream().mapToLong(RvLocator::getSizeFiles).peek((l) -> biggestSize.getAndUpdate((current) -> Math.max(l, current))).average().orElse(0.0D);

        String format = "of our {0} locators, the biggest is going to be {1} in memory. (avg. {2})";
        String msg = MessageFormat.format(format, locs.size(), RvUtil.readableByteSize(biggestSize.get()), RvUtil.readableByteSize((long) averageSize));
        Rvlog.logger.debug(msg);
        whereToLog.accept(msg);

        AtomicLong total = new AtomicLong();

        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // This estimates headroom from max, total and free heap. When the value is negative or
        // zero, maxLocsToHoldInRam is at most zero and parallelism falls back to 1.
        long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // Each locator is assumed to need 2.1 times the biggest file size, inside 90% of the
        // headroom. For example, 4000 MB of headroom with a 500 MB biggest file gives 3600 / 1050
        // ≈ 3.4, truncated to 3. If every file size is 0, the double division gives infinity,
        // which casts to Integer.MAX_VALUE, so CPU count decides.
        int maxLocsToHoldInRam = (int) (0.9d * availableMemory / ((double) biggestSize.get() * 2.1d));
        int parallelism = Math.max(1, Math.min(availableProcessors, maxLocsToHoldInRam));
        AtomicInteger currentParallelism = new AtomicInteger(parallelism);

        if (parallelism < availableProcessors) {
            format = "we decided to work with a limited paralellism : {0}";
            msg = MessageFormat.format(format, parallelism);
            Rvlog.logger.debug(msg);
            whereToLog.accept(msg);
        }
        Semaphore sem = new Semaphore(parallelism);

        // The queue holds at most parallelism jobs, so no more than that many opened but not yet
        // calculated jobs wait in memory.
        BlockingQueue<LocatorBandJob> allJobs = new LinkedBlockingDeque<>(parallelism);

        // The latch counts one per locator. Either worker drains it fully on a runtime failure so
        // that the await below cannot hang.
        CountDownLatch allTheWork = new CountDownLatch(locs.size());

        Thread producer = new Thread(() -> {
            try {
                for (RvLocator loc : locs) {
                    // The semaphore, the shared parallelism counter and the shared point total are
                    // handed to each job. The producer opens a job before queueing it, so opening
                    // overlaps with the consumer's calculation.
                    LocatorBandJob job = new LocatorBandJob(loc, params, filterPointQuality, sem, whereToLog, currentParallelism, total, circumcentricAreas);
                    job.open();
                    allJobs.put(job); // wait if queue full
                    Rvlog.logger.debug(loc.toString() + " added to queue");
                }
            } catch (InterruptedException interrupted) {
                Rvlog.logger.debug("interrupted");
                Thread.currentThread().interrupt();
            } catch (RuntimeException failure) {
                Rvlog.logger.error(Rvlog.toString(failure));
                while (allTheWork.getCount() > 0) {
                    allTheWork.countDown();
                }
            }
        });
        producer.start();

        Thread consumer = new Thread(() -> {

            try {
                // Only one consumer exists, so jobs are calculated one at a time in locator order.
                // Each one contributes a list with one provider per band.
                for (RvLocator loc : locs) {
                    LocatorBandJob job = allJobs.take();
                    precomputed.add(job.calculate(circumcentricAreas));
                    allTheWork.countDown();
                    Rvlog.logger.debug(loc.toString() + " removed from queue (" + job.m_loc.name() + ")");
                }
            } catch (InterruptedException interrupted) {
                Rvlog.logger.debug("interrupted");
                Thread.currentThread().interrupt();
            } catch (RuntimeException failure) {
                Rvlog.logger.error(Rvlog.toString(failure));
                while (allTheWork.getCount() > 0) {
                    allTheWork.countDown();
                }
            }
        });
        consumer.start();

        try {
            allTheWork.await();
            // Fewer results than locators means a worker failed and drained the latch. Both
            // threads are then interrupted and no partial band set is returned.
            if (precomputed.size() < locs.size()) {
                producer.interrupt();
                consumer.interrupt();
                Rvlog.logger.error("something went very wrong");
                return new ArrayList<>();
            }

            long end = System.currentTimeMillis();
            Rvlog.logger.debug("counted all points in all " + list.size() + " bands " + total.get() + " (it took " + (end - start) + "ms)");
            // The result is band-major. With locators A and B it reads A[1–5], B[1–5], A[5–10],
            // B[5–10] … A[25–max], B[25–max], which makes 12 providers. Each job's list is
            // expected to follow the circumcentricAreas order.
            for (int i = 0; i < circumcentricAreas.size(); i++) {
                for (List<LocatorAsProvider> prec : precomputed) {
                    LocatorAsProvider e = prec.get(i);
                    list.add(e);
                }
            }
            return list;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Rvlog.logger.error("something went very wrong");
            return new ArrayList<>();
        }
    }

    static boolean isUsefulSourceOfPoints(final RvLocator loc) {
        // UHD, virtual and POI locators are skipped without a message. A locator missing its image
        // or its depth buffer is logged as possibly corrupted and skipped.
        if (loc.isUHD() || loc.isVirtual() || loc.isPOI()) {
            return false;
        }
        if (!loc.hasImage()) {
            // MessageFormat needs the doubled apostrophe to print one literal apostrophe.
            Rvlog.logger.error(MessageFormat.format("WARNING ! Locator {0} doesn\'\'t have a gray image! may be corrupted ?", loc.shortPath()));
            return false;
        }
        if (!loc.hasDepthBuffer()) {
            Rvlog.logger.error(MessageFormat.format("WARNING ! Locator {0} doesn't have a depth buffer! may be corrupted ?", loc.getName()));
            return false;
        }

        return true;
    }

}
