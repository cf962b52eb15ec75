/*
 * Callback FolderPanel calls after each folder check, passing a FolderPanelEvent.
 */
package components.pathPanel;

import java.util.EventListener;

public interface FolderPanelListener extends EventListener {

	void fieldsModified(FolderPanelEvent event);
}
