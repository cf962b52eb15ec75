/*
 * Holds one block of an MSL tree, typed by BlockType through its payload, and supports searching,
 * counting, removing and creating blocks by type. Reading a block goes through deserializePayload,
 * which reads the type and declared length, asks createBlank for an empty payload of that type,
 * attaches it with setPayload, fills it from the stream and checks the byte count. The root
 * payload holds the MSL file and the resource pack that locator blocks share. Writing puts the
 * block type first so the reader can choose the payload class.
 */
package app;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.LongRange;
import util.gen.RvUtil;
import util.indexation.BlockType;
import util.indexation.ImageResourcePayload;
import util.indexation.PackMslPayload;
import util.indexation.PanoViewMslPayload;
import util.indexation.ProviderMslPayload;
import util.indexation.RawFilePayload;
import util.indexation.RvFormatSerializer;
import util.logging.Rvlog;

public final class MslNode extends TreeNode<MslPayload, MslNode> {

  /**
   * Static and shared by every node, so the deprecated cubemap warning is logged at most once per
   * MSL file while the class stays loaded.
   */
  private static final Set<File> warnedAboutCubemaps = new HashSet<>();

  public MslNode(@Nullable MslNode parent, @NotNull NodeRole eRole) {
    super(parent, eRole);
  }

  public MslNode(@Nullable MslNode parent, @NotNull MslPayload payload) {
    // The role comes from the payload's block type before the payload itself is attached.
    this(parent, payload.getBlockType());
    this.setPayload(payload);
  }

  public MslNode(@Nullable MslNode parent) {
    this(parent, UNIVERSAL);
  }

  public MslNode() {
    this(null);
  }

  @NotNull
  public BlockType getBlockType() {
    // An empty node reports UNDEFINED, so type searches skip it unless they look for UNDEFINED.
    return this.hasPayload() ? getPayload().getBlockType() : BlockType.UNDEFINED;
  }

  @Override
  public final boolean setPayload(@Nullable MslPayload payload) {
    // The payload is linked back to this node only when the base class accepted it; a refused
    // payload is left unlinked and false is returned.
    if (!super.setPayload(payload)) {
      return false;
    }
    payload.setNodeMsl(this);
    return true;
  }

  @Override
  @Nullable
  public RootMslPayload getRootPayload() {
    MslPayload rootPayload;
    // A root payload of any other MslPayload subclass yields null, the same as having no root.
    if ((rootPayload = super.getRootPayload()) instanceof RootMslPayload) {
      final RootMslPayload payloadRoot = (RootMslPayload) rootPayload;
      return payloadRoot;
    }
    return null;
  }

  @Override
  public String getName() {
    // Empty nodes are therefore named UNDEFINED.
    return getBlockType().name();
  }

  public boolean containsBlock(final BlockType eBlock, final SearchStyle eWalk) {
    return findFirst(eBlock, eWalk) != null;
  }

  public long countBlocks(BlockType eBlock, boolean bRecursive) {
    return countAll((n) -> n.getBlockType() == eBlock, bRecursive);
  }

  @Override
  public String toString() {
    return "MslNode: " + (this.hasPayload() ? getPayload().toString() : "<EMPTY>");
  }

  @Nullable
  public MslNode findAncestor(@Nullable BlockType eBlock) {
    if (eBlock == null) {
      return null;
    }
    // The walk starts at the parent, so this node never matches its own type.
    for (MslNode nodeParent = this.getParent(); nodeParent != null;
        nodeParent = nodeParent.getParent()) {
      if (nodeParent.getBlockType() == eBlock) {
        return nodeParent;
      }
    }
    return null;
  }

  @Nullable
  public MslPayload findAncestorPayload(@Nullable BlockType eBlock) {
    final MslNode node = findAncestor(eBlock);
    return node == null ? null : node.getPayload();
  }

  @Nullable
  public MslNode findFirst(@NotNull BlockType eBlock, @NotNull SearchStyle eWalk) {
    return findFirst(n -> n.getBlockType() == eBlock, eWalk);
  }

  @NotNull
  public MslNode findFirstOrCreate(@NotNull BlockType eBlock, @NotNull SearchStyle eWalk) {
    MslNode node = findFirst(eBlock, eWalk);
    if (node != null) {
      return node;
    }
    // When nothing matches, the blank block is added as a direct child of this node, wherever the
    // search walked.
    return this.addChildThenGet(createBlank(eBlock));
  }

  public MslPayload findFirstPayload(@NotNull BlockType eBlock,
      @NotNull SearchStyle eWalk) {
    final MslNode node = findFirst((n) -> n.getBlockType() == eBlock, eWalk);
    return node == null ? null : node.getPayload();
  }

  @NotNull
  public List<MslNode> findAll(BlockType eBlock, boolean bRecursive) {
    return findAll((n) -> n.getBlockType() == eBlock, bRecursive);
  }

  public void removeChildren(final BlockType eBlock) {
    removeChildren((n) -> n.getBlockType() == eBlock);
  }

  public long getBlockDataStart(final BlockType blockType) {
    final LongRange limits = getBlockDataLimits(blockType);
    // Returns -1 when the block is missing or has no range.
    return limits == null ? -1L : limits.min();
  }

  public LongRange getBlockDataLimits(final BlockType blockType) {
    // Always a depth-first search from this node; a miss is logged as a warning.
    final MslNode node = findFirst(blockType, SearchStyle.DFS);
    if (node == null) {
      Rvlog.logger.warn("Block " + blockType + " was not found in the distributed header!");
      return null;
    }
    return node.getPayload().getRangePayload();
  }

  /**
   * Creates an empty payload matching the given block type, or null if the type is unsupported.
   */
  @Nullable
  public MslPayload createBlank(final @Nullable BlockType eType) {
    if (eType != null) {
      MslPayload payload = this.getPayload();
      // The new payload shares this node's provider; an empty node passes a null provider.
      final IRvPropertyProvider prov = payload == null ? null : payload.getProvider();
      switch (eType) {
        case ROOT:
          // The new root is built from the current root payload, which may be null.
          return new RootMslPayload(getRootPayload());
        case CHECKSUM_END:
          return new ProviderMslPayload.IntMslPayload(eType, prov, 0, 0);
        case TOC:
          return new TocMslPayload();
        case VERSION:
        case VERSION_SOFTWARE:
        case NAME:
        case LOC_TYPE:
        case LOC_SOURCE:
        case PRODUCER_NAME:
          return new ProviderMslPayload.StringMslPayload(eType, prov, 0, 0);
        case META_DATA:
          return new MetaDataMslPayload();
        case POINTER:
          return new PointerMslPayload();
        case DATE_CREATED:
        case DATE_SURVEY:
        case DATE_MODIFIED:
          return new ProviderMslPayload.DateMslPayload(eType, prov, 0, 0);
        case ALLNODE_HEAVY_DATA:
          return new HeavyMslPayload();
        case LOCATOR:
          return getOrCreatePack(prov);
        case VIEW:
          return new PanoViewMslPayload(null, null);
        case VIEW_CUBEMAP: {
          File fileMsl = this.getRootPayload().getFileMsl();
          // add returns true only on the first insert for a file, so the three warnings appear
          // once per file; null is returned so deserialization skips the block's bytes.
          if (warnedAboutCubemaps.add(fileMsl)) {
            Rvlog.logger.warn("While reading : " + fileMsl + ", found a deprecated block");
            Rvlog.logger.warn(
                "Block type " + eType + " used to refer to CubeMap bubble views.");
            Rvlog.logger.warn("MySurvey doesn't handle these anymore.");
          }
          return null;
        }
        case RAW_FILE:
          return new RawFilePayload((File) null, 0L);
        case RAW_IMAGE:
          return new ImageResourcePayload();
        default:
          break;
      }
    }
    // Reached for a null type and for any type without a case above.
    Rvlog.logger.error("Cannot convert block " + eType + " to property.");
    return null;
  }

  @NotNull
  public PackMslPayload getOrCreatePack(@Nullable IRvPropertyProvider prov) {
    // Pack lookup order: the provider if it is already a pack, then the root's pack, then a new
    // pack with an empty locator and a null path when there is no root.
    RvPanoResourcePack pack = RvUtil.safeCastOrNull(prov, RvPanoResourcePack.class);
    if (pack == null) {
      Path pathMSL = null;
      final RootMslPayload payloadRoot = getRootPayload();
      if (payloadRoot != null) {
        pack = payloadRoot.getPack();
        pathMSL = payloadRoot.getFileMsl().toPath();

      }
      if (pack == null) {
        Rvlog.logger.warn("MSL locator+pack have been created during deserialize.");
        pack = new RvPanoResourcePack(new RvLocator(), pathMSL, false);
      }
    }
    PackMslPayload payload = new PackMslPayload(pack);
    // Storing the pack on the root lets later calls whose provider is not a pack reuse the same
    // pack.
    final RootMslPayload root = getRootPayload();
    if (root != null) {
      root.setPack(payload.getPack());
    }
    return payload;
  }

  @NotNull
  public static PackMslPayload getLocNode(@NotNull final MslNode node,
      final SearchStyle eWalk) {
    // ANCESTOR only checks parents; every other style searches through findFirst from the node.
    if (eWalk == SearchStyle.ANCESTOR) {
      return (PackMslPayload) node.findAncestorPayload(BlockType.LOCATOR);
    }
    final MslNode nLoc = node.findFirst(BlockType.LOCATOR, eWalk);
    return nLoc == null ? null : (PackMslPayload) nLoc.getPayload();
  }

  public static MslNode createBlank() {
    return new MslNode();
  }

  @Override
  public MslNode cloneBlank() {
    // The clone is a fresh parentless UNIVERSAL node with no payload.
    return MslNode.createBlank();
  }

  @Override
  public boolean serializePayload(DataOutputStream dos) throws IOException {
    RvFormatSerializer.writeType(dos, this.getBlockType());
    MslPayload payload = this.getPayload();
    return payload.serializeNew(dos);
  }

  @Override
  @Nullable
  public MslPayload deserializePayload(CountingDataInputStream dis) throws IOException {
    final BlockType eType = RvFormatSerializer.readType(dis);
    // Declared size of the payload in bytes, checked once reading is done.
    final int iLen = dis.readInt();
    MslPayload payload = this.createBlank(eType);
    // The payload is attached before it reads, so it is already linked to this node while reading.
    this.setPayload(payload);
    if (payload != null) {
      payload.serializeNew(dis);
      // For example, a declared length of 12 with a payload range of 8 bytes throws an IOException
      // naming both counts.
      if (payload.getRangePayload().size() != iLen) {
        throw new IOException(
            String.format("Block %s read %d bytes but was expected to read %d bytes!",
                eType, payload.getRangePayload().size(), iLen));
      }
      return payload;
    } else {
      Rvlog.logger.error("Could not instantiate block ID");
      // Skip the unsupported block's bytes and fail if they are not all there
      RvFormatSerializer.skipBytes(dis, iLen);
    }
    return null;
  }

}
