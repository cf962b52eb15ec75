package pov;

import app.appstate.RvAppState;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructurePov;

import demolition.RvDemoManager;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import octree.RvPointCloud;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;
import resource.IOwner;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvStringMap;
import util.picking.CanvasDimensions;
import util.picking.RvPatchableDepthBufferPano;

import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

public class RvLocator extends RvPointCloud
{
    public static final IRvFileExt.RvFileExt EXT_LOCATORPLAIN     = new IRvFileExt.RvFileExt("loc") ;
    public static final IRvFileExt.RvFileExt EXT_LOCATORCRYPTED   = new IRvFileExt.RvFileExt("myl");


    public static enum PublicationStatus
    {
        UNKNOWN,
        UNCONVERTED,
        LOC_EXTERNAL,
        LOC_RAW,
        DE,
        PATCH,
        PUBLISHED,
        PUBLISHING,
        ;
    }

    public boolean isPOI()
    {
        return (getSourceType() == LocSourceType.POI);
    }

    public boolean isImportedPano()
    {
        return getSourceType() == LocSourceType.PANO;
    }

    protected boolean isDeletableFromDisk()
    {
        return statusIs(PublicationStatus.LOC_RAW, PublicationStatus.DE);
    }

    public boolean isExternal()
    {
        if (statusIs(PublicationStatus.UNCONVERTED) || isVirtual())
            return false;

        RvProject proj = getRelatedProject();
        if (proj == null)
            return true;

        Path projPath = proj.getPublicationPath();
        if (RvUtil.isNullOrEmpty(projPath))
            projPath = proj.getPath();

        // Only a locator whose root directory lies under the project's publication path, or under
        // the project path when no publication path is set, counts as internal. Unconverted and
        // virtual locators are never external, and a locator with no related project is always
        // external.
        return !getPathRootDir().startsWith(projPath);
    }

    /**
     * @return leere Zeichenfolge falls alles klappen würde
     */
    public String canConvert()
    {
        // Every failed check adds one line to the result, so an empty string means the locator can
        // be converted. A zero position is only logged as a warning and does not block conversion.
        StringBuilder sErrors = new StringBuilder();

        if (!statusIs(PublicationStatus.UNCONVERTED))
            sErrors.append("Can only generate an incomplete locator: ").append(name()).append("\n");

        if (new Points.Point3d().equals(getCenter()))
            Rvlog.logger.warn("Locator " + name() + " position is zero!");

        if (getParent() == null)
            sErrors.append("Locator " + name() +  " has Null parent!\n");

        if (!hasValidID())
            sErrors.append("Locator " + name() +  " has invalid ID: " + id() + "\n");

        if (getSourceType() == null || getSourceType() == LocSourceType.UNDEFINED)
            sErrors.append("Locator " + name() + " has invalid source type: " + getSourceType() + "\n");

        if (!isValidSourceImage(getSourceUHD()))
            sErrors.append("Locator " + name() + " has invalid image format: " + getHyperPath() + "\n");

        // The existence check runs after the format check, so a missing file with a bad extension
        // reports both errors.
        if (!getSourceUHD().toFile().exists())
            sErrors.append("Locator " + name() + " source image not found: " + getSourceUHD() + "\n");

        return sErrors.toString();
    }

    /**
     * @return true if id is valid
     */
    public boolean hasValidID()
    {
        // Zero counts as a valid ID here, while hasPositiveID rejects it.
        if (id() > -1)
            return true;
        return false;
    }

    /**
     * @return true if id is positive
     */
    public boolean hasPositiveID()
    {
        if (id() > 0)
            return true;
        return false;
    }

    /** liefert die beste BufferedDB für die Darstellung dieses Standorts */
    @Nullable
    public RvDepthBuffer getPatchedPickDB(CanvasDimensions eDim, boolean bBlocking)
    {
        RvPanoResourcePack pack = getOrCreatePack();
        if (pack == null)
        {
            Rvlog.logger.error("Pack is null for locator " + name());
            return null;
        }

        // Without the demolition view only the base pack is used and no patch layer is combined.
        if (!Feature.DEMOL_VIEW.isAvailable())
            return pack.getDepthBuffer   (LocImageType.HIGH_RES_DEPTH.setDim(eDim), null, bBlocking);

        RvPanoResourcePack packDest = getPackDest();

        RvDemoManager.OctreeProjectionType projType = RvDemoManager.getInstance().getActiveCampProjType();
        // In flatten mode the patch pack's high-resolution depth buffer wins, but the method falls
        // back to the base pack when the patch pack is missing, lacks that type, or returns no
        // buffer. Every other projection type goes through createPDB.
        if (projType == RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN)
        {
            LocImageType type = LocImageType.HIGH_RES_DEPTH.setDim(eDim);
            if (packDest == null || !packDest.typeIsAvailable(type))
                return pack.getDepthBuffer(type, null, bBlocking);

            RvDepthBufferPano db = packDest.getDepthBuffer(type, null, bBlocking);
            if (db != null)
                return db;
            return pack.getDepthBuffer(type, null, bBlocking);
        }

        return createPDB(eDim, bBlocking, packDest, pack);
    }

    /**
     * @param packPatch can be null */
    @Nullable
    public RvPatchableDepthBufferPano createPDB(CanvasDimensions eDim, boolean bBlocking, @Nullable RvPanoResourcePack packPatch, @NotNull RvPanoResourcePack packBase)
    {
        // Returns null when depth-buffer loading is disabled in the graphical settings, so callers
        // must handle a missing buffer.
        if (!RvGraphicalSettings.isLoadDB())
            return null;

        RvDepthBufferPano dbPatch = null;
        // The Z canvas always uses the Z-resolution depth type, and other canvases use the best
        // depth type of the locator's own pack, not of packBase.
        LocImageType typeDB = (eDim == CanvasDimensions.Z) ? LocImageType.Z_RES_DEPTH : getPack().getBestTypeDB();

        if (Feature.DEMOL_VIEW.isAvailable() && packPatch != null)
            dbPatch = packPatch.getPatchDB(bBlocking, typeDB.setPatch(true));

        RvDepthBufferPano dbBase = packBase.getDepthBuffer(typeDB, null, bBlocking);
        return RvPatchableDepthBufferPano.create(dbBase, dbPatch);
    }

    public int getSymbolform()
    {
        return symbolform;
    }

    public void setSymbolform(int symbolform)
    {
        this.symbolform = symbolform;
    }

    public int getSymbolsize()
    {
        return symbolsize;
    }

    public void setSymbolsize(int symbolsize)
    {
        this.symbolsize = symbolsize;
    }

    public Color getFillcolor()
    {
        return fillcolor;
    }

    public void setFillcolor(Color fillcolor)
    {
        this.fillcolor = fillcolor;
    }

    public Color getOutlinecolor()
    {
        return outlinecolor;
    }

    public void setOutlinecolor(Color outlinecolor)
    {
        this.outlinecolor = outlinecolor;
    }

    public int getOutlinesize()
    {
        return outlinesize;
    }

    public void setOutlinesize(int outlinesize)
    {
        this.outlinesize = outlinesize;
    }

    public String getFontname()
    {
        return fontname;
    }

    public void setFontname(String fontname)
    {
        this.fontname = fontname;
    }

    public int getFontsize()
    {
        return fontsize;
    }

    public void setFontsize(int fontsize)
    {
        this.fontsize = fontsize;
    }

    public int getFrameform()
    {
        return frameform;
    }

    public void setFrameform(int frameform)
    {
        this.frameform = frameform;
    }

    public Color getFramefillcolor()
    {
        return framefillcolor;
    }

    public void setFramefillcolor(Color framefillcolor)
    {
        this.framefillcolor = framefillcolor;
    }

    public Color getFrameoutlinecolor()
    {
        return frameoutlinecolor;
    }

    public void setFrameoutlinecolor(Color frameoutlinecolor)
    {
        this.frameoutlinecolor = frameoutlinecolor;
    }

    public int getFrameoutlinesize()
    {
        return frameoutlinesize;
    }

    public void setFrameoutlinesize(int frameoutlinesize)
    {
        this.frameoutlinesize = frameoutlinesize;
    }

    private int symbolform = 1;
    private int symbolsize = 6;
    /** fill color */
    private Color fillcolor = DEFAULT_FILLCOLOR;
    /** outline color */
    private Color outlinecolor = DEFAULT_OUTLINECOLOR;
    private int outlinesize = 3;
    /** font of the textual caption */
    private String fontname = "Impact";

    private int fontsize = 11;

    private int frameform = 0;
    /** fill color of the frame */
    private Color framefillcolor = DEFAULT_FRAMEFILLCOLOR;
    /** outline color of the frame */
    private Color frameoutlinecolor = DEFAULT_FRAMEOUTLINECOLOR;
    private int frameoutlinesize = 1;

    @Deprecated
    private double m_pointCloudSearchSolidAngle = 0.007853982038795948;

    @Nullable
    private RvAppState m_appState;                      // set during program run

    /** Name für Anzeige. */
    @NotNull
    private String m_name;

    private Boolean m_ProcessedinSpatialIndex = false;
    
    @Nullable
    private Path m_pathLocFile;

	private String	m_pointCloudDirectory;
	private String	m_pointCloudSlicePrefix;
	private String	m_pointCloudSliceFormat = ".dat";

    /********** Transformation matrices ***********************************************************/

    /**
     * Matrix to transform from depth to data coords. Contains translation and all rotations.
    */
    @NotNull
    private Matrices.Mat4d  m_matDepthToData = RvMatrixTransformation.getIdentity4d();

    /**
     * Matrix to transform from data to depth coords. Contains translation and all rotations.
    */
    @NotNull
    private Matrices.Mat4d  m_matDataToDepth = RvMatrixTransformation.getIdentity4d();

    /**
     * Matrix to transform from photo (with image delta rotation) to data coords.
    */
    @NotNull
    private Matrices.Mat4d  m_matPhotoToData = RvMatrixTransformation.getIdentity4d();

    /**
     * Matrix to transform from data to photo (with image delta rotation) coords.
    */
    @NotNull
    private Matrices.Mat4d  m_matDataToPhoto = RvMatrixTransformation.getIdentity4d();

    @Deprecated
    private RvSiteStructurePov m_siteStructurePov=null;

    private boolean m_georefValue=true;

    @Deprecated
    private RvLocator m_standardVersion=null;

    @Deprecated
    private RvLocator m_highResoVersion=null;

    /** Menge von Besitzern dieses Standorts. */
    private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();

    /** Parameter dieses Standorts. */
    @NotNull
    protected final PanoLocParams m_locParams;

    @NotNull
    protected String m_sProducerName = "UNDEFINED";

    /** liest Darstellungseinstellungen und Suchwinkel aus der Konfiguration */
    private void setConfigStuff()
    {
        m_appState = RvAppState.getCurrent();
        // Without a current application state the hard-coded display defaults and search angle
        // stay in effect.
        if (m_appState == null)
            return;

        symbolsize   = m_appState.configurationManager().getInt("STATION ITEM TOP VIEW HALF SIZE", 10);
        fillcolor    = (Color)m_appState.configurationManager().getConfigurationItem("STATION ITEM TOP VIEW FILL COLOR");
        outlinecolor = (Color)m_appState.configurationManager().getConfigurationItem("STATION ITEM TOP VIEW OUTLINE COLOR");
        outlinesize  = m_appState.configurationManager().getInt("STATION ITEM TOP VIEW OUTLINE SIZE", 2);

		m_pointCloudSearchSolidAngle = m_appState.configurationManager().getDouble(
				"LOCATOR POINT CLOUD SEARCH TOLERANCE ANGLE", 0.001) * Math.PI / 180.0;
	}

    public String getName()
    {
        return m_name;
    }

    public boolean setName(String sName)
    {
        if (sName == null)
        {
            Rvlog.logger.error("Can't set POV name: " + sName);
            return false;
        }

        // Renaming to the current name returns early and leaves the suffix and path untouched.
        if (m_name.equals(sName))
            return true;

        m_name = sName;
        getParams().setSuffix();
        // The pseudo path is rebuilt only when no locator file is set yet or the locator is still
        // unconverted. Converted locators keep their file path after a rename.
        if (RvUtil.isNullOrEmpty(getPathLocFile()) || statusIs(PublicationStatus.UNCONVERTED))
            setIncompletePseudoPath();

        return true;
    }

    public String getFileName()
    {
        // The extension follows the related project's crypted flag and defaults to plain when
        // there is no project, so the file name can change when the project assignment changes.
        if (isCrypted())
            return EXT_LOCATORCRYPTED.ensureAppend(m_name, false);

        return EXT_LOCATORPLAIN.ensureAppend(m_name, false);
    }

    private boolean isCrypted()
    {
        return RvUtil.defaultIfNull(getRelatedProject(), RvProject::isCrypted, Boolean.valueOf(false));
    }

    @Nullable
    public Path getPathLocFile()
    {
        return m_pathLocFile;
    }

    @Nullable
    public Path calcPathLocFile()
    {
        if (getPathLocFile() == null)
            return null;

        // The new path goes two levels up from the current file and then into a directory named
        // after the locator. For example, a/b/old/old.loc with name "new" gives a/b/new/new.loc.
        // The current path needs at least two parent levels.
        Path pathLevel = getPathLocFile().getParent().getParent();
        return pathLevel.resolve(name()).resolve(getFileName());
    }

    public final boolean setPathLocFile(@Nullable Path pathLocFile)
    {
        return setPathLocFile(pathLocFile, true);
    }

    public boolean setPathLocFile(@Nullable Path pathLocFile, boolean bCreatePack)
    {
        if (RvUtil.isNullOrEmpty(pathLocFile))
            return false;

        // Setting the same path again succeeds without recreating the pack.
        if (RvUtil.equalityCheck(getPathLocFile(), pathLocFile))
            return true;

        // Only paths with the plain or crypted locator extension are accepted. Any other path is
        // rejected and the stored path is kept.
        if (!isLocatorFile(pathLocFile))
            return false;

        m_pathLocFile = pathLocFile;

        if (bCreatePack)
            getOrCreatePack(true);

        return true;
    }

    public static boolean isLocatorFile(Path pathLocFile)
    {
        if (!EXT_LOCATORPLAIN.isFileExtension(pathLocFile) && !EXT_LOCATORCRYPTED.isFileExtension(pathLocFile))
            return false;

        return true;
    }

    /**
     * @param pathLocRoot Verzeichnis, in dem die Standortdatei liegen wird
     */
    public boolean setPathLocRoot(Path pathLocRoot)
    {
        if (RvUtil.isNullOrEmpty(pathLocRoot))
            return false;

        return setPathLocFile(pathLocRoot.resolve(getFileName()));
    }

    @Nullable
    public Path getPathUserLocRoot(Path subDir)
    {
        return getPathUserLocRoot(getRelatedProject(), subDir);
    }

    @Nullable
    public Path getPathUserLocRoot(IRvProject relatedProject, Path subDir)
    {
        Path path = IRvProject.getProjectPathDE(relatedProject);
        if (path == null)
            return null;

        return RvUtilFile.getPath(path, subDir.toString(), getName());
    }

    @Override
    public RvProject getProject()
    {
        return  getRelatedProject();
    }

    @Override
    @Nullable
    public RvProject getRelatedProject()
    {
        RvSiteStructure siteStructure = getRelatedSiteStructure();
        if (siteStructure != null)
            return siteStructure.getProject();

        if (m_siteStructurePov != null && m_siteStructurePov.getRelatedGroupStructure()!=null)
            return m_siteStructurePov.getRelatedGroupStructure().getRelatedProject();

        return null;
    }

    public void setSiteStructurePov(RvSiteStructurePov obj)
    {
        m_siteStructurePov=obj;
        // Setting the structure is passed on to the linked high-resolution and standard versions.
        // The identity check stops endless recursion when two versions refer to each other.
        if (m_highResoVersion!=null && obj!=m_highResoVersion.m_siteStructurePov)
            m_highResoVersion.setSiteStructurePov(obj);
        if (m_standardVersion!=null && obj!=m_standardVersion.m_siteStructurePov)
            m_standardVersion.setSiteStructurePov(obj);
    }
    
	@Deprecated
    public RvSiteStructure getRelatedSiteStructure()
    {
        if (m_siteStructurePov==null || m_siteStructurePov.getParent()==null)
            return null;
        return m_siteStructurePov.getParent().structure();
    }

    /** returns position in common coordinates */
    public Points.Point3d positionCommon()
    {
        RvProject proj  = getRelatedProject();
        Points.Point3d ptCenter = getCenter();
        // Without a related project, the data coordinates are returned unchanged as the common
        // position.
        return (proj==null) ? ptCenter : proj.getDataToCommon(ptCenter.x, ptCenter.y, ptCenter.z, false);
    }

    public String getDateModifiedAsString()
    {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm");
        // A fresh formatter is created for each call, and a missing creation date gives an empty
        // string.
        return dateCreation()==null ? "" : df.format(dateCreation());
    }

    public void setTransformationMatrices(Matrices.Mat4d matLocToData)
    {
        m_matDepthToData = new Matrices.Mat4d(matLocToData);
        // The inverse is recomputed from the copied matrix, so the two depth matrices always
        // describe the same transform. Any direct change to m_matDepthToData must be followed by a
        // recalculation.
        m_matDataToDepth = RvMatrixTransformation.invert(m_matDepthToData);

        m_matPhotoToData = new Matrices.Mat4d(matLocToData);
        // The photo matrix is the depth matrix plus an extra rotation about Y by the image delta
        // rotation, so photo and depth coordinates differ only by that yaw offset. The inverse is
        // taken after the rotation so both photo matrices stay consistent.
        RvMatrixTransformation.rotY(m_matPhotoToData, imageDeltaRotation());  // add image delta rotation to the photo matrix

        m_matDataToPhoto = RvMatrixTransformation.invert(m_matPhotoToData);
    }

    public boolean setCenter(@Nullable Tuple3 pos)
    {
        if (pos == null)
            return false;
        
        // The translation is written into the depth matrix in place, and only then are the other
        // three matrices rebuilt from it. Skipping calcMatrices would leave the photo and inverse
        // matrices at the old position.
        m_matDepthToData.setTranslation(pos.toVector3d());
        calcMatrices();  // recalculate all matrices
        return true;
    }

    public boolean setCenter(@Nullable Tuple3 pos, boolean resetHandpick)
    {
        return setCenter(pos);
    }
    
    public @NotNull Points.Point3d getCenter()
    {
        return RvMatrixTransformation.getTranslation(m_matDepthToData);
    }

    public @NotNull Vectors.Vector3d getEulerAngles()
    {
        return RvMatrixTransformation.getRollPitchYaw(m_matDepthToData);
    }

    public @NotNull Points.Point3d position()
    {
        return getCenter();
    }

    public @NotNull Vectors.Vector3d axisX()
    {
        return RvMatrixTransformation.getAxisX(m_matDepthToData);
    }

    public @NotNull Vectors.Vector3d axisY()
    {
        return RvMatrixTransformation.getAxisY(m_matDepthToData);
    }

    public @NotNull Vectors.Vector3d axisZ()
    {
        return RvMatrixTransformation.getAxisZ(m_matDepthToData);
    }

    @NotNull
    public Matrices.Mat4d matDepthToData()
    {
        return m_matDepthToData;
    }

    @NotNull
    public Matrices.Mat4d matDataToDepth()
    {
        return m_matDataToDepth;
    }

    @NotNull
    public Matrices.Mat4d matPhotoToData()
    {
        return m_matPhotoToData;
    }

    @NotNull
    public Matrices.Mat4d matDataToPhoto()
    {
        return m_matDataToPhoto;
    }

    public Boolean is_ProcessedinSpatialIndex(){
    	return m_ProcessedinSpatialIndex;
    }
    
    public void set_ProcessedinSpatialIndex(boolean bool){
    	m_ProcessedinSpatialIndex=bool;
    }
    
    public boolean isGeoref()
    {
        return m_georefValue;
    }

    public String getProducerName()
    {
        return m_sProducerName;
    }

    public void setHighResoVersion(RvLocator locHR)
    {
        m_highResoVersion=locHR;

        if (m_highResoVersion.siteStructurePov() == null)
            m_highResoVersion.setSiteStructurePov(m_siteStructurePov);

        // Linking a high-resolution version marks this locator as SCANUHD and refreshes the name
        // suffix to match.
        setStationType(StationType.SCANUHD);
        getParams().setSuffix();
    }

    public boolean setStandardVersion(@Nullable RvLocator loc)
    {
        if (loc==null)
        {Rvlog.logger.error("setStandardVersion null locator");return false;}
        m_standardVersion=loc;

        if (m_standardVersion.siteStructurePov() == null)
            m_standardVersion.setSiteStructurePov(m_siteStructurePov);

        // Linking a standard version marks this locator as UHD and refreshes the name suffix.
        setStationType(StationType.UHD);
        getParams().setSuffix();
        return true;
    }

    public String getUserRelativeFileName()
    {
        // Without an application state the full file path is returned instead of a relative one.
        // This needs a locator file path to be set.
        if (m_appState==null)
            return getPathLocFile().toString();
        if (siteStructurePov()==null)
            return null;
        if (RvProjectManager.getRelatedProject(siteStructurePov())==null)
            return "";

        java.nio.file.Path pathFull = getPathLocFile();
        // The result is relative to the STATIONS folder under the project's DE directory. It
        // returns null without a structure and an empty string without a project.
        java.nio.file.Path pathLeading = Paths.get(RvProjectManager.getRelatedProject(siteStructurePov()).getDEDirectory(), "STATIONS");
        java.nio.file.Path pathRel= pathLeading.relativize(pathFull);
        return pathRel.toString();
    }

    @Deprecated
    private @NotNull List<RvPanel> calcActivePanels()
    {
        List<RvPanel> panels = (appState() != null) ? appState().getPanelsForType(RvAppState.FrameType.POV) : null;
        List<RvPanel> panelsOfThisLocator = new ArrayList<>();
        if (panels == null)
            return panelsOfThisLocator;

        for (RvPanel panel : panels)
            if (equivalentOrPartner(panel.canvas().getPointOfView().usedLocator()))
                panelsOfThisLocator.add(panel);

        return panelsOfThisLocator;
    }

    public void setIsActiveInPanel(boolean val, RvPanelPointOfView panel)
    {
        m_siteStructurePov.pointOfViewItem().fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
    }

    public boolean isActiveInAPanel()
    {
        // Reference comparison is used here, so an equal but distinct locator shown in a panel
        // does not count.
        return RvAppState.ifCurrentTest(as -> as.panels().stream().anyMatch(p -> p instanceof RvPanelPointOfView pov && pov.locator() == this));
    }

    public boolean isStillNeeded()
    {
        return isActiveInAPanel();
    }

    public boolean hasOwner(IOwner<RvLocator> owner)
    {
        return m_ownersLocator.contains(owner);
    }
    
    @Nullable
    public LocImageType getOverridingImageType(@Nullable LocImageType askedImageType)
    {
        if (askedImageType == null)
            return null;

        // Without a pack, the requested type is returned as is.
        if (!hasPack())
            return askedImageType;

        return getPack().getBestImageType(askedImageType, true);
    }

    public String pointCloudSlicePrefix(String acquisitionKey) {
		String str;
		if (acquisitionKey != null && !acquisitionKey.equals("")) {
			// With an acquisition key the slices are taken from a subfolder of that name, joined
			// with a backslash. The root directory string is concatenated directly, so it has to
			// end with a separator.
			str = getPathRootDir() + acquisitionKey + "\\" + m_pointCloudDirectory
					+ m_pointCloudSlicePrefix;

		} else {
			str = getPathRootDir() + m_pointCloudDirectory + m_pointCloudSlicePrefix;

		}
		return str;
	}

	public String pointCloudSliceFormat() {
		return m_pointCloudSliceFormat;
	}

	public RvLocator(RvLocator locSource)
	{
		// Params are created first because they refer back to this locator, and overwriteFrom then
		// copies state into it.
		m_locParams = new PanoLocParams(this);
        overwriteFrom(locSource);
    }

    public RvLocator()
    {
        this(null, null, false);
    }

    public RvLocator(@NotNull String sName)
    {
        this(null, null, false);
        m_name = sName;
    }

    public RvLocator(@Nullable Path locatorFullPath)
    {
        this(locatorFullPath,null);
    }
    
    public RvLocator(@Nullable Path locatorFullPath, @Nullable RvProject relatedProject)
    {
        this(locatorFullPath, relatedProject, true);
    }

    public RvLocator(@Nullable Path fileLocFull, @Nullable RvProject relatedProject, boolean bLoad)
    {
        this(fileLocFull, relatedProject, bLoad, null);
    }

    public RvLocator(@Nullable Path fileLocFull, @Nullable RvProject relatedProject, boolean bLoad, @Nullable RvStringMap locCache)
    {
    	m_locParams = new PanoLocParams(this);
        // Defaults are set before the configuration values are read, so configured display values
        // override them.
        setDefaults("");
        setConfigStuff();

        // The pack is not created here, because the path is set before the locator is loaded.
        setPathLocFile(fileLocFull, false);

        if (bLoad)
        	load(null, relatedProject, locCache);
    }

    public static RvLocator copyFrom(RvLocator source)
    {
        RvLocator dest = new RvLocator();
        dest.overwriteFrom(source);
        return dest;
    }


}
