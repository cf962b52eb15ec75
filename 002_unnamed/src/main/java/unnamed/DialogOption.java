package unnamed;

import javax.swing.WindowConstants;

/**
 * How a dialog reacts to its close button.
 */
public enum DialogOption {
	DISPOSE(WindowConstants.DISPOSE_ON_CLOSE),
	HIDE(WindowConstants.HIDE_ON_CLOSE),
	NOTHING(WindowConstants.DO_NOTHING_ON_CLOSE);

	private final int closeOperation;

	DialogOption(int closeOperation) {
		this.closeOperation = closeOperation;
	}

	public int getCloseOperation() {
		return closeOperation;
	}
}
