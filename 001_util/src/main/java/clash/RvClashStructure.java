/*
 * Keeps one RvClashStructureNode per ClashDEElement and updates that list from clash events. Nodes
 * are matched to elements by identity of their source RvDEElement, so the same element is never
 * added twice. After an add, a removal or an apply-list event, every registered
 * IRvClashStructureListener receives an event holding the whole node list.
 * toTreeTableUserObjectStructure() turns the current nodes into a one-level tree for the table
 * view.
 */
package clash;

import app.de.RvDEElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rv3D.NotNull;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvClashStructure implements IRvClashListener {
    
    /**
     * Metadata kept alongside the structure; nothing in this class reads it.
     */
    private RvMetadataSet m_metadataSet = new RvMetadataSet();
    
    public RvMetadataSet getMetadataSet() {
        return m_metadataSet;
    }

    // <editor-fold defaultstate="collapsed" desc="Members">
    
    protected final List<RvClashStructureNode> m_nodes = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so changes made by a caller bypass the listener
     * notification.
     */
    public List<RvClashStructureNode> nodes() {
        return m_nodes;
    }

    
    /**
     * Registration order is notification order; addClashStructureListener keeps entries unique.
     */
    List<IRvClashStructureListener> m_listeners =  new ArrayList<>();
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Getters & Setters">
    public RvClashStructureNode getRelatedNode(@NotNull RvDEElement elem)
    {
        if (m_nodes == null) 
        { 
            return null;
        }

        for (RvClashStructureNode node : m_nodes) {
            // Reference comparison, not equals, and the first match wins; an element with no node
            // gives null.
            if (node.getSourceElement() == elem) 
            { 
                return node; 
            }
        }

        return null;
    }
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor">
    public RvClashStructure() {
    }
    
    /**
     * Delegates to load(), so construction from a list builds nodes without notifying anyone,
     * since no listener can be registered yet.
     */
    public RvClashStructure(List<ClashDEElement> clashElems) {
        this();
        load(clashElems);
    }
    //</editor-fold>

    // -------------------------------------------------------------------------
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() 
    {
        // Builds a root with a null user object and one child subtree per node, with no deeper
        // levels, so three nodes give a root with three leaf children; with no nodes the root is
        // returned childless.
        RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure();
        RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
        myDataTree.setMe(rootUserObj);
        if (!RvUtil.isNullOrEmpty(m_nodes)) 
        {
            for (RvClashStructureNode node : m_nodes) 
            {
                RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
                myDataTree.addSubTree(subTree);
                RvTreeTableUserObject obj = new RvTreeTableUserObject(node);
                subTree.setMe(obj);
            }
            return myDataTree;
        }

        return myDataTree;
    }
    // ------------------------------------------------------------------------

    // <editor-fold defaultstate="collapsed" desc="load & listeners">
    public void load(List<ClashDEElement> clashElements) {
        // Cleared first, so a null or empty argument leaves the structure empty; load never fires
        // listeners.
        m_nodes.clear();

        if (RvUtil.isNullOrEmpty(clashElements)) { return; }
        for (ClashDEElement elem : clashElements) 
        {
            m_nodes.add(new RvClashStructureNode(this, elem));
        }
    }//----------------------------------------------------------------------------

    public void addClashStructureListener(@NotNull IRvClashStructureListener listener)
    {
        // Duplicates are skipped using the listener's equals, so registering the same listener
        // twice still notifies it once.
        if (!m_listeners.contains(listener)) 
        { 
            m_listeners.add(listener);
        }
    }//----------------------------------------------------------------------------

    public void removeClashStructureListener(@NotNull IRvClashStructureListener listener)
    {
        m_listeners.remove(listener);
    }//----------------------------------------------------------------------------
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="------ MANAGE EVENTS ------">
    
    @Override
    public void clashElementModified(RvClashEvent e) {
        // Only logs; no node changes and no listeners are notified for modifications.
        Rvlog.logger.error("clashElementModified");
    }

    @Override
    public void clashElementAdded(RvClashEvent e) {
        // The return inside the lambda skips only the current element, acting as continue. An
        // event with A already present and B new adds only B's node. Listeners are fired once
        // afterwards, even when nothing was added.
        e.getClashElements().forEach(elem ->  {
            for (RvClashStructureNode node : nodes())
            {
                if (node.getSourceElement() == elem.getElement())
                {
                    return;
                }
            }
            m_nodes.add(new RvClashStructureNode(this, elem));
        });

       
        fireEventClashStructureModified();    
    }

    @Override
    public void clashElementRemoved(RvClashEvent e) {
        e.getClashElements().forEach(elem ->
        {
            // If no node matches, this stays null and remove(null) leaves the list unchanged,
            // since nodes are never null.
            RvClashStructureNode nodeToRemove = null;
            for (RvClashStructureNode node : nodes())
            {
                if (node.getSourceElement() == elem.getElement())
                {
                    nodeToRemove = node;
                    break;
                }
            }
            m_nodes.remove(nodeToRemove);
        });

        fireEventClashStructureModified();
    }


    @Override
    public void clashElementStatusChanged(RvClashEvent e) {
        // Leaves the node list alone and fires nothing; each element only registers or unregisters
        // its related containers with the manager, depending on its participation flag.
        e.getClashElements().forEach(elem ->  {
            if (elem.isbIsParticipating()) 
            {
                RvClashManager.getInstance().addRelatedContainers(elem.getElement());   
            }
            else {
                RvClashManager.getInstance().removeRelatedContainers(elem.getElement());
            }
            
        });
    }

    @Override
    public void clashElementsListToApply(RvClashEvent e) {

        // Logs, then notifies listeners with the unchanged current node list.
        Rvlog.logger.error("clashElementsListModified");
        fireEventClashStructureModified();
    }

    // -------------------------------------------------------------------------
    void fireEventClashStructureModified()
    {
        // The event holds the live m_nodes list, so listeners see later changes. A listener must
        // not add or remove listeners inside structureModified, because ArrayList.forEach then
        // throws ConcurrentModificationException.
        RvClashStructureEvent e = new RvClashStructureEvent(false).setConcernedNodes(m_nodes);
        m_listeners.forEach((listener) ->   {
            listener.structureModified(e);
        });
    }//----------------------------------------------------------------------------
    // </editor-fold>
}
