package unnamed;

import app.site.RvEditableLocator;
import app.site.RvEditableSiteStructurePov;
import converter.pano.PanoConverter;
import pov.RvLocator;
import tasks.RvTask;

/**
 * Converts a station from its source image to a UHD station: the 001 converter works on an editable
 * copy of the station, whose result is saved back into it.
 */
public final class Transfer {

	private Transfer() {
	}

	public static boolean convert(RvLocator item, RvEditableSiteStructurePov pov, RvTask task) {
		RvEditableLocator editable = new RvEditableLocator(item);
		return PanoConverter.convertUHD(editable, pov, task) && editable.save();
	}
}
