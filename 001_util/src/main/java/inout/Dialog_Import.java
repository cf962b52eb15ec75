/*
 * Collects the files to import through the inherited file chooser and lets the user set the file
 * unit, the source coordinate system, YZ inversion, primitive reconstruction, reference
 * (transient) mode and rules. It then turns each chosen path into one configured RvImportOperation
 * inside a single RvTaskImportFiles, which runs behind a modal progress dialog. Control runs from
 * askUserToSelect through showDialogandFileSelector and chooseAndselectFile, then refreshPanels
 * followed by refreshOptions, which reads the widgets refreshPanels builds. The Import button
 * calls importAndCloseDialog, which calls createImporter per file, and the task later calls
 * filesImportTaskIsFinished, which calls showResultRVM. The static s_pathMemorized and
 * s_formatMemorized are shared by all instances, so a new dialog opens on the last folder and
 * filter.
 */
package inout;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvTransformations;

import components.panelStatus.PanelCoordinates;

import io.files.FileFormatStyle;
import io.files.GroupFileFormat;
import io.files.IFileFormat;
import io.files.IGroupFileFormat;
import io.files.RvImportOperation;
import io.gen.ZipUtils;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.stage.FileChooser;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import main.MySurveyAppState;
import main.MySurveyTopFrame;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.SubscriptionObject;

import system.MySurveyConfiguration;

import tasks.RvTaskImportFiles;

import tools.Dialog_Transformation;

import tuples.Matrices;
import tuples.Vectors;

import util.IFileChooser;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.components.dialogs.RvProgressDialog;
import util.components.parsing.RvRuleManager;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;
import util.units.UnitOfLength;

import view.gen.IEventConsumer;

/**
 * Dialog used to select files and import them into the active project.
 **/
public class Dialog_Import extends ImportDialog implements IEventConsumer.KeyboardOnly
{
  private static final boolean USE_IMPORT_ADVANCEDOPTIONS = false;
  private static final boolean ALLOW_ATTACHED_DATA_TRANSIENT_MANAGEMENT = true;

  /**
   * Sentinel entry that refreshComboCS puts first in the coordinate-system combo, and selects,
   * only when every scanned file's format reports it can autodetect its coordinate system.
   */
  public static final RvCoordinateSystem CS_AUTODETECT				= new RvCoordinateSystem(null, null, IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED, "<Autodetect>", null);

  //-----------------------------------------------------------

  private static final long		serialVersionUID	= 1L;

  //-----------------------------------------------------------

  /**
   * Allows the reconstruction of primitives on import.
   */
  private static boolean	s_allowSmartObj					= true;


  /**
   * Created in importAndCloseDialog just before the task, so it stays null until the user confirms
   * an import; filesImportTaskIsFinished relies on it being set by then.
   */
  @Nullable
  public RvProgressDialog				m_dlgProgress											= null;
  /**
   * Rebuilt on each import; getNotif returns null while it is unset.
   */
  @Nullable
  RvTaskImportFiles								m_taskImportFiles									= null;

  private JButton										m_btnImport,
                                      m_btnCancel;	// explicit OK / Cancel buttons

  /** Text field showing the selected file names */
  private JTextField							m_tfFileName;
  /**
   * Besides showing the singular or plural files label, a non-null value tells createPanelBrowse
   * that the browse row already exists.
   */
  private JLabel                  m_lblFiles;

  private JCheckBox							  m_cbImportInMotor;		// Flip YZ checkbox
  private JCheckBox							  m_cbReconstructPrimitives;		// Reconstruction checkbox
  /**
   * Selected means reference import: importers are not stored in the user DB, write transient data
   * and go under the ImportedFiles system group instead of the default group.
   */
  private JCheckBox							  m_cbTransientMode;

  /**
   * Its state is copied into the global RvRuleManager when the import starts, so the choice
   * outlives the dialog.
   */
  @Nullable
  private JCheckBox								m_cbxEnableRules;	// Rules activation checkbox.

  private JComboBox<UnitOfLength>	m_cmbUnits;
  /**
   * Created once and only repopulated afterwards, so the instance placed in m_pnlUnits stays the
   * one read by createImporter and openAdvanced.
   */
  private JComboBox<IRvCoordinateSystem> m_cmbCS;

  private JCheckBox							  m_cbAllowNullDimensionObjects;		// Accept null dimension objects

  private MySurveyConfiguration 		m_cmMySurvey;
  private MySurveyAppState					m_appState;
  /**
   * A non-null value means the units row exists; refreshOptions also enables or disables all its
   * children together.
   */
  private JPanel										m_pnlUnits										= null;
  /**
   * Kept across refreshes but emptied and refilled each time, so every refresh puts the option
   * checkboxes back to their defaults.
   */
  private JPanel										m_pnlOptions									= null;

  /** Last used file format. */
  private static  IFileFormat	s_lastUsedFileFormat											= null;

  // closes the dialog on ESC
  ActionListener											m_escapeKeyActionListener					= (e) -> dispose();

  /**
   * Translation vector, kept when the dialog is re-opened
   */
  private Vectors.Vector3d												m_translateVector3d;
  /**
   * Rotation vector
   */
  private Vectors.Vector3d												m_rotateVector3d;

  /** Last chosen folder. */
  @Nullable
  protected static File									s_pathMemorized										= null;
  /** Last chosen format of files. */
  @Nullable
  protected static FileChooser.ExtensionFilter				s_formatMemorized									= null;

  /**
   * RVM import operations whose results are shown once the import is finished.
   */
  private List<RvImportOperation> m_rvIoRVMImportedFiles;

  /**
   * Display the dialog box and the file selector
   * @param appState
   * @param cfg
   */
  public static void askUserToSelect(final MySurveyTopFrame appFrame,
                                     final MySurveyAppState appState,
                                     final MySurveyConfiguration cfg)
  {
    // The constructor only builds the widgets; the dialog becomes visible later, from
    // chooseAndselectFile, once files are chosen.
    final Dialog_Import dlgImport = new Dialog_Import(appFrame, appState, cfg);
    // Clears the file field and opens the chooser; cancelling the chooser disposes this dialog.
    dlgImport.showDialogandFileSelector(true, true);
  }

  /**
   * Creates the import dialog
   */
  public Dialog_Import(final Window parent, final MySurveyAppState as, final MySurveyConfiguration cm)
  {
    super(parent,as);

    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    setResizable(true);
    setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource("icons/logo16x16.png")));

    setTitle(Translation.getString("Dialog_Import.ttc.title"));

    //

    // usefull ref on another gui classes
    m_cmMySurvey = cm;
    m_appState = as;

    //
    // 3D Translation vector
    m_translateVector3d = new Vectors.Vector3d(0.0, 0.0, 0.0);
    // Rotation vector
    m_rotateVector3d = new Vectors.Vector3d(0.0, 0.0, 0.0);

    // close the dialog when ESC is pressed
    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // WHEN_IN_FOCUSED_WINDOW makes ESC close the dialog whichever child holds the focus, going
    // through dispose so the cursor and key consumer are released.
    rootPane.registerKeyboardAction(m_escapeKeyActionListener,stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

    // set layout and size

    getContentPane().setLayout(new MigLayout("wrap 1", "[480px,grow]", "[][][][]"));

    // Must run here because showDialogandFileSelector and refreshOptions use m_tfFileName,
    // m_cbTransientMode and the other widgets created by the panel builders.
    refreshPanels();

    // Registers the dialog as a keyboard consumer; consumeKeyEvent answers true for every event
    // and dispose removes the registration.
    m_appState.pushConsumer(this);
  }

  //---------------------------------------------------------------------

  /**
   * Creates the missing panels and packs the dialog.
   */
  public void refreshPanels()
  {
    // Browse, units and actions are built only on the first call, while the options panel is
    // rebuilt on every call; pack then sizes the window to the result.
    createPanelBrowse();
    createPanelUnits();
    createPanelOptions();
    createPanelActions();
    pack();
  }

  /**
   * Entry point for callers that already hold the file list: it sets the inherited m_vFiles
   * directly and skips the chooser, then lays out and shows the dialog.
   */
  public void askToImport(List<File> files)
  {
    m_vFiles = files;
    refreshPanels();
    refreshOptions();
    setLocationRelativeTo(this);
    setVisible(true);
  }

  /**
   * Accede aux formats de fichiers selectionnes.
   * @return the selected files formats
   */
  @SuppressWarnings("null")
  protected Set<GroupFileFormat> getFileBatchTypes()
  {
    // Each file adds every GroupFileFormat that reports it can read it, and the set removes
    // duplicates; for example two OBJ files and one RVM give two entries, and an empty file list
    // gives an empty set.
    Set<GroupFileFormat> vTypes = new HashSet<>();
    for (File file : getFiles())
    {
      for (GroupFileFormat format : GroupFileFormat.values())
      {
        if (format.knowsHowToRead(file))
          vTypes.add(format);
      }
    }
    return vTypes;
  }

  /**
   * Creates the file selection panel
   */
  private void createPanelBrowse()
  {
    // The label doubles as a guard, so repeated refreshPanels calls do not add a second browse
    // row.
    if (m_lblFiles != null)
      return;

    // Basic grid layout : selected files names and a button opening the file selection window
    final JPanel pnlBrowse = new JPanel();
    pnlBrowse.setBorder(null);
    // Row 0 of the single-column content grid; units, options and actions use rows 1, 2 and 3.
    getContentPane().add(pnlBrowse, "cell 0 0,growx,aligny center");
    pnlBrowse.setLayout(new MigLayout("", "[][grow]", "[14px,grow]"));

    m_lblFiles = new JLabel();
    pnlBrowse.add(m_lblFiles, "cell 0 0,alignx trailing");

    // Text box for selected files name(s)
    m_tfFileName = new JTextField();

    // Re-evaluates the Import button after each key release through checkPathforFile.
    m_tfFileName.addKeyListener(
        new KeyAdapter()
        {
          @Override
          public void keyReleased(KeyEvent e)
          {
            checkPathforFile();
          }
        });

    pnlBrowse.add(m_tfFileName, "flowx,cell 1 0,growx");
    m_tfFileName.setEditable(false);

    final JButton btnLoadfiles = new JButton();
    // Opens the chooser again from inside the dialog; a new selection replaces the file list and
    // rebuilds the options, while cancelling disposes the whole dialog.
    btnLoadfiles.addActionListener((e) -> chooseAndselectFile(this, false));
    btnLoadfiles.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png", 16));
    btnLoadfiles.setMaximumSize(new Dimension(30, 30));
    btnLoadfiles.setFocusPainted(false);
    pnlBrowse.add(btnLoadfiles, "cell 1 0");
    pnlBrowse.revalidate();
  }

  /**
   * Creates the panel for the units and the coordinate system of the files
   */
  @SuppressWarnings("unchecked")
  private void createPanelUnits()
  {
    // Built only once; later refreshes update its combos in place.
    if (m_pnlUnits != null)
      return;

    m_pnlUnits = new JPanel();
    getContentPane().add(m_pnlUnits, "cell 0 1,grow");
    m_pnlUnits.setLayout(new MigLayout("", "[74px][:110px:200px,grow][:50px:100px,grow]", "[20px:25px][20px:25px]"));

    // Import : set units to be used

    JLabel lblUnits = new JLabel(Translation.getString("Dialog_Import.ttc.fileUnits"));
    m_pnlUnits.add(lblUnits, "cell 0 0,growx,aligny center");

    m_cmbUnits = new JComboBox<>();
    m_cmbUnits.setModel(new DefaultComboBoxModel<>(UnitOfLength.values()));
    // METRE is the preselected unit, so readScaleFactor always finds a selection unless the user
    // changes the model.
    m_cmbUnits.setSelectedItem(UnitOfLength.METRE);
    m_pnlUnits.add(m_cmbUnits, "cell 1 0,growx, growy");

    //	add choice of source coord system

    JLabel lblCS =  new JLabel(RvTranslation.getString("Dialog_Import.ttc.coordSys"));
    m_pnlUnits.add(lblCS, "cell 0 1,growx");
    lblCS.setToolTipText(RvTranslation.getString("Dialog_Import.ttc.coordSys.tooltip"));

    // Passing null only creates an empty combo for the layout; refreshOptions later fills it with
    // a non-null autodetect flag.
    refreshComboCS(null);
    m_pnlUnits.add(m_cmbCS, "cell 1 1,growx, growy");
  }

  /**
   * Tri-state flag: null on the first call creates a bare combo; TRUE fills the existing combo
   * with CS_AUTODETECT followed by all systems and selects it; FALSE fills it with all systems
   * only and selects a copy of the current coordinate system. For example, a batch whose formats
   * all autodetect gives [<Autodetect>, A, B, ...] with <Autodetect> selected.
   */
  private void refreshComboCS(Boolean bAutodetect)
  {
    IRvCoordinateSystem[] aPrefix = { CS_AUTODETECT };

    if (!Boolean.TRUE.equals(bAutodetect))
    aPrefix = new IRvCoordinateSystem[]{ };

    if (m_cmbCS == null)
      m_cmbCS = (bAutodetect == null ? new JComboBox<IRvCoordinateSystem>() : createComboCS(aPrefix));
    else
      populateComboCS(m_cmbCS, aPrefix);

      m_cmbCS.setSelectedItem( aPrefix.length == 0
                ? RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem()
                : aPrefix[0]  );
  }

  /**
   * Verifie que les fichiers selectionnes sont du type specifie.
   * @param format : file format for testing
   * @return true if all the selected files are of the specified format only.
   */
  protected boolean isSingleFormatSelected(GroupFileFormat format)
  {
    // True only when the batch resolves to exactly this one format; a mixed batch or an empty
    // selection gives false.
    Set<GroupFileFormat> vFormats = getFileBatchTypes();
    if (vFormats.size() == 1 && vFormats.contains(format))
      return true;
    return false;
  }

  /**
   * Open the advanced dialog box {m_translateVector3d,m_rotateVector3d,m_cmbCS}
   */
  private void openAdvanced()
  {
    // Open advanced import dialog box
    final JFrame frame = RvAppState.getCurrent().getApplicationFrame();
    final RvProject proj = RvSelectionManager.getActiveProject();
    // The transform dialog opens in IMPORT mode on the active project and is seeded with the
    // current vectors, source coordinate system and unit.
    Dialog_Transformation dialog = new Dialog_Transformation(frame, null, proj, Dialog_Transformation.OpenModes.IMPORT);


    dialog.setDisplacementReal(m_translateVector3d);
    dialog.setRotationReal(m_rotateVector3d);
    dialog.setSourceCS((IRvCoordinateSystem)(m_cmbCS.getSelectedItem()));
    dialog.setSourceUnit((UnitOfLength) m_cmbUnits.getSelectedItem());


    // The values are read back only after setVisible returns, so the fields keep their old values
    // until then.
    dialog.setVisible(true);

    // if the dialog was cancelled, keep the current values
    if (dialog.getLastCloseOperation() == JFrame.DISPOSE_ON_CLOSE)
      return;

    // get back the data collected from the transform dialogue

    // Update the translation vector
    m_translateVector3d = dialog.readDisplacementReal();
    // Update the rotation vector
    m_rotateVector3d = dialog.readRotationReal();
    // Writes the coordinate system and unit chosen in the transform dialog back into this dialog's
    // combos, so createImporter uses them.
    m_cmbCS.setSelectedItem(dialog.readSourceCS());
    m_cmbUnits.setSelectedItem(dialog.readSourceUnit());
  }

  /**
   * Get the last translate vector chosen in the advanced dialog box
   * @return Last input vector3d
   */
  public Vectors.Vector3d readDisplacementReal()
  {
    return m_translateVector3d;
  }

  /**
   * Get the last rotation vector chosen in the advanced dialog box
   * @return Last input vector3d
   */
  public Vectors.Vector3d readRotationReal()
  {
    return m_rotateVector3d;
  }

  //---------------------------------------------------------------------

  /**
   * Creates a combo box listing all the coordinate systems.
   * @return a Gui JComboBox of IRvCoordinateSystem choices
   */
  public static JComboBox<IRvCoordinateSystem> createComboCS()
  {
    // An empty prefix gives a combo that lists only the coordinate systems.
    final  IRvCoordinateSystem[]	   ar = new IRvCoordinateSystem[]{};
    return createComboCS(ar);
  }

  /**
   * Creates a combo box listing the given prefix followed by all the coordinate systems.
   * @return a Gui JComboBox of IRvCoordinateSystem choices
   */
  public static JComboBox<IRvCoordinateSystem> createComboCS(final IRvCoordinateSystem[] listPrefix)
  {
    JComboBox<IRvCoordinateSystem> cmbCS = new JComboBox<>();
    populateComboCS(cmbCS, listPrefix);
    return cmbCS;
  }

  /**
   * With a null prefix the full list is returned unchanged; otherwise the prefix comes first, for
   * example {CS_AUTODETECT} and [A, B] give [CS_AUTODETECT, A, B].
   */
  public static IRvCoordinateSystem[] concatPrefixWithAll(final IRvCoordinateSystem[] listPrefix)
  {
    IRvCoordinateSystem[] aAll = RvSelectionManager.getAllCoordinateSystems(true);
    if (listPrefix == null)
      return aAll;
    return RvUtil.concat(listPrefix, aAll);
  }

  public static void populateComboCS(JComboBox<IRvCoordinateSystem> cmbCS, final IRvCoordinateSystem[] listPrefix)
  {
    // The model is replaced as a whole, which drops the previous selection; refreshComboCS selects
    // an item again right after.
    cmbCS.setRenderer(new PanelCoordinates.CoordSysComboRender());
    cmbCS.setModel(new DefaultComboBoxModel<>(concatPrefixWithAll(listPrefix)));
  }

  private void createPanelOptions()
  {
    // Reusing the panel and calling removeAll keeps its place in the layout, while the checkboxes
    // below are recreated and lose their previous states.
    if (m_pnlOptions == null)
      m_pnlOptions = new JPanel();
    else
      m_pnlOptions.removeAll();
    // Adding a component that already sits in this container removes it first, so the panel still
    // fills cell 0 2 only once.
    getContentPane().add(m_pnlOptions, "cell 0 2,grow");

    m_pnlOptions.setLayout(new MigLayout("wrap 1", "[]", ""));

    // Import : force YZ inversion case
    m_cbImportInMotor = new JCheckBox(Translation.getString("Dialog_Import.ttc.invertYZAxes"));
    m_pnlOptions.add(m_cbImportInMotor);
    m_cbAllowNullDimensionObjects = new JCheckBox(Translation.getString("Dialog_Import.chckbxAutoriserObjetsDe.text"));
    // Always checked and disabled, so this option cannot be turned off here.
    m_cbAllowNullDimensionObjects.setSelected(true);
    m_cbAllowNullDimensionObjects.setEnabled(false);
    m_pnlOptions.add(m_cbAllowNullDimensionObjects);
    m_cbReconstructPrimitives = new JCheckBox(Translation.getString("Dialog_Import.ttc.PrimitivesReconstruction"));
    m_pnlOptions.add(m_cbReconstructPrimitives);
    m_cbReconstructPrimitives.setSelected(true);
    // The static flag only sets the initial state; refreshOptions then enables it from the formats
    // of the selected files.
    m_cbReconstructPrimitives.setEnabled(s_allowSmartObj);

    // Import : transient mode case
    m_cbTransientMode = new JCheckBox(Translation.getString("Dialog_Import.ttc.ImportAsReference"));
    m_cbTransientMode.setSelected(true);
    m_pnlOptions.add(m_cbTransientMode);


    // Rules activation or deactivation.
    m_cbxEnableRules =  new JCheckBox((Icon) null, RvRuleManager.getCurrent().isEnabled());
    m_cbxEnableRules.setText(RvTranslation.getString("DisplayParameters_Dialog.ttc.rulesEnabled"));
    m_cbxEnableRules.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.rulesEnabled.tooltip"));
    m_pnlOptions.add(m_cbxEnableRules);
  }

  /**
   * Creates the panel with the OK and Cancel buttons
   */
  private void createPanelActions()
  {
    // The Cancel button doubles as the guard that the action row exists.
    if (m_btnCancel != null)
      return;

    // Import button
    final JPanel pnlButtonValidate = new JPanel();
    pnlButtonValidate.setBorder(null);
    getContentPane().add(pnlButtonValidate, "cell 0 3,growx,aligny center");
    pnlButtonValidate.setLayout(new MigLayout("", "[109px][grow, fill][200px:n:200px]", "[33px]"));

    m_btnCancel = new JButton(Translation.getString("Dialog_Import.ttc.cancel"));
    m_btnCancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 12));
    pnlButtonValidate.add(m_btnCancel, "cell 0 0,grow");

    m_btnCancel.addActionListener( (e) ->
    {
        // Goes through the overridden dispose, so the cursor and key consumer are released.
        dispose();
    });
    m_btnCancel.setActionCommand("Cancel");

    //
    m_btnImport = new JButton(Translation.getString("Dialog_Import.ttc.importFileButton"));
    m_btnImport.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", 16));
    pnlButtonValidate.add(m_btnImport, "cell 2 0,grow");

    m_btnImport.addActionListener( (e) -> {
       importAndCloseDialog();
    });
    m_btnImport.setActionCommand("OK");
    // Makes Enter trigger importAndCloseDialog.
    getRootPane().setDefaultButton(m_btnImport);
  }

  /**
   * Rafrechit l'etat du bouton Import selon la valeur de m_tfFileName. It checks that the first filename is associated to an existing file
   */
  private void checkPathforFile()
  {
    // Only the first ';'-separated path is tested: for "a.obj; b.rvm; " just "a.obj" decides. An
    // empty field splits to one empty name, which does not exist, so Import is disabled.
    boolean	atleastOneFileExist	= false;

    String selectedfilename = m_tfFileName.getText().trim();

    final String tfContent = m_tfFileName.getText().trim();
    final String[] selectedfilenames = tfContent.split(";");
    if (selectedfilenames != null && selectedfilenames.length > 0)
    {
      selectedfilename = selectedfilenames[0];
    }

    final File importfile = new File(selectedfilename);
    if (importfile.exists())		{atleastOneFileExist = true;}
    m_btnImport.setEnabled(atleastOneFileExist);
  }

  /**
   * Affiche l'interface de dialogue et le selecteur d'import de fichier(s) si le parametre showSelectionFileDialog = true
   * @param showSelectionFileDialog : true shows the file selection dialog
   * @param clearFileNames : true wipes out the content of of the m_tfFileName text box containing imported files paths.
   */
  public void showDialogandFileSelector(final boolean showSelectionFileDialog, final boolean clearFileNames)
  {
    // Wipes the field before any new selection fills it again.
    if (clearFileNames)		m_tfFileName.setText("");

    // start the file selection dialog ?
    if (showSelectionFileDialog)
    {
      // show the file selection dialog
      chooseAndselectFile(getParent(), true);
    }
  }

  /**
   * Affiche le selectionneur de fichiers(s) puis le dialogue.
   * @param parentFrame
   * @param bFilterAll
   *
   */
  private void chooseAndselectFile(Component parentFrame, boolean bFilterAll)
  {
	// The main project is one of the inputs used to pick the chooser's starting folder.
	final IRvProject	mainproject			= RvProjectManager.getCurrent().getMainProject();

    final JFrame applicationMainFrame = m_appState.getCore().getFrame();
    // Resets the main frame's cursor before the chooser opens.
    applicationMainFrame.setCursor(Cursor.getDefaultCursor());	// Reset cursor

    // Falls back to the application frame when the caller has no parent.
    if (parentFrame == null)
      parentFrame= applicationMainFrame;

    // Preselect directory according to previous selections
    s_pathMemorized = getDefaultChooseFolder(s_pathMemorized,m_cmMySurvey,mainproject);

    // Select ONE or more import file(s)
    if (!chooseFiles())
    {
      // Cancelling the chooser closes this dialog too, so the dialog is only ever shown with files
      // selected.
      dispose();
      return;
    }
    refreshPanels();
    refreshOptions();
    // Files are chosen before the dialog is positioned and shown, so refreshOptions can fill in
    // their names and counts first.
    setLocationRelativeTo(parentFrame);
    setVisible(true);
  }

  //-----------------------------------------------

  /**
   * Refresh dialog options according to format/extension of the selected files.
   */
  public void refreshOptions()
  {
    // Disabled first and enabled again only from what the file scan below allows.
    m_cbReconstructPrimitives.setEnabled(false);

    m_cbTransientMode.setEnabled(false);
    m_cbImportInMotor.setEnabled(false);

    StringBuilder stringSelectedFileName = new StringBuilder();
    boolean bUnits = true;
    boolean bYZ = true;
    boolean bTransient = true;
    boolean bPrim = true;
    boolean bAutodetect = true;

    // bYZ, bUnits and bPrim are overwritten by each file whose format is a group format, so the
    // last such file decides them; bAutodetect is ANDed, so one file that cannot autodetect makes
    // it false for good. Files with other formats leave all four flags as they are.
    for (File f : getFiles())
    {
       final IRvFileExt.RvFileExt ext = new IRvFileExt.RvFileExt(f);
       // A lookup that gives no group format, null included, fails the instanceof test below.
       final IFileFormat format = FileFormatStyle.GROUP.getByExt(ext);

      if (format instanceof IGroupFileFormat)
      {
        final IGroupFileFormat formatGroup = (IGroupFileFormat) format;
        bYZ = formatGroup.canInvertYZ();
        if (bAutodetect)
          bAutodetect = formatGroup.canAutoDetect(f);
        bUnits = formatGroup.canBeTransformed();
        bPrim = formatGroup.canReconstructPrim();
      }

      // Joining with "; " matches the split on ';' and the trim done when importing.
      stringSelectedFileName.append(f.getPath());
      stringSelectedFileName.append("; ");
    }

    // Modify the UI according to results of the file(s) parameters scan
    m_cbImportInMotor.setEnabled(bYZ);
    // Reconstruction is hidden as well as disabled when the deciding format cannot rebuild
    // primitives.
    m_cbReconstructPrimitives.setVisible(bPrim);
    m_cbReconstructPrimitives.setEnabled(bPrim);
    m_cbTransientMode.setEnabled(bTransient);
    m_tfFileName.setText(stringSelectedFileName.toString());

    // With no scanned file bAutodetect stays true, so the combo still offers autodetection.
    refreshComboCS(bAutodetect);

    int nbfiles = getFiles().size();
    m_lblFiles.setText(Translation.getString(nbfiles == 1 ? "Dialog_Import.ttc.filelabel" : "Dialog_Import.ttc.fileslabel"));

    // The translated pattern gets the file count, so three files produce the plural text with 3.
    m_btnImport.setText(String.format(
    									Translation.getString(nbfiles == 1 ? "Dialog_Import.ttc.importFileButton" : "Dialog_Import.ttc.importFilesButton")
    									,nbfiles));

    // if only one of the selected files can't be stored into the User DB, then we disable this option
    boolean bAllowStoreInDB = true;

    // Stops at the first file that refuses user-DB storage; one such file locks the reference mode
    // on for the whole batch.
    for ( File f : getFiles() )
    {
    	if (!RvImportOperation.allowStorageInUserDB(f))
    	{
        bAllowStoreInDB = false;
        break;
    	}
    }

    m_cbTransientMode.setEnabled(bAllowStoreInDB);

    // always suggest the transient mode
    m_cbTransientMode.setSelected(true);

    // Unit and coordinate-system choices are disabled together when the deciding format reports it
    // cannot be transformed.
    RvUtilComponent.setEnabledPropagate(m_pnlUnits, bUnits);

    // Rules activation or deactivation.
    if (m_cbxEnableRules != null)
      m_cbxEnableRules.setSelected(RvRuleManager.getCurrent().isEnabled());

    // Import is enabled here whatever checkPathforFile would decide, since the list comes from the
    // chooser.
    m_btnImport.requestFocus();
    m_btnImport.setEnabled(true);
  }

  /**
   * Counts the native-format files whose archive contains attached files and returns true as soon
   * as the count is positive; a file that cannot be read is logged and counted as having none.
   */
  private boolean checkIfFilesContainsAttachedFiles()
  {
    final String tfContent = m_tfFileName.getText().trim();
    final String[] selectedfilenames = tfContent.split(";");

    int nbFilesContaingAttachedFiles = 0;
    for (String currentfilename : selectedfilenames)
    {
      currentfilename = currentfilename.trim();

      IRvFileExt.RvFileExt ext = new IRvFileExt.RvFileExt(currentfilename);
      if (RvUtilFormat.isNative(ext))
      {
        try
        {
          boolean containsAttachedFiles = ZipUtils.isZipContainingAttachedFiles(currentfilename);
          if (containsAttachedFiles)
            nbFilesContaingAttachedFiles ++;
        }
        catch (IOException e)
        {
          Rvlog.logger.error("Error while checking content of file "+currentfilename+": "+e.getMessage());
        }
      }
    }

    if (nbFilesContaingAttachedFiles > 0)
      return true;
    return false;
  }

  /**
   * call back when a file import task is finished.
   */
  public void filesImportTaskIsFinished()
  {
    // Callback handed to the task as this::filesImportTaskIsFinished; it hides the progress dialog
    // and then reports the RVM results.
    m_dlgProgress.setVisible(false);
    Rvlog.logger.info("All import tasks are finished.");

    showResultRVM();
  }

  /**
   * Imports the file(s) whose paths are stored in m_tfFileName and closes the dialog.
   * It runs the import operation(s) as a single batch.
   */
  private void importAndCloseDialog()
  {
  	// Persists the rules checkbox into the global manager before any importer is built.
  	RvRuleManager.getCurrent().setEnabled(m_cbxEnableRules.isSelected());

    // Wait cursor until dispose, later in this method, puts back the default one.
    m_appState.setApplicationWaitCursor(this);
    Thread.yield();
          // Both buttons are locked so a second click cannot start another batch.
          m_btnImport.setEnabled(false);
        m_btnCancel.setEnabled(false);
        SwingUtilities.invokeLater(() ->
        {
          m_btnImport.setText("  Import en cours  ");
        });
        Thread.yield();

    final String		tfContent				= m_tfFileName.getText().trim();
    // The trim removes the trailing "; " separator first, and split drops trailing empty strings,
    // so "a.obj; b.rvm;" gives two names and nbfiles is 2.
    final String[]	selectedfilenames	= tfContent.split(";");

    IRvProject destProject = RvSelectionManager.getActiveProject();
    RvDE destDE = destProject.getDE();
    // Created on demand, so reference imports always have this system group to go to.
    RvDEItemGroup importFilesgroup = destDE.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.ImportedFiles);
    RvDEItemGroup defaultGroup = destDE.getDefaultGroup();

    // Reset for each batch; createImporter adds the RVM importers so showResultRVM can summarise
    // them.
    m_rvIoRVMImportedFiles = new ArrayList<>();

    int nbfiles = selectedfilenames.length;

    // Application modal; it is shown only after the task has started.
    m_dlgProgress = new RvProgressDialog( this, Dialog.ModalityType.APPLICATION_MODAL, RvTranslation.getString("Dialog_Import.ttc.importFilesStart", nbfiles ), true, true, "icons/dialogues/import.png");

    // progress callback
    BiConsumer<Float, String> updater = (fPercent,text) ->
    	{
        // Guards progress calls that arrive while no progress dialog exists.
        if (m_dlgProgress == null)
          return;
        // Percent values are scaled to a fraction, for example 42 becomes 0.42.
        if (fPercent != null)
          m_dlgProgress.setProgress(fPercent / 100f);
        if (text != null)
          m_dlgProgress.get_additionalInfoLabel().setText(text);
      };
    // The same updater feeds the dialog and the notification sub-progress; the method reference is
    // the completion hook.
    m_taskImportFiles = new RvTaskImportFiles(null/*comp*/,m_dlgProgress, updater, this::filesImportTaskIsFinished);
  	IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif("In progress...", "Import Task", 0f);
    notif = notif.createSub(updater);
    m_taskImportFiles.setNotif(notif);

  	List<RvImportOperation> vImports = m_taskImportFiles.getImportOperations();

  	// An unchecked reference box means storing in the user DB.
  	boolean bStoreInDB = !m_cbTransientMode.isSelected();

  	// The parent node that every importer of this batch attaches its groups to.
  	RvDEItemGroup	destGroup = bStoreInDB ? defaultGroup : importFilesgroup;
    RvGroupStructureNode fatherGroupNode = destGroup.getGroupStructureNode();

    //
    for (String thefile : selectedfilenames)
    {
      String currentfilename = thefile.trim();

        // createImporter reads getNotif, so the task must already exist, as it does here.
        RvImportOperation importer = createImporter(destProject,m_rvIoRVMImportedFiles,bStoreInDB,fatherGroupNode,currentfilename);
        vImports.add(importer);
    }
    // Disposed before execution so the options window closes while the progress dialog takes over.
    dispose();

    //-----

    if (m_rvIoRVMImportedFiles.isEmpty() && vImports.isEmpty())
    {
      Rvlog.logger.error("There were no import operations!");
    }
    else
    {
      // start the execution of the task
  		if (!m_taskImportFiles.getImportOperations().isEmpty())
    	{
      	// The task is started before the modal progress dialog is shown, because setVisible on a
      	// modal dialog blocks until it is hidden.
      	String sText = RvTranslation.getString("Dialog_Import.ttc.importFilesStart", m_taskImportFiles.getImportOperations().size());
      	notif.setText(sText);
    		m_taskImportFiles.execute();
    		m_dlgProgress.setVisible(true);
    	}
    }
  }

  /**
   * Configures one importer per file: group and storage flags, then format-specific preparation,
   * then the user-to-project matrix from the format, the file path, the selected coordinate
   * system, the scale factor and the destination project.
   */
  public RvImportOperation createImporter(final IRvProject destProject, final List<RvImportOperation> rvIoRVMImportedFiles, boolean bStoreInDB
  		,final RvGroupStructureNode fatherGroupNode, final String currentfilename)
  {
      File currentFileToRead = new File(currentfilename);
      String currentFileToReadNameOnly = currentFileToRead.getName();

      RvImportOperation importer = new RvImportOperation(m_appState, new File(currentfilename));

      // groups options
      importer.setStoreInDB(bStoreInDB);
      importer.setOneSingleGroup(false);
      importer.setShowInViews(false, false, false);
      importer.setReadOnly(false);
      importer.setAddToDE(true);
      importer.setAddTransientDataToProject(true);
      // Transient data is written only for reference imports, the opposite of DB storage.
      importer.setWriteTransientData(!bStoreInDB);
      importer.setFireEventGroupAdded(true);
      importer.setFatherGroupNode(fatherGroupNode);

      importer.convertRVMBinaryToAscii(false);

      importer.setMultithreaded(false);
      // The reconstruction checkbox drives importer optimisation for every format, not only OBJ.
      importer.setTryToOptimize(this.m_cbReconstructPrimitives.isSelected());

      IGroupFileFormat format = (IGroupFileFormat) importer.getFileFormat();
      // getNotif is null until importAndCloseDialog has created m_taskImportFiles, so this method
      // needs that task to exist first.
      getNotif().setTitle("Import "+format.getExtensionMain().getExt());

      if (format instanceof GroupFileFormat)
        prepareImportGroupFileFormat(rvIoRVMImportedFiles, currentFileToReadNameOnly, importer, (GroupFileFormat) format);

      double scalefactor = readScaleFactor();
      Matrices.Mat4d mtxUserToProjMotor = Export_import_Objects.getMatrixFromUserToProject(format, importer.getFile().toPath(), (IRvCoordinateSystem) m_cmbCS.getSelectedItem(), scalefactor, destProject);

      // Appends REAL2MOTOR when the native flag equals the checkbox: a native file with the box
      // checked, or a non-native file with it unchecked, gets the extra matrix; the two other
      // cases do not. The checkbox therefore flips the default for each kind of file.
      if (RvUtilFormat.isNative(format) == this.m_cbImportInMotor.isSelected())
        mtxUserToProjMotor = RvMatrixTransformation.prod(new Matrices.Mat4d[]{mtxUserToProjMotor, RvTransformations.MATRIX_REAL2MOTOR});

      importer.setMatUserToProjMotor(mtxUserToProjMotor);

    return importer;
  }


  /**
   * @return the notif
   */
  @Nullable
  public IRvNotifProgress getNotif()
  {
    // Null before the first import click.
    return m_taskImportFiles == null ? null : m_taskImportFiles.getNotif();
  }

  //--------------------------------------------------------------------------------------------------
  // Manage format specificities
  //--------------------------------------------------------------------------------------------------

  private void prepareImportGroupFileFormat(final List<RvImportOperation> rvIoRVMImportedFiles, String currentFileToReadNameOnly,
  																					RvImportOperation importer, GroupFileFormat formatGroup)
  {
    // Only MSZ, RVM and OBJ get extra preparation; other group formats keep the settings made in
    // createImporter.
    switch (formatGroup)
    {
      case MSZ :
        prepareImportMSZ(importer);
        break;

      case RVM :
        // Every RVM importer is kept for the summary shown when the task ends.
        runRVM(currentFileToReadNameOnly, importer);
        rvIoRVMImportedFiles.add(importer);
        break;

      case OBJ :
      	  // The extra OBJ parameter is set only when both the checkbox and the static switch allow
      	  // reconstruction.
      	  if (this.m_cbReconstructPrimitives.isSelected() && s_allowSmartObj)
      	    importer.setAdditionnalParams(Boolean.TRUE);
        break;
    }
  }

  /**
   * Decides whether the MSZ content goes into a group named after the file. With a header group
   * "Pumps" and file "site.msz" the names differ, so it is embedded; with no readable header the
   * guessed name is the lowercased file name, which matches ignoring case, so it is not.
   */
  private void prepareImportMSZ(final RvImportOperation importer)
  {
    String shortfileName = importer.getFile().getName();
    final SubscriptionObject mszHeaderInfos = SubscriptionObject.tryToCreateUnregistered(importer.getFile().toPath(), RvSystemDef.SystemGroup.ImportedFiles);
    boolean bEmbedInFilenamedGroup = true;
    String groupnameInMSZ = mszHeaderInfos!=null?mszHeaderInfos.getGroupname():shortfileName.toLowerCase();	// deduced guessing name

    if ( groupnameInMSZ.equalsIgnoreCase(shortfileName))
      bEmbedInFilenamedGroup = false;	// just a clone of the MSZ group name ?
    importer.setEmbedInFilenamedGroup(bEmbedInFilenamedGroup);
  }

  private void runRVM(String currentFileToReadNameOnly, RvImportOperation importer)
  {
      Consumer<RvDEItemGroup> p = (highestLevelGroup) -> {

          final int[] numMaillages = new int[1];
          numMaillages[0] = 0;
          highestLevelGroup.forAllItemsRecursive((item) -> {
            if ((item instanceof RvGenericCylinderItem) && (item instanceof RvMeshItem))
              numMaillages[0]++; });
          Rvlog.logger.debug(String.format( "found %d items in RVM %s, %d are Meshes!",
        		  numMaillages[0], currentFileToReadNameOnly, numMaillages ));

          String ext = "<html>Import terminé <br>%s objets présents dans le fichier <br>%s objets non interprétés</html>";
          String confirmDialog = String.format(ext, "??", "??");
          final DialogResultOfProcess frame = new DialogResultOfProcess(this
              , "Informations sur l'import"
              , confirmDialog
              , importer.getMessageMgr().getAllMessagesAsString());
          frame.setVisible(true);
          final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
          frame.setLocation(dim.width/2-frame.getSize().width/2, dim.height/2-frame.getSize().height/2);
      };
  }

  /**
   * Does nothing when the batch held no RVM file. Otherwise it sums, per importer, the ok and miss
   * counts, the ERROR messages and the per-file details. For example, two files with ok 10 and 5,
   * miss 1 and 0 and two errors in the first give 15, 1 and 2 and use the errors key with the
   * plural files text.
   */
  private void showResultRVM()
  {
    int nbfichiers = m_rvIoRVMImportedFiles.size();
    if (nbfichiers <= 0)
      return;

    String details = "";
    int nbprimitives = 0;
    int nbPrimitivesErreur = 0;
    int nbErreurs = 0;
    for (RvImportOperation io : m_rvIoRVMImportedFiles)
    {
      nbprimitives += io.okCount();
      nbPrimitivesErreur += io.missCount();
      details += "\n" + Translation.getString("Dialog_Import.ttc.filepath") + io.getFile().getAbsolutePath() + " \n\n";
      details += io.getMessageMgr().getAllMessagesAsString() + " \n";
      details += "-----------------------------------------------------------------------------------------------------------------------";
      List<String> errorLogsStr = io.getMessageMgr().getMessages(NotificationsUtil.MessType.ERROR.getKey());
      if (!RvUtil.isNullOrEmpty(errorLogsStr))
      {
        nbErreurs += errorLogsStr.size();
      }
    }

    RvTranslation filesStr;
    // A single file puts its name into the text; several files use the generic plural text.
    if (nbfichiers == 1)
    {
      String fname = m_rvIoRVMImportedFiles.get(0).getFile().getName();
      filesStr = new RvTranslation("Dialog_Import.ttc.importedfile", fname);
    }
    else
    {
      filesStr = new RvTranslation("Dialog_Import.ttc.importedfiles");
    }
    String shortDecID = nbErreurs > 0 ? "Dialog_Import.ttc.importResults_errors" : "Dialog_Import.ttc.importResult_noerrors";
    RvTranslation shortDescription = new RvTranslation(shortDecID, nbfichiers, filesStr, nbprimitives, nbPrimitivesErreur, nbErreurs);
    RvTranslation title = new RvTranslation("Dialog_Import.ttc.informationTitle");
    m_appState.showProcessResult(this, title, shortDescription, details);
  }

  /**
   * Lit le facteur d'echelle a appliquer aux unites des fichiers selectionnes.
   * @return the scale factor
   */
  private double readScaleFactor()
  {
    // Converts the chosen file unit into a factor relative to the default unit; createImporter
    // passes it into the import matrix.
    UnitOfLength fileUnits = (UnitOfLength) m_cmbUnits.getSelectedItem();
    return fileUnits.relativeToDefault();
  }


  //------------------------------------------------------------------------------------------------
//
  @Override
  public void dispose()
  {
    // restore cursor to default
    m_appState.setApplicationDefaultCursor(this);

    // stop consuming the key events
    m_appState.removeConsumer(this);

    // Every way out ends here (Cancel, ESC, window close, cancelled chooser, confirmed import), so
    // the cursor and key consumer are always released before the window goes.
    super.dispose();
  }

	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{
    // Claims every key event while the dialog is registered.
    return true;
	}

  protected boolean isExtSelected(@NotNull IRvFileExt ext)
  {
    // True as soon as any selected file has this extension; false for an empty selection.
    for (File f : getFiles())
    {
      if (ext.isFileExtension(f))
        return true;
    }
    return false;
  }

  // Filename extension filters for OpenPath dialog.
  @Override
  public List<FileChooser.ExtensionFilter> getFilters() {return FileFormatStyle.GROUP.getImportFiltersFX(false, false);}
  @Override
  public IFileChooser.SelectMode getOpenMode()
  {
    // Lets the chooser return several files at once, which become one batch.
    return IFileChooser.SelectMode.OPEN_MULTIPLE;
  }
  @Override
  public File getPersistentPath() {return s_pathMemorized;}
  @Override
  public boolean setPersistentPath(File file)
  {
    // Static, so the folder is remembered for the next dialog as well.
    s_pathMemorized = file;
    return true;
  }
  @Override
  public FileChooser.ExtensionFilter getPersistentFormat() {return s_formatMemorized;}
  @Override
  protected boolean setPersistentFormat(FileChooser.ExtensionFilter formatLast)
  {
    // Static like the folder, so the last filter carries over to the next dialog.
    s_formatMemorized = formatLast;
    return true;
  }
  @Override
  protected RvTranslation getTitleTranslation() {return new RvTranslation("SystemFolderPanel.ttc.selectFiles");}

}
