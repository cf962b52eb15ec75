package unnamed;

import java.util.function.Consumer;

/**
 * Follows the constrained editing of a sphere: each value change told by the transform controller
 * reads the sphere's radius, keeps it as the current value and hands it to the drag callback.
 */
public class ConstraintListener implements ValueListener {

	private final SphereItem owner;
	private final Consumer<Double> onDrag;
	private double value;

	/** onRebuild is taken for the editors that rebuild the shape; the sphere is redrawn through onDrag. */
	public ConstraintListener(SphereItem owner, Consumer<Double> onDrag, Consumer<?> onRebuild) {
		this.owner = owner;
		this.onDrag = onDrag;
		this.value = owner.getRadius(false);
	}

	@Override
	public void onValueChanged(ValueEvent event) {
		this.value = this.owner.getRadius(false);
		this.onDrag.accept(this.value);
	}

	/** The current value of the constrained edit: the sphere's radius. */
	public double getValue() {
		return this.value;
	}
}
