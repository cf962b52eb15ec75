/*
 * A JXTreeTable tied to a TreeTableDialog; it shows a wait cursor whenever it is disabled and the
 * default cursor when it is enabled.
 */
package unnamed;

import java.awt.Cursor;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

class TreeTableView extends JXTreeTable {
	final TreeTableDialog owner;

	TreeTableView(final TreeTableDialog host, final TreeTableModel dataModel) {
		super(dataModel);
		owner = host;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// show a wait cursor while the component is disabled
		this.setCursor(new Cursor(enabled ? Cursor.DEFAULT_CURSOR
				: Cursor.WAIT_CURSOR));
	}

}
