/*
 * Shows a tree table of schedule rows and chart tasks and edits the timing of the item selected in
 * the main frame's page view. Node events rebuild the tree, except refresh, which only repaints
 * and is skipped while flagged. scrollToEvent moves the view to an item and stores it as the
 * current item of the page view's PaintState selection. moveEventForward, moveEventBackward and
 * resetEventTimes read that same item, change its times within its earliest and latest bounds and
 * notify the controller. Titles, date patterns, messages and names come from a string table the
 * static initializer fills.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

public class ScheduleTreeTable extends TreeTableBase implements TreeEventListener, Selectable, ActionListener {
    private static final String title;

    /**
     * Must be a ScheduleProvider, since getTreeModel casts it to one.
     */
    private ModelSource provider = null;
    private boolean flagged = false;
    /**
     * Index of the model column named by the third string table entry, or -1; with several matches
     * the last is kept.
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

    public ScheduleTreeTable(ModelSource provider, FileTreeModel model, String[] columnNames,
                             PropertyMap colors, boolean compactColumns, int columnWidth,
                             PropertyMap parentColors, PropertyMap headerColor, ArrayList<PropertyMap> columns, PropertyMap dateColors) {
        super(model, colors, compactColumns, columnWidth, parentColors, headerColor, columns, dateColors);

        Logger2[] verboseMode = ItemData.getLoggers();

        String[] columns1 = model.getColumnNames();
        if (columns1 != null) {
            // without loggers the first entry is compared before the bound is checked
            for (int i = 0; (verboseMode == null && i == 0) || i < columns1.length; i++) {
                if (columns1[i].equals(stringTable[2])) {
                    this.columnIndex = i;
                }
            }
        }

        this.provider = provider;
    }

    /**
     * Builds a checkable tree with one child per controller group, checked when that group's items
     * contain the given row, and shows it in an always-on-top dialog. Closing the dialog notifies
     * the controller about the row. Clicks in the dialog's table go to a TreeMouseHandler holding
     * this table, the row, the controller and the dialog.
     */
    public void showScheduleDialog(Controller controller, ScheduleRow item) {
        CheckableTreeNode treeRoot = new CheckableTreeNode(new ObjectGroup(), false, false);
        ResultTreeModel treeModel = new ResultTreeModel(treeRoot);

        Logger2[] verboseMode = ItemData.getLoggers();

        // Children are then added to the root the model returns, the node the dialog displays.
        treeRoot = treeModel.getRootNode();

        // without loggers the first group is read before the size is checked
        for (int i = 0; (verboseMode == null && i == 0) || i < controller.getGroups().size(); i++) {
            ObjectGroup group = controller.getGroups().get(i);

            new CheckableTreeNode(group, false, false);
            boolean checked = group.getItems().contains(item);
            // The checked state is decided per group, so a row in two groups shows both checked.
            treeRoot.getChildren().add(new CheckableTreeNode(group, checked, true));
        }

        String title = stringTable[8];

        // Without an application state the dialog has no owner frame.
        JFrame frame = ApplicationState.getInstance() != null ? ApplicationState.getInstance().getFrame() : null;
        TreeTableDialog dialog = new TreeTableDialog(frame, treeModel, title);
        dialog.setOnClose(() -> controller.notifyChanged(item));

        JXTreeTable table = dialog.getTreeTable();
        table.addMouseListener(new TreeMouseHandler(this, table, item, controller, dialog));

        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }

    @Override
    public void onNodeChanged(NodeEvent evt) {
        refreshTree();
    }

    @Override
    public void onNodeRefresh(NodeEvent evt) {
        if (isFlagged()) {
            return;
        }

        repaint();
    }

    @Override
    public void onNodeAdded(NodeEvent evt) {
        refreshTree();
    }

    @Override
    public void onNodeRemoved(NodeEvent evt) {
        refreshTree();
    }

    @Override
    public void onNodeSelected(NodeEvent evt) {
        refreshTree();
    }

    /**
     * Selects and expands the visible row whose source is the given object by identity, then
     * switches to the tab named by the seventh string table entry. With loggers present the search
     * stops at the first match; otherwise later matches replace the selection, leaving the last
     * one selected.
     */
    public void selectAndScroll(MainFrame2 instance, ItemData targetItem) {
        Logger2[] verboseMode = ItemData.getLoggers();

        if (targetItem == null || instance == null) {
            return;
        }

        // without loggers the first row is visited before the row count is checked
        for (int i = 0; (verboseMode == null && i == 0) || i < this.getRowCount(); i++) {
            TreePath path = this.getPathForRow(i);

            ResultTreeNode node = (ResultTreeNode) path.getLastPathComponent();
            ObjectTransferable data = node.getRowData();

            if (data.getSource() instanceof ScheduleRow && (ScheduleRow) data.getSource() == targetItem) {
                this.setRowSelectionInterval(i, i);
                this.expandPath(path);
                if (verboseMode != null) {
                    break;
                }
            }

            if (data.getSource() instanceof ChartTask && (ChartTask) data.getSource() == targetItem) {
                this.setRowSelectionInterval(i, i);
                this.expandPath(path);
                if (verboseMode != null) {
                    break;
                }
            }
        }

        HashMap<String, Integer> tabIndexes = instance.getTabIndexes();
        instance.getTabs().setSelectedIndex(tabIndexes.get(stringTable[6]));
    }

    /**
     * Moves the selected item to a picked date and keeps its duration. The shift is clamped so the
     * start stays between the earliest and latest start and the end stays before the latest end,
     * and only a result strictly inside these bounds is applied. Example: start 1000, duration
     * 200, earliest start 500, latest start 3000, latest end 3500, picked 2000: shift 1000, item
     * 2000..2200. Picking 4000 clamps the shift to 2000, the start then equals the latest start,
     * and nothing moves.
     */
    public void moveEventForward(MainFrame2 instance) {
        Controller ctr = instance.getController();

        PageView decoratee = instance.getPageView();
        PaintState stateData = (PaintState)decoratee.getSelection();

        Calendar startDate = stateData.currentItem.getStart();
        Calendar endDate = stateData.currentItem.getEnd();
        Calendar minValue = stateData.currentItem.getEarliestStart();

        Logger2[] verboseMode = ItemData.getLoggers();
        stateData.currentItem.getEarliestEnd();
        Calendar maxValue = stateData.currentItem.getLatestStart();
        Calendar customStart = stateData.currentItem.getLatestEnd();

        DateTimePickerDialog dialog = new DateTimePickerDialog(Calendar.MONTH, startDate.getTime());
        // Requested shift in milliseconds, negative when the picked date is before the current
        // start.
        long delta = dialog.getSelectedDate().getTime() - startDate.getTimeInMillis();

        long duration = stateData.currentItem.getDuration();
        long minVDiff = (maxValue.getTimeInMillis() - startDate.getTimeInMillis());

        long adminMinDelta = (customStart.getTimeInMillis() - (startDate.getTimeInMillis() + duration));
        long adminMaxDelta = (minValue.getTimeInMillis() - startDate.getTimeInMillis());

        // The lower bound keeps the new start from going before the earliest start. The upper
        // bound is the smaller of the room to the latest start and the room for the end to reach
        // the latest end.
        long finalDelta = Math.min(Math.max(delta, adminMaxDelta), Math.min(minVDiff, adminMinDelta));

        long futureTime = startDate.getTimeInMillis() + finalDelta;
        long farFutureTime = startDate.getTimeInMillis() + finalDelta + duration;
        // The comparisons are strict, so a shift clamped exactly onto a bound fails here and falls
        // through to the error message.
        if (maxValue.getTimeInMillis() > futureTime && customStart.getTimeInMillis() > farFutureTime
            && minValue.getTimeInMillis() < futureTime) {
            startDate.setTimeInMillis(startDate.getTimeInMillis() + finalDelta);
            // The end is recomputed from the new start, keeping the duration.
            endDate.setTimeInMillis(startDate.getTimeInMillis() + duration);
            stateData.currentItem.setShifted(true);

            if (verboseMode != null) {
                ctr.notifyChanged((ScheduleRow)stateData.currentItem);
                repaint();
                return;
            }
        }

        new JOptionPane();

        Date overwriteTime = dialog.getSelectedDate();
        String pattern = stringTable[4];

        String formattedDate = DateTimeUtils.formatDateWith(overwriteTime, pattern);
        String messagePrefix = stringTable[9];
        // The message shows the picked date, not the clamped one, formatted with a pattern from
        // the string table.
        JOptionPane.showMessageDialog(this, messagePrefix + formattedDate + "",
            stringTable[3], JOptionPane.ERROR_MESSAGE);

        ctr.notifyChanged((ScheduleRow)stateData.currentItem);
        repaint();
    }

    /**
     * Clamps like moveEventForward, but the picked date is the new end, so the requested start is
     * the picked date minus the duration. Example: start 1000, duration 200, picked 2200 requests
     * start 2000, a shift of 1000, moving the item to 2000..2200 under the same bounds.
     */
    public void moveEventBackward(MainFrame2 instance) {
        Controller ctr = instance.getController();

        PageView decoratee = instance.getPageView();
        PaintState stateData = (PaintState)decoratee.getSelection();

        // Here startDate holds the item's end and endDate its start; later lines follow this
        // swapped naming.
        Calendar startDate = stateData.currentItem.getEnd();
        Calendar endDate = stateData.currentItem.getStart();
        Calendar minValue = stateData.currentItem.getEarliestStart();
        stateData.currentItem.getEarliestEnd();
        Calendar customStart = stateData.currentItem.getLatestStart();
        Calendar maxValue = stateData.currentItem.getLatestEnd();

        DateTimePickerDialog dialog = new DateTimePickerDialog(Calendar.MONTH, startDate.getTime());

        long duration = stateData.currentItem.getDuration();

        Calendar minCalendar = Calendar.getInstance();
        minCalendar.setTimeInMillis(dialog.getSelectedDate().getTime() - duration);

        long minDiff = (minCalendar.getTimeInMillis() - endDate.getTimeInMillis());
        long customStartDiff = (customStart.getTimeInMillis() - endDate.getTimeInMillis());
        long maxVDiff = (maxValue.getTimeInMillis() - (endDate.getTimeInMillis() + duration));
        Logger2[] verboseMode = ItemData.getLoggers();
        minValue.getTimeInMillis();
        endDate.getTimeInMillis();

        long finalDelta = Math.min(Math.max(minDiff, minValue.getTimeInMillis() - endDate.getTimeInMillis()), Math.min(customStartDiff, maxVDiff));

        long startDiff = endDate.getTimeInMillis() + finalDelta;
        long endDiff = endDate.getTimeInMillis() + finalDelta + duration;

        if (customStart.getTimeInMillis() > startDiff && maxValue.getTimeInMillis() > endDiff && minValue.getTimeInMillis() < startDiff) {
            endDate.setTimeInMillis(endDate.getTimeInMillis() + finalDelta);
            // The end becomes the shifted start plus the duration.
            startDate.setTimeInMillis(endDate.getTimeInMillis() + duration);
            stateData.currentItem.setShifted(true);

            if (verboseMode != null) {
                ctr.notifyChanged((ScheduleRow)stateData.currentItem);
                repaint();
                return;
            }
        }

        new JOptionPane();

        Date overwriteTime = dialog.getSelectedDate();
        String pattern = stringTable[5];

        String formattedDate = DateTimeUtils.formatDateWith(overwriteTime, pattern);
        String messagePrefix = stringTable[0];
        JOptionPane.showMessageDialog(this, messagePrefix + formattedDate + "",
            stringTable[7], JOptionPane.ERROR_MESSAGE);

        ctr.notifyChanged((ScheduleRow)stateData.currentItem);
        repaint();
    }

    /**
     * Copies year, month, day, hour, minute and second from the original start and end into the
     * item's current Calendars in place. It then clears the shifted flag and notifies the
     * controller. Calendar.set with these six fields leaves the millisecond field unchanged.
     */
    public void resetEventTimes(MainFrame2 instance) {
        Controller ctr = instance.getController();

        PageView decoratee = instance.getPageView();
        PaintState stateData = (PaintState)decoratee.getSelection();

        Calendar start = stateData.currentItem.getStart();
        Calendar min = stateData.currentItem.getOriginalStart();
        start.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DATE),
            min.get(Calendar.HOUR_OF_DAY), min.get(Calendar.MINUTE), min.get(Calendar.SECOND));

        Calendar end = stateData.currentItem.getEnd();
        Calendar max = stateData.currentItem.getOriginalEnd();
        end.set(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DATE),
            max.get(Calendar.HOUR_OF_DAY), max.get(Calendar.MINUTE), max.get(Calendar.SECOND));

        stateData.currentItem.setShifted(false);

        ctr.notifyChanged((ScheduleRow)stateData.currentItem);
    }

    /**
     * Does nothing for a null item. Otherwise it scrolls so the item sits about mid-frame and
     * recomputes the view date from the item start, a unit fitted to its span and half the header
     * cell count. It then selects the tab named by the second string table entry.
     */
    public void scrollToEvent(MainFrame2 instance, ItemData item) {
        instance.getController();
        PageView ctrl = instance.getPageView();
        Calendar baseInterval = ctrl.getViewDate();
        TimeScale timelineState = ctrl.getHeaderInfo();
        PaintState stateData = (PaintState)ctrl.getSelection();

        if (item != null) {
            int index = item.getPosition();

            int offset = PageView.contentTop;
            int timeMaskX = index - offset;

            int top = instance.getHeight() / 2;
            // Example: position 900, content top 60 and frame height 600 give scroll value 900 -
            // 60 - 300 = 540.
            index = timeMaskX - top;

            instance.getScrollPane().getVerticalScrollBar().setValue(index);

            baseInterval.setTime(item.getStart().getTime());

            long delta = (long) item.getSpan();
            timelineState.unit = TimeScales.forUnit(Dates.largestUnit(delta));

            baseInterval.setTime(ctrl.endOfUnit(baseInterval, timelineState.unit, -timelineState.cellCount / 2).getTime());

            HashMap<String, Integer> tabIndexes = instance.getTabIndexes();

            int tabIndex = tabIndexes.get(stringTable[1]);
            instance.getTabs().setSelectedIndex(tabIndex);

            // The move and reset methods act on this current item.
            stateData.currentItem = item;
        }
    }

    @Override
    protected ExportedTreeNode getTreeModel() {
        return ((ScheduleProvider) provider).buildSnapshot();
    }

    /**
     * Eleven entries used as titles, date patterns, message prefixes and tab and column names;
     * index 10 feeds title.
     */
    private static final String[] stringTable;

    static {
        // Reads length-prefixed chunks from two data blocks in turn and stores the interned
        // results in order, the second block continuing after the first's entries. The first block
        // starts with chunk length 32 and mask value 25, the second with 34 and 100.
        String[] strings = new String[11];

        int chunkCounter = 0;

        String stringData = "";
        int pLen = stringData.length();
        char compChar = 32;
        int curIdx = -1;
        int recLen = 25;
        boolean secondBlock = false;

        while (true) {
            curIdx++;

            char[] resArray = stringData.substring(curIdx, curIdx + compChar).toCharArray();

            int offset = 0;
            do {
                int key;
                switch (offset % 7) {
                    case 0: {
                        key = 124;
                        break;
                    }
                    case 1: {
                        key = 75;
                        break;
                    }
                    case 2: {
                        key = 72;
                        break;
                    }
                    case 3: {
                        key = 24;
                        break;
                    }
                    case 4: {
                        key = 92;
                        break;
                    }
                    case 5: {
                        key = 84;
                        break;
                    }
                    default: {
                        key = 124;
                        break;
                    }
                }

                // The mask is the position key XORed with recLen; position 3 has key 24, giving 25
                // ^ 24 = 1 in the first block and 100 ^ 24 = 124 in the second.
                resArray[offset] = (char) (resArray[offset] ^ (recLen ^ key));
                offset++;
            } while (offset < resArray.length);

            strings[chunkCounter++] = new String(resArray).intern();

            curIdx += compChar;
            // While data remains, the character after the chunk gives the next chunk's length.
            if (curIdx < pLen) {
                compChar = stringData.charAt(curIdx);
                continue;
            }

            // The loop ends only once the second block is used up.
            if (secondBlock) {
                break;
            }

            // continue with the second data block and its key
            secondBlock = true;
            stringData = "";
            pLen = stringData.length();
            compChar = 34;
            curIdx = -1;
            recLen = 100;
        }

        stringTable = strings;
        title = stringTable[10];
    }
}
