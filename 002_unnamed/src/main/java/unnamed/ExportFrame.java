/*
 * Shows, and writes to a file, a table with one row per Feature2 constant and one column per
 * Edition, with a cell marked where that feature is available in that edition. main either writes
 * the table straight to a file from command-line arguments through writeCsv, or sets the look and
 * feel and starts the window. In the window, populateTable fills the model and the edition check
 * boxes, setColumnWidths collapses the columns whose box is cleared, and the export button runs
 * saveTable, which writes the visible table model out. Both paths compute each cell by calling
 * FeatureLicence.applyLicence for an edition and then asking the feature whether it is available.
 */
package unnamed;

import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.Style;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.jdesktop.swingx.JXTable;

/**
 * Frame listing which features each edition provides, with an export of the
 * table to a file.
 */
public class ExportFrame extends JFrame {

    private static final long serialVersionUID = -1385175209613859822L;

    /**
     * Filled once by the static block below and indexed by position everywhere else in the class,
     * so the order of the decoded entries must not change.
     */
    private static final String[] strings;

    // the texts are stored encoded; each character is xored with the part key
    // and a mask that rotates with the character's position
    static {
        // Room for sixty entries; the highest index used elsewhere in the class is 59.
        String[] decoded = new String[60];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk; each later chunk's length is read from the character just
        // before that chunk.
        char chunkLength = '\n';
        int position = -1;
        int key = 70;
        boolean secondPart = false;
        while (true) {
            position++;
            // position points at the length character, so after the increment the chunk starts one
            // character further on and runs for chunkLength characters.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with period seven over the character's index within its chunk,
                // so index 7 uses the same mask as index 0.
                switch (index % 7) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 2;
                    break;
                case 4:
                    mask = 86;
                    break;
                case 5:
                    mask = 47;
                    break;
                default:
                    mask = 8;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // Skip past the chunk; if data remains, the character there is the next chunk's
            // length, and the loop comes back and increments position past it.
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // The second part is decoded with its own key and starting length; once it is used up,
            // the loop ends.
            if (secondPart)
                break;
            data = "";
            dataLength = "".length();
            chunkLength = '\b';
            position = -1;
            key = 95;
            secondPart = true;
        }
        strings = decoded;
    }

    public Style defaultStyle;
    public Style emphasisStyle;
    public Style headerStyle;

    public static void main(String[] args) {

        // Command-line mode: args[1] is the output file, and any further arguments are edition
        // labels, upper-cased and de-duplicated in order, so "a A b" gives [A, B].
        if (args.length > 0 && args[0].equals(strings[3])) {
            if (args.length < 2)
                throw new IllegalArgumentException(strings[51]);
            String fileName = args[1];
            ArrayList<String> featureName = new ArrayList<String>();
            for (int i = 0; i + 2 < args.length; i++)
                if (!featureName.contains(args[2 + i].toUpperCase()))
                    featureName.add(args[2 + i].toUpperCase());
            try {
                writeCsv(fileName, featureName);
                System.out.println(strings[2] + fileName);
            } catch (FileNotFoundException e1) {
                System.err.println(strings[8] + fileName);
            } catch (IllegalArgumentException e2) {
                System.err.println(e2.getMessage());
            }
        } else {
            // Without the command-line marker, the Swing window is started instead; a failure
            // while setting the theme or look and feel is only logged, and the window still opens
            // with whatever look and feel is in effect.
            Properties props = new Properties();
            props.put(strings[0], "");
            props.put(strings[57], strings[43]);
            props.put(strings[46], strings[50]);
            props.put(strings[13], strings[50]);
            props.put(strings[9], strings[1]);
            props.put(strings[27], strings[47]);
            props.put(strings[10], strings[30]);
            try {
                AluminiumLookAndFeel.setTheme(props);
                UIManager.setLookAndFeel(strings[21]);
            } catch (Exception e) {
                Log.logger.debug(Log.stackTraceOf(e));
            }
            // The frame is built on the event dispatch thread, as Swing requires.
            EventQueue.invokeLater(new AppStarter());
        }
    }

    /**
     * Writes the header line and then one line per feature; an empty columns list means every
     * edition is written in declaration order. The file is opened before the labels are checked,
     * and an unknown label throws IllegalArgumentException out of the try-with-resources, which
     * closes the writer first.
     */
    public static void writeCsv(String fileName, ArrayList<String> columns) throws FileNotFoundException, IllegalArgumentException {
        File file = new File(fileName);

        try (PrintWriter pw = new PrintWriter(file)) {
            // Sized for all editions; when fewer are named, the unused tail stays null, and the
            // loops below stop at the first null.
            Edition[] customEditions = new Edition[Edition.values().length];
            if (!columns.isEmpty()) {
                int i = 0;
                int columnMatched = 0;
                for (String s : columns) {
                    for (Edition edition : Edition.values())
                        if (s.equals(edition.getLabel())) {
                            customEditions[i++] = edition;
                            break;
                        }
                    // columnMatched counts names read, while i counts names found, so they differ
                    // as soon as a name matches no label. For example, with [A, X], A gives i=1
                    // and columnMatched=1, but X leaves i=1 with columnMatched=2, and the call
                    // throws.
                    if (++columnMatched != i)
                        throw new IllegalArgumentException(s + strings[31]);
                }
            } else {
                customEditions = Edition.values();
            }

            StringBuilder sb = new StringBuilder(strings[37]);

            String delim = "";
            for (Edition edition : customEditions) {
                if (edition != null) {
                    sb.append(delim);
                    sb.append(edition.getLabel());
                } else {
                    break;
                }
            }
            sb.append(delim);
            pw.println(sb.toString());

            // Each line is the name, then the id, then one cell per chosen edition, in the same
            // order as the header.
            for (Feature2 feature : Feature2.values()) {
                sb = new StringBuilder("");
                sb.append(feature.getName());
                sb.append(delim);
                sb.append(feature.getId());
                for (Edition edition : customEditions) {
                    if (edition != null) {

                        // The licence for this edition must be applied before isAvailable is read,
                        // so that the cell reflects this edition and not the one applied before
                        // it.
                        FeatureLicence.applyLicence(edition);

                        String val = "";
                        if (feature.isAvailable())
                            val = strings[17];
                        sb.append(delim);
                        sb.append(val);

                    } else
                        break;
                }
                sb.append(delim);
                pw.println(sb.toString());
            }

        }

    }

    /**
     * Lays out the header, the column check boxes, the table and the buttons. The table stays
     * empty and the check box array is unset until populateTable runs. Escape closes the window,
     * and Enter activates the export button because it is the default button.
     */
    public ExportFrame() {

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // setColumnWidths and populateTable validate the window through this field.
        frame = this;
        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().registerKeyboardAction(escapeAction, escapeKey, JComponent.WHEN_IN_FOCUSED_WINDOW);

        this.setIconImage(Toolkit.getDefaultToolkit().getImage(ExportFrame.class.getResource(strings[52])));
        this.addWindowListener(new ExportWindowCloser(this));

        setTitle(strings[20]);
        setSize(888, 795);

        getContentPane().setLayout(new MigLayout("", strings[32], strings[16]));

        headerPanel = new HeaderPanel();
        getContentPane().add(headerPanel, strings[55]);

        columnsPanel = new JPanel();
        columnsPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        getContentPane().add(columnsPanel, strings[48]);
        columnsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        scrollPane = new JScrollPane();
        getContentPane().add(scrollPane, strings[59]);

        table = new JXTable();
        scrollPane.setViewportView(table);

        optionsPanel = new JPanel();
        optionsPanel.setBorder(null);
        getContentPane().add(optionsPanel, strings[56]);
        optionsPanel.setLayout(new MigLayout(strings[15], strings[5], strings[54]));

        JPanel buttonPane = new JPanel();
        optionsPanel.add(buttonPane, strings[34]);
        buttonPane.setLayout(new MigLayout(strings[42], strings[44], strings[40]));

        JButton cancelButton = new JButton(strings[35]);
        cancelButton.setActionCommand(strings[14]);

        cancelButton.setIcon(IconLoader.getIcon(strings[24], strings[4], 16));
        // Cancel and Escape both go through close, which hides the window without disposing it.
        cancelButton.addActionListener(e -> close());
        buttonPane.add(cancelButton, strings[6]);

        confirmButton = new JButton(strings[33]);
        confirmButton.setFont(new Font(strings[45], Font.BOLD, 11));
        confirmButton.setActionCommand(strings[49]);
        confirmButton.setIcon(IconLoader.getIcon(strings[19], strings[38], 16));

        confirmButton.addActionListener(e -> onExport());
        getRootPane().setDefaultButton(confirmButton);
        buttonPane.add(confirmButton, strings[11]);

    }

    /**
     * Rebuilds the whole model, so it can be called again after the licences change. Check box
     * indices are kept equal to table column indices so that setColumnWidths can use one index for
     * both.
     */
    final void populateTable() {

        DefaultTableModel dm = new DefaultTableModel(0, 0);

        int cbCounter = 0;

        // Entries 0 and 1 stay null because those table columns hold name and id, which cannot be
        // hidden.
        columnCheckBoxes = new JCheckBox[Edition.values().length + 2];

        dm.addColumn(strings[25]);
        cbCounter++;
        dm.addColumn(strings[22]);

        // Only these editions start checked; every other edition's column starts collapsed to zero
        // width.
        Edition enabledEditions[] = { Edition.DISCOVERPLUS, Edition.STANDARD, Edition.EXPERT, Edition.EDFAVANCEE };

        for (Edition edition : Edition.values()) {

            // The counter is already 1 after the id column, so the first edition gets index 2,
            // matching its table column.
            cbCounter++;
            boolean enabled = false;
            for (Edition enabledEdition : enabledEditions)
                if (edition.equals(enabledEdition))
                    enabled = true;

            columnCheckBoxes[cbCounter] = new JCheckBox(edition.getLabel());
            columnCheckBoxes[cbCounter].setSelected(enabled);

            final int index = cbCounter;
            columnCheckBoxes[index].addActionListener(new ColumnToggleListener(this, index));
            columnsPanel.add(columnCheckBoxes[index]);
            dm.addColumn(edition.getLabel());

        }

        // One array is reused for every row; DefaultTableModel.addRow copies the values into its
        // own row, so overwriting the array later does not change earlier rows.
        String[] tmp = new String[Edition.values().length + 2]; // one extra
                                                                // column for the
                                                                // feature's name
                                                                // and another for
                                                                // feature's id

        for (Feature2 feature : Feature2.values()) {

            // addCount is 1 when the edition loop starts, and the pre-increment writes the first
            // edition into tmp[2], matching its header.
            int addCount = 0;
            tmp[0] = feature.getName();
            addCount++;
            tmp[1] = feature.getId();
            for (Edition edition : Edition.values()) {

                FeatureLicence.applyLicence(edition);

                if (edition.equals(Edition.EXPERT))
                    if (feature == Feature2.ExportFormat_STEP) {
                        boolean t = true;
                        System.out.println(t);
                    }

                String val = "";
                if (feature.isAvailable())
                    val = strings[7];
                tmp[++addCount] = val;

            }

            dm.addRow(tmp);
        }

        table.setModel(dm);

        TableColumn column = null;
        column = table.getColumnModel().getColumn(0);
        column.setMinWidth(100);
        column.setMaxWidth(200);
        column.setPreferredWidth(150);

        column = table.getColumnModel().getColumn(1);
        column.setMinWidth(150);
        column.setMaxWidth(250);
        column.setPreferredWidth(200);

        // 0 and 1 are name and id, the edition columns follow
        for (int i = 2; i < Edition.values().length + 2; i++) {
            setColumnWidths(i, 70, 100);
        }

        // Export is enabled only after the model is filled, so saveTable always reads a populated
        // table.
        confirmButton.setEnabled(true);

        frame.validate();
        frame.toFront();

    }

    /**
     * Collapses a column to zero width when its check box is cleared, and otherwise gives it the
     * supplied limits. For example, (3, 70, 100) with box 3 checked gives min 70, max 100 and
     * preferred 70, and with box 3 cleared gives 0, 0 and 0. Columns 0 and 1 have no check box, so
     * they report a message and are left unchanged.
     */
    void setColumnWidths(int columnIndex, int defaultMinWidth, int defaultMaxWidth) {
        JCheckBox checkBox = columnCheckBoxes[columnIndex];
        if (checkBox == null) {
            System.err.println(strings[39] + columnIndex);
            return;
        }
        if (columnIndex > table.getColumnModel().getColumnCount()) {
            System.err.println(strings[23] + columnIndex);
            return;
        }
        TableColumn column = null;

        column = table.getColumnModel().getColumn(columnIndex);
        if (!columnCheckBoxes[columnIndex].isSelected()) {
            defaultMinWidth = defaultMaxWidth = 0;
        }
        column.setMinWidth(defaultMinWidth);
        column.setMaxWidth(defaultMaxWidth);
        column.setPreferredWidth(defaultMinWidth);
        frame.validate();
    }

    private void refreshColumn(final int index, boolean val) {
        TableColumn column = table.getColumnModel().getColumn(index);
        JCheckBox checkBox = columnCheckBoxes[index];
        checkBox.isSelected();
        frame.validate();
    }

    private void onExport() {
        saveTable();
    }

    final void close() {
        // The value is set to 2 here and also starts at 2, so callers reading it after close see
        // 2.
        state = 2;
        setVisible(false);
    }

    private JXTable table;

    private ExportFrame frame;

    private JCheckBox[] columnCheckBoxes;
    private JPanel columnsPanel;

    private HeaderPanel headerPanel;
    private JPanel optionsPanel;
    private JButton confirmButton;
    private javax.swing.JScrollPane scrollPane;

    /**
     * Public so that code outside the class can read the outcome after the frame closes.
     */
    public int state = 2;

    ActionListener escapeAction = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {

            close();

        }

    };

    public String lastPath = "";

    private final int fixedColumnCount = 2;

    /**
     * Proposes defaultName plus extension inside path and returns null on cancel. The extension is
     * expected to include its leading dot, because the chosen file's extension is compared with a
     * dot prefixed. For an extension ".ext", a chosen name "out" becomes "out.ext", and "out.EXT"
     * is kept unchanged.
     */
    private File chooseFile(Path path, String defaultName, String extension) {

        File file = path.resolve(defaultName + extension).toFile();
        FileChooser fc = new FileChooser(path.toFile());
        fc.setDialogTitle(SwingMessages.lookupOrDefault(strings[18]));
        fc.setMultiSelectionEnabled(false);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogType(JFileChooser.SAVE_DIALOG);
        fc.setSelectedFile(file);

        File retval = null;
        int c = fc.showOpenDialog(ExportFrame.this);
        if (c == JFileChooser.APPROVE_OPTION) {
            retval = fc.getSelectedFile();
            String ext = FilenameUtils.getExtension(retval.getName());
            if (!("." + ext).equalsIgnoreCase(extension)) {
                retval = new File(retval + extension);
            }
        }
        return retval;

    }

    /**
     * Returns false when the dialog is cancelled, when overwriting is refused, when an existing
     * file cannot be deleted, or when writing fails; the user sees a message only for the failed
     * delete.
     */
    private boolean saveTable() {

        String dir = System.getProperty(strings[58]);
        String name = strings[12];
        String ext = strings[28];

        Path dir2 = Paths.get(dir);

        File file = chooseFile(dir2, name, ext);
        if (file == null)
            return false;

        // Starts as true so that a new file skips the delete check below.
        boolean deleted = true;
        if (file.exists()) {
            int r = JOptionPane.showConfirmDialog(this, strings[26], strings[36], JOptionPane.OK_CANCEL_OPTION);
            if (r != JOptionPane.OK_OPTION)
                return false;
            else
                try {
                    deleted = file.delete();
                } catch (Exception e1) {
                    deleted = false;
                }
        }

        try {

            if (!deleted) {
                JOptionPane.showMessageDialog(this, strings[41] + name + strings[29], strings[53], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // The append flag is false, so any file left behind is truncated rather than extended.
            FileWriter csv = new FileWriter(file, false);

            PrintWriter pw = new PrintWriter(csv);
            final String delim = "";

            int numrows = table.getRowCount();
            // Counts the table's columns, so collapsed zero-width edition columns are still
            // written, with their headers and cells.
            int numcols = table.getColumnCount();
            Object[] header = new Object[table.getColumnCount()];
            Object[] values = new Object[table.getRowCount()];
            int i = 0;

            StringBuilder sb = new StringBuilder();
            for (i = 0; i < numcols; i++)
                sb.append(table.getColumnName(i) + delim);

            pw.println(sb);
            for (i = 0; i < numrows; i++) {
                sb = new StringBuilder();
                for (int j = 0; j < numcols; j++) {
                    // Every model cell is set from a String in populateTable, so the cast holds
                    // for tables built there.
                    sb.append((String) table.getValueAt(i, j) + delim);
                }
                pw.println(sb);

            }
            pw.close();
            csv.close();

        } catch (IOException e) {
            // Write failures are only logged, and the caller learns of them only from the false
            // return.
            Log.logger.debug(Log.stackTraceOf(e));
            return false;
        }

        return true;

    }

}
