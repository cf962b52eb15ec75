package unnamed;

import java.util.EventListener;

/**
 * A view filtered by a search panel: told of each new filter and of the filter being cleared.
 */
public interface Selectable extends EventListener {

	void onFilter(FilterQuery query);

	void onClear(FilterQuery query);
}
