package syvaNia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A property table sorted by the user: the selected row is the entry shown on it. */
class PropertyListModelTest {

	@Test
	void selectedRowOfASortedTableIsTheEntryShown() throws Exception {
		PropertyEntry.Section section = new PropertyEntry.Section("section");
		section.add(new PropertyEntry("ALPHA", "1"));
		section.add(new PropertyEntry("BETA", "2"));
		section.add(new PropertyEntry("GAMMA", "3"));
		PropertyListModel model = new PropertyListModel();
		model.setSourceSection(section);
		String[] selected = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			PropertyListModel.Table table = model.createTable();
			table.setEditable(true, true, true, true);
			JTable jtable = null;
			for (var c : table.getComponents())
				if (c instanceof JTable)
					jtable = (JTable) c;
			// the user sorts the names in reverse order and picks the first row shown
			jtable.getRowSorter().setSortKeys(List.of(new SortKey(PropertyListModel.PropertyTableColumns.col_name.getIndex(), SortOrder.DESCENDING)));
			jtable.setRowSelectionInterval(0, 0);
			selected[0] = table.getSelectedEntry().getName();
		});
		assertEquals("GAMMA", selected[0]);
	}
}
