/*
 * Modal dialog for editing a project item's point options in a table before they are written back
 * to the item. The constructor lays out the controls, fills a table controller with the item's
 * current options and registers the dialog with the application context. Add and remove change
 * only the table's copies. Save writes them back to the item, while cancel, Escape and closing the
 * window throw them away; getAccepted tells the caller afterwards which of these happened. All the
 * text shown comes from a label array that is rebuilt when the class loads.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

public class PointListDialog extends JDialog implements DataHolderListener, KeyHandler
{
	private static final long serialVersionUID = 2627537664082565699L;
	private final JPanel contentPanel = new JPanel();
	private JPanel panel;
	private JLabel lblOptions;
	private JButton btnAdd;
	private JButton btnRemove;
	private JLabel lblTotal;
	private ProjectItem m_Module;
	/**
	 * Holds the rows being edited; the item itself is changed only in save.
	 */
	private RecordTableController m_cModptoionTable;
	ActionListener escapeListener = e -> cancel();
	private JButton btnGo;
	private JButton btnCancel;
	private JPanel buttonPane;
	/**
	 * Becomes true only in save; cancel and Escape set it to false, and closing the window leaves
	 * it at false.
	 */
	private boolean m_bAccepted = false;
	
	public boolean getAccepted(){return m_bAccepted;}

	/**
	 * Launch the application.
	 */
	public static void main(String[] ao_Args)
	{
		// The launcher is handed to the event queue, so the dialog is built on the Swing event
		// thread.
		EventQueue.invokeLater(new PointListDialogLauncher());
	}
	
	/**
	 * Constructor
	 */
	public PointListDialog(@NotNull ProjectItem od_Module, @Nullable Window ownerWindow)
	{
		// Application modality blocks input to the application's other windows until this dialog
		// is disposed.
		super(ownerWindow, Dialog.ModalityType.APPLICATION_MODAL);
		boolean stop = Environment.isDebugMode();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		String title = labels[14];
		this.setTitle(SwingMessages.lookupOrDefault(title));
		
		try
		{
			m_Module = od_Module;
			
			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			// Escape works anywhere in the focused window and runs cancel, the same as the Cancel
			// button.
			getRootPane().registerKeyboardAction(escapeListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			setSize(666, 418);
			String layout = labels[12];
			getContentPane().setLayout(new MigLayout(layout, labels[5], labels[27]));
			contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(contentPanel, labels[17]);
			contentPanel.setLayout(new MigLayout(labels[26], labels[32], labels[20]));
			
			lblOptions = new JLabel(SwingMessages.lookupOrDefault(labels[18]));
			lblOptions.setFont(new Font(labels[28], Font.BOLD, 12));
			contentPanel.add(lblOptions, labels[6]);
			
			btnRemove = new JButton(SwingMessages.lookupOrDefault(labels[13]));
			btnRemove.addActionListener(e->
			{
				int modelRow = m_cModptoionTable.getTable().getSelectedRow();
				// A row is removed only if its edit mode is ENABLED, but the count label is
				// updated either way.
				if (m_Module.getEditMode(modelRow) == EditMode.ENABLED)
				{
					m_cModptoionTable.getModel().removeItem(modelRow);
				}
				updateRowCount();
			});
			btnRemove.setIcon(IconLoader.getIcon(labels[10], labels[15], 24));
			contentPanel.add(btnRemove, labels[16]);
			
			btnAdd = new JButton(" " + SwingMessages.lookupOrDefault(labels[25]));
			btnAdd.setIcon(IconLoader.getIcon(labels[21], labels[1], 16));
			btnAdd.addActionListener(e->
			{
				m_cModptoionTable.addItem(new ModuleOption());
				updateRowCount();
				
				JXTable table = m_cModptoionTable.getTable();
				// The new row is selected as the last view row, and its name cell is opened for
				// editing.
				int viewRow = table.getRowCount() - 1;
				// The name column's model index is turned into a view index, because hidden
				// columns shift the view positions.
				int viewCol = table.convertColumnIndexToView(Environment.nameColumn.index());
				m_cModptoionTable.getTable().setRowSelectionInterval(viewRow, viewRow);
				editCell(table, viewRow, viewCol);
			});
			contentPanel.add(btnAdd, labels[22]);
			
			panel = new JPanel();
			panel.setBounds(0, 115, 584, 326);
			contentPanel.add(panel, labels[11]);
			panel.setLayout(new MigLayout(labels[26], labels[27], labels[24]));
			
			JScrollPane scrollPane = new JScrollPane();
			panel.add(scrollPane, labels[29]);
			
			m_cModptoionTable = new RecordTableController(m_Module);
			scrollPane.setViewportView(m_cModptoionTable.getTable());
			
			lblTotal = new JLabel(labels[2]);
			contentPanel.add(lblTotal, labels[7]);
			
			m_cModptoionTable.getTable().getSelectionModel().addListSelectionListener(selectionListener());
			
			// The id and edit-mode columns stay in the model but are hidden from the user.
			m_cModptoionTable.hideColumn(Environment.idColumn.index());
			m_cModptoionTable.hideColumn(Environment.editModeColumn.index());
			
			TableColumnModel columnModel = m_cModptoionTable.getTable().getColumnModel();
			columnModel.getColumn(Environment.activeColumn.index()).setPreferredWidth(30);
			columnModel.getColumn(Environment.publicColumn.index()).setPreferredWidth(30);
			columnModel.getColumn(Environment.idColumn.index()).setPreferredWidth(20);
			columnModel.getColumn(Environment.nameColumn.index()).setPreferredWidth(100);
			columnModel.getColumn(Environment.XColumn.index()).setPreferredWidth(50);
			columnModel.getColumn(Environment.YColumn.index()).setPreferredWidth(50);
			columnModel.getColumn(Environment.ZColumn.index()).setPreferredWidth(50);
			columnModel.getColumn(Environment.inDataSysColumn.index()).setPreferredWidth(30);
			columnModel.getColumn(Environment.commentColumn.index()).setPreferredWidth(100);
			
			m_cModptoionTable.getTable().setAutoCreateRowSorter(true);

			setLocationRelativeTo(ownerWindow);
			
			// unless the flag is set, the first element is taken before hasNext() is checked
			Iterator<ModuleOption> it = m_Module.getOptions().iterator();
			for (boolean checked = stop; !checked || it.hasNext(); checked = true)
			{
				ModuleOption option = it.next();
				m_cModptoionTable.addItem(option);
			}
			
			// Restores the item's current index in the table; Remove stays disabled until a
			// selection change runs updateButtons.
			m_cModptoionTable.setIndex(m_Module.getCurrentIndex());
			btnRemove.setEnabled(false);
			
			buttonPane = new JPanel();
			contentPanel.add(buttonPane, labels[3]);
			buttonPane.setLayout(new MigLayout(labels[26], labels[4], labels[27]));
			
			btnCancel = new JButton(SwingMessages.lookupOrDefault(labels[30]));
			btnCancel.addActionListener(e -> cancel());
			
			btnCancel.setIcon(IconLoader.getIcon(labels[21], labels[33], 16));
			buttonPane.add(btnCancel, labels[19]);
			
			btnGo = new JButton(SwingMessages.lookupOrDefault(labels[8]));
			btnGo.addActionListener(e -> save());
			btnGo.setIcon(IconLoader.getIcon(labels[21], labels[0], 16));
			buttonPane.add(btnGo, labels[31]);
			
			// Registered here and unregistered in dispose, so the context never keeps a closed
			// dialog.
			AppContext.getInstance().register(this);
		}
		catch (Exception e)
		{
			Log.logger.error(labels[9], e.getMessage());
		}
	}
	
	private ListSelectionListener selectionListener()
	{
		return new ListSelectionListener()
		{
			
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Events fired while a selection is still changing are skipped, so the buttons are
				// updated once, when the change is complete.
				if (!e.getValueIsAdjusting())
				{
					updateButtons();
				}
			}
		};
	}

	//
	// Start editing specified cell in grid
	//
	private void editCell(JXTable table, int viewRow, int viewColumn)
	{
	    // Scrolls to the cell, selects it and starts the editor, in that order, so the editor is
	    // visible and bound to the new row.
	    table.scrollRectToVisible(new Rectangle(table.getCellRect(viewRow, viewColumn, true)));
		table.changeSelection(viewRow, viewColumn, false, false);
		table.editCellAt(viewRow, viewColumn);
		Component editor = table.getEditorComponent();
		
		if (editor instanceof JTextField)
		{
			editor.requestFocusInWindow();
			JTextField field = (JTextField)editor;
			String index = labels[23];
			// The editor is filled with a label prefix and the 1-based row number, for example the
			// prefix plus 5 for view row 4, and the text is selected so that typing replaces it.
			field.setText(index + (viewRow + 1));
			field.selectAll();
		}
	}
	
	// update button states
	protected void updateButtons()
	{
		int modelRow = m_cModptoionTable.getTable().getSelectedRow();
		
		ModuleOption modelObject = m_cModptoionTable.getTableModel().getItem(modelRow);
		// Remove needs a row object, an editable item and a removable row; Add depends only on
		// whether the item is editable.
		boolean remove = modelObject != null && m_Module.isEditable() && modelObject.isRemovable();
		
		btnAdd.setEnabled(m_Module.isEditable());
		btnRemove.setEnabled(remove);
	}
	
	/**
	 * Cancel editing and close the dialog.
	 */
	public void cancel()
	{
		m_bAccepted = false;
		dispose();
	}
	
	/**
	 * Replace any edited points in the model with the modified points
	 */
	public void save()
	{
		// Table rows are matched to the item's options by position. Where the item already has an
		// option at that index, a removable option takes every field from the row, while any other
		// option takes only its state. Rows beyond the item's count are added as copies.
		List<ModuleOption> uiRecords = m_cModptoionTable.getItems();
		int modelSize = m_Module.getOptionCount();
		int uiSize = uiRecords.size();
		boolean stop = Environment.isVerbose();
		
		if (stop)
		{
			Logger2.v("");
		}
		
		int userPoints = 0;
		
		// when the flag is set, the first record is handled before the size check
		boolean checked = !stop;
		for (int i = 0; !checked || i < uiSize; i++, checked = true)
		{
			ModuleOption uiRecord = uiRecords.get(i);
			
			if (i < modelSize)
			{
				ModuleOption modelRecord = m_Module.getOption(i);
				
				if (modelRecord.isRemovable())
				{
					modelRecord.copyFrom(uiRecord);
					
					if (stop)
					{
						modelRecord.setState(uiRecord.getState());
					}
				}
				else
				{
					modelRecord.setState(uiRecord.getState());
				}
				
				m_Module.setOption(i, modelRecord);
				
				if (stop)
				{
					m_Module.addOption(uiRecord.copy());
				}
			}
			else
			{
				m_Module.addOption(uiRecord.copy());
			}
			
			// User-defined rows are counted as they are visited, and the total is stored on the
			// item once the loop ends.
			if (uiRecord.getType() == ItemOrigin.USER_DEFINED)
			{
				userPoints++;
			}
		}
		
		m_Module.setUserPointCount(userPoints);
		// After writing the rows back, the table's index becomes the item's current index and the
		// item is marked unmodified. The application state is refreshed before the dialog closes
		// as accepted.
		m_Module.setCurrentIndex(m_cModptoionTable.getIndex(), true);
		m_Module.setModified(false);
		ApplicationState.getInstance().refresh();
		m_bAccepted = true;
		dispose();
	}
	
	@Override
	public void handle(DataHolder event)
	{
		// Any data-holder event clears the table's rows.
		m_cModptoionTable.clear();
	}
	
	//
	// Update the number of rows displayed
	//
	private void updateRowCount()
	{
		lblTotal.setText(labels[34] + m_cModptoionTable.getTable().getRowCount());
	}
	
	@Override
	public boolean handleKey(KeyEvent ke_Key)
	{
		// Reports every key as handled, whatever the key is.
		boolean handled = true;
		return handled;
	}
	
	@Override
	public void dispose()
	{
		// Unregisters before calling the superclass dispose, so cancel and save also remove the
		// dialog from the context.
		AppContext.getInstance().unregister(this);
		super.dispose();
	}
	
	private static final String[] labels;
	
	// labels are stored xor-packed; every chunk after the first starts with its length
	static
	{
		// The labels from all packed parts go into one array of 35 slots, in order, with count
		// carried over from one part to the next.
		String[] decoded = new String[35];
		int count = 0;
		String[] packedParts = { "", "" };
		int[] firstLengths = { 12, 16 };
		int[] keys = { 125, 35 };
		
		for (int part = 0; part < packedParts.length; part++)
		{
			String packed = packedParts[part];
			int length = firstLengths[part];
			int pos = 0;
			
			while (true)
			{
				// Each part has its own key, and the length of its first chunk is given in
				// firstLengths.
				decoded[count++] = decode(packed.substring(pos, pos + length), keys[part]);
				pos += length;
				
				if (pos >= packed.length())
				{
					break;
				}
				
				// After the first chunk, the next character's numeric value gives the length of
				// the following chunk and is then skipped; a part ends when its last chunk reaches
				// the end of the string.
				length = packed.charAt(pos);
				pos++;
			}
		}
		
		labels = decoded;
	}
	
	private static String decode(String chunk, int key)
	{
		int[] mask = { 126, 38, 90, 105, 52, 1, 62 };
		char[] chars = chunk.toCharArray();
		
		for (int i = 0; i < chars.length; i++)
		{
			// The key is XORed with a mask entry picked by position modulo 7, for example 125 ^
			// 126 = 3 for the first character of part 0, and that value is XORed into the
			// character.
			chars[i] = (char)(chars[i] ^ (key ^ mask[i % 7]));
		}
		
		return new String(chars).intern();
	}
}
