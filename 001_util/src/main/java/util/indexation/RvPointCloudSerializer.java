/*
 * Reads and writes the header blocks shared by every point-cloud file format: point and node
 * totals, source type and a 32-bit float bounding box, after first offering each block to the
 * parent serializer. Writing goes through writeFile, which emits the signature and block count,
 * the subclass header blocks from getHeaderBlocks, then one heavy-data block. Reading dispatches
 * each block by type, and readConcatData either skips to the blocks a subclass asks for or only to
 * the node index. The bounding box and metadata set are public state that copyBasic shares between
 * serializers and that the BB block reads and writes.
 */
package util.indexation;

import app.ITreeNode;

import io.CountingDataInputStream;
import io.workorder.SourceType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import octree.RvPointCloud;
import octree.RvPointCloudPayload;

import tuples.Points;

import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public abstract class RvPointCloudSerializer<T extends RvPointCloud> extends RvFormatSerializer<T> {

    /**
     * Stays null until set, copied by copyBasic or read from a BB_32F_XYZ block; writing that
     * block dereferences it.
     */
    public RvBoundingBox m_BB = null;
    public RvMetadataSet m_metadataSet;

    /**
     * Written by name in the SOURCE_TYPE block and mapped back from that string on read.
     */
    protected SourceType.SourceTypeImport m_sourceType = SourceType.SourceTypeImport.UNDEFINED;

    /**
     * Adds a SOURCE_ID attribute valid over the full depth range, sized by
     * RvUtil.howManyBytesToFitInt for the largest station ID, so a zero total adds nothing and a
     * negative one is only logged.
     */
    public static void setOptimizedRangeStationID(RvPointRecordMeta rangedMeta, int iMaxSrcID) {
        if (iMaxSrcID == 0) {
            Rvlog.logger.info("No locator IDs will be added to the MSO.");
        } else if (iMaxSrcID < 0) {
            Rvlog.logger.error("Negative locator total specified?");
        } else {
            int numBytes = RvUtil.howManyBytesToFitInt(iMaxSrcID);
            rangedMeta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.SOURCE_ID, numBytes, AttributeStyle.UNSIGNED, IntRange.FULL, "StationID"));
        }
    }

    protected RvPointCloudSerializer(Class<T> clsCloud, boolean bWriting, RvSpatialIndexingPointGroupFormat format) {
        super(clsCloud, bWriting, format);
        m_metadataSet = null;
    }

    /**
     * Copies references rather than cloning, so both serializers share the same bounding box and
     * metadata set afterwards; a null input leaves this one untouched.
     */
    protected void copyBasic(RvPointCloudSerializer<T> input) {
        if (input == null) {
            return;
        }
        super.copyBasic(input);
        m_BB = input.m_BB;
        m_metadataSet = input.m_metadataSet;
        if(m_BB == null){
            Rvlog.logger.debug("Warning: No BB was specified for the input PointCloudSerializer!");
        }
    }

    /**
     * Returns the payload size written, or 0 when neither the parent nor this class knows the
     * block, so callers can chain further handling on 0.
     */
    @Override
    public long writeBlock(DataOutputStream dataOut, BlockType blockType) throws IOException {
        // A positive size means the parent class already wrote this block, so it must not be
        // written twice.
        long byteSizeCustom = super.writeBlock(dataOut, blockType);
        if(byteSizeCustom>0){
            return byteSizeCustom;
        }
        switch (blockType) {
            case NUM_POINTS_GLOBAL:
                // The point total is written with a width argument of 8 and the node total with 4.
                byteSizeCustom = writeSizedBlockInt(dataOut, this.getNumPointsGlobal(), 8);
                break;
            case NUM_NODES_GLOBAL:
                byteSizeCustom = writeSizedBlockInt(dataOut, this.getNumNodesGlobal(), 4);
                break;
            case SOURCE_TYPE:
                byteSizeCustom = writeSizedBlockString16(dataOut, this.m_sourceType.name());
                break;
            case BB_32F_XYZ:
                // Six floats of four bytes each: min x, y, z followed by max x, y, z, 24 bytes in
                // total.
                byteSizeCustom = 6 * 4L;
                BlockType.writeSize32(dataOut, byteSizeCustom);
                Points.Point3f pt = new Points.Point3f(this.m_BB.min());
                dataOut.writeFloat(pt.x);
                dataOut.writeFloat(pt.y);
                dataOut.writeFloat(pt.z);
                pt = new Points.Point3f(m_BB.max());
                dataOut.writeFloat(pt.x);
                dataOut.writeFloat(pt.y);
                dataOut.writeFloat(pt.z);
                break;
            default:
                byteSizeCustom = 0L;
                break;
        }
        return byteSizeCustom;
    }
    /**
     * Reads one block header (type then 32-bit size); unknown blocks are skipped by their declared
     * size, and false is returned if the skip consumes fewer bytes than declared.
     */
    public boolean readBlock(CountingDataInputStream buff) throws IOException {
        BlockType blockFound = RvFormatSerializer.readType(buff);
        int iByteSize = BlockType.readSize32(buff);
        if (blockFound == BlockType.UNDEFINED) {
            if (buff.skip(iByteSize) == iByteSize) {
                return true;
            } else {
                return false;
            }
        } else {
            return readBlock(buff, blockFound);
        }
    }

    /**
     * Returns true only for blocks handled here or by the parent; any other type yields false so
     * the caller knows it was not consumed.
     */
    @Override
    public boolean readBlock(CountingDataInputStream buff, BlockType blockType) throws IOException {
        if (super.readBlock(buff, blockType)) {
            return true;
        }
        switch (blockType) {
            case SOURCE_TYPE:
                setSourceType(SourceType.SourceTypeImport.getTypeFromString(BlockType.readStringType16(buff)));
                break;
            case BB_32F_XYZ:
                readBlockBB(buff);
                break;
            default:
                return false;
        }
        return true;
    }

    protected void setSourceType(SourceType.SourceTypeImport sourceType) {
        m_sourceType = sourceType;
    }

    @Override
    public void readConcatData(CountingDataInputStream inStream) throws IOException {
        // Zero or negative block counts mean a damaged or foreign header and abort the read.
        int numBlocks = readSigAndNumBlocks(inStream);
        if (numBlocks <= 0) {
            throw new IOException("Wrong number of blocks in file! " + numBlocks);
        }
        if (needsToLoad()) {
            //Read post lecture of small node data
            skipToReadBlocks(inStream, getBlocksToRead());
            closeCurrentFile();
        } else {
            //Only read what is necessary for reconstitution
            BlockType allNodeIndexBlock;
            // The checksum variant of the node index is preferred when the root lists it as a
            // direct child, and m_bNodeChecksum records that node checksums are present.
            if (this.getRoot().containsBlock(BlockType.ALLNODE_INDEX_CHECKSUM, ITreeNode.SearchStyle.CHILD_DIRECT)) {
                m_bNodeChecksum = true;
                allNodeIndexBlock = BlockType.ALLNODE_INDEX_CHECKSUM;
            } else {
                allNodeIndexBlock = BlockType.ALLNODE_INDEX;
            }

            if (skipToBlock(inStream, allNodeIndexBlock) == null) {
                throw new IOException("Missing node index block: " + allNodeIndexBlock);
            }
        }
    }

    protected abstract BlockType[] getBlocksToRead();

    /**
     * Reads six floats in the order writeBlock emits them and builds the box from the min point
     * and then the max point; pt is reused for the second point after the first is added.
     */
    protected void readBlockBB(DataInputStream buff) throws IOException {
        m_BB = new RvBoundingBox();
        Points.Point3f pt = new Points.Point3f(buff.readFloat(), buff.readFloat(), buff.readFloat());
        m_BB.add(pt);
        pt.set(buff.readFloat(), buff.readFloat(), buff.readFloat());
        m_BB.add(pt);
    }

    @Override
    public File getDataFile(int iFile) throws IOException {
        return this.getPathTopDir().resolve(getIndexFileName(iFile)).toFile();
    }

    @Override
    protected boolean preRead() {
        // A negative node position means none is known yet, so it is taken from the start of the
        // SMALLNODE_DATA block and FLAT concatenation is used; a known position selects SIZE_LIMIT
        // instead.
        if (m_iNodeBytePosition < 0) {
            m_iNodeBytePosition = getBlockDataStart(BlockType.SMALLNODE_DATA);
            if (m_iNodeBytePosition < 0) {
                Rvlog.logger.error("Invalid node address from header of file: " + m_fileCur);
                return false;
            }
            m_concatType = RvPointCloudPayload.ConcatenationMethodType.FLAT;
        } else {
            m_concatType = RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT;
        }

        // With no file total, progress is set to a tiny nonzero value instead of dividing by zero;
        // otherwise it is a fraction, e.g. file index 2 of 8 gives 0.25.
        if (m_iMaxFilesNeeded == 0) {
            setProgress(0.0001f);
        } else {
            setProgress((float) m_iFileIndex / (float) m_iMaxFilesNeeded);
        }
        return true;
    }

    @Override
    public long writeFile(DataOutputStream dataOut, Consumer<Float> reportProgress) throws IOException {
        // Position and table of contents are reset first so the returned byte count and block
        // offsets describe only this file.
        m_iFilePosition = 0;
        clearToC();
        setProgressHandler(reportProgress);
        // Write file header and index info
        BlockType[] blocks = getHeaderBlocks();
        writeSigAndNumBlocks(dataOut, blocks.length + 1);//Block container size + size of heavy data block in next instruction
        writeBlocks(dataOut, blocks);
        writeBlockFull(dataOut, BlockType.ALLNODE_HEAVY_DATA);
        Rvlog.logger.debug("Wrote file as: " + this.getRoot());
        return m_iFilePosition;
    }

    protected abstract BlockType[] getHeaderBlocks();

    public static void writeBoundingBoxAndParams(RvBoundingBox bb, OutputStream file, int gridSize, RvPointCloudPayload.ConcatenationMethodType methodType, util.indexation.SpatialIndexingParams params, RvMetadataSet meta) throws IOException {
        Rvlog.logger.info("Created " + file);
    }
}
