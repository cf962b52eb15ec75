package unnamed;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * What a walk over the points of several nodes needs: the regions kept and left out, the filter of
 * the points, the read mode, the nodes loaded for the walk, and the task whose progress it moves up
 * to the given end.
 */
public class TraversalRequest {

	private final List<Constraint> regions;
	private final List<Constraint> excluded;
	private final Predicate<CloudPoint> filter;
	private final int mode;
	private final Map<TileNode, TileNode> loaded;
	private final ProgressTask task;
	private final int progressEnd;

	public TraversalRequest(List<Constraint> regions, List<Constraint> excluded, Predicate<CloudPoint> filter, int mode,
			Map<TileNode, TileNode> loaded, ProgressTask task, int progressEnd) {
		this.regions = regions;
		this.excluded = excluded;
		this.filter = filter;
		this.mode = mode;
		this.loaded = loaded;
		this.task = task;
		this.progressEnd = progressEnd;
	}

	public List<Constraint> getRegions() {
		return regions;
	}

	public List<Constraint> getExcluded() {
		return excluded;
	}

	public Predicate<CloudPoint> getFilter() {
		return filter;
	}

	public int getMode() {
		return mode;
	}

	public Map<TileNode, TileNode> getLoaded() {
		return loaded;
	}

	public ProgressTask getTask() {
		return task;
	}

	public int getProgressEnd() {
		return progressEnd;
	}
}
