package pov;

import java.util.Objects;

import resource.HashableRectangle;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.StreamDescriptor;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.IRvFileExt;

/**
 * Describes a {@link StreamDescriptor} for {@link LocImageType} selection with possibility to indicate a rectangular region of interest, 
 * using {@link HashableRectangle}s.
 * 
 * See {@link #toImage(ImageResource.AcceptedMode)}
 * 
 *
 */
@Deprecated
public class LocatorSourceDescriptor extends StreamDescriptor<LocImageType> {
	
	@Override
	public int hashCode() {
		// Includes the rectangle and locator, so withRectangle yields a descriptor that is a
		// different key in hash-based maps.
		return Objects.hash(super.hashCode(),m_locator,m_rectangle,m_keyLoc);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;

		if(obj instanceof LocatorSourceDescriptor)
		{
			LocatorSourceDescriptor other = (LocatorSourceDescriptor) obj;
			if(super.equals(other)
			   && RvUtil.equalityCheck(m_locator, other.m_locator)
			   && RvUtil.equalityCheck(m_rectangle, other.m_rectangle)
			   && RvUtil.equalityCheck(m_keyLoc, other.m_keyLoc))
				return true;
			
			return false;
		}
		
		return false;
	}
	
	@Deprecated
	@NotNull
	private final LocImageType m_keyLoc;
	@NotNull
	private final RvLocator m_locator;
	
	/**
	 * optional. A {@link HashableRectangle} can be stored; it can become part of the key.
	 */
	@Nullable
	private HashableRectangle m_rectangle;
	
	/**
	 * Not used by the code shown here.
	 */
	public static final int BYTE_SIZE_LOC_SRC_DESC = 7;
	
	public RvLocator getLocator() {
		return m_locator;
	}
	
	public LocatorSourceDescriptor(@NotNull StreamDescriptor<LocImageType> from, @NotNull RvLocator locator){
		super(from);
		// The key is taken from the source descriptor; withRectangle and mipmap build new
		// instances rather than changing this one.
		LocImageType type = from.getKey();
		m_keyLoc = type;
		m_locator = locator;
	}
	@Override
	public LocatorSourceDescriptor copy() {
		// Rebuilds from the locator and the copied stream only, so m_rectangle is dropped;
		// withRectangle reassigns it after copying.
		return new LocatorSourceDescriptor(super.copy(),m_locator);
	}
	
	/**
	 * inherited from the {@link StreamDescriptor}.
	 * Due to an erased generic type, returns <b>this</b> object as {@link LocatorSourceDescriptor} instead of the usual {@link StreamDescriptor}.
	 */
	public LocatorSourceDescriptor addExtensions(IRvFileExt...extensions) {
		super.addExtensions(extensions);
		return this;
	}
	
	@NotNull
	public LocImageType getLocImageType() { return getKeyLoc();}
	@NotNull
	public LocImageType getKeyLoc() { return m_keyLoc;}

	@Override public String toString()
	{
		return super.toString() + " " + getKeyLoc().toString();
	}	

	public boolean isMipMap() { return getKeyLoc().isMipMap();}
	public boolean isMipMapMulti() { return getKeyLoc().isMipMapMulti();}
	public boolean isMipMapSub() { return getKeyLoc().isMipMapSub();}
	/**
	 * In case of a combined {@link ImageDescriptor} key, the suffix will act as a second key.
	 * <b>""</b> for {@link #isMipMapMulti()} {@code == false}, else the suffix of the {@link LocImageType} key.
	 * @return
	 */
	@NotNull 
	public String suffix() { 
		// Only multi-mipmap keys carry a suffix, so descriptors of non-multi keys share "" as
		// their second key.
		return isMipMapMulti()? getKeyLoc().suffix() : ""; 
	}
	
	/**
	 * Always -1: the grid position is not tracked here, even for descriptors made by
	 * mipmap(col,row).
	 */
	public byte row() { return -1; }
	public byte col() { return -1; }
	public boolean isFirst() {
		return getKeyLoc().isFirst();
	}
	
	@NoDiscard
	@NotNull 
	LocatorSourceDescriptor mipmap(int col, int row) {
		LocImageType key = getKeyLoc().mipMap(col, row);
		StreamDescriptor<LocImageType> src = new StreamDescriptor<LocImageType>(m_source,key);
		return new LocatorSourceDescriptor(src,m_locator);
	}
	
	/**
	 * returns true if a rectangle is set
	 * @return
	 */
	@Override
	public boolean hasSubRectangle() { 
		if(m_rectangle!=null)
			return true;
		return false; 
	}
	
	/**
	 * Eventually Full View mode
	 * @return
	 */
	public boolean isView() { return isFirst(); }
	
	/**
	 * Uses a copy, which has no rectangle, and passes the rectangle separately, so the region of
	 * interest survives.
	 */
	public ImageDescriptor toImage(ImageResource.AcceptedMode mode) { return ImageDescriptor.create(this.copy(),mode,getRectangle());}
	
	public LocatorSourceDescriptor withRectangle(@Nullable HashableRectangle rect) {
		LocatorSourceDescriptor c = copy();
		c.m_rectangle = rect;
		return c;
	}

	public LocatorSourceDescriptor dropMipMap() {
		// Like mipmap, this builds a new descriptor on m_source, and the rectangle is not carried
		// over.
		LocImageType copy = getKeyLoc().dropMipMap();
		return new LocatorSourceDescriptor(new StreamDescriptor<LocImageType>(m_source,copy),m_locator); 
	}
}
