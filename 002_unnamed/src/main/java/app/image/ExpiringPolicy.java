package app.image;

/**
 * Policy which accepts values until a deadline has passed.
 *
 * Once the deadline has passed, every value is marked as invalid.
 *
 * @param <T> value which can be accessed from {@link ValueHolder}
 */
public class ExpiringPolicy<T> implements Filter<T> {

	private long deadline;

	/**
	 * Create a policy which expires in the given number of milliseconds.
	 *
	 * @param delay number of milliseconds until the deadline
	 */
	public ExpiringPolicy(long delay) {
		deadline = System.currentTimeMillis() + delay;
	}

	public void reset(long nextDelay) {
		deadline = System.currentTimeMillis() + nextDelay;
	}

	@Override
	public boolean isValid(ValueHolder<? extends T> container) {
		return System.currentTimeMillis() <= deadline;
	}

	@Override
	public boolean expires() {
		return true;
	}

}
