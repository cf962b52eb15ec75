/*
 * Copies the owning panel's note field text to the system clipboard, then recolors that field and
 * the print button with the panel's ok color.
 */
package unnamed;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyThirdFieldListener implements ActionListener {

    final TextAnalysisPanel owner;

    CopyThirdFieldListener(TextAnalysisPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // A null clipboard owner means no callback arrives when another program later replaces the
        // clipboard contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(owner.noteField
                .getText()), null);
        owner.noteField.setForeground(owner.okColor);
        owner.printButton.setForeground(owner.okColor);
    }
}
