package unnamed;

/** The minutes of the time picker: 0 to 59, going round like the seconds (see SecondSpinnerModel). */
class MinuteSpinnerModel extends SecondSpinnerModel {

	MinuteSpinnerModel(DateTimePickerDialog owner, int minute) {
		super(owner, minute);
	}
}
