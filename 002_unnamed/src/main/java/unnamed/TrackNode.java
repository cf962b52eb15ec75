/*
 * Holds one node of a tree whose nodes may each wrap an ExportableComponent, and passes name,
 * type, method calls, flags, property lookups and menu items on to that content. Parent links and
 * a child list form the tree, and the owning TrackManager is told of every node added or removed
 * through the child methods. Paths are built by joining content names up the parent chain. Export
 * builds an ExportedTreeNode copy of the subtree, calling finish only at the top of the recursion.
 */
package unnamed;

import annotations.Label;
import rv3D.NotNull;
import rv3D.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackNode implements Invoker, ActionProvider, Attributed, Exportable {
    private ExportableComponent content = null;
    private TrackManager tree;
    private TrackNode parent;

    /**
     * A copy-on-write list, so loops over the children (toSnapshot, findChild,
     * clearChildrenRecursively) each walk a fixed snapshot of the list.
     */
    @NotNull
    private final List<TrackNode> children = new CopyOnWriteArrayList<>();
    private static final String[] strings;

    // decodes the string table
    static {
        final String[] decoded = new String[2];
        int count = 0;
        final String data = "";
        final int dataLength = "".length();
        char chunkLength = '\'';
        int offset = -1;
        // The first chunk has a fixed length; the char just past each chunk gives the next chunk's
        // length and is skipped by the offset++ at the loop's head, and each chunk fills the next
        // table slot.
        while (true) {
            offset++;
            final char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            // a chunk of at most one char is decoded before its length is checked
            boolean force = chars.length <= 1;
            while (force || pos < chars.length) {
                force = false;
                final int key;
                switch (pos % 7) {
                    case 0:
                        key = 22;
                        break;
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 18;
                        break;
                    case 3:
                        key = 27;
                        break;
                    case 4:
                        key = 123;
                        break;
                    case 5:
                        key = 109;
                        break;
                    default:
                        key = 65;
                        break;
                }
                // Each char is XORed with 65 ^ key, where the key repeats every seven positions.
                chars[pos] = (char) (chars[pos] ^ (65 ^ key));
                pos++;
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) >= dataLength) {
                break;
            }
            chunkLength = data.charAt(offset);
        }
        strings = decoded;
    }

    public boolean isRoot() {
        // A node with no tree is never the root; otherwise it is the root only when the tree's
        // root track is this very object.
        return this.tree != null ? this.tree.getRootTrack() == this : false;
    }

    public TrackManager getTree() {
        return this.tree;
    }

    @Label
    public String getName() {
        // The label shows the content's type name, not its name, and falls back to a table string
        // when there is no content.
        return this.getType();
    }

    public Object findValue(final String key) {
        return PropertyResolver.resolve(key, this.content);
    }

    /**
     * A null lookup result becomes an empty string; any other value is turned into text with
     * toString.
     */
    public Object findStringValue(final String key) {
        final Object value = this.findValue(key);
        if (value == null) {
            return new String("");
        }
        return value.toString();
    }

    public String getDisplayText() {
        return this.getContentName();
    }

    public String getType() {
        return this.content != null ? this.content.getTypeName() : strings[1];
    }

    /**
     * Content names are joined from the root down with no separator, so root "A", child "B" and
     * grandchild "C" give "ABC"; a node without content adds nothing.
     */
    public String getFullPath() {
        String nodeName = "";
        if (this.content != null) {
            nodeName = this.content.getName();
        }
        if (this.parent == null) {
            return nodeName;
        }
        return this.parent.getFullPath() + "" + nodeName;
    }

    /**
     * Stops at the given node or at the top, and includes that node's own name: for the tree
     * above, C relative to B gives "BC".
     */
    private String pathRelative(final TrackNode tree) {
        final String nodeName = this.content != null ? this.content.getName() : "";
        if (this == tree || this.parent == null) {
            return nodeName;
        }
        return this.parent.pathRelative(tree) + "" + nodeName;
    }

    /**
     * The same walk as pathRelative, but it keeps each name separate: C relative to B gives ["B",
     * "C"].
     */
    private List<String> pathListRelativeTo(final TrackNode t) {
        final List<String> list = new ArrayList<String>();
        final String nodeName = this.content != null ? this.content.getName() : "";
        if (this == t || this.parent == null) {
            list.add(nodeName);
            return list;
        }
        list.addAll(this.parent.pathListRelativeTo(t));
        list.add(nodeName);
        return list;
    }

    /**
     * Leaves out the root track's name by stopping at the root's direct child, and needs a
     * non-null tree, because it calls getRootTrack on the tree.
     */
    private String buildRootPath() {
        final String nodeName = this.content != null ? this.content.getName() : "";
        if (this.parent == this.tree.getRootTrack() || this.parent == null) {
            return nodeName;
        }
        return this.parent.buildRootPath() + "" + nodeName;
    }

    @Override
    public Object invoke(final String methodName, final String... parameters) {
        return this.content != null ? this.content.invoke(methodName, parameters) : null;
    }

    @Override
    public Object evaluateFlag(final String flag, final boolean defaultValue) {
        // With no content this returns null rather than defaultValue.
        return this.content != null ? this.content.evaluateFlag(flag, defaultValue) : null;
    }

    public String getContentName() {
        return this.content != null ? this.content.getName() : "";
    }

    public boolean isLeaf() {
        return this.children == null || this.children.size() <= 0;
    }

    public TrackNode getParent() {
        return this.parent;
    }

    public void setContent(final ExportableComponent content) {
        this.content = content;
    }

    public void setParent(final TrackNode parent) {
        this.parent = parent;
    }

    public ExportableComponent getContent() {
        return this.content;
    }

    public TrackNode(final TrackManager tree) {
        this.parent = null;
        this.tree = tree;
    }

    public TrackNode(final TrackManager tree, final ExportableComponent content) {
        this(tree);
        this.content = content;
    }

    /**
     * Only the child itself is unregistered here; removeChildRecursive also unregisters its
     * descendants.
     */
    public boolean removeChild(@Nullable final TrackNode child) {
        if (child != null && this.children.contains(child)) {
            this.tree.unregister(child);
            return this.children.remove(child);
        }
        return false;
    }

    public void removeChildRecursive(final TrackNode child) {
        this.removeChild(child);
        child.clearChildrenRecursively();
    }

    public void clearChildrenRecursively() {
        if (CollectionUtil.isEmpty((Collection)this.children)) {
            return;
        }

        // Goes depth-first, so each grandchild is cleared and unregistered before its parent is
        // unregistered.
        this.children.forEach(tn -> { tn.clearChildrenRecursively(); this.tree.unregister(tn); });
        this.children.clear();
    }

    public void addChild(final TrackNode child) {
        this.children.add(child);
        child.setParent(this);
        this.tree.register(child);
    }

    /**
     * position must lie between 0 and the current child count, or the list throws
     * IndexOutOfBoundsException.
     */
    public void addChildAt(final int position, final TrackNode child) {
        this.children.add(position, child);
        child.setParent(this);
        this.tree.register(child);
    }

    /**
     * Takes one path segment per level. On the last segment the first matching child is returned.
     * On earlier segments the loop keeps overwriting node, so the search goes on under the last
     * child that matches: with path {"a","b"} and two children named "a", only the second is
     * searched for "b".
     */
    public TrackNode findChild(final String[] path, final boolean caseSensitive) {
        if (path == null || path.length == 0) {
            return null;
        }
        String[] passThru = null;
        if (path.length > 1) {
            passThru = new String[path.length - 1];
            for (int i = 0; i < passThru.length; ++i) {
                passThru[i] = path[i + 1];
            }
        }
        final String name = path[0];
        TrackNode node = null;
        for (final TrackNode tn : this.children) {
            if (CollectionUtil.matches(name, tn.getContentName(), caseSensitive)) {
                node = tn;
                if(passThru == null) {
                    return tn;
                }
            }
        }
        if (node == null) {
            return null;
        }
        if (path.length == 1) {
            return node;
        }
        return node.findChild(passThru, caseSensitive);
    }

    /**
     * Only the ancestors are checked, so a node is never a descendant of itself.
     */
    public boolean isDescendantOf(final TrackNode target) {
        if (target == null) {
            return false;
        }
        for (TrackNode current = this.parent; current != null; current = current.getParent()) {
            if (current == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Children are exported with showReportDialog false, so finish runs once, at the top call. A
     * child that throws is logged and left out while its siblings are still added, and an
     * exception from finish is rethrown unchecked.
     */
    @Override
    public ExportedTreeNode toSnapshot(final boolean showReportDialog) {
        ExportedTreeNode root;
        (root = new ExportedTreeNode()).setData(new ObjectTransferable(this));
        if (!CollectionUtil.isEmpty((Collection)this.children)) {
            for (final TrackNode child : this.children) {
                try {
                    root.addChild(child.toSnapshot(false));
                }
                catch (Exception ex) {
                    Log.logger.error(strings[0]);
                    Log.logger.error(Log.stackTrace(ex));
                }
            }
        }
        try {
            if (showReportDialog) {
                root.finish();
            }
        }
        catch (Exception ex2) {
            throw TrackNode.<RuntimeException>sneakyThrow(unwrap(ex2));
        }
        return root;
    }

    @Override
    public List<MenuItem> getItems(final PointerContext eArgs) {
        // A null or empty query result gives an immutable empty list; otherwise the items are
        // copied into a new list the caller can change.
        final Collection<MenuItem> items = this.content != null ? this.content.query(eArgs) : null;
        if (CollectionUtil.isEmpty((Collection)items)) {
            return Collections.emptyList();
        }
        return new ArrayList<MenuItem>(items);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Accepts any TrackNode, but only while this node has content.
     */
    @Override
    public boolean accepts(final Exportable obj) {
        if (!(obj instanceof TrackNode)) {
            return false;
        }
        if (this.content == null) {
            return false;
        }
        return true;
    }

    private static Exception unwrap(final Exception ex) {
        return ex;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as it is without being declared; the
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
