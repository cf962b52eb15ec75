package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

/** GatedCellEditor: cells edit only while the table is neither read-only nor locked. */
class GatedCellEditorTest {

	@Test
	void editsOnlyOpenTables() {
		ResultTable table = new ResultTable(new DefaultTableModel(1, 1));
		GatedCellEditor editor = new GatedCellEditor(table, new JTextField());
		table.setFlags(false, false, false, true);
		assertTrue(editor.isCellEditable(null));
		table.setFlags(false, true, false, true);
		assertFalse(editor.isCellEditable(null));
		table.setFlags(false, false, true, true);
		assertFalse(editor.isCellEditable(null));
	}
}
