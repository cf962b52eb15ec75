/*
 * Base for sources whose loads finish on the calling thread; the asynchronous path runs the
 * synchronous load at once and wraps its result or IOException in a completed future.
 */
package cache;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import rv3D.NotNull;

/** Base class for data that is loaded immediately */

public abstract class ImmediateSource<TKey, TData> extends DataSource<TKey, TData>
{
	public ImmediateSource(@NotNull CacheManager cacheMan, 
			@NotNull Class<TKey> keyClass,
			@NotNull Class<TData> dataClass) 
	{
		super(cacheMan, keyClass, dataClass);
	}

	/**
	 * Not async-first, since startLoading_Impl loads synchronously.
	 */
	@Override
	protected boolean isAsyncFirst() { return false; }
	
	@Override
	protected abstract TData loadDataNow_Impl(@NotNull TKey key) throws IOException;

	@Override
	protected final CompletableFuture<TData> startLoading_Impl(TKey key) {
		
		try {
			return CompletableFuture.completedFuture(this.loadDataNow_Impl(key));
		} catch (IOException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

}
