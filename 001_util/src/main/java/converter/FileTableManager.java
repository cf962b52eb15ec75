/*
 * Keeps a Swing table of import files, one ImportFileObject per row. The Columns enum fixes each
 * column's position, header and declared class. ModelData holds the rows in one list and maps each
 * column index to a getter or setter of the row object. Two renderers draw the type icon and the
 * progress or error status. The manager wraps the model with key lookup, row removal, clearing and
 * counting by type. addObject writes the new row index back into the object.
 */
package converter;

import io.LocSourceType;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import util.components.RvIconHelper;
import util.components.RvProgressBar;
import util.logging.Rvlog;

public class FileTableManager {
	
	/**
	 * Enum qui liste les colonnes de la table de contrôle
	 */
	public enum Columns {
		/**
		 * Declaration order is the column index, because getIndex returns ordinal(). ModelData's
		 * colNames, colClasses and both switches rely on this same order.
		 */
		FILETYPE("Type", Integer.class, "Type de fichier"),
		FILEPATH("Chemin", String.class, "Chemin du fichier"),
		FILENAME("Fichier", String.class, "Nom du fichier"),
		FILEEXT("Extension", String.class, "Extension du fichier"),
		ID("Id", Integer.class, "ID"),
		OUTPUTNAME("Locator", String.class, "Nom du locator"),
		POSITION("Position", String.class, "Position du scanner"),
		STATUS("Statut", Integer.class, "Statut du fichier"),
		STATE("Etat", Integer.class, "Etat"),
		COMMENT("Commentaire", String.class, "Commentaire");	

		
		private String m_name = "";
		private Class<?> m_classType = null;
		private String m_description = "";
		
		Columns(String name, Class<?> classType, String description) {
			m_name = name;
			m_description = description;
			m_classType = classType;
		}

		public String getName() { 
			return m_name;
		}

		public Class<?> getClassType() { 
			return m_classType;
		}

		public int getIndex() { 
			return ordinal();
		}
		
		public String getDesciption() { 
			return m_description;
		}

	}

	/**
	 * Cached because values() builds a new array on every call. ModelData uses it to turn a column
	 * index into its constant.
	 */
	public static final Columns columns[] = Columns.values(); 
 
	
	private JTable filesTable;
	private ModelData filesTableModel;
	
	public JTable getFilesTable() {
		return filesTable;
	}

	public void setFilesTable(JTable filesTable) {
		this.filesTable = filesTable;
	}

	public ModelData getFilesTableModel() {
		return filesTableModel;
	}

	public void setFilesTableModel(ModelData filesTableModel) {
		this.filesTableModel = filesTableModel;
	}
	
	
	
	/**
	 * The model is created inside the JTable and read back with a cast, so the manager and the
	 * table share one model. Renderers are attached at the ordinals of FILETYPE (0) and STATUS
	 * (7), which match the view columns as first built from the model.
	 */
	public FileTableManager() {
		setFilesTable(new JTable(new ModelData()));
		setFilesTableModel((ModelData) getFilesTable().getModel());
		getFilesTable().getColumnModel().getColumn(Columns.FILETYPE.getIndex()).setCellRenderer(new ImageRenderer());
		ProgressCellRenderer renderer = new ProgressCellRenderer();
		getFilesTable().getColumnModel().getColumn(Columns.STATUS.getIndex()).setCellRenderer(renderer);
	}
	
	/**
	 * Hidden by zero widths only, so the column stays in the model and lookups by its index still
	 * work.
	 */
	public void setColumInvisible(int columnIndex) {
		getFilesTable().getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
		getFilesTable().getColumnModel().getColumn(columnIndex).setMinWidth(0);
		getFilesTable().getColumnModel().getColumn(columnIndex).setMaxWidth(0);
	}

	public void refresh() {
		getFilesTableModel().refresh();
		};
	
	public void refreshrow(int rowIndex, int columnIndex) {
		getFilesTableModel().fireTableRowsUpdated(rowIndex, columnIndex);
	};
	
	
	public void removeRow(int rowIndex)
	{
		getFilesTableModel().removeRow(rowIndex);
	} 
	
	
	public void addObject(ImportFileObject so)
	{			
		// addRecord returns size-1 after the append, so the third object added gets row 2.
		ModelData tablemodel  = (ModelData) getFilesTable().getModel();
		int rowinsrerted = tablemodel.addRecord(so);
		so.setRow(rowinsrerted);		
    }

	 
	
/**
* Check if the keyValue of the object (col) is in the list
 * @param key : the key to be seach
 * @param columIndex : the column to be search
 * @param excludeObject : the object to exclude from the research. optional
 * @return the row of the object. -1 if not found
*/
 public int indexOfKey(String key, int columIndex, ImportFileObject excludeObject)
 {
	 // Linear scan that calls toString on each cell of the column, so every cell searched must be
	 // non-null. Matching ignores case, so key "scan01" matches "SCAN01". The excluded object is
	 // skipped by identity rather than equals. The first match wins.
	 int idx= -1;
	 for(int i =0; i< getFilesTableModel().getRowCount(); i++)
	 {
		 if ((excludeObject==null) || (excludeObject!=getFilesTableModel().getRecord(i))) 
		 {
			 String val= getFilesTableModel().getValueAt(i, columIndex).toString();
			 if (val.equalsIgnoreCase(key)) {
				 idx = i;
				 break;
			 }
		 }
	 }
	 return idx;
 }

 
 /**
	* get the object whose value in the given column matches the key
	* @param key : the key to be search
	* @param columIndex : the column to be search
	* @param excludeObject : the object to exclude from the research. optional
	* @return : the record or null if not found
*/
public ImportFileObject getRecordFromKey(String key, int columIndex, ImportFileObject excludeObject)
{
	 // Same scan and rules as indexOfKey, but it returns the matching record itself.
	 for(int i =0; i< getFilesTableModel().getRowCount(); i++)
	 {
		 if ((excludeObject==null) || (excludeObject!=getFilesTableModel().getRecord(i))) 
		 {
			 String val= getFilesTableModel().getValueAt(i, columIndex).toString();
			 if (val.equalsIgnoreCase(key)) 
			 {
				 return getFilesTableModel().getRecord(i);
			 }
		 }
	 }	
	return null;
}
	 
	
/**
 * @param rowindex : index of the row to get
 * @return : the record or null if not in the list
 */
 public ImportFileObject getRecord (int rowindex)
 {
	 // Only the upper bound is checked. A negative index reaches List.get, which throws
	 // IndexOutOfBoundsException.
	 if (rowindex<Count())
		 return getFilesTableModel().getRecord(rowindex);
	 else
		 return null;
 }
 
 /**
  * @return :the number of record in the table
  */
 public int Count()
 {
	 return getFilesTableModel().getRowCount();
 }

 /**
  * Remove all  record in the table
  */
 public void EmptyTable()
 { 
	 int rowCount = getFilesTableModel().getRowCount();
	 
	 // Walks from the last row down to 0 so that each removal by index leaves the lower indices
	 // unchanged. Each removal fires a full data-changed event.
	 for (int i = rowCount-1; i>=0; i--) {
		 getFilesTableModel().removeRow(i);
	 }
 }

 
 class ImageRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected,
			boolean aHasFocus, 	int aRow, int aColumn) 
	{
		try {
		String tooltip ="";
		String iconName ="";
	
        
        // Both casts expect a LocSourceType. Another type throws, the exception is logged, and the
        // reused renderer keeps the icon and tooltip from the previous cell.
        tooltip = ((LocSourceType) aValue).getDesciption();
        iconName = ((LocSourceType) aValue).geticonName();
        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		setToolTipText(tooltip);  //tooltip      
		int iconsize = 20;
		ImageIcon imageIcon =  RvIconHelper.getScaledIconResourceInAPP(iconName, iconsize);
		setIcon(imageIcon);
		setHorizontalAlignment(SwingConstants.CENTER);
		}
		catch (Exception e) 
		{
		Rvlog.logger.error("Error in ImageRenderer : " +e.toString());
		}
		  
		// Passing "" leaves only the icon in the cell. The superclass call also applies the
		// selection colours.
		super.getTableCellRendererComponent(aTable, "", aIsSelected, aHasFocus, aRow, aColumn);
		
		return this;

	}
 }
 
// To show the Progress Status in the table
 public class ProgressCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object avalue, boolean isSelected,
				boolean hasFocus, int row, int column) {
			String text = "";
			try {
			int progress=0;
			// The record is fetched by the row argument, not from avalue. The index is used
			// directly on the model list.
			ImportFileObject rowObject = getRecord(row);  //the row object
			RvProgressBar rvProgressbar =  rowObject.getProgressBar();
			progress =rowObject.getProgress();  //(computed when import status modify
			
			 text="";
			// Reset on every call because one renderer instance paints every cell, and an earlier
			// error cell may have set red.
			super.setForeground(Color.black);
			// A positive progress value is clamped to 100 (130 becomes 100). The row object's own
			// progress bar is returned in place of the label.
			if (progress>0) 
			{
				 if (progress>100)
					 progress=100;
				 rvProgressbar.progressBar().setValue(progress);				 
				 return rvProgressbar.progressBar();
			}
			else
			{
			 	// Error
				if ((progress<=0) && ImportFileObject.errorTypes[-progress]!= null)
				{
					// display error
					text = ImportFileObject.errorTypes[-progress].getDesciption();
					if (ImportFileObject.errorTypes[-progress]!= ImportFileObject.ErrorType.READY)
						super.setForeground(Color.RED);
				}
			} 
			}
			catch (Exception e) {
			Rvlog.logger.error("Error in ProgressCellRenderer : " +e.toString());
			}

			super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
			return this;
		}
	}
 
	class ModelData extends AbstractTableModel {

		private static final long serialVersionUID = -1849750454719642016L;

		/**
		 * The single backing list for all rows. getlist returns this same list, so Count(List)
		 * reads the live rows.
		 */
		List<ImportFileObject> rowdata =  new ArrayList<>();
		/**
		 * Listed in Columns order, so index i here matches columns[i].
		 */
		String[] colNames = {Columns.FILETYPE.getName(), Columns.FILEPATH.getName(),  
		Columns.FILENAME.getName(), Columns.FILEEXT.getName(), Columns.ID.getName(),Columns.OUTPUTNAME.getName(), 
		Columns.POSITION.getName(), Columns.STATUS.getName(),
		Columns.STATE.getName(), Columns.COMMENT.getName()
		}; 
		
		Class<?>[] colClasses= { Columns.FILETYPE.getClassType(),Columns.FILEPATH.getClassType(),
				Columns.FILENAME.getClassType(),Columns.FILEEXT.getClassType(),Columns.ID.getClassType(),
				Columns.OUTPUTNAME.getClassType(),Columns.POSITION.getClassType(), Columns.STATUS.getClassType(),
				Columns.STATE.getClassType(), Columns.COMMENT.getClassType()}; 

		
		public void refresh() {fireTableDataChanged();};
		public void refreshrow(int rowIndex, int columnIndex) {
			fireTableRowsUpdated(rowIndex, columnIndex);
		};
		
		 public void removeRow(int i)
		 {
			rowdata.remove(i);
			 fireTableDataChanged(); 
		 }

		
		@Override
		public int getRowCount() {
			return rowdata.size();
		}

		@Override
		public int getColumnCount() {
			return colNames.length;

		}
		
	
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			try {
			// Each column maps to one getter of the row object. A bad row index throws, is logged,
			// and falls through to return null.
			switch(columns[columnIndex])
			{
			case FILETYPE :
				return rowdata.get(rowIndex).getType();
			case FILEPATH : 
				return rowdata.get(rowIndex).getFilePath();
			case FILENAME : 
				return rowdata.get(rowIndex).getFileName();
			case FILEEXT :
				return rowdata.get(rowIndex).getExtension();
			case ID :
				return rowdata.get(rowIndex).getId();
			case OUTPUTNAME :
				return rowdata.get(rowIndex).getStationName();
			case POSITION :
				return rowdata.get(rowIndex).get_ScannerPosition();
			case STATUS :
				return  rowdata.get(rowIndex).getProgress();
			case STATE :
				return rowdata.get(rowIndex).getState();
			case COMMENT :
				return rowdata.get(rowIndex).getComment();
			}		
			}
		catch (Exception e) 
			{
			Rvlog.logger.error("Error in getValueAt : " +e.toString());				
			}

			return null;
		}
		
		 public List<ImportFileObject> getlist() {
			 return rowdata;
		 }
		 
		 public ImportFileObject getRecord (int rowIndex)
		 {
			 return  rowdata.get(rowIndex); 
		 }
		 
		 public int addRecord(ImportFileObject r)
		 {
			rowdata.add(r);			 
			// The row count is read after the append, so the value returned is the index of the
			// new row.
			int rcount = getRowCount() - 1;
			fireTableDataChanged();
			return rcount;
		 }
		
		public String getColumnName(int columnIndex) {
			return colNames[columnIndex];

		}

		/**
		 * The class is taken from row 0's value; with an empty table or a null value the class
		 * declared in Columns is used.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			if (getRowCount() > 0) {
				Object value = getValueAt(0, columnIndex);
				if (value != null)
					return value.getClass();
			}
			return colClasses[columnIndex];
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
		
		public void setValueAt(Object aValue, int rowIndex,int columnIndex) {	
			 try {
			 boolean update =true;
			 // aValue is cast to the type each column expects. A wrong type throws
			 // ClassCastException, which is logged, and then no update event is fired. Each listed
			 // constant keeps update true.
			 switch(columns[columnIndex])
				{
				case FILETYPE :
					rowdata.get(rowIndex).setType((LocSourceType) aValue);
					break;
				case FILEPATH : 
					rowdata.get(rowIndex).setDum((String) aValue);
					break;
				case FILENAME : 
					rowdata.get(rowIndex).setDum((String) aValue);
					break;
				case FILEEXT :
					rowdata.get(rowIndex).setDum((String) aValue);
					break;
				case ID :
					rowdata.get(rowIndex).setId((Integer)aValue);
					break;
				case OUTPUTNAME :
					rowdata.get(rowIndex).setStationName((String)aValue);
					break;
				case POSITION :
					rowdata.get(rowIndex).setScannerPosition((String)aValue);
					break;
				case STATUS :
					rowdata.get(rowIndex).setProgress((Integer)aValue);
					break;
				case STATE :
					rowdata.get(rowIndex).setState((Integer)aValue);
					break;
				case COMMENT :
					rowdata.get(rowIndex).setComment((String)aValue);
					break;
				default:
					update = false;
				}			
			 if (update)
			 fireTableRowsUpdated(rowIndex, columnIndex);
			 }
			 catch (Exception e) 
				{
				Rvlog.logger.error("Error in setValueAt : " +e.toString());				
				} 
		}
		
			
	}


	/**
	 * Returns 0 when no model is set. Otherwise it counts the records whose getType is in
	 * searchedTypes, compared with List.contains. For example, searching [E57RGBBW] over five
	 * rows, three of them of that type, gives 3.
	 */
	public int Count(List<LocSourceType> searchedTypes) {
		if (getFilesTableModel()== null)
			return 0;
	
		List<ImportFileObject> listFiles= getFilesTableModel().getlist();			
		return (int)  listFiles.stream().filter(f -> searchedTypes.contains(f.getType())).count();
	}

}
