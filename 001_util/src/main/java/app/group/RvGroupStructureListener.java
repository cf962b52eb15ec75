package app.group;

import java.util.EventListener;

/**
 * Extends EventListener so it fits the standard listener registration pattern.
 */
public interface RvGroupStructureListener extends EventListener {

    // listeners are attached to groups
    public void onEventGroup(RvGroupStructureEvent event);

}
