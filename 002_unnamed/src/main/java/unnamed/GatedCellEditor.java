/*
 * Text-field cell editor that refuses to start editing while the result table is read-only or
 * locked, and otherwise defers to the default click-count rule.
 */
package unnamed;

import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

class GatedCellEditor extends DefaultCellEditor {
    final ResultTable options;

    GatedCellEditor(ResultTable cmdOptions, JTextField textField) {
        super(textField);
        options = cmdOptions;
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        // Either table flag blocks editing, and it is checked before the event itself is examined.
        int action = options.readOnly || options.locked ? 1 : 0;
        if (action != 0) {
            return false;
        }
        if (!super.isCellEditable(event)) {
            return false;
        }
        return true;
    }
}
