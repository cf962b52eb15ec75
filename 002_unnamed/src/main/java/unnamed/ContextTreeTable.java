/*
 * Shows a tree table whose rows carry clips and clip versions. Workspace update, add, remove and
 * clear events rebuild the tree, while refresh events only repaint it, and not while the table is
 * flagged. The tree is the snapshot that the ClipTreeModel given to the constructor builds in
 * getTreeModel. selectNode selects and expands the row whose source is a given object, then
 * switches the main frame to a tab looked up by name. Mouse presses activate the configuration
 * document of a version row and open a context menu chosen by row type and column, with names for
 * the tab and column lookup taken from a table the static initializer fills once.
 */
package unnamed;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.tree.TreePath;

import tuples.Points.Point2i;

public class ContextTreeTable extends TreeTableBase implements TreeModelListener2, Selectable, ActionListener {
    /**
     * Holds the first string table entry, assigned at the end of the static initializer.
     */
    private static final String title;

    private ClipTreeModel provider = null;

    /**
     * While true, refresh events skip their repaint; the other workspace events still rebuild the
     * tree.
     */
    private boolean flagged = false;
    /**
     * Index of the model column whose name equals the third string table entry, or -1 when none
     * does; with several matches the last one is kept because the search never stops early.
     */
    private int columnIndex = -1;

    @Override
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    public int getColumnIndex() { return columnIndex; }

    public ContextTreeTable(ClipTreeModel provider, FileTreeModel model, String[] columnNames,
                            PropertyMap colors, boolean compactColumns, int columnWidth,
                            PropertyMap parentColors, PropertyMap headerColor, ArrayList<PropertyMap> columns, PropertyMap dateColors) {
        super(model, colors, compactColumns, columnWidth, parentColors, headerColor, columns, dateColors);

        boolean debugMode = ClipRef.isDebugEnabled();

        this.flagged = false;
        this.columnIndex = -1;

        String[] modelColumns = model.getColumnNames();
        // A model without column names leaves columnIndex at -1.
        if (modelColumns != null) {
            // in debug mode the first entry is compared before the bound is checked
            for (int i = 0; (debugMode && i == 0) || i < modelColumns.length; i++) {
                if (modelColumns[i].equals(stringTable[2])) {
                    this.columnIndex = i;
                }
            }
        }

        // Kept for getTreeModel, which asks this provider for a new snapshot on each call.
        this.provider = provider;
    }

    /**
     * Walks the visible rows and compares each row's source by identity, so only the very object
     * passed in matches. setRowSelectionInterval replaces the selection, so without trace the last
     * matching row ends up selected; with trace the loop stops at the first. The tab switch
     * happens whether or not a row matched.
     */
    public void selectNode(MainFrame2 instance, ClipRef targetEvent) {
        boolean debugMode = ClipRef.isTraceEnabled();

        if (targetEvent == null || instance == null) {
            return;
        }

        for (int i = 0; i < this.getRowCount(); i++) {
            TreePath path = this.getPathForRow(i);

            ResultTreeNode node = (ResultTreeNode) path.getLastPathComponent();
            ObjectTransferable data = node.getRowData();

            if (data.getSource() instanceof Clip && (Clip) data.getSource() == targetEvent) {
                // Selecting only row i and expanding its path makes the match and its children
                // visible.
                this.setRowSelectionInterval(i, i);
                this.expandPath(path);
                if (debugMode) {
                    break;
                }
            }

            if (data.getSource() instanceof ClipVersion && (ClipVersion) data.getSource() == targetEvent) {
                this.setRowSelectionInterval(i, i);
                this.expandPath(path);
                if (debugMode) {
                    break;
                }
            }
        }

        // The tab index comes from the frame's name-to-index map, keyed by the second string table
        // entry.
        HashMap<String, Integer> tabIndexes = instance.getTabIndexes();
        instance.getTabs().setSelectedIndex(tabIndexes.get(stringTable[1]));
    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }

    @Override
    public void onUpdated(WorkspaceEvent evt) {
        refreshTree();
    }

    @Override
    public void onRefresh(WorkspaceEvent evt) {
        if (isFlagged()) {
            return;
        }

        repaint();
    }

    @Override
    public void onAdded(WorkspaceEvent evt) {
        refreshTree();
    }

    @Override
    public void onRemoved(WorkspaceEvent evt) {
        refreshTree();
    }

    @Override
    public void onCleared(WorkspaceEvent evt) {
        refreshTree();
    }

    /**
     * For a clip row, column 0 opens a menu for the clip and column 3 one for its Attributed
     * target. For a version row, columns 0, 1 and 2 open menus for the version, its document and
     * its detail.
     */
    @Override
    public void mousePressed(MouseEvent evt) {
        boolean debugMode = ClipRef.isDebugEnabled();

        // The same coordinates serve two types: Point2i positions the menu, java.awt.Point feeds
        // the JTable row and column lookups.
        Point2i uiClick = new Point2i(evt.getX(), evt.getY());

        Point libClick = new Point(evt.getX(), evt.getY());

        int row = this.rowAtPoint(libClick);
        int col = this.columnAtPoint(libClick);

        TreePath path = this.getPathForRow(row);
        // A null path means no tree row lies under the pointer, so the press is ignored.
        if (path == null) {
            return;
        }

        ResultTreeNode node = (ResultTreeNode) path.getLastPathComponent();
        ObjectTransferable data = node.getRowData();

        // This runs before the button check, so a press of any button on a version row with a
        // ConfigEvent document activates it.
        if (data.getSource() instanceof ClipVersion) {
            SceneDocument doc = ((ClipVersion) data.getSource()).getDocument();
            if (doc instanceof ConfigEvent) {
                SessionContext.getInstance().activate((ConfigEvent) doc);
            }
        }

        // Button numbers follow MouseEvent: 1 is BUTTON1 (left), 3 is BUTTON3 (right). Left
        // continues only in debug mode, and any other button ends here.
        switch (evt.getButton()) {
            case 1: {
                if (!debugMode) {
                    return;
                }
                break;
            }
            case 3: {
                break;
            }
            default: {
                return;
            }
        }

        if (data.getSource() instanceof Clip) {
            Clip event = (Clip) data.getSource();
            if (col == 3) {
                Object target = event.getTarget();
                if (target instanceof Attributed) {
                    Attributed selected = (Attributed) target;

                    PointerContext rsMenu = new PointerContext(evt.getComponent(), selected, uiClick.x, uiClick.y);
                    rsMenu.show();
                    if (!debugMode) {
                        return;
                    }
                }
                // A clip row clicked in column 3 always ends here, whether or not a menu was
                // shown.
                return;
            }

            if (col != 0) {
                return;
            }

            PointerContext rsMenu = new PointerContext(evt.getComponent(), event, uiClick.x, uiClick.y);
            rsMenu.show();
            if (!debugMode) {
                return;
            }
        }

        if (data.getSource() instanceof ClipVersion) {
            ClipVersion version = (ClipVersion) data.getSource();

            if (col == 0) {
                PointerContext rsMenu = new PointerContext(evt.getComponent(), version, uiClick.x, uiClick.y);
                rsMenu.show();
                if (!debugMode) {
                    return;
                }
            }

            if (col == 1) {
                SceneDocument doc = version.getDocument();
                // A version without a document gets no menu in column 1.
                if (doc == null) {
                    return;
                }

                PointerContext rsMenu = new PointerContext(evt.getComponent(), doc, uiClick.x, uiClick.y);
                rsMenu.show();
                if (!debugMode) {
                    return;
                }
            }

            if (col == 2) {
                Detail freq = version.getDetail();
                if (freq != null) {
                    PointerContext rsMenu = new PointerContext(evt.getComponent(), freq, uiClick.x, uiClick.y);
                    rsMenu.show();
                }
            }
        }
    }

    /**
     * Change events are ignored, unlike the other workspace events, which rebuild the tree.
     */
    @Override
    public void onChanged(WorkspaceEvent evt) {

    }

    @Override
    protected ExportedTreeNode getTreeModel() {
        return provider.buildSnapshot();
    }

    /**
     * Index 0 feeds title, index 1 names the tab selectNode switches to, index 2 is the column
     * name the constructor searches for.
     */
    private static final String[] stringTable;

    static {
        // Reads consecutive chunks from the data string. The first chunk is 15 characters long,
        // and the character right after each chunk gives the next chunk's length. Each chunk is
        // XORed with a mask, interned and stored in order.
        String[] strings = new String[3];

        int chunkCounter = 0;

        String stringData = "";
        int pLen = stringData.length();
        char compChar = 15;
        int curIdx = -1;

        while (true) {
            // Starting from -1, this puts the first chunk at index 0; later it steps over the
            // length character read at the end of the previous pass.
            curIdx++;

            char[] resArray = stringData.substring(curIdx, curIdx + compChar).toCharArray();

            int offset = 0;
            do {
                int key;
                switch (offset % 7) {
                    case 0: {
                        key = 59;
                        break;
                    }
                    case 1: {
                        key = 63;
                        break;
                    }
                    case 2: {
                        key = 112;
                        break;
                    }
                    case 3: {
                        key = 44;
                        break;
                    }
                    case 4: {
                        key = 52;
                        break;
                    }
                    case 5: {
                        key = 7;
                        break;
                    }
                    default: {
                        key = 12;
                        break;
                    }
                }

                // The mask is the key XORed with 6, the key cycling by position mod 7; position 9
                // gives 9 % 7 = 2, key 112, mask 6 ^ 112 = 118.
                resArray[offset] = (char) (resArray[offset] ^ (6 ^ key));
                offset++;
            } while (offset < resArray.length);

            strings[chunkCounter++] = new String(resArray).intern();

            // Example: a 15-character chunk read from index 0 leaves curIdx at 15, the character
            // there is the next length, and the next pass reads from 16.
            curIdx += compChar;
            if (curIdx >= pLen) {
                break;
            }
            compChar = stringData.charAt(curIdx);
        }

        stringTable = strings;
        title = stringTable[0];
    }
}
