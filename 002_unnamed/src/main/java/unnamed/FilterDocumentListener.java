/*
 * Refilters a JList whenever the search field's text changes. Each insert, remove or attribute
 * change builds a new model from the owner's settingsModel, keeping every Setting whose lowercased
 * toString contains the lowercased, trimmed search text. The new model replaces the list's model,
 * and the source model is left untouched.
 */
package unnamed;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FilterDocumentListener implements DocumentListener {
    final Constants owner;
    private final JTextField searchField;
    private final JList list;

    FilterDocumentListener(Constants owner, JTextField searchField, JList list) {
        this.owner = owner;
        this.searchField = searchField;
        this.list = list;
    }

    public void insertUpdate(DocumentEvent documentEvent) {
        filterList();
    }

    public void removeUpdate(DocumentEvent documentEvent) {
        filterList();
    }

    public void changedUpdate(DocumentEvent documentEvent) {
        filterList();
    }

    private void filterList() {
        DefaultListModel defaultListModel = new DefaultListModel();
        // when the flag is off, the first element is read before the size check
        boolean globalFlag = AbstractDockable.getGlobalFlag();
        DefaultListModel defaultListModel2 = owner.settingsModel;
        int index = 0;
        while (true) {
            if (globalFlag && index >= defaultListModel2.getSize()) {
                list.setModel(defaultListModel);
                return;
            }

            Setting setting = (Setting) defaultListModel2.getElementAt(index);
            String settingText = setting.toString().toLowerCase();
            // The filter text is read again on each pass. An empty filter keeps every entry,
            // because every string contains the empty string. For example, "  Vol " becomes "vol"
            // and keeps "Volume".
            String filterText = searchField.getText().toLowerCase().trim();
            if (settingText.contains(filterText)) {
                defaultListModel.addElement(setting);
            }

            index++;
            globalFlag = true;
        }
    }
}
