package tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RvTaskImportFilesTest
{
  @Test
  void emptyImportListStillRunsTheDoneCallback()
  {
    AtomicInteger doneCalls = new AtomicInteger();
    RvTaskImportFiles task = new RvTaskImportFiles(new ArrayList<>(), null, null, doneCalls::incrementAndGet);
    task.doInBackground();
    task.done();
    assertEquals(1, doneCalls.get());
  }
}
