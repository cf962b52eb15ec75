/*
 * Runs a modal dialog for browsing the annotation category tree, previewing the selected icon,
 * marking favorites, choosing the tree row size and returning the chosen node. The constructor
 * only stores dependencies. initializeDialog builds the tree through workWith, selects the current
 * annotation's category and lays out the panels. showNow then restores the folder path and size
 * from configuration and blocks on setVisible. When it returns, it hands back the selected node
 * only if m_bStatusOK is set. m_bStatusOK is shared by the preview refresh, the choose path and
 * the discard path, and initializeDialog must run before showNow because the widgets it reads are
 * created there.
 */
package preferences;

import app.annotation.RvAnnotationBrowser;
import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;
import app.appstate.RvAppState;
import app.project.RvProjectManager;

import components.toolbars.ItemToolBar;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonWriter;
import javax.json.stream.JsonGenerator;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import object.obj3d.points.RvAnnotation3DItem;

import renderers.MySurvey_TreeTableAnnotationRenderer;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;
import util.text.RvUtilText;

import view.gen.IEventConsumer;

/**
 * Annotation Manager to show icon information and to select the annotation icon.
 */

public class AnnotationManagerDialog extends JDialog implements MouseListener, IEventConsumer.KeyboardOnly {

  /**
   * Resource folder handed, together with a file name and a pixel size, to RvIconHelper for the
   * explore, cancel and OK button icons.
   */
  private static final String ICONS_FOLDER = "icons/dialogues";

  private static final long serialVersionUID = 1L;
  
  /**
   * Escape handler, registered on the root pane in initializeDialog; it takes the same exit path
   * as closing the window, so Escape also saves the icon size and the favorites.
   */
  ActionListener m_listenEscapeKey = e -> discardAndCloseDialog();

  private final MySurveyAppState m_appState;
  private final Rv_Resourceloader m_resourceloader;
  private final MySurveyConfiguration m_cfgMySurvey;
  
  /**
   * These preview and radio widgets are created by createPreviewPanel and
   * createIconSizeRadioButtons and stay null until initializeDialog has run.
   */
  private JLabel label_image;
  private JLabel m_lblIconName;
  private JLabel label_IconPath;
  private JButton m_starButton;
  private JRadioButton rb_iconssmall;
  private JRadioButton rb_iconsmedium;
  private JRadioButton rb_iconslarge;
  
  /**
   * Starts as PATH_EMPTY; processsIconselection fills it with the configured annotation folder
   * when RvUtil.isNullOrEmpty reports it empty, and checkFolder compares against it to skip a
   * reload.
   */
  @NotNull
  private Path m_selectedFolder = RvUtilFile.PATH_EMPTY;

  /**
   * True only after a node was previewed or chosen; showNow and discardAndCloseDialog reset it, so
   * a cancelled dialog returns null.
   */
  private boolean m_bStatusOK = false;

  /**
   * Created in createFilterBox; both close paths call cancelSearch on it, so it must exist before
   * the dialog closes.
   */
  private RvFilterBox panelSearch = null;
  
  private JPanel m_panelTreeTable = null;


  /**
   * Makes the three size radio buttons mutually exclusive, so exactly one is selected after
   * createIconSizeRadioButtons.
   */
  private final ButtonGroup buttonGroup = new ButtonGroup(); //group radio buttons

  /**
   * Read-only field showing the annotation folder; updateIconSizeRadio fills it and getPath parses
   * its text.
   */
  private JTextField m_txPath;
  
  /**
   * When null, the dialog only browses: the cancel button reads as close, there is no OK button,
   * double-click does nothing, and the initial selection uses the id annotation.png.
   */
  @Nullable
  private RvAnnotation3DItem m_itemAnnotation = null;

  /**
   * Create the dialog.
   */
  public AnnotationManagerDialog(@Nullable Window parentFrame, @NotNull MySurveyAppState as, @NotNull MySurveyConfiguration cfg,
                                 @NotNull Rv_Resourceloader resLoader, @Nullable RvAnnotation3DItem itemAnno) {
    // Application-modal, so setVisible(true) in showNow blocks until dispose is called.
    super(parentFrame, Dialog.ModalityType.APPLICATION_MODAL);
    m_resourceloader = Objects.requireNonNull(resLoader);
    m_appState = Objects.requireNonNull(as);
    m_cfgMySurvey = Objects.requireNonNull(cfg);
    this.m_itemAnnotation = itemAnno;
  }


  /**
   * Builds the dialog content and selects the category of the current annotation.<br>
   * See use: {@link #showNow()}.
   */
  @SuppressWarnings("boxing")
  public AnnotationManagerDialog initializeDialog() {
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setIconImage(Toolkit.getDefaultToolkit().getImage(AnnotationManagerDialog.class.getResource("/PROGRAMDATA/RESOURCES/annotation.png")));
    setTitle(RvTranslation.getString("AnnotationManager_Dialog.0"));
    // Closing from the title bar goes through discardAndCloseDialog, so it saves the same settings
    // as Cancel or Escape.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent event) {
        discardAndCloseDialog();
      }
    });

    // workWith creates m_annotationBrowser on its first call; it must run before
    // createCenterPanel, which wraps the browser in a scroll pane and registers it with the filter
    // box.
    RvAnnotationStructure structure = m_appState.annotationStructure();
    RvTreeTableModel model = workWith(structure);

    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0); 
    getRootPane().registerKeyboardAction(m_listenEscapeKey, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

    setBounds(100, 100, 700, 600);
    getContentPane().setLayout(new MigLayout("ins 0", "[grow]", "[30.00][grow]"));
    {
      getContentPane().add(createLibraryFolderPanel(), "cell 0 0,grow");
    }
    {
          
      // The current item's category id picks the initial node; a null item falls back to the id
      // annotation.png.
      RvAnnotationStructureNode nodeById = structure.getNodeById(m_itemAnnotation == null ? "annotation.png"
                                                                                          : m_itemAnnotation.categoryId());
      RvTreeTableNode node = model.getTreeTableComponentNode(nodeById, null);
      // Selection is set before createCenterPanel so the star button can read
      // selectedAnnotationNode().isFavorite() when it is constructed; if the lookup finds no node,
      // the star button starts gray.
      m_annotationBrowser.selectNode(node);

      getContentPane().add(createCenterPanel(), "cell 0 1,grow");
    }
    // Fills the preview from the initial selection; this may set m_bStatusOK, but showNow resets
    // it before showing.
    processsIconselection();
    return this;
  }

  // --------------------------------------------------------------------------

  private JPanel createLibraryFolderPanel() {
    JPanel panelFolderChooser = new JPanel();
    // The path field takes all spare width and the explore button gets a fixed 30px column.
    panelFolderChooser.setLayout(new MigLayout("ins 0", "[472.00px,grow, fill][30px]", "[fill, grow]"));
    
    m_txPath = new JTextField();
    m_txPath.setEditable(false);
    panelFolderChooser.add(m_txPath, "cell 0 1,growx");

    JButton btnExplore = new JButton();
    btnExplore.setIcon(RvIconHelper.setImageIcon(ICONS_FOLDER, "folder.png", 24));
    btnExplore.setMaximumSize(new Dimension(30, 30));
    // Opens whatever path the field currently holds, parsed by getPath.
    btnExplore.addActionListener(e -> HyperPath.open(getPath()));
    btnExplore.setToolTipText(RvTranslation.getString("ContextualMenuManager.ttc.exploreDisk"));

    panelFolderChooser.add(btnExplore, "cell 1 1");
    return panelFolderChooser;
  }

  // --------------------------------------------------------------------------

  private JPanel createCenterPanel() {
    JPanel panelCenter = new JPanel();
    panelCenter.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
    // The left column holds the filter, the tree and the size radios; the right column holds the
    // preview.
    panelCenter.setLayout(new MigLayout("", "[150px:297.00,grow][150px:200px,grow]", "[35.00][grow][]"));
    
    panelCenter.add(createFilterBox(), "cell 0 0,grow");
    initializeAnnotationsTreeTable();
    panelCenter.add(m_panelTreeTable, "cell 0 1,grow");

    // Cell 1 0 1 3 makes the preview one column wide and three rows tall, so it lines up with the
    // whole left side.
    panelCenter.add(createPreviewPanel(), "cell 1 0 1 3,grow");
    panelCenter.add(createIconSizeRadioButtons(), "cell 0 2,growx,aligny bottom");
    return panelCenter;
  }

  // --------------------------------------------------------------------------

  private JPanel createFilterBox() {
    JPanel panelFilterBox = new JPanel();
    panelFilterBox.setLayout(new MigLayout("ins 0", "[182px,grow]", "[23.00px,grow]"));
    panelSearch = new RvFilterBox(m_appState, RvAnnotationBrowser.defaultAnnotationBrowserFilterConditions);
    // The filter box notifies the browser, which applies the filter to the tree.
    panelSearch.addListener(m_annotationBrowser);
    panelFilterBox.add(panelSearch, "cell 0 0,growx,aligny top");
    return panelFilterBox;
  }

  // --------------------------------------------------------------------------
  
  @Nullable
  protected RvAnnotationBrowser m_annotationBrowser = null;
  
  private void initializeAnnotationsTreeTable() {
    m_panelTreeTable = new JPanel();
    m_panelTreeTable.setLayout(new MigLayout("ins 0", "[100px:100px,grow]", "[grow]"));
    
    
    // Depends on m_annotationBrowser already existing, which workWith guarantees when
    // initializeDialog runs.
    JScrollPane scrollPane = new JScrollPane(m_annotationBrowser);
    m_annotationBrowser.setHorizontalScrollEnabled(true);
    m_panelTreeTable.add(scrollPane, "cell 0 0,grow");
    m_annotationBrowser.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Double-click only confirms when an annotation item is being edited. Single clicks are
        // handled by this dialog's own mouseReleased, which refreshes the preview.
        if ((e.getClickCount() > 1) && hasAnnoItem()) {
          chooseIconAndCloseDialog();
        }
      }
    });
  }

  // --------------------------------------------------------------------------

  private JPanel createPreviewPanel() {
    JPanel panelIconInfos = new JPanel();
    panelIconInfos.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
    panelIconInfos.setLayout(new MigLayout("ins 0", "[grow]", "[][][grow][]"));

    m_lblIconName = new JLabel("");
    m_lblIconName.setFont(new Font("Tahoma", Font.BOLD, 11));
   
    
    // ----- Favorite Button -----
    m_starButton = new JButton("\u2605");
    m_starButton.setBorderPainted(false);
    m_starButton.setContentAreaFilled(false);
    m_starButton.setFocusPainted(false);
    m_starButton.setOpaque(false);
    m_starButton.setFont(m_starButton.getFont().deriveFont(25f));
    // Favorite state is read from the node selected in initializeDialog; with no node the star
    // starts gray.
    m_starButton.setForeground(selectedAnnotationNode() != null && selectedAnnotationNode().isFavorite() ? Color.ORANGE : Color.GRAY);
    // Flips the favorite flag directly on the selected node and swaps color and tooltip. Key .6
    // goes with a favorite and .2 with a non-favorite, matching processsIconselection. The flag
    // reaches disk only when discardAndCloseDialog writes the favorites file.
    m_starButton.addActionListener(e -> {
      if(selectedAnnotationNode().isFavorite()) {
        m_starButton.setForeground(Color.GRAY);
        selectedAnnotationNode().setFavorite(false);
        m_starButton.setSelected(false);
        m_starButton.setToolTipText(RvTranslation.getString("AnnotationManager_Dialog.2"));
      }else {
        m_starButton.setForeground(Color.ORANGE);
        selectedAnnotationNode().setFavorite(true);
        m_starButton.setSelected(true);
        m_starButton.setToolTipText(RvTranslation.getString("AnnotationManager_Dialog.6"));
      }
    });
    
    // Header row: the name label grows and pushes the star to the right edge.
    JPanel header = new JPanel(new MigLayout("ins 0, fillx", "[grow][]", "[]"));
    header.add(m_lblIconName,"growx, pushx");
    header.add(m_starButton);
    
    panelIconInfos.add(header,"cell 0 0, growx");
    

    label_IconPath = new JLabel("");
    label_IconPath.setFont(new Font("Tahoma", Font.ITALIC, 10));
    panelIconInfos.add(label_IconPath, "cell 0 1,alignx leading");

    // Placeholder text shown until processsIconselection clears it and sets the node's icon.
    label_image = new JLabel(RvTranslation.getString("AnnotationManager_Dialog.5"));
    label_image.setHorizontalAlignment(SwingConstants.CENTER);
    panelIconInfos.add(label_image, "cell 0 2,grow");

    panelIconInfos.add(createBasePanel(), "cell 0 3,growx,aligny bottom");
    return panelIconInfos;
  }


  // --------------------------------------------------------------------------

  private JPanel createBasePanel() {
    JPanel panelBaseButtons = new JPanel();
    panelBaseButtons.setLayout(new MigLayout("ins 2", "[65px,grow]", "[23px]"));

    {
      // The label key depends on the mode: with an item it is a cancel action with an icon,
      // otherwise a plain close.
      JButton cancelButton = new JButton(RvTranslation.getString(hasAnnoItem() ? "AnnotationManager_Dialog.3"
                                                                               : "Base.CLOSE"));
      if (hasAnnoItem()) {
        cancelButton.setIcon(RvIconHelper.setImageIcon(ICONS_FOLDER, "check_cancel_medium.png", 16));
      }
      panelBaseButtons.add(cancelButton, "flowx,growx, cell 0 0");

      {
        cancelButton.addActionListener(e -> discardAndCloseDialog());
        cancelButton.setActionCommand("Cancel");
      }
    }

    if (hasAnnoItem()) {
      JButton okButton = new JButton(RvTranslation.getString("AnnotationManager_Dialog.7"));
      okButton.setIcon(RvIconHelper.setImageIcon(ICONS_FOLDER, "check_ok_small.png", 16));
      panelBaseButtons.add(okButton, "flowx,growx, cell 0 0");
      {
        okButton.addActionListener(e -> chooseIconAndCloseDialog());
        okButton.setActionCommand("OK");
      }

      // With an item present, Enter in the dialog triggers OK.
      getRootPane().setDefaultButton(okButton);
    }
    return panelBaseButtons;
  }

  // --------------------------------------------------------------------------

  private JPanel createIconSizeRadioButtons() {
    JPanel iconSizePanel = new JPanel();
    // Four columns: a caption followed by the small, medium and large buttons.
    iconSizePanel.setLayout(new MigLayout("ins 2", "[][][][]", "[]"));

    JLabel lblNewLabel = new JLabel(Translation.getString("AnnotationManager_Dialog.8"));
    iconSizePanel.add(lblNewLabel, "cell 0 0");

    rb_iconssmall = new JRadioButton(Translation.getString("AnnotationManager_Dialog.9"));
    // Each radio button recomputes the row height at once; the choice is saved to configuration
    // only when the dialog closes.
    rb_iconssmall.addActionListener((e) -> {
            updateIconSizes();
          });
    // Small is only the initial state; updateIconSizeRadio overrides it from configuration in
    // showNow.
    rb_iconssmall.setSelected(true);
    buttonGroup.add(rb_iconssmall);
    iconSizePanel.add(rb_iconssmall, "cell 1 0,alignx center");

    rb_iconsmedium = new JRadioButton(Translation.getString("AnnotationManager_Dialog.10"));
    rb_iconsmedium.addActionListener((e) -> { updateIconSizes(); });
    buttonGroup.add(rb_iconsmedium);
    iconSizePanel.add(rb_iconsmedium, "cell 2 0,alignx center");

    rb_iconslarge = new JRadioButton(Translation.getString("AnnotationManager_Dialog.11"));
    rb_iconslarge.addActionListener((e) -> { updateIconSizes(); });
    buttonGroup.add(rb_iconslarge);
    iconSizePanel.add(rb_iconslarge, "cell 3 0,growx");
    return iconSizePanel;
  }

  // --------------------------------------------------------------------------

  private boolean hasAnnoItem() {
    // Decides the whole mode of the dialog: button labels, the OK button, double-click
    // confirmation and the initial category.
    if (m_itemAnnotation != null) { return true; }
    return false;
  }

  /**
   * Shows the dialog and blocks until it is closed.
   */
  @Nullable
  public final RvAnnotationStructureNode showNow() {
    try {
      // Resets the result so a value from an earlier showing cannot leak into this one.
      m_bStatusOK = false;
      // Restores the path field and size radios, and applies the row height, before the dialog
      // becomes visible.
      getSavedConfiguration();
      this.setLocationRelativeTo(getParent());
      // Registers this dialog as a keyboard consumer; dispose removes it again.
      RvAppState.getCurrent().pushConsumer(this);
      m_panelTreeTable.requestFocus();
      // Blocks here because the dialog is modal, and returns once one of the close paths calls
      // dispose.
      setVisible(true);
    } catch (Exception e) {
      // Any failure is only logged; the result then depends on whatever m_bStatusOK already holds.
      Rvlog.logger.error("AnnotationManager_Dialog error : {}", e.getMessage());
    }
    // Example: the user previews a node, so the status becomes true, then presses Escape;
    // discardAndCloseDialog sets it back to false and showNow returns null.
    if (m_bStatusOK) { return selectedAnnotationNode(); }
    return null;
  }

  // --------------------------------------------------------------------------

  public boolean statusIsOk() {
    return m_bStatusOK;
  }

  // --------------------------------------------------------------------------

  @Nullable
  public RvAnnotationStructureNode selectedAnnotationNode() {
    // Delegates to the browser, so it needs workWith to have run; the result may be null when
    // nothing is selected.
    return m_annotationBrowser.getSelectedAnnotation();
  }


  // --------------------------------------------------------------------------

  @NotNull
  protected Path getPath() {
    // Parses the field text as is, so empty text gives an empty relative path.
    return Paths.get(m_txPath.getText());
  }

  // --------------------------------------------------------------------------

  private boolean setPath(@Nullable String path) {
    // A null path leaves the field unchanged and reports false.
    if (path == null) { return false; }
    m_txPath.setText(path);
    return true;
  }

  // --------------------------------------------------------------------------

  public boolean checkFolder() {
    // Returns true without reloading when the field still names the current folder. It reloads and
    // returns true when the path exists on disk, and returns false otherwise.
    Path newSelectedFolder = getPath();
    {
      if (newSelectedFolder.equals(m_selectedFolder)) { return true; }
    }
    File file = newSelectedFolder.toFile();
    if (file.exists()) { return loadAnnotationStructureFromFolders(file.toPath()); }
    return false;
  }
  
  // --------------------------------------------------------------------------

  public boolean loadAnnotationStructureFromFolders(Path rootFolder) {
    // Shows the wait cursor while the structure is rebuilt, then restores the default; the method
    // always reports true.
    this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    loadAnnotationStructure(rootFolder);
    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    return true;
  }
  
  // --------------------------------------------------------------------------
  

  private void getSavedConfiguration() {
    try {
      // The radio buttons are restored first because updateIconSizes reads their state.
      updateIconSizeRadio();
      updateIconSizes();
    } catch (Exception e) {
      Rvlog.logger.error("AnnotationManager_Dialog error : {}", e.getMessage());
    }
  }

  private String getSizeString() {
    // Maps the selected radio button to the configuration string stored under ANNOTATIONICONSIZE.
    String iconsizestring = "";
    if (rb_iconssmall.isSelected()) {
      iconsizestring = "SMALL";
    } else if (rb_iconslarge.isSelected()) {
      iconsizestring = "LARGE";
    } else {
      // MEDIUM covers both the medium button and the case where no button is selected.
      iconsizestring = "MEDIUM";
    }
    return iconsizestring;
  }

  private void saveIconSize() {
    String iconsizestring = getSizeString();
    // Only updates the configuration object; it reaches disk when a close path calls
    // writeProjectUserConfig.
    m_cfgMySurvey.set_ANNOTATIONICONSIZE(iconsizestring);
  }

  // --------------------------------------------------------------------------

  /**
   * Update the row height of the annotation tree
   */
  private void updateIconSizes() {
    // The row height is the size plus half of it: small 16 gives 24, medium 20 gives 30, large 26
    // gives 26 + 13 = 39.
    int iconsize = 20;
    if (rb_iconssmall.isSelected()) {
      iconsize = 16;
    } else if (rb_iconslarge.isSelected()) {
      iconsize = 26;
    }
    m_annotationBrowser.setRowHeight(iconsize + iconsize / 2);
  }

  // --------------------------------------------------------------------------

  /**
   * Update the annotation path field and the size radio buttons from the configuration
   */
  private void updateIconSizeRadio() {
    IRvProject main = RvProjectManager.getCurrent().getMainProject();
    // Shows the folder configured for the main project in the read-only path field.
    setPath(m_cfgMySurvey.get_ANNOTATIONFOLDER_PATH(main).toString());
    String iconsizestring = m_cfgMySurvey.get_ANNOTATIONICONSIZE();
    // Any stored value other than SMALL or LARGE selects medium. setSelected fires no action
    // event, which is why getSavedConfiguration calls updateIconSizes afterwards.
    if (iconsizestring.equals("SMALL")) {
      rb_iconssmall.setSelected(true);
    } else if (iconsizestring.equals("LARGE")) {
      rb_iconslarge.setSelected(true);
    } else {
      rb_iconsmedium.setSelected(true);
    }
  }

  // --------------------------------------------------------------------------
  
  @Override
  public void dispose() {
    // Undoes the pushConsumer call from showNow before the window is released.
    RvAppState.getCurrent().removeConsumer(this);
    super.dispose();
  }
  
  // --------------------------------------------------------------------------
  
  @Override
  public boolean consumeKeyEvent(KeyEvent e) {
    // Returns true for every key event delivered while this dialog is the registered consumer.
    return true;
  }

  // --------------------------------------------------------------------------

  /**
   * Choose icon, update configuration, and close dialog
   */
  private void chooseIconAndCloseDialog() {
    // Set before dispose so that showNow, once setVisible returns, hands back the selection.
    m_bStatusOK = true;
    String iconsizestring = getSizeString();
    m_cfgMySurvey.set_ANNOTATIONICONSIZE(iconsizestring);
    IRvProject main = RvProjectManager.getCurrent().getMainProject();
    // Persists the chosen size to the main project's user configuration.
    m_cfgMySurvey.writeProjectUserConfig(main);
    this.dispose();
    panelSearch.cancelSearch();
    // Runs after dispose to refresh the preview; with a node selected it leaves m_bStatusOK true.
    processsIconselection();
  }

  /**
   * Repopulate the tree with all the annotations
   */
  public void loadAnnotationStructure(Path annotationStructureRootPath) {
    // The app state loads a structure from the given root, and workWith then swaps it into the
    // existing browser.
    RvAnnotationStructure structure = m_appState.loadAnnotationStructure(annotationStructureRootPath);
    workWith(structure);
  }


  // --------------------------------------------------------------------------

  private RvTreeTableModel workWith(RvAnnotationStructure structure) {
    // A single column headed Nom, bound to each node's name field.
    String[] headings = { "Nom" };
    String[] fieldNames = { "name" };

    RvTreeTableUserObjectStructure myDataTree = structure.toTreeTableUserObjectStructure();

    RvTreeTableModel model = new RvTreeTableModel(myDataTree, Arrays.asList(headings), Arrays.asList(fieldNames));
    model.addTreeModelListener(new RvTreeTableModelListener());
    
    
    // Sets the renderer icon size and the initial row height; updateIconSizes later overrides the
    // row height from the radio buttons.
    int iconsize = 23;
    List<String> iconOrders = new ArrayList<String>();
    iconOrders.add("id");
    MySurvey_TreeTableAnnotationRenderer treeTableCellRenderer = new MySurvey_TreeTableAnnotationRenderer(iconOrders, "name", 500, iconsize);
    // The first call builds the browser and wires the listeners once; later calls only swap the
    // model and renderer and reset the column width.
    if (m_annotationBrowser == null) {
      int tableRowHeight = iconsize;
      m_annotationBrowser = new RvAnnotationBrowser(model, treeTableCellRenderer, tableRowHeight);
      m_annotationBrowser.setSortable(true);
      m_annotationBrowser.getColumnModel().getColumn(0).setPreferredWidth(200);
      m_annotationBrowser.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      structure.addListener(m_annotationBrowser);
      m_annotationBrowser.initWithStandardIcons(m_appState.configurationManager());
      // Registers this dialog as the mouse listener, so mouseReleased refreshes the preview after
      // each click in the tree.
      m_annotationBrowser.addMouseListener(this);
    } else {
      m_annotationBrowser.setTreeTableModel(model);
      m_annotationBrowser.setTreeCellRenderer(treeTableCellRenderer);
      m_annotationBrowser.getColumnModel().getColumn(0).setPreferredWidth(200);
    }

    return model;
  }


  // --------------------------------------------------------------------------
  
  private boolean writeAnnotationFavoritesJsonToFile(Map<String, Object> data, File file) {
    // The stream and the JSON writer are both closed by try-with-resources, the writer first.
    try (OutputStream os = new FileOutputStream(file)) {
      try (JsonWriter jsonWriter = Json.createWriterFactory(data).createWriter(os)) {
        RvAnnotationStructure structure = RvAppState.getCurrent().annotationStructure();
	    // Serializes the favorites held by the app's current annotation structure through the
	    // pretty-printing writer.
	    structure.buildJsonAnnotationFavoritesObject(jsonWriter);
	    // Rebuilds the toolbar item buttons and the annotation split-button popup from the list
	    // returned by loadFavoriteJson.
	    List<RvAnnotationStructure.AnnotationFavoriteData> lFavoriteDatas = structure.loadFavoriteJson();
	    m_appState.getCore().getToolBarsPanel().getTbItems().updateButtonFeatures(lFavoriteDatas);
	    ItemToolBar.getAnnotationSplitButton().mapEntries(ItemToolBar.getAnnotationButtonFeatures());
	    ItemToolBar.getAnnotationSplitButton().createPopupFromButtons(ItemToolBar.getAnnotationButtonFeatures());
      }
      return true;
    }catch ( Exception e ) {
       // Any failure is printed and reported as false; discardAndCloseDialog carries on closing
       // either way.
       e.printStackTrace();
      return false;
    }
  }
  
  // --------------------------------------------------------------------------

  /**
   * Close dialog, saving the icon size and the favorite annotations
   */
  private void discardAndCloseDialog() {
	// Marks the result as cancelled, so showNow returns null.
	m_bStatusOK = false;
    saveIconSize();
    IRvProject main = RvProjectManager.getCurrent().getMainProject();
    
    Path dataPath = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH();
    // The favorites file lives in the OS user application data folder, not in the project.
    Path favoriteAnnotationFilePath = dataPath.resolve("FavoriteAnnotation.json");

    // A single writer property turns on pretty printing of the JSON output.
    Map<String, Object> properties = new HashMap<>(1);
    properties.put(JsonGenerator.PRETTY_PRINTING, true);

    // Writes the favorite annotations to a JSON file
    writeAnnotationFavoritesJsonToFile(properties, favoriteAnnotationFilePath.toFile());
    
    // Saves the icon size together with the rest of the project user configuration, then clears
    // the filter before disposing.
    m_cfgMySurvey.writeProjectUserConfig(main);
    panelSearch.cancelSearch();
    this.dispose();
  }

  // --------------------------------------------------------------------------

  /**
   * Update the preview panel with the selected annotation.
   */
  private void processsIconselection() {
    try {
      IRvProject main = RvProjectManager.getCurrent().getMainProject();
      Path basefolder = m_cfgMySurvey.get_ANNOTATIONFOLDER_PATH(main);
      // On the first call, records the configured annotation folder as the current folder.
      if (RvUtil.isNullOrEmpty(m_selectedFolder)) {
        m_selectedFolder = basefolder;
      }

      RvAnnotationStructureNode node = selectedAnnotationNode();
      boolean selectedSomething = (node != null);
      // The name, path and image labels are hidden together when nothing is selected.
      m_lblIconName.setVisible(selectedSomething);
      label_IconPath.setVisible(selectedSomething);
      label_image.setVisible(selectedSomething);

      if (selectedSomething) {
        // The displayed path and name go through RvUtilText.trimBeforeLast with the ★ character
        // and are trimmed. The tooltip shows the path resolved against the configured annotation
        // folder.
        String path = RvUtilText.trimBeforeLast(node.path().toString(), '★').trim();
        String iPath = basefolder.resolve(path).toString();
        String name = RvUtilText.trimBeforeLast(node.name(), '★').trim();
        m_lblIconName.setText(name);
        label_IconPath.setText(path);
        label_IconPath.setToolTipText(iPath);
        label_image.setText("");
        label_image.setIcon(node.icon());
        label_image.setToolTipText(iPath);
        
        // Syncs the star's color and tooltip with the node's favorite flag each time the selection
        // changes.
        m_starButton.setForeground(selectedAnnotationNode().isFavorite() ? Color.ORANGE : Color.GRAY);
        m_starButton.setToolTipText(selectedAnnotationNode().isFavorite() ? RvTranslation.getString("AnnotationManager_Dialog.6") : RvTranslation.getString("AnnotationManager_Dialog.2"));
        m_starButton.setSelected(!selectedAnnotationNode().isFavorite());

        // Any successful preview counts as a valid selection for the status flag.
        m_bStatusOK = true;
      }
    } catch (Exception e) {
      // A failure is logged at debug level and clears the status, so showNow returns null unless a
      // later step sets it again.
      Rvlog.logger.debug(Rvlog.toString(e));
      m_bStatusOK = false;
    }
  }

  // ------ MouseListener ----------------------------------------------------------------------------------------------------------------

  @Override
  public void mouseClicked(MouseEvent e) {
  }

  @Override
  public void mousePressed(MouseEvent e) {
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    // Every mouse release over the tree refreshes the preview, so selections made by click or drag
    // are shown.
    processsIconselection();
  }

  @Override
  public void mouseEntered(MouseEvent e) {
  }

  @Override
  public void mouseExited(MouseEvent e) {
  }
}
