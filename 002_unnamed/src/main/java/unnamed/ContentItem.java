/*
 * Declares a list item with a title, subtitle and description that accepts state listeners, and
 * supplies defaults for its state and icon.
 */
package unnamed;

import javax.swing.Icon;

public interface ContentItem extends ItemNode {

    <L extends StateListener>
    void addListener(L listener);

    String getTitle();
    String getSubtitle();
    String getDescription();

    default ApplicationState getDefaults() {
        return ApplicationState.defaults();
    }

    default Icon getIcon() {
        return null;
    }

    /**
     * Content items are read-only by default, and no other node counts as equivalent to them.
     */
    @Override
    default boolean isEditable() {
        return false;
    }

    @Override
    default boolean isEquivalent(ItemNode other) {
        return false;
    }
}
