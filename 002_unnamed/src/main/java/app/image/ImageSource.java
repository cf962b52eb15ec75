package app.image;

import java.awt.image.BufferedImage;
import java.util.Objects;

import resource.ImageResource.AcceptedMode;

/** Where an image comes from, the pixel types it accepts and the region taken of it (as 001 resource.ImageDescriptor). */
public final class ImageSource {

	final Locator<?> origin;
	final AcceptedMode imageType;
	/** The region taken of the image, null for the whole image. */
	final CropRegion region;
	private final boolean large;

	public ImageSource(Locator<?> origin, AcceptedMode imageType, CropRegion region, boolean large) {
		this.origin = Objects.requireNonNull(origin);
		this.imageType = Objects.requireNonNull(imageType);
		this.region = region;
		this.large = large;
	}

	/** Whether the image is to be checked for being large. */
	public boolean metadata() {
		return large;
	}

	/** The whole image at the given place, in any pixel type. */
	public static ImageSource of(Locator<?> place) {
		return new ImageSource(place, AcceptedMode.ANY, null, false);
	}

	public static <K> ImageSource ofFile(Opener<K> opener, K key) {
		return of(Locator.of(opener, key));
	}

	/** The given image, kept in memory. */
	public static ImageSource ofImage(BufferedImage image) {
		return of(Locator.inMemory(image));
	}

	/** The whole image this region is taken of. */
	ImageSource top() {
		return region == null ? this : new ImageSource(origin, imageType, null, large);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ImageSource o && origin.equals(o.origin) && imageType == o.imageType
				&& Objects.equals(region, o.region) && large == o.large;
	}

	@Override
	public int hashCode() {
		return Objects.hash(origin, imageType, region, large);
	}

	@Override
	public String toString() {
		return origin + " " + imageType + (region == null ? "" : " " + region);
	}
}
