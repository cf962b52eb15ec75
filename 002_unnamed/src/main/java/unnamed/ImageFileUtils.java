package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pov.LocatorHelper;
import pov.RvLocator;

/** Finds the stations with images of a folder tree for the batch tools. */
final class ImageFileUtils {

	private ImageFileUtils() {
	}

	/** The stations with an image found in the folder and its sub-folders (see LocatorHelper#findLocators), of the kinds the mode takes. */
	static List<BaseItem> scan(File folder, ScanMode mode) {
		List<BaseItem> items = new ArrayList<>();
		for (RvLocator loc : LocatorHelper.findLocators(folder, LocatorHelper.LocFilter.valueOf(mode.name()))) {
			items.add(new BaseItem(loc));
		}
		return items;
	}
}
