package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DeleteEntryAction extends AbstractAction {

	private final Document3 item;

	DeleteEntryAction(String name, Document3 document) {
		super(name);
		item = document;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AppContext.getInstance().remove(item);
	}
}
