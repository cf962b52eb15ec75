/*
 * A modal Swing dialog in which the user picks a project, either from stored profiles or by
 * browsing, gives it a name and a language, and chooses between the project's existing location
 * and a new one. On confirmation it writes those choices into AppDirectories and ProfileStore. The
 * constructor builds the panels, turns on the eventsEnabled gate, runs a first validation through
 * applyLocale, and then shows itself. Because the dialog is modal, the constructor only returns
 * after the dialog is hidden, so callers read confirmed, getCurrentProject and getProjectName
 * afterwards. Validation runs updateOkState, then tryOpenProject and updateStatus, then
 * validateName, then applyModeState, which calls updateValidityIcon. All of these share
 * currentProject, selectedPath and projectName.
 */
package unnamed;

import rv3D.NotNull;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import net.miginfocom.swing.MigLayout;

public class ProjectDialog extends JDialog implements ChangeNoticeListener {

    /**
     * Table filled once by the static block below. Every message key, layout constraint, icon name
     * and separator used in this class is looked up here by index.
     */
    private static final String[] STRINGS;
    /**
     * Icon set passed to IconLoader.load everywhere except the empty-name case in validateName,
     * which uses a different table entry.
     */
    private static final String ICON_SET;
    /**
     * Font family for most controls; statusLabel uses its own family entry.
     */
    private static final String FONT_FAMILY;
    private static final long serialVersionUID = 1L;
    private final AppDirectories appDirectories;
    private final ProfileStore projectStore;
    /**
     * Set by the constructor in fixed mode, replaced by selectPath and selectFile in editable
     * mode, and cleared by Cancel. Several path helpers treat null as "no project".
     */
    private InstallableApp currentProject = null;
    /**
     * Holds the sanitized name written by validateName. submit overwrites it with the trimmed
     * field text, and Cancel resets it to empty.
     */
    private String projectName = "";
    /**
     * Text shown in statusLabel, built as project name, a separator entry and repository, or a
     * localized placeholder when nothing is found.
     */
    private String displayName = "";
    /**
     * Directory picked in chooseDirectory, or the stored location of a profile that already
     * existed when selectPath ran. When blank, getEffectivePathText falls back to the default
     * location.
     */
    private String selectedPath;
    /**
     * Becomes true only at the end of a successful submit. Cancel sets it back to false.
     */
    public boolean confirmed = false;
    private UUID sessionId = null;
    /**
     * Gate for the listeners. It stays false while the components are being built, so selection
     * events fired before all fields exist return early. selectPath also clears it while
     * reordering the combo.
     */
    private boolean eventsEnabled = false;
    private final JPanel contentPanel = new JPanel();
    private JButton okButton;
    private JButton cancelButton;
    private JComboBox<ProjectInfo> projectCombo;
    private JTextField nameField;
    private JTextField pathField;
    private JTextField customPathField;
    private JRadioButton existingRadio;
    private JRadioButton newRadio;
    private JLabel statusLabel;
    private JLabel statusIconLabel;
    private JLabel nameStatusLabel;
    private JLabel existingStatusLabel;
    private JLabel newStatusLabel;
    private JLabel headerIconLabel;
    private JLabel versionLabel;
    private JLabel nameLabel;
    private JButton browseButton;
    private LanguageComboBox languageSelector;
    /**
     * Language code of the current locale, refreshed by each applyLocale call and handed to the
     * language selector after construction.
     */
    private String localeTag = "";
    /**
     * Language code that submit passes to AppDirectories.setLanguage when it is not blank.
     */
    public String language = "";
    /**
     * Escape only hides the dialog. Unlike Cancel, it neither clears projectName, currentProject
     * or confirmed nor disposes the window.
     */
    ActionListener escapeAction = event -> {setVisible(false);};
    private final ButtonGroup radioGroup = new ButtonGroup();
    private JPanel existingPanel;
    private JPanel newPanel;
    private JPanel comboPanel;
    private JLabel infoLabel;
    private JButton browseFolderButton;
    private JButton browseFileButton;
    /**
     * True when the constructor got no project. It makes the combo and both browse buttons usable;
     * otherwise the dialog stays locked to the given project.
     */
    private boolean editable;
    /**
     * Read once from ApplicationState. It switches the window icon, titles and OK texts, and
     * decides whether the project-file browse button is created at all.
     */
    private boolean advanced;

    // Decodes the string table: length-prefixed entries, each masked with a key and a 7-step pattern.
    static {
        String[] strings = new String[119];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first entry's length is the code point of this char literal. After each entry, the
        // next character in the data gives the following entry's length.
        int entryLength = '4';
        int index = -1;
        int key = 62;
        boolean lastPart = false;
        while (true) {
            // index starts at -1 so this increment puts it at 0 for the first entry. For later
            // entries it skips past the length character.
            index++;
            char[] chars = data.substring(index, index + entryLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 80;
                        break;
                    case 2:
                        mask = 11;
                        break;
                    case 3:
                        mask = 47;
                        break;
                    case 4:
                        mask = 73;
                        break;
                    case 5:
                        mask = 98;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                // Each character is XORed with the part's key combined with a mask chosen by its
                // position modulo 7, so characters 0 and 7 share mask 51.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // Entries are stored in order, so their position in the data fixes the index every
            // STRINGS lookup relies on.
            strings[count++] = new String(chars).intern();
            index += entryLength;
            if (index < dataLength) {
                entryLength = data.charAt(index);
                continue;
            }
            // Running out of the first part switches to the second part with its own key and first
            // length. Running out of the second part ends the loop.
            if (lastPart) {
                break;
            }
            lastPart = true;
            data = "";
            dataLength = data.length();
            entryLength = '\u0018';
            index = -1;
            key = 42;
        }
        STRINGS = strings;
        ICON_SET = strings[45];
        FONT_FAMILY = strings[4];
    }

    public InstallableApp getCurrentProject() {
        return this.currentProject;
    }

    public String getProjectName() {
        return this.projectName;
    }
    public UUID getSessionId(){
        return sessionId;
    }

    public ProjectDialog(AppDirectories appDirectories, ProfileStore projectStore, InstallableApp currentProject) {
        super(null, ModalityType.TOOLKIT_MODAL);
        this.appDirectories = appDirectories;
        this.projectStore = projectStore;
        this.advanced = (boolean) ApplicationState.get(ApplicationState::isAdvanced, false);
        // A null project means editable mode, where the user chooses one. Otherwise the dialog
        // only shows and configures the given project.
        if (currentProject == null) {
            editable = true;
        } else {
            this.currentProject = currentProject;
            editable = false;
        }
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape works whichever child
        // component has focus.
        rootPane.registerKeyboardAction(escapeAction, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        setResizable(false);

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image img = toolkit.getImage(ResourceLoader.toUrl(advanced ? STRINGS[73] : STRINGS[80]));
        this.setIconImage(img);
        // The initial status text comes from the active open project if there is one, else from
        // the first profile in sorted order, else from a localized placeholder.
        if (editable) {
            final List<ProjectInfo> infoList = projectStore.sortedProfiles();
            final ProjectInfo2 info2 = OpenProjects.getInstance().getActiveProject();
            if (info2 != null) {
                this.displayName = info2.getName() + STRINGS[34] + info2.getRepository();
            } else if (!CollectionUtil.isEmpty(infoList)) {
                final ProjectInfo defaultProject = infoList.get(0);
                this.displayName = defaultProject.getName() + STRINGS[34] + defaultProject.getRepository();
            } else {
                this.displayName = SwingMessages.getText(STRINGS[71]);
            }
        } else {
            this.displayName = this.currentProject.getName() + STRINGS[34] + this.currentProject.getRepository();
        }
        this.sessionId = UUID.randomUUID();
        setModalityType(ModalityType.APPLICATION_MODAL);
        setTitle(SwingMessages.getText(advanced ? STRINGS[113] : STRINGS[14]));
        setBounds(100, 100, 747, 439);

        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the window. For example, on a 1920x1080 screen the 747x439 dialog lands at (586,
        // 320) through integer division.
        setLocation((dim.width - getWidth()) / 2, (dim.height - getHeight()) / 2);

        this.getContentPane().setLayout(new BorderLayout());
        this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        this.getContentPane().add(this.contentPanel, STRINGS[55]);
        this.contentPanel.setLayout(new MigLayout("", STRINGS[2], STRINGS[88]));

        // Build order matters: later steps and the listeners expect the combo, the path fields and
        // okButton to exist. Selection events from loadProjects are ignored here because
        // eventsEnabled is still false.
        buildInfoPanel();
        buildProjectRow();
        buildLocationPanel();
        buildButtons();

        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Listeners are enabled only now that every component exists. applyLocale ends in
        // updateOkState, which performs the first full validation.
        eventsEnabled = true;
        updateFieldStates();
        applyLocale();
        languageSelector.applyLocaleSafe(localeTag);
        // For a modal dialog this call blocks until submit, Cancel, Escape or closing hides the
        // window.
        this.setVisible(true);
    }

    public ProjectDialog(final AppDirectories appDirectories, final ProfileStore projectStore ){
        // Convenience form that always opens in editable mode.
        this(appDirectories, projectStore, null );
    }

    /**
     * Top row holding the application icon, the license or edition line filled in later by
     * applyLocale, and the version and build label. applyLocale later replaces the version tooltip
     * using a different key.
     */
    private void buildInfoPanel() {
        JPanel topPanel = new JPanel();
        contentPanel.add(topPanel, STRINGS[118]);
        topPanel.setLayout(new MigLayout(SwingMessages.getText(STRINGS[93]), STRINGS[44], STRINGS[114]));

        JLabel iconLabel = new JLabel("");
        iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        iconLabel.setIcon(ResourceLoader.getIcon(true));
        topPanel.add(iconLabel, STRINGS[35]);

        infoLabel = new JLabel("");
        infoLabel.setFont(new Font(FONT_FAMILY, Font.ITALIC, 9));
        infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
        topPanel.add(infoLabel, STRINGS[15]);

        versionLabel = new JLabel("");
        versionLabel.setText(STRINGS[98] + BuildInfo.getVersionText() + " " + BuildInfo.getBuildTime() + " ");
        versionLabel.setToolTipText(SwingMessages.getText(STRINGS[50]) + appDirectories.getApplicationPath());
        versionLabel.setFont(new Font(FONT_FAMILY, Font.ITALIC, 9));
        versionLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        topPanel.add(versionLabel, STRINGS[31]);
    }

    /**
     * Row holding the header icon, the status label and icon, the project combo and the browse
     * buttons. updateStatus later recolors and retexts this row.
     */
    private void buildProjectRow() {
        comboPanel = new JPanel();
        contentPanel.add(comboPanel, STRINGS[16]);
        comboPanel.setLayout(new MigLayout("", STRINGS[65], STRINGS[67]));

        this.headerIconLabel = new JLabel("");
        comboPanel.add(this.headerIconLabel, STRINGS[85]);
        this.headerIconLabel.addMouseListener(new TooltipHoverListener());
        this.headerIconLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[46], 16));

        final String displayName  = this.displayName;
        statusLabel = new JLabel(STRINGS[37] + displayName);
        comboPanel.add(statusLabel, STRINGS[94]);
        statusLabel.setAlignmentX(4.0F);
        statusLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        statusLabel.setFont(new Font(STRINGS[40], Font.BOLD, 12));

        statusIconLabel = new JLabel("");
        comboPanel.add(statusIconLabel, STRINGS[68]);
        statusIconLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[48], 12));

        buildProjectCombo();

        browseFolderButton = new JButton("", IconLoader.load(ICON_SET, STRINGS[20], 16));
        browseFolderButton.addActionListener(event -> browseFolder());
        comboPanel.add(browseFolderButton, STRINGS[54]);
        browseFolderButton.setEnabled(editable);

        // In non-advanced mode browseFileButton stays null, which is why applyLocale checks it
        // before setting its tooltip.
        if (!advanced) return;
        this.browseFileButton = new JButton("", IconLoader.load(ICON_SET, STRINGS[30], 16));
        this.browseFileButton.addActionListener(event -> {
            // A false result covers both a cancelled chooser and a project that could not be
            // created, and both paths reach showError.
            if(!browseProjectFile()) {
                showError();
            }
        });
        browseFileButton.setEnabled(editable);
        // The button is created and configured either way, but it is only added to the panel when
        // this feature is enabled.
        if (!Feature2.MSCREATOR.isEnabled()) return;

        comboPanel.add(this.browseFileButton, STRINGS[13]);

    }

    /**
     * Logs the localized message and shows it in a modal error box owned by this dialog.
     */
    private void showError() {
        String text = SwingMessages.getText(STRINGS[96]);
        Log.LOGGER.error(text);
        JOptionPane.showMessageDialog(this, text, STRINGS[82],JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Bordered panel holding the name row, the language combo, and two mode panels. One panel is
     * for the project's existing location; the other is for a new location with its own browse
     * button.
     */
    private void buildLocationPanel() {
        JPanel locationPanel = new JPanel();
        locationPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        contentPanel.add(locationPanel, STRINGS[77]);
        locationPanel.setLayout(new MigLayout("", STRINGS[116], STRINGS[32]));

        buildNamePanel(locationPanel);
        buildLanguagePanel(locationPanel);

        existingPanel = new JPanel();
        locationPanel.add(existingPanel, STRINGS[39]);
        existingPanel.setLayout(new MigLayout(STRINGS[8], STRINGS[97], STRINGS[6]));

        existingRadio = new JRadioButton(SwingMessages.getText(STRINGS[11]));
        existingPanel.add(existingRadio, STRINGS[66]);
        // Both radios share radioGroup, so selecting one clears the other.
        radioGroup.add(existingRadio);
        existingRadio.addActionListener(event -> {
            pathField.setEnabled(existingRadio.isSelected());
            // Switching modes calls applyModeState(true), which assumes the project and name are
            // valid and only re-checks the chosen location.
            applyModeState(true);
        });

        existingRadio.setFont(new Font(FONT_FAMILY, Font.ITALIC, 11));
        existingRadio.setVerticalAlignment(SwingConstants.TOP);
        // This text replaces the one given to the constructor, and applyLocale later replaces it
        // again.
        existingRadio.setText(SwingMessages.getText(STRINGS[42]));

        this.existingStatusLabel = new JLabel("");
        existingPanel.add(existingStatusLabel, STRINGS[79]);
        existingStatusLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[48], 12));

        pathField = new JTextField("");
        styleReadOnlyField(pathField, STRINGS[91]);
        existingPanel.add(pathField, STRINGS[17]);

        newPanel = new JPanel();
        locationPanel.add(newPanel, STRINGS[3]);
        newPanel.setLayout(new MigLayout(STRINGS[76], STRINGS[110], STRINGS[24]));

        newRadio = new JRadioButton(SwingMessages.getText(STRINGS[10]));
        newPanel.add(newRadio, STRINGS[109]);
        this.newRadio.addActionListener(event -> {
            customPathField.setEnabled(this.newRadio.isSelected());
            applyModeState(true);
        });
        // New-location mode is the starting choice. updateFieldStates or a known profile in
        // selectPath can switch to the existing mode.
        newRadio.setSelected(true);
        radioGroup.add(this.newRadio);
        this.newRadio.setFont(new Font(FONT_FAMILY, Font.ITALIC, 11));
        this.newRadio.setVerticalAlignment(SwingConstants.TOP);
        newStatusLabel = new JLabel("");
        newStatusLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[48], 12));

        newPanel.add(newStatusLabel, STRINGS[79]);
        customPathField = new JTextField("");
        styleReadOnlyField(customPathField, STRINGS[87]);
        newPanel.add(customPathField, STRINGS[18]);

        browseButton = new JButton("");
        browseButton.setIcon(IconLoader.load(ICON_SET, STRINGS[25], 16));
        newPanel.add(browseButton, STRINGS[21]);
        browseButton.setToolTipText(SwingMessages.getText(STRINGS[84]));
        browseButton.addActionListener(event -> chooseDirectory());


        nameStatusLabel = new JLabel("");
        nameStatusLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[48], 12));

        locationPanel.add(nameStatusLabel, STRINGS[23]);

    }

    /**
     * Opens a directory-only chooser starting at the text currently shown in customPathField.
     * Cancelling leaves selectedPath and the fields unchanged. Approving stores the absolute path,
     * shows it resolved through getDefaultPath, and re-checks the mode.
     */
    private void chooseDirectory() {
        String customPath = customPathField.getText();
        File initialDir = new File(customPath);

        final FileChooser chooser = new FileChooser(initialDir);
        chooser.setDialogTitle(SwingMessages.getText(STRINGS[38]));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);

        final int result = chooser.showOpenDialog(this);

        File file = null;
        if (result == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();
        }

        if (file == null) return;
        selectedPath = file.getAbsolutePath();
        refreshPathFields();
        applyModeState(true);
    }

    /**
     * Builds the name row. Key events go through PathKeyListener to onPathChanged, so typing
     * re-checks the name and location without reloading the project.
     */
    private void buildNamePanel(final JPanel locationPanel) {

        nameField = new JTextField("");
        nameField.setHorizontalAlignment(SwingConstants.CENTER);

        final JTextField nameParent = this.nameField;
        final String tooltip = SwingMessages.getText(STRINGS[62]);

        nameParent.setToolTipText(tooltip);
        nameField.addKeyListener(new PathKeyListener(this::onPathChanged));
        nameLabel = new JLabel(SwingMessages.getText(STRINGS[107]));
        nameLabel.setFont(new Font(FONT_FAMILY, Font.BOLD, 12));
        locationPanel.add(nameLabel, STRINGS[81]);

        // The initial name is the store's saved value, or the application's default project name
        // when that value is blank.
        final String projectName = projectStore.getPath();
        final String defaultName = this.appDirectories.getDefaultProjectName();
        if (!CollectionUtil.isBlank(projectName)) {
            nameField.setText(projectName);
        } else {
            nameField.setText(defaultName);
        }
        final JTextField nameField2 = nameField;
        nameField2.setFont(new Font(FONT_FAMILY, Font.BOLD, 14));
        nameField.setColumns(10);
        locationPanel.add(nameField, STRINGS[112]);
    }

    /**
     * When eventsEnabled is true, a selection builds a Locale from the chosen code, applies it to
     * SwingMessages and LocaleManager, and relabels the whole dialog through applyLocale.
     */
    private void buildLanguagePanel(final JPanel locationPanel) {
        languageSelector = new LanguageComboBox();
        languageSelector.setVisible(true);
        languageSelector.addActionListener(event -> {
            if (this.eventsEnabled) {
                this.language = languageSelector.getCode();
                final Locale locale = new Locale(language);
                SwingMessages.applyLocale(locale);
                LocaleManager.setLocale(locale);
                applyLocale();
            }
        });
        locationPanel.add(languageSelector, STRINGS[72]);
    }

    /**
     * Makes a text field look like a label: not editable, borderless and transparent. The tooltip
     * argument is a message key resolved here.
     */
    private void styleReadOnlyField(final JTextField pathField2, final String tooltip) {
        pathField2.setEditable(false);
        pathField2.setBorder(null);
        pathField2.setBackground(null);
        pathField2.setOpaque(false);
        pathField2.setFont(new Font(FONT_FAMILY, Font.PLAIN, 11));
        pathField2.setColumns(10);
        final String toolTipA = SwingMessages.getText(tooltip);
        pathField2.setToolTipText(toolTipA);
    }

    /**
     * Bottom bar with Cancel and OK. OK starts disabled, and only the validation methods enable
     * it.
     */
    private void buildButtons() {
        final JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        getContentPane().add(panel, STRINGS[33]);

        final String cancelText = SwingMessages.getText(STRINGS[69]);

        cancelButton = new JButton(cancelText, IconLoader.load(ICON_SET, STRINGS[86], 12));
        // Cancel clears the selection state before disposing, so callers see confirmed false and a
        // null project.
        this.cancelButton.addActionListener(event -> {
            this.projectName = "";
            this.currentProject = null;
            this.confirmed = false;
            setVisible(false);
            dispose();
        });

        cancelButton.setFont(new Font(FONT_FAMILY, Font.PLAIN, 14));
        cancelButton.setActionCommand(STRINGS[64]);

        panel.add(cancelButton);

        final String okText = SwingMessages.getText(advanced ? STRINGS[43] : STRINGS[53]);
        okButton = new JButton(okText, IconLoader.load(ICON_SET, STRINGS[48], 12));
        okButton.addActionListener(event -> submit());
        okButton.setFont(new Font(FONT_FAMILY, Font.BOLD, 14));
        okButton.setEnabled(false);
        okButton.setActionCommand(STRINGS[12]);
        panel.add(okButton);
        // As the default button, OK also runs submit when Enter is pressed, but only while
        // validation keeps it enabled.
        getRootPane().setDefaultButton(okButton);
    }

    private void buildProjectCombo() {
        projectCombo = new JComboBox<>();
        // The combo is editable only in editable mode. Typed text is read back through the editor
        // in resolveProjectPath.
        projectCombo.setEditable(editable);
        projectCombo.setEnabled(editable);
        comboPanel.add(projectCombo, STRINGS[5]);
        loadProjects();
    }

    /**
     * Fills the combo and selects its first entry. In editable mode it lists all sorted profiles
     * and wires the listeners; in fixed mode it holds only the profile returned by getOrCreate for
     * the given project.
     */
    private void loadProjects() {
        Vector<ProjectInfo> infoList = new Vector<>();
        if (this.editable) {
            this.projectCombo.setRenderer(new BasicComboBoxRenderer());
            projectCombo.setEditor(new ComboEditor());
            // Every combo action reruns the full validation in updateOkState, which returns early
            // while eventsEnabled is false.
            projectCombo.addActionListener(e -> updateOkState());
            // Both the panel and the combo get a ComboBinding whose callback selects the first
            // file path it receives. An empty array is ignored.
            new ComboBinding(comboPanel, files -> { if (files.length > 0) selectPathFromText(files[0].getPath()); });
            new ComboBinding(projectCombo, files -> { if (files.length > 0) selectPathFromText(files[0].getPath()); });

            final List<ProjectInfo> sortedRepositories = projectStore.sortedProfiles();
            // A null profile list leaves the combo empty, so no entry is selected.
            if (sortedRepositories != null) {
                for (ProjectInfo repo : sortedRepositories) {
                    infoList.add(repo);
                }
            }
        } else {
            final ProjectInfo created = projectStore.getOrCreate(appDirectories, this.currentProject);
            if (created != null) {
                infoList.add(created);
            }
        }
        projectCombo.setModel(new DefaultComboBoxModel<>(infoList));
        if (!infoList.isEmpty()) {
            projectCombo.setSelectedIndex(0);
        }
    }

    private void selectPathFromText(String text) {
        // Blank text is ignored, so a null or empty path never reaches Paths.get.
        if (CollectionUtil.isBlank(text)) return;
        Path path = Paths.get(text);
        selectPath(path);
    }

    /**
     * Opens the project at the path and gets or creates its profile, then moves that profile to
     * the top of the combo and selects it.
     */
    private void selectPath(final Path path2 ) {
        currentProject = InstallableApp.open(path2, false);
        // The lookup must come before getOrCreate, which would otherwise make every profile look
        // known.
        final boolean newEntry = projectStore.findProfile(appDirectories.getDefaultName(), currentProject) == null;
        final ProjectInfo selectedInfo = projectStore.getOrCreate(appDirectories, currentProject);
        selectedInfo.setIdentifier(currentProject.getPath());
        // Only a profile that already existed restores its stored location and its existing or new
        // mode. A newly created profile keeps the current radio state and selectedPath.
        if (!newEntry) {
            this.selectedPath = selectedInfo.getLocation();
            existingRadio.setSelected(selectedInfo.isExisting());
            newRadio.setSelected(!selectedInfo.isExisting());
        }
        // Move the entry to the top without triggering the combo listeners.
        eventsEnabled = false;
        try {
            projectCombo.removeItem(selectedInfo);
            projectCombo.insertItemAt(selectedInfo, 0);
        } finally {
            eventsEnabled = true;
        }
        // Runs after the flag is restored, so the combo listeners added in loadProjects do react
        // to this selection.
        projectCombo.setSelectedIndex(0);
    }

    /**
     * Lets the user pick a single file starting from the resolved project path, and creates a new
     * project there. The result is false if the chooser returns no file or creation returns null.
     * Otherwise it selects the project file found for that file.
     */
    private boolean browseProjectFile() {
        Path projectPath = resolveProjectPath();
        File file = FileDialogs.openFile(ChooserMode.OPEN_ONE, projectPath.toFile(), new LocalizedMessage(STRINGS[51]));
        if (file == null) return false;
        if (Project2.createNewProject(file.toPath(), InstallableApp.class, InstallableApp.WORK_DIR) == null) return false;
        selectFile(ProjectLaunchFile.findProjectFile(file,false));
        return true;
    }
    /**
     * A null file is ignored. The parent directory is written into the combo editor, and
     * selectPath then reopens the project from that directory, replacing the project opened just
     * above before ensureManifest runs on it.
     */
    private void selectFile(File file) {
        if (file == null) return;
        currentProject = InstallableApp.open(file.toPath(), true);
        Path parent = file.toPath().getParent();
        projectCombo.getEditor().setItem(parent.toString());

        selectPath(parent);

        currentProject.ensureManifest();

        refreshPathFields();
    }

    /**
     * Shows a single-file chooser with one extension filter. A chosen directory is searched for
     * its project file; a chosen file is used as is. It returns false only when the chooser is not
     * approved.
     */
    private boolean browseFolder() {
        final Path path = resolveProjectPath();

        List<ExtensionFilter> filterList = new ArrayList<>();
        filterList.add(new ExtensionFilter(SwingMessages.getText(STRINGS[78]), new String[]{STRINGS[47]}));

        final File file;
        final FileChooserResult result = FileDialogs.showDialog(ChooserMode.OPEN_ONE, path.toFile(), "", filterList, null, new LocalizedMessage(STRINGS[26]));
        if (!result.isApproved()) return false;
        file = result.getFile();
        if (file.isDirectory()) {
            selectFile(ProjectLaunchFile.findProjectFile(file, false));
        } else {
            selectFile(file);
        }
        return true;
    }

    /**
     * True only for a set path that is a directory holding a project file that exists on disk.
     */
    private boolean isProjectDirectory(final Path path) {
        if (!CollectionUtil.isUnset(path)) {
            File file = path.toFile();
            if (file.isDirectory()) {
                File projectFile = ProjectLaunchFile.findProjectFile(file, false);
                if (projectFile != null && projectFile.exists()) return true;
            }
        }
        return false;
    }

    /**
     * Validation step used by updateOkState. If the resolved path holds a project, it selects it,
     * ensures its manifest and refreshes the path fields. The boolean result drives updateStatus.
     */
    private boolean tryOpenProject() {
        Path path = resolveProjectPath();
        if (isProjectDirectory(path)) {
            selectPath(path);
            currentProject.ensureManifest();
            refreshPathFields();
            return true;
        }
        return false;
    }

    /**
     * Text typed or shown in the combo editor wins. Only when that path is unset does it fall back
     * to the selected profile's path, and then to FileUtil.EMPTY.
     */
    private @NotNull Path resolveProjectPath() {
        ProjectInfo selectedProject = getSelectedProject();
        Object selectedfile = projectCombo.getEditor().getItem();
        Path path = Paths.get(selectedfile.toString());
        if (!CollectionUtil.isUnset(path)) return path;
        if (selectedProject != null) path = selectedProject.getPath();
        else path = FileUtil.EMPTY;
        return path;
    }

    private ProjectInfo getSelectedProject() {
        ProjectInfo selectedProject = null;
        Object selection = projectCombo.getSelectedItem();
        // In the editable combo the selection can be plain typed text, so only ProjectInfo entries
        // count and anything else yields null.
        if (selection instanceof ProjectInfo) {
            selectedProject = (ProjectInfo) selection;
        }
        return selectedProject;
    }

    /**
     * Found: the status shows black text, the project name and repository, and a visible header
     * icon with a project tooltip. Not found: red text, an error icon, a placeholder name, and a
     * hidden header icon. The found branch needs currentProject to be set, which tryOpenProject
     * does first.
     */
    private void updateStatus(final boolean found) {
        String text;
        Color color;

        if (found) {
            text = SwingMessages.getText(STRINGS[90]);
            color = Color.BLACK;
            statusIconLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[48], 12));
            final String name = this.currentProject.getName();
            final String repo = this.currentProject.getRepository();
            final String s = name + STRINGS[41] + repo;

            displayName = s;
            headerIconLabel.setVisible(true);
            headerIconLabel.setToolTipText(ProjectTooltips.forProject(this.currentProject));
        } else {
            text = SwingMessages.getText(STRINGS[70]);
            color = Color.RED;
            statusIconLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[7], 12));
            displayName = SwingMessages.getText(STRINGS[92]);
            headerIconLabel.setVisible(false);
        }

        statusIconLabel.setToolTipText(text);
        statusLabel.setForeground(color);
        statusLabel.setText(displayName);
        statusLabel.setToolTipText(text);
        projectCombo.setForeground(color);
        projectCombo.setToolTipText(text);
    }

    /**
     * Runs once after construction. It locks the name field when the name is fixed, and selects
     * the existing mode when AppDirectories recognises the current project. When the location is
     * fixed, it hides the panel of the mode not chosen.
     */
    private void updateFieldStates() {
        if (!eventsEnabled) return;
        nameField.setEditable(!appDirectories.isNameFixed());

        final boolean currentSession = appDirectories.isExistingProject(this.currentProject);
        existingRadio.setSelected(currentSession);
        if (currentSession) {
            newPanel.setVisible(!appDirectories.isLocationFixed());
        } else {
            existingPanel.setVisible(!appDirectories.isLocationFixed());
        }
    }

    /**
     * Full validation. OK ends up enabled only when the project opens, the name is non-blank and
     * the chosen location passes. This last assignment overrides the one made inside
     * applyModeState.
     */
    private void updateOkState() {
        if (!eventsEnabled) return;
        pathField.setEnabled(existingRadio.isSelected());
        customPathField.setEnabled(newRadio.isSelected());
        browseButton.setEnabled(newRadio.isSelected());
        final boolean projectValid = tryOpenProject();
        updateStatus(projectValid);
        refreshPathFields();
        final boolean nameValid = validateName();
        final boolean modeValid = applyModeState(projectValid && nameValid);
        okButton.setEnabled(projectValid && nameValid && modeValid);
    }

    /**
     * Lighter check run on name key events. The location is treated as valid only if the name is
     * valid and the resolved path is a project directory. It does not reopen the project or touch
     * the status row.
     */
    final void onPathChanged() {
        final boolean nameValid = validateName();
        final boolean pathValid = nameValid && isProjectDirectory(resolveProjectPath());
        applyModeState(pathValid);

    }

    /**
     * With a valid project and name, it enables both radios, shows only the selected mode's status
     * icon, disables the other mode's controls, and lets the location check decide OK. Otherwise
     * it disables both modes and OK. It returns false while events are off.
     */
    private boolean applyModeState(final boolean pathValid) {
        if (!this.eventsEnabled) return false;

        pathField.setEnabled(existingRadio.isSelected());
        customPathField.setEnabled(newRadio.isSelected());
        browseButton.setEnabled(newRadio.isSelected());

        if (pathValid) {
            existingRadio.setEnabled(true);
            newRadio.setEnabled(true);

            final boolean existingSelected = existingRadio.isSelected();

            existingStatusLabel.setVisible(existingSelected);
            newStatusLabel.setVisible(!existingSelected);

            setRepoFieldsEnabled(!existingSelected);

            final boolean iconOk = existingSelected
                    ? updateValidityIcon(true, this.existingStatusLabel)
                    : updateValidityIcon(false, this.newStatusLabel);

            okButton.setEnabled(iconOk);
            return iconOk;
        } else {
            existingRadio.setEnabled(false);
            pathField.setEnabled(false);
            existingStatusLabel.setVisible(false);

            newRadio.setEnabled(false);
            customPathField.setEnabled(false);
            browseButton.setEnabled(false);
            newStatusLabel.setVisible(false);

            okButton.setEnabled(false);
            return false;
        }
    }

    /**
     * true means new-location mode, so the existing mode's path field and icon are switched off.
     * false switches off the new mode's field, browse button and icon instead.
     */
    private void setRepoFieldsEnabled(final boolean enabled) {
        if (enabled) {
            pathField.setEnabled(false);
            existingStatusLabel.setVisible(false);
        } else {
            customPathField.setEnabled(false);
            browseButton.setEnabled(false);
            newStatusLabel.setVisible(false);
        }
    }

    /**
     * Checks the target of the chosen mode: the project path for the existing mode, the default
     * path for the new one. An existing target is valid only if it is writable. A missing target
     * counts as valid, since submit creates it. It also sets the OK button's text and icon to
     * match.
     */
    private boolean updateValidityIcon(final boolean isExisting, final JLabel statusLabel) {
        boolean valid = false;
        File file = isExisting
                ? getProjectPath().toFile()
                : getDefaultPath().toFile();

        if (file != null) {
            okButton.setText(SwingMessages.getText(advanced ? STRINGS[95] : STRINGS[104]));

            if (file.exists()) {
                statusLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[48], 12));
                statusLabel.setToolTipText(SwingMessages.getText(STRINGS[27]));
                okButton.setIcon(IconLoader.load(ICON_SET, STRINGS[48], 12));
                valid = file.canWrite();

            } else {
                statusLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[63], 12));
                statusLabel.setToolTipText(SwingMessages.getText(STRINGS[1]));
                okButton.setIcon(IconLoader.load(ICON_SET, STRINGS[63], 12));
                valid = true;
            }
        }

        if (!valid) {
            statusLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[7], 12));
            statusLabel.setToolTipText(SwingMessages.getText(STRINGS[105]));
        }

        return valid;
    }

    private boolean validateName() {
        String text = nameField.getText();
        // Whitespace-only names fail here and leave projectName and appDirectories untouched.
        if (text.trim().equals("")) {
            nameStatusLabel.setIcon(IconLoader.load(STRINGS[74], STRINGS[89], 12));
            nameStatusLabel.setToolTipText(SwingMessages.getText(STRINGS[60]));
            return false;
        }
        projectName = AppPaths.sanitizeName(text);
        appDirectories.setProjectName(projectName);
        // Writing the sanitized name back means the field shows exactly what was stored. For
        // example, a name that sanitizeName alters is replaced in the field while the user types.
        nameField.setText(projectName);
        // The icon and tooltip depend on whether a profile file for this project already exists in
        // the workspace. The tooltip embeds the sanitized name.
        if (currentProject != null && ProfileStore.fileExists(appDirectories.getWorkspaceRoot(), appDirectories.getWorkspaceName(), currentProject)) {
            nameStatusLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[52], 12));
            nameStatusLabel.setToolTipText(SwingMessages.getText(STRINGS[22]) + this.projectName + SwingMessages.getText(STRINGS[115]));
        } else {
            nameStatusLabel.setIcon(IconLoader.load(ICON_SET, STRINGS[102], 12));
            nameStatusLabel.setToolTipText(SwingMessages.getText(STRINGS[28]) + this.projectName + SwingMessages.getText(STRINGS[100]));
        }
        refreshPathFields();
        return true;
    }

    /**
     * Shows the resolved new-location path and the resolved existing-project path side by side, so
     * both modes can be compared.
     */
    private void refreshPathFields() {
        customPathField.setText(getDefaultPath().toString());
        pathField.setText(getProjectPath().toString());
    }

    private Path getProjectPath() {
        // Without a project this is FileUtil.EMPTY. Otherwise it is the project's own path
        // resolved through AppDirectories.
        return (currentProject == null)
                ? FileUtil.EMPTY
                : appDirectories.resolvePath(currentProject, false, currentProject.getPath().toString());
    }

    /**
     * Resolves selectedPath, or the default location when that is blank. currentProject may still
     * be null here.
     */
    private Path getDefaultPath() {
        String text = getEffectivePathText();
        return appDirectories.resolvePath(currentProject, false, text);
    }

    private String getEffectivePathText() {
        return (!CollectionUtil.isBlank(selectedPath)) ? selectedPath : appDirectories.getDefaultLocation();
    }

    /**
     * Reads the current locale's language and falls back to a fixed tag when it is empty. It then
     * retitles and relabels every control, and reruns updateOkState so status texts and icons are
     * recomputed in the new language.
     */
    private void applyLocale() {
        this.localeTag = LocalizedMessage.getLocale().getLanguage();
        if (localeTag.equals("")) {
            localeTag = STRINGS[106];
        }
        this.language = localeTag;
        String sessionTitle = SwingMessages.getText(advanced ? STRINGS[101] : STRINGS[99]);
        setTitle(sessionTitle);
        final String sessionInfoFormat = SwingMessages.getText(STRINGS[61]);
        final LicenseManager2 license = appDirectories.getLicense();
        String sessionInfoText;
        if (license != null) {
            final Edition edition = license.getPlan();
            // The info line formats the license plan's edition name into the localized pattern, or
            // a fallback name when there is no license.
            sessionInfoText = String.format(sessionInfoFormat, LocalizedMessage.format(edition.getNameKey(), new Object[0]) + " ");
        } else {
            sessionInfoText = String.format(sessionInfoFormat, LocalizedMessage.format(STRINGS[108], new Object[0]) + " ");
        }

        infoLabel.setText(sessionInfoText);

        versionLabel.setToolTipText(SwingMessages.getText(STRINGS[19]) + appDirectories.getApplicationPath());
        browseFolderButton.setToolTipText(SwingMessages.getText(STRINGS[57]));
        if (browseFileButton != null) browseFileButton.setToolTipText(SwingMessages.getText(STRINGS[36]));
        nameField.setToolTipText(SwingMessages.getText(STRINGS[49]));
        nameLabel.setText(SwingMessages.getText(STRINGS[29]));
        pathField.setToolTipText(SwingMessages.getText(STRINGS[111]));
        browseButton.setToolTipText(SwingMessages.getText(STRINGS[83]));
        customPathField.setToolTipText(SwingMessages.getText(STRINGS[58]));
        cancelButton.setText(SwingMessages.getText(STRINGS[75]));
        okButton.setText(SwingMessages.getText(STRINGS[59]));
        existingRadio.setText(SwingMessages.getText(STRINGS[56]));
        newRadio.setText(SwingMessages.getText(STRINGS[0]));
        updateOkState();
    }

    /**
     * Saves the language, prepares the directories, stores the trimmed name, and takes the target
     * path of the chosen mode. A missing directory is created. A non-empty one, when the warning
     * is enabled, needs user confirmation. Declining turns the path into EMPTY, so nothing is
     * stored and the dialog stays open.
     */
    private void submit() {
        try {
            if (!CollectionUtil.isBlank(language)) AppDirectories.setLanguage(language);
            this.appDirectories.prepare();
            projectName = nameField.getText().trim();
            projectStore.setPath(projectName);
            Path path;
            if (this.existingRadio.isSelected()) {
                path = getProjectPath();
            } else {
                path = getDefaultPath();
            }
            final File file = path.toFile();
            if (!file.exists()) {
                file.mkdirs();
            } else if (file.list().length > 0 && appDirectories.isNonEmptyWarningEnabled()) {
                String msg = SwingMessages.getText(STRINGS[103]) + '\n' + path + '\n' + SwingMessages.getText(STRINGS[9]);
                System.out.println(msg);
                if (JOptionPane.showConfirmDialog(this, msg, SwingMessages.getText(STRINGS[117]), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    path = FileUtil.EMPTY;
                }
            }
            // Only a set path reaches this point. The profile then records the path and the mode.
            // In the existing mode the location comes from the PROJECT_PATH setting; in the new
            // mode the effective path text goes to both AppDirectories and the profile.
            if (!CollectionUtil.isUnset(path)) {
                projectStore.setPath(projectName);
                final ProjectInfo selectedRepository = projectStore.getOrCreate(appDirectories, currentProject);
                selectedRepository.setPath(path);
                selectedRepository.setExisting(this.existingRadio.isSelected());
                if (this.existingRadio.isSelected()) {
                    String resolvedText = SettingKey.PROJECT_PATH.value();
                    this.appDirectories.setLocation(resolvedText);
                } else {
                    String text = getEffectivePathText();
                    this.appDirectories.setLocation(text);
                    selectedRepository.setLocation(text);
                }
                confirmed = true;
                setVisible(false);
                dispose();
            }
        } catch (HeadlessException e) {
            setVisible(false);
            Log.LOGGER.debug(Log.describe(e));
            System.exit(-1);
        }
    }

    @Override
    public void handle(final ChangeNotice t) {

    }

}
