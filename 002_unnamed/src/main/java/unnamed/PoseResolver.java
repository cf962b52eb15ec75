package unnamed;

/**
 * The pose (axis frame) that a shape is handled in within a view: a model view (the panel itself
 * or the one holding its canvas) poses shapes in their own frame, along the axis slot selected first in it.
 */
public class PoseResolver {

	/** The model view handled in, or null when the panel is no model view. */
	public final ModelView view;
	/** Index of the first axis slot selected in the model view, -1 when none. */
	public final int primaryIndex;

	public PoseResolver(Object panel) {
		this.view = panel instanceof ModelView ? (ModelView) panel
				: panel instanceof java.awt.Component
						? (ModelView) javax.swing.SwingUtilities.getAncestorOfClass(ModelView.class, (java.awt.Component) panel)
						: null;
		int index = -1;
		if (view != null) {
			for (Slot slot : Slot.values()) {
				if (view.hasSelection(slot)) {
					index = slot.ordinal();
					break;
				}
			}
		}
		this.primaryIndex = index;
	}

	public boolean hasModel() {
		return view != null;
	}

	public boolean hasPose() {
		return hasModel();
	}

	/** A copy of the shape's frame, or null when it has none. */
	public AxisFrame resolvePose(SelectableObject shape) {
		AxisFrame frame = shape != null ? shape.getFrame() : null;
		return frame != null ? new AxisFrame(frame) : null;
	}

	public AxisFrame poseFor(SelectableObject shape) {
		return resolvePose(shape);
	}

	/** The frame of the shape for the named mode (see {@link Registry3#resolveByName}). */
	public static AxisFrame resolveByName(SelectableObject shape, String mode, boolean preview) {
		return Registry3.resolveByName(shape, mode, preview);
	}
}
