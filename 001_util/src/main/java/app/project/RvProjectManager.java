/*
 * Keeps one shared, lazily created manager that holds an ordered list of projects, where index 0
 * is the main project. Beside that list it keeps a per-project list of initial loaded and active
 * flags, and a table of transition matrices between project coordinate frames. `init` and
 * `initMultiProjects` fill these structures, and `addProject` and `removeProject` keep them
 * aligned by index. `readXML` then sets the flags, and `loadProjectsAccordingToInitialStates`
 * loads the flagged projects and notifies the registered listeners. Static helpers move points and
 * vectors between project frames through the table. Paths of the form "project|innerPath" locate
 * site-structure nodes and locators across projects.
 */
package app.project;

import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.site.IRvProgress;
import app.site.RvProgressMulti;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureListener;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import campaign.RvAcquisitionCampaign;

import database.RvDatabaseManager;

import event.RvProjectEvent;

import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import system.IRvUser;

import tag.view.RvRFStructure;
import tag.view.RvRFStructureListener;
import tag.view.RvRFStructureNode;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.IFileChooser;
import util.RvNonTranslation;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvPanel;

public class RvProjectManager
{
    /**
     * Pairs a project supplier with mutable loaded and active flags. `readSiteModeXML` overwrites
     * the flags, and `readXML` and `loadProjectsAccordingToInitialStates` read them by the
     * project's index.
     */
    public static class ProjectInfo
    {
        /**
         * The supplier is evaluated on every `getProject` call. `init` and `addProject` wrap a
         * project that already exists, so for those entries it simply returns that instance.
         */
        private final Supplier<? extends IRvProject> project;

        public boolean loaded;

        public boolean active;

        public ProjectInfo(Supplier<? extends IRvProject> project, boolean bLoaded, boolean bActive)
        {
            this.project = project;
            this.loaded = bLoaded;
            this.active = bActive;
        }

        /**
         * Nothing is cached here, so each call asks the supplier again.
         */
        public IRvProject getProject()
        {
            return this.project.get();
        }
    }

    public static final String KEY_PROJECT_INDICES = "projectIndices";


    public static final String KEY_NAME     = "name";
    public static final String KEY_ACTIVE   = "active";
    public static final String KEY_UNLOADED = "unloaded";

    /**
     * These values serve as XML attribute names: `writeXML_APP` writes them on each Project
     * element and `readSiteModeXML` reads them back.
     */
    static final String ACTIVE       = "active";
    static final String UNLOADED     = "unloaded";

    private static final String ABSOLUTE = "absolute";

    /**
     * Separates the project name from the inner path in a defining path such as
     * "North|Level1/Room2".
     */
    private static final String PATH_SPLIT_CHAR = "|";

    /**
     * `String.split` takes a regular expression, where a bare "|" is alternation between two empty
     * patterns and would split between every character, so the pipe must be escaped.
     */
    private static final String PATH_SPLIT_CHAR_REGEX = "\\|";

    /**
     * In `loadAllProjectSiteStructures`, a project with this exact name is given the operational
     * root name instead of its own name.
     */
    public final static String projectNameDefault   = "DEFAULT";

    public final static String groupRootNameDefault = "ALL GROUPS";

    /**
     * Per-axis magnitude of the common-system centre above which `calcCommonToFloat` shifts that
     * axis toward the origin.
     */
    public final static double floatingOffsetThreshold = 20_000;

    /**
     * Translation from the common system into the shifted frame. It stays null when
     * `calcCommonToFloat` finds no axis that needs an offset, so null means no shift.
     */
    private Matrices.Mat4d m_matCommonToFloat = null;

    public Matrices.Mat4d getMatrixCommonToFloat()
    {
        return this.m_matCommonToFloat;
    }

    /**
     * Inverse of `m_matCommonToFloat`, built from a copy of it. It is null exactly when that
     * matrix is null.
     */
    private Matrices.Mat4d m_matFloatToCommon = null;

    public Matrices.Mat4d getMatrixFloatToCommon()
    {
        return this.m_matFloatToCommon;
    }

    /**
     * Relies on a main project that is an `RvProject`, because `getMainProject` returns null for
     * an empty list or a failed cast.
     */
    public IRvCoordinateSystem getCommonSystem()
    {
        return getMainProject(RvProject.class).getNativeToCommonCS();
    }

    /**
     * Maps each project's data origin into the common system, takes the centre of their bounding
     * box, and negates every axis whose magnitude exceeds the threshold. For example, with a
     * centre of (500100, 20, 0), only x exceeds 20000, so the offset is (-500100, 0, 0).
     * `commonToFloat` then translates by that offset and `floatToCommon` translates back by
     * +500100.
     */
    public void calcCommonToFloat()
    {
        // Cleared first so that every early return below leaves both matrices null rather than
        // stale values from an earlier project set.
        this.m_matCommonToFloat = null;
        this.m_matFloatToCommon = null;

        if (RvUtil.isNullOrEmpty(this.m_projects))
        {
            return;
        }

        RvBoundingBox originsInCommonSysBoundingBox = new RvBoundingBox();

        for (IRvProject project : this.m_projects)
        {
            Points.Point3d projectOriginInCommonSys =
                project.data2Common(0.0, 0.0, 0.0);

            originsInCommonSysBoundingBox.add(projectOriginInCommonSys);
        }

        // With no valid box there is no centre to offset from, so the matrices stay null.
        if (!RvBoundingBox.isValid(originsInCommonSysBoundingBox))
        {
            return;
        }

        Points.Point3d centerInCommonSys = originsInCommonSysBoundingBox.center();

        Vectors.Vector3d offset = new Vectors.Vector3d();

        // Axes are tested independently, so an axis within the threshold keeps a zero offset while
        // another axis is shifted.
        if (Math.abs(centerInCommonSys.x) > RvProjectManager.floatingOffsetThreshold)
        {
            offset.x = -centerInCommonSys.x;
        }

        if (Math.abs(centerInCommonSys.y) > RvProjectManager.floatingOffsetThreshold)
        {
            offset.y = -centerInCommonSys.y;
        }

        if (Math.abs(centerInCommonSys.z) > RvProjectManager.floatingOffsetThreshold)
        {
            offset.z = -centerInCommonSys.z;
        }

        // An all-zero offset leaves the matrices null instead of storing an identity pair.
        boolean bNeedOffset = offset.x != 0.0 || offset.y != 0.0 || offset.z != 0.0;

        if (!bNeedOffset)
        {
            return;
        }

        this.m_matCommonToFloat = RvMatrixTransformation.getIdentity4d();
        this.m_matCommonToFloat.setTranslation(offset);

        // The inverse is computed on a copy so that `m_matCommonToFloat` keeps the forward
        // translation.
        this.m_matFloatToCommon = new Matrices.Mat4d(this.m_matCommonToFloat);
        this.m_matFloatToCommon.invert();
    }


    /**
     * Stored so that projects added later by `addProject` or `init` receive the same root name.
     */
    private String m_groupRootName = groupRootNameDefault;

    /**
     * Pushes the new name to the `RvProject` entries currently registered and ignores other
     * project types. Projects added afterwards get the name when they are added.
     */
    public void setGroupRootName(String val)
    {
        this.m_groupRootName = val;

        if (!RvUtil.isNullOrEmpty(this.m_projects))
        {
            for (IRvProject project : this.m_projects)
            {
                if (project instanceof RvProject)
                {
                    ((RvProject) project).setGroupRootName_DUM(this.m_groupRootName);
                }
            }
        }
    }

    public String getGroupRootName()
    {
        return this.m_groupRootName;
    }


    public String m_userName = "";

    /**
     * Order matters: index 0 is the main project, and each index also addresses `m_initialStates`
     * and the rows and columns of `m_tableTransitions`.
     */
    private final List<IRvProject> m_projects;
    /**
     * Multi-campaigns taken from the site project in `initMultiProjects`. `reloadProject`,
     * `unloadProject` and `loadAllProjectSiteStructures` notify them when projects change.
     */
    private final List<RvMultiCampaign> m_multiCampaigns;

    /**
     * Projects that belong to no multi-campaign. Only `init` and `initMultiProjects` add to it, so
     * projects registered by `addProject` do not appear here. In site mode it forms the top level
     * of the tree table.
     */
    private final List<IRvProject> m_singleCampaigns;

    public void setUserName(String name)
    {
        this.m_userName = name;
    }

    public String getUserName()
    {
        return this.m_userName;
    }

    /**
     * True as soon as more than one project is registered. This counts projects, unlike the static
     * `isSiteMode`, which asks the main project.
     */
    public boolean isModeSite()
    {
        if (this.m_projects.size() > 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Copy-on-write lists let the fire methods iterate a snapshot, so a listener that registers or
     * unregisters during a notification does not break the loop.
     */
    private List<RvProjectListener> m_listeners                  = new CopyOnWriteArrayList<>();
    private List<RvSiteStructureListener> m_siteStructureListeners = new CopyOnWriteArrayList<>();

    /**
     * Returns the live list itself, not a copy.
     */
    public List<RvSiteStructureListener> getSiteStructureListeners()
    {
        return this.m_siteStructureListeners;
    }

    /**
     * The contains check keeps each listener registered once, so it receives each event once.
     */
    public void addSiteStructureListener(RvSiteStructureListener listener)
    {
        if (this.m_siteStructureListeners.contains(listener))
        {
            return;
        }

        this.m_siteStructureListeners.add(listener);
    }

    public void removeSiteStructureListener(RvSiteStructureListener listener)
    {
        if (!this.m_siteStructureListeners.contains(listener))
        {
            return;
        }

        this.m_siteStructureListeners.remove(listener);
    }

    private List<RvGroupStructureListener> m_groupStructureListeners = new CopyOnWriteArrayList<>();

    public List<RvGroupStructureListener> getGroupStructureListeners()
    {
        return this.m_groupStructureListeners;
    }

    public void addGroupStructureListener(RvGroupStructureListener listener)
    {
        if (this.m_groupStructureListeners.contains(listener))
        {
            return;
        }

        this.m_groupStructureListeners.add(listener);
    }

    public void removeGroupStructureListener(RvGroupStructureListener listener)
    {
        if (!this.m_groupStructureListeners.contains(listener))
        {
            return;
        }

        this.m_groupStructureListeners.remove(listener);
    }

    private List<RvRFStructureListener> m_RFStructureListeners = new CopyOnWriteArrayList<>();

    public List<RvRFStructureListener> getRFStructureListeners()
    {
        return this.m_RFStructureListeners;
    }

    public void addRFStructureListener(RvRFStructureListener listener)
    {
        if (this.m_RFStructureListeners.contains(listener))
        {
            return;
        }

        this.m_RFStructureListeners.add(listener);
    }

    public void removeRFStructureListener(RvRFStructureListener listener)
    {
        if (!this.m_RFStructureListeners.contains(listener))
        {
            return;
        }

        this.m_RFStructureListeners.remove(listener);
    }

    /**
     * The DE listeners use the same once-only registration as the other listener lists.
     */
    private List<RvDEListener> m_deListeners = new CopyOnWriteArrayList<>();

    /**
     * Holds one entry per project in the same order as `m_projects`. `readXML` and `removeProject`
     * address both lists by the same index, so every insertion or removal must touch both.
     */
    private List<ProjectInfo> m_initialStates = new ArrayList<>();

    public List<RvDEListener> getDEListeners()
    {
        return this.m_deListeners;
    }

    public void addDEListener(RvDEListener listener)
    {
        if (this.m_deListeners.contains(listener))
        {
            return;
        }

        this.m_deListeners.add(listener);
    }

    public void removeDEListener(RvDEListener listener)
    {
        if (!this.m_deListeners.contains(listener))
        {
            return;
        }

        this.m_deListeners.remove(listener);
    }

    /**
     * Keeps only the projects of the given type, in registration order, cast to that type.
     */
    public <T extends IRvProject> List<T> getProjects(Class<T> clazz)
    {
        return this.m_projects.stream()
            .filter(clazz::isInstance)
            .map(clazz::cast)
            .collect(Collectors.toList());
    }

    /**
     * Returns a copy, so callers may change the returned list without affecting the manager.
     */
    public List<IRvProject> getProjects()
    {
        return new ArrayList<>(this.m_projects);
    }

    public List<IRvProject> getProjects(boolean bLoaded)
    {
        return this.m_projects.stream()
            .filter(p -> p.isLoaded() == bLoaded)
            .collect(Collectors.toList());
    }

    /**
     * Reorders the projects that match `bLoaded` so that the active project comes first and the
     * main project second, followed by the rest in order. For example, with [A,B,C], A as main and
     * C as active, A is already first and C moves to the front, giving [C,A,B]. An index of 0 or
     * -1 leaves the list unchanged.
     */
    public List<IRvProject> getProjectsPrioritized(boolean bLoaded)
    {
        List<IRvProject> vProjs = getProjects(bLoaded);

        if (RvUtil.isNullOrEmpty(vProjs))
        {
            return vProjs;
        }

        IRvProject projActive = RvSelectionManager.getActiveProject();
        IRvProject projMain = getMainProject();

        if (projMain.isLoaded() == bLoaded)
        {
            int i = vProjs.indexOf(projMain);

            if (i > 0)
            {
                vProjs.remove(i);
                vProjs.add(0, projMain);
            }
        }

        if (projActive.isLoaded() == bLoaded)
        {
            int i = vProjs.indexOf(projActive);

            if (i > 0)
            {
                vProjs.remove(i);
                vProjs.add(0, projActive);
            }
        }

        return vProjs;
    }

    /**
     * Walks the prioritized projects of the shared manager, not necessarily this instance,
     * including UHD locators. It returns the first locator the set iteration yields for the first
     * project that has any, or null when none does.
     */
    public RvLocator getFirstLocator(boolean bLoaded)
    {
        RvLocator locator = null;

        boolean bUHDToo = true;
        List<IRvProject> vProjs = RvProjectManager.getCurrent()
            .getProjectsPrioritized(bLoaded);

        for (IRvProject proj : vProjs)
        {
            Set<RvLocator> vLocs = proj.getSiteStructure()
                .allLocatorsFlatList(bUHDToo);

            for (RvLocator l : vLocs)
            {
                locator = l;
                break;
            }

            if (locator != null)
            {
                break;
            }
        }

        return locator;

    }

    /**
     * Collects only each `RvProject`'s main-campaign octree and skips projects that have none.
     */
    public List<RvPointCloudOctree> getOctrees()
    {
        ArrayList<RvPointCloudOctree> vOctrees = new ArrayList<>();

        for (RvProject project : this.getProjects(RvProject.class))
        {
            RvPointCloudOctree octree = project.getMainCampaignOctree();
            if (octree != null)
            {
                vOctrees.add(octree);
            }
        }

        return vOctrees;
    }

    /**
     * Collects one serializer per `RvProject` and skips the projects whose main-campaign
     * serializer is null.
     */
    public List<RvOctreeSerializer<RvPointCloudOctree>> getOctreeSerializers()
    {
        List<RvOctreeSerializer<RvPointCloudOctree>> vSers = new ArrayList<>();

        for (RvProject project : this.getProjects(RvProject.class))
        {
            RvOctreeSerializer<RvPointCloudOctree> ser =
                project.getMainCampaignOctreeSerializer();

            if (ser != null)
            {
                vSers.add(ser);
            }
        }

        return vSers;
    }

    /**
     * Builds one default context per octree, in the same order as `getOctrees`.
     */
    public List<RvOctreeContext> getOctreesContexts()
    {
        List<RvPointCloudOctree> vOctrees = this.getOctrees();
        List<RvOctreeContext> vContexts = new ArrayList<>(vOctrees.size());

        for (RvPointCloudOctree octree : vOctrees)
        {
            vContexts.add(octree.defaultContext());
        }

        return vContexts;
    }

    /**
     * Only `RvProject` entries with a non-null site structure contribute.
     */
    public List<RvSiteStructure> getSiteStructures()
    {
        ArrayList<RvSiteStructure> vSS = new ArrayList<RvSiteStructure>();

        for (IRvProject project : this.m_projects)
        {
            if (project instanceof RvProject)
            {
                RvSiteStructure ss = ((RvProject) project).getSiteStructure();
                if (ss != null)
                {
                    vSS.add(ss);
                }
            }
        }

        return vSS;
    }

    /**
     * Merges the locators of all site structures into a `HashSet`, so a locator reached through
     * two structures appears once.
     */
    public Set<RvLocator> getAllLocatorsFlatList(boolean bUHDToo)
    {
        Set<RvLocator> vLocs = new HashSet<RvLocator>();

        for (RvSiteStructure ss : this.getSiteStructures())
        {
            vLocs.addAll(getLocators(bUHDToo, ss));
        }

        return vLocs;
    }

    /**
     * Reads the active site structure from the selection manager, and an absent structure gives an
     * empty set.
     */
    public static Set<RvLocator> getActiveLocators(boolean bUHDToo)
    {
        return getLocators(bUHDToo, RvSelectionManager.getActiveSiteStructure());
    }

    /**
     * Returns a new empty set for a null structure so that callers can iterate without a null
     * check.
     */
    public static Set<RvLocator> getLocators(boolean bUHDToo, RvSiteStructure ss)
    {
        if (ss == null)
        {
            return new HashSet<RvLocator>();
        }

        return ss.allLocatorsFlatList(bUHDToo);
    }

    /**
     * The shared instance. `getCurrent` creates it on demand, and `initMainProject` may discard it
     * and replace it with a fresh one.
     */
    private static RvProjectManager s_current;

    /**
     * Entry [i][j] maps coordinates from project i's data frame to project j's.
     * `calcTransitionTable` rebuilds it whenever the project list changes, and it is null until
     * the first build.
     */
    private Matrices.Mat4d[][] m_tableTransitions;

    public RvProjectManager()
    {
        this.m_projects = new ArrayList<>();
        this.m_multiCampaigns = new ArrayList<>();
        this.m_singleCampaigns = new ArrayList<>();
    }

    /**
     * Creates the shared manager on first use, so it never returns null.
     */
    @NotNull
    public static RvProjectManager getCurrent()
    {
        if (s_current == null)
        {
            s_current = new RvProjectManager();
        }

        return s_current;
    }

    /**
     * Asks the main project whether it is a site project and answers false when there is no main
     * project.
     */
    public static boolean isSiteMode()
    {
        return Optional.ofNullable(RvProjectManager.getCurrent())
            .map(RvProjectManager::getMainProject)
            .map(IRvProject::isSiteMode)
            .orElse(false);
    }

    /**
     * Always queries the shared manager, whichever instance calls it.
     */
    public static boolean hasMultiCampaigns()
    {
        return !((RvProjectManager.getCurrent()).m_multiCampaigns.isEmpty());
    }

    /**
     * Registers the current app state as a project listener once, then lets each project connect
     * itself to the app state.
     */
    public void connectToCurrentAppState()
    {
        RvAppState appState = RvAppState.getCurrent();
        if (appState != null)
        {
            this.addProjectListener(appState);
        }

        if (RvUtil.isNullOrEmpty(this.m_projects))
        {
            return;
        }

        for (IRvProject project : this.m_projects)
        {
            project.connectToCurrentAppState();
        }
    }

    @Deprecated
    public static IRvProject getRelatedProject(Object obj)
    {
        return getRelatedProject(obj, IRvProject.class);
    }

    /**
     * Finds the owning project by testing the object's runtime type against each branch in order,
     * and the first match decides. An object of no listed type, including null, yields null, and
     * any exception is logged and yields null. The found project is returned only when it is an
     * instance of `clazz`.
     */
    @Deprecated
    public static <T extends IRvProject> T getRelatedProject(Object obj, Class<T> clazz)
    {
        IRvProject relatedProject = null;

        try
        {

            if (obj instanceof RvSiteStructureNode)
            {
                relatedProject = ((RvSiteStructureNode) obj).structure() != null
                    ? ((RvSiteStructureNode) obj).structure().getProject()
                    : null;
            }
            else if (obj instanceof RvSiteStructurePov)
            {
                RvSiteStructurePov ssp = (RvSiteStructurePov) obj;

                relatedProject = ssp.getParent() != null
                    && ssp.getParent().structure() != null
                        ? ssp.getParent().structure().getProject()
                        : null;
            }

            else if (obj instanceof RvSiteStructure)
            {
                relatedProject = ((RvSiteStructure) obj).getProject();
            }
            else if (obj instanceof RvGroupStructureNode)
            {
                RvDE relatedDE = ((RvGroupStructureNode) obj).relatedDE();
                relatedProject = relatedDE != null ? relatedDE.getRelatedProject() : null;
            }
            else if (obj instanceof RvGroupStructure)
            {
                RvDE relatedDE = ((RvGroupStructure) obj).getDE();
                relatedProject = relatedDE != null ? relatedDE.getRelatedProject() : null;
            }

            else if (obj instanceof RvRFStructureNode)
            {
                RvDE relatedDE = ((RvRFStructureNode) obj).relatedDE();
                relatedProject = relatedDE != null ? relatedDE.getRelatedProject() : null;
            }
            else if (obj instanceof RvRFStructure)
            {
                RvDE relatedDE = ((RvRFStructure) obj).getDE();
                relatedProject = relatedDE != null ? relatedDE.getRelatedProject() : null;
            }
            else if (obj instanceof RvDEItem)
            {
                relatedProject = ((RvDEItem) obj).getRelatedProject();
            }
            else if (obj instanceof RvDEItemGroup)
            {
                RvDE relatedDE = ((RvDEItemGroup) obj).getDE();
                relatedProject = relatedDE != null ? relatedDE.getRelatedProject() : null;
            }

            else if (obj instanceof RvOctreeContext)
            {
                relatedProject = ((RvOctreeContext) obj).getProject();
            }
            else if (obj instanceof RvAcquisitionCampaign)
            {
                relatedProject = ((RvAcquisitionCampaign) obj).getRelatedProject();
            }
            else if (obj instanceof RvLocator)
            {
                // A locator is resolved through its site structure first, then through the parent
                // of its point of view, and finally through its own project reference.
                RvSiteStructure ss = ((RvLocator) obj).getRelatedSiteStructure();

                if (ss != null)
                {
                    relatedProject = ss.getProject();
                }
                else
                {

                    RvSiteStructurePov sspov = ((RvLocator) obj).siteStructurePov();
                    relatedProject = sspov != null
                        && sspov.getParent() != null
                        && sspov.getParent().structure() != null
                            ? sspov.getParent().structure().getProject()
                            : null;

                    if (relatedProject == null)
                    {
                        relatedProject = ((RvLocator) obj).getProject();
                    }
                }
            }
            else if (obj instanceof RvDE)
            {
                relatedProject = ((RvDE) obj).getRelatedProject();
            }
            else if (obj instanceof RvDatabaseManager)
            {
                relatedProject = ((RvDatabaseManager) obj).getRelatedProject();
            }
            else if (obj instanceof RvProject)
            {
                relatedProject = (RvProject) obj;
            }
        }
        catch (Exception e)
        {
            Rvlog.logger.error("error in getRelatedProject");
            Rvlog.logger.error(Rvlog.toString(e));

            return null;
        }

        // A related project of another type than the one requested gives null instead of an
        // exception.
        if ((relatedProject != null) && clazz.isInstance(relatedProject))
        {
            try
            {
                return clazz.cast(relatedProject);
            }
            catch (ClassCastException e)
            {
                Rvlog.logger.warn("RvProjectManager:: the related project was not of the asked type");
                Rvlog.logger.warn(Rvlog.toString(e));
            }
        }

        return null;
    }

    public boolean containsLocatorsUHD()
    {
        List<IRvProject> allProjects = this.getProjects();

        if (RvUtil.isNullOrEmpty(allProjects))
        {
            return false;
        }

        for (IRvProject project : allProjects)
        {
            RvSiteStructure siteStructure = project.getSiteStructure();

            if (siteStructure != null)
            {
                if (siteStructure.containsLocatorsUHD())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Wraps the two objects in a list and applies the same identity comparison as the list form.
     */
    public static boolean belongToTheSameProject(Object obj1, Object obj2)
    {
        List<Object> lst = new ArrayList<>();
        lst.add(obj1);
        lst.add(obj2);

        return belongToTheSameProject_lst(lst);
    }

    /**
     * Compares the projects by identity. A null related project counts as a value too, so two
     * objects that both resolve to null are judged to be in the same project. An empty or
     * single-element list returns true.
     */
    public static boolean belongToTheSameProject_lst(List<Object> objects)
    {
        IRvProject commonProject = null;
        boolean bFirst = true;

        for (Object obj : objects)
        {
            IRvProject proj = getRelatedProject(obj);

            if (bFirst)
            {
                commonProject = proj;
                bFirst = false;
            }
            else
            {
                if (proj != commonProject)
                {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Loads the projects whose initial state is marked loaded, skipping those with restricted
     * access. It splits the given progress budget evenly among them and finally reports them in
     * one event marking the DE and octree as loaded but not the site structure.
     */
    public void loadProjectsAccordingToInitialStates(
        @NotNull RvTask task,
        int dedicatedTaskProgression,
        boolean bFireEvent)
    {

        List<IRvProject> projectsToLoad = new ArrayList<>();
        int i = 0;
        for (RvProject project : this.getProjects(RvProject.class))
        {
            // Indexes m_initialStates by the position among RvProject entries only, which matches
            // m_projects only while every project is an RvProject.
            ProjectInfo info = this.m_initialStates.get(i);
            if (info.loaded && !project.isRestrictedAccess())
            {
                projectsToLoad.add(project);
            }
            i++;
        }

        int nbProjectsToLoad = projectsToLoad.size();
        if (nbProjectsToLoad == 0)
        {
            return;
        }

        // Integer division drops the remainder, so a budget of 90 over 4 projects gives 22 each
        // and 2 points are never assigned.
        int taskProgressPerProject = dedicatedTaskProgression / nbProjectsToLoad;

        // The task's leaf progress may not be a multi-progress, in which case the per-project
        // stepping is skipped.
        RvProgressMulti progProjs = RvUtil.safeCastOrNull(task.getProgLeaf(), RvProgressMulti.class);
        if (progProjs != null)
        {
            progProjs.refreshSubProgs(projectsToLoad.size());
        }


        List<IRvProject> projectsLoaded = new ArrayList<>();
        for (IRvProject project : projectsToLoad)
        {
            project.load(task, taskProgressPerProject);
            projectsLoaded.add(project);

            if (progProjs != null)
            {
                progProjs.step(null);
            }
        }


        task.setLabelText(RvTranslation.getString("RvProjectManager.allProjectsLoaded"));

        if (bFireEvent && !RvUtil.isNullOrEmpty(projectsLoaded))
        {
            Rvlog.logger.debug("loadProjectsAccordingToInitialStates : before fireEventProjectsLoaded");

            this.fireEventProjectsLoaded(
                projectsLoaded,
                false,
                true,
                true);

            Rvlog.logger.debug("loadProjectsAccordingToInitialStates : after fireEventProjectsLoaded");
        }
    }

    /**
     * Gives every project its site structure, where a project named `DEFAULT` uses the operational
     * root name. Multi-campaigns are told about the projects only after all of them are assigned.
     * It ends by finishing the notification and firing a projects-loaded event flagged as a site
     * load.
     */
    public void loadAllProjectSiteStructures(
        String operationnalRootName,
        @Nullable RvTask task)

    {
        RvAppState appState = RvAppState.getCurrent();
        // In editor mode the locator cache is turned off before any structure is assigned.
        if ((appState != null) && (appState.getEditorMode()))
        {
            RvSiteStructure.setLocatorCacheEnabled(false);
        }

        // Without a caller task, a new task with its own progress notification is created so that
        // the steps below always have a task to report to.
        if (task == null)
        {
            task = new RvTask();
            task.setNotif((IRvNotifProgress) RvNotificationsManager.createNotif(
                "",
                "Load Site-Structure",
                0f));
        }

        Rvlog.logger.info("loadsitestructure : " + operationnalRootName);

        List<IRvProject> allProjects = this.getProjects();

        RvProgressMulti progMain = task.getProg();
        IRvProgress progSub = progMain.getSubProg();
        // The sub-progress is resized to one slot per project only when it is a multi-progress.
        RvProgressMulti progProjects = RvUtil.safeCastOrNull(progSub, RvProgressMulti.class);
        if (progProjects != null)
        {
            progProjects.refreshSubProgs(allProjects.size());
        }

        for (IRvProject proj : allProjects)
        {
            proj.assignSiteStructure(projectNameDefault.equals(proj.getName())
                ? operationnalRootName
                : proj.getName(), task);
        }

        for (RvMultiCampaign multiCampaign : this.m_multiCampaigns)
        {
            multiCampaign.onProjectsLoaded(allProjects);
        }

        task.getNotif().finish();

        this.fireEventProjectsLoaded(
            allProjects,
            true,
            false,
            false);
    }

    /**
     * Loads the project, informs every multi-campaign, and, when multi-campaigns exist, loads the
     * project's stations into every panel. With `bFireEvent` set, it reports the single project as
     * loaded for site, DE and octree.
     */
    public void reloadProject(
        IRvProject project,
        RvTask task,
        int dedicatedTaskProgression,
        boolean bFireEvent)
    {
        if (project == null)
        {
            return;
        }

        project.load(task, dedicatedTaskProgression);

        for (RvMultiCampaign multiCampaign : this.m_multiCampaigns)
        {
            multiCampaign.onProjectLoaded(project);
        }


        if (!this.m_multiCampaigns.isEmpty())
        {
            for (RvPanel panel : RvAppState.getCurrent()
                .panels())
            {
                // The panel call casts the project to `RvProject`.
                panel.loadStations((RvProject) project);
            }
        }

        if (bFireEvent)
        {
            List<IRvProject> projects = new ArrayList<>();
            projects.add(project);

            this.fireEventProjectsLoaded(
                projects,
                true,
                true,
                true);
        }
    }

    /**
     * With `bFireEvent` set, the app state may veto the unload first: a false answer to
     * `BEFORE_UNLOAD_PROJECT` returns without unloading. Without events, no veto is asked. After
     * unloading, multi-campaigns and panel stations are updated in the same way as in
     * `reloadProject`.
     */
    public void unloadProject(
        IRvProject project,
        boolean bFireEvent,
        @NotNull RvTask task)
    {
        if (project == null)
        {
            return;
        }

        if (bFireEvent)
        {
            boolean bProceed = (Boolean) RvAppState.getCurrent()
                .performBeforeAction(
                    RvAppState.OperationType.BEFORE_UNLOAD_PROJECT,
                    project);

            if (!bProceed)
            {
                return;
            }
        }

        project.unload(task);

        for (RvMultiCampaign multiCampaign : this.m_multiCampaigns)
        {
            multiCampaign.onProjectUnloaded(project);
        }


        if (!this.m_multiCampaigns.isEmpty())
        {
            for (RvPanel panel : RvAppState.getCurrent()
                .panels())
            {
                panel.unloadStations((RvProject) project);
            }
        }

        if (bFireEvent)
        {
            this.fireEventProjectUnloaded(project);
        }
    }

    /**
     * Ignores null and projects already registered, compared by identity. It appends an initial
     * state holding the project's current loaded flag with active set to false, keeping
     * `m_initialStates` aligned with `m_projects`. It then rebuilds the transition table so the
     * new index has its row and column.
     */
    public void addProject(IRvProject project, boolean bFireEvent)
    {
        if (project == null)
        {
            return;
        }

        if (this.containsProject(project))
        {
            return;
        }

        this.m_projects.add(project);
        this.m_initialStates.add(new ProjectInfo(() -> project, project.isLoaded(), false));

        if (project instanceof RvProject)
        {
            ((RvProject) project).setGroupRootName_DUM(this.m_groupRootName);
        }

        this.calcTransitionTable();

        if (bFireEvent)
        {
            this.fireEventProjectAdded(project);
        }
    }

    /**
     * Removes the entries at the same index from both parallel lists. It then rebuilds the
     * transition table, because every later project shifts down one index.
     */
    public void removeProject(IRvProject project, boolean bFireEvent)
    {
        if (project == null)
        {
            return;
        }

        if (!this.containsProject(project))
        {
            return;
        }

        int index = this.m_projects.indexOf(project);
        this.m_projects.remove(index);
        this.m_initialStates.remove(index);

        this.calcTransitionTable();

        if (bFireEvent)
        {
            this.fireEventProjectRemoved(project);
        }
    }

    /**
     * Uses reference identity, so an equal but distinct project object does not count as
     * contained.
     */
    public boolean containsProject(IRvProject project)
    {
        for (IRvProject proj : this.m_projects)
        {
            if (proj != project)
            {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Registers the project silently if needed and selects it, without loading it or firing any
     * event.
     */
    public void setActiveProject_DUM(IRvProject project)
    {

        if (!this.containsProject(project))
        {
            this.addProject(project, false);
        }

        RvSelectionManager.getCurrent()
            .setActiveProject(project);
    }

    /**
     * Registers the project if needed, reloads it when it is not loaded, and only then selects it.
     * With `bFireEvent` set, each of these steps fires its own event, and an active-modified event
     * comes last.
     */
    public void setActiveProject(
        IRvProject project,
        RvTask task,
        int dedicatedTaskProgression,
        boolean bFireEvent)
    {
        if (!this.containsProject(project))
        {
            this.addProject(project, bFireEvent);
        }

        if (!project.isLoaded())
        {
            this.reloadProject(project, task, dedicatedTaskProgression, bFireEvent);
        }

        RvSelectionManager.getCurrent()
            .setActiveProject(project);

        if (bFireEvent)
        {
            this.fireEventProjectIsActiveModified(project);
        }
    }

    /**
     * Resolves the node's project, makes that project active as in `setActiveProject`, and then
     * marks the node's item group active in that project's DE. A node with no related project does
     * nothing.
     */
    public void setActiveProjectAndGroup(
        RvGroupStructureNode gsnode,
        RvTask task,
        int dedicatedTaskProgression,
        boolean bFireEvent)
    {
        IRvProject relatedProject = getRelatedProject(gsnode);
        if (relatedProject == null)
        {
            return;
        }

        this.setActiveProject(
            relatedProject,
            task,
            dedicatedTaskProgression,
            bFireEvent);

        relatedProject.getDE()
            .setItemGroupActive(
                gsnode.getItemGroup(),
                bFireEvent);
    }

    /**
     * Shuts down each project's DE database by name, then requests a system-wide Derby shutdown
     * through the `shutdown=true` URL.
     */
    public void shutdownAllDatabases()
    {
        for (IRvProject project : this.m_projects)
        {
            if (project.getDE() != null)
            {
                project.getDE()
                    .shutdownDataBase(project.getDE()
                        .DBName());
            }
        }

        try
        {
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        }
        catch (SQLException se)
        {
            // a normal Derby system shutdown reports error code 50000 with state XJ015
            if (((se.getErrorCode() != 50000) || (!"XJ015".equals(se.getSQLState()))))
            {
                Rvlog.logger.error("error in shutdownAllDatabases");
                Rvlog.logger.error(Rvlog.toString(se));
            }
        }
        catch (Exception e)
        {
            // Any other failure during the shutdown is logged rather than thrown.
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }



    public void addProjectListener(RvProjectListener listener)
    {
        if (!this.m_listeners.contains(listener))
        {
            this.m_listeners.add(listener);
        }
    }

    public void removeProjectListener(RvProjectListener listener)
    {
        if (!this.m_listeners.contains(listener))
        {
            return;
        }

        this.m_listeners.remove(listener);
    }

    /**
     * Sends the project to every listener inside a configuration wrapper under the key `PROJECT`.
     * The removed, updated and active-modified events use the same form.
     */
    public void fireEventProjectAdded(IRvProject project)
    {
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("PROJECT", project);

        RvGenericEvent event = new RvGenericEvent(mgr);

        for (RvProjectListener listener : this.m_listeners)
        {
            listener.projectAdded(event);
        }
    }

    public void fireEventProjectRemoved(IRvProject project)
    {
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("PROJECT", project);

        RvGenericEvent event = new RvGenericEvent(mgr);

        for (RvProjectListener listener : this.m_listeners)
        {
            listener.projectRemoved(event);
        }
    }

    public void fireEventProjectUpdated(IRvProject project)
    {
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("PROJECT", project);

        RvGenericEvent event = new RvGenericEvent(mgr);

        for (RvProjectListener listener : this.m_listeners)
        {
            listener.projectUpdated(event);
        }
    }

    /**
     * Unlike the other events, the unload notification uses an `RvProjectEvent` built directly
     * from the project.
     */
    public void fireEventProjectUnloaded(IRvProject project)
    {
        RvProjectEvent event = new RvProjectEvent(project);

        for (RvProjectListener listener : this.m_listeners)
        {
            listener.projectUnloaded(event);
        }
    }

    public void fireEventProjectIsActiveModified(IRvProject project)
    {
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("PROJECT", project);

        RvGenericEvent event = new RvGenericEvent(mgr);

        for (RvProjectListener listener : this.m_listeners)
        {
            listener.projectIsActiveModified(event);
        }
    }

    /**
     * Wraps the project list under `PROJECTS` together with three flags saying whether the site
     * structure, the DE and the octree were loaded, and sends that to every listener.
     */
    public void fireEventProjectsLoaded(
        List<IRvProject> projects,
        boolean bLoadedSite,
        boolean bLoadedDE,
        boolean bLoadedOctree)
    {
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("PROJECTS", projects);

        mgr.setConfigurationItem("loadedSite", bLoadedSite);

        mgr.setConfigurationItem("loadedDE", bLoadedDE);

        mgr.setConfigurationItem("loadedOctree", bLoadedOctree);

        RvGenericEvent event = new RvGenericEvent(mgr);

        for (RvProjectListener listener : this.m_listeners)
        {
            listener.projectsLoaded(event);
        }
    }

    /**
     * Defaults to skipping unloaded objects.
     */
    public RvTreeTableUserObjectStructure getTreeTableUserObjectStructure(IRvProject.TreeTableType type)
    {
        return getTreeTableUserObjectStructure(
            type,
            true);
    }

    /**
     * When more than one project is registered, it builds a movable root holding the
     * single-campaign projects, appends one subtree per multi-campaign, and computes the size once
     * all subtrees are in. Otherwise it returns the active project's tree. `skipUnloadedObj`
     * reaches only the multi-campaign subtrees.
     */
    public RvTreeTableUserObjectStructure getTreeTableUserObjectStructure(
        IRvProject.TreeTableType type,
        boolean skipUnloadedObj)
    {

        if (this.isModeSite())
        {
            IRvTreeTableComponent rootComponent =
                new IRvTreeTableComponent() {
                    @Override
                    public boolean allowsMove()
                    {
                        return true;
                    }
                };

            RvTreeTableUserObjectStructure myDataTree =
                IRvProject.toTreeTableUserObjectStructure(
                    rootComponent,
                    this.m_singleCampaigns,
                    type,
                    false);

            for (RvMultiCampaign multiCampaign : this.m_multiCampaigns)
            {
                myDataTree.addSubTree(multiCampaign
                    .toTreeTableUserObjectStructure(
                        type,
                        false,
                        skipUnloadedObj));
            }

            myDataTree.calculateSize();

            return myDataTree;
        }

        return RvSelectionManager.getActiveProject()
            .getTreeTableComponent(type)
            .toTreeTableUserObjectStructure(true);
    }

    /**
     * In site mode it concatenates, for each project, a header line, a newline and that project's
     * description, with nothing added between projects. Otherwise it returns only the active group
     * structure's description.
     */
    public String getGroupStructureDescription(boolean bWithItems)
    {
        String desc = "";

        if (this.isModeSite())
        {
            for (IRvProject project : this.m_projects)
            {
                desc += "GROUP STRUCTURE OF PROJECT " + project.getName();

                String descThisProject =
                    project.getGroupStructure()
                        .getMyDescription(bWithItems);

                desc += "\n" + descThisProject;
            }

            return desc;
        }
        desc = RvSelectionManager.getActiveGroupStructure()
            .getMyDescription(bWithItems);

        return desc;
    }

    public void writeAllUserDefinedCoordinateSystemFiles()
    {
        for (RvProject project : this.getProjects(RvProject.class))
        {
            project.writeUserDefinedCoordinateSystemFile();
        }
    }

    /**
     * True as soon as one `RvProject` offers visiting mode for its main acquisition key.
     */
    public boolean isVisitingModeAvailable()
    {
        for (RvProject project : this.getProjects(RvProject.class))
        {
            if (project.isVisitingModeAvailable(project.getMainAcquisitionKey()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * With `loadedOnly` false, an unloaded project that has an octree also counts.
     */
    public boolean hasPointCloudOctrees(boolean loadedOnly)
    {
        for (RvProject project : this.getProjects(RvProject.class))
        {
            if (project.hasOctree() && (!loadedOnly || project.isLoaded()))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Appends an `idde` element holding the main project's DE id. It returns false, without
     * writing anything, when there is no main project.
     */
    public boolean writeIDDEToXML(Element appstateElem)
    {

        IRvProject project = this.getMainProject();

        if (project == null)
        {
            Rvlog.logger.error("There is no main project. can't write app.xml");

            return false;
        }

        Element iddeElement = RvXmlHelper.appendChildWithNodeName(appstateElem, "idde");

        // fallback id written when the project has no DE
        String valueToWrite =
            String
                .valueOf(project.getDE() != null ? project.getDE().id()
                    : 2);

        RvXmlHelper.appendTextNode(iddeElement, valueToWrite);

        return true;
    }


    /**
     * In site mode the Project elements fill the initial states. Otherwise the main project reads
     * the document itself and keeps the active flag it received in `init`. The active project
     * becomes the last project flagged active, or index 0 when none is flagged, so at least one
     * project must be registered.
     */
    public void readXML(Element docEle)
    {
        if (this.isModeSite())
        {
            this.readSiteModeXML(docEle);
        }
        else
        {
            IRvProject project = this.getMainProject();
            if (project instanceof RvProject)
            {
                ((RvProject) project).readAppXml(docEle);
            }
            else
            {
                Rvlog.logger.error("Main Project is miscast : "
                    + project.getClass()
                        .getSimpleName());
            }
        }


        IRvProject active = null;

        // m_initialStates is read by the same index as m_projects, so both lists must stay
        // aligned; init, initMultiProjects, addProject and removeProject update them in step.
        for (int i = 0; i < this.m_projects.size(); i++)
        {
            ProjectInfo info = this.m_initialStates.get(i);
            IRvProject project = this.m_projects.get(i);

            if (info.active)
            {
                if (active != null)
                {
                    Rvlog.logger.warn("There are more than one active project. keeping the last one : "
                        + project.getName());
                }

                active = project;
            }
        }

        if (active == null)
        {
            active = this.m_projects.get(0);
        }

        RvSelectionManager.getCurrent()
            .setActiveProject(active);
    }

    /**
     * Each Project element needs a `path` child whose text is matched against project names. The
     * matching index j addresses `m_initialStates`, which is valid because filtering by
     * `IRvProject` keeps every project in `m_projects` order. If two names match, the last one
     * wins. A missing unloaded attribute means loaded.
     */
    private void readSiteModeXML(Element docEle)
    {
        NodeList projectNodes = docEle.getElementsByTagName("Project");

        int num = projectNodes.getLength();

        if (num == 0)
        {
            Rvlog.logger.warn("loading an unfit app.xml. are you still developping?");
        }

        for (int i = 0; i < num; i++)
        {
            Element projElem = (Element) projectNodes.item(i);

            Element pathElem = RvXmlHelper.getFirstChild(projElem, "path");

            if (pathElem != null)
            {
                RvXmlHelper.getBooleanAttribute(
                    pathElem,
                    ABSOLUTE,
                    false);

                boolean bIsActive =
                    RvXmlHelper.getBooleanAttribute(
                        projElem,
                        ACTIVE,
                        false);

                String path = pathElem.getTextContent();

                RvProject project = null;
                ProjectInfo pInfo = null;

                List<IRvProject> projects = this.getProjects(IRvProject.class);

                for (int j = 0; j < projects.size(); j++)
                {
                    IRvProject p = projects.get(j);

                    if ((p instanceof RvProject)
                        && (p.getName().equals(path)))
                    {
                        project = (RvProject) p;

                        pInfo = this.m_initialStates.get(j);
                    }
                }

                // A path that names no registered project is only logged, and the initial states
                // keep their earlier values.
                if (project != null)
                {
                    project.readAppXml(projElem);

                    boolean bIsUnload =
                        RvXmlHelper.getBooleanAttribute(
                            projElem,
                            UNLOADED,
                            false);


                    pInfo.loaded = !bIsUnload;

                    pInfo.active = bIsActive;

                }
                else
                {
                    Rvlog.logger.error(MessageFormat.format(
                        "Project Node for path {0} points to NO project.",
                        path));
                }

            }
            else
            {
                Rvlog.logger.error("Project Node in app.xml MUST hav one <path> child.");
            }
        }
    }

    /**
     * Looks the path up with `bIsAbsPath` false first, and calls again with true only when that
     * finds nothing.
     */
    private IRvProject getProjectByPath(String path)
    {
        IRvProject p = this.getProjectByPath(
            path,
            false);

        if (p == null)
        {
            p = this.getProjectByPath(
                path,
                true);
        }

        return p;
    }

    /**
     * Compares names ignoring case and returns the first match, or null for a null name.
     */
    public IRvProject getProjectByName(String name)
    {
        if (name == null)
        {
            return null;
        }

        for (IRvProject project : this.m_projects)
        {
            if (name.equalsIgnoreCase(project.getName()))
            {
                return project;
            }
        }
        return null;
    }

    /**
     * Matches the project id exactly and returns the first match.
     */
    public IRvProject getProjectByID(String uid)
    {
        if (uid == null)
        {
            return null;
        }
        for (IRvProject project : this.m_projects)
        {
            if (uid.equals(project.getProjectID()))
            {
                return project;
            }
        }
        return null;
    }

    /**
     * Never returns null: an empty string stands for a missing main project or DE, after logging.
     */
    @NotNull
    public String getDeFolder()
    {
        if ((this.getMainProject() != null)
            && (this.getMainProject()
                .getDE() != null))
        {
            return this.getMainProject()
                .getDE()
                .DEDirectory();
        }

        Rvlog.logger.error("No main project or DE was found !");

        return "";
    }

    private IRvProject getProjectByPath(String path, boolean bIsAbsPath)
    {
        for (IRvProject project : this.m_projects)
        {
            if (isSameProjectPath(path, project, bIsAbsPath))
            {
                return project;
            }

        }
        return null;
    }

    /**
     * Matches when the project's path and the given string are equal as `Path` objects, or when
     * the project name equals the string exactly, with case sensitivity. For example, "North"
     * matches a project named North wherever its folder lies. `Paths.get` throws
     * `InvalidPathException` for a string that is not a valid path.
     */
    private static boolean isSameProjectPath(
        String path,
        IRvProject project,
        boolean bIsAbsPath)
    {
        boolean trottinette =
            Paths.get(project.getPathAsString())
                .equals(Paths.get(path));

        if (trottinette)
        {
            return true;
        }

        if (!project.getName()
            .equals(path))
        {
            return false;
        }

        return true;
    }

    /**
     * In site mode it writes one Project element per `RvProject`, flagging unloaded and active
     * projects and storing the name as the path text that `readSiteModeXML` matches. In single
     * mode the main project writes straight into `parentElem`.
     */
    public void writeXML_APP(Element parentElem)
    {
        if (RvUtil.isNullOrEmpty(this.m_projects))
        {
            return;
        }

        IRvProject activeProject = RvSelectionManager.getActiveProject();

        if (this.isModeSite())
        {
            for (IRvProject p : this.m_projects)
            {
                if (p instanceof RvProject)
                {
                    RvProject project = (RvProject) p;

                    Element projectNode = RvXmlHelper.appendChildWithNodeName(
                        parentElem,
                        "Project");

                    if (!project.isLoaded())
                    {
                        projectNode.setAttribute(UNLOADED, "true");
                    }

                    if (project == activeProject)
                    {
                        projectNode.setAttribute(ACTIVE, "true");
                    }

                    Element pathElem = RvXmlHelper.appendChildWithNodeName(
                        projectNode,
                        "path");

                    RvXmlHelper.appendTextNode(pathElem, project.getName());

                    project.writeXML_APP(projectNode);
                }
            }
        }
        else
        {
            IRvProject project = this.getMainProject();

            if (project instanceof RvProject)
            {
                ((RvProject) project).writeXML_APP(parentElem);
            }
        }
    }

    @Nullable
    public IRvProject getMainProject()
    {
        return getMainProject(IRvProject.class);
    }

    /**
     * The main project is always index 0. Asking for a type it does not have is logged and gives
     * null instead of a `ClassCastException`.
     */
    @Nullable
    public <T extends IRvProject> T getMainProject(Class<T> clazz)
    {
        if (RvUtil.isNullOrEmpty(this.m_projects))
        {
            return null;
        }

        IRvProject ret = this.m_projects.get(0);

        if (ret != null)
        {
            try
            {
                return clazz.cast(ret);
            }
            catch (ClassCastException e)
            {
                Rvlog.logger.error("tried to cast project into a class that it is not (probably MySurveProject)");
                Rvlog.logger.error("the project is a " + ret.getClass().getSimpleName());
                Rvlog.logger.error(Rvlog.toString(e));
                return null;
            }
        }

        return null;
    }

    /**
     * If the shared manager already holds projects, each is unloaded without events or veto, and
     * the manager is thrown away and recreated. Listeners registered on the old instance go with
     * it. A `ForbiddenProjectError` from `init` is logged and turned into null.
     */
    public static IRvProject initMainProject(
        IRvProject projectStructureToLoad,
        RvConfiguration config,
        IRvUser user)
    {
        RvProjectManager current = RvProjectManager.getCurrent();
        if (!current.m_projects.isEmpty())
        {
            Rvlog.logger.error("The ProjectManager was already inited with projects : ");
            for (IRvProject p : current.m_projects)
            {
                Rvlog.logger.error("  > " + p.getName());
                current.unloadProject(
                    p,
                    false,
                    RvTask.NULL());
            }

            Rvlog.logger.error("throwing away");

            s_current = null;
            current = getCurrent();
        }

        try
        {
            return current.init(projectStructureToLoad, config, user);
        }
        catch (ForbiddenProjectError e)
        {
            Rvlog.logger.error("error in initMainProject");
            Rvlog.logger.error(Rvlog.toString(e));
            return null;
        }
    }

    /**
     * Appends the given project to all three lists with an initial state that is loaded and
     * active, then expands a site project into its sub-projects and builds the transition table
     * over the full list. Each project must then pass the security check, where the first failure
     * returns null. Passing projects get the group root name and a user folder. The main project
     * is finally selected.
     */
    protected IRvProject init(
        IRvProject projectStructureToLoad,
        RvConfiguration config,
        IRvUser user)
        throws ForbiddenProjectError
    {
        this.m_projects
            .add(projectStructureToLoad);

        this.m_singleCampaigns
            .add(projectStructureToLoad);

        this.m_initialStates
            .add(new ProjectInfo(
                () -> projectStructureToLoad,
                true,
                true));

        if (projectStructureToLoad.isSiteMode())
        {
            // A project reporting site mode is assumed to implement `IRvSiteProject`.
            initMultiProjects((IRvSiteProject) projectStructureToLoad);
        }

        this.calcTransitionTable();


        for (IRvProject proj : this.m_projects)
        {
            if (!proj.checkSecurity(config))
            {

                Rvlog.logger.error(
                    "Project {} didn't pass the security check!",
                    proj.getName() != null ? proj.getName() : "");

                return null;
            }

            if (proj instanceof RvProject)
            {
                ((RvProject) proj).setGroupRootName_DUM(this.getGroupRootName());
            }

            File userFolder = config.get_COMPUTED_USER_PATH(
                proj,
                false)
                .toFile();

            if (!userFolder.exists())
            {
                userFolder.mkdirs();
            }
        }


        RvSelectionManager.getCurrent()
            .setActiveProject(this.getMainProject());

        return this.getMainProject();
    }

    /**
     * Initializes the site project and appends each of its `RvProject` entries to `m_projects`,
     * `m_singleCampaigns` and `m_initialStates` in the same step, reusing the site's `ProjectInfo`
     * so that its flags become the initial states. Each multi-campaign is then plugged into all of
     * these projects, and its campaigns are removed from the single-campaign list.
     */
    private void initMultiProjects(IRvSiteProject siteProjectToInit)
    {
        if (siteProjectToInit == null)
        {
            Rvlog.logger.error("Can't initialize multiprojects - siteProject is null!");
            return;
        }

        siteProjectToInit.init();

        List<RvProject> projectsThisSite = new ArrayList<>();

        for (ProjectInfo info : siteProjectToInit.getProjects())
        {
            IRvProject proj = info.getProject();

            if (!(proj instanceof RvProject))
            {
                continue;
            }

            projectsThisSite.add((RvProject) proj);

            this.m_projects.add(
                proj);

            this.m_singleCampaigns.add(
                proj);

            this.m_initialStates.add(
                info);
        }

        List<RvMultiCampaign> multiCampaigns = siteProjectToInit.getMultiCampaigns();
        if (!RvUtil.isNullOrEmpty(multiCampaigns))
        {
            for (RvMultiCampaign multiCampaign : multiCampaigns)
            {
                multiCampaign.plugToProjects(projectsThisSite);


                List<RvProject> campaigns = multiCampaign.getCampaigns();
                if (!RvUtil.isNullOrEmpty(campaigns))
                {
                    this.m_singleCampaigns.removeAll(campaigns);
                }

                this.m_multiCampaigns.add(multiCampaign);
            }
        }
    }

    /**
     * The `|=` operator does not short-circuit, so every 3D panel is refreshed even after one
     * reports a change.
     */
    public boolean updateAllOctreeDisplayedNodesBranchGroups()
    {
        boolean bSomethingWasDone = false;

        if (RvAppState.getCurrent() == null)
        {
            return false;
        }

        for (RvPanel p : RvAppState.getCurrent()
            .getPanelsForType(
                RvAppState.FrameType.VIEW3D))
        {
            bSomethingWasDone |= p.updatePointCloudDisplayed();
        }

        return bSomethingWasDone;
    }




    /**
     * Reads the text of the `path` child and resolves it as a defining path.
     */
    public RvSiteStructureNode readSiteStructureNode(Element xml_sitelevelview)
    {
        String ssNodePath = RvXmlHelper.getTextValue(xml_sitelevelview, "path");
        return getSSNode(ssNodePath);
    }

    public void writeSiteStructureNodePath(
        Element xml_sitelevelview,
        RvSiteStructureNode structureNode)
    {
        Element pathNode = RvXmlHelper.appendChildWithNodeName(xml_sitelevelview,
            "path");

        RvXmlHelper.appendTextNode(pathNode, getDefiningPath(structureNode));
    }

    /**
     * Produces the defining path "project|relativePath" for a node, such as "North|Level1/Room2".
     * A null node gives an empty string.
     */
    public String getDefiningPath(RvSiteStructureNode structureNode)
    {
        if (structureNode == null)
        {
            return "";
        }

        String path = structureNode.pathRelatedToRootNodeAsString();
        return getDefiningPath(
            structureNode,
            path);
    }

    /**
     * The getter resolves the inner path inside the chosen project's site structure, and a missing
     * project or structure gives null. Failures are logged here, so callers receive null without
     * further detail.
     */
    public RvSiteStructureNode getSSNode(String path)
    {
        BiFunction<String, IRvProject, RvSiteStructureNode> actualGetter = (
            actualPath,
            project) -> Optional.ofNullable(project)
                .map(IRvProject::getSiteStructure)
                .map(siteStruct -> siteStruct.getNodeByPath(Paths.get(actualPath)))
                .orElse(null);

        RvSiteStructureNode withPath = this.getWithPath(
            path,
            actualGetter);

        if (withPath == null)
        {
            Rvlog.logger.warn("Could not find Site Structure Node with path " + path);
        }

        return withPath;
    }

    /**
     * A locator's defining path prefixes its name with its project's name.
     */
    public String getDefiningPath(RvLocator locator)
    {
        if (locator == null)
        {
            return "";
        }

        String name = locator.name();
        return getDefiningPath(
            locator,
            name);
    }

    /**
     * Resolves the locator by name inside the chosen project, whether it is a standard or a
     * high-resolution locator.
     */
    public RvLocator getLocatorWhetherStandardOrHighReso(String locatorPath)
    {
        BiFunction<String, IRvProject, RvLocator> actualGetter = (
            actualPath,
            project) -> Optional.ofNullable(project)
                .map(IRvProject::getSiteStructure)
                .map(siteStruct -> siteStruct.getLocatorWhetherStandardOrHighReso(actualPath))
                .orElse(null);

        RvLocator withPath = this.getWithPath(
            locatorPath,
            actualGetter);

        if (withPath == null)
        {
            Rvlog.logger.warn("Could not find RvLocator with path " + locatorPath);
        }

        return withPath;
    }

    /**
     * Without a related `RvProject` the path is returned without any prefix.
     */
    private String getDefiningPath(Object what, String path)
    {
        RvProject p = getRelatedProject(
            what,
            RvProject.class);
        if (p != null)
        {
            return p.m_name + PATH_SPLIT_CHAR + path;
        }

        return path;
    }

    /**
     * Splits on the pipe. One part means a path in the main project, with a warning in site mode.
     * Two parts are trimmed and give the project, found by path or name, and the inner path, so
     * "North | Level1" resolves "Level1" in North. More parts give null. `split` drops trailing
     * empty strings, so "North|" counts as one part.
     */
    private <T> T getWithPath(
        String path,
        BiFunction<String, IRvProject, T> actualGetter)
    {
        if (path == null)
        {
            return null;
        }

        String[] split = path.split(PATH_SPLIT_CHAR_REGEX);

        String actualPath;
        IRvProject project;

        switch (split.length)
        {
            case 1:
                if (this.isModeSite())
                {
                    Rvlog.logger.warn("trying to find a thing node without project path, but we're in site mode this is probably not ok");
                    Rvlog.logger.warn("the path was : " + path);
                }

                actualPath = split[0];
                project = this.getMainProject();
                break;
            case 2:
                project = this.getProjectByPath(split[0].trim());
                actualPath = split[1].trim();
                break;
            default:
                actualPath = null;
                project = null;
                Rvlog.logger.error(
                    "Error trying to find something in RvProjctManager, there were too many\"|\" chars in given path : "
                        + path);
        }

        return Optional.ofNullable(project)
            .map(p -> actualGetter.apply(
                actualPath,
                p))
            .orElse(null);
    }

    /**
     * Initializes every `RvProject` and removes those that fail, without events. Iterating over
     * the copy returned by `getProjects` is what allows the removal inside the loop. The failed
     * names are then reported in one dialog. Finally it points Derby's error log at derby.log in
     * the main project's database folder.
     */
    public void initAllProjects(
        @Nullable RvAppState appState,
        @Nullable String deDirectorySuffix,
        @Nullable String dbDirectorySuffix,
        @Nullable String dbName,
        @Nullable RvConfiguration configuration)
    {
        Deque<String> badProjects = new ArrayDeque<>();

        for (RvProject project : this.getProjects(RvProject.class))
        {
            if (!project.initialize(
                deDirectorySuffix,
                dbDirectorySuffix,
                dbName,
                appState,
                configuration))
            {
                badProjects.add(project.getName());
                this.removeProject(project, false);
            }
        }

        if (!badProjects.isEmpty())
        {
            // `ArrayDeque.add` appends at the tail and `pop` takes the head, so for failures A, B,
            // C the variable named last holds "A" and others holds "B, C".
            String last = badProjects.pop();
            String others = String.join(", ", badProjects);
            String message;

            if (RvUtil.isNullOrEmpty(others))
            {
                message = RvTranslation.getString("RvProjectManager.ttc.oneProjectError", last);
            }
            else
            {
                message = RvTranslation.getString("RvProjectManager.ttc.multiProjectError", others, last);
            }

            JOptionPane.showMessageDialog(
                appState != null ? appState.getApplicationFrame() : null,
                message,
                "Mode SITE : " + this.getMainProject().getName(),
                JOptionPane.WARNING_MESSAGE);
        }

        Properties properties = System.getProperties();

        RvProject mainProject = this.getMainProject(RvProject.class);
        if (mainProject == null)
        {
            Rvlog.logger.error("No main project found!");
            return;
        }

        // With no database suffix there is no folder for the log, so the Derby property is left
        // untouched.
        if (dbDirectorySuffix == null)
        {
            Rvlog.logger.warn(
                "Main project '{}' has no DE directory!",
                mainProject.name());

            return;
        }


        Path dbDirectory = mainProject.userRootDirectory()
            .resolve(dbDirectorySuffix);


        Path newderbylogLocation = dbDirectory.resolve("derby.log");
        RvUtilFile.ensureFolderExists(dbDirectory);


        Rvlog.logger.info(
            "Derby log path : {}",
            newderbylogLocation);

        // Setting this system property redirects Derby's error stream to the chosen file.
        properties.put(
            "derby.stream.error.file",
            newderbylogLocation.toString());
    }

    /**
     * Unloads each `RvProject` directly, with no veto, multi-campaign notification or event.
     */
    public void unloadAllProjects(@NotNull RvTask task)
    {
        this.getProjects(RvProject.class)
            .forEach(proj -> proj.unload(task));
    }


    /**
     * Each project appends its own coordinate systems to one shared list, so duplicate filtering
     * applies across projects when requested.
     */
    public List<IRvCoordinateSystem> getAllProjectCoordinateSystems(boolean bAvoidDuplicates)
    {
        List<IRvCoordinateSystem> listFull = new ArrayList<>();

        List<RvProject> tousLesProjets = this.getProjects(RvProject.class);

        for (RvProject project : tousLesProjets)
        {
            project.addProjectCoordinateSystemsToList(
                bAvoidDuplicates,
                listFull);
        }

        return listFull;
    }

    /**
     * A user-defined system is always added. Any other system is skipped when the list already
     * holds a system that is not user-defined, has the same name ignoring case, and has an
     * inner-to-parent transform equal within `RvAlgoSettings.EPSILON`.
     */
    public static void addAvoidingDuplication(
        List<IRvCoordinateSystem> listFull,
        IRvCoordinateSystem cs)
    {
        boolean bAlreadyListed = false;

        if (cs.getType() != IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED)
        {
            Matrices.Mat4d mtx = cs.getTransformInnerToParent();

            for (IRvCoordinateSystem cslisted : listFull)
            {
                if (cslisted.getType() == IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED)
                {
                    continue;
                }

                if (!cslisted.getSystemName()
                    .equalsIgnoreCase(cs.getSystemName()))
                {
                    continue;
                }

                if (!mtx.epsilonEquals(
                    cslisted.getTransformInnerToParent(),
                    RvAlgoSettings.EPSILON))
                {
                    continue;
                }

                bAlreadyListed = true;
                break;
            }
        }

        if (!bAlreadyListed)
        {
            listFull.add(cs);
        }
    }

    /**
     * Returns null instead of failing when there is no `RvProject` main project.
     */
    public IRvCoordinateSystem getCommunCoordinateSystem()
    {
        RvProject mainProject = this.getMainProject(RvProject.class);

        if (mainProject == null)
        {
            return null;
        }

        return mainProject.getNativeToCommonCS();
    }

    /**
     * Only loaded projects with no main acquisition campaign yet load their point cloud.
     */
    public void initializePointClouds(@NotNull RvTask task)
    {
        List<RvProject> tousLesProjets = this.getProjects(RvProject.class);

        for (RvProject project : tousLesProjets)
        {
            if (project.isLoaded())
            {
                if (project.getMainAcquisitionCampaign() == null)
                {
                    project.loadSIOC(task);
                }
            }
        }
    }

    /**
     * Composes the from-project's data-to-common matrix with the to-project's common-to-data
     * matrix, starting from a copy of the latter. When only one side has a matrix, that side alone
     * is returned. Null means identity: the same project on both sides, or no matrix on either
     * side.
     */
    public static Matrices.Mat4d calcTransitionMatrix(
        IRvProject projFrom,
        IRvProject projTo)
    {
        if (projFrom == projTo)
        {
            return null;
        }

        Matrices.Mat4d mat = null;

        if ((projTo != null) && projTo.matrixDataToCommonExists())
        {
            mat = new Matrices.Mat4d(projTo.getMatCommonToData(false));
        }

        if ((projFrom != null) && projFrom.matrixDataToCommonExists())
        {
            if (mat == null)
            {
                mat = new Matrices.Mat4d(projFrom.getMatDataToCommon(false));
            }
            else
            {
                mat.mul(projFrom.getMatDataToCommon(false));
            }
        }

        return mat;
    }

    /**
     * The same composition applied to raw matrices. Identical references, including two nulls,
     * give null.
     */
    public static Matrices.Mat4d calcTransitionMatrix(
        Matrices.Mat4d projFrom,
        Matrices.Mat4d projTo)
    {
        if (projFrom == projTo)
        {
            return null;
        }

        Matrices.Mat4d mat = null;

        if (projTo != null)
        {
            mat = new Matrices.Mat4d(projTo);
        }

        if (projFrom != null)
        {
            if (mat == null)
            {
                mat = new Matrices.Mat4d(projFrom);
            }
            else
            {
                mat.mul(projFrom);
            }
        }

        return mat;
    }

    /**
     * A null endpoint stands for the common system, so the other project's own matrix is returned.
     * Otherwise the precomputed table entry is returned as is, so changing the returned matrix
     * changes the table. A project missing from the manager is logged and gives null.
     */
    public Matrices.Mat4d getTransitionMatrixFast(
        @Nullable IRvProject projFrom,
        @Nullable IRvProject projTo)
    {
        if (projFrom == projTo)
        {
            return null;
        }

        if (projFrom == null)
        {
            return projTo.getMatCommonToData(false);
        }

        if (projTo == null)
        {
            return projFrom.getMatDataToCommon(false);
        }

        int i = this.getProjectIndex(projFrom);
        int j = this.getProjectIndex(projTo);

        if ((i == -1) || (j == -1))
        {
            Rvlog.logger.error("At least one of these projects doesn't exist in the manager: " + projFrom + ", "
                + projTo);
        }
        else
        {
            return this.m_tableTransitions[i][j];
        }
        return null;
    }

    /**
     * Uses the shared manager's table.
     */
    public static Matrices.Mat4d getTransitionMatrix(
        @Nullable IRvProject projFrom,
        @Nullable IRvProject projTo)
    {
        RvProjectManager pm = RvProjectManager.getCurrent();

        return pm != null ? pm.getTransitionMatrixFast(projFrom, projTo) : null;
    }

    /**
     * The input point is copied and the copy transformed, and a null matrix leaves it unchanged.
     */
    public static Points.Point3d getPoint(
        @NotNull Points.Point3d P,
        IRvProject projFrom,
        IRvProject projTo)
    {
        Matrices.Mat4d mtx = getTransitionMatrix(projFrom, projTo);
        Points.Point3d result = new Points.Point3d(P);
        if (mtx != null)
        {
            mtx.transform(result);
        }
        return result;
    }

    public static Points.Point3f getPoint(
        @NotNull Points.Point3f P,
        IRvProject projFrom,
        IRvProject projTo)
    {
        Matrices.Mat4d mtx = getTransitionMatrix(projFrom, projTo);
        Points.Point3f result = new Points.Point3f(P);
        if (mtx != null)
        {
            mtx.transform(result);
        }
        return result;
    }



    /**
     * When both projects are the same, the input list itself is returned, not a copy. Otherwise
     * each point is converted into a new list.
     */
    public static List<Points.Point3d> getPoints(
        List<Points.Point3d> list,
        IRvProject projFrom,
        IRvProject projTo)
    {
        if (list == null)
        {
            return null;
        }

        if (projFrom == projTo)
        {
            return list;
        }
        else
        {
            List<Points.Point3d> res = new ArrayList<>();
            for (Points.Point3d P : list)
            {
                res.add(RvProjectManager.getPoint(P, projFrom, projTo));
            }
            return res;
        }
    }


    /**
     * A null vector gives null. Otherwise a copy is transformed by the transition matrix.
     */
    public static Vectors.Vector3d getVector(
        Vectors.Vector3d V,
        @Nullable IRvProject projFrom,
        @Nullable IRvProject projTo)
    {
        if (V == null)
        {
            return null;
        }

        Vectors.Vector3d result = new Vectors.Vector3d(V);

        Matrices.Mat4d mtx = getTransitionMatrix(projFrom, projTo);
        if (mtx != null)
        {
            mtx.transform(result);
        }
        return result;
    }


    public static Vectors.Vector3f getVector(
        Vectors.Vector3f V,
        IRvProject projFrom,
        IRvProject projTo)
    {
        Vectors.Vector3f result = new Vectors.Vector3f(V);

        Matrices.Mat4d mtx = getTransitionMatrix(projFrom, projTo);
        if (mtx != null)
        {
            mtx.transform(result);
        }
        return result;
    }

    /**
     * Converts p1 into `refProject2`'s frame and measures it against p2, which is taken to be in
     * that frame already.
     */
    public static double distance(
        Points.Point3d p1,
        IRvProject refProject1,
        Points.Point3d p2,
        IRvProject refProject2)
    {
        p1 = getPoint(p1, refProject1, refProject2);

        return RvUtilGeom.distance(p1, p2);
    }

    public static double distanceCarree(
        Points.Point3d p1,
        IRvProject refProject1,
        Points.Point3d p2,
        IRvProject refProject2)
    {
        p1 = getPoint(p1, refProject1, refProject2);

        return RvUtilGeom.distanceCarree(p1, p2);
    }

    /**
     * Recomputes all n×n entries from scratch, and the diagonal is null because each project maps
     * onto itself. Always returns true.
     */
    public boolean calcTransitionTable()
    {
        int num = this.m_projects.size();

        this.m_tableTransitions = new Matrices.Mat4d[num][num];

        for (int i = 0; i < num; i++)
        {
            for (int j = 0; j < num; j++)
            {
                this.m_tableTransitions[i][j] =
                    RvProjectManager.calcTransitionMatrix(
                        this.m_projects.get(i),
                        this.m_projects.get(j));
            }
        }

        return true;
    }

    /**
     * Uses `List.indexOf`, so it returns -1 for an unknown project.
     */
    public int getProjectIndex(IRvProject projectOctree)
    {
        return this.m_projects.indexOf(projectOctree);
    }

    /**
     * An out-of-range index is logged and gives null instead of throwing.
     */
    public IRvProject getProject(int index)
    {
        if ((index >= 0) && (index < this.m_projects.size()))
        {
            return this.m_projects.get(index);
        }

        Rvlog.logger.error("Cannot access project index " + index);
        return null;
    }

    /**
     * Returns null, not an empty list, when there are no projects. Unloaded projects and projects
     * without a main campaign are skipped.
     */
    public static List<RvSpatialIndexingHelper> getAllLoadedSpatialIndexingHelpers()
    {
        List<RvSpatialIndexingHelper> SIHs = new ArrayList<>();

        RvProjectManager projectManager = RvProjectManager.getCurrent();
        List<IRvProject> projects = projectManager != null ? projectManager.getProjects() : null;

        if (RvUtil.isNullOrEmpty(projects))
        {
            return null;
        }

        for (IRvProject project : projects)
        {
            if (!project.isLoaded())
            {
                continue;
            }

            RvAcquisitionCampaign mainCampaign = project.getMainAcquisitionCampaign();
            if (mainCampaign == null)
            {
                continue;
            }

            SIHs.add(mainCampaign.spatialIndexingHelper());
        }

        return SIHs;
    }

    /**
     * Builds a project with an empty name from the path and hydrates it, without registering it
     * with the manager.
     */
    public static RvProject readProject(Path path)
    {
        RvProject project = new RvProject(
            "",
            path);

        project.hydrate(
            true,
            false,
            false,
            null,
            0);

        return project;
    }

    /**
     * An `IOException` is logged and added to the notification, and the method then returns false.
     */
    public boolean saveSiteStructureFile(
        IRvProject project,
        boolean bWorkspace,
        @NotNull IRvNotification notif)
    {
        if (project == null)
        {
            return false;
        }

        try
        {
            return project.saveSiteStructureFile(bWorkspace, notif);
        }
        catch (IOException e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
            notif.addError(e.getMessage());
        }

        return false;
    }

    /**
     * Saves to the workspace, records a success or failure message on a new notification, and
     * finishes the notification last.
     */
    public void saveSiteTask(
        IRvProject project,
        RvTranslation tText)
    {
        IRvNotification notif =
            RvNotificationsManager.createNotif(
                "",
                tText.toString(),
                0f);

        boolean bSuccess =
            this.saveSiteStructureFile(
                project,
                true,
                notif);

        if (bSuccess)
        {
            notif.addInfo(RvTranslation.getString("ContextualMenuManager.ttc.saveSiteStructureSuccess"));
        }
        else
        {
            notif.addError(RvTranslation.getString("ContextualMenuManager.ttc.saveSiteStructureFail"));
        }

        notif.finish();
    }

    /**
     * Runs asynchronously through `CompletableFuture.supplyAsync`. An unpublished project
     * publishes into its own path. An already-published project asks for a target folder, refuses
     * one inside the project's own folder, and requires `ensureEmptyDirectory` to succeed. For
     * example, a project at /data/P with /data/P/out chosen is refused, while /data/Q may proceed.
     */
    public CompletableFuture<Boolean> publishTask(
        @Nullable IRvProject project)
    {
        return CompletableFuture.supplyAsync(
            () -> {
                RvTranslation tText =
                    new RvTranslation("System.Edit_Button.ttc.MANAGER_PUBLISH");

                RvTask task = new RvTask();


                Path publicationPath = project.getPath();

                if (project.isPublished())
                {
                    publicationPath = JFXFileChooser.showDirectoryChooser(
                        IFileChooser.SelectMode.OPEN_ONE,
                        publicationPath.getParent()
                            .toFile(),
                        new RvNonTranslation("Choose a folder to publish the project"))
                            .toPath();

                    // `Path.startsWith` compares whole name elements, so a folder such as /data/P2
                    // does not count as inside /data/P.
                    if (publicationPath.startsWith(project.getPath()))
                    {
                        JOptionPane.showMessageDialog(
                            null,
                            new RvNonTranslation("You cannot choose the current project folder to republish the project"),
                            "Could not publish",
                            JOptionPane.WARNING_MESSAGE);

                        return false;
                    }

                    if (!RvUtilFile.ensureEmptyDirectory(
                        publicationPath,
                        true))
                    {
                        return false;
                    }
                }

                task.setNotif((IRvNotifProgress) RvNotificationsManager.createNotif(
                    "",
                    tText.toString(),
                    0f));

                boolean bRes =
                    this.publish(
                        project,
                        task,
                        publicationPath);

                task.getNotif()
                    .finish();

                return bRes;
            });
    }

    /**
     * A null project gives false. Otherwise the project performs the publication.
     */
    public boolean publish(
        @Nullable IRvProject project,
        @NotNull RvTask task,
        Path outputPath)
    {
        if (project == null)
        {
            return false;
        }

        return project.publish(
            task,
            outputPath);
    }

    public void acknowledgeTransientDataLoaded(RvProject project)
    {
        project.acknowledgeTransientDataLoaded();
    }

    /**
     * Unloaded projects are ignored, so with none loaded the answer is true.
     */
    public boolean areAllTransientDataLoaded()
    {
        List<RvProject> tousLesProjets = this.getProjects(RvProject.class);
        boolean allTransientDataLoadedForOpenProjects = true;
        for (RvProject proj : tousLesProjets)
        {
            if (proj.isLoaded())
            {
                if (!proj.areTransientDataLoaded())
                {
                    allTransientDataLoadedForOpenProjects = false;
                    break;
                }
            }
        }
        return allTransientDataLoadedForOpenProjects;
    }

    /**
     * Without multi-campaigns in the shared manager, the level decides alone. Otherwise the answer
     * is true when any multi-campaign places the locator at that level.
     */
    public boolean isLocatorAtTheLevel(
        RvSiteStructureNode level,
        RvLocator loc)
    {
        if (!hasMultiCampaigns())
        {
            return level.containsLocatorAtThisLevel(loc);
        }

        for (RvMultiCampaign camp : this.m_multiCampaigns)
        {
            if (camp.containsLocatorAtThisLevel(
                level,
                loc))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Creates the project from its folders and registers it in the shared manager, which ignores
     * it if already registered.
     */
    @NotNull
    public static RvProject createFrom(
        @NotNull Path pathProj,
        @NotNull Path pathDE,
        boolean bFireEvent)
    {
        RvProject proj = RvProject.createFrom(
            pathProj,
            pathDE);

        getCurrent()
            .addProject(proj, bFireEvent);

        return proj;
    }
}
