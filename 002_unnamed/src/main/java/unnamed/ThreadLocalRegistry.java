package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * One value per thread, made by the supplier on the thread's first {@link #get()}; every value made
 * is also kept so that all can be released later (as {@code database.RvDatabaseHelper.ThreadLocalList},
 * whose constructor this package cannot reach).
 */
public class ThreadLocalRegistry<T> {

	private final List<T> items = Collections.synchronizedList(new ArrayList<>());
	private final ThreadLocal<T> values;

	public ThreadLocalRegistry(Supplier<? extends T> supplier) {
		values = ThreadLocal.withInitial(() -> {
			T value = supplier.get();
			items.add(value);
			return value;
		});
	}

	/** This thread's value, made on first use. */
	public T get() {
		return values.get();
	}

	/** The values made so far, on every thread. */
	public List<T> getItems() {
		return items;
	}
}
