package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import planning.my4DElement.kinematics.My4DynKinematic;

/**
 * The table of a kinematic's elements, as in the 001 kinematic edition frame
 * (planning.IHM.kinematic.My4DKinematicEditionPanel): one row per element, edited through
 * PropertyTableModel and, on a right click, TableMouseListener (delete a row, change a duration).
 */
class PlanEditor extends JFrame {

	final Map<String, Integer> columnIndex = new HashMap<>();
	final My4DynKinematic itinerary;
	final DefaultTableModel model;
	final JTable table;

	PlanEditor(My4DynKinematic itinerary, Object[][] rows, Object[] columnNames) {
		this.itinerary = itinerary;
		for (int i = 0; i < columnNames.length; i++)
			columnIndex.put(columnNames[i].toString(), i);
		model = new PropertyTableModel(this, rows, columnNames);
		// columns take the class of their values, so number cells are edited as Double
		table = new JTable(model) {
			@Override
			public Class<?> getColumnClass(int column) {
				Object value = getRowCount() > 0 ? getValueAt(0, column) : null;
				return value == null ? String.class : value.getClass();
			}
		};
		table.addMouseListener(new TableMouseListener(this));
		add(new JScrollPane(table));
	}
}
