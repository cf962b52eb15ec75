package unnamed;

import javax.swing.JPanel;

/**
 * Detail tab of the main window, tied to the user's document folders and the
 * application folders; it may be shown expanded.
 */
public class FolderDetailPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private UserDocumentsDirectories context;
	private AppDirectories settings;
	private boolean expanded;

	public UserDocumentsDirectories getContext() {
		return context;
	}

	public void setContext(UserDocumentsDirectories context) {
		this.context = context;
	}

	public AppDirectories getSettings() {
		return settings;
	}

	public void setSettings(AppDirectories settings) {
		this.settings = settings;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		revalidate();
	}
}
