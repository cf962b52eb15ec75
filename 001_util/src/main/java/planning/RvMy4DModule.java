/*
 * Builds and hosts the single 4D planning window. The constructor creates an RvMy4DPlanning bound
 * to the application state. It then turns each kind of planning data (coactivities, move
 * conflicts, inconsistencies, volumes, scenarios, tasks, kinematics, animated objects and, under
 * the extended function flag, remote-controlled objects) into a tree-table browser with a filter
 * box on its own tab. Toolbar actions read and write planning files through file choosers, hand
 * the data to the planning object and call compile to lay it out again. The planning calls back
 * into this frame's listener methods, which resize the task planning panel after an import, and
 * project-activation events load the project's stored 4D file. A static s_current reference stops
 * a second instance from being built, and an animation manager drives playback across the planning
 * panels.
 */
package planning;

import algo.IRvElement4D;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import clash.RvClashManager;

import components.notification.MySurveyNotificationsManager;

import event.RvProjectEvent;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;
import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotification;

import octree.RvPointCloudOctree;

import planning.IHM.RvDateTimePicker;
import planning.IHM.kinematic.My4DKinematicEditionPanel;
import planning.IHM.scenario.My4DScenarioEdition_Dialog;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectBrowser;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectStructure;
import planning.my4DElement.coactivities.RvMy4DCoActivityBrowser;
import planning.my4DElement.coactivities.RvMy4DCoActivityStructure;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyBrowser;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyElement;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyStructure;
import planning.my4DElement.kinematics.RvMy4DKinematicBrowser;
import planning.my4DElement.kinematics.RvMy4DKinematicStructure;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictBrowser;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictStructure;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectBrowser;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectStructure;
import planning.my4DElement.scenario.RvMy4DynScenarioBrowser;
import planning.my4DElement.scenario.RvMy4DynScenarioStructure;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DTaskBrowser;
import planning.my4DElement.tasks.RvMy4DTaskStructure;
import planning.my4DElement.volumes.RvMy4DVolumeBrowser;
import planning.my4DElement.volumes.RvMy4DVolumeStructure;

import rv3D.NotNull;

import trajectories.TrajectoryBrowser;

import util.RvFileChooser;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;

/**
 * Top-level frame for the 4D planning module. It listens both to the planning
 * (RvMy4DPlanningListener) and to the project manager (RvProjectListener). Closing it disposes the
 * frame rather than exiting the application, because the constructor sets DISPOSE_ON_CLOSE.
 */
public class RvMy4DModule extends JFrame implements RvMy4DPlanningListener, RvProjectListener {

	public static final boolean SETTING_LEGACY_4D = true;

	/**
	 * File name joined to a project's DE directory by loadMy4DWhenExists to find the project's
	 * saved 4D data.
	 */
	public static final String MY4D_FILENAME = "my4d.msz";
	/**
	 * Pixel step for one click of the vertical scroll bar. It is applied to the task planning
	 * scroll pane at construction and again in planningImported and my4DDataImported, and also to
	 * the scenario planning scroll pane. The field is static and mutable, so a new value only
	 * reaches panes configured after the change.
	 */
	public static int verticalScrollUnitIncrement = 30;
	/**
	 * Chooser filters for the toolbar dialogs. FileNameExtensionFilter matches extensions without
	 * regard to case, and the first argument is the description. The export actions compare the
	 * selected filter's description with "CSV" to choose the extension they append, so changing
	 * that text changes the written file's extension.
	 */
	public static final FileFilter filter_My4DPlanning = new FileNameExtensionFilter("Planning My4D", "txt");
	public static final FileFilter filter_kinematic = new FileNameExtensionFilter("Cinématique My4D", "txt", "cin");
	public static final FileFilter filter_My4DData = new FileNameExtensionFilter("My4D Data", "my4D");
	public static final FileFilter filter_Scenario = new FileNameExtensionFilter("Scenario", "scn");
	public static final FileFilter filter_ExportCSV = new FileNameExtensionFilter("CSV", "csv");
	public static final FileFilter filter_ExportTxt = new FileNameExtensionFilter("Txt", "txt");
	/**
	 * Default columns for the coactivity filter box, one string per column: a header, a getter
	 * path, an operator and a value type, with tabs as padding. A configuration value replaces the
	 * whole array, split on semicolons. These defaults give two searchable columns, Id and Nom.
	 */
	protected static final String[] defaultCoactivityBrowserFilterConditions = new String[]{
		"header: Id, \t\t\t\t\tfield: getAttributeString#getId,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Nom, \t\t\t\t\tfield: getAttributeString#getName,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",};
	/**
	 * Default single-column (Nom) filter used by every browser except the coactivity one: move
	 * conflicts, inconsistencies, volumes, scenarios, tasks, kinematics, animated objects and
	 * remote-controlled objects.
	 */
	protected static final String[] defaultVolumeBrowserFilterConditions = new String[]{
		"header: Nom, \t\t\t\t\tfield: getAttributeString#getName,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",};

	/**
	 * Task planning panel. The constructor creates it only after all the browsers are built. The
	 * import actions check it for null before reading data, so no data is read while it is absent.
	 */
	private RvPanelTaskPlanning m_panelPlanning = null;

	public RvPanelTaskPlanning getPanelPlanning() {
		return m_panelPlanning;
	}

	private MySurveyAppState m_appState = null;

	public MySurveyAppState getAppState() {
		return m_appState;
	}

	/**
	 * Planning model shared by every browser, structure and dialog opened from this frame; it is
	 * created once in the constructor and never replaced.
	 */
	private RvMy4DPlanning m_my4DPlanning = null;

	public RvMy4DPlanning getMy4DPlanning() {
		return m_my4DPlanning;
	}

	/**
	 * Pin toggle built in createToolBar. Its action reads the toggle's own selection to set the
	 * frame's always-on-top state.
	 */
	private JRadioButton btn_StickFrameOnTop = null;
	/**
	 * Starts as an empty manager so getIconName and getIconPath have something to read. The
	 * constructor then replaces it with the manager passed in, which supplies the icon paths.
	 */
	private RvConfigurationManager m_paramManager = new RvConfigurationManager();
	private JScrollPane m_panelPlanningScrollPane;

	public JScrollPane getScrollPane() {
		return m_panelPlanningScrollPane;
	}

	/**
	 * Result of the latest load. It is written by the planning import, the binary data import,
	 * loadMy4DWhenExists, and also by the extended kinematic and scenario imports, which store
	 * their own result here.
	 */
	private boolean m_bIsPlanningLoaded = false;
	private JTabbedPane m_tabbedPanes;
	/**
	 * Maps each tab title to the index it received when added. The counter only advances for tabs
	 * that were actually added, so the stored values match JTabbedPane indices. A tab left out by
	 * a function flag has no key, which is why getPopupDescription checks containsKey before
	 * comparing.
	 */
	private HashMap<String, Integer> m_tabbedPaneIdHashMap = new HashMap<>();
	private RvMy4DVolumeBrowser m_volumeBrowser;
	private RvMy4DInconsistencyBrowser m_inconsistencyBrowser;
	private RvMy4DMoveConflictBrowser m_moveConflictBrowser;
	private RvMy4DynScenarioBrowser m_scenarioBrowser;
	private RvMy4DTaskBrowser m_taskBrowser;

	public HashMap<String, Integer> getTabbedPaneIdHashMap() {
		return m_tabbedPaneIdHashMap;
	}

	public RvMy4DVolumeBrowser getVolumeBrowser() {
		return m_volumeBrowser;
	}

	public RvMy4DInconsistencyBrowser getInconsistencyBrowser() {
		return m_inconsistencyBrowser;
	}

	public RvMy4DynScenarioBrowser getScenarioBrowser() {
		return m_scenarioBrowser;
	}

	public RvMy4DTaskBrowser getTaskBrowser() {
		return m_taskBrowser;
	}

	private RvPanelScenarioPlanning panelScenarioPlanning = null;
	private RvAnimationManager m_animationManager;
	private RvTreeTableModel m_moveConflictModel;
	private RvMy4DKinematicBrowser m_kinematicBrowser;
	private RvMy4DAnimatedObjectBrowser m_animatedObjectBrowser;
	private RvMy4DRemoteControlObjectBrowser m_remoteControlObjectBrowser;

	private JButton m_helpButton;

	public RvPanelScenarioPlanning getPanelScenarioPlanning() {
		return panelScenarioPlanning;
	}

	public RvAnimationManager getAnimationManager() {
		return m_animationManager;
	}

	public RvMy4DAnimatedObjectBrowser getAnimatedObjectBrowser() {
		return m_animatedObjectBrowser;
	}

	public RvMy4DRemoteControlObjectBrowser getRemoteControlObjectBrowser() {
		return m_remoteControlObjectBrowser;
	}

	/**
	 * Frame period in nanoseconds. The initial 16,666,667 is roughly one sixtieth of a second. The
	 * constructor calls setFrameRate(30) before the animation manager is created and converts this
	 * value to milliseconds.
	 */
	private long m_timeDelay = 16666667;
	/**
	 * Single live instance. It is assigned inside the constructor's synchronized block and
	 * returned by getCurrent.
	 */
	private static RvMy4DModule s_current;

	public JTabbedPane getTabPane() {
		return m_tabbedPanes;
	}

	public boolean getIsPlanningLoaded() {
		return m_bIsPlanningLoaded;
	}

	/**
	 * Converts a frame rate into a period in nanoseconds. The rate is first clamped to 0.1 through
	 * 60 frames per second, so a zero or negative rate cannot cause a division by zero. Example:
	 * 30 gives 1/30 × 1e9, about 33,333,333 ns. A request for 0.05 is clamped to 0.1, which gives
	 * 10,000,000,000 ns. Because the arithmetic runs in float, the last digits can differ slightly
	 * before the cast to long truncates the value.
	 */
	private void setFrameRate(float fps) {
		fps = RvUtil.clamp(fps, 0.1f, 60f); // clamp 0.1-60
		m_timeDelay = (long) (1f / fps * 1000000000L);
	}

	/**
	 * Returns only the file-name part of the configured icon path for a key. Backslashes are first
	 * turned into forward slashes so Windows-style and Unix-style entries split the same way.
	 * Example: "icons\media\play.png" becomes "icons/media/play.png", and the result is the last
	 * segment, "play.png". It returns an empty string when no configuration manager is present.
	 */
	public String getIconName(String iconKey) {
		if (m_paramManager == null) {
			return "";
		}
		String iconSubPath = ((String) m_paramManager.getConfigurationItem(iconKey)).replace("\\", "/");
		// The split pattern is an escaped slash, which matches a plain "/" once the backslashes
		// have been normalized on the line above.
		String[] split = iconSubPath.split("\\/");
		String iconName = split[split.length - 1];
		return iconName;
	}

	/**
	 * Returns the directory part of the configured icon path for a key, always ending in "/".
	 * Example: "icons\media\play.png" becomes "icons/media/", so getIconPath plus getIconName
	 * rebuild the original path with forward slashes.
	 */
	public String getIconPath(String iconKey) {

		String iconPath = "";
		if (m_paramManager == null) {
			return "";
		}
		String iconSubPath = ((String) m_paramManager.getConfigurationItem(iconKey)).replace("\\", "/");
		String[] split = iconSubPath.split("\\/");
		iconPath = split[0];

		// The loop starts at 1 because segment 0 already seeds the result without a leading slash.
		// It stops before the last segment so the file name is left out.
		for (int i = 1; i < split.length - 1; i++) {
			iconPath += "/" + split[i];
		}

		iconPath += "/";
		return iconPath;
	}

	/**
	 * Returns null until a module has been constructed.
	 */
	public static RvMy4DModule getCurrent() {
		return s_current;
	}

	/**
	 * Builds the whole window in one pass: planning model and listener wiring, one browser tab per
	 * data kind, the task and scenario planning panels, the toolbar, the help button and the
	 * animation manager. The order matters, because later steps read fields set by earlier ones.
	 * For example, the animation manager registers the two planning panels, and the help button's
	 * tooltip reads the tab map.
	 */
	public RvMy4DModule(MySurveyAppState appState, RvConfigurationManager paramManager) {
				
		// The null check and the assignment share one class-level lock, so two threads cannot both
		// pass the check. A second construction throws IllegalStateException here, before it
		// registers any listener or touches the shared planning.
		synchronized (RvMy4DModule.class) {
			if (s_current != null) {
				throw new IllegalStateException("there can be only one RvMy4DModule at the same time");
			}
			s_current = this;
		}

		m_paramManager = paramManager;

		m_appState = appState;	
		// The planning receives DE item changes from the app state and group-structure changes
		// from the project manager. This frame subscribes to project events and to the planning's
		// own events, which end up in planningImported, my4DDataImported and
		// projectIsActiveModified.
		m_my4DPlanning = new RvMy4DPlanning(m_appState);
		m_appState.addDEItemListener(m_my4DPlanning);
		RvProjectManager.getCurrent().addGroupStructureListener(m_my4DPlanning);
		RvProjectManager.getCurrent().addProjectListener(this);
		
		m_my4DPlanning.addListener(this);
		
		// Initial size is 1000 by 1000 at the screen origin. The task planning panel's first
		// preferred size is taken from this frame size, and the frame's preferred height is later
		// set to 4000.
		setBounds(0, 0, 1000, 1000);
		setTitle("my4D");
		
		URL im = Rv_Resourceloader.getResource("planning/ICONS/conformity.png");
		setIconImage(Toolkit.getDefaultToolkit().getImage(im));
		
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Must run before the animation manager is built further down, because that step reads
		// m_timeDelay.
		this.setFrameRate(30);

		//----------------------------------------------------
		// module de sélection des coactivités.
		RvMy4DCoActivityStructure coactivityStructure = m_my4DPlanning.getCoActivityStructure();
		// Every browser section follows the same steps. The structure is converted to a tree-table
		// user object structure. RvMy4D supplies the column layout, sortability and row height.
		// RvTreeTableHelper derives column renderer links and widths from that layout. A model is
		// built, wrapped in a browser, given a progress renderer if it has a progress column, and
		// subscribed to change events.
		RvTreeTableUserObjectStructure myDataTree = coactivityStructure.toTreeTableUserObjectStructure();
		String[] tableStructure = RvMy4D.coactivityBrowserTableStructure();
		boolean bSortable = RvMy4D.coactivityBrowserTableIsSortable();
		int tableRowHeight = RvMy4D.coactivityBrowserTableRowHeight();
		RvMy4D.coactivityBrowserTableTypeFieldName();
		RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(tableStructure);
		RvConfigurationManager columnWidthManager = RvTreeTableHelper.getColumnWidthManager(tableStructure);

		ArrayList<RvConfigurationManager> tableTitleRenderer = RvMy4D.coactivityBrowserTableTitleRenderer();
		RvConfigurationManager rendererManager = RvMy4D.coactivityBrowserTableRendererManager();
		RvTreeTableModel model = new RvTreeTableModel(myDataTree, tableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());
		// The coactivity browser is the only one built with both a title renderer list and a
		// renderer manager taken from RvMy4D.
		RvMy4DCoActivityBrowser browser = new RvMy4DCoActivityBrowser(coactivityStructure, model, tableStructure,
			RvMy4D.paramManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
		// taskProgressColumnIndex returns -1 when the layout has no progress column, and the
		// renderer step is skipped. If installing the renderer throws, the exception is only
		// logged at debug level and the browser keeps its default renderer.
		int taskProgressColInd = browser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(browser);
			try {
				browser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		// Subscribes the coactivity browser directly to the planning so it hears planning events.
		m_my4DPlanning.addListener(browser);
		// Tree expand and collapse icons come from the application configuration keys EXPANDED and
		// COLLAPSED, loaded as resources and sized to 20.
		browser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		browser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		browser.setAutoCreateRowSorter(true);

		//Ajout du filtre
		String[] filterConditions = defaultCoactivityBrowserFilterConditions;
		// A configuration entry replaces the default filter columns. Example: "colA;colB" yields
		// two condition strings, "colA" and "colB". A missing entry (null) keeps the defaults.
		String browserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningCoActivityBrowserTableFilterConditions");
		if (browserTableFilterConditions != null) {
			filterConditions = browserTableFilterConditions.split(";");
		}
		RvFilterBox panelSearch = new RvFilterBox(m_appState, filterConditions);
		// The filter box notifies the browser when its criteria change, so typing in it filters
		// that table.
		panelSearch.addListener(browser);

		// Filter box on top and scrollable browser in the centre. This panel becomes the
		// CoActivités tab.
		JPanel viewer = new JPanel(new BorderLayout());
		viewer.add(panelSearch, BorderLayout.NORTH);
		viewer.add(new JScrollPane(browser), BorderLayout.CENTER);

		//conflit de mouvement
		RvMy4DMoveConflictStructure moveConflictStructure = m_my4DPlanning.getMoveConflictStructure();

		RvTreeTableUserObjectStructure myMoveConflictDataTree = moveConflictStructure.toTreeTableUserObjectStructure();
		String[] moveConflictTableStructure = RvMy4D.moveConflictBrowserTableStructure();
		boolean bMoveConflictSortable = RvMy4D.moveConflictBrowserTableIsSortable();
		int moveConflictTableRowHeight = RvMy4D.moveConflictBrowserTableRowHeight();
		RvMy4D.moveConflictBrowserTableTypeFieldName();
		RvConfigurationManager moveConflictColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(moveConflictTableStructure);
		RvConfigurationManager moveConflictColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(moveConflictTableStructure);

		RvMy4D.moveConflictBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();
		m_moveConflictModel = new RvTreeTableModel(myMoveConflictDataTree, moveConflictTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		// The move-conflict browser is built without a title renderer or renderer manager (both
		// null). Like the coactivity browser, it subscribes straight to the planning at the next
		// listener registration.
		m_moveConflictBrowser = new RvMy4DMoveConflictBrowser(moveConflictStructure, m_moveConflictModel, moveConflictTableStructure,
			RvMy4D.paramManager, bMoveConflictSortable, moveConflictTableRowHeight, moveConflictColumnRendererLinkManager, moveConflictColumnWidthManager, null, null);
		taskProgressColInd = m_moveConflictBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_moveConflictBrowser);
			try {
				m_moveConflictBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		m_my4DPlanning.addListener(m_moveConflictBrowser);
		m_moveConflictBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_moveConflictBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_moveConflictBrowser.setAutoCreateRowSorter(true);

		//Ajout du filtre
		String[] moveConflictFilterConditions = defaultVolumeBrowserFilterConditions;
		String moveConflictBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningMoveConflictBrowserTableFilterConditions");
		if (moveConflictBrowserTableFilterConditions != null) {
			moveConflictFilterConditions = moveConflictBrowserTableFilterConditions.split(";");
		}
		RvFilterBox moveConflictPanelSearch = new RvFilterBox(m_appState, moveConflictFilterConditions);
		moveConflictPanelSearch.addListener(m_moveConflictBrowser);

		JPanel moveConflictViewer = new JPanel(new BorderLayout());
		moveConflictViewer.add(moveConflictPanelSearch, BorderLayout.NORTH);
		moveConflictViewer.add(new JScrollPane(m_moveConflictBrowser), BorderLayout.CENTER);

		//---------------------------------------------------
		//module de sélection des incohérences
		RvMy4DInconsistencyStructure inconsistencyStructure = m_my4DPlanning.getInconsistencyStructure();

		RvTreeTableUserObjectStructure myInconsistencyDataTree = inconsistencyStructure.toTreeTableUserObjectStructure();
		String[] inconsistencyTableStructure = RvMy4D.inconsistencyBrowserTableStructure();
		boolean bInconsistencySortable = RvMy4D.inconsistencyBrowserTableIsSortable();
		int inconsistencyTableRowHeight = RvMy4D.inconsistencyBrowserTableRowHeight();
		RvMy4D.inconsistencyBrowserTableTypeFieldName();
		RvConfigurationManager inconsistencyColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(inconsistencyTableStructure);
		RvConfigurationManager inconsistencyColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(inconsistencyTableStructure);
		RvMy4D.moveConflictBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();
		m_moveConflictModel = new RvTreeTableModel(myInconsistencyDataTree, inconsistencyTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		// The inconsistency browser is also subscribed directly to the planning and has no custom
		// title or cell renderers.
		m_inconsistencyBrowser = new RvMy4DInconsistencyBrowser(inconsistencyStructure, m_moveConflictModel,
			inconsistencyTableStructure, RvMy4D.paramManager, bInconsistencySortable,
			inconsistencyTableRowHeight, inconsistencyColumnRendererLinkManager, inconsistencyColumnWidthManager, null, null);
		taskProgressColInd = m_inconsistencyBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_inconsistencyBrowser);
			try {
				m_inconsistencyBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		m_my4DPlanning.addListener(m_inconsistencyBrowser);
		m_inconsistencyBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_inconsistencyBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_inconsistencyBrowser.setAutoCreateRowSorter(true);

		//Ajout du filtre
		String[] inconsistencyFilterConditions = defaultVolumeBrowserFilterConditions;
		String inconsistencyBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningInconsistencyBrowserTableFilterConditions");
		if (inconsistencyBrowserTableFilterConditions != null) {
			inconsistencyFilterConditions = inconsistencyBrowserTableFilterConditions.split(";");
		}

		RvFilterBox inconsistencyPanelSearch = new RvFilterBox(m_appState, inconsistencyFilterConditions);
		inconsistencyPanelSearch.addListener(m_inconsistencyBrowser);

		JPanel inconsistencyViewer = new JPanel(new BorderLayout());
		inconsistencyViewer.add(inconsistencyPanelSearch, BorderLayout.NORTH);
		inconsistencyViewer.add(new JScrollPane(m_inconsistencyBrowser), BorderLayout.CENTER);

		//----------------------------------------------------
		// module de sélection des Volumes.
		RvMy4DVolumeStructure volumeStructure = m_my4DPlanning.getVolumeStructure();
		// From volumes onward, each structure becomes a planning listener itself, and its browser
		// subscribes to the structure instead of to the planning. Planning events therefore reach
		// these browsers through their structure.
		m_my4DPlanning.addListener(volumeStructure);

		RvTreeTableUserObjectStructure myVolumeDataTree = volumeStructure.toTreeTableUserObjectStructure();
		String[] volumeTableStructure = RvMy4D.volumeBrowserTableStructure();
		boolean bVolumeSortable = RvMy4D.volumeBrowserTableIsSortable();
		int volumeTableRowHeight = RvMy4D.volumeBrowserTableRowHeight();
		RvMy4D.volumeBrowserTableTypeFieldName();
		RvConfigurationManager volumeColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(volumeTableStructure);
		RvConfigurationManager volumeColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(volumeTableStructure);

		ArrayList<RvConfigurationManager> volumeTableTitleRenderer = RvMy4D.volumeBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();
		RvTreeTableModel volumeModel = new RvTreeTableModel(myVolumeDataTree, volumeTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		m_volumeBrowser = new RvMy4DVolumeBrowser(volumeStructure, volumeModel, volumeTableStructure,
			RvMy4D.paramManager, bVolumeSortable, volumeTableRowHeight, volumeColumnRendererLinkManager, volumeColumnWidthManager, volumeTableTitleRenderer, null);
		taskProgressColInd = m_volumeBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_volumeBrowser);
			try {
				m_volumeBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		// The volume browser hears changes through volumeStructure, which was registered with the
		// planning above.
		volumeStructure.addListener(m_volumeBrowser);
		m_volumeBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_volumeBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_volumeBrowser.setAutoCreateRowSorter(true);

		//Ajout du filtre
		String[] volumeFilterConditions = defaultVolumeBrowserFilterConditions;
		String volumeBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningVolumeBrowserTableFilterConditions");
		if (volumeBrowserTableFilterConditions != null) {
			volumeFilterConditions = volumeBrowserTableFilterConditions.split(";");
		}
		RvFilterBox volumePanelSearch = new RvFilterBox(m_appState, volumeFilterConditions);
		volumePanelSearch.addListener(m_volumeBrowser);

		JPanel volumeViewer = new JPanel(new BorderLayout());
		volumeViewer.add(volumePanelSearch, BorderLayout.NORTH);
		volumeViewer.add(new JScrollPane(m_volumeBrowser), BorderLayout.CENTER);

		//----------------------------------------------------
		// module de sélection des scénarios.
		RvMy4DynScenarioStructure scenarioStructure = m_my4DPlanning.getScenarioStructure();
		// The scenario structure is registered with the planning, and the scenario browser listens
		// to the structure.
		m_my4DPlanning.addListener(scenarioStructure);

		RvTreeTableUserObjectStructure myScenarioDataTree = scenarioStructure.toTreeTableUserObjectStructure();
		String[] scenarioTableStructure = RvMy4D.scenarioBrowserTableStructure();
		boolean bScenarioSortable = RvMy4D.scenarioBrowserTableIsSortable();
		int scenarioTableRowHeight = RvMy4D.scenarioBrowserTableRowHeight();
		RvMy4D.scenarioBrowserTableTypeFieldName();
		RvConfigurationManager scenarioColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(scenarioTableStructure);
		RvConfigurationManager scenarioColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(scenarioTableStructure);

		ArrayList<RvConfigurationManager> scenarioTableTitleRenderer = RvMy4D.scenarioBrowserTableTitleRenderer();
		RvConfigurationManager scenarioRendererManager = RvMy4D.scenarioObjectBrowserTableRendererManager();
		RvTreeTableModel scenarioModel = new RvTreeTableModel(myScenarioDataTree, scenarioTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		// The scenario browser receives both the title renderer list and the renderer manager from
		// RvMy4D's scenario settings.
		m_scenarioBrowser = new RvMy4DynScenarioBrowser(scenarioStructure, scenarioModel, scenarioTableStructure,
			RvMy4D.paramManager, bScenarioSortable, scenarioTableRowHeight, scenarioColumnRendererLinkManager, scenarioColumnWidthManager, scenarioTableTitleRenderer, scenarioRendererManager);
		taskProgressColInd = m_scenarioBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_scenarioBrowser);
			try {
				m_scenarioBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		scenarioStructure.addListener(m_scenarioBrowser);
		m_scenarioBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_scenarioBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_scenarioBrowser.setAutoCreateRowSorter(true);

		//Ajout du filtre
		String[] scenarioFilterConditions = defaultVolumeBrowserFilterConditions;
		String scenarioBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningScenarioBrowserTableFilterConditions");
		if (scenarioBrowserTableFilterConditions != null) {
			scenarioFilterConditions = scenarioBrowserTableFilterConditions.split(";");
		}
		RvFilterBox scenarioPanelSearch = new RvFilterBox(m_appState, scenarioFilterConditions);
		scenarioPanelSearch.addListener(m_scenarioBrowser);

		JPanel scenarioViewer = new JPanel(new BorderLayout());
		scenarioViewer.add(scenarioPanelSearch, BorderLayout.NORTH);
		scenarioViewer.add(new JScrollPane(m_scenarioBrowser), BorderLayout.CENTER);

				//----------------------------------------------------
		// module de sélection des Tâches.
		RvMy4DTaskStructure taskStructure = m_my4DPlanning.getTaskStructure();
		// The task structure follows the same chain: planning to structure to browser.
		m_my4DPlanning.addListener(taskStructure);

		RvTreeTableUserObjectStructure myTaskDataTree = taskStructure.toTreeTableUserObjectStructure();
		String[] taskTableStructure = RvMy4D.taskBrowserTableStructure();
		boolean bTaskSortable = RvMy4D.taskBrowserTableIsSortable();
		int taskTableRowHeight = RvMy4D.taskBrowserTableRowHeight();
		RvMy4D.taskBrowserTableTypeFieldName();
		RvConfigurationManager taskColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(taskTableStructure);
		RvConfigurationManager taskColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(taskTableStructure);

		ArrayList<RvConfigurationManager> taskTableTitleRenderer = RvMy4D.taskBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();
		RvTreeTableModel taskModel = new RvTreeTableModel(myTaskDataTree, taskTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		m_taskBrowser = new RvMy4DTaskBrowser(taskStructure, taskModel, taskTableStructure,
			RvMy4D.paramManager, bTaskSortable, taskTableRowHeight, taskColumnRendererLinkManager, taskColumnWidthManager, taskTableTitleRenderer, null);
		taskProgressColInd = m_taskBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_taskBrowser);
			try {
				m_taskBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		taskStructure.addListener(m_taskBrowser);
		m_taskBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_taskBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_taskBrowser.setAutoCreateRowSorter(true);

		//Ajout du filtre
		String[] taskFilterConditions = defaultVolumeBrowserFilterConditions;
		String taskBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningTaskBrowserTableFilterConditions");
		if (taskBrowserTableFilterConditions != null) {
			taskFilterConditions = taskBrowserTableFilterConditions.split(";");
		}
		RvFilterBox taskPanelSearch = new RvFilterBox(m_appState, taskFilterConditions);
		taskPanelSearch.addListener(m_taskBrowser);

		JPanel taskViewer = new JPanel(new BorderLayout());
		taskViewer.add(taskPanelSearch, BorderLayout.NORTH);
		taskViewer.add(new JScrollPane(m_taskBrowser), BorderLayout.CENTER);

		//---------------------------------------------------
		// module de sélection des Cinématiques.
		RvMy4DKinematicStructure kinematic = m_my4DPlanning.getKinematicStructure();
		// The kinematic structure is registered with the planning; its browser is subscribed to it
		// below.
		m_my4DPlanning.addListener(kinematic);

		RvTreeTableUserObjectStructure myKinematicDataTree = kinematic.toTreeTableUserObjectStructure();
		String[] kinematicTableStructure = RvMy4D.kinematicBrowserTableStructure();
		boolean bKinematicSortable = RvMy4D.kinematicBrowserTableIsSortable();
		int kinematicTableRowHeight = RvMy4D.kinematicBrowserTableRowHeight();
		RvMy4D.kinematicBrowserTableTypeFieldName();
		RvConfigurationManager kinematicColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(kinematicTableStructure);
		RvConfigurationManager kinematicColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(kinematicTableStructure);

		ArrayList<RvConfigurationManager> kinematicTableTitleRenderer = RvMy4D.kinematicBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();
		RvTreeTableModel kinematicModel = new RvTreeTableModel(myKinematicDataTree, kinematicTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		m_kinematicBrowser = new RvMy4DKinematicBrowser(kinematic, kinematicModel, kinematicTableStructure,
			RvMy4D.paramManager, bKinematicSortable, kinematicTableRowHeight, kinematicColumnRendererLinkManager, kinematicColumnWidthManager, kinematicTableTitleRenderer, null);
		taskProgressColInd = m_kinematicBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_kinematicBrowser);
			try {
				m_kinematicBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		kinematic.addListener(m_kinematicBrowser);
		m_kinematicBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_kinematicBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_kinematicBrowser.setAutoCreateRowSorter(true);

		//Ajout du filtre
		String[] kinematicFilterConditions = defaultVolumeBrowserFilterConditions;
		String kinematicBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningKinematicBrowserTableFilterConditions");
		if (kinematicBrowserTableFilterConditions != null) {
			kinematicFilterConditions = kinematicBrowserTableFilterConditions.split(";");
		}
		RvFilterBox kinematickPanelSearch = new RvFilterBox(m_appState, kinematicFilterConditions);
		kinematickPanelSearch.addListener(m_kinematicBrowser);

		JPanel kinematicViewer = new JPanel(new BorderLayout());
		kinematicViewer.add(kinematickPanelSearch, BorderLayout.NORTH);
		kinematicViewer.add(new JScrollPane(m_kinematicBrowser), BorderLayout.CENTER);

		//---------------------------------------------------
		// module de sélection des Animated Objects.
		RvMy4DAnimatedObjectStructure animatedObject = m_my4DPlanning.getAnimatedObjectStructure();
		// The animated-object structure joins the planning's listeners the same way.
		m_my4DPlanning.addListener(animatedObject);

		RvTreeTableUserObjectStructure myAnimatedObjectDataTree = animatedObject.toTreeTableUserObjectStructure();
		String[] animatedObjectTableStructure = RvMy4D.animatedObjectBrowserTableStructure();
		RvMy4D.animatedObjectBrowserTableIsSortable();
		int animatedObjectTableRowHeight = RvMy4D.animatedObjectBrowserTableRowHeight();
		RvMy4D.animatedObjectBrowserTableTypeFieldName();
		RvConfigurationManager animatedObjectColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(animatedObjectTableStructure);
		RvConfigurationManager animatedObjectColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(animatedObjectTableStructure);

		ArrayList<RvConfigurationManager> animatedObjectTableTitleRenderer = RvMy4D.animatedObjectBrowserTableTitleRenderer();
		RvConfigurationManager animatedObjectRendererManager = RvMy4D.animatedObjectBrowserTableRendererManager();
		RvTreeTableModel animatedObjectModel = new RvTreeTableModel(myAnimatedObjectDataTree, animatedObjectTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		// The sortable flag passed here is the value read for the kinematic table.
		m_animatedObjectBrowser = new RvMy4DAnimatedObjectBrowser(animatedObject, animatedObjectModel, animatedObjectTableStructure,
			RvMy4D.paramManager, bKinematicSortable, animatedObjectTableRowHeight, animatedObjectColumnRendererLinkManager, animatedObjectColumnWidthManager, animatedObjectTableTitleRenderer, animatedObjectRendererManager);
		taskProgressColInd = m_animatedObjectBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_animatedObjectBrowser);
			try {
				m_animatedObjectBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		animatedObject.addListener(m_animatedObjectBrowser);
		m_animatedObjectBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_animatedObjectBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_animatedObjectBrowser.setAutoCreateRowSorter(true);
		// Horizontal scrolling is switched on only for the animated-object browser.
		m_animatedObjectBrowser.setHorizontalScrollEnabled(true);

		//Ajout du filtre
		String[] animatedObjectFilterConditions = defaultVolumeBrowserFilterConditions;
		String animatedObjectBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningAnimatedObjectBrowserTableFilterConditions");
		if (animatedObjectBrowserTableFilterConditions != null) {
			animatedObjectFilterConditions = animatedObjectBrowserTableFilterConditions.split(";");
		}
		RvFilterBox animatedObjectPanelSearch = new RvFilterBox(m_appState, animatedObjectFilterConditions);
		animatedObjectPanelSearch.addListener(m_animatedObjectBrowser);

		JPanel animatedObjectViewer = new JPanel(new BorderLayout());
		animatedObjectViewer.add(animatedObjectPanelSearch, BorderLayout.NORTH);
		animatedObjectViewer.add(new JScrollPane(m_animatedObjectBrowser), BorderLayout.CENTER);

		//----------------------------------------------------
		// module de sélection des Remote Control Objects.
		JPanel remoteControlObjectViewer = null;
		// Remote-controlled objects are wired only when the extended function flag is set.
		// Otherwise remoteControlObjectViewer stays null and m_remoteControlObjectBrowser is never
		// assigned. The matching tab is added under the same flag, so a null viewer is never
		// placed in the tabbed pane.
		if (RvFunctionManager.isSetMy4DExtended()) {
			RvMy4DRemoteControlObjectStructure remoteControlObject = m_my4DPlanning.getRemoteControlObjectStructure();
			m_my4DPlanning.addListener(remoteControlObject);

			RvTreeTableUserObjectStructure myRemoteControlObjectDataTree = remoteControlObject.toTreeTableUserObjectStructure();
			String[] remoteControlObjectTableStructure = RvMy4D.remoteControlObjectBrowserTableStructure();
			RvMy4D.remoteControlObjectBrowserTableIsSortable();
			int remoteControlObjectTableRowHeight = RvMy4D.remoteControlObjectBrowserTableRowHeight();
			RvMy4D.remoteControlObjectBrowserTableTypeFieldName();
			RvConfigurationManager remoteControlObjectColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(remoteControlObjectTableStructure);
			RvConfigurationManager remoteControlObjectColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(remoteControlObjectTableStructure);

			// The title renderer list for this table comes from the animated-object settings,
			// while the column layout and renderer manager come from the remote-control-object
			// settings.
			ArrayList<RvConfigurationManager> remoteControlObjectTableTitleRenderer = RvMy4D.animatedObjectBrowserTableTitleRenderer();
			RvConfigurationManager remoteControlObjectRendererManager = RvMy4D.remoteControlObjectBrowserTableRendererManager();
			RvTreeTableModel remoteControlObjectModel = new RvTreeTableModel(myRemoteControlObjectDataTree, remoteControlObjectTableStructure);
			model.addTreeModelListener(new RvTreeTableModelListener());

			m_remoteControlObjectBrowser = new RvMy4DRemoteControlObjectBrowser(remoteControlObject, remoteControlObjectModel, remoteControlObjectTableStructure,
				RvMy4D.paramManager, bKinematicSortable, remoteControlObjectTableRowHeight, remoteControlObjectColumnRendererLinkManager, remoteControlObjectColumnWidthManager, remoteControlObjectTableTitleRenderer, remoteControlObjectRendererManager);
			taskProgressColInd = m_remoteControlObjectBrowser.taskProgressColumnIndex();
			if (taskProgressColInd != -1) {
				RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_remoteControlObjectBrowser);
				try {
					m_remoteControlObjectBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
			remoteControlObject.addListener(m_remoteControlObjectBrowser);
			m_remoteControlObjectBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
			m_remoteControlObjectBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
			m_remoteControlObjectBrowser.setAutoCreateRowSorter(true);

			//Ajout du filtre
			String[] remoteControlObjectFilterConditions = defaultVolumeBrowserFilterConditions;
			String remoteControlObjectBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningRemoteControlObjectBrowserTableFilterConditions");
			if (remoteControlObjectBrowserTableFilterConditions != null) {
				remoteControlObjectFilterConditions = remoteControlObjectBrowserTableFilterConditions.split(";");
			}
			RvFilterBox remoteControlObjectPanelSearch = new RvFilterBox(m_appState, remoteControlObjectFilterConditions);
			remoteControlObjectPanelSearch.addListener(m_remoteControlObjectBrowser);

			remoteControlObjectViewer = new JPanel(new BorderLayout());
			remoteControlObjectViewer.add(remoteControlObjectPanelSearch, BorderLayout.NORTH);
			remoteControlObjectViewer.add(new JScrollPane(m_remoteControlObjectBrowser), BorderLayout.CENTER);
		}

		//----------------------------------------------------
		// module de planification des tâches
		m_panelPlanning = new RvPanelTaskPlanning(this);
		JPanel mainPanelPlanning;
		mainPanelPlanning = new JPanel();
		// MigLayout with one growing column and three rows. The scroll pane goes in row 0 and the
		// toggle toolbar in row 1.
		mainPanelPlanning.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		m_panelPlanningScrollPane = new JScrollPane(m_panelPlanning);

		// The scroll pane never shows a horizontal bar and always shows a vertical one, so the
		// planning is only scrolled vertically.
		m_panelPlanningScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_panelPlanningScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// The panel keeps a reference to its own scroll pane.
		m_panelPlanning.setScrollPane(m_panelPlanningScrollPane);

		int planningFullHeight = m_panelPlanning.getPlanningFullHeight();
		// The first preferred size uses the frame's current size, 1000 by 1000 at this point. The
		// height read on the line above is not used here; the import listeners later resize the
		// panel to its full planning height.
		Dimension dim = new Dimension(getWidth(), getHeight());
		m_panelPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);

		m_panelPlanningScrollPane.setSize(dim);
		mainPanelPlanning.add(m_panelPlanningScrollPane, "cell 0 0,grow");

		JToolBar panelPlanningBar = new JToolBar();
		panelPlanningBar.setFloatable(false);
		// The label names what the next click will do. It starts as "show only My4D tasks" and
		// swaps to "show all tasks" once that filter is active.
		JButton button = new JButton("Afficher uniquement les tâches My4D");
		button.addActionListener(e -> {
			// Flips the planning's display-all flag, then recompiles the layout with the panel's
			// header and line-size constants. The new full height is only known after compile, so
			// it must be read afterwards and set as the preferred size before repainting.
			if (getMy4DPlanning().getDislayAllTaskStatus()) {
				getMy4DPlanning().setDislayAllTaskStatus(false);
				button.setText("Afficher toutes les tâches");

			} else {
				getMy4DPlanning().setDislayAllTaskStatus(true);
				button.setText("Afficher uniquement les tâches My4D");
			}
			// This same compile call, with the same RvPanelTaskPlanning layout constants, follows
			// each planning import, so all the layouts match.
			m_my4DPlanning.compile(RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS, RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2, RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,
				RvPanelTaskPlanning.BUSINESS_LINE_SIZE, RvPanelTaskPlanning.ACTIVITY_LINE_SIZE, RvPanelTaskPlanning.ICONE_SIZE);

			final int planningFullHeight1 = m_panelPlanning.getPlanningFullHeight();
			final Dimension dim1 = new Dimension(getWidth(), planningFullHeight1);
			m_panelPlanning.setPreferredSize(dim1);
			repaint();

		});
		panelPlanningBar.add(button);
		mainPanelPlanning.add(panelPlanningBar, "cell 0 1,grow");

		m_panelPlanning.setPreferredSize(dim);

		panelScenarioPlanning = null;
		// Scenario Y positions are refreshed before the scenario planning panel is constructed.
		// The panel then reads its full height, and that height sizes its preferred size below.
		m_my4DPlanning.updateScenarioYPosition(null);
		panelScenarioPlanning = new RvPanelScenarioPlanning(this, null);
		// The scenario planning panel gets the same scroll policy as the task planning panel and
		// keeps a reference to its scroll pane.
		JScrollPane panelScenarioPlanningScrollPane = new JScrollPane(panelScenarioPlanning);
		panelScenarioPlanningScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		panelScenarioPlanningScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		panelScenarioPlanning.setScrollPane(panelScenarioPlanningScrollPane);

		planningFullHeight = panelScenarioPlanning.getPlanningFullHeight();
		dim = new Dimension(getWidth(), planningFullHeight);
		panelScenarioPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);

		panelScenarioPlanning.setPreferredSize(dim);

		//----------------------------------------------------
		//toolbar
		JToolBar toolbar = createToolBar();

		// The FlowLayout is replaced at once by MigLayout: a growing row for the tabs, a 35-pixel
		// row for the help button, and a third growing row.
		JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		centerPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

		m_tabbedPanes = new JTabbedPane();
		// Running tab index. Example with both the static and extended flags set: Planning 0,
		// CoActivités 1, Incohérences 2, Volumes 3, Tâches 4, Objets Animés 5, Objets Pilotés 6,
		// Cinématiques 7, Scénarios 8, scenarioPlanning 9, Conflits de Mouvement 10. With neither
		// flag set, Objets Animés is 0, Cinématiques 1, Scénarios 2 and Conflits de Mouvement 3.
		int indexTab = 0;
		if (RvFunctionManager.isSetMy4DStatic()) {
			m_tabbedPanes.addTab("Planning", null, mainPanelPlanning, "planning tip");
			m_tabbedPaneIdHashMap.put("Planning", indexTab++);
		}

		if (RvFunctionManager.isSetMy4DStatic()) {
			m_tabbedPanes.addTab("CoActivités", null, viewer, "coactivité tip");
			m_tabbedPaneIdHashMap.put("CoActivités", indexTab++);
		}

		if (RvFunctionManager.isSetMy4DStatic()) {
			m_tabbedPanes.addTab("Incohérences", null, inconsistencyViewer, "incohérences tip");
			m_tabbedPaneIdHashMap.put("Incohérences", indexTab++);

			m_tabbedPanes.addTab("Volumes", null, volumeViewer, "volumes tip");
			m_tabbedPaneIdHashMap.put("Volumes", indexTab++);

			m_tabbedPanes.addTab("Tâches", null, taskViewer, "tâches tip");
			m_tabbedPaneIdHashMap.put("Tâches", indexTab++);
		}
		
		// Animated objects, kinematics, scenarios and move conflicts get tabs whatever the
		// function flags are.
		m_tabbedPanes.addTab("Objets Animés", null, animatedObjectViewer, "Objets Animés tip");		
		m_tabbedPaneIdHashMap.put("Objets Animés", indexTab++);		
		
		if (RvFunctionManager.isSetMy4DExtended()) {
			m_tabbedPanes.addTab("Objets Pilotés", null, remoteControlObjectViewer, "Objets Pilotés tip");	
			m_tabbedPaneIdHashMap.put("Objets Pilotés", indexTab++);		
		}
		
		m_tabbedPanes.addTab("Cinématiques", null, kinematicViewer, "cinématiques tip");
		m_tabbedPaneIdHashMap.put("Cinématiques", indexTab++);

		m_tabbedPanes.addTab("Scénarios", null, scenarioViewer, "scénarios tip");
		m_tabbedPaneIdHashMap.put("Scénarios", indexTab++);
		
		// The scenario planning tab shows the scroll pane rather than the panel itself, so it
		// scrolls like the task planning tab.
		if (RvFunctionManager.isSetMy4DExtended()) {
			m_tabbedPanes.addTab("scenarioPlanning", null, panelScenarioPlanningScrollPane, "planning tip");
			m_tabbedPaneIdHashMap.put("scenarioPlanning", indexTab++);
		}

		m_tabbedPanes.addTab("Conflits de Mouvement", null, moveConflictViewer, "conflits de mouvement tip");
		m_tabbedPaneIdHashMap.put("Conflits de Mouvement", indexTab++);

		// Refreshes the help button's tooltip each time the selected tab changes. The listener is
		// added only after all tabs are in place, because adding the first tab changes the
		// selection. If the listener were already registered then, it would run while m_helpButton
		// is still null.
		m_tabbedPanes.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				m_helpButton.setToolTipText(getPopupDescription());
			}
		});

		centerPanel.add(m_tabbedPanes, "cell 0 0,grow");

		String iconName = "";
		String iconPath = "";
		int iconSize = 32;
		iconName = "infos.png";
		iconPath = "PROGRAMDATA/RESOURCES/icons/";
		String iconStd = iconName;
		String iconSelected = iconName;
		String iconHovered = iconName;
		String iconSelectedHovered = iconName;
		String actionCmd = null;
		// The initial tooltip describes whichever tab is selected after construction, normally the
		// first one added.
		RvTranslation tooltip = new RvTranslation(null, getPopupDescription());
		// The action does nothing; the button exists to show the help text as its tooltip.
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {

			}
		};

		m_helpButton = ButtonFeatures.createButton(null, iconStd, iconSelected,
			iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		m_helpButton.setSelected(false);
		centerPanel.add(m_helpButton, "cell 0 1,grow");

		// Both maps are keyed by configuration icon key. The animation manager receives file names
		// and directories separately, split by getIconName and getIconPath.
		Map<String, String> mapIconNames = new HashMap<>();
		mapIconNames.put("ICON_PLAY", getIconName("ICON_PLAY"));
		mapIconNames.put("ICON_PAUSE", getIconName("ICON_PAUSE"));
		mapIconNames.put("ICON_STOP", getIconName("ICON_STOP"));
		mapIconNames.put("ICON_BACKWARD", getIconName("ICON_BACKWARD"));
		mapIconNames.put("ICON_FORWARD", getIconName("ICON_FORWARD"));
		mapIconNames.put("ICON_CLOCK", getIconName("ICON_CLOCK"));

		Map<String, String> mapIconPaths = new HashMap<>();
		mapIconPaths.put("ICON_PLAY", getIconPath("ICON_PLAY"));
		mapIconPaths.put("ICON_PAUSE", getIconPath("ICON_PAUSE"));
		mapIconPaths.put("ICON_STOP", getIconPath("ICON_STOP"));
		mapIconPaths.put("ICON_BACKWARD", getIconPath("ICON_BACKWARD"));
		mapIconPaths.put("ICON_FORWARD", getIconPath("ICON_FORWARD"));
		mapIconPaths.put("ICON_CLOCK", getIconPath("ICON_CLOCK"));
		// Integer division turns nanoseconds into milliseconds. At 30 fps, about 33,333,333 ns
		// becomes 33 ms, so the fraction of a millisecond is dropped.
		long dt = m_timeDelay / 1_000_000; // convert to ms
		m_animationManager = new RvAnimationManager(dt, mapIconNames, mapIconPaths);
		// Playback bounds come from the active scenarios and the earliest scenario start and
		// latest scenario end dates. They are computed again each time the media player button is
		// pressed, because scenarios may change after construction.
		m_animationManager.setAnimationManagerBounds(getMy4DPlanning().getActifScenarios(),
			getMy4DPlanning().getFirstScenarioStartDate(),
			getMy4DPlanning().getLastScenarioEndDate());
		// The two planning panels, the clash manager (only when the active project has a main
		// campaign octree) and the current trajectory browser are registered with the animation
		// manager to follow playback.
		m_animationManager.register(getPanelPlanning());
		m_animationManager.register(getPanelScenarioPlanning());
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
		if (octree != null) {
			RvClashManager rvClashManager = RvClashManager.getInstance();
			m_animationManager.register(rvClashManager);
		}
		m_animationManager.register(TrajectoryBrowser.getCurrent());

		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());

		// Toolbar across the top, tabs and help button below it.
		pane.add("North", toolbar);
		pane.add("Center", centerPanel);

		setContentPane(pane);

		m_tabbedPanes.getSelectedIndex();

		// The frame's preferred height is set to 4000 pixels, keeping its current width.
		dim = new Dimension(getWidth(), 4000);
		setPreferredSize(dim);

		// Makes the frame focusable and asks for keyboard focus, so key input reaches it.
		setFocusable(true);
		requestFocusInWindow();
	}

	/**
	 * Builds the help tooltip as HTML. It always has an "Aide" heading, followed by instructions
	 * for the selected tab. Each branch first checks containsKey, because a tab left out by a flag
	 * has no index, and unboxing a missing map value would throw. Tabs without a branch, such as
	 * Objets Pilotés, get the heading only.
	 */
	private String getPopupDescription() {
		String title = "Aide";
		String content = "<HTML>";
		content += "  <BODY>";

		if (title != null) {
			content += "<H2><font color=\"black\">" + title + "</H2></font>";
		}
		if (m_tabbedPaneIdHashMap.containsKey("Planning") && m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Planning")) {
			content += "<p>Pour changer de granularité:</p>";
			content += "<p>- Ctrl + roulette souris.</p>";
			content += "<p></p>";
			content += "<p>Pour changer de granularité autour d'une position:</p>";
			content += "<p>- Double Clic au niveau de la position.</p>";
			content += "<p>- Ctrl + roulette souris.</p>";
			content += "<p></p>";
			content += "<p>Pour changer de granularité autour d'une activité:</p>";
			content += "<p>- Sélectionner l'activité (Clic Gauche).</p>";
			content += "<p>- Ctrl + roulette souris.</p>";
			content += "<p></p>";
			content += "<p>Pour sélectionner une activité:</p>";
			content += "<p>- Clic Gauche sur l'activité.</p>";
			content += "<p>- Si présent, ses sucesseurs (trait discontinus) et prédecesseurs (traits continus) seront dessiner via des flèches.</p>";
			content += "<p></p>";
			content += "<p>Pour localiser et centrer la section d'une activité:</p>";
			content += "<p>- Double clic Gauche sur l'activité.</p>";
			content += "<p></p>";
			content += "<p>Pour avoir des informations sur une activité:</p>";
			content += "<p>- Survoler l'activité.</p>";
			content += "<p>- Une bulle-info doit apparaître avec des informations sur l'activité.</p>";
			content += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("scenarioPlanning") && m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("scenarioPlanning")) {
			content += "<p>Pour changer de granularité:</p>";
			content += "<p>- Ctrl + roulette souris.</p>";
			content += "<p></p>";
			content += "<p>Pour changer de granularité autour d'une position:</p>";
			content += "<p>- Double Clic au niveau de la position.</p>";
			content += "<p>- Ctrl + roulette souris.</p>";
			content += "<p></p>";
			content += "<p>Pour changer de granularité autour d'un scénario Element:</p>";
			content += "<p>- Sélectionner le scénario Element (Clic Gauche)</p>";
			content += "<p>- Ctrl + roulette souris</p>";
			content += "<p></p>";
			content += "<p>Pour localiser et centrer la section d'un scénario ou scénario Element:</p>";
			content += "<p>- Double clic Gauche sur le scénario ou scénario Element</p>";
			content += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("CoActivités") && m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("CoActivités")) {
			content += "<p>Possibilité d'avoir accès au menu contextuel des activités impliquées dans une coactivité :</p>";
			content += "<p>- Clic Droit sur la cellule d'une \"activité1\" ou d'une \"activité2\".</p>";
			content += "<p></p>";
			content += "<p>Possibilité d'avoir accès au menu contextuel des volumes impliqués dans une coactivité :</p>";
			content += "<p>- Clic Droit sur la cellule d'un \"volume1\" ou d'un \"volume2\".</p>";
			content += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Conflits de Mouvement") && m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Conflits de Mouvement")) {
			content += "<p>Possibilité d'avoir accès au menu contextuel des scénarios impliqués dans un conflit de mouvement :</p>";
			content += "<p>- Clic Droit sur la cellule d'une \"scénario1\" ou d'une \"scénario2\".</p>";
			content += "<p></p>";
			content += "<p>Possibilité d'avoir accès au menu contextuel des scénarioElement impliquées dans un conflit de mouvement :</p>";
			content += "<p>- Clic Droit sur la cellule d'un \"scénarioElement1\" ou d'un \"scénarioElement2\".</p>";
			content += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Incohérences") && m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Incohérences")) {
			content += "<p>Possibilité d'avoir accès au menu contextuel des activités impliquées dans une incohérence :</p>";
			content += "<p>- Clic Droit sur la cellule d'un \"nom Source\".</p>";
			content += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Volumes") && m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Volumes")) {
			content += "<p>Possibilité d'avoir accès au menu contextuel des volumes/Items:</p>";
			content += "<p>- Clic Droit sur une ligne d'un volume.</p>";
			content += "<p></p>";
			content += "<p>Possibilité d'avoir accès au menu contextuel des activités liées aux volumes:</p>";
			content += "<p>- Clic Droit sur une ligne d'une activité.</p>";
			content += "<p></p>";
			content += "<p>Possibilité d'avoir accès au menu contextuel des coactivités liées à des activités:</p>";
			content += "<p>- Clic Droit sur une ligne d'une coactivité.</p>";
			content += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Tâches") && m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Tâches")) {
			content += "<p>Possibilité d'avoir accès au menu contextuel des Affaires:</p>";
			content += "<p>- Clic Droit sur une ligne d'une affaire.</p>";
			content += "<p></p>";
			content += "<p>Possibilité d'avoir accès au menu contextuel des activités liées aux affaires:</p>";
			content += "<p>- Clic Droit sur une ligne d'une activité.</p>";
			content += "<p></p>";
			content += "<p>Possibilité d'avoir accès au menu contextuel des scénarios attachés à des activités:</p>";
			content += "<p>- Clic Droit sur une ligne d'un scénario.</p>";
			content += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Scénarios") && m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Scénarios")) {
			content += "<p>Possibilité d'avoir accès au menu contextuel des scénarios:</p>";
			content += "<p>- Clic Droit sur la cellule \"Nom\" d'un scénario.</p>";
			content += "<p></p>";
			content += "<p>Possibilité d'avoir accès au menu contextuel des activités liées aux scénarios:</p>";
			content += "<p>- Clic Droit sur la cellule \"Tâche\" d'un scénario.</p>";
			content += "<p></p>";
			content += "<p>Possibilité d'avoir accès au menu contextuel des scénarioElements attachés aux scénarios:</p>";
			content += "<p>- Clic Droit sur la cellule \"Nom\" d'un scénarioElement.</p>";
			content += "<p></p>";
			content += "<p>Possibilité d'avoir accès au menu contextuel des objets animés attachés aux scénarioElements:</p>";
			content += "<p>- Clic Droit sur la cellule \"Objet Animé\" d'un scénarioElement.</p>";
			content += "<p></p>";
			content += "<p>Possibilité d'avoir accès au menu contextuel des cinématiques attachées aux scénarioElements:</p>";
			content += "<p>- Clic Droit sur la cellule \"Cinématique\" d'un scénarioElement.</p>";
			content += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Cinématiques") && m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Cinématiques")) {
			content += "<p>Possibilité d'avoir accès au menu contextuel des cinématiques:</p>";
			content += "<p>- Clic Droit sur une ligne d'une cinématique.</p>";
			content += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Objets Animés") && m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Objets Animés")) {
			content += "<p>Possibilité d'avoir accès au menu contextuel des objets animés/Items:</p>";
			content += "<p>- Clic Droit sur une ligne d'un objet animé.</p>";
			content += "<p></p>";

		}

		content += "  </BODY>";
		content += "</HTML>";

		return content;
	}

	/**
	 * Builds the toolbar. Which buttons appear depends on three function flags. The static flag
	 * adds planning import, delta and error export, the date picker and text kinematic import.
	 * When the simple flag is not set, binary data import and export and VR export are added. The
	 * extended flag adds binary kinematic and scenario import. Kinematic creation, scenario
	 * creation and the media player are always present.
	 */
	private JToolBar createToolBar() {
		JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
		toolbar.setFloatable(false);

		// The anonymous actions below need the frame as a dialog parent and to set visibility.
		// Inside them, this would refer to the action.
		final RvMy4DModule thisFrame = this;
		// stick to top button
		String iconPath = "DAC/ICONS/";
		int iconSize = 32;
		String iconStd = "pin_gray.png";
		String iconSelected = "pin_green.png";
		String iconHovered = "pin_gray.png";
		String iconSelectedHovered = "pin_green.png";
		String actionCmd = null;
		RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.stickframe");
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				thisFrame.setAlwaysOnTop(btn_StickFrameOnTop.isSelected());
			}
		};
		// A radio button, so it keeps a selected state. Its initial state copies the frame's
		// current always-on-top setting.
		btn_StickFrameOnTop = ButtonFeatures.createRadioButton(null, iconStd, iconSelected,
			iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);

		btn_StickFrameOnTop.setSelected(thisFrame.isAlwaysOnTop());

		toolbar.add(btn_StickFrameOnTop);

		// An empty, disabled button that takes a slot between the pin toggle and the data actions.
		JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, "", "",
			"", "", "", "", null, null, iconSize);

		button.setEnabled(false);
		toolbar.add(button);

		//importer le planning 

		if (RvFunctionManager.isSetMy4DStatic()) {
			// Each following block takes a configured icon, uses the same image for every button
			// state, and creates a button with an action and a translated tooltip.
			String iconName = getIconName("ICON_IMPORT");
			iconPath = getIconPath("ICON_IMPORT");
			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			tooltip = new RvTranslation("RvMy4DModule.toolbar.planningImport");
			action = new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Asks for one planning text file with the catch-all filter disabled. On
					// approval, it loads and compiles through loadPlanning, records the result,
					// and shows the frame again.
					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);
					fdialog.addChoosableFileFilter(filter_My4DPlanning);
					fdialog.setFileFilter(filter_My4DPlanning);
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));
					if (returnValue == JFileChooser.APPROVE_OPTION) {
						m_bIsPlanningLoaded = loadPlanning(fdialog.getSelectedFile().getAbsolutePath());
						thisFrame.setVisible(true);
					}
				}
			};

			button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
//importer les données 

		if (!RvFunctionManager.isSetMy4DSimple()) {
			String iconName = getIconName("ICON_IMPORT_MY4D");
			iconPath = getIconPath("ICON_IMPORT_MY4D");
			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			tooltip = new RvTranslation("RvMy4DModule.toolbar.dataImport");
			action = new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The active site structure is captured before the dialog opens and is passed
					// to readBinary as the context for the imported data.
					final RvSiteStructure activeSiteStructure = RvSelectionManager.getActiveSiteStructure();
					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);
					fdialog.addChoosableFileFilter(filter_My4DData);
					fdialog.setFileFilter(filter_My4DData);
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));
					if (returnValue == JFileChooser.APPROVE_OPTION) {

						String filePath = fdialog.getSelectedFile().getAbsolutePath();
						// Try-with-resources closes the file stream, even when readBinary or
						// compile throws. The exception is logged at error level and the frame is
						// still made visible.
						try (FileInputStream fis = new FileInputStream(filePath);) {
							CountingDataInputStream data_in = new CountingDataInputStream(fis);
							// Reading and compiling happen only when the task planning panel
							// exists. A notification is posted first, because the read can take
							// minutes.
							if (m_panelPlanning != null) {
								MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
								IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Import MY4D en cours ... (Cette action peut prendre plusieurs minutes)");
								mySurveyNotificationsManager.makeNotificationHover(maNotif);
								m_bIsPlanningLoaded = m_my4DPlanning.readBinary(data_in, null, activeSiteStructure);
								m_my4DPlanning.compile(RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS, RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2, RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,
									RvPanelTaskPlanning.BUSINESS_LINE_SIZE, RvPanelTaskPlanning.ACTIVITY_LINE_SIZE, RvPanelTaskPlanning.ICONE_SIZE);

							}
						} catch (Exception ex) {
							Rvlog.logger.error("Error in importing planning 4D : " + Rvlog.toString(ex));
						}
						thisFrame.setVisible(true);
					}
				}
			};

			button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
//export delta 
		if (RvFunctionManager.isSetMy4DStatic()) {
			String iconName = getIconName("ICON_EXPORT");
			iconPath = getIconPath("ICON_EXPORT");
			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			tooltip = new RvTranslation("RvMy4DModule.toolbar.deltaExport");
			action = new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Exports a table with one header row of the planning's column names, followed
					// by one row per task, each written by the task itself.
					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);
					fdialog.addChoosableFileFilter(filter_ExportCSV);
					fdialog.addChoosableFileFilter(filter_ExportTxt);
					fdialog.setFileFilter(filter_ExportCSV);
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.export"));
					if (returnValue == JFileChooser.APPROVE_OPTION) {

						// The chosen extension is appended to the typed name. Example: typing
						// "plan" with the CSV filter selected gives "plan.csv". With the Txt
						// filter, the description is "Txt", not "CSV", so the result is
						// "plan.txt".
						String filePath = fdialog.getSelectedFile().getAbsolutePath() + "." + (fdialog.getFileFilter().getDescription().equals("CSV") ? "csv" : "txt");

						try (FileOutputStream fos = new FileOutputStream(filePath);) {
							DataOutputStream data_out = new DataOutputStream(fos);
							RvMy4DHelper.csvFileWriter(data_out, m_my4DPlanning.getColumnNames());

							for (Map.Entry mapentry : m_my4DPlanning.getTaskHashMap().entrySet()) {
								String key = (String) mapentry.getKey();
								My4DTask task = (My4DTask) mapentry.getValue();
								task.csvFileWriter(data_out);
								MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
								IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Export delta avec le planning initial done");
								mySurveyNotificationsManager.makeNotificationHover(maNotif);

							}

							// The data stream is flushed and closed explicitly, which also closes
							// the file stream; the try block then closes the file stream again.
							data_out.flush();
							data_out.close();
						} catch (Exception ex) {
							Rvlog.logger.error("Error in: Exporter le delta avec le planning 4D initial : " + Rvlog.toString(ex));
						}

						thisFrame.setVisible(true);
					}
				}
			};
			button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}

//export error 
		if (RvFunctionManager.isSetMy4DStatic()) {
			String iconName = getIconName("ICON_ERROR_EXPORT");
			iconPath = getIconPath("ICON_ERROR_EXPORT");
			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			tooltip = new RvTranslation("RvMy4DModule.toolbar.errorsExport");
			action = new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Same chooser and extension rule as the delta export. The helper writes
					// first, then each inconsistency appends its own row. A success notification
					// is shown only if the whole write completes without an exception.
					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);
					fdialog.addChoosableFileFilter(filter_ExportCSV);
					fdialog.addChoosableFileFilter(filter_ExportTxt);
					fdialog.setFileFilter(filter_ExportCSV);
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.export"));
					if (returnValue == JFileChooser.APPROVE_OPTION) {

						String filePath = fdialog.getSelectedFile().getAbsolutePath() + "." + (fdialog.getFileFilter().getDescription().equals("CSV") ? "csv" : "txt");

						try (FileOutputStream fos = new FileOutputStream(filePath);) {
							DataOutputStream data_out = new DataOutputStream(fos);
							RvMy4DHelper.inconsistencyExport(data_out);

							ArrayList<RvMy4DInconsistencyElement> inconsistencyList = m_my4DPlanning.getInconsistencyStructure().getInconsistencyList();
							for (RvMy4DInconsistencyElement inconsistency : inconsistencyList) {
								inconsistency.csvFileWriter(data_out);
							}
							data_out.flush();
							data_out.close();
							MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
							IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Export des erreurs done");
							mySurveyNotificationsManager.makeNotificationHover(maNotif);
						} catch (Exception ex) {
							Rvlog.logger.error("Error in exporting 4D errors: " + Rvlog.toString(ex));
						}

						thisFrame.setVisible(true);
					}
				}
			};
			button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);

			toolbar.add(button);
		}

//export data 
		if (!RvFunctionManager.isSetMy4DSimple()) {
			String iconName = getIconName("ICON_EXPORT_MY4D");
			iconPath = getIconPath("ICON_EXPORT_MY4D");
			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			actionCmd = null;
			tooltip = new RvTranslation("RvMy4DModule.toolbar.dataExport");
			action = new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The ".my4D" extension is always appended, whatever the typed name. Example:
					// "site" is written as "site.my4D".
					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);
					fdialog.addChoosableFileFilter(filter_My4DData);
					fdialog.setFileFilter(filter_My4DData);
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.export"));
					if (returnValue == JFileChooser.APPROVE_OPTION) {

						String filePath = fdialog.getSelectedFile().getAbsolutePath() + "." + "my4D";

						try (FileOutputStream fos = new FileOutputStream(filePath);) {
							CountingDataOutputStream data_out = new CountingDataOutputStream(fos);

							MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
							IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Export MY4D en cours ... (Cette action peut prendre plusieurs minutes)");

							mySurveyNotificationsManager.makeNotificationHover(maNotif);
							// Writes the whole planning in its binary format. The two version
							// strings and the trailing flags and nulls are passed to writeBinary
							// unchanged.
							m_my4DPlanning.writeBinary(data_out, "v1.2", "v1.4", null, false, null, null);
							Rvlog.logger.info("Export MY4D done");
							MySurveyNotificationsManager mySurveyNotificationsManager2 = MySurveyNotificationsManager.get();
							IRvNotification maNotif2 = mySurveyNotificationsManager2.createAndAddNotification("Export MY4D done");
							mySurveyNotificationsManager2.makeNotificationHover(maNotif2);

						} catch (Exception ex) {
							Rvlog.logger.error("Error in exporting planning 4D : " + Rvlog.toString(ex));
						}

						thisFrame.setVisible(true);
					}
				}
			};
			button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
//date 
		if (RvFunctionManager.isSetMy4DStatic()) {
			String iconName = getIconName("ICON_CLOCK");
			iconPath = getIconPath("ICON_CLOCK");
			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			actionCmd = null;
			tooltip = new RvTranslation("RvMy4DModule.toolbar.date");
			action = new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Both planning panels are moved to the date the user picks, and the frame is
					// repainted so the new position shows.
					RvDateTimePicker dateTimePicker = new RvDateTimePicker(2);
					m_panelPlanning.setCalendar(dateTimePicker.getDate());
					panelScenarioPlanning.setCalendar(dateTimePicker.getDate());
					repaint();
				}
			};
			button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);

//-------------- Cinématiques -------------------------
			//importer une cinématique 
			iconName = getIconName("ICON_KINEMATIC");
			iconPath = getIconPath("ICON_KINEMATIC");
			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			tooltip = new RvTranslation("RvMy4DModule.toolbar.kinematicImport");
			action = new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Accepts several kinematic files at once. Each file is imported by path, and
					// each import posts its own notification.
					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);
					fdialog.setMultiSelectionEnabled(true);
					fdialog.addChoosableFileFilter(filter_kinematic);
					fdialog.setFileFilter(filter_kinematic);
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));
					if (returnValue == JFileChooser.APPROVE_OPTION) {
						File[] files = fdialog.getSelectedFiles();
						for (File file : files) {
							m_my4DPlanning.importKinematic(file.getAbsolutePath());
							MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
							IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Import Cinématique done");

							mySurveyNotificationsManager.makeNotificationHover(maNotif);
						}
						thisFrame.setVisible(true);
					}
				}
			};
			button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
//importer une cinématique extended 
		if (RvFunctionManager.isSetMy4DExtended()) {
			String iconName = getIconName("ICON_KINEMATIC");
			iconPath = getIconPath("ICON_KINEMATIC");
			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			actionCmd = null;
			tooltip = new RvTranslation("RvMy4DModule.toolbar.kinematicImport2");
			action = new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Reads each selected file as a binary stream. Each file has its own try
					// block, so a file that fails is logged and the rest are still imported. Each
					// success overwrites m_bIsPlanningLoaded with that import's result.
					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);
					fdialog.setMultiSelectionEnabled(true);
					fdialog.addChoosableFileFilter(filter_kinematic);
					fdialog.setFileFilter(filter_kinematic);
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));
					if (returnValue == JFileChooser.APPROVE_OPTION) {
						File[] files = fdialog.getSelectedFiles();
						for (File file : files) {
							String filePath = file.getAbsolutePath();
							try (FileInputStream fis = new FileInputStream(filePath);) {
								CountingDataInputStream data_in = new CountingDataInputStream(fis);
								if (m_panelPlanning != null) {
									m_bIsPlanningLoaded = m_my4DPlanning.importKinematic(data_in, null);
									MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
									IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Import Cinématique done");
									mySurveyNotificationsManager.makeNotificationHover(maNotif);
								}
							} catch (Exception ex) {
								Rvlog.logger.error("Error in importing kinematic 4D : " + Rvlog.toString(ex));
							}
						}
						thisFrame.setVisible(true);
					}
				}
			};
			button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
//-------------- Scénario -------------------------
			//importer un scénario 
			iconName = getIconName("ICON_KINEMATIC");
			iconPath = getIconPath("ICON_KINEMATIC");
			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			actionCmd = null;
			tooltip = new RvTranslation("RvMy4DModule.toolbar.scenarioImport");
			action = new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Same per-file loop as the binary kinematic import, calling importScenario
					// for each file. The button reuses the kinematic icon key.
					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);
					fdialog.setMultiSelectionEnabled(true);
					fdialog.addChoosableFileFilter(filter_Scenario);
					fdialog.setFileFilter(filter_Scenario);
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));
					if (returnValue == JFileChooser.APPROVE_OPTION) {
						File[] files = fdialog.getSelectedFiles();
						for (File file : files) {
							String filePath = file.getAbsolutePath();

							try (FileInputStream fis = new FileInputStream(filePath);) {
								CountingDataInputStream data_in = new CountingDataInputStream(fis);
								if (m_panelPlanning != null) {
									m_bIsPlanningLoaded = m_my4DPlanning.importScenario(data_in, null);
									MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
									IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Import scénario done");
									mySurveyNotificationsManager.makeNotificationHover(maNotif);
								}
							} catch (Exception ex) {
								Rvlog.logger.error("Error in: Import d'un scénario : " + Rvlog.toString(ex));
							}
						}
						thisFrame.setVisible(true);
					}
				}
			};
			button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}

//créer une cinématique 
		String iconName = getIconName("ICON_KINEMATIC_EDITION");
		iconPath = getIconPath("ICON_KINEMATIC_EDITION");
		iconStd = iconName;
		iconSelected = iconName;
		iconHovered = iconName;
		iconSelectedHovered = iconName;
		actionCmd = null;
		tooltip = new RvTranslation("RvMy4DModule.toolbar.kinematicCreation");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens the kinematic editor for the planning with no kinematic supplied. There
				// are no preconditions, unlike scenario creation.
				My4DKinematicEditionPanel panel = new My4DKinematicEditionPanel(m_my4DPlanning, null);
				panel.setVisible(true);
				panel.pack();
				repaint();
			}
		};
		button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
			iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		toolbar.add(button);
//-------------------------------
		iconName = getIconName("ICON_SCENARIO");
		iconPath = getIconPath("ICON_SCENARIO");
		iconStd = iconName;
		iconSelected = iconName;
		iconHovered = iconName;
		iconSelectedHovered = iconName;
		actionCmd = null;
		tooltip = new RvTranslation("RvMy4DModule.toolbar.scenarioCreation");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A scenario needs at least one transformable item and at least one kinematic. If
				// either list is empty, a message names what is missing; when both are empty the
				// two messages are joined, the second starting on a new line. Otherwise the dialog
				// opens registered as a planning listener, so it sees planning changes while open.
				if (m_my4DPlanning.getTransformableItemList().size() != 0 && m_my4DPlanning.getKinematics().size() != 0) {
					My4DScenarioEdition_Dialog panel = new My4DScenarioEdition_Dialog("Créer un scénario", RvMy4DModule.this, null);
					m_my4DPlanning.addListener(panel);
					panel.setVisible(true);
					panel.pack();
					repaint();
				} else {
					new JOptionPane();
					String txt = "";
					if (m_my4DPlanning.getTransformableItemList().size() == 0) {
						txt += "Aucun objet animé n'a été défini, veuillez en définir avant de créer un scénario.";
					}
					if (m_my4DPlanning.getKinematics().size() == 0) {
						txt += "\nAucune cinématique n'a été crée, veuillez en créer avant de créer un scénario.";
					}
					JOptionPane.showMessageDialog(RvMy4DModule.this, txt, "Information", JOptionPane.INFORMATION_MESSAGE);
				}

			}
		};
		button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
			iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		toolbar.add(button);
//-------------------------------

		if (!RvFunctionManager.isSetMy4DSimple()) {
//export VR 
			iconName = getIconName("ICON_VR");
			iconPath = getIconPath("ICON_VR");
			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			actionCmd = null;
			tooltip = new RvTranslation("RvMy4DModule.toolbar.vrExport");
			action = new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// VR export is handed entirely to the planning, with this frame as the parent.
					m_my4DPlanning.exportScenarioVR_NOT_WORKING_ON_GROUP(thisFrame);
				}
			};
			button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
//media player

		iconName = getIconName("ICON_PLAY");
		iconPath = getIconPath("ICON_PLAY");
		iconStd = iconName;
		iconSelected = iconName;
		iconHovered = iconName;
		iconSelectedHovered = iconName;
		actionCmd = null;
		tooltip = new RvTranslation("RvMy4DModule.toolbar.mediaPlayer");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// After showing the player, the playback bounds are recomputed from the current
				// active scenarios and their first and last dates.
				m_animationManager.showMediaPlayer();

				m_animationManager.setAnimationManagerBounds(getMy4DPlanning().getActifScenarios(),
					getMy4DPlanning().getFirstScenarioStartDate(),
					getMy4DPlanning().getLastScenarioEndDate());
				repaint();
			}
		};
		button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected,
			iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		toolbar.add(button);

		return toolbar;
	}

	/**
	 * Makes a plain text button with a tooltip and one action listener.
	 */
	private static JButton createButton(String title, String tooltip, ActionListener action) {
		JButton button = new JButton(title);
		button.setToolTipText(tooltip);
		button.addActionListener(action);

		return button;
	}

	/**
	 * Imports a planning text file through importPlanning2 and returns that result. The compile
	 * step runs whenever the task planning panel exists, even when the import reported failure.
	 */
	private boolean loadPlanning(String filePath) {
		boolean res = false;

		res = m_my4DPlanning.importPlanning2(filePath);

		if (m_panelPlanning != null) {
			m_my4DPlanning.compile(RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS, RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2, RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,
				RvPanelTaskPlanning.BUSINESS_LINE_SIZE, RvPanelTaskPlanning.ACTIVITY_LINE_SIZE, RvPanelTaskPlanning.ICONE_SIZE);

		}
		return res;
	}

	/**
	 * Reads the MY4D data if the file exists.
	 *
	 * @param project the project the MY4D is from
	 * @return true if successful
	 */
	@SuppressWarnings("resource")
	public boolean loadMy4DWhenExists(@NotNull IRvProject project) {
		// Looks for the 4D file in the project's DE directory. A missing file is logged at debug
		// level and returns false without opening anything.
		Path filePath = Paths.get(project.getDEDirectory(), MY4D_FILENAME);
		File file = filePath.toFile();

		if (!file.exists()) {
			Rvlog.logger.debug("No 4D data available : Didn't find file " + file.getAbsolutePath());
			return false;
		}

		try (FileInputStream fis = new FileInputStream(filePath.toFile());) {
			CountingDataInputStream data_in = new CountingDataInputStream(fis);
			// The return value only says the file opened and no exception was thrown. When the
			// planning panel is absent, nothing is read and true is still returned. The outcome of
			// readBinary is stored in m_bIsPlanningLoaded, not returned.
			if (m_panelPlanning != null) {
				MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
				IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Import MY4D en cours ... (Cette action peut prendre plusieurs minutes)");
				mySurveyNotificationsManager.makeNotificationHover(maNotif);
				m_bIsPlanningLoaded = m_my4DPlanning.readBinary(data_in, null, project.getSiteStructure());
				m_my4DPlanning.compile(RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS, RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2,
					RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS, RvPanelTaskPlanning.BUSINESS_LINE_SIZE,
					RvPanelTaskPlanning.ACTIVITY_LINE_SIZE, RvPanelTaskPlanning.ICONE_SIZE);
			}
			return true;
		} catch (Exception ex) {
			Rvlog.logger.error("Error in importing planning 4D : " + Rvlog.toString(ex));
		}

		return false;
	}

	/**
	 * After a planning text import, moves the task panel's calendar to the planning's start date.
	 * The panel is then resized to its full height and revalidated, so the scroll pane picks up
	 * the new extent.
	 */
	@Override
	public void planningImported(RvMy4DPlanningEvent e) {
		Calendar planningStartDate = m_my4DPlanning.getDateStart();
		// The fields are copied one by one, and set(y, mo, d, h, mi, s) leaves the milliseconds of
		// the panel's calendar as they were. Calendar.MONTH is zero-based on both sides, so March
		// is read as 2 and written as 2.
		int hour = planningStartDate.get(Calendar.HOUR_OF_DAY);
		int minute = planningStartDate.get(Calendar.MINUTE);
		int second = planningStartDate.get(Calendar.SECOND);
		int year = planningStartDate.get(Calendar.YEAR);
		int month = planningStartDate.get(Calendar.MONTH);
		int day = planningStartDate.get(Calendar.DAY_OF_MONTH);

		Calendar planningCal = m_panelPlanning.getCalendar();
		planningCal.set(year, month, day, hour, minute, second);

		int planningFullHeight = m_panelPlanning.getPlanningFullHeight();
		Dimension dim = new Dimension(getWidth(), planningFullHeight);
		m_panelPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);
		m_panelPlanning.setPreferredSize(dim);
		m_panelPlanning.revalidate();
	}

	/**
	 * Left empty. Of the planning events, this frame reacts only to planningImported and
	 * my4DDataImported.
	 */
	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void structureModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {
	}

	/**
	 * Same calendar and size update as planningImported. If the imported data has no start date,
	 * the current date and time are used instead.
	 */
	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {

		Calendar planningStartDate = m_my4DPlanning.getDateStart();
		if (planningStartDate == null) {
			planningStartDate = Calendar.getInstance();
		}
		int hour = planningStartDate.get(Calendar.HOUR_OF_DAY);
		int minute = planningStartDate.get(Calendar.MINUTE);
		int second = planningStartDate.get(Calendar.SECOND);
		int year = planningStartDate.get(Calendar.YEAR);
		int month = planningStartDate.get(Calendar.MONTH);
		int day = planningStartDate.get(Calendar.DAY_OF_MONTH);

		Calendar planningCal = m_panelPlanning.getCalendar();
		planningCal.set(year, month, day, hour, minute, second);

		int planningFullHeight = m_panelPlanning.getPlanningFullHeight();
		Dimension dim = new Dimension(getWidth(), planningFullHeight);
		m_panelPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);
		m_panelPlanning.setPreferredSize(dim);
		m_panelPlanning.revalidate();
	}

	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void itemModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {
	}

	/**
	 * Of the project events, only projectIsActiveModified has a response.
	 */
	@Override
	public void projectAdded(RvEvent e) {
	}

	@Override
	public void projectRemoved(RvEvent e) {
	}

	@Override
	public void projectUpdated(RvGenericEvent e) {
	}

	@Override
	public void projectUnloaded(RvProjectEvent event) {
	}

	/**
	 * Takes the project from the event's "PROJECT" item. If it is absent, the event is ignored;
	 * otherwise the project's stored 4D file is loaded if one exists.
	 */
	@Override
	public void projectIsActiveModified(RvGenericEvent e) {
		RvConfigurationManager mgr = e.dataManager();
		final IRvProject project = (IRvProject) mgr.getConfigurationItem("PROJECT");
		if (project == null) {
			return;
		}
		loadMy4DWhenExists(project);
	}

	@Override
	public void projectsLoaded(RvGenericEvent e) {
	}

	/**
	 * Moves the views to an animated object. A DE item is first located at its closest station and
	 * then in the main 3D view, if that view exists. An item group is located only in the 3D view.
	 * Any other type, and a call made before an app state exists, do nothing.
	 */
	public static void locateAnimatedObjectOnViews(IRvElement4D animatedObject) {

		final RvAppState appState = RvAppState.getCurrent();
		if (appState == null) {
			return;
		}

		if (animatedObject instanceof RvDEItem) {
			appState.locateToBasicClosestStation((RvDEElement) animatedObject);

			if (appState.getMainPanel3D() != null) {
				appState.locateItemOn3DView((RvDEItem) animatedObject, appState.getMainPanel3D(), null);
			}
		} else if (animatedObject instanceof RvDEItemGroup) {
			if (appState.getMainPanel3D() != null) {
				appState.locateItemOn3DView((RvDEItemGroup) animatedObject, appState.getMainPanel3D(), null);
			}
		}
	}
}
