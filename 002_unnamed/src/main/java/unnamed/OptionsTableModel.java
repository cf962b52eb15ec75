package unnamed;

import javax.swing.table.AbstractTableModel;

class OptionsTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private String[] columnNames;

	private Object[][] rows;
	final Options owner;

	OptionsTableModel(Options options) {
		super();

		owner = options;

		columnNames = new String[]{labels[2], labels[11], labels[15], labels[25], labels[9]};

		rows = new Object[][]{
				{labels[26], labels[3], labels[21], Integer.valueOf(5), Boolean.valueOf(false)},
				{labels[0], labels[18], labels[12], Integer.valueOf(3), Boolean.valueOf(true)},
				{labels[20], labels[23], labels[13], Integer.valueOf(2), Boolean.valueOf(false)},
				{labels[8], labels[1], labels[22], Integer.valueOf(20), Boolean.valueOf(true)},
				{labels[17], labels[24], labels[4], Integer.valueOf(10), Boolean.valueOf(false)},};
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return rows.length;
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	public Object getValueAt(int row, int col) {
		return rows[row][col];
	}

	/*
	 * JTable uses this method to determine the default renderer/
	 * editor for each cell.  If we didn't implement this method,
	 * then the last column would contain text ("true"/"false"),
	 * rather than a check box.
	 */
	public Class<? extends Object> getColumnClass(int c) {
		return getValueAt(0, c).getClass();
	}

	/*
	 * Don't need to implement this method unless your table's
	 * editable.
	 */
	public boolean isCellEditable(int row, int col) {
		//Note that the data/cell address is constant,
		//no matter where the cell appears onscreen.
		return col >= 2;
	}

	/*
	 * Don't need to implement this method unless your table's
	 * data can change.
	 */
	public void setValueAt(Object object, int row, int col) {
		if (owner.debug) {
			System.out.println(labels[7] + row + "" + col + labels[16] + object + labels[19] + object.getClass() + "");
		}
		rows[row][col] = object;

		fireTableCellUpdated(row, col);

		if (owner.debug) {
			System.out.println(labels[5]);
			dumpTable();
		}
	}

	private void dumpTable() {
		int numRows = getRowCount();
		int numCols = getColumnCount();
		for (int i = 0; i < numRows; i++) {
			System.out.print(labels[6] + i + "");
			for (int j = 0; j < numCols; j++) {
				System.out.print(labels[10] + rows[i][j]);
			}
			System.out.println();
		}
		System.out.println(labels[14]);
	}

	private static final String[] labels;

	static {
		// decode the packed string table: two blocks of length-prefixed parts, each XORed with a key and a rotating mask
		String[] decoded = new String[27];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int partLength = 4;
		int key = 1;
		boolean lastBlock = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			int i = 0;
			do {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 104;
					break;
				case 1:
					mask = 83;
					break;
				case 2:
					mask = 102;
					break;
				case 3:
					mask = 16;
					break;
				case 4:
					mask = 45;
					break;
				case 5:
					mask = 103;
					break;
				default:
					mask = 44;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
				i++;
			} while (i < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			partLength = 10;
			pos = -1;
			key = 45;
			lastBlock = true;
		}
		labels = decoded;
	}
}
