package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class LicenseTextWatcher implements DocumentListener {
    LicenseTextWatcher(LicenseDialog dialog) {
        this.dialog = dialog;
    }

    final LicenseDialog dialog;

    @Override
    public void changedUpdate(DocumentEvent e) {
        updateEnabledState();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updateEnabledState();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        updateEnabledState();
    }

    public void updateEnabledState() {
        final String defaultId = TextAnalysisPanel.getSharedText();
        final String id = dialog.licenseField.getText();
        if (dialog.okButton != null) {
            if (id.equals("") || id.equals(dialog.placeholder)) {
                dialog.okButton.setEnabled(false);
                if (defaultId == null) {
                    return;
                }
            }
            if (KeyType.detect(id) == KeyType.LICENSE4J) {
                dialog.okButton.setEnabled(true);
                if (defaultId == null) {
                    return;
                }
            }
            dialog.okButton.setEnabled(false);
        }
    }
}
