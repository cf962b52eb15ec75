package unnamed;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import util.components.treeTable.RvTreeTableHelper;

/**
 * Writes the items to Excel workbooks (as orys.view.platines.RvElementGCExporter does for the 001 elements).
 */
public class ExportWriter {

	/**
	 * Fills the values of the items into a copy of a template: the first row of its first sheet names the
	 * columns, its first column the items; a row whose name is that of an item gets the item's value of each
	 * named column. The template itself is never overwritten.
	 * @return null on success, else the message of the failure
	 */
	public static String exportWorkbook(List<SelectableObject> items, String templatePath, String destPath) {
		final Map<String, SelectableObject> byName = new HashMap<>();
		for (SelectableObject item : items) {
			byName.put(item.getName(), item);
		}
		try (FileInputStream in = new FileInputStream(templatePath); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			final Sheet sheet = workbook.getSheetAt(0);
			final Row header = sheet.getRow(sheet.getFirstRowNum());
			final DataFormatter formatter = new DataFormatter();
			for (Row row : sheet) {
				if (header == null || row.getRowNum() == header.getRowNum()) {
					continue;
				}
				final SelectableObject item = byName.get(formatter.formatCellValue(row.getCell(0)));
				if (item == null) {
					continue;
				}
				for (int col = 1; col < header.getLastCellNum(); col++) {
					final String value = item.getValueOf(formatter.formatCellValue(header.getCell(col)));
					if (!value.isEmpty()) {
						final Cell cell = row.getCell(col) != null ? row.getCell(col) : row.createCell(col);
						cell.setCellValue(value);
					}
				}
			}
			try (FileOutputStream out = new FileOutputStream(destPath)) {
				workbook.write(out);
			}
		} catch (Exception e) {
			Log.Logger2.error(templatePath + " : " + e);
			return templatePath + " : " + e;
		}
		return null;
	}

	/**
	 * Writes a new workbook of one sheet: a header row of the headings of the table structure, then one row per
	 * item with its value of each field (those of RvTreeTableHelper's structure entries).
	 * @return false on any failure
	 */
	public static boolean exportSheet(List<SelectableObject> items, String[] tableStructure, String fileName,
			String sheetName) {
		final String[] headers = RvTreeTableHelper.getHeadingsArray(tableStructure);
		final String[] fields = RvTreeTableHelper.getFieldNamesArray(tableStructure);
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(fileName)) {
			final Sheet sheet = workbook.createSheet(sheetName);
			Row row = sheet.createRow(0);
			for (int col = 0; col < headers.length; col++) {
				row.createCell(col).setCellValue(headers[col]);
			}
			int rowId = 1;
			for (SelectableObject item : items) {
				row = sheet.createRow(rowId++);
				for (int col = 0; col < fields.length; col++) {
					final Object value = item.invoke(fields[col]);
					if (value != null) {
						row.createCell(col).setCellValue(value.toString());
					}
				}
			}
			workbook.write(out);
		} catch (Exception e) {
			Log.Logger2.debug(String.valueOf(e));
			return false;
		}
		return true;
	}
}
