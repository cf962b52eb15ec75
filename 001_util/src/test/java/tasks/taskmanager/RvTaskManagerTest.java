/*
 * Runs RvTaskManager on small tasks that log when they start and end, and checks how milestones
 * order them. Tasks are grouped by the milestone named at construction. The manager's milestone
 * list sets the run order, and the last constructor argument is the cap on tasks running at once.
 * The first test waits on a listener for the finish event and then reads the shared log. The
 * second checks the default milestone and a bad milestone index without running anything.
 */
package tasks.taskmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import tasks.RvTask;

class RvTaskManagerTest
{
  /** records when it starts and ends its work */
  static class Step extends RvTask
  {
    final List<String> log;
    Step(String name, String milestone, List<String> log)
    {
      super(null);
      setName(name);
      setStartMilestone(milestone);
      this.log = log;
    }

    @Override
    public Integer doInBackground()
    {
      super.doInBackground();
      log.add("start " + name());
      // The 30 ms pause makes overlap visible: if two tasks ran at once, their start and end lines
      // would interleave in the log.
      try { Thread.sleep(30); } catch (InterruptedException e) { }
      log.add("end " + name());
      return 0;
    }
  }

  @Test
  void milestonesRunInOrderOneTaskAtATime() throws Exception
  {
    // The log is synchronized because tasks may append to it from other threads while the test
    // thread reads it.
    List<String> log = Collections.synchronizedList(new ArrayList<>());
    List<RvTask> tasks = List.of(new Step("A", "M1", log), new Step("B", "M1", log), new Step("C", "M2", log));
    RvTaskManager mgr = new RvTaskManager(tasks, List.of("M1", "EMPTY", "M2"), 1);
    CountDownLatch finished = new CountDownLatch(1);
    List<Integer> completions = Collections.synchronizedList(new ArrayList<>());
    // The listener counts followup events that report a completed task, three expected, and
    // releases the latch on the finish event.
    mgr.addListener(e ->
    {
      if (e.getType() == RvTaskManager.EVENT_TYPE_FOLLOWUP && e.getStatus() == RvTaskManager.FOLLOWUP_SUCCESSFULL_TASK_COMPLETED)
        completions.add(1);
      if (e.isFinish())
        finished.countDown();
    });

    assertEquals(RvTaskManager.START_MILESTONE_SUCCESSFULL, mgr.start());
    // If no finish event arrives within 10 seconds, await returns false and the test fails instead
    // of hanging.
    assertTrue(finished.await(10, TimeUnit.SECONDS));
    // cap 1: B starts after A ends; the empty milestone is skipped; C waits for M1
    assertEquals(List.of("start A", "end A", "start B", "end B", "start C", "end C"), log);
    assertEquals(3, completions.size());
    assertEquals(0, mgr.nbTasksCurrentlyRunning());
  }

  @Test
  void milestoneListsAndBadIndex()
  {
    List<String> log = new ArrayList<>();
    Step a = new Step("A", null, log);
    // without milestones every task goes to the default one
    RvTaskManager mgr = new RvTaskManager(List.of(a), null, 2);
    // With a null milestone list the manager uses a single START milestone, and task A, which
    // named none, is placed in it.
    assertEquals(List.of("START"), mgr.milestones());
    assertEquals(List.of(a), mgr.getTaskList("START"));
    // Index 1 is past the one-element list, so startMilestone returns the out-of-bound code and no
    // task runs.
    assertEquals(RvTaskManager.START_MILESTONE_FAILED_INDEX_OUT_OF_BOUND, mgr.startMilestone(1));
    assertEquals(0, mgr.nbTasksCurrentlyRunning());
  }
}
