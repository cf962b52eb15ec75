package pov;

import app.appstate.RvAppState;
import app.localarea.RvSiteLocalArea;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import octree.RvPointCloud;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.graphics.RvColorHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;
import util.orga.RvStringMap;
import util.picking.CanvasDimensions;

public class RvLocator extends RvPointCloud {
    final public static Vectors.Vector3d ABSOLUTE_NORTH_DIRECTION_MOTOR = new Vectors.Vector3d(0.0, 0.0, 1.0);
    private String m_docId = "ID-UNKNOWN";
    private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<>();
    protected double m_imageDeltaRotation = 0.0;
    private boolean m_bDirtyDemo = true;
    private int m_id = -1;
    private ArrayList<String> acquisitionKeys = new ArrayList<>();
    private int symbolform = 1;
    private int symbolsize = 6;
    private Color fillcolor = RvLocator.DEFAULT_FILLCOLOR;
    private Color outlinecolor = RvLocator.DEFAULT_OUTLINECOLOR;
    private int outlinesize = 3;
    private String fontname = "Impact";
    private int fontsize = 11;
    private int frameform = 0;
    private Color framefillcolor = RvLocator.DEFAULT_FRAMEFILLCOLOR;
    private Color frameoutlinecolor = RvLocator.DEFAULT_FRAMEOUTLINECOLOR;
    private int frameoutlinesize = 1;
    @Deprecated
    private double m_pointCloudSearchSolidAngle = 0.007853982038795948;
    private boolean m_bIsCalibrated = true;
    @Nullable
    private RvAppState m_appState;
    @NotNull
    private String m_name;
    private VersionDate m_versiondate = VersionDate.DEFAULT;
    private Boolean m_ProcessedinSpatialIndex = false;
    private String m_cubemapDirectory;
    private String m_pointCloudDirectory;
    private String m_pointCloudMaskSlicePrefix;
    private String m_pointCloudSlicePrefix;
    private String m_pointCloudSliceFormat = ".dat";
    private int m_BWINTENSITY_MIN = 0;
    private int m_BWINTENSITY_MED = 1;
    private int m_BWINTENSITY_MAX = 255;
    @NotNull
    private Matrices.Mat4d m_matDepthToData = RvMatrixTransformation.getIdentity4d();
    @NotNull
    private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d();
    @NotNull
    private Matrices.Mat4d m_matPhotoToData = RvMatrixTransformation.getIdentity4d();
    @NotNull
    private Matrices.Mat4d m_matDataToPhoto = RvMatrixTransformation.getIdentity4d();
    @Deprecated
    private RvConfigurationManager m_areaHeadersManager = new RvConfigurationManager();
    @Deprecated
    private RvConfigurationManager m_distanceRangeManager = new RvConfigurationManager();
    @Deprecated
    private RvSiteStructurePov m_siteStructurePov = null;
    private int m_theoricDepthBufferWidth = 0;
    private int m_originalImageWidth = 0;
    private int m_originalImageHeight = 0;
    @NotNull
    protected String m_comments = "";
    @NotNull
    private HyperPath m_hyperPath = new HyperPath();
    @NotNull
    private Path m_pathSourceUHD = RvUtilFile.PATH_EMPTY;
    final private RvStringMap m_tagMap = new RvStringMap();
    private int m_creatorId = 0;
    private Date m_dateCreation = new Date();
    @NotNull
    private StationType m_stationType = StationType.UNDEFINED;

    public enum VersionDate {
        MSL("17.02.2025"), DEFAULT("13.07.2015");

        String dateStr;

        public String getDateStr() {
            return dateStr;
        }

        /**
         * Dashes and slashes become dots so "17-02-2025" and "17/02/2025" match "17.02.2025".
         * Matching is by prefix, so a partial date such as "17.02" is enough. Values are tried in
         * declaration order, so MSL wins before DEFAULT. Null, empty or unmatched input gives
         * DEFAULT.
         */
        static VersionDate fromString(String str) {
            if (RvUtil.isNullOrEmpty(str)) return DEFAULT;
            str = str.replace("-", ".");
            str = str.replace("/", ".");
            for (VersionDate value : values()) {
                if (value.getDateStr().startsWith(str)) {
                    return value;
                }
            }
            return DEFAULT;
        }

        private VersionDate(String valueStr) {
            dateStr = valueStr;
        }
    }

    @Deprecated
    private int m_headerSize = 12;
    @Deprecated
    private String m_sSourceType = "";
    private boolean m_georefValue = true;
    private String m_acquisitionKey = "";
    @NotNull
    private LocSourceType m_sourceType = LocSourceType.UNDEFINED;
    private double m_gammaCorrection = 1.0;
    @Deprecated
    private RvLocator m_standardVersion = null;
    @Deprecated
    private RvLocator m_highResoVersion = null;
    @Nullable
    protected RvPanoResourcePack m_packResources;
    @NotNull
    protected final PanoLocParams m_locParams;
    @NotNull
    protected String m_sProducerName = "UNDEFINED";
    @NotNull
    protected String m_sInFileName = "UNDEFINED";
    protected PublicationStatus m_status = PublicationStatus.UNKNOWN;

    /**
     * Copies every persisted and display field from source. Matrices, lists, metadata, dates,
     * colours and the hyperpath are copied into new objects, so later edits to one locator do not
     * reach the other. The app state, site structure and the two linked locator versions stay
     * shared by reference. The tag map and resource pack of this locator are left as they are.
     */
    public final void overwriteFrom(final RvLocator source) {
        this.m_siteStructurePov = source.m_siteStructurePov;
        this.m_appState = source.m_appState;
        this.m_standardVersion = source.m_standardVersion;
        this.m_highResoVersion = source.m_highResoVersion;
        this.m_name = source.m_name;
        this.m_docId = source.m_docId;
        this.m_stationType = source.getStationType();
        this.m_sSourceType = source.m_sSourceType;
        this.m_sourceType = source.m_sourceType;
        this.m_comments = source.m_comments;
        this.m_versiondate = source.m_versiondate;
        this.m_pathSourceUHD = source.m_pathSourceUHD;
        this.m_cubemapDirectory = source.m_cubemapDirectory;
        this.m_pointCloudDirectory = source.m_pointCloudDirectory;
        this.m_pointCloudMaskSlicePrefix = source.m_pointCloudMaskSlicePrefix;
        this.m_pointCloudSlicePrefix = source.m_pointCloudSlicePrefix;
        this.m_pointCloudSliceFormat = source.m_pointCloudSliceFormat;
        this.m_acquisitionKey = source.m_acquisitionKey;
        this.fontname = source.fontname;
        this.acquisitionKeys = new ArrayList<>(source.acquisitionKeys);
        this.m_attachedSiteLocalAreas = new ArrayList<>(source.m_attachedSiteLocalAreas);
        this.m_metadata = new RvMetadataSet(source.m_metadata);
        this.m_dateCreation = (Date) source.m_dateCreation.clone();
        this.m_matDepthToData = new Matrices.Mat4d(source.m_matDepthToData);
        // The inverse is computed again from the copied matrix instead of copied, so each forward
        // and inverse pair always matches.
        this.m_matDataToDepth = RvMatrixTransformation.invert(this.m_matDepthToData);
        this.m_matPhotoToData = new Matrices.Mat4d(source.m_matPhotoToData);
        this.m_matDataToPhoto = RvMatrixTransformation.invert(this.m_matPhotoToData);
        this.m_areaHeadersManager = new RvConfigurationManager(source.m_areaHeadersManager);
        this.m_distanceRangeManager = new RvConfigurationManager(source.m_distanceRangeManager);
        this.m_hyperPath = new HyperPath(source.m_hyperPath);
        this.fillcolor = new Color(source.fillcolor.getRGB());
        this.outlinecolor = new Color(source.outlinecolor.getRGB());
        this.frameoutlinecolor = new Color(source.frameoutlinecolor.getRGB());
        this.framefillcolor = new Color(source.framefillcolor.getRGB());
        this.m_id = source.id();
        this.m_creatorId = source.m_creatorId;
        this.m_bDirtyDemo = source.m_bDirtyDemo;
        this.m_ProcessedinSpatialIndex = source.m_ProcessedinSpatialIndex;
        this.m_theoricDepthBufferWidth = source.m_theoricDepthBufferWidth;
        this.m_originalImageWidth = source.m_originalImageWidth;
        this.m_originalImageHeight = source.m_originalImageHeight;
        this.m_georefValue = source.m_georefValue;
        this.m_headerSize = source.m_headerSize;
        this.frameoutlinesize = source.frameoutlinesize;
        this.m_BWINTENSITY_MIN = source.m_BWINTENSITY_MIN;
        this.m_BWINTENSITY_MED = source.m_BWINTENSITY_MED;
        this.m_BWINTENSITY_MAX = source.m_BWINTENSITY_MAX;
        this.m_bIsCalibrated = source.m_bIsCalibrated;
        this.m_pointCloudSearchSolidAngle = source.m_pointCloudSearchSolidAngle;
        this.symbolform = source.symbolform;
        this.symbolsize = source.symbolsize;
        this.outlinesize = source.outlinesize;
        this.fontsize = source.fontsize;
        this.frameform = source.frameform;
        this.m_gammaCorrection = source.m_gammaCorrection;
        this.m_sInFileName = source.m_sInFileName;
        this.m_sProducerName = source.m_sProducerName;
        this.m_imageDeltaRotation = source.m_imageDeltaRotation;
        this.m_status = source.m_status;
        // m_locParams is final, so its contents are overwritten in place rather than the field
        // being replaced.
        this.m_locParams.overwriteFrom(source.m_locParams);
        this.setPathLocFile(source.getPathLocFile());
    }

    // Horizontal position of north in the panoramic image, as a fraction of its width.
    public float getImageColumnRatioNorth() {
        // Copy the constant so the shared static north vector is never changed by the transform
        // below.
        final Vectors.Vector3d relativeNorthDirectionMotor = new Vectors.Vector3d(RvLocator.ABSOLUTE_NORTH_DIRECTION_MOTOR);
        // This uses the data-to-depth matrix, the inverse of depth-to-data, to bring absolute
        // north into the scanner's own frame.
        final Matrices.Mat4d transformInvert = this.m_matDataToDepth;
        transformInvert.transform(relativeNorthDirectionMotor);
        final Points.Point3d p = RvTransformations.motorToReal(relativeNorthDirectionMotor.x, relativeNorthDirectionMotor.y, relativeNorthDirectionMotor.z);
        final Points.Point2d sphericalCoords = RvMatrixTransformation.getSphericalCoordinates(p);
        // Worked example: a spherical longitude of pi gives 1 - pi / 6.2831855 = 0.5, the middle
        // column. The float constant is 2 pi, so a longitude of 0 gives 1.0 and the ratio runs
        // right to left as longitude grows.
        return 1.0f - (float) sphericalCoords.x / 6.2831855f;
    }

    public boolean load(final RvMessageManager msgmgr) {
        return this.load(msgmgr, null, null);
    }

    /**
     * The matrices are only derived once the locator info was read; on a failed read they keep
     * their previous values and false is returned.
     */
    public final boolean load(final RvMessageManager msgmgr, final IRvProject project, final RvStringMap cache) {
        if (!this.readLocatorInfo(msgmgr, cache, project)) {
            return false;
        }
        this.calcMatrices();
        return true;
    }

    /**
     * Derives every transformation matrix from depth-to-data, so call this again after that matrix
     * changes.
     */
    public void calcMatrices() {
        this.setTransformationMatrices(this.m_matDepthToData);
    }

    /**
     * Frees the pack's resources and drops the reference. A second call does nothing.
     */
    private void clearPack() {
        if (this.m_packResources == null) {
            return;
        }
        this.m_packResources.freeAll();
        this.m_packResources = null;
    }

    /**
     * Converts a local direction into motor axes before taking spherical coordinates, so both
     * overloads index the same grid.
     */
    public static int[] getAreaIndex(final Vectors.Vector3d dirLocal, final int nbSubdivPlane, final int nbSubdivVertical) {
        final Points.Point3d P = RvTransformations.realToMotor(dirLocal.x, dirLocal.y, dirLocal.z);
        final Points.Point2d sphericalCoord = RvMatrixTransformation.getSphericalCoordinates(P);
        return getAreaIndex(sphericalCoord, nbSubdivPlane, nbSubdivVertical);
    }

    public static int[] getAreaIndex(final Points.Point2d sphericalCoord, final int nbSubdivPlane, final int nbSubdivVertical) {
        final int[] areaIndex = new int[2];
        final double thetaX = sphericalCoord.x;
        final double thetaY = sphericalCoord.y;
        final double PI = 3.141592653589793;
        // Column = longitude scaled from [0, 2 pi) to [0, nbSubdivPlane); row = latitude shifted
        // from [-pi/2, pi/2] to [0, pi] and scaled to [0, nbSubdivVertical]. Worked example with 8
        // columns and 4 rows: longitude pi and latitude 0 give (4.0, 2.0), so cell [4, 2].
        final double[] areaIndexDbl = {thetaX * nbSubdivPlane / (2.0 * PI), (PI / 2.0 + thetaY) * nbSubdivVertical / PI};
        // Rounding, not flooring, means a longitude just under 2 pi rounds up to nbSubdivPlane;
        // the clamp below puts it in the last column.
        areaIndex[0] = (int) Math.round(areaIndexDbl[0]);
        if (areaIndex[0] >= nbSubdivPlane) {
            areaIndex[0] = nbSubdivPlane - 1;
        }
        if (areaIndex[0] < 0) {
            areaIndex[0] = 0;
        }
        // Latitude pi/2 maps exactly to nbSubdivVertical, so the top pole also needs the clamp to
        // stay in range.
        areaIndex[1] = (int) Math.round(areaIndexDbl[1]);
        if (areaIndex[1] >= nbSubdivVertical) {
            areaIndex[1] = nbSubdivVertical - 1;
        }
        if (areaIndex[1] < 0) {
            areaIndex[1] = 0;
        }
        return areaIndex;
    }

    public boolean writeFile(final boolean bWithDisplayInfo) {
        return this.writeFile(null, bWithDisplayInfo, false);
    }

    /**
     * A null or empty destination writes back to the locator's own file.
     */
    public boolean writeFile(@Nullable Path destination, final boolean bWithDisplayInfo, boolean forMSL) {
        if (RvUtil.isNullOrEmpty(destination)) {
            destination = getPathLocFile();
        }
        // try-with-resources closes the writer even if writing throws; a file that cannot be
        // opened gives false after logging.
        try (PrintWriter outLocator = new PrintWriter(destination.toFile())) {
            writeLines(bWithDisplayInfo, outLocator, forMSL);
            return true;
        } catch (IOException e) {
            Rvlog.logger.error("Couldn't write file: " + destination);
            return false;
        }
    }

    /**
     * Always includes the display block; the text is the same that writeFile would produce with
     * display info.
     */
    public String writeLines(boolean forMSL) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        writeLines(true, writer, forMSL);
        return stringWriter.toString();
    }

    private void writeLines(final boolean bWithDisplayInfo, final PrintWriter outLocator, boolean forMSL) {
        // The version date written depends only on the target format, not on the version this
        // locator was read with.
        String versiondDate = (forMSL) ? VersionDate.MSL.getDateStr() : VersionDate.DEFAULT.getDateStr();
        outLocator.println("VERSIONDATE:: " + versiondDate);
        outLocator.println("ID:: " + this.id());
        outLocator.println("LOCATOR TYPE:: " + getStationType().getDefaultString());
        outLocator.println("NAME:: " + this.name());
        // The MSL format leaves out the directory, prefix and suffix lines.
        if (!forMSL) {
            outLocator.println("POINT CLOUD DIRECTORY:: PCS");
            outLocator.println("POINT CLOUD PREFIX:: " + this.name());
            outLocator.println("IMAGE PREFIX::" + getParams().getImageSlicePrefix());
            outLocator.println("IMAGE DIRECTORY:: IMG");
            outLocator.println("SUFFIX GREY:: " + ImageFormat.GRAY.getSuffix());
            outLocator.println("SUFFIX COLOR:: " + ImageFormat.COLOR.getSuffix());
            outLocator.println("SUFFIX MASK:: " + ImageFormat.MASK.getSuffix());
            outLocator.println("SUFFIX DEZOOM:: " + CanvasDimensions.Z.getSuffix());
        }
        outLocator.println("IMAGE LONGITUDE SUBDIVISION:: " + getParams().getNumCols());
        outLocator.println("LIMIT LATTITUDE:: " + this.getLimitLattitude());
        outLocator.println("FORMAT:: " + pointCloudSliceFormat());
        outLocator.println("CALIBRATED:: " + (this.m_bIsCalibrated ? "1" : "0"));
        outLocator.println("Georef:: " + this.m_georefValue);
        // Position and axes are written in real axes, not motor axes. The translation column (m03,
        // m13, m23) is the scanner position and columns 0 to 2 are its X, Y and Z axes.
        final Matrices.Mat4d matrixInDataSystemReal = RvTransformations.motorInOutToRealInOut(matDepthToData());
        outLocator.println("SCANNER POSITION:: " + matrixInDataSystemReal.m03 + " " + matrixInDataSystemReal.m13 + " " + matrixInDataSystemReal.m23);
        outLocator.println("SCANNER AXIS X:: " + matrixInDataSystemReal.m00 + " " + matrixInDataSystemReal.m10 + " " + matrixInDataSystemReal.m20);
        outLocator.println("SCANNER AXIS Y:: " + matrixInDataSystemReal.m01 + " " + matrixInDataSystemReal.m11 + " " + matrixInDataSystemReal.m21);
        outLocator.println("SCANNER AXIS Z:: " + matrixInDataSystemReal.m02 + " " + matrixInDataSystemReal.m12 + " " + matrixInDataSystemReal.m22);

        // Points of interest carry no image, so image size, rotation and intensity lines are
        // written only for other source types.
        if (getSourceType() != LocSourceType.POI) {
            this.writeImageInfos(outLocator, forMSL);
        }
        final String comments = RvUtil.defaultIfNull(this.comments(), "");
        if (comments != null) {
            // Newlines become "||" so the comment stays on one "TAG:: value" line.
            outLocator.println("COMMENTS:: " + comments.replace("\n", "||"));
        }
        final String hyperlink = RvUtil.defaultIfNull(this.m_hyperPath, HyperPath::toString, "");
        outLocator.println("HYPERLINK:: " + hyperlink);
        outLocator.println("CREATORID:: " + this.creatorId());
        outLocator.println("PRODUCERNAME:: " + this.getProducerName());
        final Date dateCreation = this.dateCreation();
        if (dateCreation != null) {
            // Creation date is written as epoch milliseconds.
            outLocator.println("DATECREATION:: " + String.valueOf(dateCreation.getTime()));
        }
        final LocSourceType importFileObjectType = RvUtil.defaultIfNull(this.getSourceType(), LocSourceType.UNDEFINED);
        outLocator.println("INFILETYPE:: " + importFileObjectType.getName());
        final String pointCloudFile = RvUtil.defaultIfNull(this.getInFileName(), Object::toString, "UNDEFINED");
        outLocator.println("INFILENAME:: " + pointCloudFile);
        if (bWithDisplayInfo) {
            this.writeDisplayInfos(outLocator);
        }
        final RvMetadataSet metadataSet = this.getMetadataSet();
        if (metadataSet != null) {
            metadataSet.write(outLocator);
        }
        // Flush so a caller-supplied writer, such as the StringWriter above, holds the full text
        // before it is read.
        outLocator.flush();
    }

    private void writeImageInfos(final PrintWriter outLocator, boolean forMSL) {
        // Original size is written only when both width and height are known (non-zero).
        if (this.m_originalImageWidth != 0 && this.m_originalImageHeight != 0) {
            outLocator.println("ORIGINAL WIDTH:: " + this.m_originalImageWidth);
            outLocator.println("ORIGINAL HEIGHT:: " + this.m_originalImageHeight);
        }
        if (this.m_theoricDepthBufferWidth != 0) {
            outLocator.println("WIDTH:: " + this.m_theoricDepthBufferWidth);
        }
        outLocator.println("IMAGE ROTATION:: " + this.imageDeltaRotation());
        outLocator.println("BWINTENSITY_MIN:: " + this.get_BWINTENSITY_MIN());
        outLocator.println("BWINTENSITY_MED:: " + this.get_BWINTENSITY_MED());
        outLocator.println("BWINTENSITY_MAX:: " + this.get_BWINTENSITY_MAX());
    }

    /**
     * Writes the symbol, font and frame settings between the "-- DISPLAY --" markers.
     */
    private void writeDisplayInfos(final PrintWriter outLocator) {
        if (outLocator != null) {
            outLocator.println("-- DISPLAY --");
            outLocator.println("symbolform:: " + this.symbolform);
            outLocator.println("symbolsize:: " + this.symbolsize);
            outLocator.println("fillcolor:: " + RvColorHelper.rgbToString(this.fillcolor));
            outLocator.println("outlinecolor:: " + RvColorHelper.rgbToString(this.outlinecolor));
            outLocator.println("outlinesize:: " + this.outlinesize);
            outLocator.println("fontname:: " + this.fontname);
            outLocator.println("fontsize:: " + this.fontsize);
            outLocator.println("frameform:: " + this.frameform);
            outLocator.println("framefillcolor:: " + RvColorHelper.rgbToString(this.framefillcolor));
            outLocator.println("frameoutlinecolor:: " + RvColorHelper.rgbToString(this.frameoutlinecolor));
            outLocator.println("frameoutlinesize:: " + this.frameoutlinesize);
            outLocator.println("-- DISPLAY END --");
        }
    }

    public RvStringMap getTagMap() {
        return this.m_tagMap;
    }

    @Nullable
    public String getLocatorTag(final String name) {
        return this.m_tagMap.get(name);
    }

    /**
     * -1 marks a tag set from code rather than read from a file line.
     */
    protected boolean setLocatorTag(final String tag, final String dataStr) {
        return this.setLocatorTag(tag, dataStr, -1);
    }

    /**
     * Lines without a value are ignored, so an empty tag never overwrites an existing one.
     */
    private void setLocatorTag(final LocFileLine line) {
        if (!line.hasValue) {
            return;
        }
        final String tag = line.tag;
        final String dataStr = line.value;
        this.setLocatorTag(tag, dataStr, line.num);
    }
}
