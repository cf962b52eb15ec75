/*
 * Toggles the extended panel within the owner's options panel when a checkbox changes, using a
 * label constraint built once when the class loads. Only the owner is then revalidated and
 * repainted.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class OptionToggleListener implements ActionListener {

    final ModuleSettingsPanel owner;
    private static final String label;

    // Each character is XORed with the key and a seven-step mask table
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 74;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 14;
                    break;
                case 4:
                    mask = 21;
                    break;
                case 5:
                    mask = 85;
                    break;
                default:
                    mask = 98;
                    break;
            }
            // Key and mask are combined per character. Index 0 uses 68 ^ 32 = 100 and index 1 uses
            // 68 ^ 74 = 14, repeating every seven characters.
            chars[index] = (char) (chars[index] ^ (68 ^ mask));
            index++;
        } while (index < chars.length);
        label = new String(chars).intern();
    }

    OptionToggleListener(ModuleSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {

        String[] arrStr = ScheduleDialog.getStringSource();
        JCheckBox checkbox = (JCheckBox) actionevent.getSource();

        // When the box is unchecked, the panel is removed and added back only if getStringSource
        // returns null. When it is checked, the panel is added with the label as its constraint.
        if (!checkbox.isSelected()) {

            owner.optionsPanel.remove(owner.extendedPanel);

            if (arrStr == null) {
                owner.optionsPanel.add(owner.extendedPanel, label);
            }

        } else {
            owner.optionsPanel.add(owner.extendedPanel, label);
        }

        // Validating the owner lays out the options panel again, and the repaint is requested
        // within 50 milliseconds.
        owner.validate();
        owner.repaint(50);

    }

}
