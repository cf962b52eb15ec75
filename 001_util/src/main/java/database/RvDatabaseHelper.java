/*
 * Manages embedded Derby connections and per-thread JDBC statements, both looked up by a database
 * key, with statements also keyed by a statement key. A connection must already be stored in
 * m_connectionManager under a key before createSimpleStatement or createPreparedStatement can
 * register a statement for it. Each registered statement is created lazily, once per calling
 * thread, when getStatement is first called on that thread. Commits either happen at once or are
 * handed to the application state, depending on SETTING_AUTOSAVE. shutdownDatabase closes
 * statements first and then connections.
 */
package database;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class RvDatabaseHelper
{
	/**
	 * Statement key built from a runtime string, for statements whose keys are not in the enum; as
	 * a record, two instances with equal strings are equal and so select the same map entry.
	 */
	public record StatementKeyRuntime( String key) implements IStatementKey {
		public StatementKeyRuntime( @NotNull String  key){
			this.key = Objects.requireNonNull(key, "Cannot be null");
		}
	}

	/** Keys of the statements kept per database. */
	enum StatementKey implements IStatementKey
	{
		SIMPLE,

		GET_TABLE,
		INSERT_USER,
		CREATE_MAXID_ROW,
		UPDATE_MAXID_DE,
		UPDATE_MAXID_DECONSTITUANT,
		UPDATE_MAXID_DEGROUP,
		UPDATE_MAXID_DEITEM,
		UPDATE_MAXID_USER,
		UPDATE_DE,
	}

	public static final int requestMaxItemAllowed = 10000;


	public static boolean isSaveInDatabaseEnabled() {
		return s_settingSaveInDatabase;
	}

	public static void setSettingSaveInDatabase(boolean value) {
		s_settingSaveInDatabase = value;
	}

	private static boolean s_settingSaveInDatabase = true;

	/**
	 * Common type of the enum and record keys, so that both can index the per-database statement
	 * map.
	 */
	interface IStatementKey
	{
		@Override
		String toString();
	}

	/**
	 * When true, commitTransaction commits at once; when false and not forced, the connection is
	 * handed to the application state to be saved later.
	 */
	public static boolean SETTING_AUTOSAVE = true;

	protected String m_DBName;

	protected String m_DBDirectory;

	public String DBName()	{			return m_DBName;		}

	public String DBDirectory()	{			return m_DBDirectory;		}

    /** Handle the Derby selection */
    public static final String framework = "embedded";

    /**
     * Prefix joined directly to the database name, e.g. "jdbc:derby:" + "mydb" gives
     * "jdbc:derby:mydb".
     */
    public static final String protocol = "jdbc:derby:";

    /** Handle the Database name */
    protected RvConfigurationManager m_dbNameManager = new RvConfigurationManager();

    /** Handle the Statement that can be used by this kind of connection */
    protected Map<String, Map<IStatementKey, ThreadLocalList<Statement>>> m_statementManager = new HashMap<>();

    /** Handle the Connection */
    @NotNull
    protected Map<String, Connection> m_connectionManager = new HashMap<>();;

    /** Handle the Properties */
    protected RvConfigurationManager m_connectionPropertyManager = new RvConfigurationManager();

    protected RvProject m_project;


	/**
	 * One value per thread, created on demand by the supplier; every created value
	 * is also kept in a list so that they can all be released later.
	 */
	public static class ThreadLocalList<T> {


		/**
		 * Appended from whichever thread first calls get(), so it is synchronized.
		 */
		protected final @NotNull List<T> m_list = Collections.synchronizedList(new ArrayList<>());

		/**
		 * The initializer both creates and records the value, so each thread's first get() adds
		 * exactly one entry to m_list.
		 */
		protected final @NotNull ThreadLocal<T> m_values;

		/**
		 * The supplier must not be null, but a null result from it is still cached for that thread
		 * and added to the list.
		 */
		ThreadLocalList(Supplier<? extends T> supplier) {
            Supplier<? extends T> toWrap = Objects.requireNonNull(supplier);
            m_values = ThreadLocal.withInitial(() -> {
                T value = toWrap.get();
                m_list.add(value);
                return value;
            });
	    }
		

		/**
		 * The first call on a thread runs the supplier; later calls on that thread return the same
		 * cached value, including a cached null.
		 */
		public T get() {
			return m_values.get();
		}

		/**
		 * Returns the live list rather than a copy; the closing code uses it to reach the
		 * statements created by every thread.
		 */
		public @NotNull List<T> getList() {
			return m_list;
		}

	}




	public RvProject getRelatedProject()
	{
		return m_project;
	}

	public RvDatabaseHelper(RvProject project, String DBName, String DBDirectory)
	{
		m_DBName = DBName;
		m_DBDirectory = DBDirectory;
		m_project = project;
	}



	/**
	 * Counts rows through the SIMPLE statement of DBName(). The result is true for a count of 0 or
	 * no row. Any exception is logged and gives false, including the one raised when no SIMPLE
	 * statement is registered.
	 */
	public boolean tableIsEmpty( String dbKey, String tableName)
	{
		boolean isEmpty = false;
		try {
			Statement s =   getStatement( DBName() , StatementKey.SIMPLE);
			s.execute("SELECT COUNT(*) FROM " + tableName);
			ResultSet rs = s.getResultSet();
			if (rs.next()) {
				int count = rs.getInt(1);
				if (count == 0) {
					isEmpty = true;
				} else {
					isEmpty = false;
				}
			} else {
				isEmpty = true;
			}
	    }
	    catch (Exception e) {
			Rvlog.logger.fatal( "Exception (tableIsEmpty) : " + e.getMessage() );
	    }
		return isEmpty;
	}

	/**
	 * Prepares SELECT * without executing it and reads the column names from its metadata, which
	 * is 1-based. A failure, such as no connection stored under DBName(), is logged, and the names
	 * collected so far are returned, possibly none.
	 */
	public List<String> getColumnNames( String tableName ){
		Connection conn =getConnection(DBName());
		List<String> vNames = new ArrayList<String>();
		getStatement( DBName(), StatementKey.SIMPLE);
		
		String query = "SELECT * FROM " + tableName;
        try
        {
            PreparedStatement pstmt = conn.prepareStatement( query );
            ResultSetMetaData rsmd = pstmt.getMetaData();
            int numColumns = rsmd.getColumnCount();
            for (int i = 1; i <= numColumns; i++)
            {
                String columnName = rsmd.getColumnName(i);
                vNames.add( columnName );
            } 
        }
        catch( Exception e )
        {
            Rvlog.logger.fatal("Exception (getColumnNames) : " + e.getMessage());
            Rvlog.logger.fatal("the query was : " + query);
        }
		return vNames;
	}

	@Nullable
	public boolean createSimpleStatement(String dbKey, StatementKey eStatementKey)
	{
        // Delegates with duplicate warnings turned on.
        return createSimpleStatementSupplier(dbKey, eStatementKey, true);
	}


	@Nullable
    public boolean createSimpleStatementSupplier( String dbKey, StatementKey eStatementKey, boolean bWarnDuplicate){
		Connection conn =getConnection(dbKey);
		if (conn == null){
			return false;
		}
		try {
			if (conn.isClosed()) {
				return false;
			}
			// The inner map for dbKey is created on its first registration.
			Map<IStatementKey,ThreadLocalList<Statement>> m = m_statementManager.computeIfAbsent(dbKey, (String dbK) -> new HashMap<>());
			ThreadLocalList<Statement> tl = new ThreadLocalList<>(() -> {
				try {
					Statement statement = conn.createStatement();
					return statement;
				} catch (Exception e1) {
					Rvlog.logger.fatal("Exception (createSimpleStatement) : {}", e1.getMessage());
				}
				return null;
			});

			// The new entry is put in before the old statements are closed. If a close throws, the
			// method logs and returns false even though the new entry is already in place.
			ThreadLocalList<Statement> previous = m.put(eStatementKey, tl);
			if (previous != null) {
				for (Statement statement : previous.getList()) {
					statement.close();
				}
				if (bWarnDuplicate) {
					Rvlog.logger.warn("createSimpleStatementSupplier has overwritten dbKey={} statementKey={}", dbKey, eStatementKey);
				}
			}
			return true;
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (createSimpleStatementSupplier) : {}",e.getMessage());
		}
		return false;
	}


	@Nullable
	public Connection getConnection(String dbKey){
		Connection conn = m_connectionManager.get( dbKey );
		return conn;
	}

	@Nullable
	public Statement getStatement( String dbKey, IStatementKey   eStatementKey){
		Map<IStatementKey,ThreadLocalList<Statement>> m = m_statementManager.get(dbKey);
		if (m == null){
			return null;
		}

		ThreadLocalList<Statement> local = m.get(eStatementKey);
		if (local == null){
			return null;
		}
		return local.get();
	}

	/**
	 * Works like createSimpleStatementSupplier, but the connection's closed state is not checked,
	 * an overwrite always warns, and the result is true even when closing the previous statements
	 * fails.
	 */
	public boolean createPreparedStatement(String dbKey, IStatementKey eStatementKey, String genericStatement)
	{
		Connection conn =getConnection(dbKey);
		if (conn == null){
			return false;
		}

		Map<IStatementKey, ThreadLocalList<Statement>> m = m_statementManager.computeIfAbsent(dbKey, (String s) -> new HashMap<>());
		// Each thread prepares its own PreparedStatement from the same SQL, so parameters set on
		// one thread do not affect another.
		Supplier<Statement> lambda = ()-> {
	        try 					{
				return conn.prepareStatement(genericStatement);
	 	    }
			catch (Exception e1) {
				Rvlog.logger.fatal("Exception (createPreparedStatement) : {}" , e1.getMessage());
			}
			return null;
		};
		ThreadLocalList<Statement> local = new ThreadLocalList<>(lambda);
		ThreadLocalList<Statement> previous = m.put(eStatementKey, local);

		if (previous != null){
			Rvlog.logger.warn("createSimpleStatement has overwritten dbKey={} statementKey={} genericStatement={}", dbKey, eStatementKey );
			try {
				for (Statement it : previous.getList()){
					it.close();
				}
			} catch(SQLException e){
				Rvlog.logger.error("closing the previous statements failed : {}", e.getMessage());
				e.printStackTrace();
			}
		}
		return true;
	}


	/**
	 * Calls commitTransaction without force, so whether each connection commits follows
	 * SETTING_AUTOSAVE; the results are ignored.
	 */
	public void commitAllTransactions()
	{
		for (Connection conn : m_connectionManager.values()) {
			commitTransaction(conn);
		}

	}

	public static boolean commitTransaction(Connection conn)
	{
		return commitTransaction(conn, false);
	}

	/**
	 * A null connection, a closed one, or a failed closed-check gives false. With force or
	 * SETTING_AUTOSAVE set, it commits at once. Otherwise nothing is committed: the connection is
	 * pushed to the current application state and true is returned, or false if there is no state.
	 * Example: force false, SETTING_AUTOSAVE false, state present gives no commit and true.
	 */
	public static boolean commitTransaction(Connection conn, boolean force)
	{
		if (conn == null) {
			return false;
		}
		boolean bConnectionIsClosed = false;
		try {
			bConnectionIsClosed = conn.isClosed();
		} catch (Exception e) {
			Rvlog.logger.error("Exception (commitTransaction) : " + Rvlog.toString(e));
			return false;
		}
		if (bConnectionIsClosed) {
			Rvlog.logger.error("Exception (commitTransaction) : connection is closed !");
			return false;
		}
		if (force || SETTING_AUTOSAVE) {
			try {
				conn.commit();
				return true;
			} catch (Exception e) {
				Rvlog.logger.error("Exception (commitTransaction) : {}", Rvlog.toString(e));
				return false;
			}
		}
		RvAppState appState = RvAppState.getCurrent();
		if (appState != null)
		{
			appState.pushNeedSave( conn );
			return true;
		}
		return false;
	}

	public boolean shutdownDatabase( String dbKey )
	{
		boolean bShutdownOk = true;
		// framework is the constant "embedded", so this branch always runs.
		if( framework.equals( "embedded" ) )
		{
			try {
				// check if we have to shutdown all databases or only one of them
				boolean bAllDBsAreConcerned = true;
				if( dbKey != null )
				{
					// The scope is decided by the name configured for the key, not by whether a
					// connection is stored for it.
					String dbName = (String)m_dbNameManager.getConfigurationItem( dbKey );
					if( !RvUtil.isNullOrEmpty( dbName ) )
					{
						bAllDBsAreConcerned = false;
					}
				}
				// close the multiple Statement
				if( bAllDBsAreConcerned )
				{
					for ( Map<IStatementKey, ThreadLocalList<Statement>> m : m_statementManager.values() )
					{
						for ( ThreadLocalList<Statement> local : m.values() )
						{
							// Here a failed close is logged and the loop moves on. In the
							// single-key branch, a failure jumps to the outer catch and leaves
							// that key's connection open.
							try {
								if( local != null )
								{
									for( Statement s : local.getList() )
									{
										if( s != null )
										{
											s.close();
										}
									}
								}
							} catch (SQLException e) {
								Rvlog.logger.debug( Rvlog.toString(e) );
							}
						}
					}
				}
				else
				{
					// This entry is null when no statement was ever created for dbKey, and then
					// there is no statement to close.
					Map<IStatementKey, ThreadLocalList<Statement>> m = m_statementManager.get( dbKey );
					if( m != null )
					for( ThreadLocalList<Statement> local : m.values() )
					{
						for( Statement s : local.getList() )
						{
							if( s != null )
							{
								s.close();
							}
						}
					}
				}

				// close the connections

				if( bAllDBsAreConcerned ){
					for (Connection conn : m_connectionManager.values()){
						closeConnection(conn);
					}
					// The map is cleared after the loop, because removing entries while iterating
					// a HashMap's values would throw ConcurrentModificationException.
					m_connectionManager.clear();
				} else {
					Connection conn = getConnection( dbKey );
					if( conn != null ){
						closeConnection( conn );
						m_connectionManager.remove( dbKey );
					}
				}
			}
			catch (SQLException se)
			{
				String dbInfo = m_DBDirectory != null ? m_DBDirectory : "";
				dbInfo += "->" + (m_DBName != null ? m_DBName : "");
				// Derby reports a successful system shutdown as an SQLException with state XJ015
				// and code 50000, so that case is logged as normal.
				if (se.getErrorCode() == 50000 && "XJ015".equals( se.getSQLState() ))
				{
					Rvlog.logger.debug( "DATABASE : " + dbInfo );
					Rvlog.logger.debug( "Derby shut down normally" );
				}
				else
				{
					Rvlog.logger.fatal( "DATABASE : " + dbInfo );
					Rvlog.logger.fatal( "SQLException (shutdownDatabase) : " + Rvlog.toString(se) );
					bShutdownOk = false;
				}
			} catch (Exception e){
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}

		return bShutdownOk;
	}


	/**
	 * Close errors are logged, not thrown; the result comes from checking isClosed afterwards, and
	 * false is also returned if that check fails.
	 */
	public static boolean closeConnection(@NotNull Connection con)
	{
		try {
			con.close();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (closeConnection) : {}", e.getMessage());
		}

		try {
			if ( !con.isClosed() ) {
				return false;
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
		return true;
	}

	// the client classes can ask for autoCommit
	public Connection openConnection(String dbKey, boolean bAutoCommit)
	{
		String dbName = (String)m_dbNameManager.getConfigurationItem( dbKey );
		Properties props = (Properties)m_connectionPropertyManager.getConfigurationItem( dbKey );
		return openConnection(protocol, dbName, props, bAutoCommit);
	}


	/**
	 * Probes for the database first and adds ";create=true" when it is absent, e.g.
	 * "jdbc:derby:mydb;create=true". The result is null if connecting fails. If only setAutoCommit
	 * fails, the opened connection is still returned.
	 */
	public static Connection openConnection( String protocol, String dbName, Properties props, boolean bAutoCommit)
	{
		boolean bExists = databaseExists(protocol, dbName, props);
		String connexionStr =  protocol + dbName;
		if (!bExists) {
			connexionStr += ";create=true";
		}
		Connection conn = null;
		try {
			conn = getConnection( connexionStr, props );
			conn.setAutoCommit( bAutoCommit );
		}
		catch (SQLException e1) {
			SQLException e = e1;
			// Logs the message of every exception in the chained list.
			for (; e != null; e = e.getNextException()) {
				Rvlog.logger.fatal("SQLException (openConnection) : " + e.getMessage());
			}
			printSQLException_OLD(e);
			return conn;
		}
		catch (Exception e2) {
			Rvlog.logger.error(Rvlog.toString(e2));
		}
		return conn;
	}


	private static Connection getConnection( String connexionStr, Properties props) throws SQLException {
		Connection connection= DriverManager.getConnection( connexionStr,  props);
		return connection;
	}

	/**
	 * Connects with ";ifexists=true", which Derby refuses when the database does not exist. Any
	 * exception counts as absent, so other failures, such as bad credentials, also give false. A
	 * probe connection that did open is closed.
	 */
	private static boolean databaseExists( String protocol, String dbName, Properties props) {
		boolean bExists = true;
		Connection conn = null;
		try {
			conn = getConnection(protocol + dbName + ";ifexists=true", props);
		} catch (Exception e) {
			bExists = false;
		}
		try {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		} catch (Exception sqle) {
			Rvlog.logger.fatal("Exception (databaseExists) : " + sqle.getMessage());
		}
		return bExists;
	}


	// this method execute : <request> WHERE ID = [id]
	public static int executeSimpleIdBasedRequest( RvDatabaseHelper databaseHelper, String dbKey, @NotNull String actionStr, List<Integer> ids )
	{
		if( RvUtil.isNullOrEmpty( ids ) ) {
			return 0;
		}
		List<String> strIds = new ArrayList<>();
		for( var it = ids.iterator(); it.hasNext(); ) {
			Integer integer = it.next();
			// Unboxing a null element throws NullPointerException, which is not caught here.
			int id = integer.intValue();
			strIds.add( String.valueOf( id ) );
		}
		return executeSimpleStringIdBasedRequest( databaseHelper, dbKey, actionStr, strIds );
	}

	/**
	 * One id gives "= id"; more give an IN list. Example: "DELETE FROM T" with ["3","7"] gives
	 * "DELETE FROM T WHERE ID IN (3,7)". The query runs on the calling thread's SIMPLE statement
	 * and returns the affected row count, or 0 on any failure, including an unregistered
	 * statement.
	 */
	public static int executeSimpleStringIdBasedRequest( RvDatabaseHelper databaseHelper, String dbKey, @NotNull String actionStr, List<String> strIds )
	{
		if (RvUtil.isNullOrEmpty(strIds)) {
			return 0;
		}
		int nbRecordsDeleted = 0;
		String requestAsStr = null;
		if( strIds.size() == 1 ) {
			requestAsStr = actionStr + " WHERE ID = " + strIds.get( 0 );
		}
		else {
			requestAsStr = actionStr + " WHERE ID IN (" + String.join( ",", strIds ) + ")";
		}
		try
		{
			Statement s = databaseHelper.getStatement( dbKey, StatementKey.SIMPLE );
			nbRecordsDeleted = s.executeUpdate( requestAsStr );
		}
	    catch ( Exception e )
	    {
	        Rvlog.logger.fatal( "Exception : " + e.getMessage() + "\nQuery : " + requestAsStr );
	    }
		return nbRecordsDeleted;
	}

	/**
	 * Logs the state, code and message of each exception in the chain, and stops at the first
	 * null.
	 */
	public static void printSQLException_OLD(SQLException e)
	{
		while( e != null )
		{
			Rvlog.logger.error( "\n----- SQLException -----" );
			Rvlog.logger.error(  "  SQL State:  " + e.getSQLState()  );
			Rvlog.logger.error(  "  Error Code: " + e.getErrorCode() );
			Rvlog.logger.error(  "  Message:    " + e.getMessage()   );
			e = e.getNextException();
		}
	}


	public enum FieldType
	{
		STRING,
		INT,
		DATE,
		TIMESTAMP
	}

}
