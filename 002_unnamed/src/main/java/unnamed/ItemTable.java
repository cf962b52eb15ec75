/*
 * Keeps a fixed-size array of ScanPoint items, each with its own version counter and property map,
 * all held in parallel arrays at the same index. Index-based accessors return null or do nothing
 * for an out-of-range index instead of throwing.
 */
package unnamed;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class ItemTable {
	private final ScanPoint[] items;
	private final long[] versions;
	private final Map<String, Object>[] properties;

	public int size() {
		return this.items.length;
	}

	public ScanPoint getItem(int idx) {
		if (idx < 0 || idx >= this.size())
			return null;
		return this.items[idx];
	}

	public Object getProperty(int idx, String key) {
		if (idx < 0 || idx >= this.size())
			return null;
		return this.properties[idx].get(key);
	}

	public void setProperty(int idx, String key, Object value) {
		if (idx < 0 || idx >= this.size())
			return;
		this.properties[idx].put(key, value);
	}

	@SuppressWarnings("unchecked")
	public ItemTable(List<ScanPoint> items) {
		// A list that CollectionUtil.isEmpty reports as empty gives a table of size zero, so every
		// index is out of range.
		int n = CollectionUtil.isEmpty(items) ? 0 : items.size();
		this.items = new ScanPoint[n];
		this.versions = new long[n];
		this.properties = new HashMap[n];

		for (int i = 0; i < n; i++) {
			this.items[i] = items.get(i);
			this.versions[i] = 0L;
			// Each slot gets its own map so properties set on one index never show up on another.
			this.properties[i] = new HashMap<>();
		}
	}

	public void forEachItem(Consumer<ScanPoint> action) {
		if (action == null)
			return;
		for (ScanPoint item : this.items)
			action.accept(item);
	}

	/**
	 * The predicate must not be null. Matching indexes come back in ascending order, e.g. matches
	 * at 0 and 3 give [0, 3].
	 */
	public List<Integer> indexesWhere(@NotNull Predicate<ScanPoint> predicate) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < this.items.length; i++) {
			if (predicate.test(this.items[i]))
				result.add(i);
		}
		return result;
	}
}
