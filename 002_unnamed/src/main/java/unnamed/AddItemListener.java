/*
 * On a mouse press, appends to the owner's list model a new Article carrying the selected entry's
 * items, named by the shared prefix plus the current time formatted by the owner's date format.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.DefaultListModel;

class AddItemListener extends MouseAdapter {

    final Constants owner;

    AddItemListener(Constants owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent src) {
        Article p = owner.list.getSelectedValue();
        Date ts = new Date();
        // One Date instance feeds both the display name and the stored timestamp, so the two
        // always agree.
        Article copy = new Article(Constants.prefix + " " + owner.dateFormat.format(ts), ts, p.getItems());
        DefaultListModel model = (DefaultListModel) owner.list.getModel();
        model.addElement(copy);
    }
}
