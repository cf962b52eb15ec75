package unnamed;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;

/** A spinner of a quantity with a unit, moved by steps (arrows, or drags at the edge of the field). */
public class NumberSpinner extends JSpinner {

	private static final long serialVersionUID = 1L;

	/** The unit and the value shown before one is set. */
	public BoundedValue<Unit> valueFormat;
	/** When true, a value is committed only when the field loses focus. */
	public boolean commitOnFocus;
	private final double step;

	public NumberSpinner(BoundedValue<Unit> valueFormat, double step) {
		this.valueFormat = valueFormat;
		this.step = step;
		setModel(new StepSpinnerModel(this));
	}

	public double getStep() {
		return this.step;
	}

	/** Moves the value by the given number of steps. */
	public void applyStep(double steps) {
		Object v = getValue();
		if (v instanceof BoundedValue) {
			@SuppressWarnings("unchecked")
			BoundedValue<Unit> cur = (BoundedValue<Unit>) v;
			setValue(new BoundedValue<Unit>(cur.getUnit(), cur.doubleValue() + steps * this.step));
		}
	}

	public JFormattedTextField getTextField2() {
		return ((JSpinner.DefaultEditor) getEditor()).getTextField();
	}
}
