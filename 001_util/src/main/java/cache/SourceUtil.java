package cache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import rv3D.NotNull;

public class SourceUtil
{
	/**
	 * Holds only nested adapter types, so the private constructor keeps the outer class from being
	 * instantiated.
	 */
	private SourceUtil() {}

	@FunctionalInterface
	interface ThrowingStreamReader<TData>
	{
		/**
		 * Both stream-backed sources compare the reader against this instance by reference, so
		 * only this exact object skips closing the stream; an equivalent lambda would have its
		 * stream closed.
		 */
		ThrowingStreamReader<InputStream> identity = stream -> stream;

		TData apply(InputStream inputStream) throws IOException;
	}

	/**
	 * Adapts a stream source keyed by TKeyOrigin into one keyed by TKeyNew: each keyed call
	 * converts the key and delegates, while getKeyClass reports newKeyClass rather than the
	 * origin's key class.
	 */
	record KeyMappedStreamSource<TKeyNew, TKeyOrigin>(@NotNull Function<TKeyNew, TKeyOrigin> converter, @NotNull Class<TKeyNew> newKeyClass,
			@NotNull StreamSource<TKeyOrigin> originSource) implements StreamSource<TKeyNew>
	{

		/**
		 * A null key fails here with a NullPointerException before the converter ever sees it;
		 * exists, load and toString all pass through this.
		 */
		private TKeyOrigin convertKey(TKeyNew keyNew) {return converter.apply(Objects.requireNonNull(keyNew));}

		/**
		 * Validating all three components at construction lets the methods below use them without
		 * null checks.
		 */
		KeyMappedStreamSource
		{
			Objects.requireNonNull(converter);
			Objects.requireNonNull(newKeyClass);
			Objects.requireNonNull(originSource);
		}

		@Override
		public boolean isAsync()
		{
			return originSource.isAsync();
		}

		@Override
		public boolean exists(@NotNull TKeyNew keyNew)
		{
			return originSource.exists(convertKey(keyNew));
		}

		@Override
		public CompletableFuture<InputStream> load(@NotNull TKeyNew keyNew) throws DataSource.MissingDataException
		{
			return originSource.load(convertKey(keyNew));
		}

		@Override
		public Class<TKeyNew> getKeyClass()
		{
			return newKeyClass;
		}

		@Override
		public String toString(@NotNull TKeyNew keyNew)
		{
			return originSource.toString(convertKey(keyNew));
		}
	}

	/**
	 * Turns a stream source into a synchronous data source: the stream future must already be
	 * complete when load returns, and its stream is decoded by m_reader on the calling thread.
	 */
	static final class DataSourceSyncFromStream<TKey, TData> extends SyncSource<TKey, TData>
	{
		@NotNull
		private final StreamSource<TKey> m_streamSource;
		@NotNull
		private final ThrowingStreamReader<TData> m_reader;

		DataSourceSyncFromStream(CacheManager cacheMan, Class<TKey> keyClass, Class<TData> dataClass, StreamSource<TKey> streamSource,
				ThrowingStreamReader<TData> reader)
		{
			super(cacheMan, keyClass, dataClass);
			m_streamSource = streamSource;
			m_reader = reader;
		}

		@Override
		public boolean exists(TKey key)
		{
			return m_streamSource.exists(key);
		}

		@Override
		protected String toString(TKey key)
		{
			return m_streamSource.toString(key);
		}

		@Override
		protected TData loadDataNow_Impl(TKey key) throws InterruptedException, ExecutionException, IOException
		{
			try
			{
				CompletableFuture<InputStream> loadResult = m_streamSource.load(key);

				// A pending future means the source loads asynchronously; instead of blocking on
				// it, the load fails at once.
				if(loadResult.isDone() == false)
					throw new ExecutionException(toString(key) + " : Source wasn't synchronous !", new IllegalStateException());

				// handle maps the failed future to its exception as a normal value, so join
				// returns the cause instead of throwing it.
				if(loadResult.isCompletedExceptionally())
					throw new ExecutionException(toString(key) + " : Source failed to load!", loadResult.handle((r, ex) -> ex).join());

				// The stream is closed after the reader returns, so the reader must not keep a
				// reference to it; the identity reader is handed the stream without closing it.
				var stream = loadResult.getNow(null);
				if(m_reader == ThrowingStreamReader.identity && stream != null)
					return m_reader.apply(stream);
				// Try-with-resources accepts a null resource and skips closing it, which lets the
				// null check happen inside the block.
				try (var result = stream)
				{
					if(result == null)
					{
						throw new ExecutionException(toString(key) + " : Unexpected state - no inputstream and no exception!",
								new IllegalStateException());
					}
					return m_reader.apply(result);
				}
			}
			catch (DataSource.MissingDataException e)
			{
				// load's MissingDataException is not in this method's throws clause, so it is
				// rethrown unchecked.
				throw new RuntimeException("non-existing data handles should never try to load, are we calling load_Impl instead of getData ?", e);
			}
		}
	}

	/**
	 * Asynchronous counterpart: the returned future completes once the stream future completes and
	 * the reader has run on its result.
	 */
	static final class DataSourceASyncFromStream<TKey, TData> extends AsyncSource<TKey, TData>
	{
		@NotNull
		private final StreamSource<TKey> m_streamSource;
		@NotNull
		private final ThrowingStreamReader<TData> m_reader;

		DataSourceASyncFromStream(CacheManager cacheMan, Class<TKey> keyClass, Class<TData> dataClass, StreamSource<TKey> streamSource,
				ThrowingStreamReader<TData> reader)
		{
			super(cacheMan, keyClass, dataClass);
			m_streamSource = Objects.requireNonNull(streamSource);
			m_reader = reader;
		}

		@Override
		public boolean exists(TKey key)
		{
			return m_streamSource.exists(key);
		}

		@Override
		protected String toString(TKey key)
		{
			return m_streamSource.toString(key);
		}

		@Override
		protected CompletableFuture<TData> startLoading_Impl(TKey key)
		{
			// cf is returned before loading finishes; the whenComplete callback completes it on
			// whichever thread completes the stream future, or on this thread if that future is
			// already done.
			CompletableFuture<TData> cf = new CompletableFuture<>();
			try
			{
				// If the stream future fails, the failure is forwarded to cf, as are reader
				// failures.
				m_streamSource.load(key).whenComplete((inputstream, ex) ->
				{
					if(ex != null)
					{
						cf.completeExceptionally(ex);
						return;
					}
					try
					{
						// The identity reader is handed the stream without closing it.
						if(m_reader == ThrowingStreamReader.identity)
						{
							cf.complete(m_reader.apply(inputstream));
							return;
						}
						try (inputstream)
						{
							cf.complete(m_reader.apply(inputstream));
						}
					}
					catch (IOException | RuntimeException e)
					{
						cf.completeExceptionally(e);
					}
				});
				return cf;
			}
			catch (DataSource.MissingDataException e)
			{
				// A MissingDataException thrown synchronously by load reaches callers only as this
				// failed future.
				return CompletableFuture.failedFuture(e);
			}
		}
	}

	/**
	 * Path-keyed source backed by the file system; it reports itself synchronous and every future
	 * it returns is already complete.
	 */
	public static class FileSource implements StreamSource<Path>
	{

		@Override
		public boolean isAsync()
		{
			return false;
		}

		@Override
		public Class<Path> getKeyClass()
		{
			return Path.class;
		}

		@Override
		public boolean exists(@NotNull Path key)
		{
			return key.toFile().exists();
		}

		@Override
		public String toString(@NotNull Path key)
		{
			return "loader for " + key.toString();
		}

		@Override
		public CompletableFuture<InputStream> load(@NotNull Path key) throws DataSource.MissingDataException
		{
			// A missing file is thrown as MissingDataException, while an I/O error opening a file
			// that exists is returned as a failed future instead.
			if(exists(key) == false)
				throw new DataSource.MissingDataException("Missing file", this, key);

			try
			{
				InputStream result = Files.newInputStream(key);
				return CompletableFuture.completedFuture(result);
			}
			catch (IOException e)
			{
				return CompletableFuture.failedFuture(e);
			}
		}
	}

	/**
	 * Runtime retention keeps the annotation visible to reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DataKey
	{
	}
}
