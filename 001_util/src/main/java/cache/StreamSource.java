/*
 * Describes a keyed provider of InputStreams and turns it into a cached DataSource. Each
 * toDataSource overload supplies a reader, a CacheManager and a data class to createDataSource.
 * createDataSource picks the async or sync adapter from isAsync(). withKey wraps the source so it
 * can be looked up with another key type.
 */
package cache;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import rv3D.NotNull;

public interface StreamSource<TKey>
{
	boolean isAsync();

	/**
	 * checks whether the given key exists /should/ contain data when trying to load
	 */
	boolean exists(@NotNull TKey key);

	CompletableFuture<InputStream> load(@NotNull TKey key) throws DataSource.MissingDataException;

	Class<TKey> getKeyClass();

	String toString(TKey key);


	default <TData> DataSource<TKey, TData> toDataSource(@NotNull SourceUtil.ThrowingStreamReader<TData> reader, @NotNull CacheManager man,
			@NotNull Class<TData> dataClass)
	{
		return createDataSource(this, reader, man, dataClass);
	}

	default <TData> DataSource<TKey, TData> toDataSource(@NotNull Function<InputStream, TData> reader, @NotNull CacheManager man,
			@NotNull Class<TData> dataClass)
	{
		// The plain Function is adapted by method reference, so it can throw only unchecked
		// exceptions.
		return createDataSource(this, reader::apply, man, dataClass);
	}

	/**
	 * Uses CacheManager.DEFAULT and the identity reader, so each cached value is the raw
	 * InputStream.
	 */
	default DataSource<TKey, InputStream> toDataSource()
	{
		var man = CacheManager.DEFAULT;
		return toDataSource(man);
	}

	default DataSource<TKey, InputStream> toDataSource(CacheManager man)
	{
		return createDataSource(this, SourceUtil.ThrowingStreamReader.identity, man, InputStream.class);
	}

	/**
	 * The adapter kind is fixed when the source is created from isAsync(), and later changes to
	 * that answer are not seen.
	 */
	static <TKey, TData> DataSource<TKey, TData> createDataSource(@NotNull StreamSource<TKey> streamSource,
			SourceUtil.ThrowingStreamReader<TData> reader, @NotNull CacheManager man, @NotNull Class<TData> dataClass)
	{
		if(streamSource.isAsync())
			return new SourceUtil.DataSourceASyncFromStream<>(man, streamSource.getKeyClass(), dataClass, streamSource, reader);
		else
			return new SourceUtil.DataSourceSyncFromStream<>(man, streamSource.getKeyClass(), dataClass, streamSource, reader);
	}

	/**
	 * Each new key is converted to this source's key type on every call, and isAsync and toString
	 * are taken from this source.
	 */
	default <TKeyNew> StreamSource<TKeyNew> withKey(Function<TKeyNew, TKey> conversion, Class<TKeyNew> keyNew)
	{
		return new SourceUtil.KeyMappedStreamSource<>(conversion, keyNew, this);
	}
}
