/*
 * Exposes one panoramic locator's depth buffer as a spatial indexing provider, turning each depth
 * pixel into a point record with position, color, intensity, normal and segmentation data. The
 * provider resolves the high-resolution depth, color and intensity resources at construction and
 * keeps the flags and distance range. Each call to iterator builds a nested iterator that loads
 * the buffers itself, walks a pixel rectangle and fills one reused record per pixel. Rejected
 * pixels come back as null, which the stream override filters out. The reported size is an
 * estimate set by forceEstimate or estimateActualPoints, and otherwise comes from the depth width.
 */
package pov;

import algo.segmentation.RvPanoramicSegmentationHelper;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;
import resource.ImageResource;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.DoubleRange;
import util.gen.RvBoundingBox;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;
import util.picking.IRvPointQualityFilter;
import util.picking.RvNormalTool;

public class LocatorAsProvider implements IRvSpatialIndexingProvider {

        /**
         * Walks a rectangle of the depth buffer pixel by pixel, column-major or row-major, and
         * returns the same mutable record object from every call to next, so a caller must copy
         * what it needs before calling next again.
         */
        public static final class IndexingIterator implements Iterator<IRvSpatialIndexingRecord> {

            private static final boolean SETTING_PROCESS_NORMALS = true;
            private static final boolean SETTING_PROCESS_SEGMENTATION = true;
            private static final boolean SETTING_IGNORE_IF_NO_NORMAL = false;

            /**
             * Walking order; the constructor always overwrites it from FLAG_COL_BY_COL, so its
             * initial value is never used.
             */
            private boolean m_iterByColumns = true;

            // Reused for every returned record
            private final IRvMutableSpatialIndexingRecord m_visitor = new IRvMutableSpatialIndexingRecord.Default();
            private final Points.Point3d m_visitorPoint = new Points.Point3d();

            /**
             * Handed to getCoordinates, which decides per pixel whether a point is produced.
             */
            private final IRvPointQualityFilter m_filterPointQuality;

            // Depth-to-data matrix for global coordinates, null for local coordinates
            private final Matrices.Mat4d m_transformationMatrix;

            /**
             * Pixel rectangle in depth-buffer coordinates; m_col and m_row are offsets inside it,
             * added to its x and y in next.
             */
            private final Rectangle m_region;
            private final int m_locatorId;

            @Nullable
            private RvDepthBufferPano m_depthBuffer;

            private BufferedImage m_colorImg;
            private BufferedImage m_intensityImg;
            private BufferedImage m_normalImg;
            /**
             * Factor mapping depth pixels to normal-image pixels, or 0 when there is no normal
             * image. Example: a normal image 2000 wide over a depth buffer 4000 wide gives
             * 1999/3999, about 0.49987, so depth column 3999 maps to round(1998.99) = 1999, the
             * last pixel. The same width-based factor is applied to rows.
             */
            private final double m_normalCoordScale;
            private BufferedImage m_segmentationImg;
            private final double m_segmentationCoordScale;
            private final Vectors.Vector3d m_normal = new Vectors.Vector3d();
            private final Vectors.Vector3f m_normal3f = new Vectors.Vector3f();

            /**
             * Offsets of the next pixel to visit; hasNext stays true while both lie inside
             * m_region.
             */
            private int m_col = 0;
            private int m_row = 0;

            private final double m_colorCoordScale;
            private final double m_intensityCoordScale;

            private DoubleRange m_range;
            /**
             * Set from FLAG_KEEP_NOPOINT; when true, rejected pixels still yield a placeholder
             * record instead of null.
             */
            private boolean m_keepNoPoints;

            public IndexingIterator(
                    RvLocator locator,
                    Rectangle depthRegion,
                    IRvPointQualityFilter filterPointQuality,
                    int locatorId,
                    DoubleRange range,
                    boolean highRes,
                    int flags) {

                // Owner handle created from this iterator and passed to getDepthBuffer.
                IOwner<BufferedImage> owner = IOwner.garbageLinked(this);


                RvPanoResourcePack packPano = locator.getPack();
                if (packPano == null) {
                    throw new IllegalArgumentException("Invalid resource pack for locator " + locator.name());
                }

                // highRes picks the HIGH_RES images (color and intensity going through
                // describeCheckLarge); otherwise the lower Z_RES images are used.
                ImageResource colorRes, intensityRes;
                if (highRes) {
                    m_depthBuffer = packPano.getDepthBuffer(LocImageType.HIGH_RES_DEPTH, owner, true);
                    colorRes = packPano.getResource(packPano.describeCheckLarge(LocImageType.HIGH_RES_COLOR));
                    intensityRes = packPano.getResource(packPano.describeCheckLarge(LocImageType.HIGH_RES_BW));
                } else {
                    m_depthBuffer = packPano.getDepthBuffer(LocImageType.Z_RES_DEPTH, owner, true);
                    colorRes = packPano.getResource(LocImageType.Z_RES_COLOR);
                    intensityRes = packPano.getResource(LocImageType.Z_RES_BW);
                }

                // A null image from either load is handled below through a zero scale and the
                // fallbacks in next.
                this.m_colorImg = colorRes.tryToLoadNow();
                this.m_intensityImg = intensityRes.tryToLoadNow();

                //here we add a step for normals
                PanoLocParams params = locator.getParams();

                // Derives the normal image path from the root dir, image directory and slice
                // prefix. A trailing ".jpg" is stripped, then " NORMAL" plus the PNG extension is
                // appended, so a prefix "pano.jpg" becomes "pano NORMAL" with the PNG extension.
                // No file means no normals.
                Path rootDir = locator.getPathRootDir();
                Path imageDir = rootDir.resolve(params.getImageDirectory());
                Path slicePath = imageDir.resolve(params.getImageSlicePrefix());
                String imagePrefix = slicePath.toString();
                if (imagePrefix.endsWith(".jpg")) {
                    imagePrefix = imagePrefix.substring(0, imagePrefix.length() - ".jpg".length());
                }
                Path path = Paths.get(imagePrefix + " NORMAL" + ImageFileExt.PNG.getDotExt());
                File fNormal = path.toFile();
                if (fNormal.exists()) {
                    m_normalImg = RvUtilImage.load(fNormal);
                }

                if (m_normalImg == null) {
                    m_normalCoordScale = 0;
                } else {
                    m_normalCoordScale = (double) (m_normalImg.getWidth() - 1) / (double) (m_depthBuffer.getWidth() - 1);
                }

                //here we add a step for the segmentation
                Path segRootDir = locator.getPathRootDir();
                Path segImageDir = segRootDir.resolve(params.getImageDirectory());
                Path segSlicePath = segImageDir.resolve(params.getImageSlicePrefix());
                String segImagePrefix = segSlicePath.toString();
                if (segImagePrefix.endsWith(".jpg")) {
                    segImagePrefix = segImagePrefix.substring(0, segImagePrefix.length() - ".jpg".length());
                }
                Path segPath = Paths.get(segImagePrefix + " SEGMENTATION" + ImageFileExt.PNG.getDotExt());
                File fSegmentation = segPath.toFile();
                if (fSegmentation.exists()) {
                    m_segmentationImg = RvUtilImage.load(fSegmentation); //load the segmentation
                }
                if (m_segmentationImg == null) {
                    m_segmentationCoordScale = 0;
                } else {
                    m_segmentationCoordScale = (double) (m_segmentationImg.getWidth() - 1) / (double) (m_depthBuffer.getWidth() - 1);
                }

                //Start with an empty flag array
                m_visitor.setFlags(new long[0]);

                // Color and intensity use the same width-ratio mapping as normals, with 0 when the
                // image is missing.
                if (this.m_colorImg == null) {
                    m_colorCoordScale = 0;
                } else {
                    m_colorCoordScale = (double) (m_colorImg.getWidth() - 1) / (double) (m_depthBuffer.getWidth() - 1);
                }

                if (this.m_intensityImg == null) {
                    m_intensityCoordScale = 0;
                } else {
                    m_intensityCoordScale = (double) (m_intensityImg.getWidth() - 1) / (double) (m_depthBuffer.getWidth() - 1);
                }

                // Without an explicit region, the full width is walked and the height is limited
                // to the util height that params derive from the buffer height. Example: h = 2000
                // and hutil = 1500 gives a 0,0,w,1500 rectangle. If hutil exceeds h, the full
                // height is used and a warning is logged.
                if (depthRegion == null) {
                    int h = m_depthBuffer.getHeight();
                    int hutil = params.getUtilHeight(h);
                    if (hutil > h) {
                        Rvlog.logger.warn("Locator " + locator.name() + " has an incorrect util height. restricting for iteration.");
                        m_region = new Rectangle(0, 0, m_depthBuffer.getWidth(), h);

                    } else {
                        m_region = new java.awt.Rectangle(0, 0, m_depthBuffer.getWidth(), hutil);

                    }
                } else {
                    m_region = depthRegion;
                }

                // In global mode the depth-to-data matrix goes to getCoordinates and
                // getNormalInfo; null keeps points local to this buffer. FLAG_ROW_BY_ROW is never
                // tested: row order applies whenever FLAG_COL_BY_COL is absent.
                if ((flags & FLAG_GLOBAL_COORDINATES) == FLAG_GLOBAL_COORDINATES) {
                    m_transformationMatrix = locator.matDepthToData();
                } else {
                    m_transformationMatrix = null;
                }
                m_iterByColumns = (flags & FLAG_COL_BY_COL) == FLAG_COL_BY_COL;
                m_keepNoPoints = (flags & FLAG_KEEP_NOPOINT) == FLAG_KEEP_NOPOINT;

                m_filterPointQuality = filterPointQuality;
                m_locatorId = locatorId;
                m_range = range;
            }

            @Override
            public IRvSpatialIndexingRecord next() {
                // The absolute pixel is captured before advancePointer moves on, so the hasNext
                // check at the end already reflects the following pixel.
                final int iCol = m_region.x + m_col;
                final int iRow = m_region.y + m_row;
                int locatorId = this.m_locatorId;

                this.advancePointer();

                // Depth and quality are read before the range test so a kept no-point record can
                // overwrite the quality.
                final double depth = m_depthBuffer.getDepth(iCol, iRow);
                RvDepthBuffer.DepthBufferPointQuality quality = m_depthBuffer.getQuality(iCol, iRow);

                //Skip points outside the range or rejected by the quality filter, unless no-points are kept
                if (m_range.contains(depth)
                        && m_depthBuffer.getCoordinates(
                                m_transformationMatrix,
                                iCol, iRow,
                                m_filterPointQuality,
                                m_visitorPoint)) {

                } else {
                    // Without FLAG_KEEP_NOPOINT a rejected pixel yields null. Otherwise a
                    // placeholder at the origin with locator id -1 and NOPOINT quality keeps the
                    // grid position in the output.
                    if (!m_keepNoPoints) {
                        return null;
                    } else {
                        m_visitorPoint.set(0, 0, 0);
                        locatorId = -1;
                        quality = RvDepthBuffer.DepthBufferPointQuality.NOPOINT;
                    }
                }

                // Any failure while sampling images is logged and the record is still returned
                // with whatever values it holds.
                try {
                    int color;
                    int intensity_0_255;
                    // The intensity is the low byte of the sampled RGB value at the scaled
                    // coordinates.
                    if (m_intensityImg != null) {

                        /*
                         * Extract the intensity 0 to 255.
                         */
                        intensity_0_255 = m_intensityImg.getRGB(
                                (int) Math.round(iCol * m_intensityCoordScale),
                                (int) Math.round(iRow * m_intensityCoordScale)) & 0xFF;
                    } else {
                        intensity_0_255 = 0;
                    }

                    if (m_colorImg == null) {
                        // Without a color image the intensity fills all four bytes, so intensity
                        // 128 gives 0x80808080.
                        color = intensity_0_255 << 24 | intensity_0_255 << 16 | intensity_0_255 << 8 | intensity_0_255;
                    } else {
                        // The color pixel keeps its RGB, and its alpha byte is replaced by the
                        // intensity.
                        color = m_colorImg.getRGB(
                                (int) Math.round(iCol * this.m_colorCoordScale),
                                (int) Math.round(iRow * this.m_colorCoordScale));
                        /*
                         * Attach the intensity as the alpha component
                         */
                        color = RvUtilImage.setChannelFast(color, RvUtilImage.CHANNEL.ALPHA, intensity_0_255);
                    }

                    // Reset each call because the record is reused; without it the previous
                    // pixel's normal would stay attached.
                    m_visitor.setNormalPacked(0);

                    //get scoreInt != -1 the normal packed is set in visitor
                    int scoreInt = -1;
                    // getNormalInfo fills m_normal and returns a score, taking the same matrix as
                    // the coordinates. A score of -1 leaves the packed normal at 0.
                    if (this.m_normalImg != null) {
                        scoreInt = RvNormalTool.getNormalInfo(
                                this.m_normalImg,
                                this.m_transformationMatrix,
                                (int) Math.round(iCol * this.m_normalCoordScale),
                                (int) Math.round(iRow * this.m_normalCoordScale),
                                this.m_normal,
                                RvNormalTool.NormalStorageMode.INT);

                        //add the normal only if the scoreInt != -1
                        if (scoreInt != -1) {
                            m_visitor.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(m_normal.x, m_normal.y, m_normal.z, scoreInt));
                        }
                    }

                    //here add the segmentation stuff
                    m_visitor.setFlag(0L, 0);
                    if (this.m_segmentationImg != null) {
                        int segmentationPacked = RvPanoramicSegmentationHelper.getSegmentationPacked(
                                this.m_segmentationImg,
                                (int) Math.round(iCol * this.m_segmentationCoordScale),
                                (int) Math.round(iRow * this.m_segmentationCoordScale));
                        m_visitor.setFlag(segmentationPacked, 0);
                    }

                    // The position is narrowed to float here, together with the color, locator id
                    // and quality chosen above.
                    m_visitor.set(
                            (float) m_visitorPoint.x,
                            (float) m_visitorPoint.y,
                            (float) m_visitorPoint.z,
                            color,
                            locatorId,
                            quality);
                } catch (Exception e) {
                    Rvlog.logger.error(Rvlog.toString(e));
                }

                // After the last pixel the references to the intensity image, color image and
                // depth buffer are dropped.
                if (!this.hasNext()) {
                    //invalidate, release
                    m_intensityImg = null;
                    m_colorImg = null;
                    m_depthBuffer = null;
                }

                return m_visitor;
            }

            /**
             * Column-major mode increments the row and wraps at the region height to the next
             * column; row-major mode does the reverse. Example: a 3-wide, 2-high region by columns
             * visits (0,0), (0,1), (1,0), (1,1), (2,0), (2,1). Then m_col reaches 3 and hasNext
             * turns false.
             */
            private void advancePointer() {
                if (m_iterByColumns) {
                    if (++m_row >= m_region.height) {
                        m_row = 0;
                        m_col++;
                    }
                } else {
                    if (++m_col >= m_region.width) {
                        m_col = 0;
                        m_row++;
                    }
                }
            }

            /**
             * Counts every pixel of the region, including those for which next returns null.
             */
            public long size() {
                return (long) m_region.width * m_region.height;
            }

            @Override
            public boolean hasNext() {
                if (m_row < m_region.height && m_col < m_region.width) {
                    return true;

                } else {
                    return false;
                }
            }

        }

    /**
     * Bit flags combined with OR and tested by masking in the iterator constructor.
     */
    public static int FLAG_LOCAL_COORDINATES = 1;//local coordinates (relative to a depth buffer)
    public static int FLAG_GLOBAL_COORDINATES = 2;//global coordinates (relative to other potential depth buffers)
    public static int FLAG_COL_BY_COL = 4;//indexing by column by column
    public static int FLAG_ROW_BY_ROW = 8;//indexing by row by row
    public static int FLAG_KEEP_NOPOINT = 16;//Keep special points for missing measurements (sky) and filtered-out points

    /**
     * Example: local coordinates give 1 | 8 = 9, global give 2 | 8 = 10.
     */
    private static int calcDefaultFlags(boolean bInLocalSystem) {
        int flags = bInLocalSystem ? FLAG_LOCAL_COORDINATES : FLAG_GLOBAL_COORDINATES;
        flags |= FLAG_ROW_BY_ROW;
        return flags;
    }

    /**
     * Resolved once from the high-resolution images and used by isLoaded, canLoad and size; the
     * iterator loads its own buffers.
     */
    private final ImageResource depthBuffer;
    private final ImageResource colorBuffer;
    private final ImageResource intensityBuffer;
    private final RvLocator locator;
    private final util.picking.IRvPointQualityFilter filterPointQuality;
    private final int locatorId;
    private final DoubleRange range;

    /**
     * Null until forceEstimate or estimateActualPoints sets it; size returns it whenever it is
     * set.
     */
    private Long m_countEstimate = null;

    private int m_flags;

    public LocatorAsProvider(
            RvLocator locator,
            util.picking.IRvPointQualityFilter filterPointQuality,
            int locatorId,
            double minDist,
            double maxDist,
            boolean bInLocalSystem) {
        this(locator, filterPointQuality, locatorId, minDist, maxDist, calcDefaultFlags(bInLocalSystem));
    }

    /**
     * Fails fast with IllegalArgumentException when the locator has no resource pack. minDist and
     * maxDist become the depth range the iterator accepts.
     */
    public LocatorAsProvider(
            RvLocator locator,
            util.picking.IRvPointQualityFilter filterPointQuality,
            int locatorId,
            double minDist,
            double maxDist,
            int flags) {
        RvPanoResourcePack packPano = locator.getPack();
        if (packPano == null) {
            throw new IllegalArgumentException("Invalid resource pack for locator " + locator.name());
        }

        depthBuffer = packPano.getResource(LocImageType.HIGH_RES_DEPTH); //High_Res Depth
        colorBuffer = packPano.getResource(LocImageType.HIGH_RES_COLOR);
        intensityBuffer = packPano.getResource(LocImageType.HIGH_RES_BW);
        m_flags = flags;

        this.locator = locator;
        this.filterPointQuality = filterPointQuality;
        this.locatorId = locatorId;
        this.range = new DoubleRange(minDist, maxDist);
    }

    @Override
    public Stream<IRvSpatialIndexingRecord> stream(final int stride, final boolean bParallelWhenPossible) {
        // Removes the null records that the iterator returns for rejected pixels.
        return IRvSpatialIndexingProvider.super.stream(stride, bParallelWhenPossible).filter(Objects::nonNull);
    }

    public void forceEstimate(long points) {
        m_countEstimate = points;
    }

    /**
     * Counts the points accepted in a low-resolution pass and scales the count by the ratio of
     * high- to low-resolution pixels. Errors are only logged, leaving the count reached so far.
     * Example: a count of 10001 with a 1000x500 low-res and a 4000x2000 high-res depth gives a
     * ratio of 16 and an estimate of 160016.
     */
    public void estimateActualPoints() {
        RvPanoResourcePack packPano = locator.getPack();
        if (packPano == null) {
            Rvlog.logger.error("Invalid resource pack for locator " + locator.name());
            return;
        }

        ImageResource hr = packPano.getResource(LocImageType.HIGH_RES_DEPTH);
        ImageResource lr = packPano.getResource(LocImageType.Z_RES_DEPTH);

        long count = 1;

        try {

            // Low resolution, local coordinates, the util-height region and the provider's own
            // filter and range.
            IndexingIterator it = new IndexingIterator(locator, null, filterPointQuality, locatorId, range, false, FLAG_LOCAL_COORDINATES | FLAG_ROW_BY_ROW);

            while (it.hasNext()) {
                IRvSpatialIndexingRecord r = null;
                r = it.next();
                if (r != null) {
                    count++;
                }
            }
            /*
             * We pick the result, count, and scale it to the full resolution
             * cloud count.
             */
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }

        double ratio = (double) (hr.getWidth() * hr.getHeight()) / (lr.getWidth() * lr.getHeight());
        m_countEstimate = (long) (count * ratio);
    }

    @Override
    public long size() {
        if (m_countEstimate != null) {

            return m_countEstimate;
        }
        // Without an estimate, the known depth width is used when it exceeds 1, else the
        // theoretical width, and the result is w*w/2. Example: w = 4000 gives 8,000,000.
        int w;
        if (depthBuffer.getWidth() > 1) {

            w = depthBuffer.getWidth();

        } else {
            w = locator.theoricDepthBufferWidth();
        }

        return (w * w) / 2;
    }

    @Override
    public CompletableFuture<Boolean> loadData() {
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public RvBoundingBox computeBoundingBox(SpatialIndexingParams params, UnaryOperator<IRvSpatialIndexingRecord> transformer) {
        // With the simplified option, the box is the locator position enlarged by the max distance
        // that params give for this locator's name, which avoids iterating the points.
        if (params != null && params.useSimplifiedLocatorBB) {
            RvBoundingBox box = new RvBoundingBox();
            box.add(this.locator.position());
            box.enhance(params.getMaxDistance(this.locator.name()));

            return box;
        }
        return IRvSpatialIndexingProvider.super.computeBoundingBox(params, transformer);
    }

    /**
     * @param stride ignored
     */
    @Override
    public Iterator<IRvSpatialIndexingRecord> iterator(final int stride) {
        // Always iterates the high-resolution buffer over the default region with the flags given
        // at construction.
        return getIndexingIteratorFromLocator(locator, null, filterPointQuality, locatorId, range, m_flags);
    }

    @Override
    public boolean isLoaded() {
        // Needs the depth buffer plus at least one of the color and intensity images; canLoad
        // applies the same rule to existence.
        if (depthBuffer.isReady() && (colorBuffer.isReady() || intensityBuffer.isReady())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canLoad() {
        if (depthBuffer.exists() && (colorBuffer.exists() || intensityBuffer.exists())) {
            return true;
        }
        return false;
    }

    @Override
    public String name() {
        // The name shows the locator name followed by the range minimum and maximum.
        return MessageFormat.format("locator {0} ( {1} > {2} )", locator.name(), range.min(), range.max());
    }

    private static IndexingIterator getIndexingIteratorFromLocator(RvLocator locator, Rectangle depthRegion, util.picking.IRvPointQualityFilter filterPointQuality, int locatorId, DoubleRange range, int flags) {
        return new IndexingIterator(locator, depthRegion, filterPointQuality, locatorId, range, true, flags);
    }

    /**
     * Scales an average error of 0.005 at 10 m linearly with the middle value of the provider's
     * range. Example: a middle of 30 gives 0.005 * 30 / 10 = 0.015.
     */
    public static double calculateAverageError(LocatorAsProvider prov) {
        //average error of 0.005 at 10m
        double avgErrAt10m = 0.005;
        double avgDist = prov.range.middle();

        //assume linear since s = r.Theta 
        return avgErrAt10m * avgDist / (10.0);
    }

    @Override
    public boolean isLocator() {
        return true;
    }

}
