/*
 * Carries a notification's data in a configuration manager; RvElementGCStructure stores the
 * concerned item there under the key "ITEM".
 */
package orys.view.platines;

import util.orga.RvConfigurationManager;

//=============================	
//class to define event with informations
//=============================

public class RvElementGCStructureEvent 
{
	private RvConfigurationManager dataManager = null;

	public RvElementGCStructureEvent(RvConfigurationManager dataManager)
	{
		super();
		this.dataManager = dataManager;
	}
	public RvConfigurationManager dataManager() {
		return dataManager;
	}
}
