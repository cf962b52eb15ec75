package app.image;

import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** The resource keeper that also hands out texts, images and textures, one per source (as 001 resource.ResourceManagerSystem). */
public class ImageCache extends Config {

	/** Images keyed by their {@link ImageSource}, textures by the {@link Locator} of their image. */
	private final Map<Object, WeakReference<CacheEvent<?>>> bySource = new HashMap<>();
	/** The references of images and textures gone; their entries are dropped on the next call. */
	private final ReferenceQueue<CacheEvent<?>> gone = new ReferenceQueue<>();

	private void dropGone() {
		for (Reference<?> ref; (ref = gone.poll()) != null;)
			bySource.values().remove(ref);
	}

	private synchronized <E extends CacheEvent<?>> E cached(Object key, Class<E> type, Supplier<E> make) {
		dropGone();
		WeakReference<CacheEvent<?>> ref = bySource.get(key);
		CacheEvent<?> kept = ref == null ? null : ref.get();
		if (type.isInstance(kept))
			return type.cast(kept);
		E made = make.get();
		bySource.put(key, new WeakReference<>(made, gone));
		return made;
	}

	/** The resource the text is read from; only for texts not given inline. */
	public Resource resolve(TextSource uri) {
		if (uri.isInline())
			throw new IllegalArgumentException("inline text: " + uri);
		return uri.locator.open(this);
	}

	/** The image of the given source. */
	public AbstractImage get(ImageSource src) {
		return cached(src, AbstractImage.class, () -> src.region != null ? new CropImage(src.top(), src.region, this)
				: src.origin.isInMemory() ? new RamImage(src, this) : new FileImage(src, this));
	}

	/** The image of the given key, an {@link ImageSource}. */
	public AbstractImage fetch(Object key) {
		return get((ImageSource) key);
	}

	/** Keeps the given image as the image of the source. */
	public AbstractImage put(ImageSource src, BufferedImage image) {
		return cached(src, AbstractImage.class, () -> new RamImage(src, image, this));
	}

	/** The texture of the image at the given place. */
	public TextureProperty lookup(Locator<?> place) {
		return texture(ImageSource.of(place));
	}

	/** The texture of the given image. */
	public TextureProperty lookup(AbstractImage image) {
		return texture(image.getSource());
	}

	private TextureProperty texture(ImageSource src) {
		Locator<ImageSource> place = Locator.of(src);
		return cached(place, TextureProperty.class, () -> TextureProperty.create(this, place));
	}
}
