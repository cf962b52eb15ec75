/*
 * Carries the value before and after a progress change; the new value is fixed at construction,
 * while the old one can be replaced later through setOldValue.
 */
package util.progressbar;

public class RvProgressEvent {
    private Object m_newValue = null;
    private Object m_oldValue = null;
    
    public RvProgressEvent(final Object oldValue, final Object newValue) {
        m_oldValue = oldValue;
        m_newValue = newValue;
    }
    
    public Object newValue() {
        return m_newValue;
    }
    
    public Object oldValue() {
        return m_oldValue;
    }
    
    public void setOldValue(final Object _oldValue) {
        m_oldValue = _oldValue;
    }
}
