package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Builds the task group that works the items out again (the auto-detection of 001 orys.orga.RvAlgoDAC): one
 * task per item with something to do, at most three at once. The point-cloud detection of 001 works on its own
 * element items; the items here are fitted again to their points instead ({@link SelectableObject#traceOutline}).
 */
public class TaskBuilder {

	/** As 001 RvDUS.nbMaxThreadsAllowed. */
	private static final int THREADS = 3;

	/** The editor told when an item it shows was worked out; null for none. */
	private static volatile EditorPanel3D editor;

	public static void setEditor(EditorPanel3D panel) {
		editor = panel;
	}

	/**
	 * @param items the items that may be worked out
	 * @param actions per item (same order) the flags of what to do; an item without a set flag is left out
	 * @param projectName the name of the project (the acquisition the work is for)
	 * @param options the options of the work
	 * @param report the report of the work
	 * @return the group of tasks, not started, or null when no item has anything to do
	 */
	public static TaskGroup build(List<SelectableObject> items, List<PropertyMap> actions, String projectName,
			PropertyMap options, HelpInfo report) {
		final List<Task> tasks = new ArrayList<>();
		final List<String> milestones = new ArrayList<>();
		for (int idx = 0; idx < items.size(); idx++) {
			if (!actions.get(idx).containsValue(Boolean.TRUE)) {
				continue;
			}
			final SelectableObject item = items.get(idx);
			final Task task = new Task() {
				@Override
				public Integer doInBackground() {
					super.doInBackground();
					if (item.traceOutline()) {
						item.setModified(new Date(), true);
						item.notifyChange(ChangeType.RECALCULATE_SHAPE, false);
						final EditorPanel3D panel = editor;
						if (panel != null) {
							SwingUtilities.invokeLater(() -> {
								if (panel.getSelectedItem() == item) {
									panel.updateView(true, false);
								}
							});
						}
					}
					return 0;
				}
			};
			task.setName(item.getName());
			tasks.add(task);
			milestones.add(item.getName());
		}
		return tasks.isEmpty() ? null : new TaskGroup(tasks, milestones, THREADS);
	}
}
