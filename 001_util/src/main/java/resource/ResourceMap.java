/*
 * Keeps one concurrent map from descriptors to resources for a single kind of resource. The owning
 * manager registers the map and periodically calls cleanup to drop expired entries, while callers
 * read and fill the map directly through asMap. logSize measures each resource with logResource,
 * splits the bytes by whether the resource's data is still needed, and adds the sums to counters
 * the caller supplies.
 */
package resource;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Cache of the resources of one kind, keyed by their descriptors.<br>
 */
class ResourceMap<D extends Descriptor, R extends Resource<?>> {
	private @NotNull Class<D> m_clsDesc;
	private @NotNull Class<R> m_clsResource;
	private final @NotNull ConcurrentHashMap<D,R> m_map;
	/**
	 * Not unmodifiable in order to allow for {@link Resource#canForget()}
	 */
	public @NotNull Map<D, R> asMap() {
		return m_map;
	}
	public ResourceMap(final @NotNull Class<D> clsDesc, final @NotNull Class<R> clsResource)
	{
		m_clsDesc = Objects.requireNonNull(clsDesc);
		m_clsResource = Objects.requireNonNull(clsResource);
		m_map = new ConcurrentHashMap<>();
	}
	public void clear() {
		m_map.clear();
	}
	public int size() {
		return m_map.size();
	}
	public Set<Map.Entry<D, R>> entrySet() {
		return m_map.entrySet();
	}
	public void cleanup(final long iExpirationTime, final long now) {
		// Each resource is first asked to release data older than iExpirationTime, and its entry
		// is then removed only if it reports it can be forgotten; removeIf on the values view
		// removes the mapping from the map itself.
		m_map.values()
			 .removeIf(
					res -> {
						res.cleanupIfOlder(iExpirationTime, now);
						return res.canForget();
					}
			 );
	}
	public void logSize(final boolean skipUnused, AtomicLong iBytesUsedTotal, AtomicLong iBytesUnusedTotal) {
		long iBytesUsed = 0;
		long iBytesUnused = 0;
		int iResUsed = 0;
		int iResUnused = 0;
		for (R res : m_map.values()) {
			if(res.isDataNeeded()) {
				iBytesUsed += logResource(res);
				++iResUsed;
			} else {
				iBytesUnused += logResource(res);
				++iResUnused;
			}
		}
		Rvlog.logger.debug(RvUtil.sprintf("Memory in %ss -- %d used: %s -- %d unused: %s",
				m_clsResource.getSimpleName(),
				iResUsed,
				RvUtil.readableByteSize(iBytesUsed),
				iResUnused,
				RvUtil.readableByteSize(iBytesUnused)));
		Rvlog.logger.debug("--------------------------------------------------------------------------");
		// The caller passes the same counters to every map, so adding to them here builds the
		// totals across all maps.
		iBytesUsedTotal.addAndGet(iBytesUsed);
		iBytesUnusedTotal.addAndGet(iBytesUnused);
	}
	static long logResource(final @NotNull Resource<?> res)
	{
		long bytesThisResource = 0;
		// Only ready resources are measured; loading or unloaded ones add 0 bytes and are only
		// logged, and a measured size of 0 or less is logged as shallow.
		if (res.isReady()) {
			bytesThisResource = res.sizeInRAM(true);
			if (bytesThisResource > 0) {
				Rvlog.logger.debug(RvUtil.sprintf("@%d(%d) : %s which is %s total",
						System.identityHashCode(res),
						res.hashCode(),
						res,
						RvUtil.readableByteSize(bytesThisResource)));
			} else {
				Rvlog.logger.debug(RvUtil.sprintf("@%d : %s which is shallow",
						System.identityHashCode(res),
						res));
			}
		} else {
			if (res.isLoading()) {
				Rvlog.logger.debug(RvUtil.sprintf("currently loading resource : %s", res));
			} else {
				Rvlog.logger.debug(RvUtil.sprintf("resource created but not loaded: %s", res));
			}
		}
		return bytesThisResource;
	}
}
