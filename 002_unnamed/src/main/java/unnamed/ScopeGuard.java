package unnamed;

/**
 * A timed scope closed by try-with-resources: closing it ends the timing.
 */
@FunctionalInterface
public interface ScopeGuard extends AutoCloseable {

	@Override
	void close();
}
