package orys.view.platines;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.MySurveyProject;
import main.MySurveyAppState;
import orys.io.RvIoElementGC;
import orys.object.RvElementGCItem;
import util.RvSystemDef;
import util.orga.RvMessageManager;

/** Exporting DAC elements into a template: the cells written share their centred styles. */
@ExtendWith(AppStateReset.class)
class RvElementGCExporterTest {

	@Test
	void writtenCellsShareTheirCentredStyle(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyProject project = AppStateReset.startOnNewProject(dir);
		MySurveyAppState appState = MySurveyAppState.getCurrent();
		RvDEItemGroup group = project.getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.DacElements);
		StringBuilder xml = new StringBuilder("<r>");
		for (int i = 1; i <= 20; i++)
			xml.append("<el famille=\"SLEEVE\" ID=\"S" + i + "\" U=\"1 0 0\" V=\"0 1 0\" CENTER=\"" + i + " 2 3\"><item name=\"LENGTH U\" value=\"0.2\"/>"
					+ "<item name=\"LENGTH V\" value=\"0.2\"/><item name=\"LENGTH N\" value=\"0.3\"/></el>");
		Path file = Files.writeString(dir.resolve("sleeves.xml"), xml.append("</r>").toString());
		assertTrue(new RvIoElementGC(appState, new RvMessageManager()).load(file.toString(), group.getGroupStructureNode(), null));
		List<RvElementGCItem> items = new ArrayList<>();
		for (RvDEItem item : group.items())
			items.add((RvElementGCItem) item);
		assertEquals(20, items.size());

		Path template = dir.resolve("template.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(template.toFile())) {
			XSSFSheet sheet = workbook.createSheet("Document Loader");
			XSSFRow title = sheet.createRow(0);
			title.createCell(0).setCellValue("Unique Reference (ECS)");
			title.createCell(1).setCellValue("MySurvey Status");
			title.createCell(2).setCellValue("MySurvey Comments");
			for (int i = 1; i <= 20; i++)
				sheet.createRow(i).createCell(0).setCellValue(items.get(i - 1).getUniqueReference());
			workbook.write(out);
		}

		Path result = dir.resolve("result.xlsx");
		assertNull(RvElementGCExporter.exportIntoTemplate(items, template.toString(), result.toString()));
		try (FileInputStream in = new FileInputStream(result.toFile()); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			assertNotNull(workbook.getSheetAt(0).getRow(20).getCell(1));
			// 40 cells were written; the default style, its centred copy and at most a red one remain
			assertTrue(workbook.getNumCellStyles() <= 3, "styles: " + workbook.getNumCellStyles());
		}
	}
}
