/*
 * Keeps a filtered list of element items taken from a DE's group structure, sorted by absolute id,
 * and relays changes on them to registered listeners. load rebuilds the node list and the parallel
 * flat item list, keeping items that pass the predicate and are not in the recycle bin. Item
 * events for tracked items become elementGCModified or elementGCRemoved notifications, with the
 * item stored under "ITEM" in a configuration manager. Group structure events reload everything
 * from the matching DE and then call structureModified with a null event.
 * toTreeTableUserObjectStructure exposes the nodes as a tree for display.
 */
package orys.view.platines;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEEvent;
import app.de.RvDEListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.event.EventListenerList;

import orys.object.RvElementGCItem;
import orys.orga.RvDUS;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

public class RvElementGCStructure implements RvDEItemListener, RvDEListener, RvGroupStructureListener
{
	/**
	 * Filter used by load and by GROUP_ADDED handling; when null, load keeps no items and an added
	 * group never triggers a reload.
	 */
	private Predicate<RvElementGCItem> m_predicate;
	private RvElementGCBrowser m_browser;
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	
	public RvMetadataSet getMetadataSet() { return m_metadataSet; }
	
	
	/**
	 * Null until the first load; each load then replaces it with a new list sorted by absolute
	 * item id.
	 */
	protected List<RvElementGCStructureNode> m_nodes = null;
    public List<RvElementGCStructureNode> nodes() { return this.m_nodes; } 
	
	protected RvAppState appState;
	public RvAppState appState() { return this.appState; }
	
	private RvElementGCFrame masterFrame = null;
	public RvElementGCFrame masterFrame() { return this.masterFrame; }
	

	/**
	 * Holds the same items as m_nodes, but in load order rather than sorted order; onEventItem
	 * uses it to decide whether an item is tracked.
	 */
	protected List<RvElementGCItem> m_itemsFlatList = new ArrayList<RvElementGCItem>();
	public List<RvElementGCItem> getItemsFlatList() { return this.m_itemsFlatList; }
	
	 // =============================	
    // LISTENERS MANAGEMENT
    // =============================      
    private final EventListenerList m_listeners = new EventListenerList();
    
    public void addListener(RvElementGCStructureListener listener) {
    	m_listeners.add(RvElementGCStructureListener.class, listener);
    }
    
    public void removeListener(RvElementGCStructureListener listener) {
    	m_listeners.remove(RvElementGCStructureListener.class, listener);
    }
    
    /**
     * EventListenerList returns a fresh array, so listeners added or removed during a notification
     * loop do not change that loop.
     */
    public RvElementGCStructureListener[] getListeners()
    {
    	return this.m_listeners.getListeners(RvElementGCStructureListener.class);
    }
	
	public RvElementGCStructure(RvAppState appState, RvElementGCFrame masterFrame, Predicate<RvElementGCItem> predicate) 
	{
		this.appState = appState;
		this.masterFrame= masterFrame;
		
		m_predicate = predicate;
		
	}
	
	public void forAllItems(Consumer<RvElementGCItem> whatToDo)
	{
		// Does nothing before a load has found items, or when no action is given.
		if(RvUtil.isNullOrEmpty(this.m_itemsFlatList) || whatToDo == null) 
				return;
		
		for(RvElementGCItem elem : this.m_itemsFlatList)
		{
			whatToDo.accept(elem);
		}
	}
	
	
	/**
	 * Builds a two-level tree: a root with a null user object and one direct child per node, in
	 * node order; before any load only the root is returned.
	 */
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure(); // empty user object to init root node object
		RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
		myDataTree.setMe(rootUserObj); // root node object $$ MUST be NULL $$
		
		if(m_nodes != null)
		{
			
			for(RvElementGCStructureNode node : m_nodes)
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
	
	
	// START ========================================
	// update nodes list
	
	public void load(RvDE de)
	{
		// Both lists are reset before the null check, so load(null) leaves an empty but non-null
		// node list.
		if(m_nodes != null) m_nodes.clear(); 
		this.m_itemsFlatList.clear();
		m_nodes = new ArrayList<RvElementGCStructureNode>();
		
		if(de == null) return;
		
		de.getGroupStructure().forAllItems(item -> 
		{
			if(item instanceof RvElementGCItem elem)
			{
				if(m_predicate != null) 
				{
					try 
					{
						 // Recycled items are dropped even when the predicate accepts them; an
						 // exception from the predicate is logged and skips only that item.
						 if(m_predicate.test(elem) && !elem.isInRecycleBin())
						 {
							RvElementGCStructureNode elGCNode = new RvElementGCStructureNode(this, elem);		
							m_nodes.add(elGCNode);
							this.m_itemsFlatList.add(elem); // ALWAYS update this list in parallel of nodes
						}
					} 
					catch(Exception e) 
					{
						Rvlog.logger.error("error in load");
						Rvlog.logger.error(Rvlog.toString(e));
					}
				 }
			}
		});
		
		m_nodes.sort((aNode, bNode) -> 
						{
							RvElementGCItem a = aNode.item();
							RvElementGCItem b = bNode.item();
							
							// Comparing absolute values means ids -5 and 3 end up ordered as 3
							// then -5.
							return Long.compare(Math.abs(a.id()), Math.abs(b.id()));
						});
		
		// reset couples
		RvDUS.setMapCouplesElemsIsDirty();
		
	}
	
	/**
	 * The event is created only when at least one listener is registered, and that single instance
	 * is passed to every listener.
	 */
	public void acknowledgeElementGCModified(RvElementGCItem el)
	{
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("ITEM", el);
		
	    RvElementGCStructureEvent event = null;
	    for (RvElementGCStructureListener listener : getListeners()) 
	    {
	    	if(event == null)
	    		event = new RvElementGCStructureEvent(mgr);
	    	listener.elementGCModified(event);
	    }
		

	}

	// ==============================================
	// DEItemListener interface
	// ============================================
	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		switch(e.type())
		{
			case DRAWN_ON_TOP_VIEW_MODIFIED:
			case DRAWN_ON_POV_MODIFIED:		
			case IS_PICKING_CONTRIBUTOR_MODIFIED:
			case SRC_LOCATOR_NAME_MODIFIED:
			case SITE_STRUCTURE_NODE_PATH_MODIFIED:
			case CREATOR_ID_MODIFIED:
			case DATE_LAST_MODIFIED:
			case NAME_MODIFIED:
			case ITEM_GROUP_MODIFIED:
			case COMMENTS_MODIFIED:
			case HYPERLINK_MODIFIED:
			case CONSTITUANT_MODIFIED:
			case STRUCTURE_MODIFIED:
			case PICKING_CONTRIBUTOR_MODIFIED:
			case VERTEX_INSERTED:
			case VERTEX_REMOVED:
			case CREATE_MODE_TERMINATED:
			case ATTACHED_FILE_MODIFIED:		
			case DRAWN_ON_3D_MODIFIED:
			case MATRIX_MODIFIED:
			case METADATA_SET_MODIFIED:
				// Items not kept by the last load are ignored; the cast relies on the flat list
				// holding only RvElementGCItem instances.
				if((e.item() == null) || !m_itemsFlatList.contains(e.item()) ) return;
				acknowledgeElementGCModified((RvElementGCItem)e.item());
				break;
				
			case ITEM_DELETED:
				if(e.item() == null) return;
				
				if((e.item() == null) || !m_itemsFlatList.contains(e.item()) ) return;
				
				// gc removed
				Rvlog.logger.debug("itemDeleted : START");
				
				// Listeners are told of the removal, but the item stays in both lists until the
				// next load rebuilds them.
				RvElementGCItem el = (RvElementGCItem)e.item();
				
				RvConfigurationManager mgr = new RvConfigurationManager();
				mgr.setConfigurationItem("ITEM", el);
				
			    RvElementGCStructureEvent event = null;
			    for (RvElementGCStructureListener listener : getListeners()) 
			    {
			    	if(event == null)
			    		event = new RvElementGCStructureEvent(mgr);
			    	listener.elementGCRemoved(event);
			    }
				
			    Rvlog.logger.debug("itemDeleted : =======> DONE");
				
				break;
			default: 
				break;
			}
		}
	@Override
	public void activeGroupModified(RvDEEvent e)
	{
	}
	@Override
	public void onEventGroup(RvGroupStructureEvent e)
	{	
		// Any exception from a reload or from a listener is caught and logged here.
		try 
		{
			switch(e.type())
			{
				case ITEM_ADDED:
				case ITEM_REMOVED:			
				case ITEM_MOVED:
					RvDEItem item = e.item();
					// Non-element items are ignored; for an element item the whole structure is
					// reloaded from that item's DE rather than patched.
					if(item == null || (!(item instanceof RvElementGCItem)))  return;
					
					
					load(item.getRelatedDE());
	
					RvElementGCStructureListener[] listeners = getListeners();
					for (RvElementGCStructureListener listener : listeners) {
						listener.structureModified(null);
					}
					
					break;
				case GROUP_REMOVED:
				case STRUCTURE_MODIFIED:
				case STRUCTURE_RESET:
					RvGroupStructureNode gsnode = e.getGroupStructureNode();
					
					// With no structure node, load(null) empties the structure before listeners
					// are notified.
					RvDE sourceDE = gsnode != null ? gsnode.getRelatedDE() : null;
					
					load(sourceDE);
	
					for (RvElementGCStructureListener listener : getListeners()) {
						listener.structureModified(null);
					}
					break;
					
				case GROUP_ADDED:
				
					gsnode = e.getGroupStructureNode(); // group
					RvDEItemGroup group = gsnode != null ? gsnode.getItemGroup() : null;
					
					if(group == null) return;
					
					// One-element arrays let the lambda record results, because locals captured by
					// a lambda must be effectively final.
					boolean[] bAtLeastOneElementGCFlag = {false};
		
					RvDE[] thisDEFlag = {null};
		
					// only reload when the added group holds at least one matching element
					group.forAllItemsRecursive(item2 ->
					{
						// forAllItemsRecursive still visits every item; this check only skips the
						// predicate test once a match is found.
						if(bAtLeastOneElementGCFlag[0])  // skip the remaining items once an element is found
							return;
						
						if((item2 instanceof RvElementGCItem)) 
						{
							RvElementGCItem elem = (RvElementGCItem)item2;
							if(m_predicate != null && m_predicate.test(elem))
							{
								bAtLeastOneElementGCFlag[0] = true; // this flag is here only to cut lambda processing above when an element is found
								thisDEFlag[0] = item2.getRelatedDE();
							}
						}
					}
				);
				boolean bAtLeastOneElementGC = bAtLeastOneElementGCFlag[0];
				RvDE thisDE = thisDEFlag[0];
				
				// The DE comes from the first matching item; recycle-bin state is not checked here
				// because load filters it.
				if(!bAtLeastOneElementGC || thisDE == null) return;
				
				load(thisDE);
				
				for (RvElementGCStructureListener listener : getListeners()) 
				{
					listener.structureModified(null);
				}
	
				break;
				
				case GROUPS_REMOVED:
					{
						List<RvDEItemGroup> groups = e.getConcernedGroups();
						List<RvDEItem> items = e.getConcernedItems();
						
						boolean bNoGroup = RvUtil.isNullOrEmpty(groups);
						boolean bNoItems = RvUtil.isNullOrEmpty(items);
						
						if(bNoGroup && bNoItems) return;
						
						// Groups take precedence: when both lists are present, the project is
						// resolved from the first group, otherwise from the first item.
						Object firstObjFound =  (!bNoGroup) ? ((Object)groups.get(0)) : ((Object)items.get(0));
						
						if(firstObjFound == null) return;
						
						IRvProject project = RvProjectManager.getRelatedProject(firstObjFound);				
						// An unresolved project leaves the structure unchanged and sends no
						// notification.
						if(project == null) break;
						
						load(project.getDE());
		
						for (RvElementGCStructureListener listener : getListeners()) {
							listener.structureModified(null);
						}
					}
					break;
					
				
			default : 
				break;
			}
		} 
		catch(Exception e1) {
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(e1));
		}
	}

}
