/*
 * Action that calls stop on the batch task it was built with whenever it fires.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelBatchAction extends AbstractAction {

	final BatchTask owner;

	CancelBatchAction(BatchTask bt, String string) {
		super(string);
		this.owner = bt;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.stop();
	}
	
}
