package unnamed;

import java.util.EventListener;

/**
 * Listener for the start and the end of exports.
 */
public interface ExportListener extends EventListener {

	void onExportStarted(Event3 event);

	void onExportFinished(Event3 event);
}
