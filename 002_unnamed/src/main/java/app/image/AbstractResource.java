package app.image;

import java.io.IOException;

import unnamed.FileExtension;

/**
 * A resource whose data (of type T) is created on first use and kept while filters need it
 * (as 001 resource.Resource).
 *
 * @param <T> type of the data
 */
public abstract class AbstractResource<T> extends CacheEvent<T> {

	protected AbstractResource(Class<T> dataType, Config config) {
		super(dataType, config);
	}

	public abstract Locator<? extends Object> getLocator();

	public abstract Kind getType();

	public abstract FileExtension getHandle();

	/** Whether the data comes from a file of its own. */
	boolean isFileBacked() {
		return false;
	}

	public abstract long getLength(boolean checkIfInvalid);

	/** Size of the resource at its source, -1 if unknown. */
	public long getSize() {
		return -1L;
	}

	public abstract boolean checkExists(boolean checkIfInvalid);

	protected abstract T createReader() throws IOException;

	protected abstract <R extends Object> boolean matches(AbstractResource<R> other);

	/** The data, created on first use. */
	public T getReader() throws IOException {
		return load();
	}

	public FileExtension metadata() {
		return getHandle();
	}

	/** Adds a filter that keeps the data while it needs it. */
	@Override
	public AbstractResource<T> withFilter(Filter<? super T> filter) {
		super.withFilter(filter);
		return this;
	}

	/** Drops the data, so it is created anew on next use; with fireEvent, asks the filters again and drops those that no longer need it. */
	public synchronized void invalidate(boolean fireEvent) {
		setEnabled(false);
		if (fireEvent)
			listeners.removeIf(f -> !f.isValid(this));
	}

	@Override
	protected T readValue() throws IOException {
		return createReader();
	}

	@Override
	protected <R> boolean sameValue(CacheEvent<R> other) {
		return other instanceof AbstractResource<?> r && matches(r);
	}

	@Override
	public long byteLength(boolean approx) {
		return getLength(approx);
	}

	@Override
	public long getRawSize() {
		return getSize();
	}

	@Override
	public boolean isEditable(boolean approx) {
		return checkExists(approx);
	}

	@Override
	public Kind getStorage() {
		return getType();
	}

	@Override
	public Locator<? extends Object> getSource() {
		return getLocator();
	}

	@Override
	public final boolean equals(Object obj) {
		return obj instanceof AbstractResource<?> other && matches(other);
	}

	@Override
	public final int hashCode() {
		return getLocator() == null ? 0 : getLocator().hashCode();
	}
}
