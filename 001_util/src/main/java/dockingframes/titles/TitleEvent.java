/*
 * Carries either a configuration manager or the title that raised the event. Each constructor sets
 * only one of them, so the other accessor returns null.
 */
package dockingframes.titles;

import util.orga.RvConfigurationManager;

public class TitleEvent {
	private RvConfigurationManager dataManager = null;
	private CustomTitle customTitle = null;

	public TitleEvent(RvConfigurationManager dataManager)
	{
		this.dataManager = dataManager;
	}
	
	public TitleEvent(CustomTitle customTitle) {
		this.customTitle  = customTitle;
	}
	
	public RvConfigurationManager dataManager() {
		return this.dataManager;
	}

	public CustomTitle customTitle() {
		return this.customTitle;
	}

}
