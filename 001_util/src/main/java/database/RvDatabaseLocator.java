/*
 * Maps locator objects to rows of the LOCATOR table in the EXPLOITATION schema and runs the
 * table's create, insert, update, delete, query and export operations, mostly by passing the
 * shared column list and the NAME key to RvDatabaseTableHelper. Writes go through toRecord, which
 * turns a locator into an RvConfigurationManager keyed by column name, and reads come back as
 * ResultSets that getCurrentRecord turns into the same kind of record. The table is keyed by NAME,
 * so updates find a row by name and cannot rename it. createTable and createPreparedStatements set
 * up the table and its statements on the RvDatabaseHelper for a given dbKey.
 */
package database;

import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pov.RvLocator;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

//
//##################################################################################################################
//
// CLASSE POUR GERER LES LOCATORS (CONTENUES DANS LA TABLE "LOCATOR")
//
//##################################################################################################################
//


public class RvDatabaseLocator {

	
	/**
	 * Column definitions stored as consecutive name/type pairs: an even index holds a column name
	 * and the next index holds its SQL type, giving ten columns in twenty entries. Every helper
	 * call receives this same array, so adding a column means adding both entries here and
	 * handling the name in toString and toRecord.
	 */
	private static String[] dbFieldNames = {"NAME","VARCHAR(100) NOT NULL",     "SHORTPATH","VARCHAR(255)",      "SITENODE",           "VARCHAR(255)",
			                                       "COMMENTS","VARCHAR(1000)",       "HYPERLINK","VARCHAR(255)",      "CREATORID",          "INT",
			                                       "DATECREATIONTS","TIMESTAMP",     "METADATA","VARCHAR(32672)",     "FILENAME",           "VARCHAR(255)",
			                                       "RELATIVEFILENAME","VARCHAR(255)"};
	
	/*
	 * CETTE TABLE CONTIENT LES LOCATORS
	 * 
	 */
	
	@SuppressWarnings("unused")
	private final static String tableName = "LOCATOR";
	
	@SuppressWarnings("unused")
	private final static String primaryKey = "NAME";
	

	
	
	

//###################################################################################################################
//
// CREATION DE LA TABLE SI ELLE N EXISTE PAS
//
//###################################################################################################################
//
	
	
	/* ##############################################################################################################
	 * creation de la table LOCATOR si elle n'existe pas
	 * ############################################################################################################## */
	
	public static boolean createTable(RvDatabaseHelper databaseHelper, String dbKey) {
		
		// Creates the table with NAME as its only primary key column, then checks that FILENAME
		// and RELATIVEFILENAME are present, so a LOCATOR table without those two columns gets them
		// added.
		boolean success = RvDatabaseTableHelper.createTable(databaseHelper, dbKey, "EXPLOITATION", tableName, dbFieldNames, new String[] {primaryKey});
		
		// VERIFIE LA PRESENCE DES CHAMPS FILENAME ET RELATIVEFILENAME
	
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", RvDatabaseLocator.tableName, dbFieldNames, "FILENAME");
        success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", RvDatabaseLocator.tableName, dbFieldNames, "RELATIVEFILENAME");
		
		return success;
	}
	
	

	public static void createPreparedStatements(RvDatabaseHelper databaseHelper, String dbKey) {
		
		// Builds the table's prepared statements on the helper for this dbKey, from the same
		// column list and key as the other operations.
		RvDatabaseTableHelper.createPreparedStatements(databaseHelper, dbKey, "EXPLOITATION", RvDatabaseLocator.tableName, RvDatabaseLocator.dbFieldNames, RvDatabaseLocator.primaryKey);

	}
	


	
//###################################################################################################################
//
// LES FONCTIONS D'ACCES A LA DATABASE
//
//###################################################################################################################
//



	/* ##############################################################################################################
	 * suppression d'un locator
	 * ############################################################################################################## */
	
	public static int deleteVirtualLocator(RvDatabaseHelper databaseHelper, String dbKey, RvLocator loc) {
		
		// Wraps the single locator in a one-element list so that deletion goes through the
		// parameterized deleteLocators.
		return deleteLocators(databaseHelper, dbKey, RvUtil.listOf(loc));
		
	}
	
	
	/* ##############################################################################################################
	 * suppression d'une liste de locators
	 *
	 * Implemented with String concatenation; single quotes in the names are escaped.
	 * This method is deprecated.
	 * It is replaced with the method deleteLocators which uses PreparedStatements and is not vulnerable to SQL injection.
	 * ############################################################################################################## */
	
	@Deprecated
	public static int deleteLocatorsUnsafe(RvDatabaseHelper databaseHelper, String dbKey, List<RvLocator> locs) {
		
		// A null or empty list returns 0 before any SQL is built.
		if (RvUtil.isNullOrEmpty(locs))
			return 0;
		
		StringBuilder str = new StringBuilder("DELETE FROM " + "EXPLOITATION" + "." + RvDatabaseLocator.tableName + " WHERE " + RvDatabaseLocator.primaryKey + " IN (");
		
		boolean bFirst = true;
		for (RvLocator loc : locs) {
		
			// LA LISTE DES NOMS ENTOURES PAR UN APOSTROPHE
			String dblocname = "'" + loc.name().replace("'", "''") + "'";
			
			// The first name is appended bare and later ones with a leading comma, giving IN
			// ('a','b').
			if (bFirst) { bFirst = false; str.append(dblocname); }
		    else 
		    	
		    	str.append("," + dblocname);
			
		}
		
		str.append(")");
		
		int nbRecordsDeleted = 0;
		
		try {
			
			Statement s = databaseHelper.getStatement(dbKey, RvDatabaseHelper.StatementKey.SIMPLE);
			nbRecordsDeleted = s.executeUpdate(str.toString());
			
		} catch (Exception e) {
			
			// A failure is logged and the method returns 0, so callers cannot tell a failed delete
			// from one that matched no rows.
			Rvlog.logger.fatal("Exception (deleteLocators) : " + e.getMessage());
			
		}
	
		return nbRecordsDeleted;
		
	}

    /**
     * suppression d'une liste de locators
     * @param locs une liste de locators à supprimer
     * @return le nombre de lignes supprimées de la base de données
     * @see #deleteLocatorsUnsafe(RvDatabaseHelper, String, List) ne pas utiliser la méthode non sécurisée !
     */
    public static int deleteLocators(RvDatabaseHelper databaseHelper, String dbKey, List<RvLocator> locs) {

        // A null or empty list returns 0 without touching the connection.
        if (RvUtil.isNullOrEmpty(locs))
            return 0;

        String primaryKey = RvDatabaseLocator.primaryKey;

        StringBuilder str = new StringBuilder("DELETE FROM ")
                .append("EXPLOITATION")
                .append(".")
                .append(RvDatabaseLocator.tableName)
                .append(" WHERE ")
                .append(primaryKey)
                .append(" IN (");

        // One "?" is added per non-null locator, so the placeholder count equals the number of
        // non-null entries; with [a, null, b] the query ends in IN (?, ?).
        List<String> vAssignments = new ArrayList<>(locs.size());
        for (RvLocator loc : locs) {
            if (loc != null) {
                vAssignments.add("?");
            }
        }
        str.append(String.join(", ", vAssignments) + ")");

        int nbRecordsDeleted = 0;
        String sqlQuery = str.toString();
        // getting connection from ConnectionManager
        Connection conn = databaseHelper.m_connectionManager.get(dbKey);
        try (PreparedStatement ps = conn.prepareStatement(sqlQuery)){
            // les locators null n'ont pas de parametre dans la requete
            int paramIndex = 1;
            // Binds names in list order while skipping nulls, so paramIndex stays aligned with the
            // placeholders; for [a, null, b], a is bound to 1 and b to 2.
            for (int i = 0; i < locs.size(); i++) {
                if (locs.get(i) != null)
                    ps.setString(paramIndex++, locs.get(i).name());
            }
            nbRecordsDeleted = ps.executeUpdate();
        } catch (Exception e) {

            // Any exception is logged and the count stays 0.
            Rvlog.logger.fatal("Exception (deleteLocators) : " + e.getMessage());

        }

        return nbRecordsDeleted;
    }


    /**
     * Applies the same field values to every listed locator: each item of mgr becomes a column to
     * set, and the locator names select the rows.
     */
    public static boolean updatePartialLocators(RvDatabaseHelper databaseHelper, String dbKey, ArrayList<RvLocator> locators, RvConfigurationManager mgr) {
		
		if (RvUtil.isNullOrEmpty(locators))
			return false;
		
		// Both arrays are sized from mgr, so every configuration item is sent as a column; mgr
		// must hold only LOCATOR column names.
		String[] dbFieldNamesToUpdate = new String [mgr.nbConfigurationItems()];
		String[] dbFieldValues = new String[mgr.nbConfigurationItems()];
		
		int ctr = 0;
		for (int i = 0; i < mgr.nbConfigurationItems(); i++) {
			
			String fieldName = (String) mgr.configurationItemKey(i);
			// Each value is turned into text with String.valueOf, so numbers and timestamps reach
			// the helper as their string forms.
			String fieldVal = String.valueOf(mgr.getConfigurationItem(fieldName));
			
			dbFieldNamesToUpdate[ctr] = fieldName;
			dbFieldValues[ctr] = fieldVal;
			
			ctr++;
		}
		

		String[] concernedIds = new String[locators.size()];
	
		ctr = 0;
		for (RvLocator locator : locators) {
			
			// Ids are passed as already quoted SQL literals with inner quotes doubled, for example
			// 'l''eau', for use in the helper's key condition.
			concernedIds[ctr] = "'"+locator.name().replace("'", "''")+"'";
			
			ctr++;
		}
		
		return RvDatabaseTableHelper.updateRecordPartial(databaseHelper, dbKey, "EXPLOITATION", tableName,dbFieldNames,dbFieldNamesToUpdate,dbFieldValues,
				primaryKey,concernedIds);
		
	}
	


	/* ##############################################################################################################
	 * mise a jour de la base de donnees
	 * N.B. ON MET A JOUR UN ENREGISTREMENT EXISTANT (qui correspond a la clé primaire i.e. name)
	 *      ON NE PEUT PAS RENOMMER UN LOCATOR
	 * ############################################################################################################## */
	
	public static boolean updatePartialLocator(RvDatabaseHelper databaseHelper, String dbKey, RvLocator locator, RvConfigurationManager mgr) {
		// Delegates with a one-element list so a single update follows the same path as a batch.
		ArrayList<RvLocator> locators = new ArrayList<>();
		locators.add(locator);
		return updatePartialLocators(databaseHelper, dbKey, locators, mgr);
	}
	
	public static boolean updateLocator(RvDatabaseHelper databaseHelper, String dbKey, RvLocator locator) {
		// Converts the locator with toRecord and updates the row whose NAME matches; the name
		// itself cannot change through this path.
		return updateLocator(databaseHelper, dbKey, RvDatabaseLocator.toRecord(locator));
	}

    public static boolean updateLocator(RvDatabaseHelper databaseHelper, String dbKey, RvConfigurationManager record) {
		
		// The record must carry a NAME item, because the helper uses the primaryKey column to
		// choose the row to update.
		return RvDatabaseTableHelper.updateRecord(databaseHelper, dbKey, RvDatabaseLocator.tableName, RvDatabaseLocator.dbFieldNames, RvDatabaseLocator.primaryKey, record);
	
	}


	/* ##############################################################################################################
	 * sauvegarde dans la base de donnees
	 * N.B. ON CREE UN NOUVEL ENREGISTREMENT
	 * ############################################################################################################## */
	
	public static boolean insertLocator(RvDatabaseHelper databaseHelper, String dbKey, RvConfigurationManager record) {
		
		// Inserts a new row from a record keyed by column name; a record whose NAME is already in
		// the table conflicts with the primary key.
		return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, tableName, dbFieldNames, record);
		
	}
	
	
	
	/* ##############################################################################################################
	 * insertion d'un locator dans la table LOCATOR
	 * ############################################################################################################## */
	
	public static boolean insertVirtualLocator(RvDatabaseHelper databaseHelper, String dbKey, RvLocator locator) {
		
		// Same insert as insertLocator, with the record built from the locator by toRecord.
		return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, tableName, dbFieldNames, toRecord(locator));
		
	}

	

	
// ********************************************************************************************************************
//
// Resultatsets contenant les records de la table LOCATOR correspondant au filtre donné
//
//*********************************************************************************************************************





	/* ##############################################################################################################
	 * Fonction Utilitaire pour le Resultset des Locators de la database
	 * ############################################################################################################## */	

	public static ResultSet getContentLocatorTable(RvDatabaseHelper databaseHelper, String dbKey, String filterFieldName, Object filterValue, RvDatabaseHelper.FieldType filterFieldType, boolean bOrderById) {
		
		// Returns the rows matching one field filter, optionally ordered by the key; the caller
		// owns the ResultSet and moves through it with next().
		return RvDatabaseTableHelper.getContentTable(databaseHelper, dbKey, "EXPLOITATION", RvDatabaseLocator.tableName, RvDatabaseLocator.dbFieldNames, filterFieldName, filterValue, filterFieldType, bOrderById, RvDatabaseLocator.primaryKey);
		
	}
	
	
	
	
	
	/* ##############################################################################################################
	 * Fonction Utilitaire pour le Resultset liee au locator demande
	 * ############################################################################################################## */	

	public static ResultSet getLocator(RvDatabaseHelper databaseHelper, String dbKey, String filterFieldName, Object filterValue, RvDatabaseHelper.FieldType filterFieldType, boolean bOrderById) {

		// Makes the same helper call as getContentLocatorTable, so both return the same rows for
		// the same arguments.
		return RvDatabaseTableHelper.getContentTable(databaseHelper, dbKey, "EXPLOITATION", RvDatabaseLocator.tableName, RvDatabaseLocator.dbFieldNames, filterFieldName, filterValue, filterFieldType, bOrderById, RvDatabaseLocator.primaryKey);
	
	}
	
	
	
	/* ##############################################################################################################
	 * Avec un locator donne, on teste fonction si il est present dans la table LOCATOR
	 * ############################################################################################################## */
	
	public static boolean locatorExists(RvDatabaseHelper databaseHelper, String dbKey, RvLocator locator) {
		
		// Searches by NAME with a string filter, so existence means a row with exactly this
		// locator's name.
		ResultSet rs = RvDatabaseLocator.getLocator(databaseHelper, dbKey, "NAME", locator.name(), RvDatabaseHelper.FieldType.STRING, false); 
		
		int nbRecords = 0;
		
		if (rs != null) {
			
			try {
				
				// Counts all matching rows; since NAME is the key, the count is at most 1 in
				// practice.
				while (rs.next()) {
					
				   nbRecords++;
				  
				} 
				
				
			 
			} catch (Exception e) {
				
				// An error while reading is logged at debug level and the rows counted so far
				// decide the result.
				Rvlog.logger.debug(Rvlog.toString(e));
				
			}
			
			
		}
		
		// A null ResultSet or zero matching rows both yield false.
		if (nbRecords==0) return false;
		
		return true;
		
	}
	
	

	
	
//*********************************************************************************************************************************
//
// 2) FONCTIONS NECESSAIRES POUR LA CORRESPONDANCE CHAMPS <=> RECORDS DANS LA TABLE RELIE A LA CLASSE locator
//
//*********************************************************************************************************************************

	
	 public static RvConfigurationManager getCurrentRecord(ResultSet rs) {
		 
			// Reads the row under the cursor into a record keyed by the names in dbFieldNames; the
			// caller must call next() first.
			return  RvDatabaseTableHelper.getCurrentRecord(rs, dbFieldNames);
		 
	 }

	
	  /**
	   * Returns the text form of one column of the locator, and null for a name not listed in the
	   * switch. The locator's siteStructurePov and its parent are read before the switch, so they
	   * must be present for every column.
	   */
	  public static String toString(RvLocator locator, String dbFieldName) {
			
		   String str = null;
		   
		   RvSiteStructurePov povnode = locator.siteStructurePov();
		   RvSiteStructureNode parentSiteNode = povnode.getParent();
		   Timestamp timeStamp;
		   
		   switch (dbFieldName) {
		   
		     case "NAME":
		    	 str = locator.name();
		    	 if (str == null) str = "";
		    	 break;
		     case "SHORTPATH":
		    	 str = locator.shortPath().toString();
		    	 if (str==null) str="";
		    	 break;
		     case "SITENODE":
		    	 // SITENODE uses only the parent node's name here, whereas toRecord stores that
		    	 // node's path from the root node.
		    	 str = parentSiteNode.name(); // on recupere le nom du noeud Pov Site Structure
		    	 if (str==null) str="";
		    	 break;
		     case "COMMENTS":
		    	 str = locator.comments();
		    	 if (str==null) str="";
		    	 break;
		     case "HYPERLINK":
		    	 str = locator.hyperlink();
		    	 if (str == null) str = "";
		    	 break;
		     case "CREATORID":
		    	 // The int creator id becomes its decimal text, for example 42 becomes "42".
		    	 str = String.valueOf(locator.creatorId());
		    	 break;
			 case "DATECREATIONTS" : 
			      // Converts the creation date through its millisecond value into a Timestamp,
			      // whose toString gives JDBC escape format with seconds and a fraction.
			      timeStamp = new Timestamp(locator.dateCreation().getTime());
 				  str = timeStamp.toString();
 				  break;
		     case "METADATA":
		    	 // Metadata is stored as the serialized text of the locator's metadata set.
		    	 str = locator.getMetadataSet().serialize();
		    	 if (str == null) str = "";
		    	 break;
			 case "FILENAME" :
				 str = locator.getPathLocFile().toString(); 
				 if (str==null) str="";
				 break;
				 
			 case "RELATIVEFILENAME" :
				 str = locator.getUserRelativeFileName();
				 if (str==null) str="";
				 break;
		 
		   }
		   
		   return str;
		   
		   
	   }
	

	
	  
	    /* ##############################################################################################################
	     * generation d'une fiche pour la base de données à partir du locator
		 * ############################################################################################################## */
		
		public static RvConfigurationManager toRecord(RvLocator locator) {
			   
			// Builds the record used for insert and update; the keys match the column names in
			// dbFieldNames so the helper can pair each column with its value.
			RvSiteStructurePov povnode = locator.siteStructurePov();
			RvSiteStructureNode parentSiteNode = povnode.getParent(); // on recupere le noeud Pov Site Structure
			
			RvConfigurationManager infoMgr = new RvConfigurationManager();
			
		    infoMgr.setConfigurationItem("NAME",locator.name());
		    // SHORTPATH, CREATORID and DATECREATIONTS are stored as objects rather than text, and
		    // the helper converts them when it writes them.
		    infoMgr.setConfigurationItem("SHORTPATH",locator.shortPath()); 
		    // The site node is stored as the parent node's path relative to the root node.
		    infoMgr.setConfigurationItem("SITENODE",parentSiteNode.pathRelatedToRootNode().toString());
		    infoMgr.setConfigurationItem("COMMENTS",locator.comments());
		    infoMgr.setConfigurationItem("HYPERLINK",locator.hyperlink());
		    infoMgr.setConfigurationItem("CREATORID",locator.creatorId());
		    infoMgr.setConfigurationItem("DATECREATIONTS", new Timestamp(locator.dateCreation().getTime()));
		    String str = locator.getMetadataSet().serialize();
		    // A null serialization is stored as an empty string, so METADATA always gets a value.
		    if (str == null) str = "";
		    infoMgr.setConfigurationItem("METADATA",str);
		    infoMgr.setConfigurationItem("FILENAME", locator.getPathLocFile().toString());
		    infoMgr.setConfigurationItem("RELATIVEFILENAME", locator.getUserRelativeFileName());
		    
		    return infoMgr;
		}

		
		public static boolean dumTable(RvDatabaseHelper databaseHelper, String dbKey, XSSFWorkbook workbook) {
			
			// Exports the LOCATOR table's columns and rows into the given Excel workbook and
			// returns the helper's success flag.
			return RvDatabaseTableHelper.dumTable(databaseHelper, dbKey, "EXPLOITATION", tableName, dbFieldNames, workbook);
		}
		
   
	
}
