/*
 * Wraps one FerraillageElement as a node in a tree owned by a FerraillageStructure, and exposes it
 * to tree-table display, filtering and context menus. Attribute lookups, invocations, names and
 * menu items are forwarded to the wrapped element, with fallbacks when none is set. Adding,
 * inserting, detaching and removing children keep the owning structure's node registry in step
 * through registerNode and unregisterNode. Paths are built by walking parent links upward and
 * joining element names with slashes.
 */
package gallerix.epr2;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

public class FerraillageStructureNode implements
	IRvFilterable,
	IRvTableDisplayable,
	IRvMenuProvider,
	IRvTreeTableComponent
{
        //--------------------------------------------------------------------//
	private FerraillageElement ferElem = null;
	/**
	 * Owning structure; add, insert, detach and remove call its registry, and isRootNode and
	 * pathRelativeToOperationalRoot compare against its root, so those calls need it non-null.
	 */
	private FerraillageStructure structure;
        //--------------------------------------------------------------------//
	public boolean isRootNode() {return structure != null ? structure.root()==this : false;}
        //--------------------------------------------------------------------//
	private FerraillageStructureNode parent;
	/**
	 * Copy-on-write list: each loop over children reads a snapshot, so removeAll can clear the
	 * list after iterating, and changes made during a loop do not disturb it.
	 */
	@NotNull private final List<FerraillageStructureNode> children = new CopyOnWriteArrayList<>(); 

        //--------------------------------------------------------------------//
	
	public FerraillageStructure structure(){return this.structure;}

        //--------------------------------------------------------------------//
	
	@Reflect public String contextDependentType(){ return type();}
	
	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
            // The argument is a method name, possibly with a string argument, handed to
            // RvMethodHandler and resolved against the wrapped element.
            return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, ferElem);
	}
        //--------------------------------------------------------------------//
	public Object getAttributeString(String methodNameWithPossibleStringArgument)
	{
            Object obj = getAttribute(methodNameWithPossibleStringArgument);
            // A null result becomes an empty string so callers get text either way.
            if (obj==null) return (new String(""));
            return obj.toString();
	}
        //--------------------------------------------------------------------//
	public String userName(){return name();}
        //--------------------------------------------------------------------//
        public String type(){return ferElem != null ? ferElem.type() : "UNKNOWN"; }
        //--------------------------------------------------------------------//
        public String path(){
            // Recurses to the top-most ancestor first, so names read from the top down: a root
            // named R with child A and grandchild B gives R/A/B for B; a top node with no element
            // contributes an empty name, which yields a leading slash.
            String relativePath = "";
            if (ferElem != null) relativePath = ferElem.name();
            if (parent == null) return relativePath;
            return parent.path() + "/" + relativePath;
        }
        //--------------------------------------------------------------------//
	private String pathRelativeTo(FerraillageStructureNode relativeGp)
	{
            String relativePath = ferElem != null ? ferElem.name() : "";
            // Recursion stops at relativeGp, whose own name is included, or at the top node when
            // relativeGp is not an ancestor.
            if (this != relativeGp && parent != null) return parent.pathRelativeTo(relativeGp) + "/" + relativePath;
            return relativePath;
	}
        //--------------------------------------------------------------------//
	private List<String> pathRelativeTo_asList(FerraillageStructureNode relativeGp)
	{
            List<String> pathList = new ArrayList<>();

            String relativePath = ferElem!=null ? ferElem.name() : "";
            if (this!=relativeGp && parent!=null)
            {
                    // Same walk as pathRelativeTo, but names are collected into a list, top-most
                    // first, instead of being joined.
                    List<String> parentPathList = parent.pathRelativeTo_asList(relativeGp);
                    pathList.addAll(parentPathList);
                    pathList.add(relativePath);
                    return pathList;
            }
            pathList.add(relativePath);
            return pathList;
	}
        //--------------------------------------------------------------------//
	private String pathRelativeToOperationalRoot()
	{
            String relativePath = ferElem!=null ? ferElem.name() : "";
            // Stops once the parent is the structure's root, so the root's name never appears: for
            // root R, child A and grandchild B, calling on B gives A/B.
            if (parent != structure.root() && parent != null) return parent.pathRelativeToOperationalRoot() + "/" + relativePath;
            return relativePath;
	}

        @Override public Object invoke(String name, String... params)                {return ferElem != null ? ferElem.invoke(name, params) : null;}
	@Override public Object invoke(String params, boolean bAllowsNullResult) {return ferElem != null ? ferElem.invoke(params, bAllowsNullResult) : null;}

	public String name(){return ferElem!=null ? ferElem.name() : "";}

	/**
	 * A node with no children counts as a leaf.
	 */
	public boolean isLeafNode(){if (children != null && children.size() > 0) return false; return true;}

	public FerraillageStructureNode parent() {return parent;}
	public void setElement(FerraillageElement elem) { ferElem = elem;}

	public void setParent(FerraillageStructureNode node){this.parent = node;}

        //--------------------------------------------------------------------//
        public FerraillageElement getFerraillageElement(){return ferElem;}
        //--------------------------------------------------------------------//
	
	public FerraillageStructureNode(FerraillageStructure structure)
	{
		parent = null;
		this.structure = structure;
	}
        //--------------------------------------------------------------------//
	public FerraillageStructureNode(FerraillageStructure structure, FerraillageElement ferElem)
	{
		this(structure);
		this.ferElem = ferElem;
	}

        //--------------------------------------------------------------------//
	public boolean detachChild(@Nullable FerraillageStructureNode node)
	{
		if (node == null) return false;
		if (children.contains(node))
		{
			// Only the detached node itself is unregistered here; its descendants stay registered
			// unless removeChild or removeAll follows.
			structure.unregisterNode(node);
			return children.remove(node);
		}
		return false;
	}
        //--------------------------------------------------------------------//
        public void removeChild(FerraillageStructureNode node)
	{
            // Detaches first so the node leaves this list and is unregistered, then removeAll
            // unregisters each of its descendants.
            detachChild(node);
            node.removeAll();
	}
        //--------------------------------------------------------------------//
        public void removeAll()
	{
		if (RvUtil.isNullOrEmpty(children)) return;

		// Depth-first: each child's subtree is unregistered before the child itself.
		for(FerraillageStructureNode child : children)
		{
			child.removeAll();
			structure.unregisterNode(child);
		}
		children.clear();
	}
        //--------------------------------------------------------------------//
        public void addChild(FerraillageStructureNode node)
	{
            children.add(node);
            // The back-link is set before registering, so the structure sees a node already
            // attached.
            node.setParent(this);
            structure.registerNode(node);
	}
        //--------------------------------------------------------------------//
        public void insertChild(int index, FerraillageStructureNode node)
	{
		// The index follows List.add rules, so it must lie between 0 and the current child count.
		children.add(index,node);
                node.setParent(this);
		structure.registerNode(node);
	}

        //--------------------------------------------------------------------//
        
        //path relative to me
	public FerraillageStructureNode getChildByPath(String [] pathRelativeToMe, boolean bIgnoreCase)
	{
		// Each call consumes the first name and recurses on the rest: for {A, B} it finds child A
		// and asks it for {B}; a null or empty path returns null.
		if (pathRelativeToMe == null || pathRelativeToMe.length == 0) return null;
		String [] pathRelativeToChild = null;
		if (pathRelativeToMe.length > 1)
		{
			pathRelativeToChild = new String[pathRelativeToMe.length-1];
			for(int i=0;i<pathRelativeToChild.length;i++) pathRelativeToChild[i] = pathRelativeToMe[i+1];
		}
		String childName = pathRelativeToMe[0];
		FerraillageStructureNode childFound = null;
		for(FerraillageStructureNode child : children)
		{
			// With a single remaining name the first match wins; with more names the loop runs on,
			// so the last matching child is the one descended into.
			if (RvUtil.stringEqual(childName, child.name(), bIgnoreCase))
			{
				childFound = child;
				if (pathRelativeToChild==null) break;
			}
		}
		if (childFound==null) return null;
		if (pathRelativeToMe.length == 1) return childFound;
		return childFound.getChildByPath(pathRelativeToChild,bIgnoreCase);
	}

        //--------------------------------------------------------------------//
	
	public boolean belongsTo(FerraillageStructureNode node)
	{
	 	if (node == null) return false;
		// Starts at the parent, so a node does not count as belonging to itself.
		FerraillageStructureNode ancestor = parent;
		while(ancestor!=null)
		{
			if (ancestor == node) return true;
			ancestor = ancestor.parent();
		}
		return false;
	}
        
        //--------------------------------------------------------------------//
        
        @Override
        public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
        {
            RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
            RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(this);
            treeTableNode.setMe(rootUserObj);

            if (!RvUtil.isNullOrEmpty(children)) {

                for (FerraillageStructureNode child : children) {
                    try {
                        // Children are built without size calculation so it runs once, on the
                        // top-level call.
                        RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
                        treeTableNode.addSubTree(subTree);
                    } catch (Exception e) {
                        // A failing child is logged and left out; its siblings are still added.
                        Rvlog.logger.error("error in toTreeTableUserObjectStructure");
                        Rvlog.logger.error(Rvlog.toString(e));
                    }
                }
            }
            if (bCalculateSize) treeTableNode.calculateSize();
		return treeTableNode;
        }
        //--------------------------------------------------------------------//
        @Override public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
        {
            Collection<IRvMenuItem> menuItems = ferElem != null ? ferElem.getContextualMenuItems(e) : null;
            // No element or no items yields an immutable empty list; otherwise the items are
            // copied into a new list.
            if (RvUtil.isNullOrEmpty(menuItems)) return Collections.emptyList();
            return new ArrayList<>(menuItems);
        }
        //--------------------------------------------------------------------//
        @Override public boolean allowsMove()
        {
            return false;
        }
        //--------------------------------------------------------------------//
        //if comp can become the new parent of this
        @Override public boolean allowsAsChild(IRvTreeTableComponent comp)
        {
		// Any structure node is accepted, provided this node wraps an element.
		if (!(comp instanceof FerraillageStructureNode)) return false;
                if (ferElem == null) return false;
                return true;
        }

}
