package resource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.images.IRvFileExt;

/**
 * Identifies a stream resource.<br>
 * Basically, a source and a key.<br> 
 * 
 * This class isn't final because it's subclassed for concrete instances of streams.
 * 
 * @category lazy_loading
 *
 * @param <K> The type of the key used to obtain the stream
 */
public class StreamDescriptor<K>
extends Descriptor
{


	//<editor-fold defaultstate="collapsed" desc="Fields">

	/** 
	 * The source of the stream; the key locates the stream within it (e.g. in a Zip file) 
	 */
	@NotNull protected final ISource<K> m_source;
	/**
	 * Null only for concrete descriptors; the public constructor rejects a null key, so any null
	 * key came through the protected constructor.
	 */
	@Nullable private final K m_key;
	public @Nullable K getKey() {return m_key;}

	/** 
	 * If this is a concrete resource, i.e. it holds actual data, then that data is here.
	 */
	@Nullable protected final Object m_dataConcrete;

	/**
	 * Extensions make a descriptor quantum; they take part in equals and hashCode, so adding one
	 * changes its identity in hashed collections.
	 */
	@NotNull private final List<IRvFileExt> m_extensions = new ArrayList<>();

	/**
	 * Sentinel compared by reference in isConcrete; concrete descriptors carry their data, so
	 * obtaining through this source always throws.
	 */
	public final static ISource<Object> CONCRETE_SOURCE = (ResourceManager manager, Object k, Object[] p) -> {throw new RvUtilExceptions.NotImplementedException();};
	//</editor-fold>
	//<editor-fold defaultstate="collapsed" desc="Constructors/Factories">

	public StreamDescriptor(@NotNull ISource<K> source, @NotNull K path)
	{this(source, Objects.requireNonNull(path), null);}
	
	/**
	 * Accepts a null key and data so concrete descriptors can be built; only the source is
	 * required to be non-null.
	 */
	protected StreamDescriptor(@NotNull ISource<K> source, K path, Object data)
	{m_source = Objects.requireNonNull(source, "Null source."); m_key = path;
		m_dataConcrete = data;}
	public static class ConcreteSourceDescriptor extends StreamDescriptor<Object>
	{public ConcreteSourceDescriptor(@NotNull Object data) {super(CONCRETE_SOURCE, null, Objects.requireNonNull(data, "Null data."));}}

	/**
	 * Copies the extension list's contents instead of sharing it, so adding extensions to the copy
	 * leaves the original unchanged.
	 */
	public StreamDescriptor(@NotNull StreamDescriptor<K> that)
	{
		this.m_source = that.m_source; 
		this.m_key = that.m_key;
		this.m_dataConcrete = that.m_dataConcrete;
		this.m_extensions.addAll(that.m_extensions);
	}
	//</editor-fold>
	//<editor-fold defaultstate="collapsed" desc="Accessors">
	
	/**
	 * @return Always IStreamSupplier
	 */
	@Override public Class<?> getType() {return IStreamSupplier.class;}
	
	/** See RvUtil.equalityCheck for invocation semantics*/
	@Override public boolean equals(Object src)
	{if (this == src) {return true;}
		
		if (src instanceof StreamDescriptor)
		{
			// The unchecked cast is harmless because every compared field is read back only as
			// Object.
			@SuppressWarnings("unchecked") StreamDescriptor<K> that = (StreamDescriptor<K>)src;
			if (false == RvUtil.equalityCheck(this.m_source, that.m_source)
					|| false == RvUtil.equalityCheck(this.getKey(), that.getKey())
					|| false == RvUtil.equalityCheck(this.m_dataConcrete, that.m_dataConcrete)
					|| false == RvUtil.equalityCheck(this.m_extensions, that.m_extensions))
			{return false;}
			else {return true;}
		} 
		else {return false;}
	}

	/**
	 * Concrete data is left out of the hash although equals checks it; equal descriptors still
	 * hash alike, and concrete ones with different data share a hash and are told apart by equals.
	 */
	@Override public int hashCode() {return Objects.hash(this.m_source, getKey(), this.m_extensions);}
	
	/**
	 * Reference comparison: only descriptors built on CONCRETE_SOURCE itself count as concrete.
	 */
	public boolean isConcrete() { if (this.m_source == CONCRETE_SOURCE) {return true;} return false;}

	/**
	 * Mutates and returns this, so chained calls configure the same instance; duplicates are kept
	 * and yield repeated states.
	 */
	public StreamDescriptor<K> addExtensions(IRvFileExt... extensions)
	{
		m_extensions.addAll(Arrays.asList(extensions));
		return this;
	}
	
	/**
	 * Indicates that it is desired to obtain streams
	 * with any of several encodings.
	 */
	boolean isQuantum()
	{return false == m_extensions.isEmpty();}
	
	/**
	 * Expands a quantum descriptor into candidates, the plain key first and then one per
	 * extension, e.g. key "a" with two extensions gives three descriptors. The results carry no
	 * extensions and no data.
	 */
	Stream<StreamDescriptor<K>> states()
	{
		if (false == isQuantum()) {throw new UnsupportedOperationException();}
		return Stream.concat(
			/* The collapsed state first */ Stream.of(collapse())
			, m_extensions.stream().map(this::possibility)
			);
	}
	protected StreamDescriptor<K> copy(){return new StreamDescriptor<K>(this);};
	
	/** The descriptor whose path key has the given extension appended. */
	private StreamDescriptor<K> possibility(IRvFileExt ext)
	{
		// A non-path key fails in the cast to Path before the null check, with ClassCastException.
		if (false == isQuantum()) {throw new UnsupportedOperationException();}
		Path thePath = (Path)getKey();
		if (null == thePath) {throw new UnsupportedOperationException("collapsing a non-path quantum descriptor");}
		// The cast to K is unchecked, so K is assumed to be Path here.
		K newKey = (K)ext.ensureAppend(thePath, true);
		return new StreamDescriptor<K>(this.m_source, newKey);
	}
	
	/**
	 * Gets the runtime class of <b>m_key</b>.
	 * @see #getKey()
	 * @return the runtime class of the key
	 */
	public Class<?> getKeyClass()
	{return getKey().getClass();}
	
	private StreamDescriptor<K> collapse()
	{
		if (false == isQuantum()) {throw new UnsupportedOperationException();}
		// Same source and key without extensions or concrete data, i.e. the non-quantum form.
		return new StreamDescriptor<K>(this.m_source, this.m_key);
	}
	
	@Override public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder(); 
		stringBuilder.append("Source: "); stringBuilder.append(this.m_source.toString());
		Object path = getKey();
		if (null != path)
		{stringBuilder.append("\n"); stringBuilder.append("with Key: ");
			stringBuilder.append(path.toString());}
		else if (null != this.m_dataConcrete)
		{stringBuilder.append("\n"); stringBuilder.append("with Data: ");
			stringBuilder.append(this.m_dataConcrete.toString());}
		// Extensions are appended on the same line, e.g. " (Quantum: png, jpg)".
		if (false == this.m_extensions.isEmpty())
		{stringBuilder.append(m_extensions.stream().map(Object::toString).collect(Collectors.joining(", ", " (Quantum: ", ")")));}
		return stringBuilder.toString();
	}
	public boolean hasSubRectangle() {return false;}
	public @Nullable HashableRectangle getRectangle() {return null;}
	
	@Override public ISource<?> getSource() {return m_source;}

	//</editor-fold>
}
