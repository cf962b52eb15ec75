/*
 * Static helpers for 2:1 equirectangular panoramic depth buffers. They convert the pixel grid into
 * metric sizes at a given depth, and encode a distance or a local point as a packed depth pixel.
 * createPanoramicDepthBuffer turns a list of motor-local points into a W by W/2 image and saves it
 * as PNG. It then calls createSmallPanoramicDepthBuffers, which writes two smaller copies next to
 * it. compareDepths scores two buffers by their mean relative depth difference.
 */
package resource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;

import pov.panoramic.RvUtilPano;

import rv3D.Nullable;

import tasks.RvTask;

import tuples.Points;

import util.RvMemoryUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.RvDepthPixel;

public class RvUtilDepthBufferPano {

    protected RvUtilDepthBufferPano() {
    }

    /**
     * <P>
     * Gives the stencil half size for a based on <code>neighborhoodSizeInMeters</code> at a
     * panoramic pixel(<code>iDepthCol</code>,<code>iDepthRow</code>) with a certain depth.
     * </P>
     * 
     * @param iDepthCol
     * @param iDepthRow
     * @param W panorama width
     * @param H panorama height
     * @param depth
     * @param neighborhoodSizeInMeters (must be > 0)
     * @param stencilMinHalfSize (must be > 0)
     * @param stencilMaxHalfSize (must be > 0)
     * @return
     */
    public static Points.Point2i getStencilHalfSize(final int iDepthCol, final int iDepthRow, final int W, final int H,
            final double depth, final double neighborhoodSizeInMeters, final int stencilMinHalfSize, final int stencilMaxHalfSize) {

        // The row is mapped to a latitude: row 0 gives +π/2, row H/2 gives 0, row H gives -π/2.
        final double phi = Math.PI * (H / 2.0 - iDepthRow) / H;

        final double cosPhi = Math.cos(phi);
        // The horizontal circle at that latitude shrinks by cos(phi). Close to a pole it tends to
        // zero, so nbStencilsW becomes tiny or zero. The width then becomes huge, or Infinity,
        // which casts to Integer.MAX_VALUE and is then clamped to the maximum.
        final double radiusAtThatDistanceInMeters = cosPhi * depth;
        final double circonferenceAtThatDistanceInMeters = 2 * Math.PI * radiusAtThatDistanceInMeters;
        final double nbStencilsW = circonferenceAtThatDistanceInMeters / neighborhoodSizeInMeters;

        final double nbStencilsH = Math.PI * depth / neighborhoodSizeInMeters;

        // Example: W=4000, H=2000, row 1000, depth 10, neighborhood 0.5. Then nbStencilsW =
        // 62.83/0.5 = 125.66, and the width is (int)(2000/125.66) = 15. nbStencilsH = 62.83, and
        // the height is (int)(1000/62.83) = 15.
        int stencilHalfSizeW = (int) (0.5 * W / nbStencilsW);
        int stencilHalfSizeH = (int) (0.5 * H / nbStencilsH);

        if (stencilHalfSizeW > stencilMaxHalfSize) {
            stencilHalfSizeW = stencilMaxHalfSize;
        }

        if (stencilHalfSizeH > stencilMaxHalfSize) {
            stencilHalfSizeH = stencilMaxHalfSize;
        }

        // The minimum is applied after the maximum, so if the minimum is larger than the maximum,
        // the minimum wins.
        if (stencilHalfSizeW < stencilMinHalfSize) {
            stencilHalfSizeW = stencilMinHalfSize;
        }

        if (stencilHalfSizeH < stencilMinHalfSize) {
            stencilHalfSizeH = stencilMinHalfSize;
        }

        return new Points.Point2i(stencilHalfSizeW, stencilHalfSizeH);
    }

    /**
     * 
     * @param iDepthCol
     * @param iDepthRow
     * @param W
     * @param H
     * @param depth
     * @return
     */
    public static Points.Point2d getPixelSize(final int iDepthCol, final int iDepthRow, final int W, final int H, final double depth) {

        final double phi = Math.PI * (H / 2.0 - iDepthRow) / H;

        final double cosPhi = Math.cos(phi);
        final double radiusAtThatDistanceInMeters = cosPhi * depth;
        final double circonferenceAtThatDistanceInMeters = 2 * Math.PI * radiusAtThatDistanceInMeters;
        // A pixel's width is its share of the latitude circle. Its height is its share of the
        // π·depth half meridian spread over H rows. Example: depth 10, W=4000, H=2000 at the
        // equator gives about 0.0157 m for both.
        final double pixelWidthAtThatDistance = circonferenceAtThatDistanceInMeters / W;

        final double pixelHeightAtThatDistance = Math.PI * depth / H;

        return new Points.Point2d(pixelWidthAtThatDistance, pixelHeightAtThatDistance);
    }

    /**
     * @param distanceMeters
     * @param depthBufferVersion
     * @param alpha quality of the point
     * @return
     */
    public static int localPoint2int(float distanceMeters, final RvDepthBuffer.DepthBufferVersion depthBufferVersion,
            final RvDepthBuffer.DepthBufferPointQuality alpha) {
        final RvDepthPixel pixel = new RvDepthPixel(depthBufferVersion, distanceMeters);
        // When the pixel's getR100 exceeds 1, the result is 0. Otherwise it is encoded at
        // sub-pixel offset 0.5, 0.5 with the given quality.
        if (pixel.getR100() > 1) {
            return 0;
        }

        return pixel.calcARGB(0.5, 0.5, depthBufferVersion, alpha);
    }

    /**
     * @param xMotorLocal
     * @param yMotorLocal
     * @param zMotorLocal
     * @param W
     * @param H
     * @param depthBufferVersion
     * @return
     */
    public static int localPoint2int(float xMotorLocal, float yMotorLocal, float zMotorLocal, final int W, final int H,
            final RvDepthBuffer.DepthBufferVersion depthBufferVersion) {
        // The distance is the Euclidean norm from the local origin. The fractional pixel position
        // comes from RvUtilPano, and both are passed to createDepthPixel.
        final double distanceMeters = Math.sqrt(xMotorLocal * xMotorLocal + yMotorLocal * yMotorLocal + zMotorLocal * zMotorLocal);

        final Points.Point2d deptBufferCoordsDouble = RvUtilPano.getPixelCoordinatesDouble(xMotorLocal, yMotorLocal, zMotorLocal, W, H);

        return RvDepthPixel.createDepthPixel(depthBufferVersion, distanceMeters, deptBufferCoordsDouble.x, deptBufferCoordsDouble.y, W, H);
    }

    public static void createPanoramicDepthBuffer(final RvTask task, float dedicatedProgressRange, final List<Points.Point4f> ptslumMotorLocal,
            String imagePrefix, final String acquisitionKey, final int W, final boolean bVerbose, final RvDepthBuffer.DepthBufferVersion depthBuffVersion,
            final RvDepthBuffer.DepthBufferPointQuality pointQuality) {
        final long starttime = Calendar.getInstance().getTimeInMillis();
        // The height is half the width for the 2:1 panorama. An odd W is truncated, so 4001 gives
        // 2000.
        final int H = W / 2;
        final BufferedImage depthBuffer;
        // The image has an alpha channel only when the depth buffer version uses one.
        if (depthBuffVersion.useAlphaChannel()) {
            depthBuffer = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        } else {
            depthBuffer = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        }

        final RvDepthBufferPano db = RvDepthBufferPano.create(depthBuffer, depthBuffVersion);
        if (db == null) {
            Rvlog.logger.error("Null DB.");
            return;
        }
        for (final Points.Point4f ptlumMotorLocal:ptslumMotorLocal) {
            db.writeMotorLocalCoordinates(ptlumMotorLocal.x, ptlumMotorLocal.y, ptlumMotorLocal.z, pointQuality);
        }

        // Only a trailing ".jpg" is removed. For example, "scan.jpg" becomes "scan DEPTH" followed
        // by the PNG extension.
        if (imagePrefix.endsWith(".jpg"))
            imagePrefix = imagePrefix.substring(0, imagePrefix.length() - ".jpg".length());
        final Path path = Paths.get(imagePrefix + " DEPTH" + ImageFileExt.PNG.getDotExt());
        RvUtilImage.saveImage(depthBuffer, path.toFile(), ImageFileExt.PNG);
        RvMemoryUtil.writeTimespan("createPanoramicDepthBuffer", starttime);

        // And last : create smaller streaming friendly depth buffers
        RvUtilDepthBufferPano.createSmallPanoramicDepthBuffers(db, path);
    }

    /**
     * <p>
     * Creates the Zoomable depth buffer smaller images.
     * </p>
     * 
     * @param db
     *            must be already created.
     * @param pathDB
     *            The path of the actual DepthBuffer. <strong>Must</strong> be suffixed with .png
     */
    public static void createSmallPanoramicDepthBuffers(@Nullable final RvDepthBufferPano db, Path pathDB) {
        if (db == null) {
            Rvlog.logger.error("Null DB.");
            return;
        }
        // Small inputs only log a warning and are still resized to 2048 and 1024.
        if (db.getWidth() <= 2048)
            Rvlog.logger.warn("img " + pathDB + " is already small : " + db.getWidth());
        final int sizeZ;
        // Widths above 5000 give 4096 and then 2048 (for example 8000). Other widths give 2048 and
        // then 1024 (for example 4000).
        if (db.getWidth() > 5000)
            // if original image is bigger than 5K : we produce a 4K _Z image
            sizeZ = 4096;
        else
            // under 5K we reduce it to 2K
            sizeZ = 2048;

        // Replaces every ".png" in the path, not only the suffix. For example, "scan DEPTH.png"
        // becomes "scan DEPTH_Z.png".
        pathDB = Paths.get(pathDB.toString().replace(".png", "_Z.png"));
        RvDepthBufferPano dbZ = RvDepthBufferPano.getResizedDepthBuffer(db, sizeZ, false);
        RvUtilImage.saveImage(dbZ.getData(), pathDB.toFile(), ImageFileExt.PNG);

        final int sizeZ2 = sizeZ / 2;
        pathDB = Paths.get(pathDB.toString().replace("_Z.png", "_Z2.png"));
        // The second copy is halved from the first copy, not from the original.
        dbZ = RvDepthBufferPano.getResizedDepthBuffer(dbZ, sizeZ2, false);
        RvUtilImage.saveImage(dbZ.getData(), pathDB.toFile(), ImageFileExt.PNG);
    }

    /**
     * <p>
     * Compares 2 Panoramic Depth Buffers and gives the average relative depth error (relative to db1).
     * </p>
     * 
     * @param db1
     * @param db2
     * @return the average error
     */
    public static double compareDepths(RvDepthBufferPano db1, RvDepthBufferPano db2) {
        // Only widths are compared. The wider buffer is shrunk to the narrower width, and heights
        // are assumed to follow the 2:1 ratio.
        if (db1.getWidth() != db2.getWidth()) {
            Rvlog.logger.warn("compareDepths must have matching dimensions.");
            if (db1.getWidth() > db2.getWidth())
                db1 = RvDepthBufferPano.getResizedDepthBuffer(db1, db2.getWidth(), true);
            if (db2.getWidth() > db1.getWidth())
                db2 = RvDepthBufferPano.getResizedDepthBuffer(db2, db1.getWidth(), true);
        }

        // Indexed as [column][row]. Cells that are skipped stay 0.
        final float mDiffs[][] = new float[db1.getWidth()][db1.getHeight()];
        Rvlog.logger.debug(String.format("Size is %d x %d", db1.getWidth(), db1.getHeight()));
        double dSum = 0;
        float dMax = 1e-10f;
        int iSamples = 0;
        for (int i = 0; i < db1.getWidth(); ++i) {
            for (int j = 0; j < db1.getHeight(); ++j) {
                final double d1 = db1.getDepth(i, j);
                final double d2 = db2.getDepth(i, j);
                // A zero depth in either buffer counts as no data, so it adds nothing to the sum
                // or the sample count.
                if (d1 == 0 || d2 == 0)
                    continue;
                // The error is relative to db1. For example, d1=10 and d2=9.5 give 0.05.
                final float fDiff = (float) (Math.abs(d1 - d2) / d1);
                dSum += fDiff;
                dMax = Math.max(dMax, fDiff);
                mDiffs[i][j] = fDiff;
                ++iSamples;
            }
        }
        // Returning 0 when nothing overlaps looks the same as a perfect match, so callers can only
        // tell the two apart from the logged error.
        if (iSamples == 0) {
            Rvlog.logger.error("No matching data in the depth buffers.");
            return 0;
        }

        // Example: samples of 0.05 and 0.15 average to 0.10. The fill percentage logged next is
        // the share of pixels counted.
        final double dAve = dSum / iSamples;
        Rvlog.logger.debug(String.format("Average %%|error| = %.2f%% with %.2f%% fill.", 100.0 * dAve,
                100.0f * iSamples / db1.getWidth() / db1.getHeight()));

        // The heat map scale uses the average instead of the running maximum, so a pixel whose
        // error equals the average maps to 1.0 on the rainbow scale.
        dMax = (float) dAve;
        final BufferedImage imgHeatmap = new BufferedImage(db1.getWidth(), db1.getHeight(),
                BufferedImage.TYPE_3BYTE_BGR);
        for (int i = 0; i < db1.getWidth(); ++i) {
            for (int j = 0; j < db1.getHeight(); ++j) {
                final Color argb = RvUtilImage.getRainbowColor(mDiffs[i][j] / dMax);
                imgHeatmap.setRGB(i, j, argb.getRGB());
            }
        }

        return dAve;
    }
}
