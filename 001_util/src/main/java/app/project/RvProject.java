/*
 * Models one survey project as the root node of its data tree. It holds descriptive metadata
 * exposed through ProjectProperty, plus the site structure, the DE with its database, acquisition
 * campaigns with their spatial-index octrees, transient data files and the project's coordinate
 * systems. Loading follows a fixed order: construct with a name and path, then initialize, then
 * hydrate. Initialize sets up the site structure object, user folder, optional SIOC, DE and
 * database, and coordinate systems. Hydrate loads the site structure, then the DE and its
 * transient files, then the SIOC octree; dehydrate and unload undo these steps and clear the
 * hydration and loaded flags. Every coordinate-system change goes through compile, which rebuilds
 * the data/native/common matrices and the per-name tables that the conversion getters read, while
 * transient files are given root groups on the calling thread and then read on a background RvTask
 * that announces LOAD_TRANSIENT_DATA_READY when it ends.
 */
package app.project;

import app.RvInterface;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEBase;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.localarea.RvSiteLocalAreaStructure;
import app.site.RvSiteMap;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import cache.DataSource;
import cache.StreamSource;

import campaign.RvAcquisitionCampaign;

import database.IRvDatabaseManager;
import database.RvDatabaseDE;
import database.RvDatabaseDEGroup;
import database.RvDatabaseManager;

import demolition.RvVirtualStationBuilder;

import event.RvContextMenuEvent;

import io.RVIO;
import io.files.RvImportOperation;
import io.project.IRvProject;
import io.util.RvUtilFormat;
import io.xml.RvXmlHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import octree.RvPointCloudOctree;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.panoramic.RvDemolisher;

import preferences.Quality;

import properties.IProperty;
import properties.TypeField;

import resource.ISource;
import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;
import resource.StreamDescriptor;
import resource.StreamResource;
import resource.StringDescriptor;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import subscriptions.SubscriptionObject;

import tag.view.RvRFStructure;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuTitleItem;
import util.components.popup.Separator;
import util.components.popup.Toggle;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilExceptions;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.georef.RvMapGeoRef;
import util.graphics.RvDisplayManagerTopView2D;
import util.images.IRvFileExt;
import util.images.RvUtilImage;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.text.RvUtilText;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.ortho.RvPanelOrtho;

/**
 * Implementation of some methods of IRvProject interface.
 *
 */
public class RvProject extends RvDENode implements IRvProject, ISource<Path> {
    /**
     * Suffix that controlAndAdjustLocalSystemName appends once per clash, until a local coordinate
     * system name no longer matches another listed name when case is ignored.
     */
    public static final String NAME_COPY_APPEND = " (copy)";

    // meta data
    protected String displayname = "";
    protected String projectOwner = "";
    protected String sitename = "";
    protected String siteowner = "";
    protected String siteAreaName = "";
    protected String sitePalier = "";
    protected boolean isSubProject = false;
    protected String parentProjectID = "";
    protected String description = "";

    /**
     * The pattern yyyy/MM both parses setSurveyDate(String) input and formats getSurveyDate().
     * Only year and month survive, so a parsed survey date always falls on the first day of its
     * month. The instance is static and shared by every project.
     */
    private static final DateFormat GENERIC_DATE_TIME_FORMATTER = new SimpleDateFormat("yyyy/MM");
    protected Date m_dateSurveyed = null;
    protected String surveyorName = "";
    /**
     * Holds the INFO, logo, scenic-image and HTML site-name/owner values that getValue and
     * setValueDirect read and write directly. It is created last in the main constructor, after
     * sitename has been filled.
     */
    @NotNull
    protected final RvCreateProjectHTML m_html;
    protected int m_iCountStations = 0;
    protected int m_iCountUHD = 0;
    /**
     * Starts at zero metres; setTripodHeight(Object) converts its input with metres as the assumed
     * unit.
     */
    @NotNull
    private RvMeasurement<UnitOfLength> m_fTripodHeight = new RvMeasurement<>(UnitOfLength.METRE, 0);
    protected String customer = "";
    protected String customerMail = "";
    protected String producer = "";
    protected String producerMail = "";
    /**
     * Both dates start as new Date(0), not null, so their getters return a Date until a setter
     * stores something else.
     */
    protected Date m_dateProduction = new Date(0);
    protected Date m_dateModified = new Date(0);
    /**
     * Indicates where the last modification of the project came from.
     * <p>
     * Can be:
     * <ul>
     *     <li>the path to the file (RvConfiguration file for example)</li>
     *     <li>the path started with SERVER:. Which means server</li>
     *     <li>empty String for MY-SURVEY</li>
     * </ul>
     */
    @NotNull
    private String m_modifiedOrigin = "";

    /**
     * Project root folder. setPath rejects null with a NullPointerException, and the key-parsing
     * constructor uses RvUtilFile.PATH_EMPTY here instead.
     */
    @NotNull
    protected Path m_path;
    /**
     * Name of the data subfolder under m_path. getConfFile builds path/dataFolder/project.conf
     * from it, so the default gives path/DATA/project.conf.
     */
    @NotNull
    protected String dataFolder = "DATA";
    protected String version = "";
    protected boolean isObfuscated = false;
    protected boolean isMSL = false;
    /**
     * First '_'-separated segment of the project key, set by the key-parsing constructor; only the
     * value "1" makes that constructor parse the remaining segments.
     */
    protected String projectKeyInitialVersion = null;

    protected String m_name = "";
    protected String m_projectKey = null;
    protected String m_projectId = null;

    protected RvSiteStructure m_siteStructure;
    /**
     * Null until initialize gets far enough to build it. isReady reports exactly whether it is
     * set, and getGroupStructure and getRFStructure return null while it is missing.
     */
    protected RvDE m_de;
    /**
     * Created once in the constructor with this project and never replaced; the loading, writing
     * and clearing methods below all operate on the entries it holds.
     */
    @NotNull
    protected final RvTransientDataManager m_transientDataManager;

    /**
     * Maps acquisition keys to RvAcquisitionCampaign instances. A null key is stored and looked up
     * as the empty string, which is also the default main acquisition key.
     */
    protected RvConfigurationManager m_acquisitionCampaignManager = new RvConfigurationManager();

    /**
     * Set after the first missing-octree warning in getMainCampaignOctreeSerializer, so that
     * warning is logged at most once per project.
     */
    protected boolean m_warnOnMissingOctree = false;

    /**
     * Maps site-structure node names to per-node RvConfigurationManager entries holding FORMAT,
     * SCREEN_SCALE, CENTER, TRANSFORM and CURRENT_ALTITUDE; written to and read back from the
     * application XML.
     */
    protected RvConfigurationManager m_siteStructureNodeDisplayManager = new RvConfigurationManager();

    protected String m_operationnalSiteRootName;
    protected String m_groupRootName;
    protected RvSystemDef.SystemGroup[] m_systemGroups;


    ///////////////////////////////////////////////////
    // keep my own coordinate systems table
    ///////////////////////////////////////////////////
    protected Map<String, Matrices.Mat4d> m_mapMatricesCommonToSystem = new HashMap<>();
    /**
     * Together with the map above, holds per-name matrices from common to each system and back,
     * without the motor-to-real factor. calcCoordinateSystemTable clears and refills both on every
     * compile, and a later system with the same name replaces an earlier one.
     */
    protected Map<String, Matrices.Mat4d> m_mapMatricesSystemToCommon = new HashMap<>();
    ///////////////////////////////////////////////////
    // add realToCommon and commonToReal
    ///////////////////////////////////////////////////
    protected Map<String, Matrices.Mat4d> m_mapMatricesCommonToSystemReal = new HashMap<>();
    /**
     * Same tables with RvTransformations.getMatMotor2Real() applied on the system side;
     * getMatCommonToSystem and getMatSystemToCommon pick between the two pairs by their boolean
     * flag.
     */
    protected Map<String, Matrices.Mat4d> m_mapMatricesSystemRealToCommon = new HashMap<>();

    // User-defined coordinate systems
    protected List<IRvCoordinateSystem> m_listCommonToLocalCS = new ArrayList<>();

    // Default coordinate systems
    // In this class, commonCS is considered as a very high level system
    protected IRvCoordinateSystem m_csNativeToCommon = new RvCoordinateSystem(this, IRvCoordinateSystem.CoordinateSystemType.COMMON);
    /**
     * Set only when a COMMON entry is read in loadCoordinateSystems; moveNativeCS adjusts
     * m_csNativeToCommon only while it is true.
     */
    protected boolean m_isCsNativeToCommonSpecified = false;
    protected IRvCoordinateSystem m_csDataToNative = new RvCoordinateSystem(this, IRvCoordinateSystem.CoordinateSystemType.NATIVE);
    /**
     * Set when a NATIVE entry was read from the coordinate systems file.
     */
    protected boolean m_isCsDataToNativeSpecified = false;
    /**
     * Chosen in loadCoordinateSystems by matching the file's default-system name; it keeps its
     * earlier value when no listed system has that name.
     */
    protected IRvCoordinateSystem m_csDefault = null;


    ///////////////////////////////
    // revised transformation matrices
    ///////////////////////////////
    // when m_matDataToXXX is null, it means it shouldn't be used
    protected Matrices.Mat4d m_matDataToCommon = null;
    /**
     * Derived by createMatrices from m_csNativeToCommon and m_csDataToNative. The Real variants
     * prepend the motor-to-real matrix, and the ...ToData fields hold the inverses.
     */
    protected Matrices.Mat4d m_matDataToCommonReal = null;
    protected Matrices.Mat4d m_matCommonToData = null;
    protected Matrices.Mat4d m_matCommonRealToData = null;
    // same for native
    protected Matrices.Mat4d m_matDataToNative = null;
    /**
     * Native-side counterparts; m_matDataToNative is null when the data-to-native transform is the
     * identity within 1e-6.
     */
    protected Matrices.Mat4d m_matNativeToData = null;
    protected Matrices.Mat4d m_matDataToNativeReal = null;
    protected Matrices.Mat4d m_matNativeRealToData = null;

    /**
     * Hydration state. The site-structure, SIOC and DE loaders set these flags and their unloaders
     * in dehydrate clear them; initialize resets all of them, and m_bLoaded, to false.
     */
    protected boolean m_bHydratedSiteStructure;
    protected boolean m_bHydratedSIOC;
    protected boolean m_bHydratedDE;
    protected boolean m_bLoaded;
    protected boolean m_bAllTransientLoaded;

    /**
     * User folder taken from RvConfiguration in initialize or set by createFrom. The DE directory,
     * the database directory and the transient-data configuration file are resolved against it.
     */
    protected Path m_userRootDirectory = null;
    protected Path m_siteLocalAreaStructurePath;
    protected Path m_LocalAreaMszFilePath;
    protected String m_mainAcquisitionKey = "";

    private final RvProjectAccessConfiguration m_accessConfig;
    /**
     * Cached demo-campaign folder; RvUtilFile.PATH_EMPTY records that the access configuration
     * returned none, so it is not asked again.
     */
    private Path m_pathDemoCamp = null;
    /**
     * Combined with IRvProject.super.isValid() in isValid; initialize sets it false when the base
     * check fails or setup throws.
     */
    private boolean m_isValid = true;

    /**
     * Created lazily by getOrCreateCSVImporter.
     */
    private ImporterCSV m_csvImporter;

    private Color m_color;

    @Override
    public @NotNull RvTransientDataManager getTransientDataManager() {
        return m_transientDataManager;
    }

    public String getOperationnalSiteRootName() {
        return m_operationnalSiteRootName;
    }

    public String getGroupRootName() {
        return m_groupRootName;
    }

    public RvSystemDef.SystemGroup[] getSystemGroups() {
        return m_systemGroups;
    }

    public void setOperationnalSiteRootName_DUM(String str) {
        m_operationnalSiteRootName = str;
    }
    public void setGroupRootName_DUM(String str) {
        m_groupRootName = str;
    }
    public void setSystemGroups_DUM(RvSystemDef.SystemGroup[] groups) {
        m_systemGroups = groups;
    }

    @Override
    public String type() {
        return "Project";
    }

    @Override
    public String contextDependentType() {
        return type();
    }
    public RvAppState getAppState() {
        return RvAppState.getCurrent();
    }

    @Override
    public List<IRvCoordinateSystem> getCommonToLocalCoordinateSystems() {
        return m_listCommonToLocalCS;
    }
    @Override
    public IRvCoordinateSystem getNativeToCommonCS() {
        return m_csNativeToCommon;
    }
    public boolean isCsNativeToCommonSpecified() {
        return m_isCsNativeToCommonSpecified;
    }
    @Override
    public IRvCoordinateSystem getCoordinateSystemDataToNative() {
        return m_csDataToNative;
    }
    public boolean isCsDataToNativeSpecified() {
        return m_isCsDataToNativeSpecified;
    }
    @Override
    public IRvCoordinateSystem getDefaultCS() {
        return m_csDefault;
    }

    /**
     * Returns the matrix cached by createMatrices, which is null when data-to-native is the
     * identity and after clearCoordSystems, so callers must handle null.
     */
    @Override
    public Matrices.Mat4d getMatDataToNative(boolean bOutputInRealSystem) {
        return bOutputInRealSystem ? m_matDataToNativeReal : m_matDataToNative;
    }

    @Override
    public Matrices.Mat4d getMatNativeToData(boolean bInputInRealSystem) {
        return bInputInRealSystem ? m_matNativeRealToData : m_matNativeToData;
    }

    /**
     * Both variants are null after clearCoordSystems. The non-real one is also null when both
     * native-to-common and data-to-native are the identity within 1e-6.
     */
    @Override
    public Matrices.Mat4d getMatDataToCommon(boolean bOutputInRealSystem) {
        return bOutputInRealSystem ? m_matDataToCommonReal : m_matDataToCommon;
    }

    @Override
    public Matrices.Mat4d getMatCommonToData(boolean bInputInRealSystem) {
        return bInputInRealSystem ? m_matCommonRealToData : m_matCommonToData;
    }

    /**
     * Checks only m_matDataToCommon. The point and vector conversions use it to return their input
     * unchanged when no data-to-common transform is in effect.
     */
    @Override
    public boolean matrixDataToCommonExists() {
        if (m_matDataToCommon != null) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Sets the flag that writeTransientData waits for; startLoadingTransientData clears it again
     * before each load.
     */
    public void acknowledgeTransientDataLoaded() {
        m_bAllTransientLoaded = true;
    }
    public boolean areTransientDataLoaded() {
        return m_bAllTransientLoaded;
    }

    public boolean isHydrateSiteStructure() {
        return m_bHydratedSiteStructure;
    }

    @Override
    public boolean isNameOverlayShown() {
        return false;
    }

    /**
     * Does nothing; isNameOverlayShown above always reports false.
     */
    @Override
    public void setNameOverlayShown(boolean bShow, boolean bInformWorld) {
    }

    /**
     * test if we can remove the node
     *
     * @return true for confirmation
     */
    @Override
    protected boolean removeFromDE(){
        // Answers false on every call, so removal is never confirmed here.
        return false;
    }

    /**
     * Editable properties get getEditable() in editor mode and READ_ONLY otherwise. The base NAME,
     * CREATOR and DATE_CREATED follow that rule; other base properties are left to the superclass.
     */
    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        final IProperty.EditableState editable =
                RvAppState.getCurrent().getEditorMode() ? getEditable() : IProperty.EditableState.READ_ONLY;
        var propBase = prop.as(RvDEBase.BaseProperty.class);
        if (propBase != null) {
            switch(propBase) {
                case NAME:
                case CREATOR:
                case DATE_CREATED:
                    return editable;
                default:
                    return super.isPropertyEditable(propBase, context);
            }
        }
        // Anything that is neither a base nor a project property falls back to the superclass.
        var propProj = prop.as(ProjectProperty.class);
        if (propProj == null) {
            return super.isPropertyEditable(prop, context);
        }
        switch(propProj) {
            case OWNER_PROJECT:
            case CUSTOMER:
            case CREATOR_EMAIL:
            case DATE_SURVEY:
            case NAME_SITE:
            case DISPLAY_NAME:
            case OWNER_SITE:
            case AREA_SITE:
            case PALIER:
            case SURVEYOR:
            case CUSTOMER_EMAIL:
            case NUM_STATIONS:
            case NUM_UHD:
            case INFO:
            case PRODUCER_LOGO:
            case CUSTOMER_LOGO:
            case SCENIC_IMAGE:
            case HTML_OWNER_SITE:
            case HTML_NAME_SITE:
            case GENERATE_HTML:
            case SAVE:
            case TRIPOD_HEIGHT:
                return editable;
            // The loaded and active flags stay ENABLED even outside editor mode.
            case IS_LOADED:
            case IS_ACTIVE:
                return IProperty.EditableState.ENABLED;
            // ID, ID_PARENT, PATH_FULL, DATA_DIR and COLOR end here and are always read-only.
            default:
                return IProperty.EditableState.READ_ONLY;
        }
    }

    /**
     * Project-level properties; each constant carries the TypeField that tells property editors
     * how to show and convert its value.
     */
    public enum ProjectProperty implements IProperty {
        ID(TypeField.STRING),
        ID_PARENT(TypeField.STRING),
        OWNER_PROJECT(TypeField.STRING),
        PATH_FULL(TypeField.PATH),
        DATA_DIR(TypeField.STRING),
        CUSTOMER(TypeField.STRING),
        CREATOR_EMAIL(TypeField.STRING),
        DATE_SURVEY(TypeField.STRING),
        NAME_SITE(TypeField.STRING),
        DISPLAY_NAME(TypeField.STRING),
        OWNER_SITE(TypeField.STRING),
        AREA_SITE(TypeField.STRING),
        PALIER(TypeField.STRING),
        SURVEYOR(TypeField.STRING),
        CUSTOMER_EMAIL(TypeField.STRING),
        NUM_STATIONS(TypeField.INTEGER),
        NUM_UHD(TypeField.INTEGER),
        INFO(TypeField.STRING),
        PRODUCER_LOGO(TypeField.PATH),
        CUSTOMER_LOGO(TypeField.PATH),
        SCENIC_IMAGE(TypeField.PATH),
        HTML_OWNER_SITE(TypeField.STRING),
        HTML_NAME_SITE(TypeField.STRING),
        GENERATE_HTML(TypeField.BUTTON),
        SAVE(TypeField.BUTTON),
        TRIPOD_HEIGHT(TypeField.LENGTH),
        IS_LOADED(TypeField.BOOLEAN),
        IS_ACTIVE(TypeField.BOOLEAN),
        COLOR(TypeField.COLOR),
        ;
        private TypeField m_typeField;
        ProjectProperty(TypeField typeField) {
            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }
    }

    @Override
    public java.util.stream.Stream<IProperty> getAllPropertiesStream() {
        // Base properties come first, followed by every ProjectProperty in declaration order.
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(ProjectProperty.values()));
    }

    /**
     * Maps each project property to its getter or to a field of m_html. Properties of other types
     * go to the superclass, and an unhandled constant logs an error and yields null.
     */
    @Override
    public Object getValue(IProperty prop) {
        var propProj = prop.as(ProjectProperty.class);
        if (propProj == null) {
            return super.getValue(prop);
        }
        switch(propProj) {
            case ID:
                return getProjectID();
            case ID_PARENT:
                return getParentProjectID();
            case OWNER_PROJECT:
                return getProjectOwner();
            case PATH_FULL:
                return getPath();
            case DATA_DIR:
                return getDataFolderName();
            case CUSTOMER:
                return getCustomer();
            case CREATOR_EMAIL:
                return getProducerMail();
            case DATE_SURVEY:
                return getSurveyDate();
            case NAME_SITE:
                return getSitename();
            case DISPLAY_NAME:
                return getDisplayName();
            case OWNER_SITE:
                return getSiteowner();
            case AREA_SITE:
                return getSiteAreaName();
            case PALIER:
                return getSitePalier();
            case SURVEYOR:
                return getSurveyorName();
            case CUSTOMER_EMAIL:
                return getCustomerMail();
            case NUM_STATIONS:
                return getStations();
            case NUM_UHD:
                return getCountUHD();
            case INFO:
                // HTML-related values live in m_html, not in fields of the project.
                return m_html.m_sTextInfo;
            case PRODUCER_LOGO:
                return m_html.m_pathLogoProducer;
            case CUSTOMER_LOGO:
                return m_html.m_pathLogoCustomer;
            case SCENIC_IMAGE:
                return m_html.m_pathImageScenic;
            case HTML_OWNER_SITE:
                return m_html.m_siteOwner;
            case HTML_NAME_SITE:
                return m_html.m_siteName;
            case GENERATE_HTML:
            case SAVE:
                // always true as Button field
                return true;
            case TRIPOD_HEIGHT:
                return getTripodHeight();
            case IS_LOADED:
                return isLoaded();
            // Compares by identity with the selection manager's active project.
            case IS_ACTIVE:
                if (RvSelectionManager.getActiveProject() == this)
                    return true;
                else
                    return false;
            case COLOR:
                return getProjectColor();
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
                return null;
        }
    }

    public Color getProjectColor() {
        return m_color;
    }

    /**
     * Writes project properties through the typed setters, which convert from Object, and returns
     * their result. Read-only properties return false without changing anything.
     */
    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
        var propProj = prop.as(ProjectProperty.class);
        if (propProj == null) {
            return super.setValueDirect(prop, newValue, bInformWorld);
        }
        switch(propProj) {
            case ID:
                // TODO set les trucs dérivés
                return setProjectID(newValue);
            case ID_PARENT:
                return setParentProjectID(newValue);
            case OWNER_PROJECT:
                return setProjectOwner(newValue);
            // The full path and the two button properties cannot be set.
            case PATH_FULL:
            case GENERATE_HTML:
            case SAVE:
                // read-only
                return false;
            case DATA_DIR:
                // TODO remove
                return setDataFolder(newValue);
            case CUSTOMER:
                return setCustomer(newValue);
            case CREATOR_EMAIL:
                return setProducerMail(newValue);
            case DATE_SURVEY:
                return setSurveyDate(newValue);
            case NAME_SITE:
                return setSiteName(newValue);
            case DISPLAY_NAME:
                return setDisplayName(newValue);
            case OWNER_SITE:
                return setSiteOwner(newValue);
            case AREA_SITE:
                return setSiteAreaName(newValue);
            case PALIER:
                return setSitePalier(newValue);
            case SURVEYOR:
                return setSurveyorName(newValue);
            case CUSTOMER_EMAIL:
                return setCustomerMail(newValue);
            case NUM_STATIONS:
                return setStations(newValue);
            case NUM_UHD:
                return setCountUHD(newValue);
            // HTML fields are converted and written straight into m_html, and always report
            // success.
            case INFO:
                m_html.m_sTextInfo = RvUtilFrom.toString(newValue);
                return true;
            case PRODUCER_LOGO:
                m_html.m_pathLogoProducer = RvUtilFrom.toPath(newValue);
                return true;
            case CUSTOMER_LOGO:
                m_html.m_pathLogoCustomer = RvUtilFrom.toPath(newValue);
                return true;
            case SCENIC_IMAGE:
                m_html.m_pathImageScenic = RvUtilFrom.toPath(newValue);
                return true;
            case HTML_OWNER_SITE:
                m_html.m_siteOwner = RvUtilFrom.toString(newValue);
                return true;
            case HTML_NAME_SITE:
                m_html.m_siteName = RvUtilFrom.toString(newValue);
                return true;
            case TRIPOD_HEIGHT:
                return setTripodHeight(newValue);
            // COLOR, IS_LOADED and IS_ACTIVE have no case here and end in this branch, which logs
            // an error and returns false.
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
                return false;
        }
    }
    @Override
    public RvProjectAccessConfiguration getAccessConfig() {
        return m_accessConfig;
    }

    @Override
    public boolean isReady() {
        if (m_de != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves the folder once through the access configuration and caches a null answer as
     * PATH_EMPTY. Without an access configuration it returns null and caches nothing, so the next
     * call asks again.
     */
    public Path getDemoCampPath() {
        RvProjectAccessConfiguration accessConfig = getAccessConfig();
        if (m_pathDemoCamp == null && accessConfig != null) {
            Path path = accessConfig.getDemoCampFolder(this);
            if (path == null) {
                m_pathDemoCamp = RvUtilFile.PATH_EMPTY;
            } else {
                m_pathDemoCamp = path;
            }
        }
        return m_pathDemoCamp;
    }

    /**
     * Resolves the point-cloud folder name from the access configuration, or SIOC when there is
     * none, against the data path. spatialIndexExists and loadSIOC both rely on this location.
     */
    @NotNull
    public Path getSpatialIndexRootFolder() {
        Path path = getPathData();
        String siocPathStr = "SIOC";
        RvProjectAccessConfiguration accessConfig = getAccessConfig();
        if (accessConfig != null) {
            siocPathStr = accessConfig.getPointCloudFolder(this);
        }
        return path.resolve(siocPathStr);
    }
    @Override
    public String getMainAcquisitionKey() {
        return m_mainAcquisitionKey;
    }
    public Path userRootDirectory() {
        return m_userRootDirectory;
    }
    @NotNull
    public Path siteDataDirectory() {
        return getPathData();
    }
    @Override
    public RvSiteStructure getSiteStructure() {
        return m_siteStructure;
    }
    @Override
    public RvDE getDE() {
        return m_de;
    }

    @Override
    public RvGroupStructure getGroupStructure() {
        return m_de != null ? m_de.getGroupStructure() : null;
    }

    public RvRFStructure getRFStructure() {
        return m_de != null ? m_de.getRFStructure() : null;
    }

    /**
     * Looks up the campaign stored under m_mainAcquisitionKey, which stays the empty string unless
     * set.
     */
    @Override
    public RvAcquisitionCampaign getMainAcquisitionCampaign () {
        // using the acquisition key from project
        return acquisitionCampaign(m_mainAcquisitionKey);
    }

    /////////////////////////////////////////////////////////////////
    //
    // ACTIONS
    //
    /////////////////////////////////////////////////////////////////

    private void setUserRootDirectory(Path path) {
        m_userRootDirectory = path;
    }


    /**
     * Give path to the local area structure file.
     *
     * @param path - path to folder
     */
    public void setSiteLocalAreaStructureFile(Path path) {
        m_siteLocalAreaStructurePath = path;
    }

    public void setLocalAreaMszFilePath(Path path) {
        m_LocalAreaMszFilePath = path;
    }

    /**
     * deletes the spatialIndexingHelper and its octree
     *  (then reloads it)
     */
    public boolean reloadSIOC(@NotNull RvTask task) {
        // Unloads first and stops if that fails. unloadSIOC as written always returns true, so
        // loadSIOC decides the result.
        if (!unloadSIOC(task)) {
            return false;
        }
        return loadSIOC(task);
    }

    /**
     * load the spatialIndexingHelper and its octree
     */
    protected boolean loadSIOC(@NotNull RvTask task) {
        // When the spatial index folder exists, builds a main campaign on it, registers it and
        // returns true. A missing folder is reported as info and any exception as an error; both
        // return false.
        Path spatialIndexRootFolder = getSpatialIndexRootFolder();
        Rvlog.logger.info(RvUtil.sprintf("Getting spatial index data from SIOC folder %s.", spatialIndexRootFolder));

        RvAcquisitionCampaign mainCampaign = null;
        try {
            boolean exists = spatialIndexExists();
            if (exists) {
                try {
                    mainCampaign = new RvAcquisitionCampaign(this, null, spatialIndexRootFolder);
                } catch (Exception campaignException) {
                    task.getNotif().addError("[SIOC] Unable to create default campaign.\n" + Rvlog.toString(campaignException));
                }

                addAcquisitionCampaign(mainCampaign);

                return true;
            } else {
                task.getNotif().addInfo("[SIOC] Spatial indexing folder not found : " + spatialIndexRootFolder);
            }
        } catch (Exception e) {
            task.getNotif().addError("[SIOC] Unable to find spatial index : " + spatialIndexRootFolder);
        }

        return false;
    }

    /**
     * True only when the spatial index root folder exists as a directory.
     */
    public boolean spatialIndexExists() {
        return RvUtilFile.isExistingDirectory(getSpatialIndexRootFolder());
    }

    /**
     * Also reads the access configuration files; use the three-argument form with false to skip
     * that.
     */
    public RvProject(@Nullable String name, @NotNull Path rootPath) {
        this(name, rootPath, true);
    }

    /**
     * Name and path are set before the access configuration is created and, when readConfig is
     * true, loaded. m_html is created last, after sitename has been copied from the final name.
     */
    public RvProject(@Nullable String name, @NotNull Path rootPath, boolean readConfig) {
        super(null);
        // The project is its own owning project for the inherited node fields.
        m_project = this;
        // TODO check (or inject instead) if it is fine to use 'this'.
        m_transientDataManager = new RvTransientDataManager(this);

        setNameOrFromPath(name, rootPath);

        setPath(rootPath);

        m_accessConfig = createAccessConfig();
        if (readConfig) {
            // reads the config files
            m_accessConfig.load(false);
        }
        m_bLoaded = false;
        // Placeholder site owner; the site name starts as the project name.
        siteowner = "[OWNER]";
        sitename = name();
        m_html = new RvCreateProjectHTML(this);
    }

    /**
     * Uses the given name when it is non-empty; otherwise it takes the last path element, so
     * /surveys/Plant gives Plant. For a root path without a file name, the name comes from the
     * root string via trimBeforeLast and the text after its last separator. An empty result throws
     * IllegalArgumentException.
     */
    public final void setNameOrFromPath(@Nullable String name, @NotNull Path rootPath) {
        String sName;
        if (RvUtil.isNullOrEmpty(name)) {
            // make a name from the path
            Path path = rootPath.getFileName();
            if (RvUtil.isNullOrEmpty(path)) {
                sName = RvUtilText.trimBeforeLast(rootPath.getRoot().toString(), File.separatorChar);
                sName = sName.substring(sName.lastIndexOf(File.separator) + 1);
            } else {
                // instead it will just take the last element
                sName = path.toString();
            }
        } else {
            sName = name;
        }
        if (RvUtil.isNullOrEmpty(sName)) {
            throw new IllegalArgumentException("The path is invalid: " + rootPath);
        }
        setName(sName);
    }

    /**
     * Returns null when doesHaveAccessConfig is false, which leaves getAccessConfig null for the
     * project's lifetime.
     */
    private RvProjectAccessConfiguration createAccessConfig() {
        if (doesHaveAccessConfig()) {
            return new RvProjectAccessConfiguration(this);
        }
        return null;
    }

    /**
     * Hook for subclasses; returning false suppresses the access configuration.
     */
    protected boolean doesHaveAccessConfig() {
        return true;
    }

    /**
     * Initialize the RvProject object
     * <ul>
     * <li>create SiteStructure</li>
     * <li>create DE</li>
     * </ul>
     *
     * @param deDirectorySuffix
     * @param dbDirectorySuffix
     * @param dbName
     * @param appState
     * @param config
     */
    public boolean initialize(@Nullable String deDirectorySuffix, @Nullable String dbDirectorySuffix, @Nullable String dbName,
                              @Nullable RvAppState appState, @Nullable RvConfiguration config) {
        // Resets every hydration and load flag, so calling it on a loaded project starts over.
        // Returns isValid(), which is false when the base validity check fails or any setup step
        // throws.
        RvTask task = null;
        m_bHydratedSIOC = false;
        m_bHydratedDE = false;
        m_bHydratedSiteStructure = false;
        m_bLoaded = false;
        // m_isValid is forced true first, so the check below reflects only IRvProject's own
        // validity rules.
        m_isValid = true;

        // Invalid projects are renamed with surrounding exclamation marks, so folder Plant becomes
        // !Plant!, and nothing else is set up.
        if (!isValid()) {
            if (getPath() != null) {
                setName("!" + getPath().getFileName().toString() + "!");
            } else {
                setName("!UNKNOWN_NAME!");
            }
            m_isValid = false;
        } else {
            try {
                m_siteStructure = new RvSiteStructure(this);

                // Without a configuration, a user folder set earlier, as createFrom does, is kept.
                if (config != null) {
                    setUserRootDirectory(config.get_COMPUTED_USER_PATH(this, false));
                }
                Rvlog.logger.debug(
                        "initializing project " + m_name + " in userfolder " + userRootDirectory());

                // The spatial index is loaded here only when the graphical setting asks for it;
                // the task created for it is finished at the end of this method.
                if (RvGraphicalSettings.INIT_SIOC_ONSTART) {
                    task = new RvTask();
                    loadSIOC(task);
                } else {
                    Rvlog.logger.info("[SIOC] Spatial index data of project " + getName()
                            + " skipped because of graphical setting (INIT_SIOC_ONSTART is false).");
                }
                m_de = new RvDE(appState, this);
                Path userpath = userRootDirectory();
                // The DE directory is set only when a suffix is given, resolved against the user
                // folder. A database also needs both a name and a directory suffix.
                if (deDirectorySuffix != null) {
                    Path deDirectory = userpath.resolve(deDirectorySuffix).toAbsolutePath();

                    m_de.setDEDirectory(deDirectory);
                    String dbDirectory = dbDirectorySuffix != null ?
                            userpath.resolve(dbDirectorySuffix).toAbsolutePath().toString() : null;
                    if (dbName != null && dbDirectory != null) {
                        m_de.setDatabaseManager(dbName, dbDirectory);
                    }
                }

                // A configured local-area MSZ file name is resolved against the data folder;
                // assignSiteStructure reads the file later.
                Path localAreaMSZFileName = getAccessConfig().getLocalAreaMszFileName(this);
                if (localAreaMSZFileName != null) {
                    setLocalAreaMszFilePath(getFullPathToDataFolder().resolve(localAreaMSZFileName));
                }

                // Reads the coordinate systems file and compiles all matrices and tables.
                loadCoordinateSystems();

                m_isValid = true;
            } catch (Exception e) {
                // Any exception during setup leaves the project invalid; fields set before the
                // failure keep their values.
                Rvlog.logger.error("error in RvProject.initialize");
                Rvlog.logger.error(Rvlog.toString(e));
                m_isValid = false;
            }
        }

        // Finishes the SIOC task when one was created above.
        if (task != null) {
            task.done();
        }

        return isValid();
    }

    /**
     * Clears all systems, then reads the file in three passes over the same list. NATIVE entries
     * come first because the COMMON pass needs the data-to-native transform, then COMMON, then
     * every other type as a local system. Always returns true.
     */
    private boolean loadCoordinateSystems() {
        clearCoordSystems(false);
        File f = RvSiteStructure.getCoordinateSystemsPlainFile(this);
        // A missing file is only logged. IRvCoordinateSystem.load still runs, and a null result
        // leaves the identity transforms set by clearCoordSystems.
        if (!f.exists()) {
            Rvlog.logger.warn("Couldn't find coordinate systems file : " + f.getAbsolutePath());
        }

        CoordinateSystemSet csSet = IRvCoordinateSystem.load(f, this);

        IRvCoordinateSystem defaultCS = null;
        if (csSet != null) {
            List<IRvCoordinateSystem> list = csSet.list();

            if (!RvUtil.isNullOrEmpty(list)) {

                // Each NATIVE entry replaces the data-to-native system without compiling; when
                // there are several, the last one wins.
                for (IRvCoordinateSystem coordSys : list) {
                    switch (coordSys.getType()) {
                        case COMMON:
                            break;
                        case NATIVE:
                            setDataToNativeCS(coordSys, false);
                            m_isCsDataToNativeSpecified = true;
                            break;
                        default:
                            break;
                    }
                    // The default system is matched by name in every pass, so the last matching
                    // entry in list order is the one kept.
                    if (coordSys.getSystemName() != null && coordSys.getSystemName().equals(csSet.nameDefaultCS())) {
                        defaultCS = coordSys;
                    }
                }

                for (IRvCoordinateSystem coordSys : list) {
                    switch (coordSys.getType()) {
                        case COMMON:
                            // In this step, we want to calculate what we actually want to be our local to common system
                            // Up to here, we got Native To Common and data to Native specified in input file
                            // We want to transform from data to common which is : Native to Common * data to native
                            // This calculated Data to Common will then be handled as a coordinate system and thus be stored as
                            // the inner to parent transform. However FROM NOW ON, this inputed matrix will me called
                            // Native To Common, and only data to Native will store as the inner to parent matrix.
                            Matrices.Mat4d matDataToCommon = coordSys.getTransformInnerToParent();
                            Matrices.Mat4d matNativeToData = m_csDataToNative != null ? m_csDataToNative.getTransformParentToInner() : null;
                            // Worked case: with no NATIVE entry, data-to-native is still the
                            // identity from clearCoordSystems, so native-to-common equals the
                            // matrix read from the file.
                            Matrices.Mat4d matNativeToCommon = RvMatrixTransformation.prod(matDataToCommon, matNativeToData);

                            m_csNativeToCommon = new RvCoordinateSystem(coordSys);
                            m_csNativeToCommon.setMatInnerToParentCS(matNativeToCommon);
                            m_isCsNativeToCommonSpecified = true;
                            break;
                        default:
                            break;
                    }
                    if (coordSys.getSystemName() != null && coordSys.getSystemName().equals(csSet.nameDefaultCS())) {
                        defaultCS = coordSys;
                    }
                }

                // Every type other than COMMON and NATIVE becomes a local system, added without
                // compiling.
                for (IRvCoordinateSystem coordSys : list) {
                    switch (coordSys.getType()) {
                        case COMMON:
                        case NATIVE:
                            break;
                        default:
                            addLocalCoordinateSystem(coordSys, false, false);
                            break;
                    }
                    if (coordSys.getSystemName() != null && coordSys.getSystemName().equals(csSet.nameDefaultCS())) {
                        defaultCS = coordSys;
                    }
                }
            }
        }
        if (defaultCS != null) {
            m_csDefault = defaultCS;
        }
        // A single compile at the end rebuilds the matrices and tables and notifies the
        // application.
        compile(true);
        return true;
    }

    /**
     * Renames the given system in place when another listed system has the same name, ignoring
     * case. Site becomes Site (copy), and if that is also taken, Site (copy) (copy). A null name
     * matches other null names and then becomes "null (copy)" through string concatenation. The
     * system's own list entry is skipped, so re-checking a listed system does not rename it.
     */
    public void controlAndAdjustLocalSystemName(IRvCoordinateSystem system) {
        List<IRvCoordinateSystem> localSystems = getCommonToLocalCoordinateSystems();
        if (!RvUtil.isNullOrEmpty(localSystems) && system != null) {
            String acceptedName = system.getSystemName();
            boolean bDone = false;
            boolean bMustAdjustName = false;
            while (!bDone) {
                IRvCoordinateSystem systemWithSameNameAlreadyListed = null;
                for (IRvCoordinateSystem sys : localSystems) {
                    if (system != sys) {
                        if ((acceptedName == null && sys.getSystemName() == null) ||
                                acceptedName != null && acceptedName.equalsIgnoreCase(sys.getSystemName())) {
                            systemWithSameNameAlreadyListed = sys;
                            break;
                        }
                    }
                }
                if (systemWithSameNameAlreadyListed != null) {
                    Rvlog.logger.error("A system already exists with this name");
                    acceptedName = acceptedName + NAME_COPY_APPEND;
                    bMustAdjustName = true;
                } else {
                    bDone = true;
                }
            }
            if (bMustAdjustName) {
                system.setSystemName(acceptedName);
            }
        }
    }
    /**
     * This is an essential step in creating / importing / editing a
     * coordinate system. All operations (add, update, modify) goes via this function.
     *
     * @param system
     * @param bWriteUserDefinedSystemFile
     * @param bCompile
     * @return
     */
    public int addLocalCoordinateSystem(IRvCoordinateSystem system, boolean bWriteUserDefinedSystemFile, boolean bCompile) {
        // Returns 1 when the system was added, after name adjustment and an optional compile.
        // Returns 2 when the list or the system is null, and 3 when the same instance is already
        // listed.
        int res = 0;
        if (m_listCommonToLocalCS != null && system != null) {
            if (m_listCommonToLocalCS.contains(system)) {
                res = 3;
            } else {
                controlAndAdjustLocalSystemName(system);
                m_listCommonToLocalCS.add(system);
                if (bCompile) {
                    compile(true);
                }
                res = 1;
            }
        } else {
            res = 2;
        }
        return res;
    }

    /**
     * This is an essential step in creating / importing / editing a
     * coordinate system. All operations (add, update, modify) goes via this function.
     *
     * @param system
     * @param bWriteUserDefinedSystemFile
     * @param bCompile
     * @return
     */
    public boolean updateUserDefinedCoordinateSystem(IRvCoordinateSystem system, boolean bWriteUserDefinedSystemFile, boolean bCompile) {
        // Accepts only USER_DEFINED systems that are already listed. It re-checks the name, tells
        // the selection manager the system changed and optionally compiles; in every other case it
        // returns false.
        if (m_listCommonToLocalCS != null && system != null && system.getType() == IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED) {
            if (!m_listCommonToLocalCS.contains(system)) {
                return false;
            } else {
                controlAndAdjustLocalSystemName(system);
                RvSelectionManager.getCurrent().acknowledgeCoordinateSystemModified(system);
                if (bCompile) {
                    compile(true);
                }
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Only USER_DEFINED systems are removed, and compile runs only when something was actually
     * removed and bCompile is set.
     */
    public void removeUserDefinedCoordinateSystem(IRvCoordinateSystem coordSys, boolean bWriteUserDefinedSystemFile, boolean bCompile) {
        if (coordSys != null && coordSys.getType() == IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED) {
            if (RvUtil.isNullOrEmpty(m_listCommonToLocalCS)) {
                return;
            }
            if (m_listCommonToLocalCS.remove(coordSys)) {
                if (bCompile) {
                    compile(true);
                }
            }
        }
    }

    /**
     * Builds an identity matrix carrying only a translation to newOrigin and applies it as a
     * native-system move.
     */
    public void translateNativeCS(@NotNull Points.Point3d newOrigin, boolean bCompile) {
        Matrices.Mat4d matDeltaOnNative = RvMatrixTransformation.createIdentityMatrix();
        matDeltaOnNative.setTranslation(new Vectors.Vector3d(newOrigin));
        moveNativeCS(matDeltaOnNative, bCompile);
    }

    /**
     * moves native coordinate system
     *
     * @param matDelta
     */
    public void moveNativeCS(@NotNull Matrices.Mat4d matDelta, boolean bCompile) {
        // Moves data-to-native by matDelta while keeping data-to-common unchanged. The new
        // data-to-native is delta × D and the new native-to-common is N × delta⁻¹, so their
        // product N × delta⁻¹ × delta × D equals the old N × D. Without a specified
        // native-to-common, only data-to-native moves, so data-to-common changes too. Each call
        // appends * to the native system name.
        m_csDataToNative.setSystemName(m_csDataToNative.getSystemName() + "*");
        Matrices.Mat4d matDataToNative = RvMatrixTransformation.prod(matDelta, m_csDataToNative.getTransformInnerToParent());
        m_csDataToNative.setMatInnerToParentCS(matDataToNative);

        if (m_isCsNativeToCommonSpecified) {
            Matrices.Mat4d matNativeToCommon = RvMatrixTransformation.prod(m_csNativeToCommon.getTransformInnerToParent(),
                    RvMatrixTransformation.invert(matDelta));
            m_csNativeToCommon.setMatInnerToParentCS(matNativeToCommon);
        }

        if (bCompile) {
            compile(true);
        }
    }

    /**
     * Rebuilds the project matrices and per-name tables, then has the project manager recompute
     * its transition table and common-to-float values. COORDINATE_SYSTEM_LIST_UPDATED is sent only
     * when bInformWorld is set and an application state exists.
     */
    private void compile(boolean bInformWorld) {
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        createMatrices();
        calcCoordinateSystemTable();
        projectManager.calcTransitionTable();
        projectManager.calcCommonToFloat();
        RvAppState current = RvAppState.getCurrent();
        if (bInformWorld && current != null) {
            RvAppState.maybeCurrent().ifPresent(as -> as.processChangeInApplication(
                    RvAppState.OperationType.COORDINATE_SYSTEM_LIST_UPDATED, null));
        }
    }

    /**
     * Data-to-common is native-to-common × data-to-native. When both are the identity within 1e-6,
     * the data/common pair is set to null, which makes common2Data and data2Common return their
     * input unchanged. The Real variants prepend the motor-to-real matrix.
     */
    private void createMatrices() {
        Matrices.Mat4d matNatifToCommun = m_csNativeToCommon.getTransformInnerToParent();
        Matrices.Mat4d matDataToNatif = m_csDataToNative.getTransformInnerToParent();
        boolean bIsIdentityCommun = matNatifToCommun.epsilonEquals(RvMatrixTransformation.getIdentity4dByRef(), 1e-6);
        boolean bIsIdentityNatif = matDataToNatif.epsilonEquals(RvMatrixTransformation.getIdentity4dByRef(), 1e-6);
        if (bIsIdentityCommun && bIsIdentityNatif) {
            m_matCommonToData = null;
            m_matDataToCommon = null;
        } else {
            m_matDataToCommon = RvMatrixTransformation.prod(matNatifToCommun, matDataToNatif);
            m_matCommonToData = RvMatrixTransformation.invert(m_matDataToCommon);
        }
        m_matDataToNative = bIsIdentityNatif ? null : matDataToNatif;
        m_matNativeToData = RvMatrixTransformation.invert(m_matDataToNative);
        m_matDataToNativeReal = RvMatrixTransformation.prod(RvTransformations.getMatMotor2Real(), m_matDataToNative);
        m_matDataToCommonReal = RvMatrixTransformation.prod(RvTransformations.getMatMotor2Real(), m_matDataToCommon);
        m_matNativeRealToData = RvMatrixTransformation.invert(m_matDataToNativeReal);
        m_matCommonRealToData = RvMatrixTransformation.invert(m_matDataToCommonReal);
    }

    /**
     * Empties the local systems, resets both default systems to the identity, nulls every cached
     * matrix and compiles.
     */
    private void clearCoordSystems(boolean bInformWorld) {
        m_listCommonToLocalCS.clear();
        m_csNativeToCommon.setIdentity();
        m_csDataToNative.setIdentity();
        m_matCommonToData = null;
        m_matDataToCommon = null;
        m_matCommonRealToData = null;
        m_matDataToCommonReal = null;
        m_matNativeToData = null;
        m_matDataToNative = null;
        m_matNativeRealToData = null;
        m_matDataToNativeReal = null;
        compile(bInformWorld);
    }

    /**
     * Writes the per-node display parameters as children of elParent; readAppXml reads them back.
     */
    public void writeXML_APP(Element elParent) {
        writeSSNodeDisplayManagers(elParent);
    }


    /**
     * Emits one siteStructureNodeDisplayParam element per stored node, holding format, nodeName,
     * scale and translation. When the node exists in the site structure, it also holds
     * altitudeCurrent and the node's top-view display manager XML.
     */
    private void writeSSNodeDisplayManagers(Element parentElem) {
        Document doc= parentElem.getOwnerDocument();

        for (int i = 0; i < m_siteStructureNodeDisplayManager.nbConfigurationItems(); i++) {
            String nodeName = (String) m_siteStructureNodeDisplayManager.configurationItemKey(i);
            RvConfigurationManager displayMgr = (RvConfigurationManager) m_siteStructureNodeDisplayManager.getConfigurationItem(nodeName);
            if (displayMgr != null) {
                // Entries without FORMAT count as 2D.
                String format = displayMgr.getString("FORMAT", "2D");

                Element xml_displayparam = doc.createElement("siteStructureNodeDisplayParam");
                parentElem.appendChild(xml_displayparam);

                String scaleStr;
                String translationStr;

                switch(format) {
                    case "ORTHO": {
                        double scale = ((Double) displayMgr.getConfigurationItem("SCREEN_SCALE"));
                        scaleStr = String.valueOf(scale);
                        Points.Point3d c = (Points.Point3d) displayMgr.getConfigurationItem("CENTER");
                        // ORTHO centres are written with x negated and y and z swapped, so centre
                        // (1, 2, 3) becomes "-1.0 3.0 2.0"; readSSNodeDisplayManagers undoes this
                        // mapping.
                        translationStr = String.valueOf(-c.x) + " " + String.valueOf(c.z) + " " + String.valueOf(c.y);
                        break;
                    }
                    // Other formats store only the X scale and the translation of their
                    // AffineTransform; rotation and shear are not written. A missing transform
                    // writes empty scale and translation text.
                    default:
                        AffineTransform transform = (AffineTransform) displayMgr.getConfigurationItem("TRANSFORM");
                        if (transform == null) {
                            translationStr = "";
                            scaleStr = "";
                        } else {
                            double scale = transform.getScaleX();
                            scaleStr = String.valueOf(scale);
                            double tx = transform.getTranslateX();
                            double ty = transform.getTranslateY();
                            translationStr = String.valueOf(tx) + " " + String.valueOf(ty);
                        }
                        break;
                }

                // 2D is the default when reading, so its format element is omitted.
                if (!format.equals("2D")) {
                    Element xml_format = doc.createElement("format");
                    xml_displayparam.appendChild(xml_format);
                    xml_format.appendChild(doc.createTextNode(format));
                }

                Element xml_nodeName = doc.createElement("nodeName");
                xml_displayparam.appendChild(xml_nodeName);
                xml_nodeName.appendChild(doc.createTextNode(nodeName));

                Element xml_scale = doc.createElement("scale");
                xml_displayparam.appendChild(xml_scale);
                xml_scale.appendChild(doc.createTextNode(scaleStr));

                Element xml_translation = doc.createElement("translation");
                xml_displayparam.appendChild(xml_translation);
                xml_translation.appendChild(doc.createTextNode(translationStr));

                RvSiteStructureNode ssnode = getSiteStructure().getNodeByName(nodeName);
                if (ssnode != null) {
                    Element xml_currentAlti = doc.createElement("altitudeCurrent");
                    xml_displayparam.appendChild(xml_currentAlti);
                    xml_currentAlti.appendChild(doc.createTextNode(String.valueOf(ssnode.getCurrentAltitudeInDataSystem())));
                }


                // add display manager XML for this node
                if (ssnode != null) {
                    RvDisplayManagerTopView2D displayMgrTopView = ssnode.displayManagerTopView2D();
                    if (displayMgrTopView != null) {
                        displayMgrTopView.buildXML(xml_displayparam, "siteStructureNodeDisplayManagerTopView2D");
                    }
                }
            }
        }
    }

    /**
     * Returns false if any exception escapes; entries stored before the failing element stay in
     * the display manager map.
     */
    public boolean readAppXml(Element docEle) {
        try {
            readSSNodeDisplayManagers(docEle);
            return true;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
            return false;
        }
    }

    /**
     * Stores the parameters under the node's name; a null node is ignored.
     */
    public void setSSNodeDisplayParameters(RvSiteStructureNode hookedNode, RvConfigurationManager nodeDisplayParams) {
        if (hookedNode == null) {
            return;
        }
        m_siteStructureNodeDisplayManager.setConfigurationItem(hookedNode.name(), nodeDisplayParams);
    }

    /**
     * Creates and stores a parameter set on first use. With a canvas, it records ORTHO format, the
     * parallel-projection screen scale and the camera position; in every case it records the
     * node's current altitude.
     */
    public void updateSSNodeDisplayParameters(RvSiteStructureNode hookedNode, RvCanvas3D canvas) {
        RvConfigurationManager nodeDisplayParams = getSSNodeDisplayParameters(hookedNode);
        if (nodeDisplayParams == null) {
            nodeDisplayParams = new RvConfigurationManager();
            setSSNodeDisplayParameters(hookedNode, nodeDisplayParams);
        }
        if (canvas != null) {
            nodeDisplayParams.setConfigurationItem("FORMAT", "ORTHO");
            nodeDisplayParams.setConfigurationItem("SCREEN_SCALE", canvas.getParallelProjectionScreenScale());
            nodeDisplayParams.setConfigurationItem("CENTER", canvas.getCameraCoordinates(null));
        }
        nodeDisplayParams.setConfigurationItem("CURRENT_ALTITUDE", hookedNode.getCurrentAltitudeInDataSystem());
    }

    /**
     * Returns null for a null node; otherwise it returns whatever is stored under the node's name.
     */
    public RvConfigurationManager getSSNodeDisplayParameters(RvSiteStructureNode hookedNode) {
        if (hookedNode == null) {
            return null;
        }
        return (RvConfigurationManager) m_siteStructureNodeDisplayManager.getConfigurationItem(hookedNode.name());
    }

    /**
     * Rebuilds one parameter set per siteStructureNodeDisplayParam element, replacing any earlier
     * entry for the same node name.
     */
    private void readSSNodeDisplayManagers(Element docEle) {
        NodeList siteStructureNodeDisplayParamNodes = docEle.getElementsByTagName("siteStructureNodeDisplayParam");
        if (siteStructureNodeDisplayParamNodes != null && siteStructureNodeDisplayParamNodes.getLength() > 0) {

            RvConfigurationManager displayMgr = null;
            for (int i = 0; i < siteStructureNodeDisplayParamNodes.getLength(); i++) {
                Element el = (Element) siteStructureNodeDisplayParamNodes.item(i);

                String nodeName = RvXmlHelper.getTextValue(el, "nodeName");
                RvSiteStructureNode ssnode = m_siteStructure.getNodeByName(nodeName);
                // 1.0 is the fallback handed to string2Number for the scale text.
                float scale = RvUtilParsing.string2Number(RvXmlHelper.getTextValue(el, "scale"), 1.0f).floatValue();
                String format = RvXmlHelper.getTextValue(el, "format");
                if (format == null) {
                    format = "2D";
                }
                String translationTxt = RvXmlHelper.getTextValue(el, "translation");
                float tx = 0.0f;
                float ty = 0.0f;
                float tz = 0.0f;
                // The translation holds two values for 2D and three for ORTHO; a missing third
                // value reads as 0.
                if (translationTxt != null) {
                    String[] tmpSplit = translationTxt.split(" ");
                    tx = Float.parseFloat(tmpSplit[0].trim());
                    ty = Float.parseFloat(tmpSplit[1].trim());
                    tz = tmpSplit.length == 3 ? Float.parseFloat(tmpSplit[2].trim()) : 0.0f;
                }

                displayMgr = new RvConfigurationManager();

                switch(format) {
                    case "ORTHO": {
                        displayMgr.setConfigurationItem("FORMAT", "ORTHO");
                        displayMgr.setConfigurationItem("SCREEN_SCALE", (double) scale);
                        // Inverse of the write-side mapping: stored (tx, ty, tz) gives centre
                        // (-tx, tz, ty).
                        displayMgr.setConfigurationItem("CENTER", new Points.Point3d(-tx, tz, ty));
                        break;
                    }
                    default: {
                        AffineTransform transform = new AffineTransform();
                        // Rebuilds a uniform scale plus translation, without rotation.
                        transform.setTransform(scale, 0, 0, scale, tx, ty);
                        displayMgr.setConfigurationItem("TRANSFORM", transform);
                    }
                }

                // store node altitude
                double currentAltitude = RvXmlHelper.getDoubleValue(el, "altitudeCurrent", Double.NaN);
                // Only finite, non-zero altitudes are kept. NaN is the fallback when the element
                // is absent, so absence and 0.0 both leave the altitude unset.
                if (Double.isFinite(currentAltitude) && 0.0 != currentAltitude) {
                    displayMgr.setConfigurationItem("CURRENT_ALTITUDE", currentAltitude);
                    if (ssnode != null) {
                        // TODO it's not logical to have to
                        //  tell the node it has an altitude.
                        ssnode.setCurrentAltitudeInDataSystem(currentAltitude, false);
                    }
                }
                // Stored even when no site-structure node has this name.
                m_siteStructureNodeDisplayManager.setConfigurationItem(nodeName, displayMgr);

                // add display manager XML for this node
                if (ssnode != null) {
                    RvDisplayManagerTopView2D displayMgrTopView = ssnode.displayManagerTopView2D();
                    if (displayMgrTopView != null) {
                        displayMgrTopView.readXML(el, "siteStructureNodeDisplayManagerTopView2D");
                    }
                }
            }
        }
    }


    /**
     * Copies the application's system groups into the project before connecting the DE.
     */
    @Override
    public void connectToCurrentAppState() {
        setSystemGroups_DUM(RvAppState.systemGroups);

        if (m_de != null) {
            m_de.connectToCurrentAppState();
        }
    }

    /**
     * Creates the site structure if it is missing and loads it. A thrown exception is logged and
     * leaves the hydration flag at its previous value, and that flag is returned.
     */
    @Override
    public boolean assignSiteStructure(String opRootNameDefault, @Nullable RvTask task) {
        if (m_siteStructure == null) {
            m_siteStructure = new RvSiteStructure(this);
        }

        try {
            m_bHydratedSiteStructure = m_siteStructure.load(opRootNameDefault, task);
        } catch(Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }

        // The local-area MSZ file is read only when it exists and its extension is msz in any
        // letter case. Its loaded group becomes the site's local-area structure; load failures are
        // only logged.
        if (!RvUtil.isNullOrEmpty(m_LocalAreaMszFilePath)) {
            File localAreaMSZFile = m_LocalAreaMszFilePath.toFile();
            String ext = FilenameUtils.getExtension(localAreaMSZFile.getName()).toLowerCase();
            if (!localAreaMSZFile.exists()) {
                Rvlog.logger.error("the 'LOCAL_AREA_MSZFILE' defined in {} does not exist: {}",
                        "project.conf", m_LocalAreaMszFilePath.toString());
            } else if (!"msz".equals(ext)) {
                Rvlog.logger.error("the 'LOCAL_AREA_MSZFILE' defined in {} has to be an MSZ file: {}",
                        "project.conf", m_LocalAreaMszFilePath.toString());
            } else {
                Rvlog.logger.info("Reading file 'LOCAL_AREA_MSZFILE' : " + m_LocalAreaMszFilePath.toString());
                RvImportOperation fileloader = RVIO.loaderFor(localAreaMSZFile.toPath());
                RvDEItemGroup fatherGroupNode = null;
                try {
                    fatherGroupNode = fileloader.load();
                    RvSiteLocalAreaStructure areaStructure = new RvSiteLocalAreaStructure(this, fatherGroupNode);
                    m_siteStructure.setSiteLocalAreaStructure(areaStructure);
                } catch (RvImportOperation.LoadException e) {
                    Rvlog.logger.error("Error while reading 'LOCAL_AREA_MSZFILE': " + Rvlog.toString(e));
                }
            }
        }

        return m_bHydratedSiteStructure;
    }

    /**
     * Returns the transient data configuration file in the user root directory,
     * or null if there is no user root directory.
     *
     * @return
     */
    @Nullable
    private File getTransientDataConfigFileName() {
        if (m_userRootDirectory == null) {
            return null;
        }
        return m_userRootDirectory.resolve(RvSystemDef.get_TransientData_ConfFileName()).toFile();
    }

    /**
     * makes sure that the octree of the main campaign is loaded
     *
     * @param task
     */
    private void prepareMainCampaignOctreeForImmediateUse(@NotNull RvTask task) {

        // Loads the SIOC when no main campaign exists yet, and gives up if there is still none.
        // Once the campaign is ready, it loads the top of the octree when the allowed quality is
        // better than VERY_LOW, sets m_bHydratedSIOC and announces
        // MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED.
        RvAcquisitionCampaign mainCampaign = getMainAcquisitionCampaign();
        if (mainCampaign == null) {
            RvTask notNullTask = task != null ? task : RvTask.NULL();
            loadSIOC(notNullTask);
            mainCampaign = getMainAcquisitionCampaign();
            if (mainCampaign == null) {
                return;
            }
        }

        mainCampaign.whenReady(campaign -> {
            RvAppState appState = RvAppState.getCurrent();
            RvSpatialIndexingHelper spatialIndexingHelper = campaign.spatialIndexingHelper();
            // Only octree-based spatial indexes are handled.
            if (!(spatialIndexingHelper instanceof RvOctreeSpatialIndexingHelper)) {
                return false;
            }
            RvPointCloudOctree octree = spatialIndexingHelper.getOctree();

            if (octree != null && appState.allowableOctreeQuality().isBetterThan(Quality.VERY_LOW)) {
                Rvlog.logger.info("[SIOC] Loading Top of the octree in RAM ...");
                octree.loadOctreePointCloudAccordingToStartDepthOfFileConcatanation();
                Rvlog.logger.debug("Done.");
                m_bHydratedSIOC = true;
                RvConfigurationManager concernedData = new RvConfigurationManager();
                concernedData.setConfigurationItem("campaign", campaign);
                appState.processChangeInApplication(RvAppState.OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED, concernedData);
            }
            return true;
        });
    }
    ///////////////////////////////////////
    // load / unload project
    /////////////////////////////////////

    /**
     * Remove all objects of DE and Sections containing any of the given metadata keys
     */
    public void removeAllItemsAndGroupsContainingMetadata(List<String> keys) {
        // Hydrates the DE temporarily when needed and dehydrates it again at the end, so the DE
        // hydration state is the same before and after.
        boolean bMustDehydrateDE = false;
        if (!m_bHydratedDE) {
            hydrate(false, false, true, null, 0);
            bMustDehydrateDE = true;
        }
        RvAppState appState = RvAppState.getCurrent();

        // Items are collected during the walk and deleted afterwards in one forced call.
        List<RvDEItem> itemsToRemove = new ArrayList<>();
        if (m_de.getGroupStructure() != null) {
            m_de.getGroupStructure().forAllItems(item -> {
                if (item.getMetadataSet() != null && !item.getMetadataSet().isEmpty()) {
                    for (String key : keys) {
                        if (item.getMetadata(key) != null) {
                            itemsToRemove.add(item);
                            break;
                        }
                    }
                }
            });
        }
        RvConfigurationManager param = new RvConfigurationManager();
        param.setConfigurationItem("ITEMS", itemsToRemove);
        param.setConfigurationItem("FORCE DELETION", true);
        appState.deleteItemsImmediate(param);

        // Group nodes carrying any of the keys are collected in pre-order, and each one is deleted
        // by its own forced DELETE_ITEM_GROUP change.
        List<RvGroupStructureNode> nodesToRemove = new ArrayList<>();
        getNodesContainingMetadata(getGroupStructure().root(), keys, nodesToRemove);
        for (RvGroupStructureNode gsnode : nodesToRemove) {
            RvConfigurationManager mgr = new RvConfigurationManager();
            mgr.setConfigurationItem("GROUP NODE", gsnode);
            mgr.setConfigurationItem("FORCE DELETION", true);
            appState.processChangeInApplication(RvAppState.OperationType.DELETE_ITEM_GROUP, mgr);
        }
        if (bMustDehydrateDE) {
            dehydrate(false, false, true, RvTask.NULL());
        }
    }

    /**
     * Adds currNode when its group has any of the keys, then recurses into every child regardless.
     * Matching descendants of a matching node are therefore listed after it.
     */
    private static void getNodesContainingMetadata(RvGroupStructureNode currNode, List<String> keys, List<RvGroupStructureNode> retainedNodes) {
        RvDEItemGroup group = currNode.getItemGroup();
        if (group != null) {
            for (String key : keys) {
                if (group.getMetadata(key) != null) {
                    retainedNodes.add(currNode);
                    break;
                }
            }
        }
        if (currNode.children() != null) {
            for (RvGroupStructureNode child : currNode.children()) {
                getNodesContainingMetadata(child, keys, retainedNodes);
            }
        }

    }
    /**
     * Connecte à la DB et charge tous les groups et objets associés.
     *
     * @param task
     */
    int openDBConnectionAndAssignDE(RvTask task, int dedicatedTaskProgression) {
        // Returns the active group id, or -1 when the connection fails. Without a database
        // manager, a one-group default structure is used instead.
        RvDatabaseManager DBManager = m_de.databaseManager();
        if (DBManager == null) {
            return initializeWithDefaultGroupStructure();
        }

        RvAppState appState = RvAppState.getCurrent();

        String msg = RvTranslation.getString("RvProject.connectingToDB") + " " + m_name;
        Rvlog.logger.info("[LOAD PROJECT] " + msg);
        if (task != null) {
            task.setLabelText(msg);
        }

        if (!m_de.establishDBConnection()) {
            Rvlog.logger.error(
                    "Unable to establish connection with DB " + m_de.DBDirectory() + "/" + m_de.DBName());
            return -1;
        }
        int activeGroupId = 0;
        String DBName = m_de.DBName();
        List<RvConfigurationManager> DErecords = RvDatabaseDE.getContentDETable(DBManager, DBName, true);

        // The last DE record returned is the one that gets loaded.
        RvConfigurationManager DErecord = DErecords.get(DErecords.size() - 1);
        int idde = DErecord.getInt("ID", -1);
        msg = RvTranslation.getString("RvProject.readingGroups") + " " + m_name;
        Rvlog.logger.info("[LOAD PROJECT] " + msg);
        if (task != null) {
            task.setLabelText(msg);
        }

        List<RvConfigurationManager> groupNodes = RvDatabaseDEGroup.getGroups(DBManager, DBName, idde);

        // When that record has ID 1 or has no groups, DE 1 is copied and the last record is read
        // again, so the copy is what gets loaded.
        if (idde == 1 || RvUtil.isNullOrEmpty(groupNodes)) {
            DBManager.createCopyDE(DBName, 1, "Dossier d'exploitation", m_de.DEDirectory());

            // on recharge le premier dossier et on s'en sert
            DErecords = RvDatabaseDE.getContentDETable(DBManager, DBName, true);
            DErecord = DErecords.get(DErecords.size() - 1);
            idde = DErecord.getInt("ID", -1);
            groupNodes = RvDatabaseDEGroup.getGroups(DBManager, DBName, idde);

        }

        if (task != null) {
            task.setLabelText("Loading DE");
        }
        Rvlog.logger.info(
                "[LOAD PROJECT] Found groupe nodes in DB : " + (groupNodes != null ? groupNodes.size() : 0));

        m_de.clear_DUM();
        m_de.setId(idde);
        m_de.name((String) DErecord.getConfigurationItem("NAME"));
        // The stored active group id is used unless the application resets it on load, in which
        // case 0 is returned.
        if (!appState.resetActiveGroupWhenLoadingDE()) {
            activeGroupId = DErecord.getInt("ACTIVEGROUPID", 0);
        }
        msg = RvTranslation.getString("RvProject.readingItems") + " " + m_name;
        Rvlog.logger.info("[LOAD PROJECT] " + msg);
        if (task != null) {
            task.setLabelText(msg);
        }

        // Items are read before the virtual stations, and the group structure is built last from
        // the groups and items.
        List<RvDEItem> itemLst = DBManager.getAllItems(m_de.id(), task, dedicatedTaskProgression);

        // read locator graph layer for this project
        msg = RvTranslation.getString("RvProject.readingVirtualStations") + " " + m_name;
        Rvlog.logger.info("[LOAD PROJECT] " + msg);
        if (task != null) {
            task.setLabelText(msg);
        }
        loadUserDefinedStations(DBManager);
        if (task != null) {
            task.setLabelText("Loaded Virtual Stations");
        }

        msg = RvTranslation.getString("RvProject.creatingGroupStructure") + " " + m_name;
        Rvlog.logger.info("[LOAD PROJECT] " + msg);
        if (task != null) {
            task.setLabelText(msg);
        }

        m_de.load(groupNodes, itemLst, m_groupRootName, m_systemGroups, activeGroupId);

        if (task != null) {
            task.setLabelText("Created Group Structure");
        }
        return activeGroupId;
    }

    /**
     * Builds DE 2 with a single root group record, with id 2 and father 0. It adds GROUP and
     * FATHERID entries to the record before handing it to m_de.load, and makes that group active.
     */
    private int initializeWithDefaultGroupStructure() {
        m_de.clear_DUM();
        m_de.setId(2);

        m_de.name("DE_NAME_DEFAULT");

        RvConfigurationManager record = new RvConfigurationManager();

        record.setConfigurationItem("ID", 2);
        record.setConfigurationItem("IDDE", m_de.id());
        record.setConfigurationItem("ISDEFAULT", 1);
        record.setConfigurationItem("NAME", "OBJECTS");
        record.setConfigurationItem("COLOR", "255 200 0");
        record.setConfigurationItem("IDFATHER", 0);
        record.setConfigurationItem("ISSYSTEM", 0);
        record.setConfigurationItem("METADATA", "CAPABILITIES::7=1");

        RvDEItemGroup rootGroup = RvDEItemGroup.fromRecord(record);
        record.setConfigurationItem("GROUP", rootGroup);
        record.setConfigurationItem("FATHERID", record.getConfigurationItem("IDFATHER"));

        // The active group id is the created group's own id.
        int activeGroupId = (int) rootGroup.id();
        List<RvConfigurationManager> groupNodes = new ArrayList<>();
        groupNodes.add(record);
        m_de.load(groupNodes, new ArrayList<>(), m_groupRootName, m_systemGroups, activeGroupId);
        return activeGroupId;
    }

    /**
     * read-back user defined locators
     *
     * @param DBManager
     */
    private boolean loadUserDefinedStations(RvDatabaseManager DBManager) {
        // For each user-defined locator record, reuses the site-structure locator of the same name
        // or reloads it from its file under the recorded site node. Records whose file can no
        // longer be loaded are deleted from the database. Matched locators take their name,
        // comments, hyperlink, creator and creation date from the record. Always returns true.
        List<RvConfigurationManager> records = DBManager.getUserDefinedLocatorRecords();

        if (RvUtil.isNullOrEmpty(records)) {
            return true;
        }

        for (RvConfigurationManager currentRecord : records) {
            String locname = (String) currentRecord.getConfigurationItem("NAME");
            Path locfilePath = Paths.get((String) currentRecord.getConfigurationItem("FILENAME"));
            String shortpath = (String) currentRecord.getConfigurationItem("SHORTPATH");
            String parentSiteNodePathRelatedToRoot = (String) currentRecord.getConfigurationItem("SITENODE");

            // read-back other params
            String comments = (String) currentRecord.getConfigurationItem("COMMENTS");
            HyperPath hyperlink = new HyperPath((String) currentRecord.getConfigurationItem("HYPERLINK"), URI.class);
            int creatorId = (Integer) currentRecord.getConfigurationItem("CREATORID");
            Timestamp timestamp = (Timestamp) currentRecord.getConfigurationItem("DATECREATIONTS");
            Date creationDate = null;
            if (timestamp != null) {
                long milliseconds = timestamp.getTime();
                creationDate = new Date(milliseconds);
            }
            RvMetadataSet metadataSet = new RvMetadataSet();
            String metadata = (String) currentRecord.getConfigurationItem("METADATA");
            if (metadata != null) {
                metadataSet.fromString(metadata);
            }
            // check if exists in SiteStructure
            RvLocator relatedLocator = m_siteStructure.getLocator(locname);

            // we do not load it if it is already loaded in SiteStructure
            // we might need to read new params
            if (relatedLocator == null) {
                // try to reload the node from file

                String trueRootPath = parentSiteNodePathRelatedToRoot;
                // Site node paths are stored with a STRUCTURE prefix: STRUCTURE/Level1 becomes
                // /Level1, which is appended to the operational root path.
                if (trueRootPath.startsWith("STRUCTURE")) {
                    trueRootPath = trueRootPath.substring("STRUCTURE".length());
                }

                RvSiteStructureNode parentNode = m_siteStructure.getNodeByPathWithoutFileName(m_siteStructure.operationalRoot().pathAsString() + trueRootPath);
                if (parentNode == null) {
                    Rvlog.logger.error("Error when getting the parentNode of the locator:"
                            + trueRootPath + "/" + shortpath + "/" + locname);
                } else {
                    // otherwise, try to reload the locator from the pano file
                    // otherwise, try to recreate the node (in case the db info is still there)
                    //!@todo add code to support reading MSZ as input for ImportPano case
                    relatedLocator = m_siteStructure.initializeLocatorFromFile(parentNode, locfilePath, null);
                    if (relatedLocator == null) {
                        removeUserDefinedLocatorFromDB(locname, locfilePath, true);
                    }
                }
            }
            if (relatedLocator != null) {
                // overriding
                Rvlog.logger.error("Overriding existing SiteStructure locator from DE: " + locname);
                relatedLocator.setName(locname);
                // A file path already on the locator is kept; the record's path only fills an
                // empty one.
                if (RvUtil.isNullOrEmpty(relatedLocator.getPathLocFile())) {
                    relatedLocator.setPathLocFile(locfilePath);
                }
                relatedLocator.setComments(comments);
                relatedLocator.setHyperlink(hyperlink);
                relatedLocator.setCreatorId(creatorId);
                relatedLocator.setDateCreation(creationDate);
                // if loaded in site structure, we just overwrite params for now
            }
        }
        // The site structure is compiled once, after all records are processed.
        m_siteStructure.compile(true);
        return true;
    }
    /**
     * This method is used to remove a broken user-defined locator's data from the local db.
     * Typically, this happens if one accidentally deletes the MSZ file from the
     * disk , while it is still referred to in the local DB.
     *
     * @param sNameLoc
     * @param pathLoc
     * @param bInformWorld
     */
    private void removeUserDefinedLocatorFromDB(String sNameLoc, Path pathLoc, boolean bInformWorld) {
        // Removes the POV node of that name, then deletes the database entry through a placeholder
        // locator built from the path and name.
        Rvlog.logger.info("Deleting stale entry from site-structure: " + pathLoc);
        RvSiteStructurePov nodePOV = m_siteStructure.getPovNodeByName(sNameLoc);

        m_siteStructure.removeNode(nodePOV, null, bInformWorld);

        if (m_de != null && m_de.databaseManager() != null) {
            RvLocator locDummy = new RvLocator(pathLoc);
            locDummy.setDefaults(sNameLoc);
            if (!m_de.databaseManager().removeVirtualLocatorFromDB(locDummy, m_project)) {
                Rvlog.logger.error("Error when deleting DB entry for locator:" + sNameLoc);
            }
        }
    }

    /**
     * Clears the all-loaded flag before announcing LOAD_TRANSIENT_DATA_START. The files are read
     * on a background task, so this returns before they finish.
     */
    void startLoadingTransientData(@Nullable RvTask task, int dedicatedTaskProgression) {
        RvAppState appState = RvAppState.getCurrent();
        m_bAllTransientLoaded = false;
        if (appState != null)
            appState.processChangeInApplication(RvAppState.OperationType.LOAD_TRANSIENT_DATA_START, this);
        loadAllTransientDataFiles(task, dedicatedTaskProgression);
    }

    /**
     * Marks the DE hydrated and announces FINISH_LOADING_DE with the project, the site structure
     * and the active group id; transient files may still be loading at that point.
     */
    void finalizeLoadDE(int activeGroupId) {
        m_bHydratedDE = true;

        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("PROJECT", this);
        mgr.setConfigurationItem("SITE STRUCTURE", m_siteStructure);
        mgr.setConfigurationItem("ACTIVE GROUP ID", activeGroupId);

        RvAppState appState = RvAppState.getCurrent();
        if (appState != null) appState.processChangeInApplication(RvAppState.OperationType.FINISH_LOADING_DE,
                mgr);

        Rvlog.logger.info("[LOAD PROJECT] project loaded : " + m_name);
    }


    /**
     * Runs initialize without DE, database or name settings, then loads only the site structure.
     */
    public void hydrate(@Nullable RvAppState appState, @NotNull RvConfiguration configuration) {
        initialize(null, null, null,  appState, configuration);
        // TODO should add a loading of the transient data (because the last thing to do for a profileView
        // is to load the transient data and compile the view accordingly.)
        hydrate(true, false, false, null, 0);
    }

    /**
     * charge les donnees selon les parametres.
     *
     * @param bLoadSiteStructure
     * @param bLoadSIOC
     * @param bLoadDE
     * @param task
     */
    @Override
    public void hydrate(boolean bLoadSiteStructure, boolean bLoadSIOC, boolean bLoadDE,
                        @Nullable RvTask task, int dedicatedTaskProgression) {
        // Loads the site structure, then the DE with its transient data, then the SIOC, each only
        // when its flag is set. Progress for the DE step is split by fixed ratios: with 100
        // dedicated, the database read gets 50 and the transient files 40. Invalid projects are
        // only logged.
        double ratioDE = 0.5;  // estimation for booting time
        double ratioTransient = 0.4;
        int taskProgressAtStart = task != null ? task.getProgress() : 0;

        if (!isValid()) {
            Rvlog.logger.error("couldn't hydrate project " + getName());
            return;
        }

        if (bLoadSiteStructure) {
            loadSS(task);
        }

        if (task != null) task.setLabelText("Loaded Site-Structure");

        // load the DE (groups stored on disk)
        if (bLoadDE) {
            loadDE(task, dedicatedTaskProgression, ratioDE, ratioTransient);
        }

        if (task != null) task.setLabelText("Loaded DE");

        // load the Spatial Indexing Octree
        if (bLoadSIOC) {
            hydrateSIOC(task);
        }

        if (task != null) {
            String msg = RvTranslation.getString("RvProject.doneLoading") + " " + m_name;
            Rvlog.logger.info("[LOAD PROJECT] "+ msg);
            task.setLabelText(msg);
        }
    }

    private boolean loadSS(RvTask task) {
        String msg = RvTranslation.getString("RvProject.loadingSiteStructure") + " " + m_name;
        Rvlog.logger.info("[LOAD PROJECT] "+ msg);
        if (task != null) {
            task.setLabelText(msg);
        }
        // The main project uses the operational site root name as its root; other projects use
        // their own name.
        boolean isDefault = RvProjectManager.getCurrent().getMainProject() == this;
        return assignSiteStructure(isDefault ? m_operationnalSiteRootName : getName(), null);
    }

    private void loadDE(RvTask task, int dedicatedTaskProgression, double ratioDE, double ratioTransient) {
        String msg = RvTranslation.getString("RvProject.loadingDE") + " " + m_name;
        Rvlog.logger.info("[LOAD PROJECT] "+ msg);
        if (task != null) {
            task.setLabelText(msg);
        }
        int activeGroupId = openDBConnectionAndAssignDE(task, (int) (ratioDE * dedicatedTaskProgression));

        // Makes sure the current user exists in the DE before transient data are loaded.
        getDE().createUserIfNeeded(RvProjectManager.getCurrent().getUserName());

        int testint = (int) (ratioTransient * dedicatedTaskProgression);
        startLoadingTransientData(task, testint);
        finalizeLoadDE(activeGroupId);
    }

    private void hydrateSIOC(RvTask task) {
        // TODO fix structure
        String msg = RvTranslation.getString("RvProject.preparingSIOC") + " " + m_name;
        Rvlog.logger.info("[LOAD PROJECT] "+ msg);
        if (task != null) {
            task.setLabelText(msg);
        }

        // TODO review if double loading is necessary
        // necessary to clear previous files
        dehydrate(false, true, false, task);
        // The preceding dehydrate clears earlier SIOC state and also calls done() on a non-null
        // task before the octree is prepared.
        prepareMainCampaignOctreeForImmediateUse(task);
    }

    /**
     * Unloads the SIOC, the site structure and the DE in that order, as flagged. It then calls
     * done() on a non-null task, so callers that pass their own task see it finished here.
     */
    @Override
    public void dehydrate(boolean bUnloadSiteStructure, boolean bUnloadSIOC, boolean bUnloadDE, @NotNull RvTask task) {
        if (bUnloadSIOC) {
            unloadSIOC(task);
        }
        if (bUnloadSiteStructure) {
            unloadSS();
        }
        if (bUnloadDE) {
            unloadDE();
        }
        if (task != null) {
            task.done();
        }
    }

    /**
     * may take a while if the main campaign is offscreen!
     *
     * @param task
     * @return
     */
    private boolean unloadSIOC(@NotNull RvTask task) {
        // Hides the main campaign's point cloud in the 3D view, clears the campaign and releases
        // its octree's open files; always returns true.
        RvAcquisitionCampaign mainCampaign = getMainAcquisitionCampaign();
        if (mainCampaign != null) {
            RvAppState.getCurrent().doDisplayMainCampaignPointCloud(this, false, RvAppState.FrameType.VIEW3D);
            mainCampaign.clear();
            // this should not be necessary
            // but doing this will make the RAFs close instantly
            if (mainCampaign.getOctree() != null) {
                mainCampaign.getOctree().releaseAllRAFS();
            }
        }
        m_bHydratedSIOC = false;
        return true;
    }

    private void unloadSS() {
        m_siteStructure.clear();
        m_bHydratedSiteStructure = false;
    }

    private void unloadDE() {
        closeDBConnectionAndUnassignDE();
        m_bHydratedDE = false;
    }

    /**
     * Writes transient data before clearing the DE and shutting down its database, and clears the
     * transient manager last; clearing first would leave nothing to write.
     */
    private void closeDBConnectionAndUnassignDE() {
        writeTransientData();
        m_de.clear_DUM();
        m_de.shutdownDataBase(m_de.DBName());
        removeAllTransientData();
    }

    public void writeImportedTransients() {
        m_transientDataManager.writeImportedTransients();
    }

    public void removeAllTransientData(List<RvDEItemGroup> groupsToDelete) {
        m_transientDataManager.removeAllRelatedTransientData(groupsToDelete);
    }

    public void removeAllTransientData(){
        m_transientDataManager.clear();
    }

    /**
     * Writes only after acknowledgeTransientDataLoaded has run; until then the call does nothing.
     */
    public void writeTransientData() {
        if (m_bAllTransientLoaded) {
            m_transientDataManager.writeImportedTransients();
        }
    }

    /**
     * Rebuilds the user file from scratch, deleting the old file first. It then writes one
     * CoordSys element per USER_DEFINED local system, with its name, optional description, author
     * and date metadata, and its inner-to-parent matrix. Failures are only logged, and the old
     * file is already gone by then.
     */
    public void writeUserDefinedCoordinateSystemFile() {
        Path destinationPath = userRootDirectory().resolve(RvSystemDef.get_UserDefinedCoordinateSystem_ConfFileName());
        String destinationFilename = destinationPath.toFile().getPath();

        Rvlog.logger.debug("writing user defined coordinate system file " + destinationFilename);

        FileUtils.deleteQuietly(destinationPath.toFile());

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element rootNode = doc.createElement("CoordinateSystems");
            doc.appendChild(rootNode);

            for (IRvCoordinateSystem coordSys : m_listCommonToLocalCS) {


                if (coordSys.getType() != IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED) {
                    continue;
                }
                Element coordSystemNode = RvXmlHelper.appendChildWithNodeName(rootNode, "CoordSys");
                RvXmlHelper.appendChild(coordSystemNode, "type", "USER");
                RvXmlHelper.appendChild(coordSystemNode, "name", coordSys.getSystemName());
                String str = coordSys.getStringMetadata("description");
                if (str != null) {
                    RvXmlHelper.appendChild(coordSystemNode, "description", str);
                }
                str = coordSys.getStringMetadata("author");
                if (str != null) {
                    RvXmlHelper.appendChild(coordSystemNode, "author", str);
                }
                Date date = (Date) coordSys.getMetadata("date");
                if (date != null) {
                    RvXmlHelper.appendChild(coordSystemNode, "date", date.toString());
                }
                Element matrixEl = RvXmlHelper.appendChildWithNodeName(coordSystemNode, "Matrix");
                matrixEl.setAttribute("type", "matrix");
                IRvCoordinateSystem.writeInnerToParentXML(coordSys, matrixEl);
            }

            // Removes null nodes, then serialises with six-space indentation.
            RvXmlHelper.deleteNullNode(doc);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty("indent", "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(destinationPath.toFile());
            transformer.transform(source, result);
        } catch (Exception e) {
            Rvlog.logger.error("Error while writing the xml file : " + destinationPath);
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    public boolean putTransientGroupInUserDatabase(RvGroupStructureNode transientGroupNode,
                                                   RvDEItemGroup grpDest) {
        return m_transientDataManager.putTransientGroupInUserDatabase(transientGroupNode, grpDest);
    }

    /**
     * Returns null when there is no main campaign, warning only on the first such call.
     */
    public RvOctreeSerializer<RvPointCloudOctree> getMainCampaignOctreeSerializer() {
        RvAcquisitionCampaign camp = getMainAcquisitionCampaign();
        if (camp == null) {
            if (!m_warnOnMissingOctree) {
                Rvlog.logger.warn("No octree loaded");
            }
            m_warnOnMissingOctree = true;
            return null;
        }
        return camp.getSerializer();
    }
    /**
     * Registers the campaign under its key, using the empty key for null and replacing any
     * campaign already stored there. When the campaign is not yet ready, the application state is
     * told once it becomes ready.
     */
    public void addAcquisitionCampaign(RvAcquisitionCampaign campaign) {
        String key = campaign.acquisitionKey();
        if (key == null) {
            key = "";
        }
        m_acquisitionCampaignManager.setConfigurationItem(key, campaign);

        RvAppState appState = RvAppState.getCurrent();

        if (!campaign.isReady() && appState != null) {
            campaign.whenReady(appState::whenCampaignReady);
        }
    }
    /**
     * Null maps to the empty key, and a key with no stored campaign gives null.
     */
    public RvAcquisitionCampaign acquisitionCampaign(String acquisitionKey) {
        String key = acquisitionKey;
        if (key == null) {
            key = "";
        }
        if (m_acquisitionCampaignManager.containsConfigurationItem(key)) {
            return (RvAcquisitionCampaign) m_acquisitionCampaignManager.getConfigurationItem(key);
        } else {
            return null;
        }
    }

    @Override
    public RvSpatialIndexingHelper getSpatialIndexingHelper(String acquisitionCampaign) {
        RvAcquisitionCampaign campaign = acquisitionCampaign(acquisitionCampaign);
        RvSpatialIndexingHelper spatialIndexingHelper = campaign != null ? campaign.spatialIndexingHelper() : null;
        return spatialIndexingHelper;
    }

    public boolean isVisitingModeAvailable(String acquisitionKey) {
        RvAcquisitionCampaign campaign = acquisitionCampaign(acquisitionKey);
        if (campaign != null && campaign.isVisitingModeAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isCrypted() {
        return false;
    }

    /**
     * Loads the transient data files listed in the user configuration.
     *
     * @param task
     * @param dedicatedTaskProgression
     */
    void loadAllTransientDataFiles(@Nullable RvTask task, int dedicatedTaskProgression)
    {

        // Without a task, the load is abandoned and LOAD_TRANSIENT_DATA_READY is never sent.
        // Otherwise the transient configuration file is processed; when there is no user folder or
        // no access configuration, READY is sent at once.
        if (task == null) {
            Rvlog.logger.error("[LOAD PROJECT] the transientData load task is null.");
            return;
        }

        String msg = RvTranslation.getString("RvProject.loadingTransiant") + " "+ m_name;
        Rvlog.logger.info("[LOAD PROJECT] {}", msg);
        task.setLabelText(msg);

        File fileConfImport = getTransientDataConfigFileName();
        if (shouldProcess(fileConfImport)) {
            gatherThenLoadTransients(task, dedicatedTaskProgression, fileConfImport);
        } else {
            flagProjectAsDoneLoadingTransient();
        }
    }

    private boolean shouldProcess(@Nullable File fileConfImport) {
        boolean bProcessLoad = true;
        if (fileConfImport == null || getAccessConfig() == null) {
            bProcessLoad = false;
            Rvlog.logger.warn("[LOAD PROJECT] An error occured when reading the file {} or with the RvProjectAccessConfiguration object.", fileConfImport);
        }
        return bProcessLoad;
    }

    private void flagProjectAsDoneLoadingTransient() {
        RvAppState appState = RvAppState.getCurrent();
        if (appState != null)
            appState.processChangeInApplication(RvAppState.OperationType.LOAD_TRANSIENT_DATA_READY, this);
    }

    /**
     * Parses the configuration into ImportedFiles, adds autoloads when that feature is available,
     * then the active subscriptions. It checks them, warns about missing files and starts the
     * asynchronous load. progressIncr uses integer division, so 40 over 3 transients gives 13.0
     * per file, and 0 transients give 0.
     */
    private void gatherThenLoadTransients(@Nullable RvTask task, int dedicatedTaskProgression, @Nullable File fileImportsConf) {
        IRvNotification notif = task.getNotif();
        Rvlog.logger.info("[LOAD PROJECT] Checking IMPORTS to be loaded.");
        RvTransientDataManager man = getTransientDataManager();
        man.parseTransientFile(fileImportsConf,  RvSystemDef.SystemGroup.ImportedFiles);

        int anyMissing;
        if (Feature.ImportAutoload.isAvailable()){
            // Gather the autoloads into 'importedFiles' (checking for missing should be done after this).
            gatherAutoloads(notif);
        }
        // Gather the subscriptions into 'importedFiles'
        // these need to be check before CheckForMissing (warnings)
        man.gatherActiveSubscriptions();
        checkAllSubscriptions(notif);

        // Warns about entries that don't appear on disk.
        anyMissing = checkForMissing(notif, RvTranslation.getString("RvProject.missingPreviousLoad"));

        if (anyMissing > 0) {
            String title = RvTranslation.getString("RvProject.missingLoad");
            String text = RvTranslation.getString("RvProject.missingFiles", anyMissing);
            notif.addError(title + text);
        }
        int iNum = man.getNumTransients();
        double progressIncr = (iNum == 0) ? 0 : dedicatedTaskProgression / iNum;
        loadTransientDataFilesAsync(getTransientDataManager().getAllTransients(), true, progressIncr, task);
    }

    /**
     * Returns how many transient files are absent on disk and lists their absolute paths,
     * comma-separated, in a single warning.
     */
    private int checkForMissing(IRvNotification notif, String string) {
        List<Path> missing = new ArrayList<>();
        getTransientDataManager().forEach(data -> {
            Path pathFull = data.getPathFull();
            if (!pathFull.toFile().exists()) {
                missing.add(pathFull.toAbsolutePath());
            }
        });
        if (missing.isEmpty()) {
            return 0;
        }
        String warn = missing.stream().map(Path::toString).collect(Collectors.joining(", "));
        notif.addWarning(RvUtil.sprintf("%d " + string + " : %s", missing.size(), warn));
        return missing.size();
    }

    /**
     * Loads a single entry in the background with no task and a progress step of 100, firing one
     * STRUCTURE_MODIFIED at the end instead of one per file.
     */
    public void loadTransientAsync(RvTransientData transientDataToImport) {
        List<RvTransientData> vList = new ArrayList<>();
        vList.add(transientDataToImport);
        transientDataToImport.refreshGroupFromType(m_de);
        loadTransientDataFilesAsync(vList, false, 100.0, null);
    }

    /**
     * Gathers any files into importedFiles that should be auto-loaded. Must be done before compiling.
     * @param notif
     */
    private void gatherAutoloads(@NotNull IRvNotification notif) {
        // Each autoload entry is kept, with a warning, even when its file is missing. Native
        // formats are marked read-only with their extension as the format, and every entry gets a
        // subscription registered to this project.
        Rvlog.logger.info("[LOAD PROJECT] Checking autoload entries");
        getTransientDataManager().forEach(RvSystemDef.SystemGroup.AutoloadFiles, transientData -> {
            File f = transientData.getPathFull().toFile();
            if (!f.exists()) {
                notif.addWarning("Autoload file not found: "+transientData.getPathFull());
            }
            IRvFileExt ext = IRvFileExt.find(f);
            if (RvUtilFormat.isNative(ext)) {
                transientData.format = ext.getExt();
                Rvlog.logger.info(" -> Autoload detected : {}", transientData.getPathFull());
                transientData.bReadOnly = true;
                transientData.refreshGroupFromType(m_de);
            }
            SubscriptionObject sub = transientData.getOrCreateSubscription();
            sub.register(m_project);
        });
    }

    /**
     * Subscriptions must point to existing MSZ files. A missing file is an error and any other
     * format is a warning; the entries stay in the manager either way.
     */
    private void checkAllSubscriptions(@NotNull IRvNotification notif) {
        getTransientDataManager().forEach(RvSystemDef.SystemGroup.Subscriptions, data->{
            Path p = data.getPathFull();
            Rvlog.logger.info(" -> Subscription detected: {}", p);
            if (p == null || !p.toFile().exists()) {
                // Attention s'il y a un fichier de pas trouvé dans les subscriptions : ça bloque tout le process
                notif.addError("Subscription: " + RvTranslation.getString("RvAppState.ttc.importFileError1") + "\n\t" + p);
            } else {
                // Ici, on peut ajouter chaque fichier dans les .conf un par un et vérifier qu'ils sont correctement complétés

                if (data.format == null) {
                    // A subscription without a format is treated as msz.
                    data.format = "msz";
                } else if (!"msz".equals(data.format)) {
                    notif.addWarning("Subscription is wrong format:\n\t" + p);
                    return;
                }
            }

        });
    }

    /**
     * This is where the actual loading takes place
     * @param dataToCheck
     * @param bUpdateOnTheFly
     * @param progressIncr
     * @param task
     */
    private void loadTransientDataFilesAsync(@NotNull Collection<RvTransientData> dataToCheck, boolean bUpdateOnTheFly, double progressIncr, @Nullable RvTask task) {
        // Filtering and root-group creation run on the calling thread; the files are read on a new
        // RvTask that shares the caller's notification when one is given.
        Rvlog.logger.info("[LOAD PROJECT] start loading MSZ files...");
        List<RvTransientData> dataToLoad = filterLoadable(dataToCheck);
        //start a thread to read msz files
        RvTask taskLoad = new RvTask() {
            // Set once at least one file has loaded; then() reads it to decide whether to fire a
            // final structure event.
            private boolean bSomethingWasDone;
            @Override
            public Integer doInBackground() {
                super.doInBackground();
                try {
                    bSomethingWasDone = false;
                    int nbFiles = dataToLoad.size();
                    int ctr = -1;
                    for (RvTransientData data : dataToLoad) {
                        ctr++;
                        RvDEItemGroup highestLevelGroup = data.getRootGroup();
                        Rvlog.logger.info("[LOAD PROJECT] start loading {}", data.getPathFull());
                        RvAppState appState = RvAppState.getCurrent();
                        if (appState != null) {
                            RvProgressBar progressBar = appState.mainProgressBar();
                            if (progressBar != null) {
                                progressBar.setIndeterminate(false);
                                RvProgressBar.prepareAndDisplay(progressBar, new RvTranslation("RvProject.loadingFiles").toString(), 0.0);
                                // Shows the share of files already started: with 4 files the bar
                                // reads 0, 25, 50 and 75 before each one.
                                progressBar.setProgress(Math.min(100 * ctr / nbFiles, 100));
                            }
                        }
                        // Entries without a root group are skipped and not loaded.
                        if (highestLevelGroup == null) {
                            Rvlog.logger.error("[LOAD PROJECT] Could not create a 'root' group to load transient: {}", data.getPathFull());
                            continue;
                        }
                        prepareTransientFileImport(data, highestLevelGroup);

                        // The background task itself is passed on as the progress task.
                        boolean bSomethingWasDoneForThisData = loadTransientData(data, highestLevelGroup, this, progressIncr, bUpdateOnTheFly);
                        if (bSomethingWasDoneForThisData) {
                            // The group and the data are expected to be linked both ways after
                            // loading; a mismatch is logged, but the file still counts as loaded.
                            if (highestLevelGroup.relatedTransientData() != data) {
                                Rvlog.logger.error("The group does not link to the proper transient data: {}", data.getPathFull());
                            }
                            finalizeTransientFileImport(data, highestLevelGroup);
                            bSomethingWasDone = true;
                        }

                    }
                } catch (Exception e) {
                    // An exception ends the loop, so later files in the list are not read.
                    Rvlog.logger.error("[LOAD PROJECT] error on loading MSZ ! {} ", Rvlog.toString(e));
                }
                return null;
            }

            // Hides the progress bar and announces LOAD_TRANSIENT_DATA_READY. When files were
            // loaded without per-file events, one STRUCTURE_MODIFIED is fired on the group
            // structure.
            @Override
            public void then() {
                RvAppState appState = RvAppState.getCurrent();
                if (appState != null) {
                    RvProgressBar.undisplay(appState.mainProgressBar());
                    appState.processChangeInApplication(RvAppState.OperationType.LOAD_TRANSIENT_DATA_READY, RvProject.this);
                }
                // Very important to initiate DE linking when groups are ready
                // happens when reading the project.conf AND loading transient files (import/autoload/subscription)
                if (bSomethingWasDone &&  !bUpdateOnTheFly)
                    getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, null, false, null);
                // Juste après l'import d'autoload:
                // le site structure n'a pas les liens vers les objets
                // le site structure manager aussi n'a pas les liens.
                // Unsure if its needed to fire an event

                Rvlog.logger.info("[LOAD PROJECT] DONE loading MSZ files...");
            }
        };
        if (task != null) {
            taskLoad.setNotif(task.getNotif());
        }
        taskLoad.execute();
    }
    /**
     * remove data that's unneeded to reduce the resulting list.
     * @param transientDataToImport
     * @return
     */
    private List<RvTransientData> filterLoadable(@NotNull Collection<RvTransientData> transientDataToImport) {
        // When no autoload configuration path exists, autoload entries are removed from the
        // collection passed in. Each remaining entry is kept only if addIfLoadable creates its
        // root group.
        List<RvTransientData> listToLoad = new ArrayList<>();
        // if no autoload, remove autoloads
        if (m_accessConfig.getAutoloadConfPaths().isEmpty()) {
            transientDataToImport.removeIf(trans -> trans.getType() == RvSystemDef.SystemGroup.AutoloadFiles);
        }
        for (RvTransientData data: transientDataToImport) {
            addIfLoadable(data, listToLoad);
        }
        return listToLoad;
    }

    /**
     * Creates the root group of the transient data under its system group and
     * adds the data to the list, if its file exists.
     *
     * @param data
     * @param listToLoad
     */
    private boolean addIfLoadable(@NotNull RvTransientData data, @NotNull List<RvTransientData> listToLoad) {
        // Skips ignored subscriptions and entries without a system group. For an existing file, it
        // creates a root group named after the file minus its last extension (plant.v2.msz gives
        // plant.v2) under the system group node, links it with the data both ways and fires
        // GROUP_ADDED. Missing files return false and create nothing.
        RvGroupStructure groupStructure = getGroupStructure();
        RvAppState appState = RvAppState.getCurrent();
        data.refreshGroupFromType(m_de);
        SubscriptionObject sub = data.getSubscription();
        if (sub != null && sub.isIgnored()) {
            return false;
        }
        RvDEItemGroup systemGroup = data.getSystemGroup();
        if (systemGroup == null) {
            Rvlog.logger.error("No parent group for transient: {}", data);
            return false;
        }
        RvGroupStructureNode systemNode = systemGroup.getGroupStructureNode();
        Date now = new Date();
        File file = data.getPathFull() != null ? data.getPathFull().toFile() : null;
        if (file != null && file.exists()) {
            String rootGroupName = file.getName();
            if (rootGroupName.contains(".")) {
                rootGroupName = rootGroupName.substring(0, rootGroupName.lastIndexOf("."));
            }
            RvGroupStructureNode rootGroupNode = RvGroupStructureNode.createGroup(appState, rootGroupName, systemNode, true, false, now);
            RvDEItemGroup rootGroup = rootGroupNode.getItemGroup();
            data.setRootGroup(rootGroup);
            rootGroup.setRelatedTransientData(data);
            listToLoad.add(data);
            groupStructure.fireEvent(RvDEItemEvent.Type.GROUP_ADDED, rootGroupNode, false);
            return true;
        }
        return false;
    }

    /**
     * Hook that runs on the background thread before each file is read; empty here.
     */
    protected void prepareTransientFileImport(RvTransientData data, RvDEItemGroup highestLevelGroup) {
    }

    /**
     * Hook that runs after a file loaded successfully; empty here.
     */
    protected void finalizeTransientFileImport(RvTransientData data, RvDEItemGroup highestLevelGroup) {

    }

    /**
     * Load one data and fire events on the groupstructure to update the views.
     * @param data
     * @param highestLevelGroup
     * @param task
     * @param progressIncr
     * @param bUpdateOnTheFly
     * @return
     */
    public boolean loadTransientData(RvTransientData data, RvDEItemGroup highestLevelGroup, @Nullable RvTask task, double progressIncr, boolean bUpdateOnTheFly) {
        // Returns false for null data and reports a missing file. After loading, the task's
        // percent is advanced by progressIncr; with bUpdateOnTheFly, each successful file fires
        // STRUCTURE_MODIFIED at once.
        if (data == null) {
            return false;
        }
        File testfile = data.getPathFull().toFile();
        if (!testfile.exists()){
            return handleNonExistingTestFile(task, testfile);
        }
        boolean bResult = startLoadingData(data, highestLevelGroup, task, testfile);
        if (task != null) {
            task.getNotif().setPercent((int) (task.getProgress() + progressIncr));
        }
        if (bResult && bUpdateOnTheFly){
            fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED);
        }
        return bResult;
    }

    /**
     * Refreshes the data's group from its type before loading into highestLevelGroup.
     */
    protected boolean startLoadingData(RvTransientData data, RvDEItemGroup highestLevelGroup, RvTask task, File testfile) {
        String msg = RvTranslation.getString("RvProject.loadingFile") + ": " + testfile;
        Rvlog.logger.info("[LOAD PROJECT] {}", msg);
        if (task != null) {
            task.setLabelText(msg);
        }
        data.refreshGroupFromType(m_de);
        boolean bResult = data.load(this, highestLevelGroup, false, false, task);
        Rvlog.logger.info( "[LOAD PROJECT] done reading {}", testfile.getName());
        return bResult;
    }

    /**
     * Fires on this project's group structure, but uses the root of the active group structure as
     * the event node.
     */
    protected void fireEvent(RvDEItemEvent.Type type) {
        // this would update the view tree
        RvGroupStructure activeGroupStructure = RvSelectionManager.getActiveGroupStructure();
        RvGroupStructureNode gsnodeSafe = activeGroupStructure != null ? activeGroupStructure.root() : null; // root will strip off system group nodes
        RvGroupStructureEvent event = new RvGroupStructureEvent(type, false).setNode(gsnodeSafe);
        getGroupStructure().fireEvent(event);
    }

    /**
     * Always returns false; without a task, the error goes to NullNotification.
     */
    protected boolean handleNonExistingTestFile(RvTask task, File testfile) {
        Rvlog.logger.error("Loading file Error (file not found): {}", testfile);
        String msg = RvTranslation.getString("RvAppState.ttc.importFileError1") +"\n" + testfile;
        IRvNotification notif = task == null? NullNotification.NULL: task.getNotif();
        notif.addError(msg);
        return false;
    }

    /**
     * This creates a pseudo-project instance from the projectID
     * (to be used to get infos from projectID), with no folder (the empty path)
     */
    protected RvProject(String projectKey) {
        // Parses the key in place. A version-1 key has the form version_name_owner_rest and sets
        // the name and the owner. The rest is split into 4 producer characters, 6 date characters
        // and the station count, matching what createProjectID writes, so ABCDddMMyy12 gives ABCD,
        // ddMMyy and 12. Keys without _ only set the key, and too few segments throw inside the
        // try and are logged.
        this(projectKey, RvUtilFile.PATH_EMPTY);
        try {
            setKey(projectKey);
            String key = getKey();
            if (!key.contains("_")) {
                Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + key + ")");
                return;
            }

            if (!key.equals("")) {
                setName(key);
                String[] tmpSplit = key.split(Pattern.quote("_"));
                if (tmpSplit.length > 0) {
                    setInitialKeyVersion(tmpSplit[0]);
                    if (getInitialKeyVersion().equals("1")) {
                        setName(tmpSplit[1]);
                        setProjectOwner(tmpSplit[2]);
                        String creatorDateStation = tmpSplit[3];
                        String creator = (creatorDateStation.length() > 3) ? creatorDateStation.substring(0, 4) : creatorDateStation;
                        String prodDate = (creatorDateStation.length() > 9) ? creatorDateStation.substring(4, 10) : "";
                        String stations = (creatorDateStation.length() > 10) ? creatorDateStation.substring(10, creatorDateStation.length()) : "0";
                        setProductionDate(prodDate);
                        setStations(stations);
                    }
                } else {
                    Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + key + ")");
                }
            }
        } catch (Exception e) {
            Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + getKey() + ")");
        }
    }

    /**
     * Copies descriptive metadata into p. The key is always copied; ID, path and name only when
     * asked. Dates and the tripod-height measurement are assigned by reference. Structures,
     * coordinate systems, colour and m_html are not copied.
     */
    public void copyTo(RvProject p, boolean includeID, boolean includePath) {
        copyTo(p, includeID, includePath, true);
    }
    public void copyTo(RvProject p, boolean includeID, boolean includePath, boolean includeName) {
        if (includeName) {
            p.setName(getName());
            p.displayname = displayname;
        }
        p.setKey(getKey());
        if (includeID) {
            p.setProjectID(getProjectID());
        }
        if (includePath) {
            p.m_path = m_path;
        }
        p.projectOwner = projectOwner;
        p.sitename = sitename;
        p.siteowner = siteowner;
        p.siteAreaName = siteAreaName;
        p.sitePalier = sitePalier;
        p.m_iCountUHD = m_iCountUHD;
        p.isSubProject = isSubProject;
        p.parentProjectID = parentProjectID;
        p.description = description;
        p.m_dateSurveyed = m_dateSurveyed;
        p.surveyorName = surveyorName;
        p.m_iCountStations = m_iCountStations;
        p.m_fTripodHeight = m_fTripodHeight;
        p.customer = customer;
        p.customerMail = customerMail;
        p.producer = producer;
        p.producerMail = producerMail;
        p.m_dateProduction = m_dateProduction;
        p.dataFolder = dataFolder;
        p.version = version;
        p.projectKeyInitialVersion = projectKeyInitialVersion;
        p.m_dateModified = m_dateModified;

    }


    /**
     * Two projects are equal when their names are equal.
     */
    @Override
    public boolean equals(Object other) {
        RvProject cast = other instanceof RvProject ? (RvProject) other : null;
        if (cast != null) {
            return getName().equals(cast.getName());
        }
        return false;
    }


    /**
     * Maps field names to string values. ProductionDate is formatted as dd/MM/yyyy, counts go
     * through Objects.toString, and unknown names give an empty string.
     */
    @Override
    public String invokeGetter(String fieldName) {
        switch (fieldName) {
            case "Name":
                return getName();
            case "Path":
                return getPathAsString();
            case "Producer":
                return getProducer();
            case "ProductionDate":
                return RvUtilDate.getDateTimeString(getProductionDate(), "dd/MM/yyyy");
            case "ProjectID":
                return getProjectID();
            case "ParentProjectID":
                return getParentProjectID();
            case "ProjectOwner":
                return getProjectOwner();
            case "Sitename":
                return getSitename();
            case "SiteAreaName":
                return getSiteAreaName();
            case "Siteowner":
                return getSiteowner();
            case "SurveyDate":
                return getSurveyDate();
            case "SurveyorName":
                return getSurveyorName();
            case "SitePalier":
                return getSitePalier();
            case "Description":
                return getDescription();
            case "Stations":
                return Objects.toString(getStations());
            case "PhotosUHD":
                return Objects.toString(getCountUHD());
        }
        return "";
    }

    /**
     * Each field is accepted both bare and with a set prefix, and unknown names are ignored.
     * Stations and PhotosUHD are parsed as integers with 0 as the fallback.
     */
    @Override
    public void invokeSetter(String fieldName, String param) {
        switch (fieldName) {
            case "Name":
            case "setName":
                setName(param);
                break;
            case "Path":
            case "setPath":
                setPathAsString(param);
                break;
            case "Producer":
            case "setProducer":
                setProducer(param);
                break;
            case "setProductionDate":
            case "ProductionDate":
                setProductionDate(param);
                break;
            case "setProjectID":
            case "ProjectID":
                setProjectID(param);
                break;
            case "setParentProjectID":
            case "ParentProjectID":
                setParentProjectID(param);
                break;
            case "setProjectOwner":
            case "ProjectOwner":
                setProjectOwner(param);
                break;
            case "setSitename":
            case "Sitename":
                setSiteName(param);
                break;
            case "setSiteAreaName":
            case "SiteAreaName":
                setSiteAreaName(param);
                break;
            case "setSiteowner":
            case "Siteowner":
                setSiteOwner(param);
                break;
            case "setSurveyDate":
            case "SurveyDate":
                setSurveyDate(param);
                break;
            case "setSurveyorName":
            case "SurveyorName":
                setSurveyorName(param);
                break;
            case "setSitePalier":
            case "SitePalier":
                setSitePalier(param);
                break;
            case "setDescription":
            case "Description":
                setDescription(param);
                break;
            case "setStations":
            case "Stations":
                setStations(RvUtilFrom.toInt(param, 0));
                break;
            case "setPhotosUHD":
            case "PhotosUHD":
                setCountUHD(RvUtilFrom.toInt(param, 0));
                break;
        }
    }

    /**
     * Valid only when m_isValid is still set and the interface's own check passes.
     */
    @Override
    public boolean isValid() {
        if (m_isValid && IRvProject.super.isValid()) {
            return true;
        }
        return false;
    }

    /////////////////////////////////
    // RvDictionnary interface implementation
    /////////////////////////////////
    @Override
    public String getComments() {
        // Comments are the project description; comment visibility cannot be switched and always
        // reads false.
        return getDescription();
    }
    @Override
    public boolean setComments(String sComments, boolean bInformWorld) {
        return setDescription(sComments);
    }
    @Override
    public boolean isCommentShown() {
        return false;
    }
    @Override
    public boolean setShowComment(boolean bShow, boolean bInformWorld) {
        return false;
    }

    public boolean setProjectOwner(String projectOwner) {
        this.projectOwner = projectOwner;
        return true;
    }

    public boolean setSiteOwner(String siteowner) {
        this.siteowner = siteowner;
        return true;
    }

    public boolean setSiteName(String sitename) {
        this.sitename = sitename;
        return true;
    }

    public boolean setDescription(String description) {
        this.description = description;
        return true;
    }

    /**
     * Parses yyyy/MM. Text that does not parse is logged and leaves the survey date unchanged,
     * returning false.
     */
    public boolean setSurveyDate(String s) {
        try {
            Date sDate = GENERIC_DATE_TIME_FORMATTER.parse(s);
            return setSurveyDate(sDate);
        } catch (ParseException e) {
            Rvlog.logger.error("The survey date is not defined or does not follow the format YYYY/MM : " + s);
            return false;
        }
    }

    public boolean setSurveyDate(Date d) {
        m_dateSurveyed = d;
        return true;
    }
    public boolean setSurveyorName(String s) {
        surveyorName = s;
        return true;
    }
    public boolean setStations(int iStations) {
        m_iCountStations = iStations;
        return true;
    }

    public boolean setCustomer(String customer) {
        this.customer = customer;
        return true;
    }
    public boolean setCustomerMail(String customerMail) {
        this.customerMail = customerMail;
        return true;
    }
    public boolean setProducer(String producer) {
        this.producer = producer;
        return true;
    }

    @Override
    public boolean setCreatorName(String newValue) {
        return setProducer(newValue);
    }

    public boolean setProducerMail(String producerMail) {
        this.producerMail = producerMail;
        return true;
    }

    /**
     * Parses dd/MM/yyyy through RvUtilDate and always reports success, whatever the parse
     * produced.
     */
    public boolean setProductionDate(String dateProduction) {
        m_dateProduction = RvUtilDate.getFromString(dateProduction, "dd/MM/yyyy");
        return true;
    }

    public void setDataFolder(String dataFolder) {
        this.dataFolder = dataFolder;
    }


    public void setSiteAreaName(String siteAreaName) {
        this.siteAreaName = siteAreaName;
    }

    public void setSitePalier(String sitePalier) {
        this.sitePalier = sitePalier;
    }

    public boolean setCountUHD(int iCountUHD) {
        m_iCountUHD = iCountUHD;
        return true;
    }

    public boolean setTripodHeight(RvMeasurement<UnitOfLength> tripodHeight) {
        m_fTripodHeight = tripodHeight;
        return true;
    }

    public void setParentProjectID(String parentProjectID) {
        this.parentProjectID = parentProjectID;
    }

    public void setVersion(String v) {
        version = v;
    }

    public void setObfuscated(boolean isObfuscated) {
        this.isObfuscated = isObfuscated;
    }
    public void setMSL(boolean isMSL) {
        this.isMSL = isMSL;
    }

    /**
     * Checks if the account used to sign in is allowed to open this project in view
     * mode.
     *
     * @param mySurveyConfig
     * @return always true
     * @throws ForbiddenProjectError
     */
    @Override
    public boolean checkSecurity(RvConfiguration mySurveyConfig) throws ForbiddenProjectError {
        return true;
    }


    public void setInitialKeyVersion(String s) {
        projectKeyInitialVersion = s;
    }

    public final void setKey(String key) {
        m_projectKey = key;
    }

    public final void setProjectID(String id) {
        m_projectId = id;
    }

    public final boolean setName(String name) {
        m_name = name;
        return true;
    }
    /////////////////////////
    // IRvProject methods
    /////////////////////////
    //region IRvProject
    public boolean setProjectID(Object o) {
        // The Object overloads convert with Objects.toString, so null arrives as the text null
        // rather than as a null reference.
        setProjectID(Objects.toString(o));
        return true;
    }

    public boolean setParentProjectID(Object o) {
        setParentProjectID(Objects.toString(o));
        return true;
    }
    public boolean setProjectOwner(Object o) {
        return setProjectOwner(Objects.toString(o));
    }
    public boolean setName(Object o) {
        return setName(Objects.toString(o));
    }
    /**
     * Converted with RvUtilFrom.toPath; setPath then throws NullPointerException on a null path.
     */
    public boolean setPath(Object o) {
        return setPath(RvUtilFrom.toPath(o));
    }
    public boolean setDataFolder(Object o) {
        setDataFolder(Objects.toString(o));
        return true;
    }
    public boolean setCustomer(Object o) {
        return setCustomer(Objects.toString(o));
    }
    public boolean setProducer(Object o) {
        return setProducer(Objects.toString(o));
    }
    public boolean setProducerMail(Object o) {
        return setProducerMail(Objects.toString(o));
    }
    public boolean setSurveyDate(Object o) {
        return setSurveyDate(Objects.toString(o));
    }
    public boolean setSiteName(Object o) {
        return setSiteName(Objects.toString(o));
    }
    public boolean setSiteOwner(Object o) {
        return setSiteOwner(Objects.toString(o));
    }
    public boolean setSiteAreaName(Object o) {
        setSiteAreaName(Objects.toString(o));
        return true;
    }
    public boolean setSitePalier(Object o) {
        setSitePalier(Objects.toString(o));
        return true;
    }
    public boolean setSurveyorName(Object o) {
        return setSurveyorName(Objects.toString(o));
    }
    public boolean setCustomerMail(Object o) {
        return setCustomerMail(Objects.toString(o));
    }
    /**
     * 0 is the fallback handed to RvUtilFrom.toInt.
     */
    public boolean setStations(Object o) {
        return setStations(RvUtilFrom.toInt(o, 0));
    }
    public boolean setCountUHD(Object o) {
        return setCountUHD(RvUtilFrom.toInt(o, 0));
    }

    /**
     * Metres are the unit handed to toMeasurement.
     */
    public boolean setTripodHeight(Object o) {
        return setTripodHeight(RvMeasurement.toMeasurement(o, UnitOfLength.METRE));
    }

    public boolean setProductionDate(Object o) {
        return setProductionDate(Objects.toString(o));
    }

    public void setColor(Color color) {
        m_color = color;
    }

    /**
     * Null is passed through to setPath, which throws NullPointerException.
     */
    @Deprecated
    public final void setPathAsString(String path) {
        setPath(path == null ? null : Paths.get(path));
    }


    //todo set flag if modified
    public final boolean setPath(@NotNull Path path) {
        Objects.requireNonNull(path, "Invalid project path (null).");
        m_path = path;
        return true;
    }

    /**
     * Hydrates the SIOC and the DE but not the site structure, then marks the project loaded.
     * Transient files may still be loading in the background when this returns true.
     */
    @Override
    public boolean load(RvTask task, int dedicatedTaskProgression) {
        if (!isValid()) {
            Rvlog.logger.error("couldn't load project " + getName());
            return false;
        }

        hydrate(false, true, true, task, dedicatedTaskProgression);
        m_bLoaded = true;
        return true;
    }

    /**
     * Deselects this project's elements, unloads the SIOC and the DE, and clears the loaded flag;
     * dehydrate finishes the task.
     */
    @Override
    public boolean unload(@NotNull RvTask task) {
        RvSelectionManager.getCurrent().deselectAllElements(this);
        dehydrate(false, true, true, task);
        m_bLoaded = false;
        return true;
    }

    @Override
    public boolean isLoaded() {
        return m_bLoaded;
    }

    @Override
    public String getKey() {
        return m_projectKey;
    }

    @Override
    public String getProjectID() {
        return m_projectId;
    }

    @Override
    public final String name() {
        return m_name;
    }

    /**
     * Falls back to the project name when no display name is set.
     */
    @Override
    public String getDisplayName() {
        return RvUtil.isNullOrEmpty(displayname) ? name() : displayname;
    }
    /**
     * Only String values are accepted; null and other types return false and keep the current
     * display name.
     */
    public boolean setDisplayName(@Nullable Object displayName) {
        if (displayName instanceof String && setDisplayName((String) displayName)) {
            return true;
        }
        return false;
    }

    public boolean setDisplayName(@Nullable String displayName) {
        this.displayname = displayName;
        return true;
    }

    @Override
    public String getProjectOwner() {
        return projectOwner;
    }

    @Override
    public String getSiteowner() {
        return siteowner;
    }

    @Override
    public String getSitename() {
        return sitename;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Return date as string
     *
     * @return
     */
    @Override
    public String getSurveyDate() {
        // Formats as yyyy/MM, or returns an empty string when no survey date is set.
        return getSurveyDate(GENERIC_DATE_TIME_FORMATTER);
    }
    public String getSurveyDate(DateFormat df) {
        return m_dateSurveyed != null ? df.format(m_dateSurveyed) : "";
    }

    @Override
    public Date getDateModified() {
        return m_dateModified;
    }

    @Override
    public boolean setDateModified(Date dateMod) {
        m_dateModified = dateMod;
        return true;
    }
    /**
     * The creation date is stored as the production date, and getDateCreated reads it back from
     * there.
     */
    @Override
    protected boolean setDateCreated(Date date) {
        m_dateProduction = date;
        return true;
    }
    @Override
    public Date getDateCreated() {
        return getProductionDate();
    }

    @Override
    public String getModifiedOrigin() {
        return m_modifiedOrigin;
    }
    @Override
    public boolean setModifiedOrigin(@NotNull String modifiedOrigin) {
        m_modifiedOrigin = modifiedOrigin;
        return true;
    }

    @Override
    public String getSurveyorName() {
        return surveyorName;
    }
    @Override
    public int getStations() {
        return m_iCountStations;
    }
    @Override
    public int getCountUHD() {
        return m_iCountUHD;
    }

    /**
     * returns the tripod height
     */
    @Override
    @NotNull
    public RvMeasurement<UnitOfLength> getTripodHeight() {
        return m_fTripodHeight;
    }

    @Override
    public String getCustomer() {
        return customer;
    }
    @Override
    public String getCustomerMail() {
        return customerMail;
    }
    @Override
    public String getProducer() {
        return producer;
    }
    @Override
    public String getProducerMail() {
        return producerMail;
    }
    @Override
    public Date getProductionDate() {
        return m_dateProduction;
    }
    @Override
    @NotNull
    final public Path getPath() {
        return m_path;
    }

    @Override
    @NotNull
    public String getDataFolderName() {
        return dataFolder;
    }

    @Override
    public String getSiteAreaName() {
        return siteAreaName;
    }

    @Override
    public String getSitePalier() {
        return sitePalier;
    }

    @Override
    public String getParentProjectID() {
        return parentProjectID;
    }

    @Override
    public String getVersion() {
        return version;
    }
    /**
     * A sub-project is one with a non-empty parent project ID.
     */
    @Override
    public boolean isSubProject() {
        return !parentProjectID.equals("");
    }
    @Override
    public boolean isObfuscated() {
        return isObfuscated;
    }
    @Override
    public boolean isMSL() {
        return isMSL;
    }

    @Override
    public String getInitialKeyVersion() {
        return projectKeyInitialVersion;
    }

    /**
     * define a revised transformation matrix from native to common
     * TODO write method that reads site-structure file (and coordinate system plain-text)
     *
     * @param system
     */
    @Override
    @Deprecated
    public void setNativeToCommonCS(IRvCoordinateSystem system) {
        // Replaces native-to-common with a new RvCoordinateSystem built from system, then
        // compiles.
        setNativeToCommonCS(system, true);
    }

    /**
     * Unlike loadCoordinateSystems, this leaves m_isCsNativeToCommonSpecified as it was.
     */
    private void setNativeToCommonCS(@NotNull IRvCoordinateSystem system, boolean bCompile) {
        m_csNativeToCommon = new RvCoordinateSystem(system);
        if (bCompile) {
            compile(true);
        }
    }

    /**
     * define a revised transformation matrix from data to native coordinate system
     * TODO write method that reads site-structure file (and coordinate system plain-text)
     *
     * @param system
     */
    @Override
    public void setDataToNativeCS(IRvCoordinateSystem system) {
        // Compiles right away; loadCoordinateSystems uses the two-argument form so it can compile
        // once at the end.
        setDataToNativeCS(system, true);
    }

    public void setDataToNativeCS(@NotNull IRvCoordinateSystem system, boolean bCompile) {
        m_csDataToNative = new RvCoordinateSystem(system);
        if (bCompile) {
            compile(true);
        }
    }
    /**
     * transform a point in common units from the common coordinate system into the data coordinate system
     *
     * @param x
     * @param y
     * @param z
     * @return
     */
    @Override
    public Points.Point3d common2Data(double x, double y, double z) {
        // Works on a new point. When no data-to-common matrix exists, the coordinates come back
        // unchanged; otherwise they are transformed by the common-to-data matrix.
        Points.Point3d pointInDataSyst = new Points.Point3d(x, y, z);
        if (!matrixDataToCommonExists()) {
            return pointInDataSyst;
        }

        m_matCommonToData.transform(pointInDataSyst);

        return pointInDataSyst;
    }

    /**
     * transform a point in common units from the data coordinate system into the common coordinate system
     *
     * @param x
     * @param y
     * @param z
     * @return
     */
    @Override
    public Points.Point3d data2Common(double x, double y, double z) {
        // Mirror of common2Data, transforming by the data-to-common matrix when it exists.
        Points.Point3d ptData = new Points.Point3d(x, y, z);
        if (!matrixDataToCommonExists()) {
            return ptData;
        }
        m_matDataToCommon.transform(ptData);
        return ptData;
    }

    /**
     * transform a vector in common units from the common coordinate system into the data coordinate system
     *
     * @param x
     * @param y
     * @param z
     * @return
     */
    @Override
    public Vectors.Vector3d common2Data_Vector(double x, double y, double z) {
        // Vector counterparts follow the same rule as the point conversions above.
        Vectors.Vector3d vInDataSyst = new Vectors.Vector3d(x, y, z);
        if (!matrixDataToCommonExists()) {
            return vInDataSyst;
        }
        m_matCommonToData.transform(vInDataSyst);

        return vInDataSyst;
    }

    /**
     * transform a vector in common units from the data coordinate system into the common coordinate system
     *
     * @param x
     * @param y
     * @param z
     * @return
     */
    @Override
    public Vectors.Vector3d data2Common_Vector(double x, double y, double z) {
        Vectors.Vector3d vInCommonSyst = new Vectors.Vector3d(x, y, z);
        if (!matrixDataToCommonExists()) {
            return vInCommonSyst;
        }
        m_matDataToCommon.transform(vInCommonSyst);

        return vInCommonSyst;
    }
    /**
     * resolves variables in launch commands (returned unchanged here)
     *
     * @param strOrig
     * @return
     */
    @Override
    public String solveVariablesFromLaunch(String strOrig) {
        return strOrig;
    }

    //endregion

    /**
     * returns matrix that will transform a common point into system (data,
     * native, local, etc...) coord syst if bRealCoordSyst is true, output matrix
     * transforms from common to system real coord if bRealCoordSyst is true matrix
     * transforms into system with real coord syst that is "classical" X-east,
     * Y-north, Z-up
     *
     * @param cs
     * @param bOutputInRealSystem
     * @return Matrix4d
     */
    private Matrices.Mat4d calculateMatCommon2system(IRvCoordinateSystem cs, boolean bOutputInRealSystem) {
        // The real variant gives motor-to-real × common-to-inner and the other gives identity ×
        // common-to-inner. A null system or a null common-to-inner matrix leaves just the first
        // factor.
        Matrices.Mat4d matCommonToInner = (cs != null) ? cs.getCommonToInner() : null;
        Matrices.Mat4d mtx = new Matrices.Mat4d(bOutputInRealSystem ? RvTransformations.getMatMotor2Real() : RvMatrixTransformation.getIdentity4dByRef());
        if (matCommonToInner != null) {
            mtx.mul(matCommonToInner);
        }
        return mtx;
    }
    /**
     * For every system, including native-to-common, stores common-to-system and its inverse, with
     * and without the real-system factor, keyed by system name.
     */
    private void calcCoordinateSystemTable() {
        m_mapMatricesCommonToSystemReal.clear();
        m_mapMatricesSystemRealToCommon.clear();
        m_mapMatricesCommonToSystem.clear();
        m_mapMatricesSystemToCommon.clear();

        for (IRvCoordinateSystem cs : getCoordinateSystems(true)) {
            Matrices.Mat4d mtx = calculateMatCommon2system(cs, true);
            m_mapMatricesCommonToSystemReal.put(cs.getSystemName(), mtx);

            Matrices.Mat4d mtxInv = new Matrices.Mat4d(mtx);
            mtxInv.invert();

            m_mapMatricesSystemRealToCommon.put(cs.getSystemName(), mtxInv);


            mtx = calculateMatCommon2system(cs, false);
            m_mapMatricesCommonToSystem.put(cs.getSystemName(), mtx);

            mtxInv = new Matrices.Mat4d(mtx);
            mtxInv.invert();

            m_mapMatricesSystemToCommon.put(cs.getSystemName(), mtxInv);
        }
    }

    /**
     * gather all project coordinate systems into a common list
     *
     * @return
     */
    protected List<IRvCoordinateSystem> getCoordinateSystems(boolean bWithCommon) {
        // The order is common (when asked), then data-to-native, then the local systems;
        // getFirstSystem relies on this order.
        List<IRvCoordinateSystem> allSystems = new ArrayList<>();
        if (bWithCommon) {
            allSystems.add(getNativeToCommonCS());
        }
        // native is now equivalent to the former data syst
        allSystems.add(getCoordinateSystemDataToNative());
        List<IRvCoordinateSystem> systems = getCommonToLocalCoordinateSystems();
        if (systems != null) {
            allSystems.addAll(systems);
        }
        return allSystems;
    }

    /**
     * Excludes the common system. With bAvoidDuplicates, each system is added through
     * RvProjectManager.addAvoidingDuplication instead of appended directly.
     */
    public void addProjectCoordinateSystemsToList(boolean bAvoidDuplicates, List<IRvCoordinateSystem> listFull) {
        List<IRvCoordinateSystem> vProjectCS = getCoordinateSystems(false);
        if (!RvUtil.isNullOrEmpty(vProjectCS)) {
            if (bAvoidDuplicates) {
                for (IRvCoordinateSystem cs : vProjectCS) {
                    RvProjectManager.addAvoidingDuplication(listFull, cs);
                }
            } else {
                listFull.addAll(vProjectCS);
            }
        }
    }

    /**
     * Returns the first project system without common, which by the order of getCoordinateSystems
     * is data-to-native whenever it is kept; null for an empty list.
     */
    public IRvCoordinateSystem getFirstSystem() {
        List<IRvCoordinateSystem> listProjCS = new ArrayList<>();
        addProjectCoordinateSystemsToList(true, listProjCS);
        IRvCoordinateSystem csCur = null;
        if (!RvUtil.isNullOrEmpty(listProjCS)) {
            csCur = listProjCS.get(0);
        }
        return csCur;
    }

    /**
     * transform a point in common units from the common coordinate system into a
     * special coordinate system with real coordinate syst
     *
     * @param name
     * @param bOutputInRealSystem
     * @return Matrix4d
     */
    @Override
    public Matrices.Mat4d getMatCommonToSystem(String name, boolean bOutputInRealSystem) {
        // Returns null for a name that is not in the tables built by the last compile.
        return bOutputInRealSystem ? m_mapMatricesCommonToSystemReal.get(name) : m_mapMatricesCommonToSystem.get(name);
    }
    /**
     * transform a point in common units into a special coordinate system from the
     * common coordinate system
     *
     * @param name
     * @param bInputInRealSystem
     * @return Matrix4d
     */
    @Override
    public Matrices.Mat4d getMatSystemToCommon(String name, boolean bInputInRealSystem) {
        return bInputInRealSystem ? m_mapMatricesSystemRealToCommon.get(name) : m_mapMatricesSystemToCommon.get(name);
    }

    /**
     * returns true if the main campaign has an octree
     *
     * @return
     */
    public boolean hasOctree() {
        RvAcquisitionCampaign campaign = getMainAcquisitionCampaign();
        if (campaign != null && campaign.hasOctree()) {
            return true;
        } else {
            return false;
        }
    }

    public RvOctreeSerializer<RvPointCloudOctree> getSerializer() {
        RvAcquisitionCampaign campaign = getMainAcquisitionCampaign();
        return campaign.getSerializer();
    }

    /**
     * get the project.conf file of the data folder
     *
     * @return
     */
    public File getConfFile() {
        // With path /surveys/Plant and the default data folder, this gives
        // /surveys/Plant/DATA/project.conf.
        return getPath().resolve(getDataFolderName()).resolve("project.conf").toFile();
    }

    /**
     * Projects do not support this, and several overrides below throw
     * UnsupportedOperationException on every call.
     */
    @Override
    public void setDrawnAll(boolean val, boolean bFireEvent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String printType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean setName(String sName, boolean bInformWorld) {
        //!@todo add code to override own folder
        throw new UnsupportedOperationException();
    }

    /**
     * Locked whenever editor mode is off, including when there is no current application state.
     */
    @Override
    public boolean isLocked() {
        return !RvAppState.ifCurrent(RvAppState::getEditorMode, false);
    }

    @Override
    public String getCreatorName() {
        return getProducer();
    }

    /**
     * Projects carry no metadata set; adding or removing metadata throws.
     */
    @Override
    @Nullable
    protected RvMetadataSet getMetadataSet() {
        return null;
    }

    @Override
    public void addMetadata(String sKey, Object value, boolean bFireEvent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeMetadata(String key, boolean bFireEvent) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return hyperlink
     */
    @Override
    protected HyperPath getHyperlink() {
        throw new UnsupportedOperationException();
    }


    @Override
    public RvDENode getParent() {
        return null;
    }

    @Override
    public boolean setParent(RvDENode node) {
        return false;
    }

    /**
     * Every project reports id 0 and has no parent; addChild and setParent refuse.
     */
    @Override
    public long id() {
        return 0;
    }

    /////////////////////////
    // IRvProject methods
    /////////////////////////
    //region IRvProject
    @Override
    public final String createProjectID(ProjectType projectType) {
        return createProjectID(projectType, false);
    }
    /**
     * Builds type key_name_owner_producer followed by the ddMMyy production date, then optionally
     * _ and the ddMMyy modified date, then the station count. The name and owner go through
     * RvUtil.cleanAndFormat with width 20 and the producer with width 4. The key-parsing
     * constructor reads this layout back, and a null type gives an empty string.
     */
    public final String createProjectID(ProjectType projectType, boolean addModifiedDate) {
        if (projectType == null) {
            return "";
        }
        Date projectDate = getProductionDate();
        // A production date rejected by isNullOrEmpty is replaced by now for this ID only; the
        // stored date is not changed.
        if (RvUtil.isNullOrEmpty(projectDate)) {
            Rvlog.logger.warn(
                    MessageFormat.format("project {0} did not have a production date. setting to now.", getName()));
            projectDate = new Date();
        }
        String projectDateStr = RvUtilDate.getDateTimeString(projectDate, "ddMMyy");

        String modifiedDate = getDateModifiedAsString("ddMMyy");
        String prod = RvUtil.cleanAndFormat(getProducer(), 4);
        // create project ID

        StringBuilder builder = new StringBuilder();
        builder.append(projectType.key());
        builder.append("_");
        // should use name of folder as name below
        builder.append(RvUtil.cleanAndFormat(getName(), 20));
        builder.append("_");
        builder.append(RvUtil.cleanAndFormat(getProjectOwner(), 20));
        builder.append("_");
        builder.append(prod);
        builder.append(projectDateStr);

        if (addModifiedDate) {
            builder.append("_");
            builder.append(modifiedDate);
        }
        // The station count follows the date directly, with no separator.
        builder.append(RvUtil.cleanAndFormat(Objects.toString(getStations()), 20));
        return builder.toString();
    }

    @Override
    protected boolean addChild(RvDENode rvDENode) {
        return false;
    }


    /**
     * Children are removed from the site-structure node named after the project; returns false
     * when there is no such node.
     */
    @Override
    protected boolean removeChild(RvDENode nodeChild) {
        RvSiteStructureNode nodeProject = getRelatedSiteStructure().getNodeByName(m_name);
        if (nodeProject != null) {
            return nodeProject.removeChild_DUM(nodeChild);
        }
        return false;
    }

    /**
     * Walks every POV node below the root; compareAndSet keeps the flag true once any node reports
     * published data.
     */
    @Override
    public boolean isPublished() {
        RvSiteStructureNode nodeRoot = m_siteStructure.getRoot();
        AtomicBoolean hasPublishedData = new AtomicBoolean(false);
        nodeRoot.forAllPOVNodesRecursive(pov -> {
            hasPublishedData.compareAndSet(false, pov.containsPublished());
            return true;
        });
        return hasPublishedData.get();
    }

    /**
     * Converts, then publishes nodes, updates station counts, and saves the site structure, the
     * HTML and project.conf. It returns false at the first failing step. When every node
     * published, the site structure file is deleted from the source; otherwise it is rewritten. An
     * IOException is reported on the task and the call still returns true.
     */
    @Override
    public boolean publish(@NotNull RvTask task, Path outputPath) {
        if (!m_siteStructure.batchConvertNodes(task)) {
            return false;
        }
        boolean bSuccess = m_siteStructure.batchPublishNodes(task);

        postPublish();
        try {
            if (!saveSiteStructureFile(false, task.getNotif())) {
                return false;
            }
            if (!saveHTML()) {
                return false;
            }
            if (!copyProjectConf()) {
                return false;
            }
            if (bSuccess) {
                // delete SiteStructure.xml from source
                deleteSiteStructureFile(true);
            } else {
                // rewrite the SiteStructure so MPM displays (maybe unconverted) stations
                saveSiteStructureFile(true, task.getNotif());
            }
        } catch (IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
            task.getNotif().addError(e.getMessage());
        }
        RvSelectionManager.getCurrent().refreshPM();
        return true;
    }

    private boolean copyProjectConf() {
        Path srcProj = getPath();
        Path destProj = getPublicationPath();
        // Without a publication path there is nothing to copy. Comparing the paths as strings
        // avoids copying a file onto itself when the publication path equals the project path.
        if (destProj == null || srcProj.toString().equals(destProj.toString())) {
            return true;
        }
        Path srcPath = RvProjectAccessConfiguration.getConfigFilePath(getPath());
        Path destPath = RvProjectAccessConfiguration.getConfigFilePath(getPublicationPath());
        return RvUtilFile.copyFile(destPath, srcPath);
    }

    /**
     * Copies the generated index page and its _Images folder into the data folder's STRUCTURE
     * directory. Once one copy fails the result stays false, though the second copy still runs.
     */
    private boolean saveHTML() {
        // getPublicationPath may be null; the data folder is then the project's own, so the copies
        // below find source and destination the same and leave the files as they are.
        if (getPath().equals(getPublicationPath())) {
            return true;
        }
        AtomicBoolean success = new AtomicBoolean(true);
        Path dest = getFullPathToDataFolder().resolve("STRUCTURE");
        success.compareAndSet(true, RvUtilFile.copyFileAndCreateDestination(
                m_html.getPath().toFile(), dest.resolve(RvCreateProjectHTML.INDEX_HTML).toFile()));
        success.compareAndSet(true, RvUtilFile.copyFolder(
                m_html.getPathImages().toFile(), dest.resolve("_Images").toFile()));
        return success.get();
    }

    /**
     * updates the station and UHD counts from the site structure.
     */
    private void postPublish() {
         RvSiteStructure.LocatorsCount stationsCount = getSiteStructure().countLocators();
         setStations(stationsCount.scans());
         setCountUHD(stationsCount.uhds());
    }

    /**
     * if bUserDE is true, resolves the relative path against the DE directory,
     * otherwise against the project data folder
     */
    @Nullable
    public Path getWorkspaceFolder(boolean bUserDE, @NotNull Path pathRelative) {
        // Returns null for an empty relative path, or with bUserDE when there is no DE directory.
        if (RvUtil.isNullOrEmpty(pathRelative)) {
            return null;
        }
        if (bUserDE) {
            return RvUtil.defaultIfNull(getDEDirectory(), dir ->
                    Paths.get(dir).resolve(pathRelative), null);
        } else {
            return getFullPathToDataFolder().resolve(pathRelative);
        }
    }

    /**
     * Raw locators go under the data folder, and virtual and patch locators under the DE
     * directory. Any other status goes to the data folder, in its publishing form only for
     * PUBLISHING.
     */
    public Path generateProjectDirForLoc(RvLocator.PublicationStatus eStatus) {
        switch (eStatus) {
            case LOC_RAW:
                return getWorkspaceFolder(false, RvVirtualStationBuilder.BRUTS_SUBDIR);
            case DE:
                return getWorkspaceFolder(true, RvVirtualStationBuilder.VIRTUAL_SUBDIR);
            case PATCH:
                return getWorkspaceFolder(true, RvDemolisher.PATCH_SUBDIR);
            default:
                return getFullPathToDataFolder(eStatus == RvLocator.PublicationStatus.PUBLISHING);
        }
    }

    /**
     * @param bWorkspace If true, get the folder (absolute) where to find the
     *                   non-converted informations. If false, give the folder for
     *                   normal publication. the subject behavior is the one for
     *                   rebuilding publication files in the new
     *                   &lt;project&gt;/DATA/[POIS] format.
     * @return
     */
    @Override
    @NotNull
    public Path getProjectDataDir(boolean bWorkspace) {
        // Workspace requests use the non-publishing data folder, and publication requests use the
        // publishing one.
        return getProjectDataDir(bWorkspace, !bWorkspace);
    }

    /**
     *
     *
     * @param bWorkspace If true, get the folder (absolute) where to find the non-converted informations. If false, give the folder for normal publication.
     * the subject behavior is the one for rebuilding publication files in the new &lt;project&gt;/DATA/[POIS] format.
     * @param publishing Provides the format for Raw data store ( old or new)
     * @return
     */
    @NotNull
    public Path getProjectDataDir(boolean bWorkspace, boolean publishing) {
        Path path = getFullPathToDataFolder(publishing);

        if (!bWorkspace) {
            return path;
        }
        // Workspace data sits in the raw-data subfolder of the data folder.
        return path.resolve(RvVirtualStationBuilder.BRUTS_SUBDIR);
    }
    //endregion

    public boolean writeLocsCSV(@NotNull IRvNotification notif) {
        // Writes the locators CSV into the workspace folder.
        Path outputPath = getProjectDataDir(true);
        RvSiteStructure ss = getSiteStructure();
        return ss.writeLocsCSV(outputPath.resolve(RvSiteStructure.LOCATORS_CSV).toFile(), notif);
    }

    /**
     * Lazy initialization of CSV/Importer.
     * @return
     */
    public synchronized RvInterface getOrCreateCSVImporter() {
        // Synchronized so that concurrent callers share one importer instance.
        if (m_csvImporter == null) {
            m_csvImporter = new LocatorImporterCSV(this);
        }
        return m_csvImporter;
    }
    /**
     * Deletes from disk and from graph.
     *
     * @param povNode
     * @return
     */
    public boolean deleteStation(@NotNull RvSiteStructurePov povNode, boolean bInformWorld) {
        // Removes the station from the DE database, from disk unless it is UNCONVERTED, and from
        // the site structure. Every step runs even after an earlier failure, and the result is
        // true only if all succeeded. A POV without a locator returns false at once.
        boolean bSuccess = true;
        RvLocator loc = povNode.locator();
        if (loc == null) {
            return false;
        }
        List<RvLocator> vLocs = RvUtil.listOf(loc);

        bSuccess &= deleteStationsFromDE(vLocs);

        if (!loc.statusIs(RvLocator.PublicationStatus.UNCONVERTED)) {
            bSuccess &= deleteStationsFromDisk(vLocs);
        }
        // delete from nodes and the graph

        bSuccess &= !deleteStationFromStructure(povNode, bInformWorld).isEmpty();
        return bSuccess;
    }

    public boolean deleteStationsFromDE(RvLocator... vLocs) {
        return deleteStationsFromDE(RvUtil.listOf(vLocs));
    }

    /**
     * Returns false without a database manager; the per-locator results from the database are not
     * checked.
     */
    private boolean deleteStationsFromDE(List<RvLocator> vLocs) {
        RvDE relatedDE = getDE();
        IRvDatabaseManager dbMan = relatedDE != null ? relatedDE.databaseManager() : null;
        if (dbMan == null) {
            return false;
        }

        for (RvLocator locToDel : vLocs) {
            dbMan.removeVirtualLocatorFromDB(locToDel, locToDel.getRelatedProject());
        }
        return true;
    }

    private boolean deleteStationsFromDisk(List<RvLocator> vLocs) {
        boolean bSuccess = true;
        for (RvLocator locToDel : vLocs) {
            bSuccess &= locToDel.deleteSelfFromDisk();
        }
        return bSuccess;
    }

    /**
     * Without a site structure, the locator is reported as removed without touching any structure.
     * Otherwise the removal counts only if exactly that locator came back; in every other case the
     * returned list is emptied.
     */
    private List<RvLocator> deleteStationFromStructure(RvSiteStructurePov nodePOV, boolean bInformWorld) {
        RvLocator loc = nodePOV.locator();
        List<RvLocator> vLocs = new ArrayList<>();
        if (loc == null) {
            return vLocs;
        }
        RvSiteStructure mainStructure = nodePOV.structure();
        if (mainStructure == null) {
            vLocs.add(loc);
        } else {
            vLocs = mainStructure.removeNode(nodePOV, NullNotification.NULL, bInformWorld);
            if (vLocs.size() != 1 || vLocs.get(0) != loc) {
                Rvlog.logger.error("DELETE_LOCATOR failed?");
                vLocs.clear();
            }
        }
        return vLocs;
    }

    /**
     * Always returns null.
     */
    public LocatorSourceDescriptor describeSource(RvLocator locator, LocImageType type) {
        //!@todo add code for case center Map
        return null;
    }

    /**
     * the level is obtained relative to the site-structure
     *
     * @return
     */
    public StreamDescriptor describe(@NotNull RvSiteMap level, boolean bMiniature) {
        return level.describe(bMiniature);
    }

    /**
     * Reads the image size from the file; returns null for a null path.
     */
    @Nullable
    public Dimension getFullFloorDimensions(@Nullable Path pathMapImage) {
        if (pathMapImage == null) {
            return null;
        }
        return RvUtilImage.getImageSize(pathMapImage.toFile());
    }

    /**
     * Absolute keys are used as they are, and relative ones are resolved against the data folder.
     * Extra params are logged and then passed on.
     */
    @Override
    public StreamResource obtain(@NotNull ResourceManager manager, @NotNull Path key, Object... params) {
        Path pathRel = key;
        if (!RvUtil.isNullOrEmpty(params)) {
            Rvlog.logger.warn("unused params while getting project resource (%s) : %s", pathRel, params);
        }
        final Path pathAbs;
        if (pathRel.isAbsolute()) {
            // error but we're used to it
            pathAbs = pathRel;
        } else {
            pathAbs = getFullPathToDataFolder().resolve(pathRel);
        }
        return StreamResource.Source.GENERIC.obtain(manager, pathAbs, params);
    }

    /**
     * This overload stores nothing and returns false; setDateModified(Date) is the one that stores
     * the date.
     */
    @Override
    public boolean setDateModified(Date date, boolean bInformWorld) {
        return false;
    }

    /**
     * Writes nothing and returns false.
     */
    public boolean saveLaunchFile() {
        return false;
    }

    public void createHTML() {
        m_html.createHTML();
    }
    public void createHTML(boolean initial) {
        m_html.createHTML(initial);
    }

    /**
     * Requires an empty target folder, unzips the template into it, and builds the project through
     * the (String, Path) constructor of clzProj, named after the folder. It then sets the survey
     * date to now, generates the initial HTML and calls writeProject. Returns null when any of the
     * first three steps fails.
     */
    @Nullable
    public static <T extends RvProject> T createNewProject(@Nullable Path pathFolder,
                                                           @NotNull Class<T> clzProj,
                                                           @NotNull Path pathTemplate) {
        if (!RvUtilFile.ensureEmptyDirectory(pathFolder, true)) {
            return null;
        }
        if (!unZipEmptyProject(pathFolder, pathTemplate)) {
            return null;
        }
        String name = pathFolder.getFileName().toString();
        T projectBare = createBarebones(name, pathFolder, clzProj);
        if (projectBare == null) {
            return null;
        }
        projectBare.setSurveyDate(new Date());
        projectBare.createHTML(true);
        projectBare.writeProject();
        return projectBare;
    }

    /**
     * The base version only logs an error and returns false; subclasses that persist projects
     * override it.
     */
    public boolean writeProject() {
        Rvlog.logger.error("Didn't define writeProject " + name());
        return false;
    }

    /**
     * Needs a (String, Path) constructor. After construction, it sets a newly created project ID,
     * ENABLED editing, a modified date of now and today's production date. Exceptions are logged;
     * the result is null if construction failed, or else the project as far as it was set up.
     */
    @Nullable
    public static <T extends RvProject> T createBarebones(@NotNull String name,
                                                          @NotNull Path folder,
                                                          @Nullable Class<T> clzProj) {
        if (clzProj == null) {
            return null;
        }
        T projectBare = null;
        try {
            Constructor<T> cons = clzProj.getDeclaredConstructor(String.class, Path.class);
            projectBare  = cons.newInstance(name, folder);
            String sID = projectBare.createProjectID(ProjectType.MY_SURVEY);
            Rvlog.logger.info("Generated a new project ID: " + sID);
            projectBare.setProjectID(sID);
            projectBare.setEditable(IProperty.EditableState.ENABLED);
            projectBare.setDateModified(new Date());
            projectBare.setProductionDate(RvUtilDate.getDateShortNoHoursFR());
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
        return projectBare;
    }

    /**
     * Reads the template from the application package. Directory entries are created only when
     * missing, and file entries are emptied and then overwritten with the entry's bytes. A failing
     * file is logged and the rest continue; an IOException on the archive itself returns false.
     */
    protected static boolean unZipEmptyProject(@NotNull Path targetPath, @NotNull Path pathTemplate) {
        try (ZipInputStream template = new ZipInputStream(StreamResource.read(StreamResource.Source.APP_PACKAGE, pathTemplate))) {
            ZipEntry ze = template.getNextEntry();
            while (ze != null) {
                String entryName = ze.getName();
                Path destPath = targetPath.resolve(entryName);
                if (ze.isDirectory()) {
                    // we don't trust your dirs
                    if (!destPath.toFile().exists() && !RvUtilFile.ensureEmptyDirectory(destPath, false)) {
                        Rvlog.logger.error(destPath + " could not be emptied while unzipping!");
                    }
                } else {
                    File file = destPath.toFile();
                    RvUtilFile.ensureEmptyFile(file);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
                        IOUtils.copy(template, fileOutputStream);
                    } catch (Exception e) {
                        Rvlog.logger.error(Rvlog.toString(e));
                    }
                }
                ze = template.getNextEntry();
            }
            return true;
        } catch (IOException e) {
            Rvlog.logger.error("unZipEmptyProject - Error during unzip project template");
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }
    public boolean isLocatorDataSource() {
        return false;
    }

    /**
     * Writes the IDs of every locator under the operational root to locatorIds.txt in the spatial
     * index folder, and returns writeLocatorIds's result.
     */
    public int saveLocIdList() {
        File file = getSpatialIndexRootFolder().resolve("locatorIds.txt").toFile();
        List<RvLocator> vLocs = m_siteStructure.operationalRoot().allLocatorsFlatList();
        return RvLocatorHelper.writeLocatorIds(vLocs, file, true, null);
    }

    /**
     * reload Point cloud
     */
    public boolean reloadPointCloud() {
        // Reloads the spatial index under a new progress notification. On success, it queues on
        // the Swing event thread a 500 ms wait followed by a projects-loaded event. The task is
        // finished before that queued work runs, and the method returns false when there is no
        // application state.
        RvAppState as = RvAppState.getCurrent();
        if (as == null) {
            return false;
        }

        RvNotificationsManager notifManager = as.getNotificationManager();

        RvTask task = new RvTask();
        String tr = RvTranslation.getString("RvProject.loadingPointCloud");
        IRvNotifProgress notif = (IRvNotifProgress)notifManager.createAndAddNotification(tr, 0);

        notif.setTitle(tr);
        task.setNotif(notif);

        // reload project
        boolean bSuccess = reloadSIOC(task);

        if (bSuccess) {
            RvProjectManager manProj = RvProjectManager.getCurrent();

            SwingUtilities.invokeLater(() -> {
                try {
                    Thread.sleep(500);
                    manProj.fireEventProjectsLoaded(null, true, true, true);
                } catch (Exception e) {
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            });
        }

        task.done();
        return bSuccess;
    }

    /**
     * Answers named queries. The creation and modification date queries use the first parameter as
     * their format, YYYY/MM/DD by default, and unknown names give an empty string.
     */
    @Override
    public Object invoke(String name, String... params) {

        switch (name) {
            case "getAttributeString":
            case "getAttribute":
                if (params.length > 0) {
                    return invoke(params);
                }
                return "";
            case "type":
                return type();
            case "contextDependentType":
                return contextDependentType();
            case "name":
            case "getName":
                return name();
            case "getGroupName":
                return name();
            case "getTranslatedName":
                return name();
            case "comments":
                return getComments();
            case "dateCreationString":
                return getDateCreatedAsString(params.length > 0 ? params[0] : "YYYY/MM/DD");
            case "dateLastModifiedString":
                return getDateModifiedAsString(params.length > 0 ? params[0] : "YYYY/MM/DD");
            case "userName":
                return name();
        }
        return "";
    }


	/**
	 * Builds the project menu without a header or a site node.
	 */
	@Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		List<IRvMenuItem> vEntries =  getProjectContextualMenu(false, null);
		int iNum = vEntries.size();
		if (iNum != vEntries.size()) {
			vEntries.add(new Separator());
        }
		return vEntries;
	}

    /**
     * Invalid or restricted projects get a single disabled notice. Otherwise the entries come in
     * this order: active, unload, reload, octree reload, editor entries, load and plugin entries.
     * A separator closes the list when anything was added.
     */
    public List<IRvMenuItem> getProjectContextualMenu(boolean withHeader, RvSiteStructureNode siteNode) {
        List<IRvMenuItem> vEntries = new ArrayList<>();
        RvProjectManager projectManager = RvProjectManager.getCurrent();

        int iNum = vEntries.size();
        if (withHeader) {
            addHeaderEntry(vEntries);
        }

        // if project not supported menu
        if(!isValid()){
            IRvMenuItem menuItem = new RvMenuItem("ContextualMenuManager.accessImpossible", null);
            menuItem.disable();
            vEntries.add(menuItem);
            return vEntries;
        } else {
            boolean restrictedAccess = isRestrictedAccess();
            if(restrictedAccess) {
                IRvMenuItem menuItem = new RvMenuItem("ContextualMenuManager.accessIsRestricted", null);
                vEntries.add(menuItem);
                menuItem.disable();
                return vEntries;
            }
        }
        addActiveEntry(vEntries, projectManager);
        addUnloadEntry(vEntries, projectManager);
        addReloadEntry(vEntries);

        // group points project based on related campaign
        RvPointCloudOctree.addEntryReload(vEntries, this);

        addGeneratorEntries(siteNode, vEntries, projectManager, getAppState());

        addLoadEntry(vEntries, projectManager);

        getAppState().getPluginManager().appendContextualMenu(this, vEntries);

        if (iNum != vEntries.size()) {
			vEntries.add(new Separator());
        }

        return vEntries;
    }


    /**
     * ajoute l'entree 'definir comme projet actif'
     *
     * @param contextualMenuItems
     * @param projectManager
     */
    protected void addActiveEntry(List<IRvMenuItem> contextualMenuItems, RvProjectManager projectManager) {
        // Skipped for the project that is already active; the item makes this project active
        // through the project manager.
        if (RvSelectionManager.getActiveProject() == this)
            return;
        final String itemText = "ContextualMenuManager.ttc.setActiveProject";
        // TODO review if it is really good to set active project here
        final IRvMenuItem menuItem = new RvMenuItem(itemText, true, "icons/contextmenu/check.png",
                () -> projectManager.setActiveProject(this, null, 0, true));
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new Separator());
    }

    /**
     * Shown only while the project is not loaded.
     */
    protected void addLoadEntry(List<IRvMenuItem> vEntries, RvProjectManager projectManager) {
        if (isLoaded())
            return;
        final String itemText = "Project.ttc.load";
        final IRvMenuItem menuItem = new RvMenuItem(itemText, true, "icons/contextmenu/loadProject",
                () -> projectManager.reloadProject(this, null, 0, true));
        vEntries.add(menuItem);
    }


    /**
     * ajoute l'entree 'decharger le projet'
     *
     * @param contextualMenuItems
     * @param projectManager
     */
    protected void addUnloadEntry(List<IRvMenuItem> contextualMenuItems,
                                         RvProjectManager projectManager) {
        // Hidden when the project is not loaded, is the active project or is the main project, so
        // those cannot be unloaded from the menu.
        if (!isLoaded())
            return;
        if (RvSelectionManager.getActiveProject() == this)
            return;
        if (this == RvProjectManager.getCurrent().getMainProject(RvProject.class))
            return;
        final String itemText = "Project.ttc.unload";

        final IRvMenuItem menuItem = new RvMenuItem(itemText, true,
                "icons/contextmenu/unloadProject",
                () -> projectManager.unloadProject(this, true, RvTask.NULL()));
        contextualMenuItems.add(menuItem);
    }

    /**
     * ajoute l'entree 'Sauver le site structure'
     *
     * @param vEntries
     * @param projectManager
     */
    private void addSaveEntry(List<IRvMenuItem> vEntries, RvProjectManager projectManager) {
        RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerSaveSiteStructure");
        IRvMenuItem menuItem = new RvMenuItem(tText, false, "icons/toolbar/managerSave",
                () -> projectManager.saveSiteTask(this, tText));
        vEntries.add(menuItem);
    }

    /**
     * ajoute l'entree 'importer un CSV'
     */
    private void addImportMultipleUHDEntry(List<IRvMenuItem> vEntries, RvAppState appState) {
        RvTranslation itemText = new RvTranslation("Project.CSVImporter.contextMenuEntry");
        String iconPath = "icons/toolbar/managerImportCSV";
        // TODO check static?s
        RvInterface importer = getOrCreateCSVImporter();
        IRvMenuItem menuItem = new RvMenuItem(itemText, false, iconPath,
                () -> appState.showInterface(importer));
        vEntries.add(menuItem);
    }

    /**
     * add a menu item 'import POIs'
     *
     * @param vEntries
     */
    public static void addImportMultiplePOIEntry(List<IRvMenuItem> vEntries, RvSiteStructureNode node) {
        RvTranslation itemText = new RvTranslation("Project.CSVImporter.contextMenuEntryPOI");
        String iconPath = "icons/toolbar/managerImportPOI";
        RvSiteStructure ss = node.getRelatedSiteStructure();
        IRvMenuItem menuItem = new RvMenuItem(itemText, false, iconPath,
                () -> ss.selectXMLforPOIImport(node));
        vEntries.add(menuItem);
    }
    /**
     * The Thread is created when the entry is built, and the menu action starts it to run
     * publishTask.
     */
    private void addPublishEntry(List<IRvMenuItem> vEntries, RvProjectManager projectManager) {
        Runnable r = () -> projectManager.publishTask(this);
        var tText = new RvTranslation("System.Edit_Button.ttc.MANAGER_PUBLISH");
        var menuItem = new RvMenuItem(tText, false, "icons/toolbar/managerImportFolder", (new Thread(r))::start);
        vEntries.add(menuItem);

    }


    /**
     * adds the editor entries (import, new level, save, publish, DND toggle)
     * when in editor mode and the project is loaded.
     * The publication will be run in background.
     *
     * @param vEntries
     * @param projectManager
     */
    private void addGeneratorEntries(RvSiteStructureNode siteNode, List<IRvMenuItem> vEntries, RvProjectManager projectManager, RvAppState appState) {

        // Editor entries appear only in editor mode on a loaded project.
        if (appState.getEditorMode() && isLoaded()) {
            addImportMultipleUHDEntry(vEntries, appState);
            addImportMultiplePOIEntry(vEntries, siteNode);
            addNewLevelEntry(vEntries, siteNode);
            addSaveEntry(vEntries, projectManager);

            addPublishEntry(vEntries, projectManager);

            addToggleDND(vEntries);
        }
    }

    /**
     * Adds a wide item in the menu
     *
     * @param contextualMenuItems
     */
    protected void addHeaderEntry(List<IRvMenuItem> contextualMenuItems) {

        IRvMenuItem menuItem = new RvMenuTitleItem(new RvNonTranslation(getName()));
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new Separator());
    }

    /**
     * ajoute l'entree 'recharger le site structure'
     *
     * @param contextualMenuItems
     */
    protected void addReloadEntry(List<IRvMenuItem> contextualMenuItems) {
        // Shown in editor mode or when that feature flag is available; the action reloads the site
        // structure file.
        if (!RvAppState.ifCurrent(RvAppState::getEditorMode, false) && !Feature.MSCREATOR.isAvailable())
            return;

        Runnable r = () -> RvSiteStructureNode.reloadSiteStructureFile(this);
        final String itemText = "ContextualMenuManager.ttc.reloadSiteStructure";
        final RvMenuItem menuItem = new RvMenuItem(new RvTranslation(itemText),
                "icons/toolbar/refresh_structure.png", r);
        contextualMenuItems.add(menuItem);
    }

    /**
     * adds a toggle item 'DND'
     */
    private static void addToggleDND(List<IRvMenuItem> vEntries) {
        // The toggle reads and flips a setting held by RvPanelOrtho.
        RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerToggleDND");
        Consumer<Boolean> whatToDoWhenToggled = RvPanelOrtho::toggleDND;
        Supplier<Boolean> howToGetCurrentStatus = RvPanelOrtho::getToggleDND;

        Toggle menuItem = Toggle.createToggle(tText, tText, whatToDoWhenToggled, howToGetCurrentStatus);
        vEntries.add(menuItem);
    }

    /**
     * add 'new level' item
     *
     * @param contextualMenuItems
     */
    public static void addNewLevelEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode siteNode) {
        // Needs a site node and editor mode; the action adds a new level under that node.
        if (siteNode == null)
            return;
        if (!RvAppState.ifCurrent(RvAppState::getEditorMode, false))
            return;

        RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.handlerEmptyLevel");
        IRvMenuItem menuEntry = new RvMenuItem(tr, false, "icons/contextmenu/loadProject",
                () -> siteNode.addNewNodeLevel(true));
        contextualMenuItems.add(menuEntry);
    }

    /**
     * Add project name in suffix to str
     *
     * @param str
     * @return
     */
    public String addNameSuffix(String str) {
        // Appends " - " and the name when the project has a non-empty name, so Layers for project
        // Plant gives Layers - Plant.
        String resStr = str;
        String projectName = name() != null ? name() : "";
        if (!projectName.equals("")) {
            resStr += " - " + projectName;
        }
        return resStr;
    }

    /**
     * Builds the project and hydrates its site structure with a default configuration and no
     * application state.
     */
    @NotNull
    public static RvProject createFrom(@NotNull Path pathProj) {
        RvProject proj = new RvProject(null, pathProj);
        proj.hydrate(null, new RvConfiguration());
        return proj;
    }
    /**
     * Uses pathDE as the user folder and its DE subfolder as the DE directory, with no database,
     * then loads only the site structure.
     */
    @NotNull
    public static RvProject createFrom(@NotNull Path pathProj, @NotNull Path pathDE) {
        RvProject proj = new RvProject(null, pathProj);
        proj.setUserRootDirectory(pathDE);
        // needs a database manager but no point in loading a dialog box for the user to choose.
        proj.initialize("DE", null, null, null, null);
        proj.hydrate(true, false, false, null, 0);
        return proj;
    }

        /**
         * Add project name in suffix to str
         *
         * @param str
         * @param project
         */
    public static String addNameSuffix(String str, RvProject project) {
        return project != null ? project.addNameSuffix(str) : str;
    }

    /**
     * @param rvSiteMap
     * @param bUseMiniature
     * @return
     */
    public ImageResource computeSiteMapResource(RvSiteMap rvSiteMap, boolean bUseMiniature) {
        // A null map gives the error image; otherwise the image is fetched through the default
        // resource manager.
        if (rvSiteMap == null) {
            return ImageResource.GetError();
        }
        StreamDescriptor<?> source = rvSiteMap.describe(bUseMiniature);
        return ResourceManager.DEFAULT.getImage(source);
    }

    /**
     * Not implemented; throws on every call.
     */
    public DataSource<RvMapGeoRef, BufferedImage> createSource(@NotNull RvMapGeoRef geo) {
        throw new RvUtilExceptions.NotImplementedException("TODO");
    }

    @Nullable
    public StreamSource<LocImageType> createSource(@NotNull RvLocator loc) {
        return loc.createSourceSansProject();
    }

    /**
     * Loads the named file as a string resource described relative to this project, or returns
     * null when it does not exist.
     */
    public String readWarnConf(String fileName) {
        StringDescriptor mySource = StringDescriptor.create(this, Paths.get(fileName));
        Resource<String> s = ResourceManager.DEFAULT.getString(mySource);
        if (s.exists()) {
            return s.tryToLoadNow();
        }
        return null;
    }

    /**
     * @return the publication folder of the project, or null if there is none
     */
    @Override
    public Path getPublicationPath() {
        // Null in this class, which makes copyProjectConf return early; subclasses may return a
        // folder.
        return null;
    }

    /**
     * Result of IRvCoordinateSystem.load: the systems read and the name of the default one, which
     * loadCoordinateSystems matches against each system name.
     */
    public record CoordinateSystemSet(List<IRvCoordinateSystem> list, String nameDefaultCS) { }
}
