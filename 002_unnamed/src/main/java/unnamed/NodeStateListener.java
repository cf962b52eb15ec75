/*
 * Callbacks for a node being opened, closed or changed, each receiving a TrackEvent.
 */
package unnamed;

import java.util.EventListener;

public interface NodeStateListener extends EventListener
{
   void onNodeOpened(TrackEvent host);
   void onNodeClosed(TrackEvent host);
   void onNodeChanged(TrackEvent host);
}
