/*
 * Callbacks a TreeController fires, each with a TreeEvent, after its document tree or view
 * changes.
 */
package unnamed;

import java.util.EventListener;

public interface TreeListener extends EventListener
{	
	public void onNodeAdded(TreeEvent event);
	
	public void onNodeUpdated(TreeEvent event);
	
	public void onNodeRemoved(TreeEvent event);
	
	public void onViewChanged(TreeEvent event);
	
	public void onEnd(TreeEvent event);
	
}
