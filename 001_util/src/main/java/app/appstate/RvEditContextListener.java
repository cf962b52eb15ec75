/*
 * Receives edit-context events from RvEditContextManager through onEvent.
 */
package app.appstate;

import java.util.EventListener;

public interface RvEditContextListener extends EventListener {
	void onEvent(RvEditContextManager.RvEditContextEvent event);
}
