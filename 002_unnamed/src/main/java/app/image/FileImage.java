/*
 * Decodes an image from the resource that its source's locator resolves, then converts it to the
 * pixel types the source accepts. The resource is resolved on first use and kept, so the storage
 * kind, existence check and file path all ask the same resource.
 */
package app.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** An image read from its place through a resource (as 001 resource.TopLevelImageResource). */
class FileImage extends AbstractImage {

	private final ImageSource source;
	private Resource resource;

	FileImage(ImageSource source, ImageCache target) {
		super(source.imageType, target);
		this.source = source;
	}

	/**
	 * Synchronized so that concurrent callers resolve the locator only once, through the cache
	 * given at construction.
	 */
	private synchronized Resource resource() {
		if (resource == null)
			resource = source.origin.open(getTarget());
		return resource;
	}

	@Override public boolean isLoaded() {return getImage() != null;}
	@Override public boolean isPersistent(boolean allowLazy) {return resource().checkExists(allowLazy);}
	@Override public Kind getStorage() {return resource().getType();}
	@Override public Path getFilePath() {return resource() instanceof FileResource f ? f.getPath() : null;}

	@Override protected <G> boolean isSameAs(CacheEvent<G> obj) {
		return obj instanceof FileImage other && source.equals(other.source);
	}

	@Override public long getSizeInBytes(boolean uncompressed) {
		BufferedImage image = getImage();
		// Counts the elements of the raster's data buffer, or gives 0 while nothing is loaded; the
		// uncompressed flag plays no part.
		return image == null ? 0 : image.getRaster().getDataBuffer().getSize();
	}

	@Override protected BufferedImage loadImage() throws IOException {
		try (InputStream in = resource().getReader().open()) {
			BufferedImage image = ImageIO.read(in);
			// ImageIO.read gives null when no registered reader knows the format, so that case
			// becomes an IOException.
			if (image == null)
				throw new IOException("no image in " + source);
			return getImageType().convert(image);
		}
	}

	@Override public int getWidth() {
		BufferedImage image = getResult();
		return image == null ? 0 : image.getWidth();
	}

	@Override public int getHeight() {
		BufferedImage image = getResult();
		return image == null ? 0 : image.getHeight();
	}

	@Override public ImageSource getSource() {return source;}

	@Override public String toString() {return super.toString() + " " + source;}
}
