package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries out what the user chose for an offered item (a subscription notice): a taken item, or its update,
 * is opened anew from its file; an ignored item is kept aside until it is taken.
 */
public class ItemActionHandler {

	private final Set<Path> ignored = ConcurrentHashMap.newKeySet();

	/** Carries out the choice for the item; false when nothing was done. */
	public boolean applyAction(FileItem item, UserAction action) {
		if (item == null || item.getPath() == null || action == null) {
			return false;
		}
		switch (action) {
			case SUBSCRIBE:
			case UPDATE:
				ignored.remove(item.getPath());
				item.setStatus(ItemStatus.NEW);
				ProjectDocument document = ProjectDocument.open(item.getPath());
				if (document == null) {
					item.setStatus(ItemStatus.ERROR);
					return false;
				}
				item.setDocument(document);
				item.setStatus(ItemStatus.UP_TO_DATE);
				return true;
			case IGNORE:
				ignored.add(item.getPath());
				return true;
			default:
				return false;
		}
	}

	/** Whether the user chose to ignore the item. */
	public boolean isIgnored(FileItem item) {
		return item != null && ignored.contains(item.getPath());
	}

	/** Forgets the ignored items whose file is gone. */
	public void refresh() {
		ignored.removeIf(path -> !Files.exists(path));
	}
}
