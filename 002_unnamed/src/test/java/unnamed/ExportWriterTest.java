package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ExportWriter.exportWorkbook: fills a template's rows, matched by name in column A, with the values of the header's keys. */
class ExportWriterTest {

	@TempDir
	Path dir;

	@Test
	void fillsTemplateRowsByItemName() throws Exception {
		Path template = dir.resolve("t.xlsx"), out = dir.resolve("o.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream os = new FileOutputStream(template.toFile())) {
			Sheet s = wb.createSheet();
			String[][] cells = { { "name", "width", "note" }, { "P1", "", "keep" }, { "P9", "", "" } };
			for (int r = 0; r < cells.length; r++) {
				Row row = s.createRow(r);
				for (int c = 0; c < 3; c++) {
					row.createCell(c).setCellValue(cells[r][c]);
				}
			}
			wb.write(os);
		}
		SelectableObject p1 = new SelectableObject() {
		};
		p1.setName("P1", false);
		p1.setValueOf("width", "0.25");
		assertNull(ExportWriter.exportWorkbook(List.of(p1), template.toString(), out.toString()));
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(out.toFile()))) {
			Sheet s = wb.getSheetAt(0);
			assertEquals("0.25", s.getRow(1).getCell(1).getStringCellValue());
			assertEquals("keep", s.getRow(1).getCell(2).getStringCellValue()); // no value: cell left as is
			assertEquals("", s.getRow(2).getCell(1).getStringCellValue()); // no such item
		}
		assertNotNull(ExportWriter.exportWorkbook(List.of(p1), dir.resolve("missing.xlsx").toString(), out.toString()));
	}
}
