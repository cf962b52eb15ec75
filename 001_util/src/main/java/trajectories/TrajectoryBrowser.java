/*
 * Edits one scene element's trajectory in a single reusable dialog, as an ordered list of steps
 * (milestones) that each hold a placement relative to a reference placement and a rotation center.
 * initialize finds or creates the element's TrajectoryData, and manageBrowser rebuilds the dialog
 * around it: a step table, a play button, an add button and an overlay toggle. Right-clicking a
 * row opens a context menu whose actions capture the element's current position, move the element
 * to a step, or add or delete steps. Table refreshes, validation and discards write every
 * trajectory to TrajectoryObjects.json. Item and group listeners drop data for deleted elements
 * and rebase data when a tracked element is moved while it is not being edited.
 */
package trajectories;

import algo.IRvState;
import algo.IRvUpdatable;

import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvAppState.OperationType;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import planning.RvAnimationManager;
import planning.RvMediaPlayer;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import properties.RvConstraints.Mig;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.IEventConsumer;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

/**
 * Besides the dialog itself, the class is the row context-menu provider, the 3D overlay
 * contributor and the item/group listener; the keyboard and IRvUpdatable methods it implements do
 * nothing.
 */
public class TrajectoryBrowser extends JDialog implements IEventConsumer.KeyboardOnly, IRvMenuProvider, IRvCanvasOverlayContributor, @NotNull IRvUpdatable, RvDEItemListener, RvGroupStructureListener {
	/**
	 * Component names that setComponentsEnabled checks to keep the combo box, overlay toggle and
	 * validate button out of the blanket enable/disable.
	 */
	private static final String COMBO_BOX_NAME = "ComboBox";
	private static final String TOGGLE_BUTTON_NAME = "ToggleButton";
	private static final String VALIDATE_BUTTON_NAME = "ValidateButton";

	/**
	 * Lazily created by getCurrent and reused by every later initialize, even after dispose,
	 * because a disposed dialog can be packed and shown again.
	 */
	private static TrajectoryBrowser s_current;
	private static final String FONT = "Arial";
	private static final long serialVersionUID = 1L;
	/**
	 * Visibility as requested through display/undisplay; isActive reports it, and initialize reads
	 * it after a close attempt to learn whether the user kept the dialog open.
	 */
	private boolean isShown = false;
	private DefaultTableModel model;
	/**
	 * Column order must match toModelDataVector; index 2 is the checkbox column named by
	 * columnIndex_clockwise_cb.
	 */
	private static final String[] columnNames = { RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.steps"),
			RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.status"),
			RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.clockwise") };
	private JTable table;
	private JScrollPane scrollPane;

	private final Map<RvDEElement, My4DynScenario> m_mapScenarios = new HashMap<RvDEElement, My4DynScenario>();
	private RvDEElement m_currentElement;
	/**
	 * Data of the element being edited; manageBrowser always makes it an entry of
	 * m_trajectoryDataList, and removeTrajectoryDataIfExists can reset it to null.
	 */
	private TrajectoryData m_currentElementTrajectoryData;
	/**
	 * Every trajectory known to the browser, written out in full by
	 * writeTrajectoryObjectToJsonFile; entries survive closing the dialog and are reused when the
	 * same element is opened again.
	 */
	private List<TrajectoryData> m_trajectoryDataList;
	/**
	 * Changed only through enableValidateButton; when true, closing asks for confirmation and
	 * setComponentsEnabled keeps the validate button enabled.
	 */
	private boolean bTrajectoryModified = false;
	/**
	 * Kept on the singleton, so the overlay on/off choice survives dialog rebuilds; drawOverlay
	 * draws nothing while it is false.
	 */
	private boolean bdrawOverlay = true;
	private JButton m_closeButton;
	private JButton m_cinematicButton;
	private Object data[][];
	/**
	 * Bound to Escape in handleEscapeKey, so Escape follows the same confirm-then-discard path as
	 * the window close button.
	 */
	private transient ActionListener escapeKeyActionListener = (e) -> {
		discardAndCloseDialog();
	};
	/**
	 * Copy of the milestone list taken by saveSnapshot; discardChanges puts it back when the user
	 * cancels.
	 */
	private List<TrajectoryMilestone> tmpTrajectoryMileStones;
	private JLabel m_infoLabel;
	private JPanel m_buttonPanel;
	/**
	 * Shared by the model's column class, the editable check and the model listener, so the
	 * checkbox column is defined in one place.
	 */
	private int columnIndex_clockwise_cb = 2;

	// ************************ CONSTRUCTEURS ************************ //

	public TrajectoryBrowser(Window window) {
		super(window, Dialog.ModalityType.APPLICATION_MODAL);

		m_trajectoryDataList = new ArrayList<TrajectoryData>();
		setLocationRelativeTo(window);
		// setModal(false) overrides the application-modal type given to super, so the dialog is
		// modeless and the rest of the application keeps receiving input while it is open.
		setModal(false);
		// The window close button does nothing by itself; the listener added in
		// handleWindowListener routes it through closeTrajectoryBrowserIfNeeded and its
		// confirmation.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		handleWindowListener();
		handleEscapeKey();
		// Both registrations happen once per instance, which with the singleton means once per
		// application run.
		RvAppState.getCurrent().addOverlayContributor(this);
		startListening();
	}

	// ************************ PUBLIC ************************ //

	public static TrajectoryBrowser getCurrent() {
		if (s_current == null) {
			// The application frame becomes the owner, and the constructor also centres the dialog
			// on it.
			s_current = new TrajectoryBrowser(RvAppState.getCurrent().getApplicationFrame());
		}

		return s_current;
	}

	public static void initialize(@Nullable RvDEElement elem) {
		// Trajectories are played through the 4D module, so without it the user is warned and
		// nothing is opened.
		if (RvMy4DModule.getCurrent() == null) {
			JOptionPane.showMessageDialog(RvAppState.getCurrent().getApplicationFrame(),
					RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.warnLaunchSetting"),
					RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.trajectoryEdition"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		TrajectoryBrowser trajectoryBrowser = TrajectoryBrowser.getCurrent();
		// A browser already showing for another element is closed first, along with its media
		// player, so only one element is edited at a time; if the user keeps it open, nothing
		// else happens.
		if (trajectoryBrowser.isShowing()) {
			// With no unsaved change this disposes at once; with changes it asks, and a refusal
			// leaves isShown true.
			trajectoryBrowser.discardAndCloseDialog();
			if (trajectoryBrowser.isShown) {
				return;
			}
			RvAnimationManager am = RvMy4DModule.getCurrent().getAnimationManager();
			RvMediaPlayer mediaPlayer = am.getMediaPlayer();
			if (mediaPlayer.isShowing()) {
				am.fireMediaPlayerClosed();
				am.getMediaPlayer().dispose();
			}
		}

		// A null element is only logged, though an already shown browser may have been closed
		// above.
		if (elem != null)
			trajectoryBrowser.manageBrowser(elem);
		else
			Rvlog.logger.error("[TRAJECTORY] Source Element should not be null !");
	}

	// ************************ PRIVE ************************ //

	private void setCurrentElement(RvDEElement elem) {
		// The "structure modif light" flag moves from the previous element to the new one; the
		// matrix listeners skip flagged elements, so moving the edited element to capture steps
		// never rebases its own reference.
		if (m_currentElement != null) {
			m_currentElement.setStructureModifLight(false);
		}

		m_currentElement = elem;
		if (m_currentElement != null) {
			m_currentElement.setStructureModifLight(true);
		}

		// A group is assembled and its current properties are stored as its reference before
		// editing; the group branch of getMatFromReferenceToCurrent then reads its delta from the
		// group.
		if (m_currentElement instanceof RvDEItemGroup) {
			RvDEItemGroup group = (RvDEItemGroup) m_currentElement;
			group.assemble(true, true);

			group.storeCurrentPropertiesAsReference();
		}
	}

	/**
	 * Rebuilds the whole content pane, table and model on each call, so nothing from a previous
	 * element's layout is kept.
	 */
	private void manageBrowser(@NotNull RvDEElement elem) {
		setTitle(RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory"));
		JPanel mainPanel = new JPanel(new BorderLayout());
		Mig migLayout = new Mig("fill", "[grow][grow][right]", "[]10[]10[grow][]");
		JPanel bodyPanel = new JPanel(migLayout.construct());
		m_buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));

		// Create object selection area
		setCurrentElement(elem);
		m_currentElementTrajectoryData = null;
		// Looks for existing data with equals; when none is found, new data starts with one empty
		// step, takes the element's current properties as its reference and joins the list.
		for (TrajectoryData traj : m_trajectoryDataList) {
			RvDEElement animatedObject = traj.getAnimatedObject();
			if (m_currentElement.equals(animatedObject)) {
				m_currentElementTrajectoryData = traj;
				break;
			}
		}
		if (m_currentElementTrajectoryData == null) {
			m_currentElementTrajectoryData = new TrajectoryData();
			m_currentElementTrajectoryData.addMilestone(new TrajectoryMilestone());
			m_currentElementTrajectoryData.setAnimatedObject(m_currentElement);

			m_currentElementTrajectoryData.setReferenceProperties(m_currentElement.getCurrentProperties());

			m_trajectoryDataList.add(m_currentElementTrajectoryData);
		}

		data = toModelDataVector(m_currentElementTrajectoryData);

		model = createDefaultModel(data);
		table = new JTable(model);
		// Only edits in the checkbox column reach the milestone; setDataVector fires a structure
		// change whose column is ALL_COLUMNS (-1), so table refreshes do not pass this test.
		model.addTableModelListener((TableModelEvent e) -> {
			int row = e.getFirstRow();
			int column = e.getColumn();
			if (column == columnIndex_clockwise_cb) {
				// The value is a Boolean because toModelDataVector stores isClockWise there and
				// getColumnClass gives the column a Boolean editor.
				Boolean newValue = (Boolean) model.getValueAt(row, column);

				TrajectoryMilestone milestone = m_currentElementTrajectoryData.getMilestone(row);
				if (milestone != null) {
					milestone.setClockWise(newValue);
					RvAppState.getCurrent().refreshAllPanels();
				}
			}
		});

		// The overlay highlights the selected step, so every selection change triggers a repaint.
		table.getSelectionModel().addListSelectionListener(e -> {
			RvAppState.getCurrent().refreshAllPanels();
		});

		// Create close button area
		createValidateButton();

		// Cell strings give column then row; the table below spans the three columns of row 1.
		createObjectSelectionLabel(bodyPanel, "cell 0 0, align left");

		List<RvDEElement> elems = new ArrayList<RvDEElement>();
		elems.add(elem);
		createObjectComboBox(bodyPanel, "cell 1 0, align left", elems);
		createCinematicButton(bodyPanel, "cell 2 0, align right");

		// Create drawing area
		manageStepTabPanel(table, bodyPanel, "cell 0 1 3 1, grow");

		// Create new step button area
		createAddNewStepButton(bodyPanel, "cell 0 2, align left");

		// Create toogle overlay area
		createToogleOverlayButton(bodyPanel, "cell 2 2, align right");

		// Must come after the data lookup, because the label's initial state comes from
		// isAllInfosGathered; it sits left of the close button in the right-aligned flow.
		createStatusLabel();
		m_buttonPanel.add(m_closeButton);

		// Mise en forme
		TitledBorder titleBorder = RvUtilComponent.createCustomTitledBorder(
				"MySurvey_Core.ttc.moduleTrajectory.trajectoryEdition", Color.GRAY, 2, new Font(FONT, Font.BOLD, 14));

		Border margin = BorderFactory.createEmptyBorder(10, 10, 0, 10);
		bodyPanel.setBorder(BorderFactory.createCompoundBorder(margin, titleBorder));
		mainPanel.add(bodyPanel);
		mainPanel.add(m_buttonPanel, BorderLayout.PAGE_END);

		setContentPane(mainPanel);
		// The minimum size is the packed size, so the dialog cannot shrink below its contents.
		pack();
		setMinimumSize(getSize());
		// Expects isShown to be false here, so the toggle shows the dialog.
		toggleDisplay();

		RvAppState.getCurrent().refreshAllPanels();
	}

	private void createToogleOverlayButton(JPanel bodyPanel, String migLayout) {
		RvTranslation toogleOverlayTooltip = new RvTranslation(
				"MySurvey_Core.ttc.moduleTrajectory.displayHideTraj");

		// The icon pair is chosen from the current overlay flag, so a rebuilt button starts in the
		// state the user last chose.
		String drawOn = bdrawOverlay ? "icons/properties/vue3D_orange.png"
				: "icons/properties/vue3D_gris.png";
		String drawOff = !bdrawOverlay ? "icons/properties/vue3D_orange.png"
				: "icons/properties/vue3D_gris.png";
		List<String> listIcons = ButtonFeatures.createIconStates(drawOn, drawOff, drawOff,
				drawOn);

		JToggleButton toggleOverlayButton = ButtonFeatures.createToggleButton(
				RvTranslation.EMPTY, listIcons, "", null, null, toogleOverlayTooltip,
				32);

		toggleOverlayButton.setName(TOGGLE_BUTTON_NAME);
		// Only flips the flag; the repaint lets drawOverlay apply it.
		toggleOverlayButton.addActionListener(action -> {
			bdrawOverlay = !bdrawOverlay;
			RvAppState.getCurrent().refreshAllPanels();
		});

		bodyPanel.add(toggleOverlayButton, migLayout);
	}

	private void createStatusLabel() {
		m_infoLabel = new JLabel();

		Font originalFont = m_infoLabel.getFont();
		Font customFont = originalFont.deriveFont(Font.BOLD | Font.ITALIC, 12);
		m_infoLabel.setFont(customFont);

		// The label starts as "all gathered" only when every step has both a captured placement
		// and a rotation center.
		updateLabel(isAllInfosGathered());

		m_buttonPanel.add(m_infoLabel);
	}

	/**
	 * Only the checkbox column is editable and typed Boolean, which gives it a checkbox renderer
	 * and editor; the other columns are read-only text.
	 */
	private DefaultTableModel createDefaultModel(Object[][] data) {
		return new DefaultTableModel(data, columnNames) {

			private static final long serialVersionUID = 2L;

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				if (columnIndex == columnIndex_clockwise_cb) {
					return Boolean.class;
				}
				return String.class;
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				if (column == columnIndex_clockwise_cb) {
					return true;
				} else {
					return false;
				}
			}
		};
	}

	private void createValidateButton() {
		m_closeButton = new JButton(RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.okButton"));
		m_closeButton.setName(VALIDATE_BUTTON_NAME);
		// Starts disabled and is enabled by enableValidateButton(true) after add, insert, delete
		// or capture.
		m_closeButton.setEnabled(false);
		m_closeButton.addActionListener(action -> {
			finishtrajectoryEdition();
		});
	}

	/**
	 * Replacing the data vector is a structure change that recreates the table's columns, so the
	 * status column width has to be set again after every refresh.
	 */
	private void updateTableModel() {
		model.setDataVector(toModelDataVector(m_currentElementTrajectoryData), columnNames);
		adjustScrollPaneHeight(table, scrollPane);
		adjustStatusColumnWidth();

		// Every refresh persists all trajectories, not just the current one.
		writeTrajectoryObjectToJsonFile();
	}

	private void adjustStatusColumnWidth() {
		TableColumn statutColumn = table.getColumnModel().getColumn(1);
		statutColumn.setPreferredWidth(100);
	}

	/**
	 * One row per milestone holding a 1-based label, the status and the clockwise flag; three
	 * milestones give rows "Étape 1" to "Étape 3", and zero milestones give an empty table.
	 */
	private static Object[][] toModelDataVector(@NotNull final TrajectoryData trajectoryData) {
		final int nbMilestones = trajectoryData.nbMilestones();
		Object[][] data = new Object[nbMilestones][3];
		for (int i = 0; i < nbMilestones; ++i) {
			TrajectoryMilestone milestone = trajectoryData.getMilestone(i);
			int j = 0;
			data[i][j++] = "Étape " + (i + 1);
			data[i][j++] = trajectoryData.getMilestoneStatus(i);
			data[i][j++] = milestone.isClockWise();
		}

		return data;
	}

	private void finishtrajectoryEdition() {
		// Edit-context and manipulator cleanup matches the start of showMediaPlayer, so no
		// manipulator stays attached to the element after validation.
		RvEditContextManager em = RvEditContextManager.getCurrent();
		RvConfigurationManager configManager = em != null
				? em.getStructureModificationManager()
				: null;

		if (configManager != null) {
			configManager.removeAllConfigurationItems();
		}
		RvManipulatorManager.getInstance().clear();

		RvAppState.getCurrent().processChangeInApplication(OperationType.RELEASE_MANIPULATOR,
				null);

		// The snapshot becomes the new baseline for discard, and the play button becomes usable
		// again only when every step is complete.
		saveSnapshot();
		enableValidateButton(false);
		m_cinematicButton.setEnabled(isAllInfosGathered());
	}

	/**
	 * A step is complete only when both its placement matrix and its rotation center are set; for
	 * example, two steps where the second lacks a center give false, while an empty list gives
	 * true.
	 */
	private boolean isAllInfosGathered() {
		List<TrajectoryMilestone> milestones = m_currentElementTrajectoryData.getMileStoneList();
		boolean isAllInfoGathered = true;
		for (TrajectoryMilestone milestone : milestones) {
			if (!(milestone.matFromReferenceIsSet() && milestone.rotationCenterIsSet())) {
				isAllInfoGathered = false;
			}
		}
		return isAllInfoGathered;
	}

	private void updateLabel(boolean isAllInfoGathered) {
		if (isAllInfoGathered) {
			Icon icon = RvUtil.iconFromString("APPICONS/ok.png");

			m_infoLabel.setIcon(icon);
			m_infoLabel.setText(RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.allInfoGathered"));
			m_infoLabel.setForeground(Color.GREEN);
		} else {
			Icon icon = RvUtil.iconFromString("icons/dialogues/warning.png");

			m_infoLabel.setIcon(icon);
			m_infoLabel.setText(RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.allInfoNotGathered"));
			m_infoLabel.setForeground(Color.WHITE);
		}

		// The icon and text change the label's preferred size, hence the relayout of the button
		// panel.
		m_buttonPanel.revalidate();
		m_buttonPanel.repaint();
	}

	private void saveSnapshot() {
		tmpTrajectoryMileStones = new ArrayList<>(m_currentElementTrajectoryData.getMileStoneList());
		writeTrajectoryObjectToJsonFile();
	}

	/**
	 * With no snapshot taken yet nothing is restored; after manageBrowser a snapshot always
	 * exists, since manageStepTabPanel takes one.
	 */
	private void discardChanges() {
		if (tmpTrajectoryMileStones != null) {
			m_currentElementTrajectoryData.setMilestones(tmpTrajectoryMileStones);
		}
	}

	/**
	 * Keeps the modified flag and the validate button in step, because setComponentsEnabled
	 * restores the button from the flag.
	 */
	private void enableValidateButton(boolean isTrajectoryModified) {
		bTrajectoryModified = isTrajectoryModified;
		m_closeButton.setEnabled(isTrajectoryModified);
	}

	private void manageStepTabPanel(JTable table, JPanel mainPanel, String migLayout) {
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.setRowHeight(30);

		table.getTableHeader().setFont(new Font(FONT, Font.BOLD, 12));
		table.getTableHeader().setBackground(Color.GRAY);
		table.getTableHeader().setForeground(Color.WHITE);

		table.addMouseListener(mouseListener(table));

		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(JLabel.CENTER);

		// Centres the cell text of every column present when the table is first built.
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
		}

		scrollPane = new JScrollPane(table);
		// The first refresh sizes the scroll pane and writes the file; the snapshot that follows
		// lets a later discard return to the state the dialog opened with.
		updateTableModel();

		saveSnapshot();

		mainPanel.add(scrollPane, migLayout);
	}

	private MouseAdapter mouseListener(JTable table) {
		return new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				RvMy4DModule module4D = RvMy4DModule.getCurrent();
				RvAnimationManager animationManager = module4D.getAnimationManager();

				// The context menu only acts on a row, so right-click first selects the row under
				// the cursor; it is ignored while the media player is visible, when the dialog is
				// disabled anyway.
				if (SwingUtilities.isRightMouseButton(e) && !animationManager.isMediaPlayerVisible()) {
					int row = table.rowAtPoint(e.getPoint());
					if (row >= 0 && row < table.getRowCount()) {
						table.setRowSelectionInterval(row, row);

						showPopupMenu(e);
					}
				}
			}
		};
	}

	private void adjustScrollPaneHeight(JTable table, JScrollPane scrollPane) {
		int rowCount = table.getRowCount();
		int rowHeight = table.getRowHeight();
		int headerHeight = table.getTableHeader().getPreferredSize().height;
		// Makes the scroll pane exactly as tall as all rows plus the header; with 30-pixel rows
		// and a 20-pixel header, three steps give 110 pixels, and pack then resizes the dialog.
		int totalHeight = (rowCount * rowHeight) + headerHeight;
		scrollPane.setPreferredSize(new Dimension(scrollPane.getWidth(), totalHeight));
		scrollPane.revalidate();
		scrollPane.repaint();
		pack();
	}

	private void createCinematicButton(JPanel panel, String migLayout) {
		List<String> listIcons = ButtonFeatures
				.createIconStates("icons/properties/play.png");

		m_cinematicButton = ButtonFeatures.createButton(
				new RvTranslation("MySurvey_Core.ttc.moduleTrajectory.playKinematicButton"), listIcons, "",
				null, null, null, 16);

		// Playing needs every step complete; add and insert disable the button again until the
		// steps are validated.
		m_cinematicButton.setEnabled(isAllInfosGathered());
		m_cinematicButton.addActionListener(e -> {
			showMediaPlayer();
		});

		panel.add(m_cinematicButton, migLayout);
	}

	public void showMediaPlayer() {
		RvEditContextManager em = RvEditContextManager.getCurrent();
		RvConfigurationManager configManager = em != null
				? em.getStructureModificationManager()
				: null;

		// Drops pending structure-modification items and manipulators before playing, as
		// finishtrajectoryEdition does.
		if (configManager != null) {
			configManager.removeAllConfigurationItems();
		}

		RvManipulatorManager.getInstance().clear();

		RvAppState.getCurrent().processChangeInApplication(OperationType.RELEASE_MANIPULATOR,
				null);

		RvMy4DModule module4D = RvMy4DModule.getCurrent();
		RvMy4DPlanning planning4D = module4D.getMy4DPlanning();

		RvAnimationManager animationManager = module4D.getAnimationManager();

		// The scenario is built from the current steps; it is activated with the planning's active
		// scenarios and date range only when one was produced.
		My4DynScenario scenario = m_currentElementTrajectoryData.createScenario_NEW();
		animationManager.activate(scenario);
		if (scenario != null) {
			animationManager.activateScenario(scenario, true, planning4D.getActifScenarios(),
					planning4D.getFirstScenarioStartDate(), planning4D.getLastScenarioEndDate());
		}
		animationManager.showMediaPlayer();
		animationManager.setAnimationManagerBounds(planning4D.getActifScenarios(),
				planning4D.getFirstScenarioStartDate(), planning4D.getLastScenarioEndDate());
		// Locks the dialog while playing; onMediaPlayerClosed re-enables it once the player is
		// gone.
		setComponentsEnabled(this, false);
	}

	/**
	 * Recurses into children before setting each component, so nested panels are covered; the
	 * combo box is always disabled, the overlay toggle always enabled, and the validate button
	 * follows bTrajectoryModified whatever the requested state.
	 */
	public void setComponentsEnabled(Container container, boolean enabled) {
		for (Component component : container.getComponents()) {
			if (component instanceof Container) {
				setComponentsEnabled((Container) component, enabled);
			}
			if (COMBO_BOX_NAME.equals(component.getName())) {
				component.setEnabled(false);
			} else if (TOGGLE_BUTTON_NAME.equals(component.getName())) {
				component.setEnabled(true);
			} else if (VALIDATE_BUTTON_NAME.equals(component.getName())) {
				component.setEnabled(bTrajectoryModified);
			} else {
				component.setEnabled(enabled);
			}
		}
	}

	private void createAddNewStepButton(JPanel panel, String migLayout) {
		JButton addNewStepButton = new JButton(RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.addNewStepButton"));
		addNewStepButton.addActionListener(e -> {
			addNewStep();
		});
		panel.add(addNewStepButton, migLayout);
	}

	/**
	 * Inserts right after the selected row, so with row 1 selected the new step lands at index 2;
	 * with no selection (-1) it goes to index 0.
	 */
	private void insertNewStepAfter() {
		TrajectoryMilestone trajectoryMilestone = new TrajectoryMilestone();
		int stepIndex = table.getSelectedRow();
		m_currentElementTrajectoryData.insertMilestone(stepIndex + 1, trajectoryMilestone);
		updateTableModel();
		enableValidateButton(true);
		// A new step has no captured data yet, so the play button and status label switch to
		// "incomplete" at once.
		m_cinematicButton.setEnabled(false);
		updateLabel(false);
		RvAppState.getCurrent().refreshAllPanels();
	}

	private void addNewStep() {
		TrajectoryMilestone trajectoryMilestone = new TrajectoryMilestone();
		m_currentElementTrajectoryData.addMilestone(trajectoryMilestone);
		updateTableModel();
		enableValidateButton(true);
		m_cinematicButton.setEnabled(false);
		updateLabel(false);
		RvAppState.getCurrent().refreshAllPanels();
	}

	/**
	 * Moves the element to the placement captured for the selected step, applied from the stored
	 * reference properties; a step without a captured matrix is left alone.
	 */
	private void localizeStep() {
		int stepIndex = table.getSelectedRow();
		TrajectoryMilestone trajectoryMilestone = m_currentElementTrajectoryData.getMilestone(stepIndex);
		Mat4f matFromRefToPlacement_4f = trajectoryMilestone.getMatFromReferenceToMilestoneStart();
		if (matFromRefToPlacement_4f == null) {
			return;
		}
		My4DynScenarioElement.moveObjectFromReference(m_currentElement,
				new Mat4d(matFromRefToPlacement_4f),
				m_currentElementTrajectoryData.getReferenceProperties());
	}

	/**
	 * Reached only from the context menu, which never offers deletion for the first row.
	 */
	private void deleteStep() {
		int stepIndex = table.getSelectedRow();
		m_currentElementTrajectoryData.deleteMilestone(stepIndex);
		updateTableModel();
		updateLabel(isAllInfosGathered());

		enableValidateButton(true);
		RvAppState.getCurrent().refreshAllPanels();
	}

	public void createObjectComboBox(JPanel panel, String migLayout, List<RvDEElement> elems) {
		JComboBox<String> comboBox = new JComboBox<String>();

		comboBox.setName(COMBO_BOX_NAME);

		elems.forEach(elem -> comboBox.addItem(elem.name()));

		comboBox.setPreferredSize(new Dimension(150, 25));

		// Disabled whenever exactly one element is listed, which is always the case from
		// manageBrowser.
		comboBox.setEnabled(elems.size() != 1);

		panel.add(comboBox, migLayout);
	}

	public void createObjectSelectionLabel(JPanel panel, String migLayout) {
		JLabel startPositionLabel = new JLabel(RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.object"));
		startPositionLabel.setFont(new Font(FONT, Font.BOLD, 14));

		panel.add(startPositionLabel, migLayout);
	}

	private void toggleDisplay() {
		if (isShown) {
			undisplay();
		} else {
			display();
		}
	}

	private void display() {
		isShown = true;
		setVisible(isShown);
	}

	private void undisplay() {
		isShown = false;
		setVisible(isShown);
	}

	/**
	 * Hides the dialog, gives the element back to moveObjectFromReference with no step matrix, and
	 * clears its light flag so the matrix listeners track it again.
	 */
	@Override
	public void dispose() {
		undisplay();

		My4DynScenarioElement.moveObjectFromReference(m_currentElement,
				null,
				m_currentElementTrajectoryData == null ? null : m_currentElementTrajectoryData.getReferenceProperties());
		if (m_currentElement != null) {
			m_currentElement.setStructureModifLight(false);
		}
		RvAppState.getCurrent().refreshAllPanels();
		super.dispose();
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Never consumes a key event.
		return false;
	}

	protected void handleEscapeKey() {
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW lets Escape work whichever child component has focus.
		rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();

		createLocalizeMenuEntry(contextualMenuItems);
		createCapturePositionMenuEntry(contextualMenuItems);
		createAddMenyEntry(contextualMenuItems);
		createDeleteMenuEntry(contextualMenuItems);

		return contextualMenuItems;
	}

	private void createCapturePositionMenuEntry(List<IRvMenuItem> contextualMenuItems) {
		addMenuEntry(contextualMenuItems, "MySurvey_Core.ttc.moduleTrajectory.capturePosition",
				"icons/properties/pick.png", this::capturePosition);
	}

	/**
	 * The rotation center is the element's absolute pivot under its current properties; the table
	 * refresh is optional so capturePosition can do a single refresh at the end.
	 */
	private void assignCurrentPivotToCurrentMilestone(boolean bUpdateTableModel) {
		int stepIndex = table.getSelectedRow();
		TrajectoryMilestone milestone = m_currentElementTrajectoryData.getMilestone(stepIndex);

		if (milestone != null) {
			Point3f pivotPosCurrent = m_currentElement
					.getAbsolutePivotPosition(m_currentElement.getCurrentProperties());
			milestone.setRotationCenter(pivotPosCurrent);
			milestone.markRotationCenterAsSet();
			if (bUpdateTableModel) {
				updateTableModel();
			}
		}
	}

	/**
	 * Compute the matrix that locate the current from the reference position in the
	 * trajectory data
	 */
	private Mat4f getMatFromReferenceToCurrent() {
		RvConfigurationManager currProps = m_currentElement.getCurrentProperties();

		Mat4f matFromReferenceToCurrent = null;

		// A group supplies its own delta from the reference stored by setCurrentElement; other
		// items derive it from the "MYMTX" inner-to-world matrices of the current and reference
		// properties.
		if (m_currentElement instanceof RvDEItemGroup) {
			RvDEItemGroup group = (RvDEItemGroup) m_currentElement;
			matFromReferenceToCurrent = new Mat4f(group.getMatDeltaFromReference());
		} else {
			// get the matrix that locate the object from its inner coordinate system to the
			// current world coordinates
			Mat4f matFromInnerToCurrent = (Mat4f) currProps.getConfigurationItem("MYMTX");

			// Compute the matrix to locate the object from its inner coordinate system to
			// the reference world coordinates
			RvConfigurationManager refProps = m_currentElementTrajectoryData.getReferenceProperties();
			Mat4f matFromInnerToReference = (Mat4f) refProps.getConfigurationItem("MYMTX");

			// Compute the matrix to locate the reference world coordinates from the object
			// inner coordinate system
			Mat4f matFromReferenceToInner = RvMatrixTransformation.invert(matFromInnerToReference);

			// Compute the matrix that locate the current from the reference position in the
			// trajectory data
			matFromReferenceToCurrent = RvMatrixTransformation
					.prod(matFromInnerToCurrent, matFromReferenceToInner);
		}
		// Falls back to identity when no matrix could be produced, so a captured step is never
		// null.
		return (matFromReferenceToCurrent != null) ? matFromReferenceToCurrent
				: RvMatrixTransformation.createIdentityMatrix_4f();
	}

	private void capturePosition() {
		int stepIndex = table.getSelectedRow();
		TrajectoryMilestone milestone = m_currentElementTrajectoryData.getMilestone(stepIndex);

		Mat4f matFromReferenceToCurrent = getMatFromReferenceToCurrent();

		milestone.setMatFromReferenceToMilestoneStart(matFromReferenceToCurrent);

		milestone.markMatFromReferenceAsSet();

		// The pivot is stored without a table refresh here, because one follows just below.
		assignCurrentPivotToCurrentMilestone(false);

		updateTableModel();
		enableValidateButton(true);

		updateLabel(isAllInfosGathered());

		RvAppState.getCurrent().refreshAllPanels();
	}

	private void createAddMenyEntry(List<IRvMenuItem> contextualMenuItems) {
		// When the selected row is the last one, the step is appended; otherwise it is inserted
		// after the selection. An empty table with no selection (-1 equals 0 - 1) also appends.
		int stepIndex = table.getSelectedRow();
		addMenuEntry(contextualMenuItems, "MySurvey_Core.ttc.moduleTrajectory.addStep",
				"icons/dialogues/new.png",
				stepIndex == table.getRowCount() - 1 ? this::addNewStep : this::insertNewStepAfter);
	}

	private void createDeleteMenuEntry(List<IRvMenuItem> contextualMenuItems) {
		int stepIndex = table.getSelectedRow();
		// Rows above 0 only, so the first step always stays and no entry appears without a
		// selection.
		if (stepIndex > 0) {
			addMenuEntry(contextualMenuItems, "MySurvey_Core.ttc.moduleTrajectory.deleteStep",
					"icons/contextmenu/pouby.png",
					this::deleteStep);
		}
	}

	private void createLocalizeMenuEntry(List<IRvMenuItem> contextualMenuItems) {
		int stepIndex = table.getSelectedRow();
		TrajectoryMilestone milestone = m_currentElementTrajectoryData.getMilestone(stepIndex);

		// Offered only for a step whose placement has been captured, since localizeStep needs that
		// matrix.
		if (milestone == null || !milestone.matFromReferenceIsSet()) {
			return;
		}
		addMenuEntry(contextualMenuItems, "MySurvey_Core.ttc.moduleTrajectory.localize",
				"icons/contextmenu/localize.png",
				this::localizeStep);
	}

	public void addMenuEntry(List<IRvMenuItem> contextualMenuItems, String itemText, String icon,
			Runnable r) {
		RvTranslation translation = new RvTranslation(itemText);
		IRvMenuItem menuItem = new RvMenuItem(translation, icon, r);
		contextualMenuItems.add(menuItem);
	}

	@Override
	public boolean drawOverlay(Graphics2D graphics, FrameType type, RvPanel panel) {
		// Draws nothing while the dialog is hidden, the overlay is toggled off or the panel has no
		// canvas; the selected row is passed so the data can highlight that step.
		if (!isShowing()) {
			return false;
		}

		if (panel != null && panel.canvas() != null && bdrawOverlay) {

			Vector3d direction = new Vector3d();
			Point3d eye = new Point3d();
			Vector3d up = new Vector3d();

			panel.canvas().getLookAtParameters(direction, eye, up, null);

			if (m_currentElementTrajectoryData != null) {
				m_currentElementTrajectoryData.drawOverlay(graphics, type, panel, table.getSelectedRow());
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isActive(RvPanel panel) {
		// The same answer for every panel: active whenever the dialog is meant to be shown.
		return isShown;
	}

	private void discardAndCloseDialog() {
		// Starts at 0, which equals YES_OPTION and OK_OPTION, so an unmodified trajectory closes
		// without asking; Cancel (2) or closing the prompt (-1) keeps the dialog open.
		int result = 0;
		if (bTrajectoryModified) {
			String confirmDialog = RvTranslation.getString("Base.CONFIRM_CANCEL");
			result = JOptionPane.showConfirmDialog(this,
					confirmDialog,
					RvTranslation.getString("MySurveyAppState.ttc.Cancel"),
					JOptionPane.OK_CANCEL_OPTION);
		}
		if (result == JOptionPane.YES_OPTION) {
			dispose();
			enableValidateButton(false);

			// Restores the last snapshot and rewrites the file, dropping changes since the last
			// validation.
			discardChanges();
			writeTrajectoryObjectToJsonFile();
		}

	}

	/**
	 * Deactivates the scenario, deletes the kinematic of each of its elements (children are cast
	 * to My4DynScenarioElement), then removes the scenario and the animated object from the
	 * planning.
	 */
	public void remove4DElements(RvMy4DModule module4D, My4DynScenario scenario) {
		RvAnimationManager animationManager = module4D.getAnimationManager();
		RvMy4DPlanning planning4D = module4D.getMy4DPlanning();

		// Enlèvement du Player
		animationManager.deactivateScenario(scenario);

		List<My4DynElement> scenarioElmts = scenario.getChildren();

		scenarioElmts.forEach(scenarioElmt -> {
			My4DynKinematic kinematic = ((My4DynScenarioElement) scenarioElmt).getKinematic();
			if (kinematic != null) {
				planning4D.deleteKinematic(kinematic);
			}
		});

		planning4D.removeScenario(scenario);
		planning4D.removeAnimatedObject(m_currentElementTrajectoryData.getAnimatedObject());
	}

	protected void handleWindowListener() {
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				// Passes the current animated object, so the match below succeeds and the close
				// goes through the player shutdown and confirmation.
				closeTrajectoryBrowserIfNeeded(m_currentElementTrajectoryData.getAnimatedObject());
			}
		});
	}

	public void closeTrajectoryBrowserIfNeeded(@NotNull RvDEElement element) {
		if (m_currentElementTrajectoryData == null) {
			return;
		}
		RvAnimationManager am = RvMy4DModule.getCurrent().getAnimationManager();
		RvMediaPlayer mediaPlayer = am.getMediaPlayer();
		// Acts only when the element is the one being edited; other elements leave the dialog and
		// player untouched.
		if (element.equals(m_currentElementTrajectoryData.getAnimatedObject())) {

			if (mediaPlayer.isShowing()) {
				am.fireMediaPlayerClosed();
				am.getMediaPlayer().dispose();
			}

			if (isShowing()) {
				discardAndCloseDialog();
			}
		}

	}

	@Override
	public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec) {
		return false;
	}

	@Override
	public boolean init() {
		return false;
	}

	@Override
	public void stateChanged(IRvState oldState, IRvState newState) {

	}

	@Override
	public void onMediaPlayerClosed(IRvUpdatable scenario) {
		if (scenario instanceof My4DynScenario) {
			My4DynScenario sc = (My4DynScenario) scenario;
			RvMy4DModule module4D = RvMy4DModule.getCurrent();
			RvAnimationManager animationManager = module4D.getAnimationManager();

			if (sc.equals(m_currentElementTrajectoryData.getScenario())) {
				RvDEElement animatedObj = m_currentElementTrajectoryData.getAnimatedObject();

				// The light flag is set while the scenario's elements are removed, so any matrix
				// event for the object raised meanwhile is skipped by the listeners, and the
				// previous value is restored afterwards.
				boolean modifMode = animatedObj != null ? animatedObj.isStructureModifLight() : false;
				if (animatedObj != null) {
					animatedObj.setStructureModifLight(true);
				}

				remove4DElements(RvMy4DModule.getCurrent(), sc);

				if (animatedObj != null) {
					animatedObj.setStructureModifLight(modifMode);
				}

				// The player is expected to be hidden by now, which re-enables the dialog apart
				// from the exempt components.
				setComponentsEnabled(this, animationManager.isMediaPlayerVisible());
			}
		}
	}

	public boolean writeTrajectoryObjectToJsonFile() {
		// The file sits in the active project's DE directory and holds format version 1 with the
		// full trajectory list; an IOException is logged and reported as false.
		File trajectoryObjects = RvSelectionManager.getActiveProject().getDE().dirDE().resolve("TrajectoryObjects.json").toFile();

		Map<String, Object> properties = new HashMap<>(1);
		properties.put("javax.json.stream.JsonGenerator.prettyPrinting", true);

		try {
			SaveData saveData = new SaveData(1, getTrajectoryDataList());
			return RvUtilParsing.writeJson(trajectoryObjects.toPath(), saveData);
		} catch (IOException e) {
			Rvlog.logger.error(e.getMessage());
			return false;
		}
	}

	public List<TrajectoryData> getTrajectoryDataList() {
		return m_trajectoryDataList;
	}

	public void setTrajectoryDataList(List<TrajectoryData> trajectoryDataList) {
		m_trajectoryDataList = trajectoryDataList;
	}

	private void startListening() {
		RvAppState.getCurrent().addDEItemListener(this);
		RvProjectManager.getCurrent().addGroupStructureListener(this);
	}

	@Override
	public void onEventItem(RvDEItemEvent event) {
		switch (event.type()) {
			// Deleting an element closes the dialog if it was being edited and removes its
			// trajectory along with any scenario built from it.
			case ITEM_DELETED: {
				RvDEElement elem = event.item();
				if (elem == null) {
					break;
				}

				closeTrajectoryBrowserIfNeeded(elem);
				removeTrajectoryDataIfExists(elem);
			}
				break;
			case MATRIX_MODIFIED: {
				RvDEItem item = event.item();
				if (item == null) {
					break;
				}

				// Skips the element being edited and elements flagged during scenario cleanup.
				if (item.isStructureModifLight()) {
					break;
				}

				TrajectoryData concernedTrajData = getTrajectoryData(item);
				if (concernedTrajData == null) { // no concerned trajectory data found
					break;
				}

				RvConfigurationManager refProps = concernedTrajData.getReferenceProperties();
				Mat4f matInnerToData_ref = item.getMatInnerToData(refProps);

				RvConfigurationManager newRefProps = item.getCurrentProperties();
				Mat4f matInnerToData_newRef = item.getMatInnerToData(newRefProps);

				// The delta maps the old reference's inner-to-data matrix to the current one; the
				// data receives its inverse and then takes the current properties as its new
				// reference, and the result is saved.
				Mat4f matDelta = RvMatrixTransformation.prod(matInnerToData_newRef,
						RvMatrixTransformation.invert(matInnerToData_ref));

				if (matDelta != null) {
					Rvlog.logger.debug("element " + item.name()
							+ " => TODO : apply to the reference this matrix \n" + matDelta);

					// apply the matrix to the reference matrix in the trajectory data
					concernedTrajData.applyDeltaFromReference(RvMatrixTransformation.invert(matDelta));

					concernedTrajData.setReferenceProperties(item.getCurrentProperties());

					writeTrajectoryObjectToJsonFile();
				}
			}
				break;
			default:
				break;
		}
	}

	private TrajectoryData getTrajectoryData(RvDEElement concernedElement) {
		if (concernedElement == null) {
			return null;
		}
		TrajectoryData concernedTrajData = null;
		// Matches by identity, unlike the equals lookup in manageBrowser, and falls back to the
		// current data when the list holds no match.
		if (!RvUtil.isNullOrEmpty(m_trajectoryDataList)) {
			for (TrajectoryData trajData : m_trajectoryDataList) {
				if (trajData.getAnimatedObject() == concernedElement) {
					concernedTrajData = trajData;
					break;
				}
			}
		}
		if (concernedTrajData == null && (m_currentElementTrajectoryData != null
				&& m_currentElementTrajectoryData.getAnimatedObject() == concernedElement)) {
			concernedTrajData = m_currentElementTrajectoryData;
		}
		return concernedTrajData;
	}

	public boolean removeTrajectoryDataIfExists(@NotNull RvDEElement elem) {
		TrajectoryData concernedTrajData = getTrajectoryData(elem);

		if (concernedTrajData == null) {
			return false;
		}
		if (!RvUtil.isNullOrEmpty(m_trajectoryDataList)) {
			m_trajectoryDataList.remove(concernedTrajData);
		}

		RvMy4DModule module4D = RvMy4DModule.getCurrent();
		RvMy4DPlanning planning4D = module4D.getMy4DPlanning();

		// Any planning scenario equal to the trajectory's scenario is torn down with its
		// kinematics.
		Predicate<My4DynScenario> predicate = candidate -> candidate
				.equals(concernedTrajData.getScenario());

		List<My4DynScenario> scenariosToRemove = planning4D.getFilteredScenarios(predicate);

		for (My4DynScenario scn : scenariosToRemove) {
			remove4DElements(RvMy4DModule.getCurrent(), scn);
		}

		// If the removed data was on screen, the dialog is hidden and the current element and data
		// are cleared.
		if ((m_currentElementTrajectoryData == concernedTrajData) && isShown) {
			undisplay();
			m_currentElementTrajectoryData = null;
			m_currentElement = null;
		}

		writeTrajectoryObjectToJsonFile();

		return true;
	}

	@Override
	public void onEventGroup(RvGroupStructureEvent event) {
		switch (event.type()) {
			case MATRIX_MODIFIED: {
				RvGroupStructureNode gsnode = event.getGroupStructureNode();
				RvDEElement elem = gsnode != null ? gsnode.getItemGroup() : null;

				if (elem == null) {
					break;
				}

				if (elem.isStructureModifLight()) {
					break;
				}

				TrajectoryData concernedTrajData = getTrajectoryData(elem);
				if (concernedTrajData == null) { // no concerned trajectory data found
					break;
				}

				if (event.type() != RvDEItemEvent.Type.MATRIX_MODIFIED) {
					break;
				}

				// Only the END stage of a relative move is applied, so a drag is folded into the
				// reference once; absolute matrices are ignored.
				switch (event.getStage()) {
					case END:

						Mat4d matDelta4d = event.isRelative() ? event.getMatrix() : null;
						Mat4f matDelta = matDelta4d != null ? new Mat4f(matDelta4d) : null;

						if (matDelta != null) {
							concernedTrajData
									.applyDeltaFromReference(RvMatrixTransformation.invert(matDelta));

							concernedTrajData.setReferenceProperties(elem.getCurrentProperties());

							writeTrajectoryObjectToJsonFile();
						}
						break;
					default:
						break;
				}
			}
				break;
			// A removed group is handled like a deleted item: close if edited, then drop its data.
			case GROUP_REMOVED: {
				RvGroupStructureNode gsnode = event.getGroupStructureNode();
				if (gsnode == null) {
					break;
				}

				RvDEItemGroup group = gsnode.getItemGroup();
				if (group == null) {
					break;
				}

				closeTrajectoryBrowserIfNeeded(group);
				removeTrajectoryDataIfExists(group);
			}
				break;
			case GROUPS_REMOVED: {
				// Recupere la liste des concernedGroups et des concernedItems de l'evenement
				List<RvDEItemGroup> groups = event.getConcernedGroups();
				List<RvDEItem> items = event.getConcernedItems();

				// The set removes duplicates, so an element listed more than once is processed
				// once.
				Set<RvDEElement> allTheseElems = new HashSet<RvDEElement>();
				if (!RvUtil.isNullOrEmpty(groups)) {
					allTheseElems.addAll(groups);
				}
				if (!RvUtil.isNullOrEmpty(items)) {
					allTheseElems.addAll(items);
				}

				for (RvDEElement elem : allTheseElems) {
					closeTrajectoryBrowserIfNeeded(elem);
					removeTrajectoryDataIfExists(elem);
				}
			}
				break;
			default:
				break;
		}
	}

}
