package app.de;

/**
 * An event from a RvDE
 *
 */

public class RvDEEvent {

	/**
	 * The RvDE where the event came from
	 */
	private RvDE m_de;

	/**
	 * In case the ActiveGroupModified event is thrown by a RvDE where the previous active group (the one just switched off)
	 * is different from null, then this variable is not null and points to it.
	 */
	private Object m_oldValue = null;

	/**
	 * The old value starts as null and stays null until setOldValue is called, so a listener must
	 * treat null as "no previous active group".
	 */
	public RvDEEvent(RvDE de) {
		m_de = de;
	}

	/**
	 * Get the RvDE where the event came from
	 * @return
	 */
	public RvDE de() {
		return(m_de);
	}
	
	/**
	 * Get the old value, if it exists
	 * @return
	 */
	public Object oldValue() {
		return(m_oldValue);
	}
	
	/**
	 * Set the old value
	 * @param oldValue
	 */
	public void setOldValue(Object oldValue) {
		m_oldValue = oldValue;
	}

	
	/**
	 * Free slot for whatever the sender wants to attach; this class never reads it.
	 */
	private Object m_userData = null;

	public Object userData() {
		return(m_userData);
	}
	
	public void setUserData(Object data) {
		m_userData = data;
	}



}
