/*
 * Keeps the current inconsistencies both as tree nodes and as a flat list of elements, filled
 * together by instantiate. toTreeTableUserObjectStructure turns the nodes into a two-level tree
 * for the browser: an empty root with one subtree per node. getRelatedInconsistencies filters the
 * flat list by the originating object.
 */
package planning.my4DElement.inconsistency;

import app.appstate.RvAppState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import planning.helper.IRvMy4DInconsistency;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvMy4DInconsistencyStructure {
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}

	/**
	 * members
	 */
	protected ArrayList<RvMy4DInconsistencyStructureNode> m_nodes = null;
	protected RvAppState appState;

	public ArrayList<RvMy4DInconsistencyStructureNode> nodes() {
		return m_nodes;
	}

	public RvAppState appState() {
		return appState;
	}

	protected ArrayList<RvMy4DInconsistencyElement> m_inconsistencyList = new ArrayList<RvMy4DInconsistencyElement>();

	public ArrayList<RvMy4DInconsistencyElement> getInconsistencyList() {
		return m_inconsistencyList;
	}

	/**
	 * constructor
	 */

	public RvMy4DInconsistencyStructure(RvAppState appState) {
		this.appState = appState;

	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {
		Rvlog.logger.debug("toTreeTableUserObjectStructure => recalculate tree");
		RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure();
		// The root wraps null. The real entries sit one level below it.
		RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
		myDataTree.setMe(rootUserObj);
		// Before instantiate has run, only the bare root is returned.
		if (m_nodes != null) {
			// Only top-level nodes are added. A node's own children are not walked here.
			for (RvMy4DInconsistencyStructureNode node : m_nodes) {
				RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
				myDataTree.addSubTree(subTree);
				RvTreeTableUserObject obj = new RvTreeTableUserObject(node);
				subTree.setMe(obj);
			}
			return (myDataTree);
		}
		return myDataTree;
	}

	public void instantiate(List<RvMy4DInconsistencyElement> inconsistencies) {
		/**
		 * check if already instantiated?
		 */
		if (m_nodes != null) {
			// The old list is emptied in place, so a list reference obtained earlier from nodes()
			// becomes empty.
			m_nodes.clear();
		}

		/**
		 * clears inconsistency list from former entries
		 */

		m_inconsistencyList.clear();

		/**
		 * set the nodes for inconsistency
		 */
		m_nodes = new ArrayList<RvMy4DInconsistencyStructureNode>();
		if (inconsistencies != null) {
			Iterator<RvMy4DInconsistencyElement> it = inconsistencies.iterator();
			while (it.hasNext()) {
				RvMy4DInconsistencyElement elem = it.next();
				RvMy4DInconsistencyStructureNode node = new RvMy4DInconsistencyStructureNode(elem);
				m_nodes.add(node);
				m_inconsistencyList.add(elem);
			}
		}
	}
	/**
	 * Returns null for a null argument and an empty list when nothing matches. Elements match only
	 * when their inconsistency object is the same reference as the argument.
	 */
	public List<RvMy4DInconsistencyElement> getRelatedInconsistencies(
			IRvMy4DInconsistency obj) {
		/**
		 * returns a list of related inconsistencies, if existent
		 */
		if (obj == null) {
			return null;
		}
		List<RvMy4DInconsistencyElement> relatedInconsistencies = new ArrayList<RvMy4DInconsistencyElement>();
		for (int i = 0; i < m_inconsistencyList.size(); i++) {
			RvMy4DInconsistencyElement inconsistency = m_inconsistencyList.get(i);
			if (inconsistency.getInconsistencyObject() == obj) {
				relatedInconsistencies.add(inconsistency);
			}
		}
		return relatedInconsistencies;
	}
}
