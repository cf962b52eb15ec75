package unnamed;

import rv3D.NotNull;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

public class MainFrame2 extends JFrame implements KeyframeListener, ExportListener {

	public static final boolean enabled = true;

	public static final String defaultText;

	public static int scrollIncrement;

	public static final FileFilter primaryFileFilter;

	public static final FileFilter secondaryFileFilter;

	public static final FileFilter thirdFileFilter;

	public static final FileFilter fourthFileFilter;

	public static final FileFilter fifthFileFilter;

	public static final FileFilter sixthFileFilter;

	protected static final String[] defaultKeys;

	protected static final String[] fallbackKeys;

	private static final String[] STRINGS;

	static {
		String[] decoded = new String[206];
		int count = 0;
		String data = "";
		int length = data.length();
		char partLength = '\f';
		int position = -1;
		nextPart:
		while (true) {
			int key = 102;
			position++;
			String part = data.substring(position, position + partLength);
			int mode = -1;
			while (true) {
				char[] chars = part.toCharArray();
				int index = 0;
				// every character is masked with the key and a seven-step cycle
				do {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 98;
						break;
					case 1:
						mask = 31;
						break;
					case 2:
						mask = 69;
						break;
					case 3:
						mask = 122;
						break;
					case 4:
						mask = 81;
						break;
					case 5:
						mask = 41;
						break;
					default:
						mask = 114;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				} while (index < chars.length);
				String value = new String(chars).intern();
				decoded[count++] = value;
				position += partLength;
				if (mode == 0) {
					if (position >= length) {
						break nextPart;
					}
					partLength = data.charAt(position);
				} else {
					if (position < length) {
						partLength = data.charAt(position);
						continue nextPart;
					}
					data = "";
					length = data.length();
					partLength = '\u000b';
					position = -1;
				}
				key = 106;
				position++;
				part = data.substring(position, position + partLength);
				mode = 0;
			}
		}
		STRINGS = decoded;
		defaultText = STRINGS[52];
		scrollIncrement = 30;
		primaryFileFilter = new FileNameExtensionFilter(STRINGS[20], STRINGS[61]);
		secondaryFileFilter = new FileNameExtensionFilter(STRINGS[56], STRINGS[178], STRINGS[200]);
		thirdFileFilter = new FileNameExtensionFilter(STRINGS[4], STRINGS[29]);
		fourthFileFilter = new FileNameExtensionFilter(STRINGS[142], STRINGS[84]);
		fifthFileFilter = new FileNameExtensionFilter(STRINGS[45], STRINGS[23]);
		sixthFileFilter = new FileNameExtensionFilter(STRINGS[77], STRINGS[178]);
		defaultKeys = new String[] { STRINGS[163], STRINGS[88] };
		fallbackKeys = new String[] { STRINGS[201] };
	}

	PageView pageView = null;

	private AppContext model = null;
	Controller controller = null;

	JRadioButton alwaysOnTopToggle = null;

	private PropertyMap settings = new PropertyMap();

	private JScrollPane scrollPane;
	boolean changed = false;

	private JTabbedPane tabs;

	private HashMap<String, Integer> tabIndexes = new HashMap<>();

	private TreeTablePanel firstTable;

	private ReferenceNodeTree secondTable;

	private TableView thirdTable;

	private ContextTreeTable fourthTable;

	private ScheduleTreeTable fifthTable;

	DetailView detailView = null;
	PlaybackTimeline autoSaver;
	private FileTreeModel secondaryTreeModel;
	private TreeView sixthTable;
	private NodeTree seventhTable;
	private DiagramTree eighthTable;
	JButton toggleButton;

	private long frameDelayNanos = 16_666_667L;

	private void setFrameRate(float fps) {
		fps = CollectionUtil.clamp(fps, 0.1f, 60f);
		this.frameDelayNanos = (long) ((1.0f / fps) * 1_000_000_000L);
	}

	public String lookupLastSegment(String key) {
		if (settings == null) return "";
		String path = (String) settings.lookup(key);
		path = path.replace("", "");
		String[] parts = path.split(STRINGS[80]);
		return parts[parts.length - 1];
	}

	public String lookupJoinedSegments(String key) {
		boolean useRetired = Controller.isActive();
		if (settings == null) return "";
		String path = (String) settings.lookup(key);
		path = path.replace("", "");
		String[] parts = path.split(STRINGS[149]);
		String accumulator = parts[0];
		int i = 1;
		if (useRetired) {
			accumulator += "" + parts[i];
			i++;
		}
		for (; i < parts.length - 1; i++) {
			accumulator += "" + parts[i];
		}
		return accumulator + "";
	}

	public PageView getPageView() {
		return this.pageView;
	}

	public AppContext getModel() {
		return this.model;
	}

	public Controller getController() {
		return this.controller;
	}

	public JScrollPane getScrollPane() {
		return this.scrollPane;
	}

	public HashMap<String, Integer> getTabIndexes() {
		return this.tabIndexes;
	}

	public TreeTablePanel getFirstTable() {
		return this.firstTable;
	}

	public ReferenceNodeTree getSecondTable() {
		return this.secondTable;
	}

	public ContextTreeTable getFourthTable() {
		return this.fourthTable;
	}

	public ScheduleTreeTable getFifthTable() {
		return this.fifthTable;
	}

	public DetailView getDetailView() {
		return this.detailView;
	}

	public PlaybackTimeline getAutoSaver() {
		return this.autoSaver;
	}

	public NodeTree getSeventhTable() {
		return this.seventhTable;
	}

	public DiagramTree getEighthTable() {
		return this.eighthTable;
	}

	public JTabbedPane getTabs() {
		return this.tabs;
	}

	public boolean isChanged() {
		return this.changed;
	}

	private static MainFrame2 instance;


	public static MainFrame2 getInstance() {

		return MainFrame2.instance;
	}

	public MainFrame2(AppContext model, PropertyMap settings) {

		boolean controllerActive = Controller.isActive();

		synchronized (MainFrame2.class) {
			if (instance != null) {
				throw new IllegalStateException(STRINGS[205]);
			}
			instance = this;

		}

		this.settings = settings;
		this.model = model;
		this.controller = new Controller(this.model);

		this.model.attachController(this.controller);

		OpenProjects.getInstance().register(this.controller);
		OpenProjects.getInstance().register(this);

		this.controller.addKeyframeListener(this);

		setBounds(0, 0, 1000, 1_000);

		setTitle(STRINGS[137]);

		// Icon
		URL imageURL = ResourceLoader.toUrl(STRINGS[75]);
		Image image = Toolkit.getDefaultToolkit().getImage(imageURL);
		setIconImage(image);

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		setFrameRate(30.0f);

		BookingGroup bookingGroup = this.controller.getBookingGroup();
		ExportedTreeNode root = bookingGroup.buildTree();
		String[] columnNames = TreeTableSettings.getPrimaryValues();
		boolean b = TreeTableSettings.isPrimaryEnabled();
		int limit = TreeTableSettings.getPrimaryLimit();
		TreeTableSettings.getPrimaryName();
		PropertyMap names = ConfigParser.parseObjectMap(columnNames);
		PropertyMap limits = ConfigParser.parseIntMap(columnNames);
		ArrayList auxColumns = TreeTableSettings.getPrimaryList();
		PropertyMap metaColumns = TreeTableSettings.getPrimaryMap();

		FileTreeModel treeModel = new FileTreeModel(root, columnNames);

		treeModel.addTreeModelListener(new TreeModelWatcher());

		KeyedNodeTree bookingTree = new KeyedNodeTree(bookingGroup, treeModel, columnNames, TreeTableSettings.config, b, limit, names, limits, auxColumns, metaColumns);

		int index = bookingTree.getMatchIndex();
		if (index != -1) {
			ColumnCellRenderer renderer = new ColumnCellRenderer(bookingTree);
			try {
				bookingTree.getColumnModel().getColumn(index).setCellRenderer(renderer);
			} catch (Exception t) {
				Log.LOGGER.debug(Log.stackTraceOf(t));
			}
		}

		this.controller.register(bookingTree);

		bookingTree.setExpandedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[11])), 20));
		bookingTree.setCollapsedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[19])), 20));

		bookingTree.setAutoCreateRowSorter(true);

		String[] keys = defaultKeys;
		String filterSetting = (String) TreeTableSettings.config.lookup(STRINGS[115]);
		if (filterSetting != null) {
			keys = filterSetting.split("");
		}
		SearchFilterPanel filterPanel = new SearchFilterPanel(this.model, keys);
		filterPanel.addFilterListener(bookingTree);
		JPanel bookingPane = new JPanel(new BorderLayout());
		bookingPane.add(filterPanel, STRINGS[47]);
		bookingPane.add(new JScrollPane(bookingTree), STRINGS[144]);


		EditionProvider editionProvider = this.controller.getEditionProvider();
		ExportedTreeNode root2 = editionProvider.buildTree();
		String[] columnNames2 = TreeTableSettings.getSecondaryValues();
		boolean b2 = TreeTableSettings.isSecondaryEnabled();
		int limit2 = TreeTableSettings.getSecondaryLimit();
		TreeTableSettings.getSecondaryName();
		PropertyMap names2 = ConfigParser.parseObjectMap(columnNames2);
		PropertyMap limits2 =  ConfigParser.parseIntMap(columnNames2);
		TreeTableSettings.getSecondaryList();
		TreeTableSettings.getPrimaryMap();

		this.secondaryTreeModel = new FileTreeModel(root2, columnNames2);


		treeModel.addTreeModelListener(new TreeModelWatcher());

		this.thirdTable = new TableView(editionProvider, this.secondaryTreeModel, columnNames2, TreeTableSettings.config, b2, limit2, names2, limits2, null, null);

		index = this.thirdTable.getColumnIndex();
		if (index != -1) {
			ColumnCellRenderer renderer = new ColumnCellRenderer(this.thirdTable);
			try {
				this.thirdTable.getColumnModel().getColumn(index).setCellRenderer(renderer);
			} catch (Exception t) {
				Log.LOGGER.debug(Log.stackTraceOf(t));
			}
		}

		this.controller.register(this.thirdTable);

		this.thirdTable.setExpandedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[94])), 20));
		this.thirdTable.setCollapsedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[194])), 20));

		this.thirdTable.setAutoCreateRowSorter(true);


		String[] keys2 = fallbackKeys;
		String filterSetting2 = (String) TreeTableSettings.config.lookup(STRINGS[108]);
		if (filterSetting2 != null) {
			keys2 = filterSetting2.split("");
		}
		SearchFilterPanel filterPanel2 = new SearchFilterPanel(this.model, keys2);
		filterPanel2.addFilterListener(this.thirdTable);
		JPanel editionPane = new JPanel(new BorderLayout());
		editionPane.add(filterPanel2, STRINGS[69]);
		editionPane.add(new JScrollPane(this.thirdTable), STRINGS[173]);


		ReferenceController referenceProvider = this.controller.getReferenceProvider();
		ExportedTreeNode root3 = referenceProvider.buildTree();
		String[] columnNames3 = TreeTableSettings.getTertiaryValues();
		boolean b3 = TreeTableSettings.isTertiaryEnabled();
		int limit3 = TreeTableSettings.getTertiaryLimit();
		TreeTableSettings.getTertiaryName();
		PropertyMap names3 = ConfigParser.parseObjectMap(columnNames3);
		PropertyMap limits3 =  ConfigParser.parseIntMap(columnNames3);
		TreeTableSettings.getSecondaryList();
		TreeTableSettings.getPrimaryMap();

		this.secondaryTreeModel = new FileTreeModel(root3, columnNames3);


		treeModel.addTreeModelListener(new TreeModelWatcher());

		this.secondTable = new ReferenceNodeTree(referenceProvider, this.secondaryTreeModel, columnNames3, TreeTableSettings.config, b3, limit3, names3, limits3, null, null);

		index = this.secondTable.getMatchIndex();
		if (index != -1) {
			ColumnCellRenderer renderer = new ColumnCellRenderer(this.secondTable);
			try {
				this.secondTable.getColumnModel().getColumn(index).setCellRenderer(renderer);
			} catch (Exception t) {
				Log.LOGGER.debug(Log.stackTraceOf(t));
			}
		}

		this.controller.register(this.secondTable);

		this.secondTable.setExpandedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[94])), 20));
		this.secondTable.setCollapsedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[194])), 20));

		this.secondTable.setAutoCreateRowSorter(true);


		String[] keys3 = fallbackKeys;
		String filterSetting3 = (String) TreeTableSettings.config.lookup(STRINGS[82]);
		if (filterSetting3 != null) {
			keys3 = filterSetting3.split("");
		}
		SearchFilterPanel filterPanel3 = new SearchFilterPanel(this.model, keys3);
		filterPanel3.addFilterListener(this.secondTable);
		JPanel reviewPane = new JPanel(new BorderLayout());
		reviewPane.add(filterPanel3, STRINGS[69]);
		reviewPane.add(new JScrollPane(this.secondTable), STRINGS[173]);


		TreeTableProvider tableProvider = this.controller.getTreeTableProvider();
		this.controller.register(tableProvider);

		ExportedTreeNode root4 = tableProvider.buildTree();
		String[] columnNames4 = TreeTableSettings.getFourthValues();
		boolean b4 = TreeTableSettings.isFourthEnabled();
		int limit4 = TreeTableSettings.getFourthLimit();
		TreeTableSettings.getFourthName();
		PropertyMap names4 = ConfigParser.parseObjectMap(columnNames4);
		PropertyMap limits4 =  ConfigParser.parseIntMap(columnNames4);
		ArrayList auxColumns4 = TreeTableSettings.getFourthList();
		TreeTableSettings.getPrimaryMap();

		FileTreeModel treeModel4 = new FileTreeModel(root4, columnNames4);

		treeModel.addTreeModelListener(new TreeModelWatcher());

		this.firstTable = new TreeTablePanel(tableProvider, treeModel4, columnNames4, TreeTableSettings.config, b4, limit4, names4, limits4, auxColumns4, null);

		index = this.firstTable.getColumnIndex();
		if (index != -1) {
			ColumnCellRenderer renderer = new ColumnCellRenderer(this.firstTable);
			try {
				this.firstTable.getColumnModel().getColumn(index).setCellRenderer(renderer);
			} catch (Exception t) {
				Log.LOGGER.debug(Log.stackTraceOf(t));
			}
		}

		tableProvider.setTableView(this.firstTable);

		this.firstTable.setExpandedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[94])), 20));
		this.firstTable.setCollapsedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[194])), 20));

		this.firstTable.setAutoCreateRowSorter(true);


		String[] keys4 = fallbackKeys;
		String filterSetting4 = (String) TreeTableSettings.config.lookup(STRINGS[68]);
		if (filterSetting4 != null) {
			keys4 = filterSetting4.split("");
		}
		SearchFilterPanel filterPanel4 = new SearchFilterPanel(this.model, keys4);
		filterPanel4.addFilterListener(this.firstTable);
		JPanel ownerPane = new JPanel(new BorderLayout());
		ownerPane.add(filterPanel4, STRINGS[69]);
		ownerPane.add(new JScrollPane(this.firstTable), STRINGS[173]);


		ClipTreeModel modelProvider = this.controller.getTreeModel();
		this.controller.register(modelProvider);

		ExportedTreeNode root5 = modelProvider.buildTree();

		String[] columnNames5 = TreeTableSettings.getFifthValues();
		boolean b5 = TreeTableSettings.isFifthEnabled();
		int limit5 = TreeTableSettings.getFifthLimit();
		TreeTableSettings.getFifthName();
		PropertyMap names5 = ConfigParser.parseObjectMap(columnNames5);
		PropertyMap limits5 =  ConfigParser.parseIntMap(columnNames5);
		ArrayList auxColumns5 = TreeTableSettings.getFifthList();
		PropertyMap meta5 = TreeTableSettings.getFifthMap();

		FileTreeModel treeModel5 = new FileTreeModel(root5, columnNames5);


		treeModel.addTreeModelListener(new TreeModelWatcher());

		this.fourthTable = new ContextTreeTable(modelProvider, treeModel5, columnNames5, TreeTableSettings.config, b5, limit5, names5, limits5, auxColumns5, meta5);

		index = this.fourthTable.getColumnIndex();
		if (index != -1) {
			ColumnCellRenderer renderer = new ColumnCellRenderer(this.fourthTable);
			try {
				this.fourthTable.getColumnModel().getColumn(index).setCellRenderer(renderer);
			} catch (Exception t) {
				Log.LOGGER.debug(Log.stackTraceOf(t));
			}
		}

		modelProvider.setTableView(this.fourthTable);

		this.fourthTable.setExpandedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[94])), 20));
		this.fourthTable.setCollapsedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[194])), 20));

		this.fourthTable.setAutoCreateRowSorter(true);

		String[] keys5 = fallbackKeys;
		String filterSetting5 = (String) TreeTableSettings.config.lookup(STRINGS[35]);
		if (filterSetting5 != null) {
			keys5 = filterSetting5.split("");
		}
		SearchFilterPanel filterPanel5 = new SearchFilterPanel(this.model, keys5);
		filterPanel5.addFilterListener(this.fourthTable);
		JPanel modelPane = new JPanel(new BorderLayout());
		modelPane.add(filterPanel5, STRINGS[69]);
		modelPane.add(new JScrollPane(this.fourthTable), STRINGS[173]);


		ScheduleProvider provider = this.controller.getScheduleProvider();
		this.controller.register(provider);

		ExportedTreeNode root6 = provider.buildTree();
		String[] columnNames6 = TreeTableSettings.getSixthValues();
		boolean b6 = TreeTableSettings.isSixthEnabled();
		int limit6 = TreeTableSettings.getSixthLimit();
		TreeTableSettings.getSixthName();
		PropertyMap names6 = ConfigParser.parseObjectMap(columnNames6);
		PropertyMap limits6 =  ConfigParser.parseIntMap(columnNames6);
		ArrayList auxColumns6 = TreeTableSettings.getSixthList();
		TreeTableSettings.getPrimaryMap();

		FileTreeModel treeModel6 = new FileTreeModel(root6, columnNames6);


		treeModel.addTreeModelListener(new TreeModelWatcher());

		this.fifthTable = new ScheduleTreeTable(provider, treeModel6, columnNames6, TreeTableSettings.config, b6, limit6, names6, limits6, auxColumns6, null);

		index = this.fifthTable.getColumnIndex();
		if (index != -1) {
			ColumnCellRenderer renderer = new ColumnCellRenderer(this.fifthTable);
			try {
				this.fifthTable.getColumnModel().getColumn(index).setCellRenderer(renderer);
			} catch (Exception t) {
				Log.LOGGER.debug(Log.stackTraceOf(t));
			}
		}

		provider.setTableView(this.fifthTable);

		this.fifthTable.setExpandedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[94])), 20));
		this.fifthTable.setCollapsedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[194])), 20));

		this.fifthTable.setAutoCreateRowSorter(true);


		String[] keys6 = fallbackKeys;
		String filterSetting6 = (String) TreeTableSettings.config.lookup(STRINGS[91]);
		if (filterSetting6 != null) {
			keys6 = filterSetting6.split("");
		}
		SearchFilterPanel filterPanel6 = new SearchFilterPanel(this.model, keys6);
		filterPanel6.addFilterListener(this.fifthTable);
		JPanel driverPane = new JPanel(new BorderLayout());
		driverPane.add(filterPanel6, STRINGS[69]);
		driverPane.add(new JScrollPane(this.fifthTable), STRINGS[173]);


		TreeContext context = this.controller.getTreeContext();
		this.controller.register(context);

		ExportedTreeNode root7 = context.buildTree();

		String[] columnNames7 = TreeTableSettings.getSeventhValues();
		boolean b7 = TreeTableSettings.isSeventhEnabled();
		int limit7 = TreeTableSettings.getSeventhLimit();
		TreeTableSettings.getSeventhName();
		PropertyMap names7 = ConfigParser.parseObjectMap(columnNames7);
		PropertyMap limits7 =  ConfigParser.parseIntMap(columnNames7);
		ArrayList auxColumns7 = TreeTableSettings.getSeventhList();
		TreeTableSettings.getPrimaryMap();

		FileTreeModel treeModel7 = new FileTreeModel(root7, columnNames7);


		treeModel.addTreeModelListener(new TreeModelWatcher());

		this.sixthTable = new TreeView(context, treeModel7, columnNames7, TreeTableSettings.config, b7, limit7, names7, limits7, auxColumns7, null);

		index = this.sixthTable.getColumnIndex();
		if (index != -1) {
			ColumnCellRenderer renderer = new ColumnCellRenderer(this.sixthTable);
			try {
				this.sixthTable.getColumnModel().getColumn(index).setCellRenderer(renderer);
			} catch (Exception t) {
				Log.LOGGER.debug(Log.stackTraceOf(t));
			}
		}
		context.setTableView(this.sixthTable);

		this.sixthTable.setExpandedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[94])), 20));
		this.sixthTable.setCollapsedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[194])), 20));

		this.sixthTable.setAutoCreateRowSorter(true);


		String[] keys7 = fallbackKeys;
		String filterSetting7 = (String) TreeTableSettings.config.lookup(STRINGS[160]);
		if (filterSetting7 != null) {
			keys7 = filterSetting7.split("");
		}
		SearchFilterPanel filterPanel7 = new SearchFilterPanel(this.model, keys7);
		filterPanel7.addFilterListener(this.sixthTable);
		JPanel contextPane = new JPanel(new BorderLayout());
		contextPane.add(filterPanel7, STRINGS[69]);
		contextPane.add(new JScrollPane(this.sixthTable), STRINGS[173]);


		TreeController treeController = this.controller.getTreeController();
		this.controller.register(treeController);

		ExportedTreeNode root8 = treeController.export();

		String[] columnNames8 =  TreeTableSettings.getEighthValues();
		TreeTableSettings.isEighthEnabled();
		int limit8 = TreeTableSettings.getEighthLimit();
		TreeTableSettings.getEighthName();
		PropertyMap names8 = ConfigParser.parseObjectMap(columnNames8);
		PropertyMap limits8 =  ConfigParser.parseIntMap(columnNames8);
		ArrayList auxColumns8 = TreeTableSettings.getEighthList();
		PropertyMap metaColumns8 = TreeTableSettings.getEighthMap();

		FileTreeModel treeModel8 = new FileTreeModel(root8, columnNames8);


		treeModel.addTreeModelListener(new TreeModelWatcher());

		this.seventhTable = new NodeTree(treeController, treeModel8, columnNames8, TreeTableSettings.config, b7, limit8, names8, limits8, auxColumns8, metaColumns8);

		index = this.seventhTable.getMatchIndex();
		if (index != -1) {
			ColumnCellRenderer renderer = new ColumnCellRenderer(this.seventhTable);
			try {
				this.seventhTable.getColumnModel().getColumn(index).setCellRenderer(renderer);
			} catch (Exception t) {
				Log.LOGGER.debug(Log.stackTraceOf(t));
			}
		}
		treeController.setTableView(this.seventhTable);

		this.seventhTable.setExpandedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[94])), 20));
		this.seventhTable.setCollapsedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[194])), 20));

		this.seventhTable.setAutoCreateRowSorter(true);
		this.seventhTable.setHorizontalScrollEnabled(true);


		String[] keys8 = fallbackKeys;
		String filterSetting8 = (String) TreeTableSettings.config.lookup(STRINGS[202]);
		if (filterSetting8 != null) {
			keys8 = filterSetting8.split("");
		}
		SearchFilterPanel filterPanel8 = new SearchFilterPanel(this.model, keys8);
		filterPanel8.addFilterListener(this.seventhTable);
		JPanel processPane = new JPanel(new BorderLayout());
		processPane.add(filterPanel8, STRINGS[69]);
		processPane.add(new JScrollPane(this.seventhTable), STRINGS[173]);

		JPanel diagramPane = null;
		if (Licence2.isProFeatureEnabled()) {
			DiagramContext dContext = this.controller.getDiagramContext();
			this.controller.register(dContext);

			ExportedTreeNode root9 = dContext.buildTree();

			String[] columnNames9 =  TreeTableSettings.getNinthValues();
			TreeTableSettings.isNinthEnabled();
			int limit9 = TreeTableSettings.getNinthLimit();
			TreeTableSettings.getNinthName();
			PropertyMap names9 = ConfigParser.parseObjectMap(columnNames9);
			PropertyMap limits9 =  ConfigParser.parseIntMap(columnNames9);
			ArrayList auxColumns9 = TreeTableSettings.getEighthList();
			PropertyMap metaColumns9 = TreeTableSettings.getNinthMap();

			FileTreeModel treeModel9 = new FileTreeModel(root9, columnNames9);


			treeModel.addTreeModelListener(new TreeModelWatcher());

			this.eighthTable = new DiagramTree(dContext, treeModel9, columnNames9, TreeTableSettings.config, b7, limit9, names9, limits9, auxColumns9, metaColumns9);

			index = this.eighthTable.getColumnIndex();
			if (index != -1) {
				ColumnCellRenderer renderer = new ColumnCellRenderer(this.eighthTable);
				try {
					this.eighthTable.getColumnModel().getColumn(index).setCellRenderer(renderer);
				} catch (Exception t) {
					Log.LOGGER.debug(Log.stackTraceOf(t));
				}
			}
			dContext.setTableView(this.eighthTable);

			this.eighthTable.setExpandedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[94])), 20));
			this.eighthTable.setCollapsedIcon(TextFormatter.scaleIcon(ResourceLoader.toUrl((String) this.model.getSettings().lookup(STRINGS[194])), 20));

			this.eighthTable.setAutoCreateRowSorter(true);


			String[] keys9 = fallbackKeys;
			String filterSetting9 = (String) TreeTableSettings.config.lookup(STRINGS[191]);
			if (filterSetting9 != null) {
				keys9 = filterSetting9.split("");
			}
			SearchFilterPanel filterPanel9 = new SearchFilterPanel(this.model, keys9);
			filterPanel9.addFilterListener(this.eighthTable);
			diagramPane = new JPanel(new BorderLayout());
			diagramPane.add(filterPanel9, STRINGS[69]);
			diagramPane.add(new JScrollPane(this.eighthTable), STRINGS[173]);
		}

		// Container
		this.pageView = new PageView(this);

		JPanel proximityPane = new JPanel();
		proximityPane.setLayout(new MigLayout("", STRINGS[156], STRINGS[181]));

		this.scrollPane = new JScrollPane(this.pageView);

		this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		this.pageView.setScrollPane(this.scrollPane);

		this.pageView.getContentHeight();
		Dimension preferredSize = new Dimension(getWidth(), getHeight());


		JScrollBar verticalScrollBar = this.scrollPane.getVerticalScrollBar();
		verticalScrollBar.setUnitIncrement(scrollIncrement);

		this.scrollPane.setSize(preferredSize);

		proximityPane.add(this.scrollPane, STRINGS[63]);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		JButton autoSaveBtn = new JButton(STRINGS[49]);
		autoSaveBtn.addActionListener((e) -> {
			boolean useRetired = Controller.isActive();
			toggle: {
				if (this.controller.isPlaying()) {
					this.controller.setPlaying(false);
					autoSaveBtn.setText(STRINGS[55]);
					if (!useRetired) {
						break toggle;
					}
				}
				this.controller.setPlaying(true);
				autoSaveBtn.setText(STRINGS[164]);
			}

			this.controller.resetView(Layout.left, Layout.top, Layout.right, Layout.bottom, Layout.width, Layout.height);
			int newHeight = this.pageView.getContentHeight();
			Dimension newPref = new Dimension(getWidth(), newHeight);

			this.pageView.setPreferredSize(newPref);
			repaint();
		});
		toolBar.add(autoSaveBtn);

		proximityPane.add(toolBar, STRINGS[126]);


		this.pageView.setPreferredSize(preferredSize);

		this.detailView = null;
		this.controller.setClip(null);

		this.detailView = new DetailView(this, null);
		JScrollPane clipScrollPane = new JScrollPane(this.detailView);


		clipScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		clipScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		this.detailView.setScrollPane(clipScrollPane);
		int clipDimensionHeight = this.detailView.getContentHeight();
		Dimension clipDimension = new Dimension(getWidth(), clipDimensionHeight);
		JScrollBar clipVerticalScrollBar = clipScrollPane.getVerticalScrollBar();
		clipVerticalScrollBar.setUnitIncrement(scrollIncrement);
		this.detailView.setPreferredSize(clipDimension);


		JToolBar bar = createToolBar();

		JPanel outerPane = new JPanel(new FlowLayout(FlowLayout.CENTER));

		outerPane.setLayout(new MigLayout("", STRINGS[40], STRINGS[129]));

		this.tabs = new JTabbedPane();

		int tabPaneIdx = 0;

		if (Licence2.isBaseEnabled()) {
			this.tabs.addTab(STRINGS[67], null, proximityPane, STRINGS[161]);
			this.tabIndexes.put(STRINGS[46], (tabPaneIdx++));
		}

		if (Licence2.isBaseEnabled()) {
			this.tabs.addTab(STRINGS[97], null, bookingPane, STRINGS[203]);
			this.tabIndexes.put(STRINGS[204], (tabPaneIdx++));
		}

		if (Licence2.isBaseEnabled()) {
			this.tabs.addTab(STRINGS[166], null, reviewPane, STRINGS[15]);
			this.tabIndexes.put(STRINGS[3], (tabPaneIdx++));

			this.tabs.addTab(STRINGS[39], null, ownerPane, STRINGS[60]);
			this.tabIndexes.put(STRINGS[27], (tabPaneIdx++));

			this.tabs.addTab(STRINGS[119], null, driverPane, STRINGS[73]);
			this.tabIndexes.put(STRINGS[138], (tabPaneIdx++));
		}


		this.tabs.addTab(STRINGS[165], null, processPane, STRINGS[79]);
		this.tabIndexes.put(STRINGS[100], (tabPaneIdx++));
		if (Licence2.isProFeatureEnabled()) {
			this.tabs.addTab(STRINGS[123], null, diagramPane, STRINGS[36]);
			this.tabIndexes.put(STRINGS[171], (tabPaneIdx++));
		}

		this.tabs.addTab(STRINGS[99], null, contextPane, STRINGS[17]);
		this.tabIndexes.put(STRINGS[133], (tabPaneIdx++));

		this.tabs.addTab(STRINGS[114], null, modelPane, STRINGS[42]);
		this.tabIndexes.put(STRINGS[24], (tabPaneIdx++));

		if (Licence2.isProFeatureEnabled()) {
			this.tabs.addTab(STRINGS[184], null, clipScrollPane, STRINGS[110]);
			this.tabIndexes.put(STRINGS[170], (tabPaneIdx++));
		}

		this.tabs.addTab(STRINGS[5], null, editionPane, STRINGS[175]);
		this.tabIndexes.put(STRINGS[8], (tabPaneIdx++));

		this.tabs.addChangeListener(new ToolTipUpdater(this));

		outerPane.add(this.tabs, STRINGS[168]);

		String toggleLabel = STRINGS[76];
		String toggleTip = STRINGS[32];
		LocalizedMessage statusMessage = new LocalizedMessage(null, buildStatusText());
		this.toggleButton = ButtonFactory.create(null, toggleLabel, toggleLabel, toggleLabel, toggleLabel, toggleTip, null, new StatusRefreshAction(this, ""), statusMessage, 32);
		this.toggleButton.setSelected(false);
		outerPane.add(this.toggleButton, STRINGS[43]);

		Map shortLabels = new HashMap<>();
		shortLabels.put(STRINGS[87], lookupLastSegment(STRINGS[90]));
		shortLabels.put(STRINGS[127], lookupLastSegment(STRINGS[44]));
		shortLabels.put(STRINGS[58], lookupLastSegment(STRINGS[146]));
		shortLabels.put(STRINGS[54], lookupLastSegment(STRINGS[155]));
		shortLabels.put(STRINGS[198], lookupLastSegment(STRINGS[9]));
		shortLabels.put(STRINGS[157], lookupLastSegment(STRINGS[2]));

		Map entries = new HashMap<>();
		entries.put(STRINGS[90], lookupJoinedSegments(STRINGS[90]));
		entries.put(STRINGS[44], lookupJoinedSegments(STRINGS[44]));
		entries.put(STRINGS[146], lookupJoinedSegments(STRINGS[146]));
		entries.put(STRINGS[155], lookupJoinedSegments(STRINGS[155]));
		entries.put(STRINGS[9], lookupJoinedSegments(STRINGS[9]));
		entries.put(STRINGS[2], lookupJoinedSegments(STRINGS[2]));


		long value = this.frameDelayNanos / 1_000_000L;
		this.autoSaver = new PlaybackTimeline(value, shortLabels, entries);
		this.autoSaver.setRange(getController().getRanges(), getController().getRangeStart(), getController().getRangeEnd());

		this.autoSaver.setPageView(getPageView());
		this.autoSaver.setDetailView(getDetailView());
		SessionContext context2 = SessionContext.getSession();
		if (context2.getProject() != null) {
			ActionHub actionHub = ActionHub.getInstance();
			this.autoSaver.setActionHub(actionHub);

		}
		this.autoSaver.setModelEditor(ModelEditorDialog.getInstance());

		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(STRINGS[69], bar);
		contentPane.add(STRINGS[173], outerPane);

		setContentPane(contentPane);

		this.tabs.getSelectedIndex();

		Dimension dim = new Dimension(getWidth(), 4_000);

		setPreferredSize(dim);
		setFocusable(true);
		requestFocusInWindow();

		if (controllerActive) {
			Logger2.info("");
		}
	}

	final String buildStatusText() {


		String extra = STRINGS[153];
		boolean running = Controller.isRefreshing();

		String status = STRINGS[13] + STRINGS[22];

		if (extra != null) {
			status = status + STRINGS[124] + extra + STRINGS[190];
		}

		// while refreshing, only the first matching tab contributes its text
		sections: {
			if (this.tabIndexes.containsKey(STRINGS[46]) && this.tabs.getSelectedIndex() == this.tabIndexes.get(STRINGS[46])) {

				status += STRINGS[38];
				status += STRINGS[172];
				status += STRINGS[134];
				status += STRINGS[53];
				status += STRINGS[7];
				status += STRINGS[64];
				status += STRINGS[93];
				status += STRINGS[196];
				status += STRINGS[154];
				status += STRINGS[64];
				status += STRINGS[93];
				status += STRINGS[152];
				status += STRINGS[81];
				status += STRINGS[148];
				status += STRINGS[93];
				status += STRINGS[50];
				status += STRINGS[174];
				status += STRINGS[93];
				status += STRINGS[135];
				status += STRINGS[197];
				status += STRINGS[57];
				status += STRINGS[93];

				if (running) {
					break sections;
				}
			}

			if (this.tabIndexes.containsKey(STRINGS[170]) && this.tabs.getSelectedIndex() == this.tabIndexes.get(STRINGS[170])) {

				status += STRINGS[10];
				status += STRINGS[64];
				status += STRINGS[93];
				status += STRINGS[195];
				status += STRINGS[86];
				status += STRINGS[64];
				status += STRINGS[93];
				status += STRINGS[83];
				status += STRINGS[26];
				status += STRINGS[28];
				status += STRINGS[93];
				status += STRINGS[62];
				status += STRINGS[179];
				status += STRINGS[93];

				if (running) {
					break sections;
				}
			}

			if (this.tabIndexes.containsKey(STRINGS[204]) && this.tabs.getSelectedIndex() == this.tabIndexes.get(STRINGS[204])) {

				status += STRINGS[51];
				status += STRINGS[125];
				status += STRINGS[93];
				status += STRINGS[59];
				status += STRINGS[48];
				status += STRINGS[93];

				if (running) {
					break sections;
				}
			}

			if (this.tabIndexes.containsKey(STRINGS[8]) && this.tabs.getSelectedIndex() == this.tabIndexes.get(STRINGS[8])) {

				status += STRINGS[131];
				status += STRINGS[107];
				status += STRINGS[93];
				status += STRINGS[145];
				status += STRINGS[162];
				status += STRINGS[93];

				if (running) {
					break sections;
				}
			}

			if (this.tabIndexes.containsKey(STRINGS[3]) && this.tabs.getSelectedIndex() == this.tabIndexes.get(STRINGS[3])) {

				status += STRINGS[37];
				status += STRINGS[188];
				status += STRINGS[93];

				if (running) {
					break sections;
				}
			}

			if (this.tabIndexes.containsKey(STRINGS[27]) && this.tabs.getSelectedIndex() == this.tabIndexes.get(STRINGS[27])) {

				status += STRINGS[180];
				status += STRINGS[101];
				status += STRINGS[93];
				status += STRINGS[112];
				status += STRINGS[116];
				status += STRINGS[93];
				status += STRINGS[193];
				status += STRINGS[199];
				status += STRINGS[93];

				if (running) {
					break sections;
				}
			}

			if (this.tabIndexes.containsKey(STRINGS[138]) && this.tabs.getSelectedIndex() == this.tabIndexes.get(STRINGS[138])) {

				status += STRINGS[104];
				status += STRINGS[111];
				status += STRINGS[93];
				status += STRINGS[78];
				status += STRINGS[117];
				status += STRINGS[93];
				status += STRINGS[66];
				status += STRINGS[21];
				status += STRINGS[93];

				if (running) {
					break sections;
				}
			}

			if (this.tabIndexes.containsKey(STRINGS[24]) && this.tabs.getSelectedIndex() == this.tabIndexes.get(STRINGS[24])) {

				status += STRINGS[98];
				status += STRINGS[113];
				status += STRINGS[93];
				status += STRINGS[95];
				status += STRINGS[92];
				status += STRINGS[93];
				status += STRINGS[102];
				status += STRINGS[18];
				status += STRINGS[93];
				status += STRINGS[30];
				status += STRINGS[192];
				status += STRINGS[93];
				status += STRINGS[70];
				status += STRINGS[71];
				status += STRINGS[93];

				if (running) {
					break sections;
				}
			}

			if (this.tabIndexes.containsKey(STRINGS[133]) && this.tabs.getSelectedIndex() == this.tabIndexes.get(STRINGS[133])) {

				status += STRINGS[31];
				status += STRINGS[177];
				status += STRINGS[93];

				if (running) {
					break sections;
				}
			}

			if (this.tabIndexes.containsKey(STRINGS[100]) && this.tabs.getSelectedIndex() == this.tabIndexes.get(STRINGS[100])) {

				status += STRINGS[183];
				status += STRINGS[16];
				status += STRINGS[93];
			}
		}

		status += STRINGS[158];
		return status + STRINGS[186];
	}

	private JToolBar createToolBar() {

		JToolBar toolBar = new JToolBar(SwingConstants.HORIZONTAL);
		toolBar.setFloatable(false);
		MainFrame2 outer = this;
		LocalizedMessage onTopMessage = new LocalizedMessage(STRINGS[65]);
		this.alwaysOnTopToggle = ButtonFactory.createToggle(null, STRINGS[139], STRINGS[120], STRINGS[0], STRINGS[6], STRINGS[151], null, new AlwaysOnTopAction(this, "", outer), onTopMessage, 32);
		this.alwaysOnTopToggle.setSelected(outer.isAlwaysOnTop());
		toolBar.add(this.alwaysOnTopToggle);


		JButton btnL = ButtonFactory.create(LocalizedMessage.EMPTY, "", "", "", "", "", "", null, null, 32);
		btnL.setEnabled(false);
		toolBar.add(btnL);

		if (Licence2.isBaseEnabled()) {
			String createAlias = lookupLastSegment(STRINGS[132]);
			String refreshAlias = lookupJoinedSegments(STRINGS[140]);
			LocalizedMessage message = new LocalizedMessage(STRINGS[34]);
			NodeAccess action = new NodeAccess(this, "", outer);

			JButton btn0 = ButtonFactory.create(LocalizedMessage.EMPTY, createAlias, createAlias, createAlias, createAlias, refreshAlias, null, action, message, 32);
			toolBar.add(btn0);
		}

		if (!Licence2.isTouchEnabled()) {
			String loadAlias = lookupLastSegment(STRINGS[136]);
			String loadLabel = lookupJoinedSegments(STRINGS[96]);
			LocalizedMessage message = new LocalizedMessage(STRINGS[41]);
			OpenProjectAction action = new OpenProjectAction(this, "", outer);

			JButton btn0 = ButtonFactory.create(LocalizedMessage.EMPTY, loadAlias, loadAlias, loadAlias, loadAlias, loadLabel, null, action, message, 32);
			toolBar.add(btn0);
		}

		if (Licence2.isBaseEnabled()) {
			String saveProjectAlias = lookupLastSegment(STRINGS[1]);
			String saveAsLabel = lookupJoinedSegments(STRINGS[72]);
			LocalizedMessage message = new LocalizedMessage(STRINGS[106]);
			SaveProjectAction action = new SaveProjectAction(this, "", outer);

			JButton btn0 = ButtonFactory.create(LocalizedMessage.EMPTY, saveProjectAlias, saveProjectAlias, saveProjectAlias, saveProjectAlias, saveAsLabel, null, action, message, 32);
			toolBar.add(btn0);
		}

		if (Licence2.isBaseEnabled()) {
			String saveDataAlias = lookupLastSegment(STRINGS[167]);
			String saveLabel = lookupJoinedSegments(STRINGS[85]);
			LocalizedMessage message = new LocalizedMessage(STRINGS[150]);
			SaveDataAction action = new SaveDataAction(this, "", outer);

			JButton btn0 = ButtonFactory.create(LocalizedMessage.EMPTY, saveDataAlias, saveDataAlias, saveDataAlias, saveDataAlias, saveLabel, null, action, message, 32);
			toolBar.add(btn0);
		}

		if (!Licence2.isTouchEnabled()) {
			String exportAlias = lookupLastSegment(STRINGS[25]);
			String exportLabel = lookupJoinedSegments(STRINGS[182]);
			LocalizedMessage message = new LocalizedMessage(STRINGS[187]);
			ExportAction action = new ExportAction(this, "", outer);

			JButton btn0 = ButtonFactory.create(LocalizedMessage.EMPTY, exportAlias, exportAlias, exportAlias, exportAlias, exportLabel, null, action, message, 32);
			toolBar.add(btn0);
		}

		if (Licence2.isBaseEnabled()) {
			String helpAlias = lookupLastSegment(STRINGS[2]);
			String helpLabel = lookupJoinedSegments(STRINGS[2]);
			LocalizedMessage message = new LocalizedMessage(STRINGS[89]);
			ControllerRefreshAction action = new ControllerRefreshAction(this, "");

			JButton btn0 = ButtonFactory.create(LocalizedMessage.EMPTY, helpAlias, helpAlias, helpAlias, helpAlias, helpLabel, null, action, message, 32);
			toolBar.add(btn0);

			String docLabelAlias = lookupLastSegment(STRINGS[159]);
			String docLabel = lookupJoinedSegments(STRINGS[189]);
			LocalizedMessage docMessage = new LocalizedMessage(STRINGS[33]);
			HelpAction docAction = new HelpAction(this, "", outer);

			JButton btn2 = ButtonFactory.create(LocalizedMessage.EMPTY, docLabelAlias, docLabelAlias, docLabelAlias, docLabelAlias, docLabel, null, docAction, docMessage, 32);
			toolBar.add(btn2);
		}

		if (Licence2.isProFeatureEnabled()) {
			String helpLabelAlias = lookupLastSegment(STRINGS[189]);
			String helpLabel = lookupJoinedSegments(STRINGS[189]);
			LocalizedMessage message = new LocalizedMessage(STRINGS[141]);
			PrintAction action = new PrintAction(this, "", outer);

			JButton btn1 = ButtonFactory.create(LocalizedMessage.EMPTY, helpLabelAlias, helpLabelAlias, helpLabelAlias, helpLabelAlias, helpLabel, null, action, message, 32);
			toolBar.add(btn1);

			String helpLabelAlias1 = lookupLastSegment(STRINGS[189]);
			String helpLabel1 = lookupJoinedSegments(STRINGS[189]);
			LocalizedMessage message1 = new LocalizedMessage(STRINGS[147]);
			SecondaryHelpAction action1 = new SecondaryHelpAction(this, "", outer);

			JButton btn2 = ButtonFactory.create(LocalizedMessage.EMPTY, helpLabelAlias1, helpLabelAlias1, helpLabelAlias1, helpLabelAlias1, helpLabel1, null, action1, message1, 32);
			toolBar.add(btn2);
		}

		String undoAlias = lookupLastSegment(STRINGS[169]);
		String undoLabel = lookupJoinedSegments(STRINGS[176]);
		LocalizedMessage undoMessage = new LocalizedMessage(STRINGS[14]);
		UndoAction undoAction = new UndoAction(this, "");

		JButton undoBtn = ButtonFactory.create(LocalizedMessage.EMPTY, undoAlias, undoAlias, undoAlias, undoAlias, undoLabel, null, undoAction, undoMessage, 32);
		toolBar.add(undoBtn);

		String redoAlias = lookupLastSegment(STRINGS[121]);
		String redoLabel = lookupJoinedSegments(STRINGS[130]);
		LocalizedMessage redoMessage = new LocalizedMessage(STRINGS[128]);
		RedoAction redoAction = new RedoAction(this, "");

		JButton redoBtn = ButtonFactory.create(LocalizedMessage.EMPTY, redoAlias, redoAlias, redoAlias, redoAlias, redoLabel, null, redoAction, redoMessage, 32);
		toolBar.add(redoBtn);

		if (!Licence2.isTouchEnabled()) {
			String editLabelAlias = lookupLastSegment(STRINGS[185]);
			String editLabel = lookupJoinedSegments(STRINGS[122]);
			LocalizedMessage message = new LocalizedMessage(STRINGS[118]);
			OpenAction action = new OpenAction(this, "", outer);

			JButton btn0 = ButtonFactory.create(LocalizedMessage.EMPTY, editLabelAlias, editLabelAlias, editLabelAlias, editLabelAlias, editLabel, null, action, message, 32);
			toolBar.add(btn0);
		}

		String refreshAlias = lookupLastSegment(STRINGS[90]);
		String refreshLabel = lookupJoinedSegments(STRINGS[90]);
		LocalizedMessage refreshMessage = new LocalizedMessage(STRINGS[105]);
		RefreshAction refreshAction = new RefreshAction(this, "");

		JButton refreshBtn = ButtonFactory.create(LocalizedMessage.EMPTY, refreshAlias, refreshAlias, refreshAlias, refreshAlias, refreshLabel, null, refreshAction, refreshMessage, 32);
		toolBar.add(refreshBtn);

		return toolBar;
	}

	private static JButton createButton(String label, String tooltip, ActionListener listener) {

		JButton button = new JButton(label);
		button.setToolTipText(tooltip);
		button.addActionListener(listener);

		return button;
	}

	private boolean applyChange(String command) {

		boolean b = this.controller.isAllowed(command);

		if (this.pageView != null) {
			this.controller.resetView(Layout.left, Layout.top, Layout.right, Layout.bottom, Layout.width, Layout.height);
		}
		return b;
	}

	public boolean openFile(@NotNull ProjectInfo2 projectFile) {

		String model = projectFile.getRepository();
		Path sourcePath = Paths.get(model, STRINGS[109]);
		boolean running = Controller.isRefreshing();
		File sourceFile = sourcePath.toFile();

		if (!sourceFile.exists()) {
			String path = sourceFile.getAbsolutePath();
			Log.LOGGER.debug(STRINGS[74] + path);
			return false;
		}

		try (FileInputStream inputStream = new FileInputStream(sourcePath.toFile())) {

			CountingDataInputStream inputStream2 = new CountingDataInputStream(inputStream);
			if (this.pageView != null) {
				HoverPopupHost hoverHost = HoverPopupHost.getInstance();
				hoverHost.showHoverPreview(hoverHost.addFromArgs(new Object[] { STRINGS[103] }));
				this.changed = this.controller.load(inputStream2, null, projectFile.getConflictChecker());
				this.controller.resetView(Layout.left, Layout.top, Layout.right, Layout.bottom, Layout.width, Layout.height);
			}

		} catch (Exception t) {
			String errTrace = Log.stackTraceOf(t);
			Log.LOGGER.error(STRINGS[143] + errTrace);
			return false;
		}

		return true;
	}

	@Override
	public void onTimeUpdated(EventData event) {

		Calendar calendar = this.controller.currentTime();
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int m = calendar.get(Calendar.MINUTE);
		int s = calendar.get(Calendar.SECOND);
		int fullY = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		this.pageView.getViewDate().set(fullY, month, day, h, m, s);

		int newHeight = this.pageView.getContentHeight();
		Dimension newPref = new Dimension(getWidth(), newHeight);

		this.scrollPane.getVerticalScrollBar().setUnitIncrement(MainFrame2.scrollIncrement);
		this.pageView.setPreferredSize(newPref);
		this.pageView.revalidate();
	}

	@Override
	public void onSessionStart(EventData event) {

	}

	@Override
	public void onSessionEnd(EventData event) {

	}

	@Override
	public void onFileOpened(EventData event) {

	}

	@Override
	public void onFileClosed(EventData event) {

	}

	@Override
	public void onSaveStarted(EventData event) {

	}

	@Override
	public void onLoaded(EventData event) {

	}

	@Override
	public void onStateChanged(EventData event) {

	}

	@Override
	public void onTimeRefreshed(EventData event) {

		Calendar calendar = this.controller.currentTime();
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int m = calendar.get(Calendar.MINUTE);
		int s = calendar.get(Calendar.SECOND);
		int fullY = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		this.pageView.getViewDate().set(fullY, month, day, h, m, s);

		int newHeight = this.pageView.getContentHeight();
		Dimension newPref = new Dimension(getWidth(), newHeight);

		this.scrollPane.getVerticalScrollBar().setUnitIncrement(MainFrame2.scrollIncrement);
		this.pageView.setPreferredSize(newPref);
		this.pageView.revalidate();
	}

	@Override
	public void onSelectionChanged(EventData event) {

	}

	@Override
	public void onFilterChanged(EventData event) {

	}

	@Override
	public void onRowInserted(EventData event) {

	}

	@Override
	public void onRowRemoved(EventData event) {

	}

	@Override
	public void onRowUpdated(EventData event) {

	}

	@Override
	public void onColumnChanged(EventData event) {

	}

	@Override
	public void onExported(EventData event) {

	}

	@Override
	public void onImported(EventData event) {

	}

	@Override
	public void onClosed(EventData event) {

	}

	@Override
	public void onDirtyChanged(EventData event) {

	}

	@Override
	public void onTitleChanged(EventData event) {

	}

	@Override
	public void onStatusChanged(EventData event) {

	}

	@Override
	public void onSaveFinished(EventData event) {

	}

	@Override
	public void onReset(EventData event) {

	}

	@Override
	public void onExportStarted(BaseEvent event) {

	}

	@Override
	public void onExportFinished(BaseEvent event) {

	}

	@Override
	public void onItemAdded(TrackEvent item) {
	}

	@Override
	public void onItemError(ContextualEvent event) {
	}

	@Override
	public void onItemUpdated(TrackEvent item) {

		ProjectInfo2 selected = (ProjectInfo2) item.getProperties().lookup(STRINGS[12]);
		if (selected == null) {
			return;
		}
		openFile(selected);
	}

	@Override
	public void onItemRemoved(TrackEvent item) {
	}

	public static void dispatchEvent(SceneDocument document) {

		boolean state = Controller.isRefreshing();
		ApplicationState clone = ApplicationState.current();
		if (clone == null) {
			return;
		}

		if (document instanceof ProjectItem) {
			clone.setActiveEvent((ConfigEvent) document);
			if (clone.getActive() == null) {
				return;
			}
			clone.applyItem((ProjectItem) document, clone.getActive(), null);
			if (state) {
				return;
			}
		}

		if (document instanceof ProjectDocument) {
			if (clone.getActive() == null) {
				return;
			}
			clone.applyDocument((ProjectDocument) document, clone.getActive(), null);
		}

	}


}
