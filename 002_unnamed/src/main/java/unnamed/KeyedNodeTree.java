package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

import tuples.Points.Point2i;

/**
 * Keyed tree table view
 */
public class KeyedNodeTree extends TreeTableBase
    implements KeyframeListener, Selectable, ActionListener
{
  /**
   * Create the tree
   * @param relation The booking group providing the root node
   * @param model The data model
   */
  public KeyedNodeTree(BookingGroup relation,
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

    int[] guard = Booking.getGuard();

    modified = false;
    matchIndex = -1;

    String[] columns = model.getColumnNames();

    if (columns != null)
    {
      // With a guard set, the first column is read before the bound check
      for (int col = 0; (guard != null && col == 0) || col < columns.length; col++)
      {
        if (columns[col].equals(KeyedNodeTree.lookupNames[0]))
          matchIndex = col;
      }
    }

    host = relation;
  }

  // Small static string pool for lookup
  private static final String[] lookupNames;

  // Decode the string pool
  static
  {
    String[] obj0 = new String[2];
    int j = 0;

    String aggregate = "";
    int len = aggregate.length();
    char group = '\u000f';

    for (int y = -1; ; )
    {
      y++;
      char[] chars = aggregate.substring(y, y + group).toCharArray();
      int index = 0;

      do
      {
        int mask;

        switch (index % 7)
        {
          case 0:
            mask = 83;
            break;
          case 1:
            mask = 46;
            break;
          case 2:
            mask = 68;
            break;
          case 3:
            mask = 53;
            break;
          case 4:
            mask = 22;
            break;
          case 5:
            mask = 32;
            break;
          default:
            mask = 22;
            break;
        }

        chars[index] = (char) (chars[index] ^ (32 ^ mask));
        index++;
      }
      while (index < chars.length);

      obj0[j++] = new String(chars).intern();

      if ((y += group) >= len) break;

      group = aggregate.charAt(y);
    }

    lookupNames = obj0;

    lookupKey = obj0[1];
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

  @Override public void onFileOpened(EventData treeZip)
  {
  }

  @Override public void onFileClosed(EventData treeZip)
  {
    refreshView();
  }

  @Override public void onSessionStart(EventData treeZip)
  {
    // Refresh view
    refreshView();
  }

  @Override public void onSessionEnd(EventData treeZip)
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

  @Override public void onSaveFinished(EventData treeZip)
  {
    refreshView();
  }

  @Override public void onSaveStarted(EventData treeZip)
  {
    // Refresh view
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

  @Override public void onRowRemoved(EventData treeZip)
  {
  }

  @Override public void onRowUpdated(EventData treeZip)
  {
  }

  @Override public void onColumnChanged(EventData treeZip)
  {
  }

  @Override public void onFilterChanged(EventData treeZip)
  {
  }

  @Override public void onSorted(EventData treeZip)
  {
  }

  @Override public void onImported(EventData treeZip)
  {
  }

  @Override public void onExported(EventData treeZip)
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

  @Override public void onClosed(EventData treeZip)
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

  @Override public void mousePressed(MouseEvent event)
  {
    int[] guard = Booking.getGuard();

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
        if (guard != null) break;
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

    // Test
    if (pts.getSource() instanceof BookingEntry)
    {
      Booking booking = ((BookingEntry) pts.getSource()).getBooking();

      // Decide on the column
      if (y == 1)
      {
        // Take the first stay
        Page prop = booking.getStays().size() >= 1 ? booking.getStays().get(0) : null;

        // Nothing to show
        if (prop == null) return;

        // Trigger the item
        new PointerContext(event.getComponent(),
                           prop,
                           pt.x,
                           pt.y).show();

        if (guard == null) return;
      }

      // Decide on the column
      if (y == 2)
      {
        // Take the first segment
        final ObjectGroup trigger = booking.getSegments().size() >= 1 ? booking.getSegments().get(0) : null;

        // Nothing to show
        if (trigger == null) return;

        // Trigger the item
        new PointerContext(event.getComponent(),
                           trigger.getShape(),
                           pt.x,
                           pt.y).show();

        if (guard == null) return;
      }

      // Decide on the column
      if (y == 3)
      {
        // Take the second stay
        final Page prop = booking.getStays().size() >= 2 ? booking.getStays().get(1) : null;

        // Nothing to show
        if (prop == null) return;

        // Trigger the item
        new PointerContext(event.getComponent(),
                           prop,
                           pt.x,
                           pt.y).show();

        if (guard == null) return;
      }

      // Decide on the column
      if (y == 4)
      {
        // Take the second segment
        final ObjectGroup trigger = booking.getSegments().size() >= 2 ? booking.getSegments().get(1) : null;

        // Nothing to show
        if (trigger == null) return;

        // Trigger the item
        new PointerContext(event.getComponent(),
                           trigger.getShape(),
                           pt.x,
                           pt.y).show();
      }
    }
  }

  private BookingGroup host = null;

  private boolean modified;

  private int matchIndex;
}
