package unnamed;

import java.awt.event.ActionEvent;

/**
 * An action event raised by code rather than by a component, carrying what started it.
 */
public class CommandEvent extends ActionEvent {

	private static final long serialVersionUID = 1L;

	private final transient Object origin;

	public CommandEvent(Object source, Object origin, int id, String command) {
		super(source, id, command);
		this.origin = origin;
	}

	public Object getOrigin() {
		return origin;
	}
}
