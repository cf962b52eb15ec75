package resource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import rv3D.NotNull;

import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Handles the process and creation of sub-parts of image-Resources.
 */
class SubImageResource extends ImageResource
		implements IOwner<BufferedImage> /* owner of parent resource */ {
	/** keyed descriptor for parent (full) image. */
	private final ImageDescriptor m_descParent;
	/** area within image. */
	private final HashableRectangle m_zone;

	/**
	 * Gets the parent resource of this SubImage resource. 
	 * @return the image resource described by {@link #m_descParent}
	 */
	@NotNull
	public ImageResource getParent() {
		// Resolved through the manager on every call rather than held as a field, so a sub-image
		// only keeps the parent's descriptor and the manager decides which parent instance is
		// current.
		return this.getManager().getImage(m_descParent);
	}
	
	@Override
	public ResourceManagerSystem getManager() {
		return (ResourceManagerSystem) super.getManager();
	}
	
	/**
	 * Takes its mode from the parent descriptor, so a sub-image always loads in the same mode as
	 * its full image.
	 */
	SubImageResource(final ImageDescriptor parent, final HashableRectangle zone, 
			final ResourceManagerSystem manager) {
		super(parent.mode, manager);
		assert parent != null;
		assert zone != null;
		m_descParent = parent;
		m_zone = zone;
	}

	@Override
	public boolean providesSize() {
		// m_zone is never null after construction, so this always returns true.
		if (m_zone == null && !this.getParent().providesSize())
			return false;
		return true;
	}

	/**
	 * Returns if this subimage exists, as reported by its parent image.
	 * **/
	@Override
	public boolean exists(boolean bForce) {
		return this.getParent().exists(bForce);
	}
	
	@Override
	public BackingDataType getBackingType() {
		return this.getParent().getBackingType();
	}
	
	@Override
	public Path getFilePath(){
		return this.getParent().getFilePath();
	}

	@Override
	protected <G> boolean equalsResource(final Resource<G> other) {
		if (other instanceof SubImageResource subother) {
			// Two sub-images match only when both the parent descriptor and the zone are equal;
			// the mode is not compared.
			if (m_descParent.equals(subother.m_descParent) && m_zone.equals(subother.m_zone))
				return true;
		}
		return false;
	}

	@Override
	public long sizeInRAM(boolean selfOnly) {
		// The pixels come from the parent image, so nothing is counted for this resource alone;
		// otherwise the parent's full size is reported.
		if (selfOnly)
			return 0;
		else
			return this.getParent().sizeInRAM(false);
	}

	@Override
	protected void cleanup() {
		// Releases the ownership taken in addOwner and obtainDataSync so the parent can be freed
		// once no sub-image needs it.
		this.getParent().freeFrom(this);
	}

	@Override
	public String toString() {
		return String.format("%s %s in %s", m_zone.toString(), 
				super.toString(), this.getParent().toString());
	}

	/** Uses the tile info to form a subimage of the full resolution image. */
	BufferedImage createSubImage(BufferedImage imgFull) {

		if (imgFull == null) { // No data to create from.
			return null;
		}
		// The zone stores width in z and height in w.
		int width = m_zone.z;
		int height = m_zone.w;
		final int x = m_zone.x;
		final int y = m_zone.y;

		// bogus image region, right just set subimage to full image.
		if (width == 0 || width > imgFull.getWidth()) {
			width = imgFull.getWidth();
		} else if (width < 0) {
			// A negative size counts back from the far edge: on a 100-wide image with x 10 and
			// width -5, the width becomes 100 - 10 - 5 = 85.
			width = imgFull.getWidth() - x + width;
		}
		// bogus image region, right just set subimage to full image.
		if (height == 0 || height > imgFull.getHeight()) {
			height = imgFull.getHeight();
		} else if (height < 0) {
			height = imgFull.getHeight() - y + height;
		}

		// Clips the region to the image edge, e.g. x 90 and width 20 on a 100-wide image gives
		// width 10.
		if (x + width > imgFull.getWidth()) {
			width = imgFull.getWidth() - x;
		} // clip if below image region
		if (y + height > imgFull.getHeight()) {
			Rvlog.logger.debug("rectifying region height for image : " + m_zone.toString());
			height = imgFull.getHeight() - y;
		} // clip if below image region

		// Forces at least one pixel, since clipping can leave zero or a negative size when x or y
		// lies outside the image.
		if (width <= 0 ) width = 1;
		if (height <= 0) height = 1;
			
		BufferedImage newSub = null;
		/*
		 * sanity check: a rectangle drawn on a screen may not constitute an
		 * actual subimage.
		 */
		try {
			// Any failure from an offset outside the image yields null instead of an exception, so
			// a bad zone simply gives no data.
			newSub = RvUtilImage.getSubimage(imgFull, x, y, width, height);
		} catch (Exception e) {
			return null;
		}
		return newSub;

	}

	@Override
	protected BufferedImage obtainDataSync() throws IOException {
		// Takes ownership of the parent before loading it, so the full image stays held while the
		// sub-image is cut from it.
		final BufferedImage parent = this.getParent().addOwner(this).loadNow();
		final BufferedImage data = createSubImage(parent);
		return data;
	}
	
	@Override
	public SubImageResource addOwner(@NotNull IOwner<? super BufferedImage> owner) {
		super.addOwner(owner);
		// Each new owner of the sub-image also re-registers this resource as an owner of the
		// parent, keeping the parent alive as long as the sub-image is owned.
		this.getParent().addOwner(this);
		return this;
	}
	
	@Override
	public void freeFrom(IOwner<? super BufferedImage> owner) {
		super.freeFrom(owner);
	}
	
	@Override
	public boolean isDataNeeded() {
		// With no owners of its own, the sub-image lets go of the parent and answers with the
		// parent's need, since the data is shared with it.
		if (this.getParent() != null && !super.isDataNeeded()){
			this.getParent().freeFrom(this);
			//and reask parent...
			return this.getParent().isDataNeeded();
		}
		return true;
	}

	@Override
	public int getWidth(){
		// Before loading, the requested zone size is returned, which may be zero or negative and
		// differ from the clipped size after loading.
		if (this.data() != null)
			return data().getWidth();
		else 
			return m_zone.z;
	}
	
	@Override
	public int getHeight(){
		if (this.data() != null)
			return data().getHeight();
		else 
			return m_zone.w;
	}
	
	@Override
	public boolean stillNeedsData(Resource<? extends BufferedImage> resource) {
		if (hasOwners()) {
			// The parent is kept only while this sub-image has owners and the resource asking is
			// its own parent.
			if (this.getParent() != null && this.getParent().equalsResource(resource)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public @NotNull ImageDescriptor getDescriptor() {
		// Rebuilds the descriptor from the parent's source and size flag plus this zone and mode,
		// so it keys the same entry that created this resource.
		return new ImageDescriptor(m_descParent.descSource, this.getMode(), m_zone, m_descParent.isLarge());
	}

}
