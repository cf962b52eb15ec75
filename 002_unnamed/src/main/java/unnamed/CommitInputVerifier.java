package unnamed;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

class CommitInputVerifier extends InputVerifier {

    final ImportDialog2 form;

    CommitInputVerifier(ImportDialog2 dialog) {
        form = dialog;
    }

    @Override
    public boolean verify(JComponent component) {
        form.updateStartEnabled();
        return true;
    }
}
