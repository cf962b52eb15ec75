/*
 * Shows an application-modal dialog that asks the user to pick one of several labels through radio
 * buttons in a titled, scrollable panel inside a two-option JOptionPane. The constructor builds
 * the buttons, preselects the one at pos1 and installs the option pane as the content pane.
 * propertyChange listens to the pane, hides the dialog once an option is chosen, and sets
 * confirmed only for one option value. Because the dialog is modal, setVisible(true) returns only
 * after that, and callers then read isConfirmed and getSelectedIndex, as main does.
 */
package unnamed;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class RadioChoiceDialog extends javax.swing.JDialog implements ActionListener, PropertyChangeListener, KeyHandler {
    private static final String okOption;
    private static final String cancelOption;
    JOptionPane optionPane;
    private boolean confirmed;
    /**
     * The two option texts handed to the JOptionPane; the first is also its initial value.
     */
    private Object[] options = {strings[1], strings[10]};
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JRadioButtonMenuItem[] radioItems = null;
    private static final String[] strings;

    // Decodes the string table
    static {
        String[] decoded = new String[13];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        int chunkLength = 7;
        int key = 97;
        boolean lastSource = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 95;
                        break;
                    case 1:
                        mask = 89;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 74;
                        break;
                    default:
                        mask = 5;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < sourceLength) {
                chunkLength = source.charAt(pos);
                continue;
            }
            if (lastSource) {
                break;
            }
            // continue with the second encoded source
            source = "";
            sourceLength = source.length();
            chunkLength = 9;
            key = 52;
            lastSource = true;
            pos = -1;
        }
        strings = decoded;
        // Set here rather than at the declaration because they need the table to be filled first.
        okOption = strings[1];
        cancelOption = strings[9];
    }

    /**
     * labels gives one button per entry, in order, and pos1 is the index preselected; a pos1
     * outside that range leaves no button selected.
     */
    public RadioChoiceDialog(final java.awt.Window owner,
                             java.awt.Component locationComponent,
                             String myTitle,
                             String dialogMessage,
                             final String[] labels,
                             int pos1) {
        super(owner, Dialog.ModalityType.APPLICATION_MODAL);
        boolean isVerbose = ProgressDialog.isVerbose();

        confirmed = false;
        super.setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setResizable(false);
        setTitle(myTitle);

        // set size ++ location
        Dimension size = locationComponent != null ? locationComponent.getSize() : new Dimension(0, 0);
        if (size != null) {
            setLocationRelativeTo(locationComponent);
        }
        // Places the dialog at half the location component's width and height, with a fixed
        // 300x300 size, or at 0,0 for a null component. This replaces the position set just above,
        // and the owner-relative call at the end of the constructor replaces it again when owner
        // is non-null.
        setBounds(size.width / 2, size.height / 2, 300, 300);

        // what we want to show
        final JPanel panel = new JPanel(new GridLayout(0, 1));
        Border border = BorderFactory.createTitledBorder(dialogMessage);
        panel.setBorder(border);

        // in verbose mode the first pass skips the bounds check
        boolean checkBounds = !isVerbose;
        for (int k = 0; !checkBounds || k < labels.length; k++) {
            checkBounds = true;
            JRadioButton button = new JRadioButton(labels[k]);
            panel.add(button);
            buttonGroup.add(button);
            // The ButtonGroup keeps at most one button selected, including this initial choice.
            if (k == pos1) button.setSelected(true);
        }

        // A 1x1 ARGB image starts fully transparent, so WARNING_MESSAGE shows a blank icon instead
        // of the standard warning glyph.
        BufferedImage img = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        ImageIcon icon = new ImageIcon(img);

        // Create the JOptionPane.
        optionPane = new JOptionPane(
                new JScrollPane(panel),
                JOptionPane.WARNING_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                icon,
                options,
                options[0]);

        // Make this dialog display it.
        setContentPane(optionPane);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Handle window closing correctly.
        addWindowListener(new SafeCloseListener(this));

        addComponentListener(new DialogComponentListener(this));

        // Register an event handler that reacts to option pane state changes.
        optionPane.addPropertyChangeListener(this);

        if (owner != null) {
            setLocationRelativeTo(owner);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    public JOptionPane getOptionPane() {
        return optionPane;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        // Reacts only while visible, only to events from its own option pane, and only to property
        // names matching one of two table entries.
        if (isVisible() && (e.getSource() == optionPane)
                && (strings[6].equals(prop) ||
                strings[8].equals(prop))) {
            Object value = optionPane.getValue();
            // confirmed becomes true only when the chosen value is a String equal to table entry
            // 2. Any other value, including a non-String, still hides the dialog but leaves
            // confirmed false.
            if (value instanceof String && strings[2].equals((String) value)) {
                confirmed = true;
            }
            if (ApplicationState.getKeyHandlerRegistry() != null) {
                ApplicationState.getKeyHandlerRegistry().unregister(this);
            }
            // Hiding ends the modal setVisible(true) call, which is how control returns to the
            // code that opened the dialog.
            setVisible(false);
        }
    }

    @Override
    public boolean handleKey(java.awt.event.KeyEvent e) {
        // Claims key events only while the dialog is visible.
        return this.isVisible();
    }

    @Override
    public void setVisible(boolean c) {
        // The registry may be absent, so each use is null-checked, and super.setVisible runs only
        // after the registry calls.
        if (c && ApplicationState.getKeyHandlerRegistry() != null) {
            ApplicationState.getKeyHandlerRegistry().register(this);
        }
        if (ApplicationState.getKeyHandlerRegistry() != null) {
            ApplicationState.getKeyHandlerRegistry().unregister(this);
        }
        super.setVisible(c);
    }

    //Returns true if the dialog was confirmed.
    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Walks the group in the order the buttons were added, which matches labels, and returns the
     * position of the first selected one, or -1 when the walk ends without one.
     */
    public int getSelectedIndex() {
        int j = 0;
        boolean go = ProgressDialog.isQuietMode();
        for (java.util.Enumeration<AbstractButton> e = buttonGroup.getElements(); go == false || e.hasMoreElements(); ) {
            AbstractButton b = e.nextElement();
            if (b.isSelected()) return j;
            else {
                j++;
                go = true;
            }
        }
        return -1;
    }

    /**
     * Demo that builds the dialog with no owner or location component, preselects the first of
     * four labels and prints the chosen index only when confirmed.
     */
    public static void main(String[] args) {

        String myTitle = strings[4];
        String locaDir2 = strings[11];
        String[] dirList = {strings[7], strings[0], strings[12], strings[5]};

        RadioChoiceDialog dlg = new RadioChoiceDialog(null, null, myTitle, locaDir2, dirList, 0);
        dlg.setVisible(true);
        // Checked before getSelectedIndex because a dialog that is cancelled or closed still keeps
        // its preselected button.
        if (dlg.isConfirmed() == false) return;
        int choice = dlg.getSelectedIndex();
        System.out.println(strings[3] + choice);

    }
}
