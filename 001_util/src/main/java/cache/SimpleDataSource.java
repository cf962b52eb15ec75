/*
 * Declares key-based access to loaded data in four forms: a blocking load that throws on missing
 * or failed data, a non-blocking attempt that may return null, a Future that starts loading, and a
 * per-key handle.
 */
package cache;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import rv3D.NotNull;
import rv3D.Nullable;

public interface SimpleDataSource<TKey, TData>
{
	@NotNull
	TData getOrLoadDataNow(@NotNull TKey key) throws DataSource.MissingDataException, InterruptedException, ExecutionException, IOException;

	@Nullable
	TData tryToGetOrLoadData(@NotNull TKey key, boolean tryToLoadIfNotLoadingAlready);

	@NotNull
	Future<TData> getDataOrStartLoading(@NotNull TKey key);

	@NotNull
	DataHandle<TData> createHandle(@NotNull TKey key);
}
