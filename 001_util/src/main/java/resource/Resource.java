package resource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.gen.StreamUtil;
import util.logging.Rvlog;

/** Base class of a managed piece of data : handles synchronous and asynchronous loading,
 * owners and watchers, flushing and cleanup by the {@link ResourceManager}.
 *
 * @param <T> The type of data Resources represent.
 * */
public abstract class Resource<T>
{
	public enum BackingDataType { FILE, STREAM, IN_JAR_STREAM, ZIP_STREAM, RAM }

	/**
	 * Thrown by a single load attempt to tell loadNow to try again. The ExecutionException and
	 * generic forms keep the cause's cause, not the exception itself.
	 */
	static final class RetryException extends Exception
	{
		public RetryException(int numTry, TimeoutException e)
		{ super(RvUtil.sprintf("%dth try : timeout", numTry), e); }

		public RetryException(int numTry, ExecutionException e)
		{ super(RvUtil.sprintf("%dth try : exec exception", numTry), e.getCause()); }

		public RetryException(int numTry, Exception e)
		{ super(RvUtil.sprintf("%dth try : other exception", numTry), e.getCause()); }
	}

	/** Default number of retries used by {@link #loadNow()} */
	protected static int RETRIES = 3;

	/**
	 * Owners of this resource, weakly referenced, in a synchronized set.
	 */
	@NotNull
	private final Set<IOwner<? super T>> m_owners = Collections
			.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<IOwner<? super T>, Boolean>()));

	/**
	 * Future of the loading started by {@link #loadAsync()}, if any.
	 */
	private CompletableFuture<T> m_asyncLoading;
	/**
	 * Future of the load running in the calling thread. It is reset after every attempt in
	 * loadNow.
	 */
	private CompletableFuture<T> m_syncLoading;

	/**
	 * The encapsulated type by this resource, used by {@link #isInstance(Object)} and {@link #isOfType(Class)}.
	 * <p>
	 * It is {@code final} in order to ensure type safety.
	 */
	final Class<T>	m_encapsulatedType;

	/**
	 * The loaded data, or null when not loaded or flushed. Read it through {@link #data()}.
	 */
	@Nullable
	private T		m_data;

	/**
	 * Weak reference to the last data set, so that data still referenced elsewhere can be
	 * recovered after a flush.
	 */
	@Nullable
	protected WeakReference<T>	m_dataGhost;

	/**
	 * Time of latest use. Once this stamp is too old and no owner needs the data, the data is released
	 * (see {@link #cleanupIfOlder(long, long)}).
	 */
	protected long m_lastNeeded = 0L;

	private static class ThreadSafeID {
		/**
		 * Starts at 1, so no resource ever gets id 0. getAndIncrement keeps ids unique across
		 * threads.
		 */
		private static AtomicLong s_idLast = new AtomicLong(1);
		private static long next(){ return s_idLast.getAndIncrement(); }
	}
	private final long m_id = ThreadSafeID.next();

	@NotNull protected final ResourceManager m_manager;
	public ResourceManager getManager() { return m_manager; }

	protected Resource() {
		// The no-arg constructor always throws, so subclasses must pass a type and a manager.
		throw new IllegalArgumentException("resources can't be created with no type. please use a provided subClass");
	}

	protected Resource(@NotNull Class<T> typeInternal, @NotNull ResourceManager manager) {
		m_manager = Objects.requireNonNull(manager);
		m_encapsulatedType = Objects.requireNonNull(typeInternal);
		// The extra 10 ms keeps a brand-new resource from being released by a cleanup that runs in
		// the same instant.
		m_lastNeeded = System.currentTimeMillis() + 10; // just pretend it's farther in the futuer so that we make sure it doesn't disappear on their face at first
	}

	/** It is here that Resources get associated to their Descriptor */
	public abstract Descriptor getDescriptor();
	public abstract BackingDataType getBackingType();

	/**
	 * Every resource has a unique ID.
	 */
	public long getID() { return m_id; }


	// --------------------------- data/nullity management

	/** True when the data reference has been released but is still reachable through the
	 * weak ghost reference.
	 */
	protected boolean isFreedButNot() {
		// Data was released by a flush but is still reachable from elsewhere, so it can be brought
		// back without reloading.
		if(data()==null && m_dataGhost!=null && m_dataGhost.get() != null) return true;
		else return false;
	}

	/** Raw access to the current data, may be null.
	 */
	protected T data() {
		return m_data;
	}

	/** Centralized method for setting data to a resource. <br>
	 * 1) clears pending loadings <br>
	 *  2) stores the data and its ghost reference <br>
	 *   3) informs watchers
	 *
	 * @param data
	 */
	protected void setData(T data) {
		// Clearing both futures makes isLoading() false as soon as data is set, including on a
		// null set.
		m_asyncLoading = null;
		m_syncLoading = null;
		m_data = data;
		// The ghost is replaced on every set, so a later null set drops the way back to the old
		// data.
		m_dataGhost = ( data != null ? new WeakReference<T>(data) : null);
		informWatchers(data);
	}

	
	boolean isTransient() { return false; }

	// --------------- actual data logic (users should NEVER call directly)

	/**
	 * Actually obtains the data, called by {@link #loadNowTry(int)}.
	 * A null return is treated as a loading failure.
	 */
	protected abstract T obtainDataSync() throws java.io.IOException, OutOfMemoryError;


	/** True if the object is an instance of the encapsulated type. */
	public boolean isInstance(Object o)
	{ return m_encapsulatedType.isInstance(o); }

	/** The ability to check if the encapsulated type is <b>exactly</b> the java object arg<br> */
	public boolean isOfType(Class<?> cls) {
		if(m_encapsulatedType == cls) return true;
		else return false;
	}

	public final long sizeInRAM() { return sizeInRAM(true); }

	/**
	 * The size of the Resource in RAM.
	 */
	public abstract long sizeInRAM(boolean orNot);

	/** Tries to return a good estimate of the size of this resource when pulled from source. <br>
	 * Default implementation returns -1 (unknown).
	 */
	public long sizeAtSource() {
		return -1L;
	}

	/**
	 * Resource equality, used by {@link #equals(Object)}.
	 *
	 * @param other
	 *        the buddy resource to compare
	 * @return true if this equals other
	 */
	protected abstract <R> boolean equalsResource(Resource<R> other);

	@Override
	public final int hashCode() {
		// Hashes by descriptor and class while equals goes through equalsResource. Subclasses must
		// keep these consistent with each other.
		return Objects.hash(this.getDescriptor(), getClass());
	}

	@Override
	public final boolean equals(Object obj){
		if(obj instanceof Resource) {
			return this.equalsResource((Resource<?>)obj);
		} else return false;
	}

	@Override
	public String toString()
	{ return String.format("ID=(%s)%d", m_manager, getID()); }


	/**
	 * @return true if the resource will return some actual data when using
	 *         {@link #loadNow}
	 */
	public final boolean exists()
	{ return exists(false); }

	public abstract boolean exists(boolean bForce);


	/**
	 * @return true if the data is loaded */
	public boolean isReady() {
		if(data() != null)
			return true;
		else return false;
	}

	/** @param bForce forwarded to {@link #exists(boolean)}
	 * @return true if the data is ready, loading, or exists */
	public final boolean isAvailable(boolean bForce) {
		if(!isReady() && !isLoading() && !exists(bForce)) return false;
		else return true;
	}


	/** see {@link #isAvailable(boolean)}
	 */
	public final boolean isAvailable(){
		return isAvailable(false);
	}

	/** @param res
	 * @param bForceExist
	 * @return true if not null and isAvailable() */
	public static boolean isAvailable(@Nullable Resource<?> res, boolean bForceExist) {
		if(res==null || !res.isAvailable(bForceExist)) return false;
		else return true;
	}
	/** @param res
	 * @return true if not null and isAvailable()=true <br> */
	public static boolean isAvailable(@Nullable Resource<?> res) {
		return isAvailable(res, false);
	}

	/** @return true if the data is neither ready nor loading */
	public final boolean needsToLoad()
	{ if(isReady() || isLoading()) return false; else return true; }

	/**
	 * @return true if the resource exists and is not already loading
	 */
	public final boolean canLoad()
	{ if(!exists() || isLoading()) return false; else return true; }

	/**
	 * A null or empty resource can never load.
	 */
	public static <G> boolean canLoad(Resource<G> res)
	{ if(RvUtil.isNullOrEmpty(res) || res.isLoading()) return false; else return true; }


	/**
	 * @return the data if it is loaded, null otherwise
	 */
	@Nullable
	public T getIfReady() {
		return data();
	}

	/**
	 * @return the number of owners
	 */
	public int numOwners()
	{ return m_owners.size(); }


	/**
	 * @return true if a loading is in progress
	 */
	public final boolean isLoading()
	{ if(getCurrentLoading() != null) return true; else return false; }

	/** Loads the data now, with {@link #RETRIES} retries. */
	@NotNull
	public final T loadNow() throws IOException, OutOfMemoryError {
		return loadNow(RETRIES);
	}

	/** Like {@link #loadNow()}, but logs errors, flushes and returns null on failure. */
	@Nullable public T tryToLoadNow() {
		// Cancellation is expected and not logged. On every failure the resource is flushed, which
		// may start an async reload if an owner still needs the data.
		try {
			return loadNow();
		} catch (CancellationException e) {
			// don't worry interrupted IoData is semi-normal
		} catch (CompletionException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		} catch (Exception e) {
			Rvlog.logger.error("Unexpected Error trying to load now : ");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		flush();
		return null;
	}

	/**
	 * Loads the data in the calling thread, joining a loading in progress if any.
	 * 
	 * @return the data, if it has been successfully loaded
	 * @param iRetries number of retries, -1 for unlimited
	 * @throws IOException
	 *         if the resource doesn't exist or retries are exceeded
	 * @throws OutOfMemoryError
	 */
	@NotNull
	public final T loadNow(int iRetries) throws IOException, OutOfMemoryError {

		// Data still alive through the ghost is restored, with no exists() check and no load.
		if(recoverData()) return data(); // polling ghost reference & restore alive

		if(!exists()) {
			// don't even try to
			throw new IOException("Cannot load non-existant resource: "+this);
		} else for(int iTry=0; iTry<=iRetries || iRetries == -1; ++iTry){
			try {
				return loadNowTry(iTry);
			} catch (OutOfMemoryError e){
				// An OutOfMemoryError is retried only when retries are allowed and the manager
				// could free memory. Otherwise it propagates.
				if(iRetries > 0 && m_manager.squeezeMemory()){
					Rvlog.logger.warn("got an out of memory error loading "+this.toString()+". retrying.");
				} else {
					throw e;
				} 
			} catch(RetryException e){
				// continue
			} finally {
				// Runs after each attempt, including a failed one, so a stale sync future never
				// makes the resource look like it is still loading.
				m_syncLoading = null;
			}
		}
		throw new IOException("retries exceeded for "+this);
	}

	/** Joins the loading in progress if any, otherwise obtains the data
	 * @param iTry If superior to 0 we print a message to signal we had some problem
	 * @return
	 * @throws IOException
	 * @throws OutOfMemoryError
	 * @throws RetryException */
	@NotNull protected T loadNowTry(int iTry) throws IOException, OutOfMemoryError, RetryException {
		CompletableFuture<T> future;
		boolean wasLoading;
		// Under the lock, either join the current loading or register a new sync future, so two
		// threads never start the same obtain at once.
		synchronized(this) {
			future = getCurrentLoading();
			if(future != null) wasLoading = true;
			else {
				wasLoading = false;
				m_syncLoading = new CompletableFuture<>();
				future = m_syncLoading;
			}
		}

		if(wasLoading) {
			// Joining propagates the other loader's failure as a CompletionException.
			return future.join();
		} else {
			T dataSync;
			try {
				dataSync = obtainDataSync();
			} catch(IOException | RuntimeException | Error e) {
				future.completeExceptionally(e);
				throw e;
			}
			// A null result completes the future with an error, so joiners and this caller
			// both fail.
			if(dataSync == null) {
				setData(null);
				IOException nullData = new IOException("loading returned null data for "+this);
				future.completeExceptionally(nullData);
				throw nullData;
			} else {
				setData(dataSync);
				future.complete(data());
				if(iTry > 0) {
					Rvlog.logger.warn(RvUtil.sprintf("resource loaded after %d tries: %s", iTry, toString()));
				}
			}
		}
		// Reads the field directly, which may already differ if another thread set data in
		// between.
		return m_data;
	}


	/** If the resource is being loaded, waits for the result. Otherwise return null
	 * @return */
	protected T waitForCurrentLoad(){
		CompletableFuture<T> loading = getCurrentLoading();
		if(loading != null)
			return loading.join();
		else return null;
	}


	/** @return the async loading future, unless called from the resource obtaining executor
	 * or there is none; the sync loading future otherwise */
	protected synchronized CompletableFuture<T> getCurrentLoading(){
		// Code running on the obtaining executor sees only the sync future. An async task
		// therefore never joins its own future and deadlocks.
		if (m_asyncLoading != null && m_asyncLoading.isDone()) m_asyncLoading = null;
		if (ResourceManager.isResourceObtainingExecutor() || m_asyncLoading == null)
			return m_syncLoading;
		else return m_asyncLoading;
	}

	/** @return true if the data is present or could be recovered from the ghost reference */
	private boolean recoverData() {
		T data = data();
		if(data != null) return true;
		else if(m_dataGhost!=null){
			T dataGhost = m_dataGhost.get();
			if(dataGhost != null){
				Rvlog.logger.debug("Ghost reference was being kept alive by an unowned external ref: "+toString());
				setData(dataGhost);
				return true;
			} else return false;
		} else return false;
	}

	/** Starts loading the data on the resource obtaining executor, or returns the loading in progress.
	 * @return the CompletableFuture that will be filled
	 */
	@NotNull public final CompletableFuture<T> loadAsync(){
		synchronized(this){
			CompletableFuture<T> currentLoading = getCurrentLoading();
			if(currentLoading != null) return currentLoading;
			else {
				// The new Throwable records the caller's stack, so failures can be traced back to
				// where loadAsync was called.
				m_asyncLoading = startAsyncLoading(new Throwable(), ResourceManager.ResourceObtainingExecutor);
				// Only logs failures. The future returned to callers still completes
				// exceptionally.
				m_asyncLoading.exceptionally(this::logAsyncException);
				return m_asyncLoading;
			}
		}
	}

	protected CompletableFuture<T> startAsyncLoading(Throwable callSite, Executor executor){
		return CompletableFuture.supplyAsync(() -> wrapCall(callSite, this::loadNow), executor);
	}

	private T logAsyncException(Throwable t){
		if(t instanceof CompletionException) t  = t.getCause();
		if(t instanceof AsyncException){
			AsyncException asyncException = (AsyncException) t;
			asyncException.log(Rvlog.logger);
		}
		return null;
	}

	private T wrapCall(Throwable callSite, RvUtil.IOThrowingSupplier<T> to_call){
		try {
			return to_call.call();
		} catch(Error error) { // wrapped along with the call site of the async loading
			throw new AsyncException(this, callSite, error);
		} catch (IOException e) {
			throw new AsyncException(this, callSite, e);
		}
	}


	// ------------- post/pre load syncronizers - callbacks

	protected void informWatchers(T actualData){
		// Iterates over a copy so that watchers may add or remove owners during their callback.
		List<IWatcher<T>> vOwners = getWatchersCopy();
		for(IWatcher<T> watcher : vOwners)
			try {
				watcher.onDataChange(actualData, this);
			} catch(Throwable t) {
				Rvlog.logger.error("Error trying to callback waiter "+watcher.toString());
				Rvlog.logger.error(Rvlog.toString(t));
			}
	}

	private List<IWatcher<T>> getWatchersCopy(){
		return watcherStream().collect(Collectors.toList());
	}

	private Stream<IWatcher<T>> watcherStream(){
		return StreamUtil.filterConvert(m_owners.stream(), IWatcher.class);
	}

	/**
	 * Asks the owners whether they still need the data; owners that don't and that
	 * free when expired are removed
	 */
	public boolean isDataNeeded() {
		AtomicBoolean stillNeeded = new AtomicBoolean(false);
		// Every owner is asked, even after one says yes. Owners that no longer need the data are
		// dropped only if they free when expired.
		m_owners.removeIf(owner -> {
			if(owner.stillNeedsData(this)) {
				stillNeeded.compareAndSet(false, true);
				return false;
			} else return owner.freeWhenExpired();
		});
		return stillNeeded.get();
	}

	boolean hasOwners() { return !m_owners.isEmpty(); }
	boolean hasOwner(IOwner<? super T> owner) { return m_owners.contains(owner); }

	/** Frees resource from 'owner' NOT informing him. To be used by the owner mostly 
	 * @param owner
	 */
	public void freeFrom(@Nullable IOwner<? super T> owner){
		if(owner!=null) m_owners.remove(owner);
	}

	/** Adds the argument as one of the resource's owners. Call {@link #isDataNeeded()} later<br>
	 * 
	 * @param owner
	 * @return this<br>
	 */
	@NotNull public Resource<T> addOwner(@NotNull IOwner<? super T> owner){
		// The timestamp is refreshed even when a null owner is refused.
		m_lastNeeded = System.currentTimeMillis();
		if(owner==null) {
			Rvlog.logger.error("Null owner!");
		} else {
			synchronized(m_owners){
				m_owners.add(owner);
			}
		}
		return this;
	}

	/** Adds the owner and makes it swap to this resource
	 * @param owner
	 * @return */
	public Resource<T> addOwner(@NotNull MonoOwner<? super T> owner){
		// Registers first, then swaps, so the owner frees its old resource only after this one
		// holds it.
		addOwner((IOwner<T>)owner);
		owner.swap(this);
		return this;
	}


	/**
	 * {@link #addOwner(IOwner)} and immediateley inform him if the data is ready
	 * 
	 * @param watcher
	 * @return
	 */
	public Resource<T> addOwner(@NotNull IWatcher<? super T> watcher) {
		addOwner((IOwner<T>)watcher);
		T value = getIfReady();
		// The callback runs synchronously in the caller's thread when data is already loaded.
		if(value != null) watcher.onDataChange(value, this);
		return this;
	}

	/**
	 * The data is removed but this resource will stay alive; it is reloaded if still needed.
	 */
	public final synchronized void flush(){
		flush(true);
	}

	/** See {@link #flush()}
	 * @param bReloadIfNeeded if {@link #isDataNeeded()}, whethere the Resource will automatically reload data */
	public synchronized void flush(boolean bReloadIfNeeded) {
		setData(null);
		// Reloading happens asynchronously, and only if some owner still reports a need after the
		// owner pruning.
		if(bReloadIfNeeded && isDataNeeded()){
			loadAsync();
		}
	}

	public synchronized void flush(T data) {
		// Cancels a pending async load first, so it cannot overwrite the data given here. A sync
		// load is not cancelled.
		if(m_asyncLoading != null && !m_asyncLoading.isDone()) m_asyncLoading.cancel(true);
		setData(data);
	}

	/** Sets the data to null and cleans up */
	void releaseDataAndCleanup(){
		setData(null);
		cleanup();
	}

	/** Hook for releasing resource related objects. By default it is empty.
	 * do not use data() in there.
	 */
	protected void cleanup() {}

	/**
	 * Does all the changes related to {@link CacheOperation}
	 * 
	 * @param cacheMode
	 */
	@Deprecated
	public void applyOperation(@Nullable CacheOperation cacheMode, @Nullable IOwner<? super T> owner){
		if(cacheMode == CacheOperation.FLUSH)
			flush(false);
		else if(cacheMode == CacheOperation.RELOAD)
			flush(true);
		else if(cacheMode == CacheOperation.FREE)
			freeFrom(owner);
		else if(cacheMode == CacheOperation.OWN)
			addOwner(owner);
		else if(cacheMode == CacheOperation.PRELOAD)
			addOwner(owner).loadAsync();
	}

	/** Releases the data if it is not needed anymore and was last needed before the expiration time
	 * @param iExpirationTime
	 */
	void cleanupIfOlder(long iExpirationTime, long now){
		// A needed resource refreshes its stamp. An unneeded one is released only once its last
		// use is older than the expiration time.
		if(isDataNeeded())
			m_lastNeeded = now;
		else if(m_lastNeeded < iExpirationTime) {
			releaseDataAndCleanup();
		}
	}

	/** @return true if no data, ghost data or owner remains */
	boolean canForget() {
		// Still-reachable ghost data or any remaining owner keeps the resource from being
		// forgotten.
		if(isReady()) return false;
		else if (isFreedButNot()) return false;
		else if(hasOwners()) return false;
		else return true;
	}

	interface IThrowingStreamSupplier{ public InputStream get() throws IOException; }
}
