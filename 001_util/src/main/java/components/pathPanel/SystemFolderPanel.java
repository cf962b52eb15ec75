package components.pathPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EventListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import rv3D.NotNull;

import util.RvFileChooser;
import util.RvUtilFile;
import util.Rv_DefaultColors;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

/**
 * Panel to display and define a folder path with many options
 *  eg: Project path, Application Path, ... 
 */
public class SystemFolderPanel extends JPanel {
	private static final String GROW = "[grow]";

	private static final String INS_0 = "ins 0"; //$NON-NLS-1$

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	public static final int PATH_CHANGED = 2000;

	public enum PathType {
		/** Folder define by system**/
		SYSFIXED ,
		SYSDEFINED ,
		/** folder define by user*/
		APPLICATION,
		PROJECT ,
		CUSTOM;
	}

	private boolean showPathTypePanel = false;

	/** The parent component. */
	private Component parentFrame = null;

	/** The content panel. */
	private JPanel contentPanel;

	/** The frame is initialized. */
	private boolean frameIsInitialized = false;

	/** The selfmodified. */
	private boolean selfmodified = false;

	/** The panel for folder selection. */
	private JPanel panelFolderSelection;

	/** The panel for path type. */
	private JPanel panelPathType;

	/** The path of the application. */
	private File applicationPath = null;

	/** ThePath of the project. */
	private File projectPath = null;
	/** Radio Button for application folder. */
	private JRadioButton rdbtnApplicationFolder;

	/** Radio Button for project folder. */
	private JRadioButton rdbtnProjetFolder;

	/** Radio Button for custom/Chose. */
	private JRadioButton rdbtnCustomFolder;

	private JTextField textFieldFolder;

	private JButton btnBrowse;

	private final ButtonGroup buttonGroup = new ButtonGroup();

	/** The root folder defined by selection of rdbtns. */
	private String folderRoot;

	private JPanel panelPathSelection;

	private JLabel lblStatus;

	/** The folders are read only . */
	private boolean m_readOnlyFolders;

	/** The folder chosen can created if missing . */
	private boolean m_createfolderifmissing;

	/** The Constant s_iconPathOK. */
	private static String s_iconPathOK = "check_ok.png";

	/** The Constant s_iconPathNew. */
	private static String s_iconPathNew = "plus_orange.png";

	/** The Constant s_iconPathWarning. */
	private static String s_iconPathWarning = "warning.png";

	private boolean isPathAccepted ; 
	/**
	 * Check if the path define in the text field is an existing folder in a filesystem.
	 *
	 * @return true, if successful
	 */
	public boolean isSelectedPathExisting() {
		Path fname = get_selectedPath();
		// An empty selected path counts as not existing, even though an empty Path would resolve
		// to the working directory.
		if (RvUtil.isNullOrEmpty(fname)) { return false; }
		return Files.exists(get_selectedPath());
	}

	/**
	 * Checks if is selected path exists and is empty.
	 *
	 * @return true, if is selected path exists and is empty
	 */
	public boolean isSelectedPathEmpty() {
		Path fname = get_selectedPath();
		if (!RvUtil.isNullOrEmpty(fname)) {

			File file = fname.toFile();
			// A directory that cannot be listed makes list() return null, so this line can throw.
			if (file.isDirectory() && file.list().length == 0) { return true; }
		}
		return false;
	}

	
	public boolean isSelectedPathAccepted() {
		return isPathAccepted;
	}

	/** The Path which was modified . */
	private Path m_selectedPath = RvUtilFile.PATH_EMPTY;

	/** The default Folder which can be added or not to road path. */
	private String m_defaultsubFolder = "";

	private String m_title = "";

	/** The text field tooltip. */
	private String m_textfieldtooltip = "";

	private JLabel label;

	private String customeFolderPath = "";

	/** The complete application path with subFolder of application. */
	private String completeApplicationPath;

	/** The complete project path with the default folder. */
	private String completeProjectPath = "";

	/**
	 * If appplication path is selected, this curent project subfolder can be used to appy to
	 * application path.
	 */
	private boolean m_addProjectNametoApplicationPath = false;

	private JLabel lblNewLabel;

	/**
	 * @param enabled set the flag to add the current project Name to the application root folder if
	 *            chosen.
	 */
	public void set_addProjectNametoApplicationPath(boolean enabled) {
		this.m_addProjectNametoApplicationPath = enabled;
	}

	/**
	 * Sets the application and project folders; null values are ignored.
	 *
	 * @param applicationPathName the application folder
	 * @param projectPathName the project folder
	 */
	public void set_systemFolders(String applicationPathName , Path projectPathName) {
		if (applicationPathName != null) {
			this.applicationPath = new File(applicationPathName);
		}
		if (projectPathName != null) {
			this.projectPath = projectPathName.toFile();
		}
	}

	/**
	 * Gets the selected and <b><u>modified </b></u> folderName (selectedPathType).
	 *
	 * @return the folderName
	 */
	public Path get_selectedPath() {
		return m_selectedPath;
	}

	@Deprecated
	public void set_selectedPathAsString(String folderName) {
		// Unlike set_selectedPath, this accepts any string and parses it with Paths.get. An
		// invalid string throws before the field is updated.
		this.m_selectedPath = Paths.get(folderName);
		this.textFieldFolder.setText(folderName);
		check_SharedFolderLoadoptions();
	}

	public void set_selectedPath(@NotNull Path p) {
		m_selectedPath = p;
		this.textFieldFolder.setText(m_selectedPath.toString());
		check_SharedFolderLoadoptions();
	}

	public PathType get_selectedPathType() {

		// The type is derived by comparing the field text with the last computed full paths.
		// Editing the text so it matches one of them reports that type, whatever button is
		// selected.
		if (textFieldFolder.getText().equals(completeApplicationPath)) {
			return PathType.APPLICATION;
		} else if (textFieldFolder.getText().equals(completeProjectPath)) {
			return PathType.PROJECT;
		} else {
			return PathType.CUSTOM;

		}
	}

	/**
	 * Path in the textfield , maybe different of the accepted path.
	 *
	 * @return the displayed path
	 */
	private Path getDisplayedPath() {
		return Paths.get(this.textFieldFolder.getText());
	}

	/**
	 * @param pathType the path type to select
	 */
	public void set_selectedPathType(PathType pathType) {
		// SYSFIXED and SYSDEFINED select no button.
		if (pathType.equals(PathType.APPLICATION)) {
			rdbtnApplicationFolder.setSelected(true);
		} else if (pathType.equals(PathType.PROJECT)) {
			rdbtnProjetFolder.setSelected(true);
		} else if (pathType.equals(PathType.CUSTOM)) {
			rdbtnCustomFolder.setSelected(true);
		}
	}

	/**
	 * Adds the folder change listener. Use this to receive notification of changes to any of the
	 * fields (on the screen).
	 *
	 * @param listener the listener
	 */
	public void addFolderPanelListener(FolderPanelListener listener) {
		this.listenerList.add(FolderPanelListener.class, listener);
	}

	/**
	 * Removes the folder change listener.
	 *
	 * @param listener the listener
	 */
	public void removeFolderPanelListener(FolderPanelListener listener) {
		this.listenerList.remove(FolderPanelListener.class, listener);
	}
	

	/**
	 * Listener notified when the path is modified; it returns the path to use, possibly a
	 * different one.
	 */
	@FunctionalInterface
	public interface PathChangeListenerWithVeto extends EventListener {

		public Path pathModified(Path path);

	}
	/**
	 * Adds a path change listener which may replace the modified path.
	 *
	 * @param listener the listener
	 */
	public void addPathChangeListener(PathChangeListenerWithVeto listener) {
		this.listenerList.add(PathChangeListenerWithVeto.class, listener);
	}

	/**
	 * Removes the path change listener.
	 *
	 * @param listener the listener
	 */
	public void removePathChangeListener(PathChangeListenerWithVeto listener) {
		this.listenerList.remove(PathChangeListenerWithVeto.class, listener);
	}
	/**
	 * Gets the folder event listener from parent.
	 * @return the folder panel listeners
	 */
	public FolderPanelListener[] getFolderPanelListeners() {
		return listenerList.getListeners(FolderPanelListener.class);
	}

	/**
	 * To force a result on the foldertest.
	 *
	 * @param success the success
	 * @param title the title
	 * @param tooltip the tooltip
	 */
	public void set_ForcedResult(boolean success, String title, String tooltip) {
		// This is posted to the event thread, so the icon and border change after the call
		// returns. The border is cast to TitledBorder, so any other border type throws, and that
		// exception is only logged.
		EventQueue.invokeLater(() -> {
			try {
				String iconpath = success ? s_iconPathOK : s_iconPathWarning;
				this.lblStatus.setIcon(new ImageIcon(Rv_Resourceloader.getResource(iconpath)));
				this.lblStatus.setToolTipText(tooltip);
				TitledBorder border = (TitledBorder) this.contentPanel.getBorder();
				if (border != null) {
					Color color = success ? Color.GREEN.darker() : Color.RED;
					border.setTitle(title);
					border.setTitleColor(color);
				}
				this.contentPanel.validate();
				this.contentPanel.updateUI();

			} catch (Exception e) {
				Rvlog.logger.error(e);
			}
		});

	}

	/**
	 * Text field has changed and now must checked
	 *
	 * @param e the change event
	 */
	private void onTextChange(ChangeEvent e) {

		// if modified internaly , the path was processed and selected.
		Path pathAfter = this.isPathAccepted && this.m_selectedPath.toString().equals(this.textFieldFolder.getText())
				? this.m_selectedPath : getDisplayedPath();
		Path filtered = onPathModified(pathAfter);

		// If any veto listener returns a different path, that path is pushed back into the field.
		// This runs the check again through set_selectedPath.
		if (!filtered.equals(pathAfter)) {
			// the path was modified by listeners
			set_selectedPath(filtered);

		}
	}

	public SystemFolderPanel(Component parent, String applicationPathName, String projectPathName,
			String title, String defaultsubFolder, String textfieldtooltip,
			boolean useApplicationFolder, boolean readOnlyFolders, boolean  createfolderifmissing) {

		try {

			this.contentPanel = new JPanel();

			if (applicationPathName != null) {
				this.applicationPath = new File(applicationPathName);
			}
			if (projectPathName != null) {
				this.projectPath = new File(projectPathName);
			}
			this.parentFrame = parent;
			this.m_defaultsubFolder = defaultsubFolder;
			this.m_title = title;

			this.m_textfieldtooltip = textfieldtooltip;

			this.m_readOnlyFolders = readOnlyFolders;
			this.m_createfolderifmissing = createfolderifmissing;

			setLayout(new MigLayout(INS_0, GROW, "[]"));
			setPreferredSize(new Dimension(425, 58));
			// The border is created only when a title is given. Without one titledBorder stays
			// null until set_title creates it.
			if (!m_title.equals("")) {
				set_title(m_title);
			}
			this.contentPanel.setLayout(new MigLayout(INS_0, GROW, "[]"));

			add(this.contentPanel, "growx,aligny top");

			this.panelFolderSelection = new JPanel();
			this.contentPanel.add(this.panelFolderSelection,
					"hidemode 3,cell 0 0,growx,aligny top");
			this.panelFolderSelection.setLayout(new MigLayout(INS_0, GROW, "[::20px][grow]"));

			this.panelPathType = new JPanel();
			this.panelPathType.setBorder(null);
			this.panelFolderSelection.add(this.panelPathType,
					"hidemode 3,cell 0 0,growx,aligny bottom");

			this.panelPathType.setLayout(
					new MigLayout(INS_0, "[100px:n][80px:80px:80px,left][100px:n,left][186.00px,grow,left]", "[]"));

			label = new JLabel("");
			this.panelPathType.add(label, "flowx,cell 0 0");

			rdbtnCustomFolder = new JRadioButton(Translation.getString("SystemFolderPanel.ttc.0")); //$NON-NLS-1$
			// Selecting the custom button and then the project button leaves the project button
			// selected by default, because they share one ButtonGroup.
			rdbtnCustomFolder.setSelected(true);
			buttonGroup.add(rdbtnCustomFolder);
			rdbtnCustomFolder.addActionListener(e -> {
				if (!customeFolderPath.equals("")) {
					textFieldFolder.setText(customeFolderPath);
				}
				check_SharedFolderLoadoptions();
			});

			rdbtnCustomFolder.setEnabled(false);


			rdbtnApplicationFolder = new JRadioButton(Translation.getString("SystemFolderPanel.ttc.1")); //$NON-NLS-1$
			buttonGroup.add(rdbtnApplicationFolder);
			rdbtnApplicationFolder.addActionListener(e -> check_SharedFolderLoadoptions());

			this.rdbtnApplicationFolder.setVisible(useApplicationFolder);

			rdbtnProjetFolder = new JRadioButton(Translation.getString("SystemFolderPanel.ttc.2")); //$NON-NLS-1$
			// This also clears the custom selection made just above, since the group allows only
			// one selection.
			rdbtnProjetFolder.setSelected(true);
			buttonGroup.add(rdbtnProjetFolder);
			rdbtnProjetFolder.addActionListener(e -> {

				check_SharedFolderLoadoptions();

			});

			this.panelPathType.add(rdbtnProjetFolder, "cell 1 0,alignx left,growy");

			this.panelPathType.add(rdbtnApplicationFolder, "cell 2 0,alignx left,growy");

			rdbtnCustomFolder.setAlignmentX(Component.CENTER_ALIGNMENT);
			this.panelPathType.add(rdbtnCustomFolder, "cell 3 0,alignx left,growy");

			 lblNewLabel = new JLabel(Translation.getString("SystemFolderPanel.ttc.3")); //$NON-NLS-1$
			this.panelPathType.add(lblNewLabel, "cell 0 0,grow");

			this.panelPathType.setVisible(this.showPathTypePanel);

			this.panelPathSelection = new JPanel();
			this.panelFolderSelection.add(this.panelPathSelection, "hidemode 3,cell 0 1,grow");
			this.panelPathSelection.setLayout(new MigLayout(INS_0, "[][grow][]", "[]"));

			this.lblStatus = new JLabel("icon");
			this.panelPathSelection.add(this.lblStatus, "cell 0 0,grow");

			this.textFieldFolder = new JTextField();
			panelPathSelection.add(this.textFieldFolder, "cell 1 0,grow");
			this.textFieldFolder.setColumns(10);


			RvUtilComponent.addChangeListener(textFieldFolder,this::onTextChange );

			this.textFieldFolder.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent event) {
					// Any key typed in the field switches to custom mode. Without this, the next
					// check would overwrite the typed text with the application or project path.
					if (!rdbtnCustomFolder.isSelected()) {
						rdbtnCustomFolder.setSelected(true);
					}
					check_SharedFolderLoadoptions();
				}

			});
			this.textFieldFolder.setToolTipText(m_textfieldtooltip);
			this.textFieldFolder.setFont(new Font("Tahoma", Font.PLAIN, 11));
			this.textFieldFolder.setColumns(10);

			this.btnBrowse = new JButton();
			this.btnBrowse.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png", 24));
			this.btnBrowse.setMaximumSize(new Dimension(30, 30));
			this.btnBrowse.setFocusPainted(false);

			this.panelPathSelection.add(btnBrowse, "cell 2 0,grow");

			this.btnBrowse.addActionListener(e -> {

				File f = new File(this.textFieldFolder.getText());
				RvFileChooser chooser = new RvFileChooser();
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				chooser.setCurrentDirectory(f.getAbsoluteFile());
				chooser.setSelectedFile(f.getAbsoluteFile());
				chooser.setDialogTitle(Translation.getString("SystemFolderPanel.ttc.4"));
				chooser.setApproveButtonText(Translation.getString("SystemFolderPanel.ttc.5"));

				File choice = null;
				int result = chooser.showOpenDialog(parent);
				if (parent != null) {
					parent.requestFocus();
				}
				switch (result) {
					case JFileChooser.APPROVE_OPTION:

						if (chooser.getSelectedFile() != null) {
							if ((chooser.getSelectedFile()).exists()) {

								choice = chooser.getSelectedFile();
							} else {
								// A chosen file that does not exist is replaced by its parent
								// folder. For example, "/a/new" becomes "/a".
								File parentFile = new File(chooser.getSelectedFile().getParent());
								choice = parentFile;
							}
							textFieldFolder.setText(choice.getAbsolutePath());
							customeFolderPath = this.textFieldFolder.getText();


						}
						break;
				}

				chooser.removeAll();
				chooser = null;

				// Browsing always ends in custom mode, even when the dialog was cancelled. The
				// check then runs on the field text.
				if (!rdbtnCustomFolder.isSelected()) {
					rdbtnCustomFolder.setSelected(true);
				}
				check_SharedFolderLoadoptions();
			});

			// This must be set before the first check, because check_SharedFolderLoadoptions does
			// nothing until it is true.
			this.frameIsInitialized = true;

			check_SharedFolderLoadoptions();
		} catch (Exception e) {
			Rvlog.logger.error(e);
		}
	}

	/**
	 * Checks if is folder exists.
	 *
	 * @param tf_folder the tf folder
	 * @param statusIcon the status icon
	 * @param baserootTest the baseroot test
	 * @param newFolderInRoot the new folder in root
	 * @param readOnlyFolders the read only folders
	 * @param createfolderifmissing the folder can be created if missing
	 * @return true if the folder exists, false if not, null if the folder is invalid
	 */
	public static Boolean isFolderExists(JTextField tf_folder, JLabel statusIcon,
			String baserootTest, String newFolderInRoot, boolean readOnlyFolders,
			boolean createfolderifmissing) {

		// Null is returned when an exception occurs or when the writable check fails on the
		// parent. True and false are set only in the branches below.
		Boolean result = null; // unchecked;
		try {
			String testname = baserootTest;

			if (testname.equals("")) {
				// si racine vide on prend textfield folder
				testname = tf_folder.getText();
				// A single trailing separator is trimmed so that a typed "dir/" tests the same
				// folder as "dir".
				if (testname.endsWith(File.separator)) {
					testname = testname.substring(0, testname.lastIndexOf(File.separator));
				}
			} else {
				// fichier non trouvé ,on va tester le dossier parent à cause de sousdossier
				// pas encore créé spécifié dans newFolderInRoot
				File testfolder = new File(testname);
				// When the target does not exist and a subfolder is given, the last path element
				// is dropped. This tests the parent instead, because the subfolder may simply not
				// have been created yet.
				if (!testfolder.exists() && (newFolderInRoot != null) && ((!(newFolderInRoot.equals("")))
						|| (!testname.endsWith(newFolderInRoot)))) {
					// si le fichier cible n'existe pas on va tester
					// le dossier parent
					testname = testname.substring(0, testname.lastIndexOf(File.separator));
				}

			}
			File testfolder = new File(testname);

			String iconpath = ""; // icone du form file
			String icontooltip = "";
			statusIcon.setText("");

			// In read-only mode the typed text itself is tested, not the root computed above.
			if (readOnlyFolders) {
				// EN LECTURE SEULE : le folder doit exister
				testfolder = new File(tf_folder.getText());
				if ((testfolder).exists()) {
					iconpath = s_iconPathOK;
					icontooltip = Translation.getString("SystemFolderPanel.ttc.6");
					tf_folder.setForeground(statusIcon.getForeground());
					result = true;
				} else {
					iconpath = s_iconPathWarning;
					icontooltip = Translation.getString("SystemFolderPanel.ttc.7");
					tf_folder.setForeground(Color.RED);
					result = false;
				}
			} else {
				// EN ECRITURE POSSIBLE
				if (!(testfolder.toString().equals("")) && (testfolder.getParent() != null)
						&& (new File(testfolder.getParent()).canWrite())) {
					testfolder = new File(tf_folder.getText());

					if ((testfolder).exists()) {

						iconpath = s_iconPathOK;
						icontooltip = Translation.getString("SystemFolderPanel.ttc.8");
						tf_folder.setForeground(Color.BLACK);

						result = true;
					} else {
						iconpath = s_iconPathNew;

						icontooltip = Translation.getString("SystemFolderPanel.ttc.9");
						tf_folder.setForeground(Rv_DefaultColors.OrangeDark);

						result = false;
					}
				} else {
					// texte vide ou dossier parent non accessible en écriture
					iconpath = s_iconPathWarning;
					icontooltip = Translation.getString("SystemFolderPanel.ttc.10");
					tf_folder.setForeground(Color.RED);
				}

			}

			statusIcon.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", iconpath, 14));
			statusIcon.setToolTipText(icontooltip);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return result;
	}

	
	
	/**
	 * Check shared folder loadoptions.
	 */
	private void check_SharedFolderLoadoptions() {
		try {

			// The selfmodified guard stops re-entry. setText below fires the text change listener,
			// and the radio button handlers call back into this method. Nothing runs until the
			// constructor has built every component.
			if ((this.frameIsInitialized) && (!this.selfmodified)) {
				this.selfmodified = true;
				this.isPathAccepted = false;
				Boolean userfolderexist = false;

				this.rdbtnApplicationFolder.setEnabled(true);
				this.rdbtnProjetFolder.setEnabled(true);
				this.rdbtnCustomFolder.setEnabled(true);

				String newFolderInRoot = ""; // sous-dossier ajouté à la racine

				String applicationFolderName = "";
				if (m_addProjectNametoApplicationPath) {
					applicationFolderName = m_defaultsubFolder + File.separator + projectPath.getName();

				} else {
					// With the flag set, the project folder name is appended to the subfolder. For
					// example, subfolder "/data" and project "P1" give "/data/P1". A null
					// projectPath makes this throw, and the catch below only logs it.
					applicationFolderName = m_defaultsubFolder;
				}
				if (this.rdbtnApplicationFolder.isSelected()) {
					this.folderRoot = applicationPath.getAbsolutePath(); // application path doit être absolu
					newFolderInRoot = applicationFolderName;
					// Root and subfolder are joined by plain concatenation, so the subfolder must
					// begin with a separator for the result to be a valid child path.
					// get_selectedPathType compares the text field against this exact string.
					this.completeApplicationPath = this.folderRoot + newFolderInRoot;
					this.textFieldFolder.setText(completeApplicationPath);

				}

				if (rdbtnProjetFolder.isSelected()) {
					this.folderRoot = projectPath.getAbsolutePath();
					newFolderInRoot = m_defaultsubFolder;

					this.completeProjectPath = this.folderRoot + newFolderInRoot;
					textFieldFolder.setText(completeProjectPath);

				}
				if (rdbtnCustomFolder.isSelected()) {
					// chemin libre
					this.customeFolderPath = this.textFieldFolder.getText();
					folderRoot = this.textFieldFolder.getText();
					// si le texte affiché commence par le chemin d'application,
					// la racine devient le dossier application
					if ((applicationPath != null)
							&& (folderRoot.toLowerCase().startsWith(applicationPath.getAbsolutePath().toLowerCase()))) {
						newFolderInRoot = folderRoot.substring(applicationPath.getAbsolutePath().length()); // on
						// enlève
						// l'absolu
						folderRoot = applicationPath.getAbsolutePath(); // rootbase = dossier application
					} else {
						// sinon le chemin affiché est pris tel quel comme racine
						newFolderInRoot = "";
					}
				}

				userfolderexist = isFolderExists(textFieldFolder,lblStatus, folderRoot, newFolderInRoot,this.m_readOnlyFolders,this.m_createfolderifmissing );

				// si en lecture seule , seul les repertoire cible existant sont autorisé.
				if (this.m_readOnlyFolders) {
					// In read-only mode only an existing target is accepted. Both false and null
					// (invalid folder) clear the selected path. A null result unboxes here and
					// throws, and the catch only logs it.
					if (!userfolderexist) {
						this.m_selectedPath = RvUtilFile.PATH_EMPTY;
						isPathAccepted = false ; 
					} else {
						this.m_selectedPath = Paths.get(folderRoot,newFolderInRoot);
						isPathAccepted = true; 
					}
				} else {
					// edition normale possible , modif du dossier
					// mais uniquement sur un dossier conforme (parent accessible)
					if (userfolderexist == null) {
						this.m_selectedPath = RvUtilFile.PATH_EMPTY;
						isPathAccepted = false; 
					} else {
						this.m_selectedPath = Paths.get(folderRoot,newFolderInRoot);
						isPathAccepted = true; 
					}
				}

				textFieldFolder.setToolTipText(textFieldFolder.getText());

				FolderPanelEvent event = null;

				// Notify every listener that we have a change
				for (FolderPanelListener listener : getFolderPanelListeners()) {
					// Lazily create the event:
					if (event == null) {
						event = new FolderPanelEvent(this);
					}
					listener.fieldsModified(event);
				}

				this.selfmodified = false;
			}

		} catch (Exception e) {
			Rvlog.logger.error("Error in checking folders (folderPanel): " + e.getMessage());
		}
		// This is reset again outside the try. Otherwise an exception part way through would leave
		// selfmodified true, and every later check would be skipped for good.
		this.selfmodified = false;

	}




	/**
	 * Fire a path modified.
	 *
	 * @param path the path
	 * @return the path 
	 */
	private Path onPathModified(Path path) {

		
		// Listeners are chained: each receives the path returned by the one before it. The last
		// returned value wins.
		for (PathChangeListenerWithVeto listener : listenerList.getListeners(PathChangeListenerWithVeto.class)) {
			
			path = listener.pathModified(path);	// Notify every listener that we have a change
		}
		return path;
	}

	public String get_title() {
		return m_title;
	}

	/**
	 * @param m_title the new title
	 */
	public void set_title(String m_title) {
		this.m_title = m_title;
		if (this.titledBorder == null) {
			this.titledBorder = new TitledBorder(null, m_title, TitledBorder.LEADING,
					TitledBorder.TOP, null, null);
			this.contentPanel.setBorder(this.titledBorder);
		}
		this.titledBorder.setTitle(m_title);
	}

	/**
	 * Gets the default subfolder, can be added to roat path or not .
	 *
	 * @return the default subfolder
	 */
	public String getdefaultsubFolder() {
		return m_defaultsubFolder;
	}

	/**
	 * Sets the default subfolder, can be added to root path or not.
	 *
	 * @param m_defaultsubFolder the new default subfolder
	 */
	public void setdefaultsubFolder(String m_defaultsubFolder) {
		this.m_defaultsubFolder = m_defaultsubFolder;
	}
	public TitledBorder titledBorder;
}
