/*
 * Implements a modal dialog that shows the workspace annotation structure in a tree table and lets
 * the user pick a node, mark it as a favorite and choose a compact, normal or large row height.
 * The instance must be built in order: the constructor only stores its inputs, init() creates the
 * tree table before any panel that uses it, and showDialog() then blocks until the dialog is
 * disposed. There are two ways out: confirm() keeps the selection and saves the mode, while
 * exportAndClose() writes the favorites as JSON and refreshes the annotation toolbar. UI texts,
 * resource names and layout constraints all come from a string table built in the static
 * initializer.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import app.annotation.RvAnnotationBrowser;
import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;
import components.toolbars.ItemToolBar;
import net.miginfocom.swing.MigLayout;
import renderers.MySurvey_TreeTableAnnotationRenderer;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * Also listens for mouse events on its own tree table, so that each release of the mouse refreshes
 * the detail labels.
 */
public class ScenarioDialog extends JDialog implements MouseListener, KeyHandler {

	/**
	 * Set at the end of the static initializer from an entry of the decoded string table.
	 */
	private static final String logTag;

	private static final long serialVersionUID = 1L;

	private final AppContext project;

	private JLabel titleLabel;
	private JLabel nameLabel;
	private JLabel pathLabel;
	private JButton favoriteButton;
	/**
	 * Bound to the Escape key in init(), so Escape takes the same export-and-close path as the OK
	 * button.
	 */
	ActionListener saveListener = this::onSave;

	private JRadioButton compactRadio;
	private JRadioButton normalRadio;
	private JRadioButton largeRadio;

	private final ResourceLoader context;
	private final AppDirectories settings;
	@NotNull
	private Path currentPath = FileUtil.EMPTY_PATH;
	/**
	 * Read by showDialog() after the modal loop ends; confirm() and updateDetails() set it, and
	 * exportAndClose() clears it.
	 */
	private boolean confirmed = false;

	private RvFilterBox toolBar = null;
	/**
	 * Created by createTablePane(); showDialog() gives it focus, so init() must run first.
	 */
	private JPanel tablePanel = null;// tree table container
	private final ButtonGroup radioGroup = new ButtonGroup();
	private JTextField pathField;
	@Nullable
	private PointRecord selectedItem;

	public ScenarioDialog(@Nullable Window window, @NotNull AppContext project, @NotNull AppDirectories settings,
			@NotNull ResourceLoader context, @Nullable PointRecord selectedItem) {
		// Application-modal, so setVisible(true) in showDialog() does not return until the dialog
		// is disposed.
		super(window, ModalityType.APPLICATION_MODAL);

		this.context = Objects.requireNonNull(context);

		this.project = Objects.requireNonNull(project);

		this.settings = Objects.requireNonNull(settings);

		this.selectedItem = selectedItem;
	}

	/**
	 * Builds the whole UI and returns this so calls can be chained. It must run exactly once
	 * before showDialog(), because the panels and listeners are created here.
	 */
	public ScenarioDialog init() {
		final String[] strings = ScenarioDialog.strings;

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Toolkit.getDefaultToolkit().getImage(ScenarioDialog.class.getResource(strings[21])));
		setTitle(LocalizedMessage.format(strings[58]));
		addWindowListener(new CloseWindowListener(this));

		RvAnnotationStructure repository = project.getWorkspaceViewer();
		// Must come before the panels are built: it creates treeTable, and createToolBar() and
		// createTablePane() both use it.
		RvTreeTableModel model = createTreeModel(repository);

		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane pane = getRootPane();

		pane.registerKeyboardAction(this.saveListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		setBounds(100, 100, 700, 600);

		getContentPane().setLayout(new MigLayout(strings[0], strings[40], strings[46]));
		getContentPane().add(createPathPanel(), strings[43]);

		// Without a selected record, the node is looked up under a fixed id from the string table;
		// otherwise the record's name is used as the id.
		RvAnnotationStructureNode present = this.selectedItem == null ? repository.getNodeById(strings[17])
				: repository.getNodeById(selectedItem.getName());
		RvTreeTableNode rootNode = model.getTreeTableComponentNode(present, null);

		treeTable.selectNode(rootNode);

		getContentPane().add(createContentPanel(), ScenarioDialog.strings[65]);

		// Fills the name, path and favorite labels for the node selected above, and may set
		// confirmed as a side effect.
		updateDetails();
		return this;
	}

	/**
	 * Builds the header row: a read-only field holding the overlay directory path, and a button
	 * that opens that path through Explorer.
	 */
	private JPanel createPathPanel() {
		JPanel header = new JPanel();
		final String[] strings = ScenarioDialog.strings;
		header.setLayout(new MigLayout(strings[0], strings[35], strings[61]));

		this.pathField = new JTextField();
		pathField.setEditable(false);

		header.add(pathField, strings[14]);

		JButton pathButton = new JButton();
		pathButton.setIcon(IconLoader.load(strings[29], strings[55], 24));
		pathButton.setMaximumSize(new Dimension(30, 30));
		pathButton.addActionListener(event -> Explorer.open(
				getPathFromField()));

		pathButton.setToolTipText(LocalizedMessage.format(strings[45]));
		header.add(pathButton, strings[62]);

		return header;
	}

	private JPanel createContentPanel() {

		JPanel pathPanel = new JPanel();
		pathPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));

		final String[] strings = ScenarioDialog.strings;

		pathPanel.setLayout(new MigLayout("", strings[7], strings[60]));
		pathPanel.add(createToolBar(), strings[43]);
		// Assigns tablePanel rather than returning it, so the next line depends on this call
		// coming first.
		createTablePane();
		pathPanel.add(tablePanel, strings[49]);
		pathPanel.add(createStatusPanel(), strings[39]);
		pathPanel.add(createRadioPanel(), strings[27]);

		return pathPanel;

	}

	private JPanel createToolBar() {
		JPanel panel = new JPanel();

		final String[] strings = ScenarioDialog.strings;
		panel.setLayout(new MigLayout(strings[0], strings[47], strings[56]));

		toolBar = new RvFilterBox(AppState.current(), ActionTree.names);
		// The filter box sends its events to the tree table; confirm() and exportAndClose() later
		// call cancelSearch() on it.
		toolBar.addListener(treeTable);

		panel.add(toolBar, strings[67]);
		return panel;
	}

	private void createTablePane() {

		tablePanel = new JPanel();
		final String[] strings = ScenarioDialog.strings;

		tablePanel.setLayout(new MigLayout(strings[4], strings[13], strings[66]));
		JScrollPane scrollPane = new JScrollPane(treeTable);

		treeTable.setHorizontalScrollEnabled(true);

		tablePanel.add(scrollPane, strings[15]);
		// A second mouse listener; createTreeModel() already registered the dialog itself on the
		// same table.
		treeTable.addMouseListener(new ChooseClickListener(this));
	}

	/**
	 * Builds the detail area: the node name with a star-style favorite button, an italic path
	 * label, an icon label and the button row.
	 */
	private JPanel createStatusPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));

		final String[] strings = ScenarioDialog.strings;

		panel.setLayout(new MigLayout(strings[0], strings[40], strings[69]));

		nameLabel = new JLabel("");
		nameLabel.setFont(new Font(strings[41], Font.BOLD, 11));

		favoriteButton = new JButton("");
		favoriteButton.setBorderPainted(false);
		favoriteButton.setContentAreaFilled(false);
		favoriteButton.setFocusPainted(false);
		favoriteButton.setOpaque(false);
		Font font = favoriteButton.getFont();
		font = font.deriveFont(25.0f);

		favoriteButton.setFont(font);
		Color color;

		// Sets the start colour from the current selection: orange when it is a favorite, gray
		// otherwise.
		final boolean selected = getResult().isFavorite();

		color = selected ? Color.ORANGE : Color.GRAY;
		favoriteButton.setForeground(color);
		favoriteButton.addActionListener(event -> {
			// With mode 0 a click toggles the favorite flag. With any other mode an unset flag is
			// set again at once by the code after the if block, so the node always ends up marked
			// as a favorite.
			int id = SettingsDialog3.getMode();

			if (getResult().isFavorite()) {

				favoriteButton.setForeground(Color.GRAY);
				getResult().setFavorite(false);
				favoriteButton.setSelected(false);
				favoriteButton.setToolTipText(LocalizedMessage.format(strings[68]));
				if (id == 0) {
					return;
				}
			}
			favoriteButton.setForeground(Color.ORANGE);
			getResult().setFavorite(true);
			favoriteButton.setSelected(true);
			favoriteButton.setToolTipText(LocalizedMessage.format(strings[6]));
		});

		// Wraps the name label and the favorite button together so they sit side by side in one
		// cell.
		JPanel favoriteToggle = new JPanel(new MigLayout(strings[25], strings[54], strings[5]));

		favoriteToggle.add(nameLabel, strings[42]);
		favoriteToggle.add(favoriteButton);

		panel.add(favoriteToggle, strings[26]);

		pathLabel = new JLabel("");
		pathLabel.setFont(new Font(strings[24], Font.ITALIC, 10));

		panel.add(pathLabel, strings[9]);

		titleLabel = new JLabel(LocalizedMessage.format(strings[38]));
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

		panel.add(titleLabel, strings[20]);

		panel.add(createButtonPanel(), strings[50]);

		return panel;
	}

	/**
	 * The OK button's label and icon depend on hasSelection(). Only when a record was passed does
	 * a select button exist, and it becomes the root pane's default button, so Enter runs
	 * confirm().
	 */
	private JPanel createButtonPanel() {
		JPanel panel = new JPanel();
		final String[] strings = ScenarioDialog.strings;
		panel.setLayout(new MigLayout(strings[53], strings[71], strings[1]));

		JButton okButton = new JButton(
				LocalizedMessage.format(hasSelection() ? strings[63] : strings[18]));

		if (hasSelection()) {
			okButton.setIcon(IconLoader.load(strings[23], strings[72], 16));
		}
		panel.add(okButton, strings[10]);

		// OK does not confirm: exportAndClose() clears confirmed, so showDialog() returns null
		// after this path.
		okButton.addActionListener(event -> exportAndClose());
		okButton.setActionCommand(strings[75]);

		if (hasSelection()) {
			JButton selectButton = new JButton(LocalizedMessage.format(strings[8]));

			selectButton.setIcon(IconLoader.load(ScenarioDialog.strings[29], strings[31], 16));
			panel.add(selectButton, strings[79]);

			selectButton.addActionListener(event -> confirm());
			selectButton.setActionCommand(strings[73]);
			JRootPane rootPane = getRootPane();

			rootPane.setDefaultButton(selectButton);
		}

		return panel;
	}

	/**
	 * Three buttons in one ButtonGroup, so only one can be selected; each calls updateRowHeight()
	 * when clicked. Compact starts selected until loadSelectedMode() applies the stored setting.
	 */
	private JPanel createRadioPanel() {
		JPanel panel = new JPanel();

		final String[] strings = ScenarioDialog.strings;
		panel.setLayout(new MigLayout(strings[51], strings[44], strings[70]));
		JLabel presentLabel = new JLabel(SwingMessages.lookupOrDefault(strings[16]));

		panel.add(presentLabel, strings[59]);

		compactRadio = new JRadioButton(SwingMessages.lookupOrDefault(strings[74]));
		compactRadio.addActionListener(e -> updateRowHeight());

		compactRadio.setSelected(true);

		radioGroup.add(compactRadio);

		panel.add(compactRadio, strings[19]);

		normalRadio = new JRadioButton(SwingMessages.lookupOrDefault(strings[28]));
		normalRadio.addActionListener(event -> updateRowHeight());
		radioGroup.add(normalRadio);

		panel.add(normalRadio, strings[11]);

		largeRadio = new JRadioButton(SwingMessages.lookupOrDefault(strings[78]));
		largeRadio.addActionListener(event -> updateRowHeight());
		radioGroup.add(largeRadio);

		panel.add(largeRadio, strings[33]);

		return panel;
	}

	final boolean hasSelection() {
		// True exactly when the constructor received a non-null record.
		return selectedItem == null ? false : true;
	}

	/**
	 * Returns the selected node only if confirmed is true when the modal loop ends, and null
	 * otherwise. Any exception during setup is logged and the method still returns based on
	 * confirmed.
	 */
	public final RvAnnotationStructureNode showDialog() {

		try {
			// Reset before showing, so a value left over from an earlier showing cannot leak into
			// this result.
			confirmed = false;

			refresh();
			this.setLocationRelativeTo(getParent());

			// Paired with the unregister call in dispose().
			ApplicationState.getInstance().register(this);

			tablePanel.requestFocus();
			// Blocks here until dispose() is called from confirm(), exportAndClose() or the window
			// close.
			setVisible(true);

		} catch (Exception e) {
			String[] strings = ScenarioDialog.strings;
			Logger2.LOG.error(strings[3], e.getMessage());
		}

		return confirmed ? getResult() : null;

	}

	public boolean isConfirmed() {

		return this.confirmed;
	}

	public RvAnnotationStructureNode getResult() {

		// Whatever node the tree table has selected now; this may be null, and callers such as the
		// favorite listener call it again on each use.
		return treeTable.getSelectedAnnotation();
	}

	/**
	 * The project turns the path into display text; a null result leaves the field unchanged.
	 */
	public void selectPath(Path groupPath) {

		setPathText(project.toDisplayPath(groupPath));
	}

	@NotNull
	protected Path getPathFromField() {

		// Paths.get throws InvalidPathException if the field text is not a valid path on this
		// platform.
		return Paths.get(pathField.getText());
	}

	/**
	 * Returns false and does nothing when text is null, so the field keeps its previous text.
	 */
	private boolean setPathText(@Nullable String text) {
		if (text == null) {
			return false;
		}

		pathField.setText(text);
		return true;
	}

	/**
	 * Returns true without work when the field already holds currentPath, and false when the path
	 * does not exist on disk.
	 */
	public boolean loadPathFromField() {
		Path groupPath = getPathFromField();

		if (groupPath.equals(currentPath)) {
			return true;
		}

		File file = groupPath.toFile();
		if (file.exists()) {
			return loadPath(file.toPath());
		}

		return false;
	}

	/**
	 * Shows the wait cursor only around selectPath(); it always returns true.
	 */
	public boolean loadPath(Path groupPath) {

		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		selectPath(groupPath);

		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		return true;
	}

	/**
	 * Called from showDialog() before the dialog is shown; a failure is logged and the dialog
	 * opens with the current radio state.
	 */
	private void refresh() {
		try {
			loadSelectedMode();
			updateRowHeight();
		} catch (Exception exception) {
			String[] strings = ScenarioDialog.strings;
			Logger2.LOG.error(strings[30], exception.getMessage());
		}
	}

	/**
	 * Only in mode 0 does the result follow the radio buttons. For any other mode the default
	 * entry, strings[12], is returned whichever radio is selected.
	 */
	private String getSelectedMode() {
		final int id = SettingsDialog3.getMode();
		{

			String text = strings[12];
			String selection = compactRadio.isSelected() ? strings[57]
					: largeRadio.isSelected() ? strings[36] : strings[12];

			if (id == 0) {
				text = selection;
			}

			return text;

		}

	}

	/**
	 * Stores the result of getSelectedMode() in the settings.
	 */
	private void saveMode() {
		String mode = getSelectedMode();

		settings.setViewMode(mode);
	}

	/**
	 * The row height is the base size plus half of it: compact 16 gives 24, normal 20 gives 30,
	 * and large 26 gives 39 (integer division).
	 */
	private void updateRowHeight() {

		int newLength = 20;
		int id = SettingsDialog3.getMode();

		if (compactRadio.isSelected()) {
			newLength = 16;
			if (id == 0) {
				// Returns early in mode 0. Otherwise the code falls through, and because the group
				// allows only one selection, large is not selected and the height is still 24.
				treeTable.setRowHeight(newLength + newLength / 2);
				return;
			}
		}

		if (largeRadio.isSelected()) {
			newLength = 26;
		}
		treeTable.setRowHeight(newLength + newLength / 2);
	}

	private void loadSelectedMode() {
		// Also puts the overlay directory of the current project into the path field before the
		// radios are set.
		ProjectInfo2 info = OpenProjects.getInstance().getProjectInfo();

		setPathText(settings.getOverlayDirectory(info).toString());

		int id = SettingsDialog3.getMode();
		String selection = settings.getViewMode();

		// In mode 0 the stored value picks compact, large or, failing both, normal. For any other
		// mode the code always falls through to normal at the end, even after selecting another
		// radio.
		if (selection.equals(strings[32])) {
			compactRadio.setSelected(true);
			if (id == 0) {
				return;
			}
		}
		if (selection.equals(strings[34])) {
			largeRadio.setSelected(true);
			if (id == 0) {
				return;
			}
		}
		normalRadio.setSelected(true);
	}

	@Override
	public void dispose() {
		ApplicationState.getInstance().unregister(this);
		super.dispose();
	}

	@Override
	public boolean handleKey(KeyEvent event) {

		return true;
	}

	/**
	 * Marks the dialog confirmed, saves the row-height mode and applies the settings for the
	 * current project before closing.
	 */
	final void confirm() {
		this.confirmed = true;

		String mode = getSelectedMode();
		settings.setViewMode(mode);

		ProjectInfo2 info = OpenProjects.getInstance().getProjectInfo();
		settings.applySettings(info);

		// Disposing ends the modal loop in showDialog(); the filter search is cancelled and the
		// labels refreshed afterwards.
		dispose();
		toolBar.cancelSearch();
		// If updateDetails() throws internally, it sets confirmed back to false, and showDialog()
		// then returns null.
		updateDetails();

	}

	/**
	 * Stays null until createTreeModel() runs in init(); most methods dereference it without
	 * checking.
	 */
	protected @Nullable RvAnnotationBrowser treeTable = null;

	/**
	 * Builds a one-column model from the repository and a renderer with one extension entry, width
	 * 500 and size 23. The first call also creates and sets up the tree table.
	 */
	private RvTreeTableModel createTreeModel(RvAnnotationStructure repository) {

		final String[] strings = ScenarioDialog.strings;
		String[] fields = new String[] { strings[48] };
		String[] headers = new String[] { strings[77] };

		RvTreeTableUserObjectStructure root = repository.toTreeTableUserObjectStructure();

		RvTreeTableModel model = new RvTreeTableModel(root, Arrays.asList(fields), Arrays.asList(headers));
		model.addTreeModelListener(new TreeModelWatcher());

		final int size = 23;

		MySurvey_TreeTableAnnotationRenderer renderer;
		List<String> extensions = new ArrayList<>();

		int id = SettingsDialog3.getSystemFlag();

		extensions.add(strings[64]);

		renderer = new MySurvey_TreeTableAnnotationRenderer(extensions, strings[37],
				500, size);

		if (treeTable == null) {
			treeTable = new RvAnnotationBrowser(model, renderer, size);

			treeTable.setSortable(true);
			treeTable.getColumnModel().getColumn(0).setPreferredWidth(200);
			treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			// The table listens to the repository so it can follow changes to the structure.
			repository.addListener(treeTable);

			RvConfigurationManager currentNode = AppState.current().configurationManager();

			treeTable.initWithStandardIcons(currentNode);

			treeTable.addMouseListener(this);

			// When the system flag is non-zero, the new table keeps the model it was built with.
			// Otherwise the model, renderer and column width are set again below.
			if (id != 0) {
				return model;
			}
		}
		treeTable.setTreeTableModel(model);
		treeTable.setTreeCellRenderer(renderer);
		treeTable.getColumnModel().getColumn(0).setPreferredWidth(200);

		return model;
	}

	/** Writes json object. */
	@SuppressWarnings("resource")
	private boolean writeJson(Map<String, Object> params, File exportFile) {

		// Writes the favorites through a JsonWriter configured with params, then reloads them and
		// updates the store's button features and the annotation split button's popup. Any
		// exception prints a stack trace and returns false.
		try {
			int id = SettingsDialog3.getMode();

			// Try-with-resources closes the writer and then the file stream, even when an
			// exception is thrown.
			try (OutputStream os = new FileOutputStream(exportFile);
					JsonWriter jsonWriter = Json.createWriterFactory(params).createWriter(os);) {
				RvAnnotationStructure repository = ApplicationState.getInstance().getWorkspaceViewer();
				repository.buildJsonAnnotationFavoritesObject(jsonWriter);
				List itemEvents = repository.loadFavoriteJson();

				project.getController().getModel().getStore().updateButtonFeatures(itemEvents);

				ItemToolBar.getAnnotationSplitButton().mapEntries(ItemToolBar.getAnnotationButtonFeatures());
				ItemToolBar.getAnnotationSplitButton().createPopupFromButtons(ItemToolBar.getAnnotationButtonFeatures());

				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

	}

	/**
	 * Saves the row-height mode, writes the favorites file into the export directory and applies
	 * the settings. It clears confirmed, so showDialog() returns null.
	 */
	final void exportAndClose() {
		this.confirmed = false;

		saveMode();

		ProjectInfo2 info = OpenProjects.getInstance().getProjectInfo();

		Path exportDir = AppPaths.getInstance().getExportDirectory();
		Path exportFile = exportDir.resolve(strings[52]);

		final int preferredSize = 1;
		// Holds the single writer option set on the next line.
		Map<String, Object> configurationOptions = new HashMap<>(preferredSize);

		configurationOptions.put(strings[2], true);
		writeJson(configurationOptions, exportFile.toFile());
		settings.applySettings(info);
		toolBar.cancelSearch();
		dispose();

	}

	/**
	 * Refreshes the detail labels from the current tree selection. When nothing is selected, the
	 * name, path and title labels are hidden.
	 */
	private void updateDetails() {
		try {
			ProjectInfo2 info = OpenProjects.getInstance().getProjectInfo();

			Path path = settings.getOverlayDirectory(info);
			// Fills currentPath from the overlay directory only while it is still empty, so later
			// calls keep the first value.
			if (CollectionUtil.isEmpty(currentPath)) {
				currentPath = path;
			}

			final @Nullable RvAnnotationStructureNode currentSelection = getResult();

			final boolean hasSelection = currentSelection != null;

			nameLabel.setVisible(hasSelection);
			pathLabel.setVisible(hasSelection);
			titleLabel.setVisible(hasSelection);

			if (hasSelection) {
				final String[] strings = ScenarioDialog.strings;
				String pathText = currentSelection.path().toString();
				// Keeps what StringUtil.lastSegment returns for the star character, trimmed; the
				// same treatment is applied to the name below.
				pathText = StringUtil.lastSegment(pathText, '\u2605').trim();

				// The tooltip resolves the shortened path text against the overlay directory.
				String pathTooltip = path.resolve(pathText).toString();

				String titleText = currentSelection.name();
				titleText = StringUtil.lastSegment(titleText, '\u2605').trim();
				nameLabel.setText(titleText);

				pathLabel.setText(pathText);
				pathLabel.setToolTipText(pathTooltip);

				titleLabel.setText("");
				titleLabel.setIcon(currentSelection.icon());
				titleLabel.setToolTipText(pathTooltip);

				favoriteButton.setForeground(getResult().isFavorite() ? Color.ORANGE : Color.GRAY);
				favoriteButton.setToolTipText(
						getResult().isFavorite() ? LocalizedMessage.format(strings[76])
								: LocalizedMessage.format(strings[22]));
				// The selected state is set opposite to the favorite flag, unlike the click
				// listener, which sets it equal to the flag.
				favoriteButton.setSelected(!getResult().isFavorite());
				// Any selected node counts as confirmed, so closing the window after a selection
				// still makes showDialog() return it.
				confirmed = true;

			}

		} catch (Exception ex) {
			String text = Logger2.describe(ex);
			Logger2.LOG.debug(text);
			// Any failure while building the labels withdraws the confirmation.
			confirmed = false;
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {

		updateDetails();
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		// NA

	}

	@Override
	public void mousePressed(MouseEvent event) {
		// NA
	}

	@Override
	public void mouseEntered(MouseEvent event) {
		// NA

	}

	@Override
	public void mouseExited(MouseEvent event) {
		// NA
	}

	/**
	 * Target of saveListener; it takes the same path as the OK button.
	 */
	private void onSave(ActionEvent event) {
		exportAndClose();
	}

	private static final String[] strings;
	// Decodes the dialog's string table from two length-prefixed blocks.
	static {
		// Holds all 80 entries that the dialog reads by index.
		String[] decoded = new String[80];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// Initial length of the first chunk; the second block starts with 27, and key 45 becomes
		// 77.
		int chunkLength = 5;
		int offset = -1;
		int key = 45;
		boolean secondBlock = false;
		while (true) {
			offset++;
			// offset is pre-incremented, so starting from -1 the first chunk is characters 0 to 4.
			// After it, offset is 5 and the character there gives the next chunk's length; that
			// chunk is then read from offset 6.
			String chunk = data.substring(offset, offset + chunkLength);
			char[] chars = chunk.toCharArray();
			int pos = 0;
			do {
				int mask;
				// The mask cycles through seven values by position within the chunk; for example,
				// character 8 uses position 8 % 7 = 1, so mask 54.
				switch (pos % 7) {
				case 0:
					mask = 74;
					break;
				case 1:
					mask = 54;
					break;
				case 2:
					mask = 83;
					break;
				case 3:
					mask = 85;
					break;
				case 4:
					mask = 102;
					break;
				case 5:
					mask = 15;
					break;
				default:
					mask = 102;
					break;
				}
				// Each character is XORed with the block key combined with the position mask.
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			// Interning lets equal entries share one String instance.
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < dataLength) {
				chunkLength = data.charAt(offset);
				continue;
			}
			// The second block ends the loop; after the first block, the state is reset for the
			// second one.
			if (secondBlock) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = 27;
			offset = -1;
			key = 77;
			secondBlock = true;
		}
		// logTag can only be assigned after the table exists, so it is set last.
		strings = decoded;
		logTag = strings[29];
	}
}
