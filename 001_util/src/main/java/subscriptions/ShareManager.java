/*
 * Lists shared data-element groups in a Swing table with a row selection checkbox and read-only
 * columns derived from each group's metadata. The nested table model keeps one SharedObject per
 * row, wrapping the group as user data, and computes every cell on demand from that group.
 * ShareManager builds a sortable JXTable over the model and exposes row lookups by group identity,
 * by row index and by the key column. At launch it loads the active project's groups that carry
 * metadata, oldest first.
 */
package subscriptions;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;

import preferences.Translation;

import util.RvMetadataDefinitions;
import util.gen.RvUtilDate;
import util.logging.Rvlog;

public class ShareManager {

	/**
	 * Table model whose rows are SharedObject wrappers; only the selection flag is stored per row,
	 * and all other cells are recomputed from the wrapped group each time they are read.
	 */
	static class ShareModelData extends AbstractTableModel {

		private static final long serialVersionUID = -1849750454719642016L;
		private RvAppState m_appState = null;
		List<SharedObject> dataListShareObject = new ArrayList<SharedObject>();

		public ShareModelData(RvAppState appState) {
			this.m_appState = appState;
		}

		public void refresh() {
			fireTableDataChanged();
		}

		/**
		 * Column descriptors in model order; the index is the model column number, and
		 * defaultColumn (index -1) is the fallback for any unknown index, so it is left out of the
		 * column count.
		 */
		public enum ShareColumn {
			selectedColumn(0, Translation.getString("ShareManager.ttc.selection"), Boolean.class),
			idColumn(1, Translation.getString("ShareManager.ttc.id"), long.class),
			partageColumn(2, Translation.getString("ShareManager.ttc.shared"), Boolean.class),
			etatColumn(3, Translation.getString("ShareManager.ttc.status"), ShareState.class),
			nameGroupColumn(4, Translation.getString("ShareManager.ttc.groupName"), String.class),
			datePartageColumn(5, Translation.getString("ShareManager.ttc.shareDate"), String.class),
			projectNameColumn(6, Translation.getString("ShareManager.ttc.projectName"), String.class),
			fileNameColumn(7, Translation.getString("ShareManager.ttc.fileName"), String.class),
			originUserColumn(8, Translation.getString("ShareManager.ttc.creator"), String.class),
			originDateColumn(9, Translation.getString("ShareManager.ttc.originDate"), String.class),
			keyColumn(10, Translation.getString("ShareManager.ttc.key"), String.class),
			nbChildGroup(11, Translation.getString("ShareManager.ttc.numberOfGroups"), Integer.class),
			nbItemGroup(12, Translation.getString("ShareManager.ttc.numberOfItems"), Integer.class),
			commentColumn(13, Translation.getString("ShareManager.ttc.comment"), String.class),
			defaultColumn(-1,Translation.getString("ShareManager.ttc.existence"), null);

			private String name = "";
			private int index = 0;
			private Class<?> classType = null;

			ShareColumn(int index, String name, Class<?> classType) {
				this.index = index;
				this.name = name;
				this.classType = classType;
			}

			/**
			 * Linear search over all constants; an index that matches no column, such as 14 or -1,
			 * returns defaultColumn, whose class type is null.
			 */
			public static ShareColumn get(int index) {
				for (ShareColumn col : ShareColumn.values()) {
					if (col.index == index)
						return col;
				}
				return defaultColumn;
			}

			public String getName() {
				return name;
			}

			public int getIndex() {
				return index;
			}

			public Class<?> getClassType() {
				return classType;
			}
		}

		/**
		 * Matches by reference, not equals, so a distinct but equal group object is not found.
		 */
		public boolean contains(RvDEItemGroup gr) {
			for (SharedObject so : dataListShareObject) {
				Object data = so.getUserData();
				if (data instanceof RvDEItemGroup) {
					if (data == gr)
						return true;
				}
			}
			return false;
		}

		/**
		 * Returns false without firing an event when the group is absent.
		 */
		public boolean removeGroup(RvDEItemGroup gp) {
			int idx = indexOf(gp);
			if (idx == -1)
				return false;
			removeRow(idx);
			return true;
		}

		/**
		 * Returns the model row index, by reference comparison, which differs from the view index
		 * once the sorter reorders rows.
		 */
		public int indexOf(RvDEItemGroup gp) {
			for (int i = 0; i < dataListShareObject.size(); i++) {
				SharedObject so = dataListShareObject.get(i);
				Object data = so.getUserData();
				if (data instanceof RvDEItemGroup) {
					if (data == gp)
						return i;
				}
			}
			return -1;
		}

		/**
		 * Fires a full data-changed event rather than a row-deleted event.
		 */
		public void removeRow(int i) {
			dataListShareObject.remove(i);
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return dataListShareObject.size();
		}

		@Override
		public int getColumnCount() {
			// Fifteen constants minus defaultColumn gives fourteen visible columns, indices 0 to
			// 13.
			return ShareColumn.values().length - 1;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return ShareColumn.get(columnIndex).getName();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return ShareColumn.get(columnIndex).getClassType();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Out-of-range rows yield a null group and thus a null cell.
			RvDEItemGroup gp = getRecord(rowIndex);
			if (gp == null)
				return null;
			if (gp.getMetadataSet() != null) {
				String path = "", dateInStr = "";
				Date shareDate = null;

				try {
					switch (ShareColumn.get(columnIndex)) {
					case selectedColumn:
						return dataListShareObject.get(rowIndex).isSelected();
					case idColumn:
						return gp.id();
					case partageColumn:
						// Le groupe est obligatoirement partagé.
						if (gp.getMetadataSet() != null) {
							return true;
						} else {
							return false; // ce cas ne doit pas arriver
						}
					// A stored share date containing ':' is parsed as formatted text, otherwise as
					// epoch milliseconds; the group is OUTDATED when it was modified after that
					// date, and a missing date gives no status.
					case etatColumn:
						dateInStr = gp.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE);
						if(dateInStr != null) {
							if(dateInStr.contains(":"))
								shareDate = RvUtilDate.getFormatLongFR().parse(dateInStr);
							else shareDate = new Date(Long.parseLong(dateInStr));
	
							Date lastModifiedDate = gp.dateLastModified();
							if (shareDate.before(lastModifiedDate))
								return ShareState.OUTDATED;
							else
								return ShareState.UP_TO_DATE;
						}
						else return null;
					case nameGroupColumn:
						String nameGroupe = gp.name();
						return nameGroupe;
					// Uses the same two share-date formats as the status column, then reformats
					// for display.
					case datePartageColumn:
						// Si une date existe, on l'affiche.
						dateInStr = gp.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE);
						if(dateInStr != null) {
							if(dateInStr.contains(":"))
								shareDate = RvUtilDate.getFormatLongFR().parse(dateInStr);
							else shareDate = new Date(Long.parseLong(dateInStr));
							return RvUtilDate.getDateTimeString(shareDate, "dd.MM.yyyy HH:mm:ss");
						}
						else return null;
					case projectNameColumn:
						String projectName = RvProjectManager.getCurrent().getMainProject().getName();
						return projectName;
					// Keeps only the text after the last backslash, so a stored value
					// "dir\\sub\\a.xml" shows "a.xml"; with no backslash lastIndexOf gives -1 and
					// the whole value is returned.
					case fileNameColumn: 
						path = gp.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
						if(path==null) Rvlog.logger.error("ShareManager-fileNameColumn had a null 'path Metadata' on a datalistGroup !");
						if(path != null) {
							int index = path.lastIndexOf("\\");
							return path.substring(index+1);
						} else return ("");
					case originUserColumn:
						return gp.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY);
					case originDateColumn:
						Date date = gp.dateCreation();
						return RvUtilDate.getDateTimeString(date, "dd.MM.yyyy HH:mm:ss");
					// The key is derived exactly like the file name column, and indexOfKey and
					// getRecordFromKey match against this value.
					case keyColumn:
						path = gp.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
						if(path==null) Rvlog.logger.error("ShareManager-keyColumn had a null 'path Metadata' on a datalistGroup !");
						if(path != null) {
							int index = path.lastIndexOf("\\");
							String key = path.substring(index+1);
							return key;
						} else return("");
					case nbChildGroup:
						return gp.nbChildrenRecursive();
					case nbItemGroup:
						// A one-element array lets the lambda increment the count, since a
						// captured local must be effectively final.
						int[] nbItemsFlag = new int[1];
						nbItemsFlag[0] = 0;
						gp.forAllItemsRecursive((item) -> { nbItemsFlag[0]++; });
						return Integer.valueOf(nbItemsFlag[0]);
					default:
						return null;
					}
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			} else {
				Rvlog.logger.error("ShareManager had a null Metadataset on a datalistGroup !");
				return null;
			}
			return null;
		}

		/**
		 * Returns null instead of throwing for an out-of-range row, unlike getShareObject.
		 */
		private RvDEItemGroup getRecord(int rowIndex) {
			SharedObject so = (rowIndex >= 0 && rowIndex < dataListShareObject.size()) ? dataListShareObject.get(rowIndex)
					: null;
			return so != null ? (RvDEItemGroup) so.getUserData() : null;
		}
		
		public SharedObject getShareObject(int rowIndex) {
			return dataListShareObject.get(rowIndex);
		}

		/**
		 * Groups that fail the filter are dropped silently; each accepted group fires a full table
		 * refresh.
		 */
		public void addRecord(RvDEItemGroup r) {
			// Only user groups placed directly under the default group are listed
			if(r.isSystemGroup()!=true && r.isDefaultGroup()!=true && r.getParent().isDefaultGroup()) {
				SharedObject sObj = new SharedObject(r);
				dataListShareObject.add(sObj);
				fireTableDataChanged();
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the selection checkbox is editable, matching setValueAt, which ignores every
			// other column.
			if (columnIndex == ShareColumn.selectedColumn.getIndex()) {
				return true;
			}
			return false;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			try {
				boolean update = true;
				switch (ShareColumn.get(columnIndex)) {
				case selectedColumn:
					// The value is cast to Boolean, so a non-Boolean value throws and is logged at
					// debug level without firing an update.
					dataListShareObject.get(rowIndex).setSelected((Boolean) value);
					break;
				default:
					update = false;
					break;
				}
				if (update) {
					fireTableRowsUpdated(rowIndex, rowIndex);
				}
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
	}

	private RvAppState m_appState = null;

	private final ShareModelData share_TableModel;
	public final JXTable share_Table;
	public ShareState shareState;
	public final TableRowSorter<ShareModelData> share_TableSorter;

	/**
	 * The status renderer is attached by model index, which equals the view column index only
	 * while the columns are in their initial order.
	 */
	public ShareManager(RvAppState appState) {
		this.m_appState = appState;
		share_TableModel = new ShareModelData(this.m_appState);
		share_Table = new JXTable(share_TableModel);
		share_TableSorter = new TableRowSorter<ShareModelData>(share_TableModel);
		share_Table.setRowSorter(share_TableSorter);

		TableCellRenderer renderer = new ShareUtil.ShareStatusCellRenderer();
		share_Table.getColumnModel().getColumn(ShareModelData.ShareColumn.etatColumn.getIndex()).setCellRenderer(renderer);
	}

	public ShareModelData getShareTable() {
		return share_TableModel;
	}

	/**
	 * Zeroing preferred, minimum and maximum width hides the column while keeping it in the model
	 * and column model.
	 */
	public void setColumInvisible(int columnIndex) {
		if (share_TableModel == null)
			return;
		share_Table.getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
		share_Table.getColumnModel().getColumn(columnIndex).setMinWidth(0);
		share_Table.getColumnModel().getColumn(columnIndex).setMaxWidth(0);
	}

	public boolean contained(RvDEItemGroup gr) {
		return share_TableModel.contains(gr);
	}

	public void refresh() {
		if (share_TableModel == null)
			return;
		share_TableModel.refresh();
	}

	public void addObject(RvDEItemGroup so) {
		if (share_TableModel == null)
			return;
			
		// Goes through the table's current model, which is the model built in the constructor.
		ShareModelData tablemodel = (ShareModelData) share_Table.getModel();
		tablemodel.addRecord(so);
	}

	public void initialiseModelDataAtTheLaunching() {
		Rvlog.logger.warn("TODO: GESTION DU MODE SITE");

		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE activeDE = activeProject != null ? activeProject.getDE() : null;
		if (activeDE == null)
			return;

		RvGroupStructure groupStructure = activeDE.getGroupStructure();
		if (groupStructure == null)
			return;

		List<RvDEItemGroup> list = new ArrayList<>();
		// Groups with empty metadata sets are never listed; addRecord then applies its own parent
		// and system-group filter.
		groupStructure.forAllGroups((group1) -> {
			if (group1.getMetadataSet().isEmpty() != true)
				list.add(group1);
		});

		// Ascending last-modified order, so the oldest groups get the lowest model rows.
		list.sort((a, b) -> (a.dateLastModified().compareTo(b.dateLastModified())));

		for (RvDEItemGroup group : list)
			addObject(group);

	}

	public int indexOfKey(String key) {
		if (share_TableModel == null)
			return -1;

		int idx = -1;
		// Scans model rows, so the returned index is a model index, not a view index.
		for (int i = 0; i < share_TableModel.getRowCount(); i++) {
			// Compares the key string against the key column.
			if (share_TableModel.getValueAt(i, ShareModelData.ShareColumn.keyColumn.getIndex()).equals(key)) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	public boolean removeGroup(RvDEItemGroup gp) {
		if (share_TableModel == null)
			return false;

		return share_TableModel.removeGroup(gp);
	}

	public RvDEItemGroup getRecordFromKey(String key) {
		if (share_TableModel == null)
			return null;

		int rowcount = share_TableModel.getRowCount();
		for (int i = 0; i < rowcount; i++) {
			// Reads the key column as text.
			String fkey = share_TableModel.getValueAt(i, ShareModelData.ShareColumn.keyColumn.getIndex()).toString();
			if (fkey.equals(key)) {
				return share_TableModel.getRecord(i);
			}
		}
		return null;
	}

	public RvDEItemGroup getRecord(int rowindex) {
		if (share_TableModel == null)
			return null;

		return share_TableModel.getRecord(rowindex);
	}


	public int Count() {
		if (share_TableModel == null)
			return 0;

		return share_TableModel.getRowCount();
	}

	public void EmptyTable() {
		if (share_TableModel == null)
			return;

		int rowCount = share_TableModel.getRowCount();
		// Remove rows one by one from the end of the table
		for (int i = rowCount - 1; i >= 0; i--) {
			share_TableModel.removeRow(i);
		}
	}
}
