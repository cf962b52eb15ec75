package unnamed;

/** The edit modes of the two outer alignment entries of a style menu. */
public class EditModePair {

	public final EditMode left;
	public final EditMode right;

	public EditModePair(EditMode left, EditMode right) {
		this.left = left;
		this.right = right;
	}
}
