/*
 * A modal dialog lets the user view, add, delete and edit the pivots of one RvDEItem in a sortable
 * table owned by a PivotPointManager. The constructor builds the layout, loads the item's pivots
 * into the table and registers the dialog as a keyboard consumer with the app state. Table edits
 * touch only the manager's records until the user applies them: saveAndCloseDialog merges them
 * back into the item by position, while cancel, Escape and the window close button only dispose.
 * dispose unregisters the consumer, and isOk tells the caller which close path was taken.
 */
package components.pivotPointEdition;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvPivot;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import object.obj3d.volumes.RvGenericCylinderItem;

import org.jdesktop.swingx.JXTable;

import preferences.Translation;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvIconHelper;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

/**
 * <p>
 * A dialog used to manage pivots in a RvDEItem object
 * </p>
 */
public class Dialog_PivotPointManager extends JDialog implements FolderPanelListener, IEventConsumer.KeyboardOnly {

	private static final long serialVersionUID = 2627537664082565699L;
	private final JPanel contentPanel = new JPanel();

	private JPanel pnl_pivotPointTable;
	private JLabel lbl_concernedObject;
	private JButton btn_addPivot, btn_deletePivot;
	private JLabel lbl_summary;
	/**
	 * Item whose pivots are edited; it is modified only in saveAndCloseDialog.
	 */
	private RvDEItem m_item;
	private PivotPointManager pivotPointManager;
	ActionListener escapeKeyActionListener = e1 -> discardAndCloseDialog();
	private JButton btn_applyAndClose, btn_cancelAndClose;
	private JPanel panel;
	/**
	 * Set to true only by saveAndCloseDialog and to false by discardAndCloseDialog, so it stays
	 * false when the window is closed from its frame.
	 */
	private boolean bOk = false;

	public boolean isOk() {
		return bOk;
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Standalone launcher that opens the dialog on a new cylinder item with no parent window.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				RvDEItem item = new RvGenericCylinderItem();
				Dialog_PivotPointManager testDialog = new Dialog_PivotPointManager(item, null);
				testDialog.setVisible(true);
			}
		});
	}

	/**
	 * Constructor
	 *
	 * @param item        : The PivotPoints of this item will be manipulated,
	 * @param parentFrame : parent windows
	 */
	public Dialog_PivotPointManager(final @NotNull RvDEItem item, final @Nullable Window parentFrame) {
		// APPLICATION_MODAL makes setVisible(true) block until dispose, so the caller can read
		// isOk right afterwards.
		super(parentFrame, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle(Translation.getString("Dialog_pivotPointManager.ttc.mySharings"));

		try {
			m_item = (item);

			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			// WHEN_IN_FOCUSED_WINDOW fires Escape whichever child has focus, including the table.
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
				{
					btn_deletePivot = new JButton(Translation.getString("Dialog_PivotPointManager.btnUpprimerLePivot.text_1"));
					btn_deletePivot.addActionListener(e -> {
						// The selected view row is mapped to a model index because the table sorts
						// rows; the row is removed only when the item reports ENABLED for that
						// index, and the item itself is not touched until apply.
						int row = pivotPointManager.getPivotPointsTable().getSelectedRow();
						if (row >= 0)
							row = pivotPointManager.getPivotPointsTable().convertRowIndexToModel(row);
						if (m_item.isPivotEditable(row) == IProperty.EditableState.ENABLED)
							pivotPointManager.getPivotPointsTableModel().removeRow(row);
						updateSummary();
					});
					btn_deletePivot.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "pouby_24.png", 24));
					contentPanel.add(btn_deletePivot, "cell 0 1,alignx right,growy");
				}
				{
					btn_addPivot = new JButton(" " + Translation.getString("Dialog_PivotPointManager.btnNewButton.text"));
					btn_addPivot.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "new.png", 16));
					btn_addPivot.addActionListener(e -> {
						// The new pivot is appended as the last row, then selected and opened for
						// name editing; with 3 rows the index is 2 and editCellAt prefills
						// "Pivot3". The name column index is converted to a view index because
						// columns can be hidden or reordered.
						pivotPointManager.addPivotPoint(new RvPivot());
						updateSummary();
						JXTable table = pivotPointManager.getPivotPointsTable();
						int index = table.getRowCount() - 1;
						int iCol = table.convertColumnIndexToView(PivotPointManager.PivotPointTableModel.PivotPointColumn.nameColumn.getIndex());
						pivotPointManager.getPivotPointsTable().setRowSelectionInterval(index, index);
						editCellAt(table, index, iCol);
					});
					contentPanel.add(btn_addPivot, "flowx,cell 2 1,grow");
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
							// Must be created before the selection listener and column settings
							// below, which all dereference pivotPointManager.
							pivotPointManager = new PivotPointManager(m_item);
							scrollPane.setViewportView(pivotPointManager.getPivotPointsTable());
						}
					}
				}
				{
					lbl_summary = new JLabel("Nombre de pivots : ");
					contentPanel.add(lbl_summary, "cell 0 3,grow");
				}

				pivotPointManager.getPivotPointsTable().getSelectionModel()
						.addListSelectionListener(customListSelectionListener());

				// Id and edit-mode columns are hidden; the widths that follow are preferred pixel
				// widths.
				pivotPointManager.setColumInvisible(PivotPointManager.PivotPointTableModel.PivotPointColumn.idColumn.getIndex());
				pivotPointManager.setColumInvisible(PivotPointManager.PivotPointTableModel.PivotPointColumn.editModeColumn.getIndex());
				TableColumnModel columnModel = pivotPointManager.getPivotPointsTable().getColumnModel();
				columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.activeColumn.getIndex()).setPreferredWidth(30);
				columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.publicColumn.getIndex()).setPreferredWidth(30);
				columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.idColumn.getIndex()).setPreferredWidth(20);
				columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.nameColumn.getIndex()).setPreferredWidth(100);
				columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.XColumn.getIndex()).setPreferredWidth(50);
				columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.YColumn.getIndex()).setPreferredWidth(50);
				columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.ZColumn.getIndex()).setPreferredWidth(50);
				columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.inDataSysColumn.getIndex()).setPreferredWidth(30);
				columnModel.getColumn(PivotPointManager.PivotPointTableModel.PivotPointColumn.commentColumn.getIndex()).setPreferredWidth(100);
				// Turning on the row sorter is why row indices elsewhere are converted between
				// view and model.
				pivotPointManager.getPivotPointsTable().setAutoCreateRowSorter(true);

			}

			setLocationRelativeTo(parentFrame);
			{ // add pivots
				// Pivots are loaded only after the table is configured, and the item's selected
				// pivot becomes the active record; delete starts disabled until a selection is
				// evaluated.
				for (RvPivot pivot : m_item.getPivots())
					pivotPointManager.addPivotPoint(pivot);
				pivotPointManager.setActiveRecordIndex(m_item.selectedPivotIndex());
				btn_deletePivot.setEnabled(false);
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
			// While registered, every key event reaches consumeKeyEvent; dispose removes the
			// registration.
			MySurveyAppState.getCurrent().pushConsumer(this);
		} catch (Exception e) {
			Rvlog.logger.error("Error in Dialog_PivotPointManager constructor {}", e.getMessage());
		}
	}

	private ListSelectionListener customListSelectionListener() {
		return lse -> {
			// Skips intermediate events during a drag so buttons are recomputed once per final
			// selection.
			if (!lse.getValueIsAdjusting())
				processtableSelection();
		};
	}

	private void editCellAt(JXTable table, int iRow, int iCol) {
		// Scrolls to the cell, selects it and starts editing; if the editor is a text field it
		// gets focus and a 1-based default name, fully selected so typing replaces it.
		table.scrollRectToVisible(new Rectangle(table.getCellRect(iRow, iCol, true)));
		table.changeSelection(iRow, iCol, false, false);
		table.editCellAt(iRow, iCol);

		Component comp = table.getEditorComponent();
		if (comp instanceof JTextField) {
			comp.requestFocusInWindow();
			JTextField ta = (JTextField) comp;
			ta.setText("Pivot" + (iRow + 1)); // set a new default name
			ta.selectAll();
		}
	}

	protected void processtableSelection() {
		// getSelectedRow gives -1 when nothing is selected; when no record comes back, delete is
		// disabled. Add depends only on the item, while delete also needs the pivot itself to be
		// editable.
		int row = pivotPointManager.getPivotPointsTable().getSelectedRow();
		if (row >= 0)
			row = pivotPointManager.getPivotPointsTable().convertRowIndexToModel(row);
		RvPivot pivot = pivotPointManager.getTableModel().getRecord(row);
		boolean canEdit = pivot != null ? m_item.canEditPivots() && pivot.isEditable() : false;
		btn_addPivot.setEnabled(m_item.canEditPivots());
		btn_deletePivot.setEnabled(canEdit);
	}

	public void discardAndCloseDialog() {
		bOk = false;
		this.dispose();
	}

	public void saveAndCloseDialog() {
		// Merges the table into the item by position. For example, with 2 existing pivots and 3
		// rows, rows 0 and 1 update the existing pivots in place, where an editable pivot takes
		// every field and a non-editable one takes only its public flag. Row 2 is appended as a
		// copy, so the item never shares the table's record.
		List<RvPivot> editedPivots = pivotPointManager.getListOfPivotPointRecords();
		int actualPivots = m_item.nbPivots();
		int newPivots = editedPivots.size();
		int totalUD = 0;
		for (int i = 0; i < newPivots; i++) {
			RvPivot local = editedPivots.get(i);
			if (i < actualPivots) {
				RvPivot previousPivot = m_item.getPivot(i);
				RvPivot updatedPivot = previousPivot;
				if (updatedPivot.isEditable())
					updatedPivot.set(local);
				else
					updatedPivot.setPublic(local.isPublic());
				m_item.updatePivotWith(i, updatedPivot);
			} else { // add the new pivot
				m_item.addLocalUserDefinedPivot_DUM(local.getCopy());
			}
			// Counts user-defined rows so trimUserDefinedPivots receives the number that the table
			// now holds.
			if (local.getType() == RvPivot.TypePivot.USER_DEFINED)
				totalUD++;
		}
		m_item.trimUserDefinedPivots(totalUD);
		// After the pivots are written back, the active row becomes the selected pivot, a
		// modification event is fired and all panels refresh.
		m_item.setSelectedPivotIndex(pivotPointManager.getActiveRecordIndex(), true);
		m_item.fireEventSpecificDataModified(false);
		RvAppState.getCurrent().refreshAllPanels();
		bOk = true;
		this.dispose();
	}

	@Override
	public void fieldsModified(final FolderPanelEvent e) {
		// Re-reads the table when a folder panel reports modified fields.
		pivotPointManager.refresh();
	}

	private void updateSummary() {
		// Counts view rows, so it matches what the table shows after adds and deletes.
		lbl_summary.setText("Nombre de pivots : " + pivotPointManager.getPivotPointsTable().getRowCount());
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Returning true claims every key event, so application commands are not triggered while
		// the dialog is open.
		return true;
	}

	@Override
	public void dispose() {
		// for stopping consuming app commands
		MySurveyAppState.getCurrent().removeConsumer(this);
		// Every close path, including DISPOSE_ON_CLOSE, runs through here, so the consumer is
		// always removed before the window is released.
		super.dispose();
	}
}
