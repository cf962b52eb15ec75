/*
 * Holds one image panel notification as a configuration manager of named items, such as PANEL,
 * PICKED POINT and DRAGGED, read through dataManager.
 */
package calibration;

import util.orga.RvConfigurationManager;

public class RvImagePanelEvent {
	/*
	 * Event passed to the image panel listeners
	 */
	
	private RvConfigurationManager dataManager = null;

	public RvImagePanelEvent(RvConfigurationManager dataManager) {
		this.dataManager = dataManager;
	}
	
	public RvConfigurationManager dataManager() {
		return this.dataManager;
	}
	
}
