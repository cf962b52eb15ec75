/*
 * Represents a pointer block whose payload holds a target byte address and the target's block
 * type. pointTo takes the address from another payload's block start. The two serializePayload
 * overloads read and write the same two fields in the same order. The inherited range locates this
 * pointer's own payload, not the target.
 */
package app;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

import rv3D.NotNull;
import rv3D.Nullable;

import util.indexation.BlockType;
import util.indexation.RvFormatSerializer;

/**
 * Payload that represents a pointer to the byte address of a target block.
 *
 */
public class PointerMslPayload extends MslPayload {


    /**
     * Type of the target block; this payload's own type is always reported as POINTER by
     * getBlockType.
     */
    protected BlockType m_eBlock;
    protected int       m_iByteAddress;


    // ============ CONSTRUCTOR ====================


    public PointerMslPayload(BlockType eBlock, int iByteAddress) {

        // The payload range starts as 0-0 until serialization or a setter fills it in.
        this(eBlock, iByteAddress, 0, 0);
    }

    @SuppressWarnings("unused")
    public PointerMslPayload() {

        this(BlockType.UNDEFINED);
    }

    @SuppressWarnings("WeakerAccess")
    public PointerMslPayload(BlockType eBlock) {
        // -1 serves as the address until pointTo or setByteAddress assigns one.
        this(eBlock, -1);
    }

    /**
     * iMin and iMax give this pointer's own payload range; iByteAddress is where the target lives.
     */
    public PointerMslPayload(BlockType eBlock, int iByteAddress, long iMin, long iMax) {
        super(iMin, iMax);
        m_eBlock = eBlock;
        m_iByteAddress = iByteAddress;
    }

    public PointerMslPayload(@NotNull PointerMslPayload pSrc) {
        super(pSrc);

        m_eBlock = pSrc.m_eBlock;
        m_iByteAddress = pSrc.m_iByteAddress;
    }

    @Override
    public PointerMslPayload cloneSelf() {
        return new PointerMslPayload(this);
    }


    @Override
    public @NotNull BlockType getBlockType() {
        return BlockType.POINTER;
    }

    @SuppressWarnings("unused")
    public BlockType getBlockTypeTarget() {
        return m_eBlock;
    }


    @SuppressWarnings("unused")
    public int getByteAddress() {
        return m_iByteAddress;
    }

    public void setByteAddress(int iByteAddress) {
        m_iByteAddress = iByteAddress;
    }

    /**
     * Points this payload to the block start of the target payload.<br>
     * Returns false if the target is null.
     */
    public boolean pointTo(@Nullable MslPayload pl){
        if(pl==null){
            return false;
        }
        // Block start is payload start minus the target's header size, e.g. a payload at 120 with
        // an 8-byte header gives 112.
        m_iByteAddress = (int) pl.getByteStartBlock();
        return true;
    }
    public boolean pointTo(@Nullable MslNode node){
        if(node==null){
            return false;
        }
        // Also returns false when the node carries no payload, since pointTo(null) rejects it.
        return pointTo(node.getPayload());

    }
    // ============ SERIALIZATION ====================


    /**
     * Read the payload
     */
    @Override
    public boolean serializePayload(CountingDataInputStream dis) throws IOException {
        if (!super.serializePayload(dis)) {
            return false;
        }

        // Reads the address before the type; the write overload must keep this same order.
        m_iByteAddress=dis.readInt();
        m_eBlock=RvFormatSerializer.readType(dis);

        return true;
    }

    @Override
    public boolean serializePayload(DataOutputStream dos) throws IOException {
        if (!super.serializePayload(dos)) {
            return false;
        }

        dos.writeInt(m_iByteAddress);
        RvFormatSerializer.writeType(dos,m_eBlock);

        return true;
    }


    // ============ IPayload-Implementation ====================

    @Override
    public String toString() {
        return super.toString() +
                " Target={" + m_eBlock + ", " + m_iByteAddress + "}";
    }





}
