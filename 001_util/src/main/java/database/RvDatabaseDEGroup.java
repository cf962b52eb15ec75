/*
 * Stores and reads diagram-element groups (RvDEItemGroup) as rows of the EXPLOITATION.DEGROUP
 * table, and hands all SQL work to RvDatabaseTableHelper and RvDatabaseHelper. Every helper call
 * gets the same shared dbFieldNames array, so table creation, prepared statements, inserts,
 * updates, reads and sheet dumps all use one column layout. Groups are written through
 * group.toRecord() and read back through getCurrentRecord plus RvDEItemGroup.fromRecord. toString
 * renders one group field as the text form stored in its column. Deletion removes ids in batches
 * and first clears the owning DE's active group if that group is being removed.
 */
package database;

import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * A class dedicated to make interactions with database.
 * Simple database presence check, create table, create prepared statements, execute queries.
 */
public class RvDatabaseDEGroup {


	// contains database fields
	private static String[] dbFieldNames = {

			"ID", "INT NOT NULL",
			"IDDE", "INT NOT NULL",
			"ISDEFAULT", "INT NOT NULL",
			"NAME", "VARCHAR(100)",
			"COLOR", "VARCHAR(20)",
			"IDFATHER", "INT",
			"COMMENTS", "VARCHAR(1000)",
			"HYPERLINK", "VARCHAR(255)",

			"CREATORID", "INT",
			"DATECREATIONTS", "TIMESTAMP",
			"METADATA", "VARCHAR(32672)",
			"DATELASTMODIFIEDTS", "TIMESTAMP",

			// identifier of the system the group stands for
			"ISSYSTEM", "INT"
	};


	/**
	 * Creates DEGROUP keyed on ID, then makes sure an existing table has each later column. Every
	 * createColumnIfNotExists call overwrites success, so the returned value is the result of the
	 * ISSYSTEM step only.
	 */
	public static boolean createTable(RvDatabaseHelper databaseHelper, String dbKey)
	{
		boolean success = RvDatabaseTableHelper.createTable(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, new String[] {"ID"});

		// ID, IDDE, ISDEFAULT, NAME and COLOR are not checked here, so they exist only if the
		// table was built by the createTable call above.
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, "IDFATHER");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, "COMMENTS");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, "HYPERLINK");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, "CREATORID");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, "DATECREATIONTS");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, "METADATA");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, "DATELASTMODIFIEDTS");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, "ISSYSTEM");

		return success;
	}

	public static void createPreparedStatements(RvDatabaseHelper databaseHelper, String dbKey)
	{
		// The ID argument names the key column that the helper's generated statements use to find
		// rows.
		RvDatabaseTableHelper.createPreparedStatements(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, "ID");
	}


	/********************************************************************************************
	 * INSERT
	 *******************************************************************************************/


	public static boolean insertGroup(RvDatabaseHelper databaseHelper, String dbKey, RvConfigurationManager record)
	{
		return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, "DEGROUP", dbFieldNames, record);
	}

	/**
	 * A null group is rejected before toRecord() is called. Any other group is turned into a
	 * record and inserted like the overload above.
	 */
	public static boolean insertGroup(RvDatabaseHelper databaseHelper, String dbKey, RvDEItemGroup group)
	{
		if (group == null)
			return false;

		return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, "DEGROUP", dbFieldNames, group.toRecord());
	}



	/********************************************************************************************
	 *DELETE
	 *******************************************************************************************/

	public static int deleteGroup(RvDatabaseHelper databaseHelper, String dbKey, int id, RvDE fromThisDE)
	{
		// Wraps the single id in a list, so the active-group handling and batching of deleteGroups
		// also apply here.
		return deleteGroups(databaseHelper, dbKey, RvUtil.listOf(Integer.valueOf(id)), fromThisDE);
	}

	public static int deleteGroups(RvDatabaseHelper databaseHelper, String dbKey, List<Integer> ids, RvDE fromThisDE)
	{
		// Null or empty ids return 0 at once, and fromThisDE is not touched. For any other input
		// fromThisDE must be non-null, because it is read before the loop.
		if (RvUtil.isNullOrEmpty(ids))
			return 0;

		// remove active group if it is among those to be removed
		int activeGroupId = -1;
		if (fromThisDE.getActiveGroup(false) != null)
			activeGroupId = (int) fromThisDE.getActiveGroup(false).id();

		List<List<String>> subLists = new ArrayList<>();
		List<String> currSubLst = new ArrayList<>();
		subLists.add(currSubLst);

		for(Integer id : ids)
		{
			// The DE's active group is cleared before the rows are deleted, so the DE never keeps
			// pointing at a removed group.
			if (id.intValue() == activeGroupId)
				fromThisDE.setItemGroupActive(null, true);

			// A new batch starts only once the current one already holds more than 10000 ids, so
			// each batch holds at most 10001. For example, 25000 ids split into batches of 10001,
			// 10001 and 4998.
			if (currSubLst.size() > 10000)
			{
				currSubLst = new ArrayList<>();
				subLists.add(currSubLst);
			}
			currSubLst.add(String.valueOf(id));
		}

		int nbRecordsDeleted = 0;
		for(List<String> subLst : subLists)
			nbRecordsDeleted += RvDatabaseHelper.executeSimpleStringIdBasedRequest(
					databaseHelper, dbKey, "DELETE FROM EXPLOITATION.DEGROUP", subLst);

		// The log reports how many ids were requested, which can differ from nbRecordsDeleted, the
		// rows the database actually reported.
		Rvlog.logger.debug("Deleted " + ids.size() + " groups in DB");

		return nbRecordsDeleted;
	}






	/********************************************************************************************
	 * UPDATE
	 *******************************************************************************************/

	private static boolean updateDEItemGroup(RvDatabaseHelper databaseHelper, String dbKey, RvConfigurationManager record)
	{
		// The row to change is found by its ID value, and the other fields of the record overwrite
		// the stored columns.
		return RvDatabaseTableHelper.updateRecord(databaseHelper, dbKey,
				"DEGROUP", dbFieldNames, "ID", record);
	}

	public static boolean updateDEItemGroup(RvDatabaseHelper databaseHelper, String dbKey, RvDEItemGroup group)
	{
		if (group == null)
			return false;

		assert group.id() != 1;
		if (group.id() == 1) {}
		if (group.id() == 1)
			assert Boolean.TRUE;

		// A null group returns false above; otherwise the whole record from toRecord() replaces
		// the row with the same ID.
		return updateDEItemGroup(databaseHelper, dbKey, group.toRecord());
	}






	/********************************************************************************************
	 * GET (read)
	 *******************************************************************************************/

	public static ResultSet getContentDEGroupTable(RvDatabaseHelper databaseHelper, String dbKey, int idde, boolean bOrderById)
	{
		// Returns only rows whose IDDE equals idde. With bOrderById set they are sorted by ID.
		return RvDatabaseTableHelper.getContentTable(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, "IDDE", Integer.valueOf(idde), RvDatabaseHelper.FieldType.INT, bOrderById, "ID");
	}

	/**
	 * Returns null when the query gave no result set. Otherwise the list holds one manager per
	 * row, with the built group under GROUP and the raw IDFATHER value under FATHERID, so callers
	 * can link parents after every group exists.
	 */
	public static List<RvConfigurationManager> getGroups(RvDatabaseHelper databaseHelper, String dbKey, int idde)
	{
		ArrayList<RvConfigurationManager> lst = null;
		ResultSet rs = getContentDEGroupTable(databaseHelper, dbKey, idde, true);

		if (rs != null)
		{
			lst = new ArrayList<>();
			try
			{
				while (rs.next())
				{
					RvConfigurationManager record = getCurrentRecord(rs);
					RvDEItemGroup group = RvDEItemGroup.fromRecord(record);
					RvConfigurationManager mgr = new RvConfigurationManager();
					mgr.setConfigurationItem("GROUP", group);
					mgr.setConfigurationItem("FATHERID", Integer.valueOf((int) record.getConfigurationItem("IDFATHER")));
					lst.add(mgr);
				}
			}
			catch (Exception e)
			{
				// An exception while reading ends the loop, but the rows read so far stay in the
				// list that is returned.
				Rvlog.logger.fatal("Exception (getGroups) : " + e.getMessage());
			}
			// Closing sits in its own try, so the result set is still closed after a read failure.
			try
			{
				rs.close();
			}
			catch (Exception e)
			{
				Rvlog.logger.fatal("Exception (getGroups) : " + e.getMessage());
			}
		}
		return lst;
	}

	public static RvConfigurationManager getCurrentRecord(ResultSet rs)
	{
		return RvDatabaseTableHelper.getCurrentRecord(rs, dbFieldNames);
	}






	/********************************************************************************************
	 * DUM
	 *******************************************************************************************/

	public static String toString(RvDEItemGroup group, String dbFieldName)
	{
		// Returns the text stored in column dbFieldName for this group. It returns null if the
		// group has no related project or if the field name matches no case.
		String str = null;

		IRvProject project = RvProjectManager.getRelatedProject(group);
		if (project == null)
		{
			Rvlog.logger.error("Group " + group.name() + ": Project is null and should not be! (aborted)");
			return null;
		}

		switch (dbFieldName)
		{
			case "ID":
				str = String.valueOf(group.id());
				break;
			case "IDDE":
				// IDDE comes from the project's DE, not from the group itself.
				str = String.valueOf(project.getDE().id());
				break;
			case "ISDEFAULT":
				str = String.valueOf((group.isDefaultGroup() ? 1 : 0));
				break;
			case "NAME":
				str = group.name();
				if (str == null) str = "";
				break;
			case "COLOR":
				// Stored as space-separated RGB components; for example, pure red becomes "255 0
				// 0".
				str = group.color().getRed()+" "+group.color().getGreen()+" "+group.color().getBlue(); // builds the color
				break;
			case "COMMENTS":
				str = group.getComments();
				if (str == null) str = "";
				break;
			case "HYPERLINK":
				str = group.hyperlink();
				if (str == null) str = "";
				break;
			case "IDFATHER":
				// A group without a parent is written as 0.
				str = String.valueOf((group.getParent() != null) ? group.getParent().id() : 0);
				break;
			case "METADATA":
				str = group.getMetadataSet().serialize();
				break;
			case "CREATORID":
				str = String.valueOf(group.creatorId());
				break;
			case "ISSYSTEM":
				str = String.valueOf(group.getSystemGroupId());
				break;
			case "DATELASTMODIFIEDTS":
			{
				Timestamp timeStamp;
				// If the group has never been modified, the creation time is stored as its
				// last-modified time.
				if (group.dateLastModified() == null)
				{
					timeStamp = new Timestamp(group.dateCreation().getTime());
				}
				else
					timeStamp = new Timestamp(group.dateLastModified().getTime());
				// Timestamp.toString produces the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff.
				str = timeStamp.toString();
				break;
			}
			case "DATECREATIONTS":
			{
				Timestamp timeStamp = new Timestamp(group.dateCreation().getTime());
				str = timeStamp.toString();
				break;
			}
		}

		return str;
	}





	/********************************************************************************************
	 * TOOLS
	 *******************************************************************************************/

	public static boolean updatePartialDEGroups(RvDatabaseHelper databaseHelper, String dbKey,
												List<RvDEItemGroup> groups,
												RvConfigurationManager mgr)
	{
		// Null or empty groups return false without any database call.
		if (groups == null || groups.size() == 0)
			return false;
		String[] dbFieldNamesToUpdate = new String[mgr.nbConfigurationItems()];
		String[] dbFieldValues = new String[mgr.nbConfigurationItems()];
		int ctr = 0;
		Set<Map.Entry<Object, Object>> set = mgr.getiterableSet();
		// Names and values are filled in the same loop, so index i of each array stays paired
		// whatever order the set iterates in. String.valueOf turns a null value into the text
		// "null".
		for(Map.Entry<Object, Object> entry : set)
		{
			String fieldName = (String) entry.getKey();
			String fieldVal = String.valueOf(entry.getValue());
			dbFieldNamesToUpdate[ctr] = fieldName;
			dbFieldValues[ctr] = fieldVal;
			ctr++;
		}

		// The same field values are applied to every group id collected here.
		String[] concernedIds = new String[groups.size()];
		ctr = 0;
		for(RvDEItemGroup g : groups) {
			concernedIds[ctr] = String.valueOf(g.id());
			ctr++;
		}

		return RvDatabaseTableHelper.updateRecordPartial(
				databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP",
				dbFieldNames,
				dbFieldNamesToUpdate, dbFieldValues,
				"ID", concernedIds);
	}

	public static boolean updatePartialDEGroup(RvDatabaseHelper databaseHelper, String dbKey,
											   RvDEItemGroup g,
											   RvConfigurationManager mgr)
	{
		// Wraps one group in a list so it goes through the same batch path.
		ArrayList<RvDEItemGroup> groups = new ArrayList<>();
		groups.add(g);
		return updatePartialDEGroups(databaseHelper, dbKey, groups, mgr);
	}




	/********************************************************************************************
	 * DUM
	 *******************************************************************************************/

	public static boolean dumTable(RvDatabaseHelper databaseHelper, String dbKey, XSSFWorkbook workbook)
	{
		// Copies the DEGROUP table's contents into the given workbook, using the shared column
		// list.
		return RvDatabaseTableHelper.dumTable(databaseHelper, dbKey,
				"EXPLOITATION", "DEGROUP", dbFieldNames, workbook);
	}
}
