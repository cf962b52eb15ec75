/*
 * Carries the observable that fired and the value it held before the change, for observers to
 * compare against.
 */
package properties;

public class PropertyEvent {
	private Object m_oldValue;
	private PropertyObservable m_observable;
	
	public Object getOldValue() {
		return m_oldValue;
	}
	public PropertyObservable getObservable() {
		return m_observable;
	}
	
	public PropertyEvent(PropertyObservable propertyObservable, Object oldValue) {
		m_observable = propertyObservable;
		m_oldValue = oldValue;
	}
	
	
}
