package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * The class defines how to process the actions
 * of pressing right mouse button over the required table row.
 */
class RowPopupListener extends MouseAdapter {
    final ModelEditorDialog owner;
    private final JTable table;

    /**
     * Basic listener constructor.
     *
     * @param owner ModelEditorDialog
     * @param table target table
     */
    RowPopupListener(ModelEditorDialog owner, JTable table) {
        this.owner = owner;
        this.table = table;
    }

    /**
     * Defines the behavior for event of pressing
     * the right mouse button over a table row
     *
     * @param event {@link MouseEvent}
     */
    @Override
    public void mousePressed(MouseEvent event) {
        PlaybackTimeline screenCapture = MainFrame2.getInstance().getAutoSaver();
        if (SwingUtilities.isRightMouseButton(event) && !screenCapture.isFrameVisible()) {
            final int SELECTED_ROW = table.rowAtPoint(event.getPoint());
            if (SELECTED_ROW >= 0 && SELECTED_ROW < table.getRowCount()) {
                table.setRowSelectionInterval(SELECTED_ROW, SELECTED_ROW);
                owner.showPopup(event);
            }
        }
    }
}
