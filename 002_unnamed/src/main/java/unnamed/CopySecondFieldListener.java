/*
 * Copies the owning panel's detail field text to the system clipboard, then recolors that field
 * and the copy button with the panel's ok color.
 */
package unnamed;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopySecondFieldListener implements ActionListener {

    final TextAnalysisPanel owner;

    CopySecondFieldListener(TextAnalysisPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // A null clipboard owner means no callback arrives when another program later replaces the
        // clipboard contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(owner.detailField.getText()), null);
        owner.detailField.setForeground(owner.okColor);
        owner.copyButton.setForeground(owner.okColor);
    }
}
