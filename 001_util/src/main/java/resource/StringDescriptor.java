/*
 * Describes a resource whose data is delivered as a String, either located by a source and key, or
 * holding the string itself as concrete data under CONCRETE_SOURCE with a null key.
 */
package resource;

import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;

/**
 * Describes a string resource.
 * 
 * @category lazy_loading
 */
public class StringDescriptor extends StreamDescriptor<Object>
{
	/**
	 * Creates a StringDescriptor with a Path key.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static StringDescriptor create(ISource<Path> source, Path path)
	{return new StringDescriptor(source, path);}

	public static StringDescriptor create(@NotNull String data)
	{return new StringDescriptor(data);}

	/**
	 * Builds a non-concrete descriptor from desc; only its source and key are carried over, so its
	 * extensions and any concrete data are dropped.
	 */
	public static StringDescriptor create(@NotNull StreamDescriptor<? extends Object> desc)
	{
		return new StringDescriptor(desc.m_source, desc.getKey());
	}

	@SuppressWarnings("unchecked")
	protected <T> StringDescriptor(ISource<T> source, Object path)
	{super((ISource<Object>)source, path);}

	protected StringDescriptor(@NotNull String data)
	{
		super(CONCRETE_SOURCE, null, Objects.requireNonNull(data));
	}
		
	@Override @NotNull public Class<?> getType() {return String.class;}
	
	@Override public int hashCode() {return Objects.hash(super.hashCode(), StringDescriptor.class);} // Distinct from superclass	
}
