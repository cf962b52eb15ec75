/*
 * Keeps a tree of volume nodes for a 4D planning and relays planning events to its own listeners.
 * The root node carries no volume, and each volume becomes a direct child node. The tree is built
 * by updateStructureFully at construction and on a full data import, gains a node on volume
 * creation and loses one on volume deletion. Each handled planning event is rewrapped in a
 * structure event that carries this structure under "STRUCTURE" and the planning under "PLANNING",
 * plus the activity, activities or volume where the event has them. Scenario, kinematic, item,
 * animated-object and remote-control events change nothing and reach no listener.
 */
package planning.my4DElement.volumes;

import app.appstate.RvAppState;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

public class RvMy4DVolumeStructure implements RvMy4DPlanningListener {
	// metadata for volumes:
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}

	/**
	 * Listeners are stored under the RvMy4DVolumeStructureListener class key; each get and remove
	 * must use that same key.
	 */
	private final EventListenerList m_listeners = new EventListenerList();

	/**
	 * Null only until updateStructureFully runs, which the constructor always calls, so the root
	 * exists for the whole life of the object.
	 */
	protected RvMy4DVolumeStructureNode root = null;
	public RvMy4DVolumeStructureNode getRoot() { return root; }

	protected RvAppState appState;
	public RvAppState appState() { return appState; }

	protected RvMy4DPlanning m_planning = null;

	public RvMy4DPlanning getMy4DPlanning() {
		return m_planning;
	}

	
	/**
	 * Builds the initial tree from the given volumes; a null list yields a root with no children.
	 */
	public RvMy4DVolumeStructure(RvMy4DPlanning planning, RvAppState appState, List<RvMy4DVolume> volumes) {

		this.m_planning = planning;
		this.appState = appState;
		updateStructureFully(volumes);
	}	
	


	/**
	 * Checks by identity (==) before adding, so registering the same listener twice still delivers
	 * each event once.
	 */
	public void addListener(RvMy4DVolumeStructureListener listener) {
		RvMy4DVolumeStructureListener[] listeners = m_listeners
				.getListeners(RvMy4DVolumeStructureListener.class);
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == listener)
				return;
		}
		m_listeners.add(RvMy4DVolumeStructureListener.class, listener);
	}

	/**
	 * Removing a listener that was never added leaves the list unchanged.
	 */
	public void removeListener(RvMy4DVolumeStructureListener listener) {
		m_listeners.remove(RvMy4DVolumeStructureListener.class, listener);
	}

	/**
	 * EventListenerList hands back a new array on each call, so a loop over it is unaffected by
	 * listeners added or removed during dispatch.
	 */
	public RvMy4DVolumeStructureListener[] getListeners() {
		return m_listeners.getListeners(RvMy4DVolumeStructureListener.class);
	}

	



	// TreeTable
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {

		// Passing true makes only the top-level call compute sizes; nested nodes are built with
		// false.
		RvTreeTableUserObjectStructure myDataTree = root
				.toTreeTableUserObjectStructure(true);
		return myDataTree;
	}

	/**
	 * Replaces the root instead of clearing it, so any node held from the previous tree no longer
	 * belongs to this structure. The result is one level deep, with children in the same order as
	 * the list.
	 */
	public void updateStructureFully(List<RvMy4DVolume> volumes) {

		// create new root

		root = new RvMy4DVolumeStructureNode(this);
		root.setVolume(null);

		// add subvolumes
		if (volumes != null) {
			for (RvMy4DVolume volume : volumes) {

				RvMy4DVolumeStructureNode vNode = new RvMy4DVolumeStructureNode(
						this);
				vNode.setVolume(volume);
				root.addChild(vNode);
			}
		}

	}

	// listener
	@Override
	public void planningImported(RvMy4DPlanningEvent e) {
		// The tree is left as it is; listeners are only told the structure changed.
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		// Without listeners no event object is built at all; the same guard appears in every
		// forwarding handler below.
		if (null != getListeners() && getListeners().length > 0) {
			// fire
			RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DVolumeStructureListener listener : getListeners()) {
				listener.structureModified(event);
			}
		}
	}

	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
		// An activity change is forwarded as structureModified, with the activity passed through
		// under "ACTIVITY".
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if (null != getListeners() && getListeners().length > 0) {
			// fire
			RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("ACTIVITY", e.getEventData("ACTIVITY"));
			for (RvMy4DVolumeStructureListener listener : getListeners()) {
				listener.structureModified(event);
			}
		}
	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if (null != getListeners() && getListeners().length > 0) {
			// fire
			RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			// The activities value is copied across without a cast, so its type is whatever the
			// planning event held.
			event.setEventData("ACTIVITIES", e.getEventData("ACTIVITIES"));
			for (RvMy4DVolumeStructureListener listener : getListeners()) {
				listener.structureModified(event);
			}
		}
	}

	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		// modify structure
		RvMy4DVolume concernedVolume = (RvMy4DVolume) e.getEventData("VOLUME");
		if (null == concernedVolume)
			return;

		// The new volume is wrapped in a node and appended as the last child of the root, never
		// deeper.
		root.addChild(concernedVolume);		

		


		if (null != getListeners() && getListeners().length > 0) {
			// fire
			RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("VOLUME", e.getEventData("VOLUME"));
			for (RvMy4DVolumeStructureListener listener : getListeners()) {
				listener.volumeCreated(event);
			}
		}
	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if (null != getListeners() && getListeners().length > 0) {
			// fire
			RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("VOLUME", e.getEventData("VOLUME"));
			for (RvMy4DVolumeStructureListener listener : getListeners()) {
				listener.volumeModified(event);
			}
		}
	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {

		// modify structure
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		// Same rule as creation: without a volume, neither the tree nor any listener sees the
		// event.
		RvMy4DVolume concernedVolume = (RvMy4DVolume) e.getEventData("VOLUME");
		if (null == concernedVolume)
			return;
		// The node must be removed before listeners run, so they rebuild from a tree that no
		// longer holds it.
		root.removeChild(concernedVolume);

		

		if (null != getListeners() && getListeners().length > 0) {
			// fire
			RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("VOLUME", e.getEventData("VOLUME"));
			for (RvMy4DVolumeStructureListener listener : getListeners()) {
				listener.volumeDeleted(event);
			}
		}
	}

	@Override
	public void structureModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if (null != getListeners() && getListeners().length > 0) {
			// fire
			RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DVolumeStructureListener listener : getListeners()) {
				listener.structureModified(event);
			}
		}
	}

	/**
	 * Kept separate from structureModified so listeners receive the light variant through
	 * structureModifiedLight.
	 */
	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if (null != getListeners() && getListeners().length > 0) {
			// fire
			RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DVolumeStructureListener listener : getListeners()) {
				listener.structureModifiedLight(event);
			}
		}
	}

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {

		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		// Expects an ArrayList under "VOLUMES"; a null value rebuilds the tree as an empty root.
		ArrayList<RvMy4DVolume> volumes = (ArrayList<RvMy4DVolume>) e.getEventData("VOLUMES");
		// The rebuild happens before notification, so listeners read the new tree.
		updateStructureFully(volumes);
	
		if (null != getListeners() && getListeners().length > 0) {
			// fire
			RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DVolumeStructureListener listener : getListeners()) {
				listener.structureModified(event);
			}
		}
	}

	/**
	 * The scenario, kinematic, item, animated-object and remote-control handlers below are empty
	 * and do not touch the tree.
	 */
	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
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
	public void scenariosModified(RvMy4DPlanningEvent e) {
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
