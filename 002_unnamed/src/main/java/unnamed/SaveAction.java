/*
 * Data set menu action that, when fired, calls save on the data set given at construction.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SaveAction extends AbstractAction {

	final DataSetMenu owner;
	private final DataSet src;

	SaveAction(DataSetMenu menu, String name, DataSet src) {
		super(name);
		this.owner = menu;
		this.src = src;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		src.save();
	}
}
