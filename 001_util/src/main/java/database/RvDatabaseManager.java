package database;

import app.de.RvDE;
import app.de.RvDEEvent;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pov.RvLocator;

import rv3D.NotNull;

import tasks.RvTask;

import util.RvTranslation;
import util.RvUtilFile;
import util.debug.StopWatch;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * This class manages the links between the application and the Derby local
 * database. This database stores several types of informations among which: -
 * acquisition exploitation layer data; - acquisition exploitation group
 * structure data; - acquisition exploitation items data.
 */
public class RvDatabaseManager extends RvDatabaseHelper implements IRvDatabaseManager {
    /** maximum value for database "description" field = 32672. */
    public static final int maxAllowedDescriptionField = 32672;

    /** max id DE (=2). */
    private int m_maxIdDE = 2;
    /** max id DE item (=1001). */
    private int m_maxIdDEItem = 1001;
    /** max id DE group (=3). */
    private int m_maxIdDEGroup = 3;

    /**
     * To keep number of items per class id in memory (this map is only filled
     * when saving in database is disabled).
     */
    private final Map<Integer, Integer> m_nbItemsPerClass = new HashMap<>();

    /**
     * Constructor: this method assigns a default configuration to the database
     * manager.
     *
     * @param project        app.project.RvProject : project associated to the database
     * @param DBName         String: database name
     * @param DBDirectory    String: database directory
     * @see RvDatabaseHelper constructor
     */
    public RvDatabaseManager(RvProject project, String DBName, String DBDirectory) {
        super(project, DBName, DBDirectory);
    }

    /**
     * Builds a database key of the form "acquisitionKey#dbName" (the acquisition
     * key part is empty when not given).
     */
    public static String getSpatialIndexDBKey(String acquisitionKey, String dbName) {
        // An empty or null acquisition key gives "#dbName", so the separator is always present.
        // For example, ("A1", "MSDB") gives "A1#MSDB" and (null, "MSDB") gives "#MSDB".
        String dbKey = "";
        if (acquisitionKey != null && !acquisitionKey.equals("")) {
            dbKey = acquisitionKey;
        }
        dbKey += "#" + dbName;
        return dbKey;
    }

    /**
     * Checks whether a connection exists for the given database key.
     *
     * @param dbKey key of the database (String)
     * @return boolean : true or false if the database connection is alive.
     */
    public boolean isDBConnectionAlive(final String dbKey) {
        if (getConnection(dbKey) != null) {
            return true;
        }
        return false;
    }

    /**
     * Establishes the acquisition database connection. Creates database name and
     * properties if they don't exist. Creates tables (DEUSER,
     * MAXID,DE,DEGROUP,DEITEM,LOCATOR) if they don't exist. Creates "DEFAULT"
     * entries in database if tables DEUSER MAXID are empty.
     * <br>
     * Returns the opened connection. If null it has failed.
     */
    @Override
    public Connection establishDBConnection() {

        /// --- database name
        m_dbNameManager.removeAllConfigurationItems();
        final String dbKey = DBName();
        final String dbName = DBDirectory() + File.separator + dbKey;
        m_dbNameManager.setConfigurationItem(dbKey, dbName);

        /// --- database properties
        m_connectionPropertyManager.removeAllConfigurationItems();
        final Properties props = new Properties();
        props.put("user", "");
        props.put("password", "");
        m_connectionPropertyManager.setConfigurationItem(dbKey, props);

        m_connectionManager.clear();
        Connection conn = null;
        try {
            conn = openConnection(dbKey, false);
        } catch (final Exception e1) {
            Rvlog.logger.error(e1.getMessage());
            return null;
        }
        m_connectionManager.put(dbKey, conn);
        // establishment connection set up done.

        m_statementManager.clear();
        createSimpleStatement(dbKey, StatementKey.SIMPLE);
        createSimpleStatement(dbKey, StatementKey.GET_TABLE);

        // Connection successfully established, try creating tables and schemas if
        // requested
        boolean result = createSchemasIfNotExist();
        // Each step is committed on its own. The table step runs even if schema creation failed,
        // and its result overwrites the earlier one.
        if (result) {
            result = commitTransaction(getConnection(dbKey));
        }

        result = createTablesIfNotExist();
        if (result) {
            result = commitTransaction(getConnection(dbKey));
        }

        // create prepared statements if not exists

        RvDatabaseDE.createPreparedStatements(this, dbKey);
        RvDatabaseDEGroup.createPreparedStatements(this, dbKey);
        RvDatabaseDEItem.createPreparedStatements(this, dbKey);
        RvDatabaseLocator.createPreparedStatements(this, dbKey);

        // Every one of these calls overwrites result, so only the success of the last prepared
        // statement is kept, and it is then overwritten again below.
        result = createPreparedStatement(dbKey, StatementKey.INSERT_USER, "INSERT INTO EXPLOITATION.DEUSER VALUES (?, ?, ?, ?)");
        result = createPreparedStatement(dbKey, StatementKey.CREATE_MAXID_ROW, "INSERT INTO EXPLOITATION.MAXID VALUES (?, ?, ?, ?, ?, ?)");
        result = createPreparedStatement(dbKey, StatementKey.UPDATE_MAXID_DE, "UPDATE EXPLOITATION.MAXID SET IDDE=? WHERE ID=?");
        result = createPreparedStatement(dbKey, StatementKey.UPDATE_MAXID_DECONSTITUANT, "UPDATE EXPLOITATION.MAXID SET IDCONSTITUANT=? WHERE ID=?");
        result = createPreparedStatement(dbKey, StatementKey.UPDATE_MAXID_DEGROUP, "UPDATE EXPLOITATION.MAXID SET IDGROUP=? WHERE ID=?");
        result = createPreparedStatement(dbKey, StatementKey.UPDATE_MAXID_DEITEM, "UPDATE EXPLOITATION.MAXID SET IDDEITEM=? WHERE ID=?");
        result = createPreparedStatement(dbKey, StatementKey.UPDATE_MAXID_USER, "UPDATE EXPLOITATION.MAXID SET IDUSER=? WHERE ID=?");

        // create default entries in database if tables MAXID and USER are empty
        result = createMaxIdRowIfTableIsEmpty(dbKey);
        if (result) {
            result = commitTransaction(getConnection(dbKey));
        }

        // adjust MAXID table if some items in DEItem table have bigger ids:
        // this can happen if MAXID was not updated inside database (data were inserted
        // in internal data structures instead of database itself).
        // Then when an item is added to database, max id should be updated else it
        // would duplicate an entry by adding an item with an id already in table
        RvDatabaseDEItem.checkTableIntegrity(this, dbKey);
        adjustItemMaxIdsIfNeeded(dbKey);
        adjustGroupMaxIdsIfNeeded(dbKey);

        // Creates empty DE
        // first: check if it must be created
        ResultSet rs = null;
        Statement s = getStatement(DBName(), StatementKey.SIMPLE);
        int emptyDEId = 1;
        // Id 1 is the DE that createEmptyDE produces on a new database, since MAXID.IDDE starts at
        // 0.
        String strquery = "SELECT NAME FROM EXPLOITATION.DE WHERE ID=" + emptyDEId;
        try {
            rs = s.executeQuery(strquery);
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (establishDBConnection) : " + e.getMessage());
            Rvlog.logger.fatal("SQL query : " + strquery);
        }
        boolean bMustCreateEmptyDE = false;
        // A failed query is treated the same as a missing row, so the default DE is also created
        // when the SELECT throws.
        if (rs == null) {
            bMustCreateEmptyDE = true;
        } else {
            try {
                if (!rs.next()) {
                    bMustCreateEmptyDE = true;
                }
            } catch (final Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
        if (bMustCreateEmptyDE) {
            final String DEName = "Dossier d'exploitation";
            createEmptyDE(dbKey, DEName);
        }

        // create empty user if needed
        // first: check if it must be created
        rs = null;
        s = getStatement(DBName(), StatementKey.SIMPLE);
        strquery = "SELECT NAME FROM EXPLOITATION.DEUSER WHERE ID=1";
        try {
            rs = s.executeQuery(strquery);
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (establishDBConnection) : " + e.getMessage());
            Rvlog.logger.fatal("SQL query : " + strquery);
        }
        boolean bMustCreateFirstUser = false;
        // The same rule holds for the first user: a failed query or an empty result creates "SUPER
        // USER" with the next IDUSER.
        if (rs == null) {
            bMustCreateFirstUser = true;
        } else {
            try {
                if (!rs.next()) {
                    bMustCreateFirstUser = true;
                }
            } catch (final Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
        if (bMustCreateFirstUser) {
            int currMaxId_user = getMaxId(dbKey, "IDUSER", 0);
            // - first user record in database
            currMaxId_user++;
            result = setMaxId(dbKey, "IDUSER", 0, currMaxId_user);
            final int idUser = currMaxId_user;
            final String userName = "SUPER USER";
            final String userLogin = "SUPER USER";
            final String userPassword = "SUPER USER";
            result = insertUser(dbKey, idUser, userName, userLogin, userPassword);
            result = commitTransaction(getConnection(dbKey));
        }

        return conn;
    }

    /**
     * First check if it must be adjusted: if it must then make the adjustment.
     *
     * @param dbKey key of the database (String).
     */
    public void adjustItemMaxIdsIfNeeded(final String dbKey) {
        // get MAX(ID) from the whole DEITEM table
        final Statement s = getStatement(dbKey, StatementKey.SIMPLE);
        final String strquery = "select MAX(ID) from EXPLOITATION.DEITEM";
        ResultSet rs = null;
        try {
            rs = s.executeQuery(strquery);
        } catch (final Exception e2) {
            Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + e2.getMessage());
            Rvlog.logger.fatal("SQL query : " + strquery);
        }
        if (rs != null) {
            int itemMaxId = -1;
            try {
                try {
                    if (rs.next()) {
                        itemMaxId = rs.getInt(1);
                    }
                } catch (final Exception e) {
                    Rvlog.logger.fatal("Exception (getNbItemsOfType) : " + e.getMessage());
                }
                try {
                    rs.close();
                } catch (final Exception e) {
                    Rvlog.logger.fatal("Exception (getNbItemsOfType2) : " + e.getMessage());
                }
            } catch (final Exception e) {
                Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
            }
            try {
                rs.close();
            } catch (final Exception e) {
                Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
            }
            // -1 stays when there is no result row. An empty table gives MAX(ID) as SQL NULL,
            // which getInt reads as 0, so the counter is never lowered.
            if (itemMaxId != -1) {
                // get current max id from MAXID table
                final int currMaxId_deitem = getMaxId(dbKey, "IDDEITEM", 0);
                if (currMaxId_deitem < itemMaxId) {
                    setMaxIdDEItem(itemMaxId);
                }
            }
        }
    }

    /**
     * First check if it must be adjusted: if it must then make the adjustment.
     *
     * @param dbKey key of the database (String).
     */
    public void adjustGroupMaxIdsIfNeeded(final String dbKey) {
        // get MAX(ID) from the whole DEGROUP table
        final Statement s = getStatement(dbKey, StatementKey.SIMPLE);
        final String strquery = "select MAX(ID) from EXPLOITATION.DEGROUP";
        ResultSet rs = null;
        try {
            rs = s.executeQuery(strquery);
        } catch (final Exception e2) {
            Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + e2.getMessage());
            Rvlog.logger.fatal("SQL query : " + strquery);
        }
        if (rs != null) {
            int groupMaxId = -1;
            try {
                try {
                    if (rs.next()) {
                        groupMaxId = rs.getInt(1);
                    }
                } catch (final Exception e) {
                    Rvlog.logger.fatal("Exception (getNbItemsOfType) : " + e.getMessage());
                }
                try {
                    rs.close();
                } catch (final Exception e) {
                    Rvlog.logger.fatal("Exception (getNbItemsOfType2) : " + e.getMessage());
                }
            } catch (final Exception e) {
                Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
            }
            try {
                rs.close();
            } catch (final Exception e) {
                Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
            }
            if (groupMaxId != -1) {
                // get current max id from MAXID table
                final int currMaxId_degroup = getMaxId(dbKey, "IDGROUP", 0);
                if (currMaxId_degroup < groupMaxId) {
                    setMaxIdDEItemGroup(groupMaxId);
                }
            }
        }
    }

    /**
     * First check if it must be created : if it must then make it.
     *
     * @param dbKey    key of the database (String)
     * @param userName String : user name to create.
     */
    @Override
    public void createUserIfNeeded(String dbKey, String userName) {
        // first: check if it must be created
        final String str = "SELECT ID FROM EXPLOITATION.DEUSER WHERE NAME=?";
        ResultSet rs = null;
        try {
            final PreparedStatement ps = getConnection(DBName()).prepareStatement(str);
            ps.setString(1, userName);
            rs = ps.executeQuery();
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (createTablesIfNotExist) : " + e.getMessage());
            Rvlog.logger.fatal("SQL query : " + str);
        }
        boolean bMustCreateUser = false;
        if (rs == null) {
            bMustCreateUser = true;
        } else {
            try {
                if (!rs.next()) {
                    bMustCreateUser = true;
                }
            } catch (final Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }

        if (bMustCreateUser) {
            int currMaxId_user = getMaxId(dbKey, "IDUSER", 0);
            currMaxId_user++;
            setMaxId(dbKey, "IDUSER", 0, currMaxId_user);

            // create user
            final int idUser = currMaxId_user;
            final String userLogin = userName;
            final String userPassword = userName;
            insertUser(dbKey, idUser, userName, userLogin, userPassword);
        }

    }

    /**
     * Assign default values to a DE from a string : this method is used when a new
     * DE is created.
     *
     * @param dbKey  key of the database (String).
     * @param DEName String : name of the DE to create.
     * @return int : id of the DE inserted in database.
     */
    @Override
    public int createEmptyDE(String dbKey, String DEName) {
        // create first DE => get new max id card
        int currMaxId_de = getMaxId(dbKey, "IDDE", 0);
        currMaxId_de++;
        setMaxId(dbKey, "IDDE", 0, currMaxId_de);

        final int idde = currMaxId_de;
        // 1 : assign DE from string (transient)
        final RvConfigurationManager recordDE = new RvConfigurationManager();
        recordDE.setConfigurationItem("ID", idde);
        recordDE.setConfigurationItem("NAME", DEName);
        recordDE.setConfigurationItem("ACTIVEGROUPID", 0);

        // 2 : insert new DE in database
        RvDatabaseDE.insertDE(this, dbKey, recordDE);
        // 3 : create and insert default group in database
        createDefaultGroup(dbKey, idde, false);
        // commit database
        commitTransaction(getConnection(dbKey));

        return currMaxId_de;
    }

    /**
     * Create a DEItemGroup in Database.
     *
     * @param dbKey   key of the database (String).
     * @param idde    int : id of the associated DE.
     * @param bCommit boolean : set true to force commiting transaction. No commit if false.
     * @return RvConfigurationManager.
     */
    public RvConfigurationManager createDefaultGroup(String dbKey, int idde, boolean bCommit) {
        final int currMaxId_grp = getMaxId(dbKey, "IDGROUP", 0);
        // The record is built from the current max group id as it stands. The counter is only
        // incremented after the insert.
        final RvConfigurationManager record = RvDE.createDefaultGroupRecord(idde, currMaxId_grp);

        RvDatabaseDEGroup.insertGroup(this, dbKey, record);

        // increment max group id
        setMaxId(dbKey, "IDGROUP", 0, currMaxId_grp + 1);
        if (bCommit) {
            commitTransaction(getConnection(dbKey));
        }
        return record;
    }

    /**
     * Gets user name.
     *
     * @param dbKey  key of the database (String).
     * @param userId int : user ID.
     * @return String : user name.
     */
    @Override
    public String getUserName(String dbKey, int userId) {
        String userName = "";
        ResultSet rs = null;
        Statement s = getStatement(dbKey, StatementKey.SIMPLE);
        final String strquery = "SELECT NAME FROM EXPLOITATION.DEUSER WHERE ID=" + userId;
        try {
            rs = s.executeQuery(strquery);
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (getUserName) : " + e.getMessage());
            Rvlog.logger.fatal("SQL query : " + strquery);
        }
        try {
            if (rs != null && rs.next()) {
                userName = rs.getString(1);
            }
        } catch (final Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return userName;
    }

    /**
     * Gets user id.
     *
     * @param dbKey    key of the database (String).
     * @param userName String : user name.
     * @return int : user ID.
     */
    @Override
    public int getUserId(String dbKey, String userName) {
        int userId = -1;
        ResultSet rs = null;
        final String strquery = "SELECT ID FROM EXPLOITATION.DEUSER WHERE NAME=?";
        try {
            final PreparedStatement ps = getConnection(dbKey).prepareStatement(strquery);
            ps.setString(1, userName);
            rs = ps.executeQuery();
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (getUserName) : " + e.getMessage());
            Rvlog.logger.fatal("SQL query : " + strquery);
        }
        try {
            if (rs != null && rs.next()) {
                userId = rs.getInt(1);
            }
        } catch (final Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return userId;
    }

    /**
     * Duplicates a DE from existing tables : copie rvDEItemGroups and rvDEItems
     * from existing tables. The new DE is created in database tables (DE DEGROUP
     * and DEITEM).
     *
     * @param dbKey       key of the database (String).
     * @param iddeSrc     int : source id DE to copy.
     * @param DEName      String : new name to assign.
     * @param DEDirectory String : new directory to assign.
     * @return int : new id DE, -1 if the source DE was not found.
     */
    @Override
    public int createCopyDE(String dbKey, int iddeSrc, String DEName, String DEDirectory) {
        ResultSet rs = null;
        Statement s = getStatement(dbKey, StatementKey.SIMPLE);
        String strquery = "SELECT NAME FROM EXPLOITATION.DE WHERE ID=" + iddeSrc;
        try {
            rs = s.executeQuery(strquery);
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
            Rvlog.logger.fatal("SQL query : " + strquery);
        }
        if (rs == null) {
            return -1;
        }
        try {
            if (!rs.next()) {
                return -1;
            }
            rs.getString(1);
        } catch (final Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // create DE => get new max id card
        int currMaxId_de = getMaxId(dbKey, "IDDE", 0);
        currMaxId_de++;
        setMaxId(dbKey, "IDDE", 0, currMaxId_de);
        final int iddeCopy = currMaxId_de;

        // assign DE from string (transient)
        final int activeGroupId = 0;

        final RvConfigurationManager recordDE = new RvConfigurationManager();
        recordDE.setConfigurationItem("ID", iddeCopy);
        recordDE.setConfigurationItem("NAME", DEName);
        recordDE.setConfigurationItem("ACTIVEGROUPID", activeGroupId);

        // insert in DE table
        RvDatabaseDE.insertDE(this, dbKey, recordDE);

        // maps source ids to new ids
        final RvConfigurationManager groupIdMgr = new RvConfigurationManager();
        final RvConfigurationManager constituantIdMgr = new RvConfigurationManager();

        int currMaxId_degroup = getMaxId(dbKey, "IDGROUP", 0);
        int newMaxId_degroup = currMaxId_degroup;
        // get group info for source id DE
        ResultSet rsGroup = RvDatabaseDEGroup.getContentDEGroupTable(this, dbKey, iddeSrc, false);
        // first pass: assign new ids, second pass: insert groups in DEGROUP table
        if (rsGroup != null) {
            try {
                final ArrayList<RvConfigurationManager> groupInfoMgrLst = new ArrayList<>();
                // First pass: every source group gets its new id before any insert. This lets a
                // child be written with its father's new id whatever order the rows arrive in.
                while (rsGroup.next()) {
                    newMaxId_degroup++;
                    final RvConfigurationManager groupInfoMgr = RvDatabaseDEGroup.getCurrentRecord(rsGroup);
                    groupIdMgr.setConfigurationItem(groupInfoMgr.getConfigurationItem("ID"), newMaxId_degroup);
                    groupInfoMgr.setConfigurationItem("SRC ID", groupInfoMgr.getConfigurationItem("ID"));
                    // The source id is kept under "SRC ID" and copied into the inserted record,
                    // together with the renumbered ID.
                    groupInfoMgr.setConfigurationItem("ID", newMaxId_degroup);
                    groupInfoMgrLst.add(groupInfoMgr);
                }
                // insert group records in database
                for (final RvConfigurationManager mgr : groupInfoMgrLst) {
                    // A father id of 0 means a root group and is kept as 0. Any other father id is
                    // looked up in groupIdMgr, so that id must belong to a group of the same
                    // source DE.
                    final int srcIdFather = (int) mgr.getConfigurationItem("IDFATHER");
                    int newIdFather = 0;
                    if (srcIdFather != 0) {
                        newIdFather = (int) groupIdMgr.getConfigurationItem(srcIdFather);
                    }
                    final RvConfigurationManager record = new RvConfigurationManager();
                    for (int i = 0; i < mgr.nbConfigurationItems(); i++) {
                        final String key = (String) mgr.configurationItemKey(i);
                        record.setConfigurationItem(key, mgr.getConfigurationItem(key));
                    }
                    record.setConfigurationItem("IDDE", iddeCopy);
                    record.setConfigurationItem("IDFATHER", newIdFather);
                    RvDatabaseDEGroup.insertGroup(this, dbKey, record);
                }
            } catch (final Exception e) {
                Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
            }
            try {
                if (rsGroup != null) {
                    rsGroup.close();
                    rsGroup = null;
                }
            } catch (final Exception e) {
                Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
            }
        }
        // copy items of the source DE into DEITEM table
        int currMaxId_deitem = getMaxId(dbKey, "IDDEITEM", 0);
        int newMaxId_deitem = currMaxId_deitem;
        // get item info for source id DE
        ResultSet rsItem = RvDatabaseDEItem.getContentDEItemTable(this, dbKey, "IDDE", iddeSrc, FieldType.INT, false);
        if (rsItem != null) {
            try {

                while (rsItem.next()) {
                    newMaxId_deitem++;
                    // groupIdMgr lets each copied item point to its renumbered group.
                    // constituantIdMgr starts empty here and is passed on to be filled by the
                    // copy.
                    RvDatabaseDEItem.copyDEItem(this, dbKey, rsItem, newMaxId_deitem, iddeCopy, groupIdMgr, constituantIdMgr, DEDirectory);
                }
            } catch (final Exception e) {
                Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
            }
            try {
                if (rsItem != null) {
                    rsItem.close();
                    rsItem = null;
                }
            } catch (final Exception e) {
                Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
            }
        }
        // rsItem is set to null after it is closed above, so this second close only runs when the
        // first close threw.
        try {
            if (rsItem != null) {
                rsItem.close();
                rsItem = null;
            }
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
        }
        // update MAXID table
        setMaxId(dbKey, "IDDE", 0, iddeCopy);
        setMaxId(dbKey, "IDGROUP", 0, newMaxId_degroup);
        setMaxId(dbKey, "IDDEITEM", 0, newMaxId_deitem);

        commitTransaction(getConnection(dbKey));

        return iddeCopy;
    }

    /**
     * Gets max id for the specified field in database table MAXID.
     *
     * @param dbKey       key of the database (String).
     * @param dbFieldName String : table field name in MAXID.
     * @param dbID        int : id.
     * @return int : max id value.
     */
    @Override
    public int getMaxId(String dbKey, String dbFieldName, int dbID) {
        int id = -1;

        // When saving is disabled, ids come from the in-memory counters, starting at 2, 1001 and
        // 3. Any other field name returns -1.
        if (!RvDatabaseHelper.isSaveInDatabaseEnabled()) {
            switch (dbFieldName) {
            case "IDDE":
                id = m_maxIdDE;
                break;

            case "IDDEITEM":
                id = m_maxIdDEItem;
                break;

            case "IDGROUP":
                id = m_maxIdDEGroup;
                break;

            default:
            }

        } else {

            ResultSet rs = null;
            Statement s = getStatement(dbKey, StatementKey.SIMPLE);
            // The field name is put into the SQL text as is, so it must be a real MAXID column
            // name. The dbID of 0 selects the single row created by createMaxIdRowIfTableIsEmpty.
            final String strquery = "SELECT " + dbFieldName + " FROM EXPLOITATION.MAXID WHERE ID=" + dbID;

            try {
                rs = s.executeQuery(strquery);
            } catch (final Exception e) {
                Rvlog.logger.fatal("Exception (getMaxId) : " + e.getMessage());
                Rvlog.logger.fatal("SQL query : " + strquery);
            }

            if (rs != null) {

                try {
                    if (rs != null) {
                        if (rs.next()) {
                            id = rs.getInt(1);
                        }
                    }
                } catch (final Exception e) {
                    Rvlog.logger.fatal("Exception (getMaxId) : " + e.getMessage());
                }

                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (final Exception e) {
                    Rvlog.logger.fatal("Exception (getMaxId) : " + e.getMessage());
                }

            }
        }
        // Returns -1 if the query fails or the row is missing. Callers that do ++ on it would then
        // use id 0.
        return id;
    }

    /**
     * Gets the number of items of the specified class id. The database manager
     * checks in database if saving in database is enabled. Else, the manager
     * checks in its map.
     *
     * @param dbKey   key of the database (String).
     * @param classId int : item class id.
     * @param idde    the DE id to filter on.
     * @return int : the number of items of the specified class id.
     */
    @Override
    public int getNbItemsOfType(String dbKey, int classId, int idde) {
        if (RvDatabaseHelper.isSaveInDatabaseEnabled()) {
            return RvDatabaseDEItem.getNbItemsOfType(this, dbKey, classId, idde);
        }
        // else
        if (m_nbItemsPerClass.containsKey(classId)) {
            return m_nbItemsPerClass.get(classId);
        }
        return 0;
    }

    /**
     * Sets max id value of DE item to database. Call <code>commitTransaction</code> at the end.
     *
     * @param val value to set.
     */
    @Override
    public void setMaxIdDEItem(final int val) {
        boolean result = setMaxId(DBName(), "IDDEITEM", 0, val);
        result = commitTransaction(m_connectionManager.get(DBName()));
    }

    /**
     * Sets max id value of DE Item Group to database. Call <code>commitTransaction</code> at the end.
     *
     * @param val value to set.
     */
    @Override
    public void setMaxIdDEItemGroup(final int val) {
        boolean result = setMaxId(DBName(), "IDGROUP", 0, val);
        result = commitTransaction(m_connectionManager.get(DBName()));
    }

    /**
     * Sets max id value for the specified field in database MAXID table.
     *
     * @param dbKey       key of the database (String).
     * @param dbFieldName String : table field name in MAXID.
     * @param dbID        int.
     * @param newId       int
     * @return boolean true if the method succeeds.
     */
    private boolean setMaxId(final String dbKey, final String dbFieldName, final int dbID, final int newId) {
        PreparedStatement ps = null;
        switch (dbFieldName) {
        case "IDDE":
            ps = (PreparedStatement) getStatement(dbKey, StatementKey.UPDATE_MAXID_DE);
            break;

        case "IDCONSTITUANT":
            ps = (PreparedStatement) getStatement(dbKey, StatementKey.UPDATE_MAXID_DECONSTITUANT);
            break;

        case "IDDEITEM":
            ps = (PreparedStatement) getStatement(dbKey, StatementKey.UPDATE_MAXID_DEITEM);
            break;

        case "IDGROUP":
            ps = (PreparedStatement) getStatement(dbKey, StatementKey.UPDATE_MAXID_DEGROUP);
            break;

        case "IDUSER":
            ps = (PreparedStatement) getStatement(dbKey, StatementKey.UPDATE_MAXID_USER);
            break;

        // Only the five known column names map to a prepared update. Any other name returns false
        // without touching the database.
        default:
            return false;
        }
        boolean success = true;
        try {

            ps.setInt(1, newId);

            ps.setInt(2, dbID);

            ps.executeUpdate();

        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (setMaxId dbFieldName=" + dbFieldName + ") : " + Rvlog.toString(e));
            success = false;
        }
        return success;
    }

    /**
     * Creates MAXID table entry if table is empty. Sets fields ID, IDDE,
     * IDCONSTITUANT, IDGROUP and IDUSER to 0 and field IDDEITEM to 10000.
     *
     * @param dbKey key of the database (String).
     * @return boolean true if the method succeeds.
     */
    private boolean createMaxIdRowIfTableIsEmpty(final String dbKey) {
        // Returns false when the row already exists, so the caller then skips the commit. This is
        // the normal case on every open after the first.
        if (!tableIsEmpty(dbKey, "EXPLOITATION.MAXID")) {
            return false;
        }

        boolean success = true;
        final PreparedStatement psInsert = (PreparedStatement) getStatement(dbKey,
                StatementKey.CREATE_MAXID_ROW);
        try {
            psInsert.setInt(1, 0);

            psInsert.setInt(2, 0);

            psInsert.setInt(3, 0);

            psInsert.setInt(4, 0);

            // Parameters follow the column order of the MAXID table: ID, IDDE, IDCONSTITUANT,
            // IDGROUP, IDDEITEM, IDUSER. So IDDEITEM starts at 10000 and every other field starts
            // at 0.
            psInsert.setInt(5, 10000);

            psInsert.setInt(6, 0);
            psInsert.executeUpdate();

        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (createMaxIdRowIfTableIsEmpty) : " + e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * @param dbKey        database key (String)
     * @param iduser       id user (int)
     * @param userName     user name (String)
     * @param userLogin    user login (String).
     * @param userPassword user password (String).
     * @return boolean true if the method succeeds. Insert user in database table USER.
     */
    private boolean insertUser(final String dbKey, final int iduser, final String userName, final String userLogin,
                               final String userPassword) {
        boolean success = true;
        final PreparedStatement psInsert = (PreparedStatement) getStatement(dbKey,
                StatementKey.INSERT_USER);
        try {

            psInsert.setInt(1, iduser);

            psInsert.setString(2, userName);

            psInsert.setString(3, userLogin);

            psInsert.setString(4, userPassword);

            psInsert.executeUpdate();
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (insertUser) : " + e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * This function adds a new group to the database. The insertion is done only if
     * the exploitation group belongs to the same project as the database manager
     * (exactly the one given as the construction time). Otherwise, nothing is done
     * in this function.
     *
     * @param group      the group to add to database.
     * @param bAutosetId set to true to assigns the next available max id, irrespectively of the current group id value.
     */
    @Override
    public void addGroupInDataBase(final RvDEItemGroup group, final boolean bAutosetId) {
        if (group == null || RvDE.isTransient(group)) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(group, this)) {
            return;
        }

        if (!RvDatabaseHelper.isSaveInDatabaseEnabled()) {
            // With saving disabled, only the in-memory counter is raised to the largest id seen.
            // Nothing is written, and bAutosetId is not used in this branch.
            if (group.id() >= m_maxIdDEGroup) {
                m_maxIdDEGroup = (int) group.id();
            }
            return;
        }

        RvDatabaseDEGroup.insertGroup(this, DBName(), group);
        commitTransaction(m_connectionManager.get(DBName()));
    }

    /**
     * This function adds the given item to the database. The insertion is done only
     * if the exploitation item belongs to the same project as the database manager
     * (exactly the one given at the construction time). Otherwise, nothing is done
     * in this function.
     *
     * @param item       the item to add to database.
     * @param bAutosetId force the item id to the next id available.
     * @throws Exception if the insertion could not be done (SQL level
     *                   problem)
     */
    @Override
    public void addDEItemInDataBase(RvDEItem item, boolean bAutosetId) throws Exception {
        if (item == null) {
            return;
        }
        // Id 0 marks an item that is not stored, and it is skipped quietly, as isFakeOrTransiant
        // does.
        if (item.id() == 0) {
            return;
        }

        if (RvDE.isTransient(item)) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(item, this)) {
            return;
        }

        // With saving disabled, the item count per class is kept here. getNbItemsOfType reads this
        // map instead of the database.
        if (!RvDatabaseHelper.isSaveInDatabaseEnabled()) {
            if (item.id() >= m_maxIdDEItem) {
                m_maxIdDEItem = (int) item.id();
            }

            final int val = m_nbItemsPerClass.getOrDefault(item.classId(), 0);
            m_nbItemsPerClass.put(item.classId(), val + 1);
            return;
        }

        boolean bOk = RvDatabaseDEItem.insertDEItem(this, DBName(), item);
        if (!bOk) {
            throw new Exception("Unable to add in database item " + item.getName());
        }
        commitTransaction(m_connectionManager.get(DBName()));
    }

    /**
     * This function adds a copy of the given item to the database. The insertion is
     * done only if the exploitation item belongs to the same project as the
     * database manager (exactly the one given as the construction time). Otherwise,
     * nothing is done in this function.
     *
     * @param item         Item to add to database
     * @param assignThisId int
     * @param DEDirectory  String
     * @throws Exception if the insertion could not be done (SQL level
     *                   problem)
     */
    public void copyDEItemInDataBase(RvDEItem item, int assignThisId, String DEDirectory) throws Exception {

        if (item == null) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(item, this)) {
            return;
        }

        boolean bOk = RvDatabaseDEItem.copyDEItem(this, DBName(), item, assignThisId, DEDirectory);
        if (!bOk) {
            throw new Exception("Unable to copy in database item " + item.getName());
        }
        commitTransaction(m_connectionManager.get(DBName()));
    }

    /**
     * Inserts locator record in database : insertion is done only if the locator
     * belongs to the same application / project as the database manager.
     *
     * @param locator the locator to insert.
     * @return boolean true if the method succeeds.
     */
    @Override
    public boolean addVirtualLocatorToDB(final RvLocator locator) {
        if (!RvProjectManager.belongToTheSameProject(locator, this)) {
            return false;
        }

        RvDatabaseLocator.insertVirtualLocator(this, DBName(), locator);
        return commitTransaction(m_connectionManager.get(DBName()));
    }

    /**
     * Deletes locator record from database : deletion is done only if the locator
     * belongs to the same application / project as the database manager.
     *
     * @param locator        user-defined locator to remove.
     * @param locatorProject the locator project (to know whether it belongs to the same as the database
     *                       manager or not).
     * @return boolean true if the method succeeds.
     */
    @Override
    public boolean removeVirtualLocatorFromDB(final RvLocator locator, final RvProject locatorProject) {
        if (!RvProjectManager.belongToTheSameProject(locatorProject, this)) {
            return false;
        }
        RvDatabaseLocator.deleteVirtualLocator(this, DBName(), locator);
        return commitTransaction(m_connectionManager.get(DBName()));
    }

    /**
     * Creates the EXPLOITATION schema if it doesn't exist.
     *
     * @return boolean true if the method succeeds.
     */
    private boolean createSchemasIfNotExist() {
        boolean success = true;
        try {
            // create schema
            Statement s = getStatement(DBName(), StatementKey.SIMPLE);
            s.execute("create schema EXPLOITATION");

        } catch (final SQLException e) {
            // X0Y68: schema already exists
            if (!e.getSQLState().equals("X0Y68")) {
                Rvlog.logger.fatal("SQLException (createSchemasIfNotExist) : " + e.getMessage());
                success = false;
            }
        } catch (final Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            success = false;
        }
        return success;
    }

    /**
     * @return boolean true if the method succeeds. Creates tables in database if them don't exist.
     */
    private boolean createTablesIfNotExist() {
        boolean success = true;

        Statement s = getStatement(DBName(), StatementKey.SIMPLE);
        // create user table
        String str = "CREATE TABLE EXPLOITATION.DEUSER(ID INT NOT NULL, NAME VARCHAR(100), LOGIN VARCHAR(50), PASSWORD VARCHAR(50), "
                + "PRIMARY KEY (ID) )";
        try {
            s.execute(str);
        } catch (final SQLException e) {
            // X0Y32: table already exists
            if (!e.getSQLState().equals("X0Y32")) {
                Rvlog.logger.fatal("SQLException (createTablesIfNotExist) : " + e.getMessage());
                success = false;
            }
        } catch (final Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            success = false;
        }
        // Create DE database tables: not using result...
        // main tables
        RvDatabaseDE.createTable(this, DBName());
        // main tables
        RvDatabaseDEGroup.createTable(this, DBName());
        // main tables
        RvDatabaseDEItem.createTable(this, DBName());
        // main tables
        RvDatabaseLocator.createTable(this, DBName());

        // create MAXID table
        str = "CREATE TABLE EXPLOITATION.MAXID(ID INT NOT NULL, IDDE INT NOT NULL, "
                + "IDCONSTITUANT INT NOT NULL, IDGROUP INT NOT NULL, IDDEITEM INT NOT NULL, "
                + "IDUSER INT NOT NULL, PRIMARY KEY (ID) )";
        try {
            s.execute(str);
        } catch (final SQLException e) {
            if (!e.getSQLState().equals("X0Y32")) {
                Rvlog.logger.fatal("SQLException (createTablesIfNotExist) : " + e.getMessage());
                success = false;
            }
        } catch (final Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            success = false;
        }
        return success;
    }

    // ---------------------------------------------------------------------------
    // getters, setters
    // ---------------------------------------------------------------------------

    /**
     * Returns application item given its id. Returns null if the item doesn't
     * exist or if a problem occurred.
     *
     * @param id (int)
     * @return Object app object
     */
    @Override
    public Object getItem(int id) {
        Object newItem = null;
        final ResultSet rs = RvDatabaseDEItem.getContentDEItemTable(this, DBName(), "ID", id, FieldType.INT, false);
        if (rs == null) {
            return null;
        }
        try {
            if (rs.next()) {
                final RvConfigurationManager currentRecord = RvDatabaseDEItem.getCurrentRecord(rs);
                newItem = RvDEItemLegacyManager.createSingleItemInstanceFromRecord(currentRecord, this.m_project);
            }

        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
            return null;
        }
        try {
            rs.close();
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
            return null;
        }

        return newItem;
    }

    /**
     * Returns item specific data.
     *
     * @param id int : application item id.
     * @return String : item specific data.
     */
    @Override
    public String getItemSpecificData(int id) {
        final ResultSet rs = RvDatabaseTableHelper.getContentTable(this, DBName(), "EXPLOITATION", "DEITEM", "SPECIFICDATA", "ID", id, FieldType.INT, false, "ID");
        if (rs == null) {
            return null;
        }
        try {
            if (!rs.isClosed()) {
                if (rs.next()) {
                    // The set is closed here before returning. If no row is found, the close below
                    // runs instead and null is returned.
                    final String s = rs.getString(1);
                    rs.close();
                    return s;
                }
            }
        } catch (final SQLNonTransientConnectionException e) {
            Rvlog.logger.fatal("Exception (getContentDEItemSpecificData) for item of id " + id + " : " + e.getMessage());
            Rvlog.logger.fatal(Rvlog.toString(e));
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (getContentDEItemSpecificData) for item of id " + id + " : " + e.getMessage());
            Rvlog.logger.fatal(Rvlog.toString(e));
        }
        try {
            rs.close();
        } catch (final Exception e) {
            Rvlog.logger.fatal("Cannot close ResultSet (getContentDEItemSpecificData) for item of id " + id + " : " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the app items of the given DE stored in database.
     *
     * @param idde                     id of the DE (int).
     * @param task                     the task (if not null: a label is updated with operations).
     * @param dedicatedTaskProgression the progression for the progress bar if the task is a dedicated one.
     * @return List<RvDEItem> the list of items. Returns null if nothing was found in database.
     */
    public List<RvDEItem> getAllItems(final int idde, final RvTask task, final int dedicatedTaskProgression) {

        final List<RvDEItem> itemLst = new ArrayList<>();

        final int nbItems = RvDatabaseDEItem.getNbItems(this, DBName(), idde);
        // Returns null, not an empty list, when the DE has no items. Callers must tell null apart
        // from an empty result.
        if (nbItems == 0) {
            return null;
        }
        String msg = RvTranslation.getString("RvDatabaseManager.nbItemsInDB") + ": " + nbItems;
        Rvlog.logger.info(msg);
        if (task != null) {
            task.setLabelText(msg);
        }

        final ResultSet rs = RvDatabaseDEItem.getContentDEItemTable(this, DBName(), "IDDE", idde, FieldType.INT, false);
        if (rs == null) {
            return null;
        }

        int ctr = 0;
        int nbItemsOK = 0;
        try {
            while (rs.next()) {
                final RvConfigurationManager currentRecord = RvDatabaseDEItem.getCurrentRecord(rs);
                // create app item from record
                final RvDEItem newItem;
                try {
                    newItem = RvDEItemLegacyManager.createSingleItemInstanceFromRecord(currentRecord, m_project);
                    if (newItem != null) {
                        itemLst.add(newItem);
                        nbItemsOK++;
                    }
                } catch (Throwable e) {
                    // LOG error
                    Rvlog.logger.error("error in getAllItems trying to read item n° " + (ctr + 1));
                    Rvlog.logger.error(Rvlog.toString(e));
                }

                ctr++;
            }

        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
            Rvlog.logger.error(Rvlog.toString(e));
        }

        try {
            rs.close();
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
        }

        msg = RvTranslation.getString("RvDatabaseManager.nbItemsRead") + ": " + nbItemsOK;
        Rvlog.logger.info("[LOAD PROJECT DB] " + msg);
        if (task != null) {
            task.setLabelText(msg);
        }

        // The gap between the counted items and the items actually built is only logged. The
        // partial list is still returned.
        if (nbItemsOK != nbItems) {
            Rvlog.logger.error("A problem occurred while reading from DB : " + (nbItems - nbItemsOK) + " items couldn't be correctly processed");
        }

        return itemLst;
    }

    /**
     * Gets all locators of the project from the table LOCATOR (only the
     * user-defined locators are stored in database).
     *
     * @return ResultSet (list of records extracted from database locator table)
     */
    public ResultSet getDBLocatorSet() {
        return RvDatabaseLocator.getContentLocatorTable(this, DBName(), null, null, FieldType.STRING, false);
    }

    /**
     * Gets all user-defined locators of the project.
     *
     * @param siteStructure the current workspace site structure.
     * @return List<RvLocator> the list of user-def locators.
     */
    @Override
    public List<RvLocator> getAllUserDefinedLocators(RvSiteStructure siteStructure) {
        final ArrayList<RvLocator> listLocs = new ArrayList<>();
        ResultSet rs = getDBLocatorSet();
        if (rs == null) {
            return listLocs;
        }
        try {
            while (rs.next()) {
                final RvConfigurationManager currentRecord = RvDatabaseLocator.getCurrentRecord(rs);

                // only the locator name is recorded: look the locator up in the site structure
                final String locname = (String) currentRecord.getConfigurationItem("NAME");

                // Only the name is stored, so a locator missing from the site structure is logged
                // and left out of the list.
                final RvLocator loc = siteStructure.getLocator(locname);

                if (loc == null) {
                    Rvlog.logger.error("getAllVirtualLocators " + locname + " not found!");
                } else {
                    listLocs.add(loc);
                }

            }
        } catch (final Exception ex) {
            Rvlog.logger.fatal("getAllVirtualLocators " + ex.getMessage());
        }
        return listLocs;
    }

    /**
     * Returns all table LOCATOR records from the database.
     *
     * @return the list of records from table locator.
     */
    public List<RvConfigurationManager> getUserDefinedLocatorRecords() {

        ResultSet rs = getDBLocatorSet();
        if (rs == null) {
            return null;
        }

        final List<RvConfigurationManager> records = new ArrayList<>();
        try {
            while (rs.next()) {
                final RvConfigurationManager currentRecord = RvDatabaseLocator.getCurrentRecord(rs);
                if (currentRecord != null) {
                    records.add(currentRecord);
                }
            }
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
        }

        try {
            rs.close();
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
        }

        return records;
    }

    /**
     * Deletes from database the given groups that are not transient and belong to
     * the same project as the database manager.
     */
    @Override
    public void deleteGroups_DUM(List<RvDEItemGroup> groups) {
        if (RvUtil.isNullOrEmpty(groups)) {
            return;
        }

        Rvlog.logger.debug(groups.size() + " groups candidates for deletion");

        /// --- table DEGROUP:
        final List<Integer> ids = new ArrayList<>();
        for (final RvDEItemGroup grp : groups) {
            if (RvDE.isTransient(grp)) {
                continue;
            }
            if (!RvProjectManager.belongToTheSameProject(grp, this)) {
                continue;
            }
            ids.add((int) grp.id());
        }

        Rvlog.logger.debug(ids.size() + " groups are non transient => should be deleted");

        if (ids == null || ids.size() == 0) {
            return;
        }
        // The DE passed on is taken from the first group of the whole input, even if that group
        // was filtered out above.
        RvDatabaseDEGroup.deleteGroups(this, DBName(), ids, groups.get(0).getDE());
        commitTransaction(m_connectionManager.get(DBName()));
    }

    /**
     * Deletes from database the given items (and their attached data) that are
     * neither fake nor transient and belong to the same project as the database
     * manager.
     *
     * @param items       list of items to delete
     * @param DEDirectory the directory of the current DE.
     */
    @Override
    public void deleteDEItems_DUM(final List<RvDEItem> items, final String DEDirectory) {
        if (RvUtil.isNullOrEmpty(items)) {
            return;
        }

        // split into sub-lists to limit the size of the SQL query
        final List<List<RvDEItem>> subLists = new ArrayList<>();
        List<RvDEItem> currSubLst = new ArrayList<>();
        subLists.add(currSubLst);
        for (final RvDEItem item : items) {
            // Items filtered out here are never placed in a sub-list. The same checks are repeated
            // below when the ids are collected.
            if (isFakeOrTransiant(item)) {
                continue;
            }
            if (!RvProjectManager.belongToTheSameProject(item, this)) {
                continue;
            }
            // The check runs before the add, so a sub-list reaches 10001 ids before a new one is
            // started. For example, 25000 eligible items give sub-lists of 10001, 10001 and 4998.
            if (currSubLst.size() > 10000) {
                currSubLst = new ArrayList<>();
                subLists.add(currSubLst);
            }
            currSubLst.add(item);
        }

        for (final List<RvDEItem> subLst : subLists) {

            final List<Integer> ids = new ArrayList<>();
            for (final RvDEItem item : subLst) {
                if (isFakeOrTransiant(item)) {
                    continue;
                }
                if (!RvProjectManager.belongToTheSameProject(item, this)) {
                    continue;
                }
                ids.add((int) item.id());
            }

            RvDatabaseDEItem.deleteDEItems(this, DBName(), ids);

            // The whole input list is passed on each pass, not subLst. With several sub-lists, the
            // attached files of every item are looked up once per sub-list.
            deleteAttachedData(items, DEDirectory);
        }
        commitTransaction(m_connectionManager.get(DBName()));
    }

    private void deleteAttachedData(final List<RvDEItem> items, final String DEDirectory) {
        if (RvUtil.isNullOrEmpty(items) || RvUtil.isNullOrEmpty(DEDirectory)) {
            return;
        }

        // 1st step: files
        final File dir = new File(DEDirectory);
        if (!RvUtilFile.isExistingDirectory(dir.toPath())) {
            return;
        }

        // listFiles returns null if the directory cannot be read. The existence check above is the
        // only guard before the loop.
        final File[] allFilesAndDirs = dir.listFiles();

        // store files in dictionary
        final Map<String, File> mapFiles = new HashMap<>();
        for (final File fileEntry : allFilesAndDirs) {
            // Keys are lower-cased and trimmed, so directory entries whose names differ only by
            // case or by surrounding spaces collapse onto one entry. The last one listed wins.
            mapFiles.put(fileEntry.getName().toLowerCase().trim(), fileEntry);
        }

        for (final RvDEItem item : items) {
            if (isFakeOrTransiant(item)) {
                continue;
            }

            // Two entries can be removed for each item: the directory entry named by the item id,
            // and the entry named by its attached file name. Both are matched case-insensitively
            // against the listing.
            String keyStr = String.valueOf(item.id()).toLowerCase();
            File fileOrDirToDelete = mapFiles.get(keyStr);
            if (fileOrDirToDelete != null) {
                RvUtilFile.deleteFileOrDirectory(fileOrDirToDelete);
            }

            String attachedFn = item.attachedFileName();
            if (!RvUtil.isNullOrEmpty(attachedFn)) {
                keyStr = attachedFn.toLowerCase().trim();
                fileOrDirToDelete = mapFiles.get(keyStr);
                if (fileOrDirToDelete != null) {
                    RvUtilFile.deleteFileOrDirectory(fileOrDirToDelete);
                }
            }
        }
    }

    /**
     * Checks whether the item is transient or has no id (id 0).
     */
    private boolean isFakeOrTransiant(@NotNull RvDEItem item) {
        if (!RvDE.isTransient(item) && item.id() != 0) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether a locator exists in database.
     *
     * @param locator the locator to check.
     * @return true, if the locator is registered in database
     */
    @Override
    public boolean locatorExists(final RvLocator locator) {
        if (!RvProjectManager.belongToTheSameProject(locator, this)) {
            return false;
        }
        boolean exists = RvDatabaseLocator.locatorExists(this, DBName(), locator);
        return exists;
    }

    /* BEGIN TABLE LOCATOR HANDLING*/
    @Override
    public void updatePartialLocator(final RvLocator locator, final String fieldToUpdate) {
        if (locator == null) {
            return;
        }
        if (!RvProjectManager.belongToTheSameProject(locator, this)) {
            return;
        }
        final List<String> fieldsToUpdate = new ArrayList<>();
        fieldsToUpdate.add(fieldToUpdate);
        updatePartialLocator(locator, fieldsToUpdate);
    }

    @Override
    public void updatePartialLocator(RvLocator locator, List<String> fieldsToUpdate) {
        if (locator == null || fieldsToUpdate == null) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(locator, this)) {
            return;
        }

        final RvConfigurationManager mgr = new RvConfigurationManager();
        for (String dbFieldName : fieldsToUpdate) {
            mgr.setConfigurationItem(dbFieldName, RvDatabaseLocator.toString(locator, dbFieldName));
        }
        RvDatabaseLocator.updatePartialLocator(this, DBName(), locator, mgr);
        commitTransaction(m_connectionManager.get(DBName()));

    }

    /* END TABLE LOCATOR HANDLING*/

    /**
     * Commit current transaction : make modifications saved in the database.
     *
     * @return boolean true if the method succeeds.
     */
    public boolean commitTransaction() {
        final Connection conn = m_connectionManager.get(DBName());
        try {
            conn.commit();
        } catch (final Exception e) {
            Rvlog.logger.fatal("Exception (commitTransaction) : " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public void updatePartialGroup(final RvDEItemGroup g, final String fieldToUpdate, final boolean bCommit) {
        if (g == null) {
            return;
        }

        if (RvDE.isTransient(g)) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(g, this)) {
            return;
        }

        final List<String> fieldsToUpdate = new ArrayList<>();
        fieldsToUpdate.add(fieldToUpdate);
        updatePartialGroup(g, fieldsToUpdate, bCommit);
    }

    @Override
    public void updatePartialGroup(RvDEItemGroup g, List<String> fieldsToUpdate, boolean bCommit) {
        if (g == null || fieldsToUpdate == null) {
            return;
        }

        if (RvDE.isTransient(g)) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(g, this)) {
            return;
        }

        final RvConfigurationManager mgr = new RvConfigurationManager();
        for (String dbFieldName : fieldsToUpdate) {
            mgr.setConfigurationItem(dbFieldName, RvDatabaseDEGroup.toString(g, dbFieldName));
        }
        RvDatabaseDEGroup.updatePartialDEGroup(this, DBName(), g, mgr);

        if (bCommit) {
            commitTransaction(m_connectionManager.get(DBName()));
        }
    }

    /**
     * Database update of the given field of the event item (ignored for light
     * operations and for fake or transient items).
     */
    public void updatePartialDEItem(final RvDEItemEvent e, final String fieldToUpdate) {
        if (e == null) {
            return;
        }
        if (e.isLightOperation()) {
            return;
        }
        if (e.item() == null || e.item().id() == 0 || RvDE.isTransient(e.item())) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(e.item(), this)) {
            return;
        }
        updatePartialDEItem(e.item(), fieldToUpdate);
    }

    private void updatePartialDEItem(RvDEItem item, String fieldToUpdate) {
        if (item == null) {
            return;
        }
        if (isFakeOrTransiant(item)) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(item, this)) {
            return;
        }

        final List<String> fieldsToUpdate = new ArrayList<>();
        fieldsToUpdate.add(fieldToUpdate);
        updatePartialDEItem(item, fieldsToUpdate);
    }

    @Override
    public void updatePartialDEItem(RvDEItem item, final List<String> fieldsToUpdate) {
        if (item == null || fieldsToUpdate == null) {
            return;
        }

        if (isFakeOrTransiant(item)) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(item, this)) {
            return;
        }

        final RvConfigurationManager mgr = new RvConfigurationManager();
        for (String dbFieldName : fieldsToUpdate) {
            mgr.setConfigurationItem(dbFieldName, RvDatabaseDEItem.toString(item, dbFieldName));
        }
        RvDatabaseDEItem.updatePartialDEItem(this, DBName(), item, mgr);
        commitTransaction(m_connectionManager.get(DBName()));
    }

    @Override
    public void updatePartialDEItems(List<RvDEItem> items, RvConfigurationManager mgr) {
        if (items == null) {
            return;
        }

        List<RvDEItem> itemsInDB = new ArrayList<>();
        for (RvDEItem item : items) {
            if (isFakeOrTransiant(item)) {
                continue;
            }
            if (!RvProjectManager.belongToTheSameProject(item, this)) {
                // This returns, not continues: the first item from another project stops the whole
                // batch. Items before it are not written, and no commit happens.
                return;
            }
            itemsInDB.add(item);
        }
        RvDatabaseDEItem.updatePartialDEItems(this, DBName(), itemsInDB, mgr);
        commitTransaction(m_connectionManager.get(DBName()));
    }

    public void dump(String filename) {
        final String[] dbFieldNamesDEUSER = {"ID", "INT NOT NULL", "NAME", "VARCHAR(100)", "LOGIN", "VARCHAR(50)", "PASSWORD", "VARCHAR(50)"};
        final String[] dbFieldNamesMAXID = {"ID", "INT NOT NULL", "IDDE", "INT NOT NULL", "IDCONSTITUANT", "INT NOT NULL", "IDGROUP", "INT NOT NULL",
                "IDDEITEM", "INT NOT NULL", "IDUSER", "INT NOT NULL"};

        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream os = new FileOutputStream(new File(filename))) {

            // USER
            RvDatabaseTableHelper.dumTable(this, DBName(), "EXPLOITATION", "DEUSER", dbFieldNamesDEUSER, wb);
            // MAXID
            RvDatabaseTableHelper.dumTable(this, DBName(), "EXPLOITATION", "MAXID", dbFieldNamesMAXID, wb);
            RvDatabaseDE.dumTable(this, DBName(), wb);
            RvDatabaseDEGroup.dumTable(this, DBName(), wb);
            RvDatabaseDEItem.dumTable(this, DBName(), wb);
            RvDatabaseLocator.dumTable(this, DBName(), wb);

            wb.write(os);
        } catch (final Throwable e) {
            Rvlog.logger.error("error in dump");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * @param DBDir    database dir (Path)
     * @param DBName   database name (String)
     * @param exportDir export directory (Path)
     * @param exportFilename export file name (String)
     * @return boolean true if the method succeeds.
     */
    public static boolean dumpDatabase(Path DBDir, String DBName, Path exportDir, String exportFilename) {
        RvDatabaseManager databaseManager = new RvDatabaseManager(null, DBName, DBDir.toString());
        // The manager is built with a null project. Any operation that compares projects may
        // therefore refuse to act; the dump does not compare projects.
        if (!databaseManager.isDBConnectionAlive(DBName)) {
            databaseManager.establishDBConnection();
        }
        File f = exportDir.toFile();
        if (!f.exists()) {
            if (!f.mkdirs()) {
                String errorMessage = "Can't create export folder: " + f.getAbsolutePath();
                Rvlog.logger.error(errorMessage);
                return false;
            }
        }

        // ".xlsx" is added to the file name, so exportFilename must be given without an extension.
        Path exportPath = Paths.get(exportDir.toString(), exportFilename + ".xlsx");
        Rvlog.logger.debug("DUMPING USER DB CONTENT TO " + exportPath.toFile().getAbsolutePath());
        databaseManager.dump(exportPath.toFile().getAbsolutePath());
        Rvlog.logger.debug("DUMPING DONE");

        return true;

    }

    /**
     * The main method.
     *
     * @param args the arguments
     */
    public static void main(String[] args) {
        String DBDirStr = "C:\\Users\\jdoe\\AppData\\Local\\MYSURVEY_DATA\\Ferraillage2\\JDOE\\DATABASES";
        String DBName = "MSDB";
        String exportDirStr = "C:\\Users\\jdoe\\AppData\\Local\\MYSURVEY_DATA\\Ferraillage2\\JDOE\\EXPORTS";
        String exportFilename = "exportDB";

        dumpDatabase(new File(DBDirStr).toPath(), DBName, new File(exportDirStr).toPath(), exportFilename);

        Rvlog.logger.debug("DONE");
    }

    @Override
    public void onEventItem(RvDEItemEvent e) {
        if (e.item() == null || RvDE.isTransient(e.item())) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(e.item(), this)) {
            return;
        }

        if (e.isLightOperation()) {
            return;
        }

        // @formatter:off
        switch (e.type()) {
            case ATTACHED_FILE_MODIFIED: updatePartialDEItem(e, "ATTACHEDFILE"); break;
            case COMMENTS_MODIFIED: updatePartialDEItem(e, "COMMENTS"); break;
            case DRAWN_ON_3D_MODIFIED: updatePartialDEItem(e, "DISPLAYEDIN3D"); break;
            case DRAWN_ON_TOP_VIEW_MODIFIED: updatePartialDEItem(e, "DISPLAYEDINTOPVIEW"); break;
            case DRAWN_ON_POV_MODIFIED: updatePartialDEItem(e, "DISPLAYEDINPOVVIEW"); break;
            case IS_PICKING_CONTRIBUTOR_MODIFIED: updatePartialDEItem(e, "PICKINGCONTRIBUTOR"); break;
            case SRC_LOCATOR_NAME_MODIFIED: updatePartialDEItem(e, "SRCLOCATORNAME"); break;
            case SITE_STRUCTURE_NODE_PATH_MODIFIED: updatePartialDEItem(e, "SITENODEPATH"); break;
            case CREATOR_ID_MODIFIED: updatePartialDEItem(e, "CREATORID"); break;
            case NAME_MODIFIED: updatePartialDEItem(e, "NAME"); break;
            case ITEM_GROUP_MODIFIED: updatePartialDEItem(e, "GROUPID"); break;
            case HYPERLINK_MODIFIED: updatePartialDEItem(e, "HYPERLINK"); break;
            case STRUCTURE_MODIFIED: case VERTEX_INSERTED: case VERTEX_REMOVED: case MATRIX_MODIFIED:
                // Light structure changes are not written. Otherwise the whole item row is
                // rewritten and committed.
                if(e.item().isStructureModifLight()) break;
                RvDatabaseDEItem.updateDEItem(this, DBName(), e.item());
                commitTransaction(m_connectionManager.get(DBName()));
                break;
            case PICKING_CONTRIBUTOR_MODIFIED: updatePartialDEItem(e, "PICKINGCONTRIBUTOR"); break;
            case APPEARANCE_MODIFIED: case TRANSPARENCY_MODIFIED: case DISPLAY_OVERLAY_NAME_MODIFIED:  case DISPLAY_OVERLAY_COMMENTS_MODIFIED: case SPECIFIC_DATA_MODIFIED: updatePartialDEItem(e, "SPECIFICDATA"); break;
            case DATE_LAST_MODIFIED:
                if(e.item().isStructureModifLight()) break;
                RvDatabaseDEItem.updateDEItem(this, DBName(), e.item());
                commitTransaction(m_connectionManager.get(DBName()));
                break;
            case CONSTITUANT_MODIFIED:updatePartialDEItem(e,"CONSTITUANTID");break;
            case CREATE_MODE_TERMINATED :
                // userData is cast straight to Boolean and unboxed, so a CREATE_MODE_TERMINATED
                // event must carry a non-null Boolean; a null userData throws a
                // NullPointerException here.
                final Boolean bAbortCreation = (Boolean) e.userData();
                if (!bAbortCreation) {
                    // item not yet in database => add item now

                    // check if item not already exists: may be now inside database
                    ResultSet rs = null;
                    Statement s = getStatement(DBName(), StatementKey.SIMPLE);
                    final String str = "SELECT ID FROM EXPLOITATION.DEITEM WHERE ID=" + e.item().id();
                    try {
                        rs = s.executeQuery(str);
                    } catch (final Exception e2) {
                        Rvlog.logger.fatal("Exception (createModeTerminated) : " + e2.getMessage());
                    }
                    // Starts as true so that a failure while reading the row count as "already
                    // exists" and skips the insert. Only a failed query (rs null) or an empty
                    // result lets the item be inserted.
                    boolean bItemAlreadyExists = true;
                    if (rs == null) {
                        bItemAlreadyExists = false;
                    } else {
                        try {
                            if (!rs.next()) {
                                bItemAlreadyExists = false;
                            }
                        } catch (final Exception e2) {
                            Rvlog.logger.debug(Rvlog.toString(e2));
                        }
                    }
                    if (bItemAlreadyExists) {
                        break;
                    }

                    Rvlog.logger.debug("createModeTerminated : inserting item with id = " + e.item().id());
                    RvDatabaseDEItem.insertDEItem(this, DBName(), e.item());

                    // The MAXID counter is bumped by one after the insert, not set to the item's
                    // id. If the item's id was above the stored value, the counter still lags
                    // behind it.
                    final int currMaxId_deitem = getMaxId(DBName(), "IDDEITEM", 0);
                    final int newMaxId_deitem = currMaxId_deitem + 1;
                    setMaxId(DBName(), "IDDEITEM", 0, newMaxId_deitem);
                    // then immediate commit
                    commitTransaction(m_connectionManager.get(DBName()));
                }
                break;
            case METADATA_SET_MODIFIED :
                updatePartialDEItem(e, "METADATA");
                break;
            case ITEM_DELETED:
                RvGroupStructureNode gsNode = e.item().getGroup()!=null?e.item().getGroup().getGroupStructureNode():null;
                // An item with no group or no structure node is not deleted from the database, and
                // the method returns here.
                if(gsNode==null)
                    return;
                RvDE concernedDE=gsNode.relatedDE();
                final String DEDirectory = concernedDE!=null?concernedDE.DEDirectory():null;
                ArrayList<RvDEItem> items = new ArrayList<RvDEItem>();
                items.add(e.item());
                deleteDEItems_DUM(items,DEDirectory);
                items.clear();items=null;
                break;default:break;
        }
        // @formatter:on
    }

    @Override
    public void activeGroupModified(RvDEEvent e) {
        if (e.de() == null) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(e.de(), this)) {
            return;
        }
        RvDatabaseDE.updateDE(this, DBName(), e.de());
        commitTransaction(m_connectionManager.get(DBName()));
    }

    @Override
    public void onEventGroup(RvGroupStructureEvent e) {
        if (e == null) {
            return;
        }
        if (e.isLightOperation()) {
            return;
        }
        try {
            switch (e.type()) {
                case GROUPS_MODIFIED:
                case GROUP_COLOR_MODIFIED:
                    List<RvDEItemGroup> concernedGroups = e.getConcernedGroups();
                    if (RvUtil.isNullOrEmpty(concernedGroups)) {
                        return;
                    }
                    boolean bSomethingWasDone = false;
                    for (RvDEItemGroup group : concernedGroups) {
                        if (RvDE.isTransient(group)) {
                            continue;
                        }

                        if (!RvProjectManager.belongToTheSameProject(group, this)) {
                            continue;
                        }
                        RvDatabaseDEGroup.updateDEItemGroup(this, DBName(), group);
                        bSomethingWasDone = true;
                    }
                    if (bSomethingWasDone) {
                        commitTransaction(m_connectionManager.get(DBName()));
                    }
                    break;
                case GROUP_MODIFIED_LIGHT:
                    final RvGroupStructureNode gsnode = e.getGroupStructureNode();
                    RvDEItemGroup group = gsnode != null ? gsnode.getItemGroup() : null;
                    updateGroup(group);
                    break;
                case GROUP_REMOVED:
                    final RvGroupStructureNode gsnode2 = e.getGroupStructureNode();
                    group = gsnode2 != null ? gsnode2.getItemGroup() : null;
                    if (gsnode2 == null || group == null || RvDE.isTransient(group)) {
                        return;
                    }

                    if (!RvProjectManager.belongToTheSameProject(group, this)) {
                        return;
                    }

                    RvDatabaseDEGroup.deleteGroup(this, DBName(), (int) group.id(), group.getDE());
                    commitTransaction(m_connectionManager.get(DBName()));
                    break;
                case MATRIX_MODIFIED:
                    final RvGroupStructureNode gsnode3 = e.getGroupStructureNode();
                    if (gsnode3 == null) {
                        return;
                    }

                    Rvlog.logger.debug("Apply MATRIX_MODIFIED to all items recursively...");
                    StopWatch sw = new StopWatch();
                    // update items one by one (each item has his own matrix)
                    boolean r = gsnode3.getItemGroup().itemStreamRecursive().map(item -> {
                        Map<RvDatabaseDEItem.DEItemFields, Object> fieldsMap = RvDatabaseDEItem.getFieldsFromItem(item, EnumSet.allOf(RvDatabaseDEItem.DEItemFields.class));
                        return RvDatabaseTableHelper.updateRecordItem(this, DBName(), "DEITEM", RvDatabaseDEItem.DEItemFields.ID, fieldsMap);
                    }).reduce(false, (a, b) -> a || b);
                    sw.reset("MATRIX_MODIFIED was slow", 500);
                    Rvlog.logger.debug("MATRIX_MODIFIED DONE.");
                    if (r) {
                        commitTransaction(m_connectionManager.get(DBName()));
                    }

                    // mark group bounding box as dirty
                    group = gsnode3.getItemGroup();
                    group.dispatchBB();
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            Rvlog.logger.error("error in onEventGroup");
            Rvlog.logger.error(Rvlog.toString(e1));
        }
    }

    /**
     * The database update for the given group : call this method only if the group
     * belongs to the same project as the database manager.
     *
     * @param group the group to update
     */
    public void updateGroup(final RvDEItemGroup group) {
        if (group == null || RvDE.isTransient(group)) {
            return;
        }

        if (!RvProjectManager.belongToTheSameProject(group, this)) {
            return;
        }
        RvDatabaseDEGroup.updateDEItemGroup(this, DBName(), group);
        commitTransaction(m_connectionManager.get(DBName()));
    }

}
