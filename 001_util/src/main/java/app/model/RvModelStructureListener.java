/*
 * Callbacks for three model-structure changes: node selection, node content, and node name.
 */
package app.model;

import java.util.EventListener;

public interface RvModelStructureListener extends EventListener {
	void modelStructureNodeSelectionModified(RvModelStructureEvent e);

	void modelStructureNodeModified(RvModelStructureEvent e);

	void modelStructureNodeNameModified(RvModelStructureEvent e);
}
