package resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import rv3D.NotNull;

import util.debug.StopWatch;
import util.gen.RvUtil;
import util.logging.Rvlog;

public abstract class ResourceManager {
	
	/**
	 * Shared pool of threads used for obtaining resources.<br>
	 * @see ResourceObtainingThread
	 *
	 */
	public static final @NotNull Executor ResourceObtainingExecutor = ResourceObtainingThread.POOL;
	/**
	 * True only on a pool worker that the thread factory registered; a plain thread, or a worker
	 * removed once it was found dead, gives false.
	 */
	public static boolean isResourceObtainingExecutor() {
		Thread currentThread = Thread.currentThread();
		if (currentThread instanceof ResourceObtainingThread) {
			if (ResourceObtainingThread.isLive(currentThread)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Worker thread of {@link #ResourceObtainingExecutor}; all threads created are tracked
	 * so that dead ones can be dropped and live ones recognized.
	 */
	static final class ResourceObtainingThread extends Thread
	{
		/**
		 * Guarded by its own monitor inside the factory; isLive reads it without that lock.
		 */
		static final @NotNull Set<Thread> myThreadPool = new HashSet<>(50);
		static final ThreadFactory threadFactory = r ->
		{
			synchronized(myThreadPool) {
				Thread ret = new ResourceObtainingThread(r);
			    // Dead workers are pruned only when a new thread is created, so the set stays
			    // bounded by roughly the pool size plus threads that died since.
			    for( Iterator<Thread> i = myThreadPool.iterator(); i.hasNext();) {
			        Thread t = i.next();
			        if (!t.isAlive()) {
			            i.remove();
			        }
			    }
			    myThreadPool.add(ret);
			    return ret;
			}
		};
		/**
		 * The fixed pool re-creates a worker through the factory when one dies from an exception,
		 * which is when pruning runs.
		 */
		static final @NotNull Executor POOL = Executors.newFixedThreadPool(getNumThreads(), threadFactory);
		static final AtomicInteger id = new AtomicInteger(0);
		private static boolean isLive(final Thread currentThread) {
			return myThreadPool.contains(currentThread);
		}
		private ResourceObtainingThread(final Runnable target) {
			super(target, "ResourceObtainer #"+id.incrementAndGet());
		}
	}
	
	protected static int getNumThreads() {
		// Half the processors, at least one; a 1-core machine still gets one worker.
		int num = Runtime.getRuntime().availableProcessors()/2;
		if (num<1) {
			num=1;
		}
		return num;
	}

	/**
	 * Each ResourceMap will add it's resources dynamically.
	 */
	private final @NotNull List<ResourceMap<?,?>> m_resources;
	/**Maximum resourceLifeMilliseconds, will happen when memory is not under pressure.*/
	private long m_lifeTimeMillis;
	/**Background executor, for getting all things in order*/
	protected final @NotNull ScheduledExecutorService m_cleaningExecutor;

	protected static long s_defaultResourceLifeTimeMilliseconds = 3000; // default lifetime
	
	/**
	 * Main resource manager for GUI system resources (String / Image / Textures)
	 */
	public final static ResourceManagerSystem DEFAULT = new ResourceManagerSystem("DEFAULT"); // default resource manager != docObj specific
	/**
	 * GPU resources, used for OpenCL, to share point-clouds / meshes RAM to GPU buffers.<br/>
	 * Resources created via OPENCL should also be released, since contrary to the images
	 *  they will not even be paged by the OpenGL-buffer stuff.
	 */
	public final static ResourceManagerOCL OPENCL = new ResourceManagerOCL();


	private final String m_name;
	public @Override String toString() { return m_name; }
	/**
	 * @param iLifeTime how long to keep recent resources in the cache, {@link #s_defaultResourceLifeTimeMilliseconds}
	 * @param eUnit units for the lifetime information.
	 */
	protected ResourceManager(final String name, final long iLifeTime, final @NotNull TimeUnit eUnit)
	{
		m_name = name;
		m_lifeTimeMillis = eUnit.toMillis(iLifeTime);
		m_cleaningExecutor = Executors.newSingleThreadScheduledExecutor();
		// The first clean runs one second after construction, then every four seconds, on this
		// manager's own scheduler thread.
		m_cleaningExecutor.scheduleAtFixedRate(this::clean, 1, 4, TimeUnit.SECONDS);
		/*
		 * Since the ResourceMaps don't know their friends, I'll be the haven to keep track of all of them.
		 * This enabled the cleaning cycle to be in one flow.
		 */
		m_resources = Collections.synchronizedList(new ArrayList<>());
	}
	/**
	 * Will keep a <strong>hard-reference</strong>, yes YOU need to unregister/remove.
	 */
	protected @NotNull <K extends Descriptor, M extends Resource<T>, T>  ResourceMap<K, M> addMap(final @NotNull ResourceMap<K, M> map) {
		m_resources.add(Objects.requireNonNull(map));
		return map;
	}
	public void logSizes() {
		 logSizes(true);
	}
	/**just for debugging purposes: */
	public void logSizes(final boolean skipUnused) {
		// Atomic holders only so each map can add its totals through the callback.
		AtomicLong iBytesUsed = new AtomicLong(0);
		AtomicLong iBytesUnused = new AtomicLong(0);
		Rvlog.logger.debug("********************* Resources memory dump *************************");
			m_resources.forEach(map -> map.logSize(skipUnused, iBytesUsed, iBytesUnused));
		if (skipUnused) {
			Rvlog.logger.debug(RvUtil.sprintf("Total used resource memory: %s", RvUtil.readableByteSize(iBytesUsed.get())));
		} else {
			Rvlog.logger.debug(RvUtil.sprintf("Total resource memory in used: %s -- unused: %s", RvUtil.readableByteSize(iBytesUsed.get()), RvUtil.readableByteSize(iBytesUnused.get())));
		}
		Rvlog.logger.debug("**************************************************************************");
	}
	private AtomicBoolean m_isCleaning = new AtomicBoolean(false);

	/**
	 * Not volatile, so the scheduler thread may see the new lifetime late.
	 */
	public void activate(final long resourceLifeTimeMilli) {
		m_lifeTimeMillis = resourceLifeTimeMilli;
	}
	public void deactivate() {
		// A lifetime of zero makes every resource expire at the next clean.
		m_lifeTimeMillis = 0;
	}
	/**
	 * Cleanup is done regularly in the background.<br/>
	 * The lifetime of the resources depends on the memory available; only one cleanup runs at a time.
	 */
	void clean() {
		StopWatch s = new StopWatch();
		try {
			// A run already in progress makes this call return at once without work.
			if (!m_isCleaning.compareAndSet(false, true)) {
				return;
			}
			long iLifetime = computeLifetime(getMemAvail());
			long iNow = System.currentTimeMillis();
			// Resources last touched before this instant count as expired; with a 3000 ms lifetime
			// and 2 GB free, that is now minus 3000.
			long iExpireTime = iNow - iLifetime;
			m_resources.forEach(
					map -> map.cleanup(iExpireTime, iNow)
			);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		} finally {
			m_isCleaning.set(false);
		}
		// Reports only when the run took longer than the given threshold in milliseconds.
		s.reset("GC clean", 1500);
	}
	public abstract long getMemAvail();
	/**
	 * With a 3000 ms lifetime: below 128 MB gives 0, below 512 MB gives 50, below 1 GB gives 600,
	 * otherwise 3000.
	 */
	protected long computeLifetime(final long memFree) {
		if (memFree < (128L * 1024 * 1024)) {
			return 0l; // as fast as possible when memory is got very low
		} else if (memFree < (512L * 1024 * 1024)) {
			return (m_lifeTimeMillis / 60);
		} else if (memFree < (1024L * 1024 * 1024)) {
			return (m_lifeTimeMillis / 5);
		} else {
			return m_lifeTimeMillis;
		}
	}
	/**
	 * @return the maximum lifetime of cached resources in milliseconds.
	 */
	public long resourceLifeMillis() {
		return m_lifeTimeMillis;
	}
	/**
	 * Normally the only good way to GC is back-referenced values, which means that conceptual
	 * the work-threads need to stop completely before this is invoked.
	 */
	void clearAllMaps() {
		m_resources.forEach(ResourceMap::clear);
	}
	/**
	 * Will do sync / blocking cleanup of all resources; if a cleanup is already running, waits for it.
	 * @return always true
	 */
	public boolean squeezeMemory() {
		// Busy-waits on another thread's run instead of starting a second one; returns when that
		// run ends.
		if (m_isCleaning.get()) {
			while(m_isCleaning.get()) {
				Thread.yield();
			}
			return true;
		}
		clean();
		return true;
	}
	/**
	 * @return true if and only if anything was removed from caching system, 
	 */
	protected boolean forget(final Descriptor desc) {
		// The synchronized list is iterated without its lock, so a concurrent addMap can break
		// this loop.
		@NotNull Iterator<ResourceMap<?, ?>> i = m_resources.iterator();
		ResourceMap<?, ?> map;
		while(i.hasNext()) {
			if ((map = i.next()).asMap().remove(desc) != null) {
				return true;
			}
		}
		return false;
	}
}
