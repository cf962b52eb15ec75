package unnamed;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

public interface CheckTreeNode extends TimedElement {

    @Override
    default boolean isExpandable() {
        return true;
    }

    @Override
    default boolean isMixed() {
        return false;
    }

    @Override
    boolean isSelected();

    void setSelected(boolean flag);

    default void setPartial(boolean enabled) {
        throw new UnsupportedOperationException();
    }

    boolean isPartial();

    String getName();

    /** The child nodes (the nodes are tree nodes). */
    Enumeration<TreeNode> children();

    /** The key the node is logged under: its name. */
    default String getKey() {
        return getName();
    }
}
