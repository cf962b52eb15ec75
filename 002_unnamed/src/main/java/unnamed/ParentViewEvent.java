package unnamed;

import java.util.EventObject;

/** A change of a project tree's view; the source is the view. */
public class ParentViewEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ParentViewEvent(Object source) {
		super(source);
	}
}
