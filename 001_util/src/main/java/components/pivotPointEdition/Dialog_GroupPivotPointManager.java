/*
 * Shows a modal table of the public pivots found in a group of items and lets the user pick which
 * one is active, writing that choice back to the group only on apply. The constructor builds the
 * layout, fills the GroupPivotPointManager table from the group's public item/pivot pairs and
 * marks the group's current selection as the active record. Apply and cancel both end in dispose,
 * which unregisters the dialog as a keyboard consumer after the constructor registered it. isOk
 * tells the caller which of the two closed it, once the modal call returns.
 */
package components.pivotPointEdition;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javafx.util.Pair;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

/**
 * <p>
 * A dialog used to manage pivots in an RvDEItemGroup object
 * </p>
 */
public class Dialog_GroupPivotPointManager extends JDialog implements FolderPanelListener, IEventConsumer.KeyboardOnly {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();

	private JPanel pnl_pivotPointTable;
	private JLabel lbl_concernedObject;
	private JLabel lbl_summary;
	/**
	 * Group whose selected public pivot is read on opening and replaced on apply.
	 */
	private RvDEItemGroup m_group;
	private GroupPivotPointManager groupPivotPointManager;
	/**
	 * Bound to Escape in the constructor, so Escape behaves exactly like the cancel button.
	 */
	ActionListener escapeKeyActionListener = e1 -> discardAndCloseDialog();
	private JButton btn_applyAndClose, btn_cancelAndClose;
	private JPanel panel;
	/**
	 * Stays false unless the apply path runs; cancel, Escape and the window close box leave it
	 * false.
	 */
	private boolean bOk = false;

	/**
	 * Meant to be read after setVisible(true) returns, since the dialog is application modal and
	 * that call blocks until the dialog is disposed.
	 */
	public boolean isOk() {
		return bOk;
	}

	/**
	 * Constructor
	 *
	 * @param group       : The PivotPoints of this group will be manipulated,
	 * @param parentFrame : parent windows
	 */
	public Dialog_GroupPivotPointManager(final @NotNull RvDEItemGroup group,
			final @Nullable Window parentFrame) {
		super(parentFrame, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle(Translation.getString("Dialog_pivotPointManager.ttc.mySharings"));

		try {
			m_group = (group);

			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			// WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever child component currently has
			// focus.
			rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

			setSize(666, 418);
			getContentPane().setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));
			{
				contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
				getContentPane().add(contentPanel, "cell 0 0,grow, hidemode 3");
				contentPanel.setLayout(new MigLayout("ins 0",
						"[][][grow]",
						"[30px:n][40px:n][grow][30px:n]" // Rows
				));
				{
					lbl_concernedObject = new JLabel(Translation.getString("Dialog_pivotPointManager.ttc.mesPartages"));
					lbl_concernedObject.setFont(new Font("Tahoma", Font.BOLD, 12));
					contentPanel.add(lbl_concernedObject, "cell 0 0");
				}

				pnl_pivotPointTable = new JPanel();
				pnl_pivotPointTable.setBounds(0, 115, 584, 326);
				contentPanel.add(pnl_pivotPointTable, "hidemode 3,cell 0 2 3 1,grow");
				pnl_pivotPointTable.setLayout(new MigLayout("ins 0",
						"[grow]",
						"[grow][grow]"));
				{
					JScrollPane scrollPane = new JScrollPane();
					pnl_pivotPointTable.add(scrollPane, "cell 0 0,grow");
					{
						{
							groupPivotPointManager = new GroupPivotPointManager();
							scrollPane.setViewportView(groupPivotPointManager.getGroupPivotPointsTable());
						}
					}
				}
				{
					lbl_summary = new JLabel("Nombre de pivots : ");
					contentPanel.add(lbl_summary, "cell 0 3,grow");
				}

				// The listener skips events flagged as still adjusting, so a mouse drag over rows
				// triggers the handler once, when the selection settles.
				groupPivotPointManager.getGroupPivotPointsTable().getSelectionModel()
						.addListSelectionListener(customListSelectionListener());

				// Widths are set by model index; they land on the intended columns because no
				// column has been moved or hidden at this point.
				TableColumnModel columnModel = groupPivotPointManager.getGroupPivotPointsTable().getColumnModel();
				columnModel.getColumn(GroupPivotPointManager.GroupPivotPointTableModel.GroupPivotPointColumn.activeColumn.getIndex()).setPreferredWidth(30);
				columnModel.getColumn(GroupPivotPointManager.GroupPivotPointTableModel.GroupPivotPointColumn.inDataSysColumn.getIndex()).setPreferredWidth(30);
				columnModel.getColumn(GroupPivotPointManager.GroupPivotPointTableModel.GroupPivotPointColumn.itemNameColumn.getIndex()).setPreferredWidth(100);
				columnModel.getColumn(GroupPivotPointManager.GroupPivotPointTableModel.GroupPivotPointColumn.nameColumn.getIndex()).setPreferredWidth(100);
				columnModel.getColumn(GroupPivotPointManager.GroupPivotPointTableModel.GroupPivotPointColumn.commentColumn.getIndex()).setPreferredWidth(100);
				groupPivotPointManager.getGroupPivotPointsTable().setAutoCreateRowSorter(true);

			}

			setLocationRelativeTo(parentFrame);
			{ // add pivots
				// The selected pair is matched by reference on both item and pivot, so an equal
				// but distinct pair is not recognised, and if several entries match the last one
				// wins. Example: if the selection holds the same item and pivot objects as the
				// third entry, selectedPivotIndex becomes 2. With no selection, no match or an
				// empty list it stays -1, and that -1 is still passed to setActiveRecordIndex.
				Pair<RvDEItem, RvPivot> selectedPivot = m_group.getSelectedPublicItemPivot();
				int selectedPivotIndex = -1;
				List<Pair<RvDEItem, RvPivot>> pivots = m_group.getPublicItemPivots();
				if (!RvUtil.isNullOrEmpty(pivots)) {
					for (int i = 0; i < pivots.size(); i++) {
						Pair<RvDEItem, RvPivot> pivot = pivots.get(i);
						groupPivotPointManager.addPivotPoint(pivot);
						if (selectedPivot != null)
							if (pivot.getKey() == selectedPivot.getKey() && pivot.getValue() == selectedPivot.getValue())
								selectedPivotIndex = i;
					}
				}
				groupPivotPointManager.setActiveRecordIndex(selectedPivotIndex);
			}
			{
				panel = new JPanel();
				contentPanel.add(panel, "cell 1 3 2 1,grow");
				panel.setLayout(new MigLayout("ins 0", "[][grow]", "[grow]"));
				{
					btn_cancelAndClose = new JButton(Translation.getString("Dialog_PivotPointManager.btn_cancel.text"));
					btn_cancelAndClose.addActionListener(e -> discardAndCloseDialog());
					btn_cancelAndClose.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 16));
					panel.add(btn_cancelAndClose, "cell 0 0,grow");
				}
				{
					btn_applyAndClose = new JButton(
							Translation.getString("Dialog_PivotPointManager.btnAppliquerEtFermer.text"));
					btn_applyAndClose.addActionListener(e -> saveAndCloseDialog());
					btn_applyAndClose.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 16));
					panel.add(btn_applyAndClose, "cell 1 0,grow");
				}
			}

			// Registered last, once every component exists; dispose removes it again.
			MySurveyAppState.getCurrent().pushConsumer(this);
		} catch (Exception e) {
			Rvlog.logger.error("Error in Dialog_PivotPointManager constructor {}", e.getMessage());
		}
	}

	private ListSelectionListener customListSelectionListener() {
		return lse -> {
			if (!lse.getValueIsAdjusting())
				processtableSelection();
		};
	}

	protected void processtableSelection() {
		int row = groupPivotPointManager.getGroupPivotPointsTable().getSelectedRow();
	}

	public void discardAndCloseDialog() {
		bOk = false;
		this.dispose();
	}

	public void saveAndCloseDialog() {
		// Only the active record is written back; all panels are refreshed before the dialog
		// closes.
		m_group.setSelectedPublicItemPivot(groupPivotPointManager.getCurrentActiveRecord());
		RvAppState.getCurrent().refreshAllPanels();
		// Set before dispose so the caller, resumed when the modal dialog closes, reads true.
		bOk = true;
		this.dispose();
	}

	@Override
	public void fieldsModified(final FolderPanelEvent e) {
		// Refreshes the table when folder-panel fields report a change.
		groupPivotPointManager.refresh();
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		return true;
	}

	@Override
	public void dispose() {
		// Runs for apply, cancel, Escape and the close box alike, so the consumer pushed in the
		// constructor is removed before the window goes away.
		MySurveyAppState.getCurrent().removeConsumer(this);
		super.dispose();
	}
}
