package unnamed;

import javax.swing.SpinnerNumberModel;

/** The seconds of the time picker: 0 to 59, going round from 59 to 0 and back. */
class SecondSpinnerModel extends SpinnerNumberModel {

	final DateTimePickerDialog owner;

	SecondSpinnerModel(DateTimePickerDialog owner, int second) {
		super(second, 0, 59, 1);
		this.owner = owner;
	}

	@Override
	public Object getNextValue() {
		int v = getNumber().intValue();
		return Integer.valueOf(v >= 59 ? 0 : v + 1);
	}

	@Override
	public Object getPreviousValue() {
		int v = getNumber().intValue();
		return Integer.valueOf(v <= 0 ? 59 : v - 1);
	}
}
