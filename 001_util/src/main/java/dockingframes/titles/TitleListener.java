package dockingframes.titles;

import java.util.EventListener;

/**
 * Despite the method name, it fires on any active-state change, including deactivation.
 */
public interface TitleListener extends EventListener {
    /**
     * Called when the active state of a title has been set.
     * @param event information about this event
     */
	public void titleClicked(final TitleEvent event);
}
