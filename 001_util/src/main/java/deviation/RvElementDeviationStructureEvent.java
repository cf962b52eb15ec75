/*
 * Carries a RvConfigurationManager as its payload; RvElementDeviationStructure stores the affected
 * item under the key "ITEM".
 */
package deviation;

import util.orga.RvConfigurationManager;

public class RvElementDeviationStructureEvent
{
	private RvConfigurationManager dataManager = null;
	public RvElementDeviationStructureEvent(RvConfigurationManager dataManager)
	{
		this.dataManager = dataManager;
	}

	public RvConfigurationManager dataManager()
	{
		return dataManager;
	}
}
