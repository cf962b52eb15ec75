package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

/**
 * Adds an entry to the schedule: numbered after the entries there, named from the value field, tied to the
 * version chosen by name, between the dates of the two pickers; then shows the table again.
 */
class ResetListener implements ActionListener {

    final ModuleSettingsPanel owner;

    ResetListener(ModuleSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String name = owner.valueField.getText();
        ClipVersion parent = owner.itemsByName.get((String) owner.nameCombo.getSelectedItem());
        Date start = owner.startPicker.getDate();
        Date end = owner.endPicker.getDate();
        HistoryEntry entry = new HistoryEntry("" + (owner.schedule.getEntries().size() + 1), name,
                parent instanceof DetailRecord ? (DetailRecord) parent : null, start.getTime(), end.getTime());
        entry.setVersion(owner.schedule);
        owner.schedule.getEntries().add(entry);
        owner.tableModel.setRowCount(0);
        owner.fillTable();
    }
}
