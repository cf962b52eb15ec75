/*
 * Callback interface through which RvTaskManager passes each event to its registered listeners.
 */
package tasks.taskmanager;

import java.util.EventListener;

public interface RvTaskManagerListener extends EventListener {
    public void fireEvent(RvTaskManagerEvent e);
}//interface RvTaskManagerListener
