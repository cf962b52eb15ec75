/*
 * Shows a tree table built from a TrackManager snapshot. It repaints on each track event unless
 * the table is suspended. When a TrackNode becomes selected, it logs a message and passes the node
 * to Context. Its key and action listener methods do nothing. Its static initializer fills the lb
 * string table first, and title is then taken from it.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;

public class TrackTreeTable extends TreeTableBase implements TrackListener, Selectable, ActionListener {

   private static final String title;

   private TrackManager provider = null;
   /**
    * Model index of the column given a ColumnCellRenderer, or -1 when no column name matches
    * lb[1].
    */
   private int columnIndex;

   static {

      String[] table = new String[3];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '+';
      int pos = -1;
      // every chunk is xor-decoded with a fixed seed and a rolling seven-value key
      int[] keys = {66, 5, 82, 79, 37, 70, 123};
      while (true) {
         pos++;
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
         int j = 0;
         do {
            chars[j] ^= 57 ^ keys[j % 7];
            j++;
         } while (j < chars.length);
         table[count++] = new String(chars).intern();
         // Each chunk's length is read from the character that follows it; the loop stops once the
         // position reaches the end of the data.
         if ((pos += chunkLength) >= dataLength) {
            break;
         }
         chunkLength = data.charAt(pos);
      }
      lb = table;

      // The qualified name is needed because lb is declared further down, and reading it by simple
      // name here would be an illegal forward reference.
      title = TrackTreeTable.lb[2];
   }

   public int getColumnIndex() {
      return columnIndex;
   }

   public TrackTreeTable(final TrackManager provider, FileTreeModel tableModel,
                          PropertyMap columns, boolean enabled, int textStackIconSize,
                          PropertyMap nodeColumn, PropertyMap selectedColumn,
                          List<PropertyMap> hiddenColumns, PropertyMap filteredColumns) {
      super(tableModel, columns, enabled, textStackIconSize, nodeColumn, selectedColumn, hiddenColumns, filteredColumns);
      String[] p;

      columnIndex = -1;
      p = BaseCompliance.getStringTable();

      String[] names = tableModel.getColumnNames();
      if (names == null) {
         this.provider = provider;
         return;
      }
      // with a string table present the first column is compared before any bounds check
      for (int i = 0; (p != null && i == 0) || i < names.length; ++i) {
         if (names[i].equals(lb[1])) {
            columnIndex = i;
         }
      }
      this.provider = provider;

      // register custom cell renderer depending on column
      int cIdx = getColumnIndex();
      if (cIdx != -1) {
         ColumnCellRenderer cellRenderer = new ColumnCellRenderer(this);
         try {
            getColumnModel().getColumn(getColumnIndex()).setCellRenderer(cellRenderer);
         } catch (Exception ex) {
                 // A failure to install the renderer is only logged at debug level, and
                 // construction continues.
                 Log.logger.debug(Log.format(ex));
         }
      }
   }

   @Override
   protected ExportedTreeNode createRootNode() {
      // The root is a fresh snapshot from the provider each time the tree asks for it, which is
      // why refreshView only has to rebuild the tree.
      return provider.toSnapshot(true);
   }

   public void refreshView() {
      refreshTree();
   }

   @Override
   public void mousePressed(MouseEvent e) {
      super.mousePressed(e);
   }

   @Override
   public void keyTyped(KeyEvent e) {

   }

   @Override
   public void keyPressed(KeyEvent e) {

   }

   @Override
   public void keyReleased(KeyEvent e) {

   }

   @Override
   public void onEvent(TrackEvent event) {
      if (isSuspended()) {
         return;
      }

      repaint();
   }


   @Override
   public void actionPerformed(ActionEvent e) {

   }

   @Override
   public void valueChanged(TreeSelectionEvent event) {
      // Skipping while suspended, and suspending around Context.select, keep a selection from
      // being handled again while it is still being published.
      if (isSuspended()) {
         return;
      }

      if (getSelectedNode() instanceof TrackNode node) {
         setSuspended(true);

         Log.info(lb[0]);
         Context.select(node);

         setSuspended(false);
      }
   }

   private static final String[] lb;
}
