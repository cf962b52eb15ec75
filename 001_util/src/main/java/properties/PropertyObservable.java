package properties;

import java.util.Observable;

/**
 * This wraps java.util.Observable. Observers are only notified after setChanged().
 */
public class PropertyObservable extends Observable	{
	
	// the property of this observable, if applicable
	final IProperty m_property;

	/** @param prop is null if not connected to a property */
	public PropertyObservable(IProperty prop)	
	{	
		// A null value here means the observable is not tied to any property.
		m_property = prop;
	}
	
	/**
	 * Dispatch an event to the observers.
	 * @param oldValue the value before the change
	 */
	public void dispatch(Object oldValue) {
		// Without setChanged(), notifyObservers does nothing.
		setChanged();
		notifyObservers(new PropertyEvent(this,oldValue));
	}

}
