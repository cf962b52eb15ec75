package unnamed;

import java.util.List;

import tuples.Matrices.Mat4d;

/**
 * A structure change of an element: what changed, at which phase, and the data of the change.
 */
public class StructureChangeEvent {

	private final ChangeType type;
	private final BaseElement element;
	private Cache cache;
	private Phase phase = Phase.END;
	private Mat4d matrix;
	private List<ConfigEvent> members;
	private List<ConfigEvent> removedItems;

	/** Stage of a change that is reported while it runs. */
	public enum Phase {
		START, RUNNING, END
	}

	public StructureChangeEvent(ChangeType type, BaseElement element) {
		this.type = type;
		this.element = element;
	}

	public ChangeType getType() {
		return type;
	}

	public ChangeType getKind() {
		return type;
	}

	public BaseElement getElement() {
		return element;
	}

	public Cache getCache() {
		return cache;
	}

	public StructureChangeEvent setCache(Cache cache) {
		this.cache = cache;
		return this;
	}

	public Phase getPhase() {
		return phase;
	}

	public boolean hasMatrix() {
		return matrix != null;
	}

	public Mat4d getMatrix() {
		return matrix;
	}

	public StructureChangeEvent setMatrix(Mat4d matrix) {
		this.matrix = matrix;
		return this;
	}

	public List<ConfigEvent> getMembers() {
		return members;
	}

	public List<ConfigEvent> getRemovedItems() {
		return removedItems;
	}

}
