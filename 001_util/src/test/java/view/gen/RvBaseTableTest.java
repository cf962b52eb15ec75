package view.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Tables built on RvBaseTable: own rows and headers, and column classes taken from the rows. */
class RvBaseTableTest {

	@Test
	void twoTablesKeepTheirOwnHeaders() {
		RvBaseTable first = new RvBaseTable();
		first.createTable(new String[] { "Name", "State" });
		RvBaseTable second = new RvBaseTable();
		second.createTable(new String[] { "Task" });
		assertEquals(2, first.getModel().getColumnCount());
		assertEquals(1, second.getModel().getColumnCount());
	}

	@Test
	void aColumnClassComesFromItsFirstRow() {
		RvBaseTable table = new RvBaseTable();
		table.createTable(new String[] { "Name", "Count" });
		table.getModel().addRow(new Object[] { "scan", 3 });
		assertEquals(String.class, table.getColumnClass(0));
		assertEquals(Integer.class, table.getColumnClass(1));
	}
}
