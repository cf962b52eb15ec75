/*
 * Holds a single task row as the tree root and forwards collection to it; collect requires setRoot
 * first, because the constructor leaves root null.
 */
package unnamed;

import java.util.List;
import java.util.TreeMap;

public class RootHolder {
	
	private TaskRow root;

	public RootHolder() {
		root = null;
	}
	
	public void setRoot(TaskRow root) {
		this.root = root;
	}
	
	public TaskRow getRoot() {
		return root;
	}
	
	public void collect(List<ChartTask> result, TreeMap<String, TaskRow> labelMap, boolean collectOnlyEnabled) {
		
		root.collect(result, labelMap, collectOnlyEnabled);
	}

}
