/*
 * Shows a tree of property entries as a Swing table whose rows are the children of one section,
 * loaded from a file or handed in directly. The enum of columns turns each entry into the text of
 * one cell, and the model reads, edits, adds and removes entries in that section, firing table
 * events after each change. The inner Table panel wraps a JTable with a sorter that filters rows,
 * a toolbar, and a tooltip area that is rebuilt on each resize or selection change. A row holding
 * a nested section gets an editor with a button that opens a modal dialog on a fresh model over
 * that section, so nested sections can be edited level by level.
 */
package syvaNia;

import admin.DataHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.CellEditorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import util.RvMutable;
import util.components.RvUtilComponent;

public class PropertyListModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant's ordinal is its model column index, so the order of the constants fixes the
	 * order of the columns. Each constant also carries a header text and a class, and turns an
	 * entry into the string shown in its cell.
	 */
	public enum PropertyTableColumns {
		col_valid("Valide", java.lang.Boolean.class) {
			@Override
			public String getValue(PropertyEntry entry) {
				return String.valueOf(entry.isValid());
			}
		}, col_name("propriété", java.lang.String.class) {
			@Override
			public String getValue(PropertyEntry entry) {
				return entry.getName()!=null?entry.getName().toString():"";
			}
		}, col_propertyType("Genre", java.lang.String.class) {
			@Override
			public String getValue(PropertyEntry entry) {
				return entry.getPropertyType()!=null?entry.getPropertyType().toString():"";
			}
		}, col_value("valeur", java.lang.String.class) {
			@Override
			public String getValue(PropertyEntry entry) {
				// A plain property shows its current value; a section shows its child count, e.g.
				// "3 valeurs". A PROPERTIES entry that is not a Section falls through to the
				// default branch and shows "?", as every other type does.
				switch(entry.getPropertyType()) {
				case PROPERTY:
					return entry.getCurrentValue()!=null?entry.getCurrentValue().toString():"";
				case PROPERTIES:
					if (entry instanceof PropertyEntry.Section) {
						PropertyEntry.Section s = (PropertyEntry.Section)entry;
						return String.valueOf(s.size())+" valeurs";
					}
				default: break;
				}
				return "?";
			}
		}, col_initial("Valeur Initiale", java.lang.String.class) {
			@Override
			public String getValue(PropertyEntry entry) {
				return entry.getInitialValue()!=null?entry.getInitialValue().toString():"";
			}
		}, col_Default("Valeur défaut", java.lang.String.class) {
			@Override
			public String getValue(PropertyEntry entry) {
				return entry.getDefaultValue()!=null?entry.getDefaultValue().toString():"";
			}
		}, col_ValueType("TypeValeur", java.lang.String.class) {
			@Override
			public String getValue(PropertyEntry entry) {
				return entry.getValueType()!=null?entry.getValueType():"";
			}
		};
		
		private boolean isVisible = true;
		private String colname = ""; 
		private Class<?>classType = null;
		
		
		PropertyTableColumns(String colname, java.lang.Class<?> classType) {
			this.colname = colname;
			this.classType = classType;
		}
		
		abstract String getValue(PropertyEntry entry);
		
		/**
		 * Returns null rather than throwing for an index outside 0..values().length-1, e.g. -1 or
		 * 7.
		 */
		public static PropertyTableColumns get(int index) {
			if (index >-1 && index < values().length) {
				return values()[index];
			}
			return null;
		}

		public int getIndex() {
			return ordinal();
		}

		public String getColumnName() {
			return colname;
		}

		public Class<?> getClassType() {
			return classType;
		}
	}
	
	/**
	 * The section whose children are the rows, row i being child i. It stays null until a source
	 * is set, and getRowCount treats null as zero rows.
	 */
	private PropertyEntry.Section propertyList = null;
	/**
	 * Records the file last loaded; setSourceSection clears it.
	 */
	private File m_sourceFile;
	
	/**
	 * True while at least one entry's current value differs from its initial value; updateChanged
	 * recomputes it and reinitValues clears it.
	 */
	private boolean m_anythingChanged;
	
	public PropertyEntry.Section data() {
		return propertyList;
	}
	
	/**
	 * Lets the name column be edited as well, but never on a row holding a section.
	 */
	private boolean m_nameEditable=false;
	
	@Override
	public int getRowCount() {
		if (propertyList ==null)
			return 0;
		return propertyList.size();
	}

	@Override
	public int getColumnCount() {
		return PropertyTableColumns.values().length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return PropertyTableColumns.values()[columnIndex].colname;
	}

	/**
	 * Returns null instead of throwing when the row is outside the list or no list is loaded.
	 */
	protected PropertyEntry getEntryAtRow(int row) {
		if (propertyList !=null && row>=0 && row<propertyList.size()) {
			return propertyList.get(row);
		}
		return null;
	}
	
	/**
	 * Both indexes are model indexes: the row selects a child of the section and the column
	 * selects the enum constant that formats it.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		PropertyEntry project = propertyList.get(rowIndex);
		return PropertyTableColumns.get(columnIndex).getValue(project);
	}

	@Override
	public Class getColumnClass(int columnIndex) {
		return PropertyTableColumns.get(columnIndex).getClass();
	}

	/**
	 * The value column is always editable. The name column is editable only when names are enabled
	 * and the row is not a section; e.g. with names enabled, column 1 of a plain property row is
	 * editable and column 1 of a section row is not.
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (columnIndex == PropertyTableColumns.col_value.ordinal()
				|| ( m_nameEditable 
					&& (!(getEntryAtRow(rowIndex) instanceof PropertyEntry.Section))
					&& columnIndex == PropertyTableColumns.col_name.ordinal()
				)
			) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only String values written to editable cells are stored: the name column renames the entry
	 * and any other editable column sets its current value. The changed flag is recomputed even
	 * when nothing was stored.
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (isCellEditable(rowIndex, columnIndex) && aValue instanceof String) {
			PropertyEntry prop = propertyList.get(rowIndex);
			if (columnIndex == PropertyTableColumns.col_name.ordinal()) {
				prop.setName((String)aValue);
			} else {
				prop.setCurrentValue((String)aValue);
			}
		}
		updateChanged();
	}

	/**
	 * ORs together a comparison of current against initial value for every entry, so one differing
	 * entry makes the whole model count as changed.
	 */
	private void updateChanged() {
		boolean v = false;
		for(PropertyEntry prop : propertyList) {
			v |= ! prop.getCurrentValue().equals(prop.getInitialValue());
		}
		m_anythingChanged = v;
	}
	
	/**
	 * Copies each initial value back into the current value and repaints all rows.
	 */
	public void reinitValues() {
		for(PropertyEntry prop : propertyList) {
			prop.setCurrentValue(prop.getInitialValue());
		}
		m_anythingChanged = false;
		this.fireTableDataChanged();
	}
	
	public void reinitValueAt(int rowIndex) {
		propertyList.get(rowIndex);
		updateChanged();
		this.fireTableRowsUpdated(rowIndex, rowIndex);
	}

	public boolean containsPropertyName(String name) {
		return propertyList.contains(name);
	}
	
	/**
	 * Appends the entry and announces it as the last row, at index size-1.
	 */
	public boolean addProperty(PropertyEntry property) {
		boolean added=propertyList.add(property);
		fireTableRowsInserted(propertyList.size()-1,propertyList.size()-1);
		return added;
	}

	/**
	 * Takes a model index; callers holding a view row must convert it first, as the delete button
	 * does.
	 */
	public PropertyEntry removeProperty(int rowIndex) {
		PropertyEntry removed = propertyList.remove(rowIndex);
		this.fireTableRowsDeleted(rowIndex, rowIndex);
		return removed;
	}

	/**
	 * An import that yields null is replaced by a new section named "NULL", so the row methods
	 * keep working on it.
	 */
	public void setSourceFile(File file) {
		m_sourceFile = file;
		propertyList = DataHelper.importFromFile(file);		
		if (propertyList==null)
			propertyList = new PropertyEntry.Section("NULL");
		fireTableDataChanged();
	}

	/**
	 * Same null handling as setSourceFile, but the rows come from the given section and no file is
	 * recorded.
	 */
	public void setSourceSection(PropertyEntry.Section section) {
		m_sourceFile = null;
		propertyList = section;		
		if (propertyList==null)
			propertyList = new PropertyEntry.Section("NULL");
		fireTableDataChanged();		
	}

	
	/**
	 * With its default settings JTable rebuilds its columns on a structure change, so widths set
	 * by setDefaultLayout are not carried over.
	 */
	public void refresh() {
		fireTableDataChanged();
		fireTableStructureChanged();
	}
	
	/**
	 * Opens a document-modal dialog over a new model built on the given section, with names,
	 * values, adding and removing rows all enabled. The supplier runs at once on the calling
	 * thread and blocks in setVisible until the dialog is hidden. The result is 1 if the "Fini"
	 * button closed it and 0 if it was closed any other way, and it is wrapped in an already
	 * completed future.
	 */
	private static CompletableFuture<Integer> startEditing(PropertyEntry.Section props, Component parentComponent) {
		PropertyListModel list = new PropertyListModel();
		list.setNameEditable(true);
		list.setSourceSection(props);

		props.getTooltip();
		
		Supplier<Integer> supplier = () -> {
			Window w = RvUtilComponent.findWindow(parentComponent);
			String title = "Editez "+ props.getName();
			JDialog frame = new JDialog(w, title, Dialog.ModalityType.DOCUMENT_MODAL);
			// A mutable holder, because the button lambda cannot assign to a local variable.
			RvMutable.Int value = new RvMutable.Int(0);
			

			Table table = list.createTable();
			table.setEditable(true, true, true, true);
			frame.setLayout(new BorderLayout());
			frame.setContentPane(table);

			JButton doneBtn = new JButton("Fini");
			doneBtn.addActionListener(event -> {
				value.set(1);
				frame.setVisible(false);
			});
			
			table.m_toolBar.add(doneBtn);
			table.m_toolBar.add(Box.createHorizontalGlue());
			
			frame.setMinimumSize(new Dimension(400, 500));
			frame.pack();
			frame.setLocationRelativeTo(parentComponent);
			// With a modal dialog this call returns only after the dialog is hidden, so the value
			// read below is final.
			frame.setVisible(true);
			
			return value.get();
		};
		return CompletableFuture.completedFuture(supplier.get());
	}

	public void setNameEditable(boolean b) {
		m_nameEditable = b;
	}


	public Table createTable() {
		return new Table();
	}
	
	/**
	 * Cell editor shared by every column. For a row holding a section it shows the cell text and
	 * an "Editer" button that opens that section in its own dialog; for any other row it hands out
	 * the text field of the table's shared DefaultCellEditor. The value and the listener calls are
	 * delegated to that shared editor, so stopping and cancelling are reported through it.
	 */
	private class PropertySectionEditor extends Box implements TableCellEditor {
		private JButton m_btn;
		private JLabel m_label;
		private DefaultCellEditor m_cellEditor;
		private Table m_table;
		/**
		 * Model row of the section being edited, or -1 while the row being edited is not a
		 * section.
		 */
		private int m_row = -1;
		
		public PropertySectionEditor(Table table) {
			super(BoxLayout.X_AXIS);
			m_table = table;
			
			m_btn=new JButton("Editer");
			m_btn.addActionListener(this::onClick);
			
			m_label = new JLabel();
			
			add(m_label);
			add(m_btn);
			
			m_cellEditor = m_table.m_cellEditor;
		}
		
		void onClick(ActionEvent e) {
			PropertyEntry property = getEntryAtRow(m_row);
			if (property instanceof PropertyEntry.Section) {
				CompletableFuture<Integer> f = PropertyListModel.startEditing((PropertyEntry.Section)property, m_table.getRootPane());
				// The future is already complete, so this runs at once after the dialog closes and
				// repaints all rows, e.g. to update the child count "n valeurs".
				f.thenAccept( result -> {
					PropertyListModel.this.fireTableDataChanged();
				});
			}
		}

		@Override
		public Object getCellEditorValue() {
			return m_cellEditor.getCellEditorValue();
		}

		@Override
		public boolean isCellEditable(EventObject anEvent) {
			return m_cellEditor.isCellEditable(anEvent);
		}

		@Override
		public boolean shouldSelectCell(EventObject anEvent) {
			return true;
		}

		/**
		 * Forgets the section row before the shared editor ends the edit.
		 */
		@Override
		public boolean stopCellEditing() {
			m_row=-1;
			return m_cellEditor.stopCellEditing();
		}

		/**
		 * Takes this component out of the table before the shared editor cancels, so the button
		 * does not remain in the cell.
		 */
		@Override
		public void cancelCellEditing() {
			if (getParent() !=null)
				getParent().remove(PropertySectionEditor.this);
			m_cellEditor.cancelCellEditing();
		}

		@Override
		public void addCellEditorListener(CellEditorListener l) {
			m_cellEditor.addCellEditorListener(l);
		}

		@Override
		public void removeCellEditorListener(CellEditorListener l) {
			m_cellEditor.removeCellEditorListener(l);
		}

		/**
		 * JTable passes a view row, so it is converted before the section is looked up. Sections
		 * get this box holding a label and the button; other rows get the shared text field.
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// Clears the box first because cancelCellEditing may already have taken it out of the
			// table, and the label and button are added back below.
			removeAll();
			Component real = m_cellEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
			// The view row passed here is converted to a model index.
			int modelRow = table.convertRowIndexToModel(row);
			PropertyEntry propertyEntry = propertyList.get(modelRow);
			m_row=-1;
			if (propertyEntry instanceof PropertyEntry.Section) {
				m_row = modelRow;
				
				add(m_label);
				add(m_btn);
				m_label.setText(value.toString());
				
				return PropertySectionEditor.this;
			} else {
				return real;
			}
		}
	}
		

	/**
	 * Draws entries whose value has changed in blue and others in black. Selected rows get a light
	 * gray background and the rest white, whatever the look and feel would use.
	 */
	private class PropertyRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Component r = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			if (r instanceof JComponent) {
				// The view row is turned into a model index. Changed entries are drawn in blue.
				PropertyEntry prop = propertyList.get(table.convertRowIndexToModel(row));
				
				JComponent jComponent = (JComponent)r;
				if (prop.hasChanged())
					jComponent.setForeground(Color.blue);
				else
					jComponent.setForeground(Color.black);
				
				if (isSelected)
					jComponent.setBackground(Color.LIGHT_GRAY);
				else
					jComponent.setBackground(Color.WHITE);
				
			}
			return r;
		}		
	}
	
	/**
	 * Panel holding the JTable, an optional toolbar at the top and an optional tooltip label at
	 * the bottom. The editable flags start false, so the toolbar is removed until setEditable
	 * allows adding or removing rows.
	 */
	public class Table extends JPanel {
		
		/**
		 * Text editor used by every cell. It refuses any edit unless values or names are enabled
		 * on this panel, then applies DefaultCellEditor's own click-count test.
		 */
		DefaultCellEditor m_cellEditor = new DefaultCellEditor(new JTextField()) {
			@Override
			public boolean isCellEditable(EventObject anEvent) {
				if ( ! ( m_valuesEditable || m_namesEditable)) {
					return false;
				}
				if (! super.isCellEditable(anEvent)) {
					return false;
				}
				return true;
			}
		};
		
		/**
		 * One sorter per panel; it provides the view-to-model row mapping and carries the filter
		 * set by filterRows.
		 */
		private TableRowSorter<PropertyListModel> applicationSystemConfSorter = new TableRowSorter<>(PropertyListModel.this);
		private boolean m_valuesEditable;
		private JTable m_table;
		private Box m_toolBar;
		private JButton m_deleteBtn;
		private boolean m_namesEditable;
		private JLabel m_tooltipLabel;
		private boolean m_canAddRows;
		private Object removeRows;
		private boolean m_canRemoveRows;
		private JButton m_addBtn;
		private PropertySectionEditor m_editor;
		
		Table() {
			super(new BorderLayout(0,5));

			m_table= new JTable(PropertyListModel.this);
			
			m_table.setFillsViewportHeight(true);
			// With auto-resize off the preferred widths set in setDefaultLayout are kept as given
			// rather than stretched to the panel.
			m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

			m_table.setRowSorter(applicationSystemConfSorter);
			
			// Editing starts on a single click rather than the default two.
			m_cellEditor.setClickCountToStart(1);

			// Installed for the Object, String and Boolean column classes, so every column goes
			// through the section-aware editor.
			m_editor=new PropertySectionEditor(this);
			m_table.setCellEditor(m_editor);
			m_table.setDefaultEditor(java.lang.Object.class, m_editor);
			m_table.setDefaultEditor(java.lang.String.class, m_editor);
			m_table.setDefaultEditor(java.lang.Boolean.class, m_editor);
			
			// Must run after the sorter is set, since filterRows installs its filter on that
			// sorter.
			setDefaultLayout();
			
			m_table.setDefaultRenderer(Object.class, new PropertyRenderer());
			
			m_toolBar=Box.createHorizontalBox();
			m_toolBar.add(Box.createHorizontalGlue());
			
			m_deleteBtn = new JButton("Effacer ligne");
			// Removes the selected row by its model index. The view index is kept so the row that
			// moves up into that place can be selected, unless the deleted row was the last one.
			m_deleteBtn.addActionListener(event -> {
				PropertyEntry removed=getSelectedEntry();
				int idx=m_table.getSelectedRow();
				
				// Clearing the selection first keeps the selection listener from looking up the
				// row while it is being removed.
				m_table.clearSelection();
				removeProperty(m_table.convertRowIndexToModel(idx));
				
				if (m_table.getRowCount()>idx) {
					m_table.changeSelection(idx, m_table.getSelectedColumn(), false, false);
				}
				getRootPane().revalidate();
			});
			m_toolBar.add(m_deleteBtn);
			
			m_addBtn = new JButton("Nouvelle ligne");
			// The outer model's row count before insertion is the index the appended row gets;
			// editing of its name starts there.
			m_addBtn.addActionListener(event -> {
				int idx=getRowCount();
				
				PropertyListModel.this.addProperty(new PropertyEntry("NOM", ""));
				m_table.clearSelection();
				
				int column = PropertyTableColumns.col_name.ordinal();
				
				m_table.requestFocus();
				// editCellAt returns false when the cell cannot be edited, e.g. when names are not
				// editable, and in that case no selection is made.
				if (m_table.editCellAt(idx, column)) {
					m_table.changeSelection(idx, column, true, false);
				}
				getRootPane().revalidate();
			});
			m_toolBar.add(m_addBtn);
			
			m_toolBar.add(Box.createHorizontalGlue());
			
			m_tooltipLabel = new JLabel();
			
			// Rebuilds the layout on each resize so the tooltip text wraps to the new width.
			this.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					redoLayout();
				}
			});
			
			getSelectionModel().addListSelectionListener(this::redoLayout);
		}
		
		public void redoLayout(Object ignored) {
			redoLayout();
		}

		
		/**
		 * Rebuilds the panel from the current state. A selected section goes straight into editing
		 * its value cell so its button shows. The section's tooltip, with &, > and < escaped, and
		 * the selected entry's tooltip are joined by a dashed line with newlines turned into <br
		 * />; if both are empty the label is removed. The button states follow the enabled state
		 * and flags, and the toolbar is removed when rows can be neither added nor removed.
		 */
		public void redoLayout() {
			PropertyEntry selectedEntry = getSelectedEntry();
			
			if (selectedEntry instanceof PropertyEntry.Section) {
				m_table.editCellAt(m_table.getSelectedRow(),PropertyTableColumns.col_value.ordinal());
			}
 
			List<String> tooltips = new LinkedList<>();
			
			if (propertyList!=null && ! "".equals(propertyList.getTooltip())) {
				tooltips.add(propertyList.getTooltip().replace("&", "&amp;").replace(">", "&gt;").replace("<", "&lt;"));
			}

			// The panel's current pixel width is written into the HTML body style so the label
			// wraps at that width.
			int width = getSize().width;
			
			if (selectedEntry != null && ! "".equals(selectedEntry.getTooltip())) {
				tooltips.add(selectedEntry.getTooltip());
			}
			
			if (tooltips.size() > 0) {
				m_tooltipLabel.setText("<html><body style='width: " + width + "'><p style='display:inline;line-heght:0.7;'>"
						+ String.join("\n-------------------\n", tooltips).replace("\n", "\n<br />"));
				add(m_tooltipLabel, BorderLayout.SOUTH);
			} else {
				remove(m_tooltipLabel);
			}
			
			m_deleteBtn.setEnabled(isEnabled() && m_canRemoveRows && selectedEntry != null);
			m_addBtn.setEnabled(isEnabled() && m_canAddRows);
			
			if (!m_canAddRows && !m_canRemoveRows) {
				remove(m_toolBar);
			} else {
				add(m_toolBar, BorderLayout.NORTH);
			}
			
			// Added again on every call; in a BorderLayout a component added a second time
			// replaces what was in the center.
			add(m_table, BorderLayout.CENTER);
		}
		
		/**
		 * Returns the entry behind the selected view row, or null when nothing is selected.
		 */
		public PropertyEntry getSelectedEntry() {
			int selectedRow=m_table.getSelectedRow();
			// The selected view row is checked against the view size before it is converted to a
			// model index.
			if (selectedRow>=0 && selectedRow<m_table.getRowCount()) {
				return propertyList.get(m_table.convertRowIndexToModel(selectedRow));
			}
			return null;
		}

		/**
		 * Stores the four flags and rebuilds the layout at once so the buttons and toolbar reflect
		 * them.
		 */
		public void setEditable( boolean values, boolean names, boolean addRows, boolean removeRows) {
			m_valuesEditable = values;
			m_namesEditable = names;
			m_canAddRows = addRows;
			m_canRemoveRows = removeRows;
			redoLayout();
		}

		/**
		 * Reports only whether values may be edited; the name and row flags are not considered.
		 */
		public boolean isEditable() {
			return m_valuesEditable;
		}

		/**
		 * Hides five columns by squeezing them to zero width, leaving only the name column at 200
		 * pixels and the value column at 400. The valid column gets 40 pixels, but its maximum
		 * width was already set to 0.
		 */
		public void setDefaultLayout() {
			setColumInvisible(PropertyTableColumns.col_initial.getIndex());
			setColumInvisible(PropertyTableColumns.col_ValueType.getIndex());
			setColumInvisible(PropertyTableColumns.col_Default.getIndex());
			setColumInvisible(PropertyTableColumns.col_propertyType.getIndex());
			setColumInvisible(PropertyTableColumns.col_valid.getIndex());
			getColumnModel().getColumn(PropertyTableColumns.col_valid.getIndex()).setPreferredWidth(40);
			getColumnModel().getColumn(PropertyTableColumns.col_name.getIndex()).setPreferredWidth(200);
			getColumnModel().getColumn(PropertyTableColumns.col_value.getIndex()).setPreferredWidth(400);

			filterRows();
		}

		/**
		 * The column stays in the model and the column model; minimum, preferred and maximum
		 * widths of 0 just keep it from being drawn.
		 */
		public void setColumInvisible(int columnIndex) {
			getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
			getColumnModel().getColumn(columnIndex).setMinWidth(0);
			getColumnModel().getColumn(columnIndex).setMaxWidth(0);
		}

		private TableColumnModel getColumnModel() {
			return m_table.getColumnModel();
		}
		
		public ListSelectionModel getSelectionModel() {
			return m_table.getSelectionModel();
		}

		/**
		 * Joins three filters with AND, so a row is shown only if its Genre text passes each of
		 * them; rows whose type text is exactly TOOLTIP, EMPTY or COMMENT are hidden.
		 */
		public void filterRows() {
			List<RowFilter<PropertyListModel, Object>> filters = new ArrayList<RowFilter<PropertyListModel, Object>>(2);

			filters = getFilters(filters, PropertyTableColumns.col_propertyType.getIndex(), "TOOLTIP");
			filters = getFilters(filters, PropertyTableColumns.col_propertyType.getIndex(), "EMPTY");
			filters = getFilters(filters, PropertyTableColumns.col_propertyType.getIndex(), "COMMENT");

			RowFilter<PropertyListModel, Object> filter = RowFilter.andFilter(filters);
			applicationSystemConfSorter.setRowFilter(filter);
		}

		public void setValueAt(Object aValue, int row, int column) {
			if ( propertyList.get(row) instanceof PropertyEntry.Section ) {
				m_table.setValueAt(aValue, row, column);
			} else {
				m_table.setValueAt(aValue, row, column);
			}
		}

	}


	/**
	 * Adds to the list a filter hiding the rows whose column value is exactly the given text
	 * (case-insensitive); values merely starting with it stay visible.
	 */
	private static List<RowFilter<PropertyListModel, Object>> getFilters(List<RowFilter<PropertyListModel, Object>> filters, int colIndex, String text_COMMENT) {
		RowFilter<PropertyListModel, Object> filter = null;
		// For "COMMENT" this gives ^(COMMENT.+|(?!COMMENT).*)$. "COMMENTS" passes the first
		// branch, "PROPERTY" passes the second, and "COMMENT" itself fails both, so only that
		// exact value is filtered out.
		String regexStr="^(" + text_COMMENT + ".+|(?!" + text_COMMENT + ").*)$";
		// toString returns the source text of the regular expression, which regexFilter compiles
		// again on its own.
		String pattern = Pattern.compile(regexStr, Pattern.CASE_INSENSITIVE).toString();
		// The filter tests only the given column, reading the cell's string form from the model.
		filter = RowFilter.regexFilter(pattern, colIndex);
		if (filter != null) {
			filters.add(filter);
		}
		return filters;
	}

	
}
