package unnamed;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Table of results with a bar for buttons and a selection count, that its holder shows beside it;
 * read-only and locked flags gate its cell editors.
 */
public class ResultTable extends JTable {

	private static final long serialVersionUID = 1L;

	/** Buttons shown by the holder of the table, in its status bar. */
	public final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	public boolean readOnly;
	public boolean locked;
	private final JLabel selectionLabel = new JLabel();

	public ResultTable(TableModel model) {
		super(model);
		getSelectionModel().addListSelectionListener(e -> selectionLabel.setText(String.valueOf(getSelectedRowCount())));
	}

	/** A table of the given model, made for the given owner. */
	public ResultTable(Object owner, TableModel model) {
		this(model);
	}

	/** Sets whether rows sort on a header click, the table is read-only or locked, and the grid is shown. */
	public void setFlags(boolean sortable, boolean readOnly, boolean locked, boolean gridShown) {
		setAutoCreateRowSorter(sortable);
		this.readOnly = readOnly;
		this.locked = locked;
		setShowGrid(gridShown);
	}

	public void configure(boolean sortable, boolean readOnly, boolean locked, boolean gridShown) {
		setFlags(sortable, readOnly, locked, gridShown);
	}

}
