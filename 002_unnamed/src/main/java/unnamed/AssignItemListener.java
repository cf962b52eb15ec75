/*
 * Confirms the choice made in a ModuleSettingsPanel by looking up the ClipVersion for the selected
 * combo name and linking it with the panel's entry in both directions before hiding the panel.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AssignItemListener implements ActionListener {

    final ModuleSettingsPanel owner;

    AssignItemListener(ModuleSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {

        String name = (String) owner.nameCombo.getSelectedItem();
        ClipVersion item = owner.itemsByName.get(name);

        // An unknown or null name gives no item, so the entry is left unchanged, but the panel
        // still closes.
        if (item != null) {
            owner.entry.setVersion(item);
            item.getEntries().add(owner.entry);
        }

        owner.setVisible(false);

    }

}
