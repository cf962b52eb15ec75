package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/** Brings the adjustment panel of the settings dialog up to date when it gains the focus. */
class AdjustmentFocusListener extends FocusAdapter {

	final SettingsDialog3 owner;
	private final Runnable onFocus;
	private final Runnable onFocusExtra;

	AdjustmentFocusListener(SettingsDialog3 owner, Runnable onFocus, Runnable onFocusExtra) {
		this.owner = owner;
		this.onFocus = onFocus;
		this.onFocusExtra = onFocusExtra;
	}

	@Override
	public void focusGained(FocusEvent e) {
		onFocus.run();
		onFocusExtra.run();
	}
}
