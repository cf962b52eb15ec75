package unnamed;

import javax.swing.WindowConstants;

/**
 * How a dialog reacts to its close button.
 */
public enum DialogOption {
	DISPOSE(WindowConstants.DISPOSE_ON_CLOSE),
	HIDE(WindowConstants.HIDE_ON_CLOSE),
	NOTHING(WindowConstants.DO_NOTHING_ON_CLOSE),
	/** The button sets of a confirmation dialog (see ConfirmDialog): those that may be closed dispose. */
	NONE(WindowConstants.DO_NOTHING_ON_CLOSE),
	NONE_CLOSE(WindowConstants.DISPOSE_ON_CLOSE),
	OK(WindowConstants.DO_NOTHING_ON_CLOSE),
	OK_CLOSE(WindowConstants.DISPOSE_ON_CLOSE),
	YES_NO(WindowConstants.DO_NOTHING_ON_CLOSE),
	YES_NO_CANCEL(WindowConstants.DISPOSE_ON_CLOSE),
	VALIDATE_CANCEL(WindowConstants.DISPOSE_ON_CLOSE);

	private final int closeOperation;

	DialogOption(int closeOperation) {
		this.closeOperation = closeOperation;
	}

	public int getCloseOperation() {
		return closeOperation;
	}
}
