/*
 * Shows a modal Swing dialog where the user picks or creates a project, enters a login, chooses a
 * language and decides whether per-user data is kept inside the project folder or under a separate
 * base folder. The constructor builds the panels, runs a first validation pass and then makes the
 * dialog visible, which blocks until it closes; callers then read m_Returnstate,
 * getSelectedProject, userLogin and userUUID. Edits flow into projectPathModified, checkUserLogin
 * and userFolderModified, which recompute status icons, displayed paths and whether OK is enabled.
 * The frameIsInitialized flag keeps listeners idle while components are built or the project list
 * is rewritten. On OK, SaveAndCloseDialog writes the configuration and the user's host config and
 * creates the user folder.
 */
package main.launch;

import app.appstate.RvAppState;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;

import components.LanguageSelector;
import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import javafx.stage.FileChooser;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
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
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import license.LicenseManager;
import license.MySurvey_versionInfo;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import rv3D.NotNull;

import system.MySurveyConfiguration;
import system.MySurveyUser;
import system.UserHostconfig;

import util.IFileChooser;
import util.MySurvey_Tooltip;
import util.RvFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.components.FileDrop;
import util.components.RvIconHelper;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.resource.Rv_Resourceloader;
import util.units.RvUtilUnits;

/**
 * Une boeette de dialogue pour saisir: -Nom d'utilisateur -Chemin du dossier
 * Projet -Chemin du repertoire pour les donnees utilisateur
 * 
 */
public class FirstLaunch_Dialog extends JDialog implements FolderPanelListener
{
   private static final String       ICONS_DIALOGUES_FOLDER = "icons/dialogues/";
   private static final String       FONT_TAHOMA            = "Tahoma";
   private static final long         serialVersionUID       = 1L;
   // Variables:
   private final MySurveyConfiguration    m_config;
   private final MySurveyUser        m_user;
   /**
    * The project the dialog works on: the one passed to the constructor, or the one last read from
    * a chosen, dropped, typed or created folder; Cancel sets it back to null.
    */
   private MySurveyProject           m_projSelected         = null;
   public MySurveyProject            getSelectedProject() { return m_projSelected; }

   private String                    m_UserLogin            = "";
   private String                    m_ProjectDisplayName   = "";

   /**
    * Base folder for user data outside the project, set by browsing or restored from an existing
    * host config; while null or empty, basePathNotInProject falls back to the configuration's raw
    * base path.
    */
   private String                    m_User_HostHomeFolder;
   //Valeur de retour de la modale
   public boolean                    m_Returnstate          = false;
   /**
    * A fresh random UUID is made for each dialog instance in the constructor and exposed through
    * userUUID.
    */
   private UUID                      m_UserUUID             = null;

   //Private status:
   private boolean                   frameIsInitialized     = false;

   //Composants:
   private final JPanel              contentPanel           = new JPanel();
   private JButton                   okButton;
   private JButton                   cancelButton;
   private JComboBox<UserHostconfig>            m_cbProjectPath;
   private JTextField                m_tfUserLogin;
   private JTextField                m_tfStoreInProjectFolder;
   private JTextField                m_tfStoreInUserdefinedFolder;
   private JRadioButton              rb_storeInProjectFolder;
   private JRadioButton              m_rbStoreInUserDefinedFolder;
   private JLabel                    m_lblProjet;
   private JLabel                    m_lblIconStatusProject;
   private JLabel                    m_lblIconStatusUser;
   private JLabel                    lb_icon_status_userdataproject;
   private JLabel                    m_lblIconStatusUserDefinedFolder;
   private JLabel                    m_lblIconProjectInfo;
   private JLabel                    lbl_versioninfo;
   private JLabel                    lblAjoutDeLutilisateur;
   private JButton                   m_btnBrowseUserFolder;
   private LanguageSelector          languageCombobox;

   //getters
   public String                     userLogin()          { return m_UserLogin; }

   public UUID                       userUUID()           { return m_UserUUID; }

   //Variables de langues:
   private String                    m_CurrentLanguage      = "";
   /**
    * Reset to the active locale's language by updatefieldsLanguage and set by the language
    * selector; SaveAndCloseDialog stores it as the user language when not empty.
    */
   public String                     m_newCurrentLanguage   = "";
   /**
    * fermer la boetteà la touche ESC
    */
   ActionListener                    escapeKeyActionListener = e -> {
                                                                // Hiding the modal dialog ends the blocking
                                                                // setVisible call in the constructor without
                                                                // touching m_Returnstate, so an Escape counts as a
                                                                // cancel.
                                                                setVisible(false);
                                                             };
   private final ButtonGroup         m_grpButton             = new ButtonGroup();
   private JPanel                    panel_projectFolder;
   private JPanel                    m_panelCustomFolder;
   private JPanel                    panel_project;
   private JLabel                    lb_licenseinfo;
   private JButton                   m_btn_browseProject;
   private JButton                   m_btn_createProject;
   /**
    * False when the constructor receives a project: the combo, browse and create buttons are then
    * disabled and the list holds only that project's config.
    */
   private boolean             projectIsSelectable;
   private boolean             m_editorMode;

   /**
    * Constructeur
    * 
    */
   public FirstLaunch_Dialog(final MySurveyConfiguration mySurveyConfig, final MySurveyUser mySurveyUser, final MySurveyProject project)
   {
      // The dialog has no owner; the modality set here is replaced by APPLICATION_MODAL further
      // down, before the dialog is shown.
      super(null, Dialog.ModalityType.TOOLKIT_MODAL);
      m_config = mySurveyConfig;
      m_user = mySurveyUser;

      // Boolean.FALSE is the fallback value passed along with the getter; editor mode changes the
      // icon, the title, the OK caption and adds a create-project button.
      m_editorMode=RvAppState.ifCurrent(RvAppState::getEditorMode, Boolean.FALSE);

      if (project != null)
      {
         m_projSelected = project;
         projectIsSelectable = false;
      }
      else
         projectIsSelectable = true;

      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

      setResizable(false);
      final Image dialogicon = Toolkit.getDefaultToolkit()
            .getImage(Rv_Resourceloader
                  .getResource(m_editorMode?
                        "icons/logo_manager32.png"
                        :"icons/logo16x16.png"));
      setIconImage(dialogicon);
      // The initial project label comes from the application's current main project if there is
      // one, otherwise from the first stored host config, otherwise from a translated prompt
      // asking for a project.
      if(projectIsSelectable) {
      List<UserHostconfig> hostconfigs = m_user.getHostconfigs();
      //Project:
      final IRvProject currentProject = RvProjectManager.getCurrent().getMainProject();
      if (currentProject != null)
      {
         m_ProjectDisplayName = currentProject.getProjectOwner()+ " - " + currentProject.getName();
      }
      else if (!RvUtil.isNullOrEmpty(hostconfigs))
      {
         final UserHostconfig firstConfig = hostconfigs.get(0);
         m_ProjectDisplayName = firstConfig.getUserName() + " - "+firstConfig.calcProjectName();
      }
      else
         m_ProjectDisplayName = Translation.getString("FirstLaunch_Dialog.ttc.askProjectWindowed");
      } else {
         // A given project is always non-null here, since projectIsSelectable is false only when
         // one was passed.
         m_ProjectDisplayName = m_projSelected.getProjectOwner()+ " - " + m_projSelected.getName();
      }

      m_UserUUID = UUID.randomUUID();
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      final String title = m_editorMode ?
            Translation.getString("FirstLaunch_Dialog.ttc.dialogEditortitle") : 
               Translation.getString("FirstLaunch_Dialog.ttc.dialogtitle");
      setTitle(title);
      setBounds(100, 100, 747, 439);

      final Toolkit toolkit = Toolkit.getDefaultToolkit();
      final Dimension screenSize = toolkit.getScreenSize();
      // Centres the dialog on the screen; for example on a 1920x1080 screen the 747x439 dialog
      // lands at x = (1920-747)/2 = 586 and y = (1080-439)/2 = 320.
      final int x = (screenSize.width - getWidth()) / 2;
      final int y = (screenSize.height - getHeight()) / 2;
      setLocation(x, y);

      getContentPane().setLayout(new BorderLayout());
      contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
      getContentPane().add(contentPanel, BorderLayout.CENTER);
      contentPanel.setLayout(new MigLayout("", "[38px,grow][529px,grow]", "[50px][][197px,grow]"));

      //Top panel
      createTopInfosPanel();

      //Selection de fichier projet
      createProjectSelectorPanel();

      //User and Options Panel
      createUserOptionsPanel();

      //Boutons Ok et Cancel
      createBottomButtons();

      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      // The flag is raised only after every component exists, so the combo listener fired by
      // feedProjectSelector during construction has done nothing so far.
      frameIsInitialized = true;

      initializeTextfield();
      // updatefieldsLanguage ends with projectPathModified, which performs the first full
      // validation and decides whether OK starts enabled.
      updatefieldsLanguage();
      languageCombobox.setSelectedLanguage(m_CurrentLanguage);
      // As the dialog is modal, this call returns only after the dialog is hidden or disposed, so
      // the constructor itself waits for the user's choice.
      setVisible(true);
   }

   public FirstLaunch_Dialog(final MySurveyConfiguration mySurveyConfig, final MySurveyUser mySurveyUser)
   {
      this(mySurveyConfig, mySurveyUser, null);
   }

   /**
    * Le panneau du haut: logo, infos licences
    */
   private void createTopInfosPanel()
   {
      final JPanel panel = new JPanel();
      contentPanel.add(panel, "cell 0 0 2 1,grow");
      panel.setLayout(new MigLayout("", "[596.00,grow]", "[43px][]"));

      final JLabel lblMySurveyIcon = new JLabel("");
      lblMySurveyIcon.setHorizontalAlignment(SwingConstants.CENTER);
      lblMySurveyIcon.setIcon(Rv_Resourceloader.getmySurveyLogoIcon(true));

      panel.add(lblMySurveyIcon, "cell 0 0,growx,aligny top");
      lb_licenseinfo = new JLabel("");
      lb_licenseinfo.setFont(new Font(FONT_TAHOMA, Font.ITALIC, 9));
      lb_licenseinfo.setHorizontalAlignment(SwingConstants.LEFT);
      panel.add(lb_licenseinfo, "flowx,cell 0 1");
      ///////////////////////////////////////
      //     informations d'application    //
      ///////////////////////////////////////
      lbl_versioninfo = new JLabel("");
      // The version label joins version and version date; its tooltip adds the application path
      // after a translated prefix.
      lbl_versioninfo.setText("version : "+ MySurvey_versionInfo.getMySurveyVersion() +" "+ MySurvey_versionInfo.getMySurveyVersionDate() + " ");
      lbl_versioninfo.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.9") + m_config.get_APPLICATION_PATH());
      lbl_versioninfo.setFont(new Font(FONT_TAHOMA, Font.ITALIC, 9));
      lbl_versioninfo.setHorizontalAlignment(SwingConstants.RIGHT);
      panel.add(lbl_versioninfo, "cell 0 1,growx,aligny bottom");
   }

   /**
    * Le panneau information du fichier  projet
    */
   private void createProjectSelectorPanel()
   {
      panel_project = new JPanel();
      contentPanel.add(panel_project, "cell 0 1 2 1,grow");
      panel_project.setLayout(new MigLayout("", "[][grow][]", "[][26px:26px:26px]"));

      m_lblIconProjectInfo = new JLabel("");
      panel_project.add(m_lblIconProjectInfo, "cell 0 0,alignx trailing");
      m_lblIconProjectInfo.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseEntered(final MouseEvent e)
         {
            try
            {
               // Sends a synthetic Ctrl+F1 key press to the info icon, the standard Swing key for
               // posting a tooltip, so the project tooltip appears on hover; any failure is only
               // logged at debug level.
               final KeyEvent ke = new KeyEvent(e.getComponent(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_MASK, KeyEvent.VK_F1,
                     KeyEvent.CHAR_UNDEFINED);
               e.getComponent().dispatchEvent(ke);
            }
            catch (final Throwable e1)
            {
               Rvlog.logger.debug(Rvlog.toString(e1));
            }
         }
      });
      m_lblIconProjectInfo.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "infos.png", 16));

      // This "Projet : " prefix lasts until updateSelectedProjectStatus replaces the text with the
      // owner and name alone.
      m_lblProjet = new JLabel("Projet : " + m_ProjectDisplayName);
      panel_project.add(m_lblProjet, "flowx,cell 1 0,growx");
      m_lblProjet.setAlignmentX(SwingConstants.RIGHT);
      m_lblProjet.setHorizontalTextPosition(SwingConstants.LEADING);
      m_lblProjet.setFont(new Font(FONT_TAHOMA, Font.BOLD, 12));

      m_lblIconStatusProject = new JLabel("");
      panel_project.add(m_lblIconStatusProject, "cell 0 1");
      m_lblIconStatusProject.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "check_ok.png", 12));

      // Creates and fills the combo before the browse button is added, so the combo takes the grow
      // cell and the button sits to its right.
      initializeProjectSelector();

      m_btn_browseProject = new JButton("", RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "folder.png", 16));
      m_btn_browseProject.addActionListener(e -> chooseProjectFile());
      panel_project.add(m_btn_browseProject, "cell 2 1");
      m_btn_browseProject.setEnabled(projectIsSelectable);
      if(m_editorMode)
      {
         m_btn_createProject = new JButton("", RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "new.png", 16));
         // A failed or cancelled folder choice, or a failed project creation, both end in the same
         // error message box.
         m_btn_createProject.addActionListener(e -> { if (!chooseDirForNewProject()) { creationFailed(); } });
         m_btn_createProject.setEnabled(projectIsSelectable);
         // The create button is built in editor mode even when the feature is unavailable, but
         // only then added to the panel; updatefieldsLanguage still sets its tooltip.
         if(Feature.MSCREATOR.isAvailable())
            panel_project.add(m_btn_createProject, "cell 3 1");
      }

   }

   private void creationFailed()
   {
      final String msg = Translation.getString("FirstLaunch_Dialog.ttc.creationFailed");
      Rvlog.logger.error(msg);
      JOptionPane.showMessageDialog(this, msg, "New Project", JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Le panneau des options utilisateur
    */
   private void createUserOptionsPanel()
   {
      final JPanel panelOptions = new JPanel();
      panelOptions.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
      contentPanel.add(panelOptions, "cell 0 2 2 1,growx,aligny top");
      panelOptions.setLayout(new MigLayout("", "[20px:n][339.00px,grow][43.00][50px:118.00px][25px]", "[23px][26px:26px:26px][10px:n:10px][50px:n:50px][]"));

      //Username:
      createUserLoginSubPanel(panelOptions);

      //Language choice:
      createLanguageSelector(panelOptions);

      //Radio button et textfield du dossier projet
      {
         panel_projectFolder = new JPanel();
         panelOptions.add(panel_projectFolder, "cell 0 3 5 1,growx,aligny bottom");
         panel_projectFolder.setLayout(new MigLayout("ins 0", "[20px:n][grow]", "[][][10px:n]"));
         {
            rb_storeInProjectFolder = new JRadioButton(Translation.getString("FirstLaunch_Dialog.ttc.4"));
            panel_projectFolder.add(rb_storeInProjectFolder, "cell 0 0 2 1,growx,aligny center");
            m_grpButton.add(rb_storeInProjectFolder);
            // Switching the storage choice re-enables the matching path field and revalidates with
            // projectPathValid forced to true, without rechecking the project or login.
            rb_storeInProjectFolder.addActionListener(e -> {
               m_tfStoreInProjectFolder.setEnabled(rb_storeInProjectFolder.isSelected());
               userFolderModified(true);
            });
            rb_storeInProjectFolder.setFont(new Font(FONT_TAHOMA, Font.ITALIC, 11));
            rb_storeInProjectFolder.setVerticalAlignment(SwingConstants.TOP);
            rb_storeInProjectFolder.setText(Translation.getString("FirstLaunch_Dialog.ttc.0"));
         }
         {
            lb_icon_status_userdataproject = new JLabel("");
            panel_projectFolder.add(lb_icon_status_userdataproject, "cell 0 1");
            lb_icon_status_userdataproject.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "check_ok.png", 12));
         }
         {
            m_tfStoreInProjectFolder = new JTextField("");
            setdefaultTextField(m_tfStoreInProjectFolder, "FirstLaunch_Dialog.ttc.tb_storageInProjectFolder_tooltip");
            panel_projectFolder.add(m_tfStoreInProjectFolder, "cell 1 1,growx,aligny center");
         }
      }
      //Radio button et textfield du dossier hors projet
      {
         m_panelCustomFolder = new JPanel();
         panelOptions.add(m_panelCustomFolder, "cell 0 4 5 1,grow");
         m_panelCustomFolder.setLayout(new MigLayout("ins 0", "[20px:n][grow][]", "[][]"));
         {
            m_rbStoreInUserDefinedFolder = new JRadioButton(Translation.getString("FirstLaunch_Dialog.ttc.rb_storageInUserdefinedFolder"));
            m_panelCustomFolder.add(m_rbStoreInUserDefinedFolder, "cell 0 0 3 1,growx,aligny center");
            m_rbStoreInUserDefinedFolder.addActionListener(e -> {
               m_tfStoreInUserdefinedFolder.setEnabled(m_rbStoreInUserDefinedFolder.isSelected());
               userFolderModified(true);
            });
            // Storage outside the project is the default choice; initializeTextfield later selects
            // the in-project option when the configuration says so.
            m_rbStoreInUserDefinedFolder.setSelected(true);
            m_grpButton.add(m_rbStoreInUserDefinedFolder);
            m_rbStoreInUserDefinedFolder.setFont(new Font(FONT_TAHOMA, Font.ITALIC, 11));
            m_rbStoreInUserDefinedFolder.setVerticalAlignment(SwingConstants.TOP);
         }
         {
            m_lblIconStatusUserDefinedFolder = new JLabel("");
            m_lblIconStatusUserDefinedFolder.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "check_ok.png", 12));
            m_panelCustomFolder.add(m_lblIconStatusUserDefinedFolder, "cell 0 1");
         }
         {
            m_tfStoreInUserdefinedFolder = new JTextField("");
            setdefaultTextField(m_tfStoreInUserdefinedFolder, "FirstLaunch_Dialog.ttc.tb_storageInUserdefinedFolder_tooltip");
            m_panelCustomFolder.add(m_tfStoreInUserdefinedFolder, "cell 1 1,growx,aligny center");
         }
         {
            m_btnBrowseUserFolder = new JButton("");
            m_btnBrowseUserFolder.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "folder.png", 16));
            m_panelCustomFolder.add(m_btnBrowseUserFolder, "cell 2 1,growx");
            m_btnBrowseUserFolder.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.btn_BrowseUserFolder_tooltip"));
            m_btnBrowseUserFolder.addActionListener(e -> browseForBasePath());

         }
      }
      m_lblIconStatusUser = new JLabel("");
      m_lblIconStatusUser.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "check_ok.png", 12));
      panelOptions.add(m_lblIconStatusUser, "cell 0 0,grow");

   }

   /**
    * Choix du dossier de base des donnees utilisateur hors projet
    */
   private void browseForBasePath()
   {
      // The chooser opens at the currently displayed outside-project path; cancelling or choosing
      // nothing leaves every field unchanged.
      final String dir = m_tfStoreInUserdefinedFolder.getText();
      final File ftest = new File(dir);
      final RvFileChooser filechooserDialog = new RvFileChooser(ftest);
      filechooserDialog.setDialogTitle(Translation.getString("FirstLaunch_Dialog.ttc.6"));
      filechooserDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      filechooserDialog.setAcceptAllFileFilterUsed(false);

      final int returnVal = filechooserDialog.showOpenDialog(this);
      File file = null;
      if (returnVal == JFileChooser.APPROVE_OPTION)
      {
         file = filechooserDialog.getSelectedFile();
      }
      if (file == null)
         return;
      final String filename = file.getAbsolutePath();
      // Storing the choice here makes basePathNotInProject use it over the configuration default
      // for display and saving.
      m_User_HostHomeFolder = filename;
      updateDisplayedPaths();
      userFolderModified(true);
   }

   /**
    * @param panel
    */
   private void createUserLoginSubPanel(final JPanel panel)
   {
      m_tfUserLogin = new JTextField("");
      m_tfUserLogin.setHorizontalAlignment(SwingConstants.CENTER);
      m_tfUserLogin.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.userlogin_tooltip"));
      // Every key release revalidates the login; checkUserLogin also rewrites the field with the
      // formatted name.
      m_tfUserLogin.addKeyListener(new KeyAdapter()
      {
         @Override
         public void keyReleased(final KeyEvent e)
         {
            userLoginModified();
         }
      });

      lblAjoutDeLutilisateur = new JLabel(Translation.getString("FirstLaunch_Dialog.ttc.lblAjoutDeLutilisateur"));
      lblAjoutDeLutilisateur.setFont(new Font(FONT_TAHOMA, Font.BOLD, 12));
      panel.add(lblAjoutDeLutilisateur, "cell 1 0,growx,aligny center");

      final String msUserName = m_user.getMSUserName();
      final String configUserName = m_config.get_USER_NAME();

      // The stored user name takes priority; the configuration's user name is used only when it is
      // null or empty.
      if (RvUtil.isNullOrEmpty(msUserName))
         m_tfUserLogin.setText(configUserName);
      else
         m_tfUserLogin.setText(msUserName);
      m_tfUserLogin.setFont(new Font(FONT_TAHOMA, Font.BOLD, 14));
      m_tfUserLogin.setColumns(10);
      panel.add(m_tfUserLogin, "cell 1 1,grow");
   }

   /**
    * @param panel
    */
   private void createLanguageSelector(final JPanel panel)
   {
      languageCombobox = new LanguageSelector();
      languageCombobox.setVisible(true);
      languageCombobox.addActionListener(e ->
      {
         // Language changes made before construction finishes are ignored; afterwards the new
         // locale is applied to translations and units and all captions are refreshed.
         if (frameIsInitialized)
         {
            m_newCurrentLanguage = languageCombobox.getSelectedLanguage();
            final Locale aLocale = new Locale(m_newCurrentLanguage);
            Translation.setLocalemsg(aLocale);
            RvUtilUnits.setLang(aLocale);
            updatefieldsLanguage();
         }
      });
      panel.add(languageCombobox, "cell 3 1 2 1,grow");
   }

   /**
    * @param tf
    * @param keyTooltip
    */
   private void setdefaultTextField(final JTextField tf, final String keyTooltip)
   {
      // The path fields are read-only, borderless and transparent so they read as labels showing
      // the computed folders.
      tf.setEditable(false);
      tf.setBorder(null);
      tf.setBackground(null);
      tf.setOpaque(false);
      tf.setFont(new Font(FONT_TAHOMA, Font.PLAIN, 11));
      tf.setColumns(10);
      tf.setToolTipText(Translation.getString(keyTooltip));
   }

   /**
    * Barre de boutons du bas
    */
   private void createBottomButtons()
   {
      final JPanel buttonPane = new JPanel();
      buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
      getContentPane().add(buttonPane, BorderLayout.SOUTH);
      {
         cancelButton = new JButton(Translation.getString("FirstLaunch_Dialog.ttc.cancelButton"), RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "check_cancel.png", 12));
         // Cancel clears the login and selected project so callers see no result, then hides and
         // disposes the dialog.
         cancelButton.addActionListener(e -> {
            m_UserLogin = "";
            m_projSelected = null;
            m_Returnstate = false;
            setVisible(false);
            dispose();
         });
         cancelButton.setFont(new Font(FONT_TAHOMA, Font.PLAIN, 14));
         cancelButton.setActionCommand("Cancel");
         buttonPane.add(cancelButton);
      }
      {
         final String btncaption= m_editorMode ? 
               Translation.getString("FirstLaunch_Dialog.ttc.editproject") :
                  Translation.getString("FirstLaunch_Dialog.ttc.openproject") ;
         okButton = new JButton(btncaption, RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "check_ok.png", 12));
         okButton.addActionListener(e -> SaveAndCloseDialog());
         okButton.setFont(new Font(FONT_TAHOMA, Font.BOLD, 14));
         // OK starts disabled; only the validation passes in projectPathModified and
         // userFolderModified enable it.
         okButton.setEnabled(false);
         okButton.setActionCommand("OK");
         buttonPane.add(okButton);
         // As default button, Enter triggers OK, but only while it is enabled.
         getRootPane().setDefaultButton(okButton);
      }
   }

   /**
    * Editeur de combobox affichant le dernier chemin du projet de la
    * configuration.
    */
   static class ConfigComboBoxEditor extends BasicComboBoxEditor
   {
      @Override
      public void setItem(final Object anObject)
      {
         // Only UserHostconfig items change the editor text, to that config's last project path;
         // any other item, such as a plain String, leaves the text as it was.
         if (anObject instanceof UserHostconfig)
         {
            final UserHostconfig cfg = (UserHostconfig) anObject;
            editor.setText(cfg.getlastProjectPath().toString());
         }
      }

   }

   /**
    * Initialisation du selecteur de projet
    */
   private void initializeProjectSelector()
   {
      m_cbProjectPath = new JComboBox<>();
      // A given project's combo can be neither typed in nor changed, so getCurrentInputPath falls
      // back to the stored config path.
      m_cbProjectPath.setEditable(projectIsSelectable);
      m_cbProjectPath.setEnabled(projectIsSelectable);
      panel_project.add(m_cbProjectPath, "cell 1 1,grow");

      //Alimentation de la liste:
      feedProjectSelector();

   }

   /**
    * Alimente la liste deroulante avec les projets connus.
    */
   private void feedProjectSelector()
   {
      final Vector<UserHostconfig> projectsPaths = new Vector<>();

      // In selectable mode the combo lists every stored host config and accepts dropped folders on
      // both the panel and the combo; otherwise it holds only the config for the given project,
      // created if needed.
      if(projectIsSelectable)
      {
         //Combobox editor:

         m_cbProjectPath.setRenderer(new BasicComboBoxRenderer());
         m_cbProjectPath.setEditor(new ConfigComboBoxEditor());
         //Evenement
         m_cbProjectPath.addActionListener(e -> projectPathModified());

         //Enable drag & drop of file
         new FileDrop(panel_project, (FileDrop.ListenerString) this::updateDropFile);
         new FileDrop(m_cbProjectPath, (FileDrop.ListenerString) this::updateDropFile);
         //List projects

         final List<UserHostconfig> hostconfigs = m_user.getHostconfigs();
         if (hostconfigs != null)
         for (final UserHostconfig userHostConfig : hostconfigs)
         {
            projectsPaths.add(userHostConfig);
         }
      }
      else
      {
         UserHostconfig hostconfig = m_user.getOrCreateConfig(m_config,m_projSelected);
         if(hostconfig != null)
            projectsPaths.add(hostconfig);

      }

      final ComboBoxModel<UserHostconfig> model = new DefaultComboBoxModel<>(projectsPaths);
      m_cbProjectPath.setModel(model);

      // With an empty list nothing is selected, so getSelectedConfig returns null and the typed
      // path is the only source.
      if (!projectsPaths.isEmpty())
         m_cbProjectPath.setSelectedIndex(0);
   }

   private void updateDropFile(final String sDropFile)
   {
      // A drop is ignored when the path is empty or no project can be read from it, leaving the
      // current selection untouched.
      if (RvUtil.isNullOrEmpty(sDropFile))
         return;
      if (MySurveyProject.readProjectAt(Paths.get(sDropFile), false) == null)
         return;
      addNewProjectIntoList(Paths.get(sDropFile));
   }

   private void addNewProjectIntoList(final Path pathNewProject)
   {
      m_projSelected = MySurveyProject.readProjectAt(pathNewProject,false);

      // Checked before getOrCreateConfig, because after that call a config always exists; only a
      // config that existed beforehand has a home folder and storage choice worth restoring.
      final boolean newProject = (m_user.getHostConfigForProject(m_config.get_HOSTCOMPUTER_NAME(),m_projSelected) == null);

      //config:

      final UserHostconfig cfgNew = m_user.getOrCreateConfig(m_config,m_projSelected);
      // Recording the project path in the config makes the combo editor display it when the entry
      // is selected.
      cfgNew.setLastProjectPath(m_projSelected.getPath());

      if (!newProject)
      {
         m_User_HostHomeFolder = cfgNew.userHomeDir();

         rb_storeInProjectFolder.setSelected(cfgNew.isUserPathInProject());
         m_rbStoreInUserDefinedFolder.setSelected(!cfgNew.isUserPathInProject());
      }

      // Lowering the flag keeps projectPathModified from running while the entry is removed and
      // reinserted; the finally block restores it even if the combo throws.
      frameIsInitialized = false;
      
      try
      {
         //UI:
         m_cbProjectPath.removeItem(cfgNew); //Pour eviter d'en avoir deux, si existe deja
         m_cbProjectPath.insertItemAt(cfgNew, 0);
      }
      finally
      {
         frameIsInitialized =true;
      }
      // Selecting the new first entry happens after the flag is restored, so the combo's listener
      // runs with the dialog active again.
      m_cbProjectPath.setSelectedIndex(0);
   }

   /**
    * Choose folder for new project
    * @return true if the folder was chosen successfully
    */
   private boolean chooseDirForNewProject()
   {
      // The directory chooser starts at the typed or stored project path; the new project is
      // created from the template in the chosen folder, then loaded like a chosen launch file.
      Path pathToProject = getCurrentInputPath();
      final File selectedFolder = JFXFileChooser.showDirectoryChooser(IFileChooser.SelectMode.OPEN_ONE,
            pathToProject.toFile(), new RvTranslation("FirstLaunch_Dialog.ttc.selectFolderNewProject"));
      if (selectedFolder == null)
         return false;
      if (RvProject.createNewProject(selectedFolder.toPath(), MySurveyProject.class, MySurveyProject.MS_TEMPLATE_PATH) == null)
         return false;
      final File xmlFile = MySurvey_ProjectLaunchFile.getLaunchFileFromPath(selectedFolder, false);
      updateDialogWithSelectedProject(xmlFile);
      return true;
   }

   /**
    *
    * @param projectXmlFile  File of the project launch
    */
   private void updateDialogWithSelectedProject(final File projectXmlFile)
   {
      if (projectXmlFile == null)
         return;

      // addNewProjectIntoList reads the project again from its folder and replaces m_projSelected,
      // so the launch file below is read on that new instance.
      m_projSelected = MySurveyProject.readProjectAt(projectXmlFile.toPath(), true);

      final Path pathProject = projectXmlFile.toPath().getParent();
      m_cbProjectPath.getEditor().setItem(pathProject.toString());
      addNewProjectIntoList(pathProject);
      m_projSelected.readProjectLaunchFile();//Polpuler les infos sur le projet
      updateDisplayedPaths();
   }

   /**
    * Choose the project file for current m_projSelected
    * @return true is success
    */
   private boolean chooseProjectFile()
   {
      final Path pathToProject = getCurrentInputPath();

      final List<FileChooser.ExtensionFilter> filters = new ArrayList<>();

      // The single filter accepts both launch file extensions; a chosen directory is resolved to
      // the launch file inside it.
      filters.add(new FileChooser.ExtensionFilter(Translation.getString("FirstLaunch_Dialog.ttc.mypXmlFilter"), "*.myp; *.xml"));

      final IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(
            IFileChooser.SelectMode.OPEN_ONE, pathToProject.toFile(), "", filters, null,
            new RvTranslation("FirstLaunch_Dialog.ttc.7"));

      if(!result.isValid())
         return false;

      File xmlFile = result.getFile();
      if (xmlFile.isDirectory())
         xmlFile = MySurvey_ProjectLaunchFile.getLaunchFileFromPath(xmlFile, false);

      updateDialogWithSelectedProject(xmlFile);
      return true;

   }

   /**
    * @return true if the path is a folder containing a project launch file
    */
   private boolean isProjectFolderPath(final Path path)
   {
      // Only an existing directory that contains a project launch file counts; a null or empty
      // path, a plain file or a folder without that file gives false.
      if (!RvUtil.isNullOrEmpty(path))
      {
         File candidateFile = path.toFile();
         if (candidateFile.isDirectory())
         {
            candidateFile = MySurvey_ProjectLaunchFile.getLaunchFileFromPath(candidateFile, false);
            if ((candidateFile != null) && candidateFile.exists())
               return true;
            return false;
         }
      }
      return false;
   }

   /**
    * Reloads the project from the current input path each time it names a valid project folder, so
    * a typed path replaces the previous selection.
    */
   private boolean updateProjectFromTextfield()
   {
      final Path pathProject = getCurrentInputPath();
      if (isProjectFolderPath(pathProject))
      {
         addNewProjectIntoList(pathProject);
         m_projSelected.readProjectLaunchFile();//Polpuler les infos sur le projet
         updateDisplayedPaths();
         return true;
      }
      return false;
   }

   @NotNull
   private Path getCurrentInputPath()
   {
      final UserHostconfig cfgSelected = getSelectedConfig();

      // The typed editor text wins over the selected config, so a path typed by hand is checked
      // before the stored one; a given project's combo cannot be typed in (its editor holds the
      // config's text, not a path).
      final String typedPath = projectIsSelectable ? m_cbProjectPath.getEditor().getItem().toString() : "";
      final Path path= Paths.get(typedPath);

      if (!RvUtil.isNullOrEmpty(path)) return path;

      if (cfgSelected != null)
         return cfgSelected.getlastProjectPath();
      return RvUtilFile.PATH_EMPTY;
   }

   /**
    * @return the selected configuration, or null
    */
   private UserHostconfig getSelectedConfig()
   {
      UserHostconfig cfgSelected = null;
      final Object selectedItem = m_cbProjectPath.getSelectedItem();
      if (selectedItem instanceof UserHostconfig)
      {
         cfgSelected = (UserHostconfig) selectedItem;
      }
      return cfgSelected;
   }

   /**
    * @param projectpathOK
    */
   private void updateSelectedProjectStatus(final boolean projectpathOK)
   {
      // A valid project shows a check icon, black text, owner and name, and an HTML info tooltip;
      // an invalid one shows a warning, red text and the prompt, and hides the info icon.
      final String tooltipText;
      final Color color;
      if (projectpathOK)
      {
         tooltipText = Translation.getString("FirstLaunch_Dialog.ttc.25");
         color = Color.BLACK;
         m_lblIconStatusProject.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "check_ok.png", 12));

         m_ProjectDisplayName = m_projSelected.getProjectOwner() + " - " + m_projSelected.getName();
         m_lblIconProjectInfo.setVisible(true);
         m_lblIconProjectInfo.setToolTipText(MySurvey_Tooltip.get_HtmlProjectTooltip(m_projSelected));
      }
      else
      {
         tooltipText = Translation.getString("FirstLaunch_Dialog.ttc.22");
         color = Color.RED;
         m_lblIconStatusProject.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "warning.png", 12));
         m_ProjectDisplayName = Translation.getString("FirstLaunch_Dialog.ttc.askProjectWindowed");

         m_lblIconProjectInfo.setVisible(false);
      }
      m_lblIconStatusProject.setToolTipText(tooltipText);
   
      m_lblProjet.setForeground(color);
      m_lblProjet.setText(m_ProjectDisplayName);
      m_lblProjet.setToolTipText(tooltipText);
      
      m_cbProjectPath.setForeground(color);
      m_cbProjectPath.setToolTipText(tooltipText);
      
   }

   private void initializeTextfield()
   {
      if (frameIsInitialized)
      {
         // Runs only after the frame is initialized; a read-only user base path hides the storage
         // option that is not currently chosen.
         m_tfUserLogin.setEditable(!m_config.get_USER_NAME_isReadOnly());

         final boolean isInProjectPath = m_config.get_USER_BASEPATH_isInProjectPath(m_projSelected);
         rb_storeInProjectFolder.setSelected(isInProjectPath);
         if (isInProjectPath)
            m_panelCustomFolder.setVisible(!m_config.get_USER_BASEPATH_isReadOnly());
         else
            panel_projectFolder.setVisible(!m_config.get_USER_BASEPATH_isReadOnly());
      }
   }

   /**
    ** Modifications de l'interface en fonction des actions de l'utilisateur.
    */

   private void projectPathModified()
   {
      // Order matters: the project is reloaded first, then status and displayed paths are
      // refreshed, then the login is checked, and only then the folder choice; OK needs all three
      // to pass.
      boolean projectPathOK = false;
      boolean userOK = false;

      if (frameIsInitialized)
      {
         m_tfStoreInProjectFolder.setEnabled(rb_storeInProjectFolder.isSelected());
         m_tfStoreInUserdefinedFolder.setEnabled(m_rbStoreInUserDefinedFolder.isSelected());
         m_btnBrowseUserFolder.setEnabled(m_rbStoreInUserDefinedFolder.isSelected());

         projectPathOK = updateProjectFromTextfield();

         updateSelectedProjectStatus(projectPathOK);

         updateDisplayedPaths();

         userOK = checkUserLogin();
         final boolean userFolderaccepted = userFolderModified(projectPathOK && userOK);
         okButton.setEnabled(projectPathOK && userOK && userFolderaccepted);
      }
   }

   private void userLoginModified()
   {
      final boolean loginValid = checkUserLogin();
      // A login edit revalidates the folder choice only while the input path still names a project
      // folder, without reloading the project.
      userFolderModified(loginValid && isProjectFolderPath(getCurrentInputPath()));

   }

   private boolean userFolderModified(final boolean projectPathValid)
   {
      boolean userFolderaccepted = false;

      if (frameIsInitialized)
      {
         m_tfStoreInProjectFolder.setEnabled(rb_storeInProjectFolder.isSelected());
         m_tfStoreInUserdefinedFolder.setEnabled(m_rbStoreInUserDefinedFolder.isSelected());
         m_btnBrowseUserFolder.setEnabled(m_rbStoreInUserDefinedFolder.isSelected());

         // Storage options are enabled only when the caller reports a valid project and login;
         // otherwise every storage control is disabled and the status icons hidden.
         if (projectPathValid)
         {
            rb_storeInProjectFolder.setEnabled(true);
            m_rbStoreInUserDefinedFolder.setEnabled(true);

            final boolean inProject = rb_storeInProjectFolder.isSelected();
            lb_icon_status_userdataproject.setVisible(inProject);
            m_lblIconStatusUserDefinedFolder.setVisible(!inProject);

            // The argument is true when storage is outside the project, which disables the
            // project-folder field; false disables the custom-folder field and browse button, so
            // the unchosen side is always greyed out.
            disableFolderStatusPart(!inProject);

            if (inProject)
               userFolderaccepted = updateUserFolderStatus(inProject,lb_icon_status_userdataproject);
            else
               userFolderaccepted = updateUserFolderStatus(inProject,m_lblIconStatusUserDefinedFolder);
         }
         else
         {
            //no project selected
            userFolderaccepted = false;
            rb_storeInProjectFolder.setEnabled(false);
            m_tfStoreInProjectFolder.setEnabled(false);
            lb_icon_status_userdataproject.setVisible(false);

            m_rbStoreInUserDefinedFolder.setEnabled(false);
            m_tfStoreInUserdefinedFolder.setEnabled(false);
            m_btnBrowseUserFolder.setEnabled(false);
            m_lblIconStatusUserDefinedFolder.setVisible(false);
         }
         // OK tracks this method's result directly, so it is disabled whenever the folder is
         // rejected or no valid project and login are reported.
         okButton.setEnabled(userFolderaccepted);
      }
      return userFolderaccepted;
   }

   private void disableFolderStatusPart(final boolean isInProject)
   {
      if (isInProject)
      {
         m_tfStoreInProjectFolder.setEnabled(false);
         lb_icon_status_userdataproject.setVisible(false);
      }
      else
      {
         m_tfStoreInUserdefinedFolder.setEnabled(false);
         m_btnBrowseUserFolder.setEnabled(false);
         m_lblIconStatusUserDefinedFolder.setVisible(false);

      }

   }

   /**
    * @param inProject
    * @param labelIconStatus
    * @return true if the user folder can be used
    */
   private boolean updateUserFolderStatus(final boolean inProject, final JLabel labelIconStatus)
   {
      boolean userFolderaccepted = false;
      File baseFolderFile = null;
      if (inProject)
         baseFolderFile = pathInProject().toFile();
      else
         baseFolderFile = pathNotInProject().toFile();

      if (baseFolderFile != null)
      {
         // The OK caption is restored here because updatefieldsLanguage sets the generic OK text
         // before revalidating.
         okButton.setText(m_editorMode ?
               Translation.getString("FirstLaunch_Dialog.ttc.editproject"):
                  Translation.getString("FirstLaunch_Dialog.ttc.openproject"));
         // An existing folder is accepted only if writable; a missing one is accepted with an
         // orange plus icon, since SaveAndCloseDialog creates it with mkdirs.
         if (baseFolderFile.exists())
         {
            labelIconStatus.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "check_ok.png", 12));
            labelIconStatus.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.14"));
            okButton.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "check_ok.png", 12));
            userFolderaccepted = baseFolderFile.canWrite();
         }
         else
         {
            labelIconStatus.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "plus_orange.png", 12));
            labelIconStatus.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.13"));
            okButton.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "plus_orange.png", 12));
            userFolderaccepted = true;//Mais ce serait bien d'assayer...
         }
      }
      // Any rejection, whether an unwritable existing folder or anything else, ends with the
      // warning icon and tooltip, overriding what was set above.
      if(userFolderaccepted==false)
      {
         labelIconStatus.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "warning.png", 12));
         labelIconStatus.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.11"));
      }
      return userFolderaccepted;
   }

   /**
    * @return true if the login is valid
    */
   private boolean checkUserLogin()
   {
      final String loginText = m_tfUserLogin.getText();
      boolean userOK;
      // A blank or whitespace-only login is rejected; otherwise the formatted name is written back
      // to the configuration and the field.
      if (loginText.trim().equals(""))
      {
         userOK = false;
         m_lblIconStatusUser.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "warning.png", 12));
         m_lblIconStatusUser.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.invalidLogin"));
      }
      else
      {

         m_UserLogin = RvConfiguration.get_UserformattedName(loginText);
         m_config.set_USER_NAME(m_UserLogin);//Pour la bonne forme
         m_tfUserLogin.setText(m_UserLogin);

         // The check icon means this host user already exists for the selected project; otherwise
         // an orange plus announces a new user, and without a project it is always the plus.
         if ((m_projSelected != null) && MySurveyUser.doesUserExist(m_config.get_OS_USER_APPLICATION_DATAPATH(), m_config.get_HOSTUSER_NAME(), m_projSelected))
         {
            m_lblIconStatusUser.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "check_ok.png", 12));
            m_lblIconStatusUser.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.21") + m_UserLogin + Translation.getString("FirstLaunch_Dialog.ttc.20"));
         }
         else
         {
            m_lblIconStatusUser.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOGUES_FOLDER, "plus_orange.png", 12));
            m_lblIconStatusUser.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.19") + m_UserLogin + Translation.getString("FirstLaunch_Dialog.ttc.18"));
         }

         updateDisplayedPaths();
         userOK = true;
      }
      return userOK;
   }

   private void updateDisplayedPaths()
   {
      // Both fields are always refreshed together so switching the radio buttons shows an
      // up-to-date path on each side.
      m_tfStoreInUserdefinedFolder.setText(pathNotInProject().toString());
      m_tfStoreInProjectFolder.setText(pathInProject().toString());
   }

   private Path pathInProject()
   {
      Path pathInProject;
      // Without a selected project there is no project folder, so the in-project path is
      // PATH_EMPTY.
      if (m_projSelected == null)
         pathInProject = RvUtilFile.PATH_EMPTY;
      else
         pathInProject = m_config.computeUserPath(m_projSelected, false, m_projSelected.getPath().toString());
      return pathInProject;
   }

   private Path pathNotInProject() {
      final String base = basePathNotInProject(); 
      return m_config.computeUserPath(m_projSelected, false, base);

   }

   /**
    * @return the base folder for user data outside the project
    */
   private String basePathNotInProject() {
      String pathNotInProject;
      if (!RvUtil.isNullOrEmpty(m_User_HostHomeFolder))
         pathNotInProject = m_User_HostHomeFolder;
      else
         pathNotInProject = m_config.rawUserBasepath();
      return pathNotInProject;
   }

   private void updatefieldsLanguage()
   {
      m_CurrentLanguage = RvTranslation.getLocale().getLanguage();
      // An empty locale language falls back to "en" so the selector always receives a concrete
      // code.
      if (m_CurrentLanguage.equals(""))
         m_CurrentLanguage = "en";
      m_newCurrentLanguage = m_CurrentLanguage;
      final String title = m_editorMode ?
            Translation.getString("FirstLaunch_Dialog.ttc.dialogEditortitle") :
               Translation.getString("FirstLaunch_Dialog.ttc.dialogtitle");
      setTitle(title);

      String licensetitle = Translation.getString("FirstLaunch_Dialog.lblNewLabel.text");
      final LicenseManager licenseManager = m_config.getLicenseManager();
      if (licenseManager != null)
      {
         final LicenceVersion licenseVersion = licenseManager.getLicenseVersion();
         // The translated template is formatted with the license version's translated name plus a
         // trailing space, or with the undefined-license text when no license manager exists.
         licensetitle = String.format(licensetitle,RvTranslation.getString(licenseVersion.getLicenseLangKey()) + " ");
      }
      else
         licensetitle = String.format(licensetitle,RvTranslation.getString("RvFunctionManager.ttc.licenseUNDEFINED") + " ");

      lb_licenseinfo.setText(licensetitle);
      lbl_versioninfo.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.9") + m_config.get_APPLICATION_PATH());

      m_btn_browseProject.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.openprojecttooltip"));
      if(m_btn_createProject!=null) m_btn_createProject.setToolTipText (Translation.getString("FirstLaunch_Dialog.ttc.createEmptyProject"));

      m_tfUserLogin.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.userlogin_tooltip"));
      lblAjoutDeLutilisateur.setText(Translation.getString("FirstLaunch_Dialog.ttc.lblAjoutDeLutilisateur"));
      m_tfStoreInProjectFolder.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.tb_storageInProjectFolder_tooltip"));
      m_btnBrowseUserFolder.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.btn_BrowseUserFolder_tooltip"));
      m_tfStoreInUserdefinedFolder.setToolTipText(Translation.getString("FirstLaunch_Dialog.ttc.tb_storageInUserdefinedFolder_tooltip"));

      cancelButton.setText(Translation.getString("FirstLaunch_Dialog.ttc.cancelButton"));
      okButton.setText(Translation.getString("FirstLaunch_Dialog.ttc.okButton"));

      rb_storeInProjectFolder.setText(Translation.getString("FirstLaunch_Dialog.ttc.0"));
      m_rbStoreInUserDefinedFolder.setText(Translation.getString("FirstLaunch_Dialog.ttc.rb_storageInUserdefinedFolder"));

      // Ending with a full revalidation refreshes the status tooltips, which also depend on the
      // language.
      projectPathModified();
   }

   /**
    * Sauvegarder la configuration, mettre la valeur de retour à vrai et fermer
    * la boîte.
    */
   private void SaveAndCloseDialog()
   {
      try
      {
         //Sauver le nouveau language, s'il a été modifié
         if (!RvUtil.isNullOrEmpty(m_newCurrentLanguage))
            MySurveyConfiguration.set_USERLANGUAGE(m_newCurrentLanguage);

         //Sauvegarder UserConfig
         m_config.writeUserConfig();

         //Creer le dossier user si necessaire et ajouter un userconfig - Le chemin user doit etre créé apres le write user config
         m_UserLogin = m_tfUserLogin.getText().trim();
         m_user.setMSUserName(m_UserLogin);

         Path selectedPathforUser;
         //get path from user dialog choice
         selectedPathforUser =rb_storeInProjectFolder.isSelected()?pathInProject():pathNotInProject();
         //Tester si le dosier existe
         final File testfolder = selectedPathforUser.toFile();
         // A missing user folder is created without asking, including any missing parents.
         if (!testfolder.exists())
         {
            //Le créer sans poser de question
            testfolder.mkdirs();
         }
         else
         {
            //Tester s'il contient déjà de données. Si oui, alors demander ce que l'on fait.
            if ((testfolder.list().length > 0) && m_config.get_WARN_USERFOLDER_EXIST())
            {
               final String msg = Translation.getString("FirstLaunch_Dialog.ttc.3")+
                     "\n"+selectedPathforUser+"\n"+
                     Translation.getString("FirstLaunch_Dialog.ttc.1");
               // The warning text also goes to standard output.
               System.out.println(msg);
               final int result = JOptionPane.showConfirmDialog(this, msg,
                     Translation.getString("FirstLaunch_Dialog.ttc.2"), JOptionPane.OK_CANCEL_OPTION);
               if (result != JOptionPane.OK_OPTION)
               {
                  selectedPathforUser = RvUtilFile.PATH_EMPTY;
               }
            }
         }

         if (!RvUtil.isNullOrEmpty(selectedPathforUser))
         {

            m_user.setMSUserName(m_UserLogin);
            final UserHostconfig config =m_user.getOrCreateConfig(m_config,m_projSelected);

            config.setPathUser(selectedPathforUser);
            config.setUserPathInProject(rb_storeInProjectFolder.isSelected());

            // In-project storage saves the project-path variable key as the base path instead of a
            // literal folder; outside storage saves the folder itself in both configuration and
            // host config.
            if(rb_storeInProjectFolder.isSelected())
               m_config.set_USER_BASEPATH(RvConfiguration.MSVariableKey.PROJECT_PATH.key());
            else
            {
               final String basePathNotInProject = basePathNotInProject();
               m_config.set_USER_BASEPATH(basePathNotInProject);
               config.setUserHomeDir(basePathNotInProject);
            }

            // Only this branch sets the return state to true and closes the dialog.
            m_Returnstate = true;
            setVisible(false);
            dispose();
         }
      }
      catch (final HeadlessException e)
      {
         setVisible(false);
         Rvlog.logger.debug(Rvlog.toString(e));
         // Without a display the dialog cannot run, so the process exits with status -1.
         System.exit(-1);
      }
   }

   /**
    * Folder panel events are accepted but cause no action in this dialog.
    */
   @Override
   public void fieldsModified(final FolderPanelEvent e)
   {
   }

}
