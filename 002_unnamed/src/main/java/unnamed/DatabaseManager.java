package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

public class DatabaseManager
{
    public static final int defaultLimit = 10000;


    private static boolean ready;
    public static boolean alwaysCommit;

    public static boolean isReady()
    {
        return ready;
    }

    public static void setReady(boolean paramReady)
    {
        ready = paramReady;

    }

    public String getUrl()
    {
        return url;
    }

    public String getUsername()
    {
        return username;
    }

    protected String url;

    protected String username;

    protected PropertyMap passwords = new PropertyMap();

    //Map of db urls to a map of Describables to statements
    protected Map<String, Map<Describable, ThreadLocalRegistry<Statement>>> statementCache = new HashMap<>();

    //Cached connections
    @NotNull
    protected Map<String, Connection> connections = new HashMap<>();

    //Properties for db connection
    protected PropertyMap properties = new PropertyMap();

    //Instance settings
    protected Project2 settings;

    public Project2 getSettings()
    {
        return settings;
    }


    public DatabaseManager(Project2 settings, String baseUrl, String user)
    {
        url = baseUrl;
        username = user;
        this.settings = settings;
    }


    /**
     * Returns true if the query on the table yields no row or a first column of zero.
     */
    public boolean isTableEmpty(String schema, String table)
    {
        boolean empty = false;
        try
        {
            Statement s = getStatement(getUrl(), (Describable) ResultMode.SIMPLE);
            s.execute(messages[22] + table);
            ResultSet rs = s.getResultSet();
            if (rs.next())
            {
                if (rs.getInt(1) == 0)
                {
                    empty = true;
                }
            }
            else
            {
                empty = true;
            }
        }
        catch (Exception e)
        {
            Log.Logger2.fatal(messages[20] + e.getMessage());
        }
        return empty;
    }


    public List<String> getColumnNames(String tableName)
    {
        Connection conn = getConnection(getUrl());

        List<String> list = new ArrayList<>();

        getStatement(getUrl(), (Describable) ResultMode.SIMPLE);

        String prepareQuery = messages[28] + tableName;
        try
        {
            ResultSetMetaData meta = conn.prepareStatement(prepareQuery).getMetaData();
            for (int i = 1, count = meta.getColumnCount(); i <= count; i++)
            {
                list.add(meta.getColumnName(i));
            }
        }
        catch (Exception exc)
        {
            Log.Logger2.fatal(messages[31] + exc.getMessage());
            Log.Logger2.fatal(messages[19] + prepareQuery);
        }

        return list;
    }


    @Nullable
    public boolean createStatement(String connection, ResultMode mode)
    {
        return createStatementChecked(connection, mode, true);
    }

    @Nullable
    public boolean createStatementChecked(String connection, ResultMode mode, boolean reportError)
    {
        Connection conn = getConnection(connection);
        if (conn == null)
        {
            return false;
        }
        try
        {
            if (conn.isClosed())
            {
                return false;
            }
            ThreadLocalRegistry<Statement> replaced = (statementCache.computeIfAbsent(connection, k -> new HashMap<>())).put(mode, new ThreadLocalRegistry<>(() ->
            {

                try
                {
                    return conn.createStatement();
                }
                catch (Exception e)
                {
                    Log.Logger2.fatal(messages[8], e.getMessage());
                    return null;
                }


            }));
            if (replaced != null)
            {

                for (Statement statement : replaced.getItems())
                {
                    statement.close();
                }
                if (reportError)
                {
                    Log.Logger2.warn(messages[35], connection, mode);
                }
            }


        }
        catch (Exception e)
        {
            Log.Logger2.fatal(messages[4], e.getMessage());
            return false;
        }

        return true;
    }


    @Nullable
    public Connection getConnection(String connection)
    {
        return connections.get(connection);
    }

    @Nullable
    public Statement getStatement(String connectionUrl, Describable mode)
    {
        Map<Describable, ThreadLocalRegistry<Statement>> modeMap = statementCache.get(connectionUrl);
        if (modeMap == null)
        {
            return null;
        }

        ThreadLocalRegistry<Statement> registry = modeMap.get(mode);
        if (registry == null)
        {
            return null;
        }

        return registry.get();
    }


    public boolean prepareStatement(String connectionUrl, Describable mode, String query)
    {
        Connection conn = getConnection(connectionUrl);
        if (conn == null)
        {
            return false;
        }
        Map<Describable, ThreadLocalRegistry<Statement>> modes = statementCache.computeIfAbsent(connectionUrl, k -> new HashMap<>());

        Supplier<Statement> creator = () ->
        {
            try
            {
                return conn.prepareStatement(query);
            }
            catch (Exception e)
            {
                Log.Logger2.fatal(messages[2], e.getMessage());
                return null;
            }
        };
        ThreadLocalRegistry<Statement> replaced = modes.put(mode, new ThreadLocalRegistry<>(creator));
        if (replaced != null)
        {
            Log.Logger2.warn(messages[14], connectionUrl, mode);
            try
            {
                for (Statement statement : replaced.getItems())
                {
                    statement.close();
                }
            }
            catch (SQLException e)
            {
                Log.Logger2.error(messages[15], e.getMessage());
                e.printStackTrace();
            }
        }
        return true;
    }


    public void closeAllConnections()
    {
        for (Connection connection : connections.values())
        {
            releaseConnection(connection);
        }

    }


    /**
     * Commits the connection if alwaysCommit is set, otherwise hands it to the current ApplicationState.
     */
    public static boolean releaseConnection(Connection connection)
    {
        return commitConnection(connection, false);
    }


    /**
     * Commits the connection if commit or alwaysCommit is set, otherwise hands it to the current ApplicationState.
     */
    public static boolean commitConnection(Connection connection, boolean commit)
    {
        if (connection == null)
        {
            return false;
        }

        boolean closed = false;
        try
        {
            closed = connection.isClosed();
        }
        catch (Exception e)
        {
            Log.Logger2.error(messages[10] + Log.stackTrace(e));
            return false;
        }


        if (closed)
        {
            Log.Logger2.error(messages[17]);
            return false;
        }

        if (commit || DatabaseManager.alwaysCommit)
        {
            try
            {
                connection.commit();
            }
            catch (Exception e)
            {
                Log.Logger2.error(messages[3], Log.stackTrace(e));
                return false;
            }
            return true;
        }
        else
        {
            ApplicationState current = ApplicationState.current();
            if (current != null)
            {
                current.handleConnection(connection);
                return true;
            }
            return false;
        }
    }


    public boolean disconnect(String connectionUrl)
    {
        boolean valid = true;
        if (messages[24].equals(messages[26]))
        {
            try
            {

                if (connectionUrl == null || CollectionUtil.isEmpty((String) passwords.get(connectionUrl)))
                {


                    for (Map<Describable, ThreadLocalRegistry<Statement>> modesToStatements : statementCache.values())
                    {
                        for (ThreadLocalRegistry<Statement> threadLocal : modesToStatements.values())
                        {
                            try
                            {
                                if (threadLocal != null)
                                {
                                    for (Statement statement : threadLocal.getItems())
                                    {
                                        if (statement != null)
                                        {
                                            statement.close();
                                        }
                                    }
                                }
                            }
                            catch (SQLException e)
                            {
                                Log.Logger2.debug(Log.stackTrace(e));
                            }
                        }
                    }
                    for (Connection connection : connections.values())
                    {
                        closeConnection(connection);
                    }
                    connections.clear();
                }
                else
                {
                    for (ThreadLocalRegistry<Statement> threadLocal : statementCache.getOrDefault(connectionUrl, Map.of()).values())
                    {
                        for (Statement statement : threadLocal.getItems())
                        {
                            if (statement != null)
                            {
                                statement.close();
                            }
                        }
                    }

                    Connection connection = getConnection(connectionUrl);
                    if (connection != null)
                    {
                        closeConnection(connection);
                        connections.remove(connectionUrl);
                    }

                }
            }
            catch (SQLException exc)
            {

                String user = username != null ? username : "";
                String url = this.url != null ? this.url : "";
                String connectionName = user + messages[1] + url;
                if (exc.getErrorCode() == 50000 && messages[5].equals(exc.getSQLState()))
                {
                    Log.Logger2.debug(messages[7] + connectionName);
                    Log.Logger2.debug(messages[18]);
                }
                else
                {
                    Log.Logger2.fatal(messages[30] + connectionName);
                    Log.Logger2.fatal(messages[12] + Log.stackTrace(exc));
                    valid = false;
                }
            }
            catch (Exception e)
            {
                Log.Logger2.error(Log.stackTrace(e));
            }
        }
        return valid;
    }


    public static boolean closeConnection(@NotNull Connection connection)
    {
        try
        {
            connection.close();
        }
        catch (Exception e)
        {
            Log.Logger2.fatal(messages[9], e.getMessage());
        }
        try
        {
            if (!connection.isClosed())
            {
                return false;
            }
        }
        catch (Exception e)
        {
            Log.Logger2.debug(Log.stackTrace(e));
            return false;
        }
        return true;
    }


    /**
     * Opens a new connection for the given connection name.
     *
     * @return Created connection, or null if connection could not be created.
     */
    public Connection openConnection(String suffix, boolean commitMode)
    {
        String password = (String) passwords.get(suffix);
        Properties props = (Properties) properties.get(suffix);
        return connect(messages[11], password, props, commitMode);
    }


    /**
     * Opens a connection to url + password, appending a suffix when a probe connection fails.
     *
     * @return Created connection, or null if connection could not be created.
     */
    public static Connection connect(final String url, final String password, Properties props, boolean commitMode)
    {
        Connection ret = null;
        boolean reps = canConnect(url, password, props);
        String fullUrl = url + password;
        if (!reps)
        {
            fullUrl += messages[33];
        }
        try
        {
            ret = openRawConnection(fullUrl, props);
            ret.setAutoCommit(commitMode);
        }
        catch (SQLException exc)
        {
            SQLException exception = exc;
            while (exception != null)
            {
                Log.Logger2.fatal(messages[34] + exception.getMessage());
                exception = exception.getNextException();
            }
            logSqlException(exception);
        }
        catch (Exception e)
        {
            Log.Logger2.error(Log.stackTrace(e));
        }
        return ret;
    }

    private static Connection openRawConnection(String fullUrl, Properties props) throws SQLException
    {
        return DriverManager.getConnection(fullUrl, props);
    }

    private static boolean canConnect(String url, String password, Properties props)
    {
        Connection conn = null;
        boolean reps = true;
        try
        {
            conn = openRawConnection(url + password + messages[13], props);
        }
        catch (Exception e)
        {
            reps = false;
        }

        if (conn != null)
        {
            try
            {
                conn.close();
                conn = null;
            }
            catch (Exception e)
            {
                Log.Logger2.fatal(messages[21] + e.getMessage());
            }
        }
        return reps;
    }


    /**
     * Converts the ids to strings and passes them to deleteByValues.
     */
    public static int updateByIds(DatabaseManager databaseManager, String connection, @NotNull String columnName, List<Integer> ids)
    {
        if (CollectionUtil.isEmpty(ids))
        {
            return 0;
        }

        List<String> strings = new ArrayList<>();
        for (int id : ids)
        {
            strings.add(String.valueOf(id));
        }

        return deleteByValues(databaseManager, connection, columnName, strings);
    }


    public static int deleteByValues(DatabaseManager databaseManager, String connection, @NotNull String columnName, List<String> values)
    {
        if (CollectionUtil.isEmpty(values))
        {
            return 0;
        }

        int result = 0;

        String query;

        if (values.size() == 1)
        {
            String val = values.get(0);
            query = columnName + messages[36] + val;
        }
        else
        {
            String joined = String.join("", values);
            query = columnName + messages[29] + joined + "";
        }

        try
        {
            result = databaseManager.getStatement(connection, (Describable) ResultMode.SIMPLE).executeUpdate(query);
        }
        catch (Exception e)
        {
            Log.Logger2.fatal(messages[16] + e.getMessage() + messages[25] + query);
        }

        return result;
    }


    public static void logSqlException(SQLException exc1)
    {

        SQLException exc = exc1;
        while (exc != null)
        {
            Log.Logger2.error(messages[23]);
            Log.Logger2.error(messages[6] + exc.getSQLState());
            Log.Logger2.error(messages[0] + exc.getErrorCode());
            Log.Logger2.error(messages[27] + exc.getMessage());
            exc = exc.getNextException();
        }
    }


    private static DriverEntry[] drivers;

    public static void setDrivers(DriverEntry[] drivers)
    {
        DatabaseManager.drivers = drivers;
    }

    public static DriverEntry[] getDrivers()
    {
        return drivers;
    }

    private final static String[] messages;

    public final static String marker;
    public final static String fallbackName;

    static
    {
        String[] decoded = new String[37];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char partLength = '\u000e';
        int position = -1;
        setDrivers(null);
        // the first block is decoded with key 46, the second with key 107
        int key = 46;
        boolean lastBlock = false;
        while (true)
        {
            position++;
            char[] input = encoded.substring(position, position + partLength).toCharArray();
            int i = 0;
            do
            {
                int mask;
                switch (i % 7)
                {
                    case 0:
                        mask = 0x26;
                        break;
                    case 1:
                        mask = 0x51;
                        break;
                    case 2:
                        mask = 0x7b;
                        break;
                    case 3:
                        mask = 0x62;
                        break;
                    case 4:
                        mask = 0x2b;
                        break;
                    case 5:
                        mask = 0x13;
                        break;
                    default:
                        mask = 0x20;
                        break;
                }
                input[i] = (char) (input[i] ^ (key ^ mask));
                i++;
            }
            while (i < input.length);
            decoded[count++] = new String(input).intern();
            position += partLength;
            if (position < encodedLength)
            {
                partLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock)
            {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            partLength = 'F';
            position = -1;
            key = 107;
            lastBlock = true;
        }
        messages = decoded;
        marker = messages[26];
        fallbackName = messages[32];
        ready = true;
        alwaysCommit = true;
    }

}
