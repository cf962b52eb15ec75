package unnamed;

import java.util.EventListener;

public interface TreeListener extends EventListener
{	
	public void onNodeAdded(Event4 event);
	
	public void onNodeUpdated(Event4 event);
	
	public void onNodeRemoved(Event4 event);
	
	public void onViewChanged(Event4 event);
	
	public void onEnd(Event4 event);
	
}
