package unnamed;

import io.project.IRvProject;
import rv3D.Nullable;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

/** A project seen through its coordinate frame: converts points and directions between frames. */
public interface ProjectInfo2 extends IRvProject {

    /** The site structure of the project as a conflict checker; else the application's. */
    default ConflictChecker getConflictChecker() {
        return getSiteStructure() instanceof ConflictChecker c ? c : SessionContext.getConflictChecker();
    }

    /** Project data to world (common) coordinates; unchanged without a project. */
    static Point3d pointToWorld(Point3d p, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(p, project);
    }

    static Vector3d vectorToWorld(Vector3d v, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(v, project);
    }

    /** World (common) to project data coordinates; unchanged without a project. */
    static Point3d pointToLocal(Point3d p, @Nullable ProjectInfo2 project) {
        return IRvProject.common2Data(p, project);
    }

    static Vector3d vectorToLocal(Vector3d v, @Nullable ProjectInfo2 project) {
        return IRvProject.common2Data(v, project);
    }

    // The conversions below, down to toRelative, take project data to world (common) coordinates, except
    // fromDisplay and toRelative (world to data); all leave a value unchanged without a project.

    static Point3d transformPoint(Point3f p, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(p, project);
    }

    static Point3d transformPoint(Point3d p, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(p, project);
    }

    static Point3d convertPoint(Point3f p, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(p, project);
    }

    static Point3d convertPoint(Point3d p, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(p, project);
    }

    static Vector3d transformAxis(Vector3f v, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(v, project);
    }

    static Point3d toDisplay(Point3f p, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(p, project);
    }

    static Point3d fromDisplay(Point3d p, @Nullable ProjectInfo2 project) {
        return IRvProject.common2Data(p, project);
    }

    static Point3d projectPoint32(Point3f p, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(p, project);
    }

    static Point3d projectPoint(Point3d p, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(p, project);
    }

    static Vector3d projectAxis(Vector3f v, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(v, project);
    }

    static Point3d transform(double x, double y, double z, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(x, y, z, project);
    }

    static Vector3d transform(Vector3d v, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(v, project);
    }

    static Point3d toRelative(Point3d p, @Nullable ProjectInfo2 project) {
        return IRvProject.common2Data(p, project);
    }

    /**
     * The vector given in the real axes of the current coordinate system, in project data (see
     * {@link IRvProject#fromSystemRealToProjectData}); the frame stands for that system.
     */
    static Vector3d resolve(Vector3d v, DefaultItem frame, @Nullable IRvProject project) {
        return IRvProject.fromSystemRealToProjectData(v, null, project);
    }

    /** The point of project data in the real axes of the current coordinate system (see {@link IRvProject#fromProjectDataToDestReal}). */
    static Point3d convert(Point3d p, @Nullable IRvProject project) {
        return IRvProject.fromProjectDataToDestReal(p, project, null);
    }

    static Vector3d convert(Vector3d v, @Nullable IRvProject project) {
        return IRvProject.fromProjectDataToDestReal(v, project, null);
    }

    /** The same; the frame stands for the current coordinate system. */
    static Point3d convert(Point3d p, @Nullable IRvProject project, DefaultItem frame) {
        return convert(p, project);
    }

    static Vector3d convert(Vector3d v, @Nullable IRvProject project, DefaultItem frame) {
        return convert(v, project);
    }

    /** The matrix from project data to common coordinates (see {@link #getMatDataToCommon}). */
    default tuples.Matrices.Mat4d getMatrix(boolean realSystem) {
        return getMatDataToCommon(realSystem);
    }

    default tuples.Matrices.Mat4d asMatrix(boolean realSystem) {
        return getMatDataToCommon(realSystem);
    }

    /** The data point of the given coordinates in native coordinates (see {@link #getDataToNatif}). */
    default Point3d toLocal(double x, double y, double z, boolean realSystem) {
        return getDataToNatif(x, y, z, realSystem);
    }

    /** The data point in common coordinates (see {@link #data2Common(Point3d)}). */
    default Point3d toLocal(Point3d p) {
        return data2Common(p);
    }

    /** Where the project is kept: its folder, as text (empty without one). */
    default String getRepository() {
        return getPath() == null ? "" : getPath().toString();
    }

    /** The folder a file chooser of the project starts in: the project folder. */
    default java.nio.file.Path getDefaultPath() {
        return getPath();
    }

    /** The group of the project's default document (see {@link ProjectDocument#getCache()}), null without one. */
    default Cache getCache() {
        ProjectDocument document = getCatalog().getDefaultDocument();
        return document == null ? null : document.getCache();
    }

    /** The catalog of the project's documents: the catalog opened for it (see DocumentCatalog.instance). */
    default DocumentCatalog getCatalog() {
        return DocumentCatalog.instance();
    }

    /** Reads the project's settings (its access configuration file) again. */
    default void reloadSettings() {
        util.config.RvProjectAccessConfiguration cfg = getAccessConfig();
        if (cfg != null) {
            cfg.load(false);
        }
    }

    /** The level holding the project's point map; a plain project has none (see {@link Project2#getLevel}). */
    default Level2 getLevel() {
        return null;
    }

    /** Whether the project takes part in the views' picks: once its data are loaded. */
    default boolean isActive() {
        return isLoaded();
    }

    /** The manager of the project's cache (its octree scene and levels), null without a cache. */
    default CacheManager getCacheManager() {
        Cache cache = getCache();
        return cache == null ? null : cache.getManager();
    }

    /** The key part that tells files and entries of this project apart: its identifier, made when missing if asked. */
    default String getSuffix(boolean createIfNull) {
        return getProjectID(createIfNull);
    }

    /** The first device of the application that belongs to this project; null if none does. */
    default Element2 getPrimaryDevice() {
        for (Element2 device : SessionContext.getDevices(false)) {
            if (device.getProjectInfo() == this) {
                return device;
            }
        }
        return null;
    }

    /** The device offered when the project has none of its own: the first of the application's; null if there is none. */
    default Element2 getFallbackDevice() {
        Element2[] devices = SessionContext.getDevices(true);
        return devices.length > 0 ? devices[0] : null;
    }

    /** The active group of the project's data, or its default group when told and none is active; null without data. */
    default app.deitem.RvDEItemGroup getModel(boolean orDefault) {
        app.de.RvDE de = getDE();
        return de == null ? null : de.getActiveGroup(orDefault);
    }

    /** The point map of the project: the map loaded for its level, null before one is (as Project2.getPointMap). */
    default MapFile getMapFile() {
        Level2 level = getLevel();
        return level == null ? null : level.getLoadedMap();
    }

    /** The project as a report names it: its description, with its folder when asked. */
    default String describe(boolean withPath) {
        String text = getDescription() == null ? "" : getDescription();
        return withPath ? text + " (" + getRepository() + ")" : text;
    }
}
