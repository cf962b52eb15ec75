package unnamed;

/** An entry of a ranking: the key, the value it is ranked by, and its share of the total. */
public class RankedEntry<K, V, S> {
	private final K key;
	private final V value;
	private final S share;

	public RankedEntry(K key, V value, S share) {
		this.key = key;
		this.value = value;
		this.share = share;
	}

	public K getKey() { return key; }
	public V getValue() { return value; }
}
