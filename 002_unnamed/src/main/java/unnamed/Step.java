package unnamed;

/**
 * A face of a mesh group: the indices of its vertices, and of the normal at each.
 */
public class Step extends IndexLists {

	public Step() {
	}

	public Step(Step other) {
		super(other);
	}

	public void addVertex(int index) {
		addFirstIndex(index);
	}

	public void addNormal(int index) {
		addThirdIndex(index);
	}
}
