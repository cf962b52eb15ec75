/*
 * A modal settings dialog that loads the application configuration into five tabs, lets the user
 * edit it, validates folder fields as they change and writes everything back on save. The
 * constructor builds the tabs in ConfigTabs order, then fills them through updateUIFields,
 * setfieldsContent and updatefieldsLanguage while the m_isChangeInitiator guard keeps listeners
 * from flagging those loads as user edits. Every edit sets m_someOptionshaveChanged, and either
 * checkUpdateOptions or acknowledgeSomethingChanged then decides whether the save button is
 * enabled. Saving runs applyFieldsToConfiguration, which creates folders, pushes field values into
 * MySurveyConfiguration and the app state, and stops the close if anything fails. Cancelling,
 * Escape or the window close box go through discardAndCloseDialog, which asks for confirmation
 * when there are pending changes.
 */
package preferences;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;

import components.LanguageSelector;
import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;
import components.pathPanel.SystemFolderPanel;

import io.project.IRvProject;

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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Position;

import main.MySurveyAppState;
import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import properties.RvConstraints;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.FolderWatcher;

import system.MySurveyConfiguration;

import util.IFileChooser;
import util.MySurvey_Tooltip;
import util.RvFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.components.TitleBorderComponent;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.units.RvUnitConfigPanel;
import util.units.RvUtilUnits;

import view.gen.IEventConsumer;

/**
 * La dialogue d'affichage et de modification de la configuration du programme
 * 
 * La classe affiche l'ensemble des informations de paramétrage de l'application ainsi que
 * des chemins par défaut
 * 
 */
public class Configuration_Dialog extends JDialog implements FolderPanelListener,IEventConsumer.KeyboardOnly{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Tabs
	 */
	public enum ConfigTabs {
		
			/**
			 * The declaration order is the tab order: the constructor adds the tabs in this same
			 * sequence, so ordinal() doubles as the tab index used by getindex, getTab and
			 * checkSelectedTab.
			 */
			GENERAL(new RvTranslation("Configuration_Dialog.ttc.tabtitle_general"), "save.png"),
			SHARING(new RvTranslation("Configuration_Dialog.ttc.tabtitle_Shares"), "share.png"),	
			BINDINGS(new RvTranslation("Configuration_Dialog.ttc.tabtitleBinding"), "bindings.png"),
			INTERFACE(new RvTranslation("Configuration_Dialog.ttc.tabtitle_userInterface"),"pen.png"),			
			SYSTEM(new RvTranslation("Configuration_Dialog.ttc.tabtitle_system"),"globe.png");			
			
			/**
			 * These defaults are overwritten by the constructor for every constant, so they only
			 * matter if a constant is added without going through it.
			 */
			private RvTranslation title = RvTranslation.EMPTY;
			private String iconName = "";
			private JPanel panel = null;
			
			private ConfigTabs (RvTranslation title, String iconName){
				this.title=title;
				this.iconName=iconName;
				this.panel = new JPanel();				
			}
			
			//get the position of the tab in the tabbed panel
			public int getindex(){return ordinal();}
			//get the icon name of the tab
			public String geticonName(){return iconName;}
			//get the icon of the tab
			public ImageIcon geticon(){
				// Always loads the unselected variant from the "nb/" folder at 24 px;
				// checkSelectedTab swaps the selected tab's icon for the "sel/" variant.
				return RvIconHelper.setImageIcon("icons/dialogues/nb/", geticonName(),24);
			}
			//get the label of the tab
			public String toString(){return title.toString();}
			//get the panel of the tab
			public JPanel getPanel(){return panel;}
			//get HTML title
			public String getHTMLTitle(){
				// Wraps the translated title in an HTML body so the tab label gets the listed
				// margins; the title goes in through RvTranslation.toString.
				return "<html><body leftmargin=5 topmargin=0 marginwidth=5 marginheight=5>" + title + "</body></html>";
			}
			
			/**
			 * Returns null rather than throwing for an index outside the constant range, e.g.
			 * getTab(-1) or getTab(5) with five constants, which lets checkSelectedTab skip tabs
			 * that have no constant.
			 */
			public static ConfigTabs getTab(int index){
				if (index>=0 && index<ConfigTabs.values().length)
					return ConfigTabs.values()[index];
				else
					return null;
			}
			
		}
	
	/**
	 * Registered in the constructor for the Escape key, so pressing Escape takes the same
	 * confirm-then-close path as the Cancel button and the window close box.
	 */
	ActionListener escapeKeyActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			discardAndCloseDialog();
		}
	};
	
	
	/**
	 * Required non-null by the constructor; used for the main frame cursor, toolbars, icon size,
	 * app state and key-event consumer registration.
	 */
	@NotNull
	private final MySurvey_Core m_core;
	/**
	 * L'interface avec les informations de configuration de l'application et son état
	 */
	@NotNull
	private final MySurveyConfiguration m_MySurvey_Config;
	
	/**
	 * Stays false until the constructor has filled every field; checkUpdateOptions does nothing
	 * and the language listener returns early while it is false, so the initial loading never
	 * counts as an edit.
	 */
	private boolean m_frameisInitialized = false;
	
	/**
	 * While true, listeners and acknowledgeSomethingChanged ignore changes, so programmatic
	 * updates made by updateUIFields, updatefieldsLanguage and checkUpdateOptions do not mark the
	 * configuration as modified or re-enter validation.
	 */
	@Deprecated
	private boolean m_isChangeInitiator = false;
	
	private boolean m_shareFolderIsModified = false; //Indicates that the share folder path was modified : avoid exist check when changing other fields
	private boolean m_subscriptionFolderIsModified = false; //Indicates that the Subscription folder path was modified : avoid exist check when changing other fields
	private boolean m_exportFolderIsModified = false; //Indicates that the Export folder path was modified : avoid exist check when changing other fields
	
	/*
		BUTTONS 
	*/
	
	private JButton m_saveButton;
	
	/*
	 * Fields bindings
	 */
	//permet de détecter les changements de l'utilisateur
	private boolean m_someOptionshaveChanged = false; 
	
	//List of the LookAndFeel available 
	protected JList<?> m_lafList = null; 
	// Index in LookAndFeel List of the LookAndFeel selected
	protected int m_selectedLaf = 0;
	// Listener between the list and the LookAndFeel change
	protected ListSelectionListener m_lafListener = null;
	
	@NotNull
	private final JTabbedPane m_tabbedPane;

	//general tab widgets
	private JTextField m_tfUserName;
	private JTextField m_tfProjectPath;	
	private JTextField m_textField_USERDATA;
	private JTextField m_tfUSERDATA_DOCUMENTS;
	private JCheckBox m_chckbxCopierLesDocuments;
	private JButton m_btnCopyDocuments;
	private JButton m_btnBrowseUSERDATADOCUMENTS;
	private JTextField m_tfEXPORTDATA;
	private JLabel m_lblProjectName;
	private JPanel m_pnlUserFolders;
	private LanguageSelector languageCombobox;
	/**
	 * Language stored in the configuration; loaded only once, when still empty, and refreshed from
	 * the configuration after a successful apply.
	 */
	private String m_currentLanguage = "";
	/**
	 * Language picked in the combo box; closeDialog writes it to the configuration on save only
	 * when it differs from m_currentLanguage.
	 */
	public String m_newCurrentLanguage = "";
	
	//share
	private JCheckBox m_chckbxCopyLinks_inSharedFolder;
	private JLabel m_lblPartagerEnTant;
	private JTextField m_textField_ShareAs;
	private JCheckBox m_cbUseTrashBin;
	private JCheckBox m_cbEmptyTrashBinOnExit;
    
    
    protected MySurvey_Core core() { return m_core; }
	
	/**
	 * Static, so the last selected tab is remembered across dialog instances and reopened by the
	 * constructor's selectTab call.
	 */
	private static int s_iSelectedTab = 0;
	
	//interface
	private JCheckBox m_cbApplyProjects;
	private JCheckBox m_cbAutoFocus;
	
	private JLabel m_lblNomDutilisateur;
	private JTextField m_textField_ShareFolder;
	private JLabel m_lbicon_sharefolder;
	private JLabel m_label_sharefolder;
	private JTextField m_textField_SubscriptionFolder;
	private JLabel m_lbicon_Subscriptionfolder;
	private JLabel m_label_Subscriptionfolder;
	
	//TAB panels
	@NotNull
	private final JPanel m_panelMain;
	
	//interface widgets
	private JPanel m_pnlInterfaceDesign;
	private SystemFolderPanel m_spatialIndexFolderPanel;
	/**
	 * Stays null until setLookAndFeel runs; closeDialog stores the look and feel name in the
	 * configuration only when this is non-null.
	 */
	private String m_newCurrentLAF = null;
	
	//widgets for collaborative mode
	@Nullable
	private FolderWatcher m_collabSystem;
	private JTextField m_userRole;
	private JLabel m_lblIconSize;
	private JRadioButton m_rdbtnPetit;
	private JRadioButton rdbtnMoyen;
	private JRadioButton m_rdbtnGrand;
	/**
	 * Apply callbacks run in order by applyAll before any folder field is applied; in this class
	 * only the bindings panel registers one.
	 */
	@NotNull
	private List<Callable<Boolean>> m_applyAll = new ArrayList<>();
	/**
	 * Subscription folder read at construction time; closeDialog stops watching it once watching
	 * the newly saved subscription folder has succeeded.
	 */
	@NotNull
	private final Path m_folderSharingOrig;
	private JLabel m_lblBehaviorGrpBrowser;
	private JLabel m_lblIconUserDocuments;
	private JLabel m_lblIconUserExport;
	private JPanel m_pnlGroupBrowserBehavior;
	
	
	/**
	 * @param lafNameParam the name of the look and feel to select in the list
	 */
	public void setCurrentLAF(String lafNameParam){
		// JList.getNextMatch does a case-insensitive prefix search from index 0, so "Met" would
		// select the first entry starting with those letters; exceptions are only logged.
		try{
		    int selectedIndex = m_lafList.getNextMatch(lafNameParam, 0, Position.Bias.Forward);
		    if (selectedIndex != -1) {
		      m_lafList.setSelectedIndex(selectedIndex);
		    }
		    else {
		    	// With no match the selection is cleared; the look and feel listener reacts to the
		    	// empty selection by reselecting m_selectedLaf, so the list falls back to the last
		    	// applied entry.
		    	m_lafList.clearSelection();
		    }
		} catch (Exception e) {
			Rvlog.logger.error(e);
		}
	}

	/**
	 * Appelée à la modification interactive des champs pour vérifier la cohérence des informations
	 * et désactiver le bouton de confirmation
	 * Check les Edit box concernées
	 * Successful when  mySurveyUserName not empty 
	 * 
	 */
	public void checkUpdateOptions(){
		// All three flags start in their pessimistic or neutral state: allfieldsOK stays true
		// unless a modified folder check fails, while project and user must be proven present.
		boolean allfieldsOK = true;
		boolean projectpathOK =false;
		boolean userOK = false;
		
		// Before initialization the method is a no-op; afterwards it shows a wait cursor on both
		// the dialog and the main frame, because the folder checks touch the file system, and
		// restores the default cursor at the end.
		if (m_frameisInitialized) {
			setCursor ( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			m_core.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Rvlog.EclipseLog("Set to WAIT CURSOR ");
			// The guard keeps this validation from running again while it is already in progress;
			// when it is already set, only the save button logic below runs, with allfieldsOK
			// still true.
			if (!m_isChangeInitiator) {
				m_isChangeInitiator = true;	
				if (m_tfProjectPath.getText().trim() != "") {
					// The project comes from the project manager, not from the path field; a null
					// main project marks the project name and path in red and leaves projectpathOK
					// false.
					MySurveyProject project  = RvProjectManager.getCurrent().getMainProject(MySurveyProject.class);
					JLabel lb_icon_ProjectPath = new JLabel() ;
					JLabel lb_icon_ProjectInfos = new JLabel();							
			
					if (project!=null){
						projectpathOK = true;
						lb_icon_ProjectPath.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png",14));
						lb_icon_ProjectPath.setToolTipText(Translation.getString("Configuration_Dialog.ttc.tooltipProjectFoundText"));		
						m_lblProjectName.setText(project.getProjectOwner() + " - " + project.getName());					
						m_lblProjectName.setToolTipText(null);
						m_tfProjectPath.setToolTipText(null);
						lb_icon_ProjectInfos.setVisible(true);
						lb_icon_ProjectInfos.setToolTipText(MySurvey_Tooltip.get_HtmlProjectTooltip(project));
					}
					else {
						lb_icon_ProjectPath.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "warning.png",14));
						lb_icon_ProjectPath.setToolTipText(Translation.getString("Configuration_Dialog.ttc.tooltip_NoProjectFoundText"));										
						m_lblProjectName.setForeground(Color.RED);
						m_lblProjectName.setToolTipText(Translation.getString("Configuration_Dialog.ttc.tooltip_NoProjectFoundText"));
						m_tfProjectPath.setForeground(Color.RED);
						m_tfProjectPath.setToolTipText(Translation.getString("Configuration_Dialog.ttc.tooltip_NoProjectFoundText"));
						lb_icon_ProjectInfos.setVisible(false);
					}			
				}		
				// The user name must be non-blank after trimming; together with a found project it
				// gates all user folder checks below.
				userOK = (!m_tfUserName.getText().trim().equals(""));	
				
				//vérifications des chemins	
				Boolean userfolderexist = false;
				JLabel lblIconUserDocuments = m_lblIconUserDocuments;
				JLabel lblIconUserExport = m_lblIconUserExport;
				
				// Without both a user and a project, the documents and export checks are skipped
				// entirely and their widgets keep their previous state.
				if(userOK && projectpathOK){	
					//Comptage OPTIMISER LA VERIFICATION POUR EVITER QUE CELA BLOQUE LE PROCESSUS (I.E. QUAND DOSSIER DIRECTEMENT HORS ACCES)
					if (m_chckbxCopierLesDocuments.isSelected() )  {
						m_btnCopyDocuments.setEnabled(true);
						m_tfUSERDATA_DOCUMENTS.setEnabled(true);
						m_btnBrowseUSERDATADOCUMENTS.setEnabled(true);
						lblIconUserDocuments.setVisible(true);
						// A null result from isFolderExists is treated as a failed check; here it
						// blocks saving whenever document copying is on, whether or not the field
						// was edited.
						userfolderexist = SystemFolderPanel.isFolderExists(m_tfUSERDATA_DOCUMENTS, lblIconUserDocuments,"","",false,false);
						if (userfolderexist == null) {
							allfieldsOK = false;
						}											
					}
					else {
						lblIconUserDocuments.setVisible(false);
						m_btnCopyDocuments.setEnabled(false);
						m_tfUSERDATA_DOCUMENTS.setEnabled(false);
						m_btnBrowseUSERDATADOCUMENTS.setEnabled(false);
					}
					//Export: user could perform export, no yet in his directories collection
					lblIconUserExport.setVisible(true);				
					// Unlike the documents folder, a failed export check blocks saving only once
					// the user has edited the export field, so an untouched stored path that no
					// longer exists does not lock the save button.
					userfolderexist = SystemFolderPanel.isFolderExists(m_tfEXPORTDATA, lblIconUserExport,"","",false,false);
					if (m_exportFolderIsModified && userfolderexist == null )	{
						allfieldsOK = false;
					}
				}
				
				// Share and subscription folders follow the same rule: each icon is refreshed
				// every time, but a null result only counts after its field was modified.
				Boolean sharefolderExist = SystemFolderPanel.isFolderExists(m_textField_ShareFolder,m_lbicon_sharefolder,"","",false,false);
			    if(m_shareFolderIsModified && sharefolderExist == null) allfieldsOK = false;
			    Boolean subscriptionfolderExist = SystemFolderPanel.isFolderExists(m_textField_SubscriptionFolder,m_lbicon_Subscriptionfolder,"","",true,false);
			    if(m_subscriptionFolderIsModified && subscriptionfolderExist == null) allfieldsOK = false;
								
				// Releasing the guard here lets later user edits trigger validation again.
				m_isChangeInitiator=false;
			}
			
			//activation du bouton
			m_saveButton.setEnabled(false);
			// The button is first disabled and then re-enabled only when something changed and no
			// checked folder failed; for example an edited share folder whose check returns null
			// keeps it disabled.
			if (m_someOptionshaveChanged && allfieldsOK) {
				m_saveButton.setEnabled(true);
			}						
			setCursor ( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_core.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	
	public void checkSelectedTab(){
		// The selection index is also written to the static field so the next dialog opens on the
		// same tab.
		s_iSelectedTab = m_tabbedPane.getSelectedIndex();
		String iconfolder="";
		for (int i=0; i< m_tabbedPane.getTabCount(); i++) {
			// Every tab but the selected one gets the "nb/" icon; with five tabs and tab 2
			// selected, tabs 0, 1, 3 and 4 load from "nb/" and tab 2 from "sel/".
			if (i!=s_iSelectedTab) iconfolder = "nb/"; else iconfolder = "sel/";
			ConfigTabs tab= ConfigTabs.getTab(i);

			if (tab!=null) {
				Icon ic =RvIconHelper.setImageIcon("icons/dialogues/" + iconfolder, tab.geticonName(), 24);
				m_tabbedPane.setIconAt(i,ic);	
			}
		}
		m_tabbedPane.repaint();
	}
	
	@NotNull
	public Configuration_Dialog selectTab(int tabindex){
		// Out-of-range indexes, including the -1 a JTabbedPane uses for no selection, are ignored
		// and leave the current tab unchanged.
		if (tabindex>-1 && tabindex < m_tabbedPane.getTabCount()) {
			s_iSelectedTab = tabindex;
			m_tabbedPane.setSelectedIndex(s_iSelectedTab);
		}
		// Returning the dialog allows chaining, e.g. selecting a tab and then calling showNow on
		// the same expression.
		return this;
	}
	
	
	/**
	 * The Constructor
	 * @param parentFrame
	 */
	public Configuration_Dialog(Window parentFrame,@NotNull MySurvey_Core mscore){
		
		// APPLICATION_MODAL blocks input to every other window of the application while the dialog
		// is shown.
		super(parentFrame, ModalityType.APPLICATION_MODAL);

		// Closing through the window frame goes through the same confirmation as Cancel; if that
		// sets DO_NOTHING_ON_CLOSE, the dialog stays open after this handler returns.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				discardAndCloseDialog();
			}
		});
		
		// Changes made in the unit configuration panel of the system tab reach the dialog only
		// through this observer, which marks the options as changed.
		RvUtilUnits.observe(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				acknowledgeSomethingChanged();
			}
		});

		// L'ensemble de la boite de dialogue
		getContentPane().setLayout(new MigLayout("", "[625px,grow]", "[grow][40px:n:40px]")); //Important ne pas resizer au gré de la zone disponible
		// The main panel must exist before the tabbed pane is added to it; the content layout
		// keeps a growing row for the tabs and a fixed 40 px row for the buttons.
		m_panelMain = createPanelMain();
		m_tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		m_core=Objects.requireNonNull(mscore,"Configruation_Dialog cannot have null core.");
		// The configuration is taken from the core once and kept for the dialog's lifetime; the
		// original subscription folder is captured right after it.
		m_MySurvey_Config = mscore.get_MySurvey_Configuration();		
		
		//permet de savoir lorsque le dossier de partage change (pour partage collaboratif de projets)
		m_folderSharingOrig = m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH();
		
		try 
		{	
			// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog has
			// focus.
			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			this.getRootPane().registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			this.setSize(650, 720);
			this.setResizable(true);			
			Rvlog.logger.debug("--> config dialog : create tabPane");
			
			/*
			 *  CREATE TABS
			 */
			m_panelMain.add(m_tabbedPane);
			m_tabbedPane.setFocusable(false);
			
			//Make selected tab appear with colored icons when changing tab (using custom method)
			m_tabbedPane.addChangeListener(new ChangeListener() {
			    // Icons are only recolored while the dialog is visible; tab changes made during
			    // construction do not trigger checkSelectedTab.
			    public void stateChanged(ChangeEvent e) {
			        if (isVisible()) checkSelectedTab();
			    }
			});
			
			String sFont = "Tahoma";
			// The buttons are created before the tabs because updateUIFields and the validation
			// code enable and disable m_saveButton.
			m_saveButton = createPanelBaseButtons(sFont);
			
			// Each tab's content comes from its createPanel method; the sequence must match the
			// ConfigTabs order for getTab and checkSelectedTab to pair icons with the right tab.
			m_tabbedPane.addTab(ConfigTabs.GENERAL.getHTMLTitle(), ConfigTabs.GENERAL.geticon(), createPanelFolders(sFont), null);
			m_tabbedPane.addTab(ConfigTabs.SHARING.getHTMLTitle(), ConfigTabs.SHARING.geticon(), createPanelShares(sFont), null);
			m_tabbedPane.addTab(ConfigTabs.BINDINGS.getHTMLTitle(), ConfigTabs.BINDINGS.geticon(), createPanelBindings(), null);
			m_tabbedPane.addTab(ConfigTabs.INTERFACE.getHTMLTitle(), ConfigTabs.INTERFACE.geticon(), createPanelDisplay(sFont), null);
			m_tabbedPane.addTab(ConfigTabs.SYSTEM.getHTMLTitle(), ConfigTabs.SYSTEM.geticon(), createPanelSystem(), null);
			
			// Fields are loaded before m_frameisInitialized is set, so checkUpdateOptions and the
			// language listener skip these loads.
			updateUIFields();
			setfieldsContent();
			updatefieldsLanguage();
			// The change flag is cleared after initialization so anything set while loading does
			// not leave the dialog thinking the user changed something.
			m_frameisInitialized = true;
			m_someOptionshaveChanged = false;			
			//Selected Tab and Icon appearance
			selectTab(s_iSelectedTab);
			
			setLocationRelativeTo(parentFrame);
			
		}	catch (Exception e) {
			// A failure while building the dialog is only logged, so the dialog can still be shown
			// with whatever widgets were created before the exception.
			Rvlog.logger.error(Translation.getString("Configuration_Dialog.ttc.errorWhileCreatingConfigurationDialog") + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));			
		}
	}
	
	private JPanel createPanelMain()
	{
		JPanel panelMain = new JPanel();
		panelMain.setLayout(new BorderLayout(0, 0));
		// The main panel takes the first, growing cell of the content pane; the button panel later
		// takes the second.
		getContentPane().add(panelMain,"cell 0 0,grow");
		
		return panelMain;
	}	
	
	private InputControlsPanel createPanelBindings()
	{
		// The bindings panel reports its own edits through the callback, which marks the dialog as
		// changed and enables the save button.
		InputControlsPanel controlsPanel = new InputControlsPanel(core(), ()-> acknowledgeSomethingChanged());
		// Its apply method is queued so that saving the dialog also saves the bindings, before any
		// folder field is applied.
		m_applyAll.add(controlsPanel::apply);
		return controlsPanel;
	}

	public boolean applyAll()
	{
		try
		{
			// Callbacks run in registration order and the loop stops at the first one that does
			// not return Boolean.TRUE, so a null or false result also aborts the save.
			for (Callable<Boolean> f : m_applyAll)
			{
				// Any exception from a callback is logged and counts as a failure, which makes
				// applyFieldsToConfiguration return false and keeps the dialog open.
				if (!Boolean.TRUE.equals(f.call()))
				{
					return false;
				}
				
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		
		return true;
	}
	
	private JPanel createPanelFolders(String sFont)
	{
		JPanel pnlTabFolders = new JPanel();
		
		// Panneau utilisateur
		m_pnlUserFolders = new JPanel();
		m_pnlUserFolders.setPreferredSize(new java.awt.Dimension(503, 90));
		
		JLabel lbUserFolderTitle = new JLabel(Translation.getString("Configuration_Dialog.ttc.0"));
		lbUserFolderTitle.setOpaque(true);
		lbUserFolderTitle.setFont(lbUserFolderTitle.getFont().deriveFont(Font.BOLD | Font.ITALIC) );
		// Rows top to bottom hold the user panel, the project panel, the user folders panel and
		// the trash bin panel.
		pnlTabFolders.setLayout(new MigLayout("", "[604px,grow]", "[62.00px][74.00px][pref!][45.00]"));
		
		TitleBorderComponent tborder2 = new TitleBorderComponent(lbUserFolderTitle, m_pnlUserFolders, BorderFactory.createEtchedBorder() );        
		m_pnlUserFolders.setBorder(tborder2);
		pnlTabFolders.add(m_pnlUserFolders,"cell 0 2,grow");
		m_pnlUserFolders.setLayout(new MigLayout("", "[25px][365px,grow][]", "[14px][21px][22px][22px][14px][pref!][22px]"));
		
		JLabel lblDossier = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblDossier"));
		lblDossier.setToolTipText(Translation.getString("Configuration_Dialog.ttc.lblDossier_tooltip"));
		m_pnlUserFolders.add(lblDossier,"cell 1 0,alignx left,aligny top");
		lblDossier.setFont(new Font(sFont, Font.ITALIC, 11));
		
		m_textField_USERDATA = new JTextField();
		m_pnlUserFolders.add(m_textField_USERDATA, "cell 1 1,growx,aligny bottom");
		// The computed user data folder is display-only; setfieldsContent fills it from the
		// configuration.
		m_textField_USERDATA.setEnabled(false);
		m_textField_USERDATA.setEditable(false);
		m_textField_USERDATA.setToolTipText(Translation.getString("Configuration_Dialog.ttc.USERDATA_tooltip"));
		m_textField_USERDATA.setFont(new Font(sFont, Font.PLAIN, 11));
		m_textField_USERDATA.setColumns(10);
		m_textField_USERDATA.setBorder(BorderFactory.createCompoundBorder(m_textField_USERDATA.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)));
		
		m_chckbxCopierLesDocuments = new JCheckBox(Translation.getString("Configuration_Dialog.ttc.chckbxCopierLesDocuments"));
		m_chckbxCopierLesDocuments.setEnabled(false);
		m_pnlUserFolders.add(m_chckbxCopierLesDocuments,"flowx,cell 1 2,growx,aligny center");
		// Toggling document copying reruns validation, which enables or disables the documents
		// field, its browse and copy buttons and the status icon.
		m_chckbxCopierLesDocuments.addActionListener((e)->{
			if (!m_isChangeInitiator) {
				m_someOptionshaveChanged = true;
				checkUpdateOptions();
			}
		});
		String ttip = Translation.getString("Configuration_Dialog.ttc.1");
		m_chckbxCopierLesDocuments.setToolTipText("<html><p width=\"400\">" + ttip+"</p></html>");
		m_chckbxCopierLesDocuments.setFont(new Font(sFont, Font.PLAIN, 11));
		
		m_tfUSERDATA_DOCUMENTS = new JTextField();
		m_tfUSERDATA_DOCUMENTS.setToolTipText(Translation.getString("Configuration_Dialog.ttc.USERDATA_DOCUMENTS_tooltip"));
		// Each key release in the documents field counts as a change and revalidates, so the
		// folder check runs on every keystroke.
		m_tfUSERDATA_DOCUMENTS.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				if (!m_isChangeInitiator) {
					m_someOptionshaveChanged = true;
					checkUpdateOptions();
				}
			}
		});
		m_pnlUserFolders.add(m_tfUSERDATA_DOCUMENTS, "cell 1 3,growx,aligny center");
		m_tfUSERDATA_DOCUMENTS.setEnabled(false);
		m_tfUSERDATA_DOCUMENTS.setFont(new Font(sFont, Font.PLAIN, 11));
		m_tfUSERDATA_DOCUMENTS.setColumns(10);
		m_tfUSERDATA_DOCUMENTS.setBorder(BorderFactory.createCompoundBorder(m_tfUSERDATA_DOCUMENTS.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)));
		
		m_btnBrowseUSERDATADOCUMENTS = new JButton("");
		m_btnBrowseUSERDATADOCUMENTS.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png",24));
		m_pnlUserFolders.add(m_btnBrowseUSERDATADOCUMENTS, "cell 2 3,grow");
		// The chooser starts from the folder currently typed in the field, converted to an
		// absolute path.
		m_btnBrowseUSERDATADOCUMENTS.addActionListener((event)->{
			File f = new File(m_tfUSERDATA_DOCUMENTS.getText());
			RvFileChooser chooser = new RvFileChooser();
			chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
			chooser.setCurrentDirectory(f.getAbsoluteFile());
			chooser.setSelectedFile(f.getAbsoluteFile());
			chooser.setDialogTitle(Translation.getString("Configuration_Dialog.ttc.2"));
			chooser.setApproveButtonText(Translation.getString("Configuration_Dialog.ttc.3"));
			File choice;
			int v = chooser.showOpenDialog(this);
			choice = null;
			requestFocus();
			// Only a result of 0 applies the selection; any other result leaves the field and the
			// change flag untouched.
			switch (v) {
				case 0:
					if(chooser.getSelectedFile() != null && chooser.getSelectedFile().exists()){
						choice = chooser.getSelectedFile();
					}
					else if(chooser.getSelectedFile()!=null){
						// the selection does not exist: fall back to its parent folder
						File parentFile = new File(chooser.getSelectedFile().getParent());
						choice = parentFile;
					}
					else break;
					// The change flag is set before the field is updated, but validation is not
					// rerun here.
					m_someOptionshaveChanged = true;
					m_tfUSERDATA_DOCUMENTS.setText(choice.getAbsolutePath());
					m_tfUSERDATA_DOCUMENTS.setToolTipText(m_tfUSERDATA_DOCUMENTS.getText());
					break;
				default:
					break;
			}
			chooser.removeAll();
			chooser = null;
		});
		m_btnBrowseUSERDATADOCUMENTS.setEnabled(false);

		
		//EXPORT DATA
		
		m_tfEXPORTDATA = new JTextField();
		// Setting m_exportFolderIsModified makes a failed export check block the save from now on.
		m_tfEXPORTDATA.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) { if (!m_isChangeInitiator) {m_someOptionshaveChanged = true; m_exportFolderIsModified = true; checkUpdateOptions(); } }
		});
		
		JLabel lblDossierDexport = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblDossierDexport"));
		m_pnlUserFolders.add(lblDossierDexport, "cell 1 5,alignx left,aligny top");
		lblDossierDexport.setToolTipText(null);
		lblDossierDexport.setFont(new Font(sFont, Font.ITALIC, 11));
		m_pnlUserFolders.add(m_tfEXPORTDATA, "cell 1 6,growx,aligny center");
		m_tfEXPORTDATA.setToolTipText(Translation.getString("Configuration_Dialog.ttc.EXPORTDATA_tooltip"));
		m_tfEXPORTDATA.setFont(new Font(sFont, Font.PLAIN, 11));
		m_tfEXPORTDATA.setColumns(10);
		m_tfEXPORTDATA.setBorder(BorderFactory.createCompoundBorder(m_tfEXPORTDATA.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)) );
		
		// The same label is held in a field so checkUpdateOptions can show, hide or update the
		// export status icon.
		JLabel lblIconUserExport = m_lblIconUserExport = new JLabel("");
		lblIconUserExport.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png",14));
		lblIconUserExport.setHorizontalAlignment(SwingConstants.CENTER);
		lblIconUserExport.setFont(new Font(sFont, Font.PLAIN, 11));
		m_pnlUserFolders.add(lblIconUserExport, "cell 0 6,grow");
		
		JLabel lblIconUserDocuments = m_lblIconUserDocuments = new JLabel("");
		lblIconUserDocuments.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png",14));
		lblIconUserDocuments.setHorizontalAlignment(SwingConstants.CENTER);
		lblIconUserDocuments.setFont(new Font(sFont, Font.PLAIN, 11));
		m_pnlUserFolders.add(lblIconUserDocuments, "cell 0 3,grow");
		
		JLabel lblIconUserFolder = new JLabel("");
		lblIconUserFolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png",14));
		lblIconUserFolder.setHorizontalAlignment(SwingConstants.CENTER);
		lblIconUserFolder.setFont(new Font(sFont, Font.PLAIN, 11));
		m_pnlUserFolders.add(lblIconUserFolder, "cell 0 1,grow");
		
		JButton btnBrowseEXPORTDATA = new JButton();
		btnBrowseEXPORTDATA.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png",24));
		btnBrowseEXPORTDATA.setMaximumSize(new Dimension(30, 30));
		// A read-only export path in the configuration disables the browse button;
		// setfieldsContent disables the text field for the same reason.
		btnBrowseEXPORTDATA.setEnabled(!m_MySurvey_Config.get_EXPORTFOLDER_PATH_isReadOnly());
		m_pnlUserFolders.add(btnBrowseEXPORTDATA, "cell 2 6,grow");
		
		m_btnCopyDocuments = new JButton(Translation.getString("Configuration_Dialog.ttc.btnCopyDocuments"));		
		m_pnlUserFolders.add(m_btnCopyDocuments, "cell 1 2,alignx center,aligny center");
		m_btnCopyDocuments.setEnabled(false);
		
		// Same flow as the documents browser, with the export folder field and its modified flag.
		btnBrowseEXPORTDATA.addActionListener((event)->{
			File f = new File(m_tfEXPORTDATA.getText());
			RvFileChooser chooser = new RvFileChooser();
			chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
			chooser.setCurrentDirectory(f.getAbsoluteFile());
			chooser.setSelectedFile(f.getAbsoluteFile());
			chooser.setDialogTitle(Translation.getString("Configuration_Dialog.ttc.4"));
			chooser.setApproveButtonText(Translation.getString("Configuration_Dialog.ttc.5"));
			File choice;
			int v = chooser.showOpenDialog(this);
			choice = null;
			requestFocus();
			switch (v) {
				case 0:
					if (chooser.getSelectedFile() != null && chooser.getSelectedFile().exists()) {
						choice = chooser.getSelectedFile();
					}
					else if(chooser.getSelectedFile()!=null){
						// the selection does not exist: fall back to its parent folder
						File parentFile = new File(chooser.getSelectedFile().getParent());
						choice = parentFile;
					}
					else break;
					
					m_someOptionshaveChanged = true;
					m_exportFolderIsModified = true;
					m_tfEXPORTDATA.setText(choice.getAbsolutePath());
					m_tfEXPORTDATA.setToolTipText(m_tfEXPORTDATA.getText());
					
					break;
				default:
					break;
			}
			chooser.removeAll();
			chooser = null;
		});
		
		// Panneau projet
		JPanel panelProject = new JPanel();
		panelProject.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));		
		pnlTabFolders.add(panelProject,"cell 0 1,grow");
		panelProject.setLayout(new MigLayout("", "[][grow]", "[][][grow]"));
		
		JLabel lb_iconProjectInfos = new JLabel("");
		panelProject.add(lb_iconProjectInfos,"cell 0 0");
		lb_iconProjectInfos.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","infos.png", 24));
		lb_iconProjectInfos.setHorizontalAlignment(SwingConstants.CENTER);
		lb_iconProjectInfos.setFont(new Font(sFont, Font.PLAIN, 11));
		
		m_lblProjectName = new JLabel("Projet : ");
		panelProject.add(m_lblProjectName,"flowy,cell 1 0,grow");
		m_lblProjectName.setFont(new Font(sFont, Font.BOLD, 11));
				
		JLabel lb_iconProjectPath = new JLabel("");
		panelProject.add(lb_iconProjectPath,"cell 0 1");
		lb_iconProjectPath.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png",14));
		lb_iconProjectPath.setHorizontalAlignment(SwingConstants.CENTER);
		lb_iconProjectPath.setFont(new Font(sFont, Font.PLAIN, 11));
		
		m_tfProjectPath = new JTextField("");
		panelProject.add(m_tfProjectPath,"cell 1 1,grow");
		m_tfProjectPath.setEnabled(false);
		m_tfProjectPath.setEditable(false);
		m_tfProjectPath.setFont(new Font(sFont, Font.PLAIN, 11));
		m_tfProjectPath.setColumns(10);
		m_tfProjectPath.setBorder(BorderFactory.createCompoundBorder(m_tfProjectPath.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)));
		
		// The main project's path is used as a starting folder for the spatial index panel.
		IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
		String text = RvTranslation.getString("Configuration_Dialog.ttc.labelFolderSIOC");
		// This dialog is passed as the panel's first argument; it implements FolderPanelListener,
		// whose fieldsModified marks a change and revalidates.
		m_spatialIndexFolderPanel = new SystemFolderPanel(this,m_MySurvey_Config.get_APPLICATION_PATH(),mainproject.getPathAsString(),text,"","Dossier d'images" ,true,true,false);		
		panelProject.add(m_spatialIndexFolderPanel, "cell 1 2,grow");
		// The spatial index panel is disabled with all its children, so it only displays the
		// active project's folder set by updateUIFields.
		RvUtilComponent.setEnabledPropagate(m_spatialIndexFolderPanel, false);

		
		//Panneau Utilisateur
		JPanel panel_user = new JPanel();
		panel_user.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		pnlTabFolders.add(panel_user,"cell 0 0,grow");
		panel_user.setLayout(new MigLayout("", "[185.00][grow]", "[][]"));
		
		m_lblNomDutilisateur = new JLabel("");
		panel_user.add(m_lblNomDutilisateur, "cell 0 0,growx");
		m_lblNomDutilisateur.setFont(new Font(sFont, Font.PLAIN, 11));
		
		JLabel lblAdresseMail = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblAdresseMail"));
		panel_user.add(lblAdresseMail, "cell 1 0,growx");
		lblAdresseMail.setFont(new Font(sFont, Font.PLAIN, 11));
		
		// The user name is shown but not editable here; validation still requires it to be
		// non-blank.
		m_tfUserName = new JTextField();
		panel_user.add(m_tfUserName, "cell 0 1,growx");
		m_tfUserName.setEditable(false);
		m_tfUserName.setToolTipText(Translation.getString("Configuration_Dialog.ttc.tf_UserName_tooltip"));
		m_tfUserName.setFont(new Font(sFont, Font.BOLD, 14));
		m_tfUserName.setColumns(10);
		
		
		JTextField tf_userMail = new JTextField();
		panel_user.add(tf_userMail, "cell 1 1,growx");
		tf_userMail.setEditable(false);
		tf_userMail.setEnabled(false);
		tf_userMail.setColumns(10);
		
		JPanel panelTrashbasket = new JPanel();
		panelTrashbasket.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), Translation.getString("Configuration_Dialog.ttc.cb_TrashBin"), TitledBorder.LEADING, TitledBorder.TOP, null));
		panelTrashbasket.setLayout(new MigLayout("ins 0", "[][][169.00][grow]", "[]"));
		
		// Both trash bin checkboxes are disabled and reset to unchecked by updateUIFields, yet
		// their values are still applied to the app state on save.
		m_cbUseTrashBin = new JCheckBox(Translation.getString("Configuration_Dialog.ttc.cb_UseTrashBin"));
		m_cbUseTrashBin.setEnabled(false);
		m_cbUseTrashBin.addActionListener((event)->{
			acknowledgeSomethingChanged();
		});
		panelTrashbasket.add(m_cbUseTrashBin, "cell 0 0");
		
		m_cbEmptyTrashBinOnExit = new JCheckBox(Translation.getString("Configuration_Dialog.ttc.cb_EmptyTrashBinOnExit"));
		m_cbEmptyTrashBinOnExit.setEnabled(false);		
		m_cbEmptyTrashBinOnExit.addActionListener((event)->{
			acknowledgeSomethingChanged();
		});
		m_cbEmptyTrashBinOnExit.setSelected(false);
		panelTrashbasket.add(m_cbEmptyTrashBinOnExit, "cell 3 0,alignx left");
		
		pnlTabFolders.add(panelTrashbasket, "cell 0 3,grow");
		return pnlTabFolders;
	}
	
	
	private Component createPanelShares(String sFont)
			{
		JPanel pnlShares = new JPanel();
		// The shares tab stacks the push panel on top and the subscriptions panel below, which
		// takes the remaining height.
		pnlShares.setLayout(new MigLayout("", "[grow]", "[101.00][grow]"));
		
		// Panneau "Dossier partagé"
		JPanel panel_SharedFolder = new JPanel();
		panel_SharedFolder.setPreferredSize(new java.awt.Dimension(503, 90));
		panel_SharedFolder.setBounds(3, 339, 581, 119);
		
		JLabel panelSharedFolderTitle = new JLabel(Translation.getString("Configuration_Dialog.ttc.6"));
		panelSharedFolderTitle.setOpaque(true);
		panelSharedFolderTitle.setFont( panelSharedFolderTitle.getFont().deriveFont(Font.BOLD | Font.ITALIC) );
		TitleBorderComponent tborder = new TitleBorderComponent(panelSharedFolderTitle, panel_SharedFolder, BorderFactory.createEtchedBorder() );        
		panel_SharedFolder.setBorder(tborder);
		pnlShares.add(panel_SharedFolder, "cell 0 0,grow");
		panel_SharedFolder.setLayout(new MigLayout("ins 0", "[][grow][]", "[25.00][][37.00,grow]"));
		
		m_label_sharefolder = new JLabel(Translation.getString("Configuration_Dialog.ttc.labelsharefolderPath"));
		m_label_sharefolder.setToolTipText("The folder to push shared files to");
		m_label_sharefolder.setFont(new Font(sFont, Font.ITALIC, 11));
		panel_SharedFolder.add(m_label_sharefolder,"cell 1 0,aligny bottom");
		
		m_lbicon_sharefolder = new JLabel("");
		m_lbicon_sharefolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png",14));
		m_lbicon_sharefolder.setHorizontalAlignment(SwingConstants.CENTER);
		m_lbicon_sharefolder.setFont(new Font(sFont, Font.PLAIN, 11));
		panel_SharedFolder.add(m_lbicon_sharefolder,"cell 0 1,alignx trailing");
				
		m_textField_ShareFolder = new JTextField();
		// Editing the share folder sets its modified flag, so from now on a failed check of this
		// field disables saving.
		m_textField_ShareFolder.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) { if (!m_isChangeInitiator) {m_someOptionshaveChanged = true; m_shareFolderIsModified = true; checkUpdateOptions(); } }
		});
		m_textField_ShareFolder.setFont(new Font(sFont, Font.PLAIN, 11));
		m_textField_ShareFolder.setColumns(10);
		m_textField_ShareFolder.setBorder(BorderFactory.createCompoundBorder(m_tfEXPORTDATA.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)) );
		panel_SharedFolder.add(m_textField_ShareFolder,"cell 1 1,growx");
		
		JButton btn_BrowseSHAREFOLDER = new JButton("");
		panel_SharedFolder.add(btn_BrowseSHAREFOLDER,"cell 2 1,alignx center");
		btn_BrowseSHAREFOLDER.setMaximumSize(new Dimension(30, 30));
		btn_BrowseSHAREFOLDER.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png",24));
		btn_BrowseSHAREFOLDER.setEnabled(!m_MySurvey_Config.get_SHAREFOLDER_PATH_isReadOnly());
		// Uses the JavaFX directory chooser; a null result means no folder was chosen and nothing
		// changes.
		btn_BrowseSHAREFOLDER.addActionListener( (e)->{
			// Application key events are turned off before the chooser opens, since the dialog is
			// registered as a keyboard consumer.
			m_core.appState().ignoreApplicationKeyEvents();
			File dirInit = new File(m_textField_ShareFolder.getText());
			RvTranslation title = new RvTranslation("SystemFolderPanel.ttc.4");
			File result = JFXFileChooser.showDirectoryChooser(IFileChooser.SelectMode.OPEN_ONE, dirInit, title);
			requestFocus();
			// A chosen folder that does not exist is replaced by its parent before being written
			// to the field.
			if (result != null) {
				if (!result.exists())
					result = result.getParentFile();
				m_textField_ShareFolder.setText(result.getAbsolutePath());
				m_someOptionshaveChanged=true;
				m_shareFolderIsModified=true;
				checkUpdateOptions();
			}
		});
		
		
		
		JPanel panel_2 = new JPanel();
		panel_SharedFolder.add(panel_2, "cell 1 2,grow");
		panel_2.setLayout(new MigLayout("ins 0", "[][141.00][grow]", "[31.00]"));
		
		m_chckbxCopyLinks_inSharedFolder = new JCheckBox(Translation.getString("Configuration_Dialog.ttc.chckbxCopyLinks_inSharedFolder"));
		m_chckbxCopyLinks_inSharedFolder.setEnabled(false);
		panel_2.add(m_chckbxCopyLinks_inSharedFolder, "cell 0 0,alignx left");
		
		m_lblPartagerEnTant = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblPartagerEnTant"));
		panel_2.add(m_lblPartagerEnTant, "cell 1 0,alignx right");
		
		m_textField_ShareAs = new JTextField();
		m_textField_ShareAs.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) { if (!m_isChangeInitiator) {m_someOptionshaveChanged = true; checkUpdateOptions(); } }
		});
		panel_2.add(m_textField_ShareAs, "cell 2 0,growx");
		m_textField_ShareAs.setColumns(10);
		
		
		// Panneau "Abonnements"
		JPanel panelSubscriptions = new JPanel();
		panelSubscriptions.setPreferredSize(new java.awt.Dimension(503, 90));
		panelSubscriptions.setBounds(3, 339, 581, 119);
			
		JLabel panelSubscriptionsTitle = new JLabel(Translation.getString("Configuration_Dialog.ttc.panelSubscriptionTitle"));
		panelSubscriptionsTitle.setOpaque(true);
		panelSubscriptionsTitle.setFont( panelSubscriptionsTitle.getFont().deriveFont(Font.BOLD | Font.ITALIC) );
		TitleBorderComponent tborder2 = new TitleBorderComponent(panelSubscriptionsTitle, panelSubscriptions, BorderFactory.createEtchedBorder() );        
		panelSubscriptions.setBorder(tborder2);
		pnlShares.add(panelSubscriptions, "cell 0 1,grow");
		panelSubscriptions.setLayout(new MigLayout("ins 0", "[][grow][]", "[25.00][][37.00,grow]"));
		
		m_label_Subscriptionfolder = new JLabel(Translation.getString("Configuration_Dialog.ttc.labelSubscriptionfolderPath"));
		m_label_Subscriptionfolder.setToolTipText("The folder to pull shared files from");
		m_label_Subscriptionfolder.setFont(new Font(sFont, Font.ITALIC, 11));
		panelSubscriptions.add(m_label_Subscriptionfolder,"cell 1 0,aligny bottom");
		
		m_lbicon_Subscriptionfolder = new JLabel();
		m_lbicon_Subscriptionfolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png",14));
		m_lbicon_Subscriptionfolder.setHorizontalAlignment(SwingConstants.CENTER);
		panelSubscriptions.add(m_lbicon_Subscriptionfolder,"cell 0 1,alignx trailing");
				
		m_textField_SubscriptionFolder = new JTextField();
		m_textField_SubscriptionFolder.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) { if (!m_isChangeInitiator) {m_someOptionshaveChanged = true; m_subscriptionFolderIsModified = true; checkUpdateOptions(); } }
		});
		m_textField_SubscriptionFolder.setFont(new Font(sFont, Font.PLAIN, 11));
		m_textField_SubscriptionFolder.setColumns(10);
		m_textField_SubscriptionFolder.setBorder(BorderFactory.createCompoundBorder(m_tfEXPORTDATA.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)) );
		panelSubscriptions.add(m_textField_SubscriptionFolder,"cell 1 1,growx");		
		
		JButton btn_BrowseSubscriptionFOLDER = new JButton("");
		panelSubscriptions.add(btn_BrowseSubscriptionFOLDER,"cell 2 1,alignx center");
		btn_BrowseSubscriptionFOLDER.setMaximumSize(new Dimension(30, 30));
		btn_BrowseSubscriptionFOLDER.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png",24));
		btn_BrowseSubscriptionFOLDER.setEnabled(!m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH_isReadOnly());
		
		MySurveyAppState appState = MySurveyAppState.getCurrent();
		// The role row is added only when a validation workflow manager exists; the role is then
		// read through the collaborative system manager.
		if (appState.getValidationWorflowManager() != null) {
			JLabel lblNewLabel_1 = new JLabel(Translation.getString("Configuration_Dialog.lblNewLabel_1.text"));
			panelSubscriptions.add(lblNewLabel_1, "flowx,cell 1 3,alignx left,aligny top");
			
			m_userRole = new JTextField();
			m_userRole.setEditable(false);
			m_userRole.setText(appState.getCollaborativeSystemManager().getValidationWorflowManager().getMyRole().toString());
			panelSubscriptions.add(m_userRole, "cell 1 3,aligny top");
			m_userRole.setColumns(10);			
		}
 		
		// Same chooser flow as the share folder, but the change flag and modified flag are set and
		// validation rerun even when no folder was chosen.
		btn_BrowseSubscriptionFOLDER.addActionListener( (e) -> {
			m_core.appState().ignoreApplicationKeyEvents();
			File dirInit = new File(m_textField_SubscriptionFolder.getText());
			RvTranslation title = new RvTranslation("SystemFolderPanel.ttc.4");
			
			File result = JFXFileChooser.showDirectoryChooser(IFileChooser.SelectMode.OPEN_ONE, dirInit, title);
			requestFocus();
			if (result != null) {
				if (!result.exists())
					result = result.getParentFile();
				m_textField_SubscriptionFolder.setText(result.getAbsolutePath());
			}
				
			m_someOptionshaveChanged=true;
			m_subscriptionFolderIsModified=true;
			checkUpdateOptions();				
		});
				
		
		return pnlShares;
	}
	/**
	 * Builds the interface tab: the design panel in the first row, then the group browser behavior
	 * panel in the second.
	 */
	private Component createPanelDisplay(String font)
			{
		JPanel pnlDisplay = new JPanel();
		pnlDisplay.setLayout(new MigLayout("", "[626px,grow]", "[][122.00px][112.00][]"));
	    
		interfaceDesign(pnlDisplay,font);
		
		interfaceBehaviorGroupBrowser(pnlDisplay) ;
	    
		return pnlDisplay;
	}



	/**
	 * The panel must be created before the autofocus checkbox, because addCbAutoFocus adds into
	 * m_pnlGroupBrowserBehavior.
	 */
	protected void interfaceBehaviorGroupBrowser(JPanel pnlDisplay)				{
		createGroupBrowserBehavior(pnlDisplay);
		addCbAutoFocus();
	}


	protected void createGroupBrowserBehavior(JPanel pnlDisplay) {
		m_pnlGroupBrowserBehavior = new JPanel();	   
	    pnlDisplay.add(m_pnlGroupBrowserBehavior, "cell 0 1, grow");
	    m_pnlGroupBrowserBehavior.setLayout(new MigLayout("", "[grow][grow]", "[][]"));
		TitledBorder titleBorder = RvUtilComponent.createCustomTitledBorder("Configuration_Dialog.Design.title", Color.GRAY, 2,
				new Font("Arial", Font.BOLD,14));
		m_pnlGroupBrowserBehavior.setBorder(titleBorder);
	}


	/**
	 * The three radio buttons share one ButtonGroup, so exactly one size stays selected; they are
	 * placed in the same cell and flow horizontally.
	 */
	protected void addGrpIconSize() {
		ButtonGroup grpIconSize = new ButtonGroup();
		  
	    m_rdbtnPetit = new JRadioButton(Translation.getString("Configuration_Dialog.rdbtnPetit.text"));
	    m_pnlInterfaceDesign.add(m_rdbtnPetit, "flowx,cell 1 3");
	      
	    
	    
	    rdbtnMoyen = new JRadioButton(Translation.getString("Configuration_Dialog.rdbtnMoyen.text"));
	    m_pnlInterfaceDesign.add(rdbtnMoyen, "cell 1 3");
	      
	      
	    
	    
	    m_rdbtnGrand = new JRadioButton(Translation.getString("Configuration_Dialog.rdbtnGrand.text"));
	    m_pnlInterfaceDesign.add(m_rdbtnGrand, "cell 1 3");
	    
	    grpIconSize.add(m_rdbtnPetit);
	    grpIconSize.add(rdbtnMoyen);
	    grpIconSize.add(m_rdbtnGrand);
	    
	    // Each button runs onChangeIconSize, which reads all three buttons rather than the event
	    // source to pick the size.
	    m_rdbtnPetit.addActionListener(this::onChangeIconSize);	    
	    rdbtnMoyen.addActionListener(this::onChangeIconSize);	    
	    m_rdbtnGrand.addActionListener(this::onChangeIconSize);
	    // The initial selection is made after the listeners are attached; setSelected does not
	    // fire action events, so this does not resize the icons.
	    setDefaultSelectedButton();
	}


	protected void setDefaultSelectedButton() {
		// 16 selects small and 48 large; any other size, e.g. 32 or 24, selects medium.
		if(m_core.getCurrentIconSize()==16) {
	      m_rdbtnPetit.setSelected(true);
	    }else if (m_core.getCurrentIconSize() == 48) {
	      m_rdbtnGrand.setSelected(true);
	    }else {
	      rdbtnMoyen.setSelected(true);
	    }
	}


	protected void addCbApplyProjects() {
		m_cbApplyProjects = new JCheckBox(Translation.getString("Configuration_Dialog.ttc.applyToAllProjects"));
		// Disabled and forced checked, so it only shows that the settings apply to all projects.
		m_cbApplyProjects.setEnabled(false);
		m_cbApplyProjects.setSelected(true);
		m_pnlInterfaceDesign.add(m_cbApplyProjects, "cell 0 1 2 1");
	}


	protected void addCbEnableToolTips() {
		JCheckBox cbEnableTooltips = new JCheckBox(Translation.getString("Configuration_Dialog.ttc.chckbxDsactiverLesInfosbulles"));
		// The listener is built before the box is set checked; setSelected fires no action event,
		// so tooltips stay as they are until the user clicks.
		cbEnableTooltips.addActionListener(createCbEnableTooltipsListener(cbEnableTooltips));
		cbEnableTooltips.setSelected(true);
		m_pnlInterfaceDesign.add(cbEnableTooltips, "cell 0 2 2 1");
	}
	
	protected void addLabelconSize() {
		m_lblIconSize = new JLabel(Translation.getString("Configuration_Dialog.lblTailleDesIcnes.text"));
		m_pnlInterfaceDesign.add(m_lblIconSize, "cell 0 3");
	}

	protected void addCbAutoFocus() {
		m_cbAutoFocus = new JCheckBox(Translation.getString("Configuration_Dialog.GroupBrowserBehavior.autofocus"));
		m_cbAutoFocus.addActionListener(createCbAutoFocusListener());
		// The initial state comes from the configuration; closeDialog writes the box state back on
		// save.
		m_cbAutoFocus.setSelected(m_MySurvey_Config.isAutoFocus());
		m_pnlGroupBrowserBehavior.add(m_cbAutoFocus, "cell 0 1");
	}

	private ActionListener createCbAutoFocusListener() {
		return (action) -> {
			acknowledgeSomethingChanged();
		};
	}

	/**
	 * The global tooltip switch takes effect immediately, before the dialog is saved, and affects
	 * every component of the application.
	 */
	protected ActionListener createCbEnableTooltipsListener(JCheckBox cbEnableTooltips) {return (event) -> {
		acknowledgeSomethingChanged();
		ToolTipManager.sharedInstance().setEnabled(cbEnableTooltips.isSelected());
	};}	
	
	
	

	/**
	 * The order matters: the panel must exist before the helpers that add into
	 * m_pnlInterfaceDesign, and each helper targets a fixed MigLayout cell.
	 */
	protected void interfaceDesign(JPanel pnlDisplay, String font)				{
		createInterfaceDesignPanel(pnlDisplay);
		addLblLanguage();
		addComboBoxLanguage();
		addCbEnableToolTips();
		addCbApplyProjects();
		addLookAndFeelList(font);
		addLabelconSize();
		addGrpIconSize();
	}

	protected void createInterfaceDesignPanel(JPanel pnlDisplay) {
		m_pnlInterfaceDesign = new JPanel();	   
	    pnlDisplay.add(m_pnlInterfaceDesign, "cell 0 0, grow");
	    m_pnlInterfaceDesign.setLayout(new MigLayout("", "[grow][195.00,grow][107.00][102.00][100px:101.00,grow]", "[][38.00][][][grow][grow]"));
		TitledBorder titleBorder = RvUtilComponent.createCustomTitledBorder("Configuration_Dialog.Design.title", Color.GRAY, 2,
				new Font("Arial", Font.BOLD,14));
		m_pnlInterfaceDesign.setBorder(titleBorder);
	}


	protected void addComboBoxLanguage() {
		languageCombobox = new LanguageSelector();
		languageCombobox.addActionListener(createLanguageCbListener());
	    m_pnlInterfaceDesign.add(languageCombobox,"cell 1 0,growx");
	}


	protected void addLblLanguage() {
		JLabel lblNewLabel = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblNewLabel"));
	    m_pnlInterfaceDesign.add(lblNewLabel,"cell 0 0,alignx right");
	}

	//Create new Listener for the language Combo Box
	protected ActionListener createLanguageCbListener() {
		return (event) -> {
			// Ignores the selection made while the constructor fills the fields; only user choices
			// after initialization are handled.
			if (!m_frameisInitialized)
				return;
			
			String sl = languageCombobox.getSelectedLanguage();
			m_newCurrentLanguage = sl;
			// The chosen language code is applied at once to translations and units, and only
			// saved to the configuration by closeDialog.
			Locale aLocale = new Locale.Builder().setLanguage(sl).build();
			Translation.setLocalemsg(aLocale);
			RvUtilUnits.setLang(aLocale);
			
			String confirmDialog = Translation.getString("Configuration_Dialog.ttc.RestartNeeded");
			RvUtil.setOptionPaneButtonsWithLocal();

			JOptionPane.showMessageDialog(this, confirmDialog, Translation.getString("Configuration_Dialog.ttc.12"), JOptionPane.INFORMATION_MESSAGE);
			// Realigning the combo box with the translation locale runs under the
			// m_isChangeInitiator guard inside updatefieldsLanguage.
			acknowledgeSomethingChanged();
			updatefieldsLanguage();
		};
	}


	protected void addLookAndFeelList(String font) {
		addLblSkin();
		addLafList(font);
	}


	protected void addLafList(String font) {
		// Index 0 is selected at creation; m_selectedLaf also starts at 0, so this initial
		// selection is not treated as a change.
		m_lafList = new JList<Object>(LookAndFeel.LAF_LOCALIZEDNAMES);	    
	    m_lafList.setFont(new Font(font, Font.PLAIN, 12));
	    m_lafList.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
	    m_lafList.setSelectedIndex(0);	 
	    m_lafList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    m_lafListener = createLafListener();
	    m_lafList.addListSelectionListener(m_lafListener);
	    m_pnlInterfaceDesign.add(m_lafList,"cell 4 0 1 4,grow");
	}


	protected void addLblSkin() {
		JLabel lblApparence = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblApparence"));
	    m_pnlInterfaceDesign.add(lblApparence,"cell 3 0,alignx right");
	}


	protected ListSelectionListener createLafListener() {
		return (e)->{					
			    // Intermediate events while the selection is still moving are skipped; only the
			    // final one is handled.
			    if (e.getValueIsAdjusting()) {
			      return;
			    }
			    // Any settled selection event outside a programmatic update counts as a change,
			    // even one that restores the same entry.
			    if (!m_isChangeInitiator)	m_someOptionshaveChanged = true;
			    if (m_lafList.getSelectedIndex() != -1) {
			      
			      // Only a different index applies a new look and feel; m_selectedLaf is updated
			      // before the switch so the next event compares against it.
			      if (m_selectedLaf != m_lafList.getSelectedIndex()) {
			    	acknowledgeSomethingChanged();
			        m_selectedLaf = m_lafList.getSelectedIndex();
			        // Queued with invokeLater, so the look and feel switch and component tree
			        // rebuild run after this selection event has finished.
			        SwingUtilities.invokeLater( this::setLookAndFeel);
			      }
			    }
			    else {
			      // An empty selection, e.g. after clearSelection in setCurrentLAF, is reverted to
			      // the last applied entry.
			      m_lafList.setSelectedIndex(m_selectedLaf);
			    }
			  
		};
	}
	
	private JButton createPanelBaseButtons(String font) {
		
		JPanel buttonPane = new JPanel();
		buttonPane.setBorder(null);
		buttonPane.setBounds(0, 513, 589, 37);
      
		JButton btnSave = new JButton(Translation.getString("Configuration_Dialog.ttc.okButton"));      
		btnSave.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","check_ok.png", 24));
		btnSave.setFont(new Font(font, Font.BOLD, 11));
		// OK saves, then closes; if applying fails the dialog stays open.
		btnSave.addActionListener((event)->{ closeDialog(true); });				
		
		JButton btnAnnuler = new JButton(Translation.getString("Configuration_Dialog.ttc.btnAnnuler"));
		// Cancel asks for confirmation through the same path as Escape and the close box.
		btnAnnuler.addActionListener((e)->discardAndCloseDialog());
		
		buttonPane.setLayout(new MigLayout("", "[109px][255px,grow]", "[30px]"));
		btnAnnuler.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","check_cancel.png", 24));
		btnAnnuler.setActionCommand("Cancel");
		buttonPane.add(btnAnnuler,"cell 0 0,grow");
		btnSave.setActionCommand("OK");
		buttonPane.add(btnSave,"cell 1 0,grow");
		// As default button, pressing Enter anywhere in the dialog triggers the save.
		getRootPane().setDefaultButton(btnSave);
		// The buttons go into the fixed-height second row of the content pane.
		getContentPane().add(buttonPane,"cell 0 1,grow");
		
		return btnSave;
	}
	
	
	private JPanel createPanelSystem()
	{
		
		/*
		 * Panneau système
		 */
		JPanel pnlSystem = new JPanel();
		pnlSystem.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), Translation.getString("Configuration_Dialog.ttc.panel.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null));
		
		// Three columns: labels, origin fields and, on the right, the unit configuration panel
		// spanning seven rows.
		RvConstraints.Mig migSys = new RvConstraints.Mig().horiz("[grow][][fill]").vert("[][][][][][][][]");
		pnlSystem.setLayout(migSys.construct());
		
		JRadioButton rbSystemXYZ = new JRadioButton(Translation.getString("Configuration_Dialog.ttc.rb_SystemXYZ"));
		// The XYZ system is preselected and its alternative disabled, so the choice cannot change.
		rbSystemXYZ.setSelected(true);
		pnlSystem.add(rbSystemXYZ, "cell 0 0 2 1");
		
		JRadioButton rbSystemNEE = new JRadioButton(Translation.getString("Configuration_Dialog.ttc.rb_SystemNEE"));
		// systeme neez non encore géré : false
		rbSystemNEE.setEnabled(false);
		pnlSystem.add(rbSystemNEE, "cell 0 1 2 1");
		
		JLabel lblOrigine = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblOrigine"));
		pnlSystem.add(lblOrigine, "cell 0 2 2 1,growx,aligny bottom");
		
		JLabel lblX = new JLabel("X :");
		pnlSystem.add(lblX, "cell 0 3,alignx right");
		
		// The origin fields are disabled and show 0; none of them is read back on save.
		JTextField tfOriginX = new JTextField();
		tfOriginX.setEnabled(false);
		tfOriginX.setText("0");
		tfOriginX.setHorizontalAlignment(SwingConstants.RIGHT);
		pnlSystem.add(tfOriginX, "cell 1 3,growx,aligny top");
		tfOriginX.setColumns(10);
		
		JLabel lblY = new JLabel("Y :");
		pnlSystem.add(lblY, "cell 0 4,alignx right");
		
		JTextField tfOriginY = new JTextField();
		tfOriginY.setEnabled(false);
		tfOriginY.setText("0");
		tfOriginY.setHorizontalAlignment(SwingConstants.RIGHT);
		pnlSystem.add(tfOriginY, "cell 1 4,growx,aligny top");
		tfOriginY.setColumns(10);
		
		JLabel lblZ = new JLabel("Z :");
		pnlSystem.add(lblZ, "cell 0 5,alignx right");
		
		JTextField tfOriginZ = new JTextField();
		tfOriginZ.setEnabled(false);
		tfOriginZ.setText("0");
		tfOriginZ.setHorizontalAlignment(SwingConstants.RIGHT);
		pnlSystem.add(tfOriginZ, "cell 1 5,growx,aligny top");
		tfOriginZ.setColumns(10);
		
		JCheckBox cb_TruncOriginCoordinates = new JCheckBox(Translation.getString("Configuration_Dialog.ttc.cb_TruncOriginCoordinates"));
		// systeme troncature desactivee par défaut
		cb_TruncOriginCoordinates.setEnabled(false);
		pnlSystem.add(cb_TruncOriginCoordinates, "cell 0 7 3 1");
		
		// This is the only interactive part of the tab; its changes reach the dialog through the
		// RvUtilUnits observer registered in the constructor.
		pnlSystem.add(new RvUnitConfigPanel(),  "cell 2 0 1 7,alignx right,growy");
		
		return pnlSystem;		

	}
		
	// EVENT HANDLERS
	
	public void onChangeIconSize(ActionEvent e) {
		// Maps the selected button to 48, 16 or 32 and returns early when the core already uses
		// that size, so reclicking the current size rebuilds nothing.
		if(m_rdbtnGrand.isSelected()) {
			if(m_core.getCurrentIconSize() == 48 ) return;
			m_core.setCurrentIconSize(48);
		}else if(m_rdbtnPetit.isSelected()) {
			if(m_core.getCurrentIconSize() == 16 ) return;
			m_core.setCurrentIconSize(16);
		}else {
			if(m_core.getCurrentIconSize() == 32 ) return;
			m_core.setCurrentIconSize(32);
		}
		// The new size is written to the configuration and the toolbars are rebuilt at once,
		// before the dialog is saved.
		MySurveyConfiguration.set_USERICONSIZE(m_core.getCurrentIconSize());
	    m_core.createToolBarIconButton3DView();
	    m_core.createToolbars();
	    String lookAndFeelName = LookAndFeel.getLookAndFeelName();
	    // switch to another look and feel and back to force the icons to be refreshed
	    LookAndFeel.setLookAndFeel_byName(LookAndFeel.LAF_NAMES[8]);
	    LookAndFeel.setLookAndFeel_byName(lookAndFeelName);
	    // License features are reapplied after the toolbars are rebuilt, and the whole main frame
	    // is then refreshed for the new icons.
	    m_core.applyLicenseFeatures();
		SwingUtilities.updateComponentTreeUI(m_core.getFrame());
		acknowledgeSomethingChanged();
	}
	
	@Override
	public void dispose()
	{
		// Removing the consumer here also covers disposal without a prior setVisible(false).
		m_core.appState().removeConsumer(this);
		super.dispose();
	}

	@Override
	public void setVisible(boolean val)
	{
		if(val)
		{
			// While shown, the dialog is pushed as a key-event consumer; hiding it removes it
			// again before the window state changes.
			m_core.appState().pushConsumer(this);			
		}
		else 
		{
			m_core.appState().removeConsumer(this);
		}
		super.setVisible(val);
	}

	public void acknowledgeSomethingChanged()
	{
		// Ignored during programmatic updates; otherwise it marks a change and enables save
		// directly, without the folder checks of checkUpdateOptions.
		if(m_isChangeInitiator) return;
		m_someOptionshaveChanged = true;
		// The null check covers calls made before createPanelBaseButtons has run, e.g. from the
		// units observer registered earlier in the constructor.
		if (m_saveButton != null) m_saveButton.setEnabled(true);
	}
	

	public void updateUIFields()
	{
		// The guard is set first so filling the fields does not mark changes; setfieldsContent at
		// the end releases it.
		m_isChangeInitiator=true;
		try
		{
			IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
			m_someOptionshaveChanged = false;
			m_shareFolderIsModified = false;
			m_exportFolderIsModified = false;
			m_saveButton.setEnabled(false);
			
			// The stored language is captured only the first time; later calls keep the value
			// refreshed by applyFieldsToConfiguration.
			if (m_currentLanguage.isEmpty()) m_currentLanguage = MySurveyConfiguration.get_USERLANGUAGE();
			
			m_newCurrentLanguage=m_currentLanguage;			
			m_tfUSERDATA_DOCUMENTS.setText(m_MySurvey_Config.get_USER_DOCUMENTSPATH(mainproject));
			m_tfUSERDATA_DOCUMENTS.setToolTipText(m_tfUSERDATA_DOCUMENTS.getText());
			m_chckbxCopierLesDocuments.setSelected(m_MySurvey_Config.get_CopylinksIntoDOCUMENTSPATH());
			m_tfEXPORTDATA.setText(m_MySurvey_Config.get_EXPORTFOLDER_PATH(mainproject).toString());			
			m_tfEXPORTDATA.setToolTipText(m_tfEXPORTDATA.getText());

			
			RvProject activeProject = RvSelectionManager.getActiveProject();
			m_spatialIndexFolderPanel.set_selectedPathAsString(activeProject.getSpatialIndexRootFolder().toString());

			String shareAs = m_MySurvey_Config.get_SHAREASUSER();
			// An empty share-as name falls back to the user name.
			if(shareAs.isEmpty()) {
				shareAs = m_MySurvey_Config.get_USER_NAME();
			}
			m_textField_ShareAs.setText(shareAs);
			
			// The trash bin options are always reset to unchecked here, not read from the
			// configuration.
			m_cbUseTrashBin.setSelected(false);
			m_cbEmptyTrashBinOnExit.setSelected(false);
		}
		catch (Exception e)
		{
			// Errors while loading are only logged; the fields set before the failure keep their
			// values and setfieldsContent still runs.
			Rvlog.logger.error(Rvlog.toString(e));
			
		}
		// Refreshes the remaining fields, releases the change guard and revalidates.
		setfieldsContent();		
	}

	
	//-------------------- FIELDS BINDINGS
	
	private boolean applyFieldsToConfiguration()
	{
		// Registered panel callbacks are applied first; if one fails, nothing below runs and no
		// message is shown.
		if(!applyAll()) {return false;}
		
		String baseError = RvTranslation.getString("System.Errors.foldernotCreated");
		String errorMessage = "";		
		// base : échec création dossier : error text is in baseError
		File f = new File(m_tfUSERDATA_DOCUMENTS.getText());
		// Missing documents and export folders are created; a failure appends a line to
		// errorMessage instead of stopping, so all folder errors are reported together.
		if(!f.exists()){
			try {
				// mkdirs can return false if another process created the folder meanwhile, so
				// isDirectory is checked before treating it as a failure.
				if (!f.mkdirs() && !f.isDirectory()) throw new IOException(f.getAbsolutePath()); //create the folder
			} catch (Exception e) {
				errorMessage = errorMessage +"\n"+baseError + f.getAbsolutePath();
				Rvlog.logger.error(errorMessage);	
			}
		}
		f = new File(m_tfEXPORTDATA.getText());
		if(!f.exists()){
			try {
				if (!f.mkdirs() && !f.isDirectory()) throw new IOException(f.getAbsolutePath()); //create the folder
			} catch (Exception e) {
				errorMessage = errorMessage +"\n"+baseError + f.getAbsolutePath();
				Rvlog.logger.error(errorMessage);
			}
		}
		if(!f.exists()){
			try {
				f.mkdirs(); //create the folder
			} catch (Exception e) {
				errorMessage = errorMessage +"\n"+baseError + f.getAbsolutePath();		
				Rvlog.logger.error(errorMessage);
			}
		}		
		
		//apply all changes
		m_MySurvey_Config.set_USER_DOCUMENTSPATH_AS_STRING(m_tfUSERDATA_DOCUMENTS.getText());
		m_MySurvey_Config.set_CopylinksIntoDOCUMENTSPATH(String.valueOf(m_chckbxCopierLesDocuments.isSelected()));
		if (!m_MySurvey_Config.get_EXPORTFOLDER_PATH_isReadOnly()) m_MySurvey_Config.set_EXPORTFOLDER_PATH(m_tfEXPORTDATA.getText());		
		// The share folder is only applied when it differs from the stored one ignoring case; a
		// new folder is created first and stored only if that succeeds.
		if (!m_textField_ShareFolder.getText().equalsIgnoreCase(m_MySurvey_Config.get_SHAREFOLDER_PATH().toString())) {
			f = new File(m_textField_ShareFolder.getText());
			if(!f.exists()){
				try {
					if (!f.mkdirs() && !f.isDirectory()) throw new IOException(f.getAbsolutePath()); //create the folder
					m_MySurvey_Config.set_SHAREFOLDER_PATH(m_textField_ShareFolder.getText());
				} catch (Exception e) {
					errorMessage = errorMessage +"\n"+baseError+ "\n"+f.getAbsolutePath();
					Rvlog.logger.error(errorMessage);
				}
			}
			else {
				m_MySurvey_Config.set_SHAREFOLDER_PATH(m_textField_ShareFolder.getText());
			}
		}
		m_MySurvey_Config.set_CopylinksIntoSHAREFOLDER(String.valueOf(m_chckbxCopyLinks_inSharedFolder.isSelected()));
		// The share-as name is written only when the configuration does not mark it read-only.
		if(!m_MySurvey_Config.get_SHAREASUSER_isReadOnly())
            { m_MySurvey_Config.set_SHAREASUSER(m_textField_ShareAs.getText()); }
		
		// A changed subscription folder must already exist: unlike the other folders it is never
		// created, and a missing one is reported and not stored.
		if (!m_textField_SubscriptionFolder.getText().equalsIgnoreCase( m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH().toString())) {
			f = new File(m_textField_SubscriptionFolder.getText());
			if(!f.exists()){
				errorMessage = errorMessage+"\n"+RvTranslation.getString("System.Errors.foldernotFound")+"\n"+f.getAbsolutePath();			
				Rvlog.logger.error(errorMessage);
			}
			else {
				m_MySurvey_Config.set_SHAREFOLDERLOAD_PATH(m_textField_SubscriptionFolder.getText());
			}
		}
		
		RvAppState appState = core().appState();
		// The trash bin choices go to the app state rather than to the configuration object.
		appState.setUseTrashBin(m_cbUseTrashBin.isSelected());
		appState.setEmptyTrashBinOnExit(m_cbEmptyTrashBinOnExit.isSelected());
		
		// Syncing m_currentLanguage to the stored value here is what closeDialog compares against
		// before saving a new language.
		m_currentLanguage = MySurveyConfiguration.get_USERLANGUAGE();
		
		// Any accumulated error is shown in one message and returns false; the configuration
		// setters above have already run, only the writes in closeDialog are skipped.
		if (errorMessage.isEmpty()) return true;
		else {
			 JOptionPane.showMessageDialog(this, errorMessage,"Erreur lors de la sauvegarde des paramètres",JOptionPane.ERROR_MESSAGE);
			 return false;
		}		
	}
	//Closing dialog
	private void closeDialog(boolean saveBeforeClose)
	{
		// On save the steps run in order: apply fields, then language, look and feel and
		// autofocus, then switch folder watching, then write both configuration files.
		if (saveBeforeClose) {
			boolean applyOK = applyFieldsToConfiguration();
			// A failed apply keeps the dialog open and also sets DO_NOTHING_ON_CLOSE, so a close
			// box attempt coming from discardAndCloseDialog does not hide it.
			if(!applyOK) { setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); return;}
			// The language is stored only when it differs, e.g. choosing "fr" while "en" is stored
			// writes "fr".
			if (!(m_newCurrentLanguage.equals(m_currentLanguage))){
				MySurveyConfiguration.set_USERLANGUAGE(m_newCurrentLanguage);
			}
			if (m_newCurrentLAF!=null)
				m_MySurvey_Config.set_LOOKANDFEELNAME(m_newCurrentLAF);
			m_MySurvey_Config.setAutoFocus(m_cbAutoFocus.isSelected());
			IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
			File folder = m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH().toFile();
			
			MySurveyAppState appState = MySurveyAppState.getCurrent();
			m_collabSystem = null;
			if(appState != null) {				
				m_collabSystem = appState.getCollaborativeSystemManager();
			}
			
			// watch the new subscription folder and stop watching the original one
			if(m_collabSystem != null)
			if (m_collabSystem.startWatching(folder) == RvUtil.Result.SUCCESS) {
				m_collabSystem.stopWatching(m_folderSharingOrig);
			}
			
			// The user configuration and the main project's user configuration are written only on
			// the save path.
			m_MySurvey_Config.writeUserConfig();
			m_MySurvey_Config.writeProjectUserConfig(mainproject);
		}
		else { 
			// Discarding reloads the fields from the configuration; settings already applied live,
			// such as the icon size or look and feel, are not reverted here.
			updateUIFields();
		}
		
		// Cleared on both paths so dispose runs with no pending change.
		m_someOptionshaveChanged = false;
		this.dispose();		
	}
	
	private void discardAndCloseDialog() {
		// With no pending change the confirmation is skipped and the default 1,
		// JOptionPane.NO_OPTION, closes without saving.
		int result=1;
		if (m_someOptionshaveChanged) {
			String confirmDialog = Translation.getString("Configuration_Dialog.ttc.11");
			result = JOptionPane.showConfirmDialog(this, confirmDialog, Translation.getString("Configuration_Dialog.ttc.12"), JOptionPane.YES_NO_CANCEL_OPTION);
		}
		// JOptionPane returns -1 when the confirmation box itself is closed; that matches no case,
		// so nothing happens and the dialog keeps its current close behavior.
		switch (result){
			case JOptionPane.YES_OPTION	:	closeDialog(true);
											break;
			case JOptionPane.NO_OPTION	:	closeDialog(false);
			 								break;
			// Cancel keeps the dialog open by making the window close box a no-op, which also
			// holds for later close attempts.
			case JOptionPane.CANCEL_OPTION	:	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
											break;
		}		
	}
	
	/**
	 * Apply the LookAndFeel in Java LookAndFeel memory
	 */
	public void setLookAndFeel() {
		// Switches first to a fixed entry of LookAndFeel.LAF_NAMES and then to the entry at
		// m_selectedLaf, using the list index as the look and feel id.
		try  {
			//Set the LookAndFeel
			LookAndFeel.setLookAndFeel_byName(LookAndFeel.LAF_NAMES[8]);
			LookAndFeel.setLookAndFeel_byId(m_selectedLaf);
			// The actual name is recorded so closeDialog can store it; the look and feel is
			// already applied to the running application.
			m_newCurrentLAF = LookAndFeel.getLookAndFeelName();
		    m_core.createToolBarIconButton3DView();
		    m_core.createToolbars();
		    m_core.applyLicenseFeatures();
			//Update MySurvey Windows
			SwingUtilities.updateComponentTreeUI(m_core.getFrame());
			// Update Child Windows
			Window[] windows = Window.getWindows();
			// Every displayable window, including this dialog, is refreshed so open child windows
			// pick up the new look and feel.
			for (Window window : windows) {
				if (window.isDisplayable()) {
					SwingUtilities.updateComponentTreeUI(window);
				}
			}
			// The dialog is resized to its preferred size after the new look and feel changes
			// component sizes.
			pack();
			acknowledgeSomethingChanged();
			return;
		} catch (Exception ex) {
			// Failures are logged at debug level only; the previous look and feel may then stay in
			// place and m_newCurrentLAF is left unchanged.
			Rvlog.logger.debug(Rvlog.toString(ex));
		}

	}

	public void scrollSelectedToVisible(JList<?> list){
		  // Uses the lead selection index; with no selection it is -1 and getCellBounds returns
		  // null, so nothing scrolls.
		  int idx = list.getLeadSelectionIndex();
		    Rectangle rect=list.getCellBounds(idx, idx);
		    if (rect != null)
		      list.scrollRectToVisible(rect);
	}	
	
	
	/**
	 * Called by the spatial index folder panel; any change there marks the options changed and
	 * revalidates.
	 */
	@Override
	public void fieldsModified(FolderPanelEvent e) {
		m_someOptionshaveChanged = true;
		checkUpdateOptions();
	}

	/**
	 * Besides loading values, enables or disables each shared and export field according to the
	 * configuration's read-only flags.
	 */
	private void setfieldsContent(){
		this.setTitle(Translation.getString("Configuration_Dialog.ttc.dialogtitle"));		
		m_lblNomDutilisateur.setText(Translation.getString("Configuration_Dialog.ttc.lblNomDutilisateur"));	
		IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
		m_tfUserName.setText(m_MySurvey_Config.get_USER_NAME());
		// The computed user path is shown for the main project without the extra option passed as
		// false.
		m_textField_USERDATA.setText(m_MySurvey_Config.get_COMPUTED_USER_PATH(mainproject,false).toString());
		m_tfUSERDATA_DOCUMENTS.setText(m_MySurvey_Config.get_USER_DOCUMENTSPATH(mainproject));
		m_chckbxCopierLesDocuments.setSelected(m_MySurvey_Config.get_CopylinksIntoDOCUMENTSPATH());
		m_tfEXPORTDATA.setText(m_MySurvey_Config.get_EXPORTFOLDER_PATH(mainproject).toString());
		// Read-only export paths disable the field; the browse button was disabled for the same
		// reason when created.
		m_tfEXPORTDATA.setEnabled(!m_MySurvey_Config.get_EXPORTFOLDER_PATH_isReadOnly());			
		m_textField_ShareFolder.setText(m_MySurvey_Config.get_SHAREFOLDER_PATH().toString());
		m_textField_ShareFolder.setEnabled(!m_MySurvey_Config.get_SHAREFOLDER_PATH_isReadOnly());
		m_textField_ShareFolder.setToolTipText(m_textField_ShareFolder.getText());
		m_chckbxCopyLinks_inSharedFolder.setSelected(m_MySurvey_Config.get_CopylinksIntoSHAREFOLDER());
		m_textField_ShareAs.setText(m_MySurvey_Config.get_SHAREASUSER());
		m_textField_ShareAs.setEnabled(!m_MySurvey_Config.get_SHAREASUSER_isReadOnly());

		m_textField_SubscriptionFolder.setText(m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH().toString());
		m_textField_SubscriptionFolder.setEnabled(!m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH_isReadOnly());
		m_textField_SubscriptionFolder.setToolTipText(m_textField_SubscriptionFolder.getText());

		// Releasing the guard before validation lets checkUpdateOptions do its folder checks;
		// during construction it still returns early because initialization is not finished.
		m_isChangeInitiator=false;
		checkUpdateOptions();		
	}
	
	private void updatefieldsLanguage(){
		// The guard keeps the combo box selection from being treated as a user change.
		m_isChangeInitiator=true;
			String lang = Translation.getLocale().getLanguage();
			// An empty language code from the current locale falls back to "en".
			if(lang.equals("")) lang = "en";
	//Select Nationality flag + Label in combobox
			languageCombobox.setSelectedLanguage(lang);
	//activation du bouton valider le cas échéant
			checkUpdateOptions();
		m_isChangeInitiator=false;
	}
	
	public void showNow() {
		// Goes through the overridden setVisible, so the dialog is registered as key consumer, and
		// then raises it above other windows.
		setVisible(true);
		toFront();
	}
	
	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{
		// Returns true for every key event, so while the dialog is on the consumer stack all key
		// events offered to it count as consumed.
		return true;
	}
}
