package pov.panoramic;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.project.RvProject;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import converter.e57.E57Converter;

import demolition.RvClippingManager;
import demolition.RvDemoManager;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import io.files.E57Reader;
import io.project.IRvProject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import notifications.IRvNotifProgress;

import pov.LocImageType;
import pov.LocatorHelper;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvLocatorResourcePack;

import properties.IProperty;

import resource.CacheOperation;
import resource.IOwner;
import resource.ISource;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.LegacyLocSource;
import resource.MSLSource;
import resource.Resource;
import resource.ResourceManager;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import resource.RvUtilDepthBufferPano;
import resource.StreamResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvUtilFile;
import util.debug.StopWatch;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.picking.RvDepthPixel;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

public class RvPanoResourcePack
        extends RvLocatorResourcePack {

    // cached mip-map type used to test the availability of UHD high resolution color
    private static final LocImageType MIP_MAP = LocImageType.HIGH_RES_COLOR.setDim(CanvasDimensions.MIPMAP_MULTI).mipMap(0, 0); //$NON-NLS-1$
    /**
     * Types used by the size queries whenever they are given no types.
     */
    private static final LocImageType[] DEFAULT_LOC_TYPES = new LocImageType[] {
            LocImageType.Z_RES_DEPTH,
            LocImageType.Z_RES_COLOR,
            LocImageType.Z_RES_COLOR_MASK,
    };

    public Path getPathUserLocRoot(IRvProject relatedProject, Path subDir) {
        return RvUtilFile.getPath(IRvProject.getProjectPathDE(relatedProject), subDir.toString(), getLocatorName());
    }

    public static final ImageFileExt EXT_DEFAULT = ImageFileExt.JPG;
    static final boolean[] BOOL_LIST = { false, true };
    /*************************** format *************************************/
    public static final int UHD_IMAGE_BLOCK_SIZE = 1024;
    public static final String SUB_DIR_NAME = "PROTO";
    public static final int SQUARE_SIZE = 512;
    public static final boolean CHECK_LARGE = true;

    public RvPanoResourcePack(@NotNull RvLocator loc, @Nullable Path pathRes, boolean bReadOnly) {
        super(loc, pathRes, bReadOnly);
    }

    public RvPanoResourcePack(@NotNull RvLocator loc, @Nullable Path pathRes) {
        this(loc, pathRes, true);
    }

    /************************** *
     * transition from legacy to the RvLocator class
     */
    @Override
    public void overwriteFrom(RvLocatorResourcePack sourceSuper) {
        super.overwriteFrom(sourceSuper);
        if (sourceSuper instanceof RvPanoResourcePack source) {
            m_locator = source.m_locator;
        }
    }

    @Deprecated
    public Path getExistingImagePath(LocImageType sImageType) {
        // NOTE: this machinery is designed to return a file, not a folder, so it returns null if backed by a pack.
        var res = getResource(sImageType, CacheOperation.NONE);
        return res.getFilePath();
    }

    /***************************************************************************
     * helpers to create all the Source implementations
     * @deprecated dedicated to new :ISource implementations
     */
    @Override
    @Deprecated
    @Nullable
    protected ISource<LocImageType> createSource(@Nullable Path pathRes) {
        // figure out look for UHD vs multichunks:
        Path pathMSL = null;
        // An existing regular file at pathRes is taken as the MSL pack itself. Otherwise a
        // converted locator looks for its first MSL under pathRes.
        if (pathRes != null && pathRes.toFile().isFile()) {
            pathMSL = pathRes;
        } else if (! m_locator.statusIs(RvLocator.PublicationStatus.UNCONVERTED)) {
            pathMSL = m_locator.getPathToFirstMSL(pathRes);
        }
        if (pathMSL != null) {
            return MSLSource.createAndRead(pathMSL, this);
        }

        // Fallback to per-file legacy slices. A null pathRes uses the locator's slice path only
        // for a converted locator with a valid ID.
        Path pathIMG = pathRes;
        if (pathIMG == null && ! m_locator.statusIs(RvLocator.PublicationStatus.UNCONVERTED) && m_locator.hasValidID()) {
            pathIMG = m_locator.pathImageSlices();
        }
        if (pathIMG != null) {
            return new LegacyLocSource(this, pathIMG);
        }
        return NULL_SOURCE;
    }

    @Override
    public void onDataChange(Object img, Resource<? extends Object> res) {
    }

    /**
     * @return the toggle that indicates the Pack wants to keep the image.
     */
    @Override
    public boolean stillNeedsData(Resource<? extends Object> resource) {
        // Resources are kept while the locator has any owner, whatever the resource.
        return getLocator().hasOwners();
    }

    public ImageResource getResource(@NotNull ImageDescriptor desc) {
        return m_manager.getImage(desc, this);
    }

    /***************************************************************************
     * Resources lookup
     */

    @NotNull
    public ImageResource getResource(@Nullable LocImageType type) {
        return getResource(type, CacheOperation.NONE);
    }

    // centralised lookup point
    @NotNull
    public ImageResource getResource(@Nullable LocImageType type, @Nullable CacheOperation cacheMode) {
        return getResource(createDescriptor(type), cacheMode);
    }

    @NotNull
    public ImageResource getResource(@Nullable ImageDescriptor desc, @Nullable CacheOperation cacheMode) {
        if (desc == null) {
            Rvlog.logger.error("Error: getResource LocImageType=null");
            return ImageResource.GetError();
        }

        ImageResource res = m_manager.getImage(desc, this);
        cacheResource(cacheMode, res);
        return res;
    }

    @NotNull
    protected ImageResource getResource(CacheOperation cacheMode, RvLocator.ImageMode mode, CanvasDimensions dim, boolean bMask, boolean bPatch) {
        return getResource(new LocImageType(mode, dim, bMask, bPatch), cacheMode);
    }

    @Deprecated
    @Nullable
    protected ImageDescriptor createDescriptor(@Nullable LocImageType locImageType) {
        return RvUtil.defaultIfNull(describe(locImageType), ImageDescriptor::create, null);
    }

    protected boolean freeResource(LocImageType type) {
        // FREE and then FLUSH drop both the cached data and the cached existence state before this
        // pack releases its ownership.
        ImageResource res = getResource(type);
        cacheResource(CacheOperation.FREE, res);
        cacheResource(CacheOperation.FLUSH, res);
        res.freeFrom(this);
        return true;
    }

    /**
     * removes the data associated to a resource towards tis file source.
     * When applicable the newly created image is not created (since it is directly associated to a file locator source). The file path can still be used to regenerate data.
     * since no data is associated, this operation can only be 'undo'ed by regenerated the associated data (via 'getData()')
     */
    @Nullable
    public ImageResource removeResourceData(@Nullable LocImageType locImageType) {
        if (locImageType == null) {
            return null;
        }
        var desImgDisk = createDescriptor(locImageType);
        var res = getResource(desImgDisk);
        m_manager.injectData(null, res);
        return res;
    }

    protected ImageResource saveResource(@NotNull LocImageType locImageType, @Nullable BufferedImage img, @Nullable ImageFileExt ext) {
        return saveResource(locImageType, img, ext, true);
    }

    /**
     * @param locImageType: the type of image to save to
     * @param img: the image to write
     * @param ext: a valid format
     * @return the destination resource. its data will be set as flushed when the image could be written
     */
    @Nullable
    protected ImageResource saveResource(@NotNull LocImageType locImageType, @Nullable BufferedImage img, @Nullable ImageFileExt ext, boolean bCache) {
        ImageDescriptor desImgDisk = createDescriptor(locImageType);
        ImageResource resDest = getResource(desImgDisk);

        // When the write fails, the resource is still returned, but it is neither flushed nor
        // marked as existing.
        if (!saveImageOnly(locImageType, img, ext)) {
            return resDest;
        }

        if (bCache) {
            // With bCache the written image stays in memory. Otherwise only the flush is recorded
            // and the data must be reloaded from disk.
            resDest.flush(img);
        } else {
            resDest.flush(null);
        }

        resDest.exists(true);

        return resDest;
    }

    protected boolean saveImageOnly(@NotNull LocImageType locImageType, @Nullable BufferedImage img, @NotNull ImageFileExt ext) {
        Objects.requireNonNull(locImageType, "saveResource requires a locImageType");
        Objects.requireNonNull(ext, "saveResource requires an extension");
        if (isReadOnly()) {
            Rvlog.logger.error("Saving resources to a read-only pack!");
            return false;
        }
        if (img == null) {
            Rvlog.logger.warn("saveResource cannot destroy the image (yet)."); // TODO make it destructive, unmap the file, etc..
            return false;
        }

        Path pathImg = generateImagePath(locImageType, ext);
        if (!RvUtilImage.saveImage(img, pathImg)) {
            return false;
        }

        return true;
    }

    public Path generateImagePath(@NotNull LocImageType locImageType, @NotNull ImageFileExt ext) {
        String fileName = getParams().generateImageFileName(locImageType, ext);
        // Packed locators write into the MSL source's output image folder. Otherwise they write
        // next to the pack path.
        if (isPacked()) {
            return getOrCreateSourceMSL().getPathLocOutImg().resolve(fileName);
        } else {
            return getPath().resolve(fileName);
        }
    }

    private boolean cacheResource(CacheOperation cacheMode, @Nullable ImageResource res) {
        if (res == null) {
            return false;
        }
        res.applyOperation(cacheMode, this);
        return true;
    }

    /**
     * Note: this method should not be doing any IO depending on the type. It is best to do actual IO (test file existance) in a central point.
     */
    public boolean isImageReady(LocImageType type, boolean highres) {
        return isTypeReady(type.setDim(highres ? CanvasDimensions.ORIG : CanvasDimensions.Z));
    }

    @Override
    public boolean isTypeReady(LocImageType type) {
        ImageResource res = getResource(type, CacheOperation.NONE);
        if (res != null && res.isReady()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean typeIsAvailable(@Nullable LocImageType type) {
        return getResource(type).isAvailable();
    }

    // This is a scary method that does too big a workload
    @Deprecated
    @Nullable
    private ImageResource reloadIfMissing(@Nullable ImageResource res, @NotNull LocImageType imageType) {
        // Only resources reported missing take the slow path. A re-test that finds the file
        // returns at once.
        if (res != null && !res.exists()) {
            res.flush(); // force re-test if the url has a valid image
            if (res.exists()) {
                return res;
            }

            // the image is not 'available', so we assume that it was just saved, or moved,
            // but was not properly write-flushed, or was wiped from cache

            // since in that case we need safety over speed, we somewhat brutally nuke the file
            Rvlog.logger.debug("Had to reload a quantum file {}", res);

            // let it know that it should consider this might have changed on disk:
            getResource(imageType, CacheOperation.FLUSH);

            // A mip-map tile is cached through its parent, so the original-size image must be
            // flushed as well or the stale parent would be served again.
            if (imageType.isMipMapSub()) {
                // also signals the cache that its parent needs to be reloaded
                imageType = imageType.setDim(CanvasDimensions.ORIG);
                getResource(imageType, CacheOperation.FLUSH);
            }
            // a file exists, the cache failed to reload it, or it wasn't made ready before
            return getResource(imageType, CacheOperation.PRELOAD);
        }
        return res;
    }

    /*************************** getters *************************************/
    @Override
    @NotNull
    public PanoLocParams getParams() {
        return getLocator().getParams();
    }

    public List<String> getPossibleTextureBlockPrefixes(LocImageType imageType, String sMode, String acquisitionKey) {
        ArrayList<String> possiblePrefixes = new ArrayList<>();
        String imagePrefix = getParams().getImageSlicePrefix();
        if (imageType.getCanvasDim() == CanvasDimensions.ORIG) {
            if (imageType.isMask()) {
                possiblePrefixes.add(getLocImageDir(acquisitionKey) + imagePrefix + " - MSK "); //$NON-NLS-1$
            } else if (imageType.getMode() == RvLocator.ImageMode.GRAY) {
                possiblePrefixes.add(getLocImageDir(acquisitionKey) + imagePrefix + "_gray "); //$NON-NLS-1$
            } else {
                possiblePrefixes.add(getLocImageDir(acquisitionKey) + imagePrefix + " "); //$NON-NLS-1$
            }
        } else {
            if (imageType.isMask()) {
                possiblePrefixes.add(getLocImageDir(acquisitionKey) + imagePrefix + " - MSK Z2  "); //$NON-NLS-1$
                possiblePrefixes.add(getLocImageDir(acquisitionKey) + imagePrefix + " - MSK Z2   "); //$NON-NLS-1$
            } else if (imageType.getMode() == RvLocator.ImageMode.GRAY) {
                possiblePrefixes.add(getLocImageDir(acquisitionKey) + imagePrefix + "_gray Z2  "); //$NON-NLS-1$
                possiblePrefixes.add(getLocImageDir(acquisitionKey) + imagePrefix + "_gray Z2   "); //$NON-NLS-1$
            } else {
                possiblePrefixes.add(getLocImageDir(acquisitionKey) + imagePrefix + " Z2 "); //$NON-NLS-1$
                possiblePrefixes.add(getLocImageDir(acquisitionKey) + imagePrefix + " Z2  "); //$NON-NLS-1$
            }
        }
        return possiblePrefixes;
    }

    /*************************** resource io *************************************/

    @Override
    public void applyAll(CacheOperation operation) {
        // Patch resources live in the user folder, so they are touched only while an app state
        // exists.
        boolean userFolderKnown = RvAppState.getCurrent() != null;
        walkResources(locImageType -> {
            if (!locImageType.isPatch()) {
                getResource(locImageType, operation);
            } else if (userFolderKnown) {
                getResource(locImageType, operation);
            }
            return true;
        });
    }

    @Override
    public void applyOperation(CacheOperation operation, LocImageType... types) {
        // An empty list is only logged. The loop below then does nothing, and a null array would
        // throw there.
        if (RvUtil.isNullOrEmpty(types)) {
            Rvlog.logger.warn("No types specified in cache operation!"); //$NON-NLS-1$
        }
        for (LocImageType type : types) {
            getResource(type, operation);
        }
    }

    /**
     * removes all resources from memory cache
     */
    @Override
    public void freeAll() {
        // we never want to nuke the files, but we want to nuke the cache where
        // this locator file was used, so we need to re-test resources existance
        boolean userFolderKnown = RvAppState.getCurrent() != null;
        // Nothing is freed when the locator has no related project.
        if (getLocator().getRelatedProject() == null) {
            return; // might happen when the locator was not added to the project, but the project is still open;
        }
        walkResources(locImageType -> {
            // Patch entries are freed only when the user folder is known.
            if (!locImageType.isPatch() || userFolderKnown) {
                freeResource(locImageType);
            }
            return true;
        });
    }

    /**
     * typeDB: the type of image to look for
     * @return the type of the patched image if it exists, NULL otherwise
     */
    @Nullable
    public LocImageType getPatchIfExists(@NotNull LocImageType typeDB) {
        LocImageType typePatch = typeDB.setPatch(true);

        if (typeIsAvailable(typePatch)) {
            return typePatch;
        }

        return null;
    }

    @Nullable
    public RvDepthBufferPano getPatchDB(boolean bBlocking, @NotNull LocImageType typeDB) {
        return getDepthBuffer(getPatchIfExists(typeDB), this, bBlocking);
    }

    @Deprecated
    public Path getDepthBufferPath(String acquisitionKey, RvLocator.ImageFormat format, CanvasDimensions dim) {
        if (format != RvLocator.ImageFormat.DEPTH) {
            Rvlog.logger.error("ERROR: RvLocator only supports DEPTH type is supported currently, not " + format + ". Add the format to the ImageMode enum.");
        }
        LocImageType type = new LocImageType(RvLocator.ImageMode.DEPTH, dim, false, false);
        return getParams().generateImagePathLegacy(type, ImageFileExt.PNG, true, acquisitionKey);
    }

    /**
     * @param type (DEPTH) the type of the image desired
     * @return return the resource ASSOCIATED to the type, but doesn't do IO of any type
     */
    @Nullable
    public ImageResource getDepthBufferRes(@NotNull LocImageType type) {
        if (type.getMode() != RvLocator.ImageMode.DEPTH) {
            Rvlog.logger.error("getDepthBufferRes requires a DEPTH type: " + type);
            return null;
        }

        ImageDescriptor desDB = describeCheckLarge(type, type.getModeRes());
        return getResource(desDB);
    }

    /**
     * If the owner is provided it is REQUIRED to make sure that the owner is removed from the res via
     * res.addOwner(owner);
     * res = getDepthBufferRes(type);
     * res.reemoveOwner(owner)
     */
    @Nullable
    public RvDepthBufferPano getDepthBuffer(@Nullable LocImageType type, @Nullable IOwner<? super BufferedImage> owner, boolean bBlocking) {
        return getDepthBuffer(type, owner, bBlocking, false);
    }

    @Nullable
    public RvDepthBufferPano getDepthBuffer(@Nullable LocImageType type, @Nullable IOwner<? super BufferedImage> owner, boolean bBlocking, boolean bOCL) {
        BufferedImage img = null;
        if (type != null) {
            StopWatch sw = new StopWatch();
            ImageResource imageResource = getDepthBufferRes(type);
            // In non-blocking mode the stopwatch reports calls that take longer than 5 ms.
            if (!bBlocking) {
                sw.reset("Slow getDepthBuffer", 5L);
            }
            // An owner added here stays registered. The caller must remove it from the resource
            // returned by getDepthBufferRes.
            if (owner != null) {
                imageResource.addOwner(owner);
            }

            if (bBlocking) {
                img = imageResource.tryToLoadNow();
            } else {
                img = imageResource.getIfReady();
                if (img == null) {
                    // load it ASAP
                    imageResource.loadAsync(); // if already loading, will default to NOP
                }
            }

            // For OpenCL, a converted image replaces the cached data so later calls skip the
            // conversion.
            if (bOCL && img != null && !RvUtilImage.isOpenCLFormat(img)) {
                img = RvDepthBufferPano.convert(img);
                this.m_manager.injectData(img, imageResource);
            }
        }
        return RvDepthBufferPano.create(img, getParams().getDepthBufferFormat());
    }

    /**
     * @param type (DEPTH) the type of the image desired
     */
    @Nullable
    public RvDepthBufferPano getDepthBufferNow(LocImageType type) {
        return getDepthBuffer(type, null, true);
    }

    @Nullable
    protected ImageResource getResDB(@NotNull LocImageType type, boolean bPreload) {
        if (type.getMode() != RvLocator.ImageMode.DEPTH) {
            Rvlog.logger.error("Type is not a depth buffer: " + type);
            return null;
        }
        return getResource(type, bPreload ? CacheOperation.PRELOAD : CacheOperation.NONE);
    }

    @Nullable
    public LocImageType getBestTypeDB() {
        CanvasDimensions dim = RvDemoManager.getInstance().demoSizeLimit();
        if (dim == null) {
            return null;
        }
        return dim == CanvasDimensions.ORIG ? LocImageType.HIGH_RES_DEPTH : LocImageType.Z_RES_DEPTH;
    }

    public BufferedImage getImageNow(LocImageType locImageType) {
        var des = describeCheckLarge(locImageType);
        ImageResource imageResource = getResource(des);
        return imageResource.addOwner(this).tryToLoadNow();
    }

    @Nullable
    public RvDepthBufferPano getBestDepthBufferNow(boolean bReadyOnly) {
        ImageResource res = getBestDepthBufferRes(bReadyOnly);
        if (res == null) {
            return null;
        }
        BufferedImage img = res.addOwner(this).tryToLoadNow();
        return RvDepthBufferPano.create(img, getParams().getDepthBufferFormat());
    }

    @Nullable
    private ImageResource getBestDepthBufferRes(boolean bReadyOnly) {
        // Ordered from highest to lowest resolution; the first one that exists, and is ready when
        // required, wins.
        ImageResource[] resources = new ImageResource[] {
                getDepthBufferRes(LocImageType.HIGH_RES_DEPTH),
                getDepthBufferRes(LocImageType.Z_RES_DEPTH),
                getDepthBufferRes(LocImageType.Z2_RES_DEPTH),
        };
        return getFirstResource(bReadyOnly, resources);
    }

    public BufferedImage tryGetBestImage() {
        ImageResource ret = tryGetBestImageRes(false);
        return ret == null ? null : ret.addOwner(this).tryToLoadNow();
    }

    public ImageResource tryGetBestImageRes(boolean bReadyOnly) {
        ImageResource[] resources = new ImageResource[] {
                getResource(LocImageType.HIGH_RES_COLOR, CacheOperation.NONE),
                getResource(LocImageType.HIGH_RES_BW, CacheOperation.NONE),
                getResource(LocImageType.Z_RES_COLOR, CacheOperation.NONE),
                getResource(LocImageType.Z_RES_BW, CacheOperation.NONE),
        };
        return getFirstResource(bReadyOnly, resources);
    }

    /**
     * @param bReadyOnly : won't return a resource unless it is 'Ready()'
     */
    public ImageResource getFirstResource(boolean bReadyOnly, LocImageType... types) {
        ImageResource[] resources = new ImageResource[types.length];
        for (int i = 0; i < types.length; i++) {
            resources[i] = getResource(types[i], CacheOperation.NONE);
        }
        return getFirstResource(bReadyOnly, resources);
    }

    @Nullable
    public LocImageType getFirstResourceType(boolean bReadyOnly, LocImageType... types) {
        for (LocImageType type : types) {
            ImageResource res = getResource(type, CacheOperation.NONE);
            // Same selection rule as getFirstResource, but returns the type instead and logs
            // nothing when no type matches.
            if (res.exists() && (!bReadyOnly || res.isReady())) {
                return type;
            }
        }
        return null;
    }

    @Nullable
    private ImageResource getFirstResource(boolean bReadyOnly, ImageResource... resources) {
        if (resources == null) {
            return null;
        }
        for (int i = 0; i < resources.length; i++) {
            ImageResource res = resources[i];
            // Returns the first resource that exists, and is also ready when bReadyOnly is set. If
            // none qualifies, every candidate is logged and null is returned.
            if (res.exists() && (!bReadyOnly || res.isReady())) {
                return res;
            }
        }

        final StringBuilder strError = new StringBuilder("None of the following locator resources exist:\n"); //$NON-NLS-1$
        for (ImageResource res : resources) {
            strError.append("\t" + res + "\n"); //$NON-NLS-1$
        }
        Rvlog.logger.error(strError);
        return null;
    }

    /**
     * returns true of the related source exist at the time of the call
     */
    public boolean existsOnDiskNow(LocImageType typeImage) {
        ImageResource res = getResource(typeImage);
        Path path = res.getFilePath();
        // A file on disk answers immediately. Otherwise a flush re-tests the backing, which also
        // covers pack-backed resources without a file path.
        if (path != null && path.toFile().exists()) {
            return true;
        }
        res.flush(false);
        return res.exists();
    }

    /**
     * Yup, that's a dangerous un-tested method.
     */
    public void freeAllResources() {
        for (RvLocator.ImageMode mode : RvLocator.ImageMode.values()) {
            for (CanvasDimensions dim : CanvasDimensions.values()) {
                for (boolean bMask : new boolean[] { true, false }) {
                    LocImageType type = new LocImageType(mode, dim, bMask, true);
                    freeResource(type);
                }
            }
        }
    }

    /**
     * @param db: a non-null buffer ot convert to
     * @param typeDest: a non-null valid resource that exists
     */
    // TODO fix this so that it doesn't escape it's memory allocation.
    public RvDepthBufferPano resizeToType(RvDepthBufferPano db, LocImageType typeDest) {
        var res = getResource(typeDest); // will prepare image but not do IO
        return RvDepthBufferPano.getResizedDepthBuffer(db, res.getWidth(), false);
    }

    /**
     * @param img: a non-null buffer to convert to
     * @param typeDest: a non-null valid resource that exists
     * @param orderInterp: interpolation ordre for the resize
     */
    public BufferedImage resizeToType(BufferedImage img, LocImageType typeDest, int orderInterp) {
        ImageResource res = null;
        try {
            res = getResource(typeDest); // will prepare image but not do IO
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
        if (res != null && res.exists()) {
            return RvUtilImage.getResizedImage(img, res.getWidth(), res.getHeight(), 0D, img.getType(), false, orderInterp);
        }
        Rvlog.logger.error("Cannot resize to size of non-existing image: " + typeDest + " : " + res);
        return null;
    }

    /**
     * @param typeDest: a non-null valid resource that exists
     */
    public BufferedImage resizeToType(BufferedImage img, LocImageType typeDest) {
        // 3 is the default interpolation order passed to the resize.
        return resizeToType(img, typeDest, 3);
    }

    /**
     * Walks every combination of mode, dimension, mask and patch, and stops as soon as the callback returns false.
     */
    @Override
    public boolean walkResources(Predicate<LocImageType> cb) {
        for (RvLocator.ImageMode mode : RvLocator.ImageMode.values()) {
            for (CanvasDimensions dim : CanvasDimensions.values()) {
                for (boolean bMask : BOOL_LIST) {
                    for (boolean bPatch : BOOL_LIST) {
                        final LocImageType locImageType = new LocImageType(mode, dim, bMask, bPatch);
                        if (!cb.test(locImageType)) {
                            return false;
                        }
                    }
                }
            }
        }
        // we walked all without an early return
        return true;
    }

    public Path getLocImageDir(boolean bAbsolute, String acquisitionKey) {
        return imagePathBasePrefix(bAbsolute ? getPath() : null);
    }

    public Path getLocImageDir(String acquisitionKey) {
        return imagePathBasePrefix(getPath());
    }

    public static Path imagePathBasePrefix(Path rootDirectory) {
        return rootDirectory == null ? RvUtilFile.PATH_EMPTY : rootDirectory;
    }

    /**
     * @param iLat: row # of UHD texture to generate
     * @param iLong: column # of UHD texture to generate
     * @return a full PATH with an extension, but no suffix.
     */
    @Deprecated
    public static Path getTextureBlockFilename(int iLat, int iLong, Path rootDirectory, String acquisitionKey, String imageDirectory, String imagePrefix,
            LocImageType imageType) {
        Path path = imagePathBasePrefix(rootDirectory);
        String fn = imagePrefix + "_" + iLong + "_" + iLat; //$NON-NLS-1$ //$NON-NLS-2$
        if (imageType.isMask()) {
            fn += RvLocator.ImageFormat.MASK.getSuffix();
        } else if (imageType.getMode() == RvLocator.ImageMode.GRAY) {
            fn += RvLocator.ImageFormat.GRAY.getSuffix();
        }
        if (imageType.getCanvasDim() == CanvasDimensions.Z) {
            fn += CanvasDimensions.Z.getSuffix();
        }
        return path.resolve(fn + RvUtilImage.extJPG());
    }

    /**
     * writes an image to it's destination and returns the handle to it's associated resource.
     * @param type: the source type of the image to be saved (e.g. CA, MAX). This will determine the size at which the image is save at
     * @param imgOrig: the source image data
     * @param ext: the desired image output format
     * @return the handle
     */
    public ImageResource saveImage(LocImageType type, BufferedImage imgOrig, ImageFileExt ext) {
        return saveImage(type, imgOrig, ext, true);
    }

    /**
     * writes an image to it's destination and returns the handle to it's associated resource.
     * @param type: the source type of the image to be saved (e.g. CA, MAX). This will determine the size at which the image is save at
     * @param imgOrig: the source image data
     * @param ext: the desired image output format
     * @return the handle
     */
    public ImageResource saveImage(LocImageType type, BufferedImage imgOrig, ImageFileExt ext, boolean bCache) {
        Rvlog.logger.info("Saving resource {} as {}", type, ext);
        BufferedImage imResized = LocatorHelper.createImage(type, imgOrig, ext);
        return saveResource(type, imResized, ext, bCache);
    }

    /**
     * creates the LocatorDepth manager to produce the Z and Z2 image buffers.
     */
    public void generateZZ2forLocator(@Nullable BufferedImage imgDB) {
        try {
            if (imgDB == null) {
                imgDB = getResource(LocImageType.HIGH_RES_DEPTH).tryToLoadNow();
            }
            if (imgDB != null) {
                // Depth buffers 4096 pixels wide or smaller are not reduced further.
                if (imgDB.getWidth() <= 4096) {
                    Rvlog.logger.info("DB img is already small : " + imgDB.getWidth());
                    return;
                }

                // Z2 is made from the saved Z image, not from the original, so each level halves
                // from the previous one.
                var resDestZ = saveImage(LocImageType.Z_RES_DEPTH, imgDB, ImageFileExt.PNG);
                saveImage(LocImageType.Z2_RES_DEPTH, resDestZ.tryToLoadNow(), ImageFileExt.PNG);
            } else {
                Rvlog.logger.info("HIGH_RES_DEPTH doesn't exist");
            }
        } catch (Exception e) {
            Rvlog.logger.error("error writing HIGH_RES_DEPTH : ");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    BufferedImage doMask(LocImageType typeSource, @NotNull BufferedImage img, ImageFileExt ext) {
        LocImageType typeMask = typeSource.setMask(true);
        BufferedImage imgMasked = createImageMask(typeMask, img, ext);
        var handle = saveResource(typeMask, imgMasked, ext);
        // A null result means saving failed; otherwise the masked image is returned even if it was
        // not cached.
        return handle == null ? null : imgMasked;
    }

    /**
     * Returns the image with the mask applied on top
     * @param type: the type of the mask to produce
     * @param imgSource: the original image
     * @return the new filtered image
     */
    public BufferedImage createImageMask(LocImageType type, BufferedImage imgSource, ImageFileExt extPhoto) {
        if (!type.isMask()) {
            throw new IllegalArgumentException("can only create masks");
        }
        var db = getDepthBufferNow(type.setMode(RvLocator.ImageMode.DEPTH).setMask(false));
        return createImageMask(type, imgSource, db, extPhoto);
    }

    /**
     * Produces an image filtered world mask from an input photo.
     * If the destination mask resolution is different than the one of the source image
     * the image is upscaled.
     */
    @Nullable
    public static BufferedImage createImageMask(LocImageType type, @NotNull BufferedImage imgOrig, RvDepthBufferPano db, ImageFileExt extPhoto) {
        CanvasDimensions imgSize = type.getCanvasDim();
        // The source is resized to the mask's canvas size first, so the bit set and the output
        // match the mask dimensions.
        if (imgSize != CanvasDimensions.ORIG) {
            imgOrig = RvUtilImage.getResizedImageSmooth(imgOrig, imgSize.getWidthImage(), imgSize.getHeightImage());
        }

        // ARGB cannot be written as JPEG, so it is converted first: through the gray path for gray
        // masks, to plain RGB otherwise.
        if (imgOrig.getType() == BufferedImage.TYPE_INT_ARGB && extPhoto == ImageFileExt.JPG) {
            if (type.getMode() == RvLocator.ImageMode.GRAY) {
                imgOrig = LocatorHelper.createImage(type.setMode(RvLocator.ImageMode.GRAY), imgOrig, extPhoto);
                // we build in RGB
            } else {
                imgOrig = RvUtilImage.convertToRGB(imgOrig);
            }
        }
        return createImageMask(imgOrig, db);
    }

    /**
     * @param type       the type of the mask to produce
     * @param imgSource  the image that will supply pixel colors
     * @return an image that has no color where no points exist in the depth buffer
     */
    public BufferedImage createImageMask(LocImageType type, BufferedImage imgSource) {
        return createImageMask(type, imgSource, EXT_DEFAULT);
    }

    /**
     * @param imgSource    source of info that will be used to create a filtered image instance
     * @param db   the depth buffer providing the info to know if a pixel exists
     * @return a {@code BufferedImage} the size of imgSource that has the colors grabbed
     *         from imgSource filtered according to what exists in db.
     */
    @Nullable
    protected static BufferedImage createImageMask(@Nullable BufferedImage imgSource, @Nullable RvDepthBufferPano db) {
        if (db == null || imgSource == null) {
            Rvlog.logger.error("createImageMask had null input! {}, {}", imgSource, db); //$NON-NLS-1$
            return null;
        }

        final int outWidth = imgSource.getWidth();
        final int outHeight = imgSource.getHeight();

        // set that will tell us if a pixel is to be kept
        BitSet exisitingPoints = new BitSet(outWidth * outHeight);

        final RvDepthPixel p = new RvDepthPixel(db.version(), 0D);
        final int depthWidth = db.getWidth();
        final int depthHeight = db.getHeight();
        // create a mask (filter) of the depthbuffer at the picture resolution
        for (int irow = 0; irow < depthHeight; irow++) {
            for (int icol = 0; icol < depthWidth; icol++) {
                db.getPixel(icol, irow, p);
                // if the depth point is not valid, don't bother to compute where that suppposed
                // point could have landed in the filtered image
                if (RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality.filter(p.getPointQuality())) {
                    // Depth pixels failing the pickable quality filter are skipped entirely, so
                    // they never mark any output pixel as kept.
                    final double fCol = (p.getCA() + icol) / depthWidth;
                    final double fRow = (p.getRA() + irow) / depthHeight;

                    // since the point is valid, set previous and next up/rows TRUE (with wrapping) so that if picking happens anywhere in the pixel rectangle of
                    // where that point may have landed we can get a colored image
                    int c = (int) (fCol * outWidth); // the point lands in this pixel
                    // Columns wrap because the panorama is closed horizontally: for c = 0 and
                    // width 8192, cm1 becomes 8191.
                    final int cm1 = (c + outWidth - 1) % outWidth; // the point MAY land either in the pixel before that one
                    final int cp1 = (c + 1) % outWidth; // or just after

                    // Rows do not wrap, since the top and bottom of an equirectangular image are
                    // not adjacent; the bounds checks below drop the out-of-range rows instead.
                    int r = (int) (fRow * outHeight); // the point lands in this pixel
                    final int rm1 = r - 1; // the point MAY land either in the pixel above that one
                    final int rp1 = r + 1; // or just below

                    // those 9 operations account for pictures sampled up to the depthbuffer sampling.
                    // TODO in the case of UHD images, bi-cubic interpolation is used when computing the
                    // RvUtilPano.sphericalCoordinatesToPoint3dDouble() called when generating a mip-mapped
                    // depthbuffer, so even with the UHD-decoding pixel shift, we may need to do +/-2 rows and columns
                    // instead of +/- 1 when sampling the BnW and color images

                    if (rm1 >= 0) {
                        exisitingPoints.set(rm1 * outWidth + cm1);
                        exisitingPoints.set(rm1 * outWidth + c);
                        exisitingPoints.set(rm1 * outWidth + cp1);
                    }
                    exisitingPoints.set(r * outWidth + cm1);
                    exisitingPoints.set(r * outWidth + c);
                    exisitingPoints.set(r * outWidth + cp1);
                    if (rp1 < outHeight) {
                        exisitingPoints.set(rp1 * outWidth + cm1);
                        exisitingPoints.set(rp1 * outWidth + c);
                        exisitingPoints.set(rp1 * outWidth + cp1);
                    }
                } // point valid
            } // loop depth cols
        } // loop depth rows

        // Pixels with no supporting depth point are painted opaque white, keeping their alpha at
        // full.
        final int colorMask = 0xFFFFFFFF;
        int[] data = new int[outWidth];
        BufferedImage out = new BufferedImage(outWidth, outHeight, imgSource.getType());
        for (int irow = 0; irow < outHeight; irow++) {
            // The image is processed one row at a time through a single reusable line buffer, so
            // memory stays at one row rather than the whole image.
            imgSource.getRGB(0, irow, outWidth, 1, data, 0, outWidth);
            int startIdx = irow * outWidth;
            for (int icol = 0; icol < outWidth; icol++) {
                if (!exisitingPoints.get(startIdx + icol)) {
                    data[icol] = colorMask;
                }
            }
            out.setRGB(0, irow, outWidth, 1, data, 0 /* offset */, outWidth /* scansize */);
        }
        return out;
    }

    /**
     * @param type: the resource type
     * @param imgOrig: the original image that will be filtered over, assumed to be of the same size as the 'DB' image (potentially
     *            large)
     * @param db: the returned image will be yet another type... sometimes but mostly artificially large image so it can
     *            store all the depth buffer pixels
     * @param extPhoto: the output image format
     * @throws IOException
     */
    public boolean saveImageMask(LocImageType type, BufferedImage imgOrig, RvDepthBufferPano db, ImageFileExt extPhoto, boolean bCache) throws IOException {
        final BufferedImage imOutput = createImageMask(type, imgOrig, db, extPhoto);
        if (imOutput == null) {
            Rvlog.logger.error("Could not generate: " + type);
            return false;
        }
        var res = saveResource(type, imOutput, extPhoto, bCache);
        return res.exists();
    }

    // locator mask images
    public boolean generateMaskImages(@NotNull IRvNotifProgress notif, BufferedImage imgRGBA, RvDepthBufferPano db, ImageFileExt extPhoto, @NotNull AtomicInteger prog,
            float totalImages, @NotNull AtomicInteger iRunning, boolean bCache) throws IOException {
        // if we have V2, we cannot generate a mask (we don't have enough context and need to extond the scope of RvDepthBufferPano to have
        // more info and generate mask image on the fly
        if (RvDepthBuffer.defaultDepthBufferFormat != RvDepthBuffer.DepthBufferVersion.FORMAT_V1) {
            return false;
        }

        saveImageMask(LocImageType.HIGH_RES_COLOR_MASK, imgRGBA, db, extPhoto, bCache);
        notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog); //$NON-NLS-1$
        // Stops between masks as soon as iRunning leaves the value 2, so cancelling takes effect
        // after the current image. A cancel is returned as false.
        if (iRunning.get() != 2) {
            return false;
        }

        saveImageMask(LocImageType.Z_RES_COLOR_MASK, imgRGBA, db, extPhoto, bCache);
        notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog); //$NON-NLS-1$
        if (iRunning.get() != 2) {
            return false;
        }

        saveImageMask(LocImageType.HIGH_RES_BW_MASK, imgRGBA, db, extPhoto, bCache);
        notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog); //$NON-NLS-1$
        if (iRunning.get() != 2) {
            return false;
        }

        saveImageMask(LocImageType.Z_RES_BW_MASK, imgRGBA, db, extPhoto, bCache);
        notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog); //$NON-NLS-1$
        return true;
    }

    @Override
    public long getSizeOfTypeUncompressed(LocImageType type) {
        var depth = getResource(type, CacheOperation.NONE);
        return depth.sizeInRAM();
    }

    public final long getSizeUncompressed(LocImageType... aTypes) {
        return Stream.of(defaultIfEmpty(aTypes))
                .mapToLong(this::getSizeOfTypeUncompressed)
                .sum();
    }

    private LocImageType[] defaultIfEmpty(LocImageType... aTypes) {
        if (RvUtil.isNullOrEmpty(aTypes)) {
            aTypes = DEFAULT_LOC_TYPES;
        }
        return aTypes;
    }

    public final long getSizeFiles(LocImageType... aTypes) {
        return Stream.of(defaultIfEmpty(aTypes))
                .mapToLong(this::getFileSizeOfType)
                .sum();
    }

    /**
     * @param type an image type to transform into a byte cound
     * @return a byte count of the file associated to that type
     */
    public long getFileSizeOfType(LocImageType type) {
        ImageResource res = getResource(type, CacheOperation.NONE);
        if (res.exists()) {
            return res.getFileSize();
        }
        return 0;
    }

    /***************************************************************************
     * opens the e57 file associated to the depth buffer and erase
     * all that has been scrubbed by the E57 file.
     */
    // repair DB
    public boolean overwriteImageQuality(Path scrubberRootPath, String scrubberSuffix, Consumer<String> callbackTextOut, final int iBackup, float fBrushRadius) {
        final Path filePath = getExistingImagePath(LocImageType.HIGH_RES_DEPTH);
        if (filePath == null) {
            callbackTextOut.accept("ERROR: no depth buffer file for " + getLocator().getName());
            return false;
        }
        final Path scrubberPath = scrubberRootPath.resolve(getLocator().getName() + scrubberSuffix + ".e57");

        String sFilePathNoExt = IRvFileExt.removeExt(filePath.toString());
        File fileDepthBuffer = filePath.toFile(); // depth buffer
        String strExt = ImageFileExt.PNG.getDotExt();
        File fileScrubber = scrubberPath.toFile(); // clean points cloud

        String sError = "";
        BufferedImage imgDepthBuffer;
        try {
            if (iBackup > 0) {
                File copyName = new File(sFilePathNoExt + "_NOF" + strExt); //$NON-NLS-1$
                RvUtilFile.ensureBackupExists(iBackup, fileDepthBuffer, copyName, callbackTextOut);
            }
            callbackTextOut.accept("Reading " + fileDepthBuffer.toString() + " ...");
            imgDepthBuffer = ImageIO.read(fileDepthBuffer);
        } catch (Exception ex) {
            callbackTextOut.accept("ERROR: Failed to backup or load:");
            Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
            return false;
        }
        E57Reader reader;
        try {
            callbackTextOut.accept("Reading scrubber: " + fileScrubber);
            reader = E57Reader.initReader(fileScrubber, true);
            reader.getDefaultPointsProto();
        } catch (Exception ex) {
            sError = "Failed to read scrubber file: " + fileScrubber;
            callbackTextOut.accept(sError);
            Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
            return false;
        }

        try {
            Collection<E57Reader.PointsPrototype> protoList = reader.getAllPointsProto();
            // Only a scrubber holding exactly one point set is accepted.
            if (protoList.size() != 1) {
                callbackTextOut.accept("Attempting to load an E57 with more than just 1 proto: " + protoList.size());
                return false;
            }
            final int iChunkSize = 1_000_000;
            IRvSpatialIndexingProvider indProvider = E57Converter.initReader(reader, s -> 0, iChunkSize);

            callbackTextOut.accept("Applying scrubber (flattening cloud) onto depth buffer...");
            imgDepthBuffer = RvUtilImage.convertToARGB(imgDepthBuffer);
            // Points from the scrubber cloud, splatted with the brush radius, set the alpha
            // quality channel to CLEANED. The colour channels are left unchanged.
            if (!RvUtilImage.overwriteOneChannelGPU(imgDepthBuffer, indProvider, iChunkSize, RvUtilImage.CHANNEL.ALPHA, RvDepthBuffer.DepthBufferPointQuality.CLEANED, fBrushRadius)) {
                callbackTextOut.accept("Failed to overwrite buffer with points.");
                return false;
            }

            callbackTextOut.accept("Saving " + filePath);
            RvUtilImage.saveImage(imgDepthBuffer, filePath, ImageFileExt.PNG);

            callbackTextOut.accept("  Generating Z and Z2...");
            generateZZ2forLocator(imgDepthBuffer);

            RvDepthBufferPano db = RvDepthBufferPano.create(imgDepthBuffer, RvDepthBuffer.defaultDepthBufferFormat);
            // The masks are regenerated from the cleaned buffer, each old mask first backed up
            // with the "_NOF" suffix.
            updateMaskImages(db, ImageFileExt.JPG, "_NOF");
            return true;

        } catch (Exception ex) {
            sError = "DBCleaner: Failed to save ouput.";
            callbackTextOut.accept(sError);
            Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
            return false;
        }
    }

    /***************************************************************************
     * NEW :ISource impl
     */
    @Override
    public ImageResource getResource(LocatorSourceDescriptor desc) {
        return this.m_manager.getImage(desc);
    }

    public final Stream<LocatorSourceDescriptor> existingDescriptors(LocImageType forType) {
        return descriptors(forType).filter(this::backingExists);
    }

    /**
     * @return the descriptors of all existing backings
     */
    public Stream<LocatorSourceDescriptor> streamResourceDescriptors() {
        return LocImageType.streamViews()
                .flatMap(this::existingDescriptors);
    }

    /**
     * redirects to LocatorSource
     */
    @Override
    public StreamResource obtain(ResourceManager manager, LocImageType type, Object... params) {
        // Requests coming from another manager get the null source's error stream.
        if (manager != this.m_manager) {
            return ISource.NULL_SOURCE.obtain(manager, "locator can only work with its own manager");
        }
        if (!hasSource()) {
            createSource(null);
        }
        return getOrCreateSource().obtain(manager, type, params);
    }

    public boolean ensureWriteable() {
        Path imPath = getPath();
        return RvUtilFile.ensureFolderExists(imPath);
    }

    /**
     * TODO may I suggest to move all of this logic for use by pyramid alone somewhere else so we don't pollute the normal pack with this logic?
     *
     * @return the width of the image taking into account margin pixels and the number of cols
     */
    @Override
    @Deprecated // use only for pyramid stuff. Don't reuse
    public int getFullResoImageWidth() {
        int imageWidth = 0;
        if (getLocator().isUHD()) {
            // Each UHD block loses its margin on both sides. Example: with a margin of 2 and 16
            // columns, (1024 - 4) * 16 = 16320.
            imageWidth = (UHD_IMAGE_BLOCK_SIZE - 2 * getParams().imageMargin()) * getParams().getNumCols();
        } else {
            var res = getResource(LocImageType.HIGH_RES_BW, CacheOperation.NONE);
            // image size read from file
            int imageWidthIncludingMargin = res.getWidth(); // imageWidthIncludingMargin = SQUARE_SIZE * getParams().getNumCols() + getParams().imageMargin()
            // and it's simpler to compute the "visible" image width like that than reading the margin and multi
            imageWidth = imageWidthIncludingMargin;
        }
        return imageWidth;
    }

    public boolean applyRotationToImages() {
        try {
            double imageDeltaRotation = getLocator().imageDeltaRotation();
            // A negative rotation is brought into 0..2PI so that the fraction passed on lies
            // between 0 and 1.
            if (imageDeltaRotation < 0) {
                imageDeltaRotation += 2 * Math.PI;
            }
            double rotationPercentage = imageDeltaRotation / (2. * Math.PI);
            applyRotationToImages(rotationPercentage, this.getLocatorName());
            return true;
        } catch (IOException e) {
            Rvlog.logger.error("error in correctImages for locator " + this.getLocatorName());
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    /**
     * @param sName: the locator name
     * @throws IOException
     */
    protected boolean applyRotationToImages(double rotationPercentBetween0and1, String sName) throws IOException {
        LocImageType listMasks[] = { LocImageType.HIGH_RES_COLOR_MASK, LocImageType.Z_RES_COLOR_MASK, LocImageType.HIGH_RES_BW_MASK, LocImageType.Z_RES_BW_MASK };
        // reads images from memory if present
        final ImageFileExt imgType = ImageFileExt.JPG;

        File fileColorDest = generateImagePath(LocImageType.HIGH_RES_COLOR, imgType).toFile();
        File fileBWDest = generateImagePath(LocImageType.HIGH_RES_BW, imgType).toFile();
        File fileDBDest = generateImagePath(LocImageType.HIGH_RES_DEPTH, ImageFileExt.PNG).toFile();

        BufferedImage imageColor_Orig = this.getImageNow(LocImageType.HIGH_RES_COLOR);
        BufferedImage imageBW_Orig = this.getImageNow(LocImageType.HIGH_RES_BW);
        BufferedImage imageDB_Orig = this.getImageNow(LocImageType.HIGH_RES_DEPTH);

        BufferedImage imageColor_Rotate = null;
        BufferedImage imageBW_Rotate = null;
        BufferedImage imageDB_Rotate = null;

        if (imageColor_Orig != null) {
            imageColor_Rotate = RvUtilImage.createRotatedImageAtPosition(imageColor_Orig, rotationPercentBetween0and1);
        }
        if (imageBW_Orig != null) {
            imageBW_Rotate = RvUtilImage.createRotatedImageAtPosition(imageBW_Orig, rotationPercentBetween0and1);
        }
        if (imageDB_Orig != null) {
            imageDB_Rotate = RvUtilImage.createRotatedImageAtPosition(imageDB_Orig, rotationPercentBetween0and1);
        }

        if (imageColor_Rotate != null) {
            RvUtilImage.saveImage(imageColor_Rotate, fileColorDest, imgType);
        }
        if (imageBW_Rotate != null) {
            RvUtilImage.saveImage(imageBW_Rotate, fileBWDest, imgType);
        }
        if (imageDB_Rotate != null) {
            RvUtilImage.saveImage(imageDB_Rotate, fileDBDest, ImageFileExt.PNG);
            // creates the LocatorDepth manager to produce the Z and Z2 image buffers.
            this.generateZZ2forLocator(imageDB_Rotate);
        }
        for (LocImageType type : listMasks) {
            BufferedImage srcImage = (type.getMode() == RvLocator.ImageMode.GRAY) ? imageBW_Rotate : imageColor_Rotate;
            if (srcImage != null) {
                final BufferedImage image = createImageMask(type, srcImage);
                // Mask destinations come from the existing path, so a pack without a file path
                // would throw here.
                final File dest = getExistingImagePath(type).toFile();
                if (!RvUtilImage.saveImage(image, dest, ImageFileExt.find(dest))) {
                    throw new IOException("couldn't save " + dest.toString()); //$NON-NLS-1$
                }
            }
        }
        if (imageColor_Rotate != null) {
            fileColorDest = generateImagePath(LocImageType.Z_RES_COLOR, imgType).toFile();

            // The Z image is reached by successive halvings, passing through 8192 only for wider
            // images, down to 2048x1024.
            if (imageColor_Rotate.getWidth() > 8192) {
                imageColor_Rotate = RvUtilImage.getResizedImage(imageColor_Rotate, 8192, 4096);
            }
            imageColor_Rotate = RvUtilImage.getResizedImage(imageColor_Rotate, 4096, 2048);
            imageColor_Rotate = RvUtilImage.getResizedImage(imageColor_Rotate, 2048, 1024);

            RvUtilImage.saveImage(imageColor_Rotate, fileColorDest, imgType);
        } else {
            Rvlog.logger.error("no color for locator {}", sName);
        }
        if (imageBW_Rotate != null) {
            fileBWDest = generateImagePath(LocImageType.Z_RES_BW, imgType).toFile();
            if (imageBW_Rotate.getWidth() > 8192) {
                imageBW_Rotate = RvUtilImage.getResizedImage(imageBW_Rotate, 8192, 4096);
            }
            imageBW_Rotate = RvUtilImage.getResizedImage(imageBW_Rotate, 4096, 2048);
            imageBW_Rotate = RvUtilImage.getResizedImage(imageBW_Rotate, 2048, 1024);
            RvUtilImage.saveImage(imageBW_Rotate, fileBWDest, imgType);
        } else {
            Rvlog.logger.error("no B&W for locator {}", sName);
        }

        Rvlog.logger.info("Rotation done for locator {}", sName);

        return true;
    }

    // locator mask images
    public boolean updateMaskImages() throws IOException {
        ImageResource res = getBestDepthBufferRes(false); // we want to force recreate any mask that our depth buffer can provide info for
        if (res == null) {
            return false;
        }
        RvDepthBufferPano db = RvDepthBufferPano.create(res.tryToLoadNow(), RvDepthBuffer.defaultDepthBufferFormat);
        if (db != null && updateMaskImages(db, ImageFileExt.JPG, null)) {
            return true;
        }
        return false;
    }

    // locator mask images
    public boolean updateMaskImages(RvDepthBufferPano db, ImageFileExt extPhoto, String sBackupSuffix) throws IOException {
        // if we have V2, we cannot generate a mask (we don't have enough context and need to extond the scope of RvDepthBufferPano to have
        // more info and generate mask image on the fly
        if (RvDepthBuffer.defaultDepthBufferFormat != RvDepthBuffer.DepthBufferVersion.FORMAT_V1) {
            return false;
        }

        ImageResource resColor = getResource(LocImageType.HIGH_RES_COLOR);
        final BufferedImage imageColor = resColor.exists() ? resColor.tryToLoadNow() : null;
        ImageResource resBW = getResource(LocImageType.HIGH_RES_BW);
        final BufferedImage imageBW = resBW.exists() ? resBW.tryToLoadNow() : null;
        if (imageBW == null && imageColor == null) {
            Rvlog.logger.error("couldn't create masks, both BW and color source are missing");
            return false;
        }

        LocImageType listMasks[] = { LocImageType.HIGH_RES_COLOR_MASK, LocImageType.Z_RES_COLOR_MASK, LocImageType.HIGH_RES_BW_MASK, LocImageType.Z_RES_BW_MASK };

        for (LocImageType type : listMasks) {
            if (!RvUtil.isNullOrEmpty(sBackupSuffix)) {
                // if backup requested and does not exist: do it
                ensureBackupExists(type, extPhoto, sBackupSuffix);
            }
            // Masks whose source mode has no image are skipped silently. The method still reports
            // success as long as one source exists.
            if ((type.getMode() == RvLocator.ImageMode.GRAY && imageBW == null) || (type.getMode() == RvLocator.ImageMode.COLOR && imageColor == null)) {
                continue;
            }
            BufferedImage srcImage = (type.getMode() == RvLocator.ImageMode.GRAY) ? imageBW : imageColor;
            if (srcImage != null) {
                if (!saveImageMask(type, srcImage, db, extPhoto, true)) {
                    Rvlog.logger.error("could not create mask for type {} for locator {}", type, this.getLocatorName());
                }
            } else {
                Rvlog.logger.error("couldn't load {} for locator : {}", type, this.getLocatorName());
            }
        }
        Rvlog.logger.info("Updated mask Image done for locator {}", this.getLocatorName());
        return true;
    }

    private void ensureBackupExists(LocImageType type, ImageFileExt extPhoto, String sBackupSuffix) throws IOException {
        String sBackupName = getParams().generateImageFileName(type, sBackupSuffix, extPhoto);

        File fileOrig = generateImagePath(type, extPhoto).toFile();
        File fileBackup = getPath().resolve(sBackupName).toFile();
        RvUtilFile.ensureBackupExists(1, fileOrig, fileBackup, null);
    }

    // locator mask images
    public void correctImages() throws IOException {
        // reads images from memory if present
        final ImageFileExt extImg = ImageFileExt.JPG;
        IOwner<Object> owner = IOwner.garbageLinked(extImg);

        ImageResource resColorOrig = getResource(LocImageType.HIGH_RES_COLOR).addOwner(owner);
        ImageResource resGrayOrig = getResource(LocImageType.HIGH_RES_BW).addOwner(owner);

        updateMaskImages();

        if (resColorOrig.exists()) {
            saveImage(LocImageType.Z_RES_COLOR, resColorOrig.tryToLoadNow(), extImg);
        } else {
            Rvlog.logger.error("no color for locator {}", this.getLocatorName());
        }
        // The owner of each original is released right after its Z image is written, limiting how
        // long the high-resolution image stays held.
        resColorOrig.freeFrom(owner);
        if (resGrayOrig.exists()) {
            saveImage(LocImageType.Z_RES_BW, resGrayOrig.tryToLoadNow(), extImg);
        } else {
            Rvlog.logger.error("no B&W for locator {}", this.getLocatorName());
        }
        resGrayOrig.freeFrom(owner);
    }

    // TODO :ramener tout cela en surface e pouvoir en disposer sans besoin de l'image orginale
    double getLattitudeMinAngleRadian(LocImageType type) {
        // Default lower latitude limit, in radians, used when no type or image is available.
        double lattitudeMinAngleRadian = -1.2566370614359172;
        if (type == null) {
            return lattitudeMinAngleRadian;
        }
        // use user defined lattitude if defined by the user
        if (getParams().isLimitLattitudeUserDefined()) {
            return getParams().getLimitLattitude();
        }

        BufferedImage imgPanoLR = this.getResource(type.setDim(CanvasDimensions.Z)).getIfReady();

        if (imgPanoLR == null) {
            return lattitudeMinAngleRadian;
        }
        // When the low-resolution image is not ready yet, the default lower limit is returned and
        // nothing is stored in the params.
        lattitudeMinAngleRadian = calculateLimitLattitudeAngleRadian(imgPanoLR); // not exact for some lattitude as DB is slightly different from color buffer
        if (Double.isNaN(lattitudeMinAngleRadian)) {
            lattitudeMinAngleRadian = getParams().getLimitLattitude();
        } else {// we don't want to take the "cropped projection" too seriously, so we add a little bit of margin
            lattitudeMinAngleRadian = Math.min(lattitudeMinAngleRadian, -Math.PI / 4);
            // clamp to the lowest lattitude handled by the mapping
            lattitudeMinAngleRadian = Math.max(lattitudeMinAngleRadian, -1.2566370614359172);
            getParams().setUserDefinedLimitLatitude(lattitudeMinAngleRadian);
        }
        return lattitudeMinAngleRadian;
    }

    public String inspect() {
        StringBuilder str = new StringBuilder();
        walkResources(locImageType -> {
            ImageResource res = getResource(locImageType);
            if (res != null) {
                str.append(locImageType + "\t" + res.toString() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return true;
        });
        return str.toString();
    }

    /***************************************************************************
     * clip region tool related
     */

    // here, InsideVolumes = clipRegionVolumes
    @Override
    public IRvMutableSpatialIndexingRecord getRecord(Vectors.Vector3d direction, List<RegionContainer> insideVolumes, IRvRegion.IntersectMode intersectMode,
            List<RegionContainer> outsideVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
        boolean bPrecisePicking = RvGraphicalSettings.isPrecisePicking();
        // Precise picking uses the best ready depth buffer. Otherwise the picking-resolution
        // buffer is loaded in blocking mode.
        var db = bPrecisePicking ? getBestDepthBufferNow(true) : getDepthBufferNow(LocImageType.getDepthPicking());
        if (db == null) {
            Rvlog.logger.error("Depth resource not available!");
            return null;
        }

        Matrices.Mat4d matDataToDepth = getLocator().matDataToDepth();
        Matrices.Mat4d matDepthToData = getLocator().matDepthToData();

        var colorBuffer = this.getResource(bPrecisePicking ? LocImageType.HIGH_RES_COLOR : LocImageType.Z_RES_COLOR);
        BufferedImage srcImgBuffer = colorBuffer.getIfReady();
        if (srcImgBuffer == null) {
            var intensityBuffer = this.getResource(bPrecisePicking ? LocImageType.HIGH_RES_BW : LocImageType.Z_RES_BW);
            srcImgBuffer = intensityBuffer.getIfReady();
        }

        Vectors.Vector3d dirLocal = new Vectors.Vector3d(direction);
        // Both the direction and the sampled point are moved into depth space before the spherical
        // lookup, when the locator has such a transform.
        if (matDataToDepth != null) {
            matDataToDepth.transform(dirLocal);
        }

        final int depthW = db.getWidth();
        final int depthH = db.getHeight();

        // get depth buffer values
        Points.Point2d sphericalCoords = this.getLocator().getSphericalCoordinates(dirLocal, 0.0);
        Points.Point2d depthBufferCoords = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, depthW, depthH);

        // points found in that closest direction
        int iColDB = (int) depthBufferCoords.x;
        int iRowDB = (int) depthBufferCoords.y;

        List<Points.Point3d> pointsFoundInThatDirection = db.getPoints(matDepthToData, iColDB, iRowDB,
                RvAppState.getCurrent().getCurrentRequestedPointQuality());
        if (RvUtil.isNullOrEmpty(pointsFoundInThatDirection)) {
            return null;
        }

        // TODO add clip region filtering
        final Predicate<IRvSpatialIndexingRecord> pointPredicate = RvClippingManager
                .getPointPredicate(insideVolumes, outsideVolumes, intersectMode, layerPredicate);
        if (pointPredicate != null) {
            Rvlog.logger.debug("WARNING : predicate is not being processed yet");
        }

        // select the closest Point3d to "axis"
        Points.Point3d closestPointToAxis = RvUtilPointCloud.getAngularClosestPoint(pointsFoundInThatDirection, this.getLocator().getRelatedProject(), this.getLocator().getCenter(),
                RvUtilGeom.additionne(this.getLocator().getCenter(), direction), this.getLocator().getRelatedProject());
        if (closestPointToAxis == null) {
            return null;
        }

        // get image values
        int argbToConsider = 0;
        if (srcImgBuffer != null) {
            Vectors.Vector3d closestPointDirLocal = RvUtilGeom.vecteurUnitaire(this.getLocator().getCenter(), closestPointToAxis);
            if (matDataToDepth != null) {
                matDataToDepth.transform(closestPointDirLocal);
            }
            Points.Point2d closestPointSphericalCoords = this.getLocator().getSphericalCoordinates(closestPointDirLocal, 0.0);
            int panoW = srcImgBuffer.getWidth();
            int panoH = srcImgBuffer.getHeight();
            Points.Point2d imageCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(closestPointSphericalCoords, panoW, panoH);
            // The modulo keeps a coordinate that rounds up to the width or height inside the
            // image.
            argbToConsider = srcImgBuffer.getRGB((int) imageCoord.x % panoW, (int) imageCoord.y % panoH);
        }

        IRvMutableSpatialIndexingRecord closestRecord = new IRvMutableSpatialIndexingRecord.ColoredCoord3D();
        closestRecord.setCoord(closestPointToAxis);
        closestRecord.setColorRGB(argbToConsider);
        return closestRecord;

    }

    public int getRGB(Vectors.Vector3d direction, boolean bPrecisePicking) {
        var colorBuffer = this.getResource(bPrecisePicking ? LocImageType.HIGH_RES_COLOR : LocImageType.Z_RES_COLOR);
        BufferedImage srcImgBuffer = colorBuffer.getIfReady();
        if (srcImgBuffer == null) {
            var intensityBuffer = this.getResource(bPrecisePicking ? LocImageType.HIGH_RES_BW : LocImageType.Z_RES_BW);
            srcImgBuffer = intensityBuffer.getIfReady();
        }

        if (srcImgBuffer == null) {
            return 0;
        }

        Points.Point2d sphericalCoord = this.getLocator().getSphericalCoordinates(direction, 0.0);
        int panoW = srcImgBuffer.getWidth();
        int panoH = srcImgBuffer.getHeight();
        Points.Point2d imageCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoord, panoW, panoH);
        return srcImgBuffer.getRGB((int) imageCoord.x % panoW, (int) imageCoord.y % panoH);
    }

    @Override
    public double calculateLimitLattitudeAngleRadian(LocImageType bestImageTypeByMode) {
        BufferedImage imgPano = getImageNow(bestImageTypeByMode);
        return calculateLimitLattitudeAngleRadian(imgPano);
    }

    /**
     * @param imgPano an image that will be computed to see the position where it goes from 'full info' to 'all black' from the bottom up.
     * @return the lattitude (radian) where the info just stops existing.
     */
    private static double calculateLimitLattitudeAngleRadian(BufferedImage imgPano) {
        if (imgPano == null) {
            throw new IllegalArgumentException("input image buffer is null!"); //$NON-NLS-1$
        }

        double lattitudeMinAngleRadian = -1.2566370614359172;
        int W = imgPano.getWidth();
        int H = imgPano.getHeight();
        int Hutil = H;

        // look for the last row "full RGB info" starting from the bottom
        loopHutil: for (int iRow = H - 1; iRow >= 0; iRow--) {
            boolean bStop = false;
            int nbRealInfoPixelsThisRow = 0;
            for (int iCol = 0; iCol < W; iCol++) {
                int rgb = imgPano.getRGB(iCol, iRow);

                int alpha = (rgb >> 24) & 0xFF;
                int red = (rgb >> 16) & 0xFF;
                int green = (rgb >> 8) & 0xFF;
                int blue = (rgb) & 0xFF;

                // we assume that there is no "real info" in (nearly) pure black pixels
                if (red < 6 && green < 6 && blue < 6) {
                    continue;
                }
                nbRealInfoPixelsThisRow++;

                // our stopping condition (this should be robust) we may want to keep running until the pixel count
                // starts to diminishe, but we would like to avoid poor images (50% black-bar) to trigger that
                if (nbRealInfoPixelsThisRow > 0.2f * W) {
                    bStop = true;
                    break;
                }
            }

            if (bStop) {
                // Hutil is the height down to and including the stopping row. If no row qualifies,
                // it stays at H.
                Hutil = iRow + 1; // this row has NOT the low-detail info, it's the previous one
                break loopHutil;
            }
        }

        lattitudeMinAngleRadian = PanoLocParams.getLimitLattitude(H, Hutil);
        return lattitudeMinAngleRadian;
    }

    /**
     * @param distanceDeReference (distance to eye over for a raycasting, used to skim points without too much visible effects)
     */
    @Override
    public boolean filtrerPointsRasantsOuLimiteCouleur(boolean isSkimFilteringRequested, float distanceDeReference, float gradiantNormRatioWrtCurrDistance_MaxValueAllowed,
            float gradiantThresholdPower, Consumer<String> textAreaLog, RvDepthBuffer.DepthBufferVersion depthBuffVersion, int colMin, int colMax) {

        // source
        boolean bSuccess = false;

        final String imgDir = getParams().getImageDirectory(); // IMG / SKIM_
        final Path filename = getPathLocFile();
        final Path dirFullIMG = filename.getParent().resolve(imgDir);

        String sName = this.getParams().generateImageFileName(LocImageType.HIGH_RES_DEPTH, "_NOF", ImageFileExt.PNG);
        Path pathImage = this.getPath();
        File depthFileNOF = pathImage.resolve(sName).toFile();
        File depthFile = generateImagePath(LocImageType.HIGH_RES_DEPTH, ImageFileExt.PNG).toFile();
        // The first run moves the original depth buffer aside under the "_NOF" name. Later runs
        // keep that file and always filter from it, so repeated runs never stack their filtering.
        if (!depthFileNOF.exists()) {
            depthFile.renameTo(depthFileNOF);
        }

        sName = this.getParams().generateImageFileName(LocImageType.HIGH_RES_COLOR_MASK, "_NOF", ImageFileExt.JPG);
        File ColMaskfile_NOF = pathImage.resolve(sName).toFile();
        File ColMaskfile = generateImagePath(LocImageType.HIGH_RES_COLOR_MASK, ImageFileExt.JPG).toFile();
        // The masks are handled the same way: the unfiltered version is preserved once and then
        // used as the source for every run.
        if (ColMaskfile.exists() && !ColMaskfile_NOF.exists()) {
            ColMaskfile.renameTo(ColMaskfile_NOF);
        }

        BufferedImage ColMaskBufferNOF = null;

        sName = this.getParams().generateImageFileName(LocImageType.HIGH_RES_BW_MASK, "_NOF", ImageFileExt.JPG);
        File fileBWMaskNOF = pathImage.resolve(sName).toFile();
        File fileBWMask = generateImagePath(LocImageType.HIGH_RES_BW_MASK, ImageFileExt.JPG).toFile();
        if (fileBWMask.exists() && !fileBWMaskNOF.exists()) {
            fileBWMask.renameTo(fileBWMaskNOF);
        }

        BufferedImage BWMaskBufferNOF = null;

        try {
            String str = "filtering " + this.getLocator().name() + ": ";
            Rvlog.logger.debug(str);
            if (textAreaLog != null) {
                textAreaLog.accept(str);
            }

            long starttimeMilli = Calendar.getInstance().getTimeInMillis();

            BufferedImage imgDepth = ImageIO.read(depthFileNOF);
            BWMaskBufferNOF = ImageIO.read(fileBWMaskNOF);

            if (imgDepth == null || BWMaskBufferNOF == null) {
                if (imgDepth == null) {
                    Rvlog.logger.info("depth buffer does not exist ({})", depthFileNOF);
                }
                if (BWMaskBufferNOF == null) {
                    Rvlog.logger.info("Black and White image Mask does not exist ({})", fileBWMaskNOF);
                }
                return bSuccess;
            }

            // ensure depth and image buffers are in RGBA(format
            if (imgDepth.getType() != BufferedImage.TYPE_INT_ARGB) {
                imgDepth = RvUtilImage.convertToARGB(imgDepth);
            }

            // TODO the image layout (regional) prevents it this from being changed, unless the buffer is changed while it's in use. { imgDepth.getRaster().setPixels(...) }
            // this is why a copy is made.
            BufferedImage resultImgDepth = RvUtilImage.clone(imgDepth);

            // STEP 1 : identifier les points a eliminer sur l'image Depth.. formats differents si program UHD.. (toujours format xyz ou xyzrgb ???)
            if (BWMaskBufferNOF.getType() != BufferedImage.TYPE_INT_ARGB && BWMaskBufferNOF.getType() != BufferedImage.TYPE_INT_RGB) {
                BWMaskBufferNOF = RvUtilImage.convertToRGB(BWMaskBufferNOF);
            }

            if (ColMaskfile_NOF.exists()) {
                ColMaskBufferNOF = ImageIO.read(ColMaskfile_NOF);
                if (ColMaskBufferNOF.getType() != BufferedImage.TYPE_INT_ARGB && ColMaskBufferNOF.getType() != BufferedImage.TYPE_INT_RGB) {
                    ColMaskBufferNOF = RvUtilImage.convertToRGB(ColMaskBufferNOF);
                }
            }

            final int depthW = imgDepth.getWidth();
            final int depthH = imgDepth.getHeight();
            int imageMargin = getParams().imageMargin();
            int imageWidthIncludingMargin = BWMaskBufferNOF.getWidth(); // imageWidthIncludingMargin = SQUARE_SIZE * getParams().getNumCols() + getParams().imageMargin()
            // and it's simpler to compute the "visible" image width like that than reading the margin and multi

            int imageH = BWMaskBufferNOF.getHeight();

            final RvGPUManager hGPUManager = RvGPUManager.getInstance();

            final CLProgram program = hGPUManager.compileProgram("EliminatePoints");
            if (program == null) {
                return false;
            }
            bSuccess = true;
            final RvBuffer<IntBuffer> depthFlags = hGPUManager.createIntBuffer(depthW * depthH, CLType.CL_INT, 1, CLMemory.Mem.WRITE_ONLY);
            final RvBuffer<IntBuffer> imgFlags = hGPUManager.createIntBuffer(imageWidthIncludingMargin * imageH, CLType.CL_INT, 1, CLMemory.Mem.WRITE_ONLY);

            RvBuffer<IntBuffer> depthBuff = hGPUManager.createIntBuffer(depthW * depthH, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
            // Reading the raster's int array directly requires an int-backed image. That is why
            // imgDepth is converted to ARGB above before this point.
            final DataBufferInt dataBuffInt = ((DataBufferInt) imgDepth.getRaster().getDataBuffer());

            depthBuff.getBuffer().position(0);
            depthBuff.getBuffer().put(dataBuffInt.getData());
            depthBuff.getBuffer().position(0);

            // The skim kernel runs twice. After the first pass, every depth pixel it flagged is
            // zeroed, so those points cannot influence the gradients computed in the second pass.
            if (isSkimFilteringRequested) {
                // find rast points in one side of the LocatorDepth buffer (might be symetric for pano)
                // two iteration are needed to FULLY eliminate rast points on pano image for masking
                // we need to evict points previousy identified as rasant to make the filtering in the second iteration not to be affected by non-eliminated points
                final RvKernel kernel = hGPUManager.getKernel("identifiePointsRasants_Col_Row");
                final int globalWorkSize = hGPUManager.correctGlobalSize(kernel, depthW * depthH);

                try {
                    kernel.rewind();
                    kernel.putArg(depthBuff);
                    kernel.putArg(depthFlags);
                    kernel.putArg(imgFlags);
                    kernel.putArg(depthW);
                    kernel.putArg(depthH);
                    kernel.putArg(imageWidthIncludingMargin);
                    kernel.putArg(imageH);
                    kernel.putArg(imageMargin);
                    kernel.putArg(gradiantNormRatioWrtCurrDistance_MaxValueAllowed);
                    kernel.putArg(gradiantThresholdPower);
                    kernel.putArg(distanceDeReference);

                    if (!hGPUManager.sendBuffer(depthBuff, true)) {
                        throw new Exception("sendBuffer depthBuff failed.");
                    }

                    kernel.runKernel(0, globalWorkSize, 0);

                    if (!hGPUManager.receiveBuffer(depthFlags, true) || !hGPUManager.receiveBuffer(imgFlags, true)) {
                        throw new Exception("receiveBuffer depthFlags failed.");
                    }

                } catch (Exception e) {
                    Rvlog.logger.error("error in GPU Kernel iteration1 : ");
                    Rvlog.logger.error(Rvlog.toString(e));
                    bSuccess = false;
                }

                final IntBuffer intBuff = depthFlags.getBuffer();
                for (int ind = 0; ind < depthW * depthH; ind++) {
                    // Writes an int of 0 at the flagged index, clearing all four channels of that
                    // depth pixel in the buffer sent to the GPU.
                    if (intBuff.get(ind) == 1) {
                        depthBuff.getBuffer().position(ind);
                        depthBuff.getBuffer().put(0);
                    }
                }

                // Rewinding before the second send makes the whole buffer be transferred again
                // from the start.
                depthBuff.getBuffer().rewind();
                // deuxieme iteration
                try {
                    kernel.rewind();
                    kernel.putArg(depthBuff);
                    kernel.putArg(depthFlags);
                    kernel.putArg(imgFlags);
                    kernel.putArg(depthW);
                    kernel.putArg(depthH);
                    kernel.putArg(imageWidthIncludingMargin);
                    kernel.putArg(imageH);
                    kernel.putArg(imageMargin);
                    kernel.putArg(gradiantNormRatioWrtCurrDistance_MaxValueAllowed);
                    kernel.putArg(gradiantThresholdPower);
                    kernel.putArg(distanceDeReference);

                    hGPUManager.sendBuffer(depthBuff, true);

                    kernel.runKernel(0, globalWorkSize, 0);
                    kernel.finish();

                    hGPUManager.receiveBuffer(depthFlags, true);
                    hGPUManager.receiveBuffer(imgFlags, true);
                } catch (Exception e) {
                    Rvlog.logger.error("error in GPU Kernel itération2 : ");
                    Rvlog.logger.error(Rvlog.toString(e));
                    bSuccess = false;
                }

            }

            // identifier les points a clipper ou transparentifier en raison de leur couleurs trop sombres..
            final RvDepthBufferPano db = RvDepthBufferPano.create(resultImgDepth, RvDepthBuffer.defaultDepthBufferFormat);

            final Points.Point3d P = new Points.Point3d();
            int nbpointsFiltered = 0;
            // Colour filtering runs only when the range is narrowed from the full 0..255. Pixels
            // entirely darker than colMin, or entirely brighter than colMax, are flagged in both
            // the depth and the image flag buffers.
            if ((colMin > 0 || colMax < 255) && ColMaskBufferNOF != null) { // des points a filtrer en couleurs ??
                for (int i = 0; i < depthW * depthH; i++) {
                    int iDepthRow = i / depthW;
                    int iDepthCol = i - (iDepthRow * depthW);
                    if (db.getCoordinates(null, iDepthCol, iDepthRow, RvDepthBuffer.DepthBufferPointQuality.octreeFilterPointQuality, P)) {
                        final Points.Point2i imgColRow = RvUtilPano.srcColRow2destColRow_Panoramic(iDepthCol, iDepthRow, 0, depthW, imageMargin, imageWidthIncludingMargin);
                        int iCol = imgColRow.x;
                        int iRow = imgColRow.y;
                        // The colour mask is read here; it is null when no "_NOF" colour mask file
                        // exists.
                        int rgb = ColMaskBufferNOF.getRGB(iCol, iRow);

                        int red = RvColorHelper.getRed(rgb);
                        int green = RvColorHelper.getGreen(rgb);
                        int blue = RvColorHelper.getBlue(rgb);
                        if (red < colMin && green < colMin && blue < colMin || red > colMax && green > colMax && blue > colMax) {
                            nbpointsFiltered++;
                            depthFlags.getBuffer().position(i);
                            depthFlags.getBuffer().put(1);
                            imgFlags.getBuffer().position(iRow * imageWidthIncludingMargin + iCol); // rangee
                            imgFlags.getBuffer().put(1);
                        }
                    }
                }
            }

            // mettre a jour les Alpha du DEPTH buffer avec les valeurs conservees en MEMOIRE
            final IntBuffer intBuff = depthFlags.getBuffer();
            for (int i = 0; i < depthW * depthH; i++) {
                int iRow = i / depthW;
                int iCol = i - (iRow * depthW);

                // save
                int depthValueInt = resultImgDepth.getRGB(iCol, iRow);
                int compA = (depthValueInt >> 24) & 0xFF;
                int compR = (depthValueInt >> 16) & 0xFF;
                int compG = (depthValueInt >> 8) & 0xFF;
                int compB = (depthValueInt) & 0xFF;

                // Every depth pixel gets its alpha reset, either to STANDARD or, when flagged, to
                // SKIM, for the requested version. The RGB channels are kept unchanged.
                int compACorr = RvDepthBuffer.DepthBufferPointQuality.STANDARD.getVal(depthBuffVersion);
                if (intBuff.get(i) == 1) {// garder les 3 composantes couleurs, mais remetre la composante ALPHA a -> neutral
                    compACorr = RvDepthBuffer.DepthBufferPointQuality.SKIM.getVal(depthBuffVersion);
                    // nbpointsFiltered also counts here, so a pixel flagged by the colour pass is
                    // counted twice in the logged total.
                    nbpointsFiltered++;
                }

                // save
                final int outRGB = compACorr << 24 | compR << 16 | compG << 8 | compB;
                resultImgDepth.setRGB(iCol, iRow, outRGB);
            }

            // write updated depth buffer
            RvUtilImage.saveImage(resultImgDepth, depthFile, ImageFileExt.PNG);

            // On regénère les depth buffer de toutes les tailles pour la base...
            RvUtilDepthBufferPano.createSmallPanoramicDepthBuffers(db, getDepthBufferPath(null, RvLocator.ImageFormat.DEPTH, CanvasDimensions.ORIG));

            generateMasks(imgFlags, BWMaskBufferNOF, ColMaskBufferNOF, fileBWMask, ColMaskfile, dirFullIMG);

            // enregistrer dans le TAG du Locator,les infos de la transformation effectuee:
            RvDepthBuffer.DepthBufferVersion depthBufferFormat = getParams().getDepthBufferFormat();
            if (depthBufferFormat == null) {
                depthBufferFormat = RvDepthBuffer.DepthBufferVersion.UNDEFINED;
            }

            // The previous and new depth buffer formats are stored as locator tags, recording what
            // this pass produced.
            this.getLocator().Update_Locator_Tag("PREVIOUSDEPTHBUFFERFORMAT", depthBufferFormat.toString());
            this.getLocator().Update_Locator_Tag("DEPTHBUFFERFORMAT", RvDepthBuffer.defaultDepthBufferFormat.toString());
            Date dt = new Date();
            final String fdt = new SimpleDateFormat("yyyyMMdd_HHmmss").format(dt);

            String details = distanceDeReference + "/" + gradiantNormRatioWrtCurrDistance_MaxValueAllowed + "/" + gradiantThresholdPower;
            str = fdt + "; filtered " + nbpointsFiltered + "; (" + details + ")";
            this.getLocator().Update_Locator_Tag("FILTERED_SKIM", str);

            hGPUManager.release();

            String timeSpanSeconds = RvUtilDate.getTimeSpan_seconds(starttimeMilli);
            Rvlog.logger.info("processed in {}", timeSpanSeconds);
            if (textAreaLog != null) {
                textAreaLog.accept(" done in " + timeSpanSeconds);
            }
        } // try
        catch (Throwable e) {
            Rvlog.logger.error("error writing images : ");
            Rvlog.logger.error(Rvlog.toString(e));
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * Writes the flagged pixels into the unfiltered masks, saves them over the current mask files,
     * and regenerates the Z slices under the given prefixes.
     */
    private void generateMasks(RvBuffer<IntBuffer> imgFlags, BufferedImage BWMaskBufferNOF, BufferedImage ColMaskBufferNOF, File fileBWMask, File ColMaskfile, Path directory) {
        final IntBuffer intBuff = imgFlags.getBuffer();
        int imageH = BWMaskBufferNOF.getHeight();
        int imageWidthIncludingMargin = BWMaskBufferNOF.getWidth();

        for (int ind = 0; ind < imageWidthIncludingMargin * imageH; ind++) {
            int iRow = ind / imageWidthIncludingMargin;
            int iCol = ind - (iRow * imageWidthIncludingMargin);

            if (intBuff.get(ind) == 1) {
                // Flagged image pixels are painted pure red with alpha 0 in both masks before they
                // are saved and sliced into Z tiles.
                BWMaskBufferNOF.setRGB(iCol, iRow, 0xFF0000);
                if (ColMaskBufferNOF != null) {
                    ColMaskBufferNOF.setRGB(iCol, iRow, 0xFF0000);
                }
            }
        } // for(ind)

        // write updated mask images
        String imagePrefix = getParams().getImageSlicePrefix();
        Rvlog.logger.info("Saving BW mask images... ");

        RvUtilImage.saveImage(BWMaskBufferNOF, fileBWMask, ImageFileExt.JPG);
        String prefix = imagePrefix + RvLocator.ImageFormat.GRAY.getSuffix() + RvLocator.ImageFormat.MASK.getSuffix();

        RvUtilImage.createPanoramicImage_Z(BWMaskBufferNOF, directory, prefix, 0);

        if (ColMaskBufferNOF != null) {
            Rvlog.logger.info("Saving color mask images... ");
            RvUtilImage.saveImage(ColMaskBufferNOF, ColMaskfile, ImageFileExt.JPG);
            prefix = imagePrefix + RvLocator.ImageFormat.COLOR.getSuffix() + RvLocator.ImageFormat.MASK.getSuffix();

            RvUtilImage.createPanoramicImage_Z(ColMaskBufferNOF, directory, prefix, 0);
        }

    }

    /**
     *
     * @return true if either depth buffer exist, false otherwise
     */
    @Override
    public boolean hasDepthBuffer() {
        ImageResource res = getResource(LocImageType.getDepthPicking(), CacheOperation.NONE);
        if (res != null && res.exists()) {
            return true;
        }
        res = getResource(LocImageType.getDepthRender(), CacheOperation.NONE);
        if (res != null && res.exists()) {
            return true;
        }
        return false;
    }

    /**
     * EXPERIMENTAL: Replaces getExistingImagePath
     *
     * @return the local file path if this is backed by a single file, null otherwise
     */
    @Override
    @Nullable
    public Path getPath() {
        return m_source == null ? null : m_source.getPath();
    }

    /***************************************************************************
     * overloads the ISource descrption to move some features here.
     */

    @Override
    @Deprecated
    @Nullable
    public LocatorSourceDescriptor describe(@Nullable LocImageType locImageType) {
        if (locImageType == null) {
            return null;
        }
        RvProject project = RvUtil.defaultIfNull(getLocator(), RvLocator::getRelatedProject, null);
        LocatorSourceDescriptor base;
        if (project != null && project.isLocatorDataSource()) {
            base = project.describeSource(getLocator(), locImageType);
        } else {
            base = super.describe(locImageType);
        }
        if (locImageType.isMipMap()) {
            return describeMipMap(locImageType, base);
        } else {
            return base;
        }
    }

    @Deprecated
    private LocatorSourceDescriptor describeMipMap(@NotNull LocImageType locImageType, @NotNull LocatorSourceDescriptor base) {
        if (locImageType.isMipMapSub()) {
            return new MipmapLegacyDescriptor(this, base, locImageType.col(), locImageType.row());
        } else {
            return getParams().describeMipMap(base);
        }
    }

    @Deprecated
    public ImageDescriptor describeCheckLarge(@Nullable LocImageType locImageType) {
        return describeCheckLarge(locImageType, locImageType.getModeRes());
    }

    @Deprecated
    public ImageDescriptor describeCheckLarge(@Nullable LocImageType locImageType, @NotNull ImageResource.AcceptedMode eMode) {
        boolean bCheckLarge = needsToCheckLarge(locImageType);
        return ImageDescriptor.create(describe(locImageType), eMode, null, bCheckLarge);
    }

    public boolean needsToCheckLarge(@Nullable LocImageType locImageType) {
        if (locImageType.getCanvasDim() != CanvasDimensions.ORIG) {
            return false;
        }

        var loc = getLocator();
        if (loc == null) {
            return true;
        }

        // A width of zero or less means no depth buffer size is known yet, so no large check is
        // requested.
        final int size = loc.theoricDepthBufferWidth(); // could be zero as none is available.. e.g. when unstacking..
        if (size <= 0) {
            return false;
        }

        // Only original-size depth buffers wider than 32768 pixels need the large-image path. An
        // absent locator asks for it to be on the safe side.
        if (size > 32_768) {
            return true;
        }
        return false;
    }

    /*
     * @see demolition.ISource#descriptors(demolition.LocImageType) Note: this method uses the file system for resolving base URLs when
     * forType represents a 'MipMap' resource. Ultimately we would favor the 'Describer' to handle this, but it can require a double loading I/O, since it needs to
     * know the image format.
     */
    @Override
    @Deprecated
    public Stream<LocatorSourceDescriptor> descriptors(@NotNull LocImageType forType) {
        // Multi mip-map types only produce descriptors for regular colour. Other multi mip-map
        // types produce none.
        if (forType.isMipMapMulti()) {
            // only do MipMap for:
            return forType.isRegularColor() ? mipMaps(forType).filter(Objects::nonNull) : Stream.empty();
        }
        return Stream.of(describe(forType))
                .filter(Objects::nonNull);
    }

    @Deprecated
    private Stream<LocatorSourceDescriptor> mipMaps(@NotNull LocImageType forType) {
        if (!isUHD()) {
            return Stream.empty();
        }
        final int iCols = getParams().getNumCols();
        final int iRows = getParams().getNumRows();
        // The index is laid out row-major: with 8 columns, index 19 maps to col 3, row 2. This
        // yields one descriptor per UHD tile.
        IntFunction<LocatorSourceDescriptor> mapper = index -> describe(new LocImageType(forType, index % iCols, index / iCols));
        return IntStream.range(0, iCols * iRows).mapToObj(mapper);
    }

    @Override
    public boolean hasImage() {
        if (isUHD()) {
            return hasImage(LocImageType.Z_RES_COLOR);
        }
        return hasImage(LocImageType.HIGH_RES_BW) || hasImage(LocImageType.HIGH_RES_COLOR);
    }

    public boolean hasImage(LocImageType type) {
        return backingExists(describe(type));
    }

    private boolean backingExists(@Nullable LocatorSourceDescriptor desc) {
        return this.m_manager.getStream(desc).exists();
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return getLocator().getAllPropertiesStream();
    }

    @Override
    public String contextDependentType() {
        return "Pano Pack";
    }

    /**
     * this call only makes sense if this is a Pack that can be associated to a folder.
     * @return the local folder, or null if it could not be created
     */
    @Nullable
    public Path ensureFolderExists() {
        Path pathRes = this.getPath();
        if (pathRes != null && !RvUtilFile.ensureFolderExists(pathRes)) {
            pathRes = null;
        }
        return pathRes;
    }

    @Nullable
    public LocImageType getExistingColorOrGray(@NotNull LocImageType type) {
        if (typeIsAvailable(type)) {
            return type;
        }

        // UHD packs have no regular high-resolution colour, so a missing type is redirected to the
        // UHD or mip-map equivalent rather than flipped between colour and gray.
        if (isUHD()) {
            return uhdOverrideType(type);
        }

        // handle case where the color image is missing
        // this is special, because we used to treat users as if they had access to all regular non-mask views of all resource types,
        // but in that case, the Z Masks were missing (we only have the MIP version).
        if (type.isMask() && typeIsAvailable(LocImageType.Z_RES_DEPTH)) {
            final var noMaskImage = type.setMask(false);
            // force using regular Z resolution.
            if (typeIsAvailable(noMaskImage)) {
                return type;
            }
            if (typeIsAvailable(noMaskImage.flipColor())) {
                return type.flipColor();
            }
        }

        type = type.flipColor();

        if (typeIsAvailable(type)) {
            return type;
        }

        Rvlog.logger.error("Locator pack {} is trying to display non-existant image (COLOR nor GRAY): {}", this, type);
        return null;
    }

    private LocImageType uhdOverrideType(LocImageType type) {
        // Depth has no UHD substitute.
        if (type.isDepth()) {
            return null;
        }

        // we have no more regular color at high resolutions. They were replaced by MipMapd channels.
        // so we just make sure we can return something as soon as someone asks for regular color
        switch (type.getCanvasDim()) {
            case Z:
            case Z2:
            case TB:
                return typeIsAvailable(LocImageType.Z_RES_UHD) ? LocImageType.Z_RES_UHD : null;
            default:
                // MIP_MAP is only tested for availability. The caller still receives
                // HIGH_RES_COLOR, which the mip-map source backs.
                return typeIsAvailable(MIP_MAP) ? LocImageType.HIGH_RES_COLOR : null;
        }
    }

    /*
     * replaces basename while decoupling the depreced 'describe()' LocatorSourceDescriptor creation.
     * We don't want to Describe() our way out every time.
     */
    public String baseFileName(LocImageType locImageType) {
        return getLocator().getParams().generateImageBaseName(locImageType);
    }

    public Path generateImagePath(LocImageType type) {
        ImageFileExt ext = type.getDefaultExtension();
        return generateImagePath(type, ext);
    }
}
