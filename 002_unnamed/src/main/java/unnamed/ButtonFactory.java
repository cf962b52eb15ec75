package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Helpers for building buttons: lists of labels and icon paths, and actions from plain code.
 */
public class ButtonFactory {

	public static List<String> toList(String... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	public static List<String> listOf(String... items) {
		return toList(items);
	}

	/** The icon paths of a button, one per state (normal, rollover, pressed ...). */
	public static List<String> iconPaths(String... paths) {
		return toList(paths);
	}

	public static List<String> iconNames(String... names) {
		return toList(names);
	}

	/** An action that runs {@code code} when performed. */
	public static Action createAction(Runnable code) {
		return new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				code.run();
			}
		};
	}

	public static ActionListener toAction(Runnable code) {
		return e -> code.run();
	}

	public static ActionListener actionOf(Runnable code) {
		return toAction(code);
	}
}
