package tasks;

import util.orga.RvConfigurationManager;

/**
 * specifies an event from a task
 * 
 */
public class RvTaskEvent {

	/**
	 * manager involved in the event
	 */
	private RvConfigurationManager dataManager = null;

	/**
	 * constructor
	 * 
	 * @param dataManager data manager related to event (one or more items)
	 */
	public RvTaskEvent(RvConfigurationManager dataManager) {
		// The manager is stored as given, without copying; listeners read items from it by key.
		this.dataManager = dataManager;
	}

	/**
	 * give back data manager
	 * 
	 * @return the associated data manager
	 */
	public RvConfigurationManager dataManager() {
		return dataManager;
	}
}
