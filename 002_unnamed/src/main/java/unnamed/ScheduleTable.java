package unnamed;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/** The table of the entries of a schedule dialog: one row selected at a time. */
public class ScheduleTable extends JTable {

	private final ScheduleDialog owner;

	public ScheduleTable(ScheduleDialog owner, TableModel model) {
		super(model);
		this.owner = owner;
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setFillsViewportHeight(true);
	}

	public ScheduleDialog getOwner() {
		return this.owner;
	}
}
