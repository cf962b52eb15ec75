/*
 * Holds one value of type T and returns it for every property read; a write replaces that value,
 * and the provider lists no properties.
 */
package object.misc;

import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;

import util.logging.Rvlog;

/** Simple provider for a single object of some class */
public class RvSingleProvider<T> implements IRvPropertyProvider
{
	protected T m_value;

	public RvSingleProvider(T object) {
		m_value = object;
	}

	@Override
	public Object getValue(IProperty prop)
	{
		return m_value;
	}

	@Override
	public String contextDependentType()
	{
		return "Single";
	}

	@Override
	public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld)
	{
		try {
			// The unchecked cast to T does no runtime check, so any newValue, including null, is
			// stored and true returned.
			m_value = (T)newValue;
			return true;
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return false;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.of();
	}
}
