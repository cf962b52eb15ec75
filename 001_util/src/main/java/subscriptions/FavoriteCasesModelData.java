/*
 * Adapts a list of CaseObject rows to a Swing table with two columns: an editable favourite check
 * box and a read-only case name. The columns come from the nested FavoriteCaseColumn enum, whose
 * third constant is a fallback that is never displayed. Column indexes past the real ones resolve
 * to it, so reads give null and writes are ignored. The model keeps the caller's list rather than
 * a copy, so callers see edits through getCaseObjects and must call refresh after changing the
 * list themselves.
 */
package subscriptions;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import rv3D.NotNull;

import util.RvTranslation;
import util.logging.Rvlog;

public class FavoriteCasesModelData extends AbstractTableModel 
{   
    private static final long serialVersionUID = 1L;
  
    private final List<CaseObject> m_data;
    
    /**
     * Stored in the favourites in place of the translated no-case label, so saved data does not
     * depend on the display language.
     */
    public static final String NOTCASENUMBER = "__NOTCASENUMBER__";
    
        
    public FavoriteCasesModelData ( @NotNull final List<CaseObject> data )
    {
        m_data = data;
    }
    
    public List<CaseObject>  getCaseObjects()
    {
    	return m_data;
    }
    
    public void refresh()
    {
    	fireTableDataChanged ();
    }

    @Override
    public int getRowCount()
    {
        return m_data.size();
    }

    @Override
    public int getColumnCount()
    {
        // defaultColumn is not shown
        return FavoriteCaseColumn.values().length - 1;
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex)
    {        
    	// Column 0 reports Boolean, which makes JTable draw a check box; column 1 reports String.
    	return FavoriteCaseColumn.get(columnIndex).getClassType();
    }

    @Override
    public String getColumnName(int  columnIndex)
    {   
        return FavoriteCaseColumn.get( columnIndex ).getName();
    }
    
    
    @Override
    public Object getValueAt ( final int rowIndex, final int columnIndex )
    {
        try
        {
           final var caseName = m_data.get( rowIndex );
           
           switch ( FavoriteCaseColumn.get(columnIndex))
           {
               case selectionColumn:
                   return caseName.isFavorite();    
                   
               case caseColumn:
                   return caseName.getCaseNumber();
                   
               default: return null;
           }
        }
        catch ( Exception e )
        {
        	// A bad row index lands here and the cell shows empty, logged only at debug level.
        	Rvlog.logger.debug(Rvlog.toString ( e ));
        	
            return null;
        }
    }

    
    @Override
    public boolean isCellEditable ( final int rowIndex, final int columnIndex )
    {    	
    	// Only the check-box column is editable; the case name stays read-only even though
    	// setValueAt could change it.
    	if ( columnIndex == FavoriteCaseColumn.selectionColumn.getIndex ())
        {
            return true;
        }
        
        return false;
        
    }
    
    
    public CaseObject getRecord ( final int rowIndex )
    {
        return m_data.get ( rowIndex );
    }

    @Override
    public void setValueAt ( final Object aValue, final int rowIndex, final int columnIndex )
    {
        try
        {
            final CaseObject caseObject = m_data.get( rowIndex );
            boolean            update         = true;

            switch ( FavoriteCaseColumn.get(columnIndex))
            {
                case selectionColumn:
                    caseObject.setFavorite ( (Boolean) aValue ); 
                    break;

                case caseColumn:
                	caseObject.setCaseNumber ( (String) aValue ); 
                    break;
                   
                default: update = false; break;
            }

            // Notifies the table only for a recognised column, repainting just this row.
            if ( update ) fireTableRowsUpdated( rowIndex, rowIndex );
        }
        catch ( Exception e ) 
        { 
        	// A cast failure, such as a non-Boolean value for column 0, is logged and leaves the
        	// row unchanged.
        	Rvlog.logger.error  (Rvlog.toString(e));
        }
    }
    
    
    public static enum  FavoriteCaseColumn
    {        
    	selectionColumn       ( "Selection", Boolean.class ),     
    	caseColumn                ("Case column name", String.class),
		/**
		 * Its name is looked up in the translations when the enum initialises, and its class type
		 * is null.
		 */
		defaultColumn         ( RvTranslation.getString("SubscriptionsManager.ttc.existence"), null)
    	{     
			
    		// Returns -1 instead of the ordinal 2, so the fallback never matches a real column
    		// index.
    		public int getIndex()
			{
				return -1;
			}
			
		};
    	
    	private String name = "";
    	private Class<?> classType = null ;
		
		
		/**
		 * Maps a column index to its constant by ordinal: 0 gives selectionColumn, 1 caseColumn,
		 * and 2 or higher defaultColumn. Index 2 reaches defaultColumn through the array itself, 3
		 * and beyond through the else branch.
		 */
		public static FavoriteCaseColumn get( int index )
		{
			if (FavoriteCaseColumn.values ().length > index)
			{				
				return FavoriteCaseColumn.values ()[index];
			}
			else 
			{				
				return defaultColumn;
			}
			
		}
		 
		
		public String getName()
		{
			return name;
		}
		
		
		public int getIndex()
		{
			return this.ordinal ();
		}
		
		public Class<?> getClassType()
		{
			return classType;
		}

	
		private FavoriteCaseColumn( String text, Class<?> classType)
		{
			this.name = text;
			this.classType = classType;
		}
	}

}
