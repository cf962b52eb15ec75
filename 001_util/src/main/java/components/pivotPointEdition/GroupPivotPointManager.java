/*
 * Backs a Swing JXTable of pivot-point records, each pairing an RvDEItem with an RvPivot, where at
 * most one row is marked active through a checkbox column. GroupPivotPointManager owns one table
 * model and the table built on it. Callers add records, read the active record and refresh through
 * the manager, which hands these calls to the model. The model keeps the records in a list and the
 * active row as one index. It maps each column index to the enum constant with that ordinal, and
 * getValueAt and setValueAt switch on that constant. Only the active column is editable, so a user
 * edit can only change which record is active.
 */
package components.pivotPointEdition;

import app.deitem.RvDEItem;
import app.deitem.RvPivot;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;

import rv3D.NotNull;

import util.logging.Rvlog;
import util.units.RvMeasurement;

public class GroupPivotPointManager
{
	private GroupPivotPointTableModel m_tableModel = new GroupPivotPointTableModel();
	private final JXTable m_groupPivotPointsTable = new JXTable(m_tableModel);

	static class GroupPivotPointTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = -1849750454719642016L;

		/**
		 * Rows in display order. getlist returns this same list, so changes made through it fire
		 * no table event until refresh is called.
		 */
		List<Pair<RvDEItem, RvPivot>> m_listPivotPointRecords = new ArrayList<>();

		/**
		 * Index into m_listPivotPointRecords of the single row whose "Actif" box is checked, or -1
		 * when none is. Removing rows adjusts it so it keeps pointing at the same record, or -1
		 * when that record is removed.
		 */
		private int m_currentActiveRecordIndex = -1;

		public Pair<RvDEItem, RvPivot> getCurrentActiveRecord()
		{
			return getRecord(m_currentActiveRecordIndex);
		}

		public GroupPivotPointTableModel()
		{
		}

		public List<Pair<RvDEItem, RvPivot>> getlist()
		{
			return m_listPivotPointRecords;
		}

		/**
		 * An index of -1 maps to null, so getCurrentActiveRecord returns null when nothing is
		 * active. Any other out-of-range index throws from List.get.
		 */
		public Pair<RvDEItem, RvPivot> getRecord(int rowIndex)
		{
			return rowIndex == -1 ? null : m_listPivotPointRecords.get(rowIndex);
		}

		public void addRecord(@NotNull Pair<RvDEItem, RvPivot> record)
		{
			m_listPivotPointRecords.add(record);

			fireTableDataChanged();
		}

		@Override
		public boolean isCellEditable(int rowIndex, int colIndex)
		{
			// Only the "Actif" checkbox can be edited. Unknown indexes resolve to defaultColumn
			// and are read-only.
			switch (GroupPivotPointColumn.get(colIndex))
			{
			case activeColumn:

				return true;

			default:
				return false;
			}
		}

		public void refresh()
		{
			fireTableDataChanged();
		}

		/**
		 * The active index is shifted so it still names the same record. For example, with the
		 * active index at 3, removing row 1 moves it to 2, while removing row 5 leaves it at 3.
		 */
		public void removeRow(int i)
		{
			m_listPivotPointRecords.remove(i);
			if (i == m_currentActiveRecordIndex)
			{
				m_currentActiveRecordIndex = -1;
			}
			else if (i < m_currentActiveRecordIndex)
			{
				m_currentActiveRecordIndex--;
			}
			fireTableDataChanged();
		}

		@Override
		public int getRowCount()
		{
			return m_listPivotPointRecords.size();
		}

		@Override
		public int getColumnCount()
		{
			// defaultColumn is not displayed
			return GroupPivotPointColumn.values().length - 1;
		}

		@Override
		public String getColumnName(int columnIndex)
		{
			return GroupPivotPointColumn.get(columnIndex).getName();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			return GroupPivotPointColumn.get(columnIndex).getClassType();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Pair<RvDEItem, RvPivot> currRecord = getRecord(rowIndex);

			if (currRecord == null)
			{
				return null;
			}

			try
			{
				String comment;
				switch (GroupPivotPointColumn.get(columnIndex))
				{
				case activeColumn:
					// The checkbox value is derived from the single active index rather than
					// stored on each record.
					if (rowIndex == m_currentActiveRecordIndex)
					{
						return true;
					}
					return false;

				case inDataSysColumn:
					return currRecord.getValue().isInDataSystem();

				case itemNameColumn:
					return currRecord.getKey().name();

				case nameColumn:
					return currRecord.getValue().getName();

				case commentColumn:
					comment = currRecord.getValue().getComment();
					break;

				default:
					return null;
				}

				return comment;
			}
			catch (Exception e)
			{
				Rvlog.logger.error("Error in GroupPivotPointTableModel.getValueAt" + e.getMessage());
				return null;
			}
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			try
			{
				boolean update = true;
				switch (GroupPivotPointColumn.get(columnIndex))
				{
				case activeColumn:
				{
					// Checking a row makes it the active one and replaces any earlier choice. A
					// null or non-Boolean value throws here; the catch below logs it.
					boolean isActive = (Boolean) value;

					if (isActive)
					{
						m_currentActiveRecordIndex = rowIndex;
					}
					else
					{
						m_currentActiveRecordIndex = -1;
					}

					break;
				}

				default:
					update = false;
					break;
				}

				if (update)
				{
					// Only the edited row is announced as changed.
					fireTableRowsUpdated(rowIndex, rowIndex);
				}
			}
			catch (Exception e)
			{
				Rvlog.logger.error("Error in GroupPivotPointTableModel.setValueAt" + e.getMessage());
			}
		}

		public enum GroupPivotPointColumn
		{
			activeColumn("Actif", Boolean.class),
			inDataSysColumn("Global", Boolean.class),
			itemNameColumn("Nom item", String.class),
			nameColumn("Nom pivot", String.class),
			commentColumn("Description", String.class),
			defaultColumn("", null);

			private String name = "";
			private Class<?> classType = null;

			GroupPivotPointColumn(String name, Class<?> classType)
			{
				this.name = name;
				this.classType = classType;
			}

			/**
			 * Linear search by ordinal. Any index outside 0 to 5 returns defaultColumn, whose name
			 * is empty and whose class is null.
			 */
			public static GroupPivotPointColumn get(int index)
			{
				for (GroupPivotPointColumn col : GroupPivotPointColumn.values())
				{
					if (col.ordinal() == index)
					{
						return col;
					}

				}
				return defaultColumn;
			}

			public String getName()
			{
				return name;
			}

			public int getIndex()
			{
				return ordinal();
			}

			public Class<?> getClassType()
			{
				return classType;
			}
		}
	}

	public GroupPivotPointTableModel getGroupPivotPointsTableModel()
	{
		return m_tableModel;
	}

	public JXTable getGroupPivotPointsTable()
	{
		return m_groupPivotPointsTable;
	}

	public GroupPivotPointManager()
	{
		// Cells whose column class is RvMeasurement are edited with MeasurementCellEditor.
		m_groupPivotPointsTable.setDefaultEditor(RvMeasurement.class, new MeasurementCellEditor());
	}

	public GroupPivotPointTableModel getTableModel()
	{
		return getGroupPivotPointsTableModel();
	}

	public List<Pair<RvDEItem, RvPivot>> getGroupPivotPointRecords()
	{
		return getGroupPivotPointsTableModel().getlist();
	}

	/**
	 * Hides a column by pinning its preferred, minimum and maximum widths to 0 while leaving it in
	 * the column model. Model column indexes therefore stay unchanged.
	 */
	public void setColumInvisible(int columnIndex)
	{
		if (getGroupPivotPointsTableModel() == null)
		{
			return;
		}
		TableColumnModel columnModel = getGroupPivotPointsTable().getColumnModel();

		columnModel.getColumn(columnIndex).setPreferredWidth(0);
		columnModel.getColumn(columnIndex).setMinWidth(0);
		columnModel.getColumn(columnIndex).setMaxWidth(0);
	}

	public void refresh()
	{
		GroupPivotPointTableModel model = getGroupPivotPointsTableModel();
		if (model != null)
		{
			model.refresh();
		}
	}

	public void addPivotPoint(Pair<RvDEItem, RvPivot> rec)
	{
		GroupPivotPointTableModel model = getGroupPivotPointsTableModel();
		if (model != null)
		{
			model.addRecord(rec);
		}
	}

	/**
	 * Writes the index directly, with no range check and no table event. Call refresh afterwards
	 * so the table redraws the checkbox.
	 */
	public void setActiveRecordIndex(int selectedPivotIndex)
	{
		m_tableModel.m_currentActiveRecordIndex = selectedPivotIndex;
	}

	public Pair<RvDEItem, RvPivot> getRecord(int rowindex)
	{
		GroupPivotPointTableModel model = getGroupPivotPointsTableModel();
		if (model != null)
		{
			return model.getRecord(rowindex);
		}
		return null;
	}

	public Pair<RvDEItem, RvPivot> getCurrentActiveRecord()
	{
		// Returns null when no row is active.
		return getGroupPivotPointsTableModel().getCurrentActiveRecord();
	}
}
