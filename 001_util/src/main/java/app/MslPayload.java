package app;

import event.RvContextMenuEvent;

import io.CountingDataInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.Collection;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.popup.IRvMenuItem;
import util.gen.LongRange;
import util.gen.RvUtil;
import util.indexation.BlockType;
import util.logging.Rvlog;

/**
 * MSL Payload. In a Node paradigm the Node is cutting up the MSL file, but the payload of the node is the details.
 * A MslPayload may have a partner. It has either a "heavy" or a "light" ancestor.
 */
public abstract class MslPayload implements IPayload{
    /**
     * The node associated with this payload - not all payloads have a node!.<br>
     * This is not good practise and needs to be obsoleted.
     */
    @SuppressWarnings("unused")
    @Deprecated
    @Nullable
    protected MslNode m_nodeMsl;

    /**
     * The range is final and shared by reference through getRangePayload, so callers that mutate
     * the returned range change this payload directly.
     */
    protected final @NotNull LongRange m_rangePayload;
    /**
     * Null means not yet determined; isLight computes and caches it on first call once a node is
     * attached.
     */
    protected @Nullable    Boolean     m_bLight;


    // ============ CONSTRUCTOR ====================


    public MslPayload(long iStart, long iEnd) {

        // The payload range holds only the payload bytes; the block range adds the header before
        // min, see getByteStartBlock.
        m_rangePayload = new LongRange(iStart,iEnd);
    }

    public MslPayload() {
        this(0, 0);
    }

    public MslPayload(@NotNull LongRange rangePayload){
        this(rangePayload.min(),rangePayload.max());
    }

    public MslPayload(@NotNull MslPayload pSrc) {
        this(pSrc.getRangePayload());
    }


    /**
     * Immutability:<br>
     * Payloads are immutable / cannot be shared.<br>
     * This method shall create a clone of this object - not creating any shared data members.
     * @return
     */
    @Override
    public abstract MslPayload cloneSelf();



    // ============ NODE-OPERATIONS ====================


    /**
     * Sets the node that contains this payload.
     * A previously set different node gets its payload detached.
     *
     * @param nodeContainer The Node to be contained
     * @return Success, FALSE when different type null
     */
    @Deprecated
    public boolean setNodeMsl(@Nullable MslNode nodeContainer){
        // With the parameter typed as MslNode, the instanceof test only fails for null, which the
        // first condition already excludes, so this branch never returns false.
        if(nodeContainer!=null && !(nodeContainer instanceof MslNode)){
            return false;
        }
        // Detaching the previous node first keeps a node from still pointing at a payload that now
        // belongs to another node.
        if(m_nodeMsl!=null && m_nodeMsl!=nodeContainer){
            m_nodeMsl.detachPayload();
        }
        m_nodeMsl = nodeContainer;
        return true;
    }

    /**
     * .. If it has a node: the node associated with this payload.
     */
    @Deprecated
    public @Nullable
    MslNode getNodeMsl() {
        return m_nodeMsl;
    }

    /**
     * ... If it has a node: Checking, if this payload HAS a node.
     */
    @Deprecated
    public boolean hasNodeMsl(){
        if(m_nodeMsl != null){
            return true;
        }
        return false;
    }

    /**
     * .. If it has a node: Get the root and the node that contains it.
     */
    @Deprecated
    public @Nullable
    MslNode getNodeMslRoot(){
        return hasNodeMsl()?getNodeMsl().getRoot():null;
    }

    /**
     * Detaches this payload from the node
     * @param node
     */
    public boolean detachFromNode(MslNode node) {
        if(node!=null && m_nodeMsl!=null) {
            if(m_nodeMsl==node) {
                // The node's payload is cleared before the back reference so that both sides drop
                // each other together.
                this.m_nodeMsl.setPayload(null);
                this.m_nodeMsl = null;

                return true;
            }
        }
        return false;

    }



    // ============ IPayload-Implementation ====================


    public abstract @NotNull BlockType getBlockType();

    public String getName() {
        return getBlockType().name();
    }

    @Override
    public String toString() {

        return String.format("%s [%d-%d | %d] ", getBlockType().toString(), getRangePayload().min(), getRangePayload().max(),
                getRangePayload().size());
    }



    // ============ Accessors / Mutators ====================

    /**
     * Set the range of the payload.
     * @param iStart
     * @param iEnd
     * @return
     */
    public final boolean setRangePayload(long iStart, long iEnd) {
        m_rangePayload.set(iStart, iEnd);
        return true;
    }

    public final boolean setRangePayload(LongRange range){
        m_rangePayload.set(range);
        return true;
    }

    public final @NotNull LongRange getRangeBlock(){
        return new LongRange(getByteStartBlock(),m_rangePayload.max());
    }

    public final long getByteStartBlock() {
        // The block starts before the payload by the header size of the block type, e.g. payload
        // min 120 with a header of 8 gives a block start of 112; this can go negative when min is
        // below the header size.
        return m_rangePayload.min() - getBlockType().byteSizeHeaderSize(); // always positive?
    }

    /**
     * Set the range of the block.
     * @param iStart
     * @param iEnd
     * @return
     */
    public final boolean setRangeBlock(long iStart, long iEnd) {
        // Stores the block start plus the header size as the payload min; the payload start
        // therefore ends up header size after iStart.
        m_rangePayload.set(iStart+ getBlockType().byteSizeHeaderSize(), iEnd);
        return true;
    }

    public final @NotNull LongRange getRangePayload(){
        return m_rangePayload;
    }

    public final long getByteStartPayload() {
        return m_rangePayload.min(); // always positive?
    }

    public final long getByteEndPayload() {
        return m_rangePayload.max(); // always positive?
    }

    public final long getByteSizePayload() {
        return m_rangePayload.size(); // always positive?
    }

    public final boolean isEmptyRangePayload(){
        if(m_rangePayload.size()==0){
            return true;
        }
        return false;
    }

    /**
     * Set the payload byte size by keeping the start and setting the end to start+SIZE.
     * @param iSize
     */
    protected void setByteSizePayload(long iSize) {

        // Keeps the current start, so a size of 0 makes the range empty and isEmptyRangePayload
        // returns true.
        m_rangePayload.set(getByteStartPayload(), getByteStartPayload() + iSize);
    }

    // ============ File access ====================


    public File getFileMsl() {

        // Needs an attached node with a root payload; a payload without a node throws
        // NullPointerException here.
        return getNodeMsl().getRootPayload().getFileMsl();
    }

    public File getFileLoc() {

        return getNodeMsl().getRootPayload().getFileLoc();
    }

    public boolean isReading() {

        return getNodeMsl().getRootPayload().isReading();
    }



    // ============ Partner Block Handling ====================


    public boolean isPartnerable(){

        return false;
    }

    /**
     * To be overridden as needed
     */
    public boolean hasPartner(){


        if(getPartner()!=null){
            return true;
        }
        return false;
    }

    public final void setLight(boolean bLight) {

        m_bLight = bLight;
    }

    /**
     * To be overridden as needed
     *
     * @return
     */
    public @Nullable
    MslPayload getPartner() {
        return null;
    }

    /**
     * Normally, only one partner is allowed
     */
    protected boolean setPartner(@Nullable MslPayload partner) {
        return false;
    }

    /*
     * To be overridden as needed
     *
     * @return
     */
    protected @Nullable
    MslPayload createPartner() {
        if (!isPartnerable()) {
            return null;
        }

        // The clone must share no data with this payload, since both then live side by side as
        // partners.
        MslPayload payloadPartner = cloneSelf();
        payloadPartner.setLight(!isLight());
        // Only the partner points back here; this payload is linked to the partner by the caller,
        // as getOrCreatePartner does.
        payloadPartner.setPartner(this); // both are partner of each other!

        // Partner has no range here
        payloadPartner.getRangePayload().clear();

        return payloadPartner;
    }

    public @Nullable
    MslPayload getOrCreatePartner() {
        // createPartner returns null when this payload is not partnerable, so setPartner may
        // receive null.
        if (!hasPartner()) {
            setPartner(createPartner());
        }

        return getPartner();
    }



    // ============ Payload IO ====================


    public RandomAccessFile getRAF() throws FileNotFoundException {
        return new RandomAccessFile(getFileMsl(), "r");
    }


    /**
     * Determine if this payload has a heavy ancestor or not.
     *
     * @return True for light, false for heavy.
     */
    public boolean isLight() {

        // Without a node the answer is not cached, so attaching a node later still lets the heavy
        // ancestor decide.
        if(m_bLight==null) {
            // Determine it

            if (!hasNodeMsl()) {

                return true;
            }

            // Light means no heavy data node appears among the ancestors.
            m_bLight = getNodeMsl().findAncestor(BlockType.ALLNODE_HEAVY_DATA) == null;
        }

        return m_bLight;
    }

    public @Nullable
    IRvPropertyProvider getProvider() {
        return null;
    }


    // ============ SERIALIZATION ====================

    /**
     * Immediately after the constructor, it creates the payload of the node<br>
     * Precondition: The stream shall just before the payload of the node.
     */
    protected final boolean serializeNew(CountingDataInputStream dis) throws IOException {

        long iStartNodePayload = dis.getByteCount();
        // The start is recorded before reading so that the range covers exactly the bytes consumed
        // by serializePayload.
        m_rangePayload.min(iStartNodePayload);

        // LoadPayload object: Before payload size set!
        if (!(serializePayload(dis))) {
            // A failed read is only logged; the range is still set and the method still returns
            // true.
            Rvlog.logger.error("Failed to serialize payload of: " + this.toString());
        }

        long iEndNodePayload = dis.getByteCount();
        m_rangePayload.max(iEndNodePayload);

        // Runs after the range is complete, so overrides can rely on the final payload range.
        postSerializePayload();

        return true;
    }

    protected void postSerializePayload(){
        // Does nuthin here
    }

    /**
     * Write payload data to the stream.<br>
     * Subclasses shall always call this {@link #serializePayload(DataOutputStream)} first
     */
    public boolean serializePayload(DataOutputStream dos) throws IOException {

        return true;
    }

    /**
     * Read payload data from the MSL file.<br>
     * Precondition: The stream shall just before the payload of the node.<br>
     * After this step, the stream is AFTER the payload.<br>
     * Subclassed shall always call this {@link #serializePayload(CountingDataInputStream)} first
     */
    public boolean serializePayload(CountingDataInputStream dis) throws IOException {

        return true;
    }

    /**
     * Writes the payload length followed by the payload data and records the payload range.
     */
    public final boolean serializeNew(DataOutputStream dosParent) throws IOException {

        // The payload is written to a buffer first because its length has to be written ahead of
        // it.
        ByteArrayOutputStream bos= new ByteArrayOutputStream(2400);
        DataOutputStream dos = new DataOutputStream(bos);
        if (!serializePayload(dos)) {
            return false;
        }

        int iLength = dos.size();
        dosParent.writeInt(iLength);

        // The min is taken after the length int, so the range covers the payload bytes and
        // excludes the length prefix.
        m_rangePayload.min( dosParent.size());

        bos.writeTo(dosParent);

        m_rangePayload.max(dosParent.size());

        return true;
    }

    /**
     * ..Returns the input stream of the MSL File<br>
     * As a precondition, this payload has a payloadRange.
     * @param bSkipToPayload Whether to skip the stream to the start of the payload.
     * @return
     * @throws IOException
     */
    protected @Nullable
    InputStream getInputStream(boolean bSkipToPayload) throws IOException {

        if (RvUtil.isNullOrEmpty(getFileMsl())) {
            return null;
        }

        FileInputStream is = new FileInputStream(getFileMsl());
        if(bSkipToPayload) {
            long iStart = getByteStartPayload();

            // skip may move fewer bytes than asked; a short skip returns null and leaves this
            // stream unclosed.
            long iSkipped = is.skip(iStart);
            if (iSkipped != iStart)
                return null;
        }
        return is;
    }

    protected @NotNull
    InputStream getInputStream(@NotNull RandomAccessFile raf) throws IOException {

        // Positioning the channel moves the shared file pointer of raf; the stream reads from the
        // payload start onward.
        return Channels.newInputStream(raf.getChannel().position(getByteStartPayload()));
    }

    public InputStream getInputStreamRAF() throws IOException {

        return getInputStream(getRAF());
    }

    /**
     * serializes file - used by multiple Payloads used.
     * @param dos
     * @param iSizeFile
     * @param fileSrc
     * @return
     */
    public boolean serializeRawFile(@NotNull DataOutputStream dos, long iSizeFile, @Nullable File fileSrc) {

        // The current directory is rejected as well, since it is not a file that can be packed.
        if (RvUtil.isNullOrEmpty(fileSrc) || new File(".").equals(fileSrc)){

            Rvlog.logger.error("Could not pack missing file" + fileSrc);
            return false;
        }
        try (FileInputStream fis = new FileInputStream(fileSrc)) {
            // Copies at most iSizeFile bytes; a shorter source file yields fewer bytes and fails
            // the check below.
            long iBytes = // write bytes from 0 offset to iSizeFile and copy in/output streams
                    IOUtils.copyLarge(fis, dos, 0, iSizeFile);
            if (iBytes != iSizeFile) {
                Rvlog.logger
                        .error("Could not pack entire filesize " + iSizeFile + ", only " + iBytes + " of file " +
                                fileSrc);
                return false;
            }
        } catch (Exception e) {

            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
        return true;
    }

    // ============ BINARY TREEE ====================


    /**
     * If the payload might have a partner, this method searches for the partner and returns it.
     * The partner can be light or heavy, depending on the heaviness of this node.
     *
     * @param nodeTop
     * @param eWalk   The search style used to walk the tree.
     * @return Partner payload of the partner node.
     */
    public MslPayload findPartner(@NotNull MslNode nodeTop, ITreeNode.SearchStyle eWalk) {

        return nodeTop.findFirstPayload(n -> isPartner(n.getPayload()), eWalk);
    }

    /**
     * ..Whether the parameter is the partner or not
     */
    public boolean isPartner(@Nullable MslPayload p) {

        if (p == null) {

            return false;
        }
        // Any payload with the opposite lightness counts as a partner, regardless of its block
        // type.
        return p.isLight() ^ isLight();
    }

    public MslPayload findThenSetPartner() {
        if (hasPartner()) {

            return getPartner();
        }

        setPartner(findPartner());

        if (hasPartner()) {

            // The link is set in both directions so each side finds the other without searching
            // again.
            getPartner().setPartner(this);
        }

        return getPartner();
    }

    /**
     * Find it WITHOUT attaching to itself.
     *
     * @return
     */
    public @Nullable
    MslPayload findPartner() {
        MslNode nodeRoot = getNodeMslRoot();
        if (nodeRoot == null) {

            return null;
        }

        MslNode nodeHeavy = nodeRoot.findFirst(BlockType.ALLNODE_HEAVY_DATA, ITreeNode.SearchStyle.CHILD_DIRECT);
        if (nodeHeavy == null) {

            Rvlog.logger.error("Could not find OR create a HeavyNode!");
            return null;
        }

        MslNode nodeStart = nodeHeavy;

        // A light payload searches below the heavy data node; a heavy one searches from the first
        // locator in the tree.
        if (!isLight()) {

            // Its a heavy node, the root locator is the seed node!
            nodeStart = nodeRoot.findFirst(BlockType.LOCATOR, ITreeNode.SearchStyle.DFS);
            if (nodeStart == null) {

                Rvlog.logger.error("Could not find seed node to search for partner of " + this);
                return null;
            }
        }

        MslPayload nodePartner = findPartner(nodeStart, ITreeNode.SearchStyle.DFS);
        if (nodePartner == null) {

            Rvlog.logger.error("Could not find the partner node of " + this.getName());
            return null;
        }

        return nodePartner;
    }

    // ====================================================================================================


    @Override
    public @Nullable Stream<IProperty> getAllPropertiesStream() {
        return null;
    }

    @Override
    public @Nullable String contextDependentType() {
        return null;
    }

    @Override
    public @Nullable Object invoke(String name, String... params) {
        return null;
    }

    @Override
    public @Nullable Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        return null;
    }

}
