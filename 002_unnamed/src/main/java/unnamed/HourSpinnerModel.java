package unnamed;

import javax.swing.SpinnerNumberModel;

/** The hours of the time picker: 0 to 23, going round from 23 to 0 and back. */
class HourSpinnerModel extends SpinnerNumberModel {

	final DateTimePickerDialog owner;

	HourSpinnerModel(DateTimePickerDialog owner, int hour) {
		super(hour, 0, 23, 1);
		this.owner = owner;
	}

	@Override
	public Object getNextValue() {
		int v = getNumber().intValue();
		return Integer.valueOf(v >= 23 ? 0 : v + 1);
	}

	@Override
	public Object getPreviousValue() {
		int v = getNumber().intValue();
		return Integer.valueOf(v <= 0 ? 23 : v - 1);
	}
}
