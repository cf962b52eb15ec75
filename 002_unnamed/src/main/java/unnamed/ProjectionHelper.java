package unnamed;

import java.util.List;

/** Adds to a context menu the action writing an item to the log, shown in debug mode (or always when asked). */
public final class ProjectionHelper {

	private ProjectionHelper() {
	}

	public static void addDumpAction(Object item, boolean always, List<MenuItem> items) {
		if (item == null || !(always || Settings2.isDebug())) return;
		items.add(new ActionItem(String.valueOf(item), "", () -> Log.info(String.valueOf(item))));
	}
}
