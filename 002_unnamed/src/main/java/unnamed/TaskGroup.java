package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tasks run together on a fixed number of threads. Listeners hear a log entry as each task ends
 * (the task's name under {@link #SOURCE}, the group under {@link #GROUP}); task listeners among them
 * are also told the task finished.
 */
public class TaskGroup {

	public static final String SOURCE = "source";
	public static final String GROUP = "group";

	private final List<Task> tasks;
	private final List<String> groups;
	private final int threads;
	private final List<LogEventListener> listeners = new CopyOnWriteArrayList<>();
	private ExecutorService executor;

	public TaskGroup(List<? extends Task> tasks, List<String> groups, int threads) {
		this.tasks = new ArrayList<>(tasks);
		this.groups = groups != null ? groups : Collections.emptyList();
		this.threads = Math.max(1, threads);
	}

	public List<Task> getTasks() {
		return tasks;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void addListener(LogEventListener l) {
		listeners.add(l);
	}

	public void removeListener(LogEventListener l) {
		listeners.remove(l);
	}

	/** Runs every task, at most the given number at once. */
	public synchronized void start() {
		if (executor != null) {
			return;
		}
		executor = Executors.newFixedThreadPool(threads);
		for (Task task : tasks) {
			executor.submit(() -> {
				boolean error = false;
				try {
					task.run();
					task.get();
				} catch (Exception e) {
					error = !task.isCancelled();
				}
				finished(task, error);
			});
		}
		executor.shutdown();
	}

	/** Stops every task, running or waiting. */
	public synchronized void cancel() {
		for (Task task : tasks) {
			task.stop();
		}
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	private void finished(Task task, boolean error) {
		PropertyMap properties = new PropertyMap();
		properties.put(SOURCE, task.getName());
		properties.put(GROUP, this);
		LogEntry entry = new LogEntry(task.isCancelled() ? "cancelled" : "finished", error, properties);
		Map<String, Object> values = new HashMap<>();
		values.put(SOURCE, task.getName());
		for (LogEventListener l : listeners) {
			l.onProgress(entry);
			if (l instanceof TaskEventListener) {
				((TaskEventListener) l).onTaskFinished(new TaskEvent(task, values));
			}
		}
	}

	/** The name of the task a log entry of a group tells of. */
	public static String getSource(LogEntry event) {
		Object source = event.getProperties() != null ? event.getProperties().get(SOURCE) : null;
		return source != null ? source.toString() : null;
	}
}
