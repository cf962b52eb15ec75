/*
 * Holds two static methods whose bodies are empty, so calling either returns at once with no
 * effect.
 */
package properties;

import object.misc.RvCameraItem;

import util.orga.RvConfigurationManager;

public class PM_RvCameraItem
{
	public static void updateAreaAndVolumeFields(RvConfigurationManager fields, RvCameraItem item) {
	}
	
	public static void updatePropertyPanel(RvConfigurationManager mgr, String... exceptTheseFields )
	{
	}
}
