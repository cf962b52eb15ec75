package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** The "default" check box: while it is selected the date panel is taken out of the main panel, else put back. */
class OptionsToggleListener implements ActionListener {

    final ModuleSettingsPanel owner;
    private final JPanel panel;

    OptionsToggleListener(ModuleSettingsPanel owner, JPanel panel) {
        this.owner = owner;
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (((JCheckBox) event.getSource()).isSelected()) {
            owner.mainPanel.remove(panel);
        } else {
            owner.mainPanel.add(panel);
        }
        owner.validate();
        owner.repaint(50);
    }
}
