/*
 * Callbacks for changes to a diagram's nodes, its whole structure or its selection, each receiving
 * a DiagramEvent.
 */
package unnamed;

import java.util.EventListener;

/**
 * Listener for changes of a diagram.
 */
public interface DiagramListener extends EventListener {

	void onNodeInserted(DiagramEvent e);

	void onNodeUpdated(DiagramEvent e);

	void onNodeRemoved(DiagramEvent e);

	void onStructureChanged(DiagramEvent e);

	void onSelectionChanged(DiagramEvent e);
}
