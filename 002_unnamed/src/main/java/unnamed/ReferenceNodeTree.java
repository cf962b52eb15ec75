package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;

import tuples.Points.Point2i;

/**
 * Source reference tree
 */
public class ReferenceNodeTree extends TreeTableBase
    implements KeyframeListener, Selectable, ActionListener
{
  /**
   * Create the source tree
   * @param refGroup The controller providing the root node
   * @param model The data model
   */
  public ReferenceNodeTree(ReferenceController refGroup,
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
    // Super constructor
    super(model,
          aPrototype,
          aRootVisible,
          aHeight,
          aBackground,
          aForeground,
          aColors,
          aFont);

    int need = ReportLine.checkValue();
    host = null;

    modified = false;
    matchIndex = -1;

    String[] columns = model.getColumnNames();

    if (columns != null)
    {
      // With a zero check value, the first column is read before the bound check
      for (int col = 0; (need == 0 && col == 0) || col < columns.length; col++)
      {
        if (columns[col].equals(ReferenceNodeTree.lookupNames[1]))
          matchIndex = col;
      }
    }

    host = refGroup;

    if (AppLog.current() == null)
    {
      need += 1;

      ReportLine.setFlag(need);
    }
  }

  // Small static string pool for lookup
  private static final String[] lookupNames;

  // Decode the string pool
  static
  {
    String[] entity = new String[3];
    int j = 0;

    String chunk = "";
    int len = chunk.length();
    char group = '\f';

    for (int y = -1; ; )
    {
      y++;
      char[] chars = chunk.substring(y, y + group).toCharArray();
      int index = 0;

      do
      {
        int mask;

        switch (index % 7)
        {
          case 0:
            mask = 96;
            break;
          case 1:
            mask = 92;
            break;
          case 2:
            mask = 102;
            break;
          case 3:
            mask = 69;
            break;
          case 4:
            mask = 92;
            break;
          case 5:
            mask = 21;
            break;
          default:
            mask = 12;
            break;
        }

        chars[index] = (char) (chars[index] ^ (101 ^ mask));
        index++;
      }
      while (index < chars.length);

      entity[j++] = new String(chars).intern();

      if ((y += group) >= len) break;

      group = chunk.charAt(y);
    }

    lookupNames = entity;

    lookupKey = entity[2];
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

  @Override public void onSaveFinished(EventData treeZip)
  {
    refreshView();
  }

  @Override public void onSaveStarted(EventData treeZip)
  {
    // Refresh view
    refreshView();
  }

  @Override public void onSessionEnd(EventData treeZip)
  {
    // Refresh view
    refreshView();
  }

  @Override public void onSessionStart(EventData treeZip)
  {
    // Refresh view
    refreshView();
  }

  @Override public void onReset(EventData treeZip)
  {
    // Skip the repaint while modified
    if (isModified()) return;

    // Force a repaint
    repaint();
  }

  @Override public void onTimeUpdated(EventData treeZip)
  {
    refreshView();
  }

  @Override public void onTimeRefreshed(EventData treeZip)
  {
    refreshView();
  }

  @Override public void onLoaded(EventData treeZip)
  {
  }

  @Override public void onSelectionChanged(EventData treeZip)
  {
  }

  @Override public void onRowInserted(EventData treeZip)
  {
  }

  @Override public void onRowUpdated(EventData treeZip)
  {
  }

  @Override public void onRowRemoved(EventData treeZip)
  {
  }

  @Override public void onColumnChanged(EventData treeZip)
  {
  }

  @Override public void onFilterChanged(EventData treeZip)
  {
  }

  @Override public void onFileOpened(EventData treeZip)
  {
  }

  @Override public void onFileClosed(EventData treeZip)
  {
    refreshView();
  }

  @Override public void onSorted(EventData treeZip)
  {
  }

  @Override public void onExported(EventData treeZip)
  {
  }

  @Override public void onImported(EventData treeZip)
  {
  }

  @Override public void onClosed(EventData treeZip)
  {
  }

  @Override public void onDirtyChanged(EventData treeZip)
  {
  }

  @Override public void onStatusChanged(EventData treeZip)
  {
  }

  @Override public void onTitleChanged(EventData treeZip)
  {
  }

  @Override public void keyTyped(KeyEvent key)
  {
  }

  @Override public void keyReleased(KeyEvent key)
  {
  }

  @Override public void actionPerformed(ActionEvent key)
  {
  }

  public void selectItem(MainFrame2 stage, SourceItem selection)
  {
    int need = ReportLine.checkValue();

    // Check if available
    if (selection != null && stage != null)
    {
      // Now walk the tree
      TreePath path;

      // With a zero check value, the first row is read before the bound check
      for (int row = 0; (need == 0 && row == 0) || row < getRowCount(); row++)
      {
        // Retrieve path
        path = getPathForRow(row);

        ObjectTransferable pts = ((ResultTreeNode) path.getLastPathComponent()).getRowData();

        // Look for the row holding the selection
        if (pts.getSource() instanceof SourceEntry && ((SourceEntry) pts.getSource()).getNode().getSource() == selection)
        {
          // Select this row
          setRowSelectionInterval(row,
                                  row);

          // Make it visible
          expandPath(path);

          if (need != 0) break;
        }
      }

      // Activate the correct tab
      HashMap<String, Integer> indexes = stage.getTabIndexes();

      // Access the tabs
      JTabbedPane bar = stage.getTabs();

      // Bring in the correct tab
      bar.setSelectedIndex(indexes.get(lookupNames[0]));
    }
  }

  @Override public void mousePressed(MouseEvent event)
  {
    int need = ReportLine.checkValue();

    // Forward first
    super.mousePressed(event);

    // Convert
    final Point2i pt = new Point2i(event.getX(),
                                         event.getY());

    // Get the selected cell
    final int x = getSelectedRow();
    final int y = getSelectedColumn();

    // Decide by mouse button
    switch (event.getButton())
    {
      case 1:
        if (need == 0) break;
        return;

      case 3:
        break;

      // Ignore other buttons
      default:
        return;
    }

    final TreePath path = getPathForRow(x);
    final ResultTreeNode node = (ResultTreeNode) path.getLastPathComponent();
    final ObjectTransferable pts = node.getRowData();

    SourceEntry entry = null;

    // Test
    if (pts.getSource() instanceof SourceEntry)
    {
      entry = (SourceEntry) pts.getSource();

      // Decide on the column
      if (y == 2)
      {
        // Access the property
        final SourceItem proper = entry.getNode().getSource();

        // Trigger the item
        if (proper != null)
        {
          new PointerContext(event.getComponent(),
                             proper,
                             pt.x,
                             pt.y).show();
        }
      }
    }
  }

  private ReferenceController host;

  private boolean modified;

  private int matchIndex;
}
