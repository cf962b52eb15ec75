/*
 * Writes session stamps into a temporary access-log folder through the shared configuration, then
 * checks the file name and the line layout. The configuration is the process-wide current
 * instance, so its log path and user are swapped in first and restored in the finally block for
 * other tests.
 */
package inout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.MySurveyConfiguration;
import system.MySurveyUser;

class AccessLogTest
{
  @Test
  void startAndStopStampsShareOneLinePerSession(@TempDir Path dir) throws Exception
  {
    MySurveyConfiguration config = MySurveyConfiguration.getcurrent();
    String oldPath = config.get_APPLICATION_ACCESSLOG_PATH();
    MySurveyUser oldUser = config.getUser();
    config.set_APPLICATION_ACCESSLOG_PATH(dir.resolve("access").toString());
    config.setUser(new MySurveyUser("jdoe", "jdoe"));
    try
    {

    assertTrue(AccessLog.writeStartStampFile(config, "P42", null));
    // A call with a duration closes the open line: the four values become the d:h:m:s field, which
    // gives the first line seven fields.
    assertTrue(AccessLog.writeStartStampFile(config, "P42", new long[]{1, 2, 30, 5}));
    // This third call opens a new session line with no stop yet, so it keeps only the five start
    // fields.
    assertTrue(AccessLog.writeStartStampFile(config, "P42", null));

    List<Path> files;
    try (Stream<Path> s = Files.list(dir.resolve("access"))) { files = s.toList(); }
    assertEquals(1, files.size());
    // <OS login>_<host>#<project>.log
    String name = files.get(0).getFileName().toString();
    assertTrue(name.startsWith("jdoe_") && name.endsWith("#P42.log"), name);

    // Blank lines are dropped so that only stamp lines are counted.
    List<String> lines = Files.readAllLines(files.get(0)).stream().filter(l -> !l.isEmpty()).toList();
    assertEquals(2, lines.size());
    String[] first = lines.get(0).split(";");
    // start: date;user;host;licence;project then stop: ;date;d:h:m:s
    assertEquals(7, first.length);
    assertEquals("P42", first[4]);
    assertEquals("1:2:30:5", first[6]);
    assertEquals(5, lines.get(1).split(";").length);

    // A null project is refused: the call returns false and writes nothing.
    assertFalse(AccessLog.writeStartStampFile(config, (app.project.MySurveyProject) null, null));
    }
    finally
    {
      config.set_APPLICATION_ACCESSLOG_PATH(oldPath);
      config.setUser(oldUser);
    }
  }
}
