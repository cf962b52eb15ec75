/*
 * Reacts to mouse presses on a tree table of object groups. A left press in column 1 flips the
 * node's check mark at once, then queues a task that links or unlinks the group and the schedule
 * row and notifies the controller. A right press opens a context popup for the group. The other
 * mouse events do nothing.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import org.jdesktop.swingx.JXTreeTable;

import tuples.Points.Point2i;

class TreeMouseHandler implements MouseListener {
    final ScheduleTreeTable owner;

    private final JXTreeTable table;
    private final ScheduleRow model;
    private final Controller selection;
    private final TreeTableDialog queue;

    TreeMouseHandler(ScheduleTreeTable owner, 
            JXTreeTable table, 
            ScheduleRow model, 
            Controller selection, 
            TreeTableDialog queue) {
        this.owner = owner;
        this.table = table;
        this.model = model;
        this.selection = selection;
        this.queue = queue;
    }

    @Override
    public void mouseReleased(MouseEvent event) {

    }

    @Override
    public void mousePressed(MouseEvent event) {
        Point2i point = new Point2i(event.getX(), event.getY());
        
        // Row and column come from the table's current selection, not from the press point, so the
        // result depends on the selection already matching the pressed cell.
        int row = table.getSelectedRow();
        int column = table.getSelectedColumn();
        
        CheckableTreeNode node = (CheckableTreeNode) table.getPathForRow(row).getLastPathComponent();
        
        ObjectGroup object = (ObjectGroup) node.getItem();
        
        // Nodes without an ObjectGroup are ignored for every button.
        if (null == object)
            return;
        
        switch (event.getButton()) {
        case MouseEvent.BUTTON1 : {
            // column 1 holds the check box
            if (column == 1) {
                boolean isChecked = ((Boolean)table.getValueAt(row, column)).booleanValue();
                
                
                node.setChecked(!isChecked);
                
                
                // This holds the value read before the toggle: false means the box has just been
                // checked, so the queued task adds the group; true means it removes it.
                final boolean newCheckState = isChecked;
                final ScheduleRow finalModel = model;
                final Controller finalSelection = selection;
                
                Runnable r = () -> {
                    if (!newCheckState) {
                        finalModel.addObject(object);
                        object.addItem(finalModel, true);
                    }
                    else {
                        finalModel.removeObject(object);
                        object.removeItem(finalModel, true);
                    }
                    
                    finalSelection.objectChanged(object);
                };
                
                // The links between row and group are changed later through the queue, while the
                // check mark has already changed.
                queue.runLater(r);
            }
            return;
        }
        case MouseEvent.BUTTON3 : {
            // The popup is placed at the press coordinates within the component that raised the
            // event.
            PointerContext callerContext = new PointerContext(event.getComponent(), object, point.x, point.y);
            callerContext.show();
            break;
        }
        default:
            return;
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        
    }
}
