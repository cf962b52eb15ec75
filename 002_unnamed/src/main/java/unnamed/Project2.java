package unnamed;

import app.project.RvProject;
import java.nio.file.Path;
import rv3D.Nullable;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

/** The project of package unnamed: an RvProject seen through its coordinate frame. */
public class Project2 extends RvProject implements Config3, LoadContext {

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
    public void openItem(Item3 item, BaseViewPanel view, boolean newView, boolean log) {
        openItemIn(item, view != null ? view : getActiveView(), null);
    }

    /** Shows the item in the view: makes it visible and repaints the view. */
    public void openItemIn(Item3 item, BaseViewPanel view, Object options) {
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
	public Catalog2 getLayerManager() {
		return Catalog2.instance();
	}
}
