package app.image;

import java.util.Objects;

/**
 * A key together with the opener that resolves it (as 001 resource.StreamDescriptor).
 *
 * @param <K> type of the key
 */
public class Locator<K> {

	final Opener<K> opener;
	final K key;
	/** The data itself, for a locator of data kept in memory; else null. */
	final Object image;

	public Locator(Opener<K> opener, K key) {
		this.opener = Objects.requireNonNull(opener);
		this.key = Objects.requireNonNull(key);
		this.image = null;
	}

	private Locator(Object image) {
		this.opener = null;
		this.key = null;
		this.image = Objects.requireNonNull(image);
	}

	public static <K> Locator<K> of(Opener<K> opener, K key) {
		return new Locator<>(opener, key);
	}

	/** Where an image is read from: the place of its source. */
	private static final Opener<ImageSource> IMAGE_ORIGIN = (config, src) -> src.origin.open(config);

	/** The place of the given image. */
	public static Locator<ImageSource> of(ImageSource image) {
		return new Locator<>(IMAGE_ORIGIN, image);
	}

	/** A locator of data kept in memory. */
	public static <K> Locator<K> inMemory(Object data) {
		return new Locator<>(data);
	}

	public boolean isInMemory() {
		return image != null;
	}

	public K getKey() {
		return key;
	}

	/** The resource at this place, kept by the given keeper. */
	public Resource open(Config config) {
		if (isInMemory())
			throw new IllegalStateException("data kept in memory");
		return opener.resolve(config, key);
	}

	/** This place, as the place a text is read from (see {@link TextSource#of(Locator)}). */
	public Locator<K> text() {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Locator<?> other && Objects.equals(opener, other.opener) && Objects.equals(key, other.key)
				&& image == other.image;
	}

	@Override
	public int hashCode() {
		return Objects.hash(opener, key, System.identityHashCode(image));
	}

	@Override
	public String toString() {
		return isInMemory() ? "memory:" + image : opener + ":" + key;
	}
}
