package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the layers of a catalog again by the id a saved route holds: items by {@link #findByIndex}, documents
 * (the groups) by {@link #findById}.
 */
public class LayerRegistry {
	private final List<ProjectDocument> roots;

	public LayerRegistry(List<ProjectDocument> roots) {
		this.roots = new ArrayList<>(roots);
	}

	/** The item of this id in the catalog's documents; null if none. */
	public ConfigEvent findByIndex(int id) {
		String key = Integer.toString(id);
		List<ProjectItem> found = new ArrayList<>();
		for (ProjectDocument root : roots) {
			root.forEachItem(item -> {
				if (key.equals(item.getId())) {
					found.add(item);
				}
			});
		}
		return found.isEmpty() ? null : found.get(0);
	}

	/** The document of this id, the catalog's documents and their sub-documents searched; null if none. */
	public ConfigEvent findById(long id) {
		String key = Long.toString(id);
		List<ProjectDocument> found = new ArrayList<>();
		for (ProjectDocument root : roots) {
			root.forEachNode(document -> {
				if (key.equals(document.getId())) {
					found.add(document);
				}
			});
		}
		return found.isEmpty() ? null : found.get(0);
	}
}
