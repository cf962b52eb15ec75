/*
 * Action that makes the table sortable exactly when the given check box is selected, reading the
 * box's current state each time it fires rather than storing a flag.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;

import org.jdesktop.swingx.JXTable;

class ToggleSortableAction extends AbstractAction {

	private static final long serialVersionUID = 1L;
	
	final DemoSetup owner;
	private final JXTable table;
	private final JCheckBox cb;

	ToggleSortableAction(DemoSetup i, String name, JXTable table,
			JCheckBox cb) {
		super(name);
		this.owner = i;
		this.table = table;
		this.cb = cb;
	}
    
    @Override
	public void actionPerformed(ActionEvent e) {
        table.setSortable(cb.isSelected());
    }
}
