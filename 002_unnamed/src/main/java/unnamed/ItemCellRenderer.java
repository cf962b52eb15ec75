/*
 * Shows each media item in a list as a label of its location text, with a one-pixel black border
 * on selected cells.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class ItemCellRenderer implements ListCellRenderer<MediaItem> {
    @Override
    public Component getListCellRendererComponent(JList<? extends MediaItem> list, MediaItem value, int index, boolean isSelected, boolean cellHasFocus) {
        // A fresh label per call keeps cells from sharing any state.
        JLabel label = new JLabel(value.getLocationText());
        if (isSelected) {
            label.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        }
        return label;
    }
}
