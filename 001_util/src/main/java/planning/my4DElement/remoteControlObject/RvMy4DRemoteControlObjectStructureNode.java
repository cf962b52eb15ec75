/*
 * Builds a tree of nodes, each optionally holding a scenario element, and turns it into a
 * tree-table structure for display. Nodes are linked both ways: addChild appends to a lazily
 * created child list and sets the child's parent, which removeChild later uses to detach a node
 * found anywhere below. getChild searches by object identity, direct children first, then
 * depth-first. Table cells read values through getAttribute and getAttributeString, which pass a
 * method description to the held element.
 */
package planning.my4DElement.remoteControlObject;

import java.util.ArrayList;

import planning.my4DElement.scenario.My4DynScenarioElement;

import rv3D.Reflect;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

public class RvMy4DRemoteControlObjectStructureNode implements IRvTreeTableComponent{
	/**
	 * Null on a node made by the constructor until setRemoteControlObject is called, and
	 * getAttribute then returns null.
	 */
	private My4DynScenarioElement remoteControlObject = null;
	private RvMy4DRemoteControlObjectStructure structure;
	private RvMy4DRemoteControlObjectStructureNode parent;
	/**
	 * Stays null until the first addChild, so callers of children() must handle null.
	 */
	private ArrayList<RvMy4DRemoteControlObjectStructureNode> children;
	

	public RvMy4DRemoteControlObjectStructure structure(){return structure;}
	@Reflect
	/**
	 * Get an attribute from an object by its get method
	 * used to extract informations about the InterObject within the
	 * InterObjectTable
	 * @param methodNameWithPossibleStringArgument 
	 * i.e."getName(String side)#UAV_1" or "getM(double s)#0.02"
	 * @return value of the given method
	 */
	public Object getAttribute(String 
			methodNameWithPossibleStringArgument ){
		if(remoteControlObject == null)return null;
		if(remoteControlObject instanceof IRvTableDisplayable  ){
			IRvTableDisplayable tableDisplayable = (IRvTableDisplayable)remoteControlObject;
			// The argument is split at each '#', so "getM(double s)#0.02" is passed as the two
			// strings "getM(double s)" and "0.02". Elements that are not IRvTableDisplayable get
			// the unsplit text instead.
			return tableDisplayable.invoke("getAttribute" , 
					methodNameWithPossibleStringArgument.split("#") );

		}
				
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument,
			remoteControlObject );
	}
	
	
	@Reflect
	/**
	 * used to extract informations as a String object about the InterObject within 
	 * the InterObjectTable
	 */
	public Object getAttributeString(String methodNameWithPossibleStringArgument ){
		Object obj = getAttribute( methodNameWithPossibleStringArgument );
		// Gives a blank cell for a missing element or a null result.
		if(obj == null)return new String("");
		
		return obj.toString();
	}
	/**
	 * if no children then is leaf node, otherwise not
	 */
	public boolean isLeafNode(){
		// Also true for an empty list, as left after the last child is removed.
		if( children != null && children.size() > 0){
			return false;
		}
		return true;
	}
	public RvMy4DRemoteControlObjectStructureNode parent(){
		return parent;
	}
	public ArrayList<RvMy4DRemoteControlObjectStructureNode> children(){
		return children; 
	}
	public void setRemoteControlObject(My4DynScenarioElement remoteControlObject){
		this.remoteControlObject = remoteControlObject;
	}
	public void setParent(RvMy4DRemoteControlObjectStructureNode parent){
		this.parent = parent;
	}
	public My4DynScenarioElement getRemoteControlObject(){
		return remoteControlObject;
	}
	
	public RvMy4DRemoteControlObjectStructureNode(RvMy4DRemoteControlObjectStructure structure){
		this.remoteControlObject = null;
		this.children = null;
		this.parent = null;
		this.structure = structure;
	}

	public void addChild( My4DynScenarioElement remoteControlObject ){
		// The new node shares this node's structure.
		RvMy4DRemoteControlObjectStructureNode vNode = new RvMy4DRemoteControlObjectStructureNode(this.structure);
		vNode.setRemoteControlObject(remoteControlObject);
		addChild(vNode);		
	}
	public void addChild( RvMy4DRemoteControlObjectStructureNode node ){
		if(children == null){
			children = new ArrayList<RvMy4DRemoteControlObjectStructureNode>();
		}
		children.add(node);
		node.setParent( this );
	}
	/**
	 * direct child holding the object, otherwise the deeper node holding it
	 */
	public RvMy4DRemoteControlObjectStructureNode getChild( 
													My4DynScenarioElement remoteControlObject ){
		if(children == null)return null;
		for(RvMy4DRemoteControlObjectStructureNode child : children){
			// Compared by reference, not equals, so an equal but distinct element is not matched.
			if(child.getRemoteControlObject() == remoteControlObject)return child;
		}
		for(RvMy4DRemoteControlObjectStructureNode child : children){
			// Returns the deeper node that actually holds the object.
			RvMy4DRemoteControlObjectStructureNode found = child.getChild(remoteControlObject);
			if( found != null)return found;
		}
		return null;
	}
	
	public void removeChild( My4DynScenarioElement remoteControlObject ){
		if(children == null)return;
		// Searches the whole subtree, not just direct children. If nothing holds the element,
		// nothing changes, and this node's own element is never matched.
		RvMy4DRemoteControlObjectStructureNode nodeToRemove = 
									getChild(remoteControlObject);
		if( nodeToRemove != null ){
			RvMy4DRemoteControlObjectStructureNode parent = nodeToRemove.parent();
			if( parent != null ){
				if( parent.children() != null ){
					// getChild returns the node holding the object, so only that node (with
					// its own subtree) is removed.
					parent.children().remove( nodeToRemove );
				}
			}
		}
	}
	
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize){
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj;
		obj = new RvTreeTableUserObject( this );
		treeTableNode.setMe( obj );
		
		if( children != null ){
			for( IRvTreeTableComponent child : children){
				RvTreeTableUserObjectStructure subTree;
				try {
					// Passes false so that only the outermost call computes the size, once over
					// the finished tree.
					subTree = child.toTreeTableUserObjectStructure( false );
					treeTableNode.addSubTree( subTree );
				} catch (Exception e) {
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error( Rvlog.toString(e) );
				}
			}
		}
		if( bCalculateSize ){
			
			treeTableNode.calculateSize();
		
		}
		
		return treeTableNode;
	}
	

	
}
