/*
 * Root payload of an MSL node tree, holding the MSL and locator paths, a reading flag and an
 * optional resource pack; it answers the file and reading queries that MslPayload forwards to the
 * root. Its main constructor checks both paths through the setters. Static helpers find the TOC or
 * heavy-data child directly under a root node, creating it when absent.
 */
package app;

import java.io.File;
import java.util.Objects;

import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import util.indexation.BlockType;
import util.indexation.RvLocatorSerializer;
import util.logging.Rvlog;

/**
 * Payload that represents the root node.
 */
public class RootMslPayload extends MslPayload {


    protected @Nullable
    File m_fileMsl;
    protected @Nullable
    File m_fileLoc;
    /**
     * No setter exists in this class; only the copy constructor changes it, so a new root reports
     * false.
     */
    protected boolean m_bIsReading;                    // Either read or write!


    private @Nullable
    RvPanoResourcePack m_pack;

    /**
     * Four-byte signature constant, also returned by getSigMSL.
     */
    public static final int MSL_SIGNATURE = 0x4D534C01;


    // ============ CONSTRUCTOR ====================


    public RootMslPayload() {
        this(null,null,null,0,0);
    }

    public RootMslPayload(@Nullable File fileMsl, @Nullable File fileLoc) {
        this(fileMsl,fileLoc,null,0,0);
    }

    public RootMslPayload(@NotNull RootMslPayload pSrc) {
        super(pSrc);

        // File and pack references are taken over from the source, so clone and source share the
        // same pack object.
        m_fileMsl = pSrc.m_fileMsl;
        m_fileLoc = pSrc.m_fileLoc;
        m_bIsReading = pSrc.m_bIsReading;
        m_pack = pSrc.m_pack;

    }

    public RootMslPayload(@Nullable File fileMsl, @Nullable File fileLoc, @Nullable RvPanoResourcePack pack, long iMin, long iMax) {
        super(iMin,iMax);
        // Null paths pass; a non-null path failing the setter check aborts construction with
        // IllegalArgumentException.
        if (!setFileMsl(fileMsl)) {
            throw new IllegalArgumentException("Invalid MSL file: " + fileMsl);
        }
        if (!setFileLoc(fileLoc)) {
            throw new IllegalArgumentException("Invalid LOC file: " + fileLoc);
        }
        m_pack= pack;
    }

    @Override
    public RootMslPayload cloneSelf() {
        return new RootMslPayload(this);
    }


    // ============ Locators and Files ====================


    @Override
    public @Nullable
    File getFileMsl() {
        return m_fileMsl;
    }

    @Override
    public @Nullable
    File getFileLoc() {
        return m_fileLoc;
    }




    public boolean isUHD(){

        // With no pack the root is never UHD.
        if(getPack()!=null && getPack().isUHD()){

            return true;
        }
        return false;
    }

    public final boolean setFileMsl(@Nullable File fileMsl) {
        if (fileMsl != null) {
            // A path must be absolute and pass the format check; on rejection the field keeps its
            // old value and false is returned.
            if (!fileMsl.isAbsolute() || !(RvLocatorSerializer.isMSL(fileMsl))) {
                return false;
            }
        }

        m_fileMsl = fileMsl;
        return true;
    }

    public final boolean setFileLoc(@Nullable File fileLoc) {
        if (fileLoc != null) {
            if (!fileLoc.isAbsolute() || !(RvLocator.isLocatorFile(fileLoc.toPath()))) {
                return false;
            }
        }

        m_fileLoc = fileLoc;
        return true;
    }


    @SuppressWarnings("unused") // Might be not UHD
    public final void setPack(@Nullable RvPanoResourcePack pack) {
        m_pack = pack;
    }
    public @Nullable
    RvPanoResourcePack getPack() {
        return m_pack;
    }

    // ============ IPayload-Implementation ====================


    @Override
    public @NotNull BlockType getBlockType() {
        return BlockType.ROOT;
    }

    /**
     * Fixed name instead of the block type name used by MslPayload, and final so subclasses keep
     * it.
     */
    @Override
    public final String getName() {
        return "Root";
    }


    // ============ Static methods ====================

    /**
     * ..The TOC needs to be at root level.
     * If not available, it is created; returns the payload of the TOC node.
     */
    public static @NotNull
    TocMslPayload getTocOrCreate(@NotNull MslNode nodeRoot) {

        // Only direct children are checked, so a TOC deeper in the tree is not found and a new one
        // is made under the root.
        MslNode nodeToc = nodeRoot.findFirst(BlockType.TOC, ITreeNode.SearchStyle.CHILD_DIRECT);
        if (nodeToc == null) {

            nodeToc = new MslNode(nodeRoot, new TocMslPayload());
        }

        // Force cast here
        TocMslPayload pToc = (TocMslPayload) nodeToc.getPayload();
        // A missing payload is only logged; the null then goes back to the caller.
        if (pToc == null) {
            Rvlog.logger.error("Toc has no payload!");
        }
        return pToc;
    }

    @Override
    public boolean isReading() {

        return m_bIsReading;
    }

    /**
     * Returns the heavy data node directly below the root, creating it if it is missing.
     */
    public static @NotNull
    MslNode getHeavyOrCreate(@NotNull MslNode nodeRoot) {

        MslNode nodeHeavy = nodeRoot.findFirst(BlockType.ALLNODE_HEAVY_DATA, ITreeNode.SearchStyle.CHILD_DIRECT);

        if (nodeHeavy == null) {

            nodeHeavy = new MslNode(nodeRoot, new HeavyMslPayload());
        }

        // A child payload of another class makes this cast throw ClassCastException; the cast
        // result is used only for the null check, and the node is returned.
        HeavyMslPayload pHeavy = (HeavyMslPayload) nodeHeavy.getPayload();
        if (pHeavy == null) {
            Rvlog.logger.error("Heavy Node has no payload!");
        }

        return nodeHeavy;
    }


    // ============ IPayload-Implementation ====================

    @Override
    public String toString() {
        return super.toString() +
                " MSL=" + Objects.toString(getFileMsl()) +
                " LOC=" + Objects.toString(getFileLoc());
    }

    public static int getSigMSL() {
        return MSL_SIGNATURE;
    }
}
