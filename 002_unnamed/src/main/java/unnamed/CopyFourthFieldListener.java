/*
 * Copies the owning panel's result field text to the system clipboard, then recolors that field
 * and the apply button with the panel's ok color.
 */
package unnamed;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyFourthFieldListener implements ActionListener {

    final TextAnalysisPanel owner;

    CopyFourthFieldListener(TextAnalysisPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // A null clipboard owner means no callback arrives when another program later replaces the
        // clipboard contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(owner.resultField
                .getText()), null);
        owner.resultField.setForeground(owner.okColor);
        owner.applyButton.setForeground(owner.okColor);
    }
}
