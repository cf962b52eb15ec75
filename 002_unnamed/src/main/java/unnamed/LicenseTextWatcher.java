/*
 * Document listener that re-evaluates the licence dialog's OK button after every insert, remove or
 * attribute change in the licence field.
 */
package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import license.format.LicenseFormat;
import panels.Panel_AdminModuleLicence;

class LicenseTextWatcher implements DocumentListener {
    LicenseTextWatcher(Panel_AdminModuleLicence dialog) {
        this.dialog = dialog;
    }

    final Panel_AdminModuleLicence dialog;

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

    /**
     * With null shared text: empty or placeholder text disables OK, a LICENSE4J key enables it,
     * and any other text disables it. With non-null shared text, the early returns are skipped and
     * every path ends at the final setEnabled(false).
     */
    public void updateEnabledState() {
        final String defaultId = TextAnalysisPanel.getSharedText();
        final String id = dialog.getLicenseField().getText();
        // Nothing happens until the dialog has created its OK button.
        if (dialog.getOkButton() != null) {
            if (id.equals("") || id.equals(dialog.getPlaceholder())) {
                dialog.getOkButton().setEnabled(false);
                if (defaultId == null) {
                    return;
                }
            }
            if (LicenseFormat.dertermineFormatKey(id) == LicenseFormat.LICENSE4J) {
                dialog.getOkButton().setEnabled(true);
                if (defaultId == null) {
                    return;
                }
            }
            dialog.getOkButton().setEnabled(false);
        }
    }
}
