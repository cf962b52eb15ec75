/*
 * Describes a raw image block, pairing a resource payload with an image key (m_keyLoc) that
 * identifies the image within its locator. setResource accepts only ImageResource and keeps m_res
 * and m_file aligned with the image's file path. When serializing, the key is written first
 * through writeType, followed by the base payload; deserializing reads in the same order. The
 * key's 7 bytes are counted in getBytesPayloadHeader.
 */
package util.indexation;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

import pov.LocImageType;

import resource.ImageResource;
import resource.Resource;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.logging.Rvlog;

public class ImageResourcePayload extends ResourcePayload
{

  /** Unique key identifier in the locator */
  @Nullable
  LocImageType m_keyLoc;

  @Override
  @Nullable
  protected ImageResource getResource()
  {
    return (ImageResource) m_res;
  }

  @Override
  protected final boolean setResource(Resource<?> res)
  {
    // Any non-image resource returns false and leaves m_res and m_file unchanged.
    if (res instanceof ImageResource)
    {
      m_res = res;
      m_file = ((ImageResource) res).getFilePath().toFile();
      return true;
    }
    return false;
  }

  @NotNull
  public LocImageType getKeyLoc()
  { return m_keyLoc; }

  @Override
  @NotNull
  public BlockType getBlockType()
  { return BlockType.RAW_IMAGE; }

  public ImageResourcePayload()
  {
    // Starts with an empty file and range 0..0; m_keyLoc stays null until readType fills it while
    // reading.
    super(RvUtilFile.FILE_EMPTY, 0, 0);
  }

  public ImageResourcePayload(@NotNull LocImageType keyRes, @Nullable ImageResource resImg, long iStart, long iEnd)
  {
    // The file must be chosen before calling super; for a null resImg, setResource below returns
    // false and the file stays FILE_EMPTY.
    super((resImg!=null)? resImg.getFilePath().toFile():RvUtilFile.FILE_EMPTY,
          iStart,
          iEnd);
    m_keyLoc = Objects.requireNonNull(keyRes);
    setResource(resImg);
  }

  public ImageResourcePayload(@NotNull LocImageType keyRes, long iStart, long iEnd)
  {
    this(keyRes, null, iStart, iEnd);
  }

  public ImageResourcePayload(@NotNull LocImageType keyRes)
  {
    this(keyRes, 0,0);
  }

  public ImageResourcePayload(@NotNull ImageResourcePayload pSrc)
  {
    super(pSrc);
    // The key goes through the LocImageType copy constructor, while super(pSrc) takes the rest.
    m_keyLoc = new LocImageType(pSrc.m_keyLoc);
  }

  @Override
  public ImageResourcePayload cloneSelf()
  {
    return new ImageResourcePayload(this);
  }

  @Override
  public String toString()
  {
    return String.format("%s, Key='%s'", super.toString(), m_keyLoc);
  }

  @Override
  public boolean serializePayload(DataOutputStream dos) throws IOException
  {
    // The key precedes the base payload, the same order the stream overload reads back.
    if (!writeType(dos))
    {
      Rvlog.logger.error("writeType Byte mismatch.");
      return false;
    }
    return super.serializePayload(dos);
  }

  @Override
  public int getBytesPayloadHeader()
  {
    // The 7 extra bytes are the key written by writeType.
    return super.getBytesPayloadHeader() + 7;
  }

  @Override
  public boolean serializePayload(CountingDataInputStream dis) throws IOException
  {
    readType(dis);
    return super.serializePayload(dis);
  }

  /**
   * Write the packing type, recording which kind of image
   * @param dos  stream to write to.
   * @return success
   * @throws IOException
   */
  protected boolean writeType(DataOutputStream dos) throws IOException
  {
    // Returns true only when exactly 7 bytes are written, keeping the stream in line with
    // getBytesPayloadHeader.
    if (m_keyLoc.write(dos) == 7) return true;
    return false;
  }

  /**
   * Read the packing type, recording which kind of image
   * @param dis  stream to check .
   * @return success
   * @throws IOException
   */
  protected boolean readType(CountingDataInputStream dis) throws IOException
  {
    m_keyLoc = LocImageType.read(dis);
    if (m_keyLoc != null) return true;
    return false;
  }

}
