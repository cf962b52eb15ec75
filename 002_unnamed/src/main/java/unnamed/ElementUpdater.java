package unnamed;

import app.de.RvDEElement;
import deviation.RvDeviationAnalysisHelper;

/** Runs the deviation analysis of an element through deviation.RvDeviationAnalysisHelper. */
final class ElementUpdater {

	private ElementUpdater() {
	}

	/**
	 * Analyses the deviation of the document's group (all its items), at the voxel size, with the
	 * tolerance and limit of the analysis; with fireEvents the updated items are told. An element with
	 * no group behind it (a single item) is left as it is. The task's progress is set by the caller.
	 */
	static void update(ConfigEvent source, float voxelSize, double tolerance, double limit, Task task,
			float progressRange, boolean fireEvents) {
		RvDEElement element = source instanceof ProjectDocument ? ((ProjectDocument) source).getCache() : null;
		if (element != null) {
			RvDeviationAnalysisHelper.doDeviationAnalysis(element, voxelSize, tolerance, limit, null, progressRange,
					fireEvents);
		}
	}
}
