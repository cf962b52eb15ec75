/*
 * Shows clashes from RvClashManager in a sortable tree table with a filter box above it. It adds a
 * toolbar for clearing history, resetting participating elements, toggling clash blinking and
 * opening clash settings. The constructor runs init, which builds the toolbar and the tabbed pane,
 * but the table appears only when refresh calls buildPanel. buildPanel must set the model field
 * first, because createTableModel and createRowTree read it. Labels, icon names and layout
 * constraints come from a static string table that is filled when the class loads.
 */
package unnamed;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;

import clash.RvClashBrowser;
import clash.RvClashConfig;
import clash.RvClashManager;
import clash.RvClashStructure;

import dockingframes.DF_Browser;

import gpu.computing.RvGPUManager.Blinkers;

import main.MySurvey_Core;

import preferences.ClashSettingsDialog;

import rv3D.NotNull;

import bibliothek.util.Path;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.nio.file.Paths;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import util.components.filterbox.RvFilterBox;
import util.components.listeners.RvActionListener;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.orga.RvConfigurationManager;

public class TableToolPanel extends DF_Browser {

	private RvClashStructure model;

	public TableToolPanel(final MySurvey_Core projectContext, final Path path, final RvConfigurationManager attributes) {
		super(projectContext, path, attributes);
		init(attributes);
	}

	protected final void init(final RvConfigurationManager attributes) {
		this.updateTitleIcon();
		this.updateTitleText();
		m_toolbar = createToolBar();
		m_tabbedPane = createBrowserViewer(attributes);

		addComponents();

		setActionOffers(getDefActionOffers());
	}

	private void buildPanel() {
		var hub = RvClashManager.getInstance();
		// The model is registered as a clash listener so it follows later changes from the
		// manager. Each refresh builds and registers a new one.
		model = new RvClashStructure(hub.getClashDEElements());
		hub.addClashListener(model);

		var table = createTableModel();
		configureTable(table);

		var rowFilters = loadRows();
		var rowSearch = new RvFilterBox(RvAppState.getCurrent(), rowFilters);
		// The table is added as a listener of the filter box, so filter changes reach it.
		rowSearch.addListener(table);

		var panel = new JPanel(new BorderLayout());
		// Calls the three-argument overload, not the no-argument addComponents used by init.
		addComponents(table, rowSearch, panel);

		m_tabbedPane.addPanelAsTab(panel, table.getBrowserName(), null, table.getBrowserTip());
	}

	protected void addComponents(RvClashBrowser table, RvFilterBox rowSearch, JPanel panel) {
		// The BorderLayout constraints for the filter box and the scroll pane come from the string
		// table.
		panel.add(rowSearch, strings[5]);
		panel.add(new JScrollPane(table), strings[15]);
	}

	protected void configureTable(@NotNull RvClashBrowser table) {
		// Registers the table for selection changes before it is initialized with the standard
		// icons. Automatic row sorting is switched on last.
		RvSelectionManager.getCurrent().addSelectionListener(table);
		table.initWithStandardIcons(RvAppState.getCurrent().configurationManager());
		table.setAutoCreateRowSorter(true);
	}

	protected String[] loadRows() {
		var rows = RvAppState.getCurrent().getGroupBrowserFilterConditions();
		var setting = RvClashConfig.browserTableFilterConditions();
		// split("") breaks the setting into single characters, so "ab" becomes ["a", "b"]. A
		// non-null setting always replaces the app-state conditions.
		if (setting != null) rows = setting.split("");
		return rows;
	}

	protected RvClashBrowser createTableModel() {
		var buildName = RvClashConfig.browserTableIsSortable();
		var paletteId = RvClashConfig.browserTableRowHeight();
		var selectable = RvClashConfig.browserTableTitleRenderer();
		var defaulted = RvClashConfig.browserTableRendererManager();
		var rowIds = RvClashConfig.browserTableStructure();

		// The renderer and width managers are derived from the same structure ids that define the
		// tree columns in createRowTree.
		var rowLabels = RvTreeTableHelper.getColumnRendererLinkManager(rowIds);
		var rowValues = RvTreeTableHelper.getColumnWidthManager(rowIds);
		var rowTree = createRowTree(rowIds);
		return new RvClashBrowser(model, rowTree, m_paramManager, buildName, paletteId, rowLabels, rowValues, selectable, defaulted);
	}

	protected RvTreeTableModel createRowTree(@NotNull String[] rowIds) {
		// The platform is loaded before the model is converted into the tree's user-object
		// structure.
		PlatformInfo.ensureLoaded();
		var root = model.toTreeTableUserObjectStructure();
		var tree = new RvTreeTableModel(root, rowIds);
		tree.addTreeModelListener(new TreeModelWatcher());
		return tree;
	}

	@Override
	protected java.nio.file.Path getIconPathRel() {
		return Paths.get(strings[9]);
	}

	@Override
	public String getMenuText() {
		return LocalizedMessage.format(strings[8]);
	}

	@Override
	public final String getTitleText() {
		return LocalizedMessage.format(strings[1]);
	}

	@Override
	protected final JToolBar createToolBar() {
		// Starts from the base toolbar, then appends a separator and four buttons in a fixed
		// order: search, refresh, clash toggle, menu.
		var toolBar = super.createToolBar();
		toolBar.add(new JToolBar.Separator());
		addSearchButton(toolBar);
		addRefreshButton(toolBar);
		addClashToggle(toolBar);
		addMenuButton(toolBar);
		return toolBar;
	}

	public void addClashToggle(JToolBar toolBar) {
		var action = new AbstractAction(null) {
			@Override
			public void actionPerformed(ActionEvent e) {
				Blinkers.CLASHES.toggleActive();
			}
		};
		var assets = ButtonFactory.icons(strings[18], strings[4]);
		var tooltip = new LocalizedMessage(strings[2]);
		// The toggle's selection is set once from the current Blinkers state after it is added.
		// Later clicks flip that same state through the action.
		var menuItem = ButtonFactory.createToggleButton(LocalizedMessage.EMPTY, assets, strings[13], null, action, tooltip, 32);
		toolBar.add(menuItem);
		menuItem.setSelected(Blinkers.CLASHES.isActive());
	}

	public void addSearchButton(JToolBar toolBar) {
		var action = new AbstractAction(null) {
			@Override
			public void actionPerformed(ActionEvent e) {
				RvClashManager.getInstance().clearCollHistory(true);
			}
		};
		var tooltip = new LocalizedMessage(strings[11]);
		var assets = ButtonFactory.icons(strings[6]);
		var button = ButtonFactory.createButton(group, assets, "", null, action, tooltip, 32);
		toolBar.add(button);
	}

	public void addRefreshButton(JToolBar toolBar) {
		var tooltip0 = new LocalizedMessage(strings[14]);
		var assets = ButtonFactory.icons(strings[7]);
		// No action is passed here because the click behavior is attached by bindButton, which
		// subclasses can override.
		var button = ButtonFactory.createButton(group, assets, "", null, null, tooltip0, 32);
		bindButton(button);
		toolBar.add(button);
	}

	protected void bindButton(JButton button) {
		button.addActionListener(new RvActionListener(m_core.getFrame(), strings[10], button) {
			@Override
			public void actionPerformed(ActionEvent e) {
				RvClashManager clashManager = RvClashManager.getInstance();
				// Switches the status of each element whose participating flag is set, and leaves
				// the others as they are. The manager's list is cleared afterwards.
				clashManager.getClashDEElements().forEach(element -> {
					if (element.isbIsParticipating()) element.switchStatus();
				});
				clashManager.clearList();
			}
		});
	}

	public void addMenuButton(JToolBar toolBar) {
		var assets = ButtonFactory.icons(strings[12]);
		var defaultCommand = strings[0];
		var tooltip = new LocalizedMessage(defaultCommand);
		var action = new AbstractAction(null) {
			@Override
			public void actionPerformed(ActionEvent e) {
				ClashSettingsDialog.showModal(getAppState().getApplicationFrame(), RvClashManager.getInstance());
			}
		};
		var button = ButtonFactory.createButton(group, assets, strings[19], null, action, tooltip, 32);
		// Added with a constraint argument from the table, unlike the other buttons.
		toolBar.add(button, strings[17]);
	}

	public void refresh() {
		// An existing panel is only logged as an error, and the rebuild goes on.
		if (m_tabbedPane.getPanel() != null)
			Log.Logger2.error(strings[3]);
		// The child at index 1 holds the previous view. Removing it before the new one is inserted
		// at index 1 keeps earlier children in place and stops views from stacking up.
		if (component().getComponentCount() > 1)
			component().remove(1);
		buildPanel();
		m_tabbedPane.removeTabsIfSingle();
		component().add(m_tabbedPane.getComponent(), 1);
	}

	private static final String label;

	private static final LocalizedMessage group;

	private static final String[] strings;

	// Decodes the string table: length-prefixed chunks, each XOR-masked by position.
	static {
		// Twenty slots are filled in order from two blobs, one after the other.
		final String[] data = new String[20];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = '\u001e';
		int offset = -1;
		int seed = 112;
		// When the first blob is used up, the loop restarts once on the second blob with its own
		// first chunk length and seed. firstBlob ends the loop after that.
		boolean firstBlob = true;
		while (true) {
			offset++;
			char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 85;
					break;
				case 1:
					mask = 115;
					break;
				case 2:
					mask = 60;
					break;
				case 3:
					mask = 91;
					break;
				case 4:
					mask = 9;
					break;
				case 5:
					mask = 113;
					break;
				default:
					mask = 124;
					break;
				}
				// Each char is XORed with the seed and a mask chosen by index mod 7, so the masks
				// repeat every seven characters.
				chars[index] ^= seed ^ mask;
				index++;
			} while (index < chars.length);
			data[count++] = new String(chars).intern();

			// The char right after a chunk gives the next chunk's length, and the offset++ at the
			// top of the loop steps past it.
			if ((offset += chunkLength) < blobLength) {
				chunkLength = blob.charAt(offset);
				continue;
			}
			if (!firstBlob)
				break;
			firstBlob = false;
			blob = "";
			blobLength = "".length();
			chunkLength = '\u0015';
			offset = -1;
			seed = 109;
		}

		strings = data;
		label = strings[16];
		// group is the empty message passed as the first argument to createButton for the search,
		// refresh and menu buttons.
		group = LocalizedMessage.EMPTY;
	}
}
