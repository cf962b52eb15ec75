/*
 * Builds a settings dialog for one module schedule on top of ScheduleDialog. It overrides that
 * dialog's hooks for the options panel, the table columns and rows, the table listeners and the
 * bottom buttons. populateCombos gathers the other versions of the current term into itemsByName
 * and the name combos. buildExtendedControls then reads the chosen name to fill a second option
 * list, so it must run after populateCombos. The table lists the schedule's history entries, and
 * its selection listener keeps the selected one in entry. All visible text comes from the labels
 * table filled by the static initializer.
 */
package unnamed;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.HashMap;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Event handling is delegated to small listener classes that each receive this panel, so they
 * reach its package-visible fields directly.
 */
public class ModuleSettingsPanel extends ScheduleDialog implements WorkspaceBinding, MouseListener {

	/**
	 * Keys are version names from the current term, excluding the schedule being edited; a
	 * repeated name keeps the version seen last.
	 */
	HashMap<String, ClipVersion> itemsByName = new HashMap<String, ClipVersion>();
	private HashMap<String, Category> handlersByName = new HashMap<String, Category>();

	ValueRow firstSelector = null;
	ValueRow secondSelector = null;
	
	private java.util.List<SceneDocument> candidates;

	JComboBox nameCombo;

	JComboBox itemCombo = null;

	private JTextField textField2;

	private JComboBox typeCombo;

	private JComboBox modeCombo;

	JTextField valueField;

	private String[] names;

	JComboBox firstOptionCombo, secondOptionCombo;
	
	/**
	 * Option name to option for the edited schedule's own document, filled while the extended
	 * controls are built; a repeated name keeps the last option.
	 */
	HashMap<String, ModuleOption> firstOptions = new HashMap<String, ModuleOption>();
	/**
	 * Option name to option for the document of the version selected in nameCombo when the
	 * extended controls were built.
	 */
	HashMap<String, ModuleOption> secondOptions = new HashMap<String, ModuleOption>();

	JComboBox leftCombo, rightCombo;
	
	OptionRow firstSlot, secondSlot, thirdSlot, fourthSlot, fifthSlot,	sixthSlot;
	
	JButton actionButton = null;
	
	JComboBox extendedModeCombo = null;

	ValueRow firstChooser = null;
	
	ValueRow secondChooser = null;
	
	 private ScheduleDialog parentPanel = null;
	
	JTextField filterField = null;
	
	JCheckBox enableCheck;

	JButton configureButton;

	JButton resetButton;

	JLabel statusLabel;

	JLabel hintLabel;

	JCheckBox showCheck;

	JRadioButton secondRadio = null;

	JPanel mainPanel;

	private JCheckBox toggleCheck;

	JPanel extendedPanel;

	ScheduleDialog extendedDialog;

	JCheckBox defaultCheck;

	/** The entry of the table row selected last: the OK button gives it to the version chosen by name. */
	HistoryEntry entry;
	

	/**
	 * invokeLater runs the startup task on the Swing event dispatch thread, where Swing components
	 * are meant to be created.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new StartupTask());
	}

	@Override
	public HashMap<String, ClipVersion> getScheduleMap() {
		return this.itemsByName;
	}

	
	public HashMap<String, Category> getHandlersByName() {
		return this.handlersByName;
	}

	@Override
	public java.util.List<Clip> getTerms() {
		return this.store.getClips();
	}

	@SuppressWarnings("unchecked")
	public ModuleSettingsPanel(String module, MainFrame2 main2, ClipVersion item) {
		// The superclass creates inputPanel and optionsPanel, so their titled borders can be set
		// here, before initialize() runs the build steps.
		super(module, main2, item);
		inputPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), labels[73], TitledBorder.CENTER, TitledBorder.TOP, null, null));
		optionsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), labels[35], TitledBorder.CENTER, TitledBorder.TOP, null, null));
		initialize();
	}

	private void openAllSettingsDialog() {
		// Passes true for every section flag, so the constraint dialog opens with all of its
		// sections.
		openSettingsDialog(true, true,  true, true,  true, true);
	}

	final void openSettingsDialog(boolean includeFormat, boolean includeBehavior, boolean includeRules, boolean includeLayout, boolean includeSelection, boolean includeReference) 
	{
		// The six flags go straight to AxisConstraintDialog; this panel is passed as its owner,
		// together with the session and the edited schedule.
		ScheduleDialog dialog = new AxisConstraintDialog(ModuleSettingsPanel.this, labels[25], session, this.schedule, includeFormat, includeBehavior, includeRules, includeLayout, includeSelection, includeReference);
		dialog.optionsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), labels[24], TitledBorder.CENTER, TitledBorder.TOP, null, null));
		// The table panel is taken out of the centre panel before initialize(), so the new dialog
		// is shown without its table.
		dialog.centerPanel.remove(dialog.tablePanel);
		dialog.initialize();
		dialog.setVisible(true);
	}

	@Override
	protected void buildOptionsPanel() {
		// Order matters: mainPanel and extendedPanel must exist before the two builders add to
		// them, and buildExtendedControls reads nameCombo, which populateCombos creates.
		mainPanel = new JPanel();
		mainPanel.setLayout(new MigLayout("", labels[33], labels[55]));
		optionsPanel.add(mainPanel, labels[3]);
		toggleCheck = new JCheckBox(labels[67]);
		optionsPanel.add(toggleCheck, labels[0]);
		extendedPanel = new OwnedPanel(this);
		toggleCheck.addActionListener(new OptionToggleListener(this));
		extendedPanel.setLayout(new MigLayout("", labels[33], labels[55]));
		populateCombos();
		buildExtendedControls(true);
		addResetButton();
	}

	private void addResetButton() {
		JButton resetButton = new JButton(labels[31]);
		resetButton.addActionListener(new ResetListener(this));
		optionsPanel.add(resetButton, labels[49]);
	}

	private void populateCombos() {
		// candidates stays null when there is no store.
		this.candidates = this.store==null ? null : this.store.getSceneObjects();
		names = null;
		if (currentTerm.getItems().size() > 0) {
			// The array has one slot fewer than the item count because the schedule itself is
			// skipped. For example, items A, B, C with B as the schedule give names {A, C}. With
			// no items, names stays null and both combos start empty.
			names = new String[currentTerm.getItems().size()-1];
		}
		int found = 0;
		for (ClipRef term : currentTerm.getItems()) {
			ClipVersion entry = (ClipVersion) term;
			// Reference comparison skips exactly the schedule object being edited, not other
			// versions with equal content.
			if (entry == this.schedule) {
				continue;
			}
			@SuppressWarnings("unused") SceneDocument document = entry.getDocument();
			names[found] = entry.getName();
			this.itemsByName.put(entry.getName(), entry);
			found++;
		}
		if (names!=null && names.length>0) {
			itemCombo = new JComboBox(names);
		} else {
			itemCombo = new JComboBox();
		}

		JLabel label = new JLabel(labels[71]);
		mainPanel.add(label, labels[63]);

		valueField = new JTextField();
		valueField.setText("");
		valueField.setColumns(10);
		mainPanel.add(valueField, labels[43]);
		
		JLabel lblName = new JLabel(labels[1]);
		mainPanel.add(lblName, labels[37]);

		if (names!=null && names.length>0) {
			nameCombo = new JComboBox(names);
		} else {
			nameCombo = new JComboBox();
		}
		nameCombo.addActionListener(new NameChangeListener(this));
		mainPanel.add(nameCombo, labels[58]);
		
		// This is a new local panel, distinct from the inherited optionsPanel field; the configure
		// and reset buttons below go into it.
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new MigLayout("", labels[32], labels[16]));
		
		JLabel lblSetDefaultParameters = new JLabel(labels[70]);
		mainPanel.add(lblSetDefaultParameters, labels[36]);
		
		defaultCheck = new JCheckBox(labels[2]);
		defaultCheck.setSelected(true);
		mainPanel.add(defaultCheck, labels[66]);
		// The checkbox starts selected, and its listener receives the local options panel built
		// above.
		defaultCheck.addActionListener(new OptionsToggleListener(this, optionsPanel));
		
		JButton button = new JButton(labels[45]);
		button.addActionListener(new ConfigureListener(this));
		optionsPanel.add(button, labels[64]);
		
		JButton button2 = new JButton(labels[41]);
		button2.addActionListener(new ResetOptionsListener(this));
		optionsPanel.add(button2, labels[30]);
		
	}

	private void buildExtendedControls(boolean visible) {
		// Routes a configuration event to the store's editors, with this panel as owner. A
		// ProjectItem opens as an item, a ProjectDocument as a document, and any other event is
		// ignored.
		Consumer<ConfigEvent> removal = new Consumer<ConfigEvent>() {
			@Override
			public void accept(ConfigEvent configEvent) {
				if (configEvent instanceof ProjectItem) {
					ProjectItem item3 = (ProjectItem) configEvent;
					store.getEditors().openItem(item3, ModuleSettingsPanel.this);
				} else if (configEvent instanceof ProjectDocument) {
					ProjectDocument document3 = (ProjectDocument) configEvent;
					store.getEditors().openDocument(document3, ModuleSettingsPanel.this);
				}
			}
		};
		showCheck = new JCheckBox(labels[51]);
		// Everything after this point exists only when the feature is enabled. Otherwise showCheck
		// is an unattached checkbox, and the other extended fields stay null.
		if (Feature2.MY4D_EXTENDED.isEnabled()) {
			JLabel leftLabel = new JLabel(labels[4]);
			// The visible argument decides whether each extended control starts enabled.
			leftLabel.setEnabled(visible);
			extendedPanel.add(leftLabel, labels[5]);
			JButton button = new JButton(labels[22]);
			button.addActionListener(event -> openAllSettingsDialog());
			button.setEnabled(visible);
			extendedPanel.add(button, labels[64]);
			final JRadioButton firstButton = new JRadioButton(labels[65]);
			firstButton.setMnemonic(KeyEvent.VK_B);
			firstButton.setActionCommand(labels[54]);
			firstButton.setSelected(true);
			firstButton.addActionListener(new FirstRadioListener(this));
			firstButton.setEnabled(visible);
			extendedPanel.add(firstButton, labels[10]);
			secondRadio = new JRadioButton(labels[29]);
			secondRadio.setMnemonic(KeyEvent.VK_C);
			secondRadio.setActionCommand(labels[14]);
			secondRadio.addActionListener(new SecondRadioListener(this));
			secondRadio.setEnabled(visible);
			extendedPanel.add(secondRadio, labels[23]);
            // The ButtonGroup makes the two radio buttons mutually exclusive; the first one starts
            // selected.
            ButtonGroup group = new ButtonGroup();
            group.add(firstButton);
            group.add(secondRadio);

            // The mode combo offers a single entry and starts disabled.
            String[] items = new String[1];
            items[0] = labels[8];
		
            extendedModeCombo = new JComboBox(items);
            extendedModeCombo.setEnabled(false);
            extendedModeCombo.addActionListener(new ExtendedComboListener(this));
            extendedPanel.add(extendedModeCombo, labels[50]);
		
            // The extended dialog is built now but kept hidden. As in openSettingsDialog, its
            // table panel is removed before initialize().
            extendedDialog = new ExtendedDialog(ModuleSettingsPanel.this, labels[57], session, this.schedule, removal);
			extendedDialog.optionsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), labels[11], TitledBorder.CENTER, TitledBorder.TOP, null, null));
			extendedDialog.centerPanel.remove(extendedDialog.tablePanel);
			extendedDialog.initialize();
			extendedDialog.setVisible(false);
			actionButton = new JButton(labels[28]);
			actionButton.setEnabled(false);
			actionButton.addActionListener(new ActionButtonListener(this));
			extendedPanel.add(actionButton, labels[7]);
			showCheck = new JCheckBox(labels[17]);
			showCheck.addActionListener(new ShowCheckListener(this));
			showCheck.setEnabled(visible);
			extendedPanel.add(showCheck, labels[20]);
			statusLabel = new JLabel(labels[69]);
			statusLabel.setVisible(false);
			statusLabel.setEnabled(false);
			statusLabel.setEnabled(visible);
			extendedPanel.add(statusLabel, labels[72]);
			
			SceneDocument enclosedDocument = this.schedule.getDocument();
			// When the schedule has no document, or the document has no options, the first option
			// combo is created empty.
			java.util.List<ModuleOption> options = enclosedDocument==null ? null : enclosedDocument.getOptions();
			String[] firstNames = null;
			if (options!=null) {
				firstNames = new String[options.size()];
				for (int i=0;i<options.size();i++) {
					ModuleOption option = options.get(i);
					firstNames[i] = option.getName();
					firstOptions.put(option.getName(), option);
				}
			}
            if (firstNames!=null && firstNames.length>0) {
                firstOptionCombo = new JComboBox(firstNames);
            } else {
                firstOptionCombo = new JComboBox();
            }
            firstOptionCombo.setVisible(false);

            firstOptionCombo.setEnabled(false);
            firstOptionCombo.setEnabled(visible);
	
            extendedPanel.add(firstOptionCombo, labels[9]);
			// The configure button is created only when the schedule's document is also a
			// ConfigEvent, and that event is passed to its listener.
			if (enclosedDocument instanceof ConfigEvent) {
				ConfigEvent event = (ConfigEvent) enclosedDocument;
				configureButton = new JButton(labels[6]);
				configureButton.addActionListener(new ConfigItemListener(this, removal, event));
				configureButton.setVisible(false);
				configureButton.setEnabled(false);
				configureButton.setEnabled(visible);
				extendedPanel.add(configureButton, labels[40]);
			}
			
			hintLabel = new JLabel(labels[12]);
			hintLabel.setVisible(false);
			hintLabel.setEnabled(false);
			hintLabel.setEnabled(visible);
			extendedPanel.add(hintLabel, labels[62]);
			
			// This depends on nameCombo from populateCombos. With no other versions the selection
			// is null, HashMap.get(null) returns null, and the second option combo ends up empty.
			String tmpName = (String) this.nameCombo.getSelectedItem();
			ClipVersion tmpEntry = this.itemsByName.get(tmpName);
			SceneDocument tmpDocument = tmpEntry==null ? null : tmpEntry.getDocument();
			java.util.List<ModuleOption> tmpOptions = tmpDocument==null ? null : tmpDocument.getOptions();
			String[] tmpNames = null;
			if (tmpOptions!=null) {
				tmpNames = new String[tmpOptions.size()];
				for (int i=0;i<tmpOptions.size();i++) {
					ModuleOption option = tmpOptions.get(i);
					tmpNames[i] = option.getName();
					secondOptions.put(option.getName(), option);
				}
			}
	        if (tmpNames!=null && tmpNames.length>0) {
            	secondOptionCombo = new JComboBox(tmpNames);
			} else {
				secondOptionCombo = new JComboBox();
			}
			secondOptionCombo.setVisible(false);
	        secondOptionCombo.setEnabled(false);
			secondOptionCombo.setEnabled(visible);
			extendedPanel.add(secondOptionCombo, labels[56]);
			
			// This assigns the resetButton field, not the local button made in addResetButton.
			resetButton = new JButton(labels[44]);
			resetButton.setVisible(false);
			resetButton.setEnabled(false);
			resetButton.addActionListener(new ResetItemListener(this, removal));
			resetButton.setEnabled(visible);
			extendedPanel.add(resetButton, labels[34]);
		}
	}

	@Override
	protected Object[] createColumnNames() {
		// Nine headers; their order must match the nine values that fillTable puts in each row.
		return new Object[] {labels[13],
				labels[61],
				labels[21],
				labels[18],
				labels[42],
				labels[47],
				labels[38],
				labels[39],
				labels[68]};
	}

	@Override
	protected void fillTable() {
		if (schedule.getEntries().size() > 0) {
			for (HistoryEntry entry : schedule.getEntries()) {
				// Rows follow the order of the schedule's entries. The third column shows the
				// detail's key, or an empty string when there is no detail. Start and end are
				// millisecond timestamps wrapped in Date and formatted with two label patterns.
				tableModel.addRow(new Object[] { 
						entry.getName(),
						entry.getType(),
						entry.getDetail() != null ? entry.getDetail().getKey() : "",
						labels[52],
						labels[46],
						labels[46],
						UiHelper.formatDuration(entry.getDuration()),
						DateTimeUtils.formatDateWith(new Date(entry.getStart()), labels[59]),
						DateTimeUtils.formatDateWith(new Date(entry.getEnd()), labels[15]) });
			} 
		}
	}

	@Override
	protected void addTableListeners() {
		table.addMouseListener(new DialogController(this));
		// The selected view row is used directly as an index into the schedule's entries, which
		// works because fillTable adds the rows in entry order. A row of -1 (no selection) or one
		// out of range leaves entry null.
		table.getSelectionModel().addListSelectionListener(e -> {
			int row = table.getSelectedRow();
			entry = row >= 0 && row < schedule.getEntries().size() ? schedule.getEntries().get(row) : null;
		});
	}

	@Override
	protected void buildButtons() {
		JButton button = new JButton(labels[26]);
		// The OK button's listener receives this panel and so can reach entry and the name combo.
		button.addActionListener(new AssignItemListener(this));
		buttonPanel.setLayout(new MigLayout("", labels[27], labels[53]));
		buttonPanel.add(button, labels[19]);
		JButton cancelButton = new JButton(labels[48]);
		cancelButton.addActionListener(new CancelListener(this));
		buttonPanel.add(cancelButton, labels[60]);
	}

	/**
	 * Holds the 74 UI texts used everywhere as labels[n]; it is filled once, when the class is
	 * loaded.
	 */
	private static final String[] labels;
	// Decodes the UI text table from two XOR-encoded blocks.
	static {
		String[] tmp = new String[74];
		int ix = 0;
		String code = "";
		int size = code.length();
		// pos is the length of the next chunk, and start sits one position before it, since each
		// pass increments start before reading.
		int pos = 20;
		int start = -1;
		int key = 13;
		boolean secondBlock = false;
		while (true) {
			start++;
			char[] part = code.substring(start, start + pos).toCharArray();
			int i = 0;
			do {
				int mask;
				// The value XORed into each char is the block key combined with one of seven
				// masks, chosen by the char's position modulo 7.
				switch (i % 7) {
				case 0: mask = 2; break;
				case 1: mask = 108; break;
				case 2: mask = 21; break;
				case 3: mask = 41; break;
				case 4: mask = 85; break;
				case 5: mask = 24; break;
				default: mask = 97;
				}
				part[i] = (char) (part[i] ^ (key ^ mask));
				i++;
			} while (i < part.length);
			// Each decoded chunk fills the next slot in order, so a label's index is its chunk's
			// position across both blocks.
			tmp[ix++] = new String(part).intern();
			start += pos;
			if (start < size) {
				// After a chunk, the char that follows it gives the length of the next chunk.
				pos = code.charAt(start);
				continue;
			}
			// When a block is used up, the loop switches once to the second block, with its own
			// key and first chunk length, and stops when that block is used up too.
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			code = "";
			size = code.length();
			pos = 14;
			start = -1;
			key = 116;
		}
		labels = tmp;
	}
	
}
