/*
 * Image resource whose pixels come from a concrete descriptor or a given image, not from any
 * source. The data is set once in the constructor and is never loaded, released or flushed
 * afterwards. The statics register built-in images with the default manager, under a permanent
 * owner.
 */
package resource;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;

import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * A concrete resource uses only concrete data, i.e. : no source
 * */
class ConcreteImageResource extends ImageResource {

	@NotNull final ImageDescriptor m_des;

	public ConcreteImageResource(ImageDescriptor desConcrete, ResourceManagerSystem manager) {
		// Takes the image from the descriptor's own concrete data.
		this(desConcrete, (Image)desConcrete.descSource.m_dataConcrete, manager);
	}

	public ConcreteImageResource(ImageDescriptor desConcrete, Image img, ResourceManagerSystem manager) {

		super(desConcrete.mode, manager);
		m_des = Objects.requireNonNull(desConcrete, "ConcreteImageResource requires a descriptor.");

		// Rejects descriptors that point at a loadable source.
		if( ! m_des.descSource.isConcrete() )
			throw new IllegalArgumentException("only concrete descriptors for concrete sources !");
		BufferedImage buff;
		// A BufferedImage is converted through the mode. Any other Image is drawn into a new
		// buffer of the mode's best type. If AWT does not yet know the width or height, it reports
		// -1 and the BufferedImage constructor throws.
		if(img instanceof BufferedImage)
			// convert image to target mode.
			buff = desConcrete.mode.convert((BufferedImage) img);
		else {
			buff = new BufferedImage(img.getWidth(null), img.getHeight(null), desConcrete.mode.getBestType());
			Graphics graphics = buff.getGraphics();
			graphics.drawImage(img, 0, 0, null);
			graphics.dispose();
		}
		// Calls the parent's setter directly, because this class's own setData always throws.
		super.setData(buff);
	}

	@Override
	public boolean providesSize() {
		return (data() != null) ? true : false;
	}

	/**
	 * Keeps the data fixed after construction.
	 */
	@Override protected void setData(BufferedImage data) {
		throw new UnsupportedOperationException("concreteREsource can't change data");
	}
	@Override
	public int getWidth() {
		return data().getWidth();
	}

	@Override
	public int getHeight() {
		return data().getHeight();
	}

	@Override
	public Path getFilePath() {
		return null;
	}

	@Override
	protected BufferedImage obtainDataSync() throws IOException {
		throw new UnsupportedOperationException("Concrete resource should never load its data.");
	}

	@Override
	void releaseDataAndCleanup() {
		// concrete data is never released
	}

	@Override
	public synchronized void flush(boolean bReload) {
		// concrete data can't be flushed
	}

	@Override
	public BackingDataType getBackingType() {
		return BackingDataType.RAM;
	}

	@Override
	protected <R> boolean equalsResource(Resource<R> other) {
		if(other instanceof ConcreteImageResource) {
			// Two instances are equal only when they hold the very same image object.
			if(this.data() == ((ConcreteImageResource)other).data())
				return true;
		}
		return false;
	}

	@Override
	public long sizeInRAM(boolean selfOnly) {
		// Counts data-buffer elements, not bytes. For a 100x50 image with one int per pixel this
		// gives 5000.
		if(data() != null)
			return data().getRaster().getDataBuffer().getSize();
		else
			return 0;
	}

	@Override
	public String toString() {
		return "ConcreteImageResource "+super.toString() + " with " + ((data() != null)? "image "+data().toString() :"NO image.");
	}

	@Override
	public boolean exists(boolean bForce) {
		// Reports false because there is no backing source to check.
		return false;
	}

	/***********************************************************************
	 *  Statics for handy RESOURCE management of default images
	 ***********************************************************************/

	private static final IOwner<BufferedImage> PERMANENT = IOwner.permanent();

	/**
	 * These run at class initialisation in the order written, so PERMANENT must be declared above
	 * them. Otherwise registerImage would pass a null owner.
	 */
	static final ImageResource s_transparent = registerImage(RvUtilImage.StaticImages.TRANSP.image);
	static final ImageResource s_white = registerImage(RvUtilImage.StaticImages.WHITE.image);
	static final ImageResource s_error = registerImage(RvUtilImage.StaticImages.ERROR.image);

	public static ImageResource registerImage(BufferedImage heavyData) {
		ImageDescriptor desc = ImageDescriptor.createConcrete(heavyData);
		// The permanent owner keeps the image registered for the life of the manager.
		return ResourceManager.DEFAULT.register(desc, heavyData).addOwner(PERMANENT);
	}

	@Override
	public ImageResource saveToFile(File filePath, ImageFileExt ext) {
		// Without data nothing is written, and the caller gets null.
		if(data() == null) {
			Rvlog.logger.error("Cannot save null ConcreteImage data to disk.");
			return null;
		}

		RvUtilImage.saveImage(data(), filePath, ext);
		// Fetches the written file as a generic file-backed resource under the given path.
		ImageResource res = ResourceManager.DEFAULT.getImage( ImageDescriptor.create(StreamResource.Source.GENERIC, filePath.toPath()) );
		res.flush(false); // reload
		// A missing file is only logged; the resource is returned anyway.
		if(!res.exists()) {
			Rvlog.logger.error("Saved image to disk, but file resource says it doesn't exist:\n\t"+filePath);
		}
		return res;
	}

	@Override @NotNull public ImageDescriptor getDescriptor() {
		return m_des;
	}
}
