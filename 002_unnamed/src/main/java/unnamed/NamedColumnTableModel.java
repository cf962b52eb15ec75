/*
 * Read-only table model in which every column reports String and every column shows the same
 * header, the decoded columnName, whatever names the constructor gets. Those names still set the
 * column count through DefaultTableModel, and cell values are passed through unchanged.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

class NamedColumnTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	final ColumnOwner owner;
	private static final String columnName = decode("", 57);

	// the column name is stored XOR-masked and decoded once on class load
	private static String decode(String masked, int key) {
		char[] chars = masked.toCharArray();
		int index = 0;
		do {
			// The mask for position n is key ^ mask(n % 7); with key 57 at position 0 that is 57 ^
			// 83 = 106.
			chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}


	private static int mask(int index) {
		switch (index % 7) {
			case 0:
				return 83;
			case 1:
				return 2;
			case 2:
				return 9;
			case 3:
				return 124;
			case 4:
				return 46;
			case 5:
				return 85;
			default:
				return 56;
		}
	}

	@Override
	public Class<?> getColumnClass (int iCol) {
		return String.class;
	}


	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}


	@Override
	public String getColumnName(int columnIndex) {
		// columnIndex is ignored, so all headers are identical.
		return columnName;
	}


	NamedColumnTableModel(ColumnOwner owner, Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);
		this.owner = owner;
	}
}
