package unnamed;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/** The table of the points of a camera dialog: one row selected at a time. */
public class PointTable extends JTable {

	private final CameraEditDialog owner;

	public PointTable(CameraEditDialog owner, TableModel model) {
		super(model);
		this.owner = owner;
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setFillsViewportHeight(true);
	}

	public CameraEditDialog getOwner() {
		return this.owner;
	}
}
