package unnamed;

/**
 * A box placed in a local frame, as an item of the project (the item counterpart of BoxShape): it spans
 * [uMin, uMax] x [vMin, vMax] x [wMin, wMax] along the axes of its frame.
 */
public class BoxItem extends BaseShape {

	private AxisFrame frame = new AxisFrame();
	private double uMin, vMin, wMin, uMax, vMax, wMax;
	private boolean solid;

	public BoxItem(ApplicationState settings, Project2 project) {
		super(settings, project);
	}

	/**
	 * A box centred on the origin of the frame, with the given half lengths, named; shown, pickable and
	 * solid as told. (The items made here are not added to the project: introduce and informWorld are kept
	 * for the callers of BoxShape.createWithName.)
	 */
	public static BoxItem createWithName(AxisFrame frame, Project2 project, double halfU, double halfV, double halfW,
			String name, float lineWidth, boolean introduce, boolean informWorld, boolean visible, boolean pickable,
			boolean solid) {
		BoxItem box = new BoxItem(ApplicationState.getCurrent(), project);
		box.setFrameExtents(frame, -halfU, -halfV, -halfW, halfU, halfV, halfW);
		box.setName(name, false);
		box.lineWidth = lineWidth;
		box.selectable = pickable;
		box.solid = solid;
		box.setVisibility(visible, false);
		return box;
	}

	/** Sets the box to span the given extents of the frame. */
	public void setFrameExtents(AxisFrame frame, double uMin, double vMin, double wMin, double uMax, double vMax,
			double wMax) {
		this.frame = new AxisFrame(frame);
		this.uMin = Math.min(uMin, uMax);
		this.vMin = Math.min(vMin, vMax);
		this.wMin = Math.min(wMin, wMax);
		this.uMax = Math.max(uMin, uMax);
		this.vMax = Math.max(vMin, vMax);
		this.wMax = Math.max(wMin, wMax);
		setDirty(true);
	}

	public AxisFrame getFrame() {
		return frame;
	}

	/** The length of the box along the frame's first axis, times the item's scale when scaled. */
	public double getLengthU(boolean scaled) {
		return (uMax - uMin) * (scaled ? getScale() : 1);
	}

	public double getLengthV(boolean scaled) {
		return (vMax - vMin) * (scaled ? getScale() : 1);
	}

	public double getLengthW(boolean scaled) {
		return (wMax - wMin) * (scaled ? getScale() : 1);
	}

	@Override
	public boolean isValid() {
		return frame != null && uMax > uMin && vMax > vMin && wMax > wMin;
	}

	@Override
	public boolean isSolid() {
		return solid;
	}

	@Override
	public double computeVolume() {
		return isValid() ? getLengthU(false) * getLengthV(false) * getLengthW(false) : -1;
	}
}
