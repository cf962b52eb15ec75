package unnamed;

import tuples.Points.Point2i;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

/** Tree table whose dirty flag suppresses repaints on node updates. */
public class TreeTablePanel
    extends TreeTableBase
    implements TreeChangeListener, Selectable, ActionListener {
  private boolean dirty = false;
  private int columnIndex = -1;
  @Override
  public void setDirty(boolean b)    { dirty = b; }
  @Override
  public boolean getDirty()          { return dirty; }
  public int getColumnIndex()        { return columnIndex; }

  private static final String D_STR;
  private NodeSource parent = null;

  public TreeTablePanel(final NodeSource model,
                        final FileTreeModel messageLabels,
                        final String[] columnNames,
                        final PropertyMap store, final boolean autoAdvance,
                        final int transferAction,
                        final PropertyMap treeProperties,
                        final PropertyMap editable,
                        final ArrayList<PropertyMap> editLabels,
                        final PropertyMap rendererData) {
    super(messageLabels, store, autoAdvance, transferAction,
          treeProperties, editable, editLabels, rendererData);

    final int[] stateMarks = ObjectGroup.getStateMarks();
    final String[] names = messageLabels.getColumnNames();
    if (names != null) {
      int i = 0;
      // without state marks the first name is read before the length is checked
      boolean checkIndex = stateMarks != null;
      while (true) {
        if (checkIndex && i >= names.length) break;
        if (names[i].equals(S_STR[2]))
          columnIndex = i;
        i += 1;
        checkIndex = true;
      }
    }
    this.parent = model;
  }

  @Override
  public void actionPerformed(ActionEvent e) {}

  @Override
  public void onModelChanged(TreeChange e) {
    refreshView();
  }

  @Override
  public void onNodeUpdated(TreeChange e) {
    if (getDirty()) return;
    repaint();
  }

  @Override
  public void onTreeChanged(TreeChange e) {
    refreshView();
  }

  @Override
  public void onNodeRemoved(TreeChange e) {
    refreshView();
  }

  @Override
  public void onNodeInserted(TreeChange e) {
    refreshView();
  }

  public void selectObject(final MainFrame2 mainFrame, final ProjectItem item2) {
    if ((item2 == null) || (mainFrame == null)) return;
    final ObjectGroup group
        = mainFrame.getController().findGroup(item2);
    selectNode(mainFrame, group);
  }

  public void selectNode(final MainFrame2 mainFrame,
      final ObjectGroup group) {
    final int[] stateMarks = ObjectGroup.getStateMarks();
    if ((group == null) || (mainFrame == null)) return;
    mainFrame.getController();
    int row = 0;
    // without state marks the first row is read before the row count is checked
    boolean checkRow = stateMarks != null;
    while (true) {
      if (checkRow && row >= getRowCount()) break;
      final TreePath path = getPathForRow(row);
      final ResultTreeNode resultNode
          = (ResultTreeNode) path.getLastPathComponent();
      final ObjectTransferable data = resultNode.getRowData();
      if ((data.getSource() instanceof GroupNode)
          && (((GroupNode) data.getSource()).getGroup() == group)) {
        this.setRowSelectionInterval(row, row);
        this.expandPath(path);
        if (stateMarks != null)
          break;
      }
      row += 1;
      checkRow = true;
    }
    final HashMap tabIndexes
        = mainFrame.getTabIndexes();
    mainFrame.getTabs().setSelectedIndex((Integer) tabIndexes.get(S_STR[0]));
  }

  public void showChooserDialog(final Controller controller,
                                final ProjectItem item) {
    final int[] stateMarks = ObjectGroup.getStateMarks();
    // create & populate dialog model
    ResultTreeModel model
        = new ResultTreeModel(new CheckableTreeNode(new ItemData(), false, false));
    CheckableTreeNode node, root = model.getRootNode();
    int c = 0;
    // without state marks each loop body runs once before its bound is checked
    boolean checkTask = stateMarks != null;
    if (stateMarks == null) {
      Trace.log("");
    }
    while (true) {
      if (checkTask && c >= controller.getTasks().size()) break;
      final ChartTask task = controller.getTasks().get(c);
      if (task.isActive()) {
        node = new CheckableTreeNode(task, task.isSelected(item), ! true);
        int p = 0;
        boolean checkPage = stateMarks != null;
        while (true) {
          if (checkPage && p >= task.getPages().size()) {
            root.getChildren().add(node);
            break;
          }
          final ScheduleRow page = task.getPages().get(p);
          if (page.isActive())
            node.getChildren().add(new CheckableTreeNode(page, page.isSelected(item), ! false));
          p += 1;
          checkPage = true;
        }
      }
      c += 1;
      checkTask = true;
    }
    final String title = S_STR[1];
    final JFrame host = null == ApplicationState.getInstance() ? null :
            ApplicationState.getInstance().getFrame();
    TreeTableDialog dialog = new TreeTableDialog(host, model, title);
    // set dialog defaults
    final JXTreeTable subject = dialog.getTreeTable();
    subject.addMouseListener(new ChooserMouseListener(this, subject, controller, item));
    dialog.setAlwaysOnTop(true);
    // display
    dialog.setVisible(true);
  }

  @Override protected ExportedTreeNode createTreeModel() {
    return parent.getRootNode();
  }

  /** Selects the item of the clicked group and opens its context menu
   *  on a right click.
   */
  @Override
  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);
    final int[] stateMarks = ObjectGroup.getStateMarks();
    final Point2i clickPoint = new Point2i(e.getX(), e.getY());
    final int row = getSelectedRow();
    getSelectedColumn();
    final TreePath treePath = getPathForRow(row);
    if (treePath == null) return;
    final ResultTreeNode resultNode
        = (ResultTreeNode) treePath.getLastPathComponent();
    final ObjectTransferable data = resultNode.getRowData();
    GroupNode node = null;
    if (data.getSource() instanceof GroupNode) {
      node = (GroupNode) data.getSource();
      final ProjectItem obj = node.getGroup().getShape();
      if (obj != null) {
        SessionContext.getInstance().select(obj);
      }
    }
    switch (e.getButton()) {
      case MouseEvent.BUTTON1:
        // without state marks a left click also opens the context menu
        if (stateMarks == null) break;
        return;
      case MouseEvent.BUTTON3:
        break;
      default:
        return;
    }
    if (node != null) {
      new PointerContext(e.getComponent(), node.getGroup().getShape(),
          clickPoint.x, clickPoint.y).show();
    }
  }

  private static final String[] S_STR;

  // decodes the string table from two packed sources, each with its own xor base
  static {
    final String[] strings = new String[4];
    int i = 0;
    String packed = "";
    int len = packed.length();
    char offset = '\u0007';
    int pos = -1;
    int base = 74;
    boolean last = false;
    while (true) {
      final char[] chars = packed.substring(++pos, pos + offset).toCharArray();
      int index = 0;
      do {
        final int key;
        switch (index % 7) {
        case 0:
          key = 59;
          break;
        case 1:
          key = 92;
          break;
        case 2:
          key = 107;
          break;
        case 3:
          key = 108;
          break;
        case 4:
          key = 14;
          break;
        case 5:
          key = 93;
          break;
        default:
          key = 115;
          break;
        }
        chars[index] = (char) (chars[index] ^ (base ^ key));
        index += 1;
      } while (index < chars.length);
      strings[i++] = new String(chars).intern();
      if ((pos += offset) < len) {
        offset = packed.charAt(pos);
        continue;
      }
      if (last) break;
      packed = "";
      len = packed.length();
      offset = '\u000f';
      pos = -1;
      base = 8;
      last = true;
    }
    S_STR = strings;
    D_STR = S_STR[3];
  }
}
