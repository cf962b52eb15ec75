package unnamed;

import util.components.treeTable.RvTreeTableModelListener;

/** The tree model listener of the browser tables: traces the model's changes in the debug log. */
public class TreeModelWatcher extends RvTreeTableModelListener {
}
