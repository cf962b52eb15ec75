/*
 * Action that calls process on each task of a task group, in iterator order.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;

class ProcessAllAction extends AbstractAction {

	final MainWindowLauncher owner;
	private final TaskGroup source;

	ProcessAllAction(MainWindowLauncher mainWindowLauncher, String name, TaskGroup source) {
		super(name);
		this.owner = mainWindowLauncher;
		this.source = source;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		int mode = Task.getMode();
		Iterator iterator = source.getTasks().iterator();
		// The flag alternates between checking hasNext, which returns once the tasks are
		// exhausted, and processing the next task; with mode 0 the first task is processed before
		// any check, so the group must then hold at least one task.
		boolean checkNext = mode != 0;
		
		while (true) {
			if (checkNext) {
				if ((!iterator.hasNext())) return;
				checkNext = false;
				continue;
			}
			((Task) iterator.next()).process();
			checkNext = true;
		}
	}
}
