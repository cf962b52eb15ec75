package unnamed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Queries on a table whose columns come in pairs of column name then SQL type (see database.RvDatabaseTableHelper).
 * Values are always bound as statement parameters.
 */
public class DbQueries {

    /** Key of a statement prepared for one table. */
    private record Key(String name) implements Describable {
    }

    /** Creates the table with its primary keys; a table that already exists is kept. */
    public static boolean createTable(DatabaseManager databaseManager, String connection, String schema, String table, String[] columns, String[] primaryKeys) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + schema + "." + table + "(");
        for (int i = 0; i < columns.length / 2; i++) {
            sql.append(columns[2 * i]).append(' ').append(columns[2 * i + 1]).append(", ");
        }
        sql.append("PRIMARY KEY (").append(String.join(", ", primaryKeys)).append("))");
        return execute(databaseManager, connection, sql.toString());
    }

    /** Adds the column (typed as in the column list) when the table lacks it. */
    public static boolean createIndex(DatabaseManager databaseManager, String connection, String schema, String table, String[] columns, String column) {
        if (databaseManager.getColumnNames(schema + "." + table).contains(column) || typeOf(columns, column) == null) {
            return true;
        }
        return execute(databaseManager, connection, "ALTER TABLE " + schema + "." + table + " ADD " + column + " " + typeOf(columns, column));
    }

    /** Runs a statement; an "already exists" answer (X0Y32) counts as success. */
    private static boolean execute(DatabaseManager databaseManager, String connection, String sql) {
        try {
            databaseManager.getStatement(connection, ResultMode.SIMPLE).execute(sql);
        } catch (SQLException e) {
            if (!"X0Y32".equals(e.getSQLState())) {
                Log.Logger2.fatal(e.getMessage() + " : " + sql);
                return false;
            }
        } catch (Exception e) {
            Log.Logger2.error(Log.getStackTrace(e));
            return false;
        }
        return true;
    }

    /** Prepares the insert and the update by primary key of the table on the connection. */
    public static void clearTable(DatabaseManager databaseManager, String connection, String schema, String table, String[] columns, String primaryKey) {
        List<String> marks = new ArrayList<>();
        List<String> sets = new ArrayList<>();
        for (int i = 0; i < columns.length / 2; i++) {
            marks.add("?");
            sets.add(columns[2 * i] + "=?");
        }
        databaseManager.prepareStatement(connection, new Key("INSERT " + table), "INSERT INTO " + schema + "." + table + " VALUES(" + String.join(", ", marks) + ")");
        databaseManager.prepareStatement(connection, new Key("UPDATE " + table), "UPDATE " + schema + "." + table + " SET " + String.join(", ", sets) + " WHERE " + primaryKey + "=?");
    }

    /** Sets the given columns to the given values on every row whose id column holds one of the ids. */
    public static boolean updateRows(DatabaseManager databaseManager, String connection, String schema, String table, String[] columns,
            String[] keys, String[] values, String idColumn, String[] ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        List<String> sets = new ArrayList<>();
        for (String key : keys) {
            if (typeOf(columns, key) != null) {
                sets.add(key + "=?");
            }
        }
        for (int start = 0; start < ids.length; start += DatabaseManager.defaultLimit) {
            int count = Math.min(DatabaseManager.defaultLimit, ids.length - start);
            String sql = "UPDATE " + schema + "." + table + " SET " + String.join(", ", sets) + " WHERE " + idColumn
                    + " IN (" + String.join(", ", Collections.nCopies(count, "?")) + ")";
            try (PreparedStatement ps = databaseManager.getConnection(connection).prepareStatement(sql)) {
                int index = 1;
                for (int i = 0; i < keys.length; i++) {
                    if (typeOf(columns, keys[i]) != null) {
                        setValue(ps, index++, values[i], typeOf(columns, keys[i]));
                    }
                }
                for (int i = start; i < start + count; i++) {
                    ps.setString(index++, ids[i]);
                }
                ps.executeUpdate();
            } catch (Exception e) {
                Log.Logger2.fatal(e.getMessage() + " : " + sql);
                return false;
            }
        }
        return true;
    }

    /** Writes the row over the one with the same id, through the prepared update of the table. */
    public static boolean insertOrUpdate(DatabaseManager databaseManager, String connection, String table, String[] columns, String idColumn, PropertyMap row) {
        try {
            PreparedStatement ps = (PreparedStatement) databaseManager.getStatement(connection, new Key("UPDATE " + table));
            for (Map.Entry<Object, Object> entry : row.entrySet()) {
                int index = indexOf(columns, String.valueOf(entry.getKey()));
                if (index > 0) {
                    setValue(ps, index, entry.getValue(), columns[2 * index - 1].trim());
                }
            }
            setValue(ps, columns.length / 2 + 1, row.get(idColumn), typeOf(columns, idColumn));
            ps.executeUpdate();
            return true;
        } catch (Exception e) {
            Log.Logger2.fatal(e.getMessage());
            return false;
        }
    }

    /** Inserts the row through the prepared insert of the table; columns the row lacks get 0, "" or null (see setValue). */
    public static boolean insert(DatabaseManager databaseManager, String connection, String table, String[] columns, PropertyMap row) {
        PreparedStatement ps = (PreparedStatement) databaseManager.getStatement(connection, new Key("INSERT " + table));
        synchronized (ps) {
            try {
                for (int i = 0; i < columns.length / 2; i++) {
                    setValue(ps, i + 1, row.get(columns[2 * i]), columns[2 * i + 1].trim());
                }
                ps.executeUpdate();
                return true;
            } catch (Exception e) {
                Log.Logger2.fatal(e.getMessage());
                return false;
            }
        }
    }

    /** The rows of the table, those whose column holds the value when a column is given, ordered by the order column if asked. */
    public static ResultSet selectWhere(DatabaseManager databaseManager, String connection, String schema, String table, String[] columns,
            String column, Object value, ValueType type, boolean ordered, String orderColumn) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < columns.length / 2; i++) {
            names.add(columns[2 * i]);
        }
        String sql = "SELECT " + String.join(", ", names) + " FROM " + schema + "." + table
                + (column != null ? " WHERE " + column + "=?" : "") + (ordered ? " ORDER BY " + orderColumn : "");
        try {
            PreparedStatement ps = databaseManager.getConnection(connection).prepareStatement(sql);
            if (column != null) {
                if (type == ValueType.STRING) {
                    ps.setString(1, String.valueOf(value));
                } else {
                    ps.setObject(1, value);
                }
            }
            ps.closeOnCompletion();
            return ps.executeQuery();
        } catch (Exception e) {
            Log.Logger2.fatal(e.getMessage() + " : " + sql);
            return null;
        }
    }

    /** The current row of the result, read column by column after its type. */
    public static PropertyMap readRow(ResultSet rs, String[] columns) {
        if (rs == null) {
            return null;
        }
        PropertyMap row = new PropertyMap();
        try {
            for (int j = 0; j < columns.length / 2; j++) {
                String type = columns[2 * j + 1].trim();
                if (type.startsWith("INT") || type.startsWith("SMALLINT")) {
                    row.put(columns[2 * j], rs.getInt(j + 1));
                } else if (type.startsWith("VARCHAR")) {
                    row.put(columns[2 * j], rs.getString(j + 1));
                } else if (type.startsWith("DATE")) {
                    row.put(columns[2 * j], rs.getDate(j + 1));
                } else if (type.startsWith("TIMESTAMP")) {
                    row.put(columns[2 * j], rs.getTimestamp(j + 1));
                }
            }
        } catch (Exception e) {
            Log.Logger2.debug(Log.getStackTrace(e));
        }
        return row;
    }

    /** Copies the whole table into the sheet of its name (emptied first), one header row then one row per record. */
    public static boolean importWorkbook(DatabaseManager databaseManager, String connection, String schema, String table, String[] columns, XSSFWorkbook workbook) {
        XSSFSheet sheet = workbook.getSheet(table) != null ? workbook.getSheet(table) : workbook.createSheet(table);
        for (int i = sheet.getLastRowNum(); i >= 0; --i) {
            if (sheet.getRow(i) != null) {
                sheet.removeRow(sheet.getRow(i));
            }
        }
        XSSFRow header = sheet.createRow(0);
        for (int j = 0; j < columns.length / 2; j++) {
            header.createCell(j).setCellValue(columns[2 * j]);
        }
        try (ResultSet rs = selectWhere(databaseManager, connection, schema, table, columns, null, null, null, false, null)) {
            int rowId = 1;
            while (rs.next()) {
                XSSFRow row = sheet.createRow(rowId++);
                PropertyMap record = readRow(rs, columns);
                for (Map.Entry<Object, Object> entry : record.entrySet()) {
                    if (entry.getValue() != null) {
                        row.createCell(indexOf(columns, (String) entry.getKey()) - 1).setCellValue(entry.getValue().toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.Logger2.error(Log.getStackTrace(e));
        }
        return true;
    }

    /** The SQL type of the column, null when the table has no such column. */
    private static String typeOf(String[] columns, String column) {
        int index = indexOf(columns, column);
        return index > 0 ? columns[2 * index - 1].trim() : null;
    }

    /** The parameter number (from 1) of the column, 0 when the table has no such column. */
    private static int indexOf(String[] columns, String column) {
        for (int j = 0; j < columns.length / 2; j++) {
            if (columns[2 * j].equals(column)) {
                return j + 1;
            }
        }
        return 0;
    }

    /** Binds the value after the column type (no value: 0 or ""); text longer than a VARCHAR allows is cut and ends in "...". */
    private static void setValue(PreparedStatement ps, int index, Object value, String type) throws SQLException {
        if (type.startsWith("INT") || type.startsWith("SMALLINT")) {
            ps.setInt(index, value instanceof Number ? ((Number) value).intValue() : DataUtil.parseNumber(value).intValue());
        } else if (type.startsWith("VARCHAR")) {
            String text = value == null ? "" : value.toString();
            int max = DataUtil.parseInt(type.replaceAll("\\D", ""), -1);
            ps.setString(index, max > 3 && text.length() > max ? text.substring(0, max - 3) + "..." : text);
        } else if (type.startsWith("DATE")) {
            ps.setDate(index, (java.sql.Date) value);
        } else if (type.startsWith("TIMESTAMP")) {
            ps.setTimestamp(index, (java.sql.Timestamp) value);
        }
    }
}
