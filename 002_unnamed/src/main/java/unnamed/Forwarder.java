package unnamed;

/** The value change of a transform panel as its value listeners get it: the panel's value, on the axis constraint. */
class Forwarder extends ValueEvent {

	private final TransformPanel panel;

	Forwarder(TransformPanel panel) {
		super(TransformController.getInstance(), Anchor.SUPER_CONSTRAINT_ON_AXIS_MODIFIED);
		this.panel = panel;
	}

	public TransformPanel getPanel() {
		return panel;
	}

	/** The panel's value, in metres or radians. */
	public Double getValue() {
		return panel.getValue();
	}
}
