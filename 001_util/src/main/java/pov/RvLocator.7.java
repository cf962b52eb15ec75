package pov;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import octree.RvPointCloud;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import pov.panoramic.POIBranchGroup;
import pov.panoramic.PanoramicPovBranchGroup;
import pov.panoramic.RvPanoResourcePack;
import preferences.Translation;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Tuple3;
import tuples.Vectors;

import util.HyperPath;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;
import view.pov.RvPanelPointOfView;

/**
 * An RvLocator holds the panoramic resources of a viewpoint (POV) or of a point of interest (POI), through its resource pack.
 */

public class RvLocator extends RvPointCloud {
    public enum PublicationStatus {
        UNKNOWN,
        UNCONVERTED,
        LOC_EXTERNAL,
        LOC_RAW,
        DE,
        PATCH,
        PUBLISHED,
        PUBLISHING
    }

    public enum ImageFormat {
        /**
         * The suffixes are appended to image names, which is why some start with an underscore and
         * others with a space. SUFFIX_MASK returns the same "_MSK" literal directly, not through
         * the deprecated MASK constant.
         */
        COLOR("_C"), GRAY("_G"), @Deprecated MASK("_MSK"), DEPTH(" DEPTH"), NORMAL(" NORMAL"), DUALNORMAL(" DUAL_NORMAL");

        private final String m_sSuffix;

        private ImageFormat(String strSuffix) {
            m_sSuffix = strSuffix;
        }

        public String getSuffix() {
            return m_sSuffix;
        }
    }

    private boolean m_bIsCalibrated = true;

    /**
     * Version date of this locator
     */
    private VersionDate m_versiondate = VersionDate.DEFAULT;

    /**
     * Root of the pseudo paths given to incomplete Locators
     */
    public static final Path ROOT_INCOMPLETE = Paths.get("INCOMPLETE");

    private String m_cubemapDirectory;

    @Deprecated private RvSiteStructurePov m_siteStructurePov = null;

    @NotNull
    private HyperPath m_hyperPath = new HyperPath();

    /**
     * This is where the data resides. Null until a pack has been created
     */
    @Nullable protected RvPanoResourcePack m_packResources;

    @Override
    public Object getValue(IProperty prop) {
        RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
        if (propBase != null) {
            switch (propBase) {
                case NAME:
                    return getName();
                case ISLOCKED:
                    return isLocked();
                case CREATORNAME:
                    return getCreatorName();
                case DATEMODIFICATION:
                case DATELASTMODIFIED:
                    return getDateModifiedAsString();
                case COMMENTS:
                    return comments();
                case ITEMCLASS:
                    return contextDependentType();
                case CLASSTYPE:
                    return "VERSION_SOFT";
                case CLASSSUBTYPE:
                    return "";
                case DATECREATION:
                case TYPEKEY:
                default:
                    Rvlog.logger.error(
                            "Unhandled " + getClass().getSimpleName() + ".getValue(" + propBase + ")");
                    return null;
            }
        }

        RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
        if (propItem != null) {
            switch (propItem) {
                case POSITION:
                    return getCenter();
                case ANGLE:
                    return getEulerAngles();
                case POSITION2D:
                case ZOFFSET:
                case CONNECTEDELEMS_COUNT:
                case RV_RNM_ITEM_PROPERTY_TYPE:
                case RV_RNM_ITEM_PROPERTY_ANGLE:
                case ANGLEPROJ:
                case RV_RNM_ITEM_PROPERTY_ANGLEMOVE:
                case RV_RNM_ITEM_PROPERTY_POINT:
                default:
                    Rvlog.logger.error(
                            "Unhandled " + getClass().getSimpleName() + ".getValue(" + propItem + ")");
                    return null;
            }
        }

        LocatorProperty propPov = prop.as(LocatorProperty.class);
        if (propPov == null) {
            return null;
        }

        switch (propPov) {

            // AXIS0 reads the translation column (m03, m13, m23). AXIS1 to AXIS3 read the three
            // rotation columns. All four come from the real-space form of matDepthToData() and are
            // tab separated, the same order setAxis uses for T, U, V and W.
            case AXIS0:
                Matrices.Mat4d mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
                return mtx.m03 + "\t" + mtx.m13 + "\t" + mtx.m23;
            case AXIS1:
                mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
                return mtx.m00 + "\t" + mtx.m10 + "\t" + mtx.m20;
            case AXIS2:
                mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
                return mtx.m01 + "\t" + mtx.m11 + "\t" + mtx.m21;
            case AXIS3:
                mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
                return mtx.m02 + "\t" + mtx.m12 + "\t" + mtx.m22;
            case BITMAPDIMWIDTH:
                return getParams().getDimsOrig().width;
            case BITMAPDIMHEIGHT:
                return getParams().getDimsOrig().height;
            case BITMAPDIMWIDTHREDUCED:
                return getParams().getDims().width;
            case BITMAPDIMHEIGHTREDUCED:
                return getParams().getDims().height;
            case LONGITUDEDIV:
                return getParams().getNumCols();
            case NEARMARGIN:
                return getParams().imageMargin();
            case ZSCALE:
                return getLimitLattitude();
            case BLOCKSIZE:
                return getParams().imageBlockLoadMode();
            case IMAGEOFFSET:
                // Falls back to 0 radians when there is no pack, so reading never creates one.
                return new RvMeasurement<>(UnitOfAngle.RADIAN, getPack() == null ? 0.0 : imageDeltaRotation()).toCurrent();
            case BWINTENSITY_MIN:
                return get_BWINTENSITY_MIN();
            case BWINTENSITY_MED:
                return get_BWINTENSITY_MED();
            case BWINTENSITY_MAX:
                return get_BWINTENSITY_MAX();
            case HYPERLINK:
                // When the hyperlink is null this returns an empty string.
                return RvUtil.defaultIfNull(m_hyperPath, HyperPath::toString, "");
            case CREATORID:
                return creatorId();
            case PRODUCERNAME:
                return getProducerName();
            case STATIONTYPE:
                return getStationType();
            case SOURCETYPE:
                return getSourceType();
            case SOURCEUHD:
                return getSourceUHD();
            case PRODDATE:
                return m_versiondate.getDateStr();
            case DATECREATION:
                return dateCreationString("dd.MM.yyyy HH:mm:ss");
            case PIXELTYPE:
                return getParams().getPixelType();
            case IS_CALIBRATED:
                return  m_bIsCalibrated ? "1" : "0";
            case STATIONDEPTHBUFFERTYPE:
                return getParams().getDepthBufferFormat().toString();
            case FILENAME:
                return getInFileName();
            case ID:
                return id();
            case FILETYPE:
                return "IMG";
            case STATUS:
                return getStatus();
            case LOCATORTYPE:
                return printLocType();
            case NAME:
                return name();
            case SUFFIX_CUBE:
                return m_cubemapDirectory;
            case SUFFIX_VOL:
                return "PCS";
            case DIRECTORY_IMAGE:
                return name();
            case SUFFIX_GRAY:
                return ImageFormat.GRAY.getSuffix();
            case SUFFIX_COLOR:
                return ImageFormat.COLOR.getSuffix();
            case SUFFIX_MASK:
                return "_MSK";
            case SUFFIX_Z:
                return CanvasDimensions.Z.getSuffix();
            case UNCOMPRESSEDSIZE:
                return 0.0d;

            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + propPov + ")");
                return null;
        }
    }

    public double getLimitLattitude() {
        return getParams().getLimitLattitude();
    }

    @Override
    public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {

        RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
        if (propBase != null) {
            switch (propBase) {
                case NAME:
                    if (newValue instanceof String) {
                        return setName((String) newValue);
                    }
                    break;
                case ISLOCKED:
                case ITEMCLASS:
                case CLASSTYPE:
                case CLASSSUBTYPE:
                    return false; // not available
                case DATEMODIFICATION:
                case DATELASTMODIFIED:
                    // DATEMODIFICATION and DATELASTMODIFIED are redirected to DATECREATION, and
                    // CREATORNAME to CREATORID. The switch only breaks here, so execution falls
                    // through to the LocatorProperty switch below with the replaced property.
                    prop = LocatorProperty.DATECREATION;
                    break;
                case CREATORNAME:
                    prop = LocatorProperty.CREATORID;
                    break;
                case COMMENTS:
                    return setComments(newValue);
                case DATECREATION:
                default:
                    Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
                    return false;
            }
        }

        // For a BaseProperty that was not redirected above, prop.as(ItemProperty) is asked of the
        // original property. A redirected prop is now a LocatorProperty and is expected to skip
        // this block.
        RvDEItem.ItemProperty propItem =  prop.as(RvDEItem.ItemProperty.class);
        if (propItem != null) {
            switch (propItem) {
                case POSITION:
                    // The cast throws ClassCastException when newValue is not a Tuple3. No
                    // conversion is tried here, unlike the LocatorProperty cases.
                    return setCenter((Tuple3) newValue, true);
                case ANGLE:
                case POSITION2D:
                case ZOFFSET:
                case CONNECTEDELEMS_COUNT:
                case RV_RNM_ITEM_PROPERTY_TYPE:
                case RV_RNM_ITEM_PROPERTY_ANGLE:
                case ANGLEPROJ:
                case RV_RNM_ITEM_PROPERTY_ANGLEMOVE:
                case RV_RNM_ITEM_PROPERTY_POINT:
                default:
                    Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
                return false;
            }

        }

        // bChanged stays false for PRODDATE, STATUS and LOCATORTYPE. Those cases break without a
        // change, so no event is dispatched and false is returned.
        boolean bChanged = false;

        LocatorProperty propPov = prop.as(LocatorProperty.class);
        if (propPov != null) {
            switch (propPov) {
                case ID:
                    bChanged = setId(RvUtilFrom.toInt(newValue, 0));
                    break;
                case PRODDATE:
                case STATUS:
                case LOCATORTYPE:
                    break;
                case AXIS0:
                    bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.T, RvCartesianSystem.MatFormat.REAL);
                    break;
                case AXIS1:
                    bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.U, RvCartesianSystem.MatFormat.REAL);
                    break;
                case AXIS2:
                    bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.V, RvCartesianSystem.MatFormat.REAL);
                    break;
                case AXIS3:
                    bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.W, RvCartesianSystem.MatFormat.REAL);
                    break;
                case BITMAPDIMWIDTHREDUCED:
                    getParams().getDims().width = RvUtilFrom.toInt(newValue, 0);
                    bChanged = true;
                    break;
                case BITMAPDIMHEIGHTREDUCED:
                    getParams().getDims().height = RvUtilFrom.toInt(newValue, 0);
                    bChanged = true;
                    break;
                case BITMAPDIMWIDTH:
                    getParams().getDimsOrig().width = RvUtilFrom.toInt(newValue, 0);
                    bChanged = true;
                    break;
                case BITMAPDIMHEIGHT:
                    getParams().getDimsOrig().height = RvUtilFrom.toInt(newValue, 0);
                    bChanged = true;
                    break;
                case STATIONTYPE:
                    bChanged = setStationType(newValue);
                    break;
                case SOURCEUHD:
                    bChanged = setSourceUHD(newValue);
                    break;
                case SOURCETYPE:
                    bChanged = setSourceType(newValue);
                    break;
                case LONGITUDEDIV:
                    getParams().setNbSubdivLong(RvUtilFrom.toInt(newValue, 0));
                    bChanged = true;
                    break;
                case NEARMARGIN:
                    getParams().setImageMargin(RvUtilFrom.toInt(newValue, 0));
                    bChanged = true;
                    break;
                case ZSCALE:
                    getParams().setLimitLattitude(RvUtilFrom.toDouble(newValue, 0));
                    bChanged = true;
                    break;
                case BLOCKSIZE:
                    // The cast throws ClassCastException when newValue is not a String.
                    getParams().setImageBlockMode((String) newValue);
                    bChanged = true;
                    break;
                case IMAGEOFFSET:
                    // The image offset lives on the resource pack. Without a pack the setter
                    // reports no change, and the getter reports 0.
                    if (getPack() == null) {
                        return false;
                    } else {
                        setImageDeltaRotation(RvUtilFrom.toDouble(newValue, 0), bInformWorld);
                        bChanged = true;
                    }
                    break;
                case BWINTENSITY_MIN:
                    set_BWINTENSITY_MIN(RvUtilFrom.toInt(newValue, 0));
                    bChanged = true;
                    break;
                case BWINTENSITY_MED:
                    set_BWINTENSITY_MED(RvUtilFrom.toInt(newValue, 1));
                    bChanged = true;
                    break;
                case BWINTENSITY_MAX:
                    set_BWINTENSITY_MAX(RvUtilFrom.toInt(newValue, 255));
                    bChanged = true;
                    break;
                case HYPERLINK:
                    setHyperlink(newValue);
                    bChanged = true;
                    break;
                case CREATORID:
                    setCreatorId(newValue);
                    bChanged = true;
                    break;
                case PRODUCERNAME:
                    setProducerName(newValue);
                    bChanged = true;
                    break;
                case DATECREATION:
                    setDateCreation(newValue);
                    bChanged = true;
                    break;
                case PIXELTYPE:
                    getParams().setPixelType(RvUtilFrom.toInt(newValue, 0));
                    bChanged = true;
                    break;
                case IS_CALIBRATED:
                    setIsCalibrated(RvUtilFrom.toInt(newValue, 0) == 1);
                    bChanged = true;
                    break;
                case STATIONDEPTHBUFFERTYPE:
                    getParams().setDepthBufferFormat(newValue);
                    bChanged = true;
                    break;
                case FILENAME:
                    setInFileName(newValue);
                    bChanged = true;
                    break;
                case UNCOMPRESSEDSIZE:
                    // Returns true without storing anything or dispatching a change. The getter
                    // always reports 0.0.
                    return true;

                case FILETYPE:
                case SUFFIX_VOL:
                case NAME:
                case SUFFIX_GRAY:
                case SUFFIX_COLOR:
                case SUFFIX_MASK:
                case SUFFIX_Z:
                case DIRECTORY_IMAGE:
                    return false;
                case SUFFIX_CUBE:
                    return false;
                default:
                    Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
                    return false;
            }

            // Listeners are told once, and only when a LocatorProperty setter ran. Base and item
            // properties return earlier and never reach this dispatch.
            if (bChanged) {
                dispatchPropertyChange(propPov, null);
            }
        }
        return bChanged;
    }

    /**
     * axis can be defined in the standard space or in the actual render space of motor inside. when sets up axis that are in motor inside,
     * they are by convention to be transformed from motor inside to real inside before actually setting them.
     *
     * @param obj     convertible into a Vectors.Vector3d representing the axis
     * @param ind     specifies which axis must be modified by the operation
     * @param eSys    coordinate system the new Vector is indexed into
     * @return true if the axis was set
     */
    public boolean setAxis(@NotNull Object obj, @NotNull RvCartesianSystem.AxisIndex ind, @NotNull RvCartesianSystem.MatFormat eSys) {
        Vectors.Vector3d v = RvUtilFrom.toVector3d(obj);
        if (v == null) {
            return false;
        }

        return setAxis(v, ind, eSys);
    }

    /**
     * axis can be defined in the standard space or in the actual render space of motor inside. when sets up axis that are in motor inside,
     * they are by convention to be transformed from motor inside to real inside before actually setting them.
     *
     * @param v       Vectors.Vector3d representing the axis
     * @param ind     specifies which axis must be modified by the operation
     * @param eSys    coordinate system the new Vector is indexed into
     * @return true if the axis was set
     */
    public boolean setAxis(@NotNull Vectors.Vector3d v, @NotNull RvCartesianSystem.AxisIndex ind, @NotNull RvCartesianSystem.MatFormat eSys) {
        if (v == null || ind == null || eSys == null) {
            return false;
        }

        Matrices.Mat4d mtxDepthToData;

        // For REAL the matrix is converted from motor to real space, the axis is replaced, and the
        // matrix is converted back. The stored matrices therefore always stay in motor space, and
        // a REAL vector is never written into motor space unconverted.
        if (eSys == RvCartesianSystem.MatFormat.REAL) {
            mtxDepthToData = RvTransformations.motorInOutToRealInOut(matDepthToData());
        } else {
            // Outside REAL a copy is edited, so matDepthToData() is not changed until
            // setTransformationMatrices applies the result.
            mtxDepthToData = new Matrices.Mat4d(matDepthToData());
        }

        RvMatrixTransformation.setAxis(mtxDepthToData, v, ind);

        if (eSys == RvCartesianSystem.MatFormat.REAL) {
            mtxDepthToData = RvTransformations.realInOutToMotorInOut(mtxDepthToData);
        }

        setTransformationMatrices(mtxDepthToData);

        return true;
    }

    /**
     * @param path for now, a file
     * @return true only if the path is not empty and has a known image file extension
     */
    public static boolean isValidSourceImage(Path path) {
        // A null or empty path is rejected before the extension is checked.
        if (RvUtil.isNullOrEmpty(path)) {
            return false;
        } else if (ImageFileExt.find(path.toFile()) != ImageFileExt.UNKNOWN) {
            return true;
        } else {
            return false;
        }
    }

    public RvSiteStructureNode getParent() {
        return m_siteStructurePov == null ? null : m_siteStructurePov.getParent();
    }

    public boolean isLocked() {
        // Without a site-structure node the locator counts as unlocked.
        return m_siteStructurePov == null ? false : m_siteStructurePov.isLocked();
    }

    /**
     * @return true if the Locator can be edited in-app
     */
    public boolean isEditable() {
        // Only UNCONVERTED and LOC_EXTERNAL locators that are not locked can be edited. Published
        // or patched locators are read-only in the app.
        if (statusIs(PublicationStatus.UNCONVERTED, PublicationStatus.LOC_EXTERNAL) && !isLocked()) {
            return true;
        }

        return false;
    }

    /**
     * @return a descriptive string output about the locator's data sizes and object represented
     */
    public String printLocType() {

        // An UNDEFINED or unconverted station reports only its station type name. Otherwise the
        // image-based description needs a pack, and the station type name is used when there is
        // none.
        if (getStationType() == StationType.UNDEFINED || statusIs(PublicationStatus.UNCONVERTED)) {
            return getStationType().name();
        } else {
            if (hasPack()) {
                List<String> vTypes = new ArrayList<>();

                // Big images
                if (imageExists(LocImageType.Z_RES_COLOR)) {
                    vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.23"));
                } else if (imageExists(LocImageType.Z_RES_BW)) {
                    vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.24"));
                }

                if (isUHDAvailable()) {
                    vTypes.add("UHD");
                }

                if (hasDepthBuffer()) {
                    vTypes.add("Depth");
                }

                // Joins the labels with spaces. The result is an empty string when the pack has
                // none of these resources.
                return String.join(" ", vTypes);
            }

            return getStationType().name();
        }
    }

    public static String getCreatorName(RvLocator locator) {
        if (locator != null) {
            return locator.getCreatorName();
        } else {
            // With no locator, the current user is reported as creator, or an empty string when no
            // app state exists.
            return RvAppState.getCurrent() == null ? "" : RvAppState.getCurrent().userName();
        }
    }

    public boolean appendXML(Document doc, Element xmlParent, RvSiteStructurePov nodePOV) {
        final PublicationStatus eStatus = getStatus();

        // DE locators are never written. Unconverted ones are rejected and logged, because their
        // path is only the incomplete pseudo path.
        if (statusIs(PublicationStatus.DE)) {
            return false;
        }

        Element xmlEl;
        xmlEl = doc.createElement("locator");

        Path pathLoc;

        if (statusIs(PublicationStatus.UNCONVERTED)) {
            Rvlog.logger.error("Incomplete locator being added incorrectly: " + nodePOV.name());
            return false;
        } else if (isExternal()) {
            // Only external locators carry a status attribute. Their path is written as stored,
            // not regenerated.
            xmlEl.setAttribute("status", eStatus.toString());
            pathLoc = getPathLocFile();
        } else {
            pathLoc = getFilePathForXML();
        }

        xmlEl.appendChild(doc.createTextNode(RvUtil.toOsAgnosticString(pathLoc)));

        // Plain locator elements are kept ahead of every locatorUHD sibling, whatever order the
        // appends happen in.
        final NodeList theUHDS = xmlParent.getElementsByTagName("locatorUHD");
        if (theUHDS.getLength() > 0) {
            // add locator before the uhds
            xmlParent.insertBefore(xmlEl, theUHDS.item(0));
        } else {
            xmlParent.appendChild(xmlEl);
        }

        return true;
    }

    public Element appendXMLUHD(Document doc, boolean bAddParentStr, RvSiteStructurePov nodePOV) {
        Element xmlEl = doc.createElement("locatorUHD");
        String str = RvUtil.toOsAgnosticString(getFilePathForXML());
        xmlEl.setAttribute("UHDLocator", str);

        // The parentLocator attribute is always present, but it is empty unless the caller asks
        // for it and a standard version exists.
        str = bAddParentStr && getStandardVersion() != null
                ? RvUtil.toOsAgnosticString(getStandardVersion().getFilePathForXML())
                : "";
        xmlEl.setAttribute("parentLocator", str);

        PublicationStatus eStatus = getStatus();
        // PUBLISHED is the implied default, so its status attribute is omitted.
        if (eStatus != PublicationStatus.PUBLISHED) {
            xmlEl.setAttribute("status", eStatus.toString());
        }

        xmlEl.setAttribute("name", name());
        return xmlEl;
    }

    /**
     * @return Path to the location file as written in XML files
     */
    @NotNull
    public Path getFilePathForXML() {
        Path pathLoc = getPathLocFile();
        // Returns the empty path constant instead of null, matching the @NotNull contract.
        if (pathLoc == null) {
            return RvUtilFile.PATH_EMPTY;
        }

        // Raw and external locators keep their actual stored path. All others get the path
        // generated from their status, which can differ from where the file currently is.
        if (statusIs(PublicationStatus.LOC_RAW) || isExternal()) {
            return pathLoc;
        } else {
            return generatePathRelativeLoc(getStatus());
        }
    }

    public Path generatePathRelativeLoc() {
        return generatePathRelativeLoc(getStatus());
    }

    /**
     * @param eStatus theoretical status
     * @return the relative path of the location file for the given status. Independent of actual path considered by associated RvLocatorResourcePack
     */
    public Path generatePathRelativeLoc(PublicationStatus eStatus) {
        return generatePathRelative(eStatus).resolve(getFileName());
    }

    public Path generatePathRelative() {
        return generatePathRelative(getStatus());
    }

    /**
     * @return the folder (station folder, then name) where stations of such status are expected to have been stored
     */
    public Path generatePathRelative(PublicationStatus eStatus) {
        return RvUtilFile.getPath(getStationFolderName(eStatus), name());
    }

    public String getStationFolderName() {
        return getStationFolderName(getStatus());
    }

    public @Nullable String getStationFolderName(@NotNull PublicationStatus eStatus) {
        // UNKNOWN, DE and PATCH have no station folder, so the relative path is built without that
        // first component.
        if (eStatus == PublicationStatus.UNKNOWN || eStatus == PublicationStatus.DE) {
            return null;
        } else if (eStatus == PublicationStatus.PATCH) {
            return null;
        } else {
            // The folder depends on isUHD(), so UHD and standard versions of a station sit in
            // separate trees.
            return isUHD() ? "PanosUHD" : "Stations";
        }
    }

    /**
     * @return a new locator; one created without a path gets an incomplete pseudo path
     */
    public static @NotNull RvLocator createLocator(@Nullable Path path, @Nullable RvProject proj, boolean bLoad) {
        final RvLocator loc = new RvLocator(path, proj, bLoad);
        // Only a locator built without a path gets a pseudo path, so every locator this factory
        // returns has some path to the location file.
        if (path == null) {
            loc.setIncompletePseudoPath();
        }

        return loc;
    }

    /**
     * @return the /INCOMPLETE reference of THIS locator
     */
    public Path setIncompletePseudoPath() {
        setPathLocFile(ROOT_INCOMPLETE.resolve(generatePathRelativeLoc(PublicationStatus.UNCONVERTED)), false);
        return getPathLocFile();
    }

    public long getSizeUncompressed(LocImageType... aTypes) {
        return getOrCreatePack().getSizeUncompressed(aTypes);
    }

    public long getSizeFiles(LocImageType... aTypes) {
        return getOrCreatePack().getSizeFiles(aTypes);
    }

    public long getSizeFile(LocImageType type) {
        return getOrCreatePack().getFileSizeOfType(type);
    }

    /**
     * @param rotationInPercent rotation as a percentage of a full turn
     */
    public void setImageDeltaRotationPercent(double rotationInPercent, boolean bCompile) {
        // Converts a percentage of a full turn to radians, then shifts by three quarters of a
        // turn. For example 0% gives -3π/2, 75% gives 0 and 100% gives π/2, so 75% is the zero
        // offset.
        setImageDeltaRotation(2. * Math.PI * rotationInPercent / 100 - Math.PI * 3. / 2., bCompile);
    }

    /**
     * @return true only if the specified type of image is available
     */
    public boolean hasResource(LocImageType type) {
        // This creates a read-only pack when none exists, so calling it has that side effect; the
        // null test never fails here.
        RvLocatorResourcePack pack = getOrCreatePack();
        if (pack != null && pack.typeIsAvailable(type)) {
            return true;
        }

        return false;
    }

    /**
     * @param type the requested image type
     * @return the patch variant of the type when it is available and no demo is on disk, otherwise the type itself
     */
    public LocImageType patchIfNecessary(LocImageType type) {
        if (type.isPatch()) {
            return type;
        }

        // A demo on disk disables the patch substitution.
        if (hasDemoOnDisk(false)) {
            return type;
        }

        // The patch variant is returned only when its resource exists, so a caller never receives
        // an unavailable patch type.
        LocImageType patch = type.flipPatch();
        if (hasResource(patch)) {
            return patch;
        }

        return type;
    }

    public IRvSpatialIndexingRecord getPointRecord(Vectors.Vector3d vec) {
        throw new UnsupportedOperationException();
    }

    public IRvSpatialIndexingRecord getPointRecord(double theta, double phi) {
        throw new UnsupportedOperationException();
    }

    public long getNumPointRecords(LocImageType type) {
        throw new UnsupportedOperationException();
    }

    public void generateDualNormalBuffer() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return (null-able) the resource pack associated with this Locator
     */
    public @Nullable RvPanoResourcePack getPack() {
        return m_packResources;
    }

    public boolean hasPack() {
        if (m_packResources != null) {
            return true;
        }

        return false;
    }

    /**
     * @return the resource pack associated with this dataset (or creates a read-only one if needs be)
     */
    public @NotNull RvPanoResourcePack getOrCreatePack() {
        return getOrCreatePack(true);
    }

    /**
     * @param bReadOnly specify how the resource pack should manage access to its rights to write, if it has to be created
     * @return the resource pack associated with this dataset (or creates one if needs be)
     */
    public @NotNull RvPanoResourcePack getOrCreatePack(boolean bReadOnly) {
        // The read-only flag takes effect only when a pack is created here. An existing pack is
        // returned as is, whatever flag is passed.
        if (!hasPack()) {
            m_packResources = new RvPanoResourcePack(this, null, bReadOnly);
        }

        return m_packResources;
    }

    /**
     * @return the standard version of a UHD Locator, else the high resolution version
     */
    public RvLocator getPartner() {
        // A UHD locator's partner is its standard version, and a standard locator's partner is its
        // high-resolution version. Either may be null.
        if (isUHD()) {
            return getStandardVersion();
        } else {
            return getHighResoVersion();
        }
    }

    public boolean hasPartner() {
        if (getPartner() != null) {
            return true;
        }
        return false;
    }

    /**
     * @param panel the POV panel displaying the representation
     * @param withHighReso not used
     * @return the pseudo-canvas associated with the implemented pov rendering
     * method
     */
    public PovRepresentation createRepresentation(RvPanelPointOfView panel, boolean withHighReso) {
        // POIs get their own representation. getOrCreatePack always returns a pack, so the
        // exception below is not reached in practice.
        if (isPOI()) {
            return new POIBranchGroup(true, panel, this);
        }

        if (getOrCreatePack(true) != null) {
                return new PanoramicPovBranchGroup(true, panel, this);
        }
        throw new IllegalStateException("can only show panoramic povs (for now)");
    }

    /**
     * @return true only if the Resource Pack for this Locator can successfully set its internal state to "writeable"
     */
    public boolean ensureCanWriteResources() {
        // This may create a read-only pack first, then asks it to become writeable. The result
        // tells whether writing is allowed.
        return getOrCreatePack().ensureWriteable();
    }
}
