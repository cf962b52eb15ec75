package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

/** The plain-mode radio button: while it is selected, the mode combo and its settings button are disabled. */
class FirstRadioListener implements ActionListener {

    final ModuleSettingsPanel owner;

    FirstRadioListener(ModuleSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        boolean selected = ((JRadioButton) event.getSource()).isSelected();
        if (owner.extendedModeCombo != null) {
            owner.extendedModeCombo.setEnabled(!selected);
        }
        if (owner.actionButton != null) {
            owner.actionButton.setEnabled(!selected);
        }
    }
}
