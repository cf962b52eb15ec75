package unnamed;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Runs tasks of the user interface later or repeatedly, on one shared daemon thread (delays and periods
 * in milliseconds), and shows the context menu of items at a point.
 */
public final class Scheduler {

	private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Scheduler");
		t.setDaemon(true);
		return t;
	});

	private static final Map<Runnable, ScheduledFuture<?>> TASKS = new ConcurrentHashMap<>();

	private Scheduler() {
	}

	/** Runs the task once after the delay. */
	public static ScheduledFuture<?> schedule(Runnable task, long delay) {
		return schedule(task, delay, 0L);
	}

	/** Runs the task after the delay, then every period when it is positive; replaces its earlier run. */
	public static ScheduledFuture<?> schedule(Runnable task, long delay, long period) {
		ScheduledFuture<?> old = TASKS.remove(task);
		if (old != null) {
			old.cancel(false);
		}
		ScheduledFuture<?> f = period > 0 ? EXECUTOR.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS)
				: EXECUTOR.schedule(() -> {
					TASKS.remove(task);
					task.run();
				}, delay, TimeUnit.MILLISECONDS);
		TASKS.put(task, f);
		return f;
	}

	/** The pending run of the task, or null when it has none. */
	public static ScheduledFuture<?> get(Runnable task) {
		ScheduledFuture<?> f = TASKS.get(task);
		return f != null && !f.isDone() ? f : null;
	}

	/** Shows at (x, y) of the component the menu the given items offer there; enabled or not. */
	public static void show(int x, int y, Component invoker, List<?> items, boolean enabled) {
		MenuModel model = new MenuModel().setEnabled(enabled);
		for (Object o : items) {
			if (o instanceof Attributed a) {
				for (MenuItem item : a.getItems(new PointerContext(invoker, a, x, y))) {
					model.addEntry(item, null);
				}
			}
		}
		SwingUtilities.invokeLater(() -> PopupLauncher.show(model, invoker, x, y));
	}
}
