/*
 * Maps RvDEItem objects to rows of the EXPLOITATION.DEITEM table and back, and runs that table's
 * schema setup, integrity backfill, counts, deletes, inserts, updates, copies and spreadsheet
 * dump. The column list is held once in a flat name/type array, and every call into
 * RvDatabaseTableHelper receives that array. The nested enum mirrors the same columns with their
 * SQL formats and field types. Writing goes through toRecord, which turns an item into a
 * configuration record keyed by column name, then through the table helper; reading goes back
 * through getCurrentRecord. createTable must run before checkTableIntegrity, because the latter
 * queries the CLASSID column that createTable adds when it is missing.
 */
package database;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemLegacyManager;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

/**
 * The dbFieldNames array alternates column names and SQL types, 29 pairs in all: index 0 "ID" goes
 * with index 1 "INT NOT NULL", index 2 "CLASSNAME" with index 3, and so on. Its column order
 * matches DEItemFields after UNKNOW, and the note above the array refers to UNKNOW being constant
 * 0 of that enum. Every member is static, so the class is used without instances.
 */
public class RvDatabaseDEItem {
	// NB: fieldtype=0 ==> "UNKNOW"
		private static String[] dbFieldNames = {"ID","INT NOT NULL", "CLASSNAME", "VARCHAR(100) NOT NULL", "IDDE","INT NOT NULL", "CONSTITUANTID","INT",
				"GROUPID","INT NOT NULL","SRCLOCATORID","INT", "SRCLOCATORNAME","VARCHAR(50)","CREATORID","INT",
				"CREATORNAME","VARCHAR(50)","DATECREATION","DATE NOT NULL","DATELASTMODIFIED","DATE NOT NULL",
				"NAME","VARCHAR(100)","STATIONDRAWORDERS","VARCHAR(1000)","DISPLAYEDIN3D",
				"SMALLINT","DISPLAYEDINTOPVIEW","SMALLINT","DISPLAYEDINPOVVIEW","SMALLINT","DISPLAYEDBYDEFAULT","SMALLINT",
				"PICKINGCONTRIBUTOR","SMALLINT","COMMENTS","VARCHAR(1000)","HYPERLINK","VARCHAR(255)","ALLOWCOMMENTEDITING","SMALLINT",
				"SPECIFICDATA","VARCHAR(32672)","ATTACHEDFILE", "VARCHAR(255)", "SITENODEPATH", "VARCHAR(255)",
				"SRCLOCATORACQUISITIONKEY", "VARCHAR(50)",
				"DATECREATIONTS", "TIMESTAMP",
				"DATELASTMODIFIEDTS", "TIMESTAMP",
				"METADATA", "VARCHAR(32672)",
				"CLASSID", "INT"};


		public static void createPreparedStatements(RvDatabaseHelper databaseHelper, String dbKey) {
			// Builds the table's prepared statements from the same column array used for creation,
			// with "ID" passed as the record key column.
			RvDatabaseTableHelper.createPreparedStatements(databaseHelper, dbKey, "EXPLOITATION", "DEITEM", RvDatabaseDEItem.dbFieldNames, "ID");
		}

		public static boolean createTable(RvDatabaseHelper databaseHelper, String dbKey) {
			// Creates the table with the full column array and passes ID and IDDE as the helper's
			// extra column list; on an existing table the following calls still run.
			boolean success = RvDatabaseTableHelper.createTable(databaseHelper, dbKey, "EXPLOITATION", "DEITEM", RvDatabaseDEItem.dbFieldNames, new String[] {"ID","IDDE"});
			// Specific upgrade tasks channeling:
			// -> add SrcLocatorAcquisitionKey
			success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", "DEITEM", RvDatabaseDEItem.dbFieldNames, "SRCLOCATORACQUISITIONKEY");
			// Each later column is added only when absent, so a table created from an older column
			// list gains DATECREATIONTS, DATELASTMODIFIEDTS, METADATA and CLASSID. Because each
			// call overwrites success, the returned flag is the result of the CLASSID step alone.
			success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", "DEITEM", RvDatabaseDEItem.dbFieldNames, "DATECREATIONTS");
			success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", "DEITEM", RvDatabaseDEItem.dbFieldNames, "DATELASTMODIFIEDTS");
			success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", "DEITEM", RvDatabaseDEItem.dbFieldNames, "METADATA");
			success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", "DEITEM", RvDatabaseDEItem.dbFieldNames, "CLASSID");
			return success;
		}

		/**
		 * Fills CLASSID on rows where it is null by looking up each row's CLASSNAME in
		 * RvDEItemLegacyManager and writing the result through updateFieldRecord. A failing query
		 * is logged and leaves rs null, so no row is touched; an exception inside the loop stops
		 * the backfill at that row, and the rows already written stay written.
		 */
		public static void checkTableIntegrity(RvDatabaseHelper databaseHelper, String dbKey) {
			ResultSet rs = null;
			Statement s = databaseHelper.getStatement(dbKey, RvDatabaseHelper.StatementKey.SIMPLE);
			String strquery = "SELECT ID, CLASSNAME FROM EXPLOITATION.DEITEM"
					 		 + " WHERE CLASSID IS NULL";
			try { rs = s.executeQuery(strquery); }
			catch(Exception e) {
				Rvlog.logger.fatal("Exception (checkTableIntegrity) : "+e.getMessage());
				Rvlog.logger.fatal("SQL query : "+strquery);
			}
			if (rs != null) {
				try {
					while (rs.next()) {
						int id = rs.getInt(1);
						String className = rs.getString(2);
						// For example, a row with ID 12 and a CLASSNAME that the legacy manager
						// resolves to 5 gets CLASSID 5 written to row 12.
						int classId = RvDEItemLegacyManager.getItemClassId(className);
						RvDatabaseTableHelper.updateFieldRecord(databaseHelper, dbKey, "DEITEM", RvDatabaseDEItem.dbFieldNames, "CLASSID", classId, id);
					}
				}
				catch(Exception e) { Rvlog.logger.fatal("Exception (checkTableIntegrity) : "+e.getMessage()); }
				// The close runs after the loop even when the loop threw, so the result set is
				// released in both cases.
				try { rs.close(); }
				catch(Exception e) { Rvlog.logger.fatal("Exception (checkTableIntegrity) : "+e.getMessage()); }
			}
		}


		public static int deleteDEItem(RvDatabaseHelper databaseHelper, String dbKey, int id) {
			// Wraps the single id in a one-element list so that one code path handles both
			// deletes.
			return deleteDEItems(databaseHelper, dbKey, RvUtil.listOf(id));
		}

		public static int deleteDEItems(RvDatabaseHelper databaseHelper, String dbKey, List<Integer> ids) {
			// A null or empty list returns 0 without touching the database.
			if (RvUtil.isNullOrEmpty(ids)) { return 0; }
			// Hands the bare DELETE statement and the id list to executeSimpleIdBasedRequest and
			// returns the count it reports.
			int nbRecordsDeleted = RvDatabaseHelper.executeSimpleIdBasedRequest(databaseHelper, dbKey, "DELETE FROM EXPLOITATION.DEITEM", ids);
			return nbRecordsDeleted;
		}



		/**
		 * Writes the same column values to every listed item in one helper call. Each entry of mgr
		 * gives a column name (its key) and a value text made with String.valueOf. For example,
		 * mgr holding NAME → "Pump" and items with ids 4 and 9 yield names {"NAME"}, values
		 * {"Pump"} and ids {"4","9"}.
		 */
		public static boolean updatePartialDEItems(RvDatabaseHelper databaseHelper, String dbKey, List<RvDEItem> items, RvConfigurationManager mgr) {
			String[] dbFieldNamesToUpdate = new String[mgr.nbConfigurationItems()];
			String[] dbFieldValues = new String[mgr.nbConfigurationItems()];
			int ctr = 0;
			Set<Map.Entry<Object, Object>> set = mgr.getiterableSet();
			for (Map.Entry<Object, Object> entry : set) {
				String fieldName = (String) entry.getKey();
				String fieldVal = String.valueOf(entry.getValue());
				dbFieldNamesToUpdate[ctr] = fieldName;
				dbFieldValues[ctr] = fieldVal;
				ctr++;
			}
			// Counts the items by iterating them, then sizes the id array to that count before the
			// second pass fills it.
			int nbItems = 0; for (RvDEItem item:items) { nbItems++; }
			String[] concernedIds = new String[nbItems];
			ctr = 0; for (RvDEItem item:items) { concernedIds[ctr] = String.valueOf(item.id()); ctr++; }
			return RvDatabaseTableHelper.updateRecordPartial(databaseHelper, dbKey, "EXPLOITATION", "DEITEM", RvDatabaseDEItem.dbFieldNames,
						dbFieldNamesToUpdate, dbFieldValues, "ID", concernedIds);
		}

		public static boolean updatePartialDEItem(RvDatabaseHelper databaseHelper, String dbKey, RvDEItem item, RvConfigurationManager mgr) {
			// Wraps the single item in a list and reuses the multi-item path, so one item takes
			// one helper call.
			ArrayList<RvDEItem> items = new ArrayList<RvDEItem>(); items.add(item);
			return RvDatabaseDEItem.updatePartialDEItems(databaseHelper, dbKey, items, mgr);
		}

		public static boolean updateDEItem(RvDatabaseHelper databaseHelper, String dbKey, RvDEItem item) {
			// Converts the item with toRecord, then updates by its ID column.
			return RvDatabaseDEItem.updateDEItem(databaseHelper, dbKey, RvDatabaseDEItem.toRecord(item));
		}

		public static boolean updateDEItem(RvDatabaseHelper databaseHelper, String dbKey, RvConfigurationManager record) {
			// Updates the row whose ID matches the record's "ID" entry, using the record's other
			// entries as the column values.
			return RvDatabaseTableHelper.updateRecord(databaseHelper, dbKey, "DEITEM", RvDatabaseDEItem.dbFieldNames, "ID", record);
		}


		public static boolean insertDEItem(RvDatabaseHelper databaseHelper, String dbKey, RvConfigurationManager record) {
			// Inserts a record already keyed by column name, as built by toRecord,
			// getCurrentRecord or copyDEItem.
			return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, "DEITEM", RvDatabaseDEItem.dbFieldNames, record);
		}

		public static boolean insertDEItem(RvDatabaseHelper databaseHelper, String dbKey, RvDEItem item) {
			// Converts the item with toRecord, so the row's IDDE comes from the item's related
			// project.
			return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, "DEITEM", RvDatabaseDEItem.dbFieldNames, RvDatabaseDEItem.toRecord(item));
		}


		public static ResultSet getContentDEItemTable(RvDatabaseHelper databaseHelper, String dbKey, String filterFieldName, Object filterValue, RvDatabaseHelper.FieldType filterFieldType, boolean bOrderById) {
			// Delegates filtering and ordering to the table helper; filterFieldType tells it how
			// to render filterValue, and bOrderById asks for ordering on the "ID" column passed
			// last.
			return RvDatabaseTableHelper.getContentTable(databaseHelper, dbKey, "EXPLOITATION", "DEITEM", RvDatabaseDEItem.dbFieldNames,
												filterFieldName, filterValue, filterFieldType, bOrderById, "ID");
		}



		/**
		 * Copies a row read from a result set into a new item with the given id. CONSTITUANTID and
		 * GROUPID are remapped through the two managers, which map old ids to new ones. IDDE is
		 * set to iddeCopy.
		 */
		public static boolean copyDEItem(RvDatabaseHelper databaseHelper, String dbKey, ResultSet rsItem, int assignThisId, int iddeCopy,
				                         RvConfigurationManager groupIdMgr, RvConfigurationManager constituantIdMgr, String DEDirectory ){

			boolean result = false;
			// getCurrentRecord reads the row at rsItem's current position, so the caller must
			// already have moved it onto a row with next().
			RvConfigurationManager currentRecord = RvDatabaseDEItem.getCurrentRecord(rsItem);
			int id = assignThisId;
			currentRecord.setConfigurationItem("ID", assignThisId);
			currentRecord.setConfigurationItem("IDDE", iddeCopy);
			int idconstituant;
			// Only a positive CONSTITUANTID is remapped; any other value becomes -1. For example,
			// CONSTITUANTID 12 with constituantIdMgr mapping 12 to 45 stores 45.
			if (((Integer) currentRecord.getConfigurationItem("CONSTITUANTID")) > 0) {
				idconstituant = ((Integer) constituantIdMgr.getConfigurationItem(((Integer)currentRecord.getConfigurationItem("CONSTITUANTID")))).intValue();
			}
			else { idconstituant = -1; }
			currentRecord.setConfigurationItem("CONSTITUANTID", idconstituant);
			// GROUPID is always remapped, with no sign check, so groupIdMgr must hold an entry for
			// every source group id.
			int idgroup = ((Integer) groupIdMgr.getConfigurationItem(((Integer)currentRecord.getConfigurationItem("GROUPID")))).intValue();
			currentRecord.setConfigurationItem("GROUPID", idgroup);
			String attachedFile = (String) currentRecord.getConfigurationItem("ATTACHEDFILE");
			if (! RvUtil.isNullOrEmpty(attachedFile)) {
				// Copies the attached file inside DEDirectory to "<new id>.dat", e.g. id 300 gives
				// "300.dat". REPLACE_EXISTING overwrites a leftover file of that name, and
				// COPY_ATTRIBUTES keeps the file's timestamps.
				Path pathFrom = Paths.get(DEDirectory, attachedFile);
				Path pathTo = Paths.get(DEDirectory, id+".dat");
				CopyOption[] options = new CopyOption[]{ StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES };
				try { Files.copy(pathFrom, pathTo, options); }
				catch (IOException e) { Rvlog.logger.error(Rvlog.toString(e)); }
			}
			// The insert runs even when the file copy failed, since the IOException is only
			// logged.
			result = RvDatabaseDEItem.insertDEItem(databaseHelper, dbKey, currentRecord);
			return result;
		}


		/**
		 * Duplicates an in-memory item under a new ID; IDDE, GROUPID and the other columns keep
		 * the values toRecord produces, and no id remapping takes place.
		 */
		public static boolean copyDEItem(RvDatabaseHelper databaseHelper, String dbKey, RvDEItem item, int assignThisId, String DEDirectory ) {
			boolean result = false;
			RvConfigurationManager currentRecord = RvDatabaseDEItem.toRecord(item);
			int id = assignThisId;
			currentRecord.setConfigurationItem("ID", assignThisId);
			String attachedFile = (String) currentRecord.getConfigurationItem("ATTACHEDFILE");
			if (! RvUtil.isNullOrEmpty(attachedFile)) {
				Path pathFrom = Paths.get(DEDirectory, attachedFile);
				// The attached file is copied to "<new id>.dat" in the same directory, replacing
				// an existing file of that name.
				Path pathTo = Paths.get(DEDirectory, id+".dat");
				CopyOption[] options = new CopyOption[]{ StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES };
				try { Files.copy(pathFrom, pathTo, options); }
				catch (IOException e) { Rvlog.logger.error(Rvlog.toString(e)); }
			}
			result = RvDatabaseDEItem.insertDEItem(databaseHelper, dbKey, currentRecord);
			return result;
		}


		public static int getNbItems(RvDatabaseHelper databaseHelper, String dbKey, int idde) {
			// Passes -1 as the class id, which the count method reads as "no class filter".
			return RvDatabaseDEItem.getNbItemsOfType(databaseHelper, dbKey, -1, idde);
		}

		public static int getNbItemsOfType(RvDatabaseHelper databaseHelper, String dbKey, int classId, int idde) {
			int nbItems = 0;
			ResultSet rs = null;
			Statement s = databaseHelper.getStatement(dbKey, RvDatabaseHelper.StatementKey.SIMPLE);
			// The class filter is added only for a positive classId. For example, idde 7 with
			// classId 3 gives "SELECT COUNT(*) FROM EXPLOITATION.DEITEM WHERE IDDE=7 AND
			// CLASSID=3", while classId -1 counts every item of DE 7.
			String strquery = "SELECT COUNT(*) FROM EXPLOITATION.DEITEM WHERE IDDE="+idde + (classId > 0 ? " AND CLASSID="+classId : "");
			try { rs = s.executeQuery(strquery); }
			catch(Exception e) {
				Rvlog.logger.fatal("Exception (createCopyDE) : "+e.getMessage());
				Rvlog.logger.fatal("SQL query : "+strquery);
			}
			if (rs != null) {
				try {
					// COUNT(*) yields a single row; when the query or the read fails, nbItems
					// stays 0.
					if (rs.next()) { nbItems = rs.getInt(1); }
				}
				catch(Exception e) { Rvlog.logger.fatal("Exception (getNbItemsOfType) : "+e.getMessage()); }
				try { rs.close(); }
				catch(Exception e) { Rvlog.logger.fatal("Exception (getNbItemsOfType) : "+e.getMessage()); }
			}
			return nbItems;
		}

		/**
		 * Returns a configuration record from the current database record (corresponding to a given resultSet and its current row result).
		 * @param rs the result set.
		 * @return the corresponding configuration record.
		 */
		public static RvConfigurationManager getCurrentRecord(ResultSet rs) {
			// The column array tells the helper which names and types to read from the current
			// row.
			return RvDatabaseTableHelper.getCurrentRecord(rs, RvDatabaseDEItem.dbFieldNames);
		}

		/**
		 * Returns the text form of one column for the item, or null when no project is related to
		 * the item, when the name matches no case, or for CONSTITUANTID. Boolean columns become
		 * "1" or "0", and most nullable strings become "". GROUPID here reads getItemGroupId, not
		 * the getItemGroupId_DUM read by toRecord.
		 */
		public static String toString(RvDEItem item, String dbFieldName) {
			String str = null;
			IRvProject project = RvProjectManager.getRelatedProject(item);
			if (project == null) { Rvlog.logger.error("Item "+item.getName()+": Project is null and should not be! (aborted)"); return null; }
			int val = 0;
			switch(dbFieldName) {
				case "ID"                      : str = String.valueOf(item.id()); break;
				// getClass gives the runtime subclass name, which checkTableIntegrity later
				// resolves back into a class id.
				case "CLASSNAME"               : str = item.getClass().getName(); break;
				case "IDDE"                    : str = String.valueOf(project.getDE().id()); break;
				// CONSTITUANTID leaves str at its initial null.
				case "CONSTITUANTID"           : break;
				case "GROUPID"                 : str = String.valueOf((int)item.getItemGroupId()); break;
				case "SRCLOCATORID"            : str = "0"; break;
				case "SRCLOCATORNAME"          : str = item.sourceLocatorName(); if (str==null) { str = ""; } break;
				case "CREATORID"               : str = String.valueOf(item.creatorId()); break;
				case "CREATORNAME"             : str = item.getCreatorName(); if (str==null) { str = ""; } break;
				case "DATECREATION"            : java.sql.Date sqlDate = new java.sql.Date(item.dateCreation().getTime());
				                                 str = sqlDate.toString(); if (str==null) { str = ""; } break;
			    // An item never modified falls back to its creation date, matching the NOT NULL
			    // column.
			    case "DATELASTMODIFIED"        : if (item.dateLastModified() == null) { sqlDate = new java.sql.Date(item.dateCreation().getTime());
			                                     } else { sqlDate = new java.sql.Date(item.dateLastModified().getTime()); }
			                                     str = sqlDate.toString(); if (str==null) { str = ""; } break;
			    case "NAME"                    : str = item.getName(); if (str==null) { str = ""; } break;
			    case "STATIONDRAWORDERS"       : str = ""; break;
				// For example, an item drawn in 3D gives "1" and one not drawn gives "0", matching
				// the SMALLINT column.
				case "DISPLAYEDIN3D"           : if (item.isDrawnOn3DView()) { val = 1; } else { val = 0; }
				                                 str = String.valueOf(val); break;
				case "DISPLAYEDINTOPVIEW"      : if (item.isDrawnOnTopView()) { val = 1; } else { val = 0; }
				                                 str = String.valueOf(val); break;
				case "DISPLAYEDINPOVVIEW"      : if (item.isDrawnOnPovView()) { val = 1; } else { val = 0; }
				                                 str = String.valueOf(val); break;
				case "DISPLAYEDBYDEFAULT"      : if (item.isDrawnByDefault()) { val = 1; } else { val = 0; }
				                                 str = String.valueOf(val); break;
				case "PICKINGCONTRIBUTOR"      : if (item.isPickingContributor()) { val = 1; } else { val = 0; }
				                                 str = String.valueOf(val); break;
				case "COMMENTS"                : str = item.comments(); if (str==null) { str = ""; } break;
				case "HYPERLINK"               : str = item.hyperlink(); if (str==null) { str = ""; } break;
				case "ALLOWCOMMENTEDITING"     : if (item.allowsCommentsEditing()) { val = 1; } else { val = 0; }
				                                 str = String.valueOf(val); break;
				case "SPECIFICDATA"            : str = item.getMyDescription(); if (str==null) { str = ""; } break;
				case "ATTACHEDFILE"            : str = item.attachedFileName(); if (str==null) { str = ""; } break;
				case "SITENODEPATH"            : str = item.siteStructureNodePath(); if (str==null) { str = ""; } break;
				case "SRCLOCATORACQUISITIONKEY": str = ""; break;
				// Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, with
				// milliseconds kept.
				case "DATECREATIONTS"          : java.sql.Timestamp timeStamp = new java.sql.Timestamp(item.dateCreation().getTime());
					                             str = timeStamp.toString(); break;
				case "DATELASTMODIFIEDTS"      : if (item.dateLastModified() == null) { timeStamp = new java.sql.Timestamp(item.dateCreation().getTime());
				                                                                        } else { timeStamp = new java.sql.Timestamp(item.dateLastModified().getTime()); }
											     str = timeStamp.toString(); break;
				case "METADATA"                : str = item.getMetadataSet().serialize(); if (str==null) { str = ""; } break;
				case "CLASSID"                 : str = String.valueOf(item.classId()); break;
			}
			return str;
		}

		/**
		 * Builds a record keyed by the column names of dbFieldNames. Booleans are stored as
		 * Integer 1 or 0, dates as java.sql.Date and java.sql.Timestamp, and nullable strings are
		 * stored as returned by the item. Returns null when no project is related to the item.
		 */
		public static RvConfigurationManager toRecord(RvDEItem item) {
			RvConfigurationManager infoMgr = new RvConfigurationManager();
			infoMgr.setConfigurationItem("ID", (int)item.id());
			infoMgr.setConfigurationItem("CLASSNAME", item.getClass().getName());
			IRvProject project = RvProjectManager.getRelatedProject(item);
			// ID and CLASSNAME are already set at this point, but the partial record is dropped
			// and null is returned.
			if (project == null) {
				Rvlog.logger.error("Item "+item.getName()+": Project is null and should not be! (aborted)");
				return null; }
			infoMgr.setConfigurationItem("IDDE", project.getDE().id());
			infoMgr.setConfigurationItem("CONSTITUANTID", -1); // no such notion for RvDEItem
			infoMgr.setConfigurationItem("GROUPID", (int)item.getItemGroupId_DUM());
			infoMgr.setConfigurationItem("SRCLOCATORID", 0);
			infoMgr.setConfigurationItem("SRCLOCATORNAME", item.sourceLocatorName());
			infoMgr.setConfigurationItem("CREATORID", item.creatorId());
			infoMgr.setConfigurationItem("CREATORNAME", item.getCreatorName());
			infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(item.dateCreation().getTime()));
			if (item.dateLastModified() == null) {
				infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(item.dateCreation().getTime()));
			} else {
				infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(item.dateLastModified().getTime()));
			}
			infoMgr.setConfigurationItem("NAME", item.getName());
			// val is reused for each boolean column below and set on both branches every time, so
			// no earlier value carries over.
			int val = 0; // No notion of station-based visualization (UI 2D) for RvDEItem
			infoMgr.setConfigurationItem("STATIONDRAWORDERS", "");
			if (item.isDrawnOn3DView()) { val = 1; } else { val = 0; }
			infoMgr.setConfigurationItem("DISPLAYEDIN3D", val);
			if (item.isDrawnOnTopView()) { val = 1; } else { val = 0; }
			infoMgr.setConfigurationItem("DISPLAYEDINTOPVIEW", val);
			if (item.isDrawnOnPovView()) { val = 1; } else { val = 0; }
			infoMgr.setConfigurationItem("DISPLAYEDINPOVVIEW", val);
			if (item.isDrawnByDefault()) { val = 1; } else { val = 0; }
			infoMgr.setConfigurationItem("DISPLAYEDBYDEFAULT", val);
			if (item.isPickingContributor()) { val = 1; } else { val = 0; }
			infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", val);
			infoMgr.setConfigurationItem("COMMENTS", item.comments());
			infoMgr.setConfigurationItem("HYPERLINK", item.hyperlink());
			if (item.allowsCommentsEditing()) { val = 1; } else { val = 0; }
			infoMgr.setConfigurationItem("ALLOWCOMMENTEDITING", val);
			infoMgr.setConfigurationItem("SPECIFICDATA", item.getMyDescription());
			infoMgr.setConfigurationItem("ATTACHEDFILE", item.attachedFileName());
			infoMgr.setConfigurationItem("SITENODEPATH", item.siteStructureNodePath());
			infoMgr.setConfigurationItem("SRCLOCATORACQUISITIONKEY", "");
			infoMgr.setConfigurationItem("DATECREATIONTS", new java.sql.Timestamp(item.dateCreation().getTime()));
			if (item.dateLastModified() == null) {
				infoMgr.setConfigurationItem("DATELASTMODIFIEDTS", new java.sql.Timestamp(item.dateCreation().getTime()));
			} else {
				infoMgr.setConfigurationItem("DATELASTMODIFIEDTS", new java.sql.Timestamp(item.dateLastModified().getTime()));
			}
			// The item's metadata is added into a fresh set before serializing, so the item's own
			// set is not the object serialized.
			RvMetadataSet metadata = new RvMetadataSet();
			metadata.addMetadata(item.getMetadataSet());
			// A null serialization is stored as "", so METADATA is never null in the record.
			String str = metadata.serialize(); if (str == null) { str = ""; }
			infoMgr.setConfigurationItem("METADATA", str);
			infoMgr.setConfigurationItem("CLASSID", item.classId());
			return infoMgr;
		}

		/**
		 * Returns an EnumMap holding only the requested fields. Unlike toRecord, booleans stay
		 * Boolean and METADATA is stored as serialized, even if null. A null item or an empty
		 * field set gives an empty map, and a missing project when IDDE is requested gives null
		 * for the whole call.
		 */
		public static Map<DEItemFields, Object> getFieldsFromItem(RvDEItem item, Set<DEItemFields> fields) {
			Map<DEItemFields, Object> map = new EnumMap<DEItemFields, Object>(DEItemFields.class);
			if ( item == null )       { return map; }
			if (RvUtil.isNullOrEmpty(fields)) { return map; }
			for (DEItemFields field : fields) {
				switch (field) {
				    case ID                      : map.put(field, item.id()); break;
					case CLASSNAME               : map.put(field, item.getClass().getName()); break;
					// Returning null here discards entries already put for fields that came
					// earlier in the set's iteration.
					case IDDE                    : IRvProject project = RvProjectManager.getRelatedProject(item);
						                           if (project != null) { map.put(DEItemFields.IDDE, project.getDE().id()); }
						                           else { Rvlog.logger.error("Item "+item.getName()+": Project is null and should not be! (aborted)");
						                                  return null; }
						                           break;
					case CONSTITUANTID           : map.put(DEItemFields.CONSTITUANTID, -1); break;
					case GROUPID                 : map.put(DEItemFields.GROUPID, (int)item.getItemGroupId_DUM()); break;
					case SRCLOCATORID            : map.put(field, 0); break;
					case SRCLOCATORNAME          : map.put(field, item.sourceLocatorName()); break;
					case CREATORID               : map.put(field, item.creatorId()); break;
					case CREATORNAME             : map.put(field, item.getCreatorName()); break;
					case DATECREATION            : map.put(field, new java.sql.Date(item.dateCreation().getTime())); break;
					case DATELASTMODIFIED        : map.put(field, (item.dateLastModified() == null ? new java.sql.Date(item.dateCreation().getTime()) :
																			 					     new java.sql.Date(item.dateLastModified().getTime()))); break;
					case NAME                    : map.put(field, item.getName()); break;
					// STATIONDRAWORDERS falls through to the next case, so both fields get "".
					case STATIONDRAWORDERS       :
					case SRCLOCATORACQUISITIONKEY: map.put(field, ""); break;
					// Stored as Boolean true or false, not the 1 or 0 that toRecord writes.
					case DISPLAYEDIN3D           : map.put(field, item.isDrawnOn3DView()); break;
					case DISPLAYEDINTOPVIEW      : map.put(field, item.isDrawnOnTopView()); break;
					case DISPLAYEDINPOVVIEW      : map.put(field, item.isDrawnOnPovView()); break;
					case DISPLAYEDBYDEFAULT      : map.put(field, item.isDrawnByDefault()); break;
					case PICKINGCONTRIBUTOR      : map.put(field, item.isPickingContributor()); break;
					case COMMENTS                : map.put(field, item.comments()); break;
					case HYPERLINK               : map.put(field, item.hyperlink()); break;
					case ALLOWCOMMENTEDITING     : map.put(field, item.allowsCommentsEditing()); break;
					case SPECIFICDATA            : map.put(field, item.getMyDescription()); break;
					case ATTACHEDFILE			 : map.put(field, item.attachedFileName()); break;
					case SITENODEPATH			 : map.put(field, item.siteStructureNodePath()); break;
					case DATECREATIONTS          : map.put(field, new Timestamp(item.dateCreation().getTime())); break;
					case DATELASTMODIFIEDTS      : map.put(field,  (item.dateLastModified() == null ? new Timestamp(item.dateCreation().getTime()) :
		 					                                                                          new Timestamp(item.dateLastModified().getTime()))); break;
					case METADATA                : RvMetadataSet metadata = new RvMetadataSet();
					                               metadata.addMetadata(item.getMetadataSet());
												   map.put(field, metadata.serialize()); break;
					case CLASSID				 : map.put(field, item.classId()); break;
					// UNKNOW, and any field without a case, adds nothing to the map.
					default                      : break;
				}
			}
			return map;
		}



		public static List<RvConfigurationManager> toListRecord(List<RvDEItem> items) {
			// Null items are skipped, but a null returned by toRecord for an item without a
			// project is still added to the list.
			List<RvConfigurationManager> infoMgrList = new ArrayList<RvConfigurationManager>(items.size());
			for (RvDEItem item : items) {
				if (item != null) {
					RvConfigurationManager infoMgr = RvDatabaseDEItem.toRecord(item);
					infoMgrList.add(infoMgr);
				}
			}
			return infoMgrList;
		}



		/**
		 * Each constant carries its column's SQL declaration, as in dbFieldNames, and the field
		 * type used to render values. The SMALLINT flag columns map to INT. UNKNOW has an empty
		 * format and a null type.
		 */
		public enum DEItemFields {
			UNKNOW("", null), ID("INT NOT NULL", RvDatabaseHelper.FieldType.INT), CLASSNAME("VARCHAR(100) NOT NULL", RvDatabaseHelper.FieldType.STRING),
			IDDE("INT NOT NULL", RvDatabaseHelper.FieldType.INT), CONSTITUANTID("INT", RvDatabaseHelper.FieldType.INT),
			GROUPID("INT NOT NULL", RvDatabaseHelper.FieldType.INT),SRCLOCATORID("INT", RvDatabaseHelper.FieldType.INT), SRCLOCATORNAME("VARCHAR(50)", RvDatabaseHelper.FieldType.STRING),
			CREATORID("INT", RvDatabaseHelper.FieldType.INT), CREATORNAME("VARCHAR(50)", RvDatabaseHelper.FieldType.STRING),
			DATECREATION("DATE NOT NULL", RvDatabaseHelper.FieldType.DATE), DATELASTMODIFIED("DATE NOT NULL", RvDatabaseHelper.FieldType.DATE),
			NAME("VARCHAR(100)", RvDatabaseHelper.FieldType.STRING), STATIONDRAWORDERS("VARCHAR(1000)", RvDatabaseHelper.FieldType.STRING),
			DISPLAYEDIN3D("SMALLINT", RvDatabaseHelper.FieldType.INT), DISPLAYEDINTOPVIEW("SMALLINT", RvDatabaseHelper.FieldType.INT),
			DISPLAYEDINPOVVIEW("SMALLINT", RvDatabaseHelper.FieldType.INT), DISPLAYEDBYDEFAULT("SMALLINT", RvDatabaseHelper.FieldType.INT),
			PICKINGCONTRIBUTOR("SMALLINT", RvDatabaseHelper.FieldType.INT),
			COMMENTS("VARCHAR(1000)", RvDatabaseHelper.FieldType.STRING), HYPERLINK("VARCHAR(255)", RvDatabaseHelper.FieldType.STRING),
			ALLOWCOMMENTEDITING("SMALLINT", RvDatabaseHelper.FieldType.INT), SPECIFICDATA("VARCHAR(32672)", RvDatabaseHelper.FieldType.STRING),
			ATTACHEDFILE("VARCHAR(255)", RvDatabaseHelper.FieldType.STRING), SITENODEPATH("VARCHAR(255)", RvDatabaseHelper.FieldType.STRING),
			SRCLOCATORACQUISITIONKEY("VARCHAR(50)", RvDatabaseHelper.FieldType.STRING),
			DATECREATIONTS("TIMESTAMP", RvDatabaseHelper.FieldType.TIMESTAMP), DATELASTMODIFIEDTS("TIMESTAMP", RvDatabaseHelper.FieldType.TIMESTAMP),
			METADATA("VARCHAR(32672)", RvDatabaseHelper.FieldType.STRING),
			CLASSID("INT", RvDatabaseHelper.FieldType.INT);

			private String m_format;
			private RvDatabaseHelper.FieldType m_typeForSql;

			static { NB_FIELDS = DEItemFields.values().length; }
			private static final int NB_FIELDS;
			public static int size() { return DEItemFields.NB_FIELDS; }
			DEItemFields(String format, RvDatabaseHelper.FieldType type) { m_format = format; m_typeForSql = type; }

			/**
			 * Returns the SQL type text for the column, e.g. "VARCHAR(100)" for NAME.
			 */
			public String getFormatForBDInput() { return m_format; }
			public RvDatabaseHelper.FieldType type() { return m_typeForSql; }
		};


		////////// Dumping Methods //////////

		public static boolean dumTable(RvDatabaseHelper databaseHelper, String dbKey, XSSFWorkbook workbook) {
			// Hands the schema, table name and column array to the helper, which writes the DEITEM
			// content into the given workbook.
			return RvDatabaseTableHelper.dumTable(databaseHelper, dbKey, "EXPLOITATION", "DEITEM", RvDatabaseDEItem.dbFieldNames, workbook);
		}
}
