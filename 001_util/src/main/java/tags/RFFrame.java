/*
 * Shows the active project's RF structure in a filterable tree table in one shared window, with a
 * toolbar to import RF items, open the last import result and tune two zoom ratios. createAndShow
 * builds the single instance once and then shows it. Showing rebuilds the toolbar and registers
 * the frame as a keyboard consumer, and hiding unregisters it. A CSV import first asks for files
 * and an optional root group name, then runs RvRFio.load off the Swing thread while a progress
 * notification updates. Back on the Swing thread it shows the result window and enables the
 * history button. Static fields keep the last folder, the on-top flag and the frame size for the
 * whole session.
 */
package tags;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import components.notification.MySurveyNotificationsManager;
import components.notification.ProgressBarNotification;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import main.MySurveyAppState;

import quantum.RvQuantumCategories;
import quantum.RvTagRecord;

import tag.object.RvRFItem;
import tag.orga.RvTag;
import tag.view.RvRFBrowser;
import tag.view.RvRFStructure;

import tags.io.RvRFio;

import util.IFileChooser;
import util.RvDebug;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.ButtonFeatures;
import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.graphics.RvSVGImageHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;

public class RFFrame implements IEventConsumer.KeyboardOnly, Supplier<JFrame> {

	/**
	 * Start folder for both file choosers; null until the first multi-file CSV import sets it to
	 * the parent folder of the chosen file.
	 */
	private static File s_lastUsedFolder = null;

	/**
	 * Whether the frame stays above other windows. The constructor and every toolbar rebuild read
	 * it, and the pin button writes it.
	 */
	private static boolean s_isAlwaysOntop = false;

	/**
	 * Size applied by the constructor after pack; it is overwritten with the current size each
	 * time the frame is hidden.
	 */
	private static Dimension s_defaultFrameSize = new Dimension(1000, 800);
	/**
	 * Fallback filter spec, used when RvTag supplies no conditions; each entry is one condition
	 * written as comma-separated "key: value" pairs.
	 */
	private static final String[] defaultFilterConditions = new String[] {
			"header: Nom, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING"
	};
	private MySurveyAppState m_appState = null;

	public MySurveyAppState getAppState() {
		return m_appState;
	}

	/**
	 * True while this frame holds window focus. The focus listener sets it, and consumeKeyEvent
	 * and allowStealFocus read it.
	 */
	private boolean iscurrentDialogFocused = false;

	/**
	 * Created on the first createAndShow and reused afterwards, so the structure, browser and io
	 * helper built at that time stay in use.
	 */
	private static RFFrame s_instance;

	private JFrame m_frame;

	private RvRFio m_ioRF;

	private JToolBar m_toolbar;

	/**
	 * Set by the rotation checkbox and read when a CSV import starts. Each toolbar rebuild resets
	 * it to false to match the new, unchecked checkbox.
	 */
	private boolean m_adjustRotationForimageNorthCentered_and_notInMysurvey;

	/**
	 * Only the first call uses appState; later calls just show the existing frame again.
	 */
	public static void createAndShow(RvAppState appState) {

		if (s_instance == null) {
			s_instance = new RFFrame(appState);
		}

		s_instance.show();
	}

	/**
	 * Needs an active project: it loads that project's DE RF structure with reset and wraps it
	 * into a tree table model and an RvRFBrowser. It puts a filter box above the table and
	 * publishes the pieces through RvTag.RFStructureManager.
	 */
	private RFFrame(RvAppState appState) {

		final RvProject activeProject = RvSelectionManager.getActiveProject();
		final RvDE activeDE = activeProject.getDE();
		activeProject.getGroupStructure();
		activeProject.getSiteStructure();

		JFrame parentFrame = appState.getApplicationFrame();

		// Overriding setVisible routes every show and hide through this bookkeeping, including
		// calls made by Swing itself when the window is disposed.
		m_frame = new JFrame() {
			private static final long serialVersionUID = 1L;

			// Showing rebuilds the toolbar and registers this frame for key events. Hiding saves
			// the size and unregisters it. Closing disposes the frame,
			// so it also goes through the hide branch.
			public void setVisible(boolean visible) {
				super.setVisible(visible);

				if (visible) {
					// initialize
					RFFrame.this.updateToolbar(); // in case the project has changed ?
					RvAppState.getCurrent().pushConsumer(RFFrame.this);

					m_frame.toFront();
				} else {
					// The saved size is what the constructor passes to setSize after pack.
					s_defaultFrameSize = getSize();
					RvAppState.getCurrent().removeConsumer(RFFrame.this);
				}
			}
		};

		// The cast requires the application state to be a MySurveyAppState; any other type throws
		// ClassCastException here.
		m_appState = (MySurveyAppState) appState;

		// track focus to decide which keyboard events are consumed
		m_frame.addWindowFocusListener(new WindowFocusListener() {
			public void windowGainedFocus(WindowEvent e) {
				iscurrentDialogFocused = true;
			}

			public void windowLostFocus(WindowEvent e) {
				iscurrentDialogFocused = false;
			}
		});

		// The io helper is bound to the project that is active at construction and serves every
		// import and the history view.
		m_ioRF = new RvRFio(m_appState, activeProject);

		URL im = Rv_Resourceloader.getResource("tags/rfitem.svg");

		// Set the six different icons for the different size
		ArrayList<Image> icons = new ArrayList<Image>();

		// Six renderings of one SVG, from 10 to 20 pixels wide in steps of 2, so the window system
		// can pick the size closest to each place it draws the icon.
		icons.add(RvSVGImageHelper.createImageFromSVG(im, /* width= */ 10));
		icons.add(RvSVGImageHelper.createImageFromSVG(im, /* width= */ 12));
		icons.add(RvSVGImageHelper.createImageFromSVG(im, /* width= */ 14));
		icons.add(RvSVGImageHelper.createImageFromSVG(im, /* width= */ 16));
		icons.add(RvSVGImageHelper.createImageFromSVG(im, /* width= */ 18));
		icons.add(RvSVGImageHelper.createImageFromSVG(im, /* width= */ 20));
		m_frame.setIconImages(icons);

		String browserTitle = RvTranslation.getString("RvSystem.groups.tagImportGroup"); // $NON-NLS-1$
		String browserTip = "Table des repères fonctionnels";

		RvRFStructure struct = activeDE.getRFStructure();
		// The structure is reloaded with reset before it is turned into tree table rows, so the
		// table starts from the structure's current content.
		struct.load(/* reset= */ true);

		RvTreeTableUserObjectStructure myDataTree = struct.toTreeTableUserObjectStructure();

		String[] tableStructure = RvTag.browserTableStructure();
		boolean bSortable = RvTag.browserTableIsSortable();
		int tableRowHeight = RvTag.browserTableRowHeight();
		RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(tableStructure);
		RvConfigurationManager columnWidthManager = RvTreeTableHelper.getColumnWidthManager(tableStructure);
		ArrayList<RvConfigurationManager> tableTitleRenderer = RvTag.browserTableTitleRenderer();
		RvConfigurationManager rendererManager = RvTag.browserTableRendererManager();

		RvTreeTableModel model = new RvTreeTableModel(myDataTree, tableStructure);

		model.addTreeModelListener(new RvTreeTableModelListener());

		RvRFBrowser browser = new RvRFBrowser(struct, model, RvTag.paramManager, bSortable, tableRowHeight, columnRendererLinkManager,
				columnWidthManager, tableTitleRenderer, rendererManager);

		// The browser listens for selection changes and RF structure changes so it can follow them
		// after construction.
		RvSelectionManager.getCurrent().addSelectionListener(browser);
		RvProjectManager.getCurrent().addRFStructureListener(browser);
		browser.initWithStandardIcons(/* parent= */m_appState.configurationManager());

		browser.setAutoCreateRowSorter(true);
		browser.setHorizontalScrollEnabled(true);
		browser.expandAll();

		// If RvTag supplies a string, it replaces the default and is split on ';'; for example
		// "a;b" yields two filter conditions.
		String[] filterConditions = defaultFilterConditions;
		String browserTableFilterConditions = RvTag.browserTableFilterConditions();
		if (browserTableFilterConditions != null) {
			filterConditions = browserTableFilterConditions.split(";"); // by default conditions are separated by ';'
		}
		RvFilterBox panelSearch = new RvFilterBox(m_appState, filterConditions);
		panelSearch.addListener(browser);

		JPanel viewer = new JPanel(new BorderLayout());
		viewer.add(panelSearch, BorderLayout.NORTH);
		viewer.add(new JScrollPane(browser), BorderLayout.CENTER);

		// Keys STRUCTURE, BROWSER, VIEWER, TITLE and TIP give other code access to this view
		// through RvTag.RFStructureManager.
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("STRUCTURE", struct); // $NON-NLS-1$
		mgr.setConfigurationItem("BROWSER", browser); // $NON-NLS-1$
		mgr.setConfigurationItem("VIEWER", viewer); // $NON-NLS-1$
		mgr.setConfigurationItem("TITLE", browserTitle); // $NON-NLS-1$
		mgr.setConfigurationItem("TIP", browserTip); // $NON-NLS-1$

		RvTag.RFStructureManager = mgr; // store the structure in order to get export access

		// Notify that the structure has been loaded/updated
		struct.fireEventStructureModified(/* source= */null);

		JToolBar toolbar = createToolBar();
		// The history button is named "lastImport" and is turned off here when RvRFio holds no
		// previous check result.
		if (m_ioRF.getLatestRFChecks() == null) {
			
			for (Component comp : toolbar.getComponents()) {
				if(comp.getName() == "lastImport") {
					comp.setEnabled(false);
				}
			}
		}
		m_toolbar = toolbar;
		m_frame.getContentPane().add(BorderLayout.NORTH, toolbar);
		m_frame.getContentPane().add(BorderLayout.CENTER, viewer);

		m_frame.setTitle(RvTranslation.getString("RvSystem.groups.tagImportGroup"));
		m_frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// pack lays out the components first, and setSize then replaces the packed size with the
		// remembered one; the frame is then centred on the application frame.
		m_frame.pack();
		m_frame.setSize(s_defaultFrameSize);
		m_frame.setLocationRelativeTo(parentFrame);
		m_frame.setAlwaysOnTop(s_isAlwaysOntop);
		m_frame.toFront();
	}

	/**
	 * Replaces the NORTH toolbar with a new one, so the pin state, spinner values and history
	 * button reflect the current static and RvRFio state; setVisible(true) calls it.
	 */
	private void updateToolbar() {
		if (m_toolbar != null) {
			m_frame.getContentPane().remove(m_toolbar);
		}
		m_toolbar = createToolBar();
		m_frame.getContentPane().add(BorderLayout.NORTH, m_toolbar);
	}

	/**
	 * revalidate and repaint are needed because setVisible just swapped the toolbar in a container
	 * that was already laid out.
	 */
	public void show() {
		m_frame.setVisible(true);
		m_frame.revalidate();
		m_frame.repaint();
	}

	/**
	 * Builds the toolbar left to right: pin, import buttons, history, rotation checkbox, glue, two
	 * zoom spinners, then the info button. Every button shares the icon folder and a user icon
	 * size.
	 */
	private JToolBar createToolBar() {
		JToolBar toolbar = new JToolBar(SwingConstants.HORIZONTAL);
		toolbar.setFloatable(false);
		String iconPath = "tags/";

		String actionCmd = null;
		Action action;
		JRadioButton btnStickFrameOnTop;

		// A configured size of zero or less falls back to 32 pixels.
		int iconSize = RvConfiguration.get_USERICONSIZE();
		if (iconSize <= 0) { // fall back to a default icon size
			iconSize = 32;
		}

		// ---------------------------------------------------------------------------------------
		String iconStd = "unpin.png";
		String iconSelected = "pin.png";
		String iconHovered = "unpin.png";
		String iconSelectedHovered = "pin.png";
		RvTranslation tooltip = new RvTranslation("RvRFitemFrame.ttc.stickframe");
		// Copies the radio button's selected state into the static flag and onto the frame, so
		// later toolbars and the frame agree.
		action = new AbstractAction("") {

			private static final long serialVersionUID = -6886011373235917976L;

			/**
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {
				Object source;
				if (((source = e.getSource()) instanceof JRadioButton)) {
					JRadioButton btn = (JRadioButton) source;
					s_isAlwaysOntop = btn.isSelected();
					m_frame.setAlwaysOnTop(s_isAlwaysOntop);
				}
			}
		};
		btnStickFrameOnTop = ButtonFeatures.createRadioButton(RvTranslation.EMPTY, // title
				iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		// The new button starts in the remembered state, so a toolbar rebuild does not lose the
		// pin.
		btnStickFrameOnTop.setSelected(s_isAlwaysOntop);
		toolbar.add(btnStickFrameOnTop);
		toolbar.add(getDefaultSeparator());

		// ---------------------------------------------------------------------------------------
		iconStd = "import_albert.png";
		iconSelected = "import_albert_O.png";
		iconHovered = "import_albert_B.png";
		iconSelectedHovered = "import_albert_B.png";
		tooltip = new RvTranslation("RvRFitemFrame.ttc.importCSVFiles");
		// Multi-file CSV import; see importRFfromCSVfiles.
		action = ButtonFeatures.simpleAction(this::importRFfromCSVfiles);
		JButton btnImportCSV = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action,
				tooltip, iconSize);
		toolbar.add(btnImportCSV);

		// ---------------------------------------------------------------------------------------
		if (RvDebug.isDebugOrDev()) {
			tooltip = new RvTranslation("RFFrame.ttc.importingResults");

			action = ButtonFeatures.simpleAction(this::importRFfromTagfile);
			JButton btnImportTag = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd,
					action, tooltip, iconSize);
			toolbar.add(btnImportTag);
		}
		toolbar.add(getDefaultSeparator());

		// ---------------------------------------------------------------------------------------
		iconStd = "historique_albert.png";
		iconSelected = "historique_albert_O.png";
		iconHovered = "historique_albert_B.png";
		iconSelectedHovered = "historique_albert_B.png";
		tooltip = new RvTranslation("RvRFitemFrame.ttc.history");
		// Opens a result window for whatever RvRFio recorded as the latest import.
		action = ButtonFeatures.simpleAction(() -> new RFFrame_ImportResult(m_frame, m_ioRF).show());
		JButton btnHistory = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action,
				tooltip, iconSize);
		btnHistory.setName("lastImport");
		// Stays disabled until a check result exists; the end of a CSV import enables it again.
		if (m_ioRF.getLatestRFChecks() == null) {
			btnHistory.setEnabled(false); // no last import has been recorded
		}
		toolbar.add(btnHistory);
		
		
		// ---------------------------------------------------------------------------------
		
		m_adjustRotationForimageNorthCentered_and_notInMysurvey = false;

		JCheckBox cbcomputeRotationOffset = new JCheckBox("Ajuster la rotation de photos centrées au nord");
		cbcomputeRotationOffset.addActionListener(e -> {
			m_adjustRotationForimageNorthCentered_and_notInMysurvey = cbcomputeRotationOffset.isSelected();
		});
		toolbar.add(cbcomputeRotationOffset);
		
		// ---------------------------------------------------------------------------------------
		toolbar.add(Box.createHorizontalGlue());
		
		// Starts at the current RvRFItem ratio, with a range of 1 to 10 and a step of 1. Each
		// change passes the value's text to updateRFZoomfactor; for example, stepping from 3 to 4
		// passes "4.0".
		double defaultval = RvRFItem.getRatioAngleInflate();
		SpinnerNumberModel spinnerRFNumberModel = new SpinnerNumberModel(defaultval, // value
				/* minimum= */ 1, /* maximum= */ 10, /* stepSize= */ 1);
		spinnerRFNumberModel.addChangeListener(e -> {
			updateRFZoomfactor(spinnerRFNumberModel.getValue().toString());
		});
		toolbar.add(new JLabel(" Facteur zoom sur sphère "));
		JSpinner spinnerRFZoomRatio = new JSpinner(spinnerRFNumberModel);
		spinnerRFZoomRatio.setMaximumSize(new Dimension(150, 25));
		toolbar.add(spinnerRFZoomRatio);
		
		// Same mechanism for the tag element ratio, with a range of 1 to 20.
		defaultval = RvRFItem.getRatioAngleInflateTagElem();
		SpinnerNumberModel spinnerTagNumberModel = new SpinnerNumberModel(defaultval, // value
				/* minimum= */ 1, /* maximum= */ 20, /* stepSize= */ 1);
		spinnerTagNumberModel.addChangeListener(e -> {
			updateTagElementZoomfactor(spinnerTagNumberModel.getValue().toString());
		});
		toolbar.add(new JLabel("    Facteur zoom sur étiquette "));
		JSpinner spinnerTagZoomRatio = new JSpinner(spinnerTagNumberModel);
		spinnerTagZoomRatio.setMaximumSize(new Dimension(150, 25));
		toolbar.add(spinnerTagZoomRatio);
		
		// ---------------------------------------------------------------------------------------
		iconStd = "info_module_rf.png";
		iconSelected = "info_module_rf.png";
		iconHovered = "info_module_rf.png";
		iconSelectedHovered = "info_module_rf.png";
		// The info button has no action; its tooltip carries the HTML legend, which is rebuilt
		// with each toolbar.
		tooltip = new RvNonTranslation(getPopupDescription());

		JButton btnLegend = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd,
				null, tooltip, iconSize);
		toolbar.add(btnLegend);

		return toolbar;
	}


	/**
	 * @param stringvalue
	 */
	private void updateTagElementZoomfactor(String stringvalue) {
		try {
			double d = Double.parseDouble(stringvalue);
			RvRFItem.setRatioAngleInflateTagElem(d);
		} catch (NumberFormatException e) {
				Rvlog.logger.error("updateTagElementZoomfactor: can't cast '" + stringvalue + "' into double");
			}
	}
	/**
	 * @param stringvalue
	 */
	private void updateRFZoomfactor(String stringvalue) {
		try {
			double d = Double.parseDouble(stringvalue);
			RvRFItem.setRatioAngleInflate(d);
		} catch (NumberFormatException e) {
				Rvlog.logger.error("updateRFZoomfactor: can't cast '" + stringvalue + "' into double");
			}
	}

	private JToolBar.Separator getDefaultSeparator() {
		return new JToolBar.Separator(new Dimension(30, 10));
	}
	 

	/**
	 * While this frame is focused, it returns true for the arrow, Home and End keys and false for
	 * any other key. While unfocused, it returns true only when the root-name text field has
	 * focus, which covers the dialog opened by getParentName.
	 */
	public boolean consumeKeyEvent(KeyEvent e) {
		if (iscurrentDialogFocused) {
			switch (e.getKeyCode()) {
				case KeyEvent.VK_UP:
				case KeyEvent.VK_DOWN:
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_HOME:
				case KeyEvent.VK_END:
					return true;
				default:
			}
			return false;
		}

		

		return m_nameTextField.hasFocus();
	}


	@Override
	public boolean allowStealFocus() {
		return (!iscurrentDialogFocused);
	}
	
	@Override
	public JFrame get() {
		return m_frame;
	}

	/**
	 * Imports a single result file. It asks for the file and a root name, then parses the file
	 * into RvTagRecords and converts each record through RvRFio into per-category RF lists. Each
	 * category's list is added under the father node, the outcome is logged, and
	 * STRUCTURE_MODIFIED is fired on that node's structure.
	 */
	private void importRFfromTagfile() {
		// get list of files to load
		List<FileChooser.ExtensionFilter> filters = new ArrayList<FileChooser.ExtensionFilter>();

		filters.add(new FileChooser.ExtensionFilter("Fichiers de résultats", "*.csv", "*.txt"));
		IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.OPEN_ONE, s_lastUsedFolder,
				/* defaultFileName= */null, filters, /* selectedFilter= */null,
				/* title= */new RvTranslation("RFFrame_ImportResult.ttc.title"));

		if (!result.isValid()) {
			return;
		}

		RvProject project = RvSelectionManager.getActiveProject();

		File file = result.getFile();
		String rootNodeName = getParentName();
		if (file == null || !file.isFile() || !file.exists()) {
			return;
		}

		List<RvTagRecord> results = RvTagRecord.parseResultCSV(file.toPath());
		if (RvUtil.isNullOrEmpty(results)) {
			String msg = RvUtil.sprintf("could not load tags from file %s.", file);
			Rvlog.logger.error(msg);
			return;
		}

		Map<RvQuantumCategories, List<RvRFItem>> map = new HashMap<RvQuantumCategories, List<RvRFItem>>();

		RvGroupStructureNode fatherGroupNode = fatherGroupNode(project, rootNodeName);
		List<String> misses = new ArrayList<String>();
		int unparseable = 0;
		for (RvTagRecord tag : results) {

			// A null record counts as an unparseable line.
			if (tag == null) {
				unparseable++;
				continue;
			}

			if (!m_ioRF.addRfFromTag(tag, project, map)) {
				misses.add(tag.getTagNumber());
			}
		}

		// Every category is visited; for categories that received no item, map.get returns null
		// and that null is passed on.
		for (RvQuantumCategories cat : RvQuantumCategories.values()) {
			List<RvRFItem> list = map.get(cat);
			m_ioRF.addGroupToHold(cat, fatherGroupNode, list);
		}
		if (unparseable > 0) {
			Rvlog.logger.warn(unparseable + " lines in the csv could not be parsed");
		}
		int size = misses.size();
		if (size > 0) {
			Rvlog.logger.warn(size + " tags in the csv could not be converted to RF");
			// Only the first five tag numbers are listed; with 8 misses the log shows five and
			// then "... and 3 more."
			String collect = misses.stream().limit(5).collect(Collectors.joining(", "));
			if (size > 5) {
				Rvlog.logger.warn(RvUtil.sprintf(" >> %s ... and %d more.", collect, size - 5));
			} else {
				Rvlog.logger.warn(" >> " + collect + ".");
			}

		}
		Rvlog.logger.info("end of conversion for file " + file.toString());

		
		// notify the structure
		RvGroupStructure structure = fatherGroupNode.structure();
		structure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, fatherGroupNode, /* isGroup= */false, /* failOnError= */null);

	}

	/**
	 * One shared field: getParentName clears and reuses it for each prompt, and consumeKeyEvent
	 * checks whether it has focus.
	 */
	JTextField m_nameTextField = new JTextField(20);

	/**
	 * @return the name entered by the user, or an empty string if the dialog was cancelled
	 */
	private String getParentName() {
		JPanel requestPanel = new JPanel();
		requestPanel.add(new JLabel(RvTranslation.getString("DemoCampaignDialog.name")));
		m_nameTextField.setText("");
		requestPanel.add(m_nameTextField);

		int respon = JOptionPane.showConfirmDialog(m_frame, requestPanel, /* title= */RvTranslation.getString("RFFrame.ttc.titleImportRootName"),
				/* optionType= */JOptionPane.OK_CANCEL_OPTION);
		return respon == JOptionPane.OK_OPTION ? m_nameTextField.getText() : "";
	}

	/**
	 * Lets the user pick several CSV files, remembers their folder, and asks for the root name. It
	 * then resolves the father node and starts the asynchronous load described below.
	 */
	private void importRFfromCSVfiles() {
		// get list of files to load
		List<FileChooser.ExtensionFilter> filters = new ArrayList<FileChooser.ExtensionFilter>();

		filters.add(new FileChooser.ExtensionFilter("Comma-separated values (*.csv)", "*.csv"));
		IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.OPEN_MULTIPLE, s_lastUsedFolder, /* defaultFileName= */null, filters,
				/* selectedFilter= */null, /* title= */new RvTranslation("RFFrame.ttc.titleImportDialog"));

		if (!result.isValid()) {
			return;
		}

		if (result.getFile() == null) {
			return;
		}

		RvProject activeProject = RvSelectionManager.getActiveProject();
		s_lastUsedFolder = result.getFile().getParentFile();

		String rootNodeName = getParentName();

		RvGroupStructureNode fatherGroupNode = fatherGroupNode(activeProject, rootNodeName);

		MySurveyNotificationsManager notificationManager = (MySurveyNotificationsManager) m_appState.getNotificationManager();
		ProgressBarNotification progressNotif = new ProgressBarNotification(/* manager= */notificationManager);
		progressNotif.setTitle(RvTranslation.getString("RFFrame.ttc.importNotification"));

		// load may report progress from the worker thread, so each update is moved to the Swing
		// thread before it touches the notification.
		Consumer<Float> progressHandler = percent -> SwingUtilities.invokeLater(() -> {
			progressNotif.setPercent(percent);
			progressNotif.setText(RvTranslation.getString("RFFrame.ttc.importingTags"));

		});
		if (m_ioRF != null) {
			notificationManager.addNotification(progressNotif);
			progressNotif.hover();

			// The load runs in the common pool, off the Swing event thread. The continuation runs
			// on the Swing event thread only after load returns: it shows the results, logs the
			// checks and enables the history button.
			CompletableFuture.runAsync(() -> m_ioRF.load(result.getSelectedFiles(), fatherGroupNode, m_adjustRotationForimageNorthCentered_and_notInMysurvey, progressHandler)).thenApplyAsync(
				(noData) -> {
					new RFFrame_ImportResult(m_frame, m_ioRF).show();
					m_ioRF.getLatestRFChecks().logAllErrors(m_ioRF.getlatestLogFile(), m_ioRF.getlatestLaunchDate(),
							m_ioRF.getImportedRFNumber());
					for (Component comp : m_toolbar.getComponents()) {
						if ("lastImport".equals(comp.getName())) {
							if (!comp.isEnabled()) {
								comp.setEnabled(true);
							}
						}
					}

					progressNotif.setText(RvTranslation.getString("RFFrame.ttc.importingTagsEnded"));
					notificationManager.deleteNotification(progressNotif);
					return true;
				}, SwingUtilities::invokeLater).whenCompleteAsync((ok, ex) -> {
					if (ex != null) {
						Rvlog.logger.error("importRFfromCSVfiles: import failed: " + ex);
						notificationManager.deleteNotification(progressNotif);
						JOptionPane.showMessageDialog(m_frame, String.valueOf(ex.getMessage()),
								RvTranslation.getString("RFFrame.ttc.importNotification"), JOptionPane.ERROR_MESSAGE);
					}
				}, SwingUtilities::invokeLater);
		}
	}

	/**
	 * @param activeProject
	 * @param rootNodeName
	 * @return
	 */
	private RvGroupStructureNode fatherGroupNode(RvProject activeProject, String rootNodeName) {
		RvSystemDef.SystemGroup systemGroupTagElements = RvSystemDef.SystemGroup.TagElements;

		RvConfigurationManager capabilities = RvSystemDef.getSystemGroupCapabilities(systemGroupTagElements);
		RvDE activeDE = activeProject.getDE();

		RvDEItemGroup tagElementsgroup = activeDE.getGroup_createIfNeeded( //
				/* name= */systemGroupTagElements.groupName(), //
				/* assignedId= */systemGroupTagElements.id(), //
				/* oldId= */0L, //
				/* capabilities= */capabilities);

		if (RvUtil.isNullOrEmpty(rootNodeName)) {
			return tagElementsgroup.getGroupStructureNode();
		}
		return tagElementsgroup.getRelatedGroupStructure().createGroupStructureNode(rootNodeName, 0, tagElementsgroup.id(), /* session= */null);
	}

	
	/**
	 * @return the HTML legend shown as tooltip of the info button
	 */
	public String getPopupDescription() {
		String title = RvTranslation.getString("RFFrame.popupInfo.title");
		String iconSpacing = "&nbsp;&nbsp;&nbsp;";
		String emptyline = iconSpacing + "<br><br>";

		String content = "<HTML>";
		content += "<head>";
		content += "<style type='text/css'>";
		content += ".title { margin-left: 5px; font-size: 11px; font-weight: bold}";
		content += ".tab { margin-left: 10px; font-size: 10px; }";
		content += "</style>";
		content += "</head>";

		content += "<BODY>";
		content += "<H2><font color=\"black\">" + title + "</H2></font>";
		content += "<br>";

		content += "<p class='title'>";
		content += RvTranslation.getString("RFFrame.popupInfo.quality.title");
		content += emptyline; // end title

		content += "<p class='tab'>";
		String shortestdistanceString = String.format("%.2f", RvTag.getDistanceQualityHigh());
		String highestdistanceString = String.format("%.2f", RvTag.getDistanceQualityMed());

		String icondesc = getIconPathFromDescription("ICON_LOW");

		content += "<img src=\"" + icondesc + "\" width=\"20\" height=\"20\" >" + iconSpacing;
		content += RvTranslation.getString("RFFrame.popupInfo.quality.low", "\"LOW\":&nbsp ", highestdistanceString);
		content += emptyline;

		icondesc = getIconPathFromDescription("ICON_MED");

		content += "<img src=\"" + icondesc + "\" width=\"20\" height=\"20\" >" + iconSpacing;
		content += RvTranslation.getString("RFFrame.popupInfo.quality.medium", "\"MEDIUM\":&nbsp ", shortestdistanceString, highestdistanceString);
		content += emptyline;

		icondesc = getIconPathFromDescription("ICON_OK");

		content += "<img src=\"" + icondesc + "\" width=\"20\" height=\"20\" >" + iconSpacing;
		content += RvTranslation.getString("RFFrame.popupInfo.quality.high", "\"HIGH\":&nbsp ", shortestdistanceString);
		content += emptyline;
		
		content += "</p>";// end tab
		content += "</p>"; // end title
		content += "<br>";

		content += "<p class='title'>"; // title		
		content += RvTranslation.getString("RFFrame.popupInfo.position.title");
		content += emptyline; // end title

		content += "<p class='tab'>";
		icondesc = getIconPathFromDescription("ICON_AUTO");

		content += "<img src=\"" + icondesc + "\" width=\"20\" height=\"20\" >" + iconSpacing;
		content += RvTranslation.getString("RFFrame.popupInfo.position.auto", "\"AUTO\" :&nbsp ");
		content += emptyline;

		icondesc = getIconPathFromDescription("ICON_MANUAL");

		content += "<img src=\"" + icondesc + "\" width=\"20\" height=\"20\" >" + iconSpacing;
		content += RvTranslation.getString("RFFrame.popupInfo.position.manual", "\"MANUAL\" :&nbsp ");
		content += emptyline;

		content += "</p>";// end tab
		content += "</p>"; // end title
		content += "<br>";

		content += "<p class='title'>"; // title	
		content += RvTranslation.getString("RFFrame.popupInfo.filter.title");
		content += "</p>";
		content += RvTranslation.getString("RFFrame.popupInfo.filter.body");
		content += emptyline;

		content += "  </BODY>" //
				+ "</HTML>"; //

		return content;
	}

	/**
	 * @param iconName
	 * @return path to the png version of the icon, or an empty string if none was found
	 */
	private String getIconPathFromDescription(String iconName) {
		String iconRes2 = (String) RvTag.paramManager.getConfigurationItem(iconName); // $NON-NLS-1$
		ImageIcon icon = RvIconHelper.setImageIcon("", iconRes2, /* size= */32);
		String icondesc = icon.getDescription();

		if (icondesc != null) {
			icondesc = icondesc.replace(".svg", ".png");
		} else {
			Rvlog.logger.error("No icon found for " + iconName);
			icondesc = "";
		}
		return icondesc;
	}

}
