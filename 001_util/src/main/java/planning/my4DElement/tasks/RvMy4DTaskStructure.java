/*
 * Keeps a task tree built from a flat task list and passes selected planning events on to its own
 * listeners as task-structure events. It listens to a planning object: import events replace the
 * root with a new node whose children each wrap one task. Structure-related planning events become
 * structureModified or structureModifiedLight calls, a single activity change becomes
 * taskModified, and the other callbacks do nothing. Each outgoing event carries this structure
 * under "STRUCTURE" and the planning read from the incoming event under "PLANNING".
 * toTreeTableUserObjectStructure turns the current tree into a display tree.
 */
package planning.my4DElement.tasks;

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

/** Task structure, linked to a planning object.
 */
public class RvMy4DTaskStructure implements RvMy4DPlanningListener
{
	/** metadata */
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}
	
	/** event related stuff */
	private final EventListenerList m_listeners = new EventListenerList();
	
	/** our task tree */
	protected RvMy4DTaskStructureNode root=null;

	protected RvAppState appState;
	public RvAppState appState() {
		return appState;
	}
	
	
	// parent planning 
	protected RvMy4DPlanning m_planning = null;
	public RvMy4DPlanning getMy4DPlanning() {
		return m_planning;
	}
	
	/** constructor */
	public RvMy4DTaskStructure(RvMy4DPlanning planning,RvAppState appState,List<My4DTask> tasks)
	{
		m_planning = planning;
		this.appState = appState;
		// Building the tree here means root is set as soon as construction ends; a null task list
		// leaves a root with no children.
		updateStructureFully(tasks);
	}

	/** listeners management */
	/**add a listener */
	public void addListener(RvMy4DTaskStructureListener listener)
	{
		// Registered listeners are compared by identity so the same listener is not added twice,
		// since EventListenerList would otherwise store it again and notify it twice per event.
		RvMy4DTaskStructureListener [] listeners = m_listeners.getListeners(RvMy4DTaskStructureListener.class);
		for(int i=0;i<listeners.length;i++)
		
			if(listeners[i]==listener)
				return;
		m_listeners.add(RvMy4DTaskStructureListener.class,listener);
	}
	/**remove a listener */
	public  void removeListener(RvMy4DTaskStructureListener listener)
	{
		m_listeners.remove(RvMy4DTaskStructureListener.class,listener);
	}
	/** return listeners list */
	public RvMy4DTaskStructureListener [] getListeners()
	{
		return(m_listeners.getListeners(RvMy4DTaskStructureListener.class));
	}
	
	
	/** display stuff */
	/** get a tree similar to the planning tree for display */
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() 
	{
		RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure();
		// The display root wraps null, matching the root node, whose task is always null.
		RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
		myDataTree.setMe(rootUserObj);
		
		if (root != null)
			root.addChildrenToTreeTableUserObjectStructure(myDataTree);
		
		return myDataTree;
	}
	/** method to create the structure anew, from a tasks list; each task becomes a direct child of the root */
	public void updateStructureFully(List<My4DTask> tasks) 
	{
		// A new root replaces the previous tree, so earlier nodes are no longer referenced from
		// this structure.
		root=new RvMy4DTaskStructureNode(this);
		root.setTask(null);
		// Null and empty lists both end with an empty root.
		if(tasks==null)
			return;

		RvMy4DTaskStructureNode vNode = null;
		// The tree is flat here: three tasks give three root children in list order. Subtasks get
		// no nodes; the display code adds them from each task's children.
		for (My4DTask task : tasks) 
		{
			vNode=new RvMy4DTaskStructureNode(this);
			vNode.setTask(task);
			root.addChild(vNode);
		}
		return;
		
	}
	/* ***** Listener on the planning */
	public void planningImported(RvMy4DPlanningEvent e)
	{
		// The planning may be null; it is copied into the outgoing event as is.
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING"); 
		ArrayList<My4DTask> tasks = (ArrayList<My4DTask>)e.getEventData("TASKS");
		// Unlike my4DDataImported, a missing task list keeps the current tree and fires nothing.
		if (tasks == null)
			return;
		
		updateStructureFully(tasks);
		// With no listeners, no event is built.
		if (getListeners() == null || getListeners().length <=0)
			return;
		// fire
		RvMy4DTaskStructureEvent event = new RvMy4DTaskStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);
		// getListeners returns a new array, so listeners added or removed during dispatch do not
		// change this loop.
		for (final RvMy4DTaskStructureListener listener : getListeners())
			
			listener.structureModified(event);
	}
	public void scenarioCreated(RvMy4DPlanningEvent e){	}
	public void scenarioModified(RvMy4DPlanningEvent e){}
	public void scenarioDeleted(RvMy4DPlanningEvent e){}
	public void volumeCreated(RvMy4DPlanningEvent e){}
	public void volumeModified(RvMy4DPlanningEvent e){}
	public void volumeDeleted(RvMy4DPlanningEvent e){}
	public void kinematicCreated(RvMy4DPlanningEvent e){}
	public void kinematicModified(RvMy4DPlanningEvent e){}
	public void kinematicDeleted(RvMy4DPlanningEvent e){}
	public void activityModified(RvMy4DPlanningEvent e)
	{
		// A single activity change does not rebuild the tree; it is reported as taskModified with
		// the activity passed on under "ACTIVITY".
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING"); 
		
		if (getListeners() == null || getListeners().length <=0)
			return;
		
		// fire
		RvMy4DTaskStructureEvent event = new RvMy4DTaskStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);
		event.setEventData("ACTIVITY",e.getEventData("ACTIVITY"));
		for (final RvMy4DTaskStructureListener listener : getListeners())
			
			listener.taskModified(event);
	}
	public void activitiesModified(RvMy4DPlanningEvent e)
	{
		// Several activity changes are reported as a structure change, with the payload passed on
		// under "ACTIVITIES"; the tree itself is not rebuilt.
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING"); 
		
		if (getListeners() == null || getListeners().length <=0)
			return;
		
		// fire
		RvMy4DTaskStructureEvent event = new RvMy4DTaskStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);
		event.setEventData("ACTIVITIES",e.getEventData("ACTIVITIES"));
		for (final RvMy4DTaskStructureListener listener : getListeners())
			
			listener.structureModified(event);
	}
	public void scenariosModified(RvMy4DPlanningEvent e){}
	public  void structureModified(RvMy4DPlanningEvent e)
	{
		// The tree is not rebuilt; listeners are only told the structure changed.
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING"); 
		
		if (getListeners() == null || getListeners().length <=0)
			return;
		
		// fire
		RvMy4DTaskStructureEvent event = new RvMy4DTaskStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);
		for (final RvMy4DTaskStructureListener listener : getListeners())
			
			listener.structureModified(event);
	
	}
	public  void structureModifiedLight(RvMy4DPlanningEvent e)
	{
		// Maps to the light callback, which listeners treat as a change that does not affect the
		// structure.
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING"); 
		
		if (getListeners() == null || getListeners().length <=0)
			return;
		
		// fire
		RvMy4DTaskStructureEvent event = new RvMy4DTaskStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);
		for (final RvMy4DTaskStructureListener listener : getListeners())
			
			listener.structureModifiedLight(event);
	
	}
	public  void itemModified(RvMy4DPlanningEvent e){}
	public  void my4DDataImported(RvMy4DPlanningEvent e)
	{
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING"); 
		ArrayList<My4DTask> tasks = (ArrayList<My4DTask>)e.getEventData("TASKS");
		
		// Here a null task list is not skipped: the tree is reset to an empty root and listeners
		// are still notified.
		updateStructureFully(tasks);
		if (getListeners() == null || getListeners().length <=0)
			return;
		// fire
		RvMy4DTaskStructureEvent event = new RvMy4DTaskStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", planning);
		for (final RvMy4DTaskStructureListener listener : getListeners())
			
			listener.structureModified(event);
	}
	public  void animatedObjectCreated(RvMy4DPlanningEvent e){}
	public  void animatedObjectModified(RvMy4DPlanningEvent e){}
	public  void animatedObjectDeleted(RvMy4DPlanningEvent e){}
	public  void remoteControlObjectCreated(RvMy4DPlanningEvent e){}
	public  void remoteControlObjectModified(RvMy4DPlanningEvent e){}
	public  void remoteControlObjectDeleted(RvMy4DPlanningEvent e){}
	
	
}
