package unnamed;

import rv3D.NotNull;

import java.util.Collection;
import java.util.List;

/**
 * A selection group whose menu items come from the current workspace's item factory.
 *
 * @see Attributed
 */
class ActionSelectionGroup extends SelectionGroup implements Attributed {

    public ActionSelectionGroup(List<ConfigEvent> items) {
        super(items);
    }

    @Override
    public Collection<MenuItem> getItems(@NotNull PointerContext ly) {
        Workspace pr = Workspace.current();
        MenuItemFactory itemTree = pr != null ? pr.getItemFactory() : null;

        if (itemTree != null) {
            return itemTree.getToolItems(ly);
        }
        return null;
    }
}
