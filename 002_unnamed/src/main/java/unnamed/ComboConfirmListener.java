/*
 * Applies the version chosen in the controller panel's combo to a HistoryEntry, writes that
 * version's label into the panel's table and then hides the dialog.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

class ComboConfirmListener implements ActionListener {

    final DialogController owner;

    private final HistoryEntry      holder;
    private final int               column;
    private final JFrame            dialog;

    ComboConfirmListener(DialogController owner, HistoryEntry holder, int column, JFrame dialog) {
        this.owner  = owner;
        this.holder = holder;
        this.column = column;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {

        actionevent.getSource();
        String name = (String) DialogController.getPanel(owner).nameCombo.getSelectedItem();

        ClipVersion item = DialogController.getPanel(owner).itemsByName.get(name);
        // The version is stored on the holder before the table is updated. Its label goes into
        // column index 2, and the field named column is passed as the row argument of setValueAt.
        holder.version = item;

        // Update table
        DialogController.getPanel(owner).table.setValueAt(
            holder.version.getLabel(),
            column,
            2
        );

        // Close dialog
        dialog.setVisible(false);

    }

}
