/*
 * A DefaultTableModel over the given rows and headers that refuses every cell edit and keeps its
 * ScheduleDialog.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

class ReadOnlyTableModelA extends DefaultTableModel {
    final ScheduleDialog table;

    ReadOnlyTableModelA(ScheduleDialog scheduleDialog, Object[][] o, Object[] o1) {
        super(o, o1);
        table = scheduleDialog;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
