package unnamed;

/**
 * The box drawn for an item of the plate views, owned by the item and placed under a parent: a box item of
 * the extents of a frame, with the faces of a mask shown.
 */
public class BoxShapeNode extends BoxItem {

	private final ProjectItem owner;
	private boolean[] faceMask = new boolean[6];

	public BoxShapeNode(ProjectItem owner, ApplicationState settings, String label, ProjectItem parent) {
		super(settings, owner != null ? owner.getProject() : null);
		this.owner = owner;
		setLabel(label);
		setParentItem(parent);
	}

	/** Sets the box to span [uMin, uMax] x [vMin, vMax] x [wMin, wMax] in the frame. */
	public void setExtents(AxisFrame frame, double uMin, double vMin, double wMin, double uMax, double vMax, double wMax) {
		setFrameExtents(frame, uMin, vMin, wMin, uMax, vMax, wMax);
	}

	/** Which of the six faces are shown (-u, +u, -v, +v, -w, +w). */
	public void setFaceMask(boolean[] mask) {
		this.faceMask = mask.clone();
		setDirty(true);
	}

	public ProjectItem getOwner() {
		return owner;
	}
}
