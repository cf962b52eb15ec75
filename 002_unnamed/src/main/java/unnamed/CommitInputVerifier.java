/*
 * Input verifier that never blocks focus transfer; each verification only asks the import form to
 * refresh whether its start action is enabled.
 */
package unnamed;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

class CommitInputVerifier extends InputVerifier {

    final ImportForm form;

    CommitInputVerifier(ImportForm dialog) {
        form = dialog;
    }

    @Override
    public boolean verify(JComponent component) {
        form.updateStartEnabled();
        return true;
    }
}
