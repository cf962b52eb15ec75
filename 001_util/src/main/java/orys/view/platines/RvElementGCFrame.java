/*
 * Builds the Swing window that lists GC elements (anchor plates, rails, standard sleeves,
 * fire-damper sleeves, door frames and earthing terminals) in tabbed tree tables, shows the
 * selected element in two 3D views, and runs import, auto-detection, point-cloud fitting, refresh
 * and spreadsheet export on them. While building its tabs, the frame creates one
 * RvElementGCStructure per tab from the active project's DE and appends it to the static list
 * RvDUS.elementGCStructures. forAllItems walks that shared list, so getItems and every toolbar
 * action see the items of all tabs at once. Detection and refresh go through processActions, which
 * starts an RvTaskManager. That task reports back through fireEvent, and fireEvent posts all
 * progress and result UI to the event dispatch thread. The static s_current always points to the
 * most recently constructed frame, and showing or hiding the frame registers or removes it as
 * keyboard consumer.
 */
package orys.view.platines;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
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
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.apache.commons.io.FilenameUtils;

import orys.io.RvIoElementGC;
import orys.object.RvElementGCItem;
import orys.object.RvHoleItem;
import orys.orga.RvAlgoDAC;
import orys.orga.RvDUS;
import orys.view.RvDACOptionsDialog;

import pov.StationType;

import settings.RvGraphicalSettings;

import tasks.taskmanager.RvTaskManager;
import tasks.taskmanager.RvTaskManagerEvent;
import tasks.taskmanager.RvTaskManagerListener;

import util.HyperPath;
import util.RvFileChooser;
import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.ButtonFeatures;
import util.components.FileDrop;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.components.dialogs.RvMultiCheckBoxDialog;
import util.components.dialogs.RvMultiSliderDialog;
import util.components.dialogs.RvResultDialog;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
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
 * The main frame of the DAC module.
 */
public class RvElementGCFrame extends JFrame implements RvTaskManagerListener, IEventConsumer.KeyboardOnly
{
	/**
	 * Key shared by every family option of the auto-detection dialog; the remaining options carry
	 * their own flag keys, which are found again by indexOf once the dialog closes.
	 */
	private static final String PREDICATE_KEY= "predicate";
	private static final String DAC_ICONS= "DAC/ICONS/";
	/**
	 * Pixel size passed to every toolbar button, also used as width and height of the separator
	 * placed after the pin button.
	 */
	private static final int ICON_SIZE= 32;
	public static final String key_elementGcView3D = "ELEMENTS_GC_3D_VIEW";
	public static final int neighborPointsIndexInMiscGroupTG= 0; 
	
	/**
	 * Accepts a detailed family of "PLATINE ANCRAGE" or "RAIL", so both exports write plates and
	 * rails together into one output.
	 */
	private static final Predicate<RvElementGCItem> filter_PLATINE_RAIL= (elem) -> {
		if(! ("PLATINE ANCRAGE".equals(elem.detailedFamily()) || "RAIL".equals(elem.detailedFamily())) )
			return false;
		return true;			
	};
	/**
	 * Tests family(), unlike the tab filters, which test detailedFamily(); the exports use it to
	 * collect sleeves whatever their GType metadata.
	 */
	private static final Predicate<RvElementGCItem> filter_SLEEVE= (elem) -> {
		return "SLEEVE".equals(elem.family());			
	};
	private static final Predicate<RvElementGCItem> filter_PLATINE= (elem) -> {
		return "PLATINE ANCRAGE".equals(elem.detailedFamily());			
	};
	private static final Predicate<RvElementGCItem> filter_RAIL= (elem) -> {
		return "RAIL".equals(elem.detailedFamily());			
	};
	private static final Predicate<RvElementGCItem> filter_EARTHING_TERMINAL= (elem) -> {
		return "EARTHING TERMINAL".equals(elem.detailedFamily());			
	};
	/**
	 * Fire-damper sleeves: detailed family "SLEEVE" and GType metadata exactly "HOLE". With
	 * filter_SLEEVE_STANDARD it splits the SLEEVE items into two disjoint tabs.
	 */
	private static final Predicate<RvElementGCItem> filter_SLEEVE_FIRE_DAMPER= (elem) -> {
		if( !("SLEEVE".equals(elem.detailedFamily())) || !"HOLE".equals(elem.getStringMetadata("GType")) )
			return false;
		return true;			
	};
	/**
	 * Like filter_SLEEVE, it matches on family() rather than detailedFamily().
	 */
	private static final Predicate<RvElementGCItem> filter_DOOR_FRAME= (elem) -> {
		return "DOOR".equals(elem.family());
	};
	
	/**
	 * Standard sleeves: detailed family "SLEEVE" and GType anything but "HOLE"; an item without
	 * GType metadata lands here, since "HOLE".equals(null) is false.
	 */
	private static final Predicate<RvElementGCItem> filter_SLEEVE_STANDARD= (elem) -> {
		if( !("SLEEVE".equals(elem.detailedFamily())) || "HOLE".equals(elem.getStringMetadata("GType")) )
			return false;
		return true;			
	};
	
	/**
	 * Small 3D view in the top tabs whose content is set by hand to the selected item plus the
	 * point cloud clipped to its bounding box.
	 */
	private RvPanel3D m_panel3D;
	
	/**
	 * Set by each constructor call, so it refers to the last frame built, even if an earlier one
	 * is still shown.
	 */
	private static RvElementGCFrame s_current= null;
	
	public static RvElementGCFrame getCurrent(){ return s_current; }
	private RvDACOptionsDialog m_optionDialog;
	/**
	 * Offered in the import dialog only when the app state's isoldConfigOrysFile flag is set.
	 */
	private static final FileFilter filter_ORYS = new FileNameExtensionFilter("El\u00e9ments GC (T\u00e9l\u00e9DUS)", "orys");
	private static final FileFilter filter_DAC = new FileNameExtensionFilter("El\u00e9ments GC (XML)", "xml");
	/**
	 * Each entry describes one search field (shown header, item field, operator, value type).
	 * These are used for a browser type only when RvDUS returns no conditions for it; RvDUS
	 * conditions arrive as one string split on ";".
	 */
	private static final String[] defaultFilterConditions=
		{
		"header: Nom, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Local, \t\t\t\tfield: localGEN,\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Voile, \t\t\t\tfield: voile,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Equipement, \t\t\tfield: equipment,\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Famille, \t\t\t\tfield: family,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Type,\t\t\t \t\tfield: typeGC,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Station, \t\t\t\tfield: sourceLocatorName,\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: C/NC, \t\t\t\t\tfield: isAllCompliantStr,\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Position, \t\t\t\tfield: position,\t\t\toperator: CONTAINS, \t\tvalueType: STRING"
		};
	
	private RvAppState m_appState= null;
	public RvAppState getAppState() { return m_appState; }

	private RvElementGCGenericPanel m_panelElementGCGeneric= null;
	public RvElementGCItem getSelectedItem() 
	{
		return (m_panelElementGCGeneric != null) ? m_panelElementGCGeneric.getItem() : null;
	};
	private RvConfigurationManager m_cursorManager= null;
	/**
	 * Running detection task; processActions deallocates it before creating the next one, so the
	 * frame keeps at most one.
	 */
	private RvTaskManager m_taskManagerDetection= null;
	/**
	 * Log shared by refresh planning, auto-fit and detection; cleared before each run, extended
	 * while the task runs, and shown in the result dialog when fireEvent sees the end status.
	 */
	private RvMessageManager m_messageMgr= new RvMessageManager();
	private String m_acquisitionKey= "";
	/**
	 * Hidden until a fit or a detection run makes it visible.
	 */
	private RvProgressBar m_globalProgressBar= new RvProgressBar();
	private RvElementGCInfoPanel m_infoPanel= null;
	/**
	 * The constructor replaces this instance with the manager it receives, which processActions
	 * then hands to the detection task.
	 */
	private RvConfigurationManager m_paramManager= new RvConfigurationManager();
	
	public RvConfigurationManager getParamManager() { return m_paramManager; }
	public String acquisitionKey(){ return m_acquisitionKey; };
	
	/**
	 * Kept up to date by the window focus listener; consumeKeyEvent swallows navigation keys only
	 * while it is true.
	 */
	private boolean iscurrentDialogFocused= false;
	private 		 JRadioButton btn_StickFrameOnTop= null;
	/**
	 * Set just before a detection or fit starts; fireEvent reports the time elapsed since it when
	 * the task ends.
	 */
	private long 		 m_AutoDetectionStartTime;
	
	/**
	 * Last export folder per project, kept in memory only: filled lazily by
	 * getSuggestedExportFolder and overwritten with the folder of each file picked for export.
	 */
	private Map<IRvProject, Path> m_lastUsedExportFolders = new HashMap<>();
		
	/**
	 * Sets s_current first, then stores the state and managers, hooks the window listeners, builds
	 * all panels and sizes the window. Because it hides on close rather than disposing, the frame
	 * and every listener it registered stay alive, and setShown can bring it back.
	 */
	public RvElementGCFrame(RvAppState appState, RvConfigurationManager cursorManager, String acquisitionKey, RvConfigurationManager paramManager)
	{
		s_current= this;
		m_paramManager= paramManager;
		{
			setAlwaysOnTop(false);
		}
		
		m_appState= appState;
		m_acquisitionKey= acquisitionKey;
		
		m_cursorManager= cursorManager;
		
		
		addWindowListener ( new WindowAdapter()
		{
			// Each time the window is activated it re-pushes the selected item to both 3D views,
			// so they match any selection made elsewhere while it was inactive.
			public void windowActivated(WindowEvent e) {
				// provoque l'affichage correct des items
				acknowledgeItemSelectionChanged();
			}

		});
		
		
		// add window focus listener
		addWindowFocusListener (new WindowFocusListener()
		{
			public void windowGainedFocus (WindowEvent event)
			{
					iscurrentDialogFocused = true;
			}
			public void windowLostFocus (WindowEvent event)
			{
					iscurrentDialogFocused = false;
			}
		});
		
		setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource(DAC_ICONS + "conformity.png")));

		// Needs m_appState already assigned, since panel creation registers listeners on it.
		createPanelContent(appState); 
		
		
		RvDUS.setMapCouplesElemsIsDirty();
		
		setTitle(determineTitle());
		
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// pack lays out and realizes the components first; the fixed 1300x800 size then overrides
		// their preferred size, and the window is centred on the application frame.
		pack();
		setSize(1300,800);
		setLocationRelativeTo(appState.getApplicationFrame());
	}
	
	/**
	 * Picks the title key from whether detection is allowed, so the title tells full mode from
	 * viewer mode.
	 */
	private String determineTitle() {
		if (Feature.PLATINE_DETECTION.isAllowed())
		{
			return RvTranslation.getString("RvElementGCFrame.ttc.title");
		}
		else // if the license only allow viewer mode
		{
			return RvTranslation.getString("RvElementGCFrame.ttc.title.viewerMode");
		}
	}
	
	/**
	 * Lays out the window: the family browser tabs on the left, and on the right the top tabs (3D
	 * and conformity) above the element panel, with the toolbar across the top. The element panel
	 * is built before the top tabs because the info panel in those tabs receives it.
	 */
	private void createPanelContent(RvAppState appState)
	{
		JPanel p1= new JPanel(new BorderLayout(8,8));
		p1.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
		
		//////////////////////////////
		// create the view with the loaded platine in the bottom
		//////////////////////////////
		m_panelElementGCGeneric= new RvElementGCGenericPanel(this, appState, true); 
	
		m_panelElementGCGeneric.setMinimumSize(new Dimension(20,20));
		
		// These registrations feed the element panel and its scene graph manager with DE item
		// changes, selection changes and detection events.
		m_appState.addDEItemListener(m_panelElementGCGeneric);
		m_appState.addDEItemListener(m_panelElementGCGeneric.canvas().getSceneGraphManager());
		m_appState.registerPanel(m_panelElementGCGeneric);
		RvSelectionManager.getCurrent().addSelectionListener(m_panelElementGCGeneric);
		RvAlgoDAC.addDetectionListener(m_panelElementGCGeneric);
		///////////////////////////////
		
		/////////////////////////////
		// grandes structures functionnality :
		////////////////////////////
		
		JSplitPane verticalSplitPane = new JSplitPane (JSplitPane.VERTICAL_SPLIT, createTopTabbedPane(), m_panelElementGCGeneric); // tabs on top, element view below
		verticalSplitPane.setDividerLocation (0.3);
		verticalSplitPane.setOneTouchExpandable (true); // add arrows to the splitpane to give scrollsize
		verticalSplitPane.setResizeWeight(0.25); // the first component gets a quarter of the available space
		
		p1.add(verticalSplitPane, BorderLayout.CENTER);
					
		/////////////////////////////
		// platines table functionnality
		////////////////////////////
		
		//-----------------
		// retrieve either the project selected in the leftview or the current one
		RvProject activeProject= RvSelectionManager.getActiveProject();
		// Every tab is loaded once from the DE of the project active at construction time; later
		// changes reach the tabs only through the listeners registered on each structure.
		RvDE activeDE= activeProject.getDE();
		
		
		
		// The family browsers go on the left and the view/info area (p1) on the right.
		JSplitPane splitPane2 = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, createTabGCViewers(activeDE), p1);
		splitPane2.setOneTouchExpandable (true); // add arrows to the splitpane to give scrollsize
		splitPane2.setDividerLocation (0.6);
		splitPane2.setResizeWeight(0.25); // the first component gets a quarter of the available space
	
		getContentPane().add(BorderLayout.NORTH, createToolBar());
		
		getContentPane().add(BorderLayout.CENTER, splitPane2);
		
		
	
	}
	
	/**
	 * Builds one tab per family from four parallel lists read by the same index, so the lists must
	 * keep the same length and order. For example, index 3 pairs filter_SLEEVE_FIRE_DAMPER with
	 * browser type "sleeveBrowser", the fire-damper title and the sleeve table tip.
	 */
	private JTabbedPane createTabGCViewers(RvDE activeDE)
	{	
		List<Predicate<RvElementGCItem>> predicates = new ArrayList<>();
		predicates.add( filter_PLATINE );
		predicates.add( filter_RAIL );
		predicates.add( filter_SLEEVE_STANDARD );
		predicates.add( filter_SLEEVE_FIRE_DAMPER );
		predicates.add( filter_DOOR_FRAME );
		predicates.add( filter_EARTHING_TERMINAL );
		
		List<String> browserTypes = new ArrayList<>();
		// Plates and rails share the "platineBrowser" type, so they get the same columns,
		// renderers and filter fields; the two sleeve tabs likewise share "sleeveBrowser".
		browserTypes.add("platineBrowser"); browserTypes.add("platineBrowser");
		browserTypes.add("sleeveBrowser");
		browserTypes.add("sleeveBrowser");
		browserTypes.add("doorFrameBrowser");
		browserTypes.add("earthingTerminalBrowser");
		
		List<String> browserTitles = new ArrayList<>();
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.platines"));
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.rails"));
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.sleeves"));
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.fireDamper"));
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.doorFrame"));
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.earthingTerminals"));
		
		List<String> browserTips = new ArrayList<>();
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.platineTable"));
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.railTable"));
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.sleeveTable"));
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.sleeveTable"));
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.doorFrameTable"));
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.earthingTerminalTable"));

		
		JTabbedPane elementGCViewers= new JTabbedPane();
		for (int i = 0; i < predicates.size(); i++)
		{
			//Récupération des "variables" pour pouvoir changer de tableau selon l'index:
			Predicate<RvElementGCItem> predicate = predicates.get(i);
			String browserType = browserTypes.get(i);
			
			// Each structure holds only the items its predicate accepts. It listens to DE items
			// and group structures, so it follows additions and removals after this first load.
			RvElementGCStructure struct= new RvElementGCStructure(m_appState, this, predicate);
			
			m_appState.addDEItemListener(struct);
			RvProjectManager.getCurrent().addGroupStructureListener(struct);
			struct.load(activeDE); 
			
			RvTreeTableUserObjectStructure myDataTree= struct.toTreeTableUserObjectStructure();
			
			// Columns, sortability, row height, header renderers and cell renderers are all looked
			// up from RvDUS by browser type, so tabs sharing a type share them too.
			String[] tableStructure= RvDUS.browserTableStructure(browserType);
			boolean bSortable= RvDUS.browserTableIsSortable(browserType);
			int tableRowHeight= RvDUS.browserTableRowHeight(browserType);
			RvConfigurationManager columnRendererLinkManager= RvTreeTableHelper.getColumnRendererLinkManager(tableStructure);
			RvConfigurationManager columnWidthManager= RvTreeTableHelper.getColumnWidthManager(tableStructure);
			ArrayList<RvConfigurationManager> tableTitleRenderer= RvDUS.browserTableTitleRenderer(browserType);
			RvConfigurationManager rendererManager= RvDUS.browserTableRendererManager(browserType);
			
			RvTreeTableModel model= new RvTreeTableModel(myDataTree, tableStructure);
			model.addTreeModelListener(new RvTreeTableModelListener()); 
			
			RvElementGCBrowser browser= new RvElementGCBrowser(struct, model,  RvDUS.paramManager, bSortable, tableRowHeight,
			columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);			
			// The browser follows both its structure's changes and the global selection.
			struct.addListener(browser);
			RvSelectionManager.getCurrent().addSelectionListener(browser);
			browser.initWithStandardIcons(m_appState.configurationManager());
			
			browser.setAutoCreateRowSorter(true);
	
			
			// A browser type without conditions in RvDUS falls back to the default fields;
			// otherwise the ";"-separated string is split into one condition per field.
			String[] filterConditions= defaultFilterConditions; // equals the default if not defined
			String browserTableFilterConditions = RvDUS.browserTableFilterConditions(browserType);
			if(browserTableFilterConditions != null)
				filterConditions= browserTableFilterConditions.split(";");
			// Filter box changes are sent to the browser so it can narrow its rows.
			RvFilterBox panelSearchPlatinesRails= new RvFilterBox(m_appState, filterConditions);
			panelSearchPlatinesRails.addListener(browser);
			
			JPanel viewer = new JPanel(new BorderLayout());
			viewer.add(panelSearchPlatinesRails, BorderLayout.NORTH);
			viewer.add( new JScrollPane(browser), BorderLayout.CENTER);
		
			// Appending to the static list makes this tab's items visible to forAllItems; every
			// frame construction appends its six structures again.
			RvDUS.elementGCStructures.add(struct);	
			
			String title = browserTitles.get(i);
			elementGCViewers.addTab(title, null, viewer, browserTips.get(i));
		}
		
		return elementGCViewers;
	}
	
	/**
	 * Tab 0 is the 3D view and tab 1 the conformity info; selecting index 1 opens the window on
	 * the conformity tab.
	 */
	private JTabbedPane createTopTabbedPane()
	{
		JTabbedPane topTabbedPane= new JTabbedPane ();
		
		createMiniPanel3D(); 
		topTabbedPane.addTab(RvTranslation.getString("RvElementGCFrame.ttc.3dview"), null, m_panel3D, RvTranslation.getString("RvElementGCFrame.ttc.3dviewTooltip")); 
		String fn= null;
		m_infoPanel= new RvElementGCInfoPanel(fn, this, m_panelElementGCGeneric);  
		topTabbedPane.addTab(RvTranslation.getString("RvElementGCFrame.ttc.conform"), null, new JScrollPane(m_infoPanel), RvTranslation.getString("RvElementGCFrame.ttc.conformTootltip")); 

		
		topTabbedPane.setSelectedIndex(1);
		return topTabbedPane;
	}
	
	/**
	 * The 3D view overrides setItemsToDisplayManual so that each displayed item is shown together
	 * with a point-cloud context clipped to the frame's selected element.
	 */
	private void createMiniPanel3D()
	{
		m_panel3D= new RvPanel3D(m_appState, RvAppState.PanelContentMode.MANUAL, true, null) 
		{
			// Replaced on each call to the override; earlier contexts are removed with the rest of
			// the scene graph at the start of the call.
			RvOctreeContext m_octreeContext;
			@Override
			public void setItemsToDisplayManual(Set<RvDEItem> itemsToDisplayProjectSameProject, IRvProject project, boolean bAddToCurrentlyDisplayedItems)
			{
				// Only manual content mode is handled; other modes leave the view unchanged.
				if(m_contentMode != RvAppState.PanelContentMode.MANUAL)  
					return;
				
				// Clearing the project's scene graph first keeps the content and clouds of earlier
				// selections from piling up.
				m_canvas.getSceneGraphManager().getScenegraph(project).removeAllItemsAndOctreeContextsLight();
				
				m_canvas.setItemsToDisplayManual(itemsToDisplayProjectSameProject, project, bAddToCurrentlyDisplayedItems);
				
				// create an octree context to display the point cloud 
				RvElementGCItem item= RvElementGCFrame.this.getItem();
				if(item != null)
				{
					RvGenericBoxItem boundingGeom= item.getBoundingGeometry();
					if(boundingGeom != null && boundingGeom.isValid())
					{
						RvPointCloudOctree mainCampaignOctree= project.getMainCampaignOctree();
						// Without a main campaign octree the method logs and returns after the
						// items are displayed but before the look-at is adjusted.
						if(mainCampaignOctree == null)
						{
							Rvlog.logger.error("getMainCampaignOctree return null. We need an octree (imported or project).");
							return;
						}
						m_octreeContext= new RvOctreeContext(mainCampaignOctree, null, true, "context for DAC");
						// ISOLATE clipping with the element's bounding box limits the displayed
						// cloud to the points around the element.
						m_octreeContext.addVolumeClipping(boundingGeom, RvClippingManager.ClippingState.ISOLATE);
						m_canvas.getSceneGraphManager().getScenegraph(project).addOctreeContext(m_octreeContext, true);
					}
				}
				
				/////////////
				m_canvas.autoAdjustLookAt();
			}
		
			@Override
			protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() 
			{
				// Restricts the navigation toolbar to the basic items.
				return BASIC_NAV_ITEMS;
			}
		};

		
		
		m_panel3D.setAllowAppearanceAttribute_DUM("TRANSPARENCY"); // to authorize items to be transparent

		
		
		////////////////////////////////
		// Miscellaneous for the 3DPanel
		////////////////////////////////
		
		
		m_panel3D.setEnableDisplayPointsOfView(false);
		m_panel3D.setShowPointsOfView(StationType.SCAN, false, true);
		m_panel3D.setShowPointsOfView(StationType.UHD, false, true);
		m_panel3D.setShowPointsOfView(StationType.SCANUHD, false, true);
		m_panel3D.setShowKeyPlan(false);
		
		m_panel3D.setWithDisplayedItemsInfo(false);
		// Items can be selected in this view, but selection change is not allowed from it, and
		// selected items keep their own colour.
		m_panel3D.setAllowItemSelection(true);
		m_panel3D.setAllowItemSelectionChange(false);
		m_panel3D.canvas().setAllowsSelectionColor(false);// selected items keep their own color
		
		m_panel3D.setMinimumSize(new Dimension(20,20));
		// The public key and the name identify this panel to the app state it is registered with
		// below.
		m_panel3D.setCustomKey(key_elementGcView3D);
		m_panel3D.setCustomName("VUE 3D ELEMENTS GC");
		m_panel3D.initializeNavigationToolbar(NavigationToolbar.VerticalPosition.TOP);
		
		
		// if some item are added to the GroupStructure, we will inform myDataTree (ie the DEItemListener)
		// so we do the following :
		m_appState.addDEItemListener(m_panel3D);
		// ESON orientation helper and orthographic projection for this view.
		m_panel3D.canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);
		m_panel3D.canvas().setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
		m_appState.addDEItemListener(m_panel3D.canvas().getSceneGraphManager()); 
		
		// Registered with the app state like the element panel.
		m_appState.registerPanel(m_panel3D);
		
	}
	
	/**
	 * Same result as getSelectedItem: the element panel's item, or null before that panel exists.
	 */
	private RvElementGCItem getItem()
	{
		return (m_panelElementGCGeneric != null) ? m_panelElementGCGeneric.getItem() : null;
	}

	/**
	 * Shows or hides the frame and its views in order: the 3D view first, then, only when showing,
	 * the active project's group structure is loaded into it, then the frame itself, whose
	 * setVisible override also registers or removes the keyboard consumer, and the element panel
	 * last.
	 */
	public void setShown(boolean val)
	{
		RvProject activeProject= RvSelectionManager.getActiveProject();
		m_panel3D.setShown(val);
		if(val)
		{
			m_panel3D.loadGroupStructure(activeProject);
		}
		setVisible(val);
		
		if(m_panelElementGCGeneric != null)
		{
			m_panelElementGCGeneric.setShown(val);  
		}		
	}
	
	/**
	 * Toolbar order: pin, import, auto-detection, auto-fit, refresh, export, then a spacer and the
	 * hidden progress bar. The whole toolbar is also a drop zone whose files go to
	 * manageDroppedInputPath.
	 */
	private JToolBar createToolBar()
	{
		JToolBar toolbar= new JToolBar(JToolBar.HORIZONTAL);
		toolbar.setFloatable(false);
		addStickFrameButton(toolbar);
		Dimension dim= new Dimension(ICON_SIZE, ICON_SIZE);
		toolbar.addSeparator(dim);
		
		addImportButton(toolbar);
		
		toolbar.add(new JToolBar.Separator());
		
		addAutoDetectionButton(toolbar);
		
		toolbar.add(new JToolBar.Separator());
	
		addAutoFitButton(toolbar);

		toolbar.add(new JToolBar.Separator());
	
		addRefreshButton(toolbar);
		
		toolbar.add(new JToolBar.Separator());
		
		addExportButton(toolbar);
		
		toolbar.add(new JToolBar.Separator());
		
		
		// Empty label with padding and a 200-pixel minimum width that pushes the progress bar away
		// from the buttons.
		JLabel spacingLabel = new JLabel("");
		spacingLabel.setBorder( new EmptyBorder( 0, 20, 0, 10));
		spacingLabel.setMinimumSize(new Dimension(200, 30));
		toolbar.add(spacingLabel);
		
		
		toolbar.add(m_globalProgressBar);
		m_globalProgressBar.setVisible(false);
		
		String titleString = RvTranslation.getString("RvElementGCFrame.ttc.importGCElement");
		/** add a border at the edge of the toolbar which act like a dropzone */
		Border dropborder = RvUtilComponent.createTitledColorBorder(Color.BLUE, titleString ); 

		// Dropped files are handed to manageDroppedInputPath; the blue titled border marks the
		// toolbar as the drop zone.
		new FileDrop(toolbar, dropborder, true, this::manageDroppedInputPath );
		
		return toolbar;
	}

	/**
	 * Export button; like the import, detection, fit and refresh buttons it is enabled only when
	 * PLATINE_DETECTION is available.
	 */
	private void addExportButton(JToolBar toolbar) {
		RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.exportAnalysisIntoExcel");  
		Action action = new AbstractAction("")
		{			
			public void actionPerformed(ActionEvent e)
			{
				doExportResults();
			}
		};
		
		List<String> btnExportIconStates= ButtonFeatures.createIconStates("exportPlatine.png");
		JButton button= ButtonFeatures.createButton(null, btnExportIconStates, DAC_ICONS, null, action, tooltip, ICON_SIZE);
		
		
		// disable the button if not allowed by the core configuration
		button.setEnabled( Feature.PLATINE_DETECTION.isAvailable() );
		
		toolbar.add(button);
	}

	/**
	 * Refresh button: asks every element across all structures which theoretical-data updates it
	 * needs, logs the plan, asks for confirmation, then runs the collected actions through
	 * processActions.
	 */
	private void addRefreshButton(JToolBar toolbar) {
		RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.update");
		Action action = new AbstractAction("")
		{			
			public void actionPerformed(ActionEvent e)
			{
				// Cleared here so the log only holds the plan of this refresh.
				m_messageMgr.clear();
				RvMutable.Int nbLockedElems= new RvMutable.Int();
				List<RvElementGCItem> concernedItems= new ArrayList<>();
				List<RvConfigurationManager> actionsToPerform= new ArrayList<>();
				
				Consumer<RvElementGCItem> whatToDo= (elem) -> {
					// A null result means the element needs nothing. The edit check comes after
					// that, so only elements that need work are counted as locked.
					RvConfigurationManager actionsToPerformForThisItem= elem.calculateTheoricDataUpdateAction(m_messageMgr);
					if(actionsToPerformForThisItem == null)
						return;
					if(!elem.allowsOperation((byte) 2))
					{
						nbLockedElems.increment();
						return;
					}
					
					boolean bUpdateVisibility= actionsToPerformForThisItem.getBoolean("UPDATE VISIBILITY", false);
					boolean bOptimizeVisibility= actionsToPerformForThisItem.getBoolean("OPTIMIZE VISIBILITY", false);
					boolean bGenerateBoundingRectangleDataOneSided= false;
					// Both side flags start false and are read from per-side keys ("GENERATE
					// BOUNDING RECTANGLE DATA 0" and "... 1") only for two-sided elements;
					// one-sided elements read the key without a suffix.
					boolean bGenerateBoundingRectangleDataTwoSided[]= new boolean[2];
					for(int iSide= 0; iSide<2; iSide++)
						bGenerateBoundingRectangleDataTwoSided[iSide]= false;

					if(elem.isTwoSided())
					{
						for(int iSide= 0; iSide<2; iSide++)
							bGenerateBoundingRectangleDataTwoSided[iSide]= actionsToPerformForThisItem.getBoolean("GENERATE BOUNDING RECTANGLE DATA "+iSide, false);
					}
					else
						bGenerateBoundingRectangleDataOneSided= actionsToPerformForThisItem.getBoolean("GENERATE BOUNDING RECTANGLE DATA", false);
						
					// AUTODETECT is read only for "PLATINE ANCRAGE" elements; any other family
					// gets false whatever the action manager holds.
					boolean bAutodetect= elem.detailedFamily().equals("PLATINE ANCRAGE") ? actionsToPerformForThisItem.getBoolean("AUTODETECT", false) : false;
					
					// Builds one log line per element, e.g. "Actions to perform for P12: update
					// visibility; generate bounding data; autodetect; ".
					String msg= "Actions to perform for "+elem.getName() + ": ";
					msg+= bUpdateVisibility ? "update visibility; " : "";
					msg+= bOptimizeVisibility ? "optimize visibility; " : "";
					if(elem.isTwoSided())
					{
						msg+= bGenerateBoundingRectangleDataTwoSided[0] ? "generate bounding data FRONT; " : "";
						msg+= bGenerateBoundingRectangleDataTwoSided[1] ? "generate bounding data BACK; " : "";						
					}
					else
						msg+= bGenerateBoundingRectangleDataOneSided ? "generate bounding data; " : "";
					msg+= bAutodetect ? "autodetect; " : "";
					m_messageMgr.logMessage(elem.detailedFamily(), msg);
					
					// Both lists grow together, so index i of concernedItems matches index i of
					// actionsToPerform; processActions relies on this pairing.
					concernedItems.add(elem);
					actionsToPerform.add(actionsToPerformForThisItem);
				};
						
				forAllItems(whatToDo);
				
				//////////// Warn the user 
			
				String dialogTitle = RvTranslation.getString("RvElementGCFrame.ttc.recalcDialogTitle");  
				String dialogMsg   = RvTranslation.getString("RvElementGCFrame.ttc.recalcDialog");  

				// Asked every time, even when no element needs an action; on confirmation
				// processActions then receives empty lists.
				boolean actionConfirmed = askConfirm(dialogTitle, dialogMsg);
				
				//////////////////////////////////////////////////////////////////////////////////////
				// cancel the process if the user says No
				//////////////////////////////////////////////////////////////////////////////////////	
				if( !actionConfirmed ) {	return; }
				
				// A second confirmation is asked only when some elements were skipped as locked;
				// answering No cancels the whole batch.
				if(nbLockedElems.get() > 0)
				{
					String dlgTitle= RvTranslation.getString("RvElementGCFrame.ttc.lockedElements");  
					String msg= RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed.msg", nbLockedElems.intValue());  
					
				  actionConfirmed = askConfirm(dlgTitle, msg);
				}
				
				////////////// Process the actions 
				if(!actionConfirmed)
					return;
				processActions(concernedItems, actionsToPerform);
				
			}
		};
		
		List<String> btnRefreshIconStates= ButtonFeatures.createIconStates("refreshPointcloud.png");
		JButton button= ButtonFeatures.createButton(null, btnRefreshIconStates, DAC_ICONS, null, action, tooltip, ICON_SIZE);
		
		
		// disable the button if not allowed by the core configuration
		button.setEnabled( Feature.PLATINE_DETECTION.isAvailable() );

		toolbar.add(button);
	}

	/**
	 * Auto-fit button: collects the editable "PLATINE ANCRAGE" elements of all structures and fits
	 * them to the point cloud through processAutoAdjustFitting, with both skip flags off, on the
	 * thread that runs the action.
	 */
	private void addAutoFitButton(JToolBar toolbar) {
		RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.launchAutoAdjustFit"); 
		Action action = new AbstractAction("")
		{			
			public void actionPerformed(ActionEvent e)
			{
				Predicate<RvElementGCItem> predicate= (elem) -> {
					return "PLATINE ANCRAGE".equals(elem.detailedFamily());
				};
								
				m_messageMgr.clear();
				RvMutable.Int nbLockedElems= new RvMutable.Int();
				// Passing true makes getItems skip elements that refuse the edit and count them in
				// nbLockedElems.
				List<RvElementGCItem> concernedItems= getItems(predicate, true, nbLockedElems);

				boolean bProcess= true;
				
				if(nbLockedElems.get() > 0)
				{
					bProcess= askConfirm(RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed"),   
						RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed.msg", nbLockedElems.intValue()) );   
				}
				
				if(bProcess)
				{
					m_AutoDetectionStartTime= System.currentTimeMillis();					
					processAutoAdjustFitting(concernedItems, false, false);
				}
			}
		};
		
		List<String> btnDetectIconStates= ButtonFeatures.createIconStates("cloudfitselect48.png");
		JButton button= ButtonFeatures.createButton(null, btnDetectIconStates, DAC_ICONS, null, action, tooltip, ICON_SIZE);
		

		// disable the button if not allowed by the core configuration
		button.setEnabled( Feature.PLATINE_DETECTION.isAvailable() );
		
		toolbar.add(button);
	
	}

	/**
	 * Returns true only for Yes; No or closing the dialog both return false.
	 */
	private boolean askConfirm(String dialogTitle, String dialogMsg) {
		if(JOptionPane.showConfirmDialog(this, dialogMsg, dialogTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}

	/**
	 * Auto-detection button: shows a checkbox per family plus option flags, joins the checked
	 * family predicates with OR, and runs processAutoDetection on the matching editable elements
	 * with the chosen flags.
	 */
	private void addAutoDetectionButton(JToolBar toolbar) {
		RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.launchAutodetection"); 
		Action action = new AbstractAction("")
		{			
			public void actionPerformed(ActionEvent e)
			{
				RvMultiCheckBoxDialog optionsDlg= new RvMultiCheckBoxDialog(RvTranslation.getString("RvElementGCFrame.ttc.autoDetect"), true, RvTranslation.getString("RvElementGCFrame.ttc.selectAction")+"\n", RvElementGCFrame.this);  //$NON-NLS-1$ //$NLS-2$
				List<Predicate<RvElementGCItem>> predicateLst= new ArrayList<Predicate<RvElementGCItem>>();
				List<String> optionsLst= new ArrayList<String>();
				List<Boolean> checksLst= new ArrayList<>();
				List<String> keyLst= new ArrayList<String>();
				final String keyRecalculateAlreadyDetected="RECALCULATE ALREADY DETECTED"; //$NON-NLS-1$
				final String keyRecalculateManuallyAdjusted="RECALCULATE MANUALLY ADJUSTED"; //$NON-NLS-1$
				final String keyAlgoModeDebug="ALGO MODE DEBUG"; //$NON-NLS-1$
				final String keyHighQ="DETECT USING LOCATOR POINTS"; //$NON-NLS-1$
				
				// predicateLst, optionsLst, checksLst and keyLst grow in step, one entry per
				// checkbox, so dialog answer i belongs to entry i of each list.
				Predicate<RvElementGCItem> predicate= (elem) -> {
					return "PLATINE ANCRAGE".equals(elem.detailedFamily());
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifyAndDetectPlatines")); //$NON-NLS-1$
				checksLst.add(false);
				keyLst.add(PREDICATE_KEY);
				
				predicate= (elem) -> {
					return "RAIL".equals(elem.detailedFamily());
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifyRails")); //$NON-NLS-1$
				checksLst.add(false);
				keyLst.add(PREDICATE_KEY);
				
				predicate= (elem) -> {
					return "SLEEVE".equals(elem.detailedFamily());
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifySleevesGridFireDamper")); //$NON-NLS-1$
				checksLst.add(false);
				keyLst.add(PREDICATE_KEY);
				
				predicate= (elem) -> {
					return "EARTHING TERMINAL".equals(elem.detailedFamily());
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifyEarthingTerminals")); //$NON-NLS-1$
				checksLst.add(false);
				keyLst.add(PREDICATE_KEY);
				
				predicate= (elem) -> {
					return "DOOR".equals(elem.detailedFamily());
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifyDoorFrames")); //$NON-NLS-1$
				checksLst.add(false);
				keyLst.add(PREDICATE_KEY);
				
				// Flag options get a predicate that is always false, so OR-ing one in when it is
				// checked adds no element.
				predicate= (elem) -> {
					return false;
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.recalculateAlreadyDetected")); //$NON-NLS-1$
				checksLst.add(false);
				keyLst.add(keyRecalculateAlreadyDetected);
				
				predicate= (elem) -> {
					return false;
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.recalculateManuallyAdjusted")); //$NON-NLS-1$
				checksLst.add(false);
				keyLst.add(keyRecalculateManuallyAdjusted);
				
				// The debug option exists only in debug mode, which shifts the index of the
				// options after it; hence flags are found by key with indexOf rather than by fixed
				// index.
				if(Feature.DebugMode.isAvailable())
				{
					predicate= (elem) -> {
						return false;
					};
					predicateLst.add(predicate);
					optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.algoModeDebug")); //$NON-NLS-1$
					checksLst.add(false);
					keyLst.add(keyAlgoModeDebug);
				}
				
				predicate= (elem) -> {
					return false;
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.algousingLocators")); //$NON-NLS-1$
				// The high-quality checkbox starts from the current RvDUS.bHighQuality value, and
				// the choice is written back below, so the dialog remembers it.
				checksLst.add(RvDUS.bHighQuality);
				keyLst.add(keyHighQ);
				
				String[] options= new String[optionsLst.size()];
				optionsLst.toArray(options);
				Boolean[] checks= new Boolean[checksLst.size()];
				checksLst.toArray(checks);

				Boolean[] userChecks= optionsDlg.show(options, checks);
				// A null answer means the dialog was cancelled; nothing is changed.
				if(userChecks == null)
					return;
				
				// With plates and "recalculate already detected" checked, for example,
				// globalPredicate becomes plates OR always-false, so only plates are collected. If
				// nothing is checked it stays null, getItems returns an empty list and detection
				// runs on nothing.
				Predicate<RvElementGCItem> globalPredicate= null;
				for(int i= 0; i<predicateLst.size(); i++)
				{
					Predicate<RvElementGCItem> predic= predicateLst.get(i);
					if(predic!=null && userChecks[i])
					{
						globalPredicate= globalPredicate==null ? predic : globalPredicate.or(predic);
					}
				}
				
				////////////////////
				m_messageMgr.clear();
				RvMutable.Int nbLockedElems= new RvMutable.Int();
				List<RvElementGCItem> concernedItems= getItems(globalPredicate, true, nbLockedElems);
				
				boolean bProcess= true;
				
				if(nbLockedElems.get() > 0)
				{
					bProcess= askConfirm(RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed"),   
							RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed.msg", nbLockedElems.intValue()) );   
				}
					
				if(bProcess)
				{
					int index= keyLst.indexOf(keyRecalculateAlreadyDetected);
					// An option that is absent (index -1) or unchecked means already detected or
					// manually adjusted elements are skipped.
					boolean bIgnoreIfAlreadyDetected= (index == -1) || !userChecks[index];
					index= keyLst.indexOf(keyRecalculateManuallyAdjusted);
					boolean bIgnoreIfManuallyAdjusted= (index == -1) || !userChecks[index];
					index= keyLst.indexOf(keyAlgoModeDebug);
					// These two statics are written only when the user confirms; an absent option
					// means false.
					RvDUS.saveIntermediaryResults= (index != -1 && userChecks[index]);
					index= keyLst.indexOf(keyHighQ);
					RvDUS.bHighQuality= (index != -1 && userChecks[index]);
					
					m_AutoDetectionStartTime= System.currentTimeMillis();
					
					processAutoDetection(concernedItems, bIgnoreIfAlreadyDetected, bIgnoreIfManuallyAdjusted);
				}
			}
		};
		
		List<String> btnDetectIconStates= ButtonFeatures.createIconStates("auto.png");
		JButton button= ButtonFeatures.createButton(null, btnDetectIconStates, DAC_ICONS, null, action, tooltip, ICON_SIZE);

		// disable the button if not allowed by the core configuration
		button.setEnabled( Feature.PLATINE_DETECTION.isAvailable() );
		
		toolbar.add(button);
	}

	/**
	 * Import button: the DE is taken from the project active when the toolbar is built, not when
	 * the button is clicked.
	 */
	private void addImportButton(JToolBar toolbar) {
		//-----------------
		// retrieve either the project selected in the leftview or the current one
		RvProject activeProject= RvSelectionManager.getActiveProject();
		RvDE activeDE= activeProject.getDE();
		
		RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.importGCElement"); 
		Action action = new AbstractAction("")
		{			
			public void actionPerformed(ActionEvent e)
			{
				// A new chooser is created on every click, so it always starts from its default
				// folder.
				RvFileChooser fdialog = new RvFileChooser(); // on repart à chaque fois du dossier de base
				
				String title= RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"); //$NON-NLS-1$
				fdialog.setDialogTitle(title);
				fdialog.setFileSelectionMode(RvFileChooser.FILES_ONLY);
				fdialog.setAcceptAllFileFilterUsed(false);
				
				if (m_appState.isoldConfigOrysFile)
				{
					fdialog.addChoosableFileFilter(filter_ORYS);
					fdialog.setFileFilter(filter_ORYS);
				}
					
				// The XML filter is set after the optional ORYS one, so it is the filter selected
				// when the dialog opens; the accept-all filter is disabled.
				fdialog.addChoosableFileFilter(filter_DAC); 
				fdialog.setFileFilter(filter_DAC);
				
				String text= RvTranslation.getString("RvElementGCFrame.ttc.import"); //$NON-NLS-1$
				int returnValue = fdialog.showDialog(RvElementGCFrame.this, text);
				if(returnValue == RvFileChooser.APPROVE_OPTION)
				{
					File selectedFile= fdialog.getSelectedFile();

					loadDacElementsXMLFile(activeDE, selectedFile);
				}
			}
		};
		
		List<String> btnImportIconStates= ButtonFeatures.createIconStates("import.png");
		JButton button= ButtonFeatures.createButton(null, btnImportIconStates, DAC_ICONS, null, action, tooltip, ICON_SIZE);
		

		// disable the button if not allowed by the core configuration
		button.setEnabled( Feature.PLATINE_DETECTION.isAvailable() );
		
		toolbar.add(button);
	}

	/**
	 * Pin button: the radio state drives setAlwaysOnTop. It starts selected only if the frame is
	 * already on top, which the constructor set to false.
	 */
	private void addStickFrameButton(JToolBar toolbar) {
		RvTranslation tooltip= new RvTranslation("RvElementGCFrame.ttc.stickframe"); 
		
		Action action = new AbstractAction("")
		{			
			public void actionPerformed(ActionEvent e)
			{
				setAlwaysOnTop(btn_StickFrameOnTop.isSelected());
			}
		};
		
		List<String> btnStickFrameOnTopIsonStates= ButtonFeatures.createIconStates("pin_gray.png", "pin_green.png");
		btn_StickFrameOnTop= ButtonFeatures.createRadioButton(null, btnStickFrameOnTopIsonStates, DAC_ICONS, null, action, tooltip, ICON_SIZE);
		btn_StickFrameOnTop.setSelected(isAlwaysOnTop());
		toolbar.add(btn_StickFrameOnTop);
	}

	
	/**
	 * Asks which families to export, then either fills a copy of an existing spreadsheet template
	 * or writes one .xlsx per family, remembers the chosen folder per project, and offers to open
	 * that folder on success.
	 */
	private void doExportResults() { 		
		RvProject activeProject= RvSelectionManager.getActiveProject();

		if (m_optionDialog == null)
		{
			m_optionDialog= new RvDACOptionsDialog(this);;
		}

		// ask for the families to export until at least one is selected or the dialog is cancelled
		List<String> selectedFamiliesLst = null;
		// Reopens the options dialog until at least one family is chosen; Cancel leaves the
		// export.
		while( RvUtil.isNullOrEmpty( selectedFamiliesLst ) )
		{
			if(m_optionDialog.showDialog(this) == JOptionPane.CANCEL_OPTION)
				return;
			selectedFamiliesLst= m_optionDialog.getSelectedFamilies();
		}

		File fileToSave = null;
		
		// The suggested folder is created if needed, and the default file name is the project
		// name.
		Path suggestedExportFolder = getSuggestedExportFolder( activeProject );
		String suggestedFileName = activeProject.getName();
		
		fileToSave = suggestedExportFolder.resolve(suggestedFileName).toFile();
		
		
		RvFileChooser fileChooser = new RvFileChooser(suggestedExportFolder.toFile());
		fileChooser.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.specifyFile")); //$NON-NLS-1$
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		String errMsg = "";
		//////////////// if we want to fill in an excel template
		if ( m_optionDialog.isExportIntoExistingTemplate() )
		{
			// Template mode joins one filter per chosen family. "PLATINE ANCRAGE" already covers
			// rails, so "RAIL" adds nothing, and choosing only "RAIL" leaves the predicate null
			// and ends without a message.
			Predicate<RvElementGCItem> globalPredicate= null;
			for(String family: selectedFamiliesLst)
			{
				switch(family)
				{
				case "PLATINE ANCRAGE":  globalPredicate= (globalPredicate==null) ? filter_PLATINE_RAIL : globalPredicate.or(filter_PLATINE_RAIL); break;
				case "RAIL":              break;
				case "SLEEVE": 		    globalPredicate= (globalPredicate == null) ? filter_SLEEVE : globalPredicate.or(filter_SLEEVE); break;
				case "EARTHING TERMINAL": globalPredicate= (globalPredicate == null) ? filter_EARTHING_TERMINAL : globalPredicate.or(filter_EARTHING_TERMINAL); break;
				case "DOOR":				globalPredicate = (globalPredicate == null) ? filter_DOOR_FRAME : globalPredicate.or(filter_DOOR_FRAME); break;
				
				}
			}
			if(globalPredicate == null)
				return;
			
			// choose the model
			int returnVal;
			fileChooser.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.selectExistingFile")); //$NON-NLS-1$
			fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
			// The user picks the template file to fill; the dialog type and title are set just
			// before.
			returnVal = fileChooser.showSaveDialog( this );
			if (returnVal != JFileChooser.APPROVE_OPTION)
				return;
			fileToSave = fileChooser.getSelectedFile();
			
			//save which folder was last used so that it can be suggested next time
			m_lastUsedExportFolders.put(activeProject, fileToSave.toPath().getParent());

			// No edit check here, so locked elements are exported too, and no locked count is
			// kept.
			List<RvElementGCItem> allItems= getItems(globalPredicate, false, null);
			
			if (RvUtil.isNullOrEmpty(allItems))
			{
				String message = 
						RvTranslation.getString("RvElementGCFrame.ttc.exportError");
				JOptionPane.showMessageDialog( this, message ); 
				return;
			}

			String srcPathStr = fileToSave.getAbsolutePath();

			Date dt = new Date();
			// The template is never written: the result goes next to it with a timestamp before
			// the extension, e.g. "model.xlsx" becomes "model_<yyyyMMdd-HHmm>.xlsx".
			String fdt = new SimpleDateFormat("yyyyMMdd-HHmm").format(dt);
			
			String extension = FilenameUtils.getExtension(srcPathStr);
			String baseName = FilenameUtils.removeExtension(srcPathStr);
			
			String destPathStr = baseName + "_" + fdt + "." + extension;
			// Fails early with a message if the destination cannot be written, e.g. because it is
			// open in another program.
			if ( !RvUtilFile.isAvailableForWriting( destPathStr ) )
			{
				errMsg = "Unable to write in file " + destPathStr + ".\nIt seems this file is already open or locked...\nPlease unlock/close this file and try again";
				JOptionPane.showMessageDialog( this, errMsg ); 
				return;
			}
			
			// A null return means success; any other value is the error text, shown here and later
			// making the export end in the error log.
			errMsg= RvElementGCExporter.exportIntoTemplate(allItems, srcPathStr, destPathStr);
			if( errMsg != null)
			{
				JOptionPane.showMessageDialog( this, errMsg ); 
			}				
		}			
		//////////////// else : station details in an excel sheet
		else 
		{
			// Per-family mode: the chosen file name acts as a prefix and one file is written per
			// selected family.
			fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
			fileChooser.setSelectedFile(fileToSave);
			
			int returnVal = fileChooser.showSaveDialog( this );
			if (returnVal != JFileChooser.APPROVE_OPTION)
				return;

			
			fileToSave = fileChooser.getSelectedFile();
			
			// save which folder was last used so that it can be suggested next time
			m_lastUsedExportFolders.put(activeProject, fileToSave.toPath().getParent());
			
			String fnPrefix= fileChooser.getSelectedFile().getAbsolutePath();
			
			// in case the extension was specified by the user, it is removed to allow us to add the 
			// extension ourself
			String defaultextension= ".xlsx";
			// Strips ".xlsx" if the user typed it so it is not doubled, e.g. "C:\out\Site.xlsx"
			// gives prefix "C:\out\Site" and then "C:\out\Site - SLEEVES.xlsx".
			if(fnPrefix.endsWith(defaultextension))
				fnPrefix= fnPrefix.substring(0, fnPrefix.length() - defaultextension.length());
				
			for(int index= 0; index<selectedFamiliesLst.size(); index++)
			{
				// add the special suffix depending on the family actually exported
				String fn= fnPrefix;
				String[] tableStructure= null;
				String sheetName= "RESULTS";
				Predicate<RvElementGCItem> predic= null;
				switch(selectedFamiliesLst.get(index))
				{
					// Each family sets the file suffix, column structure and filter; plates and
					// earthing terminals share RvDUS.exportTableStructure.
					case "PLATINE ANCRAGE": fn+= " - PLATINES RAILS"+defaultextension;  tableStructure= RvDUS.exportTableStructure; predic= filter_PLATINE_RAIL; break;
					case "SLEEVE": 		  fn+= " - SLEEVES"+defaultextension;         tableStructure= RvDUS.sleeveExportTableStructure; predic= filter_SLEEVE; break;
					case "EARTHING TERMINAL": fn+=" - EARTHING TERMINALS"+defaultextension; tableStructure= RvDUS.exportTableStructure; predic= filter_EARTHING_TERMINAL; break;
					case "DOOR":
						fn+=" - DOORS"+defaultextension;
						tableStructure= RvDUS.doorFrameExportTableStructure;
						predic= filter_DOOR_FRAME;
						break;
					// "RAIL" and any unknown family clear fn and are skipped; rails are already
					// written in the "PLATINES RAILS" file.
					default: fn= ""; break;
					
				}
	
				if( !fn.equals(""))
				{
					List<RvElementGCItem> allItems= getItems(predic, false, null);	
					// The first failing family stops the export; later families are not written.
					if(!RvElementGCExporter.exportResults(allItems, tableStructure, fn, sheetName))
					{
						errMsg= RvTranslation.getString("RvElementGCFrame.ttc.exportError");
						JOptionPane.showMessageDialog( this, errMsg ); 
						return;
					}
				}
			}
		}
	
		// Reached only when no earlier return happened. In per-family mode fileToSave is the
		// picked prefix file, so the folder offered for opening is its parent.
		if(fileToSave != null && RvUtil.isNullOrEmpty(errMsg) )
		{
			Rvlog.logger.info("[DAC EXPORT] Succesfully exported file '" + fileToSave); 
			Path exportedLocation = fileToSave.toPath().getParent();
			
			final String msg= RvTranslation.getString("RvElementGCFrame.ttc.exportEnded")+exportedLocation+"\n"+RvTranslation.getString("RvElementGCFrame.ttc.openFolder") ; 
			
			int openFolder = JOptionPane.showConfirmDialog (this, msg, "OK", JOptionPane.YES_NO_OPTION);
			
			if (openFolder == JOptionPane.YES_OPTION) 
			{
				HyperPath.open(exportedLocation);
			}
		}
		else
		{
			// Logged when errMsg holds text, which only a failed template export can leave here.
			Rvlog.logger.fatal("[DAC EXPORT] An error occurred when exporting the file '"); 
		}

		
	}

	/**
	 * Collects the items of all structures that match the predicate.
	 * @param nbLockedElems out : number of matching items skipped because they cannot be edited (may be null)
	 */
	private List<RvElementGCItem> getItems(Predicate<RvElementGCItem> predicate, boolean  bCheckIfEditable, RvMutable.Int nbLockedElems)
	{
		// A null predicate yields an empty list. With bCheckIfEditable false every matching
		// element is kept and the counter stays at 0.
		List<RvElementGCItem> concernedItems= new ArrayList<>();
		if(nbLockedElems != null)
			nbLockedElems.set(0);
		
		Consumer<RvElementGCItem> whatToDo= (elem) -> {
			if(predicate != null && predicate.test(elem))
			{
				if(!bCheckIfEditable || elem.allowsOperation((byte) 2))
					concernedItems.add(elem);
				else if(nbLockedElems != null)
					nbLockedElems.increment();
			}
		};
				
		forAllItems(whatToDo);
		
		return concernedItems;
	}
	
	
	
	/**
	 * Walks every structure in the static RvDUS list, skipping null entries; an element accepted
	 * by more than one tab's filter is visited once per such structure.
	 */
	private void forAllItems(Consumer<RvElementGCItem> whatToDo)
	{
		for(RvElementGCStructure struct: RvDUS.elementGCStructures)
		{
			if (struct == null) 
				continue;
			struct.forAllItems(whatToDo);
		}
	}
	
	
	/**
	 * Only files with an "xml" extension (case-insensitive) are imported, each into the active
	 * project's DE; other dropped files are ignored without a message.
	 */
	private void manageDroppedInputPath( File[] files )
	{
		if( files.length > 0 )
		{
			// retrieve either the project selected in the leftview or the current one
			RvProject activeProject= RvSelectionManager.getActiveProject();
			RvDE activeDE= activeProject.getDE();

			for(File file : files)
			{
				String filename = file.getAbsolutePath();
				String extension = FilenameUtils.getExtension(filename).toLowerCase();
				
				switch( extension ) {
					case "xml" : loadDacElementsXMLFile(activeDE, file);
						break;
				}
			}
		}
	}
	
	/**
	 * Gets the last used folder if it was set specifically for given project<br/>
	 * If not, tries to set it to the default folder, if that also fails, use user path from configuration instead <br/>
	 * Will also log warnings if folders do not exist / failed to create them
	 */
	private Path getSuggestedExportFolder(IRvProject project) {
		// On the first request for a project the default folder is computed and cached. If that
		// falls back to the user path, the fallback stays cached for the project.
		RvConfiguration config = RvConfiguration.getcurrent();
		Path path = m_lastUsedExportFolders.computeIfAbsent(project, proj -> createDefaultExportFolder(project, config) );

		// check that the folder exists --> else create it !
		File lastUsedFolderfile = path.toFile();
		// A remembered folder that was deleted is recreated; if that fails, only a warning is
		// logged and the path is still returned.
		if(!lastUsedFolderfile.exists())
		{
			if(!lastUsedFolderfile.mkdirs())
			{
				Rvlog.logger.warn( "error trying to export to " + path + " : folder couldn't be created");
			}
		}
		
		return path;
	}

	/**
	 * Returns the configured export folder of the project, creating it if missing. If it cannot be
	 * created, the error is logged and shown in a warning dialog over the current frame, and the
	 * project's computed user path is returned instead.
	 */
	private Path createDefaultExportFolder(IRvProject project, RvConfiguration config) {
		// check that the folder exists --> else create it !
		File defaultFolderfile = config.get_EXPORTFOLDER_PATH(project).toFile();
		if (!defaultFolderfile.exists())
		{
			if (!defaultFolderfile.mkdirs())
			{
				String errorMessage = "Impossible de créer le dossier par défaut pour les Exports : " + defaultFolderfile.getAbsolutePath();
				Rvlog.logger.error( errorMessage);

				errorMessage = "Impossible de créer le dossier par défaut pour les Exports : \n" + defaultFolderfile.getAbsolutePath();
				JOptionPane.showMessageDialog(RvElementGCFrame.getCurrent(),
						errorMessage,
						"Création de dossier",
						JOptionPane.WARNING_MESSAGE);

				Path path = config.get_COMPUTED_USER_PATH(project, false);
				return path;
			}
		}
		
		return defaultFolderfile.toPath();
	}
	
	private void loadDacElementsXMLFile( RvDE activeDE, File selectedFile) 
	{
		Rvlog.logger.info( "Loading Element GC xml file : " + selectedFile.getName() );
		RvMessageManager messageMgr= new RvMessageManager();
		String currentfilename = selectedFile.getName().trim();
		// Takes the text after the last dot; a name without a dot gives the whole name, which
		// matches no case below.
		String extension = currentfilename.substring(currentfilename.lastIndexOf(".") + 1);
		extension = extension.toLowerCase();
        

        // Only "orys" and "xml" load anything; other extensions end the method without a dialog.
        switch (extension){
        case "orys" :
        case "xml" :
        	// create a subgroup which will serve as a structure for the imported GC elements
        	RvDEItemGroup DacElementsgroup = activeDE.getSystemGroup_createIfNeeded( RvSystemDef.SystemGroup.DacElements );
        	RvGroupStructureNode fatherGroupNode = DacElementsgroup.getGroupStructureNode();
        	DacElementsgroup.id();
        	
        	RvIoElementGC io= new RvIoElementGC(m_appState, messageMgr);
        	boolean res= io.load(selectedFile.getAbsolutePath(), fatherGroupNode, null);
        	
        	// The result dialog shows finished or cancelled from io.load's result plus all
        	// collected messages, and its content is also saved as a log.
        	RvResultDialog dialog= new RvResultDialog(RvTranslation.getString("RvElementGCFrame.ttc.statutImport"), res ? RvTranslation.getString("RvElementGCFrame.ttc.importFinished") : RvTranslation.getString("RvElementGCFrame.ttc.importCanceled"), messageMgr.getAllMessagesAsString(), this);
    		dialog.saveContentAsLog("Import_ElementsGC");
    		dialog.setVisible(true);
        	break;
        }
        
	}
	
	/**
	 * Lets the user set the two detection tolerances, each on a 0 to 100 slider starting from the
	 * current RvDUS values; they are written back only if the dialog is not cancelled.
	 */
	private void configureGradient()
	{
		String[] titles= { RvTranslation.getString("RvElementGCFrame.ttc.mediumIntensityDelta"), RvTranslation.getString("RvElementGCFrame.ttc.localGapDelta") }; //$NON-NLS-1$ //$NON-NLS-2$
		Integer[] startValues= { RvDUS.colorDeltaAllowed, RvDUS.colorDeviationAllowed };
		Integer[] minValues= { 0,0 };
		Integer[] maxValues= { 100,100 };
		RvMultiSliderDialog multiSlide= new RvMultiSliderDialog(RvTranslation.getString("RvElementGCFrame.ttc.ConfigureDetectionParameters"), true, "", this); 
		Integer[] returnValues= multiSlide.show(titles, startValues, minValues, maxValues);
		if(returnValues != null)
		{
			RvDUS.colorDeltaAllowed= returnValues[0];
			RvDUS.colorDeviationAllowed= returnValues[1];
		}
	}
	

	/**
	 * Initializes the real structure of the element from its theoric one,
	 * then updates the views if something was changed.
	 * 
	 * @param elementGC
	 */
	public void initializeRealStructureFromTheoric(RvElementGCItem elementGC)
	{
		if( elementGC == null )
		{
			return;
		}
		
		// The look-at is reset afterwards, as the whole real structure may have changed.
		boolean bSomethingWasDone= elementGC.initializeRealStructureFromTheoric_DUM();
		if( bSomethingWasDone )
		{
			updateWith(elementGC, true, true);
		}
	}
	
	/**
	 * Fits the element to the point cloud, then updates the views if something was changed.
	 * @param elementGC
	 */
	public void fitToPointCloud(RvElementGCItem elementGC)
	{
		if( elementGC == null )
		{
			return;
		}
		// The look-at is kept, so the view does not jump after a fit.
		boolean bSomethingWasDone= elementGC.fitToPointCloud();
		
		if( bSomethingWasDone )
		{
			updateWith(elementGC, true, false);
		}
	}

	
	/**
	 * Update the data structure with the current shape 
	 */
	public void updateWith(RvElementGCItem elementGC, boolean bForceRecalculateOffsetImage, boolean bResetLookAt)
	{
		// The shape is marked obsolete and the modification date set before the events fire, so
		// listeners that rebuild the shape read the new state.
		if( elementGC != null )
		{
			elementGC.makeShapeObsolete();
			
			elementGC.setDateModified(new Date(), true);
			
			elementGC.fireEventSpecificDataModified(false);
			//TRM event : repercussion sur les autres panels (dont le panel 3D)
			elementGC.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		}
		
		// The element panel is refreshed only if it shows this very element; the info panel is
		// refreshed in every case, even for a null element.
		if(m_panelElementGCGeneric != null && m_panelElementGCGeneric.getItem() == elementGC)
			m_panelElementGCGeneric.updateMe(bForceRecalculateOffsetImage, bResetLookAt);
		
		if(m_infoPanel != null)
			m_infoPanel.refresh();
		
	}
	
	/**
	 * 
	 * @param elementsGC input : list of items to process
	 * @param actionsToPerform input : actions to perform
	 */			
	public void processActions(List<RvElementGCItem> elementsGC, List<RvConfigurationManager> actionsToPerform)
	{
		if( m_messageMgr != null ) 
		{
			m_messageMgr.clear();
			m_messageMgr.logMessage("info", "Auto detection started at "+ new Date().toString());
		}

		int ctr= 0;
		for(RvElementGCItem elem: elementsGC)
		{
			RvConfigurationManager actionsToPerformForThisItem= actionsToPerform.get(ctr);			
			RvConfigurationManager visibilityManager= (RvConfigurationManager) actionsToPerformForThisItem.getConfigurationItem("VISIBILITY MANAGER");
			
			boolean bUpdateVisibility= actionsToPerformForThisItem.getBoolean("UPDATE VISIBILITY", false);
			
			if(bUpdateVisibility)
				elem.updateVisibilities(visibilityManager, bUpdateVisibility);
			
			ctr++;
		}
		
		// The previous task is released before a new one replaces it.
		if(m_taskManagerDetection != null)
			m_taskManagerDetection.deallocate();
		
		m_taskManagerDetection= RvAlgoDAC.createAutoDetectionTask(elementsGC, actionsToPerform, m_acquisitionKey, m_paramManager, m_messageMgr);
		// If no task is created, no listener is added, the warning text is not set and nothing
		// starts.
		if( m_taskManagerDetection != null )
		{
			// The frame receives the task's progress and end events in fireEvent.
			m_taskManagerDetection.addListener(this);
			RvTranslation msg= new RvTranslation("RvElementGCFrame.ttc.detecting");
			m_appState.setWarningText(msg, 0, RvTranslation.EMPTY);
			m_taskManagerDetection.start();
		}
	}

	/**
	 * Filters the elements with the two skip flags, then builds for each kept element an action
	 * set with no visibility work, bounding-rectangle generation, and AUTODETECT only for plates.
	 * For example, a two-sided rail gets both per-side bounding keys set to true and AUTODETECT
	 * false.
	 */
	public void processAutoDetection(List<RvElementGCItem> elementsGC, boolean bIgnoreIfAlreadyDetected, boolean  bIgnoreIfManuallyAdjusted)
	{
		List<RvElementGCItem> itemsToProcess= new ArrayList<RvElementGCItem>();
		List<RvConfigurationManager> actionsToPerform= new ArrayList<RvConfigurationManager>();
		
		for(RvElementGCItem item: elementsGC)
		{
			boolean bProcessThisItem= true;
			boolean bIsAlreadyDetected= item.isDetected();
			// already detected ?
			if( bIgnoreIfAlreadyDetected && bIsAlreadyDetected )
				continue;
			
			// manually adjusted ?
			if( bIgnoreIfManuallyAdjusted )
			{
				// Under the manual-adjust flag, hole items are always kept; other items are
				// dropped when realDataCreationMode() is 0.
				if ( item instanceof RvHoleItem )
					bProcessThisItem = true;
				else if( item.realDataCreationMode() == 0 )
					bProcessThisItem= false;
			}
			
			if(!bProcessThisItem)
				continue;

			itemsToProcess.add(item);
			
			RvConfigurationManager actionsToPerformForitem= new RvConfigurationManager();
			actionsToPerformForitem.setConfigurationItem("UPDATE VISIBILITY", false);
			actionsToPerformForitem.setConfigurationItem("OPTIMIZE VISIBILITY", false);
			if(item.isTwoSided())
				for(int iSide= 0; iSide<2; iSide++)
					actionsToPerformForitem.setConfigurationItem("GENERATE BOUNDING RECTANGLE DATA "+iSide, true);
			else
				actionsToPerformForitem.setConfigurationItem("GENERATE BOUNDING RECTANGLE DATA", true);
			actionsToPerformForitem.setConfigurationItem("AUTODETECT", item.detailedFamily().equals("PLATINE ANCRAGE"));

			
			actionsToPerform.add(actionsToPerformForitem);
		
		}
		processActions(itemsToProcess, actionsToPerform);
	}

	/**
	 * Runs detection on every given element without skipping any, and restarts the timer used in
	 * the end report.
	 */
	public void processAutoDetectionForced(List<RvElementGCItem> elementsGC)
	{
		m_AutoDetectionStartTime= System.currentTimeMillis();
		processAutoDetection(elementsGC, false, false);
	}
	
	/**
	 * Fits each kept element to the cloud on the calling thread, counts the fits that changed
	 * something, and reports that count in a message once all are done. It uses the same skip
	 * rules as processAutoDetection.
	 */
	public void processAutoAdjustFitting(List<RvElementGCItem> elementsGC, boolean bIgnoreIfAlreadyDetected, boolean bIgnoreIfManuallyAdjusted)
	{	
		m_globalProgressBar.setVisible(true);
		m_globalProgressBar.setInfoLabel("Ajustement des platines sur le nuage en cours "); 
		m_globalProgressBar.setInfoLabelVisible(true);
		Rvlog.logger.info( "Adjust anchor plates to the pointcloud : Started"); 
		
		int nbelementsAdjusted= 0;
		for(RvElementGCItem item: elementsGC)
		{
			boolean bProcessThisItem= true;
			boolean bIsAlreadyDetected= item.isDetected();
			// already detected ?
			if( bIgnoreIfAlreadyDetected && bIsAlreadyDetected )
				continue;

			// manually adjusted ?
			if( bIgnoreIfManuallyAdjusted )
			{
				if ( item instanceof RvHoleItem)
					bProcessThisItem = true;
				else if( item.realDataCreationMode() == 0 )
					bProcessThisItem= false;
			}
			
			
			if(!bProcessThisItem)
				continue;
			
			boolean bSomethingWasDone= item.fitToPointCloud();
			if( bSomethingWasDone )
			{
				nbelementsAdjusted++;
				updateWith(item, true, false);
			}
		}
		// Refreshes the info panel once more after the loop, even when no element was adjusted.
		m_infoPanel.refresh();	
		Rvlog.logger.info( "Adjust anchor plates to the pointcloud : Done"); 
		m_globalProgressBar.setVisible(false);
		m_globalProgressBar.setInfoLabel("");
		
		RvTranslation msg= new RvTranslation("RvElementGCFrame.ttc.fitresult", nbelementsAdjusted);
		JOptionPane.showMessageDialog(this, msg, RvTranslation.getString("RvElementGCFrame.ttc.fitresulttitle"), JOptionPane.INFORMATION_MESSAGE);   
	}
	
	/**
	 * Handles task progress: status 3 means the task has ended, and any other status is progress.
	 * All UI work is posted with invokeLater so it runs on the event dispatch thread whatever
	 * thread the task reports from.
	 */
	@Override
	public void fireEvent(RvTaskManagerEvent e)
	{
		RvConfigurationManager dataMgr= e.dataManager();
		RvTaskManager taskManager = (RvTaskManager)( dataMgr.getConfigurationItem("TASK MANAGER") );
		((Integer) dataMgr.getConfigurationItem("EVENT TYPE")).intValue();
		int eventStatus = (Integer)( dataMgr.getConfigurationItem("EVENT STATUS") );
		((Integer) dataMgr.getConfigurationItem("MILESTONE INDEX")).intValue();
		double globalProgress= (Double)(dataMgr.getConfigurationItem("GLOBAL PROGRESS"));
		if(m_globalProgressBar != null)
		{
			// status 3 : end of the process
			if(eventStatus == 3)
			{
				// EDT
				SwingUtilities.invokeLater(new Runnable()
				{@Override public void run() 
					{
						m_globalProgressBar.setVisible(false);
						RvTranslation msg= new RvTranslation("RvElementGCFrame.ttc.processingFinished");
						// On the end status, the bar is hidden, the elapsed time since
						// m_AutoDetectionStartTime is logged, the full message log is shown in a
						// result dialog and saved as a log, and the element panel is forced to
						// update.
						m_appState.InformationStateLabel().setWarningText(msg, 3, null);
						long duration= RvUtilDate.getTimeElapsedSeconds(m_AutoDetectionStartTime);
						String str= RvUtilDate.getTimeShortString(duration);
						m_messageMgr.logMessage("info", "Auto detection finished : " + str);
						Rvlog.logger.info( "DAC Auto detection finished : "+ str);
						m_messageMgr.logMessage("info", "(SEARCH_POINTS_NB_ANCESTORS_FROM_LEAF= 3)");
						String details= m_messageMgr.getAllMessagesAsString();
						RvResultDialog dialog= new RvResultDialog(RvTranslation.getString("RvElementGCFrame.ttc.autoDetect"), msg.toString(), details, RvElementGCFrame.this ); 
						dialog.saveContentAsLog("Detection_ElementsGC");
						dialog.setVisible(true);
						if(m_panelElementGCGeneric != null)
							m_panelElementGCGeneric.updateMeForced();
					}
				});				
				// EDT
				SwingUtilities.invokeLater(new Runnable()
				{@Override public void run() 
					{
						// Posted as a separate runnable, so it runs after the result dialog
						// runnable.
						m_infoPanel.refresh();
					}
				});				
			}
			else
			{
				// EDT
				SwingUtilities.invokeLater(new Runnable()
				{@Override public void run() 
					{
						// The bar and its label are shown only the first time progress arrives
						// after the bar was hidden.
						if(!m_globalProgressBar.isVisible())
						{
							m_globalProgressBar.setVisible(true);
							m_globalProgressBar.setInfoLabel("D\u00e9tection en cours "); 
							m_globalProgressBar.setInfoLabelVisible(true);
						}
					}
				});					
				
				// Progress in 0..1 is turned into a truncated percentage, e.g. 0.427 gives 42 and
				// 0.999 gives 99.
				final int val= (int)(100.0*globalProgress);
				// EDT
				SwingUtilities.invokeLater(new Runnable()
				{@Override public void run() { m_globalProgressBar.progressBar().setValue(val); }});				
			}
		}
		// Writes the progress value back into the event's data manager.
		dataMgr.setConfigurationItem("GLOBAL PROGRESS", globalProgress);
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Registers the frame as keyboard consumer before it is shown and removes it before it is
		// hidden, so key events reach consumeKeyEvent only while it is visible.
		if ( visible )
			RvAppState.getCurrent().pushConsumer(this);
		else
			RvAppState.getCurrent().removeConsumer(this);
		super.setVisible(visible);
	}
	
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// While the frame has focus, arrow, Home and End keys are consumed (true) so they do
		// nothing else; every other key, or any key while unfocused, is passed on (false).
		if (iscurrentDialogFocused) {
			switch (e.getKeyCode()) {
			// prevent key to do something else
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_UP:
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_HOME:
			case KeyEvent.VK_END:return true;
			}
		}
		return false;
	}

	/**
	 * Pushes the selected element, or an empty set when there is none, to both 3D views, replacing
	 * what they showed. The project is the element's own, or the active project when nothing is
	 * selected.
	 */
	public void acknowledgeItemSelectionChanged() 
	{
		RvDEItem item = getItem();
		Set<RvDEItem> itemsToDisplay = new HashSet<>();
		if(item != null)
			itemsToDisplay.add(item);
		RvProject project = (item != null) ? item.getRelatedProject() : RvSelectionManager.getActiveProject();
		this.m_panel3D.setItemsToDisplayManual(itemsToDisplay, project, false);
		// The look-at is adjusted again on the mini view's canvas after the override has set its
		// content.
		m_panel3D.canvas().autoAdjustLookAt();

		if (this.m_panelElementGCGeneric != null)
			this.m_panelElementGCGeneric.setItemsToDisplayManual(itemsToDisplay, project, false);
	}
	
	
	public void acknowledgeItemShapeModified(RvElementGCItem item)
	{
		// Redraws only the given element in both canvases, using the LOOKAT redraw method.
		m_panel3D.canvas().processSingleModification(item, null, true, RvGraphicalSettings.RedrawMethod.LOOKAT);
		if (m_panelElementGCGeneric != null)
			m_panelElementGCGeneric.canvas().processSingleModification(item, null, true, RvGraphicalSettings.RedrawMethod.LOOKAT);
	}


}
