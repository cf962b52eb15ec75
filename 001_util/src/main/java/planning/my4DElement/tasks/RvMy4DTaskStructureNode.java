package planning.my4DElement.tasks;

import java.util.ArrayList;
import java.util.Iterator;

import planning.my4DElement.scenario.My4DynScenario;

import rv3D.Reflect;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

/** An element of the task structure.
 * This is NOT a scenario container, simply a task container with display info.
 */
public class RvMy4DTaskStructureNode implements IRvTreeTableComponent
{
	/** the task we represent */
	private My4DTask task = null; // root node shall have a null task
	private RvMy4DTaskStructure structure;
	public RvMy4DTaskStructure structure() {
		return structure;
	}
	
	/** scenarios of our task, null when there is no task */
	public ArrayList<My4DynScenario> relatedScenarios()
	{
		return (task !=null ? task.getScenarios() : null);
	}
	
	
	
	/** relationships */
	private RvMy4DTaskStructureNode parent;
	private ArrayList<RvMy4DTaskStructureNode> children;
	
	/** returns an attribute of the task for display */
	public @Reflect Object getAttribute(String methodNameWithPossibleStringArgument) 
	{
		// The root node has no task, so every attribute of it reads as null.
		if (task == null)
			return null;
		//////////////////////////////////////////////////
		//we check if the task is a tableDisplayable a ////
		///////// call the reflect method ///////////////
		////////////////////////////////////////////////
		if ( task instanceof IRvTableDisplayable )
	 	{
			IRvTableDisplayable tableDisplayable = (IRvTableDisplayable) task;
			// The argument string is split on '#', so "name#arg" reaches invoke as the array
			// {"name", "arg"}.
			return tableDisplayable.invoke("getAttribute", methodNameWithPossibleStringArgument.split("#"));
	 	}
		else
	 	{
		//////////////////////////////////////////////////////////////////
		//if task is not a tableDisplayable we call the method invoke /////
		///////////////////////////////////////////////////////////////////
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, task);
	 	}
	}
	
	/** returns an attribute of the task as a string, empty when there is none */
	public @Reflect Object getAttributeString(String methodNameWithPossibleStringArgument) 
	{
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		// A null attribute is shown as an empty string, so cells never hold null.
		if (obj == null)
			return new String("");
		
		return obj.toString(); 
	}
	
	/** true when the node has no children */
	public boolean isLeafNode()
	{
		// A node whose child list was never created counts as a leaf, same as one with an empty
		// list.
		if (children !=null && children.size()>0)
			return false;
		else
			return true;
	}
	/** Return parent node */
	public RvMy4DTaskStructureNode parent() {
		return parent;
	}
	/** Return our children */
	public ArrayList<RvMy4DTaskStructureNode> children() {
		return children;
	}

	/** sets the task */
	public void setTask(My4DTask task)
	{
		this.task = task;
	}
	
	/** sets the parent */
	public void setParent(RvMy4DTaskStructureNode node) {
		this.parent = node;
	}
	
	public My4DTask getTask()
	{
		return task;
	}
	
	/** Constructor */
	public RvMy4DTaskStructureNode(RvMy4DTaskStructure structure)
	{ 
		task = null;
		children = null;
		parent = null;
		this.structure = structure;
	}
	
	/** Adds the node and its children to the tree */
	public void addChildrenToTreeTableUserObjectStructure(RvTreeTableUserObjectStructure treeTableNode) 
	{
		
		if ( children != null )
		{
			for (RvMy4DTaskStructureNode child: children )
			{				
				RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();				
				treeTableNode.addSubTree(subTree);		
				RvTreeTableUserObject obj = new RvTreeTableUserObject(child.getTask());		
				subTree.setMe(obj);	
				// Each child's own node subtree is added first, then its task's children and their
				// scenarios follow under the same display subtree.
				child.addChildrenToTreeTableUserObjectStructure(subTree);
				
				// add children of task to the structure				
				My4DTask task = child.getTask();
				// This reads the task's children without a null check, so a child node with a null
				// task cannot be displayed.
				for (My4DTask childTask : task.getChildren())
				{
					RvTreeTableUserObjectStructure subsubTree = new RvTreeTableUserObjectStructure();				
					subTree.addSubTree(subsubTree);		
					RvTreeTableUserObject subobj = new RvTreeTableUserObject(childTask);		
					subsubTree.setMe(subobj);	
					
					// add related scenarios to the structure
					ArrayList<My4DynScenario> relatedScenarios = childTask.getScenarios();
					// Scenarios are added only for the task's children, not for the child task
					// itself.
					for (My4DynScenario scenario : relatedScenarios)
					{
						RvTreeTableUserObjectStructure scenarioTree = new RvTreeTableUserObjectStructure();
						subsubTree.addSubTree(scenarioTree);
						RvTreeTableUserObject objCoActivity = new RvTreeTableUserObject(scenario);
						scenarioTree.setMe(objCoActivity);
					}
				}
			}
		}
		
	}
	
	public void addChild(My4DTask task) {
		RvMy4DTaskStructureNode vNode = new RvMy4DTaskStructureNode(structure);
		vNode.setTask(task);
		addChild(vNode);
	}
	
	/** 
	 * Adds object asa child
	 * @param node object to add
	 */
	public void addChild(RvMy4DTaskStructureNode node)
	{	
		if (children == null)
			children = new ArrayList<RvMy4DTaskStructureNode>();
					
		children.add(node);
		// The parent link is set here, so nodes must be attached through addChild for removeChild
		// to find their parent.
		node.setParent(this);
		
	}
	
	/** Recursive method to find a node by its task: direct children first, then their descendants
	 * @param task task to look for
	 */
	public RvMy4DTaskStructureNode getChild(My4DTask task) 
	{
		if ( children == null )
			return null;
		
		//try in our children
		for (RvMy4DTaskStructureNode child : children)
		{
			// Matching is by identity, not equals, so an equal but different task object is not
			// found.
			if ( child.getTask() == task )
				return child;
		}
			
		//our children have not been successfull so we recursively w call the method for each child		
		for (RvMy4DTaskStructureNode child: children)
		{
			RvMy4DTaskStructureNode grandChild;
			grandChild = child.getChild(task);
			if ( grandChild != null )
				return grandChild;
		}
		
		//if we don't find it we return null
		return null;
	}
	
	/** Suppresses object from children
	 * @param task task to remove
	 */
	public void removeChild(My4DTask task)
	{
		if ( children == null )
			return;

		// The node removed is the one getChild returns, taken out of its own parent's children.
		RvMy4DTaskStructureNode nodeToRemove = getChild(task);
		
		if ( nodeToRemove != null )
		{	
			RvMy4DTaskStructureNode parent = nodeToRemove.parent();
			if ( parent != null )
			{
				if ( parent.children() != null )
					parent.children().remove(nodeToRemove);
			}
		}
	}

	public ArrayList<RvConfigurationManager> getContextualMenuItems(Object fromThisComponent)
	{
		return null;
	}
}
