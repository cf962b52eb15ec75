package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import tuples.Points.Point2i;

/**
 * Tree table view
 */
public class NodeTree
    extends TreeTableBase
    implements TreeListener, Selectable, ActionListener
{
  private TreeController host = null;
  private boolean modified;
  private int matchIndex;

  /**
   * Create tree
   * @param aHost The controller providing the root node
   * @param model The data model
   */
  public NodeTree(TreeController aHost,
                  FileTreeModel model,
                  String[] aNames,
                  PropertyMap aPrototype,
                  boolean aRootVisible,
                  int aHeight,
                  PropertyMap aBackground,
                  PropertyMap aForeground,
                  ArrayList<PropertyMap> aColors,
                  PropertyMap aFont)
  {
    super(model,
          aPrototype,
          aRootVisible,
          aHeight,
          aBackground,
          aForeground,
          aColors,
          aFont);

    String[] strings = TreeController.getStringTable();

    modified = false;
    matchIndex = -1;

    String[] columns = model.getColumnNames();

    if (columns != null)
    {
      // With a string table set, the first column is read before the bound check
      for (int col = 0; (strings != null && col == 0) || col < columns.length; col++)
      {
        if (columns[col].equals(NodeTree.lookupNames[2]))
          matchIndex = col;
      }
    }

    host = aHost;

    if (AppLog.current() == null)
    {
      TreeController.setStringTable(new String[1]);
    }
  }

  /**
   * Setup the tree view
   * @param aHost The controller providing the root node
   * @param model The data model
   * @param treeRenderer The row cell renderer
   */
  public NodeTree(TreeController aHost,
                  FileTreeModel model,
                  TreeCellRenderer treeRenderer,
                  int aHeight)
  {
    // Super constructor
    super(model,
          treeRenderer,
          aHeight);

    String[] strings = TreeController.getStringTable();

    modified = false;
    matchIndex = -1;

    String[] columns = model.getColumnNames();

    if (columns != null)
    {
      // With a string table set, the first column is read before the bound check
      for (int col = 0; (strings != null && col == 0) || col < columns.length; col++)
      {
        if (columns[col].equals(NodeTree.lookupNames[0]))
          matchIndex = col;
      }
    }

    host = aHost;
  }

  // Small static string pool for lookup
  private static final String[] lookupNames;

  // Decode the string pool
  static
  {
    String[] argument = new String[3];
    int entry = 0;

    String block = "";
    int pos = block.length();
    char group = '\u000f';

    for (int j = -1; ; )
    {
      j++;
      char[] chars = block.substring(j, j + group).toCharArray();
      int index = 0;

      do
      {
        int mask;

        switch (index % 7)
        {
          case 0:
            mask = 50;
            break;
          case 1:
            mask = 84;
            break;
          case 2:
            mask = 116;
            break;
          case 3:
            mask = 97;
            break;
          case 4:
            mask = 101;
            break;
          case 5:
            mask = 10;
            break;
          default:
            mask = 15;
            break;
        }

        chars[index] = (char) (chars[index] ^ (51 ^ mask));
        index++;
      }
      while (index < chars.length);

      argument[entry++] = new String(chars).intern();

      if ((j += group) >= pos) break;

      group = block.charAt(j);
    }

    lookupNames = argument;

    lookupKey = lookupNames[2];
  }

  // Key pool for lookup items
  private static final String lookupKey;

  @Override public void setModified(boolean modified)
  {
    this.modified = modified;
  }

  @Override public boolean isModified()
  {
    return modified;
  }

  /**
   * Retrieve the key column
   * @return The index value, if any
   */
  public int getMatchIndex()
  {
    return matchIndex;
  }

  @Override protected TreeRoot getRootNode()
  {
    return host.export();
  }

  @Override public void actionPerformed(ActionEvent event)
  {
  }

  @Override public void onViewChanged(TreeEvent event)
  {
    refreshView();
  }

  @Override public void onEnd(TreeEvent event)
  {
    // Skip the redraw while modified
    if (isModified()) return;

    // Force a redraw
    repaint();
  }

  @Override public void onNodeUpdated(TreeEvent event)
  {
    refreshView();
  }

  @Override public void onNodeAdded(TreeEvent event)
  {
    refreshView();
  }

  @Override public void onNodeRemoved(TreeEvent event)
  {
    refreshView();
  }

  public void selectItem(MainFrame2 stage,
                         DocumentItem selection)
  {
    String[] strings = TreeController.getStringTable();

    if (selection != null && stage != null)
    {
      // Now walk the tree
      TreePath path;

      // With a string table set, the first row is read before the bound check
      for (int row = 0; (strings != null && row == 0) || row < getRowCount(); row++)
      {
        // Retrieve path
        path = getPathForRow(row);

        ObjectTransferable pts = ((ResultTreeNode) path.getLastPathComponent()).getRowData();

        // Look for the row holding the selection
        if (pts.getSource() instanceof ItemNode && ((ItemNode) pts.getSource()).getItem() == selection)
        {
          // Select this row
          setRowSelectionInterval(row,
                                  row);

          // Make it visible
          expandPath(path);

          if (strings == null) break;
        }
      }

      // Activate the correct tab
      HashMap<String, Integer> indexes = stage.getTabIndexes();

      // Access the tabs
      JTabbedPane bar = stage.getTabs();

      // Bring in the correct tab
      bar.setSelectedIndex(indexes.get(lookupNames[1]));
    }
  }

  @Override public void mousePressed(MouseEvent event)
  {
    // Forward first
    super.mousePressed(event);

    String[] strings = TreeController.getStringTable();

    // Convert
    final Point2i pt = new Point2i(event.getX(),
                                         event.getY());

    // Get the selected row
    final int x = getSelectedRow();
    getSelectedColumn();

    // Extract the item
    TreePath path = getPathForRow(x);

    // Quit if not found
    if (path == null) return;

    // Access the tree node and take the resource
    final ResultTreeNode node = (ResultTreeNode) path.getLastPathComponent();
    final ObjectTransferable pts = node.getRowData();

    DocumentItem property = null;

    // Verify the property
    if (pts.getSource() instanceof ItemNode)
    {
      // Extract the proper object
      property = ((ItemNode) pts.getSource()).getItem();

      if (property instanceof ConfigEvent)
      {
        // Access the context
        AppContext who = AppContext.current();

        who.apply((ConfigEvent) property);
      }
    }

    switch (event.getButton())
    {
      case 1:
        if (strings != null) break;
        return;

      case 3:
        break;

      // Ignore other buttons
      default:
        return;
    }

    // Trigger the item
    if (property != null)
    {
      new PointerContext(event.getComponent(),
                         property,
                         pt.x,
                         pt.y).show();
    }
  }
}
