package unnamed;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Simple form element for the ModuleSettingsPanel.
 */
class OwnedPanel extends JPanel {
    final ModuleSettingsPanel owner;
    OwnedPanel(ModuleSettingsPanel parent) {
        super();
        this.owner = parent;
    }

    /*
     * Override to pass the enabled state on to the direct child components. 
     */
    @Override
    public void setEnabled(boolean enabled) {
        String[] lastSearchStrings = ScheduleDialog.getStringSource();
        super.setEnabled(enabled);
        Component[] components = getComponents();
        int index = 0;
        if (lastSearchStrings == null && index < components.length) {
            components[index++].setEnabled(enabled);
        }
        for( ; index < components.length; index++) {
            components[index].setEnabled(enabled);
        }      
    }     
}
