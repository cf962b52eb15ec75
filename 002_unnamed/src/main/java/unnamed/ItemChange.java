package unnamed;

import java.util.HashMap;

/** The values changed by an edit, by name, as told to a {@link ChangeObserver}. */
public class ItemChange extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
