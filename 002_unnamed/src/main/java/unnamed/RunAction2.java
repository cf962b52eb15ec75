package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RunAction2 extends AbstractAction {

	final BatchTask owner;

	RunAction2(BatchTask bt, String string) {
		super(string);
		this.owner = bt;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.stop();
	}
	
}
