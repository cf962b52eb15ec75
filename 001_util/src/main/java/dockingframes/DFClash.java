/*
 * Builds a dockable clash browser: a toolbar of clash commands above a tabbed viewer, where each
 * tab holds a filter box over a scrollable tree table. The constructor sets the title, toolbar and
 * tabbed pane, but the table itself is created later, when updateStructures calls addBrowser.
 * addBrowser first builds m_struct from the clash manager's elements and registers it as a clash
 * listener; only then are the browser and its tree table model created, and both read that same
 * structure. The toolbar buttons act directly on the shared RvClashManager and GPU blinker
 * singletons.
 */
package dockingframes;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.util.Path;

import clash.RvClashBrowser;
import clash.RvClashConfig;
import clash.RvClashManager;
import clash.RvClashStructure;

import gpu.computing.RvGPUManager;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import main.MySurvey_Core;

import preferences.ClashSettingsDialog;

import rv3D.NotNull;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.filterbox.RvFilterBox;
import util.components.listeners.RvActionListener;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class DFClash extends DF_Browser {
	private static final String QUESTION = "question";
	private static final RvTranslation EMPTY = RvTranslation.EMPTY;

	/**
	 * Clash data shown in the table. addBrowser replaces it on each call and registers it as a
	 * listener with the clash manager, so it receives clash events.
	 */
	private RvClashStructure m_struct;

	/**
	 * Constructor
	 */
	public DFClash(final MySurvey_Core core, final Path placeHolder, final RvConfigurationManager paramManager) {
		super(core, placeHolder, paramManager);
		setupGUI(paramManager);
	}

	/**
	 * The toolbar and the tabbed pane must exist before addComponents places them. The title and
	 * the action offers do not depend on either of them.
	 */
	protected final void setupGUI(final RvConfigurationManager paramManager) {
		// adjust title
		updateTitleIcon();
		updateTitleText();

		// setup layout
		m_toolbar = createToolBar();
		m_tabbedPane = createBrowserViewer(paramManager);
		addComponents();
		DefaultDockActionSource actions = getDefActionOffers();
		setActionOffers(actions);
	}

	/**
	 * Needs m_tabbedPane, which setupGUI creates. m_struct is assigned before createClashBrowser
	 * runs because both that method and createTreeTableModel read it; reversing the order would
	 * give them null, or the structure from the previous call.
	 */
	private void addBrowser() {
		RvClashManager clashManager = RvClashManager.getInstance();
		// create structure & register it as clash listener
		m_struct = new RvClashStructure(clashManager.getClashDEElements());
		clashManager.addClashListener(m_struct);
		final RvClashBrowser browser = createClashBrowser();
		initializeBrowser(browser);
		// Check if a filter list was selected, and if so return it; otherwise, return the basic one
		String[] filterConditions = manageFilterConditions();

		@SuppressWarnings("static-access")
		final RvFilterBox panelSearch = new RvFilterBox(RvAppState.getCurrent(), filterConditions);
		// add listener!
		panelSearch.addListener(browser);
		JPanel viewer = new JPanel(new BorderLayout());
		intializePanel(browser, panelSearch, viewer);
		// add to Browser
		m_tabbedPane.addPanelAsTab(viewer, browser.getBrowserName(), null, browser.getBrowserTip());
	}

	protected void intializePanel(RvClashBrowser browser, final RvFilterBox panelSearch, final JPanel viewer) {
		viewer.add(panelSearch, BorderLayout.NORTH);
		viewer.add(new JScrollPane(browser), BorderLayout.CENTER);
	}

	protected void initializeBrowser(@NotNull final RvClashBrowser browser) {
		// Registers the browser for application-wide selection changes, then adds standard icons
		// and automatic row sorting.
		RvSelectionManager.getCurrent().addSelectionListener(browser);
		browser.initWithStandardIcons(RvAppState.getCurrent().configurationManager());
		browser.setAutoCreateRowSorter(true);
	}

	/**
	 * A filter list set in the clash configuration replaces the app-wide group browser default.
	 * For example, "name;status" becomes {"name", "status"}; if the configured value is null, the
	 * default array is returned unchanged.
	 */
	protected String[] manageFilterConditions() {
		String[] filterConditions = RvAppState.getCurrent().getGroupBrowserFilterConditions();
		String browserTableFilterConditions = RvClashConfig.browserTableFilterConditions();
		if (browserTableFilterConditions != null) {
			filterConditions = browserTableFilterConditions.split(";");
		}
		return filterConditions;
	}

	protected RvClashBrowser createClashBrowser() {
		// create clash browser!
		boolean bSortable = RvClashConfig.browserTableIsSortable();
		int tableRowHeight = RvClashConfig.browserTableRowHeight();
		List<RvConfigurationManager> tableTitleRenderer = RvClashConfig.browserTableTitleRenderer();
		RvConfigurationManager rendererManager = RvClashConfig.browserTableRendererManager();
		String[] tableStructure = RvClashConfig.browserTableStructure();
		RvConfigurationManager columnRendererLinkManager
		= RvTreeTableHelper.getColumnRendererLinkManager(tableStructure);
		RvConfigurationManager columnWidthManager 
		= RvTreeTableHelper.getColumnWidthManager(tableStructure);

		RvTreeTableModel model = createTreeTableModel(tableStructure);
		final RvClashBrowser browser = new RvClashBrowser(m_struct, model, m_paramManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
		return browser;
	}

	protected RvTreeTableModel createTreeTableModel(@NotNull final String[] tableStructure) {
		RvDebug.doNothing();
		// Converts the current m_struct into tree table rows, so m_struct must already be set.
		RvTreeTableUserObjectStructure myDataTree = m_struct.toTreeTableUserObjectStructure();
		RvTreeTableModel model = new RvTreeTableModel(myDataTree, tableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());
		return model;
	}

	@Override
	protected java.nio.file.Path getIconPathRel() {
		return Paths.get("icons/contextmenu/cloudClash.png");
	}

	@Override
	public String getMenuText() {
		return RvTranslation.getString("MySurvey_Core.ttc.moduleClash");
	}

	@Override
	public final String getTitleText() {
		return RvTranslation.getString("OCLSettingsDialog.ttc.clash");
	}

	@Override
	protected final JToolBar createToolBar() {
		// The inherited buttons come first, then a separator, then the four clash buttons in the
		// order added below.
		JToolBar toolbar = super.createToolBar();
		toolbar.add(new JToolBar.Separator());
		addButtonClearHistory(toolbar);
		addButtonDeactivateVolumes(toolbar);
		addButtonBlink(toolbar);
		addButtonSettings(toolbar);
		return toolbar;
	}

	public void addButtonBlink(JToolBar toolbar) {
		Action actionBlink = new AbstractAction(null) {
			private static final long serialVersionUID = 4985700926601940098L;

			@Override
			public void actionPerformed(ActionEvent e) {
				RvGPUManager.Blinkers.CLASHES.toggleActive();
			}
		};
		// The same icon name is passed for both states.
		List<String> listBlinking = ButtonFeatures.createIconStates("demolition_stop_blink", "demolition_stop_blink");
		RvTranslation trToolTip = new RvTranslation("MySurvey_Core.ttc.moduleClash.toggleBlinking");
		JToggleButton btnBlinkPatch = ButtonFeatures.createToggleButton(RvTranslation.EMPTY, listBlinking, "Demolition/", null, actionBlink, trToolTip, 32);
		toolbar.add(btnBlinkPatch);
		// Set after the button is created, so it starts out matching the blinker's current state,
		// even if blinking was toggled before this panel existed.
		btnBlinkPatch.setSelected(RvGPUManager.Blinkers.CLASHES.isActive());
	}

	public void addButtonClearHistory(JToolBar toolbar) {
		Action actionClearHistory = new AbstractAction(null) {
			private static final long serialVersionUID = -5290487863856268655L;

			@Override
			public void actionPerformed(ActionEvent e) {
				RvClashManager clashMan = RvClashManager.getInstance();
				clashMan.clearCollHistory(true);
			}
		};
		RvTranslation trClearHistory = new RvTranslation("OCLSettingsDialog.ttc.clearHistory");
		List<String> listIcons = ButtonFeatures.createIconStates("icons/clash/history");
		// Clicking the button clears the clash manager's collision history, passing true to
		// clearCollHistory.
		JButton btnClearHistory = ButtonFeatures.createButton(EMPTY, listIcons, "", null, actionClearHistory, trClearHistory, 32);
		toolbar.add(btnClearHistory);
	}

	public void addButtonDeactivateVolumes(JToolBar toolbar) {
		RvTranslation trDeactivateVolume = new RvTranslation("OCLSettingsDialog.ttc.deactivateVols");
		List<String> listIcons = ButtonFeatures.createIconStates("icons/clash/cloudnoclash");
		// No action is passed here. The click behaviour is attached in
		// handleDeactivateVolumeButton, which subclasses can override.
		JButton btnDeactivateVolumes = ButtonFeatures.createButton(EMPTY, listIcons, "", null, null, trDeactivateVolume, 32);
		handleDeactivateVolumeButton(btnDeactivateVolumes);
		toolbar.add(btnDeactivateVolumes);
	}

	protected void handleDeactivateVolumeButton(JButton btnDeactivateVolumes) {
		btnDeactivateVolumes.addActionListener(new RvActionListener(m_core.getFrame(), "deactivateVolume", btnDeactivateVolumes) {
			@Override
			public void actionPerformed(ActionEvent e) {
				RvClashManager clashMan = RvClashManager.getInstance();
				// switchStatus is called only on elements that report they are participating; the
				// others are left as they are. The clash list is cleared afterwards, once all
				// elements have been handled.
				clashMan.getClashDEElements().forEach(elem -> {
					if (elem.isbIsParticipating()) {
						elem.switchStatus();
					}
				});
				clashMan.clearList();
			}
		});
	}

	public void addButtonSettings(JToolBar toolbar) {
		List<String> listSettings = ButtonFeatures.createIconStates("config");
		RvTranslation trToolTip = new RvTranslation("OCLSettingsDialog.ttc.settings");
		// create button
		Action actionSettings = new AbstractAction(null) {
			private static final long serialVersionUID = 1L;


			@Override
			public void actionPerformed(ActionEvent e) {
				RvClashManager clashMan = RvClashManager.getInstance();
				// Opens the settings dialog modally over the application frame, passing it the
				// shared clash manager.
				Window window = getAppState().getApplicationFrame();
				ClashSettingsDialog.showModal(window, clashMan);
			}
		};
		JButton btnSettings = ButtonFeatures.createButton(EMPTY, listSettings, "icons/menus/", null, actionSettings, trToolTip, 32);
		toolbar.add(btnSettings, BorderLayout.EAST);
	}

	/**
	 * Rebuilds the table from the clash manager's current elements. If the tabbed pane already has
	 * a panel, the error is only logged and the rebuild continues.
	 */
	public void updateStructures() {
		if (m_tabbedPane.getPanel() != null) {
			Rvlog.logger.error("Tabbed pane was already created!");
		}
		// Any child at index 1 (the previous viewer) is removed, and the new viewer is inserted at
		// that same index, so the child at index 0 keeps its place.
		if (component().getComponentCount() > 1) {
			component().remove(1);
		}
		addBrowser();
		// Called after addBrowser, so it sees the final number of tabs.
		m_tabbedPane.removeTabsIfSingle();
		component().add(m_tabbedPane.getComponent(), 1);
	}
}
