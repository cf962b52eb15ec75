package unnamed;

import java.util.EventObject;

/**
 * An action happened on its source.
 */
public class ActionEvent extends EventObject {

	public ActionEvent(Object source) {
		super(source);
	}
}
