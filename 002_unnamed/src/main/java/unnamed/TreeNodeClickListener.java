/*
 * On a single click while the owner is active, finds the tree path closest to the pointer. If the
 * path's last node is a CheckTreeNode and the ExpandPolicy accepts it, the node's key is logged
 * through NodeModel.logger under a fixed key string. That key string is built once by the static
 * block.
 */
package unnamed;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

class TreeNodeClickListener extends MouseAdapter {

    final NodeModel owner;
    private final JTree tree;
    private final ExpandPolicy hitTester;
    private static final String key;

    TreeNodeClickListener(NodeModel owner, JTree tree, ExpandPolicy policy) {
        this.owner = owner;
        this.tree = tree;
        hitTester = policy;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        // Double and other multiple clicks are ignored, as is every click while the owner reports
        // inactive.
        if (evt.getClickCount() != 1 || !owner.isActive()) {
            return;
        }

        CheckTreeNode arm = null;
        // getLocation returns a new Point, so the point passed to the policy is separate from the
        // event's own.
        Point point = evt.getPoint().getLocation();
        // The closest path is chosen even when the click falls beside or below the rows, so a
        // click need not hit a node's label.
        TreePath path = tree.getClosestPathForLocation(point.x, point.y);
        Object ds;

        if ((ds = path.getLastPathComponent()) instanceof CheckTreeNode) {
            arm = (CheckTreeNode) ds;
        }

        // The policy is asked before the null test, so for a node of another type it receives arm
        // as null.
        if (hitTester.shouldExpand(arm, path, point, tree) && arm != null) {
            arm.isPartial();
            NodeModel.logger.log(key, arm.getKey());
        }
    }

    static {
        // decodes the packed key string
        char[] chars = "".toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 5;
                    break;
                case 2:
                    mask = 123;
                    break;
                case 3:
                    mask = 114;
                    break;
                case 4:
                    mask = 38;
                    break;
                case 5:
                    mask = 89;
                    break;
                default:
                    mask = 80;
                    break;
            }
            // Each char is XORed in place with one of seven values chosen by its index, combined
            // with the constant 9.
            chars[i] = (char) (chars[i] ^ (9 ^ mask));
            i++;
        } while (i < chars.length);
        // Interning makes this key the same String instance as any other interned equal string.
        key = new String(chars).intern();
    }
}
