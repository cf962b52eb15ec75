/*
 * Represents one node in a tree of item groups, holding the group's id and resolving the group
 * itself lazily through the related project when it is not already cached. Display code reads the
 * group's properties through named accessors or the string-keyed invoke, and each accessor falls
 * back to an empty value when no group can be resolved. Path methods build slash-separated strings
 * by recursing up the parent links that addChild and insertChild set. Search, removal and
 * tree-table conversion recurse down the children list, so the parent and child links must be kept
 * consistent for these walks to agree.
 */
package tag.view;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rv3D.Reflect;

import tag.object.RvRFItem;

import util.RvDebug;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

@SuppressWarnings("deprecation")
public class RvRFStructureNode implements IRvFilterable, IRvTableDisplayable,IRvMenuProvider, IRvTreeTableComponent
{
    /**
     * Stays -1 when the node is built without a group, and toTreeTableUserObjectStructure then
     * skips listing items for this node.
     */
    private long id = -1;
    /**
     * Cached group; getItemGroup refills it by id whenever it is null.
     */
    private RvDEItemGroup group = null;

    /*
	 * Drops the cached group reference
	 */
	public void setEmptyGroup_DUM()
	{
		// The next getItemGroup call looks the group up again in the related project.
		this.group = null;
	}

    /**
     * Empty placeholder returned by the string accessors when no group resolves.
     */
    private static final String NULLMETA = "";
    private RvRFStructure structure;

    private RvRFStructureNode parent;
    /**
     * Copy-on-write, so loops over the children see a snapshot and never throw
     * ConcurrentModificationException if the list changes meanwhile.
     */
    private final List<RvRFStructureNode> children = new CopyOnWriteArrayList<>();

    public RvRFStructure structure()
    {
    	return this.structure;
    }
    
    public List<RvDEItem> relatedItems()
    {
    	// Reads the cached field directly rather than calling getItemGroup, so a group dropped by
    	// setEmptyGroup_DUM gives null here until something else resolves it again.
    	return group!=null?group.getItemsCopyList(RvRFStructure.filteredClassIds):null;
    }
    
    @Reflect public String contextDependentType()
    {
    	return type();
	}
    
    @Reflect public String getSharedStatus()
    {
    	RvDEItemGroup grp = getItemGroup();
		if (grp == null) {
			return NULLMETA;
		}
		return grp.getSharedStatus();
    }
    public String isLockedStr()
    {
    	RvDEItemGroup grp = getItemGroup();
		if (grp == null) {
			return NULLMETA;
		}
		return grp.isLockedStr();
    }
    
    public Object getAttribute(String methodNameWithPossibleStringArgument)
    {
    	RvDEItemGroup grp = getItemGroup();
		if (grp == null) {
			return null;
		}
		
        // The group is the target of the reflective call named by the argument; the result is null
        // when there is no group.
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, grp);
    }
    public Object getAttributeString(String methodNameWithPossibleStringArgument)
    {
    	Object obj = getAttribute(methodNameWithPossibleStringArgument);
    	
    	if (obj == null) {
			// A null result, whether from a missing group or from the call itself, shows as the
			// empty placeholder.
			return new String(NULLMETA);
		}
		
        return obj.toString();
    }
    public String userName() {
        return name();
    }
    public String type() {
        return "GROUP";
    }

    public String relativePath(){
    	RvDEItemGroup relatedGroup = this.getItemGroup();
    	String relativePath = "";
		// Holds only this node's own name, with no parent segments; it is empty when the group
		// cannot be resolved.
		if (relatedGroup!=null) relativePath = relatedGroup.name();
    	return relativePath;
    }
    
    public String path(){
    	
    	RvDEItemGroup relatedGroup = this.getItemGroup();
    	String relativePath = "";
		if (relatedGroup!=null) relativePath = relatedGroup.name();
		
		if (parent==null) return relativePath;
		
		// For example, a root group "A" with a child "B" gives "A/B"; a node whose group is
		// missing adds an empty segment, as in "A/".
		return parent.path()+"/"+relativePath;
	}
    public String pathRelativeTo(RvRFStructureNode relativeGp){
    	
    	RvDEItemGroup relatedGroup = this.getItemGroup();
    	String relativePath = "";
		if (relatedGroup!=null) relativePath = relatedGroup.name();
		
		//back to the wanted node
		if (this==relativeGp) return relativePath;
		
		//no more parent
		if (parent==null) return relativePath;
		
		//plug back once with relative parent path
		return parent.pathRelativeTo(relativeGp)+"/"+relativePath;
	}
    
    /**
     * as a list of group names
     * 
     */
    public List<String> pathRelativeTo_asList(RvRFStructureNode relativeGp){
    	
    	List<String> pathList = null;
    	RvDEItemGroup relatedGroup = this.getItemGroup();
    	String relativePath = "";
		if (relatedGroup!=null) relativePath = relatedGroup.name();
		
		//back to the wanted node
		if ((this!=relativeGp)&&(parent!=null)) {
			
			//plug back once with relative parent path
			List<String> parentPathList = parent.pathRelativeTo_asList(relativeGp);
			
			pathList = new ArrayList<>();
			pathList.addAll(parentPathList);
			pathList.add(relativePath);
		}
		else {
			pathList = new ArrayList<>();
			
			pathList.add(relativePath);
		}
		
		return pathList;
	}
    
    public String pathRelativeToOperationalRoot(){
    	
    	RvDEItemGroup relatedGroup = this.getItemGroup();
    	String relativePath = "";
		if (relatedGroup!=null) relativePath = relatedGroup.name();
		
		//no more parent ? (case for root node too)
		if ((parent==structure.root())||(parent==null)) return relativePath;
		
		//plug back once with relative parent path
		return parent.pathRelativeToOperationalRoot()+"/"+relativePath;
	}
    
    public String idPath(){
		
    	// For example, a root with id 1 and a child with id 7 gives "1/7"; a node without a group
    	// contributes "-1".
    	String relativeIdPath = String.valueOf((int)id);
    	
		if (parent==null) return relativeIdPath;
		
		return parent.idPath()+"/"+relativeIdPath;
	}
    
    
    
    /**
     * Returns the value of the named property, or a placeholder if it is unknown
     */
    @Override
    public Object invoke(String name, String...params) {
    	switch (name) {
	    	case "id": return this.id();
	    	case "name": return this.name();
	    	case "type": return this.type();
	    	case "contextDependentType": return this.contextDependentType();
	    	case "userName": return this.userName();
	    	case "getSharedStatus": return this.getSharedStatus();
	    	case "isLockedStr": return this.isLockedStr();
	        case "comments": return this.comments();
	        case "getAttribute":
	        	// Both attribute cases need at least one parameter; with none they break out of
	        	// the switch and reach the unknown-name handling below.
	        	if (params.length > 0) return this.invoke(params);
	        	break;
	        case "getAttributeString":
	        	if (params.length > 0) return this.invoke(params);
	        	break;
	        case "dateCreationString":
	        	// With no format given, dates are rendered as "dd.MM.yyyy HH:mm".
	        	return this.dateCreationString((params.length > 0 ? params[0] : "dd.MM.yyyy HH:mm"));	
	        case "dateLastModifiedString":
	        	return this.dateLastModifiedString(params.length > 0 ? params[0] : "dd.MM.yyyy HH:mm");
	        
	        // Resolves the group lazily and renders as an empty string when it cannot be found.
	        case "nbPoints3DHR": return (this.getItemGroup() != null) ? this.getItemGroup().nbPoints3DHR() : "";
        	// These properties have no value for a group node and render as empty strings.
        	case "getTranslatedName": return "";
	        case "editionMode": return "";
        	case "workflowStatus": return "";
        	case "confidenceRatingStr": return "";
        	case "nbTagElements": return "";
        	case "getLocalisationQualityStr": return "";
        	default:
        		break;
    	}
    	
    	// Unknown names produce a visible error marker and a warning in development, but an empty
    	// string otherwise.
    	if (RvDebug.isDevelopmentEnvironment()) {
    		Rvlog.logger.warn("RvGroupStructureNode DEFAULTING! [[error] no "+name+" method]");
    		return "[[error] no "+name+" method]";
    	}
    	
    	return "";
    }
    
    
	public String dateCreationString(String format) {
		RvDEItemGroup group = getItemGroup();
		if (group == null) return "";
		return group.dateCreationString(format);
	}
	public String dateLastModifiedString(String format) {
		RvDEItemGroup group = getItemGroup();
		if (group == null) return "";
		return group.dateLastModifiedString(format);
	}
    public String comments() {

    	RvDEItemGroup grp = getItemGroup();
    	if (grp != null) return grp.getComments();
    	return "";
    }
    public String name() {
    	
    	RvDEItemGroup grp = getItemGroup();
    	if (grp != null) return grp.name();
    	return "";
    }
    public Object getMetadata(String key)
    {
    	RvDEItemGroup grp = getItemGroup();
    	if (grp == null) return null;
    	return grp.getMetadataSet().getMetadata(key);
    }
    public String getStringMetadata(String key)
    {
    	RvDEItemGroup grp = getItemGroup();
    	if (grp == null) return "";
    	return grp.getMetadataSet().getStringMetadata(key);
    }
    public boolean isLeafNode() {
        // Only child group nodes count here; a node whose group holds items but has no subgroups
        // is still a leaf.
        if((this.children == null) || (this.children.size() <= 0)){
            return true;
        }
        else
            return false;
    }
    
    public long id(){
        return this.id;
    }


    public RvRFStructureNode parent(){
        return this.parent;
    }

    public RvDE relatedDE(){
        return this.structure.getDE();
    }

    public List<RvRFStructureNode> children(){
        return this.children;
    }

    
    public void setParent(RvRFStructureNode tree){
        this.parent = tree;
    }

    public RvDEItemGroup getItemGroup() {
    	if (group == null) { //lazily resolved from the related project by id
    		IRvProject relatedProject = RvProjectManager.getRelatedProject(this);
    		// When no project is found the field stays null, so the lookup is tried again on the
    		// next call.
    		this.group =  (relatedProject != null) ? relatedProject.getGroupStructure().getItemGroupById(this.id) : null;
    	}
    	if (group == null) return null;
    	return group;
    }

    public RvRFStructureNode(RvRFStructure structure, RvDEItemGroup gp){
    	
        this.parent = null;
        this.structure = structure;
        this.group = gp;
        // The id comes from the group so the group can be looked up again by id after the cached
        // reference is dropped.
        this.id = (gp != null) ? gp.id() : -1;
        
    }

    
    /**
     * Removes a child without removing recursively children
     */
    public void detachChild(RvRFStructureNode node){
    	if (node == null) return;
    	if (children == null) return;
    	children.remove(node);
    	
    }
    public void removeChild(RvRFStructureNode node){
    	detachChild(node);
    	// The detached subtree is cleared with both force flags set, so system and default groups
    	// below it are removed too.
    	node.removeAll(true, true);
    }

    /**
     * removes children recursively
     */
    @Deprecated
    public void removeAll(boolean bForceDeletion, boolean bAlsoForceSystemGroupDeletion) { 
    	
    	if (RvUtil.isNullOrEmpty(children)) return;
    	
    	List<RvRFStructureNode> tmp = new ArrayList<>();
    	// In forced mode every child is recursed into, even a kept system or default group, so the
    	// descendants of such a group are still removed.
    	for (RvRFStructureNode child : children) {
    		
    		RvDEItemGroup grp = child.getItemGroup();
    		
    		if (bForceDeletion) {
    			
    			if (bAlsoForceSystemGroupDeletion)
    				tmp.add(child);
    			
    			else {
    				// With forcing on but system deletion off, a child is dropped only when its
    				// group is missing or is neither a default nor a system group.
    				if ((grp == null) || ((grp.isDefaultGroup() == false) && (grp.isSystemGroup() == false)))
    					tmp.add(child);
    			}
    			child.removeAll(bForceDeletion, bAlsoForceSystemGroupDeletion);
    		}
    		else if ((grp != null) && grp.allowsOperation(3)) {
    			tmp.add(child);
    			child.removeAll(bForceDeletion, bAlsoForceSystemGroupDeletion);
    		}
    	}
    	
    	for (RvRFStructureNode grpToRemove : tmp) {
    		
    		// Removal happens after the loop, once every child has been checked and recursed into.
    		children.remove(grpToRemove);
    	}
    	
    }
    
    
    public void addChild(RvRFStructureNode node){
    	children.add(node);
    	node.setParent(this);
    }

    public void removeItemNodeIfExists(RvRFItem item, boolean bFireEvent) {

    	// The root never fires an event itself: it hands the item to the node of the item's own
    	// group, or returns when that node is missing or is the root.
    	if ((this == structure.root()) && (children != null)) {
    		
    		RvRFStructureNode directParentGsNode = structure.getGroupNodeById(item.getItemGroupId());
    		
    		//delegate to the item's own group node
    		if ((directParentGsNode != null) && (directParentGsNode != this)) directParentGsNode.removeItemNodeIfExists(item, bFireEvent);
    		
    		else return;
    	}
    	else if (bFireEvent) structure.fireEventRFItemRemoved(this, item);
    	
    }
    public void insertChild(int index, RvRFStructureNode node){
    	children.add(index, node);
    	// Sets the back-link that the path methods and the removal code use to walk upward.
    	node.setParent(this);
    }
    
    public RvRFStructureNode getChildById(long id) {
    	
    	if (RvUtil.isNullOrEmpty(children)) return null;
    	
    	RvRFStructureNode child, node;
		// Searches depth-first through the descendants, checking each child before its subtree;
		// the node itself is not compared.
		for (Iterator<RvRFStructureNode> iterator = children.iterator(); iterator.hasNext(); ) {
			
			child = iterator.next();
			if (child.id() == id) return child;
			
    		node = child.getChildById(id);
    		if (node != null) return node;
		}
		
		return null;
    }
    public RvRFStructureNode getChild(RvDEItemGroup group) {
    	
    	if (group == null) return null;
    	
    	if (RvUtil.isNullOrEmpty(children)) return null;
    	
    	RvRFStructureNode child, node;
		for (Iterator<RvRFStructureNode> iterator = children.iterator(); iterator.hasNext(); ) {
			
			child = iterator.next();
			// Matches by identity with the resolved group, not by id, so an equal group held in
			// another object does not match.
			if (child.getItemGroup() == group) return child;
			
    		node = child.getChild(group);
    		if (node != null) return node;
		}
		
		return null;
    }
    
	@Override
	public ArrayList<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		return new ArrayList<>();
	}
	
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);
		RvDEItemGroup grp = getItemGroup();
		List<RvDEItem> relatedItems = grp != null ? grp.getItemsCopyList(RvRFStructure.filteredClassIds) : null;
		
		// addition of the group's items
		if (relatedItems != null && id != -1)
			for (RvDEItem item : relatedItems) {
				// A failing subtree is logged and skipped so the rest of the tree is still built.
				try {
					RvTreeTableUserObjectStructure subTree = item.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				} catch (Exception e) {
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}

		if (children != null) {
			List<RvRFStructureNode> childrenNonSysteme = new ArrayList<>();
			List<RvRFStructureNode> childrenSysteme = new ArrayList<>();
			List<RvRFStructureNode> childrenAvecGroupesSystemeALaFin = new ArrayList<>();
			
			// Children without a resolvable group count as non-system.
			for (RvRFStructureNode child : children) {
				
				RvDEItemGroup childGroup = child.getItemGroup();
				if ((childGroup != null) && childGroup.isSystemGroup()) {
					childrenSysteme.add(child);
				}
				else {
					childrenNonSysteme.add(child);
				}
			}
			// groupes système à la fin
			childrenAvecGroupesSystemeALaFin.addAll(childrenNonSysteme);
			// System groups go last, and each half keeps its original order.
			childrenAvecGroupesSystemeALaFin.addAll(childrenSysteme);
			
			for (RvRFStructureNode child : childrenAvecGroupesSystemeALaFin) {
				try {
					// Subtrees are built without sizing; only the top call computes the size,
					// once, for the whole tree.
					RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				} catch (Exception e) {
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		}
		
		if (bCalculateSize) {
			treeTableNode.calculateSize();
		}
		
		return treeTableNode;
	}

	@Override
	public boolean allowsAsChild(IRvTreeTableComponent comp) {
		return (comp instanceof RvGroupStructureNode) || (comp instanceof RvRFItem);
	}

}
