package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

public class DataTable extends JXTable implements KeyListener, MouseListener {

	public DataTable() {
		super(sharedModel);
	}

	private static DefaultTableModel sharedModel = new DefaultTableModel();

	/** The view whose objects the table lists (null for a table made without one). */
	private FilteredView view;

	/**
	 * The table of a tab of the main frame: the columns of the view's model, by their names (the renderer
	 * map holds each column's name, without its width) and widths, the row height and sorting of the
	 * table settings. The parameters, title renderers and renderer settings are those of the settings
	 * loaded; the shared model carries the rows.
	 */
	public DataTable(FilteredView view, FileTreeModel model, PropertyMap parameters, boolean sortable, int rowHeight,
			PropertyMap names, PropertyMap widths, ArrayList<PropertyMap> titleRenderers, PropertyMap renderers) {
		this();
		this.view = view;
		if (model.getColumnNames() != null) {
			setColumns(names.keySet().toArray(new String[0]));
			for (int i = 0; i < getColumnCount(); i++) {
				Object width = widths.get(getColumnName(i));
				if (width instanceof Integer) {
					getColumnModel().getColumn(i).setPreferredWidth((Integer) width);
				}
			}
		}
		if (rowHeight > 0) {
			setRowHeight(rowHeight);
		}
		setSortable(sortable);
	}

	/** The view whose objects the table lists. */
	public FilteredView getView() {
		return view;
	}

	/** Shows the table in the font size of the display settings (when they give one). */
	public void applyDisplaySettings(DisplaySettings settings) {
		if (settings != null && settings.getFontSize() > 0) {
			setFont(getFont().deriveFont(settings.getFontSize()));
		}
	}

	public DefaultTableModel getBackingModel() {
		return sharedModel;
	}

	public ProjectItem selectedItem = null;

	@Override
	public boolean isCellEditable(final int row, final int column) {
		return false;
	}

	public void setColumns(final String[] array) {
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sharedModel.setColumnIdentifiers(array);
		this.setColumnControlVisible(true);
		this.setModel(sharedModel);
		addMouseListener(this);
	}

	public void hideColumns(final int[] columns) {
		for (int i = 0; i < columns.length; i++) {
			getColumnModel().getColumn(columns[i]).setPreferredWidth(0);
			getColumnModel().getColumn(columns[i]).setMinWidth(0);
			getColumnModel().getColumn(columns[i]).setMaxWidth(0);
		}
	}

	public void setColumnAlignment(final int column, final int alignment) {
		final DefaultTableCellRenderer rr = new DefaultTableCellRenderer();
		rr.setHorizontalAlignment(alignment);
		getColumnModel().getColumn(column).setCellRenderer(rr);
	}

	@Override
	public void mouseClicked(final MouseEvent e) {

	}

	@Override
	public void mouseEntered(final MouseEvent e) {

	}

	@Override
	public void mouseExited(final MouseEvent e) {

	}

	@Override
	public void mousePressed(final MouseEvent e) {
		getSelectedRow();

	}

	@Override
	public void mouseReleased(final MouseEvent e) {

	}

	@Override
	public void keyPressed(final KeyEvent e) {
	}

	@Override
	public void keyReleased(final KeyEvent e) {

	}

	@Override
	public void keyTyped(final KeyEvent e) {

	}

	@Override
	public Class getColumnClass(int columnIndex) {

		try {
			getValueAt(0, columnIndex).getClass();
		} catch (Exception ex) {
			Log.logger.error(Log.describe(ex));
		}
		return null;
	}

	@Override
	public TableModel getModel() {
		return this.getBackingModel();
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
		return;
	}
}
