/*
 * Action whose behaviour depends on which constructor built it: the tool bar form flips its model
 * view's axes, and the browser menu form toggles an item.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleAction3 extends AbstractAction {

	final BrowserMenu owner;
	private final Accessor item;

	ToggleAction3(BrowserMenu menu, String name, Accessor item) {
		super(name);
		this.owner = menu;
		this.item = item;
	}

	private ModelViewToolBar bar;

	/** Shows or hides the axes of the tool bar's model view. */
	ToggleAction3(ModelViewToolBar root, String name) {
		super(name);
		this.owner = null;
		this.item = null;
		this.bar = root;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the tool bar constructor sets bar, so a non-null bar selects that mode; otherwise
		// the item must be a LocalizableEntity.
		if (this.bar != null) {
			this.bar.parent.setShowAxes(!this.bar.parent.isShowAxes());
			return;
		}
		((LocalizableEntity) item).toggle();
	}
}
