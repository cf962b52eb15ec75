package ui.edition;

import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to keep track of all the edition event listeners and class assigned to
 * objects.
 * <br>
 * Will be static.
 *
 */
public class RvEditionEventManager {
	
	/* Fields */
	
	private static Map<IRvEditable, List<RvEditionEventListener>> s_map = new WeakHashMap<>();
	
	
	/* Methods */
	
	/**
	 * Get the list of listeners associated to the given edit parameter object.
	 * If the edit parameter is not in the map yet, this will add a new
	 * entry for it.
	 */
	public static List<RvEditionEventListener> getListeners (IRvEditable editable) {
		// Even a read creates and stores an empty list for an unknown editable, so removeListener
		// and dispatch also add map entries.
		List<RvEditionEventListener> ret = s_map.get(editable);
		if (ret == null) {
			ret = new ArrayList<>();
			s_map.put(editable, ret);
		}
		return ret;
	}
	
	/**
	 * Add the given listener to the list of listeners for
	 * the given edit parameter.
	 * <br>
	 * If the listener is already there, it won't be added again.
	 * <br>
	 * Does the same as {@link IRvEditable#addEditionEventListener(RvEditionEventListener)}.
	 */
	public static void addListener (IRvEditable editable, RvEditionEventListener listener) {
		List<RvEditionEventListener> list = getListeners(editable);
		// Duplicate listeners are ignored; equality follows the listener's equals.
		if (!list.contains(listener))
			list.add(listener);
	}
	
	/**
	 * Removes the given listener from the list of listeners 
	 * for the given edit param.
	 * <br>
	 * Does the same as {@link IRvEditable#removeEditionEventListener(RvEditionEventListener)}.
	 */
	public static void removeListener (IRvEditable editable, RvEditionEventListener listener) {
		List<RvEditionEventListener> list = getListeners(editable);
		list.remove(listener);
	}
	
	public static void emptyList (IRvEditable editable) {
		// The list is replaced, not cleared, so a caller still holding the previous list from
		// getListeners keeps the old listeners.
		s_map.put(editable, new ArrayList<>());
	}
	
}
