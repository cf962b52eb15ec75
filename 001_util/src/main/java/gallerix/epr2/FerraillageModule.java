/*
 * Builds and runs a Swing window for one FerraillageCage: a filterable tree-table browser of the
 * cage structure on the left, and on the right a 3D view and info panel above an element panel,
 * under a toolbar of actions. The constructor stores the instance in a static slot, and the static
 * accessors and event handlers (onNodeSelected, onElementsModified, …) reach the panels through
 * it, returning null or doing nothing before construction. The selected structure node is the
 * shared state: the browser side sets it, and the 3D view, element panel and info panel read it.
 * prepareTheCage runs the cage's optional initialisation steps and then rebuilds the structure.
 * parseFile and write load and save the cage, both nappes and the reference group in a tagged text
 * file.
 */
package gallerix.epr2;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import object.obj3d.volumes.RvGenericCylinderItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import pov.StationType;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.taskmanager.RvTaskManager;
import tasks.taskmanager.RvTaskManagerEvent;
import tasks.taskmanager.RvTaskManagerListener;

import tuples.Points;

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
import util.debug.StopWatch;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;
import view.gen.NavigationToolbar;
import view.gen.RvCanvas3D;
import view.threed.RvPanel3D;

/**
 * Also listens to task-manager progress events, which drive the toolbar progress bar, and takes
 * keyboard events while registered as a consumer by setVisible(true).
 */
public class FerraillageModule extends JFrame implements RvTaskManagerListener, IEventConsumer.KeyboardOnly
{
	/**
	 * Per-instance flag set to true by the constructor; it is separate from the static bShowTheo
	 * that onShowTheoricModified reads.
	 */
	private boolean m_displayTheoric;
	public void setDisplayTheoric(boolean val) {m_displayTheoric = val;}
	public boolean displayTheoric() {return m_displayTheoric;}
	
	private static final String DAC_ICONS = "DAC/ICONS/";
	private static final int ICON_SIZE = 32;
		
	////////////////////////////////////////////////////////////
	// CUR
	private static FerraillageModule s_current;
	/**
	 * Returns the most recently constructed module, or null before any constructor has run; every
	 * static accessor below depends on it.
	 */
	public static FerraillageModule getCurrent() {return s_current;}
	
	/**
	 * Il est bon d'utiliser getPanel3D pour la manipulation de m_panel3D
	 */
	private RvPanel3D m_panel3D;	
	/**
	 * Private on purpose: callers outside this class go through the event methods, which check the
	 * panel for null before using it.
	 */
	private static RvPanel3D getPanel3D() {return s_current != null ? s_current.m_panel3D : null;}		
	
	/**
	 * Il est bon d'utiliser getPanelElement pour la manipulation de m_panelElement
	 */
	private FerraillageElementPanel m_panelElement = null;
	public static FerraillageElementPanel getPanelElement() {return s_current != null ? s_current.m_panelElement : null;}		
	
	////////////////////////////////////////////////////////////
	// BROWSER
	
	/**
	 * Conditions de recherche
	 */
	private static final String[] defaultFilterConditions = 
	{
		"header: Nom, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Type,\t\t\t \t\tfield: type,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: C/NC, \t\t\t\t\tfield: isAllCompliantStr,\toperator: CONTAINS, \t\tvalueType: STRING"
	};
	
	
	////////////////////////////////////////////////////////////
	// KEY
	
	// metadata key for root group node in Ferraillage reference mesh
	public final static String METADATA_KEY_FERRAILLAGE_REF_ROOT = "ferraillageRefRoot";
	

	
	////////////////////////////////////////////////////////////
	// FERRAILLAGE CAGE

	/**
	 * Ne pas utiliser direct, essayez getFerraillageCage()
	 */
	private FerraillageCage m_ferraillageCage;
	/**
	 * Same cage that the browser structure, prepareTheCage, parseFile and write all work on; it is
	 * created once in the constructor and never replaced.
	 */
	public static FerraillageCage getFerraillageCage() {return s_current != null ? s_current.m_ferraillageCage : null;}
	
	////////////////////////////////////////////////////////////
	// CAD REF MESH 
	
	/**
	 * GroupNode servant de référence. 
	 * Mis à jour par setRefRootNode ou à la lecture du fichier de sauvegarde.
	 */
	private RvGroupStructureNode m_ferraillageRefRootNode;
	
	
	////////////////////////////////////////////////////////////
	// BROWSER
	
	private FerraillageBrowser m_browser;

	
	
	
	private RvConfigurationManager m_cursorManager = null;
	private RvMessageManager m_messageMgr = new RvMessageManager();
	/**
	 * Starts empty and is overwritten by the constructor argument; exposed through
	 * acquisitionKey().
	 */
	private String m_acquisitionKey = "";
	
	/**
	 * Progress bar placed at the right end of the toolbar and driven by fireEvent; it is created
	 * with the field, so it exists before the toolbar is built.
	 */
	private RvProgressBar m_globalProgressBar = new RvProgressBar();
	public static RvProgressBar getProgressBar() {return s_current != null ? s_current.m_globalProgressBar : null;}		
	
	/**
	 * Looked up through the project manager on every call, not cached, so it follows whichever
	 * project is currently main.
	 */
	public static IRvProject getProject() {return RvProjectManager.getCurrent().getMainProject();}
	
	////////////////////////////////////////////////////////////
	// INFO PANEL
	private FerraillageInfoPanel m_infoPanel = null;
	public static FerraillageInfoPanel getInfoPanel() {return s_current != null ? s_current.m_infoPanel : null;}	
	
	////////////////////////////////////////////////////////////
	// Selected Node
	
	private FerraillageStructureNode m_selectedNode;
	public static FerraillageStructureNode getSelectedNode() {return s_current != null ? s_current.m_selectedNode : null;}
	/**
	 * Does nothing when no module exists, so a selection made before construction is lost.
	 */
	public static void setSelectedNode(FerraillageStructureNode node) {if (s_current==null) {return;} s_current.m_selectedNode = node;}
	/**
	 * Reads m_ferraillageCage directly, so the instance must be fully constructed; the structure
	 * maps the element back to its node.
	 */
	public static FerraillageStructureNode getNode(@NotNull FerraillageElement elem) {return s_current != null ? s_current.m_ferraillageCage.getStructure().getNode(elem) : null;}
	public static FerraillageElement getSelectedElement() 
	{
		FerraillageStructureNode selectedNode = getSelectedNode();
		// Null when nothing is selected or when the node carries no element.
		return selectedNode != null ? selectedNode.getFerraillageElement() : null;
	}
	
	/**
	 * Static, so the setting survives closing and reopening the module; the setter fires
	 * onShowTheoricModified straight away, so the 3D view follows every change.
	 */
	private static boolean bShowTheo = true ;
	public static void setShowTheoric(boolean val) {bShowTheo = val; onShowTheoricModified();}
	public static boolean showTheoric() {return bShowTheo;}
	
	/**
	 * Finds the nappe that owns the current selection: the nappe itself, or the nearest nappe
	 * found by walking up the parent chain. For example, a selected bar whose parent is an axis
	 * group under nappe 0 returns nappe 0 after two steps up.
	 */
	public static FerraillageNappe getSelectedElemNappeWhenRelevant()
	{
		if (s_current == null) {return null;}
		
		FerraillageStructureNode selNode = s_current.m_selectedNode;
		if (selNode == null) {return null;}
		
		FerraillageElement selElem = selNode.getFerraillageElement();
		if (selElem == null) {return null;}
		
		// A selected cage yields null rather than a nappe, because the cage sits above both
		// nappes.
		if (selElem instanceof FerraillageCage) {return null;}
		if (selElem instanceof FerraillageNappe nappe) {return nappe;}
		
		// The walk stops at the root, where parent() gives null, so a selection with no nappe
		// ancestor returns null.
		for (FerraillageStructureNode parentNode = selNode.parent(); parentNode != null; parentNode = parentNode.parent() )
		{
			FerraillageElement elem = parentNode.getFerraillageElement();
			if (elem instanceof FerraillageNappe nappe) {return nappe;}
		}
		
		return null;
	}
	
	/**
	 * Compares by identity against the two nappe slots, 0 and 1, and returns -1 when there is no
	 * cage or the nappe is in neither slot. Slot 0 is saved as NAPPE_INF and slot 1 as NAPPE_SUP.
	 */
	public static int getNappeIndex(@NotNull FerraillageNappe ferNappe)
	{
		FerraillageCage theCage = getFerraillageCage();
		if(theCage == null) {return -1;}
		for (int i=0; i<2; i++) {if (theCage.getNappe(i) == ferNappe) {return i;}}
		return -1;
	}
	
	
	
	////////////////////////////////////////////////////////////
	// PARAM MANAGER
	private RvConfigurationManager m_paramManager = new RvConfigurationManager();
	public RvConfigurationManager getParamManager() {return m_paramManager;}
	
	
	public String acquisitionKey() {return m_acquisitionKey;}
	
	/**
	 * Updated by the window focus listener and read by consumeKeyEvent, so navigation keys are
	 * claimed only while this window has focus.
	 */
	private boolean iscurrentDialogFocused = false;	
	private JRadioButton btn_StickFrameOnTop = null;
	/**
	 * Set when the auto-detection button is pressed; fireEvent measures the elapsed time from it
	 * when processing finishes.
	 */
	private long m_AutoDetectionStartTime;	
	
	/**
	 * Final: fixed in the constructor to the "TEST FERRAILLAGE CAGE" folder of the project DE
	 * directory, and also handed to the cage.
	 */
	private final Path m_algoResultRootPath;
	public static Path getAlgoResultRootPath() {return s_current != null ? s_current.m_algoResultRootPath : null;}
	
	
	private static final String m_saveFile = "FerraillageModule.txt";
	/**
	 * Resolved from the current main project on every call, so the save location follows a project
	 * change. It is a different folder from the algorithm result root.
	 */
	public static Path getSaveFileFolder()
	{
		return Paths.get(RvProjectManager.getCurrent().getMainProject().getDEDirectory()).resolve("EXPERIMENTATION_EPR2");
	}
	public static Path getSaveFilePath()
	{
		return getSaveFileFolder().resolve(m_saveFile);
	}
		

	// Constructeur
	public FerraillageModule(RvConfigurationManager cursorManager, String acquisitionKey, RvConfigurationManager paramManager)
	{	
		// Order matters here: the cage must exist before createPanelContent, because the browser
		// is built from the cage structure and the element panel is given this frame.
		IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
		RvOctreeContext octreeContext = mainProject.getMainOctreeContext(); 
		// The cage starts without an inner axis system; prepareTheCage initialises it later when
		// asked to.
		RvCartesianSystem innerSystem = null;
		m_algoResultRootPath = Paths.get(mainProject.getDEDirectory(), "TEST FERRAILLAGE CAGE");
		// The result folder is created up front, so the cage can write into it without checking.
		RvUtilFile.ensureFolderExists(m_algoResultRootPath);
		m_ferraillageCage = new FerraillageCage(octreeContext, innerSystem);
		m_ferraillageCage.setAlgoResultRootPath(m_algoResultRootPath);
		
		m_displayTheoric = true;
		// Assigned before the panels are built, so static accessors find this instance from then
		// on; constructing a second module replaces it for every static call.
		s_current = this;
		// Replaces the manager created by the field initialiser with the one passed in.
		m_paramManager = paramManager;
		setAlwaysOnTop(false);
		this.m_acquisitionKey = acquisitionKey;	
		m_cursorManager = cursorManager;		
		
		// Keeps iscurrentDialogFocused in step with window focus, for the key filtering in
		// consumeKeyEvent.
		addWindowFocusListener(new WindowFocusListener() 
		{
			@Override
			public void windowGainedFocus(WindowEvent e) {iscurrentDialogFocused = true;}

			@Override
			public void windowLostFocus(WindowEvent e) {iscurrentDialogFocused = false;}
		});
		
		setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource(DAC_ICONS + "conformity.png")));		
		
		// Création du contenu.
		createPanelContent();		
	
		setTitle(determineTitle());
		// Closing hides the frame instead of disposing it. Swing does this through
		// setVisible(false), so the overridden setVisible also removes the keyboard consumer.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		
		pack();

		// The explicit size replaces the size computed by pack().
		setSize(1300, 800);
		setLocationRelativeTo(RvAppState.getCurrent().getApplicationFrame());
	}
	
	/**
	 * Runs up to three optional steps in order: initialise the inner system if it is invalid,
	 * identify nappes and couches, and identify design cylinders from the reference root. It
	 * returns false at the first step that fails, leaving the structure untouched. Otherwise it
	 * registers design cylinders, rebuilds the structure and notifies the element panel and
	 * browser. Both panels are created by the constructor, so the method must not run before then.
	 */
	public boolean prepareTheCage(boolean bInitializeInnerSystemIfNecessary, boolean bIdentifyNappes, boolean bIdentifyDesignCylinders, boolean bIdentifyAsBuiltPositions)
	{
		// Initialisation is skipped when the inner system is already valid, so repeated imports do
		// not recompute it.
		if (bInitializeInnerSystemIfNecessary && !m_ferraillageCage.isInnerSystemValid())
		{
			StopWatch sw = new StopWatch();
			
			boolean bOk = m_ferraillageCage.initializeInnerSystem();
			Rvlog.debugs("initializeInnerSystem took " + sw.getElapsed() + "ms");
			
			
			if(!bOk) {return false;}			
		}	
		
		if (bIdentifyNappes)
		{
			StopWatch sw = new StopWatch();
			boolean bOk = m_ferraillageCage.identifyNappesAndCouches(false, false, bIdentifyAsBuiltPositions);
			Rvlog.debugs("identifyNappesAndCouches took " + sw.getElapsed() + "ms");
			if (!bOk) {return false;}						
		}
		
		if (bIdentifyDesignCylinders) 
		{
			// Design cylinders need a reference group; without one the method fails, and the
			// import button reports that to the user.
			if (m_ferraillageRefRootNode == null) {return false;}
			
			StopWatch sw = new StopWatch();
			m_ferraillageCage.identifyDesignCylinders(m_ferraillageRefRootNode);
			Rvlog.debugs("identifyDesignCylinders took " + sw.getElapsed() + "ms");
		}
		// Runs whenever the method gets this far, even when design-cylinder identification was not
		// requested.
		m_ferraillageCage.registerDesignCylinders();		
				
		m_ferraillageCage.createFerraillageStructure(getProject());
		
		m_panelElement.onCageInitialized();
		m_browser.onCageInitialized();
		return true;
	}	
	
	/**
	 * Titre fonction du mode viewer ou aussi pas
	 */
	private String determineTitle() 
	{
		// The title depends on whether the PLATINE_DETECTION feature is allowed.
		if (Feature.PLATINE_DETECTION.isAllowed()) {return RvTranslation.getString("FerraillageFrame.ttc.title");}
		else { return RvTranslation.getString("FerraillageFrame.ttc.title.viewerMode");}
	}
		
	
	/**
	 * Creation du contenu
	 */
	private void createPanelContent()
	{
		// Layout: the browser tabs take the left side of a horizontal split, and the main panel on
		// the right stacks the top tabs over the element panel. The toolbar sits across the top.
		final JPanel mainPanel = new JPanel(new BorderLayout(8, 8));		
		mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		
		// partie basse
		m_panelElement = new FerraillageElementPanel(this, true);
		m_panelElement.setMinimumSize(new Dimension(20, 20));
		// createTopTabbedPane is called here, after m_panelElement exists, and it also creates
		// m_panel3D and m_infoPanel.
		JSplitPane verticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, createTopTabbedPane(), m_panelElement);
		verticalSplitPane.setDividerLocation(0.3);
		verticalSplitPane.setOneTouchExpandable(true);
		// A resize weight of 0.25 gives the top tabs a quarter of any extra height and the element
		// panel the rest; the same weight on splitPane2 favours the right side.
		verticalSplitPane.setResizeWeight(.25);
		mainPanel.add(verticalSplitPane, BorderLayout.CENTER);
		
		// partie globale
		RvProject activeProject = RvSelectionManager.getActiveProject();
		// createBrowsers runs after the right-hand panels, so m_browser exists only from this
		// point; prepareTheCage relies on it.
		JSplitPane splitPane2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createBrowsers(activeProject), mainPanel);		
		splitPane2.setOneTouchExpandable(true);
		splitPane2.setDividerLocation(0.6);
		splitPane2.setResizeWeight(.25);
		
		getContentPane().add(BorderLayout.NORTH, createToolBar());		
		getContentPane().add(BorderLayout.CENTER, splitPane2);
	}
	
	/**
	 * @param activeProject ignored for the moment
	 * @return les onglets contenant le browser de la cage
	 */
	private JTabbedPane createBrowsers(RvProject activeProject) 
	{		
		// The tree-table model is built from the cage structure as it stands now; later changes
		// reach the browser because it is added as a structure listener.
		JTabbedPane viewers = new JTabbedPane();

		String browserTitle = RvTranslation.getString("FerraillageModule.ttc.cage");
		String browserTip = RvTranslation.getString("FerraillageModule.ttc.cageTable");
		
		// compatibilité treeTableRowContent
		FerraillageStructure structure = m_ferraillageCage.getStructure();
		
		RvTreeTableUserObjectStructure myDataTree = structure.toTreeTableUserObjectStructure(true);
		
		
		// Column layout, sortability and row height all come from FerraillageConfig, and the same
		// column structure sets up the renderer-link and width managers.
		String[] tableStructure = FerraillageConfig.browserTableStructure();
		boolean bSortable = FerraillageConfig.browserTableIsSortable();
		int tableRowHeight = FerraillageConfig.browserTableRowHeight();			

		RvTreeTableModel model = new RvTreeTableModel(myDataTree, tableStructure);
		
		model.addTreeModelListener(new RvTreeTableModelListener());
				
		m_browser = new FerraillageBrowser
				(
						structure,
						model,
						FerraillageConfig.paramManager,
						bSortable,
						tableRowHeight,				
						RvTreeTableHelper.getColumnRendererLinkManager(tableStructure),
						RvTreeTableHelper.getColumnWidthManager(tableStructure),
						FerraillageConfig.browserTableTitleRenderer(),
						FerraillageConfig.browserTableRendererManager());
		
		// Registers the browser for structure changes, for example the rebuild done by
		// createFerraillageStructure in prepareTheCage.
		structure.addListener(m_browser);	
				
		m_browser.initWithStandardIcons(RvAppState.getCurrent().configurationManager());
		m_browser.setAutoCreateRowSorter(true);
		
		// sera en une colonne fixe au dessus de l'arbre
		String[] filterConditions = defaultFilterConditions;
		// A configured string replaces the three default conditions and is split on ';'. For
		// example "A;B" gives two conditions, each written in the same
		// header/field/operator/valueType form as the defaults.
		String browserTableFilterConditions = FerraillageConfig.browserTableFilterConditions();
		if (browserTableFilterConditions != null) {filterConditions = browserTableFilterConditions.split(";");}
		
		RvFilterBox panelSearch = new RvFilterBox(RvAppState.getCurrent(), filterConditions);
		// The filter box reports its conditions to the browser, which applies them to the tree
		// rows.
		panelSearch.addListener(m_browser);		

		
		JPanel viewer = new JPanel(new BorderLayout());
		viewer.add(panelSearch, BorderLayout.NORTH);
		viewer.add(new JScrollPane(m_browser), BorderLayout.CENTER);

		viewers.addTab(browserTitle, null, viewer, browserTip);			
		
		return viewers; 
	}
	
	
    /**
     * Onglets du haut : vue 3D et synoptique de conformité
     * 
     * @return les onglets du haut
     */
    private JTabbedPane createTopTabbedPane()
    {
            // The 3D panel must be created before its tab is added, because addTab takes
            // m_panel3D. The conformity tab (index 1) is the one selected at first.
            JTabbedPane topTabbedPane = new JTabbedPane();
            
    		// tab 1 : MAQUETTE
    		createMiniPanel3D();		
    		
    		topTabbedPane.addTab(
    				  RvTranslation.getString("FerraillageModule.ttc.3dview"), 
    				  null, 
    				  m_panel3D, 
    				  RvTranslation.getString("FerraillageModule.ttc.3dviewTooltip"));
    	
    		// tab 2 : Synoptique conformité
    		m_infoPanel = new FerraillageInfoPanel();
    		
    		// The info panel is wrapped in a scroll pane; the module keeps a direct reference for
    		// refresh and selection events.
    		topTabbedPane.addTab(
    				  RvTranslation.getString("FerraillageModule.ttc.conform"), 
    				  null, 
    				  new JScrollPane(m_infoPanel),
    				  RvTranslation.getString("RvElementGCFrame.ttc.conformTootltip"));
    				        		
    		
    		// par défaut, c'est la 2eme tab
    		topTabbedPane.setSelectedIndex(1);
            
            return topTabbedPane;
    }
    
    /**
     * Custom key under which the cage 3D panel registers with the application state.
     */
    public static final String key_CageView3D = "CAGE_3D_VIEW";
    private void createMiniPanel3D() 
    {
    	// Anonymous subclass of RvPanel3D that changes manual display: cylinders are shown
    	// slightly enlarged, and the point cloud is clipped to the bounding geometry of the
    	// selected element.
    	m_panel3D = new RvPanel3D(RvAppState.getCurrent(), RvAppState.PanelContentMode.MANUAL, true, null)
		{
			// Radius growth for displayed cylinders. For example, a diameter of 10 gives a radius
			// of 5, drawn as 5 × 1.2 = 6.
			private final static double inflateRatio = 0.2;
			RvOctreeContext m_octreeContext;	
			
			@Override
			public void setItemsToDisplayManual(Set<RvDEItem> itemsToDisplayProjectSameProject, IRvProject project, boolean bAddToCurrentlyDisplayedItems) 
			{
				// Only manual content mode is handled; other modes leave the scene unchanged.
				if(m_contentMode != RvAppState.PanelContentMode.MANUAL) {return;}
				
				// on vide la scène avant d'y ajouter les nouveaux items
				m_canvas.getSceneGraphManager().getScenegraph(project).removeAllItemsAndOctreeContextsLight();
				
				// les cylindres sont légèrement grossis pour l'affichage
				Set<RvDEItem> itemsToDisplayALittleBitInflated = new HashSet<>();
				// Each cylinder is replaced by a new pickable cylinder with the same name and end
				// centres and the enlarged radius; every other item is displayed as given.
				for (RvDEItem item : itemsToDisplayProjectSameProject)
				{
					if (item instanceof RvGenericCylinderItem cyl) 
					{ 
						// End centres 0 and 1 set the axis of the copy, so only the radius differs
						// from the source cylinder.
						Points.Point3d C1 = cyl.getCenter_double(0, false) ;
						Points.Point3d C2 = cyl.getCenter_double(1, false) ;
						double radius = .5 * cyl.getDiameter(false); 
						double radiusInflated = (1+inflateRatio)*radius;
						
						RvGenericCylinderItem inflatedCyl = new RvGenericCylinderItem(null, cyl.getRelatedProject());
						inflatedCyl.setPickableByJava(true);
						inflatedCyl.setPickable_DUM(true);
						inflatedCyl.setName(cyl.name(), false);
						inflatedCyl.set_DUM(C1, C2, radiusInflated);
						inflatedCyl.doneCreating_DUM();
						
						
						itemsToDisplayALittleBitInflated.add(inflatedCyl);						
					}
					else 
					{
						itemsToDisplayALittleBitInflated.add(item);						
					}					
				}
				
				// The canvas receives the enlarged copies, not the original cylinders, so picks in
				// this view return the copies.
				m_canvas.setItemsToDisplayManual(itemsToDisplayALittleBitInflated, project, bAddToCurrentlyDisplayedItems);
				
				// Ajout context si un item est sélectionné
				if (m_selectedNode != null)
				{
					FerraillageElement selectedElement = m_selectedNode.getFerraillageElement();
					if (selectedElement != null)
					{
						RvDEItem boundingGeom = selectedElement.getBoundingGeometry();
						if (boundingGeom != null && boundingGeom.isValid())
						{																					
							RvPointCloudOctree mainCampaignOctree = project.getMainCampaignOctree();
							// Returning here also skips autoAdjustLookAt, so the camera is not
							// reframed when the project has no campaign octree.
							if (mainCampaignOctree == null) {Rvlog.logger.error("getMainCampaignOctree return null. We need an octree (imported or project)."); return;}
							
							// A new context is built on each call; the scene graph was emptied of
							// items and octree contexts at the top of the method, so earlier
							// contexts do not pile up.
							m_octreeContext = new RvOctreeContext(mainCampaignOctree, null, true, "context for FERRAILLAGE");
							
							// ISOLATE clipping limits the point cloud to the bounding geometry of
							// the selected element.
							m_octreeContext.addVolumeClipping(boundingGeom, RvClippingManager.ClippingState.ISOLATE);
							m_canvas.getSceneGraphManager().getScenegraph(project).addOctreeContext(m_octreeContext, true);
						}
					}
				}
				m_canvas.autoAdjustLookAt();				
			}

			@Override
			protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {return BASIC_NAV_ITEMS;}
		};		
		
		// Hides points of view, the key plan and item info, and lets items be selected but not
		// have their selection changed from this view.
		m_panel3D.setAllowAppearanceAttribute_DUM("TRANSPARENCY");
		m_panel3D.setEnableDisplayPointsOfView(false);
		m_panel3D.setShowPointsOfView(StationType.SCAN, false, true);
		m_panel3D.setShowPointsOfView(StationType.UHD, false, true);
		m_panel3D.setShowPointsOfView(StationType.SCANUHD, false, true);
		m_panel3D.setShowKeyPlan(false);
		m_panel3D.setWithDisplayedItemsInfo(false);
		m_panel3D.setAllowItemSelection(true);
		m_panel3D.setAllowItemSelectionChange(false);
		
		m_panel3D.setMinimumSize(new Dimension(20, 20));
		m_panel3D.setCustomKey(key_CageView3D);
		m_panel3D.setCustomName("VUE 3D FERRAILLAGE");
		m_panel3D.initializeNavigationToolbar(NavigationToolbar.VerticalPosition.TOP);
		
		m_panel3D.canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);
		// The view uses orthographic projection with the ESON orientation helper.
		m_panel3D.canvas().setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
		
		
		// Registered with the application state under the custom key and name set above.
		RvAppState.getCurrent().registerPanel(m_panel3D);				
	}
	
	/**
	 * Loads the active project's group structure into the 3D panel only when showing, then shows
	 * or hides the frame (which also registers or removes the key consumer) and passes the state
	 * to the element panel.
	 */
	public void setShown(boolean val) 
	{
		RvProject activeProject = RvSelectionManager.getActiveProject(); 		
		
		m_panel3D.setShown(val);
		if (val) 
		{
			m_panel3D.loadGroupStructure(activeProject);
		}
		setVisible(val);
		
		if (m_panelElement != null) {m_panelElement.setShown(val);}
	}	

	
	/**
	 * Buttons are added left to right: nappe pivots, import, stick-on-top, auto-detection and
	 * export. A spacer label then separates them from the progress bar.
	 */
	private JToolBar createToolBar() 
	{
		final JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
		toolbar.setFloatable(false);
		
		addDefineNappePivotsButton(toolbar);
		
		addImportButton(toolbar);
		toolbar.add(new JToolBar.Separator());
		
		addStickFrameButton(toolbar);
		Dimension dim = new Dimension(ICON_SIZE, ICON_SIZE);		
		toolbar.addSeparator(dim);
		
		addAutoDetectionButton(toolbar);
		toolbar.add(new JToolBar.Separator());
		
		addExportButton(toolbar);
		toolbar.add(new JToolBar.Separator());
		
		JLabel spacingLabel = new JLabel("");
		spacingLabel.setBorder(new EmptyBorder(0, 20, 0, 10));		
		spacingLabel.setMinimumSize(new Dimension(200, 30));		
		toolbar.add(spacingLabel);
		
		toolbar.add(m_globalProgressBar);
		m_globalProgressBar.setVisible(true);
		
		return toolbar;		
	}
	
	/**
	 * Export runs doExportResults; the button is enabled only when the PLATINE_DETECTION feature
	 * is available.
	 */
	private void addExportButton(JToolBar toolbar) 
	{
        RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.exportAnalysisIntoExcel");		
        Action action = new AbstractAction("") 
        {
			public void actionPerformed(ActionEvent e)
			{				
				doExportResults();			
			}
		};

		List<String> btnExportIconStates = ButtonFeatures.createIconStates("exportPlatine.png");
		JButton button = ButtonFeatures.createButton(null, btnExportIconStates, DAC_ICONS, null, action, tooltip, ICON_SIZE);
		button.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
		toolbar.add(button);
	}
	
	/**
	 * Pressing the button records the start time read by fireEvent, runs detection on the event
	 * thread, refreshes the views and saves the module file.
	 */
	private void addAutoDetectionButton(JToolBar toolbar) 
	{
        RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.launchAutodetection");		
        Action action = new AbstractAction("") 
        {
			public void actionPerformed(ActionEvent e)
			{
				m_AutoDetectionStartTime = System.currentTimeMillis();

				final boolean bIgnoreIfManuallyAdjusted = false;
				processAutoDetection(false, bIgnoreIfManuallyAdjusted);				
								
				onElementsModified();
								
				FerraillageModule.this.write();
			}
		};

		List<String> btnDetectIconStates = ButtonFeatures.createIconStates("auto.png");
		JButton button = ButtonFeatures.createButton(null, btnDetectIconStates, DAC_ICONS, null, action, tooltip, ICON_SIZE);
		button.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
		toolbar.add(button);
	}
	
	/**
	 * Returns true only when the user picks Yes; No or closing the dialog returns false.
	 */
	private boolean askConfirm(String dialogTitle, String dialogMsg)
	{
		if (JOptionPane.showConfirmDialog
		(
				this, 
				dialogMsg,
				dialogTitle, 
				JOptionPane.YES_NO_OPTION, 
				JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
		{return false;}	
		
		return true;
	}
	
	/**
	 * Starts an interactive selection sequence with a new point selector bound to the cage; the
	 * runnable is run right away on the calling thread.
	 */
	private void addDefineNappePivotsButton(JToolBar toolbar) 
	{
		RvTranslation tooltip = new RvTranslation("FerraillageModule.ttc.defineNappePivots");		
		Action action = new AbstractAction("") 
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Runnable runnable = () ->
				{					
					FerraillageNappePointSelector pointSel = new FerraillageNappePointSelector(m_ferraillageCage);
					pointSel.restart();					
					RvSelectionManager.getCurrent().startSequence(pointSel, null);
				};
				
				runnable.run();
			}
		};
		
		List<String> btnImportIconStates = ButtonFeatures.createIconStates("import.png");
		JButton button = ButtonFeatures.createButton(null, btnImportIconStates, DAC_ICONS, null, action, tooltip, ICON_SIZE);
		button.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
		toolbar.add(button);
	}
	
	/**
	 * Import runs prepareTheCage with inner-system initialisation, nappe identification and
	 * design-cylinder identification, without as-built positions. On failure a warning names the
	 * reference group, or says none was assigned. On success the module file is saved.
	 */
	private void addImportButton(JToolBar toolbar) 
	{
		RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.importGCElement");
		Action action = new AbstractAction("") 
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (!prepareTheCage(true, true, true, false))
				{
					JOptionPane.showMessageDialog
					(
							FerraillageModule.getCurrent(), 
							"Problème rencontrée lors de l'initialisation de la structure de référence.\n"
							+ (m_ferraillageRefRootNode == null ? "Aucun modèle CAO de référence n'a été assigné" : "Le modèle CAO de référence est : " + m_ferraillageRefRootNode.name())
							+ "\nVeuillez assigner un modèle CAO de référence correct",
							"REFERENCE CAO",							
							JOptionPane.WARNING_MESSAGE
							);
					return;
				}
				
				FerraillageModule.this.write();
			}
		};

		List<String> btnImportIconStates = ButtonFeatures.createIconStates("import.png");
		JButton button = ButtonFeatures.createButton(null, btnImportIconStates, DAC_ICONS, null, action, tooltip, ICON_SIZE);
		button.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
		toolbar.add(button);
	}
	
	/**
	 * Does nothing when no module exists.
	 */
	public static void setReferenceRootNode(RvGroupStructureNode gsNode)
	{
		if (s_current != null) {s_current.setRefRootNode(gsNode);}
	}
	/**
	 * Moves the reference marker: the metadata key is removed from the previous group and added
	 * with value "1" to the new one. Passing null, or a node without an item group, only clears
	 * the marker and leaves no reference.
	 */
	public void setRefRootNode(RvGroupStructureNode gsNode)
	{
		if (m_ferraillageRefRootNode != null) 
		{
			RvDEItemGroup group = m_ferraillageRefRootNode.getItemGroup();
			if (group != null) {group.removeMetadata(METADATA_KEY_FERRAILLAGE_REF_ROOT, true);}
			m_ferraillageRefRootNode = null;
		}
		
		if (gsNode != null && gsNode.getItemGroup() != null) 
		{
			RvDEItemGroup group = gsNode.getItemGroup();
			group.addMetadata(METADATA_KEY_FERRAILLAGE_REF_ROOT, "1", true);
			m_ferraillageRefRootNode = gsNode;
		}
	}
	
	/**
	 * Toggle that keeps the frame above other windows. The field is assigned below, before any
	 * click can reach the action.
	 */
	private void addStickFrameButton(JToolBar toolbar) 
	{		
		RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.stickframe");		
		Action action = new AbstractAction("") 
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setAlwaysOnTop(btn_StickFrameOnTop.isSelected());
			}
		};

		List<String> btnStickFrameOnTopIsonStates = ButtonFeatures.createIconStates("pin_gray.png", "pin_green.png");
		btn_StickFrameOnTop = ButtonFeatures.createRadioButton(null, btnStickFrameOnTopIsonStates, DAC_ICONS, null, action, tooltip, ICON_SIZE);
		// Starts from the frame's current state, which the constructor set to false.
		btn_StickFrameOnTop.setSelected(isAlwaysOnTop());	

		toolbar.add(btn_StickFrameOnTop);
	}	
	
	private void doExportResults() 
	{
		Rvlog.errors("doExportResults TODO");
	}	
	
	/**
	 * Runs nappe and couche identification with the third flag true, the position prepareTheCage
	 * fills from bIdentifyAsBuiltPositions, and then refreshes all views.
	 */
	public void processAutoDetection(boolean bIgnoreIfAlreadyDetected, boolean bIgnoreIfManuallyAdjusted)
	{		
		getFerraillageCage().identifyNappesAndCouches(false, false, true);		
		onElementsModified();

	}
	
	/**
	 * Indique si l'affichage le long de l'axe donné concerne l'élément sélectionné.
	 * @param axisInd l'axe concerné
	 * @return true si l'élément sélectionné est une nappe, ou une couche / barre de cet axe
	 */
	public static boolean isDisplayAlongAxisConcerned(@NotNull RvCartesianSystem.AxisIndex axisInd)	   
	{
		// cas possibles :
		//  - Nappe active directement => OK
		//  - Couche ou barre => OK si le axisIndex est le même
		FerraillageNappe ferNappe = getSelectedElemNappeWhenRelevant();
		// No nappe in the selection chain means false; this covers no selection and a selected
		// cage.
		if (ferNappe == null) {return false;}
		
		FerraillageElement ferElem = getSelectedElement();
		if (ferElem instanceof FerraillageNappe nappe) {return true;}
		// An axis group matches only its own axis, and a bar matches through its parent's axis.
		// For example, a bar under an X group returns true for X and false for Y.
		if (ferElem instanceof FerraillageAxisBarres axisBarres) {if (axisInd == axisBarres.getAxisIndex()) {return true;} else {return false;}}
		if (ferElem instanceof FerraillageBarre barre) 
		{
			if (axisInd == barre.getParent().getAxisIndex()) {return true;} else {return false;}
		}
		
		
		// Any other element type under a nappe returns false.
		return false;
	}
	


	/**
	 * Reads progress data from the event's data manager and updates the progress bar, then writes
	 * the global progress value back into the data manager.
	 */
	@Override
	public void fireEvent(RvTaskManagerEvent e) 
	{
		
		RvConfigurationManager dataMgr = e.dataManager();

		/* get data from TaskManagerEvent */
		RvTaskManager taskManager = 
				(RvTaskManager)dataMgr.getConfigurationItem("TASK MANAGER");
		int eventType = 
				((Integer)dataMgr.getConfigurationItem("EVENT TYPE")).intValue();
		int eventStatus = 
				((Integer)dataMgr.getConfigurationItem("EVENT STATUS")).intValue();
		int milestoneIndex = 
				((Integer)dataMgr.getConfigurationItem("MILESTONE INDEX")).intValue();
		double globalProgress = (Double) dataMgr.getConfigurationItem("GLOBAL PROGRESS");


		if (null != m_globalProgressBar)
		{
			// Status 3 takes the completion path: hide the bar, report the elapsed time, show a
			// result dialog and refresh the panels. Any other status shows the bar and updates its
			// value.
			if (eventStatus == 3)
			{
				// Swing components are touched only inside invokeLater, which runs the code on the
				// event dispatch thread whichever thread fired the event.
				SwingUtilities.invokeLater(new Runnable() 
				{

                                  	@Override
                                    public void run() {
						m_globalProgressBar.setVisible(false);
						RvTranslation msg = new RvTranslation("RvElementGCFrame.ttc.processingFinished");
						RvAppState.getCurrent().InformationStateLabel().setWarningText(msg, 3, null);
						// The duration is measured from m_AutoDetectionStartTime, which only the
						// auto-detection button sets.
						long duration = RvUtilDate.getTimeElapsedSeconds(m_AutoDetectionStartTime);						
						String str = RvUtilDate.getTimeShortString(duration);
						
						m_messageMgr.logMessage("info", "Auto detection finished : " + str);
						Rvlog.logger.info( "DAC Auto detection finished : " + str );
						m_messageMgr.logMessage("info", "(SEARCH_POINTS_NB_ANCESTORS_FROM_LEAF= 3)" );
						String details = m_messageMgr.getAllMessagesAsString();
						RvResultDialog dialog = new RvResultDialog(RvTranslation.getString("RvElementGCFrame.ttc.autoDetect"), msg.toString(), details, FerraillageModule.this);
						// The dialog content is also saved as a log under the name
						// "Detection_Ferraillage" before the dialog is shown.
						dialog.saveContentAsLog("Detection_Ferraillage");
						dialog.setVisible(true);									
						
						if (m_panelElement != null) { m_panelElement.updateMe( true, false);}
                                                
                    }
				});
				
				// Queued after the runnable above, so the info panel refreshes after the result
				// dialog code has run, since invokeLater keeps order.
				SwingUtilities.invokeLater(new Runnable() 
				{
                    @Override
                    public void run() 
                    {
                    	m_infoPanel.refresh();
                    }
				});
                                
			}
			else
			{
				
				SwingUtilities.invokeLater(new Runnable() 
				{
					@Override
					public void run() 
					{
						// The label is set only when the bar goes from hidden to shown, not on
						// every progress event.
						if(!m_globalProgressBar.isVisible())
						{							
							m_globalProgressBar.setVisible(true);
							m_globalProgressBar.setInfoLabel("Détection en cours ");
							m_globalProgressBar.setInfoLabelVisible(true);
						}
					}	
				});
					
				// attention globalProgress variant entre 0 et 1 => il faut passer ça entre 0 et 100
				final int val = (int)(100*globalProgress);
				
				// val is captured as a final int before queuing; the cast truncates, so
				// globalProgress 0.437 gives 43.
				SwingUtilities.invokeLater(new Runnable() 
				{

                                  	@Override
                                    public void run() {
						m_globalProgressBar.progressBar().setValue(val);                                   
                    }
				});
				
			}
		}

		/* retour des data dans le datamanager*/
		dataMgr.setConfigurationItem("GLOBAL PROGRESS", globalProgress);           
	}

	/**
	 * Every show pushes this frame as a keyboard consumer and every hide removes it, including the
	 * hide done by closing the window.
	 */
	@Override
	public void setVisible(boolean visible) 
	{
		if (visible)
		{
			RvAppState.getCurrent().pushConsumer(this);
		}
		else
		{
			RvAppState.getCurrent().removeConsumer(this);
		}
		super.setVisible(visible);
	}
	
	/**
	 * Returns true for the four arrow keys and Home and End while this window has focus; any other
	 * key, or any key while focus is elsewhere, returns false.
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent e) 
	{		
		if (iscurrentDialogFocused)
		{
			switch ( e.getKeyCode() ) {
	        case KeyEvent.VK_LEFT:
	        case KeyEvent.VK_UP:
	        case KeyEvent.VK_RIGHT:
	        case KeyEvent.VK_DOWN: 
	        case KeyEvent.VK_HOME:
	        case KeyEvent.VK_END:                
                return true;            
	        }		
			
		}
		
		return false;
	}
	

	

	////////////////////////////////////////////////////////////
	// EVENTS
	////////////////////////////////////////////////////////////
	public static void onNodeSelected(FerraillageStructureNode node)
	{
		// The selection must be stored first, because the overridden setItemsToDisplayManual reads
		// it to add the clipped point-cloud context.
		setSelectedNode(node);
		
		// 3D
		Set<RvDEItem> itemsToDisplay = new HashSet<>();
		// A null node, or a node without an element, sends an empty set and clears the 3D view.
		if (node != null && node.getFerraillageElement() != null)
		{			
			itemsToDisplay = node.getFerraillageElement().getAttachedItems();					
		}
		RvPanel3D panel3D = getPanel3D();
		if (panel3D != null) 
		{
			// false replaces the displayed items instead of adding to them.
			panel3D.setItemsToDisplayManual(itemsToDisplay, getProject(), false);
			panel3D.canvas().autoAdjustLookAt();
		}
		
		// Resume		
		FerraillageElementPanel panelElement = getPanelElement();
		// The element panel and info panel are told after the 3D view, each with its own flags.
		if (panelElement != null) {panelElement.onNodeSelected(node, true, false);}
		
		FerraillageInfoPanel infoPanel = getInfoPanel();
		if (infoPanel != null)
		{
			infoPanel.onNodeSelected(node, false);
		}
		
	}
	
	/**
	 * Shows the selected element's attached items when theoretical display is on, and an empty set
	 * when it is off. The canvas is called directly, so this path skips the panel override's
	 * cylinder enlargement and clipping.
	 */
	public static void onShowTheoricModified()
	{
		// 3D
		RvPanel3D panel3D = getPanel3D();
		if (panel3D != null)
		{
			Set<RvDEItem> itemsToDisplay = new HashSet<>();
			
			FerraillageStructureNode node = getSelectedNode();
			FerraillageElement ferElem = node != null ? node.getFerraillageElement() : null;
			if (ferElem != null && showTheoric()) {itemsToDisplay = ferElem.getAttachedItems();}
			
			panel3D.canvas().setItemsToDisplayManual(itemsToDisplay, getProject(), false);
			// Appearances are recalculated only for the items just displayed.
			panel3D.canvas().getSceneGraphManager().getScenegraph(getProject()).recalculateAppearancesLight(itemsToDisplay, true, false);
		}
		
		// Resume		
		FerraillageElementPanel panelElement = getPanelElement();
		if (panelElement != null) {panelElement.onShowTheoricModified();}		
	}
	
	/**
	 * Recalculates every item geometry in the 3D scene, then lets the element panel and info panel
	 * update from the modified elements.
	 */
	public static void onElementsModified()
	{
		// 3D		
		RvPanel3D panel3D = getPanel3D();
		if (panel3D != null){panel3D.canvas().getSceneGraphManager().getScenegraph(getProject()).recalculateAllItemGeometries();}
				
		// Resume
		FerraillageElementPanel panelElement = getPanelElement();
		if (panelElement != null) {panelElement.onElementsModified();}		
		
		FerraillageInfoPanel panelInfo = getInfoPanel();
		if (panelInfo != null) {panelInfo.onElementsModified();}
	}	
		
	public static void onCoucheSelectionChanged()
	{
		FerraillageElementPanel panelElement = getPanelElement();
		// Only the element panel reacts to a change of couche selection.
		if (panelElement != null) {panelElement.onCoucheSelectionChanged();}
	}
	
	
	/**
	 * Returns SKIP for a null or missing file, FAIL if any line throws, and SUCCESS otherwise. The
	 * inner system is reset before reading, so a FAIL leaves the cage partly loaded. Block marker
	 * lines set the current block and are not forwarded. Every other line inside a block is passed
	 * whole to the cage or to the matching nappe, and lines outside all blocks are ignored.
	 */
	public RvUtil.Result parseFile(@Nullable File filename)
	{		
		if(filename == null || !filename.exists()) {return RvUtil.Result.SKIP;}
		
	    int linectr = 0 ;
	    String line= "" ;			    
	    
	    String tag;
	    boolean bInsideCage = false;
	    boolean bInsideNappeSup = false; 
	    boolean bInsideNappeInf = false; 
	    
	    // On enlève le système d'axe éventuel.
	    m_ferraillageCage.resetInnerSystem();
	    
	    try(BufferedReader bufferedReader = new BufferedReader(new FileReader(filename)))
		{
	    	String versionTag = "";
			while ((line = bufferedReader.readLine()) != null ) 
		    {
				linectr++ ;
				// For example "REF_ROOT_GROUP_ID:: 42" splits into the tag "REF_ROOT_GROUP_ID" and
				// the data "42" after trimming. A blank line gives one empty tag, and a line made
				// only of "::" gives an empty array and is skipped.
				String[] tmpSplit=line.split( "::" ) ;
				if (tmpSplit.length >= 1)
				{
					tag = tmpSplit[0].trim();
					String dataStr = tmpSplit.length > 1 ? tmpSplit[1].trim() : "";
					// les lignes de balise ne sont pas transmises aux éléments
					switch(tag)
					{
					// continue inside this switch moves to the next line of the while loop, which
					// is how marker lines are kept from the elements.
					case "VERSION":		versionTag = dataStr; continue;					
					case "REF_ROOT_GROUP_ID": 
						// Sets the field directly, not through setRefRootNode, so no group
						// metadata is changed; non-numeric data throws and the whole load returns
						// FAIL.
						m_ferraillageRefRootNode = getProject().getGroupStructure().getGroupNodeById(Integer.parseInt(dataStr));
						continue;					
											
					case "CAGE_BEGIN": bInsideCage = true; continue;
					case "CAGE_END": bInsideCage = false; continue;
					
					case "NAPPE_INF_BEGIN": bInsideNappeInf = true; continue;
					case "NAPPE_INF_END": bInsideNappeInf = false; continue;
					
					case "NAPPE_SUP_BEGIN": bInsideNappeSup = true; continue;					
					case "NAPPE_SUP_END": bInsideNappeSup = false; continue;										
					default: break;					
					}//switch
					
					// If flags overlap, the cage takes priority over the upper nappe, and the
					// upper nappe over the lower one; NAPPE_SUP maps to slot 1 and NAPPE_INF to
					// slot 0.
					if (bInsideCage) {m_ferraillageCage.parseLine(line);}
					else if (bInsideNappeSup) {m_ferraillageCage.getNappe(1).parseLine(line);}
					else if (bInsideNappeInf) {m_ferraillageCage.getNappe(0).parseLine(line);}
				}
		    }// while 
		} 
		 catch (Exception ex) 
		 {
			 // The log holds both the text of the failing line and its 1-based line number.
			 Rvlog.logger.error( "parseTransientFile => failed loading Ferraillage Module data at line " + line + "(" + linectr + ")" + " => " + ex) ;
			 Rvlog.logger.error(Rvlog.toString(ex));			 
			 return RvUtil.Result.FAIL;
		 }
	    
				
		return RvUtil.Result.SUCCESS;
	}	
	
	/**
	 * Overwrites the save file with the version tag, the reference group id if any, then the cage
	 * block and the NAPPE_INF and NAPPE_SUP blocks, in the same markers parseFile reads. Returns
	 * false after logging if an exception is caught.
	 */
	public boolean write()
	{
		RvUtilFile.ensureFolderExists(getSaveFileFolder());
		File file = getSaveFilePath().toFile();
	    try(PrintWriter out = new PrintWriter(new FileWriter(file)))
		{
	    	out.println("VERSION::1.0");
	    	
	    	// Le group node d'où partent les objets de références
	    	RvDEItemGroup rootGroup = (m_ferraillageRefRootNode != null) ? m_ferraillageRefRootNode.getItemGroup() : null;
	    	// Written only when the reference node has an item group; the id is cast to int so
	    	// parseFile can read it back with parseInt.
	    	if (rootGroup != null) {out.println("REF_ROOT_GROUP_ID:: " + (int) rootGroup.id());}		
			
			// La cage
			out.println("CAGE_BEGIN");
			m_ferraillageCage.write(out);
			out.println("CAGE_END");
			
			// première nappe
			out.println("NAPPE_INF_BEGIN");
			// Slot 0 goes in the NAPPE_INF block, matching the slot parseFile sends those lines
			// to.
			m_ferraillageCage.getNappe(0).write(out);
			out.println("NAPPE_INF_END");
			
			// deuxieme nappe
			out.println("NAPPE_SUP_BEGIN");
			m_ferraillageCage.getNappe(1).write(out);
			out.println("NAPPE_SUP_END");
			m_ferraillageCage.getNappe(1).write(out);
			
			return true;					    	
		}
	    catch(Exception e) {Rvlog.logger.error("Error in writing FerraillageModule context : " + Rvlog.toString(e)); return false;}		
	}
	
}
