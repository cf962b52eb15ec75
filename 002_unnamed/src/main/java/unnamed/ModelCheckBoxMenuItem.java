/*
 * Checkbox menu item that mirrors a toggle model: it copies the model's text and selection at
 * construction and after each left single press, and it hands the inverted state to the model's
 * callback instead of toggling itself.
 */
package unnamed;

import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;

final class ModelCheckBoxMenuItem extends JCheckBoxMenuItem {

    final ToggleMenuItem model;

    ModelCheckBoxMenuItem(ToggleMenuItem menuModel) {
        model = menuModel;
        syncState();
    }

    private void syncState() {
        setText(model.getText());
        setSelected(model.isSelected());
    }

    @Override
    protected void processMouseEvent(MouseEvent event) {
        boolean toggleFlag = Settings2.isToggleFlag();
        // A left-button single press sends the inverse of the model's state to onToggle, if one is
        // set; the item's own checkmark then comes only from re-reading the model.
        if (event.getID() == MouseEvent.MOUSE_PRESSED && event.getClickCount() == 1 && event.getButton() == MouseEvent.BUTTON1) {
            boolean newState = !model.isSelected();
            if (model.onToggle != null) {
                model.onToggle.accept(newState);
            }
            syncState();
            if (!toggleFlag) {
                return;
            }
        }
        // Release events are never passed on, so the default menu-item handling, which acts on
        // release, does not toggle the item a second time.
        if (event.getID() != MouseEvent.MOUSE_RELEASED) {
            super.processMouseEvent(event);
        }
    }
}
