package orys.platesupports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import orys.platesupports.AnchorPlateSupport.SafeStringForExcelMode;

class AnchorPlateSupportTest
{
  @Test
  void exportedCellsCannotStartAFormula()
  {
    assertEquals("SUM(A1)", AnchorPlateSupport.getStringSafeForExcel("=SUM(A1)", SafeStringForExcelMode.REMOVE_BAD_FIRST_CHAR));
    // every leading formula character goes, inner ones stay
    assertEquals("3-2", AnchorPlateSupport.getStringSafeForExcel("-+=3-2", SafeStringForExcelMode.REMOVE_BAD_FIRST_CHAR));
    assertEquals("", AnchorPlateSupport.getStringSafeForExcel("+-", SafeStringForExcelMode.REMOVE_BAD_FIRST_CHAR));
    assertEquals(" -12", AnchorPlateSupport.getStringSafeForExcel("-12", SafeStringForExcelMode.ADD_SPACE_BEFORE_BAD_FIRST_CHAR));
    assertEquals("P12", AnchorPlateSupport.getStringSafeForExcel("P12", SafeStringForExcelMode.ADD_SPACE_BEFORE_BAD_FIRST_CHAR));
    assertEquals("", AnchorPlateSupport.getStringSafeForExcel(null, SafeStringForExcelMode.REMOVE_BAD_FIRST_CHAR));
  }

  @Test
  void deviationOfASupportWithoutTheoreticalPlateIsNoValue()
  {
    AnchorPlateSupport support = new AnchorPlateSupport();
    assertEquals(Double.POSITIVE_INFINITY, support.invoke("getMilli_DeviationA"));
    assertEquals(Double.POSITIVE_INFINITY, support.invoke("getMilli_DeltaUB"));
  }
}
