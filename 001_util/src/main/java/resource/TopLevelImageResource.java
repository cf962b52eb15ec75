/*
 * Loads a full image from the stream resource named by its descriptor's source, and owns that
 * stream while it needs data. obtainDataSync registers as the stream's owner, picks a decoder from
 * the stream's file extension and decodes through RvUtilImage; cleanup releases that ownership.
 * When no pixels are loaded, getWidth and getHeight read only the image header and cache the
 * result in m_size. A forced exists call can drop the manager's cached stream before checking.
 */
package resource;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

class TopLevelImageResource extends ImageResource implements IOwner<IStreamSupplier> {
	@NotNull final ImageDescriptor m_des;
	/**
	 * Header-read dimensions shared by getWidth and getHeight; once set, the value is reused as
	 * is, even when a dimension came back as 0.
	 */
	private Dimension m_size;
	
	TopLevelImageResource(@NotNull final ImageDescriptor desc, 
								@Nullable final AcceptedMode mode, @NotNull ResourceManagerSystem manager) {
		super(mode, manager);
		m_des = Objects.requireNonNull(desc, "How did we just create an image from no stream?");
	}
	
	StreamDescriptor<?> getDescStream() {
		return this.m_des.descSource;
	}

	@Override
	public @NotNull ImageDescriptor getDescriptor() {
		return this.m_des;
	}
	
	@Override
	public void flush(boolean bReload) {
		this.getStream().flush(bReload);
		super.flush(bReload);
	}
	
	
	@Nullable
	protected StreamResource getStreamNoCreation() {
		return ((ResourceManagerSystem) m_manager).getStreamNoCreation(this.getDescStream());
	}
	
	@NotNull
	protected StreamResource getStream() {
		return ((ResourceManagerSystem) m_manager).getStream(this.getDescStream());
	}
	
	@Override
	protected BufferedImage obtainDataSync() throws IOException {
		// Becoming the stream's owner before loading lets stillNeedsData decide how long the
		// stream is kept.
		IStreamSupplier streamSup = this.getStream().addOwner(this).tryToLoadNow();
		final IRvFileExt ext = streamSup.getExtension();
		final ImageFileExt imExt = ImageFileExt.find(ext);
		// An unrecognised extension is not thrown to callers: the image flushes without reload and
		// yields null.
		if (imExt == ImageFileExt.UNKNOWN) {
			Rvlog.logger.error("can't read '" + ext.toString() + "' stream as an image: " + this);
			this.flush(false);
			return null;
		}

		// Any failure, including an IOException from load or close, is logged, flushes this image
		// and is rethrown wrapped in an IOException, so callers see a single checked type.
		try {
			//Close the stream as soon as the image has been read.
			final BufferedImage ret;
			// The try-with-resources closes the input stream right after decoding, also on
			// failure; a null result from load is only logged and then returned.
			try(InputStream stream = streamSup.get()) {
				ret = RvUtilImage.load( stream, imExt, this.getMode(), this.getDescriptor().isLarge() );
				if (ret == null) {
					String streamInfo = this.getDescStream().toString();
					Rvlog.logger.error("Unable to readimage stream ( header possibly corrupt? ) : " + streamInfo);
				}
			}
			return ret;
		}
		catch (final OutOfMemoryError e) {
			Rvlog.logger.error("Out of memory, cannot load Image: " + this);
			this.flush(false);
			throw new IOException("out of memory", e);
		}
		catch (final Exception anyError) {
			Rvlog.logger.error("Caught an error loading image: " + this);
			Rvlog.logger.error(Rvlog.toString(anyError));
			this.flush(false);
			throw new IOException("unexpected error", anyError);
		}
	}

	@Override
	public boolean providesSize() {
		// size is only provided for images from local sources.
		return this.getDescStream().getSource().isLocal();
	}

	@Override /** A forced check also drops a possibly stale cached stream before asking the stream. */
	public boolean exists(final boolean bForce) {
		if (bForce) {
			boolean wasThere = m_manager.forget(this.getDescStream());
			if (wasThere)  Rvlog.logger.debug("Removed a stale stream.");
		}
		return this.getStream().exists(bForce);

	}

	@Override
	public BackingDataType getBackingType() {
		return this.getStream().getBackingType();
	}
	
	@Override
	public Path getFilePath() {
		if (this.getBackingType() == BackingDataType.FILE){
			// The stream key is returned only when it is a Path; other key types give null, as do
			// backings other than FILE.
			return RvUtil.safeCastOrNull(this.getStream().getDescriptor().getKey(),Path.class);
		}
		return null;
	}

	@Override
	public long sizeInRAM(final boolean selfOnly) {
		if (this.isReady()) {
			final DataBuffer buff = data().getRaster().getDataBuffer();
			// Bytes are element count times bits per element over 8; for a 100x50 TYPE_INT_ARGB
			// image that is 5000 ints × 32 / 8 = 20000. The long cast keeps the product from
			// overflowing int.
			return (long) buff.getSize() * DataBuffer.getDataTypeSize(buff.getDataType()) / 8;
		}
		return 0;
	}


	@Override
	protected <G> boolean equalsResource(final Resource<G> other) {
		if (other instanceof TopLevelImageResource topother) {
			// Only stream descriptors are compared, so images of the same stream with different
			// modes count as equal resources.
			return getDescStream().equals(topother.getDescStream()); 		}
		else {
			return false;
		}
	}

	@Override
	protected void cleanup() {
		// just release our ownership over stream.
		StreamResource stream = this.getStreamNoCreation();
		// getStreamNoCreation can return null, and then there is no ownership to release.
		if (stream != null)
			stream.freeFrom(this);
	}

	@Override
	public String toString() {
		return String.format("Image Resource %s of %s", super.toString(),
							this.getDescriptor().toString());
	}

	/** If we have a fully loaded image, get its width, otherwise query source for solution. */
	@Override
	public int getWidth() {
		if (this.data() != null)
			return data().getWidth();
		
		if (this.m_size != null)
			return m_size.width;
		
		// The order is loaded pixels, then cached m_size, then a header read. The header read also
		// makes this image an owner of the stream, and a NullPointerException or IOException
		// yields 0.
		try {
			IStreamSupplier supplier = this.getStream().addOwner(this).tryToLoadNow();
			if (supplier == null)
				return 0;
			ImageFileExt extImg = ImageFileExt.find(this.getStream().getExtension());
			try (InputStream raw = supplier.getRaw()) {
				m_size = RvUtilImage.getImageSize(raw,extImg);
			}
			if (m_size.width != 0)
				return m_size.width;
		} catch (NullPointerException | IOException e) {
			Rvlog.logger.debug("getWidth failed for " + this.toString());
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		Rvlog.logger.debug("getWidth failed for " + this.toString());
		return 0;
	}

	/** If we have a fully loaded image, get its height, otherwise query source for solution. */
	@Override
	public int getHeight() {
		if (this.data() != null)
			return data().getHeight();
		
		if (this.m_size != null)
			return m_size.height;
		
		// A null supplier skips the header read and returns 0.
		IStreamSupplier supplier = this.getStream().addOwner(this).tryToLoadNow();
		if (supplier != null) {
			try (InputStream raw = supplier.getRaw()) {
				ImageFileExt extImg = ImageFileExt.find(this.getStream().getExtension());
				m_size= RvUtilImage.getImageSize(raw,extImg);
				if (m_size.height != 0)
					return m_size.height;
			} catch (NullPointerException | IOException e) {
				Rvlog.logger.debug("getHeight failed for " + this.toString());
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		Rvlog.logger.debug("getHeight failed");
		return 0;
	}

	@Override
	public boolean stillNeedsData(Resource<? extends IStreamSupplier> resource) {
		// The stream is claimed only while this image needs data, and only for the resource whose
		// descriptor equals this image's stream descriptor.
		if (isDataNeeded() && resource != null && resource.getDescriptor().equals(getDescStream())) {
			return true;
		}
		return false;
	}
}
