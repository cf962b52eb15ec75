package unnamed;

import java.awt.event.KeyEvent;

/** Decides which key events a capture takes. */
@FunctionalInterface
public interface KeyEventFilter extends WorkspaceBinding {

	boolean accept(KeyEvent e);

	/** As a binding, the filter takes the key presses it accepts. */
	@Override
	default boolean keyPressed(KeyEvent e) {
		return accept(e);
	}
}
