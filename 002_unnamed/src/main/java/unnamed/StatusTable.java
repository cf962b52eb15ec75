package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

// JTable subclass used in tabbed panels to display status feedback.
// Highlights the row background according to the status text in column 0.
class StatusTable extends JTable {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new StatusTable with a parent reference and data model.
	 *
	 * @param owner TableTabsPanel reference
	 * @param model Status table model
	 */
	StatusTable(TableTabsPanel owner, TableModel model) {
		super(model);
		this.owner = owner;
	}

	final TableTabsPanel owner;

	/**
	 * Override renderer to apply background color depending on status value.
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
		Component comp = super.prepareRenderer(renderer, row, col);

		if (!isRowSelected(row)) {
			comp.setBackground(getBackground());
			// Get the status text and choose color accordingly
			int modelRow = convertRowIndexToModel(row);
			String status = (String) getModel().getValueAt(modelRow, 0);

			if (statusValues[0].equals(status)) {
				comp.setBackground(Color.GREEN);
			}

			if (statusValues[1].equals(status)) {
				comp.setBackground(Color.YELLOW);
			}
		}

		return comp;
	}

	// Status text values compared against column 0
    private static final String[] statusValues;
static{
    String[] pool = new String[2];
    int count = 0;
    String payload = "";
    int end = "".length();
    char code = '\u0003';
    int pos = -1;
    while (true)
    {
        pos++;
        char[] data = payload.substring(pos, pos + code).toCharArray();
        int k = 0;
        do
        {
            int mask;
            switch (k % 7)
            {
                case 0:
                    mask = 21;
                    break;
                case 1:
                    mask = 96;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 116;
                    break;
                case 4:
                    mask = 50;
                    break;
                case 5:
                    mask = 36;
                    break;
                default:
                    mask = 41;
                    break;
            }
            data[k] = (char) (data[k] ^ (30 ^ mask));
            k++;
        }
        while (k < data.length);
        pool[count++] = new String(data).intern();
        if ((pos += code) >= end)
        {
            break;
        }
        code = payload.charAt(pos);
    }
    statusValues = pool;
}

}
