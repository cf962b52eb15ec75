/*
 * Event object passed to RvRFStructureListener callbacks, carrying the RvConfigurationManager
 * given at construction.
 */
package tag.view;

import util.orga.RvConfigurationManager;

public class RvRFStructureEvent {
	
	private RvConfigurationManager dataManager = null;
	
	public RvRFStructureEvent(RvConfigurationManager dataManager) {
		super();
		this.dataManager = dataManager;
	}

	public RvConfigurationManager dataManager() {
		return dataManager;
	}

}
