package unnamed;

import java.awt.event.KeyEvent;

/** Handles a key event before the focused window; true when the event is taken. */
@FunctionalInterface
public interface KeyHandler {

	boolean handleKey(KeyEvent event);

	/** Whether other views may take the keyboard focus while this handler is registered. */
	default boolean isEditable() {
		return true;
	}
}
