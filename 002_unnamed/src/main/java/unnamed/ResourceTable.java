/*
 * Maps BaseItem objects to rows of one database table and back, taking every table, column and SQL
 * fragment name from a string array built once in the static initializer. Each database method
 * pairs the table name and column list with a DatabaseManager and a connection key, then hands the
 * SQL work to DbQueries. itemToMap and getItemField turn an item into column values, and rowToMap
 * turns a result row back into a PropertyMap. The static block must finish before any method runs,
 * because tableName, idColumn and columnNames all come from it.
 */
package unnamed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import app.site.RvSiteStructureNode;

public class ResourceTable {

    /**
     * Holds strings[4] and is set once in the static block, like idColumn, which holds
     * strings[25].
     */
    private static final String tableName;

    private static final String idColumn;

    /**
     * The order of entries sets the column order passed to every DbQueries call; strings[12]
     * appears at several positions.
     */
    private static String[] columnNames;

    /**
     * Methods read entries by fixed index, so changing the order in which the initializer fills
     * this array breaks every lookup.
     */
    private static final String[] strings;
    static {
        // Decodes the string table in two passes, each with its own key
        String[] decoded = new String[36];
        // Index of the next free slot in decoded; each decoded chunk is stored there in the order
        // it is read.
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Lengths and data are interleaved: the first chunk is 8 chars long, and after each chunk
        // the char at the new position gives the next length. For example, position moves from -1
        // to 0, chunk = substring(0, 8), then position becomes 8, chunkLength = charAt(8), and the
        // next chunk starts at 9.
        char chunkLength = '\b';
        int position = -1;
        decode:
        while (true) {
            // The first pass uses key 49 and the second pass uses key 65, set further down.
            int key = 49;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int j = 0;
                do {
                    int mask;
                    // The mask cycles through seven values by index. For example, at j = 8, 8 % 7
                    // = 1, so mask is 37 and the char is XORed with 49 ^ 37 = 20 in the first
                    // pass.
                    switch (j % 7) {
                        case 0:
                            mask = 23;
                            break;
                        case 1:
                            mask = 37;
                            break;
                        case 2:
                            mask = 72;
                            break;
                        case 3:
                            mask = 116;
                            break;
                        case 4:
                            mask = 98;
                            break;
                        case 5:
                            mask = 58;
                            break;
                        default:
                            mask = 3;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                    j++;
                } while (j < chars.length);
                // Interned so that equal decoded values share one String instance.
                String value = new String(chars).intern();
                // A phase of -1 means the first pass and takes the default branch; a phase of 0
                // means the second pass.
                switch (phase) {
                    case 0:
                        decoded[count++] = value;
                        // In the second pass, break leaves only the switch, so the inner loop
                        // reads the next chunk with key 65; break decode ends decoding once the
                        // text runs out.
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        break decode;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue decode;
                        }
                        // When the first pass runs out, the state is reset for the second text,
                        // whose first chunk is 12 ('\f') chars long, and the code falls through
                        // into the key-65 loop.
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\f';
                        position = -1;
                        break;
                }
                key = 65;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                phase = 0;
            }
        }
        // Assigned only after both passes end, so the table and column fields below see the full
        // array.
        strings = decoded;
        tableName = strings[4];
        idColumn = strings[25];
        ResourceTable.columnNames = new String[]{
                strings[25], strings[23], strings[14], strings[34], strings[0],
                strings[12], strings[6], strings[15], strings[7], strings[12],
                strings[16], strings[20], strings[13], strings[3], strings[21],
                strings[30], strings[35], strings[12], strings[27], strings[12]
        };
    }

    /**
     * Creates the table with idColumn as its key, then indexes strings[35] and strings[27]; only
     * the second index call's result is returned.
     */
    public static boolean deleteAllRows(DatabaseManager databaseManager, String reason) {
        DbQueries.createTable(databaseManager, reason, strings[29], tableName, columnNames, new String[]{idColumn});
        DbQueries.createIndex(databaseManager, reason, strings[29], tableName, columnNames, strings[35]);
        return DbQueries.createIndex(databaseManager, reason, strings[29], tableName, columnNames, strings[27]);
    }

    /**
     * Clears the table through DbQueries, passing strings[25], the id column, as the key column.
     */
    public static void truncateTable(DatabaseManager databaseManager, String reason) {
        DbQueries.clearTable(databaseManager, reason,strings[29], tableName, columnNames, strings[25]);
    }

    /**
     * Wraps the single item in a one-element list so it goes through the same prepared-statement
     * path.
     */
    public static int removeItem(DatabaseManager databaseManager, String reason, BaseItem item) {
        return removeItemsPrepared(databaseManager, reason, CollectionUtil.listOf(new BaseItem[]{item}));
    }

    @Deprecated
    public static int removeItems(DatabaseManager databaseManager, String reason, List<BaseItem> items) {
        // When CollectionUtil reports the list empty, returns 0 without opening a statement.
        if (CollectionUtil.isEmpty(items)) return 0;
        return removeItemsPrepared(databaseManager, reason, items);
    }

    public static int removeItemsPrepared(DatabaseManager databaseManager, String reason, List<BaseItem> items) {
        if (CollectionUtil.isEmpty(items)) return 0;
        // The statement text is strings[11] followed by one entry for each non-null item, joined
        // with strings[19].
        StringBuilder query = new StringBuilder(strings[11]);
        List<String> parameters = new ArrayList<String>(items.size());
        for (BaseItem item : items) {
            if (item != null) {
                parameters.add("");
            }
        }
        query.append( String.join(strings[19], parameters) + "" );
        int rows = 0;
        String queryString = query.toString();
        // The connection is looked up by the reason key. Try-with-resources closes the statement,
        // and any exception is logged as fatal with rows left at 0.
        Connection connection = databaseManager.connections.get(reason);
        try (PreparedStatement stmt = connection.prepareStatement(queryString)) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null) {
                    // Binds each non-null item's name() at the parameter position i + 1.
                    stmt.setString(i + 1, items.get(i).name());
                }
            }
            // The result is the count of affected rows reported by the driver.
            rows = stmt.executeUpdate();
        } catch (Exception e) {
            Log.Logger2.fatal(strings[31] + e.getMessage());
        }
        return rows;
    }

    public static boolean updateItems(DatabaseManager databaseManager, String id, ArrayList<BaseItem> items, PropertyMap updates) {
        if (CollectionUtil.isEmpty(items)) return false;
        // Keys and values are parallel arrays in the map's key order; String.valueOf turns a null
        // value into the text "null".
        String[] updateKeys = new String[updates.size()];
        String[] updateValues = new String[updates.size()];
        int index = 0;
        for (int i = 0; i < updates.size(); i++) {
            String key = (String) updates.keyAt(i);
            String value = String.valueOf(updates.get(key));
            updateKeys[index] = key;
            updateValues[index] = value;
            index++;
        }
        String[] idColumnNames = new String[items.size()];
        int idIndex = 0;
        for (BaseItem item : items) {
            // The items are matched by name(), so the id list holds one name per item, including
            // duplicates.
            String newId = "" + item.name() + "";
            idColumnNames[idIndex] = newId;
            idIndex++;
        }
        // Passes strings[2] and strings[18] with the column list, the update pairs and the id
        // column plus its values to DbQueries.updateRows.
        return DbQueries.updateRows(databaseManager, id, strings[2], strings[18], columnNames, updateKeys, updateValues, idColumn, idColumnNames);
    }

    public static boolean updateItem(DatabaseManager databaseManager, String id, BaseItem item, PropertyMap updates) {
        ArrayList<BaseItem> items = new ArrayList<BaseItem>();
        items.add(item);
        return ResourceTable.updateItems(databaseManager, id, items, updates);
    }

    /**
     * Uses insertOrUpdate keyed on idColumn, while insertRowPlain issues a plain insert for the
     * same map.
     */
    public static boolean insertRow(DatabaseManager databaseManager, String id, PropertyMap item) {
        return DbQueries.insertOrUpdate(databaseManager, id, tableName, columnNames, idColumn, item);
    }

    public static boolean insertRowPlain(DatabaseManager databaseManager, String id, PropertyMap item) {
        return DbQueries.insert(databaseManager, id, tableName, columnNames, item);
    }

    /**
     * Goes through the keyed insertOrUpdate path; insertItemFields below uses the plain insert
     * instead.
     */
    public static boolean insertItem(DatabaseManager databaseManager, String id, BaseItem item) {
        return ResourceTable.insertRow(databaseManager, id, ResourceTable.itemToMap(item));
    }

    public static boolean insertItemFields(DatabaseManager databaseManager, String id, BaseItem item) {
        return DbQueries.insert(databaseManager, id, tableName, columnNames, ResourceTable.itemToMap(item));
    }

    /**
     * Both query methods issue the same selectWhere call; the ValueType and isUi flag are passed
     * through unchanged.
     */
    public static ResultSet queryByField(DatabaseManager databaseManager, String typeId, String queryId, Object value, ValueType queryType, boolean isUi) {
        return DbQueries.selectWhere(databaseManager, typeId, strings[29], tableName, columnNames, queryId, value, queryType, isUi, idColumn);
    }

    public static ResultSet queryByFieldAlt(DatabaseManager databaseManager, String typeId, String queryId, Object value, ValueType queryType, boolean isUi) {
        return DbQueries.selectWhere(databaseManager, typeId, strings[29], tableName, columnNames, queryId, value, queryType, isUi, idColumn);
    }

    /**
     * Counts every row whose id equals the item's name. A null ResultSet gives false, and if
     * next() throws, the error is logged at debug level and the rows counted so far decide the
     * result.
     */
    public static boolean hasItem(DatabaseManager databaseManager, String typeId, BaseItem item) {
        ResultSet rs = ResourceTable.queryByFieldAlt(databaseManager, typeId, idColumn, item.name(), ValueType.STRING, false);
        int count = 0;
        if (rs != null) {
            try {
                while (rs.next()) {
                    count++;
                }
            } catch (Exception e) {
                Log.Logger2.debug(Log.getStackTrace(e));
            }
        }
        if (count == 0) {
            return false;
        }
        return true;
    }

    /**
     * Reads the row at the ResultSet's current cursor position, using columnNames for the keys.
     */
    public static PropertyMap rowToMap(ResultSet rs) {
        return DbQueries.readRow(rs, columnNames);
    }

    /**
     * Returns null when fieldName matches no known name. Each hash case rechecks with equals, so a
     * different name with the same hash also gives null. The parent node is fetched before the
     * switch, so every call needs siteStructurePov() to have a parent.
     */
    public static String getItemField(BaseItem item, String fieldName) {
        String result = null;
        RvSiteStructureNode gameDataSet = item.siteStructurePov().getParent();
        // string switch over the column names, compiled to hash codes
        switch (fieldName.hashCode()) {
            case -1528310836:
                if (fieldName.equals(strings[1])) {
                    // Timestamp.toString gives a text such as 2020-01-02 03:04:05.0, which
                    // includes the fraction.
                    result = new Timestamp(item.getDate().getTime()).toString();
                }
                break;
            case -909688281:
                if (fieldName.equals(strings[26])) {
                    result = String.valueOf(item.creatorId());
                }
                break;
            case -757077946:
                if (fieldName.equals(strings[17])) {
                    result = item.getDescription();
                    if (result == null) {
                        result = "";
                    }
                }
                break;
            case 2388619:
                if (fieldName.equals(strings[28])) {
                    result = item.name();
                    if (result == null) {
                        result = "";
                    }
                }
                break;
            case 47858183:
                if (fieldName.equals(strings[22])) {
                    result = item.getStatus().toString();
                    if (result == null) {
                        result = "";
                    }
                }
                break;
            case 180211188:
                if (fieldName.equals(strings[8])) {
                    result = item.getName();
                    if (result == null) {
                        result = "";
                    }
                }
                break;
            case 332622639:
                if (fieldName.equals(strings[10])) {
                    result = item.getMetadataSet().serialize();
                    if (result == null) {
                        result = "";
                    }
                }
                break;
            case 460497107:
                if (fieldName.equals(strings[5])) {
                    result = item.getComment();
                    if (result == null) {
                        result = "";
                    }
                }
                break;
            case 759388801:
                if (fieldName.equals(strings[24])) {
                    result = item.shortPath().toString();
                    if (result == null) {
                        result = "";
                    }
                }
                break;
            case 1458602441:
                if (fieldName.equals(strings[33])) {
                    // This field uses the parent node's name, while itemToMap stores the parent's
                    // path from the root node under strings[0].
                    result = gameDataSet.name();
                    if (result == null) {
                        result = "";
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Fills 10 of the columns. shortPath is stored as its own object rather than text, creatorId
     * as an Integer and the date as a Timestamp; a null metadata serialization becomes an empty
     * string.
     */
    public static PropertyMap itemToMap(BaseItem item) {
        RvSiteStructureNode gameDataSet = item.siteStructurePov().getParent();
        PropertyMap result = new PropertyMap();
        result.put((Object)strings[25], (Object)item.name());
        result.put(strings[14], item.shortPath());
        result.put((Object)strings[0], (Object)gameDataSet.pathRelatedToRootNode().toString());
        result.put((Object)strings[6], (Object)item.getName());
        result.put((Object)strings[7], (Object)item.getDescription());
        result.put(strings[16], Integer.valueOf(item.creatorId()));
        result.put(strings[13], new Timestamp(item.getDate().getTime()));
        String residenceStr = item.getMetadataSet().serialize();
        if (residenceStr == null) {
            residenceStr = "";
        }
        result.put((Object)strings[21], (Object)residenceStr);
        result.put((Object)strings[35], (Object)item.getStatus().toString());
        result.put((Object)strings[27], (Object)item.getComment());
        return result;
    }

    /**
     * Hands the whole workbook to DbQueries along with the table name and column list.
     */
    public static boolean importWorkbook(DatabaseManager database, String reason, XSSFWorkbook workbook) {
        return DbQueries.importWorkbook(database, reason,strings[29], tableName, columnNames, workbook);
    }
}
