/*
 * Builds a modeless dialog for browsing a 3D model library, with a filterable model browser on the
 * left and, on the right, a 3D preview above a model options panel, arranged in nested split
 * panes. The dialog listens to the application's model structure. When a node is selected,
 * processModelSelection records the node and its item group and refreshes the options panel, then
 * acknowledgeModelChanged rebuilds the preview and reframes the camera. Edits made in the options
 * panel come back through acknowledgeModelParametersChanged, which copies them into the node and
 * redraws. The selfmodified flag keeps the dialog's own writes to the folder panel apart from user
 * edits, so only user edits set SomeOptionshaveChanged, which decides whether closing asks for
 * confirmation.
 */
package preferences;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.model.RvModelBrowser;
import app.model.RvModelStructure;
import app.model.RvModelStructureEvent;
import app.model.RvModelStructureListener;
import app.model.RvModelStructureNode;
import app.project.RvProjectManager;
import app.site.RvTransformations;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;
import components.pathPanel.SystemFolderPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import main.MySurveyAppState;

import org.jogamp.java3d.BranchGroup;

import pov.StationType;

import system.MySurveyConfiguration;

import tuples.Matrices;

import util.RvUtilFile;
import util.components.filterbox.RvFilterBox;
import util.gen.RvBoundingBox;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

import view.gen.NavigationToolbar;
import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvScenegraphHelper;
import view.gen.RvScenegraphManagerLight;
import view.threed.RvPanel3D;

/**
 * Listens to three sources: folder panel edits, model structure events and property changes. The
 * property change handler does nothing.
 */
public class ModelManagerDialog extends JDialog implements FolderPanelListener, RvModelStructureListener, PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    // Objet qui implémente la touche Échap
    ActionListener escapeKeyActionListener = e -> closeAndDispose();
    // ########################################################################
    // ##    INTERNAL VARIABLES
    // ########################################################################
    private boolean SomeOptionshaveChanged = false;
    /**
     * Application state that supplies the model structure, the model browser and the panel
     * registry used throughout the dialog.
     */
    private MySurveyAppState m_appState = null;
    static Rv_Resourceloader m_resourceloader;
    private MySurveyConfiguration m_MySurvey_Config;
    /**
     * Raised while the dialog itself writes into the folder panel, so fieldsModified does not
     * count those writes as user changes.
     */
    private boolean selfmodified = false;
    private SystemFolderPanel Panel_SystemFolderPath;
    private JPanel panel_folderchooser;
    private PanelModelOptions m_infoSection;
    /**
     * Last folder loaded. check_Folder compares against it so the same folder is not loaded twice,
     * and processModelSelection falls back to the configured model folder while it is still empty.
     */
    private Path m_pathSelected = RvUtilFile.PATH_EMPTY;
    protected RvModelStructure m_modelStructure = null;
    private RvModelStructureNode m_selectedModelNode = null;
    /**
     * Set true once a selection has been processed without an exception, and false on failure or
     * on a confirmed close. It is read through statusIsOk.
     */
    private boolean m_statusisOK = false;
    private RvFilterBox panelSearch = null;
    private RvPanel m_panel3D;
    /**
     * Custom key set on the preview panel in createPanel3D.
     */
    public static final String KEY_MODEL_3D_VIEW = "MODEL_3D_VIEW";
    private RvDEItemGroup m_selectedGroup;

    /**
     * The model structure is loaded from the configured folder and this dialog subscribes to it
     * before the panels are built, and the 3D panel is created before the split pane that holds
     * it.
     */
    public ModelManagerDialog(final Window parentFrame, final MySurveyAppState mySurveyappState, final MySurveyConfiguration mySurveyConfigParam, final Rv_Resourceloader resourceloader) {
        super(parentFrame, Dialog.ModalityType.MODELESS);
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(ModelManagerDialog.class.getResource("/PROGRAMDATA/RESOURCES/annotation.png")));
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
            }

            /**
             * Quand on veut fermer la fenêtre par la petite croix dans le coin
             * supérieur droit de la fenêtre.
             *
             * @param e
             */
            @Override
            public void windowClosing(WindowEvent e) {
                // The close button in the title bar goes through the same confirmation path as the
                // Escape key.
                closeAndDispose();
            }
        });

        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
                // Refreshes only when the folder chooser panel exists and is visible; otherwise
                // showing the dialog leaves the folder state as it is.
                if (panel_folderchooser == null || false == panel_folderchooser.isVisible()) {
                    return;
                }
                // getSavedConfiguration writes the configured folder into the folder panel, then
                // check_Folder reloads the model structure only if that folder differs from the
                // one loaded last.
                selfmodified = true;
                getSavedConfiguration();
                check_Folder();
                selfmodified = false;
            }
        });

        m_resourceloader = resourceloader;
        m_appState = mySurveyappState;
        m_MySurvey_Config = mySurveyConfigParam;
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape is bound on the root pane for the whole focused window, so it runs
        // closeAndDispose whichever child has focus.
        rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        this.setTitle("Bibliothèque de modèles 3D");

        // Loads the tree from the configured model folder before reading it back, so
        // m_modelStructure is the structure that was just loaded.
        mySurveyappState.loadModelStructure(mySurveyConfigParam.get_MODELFOLDER_PATH());
        m_modelStructure = mySurveyappState.modelStructure();
        m_modelStructure.addListener(this);

        m_panel3D = createPanel3D();
        m_appState.registerPanel(m_panel3D);

        JPanel browserSection = createBrowserSection();
        m_infoSection = new PanelModelOptions(this);

        // The vertical split puts the 3D preview above the model options panel.
        JSplitPane viewSection = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_panel3D, m_infoSection);
        viewSection.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent pce) {
            }
        });
        viewSection.setOneTouchExpandable(true);
        viewSection.setContinuousLayout(true);

        // Outer split, with the browser on the left and the preview and options on the right. The
        // divider is asked for at 60% of the width, and a resize weight of 0.25 gives the left
        // side a quarter of any extra space.
        JSplitPane splitPane2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, browserSection, viewSection);
        splitPane2.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent pce) {
            }
        });
        splitPane2.setOneTouchExpandable(true);
        splitPane2.setContinuousLayout(true);
        splitPane2.setDividerLocation(0.6);
        splitPane2.setResizeWeight(0.25);

        getContentPane().add("Center", splitPane2);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();
        // The fixed 800 by 500 size replaces the packed size, then the dialog is centred on the
        // application frame.
        this.setSize(800, 500);
        this.setLocationRelativeTo(mySurveyappState.getApplicationFrame());
    }

    /**
     * When the application has no model browser, an error is logged and an empty panel is
     * returned. Otherwise the filter box sits above the scrolling browser and passes filter
     * changes to the browser, which is registered as its listener.
     */
    private JPanel createBrowserSection() {
        RvModelBrowser browser = m_appState.modelBrowser();
        JPanel browserSection = new JPanel(new BorderLayout());
        if (browser == null) {
            Rvlog.logger.error("createBrowserSection null!");
        } else {
            browser.initWithStandardIcons(m_appState.configurationManager());
            browser.setAutoCreateRowSorter(true);
            String[] filterConditions = m_appState.getModelBrowserFilterConditions();
            panelSearch = new RvFilterBox(m_appState, filterConditions);
            panelSearch.addListener(browser);

            browserSection.add(panelSearch, BorderLayout.NORTH);
            browserSection.add(new JScrollPane(browser), BorderLayout.CENTER);
        }
        return browserSection;
    }

    private RvPanel createPanel3D() {
        // Anonymous subclass in manual content mode. It never shows in other panels and builds no
        // representation of its own, so its content comes only from display().
        RvPanel3D panel3D = new RvPanel3D(m_appState, RvAppState.PanelContentMode.MANUAL, true, null) {

            @Override
            public boolean shouldBeDisplayedIn(RvPanel inThisPanel) {
                // Only the selected model is displayed here, so always return false.
                return false;
            }

            @Override
            public BranchGroup getRepresentation(RvPanel p, BranchGroup prevBG) {
                // No representation of its own: the displayed content is set manually.
                return null;
            }
        };

        // Turns off transparency changes, points of view for all three station types, the key
        // plan, item info and item selection, which leaves a plain preview.
        panel3D.setAllowAppearanceAttribute_DUM("TRANSPARENCY");
        panel3D.setEnableDisplayPointsOfView(false);
        panel3D.setShowPointsOfView(StationType.SCAN, false, true);
        panel3D.setShowPointsOfView(StationType.UHD, false, true);
        panel3D.setShowPointsOfView(StationType.SCANUHD, false, true);
        panel3D.setShowKeyPlan(false);
        panel3D.setWithDisplayedItemsInfo(false);
        panel3D.setAllowItemSelection(false);
        panel3D.setAllowItemSelectionChange(false);
        panel3D.setMinimumSize(new Dimension(300, 300));
        panel3D.setCustomKey(ModelManagerDialog.KEY_MODEL_3D_VIEW);
        panel3D.setCustomName("VUE MODELE 3D");

        // The reframe button recentres the camera on the selected model's bounds. It does nothing
        // when no node or group is selected, or when the bounds are invalid.
        Consumer<RvPanelActionHelper.RvPanelMouseEvent> onClick = e -> {
            if (m_selectedModelNode == null || m_selectedGroup == null) {
                return;
            }
            RvBoundingBox bounds = m_selectedModelNode.getBounds();
            if (!RvBoundingBox.isValid(bounds)) {
                return;
            }
            m_panel3D.canvas().useSuggestedLookAt(bounds, m_selectedGroup.getRelatedProject(), true);
        };
        NavigationToolbar toolbar = NavigationToolbar.addNavigationItem(null, panel3D, "NavigationToolbar.extendedZoom", "reframe_default.png", "reframe_hover.png", onClick);
        toolbar.setVisible(true);

        panel3D.canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);

        return panel3D;
    }

    /**
     * Copies the vertical axis, pivot and length unit from the options panel into the selected
     * node, then redraws and reframes. Nothing happens unless both a node and its group are
     * selected.
     */
    public void acknowledgeModelParametersChanged() {
        if (m_selectedModelNode != null && m_selectedGroup != null) {
            m_selectedModelNode.setVerticalZ(m_infoSection.isVerticalZ());
            m_selectedModelNode.setPivotID(m_infoSection.getPivotID());
            m_selectedModelNode.setUnitOfLength(m_infoSection.getUnitOfLength());
            acknowledgeModelChanged(true);
        }
    }

    // Rebuilds the 3D content of the selected model and displays it.
    private void acknowledgeModelChanged(boolean bAdjustLookAt) {
        // A set holds each branch group once, and items with no shape manager or branch group are
        // skipped. With no selected group the set stays empty, which clears the preview.
        Set<BranchGroup> objectsToDisplay = new HashSet<>();
        if (m_selectedGroup != null) {
            m_selectedGroup.forAllItemsRecursive(item -> {
                RvDEItemShapeManager mgrItem = RvScenegraphHelper.createItemShapeManager(item, m_panel3D.canvas());
                if (mgrItem != null && mgrItem.itemBranchGroup != null) {
                    objectsToDisplay.add(mgrItem.itemBranchGroup);
                }
            });
        }
        // For a model whose vertical axis is not Z, the motor-to-real matrix from
        // RvTransformations is applied. Otherwise, or when no node is selected, no matrix is
        // passed.
        Matrices.Mat4d matInvertYZIfAsked = m_selectedModelNode != null && !m_selectedModelNode.isVerticalZ() ? RvTransformations.getMatMotor2Real() : null;
        Matrices.Mat4d matrixToApply = matInvertYZIfAsked;
        display(objectsToDisplay, matrixToApply, bAdjustLookAt);
    }

    /**
     * Replaces the user-defined objects in the canvas scene graph, then reframes only when asked,
     * when a node and group are selected, and when the bounds are valid.
     */
    private void display(Collection<BranchGroup> objectsToDisplay, Matrices.Mat4d matrixToApply, boolean bAdjustLookAt) {
        RvScenegraphManagerLight scenegraphMan = m_panel3D.canvas().getSceneGraphManager();
        scenegraphMan.setUserDefinedObjects(objectsToDisplay, matrixToApply);

        if (bAdjustLookAt && m_selectedModelNode != null && m_selectedGroup != null) {
            RvBoundingBox bounds = m_selectedModelNode.getBounds();
            if (!RvBoundingBox.isValid(bounds)) {
                return;
            }
            m_panel3D.canvas().useSuggestedLookAt(bounds, m_selectedGroup.getRelatedProject(), true);
        }
    }

    public boolean statusIsOk() {
        return m_statusisOK;
    }

    public RvModelStructureNode get_selectedModelNode() {
        return m_selectedModelNode;
    }

    /**
     * Reloads only when the folder panel's path differs from the path loaded last; choosing the
     * same folder again returns at once.
     */
    public void check_Folder() {
        if (Panel_SystemFolderPath.get_selectedPath().equals(m_pathSelected) == true) {
            return;
        }
        m_pathSelected = Panel_SystemFolderPath.get_selectedPath();
        loadModelStructure_FromFolders(m_pathSelected);
    }

    public void loadModelStructure_FromFolders(Path rootFolder) {
        m_appState.loadModelStructure(rootFolder);
    }

    /**
     * Writes the configured model folder into the folder panel without the project name added to
     * the path, and clears the unsaved-change flag. Any exception is only logged at debug level.
     */
    private void getSavedConfiguration() {
        try {
            selfmodified = true;
            SomeOptionshaveChanged = false;

            Panel_SystemFolderPath.set_addProjectNametoApplicationPath(false);
            Panel_SystemFolderPath.set_selectedPath(m_MySurvey_Config.get_MODELFOLDER_PATH());
            selfmodified = false;

        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    /**
     * Asks for confirmation only when the user has changed options. On OK it hides the folder
     * chooser, saves the user configuration of the current main project, cancels any search, hides
     * the preview and the dialog, and hands key events back to the application. The dialog is
     * disposed whatever the answer.
     */
    private void closeAndDispose() {
        // Stays OK_OPTION when nothing changed, so the dialog closes without asking. Cancel (2)
        // or a closed prompt (-1) skips the cleanup.
        int result = JOptionPane.OK_OPTION;
        if (SomeOptionshaveChanged == true) {
            String confirmDialog = "Voulez-vous vraiment annuler ? \nLes changements effectués ne seront pas sauvegardés. ";
            result = JOptionPane.showConfirmDialog(this, confirmDialog, "Gestionnaire de modèles 3D", JOptionPane.OK_CANCEL_OPTION);
        }

        if (result == JOptionPane.OK_OPTION)
        {
            SomeOptionshaveChanged = false;
            m_statusisOK = false;
            if (panel_folderchooser != null) {
                panel_folderchooser.setVisible(false);
            }
            m_MySurvey_Config.writeProjectUserConfig(RvProjectManager.getCurrent().getMainProject());
            if (panelSearch != null) {
                panelSearch.cancelSearch();
            }
            setShown(false);
            m_appState.manageApplicationKeyEvents();
        }

        this.dispose();
    }

    /**
     * Keeps the preview panel's shown state in step with the dialog's visibility.
     */
    public void setShown(boolean val) {
        m_panel3D.setShown(val);
        setVisible(val);
    }

    // ########################################################################
    // ##    LISTENERS
    // ########################################################################
    @Override
    public void propertyChange(PropertyChangeEvent e) {
    }

    @Override
    public void fieldsModified(FolderPanelEvent e) {
        // Only edits not made by the dialog itself count as unsaved changes. The folder is checked
        // in both cases.
        if (selfmodified == false) {
            SomeOptionshaveChanged = true;
        }
        check_Folder();
    }

    /**
     * Takes the configured model folder as the current one while no folder has been loaded yet. A
     * null node clears the group, and the options panel is updated before the group is read.
     */
    private void processModelSelection(RvModelStructureNode modNode) {
        try {
            Path basefolder = m_MySurvey_Config.get_MODELFOLDER_PATH();
            if (m_pathSelected.equals(RvUtilFile.PATH_EMPTY)) {
                m_pathSelected = basefolder;
            }

            m_selectedModelNode = modNode;
            m_infoSection.updateMe(m_selectedModelNode);
            m_selectedGroup = m_selectedModelNode != null ? modNode.getModel() : null;

            m_statusisOK = true;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
            m_statusisOK = false;
        }
    }

    @Override
    public void modelStructureNodeNameModified(RvModelStructureEvent e) {
        // Not used here: only the node selection event matters.
    }

    @Override
    public void modelStructureNodeSelectionModified(RvModelStructureEvent e) {
        // The event node is cast to a model structure node. The selection is processed first so
        // that acknowledgeModelChanged draws the new group and frames its bounds.
        RvModelStructureNode modNode = (RvModelStructureNode) e.node();
        processModelSelection(modNode);
        acknowledgeModelChanged(true);
    }

    @Override
    public void modelStructureNodeModified(RvModelStructureEvent e) {
        // Not used here: the 3D display is updated when the model parameters change.
    }
}
