package util.indexation;

import app.HeavyMslPayload;

import java.io.FileNotFoundException;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

public class PanoViewMslPayload extends ViewMslPayload
{
  public PanoViewMslPayload(@Nullable LocImageType keyLoc, @Nullable ViewMslPayload nodePartner)
  { this(keyLoc, nodePartner, 0,0); }

  public PanoViewMslPayload(@Nullable LocImageType keyLoc, @Nullable ViewMslPayload nodePartner,
                            long iMin, long iMax)
  { super(keyLoc, nodePartner, iMin, iMax); }

  public PanoViewMslPayload(@NotNull PanoViewMslPayload pSrc)
  { super(pSrc); }

  @Override
  public PanoViewMslPayload cloneSelf()
  { return new PanoViewMslPayload(this);  }

  /**
   * @return true if the locator is UHD and the key is a multi-level MIP map
   */
  @Override
  public boolean isMipMapMulti()
  {
    // This is true only when both the locator and the key are present, the locator is UHD, and the
    // key is a multi-level MIP map.
    RvLocator loc = getLocator();
    LocImageType key = getKeyLoc();
    if ((loc==null) || (key ==null)) return false;
    if (loc.isUHD() && key.isMipMapMulti())
      return true;
    return false;
  }

  @Override
  @NotNull
  public BlockType getBlockType()
  { return BlockType.VIEW; }

  /**
   * Create the partner {@link ViewMslPayload} and attach it under the heavy node.
   * @param nodeHeavy  heavy payload whose node receives the partner
   * @return the partner payload
   * @throws FileNotFoundException
   */
  @Override
  public ViewMslPayload spawnHeavyNode(HeavyMslPayload nodeHeavy) throws FileNotFoundException
  {
    // assign to the implemented payload class
    m_payloadPartner = new PanoViewMslPayload(getKeyLoc(), this);
    // Add it to the heavy tree
    nodeHeavy.getNodeMsl().addChild(m_payloadPartner);

    m_payloadPartner.init(this);
    return m_payloadPartner;
  }

  @Override
  public IRvPropertyProvider getProvider()
  { return getLocator(); }

  @Override
  public RvPanoResourcePack getPack()
  {
    RvLocator loc = getLocator();
    // Returns null while no locator is attached.
    return (loc == null) ? null: loc.getPack();
  }

}
