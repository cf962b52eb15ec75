/*
 * Shows a titled folder path editor: a text field, a browse button and a status icon that turns
 * green, orange or red depending on whether the typed folder exists and can be written. Typing,
 * browsing and set_selectedPath all end in checkSharedFolderLoadoptions. That method calls the
 * static is_FolderExisting to colour the field and set the icon, recomputes m_selectedPath, then
 * sends a FolderPanelEvent to every registered FolderPanelListener. Listeners should read the
 * outcome through get_selectedPath, which is empty whenever the folder was not found.
 */
package components.pathPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.EventListenerList;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import system.MySurveyConfiguration;

import util.RvFileChooser;
import util.Rv_DefaultColors;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.logging.Rvlog;

public class FolderPanel extends JPanel {

	private static final long	serialVersionUID	= 1L;
	private JPanel				contentPanel;

	private MySurveyAppState		m_appState;
	private MySurveyConfiguration		m_MySurvey_Config;

	/**
	 * Stays false until the constructor has built every component, so checks run during
	 * construction do nothing.
	 */
	private boolean				frameisInitialized	= false;
	/**
	 * Re-entry guard: it is set while a check is running, so a listener that calls
	 * set_selectedPath from fieldsModified cannot start a nested check.
	 */
	private boolean				selfmodified		= false;
	private JTextField			textFieldFolder;
	private JButton				btnBrowse;
	private String				folderRoot;

	private JLabel				lblStatus;
	private boolean m_readOnlyFolders;
	/**
	 * Holds the typed folder plus m_subFolderToAdd when the folder exists, otherwise "".
	 */
	private String				m_selectedPath		= "";
	private String				m_subFolderToAdd	= "";
	private String				m_title	= "";
	private String				m_textfieldtooltip	= "";
	
	/**
	 * @return the selectedPath
	 */
	public String get_selectedPath() {
		return m_selectedPath;
	}
	
	/**
	 * @param selectedPath : set the selected path and display it
	 */
	public void set_selectedPath(String selectedPath) {
		// The stored value lasts only until the check below recomputes it from the text field, so
		// callers end up with text plus subfolder, or "".
		this.m_selectedPath = selectedPath;
		textFieldFolder.setText(m_selectedPath);
		checkSharedFolderLoadoptions();
	}

	private final EventListenerList	m_listeners			= new EventListenerList();
	private JLabel lblNewLabel;
	private JPopupMenu popupMenu_1;
	private JMenuItem mntmCopier;
	private JMenuItem mntmColler;
	private JMenuItem mntmCopierLeChemin;

	

	/**
	 * Add Folder Panel Listener
	 * 
	 * @param listener
	 */
	public void addListener(FolderPanelListener listener) {
		m_listeners.add(FolderPanelListener.class, listener);
	}

	/**
	 * Remove Folder Panel Listener
	 * 
	 * @param listener
	 */
	public void removeListener(FolderPanelListener listener) {
		m_listeners.remove(FolderPanelListener.class, listener);
	}

	/**
	 * @return array of listeners
	 */
	public FolderPanelListener[] getListeners() {
		return m_listeners.getListeners(FolderPanelListener.class);
	}


	
	/**
	 * @wbp.parser.constructor
	 */
	public FolderPanel(final JDialog parent, MySurveyAppState mySurveyappState, MySurveyConfiguration mySurveyConfig,
			final String title, String subFolderToAdd, String textfieldtooltip, boolean readOnlyFolders) {
		// Any failure while building the panel is logged and swallowed, which can leave the panel
		// partly built.
		try {
			contentPanel = new JPanel();
			this.m_MySurvey_Config = mySurveyConfig;
			this.m_appState = mySurveyappState;
			this.m_subFolderToAdd = subFolderToAdd;
			this.m_title= title;
			this.m_textfieldtooltip= textfieldtooltip;
			this.m_readOnlyFolders= readOnlyFolders;
			setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));
			setPreferredSize(new Dimension(425, 57));
			
			// An empty title means no titled border is drawn.
			if (!this.m_title.equals("")) {
				contentPanel.setBorder(new TitledBorder(null, m_title, TitledBorder.LEADING, TitledBorder.TOP, null,null));
			}
			
			popupMenu_1 = new JPopupMenu();
			addPopup(contentPanel, popupMenu_1);
			
			mntmCopierLeChemin = new JMenuItem("Copier le chemin");
			popupMenu_1.add(mntmCopierLeChemin);
			
			mntmCopier = new JMenuItem("Copier");
			popupMenu_1.add(mntmCopier);
			
			mntmColler = new JMenuItem("Coller");
			popupMenu_1.add(mntmColler);
			contentPanel.setLayout(new MigLayout("", "[][grow][]", "[][grow]"));
			
			add(contentPanel, "cell 0 0,grow");
			
			lblNewLabel = new JLabel("title");
			contentPanel.add(lblNewLabel, "cell 0 0");
			
			lblStatus = new JLabel("icon");
			contentPanel.add(lblStatus, "cell 0 1,grow");
			{
				textFieldFolder = new JTextField();
				contentPanel.add(textFieldFolder, "cell 1 1,grow");
				textFieldFolder.setColumns(10);
				// Each key release re-validates, so the colour and icon follow the text as the
				// user types.
				textFieldFolder.addKeyListener(new KeyAdapter() {
					@Override
					public void keyReleased(KeyEvent event) {
						checkSharedFolderLoadoptions();
					}
				});
				textFieldFolder.setToolTipText(m_textfieldtooltip);
				textFieldFolder.setFont(new Font("Tahoma", Font.PLAIN, 11));
				textFieldFolder.setColumns(10);
				{
					btnBrowse = new JButton();
					{
						btnBrowse.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png", 16));
						btnBrowse.setMaximumSize(new Dimension(30, 30));
						btnBrowse.setFocusPainted(false);
						
						contentPanel.add(btnBrowse, "cell 2 1,grow");
						// The chooser opens on the folder currently typed, resolved to an absolute
						// path, and accepts directories only.
						btnBrowse.addActionListener(action -> {
							m_appState.ignoreApplicationKeyEvents();
								File f = new File(textFieldFolder.getText());
								RvFileChooser chooser = new RvFileChooser();
								chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
								chooser.setCurrentDirectory(f.getAbsoluteFile());
								chooser.setSelectedFile(f.getAbsoluteFile());
								chooser.setDialogTitle(Translation.getString("SystemFolderPanel.ttc.4"));
								chooser.setApproveButtonText(Translation.getString("SystemFolderPanel.ttc.5"));
								File choice = null;
								int result = chooser.showOpenDialog(parent);
								parent.requestFocus();
								// Only an approved choice changes the field; cancel or error leave
								// the text as it was, but the check below still runs.
								switch (result) {
									case JFileChooser.APPROVE_OPTION:
										if (chooser.getSelectedFile() != null) {
											// fall back to the parent folder when the selection does not exist
											if (chooser.getSelectedFile().exists()) {
												choice = chooser.getSelectedFile();
											} else {
												File parentFile = new File(chooser.getSelectedFile().getParent());
												choice = parentFile;
											}
											textFieldFolder.setText(choice.getAbsolutePath());
										}
										break;
								}
								chooser.removeAll();
								checkSharedFolderLoadoptions();
						});
					}
				}
			}

			// Must be set before the final check, which is the first one allowed to run.
			frameisInitialized = true;
			RvUtilComponent.propagatePopupMenu(contentPanel, popupMenu_1);
			checkSharedFolderLoadoptions();
			
		} catch (Exception e) {
			Rvlog.logger.error(e);
		}
	}


	/**
	 * Checks the folder typed in the text field and updates its colour and status icon.
	 * 
	 * @param tf_folder
	 * @param statusIcon
	 * @param baserootTest
	 * @param newFolderInRoot
	 * @param readOnlyFolders
	 * @return true if the folder exists, false if it does not, null if it is not writable
	 */
	public static Boolean is_FolderExisting(JTextField tf_folder, JLabel statusIcon, String baserootTest, String newFolderInRoot, boolean readOnlyFolders) {
		
		// Stays null when the folder is not writable or an exception occurs before a result is
		// assigned.
		Boolean b= null;
		try {
			String testname = baserootTest;
			
			// With no base given, the field text is used, minus one trailing separator, so
			// "C:\data\" is tested as "C:\data".
			if (testname.equals("")) {
				testname=tf_folder.getText();
				if (testname.endsWith(File.separator)) testname=testname.substring(0, testname.lastIndexOf(File.separator));
			} else {
				File testfolder = new File(testname);
				
				// A missing base that ends with newFolderInRoot loses its last segment, so its
				// parent is tested. Because every name ends with "", a missing "/data/new" is
				// tested as "/data" when the suffix is empty.
				if (!testfolder.exists()){
					if (testname.endsWith(newFolderInRoot))
						testname=testname.substring(0, testname.lastIndexOf(File.separator));
				}
			}
			
			String iconpath="";
			String icontooltip="";
			
			
			File testfolder = new File(testname);
			statusIcon.setText("");
			
			// In read-only mode only existence counts, and writability is never tested.
			if (readOnlyFolders){
					testfolder = new File(tf_folder.getText());
					if (testfolder.exists()) {
						iconpath = "icons/dialogues/check_ok_small.png";
						icontooltip=Translation.getString("SystemFolderPanel.ttc.6");
						tf_folder.setForeground(Color.BLACK);
						b=true;
					} else {
						iconpath = "icons/dialogues/warning_small.png";
						icontooltip=Translation.getString("SystemFolderPanel.ttc.7");
						tf_folder.setForeground(Color.RED);
						b=false;
					}

			} else {
				// The writability test uses the trimmed name, but the existence test uses the raw
				// field text. A writable parent with a missing child gives orange and false,
				// meaning the folder can be created.
				if (testfolder.canWrite()){
					testfolder = new File(tf_folder.getText());
					if (testfolder.exists()) {
						iconpath = "icons/dialogues/check_ok_small.png";
						icontooltip=Translation.getString("SystemFolderPanel.ttc.8");
						tf_folder.setForeground(Color.BLACK);
						b=true;
					} else {
						iconpath = "icons/dialogues/plus_orange_small.png";
						icontooltip=Translation.getString("SystemFolderPanel.ttc.9");
						tf_folder.setForeground(Rv_DefaultColors.OrangeDark);
						b=false;
					}
				} else {
					// Not writable: red, and the return value stays null.
					iconpath = "icons/dialogues/warning_small.png";
					icontooltip=Translation.getString("SystemFolderPanel.ttc.10");
					tf_folder.setForeground(Color.RED);
				}
			}

			statusIcon.setIcon(RvIconHelper.setImageIcon("", iconpath, 16));
			statusIcon.setToolTipText(icontooltip);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return b;
	}

	/**
	 * Check if Folders exist
	 */
	private void checkSharedFolderLoadoptions() {
		try {
			if (m_MySurvey_Config != null)
				if (frameisInitialized && !selfmodified) {
					selfmodified = true;
					Boolean folderexist = false;
					folderRoot = textFieldFolder.getText();
					folderexist=is_FolderExisting(textFieldFolder, lblStatus, folderRoot,"",m_readOnlyFolders);
					// The null test is needed because a non-writable folder returns null, which
					// would fail on unboxing. For example "/data" with subfolder "/sub" yields
					// "/data/sub".
					if ((folderexist!=null) && folderexist)
						m_selectedPath = folderRoot + m_subFolderToAdd;
					else
						m_selectedPath = "";
					textFieldFolder.setToolTipText(textFieldFolder.getText());
					// The event is created on demand and shared, so nothing is allocated when no
					// listener is registered.
					FolderPanelEvent event = null;
					for (FolderPanelListener listener : getListeners()) {
						if (event == null)
							event = new FolderPanelEvent(this);
						listener.fieldsModified(event);
					}
					selfmodified = false;
				}
		} catch (Exception e) {
			Rvlog.logger.error("Error in checking folders (folderPanel): " + e.getMessage());
		}
		// Resets the guard also on the exception path, so a failed check does not block every
		// later one.
		selfmodified = false;
	}

	/**
	 * The menu is checked on both press and release because Swing platforms differ on which of the
	 * two reports isPopupTrigger.
	 */
	private static void addPopup(Component component, final JPopupMenu popup) {
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

}
