package properties;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import util.Rv_DefaultColors;

import view.gen.IEventConsumer;

/**
 * JTextfield, which takes regards of the application state
 */
public class PM_TextField extends JTextField implements IEventConsumer.KeyboardOnly {

	/**
	 * Static, so one saved background is shared by every instance and restored on permanent focus
	 * loss.
	 */
	private static Color					DEfColor	= null;
	private static boolean				mbisFocused	= false;

	public PM_TextField() {
		JTextField thisTextfield = this;
		addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent event) {
				mbisFocused = true;
				RvAppState.getCurrent().pushConsumer((IEventConsumer) thisTextfield);
				selectAll();
				// Skips saving when the background already shows the highlight, so a repeated gain
				// doesn't store the highlight as the color to restore.
				if (!Rv_DefaultColors.selectedColor.equals(getBackground())) {
					DEfColor = getBackground();
				}
				setBackground(Rv_DefaultColors.selectedColor);
			}

			@Override
			public void focusLost(FocusEvent event) {
				// Temporary losses, such as switching windows, keep the registration, flag and
				// highlight in place.
				if (!event.isTemporary()) {
					RvAppState.getCurrent().removeConsumer((IEventConsumer) thisTextfield);
					mbisFocused = false;
					setBackground(DEfColor);
					SwingUtilities.invokeLater(new FocusGrabber(thisTextfield));
				}
			}
		});
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Reads the static flag, so it answers true while any instance holds focus.
		return mbisFocused;
	}

}
