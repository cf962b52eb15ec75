/*
 * Builds and runs a modal dialog that lists the application's source table and lets the user
 * narrow it with new-only and outdated options, a hidden-items option and an include or exclude
 * text filter. Each control change goes through refresh, which reads every control, hands the
 * result to the table model's applyFilters and then rewrites the status line from the model's
 * per-status counts. The updating flag stops refresh from running again while it or checkCacheFile
 * is already running. The dialog writes its cache path and active flag into the shared static
 * SourceTable.exportOptions, and closing it through ESC or saveAndClose exports a report before
 * disposing.
 */
package unnamed;

import rv3D.NotNull;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

public class Refreshable extends JDialog implements DataHolderListener, KeyHandler {
	/**
	 * The application context
	 */
	@NotNull
	public final AppContext context;
	private final static long serialVersionUID = 2627537664082565699L;
	/**
	 * True while refresh or checkCacheFile is running; refresh returns at once while it is set, so
	 * a listener fired during an update cannot start a second pass.
	 */
	boolean updating = false;
	private JPanel filePanel;
	private JPanel optionsPanel;
	private JPanel summaryPanel;
	private JTextField pathField;
	private JLabel iconLabel;
	private JCheckBox newOnlyCheckBox;
	private JCheckBox outdatedCheckBox;
	private JCheckBox filterCheckBox;
	private JLabel statusLabel;
	private JTextField filterTextField;
	private JRadioButton includeRadio;
	private JRadioButton excludeRadio;
	private JToggleButton collapseToggle;
	private JCheckBox includeHiddenCheckBox;
	private static final String[] strings;

	static {
		// Decode the packed string table (two packed parts, each split into length-prefixed pieces)
		String[] values = new String[67];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\u0010';
		int offset = -1;
		int key = 45;
		boolean secondPart = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
					case 0:
						mask = 119;
						break;
					case 1:
						mask = 10;
						break;
					case 2:
						mask = 87;
						break;
					case 3:
						mask = 87;
						break;
					case 4:
						mask = 101;
						break;
					case 5:
						mask = 38;
						break;
					default:
						mask = 57;
						break;
				}
				// Each char is XORed with the current part's key combined with a mask that repeats
				// every seven positions.
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
			} while (++pos < chars.length);
			values[count++] = new String(chars).intern();
			// The char just after a piece holds the length of the next piece; once the offset
			// passes the end, the second part is read a single time and then the loop stops.
			if ((offset += partLength) < packedLength) {
				partLength = packed.charAt(offset);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			packed = "";
			packedLength = packed.length();
			partLength = '\f';
			offset = -1;
			key = 56;
		}
		strings = values;
	}

	/**
	 * Create the dialog.
	 * @param appContext App context
	 */
	public Refreshable(@NotNull AppContext appContext) {
		// Passing true makes the dialog modal over the application frame; the title comes from the
		// localized string table.
		super(appContext.getFrame(), LocalizedMessage.format(strings[63]), true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		this.context = Objects.requireNonNull(appContext);
		// The key handler registered here is removed again in dispose, so each dialog must be
		// disposed to avoid leaving a stale handler on the context.
		this.context.addKeyHandler(this);
		this.addWindowListener(new IgnoreCloseListener(this));
		this.addComponentListener(new ComponentResizeListener(this));
		// Any exception while building the controls is logged rather than thrown, so the dialog is
		// still created and positioned, possibly with some controls missing.
		try {
			this.addWindowListener(new CloseHandleListener(this));

			// Enable closing by pressing ESC
			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			// ESC goes through saveAndClose, so closing this way always exports the report first.
			this.rootPane.registerKeyboardAction(e -> this.saveAndClose(), stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			this.setSize(883, 486);
			var panel = new JPanel();

			var radioButtonGroup = new ButtonGroup();
			this.getContentPane().setLayout(new MigLayout(strings[13], strings[32], strings[11]));
			panel.setBorder(new EmptyBorder(5, 5, 5, 5));
			this.getContentPane().add(panel, strings[55]);
			panel.setLayout(new MigLayout(strings[4], strings[11], strings[31]));
			this.filePanel = new JPanel();
			panel.add(this.filePanel, strings[35]);
			this.filePanel.setLayout(new MigLayout("", strings[18], strings[47]));
			this.iconLabel = new JLabel("");
			this.iconLabel.setIcon(IconLoader.load(strings[3], strings[16], 12));
			this.filePanel.add(this.iconLabel, strings[44]);
			this.pathField = new JTextField();
			this.pathField.setEnabled(false);
			this.pathField.setEditable(false);

			this.filePanel.add(this.pathField, strings[50]);
			var filesButton = new JButton("");
			// Opens the preferences dialog with its tab at index 1 selected.
			filesButton.addActionListener(e -> new PreferencesDialog(context.getFrame(), context.getContext()).selectTab(1).showAndFocus());

			filesButton.setIcon(IconLoader.load(strings[0], strings[27], 12));
			this.filePanel.add(filesButton, strings[51]);
			this.optionsPanel = new JPanel();
			panel.add(this.optionsPanel, strings[62]);
			this.optionsPanel.setLayout(new MigLayout(strings[4], strings[37], strings[12]));

			var advancedPanel = new JPanel();
			advancedPanel.setLayout(new MigLayout(strings[7], strings[36], strings[26]));
			advancedPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			this.optionsPanel.add(advancedPanel, strings[6]);
			this.includeHiddenCheckBox = new JCheckBox(LocalizedMessage.format(strings[28]), true);
			advancedPanel.add(this.includeHiddenCheckBox, strings[10]);
			this.includeHiddenCheckBox.addActionListener(e -> refresh());
			var button = new JButton(LocalizedMessage.format(strings[19]));
			button.addActionListener(e -> {
				var dialog = new FolderSelectDialog();
				dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
				dialog.setLocationRelativeTo(this);
				// After the folder dialog closes, the table is refreshed only when hidden items
				// are included, since otherwise the folder choice does not change what is shown.
				dialog.addCloseListener(() -> {
					if (includeHiddenCheckBox.isSelected())
						this.refresh();
				});
				dialog.setVisible(true);
			});
			advancedPanel.add(button, strings[54]);
			this.filterCheckBox = new JCheckBox(LocalizedMessage.format(strings[33]));
			this.filterCheckBox.setToolTipText(LocalizedMessage.format(strings[8]));
			advancedPanel.add(this.filterCheckBox, strings[14]);
			// The text field and both radio buttons are enabled only while the filter box is
			// checked, and the filter is reapplied at once.
			this.filterCheckBox.addActionListener(e -> {
				this.filterTextField.setEnabled(this.filterCheckBox.isSelected());
				this.includeRadio.setEnabled(this.filterCheckBox.isSelected());
				this.excludeRadio.setEnabled(this.filterCheckBox.isSelected());
				this.refresh();
			});
			this.filterTextField = new JTextField();
			this.filterTextField.setHorizontalAlignment(SwingConstants.LEFT);
			this.filterTextField.setEnabled(false);
			this.filterTextField.getDocument().addDocumentListener(new PresenterRefresher(this));
			this.includeRadio = new JRadioButton(LocalizedMessage.format(strings[43]));
			this.includeRadio.setToolTipText(LocalizedMessage.format(strings[20]));
			this.includeRadio.setSelected(true);
			this.includeRadio.addActionListener(e -> refresh());
			// Adding both radios to the same group keeps exactly one selected; include starts
			// selected.
			radioButtonGroup.add(this.includeRadio);
			advancedPanel.add(this.includeRadio, strings[21]);
			this.excludeRadio = new JRadioButton(LocalizedMessage.format(strings[61]));
			this.excludeRadio.setToolTipText(LocalizedMessage.format(strings[25]));
			this.excludeRadio.addActionListener(e -> refresh());
			radioButtonGroup.add(this.excludeRadio);
			advancedPanel.add(this.excludeRadio, strings[45]);
			advancedPanel.add(this.filterTextField, strings[38]);
			this.statusLabel = new JLabel(LocalizedMessage.format(strings[24]));

			this.newOnlyCheckBox = new JCheckBox(LocalizedMessage.format(strings[22]));
			this.newOnlyCheckBox.setToolTipText(LocalizedMessage.format(strings[57]));
			this.optionsPanel.add(this.newOnlyCheckBox, strings[15]);
			// Calling setSelected from code does not fire ActionEvents, so this listener and the
			// one below do not run refresh during construction.
			this.newOnlyCheckBox.addActionListener(e -> this.refresh());
			this.newOnlyCheckBox.setSelected(false);
			this.outdatedCheckBox = new JCheckBox(LocalizedMessage.format(strings[1]));
			this.outdatedCheckBox.setToolTipText(LocalizedMessage.format(strings[39]));
			this.optionsPanel.add(this.outdatedCheckBox, strings[59]);
			this.outdatedCheckBox.addActionListener(e -> this.refresh());
			this.outdatedCheckBox.setSelected(true);

			var listPanel = new JPanel();
			listPanel.setBounds(0, 115, 584, 326);
			panel.add(listPanel, strings[9]);
			listPanel.setLayout(new MigLayout(strings[4], strings[11], strings[17]));

			var statusPanel = new JPanel();
			statusPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			listPanel.add(statusPanel, strings[46]);
			statusPanel.setLayout(new MigLayout(strings[4], strings[23], strings[11]));

			var autoloadButton = new JButton("");
			autoloadButton.setIcon(IconLoader.load(strings[0], strings[64], 16));
			// Reloads the table with autoload false through setAutoLoad.
			autoloadButton.addActionListener(event -> setAutoLoad(false));
			autoloadButton.setToolTipText(strings[52]);
			statusPanel.add(autoloadButton, strings[49]);
			statusPanel.add(this.statusLabel, strings[30]);

			var pane = new JScrollPane();
			listPanel.add(pane, strings[49]);
			var model = getModel();
			var table = model.table;
			pane.setViewportView(table);

			model.hideColumn(SourceTableColumn.idColumn.getColumnIndex());
			model.hideColumn(SourceTableColumn.chargeColumn.getColumnIndex());
			model.hideColumn(SourceTableColumn.projectNameColumn.getColumnIndex());
			model.hideColumn(SourceTableColumn.projectIdColumn.getColumnIndex());
			model.hideColumn(SourceTableColumn.originUserColumn.getColumnIndex());
			model.hideColumn(SourceTableColumn.importedIdColumn.getColumnIndex());
			model.hideColumn(SourceTableColumn.filteredColumn.getColumnIndex());
			model.hideColumn(SourceTableColumn.ignoredColumn.getColumnIndex());
			// The selection column is capped at 25 pixels; the other widths are only preferred and
			// can change when the table is resized.
			table.getColumnModel().getColumn(SourceTableColumn.selectionColumn.getColumnIndex()).setMaxWidth(25);
			table.getColumnModel().getColumn(SourceTableColumn.stateColumn.getColumnIndex()).setPreferredWidth(90);
			table.getColumnModel().getColumn(SourceTableColumn.fileNameColumn.getColumnIndex()).setPreferredWidth(130);
			table.getColumnModel().getColumn(SourceTableColumn.nameColumn.getColumnIndex()).setPreferredWidth(130);
			table.getColumnModel().getColumn(SourceTableColumn.originColumn.getColumnIndex()).setPreferredWidth(100);
			table.getColumnModel().getColumn(SourceTableColumn.dateColumn.getColumnIndex()).setPreferredWidth(120);

			// With a row sorter, view row order can differ from model order, so code reading rows
			// must convert indexes.
			table.setAutoCreateRowSorter(true);
			var togglePanel = new JPanel();
			listPanel.add(togglePanel, strings[29]);
			togglePanel.setLayout(new MigLayout(strings[4], strings[42], strings[11]));

			collapseToggle = new JToggleButton("");
			collapseToggle.setIcon(IconLoader.load(strings[0], strings[65], 16));
			collapseToggle.setSelectedIcon(IconLoader.load(strings[0], strings[48], 16));
			collapseToggle.setFocusPainted(false);
			collapseToggle.addActionListener(e -> toggleCollapsed());
			togglePanel.add(collapseToggle, strings[49]);
			// The filter listener only runs on user clicks, so the enabled state of the filter
			// controls is synced here by hand before the first refresh.
			this.filterTextField.setEnabled(this.filterCheckBox.isSelected());
			this.includeRadio.setEnabled(this.filterCheckBox.isSelected());
			this.excludeRadio.setEnabled(this.filterCheckBox.isSelected());
			// Order matters: checkCacheFile sets the export path and active flag that updateStatus
			// passes to countByStatus, and refresh then applies the first filters.
			this.checkCacheFile();
			this.updateStatus();
			this.refresh();
		} catch (Exception ex) {
			Log.JvmInterop.error(Log.formatException(ex));
		}
		// Outside the try, so the dialog is centered on the frame even if building the controls
		// failed.
		this.setLocationRelativeTo(appContext.getFrame());
	}

	/**
	 * Get the current settings
	 * @return The settings
	 */
	public AppDirectories getConfig() {
		return this.context.getContext().getDirectories();
	}

	/**
	 * Get the source table
	 * @return The model containing the result table
	 */
	public final SourceTable getModel() {
		return this.context.getSourceTable();
	}


	@Override
	public void doLayout() {
		// The table is revalidated before the dialog's own layout so its size fits the new dialog
		// bounds.
		this.getModel().table.revalidate();
		super.doLayout();
	}

	private void toggleCollapsed() {
		var filePanel = this.filePanel;
		var optionsPanel = this.optionsPanel;
		var summaryPanel = this.summaryPanel;
		// The height removed when collapsing is the same sum that is added back when expanding, so
		// two toggles restore the height as long as the panels keep their sizes; summaryPanel is
		// only touched when it is not null.
		if (this.collapseToggle.isSelected()) {
			filePanel.setVisible(false);
			optionsPanel.setVisible(false);
			if (summaryPanel != null)
				summaryPanel.setVisible(false);
			this.setSize(this.getWidth(), this.getHeight() - (filePanel.getHeight() + optionsPanel.getHeight() + optionsPanel.getHeight()));
		} else {
			filePanel.setVisible(true);
			optionsPanel.setVisible(true);
			if (summaryPanel != null)
				summaryPanel.setVisible(true);
			this.setSize(this.getWidth(), this.getHeight() + (filePanel.getHeight() + optionsPanel.getHeight() + optionsPanel.getHeight()));
		}
	}

	/**
	 * Reapply the filters and update the status.
	 */
	final void refresh() {
		if (this.updating) {
			return;
		}
		this.updating = true;
		var filter = "";
		// The configured filter pattern is used unless both new-only and outdated are checked, in
		// which case an empty pattern is passed.
		if (!(this.newOnlyCheckBox.isSelected() && this.outdatedCheckBox.isSelected())) {
			filter = getConfig().getFilterPattern();
		}
		// These two lines keep at least one of the two boxes checked: with new-only off and
		// outdated on (the start state), outdated is disabled; with new-only on and outdated off,
		// new-only is disabled; with both on, both stay enabled.
		this.outdatedCheckBox.setEnabled(this.newOnlyCheckBox.isSelected() || !this.outdatedCheckBox.isSelected());
		this.newOnlyCheckBox.setEnabled(!this.newOnlyCheckBox.isSelected() || this.outdatedCheckBox.isSelected());
		var model = this.getModel();
		var text = "";
		// With a non-empty filter text, the third argument is the include radio; otherwise the
		// text stays empty and the outdated box is passed in that place.
		if (this.filterCheckBox.isSelected() && !this.filterTextField.getText().isEmpty()) {
			text = this.filterTextField.getText();
			model.applyFilters(filter, text, this.includeRadio.isSelected(), this.includeHiddenCheckBox.isSelected());
		} else {
			model.applyFilters(filter, text, this.outdatedCheckBox.isSelected(), this.includeHiddenCheckBox.isSelected());
		}
		model.updateVisibility();
		this.updateStatus();
		// Cleared only after the status update, so listeners fired by the calls above cannot
		// re-enter.
		this.updating = false;
	}

	private void updateStatus() {
		// The returned array is indexed by ItemStatus index; l, each and d hold the NEW, OUTDATED
		// and DELETED counts.
		var count = this.getModel().countByStatus(SourceTable.exportOptions.active);
		var l = count[ItemStatus.NEW.getIndex()];
		var each = count[ItemStatus.OUTDATED.getIndex()];
		var d = count[ItemStatus.DELETED.getIndex()];
		var newString = "";
		var elementString = "";
		var deletedString = "";
		// When no item is new, outdated or deleted, a fixed message is shown and no parts are
		// built.
		if (l + each + d == 0) {
			this.statusLabel.setText(LocalizedMessage.format(strings[58]));
			return;
		}
		if (l > 0) {
			// Each positive count gets a plural suffix above one and a singular one at exactly
			// one; for example, 2 new and 1 outdated give a plural new part followed by a singular
			// outdated part.
			newString = l > 1 ? l + SwingMessages.lookupOrDefault(strings[56]) : l + SwingMessages.lookupOrDefault(strings[2]);
		}
		if (each > 0) {
			elementString = each > 1 ? each + SwingMessages.lookupOrDefault(strings[34]) : each + SwingMessages.lookupOrDefault(strings[53]);
		}
		if (d > 0) {
			deletedString = d > 1 ? d + SwingMessages.lookupOrDefault(strings[60]) : d + SwingMessages.lookupOrDefault(strings[66]);
		}
		var text = newString + elementString + deletedString;
		// At least one count is positive here, so at least one part has been appended before the
		// last two characters of the joined text are cut off.
		var t = text.substring(0, text.length() - 2);
		this.statusLabel.setText(t);
	}

	/**
	 * Reload the items of the source table.
	 * @param autoload Passed on to the reload
	 */
	private void setAutoLoad(boolean autoload) {
		this.getModel().reload(autoload);
	}

	/**
	 * Check for a cache file.
	 */
	final void checkCacheFile() {
		// Blocks refresh while the cache path is checked; the flag is cleared on both return
		// paths.
		this.updating = true;
		var file = getConfig().getCachePath().toFile();
		if (file.exists()) {
			this.applyPath();
			this.updating = false;
			return;
		}
		// With no cache file, only a warning with the path is logged and the export options are
		// left as they were.
		Log.JvmInterop.warn(strings[41] + getConfig().getCachePath());
		this.updating = false;
	}

	/**
	 * Apply the configured cache path to the export options.
	 */
	private void applyPath() {
		var path = getConfig().getCachePath();
		// exportOptions is static, so the path and flags set here are seen by every user of
		// SourceTable, not only this dialog.
		SourceTable.exportOptions.path = path;
		this.pathField.setText(path.toString());
		this.pathField.setToolTipText(path.toString());
		Log.JvmInterop.info(strings[5] + getConfig().getCachePath());
		SourceTable.exportOptions.active = true;
		// includeAll is taken from the new-only box only at this point; refresh does not update it
		// later.
		SourceTable.exportOptions.includeAll = !this.newOnlyCheckBox.isSelected();
	}

	/**
	 * Write the report file and close the dialog.
	 */
	public void saveAndClose() {
		// The report is exported before dispose, so the export runs while the dialog and its key
		// handler are still in place.
		this.getModel().exportReport();
		this.dispose();
	}

	/**
	 * Download all items in the background.
	 *
	 * @return The running task as a future
	 */
	public CompletableFuture<Boolean> clearCacheAsync() {
		// Logs a message at error level, then returns the future from downloadAll without waiting
		// for it.
		Log.JvmInterop.error(strings[40]);
		return this.context.getSourceTable().downloadAll();
	}

	/**
	 * Dispose the dialog.
	 */
	@Override
	public void dispose() {
		this.context.removeKeyHandler(this);
		super.dispose();
	}

	@Override
	public void handle(DataHolder holder) {
		// The filters and status are reapplied first, then the model itself is refreshed.
		this.refresh();
		this.getModel().refreshModel();
	}

	/**
	 * Export the given items.
	 * @param items List of items to export
	 */
	@Deprecated
	public void importItems(List<ProjectDocument> items) {
		// Each item is exported in list order with one exportFile call, passing this dialog, the
		// settings and the context.
		for (var item : items) {
			ExportTasks.exportFile(this, item, getConfig(), this.context);
		}
	}

	@Override
	public boolean handleKey(KeyEvent event) {
		// Every key event is reported as handled, whatever key it is.
		return true;
	}

	public static void show(@NotNull AppContext appContext) {
		// Each call creates a new dialog; since it is modal, setVisible blocks the caller until
		// the dialog is closed.
		new Refreshable(appContext).setVisible(true);
	}

}
