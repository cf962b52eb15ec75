/*
 * Action that removes its project document from the application context singleton when fired; it
 * holds no reference to a menu.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DeleteEntryAction extends AbstractAction {

	private final ProjectDocument item;

	DeleteEntryAction(String name, ProjectDocument document) {
		super(name);
		item = document;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AppContext.getInstance().remove(item);
	}
}
