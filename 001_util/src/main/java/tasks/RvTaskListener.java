/*
 * Callback interface through which listeners learn of a task's progress, status and inner-data
 * changes, and of its completion, cancellation, pause or resume.
 */
package tasks;

import java.util.EventListener;

public interface RvTaskListener extends EventListener {
	void progressModified(RvTaskEvent event);

	void statusModified(RvTaskEvent event);

	void innerDataModified(RvTaskEvent event);
    
    void taskCompleted(RvTaskEvent event);

    void taskCancelled(RvTaskEvent event);    

    void taskPaused(RvTaskEvent event);

    void taskResumed(RvTaskEvent event);
    
}
