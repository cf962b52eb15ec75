package unnamed;

import java.util.EventListener;

/**
 * Told of an edit, with the changed values in a bag.
 */
public interface ChangeObserver extends EventListener {

	void onChanged(ItemChange change);
}
