package unnamed;

import java.util.EventListener;

/**
 * Listener for the start and the end of exports.
 */
public interface ExportListener extends EventListener {

	void onExportStarted(BaseEvent event);

	void onExportFinished(BaseEvent event);
}
