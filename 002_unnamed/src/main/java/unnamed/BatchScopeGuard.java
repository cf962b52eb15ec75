package unnamed;

/**
 * The scope of a batch timed by a {@link TimeSpan}: a time span records no batches, so closing it records
 * nothing.
 */
class BatchScopeGuard implements ScopeGuard {

	@Override
	public void close() {
	}
}
