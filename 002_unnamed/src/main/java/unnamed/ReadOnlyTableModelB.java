/*
 * A DefaultTableModel built from rows and headers whose cells are never editable, holding its
 * LinkDialog.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

class ReadOnlyTableModelB extends DefaultTableModel {
    final LinkDialog table;

    ReadOnlyTableModelB(LinkDialog linkDialog, Object[][] o, Object[] o1) {
        super(o, o1);
        table = linkDialog;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
