package util.indexation;

import app.MslPayload;

import io.CountingDataInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Objects;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.gen.LongRange;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;

/**
 * An external file that needs to be copied into a super-file. Subclasses require
 * knowledge on how to serialize themselves.
 *
 * NOTE rawFiles are ALWAYS light on initial read
 * - LIGHT read instance AND its HEAVY partner instance exist in the tree
 *      - all info read from the LIGHT node is put onto the m_payloadPartner
 *      - only the location of the raw_file data remains on m_rangeFile in the LIGHT node
 */
public class RawFilePayload extends MslPayload {

    @NotNull // The original file anywhere in the filesystem
    protected File m_file;

    /**
     * The partner of the HEAVY copy of RawFilePayload contains info read from the LIGHT copy of itself.
     * m_payloadPartner info provides meta-info, file-copy will contain the file
     */
    @Nullable
    protected RawFilePayload m_payloadPartner;

    @NotNull
    protected final LongRange m_rangeFile;

    public RawFilePayload(@NotNull File file, long iStart, long iEnd) {
        super(iStart, iEnd);
        m_file = Objects.requireNonNull(file);
        m_rangeFile = new LongRange();
        final long iFileLength = file.length();
        // The length is later written as a 4-byte int, so files over Integer.MAX_VALUE would not
        // fit.
        if (iFileLength > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("File is too large! " + file);
        }
        // CANNOT know the file range until serialization occurs
    }

    public RawFilePayload(@Nullable File file, long iStart) {
        // A null file yields a zero-length payload range here, but the main constructor then
        // rejects null.
        this(file, iStart, iStart + ((file == null) ? 0 : file.length()));
    }

    public RawFilePayload(@NotNull File file) {
        this(file, 0);
    }

    public RawFilePayload(@NotNull RawFilePayload pSrc) {
        super(pSrc);
        m_file = pSrc.getFile();
        // Partner links are never copied; the clone has to find or create its own.
        m_payloadPartner = null; // does NOT clone duplicate states
        m_rangeFile = new LongRange(pSrc.getRangeFile());
    }

    @Override
    public RawFilePayload cloneSelf() {
        return new RawFilePayload(this);
    }

    @Override
    @NotNull
    public BlockType getBlockType() {
        return BlockType.RAW_FILE;
    }

    @NotNull
    public File getFile() {
        return m_file;
    }

    @NotNull
    public final LongRange getRangeFile() {
        return m_rangeFile;
    }

    /**
     * @return start offset of the file bytes
     */
    public final long getByteStartFile() {
        return getRangeFile().min();
    }

    /**
     * @return end offset of the file bytes
     */
    public final long getByteEndFile() {
        return getRangeFile().max();
    }

    /**
     * @return number of bytes in the file
     */
    public final long getByteSizeFile() {
        return getRangeFile().size();
    }

    /**
     *
     * @return true iff the file range is empty
     */
    public final boolean isEmptyRangeFile() {
        if (getRangeFile().size() != 0L) {
            return false;
        }
        return true;
    }

    public int getBytesPayloadHeader() {
        // 4 bytes for the length, plus 4 more for the heavy-payload address in the light form.
        return 4                                    // file length
                + ((isLight()) ? Integer.BYTES : 0); // pointer to the actual file
    }

    /**
     * @return name of attached file
     */
    public String getFileName() {
        return (getFile() == null) ? null : getFile().getName();
    }


    @Override
    public boolean isReading()
    {
        // With no msl file, or one that is packed, the payload counts as reading.
        final boolean bReading =  getFileMsl() == null || RvLocatorSerializer.isPacked(getFileMsl());
        return bReading;
    }

    @Override
    public boolean isPartnerable() {
        return true;
    }

    /**
     * @param fileName new file NAME
     * @return whether successful set
     */
    public boolean setFileName(@Nullable File fileName) {
        if (RvUtil.isNullOrEmpty(fileName)) {
            return false;
        }
        // Only the name is kept, so any directory part of the given path is dropped.
        m_file = new File(fileName.getName()); // prevent path strings
        if (getExtFile().isEmpty()) {
            Rvlog.logger.warn("Sub-file has no extension!");
        }
        return true;
    }

    /**
     * Return the sub-file's extension
     *
     * @return RvFileExt
     */
    @NotNull
    public IRvFileExt.RvFileExt getExtFile() {
        return IRvFileExt.RvFileExt.getExtension(m_file);
    }

    @NotNull
    public IRvFileExt getExtView() {
        ViewMslPayload nodeView = getNodeMsl().findAncestorPayload((ViewMslPayload.class));
        return (nodeView == null) ? IRvFileExt.NONE : nodeView.getExt();
    }

    /*-----------------------------------------------*/

    @Override
    public String toString() {
        String s = String.format("%s File='%s' %s", super.toString(), getFileName(), getRangeFile());
        if (hasPartner()) {
            s += ", " + ((isLight()) ? "Heavy" : "Light") + " partner: " + m_payloadPartner.getRangePayload();
        }
        return s;
    }

    /*---------------------------------------*/

    /**
     * Special serializer for a RawFilePayload, must also add the serialized file to the stream
     */
    @Override
    public boolean serializePayload(DataOutputStream outStream) throws IOException {
        if (!super.serializePayload(outStream)) {
            return false;
        }

        final long iByteLengthFile = getFile().length();
        outStream.writeInt((int)iByteLengthFile);   // 4 BYTES

        // The file bytes begin right after the 4-byte length, e.g. size 100 and length 50 give the
        // range 100..150, which is correct only for the heavy form that writes those bytes; the
        // light form moves it into its heavy partner below.
        setRangeFile(outStream.size(), outStream.size() + iByteLengthFile);

        if (isLight()) {
            // POINTER to the file
            if (!hasPartner()) {
                // A light node points at its heavy partner, so the partner must be found before
                // its start offset can be written.
                findThenSetPartner();
            }
            int iAddress; 
            if (!hasPartner()) {
                // Without a partner, no valid address exists, so serialization fails.
                Rvlog.logger.error("No partner exists for RawFilePayload " + this);
                return false;
            } else {
                iAddress = (int)m_payloadPartner.getByteStartPayload(); // begin at the nodeblock start
                // The file bytes sit at the same offset inside the heavy payload.
                setRangeFile(iAddress + getByteStartFile(), iAddress + getByteEndFile());
            }
            outStream.writeInt(iAddress);             // 4 BYTES
        } else {
            if (!serializeRawFile(outStream, iByteLengthFile, getFile())) {
                return false;
            }
        }

        // Write String LAST to ease delineation bewtween bytes before and after
        outStream.writeUTF(m_file.getName());       // VARIABLE

        return true;
    }
    @Override
    public boolean isPartner(@Nullable MslPayload p) {
        // generic checks
        if (!super.isPartner(p)) {
            return false;
        }
        // specific checks
        if (p instanceof RawFilePayload pFile) {
            return pFile.getFile().equals(getFile());
        }
        return false;
    }
    /**
     * Read the next sequence of bytes from inStream, containing the File info bytes
     * AND then the subsequent file name later in the stream
     *
     * The light message contains the file name and location; the heavy message contains the same as well as the heavy bytes
     * this requires reading messages lightly using only the file name
     *
     * bytes:
     *  ...
     *  RAW_FILE_address; 4 BYTES: address of the actual file
     *  ...
     *  fileName; VARIABLE: usually PDF, PNG
     *
     * @param inStream containing LOCATION data (pointer to the actual node)
     * @return false iff failed serialization
     * @throws java.io.IOException
     *
     */
    @Override
    public boolean serializePayload(CountingDataInputStream inStream) throws IOException {
        if (!super.serializePayload(inStream)) {
            return false;
        }

        final long iByteLengthFile = inStream.readInt(); // read in 4 bytes
        // Bytes from the heavy payload start up to its file bytes, used to place the file range
        // inside the heavy partner.
        long BYTES_BEFORE = 11L;

        if (isLight()) {
            final long iBeginHeavyPL = inStream.readInt();   // #1

            /* MUST read the ONLY field providing meta-info on the file copy...the filename
             */
            final long iBeginName = inStream.getByteCount();
            String sName = inStream.readUTF();
            // The name's encoded size, including the 2-byte UTF length prefix, becomes the
            // trailing length of the heavy payload.
            final long iNameLength = inStream.getByteCount() - iBeginName;
            setFileName(new File(sName));

            if (hasPartner()) {
                Rvlog.logger.error("Should NOT have a heavy partner yet!");
            } else if (!setPartner(createPartner())) {
                Rvlog.logger.error("Could NOT create a heavy partner!");
            }
            /*
             *  Do NOT RE-READ the light RAW_FILE stream
             *  ONLY update the positional info as necessary
             *  m_file references the filename of the original Item file
             *         (not its fully qualified path)
             */

            getPartner().setupFromLight(
                    iBeginHeavyPL,
                    BYTES_BEFORE,
                    iByteLengthFile,
                    iNameLength
            );
        } else {
            // MUST explicitly request TO READ HEAVY FOR THIS FILE TO HAPPEN
            if (!RvLocatorSerializer.isDiagnosticMode()) {
                Rvlog.logger.error("Should NOT read heavy nodes in this manner");
                return false;
            }
            final long iStartFile = inStream.getByteCount();
            setRangeFile((int) iStartFile, iStartFile + iByteLengthFile);
            // The file bytes are skipped rather than loaded; only their range is recorded.
            final long iSkipped = inStream.skip(iByteLengthFile);
            if (iSkipped != iByteLengthFile) {
                Rvlog.logger.error("iSkipped incorrect");
                return false;
            }
            String sName = inStream.readUTF();
            setFileName(new File(sName));
        }
        return true; // SUCCESS
    }
    @Override
    protected MslPayload createPartner() {
        RawFilePayload payloadPartner = (RawFilePayload) super.createPartner();
        // The partner's file range starts empty until setupFromLight fills it.
        payloadPartner.getRangeFile().clear();
        return payloadPartner;
    }
    /**
     * Fills in the values based on the Light version
     */
    private boolean setupFromLight(
            final long iBeginHeavyPL,
            final long iByteLengthBefore,
            final long iByteLengthFile,
            final long iByteLengthAfter
    ) {
        if (isLight()) {
            Rvlog.logger.error("setupFromLight requires a heavy node.");
            return false;
        }
        final long iStartFile = iBeginHeavyPL + iByteLengthBefore;
        final long iEndFile = iStartFile + iByteLengthFile;
        final long iEndPayload = iEndFile + iByteLengthAfter;

        setRangeFile(iStartFile, iEndFile);
        // Light and heavy nodes keep the same file range, so either can locate the bytes.
        getPartner().setRangeFile(iStartFile, iEndFile);
        setRangePayload(iBeginHeavyPL, iEndPayload);

        return true;
    }

    /*--------------------------------*/
    /*----- PARTNER FUNCTIONS  ------*/

    @Override
    protected boolean setPartner(MslPayload partner) {
        if (partner instanceof RawFilePayload p) {
            m_payloadPartner = p;
            return true;
        }
        return false;
    }
    protected void setPartnerPayloadRange(long iBegin, long iEnd) {
        getOrCreatePartner().setRangePayload(iBegin, iEnd);
    }
    protected void setRangeFile(long iBegin, long iEnd) {
        getRangeFile().set(iBegin, iEnd);
    }

    /*-----------------------------------------------*/
    /* Routine specialization on grandparent classes */

    @Override
    @NotNull
    public RawFilePayload getOrCreatePartner() {
        return (RawFilePayload) super.getOrCreatePartner();
    }

    /*--------------------------------*/
    /*-------- File ACCESSORS --------*/
    /**
     * Reads the bytes of the attached file
     *
     * @param raf for the msl in question
     * @return the file bytes, or an empty array if they cannot be read
     * @throws java.io.IOException
     */
    public byte[] getRawFileBytes(RandomAccessFile raf) throws IOException {
        if (!isReading() || getByteSizeFile() <= 0) {
            return new byte[0];
        }

        final long iStart = getByteStartFile();
        raf.seek(iStart);                           // BEGIN reading

        // The int cast holds because file lengths are limited to Integer.MAX_VALUE.
        byte[] bytes = new byte[(int) getByteSizeFile()];

        int iRead = raf.read(bytes);

        // A short read, including -1 at end of file, gives an empty array instead of partial
        // bytes.
        if (iRead < getByteSizeFile()) {
            // Oops. Tried to read more bytes than existed
            return new byte[0];
        }
        return bytes;
    }

    /**
     *
     * @param fileDest external
     * @return true iff the entire file was written
     */
    @SneakyThrows
    public boolean extractToFile(@Nullable final File fileDest) {
        // override existing
        RvUtilFile.ensureEmptyFile(fileDest);

        try (DataInputStream dis = new DataInputStream(getInputStream(false));) {
            try (FileOutputStream fos = new FileOutputStream(fileDest);) {
                // Only heavy payloads hold the file bytes in the stream; a light one returns false
                // after the destination was already emptied.
                if (isLight()) {
                    // should NOT have a starte stream that can do this
                    return false;
                } else {
                    // The stream is assumed to start at offset 0, so skipping to the file start
                    // reaches the first file byte.
                    long iSkipped = dis.skip(getByteStartFile());
                    if (iSkipped != getByteStartFile()) {
                        return false;
                    }
                    long iBytes = IOUtils.copyLarge(dis, fos, 0, getByteSizeFile());
                    if (iBytes != getByteSizeFile()) {
                        Rvlog.logger.error("Could not stream entire filesize " + getByteSizeFile() + ", only " + iBytes + " of file " + getFileName());
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            Rvlog.logger.error(Rvlog.toString(ex));
            return false;
        }
        return true;
    }

    /**
     * @return the partner, if ever set
     */
    @Nullable
    @Override
    public RawFilePayload getPartner() {
        return m_payloadPartner;
    }

}
