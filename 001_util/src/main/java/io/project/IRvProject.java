/*
 * Defines a project over a site structure, group structure, acquisition campaigns and a set of
 * coordinate systems, with default logic built on top of its abstract accessors. Most of that
 * logic converts coordinates. A point or vector goes from the project's data frame to the common
 * frame (getMatDataToCommon), then into a destination system's inner frame (getCommonToInner), and
 * finally from motor to real axes through RvTransformations; the reverse path runs real to motor,
 * inner to common, common to data. The static helpers accept a null project and treat it as
 * identity, and they replace a null coordinate system with a copy of the current selection's
 * system. The other defaults save and delete site structure files with backups, check access
 * against the configured user, and merge the tree tables of several projects.
 */
package io.project;

import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvTransientDataManager;
import app.group.RvGroupStructure;
import app.project.ForbiddenProjectError;
import app.project.IRvSiteProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import campaign.RvAcquisitionCampaign;

import io.files.RvCryptoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import notifications.IRvNotification;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvMutable;
import util.RvUtilFile;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.IRvCoordinateSystem.Basis;
import util.geom.IRvCoordinateSystem.CoordinateSystemType;
import util.geom.RvMatrixTransformation;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

public interface IRvProject {
    /**
     * Interface fields are implicitly static final, so this mutable flag is shared by every
     * project in the process. getMainCampaignOctree sets it on the first missing campaign, and
     * nothing here clears it, so later "No octree loaded" warnings from any project are
     * suppressed.
     */
    RvMutable.Boolean s_warnedOnMissingOctree = new RvMutable.Boolean(false); // eviter de repeter les messages

    /**
     * Selects which structure getTreeTableComponent hands back, and therefore what
     * toTreeTableUserObjectStructure collects from each project.
     */
    enum TreeTableType {
        GROUP_STRUCTURE, SITE_STRUCTURE
    }

    /**
     * To differentiate project support vs site support
     *
     * @return true if this project is an instance of IRvSiteProject
     */
    default boolean isSiteMode() {
        // A type check rather than a stored flag, so the answer is fixed for the lifetime of the
        // object.
        return (this instanceof IRvSiteProject);
    }

    // --------------------------- facultative ------------------------

    boolean isCrypted();

    @Nullable
    RvDE getDE(); // Facultative

    @Nullable
    default String getDEDirectory() { // Facultative
        // Null when the project has no DE; getProjectPathDE relies on this to return null instead
        // of a path.
        RvDE de = getDE();
        return de != null ? de.DEDirectory() : null;
    }

    RvSiteStructure getSiteStructure();

    RvGroupStructure getGroupStructure();

    default IRvTreeTableComponent getTreeTableComponent(TreeTableType type) {

        // Switching on a null type throws NullPointerException before any case runs. The trailing
        // null is reached only for a constant that has no case here.
        switch (type) {
            case GROUP_STRUCTURE:
                return getGroupStructure();
            case SITE_STRUCTURE:
                return getSiteStructure();
            default:
                break;
        }
        return null;
    }

    /**
     * Wraps root as the top node, then appends one subtree per project in list order, taken from
     * the structure that matches type. Projects whose component is null are skipped, and an empty
     * list yields a tree holding only the root. Subtrees are built with false, and the size is
     * computed once on the assembled tree, only when bCalculateSize is set.
     */
    static RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(@NotNull IRvTreeTableComponent root, @NotNull List<IRvProject> projects, TreeTableType type, boolean bCalculateSize) {

        RvTreeTableUserObjectStructure tree = new RvTreeTableUserObjectStructure();
        RvTreeTableUserObject obj = new RvTreeTableUserObject(root);
        tree.setMe(obj);

        for (IRvProject project : projects) {
            IRvTreeTableComponent comp = project.getTreeTableComponent(type);
            if (comp != null) {
                RvTreeTableUserObjectStructure subTree = comp.toTreeTableUserObjectStructure(false);
                tree.addSubTree(subTree);
            }
        }
        if (bCalculateSize)
            tree.calculateSize();
        return tree;
    }


    String invokeGetter(String name);

    void invokeSetter(String name, String value);

    // ----------------- Properties common to several concrete classes -----------------------------

    // Main project data
    String getName();

    // name used for displaying information
    String getDisplayName();

    String getProjectOwner();

    String getSiteowner();

    String getSitename();

    String getDescription();

    String getSurveyDate();

    String getSurveyorName();

    int getStations();

    String getCustomer();

    String getCustomerMail();

    String getProducer();

    String getProducerMail();

    Date getProductionDate();

    @NotNull
    Path getPath();

    @NotNull
    default Path getPathData() {
        // Data folder directly under the project path, ignoring any publication path. For example,
        // a project at /p with data folder "data" gives /p/data.
        return getPath().resolve(getDataFolderName());
    }

    /**
     * todo eliminate
     */
    @Deprecated
    default String getPathAsString() {
        Path path = getPath();
        // The null branch returns an empty string. Otherwise the path text goes through
        // RvUtil.addPathSeparator.
        return path != null ? RvUtil.addPathSeparator(path.toString()) : "";
    }

    @NotNull
    String getDataFolderName();

    String getSiteAreaName();

    String getSitePalier();

    int getCountUHD();

    RvMeasurement<UnitOfLength> getTripodHeight();

    String getParentProjectID();

    String getVersion();

    boolean isSubProject();

    boolean isObfuscated();

    boolean isMSL();

    void hydrate(boolean bLoadSiteStructure, boolean bLoadGroups, boolean bLoadOctree, @Nullable RvTask task, int flags);

    void dehydrate(boolean bSaveSiteStructure, boolean bSaveGroups, boolean bSaveOctree, @NotNull RvTask task);

    boolean isLoaded();

    boolean load(RvTask task, int flags);

    boolean unload(@NotNull RvTask task);

    String getInitialKeyVersion();

    String getKey();

    /**
     * this initialize the connection of this project with the appstate.
     */
    void connectToCurrentAppState();

    /**
     * Utiliser cette methode
     */
    boolean assignSiteStructure(String siteStructureName, @Nullable RvTask task);

    String getProjectID();

    default String getProjectID(boolean createIfNull) {
        String projectId = getProjectID();
        // Null, empty and the literal "undefined" all count as missing. Only then, and only with
        // createIfNull, a new ID is produced with MY_SURVEY. Whether that ID is kept depends on
        // createProjectID. With createIfNull false, the raw value is returned, "undefined"
        // included.
        if ((RvUtil.isNullOrEmpty(projectId) || projectId.equals("undefined")) && createIfNull)
            return createProjectID(ProjectType.MY_SURVEY);
        return projectId;
    }

    /**
     * Called by getProjectID(true) with MY_SURVEY; the key carried by each ProjectType is
     * available to the implementation.
     */
    String createProjectID(ProjectType projectType);

    /**
     * A null result makes isValid false and makes isRestrictedAccess false for every user name.
     */
    RvProjectAccessConfiguration getAccessConfig();

    default boolean isValid() {
        // Validity means only that an access configuration exists; no field inside it is checked.
        if (getAccessConfig() != null) {
            return true;
        }
        return false;
    }

    default boolean isRestrictedAccess() {
        // The user name comes from the current global configuration, not from any argument, so the
        // result follows whoever is configured at call time.
        String username = RvConfiguration.getcurrent().get_USER_NAME();
        return isRestrictedAccess(username);
    }

    /**
     * @param username the user whose access is checked
     * @return true if the access configuration does not allow this user
     */
    default boolean isRestrictedAccess(String username) {
        // Check the project's access configuration
        RvProjectAccessConfiguration cfg = getAccessConfig();
        // Without a configuration nobody is restricted. With one, the decision rests entirely on
        // isUserAllowed, including for a null user name.
        if (cfg != null) {
            return !cfg.isUserAllowed(username);
        }
        return false;
    }

    default Path getFullPathToDataFolder() {
        // Defaults to publishing = true, so when a publication path is set this differs from
        // getPathData, which always uses getPath.
        return getFullPathToDataFolder(true);
    }

    default Path getFullPathToDataFolder(boolean publishing) {
        // The publication path wins only when publishing is requested and the path is not null or
        // empty. For example, with publishing true and no publication path, the result is
        // getPath() plus the data folder name.
        Path myPath = getPublicationPath();
        if (!publishing || RvUtil.isNullOrEmpty(myPath))
            myPath = getPath();

        return myPath.resolve(getDataFolderName());
    }

    /**
     * May be null or empty; getFullPathToDataFolder then falls back to getPath.
     */
    Path getPublicationPath();

    default File getSiteStructureFile(boolean bWorkspace) {
        // The encryption flag picks the crypted or plain variant of the file; bWorkspace is passed
        // through unchanged to pick the workspace or regular location.
        if (isCrypted()) {
            return RvSiteStructure.getSiteStructureCryptedFile(this, bWorkspace);
        } else {
            return RvSiteStructure.getSiteStructurePlainFile(this, bWorkspace);
        }
    }

    /**
     * Non-workspace file, the one saveSiteStructureFile writes with old path and pose information.
     */
    default File getSiteStructureFile() {
        return getSiteStructureFile(false);
    }

    default boolean saveSiteStructureFile(boolean bWorkspace, @NotNull IRvNotification notif) throws IOException {
        // Gives up with false, before touching anything, when there is no file or no site
        // structure.
        File fileXML = getSiteStructureFile(bWorkspace);
        if (RvUtil.isNullOrEmpty(fileXML)) {
            return false;
        }

        RvSiteStructure ss = getSiteStructure();
        if (ss == null) {
            return false;
        }

        // The backup must exist before the write, because a failed write restores the file from
        // it. If the backup cannot be made, nothing is written.
        if (ss.createBackupSiteStructureFile(bWorkspace) == false)
            return false;
        // The last argument is true only for non-workspace saves; the inline name shows it stores
        // old path and pose info. An IOException thrown from this call leaves the method before
        // the restore below runs.
        boolean bSuccess = ss.writeToFiles(fileXML, null, notif, !bWorkspace); // bStoreOldPathAndPoseInfo
        if (!bSuccess) {
            notif.addWarning("Restoring file from backup: " + fileXML);
            // Restores only on a false return, and adds a warning to notif naming the file.
            RvUtilFile.restoreFromBackup(fileXML);
        } else {
            // Clearing the dirty state across the whole tree is what makes needsSaveSS report
            // false after a successful save.
            ss.getRoot().setAllClean();
        }
        return bSuccess;
    }

    default boolean deleteSiteStructureFile(boolean bWorkspace) {
        File fileToDelete = getSiteStructureFile(bWorkspace);
        // The locators CSV is expected in the same directory as the site structure file, under the
        // fixed name RvSiteStructure.LOCATORS_CSV.
        File csvToDelete = new File(fileToDelete.getParent(), RvSiteStructure.LOCATORS_CSV);
        Rvlog.logger.debug("Deleting SS file (and backup) " + fileToDelete);
        if (RvUtil.isNullOrEmpty(fileToDelete) && RvUtil.isNullOrEmpty(csvToDelete))
            return false;
        // The backup location comes from RvUtilFile.getBackup, the same helper family that
        // saveSiteStructureFile uses to restore.
        File fileToDeleteBackup = RvUtilFile.getBackup(fileToDelete, false);
        try {
            // Deletes in order CSV, main file, backup. Each is deleted only if it exists, so
            // missing files are not errors and the method returns true even when none existed. The
            // first IOException stops the sequence, logs, and returns false, leaving the remaining
            // files on disk.
            if (csvToDelete.exists())
                Files.delete(csvToDelete.toPath());
            if (fileToDelete.exists())
                Files.delete(fileToDelete.toPath());
            if (fileToDeleteBackup.exists())
                Files.delete(fileToDeleteBackup.toPath());
            return true;
        } catch (IOException ex) {
            Rvlog.logger.error("Failed to delete file: " + ex.getMessage());
            return false;
        }

    }

    /**
     * Invokes the named method (possibly with a string argument) on this project.
     */
    default Object getAttribute(String methodNameWithPossibleStringArgument) {
        // The string names a method on this project, optionally with a string argument, and
        // RvMethodHandler invokes it reflectively, so renaming a getter silently changes what a
        // stored attribute name resolves to.
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
    }

    default Object getAttributeString(String methodNameWithPossibleStringArgument) {
        // Always hands back a String, empty when the invoked method returned null, even though the
        // declared type is Object.
        Object obj = getAttribute(methodNameWithPossibleStringArgument);
        if (obj == null)
            return new String("");
        return obj.toString();
    }

    /**
     * May return null; getMainCampaignOctree and getMainOctreeContext both treat that as "no
     * octree".
     */
    RvAcquisitionCampaign getMainAcquisitionCampaign();

    default RvPointCloudOctree getMainCampaignOctree() {
        RvAcquisitionCampaign camp = getMainAcquisitionCampaign();
        // A missing campaign warns at most once through the shared flag and returns null. A
        // campaign without an octree returns null with no warning.
        if (camp == null) {
            if (!s_warnedOnMissingOctree.get()) {
                Rvlog.logger.warn("No octree loaded");
            }
            s_warnedOnMissingOctree.set(true);
            return null;
        }
        return camp.getOctree();
    }

    String getMainAcquisitionKey();

    RvSpatialIndexingHelper getSpatialIndexingHelper(String acquisitionKey);

    /**
     * Indicate that this project is able to use the Site Structure and groups.
     */
    boolean isReady();

    /**
     * Beware, can be return null => transformation from data to common to be handled for each spheric/octree point
     */
    IRvCoordinateSystem getNativeToCommonCS();

    IRvCoordinateSystem getDefaultCS();

    /**
     * Setter for old project files
     */
    @Deprecated
    void setNativeToCommonCS(IRvCoordinateSystem cs);

    void setDataToNativeCS(IRvCoordinateSystem cs);

    IRvCoordinateSystem getCoordinateSystemDataToNative();

    /**
     * removeLocalCoordinateSystem removes entries from the returned list, so the removal reaches
     * the project only if the list is the project's own.
     */
    List<IRvCoordinateSystem> getCommonToLocalCoordinateSystems();

    RvTransientDataManager getTransientDataManager();

    // ------------------ le cablage conditionnel : s'il y a un projet on l'utilise, sinon on retourne
    // ------- identite pour les matrices ou le remplacant du projet data (motor et COMMON CS et axes motor sres (x,y,z,w)

    static Matrices.Mat4d getMatDataToNatif(IRvProject project, boolean bOutputInRealSystem) {
        // With a project, it delegates. Without one, data and native are treated as the same motor
        // frame. Real output then needs only the motor-to-real axis matrix, and motor output gets
        // null, which the transform helpers here treat as no change.
        return project != null ? project.getMatDataToNative(bOutputInRealSystem) : !bOutputInRealSystem ? null : RvTransformations.getMatMotor2Real();
    }

    static Matrices.Mat4d getMatNatifToData(IRvProject project, boolean bInputInRealSystem) {
        // Mirror of getMatDataToNatif: without a project, only real input needs a conversion, real
        // to motor; otherwise the result is null.
        return project != null ? project.getMatNativeToData(bInputInRealSystem) : !bInputInRealSystem ? null : RvTransformations.getMatReal2Motor();
    }

    /**
     * fromSystemRealToProjectData_Vector calls this with true, so its result already absorbs the
     * real-to-motor step.
     */
    Matrices.Mat4d getMatCommonToSystem(String coordinateSystemName, boolean bOutputInRealSystem);

    Matrices.Mat4d getMatSystemToCommon(String coordinateSystemName, boolean bInputInRealSystem);

    Matrices.Mat4d getMatDataToNative(boolean bOutputInRealSystem);

    Matrices.Mat4d getMatNativeToData(boolean bInputInRealSystem);

    Matrices.Mat4d getMatDataToCommon(boolean bOutputInRealSystem);

    Matrices.Mat4d getMatCommonToData(boolean bInputInRealSystem);

    /**
     * Guards every static data2Common and common2Data helper. When false, those helpers skip the
     * project and pass coordinates through unchanged.
     */
    boolean matrixDataToCommonExists();

    /**
     * This is VERY important as the current project is not necessarily the one which should handle the data
     */
    Point3d data2Common(double x, double y, double z);

    Point3d common2Data(double x, double y, double z);

    default Point3d common2Data(@Nullable Point3d point) {
        // Null-safe wrapper. The list helpers rely on it so that a null element stays null instead
        // of failing.
        return point != null ? common2Data(point.x, point.y, point.z) : null;
    }

    default Point3d data2Common(@Nullable Point3d point) {
        return point != null ? data2Common(point.x, point.y, point.z) : null;
    }

    Vector3d data2Common_Vector(double x, double y, double z);

    Vector3d common2Data_Vector(double x, double y, double z);

    default Vector3d common2Data(@Nullable Vector3d v) {
        return v != null ? common2Data_Vector(v.x, v.y, v.z) : null;
    }

    default Vector3d data2Common(@Nullable Vector3d v) {
        return v != null ? data2Common_Vector(v.x, v.y, v.z) : null;
    }

    // -------------- static methods (handle conditionnal wiring) -------------------------

    static Point3d data2Common(double x, double y, double z, @Nullable IRvProject project) {
        // The fallback builds a new point from the raw coordinates, so data and common coincide
        // when there is no project or no data-to-common matrix.
        if (project != null && project.matrixDataToCommonExists()) {
            return project.data2Common(x, y, z);
        } else {
            return new Point3d(x, y, z);
        }
    }

    static Vector3d data2Common_Vector(double x, double y, double z, @Nullable IRvProject project) {
        if (project != null && project.matrixDataToCommonExists()) {
            return project.data2Common_Vector(x, y, z);
        } else {
            return new Vector3d(x, y, z);
        }
    }

    static Point3d data2Common(Point3d P, @Nullable IRvProject project) {
        // The fallback returns the same instance P rather than a copy, while the project path
        // returns whatever the project computes, so callers must not rely on getting a fresh
        // object.
        if (project != null && project.matrixDataToCommonExists()) {
            return project.data2Common(P);
        } else {
            return P;
        }
    }

    static Point3d data2Common(Point3f P, @Nullable IRvProject project) {
        // The float point is widened and sent through the coordinate overload, so a non-null
        // result is always a new Point3d.
        return P == null ? null : data2Common(P.x, P.y, P.z, project);
    }

    static Vector3d data2Common(Vector3d V, @Nullable IRvProject project) {
        if (project != null && project.matrixDataToCommonExists()) {
            return project.data2Common(V);
        } else {
            return V;
        }
    }

    static Vector3d data2Common(Vector3f V, @Nullable IRvProject project) {
        // Uses the coordinate overload, so, unlike the Vector3d overload above, the fallback still
        // allocates a new vector.
        return V == null ? null : data2Common_Vector(V.x, V.y, V.z, project);
    }

    static Point3d common2Data(double x, double y, double z, @Nullable IRvProject project) {
        if (project != null && project.matrixDataToCommonExists()) {
            return project.common2Data(x, y, z);
        } else {
            return new Point3d(x, y, z);
        }
    }

    static Vector3d common2Data_Vector(double x, double y, double z, @Nullable IRvProject project) {
        if (project != null && project.matrixDataToCommonExists()) {
            return project.common2Data_Vector(x, y, z);
        } else {
            return new Vector3d(x, y, z);
        }
    }

    static Point3d common2Data(@Nullable Point3d p, @Nullable IRvProject project) {
        // Same identity rule as data2Common(Point3d, IRvProject): with no matrix, p itself is
        // returned, null included.
        if (project != null && project.matrixDataToCommonExists()) {
            return project.common2Data(p);
        } else {
            return p;
        }
    }

    static Vector3d common2Data(@Nullable Vector3d v, @Nullable IRvProject project) {
        if (project != null && project.matrixDataToCommonExists()) {
            return project.common2Data(v);
        } else {
            return v;
        }
    }

    // ----------------------------------------------------------------

    default void dataToCommon(Point3d P, boolean bOutputInRealSystem) {
        // Transforms P in place. A null matrix leaves it untouched, which is how a project without
        // a data-to-common transform behaves as identity.
        Matrices.Mat4d mtx = getMatDataToCommon(bOutputInRealSystem);
        if (mtx != null) {
            mtx.transform(P);
        }
    }

    default void dataToCommon(Vector3d V, boolean bOutputInRealSystem) {
        Matrices.Mat4d mtx = getMatDataToCommon(bOutputInRealSystem);
        if (mtx != null) {
            mtx.transform(V);
        }
    }

    default Point3d getDataToCommon(double x, double y, double z, boolean bOutputInRealSystem) {
        // Wraps the coordinates in a new point so the copy variant can convert it without side
        // effects.
        return getCopyDataToCommon(new Point3d(x, y, z), bOutputInRealSystem);
    }

    default Point3d getCopyDataToCommon(Point3d P, boolean bOutputInRealSystem) {
        if (P == null) {
            return null;
        }
        // The copy keeps the caller's point unchanged, because dataToCommon mutates its argument.
        Point3d result = new Point3d(P);
        dataToCommon(result, bOutputInRealSystem);
        return result;
    }

    default Vector3d getCopyDataToCommon(Vector3d V, boolean bOutputInRealSystem) {
        if (V == null) {
            return null;
        }
        Vector3d result = new Vector3d(V);
        dataToCommon(result, bOutputInRealSystem);
        return result;
    }

    /**
     * Methods of v1 used sometimes
     */

    @Deprecated
    default void dataToNatif(Point3d P, boolean bOutputInRealSystem) {
        // Same in-place pattern as dataToCommon, but with the data-to-native matrix; null means no
        // change.
        Matrices.Mat4d mtx = getMatDataToNative(bOutputInRealSystem);
        if (mtx != null)
            mtx.transform(P);
    }

    @Deprecated
    default void dataToNatif(Point3f P, boolean bOutputInRealSystem) {
        Matrices.Mat4d mtx = getMatDataToNative(bOutputInRealSystem);
        if (mtx != null)
            mtx.transform(P);
    }

    @Deprecated
    default void dataToNatif(Vector3d V, boolean bOutputInRealSystem) {
        Matrices.Mat4d mtx = getMatDataToNative(bOutputInRealSystem);
        if (mtx != null)
            mtx.transform(V);
    }

    @Deprecated
    default void dataToNatif(Vector3f V, boolean bOutputInRealSystem) {
        Matrices.Mat4d mtx = getMatDataToNative(bOutputInRealSystem);
        if (mtx != null)
            mtx.transform(V);
    }

    @Deprecated
    default Point3d getDataToNatif(double x, double y, double z, boolean bOutputInRealSystem) {
        // Coordinates go into a new point, so nothing outside this call is modified.
        return getCopyDataToNatif(new Point3d(x, y, z), bOutputInRealSystem);
    }

    @Deprecated
    default Point3d getCopyDataToNatif(Point3d P, boolean bOutputInRealSystem) {
        if (P == null) {
            return null;
        }
        Point3d result = new Point3d(P);
        dataToNatif(result, bOutputInRealSystem);
        return result;
    }

    @Deprecated
    default Vector3d getDataToNatif_Vector(double x, double y, double z, boolean bOutputInRealSystem) {
        // Routes through the Vector3d copy overload, so the result is a new vector.
        return getCopyDataToNatif(new Vector3d(x, y, z), bOutputInRealSystem);
    }

    @Deprecated
    default Vector3d getCopyDataToNatif(Vector3d V, boolean bOutputInRealSystem) {
        if (V == null) {
            return null;
        }
        Vector3d result = new Vector3d(V);
        dataToNatif(result, bOutputInRealSystem);
        return result;
    }

    @Deprecated
    default void natifToData(Point3d P, boolean bInputInRealSystem) {
        // A null native-to-data matrix is treated as identity by returning early, leaving P as it
        // was.
        Matrices.Mat4d mtx = getMatNativeToData(bInputInRealSystem);
        if (mtx == null)
            return;
        mtx.transform(P);
    }

    @Deprecated
    default void natifToData(Point3f P, boolean bInputInRealSystem) {
        Matrices.Mat4d mtx = getMatNativeToData(bInputInRealSystem);
        if (mtx == null)
            return;
        mtx.transform(P);
    }

    @Deprecated
    default void natifToData(Vector3d V, boolean bInputInRealSystem) {
        Matrices.Mat4d mtx = getMatNativeToData(bInputInRealSystem);
        if (mtx == null)
            return;
        mtx.transform(V);
    }

    @Deprecated
    default void natifToData(Vector3f V, boolean bInputInRealSystem) {
        Matrices.Mat4d mtx = getMatNativeToData(bInputInRealSystem);
        if (mtx == null)
            return;
        mtx.transform(V);
    }

    @Deprecated
    default Point3d getNatifToData(double x, double y, double z, boolean bInputInRealSystem) {
        return getCopyNatifToData(new Point3d(x, y, z), bInputInRealSystem);
    }

    @Deprecated
    default Point3d getCopyNatifToData(Point3d P, boolean bInputInRealSystem) {
        if (P == null) {
            return null;
        }
        Point3d result = new Point3d(P);
        natifToData(result, bInputInRealSystem);
        return result;
    }

    @Deprecated
    default Point3d getCopyNatifToData(Point3f P, boolean bInputInRealSystem) {
        if (P == null) {
            return null;
        }
        // Widens the float point into a new double point before transforming, so the result is in
        // double precision and the input is left untouched.
        Point3d result = new Point3d(P);
        natifToData(result, bInputInRealSystem);
        return result;
    }

    @Deprecated
    default Vector3d getNatifToData_Vector(double x, double y, double z, boolean bInputInRealSystem) {
        return getCopyNatifToData(new Vector3d(x, y, z), bInputInRealSystem);
    }

    @Deprecated
    default Vector3d getCopyNatifToData(Vector3d V, boolean bInputInRealSystem) {
        if (V == null) {
            return null;
        }
        Vector3d result = new Vector3d(V);
        natifToData(result, bInputInRealSystem);
        return result;
    }

    @Deprecated
    default Vector3d getCopyNatifToData(Vector3f V, boolean bInputInRealSystem) {
        if (V == null) {
            return null;
        }
        Vector3d result = new Vector3d(V);
        natifToData(result, bInputInRealSystem);
        return result;
    }

    // ----------------- static ---------------------------------------------------------

    /**
     * Converts a point from the common system to real coordinates in the destination system
     * (the current coordinate system if csDest is null).
     */
    static Point3d fromCommonToSystemReal(double x, double y, double z, IRvCoordinateSystem csDest) {
        // Without an explicit destination, a copy of the current selection's system is used; if
        // there is none, the method logs and returns null.
        if (csDest == null) {
            csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            if (csDest == null) {
                Rvlog.logger.error("destSystem should NOT be null");
                return null;
            }
        }
        // The point is taken as common coordinates on motor axes, moved into the destination's
        // inner frame, and only then switched to real axes. Reordering these steps would apply the
        // axis change in the wrong frame.
        Matrices.Mat4d matCommonToInnerCS = csDest.getCommonToInner();
        Point3d ptCommonMotor = new Point3d(x, y, z); // In common system
        Point3d ptInnerMotorCS = RvMatrixTransformation.getTransformedPoint(matCommonToInnerCS, ptCommonMotor);
        Point3d ptInnerRealCS = RvTransformations.motorToReal(ptInnerMotorCS);
        return ptInnerRealCS;
    }

    static Point3d fromProjectDataToSystemReal(double x, double y, double z, IRvProject projSource, IRvCoordinateSystem csDest) {
        return fromProjectDataToDestReal(new Point3d(x, y, z), projSource, csDest);
    }

    static Point3d fromProjectDataToDestReal(Point3d ptDataMotor, IRvProject projSource, IRvCoordinateSystem csDest) {
        // A null point yields null before any coordinate system lookup.
        if (ptDataMotor == null) {
            return null;
        }
        if (csDest == null) {
            csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            if (csDest == null) {
                Rvlog.logger.error("destSystem should NOT be null");
                return null;
            }
        }
        IRvProject projDestCS = csDest.getProject();
        Point3d ptCommonMotor;
        // A null source project means the input is already in the common frame. The copy keeps the
        // in-place transform below from changing the caller's point.
        if (projSource == null) {
            ptCommonMotor = new Point3d(ptDataMotor);
        } else {

            // Identity comparison. When the destination system belongs to the source project,
            // getDataToDestReal goes data to inner directly through getProjectToInner and skips
            // the common frame.
            if (projDestCS == projSource) { // same project: convert directly into the destination system
                return projSource.getDataToDestReal(ptDataMotor.x, ptDataMotor.y, ptDataMotor.z, csDest);
            }
            // Converted with motor output (false) because the motor-to-real step is applied once
            // at the end. For example, with no source project and a null common-to-inner matrix,
            // (1, 2, 3) is copied unchanged and only motorToReal is applied.
            ptCommonMotor = projSource.getCopyDataToCommon(ptDataMotor, false);
        }

        Matrices.Mat4d matCommonToInnerDest = csDest.getCommonToInner();
        if (matCommonToInnerDest != null) {
            matCommonToInnerDest.transform(ptCommonMotor);
        }

        Point3d ptDestReal = RvTransformations.motorToReal(ptCommonMotor);
        return ptDestReal;
    }

    @Nullable
    default Point3d getDataToDestReal(double x, double y, double z, @NotNull IRvCoordinateSystem csDest) {
        // Refuses a destination system owned by another project, compared by identity, and returns
        // null after logging. Callers reach this only after checking the same condition.
        if (csDest.getProject() != this) {
            Rvlog.logger.error("Source and dest project must match.");
            return null;
        }
        // Goes straight from project data to the system's inner frame; a null matrix is treated as
        // identity before the motor-to-real conversion.
        Matrices.Mat4d matCSProjectToInner = csDest.getProjectToInner();
        Point3d pt = new Point3d(x, y, z);
        if (matCSProjectToInner != null) {
            matCSProjectToInner.transform(pt);
        }
        Point3d ptOut = RvTransformations.getMotorToReal(pt);
        return ptOut;
    }

    default Vector3d getDataToDestReal_Vector(double x, double y, double z, IRvCoordinateSystem csDest) {
        // Vector counterpart of getDataToDestReal with the same ownership check and the same
        // null-matrix-as-identity rule.
        if (csDest.getProject() != this) {
            Rvlog.logger.error("Source and dest project must match.");
            return null;
        }
        Matrices.Mat4d matCSProjectToInner = csDest.getProjectToInner();
        Vector3d v = new Vector3d(x, y, z);
        if (matCSProjectToInner != null) {
            matCSProjectToInner.transform(v);
        }
        Vector3d ptOut = RvTransformations.getMotorToReal(v);
        return ptOut;
    }

    static Vector3d fromProjectDataToDestReal(Vector3d vDataMotor, IRvProject projSource, IRvCoordinateSystem csDest) {
        // Vector form of fromProjectDataToDestReal with the same order of steps: resolve
        // destination, same-project shortcut, data to common, common to inner, motor to real.
        if (vDataMotor == null) {
            return null;
        }
        if (csDest == null) {
            csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            if (csDest == null) {
                Rvlog.logger.error("destSystem should NOT be null");
                return null;
            }
        }
        IRvProject projDestCS = csDest.getProject();
        Vector3d vCommonMotor;
        if (projSource == null) {
            vCommonMotor = new Vector3d(vDataMotor);
        } else {

            if (projDestCS == projSource) { // same project: convert directly into the destination system
                return projSource.getDataToDestReal_Vector(vDataMotor.x, vDataMotor.y, vDataMotor.z, csDest);
            }
            vCommonMotor = projSource.getCopyDataToCommon(vDataMotor, false);
        }
        Matrices.Mat4d matCommonToInnerDest = csDest.getCommonToInner();
        if (matCommonToInnerDest != null) {
            matCommonToInnerDest.transform(vCommonMotor);
        }
        Vector3d ptSystemDest = RvTransformations.motorToReal(vCommonMotor);
        return ptSystemDest;

    }

    /**
     * Matrix from the project data to the destination system (the current coordinate system if csDest is null).
     */
    static Matrices.Mat4d getMatDataToSystem(IRvProject projSource, IRvCoordinateSystem csDest, boolean bOutputInRealSystem) {
        // The fallback system is also rejected when it has no project; an explicit csDest is not
        // checked that way.
        if (csDest == null) {
            csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            if (csDest == null || csDest.getProject() == null) {
                Rvlog.logger.error("destSystem should NOT be null");
                return null;
            }
        }
        // bOutputInRealSystem reaches only the data-to-common factor. A null source project
        // contributes a null factor to the product, the same argument order used in
        // getMatSystemToData.
        Matrices.Mat4d matDataToCommon = projSource == null ? null : projSource.getMatDataToCommon(bOutputInRealSystem);
        Matrices.Mat4d matCommonToSystem = csDest.getCommonToInner();
        return RvMatrixTransformation.prod(matCommonToSystem, matDataToCommon);
    }

    static Vector3d fromProjectDataToSystemReal_Vector(double x, double y, double z, IRvProject projSource, IRvCoordinateSystem csDest) {
        if (csDest == null) {
            csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            if (csDest == null) {
                Rvlog.logger.error("destSystem should NOT be null");
                return null;
            }
        }
        IRvProject projDestCS = csDest.getProject();
        // Despite its name, this vector holds the input data coordinates until the source project
        // converts it to common below. With no source project, the input is taken as already
        // common.
        Vector3d vCommonMotor = new Vector3d(x, y, z);
        if (projSource != null) {

            if (projDestCS == projSource) {
                return projSource.getDataToDestReal_Vector(x, y, z, csDest);
            }
            vCommonMotor = projSource.getCopyDataToCommon(vCommonMotor, false);
        }
        Matrices.Mat4d matCommonToInnerDest = csDest.getCommonToInner();
        if (matCommonToInnerDest != null) {
            matCommonToInnerDest.transform(vCommonMotor);
        }
        Vector3d ptSystemDest = RvTransformations.motorToReal(vCommonMotor);
        return ptSystemDest;
    }

    static Point3d fromProjectDataToSystemReal(Point3f pt, IRvProject projSource, IRvCoordinateSystem csDest) {
        // Float input is widened through the coordinate overload, so a non-null result is a new
        // point.
        return pt == null ? null : fromProjectDataToSystemReal(pt.x, pt.y, pt.z, projSource, csDest);
    }

    static Vector3d fromProjectDataToSystemReal(Vector3d v, IRvProject projSource, IRvCoordinateSystem csDest) {
        return v == null ? null : fromProjectDataToSystemReal_Vector(v.x, v.y, v.z, projSource, csDest);
    }

    static Vector3d fromProjectDataToSystemReal(Vector3f v, IRvProject projSource, IRvCoordinateSystem csDest) {
        return v == null ? null : fromProjectDataToSystemReal_Vector(v.x, v.y, v.z, projSource, csDest);
    }

    static Point3d fromSystemRealToProjectData(double x, double y, double z, IRvCoordinateSystem csSource, IRvProject projDest) {
        if (csSource == null) {
            csSource = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            if (csSource == null) {
                Rvlog.logger.error("csSource should NOT be null");
                return null;
            }
        }

        Point3d p = new Point3d(x, y, z);
        // Real axes are turned into motor axes first, so the system-to-data matrix is requested
        // with bInputInRealSystem false. Asking for true here would apply the axis change twice.
        RvTransformations.realToMotor(p);
        Matrices.Mat4d mat = getMatSystemToData(csSource, projDest, false);
        // Without a matrix, the point is returned in motor axes of the source system, unchanged
        // otherwise.
        if (mat != null) {
            mat.transform(p);
        }
        return p; // We return a new object
    }

    static Matrices.Mat4d getMatSystemToData(IRvCoordinateSystem csSource, IRvProject projDest, boolean bInputInRealSystem) {
        if (csSource == null) {
            csSource = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            // When the current system has to be used, it must also have a project; an explicitly
            // passed csSource is used as is.
            if (csSource == null || csSource.getProject() == null) {
                Rvlog.logger.error("srcSystem should NOT be null");
                return null;
            }
        }
        Matrices.Mat4d matSystemToCommon = csSource.getInnerToCommon();
        // A null destination project contributes a null common-to-data factor. The inner-to-common
        // factor always comes from the source system.
        Matrices.Mat4d matCommonToProjDest = projDest == null ? null : projDest.getMatCommonToData(bInputInRealSystem);
        Matrices.Mat4d matsToSystem = RvMatrixTransformation.prod(matCommonToProjDest, matSystemToCommon);
        return matsToSystem;
    }


    static Vector3d getRollPitchYawFromSystemToProjectData(Vector3d rollPitchYaw, IRvCoordinateSystem csSource, IRvProject projDest, boolean bInputInRealSystem) {

        // Rotation in src system
        Matrices.Mat4d matRotationInSrcSystem = RvMatrixTransformation.getIdentity4d();
        // Only the rotation part is set, so the matrix carries orientation and no translation.
        matRotationInSrcSystem.setRotation(RvMatrixTransformation.getRotationMatrix(rollPitchYaw));
        if (bInputInRealSystem) {
            // Real-axis input is converted before composing, because getMatSystemToData is asked
            // for motor axes (false).
            matRotationInSrcSystem = RvTransformations.realInOutToMotorInOut(matRotationInSrcSystem);
        }
        Matrices.Mat4d matSourceToData = getMatSystemToData(csSource, projDest, false);
        Matrices.Mat4d matRotationInDataSystem = RvMatrixTransformation.getIdentity4d();
        if (matSourceToData != null) {
            // Computes identity times system-to-data times rotation, so the rotation is applied
            // first and then mapped into the data frame. No inverse is applied on the right. A
            // null system-to-data matrix leaves the original rotation, and the angles are only
            // round-tripped.
            matRotationInDataSystem.mul(matSourceToData);
        }
        matRotationInDataSystem.mul(matRotationInSrcSystem);

        Vector3d rollPitchYawInDataSysteme = RvMatrixTransformation.getRollPitchYaw(matRotationInDataSystem);
        return rollPitchYawInDataSysteme;
    }

    static Vector3d getRollPitchYawFromDataToSystem(Vector3d rollPitchYaw, IRvProject projSource, IRvCoordinateSystem csDest, boolean bOutputInRealSystem) {
        Matrices.Mat4d matRotationInSrcProject = RvMatrixTransformation.getIdentity4d();
        matRotationInSrcProject.setRotation(RvMatrixTransformation.getRotationMatrix(rollPitchYaw));

        // Always motor axes; the optional real-axis conversion is applied to the composed matrix
        // afterwards, the reverse of where getRollPitchYawFromSystemToProjectData applies it.
        Matrices.Mat4d matDataToSystem = getMatDataToSystem(projSource, csDest, false);
        // The order of factors here is the same as the one used in
        // getRollPitchYawFromSystemToProjectData.
        Matrices.Mat4d matRPYDestSystem = RvMatrixTransformation.prod(matDataToSystem, matRotationInSrcProject);
        if (bOutputInRealSystem) {
            matRPYDestSystem = RvTransformations.motorInOutToRealInOut(matRPYDestSystem);
        }
        Vector3d rpyInDestSystem = RvMatrixTransformation.getRollPitchYaw(matRPYDestSystem);
        return rpyInDestSystem;
    }


    static Vector3d fromSystemRealToProjectData_Vector(double x, double y, double z, IRvCoordinateSystem csSource, IRvProject projDest) {

        if (csSource == null) {
            csSource = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            if (csSource == null) {
                Rvlog.logger.error("srcSystem should NOT be null");
                return null;
            }
        }
        IRvProject projSource = csSource.getProject();
        // When the source is the native system of the destination project itself, the
        // native-to-data path with real input is used instead of going through the common frame.
        if (projDest != null && projDest == projSource && csSource.getType() == CoordinateSystemType.NATIVE) {
            return projSource.getNatifToData_Vector(x, y, z, true);
        }

        // The project's system-to-common matrix, asked for real input, absorbs the real-to-motor
        // step. The common-to-data step then uses the static helper, which is identity when
        // projDest is null or has no matrix.
        Matrices.Mat4d matSysRealToCommonMotor = projSource == null ? null : projSource.getMatSystemToCommon(csSource.getSystemName(), true);
        Vector3d vRealCS = new Vector3d(x, y, z);
        Vector3d vCommonCS = RvMatrixTransformation.getTransformedVector(matSysRealToCommonMotor, vRealCS);
        Vector3d vDataCS = common2Data(vCommonCS, projDest);
        return vDataCS;
    }

    static Point3d fromSystemRealToProjectData(Point3d ptRealCS, IRvCoordinateSystem csSource, IRvProject projDest) {
        // Null input yields null; otherwise it goes through the coordinate overload and returns a
        // new point.
        return ptRealCS == null ? null : fromSystemRealToProjectData(ptRealCS.x, ptRealCS.y, ptRealCS.z, csSource, projDest);
    }

    static Vector3d fromSystemRealToProjectData(Vector3d vRealCS, IRvCoordinateSystem csSource, IRvProject projDest) {
        return vRealCS == null ? null : fromSystemRealToProjectData_Vector(vRealCS.x, vRealCS.y, vRealCS.z, csSource, projDest);
    }

    static String fromProjectDataToSystemRealString(double x, double y, double z, IRvProject srcProject, IRvCoordinateSystem destSystem) {
        Point3d pReal = fromProjectDataToSystemReal(x, y, z, srcProject, destSystem);
        // Any failure in the conversion, such as a missing current system, yields an empty string
        // rather than null.
        if (pReal == null) {
            return "";
        }
        return RvUtil.getStringCoordinates(pReal.x, pReal.y, pReal.z, "; ");
    }

    static List<Point3d> data2Common_Points(List<Point3d> points, IRvProject project) {
        if (points == null) {
            return (null);
        }
        // When no conversion applies, the same list instance is returned, not a copy, so changing
        // the result changes the input.
        if (project == null || !project.matrixDataToCommonExists()) {
            return points;
        }

        List<Point3d> pointsConverted = new ArrayList<>();
        // Each element goes through the single-point helper, so the output keeps the input order
        // and size, and null elements stay null.
        for (Point3d P : points) {
            pointsConverted.add(data2Common(P, project));
        }
        return pointsConverted;
    }


    static List<Vector3d> data2Common_Vectors(List<Vector3d> vectors, IRvProject project) {
        if (vectors == null) {
            return (null);
        }
        // Same rules as data2Common_Points: null in, null out; no matrix, same list back;
        // otherwise a new list in the same order.
        if (project == null || !project.matrixDataToCommonExists()) {
            return vectors;
        }

        List<Vector3d> vectorsConverted = new ArrayList<>();
        for (Vector3d V : vectors) {
            vectorsConverted.add(data2Common(V, project));
        }
        return vectorsConverted;
    }


    static List<Point3d> common2Data_Points(List<Point3d> points, IRvProject project) {
        if (points == null) {
            return (null);
        }
        // Same rules as data2Common_Points, in the common-to-data direction.
        if (project == null || !project.matrixDataToCommonExists()) {
            return points;
        }

        List<Point3d> pointsConverted = new ArrayList<>();
        for (Point3d P : points) {
            pointsConverted.add(common2Data(P, project));
        }
        return pointsConverted;
    }


    static List<Vector3d> common2Data_Vectors(List<Vector3d> vectors, IRvProject project) {
        if (vectors == null) {
            return (null);
        }
        // Same rules as data2Common_Points, for vectors in the common-to-data direction.
        if (project == null || !project.matrixDataToCommonExists()) {
            return vectors;
        }

        List<Vector3d> vectorsConverted = new ArrayList<>();
        for (Vector3d V : vectors) {
            vectorsConverted.add(common2Data(V, project));
        }
        return vectorsConverted;
    }


    default void removeLocalCoordinateSystem(String name) {
        List<IRvCoordinateSystem> systems = getCommonToLocalCoordinateSystems();
        if (systems == null)
            return;

        IRvCoordinateSystem systemToRemove = null;
        for (IRvCoordinateSystem sys : systems) {
            // Names match case-insensitively, and a null name matches a system whose name is null.
            // Only the first match is removed; later duplicates stay.
            if ((name == null && sys.getSystemName() == null) || (name != null && name.equalsIgnoreCase(sys.getSystemName()))) {
                systemToRemove = sys;
                break;
            }
        }
        if (systemToRemove != null)
            systems.remove(systemToRemove);
    }

    /**
     * Call security checks
     */
    boolean checkSecurity(RvConfiguration config) throws ForbiddenProjectError;

    /**
     * Returns the given stream unchanged; an implementation can override this to return a
     * different stream, and may throw RvCryptoException.
     */
    default InputStream translateStream(InputStream stream) throws RvCryptoException {
        return stream;
    }


    default Matrices.Mat4d calculateMatDataProjectToInner(Matrices.Mat4d matParentCSToInner, CoordinateSystemType typeCS) {
        Matrices.Mat4d matDataProjectToParentCS;
        // COMMON and LOCAL both start from data-to-common, because local systems hang off the
        // common frame. NATIVE starts from data-to-native. Any other type contributes a null
        // factor, and a null typeCS throws from the switch.
        switch (typeCS) {
            case COMMON:
            case LOCAL:
                matDataProjectToParentCS = this.getMatDataToCommon(false); // IMPORTANT DE NE PAS PRENDRE getCurrentCoordinateSystem
                break;
            case NATIVE:
                matDataProjectToParentCS = this.getMatDataToNative(false);
                break;
            default:
                matDataProjectToParentCS = null;
                break;
        }

        // Parent-to-inner is the left factor, so the project-to-parent step comes first. All
        // factors use motor axes.
        Matrices.Mat4d matDataProjToInner = RvMatrixTransformation.prod(matParentCSToInner, matDataProjectToParentCS);
        return matDataProjToInner;

    }

    default Matrices.Mat4d calculateMatInnerToAncestorCS(Matrices.Mat4d matInnerToDataProj, Basis typeAncestorCS) {
        // The ancestor factor is on the left, so inner is first mapped back to project data and
        // then up to the ancestor. For PROJECT the factor is null, since the ancestor is the data
        // frame itself.
        Matrices.Mat4d matDataProjToAncestorCS = getProjectToAncsetor(typeAncestorCS);
        return RvMatrixTransformation.prod(matDataProjToAncestorCS, matInnerToDataProj);
    }

    default Matrices.Mat4d getProjectToAncsetor(Basis typeAncestorCS) {
        Matrices.Mat4d matDataProjToParentCS = null;
        // WORLD maps to the common frame and NATIVE to the native frame, both in motor axes.
        // PROJECT deliberately leaves null, meaning no transform; any other value logs an error
        // and also returns null.
        switch (typeAncestorCS) {
            case WORLD:
                matDataProjToParentCS = this.getMatDataToCommon(false); // IMPORTANT DE NE PAS PRENDRE getCurrentCoordinateSystem
                break;
            case NATIVE:
                matDataProjToParentCS = this.getMatDataToNative(false);
                break;
            case PROJECT:
                break;
            default:
                Rvlog.logger.error("Invalid ancestor type: " + typeAncestorCS);
                break;
        }
        return matDataProjToParentCS;

    }

    String solveVariablesFromLaunch(String launchCommand);

    default RvSiteStructureNode addNewNodeLevel(boolean bCompileAndInformWorld) {
        // Returns null when there is no site structure; otherwise node creation and the
        // compile-and-notify choice are left to the site structure.
        RvSiteStructure ss = getSiteStructure();
        if (ss == null)
            return null;

        return ss.addNewNodeLevel(bCompileAndInformWorld);
    }

    IProperty.EditableState getEditable();

    boolean publish(@NotNull RvTask task, Path destination);

    Path getProjectDataDir(boolean bCreateIfMissing);

    public static @Nullable Path getProjectPathDE(@Nullable IRvProject project) {
        if (project == null) {
            // Logs and returns null for a null project. A project without a DE directory also
            // yields null, without logging.
            Rvlog.logger.error("Cannot obtain DE for null project.");
            return null;
        }
        String deDirectory = project.getDEDirectory();
        return deDirectory != null ? Paths.get(deDirectory) : null;
    }

    default RvOctreeContext getMainOctreeContext() {
        RvAcquisitionCampaign campaign = getMainAcquisitionCampaign();
        // Each missing link returns null quietly, unlike getMainCampaignOctree, which warns
        // through the shared flag.
        if (campaign == null)
            return null;
        RvPointCloudOctree octree = campaign.getOctree();
        if (octree == null)
            return null;
        return octree.defaultContext();
    }

    default boolean needsSaveSS() {

        // Checks the active project from the selection manager, not this instance, so every
        // project gives the same answer.
        RvProject activeProject = RvSelectionManager.getActiveProject();
        if (activeProject == null)
            return false;

        RvSiteStructure ss = activeProject.getSiteStructure();
        if (ss == null)
            return false;

        // Reports false when no project manager is current, even if the structure is dirty.
        RvProjectManager man = RvProjectManager.getCurrent();
        if (man == null)
            return false;

        RvSiteStructureNode node = ss.getRoot();
        // Only the root's dirty state is consulted; saveSiteStructureFile clears it across the
        // tree after a successful write.
        if (node != null && ss.getRoot().isDirty()) {
            return true;
        }

        return false;
    }

    public enum ProjectType {
        /**
         * Each constant carries a fixed key string returned by key(); getProjectID(true) always
         * uses MY_SURVEY.
         */
        MY_SURVEY("1"), VIRTUAL_SURVEY("2");

        /**
         * Set once in the constructor and never reassigned in the code here.
         */
        private String m_keyVersion;

        ProjectType(String keyVersion) {
            m_keyVersion = keyVersion;
        }

        public String key() {
            return m_keyVersion;
        }

    }

    boolean isPublished();
}
