/*
 * Action owned by a point cloud node that starts its task when fired; if the task is null, it does
 * nothing.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NotifyAction extends AbstractAction {
	
	final PointCloudNode owner;
	private final Task task;

	NotifyAction(PointCloudNode f, String name, Task task) {
		super(name);
		this.owner = f;
		this.task = task;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (task != null) task.start();
	}

}
