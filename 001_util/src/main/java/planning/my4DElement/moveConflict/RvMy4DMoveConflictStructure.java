package planning.my4DElement.moveConflict;

import app.appstate.RvAppState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import planning.my4DElement.scenario.My4DynScenarioElement;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Move conflict structure used in the model of the browser.
 */
public class RvMy4DMoveConflictStructure
{
	/** Metadata set. */
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	/**
	 * Gets the metadata set object
	 * 
	 * @return
	 */
	public RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}

	/** Move conflict nodes. */
	protected ArrayList<RvMy4DMoveConflictStructureNode> m_nodes = null;
	/** Application state. */
	protected RvAppState appState;

	public ArrayList<RvMy4DMoveConflictStructureNode> nodes()
	{
		return m_nodes;
	}

	public RvAppState appState()
	{
		return appState;
	}

	/** Move conflicts of the structure. */
	protected ArrayList<RvMy4DMoveConflictElement> m_moveConflictList = new ArrayList<RvMy4DMoveConflictElement>();

	/**
	 * Gets the moveConflictList property (List<RvMy4DMoveConflictElement>) value.
	 */
	public ArrayList<RvMy4DMoveConflictElement> getMoveConflictList()
	{
		return m_moveConflictList;
	}

	/**
	 * Constructor.
	 * 
	 * @param appState
	 */
	public RvMy4DMoveConflictStructure(RvAppState appState)
	{
		this.appState = appState;
	}

	/**
	 * Creates the tree table user object structure used by the browser.
	 */
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		// Called on each browser resynchronization, so this logs once per rebuild.
		Rvlog.logger.debug("toTreeTableUserObjectStructure => recalculate tree");

		RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure();
		// The root user object is empty; each conflict becomes a one-node subtree directly under
		// it.
		RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
		myDataTree.setMe(rootUserObj);

		if (m_nodes != null)
		{
			Iterator<RvMy4DMoveConflictStructureNode> it = m_nodes.iterator();
			while (it.hasNext())
			{
				RvMy4DMoveConflictStructureNode node = it.next();
				RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
				myDataTree.addSubTree(subTree);

				RvTreeTableUserObject obj = new RvTreeTableUserObject(node);
				subTree.setMe(obj);
			}
		}

		return myDataTree;
	}

	/**
	 * Creates the nodes of the move conflicts used by the browser.
	 * 
	 * @param moveConfictList move conflicts to store in the structure.
	 */
	public void instantiate(List<RvMy4DMoveConflictElement> moveConfictList)
	{
		// The old node list is cleared before being replaced, so anyone still holding it sees it
		// empty.
		if (m_nodes != null)
		{
			m_nodes.clear();
		}

		// Nodes and conflicts are refilled together in the same order, so index i refers to the
		// same conflict in both lists.
		m_moveConflictList.clear();
		m_nodes = new ArrayList<RvMy4DMoveConflictStructureNode>();

		// A null argument leaves both lists empty rather than null.
		if (moveConfictList != null)
		{
			for (RvMy4DMoveConflictElement elem : moveConfictList)
			{
				RvMy4DMoveConflictStructureNode node = new RvMy4DMoveConflictStructureNode(this, elem);
				m_nodes.add(node);

				m_moveConflictList.add(elem);
			}
		}
	}

	/**
	 * Gets the move conflicts involving the given scenario element, or null if the element is null.
	 * 
	 * @param elt
	 */
	public List<RvMy4DMoveConflictElement> getRelatedMoveConflict(My4DynScenarioElement elt)
	{
		// Null means no element was given; an empty list means the element has no conflicts.
		if (elt == null)
			return null;

		List<RvMy4DMoveConflictElement> relatedMoveConflict = new ArrayList<RvMy4DMoveConflictElement>();

		for (int i = 0; i < m_moveConflictList.size(); i++)
		{
			RvMy4DMoveConflictElement moveConflict = m_moveConflictList.get(i);
			// Membership uses the element's equals, and each matching conflict is listed once.
			if (moveConflict.getScenarioElementList().contains(elt))
				relatedMoveConflict.add(moveConflict);
		}

		return relatedMoveConflict;
	}
}
