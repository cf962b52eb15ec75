/*
 * Re-filters a list whenever the search field's document changes. Each change rebuilds a fresh
 * model from the entries of owner.listModel that contain the trimmed, lower-cased search text,
 * ignoring case. The result list gets that model, and the owner's OK button is enabled only when
 * at least one entry matches and Constants.entryField is not empty.
 */
package unnamed;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FilterListListener implements DocumentListener {
	final Constants owner;
	private final JTextField searchField;
	private final JList resultList;
	
	FilterListListener(Constants content, JTextField filterText, JList filterResult) {
		owner = content;
		searchField = filterText;
		resultList = filterResult;
	}

	@Override public void insertUpdate(DocumentEvent e) {refreshFilter();}
	@Override public void removeUpdate(DocumentEvent e) {refreshFilter();}
	@Override public void changedUpdate(DocumentEvent e) {refreshFilter();}

	private void refreshFilter() {
		// The global flag from AbstractDockable sets only the first bounds check.
		boolean flag = AbstractDockable.isGlobalFlag();
		DefaultListModel newModel = new DefaultListModel();
		int i = 0;
		// Without the flag the first element is read before the bounds are checked.
		boolean checkBounds = flag;
		while (true) {
			if (checkBounds && i >= owner.listModel.getSize()) {
				resultList.setModel(newModel);
				owner.okButton.setEnabled(!newModel.isEmpty() && !Constants.entryField.getText().isEmpty());
				return;
			}
			String value = owner.listModel.getElementAt(i);
			// Example: typing " AL" gives the key "al", which keeps "Alpha" and drops "beta". A
			// filter of only spaces trims to nothing and keeps every entry.
			String key = searchField.getText().toLowerCase().trim();
			String valueLowerCase = value.toLowerCase();
			if (valueLowerCase.contains(key)) {
				newModel.addElement(value);
			}
			i++;
			checkBounds = true;
		}
	}
}
