/*
 * Builds and runs a deviation-analysis window. The window loads an element structure from the
 * active project's DE, shows it in a filterable tree table and, when the 3D view is enabled, shows
 * the selected element beside it. A global selection change goes through onEventSelection,
 * acknowledgeItemSelectionChanged and updateMySupport into the overridden setItemsToDisplayManual
 * of the 3D panel. That override clears the scenegraph, shows the chosen item and adds back the
 * clipped point cloud. Three toolbar toggles flip the shared display flags and refresh the same
 * path, and an export button writes one CSV line per structure item. Task-manager events drive a
 * progress bar and a final result dialog, and arrow-type keys are swallowed while the window has
 * focus.
 */
package deviation;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import lombok.SneakyThrows;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import pov.StationType;

import rv3D.NotNull;

import tasks.taskmanager.RvTaskManager;
import tasks.taskmanager.RvTaskManagerEvent;
import tasks.taskmanager.RvTaskManagerListener;

import util.HyperPath;
import util.RvFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.ButtonFeatures;
import util.components.RvProgressBar;
import util.components.dialogs.RvResultDialog;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;
import view.gen.NavigationToolbar;
import view.gen.RvCanvas3D;
import view.gen.RvScenegraphLight;
import view.threed.RvPanel3D;

/**
 * Swing frame that listens to task-manager progress, keyboard events, global selection changes and
 * its own element structure, whose callbacks are all empty here.
 */
public class RvElementDeviationFrame extends JFrame implements RvTaskManagerListener, IEventConsumer.KeyboardOnly,
        RvSelectionListener, RvElementDeviationStructureListener {
    
    //-------------------------------------------------------------------------
    private static RvElementDeviationFrame      s_current = null;

    /**
     * s_current is assigned only in the constructor, so this returns the most recently constructed
     * frame, or null before any frame has been built; hiding the window does not clear it.
     */
    public static RvElementDeviationFrame getCurrent() {
        return s_current;
    }
    /**
     * Null unless the last selected item had a deviation analysis (see
     * acknowledgeItemSelectionChanged).
     */
    public RvDEItem getItem() {
        return m_item;
    }
    public RvAppState getAppState() {
        return m_appState;
    }
    /**
     * Holds the acquisition key given to the constructor.
     */
    public String acquisitionKey() { return m_acquisitionKey; }

    private RvAppState          m_appState = null;
    private RvPanel3D           m_panel3D;
    private RvMessageManager       m_messageMgr = new RvMessageManager();
    private String m_acquisitionKey = "";   
    /**
     * Loaded from the active project's DE in the constructor; the browser and this frame are
     * registered as its listeners, and the CSV export reads its flat item list.
     */
    public RvElementDeviationStructure m_struct;

    
    /**
     * Only items for which hasDeviationAnalysis is true are kept; any other selection stores null
     * here.
     */
    private RvDEItem m_item; // the current selected item
    /**
     * Derived from m_item on each selection change and preferred over m_item in the 3D view while
     * the voxel grid flag is on.
     */
    private RvDEItem m_deviationItem; // the deviation item of the current selected item

    /**
     * Updated only by fireEvent, always through SwingUtilities.invokeLater.
     */
    private RvProgressBar m_globalProgressBar = new RvProgressBar();
    /**
     * Kept in step by the window focus listener added in the constructor; consumeKeyEvent swallows
     * keys only while it is true.
     */
    private boolean iscurrentDialogFocused = false;
    /**
     * Start time that fireEvent subtracts from the current time to report how long the run took.
     */
    private long    m_AutoDetectionStartTime;

    /**
     * Public constants exposed for other classes; this class does not read them.
     */
    public static final double deviationLimit = 0.5;
    public static final int neighborPointsIndexInMiscGroupTG = 0;
    
    /**
     * Replaced by the paramManager argument in the constructor and passed on to the browser.
     */
    private RvConfigurationManager m_paramManager = new RvConfigurationManager();

    /**
     * Toolbar toggles whose initial selected state is copied from the three flags below in
     * createToolBar.
     */
    private JRadioButton m_switchShowItemButton; // for DUM
    private JRadioButton m_switchShowPointCloudButton; // for DUM
    private JRadioButton m_switchShowVoxelGridButton; // for DUM
    /**
     * All three flags start true, so a first selection shows the deviation item, when there is
     * one, and the clipped point cloud.
     */
    private boolean m_bItemShown = true; // for DUM
    private boolean m_bShowPointCloud = true; // for DUM
    private boolean m_bShowVoxelGrid = true; // for DUM

    public boolean isItemShown() {
        return m_bItemShown;
    }
    
    public boolean isPointCloudShown() {
        return m_bShowPointCloud;
    }    

    public boolean isVoxelGridShown() {
        return m_bShowVoxelGrid;
    }    
    
    // for DUM
    public void setIsItemShown_DUM(boolean _bIsItemShown) {
        // Only stores the flag; the toolbar action calls updateMySupport right after so the 3D
        // view picks up the change.
        m_bItemShown = _bIsItemShown;
    }
    
    // for DUM
    public void setIsPointCloudShown_DUM(boolean _bIsPointCloudShown) {
        // Only stores the flag; the toolbar action then adds or removes the octree context for the
        // current item itself.
        m_bShowPointCloud = _bIsPointCloudShown;
    }   
    
    // for DUM
    public void setIsVoxelGridShown_DUM(boolean _bIsVoxelGridShown) {
        // Only stores the flag; the voxel-grid toolbar action refreshes the view through
        // updateMySupport.
        m_bShowVoxelGrid = _bIsVoxelGridShown;
    }
    

    //-------------------------------------------------------------------------
    public RvElementDeviationFrame(final RvAppState appState, RvConfigurationManager cursorManager, String _acquisitionKey, RvConfigurationManager paramManager) {

    	// The structure is loaded from this project's DE, so the constructor expects an active
    	// project to be selected.
    	final RvProject     project = RvSelectionManager.getActiveProject();
        final RvDE de = project.getDE();

        Rvlog.logger.info("Creating RvElementDeviationFrame");
        // Set before any child component is created, so getCurrent already returns this frame
        // while the browser and the 3D panel are built.
        s_current = this;
        setAlwaysOnTop(false);

        m_appState = appState;
        m_acquisitionKey = _acquisitionKey;
        m_paramManager = paramManager;

        
        // Tracks focus so that consumeKeyEvent acts only while this window is the focused one.
        this.addWindowFocusListener(new WindowFocusListener() {

            @Override
            public void windowGainedFocus(WindowEvent e) {
                iscurrentDialogFocused = true;
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                iscurrentDialogFocused = false;
            }
        });

        // Icon
        final URL iconUrl = Rv_Resourceloader.getResource("DAC/ICONS/conformity.png");
        // The icon path is resolved through the resource loader rather than as a file path.
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(iconUrl));

        // The structure is wired to DE item changes, group structure changes and this frame before
        // load; the table model below is built from its loaded state, so load must run before
        // toTreeTableUserObjectStructure.
        m_struct = new RvElementDeviationStructure( m_appState, this );
        m_appState.addDEItemListener(m_struct);
   		RvProjectManager.getCurrent().addGroupStructureListener(m_struct);
        m_struct.addListener(this);
        m_struct.load(de);
        
        // Create the treetable
        RvTreeTableUserObjectStructure myDataTree = m_struct.toTreeTableUserObjectStructure();
        
        // Column names are joined only for the log line, each followed by a newline, e.g.
        // {"A","B"} gives "A\nB\n"; a null structure logs an empty list.
        String[] tableStructure = RvDeviationAnalysisConfig.browserTableStructure();
        String tableStructureStr = "";
        if (tableStructure != null) {
        	for (final String column : tableStructure) tableStructureStr = tableStructureStr + column + "\n";
        }
        Rvlog.logger.info("Loading Renderers : tableStructure=" + tableStructureStr);
        // Sortability and row height come from the deviation-analysis config and are handed to the
        // browser unchanged.
        boolean bSortable = RvDeviationAnalysisConfig.browserTableIsSortable();
        int tableRowHeight = RvDeviationAnalysisConfig.browserTableRowHeight();

        // Links to column renderers
        RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(tableStructure);
        
        // Columns width
        RvConfigurationManager columnWidthManager = RvTreeTableHelper.getColumnWidthManager(tableStructure);
        
        // Titles Renderers
        ArrayList<RvConfigurationManager> tableTitleRenderer = RvDeviationAnalysisConfig.browserTableTitleRenderer();

        // Renderers
        RvConfigurationManager rendererManager = RvDeviationAnalysisConfig.browserTableRendererManager();        
        
        // The model wraps the tree snapshot taken above, with the same column structure used for
        // the renderer and width managers.
        final RvTreeTableModel model = new RvTreeTableModel(myDataTree, tableStructure);
        model.addTreeModelListener(new RvTreeTableModelListener());

        // The browser listens both to the structure and to the global selection manager, so it
        // follows selections made elsewhere in the application.
        RvElementDeviationBrowser browser = new RvElementDeviationBrowser(m_struct, model, m_paramManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
        m_struct.addListener(browser);
        RvSelectionManager.getCurrent().addSelectionListener(browser);
        browser.initWithStandardIcons(m_appState.configurationManager());
        browser.setAutoCreateRowSorter(true);

        // Filter Box
        // application-level default
        String[] filterConditions = m_appState.getGroupBrowserFilterConditions();
        // override with config file
        String browserTableFilterConditions = RvDeviationAnalysisConfig.browserTableFilterConditions();
        // A config value replaces the application defaults completely, split on ';', e.g. "a;b"
        // becomes {"a","b"}.
        if (browserTableFilterConditions != null) {
            filterConditions = browserTableFilterConditions.split(";");
        }

        // Filter changes are sent straight to the browser, which is why the filter box sits above
        // the table in the same panel.
        final RvFilterBox panelSearch = new RvFilterBox(m_appState, filterConditions);
        panelSearch.addListener(browser);
                
        final JPanel viewer = new JPanel(new BorderLayout());
        viewer.add(panelSearch, BorderLayout.NORTH);
        viewer.add(new JScrollPane(browser), BorderLayout.CENTER);

        // Toolbar
        final JToolBar toolbar = createToolBar();
        getContentPane().add(BorderLayout.NORTH, toolbar);
        // Without the 3D view m_panel3D stays null, and each 3D method below then returns early.
        if (RvDeviationAnalysisConfig.with3DView) {
            createPanel3D();

            JSplitPane splitPane2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, viewer, m_panel3D);
            splitPane2.setOneTouchExpandable(true);
            // The table side starts at 60% of the width, and resizing gives the left side 25% of
            // any extra space.
            splitPane2.setDividerLocation(0.6);
            splitPane2.setResizeWeight(0.25);
            getContentPane().add(BorderLayout.CENTER, splitPane2);
        } else {
            getContentPane().add(BorderLayout.CENTER, viewer);
        }

        setTitle(RvTranslation.getString("RvElementDeviationFrame.deviationAnalysis"));
        // Closing hides the frame through the overridden setVisible, which removes the key
        // consumer; the frame and its registered listeners stay alive for reuse.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        pack();
        // The fixed size overrides the packed size, so pack only serves to lay out the components
        // first.
        setSize(1300, 800);
        setLocationRelativeTo(appState.getApplicationFrame());
    }
  
    /**
     * Key under which the 3D panel is registered with the application state.
     */
    public static final String key_elementDeviationView3D = "ELEMENTS_DEVIATION_3D_VIEW";
    private void createPanel3D() {


        // Panel in manual content mode, whose item-display override also keeps the point cloud of
        // the current item.
        m_panel3D = new RvPanel3D(m_appState, RvAppState.PanelContentMode.MANUAL, true, null) {
            

            @Override
            public void setItemsToDisplayManual(@NotNull Set<RvDEItem> itemsToDisplayProjectSameProject,
                    IRvProject     project,
                    boolean         bAddToCurrentlyDisplayedItems) {

                // Outside manual mode the call is ignored entirely.
                if (m_contentMode != RvAppState.PanelContentMode.MANUAL)
                    return;


                // All items and octree contexts of the project's scenegraph are cleared first, so
                // the previous selection and its point cloud do not remain.
                RvScenegraphLight sgl = m_canvas.getSceneGraphManager().getScenegraph(project);
                sgl.removeAllItemsAndOctreeContextsLight();

                m_canvas.setItemsToDisplayManual(itemsToDisplayProjectSameProject, project, bAddToCurrentlyDisplayedItems);
                RvDEItem item = RvElementDeviationFrame.this.getItem();
                // The point cloud has to be added again because the clearing above removed every
                // octree context.
                if(item != null && RvElementDeviationFrame.this.isPointCloudShown()){
                	RvElementDeviationFrame.this.displayPointCloud(item);
                }
                	
                // The camera is fitted on every call, whatever _bResetLookAt was passed to
                // updateMySupport.
                m_canvas.autoAdjustLookAt();
            }

            @Override
            protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {
                // Keeps the reduced basic set of navigation tools instead of the panel's default
                // set.
                return BASIC_NAV_ITEMS;
            }

        };
        m_panel3D.setAllowAppearanceAttribute_DUM("TRANSPARENCY");
        m_panel3D.setEnableDisplayPointsOfView(false);
        // Points of view are hidden for all three station types because
        // setEnableDisplayPointsOfView(false) alone does not hide them.
        m_panel3D.setShowPointsOfView(StationType.SCAN, false, true);
        m_panel3D.setShowPointsOfView(StationType.UHD, false, true);
        m_panel3D.setShowPointsOfView(StationType.SCANUHD, false, true);
        m_panel3D.setShowKeyPlan(false);
        m_panel3D.setWithDisplayedItemsInfo(false);
        m_panel3D.setAllowItemSelection(true);
        // Items can be picked in the 3D view, but picking does not change the application-wide
        // selection.
        m_panel3D.setAllowItemSelectionChange(false);
        m_panel3D.setMinimumSize(new Dimension(20, 20)); // otherwise the split pane cannot be resized

        m_panel3D.setCustomKey(key_elementDeviationView3D);
        m_panel3D.setCustomName( "VUE 3D ELEMENTS DEVIATION" );

        
        m_panel3D.initializeNavigationToolbar(NavigationToolbar.VerticalPosition.TOP);
        // Both the panel and its scenegraph manager listen to DE item changes so the displayed
        // geometry follows edits.
        m_appState.addDEItemListener(m_panel3D);

        m_panel3D.canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);
        m_appState.addDEItemListener(m_panel3D.canvas().getSceneGraphManager());



        m_appState.registerPanel(m_panel3D);
        
        // Register the deviation overlay with the application
        RvElementDeviationOverlayContributor overlayContributor = new RvElementDeviationOverlayContributor(m_panel3D);
        // The overlay contributor is registered on RvAppState.getCurrent(), not on m_appState.
        RvAppState.getCurrent().addOverlayContributor(overlayContributor);
        
    }
    
    /**
     * Removes every octree context from the item's project scenegraph; a null item or a missing
     * scenegraph leaves the view unchanged.
     */
    private void undisplayPointCloud( RvDEItem item ) {
    	
    	if ( m_panel3D == null ) return;
    	
    	// Retrieves the scenegraph of the associated item's project.
        if (item != null) {
            RvScenegraphLight scenegraph = m_panel3D.canvas().getSceneGraphManager().getScenegraph(item.getRelatedProject());
            if (scenegraph != null) {
            	scenegraph.removeAllOctreeContexts();
            }
        }

    }
    
    /**
     * Shows only the points of the main campaign octree that fall in the item's bounding box,
     * enlarged by a margin, by isolating them with a box clipping volume.
     */
    private void displayPointCloud( RvDEItem item ) {
    	
    	if ( m_panel3D == null ) return;
    	
    	
    	// Retrieves the scenegraph of the associated item's project.
        if (item != null) {
            RvScenegraphLight scenegraph = m_panel3D.canvas().getSceneGraphManager().getScenegraph(item.getRelatedProject());
            if (scenegraph != null) {
            	// To reinitialise
            	scenegraph.removeAllOctreeContexts();
                
                RvBoundingBox itemBB = item.getBoundingBox();
                if (RvBoundingBox.isValid(itemBB)) {
                    // Enhance the bounding box to ensure all relevant points are included.
                    itemBB.enhance(0.5); // Enhancing by a safety margin

                    // Create a box geometry based on the enhanced bounding box.
                    RvGenericBoxItem boite = RvGenericBoxItem.createBox(itemBB, item.getRelatedProject());
                    // Validate the created box.
                    if (boite != null && boite.isValid()) {
                        // Create a new octree context for handling the clipping and visualization.
                        RvOctreeContext octreeContext = new RvOctreeContext(item.getRelatedProject().getMainCampaignOctree(), null, true, "context for Deviation Analysis");
                        // Add the box geometry as a clipping volume in the context.
                        octreeContext.addVolumeClipping(boite, RvClippingManager.ClippingState.ISOLATE);
                        // Add the configured context to the scenegraph.
                        scenegraph.addOctreeContext(octreeContext, true);
                    }
                }

            }
        }

    }    
    
    /**
     * When the point cloud octree is loaded, plug it into the panel3D.
     */
    //-------------------------------------------------------------------------
    public void acknowledgePointCloudOctreeLoaded(final RvPointCloudOctree octree) {
        // Does nothing when the frame was built without the 3D view.
        if ( m_panel3D != null ) {
            m_panel3D.plugToPointCloudOctree(octree);
        }
    }

    

    //-------------------------------------------------------------------------
    public void setShown(boolean _bIsItemShown) {

        // The group structure is reloaded from the currently active project, which may differ from
        // the project of m_item.
        final RvProject     project = RvSelectionManager.getActiveProject();
    	
    	// The panel is refreshed before the frame is made visible; hiding the frame leaves the
    	// panel untouched.
    	if (_bIsItemShown) {
    		// reload structure & update display
    		if ( m_panel3D != null ) {
    			m_panel3D.setShown(_bIsItemShown);
                m_panel3D.loadGroupStructure(project);    			
    			
    		}
    	}
        // Goes through the overridden setVisible, so the keyboard consumer is pushed or removed
        // here too.
        setVisible(_bIsItemShown);
    }
    
    //-------------------------------------------------------------------------
    /**
     * Sets up the toolbar with the view switches and the CSV export button.
     * \return the set toolbar
     */
    private JToolBar createToolBar() {

        // Non-floatable toolbar holding a view-switch group and an export group, each with its own
        // etched border.
        final JToolBar toolbar = new JToolBar(SwingConstants.HORIZONTAL);
        toolbar.setFloatable(false);
        final RvTranslation tooltip = null;
        final String iconPath = "DAC/ICONS/";
        final int iconSize = 26;
        
        JToolBar viewButtonsBar = new JToolBar();
        viewButtonsBar.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));

        // Empty translation, so every button shows only its icon.
        RvTranslation tr = RvTranslation.EMPTY;
        
        String iconStd = "square_gray.png";
        String iconSelected = "square_orange.png";
        String iconHovered = iconSelected;
        String iconSelectedHovered = iconSelected;
        // Flips the item flag and refreshes; because updateMySupport prefers the voxel grid, this
        // flag only has an effect while the voxel grid flag is off.
        Action action = new AbstractAction("") {
            public void actionPerformed(ActionEvent e) {
                setIsItemShown_DUM(!isItemShown());
                updateMySupport(false);
            }
        };
        JRadioButton radio = ButtonFeatures.createRadioButton(
            tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, null, action, tooltip, iconSize);
        viewButtonsBar.add(radio);
        m_switchShowItemButton = radio;
        m_switchShowItemButton.setSelected( isItemShown() );

        // All four icon states use the same image, so the point-cloud toggle looks the same
        // whether on or off.
        iconStd 			= "pointcloud.png";
        iconSelected 		= iconStd ;
        iconHovered 		= iconStd ;
        iconSelectedHovered = iconStd ;
        action = new AbstractAction("") {
            // Adds or removes the clipped point cloud for m_item directly without rebuilding the
            // displayed items; with no item selected, both calls change nothing.
            public void actionPerformed(ActionEvent e) {
                setIsPointCloudShown_DUM(!isPointCloudShown());
                if(isPointCloudShown()) displayPointCloud( m_item );
                else undisplayPointCloud( m_item );
            }
        };
        radio = ButtonFeatures.createRadioButton(
        		tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, null, action, tooltip, iconSize);
        viewButtonsBar.add(radio);
        m_switchShowPointCloudButton = radio;
        m_switchShowPointCloudButton.setSelected( isPointCloudShown() );        
        
        iconStd = "clouddeviation.png";
        iconSelected = "clouddeviationselect.png";
        iconHovered = "clouddeviationselect.png";
        iconSelectedHovered = "clouddeviation.png";
        // Flips the voxel grid flag; with it on, the deviation item is shown instead of the item
        // whenever one exists.
        action = new AbstractAction("") {
            public void actionPerformed(ActionEvent e) {
                setIsVoxelGridShown_DUM(!isVoxelGridShown());
                updateMySupport(false);
            }
        };
        radio = ButtonFeatures.createRadioButton(
        		tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, null, action, tooltip, iconSize);
        viewButtonsBar.add(radio);
        m_switchShowVoxelGridButton = radio;
        m_switchShowVoxelGridButton.setSelected( isVoxelGridShown() );
        
        toolbar.add(viewButtonsBar);
        
        
        toolbar.addSeparator();


        //-------------------------------------
        // specifics options
        JToolBar exportButtonsBar = new JToolBar();
        exportButtonsBar.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));

        // Button : Export CSV
        {
            // Exports one CSV row per item of the structure, with the three deviation ratios as
            // percentages.
            action = new AbstractAction("") {
                @SneakyThrows
                public void actionPerformed(ActionEvent e) {

                    // Nothing to export before the structure exists.
                    if ( m_struct == null ) return;
                    // *** Ask user to choose output  *****************************************************************************************
                    Path pathOut = RvFileChooser.browse(RvTranslation.getString("PointCloud.ttc.ExportasCSV"), null, "exportTest",  RvAppState.getCurrent().getApplicationFrame(), 0,  null, true);

                    // If the chosen folder cannot be created, the export stops with no message, as
                    // when the chooser is cancelled.
                    if (pathOut != null) {
                        if (!RvUtilFile.ensureFolderExists(pathOut.getParent())) {
                            pathOut = null;
                        }
                    }
                    if (pathOut == null) {
                        return;
                    }
                    // Strips a typed ".csv" so it is not doubled: "out.csv" and "out" both end up
                    // as "out.csv".
                    String fnPrefix = pathOut.toFile().getAbsolutePath();
                    String defaultextension = ".csv";
                    if (fnPrefix.endsWith(defaultextension)) {
                        fnPrefix = fnPrefix.substring(0, fnPrefix.length() - defaultextension.length());
                    }

                    // LinkedHashMap keeps insertion order, and only the values are written as
                    // column titles; the keys are never read.
                    Map<String, String> vHeader = new LinkedHashMap<>();

                    vHeader.put("name", "Name");
                    vHeader.put("getDeviationAnalysisRatioUnderTolerance", "% under tolerance");
                    vHeader.put("getDeviationAnalysisRatioDeviants", "% deviants");
                    vHeader.put("getDeviationAnalysisRatioOuterLimit", "% no match");
                    vHeader.put("path", "Path");

                    File fileCSV = new File(fnPrefix + defaultextension);
                    // FileWriter replaces any existing file, and try-with-resources closes the
                    // writer even when a write fails.
                    try (BufferedWriter writerCSV = new BufferedWriter(new FileWriter(fileCSV))) {
                        // CSV header built from the order of the "vHeader" map
                        String sHeader = String.join(";", vHeader.values());
                        writerCSV.write(sHeader + "\n");
                        // Every item of the structure is written, not only the selected or
                        // filtered ones.
                        List<RvDEItem> items = m_struct.getItemsFlatList(); // all the items of the structure
                        if (!RvUtil.isNullOrEmpty(items)) {
                            List<String> lineAsList;
                            String strVal;

                            for (RvDEItem item : items) {

                                lineAsList = new ArrayList<>();
                                strVal = item.name();
                                lineAsList.add(strVal != null ? strVal : "");

                                // Ratios are fractions scaled by 100 with two decimals, e.g.
                                // 0.12345 becomes "12.35"; String.format uses the default locale,
                                // so the decimal mark may be a comma, which the ';' separator
                                // keeps unambiguous.
                                strVal = String.format("%.2f", 100.*item.getDeviationAnalysisRatioUnderTolerance());
                                lineAsList.add(strVal != null ? strVal : "");
 
                                strVal = String.format("%.2f", 100.*item.getDeviationAnalysisRatioDeviants());
                                lineAsList.add(strVal != null ? strVal : "");

                                strVal = String.format("%.2f", 100.*item.getDeviationAnalysisRatioOuterLimit());
                                lineAsList.add(strVal != null ? strVal : "");

                                // The last column is the item's path, as given by getPath(false).
                                strVal = item.getPath(false);
                                lineAsList.add(strVal != null ? strVal : "");

                                writerCSV.write(String.join(";", lineAsList) + "\n");

                            }
                        }
                    } catch (IOException ex) {
                        Rvlog.logger.error("Error in export group CSV: " + Rvlog.toString(ex));
                        return;
                    }
                    Rvlog.logger.info("Succesfully exported file '" + fileCSV);
                    Path exportedLocation = fileCSV.toPath().getParent();
                    String msg = RvTranslation.getString("RvElementGCFrame.ttc.exportEnded") + exportedLocation + "\n"
                        + RvTranslation.getString("RvElementGCFrame.ttc.openFolder");
                    // Answering yes opens the folder that holds the file, not the file itself.
                    int openFolder = JOptionPane.showConfirmDialog(RvElementDeviationFrame.this, msg, "OK", JOptionPane.YES_NO_OPTION);
                    if (openFolder == JOptionPane.YES_OPTION) {
                        // open folder in explorer
                        HyperPath.open(exportedLocation);
                    }
                }
            };
            // Icon states derived from a single image name.
            List<String> btnExportIconStates = ButtonFeatures.createIconStates("exportPlatine.png");
            final JButton button = ButtonFeatures.createButton(null, btnExportIconStates, iconPath, null, action, tooltip, iconSize);
            exportButtonsBar.add(button);
        }
        
        toolbar.add(exportButtonsBar);
        toolbar.addSeparator();

        toolbar.invalidate();

        return toolbar;
    }

    
    //-------------------------------------------------------------------------
    @Override
    public void fireEvent(RvTaskManagerEvent e) {
        final RvConfigurationManager dataMgr = e.dataManager();
        final RvTaskManager taskMgr = (RvTaskManager) dataMgr.getConfigurationItem("TASK MANAGER");
        final int eventType = (Integer) dataMgr.getConfigurationItem("EVENT TYPE");
        final int taskStatus = (Integer) dataMgr.getConfigurationItem("EVENT STATUS");
        final int milestoneIndex = (Integer) dataMgr.getConfigurationItem("MILESTONE INDEX");

        final double globalProgress = (Double) dataMgr.getConfigurationItem("GLOBAL PROGRESS");

        if (m_globalProgressBar != null) {

            // Status 3 takes the completion branch: it hides the bar, shows the finished message
            // and opens the result dialog; any other status updates the bar.
            if (taskStatus == 3) {

                // Swing work is queued on the event thread because the event may arrive from a
                // task thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_globalProgressBar.setVisible(false);
                        final RvTranslation msg = new RvTranslation("RvElementGCFrame.ttc.processingFinished");
                        m_appState.InformationStateLabel().setWarningText(msg, 3, null);
                        // Elapsed seconds since m_AutoDetectionStartTime, logged both to the
                        // message manager and to the application log.
                        final long duration = RvUtilDate.getTimeElapsedSeconds(m_AutoDetectionStartTime);
                        final String durationText = RvUtilDate.getTimeShortString(duration);
                        m_messageMgr.logMessage("info", "Auto detection finished : " + durationText);
                        Rvlog.logger.info("Auto detection finished : " + durationText);

                        // The dialog lists every message collected by the message manager and
                        // saves that content as a log.
                        String details = m_messageMgr.getAllMessagesAsString();
                        RvResultDialog dialog = new RvResultDialog(RvTranslation.getString("RvElementGCFrame.ttc.autoDetect"), msg.toString(), details, RvElementDeviationFrame.this);
                        dialog.saveContentAsLog("Detection_ElementsGC");
                        dialog.setVisible(true);

                    }
                });

            } else {
                // progress bar is visible ?
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!m_globalProgressBar.isVisible()) {
                            m_globalProgressBar.setVisible(true);
                            m_globalProgressBar.setInfoLabel("Détection en cours ");
                            m_globalProgressBar.setInfoLabelVisible(true);
                        }
                    }
                });

                // Progress is a fraction scaled to a percentage and truncated, e.g. 0.42 gives 42
                // and 0.999 gives 99.
                final int gP = (int) (globalProgress * 100);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        m_globalProgressBar.progressBar().setValue(gP);
                    }
                });
            }

        }

        // return updated values
        dataMgr.setConfigurationItem("GLOBAL PROGRESS", globalProgress);

    }


    //-------------------------------------------------------------------------
    @Override
    public void setVisible(boolean _bShown) {
        // Showing pushes this frame as a keyboard consumer and hiding removes it, so keys reach it
        // only while it is visible.
        if ( _bShown ) {
            RvAppState.getCurrent().pushConsumer( this );
        } else {
            RvAppState.getCurrent().removeConsumer( this );
        }
        super.setVisible(_bShown);
    }

    //-------------------------------------------------------------------------
    @Override
    public boolean consumeKeyEvent(final KeyEvent _ev) {

        // While focused, Home, End and the four arrow keys return true and go no further; every
        // other key returns false.
        if(iscurrentDialogFocused) {

            switch (_ev.getKeyCode()) {
                case KeyEvent.VK_HOME:  // Home
                case KeyEvent.VK_LEFT:  // Left arrow
                case KeyEvent.VK_UP:    // Up arrow
                case KeyEvent.VK_RIGHT: // Right arrow
                case KeyEvent.VK_DOWN:  // Down arrow
                case KeyEvent.VK_END:   // End
                    return true;
            }

        }
        return false;
    }

    /**
     * Keeps the selected item if it has a deviation analysis and refreshes the 3D view.
     *
     * @param _item
     */
    //-------------------------------------------------------------------------
    public void acknowledgeItemSelectionChanged(RvDEItem _item) {
        // A selection without a deviation analysis sets m_item to null, which empties the 3D view
        // on refresh.
        m_item = ( _item != null && _item.hasDeviationAnalysis() ) ? _item : null;
        m_deviationItem = m_item != null ? m_item.getDeviationItem() : null;
        // A new selection also refits the camera.
        updateMySupport(true);
    }
    


    //-------------------------------------------------------------------------
    public void updateMySupport( boolean _bResetLookAt ) {
    	
        // Nothing to refresh when the 3D view is disabled.
        if ( m_panel3D == null ) return;
            
            final Set<RvDEItem>	itemsToDisplay = new HashSet<>();
        	
           	if ( m_item != null ) {

            	// Voxel grid on shows the deviation item, or the item itself if it has none; voxel
            	// grid off shows the item only if the item flag is on; with both flags off the set
            	// stays empty and the scene is cleared.
            	if ( m_bShowVoxelGrid ) {
            		if ( m_deviationItem != null ) itemsToDisplay.add( m_deviationItem );
            		else itemsToDisplay.add( m_item );
            	} else if ( m_bItemShown )
            		itemsToDisplay.add( m_item );
            	
            }

           	// With nothing selected, the active project is used so the cleared scenegraph still
           	// belongs to a project.
           	final RvProject project = (m_item != null) ? m_item.getRelatedProject() : RvSelectionManager.getActiveProject();
            
            
            // Passing false replaces the displayed items instead of adding to them.
            m_panel3D.setItemsToDisplayManual( itemsToDisplay, project, false );


            if (_bResetLookAt) {
            	m_panel3D.canvas().autoAdjustLookAt();
            }

    }

    @Override
    public void onEventSelection(RvSelectionEvent _ev) {
        // Only SELECTION_CHANGED is handled; with several items selected, only the first one
        // returned by getFirst is used.
        switch (_ev.type()) {
            case SELECTION_CHANGED: {
                RvDEItem selectedItem = RvUtil.getFirst(_ev.getCurrentlySelectedItems());
                acknowledgeItemSelectionChanged(selectedItem);
            }
            break;
            default: {
            }
            break;
        }
    }

					

	/**
	 * Structure events are received but trigger nothing in this frame.
	 */
	@Override
	public void elementDeviationAdded(RvElementDeviationStructureEvent e) {
		
	}

	@Override
	public void elementDeviationRemoved(RvElementDeviationStructureEvent e) {
		
	}

	@Override
	public void elementDeviationModified(RvElementDeviationStructureEvent e) {
		
	}

	@Override
	public void structureModified(RvElementDeviationStructureEvent e) {
		
	}

	@Override
	public void structureModifiedLight(RvElementDeviationStructureEvent e) {
		
	}			

}
