package unnamed;

import java.util.List;

/**
 * The items found by the survey file checks, by the check that reported them.
 */
public interface Catalog {

	List<Item> getItems(Category category);
}
