/*
 * Keeps a list of nodes, one for each item of a RvDE that has a deviation analysis but is not
 * itself a deviation analysis result, sorted by the absolute value of the item id. Group-structure
 * events rebuild the list through load and then call structureModified on the registered
 * listeners. Item events are passed on as elementDeviationModified or elementDeviationRemoved,
 * each carrying the item. nodes() stays null until load first runs, and
 * toTreeTableUserObjectStructure turns the current list into a two-level tree.
 */
package deviation;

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

import javax.swing.event.EventListenerList;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

@SuppressWarnings("serial")
public class RvElementDeviationStructure implements RvDEItemListener, RvDEListener, RvGroupStructureListener
{
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}

	/**
	 * Null until the first load, and a list (possibly empty) after it; kept sorted by absolute
	 * item id.
	 */
	protected List<RvElementDeviationStructureNode> m_nodes = null;
	public List<RvElementDeviationStructureNode> nodes()
	{
		return m_nodes;
	}

	protected RvAppState appState=null;
	public RvAppState appState()
	{
		return appState;
	}

	private RvElementDeviationFrame masterFrame = null;
	public RvElementDeviationFrame masterFrame()
	{
		return masterFrame;
	}

	/**
	 * Holds the same items as m_nodes but in group-structure visiting order, since the sort leaves
	 * it alone; ITEM_DELETED checks it to decide whether a deletion concerns this structure.
	 */
	protected List<RvDEItem> m_itemsFlatList = new ArrayList<RvDEItem>();
	public List<RvDEItem> getItemsFlatList()
	{
		return m_itemsFlatList;
	}

	/***************** LISTENERS *****************/
	private final EventListenerList m_listeners = new EventListenerList();

	public void addListener(RvElementDeviationStructureListener listener)
	{
		m_listeners.add(RvElementDeviationStructureListener.class, listener);
	}

	public void removeListener(RvElementDeviationStructureListener listener)
	{
		m_listeners.remove(RvElementDeviationStructureListener.class, listener);
	}

	public RvElementDeviationStructureListener[] getListeners()
	{
		return m_listeners.getListeners(RvElementDeviationStructureListener.class);
	}

	/***************** METHODS *****************/

	/**
	 * Constructor.
	 */
	public RvElementDeviationStructure(RvAppState appState, RvElementDeviationFrame masterFrame)
	{
		this.appState = appState;
		this.masterFrame = masterFrame;
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		// The tree has exactly two levels: a root with a null user object and one child per node,
		// in m_nodes order; before any load it is the root alone.
		RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure();

		// root without a user object
		RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
		myDataTree.setMe(rootUserObj);

		if (m_nodes != null)
		{
			for (RvElementDeviationStructureNode node : m_nodes)
			{
				RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
				myDataTree.addSubTree(subTree);
				RvTreeTableUserObject obj = new RvTreeTableUserObject(node);
				subTree.setMe(obj);
			}
			return myDataTree;
		} else
		{
			return myDataTree;	// contains just the root
		}
	}

	public void load(RvDE de)
	{
		// The old list is cleared before being replaced, so a list a caller got earlier from
		// nodes() is emptied too.
		if (m_nodes != null)
			m_nodes.clear();
		m_itemsFlatList.clear();
		m_nodes = new ArrayList<RvElementDeviationStructureNode>();
		// A null DE leaves both lists empty rather than null.
		if (de == null)
			return;

		de.getGroupStructure().forAllItems((RvDEItem item) ->
		{
			if (item.hasDeviationAnalysis() && !item.isDeviationAnalysisResult())
			{
				try
				{
					RvElementDeviationStructureNode elGCNode = new RvElementDeviationStructureNode(this, item);
					m_nodes.add(elGCNode);
					m_itemsFlatList.add(item);
				} catch (Exception e)
				{
					Rvlog.logger.error("error in load");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		});
		m_nodes.sort((RvElementDeviationStructureNode aNode, RvElementDeviationStructureNode bNode) -> {
			RvDEItem a = aNode.item();
			RvDEItem b = bNode.item();
			// Orders by magnitude and ignores sign, e.g. ids 5, -3, 2 become 2, -3, 5;
			// Long.compare avoids the overflow a subtraction could hit.
			return Long.compare(Math.abs(a.id()), Math.abs(b.id()));
		});
	}

	/**
	 * Sends elementDeviationModified to every listener with the item stored under the key "ITEM";
	 * it does not check that the item belongs to this structure.
	 */
	public void acknowledgeElementDeviationModified(RvDEItem el)
	{
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("ITEM", el);
		RvElementDeviationStructureEvent event = new RvElementDeviationStructureEvent(mgr);
		for (RvElementDeviationStructureListener listener : getListeners())
			listener.elementDeviationModified(event);
	}

	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		switch (e.type())
		{
		// Each of these property changes is reported only as a modification; the lists are not
		// rebuilt.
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
		{
			if (e.item() == null)
				return;
			acknowledgeElementDeviationModified(e.item());
			break;
		}
		// Listeners hear of the removal only for items in m_itemsFlatList; the lists themselves
		// keep the item until the next reload.
		case ITEM_DELETED:
			if (e.item() == null)
				return;
			if (e.item() != null && m_itemsFlatList.contains(e.item()))
			{
				Rvlog.logger.debug("itemDeleted : START");
				RvDEItem el = e.item();
				RvConfigurationManager mgr = new RvConfigurationManager();
				mgr.setConfigurationItem("ITEM", el);
				RvElementDeviationStructureEvent event = new RvElementDeviationStructureEvent(mgr);
				for (RvElementDeviationStructureListener listener : getListeners())
					listener.elementDeviationRemoved(event);
				Rvlog.logger.debug("itemDeleted : =======> DONE");
			} else
				return;
			break;
		default:
			break;
		}
	}
	@Override
	public void activeGroupModified(RvDEEvent e)
	{
		// Changes of the active group do not affect the deviation list.
		return;
	}
	@Override
	public void onEventGroup(RvGroupStructureEvent e)
	{
		// Failures during a reload or inside a listener are logged here and not passed to the
		// event source.
		try
		{
			switch (e.type())
			{
			case STRUCTURE_MODIFIED:
			case GROUP_REMOVED:
			case STRUCTURE_RESET:
			{
				RvGroupStructureNode gsnode = e.getGroupStructureNode();
				// With no node the structure is reloaded from null, which empties it, and
				// listeners are still told.
				RvDE thisDE = (gsnode != null ? gsnode.getRelatedDE() : null);
				load(thisDE);
				for (RvElementDeviationStructureListener listener : getListeners())
					listener.structureModified(null);
				return;
			}
			case ITEM_ADDED:
			case ITEM_REMOVED:
			{
				RvDEItem item = e.item();
				if (item == null)
					return;
				// The structure is rebuilt from the whole DE of the added or removed item, not
				// patched by one node.
				RvDE thisDE = item.getRelatedDE();
				load(thisDE);
				for (RvElementDeviationStructureListener listener : getListeners())
					listener.structureModified(null);
				return;
			}
			case GROUP_ADDED:
			{
				// A new group triggers a reload only if some item under it, at any depth, has a
				// deviation analysis; items that are analysis results also count here.
				RvGroupStructureNode gsnode = e.getGroupStructureNode();
				RvDEItemGroup group = (gsnode != null ? gsnode.getItemGroup() : null);
				if (group == null)
					return;
				// one-element arrays so the lambda can set them
				final boolean [] bAtLeastOneElementDeviationFlag = new boolean[1];
				bAtLeastOneElementDeviationFlag[0] = false;
				final RvDE [] thisDEFlag = new RvDE[1];;
				group.forAllItemsRecursive(item -> {
					// Once a match is found, the remaining items are skipped.
					if(bAtLeastOneElementDeviationFlag[0])
						return;
					if(item.hasDeviationAnalysis())
					{
						bAtLeastOneElementDeviationFlag[0] = true;
						thisDEFlag[0] = item.getRelatedDE();
					}
				});
				boolean bAtLeastOneElementDeviation = bAtLeastOneElementDeviationFlag[0];
				RvDE thisDE = thisDEFlag[0];
				if(bAtLeastOneElementDeviation && thisDE != null)
				{
					load(thisDE);
					for (RvElementDeviationStructureListener listener : getListeners())
						listener.structureModified(null);
					return;
				}
				return;
			}
			case GROUPS_REMOVED:
			{
				List<RvDEItemGroup> groups = e.getConcernedGroups();
				List<RvDEItem> items = e.getConcernedItems();
				boolean bNoGroup = RvUtil.isNullOrEmpty(groups);
				boolean bNoItems = RvUtil.isNullOrEmpty(items);
				if (bNoGroup && bNoItems)
					return;
				// Groups take precedence: the first item is used only when there are no groups.
				Object firstObjFound = (!bNoGroup ? groups.get(0) : items.get(0));
				if (firstObjFound == null)
					return;
				IRvProject project = RvProjectManager.getRelatedProject(firstObjFound);
				if (project == null)
					break;
				
				load(project.getDE());
				for (RvElementDeviationStructureListener listener : getListeners())
					listener.structureModified(null);
				
				return;
			}
			default:
				// Any other group event type is ignored.
				return;
			}
		} catch (Exception e1)
		{
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(e1));
		}
	}
}
