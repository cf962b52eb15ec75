package database;

import app.de.RvDE;
import app.deitem.RvDEItemGroup;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * This class provides methods for updating and retrieving information about DE from the exploitation database.
 */
public class RvDatabaseDE {
	
	/** DE table name */
	private final static String DE_TABLE_NAME = "DE";
	
	/** Contains the field name for the DE table*/
	private static String dbFieldNames[] = { "ID", "INT NOT NULL", "NAME", "VARCHAR(100)",
			"ACTIVEGROUPID", "INT" };
	
	/**
	 * Creates all prepared statements for this table.
	 * 
	 * @param databaseHelper The databaseHelper containing the prepared statements.
	 */
	public static void createPreparedStatements(RvDatabaseHelper databaseHelper, String dbKey) {
		RvDatabaseTableHelper.createPreparedStatements(databaseHelper, dbKey, "EXPLOITATION", DE_TABLE_NAME, dbFieldNames, "ID");
	}
	/**
	 * Creates the DE_TABLE_NAME table for storing DE data.
	 * 
	 * @param databaseHelper The databaseHelper containing the prepared statements.
	 */
	public static boolean createTable(RvDatabaseHelper databaseHelper, String dbKey) {
		// create the table if it doesn't already exist
		boolean success = RvDatabaseTableHelper.createTable(databaseHelper, dbKey, "EXPLOITATION", DE_TABLE_NAME, dbFieldNames, new String[] { "ID" });
		
		// create the ACTIVEGROUPID column if it doesn't already exist for compatibility with older databases
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", DE_TABLE_NAME, dbFieldNames, "ACTIVEGROUPID");
	
		return success;
	}

	/**
	 * Inserts the record in the DE table.
	 * 
	 * @param databaseHelper The databaseHelper containing the prepared statements.
	 * @param record The DE record to add in the DE table.
	 */
	static public boolean insertDE(RvDatabaseHelper databaseHelper, String dbKey, RvConfigurationManager record) {
		return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, DE_TABLE_NAME, dbFieldNames, record);
	}
	
	/**
	 * Returns the content of the DE table.
	 * 
	 * @param databaseHelper The databaseHelper containing the prepared statements.
	 * @param bOrderById if true, will order results by their primary ID
	 * @return The contents.
	 */
	static public List<RvConfigurationManager> getContentDETable(RvDatabaseHelper databaseHelper, String dbKey, boolean bOrderById) {
		// initialize the DE list
		List<RvConfigurationManager> lst = null;
		
		// get a result set for the DE table
		ResultSet rs = RvDatabaseTableHelper.getContentTable(databaseHelper, dbKey, "EXPLOITATION", DE_TABLE_NAME, dbFieldNames, bOrderById, "ID");
		if (rs != null) {
			lst = new ArrayList<RvConfigurationManager>();
			
			try {
				while(rs.next()) {
					// retrieve the current record and add it to the list
					RvConfigurationManager mgr = getCurrentRecord(rs);
					lst.add(mgr);
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (getContentDETable) : " + e.getMessage());
			}
			
			try {
				rs.close();
			} catch (Exception sqle) {
				Rvlog.logger.fatal("Exception (getContentDETable) : " + sqle.getMessage());
			}
			
		}
		
		return lst;
	}

	/**
	 * Updates a single DE in the table.
	 * 
	 * @param databaseHelper The databaseHelper containing the prepared statements.
	 * @param project The DE to be updated.
	 * @return True if success.
	 */
	static public boolean updateDE(RvDatabaseHelper databaseHelper, String dbKey, RvDE project) {
		// initialize the success flag
		boolean success = true;
		
		PreparedStatement ps = (PreparedStatement)databaseHelper.
			getStatement(dbKey, RvDatabaseHelper.StatementKey.UPDATE_DE);
		if (ps == null)
			return false;

		int ctr = 1;
		try {
			ps.setInt(ctr++, project.id());
			ps.setString(ctr++, project.name());
			int activeGroupId = 0;
			RvDEItemGroup activeGroup = project.getActiveGroup(false);
			if (activeGroup != null)
				activeGroupId = (int) activeGroup.id();
			ps.setInt(ctr++, activeGroupId);
			ps.setInt(ctr++, project.id());
			ps.executeUpdate();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (updateDE) : " + e.getMessage());
			success = false;
		}
		
		return success;
	}

	/**
	 * Retrieves the appropriate DE fields for the current row in a result set and returns a RvConfigurationManager containing them.
	 * 
	 * @param rs The result set.
	 * @return The RvConfigurationManager containing the record info.
	 */
	static public RvConfigurationManager getCurrentRecord(ResultSet rs) {
		// check for a null result set
		if(rs == null) return null;
		
		// declare the return variable 
		RvConfigurationManager infoMgr = null;
		
		try {
			// initialize the return variable
			infoMgr = new RvConfigurationManager();
			
			infoMgr.setConfigurationItem("ID", rs.getInt(1));
			infoMgr.setConfigurationItem("NAME", rs.getString(2));
			infoMgr.setConfigurationItem("ACTIVEGROUPID", rs.getInt(3));
			
		} catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
		
		return infoMgr;
	}
	

	/**
	 * Gets the project whose ID is <i>id</i>.
	 * 
	 * @param databaseHelper The databaseHelper containing the prepared statements.
	 * @param id ID of the project.
	 * @return The project manager containing the project info.
	 */
	static public RvConfigurationManager getRecord(RvDatabaseHelper databaseHelper, String dbKey, int id) {
		// execute the query 
		ResultSet rs = null;
		
		
		// create a simple statement to execute the query
		Statement s = databaseHelper.getStatement(dbKey, RvDatabaseHelper.StatementKey.SIMPLE);
		
		String str = "SELECT ";
		for (int i=0;i<dbFieldNames.length/2;i++) {
			if (i == 0)
				str += dbFieldNames[2*i];
			else 
				str += ", " + dbFieldNames[2*i];
		}
		str += " FROM "+ "EXPLOITATION" + "." + DE_TABLE_NAME + " WHERE ID="+id;
		
		// and then declare a result set
		try { 
			rs = s.executeQuery(str);
		} catch (Exception e) { Rvlog.logger.fatal("Exception (getRecord) : " + e.getMessage()); } 
			
		if (rs == null)
			return null;
		
		// declare the return variable 
		RvConfigurationManager infoMgr = null;
		
		try {
			// initialize the return variable
			infoMgr = new RvConfigurationManager();
			
			// advance the result set
			while(rs.next()) {
				// retrieve the result set
				infoMgr = getCurrentRecord(rs);
			}
			return infoMgr;
		} catch (Exception e) { 
			Rvlog.logger.debug(Rvlog.toString(e)); 
		}
		
		return infoMgr;
	}
	
	/**
	 * Create DE entry into workbook page.
	 * 
	 * @param databaseHelper The databaseHelper containing the prepared statements.
	 * @param workbook The workbook to insert into.
	 */
	public static boolean dumTable(RvDatabaseHelper databaseHelper, String dbKey, XSSFWorkbook workbook) {
		// insert DE into workbook
		return RvDatabaseTableHelper.dumTable(databaseHelper, dbKey, "EXPLOITATION", DE_TABLE_NAME, dbFieldNames, workbook);
	}
}
