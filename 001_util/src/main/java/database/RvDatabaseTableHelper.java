/*
 * Static helpers for generic tables described by a flat array of name/type pairs. Element 2i is a
 * column name and 2i+1 its SQL type, so a table has length/2 columns. Table creation, column
 * addition and SELECTs build SQL text and run it on a plain statement from RvDatabaseHelper.
 * Writes use prepared statements that createPreparedStatements registers by name, and these must
 * exist before insertRecord, updateRecord(s), updateRecordItem or updateFieldRecord look them up.
 * Rows travel as RvConfigurationManager objects keyed by column name, mapped to 1-based parameter
 * positions by their place in the pair array and bound through setValueParam according to the type
 * prefix.
 */
package database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Class used to handle genric tables 
 *
 */
public class RvDatabaseTableHelper {

	/**
	 * Largest number of ids updateRecordPartial puts into one statement; a longer id list is split
	 * into chunks of this size, which also caps the IN (...) list at 10000 placeholders.
	 */
	private static final int singleQueryMaxSizeAllowed = 10000;
	private static final boolean bUpdateRecordsPerBlock = true;
	
	/**
	 * Create prepared statements for the specified table
	 * @param databaseHelper
	 * @param schemaName
	 * @param tableName
	 * @param dbFieldNames
	 * @param primaryKey
	 */
	public static void createPreparedStatements(RvDatabaseHelper databaseHelper, String dbKey
			, final String schemaName
			, final String tableName
			, final String[] dbFieldNames
			, final String primaryKey) {
	        // Each statement is registered under a name that later methods rebuild exactly:
	        // "INSERT "+tableName, "UPDATE "+tableName and "UPDATE "+tableName+" FIELD "+column.
	        // The schema is part of the SQL but not of the name, so the same table name in two
	        // schemas maps to the same statement names.
	        String sql;
	        
	        // Create prepared statement for INSERT
	        sql = "INSERT INTO "+schemaName+"."+tableName+" VALUES(";
	        // The INSERT gives no column list, so its placeholders bind in the table's own column
	        // order; with fields A, B, C this yields "VALUES(?, ?, ?)", and insertRecord relies on
	        // the pair array listing columns in that same order.
	        for (int i=0;i<dbFieldNames.length/2;i++) {
	            sql += "?";
	            if (i == dbFieldNames.length/2 - 1)
	                sql += ")";
	            else
	                sql += ", ";           
	        }
	        boolean result = databaseHelper.createPreparedStatement(dbKey,new RvDatabaseHelper.StatementKeyRuntime("INSERT "+tableName),sql);

	        // Create prepared statement for UPDATE
	        sql = "UPDATE "+schemaName+"."+tableName+" SET ";
	        // Every column is assigned, so for N fields the key placeholder in the WHERE clause is
	        // parameter N+1, where updateRecord and updateRecords bind the id; with A and B and
	        // key ID the text is "UPDATE S.T SET A=?, B=? WHERE ID=?".
	        for (int i=0;i<dbFieldNames.length/2;i++) { 
	            sql += dbFieldNames[2*i] + "=?";
	            if (i == dbFieldNames.length/2 - 1)
	                sql += " ";
	            else
	                sql += ", ";          
	        }
	        sql += "WHERE " + primaryKey + "=?";
	        result = databaseHelper.createPreparedStatement(dbKey,new RvDatabaseHelper.StatementKeyRuntime("UPDATE "+tableName),sql);	        
	        
	        // Create prepared statements for UPDATE FIELD
	        for (int i=0;i<dbFieldNames.length/2;i++) {
	            // One statement per column with the new value at parameter 1 and the key at
	            // parameter 2, the layout updateFieldRecord binds.
	            sql = "UPDATE "+schemaName+"."+tableName+" SET " + dbFieldNames[2*i] + "=?" + " WHERE " + primaryKey+"=?";
	            String statementName = "UPDATE "+tableName+" FIELD " + dbFieldNames[2*i];
	            result = databaseHelper.createPreparedStatement(dbKey,new RvDatabaseHelper.StatementKeyRuntime(statementName),sql);
	        }
	}

	/**
	 * Create the table
	 * @param databaseHelper
	 * @param schemaName
	 * @param tableName
	 * @param dbFieldNames
	 * @param primaryKeys
	 * @return
	 */
	public static boolean createTable(final RvDatabaseHelper databaseHelper
			, String dbKey
			, final String schemaName
			, final String tableName
			, final String[] dbFieldNames
			, final String[] primaryKeys)
	{
		boolean success = true;
		Statement statement = null;
		String sql;

	    statement = databaseHelper.getStatement(dbKey,RvDatabaseHelper.StatementKey.SIMPLE);

	    // Create table
	    sql = "CREATE TABLE "+schemaName+"."+tableName+"(";

	    // Each pair becomes "name type, "; for example {"ID","INT","NAME","VARCHAR(64)"} with key
	    // ID gives "CREATE TABLE S.T(ID INT, NAME VARCHAR(64), PRIMARY KEY (ID))".
	    for (int i=0;i<dbFieldNames.length/2;i++) { 
	        sql += dbFieldNames[2*i] + " " + dbFieldNames[2*i+1] + ", ";
	    }
	    // primary keys support only for now.
	    if (primaryKeys != null) {
	        // All given key columns go into one PRIMARY KEY clause, so passing more than one name
	        // makes a composite key.
	        sql += "PRIMARY KEY (";
	        for (int i=0;i<primaryKeys.length;i++) {
	            sql += primaryKeys[i];
	            if (i < primaryKeys.length -1) {
	                sql += ", ";    
	            }
	        }
	        sql += ")";
	    }
	    sql += ")";
	    
	    // An already existing table therefore counts as success, so the call can be repeated at
	    // every start; any other SQL state or any other exception is logged and returns false.
	    try {
            statement.execute(sql);
		}
	    catch (SQLException e) {
	    	// X0Y32   / Error or warning string for "TABLE ... already exists in Schema ..."
	    	if (!e.getSQLState().equals("X0Y32")) {
		    	Rvlog.logger.fatal("SQLException (createTable) : " + e.getMessage());			
		        Rvlog.logger.fatal("SQL query : " + sql);			
	    		success = false;	        	
	    	}
	    }
		catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));			
    		success = false;
		}
    
		return success;
	}

	
	/**
	 * Add a column if it doesn't exist
	 * @param databaseHelper
	 * @param schemaName
	 * @param tableName
	 * @param dbFieldNames
	 * @param columnName
	 */
	public static boolean createColumnIfNotExists(final RvDatabaseHelper databaseHelper
			, String dbKey
			, final String schemaName
			, final String tableName
			, final String[] dbFieldNames
			, final String columnName)
	{
		boolean success = true;
		Statement statement = null;
		String sql;

	    statement = databaseHelper.getStatement(dbKey,RvDatabaseHelper.StatementKey.SIMPLE);

	    // Does the column name exists ?
        List<String> columns = databaseHelper.getColumnNames(schemaName+"."+tableName);
        boolean bFoundCol = false;
        for (String colName : columns) {
        	if (colName.equals(columnName)) {
        		bFoundCol = true;
        		break;
        	}
        }
        
	    if (bFoundCol == false) {
	    	// We have to add a column
	    	String columnType = null;
	    	// The type comes from the pair array; a column not declared there yields null, nothing
	    	// is altered and the method still returns true.
	    	columnType = getFieldType(dbFieldNames, columnName);

	    	if (columnType != null) {
	    	    sql = "ALTER TABLE "+schemaName+"."+tableName+" ADD " + columnName + " " + columnType;
	    	    
	    	    try {
	                statement.execute(sql);
	    		}
	    	    catch (SQLException e) {
	    	    	// X0Y32   / Error or warning string for "COLUMN 'MODELNAME' already exists in table . 'MODEL'"
	    	    	if (!e.getSQLState().equals("X0Y32")) {
	    		    	Rvlog.logger.fatal("SQLException (createColumnIfNotExists) : " + e.getMessage());			
	    		        Rvlog.logger.fatal("SQL query : " + sql);			
	    	    		success = false;	        	
	    	    	}
	    	    }
	    		catch (Exception e) {
	    			Rvlog.logger.error(Rvlog.toString(e));			
	        		success = false;
	    		}
	    	}
	    }
	    
		return success;
	}

	/**
	 * Get the contents of the table as a result set
	 * @param databaseHelper
	 * @param dbKey
	 * @param schemaName
	 * @param tableName
	 * @param dbFieldNames
	 * @param filterFieldName
	 * @param filterValue
	 * @param filterFieldType
	 * @param bOrderBy
	 * @param orderFieldName
	 * @return
	 */
	public static ResultSet getContentTable(final RvDatabaseHelper databaseHelper
			, final String dbKey
			, final String schemaName
			, final String tableName
			, final String[] dbFieldNames
			, final String filterFieldName
			, final Object filterValue
			, final RvDatabaseHelper.FieldType filterFieldType
			, final boolean bOrderBy
			, final String orderFieldName)
	{
		ResultSet rs = null;
		Statement statement = null;
		String sql;

	    statement = databaseHelper.getStatement(dbKey,RvDatabaseHelper.StatementKey.SIMPLE);

	    String filterFld = filterFieldName;
	    String fieldValStr = null;
	    // The filter value is written into the SQL text rather than bound. For STRING each quote
	    // is doubled and the result quoted, so it's becomes 'it''s'. filterValue must have the
	    // Java type its FieldType implies (String, java.sql.Date, java.sql.Timestamp), and in this
	    // overload a wrong type throws ClassCastException before the try, so it reaches the
	    // caller.
	    if (filterFieldName != null) {
	    	if (filterFieldType == RvDatabaseHelper.FieldType.STRING) {
	    		fieldValStr = (String)filterValue;
	    		fieldValStr = fieldValStr.replaceAll("'", "''");    	
	            fieldValStr = "'"+fieldValStr+"'";    	
	    	}
	    	else if (filterFieldType == RvDatabaseHelper.FieldType.DATE) {
	    		// DATE filters compare the day only: both the column and the value are wrapped in
	    		// DATE(), with the value turned into a Timestamp string first so that
	    		// TIMESTAMP('...') can parse it.
	    		filterFld = "DATE("+filterFieldName+")";
	    		java.sql.Date dateSql = (java.sql.Date)filterValue;
	    		long dateLng = dateSql.getTime();
	    		java.sql.Timestamp dateTimestamp = new java.sql.Timestamp(dateLng); 
	    		fieldValStr = "DATE(TIMESTAMP('" + dateTimestamp + "'))";
	    	}
	    	else if (filterFieldType == RvDatabaseHelper.FieldType.TIMESTAMP) {
	    		filterFld = "TIMESTAMP("+filterFieldName+")";
	    		java.sql.Timestamp dateTimestamp = (java.sql.Timestamp)filterValue;
	    		fieldValStr = "TIMESTAMP('" + dateTimestamp + "')";
	    	}
	    	else {
	    		// Other types use String.valueOf and go in unquoted, so 42 gives WHERE F=42.
	    		fieldValStr = String.valueOf(filterValue);    		
	    	}	    	
	    }
	    
	    // Select
	    sql = "SELECT ";
	    // Columns are selected in pair order, so result column j+1 matches pair j, which
	    // getCurrentRecord relies on.
	    for (int i=0;i<dbFieldNames.length/2;i++) {
	    	if (i==0)
	    		sql += dbFieldNames[2*i];
	    	else
		        sql += ", "+dbFieldNames[2*i];	
	    }	    
	    sql += " FROM "+schemaName+"."+tableName;
	    
	    // Where
	    if (filterFld != null)
	    	sql += " WHERE "+filterFld+"="+fieldValStr;
	    
	    // Order by
	    if (bOrderBy == true)
		    sql += " ORDER BY "+orderFieldName;
	    
	    // Any failure is logged with the SQL and null is returned, so callers must check for null.
	    // Under JDBC, executing a Statement again closes its open result set, so if getStatement
	    // hands back the same SIMPLE statement, this result must be read before the next such
	    // call.
	    try {
	        rs = statement.executeQuery(sql);
	    }
	    catch (Exception e) {
	    	Rvlog.logger.fatal("Exception (getContentTable) : " + e.getMessage());			
	        Rvlog.logger.fatal("SQL query : " + sql);		
	    }

		return rs;
	}

	// Overload class getContentTable
	// returns a ResultSet for a given field only
	@Nullable
	public static ResultSet getContentTable(final RvDatabaseHelper databaseHelper
			, final String dbKey
			, final String schemaName
			, final String tableName
			, final String dbFieldName
			, final String filterFieldName
			, final Object filterValue
			, final RvDatabaseHelper.FieldType filterFieldType
			, final boolean bOrderBy
			, final String orderFieldName)
	{
		// A missing or closed connection returns null before any SQL is built. Unlike the
		// multi-field form, the filter casts here sit inside the try, so a wrongly typed
		// filterValue is logged and yields null instead of an exception.
		Connection conn = databaseHelper.getConnection(dbKey);
		if (conn == null) {
			return null;
		}
		else {
			try {
			    if (conn.isClosed()) {
			        Rvlog.logger.error("getContentTable : connection is closed and should not be!!!");
			        return null;
			    }
			} catch (SQLException e) {
				Rvlog.logger.error(Rvlog.toString(e));	
				return null;
			}
		}
		
		ResultSet rs = null;
		String sql = "SELECT ";
		
		try {
			Statement statement = null;
			statement = databaseHelper.getStatement(dbKey, RvDatabaseHelper.StatementKey.GET_TABLE);
			

		    String filterFld = filterFieldName;
		    String fieldValStr = null;
		    if (filterFieldName != null) {
		    	if (filterFieldType == RvDatabaseHelper.FieldType.STRING) {
		    		fieldValStr = (String)filterValue;
		    		fieldValStr = fieldValStr.replaceAll("'", "''");    	
		            fieldValStr = "'"+fieldValStr+"'";    	
		    	} else if (filterFieldType == RvDatabaseHelper.FieldType.DATE) {
		    		filterFld = "DATE("+filterFieldName+")";
		    		java.sql.Date dateSql = (java.sql.Date)filterValue;
		    		long dateLng = dateSql.getTime();
		    		java.sql.Timestamp dateTimestamp = new java.sql.Timestamp(dateLng); 
		    		fieldValStr = "DATE(TIMESTAMP('" + dateTimestamp + "'))";
		    	} else if (filterFieldType == RvDatabaseHelper.FieldType.TIMESTAMP) {
		    		filterFld = "TIMESTAMP("+filterFieldName+")";
		    		java.sql.Timestamp dateTimestamp = (java.sql.Timestamp)filterValue;
		    		fieldValStr = "TIMESTAMP('" + dateTimestamp + "')";
		    	} else {
		    		fieldValStr = String.valueOf(filterValue);    		
		    	}	    	
		    }
		    	
		    // Select
		    sql = "SELECT ";
		    // Only the single given column is selected, inserted into the text as passed.
		    sql += dbFieldName;
		    sql += " FROM "+schemaName+"."+tableName;
		    
		    // Where
		    if (filterFld != null)
		    	sql += " WHERE "+filterFld+"="+fieldValStr;
		    
		    // Order by
		    if (bOrderBy == true)
			    sql += " ORDER BY "+orderFieldName;		
		    
		    rs = statement.executeQuery(sql);
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getContentTable) : " + e.getMessage());			
			Rvlog.logger.fatal("SQL query : " + sql);	
		}
	    
		return rs;
	}
	
	/**
	 * Get the contents of the table as a result set
	 * @param databaseHelper
	 * @param dbKey
	 * @param schemaName
	 * @param tableName
	 * @param dbFieldNames
	 * @param bOrderBy
	 * @param orderFieldName
	 * @return
	 */
	public static ResultSet getContentTable(final RvDatabaseHelper databaseHelper
			, final String dbKey
			, final String schemaName
			, final String tableName
			, final String[] dbFieldNames
			, final boolean bOrderBy
			, final String orderFieldName)
	{
		ResultSet rs = null;
		Statement statement = null;
		String sql;

	    // Same SELECT as the first overload without a WHERE clause; dumTable calls it with
	    // bOrderBy false, so orderFieldName is then never read and may be null.
	    statement = databaseHelper.getStatement(dbKey,RvDatabaseHelper.StatementKey.SIMPLE);

	    // Select
	    sql = "SELECT ";
	    for (int i=0;i<dbFieldNames.length/2;i++) {
	    	if (i==0)
	    		sql += dbFieldNames[2*i];
	    	else
		        sql += ", "+dbFieldNames[2*i];	
	    }	    
	    sql += " FROM "+schemaName+"."+tableName;
	    
	    // Order by
	    if (bOrderBy == true)
		    sql += " ORDER BY "+orderFieldName;
	    
	    try {
	        rs = statement.executeQuery(sql);
	    }
	    catch (Exception e) {
	    	Rvlog.logger.fatal("Exception (getContentTable) : " + e.getMessage());			
	        Rvlog.logger.fatal("SQL query : " + sql);		
	    }

		return rs;
	}

	/**
	 * Insert the record into the table
	 * @param databaseHelper
	 * @param dbKey dataItem connection pool key
	 * @param sConfigurationTableName
	 * @param dbFieldNames
	 * @param record
	 */
	public static boolean insertRecord(final RvDatabaseHelper databaseHelper
			, String dbKey
			, final String sConfigurationTableName
			, final String[] dbFieldNames
			, final RvConfigurationManager record)
	{
		boolean success = true;

	    // The statement is found by "INSERT "+sConfigurationTableName, so the name passed here
	    // must be the table name given to createPreparedStatements.
	    PreparedStatement psInsert = (PreparedStatement)databaseHelper.getStatement(dbKey,new RvDatabaseHelper.StatementKeyRuntime("INSERT "+sConfigurationTableName));
	    // Locking on the shared prepared statement stops two threads from interleaving their
	    // parameter values and executeUpdate on the same object.
	    synchronized(psInsert) {
		    try {
		    	
		    	boolean[] fieldsProcessed;
		    	
		        // Insert record into table
		    	int[] dbFieldMaxLengths = getFieldMaxLengths(dbFieldNames);
		    	
		        // Records which columns got a value from the record, so every remaining
		        // placeholder can be filled afterwards; an INSERT without a column list needs all
		        // N parameters set.
		        fieldsProcessed = new boolean[dbFieldNames.length/2];
		        for (int i=0; i<fieldsProcessed.length; i++) {
		        	fieldsProcessed[i] = false; 
		        }

		        // Each record item is matched to its column by name and bound at the column's
		        // position plus one, so the third pair gets index 3; items with no matching column
		        // are ignored without a log line.
		        for (int i=0; i<record.nbConfigurationItems(); i++) {
		            String fldName = record.configurationItemKey(i).toString();
		            int fldIndex = -1;
		            String fldType = null;
		            int fldMaxLength = -1;
		            
		            for (int j=0; j<dbFieldNames.length/2; j++) {
		                if (dbFieldNames[2*j].equals(fldName)) {
		                    fldIndex = j+1; 
		                    
		                    fldType = dbFieldNames[2*j+1].trim();  		                     
		                    fldMaxLength = dbFieldMaxLengths[j];
		                    
		                    fieldsProcessed[j] = true;
		                    
		                    break;
		                }
		            }
		                
		            if (fldIndex != -1) {
		                Object val = record.getConfigurationItem(fldName);
		                setValueParam(fldName,fldIndex,val,psInsert,fldType,fldMaxLength);
		            }
		        }
		        
		        // Process missing items but necessary
		        for (int i=0;i<fieldsProcessed.length;i++) {

		        	// Defaults for columns the record lacked: 0 for INT and SMALLINT (and any type
		        	// beginning with INT, such as INTEGER), an empty string for VARCHAR, and SQL
		        	// NULL for DATE and TIMESTAMP; a column of any other type stays unbound.
		        	if (fieldsProcessed[i] == false) {
		        		
		        		int fldIndex = i+1;
		        		String fldType = dbFieldNames[2*i+1].trim();
		        		
		        		if (fldType.startsWith("INT")) {
		        			psInsert.setInt(fldIndex,0);
		        		}
		        		else if (fldType.startsWith("VARCHAR")) {
		        			psInsert.setString(fldIndex,"");
		        		}
		        		else if (fldType.startsWith("DATE")) {
		        			java.sql.Date date = null;
			        		psInsert.setDate(fldIndex,date);
		        		}
		        		else if (fldType.startsWith("SMALLINT")) {
		        			psInsert.setInt(fldIndex,0);
		        		}
		        		else if (fldType.startsWith("TIMESTAMP")) {
		        			java.sql.Timestamp time = null;
		        			psInsert.setTimestamp(fldIndex,time);
		        		}
		        	}
		        }
		        
		        
		        // Runs once per call; an exception from binding or execution is logged and turns
		        // the result to false.
		        psInsert.executeUpdate();
		    }
		    catch (Exception e) {
		    	Rvlog.logger.fatal("Exception (insertRecord) : " + e.getMessage());			
	    		success = false;
		    }
	    }
	    
		return success;
	}

	/**
	 * Get current record of the table
	 * @param rs
	 * @param dbFieldNames
	 * @return
	 */
	public static RvConfigurationManager getCurrentRecord(ResultSet rs, final String[] dbFieldNames)
	{
        // The cursor is not moved here; the caller must already have called rs.next() and got
        // true. Column j+1 is read for pair j, so the result set must have been selected in pair
        // order, as the multi-field getContentTable does.
        if (rs == null)
            return null;
		
        RvConfigurationManager infoMgr = null;

        try {
        	infoMgr = new RvConfigurationManager();
            
            for (int j=0; j<dbFieldNames.length/2; j++) {
                String fldName = dbFieldNames[2*j]; 
                String fldType = dbFieldNames[2*j+1].trim();
                
                // Types are matched by prefix; a column whose type starts with none of these gets
                // no item at all, and SMALLINT is read as an int.
                if (fldType.startsWith("INT")) {
                	infoMgr.setConfigurationItem(fldName, rs.getInt(j+1));
                }
                else if (fldType.startsWith("VARCHAR")) {
                	infoMgr.setConfigurationItem(fldName, rs.getString(j+1));   
                }
                else if (fldType.startsWith("DATE")) {
                	infoMgr.setConfigurationItem(fldName, rs.getDate(j+1));
                }
                else if (fldType.startsWith("SMALLINT")) {
                	infoMgr.setConfigurationItem(fldName, rs.getInt(j+1));
                }
                else if (fldType.startsWith("TIMESTAMP")) {
                	infoMgr.setConfigurationItem(fldName, rs.getTimestamp(j+1));
                }
            }
        } catch (Exception e) {
        	// On a read error only a debug line is logged and the manager holding the items read
        	// so far is returned, not null.
        	Rvlog.logger.debug(Rvlog.toString(e));
        }
        
		return infoMgr;
	}


	/**
	 * Prepared statement updating a record of a given table and connection
	 * @param databaseHelper
	 * @param dbKey
	 * @param tableName
	 * @param dbFieldNames
	 * @param fieldNameID
	 * @param records
	 * @return
	 */
	public static boolean updateRecords(final RvDatabaseHelper databaseHelper
			, String dbKey
			, String tableName
			, final String[] dbFieldNames
			, final String fieldNameID
			, final List<RvConfigurationManager> records) {

		boolean success = true;
	    PreparedStatement ps = (PreparedStatement)databaseHelper.getStatement(dbKey,new RvDatabaseHelper.StatementKeyRuntime("UPDATE "+tableName));		

	    try {
	    	
	    	// Get field max lengths (when string type) 
	    	int[] dbFieldMaxLengths = getFieldMaxLengths(dbFieldNames);

	    	// Each record binds its known fields, then its id at N+1, then is queued with
	    	// addBatch; executeBatch runs only after every record is bound, so an exception on any
	    	// record means none of this call's batch is sent.
	    	for (RvConfigurationManager record : records) {
	    		
			    // Update record
		        for (int i=0; i<record.nbConfigurationItems(); i++) {
		        	String fldName = record.configurationItemKey(i).toString();
		            int fldIndex = -1;
		            String fldType = null;
		            int fldMaxLength = -1;
		            
		            // Linear search of the pair array for every item, so the cost per record is
		            // items times columns.
		            for (int j=0; j<dbFieldNames.length/2; j++) {
		                if (dbFieldNames[2*j].equals(fldName)) {
		                    fldIndex = j+1;
		                    
		                    fldType = dbFieldNames[2*j+1].trim();
		                    fldMaxLength = dbFieldMaxLengths[j];
		                    
		                    break;
		                }
		            }
		                
		            
		            if (fldIndex != -1) {
		            	setValueParam(fldName,fldIndex,record.getConfigurationItem(fldName),ps,fldType,fldMaxLength);
		            }
		            else {
		            	// Item names missing from the pair array are logged and skipped; the
		            	// record still goes into the batch.
		            	Rvlog.logger.error("RvDatabaseTableHelper::updateRecord => fieldname '" + fldName + "' couldn't be processed");
		            }
		        }
	            // The id item must hold an Integer: casting an Object to int unboxes it, so null
	            // throws NullPointerException and a Long or String throws ClassCastException, both
	            // caught below as failure.
	            int id = (int)record.getConfigurationItem(fieldNameID);
	            ps.setInt(1+dbFieldNames.length/2, id);		
	    		ps.addBatch();
	    	}
	    		
	    	ps.executeBatch();		    
	    }
	    catch (Exception e) {
	    	Rvlog.logger.fatal("Exception (updateRecord) : " + e.getMessage());			
    		success = false;
	    }
	    
		return success;
	}
	
	
	/**
	 * Prepared statement updating a record of a given table and connection
	 * @param databaseHelper
	 * @param dbKey
	 * @param tableName
	 * @param dbFieldNames
	 * @param fieldNameID
	 * @param record
	 * @return
	 */
	public static boolean updateRecord(final RvDatabaseHelper databaseHelper
			, String dbKey
			, String tableName
			, final String[] dbFieldNames
			, final String fieldNameID
			, final RvConfigurationManager record) {

		boolean success = true;
	    PreparedStatement ps = (PreparedStatement)databaseHelper.getStatement(dbKey,new RvDatabaseHelper.StatementKeyRuntime("UPDATE "+tableName));	

	    
	    
	    try {
	    	
	    	// Get field max lengths (when string type) 
	    	int[] dbFieldMaxLengths = getFieldMaxLengths(dbFieldNames);

	    	
		    // Update record
	        for (int i=0; i<record.nbConfigurationItems(); i++) {
	            // Keys are cast to String here, where updateRecords uses toString(), so a
	            // non-String key throws ClassCastException and the update returns false.
	            String fldName = (String)record.configurationItemKey(i);
	            int fldIndex = -1;
	            String fldType = null;
	            int fldMaxLength = -1;
	            
	            for (int j=0; j<dbFieldNames.length/2; j++) {
	                if (dbFieldNames[2*j].equals(fldName)) {
	                    fldIndex = j+1;
	                    
	                    fldType = dbFieldNames[2*j+1].trim();
	                    fldMaxLength = dbFieldMaxLengths[j];
	                    
	                    break;
	                }
	            }
	                
	            
	            if (fldIndex != -1) {
	            	setValueParam(fldName,fldIndex,record.getConfigurationItem(fldName),ps,fldType,fldMaxLength);
	            }
	            else {
	            	Rvlog.logger.error("RvDatabaseTableHelper::updateRecord => fieldname '" + fldName + "' couldn't be processed");
	            }
	        }
            int id = (int)record.getConfigurationItem(fieldNameID);
	        ps.setInt(1+dbFieldNames.length/2, id);		
		    // Only executeUpdate is timed; a run over 1000 ms is logged at error level with the
		    // id.
		    long nowMilli = System.currentTimeMillis();
	        ps.executeUpdate();
		    long durationMilli = System.currentTimeMillis() - nowMilli;
		    // Log a error if it's very long.
	    	if (durationMilli > 1000) {
		        Rvlog.logger.error("RvDatabaseTableHelper::updateRecord => took '"+durationMilli + "' ms to update item of id " + id);	        	
	    	}
	    	
	    }
	    catch (Exception e) {
	    	Rvlog.logger.fatal("Exception (updateRecord) : " + e.getMessage());			
    		success = false;
	    }
	    
		return success;
	}

	/**
	 * update table partially
	 * The concerned items are identified by their id.
	 * @param databaseHelper
	 * @param dbKey
	 * @param schemaName
	 * @param tableName
	 * @param dbFieldNames
	 * @param dbFieldNamesToUpdate
	 * @param dbFieldValues
	 * @param fieldNameID
	 * @param concernedIds
	 * @return
	 */
	public static boolean updateRecordPartial(final RvDatabaseHelper databaseHelper
			, final String dbKey 
			, final String schemaName
			, final String tableName
			, final String[] dbFieldNames
			, final String[] dbFieldNamesToUpdate
			, final String[] dbFieldValues
			, final String fieldNameID
			, final String[] concernedIds) {

        // A null or empty id list returns false without touching the database.
        if(concernedIds == null || concernedIds.length == 0){
            return false;
        }
        
        // Prepare fields string
        String fields = "";
        // The joined field list is used only in the failure log message below.
        for (String fld : dbFieldNamesToUpdate) {
            if (fields == "") {
                fields = fld;
            } else {
                fields +=  ", " + fld;
            }
        }

		long startTimeMilli = System.currentTimeMillis();
		
        // Split concerned items identifiers into blocks of maximum size
        int MAXSIZE = singleQueryMaxSizeAllowed;
        // Worked example with 25000 ids: chunks of 10000, 10000 and 5000 start at indexes 0, 10000
        // and 20000; the two full chunks reuse the one 10000-slot array and the last gets its own
        // 5000-slot array.
        String[] concernedIdsMaxCapacity = null;
        String[] concernedIdsPart;
        boolean bDone = false;
        int remainingToProcess = concernedIds.length;
        int startInd = 0;
        int processedThisStep = 0; // configurations processed during the last step

        while(bDone == false) {
            if(remainingToProcess == 0) {
                bDone = true;
                break;
            }

            // Depending on the remaining to process, reallocate the configurations subset to process or not
            concernedIdsPart = null;
            processedThisStep = 0;
            if(remainingToProcess >= MAXSIZE) {
                processedThisStep = MAXSIZE; // same allocation as the last time
                if(concernedIdsMaxCapacity == null){
                    concernedIdsMaxCapacity = new String[MAXSIZE];        
                }
                concernedIdsPart = concernedIdsMaxCapacity;
            } else {
                processedThisStep = remainingToProcess;
                concernedIdsPart = new String[remainingToProcess];
            }

            if(processedThisStep == 0 || concernedIdsPart == null) {
                bDone = true; // should never happen
                break; 
            }

            // A full chunk overwrites all 10000 slots of the reused array, so no id from the
            // previous chunk is left in it.
            for (int i=0; i<processedThisStep; i++) {
                concernedIdsPart[i] = concernedIds[startInd + i];
            }

            // Stops at the first failing chunk and returns false; chunks already sent are not
            // undone here.
            if(updateRecordPartialSafe(databaseHelper,dbKey,schemaName,tableName,dbFieldNames,dbFieldNamesToUpdate,dbFieldValues,fieldNameID,concernedIdsPart) == false) {
            
                Rvlog.logger.error("updateRecordPartial : failed updating items field(s) " + fields + " in DB" + " (" + concernedIds.length+ " concerned items)" );
                return false;
            } // else success for updateRecordPartialSafe

            startInd += processedThisStep;
            remainingToProcess -= processedThisStep;
            
            if (remainingToProcess < 0) 
                remainingToProcess = 0; // just in case	

        }
        
        // Total time over all chunks; over 1000 ms it is logged at debug level.
        long totalTimeSpentMilli = System.currentTimeMillis() - startTimeMilli;
        if(totalTimeSpentMilli > 1000)
            Rvlog.logger.debug("updateRecordPartial : took " + totalTimeSpentMilli + " ms to process for " + concernedIds.length + " items" );	
		
		return true;
	}

	/**
	 * Sends one UPDATE for one chunk of ids. Each field to update becomes "name=?", fields not
	 * declared in dbFieldNames are left out, and the ids go into a WHERE with = for one id or an
	 * IN list. Fields {"A","B"} with ids {"7","9"} give "UPDATE S.T SET A=?, B=? WHERE ID IN (?,
	 * ?)", with values at 1 and 2 and ids at 3 and 4. dbFieldValues must be parallel to
	 * dbFieldNamesToUpdate.
	 */
	private static boolean updateRecordPartialSafe(final RvDatabaseHelper databaseHelper
			, final String dbKey 
			, final String schemaName
			, final String tableName
			, final String[] dbFieldNames
			, final String[] dbFieldNamesToUpdate
			, final String[] dbFieldValues
			, final String fieldNameID
			, final String[] concernedIds) {
        
        if(concernedIds == null || concernedIds.length == 0)
            return false;

        // Prepare query string
        StringBuilder queryAsList = new StringBuilder(100);
        queryAsList.append("UPDATE " + schemaName+"."+tableName + " SET ");

        // Types and maximum lengths are computed once per field and reused while binding, index i
        // matching dbFieldNamesToUpdate[i].
        String[] vTypes = new String[dbFieldNamesToUpdate.length];
        int[] fldMaxLengths = new int[dbFieldNamesToUpdate.length];
        List<String> vAssignments = new ArrayList<>(dbFieldNamesToUpdate.length);

        // Table assignments and checks
        for(int i = 0 ; i < dbFieldNamesToUpdate.length; i++){

            vTypes[i] = getFieldType(dbFieldNames, dbFieldNamesToUpdate[i]);
            fldMaxLengths[i] = getFieldMaxLength(dbFieldNames, dbFieldNamesToUpdate[i]);

            if (vTypes[i] == null) {
                continue; // skip this field
            }

            vAssignments.add(dbFieldNamesToUpdate[i] + "=?");

        }  

        // Finish forming the query
        queryAsList.append(String.join(", ", vAssignments));
        if (concernedIds.length == 1)
            queryAsList.append(" WHERE " + fieldNameID + " = ?");
        else 
            queryAsList.append(" WHERE " + fieldNameID + " IN (" + String.join(", ", Collections.nCopies(concernedIds.length, "?")) + ")");

        String sqlQuery = queryAsList.toString();

		// A fresh statement is prepared on the connection from m_connectionManager instead of a
		// registered one, and try-with-resources closes it at the end.
		final Connection conn = databaseHelper.m_connectionManager.get(dbKey);
		boolean bFailed  = false;
        try(PreparedStatement ps = conn.prepareStatement(sqlQuery))
        {

            // Parameter index, only advanced for fields existing in DB
            int index = 1;
            // Fields skipped here are the same ones left out of the SQL, so index stays in step
            // with the placeholders.
            for(int i = 0 ; i < dbFieldNamesToUpdate.length; i++){
                String fldType = vTypes[i];
                if(fldType == null){
                    Rvlog.logger.error("Fieldname '" + dbFieldNamesToUpdate[i] + "' doesn't exist in DB.");
                    continue;	
                }
                
                // Values arrive as strings and setValueParam converts them by column type, so "12"
                // for an INT column binds 12; a conversion failure sets bFailed but binding goes
                // on.
                if( !setValueParam(dbFieldNamesToUpdate[i] , index, dbFieldValues[i], ps, fldType, fldMaxLengths[i]) ){
                    bFailed = true;
                }                
                index++;
            }

            // Bind the identifiers of the concerned items
            for (String concernedId : concernedIds) {
                // Ids are bound as strings whatever the id column's type, leaving conversion to
                // the driver.
                ps.setString(index, concernedId);
                index++;
            }

            // Execute the query if no failure has been found 
            if(!bFailed){
                // When any value failed conversion nothing is executed and only a warning is
                // logged, yet the method still returns true, so updateRecordPartial carries on
                // with the next chunk.
                int nbRecordsUpdated = ps.executeUpdate();
                // Check if the number of assignments differs than the number of records updated.
                if (nbRecordsUpdated < vAssignments.size()){
                	Rvlog.logger.warn("Not all assignments were completed. nbRecordsUpdated = " + nbRecordsUpdated + ", nbAssignments = " + vAssignments.size());
        		}
            }
            else {
            	Rvlog.logger.warn("Table: " + tableName + " was not updated because of previous errors.");
        	}

        } catch (SQLException e) {

            // SQL errors from preparing, binding or executing are logged with the query and return
            // false.
            Rvlog.logger.fatal("Exception (updateRecordPartial table: " + tableName + " ) : " + e.getMessage());			
		    Rvlog.logger.fatal("SQL query : " + sqlQuery);
            return false;
        }
        
        return true;
	}

	/**
	 * Get the field type of the specified field
	 * @param dbFieldNames
	 * @param fldName
	 * @return
	 */
	protected static String getFieldType(final String[] dbFieldNames, final String fldName) {
		// The first matching pair wins, the type is trimmed, and null means the name is absent;
		// matching is case-sensitive.
		String fldType = null;
		
		for (int j=0; j<dbFieldNames.length/2; j++) {
		    if (dbFieldNames[2*j].equals(fldName)) {
		        fldType =  dbFieldNames[2*j+1].trim();
		        break;
		    }
		}
		
		return fldType;
	}	

	/**
	 * Get the maximum length of the field (defined in strings only)
	 * @param dbFieldNames
	 * @param fldName
	 * @return
	 */
	protected static int getFieldMaxLength(final String[] dbFieldNames, final String fldName) {
		// Stays -1 when the field is absent or its type is not VARCHAR.
		int fldMaxLength = -1;
		
		for (int j=0; j<dbFieldNames.length/2; j++) {
		    if (dbFieldNames[2*j].equals(fldName)) {
		        final String fldType =  dbFieldNames[2*j+1].trim();
                fldMaxLength = getStringFieldMaxLength(fldType);
		        break;
		    }
		}
		
		return fldMaxLength;
	}

	/**
	 * Return the max lengths of all string field types 
	 * 	--> for string type work only
	 */
	private static int[] getFieldMaxLengths(final String[] dbFieldNames) {
		// Entry j belongs to pair j, so callers index it with the same position they use for the
		// parameter index minus one.
		int[] dbFieldMaxLengths = new int[dbFieldNames.length/2];
		
        for (int j=0; j<dbFieldNames.length/2; j++) {
            String fldType = dbFieldNames[2*j+1].trim();                
            dbFieldMaxLengths[j] = getStringFieldMaxLength(fldType);
        }
		
		return dbFieldMaxLengths;
	}
	
	/**
	 * Return the max length of a string. Return -1 if the type encoded in parameter doesn't seem to be a string
	 * 	--> for string type work only
	 * @param fldType
	 * @return
	 */
	private static int getStringFieldMaxLength(final @NotNull String fldType) {
		
        // Case-sensitive prefix check, so "varchar(20)" counts as not a string and gets -1.
        if (!fldType.startsWith("VARCHAR")) {
            return -1;
        }
        
        int fldMaxLength = -1;
        // Reads the text between the first "(" and the next ")": "VARCHAR(255)" gives 255,
        // "VARCHAR" gives -1, and "VARCHAR(abc)" prints a stack trace and gives -1.
        int pos = fldType.indexOf("(");
        if (pos != -1) {
            String substr = fldType.substring(pos + 1);
            pos = substr.indexOf(")");
            if (pos != -1) {
                substr = substr.substring(0, pos);
                try {
                    fldMaxLength = Integer.parseInt(substr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
		return fldMaxLength;
	}


	/**
	 * Update the field of the table at the given id
	 * @param databaseHelper
	 * @param dbKey dataItem connection pool key
	 * @param tableName
	 * @param dbFieldNames
	 * @param concernedFldName
	 * @param concernedFldValue
	 * @param thisItemId
	 * @return
	 */
	public static boolean updateFieldRecord(final RvDatabaseHelper databaseHelper
			, final String dbKey
			, final String tableName
			, final String[] dbFieldNames
			, final String concernedFldName
			, final Object concernedFldValue
			, final int thisItemId) {

		boolean success = true;
	    // Uses the per-field statement from createPreparedStatements, so the value goes to
	    // parameter 1 and the id to parameter 2.
	    PreparedStatement ps = (PreparedStatement)databaseHelper.getStatement(dbKey,new RvDatabaseHelper.StatementKeyRuntime("UPDATE "+tableName + " FIELD " + concernedFldName));	

	    try
	    {
	    	String fldType = getFieldType(dbFieldNames, concernedFldName);
	    	int fldMaxLength = getFieldMaxLength(dbFieldNames, concernedFldName);
        	setValueParam(concernedFldName,1,concernedFldValue,ps,fldType,fldMaxLength);
	        ps.setInt(2, thisItemId);		
	        ps.executeUpdate();
	    }
	    catch (Exception e) {
	    	Rvlog.logger.fatal("Exception (table: " + tableName + ", field: " + concernedFldName + " ) : " + e.getMessage());			
    		success = false;
	    }

		return success;
	}
	
	/**
	 * Set the value of the database field
	 * @param index of the value
	 * @param value
	 * @param ps
	 * @throws SQLException
	 */
	private static boolean setValueParam(
			  final String sFieldName 
			, final int index 
			, Object value
			, final PreparedStatement ps 
			, final String fldType
			, final int fldMaxLength) throws SQLException {

		try {

			// A field unknown to the pair array is logged and nothing is bound at this index.
			if (fldType == null) {
	        	Rvlog.logger.error("RvDatabaseTableHelper::updateFieldRecord => fieldname '" + sFieldName + "' couldn't be processed");
	        	return false;
	        }

		    // INT and SMALLINT go through getAsInt, so strings and any Number are accepted; 3.9
		    // binds as 3.
		    if (fldType.startsWith("INT") || fldType.startsWith("SMALLINT")) {
		    	value = getAsInt(value);
		        ps.setInt(index,(int)value);
		    }
		    else if (fldType.startsWith("VARCHAR")) {
		    	// A null value for a VARCHAR binds an empty string, not SQL NULL.
		    	if (value != null) {

		    		String possiblyCroppedStr = value.toString();
		    		
		    		// Prevent string too larged to be put in the database
		    		if (fldMaxLength > 0 && possiblyCroppedStr.length() > fldMaxLength ) {
		    			// Cropping keeps the total at fldMaxLength with "..." at the end: a limit
		    			// of 10 and a 14-character value keep 7 characters plus "...". A length of
		    			// -1 turns cropping off.
		    			String suffix = "...";
		    			possiblyCroppedStr = possiblyCroppedStr.substring(0,fldMaxLength - suffix.length());
		    			possiblyCroppedStr = possiblyCroppedStr + suffix;
		    		}
		    		
		    		ps.setString(index,possiblyCroppedStr);	
		    	}
		    	else {
		    		ps.setString(index,"");
		    	}
		    } 
		    else if (fldType.startsWith("DATE")) {
		        // A null value passes the cast and binds SQL NULL; any non-Date object throws
		        // ClassCastException, caught below. Types other than these prefixes bind nothing
		        // and still return true.
		        ps.setDate(index,(java.sql.Date)value);	
		    }
		    else if (fldType.startsWith("TIMESTAMP")) {
		    	ps.setTimestamp(index,(java.sql.Timestamp)value);
		    }
		}	
		catch (ClassCastException e) {
			// Only ClassCastException is turned into false here; SQLException from the driver
			// propagates to the caller.
			Rvlog.logger.error("Field: " + sFieldName + " of type " + fldType + " can't be set value: " + value);
			Rvlog.logger.error(e.getMessage());
			return false;
		}
		
		return true;
	}

	// Get the value as integer. Throws ClassCastExcetpion() to be catched by the calling function
	private static int getAsInt(Object value) {
		if (value instanceof String) {
		    // Strings are parsed with Double.NaN as the default; if NaN comes back, as for an
		    // unparsable string, the next check throws ClassCastException.
		    value = RvUtilParsing.string2Number((String) value,Double.NaN);	
		}
		if ( (value instanceof Double) && Double.isNaN((Double)value)) {
			throw new ClassCastException ("Cannot cast NaN to integer.");
		}
		// Any Number is truncated by intValue, so 7.8 gives 7 and a Long 5 gives 5.
		if (value instanceof Number) {
			value = ((Number)value).intValue();
		}

		// Anything else must already be an Integer: a Boolean throws ClassCastException, and null
		// throws NullPointerException from unboxing, which setValueParam does not catch.
		return (int)value;
	}

	/**
	 * Update the record with the values of the map.
	 * only works for INT, DATE, TIMESTAMP and String type for fields
	 * @param databaseHelper
	 * @param dbKey
	 * @param tableName
	 * @param fieldID the field corresponding to the ID of the item to be modify
	 * @param fieldsMap ensemble of the DEItem fields to modify
	 * @return
	 */
	public static boolean updateRecordItem(final RvDatabaseHelper databaseHelper
			, final String dbKey
			, final String tableName
			, final RvDatabaseDEItem.DEItemFields fieldID
			, final Map<RvDatabaseDEItem.DEItemFields, Object> fieldsMap) {

		boolean success = true;

	    PreparedStatement ps = (PreparedStatement)databaseHelper.getStatement(dbKey,new RvDatabaseHelper.StatementKeyRuntime("UPDATE "+tableName));

		
	    try {
	    	// The id is read from the map as any Number; a missing id throws NullPointerException,
	    	// caught below as failure.
	    	int idValue = ((Number)fieldsMap.get(fieldID)).intValue();
	    	
	    	for(Map.Entry<RvDatabaseDEItem.DEItemFields, Object> entryFieldMap : fieldsMap.entrySet()) {
	    		
				RvDatabaseDEItem.DEItemFields key = entryFieldMap.getKey();
				Object objectValue = entryFieldMap.getValue();
				
				RvDatabaseHelper.FieldType type = key.type();
				// Each value is bound at its enum constant's ordinal, so this relies on each
				// DEItemFields ordinal being the parameter position of its column in the "UPDATE
				// tableName" statement.
				switch(type) {
					case STRING:
						ps.setString(key.ordinal(), (String)objectValue);
						break;
					case INT:
						// INT accepts Booleans (true binds 1, false 0) and Numbers via intValue;
						// anything else is logged and left unbound.
						if(objectValue instanceof Boolean) {
							Boolean bool = (Boolean) objectValue;
							ps.setInt(key.ordinal(), Boolean.TRUE.equals(bool) ? 1 : 0);
	                    } else if (objectValue instanceof Number) {
	                        Number num = (Number) objectValue;
	                        ps.setInt(key.ordinal(), num.intValue());
	                    } else {
	                    	Rvlog.logger.error("updateRecordItem : can't manage this entry " + objectValue.toString() + " is not Boolean or Number" );
	                    }
	                    break;
					case DATE:
						ps.setDate(key.ordinal(), (java.sql.Date)objectValue);
						break;
					case TIMESTAMP:
						ps.setTimestamp(key.ordinal(), (java.sql.Timestamp)objectValue);
						break;
				default:
					Rvlog.logger.error("updateRecordItem : we don't manage this type of data " + type.toString());
					
				}
				
			}

	        // The id goes at 1+map size, which is the WHERE placeholder only when the map holds an
	        // entry for every column of the statement.
	        ps.setInt(1+fieldsMap.size(), idValue);		
	        ps.executeUpdate();
	    }
	    catch (Exception e) {
	    	Rvlog.logger.fatal("Exception (updateRecordItem) : " + e.getMessage());			
    		success = false;
	    }
	    return success;
	}
	/**
	 * Copy database table items to Excel spreadsheet
	 * @param databaseHelper
	 * @param dbKey dataItem connection pool key
	 * @param schemaName
	 * @param tableName the database table containing the items
	 * @param dbFieldNames
	 * @param wb
	 * @return
	 */
	public static boolean dumTable(final RvDatabaseHelper databaseHelper
			, final String dbKey
			, final String schemaName
			, final String tableName
			, final String[] dbFieldNames
			, XSSFWorkbook wb)
	{
		boolean success = true;
		
		// check if tableName is already used
		XSSFSheet srcDataSheet = null;
		// Sheets are matched by exact name after trimming the sheet's own name; with no match a
		// new sheet named after the table is created.
		for(int i = 0 ; i < wb.getNumberOfSheets(); i++){
			if(tableName.equals( wb.getSheetName(i).trim())){
				srcDataSheet = wb.getSheetAt(i);
				break;
			}
		}
		if(srcDataSheet == null)
			srcDataSheet = wb.createSheet(tableName);
		
		if(srcDataSheet == null){
			return false;
		}
		
		// Existing rows are removed from the last to the first before the dump.
		if(srcDataSheet.getLastRowNum() > 0){
			// Clear the existing rows of the sheet
			for(int i = srcDataSheet.getLastRowNum(); i >= 0 ; --i){
				srcDataSheet.removeRow(srcDataSheet.getRow(i));
			}
		}

		// Initialization
		Map<String, Integer> mapFieldColIndex = new HashMap<String, Integer> ();
		int rowId = 0;
		// Row 0 holds the field names, and mapFieldColIndex gives each name its column j, so data
		// cells line up under their headers whatever order the record's items come in.
		XSSFRow row = srcDataSheet.createRow(rowId);
		++rowId;

		// create header
		for (int j=0;j<dbFieldNames.length/2;j++) {
			String fldname = dbFieldNames[2*j];
			Cell cell = row.createCell(j);
			cell.setCellValue( fldname );
			mapFieldColIndex.put(fldname, j);
		}
		
        // If getContentTable returns null, rs.next() throws NullPointerException, caught below and
        // reported as false; otherwise the result set is closed when the block ends.
        try (
	    		ResultSet rs = getContentTable(databaseHelper, dbKey, schemaName, tableName, dbFieldNames, false, null);
        	){
    		// get all rows of the table
    		while (rs.next()) {
    			row = srcDataSheet.createRow(rowId);
    			++rowId;
    			RvConfigurationManager mgr = getCurrentRecord(rs, dbFieldNames);
    			
    			Set<Map.Entry<Object, Object>> set = mgr.getiterableSet();
    			for (Map.Entry<Object,Object> entry : set) {
    				String fldname = (String)entry.getKey();
    				Object val = entry.getValue();
    				
    				// Null values and names not in the header leave the cell absent; values are
    				// written as text via toString, so numbers and dates become strings.
    				if ( val != null && mapFieldColIndex.containsKey(fldname) ) {
    					int colId = mapFieldColIndex.get(fldname);
						Cell cell = row.createCell(colId);
						cell.setCellValue( val.toString() );
					}
    			}	    			
    		}

        } catch (Exception e) {
    		Rvlog.logger.error("error trying to get content out of table " + tableName );
    		success = false;
    		Rvlog.logger.error(Rvlog.toString(e));			
        }
		
		return success;
	}

}
