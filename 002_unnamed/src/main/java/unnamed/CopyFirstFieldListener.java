/*
 * Copies the owning panel's flag field text to the system clipboard, then recolors that field and
 * the open button with the panel's ok color.
 */
package unnamed;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyFirstFieldListener implements ActionListener {

    final TextAnalysisPanel owner;

    CopyFirstFieldListener(TextAnalysisPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        // A null clipboard owner means no callback arrives when another program later replaces the
        // clipboard contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(owner.flagField.getText()), null);
        owner.flagField.setForeground(owner.okColor);
        owner.openButton.setForeground(owner.okColor);
    }
}
