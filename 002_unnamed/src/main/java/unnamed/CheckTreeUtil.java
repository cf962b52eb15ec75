/*
 * Keeps the check state of a Swing tree of CheckTreeNode consistent. propagateToChildren pushes a
 * node's state down to its children, refreshState recomputes a parent's selected and partial flags
 * from its children, and updateAncestors repeats that up to the root. Nodes that are
 * AbstractCountingNode also get their counts updated and their model refreshed. Several branches
 * depend on whether the static DisplayOptions tokens are set, which is read again on each call.
 */
package unnamed;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

public class CheckTreeUtil {

    static final Log log;

    /**
     * Filled by the static block with seven ItemPath constants.
     */
    static final ItemPath[] itemPaths;

    public static final int SLOT_0 = 0;
    public static final int SLOT_1 = 1;
    public static final int SLOT_2 = 2;
    public static final int SLOT_3 = 3;
    public static final int SLOT_4 = 4;
    public static final int SLOT_5 = 5;
    public static final int SLOT_6 = 6;

    private static final String format;

    /**
     * Climbs through getParent until null, refreshing each CheckTreeNode on the way so a change to
     * a leaf reaches every ancestor; nodes that are not checkable are passed through without a
     * refresh.
     */
    static void updateAncestors(TreeNode node) {
        if (node == null) return;

        if (node instanceof CheckTreeNode) {
            CheckTreeNode asNode = (CheckTreeNode) node;
            refreshState(asNode);
        }

        node = node.getParent();
        updateAncestors(node);
    }

    /**
     * Derives a parent's state from its children: all starts true and any false, and each child
     * can only turn all false or any true. When they end up different the children disagree; when
     * equal, all tells whether every child is mixed.
     */
    static void refreshState(CheckTreeNode parent) {
        String[] identifiers = DisplayOptions.getTokens();

        boolean all = true;
        boolean any = false;
        boolean wasChecked = parent.isSelected();

        Enumeration children = parent.children();
        update:
        {
            // without children the first element is only taken when no tokens are set
            boolean skipCheck;
            if (children != null && children.hasMoreElements()) {
                skipCheck = false;
            } else {
                // With no children the parent is deselected; when tokens are set the rest of the
                // block is skipped and only the count update below can run.
                parent.setSelected(false);
                if (identifiers != null) break update;
                skipCheck = true;
            }

            for (; skipCheck || children.hasMoreElements(); skipCheck = false) {
                TreeNode child = (TreeNode) children.nextElement();
                if (child instanceof CheckTreeNode) {
                    CheckTreeNode checkable = (CheckTreeNode) child;
                    if (checkable.isSelected()) {
                        all = false;
                        any = true;
                        if (identifiers == null) {
                            any |= checkable.isMixed();
                            all &= checkable.isMixed();
                        }

                    } else {
                        any |= checkable.isMixed();
                        all &= checkable.isMixed();
                    }
                }

                // With tokens set the loop stops at the first child that makes all and any differ,
                // since all only ever turns false and any only turns true, so they can never
                // become equal again.
                if (all != any && identifiers != null) {
                    break;
                }

            }

            if (all != any) {
                parent.setSelected(true);
                if (identifiers == null) {
                    parent.setSelected(false);
                    parent.setPartial(all);
                }
            } else {
                parent.setSelected(false);
                parent.setPartial(all);
            }
        }

        // Counts and the model are refreshed only for counting nodes whose selected state changed
        // during this call, so an unchanged node causes no model update.
        if (parent instanceof AbstractCountingNode && parent.isSelected() != wasChecked) {
            AbstractCountingNode countingParent = (AbstractCountingNode) parent;
            countingParent.model.refreshNode(parent);
            countingParent.updateCount(countingParent.model.getCount(), false);
        }
    }

    static void propagateState(CheckTreeNode node) {
        propagateToChildren(node, true);
    }

    static void propagateToChildren(CheckTreeNode node, boolean updateRoot) {
        String[] identifiers = DisplayOptions.getTokens();
        // The target state is the inverse of the node's mixed flag; expandable children whose
        // mixed flag already differs from it are recursed into without updating the root.
        boolean select = !node.isMixed();

        // the first element is taken unchecked only when no tokens are set
        boolean skipCheck = identifiers == null;
        for (Enumeration children = node.children(); skipCheck || (children != null && children.hasMoreElements()); skipCheck = false) {
            TreeNode child = (TreeNode) children.nextElement();
            if (child instanceof CheckTreeNode) {
                CheckTreeNode checkable = (CheckTreeNode) child;

                if (checkable.isExpandable() && checkable.isMixed() != select) {
                    propagateToChildren(checkable, false);
                }
            }
        }

        // The partial flag is set only after the children, so refreshState below sees the updated
        // children.
        node.setPartial(select);

        if (node instanceof AbstractCountingNode) {
            AbstractCountingNode parent = (AbstractCountingNode) node;

            // update the counts of this node and all counting ancestors
            boolean checkType = identifiers != null;
            // Climbs from this node through each counting ancestor, updating its count from its
            // model; with tokens set it stops at the first parent that is not an
            // AbstractCountingNode.
            while (!checkType || parent instanceof AbstractCountingNode) {
                checkType = true;
                parent.updateCount(parent.model.getCount(), false);
                if (parent.getParent() instanceof AbstractCountingNode || identifiers == null) {
                    parent = (AbstractCountingNode) parent.getParent();
                } else {
                    break;
                }
            }

            refreshState(node);
            parent = (AbstractCountingNode) node;
            parent.model.refreshNode(parent);
        } else {
            return;
        }

        // Only the outermost call, from propagateState, refreshes the ancestors; recursive calls
        // pass false so each ancestor is refreshed once.
        if (updateRoot) {
            AbstractCountingNode countingNode = (AbstractCountingNode) node;
            updateAncestors(countingNode.getParent());
        }
    }

    static String formatItem(TimedElement node) {
        return formatSizes(node.getElapsed(), node.getTotal());
    }

    /**
     * Both values pass through CollectionUtil.formatSize before being placed into the decoded
     * format string.
     */
    static String formatSizes(long current, long total) {
        return String.format(format, CollectionUtil.formatSize(current), CollectionUtil.formatSize(total));
    }

    static {
        // the format is stored XOR-masked
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 97;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 69;
                    break;
                case 4:
                    mask = 32;
                    break;
                case 5:
                    mask = 78;
                    break;
                default:
                    mask = 112;
                    break;
            }
            // Each character is XORed with 28 combined with a key that cycles over the seven case
            // values by index.
            chars[index] = (char) (chars[index] ^ (28 ^ mask));
            index++;
        } while (index < chars.length);

        format = new String(chars).intern();
        log = Log.getLogger();
        itemPaths = new ItemPath[] {ItemPath.q, ItemPath.o, ItemPath.p, ItemPath.h_3, ItemPath.g, ItemPath.b, ItemPath.c};
    }
}
