package resource;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NoObfuscate;
import rv3D.NotNull;

import util.images.ImageFileExt;
import util.images.RvUtilImage;

/**
 * <p> Loading and configuration of image files.
 */
@Deprecated public abstract class ImageResource extends Resource<BufferedImage>
{
	/** Modes d'accepts for images	 */
	public static @NoObfuscate enum AcceptedMode
	{
		/** use any image type */
		ANY(new int[0]){ @Override public boolean accepts(int iType) { return true; } 
			   @Override public BufferedImage convert(BufferedImage img) { return img; }
			   @Override public int getBestType() { return BufferedImage.TYPE_INT_ARGB; }
		},	
		/** should use a color space that can be pre-computed (ex: GRAY, RGB) NOT INDEXED !! */
		HRSCAN(ACCEPTED_MODES_FOR_HRSCAN),
		/** should be an RGB type --- {@link BufferedImage#TYPE_INT_ARGB}, {@link BufferedImage#TYPE_4BYTE_ABGR}, {@link BufferedImage#TYPE_3BYTE_BGR}, {@link BufferedImage#TYPE_INT_RGB} */
		COLOR(ACCEPTED_MODES_FOR_COLOR),
		/** should be an 1-channel gray-scale image --- {@link BufferedImage#TYPE_BYTE_GRAY}	 */
		GRAY(ACCEPTED_MODES_FOR_GRAY),
		/** alias of {@link #COLOR}  */
		DEPTH(ACCEPTED_MODES_FOR_DEPTH);
		private AcceptedMode(int[] m_vAcceptedTypes) { this.m_vAcceptedTypes = m_vAcceptedTypes; }
		private int[] m_vAcceptedTypes;
		public boolean accepts(int iType) { for(int iAccept:m_vAcceptedTypes) if(iAccept==iType) return true; return false; }
		public BufferedImage convert(BufferedImage img) { if(img==null) return null; if(accepts(img.getType())) return img; return RvUtilImage.convertTo(img, getBestType()); }
		public int getBestType() { return m_vAcceptedTypes[0]; }
	}
	
	final static private int[] ACCEPTED_MODES_FOR_HRSCAN = {BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_BYTE_GRAY};
	protected final static int[] ACCEPTED_MODES_FOR_COLOR = {BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_INT_RGB};
	protected final static int[] ACCEPTED_MODES_FOR_GRAY = {BufferedImage.TYPE_BYTE_GRAY};
	protected final static int[] ACCEPTED_MODES_FOR_DEPTH = ACCEPTED_MODES_FOR_COLOR;
	
	
	@NotNull static ImageResource create(ResourceManagerSystem manager, @NotNull ImageDescriptor desc)
	{
		Objects.requireNonNull(desc, "Null descriptor.");
		if(desc.rect!=null)
		{
			ImageDescriptor descTop = desc.getTop();
			return new SubImageResource(descTop, desc.rect, manager);
		}
		if(desc.descSource.isConcrete()) return new ConcreteImageResource(desc, manager);		
		return new TopLevelImageResource(desc, desc.mode, manager);

	}
	
	
	private AcceptedMode m_mode;

	public abstract boolean providesSize();
	
	
	protected ImageResource(AcceptedMode mode, ResourceManagerSystem manager)
	{
		super(BufferedImage.class, manager);
		if(mode==null) m_mode = AcceptedMode.ANY;
		else m_mode = mode;		
	}
	
	public AcceptedMode getMode() { return m_mode; }
	public long getFileSize() { Path filePath = getFilePath(); return (exists())?(filePath.toFile().length()): 0; }
	public Dimension getFileDimensions() { return new Dimension(getWidth(), getHeight()); }
	/** utility method returning the path to the underlying file */
	@Deprecated public abstract Path getFilePath();
	public abstract int getWidth();
	public abstract int getHeight();
	
	public static synchronized ImageResource getTransparent() { return ConcreteImageResource.s_transparent; }

	public static synchronized ImageResource GetError() { return ConcreteImageResource.s_error; }

	public static synchronized ImageResource GetWhite() { return ConcreteImageResource.s_white; }
	
	/** Writes the file from this image data	 */
	public ImageResource saveToFile(File filePath, ImageFileExt ext) { throw  new UnsupportedOperationException("basic images can't be saved"); }
	

	
	@Override public abstract ImageDescriptor getDescriptor();
	
	@Override
	public ImageResource addOwner(IOwner<? super BufferedImage> owner) { return (ImageResource) super.addOwner(owner); }
	
	//----------------------------------------------------------------------------------
	
	/** Gets an image (file) as a resource, from a zip archive if a sub-path is given, else directly from the root path */
	public static ImageResource getImageResource(@NotNull Path rootPath, Path subPathAndName)
	{	
		ImageDescriptor descImage = null;
		if(subPathAndName!=null)
			descImage = ImageDescriptor.create(new ZipSource(rootPath), subPathAndName);
		else descImage = ImageDescriptor.create(StreamResource.Source.GENERIC, rootPath);
		return ResourceManager.DEFAULT.getImage(descImage);
	}

}
