package unnamed;

import java.util.EventListener;

public interface NodeStateListener extends EventListener
{
   void onNodeOpened(Segment host);
   void onNodeClosed(Segment host);
   void onNodeChanged(Segment host);
}
