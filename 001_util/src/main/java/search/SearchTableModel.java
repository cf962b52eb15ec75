/*
 * Read-only Swing table model for search results, with RvDEElement rows and IProperty columns. The
 * constructor puts two synthetic columns, Path and Project, before the caller's columns.
 * getValueAt recognizes those two by key and computes them from the element; every other column
 * comes from the element's getValueAsString. Each mutator changes the row or column list and then
 * fires the matching table event so attached views refresh.
 */
package search;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.table.AbstractTableModel;

import properties.IProperty;

import util.config.RvCustomProperty;
import util.gen.RvUtil;

public class SearchTableModel extends AbstractTableModel {

	private List<IProperty> m_columnNames;
	private final List<RvDEElement> m_resultList;
	/**
	 * Keys of the two synthetic columns; any column whose key matches is filled as a path or
	 * project, not through getValueAsString.
	 */
	private final String PATH_KEY = "Path";
	private final String PROJECT_KEY = "Project";
	
	public List<RvDEElement> getResultList() {
		return m_resultList;
	}
	public SearchTableModel(List<RvDEElement> resultrows, Stream<IProperty> columnNames) {
		super();
		
		this.m_resultList = new ArrayList<>();
		
		// toString is overridden to the key so the header text is exactly "Path" or "Project".
		RvCustomProperty propPath = new RvCustomProperty(PATH_KEY) {
			@Override public String toString() { return getKey(); }
		};
		RvCustomProperty propProject = new RvCustomProperty(PROJECT_KEY) {
			@Override public String toString() { return getKey(); }
		};
		
		// Copied into an ArrayList because Stream.toList() gives an unmodifiable list, and the add
		// and remove methods below need a mutable one.
		m_columnNames = new ArrayList<>(
				Stream.concat(
				List.of(propPath,propProject).stream() ,
				columnNames)
				.toList());
		
		if ( !RvUtil.isNullOrEmpty(resultrows)) {
			this.m_resultList.addAll(resultrows);
		}
	}
	public RvDEElement getSearchResultItemAt(int rowIndex) {
		// An index at or past the end gives null instead of an exception.
		if (this.m_resultList.size() <= rowIndex) {
			return null;
		}
		return this.m_resultList.get(rowIndex);
	}
	@Override
	public int getRowCount() {
		return this.m_resultList.size();
	}

	@Override
	public int getColumnCount() {
		return this.m_columnNames.size();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return m_columnNames.get(columnIndex).toString();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		if(this.m_resultList.isEmpty()) {
			return null;
		}
		
		IProperty property = m_columnNames.get(columnIndex);
		RvDEElement element = this.m_resultList.get(rowIndex);
		
		if(property.equalsKey(PATH_KEY)) {
			String path = "";
			// An item without a group, or an element of neither type, shows an empty path.
			if(element instanceof RvDEItem item && item.getGroup()!=null) {
				path = item.getPath(true);
			}else if(element instanceof RvDEItemGroup group) {
				path = group.path();
			}
			return path;
		}
		
		if(property.equalsKey(PROJECT_KEY)) {
			return element.getRelatedProject().name();
		}
		return  element.getValueAsString(property);
	}
	@Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) { // not used
		throw new UnsupportedOperationException("This method is not supported and should not be used.");
	}

	public void addRows(List<RvDEElement> rows) {
		int firstRow =  this.m_resultList.size();
		if(rows.size()>0) {
			this.m_resultList.addAll(rows);
			// Reports the new index range: with 3 rows and 2 added, the event covers rows 3 to 4.
			// An empty list fires nothing.
			fireTableRowsInserted(firstRow, this.m_resultList.size() - 1);	
		}
	}
	public void addColumns(List<IProperty> cols) {
		if(cols.size()>0) {
			if (this.m_columnNames.addAll(cols)) {
				this.fireTableStructureChanged();
			};
		}
	}
	public void removeColumns(List<IProperty> cols) {
		if(cols.size()>0) {
			// Columns are matched by equals; views rebuild their headers from the structure event.
			this.m_columnNames.removeAll(cols);
			this.fireTableStructureChanged();
		}
	}
	public void addRow(RvDEElement row) {
		int firstRow =  this.m_resultList.size();
		if (this.m_resultList.add(row)) {
			fireTableRowsInserted(firstRow, this.m_resultList.size() - 1);
		};
	}

	public void removeRow(int rowIndex) {
		this.m_resultList.remove(rowIndex);
		fireTableRowsDeleted(rowIndex,rowIndex);
	}
	public Object getValueAt(int rowIndex, IProperty colType) {
		
		RvDEElement element = this.m_resultList.get(rowIndex);
		if(colType.equalsKey(PATH_KEY)) {
			String path = "";
			// Unlike the column-index version, this reads an item's path whether or not it has a
			// group.
			if(element instanceof RvDEItem item) {
				path = item.getPath(true);
			}else if(element instanceof RvDEItemGroup group) {
				path = group.path();
			}
			return path;
		}
		if(colType.equalsKey(PROJECT_KEY)) {
			return element.getRelatedProject().name();
		}
		return	this.m_resultList.isEmpty() ? null : element.getValueAsString(colType);
	}
	public void clearData() {
		if(this.m_resultList.size()>0) {
			this.m_resultList.clear();
		}
		this.fireTableDataChanged();
	}
	public void resetColumns(List<IProperty> newColumnNames) {
		// Replaces every column, including Path and Project, so a caller who wants those columns
		// must pass them in.
		this.m_columnNames = new ArrayList<>(newColumnNames);
		this.fireTableStructureChanged();
	}
}
