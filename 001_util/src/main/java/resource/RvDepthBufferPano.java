/*
 * Wraps a panoramic image as a depth buffer: each ARGB pixel encodes a distance and sub-pixel
 * offsets, and its alpha channel encodes a point quality whose meaning depends on the buffer
 * version. Reads go from pixel to RvDepthPixel, then to spherical angles, then to motor-local
 * Cartesian coordinates, with an optional matrix into a data system. The write methods run this
 * path backwards. Neighbourhood searches, polygon-projection extraction, volume filtering,
 * resizing and image flattening are built on top of these reads. Columns wrap around the 360°
 * seam; rows do not, and out-of-range rows are skipped or rejected.
 */
package resource;

import algo.gen.RvAlgoConvexHull;

import app.deitem.RvDEItem;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pov.RvLocator;
import pov.panoramic.RvUtilPano;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.picking.RvDepthPixel;

import lorranix.RegionContainer;

/**
 * Width spans 2π of azimuth and height spans π of elevation, so columns wrap around the panorama
 * seam. Every reader and writer shares the backing image, and the version field decides how each
 * pixel is decoded.
 */
public class RvDepthBufferPano extends RvDepthBuffer {

    /**
     * Half side of the square that getNeighborPoints and the four-argument getPoints search; with
     * 3, getPoints visits at most (2*3+1)^2 = 49 pixels.
     */
    private static final int SEARCH_NEIGHB_HALF_SIZE = 3;
    //--------------------------------------------------------------------------
    @NotNull
    protected final BufferedImage m_data;
    /**
     * Passed to every decode and encode call, so it must match the format the image was written
     * in; otherwise distances and qualities are misread.
     */
    @NotNull
    private final DepthBufferVersion m_version;
    /**
     * If true, writing operations are allowed.
     */
    protected boolean m_isWritable = true;
    //--------------------------------------------------------------------------
    // I/O
    @Nullable
    public static RvDepthBufferPano create(
            @Nullable BufferedImage data, @NotNull DepthBufferVersion version,
            boolean bOCL) {
        // A null image yields null instead of an exception; only the constructor enforces
        // non-null.
        if (data == null) {
            return null;
        }
        // With bOCL true, an image that is not already in the OpenCL-friendly format is replaced
        // by an ARGB conversion before it is stored.
        return new RvDepthBufferPano(data, version, bOCL);
    }

    @Nullable
    public static RvDepthBufferPano create(
            @Nullable BufferedImage data, @NotNull DepthBufferVersion version) {
        if (data == null) {
            return null;
        }
        return new RvDepthBufferPano(data, version, false);
    }

    @Nullable
    public static RvDepthBufferPano create(@Nullable BufferedImage data) {
        if (data == null) {
            return null;
        }
        // Uses the parent's default format as the version.
        return new RvDepthBufferPano(data, defaultDepthBufferFormat, false);
    }

    protected RvDepthBufferPano(@NotNull BufferedImage data, @NotNull DepthBufferVersion version, boolean bOCL) {
        Objects.requireNonNull(data, "DB can only be wrapped around non-null image.");
        // The conversion is logged at error level because it processes the whole image once at
        // construction.
        if (bOCL) {
            Rvlog.logger.error("DB needs to be converted! Slow process.");
        }
        // When bOCL is false the caller's image is stored as is, so later writes through this
        // object modify the caller's image.
        this.m_data = bOCL ? convert(data) : data;
        this.m_version = Objects.requireNonNull(version, "DB requires version.");
    }

    /**
     * Shares the source's image instance rather than copying it, and copies its writability flag.
     */
    public RvDepthBufferPano(@NotNull RvDepthBufferPano db) {
        this(db.m_data, db.version(), false);
        this.m_isWritable = db.m_isWritable;
    }

    @NotNull
    public BufferedImage getData() {
        return m_data;
    }

    /**
     * Returns the raw packed pixel with no bounds check, so coordinates outside the image reach
     * BufferedImage.getRGB unchanged.
     */
    protected int getARGB(int x, int y) {
        BufferedImage data = getData();
        return data == null ? 0 : data.getRGB(x, y);
    }

    /**
     * A null image maps to UNDEFINED; otherwise the quality is read from the alpha of the pixel at
     * (x, y).
     */
    protected static DepthBufferPointQuality getQuality(BufferedImage img, DepthBufferVersion ver, int x, int y) {
        if (img == null) {
            return DepthBufferPointQuality.UNDEFINED;
        }
        return getQuality(img.getRGB(x, y), ver);
    }

    /**
     * Always produces a TYPE_INT_ARGB image. The new instance starts writable, whatever the
     * source's flag was.
     */
    @Nullable
    public static RvDepthBufferPano cloneDB(RvDepthBufferPano db, boolean bMustClone) {
        BufferedImage imgDBClone = RvUtilImage.convertTo(db.getData(), BufferedImage.TYPE_INT_ARGB, bMustClone);
        return new RvDepthBufferPano(imgDBClone, db.version(), false);
    }

    /**
     * Passes true so the copy is requested even when the image is already TYPE_INT_ARGB.
     */
    public RvDepthBufferPano cloneDB() {
        return RvDepthBufferPano.cloneDB(this, true);
    }

    /**
     * Only the alpha channel decides quality; the version maps the 0–255 alpha value to an enum.
     */
    public static DepthBufferPointQuality getQuality(int iARGB, RvDepthBuffer.DepthBufferVersion ver) {
        int compA = RvUtilImage.getChannel(iARGB, RvUtilImage.CHANNEL.ALPHA);
        return DepthBufferPointQuality.getEnum(compA, ver);
    }

    public RvDepthBuffer.DepthBufferPointQuality getQuality(int x, int y) {
        return getQuality(getData(), m_version, x, y);
    }

    /**
     * @return the distance stored at pixel (i, j), or 0 if the buffer is not loaded or the pixel is out of bounds.
     */
    public double getDepth(int i, int j) {
        BufferedImage data = getData();
        if (data == null) {
            Rvlog.logger.debug("DB not loaded!");
            return 0;
        }
        // Both axes are checked; unlike the coordinate readers, no column wrapping happens here.
        if (i < 0 || i >= data.getWidth() || j < 0 || j >= data.getHeight()) {
            Rvlog.logger.debug("getDepth(" + i + "," + j + ") out of image bounds!");
            return 0;
        }
        return RvDepthPixel.getPixelDistance(getARGB(i, j), m_version);
    }

    @NotNull
    @NoDiscard
    public RvDepthPixel getPixel(final int iCol, final int iRow) {
        return getPixel(iCol, iRow, new RvDepthPixel(m_version, 0, this.getWidth(), this.getHeight()));
    }

    @NotNull
    public RvDepthPixel getPixel(final int iCol, final int iRow, @NotNull final RvDepthPixel pixel) {
        // Reinitialises the supplied pixel in place and returns it; there is no bounds check.
        final int iARGB = getData().getRGB(iCol, iRow);
        pixel.initRGB(m_version, iARGB, getData().getWidth(), getData().getHeight());
        return pixel;
    }

    /**
     * Return coordinates relative to depth buffer's motor.
     *
     * @param i in [0,m_image.getWidth[.
     * @param j in [0,m_image.getHeight[.
     * @param filterpointquality filtrer en fonction du type du point (de bonne
     * qualité, etc), si non null
     * @param result coordinates relative to motor
     * @return point quality
     */
    public DepthBufferPointQuality getDepthBufferLocalCoordinates(int i, int j, IRvPointQualityFilter filterpointquality, Point3d result) {
        // When the filter rejects the pixel's quality, UNDEFINED is returned and result is left
        // untouched.
        RvDepthPixel pixel = this.getPixel(i, j);
        if (filterpointquality != null && !filterpointquality.filter(pixel.getPointQuality())) {
            return DepthBufferPointQuality.UNDEFINED;
        }
        // The sub-pixel column offset is added first; a sum of width or more wraps once back to
        // the start of the row.
        double iHDouble = i + pixel.getCA();
        if (iHDouble >= getWidth()) {
            iHDouble -= (double) getWidth();
        }
        double iVDouble = j + pixel.getRA();
        // Azimuth runs backwards across the image: with W=2000, column 0 (offset 0) gives
        // 2π*1999/2000 ≈ 6.280 rad, and column 1999 gives 0.
        float thetaX
                = (float) (2 * Math.PI) * (getWidth() - 1.0f - (float) iHDouble) / getWidth();
        // Elevation goes from +π/2 near the top row to -π/2 at the bottom: with H=1000, row 0
        // gives -π/2 + π*999/1000 ≈ 1.5676 and row 999 gives exactly -π/2.
        float thetaY
                = -(float) (Math.PI / 2) + (float) (Math.PI) * (getHeight() - 1.0f - (float) iVDouble) / getHeight();
        // Unit direction from the two angles; it is scaled by the decoded distance below, so a
        // zero distance produces (0,0,0), which getQualifiedCoordinates treats as NOPOINT.
        Point3f localCoordsReal = RvDepthPixel.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(thetaX, thetaY);
        //Les y et z ont été inversés pour correspondre (en proxy) à la convention Rvlib où l'axe des Y est vertical.
        //Le x a été inversé par backward compatibility avec les versions précédentes de Rvlib.
        result.set(
                (float) -pixel.getDistance() * localCoordsReal.x,
                (float) pixel.getDistance() * localCoordsReal.z,
                (float) pixel.getDistance() * localCoordsReal.y);
        // Returns the decoded quality even when the distance is zero; telling empty pixels apart
        // is left to the caller.
        return pixel.getPointQuality();
    }

    /**
     * New buffer of the same size, image type and version. Its content is whatever
     * getSameSizeAndTypeImage produces, and it starts writable.
     */
    public RvDepthBufferPano getBlankCopy() {
        return RvDepthBufferPano.create(
                RvUtilImage.getSameSizeAndTypeImage(getData(), true),
                this.m_version);
    }

    //Inverse de getDepthBufferLocalCoordinates
    public boolean writeMotorLocalCoordinatesFast(
            double distanceMetres,
            double deptBufferCoordsDoubleX, double deptBufferCoordsDoubleY,
            DepthBufferPointQuality pointQuality) {
        // IllegalAccessError is a java.lang.Error, so catch (Exception) blocks do not catch it.
        if (m_isWritable == false) {
            throw new IllegalAccessError("Depth buffer is read-only.");
        }
        // Packs distance, sub-pixel position and quality into one ARGB int in the version's
        // layout; a null quality is stored as STANDARD.
        final int val = RvDepthBufferPano.getMotorLocalCoordinatesFast(distanceMetres,
                deptBufferCoordsDoubleX, deptBufferCoordsDoubleY, this.getWidth(), this.getHeight(),
                this.version(), pointQuality);
        // The cast truncates toward zero, so x = -0.5 becomes column 0 and only x ≤ -1 takes the
        // wrap. Each branch adds or removes one width only, and the row is passed to setRGB
        // without any check.
        int iCol = (int) deptBufferCoordsDoubleX;
        if (iCol < 0) {
            iCol += this.getWidth();
        } else if (iCol >= this.getWidth()) {
            iCol -= this.getWidth();
        }
        this.getData().setRGB(iCol, (int) deptBufferCoordsDoubleY, val);
        // Reaching this line means the pixel was written; false is only returned by the caller's
        // zero-distance guard.
        return true;
    }

    //Inverse de getDepthBufferLocalCoordinates
    public boolean writeMotorLocalCoordinates(double xMotorLocal, double yMotorLocal, double zMotorLocal,
            DepthBufferPointQuality pointQuality) {
        // Distance is the Euclidean norm of the motor-local vector; the direction is normalised by
        // it before projection.
        double distanceMetres = Math.sqrt(xMotorLocal * xMotorLocal
                + yMotorLocal * yMotorLocal + zMotorLocal * zMotorLocal);
        // Vectors shorter than 1e-5 are not written and return false, which also avoids dividing
        // by a near-zero length.
        if (distanceMetres < 1e-5) {
            return false;
        }
        //Direction normalisée
        Point2d deptBufferCoordsDouble = getDepthBufferCoordinatesDouble(
                xMotorLocal / distanceMetres, yMotorLocal / distanceMetres, zMotorLocal / distanceMetres);
        // Same encoding and column wrapping as the fast path, including the read-only check.
        return writeMotorLocalCoordinatesFast(distanceMetres,
                deptBufferCoordsDouble.x, deptBufferCoordsDouble.y,
                pointQuality);
    }

    //Pixel coordinates of a motor-local direction
    public Point2d getDepthBufferCoordinatesDouble(double xMotorLocal, double yMotorLocal, double zMotorLocal) {
        // Returns fractional pixel coordinates for the direction; callers that need a pixel index
        // truncate them.
        return RvUtilPano.getPixelCoordinatesDouble(
                xMotorLocal, yMotorLocal, zMotorLocal,
                this.getWidth(), this.getHeight());
    }

    @NotNull
    public RvDepthBuffer.DepthBufferVersion version() {
        return m_version;
    }

    public int getWidth() {
        return getData().getWidth();
    }

    public int getHeight() {
        return getData().getHeight();
    }

    @NotNull
    public Dimension getDims() {
        // Allocates a new Dimension on each call.
        return new Dimension(getWidth(), getHeight());
    }

    public RvDepthBufferPano getResizedDepthBuffer(int iDestW, boolean bMustClone) {
        return getResizedDepthBuffer(this, iDestW, bMustClone);
    }

    @Nullable
    public static RvDepthBufferPano getResizedDepthBuffer(@NotNull RvDepthBufferPano dbSource, int iDestW, boolean bMustClone) {
        BufferedImage imgBuff = dbSource.getData();
        final long start = System.currentTimeMillis();
        final int iDestH = iDestW / 2;

        int iSrcW = dbSource.getWidth();
        int iSrcH = dbSource.getHeight();
        DepthBufferVersion ver = dbSource.version();
        // Equal width returns the source object itself unless a clone is required. Any other size
        // goes through the resampling below.
        if (iDestW == iSrcW) {
            if (!bMustClone) {
                return dbSource;
            }
            return RvDepthBufferPano.cloneDB(dbSource, true);
        } else if (iDestW > iSrcW) {
            Rvlog.logger.error("Upsizing a depth buffer from width " + iSrcW + " to " + iDestW + " is probably NOT the intention, and will yeild a very sparse depth-buffer!");
        } else if (iDestW > iSrcW * 0.6f) {
            Rvlog.logger.error("Mildly downsizing a depth buffer from width " + iSrcW + " to " + iDestW + " is probably NOT the intention, and will yeild depth-buffer with gaps!");
        }

        // Angular size of one source pixel: a 8000x4000 source gives 2π/8000 rad per column and
        // π/4000 rad per row.
        final double xRadPerPixel = (2 * Math.PI) / iSrcW;
        final double yRadPerPixel = (Math.PI) / iSrcH;//zenith a zenith
        final double TWO_PI = 2 * Math.PI;

        // A new TYPE_INT_ARGB image is zero-filled, so a destination value of 0 below means no
        // source pixel has landed there yet.
        BufferedImage destDepthBuffer = new BufferedImage(iDestW, iDestH, BufferedImage.TYPE_INT_ARGB);
        DataBufferInt buff = (DataBufferInt) destDepthBuffer.getRaster().getDataBuffer();

        final int iSrcCanvasSize = iSrcW * iSrcH;
        // Declared outside the try so the catch can log the failing linear index.
        int indexIn = 0;// doit être déclaré au dessus parce qu'il est utilisé dans le catch().
        final int iNoPoint = DepthBufferPointQuality.NOPOINT.getVal(ver);
        // Source step in raster order. For 8000→2000, floorDiv gives 4, so the step is 3; for
        // 8000→5000, floorDiv gives 1 and max(1, 0) keeps the step at 1.
        final int stride = Math.max(1, Math.floorDiv(iSrcW, iDestW) - 1);
        // Indexed directly by alpha value 0–255 to map a pixel to its quality without a method
        // call.
        final DepthBufferPointQuality[] lut = DepthBufferPointQuality.getLookupTable(ver);

        // Note: try-catch around this outer loop ensures that any errors print the offending index of the source image
        final RvDepthPixel pixelIn = new RvDepthPixel(ver, 0.0);
        final RvDepthPixel pixelOut = new RvDepthPixel(ver, 0.0);
        try {
            // iterate over source data advancing by stride (stride is >1 for downsizing)
            for (indexIn = 0; indexIn < iSrcCanvasSize; indexIn += stride) {
                int iCol = indexIn % iSrcW;
                int iRow = indexIn / iSrcW;
                int iARGB = imgBuff.getRGB(iCol, iRow);
                pixelIn.initRGB(ver, iARGB, iSrcW, iSrcH);
                int compA = RvUtilImage.getChannel(iARGB, RvUtilImage.CHANNEL.ALPHA);
                // Source angles include each pixel's sub-pixel offsets, so the destination
                // position keeps sub-pixel accuracy.
                double thetaInX = //valeur en radians correspondant au coin gauche pixel (i)
                        (iCol + pixelIn.getCA()) * xRadPerPixel;
                double thetaInY = //valeur en radians correspondant au coin gauche pixel (i et j)
                        (iRow + pixelIn.getRA()) * yRadPerPixel;
                // Wraps an azimuth pushed past 2π by its offset, and clamps elevation to [0, π].
                thetaInX %= TWO_PI;
                thetaInY = RvUtil.clamp(thetaInY, 0.0, Math.PI);
                // Rescales angles into destination pixel units: source column 4000 of 8000 with no
                // offset gives θ = π, and π*2000/2π = 1000.
                double xIndexOut = (thetaInX) * iDestW / TWO_PI;//put into output range=#bins
                double yIndexOut = (thetaInY) * iDestH / Math.PI;//put into output range=#bins
                // Adding iDestW before the modulo keeps the column in [0, iDestW-1] after
                // truncation.
                int outCol = (int) (iDestW + xIndexOut) % iDestW; //force to be in [0 ... iDestW-1]
                int outRow = (int) yIndexOut;
                int indexOut = iDestW * outRow + outCol;
                // If existing value in destination was better, don't replace it!
                int prevValue = buff.getElem(indexOut);
                int preAlpha = RvUtilImage.getChannel(prevValue, RvUtilImage.CHANNEL.ALPHA);
                // A source pixel replaces the destination only if the slot is still empty, or if
                // the stored quality fails the pickable filter while the incoming one passes it.
                // Otherwise the first pixel written to that slot is kept.
                boolean bOverwrite
                        = prevValue == 0
                        || (!DepthBufferPointQuality.pickableFilterPointQuality.filter(lut[preAlpha])
                        && DepthBufferPointQuality.pickableFilterPointQuality.filter(lut[compA])); // garder le pixel entrant si meilleur
                if (bOverwrite) {
                    // A zero distance is stored as NOPOINT alpha with black RGB, which is
                    // non-zero, so later candidates must beat it through the quality rule.
                    if (pixelIn.getDistance() == 0) {//hasNoPoint=transparent black
                        buff.setElem(indexOut, RvUtilImage.toARGBFast(iNoPoint, 0, 0, 0));
                    } else {
                        int iARGBout;
                        // Only pixels with getR100() ≤ 1 are re-encoded at their new fractional
                        // position with their original quality; the rest are stored as NOPOINT.
                        if (pixelIn.getR100() <= 1) {
                            iARGBout = pixelOut.initFull(pixelIn.getDistance(), iDestW, iDestH, xIndexOut, yIndexOut, ver, lut[compA]);
                        } else {
                            iARGBout = RvUtilImage.toARGBFast(iNoPoint, 0, 0, 0);
                        }
                        buff.setElem(indexOut, iARGBout);//Destination image has all pixels nulled from constructor
                    }
                }
            }
            // The debug log reports the elapsed time in milliseconds.
            int duration = (int) (Rvlog.getTimeSpan_seconds(start) * 1000);
            Rvlog.logger.debug(String.format("Resized DB %dx%d to %dx%d in %dms", dbSource.getWidth(), dbSource.getHeight(), iDestW, iDestW / 2, duration));
        } catch (Exception e) {
            Rvlog.logger.error("error converting depthbuffer at pixel: " + indexIn);
            Rvlog.logger.error(Rvlog.toString(e));
            destDepthBuffer = null;
        }
        return RvDepthBufferPano.create(destDepthBuffer, ver);
    }

    @Override
    public Point3d getCoordinatesRelative(Vector3d dirRelative, IRvPointQualityFilter filterpointquality) {
        return getCoordinates(null, dirRelative, filterpointquality);
    }

    @Override
    public Point3d getCoordinates(Mat4d transformationMatrix, Vector3d dirRelative, IRvPointQualityFilter filterpointquality) {
        // Direction → fractional pixel, truncated to an int; the column is wrapped later by
        // getQualifiedCoordinates.
        Point2d pixCoords = getDepthBufferCoordinatesDouble(dirRelative.x, dirRelative.y, dirRelative.z);
        return getCoordinates(transformationMatrix, (int) pixCoords.x, (int) pixCoords.y, filterpointquality);
    }

    protected static int getMotorLocalCoordinatesFast(
            double distanceMetres, double deptBufferCoordsDoubleX, double deptBufferCoordsDoubleY,
            int w, int h, RvDepthBufferPano.DepthBufferVersion depthBufferVersion,
            DepthBufferPointQuality pointQuality) {
        // A fresh pixel carries the distance and image size; calcPixel then encodes it at the
        // fractional position.
        RvDepthPixel pixel = new RvDepthPixel(depthBufferVersion, distanceMetres, w, h);
        if (pointQuality == null) {
            pointQuality = DepthBufferPointQuality.STANDARD;
        }
        return pixel.calcPixel(deptBufferCoordsDoubleX, deptBufferCoordsDoubleY,
                depthBufferVersion, pointQuality);
    }

    /**
     * Returns null whenever the quality is UNDEFINED, meaning the filter rejected the pixel or the
     * image has zero width.
     */
    public Point3d getCoordinates(Mat4d transformationMatrix, int iH, int iV, IRvPointQualityFilter filterpointquality) {
        Point3d result = new Point3d();
        if (!getCoordinates(transformationMatrix, iH, iV, filterpointquality, result)) {
            return null;
        }
        return result;
    }

    /**
     * NOPOINT counts as success, in which case result holds (0,0,0) with no transform applied.
     */
    public boolean getCoordinates(Mat4d transformationMatrix, int iH, int iV, IRvPointQualityFilter filterPointQuality,
            Point3d result) {
        DepthBufferPointQuality returnedQuality
                = getQualifiedCoordinates(transformationMatrix, iH, iV, filterPointQuality, result);
        if (returnedQuality != DepthBufferPointQuality.UNDEFINED) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param transformationMatrix applied to the result when non-null and the point is not a zero point.
     * @param iCol use modulo if out of depth buffer range.
     * @param iRow
     * @param pointQualityFilter
     * @param result transformation OUTPUT.
     * @return Returned quality : UNDEFINED if pointQualityFilter does not accept
     * the result-point quality, NOPOINT if the result-point is (0;0;0), otherwise the
     * quality of the pixel.
     */
    public DepthBufferPointQuality getQualifiedCoordinates(
            Mat4d transformationMatrix,
            int iCol, int iRow,
            IRvPointQualityFilter pointQualityFilter, Point3d result) {
        // Guards the modulo below against a zero width.
        int iWidth = getWidth();
        if (iWidth == 0) {
            return DepthBufferPointQuality.UNDEFINED;
        }
        // Only the column is wrapped, for example 4100 % 4096 = 4; the row is used as given.
        DepthBufferPointQuality resultPointQuality = getDepthBufferLocalCoordinates(iCol % iWidth, iRow, pointQualityFilter, result);
        if (resultPointQuality == DepthBufferPointQuality.UNDEFINED) {
            return resultPointQuality;
        }
        // The zero check runs before the transform, so an empty pixel is never moved by the
        // matrix's translation. The filter is asked again whether NOPOINT is acceptable.
        if (isZeroPoint(result)) {
            if (pointQualityFilter != null && !pointQualityFilter.filter(DepthBufferPointQuality.NOPOINT)) {
                return DepthBufferPointQuality.UNDEFINED;
            } else {
                resultPointQuality = DepthBufferPointQuality.NOPOINT;
            }
        } else if (transformationMatrix != null) {
            transformationMatrix.transform(result);
        }

        return resultPointQuality;
    }

    private static boolean isZeroPoint(Point3d result) {
        // Only an exact (0,0,0) counts as empty; distances are not compared with a tolerance.
        if (result.x == 0 && result.y == 0 && result.z == 0) {
            return true;//Point null imaginaire
        }
        return false;
    }

    public List<IRvSpatialIndexingRecord> getNeighbors(
            BufferedImage imageBuffer, int imageMargin,
            int[] gamma_LUT,
            Mat4d matToData,
            double xInDataSys, double yInDataSys, double zInDataSys,
            double neighborhoodRadius, IRvPointQualityFilter pointQualityFilter) {
        // Calcul du cercle de recherche
        Point3d C = new Point3d();
        // The origin transformed by matToData is the eye in data coordinates; with a null matrix
        // the eye is the data origin.
        if (matToData != null) {
            matToData.transform(C);
        }
        // Calcul du plan normal à ce rayon
        Vector3d directionInDataSys = new Vector3d(
                xInDataSys - C.x, yInDataSys - C.y, zInDataSys - C.z);
        directionInDataSys.normalize();
        RvCartesianSystem cartesianInDataSys = new RvCartesianSystem();
        // Makes the eye→target ray the local vertical axis, so the search circle lies in the plane
        // perpendicular to the line of sight and is centred on the target.
        cartesianInDataSys.setVerticalAxis(directionInDataSys, false);
        cartesianInDataSys.setOrigin(xInDataSys, yInDataSys, zInDataSys);


        // Calcul des points P
        // du cercle de recherche
        final int nbSubdiv = 10;
        final double PI = Math.PI;
        List<Point3d> pointsDuCercleDeRecherche = new ArrayList<>();
        List<Point2d> pointsProjDuCercleDeRecherche = new ArrayList<>();
        for (int i = 0; i < nbSubdiv; i++) {
            double theta = 2.0 * PI * i / nbSubdiv;
            double sin = Math.sin(theta);
            double cos = Math.cos(theta);
            // Point P sur le cercle
            double u = neighborhoodRadius * cos;
            double v = neighborhoodRadius * sin;

            Point3d Pcano = new Point3d();// Point P en coordonnées canoniques
            cartesianInDataSys.localToGlobal(u, v, 0, Pcano);
            pointsDuCercleDeRecherche.add(Pcano);
            // The 2D (u, v) copies feed the hull computation, and the 3D copies with the same
            // index become the polygon vertices.
            pointsProjDuCercleDeRecherche.add(new Point2d(u, v));

        }

        // A null hull aborts the search with null.
        List<Integer> convexHull = RvAlgoConvexHull.getConvexHullJarvis_Point2d(pointsProjDuCercleDeRecherche);
        if (convexHull == null) {
            return null;
        }
        List<Point3d> surfaceUtileInDataSys = new ArrayList<>();
        for (Integer index : convexHull) {
            surfaceUtileInDataSys.add(pointsDuCercleDeRecherche.get(index));
        }
        // Runs at full resolution (step 1) with no matrix inversion output or logging.
        List<IRvSpatialIndexingRecord> records = getPointsInsideUtilSurfaceSameProject(
                imageBuffer, imageMargin,
                gamma_LUT,
                matToData, surfaceUtileInDataSys, 1, false, null, pointQualityFilter);
        if (records == null) {
            return null;
        }
        List<IRvSpatialIndexingRecord> recordsRetained = new ArrayList<>();
        // The polygon only bounds the search in pixel space; this loop keeps records strictly
        // closer than the radius to the target, so the kept region is a sphere.
        for (IRvSpatialIndexingRecord record : records) {
            Point3d pt = record.getCoordsD();
            if (RvUtilGeom.distance(xInDataSys, yInDataSys, zInDataSys, pt.x, pt.y, pt.z) < neighborhoodRadius) {
                recordsRetained.add(record);
            }
        }
        return recordsRetained;
    }

    /**
     * Collects the points around the depth-buffer pixel seen in the direction of the point in sight.
     * Does not check that the ray meets the reference plane.
     *
     * @param transformationMatrix
     * @param transformationMatrixInvert
     * @param pointInSightX
     * @param pointInSightY
     * @param pointInSightZ
     * @param searchHalfSize
     * @param sphericalCoordsReceptacle
     * @param deptBufferCoordsReceptacle
     * @param filterpointquality
     * @return the points found around the pixel
     */
    public List<Point3d> getPointsFast(Mat4d transformationMatrix, Mat4d transformationMatrixInvert,
            double pointInSightX, double pointInSightY, double pointInSightZ,
            int searchHalfSize,
            Point2d sphericalCoordsReceptacle, Point2i deptBufferCoordsReceptacle,
            IRvPointQualityFilter filterpointquality) {
        // The eye is the translation column of transformationMatrix. The point in sight must
        // differ from it, otherwise the normalisation divides by zero.
        double dx = pointInSightX - transformationMatrix.m03;
        double dy = pointInSightY - transformationMatrix.m13;
        double dz = pointInSightZ - transformationMatrix.m23;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= length;
        dy /= length;
        dz /= length;
        // Only the upper 3x3 of the inverse matrix is applied, because a direction ignores
        // translation; it is normalised again in case the matrix scales.
        double dx_t = transformationMatrixInvert.m00 * dx + transformationMatrixInvert.m01 * dy + transformationMatrixInvert.m02 * dz;
        double dy_t = transformationMatrixInvert.m10 * dx + transformationMatrixInvert.m11 * dy + transformationMatrixInvert.m12 * dz;
        double dz_t = transformationMatrixInvert.m20 * dx + transformationMatrixInvert.m21 * dy + transformationMatrixInvert.m22 * dz;
        double length_t = Math.sqrt(dx_t * dx_t + dy_t * dy_t + dz_t * dz_t);
        dx_t /= length_t;
        dy_t /= length_t;
        dz_t /= length_t;

        int iWidth = this.getWidth();
        int iHeight = this.getHeight();
        // Fills both receptacles as a side effect, so callers can read the projected angles and
        // pixel after the call.
        RvUtilPano.getPixelCoordinates(dx_t, dy_t, dz_t, iWidth, iHeight, sphericalCoordsReceptacle, deptBufferCoordsReceptacle);

        final int iH0 = deptBufferCoordsReceptacle.x;
        final int iV0 = deptBufferCoordsReceptacle.y;

        // The column start wraps once into range, while the row start is clamped to 0, so near the
        // top row the window is shifted down rather than centred.
        int Hstart = iH0 - searchHalfSize;
        if (Hstart < 0) {
            Hstart += iWidth;
        }
        int Vstart = iV0 - searchHalfSize;
        if (Vstart < 0) {
            Vstart = 0;
        }

        List<Point3d> points = new ArrayList<>();
        // Both loops run inclusive from start to start + 2*s + 1, which is 2s+2 steps: s = 3
        // visits up to 8x8 = 64 pixels. Columns wrap once by subtracting the width; rows at or
        // beyond the height are skipped.
        for (int iH = Hstart; iH <= Hstart + 2 * searchHalfSize + 1; iH++) {
            int iCol = iH;
            if (iCol >= iWidth) {
                iCol -= iWidth;
            }
            for (int iV = Vstart; iV <= Vstart + 2 * searchHalfSize + 1; iV++) {
                int iRow = iV;
                if (iRow < iHeight) {
                    // Pixels rejected by the filter give null and are dropped; NOPOINT pixels that
                    // pass the filter are included as the transformed (0,0,0).
                    Point3d p = this.getCoordinates(transformationMatrix, iCol, iRow, filterpointquality);
                    if (p != null) {
                        points.add(p);
                    }
                }
            }
        }
        return points;
    }

    @Override
    public List<Point3d> getNeighborPoints(Mat4d matDepthToData, Mat4d matDataToDepth,
            Point3d pointInSight, IRvPointQualityFilter filterpointquality) {
        // The receptacles are required by getPointsFast, but their contents are discarded here.
        Point2d sphericalCoordsReceptacle = new Point2d();
        Point2i deptBufferCoordsReceptacle = new Point2i();

        return getPointsFast(matDepthToData, matDataToDepth, pointInSight.x, pointInSight.y, pointInSight.z,
                SEARCH_NEIGHB_HALF_SIZE, sphericalCoordsReceptacle, deptBufferCoordsReceptacle, filterpointquality);
    }

    public List<Point3d> getPoints(
            Mat4d matToData, int iCol, int iRow, IRvPointQualityFilter filterpointquality) {
        return getPoints(matToData, iCol, iRow, SEARCH_NEIGHB_HALF_SIZE, filterpointquality);
    }

    /**
     * Centred square of (2s+1)^2 pixels; each side wraps by one width only, so s must stay below
     * W. Rows outside the image are skipped.
     */
    public List<Point3d> getPoints(Mat4d matToData, int iCol, int iRow, int searchHalfSize, IRvPointQualityFilter filterpointquality) {
        final int W = getWidth();
        final int H = getHeight();
        int col, row;
        List<Point3d> points = new ArrayList<>();
        for (int ic = -searchHalfSize; ic <= searchHalfSize; ic++) {
            col = iCol + ic;
            if (col < 0) {
                col += W;
            }
            if (col >= W) {
                col -= W;
            }
            for (int ir = -searchHalfSize; ir <= searchHalfSize; ir++) {
                row = iRow + ir;
                if (row < 0 || row >= H) {
                    continue;
                }
                Point3d P = getCoordinates(matToData, col, row, filterpointquality);

                if (P == null) {
                    continue;
                }
                points.add(P);
            }
        }
        return points;
    }

    /**
     * Fast method reducing object creation and calculations (address aliasing).
     *
     * @param transformationMatrix
     * @param iCol the x-coord
     * @param iRow the y-coords
     * @param searchHalfSize Positive half-side of search square.
     * @param filterpointquality
     * @param P transformation OUTPUT.
     * @return true if a valid P was found in the search square, false otherwise.
     */
    public boolean getPoint(Mat4d transformationMatrix, int iCol, int iRow,
            int searchHalfSize, IRvPointQualityFilter filterpointquality, Point3d P) {
        // The centre pixel is tried first. After that the square is scanned column by column, and
        // the first accepted pixel ends the search.
        if (getCoordinates(transformationMatrix, iCol, iRow, filterpointquality, P)) {
            return true;
        }
        final int W = getWidth(); // #columns
        final int H = getHeight(); // #rows
        for (int ic = -searchHalfSize; ic <= searchHalfSize; ic++) {
            int col = iCol + ic;
            if (col < 0) {
                col += W;
            }
            if (col >= W) {
                col -= W;
            }
            for (int ir = -searchHalfSize; ir <= searchHalfSize; ir++) {
                int row = iRow + ir;
                if (row < 0 || row >= H) {
                    continue;
                }
                // Skips the centre, which already failed. On a false return, P may have been set
                // to (0,0,0) by an empty pixel whose NOPOINT quality the filter rejected.
                if (row == iRow && col == iCol) {
                    continue;// le mm point que tout à l'heure et qui redonnera donc obligatoirement false.
                }
                if (getCoordinates(transformationMatrix, col, row, filterpointquality, P)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the depth-buffer points lying inside insideTheseVolumes and satisfying the volume condition
     * with outsideTheseVolumes, coloured from imageBuffer when one is given.
     *
     * @param imageBuffer
     * @param imageMargin
     * @param gamma_LUT
     * @param transformationMatrix
     * @param insideTheseVolumes
     * @param outsideTheseVolumes
     * @param searchResolution
     * @param pointQualityFilter
     * @param depthBufferRefProject
     * @return the retained points, or null if insideTheseVolumes is null or empty.
     */
    public List<IRvSpatialIndexingRecord> getPointsInsideGeometry(
            BufferedImage imageBuffer, int imageMargin,
            int[] gamma_LUT,
            Mat4d transformationMatrix,
            List<RegionContainer> insideTheseVolumes,
            List<RegionContainer> outsideTheseVolumes,
            int searchResolution,
            IRvPointQualityFilter pointQualityFilter,
            IRvProject depthBufferRefProject) {

        // A null or empty list returns null, which callers must tell apart from an empty result
        // list.
        if (RvUtil.isNullOrEmpty(insideTheseVolumes)) {
            return null;
        }

        // transformationMatrix is dereferenced here, so it must be non-null even though the
        // extraction helper accepts null.
        Point3d eyeInDepthBufferDataSys = new Point3d(0, 0, 0);
        transformationMatrix.transform(eyeInDepthBufferDataSys);

        List<IRvSpatialIndexingRecord> ptsCandidats = new ArrayList<>();

        // Each volume can belong to another project, so the eye goes through the common system
        // into that volume's data system before its useful surface is computed.
        Point3d eyeInCommonSys = IRvProject.data2Common(eyeInDepthBufferDataSys, depthBufferRefProject);
        for (RegionContainer volume : insideTheseVolumes) {
            // Volumes whose item is not an RvDEItem contribute no candidates, but still take part
            // in the final volume test.
            if (!(volume.getItem() instanceof RvDEItem)) {
                continue;
            }
            RvDEItem item = volume.getItem();

            Point3d eyeItemDataSys = IRvProject.common2Data(eyeInCommonSys, volume.getRelatedProject());
            List<Point3d> utilSurfaceInItemDataSys = item.getUtilSurface(eyeItemDataSys);
            if (utilSurfaceInItemDataSys == null) {
                continue;
            }
            // The surface returns through the common system into the depth buffer project's data
            // system, because the extraction projects it with this buffer's matrix.
            List<Point3d> utilSurfaceInCommonSys
                    = IRvProject.data2Common_Points(utilSurfaceInItemDataSys, volume.getRelatedProject());
            List<Point3d> utilSurfaceInDepthBufferDataSys
                    = IRvProject.common2Data_Points(utilSurfaceInCommonSys, depthBufferRefProject);

            List<IRvSpatialIndexingRecord> ptsCandidatsThisVolume
                    = getPointsInsideUtilSurfaceSameProject(imageBuffer, imageMargin,
                            gamma_LUT,
                            transformationMatrix,
                            utilSurfaceInDepthBufferDataSys, searchResolution, false, null, pointQualityFilter);
            if (RvUtil.isNullOrEmpty(ptsCandidatsThisVolume)) {
                continue;
            }
            ptsCandidats.addAll(ptsCandidatsThisVolume);
        }

        List<IRvSpatialIndexingRecord> ptsRetained = new ArrayList<>();
        // Candidates found through any single volume are kept only if they pass the combined
        // condition over all inside and outside volumes.
        for (IRvSpatialIndexingRecord ptlum : ptsCandidats) {
            if (ptlum.satisfiesVolumeCondition(insideTheseVolumes, outsideTheseVolumes, depthBufferRefProject)) {
                ptsRetained.add(ptlum);
            }
        }
        return ptsRetained;

    }

    /**
     * Projects the given polygon onto the depth buffer, iterates through the depth-buffer pixels inside the
     * projection and returns the matching points, coloured from imageBuffer when one is given.
     *
     * @param imageBuffer
     * @param imageMargin
     * @param gamma_LUT
     * @param matToData
     * @param utilSurfaceInDataSys surface utile définie en coordonnées relatives à dataSys.
     * @param searchResolution step between evaluated pixels. Use 1 for no decimation (full
     * resolution), otherwise 2 for eval 1/2 of source points.
     * @param bSaveAlgoResults prints the projection parameters when true.
     * @param filenameNoExtension
     * @param pointQualityFilter
     * @return the matching points in data coords.
     */
    @Deprecated
    public List<IRvSpatialIndexingRecord> getPointsInsideUtilSurfaceSameProject(
            BufferedImage imageBuffer, int imageMargin,
            int[] gamma_LUT,
            Mat4d matToData,
            List<Point3d> utilSurfaceInDataSys,
            int searchResolution,// 1=keep all, 2=1stepout
            boolean bSaveAlgoResults, String filenameNoExtension,
            IRvPointQualityFilter pointQualityFilter) {

        // The projection helper needs both directions, so the inverse is computed once here; with
        // a null matrix both stay null.
        Mat4d matFromData = null;
        if (matToData != null) {
            matFromData = new Mat4d(matToData);
            matFromData.invert();
        }

        RvConfigurationManager resultMgr
                = RvUtilPano.getPolygonSphericalProjectionParameters(
                        this.getWidth(), this.getHeight(),
                        matToData, matFromData,
                        utilSurfaceInDataSys,
                        bSaveAlgoResults, filenameNoExtension);

        // Row-major mask of maskTotalW x maskTotalH pixels covering the useful rectangle plus a
        // border of maskBorderOffset on each side.
        boolean[] mask = (boolean[]) resultMgr.getConfigurationItem("MASK");
        int maskTotalW = (Integer) resultMgr.getConfigurationItem("MASK TOTAL W");
        int maskTotalH = (Integer) resultMgr.getConfigurationItem("MASK TOTAL H");
        int iUtilWmin = (Integer) resultMgr.getConfigurationItem("MASK INNER ANCHOR W MIN");
        int iUtilHmin = (Integer) resultMgr.getConfigurationItem("MASK INNER ANCHOR H MIN");
        int maskBorderOffset = (Integer) resultMgr.getConfigurationItem("MASK BORDER OFFSET");

        // Useful extent = mask size minus both borders. With total width 50, border 5 and min 100:
        // max is 140, and the loop range 95→145 spans exactly the 50 mask columns.
        int iUtilWmax = iUtilWmin + maskTotalW - 2 * maskBorderOffset;
        int iUtilHmax = iUtilHmin + maskTotalH - 2 * maskBorderOffset;

        // A polygon straddling the seam has a negative left border. Shifting both bounds by the
        // width keeps the columns positive, and the % in getQualifiedCoordinates folds them back:
        // with W = 4096, min 2 and border 5 become 4098 and 4093.
        if (iUtilWmin - maskBorderOffset < 0) {//zone utile à cheval sur le seam du panoramique.
            iUtilWmin += this.getWidth();
            iUtilWmax += this.getWidth();
        }

        int iWmin = iUtilWmin - maskBorderOffset;
        int iHmin = iUtilHmin - maskBorderOffset;

        int iWmax = iUtilWmax + maskBorderOffset;
        int iHmax = iUtilHmax + maskBorderOffset;

        // Diagnostic output to stdout only; it does not change the result.
        if (bSaveAlgoResults) {
            System.out.println("AFTER getPolygonSphericalProjectionParameters :");
            System.out.println("maskTotalW :              " + maskTotalW);
            System.out.println("maskTotalH :              " + maskTotalH);
            System.out.println("maskBorderOffset :        " + maskBorderOffset);
            System.out.println("(iUtilWmin -> iUtilWmax): " + iUtilWmin + " -> " + iUtilWmax);
            System.out.println("(iUtilHmin -> iUtilHmax): " + iUtilHmin + " -> " + iUtilHmax);
            System.out.println("(iWmin -> iWmax)        : " + iWmin + " -> " + iWmax);
            System.out.println("(iHmin -> iHmax)        : " + iHmin + " -> " + iHmax);

            System.out.println("Polygon coordinates in depth buffer :");
            ArrayList<Point2i> sphericalCoords = (ArrayList<Point2i>) resultMgr.getConfigurationItem("DEPTH BUFFER COORDS");
            if (sphericalCoords != null) {
                for (Point2i coord : sphericalCoords) {
                    System.out.println(coord);
                }
            }
        }

        List<IRvSpatialIndexingRecord> ptslum = new ArrayList<>();
        // Reused across pixels to avoid allocation; each accepted point is copied before storage.
        Point3d relativeP = new Point3d();
        Vector3d relativeDirection = new Vector3d();
        // iCol may exceed the width; getQualifiedCoordinates wraps it.
        for (int iCol = iWmin; iCol < iWmax; iCol += searchResolution) {
            for (int iRow = iHmin; iRow < iHmax; iRow += searchResolution) {
                // Mask index is relative to the padded origin (iWmin, iHmin), so it uses the
                // shifted bounds, not the wrapped column.
                if (!mask[(iRow - iHmin) * maskTotalW + iCol - iWmin]) {
                    continue;
                }
                // Rows outside the image are skipped after the mask test, because
                // getQualifiedCoordinates does not check rows.
                if (iRow < 0 || iRow >= this.getHeight()) {
                    continue;
                }
                // Read with no matrix so the motor-local direction can sample the panoramic colour
                // before the point moves into data coordinates.
                if (!this.getCoordinates(null, iCol, iRow, pointQualityFilter, relativeP)) {
                    continue;
                }
                int rgb = 0;
                // Without an image, every point gets rgb 0.
                if (imageBuffer != null) {
                    relativeDirection.set(relativeP);
                    relativeDirection.normalize();
                    Color col = RvUtilPano.getPanoramicImageColor_local(relativeDirection, imageBuffer, imageMargin, gamma_LUT);
                    rgb = col.getRGB();
                }

                // Copied because relativeP is overwritten on the next pixel.
                Point3d P = new Point3d(relativeP);
                if (matToData != null) {
                    matToData.transform(P);
                }

                IRvMutableSpatialIndexingRecord.ColoredCoord3D pt = new IRvMutableSpatialIndexingRecord.ColoredCoord3D();
                pt.setCoord(P);
                pt.setColorRGB(rgb);
                ptslum.add(pt);
            }
        }
        return ptslum;
    }

    public double getCentricLocal(
            final int W, final int H, int srcCol, int srcRow,
            Point3d CentricLocal) {
        // Recherche du point central
        // correspondant au rayon : premier pixel avec profondeur dans la fenêtre 3x3
        double centricDepth = 0;
        // These two offsets are recorded when the depth is found but are not part of the return
        // value.
        int centricDepthRowOffset = Integer.MAX_VALUE;
        int centricDepthColOffset = Integer.MAX_VALUE;
        boolean bFoundCentric = false;
        // The window runs from the source pixel to +2 in each direction, so it is not centred on
        // it. The scan goes column by column, and the first non-zero depth wins.
        for (int kc = 0; kc < 3; kc++) {
            for (int kr = 0; kr < 3; kr++) {
                int col = srcCol + kc;
                if (col < 0) {
                    col += W;
                }
                if (col >= W) {
                    col -= W;
                }
                int row = srcRow + kr;
                if (row < 0 || row >= H) {
                    continue;
                }
                // Returns 0 for empty and out-of-range pixels alike, so both are skipped.
                centricDepth = this.getDepth(col, row);
                if (centricDepth == 0) {
                    continue;
                }
                centricDepthRowOffset = kr;
                centricDepthColOffset = kc;
                bFoundCentric = true;
                // If the STANDARD filter rejects the pixel, CentricLocal is left unchanged while
                // the non-zero depth is still returned. When nothing is found the method returns
                // 0.
                this.getCoordinates(null, col, row, DepthBufferPointQuality.STANDARD, CentricLocal);
                break;//for kr
            }
            if (bFoundCentric) {
                break;
            }
        }
        return centricDepth;
    }

    /**
     * Scans a (2c+1)x(2r+1) rectangle around the source pixel and keeps pixels whose depth is
     * within dmaxDepthAllowed of centricDepth. For example, with 10.0 and 0.5, a depth of 10.4 is
     * kept and 10.6 is dropped.
     */
    public List<Point3d> getLocalPoints(
            final int W, final int H,
            final int srcCol, final int srcRow,
            final int searchHalfSizeInDepthBuffer_nbCols, final int searchHalfSizeInDepthBuffer_nbRows,
            final double centricDepth,
            final double dmaxDepthAllowed) {
        // Construction du disque local
        // par voisinage depuis le point central
        // permet de récupérer un nuage de points local
        List<Point3d> lesPointsLocaux = new ArrayList<>();
        int searchHalfSizeInDepthBuffer_nbRows_thisDepth
                = searchHalfSizeInDepthBuffer_nbRows;
        int searchHalfSizeInDepthBuffer_nbCols_thisDepth
                = searchHalfSizeInDepthBuffer_nbCols;
        int searchRow, searchCol;
        for (int ic = -searchHalfSizeInDepthBuffer_nbCols_thisDepth; ic <= searchHalfSizeInDepthBuffer_nbCols_thisDepth; ic++) {
            searchCol = srcCol + ic;
            // Wrapping uses the W and H passed in, so they must match this buffer's dimensions.
            if (searchCol < 0) {
                searchCol += W;
            }
            if (searchCol >= W) {
                searchCol -= W;
            }
            for (int ir = -searchHalfSizeInDepthBuffer_nbRows_thisDepth; ir <= searchHalfSizeInDepthBuffer_nbRows_thisDepth; ir++) {
                searchRow = srcRow + ir;
                if (searchRow < 0 || searchRow >= H) {
                    continue;
                }
                double depth = this.getDepth(searchCol, searchRow);
                if (depth == 0) {
                    continue;
                }
                // The comparison is strict. An accepted pixel that the STANDARD filter rejects
                // adds a null entry, because getCoordinates returns null for it.
                if (Math.abs(depth - centricDepth) < dmaxDepthAllowed) {
                    lesPointsLocaux.add(getCoordinates(null, searchCol, searchRow, DepthBufferPointQuality.STANDARD));
                }
            }
        }
        return lesPointsLocaux;
    }

    public static RvDepthBufferPano createSameSizeDepth(BufferedImage img) {
        // The copy keeps the given image's type and size; the depth buffer uses the default
        // format, not one derived from the image.
        BufferedImage imgClone = RvUtilImage.getSameSizedImage(img, true, img.getType());
        return RvDepthBufferPano.create(
                imgClone,
                defaultDepthBufferFormat
        );
    }

    public static BufferedImage flattenDepths(RvDepthBufferPano imgBase, RvDepthBufferPano imgPatch) {
        // The quality lookup comes from the base buffer's version, and the patch is assumed to use
        // the same encoding.
        RvDepthBuffer.DepthBufferVersion version = imgBase.version();
        DepthBufferPointQuality[] lut = DepthBufferPointQuality.getLookupTable(version);
        return flattenImage(RvLocator.ImageMode.DEPTH, imgBase.getData(), imgPatch.getData(), lut);
    }

    public static BufferedImage flattenImage(
            RvLocator.ImageMode mode, BufferedImage imgBase, BufferedImage imgPatch,
            DepthBufferPointQuality[] lut) {
        // Only assigned in DEPTH mode; the other modes write through setRGB.
        DataBufferInt buffSub = null;
        // Any failed precondition logs an error and returns null: null input, a patch not backed
        // by ints, a non-int result in DEPTH mode, or mismatched sizes.
        if (imgBase == null || imgPatch == null) {
            Rvlog.logger.error("flattenImage had null input image.");
            return null;
        }
        // Work is done on a copy, so the base image stays unchanged.
        BufferedImage result = RvUtilImage.clone(imgBase);

        DataBufferInt buffPatch;
        DataBuffer dataBuffer;
        // The patch must be int-backed so raw elements can be read without colour-model
        // conversion.
        if ((dataBuffer = imgPatch.getRaster().getDataBuffer()) instanceof DataBufferInt) {
            buffPatch = (DataBufferInt) dataBuffer;
        } else {
            Rvlog.logger.error("flattenImage patch is NOT in INT format.");
            return null;
        }

        if (mode == RvLocator.ImageMode.DEPTH) {
            DataBuffer dataBufferSub;
            if ((dataBufferSub = result.getRaster().getDataBuffer()) instanceof DataBufferInt) {
                DataBufferInt buffSubInt = (DataBufferInt) dataBufferSub;
                buffSub = buffSubInt;
            } else {
                Rvlog.logger.error("flattenImage DEPTH substrate is NOT in INT format.");
                return null;
            }
        }
        Dimension iSrcSize = RvUtilImage.getImageDimensions(imgPatch);
        if (imgBase.getWidth() != iSrcSize.width || imgBase.getHeight() != iSrcSize.height) {
            Rvlog.logger.error("flattenImage requires both to be the same size.");
            return null;
        }

        for (int j = 0; j < iSrcSize.height; ++j) {
            int lineStart = j * iSrcSize.width;
            for (int i = 0; i < iSrcSize.width; ++i) {

                // Linear index into the int buffers, row-major with the image width as row length.
                int index = lineStart + i;
                int iARGB = buffPatch.getElem(index);
                int alphaPatch = RvUtilImage.getChannel(iARGB, RvUtilImage.CHANNEL.ALPHA);

                IRvPointQualityFilter qualityFilter = DepthBufferPointQuality.demoFilterPointQuality;
                // A patch pixel is copied when it is non-zero and either no table is given or its
                // alpha quality passes the demo filter; with a null table, every non-zero patch
                // pixel wins.
                boolean bOverwrite
                        = iARGB != 0
                        && (lut == null
                        || qualityFilter.filter(lut[alphaPatch]));
                if (bOverwrite) {
                    // DEPTH copies the raw int so the encoded distance bits survive; COLOR and
                    // GRAY go through setRGB. Any other mode writes nothing.
                    switch (mode) {
                        case COLOR:
                        case GRAY:
                            result.setRGB(i, j, iARGB);
                            break;
                        case DEPTH:
                            buffSub.setElem(index, iARGB);
                            break;
                    }
                }
            }
        }
        return result;
    }

    @Nullable
    public static BufferedImage convert(@Nullable BufferedImage img) {
        if (img == null) {
            return null;
        }
        // Images not already in the OpenCL-friendly format are converted to ARGB; otherwise the
        // same instance is returned.
        if (!RvUtilImage.isOpenCLFormat(img)) {
            return RvUtilImage.convertToARGB(img);
        }
        return img; //already OCL friendly.
    }

    public boolean isOpenCL() {
        return RvUtilImage.isOpenCLFormat(getData());
    }

    /**
     * Subclass that forces the writable flag on, whatever the flag of the buffer it wraps.
     */
    public static class Writable extends RvDepthBufferPano {
        //--------------------------------------------------------------------------
        // I/O

        public Writable(@NotNull BufferedImage data, @NotNull DepthBufferVersion version) {
            // Builds through create() and then the copy constructor, so the image is shared, not
            // copied.
            this(RvDepthBufferPano.create(data, version));
        }

        public Writable(@NotNull RvDepthBufferPano db) {
            super(db);
            this.m_isWritable = true;
        }
    }
}
