package unnamed;

import gpu.computing.RvGPUManager.Blinkers;

import rv3D.NotNull;

import bibliothek.util.Path;

import java.awt.BorderLayout;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class TableToolPanel extends AbstractToolPanel {

	private MenuModel3 model;

	public TableToolPanel(final AppContext4 projectContext, final Path path, final PropertyMap attributes) {
		super(projectContext, path, attributes);
		init(attributes);
	}

	protected final void init(final PropertyMap attributes) {
		this.initState();
		this.initLayout();
		toolBar = createToolBar();
		view = createView(attributes);

		layoutContent();

		setActionOffers(createActionOffers());
	}

	private void buildPanel() {
		var hub = ActionHub.getInstance();
		model = new MenuModel3(hub.getRootMenu());
		hub.register(model);

		var table = createTableModel();
		configureTable(table);

		var rowFilters = loadRows();
		var rowSearch = new SearchFilterPanel(Settings3.getInstance(), rowFilters);
		rowSearch.attach(table);

		var panel = new JPanel(new BorderLayout());
		addComponents(table, rowSearch, panel);

		view.setContent(panel, table.getSelectionComponent(), null, table.getStatusComponent());
	}

	protected void addComponents(ResultTable table, SearchFilterPanel rowSearch, JPanel panel) {
		panel.add(rowSearch, strings[5]);
		panel.add(new JScrollPane(table), strings[15]);
	}

	protected void configureTable(@NotNull ResultTable table) {
		AppContext2.getInstance().register(table);
		table.applySettings(Settings3.getInstance().getTableSettings());
		table.setAutoCreateRowSorter(true);
	}

	protected String[] loadRows() {
		var rows = Settings3.getInstance().getDefaultRows();
		var setting = TablePreferences.getRowSetting();
		if (setting != null) rows = setting.split("");
		return rows;
	}

	protected ResultTable createTableModel() {
		var buildName = TablePreferences.isBuildNameShown();
		var paletteId = TablePreferences.getPaletteId();
		var selectable = TablePreferences.getSelectableItems();
		var defaulted = TablePreferences.getDefaults();
		var rowIds = TablePreferences.getRowIds();

		var rowLabels = ConfigParser.parseLabels(rowIds);
		var rowValues = ConfigParser.parseValues(rowIds);
		var rowTree = createRowTree(rowIds);
		return new ResultTable(model, rowTree, context, buildName, paletteId, rowLabels, rowValues, selectable, defaulted);
	}

	protected FileTreeModel createRowTree(@NotNull String[] rowIds) {
		Platform2.ensureLoaded();
		var root = model.buildTree();
		var tree = new FileTreeModel(root, rowIds);
		tree.addTreeModelListener(new TreeModelWatcher());
		return tree;
	}

	@Override
	protected java.nio.file.Path getStoragePath() {
		return Paths.get(strings[9]);
	}

	@Override
	public String getDescription() {
		return LocalizedMessage.format(strings[8]);
	}

	@Override
	public final String getTitleText() {
		return LocalizedMessage.format(strings[1]);
	}

	@Override
	protected final JToolBar createToolBar() {
		var toolBar = super.createToolBar();
		toolBar.add(new JToolBar.Separator());
		addSearchButton(toolBar);
		addRefreshButton(toolBar);
		addClashToggle(toolBar);
		addMenuButton(toolBar);
		return toolBar;
	}

	public void addClashToggle(JToolBar toolBar) {
		var action = new ClashToggleAction(this, null);
		var assets = ButtonFactory.icons(strings[18], strings[4]);
		var tooltip = new LocalizedMessage(strings[2]);
		var menuItem = ButtonFactory.createToggleButton(LocalizedMessage.EMPTY, assets, strings[13], null, action, tooltip, 32);
		toolBar.add(menuItem);
		menuItem.setSelected(Blinkers.CLASHES.isEnabled());
	}

	public void addSearchButton(JToolBar toolBar) {
		var action = new SearchAction(this, null);
		var tooltip = new LocalizedMessage(strings[11]);
		var assets = ButtonFactory.icons(strings[6]);
		var button = ButtonFactory.createButton(group, assets, "", null, action, tooltip, 32);
		toolBar.add(button);
	}

	public void addRefreshButton(JToolBar toolBar) {
		var tooltip0 = new LocalizedMessage(strings[14]);
		var assets = ButtonFactory.icons(strings[7]);
		var button = ButtonFactory.createButton(group, assets, "", null, null, tooltip0, 32);
		bindButton(button);
		toolBar.add(button);
	}

	protected void bindButton(JButton button) {
		button.addActionListener(new ButtonActionHandler(this, ActionRegistry.getDefault(), strings[10], button));
	}

	public void addMenuButton(JToolBar toolBar) {
		var assets = ButtonFactory.icons(strings[12]);
		var defaultCommand = strings[0];
		var tooltip = new LocalizedMessage(defaultCommand);
		var action = new MenuAction(this, null);
		var button = ButtonFactory.createButton(group, assets, strings[19], null, action, tooltip, 32);
		toolBar.add(button, strings[17]);
	}

	public void refresh() {
		if (view.getContent() != null)
			Log.Logger2.error(strings[3]);
		if (getContentPanel().getComponentCount() > 1)
			getContentPanel().remove(1);
		buildPanel();
		view.clear();
		getContentPanel().add(view.getComponent(), 1);
	}

	private static final String label;

	private static final LocalizedMessage group;

	private static final String[] strings;

	// Decodes the string table: length-prefixed chunks, each XOR-masked by position.
	static {
		final String[] data = new String[20];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = '\u001e';
		int offset = -1;
		int seed = 112;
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
				chars[index] ^= seed ^ mask;
				index++;
			} while (index < chars.length);
			data[count++] = new String(chars).intern();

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
		group = LocalizedMessage.EMPTY;
	}
}
