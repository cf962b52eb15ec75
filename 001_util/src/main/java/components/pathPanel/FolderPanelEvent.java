package components.pathPanel;

import java.util.EventObject;

/**
 * Sent to the FolderPanelListeners once the folder field is checked; its source is the folder panel.
 */
public class FolderPanelEvent extends EventObject {

	public FolderPanelEvent(Object source) {
		super(source);
	}
}
