package unnamed;

import app.project.RvProject;
import java.nio.file.Path;
import rv3D.Nullable;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

/** The project of package unnamed: an RvProject seen through its coordinate frame. */
public class Project2 extends RvProject implements ProjectCoordinates, LoadContext {

    public Project2(@Nullable String name, Path rootPath, boolean readConfig) {
        super(name, rootPath, readConfig);
    }

    /** Loop switches of the callers; none are set. */
    public static int[] loadFlags() {
        return null;
    }

    /** The project identifier (see {@link #getProjectID()}). */
    public String getId() {
        return getProjectID();
    }

    /** The project folder, as text. */
    public String getDirectory() {
        return getPath().toString();
    }

    /** The folder an import starts browsing in: the project folder. */
    public Path getDefaultImportDirectory() {
        return getPath();
    }

    /** Where the outputs of the project go (see {@link AppPaths#getOutputPath}). */
    public Path getOutputDir() {
        return AppPaths.getInstance().getOutputPath(this);
    }

    /** Removes the transient data of the project. */
    public void clearData() {
        removeAllTransientData();
    }

    /** The matrix from project data to common (world) coordinates, in the real system or not. */
    public Mat4d getTransform(boolean realSystem) {
        return getMatDataToCommon(realSystem);
    }

    public Mat4d getViewTransform(boolean realSystem) {
        return getMatDataToCommon(realSystem);
    }

    /** Moves the point, in place, from project data to common coordinates. */
    public void transformPoint(Point3d p, boolean realSystem) {
        Mat4d m = getMatDataToCommon(realSystem);
        if (m != null) m.transform(p);
    }

    /** The point of the given coordinates in project data coordinates, read as common coordinates or as data already. */
    public Point3d toPoint(double x, double y, double z, boolean common) {
        Point3d p = new Point3d(x, y, z);
        return common ? ProjectInfo2.pointToLocal(p, this) : p;
    }

    /** The view panel that has the focus in the application state of the project; null when the focus is elsewhere. */
    public BaseViewPanel getActiveView() {
        view.gen.RvPanel panel = getAppState() == null ? null : getAppState().activePanel();
        return panel instanceof BaseViewPanel ? (BaseViewPanel) panel : null;
    }

    private Level2 level;

    /** The level holding the project's point map; null until one is set. */
    @Override
    public Level2 getLevel() {
        return level;
    }

    public void setLevel(Level2 level) {
        this.level = level;
    }

    /** The frame of the application the project is open in; null when there is no application state. */
    public javax.swing.JFrame getMainFrame() {
        return getAppState() == null ? null : getAppState().getApplicationFrame();
    }

    /** Opens the item: shows it in the view given, else in the active view (see {@link #openItemIn}); the flags are not read here. */
    public void openItem(ProjectItem item, BaseViewPanel view, boolean newView, boolean log) {
        openItemIn(item, view != null ? view : getActiveView(), null);
    }

    /** Shows the item in the view: makes it visible and repaints the view. */
    public void openItemIn(ProjectItem item, BaseViewPanel view, Object options) {
        if (item == null) return;
        item.setVisibility(true, true);
        if (view != null) view.repaintView();
    }

    /** The point map of the project: the map of its level, null before one is loaded. */
    public MapFile getPointMap() {
        Level2 level = getLevel();
        return level == null ? null : level.getLoadedMap();
    }

	/** The catalog holding the project's documents: the current one, that of the project opened last. */
	public DocumentCatalog getLayerManager() {
		return DocumentCatalog.instance();
	}

	/** The point cloud of the project's main campaign; null without one. */
	public ProjectCloudModel getModel() {
		octree.RvPointCloudOctree octree = getMainCampaignOctree();
		return octree == null ? null : new ProjectCloudModel(octree);
	}

	// The hooks of RvProject under the names the project classes of package unnamed override (see InstallableApp):
	// each base method does what RvProject does, and RvProject's hook calls the overridable one.

	/** Whether the site structure of the project is crypted (see {@link RvProject#isCrypted()}). */
	public boolean checkInstalled() {
		return super.isCrypted();
	}

	@Override
	public boolean isCrypted() {
		return checkInstalled();
	}

	/** The stream of a project file, decrypted when the project is crypted. */
	public java.io.InputStream wrapStream(java.io.InputStream stream) throws CryptoException {
		try {
			return super.translateStream(stream);
		} catch (io.files.RvCryptoException e) {
			throw new CryptoException(e.getMessage(), e);
		}
	}

	@Override
	public java.io.InputStream translateStream(java.io.InputStream stream) throws io.files.RvCryptoException {
		try {
			return wrapStream(stream);
		} catch (CryptoException e) {
			throw new io.files.RvCryptoException(e.getMessage(), e);
		}
	}

	/** The folder the project is being published to; null outside a publication. */
	public Path getTempPath() {
		return super.getPublicationPath();
	}

	@Override
	public Path getPublicationPath() {
		return getTempPath();
	}

	/** The text with the launch variables (&lt;name&gt;) replaced by their values. */
	public String replaceTokens(String text) {
		return super.solveVariablesFromLaunch(text);
	}

	@Override
	public String solveVariablesFromLaunch(String text) {
		return replaceTokens(text);
	}

	/** The value of the named field, as text. */
	public String resolveKey(String fieldName) {
		return super.invokeGetter(fieldName);
	}

	@Override
	public String invokeGetter(String fieldName) {
		return resolveKey(fieldName);
	}

	/** Sets the named field from its text. */
	public void setProperty(String fieldName, String value) {
		super.invokeSetter(fieldName, value);
	}

	@Override
	public void invokeSetter(String fieldName, String value) {
		setProperty(fieldName, value);
	}

	/** Writes the launch file of the project. */
	public boolean validate() {
		return super.saveLaunchFile();
	}

	@Override
	public boolean saveLaunchFile() {
		return validate();
	}

	/** Writes the project (its launch file). */
	public boolean checkMyp() {
		return super.writeProject();
	}

	@Override
	public boolean writeProject() {
		return checkMyp();
	}

	/** Removes the transient data of the project. */
	public void releaseAll() {
		super.removeAllTransientData();
	}

	@Override
	public void removeAllTransientData() {
		releaseAll();
	}

	/** Writes the transient data of the project. */
	public void onRefresh() {
		super.writeTransientData();
	}

	@Override
	public void writeTransientData() {
		onRefresh();
	}

	/** How the project can be edited (see {@link RvProject#getEditable()}). */
	public EditMode getAccessMode() {
		properties.IProperty.EditableState state = super.getEditable();
		return state == null ? null : EditMode.valueOf(state.name());
	}

	@Override
	public properties.IProperty.EditableState getEditable() {
		EditMode mode = getAccessMode();
		return mode == null ? null : mode == EditMode.TRANSLATE ? properties.IProperty.EditableState.ENABLED : properties.IProperty.EditableState.valueOf(mode.name());
	}

	/** Loads the parts of the project asked for (see {@link RvProject#hydrate}); the task is not followed here. */
	public void prepareLaunch(boolean siteStructure, boolean sioc, boolean de, @Nullable Task task, int progression) {
		super.hydrate(siteStructure, sioc, de, null, progression);
	}

	/** Publishes the project to the folder (see {@link RvProject#publish}); the task is not followed here. */
	public boolean install(Task task, Path outputPath) {
		return super.publish(new tasks.RvTask(), outputPath);
	}

	/** Applies the configuration to the project; false: a plain project takes none. */
	public boolean attachConfig(AppPaths config) throws LicenseException {
		return false;
	}

	/** Completes the import of transient content; nothing for a plain project (as RvProject). */
	protected void applyMetadata(ExportSettings editable, ProjectDocument content) {
	}

	/** Readies the import of the entry's file into the document; nothing for a plain project (as RvProject). */
	protected void prepareLoad(ExportSettings entry, ProjectDocument document) {
	}

	/**
	 * Loads the entry's file into the document's group under the entry's system group (see
	 * {@link RvProject#loadTransientData}); the task is not followed here.
	 */
	public boolean loadData(ExportSettings entry, ProjectDocument document, Task task, double progressIncr, boolean updateOnTheFly) {
		app.de.RvTransientData data = new app.de.RvTransientData(entry.getPath(),
				util.RvSystemDef.SystemGroup.valueOf(entry.getElementType().name()));
		return loadTransientData(data, document.getCache(), null, progressIncr, updateOnTheFly);
	}

	/** The root of the project's tree: the project with the default document of its catalog. */
	public ProjectNode getRoot() {
		DocumentCatalog catalog = getLayerManager();
		return new ProjectNode(this, catalog != null ? catalog.getDefaultDocument() : null);
	}

	/** Loads the group structure of the project, if not yet loaded. */
	public void prepare() {
		getGroupStructure();
	}

	/** Loads the site structure of the project, if not yet loaded. */
	public void checkState() {
		getSiteStructure();
	}

	/** The first frame (device) of the application that belongs to this project; null if none does. */
	public Element2 getSelectedFrame() {
		for (Element2 device : SessionContext.getDevices(false)) {
			if (device.getProjectInfo() == this) {
				return device;
			}
		}
		return null;
	}

	/**
	 * The point of project data in the real axes of the current coordinate system (see
	 * {@link #getDataToDestReal}); the frame stands for that system.
	 */
	public Point3d resolvePoint(double x, double y, double z, DefaultItem frame) {
		return getDataToDestReal(x, y, z, app.appstate.RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());
	}

	/** The project's site structure as the checker that finds its items by id (as ProjectInfo2.getConflictChecker). */
	public ConflictChecker getChecker() {
		return getSiteStructure() instanceof ConflictChecker c ? c : SessionContext.getConflictChecker();
	}

    /** Turns the camera of the active view to the element before it is shown (as 001 RvAppState.locateToBasicClosestStation readies the view). */
    public void prepare(ConfigEvent element) {
        BaseViewPanel view = getActiveView();
        if (element != null && view != null) view.focusOn(element, null, false, CameraFocusMode.LOOKAT);
    }

    /** Shows the items of the document in the view (see {@link #openItemIn(ProjectItem, BaseViewPanel, Object)}). */
    public void openItemIn(ProjectDocument document, BaseViewPanel view, Object options) {
        if (document == null) return;
        for (ProjectItem item : document.getItems()) openItemIn(item, view, options);
    }

	/** Writes the HTML page of the project (see {@link RvProject#createHTML()}): an action of the project's property menu. */
	public void collapse() {
		createHTML();
	}
}
