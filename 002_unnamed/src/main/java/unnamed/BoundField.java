package unnamed;

/**
 * A number field: a spinner showing the quantity of its value model, each edit written back to the model
 * through the field's binding (and refused when the binding does not allow editing).
 */
public class BoundField {
	private final FieldController controller;
	private final NullHandler<Object> model;
	private final Accessor.FieldBinding<Object> binding;
	private final NumberSpinner spinner;

	@SuppressWarnings("unchecked")
	public BoundField(FieldController controller) {
		this.controller = controller;
		this.model = (NullHandler<Object>) controller.getValue();
		this.binding = (Accessor.FieldBinding<Object>) controller.getBinding();
		Object value = binding.read(model);
		this.spinner = new NumberSpinner((BoundedValue<Unit>) value, 1);
		this.spinner.setValue(value);
		this.spinner.setEnabled(binding.getMode(model) == EditMode.ENABLED);
		this.binding.setComponent(spinner);
		this.spinner.addChangeListener(e -> setValue(spinner.getValue()));
	}

	public FieldController getController() {
		return controller;
	}

	public NullHandler<Object> getModel() {
		return model;
	}

	/** The spinner showing the value. */
	public NumberSpinner getComponent() {
		return spinner;
	}

	/** The value shown in the field. */
	public Object getValue() {
		return spinner.getValue();
	}

	/** Shows {@code value} in the field. */
	public void accept(Object value) {
		spinner.setValue(value);
	}

	/** Writes {@code value} to the model through the binding; false when refused. */
	public boolean setValue(Object value) {
		return binding.write(model, value);
	}

	/** The spinner, as the editor of the field. */
	public NumberSpinner getEditor() {
		return spinner;
	}

	/** The spinner, as the widget a panel lays out. */
	public NumberSpinner getWidget() {
		return spinner;
	}

	/** The quantity shown, in the unit of the field. */
	public NumberUnit getBounded() {
		Object v = spinner.getValue();
		if (v instanceof BoundedValue) {
			BoundedValue<?> b = (BoundedValue<?>) v;
			return new NumberUnit((Unit) b.getUnit(), b.doubleValue());
		}
		double d = v instanceof Number ? ((Number) v).doubleValue() : spinner.valueFormat.doubleValue();
		return new NumberUnit(spinner.valueFormat.getUnit(), d);
	}
}
