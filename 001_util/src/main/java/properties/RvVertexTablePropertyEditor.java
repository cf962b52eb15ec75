package properties;

import java.awt.Rectangle;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import tuples.Points.Point3f;

import util.units.RvUtilUnits;

/**
 * This property editor lists the vertices of a line or polygon (a VERTEX_LIST property), one row
 * per vertex with its coordinates in the user's length unit. Selecting a row selects that vertex
 * in the provider.
 */
public class RvVertexTablePropertyEditor extends RvTablePropertyEditor {

	private static final String[] HEADERS = { "#", "X", "Y", "Z" };

	protected RvVertexTablePropertyEditor(PM_TableFieldDescriptor desc) {
		super(desc);
		if (desc.getType() != TypeField.VERTEX_LIST)
			throw new IllegalArgumentException("Vertex table editors can only edit a list of vertices.");
	}

	@Override
	protected JTable createTable() {
		JTable table = new JTable(new DefaultTableModel(HEADERS, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A row chosen by the user selects that vertex; rows selected while the table is filled
		// (busy) are not sent back.
		table.getSelectionModel().addListSelectionListener(e -> {
			if (e.getValueIsAdjusting() || isBusy() || table.getSelectedRow() < 0)
				return;
			getProvider().setValue(getProperty(), new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.SELECT_INDEX, null, table.getSelectedRow()), true);
		});
		return table;
	}

	/** The action's value is expected to be a PropertyList of the vertices, with its selected index. */
	@Override
	protected void informGUI(PM_Helper.ListAction valueFromProvider) {
		if (m_table == null)
			m_table = createTable();
		DefaultTableModel model = (DefaultTableModel) m_table.getModel();
		model.setRowCount(0);
		if (valueFromProvider == null || !(valueFromProvider.value() instanceof List<?>))
			return;
		List<?> vertices = (List<?>) valueFromProvider.value();
		for (int i = 0; i < vertices.size(); i++) {
			Point3f p = (Point3f) vertices.get(i);
			if (p == null)
				model.addRow(new Object[] { i + 1, "", "", "" });
			else
				model.addRow(new Object[] { i + 1, RvUtilUnits.metersToUser(p.x), RvUtilUnits.metersToUser(p.y), RvUtilUnits.metersToUser(p.z) });
		}
		int iSel = vertices instanceof PM_Helper.PropertyList<?> ? ((PM_Helper.PropertyList<?>) vertices).getSelectedIndex() : -1;
		if (iSel >= 0 && iSel < model.getRowCount()) {
			m_table.setRowSelectionInterval(iSel, iSel);
			m_table.scrollRectToVisible(new Rectangle(m_table.getCellRect(iSel, 0, true)));
		}
	}

	@Override
	protected PM_Helper.ListAction getTypedValueFromProvider() {
		Object value = getValueDirectFromProvider();
		return value instanceof PM_Helper.ListAction ? (PM_Helper.ListAction) value : null;
	}
}
