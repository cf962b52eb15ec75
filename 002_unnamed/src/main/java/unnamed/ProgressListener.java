/*
 * Contract through which progress messages are delivered to listeners as OwnerRef values.
 */
package unnamed;

import java.util.EventListener;

public interface ProgressListener extends EventListener {
    void onMessage(OwnerRef args);
}
