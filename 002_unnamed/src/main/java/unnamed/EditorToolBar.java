/*
 * Builds and maintains a horizontal Swing toolbar for an EditorPanel3D, holding ten radio buttons
 * in a left group, four action buttons in a second group, and a fifth button and status label
 * pushed to the right edge. The constructor builds every control once and sets ready; after that,
 * refreshState reads the editor's current selection and modes to set each control's visibility,
 * enabled state, selection and tooltip. The mode radios call applySettings, which writes new modes
 * back to the editor and refreshes. All text comes from a static string table filled by the static
 * initializer, and a static int array is shared through setFlags and getFlags.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import tuples.Vectors.Vector3d;

/**
 * Wraps a JToolBar rather than extending it, so callers reach the component through getToolBar
 * while this object keeps the controls it needs to update.
 */
public class EditorToolBar {
    EditorPanel3D editor;
    private JToolBar toolBar;
    private JRadioButton firstRadio = null;
    private JRadioButton secondRadio = null;
    private JRadioButton thirdRadio = null;
    private JRadioButton fourthRadio = null;
    private JRadioButton fifthRadio = null;
    private JRadioButton sixthRadio = null;
    private JRadioButton seventhRadio = null;
    private JRadioButton eighthRadio = null;
    private JRadioButton ninthRadio = null;
    private JRadioButton tenthRadio = null;

    private JButton firstButton = null;
    private JButton secondButton = null;
    private JButton thirdButton = null;
    private JButton fourthButton = null;
    private JButton fifthButton = null;
    private JLabel statusLabel = null;
    private CellPanel cellPanel = new CellPanel();
    /**
     * Stays false until buildToolBar has created every control, so refreshState cannot touch null
     * fields during construction.
     */
    private boolean ready = false;
    /**
     * Set only when the status label's copy item is used; it holds the system clipboard fetched at
     * that moment.
     */
    private Clipboard clipboard = null;

    public JToolBar getToolBar() {
        return this.toolBar;
    }

    /**
     * The editor must be assigned before buildToolBar runs, because building reads its view mode,
     * sub mode, selection and show-all state.
     */
    public EditorToolBar(EditorPanel3D editor) {
        this.editor = editor;
        this.toolBar = buildToolBar();
    }

    /**
     * The controls are added left to right: the first ten radios in one bordered sub-toolbar, then
     * a separator, then four buttons in a second bordered sub-toolbar, then glue, the fifth button
     * and the status label. Every ButtonFactory call passes 26 as its last argument, and
     * IconLoader.load is also given 26 for the disabled icons.
     */
    private JToolBar buildToolBar() {
        JToolBar toolBar1 = new JToolBar(SwingConstants.HORIZONTAL);
        toolBar1.setFloatable(false);

        // This table entry serves as the icon group for the radios and buttons created by
        // ButtonFactory, and as the prefix of groupName.
        String iconName = strings[4];
        JToolBar r1Panel = new JToolBar();
        r1Panel.setBorder(BorderFactory.createCompoundBorder(
                new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));

        LocalizedMessage EMPTY = LocalizedMessage.EMPTY;
        // The first four radios share this group name. The second radio also uses it when loading
        // its disabled icon, while the four buttons use iconName instead.
        String groupName = iconName + strings[8];
        LocalizedMessage tt = new LocalizedMessage(strings[23]);
        firstRadio = ButtonFactory.createRadioButton(EMPTY,
                ButtonFactory.createIcon(strings[10], strings[73], strings[31]), groupName, null, null,
                tt, 26);

        // The first two radios set primary mode 1 with sub mode 1 or 2, and keep whatever view
        // mode the editor already has.
        this.firstRadio.addActionListener(e -> applySettings(1, 1,
                this.editor.getViewMode()));
        r1Panel.add(this.firstRadio);

        tt = new LocalizedMessage(strings[2]);
        this.secondRadio = ButtonFactory.createRadioButton(EMPTY, ButtonFactory
                .createIcon(strings[74], strings[70], strings[37]), groupName, null, null, tt, 26);

        this.secondRadio.addActionListener(e -> applySettings(1, 2,
                this.editor.getViewMode()));
        this.secondRadio.setDisabledIcon(IconLoader.load(groupName, strings[60], 26));
        r1Panel.add(this.secondRadio);

        tt = new LocalizedMessage(strings[18]);
        this.thirdRadio = ButtonFactory.createRadioButton(EMPTY, ButtonFactory
                .createIcon(strings[79], strings[50], strings[64]), groupName, null, null, tt, 26);

        // The third and fourth radios set primary mode 2 and keep the current sub mode; they
        // differ only in the view mode they pass, 2 for the third and 1 for the fourth.
        this.thirdRadio.addActionListener(e -> applySettings(2,
                this.editor.getSubMode(), 2));
        r1Panel.add(this.thirdRadio);

        tt = new LocalizedMessage(strings[36]);
        this.fourthRadio = ButtonFactory.createRadioButton(EMPTY, ButtonFactory
                .createIcon(strings[67], strings[3], strings[27]), groupName, null, null, tt, 26);

        this.fourthRadio.addActionListener(e -> applySettings(2,
                this.editor.getSubMode(), 1));
        r1Panel.add(this.fourthRadio);

        // From here on the radios take an action object bound to this toolbar instead of a lambda,
        // so their behaviour lives in those action classes.
        this.fifthRadio = ButtonFactory.createRadioButton(EMPTY,
                (strings[77]), (strings[77]), (strings[77]), (strings[77]),
                iconName,
                null,
                new ToggleAndRefreshAction(this, ""),
                new LocalizedMessage(strings[47]), 26);

        r1Panel.add(this.fifthRadio);
        // The fifth, sixth and seventh radios start selected unconditionally, whereas the eighth
        // mirrors the editor's show-all setting and the ninth and tenth keep their default state.
        this.fifthRadio.setSelected(true);

        this.sixthRadio = ButtonFactory
                .createRadioButton(EMPTY, (strings[15]), (strings[19]), (strings[19]), (strings[19]), iconName, null,
                        new ToggleSecondFlagAction(this, ""), new LocalizedMessage(strings[66]),
                        26);

        r1Panel.add(this.sixthRadio);
        this.sixthRadio.setSelected(true);

        this.seventhRadio = ButtonFactory
                .createRadioButton(EMPTY, (strings[30]), (strings[30]), (strings[30]), (strings[30]), iconName,
                        null, new ToggleThirdFlagAction(this, ""),
                        new LocalizedMessage(strings[41]), 26);

        r1Panel.add(this.seventhRadio);
        this.seventhRadio.setSelected(true);

        this.eighthRadio = ButtonFactory
                .createRadioButton(EMPTY, (strings[43]), (strings[32]), (strings[82]), (strings[24]), iconName, null,
                        new ToggleFourthFlagAndResetAction(this, ""),
                        new LocalizedMessage(strings[51]), 26);

        r1Panel.add(this.eighthRadio);
        this.eighthRadio.setSelected(this.editor.isShowAllItems());

        this.ninthRadio = ButtonFactory
                .createRadioButton(EMPTY, (strings[57]), (strings[57]), (strings[57]), (strings[57]), iconName,
                        null, new ToggleFifthFlagAndResetAction(this, ""),
                        new LocalizedMessage(strings[58]), 26);

        r1Panel.add(this.ninthRadio);

        this.tenthRadio = ButtonFactory
                .createRadioButton(EMPTY, (strings[80]), (strings[80]), (strings[80]), (strings[80]), iconName,
                        null, new ToggleSixthFlagAndResetAction(this, ""),
                        new LocalizedMessage(strings[44]), 26);

        r1Panel.add(this.tenthRadio);
        toolBar1.add(r1Panel);
        toolBar1.addSeparator();

        JToolBar r2Panel = new JToolBar();
        r2Panel.setBorder(BorderFactory.createCompoundBorder(
                new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));
        r2Panel.addSeparator();

        this.editor.getSelected();
        this.firstButton = ButtonFactory
                .createButton(EMPTY, (strings[38]), (strings[38]), (strings[38]), (strings[38]), iconName, null,
                        new RunFirstAction(this, ""),
                        new LocalizedMessage(strings[59]), 26);

        // All four buttons in the second group start enabled only when the PLATINE_DETECTION
        // feature is on; refreshState may later change this for the first, second, third and
        // fourth buttons.
        this.firstButton.setEnabled(Feature2.PLATINE_DETECTION.isEnabled());

        r2Panel.add(this.firstButton);
        r2Panel.addSeparator();
        // A separate disabled icon is set after creation so the button looks different when the
        // feature is off or refreshState disables it.
        this.firstButton.setDisabledIcon(IconLoader.load(iconName, strings[52], 26));

        this.secondButton = ButtonFactory
                .createButton(EMPTY, (strings[71]), (strings[71]), (strings[71]), (strings[71]), iconName, null,
                        new RunSecondAction(this, ""),
                        new LocalizedMessage(strings[76]), 26);

        this.secondButton.setEnabled(Feature2.PLATINE_DETECTION.isEnabled());

        r2Panel.add(this.secondButton);
        r2Panel.addSeparator();
        this.secondButton.setDisabledIcon(IconLoader.load(iconName, strings[48], 26));

        this.thirdButton = ButtonFactory
                .createButton(EMPTY, (strings[0]), (strings[16]), (strings[28]), (strings[9]), iconName, null,
                        new RunThirdAction(this, ""),
                        new LocalizedMessage(strings[40]), 26);

        this.thirdButton.setEnabled(Feature2.PLATINE_DETECTION.isEnabled());

        r2Panel.add(this.thirdButton);
        r2Panel.addSeparator();
        this.thirdButton.setDisabledIcon(IconLoader.load(iconName, strings[11], 26));

        this.fourthButton = ButtonFactory
                .createButton(EMPTY, (strings[45]), (strings[68]), (strings[17]), (strings[21]), iconName, null,
                        new RunFourthAction(this, ""),
                        new LocalizedMessage(strings[61]), 26);

        this.fourthButton.setEnabled(Feature2.PLATINE_DETECTION.isEnabled());

        r2Panel.add(this.fourthButton);
        r2Panel.addSeparator();
        this.fourthButton.setDisabledIcon(IconLoader.load(iconName, strings[5], 26));

        toolBar1.add(r2Panel);

        this.fifthButton = ButtonFactory
                .createButton(EMPTY, (strings[46]), (strings[46]), (strings[46]), (strings[46]), iconName, null,
                        new RunFifthAction(this, ""), new LocalizedMessage(strings[42]), 26);

        // The horizontal glue takes up the spare width, which pushes the fifth button and the
        // status label to the right end of the toolbar.
        toolBar1.add(Box.createHorizontalGlue());
        toolBar1.add(this.fifthButton);

        this.statusLabel = new JLabel(strings[62]);
        this.statusLabel.setFont(new Font(strings[1], Font.BOLD, 14));
        this.statusLabel.setBorder(new EmptyBorder(5, 20, 5, 10));
        // The formatted text becomes the label of the popup's copy item, not a tooltip on the
        // label itself.
        String tooltip = LocalizedMessage.format(strings[53]);
        attachCopyMenu(this.statusLabel,
                tooltip, true);
        toolBar1.add(this.statusLabel);

        // Set last so that refreshState only runs once every field above has been assigned.
        this.ready = true;
        toolBar1.invalidate();
        return toolBar1;
    }

    /**
     * Gives the label a right-click popup with a single item that copies the label's text. The
     * text is read when the item is clicked, so it reflects whatever refreshState last wrote.
     */
    private void attachCopyMenu(JLabel label, String menuText,
                                boolean isStatus) {
        JPopupMenu popup = new JPopupMenu();
        addPopupMenu(label, popup);
        JMenuItem copyItem = new JMenuItem(menuText);
        copyItem.addActionListener(e -> {
            String copyStr = label.getText();
            if (isStatus) {
                // For the status label, everything up to and including the first occurrence of
                // this table entry is dropped. The cut uses indexOf plus one, so it removes
                // exactly one character past the start of the match.
                if (copyStr.contains(strings[20])) {
                    copyStr = copyStr.substring(copyStr.indexOf(strings[20]) + 1);
                }

                if (copyStr.contains("")) {
                    copyStr = copyStr.substring(0, copyStr
                            .indexOf(""));
                }
            }
            // Trimming removes the spaces left around the copied part before it goes to the
            // clipboard.
            copyStr = copyStr.trim();

            StringSelection stringSelection = new StringSelection(copyStr);
            this.clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            this.clipboard.setContents(stringSelection, null);
        });
        popup.add(copyItem);
    }

    /**
     * The popup is shown through a PopupMouseListener added to the component, not through
     * setComponentPopupMenu.
     */
    private static void addPopupMenu(Component c, JPopupMenu jp) {
        c.addMouseListener(new PopupMouseListener(jp));
    }

    /**
     * Rebuilds the toolbar's state from the editor in a fixed order: visibility, tooltips for the
     * third and fourth radios, radio enabling and selection, visibility that depends on
     * availability, button enabling with status text, and finally the third button. When the
     * shared flag array is null, each pair of opposite blocks below runs both halves, so the
     * second one's settings win.
     */
    public void refreshState() {
        int[] currentFlags = getFlags();
        // The flags are read before this guard, but nothing uses them when the toolbar is not
        // ready.
        if (!this.ready) {
            return;
        }
        boolean visible = true;
        SelectableObject selected = this.editor.getSelected();
        this.firstRadio.setVisible(visible);
        this.secondRadio.setVisible(visible);
        this.thirdRadio.setVisible(visible);
        this.fourthRadio.setVisible(visible);
        this.fifthRadio.setVisible(visible);
        this.sixthRadio.setVisible(visible);
        this.seventhRadio.setVisible(visible);
        this.eighthRadio.setVisible(visible);
        this.ninthRadio.setVisible(visible);
        this.tenthRadio.setVisible(visible);

        this.firstButton.setVisible(visible);
        this.secondButton.setVisible(visible);
        this.fourthButton.setVisible(visible);
        this.thirdButton.setVisible(visible);
        this.fifthButton.setVisible(visible);
        this.statusLabel.setVisible(visible);
        // With nothing selected, every control is left visible and the selection, enabling and
        // text from the previous refresh stay as they are.
        if (selected == null) {
            return;
        }
        Vector3d direction = selected.getDirection();
        boolean rotateOnLeftCamera = false;
        // The y component is compared exactly with 1.0, so only a direction of exactly plus or
        // minus one on y picks the first pair of tooltips.
        if (Math.abs(direction.y) == 1.0D) {
            rotateOnLeftCamera = true;
        }
        if (rotateOnLeftCamera) {
            this.thirdRadio.setToolTipText(LocalizedMessage.format(strings[81]));
            this.fourthRadio.setToolTipText(LocalizedMessage.format(strings[69]));
        }
        if (!rotateOnLeftCamera || currentFlags == null) {
            this.thirdRadio.setToolTipText(LocalizedMessage.format(strings[72]));
            this.fourthRadio.setToolTipText(LocalizedMessage.format(strings[39]));
        }

        // In primary mode 1, the second radio is disabled for five particular kinds, unless the
        // flags are null, and the first or second radio shows the sub mode. In other modes the
        // third or fourth radio shows the view mode instead.
        boolean firstMode = this.editor.getMode() == 1;
        if (firstMode) {
            String kind = selected.getKind();
            if (kind.equals(strings[26]) || kind.equals(strings[35]) || kind.equals(strings[65]) || kind.equals(strings[54]) || kind.equals(strings[13])) {
                this.secondRadio.setEnabled(false);
                if (currentFlags == null) {
                    this.secondRadio.setEnabled(true);
                }
            } else {
                this.secondRadio.setEnabled(true);
            }
            // Exactly one of the first two radios is selected: the first when the sub mode is 1,
            // the second for any other value.
            this.firstRadio.setSelected(this.editor.getSubMode() == 1);
            this.secondRadio.setSelected(this.editor.getSubMode() != 1);
            this.thirdRadio.setSelected(false);
            this.fourthRadio.setSelected(false);
        }
        if (!firstMode || currentFlags == null) {
            this.firstRadio.setSelected(false);
            this.secondRadio.setSelected(false);
            this.thirdRadio.setSelected(this.editor.getViewMode() == 2);
            this.fourthRadio.setSelected(this.editor.getViewMode() == 1);
        }

        // Availability now hides or shows the second group of controls. The first four radios, the
        // first button and the status label keep the visibility set above.
        visible = selected.isAvailable();
        this.fifthRadio.setVisible(visible);
        this.sixthRadio.setVisible(visible);
        this.seventhRadio.setVisible(visible);
        this.eighthRadio.setVisible(visible);
        this.ninthRadio.setVisible(visible);
        this.tenthRadio.setVisible(visible);
        this.secondButton.setVisible(visible);
        this.fourthButton.setVisible(visible);
        this.thirdButton.setVisible(visible);
        this.fifthButton.setVisible(visible);
        String readableKind = selected.getDisplayName();
        // A display name starting with this table entry is replaced by a fixed label in the status
        // text.
        if (selected.getDisplayName().startsWith(strings[29])) {
            readableKind = strings[25];
        }
        this.secondButton.setMinimumSize(new Dimension(50, 40));
        // Flag byte 2 decides whether the first, second and fourth buttons are enabled and how the
        // status label looks. Without the flag the text is gray italic with an extra suffix; with
        // it the text is bold black and the second button widens from 50 to 100 pixels.
        boolean flagged = selected.hasFlag((byte) 2);
        if (!flagged) {
            this.firstButton.setEnabled(false);
            this.firstButton.setToolTipText(LocalizedMessage.format(strings[14]));
            this.secondButton.setEnabled(false);
            this.secondButton.setToolTipText(LocalizedMessage.format(strings[22]));
            this.fourthButton.setEnabled(false);

            this.statusLabel.setText(readableKind
                    + strings[6]
                    + selected.getSuffix()
                    + LocalizedMessage.format(strings[63]));
            this.statusLabel.setToolTipText(this.statusLabel.getText());
            this.statusLabel.setFont(new Font(strings[55], Font.ITALIC, 14));
            this.statusLabel.setForeground(Color.GRAY);
        }
        if (flagged || currentFlags == null) {
            this.firstButton.setEnabled(true);
            this.firstButton.setToolTipText(LocalizedMessage.format(strings[7]));
            this.secondButton.setEnabled(true);
            this.secondButton.setToolTipText(LocalizedMessage.format(strings[34]));
            this.fourthButton.setEnabled(true);

            this.statusLabel.setText(readableKind + strings[20] + selected.getSuffix());
            this.statusLabel.setToolTipText(this.statusLabel.getText());
            this.statusLabel.setFont(new Font(strings[55], Font.BOLD, 14));
            this.statusLabel.setForeground(Color.BLACK);
            this.secondButton.setMinimumSize(new Dimension(100, 40));
        }

        // The third button is reset to its narrow width here and widened only when the condition
        // below holds. This block never disables it, so it keeps its earlier enabled state
        // otherwise.
        this.thirdButton.setMinimumSize(new Dimension(50, 40));
        String kind = selected.getKind();
        // The third button needs three things together: flag byte 2, a renderable selection, and
        // one of two specific kinds.
        if (selected.hasFlag((byte) 2) && selected.isRenderable()
                && (kind.equals(strings[26]) || kind.equals(strings[54]))) {
            this.thirdButton.setEnabled(true);
            this.thirdButton.setToolTipText(LocalizedMessage.format(strings[75]));
            this.thirdButton.setMinimumSize(new Dimension(100, 40));
        }
    }


    /**
     * Normalizes the requested modes against the current selection, stores them in the editor,
     * leaves edit mode and refreshes the toolbar. For example, pressing the second radio asks for
     * (1, 2, view); if the selected kind is one of the five listed below, the sub mode is forced
     * to 1 and the editor receives (1, 1, view).
     */
    public void applySettings(int primaryMode, int subMode,
                              int tertiaryMode) {
        SelectableObject selected = this.editor.getSelected();
        if ((selected != null) && (primaryMode == 1)) {
            String kind = selected.getKind();
            if (kind.equals(strings[33]) || kind.equals(strings[49]) || kind.equals(strings[12]) || kind.equals(strings[56]) || kind.equals(strings[78])) {
                subMode = 1;
            }
        }

        // The three modes are written before exitEditMode, and refreshState comes last so the
        // radios reflect the stored values.
        this.editor.setMode(primaryMode);
        this.editor.setSubMode(subMode);
        this.editor.setViewMode(tertiaryMode);
        this.editor.exitEditMode();

        refreshState();
    }

    /**
     * Filled only by the static initializer and read by index in every method; both the count and
     * the order of entries are fixed there.
     */
    private static final String[] strings;
    /**
     * Shared by all instances. refreshState branches on whether it is null, and the static
     * initializer starts it as a one-element array.
     */
    private static int[] flags;

    public static void setFlags(int[] flags) {
        EditorToolBar.flags = flags;
    }

    public static int[] getFlags() {
        return flags;
    }

    // Encrypted string initializer: decodes two length-prefixed blobs into the string table
    static {
        // The table has 83 slots, and every index used in this class falls between 0 and 82.
        String[] decoded = new String[83];
        int[] initialFlags = new int[1];
        int count = 0;
        // The flags are set before any string is decoded, so getFlags never returns null during
        // class initialization unless setFlags is called with null later.
        setFlags(initialFlags);
        String data = "";
        int dataLength = data.length();
        // Each blob stores chunks one after another, and every chunk after the first is preceded
        // by one character giving its length. The first chunk's length, 12 for the first blob and
        // 30 for the second, is given here because no character precedes it.
        int chunkLength = 12;
        int position = -1;
        // The key is fixed per blob and is combined with a mask that repeats every seven
        // characters, so the same character decodes differently depending on its position in the
        // chunk.
        int key = 15;
        boolean secondBlob = false;
        while (true) {
            position++;
            // Position starts at -1 and is increased before reading. With a first length of 12,
            // the first chunk is substring(0, 12); position then becomes 12, the character at 12
            // gives the next length L, and the next chunk is substring(13, 13 + L).
            String chunk = data.substring(position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 84;
                        break;
                    case 3:
                        mask = 29;
                        break;
                    case 4:
                        mask = 84;
                        break;
                    case 5:
                        mask = 77;
                        break;
                    default:
                        mask = 114;
                        break;
                }
                chars[index] ^= key ^ mask;
                index++;
            } while (index < chars.length);
            // Each decoded chunk is interned and stored in the next slot, so the table keeps the
            // order in which chunks appear across both blobs.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // The table is published only after the second blob ends, so the static final field is
            // assigned exactly once.
            if (secondBlob) {
                strings = decoded;
                break;
            }
            // Switching to the second blob resets position to -1 and loads a new first length and
            // key, while count keeps going so these entries follow those of the first blob.
            data = "";
            dataLength = data.length();
            chunkLength = 30;
            position = -1;
            key = 124;
            secondBlob = true;
        }
    }
}
