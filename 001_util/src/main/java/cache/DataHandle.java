package cache;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import rv3D.NotNull;
import rv3D.Nullable;

/** Manages access and notifications of a CachedData object to various consumers. */
public interface DataHandle <TData>
{
    /** Dummy handle that has no per-instance data. Use for cases where there will never be any data. */
    static <TData> @NotNull DataHandle<TData> Null ()
    {
        // Unchecked cast of the shared Null source's handle; sound only because such a handle
        // never yields data.
        return (DataHandle<TData>) DataSource.Null().createHandle(new DataSource.InternalKey());
    }

    static <TData> @NotNull DataHandle<TData> Empty (Class <TData> dataClass)
    {
        // Each call creates a fresh internal key, so the returned handle shares no entry with any
        // other.
        return DataSource.RAM(dataClass).createHandle(new DataSource.InternalKey());
    }

    /** If the data is not cached, loads it. */
    @NotNull
    TData getOrLoadData () throws DataSource.MissingDataException, IOException, InterruptedException, ExecutionException;

    /** Return null if no existing cache. */
    @Nullable
    TData getDataIfCached ();

    /** If the data is not cached, optionally loads it. Return null if no existing cache and choosing load mode. */
    @Nullable
    TData tryToGetOrLoadData (boolean shootFootOption);

    /** If the data is not cached, starts loading it in the background. */
    @NotNull
    CompletableFuture<TData> getDataOrStartLoading ();

    /**
     * Releases this handle's hold on the entry; without it the data stays strongly referenced
     * until the handle itself is collected.
     */
    void detach ();

    /**
     * Is the data already cached?
     *
     * @see #isAttached()
     */
    boolean isDataCached ();

    /** Handle internals are not null. */
    boolean exists ();

    /**
     * Stores data for this handle's key outside the normal load path and returns any displaced
     * value.
     */
    @Nullable
    TData cacheData (@Nullable TData data);

    @Override
    String toString ();

    boolean isAttached ();
}
