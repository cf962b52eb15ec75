package unnamed;

/**
 * An object to assist with using the Stopwatch class in try-with-resources blocks.
 */
final class TimerScope implements ScopeGuard {

    final long startTime;
    final int index; // slot in the stopwatch's durations written on close
    final Stopwatch timings;

    TimerScope(Stopwatch timings, int index) {
        this.timings = timings;
        this.index = index;
        startTime = System.nanoTime();
    }

    @Override
    public void close() {
        timings.durations[index] = System.nanoTime() - startTime;
    }
}
