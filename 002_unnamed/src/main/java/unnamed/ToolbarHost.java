package unnamed;

import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.Date;

import javax.swing.AbstractAction;

/**
 * Background job of a {@link PatternDetector} finding the barres of both sides from their
 * segments, then turning them into groups of the project.
 */
class ToolbarHost extends Task {

	private final PatternDetector detector;

	ToolbarHost(PatternDetector detector, CellPanel panel) {
		super(panel);
		this.detector = detector;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();
		Cache group = begin(this, detector);

		Path dir = detector.workDir != null ? detector.workDir.resolve(detector.getTypeName()) : null;
		FileUtil.ensureExists(dir);
		FileUtil.clear(dir, false);

		for (int i = 0; i < 2; i++) {
			detector.getSide(i).generateFromImage(dir);
		}

		addOverlays(detector, group);
		CellPanel.end(getPanel());
		return null;
	}

	/**
	 * Prepares the panel of a detection task (its cancel button stops the task) and creates
	 * the group of the results, named after the detector type, in the project's default group.
	 */
	static Cache begin(Task task, PatternDetector detector) {
		CellPanel panel = task.getPanel();
		if (panel != null) {
			panel.setCancelAction(new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					task.stop();
				}
			});
		}
		CellPanel.begin(panel, "", 0.0);
		if (panel != null) {
			panel.setIndeterminate(false);
		}
		return Cache.create(ApplicationState.current(), detector.getTypeName(),
				detector.getModel().getCache(), true, true, new Date());
	}

	/** Builds the items of both sides, each in a group named after its side, under the group. */
	static void addOverlays(PatternDetector detector, Cache group) {
		for (int i = 0; i < 2; i++) {
			PageLayout2 side = detector.getSide(i);
			side.addOverlay(side.getLabel(), group, null);
		}
	}
}
