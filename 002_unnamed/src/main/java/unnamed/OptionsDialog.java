/*
 * Builds a modal options dialog with four check boxes and a pair of radio buttons, then reports
 * which were chosen and whether it was confirmed. Every label, layout constraint and lookup key
 * comes from the static labels table, which the static initializer fills before any instance
 * exists. The constructor lays out the widgets; showDialog blocks while the application-modal
 * dialog is visible, and accept or cancel record the result and hide it so that showDialog can
 * return. Callers then read the choices through isOptionSelected, getSelectedOptions and
 * isDefaultRadioSelected.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class OptionsDialog extends JDialog {

    private final JPanel optionsPanel = new JPanel();
    private JCheckBox firstOptionBox;
    private JCheckBox secondOptionBox;
    private JCheckBox thirdOptionBox;
    private JCheckBox fourthOptionBox;
    private JRadioButton defaultRadio;
    private JRadioButton alternateRadio;
    private int result = JOptionPane.CANCEL_OPTION;
    private final ButtonGroup radioGroup = new ButtonGroup();
    /**
     * Holds 35 entries, indexed by fixed position everywhere in this class, so the order produced
     * by the initializer must stay stable.
     */
    private static final String[] labels;

    static {
        // decodes the obfuscated string table, stored as length-prefixed chunks in two parts
        String[] decoded = new String[35];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '6';
        int position = -1;
        int baseKey = 84;
        boolean lastPart = false;
        // Each pass takes the next chunk, whose length is the char just before it, transforms it
        // and interns it into decoded in order. When the first part runs out, the loop switches to
        // the second part with its own first length and base key, and it stops after that part.
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int indexKey;
                switch (index % 7) {
                    case 0:
                        indexKey = 84;
                        break;
                    case 1:
                        indexKey = 66;
                        break;
                    case 2:
                        indexKey = 59;
                        break;
                    case 3:
                        indexKey = 50;
                        break;
                    case 4:
                        indexKey = 83;
                        break;
                    case 5:
                        indexKey = 100;
                        break;
                    default:
                        indexKey = 119;
                        break;
                }
                // The mask cycles with index mod 7. For example, at index 8 (8 % 7 = 1) with
                // baseKey 84, the mask is 84 ^ 66 = 22.
                chars[index] = (char) (chars[index] ^ (baseKey ^ indexKey));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // The char after a chunk gives the next chunk's length; position then advances past it
            // at the top of the loop.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '(';
            position = -1;
            baseKey = 86;
            lastPart = true;
        }
        labels = decoded;
    }

    /**
     * Run method for test of the class
     * @param args
     */
    public static void main(String[] args) {
        // Because the dialog is modal, setVisible blocks here until it is hidden or closed, and
        // any exception is only logged.
        try {
            OptionsDialog dialog = new OptionsDialog(null);
            dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        } catch (Exception e) {
            Log.logger.error(Log.stackTrace(e));
        }
    }

    /**
     * @param optionBox the name of the box sought
     * @return <code>true</code> iff the box is '<code>selected</code>',
     *         <code>false</code> otherwise
     */
    public boolean isOptionSelected(String optionBox) {
        // Maps one of four fixed names to its check box. Any other name yields false, and a null
        // argument throws NullPointerException.
        if (optionBox.equals(labels[30])) {
            return firstOptionBox.isSelected();
        }
        if (optionBox.equals(labels[10])) {
            return secondOptionBox.isSelected();
        }
        if (optionBox.equals(labels[9])) {
            return thirdOptionBox.isSelected();
        }
        if (optionBox.equals(labels[14])) {
            return fourthOptionBox.isSelected();
        }
        return false;
    }

    public List<String> getSelectedOptions() {
        // Each check goes through isOptionSelected, so a name is added only if the queried label
        // equals one of the four names it recognises and that box is ticked. Names keep the fixed
        // box order.
        List<String> names = new ArrayList<String>();
        if (isOptionSelected(labels[4])) {
            names.add(labels[30]);
        }
        if (isOptionSelected(labels[22])) {
            names.add(labels[10]);
        }
        if (isOptionSelected(labels[31])) {
            names.add(labels[9]);
        }
        if (isOptionSelected(labels[32])) {
            names.add(labels[14]);
        }
        return names;
    }

    /**
     * The two radios share radioGroup and the constructor selects this one, so false means the
     * alternate radio is chosen.
     */
    public boolean isDefaultRadioSelected() {
        return defaultRadio.isSelected();
    }

    /**
     * Constructor for a new <code>OptionsDialog</code>.
     *
     * @param owner the parent <code>Window</code>
     */
    public OptionsDialog(Window owner) {
        // APPLICATION_MODAL is what makes setVisible(true) in showDialog block until accept or
        // cancel hides the dialog.
        super(owner, Dialog.ModalityType.APPLICATION_MODAL);
        setLocationRelativeTo(owner);
        setTitle(LocalizedMessage.format(labels[26]));
        getContentPane().setLayout(new BorderLayout());
        this.optionsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(this.optionsPanel, labels[3]);
        MigLayout layout = new MigLayout("", labels[8], labels[21]);
        this.optionsPanel.setLayout(layout);
        JPanel optionsBoxPanel = new JPanel();
        optionsBoxPanel.setBorder(new TitledBorder(null, new LocalizedMessage(labels[27]).toString(), TitledBorder.LEADING, TitledBorder.TOP,
                null, null));
        this.optionsPanel.add(optionsBoxPanel, labels[5]);
        optionsBoxPanel.setLayout(new MigLayout("", labels[29], labels[11]));
        firstOptionBox = new JCheckBox(new LocalizedMessage(labels[0]).toString());
        optionsBoxPanel.add(firstOptionBox, labels[23]);
        secondOptionBox = new JCheckBox(new LocalizedMessage(labels[33]).toString());
        optionsBoxPanel.add(secondOptionBox, labels[16]);
        thirdOptionBox = new JCheckBox(new LocalizedMessage(labels[25]).toString());
        optionsBoxPanel.add(thirdOptionBox, labels[34]);
        fourthOptionBox = new JCheckBox(new LocalizedMessage(labels[24]).toString());
        optionsBoxPanel.add(fourthOptionBox, labels[34]);
        JPanel optionsRadioPanel = new JPanel();
        this.optionsPanel.add(optionsRadioPanel, labels[17]);
        optionsRadioPanel.setLayout(new MigLayout("", labels[13], labels[18]));
        defaultRadio = new JRadioButton(new LocalizedMessage(labels[1]).toString());
        radioGroup.add(defaultRadio);
        optionsRadioPanel.add(defaultRadio, labels[2]);
        alternateRadio = new JRadioButton(new LocalizedMessage(labels[20]).toString());
        radioGroup.add(alternateRadio);
        optionsRadioPanel.add(alternateRadio, labels[19]);
        // Starting with one radio selected means the group always has exactly one selection.
        defaultRadio.setSelected(true);
        {
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPanel, labels[15]);
            {
                JButton okButton = new JButton(labels[28]);
                okButton.addActionListener(e -> {
                    accept();
                });
                okButton.setActionCommand(labels[12]);
                buttonPanel.add(okButton);
                // Pressing Enter in the dialog triggers accept through this default button.
                getRootPane().setDefaultButton(okButton);
            }
            {
                JButton cancelButton = new JButton(labels[6]);
                cancelButton.addActionListener(e -> {
                    cancel();
                });
                cancelButton.setActionCommand(labels[7]);
                buttonPanel.add(cancelButton);
            }
        }
        this.pack();
    }
    // End of constructor

    public int showDialog(Component parent) {
        // The location is set relative to this parent after pack has sized the dialog. Because
        // result is not reset here, closing with the window's close button returns whatever the
        // last accept or cancel left, which is CANCEL_OPTION on first use.
        setLocationRelativeTo(parent);
        setVisible(true);
        return result;
    }

    public void accept() {
        // Hiding rather than disposing lets showDialog return, while the widgets stay readable for
        // the getters.
        result = JOptionPane.OK_OPTION;
        setVisible(false);
    }

    public void cancel() {
        result = JOptionPane.CANCEL_OPTION;
        setVisible(false);
    }
}
//End of class
