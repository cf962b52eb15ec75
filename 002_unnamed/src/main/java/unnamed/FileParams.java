package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of the files loaded now, found by id or by key (used to map history entries onto the
 * items of a reloaded file), and the access to the export rule set.
 */
public class FileParams {
	private final Map<Integer, BaseItem> byId = new ConcurrentHashMap<>();
	private final Map<Object, BaseItem> byKey = new ConcurrentHashMap<>();

	/** The rule set the export settings are edited with. */
	public static RuleSetManager getInstance() {
		return RuleSetManager.getInstance();
	}

	/** Registers the item under its id and the key given. */
	public void add(BaseItem item, Object key) {
		byId.put(item.getId(), item);
		if (key != null) {
			byKey.put(key, item);
		}
	}

	public BaseItem findById(int id) {
		return byId.get(id);
	}

	public BaseItem findByKey(Object key) {
		return key == null ? null : byKey.get(key);
	}
}
