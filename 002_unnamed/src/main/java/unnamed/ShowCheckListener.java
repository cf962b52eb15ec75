/*
 * Reacts to a check box by giving six controls of the owning ModuleSettingsPanel the box's new
 * selection state, both as visibility and as enabled state. Each control is therefore hidden and
 * disabled together, or shown and enabled together.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/** Shows or hides the two option blocks (label, combo, button of each) together. */
class ShowCheckListener implements ActionListener {

    final ModuleSettingsPanel owner;

    ShowCheckListener(ModuleSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The event source must be a JCheckBox; attached to any other component type, this cast
        // throws ClassCastException.
        boolean selected = ((JCheckBox) event.getSource()).isSelected();
        owner.statusLabel.setVisible(selected);
        owner.statusLabel.setEnabled(selected);
        owner.firstOptionCombo.setVisible(selected);
        owner.firstOptionCombo.setEnabled(selected);
        owner.configureButton.setVisible(selected);
        owner.configureButton.setEnabled(selected);
        owner.hintLabel.setVisible(selected);
        owner.hintLabel.setEnabled(selected);
        owner.secondOptionCombo.setVisible(selected);
        owner.secondOptionCombo.setEnabled(selected);
        owner.resetButton.setVisible(selected);
        owner.resetButton.setEnabled(selected);
    }
}
