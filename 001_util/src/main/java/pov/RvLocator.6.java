package pov;

import algo.IRvRegion;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.localarea.RvSiteLocalArea;
import app.project.RvProject;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import demolition.RvDemoManager;
import demolition.RvOCLDrawParams;

import io.LocSourceType;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;

import octree.RvPointCloud;
import octree.RvPointCloudOctree;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import pov.panoramic.ErrorCodes;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;

import properties.IProperty;

import resource.CacheOperation;
import resource.IOwner;
import resource.ImageResource;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;
import tuples.Points;
import tuples.Vectors;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvStringMap;
import util.picking.CanvasDimensions;
import util.picking.IRvPointQualityFilter;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

public class RvLocator extends RvPointCloud {

    private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<>();

    @Deprecated
    private RvSiteStructurePov m_siteStructurePov = null;

    private final RvStringMap m_tagMap = new RvStringMap();

    @Deprecated
    private String m_sSourceType = "";

    private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();

    public ErrorCodes doDemolitionNow(Object uniqueIdentifier, String sTitle) {
        final RvDemoManager hDemoMan = RvDemoManager.getInstance();

        // When the check does not return SUCCESS, a running demolition is taken over with this
        // locator as owner and aborted, and shader patches are reset before returning.
        ErrorCodes code = isDemoRequested();
        if (code != ErrorCodes.SUCCESS) {
            if (hDemoMan.isBusy()) {
                hDemoMan.setBusyIfNot(true, true, this);
                hDemoMan.abort();
            }
            updateShaderPatches(null, false);
            return code;
        }

        // The busy flag is claimed under uniqueIdentifier; if another task already holds it,
        // nothing is started and the flag is left untouched.
        if (!hDemoMan.setBusyIfNot(true, true, uniqueIdentifier)) {
            Rvlog.logger.error("Octree projection requested, but OCL is already performing a task!");
            return ErrorCodes.SKIPPED;
        }

        IRvNotifProgress notif = hDemoMan.createDemoProgressNotif(name() + " " + hDemoMan.getActiveCampProjType().getTitle() + sTitle);

        notif.accept(1f, "Loading image...");

        LocImageType typeImage = getOrCreatePack().getFirstType(LocImageType.HIGH_RES_COLOR, LocImageType.HIGH_RES_BW);
        // Returning here leaves the busy flag claimed above set, because freeBusy is only reached
        // at the end of the method.
        if (typeImage == null) {
            notif.addError("The scanorama is missing color/gray image: " + name());
            notif.fail("Missing image/depth.");
            return ErrorCodes.UNPREPARED;
        }
        notif.accept(5f, "Loading depth...");

        ErrorCodes exitCode = doDemolitionNow(notif);
        // A run that ended with SUCCESS is reported as ABORT when an abort was requested during
        // it.
        if (exitCode == ErrorCodes.SUCCESS) {
            if (hDemoMan.isAborting()) {
                exitCode = ErrorCodes.ABORT;
                notif.addInfo("Demolition aborted.");
            } else {
                notif.addInfo("Completed successfully!");
            }
        }

        hDemoMan.freeBusy();
        return exitCode;
    }

    /**
     * Checks if an octree projection of any type is allowed.
     *
     * @return how to compute the current locator demolition.
     */
    private ErrorCodes isDemoRequested() {
        RvDemoManager hDemoMan = RvDemoManager.getInstance();

        if (getDemolisher() == null) {
            return ErrorCodes.SKIPPED;
        }

        CanvasDimensions dim = hDemoMan.demoSizeLimit();
        if (dim == null || !hasDepthBuffer()) {
            return ErrorCodes.UNPREPARED;
        }

        RvDemoManager.OctreeProjectionType projType = hDemoMan.getActiveCampProjType();
        if (projType == RvDemoManager.OctreeProjectionType.DISABLED) {
            return ErrorCodes.SKIPPED;
        }
        RvOCLDrawParams hDrawParams = hDemoMan.getDrawParams(projType);

        ErrorCodes bResult = ErrorCodes.SKIPPED;

        boolean bHasPatches = hasTempPatchesOnDisk();
        boolean bTouches = getDemolisher().touchesAnyVols();

        // Any patches left on disk are cleared first, so from here on bHasPatches is always false
        // and the branches that test it reduce to fixed results.
        if (bHasPatches) {
            clearPatches();
            bHasPatches = false;
        }

        //determining here what is the desired action to perform considering settings
        if (hDrawParams.getDensity() <= 0 || !bTouches) {
            // here we know there are no Demolition Patches
            Rvlog.logger.info("Octree projection was skipped because no points were requested or no volumes were nearby.");

            if (bHasPatches) {
                bResult = ErrorCodes.SUCCESS;
            }

        } else {
            if (bHasPatches) {
                setCleanDemo();
            } else {
                bResult = ErrorCodes.SUCCESS;
            }
        }
        return bResult;
    }

    protected boolean hasPatchesLoaded() {
        RvPanoResourcePack packPano = getPackDest();
        if (packPano == null) {
            return false;
        } else if (packPano.getResource(LocImageType.HIGH_RES_DEPTH).isReady()
                && packPano.getResource(LocImageType.HIGH_RES_COLOR).isReady()) {
            return true;
        }
        return false;
    }

    /**
     * @return whether the demolisher does collisions, false when there is no demolisher.
     */
    public boolean updateCollisionInfo() {
        Optional<Boolean> doCollisions = Optional.ofNullable(getDemolisher()).map(RvDemolisher::doCollisions);
        return doCollisions.orElse(false);
    }

    /**
     * Creates an empty ARGB image, 512 rows per latitude subdivision and twice as wide as high.
     */
    public static BufferedImage createDefaultImage(int nbSubdivLat) {
        // For nbSubdivLat = 2 the image is 1024 rows by 2048 columns; 0 gives zero size, which
        // BufferedImage rejects.
        int h = nbSubdivLat * 512;
        int w = 2 * h;
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    public static enum PublicationStatus {
        UNKNOWN, UNCONVERTED, // locator has not been converted
        LOC_EXTERNAL, // for external locators
        LOC_RAW, // raw loc
        DE,
        PATCH, // for patches
        PUBLISHED, PUBLISHING;
    }

    public boolean deleteSelfFromDisk() {
        // A locator that may not be deleted from disk counts as handled, so the result is true.
        if (!isDeletableFromDisk()) {
            return true;
        }

        // remove from selection
        RvSelectionManager.getCurrent().deselectSiteStructurePov(siteStructurePov());

        // remove references
        m_siteStructurePov = null;
        m_attachedSiteLocalAreas.clear();

        // Cached resources are flushed before deletion so their files are no longer in use.
        applyAll(CacheOperation.FLUSH);

        Path pathRootDir = getPathRootDir();
        // With no root directory, the result is true only for an unconverted locator, which has
        // nothing on disk.
        if (RvUtil.isNullOrEmpty(pathRootDir)) {
            return statusIs(PublicationStatus.UNCONVERTED);
        }

        File pathToDelete = pathRootDir.toFile();
        Exception ex = null;
        // Up to three attempts, each preceded by a 200 ms pause, so a folder still held open by
        // flushed resources gets time to be released.
        for (int i = 0; i < 3; i++) {
            try {
                Thread.sleep(200);
                FileUtils.deleteDirectory(pathRootDir.toFile());
                FileUtils.deleteDirectory(pathToDelete);
                Rvlog.logger.debug("Deleted locator " + getName() + " at " + pathRootDir);
                return true;
            } catch (Exception e) {
                ex = e;
            }
        }
        Rvlog.logger.error("Failed to delete locator folder " + getName() + " at " + getPathRootDir());
        Rvlog.logger.error(Rvlog.toString(ex));
        return false;
    }

    public boolean hasTempPatchesOnDisk() {
        if (!Feature.DEMOL_VIEW.isAvailable()) {
            return false;
        }

        Path path = getPatchDir();
        if (path == null) {
            return false;
        }

        // The patch folder's existence alone marks patches as present; its contents are not
        // checked.
        return path.toFile().exists();
    }

    @Override
    public void cleanBufferedData() {
        // do nothing
    }

    @Override
    public String acquisitionKey() {
        return null;
    }

    @Override
    public boolean isVisitingModeAvailable() {
        return false;
    }

    @Override
    public RvPointCloudOctree getOctree() {
        return null;
    }

    @Override
    public List<IRvSpatialIndexingRecord> getSpatialIndexingRecords(@NotNull RvPointSearchParameters params) {
        List<RegionContainer> insideTheseVolumes = params.getIsolationVolumes();
        List<RegionContainer> outsideTheseVolumes = params.getExclusionVolumes();
        int granularity = params.getGranularity();
        // Without isolation volumes there is nothing to search, and null is returned rather than
        // an empty list.
        if (RvUtil.isNullOrEmpty(insideTheseVolumes)) {
            return null;
        }

        RvPanoResourcePack packPano = getPack();
        if (packPano == null) {
            Rvlog.logger.error("Only supports pano!");
            return null;
        }

        RvDepthBufferPano db = packPano.getBestDepthBufferNow(false);
        if (db == null) {
            Rvlog.logger.debug("Depth buffer not avilable!");
            return null;
        }

        ImageResource colorBuffer = packPano.getResource(LocImageType.HIGH_RES_COLOR);
        BufferedImage srcImgBuffer = colorBuffer.getIfReady();

        if (srcImgBuffer == null) {
            ImageResource intensityBuffer = packPano.getResource(LocImageType.HIGH_RES_BW);
            srcImgBuffer = intensityBuffer.getIfReady();
        }
        // With no application state the standard point quality is used.
        IRvPointQualityFilter pointQualityFilter = appState() != null ? appState().getCurrentRequestedPointQuality() : RvDepthBuffer.DepthBufferPointQuality.STANDARD;
        int searchResolution = granularity;
        List<IRvSpatialIndexingRecord> records = db.getPointsInsideGeometry(srcImgBuffer, getParams().imageMargin(), null, matDepthToData(), insideTheseVolumes, outsideTheseVolumes, searchResolution, pointQualityFilter, getRelatedProject());
        return records;
    }

    @Override
    public IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eye, Vectors.Vector3d direction, double distanceToPivotMin, double distanceToPivotMax, float neighborhoodRadiusAt1meterRange, int pickShape, RvLocator locator, boolean bOnlyDisplayedNodes, List<RegionContainer> insideVolumes, IRvRegion.IntersectMode intersectMode, List<RegionContainer> outsideVolumes, Predicate<IRvSpatialIndexingRecord> conditionOnMask, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
        // Only picks aimed at no locator or at this one are answered.
        if (locator != null && locator != this) {
            return null;
        }
        double distTolerance = 0.1;
        // the depth buffer search only works from the locator's center
        if (RvUtilGeom.distance(eye, getCenter()) > distTolerance) {
            Rvlog.logger.error("IMPOSSIBLE DE FAIRE UNE RECHERCHE OPTIMISEE DANS LE DEPTH BUFFER");
            return null;
        }
        RvLocatorResourcePack pack = getPack();
        if (pack == null) {
            return null;
        }
        return pack.getRecord(direction, insideVolumes, intersectMode, outsideVolumes, layerPredicate);
    }

    public double calculateLimitLattitudeAngleRadian(LocImageType bestImageTypeByMode) {
        return getOrCreatePack().calculateLimitLattitudeAngleRadian(bestImageTypeByMode);
    }

    /**
     * search the nearest point in the nearest pick depth buffer with a filter
     * to avoid glass pixels
     *
     * @param filterPointquality
     * @param clickedDirectionInLocatorSystem
     * @param bBlocking
     * @return the angularly closest point, or null for UHD and POI locators or when none is found
     */
    @Nullable
    public Points.Point3d pickNearestPoint(IRvPointQualityFilter filterPointquality, Vectors.Vector3d clickedDirectionInLocatorSystem, boolean bBlocking) {
        if (isUHD() || isPOI()) {
            return null;
        }

        RvDepthBuffer pdb = getBestPickDB(bBlocking);
        if (pdb == null) {
            return null;
        }
        // The clicked direction is offset from the locator position to give a point along the line
        // of sight.
        Points.Point3d pointInSight = RvUtilGeom.additionne(position(), clickedDirectionInLocatorSystem);
        List<Points.Point3d> points = pdb.getNeighborPoints(matDepthToData(), matDataToDepth(), pointInSight, filterPointquality);
        if (RvUtil.isNullOrEmpty(points)) {
            return null;
        }

        Points.Point3d eye = getCenter();
        return RvUtilPointCloud.getAngularClosestPoint(points, null, eye, pointInSight, null);
    }

    /**
     * Get the original-size pick depth buffer if precise picking setting is
     * enabled and it is available. Else use the Z-size one.
     *
     * @param bBlocking
     * @return
     */
    @Nullable
    private RvDepthBuffer getBestPickDB(boolean bBlocking) {
        // The original-size buffer is tried first only when precise picking is on; a null result
        // falls back to the Z size.
        if (RvGraphicalSettings.isPrecisePicking()) {
            RvDepthBuffer pdb = getPatchedPickDB(CanvasDimensions.ORIG, bBlocking);
            if (pdb != null) {
                return pdb;
            }
        }

        return getPatchedPickDB(CanvasDimensions.Z, bBlocking);
    }

    /**
     *
     * @return the current name of the locator without any '-', '_' or '.'
     */
    @NotNull
    public String getNameWithoutSpecialCharacters() {
        return getStringWithoutSpecialCharacters(name());
    }

    /**
     *
     * @return the survey name of the locator without any '-', '_' or '.'
     */
    @NotNull
    public String getSurveyNameWithoutSpecialCharacters() {
        String surveyName = getSurveyName();
        if (RvUtil.isNullOrEmpty(surveyName)) {
            // An empty result signals that no survey name is set.
            Rvlog.logger.error("Locator " + name() + " has no SurveyName defined, can't use a search on that field");
            return "";
        }

        return getStringWithoutSpecialCharacters(surveyName);
    }

    @NotNull
    public static String getStringWithoutSpecialCharacters(String str) {
        // Null or empty input gives an empty string and logs an error, so callers never receive
        // null.
        if (RvUtil.isNullOrEmpty(str)) {
            Rvlog.logger.error("Can't use an empty string for replacing caracters!");
            return "";
        }

        // Removes every '-', '_' and '.', then trims surrounding whitespace; "A-1_b.c" becomes
        // "A1bc".
        return str.replace("-", "").replace("_", "").replace(".", "").trim();
    }

    /**
     *
     * @param locs
     * @return the number of locators that have a color texture
     */
    public static int getNumColorLocators(List<RvLocator> locs) {
        int iTotal = 0;
        for (RvLocator loc : locs) {
            if (loc.hasAnyColor()) {
                iTotal++;
            }
        }
        return iTotal;
    }

    public boolean hasAnyColor() {
        // A best image type found by size for high-resolution color means some color texture
        // exists.
        LocImageType type = (getPack() != null) ? getPack().getBestImageTypeBySize(LocImageType.HIGH_RES_COLOR, true) : null;
        if (type != null) {
            return true;
        }

        return false;
    }

    public boolean filtrerPointsRasantsOuLimiteCouleur(boolean isSkimFilteringRequested, float distanceDeReference, float gradiantNormRatioWrtCurrDistance_MaxValueAllowed, float gradiantThresholdPower, Consumer<String> textAreaLog, RvDepthBuffer.DepthBufferVersion depthBuffVersion, int colMin, int colMax) {
        return getOrCreatePack().filtrerPointsRasantsOuLimiteCouleur(isSkimFilteringRequested, distanceDeReference, gradiantNormRatioWrtCurrDistance_MaxValueAllowed, gradiantThresholdPower, textAreaLog, depthBuffVersion, colMin, colMax);
    }

    /**
     * @return a path filter for identifying locator files.
     */
    public static Predicate<Path> filePathFilter() {
        return RvLocator::isLocator;
    }

    /**
     * @return a name filter for identifying locator files.
     */
    public static Predicate<String> fileNameFilter() {
        return RvLocator::isLocator;
    }

    private static boolean isLocator(String fileName) {
        // The name is lowercased first, so "SCAN.LOC" and "scan.loc" both match.
        return FilenameUtils.isExtension(fileName.toLowerCase(), "loc");
    }

    private static boolean isLocator(Path p) {
        return isLocator(p.getFileName().toString());
    }

    public Path getDemoCampPath() {
        RvProject project = getRelatedProject();
        return project == null ? null : project.getDemoCampPath();
    }

    /**
     * Serializes the tag map against shared sorted key and value tables: the short path, three
     * counts, then small, medium and unique entries in that order.
     */
    public ByteArrayOutputStream writeToCache(List<String> sortedKeys, List<String> sortedValues) throws IOException {
        ByteArrayOutputStream ret = new ByteArrayOutputStream(512);
        DataOutputStream data = new DataOutputStream(ret);
        List<Points.Point2i> smallValues = new ArrayList<>(m_tagMap.size());
        List<Points.Point2i> mediumValues = new ArrayList<>();
        List<IntString> uniqueValues = new ArrayList<>();
        m_tagMap.forEach((key, value) -> {
            // indexOf returns -1 for a key missing from sortedKeys, and that -1 is written as is,
            // as 255 in a byte or 0xFFFF in a short.
            final int keyIdx = sortedKeys.indexOf(key);
            final int valueIdx = sortedValues.indexOf(value);
            // A value not found in sortedValues is written inline as UTF text after its key index
            // instead of as an index.
            if (valueIdx < 0) {
                uniqueValues.add(new IntString(keyIdx, value));
            } else {
                // Pairs whose key and value indexes both fit in 0..255 are stored as one byte
                // each; others fall to the two-byte medium list.
                if (keyIdx < 256 && valueIdx < 256) {
                    smallValues.add(new Points.Point2i(keyIdx, valueIdx));
                } else {
                    mediumValues.add(new Points.Point2i(keyIdx, valueIdx));
                }
            }
        });

        // The path is written with Unix delimiters so the cached bytes are the same whichever
        // separator the running platform uses.
        data.writeUTF(RvUtilFile.convertDelimsUnix(shortPath()));
        // The three counts are written with write(int), which keeps only the low 8 bits, so each
        // count is read back modulo 256.
        data.write(smallValues.size());
        data.write(mediumValues.size());
        data.write(uniqueValues.size());
        for (Points.Point2i dataPoint : smallValues) {
            data.write(dataPoint.x);
            data.write(dataPoint.y);
        }
        for (Points.Point2i dataPoint : mediumValues) {
            data.writeShort(dataPoint.x);
            data.writeShort(dataPoint.y);
        }
        for (IntString dataPoint : uniqueValues) {
            data.writeShort(dataPoint.key);
            data.writeUTF(dataPoint.value);
        }
        return ret;
    }

    private static class IntString {

        final int key;
        final String value;

        public IntString(int k, String val) {
            key = k;
            value = val;
        }
    }

    public double getNorthAngleRad() {
        Vectors.Vector3d axisXRealWorld = RvTransformations.getMotorToReal(axisX());
        Vectors.Vector3d axisYRealWorld = RvTransformations.getMotorToReal(axisZ());
        // This call's result is not used; only the X and Z axes feed the angle.
        RvTransformations.getMotorToReal(axisY());

        double cosT = axisXRealWorld.x; // cos sur compas 
        double sinT = axisYRealWorld.x; // sin sur compas
        double angleT = 0; // theta trigonomètrique
        // The quadrant is chosen from the signs of both components because acos alone covers only
        // 0..PI and asin only -PI/2..PI/2.
        if (cosT >= 0 && sinT >= 0) {
            angleT = Math.acos(cosT);
        } else if (cosT < 0 && sinT >= 0) {
            angleT = Math.acos(cosT);
        } else if (cosT >= 0 && sinT < 0) {
            angleT = Math.asin(sinT);
        } else {
            // Third quadrant: with cosT = -0.5 and sinT = -0.866, asin(0.866) + PI gives about
            // 4.19 rad, which is 240 degrees.
            angleT = Math.asin(-1 * sinT) + Math.PI;
        }

        // Turns the trigonometric angle into the angle of the image's left edge: with angleT = 0
        // the result is 1.5 * PI.
        double angleBordGaucheRad = 1.5d * Math.PI - angleT;
        if (getPack() != null) {
            // The image rotation offset is added only when a resource pack exists.
            angleBordGaucheRad = angleBordGaucheRad + imageDeltaRotation();
        }

        // Java's % keeps the sign of the dividend, so a negative angle stays negative here rather
        // than wrapping into 0..2PI.
        return angleBordGaucheRad % (2 * Math.PI); // modulo 2PI

    }

    public boolean hasOwners() {
        return !m_ownersLocator.isEmpty();
    }

    private static volatile int[] $SWITCH_TABLE$app$de$RvDENode$NodeProperty;
    private static volatile int[] $SWITCH_TABLE$app$de$RvDEBase$BaseProperty;
    private static volatile int[] $SWITCH_TABLE$app$de$RvDEElement$ElementProperty;
    private static volatile int[] $SWITCH_TABLE$app$deitem$RvDEItem$ItemProperty;
    private static volatile int[] $SWITCH_TABLE$pov$RvLocator$LocatorProperty;

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.of(LocatorProperty.values());
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        // This reads appState() without a null check, unlike the point search above.
        boolean isEditor = appState().getEditorMode();
        final RvDENode.NodeProperty propNode = prop.as(RvDENode.NodeProperty.class);
        if (propNode != null) {
            // Each switch maps an enum ordinal through its lookup table; the case numbers are
            // positions in that table, not ordinals.
            switch ($SWITCH_TABLE$app$de$RvDENode$NodeProperty()[propNode.ordinal()]) {
                case 4:
                case 6:
                    return IProperty.EditableState.ENABLED;
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        } else {
            final RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
            if (propBase != null) {
                switch ($SWITCH_TABLE$app$de$RvDEBase$BaseProperty()[propBase.ordinal()]) {
                    case 1:
                        return isEditor ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                    case 9:
                        return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
                    default:
                        return IProperty.EditableState.READ_ONLY;
                }
            } else {
                final RvDEElement.ElementProperty propElement = prop.as(RvDEElement.ElementProperty.class);
                if (propElement != null) {
                    switch ($SWITCH_TABLE$app$de$RvDEElement$ElementProperty()[propElement.ordinal()]) {
                        case 5:
                            return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
                        default:
                            return IProperty.EditableState.READ_ONLY;
                    }
                } else {
                    final RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
                    if (propItem != null) {
                        switch ($SWITCH_TABLE$app$deitem$RvDEItem$ItemProperty()[propItem.ordinal()]) {
                            // This case has no break or return, so when the type test fails
                            // control falls through to the READ_ONLY return at the end.
                            case 5:
                                if (isUHD() || isPOI() || LocSourceType.isPanoType(getSourceType()) || getSourceType().equals(LocSourceType.POI) || LocSourceType.isPanoType(LocSourceType.find(m_sSourceType))) {
                                    return isEditor ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                                }
                        }
                    } else {
                        final LocatorProperty propPov = prop.as(LocatorProperty.class);
                        if (propPov != null) {
                            switch ($SWITCH_TABLE$pov$RvLocator$LocatorProperty()[propPov.ordinal()]) {
                                case 7:
                                    return isEditable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                                case 29:
                                    return statusIs(PublicationStatus.UNCONVERTED) && Feature.MSCREATOR.isAvailable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                                case 41:
                                    return (isUHD() || statusIs(PublicationStatus.UNCONVERTED)) && Feature.MSCREATOR.isAvailable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                            }
                        }
                    }
                }
            }
        }
        // Every property not matched above is read-only.
        return IProperty.EditableState.READ_ONLY;
    }
}
