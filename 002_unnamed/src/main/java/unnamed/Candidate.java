package unnamed;

import java.util.Comparator;
import java.util.function.Predicate;

/** The best of the values offered so far, shared safely between threads. */
public class Candidate {

	private Object best;

	public static Candidate create() {
		return new Candidate();
	}

	/** The value held, null when none was kept. */
	public synchronized Object get() {
		return best;
	}

	/** Whether a value is held and passes the test. */
	@SuppressWarnings("unchecked")
	public synchronized <T> boolean anyMatch(Predicate<T> test) {
		return best != null && test.test((T) best);
	}

	/** Keeps the value when none is held or it comes before the one held; true if kept. */
	@SuppressWarnings("unchecked")
	public synchronized <T> boolean offer(T value, Comparator<T> order) {
		if (best == null || order.compare(value, (T) best) < 0) {
			best = value;
			return true;
		}
		return false;
	}
}
