package app.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import resource.ImageResource.AcceptedMode;
import unnamed.ImageFormat;

/** An image read on first use and kept while listeners need it (as 001 resource.ImageResource). */
public abstract class AbstractImage extends CacheEvent<BufferedImage> {

	private final AcceptedMode imageType;

	protected AbstractImage(AcceptedMode imageType, ImageCache target) {
		super(BufferedImage.class, target);
		this.imageType = Objects.requireNonNull(imageType);
	}

	/** The transparent image, always kept. */
	public static AbstractImage defaultImage() {
		return RamImage.transparent;
	}

	/** The white image, always kept. */
	public static AbstractImage createDefault() {
		return RamImage.white;
	}

	public Config getTarget() {
		return config;
	}

	public AcceptedMode getImageType() {
		return imageType;
	}

	/** Whether the image is read. */
	public abstract boolean isLoaded();

	/** Whether the image's source exists. */
	public abstract boolean isPersistent(boolean allowLazy);

	public abstract Path getFilePath();

	protected abstract <G> boolean isSameAs(CacheEvent<G> obj);

	/** Size of the image in memory; with uncompressed, only what it does not share with another image. */
	public abstract long getSizeInBytes(boolean uncompressed);

	public abstract int getWidth();

	public abstract int getHeight();

	@Override
	public abstract ImageSource getSource();

	protected abstract BufferedImage loadImage() throws IOException;

	/** Called once no listener is left: lets go of what the image holds. */
	protected void registerListener() {}

	/** Drops the image and lets go of what it holds. */
	void onRelease() {
		setImage(null);
		registerListener();
	}

	public BufferedImage getImage() {
		return getValue();
	}

	protected void setImage(BufferedImage image) {
		setValue(image);
	}

	/** The image, read on first use. */
	public BufferedImage fetchImage() throws IOException {
		return load();
	}

	/** The image, read on first use. */
	public BufferedImage getBytes() throws IOException {
		return load();
	}

	public AbstractImage addListener(Filter<? super BufferedImage> listener) {
		super.withFilter(listener);
		return this;
	}

	public void removeListener(Filter<? super BufferedImage> listener) {
		unbind(listener);
	}

	/** Whether the image has listeners. */
	public boolean isActive() {
		return !listeners.isEmpty();
	}

	/** As a listener of another image: whether it still needs that image. */
	public boolean matches(CacheEvent<? extends BufferedImage> obj) {
		return false;
	}

	@SuppressWarnings("unchecked")
	public boolean isValid(ValueHolder<? extends BufferedImage> container) {
		return container instanceof CacheEvent<?> e && matches((CacheEvent<? extends BufferedImage>) e);
	}

	/** Whether the image's source exists. */
	public boolean isValid() {
		return isPersistent(false);
	}

	/** Drops the image; with reload, reads it again at once. */
	public synchronized void setCached(boolean reload) {
		super.setEnabled(reload);
	}

	@Override
	public synchronized void setEnabled(boolean enabled) {
		setCached(enabled);
	}

	/** When the image's file was last changed, 0 if it has none. */
	public long getTimeValue() {
		Path p = getFilePath();
		return p == null ? 0L : p.toFile().lastModified();
	}

	/** Writes the image to the file and gives the image read from there. */
	public AbstractImage writeTo(File file, ImageFormat format) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected BufferedImage readValue() throws IOException {
		return loadImage();
	}

	@Override
	protected <R> boolean sameValue(CacheEvent<R> other) {
		return isSameAs(other);
	}

	@Override
	public long byteLength(boolean approx) {
		return getSizeInBytes(approx);
	}

	@Override
	public boolean isEditable(boolean approx) {
		return isPersistent(approx);
	}

	@Override
	protected void detach() {
		registerListener();
	}
}
