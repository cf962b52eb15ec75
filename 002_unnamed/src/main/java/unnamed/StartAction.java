/*
 * Action that calls stop on its owning import task whenever it fires.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class StartAction extends AbstractAction {

	final ImportTask owner;

	StartAction(ImportTask importTask, String name) {
		super(name);
		this.owner = importTask;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.stop();
	}

}
