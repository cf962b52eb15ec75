package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

/** Hands the element of the version chosen by name to the action (which opens its option editor). */
class ResetItemListener implements ActionListener {

    final ModuleSettingsPanel owner;
    private final Consumer<ConfigEvent> action;

    ResetItemListener(ModuleSettingsPanel owner, Consumer<ConfigEvent> action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ClipVersion entry = owner.itemsByName.get((String) owner.nameCombo.getSelectedItem());
        SceneDocument document = entry != null ? entry.getDocument() : null;
        if (document instanceof ConfigEvent) {
            action.accept((ConfigEvent) document);
        }
    }
}
