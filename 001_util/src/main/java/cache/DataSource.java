/*
 * Keeps loaded data per key in a CacheStore that the CacheManager looks up or creates for the key
 * and data class pair. Callers load either synchronously through getOrLoadDataNow or as a future
 * through getDataOrStartLoading. Both check the cache first, then exists, then start a load
 * recorded on the key's cache entry, so that concurrent callers share one future. Subclasses
 * supply exists, isAsyncFirst, toString(key) and the two load implementations. Handles are inner
 * objects bound to one key and this source: they attach to the key's entry, and they re-attach
 * before each load through them. wrapData and wrapKey build sources that delegate to this one
 * through a transform.
 */
package cache;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.management.RuntimeErrorException;

import org.apache.logging.log4j.Logger;
import org.jogamp.java3d.Texture;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public abstract class DataSource<TKey, TData> implements SimpleDataSource<TKey, TData>
{
	// temporary key used in RAM but guaranteed unique
    @SourceUtil.DataKey
    record InternalKey(Object master) { InternalKey() { this(new Object()); } }
	
    /**
     * Every call into the store passes this source along with the key, so entries are looked up
     * per source and key, not per key alone.
     */
    private @NotNull final CacheStore<TKey, TData> m_cacheStore;

	private @NotNull final CacheManager m_manager;
	
	//########################### create ############################
	public DataSource(@NotNull CacheManager cacheMan, 
			@NotNull Class<TKey> keyClass, 
			@NotNull Class<TData> dataClass)
	{
		m_manager = Objects.requireNonNull(cacheMan);
		// Store lookup goes by the key and data class pair; wrapData and wrapKey build sources
		// whose pair differs, so they get their own store.
		m_cacheStore = m_manager.getOrCreateStore(keyClass, dataClass);
	}
	
	protected CacheManager getManager() { return m_manager; }

	protected final @NotNull TData getOrLoadDataNow(
			@NotNull TKey key, 
			@Nullable DataHandle<TData> handle) throws MissingDataException, InterruptedException, ExecutionException, IOException
	{
		// A null from the cache counts as not cached, so the lookup falls through to exists and
		// then a real load.
		TData dataCached = getDataIfCached(key);
		if(dataCached != null) return dataCached;
		if(!exists(key))
			throw new MissingDataException(this, key);
		
		return loadDataNow(key, handle);
	}
	
	/**
	 * Either joins a load already running on the key's entry and blocks on it, or becomes the
	 * single loader. A failure in the other caller's load reaches this caller as an
	 * ExecutionException from get.
	 */
	protected final TData loadDataNow(
		TKey key, DataHandle<TData> handle) 
		throws InterruptedException, ExecutionException, MissingDataException, IOException
	{
		var cache = getOrCreateCache(key);
		CompletableFuture<TData> cf, running;
		synchronized (cache) {
			running = cache.getCurrentLoad();
			// Checking for a running load and starting one happen under the same entry lock, so
			// only one thread can get a non-null cf.
			cf = running == null ? cache.startLoad() : null;
		}
		if(running != null) return running.get(); // throws if loading fails
		
		// The load itself runs outside the lock so a slow load does not block other callers on the
		// same entry. If it throws, cf is completed exceptionally, so later callers waiting on this
		// entry get the failure.
		TData data;
		try {
			data = loadDataNow_Impl(key);
		} catch (Throwable t) {
			cf.completeExceptionally(t);
			throw t;
		}
		// The default policy returns a new Handle for the key; nothing attaches it here.
		if(handle == null) { 
			// for synchronous we are the only ones who tried
			handle = createDefaultHandlePolicy(key); 
		}
		
		// Data is cached before cf completes, so callers resumed by the future can already find it
		// in the cache.
		cacheData(key, data, handle);
		
		cf.complete(data);
		return data;
	}
	

	protected abstract @NotNull TData loadDataNow_Impl(TKey key) throws InterruptedException, IOException, ExecutionException;

	@Override
	public final @NotNull TData getOrLoadDataNow(@NotNull TKey key) throws MissingDataException, InterruptedException, ExecutionException, IOException {
		return getOrLoadDataNow(key, null);
	}

	@Override
	public final @NotNull CompletableFuture<TData> getDataOrStartLoading(@NotNull TKey key) {
		return getDataOrStartLoading(key, null);
	}
	/**
	 * Never throws for missing data: it returns an already completed future for cached data, and a
	 * failed future holding MissingDataException when exists is false.
	 */
	protected final @NotNull CompletableFuture<TData> getDataOrStartLoading(TKey key, Handle handle) {
		TData dataCached = getDataIfCached(key);
		if(dataCached != null) return CompletableFuture.completedFuture(dataCached);
		if(!exists(key))
			return CompletableFuture.failedFuture(new MissingDataException(this, key)); 

		return startLoading(key, handle);
	}
	
	/** Starts loading the data for {@code key}, unless a load for it is already
	 * running, in which case that load's future is returned. */
	final synchronized CompletableFuture<TData> startLoading(TKey key, @Nullable Handle handle)
	{
		// The method is synchronized on the source as well as taking the entry lock, so only one
		// startLoading per source runs at a time.
		var cache = getOrCreateCache(key);
		CompletableFuture<TData> cf;
		synchronized (cache) {
			var running = cache.getCurrentLoad();
			// A caller that joins a running load gets that future as is; its own handle is not
			// used for caching.
			if(running != null) return running; // multiple threads asynchronously called a future, we only need one
			cf = cache.startLoad();
		}
		
		// Called outside the entry lock; for ImmediateSource this runs the whole load right here
		// on the calling thread. If it throws, cf is completed exceptionally so waiters do not hang.
		CompletableFuture<TData> cfDel;
		try {
			cfDel = startLoading_Impl(key);
		} catch (RuntimeException | Error t) {
			cf.completeExceptionally(t);
			throw t;
		}

		// cacheData runs inside thenApply, before cf completes, so a failure in either the load or
		// the caching reaches whenComplete. That failure is wrapped in an AsyncException with a
		// newly built Exception as the call site.
		cfDel
		.thenApply(newData -> { 
			cacheData(key, newData, handle);
			return newData;
		})
		.whenComplete((newData, t) -> {
			if(t != null) cf.completeExceptionally(AsyncException.wrap("problem loading async", t, new Exception()));
			else cf.complete(newData);
		});
		

		return cf;
	}
	
	protected abstract CompletableFuture<TData> startLoading_Impl(TKey key);

	
	/**
	 * The new source uses this source's key class with the new data class, so its results go to a
	 * separate store.
	 */
	public final <UData> DataSource<TKey, UData> wrapData(
			Class<UData> newDataClass, 
			BiFunction<TKey, TData, UData> transform)
	{
		return new WrappedDataSource<UData>(getManager(), newDataClass, transform);
	}
	
	@FunctionalInterface
	private static interface ThrowingDataTransformer<TKey, TData, UData> {
		UData apply(TKey key, TData data) throws IOException, InterruptedException, ExecutionException;
	}
	
	/**
	 * The new source is keyed by UKey; each call maps the key through transform before reaching
	 * this source.
	 */
	public <UKey> DataSource<UKey, TData> wrapKey(Class<UKey> keyClass, Function<UKey, TKey> transform) {
		return new WrappedKeySource<UKey>(getManager(), keyClass, m_cacheStore.dataClass(), transform);
	}

    /**
     * Used by loadDataNow when no handle is given; subclasses may override it to supply a
     * different handle.
     */
    protected DataSource<TKey, TData>.Handle createDefaultHandlePolicy(@NotNull TKey key)
    {
    	return new Handle(key);
    }
    
	public boolean isDataCached(@NotNull TKey key) {
		return m_cacheStore.hasData(this, key);
	}
	
	void checkAndThrow(@Nullable DataHandle<TData> handle)
	{
        // Only this class's own Handle is checked; a null handle or any other DataHandle
        // implementation passes through to the store.
        if(handle instanceof @Nullable DataSource<?, ?>.Handle h) {
            if(!h.isMine(this)) throw new IllegalArgumentException("Handle wasn't obtained through this source");
        }
	}

	/** Obtain the data from cache; return {@code null} if the data isn't cached */
	public @Nullable TData getDataIfCached(@NotNull TKey key) {
		return m_cacheStore.getDataIfAvailable(this, key);
	}
	
    /**
     * Every call passes the bound key to the enclosing source.
     */
    public class Handle implements DataHandle<TData>
    {
    	final @NotNull TKey m_key;

    	private Handle(@NotNull TKey key) { m_key = Objects.requireNonNull(key); }
    	
    	public boolean isMine(DataSource<?, ?> source) {
    		if(DataSource.this == source) return true;
    		return false;
    	}
    	
		@Override public TData getOrLoadData() throws MissingDataException, InterruptedException, ExecutionException, IOException 
		{ 
			reattach();
			// Passing this handle makes the loaded data cached under it.
			return DataSource.this.getOrLoadDataNow(m_key, this); 
		}
		
		@Override
		public CompletableFuture<TData> getDataOrStartLoading() {
			reattach();
			// This goes through the public overload, so a load started here is cached with a null
			// handle, unlike getOrLoadData.
			return DataSource.this.getDataOrStartLoading(m_key);
		}
		
		@Override public TData tryToGetOrLoadData(boolean verbose) {
			reattach();
			return DataSource.this.tryToGetOrLoadData(m_key, verbose);
		}
		
		/** call when you want to extend the time of the handle that your instance controls.
		 * @return true if this handle was succesfully extended; false if it failed 
		 */
		private boolean reattach() {
			// Counts as extended for any attach result other than FAIL.
			if(DataSource.this.getCache(m_key).attachHandle(this) != RvUtil.Result.FAIL) return true;
			return false;
		}
		
		@Override public @Nullable TData getDataIfCached() {
			return DataSource.this.getDataIfCached(m_key);
		}
		
		@Override public void detach() { 
			CacheStore.CachedData<TKey, TData> cache = DataSource.this.getCache(m_key);
			// With no entry for the key there is nothing to detach from, so this does nothing.
			if(cache != null) { 
				cache.detachHandle(this); 
			}
		}
		@Override public boolean isDataCached() {
			return DataSource.this.isDataCached(m_key);
		}
		@Override public boolean exists() {
			return DataSource.this.exists(m_key);
		}
		@Override public TData cacheData(TData replacement) {
			return DataSource.this.cacheData(m_key, replacement, this);
		}
		
		@Override public String toString() {
			return DataSource.this.toString(m_key);
		}
		
		/** whether this handle is attached to the cache of its key */
		@Override
		public boolean isAttached() {
			return DataSource.this.getCache(m_key).hasHandle(this);
		}
    }
    
    /**
     * Maps each UKey to a TKey and hands the call to the enclosing source.
     */
    private final class WrappedKeySource<UKey> extends DataSource<UKey, TData>
    {
		private final Function<UKey, TKey> m_transform;

		private WrappedKeySource(CacheManager cacheMan, Class<UKey> keyClass, Class<TData> dataClass,
				Function<UKey, TKey> transform) {
			super(cacheMan, keyClass, dataClass);
			m_transform = transform;
		}
		
		private TKey transformKey(UKey key) { return m_transform.apply(key); }

		@Override public boolean exists(UKey key) {
			return DataSource.this.exists(transformKey(key));
		}

		@Override public DataHandle<TData> createHandle(UKey key) {
			return DataSource.this.createHandle(transformKey(key));
		}

		@Override public boolean isDataCached(UKey key) {
			return DataSource.this.isDataCached(transformKey(key));
		}

		@Override
		protected TData loadDataNow_Impl(UKey key) throws InterruptedException, ExecutionException, IOException {
			// The synchronous path calls the outer implementation directly, so the outer source's
			// cache is neither read nor filled.
			return DataSource.this.loadDataNow_Impl(transformKey(key));
		}

		@Override
		protected CompletableFuture<TData> startLoading_Impl(UKey key) {
			// The asynchronous path goes through the outer getDataOrStartLoading, so the outer
			// cache is used and filled, and this source then caches the result again under the
			// UKey.
			return DataSource.this.getDataOrStartLoading(transformKey(key));
		}

		@Override
		protected boolean isAsyncFirst() {
			return DataSource.this.isAsyncFirst();
		}
		@Override protected boolean hasHandles(UKey key) { return DataSource.this.hasHandles(transformKey(key)); }

		@Override protected String toString(UKey key) { return "[wrapped]" + DataSource.this.toString(transformKey(key)); }
    	
    }
    
    /**
     * Shares the enclosing source's key class and turns each loaded TData into UData with
     * m_transform.
     */
    private final class WrappedDataSource<UData> extends DataSource<TKey, UData>
    {
    	private final BiFunction<TKey, TData, UData> m_transform;
    	
		private WrappedDataSource(CacheManager cacheMan, Class<UData> dataClass,
			BiFunction<TKey, TData, UData> transform) 
		{
			super(cacheMan, DataSource.this.m_cacheStore.keyClass(), dataClass);
			m_transform = transform;
		}

		@Override public boolean exists(TKey key) {
			return DataSource.this.exists(key);
		}

		@Override
		protected UData loadDataNow_Impl(TKey key) throws InterruptedException, ExecutionException, IOException {
			// The synchronous path skips the outer cache and applies the transform to a fresh
			// load.
			return m_transform.apply(key, DataSource.this.loadDataNow_Impl(key));
		}

		@Override
		protected CompletableFuture<UData> startLoading_Impl(TKey key) {
			// The asynchronous path reuses the outer cache or its running load, then runs the
			// transform on the manager's loading executor.
			return DataSource.this.getDataOrStartLoading(key)
				.thenApplyAsync((TData data) -> m_transform.apply(key, data), DataSource.this.m_manager.getLoadingExecutor());
		}

		@Override
		protected boolean isAsyncFirst() {
			return DataSource.this.isAsyncFirst();
		}
		
		@Override protected String toString(TKey key) { return "[wrapped]" + DataSource.this.toString(key); }

    }
	
	/** Create a handle for the key and attach it to the key's cache */
	@Override
	public @NotNull DataHandle<TData> createHandle(@NotNull TKey key) { 
		Handle handle = new Handle(key);
		// Attaching creates the key's cache entry if none exists yet.
		this.getOrCreateCache(key).attachHandle(handle);
		return handle;
    }
    
	/** This is a LOW LEVEL interface to intervene in the caching without 
	 * needing to create a handle yourself. 
	 * 
	 * You probably DON'T want to use this if you actually have a handle.  
	 */
	protected boolean hasHandles(@NotNull TKey key)
	{
		// Looks up the entry without creating one, so a key never seen gives false.
		CacheStore.CachedData<TKey, TData> cache = getCache(key);
		if(cache == null) return false;
		return cache.hasHandles();
	}
	
	protected @NotNull CacheStore.CachedData<TKey, TData> getOrCreateCache(@NotNull TKey key) {
		return m_cacheStore.getOrCreateCache(this, key);
	}
	
	/** Returns the cache for this source for TKey {@code key},
	 * if it exists */
	protected @Nullable CacheStore.CachedData<TKey, TData> getCache(@NotNull TKey key)
	{
		return m_cacheStore.getCache(this, key);
	}
	
	/** create a handle for the given key and cache {@code data} under it */
	public DataHandle<TData> createHandleAndCache(@NotNull TKey key, @Nullable TData data)
	{
		DataHandle<TData> handle = createHandle(key);
		
		cacheData(key, data, handle);
		return handle;
	}

	protected TData cacheData(@NotNull TKey key, @Nullable TData data, 
			@Nullable DataHandle<TData> handle)
	{
		// Rejects a Handle from another source before anything reaches the store.
		checkAndThrow(handle);
		return m_cacheStore.cacheData(this, key, data, handle);
	}
	
	/** whether or not data exists for the given type. there's no distinction between
	 * cached data and no-cached data */
	public abstract boolean exists(@Nullable TKey key);
	
    protected abstract boolean isAsyncFirst();

	/** return a printable description for the given key */
    protected @NotNull abstract String toString(@NotNull TKey key);

    
    /**
     * A data source that immediately returns {@code null}
     */
    protected static DataSource<InternalKey, Object> Null()
    {
    	// Since exists is always false, getOrLoadDataNow throws MissingDataException and
    	// getDataOrStartLoading returns a failed future; caching into it is refused.
    	return new ImmediateSource<InternalKey, Object>(CacheManager.DEFAULT, InternalKey.class, Object.class) {

			@Override protected Object loadDataNow_Impl(InternalKey key) { return null; }
			@Override public boolean exists(InternalKey key) { return false; }
			@Override protected String toString(InternalKey key) {
				return RvUtil.sprintf("Null datahandle for key %s", key);
			}
    		@Override protected Object cacheData(InternalKey key, Object data, DataHandle<Object> handle) {
    			throw new  UnsupportedOperationException("a null source doesn't accept data. use DataHandle.Empty or DataSource.RAM instead");
    		}
    	};
    }
    
	/**
	 * Each RAM source is keyed by InternalKey, whose no-arg form wraps a fresh Object, so keys
	 * made that way are distinct.
	 */
	protected static <TData> DataSource<InternalKey, TData> RAM(Class<TData> dataClass) {
		Class<InternalKey> ikClass = InternalKey.class;
		return RAM(ikClass, dataClass); 
	}
    
    /** Create a ram-only source for the given class. however there's no data for now
     * 
     */
    private static <TKey, TData> DataSource<TKey, TData> RAM(Class<TKey> ikClass, Class<TData> dataClass) {		
    	// A key exists only once data was cached for it, for example through createHandleAndCache,
    	// so this source holds only data given to it.
    	return new ImmediateSource<TKey, TData>(CacheManager.DEFAULT, ikClass, dataClass) {

			@Override protected TData loadDataNow_Impl(TKey key) { return null; }
			@Override public boolean exists(TKey key) { return isDataCached(key); }
			@Override protected String toString(TKey key) {
				return RvUtil.sprintf("Null datahandle for key %s", key);
			}
    	};
	}

	/** Create a non-existent source.
	 * 
	 * Note {@code dataClass} is only used by the {@link #toString(Object)} method. */
	public static <TKey, TData> DataSource<TKey, TData> createEmpty(Class<TKey> keyClass, Class<TData> dataClass)
	{
    	// exists is always false, so the public getters report missing data before
    	// loadDataNow_Impl could throw.
    	return new SyncSource<TKey, TData>(CacheManager.DEFAULT, keyClass, dataClass) {

			@Override public boolean exists(@Nullable TKey key) { return false; }
			@Override protected @NotNull TData loadDataNow_Impl(TKey key)
					throws InterruptedException, IOException, ExecutionException { 
				throw new IllegalAccessError("empty sources can't provide data");
			}
			@Override protected @NotNull String toString(@NotNull TKey key) {
				return RvUtil.sprintf("non-existing %s for key %s", dataClass.getSimpleName(), key.toString());
			}
			
    	};
	}

	

	
	// ###########################################
	// ########## exceptions #################
	// ##############################
	public static class MissingDataException extends Exception
	{
		public MissingDataException(@NotNull String s, @Nullable DataSource<?, ?> source, @Nullable Object key) {
			// For a source printing as S and key k1 the message reads "Missing data, Source='S',
			// Key='k1'".
			super(String.format("%s, Source='%s', Key='%s'", s, Objects.toString(source), Objects.toString(key)));
		}
		
		public MissingDataException(@Nullable DataSource<?, ?> source, @Nullable Object key) { this("Missing data", source, key); }
		
		/**
		 * Same message layout as above, for a StreamSource.
		 */
		public MissingDataException(@NotNull String s, @Nullable StreamSource<?> source, @Nullable Object key) {
			super(String.format("%s, Source='%s', Key='%s'", s, Objects.toString(source), Objects.toString(key)));
		}
	}
	
	public static class AsyncException extends RuntimeException {
		private static final long serialVersionUID = 5323222760649590505L;
		/**
		 * The throwable recorded where the asynchronous work was set up; log prints its stack.
		 */
		public final @NotNull Throwable callSite;
		/**
		 * Always an Exception; an Error is stored wrapped by the second constructor.
		 */
		public final @NotNull Exception exception;
		private final @NotNull String m_desc;
		
		AsyncException(@NotNull String desc, @NotNull Throwable site, @NotNull Exception e) {
			exception = Objects.requireNonNull(e);
			callSite = Objects.requireNonNull(site);
			m_desc = Objects.requireNonNull(desc);
		}
		
		AsyncException(@NotNull String key, @NotNull Throwable site, @NotNull Error e) {
			// A RuntimeErrorException wraps the Error so that the exception field can hold it.
			this(key, site, new RuntimeErrorException(e, e.getMessage()));
		}
				
		/**
		 * Picks the constructor by type: an Error goes through RuntimeErrorException, an Exception
		 * is kept as is, and any other Throwable becomes the cause of an
		 * UnsupportedOperationException.
		 */
		public static RuntimeException wrap(@NotNull String desc, Throwable t, @NotNull Throwable callSite) {
			if(t instanceof Error e) return new AsyncException(desc, callSite, e);
			if(t instanceof Exception e) return new AsyncException(desc, callSite, e);
			return new AsyncException(desc, callSite, 
					new UnsupportedOperationException("unknown type of problem", t));
		}
		
		public static <TKey, TData> Supplier<TData> wrap(@NotNull SyncSource<TKey, TData> source, TKey key, Throwable callSite) {
			// Runs the synchronous loader inside a Supplier. Checked load failures become
			// AsyncException, while an interrupt restores the thread's flag and yields null.
			return () -> {
				try {
					return source.loadDataNow_Impl(key);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				} catch (ExecutionException | IOException e) {
					throw AsyncException.wrap(source.toString() + "had an error loading " + key.toString(), e, callSite);
				}
				return null; // interrupted exception
			};
			
		}
		
		public void log(@NotNull Logger logger) {
			// A cancellation is logged once at info level; any other failure is logged at error
			// level with the description, the exception and the call site's stack.
			if(isCancellation()) {
				logger.info("loading resource asynchronously was cancelled : {}", m_desc);
			} else {
				logger.error("Error loading resource asynchronously");
				logger.error(">> {}", m_desc);
				logger.error(">> Error was : {}", exception);
				logger.error("{}", Rvlog.exceptionToString(callSite, ">> Asynchronous call site was :"));		
			}
			
			
		}
		
		private boolean isCancellation() {
			// Only the exception and its direct cause are examined, not deeper causes.
			if((exception instanceof CancellationException) 
				|| (exception.getCause() instanceof CancellationException)) return true;
			return false;
		}
	}
	            
	// #########################################
	// ######### static helpers #################
	// ######################################

	protected final long computeSizeBytes(@NotNull TData data) {
		// Measures with the store's data class, which for a wrapped data source is the new UData
		// class.
		return DataSource.dataSize(m_cacheStore.dataClass(), data);
	}
    
    /** determine the size of the data depending on the available type. if there's no 
     * default measurement scheme, make the data store itself implement its size
     * 
     */
	static <UData> long dataSize(
			@NotNull Class<UData> dataClass, 
			@Nullable UData data) {
		// Both the declared class and the value must match for a case to apply. For example, a
		// String "abc" in a String source gives getBytes().length, which is 3 in the platform's
		// default charset. That same String in an Object source gives 8. Textures and Doubles also
		// count as 8 bytes, a byte array as its length, and any other class throws.
		if(data == null) return 0;
		if(dataClass == String.class && data instanceof String s) return s.getBytes().length;
		if(dataClass == BufferedImage.class && data instanceof BufferedImage i) return RvUtilImage.computeSizeBytes(i);
		if(dataClass == Texture.class && data instanceof Texture t) return 8; 
		if(dataClass == byte[].class && data instanceof byte[] b) return b.length;
		if(dataClass == Double.class &&  data instanceof Double) return  8; 
		if (dataClass == Object.class) return 8;
		
		throw new IllegalArgumentException("DataSources of type {0} can't compute their size by default for this value (value given {0})");
	}
	
	/** This will NEVER throw, and just return null upon a problem 
	 * loading data
	 */
	@Override
	public final @Nullable TData tryToGetOrLoadData(@NotNull TKey key, boolean verbose) {
		// Goes through the public getOrLoadDataNow, so the data is cached under a default handle.
		try {
			return this.getOrLoadDataNow(key);
		} catch (MissingDataException | IOException | ExecutionException e) {
			if(verbose) {
				Rvlog.logger.error(Rvlog.exceptionToString(e, "couldn't load " + toString()));
			}
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers can still see it, and the method then
			// returns null.
			Thread.currentThread().interrupt();
		}
		return null;
	}
}
