/*
 * Models one node of a tree that mirrors the group hierarchy of a DE: each node holds an optional
 * RvDEItemGroup, a parent link, a copy-on-write list of children and the RvGroupStructure that
 * owns it. Most accessors go through getItemGroup, which looks the group up in the structure by id
 * the first time it is needed; for a group-less root in a site-mode project, name and attributes
 * come from the related project instead. The recursive methods walk the children to build paths,
 * search nodes, delete subtrees, build the tree-table display and lock or unlock groups. The
 * static factories first fill a group's fields and then attach it, either through the DE's
 * processAddGroup or directly through RvGroupStructure.createGroupStructureNode. setGroup keeps id
 * and group in step, and addChild sets both sides of the parent link.
 */
package app.group;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;

import java.awt.Color;
import java.io.File;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import tuples.Matrices;

import util.HyperPath;
import util.RvDebug;
import util.RvFileChooser;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import util.orga.RvStringMap;

import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

/**
 * RvGroupStructureNode - an element of the hierarchical structure of the DE, containing information about
 * parent
 * children
 * related group
 */
public class RvGroupStructureNode implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent {
    /**
     * Mirrors the group's id once setGroup has run, and -1 marks a node with no group.
     * getItemGroup uses this value to find the group in the structure, and addRemarkableItems
     * skips nodes whose id is still -1.
     */
    private long id = -1;

    /**
     * True only when the structure exists and reports this exact instance as its root; a node with
     * no structure yields false.
     */
    public boolean isProjectRootNode(){
        return (structure != null) ? (structure.root() == this) : false;
    }

    /**
     * May be null for an unassigned node or before lazy resolution; getItemGroup fills it from the
     * structure by id on first access.
     */
    private RvDEItemGroup group = null;

    /**
     * Only the group reference is cleared and id is kept, so the next getItemGroup call looks the
     * same group up again in the structure.
     */
    public void setEmptyGroup_DUM() {
        this.group = null;
    }

    /**
     * Final and never null. Being copy-on-write, each loop below iterates over a snapshot, so
     * adding or removing children during a walk does not disturb it.
     */
    @NotNull private final List<RvGroupStructureNode> children = new CopyOnWriteArrayList<>();
    private RvGroupStructureNode parent;
    private RvGroupStructure structure;

    public RvGroupStructure structure() {
        return this.structure;
    }

    /**
     * Reads the group field as it stands, without the lazy lookup in getItemGroup, so it returns
     * null for a group that has not been resolved yet.
     */
    public List<RvDEItem> relatedItems() {
        return (this.group != null) ? this.group.items() : null;
    }

    public RvDE relatedDE() {
        return (this.structure != null) ? this.structure.getDE() : null;
    }

    /**
     * Exposed for reflective display lookup and returns the same value as type().
     */
    @Reflect
    public String contextDependentType() {
        return this.type();
    }

    @Reflect
    public String getSharedStatus() {
        // Returns an empty string rather than null when there is no group, so display cells stay
        // blank.
        RvDEItemGroup grp = this.getItemGroup();
        if(grp==null) return "";
        return grp.getSharedStatus();
    }

    /**
     * Returns NONE instead of null without a group, so callers can compare the enum directly.
     */
    public RvDEItemGroup.SharedStatus getSyncStatus() {
        RvDEItemGroup grp = this.getItemGroup();
        if(grp==null) return RvDEItemGroup.SharedStatus.NONE;
        return grp.getSharedStatusEnum();
    }

    public String isLockedStr() {
        RvDEItemGroup grp = this.getItemGroup();
        if(grp==null) return "";
        return grp.isLockedStr();
    }

    /**
     * The method name, possibly carrying a string argument, is handed to RvMethodHandler and
     * invoked on the group. Only the parentless root without a group in a site-mode project
     * forwards the call to the related project instead.
     */
    public Object getAttribute(String methodNameWithPossibleStringArgument) {
        RvDEItemGroup grp = this.getItemGroup();
        // Both conditions are required: a group-less child node, or a root outside site mode,
        // falls through to the invocation below with a null group.
        if(grp==null && this.parent==null) {
            // this is the root node
            // no group but a project, this is a site with no group assigned!
            if(RvProjectManager.getCurrent().isModeSite()) {
                RvProject project = this.structure.getRelatedProject();
                return (project != null) ? project.getAttribute(methodNameWithPossibleStringArgument) : null ;
            }
        }

        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, grp);
    }

    public Object getAttributeString(String methodNameWithPossibleStringArgument) { // returns a String Object
        // A null result becomes an empty string, so callers always get text.
        Object obj = this.getAttribute(methodNameWithPossibleStringArgument);
        return (obj==null) ? new String("") : obj.toString();
    }

    public String userName() {
        // identical to name
        return this.name();
    }

    public String type() { return (this.group != null) ? this.group.type() : "GROUP"; } // the default type for an unassigned node is GROUP

    /** path: the names of the groups from the root down to this node, separated by '/'
     */
    public String path() {
        // Example: the root group "Site", a child "A" and a grandchild "B" give "Site/A/B". A node
        // whose group cannot be resolved contributes an empty segment, as in "Site//B".
        RvDEItemGroup relatedGroup = this.getItemGroup();
        String relativePath = (relatedGroup != null) ? relatedGroup.name() : "";
        if (this.parent == null) {
            return relativePath;
        }
        return this.parent.path() + "/" + relativePath;
    }

    /**
     * Recursion stops at relativeGp, whose own name becomes the first segment, or at the tree root
     * when relativeGp is not an ancestor. Example: for B under A under Site with relativeGp = A,
     * the result is "A/B".
     */
    public String pathRelativeTo(RvGroupStructureNode relativeGp) {
        RvDEItemGroup relatedGroup = this.getItemGroup();
        String relativePath = (relatedGroup != null) ? relatedGroup.name() : "";
        if(this==relativeGp || this.parent==null) return relativePath;
        return this.parent.pathRelativeTo(relativeGp) + "/" +relativePath;
    }

    /**
     * Same stop rule as pathRelativeTo, but returns the segments as a list, such as ["A","B"].
     * Each level builds a fresh list and appends its own name after the parent's segments.
     */
    public List<String> pathRelativeTo_asList(RvGroupStructureNode relativeGp) {
        List<String> pathList = new ArrayList<>();
        RvDEItemGroup relatedGroup = this.getItemGroup();
        String relativePath = (relatedGroup != null) ? relatedGroup.name() : "";
        if(this==relativeGp || this.parent==null) {
            pathList.add(relativePath);
            return pathList;
        }
        List<String> parentPathList = this.parent.pathRelativeTo_asList(relativeGp);
        pathList.addAll(parentPathList);
        pathList.add(relativePath);
        return pathList;
    }

    /**
     * Stops just below the structure root, so the root's own name is left out: Site/A/B gives
     * "A/B", and a direct child of the root gives only its name. The root itself returns its own
     * name. The structure must be non-null, since root() is called on it.
     */
    public String pathRelativeToOperationalRoot() {
        RvDEItemGroup relatedGroup = this.getItemGroup();
        String relativePath = (relatedGroup != null) ? relatedGroup.name() : "";
        if(this.parent!=this.structure.root() && parent!=null) {
            return this.parent.pathRelativeToOperationalRoot() + "/" +relativePath;
        }
        return relativePath;
    }

    /**
     * Built from ids instead of names, for example root id 1 and child id 7 give "1/7"; a node
     * without a group contributes "-1".
     */
    public String idPath() {
        String relativeIdPath = String.valueOf((int) this.id);
        if (this.parent == null) {
            return relativeIdPath;
        }
        return this.parent.idPath() + "/" +relativeIdPath;
    }

    /** invoke
     *   Dispatches a method name to the matching accessor of this node
     */
    @Override
    public Object invoke(String name, String... params) {
        // Every case returns directly, so only names that are not listed, or the attribute cases
        // without parameters, reach the fallback below.
        switch (name) {
            case "name": return this.name();
            case "id": return this.id();
            case "type": return this.type();
            // When the caller gives no format, dates use the day.month.year hours:minutes pattern.
            case "dateCreationString": return this.dateCreationString(params.length > 0 ? params[0] : "dd.MM.yyyy HH:mm");
            case "dateLastModifiedString": return this.dateLastModifiedString(params.length>0 ? params[0] : "dd.MM.yyyy HH:mm");
            case "comments": return this.comments();
            case "userName": return this.userName();
            case "getAttribute":
            // Re-dispatches with the params array as the varargs, so params[0] becomes the new
            // name and the rest become its parameters. For example, invoke("getAttribute", "name")
            // returns name(). Without params these cases break out to the fallback.
            case "getAttributeString": if(params.length>0) return this.invoke(params);
                break;
            case "contextDependentType" : return this.contextDependentType();
            case "isLockedStr" : return this.isLockedStr();
            case "getTranslatedName": return ""; // prevents errors from useless fields
            case "getBestVisibleLocatorStatus": return ""; // prevents errors from useless fields
            case "getBestVisibleLocatorName": return ""; // prevents errors from useless fields
            case "getSharedStatus": return this.getSharedStatus();
            // Reads the group field directly and gives an empty string when no group is set.
            case "nbPoints3DHR": return (group != null) ? group.nbPoints3DHR() : "";
        }
        // Unknown names produce a visible error marker only in the development environment;
        // elsewhere they yield an empty string.
        if (RvDebug.isDevelopmentEnvironment()) {
            Rvlog.logger.warn("RvGroupStructureNode DEFAULTING! ");
            return "[[error] no " + name + " method]";
        }
        return "";
    }
    public String dateCreationString(String format) {
        RvDEItemGroup group = this.getItemGroup();
        if(group == null) return "";
        return group.dateCreationString(format);
    }
    public String dateLastModifiedString(String format) {
        RvDEItemGroup group = this.getItemGroup();
        if(group == null) return "";
        return group.dateLastModifiedString(format);
    }
    public String comments() {
        RvDEItemGroup grp = this.getItemGroup();
        if(grp != null) return grp.getComments();
        return "";
    }
    /**
     * Tries the group name first. Failing that, only the parentless node of a site-mode project
     * shows the project name, which requires a non-null structure; every other case gives "".
     */
    public String name() {
        RvDEItemGroup grp = this.getItemGroup();
        if(grp != null) return grp.name();
        if(RvProjectManager.getCurrent().isModeSite() && this.parent==null) {
            // no group but a project, this is a site with no group assigned!
            RvProject project = this.structure.getRelatedProject();
            return (project != null) ? project.getName() : "";
        }
        return "";
    }

    /**
     * Returns null without a group, while getStringMetadata below returns "" in the same case.
     */
    public Object getMetadata(String key) {
        RvDEItemGroup grp = this.getItemGroup();
        if(grp==null) return null;
        return grp.getMetadataSet().getMetadata(key);
    }

    public String getStringMetadata(String key) {
        RvDEItemGroup grp = this.getItemGroup();
        if(grp==null) return "";
        return grp.getStringMetadata(key);
    }

    /**
     * When this node has a group, the group's own recursive walk does all the work and this node's
     * children are not visited here. Only a node without a group descends through its child nodes.
     */
    public void forAllItemsRecursive(Consumer<RvDEItem> whatToDo) {
        if(whatToDo==null) return;
        if(this.group!=null) this.group.forAllItemsRecursive(whatToDo);
        else {
            if(this.children!=null) for(RvGroupStructureNode child : this.children) child.forAllItemsRecursive(whatToDo);
            else return;
        }
    }

    /**
     * Same split as forAllItemsRecursive: a grouped node delegates to its group's recursion, and
     * an ungrouped node recurses into its children.
     */
    public void forAllGroupsRecursiveIncludingMe(Consumer<RvDEItemGroup> whatToDo) {
        if(whatToDo==null) return;
        if(this.group!=null) this.group.forAllGroupsRecursiveIncludingMe(whatToDo);
        else {
            if(this.children!=null) for(RvGroupStructureNode child : this.children) child.forAllGroupsRecursiveIncludingMe(whatToDo);
            else return;
        }
    }

    /**
     * Covers direct children only, passing each child's resolved group; children whose group
     * cannot be resolved are skipped.
     */
    public void forAllChildren(Consumer<RvDEItemGroup> whatToDo) {
        if(whatToDo==null) return;
        if(this.children!=null)
            for(RvGroupStructureNode child : this.children)
                if(child.getItemGroup()!=null) whatToDo.accept(child.getItemGroup());
    }

    /**
     * Unlike the two walks above, this one visits the group, then the items of its safeItemList,
     * then recurses into every child node. whatToDo must not be null because it is not checked.
     */
    public void forAllElementsRecursiveIncludingMe(@NotNull Consumer<RvDEElement> whatToDo) {
        RvDEItemGroup group = this.getItemGroup();
        if(group != null) {
            whatToDo.accept(group);
            for(RvDEItem item : group.safeItemList()) whatToDo.accept(item);
        }
        List<RvGroupStructureNode> children = this.children();
        if(RvUtil.isNullOrEmpty(children)) return;
        for(RvGroupStructureNode subGSN : children) subGSN.forAllElementsRecursiveIncludingMe(whatToDo);
    }

    /**
     * Pre-order listing; descendants are always included. Example: called on Site with false over
     * Site→A→B, it returns ["A","A/B"].
     */
    public List<String> allGroupNodesPathRelativeToOperationalRootFlatList(boolean bIncludingMe) {
        List<String> allGroupNodesPath = new ArrayList<>();
        if(bIncludingMe) allGroupNodesPath.add(pathRelativeToOperationalRoot());
        if(this.children==null) return allGroupNodesPath;
        for (RvGroupStructureNode child : this.children) {
            allGroupNodesPath.addAll(child.allGroupNodesPathRelativeToOperationalRootFlatList(true));
        }
        return allGroupNodesPath;
    }

    /**
     * Returns a String list containing the paths of groups that allow all the given operations
     * */
    public List<String> allGroupNodesPathRelativeToOperationalRootFlatList(boolean bIncludingMe, List<Integer> compliantWithTheseCapabilities) {
        // The filter applies node by node: a parent that fails the check is left out, but its
        // children are still checked and listed.
        List<String> allGroupNodesPath = new ArrayList<>();
        if(bIncludingMe) {
            RvDEItemGroup grp = this.getItemGroup();
            if(grp!=null && grp.allowsOperations(compliantWithTheseCapabilities)) allGroupNodesPath.add(pathRelativeToOperationalRoot());
        }
        if(this.children==null) return allGroupNodesPath;
        for (RvGroupStructureNode child : this.children) {
            allGroupNodesPath.addAll(child.allGroupNodesPathRelativeToOperationalRootFlatList(true, compliantWithTheseCapabilities));
        }
        return allGroupNodesPath;
    }

    /**
     * Same walk as the List overload, with the capabilities given as an int array.
     */
    public List<String> allGroupNodesPathRelativeToOperationalRootFlatList(boolean bIncludingMe, int[] compliantWithTheseCapabilities) {
        List<String> allGroupNodesPath = new ArrayList<>();
        if(bIncludingMe) {
            RvDEItemGroup grp = this.getItemGroup();
            if(grp!=null && grp.allowsOperations(compliantWithTheseCapabilities)) allGroupNodesPath.add(pathRelativeToOperationalRoot());
        }
        if(this.children==null) return allGroupNodesPath;
        for (RvGroupStructureNode child : this.children) {
            allGroupNodesPath.addAll(child.allGroupNodesPathRelativeToOperationalRootFlatList(true, compliantWithTheseCapabilities));
        }
        return allGroupNodesPath;
    }

    public boolean isLeafNode() {
        if(this.children==null || this.children.size()==0) return true;
        return false;
    }
    public boolean isActive() {
        // Reads the group field directly, so an unresolved group counts as inactive.
        if(this.group!=null && this.group.isActive()) return true;
        return false;
    }
    public long id() {
        return this.id;
    }
    public RvGroupStructureNode parent() {
        return this.parent;
    }

    public List<RvGroupStructureNode> children() {
        return this.children;
    }

    public void setGroup(RvDEItemGroup gp) {
        // Keeps id in step with the group and registers this node on the group, so the link goes
        // both ways. Passing null resets id to -1.
        this.group = gp;
        this.id = (gp!=null) ? gp.id() : -1;
        if(this.group!=null) this.group.setGroupStructureNode(this);
    }

    public void setParent(RvGroupStructureNode node) {
        // Sets only the back link; addChild and insertChild also put the node into the parent's
        // children list.
        this.parent = node;
    }


    /**
     * Returns the group associated with this node.
     * If the group is not already associated, look into the structure for the group matching its id.
     *
     * @return RvDEItemGroup
     */
    public RvDEItemGroup getItemGroup() {
        // Once found, the group is cached in the field. While the lookup yields null, it is
        // repeated on every call.
        if(this.group==null) this.group = (this.structure != null) ? this.structure.getItemGroupById(this.id) : null;
        return this.group;
    }

    public RvDE getRelatedDE() {
        // Resolves the project through RvProjectManager, whereas relatedDE asks this node's
        // structure.
        IRvProject relatedProject = RvProjectManager.getRelatedProject(this);
        return (relatedProject != null) ? relatedProject.getDE() : null ;
    }

    public RvProject getRelatedProject() {
        return (this.structure != null) ? this.structure.getRelatedProject() : null;
    }
    /**
     * A new node has no group, id -1 and no parent until setGroup and addChild or insertChild
     * supply them.
     */
    public RvGroupStructureNode(RvGroupStructure structure) {
        this.parent = null;
        this.structure = structure;
    }

    public boolean detachChild(@Nullable RvGroupStructureNode node) {
        if(node==null) return false;
        // Removes only this list's link; the child's parent field still points here. Matching uses
        // equals, which this class does not override, so identity decides.
        return this.children.remove(node);
    }

    public void removeChild(RvGroupStructureNode node) {
        // After detaching, the child's whole subtree is cleared with both force flags set, so
        // default and system groups inside it are removed as well.
        this.detachChild(node);
        node.removeAll(true, true);
    }

    /**
     * Removals are gathered in tmp and applied after the loop. This method changes only children
     * lists of nodes; it does not call into the DE.
     */
    public void removeAll(boolean bForceDeletion, boolean bAlsoForceSystemGroupDeletion) {
        if(RvUtil.isNullOrEmpty(this.children)) return;
        List<RvGroupStructureNode> tmp = new ArrayList<>();
        for(RvGroupStructureNode child : this.children) {
            RvDEItemGroup grp = child.getItemGroup();
            // In forced mode every child is cleared recursively. A default or system child kept
            // because the second flag is false stays attached, but its own removable descendants
            // are still taken off.
            if(bForceDeletion) {
                if(bAlsoForceSystemGroupDeletion) tmp.add(child);
                else if(grp==null || (!grp.isDefaultGroup() && !grp.isSystemGroup())) tmp.add(child);

                child.removeAll(bForceDeletion, bAlsoForceSystemGroupDeletion);
            } else {
                // In unforced mode only children whose group allows operation code 3 are removed
                // together with their subtree; all other children and their subtrees are left as
                // they are.
                if(grp.allowsOperation(3)) {
                    tmp.add(child);
                    child.removeAll(bForceDeletion, bAlsoForceSystemGroupDeletion);
                }
            }
        }
        for(RvGroupStructureNode grpToRemove : tmp) this.children.remove(grpToRemove);
    }

    public void addChild(RvGroupStructureNode node) {
        // No check is made for an existing parent, so a node must be detached from its old parent
        // first or it ends up in two children lists.
        this.children.add(node);
        node.setParent(this);
    }

    public void insertChild(int index, RvGroupStructureNode node) {
        // index must lie between 0 and the current size, or the list throws
        // IndexOutOfBoundsException.
        this.children.add(index, node);
        node.setParent(this);
    }

    /**
     * Depth-first pre-order: each child is compared and then its whole subtree is searched before
     * the next sibling. This node itself is never compared.
     */
    public RvGroupStructureNode getChildById(long id) {
        if(RvUtil.isNullOrEmpty(this.children)) return null;
        for(RvGroupStructureNode child : this.children) {
            if(child.id()==id) return child;
            RvGroupStructureNode node;
            if((node = child.getChildById(id)) != null) return node;
        }
        return null;
    }

    /**
     * Same depth-first order as getChildById; it returns the first node whose resolved group is
     * the default group.
     */
    public RvGroupStructureNode getDefaultGroupChildNode() {
        if(RvUtil.isNullOrEmpty(this.children)) return null;
        for(RvGroupStructureNode child : this.children) {
            if(child.getItemGroup().isDefaultGroup()) return child;
            RvGroupStructureNode node;
            if((node = child.getDefaultGroupChildNode()) != null) return node;
        }
        return null;
    }
    
    /**
     * Same order again, testing isActive, which reads each child's group field.
     */
    public RvGroupStructureNode getActiveGroupChildNode() {
        if(RvUtil.isNullOrEmpty(this.children)) return null;
        for(RvGroupStructureNode child : this.children) {
            if(child.isActive()) return child;
            RvGroupStructureNode node;
            if((node = child.getActiveGroupChildNode()) != null) return node;
        }
        return null;
    }

    /**
     * All direct children are compared before any recursion, so a match among this node's children
     * wins over any deeper one. Deeper levels are then searched one child subtree at a time. A
     * null isSystemGroup accepts either kind of group; otherwise the flag must equal the group's
     * isSystemGroup.
     */
    public RvGroupStructureNode getFirstChildByName_BreadthFirst(String name, Boolean isSystemGroup) {
        if(children==null || name==null) return null;
        for(RvGroupStructureNode child : this.children) {
            RvDEItemGroup grp = child.getItemGroup();
            if(grp.name().equals(name)) {
                if(isSystemGroup==null) return child;
                if(isSystemGroup==grp.isSystemGroup()) return child;
            }
        }
        // children try on next level now that same level children have been tried
        for(RvGroupStructureNode child : this.children) {
            RvGroupStructureNode node;
            if((node = child.getFirstChildByName_BreadthFirst(name, isSystemGroup)) != null) return node;
        }
        return null;
    }

    /**
     * Depth-first pre-order. With null any name match is returned, with true only a system group
     * and with false only a non-system group. A name match of the wrong kind still has its subtree
     * searched.
     */
    public RvGroupStructureNode getFirstChildByName(String name, Boolean isSystemGroup) {
        if(RvUtil.isNullOrEmpty(this.children)) return null;
        for(RvGroupStructureNode child : this.children) {
            RvDEItemGroup grp = child.getItemGroup();
            if(grp.name().equals(name)) {
                if(isSystemGroup==null) return child;
                if(isSystemGroup) { if(grp.isSystemGroup()) return child; }
                else { if(!grp.isSystemGroup()) return child; }
            }
            RvGroupStructureNode node;
            if((node = child.getFirstChildByName(name, isSystemGroup)) != null) return node;
        }
        return null;
    }

    public RvGroupStructureNode getFirstChildBySystemGroupId(int systemGroupId) {
        // 0 returns null at once, so it never matches a child.
        if(systemGroupId==0) return null;
        if(RvUtil.isNullOrEmpty(this.children)) return null;
        for(RvGroupStructureNode child : this.children) {
            RvDEItemGroup grp = child.getItemGroup();
            if(grp.getSystemGroupId()==systemGroupId) return child;
            RvGroupStructureNode node;
            if((node = child.getFirstChildBySystemGroupId(systemGroupId)) != null) return node;
        }
        return null;
    }

    /**
     * Consumes one segment per level. Example: from the root, ["A","B"] finds child A and then
     * calls A.getChildByPath(["B"]). Returns null for a null or empty array.
     */
    public RvGroupStructureNode getChildByPath(String[] pathRelativeToMe, boolean bIgnoreCase, boolean bCreateIfNotExist, boolean bAddToDE, boolean bStoreInDB) {
        if(pathRelativeToMe==null || pathRelativeToMe.length==0) return null;
        String[] pathRelativeToChild = null;
        if(pathRelativeToMe.length>1) {
            pathRelativeToChild = new String[pathRelativeToMe.length-1];
            for(int i=0 ; i<pathRelativeToChild.length ; i++) pathRelativeToChild[i] = pathRelativeToMe[i+1];
        }
        String childName = pathRelativeToMe[0];
        RvGroupStructureNode childFound = null;
        // For the last segment the first matching child is returned immediately. For an
        // intermediate segment the loop runs to the end, so the last match is the one descended
        // into.
        for(RvGroupStructureNode child : this.children) {
            if(RvUtil.stringEqual(childName, child.name(), bIgnoreCase)) {
                childFound = child;
                if(pathRelativeToChild==null) return childFound;
                // otherwise keep scanning; the last match is kept
            }
        }
        if(!bCreateIfNotExist && childFound==null) return null;
        // A missing segment is created under this node with a null date, so both of its dates
        // become the current time, and the walk continues into the new node.
        if(childFound==null) childFound = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), childName, this, bAddToDE, bStoreInDB, null);
        if(pathRelativeToMe.length==1) return childFound;
        return childFound.getChildByPath(pathRelativeToChild, bIgnoreCase, bCreateIfNotExist, bAddToDE, bStoreInDB);
    }

    /**
     * Strict ancestor test: only the chain of parents is checked, so a node does not belong to
     * itself.
     */
    public boolean belongsTo(RvGroupStructureNode node) {
        if(node==null) return false;
        RvGroupStructureNode tmp = this.parent;
        while(tmp!=null) {
            if(tmp==node) return true;
            tmp = tmp.parent();
        }
        return false;
    }

    @Override
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
        List<RvGroupStructureNode> childrenAvecGroupesSystemeALaFin;
        RvDE relatedDE = this.structure.getDE();
        RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
        RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(this);
        treeTableNode.setMe(rootUserObj);
        RvProject relatedProject = relatedDE.getRelatedProject();
        if (!relatedProject.isLoaded()) {
            // project not loaded: only the project root node is shown
            if(this.isProjectRootNode())
            {
                if(bCalculateSize) treeTableNode.calculateSize();
                return treeTableNode;
            }
            return null;
        }
        RvDEItemGroup grp = this.getItemGroup();
        if((grp==null) || grp.isLoaded()) {
            if(children != null) {
                boolean bIsAssembly = grp != null && grp.isAssembly();
                List<RvDEItemGroup> assembleRemarkableChildren = (grp != null) ? grp.getAssemblyRemarkableChildren() : null;
                childrenAvecGroupesSystemeALaFin = new ArrayList<>();
                for(RvGroupStructureNode child : this.children) {
                    RvDEItemGroup childGroup = child.getItemGroup();
                    // For an assembly group only the children listed as remarkable are kept; a
                    // null list drops them all.
                    if(bIsAssembly && (assembleRemarkableChildren == null || !assembleRemarkableChildren.contains(childGroup))) continue;
                    childrenAvecGroupesSystemeALaFin.add(child);
                }
                // Non-system groups come first, then ordering is by absolute id. Example:
                // non-system -3 and 5 and system 2 sort as -3, 5, 2.
                childrenAvecGroupesSystemeALaFin.sort((Object aNode, Object bNode) -> {
                    RvDEItemGroup a = ((RvGroupStructureNode) aNode).group, b = ((RvGroupStructureNode) bNode).group;
                    if (a.isSystemGroup() != b.isSystemGroup()) {
                        // system groups should bottom
                        return (a.isSystemGroup()) ? 1 : -1;
                    }
                    return Long.compare(Math.abs(a.id()), Math.abs(b.id()));
                });
            } else childrenAvecGroupesSystemeALaFin = null;

            addRemarkableItems(grp, treeTableNode);
        } else childrenAvecGroupesSystemeALaFin = null;

        if(!RvUtil.isNullOrEmpty(childrenAvecGroupesSystemeALaFin))
            for(RvGroupStructureNode child : childrenAvecGroupesSystemeALaFin) {
                // A failing child is logged and skipped, so the remaining siblings are still
                // added.
                try {
                    RvTreeTableUserObjectStructure subTree;
                    treeTableNode.addSubTree(subTree = child.toTreeTableUserObjectStructure(false));
                } catch (Exception e) {
                    Rvlog.logger.error("error in toTreeTableUserObjectStructure");
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            }
        if(bCalculateSize) treeTableNode.calculateSize();
        return treeTableNode;
    }

    private void addRemarkableItems(RvDEItemGroup grp, RvTreeTableUserObjectStructure treeTableNode) {
        List<RvDEItem> vItemsRemarkable;
        // Nothing is added when there is no group or the id is still -1. Assemblies contribute
        // only their remarkable items, other groups all their items.
        if(grp==null || this.id==-1) return;
        vItemsRemarkable = grp.isAssembly() ? grp.getAssemblyRemarkableItems() : grp.items();

        for(RvDEItem item : vItemsRemarkable)
        {
            try {
                RvTreeTableUserObjectStructure subTree;
                treeTableNode.addSubTree(subTree = item.toTreeTableUserObjectStructure(false));
            } catch (Exception e) {
                Rvlog.logger.error("error in toTreeTableUserObjectStructure");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        // The handler method is looked up by name on the context menu manager and called with the
        // event. No app state, no matching method, or an exception from the call all give an empty
        // list.
        RvAppState appState = RvAppState.getCurrent();
        if(appState==null) return Collections.emptyList();
        RvContextualMenuManager contextualMenuManager = appState.contextualMenuManager();
        RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvGroupStructureNode", contextualMenuManager);
        if(mh.getMethod(contextualMenuManager, e) != null)
            try {
                return (List<IRvMenuItem>) mh.invokeMethodWithParameter(e);
            } catch (Exception ex) {
                Rvlog.logger.error("error in getContextualMenuItems");
                Rvlog.logger.error(Rvlog.toString(ex));
                return Collections.emptyList();
            }
        return Collections.emptyList();
    }

    public void exportOBJ(Matrices.Mat4f mtxDelta) {
        final RvFileChooser fileChooser = new RvFileChooser();
        fileChooser.setDialogTitle("Spécifier un fichier");
        int userSelection = fileChooser.showSaveDialog(null);
        if (userSelection == JFileChooser.APPROVE_OPTION) {
            String fn = fileChooser.getSelectedFile().getAbsolutePath();
            // The check is case-sensitive for only these two spellings, so "a.Obj" becomes
            // "a.Obj.obj".
            if(!fn.endsWith(".OBJ") && !fn.endsWith(".obj")) fn += ".obj";
            File fileToSave = new File(fn);
            try {
                RvWriterOBJ writer = new RvWriterOBJ(fileToSave);
                // Each item reached by forAllItemsRecursive writes its geometry to the same
                // writer, which is closed once all items are written; any exception is logged.
                this.forAllItemsRecursive((RvDEItem item) -> {
                    item.write3D(writer, null);
                });
                writer.close();
            } catch (Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }

        }
    }

    public boolean checkIfShouldBeDisplayed(RvPanel panel) {
        if(panel==null) return false;
        // The structure root is always displayed. Any other node is displayed when at least one of
        // its own items, read from the group field, or any descendant node passes the panel's
        // test.
        if(this == this.structure.root()) return true;
        List<RvDEItem> relatedItems = (this.group != null) ? this.group.items() : null;
        if(relatedItems != null) for(RvDEItem item : relatedItems) if(item.checkIfShouldBeDisplayed(panel)) return true; // returns true if at least one item passes the test so as not to prevent item filtering!
        if(this.children != null) for(RvGroupStructureNode gsnode : this.children) if(gsnode.checkIfShouldBeDisplayed(panel)) return true;
        return false; // this group has no relevant item for testing
    }

    /**
     * Does nothing without a group or when the group is already locked.
     */
    public void lock() {
        RvDEItemGroup grp = this.getItemGroup();
        if(grp == null || grp.isLocked()) return;
        RvDE myDE = this.relatedDE();
        RvDEItemGroup activeGroup = (myDE != null) ? myDE.getActiveGroup(true) : null;

        // The change is needed when the group itself or any descendant node is active. The default
        // group is then made active and the locked group selected, so the active group moves out
        // of the subtree being locked.
        boolean bMustChangeActiveGroup = false;
        if(grp == activeGroup) bMustChangeActiveGroup = true;
        else {
            RvGroupStructureNode activeGrpNodeChild = this.getActiveGroupChildNode();
            if(activeGrpNodeChild != null) bMustChangeActiveGroup = true;
        }
        if(bMustChangeActiveGroup && myDE != null) {
            myDE.setItemGroupActive(myDE.getDefaultGroup(), false);
            RvSelectionManager.getCurrent().selectElement(grp);
        }

        grp.setLocked(true, true);
        // REMARQUE : FORCE LA MAJ DE LA SELECTION COURANTE (IE. LE GROUPE)
        // IL SE PEUT QUE CELUI-CI ETANT VERROUILLE SOIT DESELECTIONNE
        RvSelectionManager.getCurrent().flagForRecreate();
        // Listeners are told the group changed only after the lock and the selection flag are set.
        grp.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, true);
    }
    public void unlock() {
        RvDEItemGroup grp = this.getItemGroup();
        // Mirrors lock without touching the active group: it is a no-op unless a locked group
        // exists.
        if(grp == null) return;
        if(!grp.isLocked()) return;
        grp.setLocked(false, true);
        RvSelectionManager.getCurrent().flagForRecreate();
        grp.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, true);
    }
    /**
     * The text is threaded through the recursion: each child receives the accumulated string as
     * its prefix and returns it extended. Each group adds one line, and depth grows by one per
     * level. A null prefix starts from "".
     */
    public String parseStructure(String prefix, int depth) {
        String resultStr = (prefix==null) ? "" : prefix;
        RvDEItemGroup g = this.getItemGroup();
        if(g!=null) resultStr += "\n" + g.getMyDescriptionInShort(depth);
        if(this.children() != null) for(RvGroupStructureNode child : this.children()) resultStr = child.parseStructure(resultStr, depth+1);
        return resultStr;
    }
    public void appendDescription(List<String> lines, boolean bWithItems, int indent) {
        String indentStr = "";
        // Each level is indented 3 more spaces, and items sit 3 spaces deeper than their group.
        // Example: root "Site" at 0, its item "   item : X", child "   A".
        int indentStep = 3;
        for(int i=0 ; i<indent ; i++) indentStr += " ";
        if(this.group==null) lines.add(indentStr + "[UNASSIGNED]");
        else lines.add(indentStr + this.group.name() + ( this.group.isSystemGroup()?" (system)":"")  + ( this.group.isLocked() ? " (locked)" : ""));
        for(int i=0 ; i<indentStep ; i++) indentStr += " "; // lambda effect only final / effectively final
        final String indentStrFinal = indentStr;// lambda expr...
        // Lists only the group's own items and reads the group field, so an unresolved group shows
        // as [UNASSIGNED] with no items.
        if(bWithItems && this.group != null) this.group.forAllItems(item -> lines.add(indentStrFinal + "item : " + item.name()));
        if(RvUtil.isNullOrEmpty(this.children)) return;
        for(RvGroupStructureNode node : children) node.appendDescription(lines, bWithItems, indent+indentStep);
    }

    public static RvGroupStructureNode createGroup(RvAppState appState, String name, RvGroupStructureNode nodeStructParent, boolean bAddToDE, boolean bStoreInDB, Date dateCreation) {
        // Both dates receive the given date; a null date becomes the current time inside
        // createOrUpdateGroup.
        return createOrUpdateGroup(null, appState, name, null, null, nodeStructParent, bAddToDE, bStoreInDB, null, null, dateCreation, dateCreation, null);
    }

    public static RvGroupStructureNode createOrUpdateGroup(RvDEItemGroup existingGroup, RvAppState appState, String name, RvStringMap dataSet, Color col, RvGroupStructureNode nodeStructParent, boolean bAddToDE, boolean bStoreInDB, String comments, HyperPath hyperPath, Date dateCreation, Date dateModified, String additionalMetadataAsString) {
        RvGroupStructureNode gsNode;
        // A null existingGroup creates a new group. The name is always set; the other fields
        // change only when given, except the dates, which default to now.
        RvDEItemGroup thisGroup = (existingGroup!=null) ? existingGroup : new RvDEItemGroup(appState);
        thisGroup.setName(name, false);
        if(dataSet != null) thisGroup.putAll(dataSet);
        if(col != null) thisGroup.setColor_DUM(col);
        thisGroup.setDateCreation((dateCreation==null)?RvUtilDate.getCurDateTime():dateCreation);
        thisGroup.setDateLastModified_DUM((dateModified==null)?RvUtilDate.getCurDateTime():dateModified);
        if(comments != null) thisGroup.setComments(comments, false);
        if(hyperPath != null) thisGroup.setHyperlink(hyperPath, false);

        // The metadata string is passed on even when it is null.
        thisGroup.getMetadataSet().addFromString(additionalMetadataAsString);

        // For a new group this value is replaced below, so it is the result only for an existing
        // group.
        gsNode = thisGroup.getGroupStructureNode();

        IRvProject project = RvProjectManager.getRelatedProject(nodeStructParent);

        if(existingGroup==null) {
            // All fields are filled before this step, so processAddGroup and any database store
            // see the complete group. Without a DE, the group is attached under the parent's group
            // and its node is created directly.
            if(bAddToDE && project != null && project.getDE() != null) gsNode = project.getDE().processAddGroup(thisGroup, nodeStructParent, bStoreInDB);
            else {
                if(nodeStructParent != null && nodeStructParent.getItemGroup() != null) nodeStructParent.getItemGroup().addChild(thisGroup);
                gsNode = RvGroupStructure.createGroupStructureNode(thisGroup, nodeStructParent, (nodeStructParent!=null)?nodeStructParent.structure():null);
            }
        }
        else {
            // An existing group is updated in the database only when requested and a DE exists;
            // its node is not re-attached.
            if(bStoreInDB && project != null && project.getDE()!= null) project.getDE().updateGroupInDatabase(thisGroup);
        }
        return gsNode;
    }

    public static RvGroupStructureNode createOrUpdateGroup(RvDEItemGroup existingGroup, @NotNull RvConfigurationManager groupInfo, RvAppState appState, String imposedName, RvStringMap dataSet, Color col, RvGroupStructureNode nodeStructParent, boolean bAddToDE, boolean bStoreInDB) {
        // COLOR from the configuration overrides col, and col is used only when COLOR is absent.
        Color colToApply = (groupInfo!=null) ? (Color)groupInfo.getConfigurationItem("COLOR") : null;
        if(colToApply == null) colToApply = col;
        String comments = (groupInfo!=null) ? (String)groupInfo.getConfigurationItem("COMMENTS") : null;
        // A HyperPath is built whenever groupInfo exists, even without a HYPERLINK entry, so
        // setHyperlink is then always called.
        HyperPath hyperPath = (groupInfo!=null) ? new HyperPath(groupInfo.getString("HYPERLINK", null), URI.class) : null;
        Date dateCreation = new Date();
        Date dateModified = new Date();
        // A value that is not a Timestamp makes the cast fail; this is logged at debug level and
        // leaves the current time.
        try {
            Timestamp timestamp = (groupInfo!=null) ? (Timestamp)groupInfo.getConfigurationItem("DATECREATIONTS") : null;
            if(timestamp != null) {
                long milliseconds = timestamp.getTime();
                dateCreation = new Date(milliseconds);
            }
        } catch(Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
        try {
            Timestamp timestamp = (groupInfo!=null) ? (Timestamp)groupInfo.getConfigurationItem("DATELASTMODIFIEDTS") : null;
            if(timestamp != null) {
                long milliseconds = timestamp.getTime();
                dateModified = new Date(milliseconds);
            }
        } catch(Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}

        String additionalMetadataAsString = (groupInfo!=null) ? (String)groupInfo.getConfigurationItem("METADATA") : null;

        String name = (groupInfo!=null) ? (String)groupInfo.getConfigurationItem("NAME") : "";
        // imposedName overrides NAME; without groupInfo and without imposedName the name is "".
        String nameToApply = (imposedName!=null) ? imposedName : name;

        RvGroupStructureNode gsNode = createOrUpdateGroup(existingGroup, appState, nameToApply, dataSet, colToApply, nodeStructParent, bAddToDE, bStoreInDB, comments, hyperPath, dateCreation, dateModified, additionalMetadataAsString);

        return gsNode;
    }

    public static RvGroupStructureNode createGroupStructure(RvGroupStructureNode nodeStructParent, boolean bAddToDE, boolean bStoreInDB, IRvProject project, RvDEItemGroup thisGroup) {
        // Same attach logic as the new-group branch of createOrUpdateGroup, for a group already
        // built by the caller; no fields are set here.
        if(bAddToDE && project != null && project.getDE() != null) return project.getDE().processAddGroup(thisGroup, nodeStructParent, bStoreInDB);
            else {
                if(nodeStructParent != null && nodeStructParent.getItemGroup() != null) nodeStructParent.getItemGroup().addChild(thisGroup);
                return RvGroupStructure.createGroupStructureNode(thisGroup, nodeStructParent, (nodeStructParent!=null) ? nodeStructParent.structure() : null);
            }
    }

    public static RvGroupStructureNode createOrUpdateGroupStructure(RvGroupStructureNode nodeStructParent, boolean bAddToDE, boolean bStoreInDB, IRvProject project, RvDEItemGroup thisGroup, RvGroupStructureNode existingNode) {
        // Attaches the same way as createGroupStructure: through processAddGroup when a DE is
        // available, otherwise directly under the parent's group.
        if(bAddToDE && project != null && project.getDE() != null) return project.getDE().processAddGroup(thisGroup, nodeStructParent, bStoreInDB);
        else {
            if(nodeStructParent != null && nodeStructParent.getItemGroup() != null) nodeStructParent.getItemGroup().addChild(thisGroup);
            return RvGroupStructure.createGroupStructureNode(thisGroup, nodeStructParent, (nodeStructParent!=null) ? nodeStructParent.structure() : null);
        }
    }

    @Override
    public boolean allowsMove() {
        // Requires a resolved group that allows operation code 1. Moving is refused when both the
        // group and its parent group report an assembly root.
        RvDEItemGroup myGroup = this.getItemGroup();
        if(myGroup == null) return false;

        if(!myGroup.allowsOperation(1)) return false;

        boolean belongsToAnAssembly = myGroup.getAssemblyRoot() != null;
        boolean hasAnAssemblyAncestor = myGroup.getParent() != null && myGroup.getParent().getAssemblyRoot() != null;
        if(belongsToAnAssembly && hasAnAssemblyAncestor) // we must prohibit moving every piece of this assembly "by planes"
            return false;

        return true;
    }

    @Override
    public boolean allowsAsChild(IRvTreeTableComponent comp) {
        // Only group nodes and items are accepted, and nothing may be added under a group that
        // belongs to an assembly. Group nodes need operation code 4 and items need operation code
        // 8.
        if(!(comp instanceof RvGroupStructureNode) && !(comp instanceof RvDEItem)) return false;
        RvDEItemGroup myGroup = this.getItemGroup();
        if(myGroup == null) return false;

        boolean belongsToAnAssembly = myGroup.getAssemblyRoot() != null;
        if(belongsToAnAssembly) return false; // we must prohibit moving every piece of this assembly "by planes"
        if(comp instanceof RvGroupStructureNode) { // here : nodes are either Groups node(s) or 'items'
            if(!myGroup.allowsOperation(4)) return false;
        }
        if(comp instanceof RvDEItem)  {
            if(!myGroup.allowsOperation(8)) return false;

        }

        return true;
    }

    public void setDrawnOnView(@NotNull RvDEElement.ElementProperty eProp, boolean val, boolean bFireEvent) {
        // Applies to the direct child groups only, not to this node's own group or to deeper
        // levels.
        this.forAllChildren((RvDEItemGroup group) -> { group.setDrawnOnView(eProp, val, bFireEvent); });
    }
}
