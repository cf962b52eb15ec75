/*
 * Keeps one cache store per exact pair of key class and data class, and a daemon single-thread
 * scheduler that runs gc over every store every four seconds, starting four seconds after
 * construction. Stores are added by getOrCreateStore and are never removed. gc, freeEmpty,
 * numCaches and computeSizeBytes walk the store list and act on, or sum over, each store.
 */
package cache;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import resource.ResourceManager;

import rv3D.NotNull;
import rv3D.Nullable;

/** Holds cache objects and coordinates garbage disposal. */
public class CacheManager
{
    /**
     * Byte totals split by whether a cached value is held strongly or only through a weak
     * reference; increment returns a new bundle with both fields summed and leaves both operands
     * unchanged.
     */
    public record SizeBundle (long strongBytes, long weakBytes)
    {
        SizeBundle increment (SizeBundle with)
        {
            return new SizeBundle(
                this.strongBytes()+with.strongBytes(),
                this.weakBytes()+with.weakBytes()
            );
        }
    }

    /** The global default cache manager. */
    public static final @NotNull CacheManager DEFAULT = new CacheManager();
    /**
     * Seconds both before the first scheduled gc and between runs.
     */
    private static final int DELAY = 4;

    /**
     * Copy-on-write list, so gc can iterate on the cleaning thread while getOrCreateStore
     * may add from another thread.
     */
    @NotNull
    final List<CacheStore<?,?>> m_stores = new CopyOnWriteArrayList<>();
    private @NotNull final ScheduledExecutorService m_cleaningExecutor;

    public CacheManager ()
    {
        // A daemon thread, so the scheduler does not keep the JVM running.
        m_cleaningExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        // Scheduled in the constructor, so DEFAULT starts its cleaning task as soon as this class
        // is initialised.
        m_cleaningExecutor.scheduleAtFixedRate(this::gc, DELAY, DELAY, TimeUnit.SECONDS);
    }

    <TKey,TData> @NotNull CacheStore<TKey,TData> getOrCreateStore ( @NotNull Class<TKey> keyClass, @NotNull Class <TData > dataClass)
    {
        // Linear scan where the first exact match wins; cast compares Class objects by identity,
        // so a subclass of the requested key or data class never matches.
        for (CacheStore<?,?> store : m_stores) {
            @Nullable CacheStore<TKey,TData> match = store.cast(keyClass, dataClass);

            if (match != null) { return match; }
        }

        // With no match, the new store is appended, and later lookups for the same pair return it.
        final CacheStore<TKey,TData> ret = new CacheStore<>(keyClass,dataClass);
        m_stores.add(ret);
        return ret;
    }

    public void gc ()
    {
        for (CacheStore<?,?> store : m_stores) {
            // Each store drops the strong reference of entries that have no handles left, so their
            // values stay only while something else keeps them reachable.
            store.gc();
        }
    }

    public void freeEmpty ()
    {
        for (CacheStore<?,?> store : m_stores) {
            // Each store removes entries that have neither handles nor reachable data.
            store.freeEmpty();
        }
    }

    /** Number of cache stores. */
    public int numStores ()  { return m_stores.size(); }
    /** Number of cached items across all stores. */
    public long numCaches ()
    {
        long total = 0;

        for (CacheStore<?,?> store : m_stores) {
            total += store.numCaches();
        }

        return total;
    }

    public Executor getLoadingExecutor ()
    {
        return ResourceManager.ResourceObtainingExecutor;
    }

    protected SizeBundle computeSizeBytes ()
    {
        // Starts from zero and folds in each store's totals, so a manager with no stores reports
        // (0,0).
        SizeBundle sizes = new SizeBundle(0,0);

        for (CacheStore<?,?> store : m_stores) {
            sizes = sizes.increment(store.computeSizeBytes());
        }

        return sizes;
    }
}
