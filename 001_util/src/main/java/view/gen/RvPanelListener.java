package view.gen;

import java.util.EventListener;

/**
 * <b>RvPanel listener</b> To intercept the various RvPanel events.
 * 
 * 
 *
 */
public interface RvPanelListener extends EventListener
{

	/**
	 * handles various events within RvPanel
	 * @param e
	 *
	 */
	public void panelEventHappened(RvPanelEvent e);
}
