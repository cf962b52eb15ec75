/*
 * A modal settings dialog with five tabs: storage paths, sharing and bindings paths, the bindings
 * settings panel, interface options (theme, language, layout) and system values. The constructor
 * builds every panel, then loadSettings and populateFields copy persisted values from
 * AppDirectories into the fields, and only after that does it set initialized. User edits set
 * dirty and the per-path changed flags and call validateInputs, which enables the OK button only
 * when the dialog is dirty and every changed path validates. OK runs saveSettings and then
 * closeDialog, which applies the values and disposes the dialog. Cancel and Escape go through
 * onCloseRequested, which asks the user when there are unsaved edits.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Position;

import net.miginfocom.swing.MigLayout;

import util.units.RvUnitConfigPanel;

/**
 * Implements DataHolderListener so that handle() re-validates when settings change elsewhere, and
 * KeyHandler, whose handleKey answers true for every event.
 */
public class PreferencesDialog extends JDialog implements DataHolderListener, KeyHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * Escape is routed through the same confirm-on-dirty path as the Cancel button; the
	 * constructor registers it on the root pane with WHEN_IN_FOCUSED_WINDOW.
	 */
	ActionListener escapeAction = event -> {
		onCloseRequested();
	};

	/**
	 * Filled once at class initialisation by load(). Every label, icon name, tooltip key and
	 * MigLayout constraint in this class indexes into it, so each index must match the order in
	 * which the table is built.
	 */
	private static final String[] strings = load();

	@NotNull
	private final WindowController host;

	@NotNull
	private final AppDirectories settings;

	/**
	 * Stays false until the constructor has finished building and loading. validateInputs and the
	 * language listener return at once while it is false, so events fired during construction
	 * change nothing.
	 */
	private boolean initialized = false;

	@Deprecated
	boolean updating = false;

	/**
	 * Set when the user picks a new sharing path; validateInputs lets that path's validity block
	 * OK only while this is set. loadSettings clears it again.
	 */
	boolean sharingPathChanged = false;
	/**
	 * Set by the bindings browse button. loadSettings does not clear it, so once set it stays set
	 * for the life of the dialog.
	 */
	boolean bindingsPathChanged = false;
	/**
	 * Set by the secondary-path browse button; it gates whether the secondary path's validity
	 * counts in validateInputs. loadSettings clears it.
	 */
	boolean dataPathChanged = false;
	/**
	 * Holds the OK button returned by createButtonBar. It is enabled by markChanged and, in
	 * validateInputs, only when dirty and all counted checks pass.
	 */
	private JButton applyButton;

	/**
	 * True once the user has edited anything. onCloseRequested shows its save prompt only when
	 * this is set, and closeDialog and the constructor clear it.
	 */
	boolean dirty = false;
	protected JList<?> selectionList = null;
	/**
	 * Index of the theme that was last applied. The list listener uses it to ignore a repeated
	 * selection and to restore the selection when it is cleared; it starts at 0 to match the
	 * list's initial selection.
	 */
	protected int lastSelectedIndex = 0;
	protected ListSelectionListener selectionListener = null;

	@NotNull
	private final JTabbedPane tabbedPane;
	private JTextField dataDirField;
	private JTextField profileField;
	private JTextField storagePathField;
	private JTextField primaryPathField;
	private JCheckBox customPathBox;
	private JButton clearButton;
	private JButton browseButton;
	private JTextField secondaryPathField;
	private JLabel profileLabel;
	private JPanel storagePanel;
	private LanguageComboBox languageBox;
	/**
	 * Filled from AppDirectories.getPreferredPath the first time loadSettings runs and refreshed
	 * after each save. closeDialog compares it with savedPath to decide whether to call relocate.
	 */
	private String lastPath = "";
	/**
	 * Reset to lastPath by loadSettings and overwritten with the chosen language code by the
	 * language listener. closeDialog calls AppDirectories.relocate with it when it differs from
	 * lastPath.
	 */
	public String savedPath = "";
	private JCheckBox syncCheckbox;
	private JLabel syncLabel;
	private JTextField syncFolderField;
	private JCheckBox firstOptionBox;
	private JCheckBox secondOptionBox;
	/**
	 * Static, so a newly built dialog reopens on the tab that was last selected in any instance;
	 * updateTabIcons and selectTab write it.
	 */
	private static int selectedTab = 0;

	private JCheckBox lockedCheckbox;
	private JCheckBox autoUpdateBox;
	private JLabel dataDirLabel;

	// Sharing Tab components
	private JTextField sharingPathField;
	private JLabel sharingIconLabel;
	private JLabel sharingHeaderLabel;
	private JTextField bindingsPathField;
	private JLabel bindingsIconLabel;
	private JLabel bindingsHeaderLabel;

	@NotNull
	private final JPanel mainPanel;

	private JPanel selectionPanel;

	private PathSelectorPanel pathChooser;

	/**
	 * Starts as ThemeManager.themeName and is replaced by refreshLookAndFeel with the theme just
	 * applied. On a successful save, closeDialog passes it to settings.getTheme when it is
	 * non-null.
	 */
	private String pendingPath = ThemeManager.themeName;

	/**
	 * Filled only inside closeDialog from the current AppContext, and used there to migrate
	 * bindings data to the newly saved bindings directory.
	 */
	@Nullable
	private StorageMigrator storageMigrator;
	private JTextField sessionIdField;
	private JLabel infoLabel;
	private JRadioButton listViewRadio;
	private JRadioButton detailViewRadio;
	private JRadioButton gridViewRadio;

	/**
	 * Checks run in registration order by runValidators before anything is saved;
	 * createBindingsPanel adds the bindings panel's confirmAndSave here. A false result, a null
	 * result or an exception aborts the save.
	 */
	@NotNull
	private List<Callable<Boolean>> validators = new ArrayList<>();

	/**
	 * The bindings path as it was when the dialog opened. After a successful migration it is
	 * handed to finishMigration, so it must not be refreshed when the user changes the bindings
	 * path.
	 */
	@NotNull
	private final Path appDataPath;

	private JLabel extraLabel;

	private JPanel extraPanel;

	protected WindowController getHost() {
		return this.host;
	}

	/**
	 * Selects the first theme-list entry that getNextMatch finds for the given prefix, searching
	 * forward from index 0. For example, with entries [Light, Dark] the text "Da" selects index 1.
	 * When nothing matches, or when the mode is non-zero, the selection is then cleared.
	 * Exceptions are logged and not rethrown.
	 */
	public void selectMatchingItem(String searchText) {
		int mode = SettingsDialog3.getMode();
		try {
			int startIdx = selectionList.getNextMatch(searchText, 0, Position.Bias.Forward);
			try {
				if (startIdx != -1) {
					selectionList.setSelectedIndex(startIdx);
					if(mode==0)return;
				}
			}catch(Exception ex) {
				// wrapError returns its argument unchanged, so this rethrows to the outer catch,
				// which logs the exception.
				throw wrapError(ex);
			}
			selectionList.clearSelection();
		}
		catch(Exception ex) {
			Log.Logger2.error(ex);
		}

	}

	/**
	 * Re-checks the profile and the path fields, paints their status icons, and sets the OK button
	 * to dirty && allValid. Each path counts toward allValid only when its changed flag is set, so
	 * an old invalid path does not block saving an unrelated edit. When updating is already set on
	 * entry, the whole check block is skipped, allValid stays true, and the button simply follows
	 * dirty.
	 */
	public void validateInputs() {

		int mode = SettingsDialog3.getMode();
		boolean allValid = true;

		// Only perform validation if we're initialized
		if (!this.initialized) {
			return;
		}

		// Set busy cursor
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.host.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		Log.info(strings[137]);
		// The updating flag keeps listeners that fire from the UI changes below from marking the
		// dialog dirty or starting another validation pass.
		if (!this.updating) {
			this.updating = true;

			// Look up the installed application (the check compares references, not contents)
			boolean hasValidApplication = false;
			if (profileField.getText().trim() != "") {
				// When the open project holds an InstallableApp, the profile label shows owner,
				// separator and name, and hasValidApplication becomes true. That flag gates the
				// primary and secondary path checks below.
				InstallableApp app = OpenProjects.current().find(InstallableApp.class);
				JLabel label = new JLabel();
				JLabel label2 = new JLabel();
				if (app != null) {
					label.setIcon(IconLoader.load(strings[107], strings[9], 14));
					label.setToolTipText(SwingMessages.lookupOrDefault(strings[39]));
					profileLabel.setText(app.getProjectOwner() + strings[172] + app.getName());
					profileLabel.setToolTipText(null);
					profileField.setToolTipText(null);
					label2.setVisible(true);
					label2.setToolTipText(ProjectTooltips.forApp(app));
					hasValidApplication = true; // Application is valid
				}
				// Reached when no application is found, or always when the mode is non-zero. It
				// paints the profile label and field red and gives them the error tooltip.
				if (app == null || mode != 0) {
					label.setIcon(IconLoader.load(strings[107], strings[189], 14));
					label.setToolTipText(SwingMessages.lookupOrDefault(strings[126]));
					profileLabel.setForeground(Color.RED);
					profileLabel.setToolTipText(SwingMessages.lookupOrDefault(strings[18]));
					profileField.setForeground(Color.RED);
					profileField.setToolTipText(SwingMessages.lookupOrDefault(strings[18]));
					label2.setVisible(false);
				}
			}

			// Validate data directory
			boolean dataDirValid = !this.dataDirField.getText().trim().equals("");

			boolean isValid;
			JLabel statusIcon = new JLabel();
			JLabel statusIcon2 = new JLabel();

			// Only validate the paths if:
			// 1. The data directory is not empty, and
			// 2. A valid application is found
			if (dataDirValid && hasValidApplication) {
				// Decides whether the primary path controls stay enabled. With the custom box
				// checked and a valid path they stay on. With an invalid path they stay on only in
				// mode 0, and allValid becomes false. With the box unchecked they are turned off.
				boolean keepEnabled = false;
				if (this.customPathBox.isSelected()) {
					this.clearButton.setEnabled(true);
					primaryPathField.setEnabled(true);
					this.browseButton.setEnabled(true);
					statusIcon.setVisible(true);
					// validateField updates the given icon label and returns null for a path it
					// rejects, so a non-null result means the path is valid.
					isValid = PathSelectorPanel.validateField(primaryPathField, statusIcon, "", "", false, false) != null;
					if (isValid) {
						keepEnabled = true;
					} else {
						allValid = false;
						keepEnabled = mode == 0;
					}
				}
				if (!keepEnabled) {
					// If custom path is not selected, clear validation styling
					statusIcon.setVisible(false);
					this.clearButton.setEnabled(false);
					primaryPathField.setEnabled(false);
					this.browseButton.setEnabled(false);
				}

				// Validate secondary path
				statusIcon2.setVisible(true);
				isValid = PathSelectorPanel.validateField(this.secondaryPathField, statusIcon2, "", "", false, false) != null;
				// The secondary path only counts after it was chosen with its browse button,
				// because that is the one place dataPathChanged is set.
				if (this.dataPathChanged) {
					allValid &= isValid;
				}
			}

			// Validate sharing path
			isValid = PathSelectorPanel.validateField(this.sharingPathField, this.sharingIconLabel, "", "", false, false) != null;
			if (this.sharingPathChanged) {
				allValid &= isValid;
			}

			// Validate bindings path
			isValid = PathSelectorPanel.validateField(this.bindingsPathField, this.bindingsIconLabel, "", "", true, false) != null;
			if (this.bindingsPathChanged) {
				allValid &= isValid;
			}

			this.updating = false;
		}
		// Update button state
		this.applyButton.setEnabled(false);
		if (this.dirty) {
			if (allValid) {
				this.applyButton.setEnabled(true);
			}
		}

		// Restore normal cursor
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		this.host.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Updates the tab icons based on selection state
	 */
	public void updateTabIcons() {
		// Gives each tab an icon from the folder strings[107] plus a state suffix. The selected
		// tab gets the strings[59] variant and the others the strings[54] variant, but with the
		// flag at 0 every tab gets strings[59]. Tabs for which SettingsTab.fromIndex returns null
		// keep their current icon.
		int flag = SettingsDialog3.getSystemFlag();
		selectedTab = this.tabbedPane.getSelectedIndex();

		String state = "";

		// For each tab, update its icon based on selection state;
		// with the flag cleared the first tab is handled before the bounds check
		boolean skipCheck = flag == 0;
		for (int index = 0; skipCheck || index < this.tabbedPane.getTabCount();) {
			skipCheck = false;
			if (index != selectedTab) {
				state = strings[54];
				if(flag==0)state = strings[59];
			}else {
				state = strings[59];
			}

			// Get the appropriate icon for this tab
			SettingsTab tab = SettingsTab.fromIndex(index);
			if (tab != null) {
				// Get the base icon name from the enum
				String baseIconPath = tab.getIconName();
				ImageIcon icon = IconLoader.load(strings[107]+state,baseIconPath,24);

				// Set the icon for this tab
				tabbedPane.setIconAt(index, icon);
			}
			index++;
		}

		// Force the tabbed pane to repaint to reflect icon changes
		tabbedPane.repaint();
	}
	/**
	 * Selects the specified tab.
	 * @param tabIndex The index of the tab to select
	 */
	@NotNull
	public PreferencesDialog selectTab(int tabIndex) {
		// Indexes outside 0..tabCount-1, including -1, are ignored. With five tabs, selectTab(5)
		// does nothing and selectTab(4) selects the last one. It returns this so calls can be
		// chained.
		if (tabIndex > -1 && tabIndex < this.tabbedPane.getTabCount()) {
			selectedTab = tabIndex;
			tabbedPane.setSelectedIndex(selectedTab);
		}
		return this;
	}

	/**
	 * The build order matters. createButtonBar runs before the tabs because loadSettings disables
	 * applyButton. The General tab comes before Sharing because Sharing copies
	 * secondaryPathField's border. initialized is set last so validateInputs stays inert while
	 * fields are filled. Any exception inside the try is logged and leaves a partly built dialog.
	 */
	public PreferencesDialog(final Window parent, @NotNull final WindowController host) {
		super(parent, ModalityType.APPLICATION_MODAL);
		this.addWindowListener(new WriteOnCloseListener(this));
		LocaleManager.register(new ModelObserver(this));
		getContentPane().setLayout(new MigLayout("", strings[149], strings[35]));

		this.mainPanel = createMainPanel();
		this.tabbedPane = new JTabbedPane(JTabbedPane.TOP);

		// This check runs outside the try, so a null host ends construction with a
		// NullPointerException rather than being logged.
		this.host = Objects.requireNonNull(host, strings[96]);
		settings = host.getDirectories();
		// Captured once, before anything is edited; see appDataPath.
		appDataPath = settings.getBindingsPath();
		try {
			KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			this.getRootPane().registerKeyboardAction(escapeAction, escapeKey, JComponent.WHEN_IN_FOCUSED_WINDOW);
			setSize(650, 720);
			setResizable(true);

			Log.Logger2.debug(strings[32]);

			mainPanel.add(tabbedPane);
			tabbedPane.setFocusable(false);

			tabbedPane.addChangeListener(new VisibilityChangeListener(PreferencesDialog.this));

			// Font family shared by the tabs
			String common = strings[68];
			// The font family name is shared by the button bar and the tab builders. The OK button
			// returned here becomes applyButton.
			this.applyButton = createButtonBar(common);

			// updateTabIcons maps each tab index back through SettingsTab.fromIndex, so this add
			// order is the index order that mapping sees.
			tabbedPane.addTab(SettingsTab.GENERAL.getTitle(), SettingsTab.GENERAL.getIcon(), createGeneralPanel(common), null);
			tabbedPane.addTab(SettingsTab.SHARING.getTitle(), SettingsTab.SHARING.getIcon(), createSharingPanel(common), null);
			tabbedPane.addTab(SettingsTab.BINDINGS.getTitle(), SettingsTab.BINDINGS.getIcon(), createBindingsPanel(), null);
			tabbedPane.addTab(SettingsTab.INTERFACE.getTitle(), SettingsTab.INTERFACE.getIcon(), createInterfacePanel(common), null);
			tabbedPane.addTab(SettingsTab.SYSTEM.getTitle(), SettingsTab.SYSTEM.getIcon(), createSystemPanel(), null);

			// Load current settings
			loadSettings();

			// loadSettings already ends with populateFields. This second call fills the same
			// fields again and, like the first, ends in a validateInputs that returns early
			// because initialized is still false.
			populateFields();

			initLanguage();

			initialized = true;
			// Clears any dirty mark left by listeners during construction, so a dialog opened and
			// closed without edits shows no save prompt.
			dirty = false;

			// Select the default tab
			selectTab(selectedTab);

			// Center the dialog relative to the parent
			setLocationRelativeTo(parent);

		} catch (Exception e) {
			String localizedError = SwingMessages.lookupOrDefault(strings[116]);
			Log.Logger2.error(localizedError + e.getMessage());
			Log.Logger2.error(Log.stackTrace(e));
		}
	}

	/**
	 * Adds a BorderLayout panel to the content pane; the tabbed pane goes into it.
	 */
	private JPanel createMainPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(0, 0));
		getContentPane().add(panel, strings[134]);
		return panel;
	}

	private SettingsPanel createBindingsPanel() {
		// The settings panel gets the main window, the directories and the current session, and is
		// given markChanged as its change callback so its edits enable OK.
		SettingsPanel bindingsPanel = new SettingsPanel(new ProjectContext(this.getHost().getMainWindow(), this.getHost().getDirectories(), SessionContext.current()), this::markChanged);
		// Registering confirmAndSave makes the bindings panel save, or refuse, before any of this
		// dialog's own values are written.
		validators.add(bindingsPanel::confirmAndSave);
		return bindingsPanel;
	}

	/**
	 * Calls each validator in turn and returns false at the first one that answers anything other
	 * than Boolean.TRUE or throws; the exception is logged. With the mode at 0 and no validators
	 * registered, it returns true.
	 */
	public boolean runValidators() {
		int mode = SettingsDialog3.getMode();
		Iterator<Callable<Boolean>> iterator = validators.iterator();
		// With the mode set, the first validator is taken without checking hasNext
		boolean skipCheck = mode != 0;
		while (skipCheck || iterator.hasNext()) {
			skipCheck = false;
			Callable<Boolean> validator = iterator.next();
			boolean valid = false;
			try {
				valid = Boolean.TRUE.equals(validator.call());
			} catch (Exception ex) {
				Log.Logger2.error(Log.stackTrace(ex));
				return false;
			}
			if (!valid) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates the General tab.
	 */
	private JPanel createGeneralPanel(String common) {
		// Builds the storage area (read-only storage path, custom-path checkbox, primary path with
		// browse, secondary path with browse and clear), the application area (profile and a
		// disabled path chooser), the data-root row and a box of two options. It assigns the
		// fields that loadSettings, populateFields and validateInputs later read.
		JPanel generalPanel = new JPanel();

		storagePanel = new JPanel();
		storagePanel.setPreferredSize(new Dimension(503, 90));
		String string = SwingMessages.lookupOrDefault(strings[122]);
		final JLabel storageTitle = new JLabel(string);
		storageTitle.setOpaque(true);
		storageTitle.setFont(storageTitle.getFont().deriveFont(Font.BOLD | Font.ITALIC));

		generalPanel.setLayout(new MigLayout("", strings[83], strings[161]));
		EtchedTitleBorder titleBorder = new EtchedTitleBorder(storageTitle, storagePanel, BorderFactory.createEtchedBorder());
		storagePanel.setBorder(titleBorder);

		generalPanel.add(storagePanel, strings[72]);
		storagePanel.setLayout(new MigLayout("", strings[17], strings[109]));

		String string2 = SwingMessages.lookupOrDefault(strings[64]);
		final JLabel storageLabel = new JLabel(string2);
		String string3 = SwingMessages.lookupOrDefault(strings[87]);
		storageLabel.setToolTipText(string3);
		storagePanel.add(storageLabel, strings[79]);
		storageLabel.setFont(new Font(common, Font.ITALIC, 11));

		storagePathField = new JTextField();
		storagePanel.add(storagePathField, strings[24]);
		storagePathField.setEnabled(false);
		storagePathField.setEditable(false);
		String string4 = SwingMessages.lookupOrDefault(strings[93]);
		storagePathField.setToolTipText(string4);
		storagePathField.setFont(new Font(common, Font.PLAIN, 11));
		storagePathField.setColumns(10);
		storagePathField.setBorder(BorderFactory.createCompoundBorder(storagePathField.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		customPathBox = new JCheckBox(SwingMessages.lookupOrDefault(strings[159]));
		customPathBox.setEnabled(false);
		storagePanel.add(customPathBox, strings[7]);

		// A user toggle marks the dialog dirty and re-validates, which turns the primary path
		// controls on or off. Toggles made by code while updating is set are ignored.
		customPathBox.addActionListener(event -> {
			if (!updating) {
				dirty = true;
				validateInputs();
			}
		});

		String string5 = SwingMessages.lookupOrDefault(strings[80]);
		customPathBox.setToolTipText(strings[164] + string5 + strings[97]);
		customPathBox.setFont(new Font(common, Font.PLAIN, 11));

		primaryPathField = new JTextField();
		primaryPathField.setToolTipText(SwingMessages.lookupOrDefault(strings[38]));
		primaryPathField.addKeyListener(new PrimaryPathKeys(PreferencesDialog.this));
		storagePanel.add(primaryPathField, strings[89]);
		primaryPathField.setEnabled(false);
		primaryPathField.setFont(new Font(common, Font.PLAIN, 11));
		primaryPathField.setColumns(10);
		primaryPathField.setBorder(BorderFactory.createCompoundBorder(primaryPathField.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		browseButton = new JButton("");
		browseButton.setIcon(IconLoader.load(strings[107], strings[45], 24));
		storagePanel.add(browseButton, strings[150]);

		// Opens a chooser at the current primary path. If the chosen entry does not exist, its
		// parent folder is used, so picking /data/new when it is missing stores /data. Only dirty
		// is set here; no changed flag is raised and no validation runs.
		browseButton.addActionListener(event -> {
			File dir = new File(primaryPathField.getText());
			JFileChooserHelper fileChooser = new JFileChooserHelper();
			fileChooser.setFileSelectionMode(JFileChooserHelper.FILES_AND_DIRECTORIES);
			fileChooser.setCurrentDirectory(dir.getAbsoluteFile());
			fileChooser.setSelectedFile(dir.getAbsoluteFile());
			fileChooser.setDialogTitle(SwingMessages.lookupOrDefault(strings[170]));
			fileChooser.setApproveButtonText(SwingMessages.lookupOrDefault(strings[51]));
			int returnVal = fileChooser.showOpenDialog(PreferencesDialog.this);
			requestFocus();
			switch (returnVal) {
				case JFileChooserHelper.APPROVE_OPTION:
					if (fileChooser.getSelectedFile() != null) {
						File appDir;
						if (fileChooser.getSelectedFile().exists()) {
							appDir = fileChooser.getSelectedFile();
						} else {
							appDir = new File(fileChooser.getSelectedFile().getParent());
						}
						dirty = true;
						primaryPathField.setText(appDir.getAbsolutePath());
						primaryPathField.setToolTipText(primaryPathField.getText());
					}
					break;
				default:
					break;
			}
			fileChooser.removeAll();
			fileChooser = null;
		});
		browseButton.setEnabled(false);

		secondaryPathField = new JTextField();
		secondaryPathField.addKeyListener(new SecondaryPathKeys(this));
		string = strings[158];
		JLabel secondaryLabel = new JLabel(SwingMessages.lookupOrDefault(string));
		storagePanel.add(secondaryLabel, strings[60]);
		secondaryLabel.setToolTipText(null);
		secondaryLabel.setFont(new Font(common, Font.ITALIC, 11));

		storagePanel.add(secondaryPathField, strings[82]);
		secondaryPathField.setToolTipText(SwingMessages.lookupOrDefault(strings[101]));
		secondaryPathField.setFont(new Font(common, Font.PLAIN, 11));
		secondaryPathField.setColumns(10);
		secondaryPathField.setBorder(BorderFactory.createCompoundBorder(secondaryPathField.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		JLabel firstIconLabel = new JLabel("");
		firstIconLabel.setIcon(IconLoader.load(strings[107], strings[9], 14));
		firstIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		firstIconLabel.setFont(new Font(common, Font.PLAIN, 11));
		storagePanel.add(firstIconLabel, strings[46]);

		JLabel secondIconLabel = new JLabel("");
		secondIconLabel.setIcon(IconLoader.load(strings[107], strings[9], 14));
		secondIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		secondIconLabel.setFont(new Font(common, Font.PLAIN, 11));
		storagePanel.add(secondIconLabel, strings[183]);

		JLabel thirdIconLabel = new JLabel("");
		thirdIconLabel.setIcon(IconLoader.load(strings[107], strings[9], 14));
		thirdIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		thirdIconLabel.setFont(new Font(common, Font.PLAIN, 11));
		storagePanel.add(thirdIconLabel, strings[8]);

		JButton secBrowseBtn = new JButton();
		secBrowseBtn.setIcon(IconLoader.load(strings[107], strings[45], 24));
		secBrowseBtn.setMaximumSize(new Dimension(30, 30));
		// The secondary browse button starts disabled when the settings report the secondary path
		// as locked.
		secBrowseBtn.setEnabled(!settings.isSecondaryPathLocked());
		storagePanel.add(secBrowseBtn, strings[27]);

		clearButton = new JButton(SwingMessages.lookupOrDefault(strings[73]));
		storagePanel.add(clearButton, strings[28]);
		clearButton.setEnabled(false);

		// Same chooser flow as the primary browse, but it also sets dataPathChanged so
		// validateInputs starts counting the secondary path's validity.
		secBrowseBtn.addActionListener(event -> {
			File secDir = new File(secondaryPathField.getText());
			JFileChooserHelper fileChooser = new JFileChooserHelper();
			fileChooser.setFileSelectionMode(JFileChooserHelper.FILES_AND_DIRECTORIES);
			fileChooser.setCurrentDirectory(secDir.getAbsoluteFile());
			fileChooser.setSelectedFile(secDir.getAbsoluteFile());
			fileChooser.setDialogTitle(SwingMessages.lookupOrDefault(strings[88]));
			fileChooser.setApproveButtonText(SwingMessages.lookupOrDefault(strings[135]));
			int returnVal = fileChooser.showOpenDialog(PreferencesDialog.this);
			requestFocus();
			switch (returnVal) {
				case JFileChooserHelper.APPROVE_OPTION:
					if (fileChooser.getSelectedFile() != null) {
						File appDir;
						if (fileChooser.getSelectedFile().exists()) {
							appDir = fileChooser.getSelectedFile();
						} else {
							appDir = new File(fileChooser.getSelectedFile().getParent());
						}
						dirty = true;
						dataPathChanged = true;
						secondaryPathField.setText(appDir.getAbsolutePath());
						secondaryPathField.setToolTipText(secondaryPathField.getText());
					}
					break;
				default:
					break;
			}
			fileChooser.removeAll();
			fileChooser = null;
		});

		JPanel appSettingsPanel = new JPanel();
		appSettingsPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));

		generalPanel.add(appSettingsPanel, strings[8]);
		appSettingsPanel.setLayout(new MigLayout("", strings[160], strings[141]));

		JLabel appIconLabel = new JLabel("");
		appSettingsPanel.add(appIconLabel, strings[188]);
		appIconLabel.setIcon(IconLoader.load(strings[107], strings[43], 24));
		appIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		appIconLabel.setFont(new Font(common, Font.PLAIN, 11));

		profileLabel = new JLabel(strings[153]);
		appSettingsPanel.add(profileLabel, strings[86]);
		profileLabel.setFont(new Font(common, Font.BOLD, 11));

		JLabel profileIconLabel = new JLabel("");
		appSettingsPanel.add(profileIconLabel, strings[84]);
		profileIconLabel.setIcon(IconLoader.load(strings[107], strings[9], 14));
		profileIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		profileIconLabel.setFont(new Font(common, Font.PLAIN, 11));

		profileField = new JTextField("");
		appSettingsPanel.add(profileField, strings[174]);
		profileField.setEnabled(false);
		profileField.setEditable(false);
		profileField.setFont(new Font(common, Font.PLAIN, 11));
		profileField.setColumns(10);
		profileField.setBorder(BorderFactory.createCompoundBorder(profileField.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		ProjectInfo2 info = OpenProjects.current().projectInfo();
		String message = LocalizedMessage.format(strings[57], new Object[0]);
		// The chooser gets the base folder and the project's path, and is then disabled
		// recursively. loadSettings later replaces its text with the session root path.
		this.pathChooser = new PathSelectorPanel(this, settings.getBaseFolder(), info.getPathAsString(), message, "", strings[130], true, true, false);
		appSettingsPanel.add(this.pathChooser, strings[15]);
		SwingStyles.setEnabledRecursive(this.pathChooser, false);

		JPanel storageTypePanel = new JPanel();
		storageTypePanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		generalPanel.add(storageTypePanel, strings[134]);
		storageTypePanel.setLayout(new MigLayout("", strings[65], strings[31]));

		// Data root row
		dataDirLabel = new JLabel("");
		storageTypePanel.add(dataDirLabel, strings[121]);
		dataDirLabel.setFont(new Font(common, Font.PLAIN, 11));

		final JLabel dataRootLabel = new JLabel(SwingMessages.lookupOrDefault(strings[175]));
		storageTypePanel.add(dataRootLabel, strings[166]);
		dataRootLabel.setFont(new Font(common, Font.PLAIN, 11));

		dataDirField = new JTextField();
		storageTypePanel.add(dataDirField, strings[19]);
		dataDirField.setEditable(false);
		dataDirField.setToolTipText(SwingMessages.lookupOrDefault(strings[143]));
		dataDirField.setFont(new Font(common, Font.BOLD, 14));
		dataDirField.setColumns(10);

		final JTextField secondaryDataField = new JTextField();
		storageTypePanel.add(secondaryDataField, strings[156]);
		secondaryDataField.setEditable(false);
		secondaryDataField.setEnabled(false);
		secondaryDataField.setColumns(10);

		JPanel optionsPanel = new JPanel();
		// Both option boxes are created disabled. loadSettings unchecks them, and saveSettings
		// copies their state to ApplicationState.
		optionsPanel.setBorder(new TitledBorder(UIManager.getBorder(strings[167]), SwingMessages.lookupOrDefault(strings[108]), TitledBorder.LEADING, TitledBorder.TOP, null));
		optionsPanel.setLayout(new MigLayout(strings[69], strings[66], strings[115]));

		firstOptionBox = new JCheckBox(SwingMessages.lookupOrDefault(strings[22]));
		firstOptionBox.setEnabled(false);
		firstOptionBox.addActionListener(event -> {
			markChanged();
		});
		optionsPanel.add(firstOptionBox, strings[99]);

		secondOptionBox = new JCheckBox(SwingMessages.lookupOrDefault(strings[176]));
		secondOptionBox.setEnabled(false);
		secondOptionBox.addActionListener(event -> {
			markChanged();
		});
		secondOptionBox.setSelected(false);
		optionsPanel.add(secondOptionBox, strings[90]);

		generalPanel.add(optionsPanel, strings[103]);

		return generalPanel;
	}

	/**
	 * Builds two titled areas: the sharing path with browse and a sync subpanel, and the bindings
	 * path with browse plus an optional read-only session field. It reads secondaryPathField's
	 * border, so createGeneralPanel must run first.
	 */
	private Component createSharingPanel(String common) {
		JPanel share = new JPanel();
		share.setLayout(new MigLayout("", strings[4], strings[110]));

		JPanel storagePanel = new JPanel();
		storagePanel.setPreferredSize(new Dimension(503, 90));
		storagePanel.setBounds(3, 339, 581, 119);
		final JLabel sharingTitle = new JLabel(SwingMessages.lookupOrDefault(strings[50]));
		sharingTitle.setOpaque(true);
		sharingTitle.setFont(sharingTitle.getFont().deriveFont(Font.BOLD | Font.ITALIC));
		storagePanel.setBorder(new EtchedTitleBorder(sharingTitle, storagePanel, BorderFactory.createEtchedBorder()));
		share.add(storagePanel, strings[134]);
		storagePanel.setLayout(new MigLayout(strings[111], strings[146], strings[165]));

		sharingHeaderLabel = new JLabel(SwingMessages.lookupOrDefault(strings[11]));
		sharingHeaderLabel.setToolTipText(strings[144]);
		sharingHeaderLabel.setFont(new Font(common, Font.ITALIC, 11));
		storagePanel.add(sharingHeaderLabel, strings[105]);

		sharingIconLabel = new JLabel("");
		sharingIconLabel.setIcon(IconLoader.load(strings[107], strings[9], 14));
		sharingIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		sharingIconLabel.setFont(new Font(common, Font.PLAIN, 11));
		storagePanel.add(sharingIconLabel, strings[181]);

		sharingPathField = new JTextField();
		sharingPathField.addKeyListener(new SharingPathKeys(this));
		sharingPathField.setFont(new Font(common, Font.PLAIN, 11));
		sharingPathField.setColumns(10);
		sharingPathField.setBorder(BorderFactory.createCompoundBorder(secondaryPathField.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		storagePanel.add(sharingPathField, strings[169]);

		JButton btnShareBrowse = new JButton("");
		storagePanel.add(btnShareBrowse, strings[25]);
		btnShareBrowse.setMaximumSize(new Dimension(30, 30));
		btnShareBrowse.setIcon(IconLoader.load(strings[107], strings[139], 24));
		btnShareBrowse.setEnabled(!settings.isSharingPathLocked());

		// A null result from the file dialog means nothing was chosen, and nothing changes.
		// Otherwise a missing entry is replaced by its parent folder, and the dialog is marked
		// dirty and sharing-changed before re-validating.
		btnShareBrowse.addActionListener(event -> {
			host.getSettings().prepareFileDialog();
			File sharingDir = new File(sharingPathField.getText());
			LocalizedMessage filter = new LocalizedMessage(strings[118]);
			File selDir = FileDialogs.choose(util.IFileChooser.SelectMode.OPEN_ONE, sharingDir, filter);
			requestFocus();
			if (selDir != null) {
				File appDir;
				if(!selDir.exists()) {
					appDir = selDir.getParentFile();
				}else { appDir = selDir; }

				sharingPathField.setText(appDir.getAbsolutePath());
				dirty=true;
				sharingPathChanged=true;
				validateInputs();
			}
		});

		JPanel syncPanel = new JPanel();
		storagePanel.add(syncPanel, strings[44]);
		syncPanel.setLayout(new MigLayout(strings[69], strings[125], strings[145]));

		syncCheckbox = new JCheckBox(SwingMessages.lookupOrDefault(strings[85]));
		syncCheckbox.setEnabled(false);
		syncPanel.add(syncCheckbox, strings[78]);

		syncLabel = new JLabel(SwingMessages.lookupOrDefault(strings[155]));
		syncPanel.add(syncLabel, strings[131]);

		syncFolderField = new JTextField();
		syncFolderField.addKeyListener(new SyncFolderKeys(this));
		syncPanel.add(syncFolderField, strings[92]);
		syncFolderField.setColumns(10);

		JPanel bindingsPanel = new JPanel();
		bindingsPanel.setPreferredSize(new Dimension(503, 90));
		bindingsPanel.setBounds(3, 339, 581, 119);

		final JLabel bindingsTitle = new JLabel(SwingMessages.lookupOrDefault(strings[163]));
		bindingsTitle.setOpaque(true);
		bindingsTitle.setFont(bindingsTitle.getFont().deriveFont(Font.BOLD | Font.ITALIC));

		bindingsPanel.setBorder(new EtchedTitleBorder(bindingsTitle, bindingsPanel, BorderFactory.createEtchedBorder()));
		share.add(bindingsPanel, strings[8]);

		bindingsPanel.setLayout(new MigLayout(strings[69], strings[113], strings[140]));

		bindingsHeaderLabel = new JLabel(SwingMessages.lookupOrDefault(strings[102]));
		bindingsHeaderLabel.setToolTipText(strings[53]);
		bindingsHeaderLabel.setFont(new Font(common, Font.ITALIC, 11));
		bindingsPanel.add(bindingsHeaderLabel, strings[13]);

		bindingsIconLabel = new JLabel();
		bindingsIconLabel.setIcon(IconLoader.load(strings[107], strings[9], 14));
		bindingsIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		bindingsPanel.add(bindingsIconLabel, strings[34]);

		bindingsPathField = new JTextField();
		bindingsPathField.addKeyListener(new BindingsPathKeys(this));
		bindingsPathField.setFont(new Font(common, Font.PLAIN, 11));
		bindingsPathField.setColumns(10);
		bindingsPathField.setBorder(BorderFactory.createCompoundBorder(secondaryPathField.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)));
		bindingsPanel.add(bindingsPathField, strings[156]);

		JButton btnBindingsBrowse = new JButton("");
		bindingsPanel.add(btnBindingsBrowse, strings[55]);
		btnBindingsBrowse.setMaximumSize(new Dimension(30, 30));
		btnBindingsBrowse.setIcon(IconLoader.load(strings[107], strings[45], 24));
		btnBindingsBrowse.setEnabled(!settings.isBindingsPathLocked());

		AppContext ctx = AppContext.current();
		// The session field exists only when the current AppContext has storage; it shows the role
		// reported by the migrator's source.
		if (ctx.getStorage() != null) {
			bindingsPanel.add(new JLabel(SwingMessages.lookupOrDefault(strings[42])), strings[81]);
			sessionIdField = new JTextField();
			sessionIdField.setEditable(false);
			sessionIdField.setText(ctx.getMigrator().getSource().getMyRole().toString());
			bindingsPanel.add(sessionIdField, strings[14]);
			sessionIdField.setColumns(10);
		}

		// Same chooser flow as the sharing browse, except that dirty, bindingsPathChanged and
		// validation are applied whether or not a folder was chosen.
		btnBindingsBrowse.addActionListener(event -> {
			host.getSettings().prepareFileDialog();
			File bindingsDir = new File(bindingsPathField.getText());
			LocalizedMessage filter = new LocalizedMessage(strings[106]);
			File selDir = FileDialogs.choose(util.IFileChooser.SelectMode.OPEN_ONE, bindingsDir, filter);
			requestFocus();
			if (selDir != null) {
				File appDir;
				if(!selDir.exists()) {
					appDir = selDir.getParentFile();
				}else { appDir = selDir; }

				bindingsPathField.setText(appDir.getAbsolutePath());
			}
			dirty=true;
			bindingsPathChanged=true;
			validateInputs();
		});

		return share;
	}

	/**
	 * Creates the Interface settings panel that contains UI appearance settings
	 * such as the theme and the language.
	 */
	private Component createInterfacePanel(String common) {
		// Main panel
		JPanel interfaceConfigPanel = new JPanel();
		interfaceConfigPanel.setLayout(new MigLayout("", strings[148], strings[154]));
		buildSections(interfaceConfigPanel, common);
		addSyncSection(interfaceConfigPanel);

		return interfaceConfigPanel;
	}

	/**
	 * Adds the second section with its checkbox to the interface panel.
	 */
	protected void addSyncSection(JPanel interfaceConfigPanel) {

		// extraPanel must exist before createOptionCheckbox adds the checkbox to it.
		addExtraSection(interfaceConfigPanel);
		createOptionCheckbox();
	}

	/**
	 * Creates the titled panel of the second section.
	 */
	protected void addExtraSection(JPanel interfaceConfigPanel) {
		extraPanel = new JPanel();
		interfaceConfigPanel.add(this.extraPanel, strings[20]);
		extraPanel.setLayout(new MigLayout("", strings[29], strings[133]));
		TitledBorder extraBorder = SwingStyles.createTitledBorder(strings[151], Color.GRAY, 2, new Font(strings[70], Font.BOLD, 14));
		extraPanel.setBorder(extraBorder);
	}

	/**
	 * Creates radio buttons for view mode selection.
	 */
	protected void createRadioButtons() {
		// Create button group for exclusive selection
		ButtonGroup viewModeGroup = new ButtonGroup();
		// Create radio buttons for each mode
		listViewRadio = new JRadioButton(SwingMessages.lookupOrDefault(strings[40]));
		selectionPanel.add(listViewRadio, strings[177]);
		detailViewRadio = new JRadioButton(SwingMessages.lookupOrDefault(strings[180]));
		selectionPanel.add(detailViewRadio, strings[47]);
		gridViewRadio = new JRadioButton(SwingMessages.lookupOrDefault(strings[62]));
		selectionPanel.add(gridViewRadio, strings[36]);

		// Add to button group
		viewModeGroup.add(listViewRadio);
		viewModeGroup.add(detailViewRadio);
		viewModeGroup.add(gridViewRadio);

		listViewRadio.addActionListener(this::onRadioSelected);
		detailViewRadio.addActionListener(this::onRadioSelected);
		gridViewRadio.addActionListener(this::onRadioSelected);

		syncRadioSelection();
	}

	/**
	 * Syncs the radio button selection with the host's current layout flags.
	 */
	protected void syncRadioSelection() {
		int mode = SettingsDialog3.getMode();

		if (this.host.getLayoutFlags() == 16) {
			listViewRadio.setSelected(true);
			if(mode==0)return;
		}
		if (this.host.getLayoutFlags() == 48) {
			gridViewRadio.setSelected(true);
			if(mode==0)return;
		}
		detailViewRadio.setSelected(true);
	}

	/**
	 * Adds the disabled, always selected Locked checkbox.
	 */
	protected void createLockedCheckbox() {
		lockedCheckbox = new JCheckBox(SwingMessages.lookupOrDefault(strings[21]));
		lockedCheckbox.setEnabled(false);
		lockedCheckbox.setSelected(true);
		selectionPanel.add(lockedCheckbox, strings[171]);
	}

	/**
	 * Creates the Show Tooltips checkbox.
	 */
	protected void createTooltipCheckbox() {
		JCheckBox showToolTipsBox = new JCheckBox(SwingMessages.lookupOrDefault(strings[95]));
		ActionListener tooltipListener = createTooltipListener(showToolTipsBox);
		showToolTipsBox.addActionListener(tooltipListener);
		// Setting the selection here fires no action, so ToolTipManager is left as it is until the
		// user clicks the box.
		showToolTipsBox.setSelected(true);  // Default to enabled
		selectionPanel.add(showToolTipsBox, strings[56]);
	}

	/**
	 * Creates the Info label.
	 */
	protected void createInfoLabel() {
		infoLabel = new JLabel(SwingMessages.lookupOrDefault(strings[61]));
		selectionPanel.add(infoLabel, strings[52]);
	}

	/**
	 * Creates the auto-update checkbox.
	 */
	protected void createOptionCheckbox() {
		autoUpdateBox = new JCheckBox(SwingMessages.lookupOrDefault(strings[179]));
		autoUpdateBox.addActionListener(createChangeListener());  // Mark changes when toggled
		// Starts from the stored auto-update value; closeDialog writes the box back with
		// setAutoUpdate after a successful save.
		autoUpdateBox.setSelected(settings.isAutoUpdate());
		extraPanel.add(autoUpdateBox, strings[16]);
	}

	/**
	 * Creates a basic change listener that marks the dialog as dirty.
	 */
	private ActionListener createChangeListener() {
		return event -> markChanged();
	}


	/**
	 * Creates an action listener for tooltip checkbox.
	 * Also immediately updates the ToolTipManager setting.
	 */
	protected ActionListener createTooltipListener(JCheckBox tooltipBox) {
		return event -> {
			markChanged();
			// Update ToolTipManager immediately based on checkbox state
			ToolTipManager.sharedInstance().setEnabled(tooltipBox.isSelected());
		};
	}

	/**
	 * createListSection must come first because each later creator adds to selectionPanel.
	 */
	protected void buildSections(JPanel interfaceConfigPanel, String common) {
		createListSection(interfaceConfigPanel);
		createHeaderLabel();
		createLanguageCombo();
		createTooltipCheckbox();
		createLockedCheckbox();
		buildSelectionList(common);
		createInfoLabel();
		createRadioButtons();

	}

	/**
	 * Creates the main selection panel and sets it as the theme section.
	 */
	protected void createListSection(JPanel interfaceConfigPanel) {
		selectionPanel = new JPanel();
		interfaceConfigPanel.add(selectionPanel, strings[185]);
		selectionPanel.setLayout(new MigLayout("", strings[1], strings[186]));
		TitledBorder themeBorder = SwingStyles.createTitledBorder(strings[67], Color.GRAY, 2, new Font(strings[94], Font.BOLD, 14));
		selectionPanel.setBorder(themeBorder);
	}

	/**
	 * Creates the language selection combo box.
	 */
	protected void createLanguageCombo() {
		languageBox = new LanguageComboBox();
		languageBox.addActionListener(createLanguageListener());
		selectionPanel.add(languageBox, strings[75]);
	}

	/**
	 * Creates the header label in the selection panel.
	 */
	protected void createHeaderLabel() {
		final JLabel headerLabel = new JLabel(SwingMessages.lookupOrDefault(strings[12]));
		selectionPanel.add(headerLabel, strings[77]);
	}

	/**
	 * Creates the listener that switches the application language.
	 */
	protected ActionListener createLanguageListener() {
		// Ignored until the constructor has finished. The code is stored in savedPath and applied
		// as the new Locale to SwingMessages and LocaleManager. The message and title are looked
		// up after that, so the information box is already in the new language. initLanguage then
		// re-selects the combo with updating set.
		return event -> {
			if (!initialized) {
				return;
			}
			String languageCode = this.languageBox.getCode();
			this.savedPath = languageCode;
			Locale newLocale = new Locale.Builder().setLanguage(languageCode).build();
			SwingMessages.applyLocale(newLocale);
			LocaleManager.apply(newLocale);
			String text = SwingMessages.lookupOrDefault(strings[58]);
			CollectionUtil.reset();
			String title = SwingMessages.lookupOrDefault(strings[5]);
			JOptionPane.showMessageDialog(PreferencesDialog.this, text, title, JOptionPane.INFORMATION_MESSAGE);
			markChanged();
			initLanguage();
		};
	}

	/**
	 * Calls the split methods to build the list label and list view.
	 */
	protected void buildSelectionList(String common) {
		createListLabel();
		createList(common);
	}

	protected void createList(String common) {
		// Index 0 is selected before the listener is attached, so the initial selection fires
		// nothing and matches lastSelectedIndex's starting value.
		selectionList = new JList<>(ThemeManager.themeClassNames);
		selectionList.setFont(new Font(common, Font.PLAIN, 12));
		selectionList.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		selectionList.setSelectedIndex(0);
		selectionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.selectionListener = createListListener();
		selectionList.addListSelectionListener(this.selectionListener);
		selectionPanel.add(selectionList, strings[119]);
	}

	/**
	 * Creates the label above the theme list.
	 */
	protected void createListLabel() {
		final JLabel listLabel = new JLabel(SwingMessages.lookupOrDefault(strings[136]));
		selectionPanel.add(listLabel, strings[112]);
	}

	/**
	 * Creates the listener that applies the selected theme.
	 */
	protected ListSelectionListener createListListener() {
		// Applies a newly selected theme. Adjusting events and reselection of the same index are
		// ignored. The look-and-feel refresh is queued with invokeLater so this selection event
		// finishes before the component tree is redone. If the selection was cleared (-1), the
		// previous index is restored: deselecting index 3 sets it back to 3, and the resulting
		// event stops at the equal-index check.
		return (ListSelectionEvent e) -> {
			int mode = SettingsDialog3.getMode();
			// Ignore adjusting events
			if (e.getValueIsAdjusting()) {
				return;
			}
			// Mark dirty only if not updating
			if (!updating) {
				dirty = true;
			}
			// Process selection
			if (selectionList.getSelectedIndex() != -1) {
				// Check if selection actually changed
				if (lastSelectedIndex == selectionList.getSelectedIndex()) {
					return;
				}
				markChanged();
				lastSelectedIndex = selectionList.getSelectedIndex();
				SwingUtilities.invokeLater(this::refreshLookAndFeel);
				if(mode==0)return;
			}
			// Ensure something remains selected
			selectionList.setSelectedIndex(lastSelectedIndex);
		};
	}

	/**
	 * Builds Cancel and OK in their own panel and adds it to the content pane. OK becomes the root
	 * pane's default button, so Enter triggers closeDialog(true). The OK button is returned so the
	 * constructor can store it as applyButton.
	 */
	private JButton createButtonBar(String common) {

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(null);
		buttonsPanel.setBounds(0, 513, 589, 37);

		final JButton okButton = new JButton(SwingMessages.lookupOrDefault(strings[10]));
		okButton.setIcon(IconLoader.load(strings[152], strings[2], 24));
		okButton.setFont(new Font(common, Font.BOLD, 11));
		okButton.addActionListener(event -> {
			this.closeDialog(true);
		});
		final JButton cancelButton = new JButton(SwingMessages.lookupOrDefault(strings[127]));
		cancelButton.addActionListener(event -> {
			onCloseRequested();
		});
		buttonsPanel.setLayout(new MigLayout("", strings[74], strings[138]));
		cancelButton.setIcon(IconLoader.load(strings[107], strings[98], 24));
		cancelButton.setActionCommand(strings[33]);
		buttonsPanel.add(cancelButton, strings[104]);
		okButton.setActionCommand(strings[114]);
		buttonsPanel.add(okButton, strings[147]);
		this.getRootPane().setDefaultButton(okButton);
		getContentPane().add(buttonsPanel, strings[23]);
		return okButton;
	}


	/**
	 * Creates the System panel
	 */
	private JPanel createSystemPanel() {
		JPanel systemPanel = new JPanel();

		// Set panel border and layout
		TitledBorder systemBorder = new TitledBorder(UIManager.getBorder(strings[76]), SwingMessages.lookupOrDefault(strings[120]), TitledBorder.LEADING, TitledBorder.TOP, null);
		systemPanel.setBorder(systemBorder);
		systemPanel.setLayout(new ComponentSpec().columns(strings[41]).rows(strings[128]).build());

		final JRadioButton selectedRadio = new JRadioButton(SwingMessages.lookupOrDefault(strings[182]));
		selectedRadio.setSelected(true);
		systemPanel.add(selectedRadio, strings[173]);

		final JRadioButton disabledRadio = new JRadioButton(SwingMessages.lookupOrDefault(strings[30]));
		disabledRadio.setEnabled(false);
		systemPanel.add(disabledRadio, strings[48]);


		// Labels and disabled fields
		systemPanel.add(new JLabel(SwingMessages.lookupOrDefault(strings[142])), strings[49]);
		systemPanel.add(new JLabel(strings[129]), strings[6]);
		JTextField firstField = new JTextField();
		firstField.setEnabled(false);
		firstField.setText( "");
		firstField.setHorizontalAlignment(SwingConstants.RIGHT);
		firstField.setColumns(10);
		systemPanel.add(firstField, strings[178]);

		systemPanel.add(new JLabel(strings[26]), strings[37]);
		JTextField secondField = new JTextField();
		secondField.setEnabled(false);
		secondField.setText("");
		secondField.setHorizontalAlignment(SwingConstants.RIGHT);
		secondField.setColumns(10);
		systemPanel.add(secondField, strings[3]);

		systemPanel.add(new JLabel(strings[187]), strings[157]);
		JTextField thirdField = new JTextField();
		thirdField.setEnabled(false);
		thirdField.setText("");
		thirdField.setHorizontalAlignment(SwingConstants.RIGHT);
		thirdField.setColumns(10);
		systemPanel.add(thirdField, strings[0]);

		JCheckBox disabledBox = new JCheckBox(SwingMessages.lookupOrDefault(strings[132]));
		disabledBox.setEnabled(false);
		systemPanel.add(disabledBox, strings[162]);


		// Add a panel for unit settings
		RvUnitConfigPanel unitPanel = new RvUnitConfigPanel();
		systemPanel.add(unitPanel, strings[63]);

		return systemPanel;
	}

	/**
	 * Handler for radio button selection
	 */
	public void onRadioSelected(ActionEvent e) {
		int mode = SettingsDialog3.getMode();

		layout: {
			if (gridViewRadio.isSelected()) {
				if (this.host.getLayoutFlags() == 48) {
					return;
				}
				this.host.setLayoutFlags(48);
				if(mode==0)break layout;
			}
			if (listViewRadio.isSelected()) {
				if (this.host.getLayoutFlags() == 16) {
					return;
				}
				this.host.setLayoutFlags(16);
				if(mode==0)break layout;
			}
			if (this.host.getLayoutFlags() == 32) {
				return;
			}
			this.host.setLayoutFlags(32);
		}

		// Apply mode
		AppDirectories.applyFlags(host.getLayoutFlags());

		// Reset the host
		host.reset();

		// Update data directory
		host.refreshDataDir();

		// The theme at themeNames[8] is selected and then the current theme is selected again by
		// name, so the current theme is applied anew before the UI rebuild.
		String currentThemeName = ThemeManager.getTheme();
		ThemeManager.selectThemeByName(ThemeManager.themeNames[8]);
		ThemeManager.selectThemeByName(currentThemeName);
		// Rebuild UI
		host.rebuildUi();

		// Update component tree
		SwingUtilities.updateComponentTreeUI(host.getMainWindow());
		markChanged();
	}

	@Override
	public void dispose() {
		// Unregisters before disposing so settings events no longer reach a closed dialog.
		host.getSettings().removeListener(this);
		super.dispose();

	}

	@Override
	public void setVisible(boolean visible) {
		// Registers as a settings listener while shown and unregisters when hidden. With a
		// non-zero mode the listener is removed right after being added.
		int mode = SettingsDialog3.getMode();
		if (visible) {
			host.getSettings().addListener(this);
			if(mode!=0)host.getSettings().removeListener(this);
		} else {
			host.getSettings().removeListener(this);
		}
		super.setVisible(visible);
	}

	/**
	 * Mark changes made and enable apply button.
	 */
	public void markChanged() {
		if (updating)return;

		dirty = true;
		if(applyButton!=null)applyButton.setEnabled(true);
	}

	/**
	 * Load all settings from persistent storage.
	 */
	public void loadSettings() {
		this.updating = true;
		try {
			ProjectInfo2 info = OpenProjects.current().projectInfo();
			try {
				// Reset change flags
				dirty = false;
				sharingPathChanged = false;
				dataPathChanged = false;
				applyButton.setEnabled(false);

				// Initialize path if needed
				if (lastPath.isEmpty()) {
					// lastPath is fetched only while it is empty, so later reloads keep the value
					// from the first load or from the last save.
					lastPath = AppDirectories.getPreferredPath();
				}
			}catch(Exception e) {
				throw wrapError(e);
			}
			// Resetting savedPath to lastPath discards a language choice that was not saved, so
			// closeDialog will not relocate.
			this.savedPath = this.lastPath;

			// Primary path settings
			primaryPathField.setText(settings.getPrimaryPath(info));
			primaryPathField.setToolTipText(primaryPathField.getText());
			customPathBox.setSelected(settings.isCustomPath());

			// Secondary path settings
			secondaryPathField.setText(settings.getSecondaryPath(info).toString());
			secondaryPathField.setToolTipText(secondaryPathField.getText());

			this.pathChooser.setPathText(SessionContext.current().getRootPath().toString());
			String syncFolder = settings.getSyncFolder();
			// An empty stored sync folder falls back to the filter pattern.
			if (syncFolder.isEmpty()) {
				syncFolder = settings.getFilterPattern();
			}
			this.syncFolderField.setText(syncFolder);
			this.firstOptionBox.setSelected(false);
			this.secondOptionBox.setSelected(false);

		} catch (Exception e) {
			Log.Logger2.error(Log.stackTrace(e));
		}

		// Populate UI fields after loading settings
		populateFields();
	}

	/**
	 * Save all settings to persistent storage.
	 * @return true if saved successfully, false otherwise
	 */
	private boolean saveSettings() {
		int mode = SettingsDialog3.getMode();

		// Validate settings before saving
		if(!runValidators()) {
			return false;
		}

		// Create required directories if needed
		String message = LocalizedMessage.format(strings[124], new Object[0]);
		String errors = "";
		File path = new File(this.primaryPathField.getText());
		if(!path.exists()) {
			try {
				path.mkdirs();
			} catch (Exception e) {
				// Each failure appends a newline, the localized message and the absolute path, and
				// the whole list so far is logged.
				errors = errors +"\n" + message + path.getAbsolutePath();
				Log.Logger2.error(errors);
			}
		}
		File sharebase = new File(this.secondaryPathField.getText());
		if(!sharebase.exists()) {
			try {
				sharebase.mkdirs();
			} catch (Exception e) {
				errors = errors +"\n" + message + sharebase.getAbsolutePath();
				Log.Logger2.error(errors);
			}
		}

		if(!sharebase.exists()) {
			try {
				sharebase.mkdirs();
			} catch (Exception e) {
				errors = errors +"\n" + message + sharebase.getAbsolutePath();
				Log.Logger2.error(errors);
			}
		}

		// Save primary path settings
		this.settings.setPrimaryPath(this.primaryPathField.getText());
		// Stored as the text "true" or "false".
		this.settings.setCustomPath(String.valueOf(this.customPathBox.isSelected()));

		// Save secondary path settings if not locked
		if (!this.settings.isSecondaryPathLocked()) {
			this.settings.setSecondaryPath(this.secondaryPathField.getText());
		}

		// Save sharing path settings
		sharing: if (!this.sharingPathField.getText().equalsIgnoreCase(this.settings.getSharingPath().toString())) {

			File shareDir = new File(this.sharingPathField.getText());
			if(!shareDir.exists()) {
				try {
					shareDir.mkdirs();
					this.settings.setSharingPath(this.sharingPathField.getText());
					break sharing;
				}catch (Exception e) {
					errors = errors +"\n" + message +"\n" +  shareDir.getAbsolutePath();
					Log.Logger2.error(errors);
					if(mode==0)break sharing;
				}
			}
			this.settings.setSharingPath(this.sharingPathField.getText());
		}

		this.settings.setAutoUpdateFlag(String.valueOf(this.syncCheckbox.isSelected()));

		if (!settings.isSyncFolderLocked()) {
			this.settings.setSyncFolder(this.syncFolderField.getText());
		}

		// Save bindings path settings
		bindings: if (!this.bindingsPathField.getText().equalsIgnoreCase(this.settings.getBindingsPath().toString())) {
			File bindingsDir = new File(this.bindingsPathField.getText());
			if(!bindingsDir.exists()) {

				errors = errors +"\n" + LocalizedMessage.format(strings[117], new Object[0]) +"\n" + bindingsDir.getAbsolutePath();
				Log.Logger2.error(errors);
				if(mode==0)break bindings;
			}
			this.settings.setBindingsPath(this.bindingsPathField.getText());
		}

		ApplicationState gs = getHost().getSettings();

		gs.setOptionOne(firstOptionBox.isSelected());
		gs.setOptionTwo(secondOptionBox.isSelected());

		lastPath = AppDirectories.getPreferredPath();

		if (errors.isEmpty()) {
			return true;
		}
		JOptionPane.showMessageDialog(this, errors, strings[71], JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Close the dialog, optionally saving changes.
	 *
	 * @param save true to save changes, false to discard
	 */
	private void closeDialog(boolean save) {
		int mode = SettingsDialog3.getMode();
		if (save) {
			// Try to save settings
			if (!saveSettings()) {
				// If save fails, abort close operation
				setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				return;
			}

			// If saved successfully, apply settings
			if (!savedPath.equals(lastPath)) {
				AppDirectories.relocate(savedPath);
			}

			if(pendingPath!=null)settings.getTheme(pendingPath);

			// Update host settings
			settings.setAutoUpdate(autoUpdateBox.isSelected());
			ProjectInfo2 info = OpenProjects.current().projectInfo();
			File bindingsDir = settings.getBindingsPath().toFile();
			AppContext ctx = AppContext.current();
			storageMigrator = null;
			if(ctx!=null)storageMigrator = ctx.getMigrator();
			// Migration targets the newly saved bindings folder. Only a SUCCESS result finishes
			// it, and it finishes against the bindings path captured when the dialog opened.
			if(storageMigrator!=null && storageMigrator.migrate(bindingsDir) == MigrationResult.SUCCESS) {
				storageMigrator.finishMigration(appDataPath);
			}
			settings.flush();

			settings.applySettings(info);
			// With a non-zero mode the fields are reloaded from the stored values before disposal.
			if(mode!=0)loadSettings();
		} else {
			// If discarding changes, reload settings
			loadSettings();
		}

		// Mark as not dirty
		dirty = false;

		// Close the dialog
		this.dispose();
	}

	/**
	 * Handle window close request.
	 */
	final void onCloseRequested() {
		int flag = SettingsDialog3.getSystemFlag();
		int response = JOptionPane.NO_OPTION;
		if (dirty) {
			response = JOptionPane.showConfirmDialog(this, SwingMessages.lookupOrDefault(strings[184]), SwingMessages.lookupOrDefault(strings[100]),
					JOptionPane.YES_NO_CANCEL_OPTION);
		}
		switch (response) {
		case JOptionPane.YES_OPTION:
			break;

		case JOptionPane.NO_OPTION:
			closeDialog(false); // Close without saving
			return;

		case JOptionPane.CANCEL_OPTION:
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			if(flag==0)break;
			return;

		default:
			return;
		}
		// After the save-and-close, a non-zero flag returns here; with the flag at 0,
		// closeDialog(false) follows.
		closeDialog(true); // Save and close
		if(flag!=0)return;

		closeDialog(false);
	}

	/**
	 * Completely refreshes the look and feel, ensuring all components are updated.
	 */
	public void refreshLookAndFeel() {
		int mode = SettingsDialog3.getMode();
		try {
			ThemeManager.selectThemeByName(ThemeManager.themeNames[8]);
			ThemeManager.selectThemeByIndex(lastSelectedIndex);
			pendingPath = ThemeManager.getTheme();

			this.host.reset();
			this.host.refreshDataDir();
			this.host.rebuildUi();

			SwingUtilities.updateComponentTreeUI(host.getMainWindow());
			Window[] windows = Window.getWindows();
			// With the mode set, the first window is taken without the bounds check
			boolean skipCheck = mode != 0;
			for (int index = 0; skipCheck || index < windows.length; index++) {
				skipCheck = false;
				Window window = windows[index];
				if (window.isDisplayable()) {
					SwingUtilities.updateComponentTreeUI(window);
				}
			}
			pack();
			markChanged();
		} catch (Exception e) {
			Log.Logger2.debug(Log.stackTrace(e));
		}
	}

	/**
	 * Uses the lead selection index. getCellBounds returns null for -1 or an index out of range,
	 * and then nothing scrolls.
	 */
	public void scrollToSelection(JList<?> list) {
		int selectedIndex = list.getLeadSelectionIndex();

		Rectangle cellBounds = list.getCellBounds(selectedIndex, selectedIndex);
		if (cellBounds != null) {
			list.scrollRectToVisible(cellBounds);
		}
	}

	/**
	 * Called when settings have changed in an external component.
	 */
	@Override
	public void handle(DataHolder observable) {
		dirty = true;
		validateInputs();
	}

	/**
	 * Copies the title, the data-root label and every path and sync value from the settings into
	 * the fields. Path and sync fields are enabled unless the settings report them locked.
	 * Clearing updating here is what ends the window that loadSettings opened, and the closing
	 * validateInputs paints the status icons.
	 */
	private void populateFields() {
		setTitle(SwingMessages.lookupOrDefault(strings[91]));

		dataDirLabel.setText(SwingMessages.lookupOrDefault(strings[168]));
		ProjectInfo2 info = OpenProjects.current().projectInfo();
		dataDirField.setText(this.settings.getFilterPattern());
		storagePathField.setText(this.settings.describeStorage(info, false).toString());
		primaryPathField.setText(this.settings.getPrimaryPath(info));
		customPathBox.setSelected(this.settings.isCustomPath());
		secondaryPathField.setText(this.settings.getSecondaryPath(info).toString());
		secondaryPathField.setEnabled(!this.settings.isSecondaryPathLocked());
		sharingPathField.setText(this.settings.getSharingPath().toString());
		sharingPathField.setEnabled(!this.settings.isSharingPathLocked());
		sharingPathField.setToolTipText(sharingPathField.getText());
		syncCheckbox.setSelected(this.settings.isSyncEnabled());
		syncFolderField.setText(this.settings.getSyncFolder());
		syncFolderField.setEnabled(!this.settings.isSyncFolderLocked());
		bindingsPathField.setText(this.settings.getBindingsPath().toString());
		bindingsPathField.setEnabled(!this.settings.isBindingsPathLocked());
		bindingsPathField.setToolTipText(bindingsPathField.getText());

		updating = false;
		validateInputs();
	}
	/**
	 * Selects the current locale's language in the combo, or the fallback code at strings[123]
	 * when the language is empty. updating is held around the selection so markChanged does not
	 * mark it as an edit.
	 */
	private void initLanguage() {
		this.updating = true;

		String lang = SwingMessages.currentLocale().getLanguage();
		if(lang.equals(""))lang = strings[123];
		languageBox.selectByCode(lang);
		validateInputs();
		this.updating = false;
	}

	public void showAndFocus() {
		setVisible(true);
		this.toFront();
	}

	@Override
	public boolean handleKey(KeyEvent event) {
		return true;
	}

	/**
	 * Decodes the string table from its two encoded parts.
	 */
	private static String[] load() {
		String[] table = new String[190];
		int count = 0;
		String data = "";
		int length = "".length();
		int chunk = 25;
		int key = 69;
		int pos = -1;
		boolean secondPart = false;
		while (true) {
			pos++;
			table[count++] = decode(data.substring(pos, pos + chunk), key);
			if ((pos += chunk) < length) {
				chunk = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				return table;
			}
			data = "";
			length = "".length();
			chunk = 8;
			key = 113;
			pos = -1;
			secondPart = true;
		}
	}

	/**
	 * XORs each character with the key XORed with one of seven fixed masks, chosen by the
	 * character's index mod 7; for example, index 9 uses the mask for case 2. The result is
	 * interned, so equal entries share one String instance.
	 */
	private static String decode(String part, int key) {
		char[] chars = part.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 108;
					break;
				case 1:
					mask = 8;
					break;
				case 2:
					mask = 108;
					break;
				case 3:
					mask = 125;
					break;
				case 4:
					mask = 27;
					break;
				case 5:
					mask = 109;
					break;
				default:
					mask = 36;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Returns the same exception, so callers that throw it rethrow the original exception
	 * unchanged.
	 */
	private static Exception wrapError(Exception t) {
		return t;
	}


}
