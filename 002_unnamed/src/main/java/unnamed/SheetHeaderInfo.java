/*
 * Records where a table sits on an XSSFSheet, through its start row, start and end columns and
 * name, and maps header text and ids to column numbers. Header text is trimmed and passed through
 * AnchorPlateSupport.getStringSafeForExcel with REMOVE_BAD_FIRST_CHAR both when stored and when
 * looked up. That shared conversion is what lets findHeader match keys that addHeader stored. Ids
 * are only trimmed.
 */
package unnamed;

import orys.platesupports.AnchorPlateSupport;
import orys.platesupports.AnchorPlateSupport.SafeStringForExcelMode;
import rv3D.NotNull;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;

public class SheetHeaderInfo {

    /**
     * Bounds stay -1 when the no-argument constructor is used. currentRow starts at 0 and changes
     * only through setCurrentRow.
     */
    private int startRow = -1, startCol = -1, endCol = -1, currentRow;
    private String name = "";
    private final Map<String, Integer> index = new HashMap<>();
    private final Map<String, Integer> header = new HashMap<>();
    private XSSFSheet sheet;

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public int getCurrentRow() { return currentRow; }

    public void setCurrentRow(int pos) {
        currentRow = pos;
    }

    public String getName() {
        return name;
    }

    public Map<String, Integer> getIndexByName() {
        return index;
    }

    public Map<String, Integer> getHeaderIndex() {
        return header;
    }

    public XSSFSheet getSheet() {
        return sheet;
    }

    public SheetHeaderInfo() {
    }

    public SheetHeaderInfo(final XSSFSheet sheet, final int startRow, final int startCol, final int endCol, final String name) {
        this();
        this.sheet = sheet;
        this.startRow = startRow;
        this.startCol = startCol;
        this.endCol = endCol;
        this.name = name;
    }

    public void addHeader(@NotNull String h, final int column) {
        header.put(AnchorPlateSupport.getStringSafeForExcel(h.trim(), SafeStringForExcelMode.REMOVE_BAD_FIRST_CHAR), column);
    }

    public void addIndex(String id, int column) {
        if (id == null) {
            return;
        }
        // The first column recorded for a trimmed id wins, so later duplicates such as " A" after
        // "A" are ignored.
        if (index.containsKey(id.trim())) {
            return;
        }
        index.put(id.trim(), column);
    }

    public int headerCount() {
        return header.size();
    }

    public int findHeader(@NotNull String s){
        String key = AnchorPlateSupport.getStringSafeForExcel(s.trim(), SafeStringForExcelMode.REMOVE_BAD_FIRST_CHAR);
        // An unknown header returns -1, the same sentinel the unset bounds use.
        if (!header.containsKey(key)) {
            return -1;
        }
        return header.get(key);
    }
}
