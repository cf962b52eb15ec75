/*
 * Asks the user to pick one string from a list in a confirm dialog and returns it, or null when
 * the list is null or empty (after an error message) or when OK is not pressed.
 */
package util.components.dialogs;

import java.awt.Component;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import util.gen.RvUtil;

public class RvComboDialog
{
    public static String showInputDialog(Component component, String title, List<String> comboOptions,
            String defaultOption)
    {
        if (RvUtil.isNullOrEmpty(comboOptions))
        {
            JOptionPane.showMessageDialog(component, "Aucun template n'a été trouvé", "", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        JComboBox<String> combo = new JComboBox<>(comboOptions
                .toArray(new String[0]));

        // A default missing from the list gives indexOf -1, so the first option is preselected.
        int defaultIndex = comboOptions.indexOf(defaultOption);
        combo.setSelectedIndex(defaultIndex < 0 ? 0 : defaultIndex);
        if (JOptionPane.showConfirmDialog(component, combo, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
        {
            return (String) combo.getSelectedItem();
        }
        return null;
    }
}
