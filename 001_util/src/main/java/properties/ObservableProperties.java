/*
 * Keeps, for each property, an observable that notifies its observers when that property changes.
 * The map and each per-property observable are created lazily on the first observe. Stopping and
 * dispatching never create anything and do nothing for a property that nobody observes.
 */
package properties;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Optional;

public class ObservableProperties
{
	private Map<IProperty, PropertyObservable>	m_map;

	public void observeProperty(IProperty property, Observer observer)
	{
		getPropertyObservable(property, true)
				.addObserver(observer);
	}

	public void stopObservingParameter(IProperty property, Observer observer)
	{
		Optional.ofNullable(getPropertyObservable(property, false))
				.ifPresent(able -> able.deleteObserver(observer));
	}

	public void dispatchPropertyChange(IProperty property, Object oldValue)
	{
		// Only the old value is passed to observers, and a property that was never observed is
		// skipped without creating its entry.
		Optional.ofNullable(getPropertyObservable(property, false))
				.ifPresent(able -> able.dispatch(oldValue));
	}

	// ///////////////////////////////////////
	// HELPER
	// ///////////////////////////////////////

	private PropertyObservable getPropertyObservable(IProperty property, boolean bCreateIfAbsent)
	{
		Map<IProperty, PropertyObservable> map = getObservableMap(bCreateIfAbsent);

		// On the first request, computeIfAbsent builds the observable from the property itself and
		// stores it for later calls.
		if (bCreateIfAbsent)
			return map.computeIfAbsent(property,
					PropertyObservable::new);
		else
		{
			if (map != null)
				return map.get(property);
			else
				return null;
		}
	}

	private Map<IProperty, PropertyObservable> getObservableMap(boolean createIfAbsent)
	{
		if (m_map == null && createIfAbsent)
			m_map = new HashMap<>(16);

		return m_map;
	}
}
