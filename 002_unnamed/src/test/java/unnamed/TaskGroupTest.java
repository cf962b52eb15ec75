package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** TaskGroup: runs its tasks on a pool and tells each listener how every task ended. */
class TaskGroupTest {

	private static Task task(String name, boolean fail) {
		Task t = new Task() {
			@Override
			public Integer doInBackground() {
				if (fail) {
					throw new IllegalStateException("broken");
				}
				return 1;
			}
		};
		t.setName(name);
		return t;
	}

	private static Map<String, LogEntry> run(TaskGroup group, boolean cancelFirst) throws InterruptedException {
		Map<String, LogEntry> ends = new ConcurrentHashMap<>();
		CountDownLatch done = new CountDownLatch(group.getTasks().size());
		group.addListener(e -> {
			ends.put(TaskGroup.getSource(e), e);
			done.countDown();
		});
		if (cancelFirst) {
			group.cancel();
		}
		group.start();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return ends;
	}

	@Test
	void reportsEachTaskAndItsError() throws Exception {
		Map<String, LogEntry> ends = run(new TaskGroup(List.of(task("ok", false), task("bad", true)), null, 2), false);
		assertFalse(ends.get("ok").isError());
		assertTrue(ends.get("bad").isError());
		assertEquals("finished", ends.get("bad").getType());
	}

	@Test
	void cancelledTasksAreReportedWithoutError() throws Exception {
		Map<String, LogEntry> ends = run(new TaskGroup(List.of(task("a", false)), null, 1), true);
		assertEquals("cancelled", ends.get("a").getType());
		assertFalse(ends.get("a").isError());
	}
}
