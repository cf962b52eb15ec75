package planning.my4DElement.tasks;

import java.util.EventListener;

/** Task structure listening is done through this object
 */
public interface RvMy4DTaskStructureListener extends EventListener
{
	/** called by the task structure to notify us of a new task
	 * @param e event about what has been done in the structure
	 */
	public void taskCreated(RvMy4DTaskStructureEvent e);
	/** called by the task structure to notify us that a task's properties have changed
	 * @param e event about what has been done in the structure
	 */
	public void taskModified(RvMy4DTaskStructureEvent e);
	/** called by the task structure to notify us that a task has been deleted
	 * @param e event about what has been done in the structure
	 */
	public void taskDeleted(RvMy4DTaskStructureEvent e);
	/** called by the task structure to notify us that the structure has been modified
	 * @param e event about what has been done in the structure
	 */
	public void structureModified(RvMy4DTaskStructureEvent e);
	/** called by the task structure to notify us that something that does not affect the structure has been modified
	 */
	public void structureModifiedLight(RvMy4DTaskStructureEvent e);
}
