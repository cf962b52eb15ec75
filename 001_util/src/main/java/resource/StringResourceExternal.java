package resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * A string resource backed by a stream resource.
 *<br>
 * The manager loads the stream resource, and this type extracts its data and converts it to a string.
 */
public class StringResourceExternal extends StringResource implements IOwner<IStreamSupplier>
{
	@NotNull private final StreamResource m_source;
	
	protected StringResourceExternal(StringDescriptor desc, ResourceManager manager)
	{
		super(manager);
		// Throwaway owner that only spans the handover below.
		IOwner<Object> ownerTemp = IOwner.garbageLinked(new Integer(1));
		// Hold a temporary owner while acquiring m_source so that the stream is not released
		// before this resource becomes its owner.
		m_source = ResourceManager.DEFAULT.getStream(desc).addOwner(ownerTemp);
		// Runs after addOwner was already called on the value, so a null stream would have thrown
		// NullPointerException first.
		Objects.requireNonNull(m_source, "Couldn't obtain backing stream for : " + desc.toString());
		// This resource must own the stream before the temporary owner is freed; the reverse order
		// could leave it unowned and releasable.
		m_source.addOwner(this);
		m_source.freeFrom(ownerTemp);
	}
	
	@Override public Resource.BackingDataType getBackingType() {return m_source.getBackingType();}

	@Override protected String obtainDataSync() throws IOException {return streamToString(m_source.loadNow());}
	/**
	 * Same conversion as in StringResource: platform separators, final newline dropped, null on
	 * IOException.
	 */
	@Override String streamToString(IStreamSupplier supplier) {try (BufferedReader reader = new BufferedReader(new InputStreamReader(supplier.get()))) 
	{return reader.lines().collect(Collectors.joining(Strings.LINE_SEPARATOR));}
	catch (IOException e) { Rvlog.logger.error( Rvlog.toString(e)); return null;}}
	
	@Override
	protected <R> boolean equalsResource(Resource<R> src)
	{
		// Equality is delegated to the backing streams, so two external strings from the same
		// stream are equal.
		if (src instanceof StringResourceExternal) {return this.m_source.equalsResource(((StringResourceExternal) src).m_source);}
		else {return false;}
	}
	@Override public long sizeInRAM(boolean selfOnly) {return m_source.sizeInRAM(selfOnly);}
	@Override public long sizeAtSource(){return m_source.sizeAtSource();}
	@Override public String toString() {return "String " + super.toString() + " from " + (null == m_source ? "ERROR" :  m_source.toString());}
	@Override public boolean exists(boolean bForce) {return m_source.exists(bForce);}
	@Override public boolean stillNeedsData(Resource<? extends IStreamSupplier> source) {return this.isDataNeeded();}
	/**
	 * Zero when data is not loaded or failed to load, not only for an empty string.
	 */
	@Override public int getLength() {return null == data() ? 0 : data().length();}
	/**
	 * Rebuilt on each call from a copy of the stream's descriptor; extensions are not carried
	 * over.
	 */
	@Override public StringDescriptor getDescriptor() {return StringDescriptor.create(m_source.getDescriptor().copy());
	}
}
