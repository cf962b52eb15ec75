/*
 * Builds a Swing frame for viewing a ClipVersion's timed entries and adding new ones. The
 * constructor pulls the Controller and its settings from the session, takes the clip from the
 * schedule and lays out empty nested MigLayout panels. initialize() must then be called to fill
 * those panels with fields, the table and buttons. The Add button appends a ScheduleEntry to the
 * schedule's entry list and mirrors it as a table row, so list order and row order match. Layout
 * constraints, labels, column headers and help text are all read by fixed index from the STRINGS
 * table, which is filled once when the class loads.
 */
package unnamed;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ScheduleDialog extends JFrame implements KeyHandler, MouseListener {

    private JPanel contentPanel;
    private JTextField textField;
    protected JTable table;
    /**
     * Set from the session's controller in the constructor and replaceable through setStore;
     * getTerms reads through it.
     */
    protected Controller store = null;
    protected ApplicationState registry = null;
    protected DefaultTableModel tableModel;
    protected MainFrame2 session;
    /**
     * The schedule's clip, or null when no schedule was given; it decides whether the date pickers
     * get an initial timestamp.
     */
    protected Clip currentTerm;
    protected ClipVersion schedule;
    /**
     * Starts empty and is only handed out through getScheduleMap; nothing in this class adds to
     * it.
     */
    protected HashMap<String, ClipVersion> scheduleMap = new HashMap<>();

    // Form controls
    protected JComboBox comboBox;
    protected JTextField nameField;
    /**
     * Both pickers are created in the constructor, shown by the option buttons and read by the Add
     * action.
     */
    protected DateTimePickerDialog startPicker;
    protected DateTimePickerDialog endPicker;
    protected JTextField descriptionField;

    // Panels
    protected JPanel buttonPanel;
    protected JPanel inputPanel;
    protected JPanel optionsPanel;
    protected JPanel tablePanel;
    protected JScrollPane tableScroll;
    protected JPanel centerPanel;
    private JScrollPane scrollPane;

    // Additional UI
    protected JCheckBox selectedBox;

    /**
     * Every label and constraint in this class is looked up here by a fixed index, so indices must
     * stay in step with the decoded order.
     */
    private static final String[] STRINGS;

    // Decodes the string table from two length-prefixed, XOR-encoded blocks.
    static {
        String[] decoded = new String[73];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk; the length of each later chunk is read from the character
        // that follows the previous chunk.
        char chunkLength = '\u0019';
        int offset = -1;
        int key = 116;
        boolean secondBlock = false;
        while (true) {
            // Steps past the length character. For example, a first chunk of length 5 reads
            // positions 0 to 4, the next length sits at 5, and the next chunk starts at 6.
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                case 0:
                    mask = 9;
                    break;
                case 1:
                    mask = 54;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 45;
                    break;
                case 4:
                    mask = 122;
                    break;
                case 5:
                    mask = 126;
                    break;
                default:
                    mask = 43;
                    break;
                }
                // XOR is its own inverse, so this one step both encodes and decodes. For example,
                // at index 8 the mask is 54 (8 % 7 = 1), and with key 116 each char is XORed with
                // 116 ^ 54 = 66.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interning lets equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            // When the first block runs out, the loop switches to the second block with its own
            // first length and key; when the second block runs out, it stops.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\u0013';
            offset = -1;
            key = 122;
        }
        STRINGS = decoded;
    }

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // Queues startup on the Swing event thread, as Swing components require.
        EventQueue.invokeLater(new MainRunnable());
    }

    public Controller getStore() {
        return store;
    }

    public void setStore(Controller store) {
        this.store = store;
    }

    public HashMap<String, ClipVersion> getScheduleMap() {
        return scheduleMap;
    }

    /**
     * Delegates to whichever Controller is currently stored.
     */
    public List<Clip> getTerms() {
        return store.getClips();
    }

    /**
     * Create the dialog.
     */
    public ScheduleDialog(String title, MainFrame2 session, ClipVersion schedule) {
        // Created first, because the constructor lays it out and buildActions later adds buttons
        // to it.
        buttonPanel = new JPanel();
        this.session = session;
        // The session must be non-null; the controller and settings are read from it once and
        // kept.
        this.store = this.session.getController();
        this.registry = this.store.getSettings();
        this.schedule = schedule;

        // A null schedule is allowed here. currentTerm then stays null, and the pickers below are
        // built without a timestamp.
        if (this.schedule != null) {
            this.currentTerm = this.schedule.getClip();
        } // end check

        setTitle(title);
        setAlwaysOnTop(true);
        setBounds(100, 100, 450, 300);
        contentPanel = new JPanel();

        // The content sits inside a scroll pane, so a form larger than the 450x300 bounds can be
        // scrolled.
        scrollPane = new JScrollPane(contentPanel);
        this.setContentPane(scrollPane);

        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        contentPanel.setLayout(new MigLayout("", STRINGS[40], STRINGS[67]));

        if (this.currentTerm != null) {
            // Start and end pickers are both given the same clip timestamp as their starting
            // value.
            this.startPicker = new DateTimePickerDialog(2, this.currentTerm.getTimestamp(), false);
            this.endPicker = new DateTimePickerDialog(2, this.currentTerm.getTimestamp(), false);

        } else {
            this.startPicker = new DateTimePickerDialog(2, false);
            this.endPicker = new DateTimePickerDialog(2, false);
        } // end

        // The input, options and table panels are created empty here; buildLayout fills them
        // later, so it relies on these fields being set.
        centerPanel = new JPanel();
        contentPanel.add(centerPanel, STRINGS[2]);
        centerPanel.setLayout(new MigLayout("", STRINGS[12], STRINGS[13]));

        inputPanel = new JPanel();
        inputPanel.setLayout(new MigLayout("", STRINGS[12], STRINGS[62]));
        inputPanel.setBorder(new TitledBorder(
                new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), STRINGS[50], TitledBorder.CENTER,
                TitledBorder.TOP, null, null));
        centerPanel.add(inputPanel, STRINGS[72]);

        optionsPanel = new JPanel();
        optionsPanel.setLayout(new MigLayout("", STRINGS[12], STRINGS[62]));
        optionsPanel.setBorder(new TitledBorder(
                new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), STRINGS[63], TitledBorder.CENTER,
                TitledBorder.TOP, null, null));
        centerPanel.add(optionsPanel, STRINGS[46]);

        tablePanel = new JPanel();
        tablePanel.setLayout(new MigLayout("", STRINGS[12], STRINGS[62]));
        tablePanel.setBorder(new TitledBorder(
                new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), STRINGS[36], TitledBorder.CENTER,
                TitledBorder.TOP, null, null));
        tableScroll = new JScrollPane();
        tablePanel.add(tableScroll, STRINGS[72]);
        centerPanel.add(tablePanel, STRINGS[35]);

        // Panel for action buttons at the bottom
        buttonPanel.setLayout(new MigLayout("", STRINGS[48], STRINGS[17]));
        contentPanel.add(buttonPanel, STRINGS[37]);

        addWindowFocusListener(new KeyFocusHandler(this));

        // Lays out the components added so far, then asks for a repaint within 50 ms.
        this.validate();
        this.repaint(50);

    }

    /**
     * Creates and initializes the main UI.
     */
    public void initialize() {

        // Layout runs before actions; both depend on panels made in the constructor.
        buildLayout();
        buildActions();

    } // end initialize() method

    /**
     * Builds the main UI.
     */
    protected void buildLayout() {

        buildInputFields();
        buildOptionsPanel();
        // Runs last, because it needs tableScroll from the constructor and the column layout
        // defined in createColumnNames.
        buildTable();

    } // end buildLayout() method

    protected void buildInputFields() {

        JLabel label = new JLabel(STRINGS[3]);
        this.inputPanel.add(label, STRINGS[10]);
        this.nameField = new JTextField();
        // Shows the schedule's name, or a blank field when there is no schedule.
        this.nameField.setText(this.schedule != null ? this.schedule.getName() : "");
        this.inputPanel.add(this.nameField, STRINGS[56]);
        this.nameField.setColumns(10);
    } // end buildInputFields() method

    protected void buildOptionsPanel() {

        JLabel label = new JLabel(STRINGS[49]);
        this.optionsPanel.add(label, STRINGS[5]);
        this.descriptionField = new JTextField();
        this.descriptionField.setText("");
        this.optionsPanel.add(this.descriptionField, STRINGS[29]);
        this.descriptionField.setColumns(10);

        // Holds the two picker buttons; it is passed to CheckBoxToggle rather than added to
        // optionsPanel here.
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("", STRINGS[12], STRINGS[62]));

        JLabel label_1 = new JLabel(STRINGS[21]);
        this.optionsPanel.add(label_1, STRINGS[59]);

        // Toggling the check box shows or hides the date picker buttons.
        this.selectedBox = new JCheckBox(STRINGS[58], true);
        this.optionsPanel.add(this.selectedBox, STRINGS[22]);
        this.selectedBox.addActionListener(new CheckBoxToggle(this, panel));

        JButton button = new JButton(STRINGS[43]);
        // Shows the picker created in the constructor; the Add action later reads its chosen date.
        button.addActionListener(e -> this.startPicker.setVisible(true));
        panel.add(button, STRINGS[64]);

        JButton endDateButton = new JButton(STRINGS[71]);
        endDateButton.addActionListener(e -> {
            this.endPicker.setVisible(true);
        });
        panel.add(endDateButton, STRINGS[69]);

        JButton addButton = new JButton(STRINGS[54]);
        addButton.addActionListener(e -> {
            // Create a schedule entry from the current input values.
            String desc = this.descriptionField.getText();
            boolean selected = this.selectedBox.isSelected();
            // The dates are read at click time, so each Add uses whatever the pickers currently
            // hold.
            Date start = this.startPicker.getDate();
            Date end = this.endPicker.getDate();
            long duration = end.getTime() - start.getTime();
            // The id is the entry count plus one, as a string: with 3 entries, the new one gets
            // "4". This dereferences schedule, so it needs a non-null schedule.
            ScheduleEntry se = new ScheduleEntry("" + (this.schedule.getEntries().size() + 1),
                    desc, this.schedule.getCalendar().getTimeInMillis(), selected, start.getTime(), end.getTime());

            // The entry goes into the schedule's own list before its row is added, so list and
            // table grow together.
            this.schedule.getEntries().add(se);

            Object[] row = new Object[5];
            row[0] = se.getId();
            row[1] = se.getDescription();
            // Column 2 is formatted from the entry's getDuration.
            row[2] = Dates.formatDuration(se.getDuration());
            Date startDate = new Date(se.getStart());
            row[3] = DateTimeUtils.formatDateWith(startDate, STRINGS[66]);
            Date stopDate = new Date(se.getStop());
            row[4] = DateTimeUtils.formatDateWith(stopDate, STRINGS[32]);
            // The row's five cells follow the order of the headers in createColumnNames.
            this.tableModel.addRow(row);

        });
        this.optionsPanel.add(addButton, STRINGS[52]);

        JSeparator separator = new JSeparator();
        this.optionsPanel.add(separator, STRINGS[7]);

        JSeparator separator_1 = new JSeparator();
        this.optionsPanel.add(separator_1, STRINGS[41]);

    } // end buildOptionsPanel() method

    protected void buildTable() {

        Object[] columnNames = this.createColumnNames();
        // The model starts with no data rows; fillTable adds existing entries before the table is
        // built over it.
        this.tableModel = new ReadOnlyTableModelA(this, null, columnNames);
        this.fillTable();
        this.table = new ScheduleTable(this, this.tableModel);
        this.tableScroll.setViewportView(this.table);
        this.addTableListeners();

    } // end buildTable() method

    protected void addTableListeners() {
        // Table clicks go to TableMouseHandler; the frame's own MouseListener methods are empty.
        this.table.addMouseListener(new TableMouseHandler(this));
    } // end addTableListeners() method

    protected void fillTable() {
        // Skips filling when there is no schedule or it has no entries, leaving only the headers.
        if (this.schedule != null && this.schedule.getEntries().size() > 0) {
            Iterator<HistoryEntry> seIter = this.schedule.getEntries().iterator();
            while (seIter.hasNext()) {
                // The list is typed as HistoryEntry, so every element must be a ScheduleEntry or
                // this cast throws ClassCastException.
                ScheduleEntry se = (ScheduleEntry) seIter.next();
                Object[] row = new Object[5];
                row[0] = se.getId();
                row[1] = se.getDescription();
                row[2] = Dates.formatDuration(se.getDuration());
                Date start = new Date(se.getStart());
                row[3] = DateTimeUtils.formatDateWith(start, STRINGS[32]);
                Date stop = new Date(se.getStop());
                row[4] = DateTimeUtils.formatDateWith(stop, STRINGS[32]);
                this.tableModel.addRow(row);

            } // end while
        } // end check
    } // end fillTable()

    /**
     * Five headers, one for each row index 0 to 4, that fillTable and the Add action fill.
     */
    protected Object[] createColumnNames() {
        Object[] columnNames = new Object[5];
        columnNames[0] = STRINGS[70];
        columnNames[1] = STRINGS[28];
        columnNames[2] = STRINGS[53];
        columnNames[3] = STRINGS[11];
        columnNames[4] = STRINGS[42];
        return columnNames;
    } // end createColumnNames() method

    /**
     * Adds the form actions.
     */
    protected void buildActions() {

        // Adding buttonPanel again to the same container moves it, so this constraint replaces the
        // one the constructor used.
        this.contentPanel.add(this.buttonPanel, STRINGS[4]);

        // Add the action buttons
        this.buildButtons();
        this.buildSelectButton();

    } // end buildActions() method

    protected void buildButtons() {

        JButton setButton = new JButton(STRINGS[27]);
        setButton.addActionListener(e -> {
            // Hides the frame without disposing it; the cancel button below does the same, so it
            // can be shown again.
            this.setVisible(false);
        });
        buttonPanel.add(setButton, STRINGS[0]);

        JButton cancelButton = new JButton(STRINGS[44]);
        cancelButton.addActionListener(e -> {
            this.setVisible(false);
        });
        buttonPanel.add(cancelButton, STRINGS[9]);

    } // end buildButtons() method

    private void buildSelectButton() {
        // The size goes to ButtonFactory, and no icon file is given.
        int size = 32;
        String title = STRINGS[38];
        String toolTip = STRINGS[25];
        String iconFileName = null;

        // The help text built by getHelpText goes with the button as its Messages.
        Messages helpInfo = new Messages(null, getHelpText());
        JButton button = ButtonFactory.createButton(null, title, title, title, title, toolTip, iconFileName,
                new NoOpScheduleDialogAction(this, ""), helpInfo, size);
        button.setSelected(false);
        this.buttonPanel.add(button, STRINGS[31]);

    } // end buildSelectButton() method

    /**
     * Builds one string by appending table entries in a fixed order.
     */
    public String getHelpText() {

        String title = STRINGS[26];
        String helpText = STRINGS[24] + STRINGS[33];
        // When a title is present, it is placed between two fixed pieces.
        if (title != null) {
            helpText = helpText + STRINGS[30] + title + STRINGS[16];
        } // end check

        helpText += STRINGS[68];
        helpText += STRINGS[34];
        helpText += STRINGS[57];
        helpText += STRINGS[39];
        helpText += STRINGS[18];
        helpText += STRINGS[47];
        helpText += STRINGS[45];
        // Index 6 is appended again after several later groups.
        helpText += STRINGS[6];
        helpText += STRINGS[60];
        helpText += STRINGS[55];
        helpText += STRINGS[1];
        helpText += STRINGS[6];
        helpText += STRINGS[20];
        helpText += STRINGS[19];
        helpText += STRINGS[51];
        helpText += STRINGS[6];
        helpText += STRINGS[65];
        helpText += STRINGS[8];
        helpText += STRINGS[6];
        helpText += STRINGS[14];
        helpText += STRINGS[61];
        helpText += STRINGS[6];
        helpText += STRINGS[15];
        helpText += STRINGS[23];

        return helpText;

    } // end getHelpText() method

    ////////////////////
    // KeyHandler Implementations //
    ////////////////////

    @Override
    public boolean handleKey(KeyEvent event) {
        // Every key, Control included, reaches the same return, so this method always reports
        // true.
        switch (event.getKeyCode()) {
        case KeyEvent.VK_CONTROL:
            break;
        default:
        } // end switch

        return true;

    } // end handleKey() method

    ///////////////////////////////////////////////////////////////
    // MouseListener Implementations //
    ///////////////////////////////////////////////////////////////

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    /**
     * Empty, like the other four mouse callbacks; the frame only implements MouseListener to
     * satisfy the interface.
     */
    @Override
    public void mouseEntered(MouseEvent event) {

    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }

    /** The string array the dialogs share; null until one is set. */
    private static String[] stringSource;

    public static String[] getStringSource() {
        return stringSource;
    }

    /**
     * Static and shared by every dialog. The array is stored as given, so later changes to it are
     * seen through getStringSource.
     */
    public static void setStringSource(String[] source) {
        stringSource = source;
    }
}
