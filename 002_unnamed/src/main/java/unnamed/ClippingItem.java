package unnamed;

import demolition.RvClippingManager.ClippingState;

/** An item drawn in the 3D views that can clip the point clouds: isolate or exclude the points of its shape. */
public abstract class ClippingItem extends ProjectItem {

	private ClippingState itemMode = ClippingState.NONE;

	protected ClippingItem() {
	}

	protected ClippingItem(ApplicationState settings, Project2 project) {
		super(settings, project);
	}

	/** How the item clips the point clouds. */
	public ClippingState getItemMode() {
		return itemMode;
	}

	public void setItemMode(ClippingState mode) {
		this.itemMode = mode != null ? mode : ClippingState.NONE;
	}

	public ClippingState getFilterMode() {
		return itemMode;
	}

	/** True when the item has a shape that can clip. */
	public abstract boolean hasShape();

	/** The object as the given type, or null when it is none. */
	public static <T> T castTo(Object object, Class<T> type) {
		return type.isInstance(object) ? type.cast(object) : null;
	}
}
