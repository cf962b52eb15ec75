package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

/** Hands the panel's own element to the action (which opens its option editor). */
class ConfigItemListener implements ActionListener {

    final ModuleSettingsPanel owner;
    private final Consumer<ConfigEvent> action;
    private final ConfigEvent element;

    ConfigItemListener(ModuleSettingsPanel owner, Consumer<ConfigEvent> action, ConfigEvent element) {
        this.owner = owner;
        this.action = action;
        this.element = element;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        action.accept(element);
    }
}
