/*
 * Builds a virtual panoramic station from a projector placed in a project, then computes its
 * projection and writes it to disk as a locator with its image pack and site-structure entry. The
 * constructor sets everything up in a fixed order: locator id, projector, parent level, name,
 * resource pack, locator path and default size. After that, calculate or calculateNow produces a
 * projection result. saveStation or createVirtualLocator then writes the images and the .loc file
 * and registers the locator in the site structure and database. The m_iRunning counter is shared
 * by the async stages: 1 while calculating, 2 while saving, 0 when idle. The image writer checks
 * it after each image and stops if it is no longer 2.
 */
package demolition;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.site.RvEditableLocator;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import converter.pano.PanoConverter;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import pov.LocImageType;
import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.StationType;
import pov.panoramic.ErrorCodes;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvProjector;
import pov.panoramic.RvVirtualProjector;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;

import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.site.RvSiteStructureHelper;

public final class RvVirtualStationBuilder 
{

    @NotNull
    RvEditableLocator m_locator;
    
    /**
     * Count of 512-pixel rows of blocks. It is computed in writeImages and read later by
     * createStationLocatorFile, so images must be written before the loc file for non-POI sources.
     */
    private int m_iNumBlocks = 0;
    
    public static final Path VIRTUAL_SUBDIR = Paths.get("VIRTUAL_STATIONS");
    
    public static final Path BRUTS_SUBDIR = Paths.get("LOCATORS_BRUTS");

    
    /**
     * Run state shared with async tasks and with the pack's mask generation: 0 idle, 1
     * calculating, 2 saving. Any value other than 2 during writeImages makes it stop early and
     * return false.
     */
    private AtomicInteger m_iRunning = new AtomicInteger(0);
     
    /**
     * Stored with newlines already replaced by '#'. It is written into the locator comments by
     * createStationLocatorFile.
     */
    private String m_valueComment = "";
    private String m_valueHyperlink = "";


    /**
     * Requested output size. populateFields fills in the default when it is still null after
     * construction, and writeImages derives the block count from its height.
     */
    protected RvDepthBuffer.ImageSize m_sizeImage;
    
    /**
     * Read by getMatrixToApply. The field initializer runs before the constructor body, so the
     * projector built in the constructor always gets the upright matrix, and setZenith afterwards
     * does not change it.
     */
    boolean m_bZenith = true;
    private RvDemoManager m_hDemoMan;

    /**
     * Starts as UNKNOWN and is set only by locatorDone, after an asynchronous save started from
     * the first saveStation overload.
     */
    private ErrorCodes m_eResult = ErrorCodes.UNKNOWN;
    
    @Nullable
    private RvSiteStructureNode m_nodeParent;
    
     
    @NotNull
    private final RvVirtualProjector m_projector;

    @NotNull
    private RvPanoResourcePack m_packDest;
    
     
    private int getLocatorID() {
         return getLocator().id();
    }
    
    public int getRunning() {
        return this.m_iRunning.get();
    }
     
    @Nullable
    public RvSiteStructureNode getNodeParent() {
        return this.m_nodeParent;
    }
    protected void setNodeParent(@Nullable RvSiteStructureNode nodeParent) {
        this.m_nodeParent = nodeParent;
    }

    @Nullable
    public Path getlocatorFilePath()
    {
        return getLocator().getPathLocFile();
    }
    
    public boolean setlocatorFilePath(Path path)
    {
        return getLocator().setPathLocFile(path, false);
    }

     
     
    @Nullable
    protected RvSiteStructureNode autoDetectLevel() {
        
        Points.Point3d pos = RvMatrixTransformation.getTranslation(this.m_projector.getMatFrustumToCommon());
        RvProject project = this.m_projector.getRelatedProject();
        // The translation comes from the projector matrix and is already in common coordinates.
        RvSiteStructureNode nodeParent = RvSiteStructureHelper.autoDetectLevel(pos, project);
        if (nodeParent == null) {
            nodeParent = project.getSiteStructure().getFirstChild();
            if (nodeParent != null) {
                nodeParent = nodeParent.getFirstChild();
            }
        }
        setNodeParent(nodeParent);
         
        return nodeParent;
    }
             
    
    public RvVirtualStationBuilder setSourceType(@NotNull LocSourceType locSourceType) {
        getLocator().setSourceType(locSourceType);
        return this;
    }

    public LocSourceType getSourceType() {
        return getLocator().getSourceType();
    }

    public boolean isVirtual() 
    {
        if (this.getSourceType() == LocSourceType.VIRTUAL){
            return true;
        }
        return false;
    }
    
    public void setName(String baseName) {
        getLocator().setName(baseName); 
    }
    
    public String getName() {
        return getLocator().getName(); 
    }
    
    /**
     * Falls back to the generated VIRTUAL_nnnn name when the locator has no name yet.
     */
    public String getNameSafe() {
        String sName = getLocator().getName();
        return RvUtil.isNullOrEmpty(sName) ? guessName() : sName;
    }
        
    
    @NotNull
    public final RvEditableLocator getLocator() {
        return this.m_locator;
    }    
     

    
    
    @Nullable
    public final RvVirtualProjector getProjector() {
        return this.m_projector;
    }

    
    public RvVirtualStationBuilder setComment(String valueComment) {
        // Newlines become '#', so "line1\nline2" is stored as "line1#line2".
        this.m_valueComment = valueComment.replace("\n", "#");
        return this;
    }

    public RvVirtualStationBuilder setHyperlink(String sHyperlink) {
        this.m_valueHyperlink = sHyperlink;
        return this;
    }  

    public RvVirtualStationBuilder setSize(RvDepthBuffer.ImageSize sizeImage) {
        this.m_sizeImage = sizeImage;
        return this;
    }

    public RvDepthBuffer.ImageSize getSize() {
        return this.m_sizeImage;
    }

    public RvVirtualStationBuilder setZenith(boolean bZenith) {
        this.m_bZenith = bZenith;
        return this;
    }

    public RvDemoManager getDemoMan() {
        return this.m_hDemoMan;
    }

    public ErrorCodes getErrorResult() {
        return this.m_eResult;
    }

    @NotNull
    public static RvVirtualStationBuilder create(@NotNull RvProject project,
            @Nullable Matrices.Mat4d matFrustumToCommon,
            @NotNull LocSourceType locSourceType, 
            @NotNull RvDepthBuffer.ImageSize size,
            @Nullable String sNamePreferred,
            boolean bNameLevel,
            boolean alreadyInStructure)
    {  
        RvAppState as = RvAppState.getCurrent();
        String sUserName = as == null ? "" : as.userName();
        
        RvVirtualStationBuilder vsBuilder = new RvVirtualStationBuilder(matFrustumToCommon,
            sUserName, locSourceType, sNamePreferred, project, bNameLevel, alreadyInStructure);
        vsBuilder.setSize(size);
        return vsBuilder;
    }

    public RvVirtualStationBuilder(
            @Nullable Matrices.Mat4d matFrustumToCommon,                 
            @NotNull String sCreator,
            @NotNull LocSourceType locSourceType, 
            @Nullable String sNamePreferred,
            @NotNull RvProject project, 
            boolean bNameLevel) {

        this(matFrustumToCommon, sCreator, locSourceType, sNamePreferred, project, bNameLevel, false);
    }

    public RvVirtualStationBuilder(
            @Nullable Matrices.Mat4d matFrustumToCommon,                 
            @NotNull String sCreator,
            @NotNull LocSourceType locSourceType, 
            @Nullable String sNamePreferred,
            @NotNull RvProject project, 
            boolean bNameLevel,
            boolean alreadyInStructure) {


        // Fails early with a message if the project has no site structure, because the id and
        // names come from it.
        RvSiteStructure ss = Objects.requireNonNull(
                project.getSiteStructure(), "Null site-structure for virtual station builder");
        this.m_hDemoMan = RvDemoManager.getInstance();

        // The steps below depend on their order. The id must exist before guessName can use it,
        // the parent level before naming, the name before the slice prefix and the directories,
        // and the pack before any path.
        this.m_locator = RvEditableLocator.createIncompletePanoLoc();
        this.m_locator.setProducerName(sCreator);
        this.m_locator.setSourceType(locSourceType);
        this.m_locator.setStationType(StationType.SCAN);

        this.m_projector = new RvVirtualProjector(getMatrixToApply(matFrustumToCommon), project);
        if (this.isVirtual()) {
            this.m_projector.setStationIndex(-1);
        }
        
        // Allocates a fresh locator id from the site structure. Generated names are built from
        // this id.
        setupStructure(ss);

        autoDetectLevel();

        // A station already in the structure keeps its given name with no level prefix or
        // uniqueness step. setupName would otherwise rename it.
        if (alreadyInStructure) {
            setName(sNamePreferred);
        } else {
            setupName(sNamePreferred, bNameLevel);
        }
        
        this.m_locator.getParams().setImageSlicePrefix(this.getName());


        setupPack(project);

        setupPath();

        populateFields();

    }

    public void setupPack(RvProject project) {
        // The pack path is the project's virtual directory for this locator plus IMG. Its parent
        // is used as the station directory that holds the .loc file.
        Path pathRes = this.m_locator.generateVirtualDir(project)
                .resolve("IMG");
        this.m_packDest = new RvPanoResourcePack(this.m_locator, pathRes,false);
    }
    
    private void setupName(String sNamePreferred, boolean bNameLevel) {
        
        // Example: with no preferred name, locator id 7 and bNameLevel true on level "Floor 2",
        // the name becomes "Floor 2 - VIRTUAL_0007". The site structure may then alter it to make
        // it unique among POV names.
        String sName = RvUtil.isNullOrEmpty(sNamePreferred) ? this.guessName() : sNamePreferred;
        
        if(this.getNodeParent() != null) {
            if (bNameLevel) {
                sName = this.getNodeParent().getName() + " - " + sName;
            }

            sName = this.getNodeParent().getRelatedSiteStructure().getUniqueNamePOV(sName);
        }
        setName(sName);

    }
   
    public void setupPath() 
    {
        // Only virtual stations get their locator path here. The .loc file sits next to the IMG
        // folder and is named after the station, with the locator extension ensured. The pack
        // source is then created for that path.
        if (this.isVirtual() && getProjector() != null) {

            String sName = this.getName();

            Path pathLoc = this.getPathDest().getParent().resolve(RvLocator.EXT_LOCATORPLAIN.ensureAppend(sName, true));
            getLocator().setPathLocFile(pathLoc, false);
            getLocator().getPack().getOrCreateSource();

        }
    }
    private Matrices.Mat4d getMatrixToApply(@Nullable Matrices.Mat4d mat)
    {
        // A null matrix means the identity. In the zenith case the matrix is then turned to stand
        // vertical.
        if (mat == null) {
            mat = RvMatrixTransformation.createIdentityMatrix();
        }
        return this.m_bZenith ? 
                RvMatrixTransformation.standVerticalInMotor(mat) :
                mat;
    }   

    private void setupStructure(@NotNull RvSiteStructure siteStructure) {
        getLocator().setId(siteStructure.getNewLocatorID());
    }
    
    @NotNull
    public List<Path> getAllSiteNodesPathFlatList() {
        List<RvSiteStructureNode> siteNodes = getSiteNodeFlatList();
        List<Path> allSiteNodesPathFlatList = new ArrayList<>();

        for (RvSiteStructureNode ssnode : siteNodes) {
            Path pathRel = ssnode.pathRelatedToRootNode();
            // Nodes whose path relative to the root is null or empty are left out, so the list may
            // be shorter than the node list.
            if (!RvUtil.isNullOrEmpty(pathRel)) {
                allSiteNodesPathFlatList.add(pathRel);
            }
        }
        return allSiteNodesPathFlatList;
    }
    
    @NotNull
    public List<RvSiteStructureNode> getSiteNodeFlatList() {

        RvSiteStructure siteStructure = this.m_projector.getRelatedProject().getSiteStructure();
        List<RvSiteStructureNode> list;

        // With no site structure the result is an empty, modifiable list rather than null.
        if (siteStructure != null) {

            list = siteStructure.operationalRoot().allSiteNodesFlatList(false);
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    public void setRunning(int iRunning) {
        this.m_iRunning.set(iRunning);
    }
  
    private RvDepthBuffer.ImageSize getSelectedSize() {
        return this.m_sizeImage;
    }

    public CompletableFuture<RvProjector.ProjectionResult> calculate() {
        // Marks the calculation as running before the async task starts. calcDone resets the state
        // to 0 whether the task succeeded or not.
        setRunning(1);
        return CompletableFuture.supplyAsync(this::calculateNow) 
            .exceptionally(t -> {
                return null;
            })
            .thenApplyAsync(this::calcDone);  
    }
    
    public RvProjector.ProjectionResult calculateNow() {
        // Creates a progress notification titled with the station name and starting at 0, for
        // callers that do not supply one.
        IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif("",
                RvTranslation.getString("RvDemoManager.calculatingVirtualStation", this.getName()),
                0f);
        return calculateNow(notif);
    }

    @NotNull
    public RvProjector.ProjectionResult calculateNow(IRvNotifProgress notif) {
        // The projection itself is done by the demolition manager, using this builder's projector
        // and size.
        return getDemoMan().createVirtualStationHere(
                this.getProjector(),
                this.getSize(), notif);
    }

    private RvProjector.ProjectionResult calcDone(RvProjector.ProjectionResult passMeOn) {
        setRunning(0);
        return passMeOn;
    }
    
    private void populateFields()
    {
        String sName = this.getName();
        // Sets the name and points the locator file at the station directory without creating
        // folders, since bCreateToo is false.
        makeDirs(false, sName);

        if (this.m_sizeImage == null) {
            this.m_sizeImage = RvDepthBuffer.ImageSize.defaultDim;
        }
    }
    
    private String guessName() {
        // Example: locator id 42 gives "VIRTUAL_0042".
        return String.format(
                "%s_%04d", 
                "VIRTUAL",
                this.getLocatorID());
    }
    
    public static boolean hasCorrectAspectRatio(BufferedImage buff) 
    {
        // Accepts only width exactly twice the height. For example, 4096x2048 passes, while
        // 4096x2000 fails the remainder test and 6144x2048 gives a quotient of 3.
        if (buff == null || buff.getWidth() % buff.getHeight() != 0 || buff.getWidth() / buff.getHeight() != 2) {
            return false;
        }
        return true;
    }

    public CompletableFuture<Void> saveStation(
            @NotNull RvProjector.ProjectionResult result,
            @Nullable File fileSourceImg,
            @NotNull RvSiteStructureNode nodeParent, boolean bValid,
            @NotNull IRvNotifProgress notif) {
         

        // An invalid result cancels the demolition manager's work and clears the run state. This
        // also makes a writeImages loop that is still running stop at its next check.
        if (!bValid) {
            if (this.getDemoMan() != null) {
                this.getDemoMan().abort();
            }
            if (this.m_iRunning.get() != 0) {
                this.m_iRunning.set(0);
            }
        } else
        {
            if (nodeParent != null) {
     
                // A running calculation (1) or save (2) blocks a new save, and null is returned
                // instead of a future.
                if (this.m_iRunning.get() > 0) {
                    notif.addError("Error: A task is already running.");
                    return null;
                }
                // Sets the state to 2 before the async work starts, so a second call made in the
                // meantime is rejected by the check above.
                setRunning(2);
                return this.saveStation(result, fileSourceImg, nodeParent, this::locatorDone, notif);
            } else {
                Rvlog.logger.error("Missing parent node to create station for.");
            }
        }
        return null;
    }
    
  
    public CompletableFuture<Void> saveStation(
            @NotNull RvProjector.ProjectionResult result,
            @Nullable File fileSourceImg, 
            @NotNull RvSiteStructureNode nodeParent, 
            @NotNull Consumer<Boolean> runAfterComplete, 
            @NotNull IRvNotifProgress notif) {

        // Stores the parent before the async task, because createVirtualLocator reads it through
        // getNodeParent.
        this.setNodeParent(Objects.requireNonNull(nodeParent));
        return CompletableFuture.supplyAsync(() -> 
                this.createVirtualLocator(result, fileSourceImg, notif))
                .exceptionally(t -> {
                    notif.addError("Error during createLocator:\n" + Rvlog.toString(t));
                    return false;
                })
                .thenAcceptAsync(runAfterComplete);  
    }
    
    /**
     * Completion callback for the asynchronous save: clears the run state and records SUCCESS or
     * UNPREPARED for getErrorResult.
     */
    private void locatorDone(boolean bSucceeded) {
        setRunning(0);
        
        if (!bSucceeded) {
            this.m_eResult = ErrorCodes.UNPREPARED; 
        } else {
            this.m_eResult = ErrorCodes.SUCCESS;
        }
    }
    
    public boolean createVirtualLocator(@NotNull RvProjector.ProjectionResult result, @NotNull IRvNotifProgress notif) {
        return createVirtualLocator(result, null,  notif);
    }

    public boolean createVirtualLocator(@NotNull RvProjector.ProjectionResult result,
            @Nullable File fileSourceImg, 
            @NotNull IRvNotifProgress notif) 
    {
        return createVirtualLocator(result, fileSourceImg, notif, true);
    }
        
    /**
     * Write and register the locator synchronously. Both checks happen before any file is touched,
     * and the uniqueness check is skipped when the locator is not going to be added to the
     * structure.
     */
    public boolean createVirtualLocator(@NotNull RvProjector.ProjectionResult result, 
            @Nullable File fileSourceImg, 
            @NotNull IRvNotifProgress notif,
            boolean addToStructure) 
    {
            
        if (this.getNodeParent() == null) {
            notif.addError("Parent node has not been set!");
            return false;
        }
        if (addToStructure && !isNameUnique(notif)) {
            return false;
        }
         
        // Must be 2 for writeImages to keep going. The finally block resets it to 0 on every exit
        // path, including exceptions.
        setRunning(2);
        try {
            if (!writeLocator(result, fileSourceImg, notif)) {
                return false;
            }

            // Registration happens only after the files are written successfully. With
            // addToStructure false, a successful write alone counts as success.
            return addToStructure ? addVirtualLocToSite(this.getNodeParent(),notif) : true; 
        } finally {
            setRunning(0);
        }

    }
     

    protected boolean isNameUnique(IRvNotifProgress notif) {

        // Asks the parent's site structure whether the current name may still be used. If not, the
        // user gets a warning instead of an error and nothing is written.
        if (!this.getNodeParent().getRelatedSiteStructure().canAddLocatorName(this.getName())) {
            notif.addWarning("The station name \"" + this.getName() + "\" already exists "
                    + "in the site structure. Please rename/delete the existing/new virtual station and try again.");

            return false;
        }
        return true;
    }          
     
    private boolean addVirtualLocToSite(RvSiteStructureNode nodeParent, @NotNull IRvNotifProgress notif) 
    {    
        if (nodeParent == null) {
            notif.addError("Error: Site Parent Node required to add POV:" + getlocatorFilePath());
            return false;
        }
        try {
            RvSiteStructure siteStructure = nodeParent.getRelatedSiteStructure();

            RvEditableLocator locator = getLocator();
            if (locator == null) {
                return false;
            }

            // The locator is added under the chosen parent first. It is then recorded in the
            // project's database when one exists, and every 3D view redraws its stations.
            siteStructure.addLocatorNew(locator,
                    nodeParent, true,
                    notif);

            RvDE concernedDE = siteStructure.getProject() != null ?
                    siteStructure.getProject().getDE() : null;

            if (concernedDE != null
                    && concernedDE.databaseManager() != null) {
                concernedDE.databaseManager().addVirtualLocatorToDB(locator);
            }

            RvAppState as = RvAppState.getCurrent();
            if (as != null) {
                as.getPanelsForType(RvAppState.FrameType.VIEW3D).forEach((p) -> {
                    p.updateStationDisplay();
                });
            }
            return true;                            
            
        }
        catch (Exception e) {
            // Any failure while registering is reported through the notification, and the method
            // returns false.
            notif.fail(Rvlog.toString(e));
        }
        return false;

    }
    
    public boolean writeLocator(@NotNull RvProjector.ProjectionResult result,
            @Nullable File fileSourceImg, 
            @NotNull IRvNotifProgress notif) 
    {
         
        notif.setTitle(RvTranslation.getString("RvLocatorDemolitionInfo.savingImages", this.getName()));
      
        try {

            // The task only carries the notification, so the panoramic converter can report
            // progress through it.
            RvTask task = new RvTask();
            task.setNotif(notif);

            String filename = RvLocator.EXT_LOCATORPLAIN.ensureAppend(getName(), true);


            // Empties or creates the IMG folder and resets the locator path. If the folder cannot
            // be prepared, nothing is written.
            if (!makeDirs(true, getName())) {
                return false;
            }

            boolean bSuccess = false;

            switch (this.getSourceType()) {
                
                // UHD stations are built by converting the given panoramic image file, which
                // becomes the locator's hyperlink. No projection images or plain loc file are
                // written here.
                case UHD:
                    if (fileSourceImg == null) {
                        notif.addError("A UHD locater requires the source image file to be spliced!");
                        return false;
                    }
                    RvLocator loc = this.getLocator();
                    loc.setProducerName(this.getUserName());
                    loc.setHyperlink(new HyperPath(fileSourceImg));
                    bSuccess = PanoConverter.convertPANORAMICImage(loc, task) != null;
                    break;

                // POI stations need only the loc file. No images are written, and the image
                // parameters are skipped in createStationLocatorFile.
                case POI:
                    bSuccess = createStationLocatorFile(notif, filename);
                    break;

                default:
                    // Other types write the images first, because createStationLocatorFile needs
                    // the block count that writeImages computes.
                    bSuccess = writeImages(result, notif);
                    if (bSuccess) {
                        bSuccess = createStationLocatorFile(notif, filename);
                    }
                    break;
            }

            if (!bSuccess) {
                // On failure the whole destination folder is removed, so a partly written station
                // does not stay on disk.
                if (!RvUtilFile.deleteDirNotSymLinks(this.getPathDest(), true)) {
                    notif.fail("Failed to delete locator folder at " + getPathDest());
                }
                return false;
            }
        } catch (Exception ex) {
            notif.fail(Rvlog.toString(ex));
            return false;
        }
        notif.accept(100f, RvTranslation.getString("RvLocatorDemolitionInfo.done"));

        return true;
    }

    private boolean createStationLocatorFile(@NotNull IRvNotifProgress notif, String filename) {

        notif.accept(98f, RvTranslation.getString("RvLocatorDemolitionInfo.finalizing"));

        // The output matrix is computed for the currently active site structure's project, not
        // necessarily the project passed to the constructor.
        RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();

        IRvProject project = siteStructure.getProject();

        Matrices.Mat4d matFrustum2DataMotor = getMatrixForOutput(project, false);
        // A UHD locator is rejected at this point, after the matrix has been computed. Such
        // locators are written by the converter instead.
        if (this.getSourceType() == LocSourceType.UHD) {
            notif.addError("Creating a SCAN loc file from a UHD locator!");
            return false;
        }
        RvLocator loc = this.getLocator();
        loc.setTransformationMatrices(matFrustum2DataMotor);

        if (this.getSourceType() != LocSourceType.POI) {
            PanoLocParams params = loc.getParams();
            Dimension dims = new Dimension(m_sizeImage.getWidth(), m_sizeImage.getHeight());
            params.setDimsOrig(dims);
            params.setDims(dims);
            // Example: with 4 blocks of 512 rows, the image is 4096x2048 and is split into 8
            // longitude subdivisions.
            params.setNbSubdivLong(this.m_iNumBlocks * 2);
            params.setImageMargin(0);
            // Down to minus half pi, so the latitude range covers the full sphere down to the
            // nadir.
            params.setLimitLattitude(-Math.PI / 2);
            params.setPixelType(1);
            params.setImageBlockMode("FROM RAM");

        }
        
        loc.setIsCalibrated(false);
        loc.set_BWINTENSITY_MIN(0);
        loc.set_BWINTENSITY_MED(1);
        loc.set_BWINTENSITY_MAX(255);
        loc.setComments(this.m_valueComment);
        loc.setHyperlink(new HyperPath(this.m_valueHyperlink, Path.class));
        loc.setCreatorId(0);
        loc.setDateCreation(new Date());
        loc.setInFileName(filename);
        loc.getMetadataSet().addMetadata("Georef", "FINAL");

        // Writes the .loc file with every value set above. Its boolean result is the method's
        // result.
        return loc.writeFile( false);
    }
    

    public String getUserName() {
        return RvLocator.getCreatorName(this.getLocator());
    }

    private Matrices.Mat4d getMatrixForOutput(IRvProject project, boolean bRealOut) 
    {
        Matrices.Mat4d matFrustumToCommon = this.getProjector().getMatFrustumToCommon();
        // bRealOut is false for the loc file written by this class.
        return RvLocatorHelper.getMatrixForOutput(project, matFrustumToCommon, bRealOut);
    }
    
    public boolean makeDirs(boolean bCreateToo, String nameStation) {
        setName(nameStation);
        Path m_pathImgDir = this.getPathDest();
        Path m_pathStationDir = m_pathImgDir.getParent();
         
        // The station directory is the parent of the IMG folder, so for name "S1" the locator file
        // is <station dir>/S1.loc.
        this.setlocatorFilePath(Paths.get(m_pathStationDir.toString(), nameStation + ".loc"));

        // Only when bCreateToo is true is the IMG folder created or emptied. On failure the error
        // is logged and shown to the user in a modal dialog.
        if (bCreateToo && !RvUtilFile.ensureEmptyDirectory(m_pathImgDir, false)) {
            String mess = String.format("Could not create directory: %s", m_pathImgDir);

            Rvlog.logger.error("ensureEmptyDirectory: " + mess);
            JOptionPane.showMessageDialog(null, mess);

            return false;
        }

        return true;
    }

    
    @Nullable
    public Path getPathDest() {
        return this.m_packDest.getPath();
    }
    
    @Nullable
    public RvPanoResourcePack getLocatorPack() {
        return this.m_locator.getOrCreatePack();
    }

    public boolean writeImages(@NotNull RvProjector.ProjectionResult result, @NotNull IRvNotifProgress notif) {

        int hTheo = this.m_sizeImage.getHeight();

        // The height is rounded to whole 512-pixel blocks. For example, 1800 gives 3.52, which
        // rounds to 4 blocks, so the output is 2048 high and 4096 wide (2:1).
        m_iNumBlocks = Math.round(hTheo/512f);
        int hDest = 512*m_iNumBlocks;
        
        int wDest = 2 * hDest;
         
        BufferedImage rgbBuffer = null;
        BufferedImage db = result.depth();
        
        ImageFileExt extDepth = ImageFileExt.PNG;
        ImageFileExt extPhoto = ImageFileExt.JPG;
        try {

            rgbBuffer = result.irgb();
            if (rgbBuffer == null) {
                return false;
            }
            
            // One smooth resize, done once, feeds every colour and black-and-white image below, so
            // they all share the same dimensions.
            BufferedImage resizedImage = RvUtilImage.getResizedImageSmooth(rgbBuffer, wDest, hDest);

            boolean bCache = false;
            RvPanoResourcePack packPano = this.getLocatorPack();
            AtomicInteger prog = new AtomicInteger(1);
            // progress is reported as a percentage of 13 images
            float totalImages = 0.13f;
            
            packPano.saveImage(LocImageType.HIGH_RES_COLOR, resizedImage, extPhoto, bCache);
            notif.accept(prog.incrementAndGet()/totalImages, "Image " + prog );
            // After each save, a run state other than 2 means the save was cancelled elsewhere,
            // and the method returns false without writing more.
            if (m_iRunning.get() != 2) {
                return false;
            }
            packPano.saveImage(LocImageType.Z_RES_COLOR, resizedImage, extPhoto, bCache);
            notif.accept(prog.incrementAndGet()/totalImages, "Image " + prog );
            if (m_iRunning.get() != 2) {
                return false;
            }

            // Non-virtual sources stop after the two colour images and count as success. Depth,
            // black-and-white and mask images are written only for virtual stations.
            if (!this.isVirtual()) { 
                return true;
            }
            
            db = result.depth();
            // Depth images are written only when the projection produced a depth buffer. Without
            // one, the method goes straight to the black-and-white images.
            if (db != null) {
                packPano.saveImage(LocImageType.HIGH_RES_DEPTH, db, extDepth, bCache);
                notif.accept(prog.incrementAndGet()/totalImages, "Image " + prog );
                if (m_iRunning.get() != 2) {
                    return false;
                }
                packPano.saveImage(LocImageType.Z_RES_DEPTH, db, extDepth, bCache);
                notif.accept(prog.incrementAndGet()/totalImages, "Image " + prog );
                if (m_iRunning.get() != 2) {
                    return false;
                }
                packPano.saveImage(LocImageType.Z2_RES_DEPTH, db, extDepth, bCache);
                notif.accept(prog.incrementAndGet()/totalImages, "Image " + prog );
                if (m_iRunning.get() != 2) {
                    return false;
                }
            }
            packPano.saveImage(LocImageType.HIGH_RES_BW, resizedImage, extPhoto, bCache);
            notif.accept(prog.incrementAndGet()/totalImages, "Image " + prog );
            if (m_iRunning.get() != 2) {
                return false;
            }
            packPano.saveImage(LocImageType.Z_RES_BW, resizedImage, extPhoto, bCache);
            notif.accept(prog.incrementAndGet()/totalImages, "Image " + prog );
            if (m_iRunning.get() != 2) {
                return false;
            }

            RvDepthBufferPano dbPano = RvDepthBufferPano.create(db, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
            // The mask step continues the same progress counter and scale and receives the shared
            // run state, so it reports into the same bar and can see a cancellation.
            packPano.generateMaskImages(notif, resizedImage, dbPano, extPhoto, prog, totalImages, m_iRunning, bCache);     
            

 
            return true;

        } catch (IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }

        return false;  

    }

    public static boolean deleteOrHideItem(@Nullable RvDEItem item, boolean bDelete) {
        if (item == null) {
            return false;
        }
        RvAppState as = RvAppState.getCurrent();
        // Deletion is forced only when deletion was asked for and an app state exists. Otherwise
        // the item is hidden instead of deleted.
        if (bDelete && as != null) {
            as.deleteItemForced(item);
        } else {
            item.setDrawnAll(false, true);
        }
        return true;
    }
 
    
    
   
    public void updateMatrix(Matrices.Mat4d newMat) 
    {
        // The new matrix is stored as given, with no identity default and no zenith adjustment,
        // unlike the matrix set in the constructor.
        this.m_projector.setMatFrustumToCommon(newMat);
    }

   
    
}
