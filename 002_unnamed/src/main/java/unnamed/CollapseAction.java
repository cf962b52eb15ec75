/*
 * Project menu action that collapses its item when fired.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CollapseAction extends AbstractAction {
	
	private static final long serialVersionUID = 1L;
	final ProjectMenu owner;
	private final Accessor item;

	CollapseAction(ProjectMenu menu, String name, Accessor item) {
		super(name);
		this.owner = menu;
		this.item = item;
	}

	/**
	 * The item must actually be a Project2; the cast throws ClassCastException for any other
	 * Accessor.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		((Project2) item).collapse();
	}
}
