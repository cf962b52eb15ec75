package unnamed;

/**
 * A value of a {@link KeyedCache}. Clearing keeps only the raw form made by the entry's decoder (none without a
 * decoder, which leaves the entry expired); the value is decoded again when next read.
 */
public class CacheEntry<TKey, TData> {
	private TData               value;
	private Object              rawData;
	private ValueDecoder<TData> decoder;

	public CacheEntry() {
	}

	public CacheEntry(TData value, ValueDecoder<TData> decoder) {
		this.value = value;
		this.decoder = decoder;
	}

	/** Sets a new value and decoder; returns the value held before. */
	public synchronized TData update(TData value, ValueDecoder<TData> decoder) {
		TData old = getValue();
		this.value = value;
		this.decoder = decoder;
		this.rawData = null;
		return old;
	}

	/** The value, decoded from the raw form if it was cleared. */
	public synchronized TData getValue() {
		if (value == null && rawData != null && decoder != null) {
			value = decoder.decode(rawData);
			rawData = null;
		}
		return value;
	}

	/** The value if loaded, without decoding. */
	public synchronized TData peek() {
		return value;
	}

	public synchronized boolean hasRawData() {
		return rawData != null;
	}

	public synchronized Object getRawData() {
		return rawData;
	}

	public synchronized boolean isPresent() {
		return value != null || rawData != null;
	}

	public boolean isExpired() {
		return !isPresent();
	}

	/** Drops the loaded value, keeping its raw form when a decoder is set. */
	public synchronized void clear() {
		if (value != null && decoder != null) {
			rawData = decoder.encode(value);
		}
		value = null;
	}
}
