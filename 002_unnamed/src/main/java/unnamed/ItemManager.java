package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The shared items of the application (the documents offered by subscription) as the user takes them up:
 * an item is updated (its document opened anew from its file, as {@link ItemActionHandler} does) and
 * selected (its document made the active element of the application).
 */
public class ItemManager {

	private final ApplicationState settings;
	private final ItemActionHandler handler = new ItemActionHandler();

	public ItemManager(ApplicationState settings) {
		this.settings = settings;
	}

	/** Takes up the item's update: its document is opened anew from its file; false when none could be. */
	public boolean update(FileItem item) {
		return handler.applyAction(item, UserAction.UPDATE);
	}

	/** Makes the item's document the active element of the application; nothing when it has none. */
	public void select(FileItem item) {
		ProjectDocument document = item == null ? null : item.getDocument(false);
		if (document != null) {
			settings.select(document);
		}
	}

	/**
	 * The items taken from the project (by reference) that are not hidden; with unloadedOnly, only those whose
	 * document is not open yet; with exportedOnly, only those with an export entry.
	 */
	public List<FileItem> find(Project2 project, boolean unloadedOnly, boolean exportedOnly) {
		List<FileItem> found = new ArrayList<>();
		for (FileItem item : FileItem.registered()) {
			if (item.isHidden() || item.getProject() != project) {
				continue;
			}
			if ((exportedOnly && item.getExport() == null) || (unloadedOnly && item.getDocument(false) != null)) {
				continue;
			}
			found.add(item);
		}
		return found;
	}

	/** Runs the action on every item, hidden ones included. */
	public void forEachEntry(Consumer<FileItem> action) {
		FileItem.registered().forEach(action);
	}
}
