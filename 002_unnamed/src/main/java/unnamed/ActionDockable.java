/*
 * An abstract dockable whose performAction asks the owner's model to show the view panel that the
 * subclass returns from getAction.
 */
package unnamed;

import bibliothek.util.Path;

import java.awt.event.ActionEvent;

public abstract class ActionDockable extends AbstractDockable {

    protected ActionDockable(WindowController controller, Path path) {
        super(controller, path);
    }

    public abstract BaseViewPanel getAction();

    protected void performAction(ActionEvent event) {
        getModel().showView(getAction());
    }
}
