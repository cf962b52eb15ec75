package util.profiling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.stream.IntStream;

import util.logging.Rvlog;

/**
 * This class wraps up a series of timing samples or a running average. It can
 * be used for quick profiling, logging the timings to the debug log.
 * 
 * Nothing is logged when the PROFILE constant is false.
 */
public class RvProfiler implements AutoCloseable {

	/**
	 * Lets Averager.make turn profiling on at runtime. RvProfiler.close only checks PROFILE and
	 * ignores this flag.
	 */
	private static boolean PROFILE_FORCED = false;

	public static void setProfilingEnabled(boolean v) {
		PROFILE_FORCED = v;
	}

	// turn this on/off if you'd like to profile in Java eclipse
	private static final boolean PROFILE_IN_ECLIPSE = false;
	private static final boolean PROFILE = false || PROFILE_IN_ECLIPSE;

	private String m_name;

	private long m_startTime;
	private int m_currentSample;
	final long m_samples[];
	final String m_sampleNames[];

	// Minimal total duration (ms) for the timings to be logged
	private long m_minTime = 0;
	private long m_millis;

	public RvProfiler(String name, int numSamples) {
		m_name = name;
		m_samples = new long[numSamples];
		restart();
		m_sampleNames = new String[numSamples];
		// Default sample names are their indices, e.g. "0", "1", so close can always print a
		// label.
		Arrays.setAll(m_sampleNames, Integer::toString);
	}

	public void triggerWhen(long duration) {
		this.m_minTime = duration;
	}

	private static List<Long> createList() {
		return Collections.synchronizedList(new ArrayList<Long>());
	}

	private RvProfiler(String name, String... sampleNames) {
		this(name, sampleNames.length);
		for (int i = 0; i < sampleNames.length; ++i) {
			m_sampleNames[i] = sampleNames[i];
		}
	}

	@SuppressWarnings("null")
	public void restart() {
		m_startTime = System.currentTimeMillis();
		m_currentSample = 0;
	}

	public void tick(String tickName) {
		// Ticks beyond the capacity given to the constructor are silently dropped.
		if (m_currentSample >= m_samples.length) {
			return;
		}
		m_sampleNames[m_currentSample] = tickName;
		tick();
	}

	public void tick() {
		if (m_currentSample >= m_samples.length) {
			return;
		}
		long millis = System.currentTimeMillis();
		m_samples[m_currentSample++] = millis;
	}

	private boolean passesThreshold() {
		// Timings are logged only when the total duration reaches the threshold. The default
		// threshold of 0 logs every run.
		if (m_millis >= m_minTime) {
			return true;
		}
		return false;
	}

	@Override
	public void close() {
		if (!PROFILE)
			return;

		m_millis = System.currentTimeMillis() - m_startTime;

		if (passesThreshold()) {
			StringBuilder sb = new StringBuilder(m_name);
			// Each logged step is the time since the previous tick, and the first one is measured
			// from the start. Slots never ticked still hold 0 and are printed as if ticked.
			long tally = m_startTime;
			for (int i = 0; i < m_sampleNames.length; ++i) {
				String string = m_sampleNames[i];
				sb.append('\n').append(string).append(" : ");
				long t = m_samples[i];
				sb.append(Rvlog.durationBetweenMilli(tally, t));
				tally = t;
			}
			sb.append("\ntotal : ").append(Rvlog.durationMilli(m_millis));
			Rvlog.logger.debug(sb.toString());
		}
	}

	/// Sample handle, closed with try-with-resources semantics.
	@FunctionalInterface
	public static interface Sample extends AutoCloseable {
		@Override
		void close();
	}

	/// Sample that records nothing.
	private static final class NullSample implements Sample {
		@Override
		public void close() {
		}
	}

	public static class Averager {
		private String m_name;
		private final long[] m_samples;
		private final long[] m_sampleSizes;
		private final int m_sampleLength;

		// Sample recorded asynchronously into a reserved slot.
		private final class DelayedSample implements Sample {
			final long start;
			final int index;

			DelayedSample(int index) {
				this.index = index;
				this.start = System.nanoTime();
			}

			@Override
			public void close() {
				m_samples[index] = System.nanoTime() - start;
			}
		}

		private int m_tail = 0;
		private int m_head = 0;
		// -1 means no sample is running; start() checks it to detect an unclosed sample
		private long m_tick = -1;
		// use one function to fill sample spot
		protected final Sample m_closer = this::end;

		private Averager(String name, int numSamples) {
			super();
			m_samples = new long[numSamples];
			m_sampleSizes = new long[numSamples];
			m_sampleLength = numSamples;
			m_name = name;
		}

		/// Get name
		@SuppressWarnings("null")
		public String name() {
			return m_name;
		}

		// true when the number of recorded samples is a multiple of the given value
		public boolean isModulo( int samples) {
			if ( m_head % samples == 0 )
				return true;
			return false;
		}

		/** Generally use try-with-resources semantics */
		public final Sample start() {
			return start(1);
		}

		/** Generally use try-with-resources semantics */
		public Sample start(long size) {
			// Only one synchronous sample may be open at a time, so calling start again before
			// close throws.
			if (m_tick != -1) {
				throw new IllegalStateException("a sampler was not closed.");
			}
			m_tick = System.nanoTime();
			// Slots are used in a ring. The index wraps with head modulo capacity, e.g. with 4
			// slots the sixth sample goes to slot 1.
			m_sampleSizes[m_head % m_samples.length] = size;
			// Once tail passes capacity, both counters drop by a whole ring. Their difference, the
			// count of stored samples, stays the same while head stays bounded.
			if (m_tail > m_sampleLength) {
				m_tail -= m_sampleLength;
				m_head -= m_sampleLength;
			}
			return m_closer;
		}

		public void end() {
			long sample = System.nanoTime() - m_tick;
			m_samples[m_head % m_samples.length] = sample;
			++m_head;
			// Once the ring is full, tail moves along with head, so head minus tail is never more
			// than capacity.
			if (m_head > m_sampleLength) {
				++m_tail;
			}
			m_tick = -1;
		}

		public void clear() {
			m_head = 0;
			m_tail = 0;
		}

		/** Statistics of the sample durations divided by their sizes, in ms */
		public DoubleSummaryStatistics stats() {
			// The indices used here run from 0 to the count of stored samples, not over the ring
			// positions. Once the ring is full, this means every slot.
			int len = m_head - m_tail;
			return IntStream.range(0, len)
					.filter(i -> ((m_samples[i] != -1) && (m_sampleSizes[i] != 0)))
					.mapToDouble((i) -> m_samples[i] / (1_000_000.0 * m_sampleSizes[i]))
					.summaryStatistics();
		}

		public static Averager make(String s, int numSamples, boolean active) {
			// Without profiling, or with no samples, a shared do-nothing instance is returned, so
			// callers never need a null check.
			if (active && (PROFILE || PROFILE_FORCED) && numSamples > 0) {
				return new Averager(s, numSamples);
			} else {
				return NullAvg;
			}
		}

		private static Averager NullAvg = new Averager("null", 0) {
			@Override
			public Sample start(long size) {
				return m_closer;
			}

			@Override
			public void end() {
			}

			@Override
			public Sample startAsync(long size) {
				return new NullSample();
			}
		};

		public final Sample startAsync() {
			return startAsync(1);
		}

		public Sample startAsync(long size) {
			int index;
			// Reserving a slot is synchronized on the array, so concurrent async samples get
			// distinct indices. Timing itself happens outside the lock.
			synchronized (m_samples) {
				index = m_head % m_sampleLength;
				++m_head;
				if (m_tail > m_sampleLength) {
					m_tail -= m_sampleLength;
					m_head -= m_sampleLength;
				}
				if (m_head > m_sampleLength) {
					++m_tail;
				}
			}
			// Marker for a pending sample, replaced when the sample is closed.
			m_samples[index] = -1;
			m_sampleSizes[index] = size;
			return new DelayedSample(index);
		}
	}
}
