/*
 * Action that calls stop on each task of a task group, in iterator order.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;

class StopAllAction extends AbstractAction {

	final MainWindowLauncher owner;
	private final TaskGroup group;

	StopAllAction(MainWindowLauncher mainWindowLauncher, String name, TaskGroup group) {
		super(name);
		this.owner = mainWindowLauncher;
		this.group = group;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		int mode = Task.getMode();
		Iterator iterator = group.getTasks().iterator();
		// The flag alternates between checking hasNext, which returns when the tasks run out, and
		// stopping the next task; with mode 0 the first task is stopped before any check, so the
		// group needs at least one task.
		boolean checkNext = mode != 0;
		
		while (true) {
			if (checkNext) {
				if ((!iterator.hasNext())) return;
				checkNext = false;
				continue;
			}
			((Task) iterator.next()).stop();
			checkNext = true;
		}
	}
	
}
