package unnamed;

import org.jogamp.java3d.BranchGroup;

/** The branch group of an item's view in a panel, holding the element it is shown for (see {@link ProjectItem#buildView}). */
public class RenderNode extends BranchGroup {

	/** A node shown for the reference element, kept as its user data. */
	public RenderNode(Object reference) {
		setUserData(reference);
		setCapability(BranchGroup.ALLOW_DETACH);
	}
}
