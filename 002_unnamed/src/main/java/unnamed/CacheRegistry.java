package unnamed;

import rv3D.NotNull;

import resource.ResourceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A registry for managing multiple {@link KeyedCache} instances. Caches of the same key and
 * data type are not duplicated. Provides retrieval, bulk operations and statistics.
 * <p></p>
 * A scheduled task calls {@link #tick()} on a single background thread at a fixed interval.
 */
public class CacheRegistry {

	@NotNull
	public static final  CacheRegistry INSTANCE      = new CacheRegistry();
	private static final int           intervalSeconds = 4;

	@NotNull
	final List<KeyedCache<?, ?>>  caches = new CopyOnWriteArrayList<>();
	@NotNull
	private final ScheduledExecutorService scheduler;

	public CacheRegistry() {
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(this::tick, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
	}

	/**
	 * Retrieves a cache or creates a new one if none exists that matches the specified key and data types.
	 *
	 * @param keyType  The key type.
	 * @param dataType The data type.
	 * @param <TKey>   The key type.
	 * @param <TData>  The data type.
	 *
	 * @return A {@link KeyedCache} that matches the key and data types.
	 */
	@NotNull
	<TKey, TData> KeyedCache<TKey, TData> getOrCreate(@NotNull Class<TKey> keyType, @NotNull Class<TData> dataType) {
		for (var c : caches) {
			var match = c.asType(keyType, dataType);
			if (match != null)
				return match;
		}
		var cache = new KeyedCache<>(keyType, dataType);
		caches.add(cache);
		return cache;
	}

	/**
	 * Calls {@link KeyedCache#clearAll()} on every managed cache. Run by the scheduler.
	 */
	public void tick() {
		for (var c : caches)
			c.clearAll();
	}

	/**
	 * Evicts all expired entries across all managed caches.
	 */
	public void evictExpiredAll() {
		for (var c : caches)
			c.evictExpired();
	}

	/**
	 * Retrieves the total number of managed caches.
	 *
	 * @return The number of caches.
	 */
	public int count() {
		return caches.size();
	}

	/**
	 * Calculates the total number of entries across all managed caches.
	 *
	 * @return The total number of entries.
	 */
	public long totalEntries() {
		long size = 0;
		for (var c : caches)
			size += c.size();
		return size;
	}

	/**
	 * Retrieves the default executor for asynchronous operations.
	 *
	 * @return the executor.
	 */
	public Executor executor() {
		return ResourceManager.ResourceObtainingExecutor;
	}

	/**
	 * Sums the statistics of all managed caches.
	 *
	 * @return A {@link SizeStats} containing the cumulative statistics.
	 */
	protected SizeStats getStats() {
		var usage = new SizeStats(0, 0);
		for (var c : caches)
			usage = usage.add(c.getStats());
		return usage;
	}
}
