package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * A store of items that can be looked up: what it shows (its settings, its label and the cells of
 * its table row, its menu entries) and the items it provides (whether it can provide them, whether
 * it is ready, how many there are, every n-th of them).
 */
public interface Lookupable {

	/** The settings shown for the store. */
	Stream<Setting> streamItems();

	/** The label shown for the store in tables. */
	String getLabel2();

	/** The value of the table cell named by the key, given its arguments; null when there is none. */
	Object findOne(String key, String... args);

	/** The menu entries the store offers where the pointer is. */
	Collection<MenuItem> findAll(PointerContext context);

	/** Whether the store can provide its items. */
	boolean isSupported();

	boolean isVisible();

	/** Completes with true once the items can be read. */
	CompletableFuture<Boolean> isReady();

	/** The name of the kind of store. */
	String getKind();

	/** The number of items. */
	long size();

	/** Every n-th item (n = 1: all of them). */
	Iterator<CloudPoint> iterateEvery(int n);
}
