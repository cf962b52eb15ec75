/*
 * Wraps text supplied up front in the descriptor's concrete data as a RAM-backed string resource.
 * The text is set once at construction and is never loaded, reloaded or released.
 */
package resource;

import java.io.IOException;
import java.util.Objects;

import rv3D.NotNull;

import util.logging.Rvlog;

class ConcreteStringResource extends StringResource {

	@NotNull final StringDescriptor m_des;

	public ConcreteStringResource(StringDescriptor desc, ResourceManagerSystem manager) {
		super(manager);
		// Null descriptors fail here, before any data is set.
		m_des = Objects.requireNonNull(desc, "ConcreteStringResource requires a descriptor.");
		// The descriptor's concrete data must be a String, or this cast throws ClassCastException.
		super.setData((String) m_des.m_dataConcrete);
	}

	@Override
	public synchronized void flush(boolean bReload) {

		if(bReload)
			Rvlog.logger.warn("Cannot reload a concrete resource after flushing it!");
	}


	@Override
	public BackingDataType getBackingType() {
		return BackingDataType.RAM;
	}

	@Override
	protected <R> boolean equalsResource(Resource<R> other) {
		if(other instanceof ConcreteStringResource) {
			// Compares by reference, so distinct String objects with equal text are not equal
			// resources.
			if(this.data() == ((ConcreteStringResource)other).data())
				return true;
		}
		return false;
	}

	@Override
	public long sizeInRAM(boolean selfOnly) {
		// Counts bytes in the platform default charset, not chars, so non-ASCII text can exceed
		// its length.
		return (data() != null) ? data().getBytes().length : 0;
	}

	@Override
	public String toString() {
		return "ConcreteStringResource "
				+super.toString() + ((data() != null)
						? " with text: "+data()
								:" with NO text.");
	}

	@Override
	public int getLength() {
		return data().length();
	}
	@Override
	void releaseDataAndCleanup() {
		// concrete data is never released
	}

	@Override
	public boolean exists(boolean bForce) {
		return false;
	}

	@Override public StringDescriptor getDescriptor() {
		return m_des;
	}

	@Override
	protected String obtainDataSync() throws IOException {
		// Loading is unsupported because the data already exists at construction.
		throw new UnsupportedOperationException("Concrete resource should not load its data.");
	}
}
