package orys.platesupports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import orys.platesupports.AnchorPlateSupportResults.TableParams;

class AnchorPlateSupportResultsTest
{
  @Test
  void unlistedSupportsGoBelowTheLastRowWhenNoBlankRowIsLeft() throws Exception
  {
    try (XSSFWorkbook workbook = new XSSFWorkbook())
    {
      XSSFSheet sheet = workbook.createSheet("SUPPORTS");
      sheet.createRow(0).createCell(0).setCellValue("Support Id");
      sheet.createRow(1).createCell(0).setCellValue("S1");
      TableParams params = new TableParams(sheet, 0, 0, 1, "Support Id");
      params.registerField("Support Id", 0);
      params.registerSupport("S1", 1);
      // the last ID row is filled, so there is no trailing blank ID row
      params.setFirstEmptyRowWithNothingBelow(-1);

      AnchorPlateSupportResults results = new AnchorPlateSupportResults();
      for (int i = 0; i < 2; i++)
        results.writeInDataSheet(new AnchorPlateSupport(), -1, params, Map.of("Support Id", "getSupportId"),
            Map.of("Support Id", true), false);

      assertEquals("Support Id", sheet.getRow(0).getCell(0).getStringCellValue());
      assertNotNull(sheet.getRow(2));
      assertNotNull(sheet.getRow(3));
    }
  }

  @Test
  void exportedCellsShareTheirCentredStyle() throws Exception
  {
    try (XSSFWorkbook workbook = new XSSFWorkbook())
    {
      XSSFSheet sheet = workbook.createSheet("SUPPORTS");
      sheet.createRow(0).createCell(0).setCellValue("Support Id");
      TableParams params = new TableParams(sheet, 0, 0, 500, "Support Id");
      params.registerField("Support Id", 0);
      for (int iRow = 1; iRow <= 500; iRow++)
        sheet.createRow(iRow).createCell(0).setCellValue("S" + iRow);

      AnchorPlateSupportResults results = new AnchorPlateSupportResults();
      for (int iRow = 1; iRow <= 500; iRow++)
        results.writeInDataSheet(new AnchorPlateSupport(), iRow, params, Map.of("Support Id", "getSupportId"),
            Map.of("Support Id", true), false);

      // the default style plus one centred copy, however many supports are written
      assertEquals(2, workbook.getNumCellStyles());
    }
  }
}
