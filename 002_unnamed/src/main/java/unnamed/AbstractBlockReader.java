package unnamed;

import app.GenericMslPayload;
import app.HeavyMslPayload;
import app.ITreeNode;
import app.MslNode;
import app.RootMslPayload;
import app.TocMslPayload;

import pov.RvLocator;
import pov.RvLocatorResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;

import util.indexation.BlockType;
import util.indexation.PackMslPayload;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public abstract class AbstractBlockReader<T> {
    /** WHAT: Size limit in bytes (2 GiB), returned by {@link #getMaxFileSize()}. */
    public static final long MAX_FILE_SIZE = 2147483648L;
    /** WHAT: Identifier written at the start of a stream and checked when reading it back. */
    public static final int MAGIC_NUMBER = 1297305345;
    /** WHAT: Value returned by {@link #getTolerance()}. */
    public static final float DEFAULT_TOLERANCE = 0.002f;

    protected boolean enabled = true;
    /** WHAT: Base directory path. HOW: Set via {@link #setBasePath(Path, boolean)}; the report file is resolved against it. */
    private Path basePath;
    @Nullable protected File file;
    /** WHAT: Size of the pending entry. HOW: Added to the offsets by {@link #recordEntry()} and reset there. */
    public long pendingSize = 0;
    /** WHAT: Type bits of the pending entry. HOW: Validated and added to the offsets by {@link #recordEntry()}. */
    protected int pendingFlags = 0;
    /** WHAT: Value written and read as the NUM_NODES_GLOBAL chunk. */
    public long dataOffset = 0;
    /** WHAT: Value written and read as the NUM_POINTS_GLOBAL chunk. */
    public long dataLength = 0;
    /** WHAT: A leading zero followed by pairs of entry size and type bits. HOW: Filled by {@link #resetOffsets()} and {@link #recordEntry()}. */
    protected List<Long> offsets;
    protected int lastIndex = -1;

    /** WHAT: Supplies file names and the file type. */
    protected BlockConfig config;
    /** WHAT: Layout mode. HOW: Selects how {@link #read(ChunkInputStream)} parses a stream. */
    protected IndexFormat mode = IndexFormat.UNDEFINED;

    @NotNull
    public final Class<T> type;
    /** WHAT: Index of the current block. */
    public short blockIndex;
    /** WHAT: Number of blocks. HOW: Read from the FILE_IND_COUNT chunk when not yet known. */
    public int blockCount;
    /** WHAT: Open input stream. HOW: Set by {@link #open(DataInputStream)} and {@link #read(ChunkInputStream)}, closed by {@link #closeInput()}. */
    public DataInputStream input;
    /** WHAT: File of the current block. */
    public File currentFile;
    public int pos;
    /** WHAT: Length of the chunk whose header was read last. */
    public int chunkSize;
    @NotNull
    protected final MslNode rootNode;
    @Deprecated public long position;
    /** WHAT: Value of {@link #getHeavyDataSize()}, recorded when seeking a block. */
    public long heavyDataLength;
    /** WHAT: End position of the last recorded chunk. */
    public long chunkEnd;
    /** WHAT: Value written and read as the CHECKSUM_END chunk. */
    public int count = 0;
    /** WHAT: Set when the index chunk carries a checksum. HOW: {@link #processFile(boolean, boolean)} only checks files when set. */
    public boolean checksumIndexed;
    /** WHAT: Start time in milliseconds. HOW: Set via {@link #setStartTime(long)} or {@link #markStartTime()}. */
    protected long startTime;
    /** WHAT: Read time. HOW: Set by {@link #measureReadTime()}. */
    protected long lastReadTime;
    /** WHAT: Write time. HOW: Set by {@link #measureWriteTime()}. */
    protected long lastWriteTime;

    /** WHAT: Label written and read as the NAME chunk. */
    protected String label = STRINGS[4];
    /** WHAT: Elapsed time in milliseconds. HOW: Derived by {@link #measureElapsed()}. */
    protected long elapsedTime = 0;
    /** WHAT: Callback invoked with progress updates. HOW: Assigned via {@link #setProgressListener(Consumer)}. */
    protected Consumer<Float> progressListener = progress -> {};
    /** WHAT: Current progress value, passed on to the progress listener. */
    private float progress = 0;
    /** WHAT: Date written and read as the DATE_CREATED chunk. */
    @NotNull
    protected Date timestamp = new Date(0);

    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        String[] strings = new String[52];
        int stored = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '\'';
        int index = -1;
        int key = 99;
        boolean lastPart = false;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 117;
                        break;
                    case 1:
                        mask = 52;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 29;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            strings[stored++] = new String(chars).intern();
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (lastPart) {
                STRINGS = strings;
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '^';
            index = -1;
            key = 37;
            lastPart = true;
        }
    }

    public long getMaxFileSize() {
        return MAX_FILE_SIZE;
    }

    public static int getMagic() {
        return MAGIC_NUMBER;
    }

    public float getTolerance() {
        return DEFAULT_TOLERANCE;
    }

    public byte getMagicByte() {
        return (byte)(getMagic() & 0xFF);
    }

    /**
     * WHAT: Builds a textual summary of the reader configuration.
     * HOW: Formats the magic byte and tolerance into a string.
     */
    public String describeHeader() {
        return String.format(STRINGS[32], this.getMagicByte(), this.getTolerance());
    }

    /**
     * WHAT: Provides a longer description.
     * HOW: Prefixes {@link #describeHeader()}.
     */
    public String describeFully() {
        String header = this.describeHeader();
        return STRINGS[14] + header;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isDisabled() {
        return !this.isEnabled();
    }

    public Path getBasePath() {
        return this.basePath;
    }

    protected AbstractBlockReader(Class<T> type, boolean enabled, BlockConfig config) {
        this.type = type;
        this.enabled = enabled;
        this.config = config;
        this.rootNode = new MslNode(null, new RootMslPayload());
        this.position = 0L;
        this.heavyDataLength = 0L;
        this.blockIndex = 0;
        this.input = null;
        if (Logger2.current() == null) {
            AbstractStore.setCipherKey(new int[1]);
        }

    }

    /**
     * WHAT: Registers the base directory.
     * HOW: Rejects an empty path; a directory-type path becomes the base path and, when requested,
     * the file named by the config inside it becomes the file; any other path is set as the file.
     */
    public void setBasePath(Path path, boolean recurse) {
        if (CollectionUtil.isEmptyPath(path)) {
            Log.LOGGER.debug(STRINGS[49]);
        } else {
            File file = path.toFile();
            if (NameFilter.DIRECTORY.equals(NameFilter.of(file))) {
                this.basePath = path;
                if (recurse && this.config != null) {
                    String logName = this.getFileExtension();
                    if (!CollectionUtil.isEmpty(logName)) {
                        File logFile = path.resolve(logName).toFile();
                        this.setFile(logFile, false);
                    }
                }

            } else {
                this.setFile(file, true);
            }
        }
    }

    /**
     * WHAT: Collects the base item entries from the tree view.
     * HOW: Traverses the tree view and stores the {@link RvLocator} of each {@link PackMslPayload} in a list.
     */
    public List<RvLocator> collectEntries() {
        List<RvLocator> entries = new ArrayList();
        this.getTreeView().getNodeMsl().forAllChildren((node) -> {
            if (node.getPayload() instanceof PackMslPayload) {
                entries.add(((PackMslPayload)node.getPayload()).getLocator());
            }

        });
        return entries;
    }

    /**
     * WHAT: Loads all provided base items after clearing the locators.
     * HOW: Delegates to {@link #loadAll(List, boolean)}.
     */
    public void loadAll(List<RvLocator> entries) {
        this.loadAll(entries, true);
    }

    /**
     * WHAT: Loads all provided base items into the reader.
     * HOW: Optionally clears locators then stops at the first item that is not accepted.
     */
    public boolean loadAll(List<RvLocator> entries, boolean clear) {
        if (clear) {
            this.clearLocators();
        }

        Iterator iterator = entries.iterator();

        RvLocator entry;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            entry = (RvLocator)iterator.next();
        } while(this.accepts(entry.getPack()));

        return false;
    }

    public void clearLocators() {
        this.getTreeView().getNodeMsl().removeChildren(BlockType.LOCATOR);
        this.getIndexView().getNodeMsl().removeChildren(BlockType.LOCATOR);
    }

    @Nullable 
    public File getFile() {
        return this.file;
    }

    /**
     * WHAT: Assigns the file and optionally updates the base path.
     * HOW: Stores the file reference then passes on the parent directory when requested.
     */
    public void setFile(@NotNull File file, boolean pathbase) {
        this.file = file;
        if (pathbase) {
            this.setBasePath(file.toPath().getParent(), false);
        }

    }

    public long getDataOffset() {
        return this.dataOffset;
    }

    public long getDataLength() {
        return this.dataLength;
    }

    public List<Long> getOffsets() {
        return this.offsets;
    }

    /**
     * WHAT: Resets the offset list and the block index.
     * HOW: Creates or clears the list and adds a leading zero.
     */
    public void resetOffsets() {
        if (this.offsets == null) {
            this.offsets = new ArrayList();
        } else {
            this.offsets.clear();
        }

        this.offsets.add(0L);
        this.blockIndex = 0;
    }

    public abstract boolean verifyBlock();

    /**
     * WHAT: Range spanned by the current block.
     * HOW: Reads the recorded offsets at the block's position.
     */
    public IntRange getBlockRange() {
        int start = this.getOffsets().get(2 * this.blockIndex).intValue();
        int end = this.getOffsets().get(2 * this.blockIndex + 2).intValue();
        return new IntRange(start, end);
    }

    public long getOffset(int index) {
        return this.getOffsets().get(2 * index + 1);
    }

    public BlockConfig getConfig() {
        return this.config;
    }

    public void setConfig(BlockConfig config) {
        this.config = config;
    }

    public IndexFormat getMode() {
        return this.mode;
    }

    public void setMode(IndexFormat mode) {
        this.mode = mode;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getProgress() {
        return this.progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        this.progressListener.accept(progress);
    }

    @NotNull
    public TocMslPayload getTreeView() {
        return RootMslPayload.getTocOrCreate(this.getRootNode());
    }

    @NotNull
    public HeavyMslPayload getIndexView() {
        return (HeavyMslPayload) RootMslPayload.getHeavyOrCreate(this.getRootNode()).getPayload();
    }

    @NotNull
    public MslNode getRootNode() {
        return this.rootNode;
    }

    @Nullable
    public MslNode getTocNode() {
        return this.getRootNode().findFirst(BlockType.TOC, ITreeNode.SearchStyle.CHILD_DIRECT);
    }

    @NotNull
    public final RootMslPayload getNodeView() {
        return (RootMslPayload) this.rootNode.getPayload();
    }

    public long measureElapsed() {
        this.elapsedTime = System.currentTimeMillis() - this.startTime;
        return this.elapsedTime;
    }

    public void setStartTime(long timeMs) {
        this.startTime = timeMs;
    }

    public void markStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    public long measureReadTime() {
        this.setReadTime(DateTimeUtils.roundMillis(this.startTime));
        return this.lastReadTime;
    }

    public long measureWriteTime() {
        this.setWriteTime(DateTimeUtils.roundMillis(this.startTime));
        return this.lastWriteTime;
    }

    public long getReadTime() {
        return this.lastReadTime;
    }

    public void setReadTime(long readTime) {
        this.lastReadTime = readTime;
    }

    public long getWriteTime() {
        return this.lastWriteTime;
    }

    public void setWriteTime(long writeTime) {
        this.lastWriteTime = writeTime;
    }

    /**
     * WHAT: Copies state from another reader.
     * HOW: Assigns offsets, times, nodes, mode and modified date from the source when it is not null.
     */
    protected void copyFrom(AbstractBlockReader<T> src) {
        if (src != null) {
            this.dataOffset = src.dataOffset;
            this.dataLength = src.dataLength;
            this.setElapsedTime(src.getElapsedTime());
            this.getRootNode().cloneFrom(src.getRootNode());
            this.lastReadTime = src.lastReadTime;
            this.mode = src.mode;
            this.setModifiedDate(src.getModifiedDate());
        }
    }
    
    public abstract File getBlockFile(int index) throws IOException;

    public void open(DataInputStream in) {
        this.input = in;
        this.clearRoot();
        this.chunkEnd = 0L;
        this.pos = 0;
        this.chunkSize = 0;
        this.position = 0L;
        this.heavyDataLength = 0L;
    }

    public boolean nextBlock() throws IOException {
        this.closeInput();
        ++this.blockIndex;
        return this.seekBlock(this.blockIndex);
    }

    public boolean seekBlock(short index) throws IOException {
        this.blockIndex = index;
        this.currentFile = this.getBlockFile(this.blockIndex);
        if (this.blockIndex != 0 && this.blockIndex >= this.blockCount) {
            Log.LOGGER.error(String.format(STRINGS[44], this.currentFile, this.blockIndex + 1, this.blockCount));
            return false;
        } else {
            if (!this.processFile(false, false)) {
                Log.LOGGER.error(STRINGS[5] + String.valueOf(this.currentFile));
                return false;
            }

            this.heavyDataLength = this.getHeavyDataSize();
            if (!this.checkBlockHeader()) {
                return false;
            } else {
                this.readFile(this.currentFile);
                return true;
            }
        }
    }

    public void clearRoot() {
        this.getRootNode().removeChildren();
    }

    protected boolean checkBlockHeader() {
        return true;
    }

    public void closeInput() throws IOException {
        if (this.input != null) {
            this.input.close();
            this.input = null;
        }

    }

    public long getHeavyDataSize() {
        return this.getChunkLength(Kind.ALLNODE_HEAVY_DATA);
    }

    public long getChunkLength(Kind type) {
        return this.getRootNode().getBlockDataStart(BlockType.find(type.getCode()));
    }

    public util.gen.LongRange getChunk(Kind type) {
        return this.getRootNode().getBlockDataLimits(BlockType.find(type.getCode()));
    }

    /**
     * WHAT: Iterates over every block and processes it.
     * HOW: Loads each block file and invokes {@link #processFile(boolean, boolean)}.
     */
    public boolean processAllBlocks(boolean doSave) {
        boolean res = true;

        for(int i = 0; i < this.blockCount; ++i) {
            try {
                this.currentFile = this.getBlockFile(i);
            } catch (IOException e) {
                Log.LOGGER.error(Log.formatException(e));
            }

            if (!this.processFile(false, doSave)) {
                    res = false;
            }
        }

        return res;
    }

    /**
     * WHAT: Writes or verifies the checksum of the current file.
     * HOW: Computes a CRC over the range between the checksum chunks and stores or compares it.
     */
    protected boolean checkChecksum(boolean doSave, RandomAccessFile raf) throws IOException {
        long start = this.getChunkLength(Kind.CHECKSUM_BEGIN);
        long end = this.getChunkLength(Kind.CHECKSUM_END);
        if (start < 0L && end < 0L) {
            Log.LOGGER.warn(STRINGS[47]);
            return true;
        } else if (start >= 0L && end >= 0L) {
            int crc = this.computeCrc(raf, start, end - start);
            if (doSave) {
                raf.writeInt(crc);
            } else {
                int stored = raf.readInt();
                if (stored != crc) {
                    Log.LOGGER.error(STRINGS[51] + start + "" + end + STRINGS[13] + stored + STRINGS[7] + crc + STRINGS[50]);
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * WHAT: Computes the CRC32 checksum of a byte segment.
     * HOW: Streams bytes from the random access file and feeds them into CRC32.
     */
    protected int computeCrc(RandomAccessFile raf, long offset, long size) throws IOException {
        Checksum crc = new CRC32();
        int assumedChecksize = (int)size;
        int maxSize = Math.min(2048, assumedChecksize);
        byte[] data = new byte[maxSize];

        raf.seek(offset);
        while (assumedChecksize > 0) {
            raf.read(data, 0, maxSize);
            crc.update(data, 0, maxSize);
            assumedChecksize -= maxSize;
            if (assumedChecksize < maxSize) {
                maxSize = assumedChecksize;
            }
        }

        return (int)crc.getValue();
    }

    protected abstract long writeBlockInfo(boolean writeToFile, RandomAccessFile raf) throws IOException;

    protected int getExtraHeaderSize() {
        return 0;
    }

    protected abstract int getBlockVersion();

    /**
     * WHAT: Processes a single block file.
     * HOW: Reads the file, then, when checksums are indexed, opens it for block info and checksum handling.
     */
    public boolean processFile(boolean doSave, boolean writeHeader) {
        try {
            this.readFileChecked(this.currentFile);
        } catch (IOException e) {
            Log.LOGGER.error(Log.formatException(e));
            return false;
        }

        if (!this.checksumIndexed) {
            return true;
        } else {
            String mode = doSave ? STRINGS[39] : "";

            try (RandomAccessFile raf = new RandomAccessFile(this.currentFile, mode)) {
                if (doSave && writeHeader && this.writeBlockInfo(doSave, raf) >= 0L) {
                    return false;
                }

                if (!this.checkChecksum(doSave, raf)) {
                    return false;
                }

                if (doSave || !writeHeader || this.writeBlockInfo(doSave, raf) < 0L) {
                    return true;
                }

                return false;
            } catch (Exception e) {
                Log.LOGGER.error(Log.formatException(e));
                return false;
            }
        }
    }

    public boolean recordEntry() {
        Log.LOGGER.info(String.format(STRINGS[29], this.blockIndex, this.pendingFlags, this.pendingSize));
        if (!CollectionUtil.isValidFlags(this.pendingFlags)) {
            Log.LOGGER.error(STRINGS[15] + this.pendingFlags);
            return false;
        } else if (this.pendingSize < 0L) {
            Log.LOGGER.error(STRINGS[48] + this.pendingSize);
            return false;
        } else {
            this.offsets.add(this.pendingSize);
            this.offsets.add((long)this.pendingFlags);
            this.pendingSize = 0L;
            ++this.blockIndex;
            return true;
        }
    }

    public long getMaxSize() {
        return getDefaultMaxSize();
    }

    public long getReserveSize() {
        return 5242880L;
    }

    public boolean canAppend(long size) {
        return this.hasRoom(this.pendingSize, size);
    }

    public boolean hasRoom(long currentSize, long appendSize) {
        return currentSize + appendSize <= this.getMaxSize() - this.getReserveSize();
    }

    public String getDefaultName() {
        return ReportWriter.groupLabelI.format(STRINGS[12]);
    }

    /**
     * WHAT: Writes the report to a text file.
     * HOW: Delegates to {@link #writeReport(PrintWriter, int)} writing to a file in the base path.
     */
    public boolean writeToFile() {
        String name = this.getDefaultName();
        File logFile = this.getBasePath().resolve(name).toFile();
        Log.LOGGER.info(STRINGS[9] + String.valueOf(logFile));
        boolean res;

        try (PrintWriter writer = new PrintWriter(logFile)) {
            Log.LOGGER.info(STRINGS[1]);
            res = this.writeReport(writer, 0);
        } catch (Exception e) {
            Log.LOGGER.error(Log.formatException(e));
            res = false;
        }

        if (!res) {
            Log.LOGGER.error(STRINGS[0] + String.valueOf(logFile));
            return res;
        }

        Log.LOGGER.info(STRINGS[35]);
        return res;
    }

    public boolean writeReport(PrintWriter writer, int index) {
        String parsedAt = CollectionUtil.currentTimestamp();
        writer.println(STRINGS[42] + parsedAt);
        String readTookTime = DateTimeUtils.formatMillisAsDuration(this.getReadTime() * 1000L);
        writer.println(STRINGS[24] + readTookTime);
        String writeTookTime = DateTimeUtils.formatMillisAsDuration(this.getWriteTime() * 1000L);
        writer.println(STRINGS[16] + writeTookTime);
        int locatorCount = (int)this.getRootNode().countBlocks(BlockType.LOCATOR, false);
        if (locatorCount > 0) {
            long matchedCount = this.getRootNode().countAll((node) -> {
                PackMslPayload ln = node.getPayload(PackMslPayload.class);
                return ln == null ? false : ln.getLocator().isValid();
            }, false);
            writer.println(STRINGS[41] + matchedCount + STRINGS[33] + (locatorCount - matchedCount) + STRINGS[46] + locatorCount);
        }

        writer.println(STRINGS[10] + this.blockCount);
        writer.println(STRINGS[27] + this.dataOffset);
        writer.println(STRINGS[26] + this.dataLength);
        return true;
    }

    public abstract T getContent();

    public abstract void setContent(T content);

    protected boolean isContentEmpty() {
        return this.getContent() == null;
    }

    protected void writeHeader(DataOutputStream out, int version) throws IOException {
        out.writeInt(getMagic());
        out.writeInt(version);
        this.position += 8L;
    }

    /**
     * WHAT: Reads and validates the stream header.
     * HOW: Verifies the magic number and returns the value stored after it.
     */
    protected int readHeader(DataInputStream in) throws IOException {
        int magic = in.readInt();
        if (magic != getMagic()) {
            throw new IOException(STRINGS[25] + getMagic() + STRINGS[30] + magic);
        } else {
            int result = in.readInt();
            this.position += 8L;
            return result;
        }
    }

    public static void writeChunkType(DataOutputStream out, @NotNull Kind type) throws IOException {
        out.writeShort(type.getCode());
    }

    public static Kind readChunkType(DataInputStream in) throws IOException {
        return Kind.fromCode(in.readShort());
    }

    /**
     * WHAT: Reads the header of a chunk and records it.
     * HOW: Reads type and length, records the chunk's range, then optionally skips its body.
     */
    protected boolean readChunkInfo(DataInputStream in, boolean skipData) throws IOException {
        Kind type = readChunkType(in);
        if (type == Kind.UNDEFINED) {
            Log.LOGGER.error(STRINGS[3]);
            Log.LOGGER.error(STRINGS[43] + String.valueOf(this.getRootNode()));
        }

        int length = in.readInt();
        this.position += 6L;
        long start = this.position;
        long end = start + (long)length;
        ChunkRecord record = new ChunkRecord(type, start, end);
        this.getRootNode().addChild(new GenericMslPayload(BlockType.find(record.kind().getCode()), record.start(), record.end()));
        if (skipData) {
            skipBytes(in, length);
            this.position = end;
        }

        this.chunkEnd = end;
        return true;
    }

    /**
     * WHAT: Seeks forward in the stream until the requested chunk type appears.
     * HOW: Delegates to {@link #seekChunkOf(ChunkInputStream, boolean, Kind...)} without loading the chunk.
     */
    protected Kind seekChunk(ChunkInputStream in, Kind type) throws IOException {
        return this.seekChunkOf(in, false, new Kind[]{type});
    }

    protected Kind seekChunkAny(ChunkInputStream in, Kind... types) throws IOException {
        return this.seekChunkOf(in, true, types);
    }

    protected Kind seekChunkOf(ChunkInputStream in, boolean load, Kind... filter) throws IOException {
        List<Kind> found = new ArrayList(filter.length);
        Kind last = null;

        while(this.input != null && this.position < this.chunkEnd) {
            last = readChunkType((DataInputStream)in);
            this.chunkSize = Kind.readLength(in);
            this.position += 6L;

            boolean isFiltered = false;

            for (Kind filterType : filter) {
                if (last == filterType) {
                    found.add(last);
                    isFiltered = true;
                    if (!load) {
                        return last;
                    }

                    if (this.readChunk(in, filterType)) {
                        break;
                    }

                    throw new IOException(STRINGS[18] + String.valueOf(filterType));
                }
            }

            if (!isFiltered) {
                skipBytes(in, this.chunkSize);
            }

            this.position += (long)this.chunkSize;
        }

        if (found.isEmpty()) {
            throw new IOException(STRINGS[34] + Arrays.toString(filter));
        } else {
            if (found.size() > filter.length) {
                Log.LOGGER.error(String.format(STRINGS[22], found.toString(), Arrays.toString(filter)));
            }

            return last;
        }
    }

    public static void skipBytes(DataInputStream in, int count) throws IOException {
        while(count > 0) {
            int done = (int)in.skip((long)count);
            if (done < 0) {
                Log.LOGGER.error(STRINGS[20]);
                return;
            }

            count -= done;
        }

    }

    protected void writeChunks(DataOutputStream out, Kind... types) throws IOException {
        for (Kind type : types) {
            this.writeChunk(out, type);
        }

    }

    protected void writeChunk(DataOutputStream out, Kind type) throws IOException {
        writeChunkType(out, type);
        this.position += 6L;
        long start = this.position;
        this.position += this.writeChunkBody(out, type);
        long size = (long) out.size();
        if (this.position != size) {
            Log.LOGGER.error(String.valueOf(type) + STRINGS[8] + this.position + STRINGS[6] + size);
        }

        ChunkRecord record = new ChunkRecord(type, start, this.position);
        this.getRootNode().addChild(new GenericMslPayload(BlockType.find(record.kind().getCode()), record.start(), record.end()));
        this.chunkEnd = this.position;
    }

    protected long writeChunkBody(DataOutputStream out, Kind type) throws IOException {
        switch (type) {
            case CHECKSUM_BEGIN:
                Kind.writeLength(out, 0L);
                return 0L;
            case CHECKSUM_END:
                return (long)writeLongChunk(out, this.count, 4);
            case NUM_POINTS_GLOBAL:
                return (long)writeLongChunk(out, this.getDataLength(), 8);
            case FILE_IND_COUNT:
                long length = 4L;
                Kind.writeLength(out, length);
                out.writeShort(this.blockIndex);
                out.writeShort(this.blockCount);
                return length;
            case NUM_NODES_GLOBAL:
                return (long)writeLongChunk(out, this.getDataOffset(), 4);
            case NAME:
                return (long)writeString(out, this.getLabel());
            case DATE_CREATED:
                return (long)writeLongChunk(out, this.getTimestamp().getTime(), 8);
            case ELAPSED_CREATED:
                return (long)writeLongChunk(out, this.getElapsedTime(), 8);
            case DATE_SURVEY:
                return (long)writeLongChunk(out, this.getModifiedDate().getTime(), 8);
            case TRANSFORMATION:
                return (long)writeMatrixChunk(out, this.getMatrixValue());
            case ALLNODE_HEAVY_DATA:
                return this.writeBody(out);
            case ALLNODE_INDEX:
                return this.writeBody(out, false);
            case ALLNODE_INDEX_CHECKSUM:
                return this.writeBody(out, true);
            default:
                return 0L;
        }
    }

    protected abstract Mat4d getMatrixValue();

    protected abstract void setMatrixValue(Mat4d value);

    public long getElapsedTime() {
        return this.elapsedTime;
    }

    @NotNull 
    public Date getTimestamp() {
        return this.timestamp;
    }

    public abstract Date getModifiedDate();

    public abstract boolean setModifiedDate(Date date);

    protected void setTimestamp(Date timestamp) {
        if (timestamp != null) {
            this.timestamp = timestamp;
        }

    }

    protected void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    protected boolean readChunk(ChunkInputStream in, Kind type) throws IOException {
        this.pos = 0;
        switch (type) {
            case UNDEFINED:
            case IGNORE:
                skipBytes(in, this.chunkSize);
                Log.LOGGER.warn(STRINGS[28]);
                return true;
            case CHECKSUM_BEGIN:
                return true;
            case CHECKSUM_END:
                this.count = (int)Kind.readValue(in, this.chunkSize);
                return true;
            case NUM_POINTS_GLOBAL:
                this.dataLength = (int)Kind.readValue(in, this.chunkSize);
                return true;
            case FILE_IND_COUNT:
                this.readBlockHeader(in);
                return true;
            case NUM_NODES_GLOBAL:
                this.dataOffset = (int)Kind.readValue(in, this.chunkSize);
                return true;
            case NAME:
                this.setLabel(Kind.readString(in));
                return true;
            case DATE_CREATED:
                this.setTimestamp(new Date(Kind.readValue(in, this.chunkSize)));
                return true;
            case ELAPSED_CREATED:
                this.setElapsedTime(Kind.readValue(in, this.chunkSize));
                return true;
            case DATE_SURVEY:
                this.setModifiedDate(new Date(Kind.readValue(in, 8)));
                return true;
            case TRANSFORMATION:
                this.setMatrixValue(RecordAttribute.readMatrix(in));
                return true;
            case ALLNODE_HEAVY_DATA:
            case SMALLNODE_DATA:
                Log.LOGGER.error(type + STRINGS[38]);
                skipBytes(in, this.chunkSize);
                return true;
            case ALLNODE_INDEX:
            case SMALLNODE_INDEX:
            case ALLNODE_INDEX_CHECKSUM:
                return this.readTypedChunk(in, type, this.chunkSize);
            default:
                return false;
        }
    }

    protected abstract boolean readTypedChunk(ChunkInputStream in, Kind type, int size) throws IOException;

    protected static int writeLongChunk(DataOutputStream out, long value, int bytesPerLong) throws IOException {
        Kind.writeLength(out, bytesPerLong);
        return Kind.writeValue(out, value, bytesPerLong);
    }

    protected static int writeDoubleChunk(DataOutputStream out, double value, int size) throws IOException {
        Kind.writeLength(out, size);
        return Kind.writeValue(out, value, size);
    }

    @Deprecated
    protected static int writeStringChunk(DataOutputStream out, String value) throws IOException {
        int length = value.length() > 255 ? 255 : value.length();
        Kind.writeLength(out, (long)(length * 2 + 1));
        return Kind.writeString(out, value);
    }

    protected static int writeString(DataOutputStream out, String value) throws IOException {
        return Kind.writeString(out, value, true);
    }

    protected static int writeMatrixChunk(DataOutputStream out, Mat4d values) throws IOException {
        Kind.writeLength(out, 128L);
        return RecordAttribute.writeMatrix(out, values);
    }

    protected void readBlockHeader(DataInputStream in) throws IOException {
        short foundIndex = in.readShort();
        short foundCount = in.readShort();
        if (this.blockIndex != foundIndex) {
            Log.LOGGER.error(STRINGS[2] + this.blockIndex + STRINGS[37] + foundIndex);
        }

        if (this.blockCount <= 0) {
            Log.LOGGER.info(STRINGS[11] + foundCount + STRINGS[45]);
            this.blockCount = foundCount;
        }

        if (this.mode == IndexFormat.SIZE_LIMIT && this.blockIndex >= this.blockCount) {
            int calcBlockMax = this.blockCount - 1;
            String errorMsg = STRINGS[23] + this.blockIndex + "" + calcBlockMax + STRINGS[17];
            Log.LOGGER.error(errorMsg);
            throw new IOException(errorMsg);
        }
    }

    protected abstract long writeBody(DataOutputStream out, boolean withChecksum) throws IOException;

    protected abstract long writeBody(DataOutputStream out) throws IOException;

    public abstract long writeWithProgress(DataOutputStream out, Consumer<Float> progressListener) throws IOException;

    public long writeToRandomAccess(RandomAccessFile raf, Consumer<Float> progressListener) throws IOException {
        return this.writeWithProgress(CollectionUtil.outputFor(raf), progressListener);
    }

    public long writeToStream(OutputStream out, Consumer<Float> progressListener) throws IOException {
        return this.writeWithProgress(CollectionUtil.outputFor(out), progressListener);
    }

    public long writeToBuffer(ByteBuffer buffer, Consumer<Float> progressListener) throws IOException {
        return this.writeWithProgress(CollectionUtil.outputFor(buffer), progressListener);
    }

    public long writeToBytes(byte[] out, Consumer<Float> progressListener) throws IOException {
        return this.writeWithProgress(CollectionUtil.outputFor(out), progressListener);
    }

    /**
     * WHAT: Entry point for reading data from a stream.
     * HOW: Chooses the parser based on the {@link IndexFormat} mode.
     */
    public void read(ChunkInputStream in) throws IOException {
        this.input = in;
        this.position = 0L;
        switch (this.mode) {
            case SIZE_LIMIT:
                this.readData(in);
                break;
            case FLAT:
                this.readPayload(in);
                break;
            default:
                Log.LOGGER.error(STRINGS[21]);
        }

    }

    public void readFile(File file) throws IOException {
        this.read(CollectionUtil.inputFor(file));
    }

    /**
     * WHAT: Reads chunked data from a stream.
     * HOW: Validates the header, then seeks the header chunk for empty content or the index chunk otherwise.
     */
    protected void readData(ChunkInputStream in) throws IOException {
        int version = this.readHeader((DataInputStream)in);
        if (version <= 0) {
            throw new IOException(STRINGS[19] + version);
        } else {
            if (this.isContentEmpty()) {
                this.seekChunk(in, Kind.HEADER);
                this.closeInput();
            } else {
                Kind type;
                if (this.getRootNode().containsBlock(BlockType.ALLNODE_INDEX_CHECKSUM, ITreeNode.SearchStyle.DFS)) {
                    this.checksumIndexed = true;
                    type = Kind.ALLNODE_INDEX_CHECKSUM;
                } else {
                    type = Kind.ALLNODE_INDEX;
                }

                Kind readType = this.seekChunk(in, type);
                if (readType == null) {
                    throw new IOException(STRINGS[31] + String.valueOf(type));
                }
            }

        }
    }

    protected abstract void readPayload(ChunkInputStream in) throws IOException;

    protected static long getDefaultMaxSize() {
        return MAX_FILE_SIZE;
    }

    public abstract <C extends BlockCache> Class<C> getCacheClass();

    public String getFileExtension() {
        return this.config.getFileName();
    }

    public String getNameFor(int index) {
        return this.config.getFileName(index);
    }

    public NameFilter getFileType() {
        return this.config.getFileType();
    }

    public abstract boolean parse(DataInputStream in) throws IOException;

    public boolean parseBytes(byte[] in) throws IOException {
        return this.parse(CollectionUtil.inputFor(in));
    }

    public boolean parseBuffer(ByteBuffer in) throws IOException {
        return this.parse(CollectionUtil.inputFor(in));
    }

    /**
     * WHAT: Reads chunk headers sequentially from a stream.
     * HOW: Reads the header once, then iterates over chunks, delegating to {@link #readChunkInfo(DataInputStream, boolean)}.
     */
    protected boolean readStream(DataInputStream in) throws IOException {
        this.open(in);
        int version = this.readHeader(in);

        for(int i = 0; i < version; ++i) {
            if (!this.readChunkInfo(in, i != version - 1)) {
                return false;
            }
        }

        this.closeInput();
        return true;
    }

    protected boolean readBuffer(ByteBuffer buffer) throws IOException {
        return this.readStream(CollectionUtil.inputFor(buffer));
    }

    protected boolean readBytes(byte[] buffer) throws IOException {
        return this.readStream(CollectionUtil.inputFor(buffer));
    }

    protected boolean readInputStream(InputStream inputStream) throws IOException {
        return this.readStream(CollectionUtil.inputFor(inputStream));
    }

    protected boolean readFileStream(FileInputStream input) throws IOException {
        return this.readStream(CollectionUtil.inputFor(input));
    }

    public boolean readFileChecked(File file) throws IOException {
        return this.readStream(CollectionUtil.inputFor(file));
    }

    protected boolean readFromOffset(long offset) throws IOException {
        try (FileInputStream input = new FileInputStream(this.currentFile)) {
            if (input.skip(offset) == offset) {
                return this.readInputStream(new BufferedInputStream(input));
            }

            Log.LOGGER.error(STRINGS[40] + String.valueOf(this.getFile()) + STRINGS[36] + offset);
            return false;
        }
    }

    public void setProgressListener(@Nullable Consumer<Float> progressListener) {
        if (progressListener == null) {
            progressListener = progress -> {};
        }

        this.progressListener = progressListener;
    }

    public boolean accepts(RvLocatorResourcePack value) {
        return false;
    }
}
