/*
 * Builds planning tasks, links them by successor ids, writes one to a binary stream and reads it
 * back, and checks the date consistency check and the span of a parent's children. The successor
 * map must hold every linked task before successorLinkage runs.
 */
package planning.my4DElement.tasks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class My4DTaskTest
{
  private static Calendar day(int d, int h)
  {
    // Fixed days in March at a given hour, in the default time zone, so durations compare exactly.
    return new GregorianCalendar(2024, Calendar.MARCH, d, h, 0, 0);
  }

  private static My4DTask task(String id, List<String> successors, Calendar start, Calendar end)
  {
    // The same start and end are passed for each of the three date pairs, so the dates are
    // consistent and hasErrors stays false.
    return new My4DTask(new String[]{id, "raw"}, id, new ArrayList<>(successors), "Task " + id, "1j", "Tâche", start, end,
        start, end, start, end, "ASAP", "1." + id);
  }

  @Test
  void planningTasksLinkAndSurviveTheProjectFile() throws Exception
  {
    // Successor texts may carry quotes, a link type and a lag, or a leading space; only the id
    // before the link type is kept.
    My4DTask t1 = task("1", List.of("\"12FS+2j\"", " 7"), day(4, 8), day(5, 17));
    My4DTask t12 = task("12", List.of(), day(7, 8), day(7, 12));
    // the duration comes from the dates: 1 day and 9 hours
    assertEquals((24 + 9) * 3600_000L, t1.getDurationMillisecond());
    assertFalse(t1.hasErrors());

    TreeMap<String, My4DTask> byId = new TreeMap<>();
    byId.put("1", t1);
    byId.put("12", t12);
    // Ids are looked up in the map; a found task becomes a successor and gets this task as
    // predecessor, both ways.
    t1.successorLinkage(byId);
    // "12FS+2j" links to task 12; unknown id 7 is ignored
    assertEquals(List.of(t12), t1.getSucessors());
    assertEquals(List.of(t1), t12.getPredecessor());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Writes the task to bytes, then a fresh task reads them, so every getter below compares a
    // field that survived the round trip.
    t1.writeBinary(new DataOutputStream(bytes), null, false, null);
    My4DTask read = new My4DTask();
    read.readBinary(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
    assertEquals("1", read.getId());
    assertEquals("Task 1", read.getName());
    // Only the linked id "12" comes back; the unknown id 7 was not kept.
    assertEquals(List.of("12"), read.getSucessorString());
    assertEquals(t1.getDurationMillisecond(), read.getDurationMillisecond());
    assertEquals(day(4, 8).getTimeInMillis(), read.getStartDate().getTimeInMillis());
    assertEquals(day(5, 17).getTimeInMillis(), read.getLatestEndDate().getTimeInMillis());
    assertEquals("1.1", read.getWbs());
    assertArrayEquals(new String[]{"1", "raw"}, read.getRawData());
  }

  @Test
  void inconsistentDatesAndChildrenSpan()
  {
    // earliest start after earliest end is logged as an inconsistency
    My4DTask bad = new My4DTask(null, "3", new ArrayList<>(), "bad", "", "", day(4, 8), day(5, 8),
        day(6, 8), day(5, 8), day(4, 8), day(9, 8), "", "");
    assertTrue(bad.hasErrors());

    My4DTask parent = new My4DTask();
    // Children are added out of date order; the span takes the earliest start (day 8) and latest
    // end (day 11), giving 3.0 days.
    parent.getChildren().add(task("4", List.of(), day(10, 0), day(11, 0)));
    parent.getChildren().add(task("5", List.of(), day(8, 0), day(9, 0)));
    assertEquals(day(8, 0), parent.getAllChildrenStartDate());
    assertEquals(day(11, 0), parent.getAllChildrenEndDate());
    assertEquals(3.0, parent.getAllChildrenDuration(), 1e-9);
  }
}
