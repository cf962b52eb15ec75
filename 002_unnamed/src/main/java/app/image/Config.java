package app.image;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the resources handed out, so that equal resources are shared (as 001 resource.ResourceManager).
 */
public class Config {

	/** The resources shared so far; a resource no one uses any more is dropped. */
	private final Map<CacheEvent<?>, WeakReference<CacheEvent<?>>> shared = new WeakHashMap<>();

	/** The default resource keeper. */
	public static final ImageCache cache = new ImageCache();

	/** The resource already kept that equals the given one, else the given one, kept from now on. */
	@SuppressWarnings("unchecked")
	public synchronized <R extends CacheEvent<?>> R share(R resource) {
		WeakReference<CacheEvent<?>> ref = shared.get(resource);
		CacheEvent<?> kept = ref == null ? null : ref.get();
		if (kept != null && kept.getClass() == resource.getClass())
			return (R) kept;
		shared.put(resource, new WeakReference<>(resource));
		return resource;
	}
}
