/*
 * Exercises the integrity checks run on imported CSV rows. The first test registers four
 * missing-state checks across two files and asks whether all checks of that type pass. It then
 * writes the error log twice to the same path and reads the text back. The second test builds
 * single checks directly and calls passTest on each: header order, coordinate values, and a delete
 * state combined with an equipment.
 */
package tags.checks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.jogamp.vecmath.Point2i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tags.checks.RFChecks.CSVcolumns;

class RFChecksTest
{
  /**
   * Turns varargs into an array, so header() gives an empty header row.
   */
  private static String[] header(String... names) { return names; }

  @Test
  void importCheckLogGroupsFailuresByFile(@TempDir Path dir) throws Exception
  {
    RFChecks checks = new RFChecks();
    // Of the four states only "done" passes. The empty, blank and null states fail, which gives
    // the 3 failures counted in the log.
    checks.registerAnIntegrityCheck(new RFChecks.RFLineCheckStateMissingInconsistancy("a.csv", 3, ""));
    checks.registerAnIntegrityCheck(new RFChecks.RFLineCheckStateMissingInconsistancy("a.csv", 5, "done"));
    checks.registerAnIntegrityCheck(new RFChecks.RFLineCheckStateMissingInconsistancy("a.csv", 7, "  "));
    checks.registerAnIntegrityCheck(new RFChecks.RFLineCheckStateMissingInconsistancy("b.csv", 2, null));
    // The list holds one passing and three failing checks, and the combined result is false.
    assertFalse(RFChecks.passTestsAndReturnOnFailure(checks.getAllIntegrityTestsForType(RFTestType.LINECHECK_STATE_MISSING)));

    // The logs subdirectory does not exist yet in the fresh temporary directory, so logAllErrors
    // must create it for the file to be read back.
    Path log = dir.resolve("logs/rf.log");
    checks.logAllErrors(log, new Date(0), 12);
    checks.logAllErrors(log, new Date(0), 12);
    String text = Files.readString(log);
    // The log text is French; the count after "détectée(s)" is the number of failing checks, 3
    // here.
    assertTrue(text.contains("détectée(s) : 3"));
    // failing lines 3 and 7 of a.csv, then line 2 of b.csv
    int a = text.indexOf("Dans le fichier : a.csv"), lines = text.indexOf(": 3, 7."), b = text.indexOf("Dans le fichier : b.csv");
    // The index order proves the grouping: the a.csv heading comes before its line list "3, 7.",
    // which comes before the b.csv heading. The whole log is the failure message.
    assertTrue(a >= 0 && a < lines && lines < b && text.indexOf(": 2.", b) > b, text);
    // each run appends its own block
    assertTrue(text.indexOf("--------------") != text.lastIndexOf("--------------"));
  }

  @Test
  void lineRules()
  {
    // The full header is every CSVcolumns name, in declaration order.
    String[] names = Stream.of(CSVcolumns.values()).map(Enum::name).toArray(String[]::new);
    assertTrue(new RFChecks.RFLineCheckHeaderInconsistancy("f", 1, names).passTest());
    // optional columns may be left out, mandatory ones must keep their place
    assertTrue(new RFChecks.RFLineCheckHeaderInconsistancy("f", 1, Arrays.copyOf(names, 13)).passTest());
    // Keeping the first 13 columns passes and cutting to 12 fails. Writing y1 and x1 into the
    // third and fourth places also fails.
    String[] swapped = Arrays.copyOf(names, 13);
    swapped[2] = "y1"; swapped[3] = "x1";
    assertFalse(new RFChecks.RFLineCheckHeaderInconsistancy("f", 1, swapped).passTest());
    assertFalse(new RFChecks.RFLineCheckHeaderInconsistancy("f", 1, Arrays.copyOf(names, 12)).passTest());
    assertFalse(new RFChecks.RFLineCheckHeaderInconsistancy("f", 1, header()).passTest());

    // Four ordinary points pass, while a point whose y is Integer.MIN_VALUE makes the check fail.
    Point2i ok = new Point2i(1, 2);
    assertTrue(new RFChecks.RFLineCheckCoordinatesInconsistancy("f", 1, new Point2i[]{ok, ok, ok, ok}).passTest());
    assertFalse(new RFChecks.RFLineCheckCoordinatesInconsistancy("f", 1,
        new Point2i[]{ok, ok, new Point2i(3, Integer.MIN_VALUE), ok}).passTest());

    // "delete" with an equipment is inconsistent, without none is fine
    assertFalse(new RFChecks.RFLineCheckStateDeleteWithEquipmentInconsistancy("f", 1, "delete", "", "pump").passTest());
    // A delete state with an equipment in one of the two last arguments fails, and with both null
    // it passes. A done state with an equipment passes.
    assertTrue(new RFChecks.RFLineCheckStateDeleteWithEquipmentInconsistancy("f", 1, "delete", null, null).passTest());
    assertTrue(new RFChecks.RFLineCheckStateDeleteWithEquipmentInconsistancy("f", 1, "done", "pump", null).passTest());
  }
}
