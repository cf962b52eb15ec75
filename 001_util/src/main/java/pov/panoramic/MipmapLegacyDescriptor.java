/*
 * Describes one tile, by column and row, of a full locator image, used as a mipmap level. The tile
 * rectangle is computed on demand from the loaded full res image through the pack's parameters,
 * and toImage turns it into an image descriptor that crops the full image. Equality and hashing
 * both combine the base descriptor, tile coordinates, full image and pack.
 */
package pov.panoramic;

import java.util.Objects;

import pov.LocatorSourceDescriptor;

import resource.HashableRectangle;
import resource.ISource;
import resource.ImageDescriptor;
import resource.ImageResource;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.logging.Rvlog;

/** a {@link LocatorSourceDescriptor} for one sub-rectangle of a full locator image, used for mipmapping.
 * 
 */

public  class MipmapLegacyDescriptor extends LocatorSourceDescriptor
{
    
    /**
     * Pack that supplies the full image resource and the tiling parameters.
     */
    @NotNull private final RvPanoResourcePack m_pack;
    @NotNull private final LocatorSourceDescriptor m_fullImage;
    /** the column and row for this specific sub-rectangle. */
    private byte m_col,m_row;
    
    /**
     * col and row are stored as bytes, so they keep their value only within the byte range.
     */
    MipmapLegacyDescriptor(@NotNull RvPanoResourcePack pack,@NotNull  LocatorSourceDescriptor descFull, int col, int row)
    {
        // The base gets a copy of the full descriptor, while m_fullImage is its dropMipMap form,
        // the key used to find the full image.
        super(descFull.copy(), descFull.getLocator());
        this.m_pack = Objects.requireNonNull(pack);
        m_fullImage = descFull.dropMipMap();
        m_col=(byte)col;
        m_row=(byte)row;
    }
  
      @Override
      public boolean hasSubRectangle()
      {
          return true;
      }
      
      @Override
      public HashableRectangle getRectangle()
      {
          // The rectangle depends on the full image, so a full image that is not ready is loaded
          // on the spot before tiling.
          ImageResource res = m_pack.getResource(m_fullImage);
          if (!res.isReady())
          {
              Rvlog.logger.warn("loading full res at the last minute to make mipmaps. this shouldn't happen");
              res.tryToLoadNow();
          }
          return m_pack.getParams().getSubRectUHD(res, m_col,m_row);
      }
  
      @Override
      public int hashCode()
      {
          // Hashes the same fields that equals compares, so equal descriptors share a hash.
          return Objects.hash(super.hashCode(),m_fullImage,m_col,this.m_row, m_pack );
      }
  
      @Override
      public boolean equals(Object obj)
      {
          if (obj==this) return true;
          if (obj instanceof MipmapLegacyDescriptor other)
          {
              if (super.equals(other) 
                      && this.m_col==other.m_col && this.m_row==other.m_row 
                      && RvUtil.equalityCheck(this.m_fullImage, other.m_fullImage)
                      && RvUtil.equalityCheck(this.m_pack,other.m_pack) ) return true;
              else return false;
          } else return false;
      }
  
      @Override
      public boolean isMipMapSub()
      {
          return true;
      }
      
      @Override
      public boolean isMipMapMulti()
      {
          return false;
      }
      
      @Override
      public boolean isMipMap()
      {
          return true;
      }
      
      @Override
      public ImageDescriptor toImage( ImageResource.AcceptedMode mode)
      {
          HashableRectangle rect = getRectangle();
          // A null rectangle yields a descriptor on NULL_SOURCE instead of a crop.
          if (rect==null) return ImageDescriptor.create(ISource.NULL_SOURCE, "out-of-bounds subrectangle");
          return ImageDescriptor.create(m_fullImage.copy(), mode,rect);
      }
}
