/*
 * Combo box model that, whenever a non-null item is selected, pushes the settings of the item
 * chosen in the form's profile box into that form. If that item is a placeholder, the form is
 * reloaded instead.
 */
package unnamed;

import java.util.Map;
import java.util.function.BiConsumer;

import javax.swing.DefaultComboBoxModel;

public class ComboItemModel extends DefaultComboBoxModel<ComboItem> {

    private static final long serialVersionUID = 6799329061698469646L;
    final SettingsPanel form;

    public ComboItemModel(SettingsPanel settingsPanel, ComboItem[] items) {
        super(items);
        form = settingsPanel;
    }

    @Override
    public ComboItem getSelectedItem() {
        return (ComboItem) super.getSelectedItem();
    }

    @Override
    public void setSelectedItem(Object item) {
        super.setSelectedItem(item);
        // A null selection only clears the model and applies nothing to the form.
        if (item != null) {
            applySelection();
        }
    }

    private void applySelection() {
        // The selection is read from the form's profile box, not from this model, so whatever that
        // box reports is what gets applied.
        ComboItem selected = (ComboItem) form.profileBox.getSelectedItem();
        if (selected == null) {
            return;
        }
        if (selected instanceof PlaceholderItem) {
            form.reload();
            return;
        }
        Map settings = selected.getSettings();
        final SettingsPanel panel = form;
        BiConsumer<PropertyKey, String> applier = (key, value) -> panel.applySetting(key, value);
        // Each key/value entry of the settings map is handed to applySetting in the map's
        // iteration order.
        settings.forEach(applier);
    }
}
