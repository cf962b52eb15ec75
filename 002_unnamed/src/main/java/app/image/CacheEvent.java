package app.image;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.Log;

/**
 * A value of type T read from its source on first use and kept while listeners need it
 * (as 001 resource.Resource).
 *
 * @param <T> type of the value
 */
public abstract class CacheEvent<T> implements ValueHolder<T> {

	private final Class<T> valueType;
	protected final Config config;
	final List<Filter<? super T>> listeners = new CopyOnWriteArrayList<>();
	private T value;

	protected CacheEvent(Class<T> valueType, Config config) {
		this.valueType = Objects.requireNonNull(valueType);
		this.config = Objects.requireNonNull(config);
	}

	protected T getValue() {
		return value;
	}

	protected void setValue(T value) {
		this.value = value;
	}

	/** Reads the value from its source. */
	protected abstract T readValue() throws IOException;

	/** The value, read on first use. */
	public synchronized T load() throws IOException {
		if (value == null)
			setValue(readValue());
		return value;
	}

	/** The value, read on first use; null if it cannot be read. */
	public T getResult() {
		try {
			return load();
		} catch (IOException | OutOfMemoryError e) {
			Log.logger.error(Log.describe(e));
			return null;
		}
	}

	/** Whether a listener still needs the value. */
	public boolean isReady() {
		for (Filter<? super T> l : listeners)
			if (l.isValid(this))
				return true;
		return false;
	}

	/** Whether a listener still needs the value. */
	public boolean isComplete() {
		return isReady();
	}

	/** Whether the source exists. */
	public boolean isAvailable() {
		return isEditable(false);
	}

	/** Drops the value; with enabled, reads it again at once. */
	public synchronized void setEnabled(boolean enabled) {
		setValue(null);
		onChange();
		if (enabled)
			getResult();
	}

	/** Called once the value was dropped. */
	void onChange() {}

	/** Called once no listener is left. */
	protected void detach() {}

	/** Adds a listener that keeps the value while it needs it. */
	public CacheEvent<T> withListener(TextureCache<? super T> listener) {
		listeners.add(Objects.requireNonNull(listener));
		return this;
	}

	/** Adds a filter that keeps the value while it needs it. */
	public CacheEvent<T> withFilter(Filter<? super T> filter) {
		listeners.add(Objects.requireNonNull(filter));
		return this;
	}

	/** Removes a listener; the last one gone, the value is dropped. */
	public void unbind(Filter<? super T> listener) {
		if (listeners.remove(listener) && listeners.isEmpty()) {
			detach();
			setEnabled(false);
		}
	}

	protected abstract <R> boolean sameValue(CacheEvent<R> other);

	/** Size of the value in memory. */
	public abstract long byteLength(boolean approx);

	/** Size at the source, -1 if unknown. */
	public long getRawSize() {
		return -1L;
	}

	/** Whether the source exists; with approx false it is checked anew. */
	public abstract boolean isEditable(boolean approx);

	public abstract Kind getStorage();

	public abstract Object getSource();

	/** Equal when they hold the same value from the same place. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof CacheEvent<?> other && sameValue(other);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getSource());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "<" + valueType.getSimpleName() + "> " + getStorage() + (getValue() != null ? " loaded" : "");
	}
}
