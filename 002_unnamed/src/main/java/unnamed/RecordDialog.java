/*
 * Builds and shows a Swing dialog that records one of the application's view panels to a file. The
 * user picks a panel by display name, chooses an output path, and uses record, pause and stop
 * buttons. Those buttons call startRecording, pauseRecording and stopRecording, which move a
 * RecordState through setState; setState enables, selects and shows the controls for that state.
 * prepareOutputFile turns the chosen path into a concrete file and creates the ScreenRecorder,
 * whose progress comes back through updateProgress. The static key, set through setKey, changes
 * how setState, startRecording, prepareOutputFile and setControlsEnabled branch.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

/**
 * Provides UI for setting up screen recording.
 */
public class RecordDialog extends JDialog {
    /**
     * Joined into the built file names and passed as the log text in the constructor.
     */
    private static final String EMPTY = "";
    /**
     * The three constants below are assigned at the end of the static initialiser from table
     * entries 38, 7 and 16.
     */
    protected static final String titleKey;
    protected static final String fileExtension;
    protected static final String defaultFileSuffix;
    private final JPanel contentPanel;

    private PathSelectorPanel fileChooser;
    /**
     * Its items are the keys of devicesByName, so each selection maps back to one panel.
     */
    JComboBox<String> deviceCombo;
    /**
     * Set by prepareOutputFile and cleared by finishRecording or reset; while it is set,
     * prepareOutputFile creates no second recorder.
     */
    private ScreenRecorder recordTask;
    /**
     * Holds the record, pause and stop buttons, added in that order; setControlsEnabled walks them
     * through this group.
     */
    private final ButtonGroup buttonGroup;
    private AbstractButton stopButton;
    private AbstractButton pauseButton;
    private AbstractButton recordButton;

    /**
     * Starts at READY; setState(null) re-applies the current value without changing it.
     */
    private RecordState state;
    /**
     * Keyed by display name, so panels sharing a name keep only the last one put, and the combo
     * lists names in HashMap order rather than panel order.
     */
    Map<String, BaseViewPanel> devicesByName;
    /**
     * Range 0 to 100, matching updateProgress, which scales a 0 to 1 fraction by 100.
     */
    private JProgressBar progressBar;
	/**
	 * Static, so one value is shared by every dialog; the static initialiser sets it to null, and
	 * null versus non-null selects branches in several methods.
	 */
	private static String key;
	/**
	 * Filled once by the static initialiser and read by fixed index throughout the class.
	 */
	private static final String[] strings;

    static {
        // Each data string holds length-prefixed chunks; every chunk is XOR-decoded into one entry.
        String[] decoded = new String[55];
        int count = 0;
        String data = "";
        // Two passes run: the first uses chunk length 13 and seed 67, and the second, after
        // lastPart is set, uses 20 and 83.
        int length = "".length();
        int chunkLength = 13;
        int seed = 67;
        boolean lastPart = false;
        setKey(null);
        int pos = -1;
        while (true) {
            // pos starts at -1 and is incremented first, so the first chunk begins at 0; on later
            // rounds this increment skips the length character read below.
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles over seven values by position, and each char is XORed with seed
                // ^ mask; for example, index 9 gives 9 % 7 = 2, mask 97, and in the first pass a
                // key of 67 ^ 97 = 34.
                switch (index % 7) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 20;
                        break;
                    case 2:
                        mask = 97;
                        break;
                    case 3:
                        mask = 66;
                        break;
                    case 4:
                        mask = 2;
                        break;
                    case 5:
                        mask = 97;
                        break;
                    default:
                        mask = 22;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            // Interning makes equal decoded entries share one String instance.
            decoded[count++] = new String(chars).intern();
            // pos now points just past the chunk; if data remains, the char there gives the next
            // chunk's length.
            if ((pos += chunkLength) < length) {
                chunkLength = data.charAt(pos);
                continue;
            }
            // The second time the data runs out, decoding ends; the first time, the second data
            // string is loaded.
            if (lastPart) {
                break;
            }
            lastPart = true;
            data = "";
            length = "".length();
            chunkLength = 20;
            seed = 83;
            pos = -1;
        }
        strings = decoded;
        titleKey = RecordDialog.strings[38];
        fileExtension = RecordDialog.strings[7];
        defaultFileSuffix = RecordDialog.strings[16];
    }

	/**
	 * Every field the handlers use is created before setState(null) runs near the end, because
	 * setState touches the buttons, combo, chooser and progress bar.
	 */
	public RecordDialog(Window parent) {
		super(parent, LocalizedMessage.format(strings[39]));
        this.contentPanel = new JPanel();
        this.buttonGroup = new ButtonGroup();
        this.stopButton = new JButton();
        // Captures the static key once, for the log call further down.
        String string = getKey();
        this.pauseButton = new JToggleButton();
        this.recordButton = new JToggleButton();
        this.state = RecordState.READY;
        this.devicesByName = new HashMap<String, BaseViewPanel>();
        this.progressBar = new JProgressBar(0, 100);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setSize(new Dimension(410, 450));
        // The dialog is centred on the parent only when one is given.
        if (parent != null) {
            this.setLocationRelativeTo(parent);
        }
        ComponentSpec componentSpec = new ComponentSpec("", RecordDialog.strings[1], RecordDialog.strings[26]);
        this.getContentPane().setLayout(componentSpec.createLayout());
        this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        this.getContentPane().add(this.contentPanel, RecordDialog.strings[10]);
        ComponentSpec componentSpec2 = new ComponentSpec("", RecordDialog.strings[47], RecordDialog.strings[13]);
        this.contentPanel.setLayout(componentSpec2.createLayout());
        this.addWindowFocusListener(new WindowFocusHandler(this));
        this.addComponentListener(new OwnerShownRefresher(this));
        JPanel panel = new JPanel();
        panel.setBorder(new TitledBorder(null, LocalizedMessage.format(RecordDialog.strings[49]), TitledBorder.LEADING, TitledBorder.TOP, null, null));
        this.contentPanel.add(panel, RecordDialog.strings[2]);
        panel.setLayout(new MigLayout("", RecordDialog.strings[52], RecordDialog.strings[24]));
        JLabel deviceLabel = new JLabel(LocalizedMessage.format(RecordDialog.strings[30]));
        panel.add(deviceLabel, RecordDialog.strings[31]);
        // Takes a snapshot of the view panels when the dialog is built; panels added later do not
        // appear in the combo.
        BaseViewPanel[] array = AppContext.getInstance().getViewPanels().toArray(new BaseViewPanel[0]);
        if (string != null) {
            Logger2.v(EMPTY);
        }
        for (BaseViewPanel baseViewPanel : array) {
            this.devicesByName.put(baseViewPanel.getDisplayName(), baseViewPanel);
        }
        this.deviceCombo = new JComboBox<String>(new DefaultComboBoxModel<String>(this.devicesByName.keySet().toArray(new String[0])));
        // Maps the chosen name back to its panel; selectDevice only acts while a recorder exists.
        this.deviceCombo.addActionListener(actionEvent -> this.selectDevice(this.devicesByName.get(this.deviceCombo.getSelectedItem())));
        panel.add(this.deviceCombo, RecordDialog.strings[27]);
        ProjectInfo2 projectInfo = FilterMatcher.current().config();
        // The default output is the project's output directory resolved with a fixed name; it is
        // used as the chooser's initial value and also set as its path.
        String output = AppPaths.getInstance().getOutputPath(projectInfo).resolve(RecordDialog.strings[41]).toString();
        this.fileChooser = new PathSelectorPanel(this, null, null, LocalizedMessage.format(RecordDialog.strings[25]), output,
                RecordDialog.strings[40], false, false, true);
        this.fileChooser.setDescription(LocalizedMessage.format(RecordDialog.strings[3]));
        this.fileChooser.setPath(Paths.get(output));
        this.contentPanel.add(this.fileChooser, RecordDialog.strings[44]);
        JPanel fileChooserPanel = new JPanel();
        fileChooserPanel.setBorder(new TitledBorder(null, LocalizedMessage.format(RecordDialog.strings[43]), TitledBorder.LEADING, TitledBorder.TOP, null, null));
        this.contentPanel.add(fileChooserPanel, RecordDialog.strings[0]);
        fileChooserPanel.setLayout(new MigLayout("", RecordDialog.strings[37], RecordDialog.strings[28]));
        JTextArea tipsTextArea = new JTextArea(LocalizedMessage.format(RecordDialog.strings[48]));
        tipsTextArea.setEditable(false);
        tipsTextArea.setOpaque(false);
        tipsTextArea.setBorder(null);
        fileChooserPanel.add(tipsTextArea, RecordDialog.strings[9]);
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new MigLayout("", RecordDialog.strings[23], RecordDialog.strings[51]));
        // The bar stays hidden until setState shows it for RECORDING or FINALIZING.
        this.progressBar.setString(LocalizedMessage.format(RecordDialog.strings[33]));
        this.progressBar.setVisible(false);
        this.progressBar.setValue(0);
        progressPanel.add(this.progressBar, RecordDialog.strings[2]);
        this.contentPanel.add(progressPanel, RecordDialog.strings[17]);
        JPanel buttonsPanel = new JPanel();
        // The cast holds because a new JPanel's default layout is FlowLayout.
        FlowLayout buttonsLayout = (FlowLayout) buttonsPanel.getLayout();
        buttonsLayout.setVgap(0);
        buttonsLayout.setHgap(0);
        this.contentPanel.add(buttonsPanel, RecordDialog.strings[4]);
        panel = new JPanel();
        buttonsPanel.add(panel);
        this.buttonGroup.add(this.recordButton);
        // The enclosing FlowLayout sets the actual bounds, so the 64 by 64 preferred size decides
        // the button's size.
        this.recordButton.setBounds(new Rectangle(2, 2, 2, 2));
        panel.add(this.recordButton);
        this.recordButton.setPreferredSize(new Dimension(64, 64));
        this.recordButton.setToolTipText(LocalizedMessage.format(RecordDialog.strings[5]));
        this.recordButton.setIcon(IconLoader.load(RecordDialog.strings[45], RecordDialog.strings[54], 64));
        this.recordButton.setSelectedIcon(IconLoader.load(RecordDialog.strings[46], RecordDialog.strings[19], 64));
        this.recordButton.addActionListener(actionEvent -> this.startRecording());
        this.buttonGroup.add(this.pauseButton);
        this.pauseButton.setBounds(new Rectangle(2, 2, 2, 2));
        panel.add(this.pauseButton);
        this.pauseButton.setPreferredSize(new Dimension(64, 64));
        this.pauseButton.setToolTipText(LocalizedMessage.format(RecordDialog.strings[22]));
        this.pauseButton.setIcon(IconLoader.load(RecordDialog.strings[46], RecordDialog.strings[18], 64));
        this.pauseButton.setSelectedIcon(IconLoader.load(RecordDialog.strings[46], RecordDialog.strings[14], 64));
        this.pauseButton.addActionListener(actionEvent -> this.pauseRecording());
        // Unlike the two toggles, stop is a plain JButton, so it shows a pressed icon rather than
        // a selected icon.
        this.buttonGroup.add(this.stopButton);
        this.stopButton.setBounds(new Rectangle(2, 2, 2, 2));
        panel.add(this.stopButton);
        this.stopButton.setPreferredSize(new Dimension(64, 64));
        this.stopButton.setToolTipText(LocalizedMessage.format(RecordDialog.strings[42]));
        this.stopButton.setIcon(IconLoader.load(RecordDialog.strings[46], RecordDialog.strings[32], 64));
        this.stopButton.setPressedIcon(IconLoader.load(RecordDialog.strings[46], RecordDialog.strings[20], 64));
        this.stopButton.addActionListener(actionEvent -> this.stopRecording());
        panel = new JPanel();
        this.getContentPane().add(panel, RecordDialog.strings[34]);
        panel.setLayout(new MigLayout("", RecordDialog.strings[11], RecordDialog.strings[12]));
        JButton closeButton = new JButton(LocalizedMessage.format(RecordDialog.strings[53]));
        closeButton.setActionCommand(RecordDialog.strings[15]);
        closeButton.addActionListener(actionEvent -> this.closeDialog());
        panel.add(closeButton, RecordDialog.strings[21]);
        this.addWindowListener(this.createCloseListener());
        // Passing null applies the controls for the current READY state without changing it.
        this.setState(null);
        // The dialog is shown from inside the constructor, so callers receive a visible window.
        this.setVisible(true);
    }
    
    private WindowAdapter createCloseListener() {
        return new CloseListener(this);
    }
    
    /**
     * With no recorder, nothing happens here; prepareOutputFile reads the combo when recording
     * starts. With a recorder, it is retargeted only if the panel differs.
     */
    private void selectDevice(final BaseViewPanel baseViewPanel) {
        if (this.recordTask != null && !this.recordTask.getTarget().equals(baseViewPanel)) {
            this.recordTask.setTarget(baseViewPanel);
        }
    }
    
    /**
     * A null state keeps the current one. When key is null, each case breaks after its own block;
     * when key is non-null, control falls through every later case down to default, which logs an
     * error.
     */
    private void setState(final RecordState state) {
        final boolean b = getKey() != null;
        if (state != null) {
            this.state = state;
        }
        // Hidden on every call, so the enable and select settings below never make the pause
        // button visible.
        this.pauseButton.setVisible(false);
        switch (this.state) {
            case REINITIALIZING: {
                this.progressBar.setValue(0);
                this.progressBar.setVisible(false);
                this.recordButton.setEnabled(false);
                this.pauseButton.setEnabled(false);
                this.stopButton.setEnabled(false);
                this.recordButton.setSelected(false);
                this.pauseButton.setSelected(false);
                this.stopButton.setSelected(false);
                // The recursive call applies READY, so after stopRecording runs FINALIZING then
                // REINITIALIZING, the dialog ends ready, with the bar hidden and reset to 0.
                this.setState(RecordState.READY);
                if (!b) {
                    break;
                }
            }
            case READY: {
                this.deviceCombo.setEnabled(true);
                this.fileChooser.setEnabled(true);
                this.recordButton.setEnabled(true);
                this.pauseButton.setEnabled(false);
                this.stopButton.setEnabled(false);
                this.recordButton.setSelected(false);
                this.pauseButton.setSelected(false);
                this.stopButton.setSelected(false);
                if (!b) {
                    break;
                }
            }
            case PAUSED: {
                this.recordButton.setEnabled(true);
                this.pauseButton.setEnabled(false);
                this.stopButton.setEnabled(true);
                this.recordButton.setSelected(false);
                this.pauseButton.setSelected(true);
                this.stopButton.setSelected(false);
                if (!b) {
                    break;
                }
            }
            case RECORDING: {
                this.recordButton.setEnabled(true);
                // While recording, a disabled record button keeps its selected look; FINALIZING
                // switches it back to the plain icon.
                this.recordButton.setDisabledIcon(this.recordButton.getSelectedIcon());
                this.pauseButton.setEnabled(true);
                this.stopButton.setEnabled(true);
                this.recordButton.setSelected(true);
                this.pauseButton.setSelected(false);
                this.stopButton.setSelected(false);
                this.fileChooser.setEnabled(false);
                this.progressBar.setVisible(true);
                this.progressBar.setStringPainted(true);
                if (!b) {
                    break;
                }
            }
            case FINALIZING: {
                this.progressBar.setVisible(true);
                this.progressBar.setStringPainted(true);
                // Disables all group buttons and the combo; READY later re-enables the combo,
                // chooser and record button, but not pause or stop.
                this.setControlsEnabled(false);
                this.recordButton.setDisabledIcon(this.recordButton.getIcon());
                this.recordButton.setSelected(false);
                this.pauseButton.setSelected(false);
                this.stopButton.setSelected(false);
                if (!b) {
                    break;
                }
            }
            default: {
                Logger2.log.error(RecordDialog.strings[29]);
                break;
            }
        }
        this.revalidate();
        this.repaint();
    }
    
    /**
     * If the output file is prepared and recording starts, the state becomes RECORDING. Otherwise
     * the group selection is cleared so the record toggle does not stay pressed; a non-null key
     * also reaches the clear after success.
     */
    private void startRecording() {
        final boolean b = getKey() != null;
        if (this.prepareOutputFile()) {
            this.setState(RecordState.RECORDING);
            if (!b) {
                return;
            }
        }
        this.buttonGroup.clearSelection();
    }
    
    /**
     * Resolves the chooser path into the file to record, then starts a recorder. A directory gets
     * a new device-named file, an existing file gets a numbered sibling, and any other path is
     * accepted, rejected or re-suffixed by its extension.
     */
    private boolean prepareOutputFile() {
    	String key = getKey();
        Path path = this.fileChooser.getPath();
        String text = this.deviceCombo.getSelectedItem().toString();
        resolve: {
            if (path.toFile().isDirectory()) {
                int n = 0;
                String s = "";
                File file;
                // The first candidate has no number; while the candidate exists, n is appended,
                // counting from 1, so the second candidate ends with 1 before the suffix.
                do {
                    file = new File(path.toString() + EMPTY + text + RecordDialog.strings[8] + s + EMPTY + RecordDialog.strings[50].toLowerCase());
                    ++n;
                    s = EMPTY + n;
                } while (file.exists());
                path = Paths.get(file.toString());
                try {
                    Files.createDirectories(path.getParent());
                    // Once the parent directories exist, the extension checks below are skipped.
                    break resolve;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    // After a failure, a null key skips the remaining checks; otherwise the
                    // existing-file and extension checks run on the built path.
                    if (key == null) {
                        break resolve;
                    }
                }
            }
            if (path.toFile().exists()) {
                int n2 = 0;
                String s2 = "";
                File file2;
                // Numbers the base name the same way as the directory case, keeping the directory
                // and adding the suffix from entry 6.
                do {
                    file2 = new File(FilenameUtils.getFullPath(path.toString()) + EMPTY + FilenameUtils.getBaseName(path.toString()) + s2 + RecordDialog.strings[6]);
                    ++n2;
                    s2 = EMPTY + n2;
                } while (file2.exists());
                path = Paths.get(file2.toString());
                if (key == null) {
                    break resolve;
                }
            }
            // A path already ending in the extension from entry 7, in any case, is used as is.
            if (FilenameUtils.getExtension(path.toString()).equalsIgnoreCase(RecordDialog.strings[7])) {
                break resolve;
            }
            // A path with no extension is refused with an error dialog, and no recorder is
            // created.
            if ("".equals(FilenameUtils.getExtension(path.toString()))) {
                JOptionPane.showMessageDialog(this, LocalizedMessage.format(RecordDialog.strings[35]),
                        LocalizedMessage.format(RecordDialog.strings[36]), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Any other extension is replaced by the default suffix on the same base name.
            path = Paths.get(FilenameUtils.getFullPath(path.toString()) + FilenameUtils.getBaseName(path.toString()) + RecordDialog.strings[16]);
        }
        RecordingProgressListener progressListener = this::updateProgress;
        // With a recorder already present this returns false, so startRecording clears the
        // selection and the state stays as it was.
        if (this.recordTask == null) {
            this.recordTask = new ScreenRecorder(this.devicesByName.get(text), progressListener);
            return this.recordTask.startRecording(path);
        }
        return false;
    }
    
    /**
     * The selection is cleared first. Only a successful stop moves through FINALIZING into
     * REINITIALIZING, which ends in READY; a failed stop leaves the state unchanged.
     */
    private void stopRecording() {
        this.buttonGroup.clearSelection();
        if (this.finishRecording()) {
            this.setState(RecordState.FINALIZING);
            this.setState(RecordState.REINITIALIZING);
        }
    }
    
    /**
     * On success, the output file is passed to CellStyles.open and the recorder is dropped so the
     * next record creates a new one.
     */
    private boolean finishRecording() {
        if (this.recordTask.stop()) {
            CellStyles.open(this.recordTask.getOutputFile().toPath(), true, "", this);
            this.recordTask = null;
            return true;
        }
        return false;
    }
    
    /**
     * Only the dialog state changes here; recordTask itself is not called.
     */
    private void pauseRecording() {
        this.setState(RecordState.PAUSED);
        this.canResume();
    }
    
    private boolean canResume() {
        return false;
    }
    
    /**
     * Hides the dialog without disposing it, after stopping any recording.
     */
    private void closeDialog() {
        this.reset();
        this.setVisible(false);
    }
    
    /**
     * Stops any recorder and ignores the result. It sets the state field directly without calling
     * setState, so the controls keep their look until the next setState call.
     */
    final void reset() {
        if (this.recordTask != null) {
            this.recordTask.stop();
        }
        this.recordTask = null;
        this.state = RecordState.READY;
    }
    
    private void setControlsEnabled(final boolean enabled) {
        final String key = getKey();
        final Enumeration<AbstractButton> buttons = this.buttonGroup.getElements();
        // With a non-null key, the first button in the group is set before the loop, and the loop
        // covers the rest; the file chooser is never touched here.
        if (key != null) {
            buttons.nextElement().setEnabled(enabled);
        }
        while (buttons.hasMoreElements()) {
            buttons.nextElement().setEnabled(enabled);
        }
        this.deviceCombo.setEnabled(enabled);
    }

    /**
     * Called by the recorder as its progress listener. A null progress makes the bar
     * indeterminate; a fraction such as 0.42f becomes the value 42. A null message keeps the
     * previous text.
     */
    private void updateProgress(Float progress, String message) {
        boolean known = progress != null;
        this.progressBar.setIndeterminate(!known);
        if (known) {
            this.progressBar.setValue((int) (progress * 100.0F));
        }
        if (message != null) {
            this.progressBar.setString(message);
        }
    }

	public static void setKey(String key) {
		RecordDialog.key = key;
	}

	public static String getKey() {
		return key;
	}
}
