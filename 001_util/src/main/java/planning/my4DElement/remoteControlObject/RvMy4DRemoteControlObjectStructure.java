/*
 * Keeps a two-level tree of remote control objects and relays planning events to its own
 * listeners. The root node holds no object, and each child wraps one scenario element.
 * updateStructureFully rebuilds the tree from a list, while creation and deletion events add or
 * remove a single child. Each relayed event is a new structure event carrying this structure under
 * STRUCTURE and the planning under PLANNING, plus the object under REMOTE_CONTROL_OBJECT for
 * per-object events. The tree is updated before the listener check, so it stays current even when
 * nobody is listening.
 */
package planning.my4DElement.remoteControlObject;

import app.appstate.RvAppState;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.my4DElement.scenario.My4DynScenarioElement;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

public class RvMy4DRemoteControlObjectStructure implements RvMy4DPlanningListener
{
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}

	private final EventListenerList m_listeners = new EventListenerList();

	/**
	 * Created by updateStructureFully and therefore non-null once the constructor returns, which
	 * toTreeTableUserObjectStructure relies on.
	 */
	protected RvMy4DRemoteControlObjectStructureNode root = null;

	protected RvAppState appState;

	public RvAppState appState()
	{
		return appState;
	}

	protected RvMy4DPlanning m_planning = null;

	public RvMy4DPlanning getMy4DPlanning()
	{
		return m_planning;
	}

	public RvMy4DRemoteControlObjectStructure(RvMy4DPlanning planning, RvAppState appState, List<My4DynScenarioElement> remoteControlObjects)
	{
		super();

		m_planning = planning;
		this.appState = appState;
		// Building the tree in the constructor makes sure root exists before any listener or
		// browser asks for it.
		updateStructureFully(remoteControlObjects);
	}

	public void addListener(RvMy4DRemoteControlObjectStructureListener listener)
	{
		// Duplicates are rejected by identity, so adding the same listener twice still gives one
		// notification per event.
		RvMy4DRemoteControlObjectStructureListener[] listeners = m_listeners.getListeners(RvMy4DRemoteControlObjectStructureListener.class);
		for (int i = 0; i < listeners.length; i++)
			if (listeners[i] == listener) { return; }
		m_listeners.add(RvMy4DRemoteControlObjectStructureListener.class, listener);
	}

	public void removeListener(RvMy4DRemoteControlObjectStructureListener listener)
	{
		m_listeners.remove(RvMy4DRemoteControlObjectStructureListener.class, listener);
	}

	public RvMy4DRemoteControlObjectStructureListener[] getListeners()
	{
		return m_listeners.getListeners(RvMy4DRemoteControlObjectStructureListener.class);
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		// Delegates to the root node, so the result covers the root and all of its children.
		RvTreeTableUserObjectStructure myDataTree = root.toTreeTableUserObjectStructure(true);

		return myDataTree;
	}

	public void updateStructureFully(List<My4DynScenarioElement> remoteControlObjects)
	{
		// The root is replaced before the null check, so a null list leaves an empty root rather
		// than the previous children.
		root = new RvMy4DRemoteControlObjectStructureNode(this);
		root.setRemoteControlObject(null);

		if (remoteControlObjects == null) return;

		// Children keep the list's order, and each element gets its own node built with a
		// reference back to this structure.
		for (My4DynScenarioElement remoteControlObject : remoteControlObjects)
		{
			RvMy4DRemoteControlObjectStructureNode vNode = new RvMy4DRemoteControlObjectStructureNode(this);
			vNode.setRemoteControlObject(remoteControlObject);
			root.addChild(vNode);
		}
	}

	public void planningImported(RvMy4DPlanningEvent e)
	{
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		// The list is read under this key; if the key is absent, nothing is rebuilt and no
		// listener is notified.
		ArrayList<My4DynScenarioElement> remoteControlObjects = (ArrayList<My4DynScenarioElement>) e.getEventData("REMOTE CONTROL_OBJECTS");
		if (remoteControlObjects == null) return;

		this.updateStructureFully(remoteControlObjects);

		if (this.getListeners() == null || this.getListeners().length <= 0) return;

		RvMy4DRemoteControlObjectStructureEvent event = new RvMy4DRemoteControlObjectStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);

		RvMy4DRemoteControlObjectStructureListener[] listeners = this.getListeners();
		for (RvMy4DRemoteControlObjectStructureListener listener : listeners)
			listener.structureModified(event);
	}

	public void activityModified(RvMy4DPlanningEvent e)
	{}

	public void activitiesModified(RvMy4DPlanningEvent e)
	{}

	/**
	 * Forwards the change without touching the tree, since the event carries no object list.
	 */
	public void structureModified(RvMy4DPlanningEvent e)
	{
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if (this.getListeners() == null || this.getListeners().length <= 0) return;

		RvMy4DRemoteControlObjectStructureEvent event = new RvMy4DRemoteControlObjectStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);

		RvMy4DRemoteControlObjectStructureListener[] listeners = this.getListeners();
		for (RvMy4DRemoteControlObjectStructureListener listener : listeners)
			listener.structureModified(event);
	}

	public void structureModifiedLight(RvMy4DPlanningEvent e)
	{
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if (this.getListeners() == null || this.getListeners().length <= 0) return;

		RvMy4DRemoteControlObjectStructureEvent event = new RvMy4DRemoteControlObjectStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);

		RvMy4DRemoteControlObjectStructureListener[] listeners = this.getListeners();
		// Light changes go to structureModifiedLight, which lets listeners choose a cheaper
		// refresh.
		for (RvMy4DRemoteControlObjectStructureListener listener : listeners)
			listener.structureModifiedLight(event);
	}

	// Listener methods for RvMy4DPlanningListener
	public void my4DDataImported(RvMy4DPlanningEvent e)
	{
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		// Follows the same rebuild-and-notify path as planningImported, reading the list under
		// REMOTE_CONTROL_OBJECTS.
		ArrayList<My4DynScenarioElement> remoteControlObjects = (ArrayList<My4DynScenarioElement>) e.getEventData("REMOTE_CONTROL_OBJECTS");
		if (remoteControlObjects == null) return;

		this.updateStructureFully(remoteControlObjects);

		if (this.getListeners() == null || this.getListeners().length <= 0) return;

		RvMy4DRemoteControlObjectStructureEvent event = new RvMy4DRemoteControlObjectStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);

		RvMy4DRemoteControlObjectStructureListener[] listeners = this.getListeners();
		for (RvMy4DRemoteControlObjectStructureListener listener : listeners)
			listener.structureModified(event);
	}

	public void scenarioCreated(RvMy4DPlanningEvent e)
	{}

	public void scenarioModified(RvMy4DPlanningEvent e)
	{}

	public void scenarioDeleted(RvMy4DPlanningEvent e)
	{}

	public void volumeCreated(RvMy4DPlanningEvent e)
	{}

	public void volumeModified(RvMy4DPlanningEvent e)
	{}

	public void volumeDeleted(RvMy4DPlanningEvent e)
	{}

	public void kinematicCreated(RvMy4DPlanningEvent e)
	{}

	public void kinematicModified(RvMy4DPlanningEvent e)
	{}

	public void kinematicDeleted(RvMy4DPlanningEvent e)
	{}

	public void scenariosModified(RvMy4DPlanningEvent e)
	{}

	public void itemModified(RvMy4DPlanningEvent e)
	{}

	public void animatedObjectCreated(RvMy4DPlanningEvent e)
	{}

	public void animatedObjectModified(RvMy4DPlanningEvent e)
	{}

	public void animatedObjectDeleted(RvMy4DPlanningEvent e)
	{}

	public void remoteControlObjectCreated(RvMy4DPlanningEvent e)
	{
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		My4DynScenarioElement concernedRemoteControlObject = (My4DynScenarioElement) e.getEventData("REMOTE_CONTROL_OBJECT");
		if (concernedRemoteControlObject == null) return;

		// The scenario element is handed straight to root.addChild, using the overload that takes
		// an element rather than a prebuilt node.
		root.addChild(concernedRemoteControlObject);

		if (this.getListeners() == null || this.getListeners().length <= 0) return;

		RvMy4DRemoteControlObjectStructureEvent event = new RvMy4DRemoteControlObjectStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);
		// The object is passed on from the incoming event as is, so listeners receive the same
		// instance.
		event.setEventData("REMOTE_CONTROL_OBJECT", e.getEventData("REMOTE_CONTROL_OBJECT"));

		RvMy4DRemoteControlObjectStructureListener[] listeners = this.getListeners();
		for (RvMy4DRemoteControlObjectStructureListener listener : listeners)
			listener.remoteControlObjectCreated(event);
	}

	public void remoteControlObjectModified(RvMy4DPlanningEvent e)
	{
		// A modification changes nothing in the tree; it only forwards the object to listeners.
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if (this.getListeners() == null || this.getListeners().length <= 0) return;

		RvMy4DRemoteControlObjectStructureEvent event = new RvMy4DRemoteControlObjectStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);
		event.setEventData("REMOTE_CONTROL_OBJECT", e.getEventData("REMOTE_CONTROL_OBJECT"));

		RvMy4DRemoteControlObjectStructureListener[] listeners = this.getListeners();
		for (RvMy4DRemoteControlObjectStructureListener listener : listeners)
			listener.remoteControlObjectModified(event);
	}

	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e)
	{
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		My4DynScenarioElement concernedRemoteControlObject = (My4DynScenarioElement) e.getEventData("REMOTE_CONTROL_OBJECT");
		if (concernedRemoteControlObject == null) return;

		// Removal happens before notification, so listeners that resynchronise see the tree
		// without this object.
		root.removeChild(concernedRemoteControlObject);

		if (this.getListeners() == null || this.getListeners().length <= 0) return;

		RvMy4DRemoteControlObjectStructureEvent event = new RvMy4DRemoteControlObjectStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);
		event.setEventData("REMOTE_CONTROL_OBJECT", e.getEventData("REMOTE_CONTROL_OBJECT"));

		RvMy4DRemoteControlObjectStructureListener[] listeners = this.getListeners();
		for (RvMy4DRemoteControlObjectStructureListener listener : listeners)
			listener.remoteControlObjectDeleted(event);
	}
}
