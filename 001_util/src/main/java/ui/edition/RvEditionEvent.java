package ui.edition;

import util.orga.RvConfigurationManager;

/**
 * Event object created and sent for each edition action that happened.
 * The use of a data object is mandatory, and of the type {@link RvConfigurationManager},
 * this is to have the flexibility of always having new data being passed around
 * if we need it (it can be null...). Anyways this is meant for internal use only.
 */
public class RvEditionEvent {

	/**
	 * The types of events that can be understood by the application.
	 * <p>
	 * {@link #ANYTHING} is for a event listener, it'll pick this as almost the same as
	 * listening to "*".
	 */
	public static enum EditionEventType {
		ANYTHING,
		MODES_LIST_CHANGE,
		EDITION_START,
		EDITION_PROGRESS,
		EDITION_CANCEL,
		EDITION_END
		// TODO add as necessary
	};
	
	/**
	 * Starts live; kill sets it false so dispatchEvent stops calling the remaining listeners.
	 */
	private boolean m_live = true;
	private EditionEventType m_type;
	private IRvEditable m_target;
	private RvConfigurationManager m_data;
	
	public boolean isLive () { return m_live; } 
	
	public EditionEventType getType () { return m_type; }
	public RvEditionEvent setType (EditionEventType type) { m_type = type; return this; }
	
	public IRvEditable getTarget () { return m_target; }
	public RvEditionEvent setTarget (IRvEditable target) { m_target = target; return this; }
	
	public RvConfigurationManager getData () { return m_data; }
	public RvEditionEvent setData (RvConfigurationManager data) { m_data = data; return this; }
	
	public RvEditionEvent (EditionEventType type, IRvEditable target, RvConfigurationManager data) {
		this.m_type = type;
		this.m_target = target;
		this.m_data = data;
	}
	
	public RvEditionEvent(EditionEventType type, IRvEditable target) {
		// Events built without data get an empty configuration manager rather than null.
		this(type, target, new RvConfigurationManager());
	}
	
	/**
	 * Called by dispatchEvent before each dispatch so that kill only stops the dispatch in
	 * progress.
	 */
	public void _reset () { 
		m_live = true;
	}
	
	/**
	 * Method to "kill" the event so it cannot be handled by more listeners
	 * at the moment.
	 */
	public void kill () {
		m_live = false;
	}
	
}
