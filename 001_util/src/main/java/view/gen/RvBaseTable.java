/*
 * A read-only Swing table built on JXTable, where each instance owns its own DefaultTableModel.
 * createTable sets the headers, single-row selection and the column control. It must run before
 * setColumInvisible or aligneTextCollone, which look up columns by index. Edits through the table
 * are refused or dropped, so contents change only through getModel(). The mouse and key listener
 * methods do nothing.
 */
package view.gen;

import app.deitem.RvDEItem;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.DefaultListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXTable;

import util.logging.Rvlog;

public class RvBaseTable extends JXTable implements KeyListener, MouseListener {
	@SuppressWarnings("rawtypes")
	public Class getColumnClass(int column) {

		// The column class is taken from the value in row 0. On an empty table, or a null in row
		// 0, the exception is logged and null is returned.
		Class column_class = null;
		try {
			column_class = getValueAt(0, column).getClass();
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return column_class;
	}
	public RvDEItem item = null;
	/**
	 * Each instance has its own model, with its own rows and column headers.
	 */
	private DefaultTableModel model;

	public RvBaseTable() {
		super(new DefaultTableModel());
		model = (DefaultTableModel) super.getModel();
	}
	public DefaultTableModel getModel() {
		// The super constructor can call getModel before this field is assigned, so the fallback
		// returns the model that JTable holds.
		return model != null ? model : (DefaultTableModel) super.getModel();
	}
	public boolean isCellEditable(int iRowIndex, int iColumnIndex) {
		return false;
	}
	public void setValueAt(Object value, int row, int col) {
	}
	public void createTable(String[] aHeader) {

		setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		model.setColumnIdentifiers(aHeader);
		setColumnControlVisible(true);
		setModel(model);
		addMouseListener(this);
	}
	public void setColumInvisible(int nCols[]) {

		for (int i = 0; i < nCols.length; i++) {

			// Setting the preferred, minimum and maximum widths to zero hides the column on screen
			// while it stays in the model.
			getColumnModel().getColumn(nCols[i]).setPreferredWidth(0);
			getColumnModel().getColumn(nCols[i]).setMinWidth(0);
			getColumnModel().getColumn(nCols[i]).setMaxWidth(0);
		}

	}
	public void aligneTextCollone(int nCol, int nAlign) {

		DefaultTableCellRenderer custom = new DefaultTableCellRenderer();

		custom.setHorizontalAlignment(nAlign);
		getColumnModel().getColumn(nCol).setCellRenderer(custom);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent e) {

		int irow = getSelectedRow();

	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}
	@Override
	public void keyPressed(KeyEvent e) {
	}
	@Override
	public void keyReleased(KeyEvent e) {
	}
	@Override
	public void keyTyped(KeyEvent e) {
	}
}
