/*
 * Table model that shows the given rows and column names and refuses every edit; the owning frame
 * is stored and not read here.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

class ReadOnlyTableModel extends DefaultTableModel
{

	final TransformFrame owner;


	ReadOnlyTableModel(TransformFrame owner, Object[][] rows, Object[] columnNames)
	{
		super(rows, columnNames);

		this.owner = owner;
	}


	@Override
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}
}
