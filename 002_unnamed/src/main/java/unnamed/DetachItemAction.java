/*
 * Document menu action that detaches its document when fired, calling DocumentMenu's static detach
 * method through the class rather than through the stored owner.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DetachItemAction extends AbstractAction {
	
	private static final long serialVersionUID = 1L;
	final DocumentMenu owner;
	private final ProjectDocument item;

	DetachItemAction(DocumentMenu menu, String name, ProjectDocument newItem) {
		super(name);
		this.owner = menu;
		this.item = newItem;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		DocumentMenu.detach(item);
	}
}
