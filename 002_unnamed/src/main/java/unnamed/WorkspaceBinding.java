package unnamed;

import java.awt.event.KeyEvent;

/**
 * An input binding attached to the workspace: it sees key presses and drag states while it is active.
 * By default a binding takes nothing.
 */
public interface WorkspaceBinding {

	/** @return true when the key press is taken */
	default boolean keyPressed(KeyEvent event) {
		return false;
	}

	/** Whether the binding takes part in the drag described by {@code limits}. */
	default boolean accept(AxisLimits limits) {
		return false;
	}

	default void onEvent(AxisLimits limits) {
	}

	default boolean isActive() {
		return false;
	}
}
