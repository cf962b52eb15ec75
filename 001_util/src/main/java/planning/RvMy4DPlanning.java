/*
 * Holds the whole 4D planning model in one object: a business/activity task tree read from
 * tab-separated planning files or binary data, 4D volumes copied from project items, kinematics,
 * animated objects, scenarios and remote-controlled scenario elements. The lists handed to the
 * display structures in the constructor are only ever cleared and refilled here, never reassigned,
 * so any structure that kept them keeps seeing current content. Changes go through add, remove or
 * update methods that end in an acknowledge method, which reruns co-activity or move-conflict
 * detection where needed and notifies every RvMy4DPlanningListener. Project item and group events
 * feed the same path, and writeBinary and readBinary serialize the model in one fixed section
 * order.
 */
package planning;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvDEItemListener;
import app.deitem.RvElementStatusFlag;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import components.notification.MySurveyNotificationsManager;

import event.RvContextMenuEvent;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;
import io.project.IRvProject;
import io.rv3d.ParamsLoader;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;

import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.swing.event.EventListenerList;
import javax.swing.tree.TreePath;

import main.MySurveyAppState;

import notifications.IRvNotification;

import object.misc.RvCameraItem;
import object.obj3d.volumes.RvMeshItem;

import org.jdesktop.swingx.JXTreeTable;

import planning.helper.IRvTopChrono;
import planning.helper.KinematicHookObjectTimed;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectStructure;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.coactivities.RvMy4DCoActivityStructure;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyElement;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyStructure;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.RvMy4DKinematicStructure;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictStructure;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectStructure;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.scenario.RvMy4DynScenarioStructure;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.My4DTaskRoot;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;
import planning.my4DElement.tasks.RvMy4DTaskStructure;
import planning.my4DElement.volumes.RvMy4DVolume;
import planning.my4DElement.volumes.RvMy4DVolumeStructure;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvFileChooser;
import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.RvAlternateTableModel;
import util.components.RvAlternateTableNode;
import util.components.RvLinkagePanel;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.units.UnitOfTime;

import view.gen.RvPanel;

/**
 * Receives project item events through onEventItem and group events through onEventGroup; both
 * only dispatch to the private acknowledge methods further down, which update the planning lists
 * and then notify the planning's own listeners.
 */
public class RvMy4DPlanning implements RvDEItemListener, RvGroupStructureListener {
    /**
     * Separates successor ids inside the successors cell of a planning row; importPlanning2 drops
     * empty pieces, so a cell reading "12;15;" gives exactly the two successors 12 and 15.
     */
    private static final String DELIMITER = ";";
    private static final String NEW_LINE_SEPARATOR = "\n";
    /**
     * Name searched for with getFirstGroupNodeByName to find the group holding the 4D volume
     * copies; getMy4DGroup creates a group with this name under the planning-imports system group
     * when no node has it.
     */
    private static final String my4DGroupName = "VOLUMES MY4D";
    /**
     * Same role as my4DGroupName, but for the group that receives the animated objects loaded by
     * readBinary; used by getAnimatedObjetMy4DGroup and cleared by clearAllContent4D.
     */
    private static final String animatedObjetMy4DGroupName = "OBJETS ANIMES MY4D";
    /**
     * Version passed by copyKinematic and copyScenario to their in-memory write; writeBinary and
     * readBinary treat v1.2, v1.3 and this value as formats that carry a leading 4D version string
     * and a remote-control section.
     */
    public static final String MY4D_FORMAT_VERSION = "v1.4";
    /**
     * Second version string written after the 4D version; readBinary substitutes v1.1 when the 4D
     * version it read is not v1.2, v1.3 or v1.4, since such streams have no second string there.
     */
    public static final String MYSURVEY_FORMAT_VERSION = "v1.2";

    /**
     * Read only by importPlanning2: as true it would mark every imported task as 4D data; with its
     * value false a task is marked only when its Texte1 cell equals oui, ignoring case.
     */
    private static final boolean allIs4D = false;

    // planning
    private List<RvMy4DBusinessNode> m_businessList = new ArrayList<RvMy4DBusinessNode>();

    // structures
    private RvMy4DCoActivityStructure m_coActivityStructure = null;
    /**
     * Each structure is created once in the constructor and never replaced; detectCoActivities,
     * detectMoveTransformableItemConflict and checkInconsistency push fresh results into their
     * structures through instantiate instead of building new ones.
     */
    private RvMy4DInconsistencyStructure m_inconsistencyStructure = null;
    private RvMy4DMoveConflictStructure m_moveConflictStructure = null;
    private RvMy4DVolumeStructure m_volumeStructure = null;
    private RvMy4DynScenarioStructure m_scenarioStructure = null;
    private RvMy4DTaskStructure m_taskStructure = null;
    private RvMy4DKinematicStructure m_kinematicStructure = null;
    private RvMy4DAnimatedObjectStructure m_animatedObjectStructure = null;
    private RvMy4DRemoteControlObjectStructure m_remoteControlObjectStructure = null;

    /**
     * Application state that supplies the view ids, the panel list and the binary loader context;
     * getMy4DGroup and getAnimatedObjetMy4DGroup return null while it is null.
     */
    private MySurveyAppState m_appState = null;

    /**
     * Holds only RvMy4DPlanningListener entries; getListeners returns a fresh array from
     * EventListenerList, so a listener added or removed while an event is dispatched does not
     * change the loop that is already running.
     */
    private final EventListenerList m_listeners = new EventListenerList();

    // Volumes
    private List<RvMy4DVolume> m_volumes = new ArrayList<RvMy4DVolume>();
    /**
     * Name to animated object, kept in step with m_animatedObjects by addAnimatedObject and
     * removeAnimatedObject; two objects with the same name share one key and the one added later
     * wins.
     */
    private final HashMap<String, IRvElement4D> m_animatedObjectHashMap = new HashMap<String, IRvElement4D>();
    /**
     * Properties snapshot taken from each animated object when addAnimatedObject first registers
     * it, keyed by the object's id and dropped again by removeAnimatedObject.
     */
    private final HashMap<Long, RvConfigurationManager> m_keepItemProperties = new HashMap<>();

    //Planning
    My4DPlanningSetting m_planningSetting = new My4DPlanningSetting();

    /**
     * Rebuilt from scratch by buildTaskTree after each planning import or binary read; its root is
     * a blank My4DTask that adopts every task whose parent WBS matches no task.
     */
    private My4DTaskRoot m_taskTree; // arbre de stockage pour la hiérarchie des tâches
    /**
     * Task id to task. As a TreeMap keyed by String it iterates in string order, so "10" comes
     * before "9". importPlanning2 and readBinary replace it with a new map rather than clearing
     * it.
     */
    private TreeMap<String, My4DTask> m_taskHashMap = new TreeMap<String, My4DTask>();
    /**
     * Header label to column index, taken from the first line of an imported planning file;
     * writeBinary stores each pair and readBinary restores them, so lookups by label still work
     * after reloading.
     */
    private HashMap<String, Integer> m_columnNames = new HashMap<String, Integer>();

    // Kinematiques
    private HashMap<String, Integer> m_kinematicColumnNames;
    /**
     * Every kinematic in the planning; addKinematic also records each one in m_kinematicHashMap
     * under the name it has at that moment.
     */
    private List<My4DynKinematic> m_kinematics = new ArrayList<My4DynKinematic>();
    private HashMap<String, My4DynKinematic> m_kinematicHashMap = new HashMap<String, My4DynKinematic>();

    // Scenarios
    private List<My4DynScenario> m_scenarios = new ArrayList<My4DynScenario>();

    // Tache et activite
    private boolean m_bDisplayAllTask = true;
    /**
     * Business nodes flagged as 4D data, refilled in place after each planning import or binary
     * read; it is also the list handed to the task structure.
     */
    private List<My4DTask> m_taskList = new ArrayList<My4DTask>();
    /**
     * Objects that scenarios can move, held as IRvElement4D: single project items, item groups and
     * view panels, each with its own type code in the binary formats.
     */
    private final List<IRvElement4D> m_animatedObjects = new ArrayList<IRvElement4D>();
    /**
     * Root scenario that owns every remote-controlled element; addRemoteControlObject adds a new
     * element both to this root and to m_remotedControlObjects, and readBinary clears both before
     * loading.
     */
    private My4DynScenario m_remotedControlObjectRoot = null;
    private List<My4DynScenarioElement> m_remotedControlObjects = new ArrayList<My4DynScenarioElement>();

    /**
     * Refilled in place by detectMoveTransformableItemConflict, handed to the move-conflict
     * structure, and drawn by drawSelectmoveConflict.
     */
    private List<RvMy4DMoveConflictElement> m_moveConflictList = new ArrayList<>();

    /**
     * Builds the structures first, each over the shared list it shows, then runs compile with the
     * task panel's layout constants so m_planningSetting holds real header and row sizes before
     * any scenario, which receives that same setting object, is created. With no task loaded yet,
     * compile only records those sizes.
     */
    public RvMy4DPlanning(MySurveyAppState appState) {
        m_appState = appState;

        // Initialisation des structures
        m_coActivityStructure = new RvMy4DCoActivityStructure(m_appState);
        m_moveConflictStructure = new RvMy4DMoveConflictStructure(m_appState);
        m_inconsistencyStructure = new RvMy4DInconsistencyStructure(m_appState);
        m_volumeStructure = new RvMy4DVolumeStructure(this, m_appState, m_volumes);
        m_scenarioStructure = new RvMy4DynScenarioStructure(this, m_appState, m_scenarios);
        m_taskStructure = new RvMy4DTaskStructure(this, m_appState, m_taskList);
        m_kinematicStructure = new RvMy4DKinematicStructure(this, m_appState, m_kinematics);
        m_animatedObjectStructure = new RvMy4DAnimatedObjectStructure(this, m_appState, m_animatedObjects);

        m_remotedControlObjectRoot = new My4DynScenario(m_planningSetting);
        m_remoteControlObjectStructure = new RvMy4DRemoteControlObjectStructure(this, m_appState, m_remotedControlObjects);


        compile(RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS, RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2, RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS, RvPanelTaskPlanning.BUSINESS_LINE_SIZE, RvPanelTaskPlanning.ACTIVITY_LINE_SIZE, RvPanelTaskPlanning.ICONE_SIZE);
    }

    public List<RvMy4DBusinessNode> getBusinessList() {
        return m_businessList;
    }

    public RvMy4DCoActivityStructure getCoActivityStructure() {
        return m_coActivityStructure;
    }

    public RvMy4DInconsistencyStructure getInconsistencyStructure() {
        return m_inconsistencyStructure;
    }

    public RvMy4DMoveConflictStructure getMoveConflictStructure() {
        return m_moveConflictStructure;
    }

    public RvMy4DVolumeStructure getVolumeStructure() {
        return m_volumeStructure;
    }

    public RvMy4DynScenarioStructure getScenarioStructure() {
        return m_scenarioStructure;
    }

    public RvMy4DTaskStructure getTaskStructure() {
        return m_taskStructure;
    }

    public RvMy4DKinematicStructure getKinematicStructure() {
        return m_kinematicStructure;
    }

    public RvMy4DAnimatedObjectStructure getAnimatedObjectStructure() {
        return m_animatedObjectStructure;
    }

    public RvMy4DRemoteControlObjectStructure getRemoteControlObjectStructure() {
        return m_remoteControlObjectStructure;
    }

    public MySurveyAppState getAppState() {
        return m_appState;
    }

    public void addListener(RvMy4DPlanningListener listener) {
        m_listeners.add(RvMy4DPlanningListener.class, listener);
    }

    public void removeListener(RvMy4DPlanningListener listener) {
        m_listeners.remove(RvMy4DPlanningListener.class, listener);
    }

    public RvMy4DPlanningListener[] getListeners() {
        return m_listeners.getListeners(RvMy4DPlanningListener.class);
    }

    public List<RvMy4DVolume> getVolumes() {
        return m_volumes;
    }

    /**
     * True when getVolume finds a volume wrapping this very item; matching is by object identity,
     * not by equals.
     */
    public boolean containsVolume(RvDEItem item) {
        if (getVolume(item) != null) {
            return true;
        }
        return false;
    }

    public boolean containsVolume(RvMy4DVolume volume) {
        return m_volumes.contains(volume);
    }

    /**
     * Linear scan returning the first volume whose item is the same object as the argument, or
     * null when none matches.
     */
    public RvMy4DVolume getVolume(RvDEItem item) {
        for (RvMy4DVolume volume : m_volumes) {
            if (volume.getItem() == item) {
                return volume;
            }
        }
        return null;
    }

    public HashMap<String, IRvElement4D> getAnimatedObjectHashMap() {
        return m_animatedObjectHashMap;
    }

    public IRvElement4D getAnimatedObjectByName(final String name) {
        return m_animatedObjectHashMap.get(name);
    }

    /**
     * Null when the object was never added through addAnimatedObject or has since been removed by
     * removeAnimatedObject.
     */
    public RvConfigurationManager getAnimatedObjectReferencePropertyByID(long id) {
        return m_keepItemProperties.get(id);
    }

    // Planning
    public TreeMap<String, My4DTask> getTaskHashMap() {
        return m_taskHashMap;
    }

    public HashMap<String, Integer> getColumnNames() {
        return m_columnNames;
    }

    // Kinematiques
    public HashMap<String, Integer> getKinematicColumnNames() {
        // Null until importKinematic(String) has read a file header, since the field has no
        // initial value.
        return m_kinematicColumnNames;
    }

    public List<My4DynKinematic> getKinematics() {
        return m_kinematics;
    }

    public My4DynKinematic createNewKinematic() {
        // The name joins the list size and "1" as text. With 2 kinematics the name is "cinematique
        // 21", while the id follows the highest existing id.
        final String kinematicName = "cinematique " + (getKinematics() != null ? getKinematics().size() : 0) + "1";
        return new My4DynKinematic(nextKinematicId(), kinematicName);
    }

    /**
     * Looks up the name under which addKinematic stored the kinematic; null for a name never
     * added.
     */
    public My4DynKinematic getKinematicByName(final String name) {
        return m_kinematicHashMap.get(name);
    }

    // Scenarios
    public List<My4DynScenario> getScenarios() {
        return m_scenarios;
    }

    /**
     * Returns a new list, so the caller can change it without touching m_scenarios; a null
     * predicate keeps every scenario, in list order.
     */
    public List<My4DynScenario> getFilteredScenarios(final Predicate<My4DynScenario> predicate) {
        final List<My4DynScenario> filteredScenarios = new ArrayList<My4DynScenario>();
        for (final My4DynScenario scn : m_scenarios) {
            if (predicate == null || predicate.test(scn)) {
                // If no predicate passed, all matters
                filteredScenarios.add(scn);
            }
        }
        return filteredScenarios;
    }
    // Task et activite

    /**
     * permet de savoir si l'import doit afficher tout les jeu de donneee ou seulement les donnees qui concernent MY4DATA
     *
     * @return
     */
    public boolean getDislayAllTaskStatus() {
        return m_bDisplayAllTask;
    }

    public void setDislayAllTaskStatus(boolean bValue) {
        m_bDisplayAllTask = bValue;
    }


    /**
     * obtenir la liste de toutes les tasks MY4DATA
     *
     * @return
     */
    public List<My4DTask> getTaskList() {
        return m_taskList;
    }

    public List<IRvElement4D> getTransformableItemList() {
        return m_animatedObjects;
    }

    /**
     * objet fictif MY4TASK qui stock les objets envoyé en dehors du temps
     *
     * @return
     */
    public My4DynScenario getRemotedControlObjectRoot() {
        return m_remotedControlObjectRoot;
    }

    public List<My4DynScenarioElement> getRemotedObjects() {
        return m_remotedControlObjects;
    }

    public List<RvMy4DMoveConflictElement> getMoveConfictList() {
        return m_moveConflictList;
    }

    public My4DPlanningSetting getPlanningSetting() {
        return m_planningSetting;
    }


    /**
     * New list of the scenarios whose active status is set, in the order of m_scenarios; empty
     * when none is active.
     */
    public List<My4DynScenario> getActifScenarios() {
        List<My4DynScenario> actifScenarios = new ArrayList<>();
        for (My4DynScenario scenario : m_scenarios) {
            if (scenario.getActifStatut()) {
                actifScenarios.add(scenario);
            }
        }
        return actifScenarios;
    }

    /**
     * Chooses between the active scenarios and all scenarios, then lets My4DynScenario search them
     * for elements using the kinematic; the last flag is passed on unchanged.
     */
    public List<My4DynScenarioElement> isKinematicUsedInAScenarioElt(My4DynKinematic kinematic, boolean bSearchInActiveScenarioList, boolean bObtainEntireList) {
        List<My4DynScenario> scenarioList = bSearchInActiveScenarioList ? getActifScenarios() : getScenarios();
        return My4DynScenario.isKinematicUsedInAScenarioElt(kinematic, scenarioList, bObtainEntireList);
    }

    /**
     * Returns the first remote-controlled element that moves this exact object, compared by
     * identity, or null when none does.
     */
    public My4DynScenarioElement containsInRemotedObjectList(IRvElement4D animatedObject) {
        for (My4DynScenarioElement scenarioElt : getRemotedObjects()) {
            if (scenarioElt.getTransformableItem() == animatedObject) {
                return scenarioElt;
            }
        }
        return null;
    }

    /**
     * Earliest start among active scenarios, compared through getTime; with starts at t=5 and t=2
     * the scenario starting at t=2 wins. With no active scenario it returns the current time from
     * Calendar.getInstance, never null.
     */
    public Calendar getMediaPlayerPreferredStartDate() {
        final List<My4DynScenario> actifScenario = getActifScenarios();
        if (actifScenario.isEmpty()) {
            return Calendar.getInstance();
        }
        Calendar minDate = null;
        for (final My4DynScenario scenario : actifScenario) {
            if (minDate == null) {
                minDate = scenario.getStartDate();
            } else if (scenario.getStartDate().getTime().before(minDate.getTime())) {
                minDate = scenario.getStartDate();
            }
        }
        return minDate;
    }

    public Calendar getFirstScenarioStartDate() {
        return getMediaPlayerPreferredStartDate();
    }

    /**
     * Mirror of getMediaPlayerPreferredStartDate: the latest end among active scenarios, compared
     * with after, or the current time when none is active.
     */
    public Calendar getLastScenarioEndDate() {
        final List<My4DynScenario> actifScenario = getActifScenarios();
        if (actifScenario.isEmpty()) {
            return Calendar.getInstance();
        }
        Calendar maxDate = null;
        for (final My4DynScenario scenario : actifScenario) {
            if (maxDate == null) {
                maxDate = scenario.getEndDate();
            } else if (scenario.getEndDate().getTime().after(maxDate.getTime())) {
                maxDate = scenario.getEndDate();
            }
        }
        return maxDate;
    }

    /**
     * Clears 4D volumes + animated objects
     */
    private void clearAllContent4D(final @NotNull IRvProject project) {
        // clear the planning related items
        final RvDEItemGroup the4DGroup = getMy4DGroup(project);
        // getMy4DGroup and getAnimatedObjetMy4DGroup create their group when missing, so after
        // this call both 4D groups exist; only their children are removed. readBinary calls this
        // before refilling them.
        if (the4DGroup != null) {
            the4DGroup.removeAllChildren(true, true);
        }

        // clear the animated objects
        final RvDEItemGroup theAnimatedObjectsGroup = getAnimatedObjetMy4DGroup(project);
        if (theAnimatedObjectsGroup != null) {
            theAnimatedObjectsGroup.removeAllChildren(true, true);
        }
    }

    /**
     * Builds the camera against the given project, stamps its creation time, then inserts it into
     * the default group of the project RvSelectionManager reports as active; the
     * STRUCTURE_MODIFIED event afterwards lets group-structure listeners see the new item.
     */
    public static void createNewCamera(Matrices.Mat4f mtx, float fov, RvProject project) {

        final RvCameraItem camera = new RvCameraItem(RvAppState.getCurrent(), project);
        camera.setParameters_DUM(mtx, fov);
        camera.name("Camera", true);

        Date dateCreation = new Date();
        camera.setDateCreation(dateCreation);

        RvProject activeProject = RvSelectionManager.getActiveProject();
        RvDE activeDE = activeProject.getDE();
        RvDEItemGroup defaultGroup = activeDE.getDefaultGroup();
        RvGroupStructureNode defaultGroupNode = defaultGroup.getGroupStructureNode();

        // ajout de la caméra dans le groupe par défaut
        activeDE.processAddItem(camera, defaultGroupNode);

        RvGroupStructure structure = defaultGroupNode.structure();
        structure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, defaultGroupNode, false, null);

    }

    // Animated objects
    public boolean removeAnimatedObject(IRvElement4D animatedObject) {
        // Returns false, with no side effect, when the object is not registered; otherwise it
        // removes the list entry, the properties snapshot and the name key, then notifies.
        // acknowledgeItemDeleted and acknowledgeItemGroupDeleted use the result to decide whether
        // scenarios must be purged.
        if (!m_animatedObjects.contains(animatedObject)) {
            return false;
        }

        m_animatedObjects.remove(animatedObject);

        m_keepItemProperties.remove(animatedObject.id());
        m_animatedObjectHashMap.remove(animatedObject.name());

        acknowledgeAnimatedObjectDeleted(animatedObject);

        return true;
    }

    public boolean isAnimatedObjectListContains(RvDEItem item) {
        return m_animatedObjects.contains(item);
    }


    /**
     * Walks every item of the active project's group structure and keeps those carrying
     * LINKED_ACTIVITIES metadata with any value, including the empty string that addVolume4D sets.
     * Returns null when the active project has no RvDE and an empty list when it has no group
     * structure.
     */
    public List<RvDEItem>  getMy4DItemsInDE() {
        RvProject activeProject = RvSelectionManager.getActiveProject();
        RvDE activeDE = activeProject.getDE();
        if (activeDE == null) {
            return null;
        }
        List<RvDEItem>  my4DItems = new ArrayList<RvDEItem>();

        if (activeDE.getGroupStructure() != null) {
            activeDE.getGroupStructure().root().forAllItemsRecursive((final RvDEItem item) -> {
                String linkedActivityIds = (String)item.getMetadata("LINKED_ACTIVITIES");
                if (linkedActivityIds != null) {
                    my4DItems.add(item);
                }
            });
        }

        return my4DItems;
    }

    /**
     * Collects the animated-objects group's items and then its child groups into one list; null
     * only when the group lookup yields null, which happens when there is no application state.
     */
    public List<RvDEElement> getAnimatedElements(final @NotNull IRvProject project) {

        RvDEItemGroup animatedGrp = getAnimatedObjetMy4DGroup(project);
        if (animatedGrp== null) {
            return null;
        }

        List<RvDEElement> animatedElements = new ArrayList<>();

        animatedGrp.forAllItems((RvDEItem item) -> {
            animatedElements.add(item);
        });

        animatedGrp.forAllChildren((child) -> {
            animatedElements.add(child);
        });

        return animatedElements;
    }

    /**
     * Adds without duplicates and fires nothing; addVolume4D sends the creation event itself, and
     * readBinary fills m_volumes directly.
     */
    public void addVolume_DUM(final RvMy4DVolume volume) {
        if (!m_volumes.contains(volume)) {
            m_volumes.add(volume);
        }
    }

    /**
     * Removes without events or co-activity refresh; acknowledgeItemDeleted does both around this
     * call.
     */
    public void removeVolume_DUM(final RvMy4DVolume volume) {
        m_volumes.remove(volume);
    }

    public void addScenario(final My4DynScenario scenario) {
        addScenario(scenario, true);
    }

    /**
     * Adds only if absent but always relays out every scenario row afterwards, so a scenario
     * passed again after changes still gets fresh positions. With bFireEvent false no listener is
     * told and no conflict detection runs.
     */
    public void addScenario(final My4DynScenario scenario, boolean bFireEvent) {
        if (!m_scenarios.contains(scenario)) {
            m_scenarios.add(scenario);
        }
        updateScenarioYPosition(null);
        if (bFireEvent) {
            acknowledgeScenarioCreated(scenario);
        }
    }

    public void addKinematic(final My4DynKinematic kinematic) {
        addKinematic(kinematic, true);
    }

    /**
     * A kinematic already present returns early, so neither the name map nor listeners see a
     * second add.
     */
    public void addKinematic(final My4DynKinematic kinematic, boolean bFireEvent) {
        if (m_kinematics.contains(kinematic)) {
            return;
        }
        m_kinematics.add(kinematic);
        m_kinematicHashMap.put(kinematic.getName(), kinematic);
        if (bFireEvent) {
            acknowledgeKinematicCreated(kinematic);
        }
    }

    /**
     * Order matters for listeners: the kinematic is unlinked from every scenario element first,
     * then kinematicDeleted fires, then one scenariosModified event covers the touched scenarios.
     * A scenario joins that list once per element that used the kinematic, so it can appear more
     * than once.
     */
    public void deleteKinematic(final My4DynKinematic kinematic) {
        if (!m_kinematics.contains(kinematic)) {
            return;
        }

        // remove the kinematic from m_kinematics and m_kinematicHashMap
        m_kinematics.remove(kinematic);
        m_kinematicHashMap.remove(kinematic.getName());

        // get all scenarios linked with the kinematic and delete the linkage
        final List<My4DynScenario> scenariosModified = new ArrayList<My4DynScenario>();

        for (final My4DynScenario scenario : m_scenarios) {
            for (final My4DynElement elt : scenario.getChildren()) {
                // The cast assumes every child of a scenario is a My4DynScenarioElement, as the
                // other scenario loops of this class also do.
                final My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;
                if (scenarioElt.getKinematic() != null && scenarioElt.getKinematic().equals(kinematic)) {
                    scenarioElt.setKinematic(null);
                    scenariosModified.add(scenario);
                }
            }
        }

        // fire the "kinematicDeleted" event
        acknowledgeKinematicDeleted(kinematic);

        // fire the "scenariosModified" event for all scenarios using the deleted kinematic
        if (scenariosModified != null && scenariosModified.size() > 0) {
            acknowledgeScenariosModified(scenariosModified);
        }
    }

    /**
     * Relayout runs before the event so listeners redraw the scenario at its new row;
     * acknowledgeScenarioModified also recomputes the scenario's time span.
     */
    public void updateScenario(My4DynScenario scenario) {
        updateScenarioYPosition(null);
        acknowledgeScenarioModified(scenario);

    }

    public void updateKinematic(My4DynKinematic kinematic) {
        acknowledgeKinematicModified(kinematic);
    }

    /**
     * Detaches the scenario from a task anchor before the relayout and deleted event, and only
     * afterwards tells an anchoring activity it changed, which updates the other scenarios
     * anchored to it and reruns both detections. A scenario not in the list is ignored.
     */
    public void removeScenario(My4DynScenario scenario) {
        if (m_scenarios.contains(scenario)) {
            m_scenarios.remove(scenario);

            IRvTopChrono topChronoAnchor = scenario.getTopChronoAnchor();
            if (topChronoAnchor != null && topChronoAnchor instanceof My4DTask){
                My4DTask task = (My4DTask) topChronoAnchor;
                task.removeScenario(scenario);
            }

            updateScenarioYPosition(null);

            acknowledgeScenarioDeleted(scenario);

            if (topChronoAnchor != null && topChronoAnchor instanceof RvMy4DActivityNode) {
                RvMy4DActivityNode rvMy4DActivityNode = (RvMy4DActivityNode) topChronoAnchor;
                acknowledgeActivityModified(rvMy4DActivityNode);
            }
        }
    }

    /**
     * An element with no parent scenario is left untouched and fires nothing; otherwise the rows
     * are relaid out and the parent scenario reported as modified.
     */
    public void removeScenarioElement(My4DynScenarioElement scenarioElt) {
        My4DynScenario scenario = (My4DynScenario) scenarioElt.getParent();
        if (scenario != null) {
            scenario.getChildren().remove(scenarioElt);
            updateScenarioYPosition(null);
            acknowledgeScenarioModified(scenario);
        }
    }

    /**
     * The deleted event fires only when the element was in the list; the element is not taken out
     * of the root scenario's children here.
     */
    public void removeRemoteControlObject(My4DynScenarioElement scenarioElt) {
        if (m_remotedControlObjects.contains(scenarioElt)) {
            m_remotedControlObjects.remove(scenarioElt);
            acknowledgeRemoteControlObjectDeleted(scenarioElt);
        }
    }

    /**
     * The element joins both the list and the root scenario only when new, but the created event
     * fires on every call, repeats included.
     */
    public void addRemoteControlObject(My4DynScenarioElement remoteControlObject) {
        if (!m_remotedControlObjects.contains(remoteControlObject)) {
            m_remotedControlObjects.add(remoteControlObject);
            m_remotedControlObjectRoot.addScenarioElement(remoteControlObject);
        }
        acknowledgeRemoteControlObjectCreated(remoteControlObject);
    }

    /**
     * calcul de la position réel des task dans l'interface
     *
     * @param horizontalHeader1,
     * @param verticalHeader
     * @param businessLineSize
     * @param activityLineSize
     * @return
     */
    public boolean compile(int horizontalHeader1, int horizontalHeader2, int verticalHeader, int businessLineSize, int activityLineSize, int iconeSize) {
        // Stores the layout in m_planningSetting, which scenarios share, then points every task
        // back at this planning and stacks the visible business rows from horizontalHeader2
        // downward. Both branches return true.
        m_planningSetting.m_horizontalHeader1 = horizontalHeader1;
        m_planningSetting.m_horizontalHeader2 = horizontalHeader2;
        m_planningSetting.m_verticalHeader = verticalHeader;
        m_planningSetting.m_businessLineSize = businessLineSize;
        m_planningSetting.m_activityLineSize = activityLineSize;
        m_planningSetting.m_activityLineSize = activityLineSize;
        m_planningSetting.m_iconeSize = iconeSize;

        int currentLinePos = horizontalHeader2; //  2 space for Time
        if (m_taskHashMap != null) {
            for (Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet()) {
                String key = mapentry.getKey();
                My4DTask task = mapentry.getValue();
                task.setMy4DPlanning(this);
            }
        }

        // Cycle parcourrant les taches
        if (m_businessList != null) {
            for (int i = 0; i < m_businessList.size(); i++) {
                RvMy4DBusinessNode business = m_businessList.get(i);

                // The condition reduces to: show every business when display-all is on, otherwise
                // only 4D businesses. Hidden businesses do not advance currentLinePos, so visible
                // rows close up.
                if ((!getDislayAllTaskStatus() && business.getIsMy4Data()) || getDislayAllTaskStatus()) {
                    business.compile(currentLinePos);
                    // Each business takes its own line plus one line per child activity. With
                    // header2 at 40, business size 30, activity size 20 and 3 activities, the next
                    // business starts at 40 + 30 + 60 = 130.
                    currentLinePos += m_planningSetting.m_businessLineSize + m_planningSetting.m_activityLineSize * business.getChildren().size();
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * calcul de la position réel des scénarios dans l'interface
     *
     * @param scenarioToDisplayed scénario seul à positionner, ou null pour tous
     * @return
     */
    public boolean updateScenarioYPosition(My4DynScenario scenarioToDisplayed) {
        // Uses the header stored by the last compile, so compile must have run first, which the
        // constructor ensures. Scenarios are stacked with the same rule compile uses for
        // businesses.
        int currentLinePos = m_planningSetting.m_horizontalHeader2; //  2 space for Time
        // Cycle parcourrant les scenarios
        if (scenarioToDisplayed != null) {
            // A single scenario is always placed at the top row, as when it is shown alone; the
            // method returns true in both branches.
            scenarioToDisplayed.compile(currentLinePos);
            currentLinePos += m_planningSetting.m_businessLineSize + m_planningSetting.m_activityLineSize * scenarioToDisplayed.getChildren().size();
            return true;
        } else {
            for (int i = 0; i < m_scenarios.size(); i++) {
                My4DynScenario scenario = m_scenarios.get(i);
                scenario.compile(currentLinePos);
                currentLinePos += m_planningSetting.m_businessLineSize + m_planningSetting.m_activityLineSize * scenario.getChildren().size();
            }
            return true;
        }
    }

    /**
     * ouverture d'une fenetre permettant d'affecter un volume à une activité
     * @param item
     */
    public void linkVolumnToActivity(RvDEItem item) {
        // Opens the window built by itemLinkFrame; each toggle made there changes the activities
        // at once, with no separate confirm step.
        itemLinkFrame(item);
    }
    /**
     * Builds a two-level table of the 4D businesses and their 4D activities, each row pre-checked
     * when it already holds a volume for this item, then shows it in a linkage panel whose mouse
     * handler applies each toggle immediately.
     */
    private void itemLinkFrame(final RvDEItem item) {
        // The root wraps a blank My4DTask so that every node's object, root included, can be cast
        // to My4DTask in the mouse handler.
        final RvAlternateTableModel model = new RvAlternateTableModel(new RvAlternateTableNode(new My4DTask(), false, false));
        final RvAlternateTableNode rootEntry = model.getRootEntry();

        for (int i = 0; i < m_businessList.size(); i++) {
            RvMy4DBusinessNode business = m_businessList.get(i);
            if (business.getIsMy4Data()) {
                // The last constructor flag is false for business rows and true for activity rows.
                final RvAlternateTableNode subEntry = new RvAlternateTableNode(business, business.containsVolume(item), false);
                for (int j = 0; j < business.getChildren().size(); j++) {
                    RvMy4DActivityNode activity = (RvMy4DActivityNode) business.getChildren().get(j);
                    if (activity.getIsMy4Data()) {
                        subEntry.getChildren().add(new RvAlternateTableNode(activity, activity.containsVolume(item), true));
                    }
                }
                rootEntry.getChildren().add(subEntry);
            }
        }

        final String title = "Fenêtre d'affectation des tâches à un volume";

        // The panel gets no owner window when there is no current application state.
        Window parentWindow = RvAppState.getCurrent() != null ? RvAppState.getCurrent().getApplicationFrame() : null;

        final RvLinkagePanel activityLinkagePanel = new RvLinkagePanel(parentWindow, model, title);
        final JXTreeTable treeTable = activityLinkagePanel.getTreeTable();
        // Only mousePressed acts; the other callbacks exist because MouseListener requires them
        // and do nothing.
        treeTable.addMouseListener(new MouseListener() {
            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {

                Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());

                // The selected row is taken from the table; a right press uses the row under the mouse.
                int row = treeTable.getSelectedRow();
                if (e.getButton() == MouseEvent.BUTTON3) {
                    row = treeTable.rowAtPoint(e.getPoint());
                }
                // The column comes from the table selection even for a right press, where the row
                // comes from the mouse position instead.
                int column = treeTable.getSelectedColumn();
                TreePath path = treeTable.getPathForRow(row);
                // A press below the last row yields no path and is ignored.
                if (path == null) {
                    return;
                }
                RvAlternateTableNode node = (RvAlternateTableNode) path.getLastPathComponent();
                My4DTask task = (My4DTask) node.getObjet();
                switch (e.getButton()) {
                    case MouseEvent.BUTTON1:

                        // liste des activités concernées par la modification
                        ArrayList<RvMy4DActivityNode> concernedActivities = new ArrayList<RvMy4DActivityNode>();
                        RvMy4DVolume concernedVolume = null;
                        // click gauche

                        if (column == 1) {
                            // clic sur la colonne 1

                            boolean bValue = ((Boolean) treeTable.getValueAt(row, column)).booleanValue();
                            // Column 1 holds the check box: the cell and the node are flipped
                            // first, while bValue keeps the state before the click.
                            treeTable.setValueAt(!bValue, row, column);
                            node.setCheck(!bValue);

                            // case cochée : ajout du volume, case décochée : retrait du volume
                            if (!bValue) {
                                // A before-click value of false means the box is now checked, so
                                // the item's volume is added; the else branch removes it instead.
                                if (task.getTaskType() == My4DTask.TaskType.ACTIVITY) {
                                    // parent buiness

                                    RvMy4DActivityNode activity = (RvMy4DActivityNode) task;
                                    concernedVolume = activity.addVolume(item, false);
                                    concernedActivities.add(activity);

                                } else if (task.getTaskType() == My4DTask.TaskType.BUSINESS) {
                                    // parent activity
                                    for (int j = 0; j < node.getChildren().size(); j++) {


                                        // A business row applies the change to every activity row
                                        // under it and sets their boxes to match; only the 4D
                                        // activities listed in the table are reached, not every
                                        // child of the business.
                                        RvMy4DActivityNode activity = (RvMy4DActivityNode) (node.getChildren().get(j)).getObjet();
                                        concernedVolume = activity.addVolume(item, false);
                                        concernedActivities.add(activity);
                                        RvAlternateTableNode chidNode = node.getChildren().get(j);
                                        chidNode.setCheck(!bValue);
                                    }
                                }
                            } else {
                                if (task.getTaskType() == My4DTask.TaskType.ACTIVITY) {
                                    // parent buiness
                                    RvMy4DActivityNode activity = (RvMy4DActivityNode) task;
                                    concernedVolume = activity.removeVolume(item, false);
                                    concernedActivities.add(activity);

                                } else if (task.getTaskType() == My4DTask.TaskType.BUSINESS) {
                                    // parent activity
                                    for (int j = 0; j < node.getChildren().size(); j++) {
                                        RvMy4DActivityNode activity = (RvMy4DActivityNode) (node.getChildren().get(j)).getObjet();
                                        concernedVolume = activity.removeVolume(item, false);
                                        concernedActivities.add(activity);
                                        RvAlternateTableNode chidNode = node.getChildren().get(j);
                                        chidNode.setCheck(!bValue);
                                    }
                                }
                            }
                            // One batched event covers all touched activities, so co-activity
                            // detection runs once per click rather than once per activity.
                            if (concernedActivities.size() > 0) {
                                acknowledgeActivitiesModified(concernedActivities);
                            }
                        }
                        break;
                    case MouseEvent.BUTTON2:
                        // click centre

                        break;
                    // A right press opens the task's context menu at the press coordinates, on the
                    // row under the mouse.
                    case MouseEvent.BUTTON3:
                        // click droit

                        RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), task, (int) mousePosition.x, (int) mousePosition.y);

                        ev.showPopupMenu();
                        break;
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseClicked(MouseEvent e) {
            }
        });

        activityLinkagePanel.setAlwaysOnTop(true);
        activityLinkagePanel.setVisible(true);
    }

    /**
     * Gives each business its 0-based index as id2 and each activity the path "business_activity";
     * the third activity of the second business gets "1_2". Both imports rerun it because the
     * paths depend on the current order of m_businessList.
     */
    public void setAllActivityPath() {
        for (int i = 0; i < m_businessList.size(); i++) {
            RvMy4DBusinessNode business = m_businessList.get(i);
            business.setId2("" + i);
            for (int j = 0; j < business.getChildren().size(); j++) {
                RvMy4DActivityNode activity = (RvMy4DActivityNode) business.getChildren().get(j);
                activity.setPath(i + "_" + j); // activity 1_2
            }
        }
    }

    /**
     * detecter lers coactivité, c'est à dire les activités liées à un volume en intersectant dans le temps
     *
     * @return
     */
    public boolean detectCoActivities() {
        // Only activities directly under a business, with at least one volume and a non-zero
        // duration, take part. They are sorted by their natural order before
        // RvMy4DCoActivityElement looks for pairs overlapping in time and space; then the
        // structure is refilled and every volume refreshes its co-activity flag. Always returns
        // true.
        List<RvMy4DActivityNode> linkActivityList = new ArrayList<RvMy4DActivityNode>();
        for (int i = 0; i < m_businessList.size(); i++) {
            RvMy4DBusinessNode business = m_businessList.get(i);

            for (int j = 0; j < business.getChildren().size(); j++) {
                RvMy4DActivityNode activity = (RvMy4DActivityNode) business.getChildren().get(j);
                if (activity.getVolumeList().size() > 0 && activity.getDuration() != 0) {
                    linkActivityList.add(activity);
                }
            }
        }

        // trier les activities par ordre chonologique
        Collections.sort(linkActivityList);
        final List<RvMy4DCoActivityElement> coActivityList = RvMy4DCoActivityElement.temporalAndSpatialOverlap(linkActivityList);

        m_coActivityStructure.instantiate(coActivityList);

        for (RvMy4DVolume volume : m_volumes) {
            volume.updateCoactivityFlag();
        }

        return true;
    }

    /**
     * detecter les conflits de déplacement entre les objets animés des scénarios
     *
     * @return
     */
    public boolean detectMoveTransformableItemConflict() {
        // The list is cleared and refilled in place, and the same list object is handed to the
        // structure; a null or empty result leaves it empty. Always returns true.
        m_moveConflictList.clear();

        List<RvMy4DMoveConflictElement> moveConfictList = My4DynScenario.detectMoveTransformableItemConflict(m_scenarios, m_animatedObjects);
        if (!RvUtil.isNullOrEmpty(moveConfictList)) {
            m_moveConflictList.addAll(moveConfictList);
        }
        m_moveConflictStructure.instantiate(m_moveConflictList);
        return true;
    }


    /**
     * Copies the item into the 4D volumes group, creating that group if missing, makes sure the
     * copy carries LINKED_ACTIVITIES metadata, empty when the source had none, hides the source in
     * all three views and shows the copy half transparent in its place. The new volume has no
     * activity yet, so only the creation event fires and co-activities are not recomputed.
     */
    public void addVolume4D(RvDEItem item) {
        if (item == null) {
            return;
        }
        RvDEItem itemToAdd = RvDE.copyItem(item, getMy4DGroup(item.getRelatedProject()).getGroupStructureNode(), null);
        String linkedActivityIds = (String)itemToAdd.getMetadata("LINKED_ACTIVITIES");
        if (linkedActivityIds == null) {
            linkedActivityIds = "";
        }
        itemToAdd.addMetadata("LINKED_ACTIVITIES", linkedActivityIds, false);
        if(itemToAdd == null){
            return;
        }
        // desactive l'item original preservé
        item.setDrawnOnPovView(false, true);
        item.setDrawnOnTopView(false, true);
        item.setDrawnOn3DView(false, true);

        RvMy4DVolume volume4DCreated = new RvMy4DVolume(this, itemToAdd);
        volume4DCreated.setItemColor(itemToAdd.getBasisColor());
        itemToAdd.setTransparency(0.5f,true);
        // la copie de l'item devient visible à la place de l'original
        itemToAdd.setDrawnOnPovView(true, true);
        itemToAdd.setDrawnOnTopView(true, true);
        itemToAdd.setDrawnOn3DView(true, true);
        addVolume_DUM(volume4DCreated);

        acknowledgeVolumeCreated(volume4DCreated);
    }

    /**
     * get starting date of total task
     *
     * @return
     */
    public Calendar getDateStart() {
        // parcourir les business et retenir la première date
        Calendar startDate = null;
        // Earliest business start over every business, 4D or not; null when there is no business.
        // compareTo above zero means the kept date is later, so the business date replaces it.
        for (int i = 0; i < m_businessList.size(); i++) {
            RvMy4DBusinessNode business = m_businessList.get(i);
            Calendar businessStartDate = business.getStartDate();
            if (startDate == null) {
                startDate = businessStartDate;
            } else {
                // comparer les dates
                if (startDate.compareTo(businessStartDate) > 0) {
                    // startDate > businessStartDate
                    // on prends la plus petite date
                    startDate = businessStartDate;
                }
            }
        }
        return startDate;
    }

    /**
     * get timelineEnd date of total task
     *
     * @return
     */
    public Calendar getDateEnd() {
        // Latest business end over every business, 4D or not; null when there is none.
        Calendar endDate = null;
        for (int i = 0; i < m_businessList.size(); i++) {
            RvMy4DBusinessNode business = m_businessList.get(i);
            Calendar businessEndDate = business.getEndDate();
            if (endDate == null) {
                endDate = businessEndDate;
            } else {
                if (endDate.compareTo(businessEndDate) < 0) {
                    // endDate < businessEndDate
                    // on prends la plus grande date
                    endDate = businessEndDate;
                }
            }
        }
        return endDate;
    }

    // draw
    public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width) {
        // Every business is called even after one reports a hover, so all of them draw or hit-test
        // in the same pass; the result is true when any of them reported a hover.
        boolean bSomethingIsHovered = false;
        for (int i = 0; i < m_businessList.size(); i++) {
            RvMy4DBusinessNode business = m_businessList.get(i);
            if (business.drawSelectNameSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) {
                bSomethingIsHovered = true;
            }
        }
        return bSomethingIsHovered;
    }

    public boolean drawSelectScenarioNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width, My4DynScenario scenarioToDisplay) {
        // A non-null scenarioToDisplay limits the pass to that one scenario; otherwise every
        // scenario is visited without stopping early.
        boolean bSomethingIsHovered = false;

        if (scenarioToDisplay != null) {
            if (scenarioToDisplay.drawSelectNameSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) {
                bSomethingIsHovered = true;
            }
            return bSomethingIsHovered;
        } else {
            for (int i = 0; i < m_scenarios.size(); i++) {
                My4DynScenario scenario = m_scenarios.get(i);
                if (scenario.drawSelectNameSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) {
                    bSomethingIsHovered = true;
                }
            }
            return bSomethingIsHovered;
        }
    }

    public boolean drawSelectPredecessorsAndSuccessors(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width) {
        // The width handed down excludes the vertical header. Each business and then each of its
        // activities is visited, so links at both levels are drawn and hit-tested.
        boolean bSomethingIsHovered = false;
        for (int i = 0; i < m_businessList.size(); i++) {
            RvMy4DBusinessNode business = m_businessList.get(i);
            if (business.drawSelectPredecessorsAndSuccessors(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width - m_planningSetting.m_verticalHeader)) {
                bSomethingIsHovered = true;
            }
            for (My4DTask activity : business.getChildren()) {
                if (activity.drawSelectPredecessorsAndSuccessors(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width - m_planningSetting.m_verticalHeader)) {
                    bSomethingIsHovered = true;
                }
            }
        }
        return bSomethingIsHovered;
    }


    /**
     * True when any element of the given scenario, or of every scenario when the argument is null,
     * lies outside its task dates; all elements are checked, none skipped after the first hit.
     */
    public boolean errorDetection(My4DynScenario scenarioToDisplay) {
        boolean bError = false;
        if (scenarioToDisplay != null) {
            for (final My4DynElement elt : scenarioToDisplay.getChildren()) {
                final My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;
                if (scenarioElt.isScenarioElementOutOfTaskDate()) {
                    bError = true;
                }
            }
            return bError;
        } else {
            for (int i = 0; i < m_scenarios.size(); i++) {
                final My4DynScenario scenario = m_scenarios.get(i);
                for (final My4DynElement elt : scenario.getChildren()) {
                    final My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;
                    if (scenarioElt.isScenarioElementOutOfTaskDate()) {
                        bError = true;
                    }
                }
            }
            return bError;
        }
    }

    public boolean drawSelectScenarioPredecessorsAndSuccessors(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width, My4DynScenario scenarioToDisplay) {
        // Same pass as drawSelectPredecessorsAndSuccessors, applied to one scenario and its
        // elements, or to all scenarios when scenarioToDisplay is null.
        boolean bSomethingIsHovered = false;
        if (scenarioToDisplay != null) {
            if (scenarioToDisplay.drawSelectPredecessorsAndSuccessors(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width - m_planningSetting.m_verticalHeader)) {
                bSomethingIsHovered = true;
            }
            for (My4DynElement scenarioElt : scenarioToDisplay.getChildren()) {
                if (scenarioElt.drawSelectPredecessorsAndSuccessors(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width - m_planningSetting.m_verticalHeader)) {
                    bSomethingIsHovered = true;
                }
            }
            return bSomethingIsHovered;
        } else {
            for (int i = 0; i < m_scenarios.size(); i++) {
                My4DynScenario scenario = m_scenarios.get(i);
                if (scenario.drawSelectPredecessorsAndSuccessors(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width - m_planningSetting.m_verticalHeader)) {
                    bSomethingIsHovered = true;
                }
                for (My4DynElement scenarioElt : scenario.getChildren()) {
                    if (scenarioElt.drawSelectPredecessorsAndSuccessors(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width - m_planningSetting.m_verticalHeader)) {
                        bSomethingIsHovered = true;
                    }
                }
            }
            return bSomethingIsHovered;
        }
    }

    public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width) {
        boolean bSomethingIsHovered = false;
        for (int i = 0; i < m_businessList.size(); i++) {
            RvMy4DBusinessNode business = m_businessList.get(i);
            if (business.drawSelectGraphicSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) {
                bSomethingIsHovered = true;
            }
        }
        return bSomethingIsHovered;
    }

    public boolean drawSelectScenarioGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width, My4DynScenario scenarioToDisplay) {
        boolean bSomethingIsHovered = false;
        if (scenarioToDisplay != null) {
            if (scenarioToDisplay.drawSelectGraphicSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) {
                bSomethingIsHovered = true;
            }
            return bSomethingIsHovered;
        } else {
            for (int i = 0; i < m_scenarios.size(); i++) {
                My4DynScenario scenario = m_scenarios.get(i);
                if (scenario.drawSelectGraphicSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) {
                    bSomethingIsHovered = true;
                }
            }
            return bSomethingIsHovered;
        }
    }

    public boolean drawSelectCoActivity(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width) {
        boolean bSomethingIsHovered = false;
        // Draws from the co-activity structure's flat list, which detectCoActivities refreshes; a
        // null list means nothing is hovered.
        List<RvMy4DCoActivityElement> coActivityList = m_coActivityStructure.getCoactivitiesFlatList();
        if (coActivityList != null) {
            for (int i = 0; i < coActivityList.size(); i++) {
                RvMy4DCoActivityElement coActivity = coActivityList.get(i);
                if (coActivity.drawSelectCoActivity(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) {
                    bSomethingIsHovered = true;
                }
            }

            return bSomethingIsHovered;

        } else {
            return bSomethingIsHovered;
        }
    }

    public boolean drawSelectmoveConflict(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width, My4DynScenario scenarioToDisplay) {
        boolean bSomethingIsHovered = false;
        List<RvMy4DMoveConflictElement> moveConfictList = m_moveConflictList;
        if (moveConfictList != null) {
            for (int i = 0; i < moveConfictList.size(); i++) {
                RvMy4DMoveConflictElement moveConflict = moveConfictList.get(i);

                // With a scenario filter, a conflict is drawn only when its first two elements
                // both belong to that scenario; without a filter every conflict is drawn.
                boolean bMoveConflictHasToBeDisplayed = true;
                if (scenarioToDisplay != null) {
                    bMoveConflictHasToBeDisplayed = false;
                    if (scenarioToDisplay == moveConflict.getScenarioElementList().get(0).getParent() && scenarioToDisplay == moveConflict.getScenarioElementList().get(1).getParent()) {
                        bMoveConflictHasToBeDisplayed = true;
                    }
                }

                if (bMoveConflictHasToBeDisplayed) {
                    if (moveConflict.drawSelectCoActivity(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) {
                        bSomethingIsHovered = true;
                    }
                }
            }

            return bSomethingIsHovered;

        } else {
            return bSomethingIsHovered;
        }
    }

    /**
     * importe un scénario 4D
     *
     * @param dis
     * @param format format binaire du flux
     * @return
     */
    public boolean importScenario(CountingDataInputStream dis, String format) {
        // A null stream returns false. The scenario is read, renamed with _IMPORT, given the id
        // made of the scenario count followed by "1" (with 3 scenarios, "31"), and added straight
        // to m_scenarios without relayout; linkageScenarioWithElements then resolves its
        // references and fires scenarioCreated.
        if (dis == null) {
            return false;
        }


        My4DynScenario scenario = new My4DynScenario(m_planningSetting);
        scenario.importBinary(dis, format);
        scenario.setName(scenario.getName() + "_IMPORT");
        scenario.setId(m_scenarios.size() + "1");
        m_scenarios.add(scenario);

        linkageScenarioWithElements(scenario);

        return true;
    }

    public boolean importKinematic(CountingDataInputStream dis, String format) {
        // Kinematic ids follow the highest existing id, so they stay unique after deletions.
        My4DynKinematic kinematic = My4DynKinematic.importKinematic(dis, format, nextKinematicId());
        // A null result means the kinematic could not be read; nothing is added and false is
        // returned.
        if (kinematic == null) {
            return false;
        }

        addKinematic(kinematic, true);

        return true;
    }

    /**
     * Highest existing id plus one, or 1 for an empty list; with ids 1 and 4 the next is 5, even
     * though 2 and 3 are free.
     */
    private int nextKinematicId() {
        int maxId = 0;
        for (final My4DynKinematic existing : m_kinematics) {
            maxId = Math.max(maxId, existing.getId());
        }
        return maxId + 1;
    }

    /**
     * Deep copy by writing the kinematic to an in-memory stream in the current format versions and
     * reading it back into a new object. The copy gets a _copy suffix and a fresh id but is not
     * added to the planning; the caller does that.
     */
    public My4DynKinematic copyKinematic(My4DynKinematic kinematic) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final CountingDataOutputStream data_out = new CountingDataOutputStream(baos);
        kinematic.exportBinary(data_out, MYSURVEY_FORMAT_VERSION, MY4D_FORMAT_VERSION, null, false, null);

        My4DynKinematic kinematicCopy = new My4DynKinematic();
        final CountingDataInputStream ctdis = new CountingDataInputStream(new ByteArrayInputStream(baos.toByteArray()));
        kinematicCopy.importBinary(ctdis, null);

        String name = kinematicCopy.getName();
        kinematicCopy.setName(name + "_copy");
        kinematicCopy.setId(nextKinematicId());

        return kinematicCopy;
    }

    /**
     * copy  un scénario  ou un element de scénario
     *
     * @param elt scénario ou élément de scénario à copier
     * @return My4DynElement
     */
    public My4DynElement copyScenario(My4DynElement elt) {
        // Same round trip as copyKinematic. A scenario copy shares m_planningSetting, an element
        // copy gets the original's parent. Its id is the scenario count followed by "1", and the
        // caller must add it to the planning.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final CountingDataOutputStream data_out = new CountingDataOutputStream(baos);
        elt.exportBinary(data_out, MYSURVEY_FORMAT_VERSION, MY4D_FORMAT_VERSION, null, false, null);

        My4DynElement eltCopy = null;
        if (elt instanceof My4DynScenario) {
            eltCopy = new My4DynScenario(m_planningSetting);
        } else if (elt instanceof My4DynScenarioElement) {
            eltCopy = new My4DynScenarioElement(elt.getParent());
        }

        final CountingDataInputStream ctdis = new CountingDataInputStream(new ByteArrayInputStream(baos.toByteArray()));
        eltCopy.importBinary(ctdis, null);

        String name = eltCopy.getName();
        eltCopy.setName(name + "_copy");
        eltCopy.setId(m_scenarios.size() + "1");

        return eltCopy;
    }

    /**
     * Turns the ids read with a scenario into object references: each element gets the kinematic
     * with its kinematic id, the animated object or view panel named by its item id and type, and
     * its timed hooks linked within this scenario. Finally scenarioCreated goes to listeners
     * directly, without the conflict detection acknowledgeScenarioCreated would run.
     */
    public void linkageScenarioWithElements(My4DynScenario scenario) {
        for (My4DynElement elt : scenario.getChildren()) {
            final My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;

            // link with the imported kinematics
            for (My4DynKinematic kinematic : m_kinematics) {
                // The first kinematic with a matching id wins; an element whose id matches none
                // keeps whatever kinematic it already had.
                if (kinematic.getId() == scenarioElt.getKinematicId()) {
                    scenarioElt.setKinematic(kinematic);
                    break;
                }
            }

            // link the scenario elements with project items
            long transformableItemType = -1;
            long transformableItemId = -1;
            transformableItemId = scenarioElt.getTransformableItemId();

            // An item id of 0 means the element moves nothing, so the item lookup is skipped.
            if (transformableItemId != 0) {
                IRvElement4D transformableItem = null;
                transformableItemType = scenarioElt.getTransformableItemType();

                // Types 0 and 1, single items and groups, are searched among the animated objects
                // by id; type 2 is a view panel.
                if (transformableItemType == 0 || transformableItemType == 1) {
                    for (IRvElement4D animatedObject : m_animatedObjects) {
                        if (animatedObject.id() == scenarioElt.getTransformableItemId()) {
                            transformableItem = animatedObject;
                            break;
                        }
                    }
                } else if (transformableItemType == 2) {
                    String panelName = "";
                    List<RvPanel> panels = m_appState.panels();
                    // A panel is found by comparing the stored id with the app state's four view
                    // ids and then looking up the panel whose name matches that view; if no panel
                    // has that name the element stays unlinked.
                    if (transformableItemId == m_appState.getView3D1Id()) {
                        panelName = "VUE 3D PRINCIPALE";
                    }
                    if (transformableItemId == m_appState.getView3D2Id()) {
                        panelName = "VUE 3D SECONDAIRE";
                    } else if (transformableItemId == m_appState.getRedPovId()) {
                        panelName = "ROUGE";
                    } else if (transformableItemId == m_appState.getGreenPovId()) {
                        panelName = "VERTE";
                    }
                    RvPanel animatedPanel = null;
                    for (RvPanel panel : panels) {
                        if (panel.getName().equals(panelName)) {
                            animatedPanel = panel;
                            break;
                        }
                    }
                    if (animatedPanel != null) {
                        transformableItem = animatedPanel;
                    }
                }

                if (transformableItem != null) {
                    scenarioElt.setTransformableItem(transformableItem);
                    // Done only after the item is set, so the initial reference is taken from the
                    // linked object.
                    scenarioElt.setInitialReference();
                }
            }

            // link the elements with the imported scenario
            List<KinematicHookObjectTimed> hookTemporalList = scenarioElt.getHookTemporalList();
            // Each timed hook searches this scenario for its parent hook.
            for (KinematicHookObjectTimed hook : hookTemporalList) {
                hook.searchAndLinkToParentHook(scenario);
            }
        }

        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("SCENARIO", scenario);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.scenarioCreated(event);
            }
        }
    }

    public boolean importKinematic(String filePath) {
        // Reads a tab-separated kinematic file: the first line names the columns and each later
        // line adds one kinematic element. Returns false when m_kinematics is null or the file
        // cannot be opened.
        if (m_kinematics == null) {
            return false;
        }

        File file = new File(filePath);
        file.getParent();
        String[] fileNameSplit = file.getName().split("\\.");
        // The kinematic is named after the file name up to its first dot, so "crane.move.txt"
        // gives "crane".
        String fileName = fileNameSplit[0];

        FileReader fileReader = null;
        try {
            fileReader = new FileReader(filePath);
        } catch (FileNotFoundException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        if (fileReader == null) {
            return false;
        }

        BufferedReader bufferedReader = new BufferedReader(fileReader);

        String line;
        int lineCounter = 0;
        boolean bReadCorrectly = false;
        String columnSeparator = "\t";

        // Replaced on every call, so it only describes the file read last.
        m_kinematicColumnNames = new HashMap<String, Integer>();

        try {
            // The id follows the highest existing id.
            My4DynKinematic kinematic = new My4DynKinematic(nextKinematicId(), fileName);
            // Added to m_kinematics straight away, before any row is read, and not through
            // addKinematic, so the name map is not updated here and the kinematic stays in the
            // list even when reading stops part way.
            m_kinematics.add(kinematic);

            while ((line = bufferedReader.readLine()) != null) {
                // Blank lines are skipped but still counted, so the header must be the very first
                // line; a blank first line makes the next line be read as data.
                if (!line.equals("")) {
                    if (lineCounter == 0) {
                        // Read column labels
                        String[] lineSplit = line.split(columnSeparator);
                        for (int i = 0; i < lineSplit.length; i++) {
                            m_kinematicColumnNames.put(lineSplit[i], i);
                        }
                    } else {
                        // Read data lines
                        String[] lineSplit = line.split(columnSeparator, -1);

                        // Rows are split with limit -1, which keeps trailing empty fields, so a
                        // row ending in a tab still has its last, empty cell and header indices
                        // stay valid. A missing header label makes get return null and unboxing
                        // throws NullPointerException; a non-numeric cell throws
                        // NumberFormatException; only IOException is caught here.
                        int id = Integer.parseInt(lineSplit[m_kinematicColumnNames.get("N°")]);

                        float xTranslationReal = Float.parseFloat(lineSplit[m_kinematicColumnNames.get("X_translation")]);
                        float yTranslationReal = Float.parseFloat(lineSplit[m_kinematicColumnNames.get("Y_translation")]);
                        float zTranslationReal = Float.parseFloat(lineSplit[m_kinematicColumnNames.get("Z_translation")]);
                        // The file gives translations in real coordinates; RvTransformations turns
                        // them into the motor's vector before they are stored.
                        Vectors.Vector3d vTranslationMotor = RvTransformations.realToMotorVector(xTranslationReal, yTranslationReal, zTranslationReal);

                        float angle = Float.parseFloat(lineSplit[m_kinematicColumnNames.get("Valeur Angle")]);
                        String angleXYZ = lineSplit[m_kinematicColumnNames.get("Angle XYZ")];
                        // The angle cell is in degrees: 90 becomes about 1.5708 radians.
                        float angleRad = (float) (angle * Math.PI / 180.0);

                        double durationEntered = Double.parseDouble(lineSplit[m_kinematicColumnNames.get("Durée")]);
                        String unitType = lineSplit[m_kinematicColumnNames.get("Type Unit")];
                        // Unit names are matched ignoring case; anything not listed, including an
                        // empty cell, is treated as milliseconds. With Durée 2 and Type Unit min,
                        // the stored duration is 2 minutes converted to the default unit.
                        long duration = 0;
                        if (unitType.equalsIgnoreCase("ms") || unitType.equalsIgnoreCase("millisec")) {
                            duration = (long) UnitOfTime.ConvertToDefault(durationEntered, UnitOfTime.MILLISECONDS);
                        } else if (unitType.equalsIgnoreCase("s") || unitType.equalsIgnoreCase("sec")) {
                            duration = (long) UnitOfTime.ConvertToDefault(durationEntered, UnitOfTime.SECONDS);
                        } else if (unitType.equalsIgnoreCase("min") || unitType.equalsIgnoreCase("mn")) {
                            duration = (long) UnitOfTime.ConvertToDefault(durationEntered, UnitOfTime.MINUTES);
                        } else if (unitType.equalsIgnoreCase("h")) {
                            duration = (long) UnitOfTime.ConvertToDefault(durationEntered, UnitOfTime.HOURS);
                        } else if (unitType.equalsIgnoreCase("j") || unitType.equalsIgnoreCase("jours")) {
                            duration = (long) UnitOfTime.ConvertToDefault(durationEntered, UnitOfTime.DAY);
                        } else {
                            duration = (long) UnitOfTime.ConvertToDefault(durationEntered, UnitOfTime.MILLISECONDS);
                        }

                        String comment = lineSplit[m_kinematicColumnNames.get("Commentaire")];

                        // Each row adds one element under its file id, leaving the kinematic's
                        // pivot as it was.
                        kinematic.addKinematicElementKeepPivotUnchanged(id, vTranslationMotor, angleRad, angleXYZ, duration, comment);
                    }
                }
                lineCounter++;
            }

            bReadCorrectly = true;

            // Linking successors and summing durations need all rows, so they run once after the
            // loop, before listeners hear of the new kinematic.
            kinematic.successorAndPredecessorLinkage();
            kinematic.compileKinematicDuration();

            acknowledgeKinematicCreated(kinematic);
            System.out.println("cinématique: " + filePath + " a été importée avec succès.");

            return bReadCorrectly;

        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        return bReadCorrectly;
    }

    /**
     * Imports a tab-separated planning, one task per line after the header, then rebuilds the task
     * tree, the business and 4D task lists, successor links, inconsistencies and activity paths,
     * carries volume links over to the new activities, reruns both detections, notifies listeners
     * and shows a notification. Returns false only when the file cannot be opened or a read fails.
     */
    public boolean importPlanning2(String fileName) {

        File file = new File(fileName);
        file.getParent();

        FileReader fileReader = null;
        try {
            fileReader = new FileReader(fileName);
        } catch (FileNotFoundException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        if (fileReader == null) {
            return false;
        }

        BufferedReader bufferedReader = new BufferedReader(fileReader);

        String line;
        int lineCounter = 0;
        boolean bReadCorrectly = false;
        // Arraylist for column names (if column order is different, fields can still be recognized from their name)
        m_columnNames = new HashMap<String, Integer>();

        // Hashmap for tasks (task uniqueID is the key), using TreeMap so that
        // iterator start from lowest uniqueID
        m_taskHashMap = new TreeMap<String, My4DTask>();


        // Cells are separated by tabs; the header line gives each label's column index, so columns
        // may come in any order.
        String columnSeparator = "\t";

        try {
            while ((line = bufferedReader.readLine()) != null) {
                if (!line.equals("")) {
                    if (lineCounter == 0) {
                        // lecture et affectation les noms de colonne
                        String[] lineSplit = line.split(columnSeparator);
                        for (int i = 0; i < lineSplit.length; i++) {
                            m_columnNames.put(lineSplit[i], i);
                        }
                    } else {
                        // Lecture et affectation de donnees des taches
                        // Nouvelle tache = nouvelle ligne

                        String[] lineSplit = line.split(columnSeparator, -1);

                        // Retrouver les données d'une tâches
                        String id = lineSplit[m_columnNames.get("N°_propre")];
                        // Split on DELIMITER; empty pieces, such as the one after a trailing
                        // semicolon, are not kept as successors.
                        String[] succesorList = lineSplit[m_columnNames.get("N\u00ba_unique_des_successeurs")].split(DELIMITER);
                        // successeurs
                        ArrayList<String> successor = new ArrayList<String>();
                        for (int j = 0; j < succesorList.length; j++) {
                            if (!succesorList[j].equals("")) {
                                successor.add(succesorList[j]);
                            }
                        }

                        String name = lineSplit[m_columnNames.get("Nom_Tâche")];
                        String duration = lineSplit[m_columnNames.get("Durée")];
                        String type = lineSplit[m_columnNames.get("Type")];

                        Calendar startDate = Calendar.getInstance();
                        RvMy4DHelper.parseTimes(lineSplit[m_columnNames.get("Date_Début")], startDate);
                        Calendar endDate = Calendar.getInstance();
                        RvMy4DHelper.parseTimes(lineSplit[m_columnNames.get("Date_Fin")], endDate);

                        Calendar earliestStartDate = Calendar.getInstance();
                        RvMy4DHelper.parseTimes(lineSplit[m_columnNames.get("Début_au_plus_tôt")], earliestStartDate);
                        Calendar earliestEndDate = Calendar.getInstance();
                        RvMy4DHelper.parseTimes(lineSplit[m_columnNames.get("Fin_au_plus_tôt")], earliestEndDate);
                        Calendar latestStartDate = Calendar.getInstance();
                        RvMy4DHelper.parseTimes(lineSplit[m_columnNames.get("Début_au_plus_tard")], latestStartDate);
                        Calendar latestEndDate = Calendar.getInstance();
                        RvMy4DHelper.parseTimes(lineSplit[m_columnNames.get("Fin_au_plus_tard")], latestEndDate);

                        String constraintType = lineSplit[m_columnNames.get("Type_contrainte")];
                        // The WBS label includes a trailing no-break space, so the header cell
                        // must end with that character for the lookup to succeed.
                        String wbs = lineSplit[m_columnNames.get("WBS\u00a0")];

                        My4DTask task = new My4DTask(lineSplit, id, successor, name, duration, type, startDate, endDate, earliestStartDate, earliestEndDate, latestStartDate, latestEndDate, constraintType, wbs);
                        if (allIs4D) {
                            task.setIsMy4Data(true);
                        } else {
                            if (lineSplit[m_columnNames.get("Texte1")].equalsIgnoreCase("oui")) {
                                task.setIsMy4Data(true);
                            }
                        }
                        // A later row with the same id replaces the earlier task.
                        m_taskHashMap.put(id, task);
                    }
                }
                lineCounter++;
            }
            bReadCorrectly = true;
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // After a read failure the method returns false with the column map and task map already
        // replaced, while the business list, 4D task list and volume links stay as before.
        if (!bReadCorrectly) {
            return false;
        }

        // Before the tree is rebuilt, each volume's linked activity ids are copied out, so the
        // links can be reapplied to the new activity objects that replace the old ones.
        RvConfigurationManager volumeMgr = new RvConfigurationManager();
        for (final RvMy4DVolume volume : m_volumes) {
            final List<String> linkedActivityIds = volume.getActivityIdList_copy();
            volumeMgr.setConfigurationItem(volume, linkedActivityIds);
        }
        // The tree must exist before createBusinessList reads it; the business and 4D task lists
        // are then refilled in place.
        buildTaskTree();

        m_businessList.clear();
        m_taskTree.createBusinessList(m_businessList, m_taskHashMap, false);

        m_taskList.clear();
        for (RvMy4DBusinessNode node : m_businessList) {
            if (node.getIsMy4Data()) {
                m_taskList.add(node);
            }
        }

        // Successor ids are resolved against the full task map only after every task has been
        // read, so a task may name successors appearing in later rows.
        for (Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet()) {
            String key = mapentry.getKey();
            My4DTask task = mapentry.getValue();
            task.successorLinkage(m_taskHashMap);
        }

        checkInconsistency(m_inconsistencyStructure);
        setAllActivityPath();

        // link the previous linked activities for each volume with the new imported ones
        final Set<Map.Entry<Object, Object>> set = volumeMgr.getiterableSet();
        for (final Map.Entry<Object, Object> entry : set) {
            RvMy4DVolume volume = (RvMy4DVolume) entry.getKey();
            // Each volume drops all its activity links, then regains those whose ids exist in the
            // new planning; ids no longer present are lost.
            volume.removeAllActivities(false);
            @SuppressWarnings("unchecked")
            ArrayList<String> linkedActivityIds = (ArrayList<String>) entry.getValue();

            if (linkedActivityIds != null && linkedActivityIds.size() > 0) {
                for (String id : linkedActivityIds) {
                    RvMy4DActivityNode activity = getTaskById(id);
                    if (activity != null) {
                        activity.addVolume_DUM(volume);
                    }
                }
            }
        }

        // Both detections run once, after every volume has been relinked.
        detectCoActivities();
        detectMoveTransformableItemConflict();

        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("TASKS", m_taskList);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.planningImported(event);
            }
        }

        // Afficher une notification d'import effectuée avec succes
        MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
        IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Import Planning done");
        mySurveyNotificationsManager.makeNotificationHover(maNotif);

        return true;
    }

    /**
     * Turns every message of every task into an inconsistency element named INC_0, INC_1 and so
     * on, numbered across all tasks in task-id order, then refills the given structure. The
     * counter is an RvMutable.Int because the lambda cannot change a local int.
     */
    public void checkInconsistency(RvMy4DInconsistencyStructure inconsistencyStructure) {
        final RvMutable.Int cpt = new RvMutable.Int();
        final List<RvMy4DInconsistencyElement> inconsistencies = new ArrayList<RvMy4DInconsistencyElement>();
        for (Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet()) {
            String key = mapentry.getKey();
            My4DTask task = mapentry.getValue();

            RvMessageManager messageManager = task.getMessageManager();
            Stream<Pair<String, String>> manager = messageManager.flattened();
            manager.forEach((entry) -> {
                final String key2 = entry.getKey();
                final String msg = entry.getValue();

                final String inconsistencyName = "INC_" + cpt.get();

                final RvMy4DInconsistencyElement inconsistency = new RvMy4DInconsistencyElement(inconsistencyName, key2, msg, task);
                inconsistencies.add(inconsistency);

                cpt.increment();
            });

        }

        inconsistencyStructure.instantiate(inconsistencies);
    }


    /**
     * Each task is attached under the task whose WBS equals its own minus the last segment, or
     * under a fresh blank root. The parent search scans the whole map per task and takes the first
     * match, so with duplicate WBS values the first in id order gets the children.
     */
    public void buildTaskTree() {
        My4DTask taskRoot = new My4DTask();
        m_taskTree = new My4DTaskRoot();
        m_taskTree.setRoot(taskRoot);

        // creation de l'arbre des taches et activités
        for (Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet()) {
            String key = mapentry.getKey();
            My4DTask task = mapentry.getValue();

            String[] lineSplit = task.getWbs().split("\\.");
            String lastElt = lineSplit[lineSplit.length - 1];

            int lastEltSize = lastElt.length() + 1;

            // le WBS parent est le WBS sans son dernier segment, "0" pour un WBS de premier niveau
            String parentWBS = "";
            if (lineSplit.length > 1) {
                // Cuts the last segment and its dot: for "2.3.1" the last segment "1" gives
                // lastEltSize 2, leaving "2.3". A single segment such as "4" gets parent "0",
                // which falls back to the root unless some task has WBS "0".
                parentWBS = task.getWbs().substring(0, task.getWbs().length() - lastEltSize);
            } else {
                parentWBS += "0";
            }

            boolean find = false;

            for (Map.Entry<String, My4DTask> mapentry2 : m_taskHashMap.entrySet()) {
                String key1 = mapentry2.getKey();
                My4DTask task1 = mapentry2.getValue();
                if (task1.getWbs().equals(parentWBS)) {

                    task.setParent(task1);
                    task1.getChildren().add(task);
                    find = true;

                    break;
                }
            }
            if (!find) {
                task.setParent(taskRoot);
                taskRoot.getChildren().add(task);
                find = true;
            }
        }
    }

    /**
     * Returns null when the map is null or the id unknown; the stored task is cast to an activity
     * node.
     */
    public RvMy4DActivityNode getTaskById(String id) {
        if (m_taskHashMap == null) {
            return null;
        }
        return (RvMy4DActivityNode) m_taskHashMap.get(id);
    }

    /**
     * Parses day/month/yy hour:minute text into cal: the two-digit year gets "20" in front and the
     * month is made 0-based for Calendar. Seconds and milliseconds of cal keep their previous
     * values, because this form of Calendar.set only touches year to minute.
     */
    public void parseTime(String dateStr, Calendar cal) {
        String[] timeSplit = dateStr.split("\\/");
        String[] timeSplit2 = timeSplit[2].split(" ");
        String[] timeSplit3 = timeSplit2[1].split(":");

        int year = Integer.parseInt("20" + timeSplit2[0]);  // année sur 2 chiffres
        int month = Integer.parseInt(timeSplit[1]) - 1;     // Month is 0-based
        int day = Integer.parseInt(timeSplit[0]);
        int hour = Integer.parseInt(timeSplit3[0]);
        int minutes = Integer.parseInt(timeSplit3[1]);

        cal.set(year, month, day, hour, minutes);

        int monthC = cal.get(Calendar.MONTH) + 1;
        int hourC = cal.get(Calendar.HOUR_OF_DAY);
        int minutesC = cal.get(Calendar.MINUTE);
        int yearC = cal.get(Calendar.YEAR);
        int dayC = cal.get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Scenarios anchored to this very activity update first, so both detections then see their new
     * timing; listeners are told last.
     */
    public void acknowledgeActivityModified(RvMy4DActivityNode activity) {
        for (final My4DynScenario scenario : m_scenarios) {
            if (scenario.getTopChronoAnchor() == activity) {
                scenario.updateScenario();
            }
        }
        detectCoActivities();
        detectMoveTransformableItemConflict();

        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("ACTIVITY", activity);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.activityModified(event);
            }
        }
    }

    /**
     * Unlike the single-activity version, this reruns only co-activity detection and updates no
     * anchored scenario; a null or empty list does nothing.
     */
    public void acknowledgeActivitiesModified(List<RvMy4DActivityNode> activities) {
        if (activities == null || activities.isEmpty()) {
            return;
        }
        detectCoActivities();

        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("ACTIVITIES", activities);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.activitiesModified(event);
            }
        }
    }

    /**
     * Creation alone changes no activity link, so no detection runs; null is ignored.
     */
    public void acknowledgeVolumeCreated(RvMy4DVolume volume) {
        if (volume == null) {
            return;
        }
        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("VOLUME", volume);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.volumeCreated(event);
            }
        }
    }

    /**
     * A volume change can alter spatial overlaps, so co-activities are recomputed before the
     * event; null is ignored.
     */
    public void acknowledgeVolumeModified(RvMy4DVolume volume) {
        if (volume == null) {
            return;
        }
        detectCoActivities();

        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("VOLUME", volume);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.volumeModified(event);
            }
        }
    }

    /**
     * Move conflicts are recomputed only for a scenario anchored in the timeline; null is ignored.
     */
    public void acknowledgeScenarioCreated(My4DynScenario scenario) {
        if (scenario == null) {
            return;
        }
        if (scenario.getTopChronoAnchor() != null) {
            detectMoveTransformableItemConflict();
        }

        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("SCENARIO", scenario);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.scenarioCreated(event);
            }
        }
    }

    /**
     * The scenario's time span is recomputed before conflict detection, which reads it.
     */
    public void acknowledgeScenarioModified(My4DynScenario scenario) {
        if (scenario == null) {
            return;
        }
        scenario.updateScenarioTime();
        if (scenario.getTopChronoAnchor() != null) {
            detectMoveTransformableItemConflict();
        }

        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("SCENARIO", scenario);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.scenarioModified(event);
            }
        }
    }

    /**
     * Detection reruns once for each anchored scenario in the list, repeats included, before one
     * event carries the whole list.
     */
    private void acknowledgeScenariosModified(List<My4DynScenario> scenarios) {
        if (scenarios == null || scenarios.size() == 0) {
            return;
        }

        for (final My4DynScenario scenario : scenarios) {
            scenario.updateScenarioTime();
            if (scenario.getTopChronoAnchor() != null) {
                detectMoveTransformableItemConflict();
            }
        }

        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("SCENARIOS", scenarios);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.scenariosModified(event);
            }
        }
    }

    public void acknowledgeScenarioDeleted(My4DynScenario scenario) {
        if (scenario == null) {
            return;
        }
        if (scenario.getTopChronoAnchor() != null) {
            detectMoveTransformableItemConflict();
        }

        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("SCENARIO", scenario);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.scenarioDeleted(event);
            }
        }
    }

    /**
     * Kinematic events only notify; none of the three kinematic acknowledge methods triggers
     * detection.
     */
    public void acknowledgeKinematicCreated(My4DynKinematic kinematic) {
        if (kinematic == null) {
            return;
        }
        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("KINEMATIC", kinematic);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.kinematicCreated(event);
            }
        }
    }

    public void acknowledgeKinematicModified(My4DynKinematic kinematic) {
        if (kinematic == null) {
            return;
        }
        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("KINEMATIC", kinematic);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.kinematicModified(event);
            }
        }
    }

    public void acknowledgeKinematicDeleted(My4DynKinematic kinematic) {
        if (kinematic == null) {
            return;
        }
        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("KINEMATIC", kinematic);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.kinematicDeleted(event);
            }
        }
    }

    public boolean containsAnimatedObject(final @NotNull IRvElement4D animatedObject) {
        return getTransformableItemList().contains(animatedObject);
    }

    /**
     * Null is ignored. A new object is registered in the list, the properties snapshot and the
     * name map; an object already present is not registered again, but the created event fires
     * either way.
     */
    public void addAnimatedObject(IRvElement4D animatedObjectToAdd) {
        if (animatedObjectToAdd == null) {
            return;
        }

        List<IRvElement4D> animatedObjects = getTransformableItemList();

        if (!animatedObjects.contains(animatedObjectToAdd)) {
            animatedObjects.add(animatedObjectToAdd);
            m_keepItemProperties.put(animatedObjectToAdd.id(), animatedObjectToAdd.getCurrentProperties());
            m_animatedObjectHashMap.put(animatedObjectToAdd.name(), animatedObjectToAdd);
        }

        acknowledgeAnimatedObjectCreated(animatedObjectToAdd);
    }

    public void acknowledgeAnimatedObjectCreated(IRvElement4D animatedObject) {
        if (animatedObject == null) {
            return;
        }
        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("ANIMATED_OBJECT", animatedObject);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.animatedObjectCreated(event);
            }
        }
    }

    public void acknowledgeAnimatedObjectModified(IRvElement4D animatedObject) {
        if (animatedObject == null) {
            return;
        }
        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("ANIMATED_OBJECT", animatedObject);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.animatedObjectModified(event);
            }
        }
    }

    public void acknowledgeAnimatedObjectDeleted(IRvElement4D animatedObject) {
        if (animatedObject == null) {
            return;
        }
        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("ANIMATED_OBJECT", animatedObject);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.animatedObjectDeleted(event);
            }
        }
    }

    public void acknowledgeRemoteControlObjectCreated(My4DynScenarioElement remoteControlObject) {
        if (remoteControlObject == null) {
            return;
        }
        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("REMOTE_CONTROL_OBJECT", remoteControlObject);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.remoteControlObjectCreated(event);
            }
        }
    }

    public void acknowledgeRemoteControlObjectDeleted(My4DynScenarioElement remoteControlObject) {
        if (remoteControlObject == null) {
            return;
        }
        if (getListeners() != null && getListeners().length > 0) {
            final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
            event.setEventData("PLANNING", this);
            event.setEventData("REMOTE_CONTROL_OBJECT", remoteControlObject);
            for (RvMy4DPlanningListener listener : getListeners()) {
                listener.remoteControlObjectDeleted(event);
            }
        }
    }

    /**
     * Scans only activities directly under businesses and keeps those holding a volume for this
     * item, in planning order.
     */
    public ArrayList<RvMy4DActivityNode> getLinkedActivities(RvDEItem item) {
        final ArrayList<RvMy4DActivityNode> linkedActivityList = new ArrayList<RvMy4DActivityNode>();

        for (int i = 0; i < m_businessList.size(); i++) {
            RvMy4DBusinessNode business = m_businessList.get(i);
            for (int j = 0; j < business.getChildren().size(); j++) {
                RvMy4DActivityNode activity = (RvMy4DActivityNode) business.getChildren().get(j);
                if (activity.containsVolume(item)) {
                    linkedActivityList.add(activity);
                }
            }
        }
        return linkedActivityList;
    }

    /**
     * An item wrapped by a 4D volume triggers co-activity detection and volumeModified; any other
     * item is passed on as itemModified, so listeners hear about every modified item.
     */
    private void acknowledgeItemModified(RvDEItem item) {
        if (item == null) {
            return;
        }
        final RvMy4DVolume concernedVolume = getVolume(item);

        if (concernedVolume != null) {
            detectCoActivities();

            if (getListeners() != null && getListeners().length > 0) {
                final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
                event.setEventData("PLANNING", this);
                event.setEventData("VOLUME", concernedVolume);
                for (RvMy4DPlanningListener listener : getListeners()) {
                    listener.volumeModified(event);
                }
            }
        } else {
            if (getListeners() != null && getListeners().length > 0) {
                final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
                event.setEventData("PLANNING", this);
                event.setEventData("ITEM", item);
                for (RvMy4DPlanningListener listener : getListeners()) {
                    listener.itemModified(event);
                }
            }
        }


    }

    /**
     * Unlinks the item's volume from every activity under a business without per-activity events,
     * returning the activities changed so the caller can send one event for all.
     */
    public ArrayList<RvMy4DActivityNode> removeVolumeFromActivities(RvDEItem item) {
        final ArrayList<RvMy4DActivityNode> linkedActivityList = new ArrayList<RvMy4DActivityNode>();

        for (int i = 0; i < m_businessList.size(); i++) {
            RvMy4DBusinessNode business = m_businessList.get(i);
            for (int j = 0; j < business.getChildren().size(); j++) {
                RvMy4DActivityNode activity = (RvMy4DActivityNode) business.getChildren().get(j);
                if (activity.containsVolume(item)) {
                    activity.removeVolume(item, false);
                    linkedActivityList.add(activity);
                }
            }
        }

        return linkedActivityList;
    }

    /**
     * Order: the volume leaves m_volumes, then every activity; if any activity lost it, both
     * detections run and activitiesModified fires, then volumeDeleted. If the item was also an
     * animated object, its elements leave each scenario and one scenariosModified lists the
     * touched scenarios. Move conflicts are recomputed at the end in every case.
     */
    private void acknowledgeItemDeleted(RvDEItem item) {
        if (item == null) {
            return;
        }
        final RvMy4DVolume concernedVolume = getVolume(item);

        if (concernedVolume != null) {
            removeVolume_DUM(concernedVolume);

            ArrayList<RvMy4DActivityNode> linkedActivities = removeVolumeFromActivities(item);
            if (linkedActivities != null && linkedActivities.size() > 0) {
                detectCoActivities();
                detectMoveTransformableItemConflict();

                if (getListeners() != null && getListeners().length > 0) {
                    final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
                    event.setEventData("PLANNING", this);
                    event.setEventData("ACTIVITIES", linkedActivities);
                    for (RvMy4DPlanningListener listener : getListeners()) {
                        listener.activitiesModified(event);
                    }
                }
            }

            if (getListeners() != null && getListeners().length > 0) {
                final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
                event.setEventData("PLANNING", this);
                event.setEventData("VOLUME", concernedVolume);
                for (RvMy4DPlanningListener listener : getListeners()) {
                    listener.volumeDeleted(event);
                }
            }
        }
        if (removeAnimatedObject(item)) {
            final ArrayList<My4DynScenario> scenarioModified = new ArrayList<My4DynScenario>();
            for (My4DynScenario scenario : m_scenarios) {
                if (scenario.removeScenarioElement(item)) {
                    scenarioModified.add(scenario);
                }
            }
            if (scenarioModified.size() > 0 && getListeners() != null && getListeners().length > 0) {
                final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
                event.setEventData("PLANNING", this);
                event.setEventData("SCENARIOS", scenarioModified);
                for (RvMy4DPlanningListener listener : getListeners()) {
                    listener.scenariosModified(event);
                }
            }
        }

        detectMoveTransformableItemConflict();
    }

    /**
     * Group counterpart of acknowledgeItemDeleted: a group is only looked for among animated
     * objects, never among volumes, and move conflicts are recomputed whether or not it was found.
     */
    private void acknowledgeItemGroupDeleted(RvDEItemGroup group) {
        if (group == null) {
            return;
        }

        if (removeAnimatedObject(group)) {
            final ArrayList<My4DynScenario> scenarioModified = new ArrayList<My4DynScenario>();
            for (final My4DynScenario scenario : m_scenarios) {
                if (scenario.removeScenarioElement(group)) {
                    scenarioModified.add(scenario);
                }
            }
            if (scenarioModified.size() > 0 && getListeners() != null && getListeners().length > 0) {
                final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
                event.setEventData("PLANNING", this);
                event.setEventData("SCENARIOS", scenarioModified);
                for (RvMy4DPlanningListener listener : getListeners()) {
                    listener.scenariosModified(event);
                }
            }
        }

        detectMoveTransformableItemConflict();
    }

    /**
     * export des scénarios au format binaire VR
     *
     * @param module
     */
    @Deprecated
    public void exportScenarioVR_NOT_WORKING_ON_GROUP(RvMy4DModule module) {
        // Asks for a file and writes the VR export with the current format versions and no
        // attached data into the chosen name plus .scnvr, with the chosen file's folder as output
        // directory. Success shows a notification; any exception is logged and the stream closed.
        RvFileChooser fdialog = new RvFileChooser();
        fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
        fdialog.setFileSelectionMode(RvFileChooser.FILES_ONLY);
        fdialog.setAcceptAllFileFilterUsed(false);

        fdialog.addChoosableFileFilter(RvMy4DModule.filter_Scenario);
        fdialog.setFileFilter(RvMy4DModule.filter_Scenario);

        File file = new File("ExportVR");
        fdialog.setSelectedFile(file.getAbsoluteFile());

        int returnValue = fdialog.showDialog(module, RvTranslation.getString("RvElementGCFrame.ttc.export"));
        if (returnValue == RvFileChooser.APPROVE_OPTION) {
            FileOutputStream fos = null;
            String filePath = fdialog.getSelectedFile().getAbsolutePath() + ".scnvr";
            Path parent = fdialog.getSelectedFile().toPath().getParent();
            try {
                fos = new FileOutputStream(filePath);
                final CountingDataOutputStream data_out = new CountingDataOutputStream(fos);

                writeBinaryVR_NOT_WORKING_ON_GROUP(data_out, MYSURVEY_FORMAT_VERSION, MY4D_FORMAT_VERSION, null, false, parent);

                System.out.println("Export VR done");
                // Afficher une notification d'export effectuée avec succes
                MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
                IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Export VR done");
                mySurveyNotificationsManager.makeNotificationHover(maNotif);
                fos.close();
            } catch (Exception e1) {
                Rvlog.logger.debug(Rvlog.toString(e1));
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            }


            fdialog.setVisible(true);
        }
    }

    /**
     * export des scénarios au format binaire VR
     *
     * @param data_out
     */
    @Deprecated
    public void writeBinaryVR_NOT_WORKING_ON_GROUP(CountingDataOutputStream data_out, String mySurveyVersionId, String my4DVersionId, String format, boolean bCopyAttachedData, Path outputDirectory) {

        // A null version becomes "V1.0"; both versions are trimmed and lowercased, so "V1.4 "
        // compares equal to "v1.4".
        final String mySurveyFormatVersion = (mySurveyVersionId != null ? mySurveyVersionId : "V1.0").trim().toLowerCase();
        final String my4DFormatVersion = (my4DVersionId != null ? my4DVersionId : "V1.0").trim().toLowerCase();

        try {
            // Stream layout: 4D version (only for v1.2 to v1.4), survey version, animated-object
            // count and entries, count of object scenarios, each scenario's VR data, the
            // remote-control root, a true flag, then each scenario's record.
            if (my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                data_out.writeUTF(my4DFormatVersion);
            }
            data_out.writeUTF(mySurveyFormatVersion);

            // VOLUMES + OBJETS ANIMES
            data_out.writeInt(m_animatedObjects.size());
            int transformableItemType = 0;
            for (IRvElement4D transformableItem : m_animatedObjects) {
                long id = transformableItem.id();

                if (transformableItem instanceof RvDEItem) {
                    transformableItemType = 0; //transformable items
                    data_out.writeInt(transformableItemType);
                    data_out.writeLong(id);

                    RvDEItem rvDEItem = (RvDEItem) transformableItem;
                    // Each item is written as a mesh clone renamed to the object's name; the item
                    // itself is not written.
                    RvMeshItem meshItem = rvDEItem.cloneAsMesh(false);
                    meshItem.name(transformableItem.name(), false);

                    final WriteBinaryParameters params = new WriteBinaryParameters()
                            .setDataOut(data_out)
                            .setVersionId(mySurveyFormatVersion)
                            .setFormat(format)
                            .setCopyAttachedData(bCopyAttachedData)
                            .setOutputDirectory(outputDirectory)
                            .setMapGroupIds(null);
                    meshItem.writeBinary(params);
                } else if (transformableItem instanceof RvDEItemGroup) {
                    RvDEItemGroup rvDEItemGroup = (RvDEItemGroup) transformableItem;
                    List<RvDEItem> allItemsInsideThisGroup = new ArrayList<RvDEItem>();
                    rvDEItemGroup.forAllItemsRecursive((RvDEItem item) -> {
                        allItemsInsideThisGroup.add(item);
                    });

                    if (allItemsInsideThisGroup != null && allItemsInsideThisGroup.size() == 1) {
                        transformableItemType = 0; //transformable items
                        data_out.writeInt(transformableItemType);
                        data_out.writeLong(id);
                        // A group holding exactly one item is written like a single item: the item
                        // takes the group's name while it is cloned and gets its own name back
                        // afterwards.
                        RvDEItem rvDEItem = allItemsInsideThisGroup.get(0);
                        String itemName = rvDEItem.name();
                        rvDEItem.name(transformableItem.name(), false);

                        RvMeshItem meshItem = rvDEItem.cloneAsMesh(false);
                        meshItem.name(transformableItem.name(), false);

                        final WriteBinaryParameters params = new WriteBinaryParameters()
                                .setDataOut(data_out)
                                .setVersionId(mySurveyFormatVersion)
                                .setFormat(format)
                                .setCopyAttachedData(bCopyAttachedData)
                                .setOutputDirectory(outputDirectory)
                                .setMapGroupIds(null);
                        meshItem.writeBinary(params);
                        rvDEItem.name(itemName, false);
                    } else {
                        // plusieurs items dans le groupe : cas non géré, seul le type est écrit
                        transformableItemType = 1;
                        data_out.writeInt(transformableItemType);
                        Rvlog.logger.error("writeBinaryVR : le cas d'un groupe animé constitué de plusieurs items n'est pas encore pris en compte !!!!");
                    }
                }
                if (my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                    if (transformableItem instanceof RvPanel) {
                        transformableItemType = 2;
                        data_out.writeInt(transformableItemType);
                        data_out.writeLong(id);
                    }
                } else {
                    Rvlog.logger.error("IRvTransformable: ne peut pas être écrit");
                }
            }

            // determiner le nombre de scenario
            int nbScenarioVR = 0;
            // The count written covers only scenarios of type Scenario_Objet.
            for (My4DynScenario scenario : m_scenarios) {
                if (scenario.getScenarioType() == My4DynScenario.ScenarioType.Scenario_Objet) {
                    nbScenarioVR++;
                }
            }

            // SCENARIOS
            List<IRvElement4D> animatedObjectExportVR = new ArrayList<IRvElement4D>();
            data_out.writeInt(nbScenarioVR);
            for (My4DynScenario scenario : m_scenarios) {
                scenario.writeBinaryVR_NOT_WORKING_ON_GROUP(data_out, my4DFormatVersion, bCopyAttachedData, animatedObjectExportVR, outputDirectory);
            }

            // The remote-control root is always written, after all scenarios, with no list for
            // collected objects.
            m_remotedControlObjectRoot.writeBinaryVR_NOT_WORKING_ON_GROUP(data_out, my4DFormatVersion, bCopyAttachedData, null, outputDirectory);

            final boolean bRecord = true;
            data_out.writeBoolean(bRecord);
            for (My4DynScenario scenario : m_scenarios) {
                scenario.recordScenario_NOT_WORKING_ON_GROUP_IF_RECORD_OR_COMPILE(data_out, false);
            }

        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }


    /**
     * export an entire 4D project
     *
     * @param data_out
     * @param mySurveyVersionId
     * @param my4DVersionId
     * @param format
     * @param bCopyAttachedData
     * @param outputDirectory
     * @param fileName
     */
    public void writeBinary(CountingDataOutputStream data_out, String mySurveyVersionId, String my4DVersionId, String format, boolean bCopyAttachedData, Path outputDirectory, String fileName) {

        // Section order, which readBinary follows: 4D version (v1.2 to v1.4 only), survey version,
        // an empty additional-info string, column labels with indices, tasks in id order, volumes,
        // kinematics, animated objects as type, id and payload, scenarios, then for v1.2 to v1.4
        // the remote-controlled elements. Null versions default to v1.0 after lowercasing.
        final String mySurveyFormatVersion = (mySurveyVersionId != null ? mySurveyVersionId : "V1.0").trim().toLowerCase();
        final String my4DFormatVersion = (my4DVersionId != null ? my4DVersionId : "V1.0").trim().toLowerCase();

        try {
            if (my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                data_out.writeUTF(my4DFormatVersion);
            }
            data_out.writeUTF(mySurveyFormatVersion);

            data_out.writeUTF("");

            // PLANNING
            if (m_columnNames != null) {
                // Each label is stored with its index, so the HashMap's iteration order does not
                // matter when reading back.
                data_out.writeInt(m_columnNames.size());
                for (Map.Entry<String, Integer> mapentry : m_columnNames.entrySet()) {
                    String key = mapentry.getKey();
                    Integer columnId = mapentry.getValue();
                    data_out.writeUTF(key);
                    data_out.writeInt(columnId);
                }
            }


            if (m_taskHashMap != null) {
                data_out.writeInt(m_taskHashMap.size());
                for (Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet()) {
                    String key = mapentry.getKey();
                    My4DTask task = mapentry.getValue();
                    task.writeBinary(data_out, my4DFormatVersion, bCopyAttachedData, outputDirectory);
                }
            }

            // VOLUMES
            if (m_volumes != null) {
                data_out.writeInt(m_volumes.size());
                for (final RvMy4DVolume volume : m_volumes) {
                    volume.writeBinary(data_out, my4DFormatVersion, format, bCopyAttachedData, outputDirectory);
                }
            }

            // KINEMATICS
            data_out.writeInt(m_kinematics.size());
            // Kinematics are written in list order; readBinary rebuilds its id map from the ids
            // written with them.
            for (final My4DynKinematic kinematic : m_kinematics) {
                kinematic.writeBinary(data_out, my4DFormatVersion, bCopyAttachedData, outputDirectory);
            }

            // VOLUMES + OBJETS ANIMES
            data_out.writeInt(m_animatedObjects.size());
            // Each animated object starts with its type code: 0 single item, 1 group, 2 view
            // panel; the id follows, and readBinary reads the id for v1.1 and later.
            int transformableItemType = 0;
            for (IRvElement4D transformableItem : m_animatedObjects) {
                long id = transformableItem.id();

                // Type 0 writes the item with its own binary writer; the id written is the
                // object's current id, which readBinary uses to relink scenario elements.
                if (transformableItem instanceof RvDEItem) {
                    if(transformableItem instanceof RvCameraItem) {
                        System.out.println("");
                    }
                    transformableItemType = 0; //transformable items
                    data_out.writeInt(transformableItemType);
                    data_out.writeLong(id);
                    RvDEItem rvDEItem = (RvDEItem) transformableItem;

                    final WriteBinaryParameters params = new WriteBinaryParameters()
                            .setDataOut(data_out)
                            .setVersionId(mySurveyFormatVersion)
                            .setFormat(format)
                            .setCopyAttachedData(bCopyAttachedData)
                            .setOutputDirectory(outputDirectory)
                            .setMapGroupIds(null);
                    rvDEItem.writeBinary(params);

                } else if (transformableItem instanceof RvDEItemGroup) {
                    // Type 1 saves the whole group hierarchy through RvIoBinaryRV3D.
                    RvDEItemGroup rvDEItemGroup = (RvDEItemGroup) transformableItem;
                    transformableItemType = 1; //transformable items
                    data_out.writeInt(transformableItemType);
                    data_out.writeLong(id);
                    RvIoBinaryRV3D.saveBinary(data_out, rvDEItemGroup, true, "", mySurveyFormatVersion, format, m_appState, null, null,
                            false, false, outputDirectory, false, false, false);
                }
                // Panels are written as type 2 with only their id, for v1.3 and v1.4; on reading
                // they are matched to the live view panels.
                if (my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                    if (transformableItem instanceof RvPanel) {
                        transformableItemType = 2;
                        data_out.writeInt(transformableItemType);
                        data_out.writeLong(id);
                    }
                } else {
                    System.err.println("IRvTransformable: ne peut pas être écrit");
                }
            }

            // SCENARIOS
            data_out.writeInt(m_scenarios.size());
            // Scenarios come after kinematics and animated objects, whose ids their elements refer
            // to.
            for (My4DynScenario scenario : m_scenarios) {
                scenario.writeBinary(data_out, my4DFormatVersion, bCopyAttachedData, outputDirectory);
            }
            if (my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                // REMOTE CONTROL OBJECTS
                data_out.writeInt(m_remotedControlObjects.size());
                for (My4DynScenarioElement remoteObj : m_remotedControlObjects) {
                    remoteObj.writeBinary(data_out, my4DFormatVersion, bCopyAttachedData, outputDirectory);
                }
            }
        } catch (Exception e) {
            // Failures are logged and rethrown as RuntimeException, so the caller sees an
            // incomplete write.
            Rvlog.logger.debug(Rvlog.toString(e));
            throw new RuntimeException(e);
        }


    }

    /**
     * read an entire 4D project, managing inner objects IDs
     *
     * @param dis
     * @param format
     * @return false if the stream is null or the body fails to read, true otherwise
     */
    public boolean readBinary(CountingDataInputStream dis, String format, RvSiteStructure siteStructure) {
        // Reads a stream written by writeBinary. All 4D state and both 4D groups are cleared
        // before reading, so a failure part way leaves a partly loaded planning. Ids stored in the
        // file are mapped to the newly created objects; then volumes and animated items are
        // inserted into the project, the task tree and links rebuilt, both detections run and
        // my4DDataImported fires.
        if (dis == null) {
            return false;
        }
        RvConfigurationManager header = new RvConfigurationManager();
        try {
            // A header read failure is only logged and reading continues; a version string that
            // was never set becomes v1.0 below.
            final String my4DFormatVersion = dis.readUTF();
            header.setConfigurationItem("MY4D_VERSIONID", my4DFormatVersion);
            String mySurveyFormatVersion = "";
            if (my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                mySurveyFormatVersion = dis.readUTF();
            }
            else{
                mySurveyFormatVersion = "v1.1";
            }
            header.setConfigurationItem("MYSURVEY_VERSIONID", mySurveyFormatVersion);

            // Consumes the additional-info string that writeBinary puts after the versions.
            header.setConfigurationItem("ADDITIONAL INFO", dis.readUTF());
        }
        catch (Exception e){
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        String my4DVersionId = (String) header.getConfigurationItem("MY4D_VERSIONID");
        String mySurveyVersionId = (String) header.getConfigurationItem("MYSURVEY_VERSIONID");
        RvProject project = siteStructure.getProject();
        RvDE concernedDE = project.getDE();
        RvGroupStructure concernedGroupStructure = project.getGroupStructure();
        RvDEItemGroup defaultGroup = concernedDE.getDefaultGroup();
        RvGroupStructureNode defaultGroupNode = defaultGroup.getGroupStructureNode();
        // Clearing happens before the group nodes are fetched, so both groups exist and are empty
        // when refilled.
        clearAllContent4D(project);
        RvGroupStructureNode volumesGroupNode = getMy4DGroup(project).getGroupStructureNode();
        RvGroupStructureNode animatedGroupNode = getAnimatedObjetMy4DGroup(siteStructure.getProject()).getGroupStructureNode();

        // - reinit all 4D stuff
        // TASKS - VOLUMES - KINEMATICS - ANIMATED OBJECTS - SCENARIOS - scenario ELEMENTS
        m_businessList.clear();
        // Lists are cleared in place because the structures were built over these same list
        // objects.
        m_volumes.clear();
        m_kinematics.clear();
        m_animatedObjects.clear();
        m_remotedControlObjects.clear();
        m_remotedControlObjectRoot.getChildren().clear();
        // Local maps from ids stored in the file to the objects created now; loaded objects get
        // new ids, so scenario elements and remote objects are relinked through these maps.
        HashMap<Integer, My4DynKinematic> kinematicHashMap = new HashMap<Integer, My4DynKinematic>();
        HashMap<Long, IRvElement4D> transformableItemHashMap = new HashMap<Long, IRvElement4D>();
        m_scenarios.clear();
        m_columnNames = new HashMap<String, Integer>();
        m_taskHashMap = new TreeMap<String, My4DTask>();

        // This flag gates the notification and the result.
        boolean bOk = true;

        final String my4DFormatVersion = (my4DVersionId != null ? my4DVersionId : "V1.0").trim().toLowerCase();
        final String mySurveyFormatVersion = (mySurveyVersionId != null ? mySurveyVersionId : "V1.0").trim().toLowerCase();

        try {
            // PLANNING
            int columnSize = dis.readInt();
            if (columnSize != 0) {
                for (int i = 0; i < columnSize; i++) {
                    String key = dis.readUTF();
                    Integer columnId = dis.readInt();
                    m_columnNames.put(key, columnId);
                }
            }

            int taskSize = dis.readInt();
            if (taskSize != 0) {
                for (int i = 0; i < taskSize; i++) {
                    My4DTask task = new My4DTask();
                    task.readBinary(dis, my4DFormatVersion);
                    // Tasks are keyed by the id read with them, as importPlanning2 keys them by
                    // row id.
                    m_taskHashMap.put(task.getId(), task);
                }
            }

            // VOLUMES
            int volumeSize = dis.readInt();
            if (volumeSize != 0) {
                for (int i = 0; i < volumeSize; i++) {
                    RvMy4DVolume volume = new RvMy4DVolume(this);
                    // Each volume reads its item against the project; the item is added to the
                    // volumes group only after all sections are read.
                    volume.readBinary(dis, my4DFormatVersion, format, project);
                    m_volumes.add(volume);
                }
            }

            // KINEMATICS
            int kinematicSize = dis.readInt();
            if (kinematicSize != 0) {
                for (int i = 0; i < kinematicSize; i++) {
                    My4DynKinematic kinematic = new My4DynKinematic();
                    kinematic.readBinary(dis, my4DFormatVersion);
                    m_kinematics.add(kinematic);
                    kinematicHashMap.put(kinematic.getId(), kinematic);
                }
            }

            // TRANSFORMABLE ITEMS
            int transformableItemSize = dis.readInt();
            if (transformableItemSize != 0) {
                int transformableItemType = 0;
                for (int i = 0; i < transformableItemSize; i++) {

                    transformableItemType = dis.readInt();
                    long transformableItemStoredId = 0;
                    // Files from v1.1 on store the original id after the type code; v1.0 files do
                    // not.
                    if (my4DFormatVersion.equals("v1.1") || my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3")|| my4DFormatVersion.equals("v1.4")) {
                        transformableItemStoredId = dis.readLong();
                    }
                    IRvElement4D transformableItem = null;
                    // Type 0 builds a single item; type 1 runs the project loader, which stores
                    // the group under the animated-objects group, hidden in all three views and in
                    // the default group's colour.
                    if (transformableItemType == 0) {
                        // case 0 read transformable item only
                        transformableItem = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, project, mySurveyFormatVersion, format, null);
                    } else if (transformableItemType == 1) {
                        // case 1 read transformable item group
                        final RvLoaderBinaryRV3D loader = new RvLoaderBinaryRV3D(m_appState, project);
                        ParamsLoader mgr = new ParamsLoader();
                        mgr.bStoreInDB = true;
                        mgr.fatherGroupNode = animatedGroupNode;
                        mgr.col = defaultGroup.color();
                        mgr.bShowInPovView = false;
                        mgr.bShowInTopView = false;
                        mgr.bShowIn3D = false;
                        loader.setConfigurationManager(mgr);
                        loader.parseObjectStreamBinary(dis);
                        if (loader.getResultManager() != null) {
                            transformableItem = (RvDEItemGroup) loader.getResultManager().getConfigurationItem("highestLevelGroup");

                        }
                    }
                    if (transformableItem != null) {
                        // ajoute systematiquement un tag contributor MY4D
                        transformableItem.setContributor4D("1", false);

                        m_animatedObjects.add(transformableItem);

                        // From v1.1 the stored id is the key, so scenario elements find the object
                        // by the id they were saved with; v1.0 keys by the new object's own id.
                        if (my4DFormatVersion.equals("v1.1") || my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                            transformableItemHashMap.put(transformableItemStoredId, transformableItem);
                        } else if (my4DFormatVersion.equals("v1.0")) {
                            transformableItemHashMap.put(transformableItem.id(), transformableItem);
                        }
                    }

                    // Panels are not created: a type 2 entry is matched to the live view panel
                    // with the same id, tagged and added when found.
                    if (my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                        if (transformableItemType == 2) {
                            String panelName = "";
                            List<RvPanel> panels = m_appState.panels();
                            if (transformableItemStoredId == m_appState.getView3D1Id()) {
                                panelName = "VUE 3D PRINCIPALE";
                            } else if (transformableItemStoredId == m_appState.getView3D2Id()) {
                                panelName = "VUE 3D SECONDAIRE";
                            } else if (transformableItemStoredId == m_appState.getRedPovId()) {
                                panelName = "ROUGE";
                            } else if (transformableItemStoredId == m_appState.getGreenPovId()) {
                                panelName = "VERTE";
                            }
                            RvPanel animatedPanel = null;
                            for (RvPanel panel : panels) {
                                if (panel.getName().equals(panelName)) {
                                    animatedPanel = panel;
                                    break;
                                }
                            }
                            if (animatedPanel != null) {
                                animatedPanel.setContributor4D("1", false);
                                m_animatedObjects.add(animatedPanel);
                            }
                        }
                    }
                }
            }

            // SCENARIOS
            int scenarioSize = dis.readInt();
            if (scenarioSize != 0) {
                for (int i = 0; i < scenarioSize; i++) {
                    My4DynScenario scenario = new My4DynScenario(m_planningSetting);
                    scenario.readBinary(dis, my4DFormatVersion);
                    m_scenarios.add(scenario);
                }
            }

            if (my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                // REMOTE CONTROL OBJECTS
                int remoteObjectSize = dis.readInt();
                if (remoteObjectSize != 0) {
                    for (int i = 0; i < remoteObjectSize; i++) {
                        My4DynScenarioElement remoteObject = new My4DynScenarioElement(m_remotedControlObjectRoot);
                        remoteObject.readBinary(dis, my4DFormatVersion);
                        // addRemoteControlObject also adds each element to the root and fires a
                        // created event per element.
                        addRemoteControlObject(remoteObject);
                    }
                }
            }
            // Volume items go into the volumes group and single animated items into the animated
            // group; loaded groups already sit in the animated group.
            for (final RvMy4DVolume volume : m_volumes) {
                RvDEItem item = volume.getItem();
                concernedDE.processAddItem(item, volumesGroupNode, new RvElementStatusFlag(false, false, false), true, -1, null);
            }

            for (IRvElement4D transformableItem : m_animatedObjects) {
                if (transformableItem instanceof RvDEItem) {
                    RvDEItem item = (RvDEItem) transformableItem;
                    concernedDE.processAddItem(item, animatedGroupNode, new RvElementStatusFlag(false, false, false), true, -1, null);

                } else if (transformableItem instanceof RvDEItemGroup) {
                }
            }
            // transparence -1 sur les objets animés
            for (IRvElement4D transformableItem : m_animatedObjects) {
                // Every animated item, including each item inside an animated group, gets
                // transparency -1.
                if (transformableItem instanceof RvDEItem) {
                    RvDEItem item = (RvDEItem) transformableItem;
                    item.setTransparency(-1.0f, true);

                } else if (transformableItem instanceof RvDEItemGroup) {
                    RvDEItemGroup transformableItemGroup = (RvDEItemGroup) transformableItem;
                    transformableItemGroup.forAllItemsRecursive((item) -> {
                        item.setTransparency(-1.0f, true);
                    });
                }
            }
            // One STRUCTURE_MODIFIED event after all insertions, instead of one per item.
            concernedGroupStructure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, defaultGroupNode, false, null);


            // creation de l'arbre des tâches
            buildTaskTree();

            // Same rebuild sequence as importPlanning2: tree, business list, 4D task list,
            // successor links, then activity paths and inconsistencies.
            m_businessList.clear();
            m_taskTree.createBusinessList(m_businessList, m_taskHashMap, true);

            m_taskList.clear();
            for (RvMy4DBusinessNode node : m_businessList) {
                if (node.getIsMy4Data()) {
                    m_taskList.add(node);
                }
            }

            for (Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet()) {
                String key = mapentry.getKey();
                My4DTask task = mapentry.getValue();
                task.successorLinkage(m_taskHashMap);
            }

            setAllActivityPath();

            checkInconsistency(m_inconsistencyStructure);


            // link each volume to its activity/ies linked volumes
            for (final RvMy4DVolume volume : m_volumes) {
                // Volumes keep the activity ids read from the file until now, when the task tree
                // exists; ids matching no task are skipped.
                final List<String> activityIds = volume.getActivityIdList_tmp();
                for (String id : activityIds) {
                    RvMy4DActivityNode activity = getTaskById(id);
                    if (activity != null) {
                        activity.addVolume_DUM(volume);
                    }
                }
            }

            // link the objects in EACH scenario to the organizer

            for (My4DynScenario scenario : m_scenarios) {
                for (My4DynElement elt : scenario.getChildren()) {
                    final My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;

                    // link with the kinematics
                    My4DynKinematic kinematic = kinematicHashMap.get(scenarioElt.getKinematicId());
                    // An element whose kinematic id is not in the file gets no kinematic link.
                    if (kinematic != null) {
                        scenarioElt.setKinematic(kinematic);
                    }

                    // link the scenario elements with project items
                    long transformableItemType = -1;
                    long transformableItemId = -1;
                    transformableItemId = scenarioElt.getTransformableItemId();
                    if (transformableItemId != 0) {
                        IRvElement4D transformableItem = null;
                        // From v1.3 the element's item type chooses between the id map and a view
                        // panel; older files only use map entries.
                        if (my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                            transformableItemType = scenarioElt.getTransformableItemType();
                            if (transformableItemType == 0 || transformableItemType == 1) {
                                transformableItem = transformableItemHashMap.get(transformableItemId);
                            } else if (transformableItemType == 2) {
                                String panelName = "";
                                List<RvPanel> panels = m_appState.panels();
                                if (transformableItemId == m_appState.getView3D1Id()) {
                                    panelName = "VUE 3D PRINCIPALE";
                                }
                                if (transformableItemId == m_appState.getView3D2Id()) {
                                    panelName = "VUE 3D SECONDAIRE";
                                } else if (transformableItemId == m_appState.getRedPovId()) {
                                    panelName = "ROUGE";
                                } else if (transformableItemId == m_appState.getGreenPovId()) {
                                    panelName = "VERTE";
                                }
                                RvPanel animatedPanel = null;
                                for (RvPanel panel : panels) {
                                    if (panel.getName().equals(panelName)) {
                                        animatedPanel = panel;
                                        break;
                                    }
                                }
                                if (animatedPanel != null) {
                                    transformableItem = animatedPanel;
                                }
                            }
                        } else if (my4DFormatVersion.equals("v1.0") || my4DFormatVersion.equals("v1.1") || my4DFormatVersion.equals("v1.2")) {
                            transformableItem = transformableItemHashMap.get(transformableItemId);
                        }

                        if (transformableItem != null) {
                            scenarioElt.setTransformableItem(transformableItem);
                            scenarioElt.setInitialReference();
                        }
                    }
                    if (my4DFormatVersion.equals("v1.1") || my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                        // link the elements with the imported scenario
                        ArrayList<KinematicHookObjectTimed> hookTemporalList = scenarioElt.getHookTemporalList();
                        for (KinematicHookObjectTimed hook : hookTemporalList) {
                            hook.searchAndLinkToParentHook(scenario);
                        }
                    }
                }

                // Anchor type 0 names a task by id; scenario and task are then linked both ways.
                // An unknown id leaves the scenario unanchored.
                if (scenario.getTopChronoAnchorType() == 0) {
                    String taskId = scenario.getTopChronoAnchorId();
                    final My4DTask my4dTask = m_taskHashMap.get(taskId);
                    if (my4dTask != null) {
                        scenario.setTopChronoAnchor(my4dTask);
                        my4dTask.addScenario(scenario);
                    }
                }
            }

            if (my4DFormatVersion.equals("v1.1") || my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4")) {
                // link the remote control objects with scenarios
                for (My4DynScenarioElement remoteObj : m_remotedControlObjects) {
                    // link with the kinematics
                    My4DynKinematic kinematic = kinematicHashMap.get(remoteObj.getKinematicId());
                    // Remote-controlled elements relink kinematics and items through the same
                    // maps, but without the panel case or setInitialReference.
                    if (kinematic != null) {
                        remoteObj.setKinematic(kinematic);
                    }

                    // link the scenario elements with project items
                    long transformableItemId = remoteObj.getTransformableItemId();
                    if (transformableItemId != 0) {
                        IRvElement4D transformableItem = transformableItemHashMap.get(transformableItemId);
                        if (transformableItem != null) {
                            remoteObj.setTransformableItem(transformableItem);
                        }
                    }
                }

            }
            detectCoActivities();
            detectMoveTransformableItemConflict();
            if (getListeners() != null && getListeners().length > 0) {
                final RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
                event.setEventData("PLANNING", this);
                event.setEventData("VOLUMES", m_volumes);
                event.setEventData("TASKS", m_taskList);
                event.setEventData("KINEMATICS", m_kinematics);
                event.setEventData("ANIMATED_OBJECTS", m_animatedObjects);
                event.setEventData("SCENARIOS", m_scenarios);
                event.setEventData("REMOTE_CONTROL_OBJECTS", m_remotedControlObjects);
                for (RvMy4DPlanningListener listener : getListeners()) {
                    listener.my4DDataImported(event);
                }
            }
        } catch (Exception e) {
            // Any failure in the body is logged, suppresses the success notification and makes the
            // method return false.
            Rvlog.logger.error(Rvlog.toString(e));
            bOk = false;
        }
        if (bOk) {
            // Afficher une notification d'import effectuée avec succes
            MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
            IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Import My4D done");
            mySurveyNotificationsManager.makeNotificationHover(maNotif);
        }
        // The result reflects body failures.
        return bOk;
    }

    /**
     * Finds the first group node named my4DGroupName anywhere in the project's group structure and
     * returns its group; if none exists, creates one under the planning-imports system group,
     * itself created if needed. A user group with the same name would be reused. Null when there
     * is no app state.
     */
    public RvDEItemGroup getMy4DGroup(final @NotNull IRvProject project) {

        if (m_appState == null) {
            return null;
        }
        RvDEItemGroup the4DGroup = null;

        final RvDE concernedDE = project.getDE();
        final RvGroupStructure activeGroupStructure = project.getGroupStructure();
        project.getSiteStructure();

        // get a group to store the 4D stuff
        RvDEItemGroup defaultGroup = concernedDE.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.PlanningImports);
        RvGroupStructureNode my4DGroupNode = activeGroupStructure.getFirstGroupNodeByName(my4DGroupName, false);
        if (my4DGroupNode == null) {
            // Si le groupe n'existe pas, on le créé dans le group par défaut
            RvDEItemGroup father = defaultGroup;
            my4DGroupNode = activeGroupStructure.createGroupStructureNode(my4DGroupName, 0, father != null ? father.id() : 0, null);
            the4DGroup = my4DGroupNode.getItemGroup();
        } else {
            // Sinon, on l'utilise
            the4DGroup = my4DGroupNode.getItemGroup();
        }

        return the4DGroup;
    }

    /**
     * Same find-or-create as getMy4DGroup, for the animated-objects group name.
     */
    public RvDEItemGroup getAnimatedObjetMy4DGroup(final @NotNull IRvProject project) {

        if (m_appState == null) {
            return null;
        }
        final RvDE concernedDE = project.getDE();
        final RvGroupStructure activeGroupStructure = project.getGroupStructure();
        project.getSiteStructure();

        // get a group to store the 4D stuff
        RvDEItemGroup theAnimatedObjectsGroup = null;
        RvDEItemGroup defaultGroup = concernedDE.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.PlanningImports);
        RvGroupStructureNode my4DGroupNode = activeGroupStructure.getFirstGroupNodeByName(animatedObjetMy4DGroupName, false);
        if (my4DGroupNode == null) {
            // Si le groupe n'existe pas, on le créé dans le group par défaut
            RvDEItemGroup father = defaultGroup;
            my4DGroupNode = activeGroupStructure.createGroupStructureNode(animatedObjetMy4DGroupName, 0, father != null ? father.id() : 0, null);
            theAnimatedObjectsGroup = my4DGroupNode.getItemGroup();
        } else {
            // Sinon, on l'utilise
            theAnimatedObjectsGroup = my4DGroupNode.getItemGroup();
        }

        return theAnimatedObjectsGroup;
    }

    // item
    @Override
    public void onEventItem(RvDEItemEvent e) {
        // Geometry, matrix and data changes count as modifications and ITEM_DELETED as deletion;
        // every other event type is ignored.
        switch (e.type()) {
            case STRUCTURE_MODIFIED:
            case VERTEX_INSERTED:
            case VERTEX_REMOVED:
            case CREATE_MODE_TERMINATED:
            case MATRIX_MODIFIED:
            case SPECIFIC_DATA_MODIFIED:
                acknowledgeItemModified(e.item());
                break;
            case ITEM_DELETED:
                acknowledgeItemDeleted(e.item());
                break;
            default:
                break;
        }

    }

    /**
     * Inner, non-static class, so each instance belongs to one planning. Holds the row and header
     * sizes set by compile; the same object is passed to every scenario created here, so a later
     * compile updates them all. Fields are zero until compile runs.
     */
    public class My4DPlanningSetting {

        public int m_horizontalHeader1 = 0;
        public int m_horizontalHeader2 = 0;
        public int m_verticalHeader = 0;
        public int m_businessLineSize = 0;
        public int m_activityLineSize = 0;
        public int m_iconeSize = 0;

        public My4DPlanningSetting() {

        }

    }

    /**
     * Only group removals matter; any exception is caught and logged, so it never reaches the
     * group structure's event dispatch.
     */
    @Override
    public void onEventGroup(final RvGroupStructureEvent e) {
        try {

            switch (e.type()) {
                case GROUP_REMOVED:
                    acknowledgeItemGroupDeleted(e.getGroupStructureNode().getItemGroup());
                    break;
                case GROUPS_REMOVED: {

                    List<RvDEItemGroup> groupsToDelete = e.getConcernedGroups();

                    for (RvDEItemGroup group : groupsToDelete) {
                        acknowledgeItemGroupDeleted(group);
                    }
                }
                break;
                default:
                    break;
            }
        } catch (Exception e1) {
            Rvlog.logger.error("error in onEventGroup");
            Rvlog.logger.error(Rvlog.toString(e1));
        }
    }
}
