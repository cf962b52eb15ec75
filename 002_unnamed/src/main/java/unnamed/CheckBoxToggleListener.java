/*
 * Shows or hides the enable panel inside a PointTablePanel when a checkbox is toggled, using a
 * constraint string built once when the class loads. After adding or removing the panel, the
 * handler revalidates and repaints the view, its parent and its grandparent. The view must
 * therefore sit at least two levels deep in a container hierarchy.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class CheckBoxToggleListener implements ActionListener {

    final PointTablePanel view;
    /**
     * Layout constraint passed with the enable panel each time it is added.
     */
    private static final String caption;

    // Each character is XORed with the key and a seven-step mask table
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 38;
                    break;
                case 3:
                    mask = 111;
                    break;
                case 4:
                    mask = 105;
                    break;
                case 5:
                    mask = 104;
                    break;
                default:
                    mask = 64;
                    break;
            }
            // Key and mask are combined before each character is XORed. Index 0 uses 72 ^ 32 = 104
            // and index 1 uses 72 ^ 125 = 53, and the pattern repeats every seven characters.
            chars[index] = (char) (chars[index] ^ (72 ^ mask));
            index++;
        } while (index < chars.length);
        caption = new String(chars).intern();
    }

    CheckBoxToggleListener(PointTablePanel view) {

        this.view = view;

    }

    @Override
    public void actionPerformed(ActionEvent event) {

        String[] ss = CameraEditDialog.getStrings();
        JCheckBox source = (JCheckBox) event.getSource();

        // When the box is unchecked, the panel is removed and added back only if getStrings
        // returns null. When it is checked, the panel is added with the caption as its constraint.
        if (!source.isSelected()) {

            view.remove(view.enablePanel);

            if (ss == null) {
                view.add(view.enablePanel, caption);
            }

        } else {
            view.add(view.enablePanel, caption);
        }

        // Update every graphical component that includes view.enablePanel

        view.validate();
        // Each repaint is requested within 50 milliseconds. Going up two parent levels lets the
        // enclosing containers lay out again for the panel's new size.
        view.repaint(50);

        view.getParent().validate();
        view.getParent().repaint(50);

        view.getParent().getParent().validate();
        view.getParent().getParent().repaint(50);

    }

}
