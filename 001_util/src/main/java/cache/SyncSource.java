/*
 * Base for data sources whose loading blocks. isAsyncFirst reports false. Asynchronous requests
 * run as supplyAsync tasks on the cache manager's loading executor.
 */
package cache;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import rv3D.NotNull;

public abstract class SyncSource<TKey, TData> extends DataSource<TKey, TData>
{
	@NotNull
	private final Executor m_exec;


	public SyncSource(@NotNull CacheManager cacheMan, @NotNull Class<TKey> keyClass, @NotNull Class<TData> dataClass)
	{
		super(cacheMan, keyClass, dataClass);
		// A manager with no loading executor fails here, at construction.
		m_exec = Objects.requireNonNull(cacheMan.getLoadingExecutor());
	}

	@Override
	protected final boolean isAsyncFirst()
	{
		return false;
	}

	@Override
	protected final CompletableFuture<TData> startLoading_Impl(TKey key)
	{
		// The Throwable is created on the requesting thread, so its stack trace records where
		// loading was requested, not the executor thread.
		return CompletableFuture.supplyAsync(DataSource.AsyncException.wrap(this, key, new Throwable()), m_exec);
	}
}
