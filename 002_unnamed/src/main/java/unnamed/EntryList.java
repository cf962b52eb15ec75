package unnamed;

import java.util.ArrayList;

/**
 * The entries of a level, in order.
 */
public class EntryList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;
}
