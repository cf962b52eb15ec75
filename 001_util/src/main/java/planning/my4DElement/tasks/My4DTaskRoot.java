/*
 * Holds the top task of a task tree; createBusinessList forwards to that root's findLeaf, so
 * setRoot must be called first.
 */
package planning.my4DElement.tasks;

import java.util.List;
import java.util.TreeMap;

public class My4DTaskRoot {

	private My4DTask m_root = null;

	public void setRoot( My4DTask root ) {
		m_root = root;
	}

	public My4DTask getRoot( ) {
		return m_root;
	}

	public void createBusinessList(List<RvMy4DBusinessNode> businessList, TreeMap<String, My4DTask> taskHashMap, boolean isMy4DDataImport ) {
		m_root.findLeaf( businessList, taskHashMap, isMy4DDataImport);
	}
}
