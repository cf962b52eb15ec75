/*
 * Maps a pair of data source and key to a CachedData entry, which holds the value through a strong
 * reference and a weak reference, a weakly held set of handles and an optional pending load.
 * Entries are created by getOrCreateCache or cacheData. The manager's periodic gc clears the
 * strong reference of entries with no handles. After that the value survives only while it is
 * reachable elsewhere, and getData restores the strong reference if the weak one is still live.
 * freeEmpty then drops entries with no handles and no data.
 */
package cache;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

public class CacheStore <TKey,TData>
{
    /** Combines source and key into a single map key. */
    private record SourcedKey <TKey,TData> (@NotNull DataSource<TKey,TData> source, @NotNull TKey key)
    {
        private SourcedKey
        {
            Objects.requireNonNull(source);
            Objects.requireNonNull(key);
        }

        @Override
        public @NotNull DataSource<TKey,TData> source () {return source;}
        @Override
        public @NotNull TKey key () {return key;}
    }

    @NotNull
    private final ConcurrentHashMap <SourcedKey<TKey,TData>, CachedData<TKey,TData>> m_map = new ConcurrentHashMap<>();
    @NotNull
    private final Class<TKey> m_keyClass;
    @NotNull
    private final Class <TData> m_dataClass;

    /**
     * Classes accepted besides records, enums and DataKey-annotated types; contains matches the
     * exact class only.
     */
    private static @NotNull Set<Class<?>> VALID_KEY_CLASSES = new HashSet<>(RvUtil.listOf(
        Integer.class, Long.class, Path.class, File.class
    ));

    public @NotNull Class <TData> dataClass() { return m_dataClass; }
    public @NotNull Class <TKey> keyClass() { return m_keyClass; }

    public CacheStore (@NotNull Class<TKey> keyClass, @NotNull Class<TData> dataClass)
    {
        m_dataClass = Objects.requireNonNull(dataClass);
        m_keyClass = verifyKeyClass(keyClass);
    }

    /**
     * A null argument throws NullPointerException first. String.class, for example, is not a
     * record, an enum, annotated or listed, so it throws IllegalArgumentException.
     */
    private static <T> @NotNull Class<T> verifyKeyClass (@NotNull Class<T> keyClass)
    {
        // ensure key can be properly compared and broken up
        if (Objects.requireNonNull(keyClass).isRecord()) { return keyClass; }
        if (keyClass.isEnum()) { return keyClass; }
        if (keyClass.isAnnotationPresent(SourceUtil.DataKey.class)) { return keyClass; }
        if (VALID_KEY_CLASSES.contains(keyClass)) { return keyClass; }

        // control flow fail
        throw new IllegalArgumentException(keyClass+" is not an accepted Heavy-data Key type. Add it to VALID_KEY_CLASSES or add the @DataKey annotation");
    }

    /**
     * Check for validly added dataset. Does not attempt to read resource.
     *
     * @return {@code true} if there exists some object.
     */
    public boolean hasData (@NotNull DataSource<TKey,TData> source, @NotNull TKey key)
    {
        // Counts a still-live weak value as data without promoting it back to strong.
        @Nullable CachedData<TKey,TData> cache = m_map.get(createDescriptor(source,key));
        if (cache == null) { return false; }
        return cache.hasData();
    }

    private SourcedKey<TKey,TData> createDescriptor (@NotNull DataSource<TKey,TData> source, @NotNull TKey key)
    {
        return new SourcedKey<>(source, key);
    }

    public @NotNull CachedData<TKey,TData> getOrCreateCache (@NotNull DataSource<TKey, TData> source, @NotNull TKey key)
    {
        // computeIfAbsent makes creation atomic, so concurrent callers with the same source and
        // key share one CachedData.
        return m_map.computeIfAbsent(createDescriptor(source, key),desc -> new CachedData<>());
    }

    public @Nullable CachedData<TKey,TData> getCache (@NotNull DataSource<TKey, TData> source, @NotNull TKey key)
    {
        return m_map.get(createDescriptor(source, key));
    }

    public @Nullable TData getDataIfAvailable (@NotNull DataSource<TKey, TData> source, @NotNull TKey key)
    {
        // Null when there is no entry or both references are gone; a live weak value is promoted
        // back to strong by getData.
        CachedData<TKey,TData> cache = this.getCache(source, key);
        if (cache == null) { return null; }
        return cache.getData();
    }

    /** Cache data outside the standard data getter.
     *
     * @return The displaced cache data if it existed
     */
    public @Nullable TData cacheData (@NotNull DataSource<TKey, TData> source, @NotNull TKey key, @Nullable TData data, @Nullable DataHandle<TData> handle)
    {
        // If no entry exists, the new CachedData already holds the data and handle, and null is
        // returned. Otherwise the existing entry is overwritten, and the previous value is read
        // from its weak reference.
        CachedData<TKey,TData> cache = m_map.putIfAbsent(createDescriptor(source,key), new CachedData<>(data, handle));
        if (cache == null) { return null; }
        return cache.setData(data, handle);
    }

    public void gc ()
    {
        for (CachedData<TKey,TData> cache : m_map.values()) {
            cache.gc();
        }
    }

    public void freeEmpty ()
    {
        m_map.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    public <RKey,RData> boolean isTypes (@NotNull Class<RKey> keyClass, @NotNull Class <RData> dataClass)
    {
        // Identity comparison of Class objects.
        return m_keyClass == keyClass && m_dataClass == dataClass;
    }

    protected <RKey,RData> @Nullable CacheStore<RKey,RData> cast (@NotNull Class<RKey> keyClass, @NotNull Class <RData> dataClass)
    {
        if (isTypes(keyClass,dataClass)) {
            // The cast matches the runtime classes just compared in isTypes.
            return (CacheStore<RKey,RData>)this;
        }

        return null;
    }

    public CacheManager.SizeBundle computeSizeBytes ()
    {
        long strongBytes = 0;
        long weakBytes = 0;

        // Each entry is counted once, sized by its own source: as strong when the strong reference
        // is set, otherwise as weak if the weak value is still live. An entry with neither adds
        // nothing.
        for (var ent : m_map.entrySet()) {
            DataSource<TKey,TData> source = ent.getKey().source;
            CachedData<TKey,TData> value = ent.getValue();

            @Nullable TData dataStrong = value.getDataStrong();
            if (dataStrong != null) {
                strongBytes += source.computeSizeBytes(dataStrong);
            } else {
                if (value.hasDataWeak()) {
                    weakBytes += source.computeSizeBytes(value.getDataWeak());
                }
            }
        }

        return new CacheManager.SizeBundle(strongBytes, weakBytes);
    }

    @Override
    public String toString ()
    {
        return String.format("RvCacheMap ['%s'->'%s']", m_keyClass, m_dataClass);
    }

    final static class CachedData <TKey,TData>
    {
        /** Strong reference to data. */
        private @Nullable TData m_dataStrong;
        /** Weak reference to data. */
        @Nullable
        private WeakReference<TData> m_dataWeak;
        /**
         * Handles are held weakly, so a handle that nothing else references drops out of the set,
         * and the entry becomes dangling for the next gc.
         */
        private @NotNull final Set<DataHandle<TData>> m_handles = Collections.<DataHandle<TData>>newSetFromMap(new WeakHashMap<>());

        /**
         * The pending load started by startLoad; setData resets it to null.
         */
        private CompletableFuture<TData> m_currentLoad;

        CachedData (@Nullable TData data, @Nullable DataHandle<TData> handle)
        {
            setData(data, handle);
        }

        public synchronized boolean gc ()
        {
            // Returns true only when it dropped the strong reference; the weak reference is kept.
            if (!isDangling()) { return false; }
            free();
            return true;
        }

        CachedData ()
        {
            this(null,null);
        }

        /** Raw pull of data reference. */
        @Nullable TData getDataStrong ()
        {
            return m_dataStrong;
        }

        boolean hasDataStrong ()
        {
            if (getDataStrong () != null) { return true; }
            return false;
        }

        boolean hasData ()
        {
            if (hasDataStrong() || hasDataWeak()) { return true; }
            return false;
        }

        /** Assign the strong-ref data directly. */
        void setDataStrong (@Nullable TData data)
        {
            m_dataStrong = data;
        }

        /** Raw pull of data reference. NULLABLE */
        @Nullable TData getDataWeak ()
        {
            return m_dataWeak == null ? null : m_dataWeak.get();
        }

        final synchronized TData setData (@Nullable TData data, @Nullable DataHandle<TData> handle)
        {
            m_currentLoad = null;
            // The previous value is read before both references are overwritten.
            TData dataOld = getDataWeak();
            setDataStrong(data);
            // Both references point to the same new object; null data clears both.
            setDataWeak(data);
            attachHandle(handle);
            return dataOld;
        }

        /** Set the weak-ref data directly. */
        private void setDataWeak (@Nullable TData data)
        {
            if (data != null) {
                m_dataWeak = new WeakReference<>(data);
            } else {
                m_dataWeak = null;
            }
        }

        /**
         * {@code m_dataStrong} then {@code m_dataWeak}
         *
         * @see #getDataStrong()
         * @see #getDataWeak()
         */
        @Nullable TData getData ()
        {
            if (!hasDataStrong ()) {
                if (m_dataWeak == null) { return null; }
                // If the weak value was already collected, this stores null and getData returns
                // null.
                setDataStrong(m_dataWeak.get()); // populate from weak reference
            }
            return getDataStrong();
        }

        /** Unlink internal memory references. */
        protected void free ()
        {
            setDataStrong(null);
        }

        /** Is a WeakReference present and not been freed. */
        boolean hasDataWeak ()
        {
            if (m_dataWeak == null || m_dataWeak.get() == null) { return false; }
            return true;
        }

        /** Has WeakReference but no strong ref. */
        boolean onDeathRow ()
        {
            // True in the state gc leaves behind: the value is still live but held only weakly.
            if (!hasDataStrong() && hasDataWeak()) { return true; }
            return false;
        }

        synchronized boolean hasHandles ()
        {
            return !m_handles.isEmpty();
        }

        boolean isDangling ()
        {
            // Exactly the case that gc frees: a strong value with no handles.
            if (!hasHandles() && hasDataStrong()) { return true; }
            return false;
        }

        boolean isEmpty ()
        {
            // Entries in this state are what freeEmpty removes from the store.
            if (!hasHandles() && !hasData()) {
                return true;
            }

            return false;
        }

        synchronized RvUtil.Result attachHandle (@Nullable DataHandle<TData> handle)
        {
            // FAIL for a null handle, SKIP if it is already attached, SUCCESS when newly added.
            if (handle == null) { return RvUtil.Result.FAIL; }
            return m_handles.add(handle) ? RvUtil.Result.SUCCESS : RvUtil.Result.SKIP;
        }

        public synchronized boolean detachHandle (@Nullable DataHandle<TData> handle)
        {
            if (!m_handles.remove(handle)) { return false; }

            // Removing a handle runs gc at once, so if it was the last one the strong reference is
            // dropped without waiting for the scheduled run.
            gc();

            return true;
        }

        public synchronized boolean hasHandle (DataHandle<TData> handle)
        {
            return m_handles.contains(handle);
        }

        @Nullable synchronized CompletableFuture<TData> getCurrentLoad ()
        {
            // With data present, this returns a completed future and promotes a weak value to
            // strong; otherwise it returns the pending load, or null.
            if (hasData()) { return CompletableFuture.completedFuture(getData()); } // get out early
            return m_currentLoad;
        }

        synchronized CompletableFuture<TData> startLoad ()
        {
            // Only one pending load is allowed at a time; setData clears it, and then a new load
            // can start.
            if (m_currentLoad != null) { throw new IllegalStateException("Can't start load : already has one"); }
            return m_currentLoad = new CompletableFuture<>();
        }
    }

    public long numCaches ()
    {
        // Counts entries, including ones whose data has been collected but that freeEmpty has not
        // yet removed.
        return m_map.size();
    }
}
