package app.deitem;

import java.util.EventListener;

/**
 * This interface is implemented by classes that want to be informed of events in items of any sort.
 * 
 *
 */

public interface RvDEItemListener extends EventListener {
	public void onEventItem(RvDEItemEvent ev);
}
