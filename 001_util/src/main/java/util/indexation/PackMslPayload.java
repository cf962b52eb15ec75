package util.indexation;

import app.HeavyMslPayload;
import app.ITreeNode;
import app.MslNode;
import app.MslPayload;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import notifications.IRvNotifProgress;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import properties.IProperty;
import properties.IRvPropertyProvider;

import resource.ImageResource;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.IntRange;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

/**
 * MSL Node payload for a Descriptor of a Locator.
 * This is used for all the operations that can load an image.
 */
public class PackMslPayload extends ProviderMslPayload<Object>
{
  @Nullable
  protected RvPanoResourcePack m_pack;

  /** Temporary memory for lazy instatiation */
  @Nullable
  private HeavyMslPayload  m_payloadHeavy;

  private boolean hasMissingImages = false;

  /**
   * Check whether or not file, that are expected to exists, are actually existing
   */
  public boolean hasMissingImages()
  {
    return hasMissingImages;
  }

  public void setHasMissingImages(boolean hasMissingImages)
  {
    this.hasMissingImages = hasMissingImages;
  }

  /** List of known resource inside the MSL tree */
  @NotNull
  Map<LocImageType, IntRange> m_mResources = new HashMap();

  /** Image keys to keep when creating the child views; null or empty keeps all */
  @Nullable
  List<LocImageType> imagesFilter = null;

  public List<LocImageType> getImagesFilter()
  { return imagesFilter; }

  public void setImagesFilter(List<LocImageType> imagesFilter)
  { this.imagesFilter = imagesFilter; }

  public static final boolean ENABLE_MASK_IMAGES = false;

  public PackMslPayload(@Nullable RvPanoResourcePack packSource)
  {
    this(packSource, 0,0);
  }
  public PackMslPayload(@Nullable RvPanoResourcePack packSource, long iMin, long iMax)
  {
    // With no pack given, a new locator is created and its pack is used, so m_pack is never null
    // after construction.
    super(BlockType.LOCATOR,
          (packSource==null) ? createNewLoc().getPack():packSource, iMin, iMax);
    m_pack = (RvPanoResourcePack) m_provider;
  }

  public PackMslPayload(@NotNull PackMslPayload pSrc)
  {
    super(pSrc);
    m_pack = pSrc.m_pack;
    // The heavy payload is not shared with a clone; it is set again by createChildren.
    m_payloadHeavy = null;
  }

  @Override
  public PackMslPayload cloneSelf()
  { return new PackMslPayload(this); }

  //------------------------------------------------
  //        A C C E S S O R S
  //------------------------------------------------

  @NotNull
  public RvLocator getLocator()
  { return m_pack.getLocator(); }

  @Nullable
  public RvPanoResourcePack getPack()
  { return m_pack; }

  public boolean hasPack()
  { return (m_pack != null); }

  @Override
  public String getType()
  { return "LOCPACK"; }

  @NotNull
  public boolean isPacked()
  { return getLocator().isPacked(); }

  @Override
  @Nullable
  public IRvPropertyProvider getProvider()
  { return getPack(); }

  public LocatorSourceDescriptor describe(LocImageType keyLoc)
  { return getPack().describe(keyLoc); }

  public ImageResource getResource(LocImageType keyLoc)
  { return getPack().getResource(describe(keyLoc)); }

  /** @return Null because the locator is both Key and Value */
  @Override
  public Object getValue()
  { return null; }

  @Override
  public IProperty getProperty()
  { return null; }

  /**
   * Fill the payload with all the subnodes (Children) described by the pack.
   * @param nodeHeavy  Super structure in which the nodes will be added (Hidden).
   * @param notif virtual device handling printed messages
   * @return true on success, false on error.
   */
  protected final boolean createChildren(@NotNull MslNode nodeHeavy, @NotNull IRvNotifProgress notif)
  {
    MslPayload payload;
    if ((payload = nodeHeavy.getPayload()) instanceof HeavyMslPayload)
    {
      HeavyMslPayload pHeavy = (HeavyMslPayload) payload;
      MslNode nodeRoot = nodeHeavy.getRoot();
      // Children can only be created once the heavy node has a root above it.
      if (nodeRoot == null)
      {
        Rvlog.logger.info("Payload's node is a root node! Needs to have a parent node first!");
        return false;
      }

      // This must be set before createChildViews, because each view spawns its heavy partner under
      // this payload.
      m_payloadHeavy = pHeavy;

      return createChildViews(notif);
    }
    return false;
  }

  //--------------------------------------------
  //      S E R I A L I Z E   P A Y L O A D
  //--------------------------------------------

  /** Save the Locator ID and name. */
  @Override
  public boolean serializePayload(DataOutputStream dos) throws IOException
  {
    // Only the ID and name are written; the pack itself is not serialized.
    dos.writeInt(getLocator().id());
    dos.writeUTF(getLocator().name());
    return true;
  }

  @Override
  public boolean serializePayload(CountingDataInputStream dis) throws IOException
  {
    // The base header is read first, matching the layout of the shared block.
    if (!super.serializePayload(dis))
    return false;
    int id = dis.readInt();
    String sName = dis.readUTF();

    if (m_pack == null)
    {
      m_pack = createNewLoc().getPack();
    }

    // A mismatch only logs a warning. The stored ID is applied only when the attached locator has
    // no positive ID, and the name is always overwritten.
    if (getLocator().id() != id)
    {
      Rvlog.logger.warn("Locator ID inside the MSL ({}) doesn't match the attached ({})",
                        id, getLocator().id());
    }
    if (!getLocator().hasPositiveID())
    {
      getLocator().setId(id);
    }
    getLocator().setName(sName);

    return true;
  }

  //---------------------------------------------------------
  //     S T A T I C   M E T H O D S
  //---------------------------------------------------------

  /** @return a new fresh locator */
  public static RvLocator createNewLoc()
  { return new RvLocator(); }

  /**
   * Populate the current payload instance with views,
   * mip maps and other types of nodes.
   * @param notif  Pipe
   * @return success.
   */
  protected boolean createChildViews(@NotNull IRvNotifProgress notif)
  {
    // Each descriptor that passes the filter becomes one light view node plus a heavy partner.
    // Missing files are reported or flagged, and the method still returns true.
    m_pack.streamResourceDescriptors().filter(this::passesFilter).forEach
    (
      desc ->
      {
        LocImageType keyLoc    = desc.getKeyLoc();
        ImageResource res = m_pack.getResource(desc);

        if (!res.exists())
        {
          notif.addError("Skipping non-existant resource node: "+keyLoc);
          return;
        }

        // A multi-level MIP map set gets a single node, built from its first element; later levels
        // are skipped.
        if (keyLoc.isMipMapMulti() && (!keyLoc.isFirst()))
        {
          // WE convert all the first elements of the MIP MAP set to the MIP
          // version. THe rest must be skipped
          return; // Next lambda
        }

        /* Add it to the MSL as a child */
        ViewMslPayload viewLight = new PanoViewMslPayload(new LocImageType(keyLoc, -1, -1), null);
        notif.addInfo("Adding MSL resource node: "+keyLoc);

        getNodeMsl().addChild(viewLight);

        try
        {
          ViewMslPayload viewHeavy = viewLight.spawnHeavyNode(m_payloadHeavy);

          viewLight.init(viewHeavy);
        }
        catch (FileNotFoundException e)
        {
          Rvlog.errors(e, "File is missing, the locator can't be converted");
          // A missing file is not fatal. The light child is already added, and the flag only
          // records that a file was missing.
          hasMissingImages = true;
        }
      }
    );
    return true;
  }

  /**
   * Check to see whether or not an resource shall be added to the childs.
   * @param desc to pass to the filter
   * @return true if the resource is acceptable
   */
  public boolean passesFilter(@NotNull LocatorSourceDescriptor desc)
  {
    // Extract the source for simple filtering
    LocImageType key = desc.getKeyLoc();

    // Does this locator have been converted to an UHD Pack?
    if (m_pack.isUHD())
    {
      // Only regular color images
      if (!key.isRegularColor()) return false;
      // and we keep them all
      if (key.isMipMapMulti()) return true;

    }
    else
    {
      // Multi-level MIP maps, masks and non-view resources are skipped
      if (key.isMipMapMulti()) return false;
      // These checks apply only to packs that are not UHD. In UHD packs every regular color image
      // is kept, and the type filter is not applied.
      if (key.isMask()) return false;
      if (!desc.isView()) return false;
      if (key.isMipMap() && !key.isRegularColor()) return false;
      // A key with an unknown canvas size cannot form a view, so it is logged and dropped.
      if (key.getCanvasDim() == CanvasDimensions.UNKNOWN)
      {
        Rvlog.logger.error("Bad key: {}", key);
        return false;
      }
      if (isTypeFiltered(key)) return false;
    }
    return true;
  }

  /** @return true if the provided key is filtered */
  private boolean isTypeFiltered(LocImageType key)
  {
    List<LocImageType> filter = getImagesFilter();
    if (!RvUtil.isNullOrEmpty(filter))
    {
      // A null or empty filter keeps every key. Otherwise only keys present in the list pass,
      // using equals.
      if (!filter.contains(key)) return true;
    }
    return false;
  }

  //----------------------------------------------
  //    P R O P E R T Y  U P D A T E
  //----------------------------------------------

  /**
   * Look for the subnode (Children in tree) holding the property.
   * @param prop  Property to look for
   * @return whatever value, null in case of doubt
   */
  @Override
  @Nullable
  public Object getValue(@Nullable IProperty prop)
  {
    ProviderMslPayload<?> nodeProv = findFirstProperty(prop);
    return (nodeProv == null) ? null: nodeProv.getValue();
  }

  /**
   * Query for its own properties first. Then look for the subnode
   * (Children in tree) for additional available properties.
   * @param prop      Property to find
   * @param value     Value to apply to the property
   * @param bInformWorld passed on to the provider or subnode
   * @return false in case of an error.
   */
  @Override
  public boolean setValue(@Nullable IProperty prop, @Nullable Object value, boolean bInformWorld)
  {
    if (prop == null) return false;

    // Try to set the current locator's properties
    IRvPropertyProvider prov = getProvider();
    // The locator's own properties take priority, and the child nodes are only searched when the
    // provider does not accept the property.
    if ((prov != null) && prov.setValue(prop, value, bInformWorld)) return true;

    ProviderMslPayload<?> nodeProv = findFirstProperty(prop);
    return (nodeProv == null) ? false: nodeProv.setValue(value, bInformWorld);
  }

  @Nullable
  public ProviderMslPayload<?> findFirstProperty(@Nullable IProperty prop)
  { return findFirstProperty(prop, ITreeNode.SearchStyle.CHILD_DIRECT); }

  @Nullable
  public ProviderMslPayload<?> findFirstProperty(@Nullable IProperty prop, ITreeNode.SearchStyle eWalk)
  {
    if (prop==null)
    {
      return null;
    }
    return (ProviderMslPayload<?>) getNodeMsl().findFirstPayload(
    n ->
      {
        if (n.getPayload() instanceof ProviderMslPayload<?>)
        {
          ProviderMslPayload<?> node = (ProviderMslPayload<?>) n.getPayload();
          // Nodes are matched by property identity, not by equality.
          if (prop ==  node.getProperty()) return true;
          return false;
        }
        return false;
      }, eWalk);
  }

  @Override
  public String toString()
  {
    String sPack = (!hasPack())? "None" : getPack().toString();
    return String.format("%s Pack=%s, Loc=%s", super.toString(), sPack, getLocator());
  }
}
