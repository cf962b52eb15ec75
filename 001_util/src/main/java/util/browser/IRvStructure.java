package util.browser;

import app.appstate.RvAppState;

import javax.swing.Icon;

import util.components.treeTable.IRvTreeTableComponent;

/**
 * Tree-table node for a browser structure; by default it can neither be moved nor accept any
 * component as a child.
 */
public interface IRvStructure extends IRvTreeTableComponent {

    @Override
    default boolean allowsMove() {
        return false;
    }

    @Override
    default boolean allowsAsChild(IRvTreeTableComponent comp) {
        return false;
    }

    /**
     * Get the current instance of {@link RvAppState}.
     */
    default RvAppState appState() {
        return RvAppState.getCurrent();
    }

    // Method must only get the type of the structure (not any formating!).
    String getBrowserType();
    // Method may return a formatted name using English as language.
    String getBrowserName();
    // Method must return a tool tip text regarding the structure (can be fully tranlated text).
    String getBrowserTip();

    /**
     * Returns null unless overridden, meaning the structure has no icon of its own.
     */
    default Icon getIcon() {
        return null;
    }

    <L extends IRvStructureListener> void addListener(L listener);
}
