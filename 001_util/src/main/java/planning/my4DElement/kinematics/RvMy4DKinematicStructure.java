/*
 * Mirrors the planning's kinematics as a two-level tree: a root node with no kinematic and one
 * child node per kinematic. As a planning listener, it rebuilds the whole tree when a planning or
 * 4D data import delivers a kinematics list. It appends or removes a single child when a kinematic
 * is created or deleted, and leaves the tree alone for every other event. After each handled
 * change it sends a structure event to its own listeners, carrying itself as "STRUCTURE" and the
 * planning. The tree is turned into a tree-table structure on demand, starting from the root node.
 */
package planning.my4DElement.kinematics;

import app.appstate.RvAppState;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

/** in this class, a structure is built from the kinematics of the planning:
 * each kinematic becomes a child node of a root node.
 * By registering as a listener to planning, this structure is
 * kept up to date. The modifications in this structure are then
 * forwarded by event mechanism. The holder of the structure must
 * then register as listener to it, if it needs an up-to-date 
 * display of the structure.
 */

public class RvMy4DKinematicStructure implements RvMy4DPlanningListener {

	/** **************************************************************
	 *  Metadata
	 ****************************************************************/	
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}

	/** **************************************************************
	 *  listeners
	 ****************************************************************/
	private final EventListenerList m_listeners = new EventListenerList();
	
	/** **************************************************************
	 *  attributes
	 ****************************************************************/	
	protected RvMy4DKinematicStructureNode root = null;
	protected RvAppState appState;
	public RvAppState appState() {
		return appState;
	}
	protected RvMy4DPlanning m_planning = null;
	public RvMy4DPlanning getMy4DPlanning() {
		return m_planning;
	}
	
	
	/** **************************************************************
	 *  implementation
	 ****************************************************************/
	public RvMy4DKinematicStructure(RvMy4DPlanning planning, RvAppState appState, List<My4DynKinematic> kinematics) {
		// Builds the tree at once, so root is never null after construction; no event is sent,
		// since no listener can be registered yet.
		this.m_planning = planning;
		this.appState = appState;
		updateStructureFully(kinematics);
	}
	
	/**
	 * Adding the same listener object twice is ignored. The identity check is needed because
	 * EventListenerList keeps duplicates, and a duplicate would receive each event twice.
	 */
	public void addListener(RvMy4DKinematicStructureListener listener) {
		RvMy4DKinematicStructureListener[] listeners = m_listeners.getListeners(RvMy4DKinematicStructureListener.class);
		for (int i = 0; i < listeners.length; i ++) {
			if (listeners[i] == listener) {
				return;
			}
		}
		m_listeners.add (RvMy4DKinematicStructureListener.class, listener);
	}
	
	/**
	 * Removing a listener that was never added changes nothing.
	 */
	public void removeListener(RvMy4DKinematicStructureListener listener) {
		m_listeners.remove(RvMy4DKinematicStructureListener.class, listener);
	}

	/**
	 * EventListenerList returns a new array on each call, so listeners added or removed during a
	 * dispatch loop do not affect the loop in progress.
	 */
	public RvMy4DKinematicStructureListener[] getListeners() { 
		return m_listeners.getListeners(RvMy4DKinematicStructureListener.class); 
	}


	/**
	 * Asks the root for the tree with size calculation on, so the size is computed once for the
	 * whole tree.
	 */
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {
		// the realization uses a purely recursive method
		RvTreeTableUserObjectStructure myDataTree = root.toTreeTableUserObjectStructure(true);
		return myDataTree;
	}

	/**
	 * Replaces the previous tree with a fresh one. Each list entry, in list order, becomes a
	 * direct leaf child of a root with a null kinematic; a null list gives a root with no
	 * children, and duplicate entries give duplicate children. No listener is notified here; the
	 * import handlers do that afterwards.
	 */
	public void updateStructureFully(List<My4DynKinematic> kinematics) {

		// root node
		root = new RvMy4DKinematicStructureNode(this);
		root.setKinematic(null);		
		if (kinematics != null) {
			for (My4DynKinematic kinematic : kinematics) {
				RvMy4DKinematicStructureNode vNode = new RvMy4DKinematicStructureNode(this);
				vNode.setKinematic(kinematic);
				root.addChild(vNode);
			}
		}
	}

	/**
	 * A null "KINEMATICS" entry leaves the tree untouched and sends no event; otherwise the tree
	 * is rebuilt and listeners get structureModified.
	 */
	@Override
	public void planningImported(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING");
		// Unchecked cast: the entry must be an ArrayList, or a ClassCastException is thrown here.
		ArrayList<My4DynKinematic> kinematics = (ArrayList<My4DynKinematic>) e.getEventData("KINEMATICS");
		if (kinematics == null) {
			return;
		}
		
		// update the structure
		updateStructureFully(kinematics);
		
		// propagate the modification event
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DKinematicStructureEvent event = new RvMy4DKinematicStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DKinematicStructureListener listener:getListeners()) {
				listener.structureModified(event);
			}
		}

	}

	/**
	 * Activity changes do not alter the kinematic tree, so nothing is rebuilt or forwarded.
	 */
	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING");

	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING");

	}

	/**
	 * Forwards the notice to listeners as structureModified without rebuilding the tree.
	 */
	@Override
	public void structureModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING");
		// propagate the modification event
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DKinematicStructureEvent event = new RvMy4DKinematicStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DKinematicStructureListener listener:getListeners()) {
				listener.structureModified(event);
			}
		}

	}

	/**
	 * Same forwarding as structureModified, but calls structureModifiedLight on each listener.
	 */
	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING");
		// propagate the light modification event
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DKinematicStructureEvent event = new RvMy4DKinematicStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DKinematicStructureListener listener:getListeners()) {
				listener.structureModifiedLight(event);
			}
		}

	}

	/**
	 * Handled like planningImported: a missing kinematics list stops here; otherwise the tree is
	 * fully rebuilt and structureModified is sent.
	 */
	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING");
		// update the structure
		ArrayList<My4DynKinematic> kinematics = (ArrayList<My4DynKinematic>) e.getEventData("KINEMATICS");
		if (kinematics == null) {
			return;
		}
		updateStructureFully(kinematics);
		// propagate the modification event
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DKinematicStructureEvent event = new RvMy4DKinematicStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DKinematicStructureListener listener:getListeners()) {
				listener.structureModified(event);
			}
		}
	}
	
	
	/**
	 * Scenario, volume, item, animated object and remote-control object events have no effect on
	 * this tree.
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
	public void volumeCreated(RvMy4DPlanningEvent e) {

	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {

	}

	/** **************************************************************
	 *  kinematic structure modifications
	 ****************************************************************/
	
	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {
		// A null "KINEMATIC" entry ends the handler with no change and no event. Otherwise the
		// kinematic becomes a new leaf after the root's existing children. No check is made for a
		// node that already holds it, so a repeated creation event adds a second node.
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING");
		
		
		My4DynKinematic concernedKinematic = (My4DynKinematic)e.getEventData("KINEMATIC");
		if (concernedKinematic == null) {
			return;
		}
		
		// add the kinematic where it should go
		root.addChild(concernedKinematic);
		
		// send the event to its listeners. The data are forwarded, but
		// with this class as source.
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DKinematicStructureEvent event = new RvMy4DKinematicStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			// The kinematic from the incoming event is passed on unchanged.
			event.setEventData("KINEMATIC", e.getEventData("KINEMATIC"));
			for (RvMy4DKinematicStructureListener listener:getListeners()) {
				listener.kinematicCreated(event);
			}
		}
	}

	/**
	 * A modified kinematic keeps its node, so only the notice is forwarded; unlike create and
	 * delete, it is forwarded even when the "KINEMATIC" entry is null.
	 */
	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING");
		// send the event to its listeners. The data are forwarded, but
		// with this class as source.
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DKinematicStructureEvent event = new RvMy4DKinematicStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("KINEMATIC", e.getEventData("KINEMATIC"));
			for (RvMy4DKinematicStructureListener listener:getListeners()) {
				listener.kinematicModified(event);
			}
		}
		
	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING");
		
		
		// Removal goes through the root's getChild lookup. When no node matches, the tree stays as
		// it is, but listeners are still sent kinematicDeleted.
		My4DynKinematic concernedKinematic = (My4DynKinematic)e.getEventData("KINEMATIC");
		if (concernedKinematic == null) {
			return;
		}
		
		// remove the kinematic from the structure
		root.removeChild(concernedKinematic);
		
		// send the event to its listeners. The data are forwarded, but
		// with this class as source.
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DKinematicStructureEvent event = new RvMy4DKinematicStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("KINEMATIC", e.getEventData("KINEMATIC"));
			for (RvMy4DKinematicStructureListener listener:getListeners()) {
				listener.kinematicDeleted(event);
			}
		}
	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {
		// nothing to do here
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
