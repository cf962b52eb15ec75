package unnamed;

/**
 * The stopwatch handed out while profiling is off ({@link Stopwatch#create}): it keeps no samples, and its
 * scopes time nothing.
 */
class FallbackStopwatch extends Stopwatch {

	private static final ScopeGuard NO_SCOPE = () -> {
	};

	FallbackStopwatch(String name, int size) {
		super(name, size);
	}

	@Override
	public boolean isSampleDue(int interval) {
		return false;
	}

	@Override
	public ScopeGuard startAt(long weight) {
		return NO_SCOPE;
	}

	@Override
	public void stop() {
	}

	@Override
	public ScopeGuard startBatchAt(long weight) {
		return NO_SCOPE;
	}
}
