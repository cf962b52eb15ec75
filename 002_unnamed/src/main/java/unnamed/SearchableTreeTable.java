/*
 * Shows a read-only tree table of nodes from a NodeSource and keeps its selection in step with
 * data events, which are ignored while the suspended flag is set. It also runs a type-to-search
 * mode. A double-click on one column, or Enter, toggles the mode. While it is on, key presses edit
 * searchBuffer and are applied to the selected Report, and blinkSelection keeps flashing the
 * selection background. For a Report under the pointer it builds context-menu entries: item
 * actions, an optional pin entry and one entry per configured label name. Every literal text comes
 * from the strings table that the static initializer fills.
 */
package unnamed;

import view.gen.RvPanelActionHelper;

import rv3D.NotNull;

import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;

public class SearchableTreeTable extends TreeTableBase implements DataListener, Selectable, KeyHandler, TreeNodeListener {
   private static final String labelHint;
   private static final String titleHint;
   private static final String keyHint;

   /**
    * Supplies the root node in createRootNode; it is assigned on both constructor paths.
    */
   private NodeSource source = null;

   /**
    * While true, every on* data handler returns at once; valueChanged sets it around its own call
    * into SessionContext.
    */
   private boolean suspended = false;
   /**
    * Model index of the column that gets the ColumnCellRenderer, or -1 when no column name
    * matches.
    */
   private int columnIndex;

   /**
    * Search mode flag, flipped only by toggleSearch; handleKey ignores keys while it is false.
    */
   private boolean searchActive;
   /**
    * Null until toggleSearch first runs, so handleKey logs and refuses keys before then; each
    * toggle replaces it with a fresh buffer.
    */
   private StringBuilder searchBuffer;
   /**
    * Self-reference handed to throttleCall so that blinkSelection can reschedule itself.
    */
   Runnable blinkTask;

   @Override
   public void setSuspended(boolean suspended) {
      this.suspended = suspended;
   }

   @Override
   public boolean isSuspended() {
      return suspended;
   }

   public int getColumnIndex() {
      return columnIndex;
   }

   public SearchableTreeTable(NodeSource source, FileTreeModel tableModel,
                              PropertyMap columns, boolean enabled, int textStackIconSize,
                              PropertyMap nodeColumn, PropertyMap selectedColumn,
                              List<PropertyMap> hiddenColumns, PropertyMap filteredColumns) {
      super(tableModel, columns, enabled, textStackIconSize, nodeColumn, selectedColumn, hiddenColumns, filteredColumns);
      int probe = NodeSource.probe();

      columnIndex = -1;

      searchActive = false;
      blinkTask = this::blinkSelection;

      // The loop has no break, so if several names match, the last matching index is kept.
      String[] names = tableModel.getColumnNames();
      if (names == null) {
         this.source = source;
         return;
      }
      // with a zero probe the first column is compared before any bounds check
      for (int i = 0; (probe == 0 && i == 0) || i < names.length; ++i) {
         if (names[i].equals(strings[18])) {
            columnIndex = i;
         }
      }
      this.source = source;
      int cIdx = getColumnIndex();
      if (cIdx != -1) {
         ColumnCellRenderer cellRenderer = new ColumnCellRenderer(this);
         try {
            // A failure to install the renderer is logged and the table still finishes
            // construction without it.
            getColumnModel().getColumn(getColumnIndex()).setCellRenderer(cellRenderer);
         } catch (Exception ex) {
                 Log.logger.error(strings[13] + ex.toString());
         }
      }
   }

   @Override
   protected ExportedTreeNode createRootNode() {
      return source.getRootNode();
   }

   @Override
   public boolean isEditable() {
      return false;
   }

   /**
    * A null node clears the selection; a non-null node is converted with toExportable before it is
    * selected.
    */
   private void applyNodeSelection(ResultTreeNode node) {
      int probe = NodeSource.probe();
      if (node != null) {
         setSelectedNode(toExportable(node));
         if (probe != 0) {
            return;
         }
      }
      setSelectedNode((Exportable) null);
   }

   @Override
   protected void processFocusEvent(FocusEvent event) {
      super.processFocusEvent(event);
      // Losing focus ends an active search and drops the key-handler registration, so keys typed
      // elsewhere are not routed here.
      if (event.getID() == FocusEvent.FOCUS_LOST) {
         if (searchActive) {
            toggleSearch();
         }
         ApplicationState.getInstance().unregister(this);
      }
   }

   @Override
   public void onLoad(DataEvent event) {
      if (isSuspended()) {
         return;
      }
      // Keeps the first selected node if there is one, otherwise falls back to the model root.
      applyNodeSelection(
              getSelectedNodes().isEmpty() ? (ResultTreeNode) getFileTreeModel().getRoot() : getSelectedNodes().get(0));
   }
   @Override
   public void onDelete(DataEvent event) {
      if (isSuspended()) {
         return;
      }
      repaint();
   }
   @Override
   public void onClose(DataEvent event) {
      if (isSuspended()) {
         return;
      }
      Report report = (Report) event.getData().get(strings[2]);
      if (report == null) {
         return;
      }
      FileTreeModel ftm = (FileTreeModel) getTreeTableModel();
      // If the report is not in the model, findNode's result goes to applyNodeSelection, and a
      // null there clears the selection.
      ResultTreeNode node = ftm.findNode(report, null);
      applyNodeSelection(node);
   }
   @Override
   public void onSave(DataEvent event) {
      if (isSuspended()) {
         return;
      }
      Report report = (Report) event.getData().get(strings[1]);
      if (report == null) {
         return;
      }
      // A save that carries a report clears the selection rather than moving it.
      applyNodeSelection(null);
   }
   @Override
   public void onOpen(DataEvent event) {
      if (isSuspended()) {
         return;
      }
      repaint();
   }
   @Override
   public void onChange(DataEvent event) {
      if (isSuspended()) {
         return;
      }
      Report report = (Report) event.getData().get(strings[1]);
      // The selected node is whatever the event data holds under that key, null included.
      setSelectedNode((Exportable) report);
   }

   @Override
   public void valueChanged(TreeSelectionEvent event) {
      if (getSelectedNode() instanceof Report n) {
         // Suspending around select makes any data events that arrive during the call return
         // early, instead of re-selecting nodes while this selection is being published.
         setSuspended(true);

         SessionContext.getInstance().select(n);

         setSuspended(false);
      }
   }

   @Override
   public boolean handleKey(KeyEvent event) {
      int probe = NodeSource.probe();
      char recv;
      int keyCode;

      if (searchBuffer == null) {
         Log.logger.error(strings[7]);
         return false;
      }
      if (!searchActive) {
         return false;
      }
      // Only KEY_PRESSED is handled, so typed and released events for the same key are not counted
      // twice.
      if (event.getID() != KeyEvent.KEY_PRESSED) {
         return false;
      }
      recv = event.getKeyChar();
      keyCode = event.getKeyCode();
      // Enter ends the search and keeps the buffer's text on the report as last applied.
      if (keyCode == KeyEvent.VK_ENTER) {
         toggleSearch();
         return true;
      }
      edit:
      {
         if (keyCode == KeyEvent.VK_BACK_SPACE) {
            int length = searchBuffer.length();
            // Backspace on an empty buffer leaves it empty.
            if (length <= 0) {
               break edit;
            }
            searchBuffer.deleteCharAt(length - 1);
            if (probe != 0) {
               break edit;
            }
         }
         // Characters without a defined Unicode mapping are skipped.
         if (Character.isDefined(recv)) {
            searchBuffer.append(recv);
         }
      }
      // The whole buffer is re-applied after every handled key, so the report always sees the full
      // current query; any key press in search mode returns true.
      if (getSelectedNode() instanceof Report report) {
         report.applySearch(searchBuffer.toString(), true, true);
      }
      return true;
   }

   @Override
   public void mousePressed(MouseEvent e) {
      int col;
      String[] columnNames;
      // columnAt gives a model index, which matches the order of the model's column names used
      // below.
      col = columnAt(e);
      if (e.getClickCount() > 1) {
         columnNames = getFileTreeModel().getColumnNames();
         if (strings[20].equalsIgnoreCase(columnNames[col])) {
            toggleSearch();
            return;
         } else if (strings[11].equalsIgnoreCase(columnNames[col])) {
            resetSelection();
            return;
         }
      } else if (searchActive) {
         toggleSearch();
      }
      super.mousePressed(e);
   }

   private void resetSelection() {
      Report report;
      if (getSelectedNode() instanceof Report report_) {
         report = report_;
      } else {
         return;
      }
      // Sets display mode 0 and then revalidates and repaints, so the new mode is laid out and
      // drawn.
      report.setDisplayMode(0);
      revalidate();
      repaint();
   }

   private void toggleSearch() {
      int probe = NodeSource.probe();
      // A new buffer on every toggle, so a search never carries over text from the previous one.
      searchBuffer = new StringBuilder();
      searchActive = !searchActive;
      if (searchActive) {
         if (!(getSelectedNode() instanceof Report report)) {
            return;
         }
         // Registration makes ApplicationState route keys here while searching; the matching
         // unregister runs on deactivation and on focus loss.
         ApplicationState.getInstance().register(this);
         setSelectionBackground(Palette.LIGHT_SKY_BLUE);
         blinkTask.run();
         // The buffer starts with the report's current search text, so typing extends the existing
         // query.
         searchBuffer.append(report.getSearchText());
         if (probe != 0) {
            return;
         }
      }
      // Deactivation restores the normal highlight and stops key routing.
      setSelectionBackground(Palette.HIGHLIGHT);
      ApplicationState.getInstance().unregister(this);
   }

   private void blinkSelection() {
      int probe = NodeSource.probe();
      if (getSelectionBackground().equals(Palette.HIGHLIGHT)) {
         setSelectionBackground(Palette.GOLD);
         if (probe == 0) {
            setSelectionBackground(Palette.HIGHLIGHT);
         }
      } else {
         setSelectionBackground(Palette.HIGHLIGHT);
      }
      if (searchActive) {
         // Reschedules itself only while search is active; after the search ends, the next run
         // falls through and sets the normal highlight without rescheduling.
         RvPanelActionHelper.throttleCall(blinkTask, 200000000L, 0L);
         if (probe != 0) {
            return;
         }
      }
      setSelectionBackground(Palette.HIGHLIGHT);
   }

   private int columnAt(MouseEvent e) {
      // Converts the view column under the pointer to a model index, so the result stays correct
      // after columns are reordered.
      return convertColumnIndexToModel(columnAtPoint(new Point(e.getX(), e.getY())));
   }

   public List<MenuItem> buildContextMenu(final PointerContext context) {
      int probe = NodeSource.probe();
      java.util.List<MenuItem> list;
      Attributed attributed;
      Report report;
      Runnable pinAction;

      list = new ArrayList<>();
      // Only a Report under the pointer gets entries; anything else gets an empty list.
      if ((attributed = context.getProvider()) instanceof Report) {
         report = (Report) attributed;
      } else {
         return list;
      }
      if (probe == 0) {
         return list;
      }
      addMenuItems(list, report);
      list.add(new EmptyEntry());
      // The pin entry appears only when deletion rights name a concerned element.
      if (new app.appstate.RvAppState.ElementDeletionRights(report).getConcernedElementForDeletion() != null) {
         pinAction = report.isPinned() ? () -> ApplicationState.getInstance().pin(report) :
                 () -> ApplicationState.getInstance().unpin(report);
            list.add(new ActionItem(new LocalizedMessage(strings[14]), strings[17], pinAction));
      }
      list.add(new EmptyEntry());
      list.addAll(buildLabelMenuItems(report));
      return list;
   }

   private void addMenuItems(@NotNull List<MenuItem> list, @NotNull Report report) {
      int flag = NodeSource.flag();
      boolean mapped;

      // mapped starts true only when every item label is one of the report's label names.
      mapped = containsAllLabels(report);
      // A report with a non-empty label offers a suggestion entry when some item label is
      // unmapped; then mapped is set true, so every item entry gets false as its boolean argument.
      if (!"".equals(report.getLabel())) {
         if (!mapped) {
            addSuggestionItem(list, report);
         }
         mapped = true;
      }
      list.add(new EmptyEntry());
      // with a non-zero flag the first item is taken without checking hasNext
      Iterator<BaseItem> iterator = report.getItems().iterator();
      boolean unchecked = flag != 0;
      while (unchecked || iterator.hasNext()) {
         unchecked = false;
         final BaseItem item = iterator.next();
         final String s = " " + item.getLabel();
         list.add(new ActionItem(
                 new LocalizedMessage(strings[19], s),
                 !mapped, strings[10],
                 () -> {
                    if (report instanceof Report) {
                       report.toPanelMode = Report.PanelMode.UHD;
                    }
                    ApplicationState.getInstance().applyItem(report, item, null);
                 }));
         // Only the first item entry can get true for the boolean argument. For example, with an
         // empty report label and an unmapped item, the first entry gets true and each later one
         // gets false.
         mapped = true;
      }
   }

   private void addSuggestionItem(java.util.List<MenuItem> list, Report report) {
      // The suggestion needs both a conflict checker and an item found for the report's label; if
      // either is missing, no entry is added.
      ConflictChecker checker = report.getConflictChecker();
      if (checker == null) {
         return;
      }
      final BaseItem checked;
      checked = checker.findItem(report.getLabel());
      if (checked == null) {
         return;
      }
      // The action applies the found item's original rather than the found item itself, after
      // switching the report to SCAN panel mode.
      final BaseItem original = checked.getOriginal();
      list.add(new ActionItem(new LocalizedMessage(strings[12]), true,
              strings[6],
              () -> {
                 if (report instanceof Report) {
                    report.toPanelMode = Report.PanelMode.SCAN;
                 }
                 ApplicationState.getInstance().applyItem(report, original, null);
              }));
   }

   private boolean containsAllLabels(@NotNull Report report) {
      int probe = NodeSource.probe();
      List<String> names;

      names = report.getLabelNames();
      // with a zero probe the first item is taken without checking hasNext
      Iterator<BaseItem> iterator = report.getItems().iterator();
      boolean unchecked = probe == 0;
      while (unchecked || iterator.hasNext()) {
         unchecked = false;
         // Returns false at the first item whose label is not among the report's label names.
         if (!names.contains(iterator.next().getLabel())) {
            return false;
         }
      }
      return true;
   }

   private static List<ActionItem> buildLabelMenuItems
           (Report report) {
      int probe = NodeSource.probe();
      List<ActionItem> items;
      String normalized;
      String s;
      LocalizedMessage message;
      ActionItem item;

      // A null report or an empty configured name list yields an immutable empty list.
      if (report == null || CollectionUtil.isEmpty(Settings.names)) {
         return Collections.emptyList();
      }

      String[] names = Settings.names;
      items = new ArrayList<>(names.length);
      // with a zero probe the first name is taken without a bounds check
      for (int i = 0; (probe == 0 && i == 0) || i < names.length; i++) {
         String name = names[i];
         if (!CollectionUtil.isEmpty(name) || probe == 0) {
            // Names are trimmed before comparison, so surrounding spaces in the settings do not
            // prevent a match with the active label.
            normalized = name.trim();
            message = normalized.equals(strings[4]) ? new LocalizedMessage(strings[0]) :
                    new LocalizedMessage(strings[3]);
            s = strings[8];
            // The second marker is chosen only for the report's active label, and never for a name
            // that is blank after trimming.
            if (normalized.equals(report.getActiveLabel()) && !normalized.equals("")) {
               s = strings[9];
            }
            // Copies the trimmed name into a final local so that the lambda captures this name
            // rather than the reused variable.
            final String label = normalized;
            item = new ActionItem(message, s, () -> report.applyLabel(label));
            // Each entry is enabled or disabled by the report's permission for operation 2.
            item.setEnabled(report.allowsOperation((byte) 2));
            items.add(item);
         }
      }
      return items;
   }

   @Override
   public void handleTableEvent(SelectionModel event) {
      // Only single and multi-selection changes are passed to ViewWindow; every other status is
      // ignored.
      switch(event.getStatus()) {
         case SELECTION_CHANGED:
         case MULTI_SELECTION:
            ViewWindow.update(event, this, null, null);
            break;
         default:
            break;
      }
   }

   private static final String[] strings;

   static {

      // Holds 21 entries: the entries from the first part, followed by those from the second.
      String[] table = new String[21];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '#';
      int pos = -1;
      int seed = 123;
      boolean secondPart = false;
      // every chunk is xor-decoded with a seed and a rolling seven-value key; the table comes in two parts
      int[] keys = {72, 38, 30, 107, 104, 78, 102};
      while (true) {
         pos++;
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
         int j = 0;
         do {
            chars[j] ^= seed ^ keys[j % 7];
            j++;
         } while (j < chars.length);
         table[count++] = new String(chars).intern();
         // After each chunk, the character that follows gives the next chunk's length; the loop
         // continues while the position is still inside the current data.
         if ((pos += chunkLength) < dataLength) {
            chunkLength = data.charAt(pos);
            continue;
         }
         if (secondPart) {
            break;
         }
         // Once the first part is used up, data, length, position and seed are reset for the
         // second part, and secondPart makes the loop stop after it.
         data = "";
         dataLength = "".length();
         chunkLength = '\u001e';
         pos = -1;
         seed = 106;
         secondPart = true;
      }
      strings = table;

      labelHint = strings[15];
      titleHint = strings[5];
      keyHint = strings[16];
   }
}
