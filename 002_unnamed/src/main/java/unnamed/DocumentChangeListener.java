/*
 * Forwards every insert, remove and attribute change in a watched Swing document to the owning
 * panel's enableNextButton, so any edit of the text triggers the same call.
 */
package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener implements DocumentListener {

    final TextAnalysisPanel owner;

    DocumentChangeListener(TextAnalysisPanel owner) {
        this.owner = owner;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        notifyOwner();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        notifyOwner();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        notifyOwner();
    }

    public void notifyOwner() {
        owner.enableNextButton();
    }
}
