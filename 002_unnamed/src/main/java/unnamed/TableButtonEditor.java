/*
 * A table cell editor that, for rows whose SettingEntry is an ItemList, shows the cell's text in a
 * label beside a button. For all other rows it returns the table's default Object editor. Value,
 * editability and listener calls are passed to that default editor, which is taken from the
 * ResultTable at construction. getTableCellEditorComponent records the row of an ItemList entry.
 * Pressing the button opens FileTable.editItem for that row and refreshes the table once the
 * returned future completes.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.EventObject;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

class TableButtonEditor extends Box implements TableCellEditor
{
	private JButton             actionButton;
	private JLabel              label;
	private DefaultCellEditor   delegate;
	private int                 row = -1;

	private ResultTable binding;
	final FileTable owner;
	private static final String buttonLabel;

	// decodes the obfuscated button label
	static
	{
		char[] chars = "".toCharArray();
		int pos = 0;
		do
		{
			int mask;
			switch (pos % 7)
			{
				case 0:
					mask = 106;
					break;
				case 1:
					mask = 99;
					break;
				case 2:
					mask = 48;
					break;
				case 3:
					mask = 4;
					break;
				case 4:
					mask = 14;
					break;
				case 5:
					mask = 17;
					break;
				default:
					mask = 33;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ (25 ^ mask));
			pos++;
		} while (pos < chars.length);
		buttonLabel = new String(chars).intern();
	}

	public TableButtonEditor(FileTable owner, ResultTable binding)
	{
		super(BoxLayout.X_AXIS);

		this.owner = owner;

		this.binding = binding;

		this.actionButton = new JButton(buttonLabel);
		
		this.actionButton.addActionListener(this::onAction);

		this.label = new JLabel();

		add(label);

		add(actionButton);
		// The cast requires the table's default Object editor to be a DefaultCellEditor; any other
		// type throws ClassCastException here.
		delegate = (DefaultCellEditor) this.binding.getDefaultEditor(Object.class);
	}

	void onAction(ActionEvent action)
	{

		SettingEntry entry = this.owner.getEntry(this.row);
		if (entry instanceof ItemList)
		{
			// The table data is refreshed only after the edit's future completes, not when the
			// button is pressed.
			FileTable.editItem((ItemList) entry, this.binding.getRootPane()).thenAccept(result -> this.owner.fireTableDataChanged());
		}
	}

	@Override
	public Object getCellEditorValue()
	{
		return delegate.getCellEditorValue();
	}

	@Override
	public boolean isCellEditable(EventObject anEvent)
	{
		return delegate.isCellEditable(anEvent);
	}

	@Override
	public boolean shouldSelectCell(EventObject anEvent)
	{
		return true;
	}

	@Override
	public boolean stopCellEditing()
	{
		// Resetting the row keeps a later button press from targeting a finished edit.
		row = -1;

		return delegate.stopCellEditing();
	}

	@Override
	public void cancelCellEditing()
	{
		if (getParent() != null) getParent().remove(this);
		delegate.cancelCellEditing();
	}

	@Override
	public void addCellEditorListener(CellEditorListener l)
	{
		delegate.addCellEditorListener(l);

	}

	@Override
	public void removeCellEditorListener(CellEditorListener l)
	{
		delegate.removeCellEditorListener(l);

	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// The same box is reused for every edited cell, so old children are cleared and re-added
		// only for ItemList rows.
		removeAll();
		Component editor = delegate.getTableCellEditorComponent(table, value, isSelected, row, column);
		SettingEntry entry = this.owner.getEntry(row);
		this.row = -1;
		if (entry instanceof ItemList)
		{

			this.row = row;
			add(this.label);
			add(this.actionButton);
			label.setText(value.toString());
			return this;
		}

		return editor;
	}
}
