package unnamed;

import java.util.function.Consumer;

/** A cell of a spatial index, holding the items that lie in it. */
public interface IndexCell {

	/** Hands each item held in the cell to the action. */
	void forEachItem(Consumer<Object> action);
}
