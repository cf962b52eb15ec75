package resource;

import java.awt.image.BufferedImage;
import java.util.Objects;

import pov.LocatorSourceDescriptor;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.logging.Rvlog;

/**<p> Simple object used to describe an image resource and an optional sub-rect within.
 * <p> Sole purpose is to be used as unique identifier for {@link ImageResource}s.
 */
@SuppressWarnings("deprecation")
@Deprecated public class ImageDescriptor extends Descriptor
{
	@NotNull final StreamDescriptor<?> descSource;
	@NotNull final ImageResource.AcceptedMode mode;
	@Nullable final HashableRectangle rect;
	final boolean bCheckLarge;
	public boolean isLarge() { return bCheckLarge; }
	/** @return a copy of this with {@link #bCheckLarge}=true	 */
	public @NoDiscard ImageDescriptor getLarge() { return new ImageDescriptor(descSource, mode, rect, true); }	
	
	
	//------------------------------------------------------------------------
	
	public static <K> ImageDescriptor create(@NotNull ISource<K> source, @NotNull K path) { return create(source, path, ImageResource.AcceptedMode.ANY); }


	public static ImageDescriptor createConcrete(@NotNull BufferedImage img) { return new ImageDescriptor(img); }

	public static ImageDescriptor create(@NotNull StreamDescriptor<?> source) { return create(source, ImageResource.AcceptedMode.ANY); }
	
	public static @NotNull ImageDescriptor create(@NotNull StreamDescriptor<?> d, @NotNull ImageResource.AcceptedMode mode) 
	{
		return create(d, mode, null);
	}
	
	public static @NotNull ImageDescriptor create(@Nullable StreamDescriptor<?> source, @NotNull ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect) {
		return create(source, mode, rect, false);
	}
	
	/** if the source defines its own sub-rectangle, it is a {@link LocatorSourceDescriptor} which builds the image descriptor itself	 */
	public static @NotNull ImageDescriptor create(@Nullable StreamDescriptor<?> source, 
			@NotNull ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect, boolean bCheckLarge) 
	{
		if(source==null) { Rvlog.logger.error("Null source!"); source = NullStreamResource.NULL_DESC; }
		if(source.hasSubRectangle()) 
		{
			if(rect!=null) Rvlog.logger.warn("incompatible sources : the locator defines a rectangle, and we try to override it");
			LocatorSourceDescriptor sub = (LocatorSourceDescriptor)source;
			return sub.toImage(mode);
		}
		return new ImageDescriptor(source, mode, rect, bCheckLarge);
	}
	
	@Override protected ImageDescriptor clone() { return new ImageDescriptor(this); }
	
	public static <K> ImageDescriptor create(@NotNull ISource<K> source, @NotNull K key, @NotNull ImageResource.AcceptedMode mode)
	{
		return create(new StreamDescriptor<K>(source, key), mode, null);
	}
	
	public static <K> ImageDescriptor create(@NotNull ISource<K> source, @NotNull K key, @NotNull ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect)
	{
		return create(new StreamDescriptor<K>(source, key), mode, rect);
	}
	
	protected ImageDescriptor(@NotNull StreamDescriptor<?> source, ImageResource.AcceptedMode mode, HashableRectangle rect, boolean bCheckLarge)
	{
		descSource = source.copy();
		this.mode = Objects.requireNonNull(mode, "Null image mode.");
		this.rect = rect;
		this.bCheckLarge=bCheckLarge;
	}
	
	protected ImageDescriptor(@NotNull ImageDescriptor toCopy) { this(toCopy.descSource, toCopy.mode, toCopy.rect, toCopy.bCheckLarge); }

	
	/** special case for concrete images; skip the stream logic */
	protected ImageDescriptor(@NotNull BufferedImage data)
	{
		mode = ImageResource.AcceptedMode.ANY;
		rect = null;
		this.bCheckLarge = false;
		descSource = new StreamDescriptor.ConcreteSourceDescriptor(data);
	}
	
	@Override
	public@NotNull Class<?> getType() { return BufferedImage.class; }
	
	@Override
	public boolean equals(Object obj) 
	{
		if(this== obj) return true;
		if(obj instanceof ImageDescriptor) 
		{
			ImageDescriptor other = (ImageDescriptor) obj;
			if(RvUtil.equalityCheck(rect, other.rect) && RvUtil.equalityCheck(mode, other.mode) 
					&& RvUtil.equalityCheck(bCheckLarge, other.bCheckLarge) && RvUtil.equalityCheck(descSource, other.descSource))
				return true;
			return false;
		}
		return false;
	}
	
	@Override public int hashCode() { return Objects.hash(rect, mode, bCheckLarge, descSource); }
	
	/** @return a new object whose (copied) source has the exts extensions added */
	public @NoDiscard ImageDescriptor quantum(ImageFileExt... exts) 
	{ 
		ImageDescriptor descriptor = new ImageDescriptor(this.descSource, this.mode, this.rect, this.isLarge());
		descriptor.descSource.addExtensions(exts);
		return descriptor; 
	}


	@Override
	public String toString() { 
		String s = "Base="+descSource.toString()+" with mode(s): "+mode.toString();
		s+="; CheckLarge="+bCheckLarge;
		if(rect!=null) s+="; Sub-Rect="+rect.toString();
		return s;
	}
	
	/** @return a descriptor of the top-level image from which this descriptor is built, i.e. whether this descriptor is a sub-rect, will load the entire image, not only its sub-rectangle parameters	 */
	public ImageDescriptor getTop() 
	{
		return create(this.descSource, this.mode, null);
	}

	@Override public ISource<?> getSource() { return descSource.m_source; }
}
