/*
 * Keeps a tree of scenario nodes under a root with no scenario, and relays planning events to
 * registered scenario structure listeners. Each handled planning event becomes a structure event
 * carrying "STRUCTURE" (this) and "PLANNING", plus any scenario or activity data. Scenario
 * creation and deletion update the root's children before notifying, and a data import rebuilds
 * the whole tree. Volume, kinematic, item, animated-object and remote-control events are ignored.
 * Views read the tree through toTreeTableUserObjectStructure, which turns it into tree-table user
 * objects.
 */
package planning.my4DElement.scenario;

import app.appstate.RvAppState;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

public class RvMy4DynScenarioStructure implements RvMy4DPlanningListener {
    /**
     * Created once per structure and returned as is by the getter, so callers share this one set.
     */
    private RvMetadataSet m_metadataSet = new RvMetadataSet();

    /** Jeu de metadonnees de la structure */
    public RvMetadataSet getMetadataSet() {
        return m_metadataSet;
    }

    /**
     * Swing listener list keyed by listener class; its getListeners returns a new array, so each
     * dispatch loop iterates a snapshot taken when the loop starts.
     */
    private final EventListenerList m_listeners = new EventListenerList();

    /** The root node of the tree structure */
    protected RvMy4DynScenarioStructureNode root = null;
    protected RvAppState appState;

    public RvAppState appState() {
        return this.appState;
    }

    protected RvMy4DPlanning m_planning = null;

    /** Le planning auquel est associee cette structure */
    public RvMy4DPlanning getMy4DPlanning() {
        return m_planning;
    }

    /**
     * The tree is built right away from the given list, so a null or empty list leaves a root with
     * no children.
     */
    public RvMy4DynScenarioStructure(RvMy4DPlanning planning1, RvAppState appState, List<My4DynScenario> scenario) {
        this.m_planning = planning1;
        this.appState = appState;
        updateStructureFully(scenario);
    }

    /** Adds a RvMy4DynScenarioStructureListener to the Structure, unless it is already registered */
    public void addListener(RvMy4DynScenarioStructureListener listener) {
        // Registration checks identity: adding the same instance twice registers it once, while
        // two distinct but equal listeners are both kept.
        RvMy4DynScenarioStructureListener[] listeners = m_listeners.getListeners(RvMy4DynScenarioStructureListener.class);
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] == listener) {
                return;
            }
        }

        m_listeners.add(RvMy4DynScenarioStructureListener.class, listener);
    }

    /** Removes a RvMy4DynScenarioStructureListener from the Structure */
    public void removeListener(RvMy4DynScenarioStructureListener listener) {
        m_listeners.remove(RvMy4DynScenarioStructureListener.class, listener);
    }

    public RvMy4DynScenarioStructureListener[] getListeners() {
        return m_listeners.getListeners(RvMy4DynScenarioStructureListener.class);
    }

    /** Construit une structure d'objets RvTreeTableUserObject a partir de la structure de donnees interne de l'objet */
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {
        // The returned tree's own user object wraps null; children come from the root node, and
        // with no root only this empty top remains.
        RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure();
        RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
        myDataTree.setMe(rootUserObj);
        if (root != null) {
            root.addChildrenToTreeTableUserObjectStructure(myDataTree);
        }
        return myDataTree;
    }

    /**
     * Reconstruit l'arbre : une racine et un noeud par scenario de la liste
     * 
     * @param scenarios la liste des scenarios, ou null
     */
    public void updateStructureFully(List<My4DynScenario> scenarios) {

        // Initialise la racine
        this.root = new RvMy4DynScenarioStructureNode(this);
        this.root.setScenario(null); // root of the tree

        if (scenarios != null) {
            // One child node per list entry, in list order. Example: three scenarios give a root
            // with three children, and a repeated scenario gets two nodes.
            for (My4DynScenario scenario : scenarios) {

                // Crée un noeud qui représente un scénario associé
                RvMy4DynScenarioStructureNode vNode = new RvMy4DynScenarioStructureNode(this);
                vNode.setScenario(scenario);
                root.addChild(vNode);
            }
        }
    }

    @Override
    public void planningImported(RvMy4DPlanningEvent e) {
        RvMy4DPlanning planning1 = (RvMy4DPlanning) e.getEventData("PLANNING");
        // The event is built only when at least one listener is registered.
        if (this.getListeners() != null && this.getListeners().length > 0) {
            RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
            event.setEventData("STRUCTURE", this);
            event.setEventData("PLANNING", planning1);

            for (RvMy4DynScenarioStructureListener listener : this.getListeners()) {
                listener.structureModified(event);
            }
        }
    }

    @Override
    public void activityModified(RvMy4DPlanningEvent e) {
        RvMy4DPlanning planning1 = (RvMy4DPlanning) e.getEventData("PLANNING");
        if (this.getListeners() != null && this.getListeners().length > 0) {
            RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
            event.setEventData("STRUCTURE", this);
            event.setEventData("PLANNING", planning1);
            // The activity is forwarded under the same "ACTIVITY" key it had in the planning
            // event.
            event.setEventData("ACTIVITY", e.getEventData("ACTIVITY"));

            for (RvMy4DynScenarioStructureListener listener : this.getListeners()) {
                listener.structureModified(event);
            }
        }
    }

    @Override
    public void activitiesModified(RvMy4DPlanningEvent e) {
        RvMy4DPlanning planning1 = (RvMy4DPlanning) e.getEventData("PLANNING");
        if (this.getListeners() != null && this.getListeners().length > 0) {
            RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
            event.setEventData("STRUCTURE", this);
            event.setEventData("PLANNING", planning1);
            // The activity collection is forwarded under "ACTIVITIES".
            event.setEventData("ACTIVITIES", e.getEventData("ACTIVITIES"));

            for (RvMy4DynScenarioStructureListener listener : this.getListeners()) {
                listener.structureModified(event);
            }
        }
    }

    @Override
    public void scenarioCreated(RvMy4DPlanningEvent e) {
        RvMy4DPlanning planning1 = (RvMy4DPlanning) e.getEventData("PLANNING");
        My4DynScenario concernedScenario = (My4DynScenario) e.getEventData("SCENARIO");
        // A creation event without a scenario changes nothing and notifies nobody.
        if (concernedScenario == null)
            return;

        // The root is updated before notifying, so a listener that rebuilds from this structure
        // already sees the new scenario.
        this.root.addChild(concernedScenario);

        if (this.getListeners() != null && this.getListeners().length > 0) {
            RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
            event.setEventData("STRUCTURE", this);
            event.setEventData("PLANNING", planning1);
            event.setEventData("SCENARIO", e.getEventData("SCENARIO"));

            for (RvMy4DynScenarioStructureListener listener : this.getListeners()) {
                listener.scenarioCreated(event);
            }
        }
    }

    @Override
    public void scenarioModified(RvMy4DPlanningEvent e) {
        // A modification leaves the tree as it is and is only forwarded.
        RvMy4DPlanning planning1 = (RvMy4DPlanning) e.getEventData("PLANNING");
        if (this.getListeners() != null && this.getListeners().length > 0) {
            RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
            event.setEventData("STRUCTURE", this);
            event.setEventData("PLANNING", planning1);
            event.setEventData("SCENARIO", e.getEventData("SCENARIO"));

            for (RvMy4DynScenarioStructureListener listener : this.getListeners()) {
                listener.scenarioModified(event);
            }
        }
    }

    /**
     * Several modified scenarios are reported to listeners through the same scenarioModified
     * callback as a single change, under the "SCENARIOS" key.
     */
    @Override
    public void scenariosModified(RvMy4DPlanningEvent e) {
        RvMy4DPlanning planning1 = (RvMy4DPlanning) e.getEventData("PLANNING");
        My4DynScenario scenarios = (My4DynScenario) e.getEventData("SCENARIO");
        if (this.getListeners() != null && this.getListeners().length > 0) {
            RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
            event.setEventData("STRUCTURE", this);
            event.setEventData("PLANNING", planning1);
            event.setEventData("SCENARIOS", scenarios);

            for (RvMy4DynScenarioStructureListener listener : this.getListeners()) {
                listener.scenarioModified(event);
            }
        }
    }

    @Override
    public void scenarioDeleted(RvMy4DPlanningEvent e) {
        RvMy4DPlanning planning1 = (RvMy4DPlanning) e.getEventData("PLANNING");
        My4DynScenario concernedScenario = (My4DynScenario) e.getEventData("SCENARIO");
        // Deletion mirrors creation: no scenario means no change, and the child is removed before
        // listeners are told.
        if (concernedScenario == null)
            return;

        this.root.removeChild(concernedScenario);

        if (this.getListeners() != null && this.getListeners().length > 0) {
            RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
            event.setEventData("STRUCTURE", this);
            event.setEventData("PLANNING", planning1);
            event.setEventData("SCENARIO", e.getEventData("SCENARIO"));

            for (RvMy4DynScenarioStructureListener listener : this.getListeners()) {
                listener.scenarioDeleted(event);
            }
        }
    }

    @Override
    public void structureModified(RvMy4DPlanningEvent e) {
        RvMy4DPlanning planning1 = (RvMy4DPlanning) e.getEventData("PLANNING");
        if (this.getListeners() != null && this.getListeners().length > 0) {
            RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
            event.setEventData("STRUCTURE", this);
            event.setEventData("PLANNING", planning1);

            for (RvMy4DynScenarioStructureListener listener : this.getListeners()) {
                listener.structureModified(event);
            }
        }
    }

    /**
     * Light changes are forwarded as light, so listeners can skip a full rebuild.
     */
    @Override
    public void structureModifiedLight(RvMy4DPlanningEvent e) {
        RvMy4DPlanning planning1 = (RvMy4DPlanning) e.getEventData("PLANNING");
        if (this.getListeners() != null && this.getListeners().length > 0) {
            RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
            event.setEventData("STRUCTURE", this);
            event.setEventData("PLANNING", planning1);

            for (RvMy4DynScenarioStructureListener listener : this.getListeners()) {
                listener.structureModifiedLight(event);
            }
        }
    }

    @Override
    public void my4DDataImported(RvMy4DPlanningEvent e) {
        RvMy4DPlanning planning1 = (RvMy4DPlanning) e.getEventData("PLANNING");
        // Unchecked cast: the "SCENARIOS" value must be an ArrayList or null, and null leaves a
        // root with no children.
        ArrayList<My4DynScenario> scenarios = (ArrayList<My4DynScenario>) e.getEventData("SCENARIOS");

        // The tree is rebuilt before listeners are told, so their structureModified handling reads
        // the imported scenarios.
        updateStructureFully(scenarios);
        if (this.getListeners() != null && this.getListeners().length > 0) {
            RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
            event.setEventData("STRUCTURE", this);
            event.setEventData("PLANNING", planning1);

            for (RvMy4DynScenarioStructureListener listener : this.getListeners()) {
                listener.structureModified(event);
            }
        }
    }

    @Override
    public void volumeCreated(RvMy4DPlanningEvent e) {

    }

    @Override
    public void volumeModified(RvMy4DPlanningEvent e) {

    }

    @Override
    public void volumeDeleted(RvMy4DPlanningEvent e) {

    }

    @Override
    public void kinematicCreated(RvMy4DPlanningEvent e) {

    }

    @Override
    public void kinematicModified(RvMy4DPlanningEvent e) {

    }

    @Override
    public void kinematicDeleted(RvMy4DPlanningEvent e) {

    }

    @Override
    public void itemModified(RvMy4DPlanningEvent e) {

    }

    @Override
    public void animatedObjectCreated(RvMy4DPlanningEvent e) {

    }

    @Override
    public void animatedObjectModified(RvMy4DPlanningEvent e) {

    }

    @Override
    public void animatedObjectDeleted(RvMy4DPlanningEvent e) {

    }

    @Override
    public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {

    }

    @Override
    public void remoteControlObjectModified(RvMy4DPlanningEvent e) {

    }

    @Override
    public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {

    }
}
