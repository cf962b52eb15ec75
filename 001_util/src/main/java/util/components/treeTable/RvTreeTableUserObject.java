/*
 * Wraps one tree-table component so it can be shown as a row and carried through a Swing data
 * transfer. Cell values are read by field name, filter conditions are checked against the wrapped
 * component, and the object hands itself over under its single flavor INFO_FLAVOR. An optional
 * task can be attached and read back.
 */
package util.components.treeTable;

import decision.RvBooleNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import tasks.RvTask;

import util.orga.RvMethodHandler;

public class RvTreeTableUserObject implements Transferable 
{
	/**
	 * The flavor's representation class is this class, and getTransferData returns the object
	 * itself for it.
	 */
	public static final DataFlavor INFO_FLAVOR = new DataFlavor(RvTreeTableUserObject.class,
            "Personal Information");
	
	public IRvTreeTableComponent getTreeTableComponent()	{ return m_data; }
	
	public RvTask 				 getAssignedTask()			{ return m_assignedTask; }
	public void					 setAssignedTask( RvTask task ) { m_assignedTask = task; }
	
	public RvTreeTableUserObject( IRvTreeTableComponent data )
	{
		m_data = data;
	}
	
	/**
	 * Without wrapped data no move is allowed.
	 */
	public boolean allowsMove() { return ( m_data != null ) ? m_data.allowsMove() : false; }
	
	public Object getFieldValue( String fieldName  ) throws Exception
	{
		if ( m_data == null ) { return null; }
		
		// Components implementing IRvTableDisplayable resolve the field name themselves, while
		// others go through RvMethodHandler with the data as target; exceptions from either path
		// reach the caller, where RvTreeTableNode.getValueAt logs them.
		if ( m_data instanceof IRvTableDisplayable )
		{
			IRvTableDisplayable dis = (IRvTableDisplayable) m_data;
			return dis.invoke(fieldName);
		}
		else
		{
			return RvMethodHandler.invokeMethod( fieldName, m_data );
		}
	}
	
    @Override
	public DataFlavor[] getTransferDataFlavors() 
    {
        return s_flavors;
    }
	 
    @Override
	public boolean isDataFlavorSupported(DataFlavor flavor) 
    {
        // Only INFO_FLAVOR is accepted, matching the one entry in s_flavors.
        return flavor.equals(INFO_FLAVOR);
    }

    @Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
            IOException 
    {
        if (flavor.equals(INFO_FLAVOR)) 
        {
            return this;
        }
        else 
        {
            throw new UnsupportedFlavorException(flavor);
        }
    }
    
    @Override
    public RvTreeTableUserObject clone()
    {
    	// The clone shares the same wrapped data instance and starts with no assigned task.
    	return new RvTreeTableUserObject( m_data );
    }

	public boolean verifyFilterConditions(RvBooleNode conditionTree) 
	{
		// A null condition tree means no filter, so the object passes.
		if ( conditionTree == null ) { return true; }
		return conditionTree.verifiesCondition( m_data );
	}
    
    private final IRvTreeTableComponent m_data;
    private RvTask 				 m_assignedTask;
    
    public static DataFlavor[] s_flavors = { INFO_FLAVOR };
}
