/*
 * Holds one octree node's raw point bytes, read lazily from a file region and decoded into spatial
 * indexing records through the attached format. Identity, depth, bounds, project and children all
 * come from the linked TileEntry, and recursive operations reach child nodes' Tile payloads
 * through forEachEntry. Loading runs load, then awaitData, then readData: the loading flag lets
 * concurrent callers wait, and an optional CRC32 check may drop freshly read bytes. The dirty flag
 * stops invalidate from releasing data, while evict(true) releases it anyway. Queries stream
 * decoded records through clipping and value filters, and data loaded only for a query is released
 * or recorded afterwards.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import resource.Resource;
import resource.RvOctreeNodeCLBuffers;
import resource.TimedOwner;
import resource.IOwner;
import resource.SubSourceDescriptor;
import resource.StreamResource.Source;
import algo.IRvRegion;
import app.IOctreePayload;
import app.deitem.RvDEItem;
import app.project.RvProject;
import demolition.RvClippingManager;
import lorranix.RegionContainer;
import octree.IOctree;
import octree.NodeRepresentation;
import octree.OctreeNode;
import octree.PickPointCloudParameters;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import octree.RvPointCloudPayload.ConcatenationMethodType;
import pov.RvLocator;
import util.gen.IntRange;
import util.gen.LongRange;
import util.gen.RvBoundingBox;
import util.images.IRvFileExt;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointRecordMeta;
import util.pointcloud.RvPointCloudBranchGroup;
import view.gen.RvCanvas3D;
import view.gen.RvPickRayParam;

import tuples.Points.Point3f;
import tuples.Points.Point3i;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

/**
 * Acts as the octree payload, as a provider of record streams and iterators, and as the owner
 * whose GPU buffer resources are tracked through a TimedOwner.
 */
public class Tile implements IOctreePayload, IRvSpatialIndexingProvider, IOwner<RvOctreeNodeCLBuffers> {

    /**
     * Upper bound for computeScale, which returns the smaller of the level-0 node granularity and
     * this value.
     */
    static final float EPSILON = 0.05f;

    /**
     * Static initializers run in textual order, so this table is filled before the static block
     * below reads entries from it for stats keys and stopwatch names.
     */
    private static final String[] strings = decodeStrings();

    private static final boolean debugFlag = false;

    /**
     * Wait time handed to the TimedOwner both when getObservers creates it and on every later
     * refresh.
     */
    protected static int maxWaitMillis=5000;

    /**
     * Value that setExpectedChecksum puts into status; verify computes a CRC only while status is
     * UNTESTED, so this value arms the next check.
     */
    public static final ChecksumState initialState = ChecksumState.UNTESTED;

    private static final boolean cachingEnabled = true;

    private static final boolean checksumEnabled = true;

    public static final boolean strictMode = false;

    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Initial value of values, so hasPixels reports false until an array is set.
     */
    public static final float[] EMPTY_FLOATS = new float[0];

    private static final boolean renderable = true;

    /**
     * Channel count iterateDefault passes to iterator.
     */
    private static final int DEFAULT_CHANNELS = 1;

    private static final PropertyMap statsLoad = new PropertyMap();

    /**
     * Keys 0 to 11 map to boxes coloured in the same order as PALETTE; buildScene looks them up by
     * page number.
     */
    private static final PropertyMap colorMap = new PropertyMap();

    /**
     * Shared by every Appearance that buildScene creates, and configured once in the static block.
     */
    private static final LineAttributes lineAttributes = new LineAttributes();

    private static double baseScale = 2;

    /**
     * Computed once from baseScale at class initialization, so a later change to baseScale does
     * not move it.
     */
    private static double maxScale = baseScale + 3;

    /**
     * Changed only through setMinimumScale.
     */
    private static double minimumScale = 2;

    public static String className;

    private static Stopwatch loadStats;

    private static Stopwatch saveStats;

    static {
        statsLoad.put(strings[2], 1);

        // Each entry is a box built with size 1.0; buildScene scales and translates it to fit the
        // node's bounds.
        colorMap.put(0, ShapeFactory.createBox(1.0, Color.WHITE));
        colorMap.put(1, ShapeFactory.createBox(1.0, Color.RED));
        colorMap.put(2, ShapeFactory.createBox(1.0, Color.BLUE));
        colorMap.put(3, ShapeFactory.createBox(1.0, Color.ORANGE));
        colorMap.put(4, ShapeFactory.createBox(1.0, Color.CYAN));
        colorMap.put(5, ShapeFactory.createBox(1.0, Color.GREEN));
        colorMap.put(6, ShapeFactory.createBox(1.0, Color.LIGHT_GRAY));
        colorMap.put(7, ShapeFactory.createBox(1.0, Color.MAGENTA));
        colorMap.put(8, ShapeFactory.createBox(1.0, Color.DARK_GRAY));
        colorMap.put(9, ShapeFactory.createBox(1.0, Color.PINK));
        colorMap.put(10, ShapeFactory.createBox(1.0, Color.YELLOW));
        colorMap.put(11, ShapeFactory.createBox(1.0, Color.GRAY));

        lineAttributes.setLineAntialiasingEnable(true);
        lineAttributes.setLineWidth(1f);

        className = Tile.class.getSimpleName();
        loadStats = Stopwatch.create(Tile.strings[5], 1000, true);
        saveStats = Stopwatch.create(Tile.strings[15], 1000, true);
    }

    /**
     * Decodes the string table: two chunks of length-prefixed segments, each with its own key.
     */
    private static String[] decodeStrings() {
        // Both chunks write into this one array; the second starts at the index the first returns,
        // so together they must fill no more than 17 slots.
        String[] decoded = new String[17];
        int count = decodeChunk("", '\u0012', 124, decoded, 0);
        decodeChunk("", '\u0013', 27, decoded, count);
        return decoded;
    }

    /**
     * Reads segments one after another: the first uses firstLength, and each later segment's
     * length is the single char right before it. For example, with firstLength 3 and a 2 stored at
     * index 3, the segments are chars 0 to 2 and then 4 to 5. Returns the next free slot in out.
     */
    private static int decodeChunk(String chunk, int firstLength, int key, String[] out, int count) {
        int position = 0;
        int length = firstLength;
        while (true) {
            out[count++] = decodeSegment(chunk.substring(position, position + length), key);
            position += length;
            if (position >= chunk.length()) {
                return count;
            }
            length = chunk.charAt(position);
            position++;
        }
    }

    /**
     * Each char is XORed with the key combined with a position mask, so the same char decodes
     * differently at different positions. The result is interned.
     */
    private static String decodeSegment(String segment, int key) {
        char[] chars = segment.toCharArray();
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ (key ^ maskFor(i)));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Mask repeats with period 7, so index 9 uses the same value as index 2.
     */
    private static int maskFor(int index) {
        switch (index % 7) {
            case 0:
                return 48;
            case 1:
                return 74;
            case 2:
                return 14;
            case 3:
                return 93;
            case 4:
                return 77;
            case 5:
                return 1;
            default:
                return 27;
        }
    }

    /**
     * Set by load when the page number is at most rows and by setDirty; while true, invalidate and
     * evict(false) keep the data.
     */
    private boolean dirty = false;

    /**
     * True only while readData is reading the file; awaitData polls it to tell whether another
     * thread's read is still running.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Tie-breaker in compareEntry when two entries have the same global id.
     */
    double rank = -1f;

    /**
     * Null means not loaded; isLoaded, hasData and readData all test this reference.
     */
    private byte[] data;

    static final byte[] EMPTY_DATA = new byte[0];

    /**
     * Bounding box X length divided by getTileSize; set by rebind, the bounds constructor and
     * copyState.
     */
    private double pixelSize;

    boolean selected = false;

    /**
     * Kept in step with byteOffset through the record size: setPageIndex derives the offset and
     * setOffset derives the index.
     */
    protected int pageIndex = 0;

    private int byteOffset = 0;

    public static final int FLAG_ONE = 0b01;

    public static final int FLAG_TWO = 0b10;

    public static final int FLAG_FOUR = 0b100;

    public static final int MODE_ZERO = 0;
    public static final int MODE_ALT_ZERO = 0;
    public static final int MODE_THIRD_ZERO = 0;

    public static final int MODE_FOURTH_ZERO = 0;

    /**
     * Result of the last computeTotalSize call, which also reads it from each child.
     */
    protected long sizeBytes = 0;

    /**
     * Null makes canLoad false, and readData then logs and returns null instead of reading.
     */
    @Nullable
    private Path file;

    /**
     * Stays -1 until setPosition accepts a non-negative value; a negative argument resets it to
     * -1.
     */
    private long position = -1;

    /**
     * Supplies the record size and the record iterator, so it must be set before getBytesPerPixel,
     * setPageIndex, setOffset or iterator is called.
     */
    protected IRvSpatialIndexingFormat decoder;

    private RvPointRecordMeta metadata;

    /**
     * Compared with the node depth in load, which marks the data dirty, and in formatName.
     */
    private int rows = -1;

    private int cols = -1;

    /**
     * compareEntry orders entries only when this is SPATIALLY; for any other order it returns -1.
     */
    private SortOrder sortOrder = SortOrder.SPATIALLY;

    /**
     * NONE means no checksum was requested, and readData then skips verify; setExpectedChecksum
     * moves it to initialState.
     */
    ChecksumState status = ChecksumState.NONE;

    /**
     * Passed to formatName and chooses the FLAT name variant.
     */
    private boolean reversed = false;

    /**
     * Shared between threads.
     */
    private List<NodeRepresentation> links = Collections.synchronizedList(new LinkedList<>());

    private float[] values = EMPTY_FLOATS;

    /**
     * Returned by getBoundingBox and used by distanceTo, unlike the entry-derived box that
     * getBounds returns.
     */
    @Nullable
    private RvBoundingBox bounds;

    /**
     * Created lazily by getObservers; stillNeedsData dereferences it directly, so getObservers
     * must have run before stillNeedsData is called.
     */
    @Nullable
    protected TimedOwner<RvOctreeNodeCLBuffers> observers;

    public static final int KIND_FOUR = 0b100;

    /**
     * Compared with the CRC32 of the data, both as signed ints, in verify.
     */
    private int expectedChecksum;

    /**
     * colorFor wraps indices around these 12 colours.
     */
    protected static final Color[] PALETTE = new Color[]{Color.WHITE, Color.RED, Color.BLUE,
            Color.ORANGE, Color.CYAN, Color.GREEN, Color.LIGHT_GRAY, Color.MAGENTA, Color.DARK_GRAY,
            Color.PINK, Color.YELLOW, Color.GRAY};

    /**
     * Source of the node's id, depth, project, bounds, leaf state and children; every deprecated
     * accessor below dereferences it, so they throw NullPointerException while it is null.
     */
    @Deprecated
    @NotNull
    protected TileEntry entry;

    private static final int STATE_NONE = 0;

    private static final int STATE_LOADING = 1;

    private static final int STATE_READY = 2;

    public static final int KIND_ONE = 0b001;

    public static final int KIND_FIVE = 0b101;

    public static final int KIND_TWO = 0b010;

    public static final int KIND_SIX = 0b110;

    public static final int KIND_THREE = 0b011;

    public static final int KIND_SEVEN = 0b111;

    @Override
    public Tile cloneSelf() {
        // Passing a null entry makes copyState copy nothing, so the clone has no file, decoder or
        // position and reports a missing file.
        return new Tile((TileEntry) null);
    }

    @Deprecated
    protected TileEntry getEntry() {
        return entry;
    }

    @Deprecated
    public void setEntry(@NotNull TileEntry entry) {
        this.entry = entry;
    }

    @Deprecated
    IOctree getSource() {
        return getEntry().getStructure();
    }

    @Deprecated
    long getKey() {
        // The 64-bit global id; compareEntry orders by it and makeExtent splits it into
        // coordinates.
        return getEntry().getNodeIntegerGlobalId();
    }

    @Deprecated
    String getTitle() {
        return getEntry().getNodeStringGlobalId();
    }

    @Deprecated
    int getPageNumber() {
        // The node depth, used as the page number by load, buildScene, formatName and
        // setPageIndexAndLoad.
        return getEntry().getDepth();
    }

    @Deprecated
    RvProject getViewport() {
        return getEntry().getProject();
    }

    @Deprecated
    public RvBoundingBox getBounds(boolean getGeometry) {
        return getEntry().getBoundingBox(getGeometry);
    }

    @Deprecated
    private boolean isDetached() {
        // Returns whether the entry is a leaf; collectIntersecting keeps only leaves when
        // ensureExists is set.
        return getEntry().isLeaf();
    }

    @Deprecated
    protected void forEachEntry(@NotNull Consumer<Tile> consumer) {
        // Visits the direct children only; a null child or a payload of another type is skipped,
        // so recursive callers stop at such nodes.
        getEntry().forAllChildren(node -> {
            if (node != null) {
                IOctreePayload content = node.getPayload();
                if (content instanceof Tile) {
                    consumer.accept((Tile) content);
                }
            }
        });
    }

    /**
     * Sets the dirty flag without touching the data.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    private boolean hasData() {
        return this.data != null;
    }

    public boolean isLoading() {
        return loading.get();
    }

    public static DoubleSummaryStatistics loadSummary() {
        return loadStats.summarize();
    }

    public static DoubleSummaryStatistics saveSummary() {
        return saveStats.summarize();
    }

    public double getPixelSize() {
        return pixelSize;
    }

    @Override
    public RvBoundingBox getBoundingBox() {
        return bounds;
    }

    public void setPageIndex(int index) {
        pageIndex = index;
        // Example: with a 16-byte record size, index 3 gives byteOffset 48.
        byteOffset = index * getBytesPerPixel();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public long size() {
        return pageIndex;
    }

    public void setOffset(int byteOffset) {
        this.byteOffset = byteOffset;
        // Integer division rounds down, so with 16-byte records an offset of 40 gives pageIndex 2
        // while byteOffset stays 40.
        this.pageIndex = byteOffset / getBytesPerPixel();
    }

    public int getOffset() {
        return byteOffset;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public void setFile(Path file) {
        this.file = file;
    }

    public Path getFile() {
        return file;
    }

    /**
     * restore sets the offset only when this returns true, so a rejected position leaves the old
     * offset in place.
     */
    public boolean setPosition(long position) {
        if (position < 0) {
            this.position = -1;
            Log.Logger2.error(strings[7]);
            return false;
        } else {
            this.position = position;
            return true;
        }
    }

    public long getPositionValue() {
        return position;
    }

    public void setDecoder(IRvSpatialIndexingFormat decoder) {
        this.decoder = decoder;
    }

    public IRvSpatialIndexingFormat getDecoder() {
        return decoder;
    }

    public RvPointRecordMeta getMetadata() {
        return metadata;
    }

    public int getBytesPerPixel() {
        // Also the stride that countHits uses to step through the raw data.
        return decoder.recordByteSize();
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getTileCount() {
        // The cast throws ClassCastException when the entry's structure is not a point cloud
        // octree.
        return ((RvPointCloudOctree) getSource()).getEndDepthOfTopConcat();
    }

    public void setCols(int cols) {
        this.cols = cols;
    }

    public int getCols() {
        return cols;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public boolean hasPixels() {
        return !CollectionUtil.isEmpty(this.values);
    }

    @Deprecated
    public synchronized float[] getValues() {
        return this.values;
    }

    public Tile(@NotNull TileEntry entry) {
        // Copies state from the payload already attached to the entry, then points this tile at
        // that entry; a null entry copies nothing.
        this(entry != null ? tileOf(entry) : null);
        this.entry = entry;
    }

    protected Tile(RvBoundingBox bounds, @NotNull TileEntry entry) {
        // copyState runs after this line and replaces pixelSize with the source tile's value.
        pixelSize = bounds.lengthX() / getTileSize();

        Tile tile = tileOf(entry);

        copyState(tile);

        if (this.file == null) {
            PlatformInfo.reportMissingFile();
        }

        // Adopts the entry held by the source tile rather than the entry argument itself.
        this.entry = tile.getEntry();
    }

    public Tile(@Nullable Tile self) {
        copyState(self);

        if (self != null) {
            // The copy shares the source's entry object; copyTile later replaces it with a new
            // entry.
            entry = self.getEntry();
        }

        if (this.file == null) {
            PlatformInfo.reportMissingFile();
        }
    }

    /**
     * Copies the file location, decoder, cols, sort order, pixel size and selection. It does not
     * copy data, rows, offset, page index, checksum state or dirty, so a copy must read its own
     * bytes. Returns false and changes nothing for null.
     */
    public boolean copyState(@Nullable Tile input) {
        if (input == null) {
            return false;
        }

        file = input.getFile();
        position = input.position;
        decoder = input.decoder;
        cols = input.cols;
        sortOrder = input.sortOrder;
        pixelSize = input.pixelSize;
        selected = input.selected;

        return true;
    }

    public int getTileSize() {
        IOctree source = getSource();

        // Uses the octree's grid size, or 200 for any other structure.
        return (source instanceof RvPointCloudOctree) ? ((RvPointCloudOctree) source).getGridSize() : 200;
    }


    /**
     * Builds a node file name from its title. When the page number is at most rows, the name
     * starts with the title's first char, which FLAT returns alone. VERTICALLY example: pageNumber
     * 7, rows 3, cols 2 gives i 4, i1 2, i2 4, so the first 8 chars of the title plus the suffix.
     * HORIZONTALLY reads the digit after the first rows + 1 chars and rounds it down to a multiple
     * of cols, so digit 5 with cols 2 becomes 4.
     */
    @Deprecated
    public static String formatName(int pageNumber, String title, ConcatenationMethodType indexGrouping, int rows,
                                    int cols, boolean reverse) {
        int[] flags = FlowGuard.current();

        String result = "";

        if (pageNumber <= rows) {
            result += title.substring(0, 1);

            if (indexGrouping == ConcatenationMethodType.FLAT) {
                return result;
            }
            result += Tile.strings[3];

            if (flags != null) {
                return result;
            }
        }

        if (ConcatenationMethodType.FLAT == indexGrouping) {
            result = (reverse) ? Tile.strings[9] : title;
            if (flags != null) {
                return result;
            }
        }
        if (ConcatenationMethodType.VERTICALLY == indexGrouping) {
            int i = pageNumber - rows;
            int i1 = i / cols;
            int i2 = i1 * cols;

            return title.substring(0, rows + i2 + 1) + Tile.strings[6];
        } else if (ConcatenationMethodType.HORIZONTALLY == indexGrouping) {
            int i3 = Integer.parseInt(title.substring(rows + 1, rows + 2)) / cols * cols;

            return title.substring(0, rows + 1) + i3 + Tile.strings[6];
        }

        return result;
    }

    /**
     * Synchronized so two loads of the same tile do not interleave; shallow nodes, with depth up
     * to rows, are marked dirty so invalidate keeps their data.
     */
    public synchronized void load() {
        this.data = awaitData();

        if (this.getPageNumber() <= this.rows) {
            this.dirty = true;
        }
    }

    /**
     * Waits up to five seconds for a running load, then returns the loaded data or reads it.
     */
    public byte[] awaitData() {
        // Polls the loading flag every 10 ms. When the other read finishes, its data is returned;
        // after a timeout or an interrupt the tile reads itself, and readData returns any data
        // already present without touching the file.
        int[] flags = FlowGuard.current();

        if (!isLoading()) {
            return readData();
        }

        boolean useLoaded = false;
        boolean complete = false;
        int timeout = 5000;
        int elapsed = 0;
        int sleep = 10;

        boolean firstPass = flags == null;
        while (firstPass || !complete) {
            firstPass = false;

            try {
                Thread.sleep(sleep);

                elapsed += sleep;
            } catch (InterruptedException e) {
                Log.Logger2.error(Log.stackTrace(e));

                complete = true;
            }

            if (!isLoading()) {
                complete = true;
                useLoaded = true;

                if (flags != null) {
                    break;
                }
            }

            if (elapsed <= timeout) {
                continue;
            }

            Log.Logger2.error(Tile.strings[16]);
            complete = true;

            if (flags != null) {
                break;
            }
        }

        return useLoaded ? this.data : readData();
    }

    private byte[] readData() {
        // Data already present is returned as is, and after a failed checksum the call returns the
        // current data, possibly null, without rereading.
        if ((data != null) || status == ChecksumState.FAILED) {
            return this.data;
        }

        // Raised before the read and lowered in finally, so waiting threads never see it stuck
        // after an exception.
        this.loading.set(true);

        try {
            // The try-with-resources scope times the read into loadStats, tagged with the page
            // index.
            try (ScopeGuard monitor = Tile.loadStats.startAt(this.pageIndex)) {
                if (this.getFile() == null) {
                    Log.Logger2.error(Tile.strings[14]);
                    return null;
                } else {
                    // Reads the node bytes from the file using the byte offset and the file
                    // position.
                    this.data = ((RvPointCloudOctree) getSource())
                            .readNodeBytes(this.getFile(), this.getOffset(),
                                    position);
                }

                // Verification runs only when an expected checksum was set; a failure drops the
                // bytes through invalidate unless the tile is dirty.
                if (this.status != ChecksumState.NONE) {
                    if (this.verify() == ChecksumState.FAILED) {
                        invalidate();
                    }
                }
            }
        } finally {
            this.loading.set(false);
        }

        return this.data;
    }

    public Iterator<IRvSpatialIndexingRecord> iterateDefault() {
        return iterator(DEFAULT_CHANNELS);
    }

    @Deprecated
    public Path resolveFile(Path parent) {
        if (!(getSource() instanceof RvPointCloudOctree)) {
            return null;
        }

        RvPointCloudOctree mapFile = (RvPointCloudOctree) getSource();

        if (mapFile.getConcatenationMethodType() == ConcatenationMethodType.SIZE_LIMIT) {
            return parent.toAbsolutePath();
        }

        return parent.resolve(
                formatName(getPageNumber(), getTitle(), mapFile.getConcatenationMethodType(), this.rows,
                        this.cols, this.reversed) + mapFile.getGroupFormat()
                        .getRawFlatExt()
                        .getDotExt());
    }


    private BranchGroup buildScene() {
        Appearance appearance = new Appearance();
        appearance.setLineAttributes(lineAttributes);
        Shape3D attach = new Shape3D();
        // Page numbers outside the 12 colour entries fall back to entry 0.
        int i = (getPageNumber() < colorMap.size()) ? getPageNumber() : 0;
        ShapeFactory.attach(attach, (List) colorMap.get(i));
        attach.setAppearance(appearance);

        Transform3D transform3D = new Transform3D();
        // Example: a box 4 by 2 by 1 centred at (1, 1, 0) gives scale (4, 2, 1) and translation
        // (1, 1, 0).
        RvBoundingBox r2r = getBounds(true);
        transform3D.setTranslation(new Vector3d(r2r.center()));
        transform3D.setScale(new Vector3d(r2r.lengthX(), r2r.lengthY(), r2r.lengthZ()));

        TransformGroup objRoot = new TransformGroup();
        objRoot.setTransform(transform3D);
        objRoot.addChild(attach);
        BranchGroup scene = new BranchGroup();
        // ALLOW_DETACH lets the caller later remove this branch from a live scene graph.
        scene.setCapability(BranchGroup.ALLOW_DETACH);
        scene.addChild(objRoot);
        return scene;
    }

    public void rebind(IOctree newSource) {
        // Pixel size is recomputed from the non-geometry bounding box; the new source is only
        // passed down, never stored.
        this.pixelSize = getEntry().getBoundingBox(false).lengthX() / this.getTileSize();

        forEachEntry(tile -> tile.rebind(newSource));
    }

    public void setPageIndexAndLoad(int pageIndex) {
        // Loads when the node depth is at most the given level; pageIndex itself is not changed.
        if (getPageNumber() <= pageIndex) {
            this.load();
        }
    }

    public void propagateLevel(int pageIndex) {
        // Pre-order: this tile loads before any of its children.
        setPageIndexAndLoad(pageIndex);

        forEachEntry(tile -> tile.propagateLevel(pageIndex));
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setExpectedChecksum(int i) {
        // Resetting status lets the next verify recompute the CRC even after an earlier pass or
        // fail.
        this.status = Tile.initialState;
        this.expectedChecksum = i;
    }

    public int getExpectedChecksum() {
        return this.expectedChecksum;
    }

    public ChecksumState verify() {
        int[] flags = FlowGuard.current();
        int value;

        // Computes the CRC only once per armed check; with no data, or with a status other than
        // UNTESTED, the current status is returned unchanged.
        if ((this.data != null) && (this.status == ChecksumState.UNTESTED)) {
            value = crc32(this.data);
            if (value == this.getExpectedChecksum()) {
                this.status = ChecksumState.PASSED;
                if (flags != null) {
                    return this.status;
                }
            }

            this.status = ChecksumState.FAILED;
            Log.Logger2.error(Tile.strings[13] + getTitle() + Tile.strings[0] + value + "" + getExpectedChecksum
                    ());
        }

        return this.status;
    }

    public static int crc32(byte[] bytes) {
        Checksum s = new CRC32();
        s.update(bytes, 0, bytes.length);
        // CRC32 yields an unsigned 32-bit value in a long; the cast keeps the low 32 bits, so
        // values above 2^31 become negative ints matching getExpectedChecksum's type.
        return (int) s.getValue();
    }

    private static Point3i makeExtent(TileEntry entry, RvCanvas3D filter) {
        // Bits 32 to 47 and 0 to 15 of the id give the first two coordinates. For id
        // 0x0003_0000_0000_0005 the result is (3, 5, canvas id).
        return new Point3i((int) ((entry.getNodeIntegerGlobalId() >> 32) & ((1 << 16) - 1)),
                (int) (entry.getNodeIntegerGlobalId() & ((1 << 16) - 1)), filter.id());
    }

    public synchronized void scheduleRefresh() {
        // For each visited node the lambda calls this tile's evict(true), which clears the data
        // even if it is dirty.
        getEntry().walkDescendants(OctreeNode.WalkingMethod.DEPTH_FIRST, node -> evict(true), new IntRange(),
                false);
    }

    /**
     * Drops the data unless it is dirty.
     *
     * @return true if the data was dropped
     */
    public synchronized boolean invalidate() {
        return evict(false);
    }

    /**
     * @param overrideDirty drop the data even if it is dirty
     * @return true if the data was dropped
     */
    public boolean evict(boolean overrideDirty) {
        // Not synchronized itself, but clear is, so the data reset holds the tile lock.
        if (overrideDirty || !dirty) {
            clear();

            return true;
        }

        return false;
    }


    public synchronized void clear() {
        // Leaves dirty and checksum status unchanged; the next load reads the file again.
        this.data = null;
    }


    public static void setMinimumScale(float minimumScale) {
        Tile.minimumScale = minimumScale;
    }

    /**
     * Distance from the point to the tile's bounding sphere, never negative.
     */
    public double distanceTo(double x, double y, double z) {
        RvBoundingBox boundingBox = getBoundingBox();

        Point3d center = boundingBox.center();

        // Example: centre (0, 0, 0), radius 2, point (5, 0, 0) gives 3; a point within the radius
        // gives 0.
        return Math.max(
                GeometryUtil.distance(center.x, center.y,
                        center.z, x, y, z) -
                        (boundingBox.getBoundingRadius()), 0);
    }

    public void draw(List<RegionContainer> frustum, RvPointCloudOctree.OctreeLoadNodeLists onNextValue,
                     float minimumVisibleLength, int startLength, int endLength) {
        throw new NotImplementedException(Tile.strings[12]);
    }

    public void render(RvPointCloudOctree.OctreeLoadNodeLists vm, RegionContainer pick) {
        // Uses zero enlargement, and child tiles are visited only when this tile's box meets the
        // region.
        if (this.hitTest(pick, 0, false)) {
            this.forEachEntry((tile) -> tile.render(vm, pick));
        }
    }


    public boolean hitTestAny(List<RegionContainer> frustum, float minimumVisibleLength, boolean acceptCentroid) {
        int[] flags = FlowGuard.current();

        this.getViewport();

        Iterator<RegionContainer> iterator = frustum.iterator();
        boolean firstPass = flags == null;
        // Returns on the first region that hits; otherwise the result is false.
        while (firstPass || iterator.hasNext()) {
            firstPass = false;
            RegionContainer constraint = iterator.next();
            if (this.hitTest(constraint, minimumVisibleLength, acceptCentroid)) {
                return true;
            }
        }

        return false;
    }

    public boolean hitTest(RegionContainer constraint, float minimumVisibleLength,
                           boolean acceptCentroid) {
        RvProject p = this.getViewport();
        // The geometry box is enlarged by minimumVisibleLength before testing.
        RvBoundingBox sphere = this.getBounds(true)
                .getEnhanced(minimumVisibleLength);

        // With either value of acceptCentroid the result is the same intersectsPossibly call on
        // the enlarged box.
        if (acceptCentroid && constraint.intersectsPossibly(sphere, p)) {
            return true;
        }

        return constraint.intersectsPossibly(sphere, p);
    }

    public int countHits(RegionContainer clickTest) {
        int[] flags = FlowGuard.current();

        RvDEItem region = clickTest.getItem();

        int count = 0;

        // Returns 0 when the region has no item or the data cannot be obtained.
        if (region == null) {
            return count;
        }

        // May block in awaitData and read the file if the tile is not loaded.
        byte[] data = this.awaitData();

        if (data == null) {
            return count;
        }

        int bytesPerPixel = this.getBytesPerPixel();

        RvProject p = getViewport();

        Point3f coord;
        boolean firstPass = flags == null;
        // Reads one coordinate at the start of each record; 48 bytes with 16-byte records tests
        // offsets 0, 16 and 32.
        for (int i = 0; firstPass || i < data.length; i += bytesPerPixel) {
            firstPass = false;
            coord = OctreeIO.readCoordinate(data, i);

            if (region.contains(new Point3d(coord.x, coord.y, coord.z), p)) {
                count++;
            }
        }

        return count;
    }

    public int countInside(RegionContainer clickTest) {
        // Total for this subtree: this tile's hits plus each child's recursive count.
        final Counter i = new Counter(this.countHits(clickTest));

        forEachEntry(tile -> i.add(tile.countInside(clickTest)));

        return i.get();
    }

    public static Color colorFor(int colorIndex) {
        // Negative indices map to white; 13 maps to PALETTE[1], red.
        if (colorIndex < 0) {
            return PALETTE[0];
        }

        return PALETTE[colorIndex % PALETTE.length];
    }

    @Override
    public Stream<IRvSpatialIndexingRecord> stream(int channels, boolean asArray) {
        // Sequential stream over the same iterator; asArray is not used.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(channels),
                Spliterator.IMMUTABLE), false);
    }

    @Override
    public Iterator<IRvSpatialIndexingRecord> iterator(int channels) {
        // Loads on demand; when the data is still null, iteration runs over an empty buffer and
        // yields no records.
        if (!this.isLoaded() && this.canLoad()) {

            this.load();
        }

        byte[] dataActual = (this.data == null) ? EMPTY_DATA : this.data;

        return this.getDecoder().createIterator(channels, ByteBuffer.wrap(dataActual));
    }

    @Override
    public boolean isLoaded() {
        return this.data != null;
    }

    public Point3d getCenter(boolean getGeometry) {
        return getEntry().getBoundingBox(getGeometry).center();
    }

    @Override
    public boolean canLoad() {
        // Requires both a set path and an existing file on disk.
        return (this.getFile() != null) && this.getFile().toFile().exists();
    }

    @Override
    public CompletableFuture<Boolean> loadData() {
        if (!this.isLoaded() && this.canLoad()) {
            // Runs load on the common pool, then completes with whether the data actually arrived;
            // otherwise the future is completed right away.
            return CompletableFuture.runAsync(this::load)
                    .thenApplyAsync((v) -> this.isLoaded());
        }

        return CompletableFuture.completedFuture(this.isLoaded());
    }

    public int compareEntry(TileEntry t2) {
        int i = -1;

        if (this.sortOrder == SortOrder.SPATIALLY) {
            // Compares the other id against this one, so larger ids sort first: own key 5 and t2
            // key 3 gives -1. Equal ids fall back to rank, which requires t2's payload to be a
            // Tile.
            i = Long.compare(t2.getNodeIntegerGlobalId(), getKey());
            if (i == 0) {
                i = Double.compare(this.rank, ((Tile) t2.getPayload()).rank);
            }
        }

        return i;
    }

    public boolean hasLink(RvCanvas3D filter) {
        return this.links.stream()
                .anyMatch((link) -> link.canvas == filter);
    }

    /**
     * Finds the first link with the given range and filter.
     */
    @Nullable
    public NodeRepresentation findLink(RvOctreeContext pageRange, RvCanvas3D filter) {
        // Both canvas and context are compared by reference, so an equal but distinct context
        // object does not match.
        return this.links.stream()
                .filter((link) -> {

                    if (link.canvas != filter) {
                        return false;
                    } else if (link.octreeContext != pageRange) {
                        return false;
                    }

                    return true;
                })
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public RvPointCloudBranchGroup getLinkedItem(RvOctreeContext bounds,
                                         RvCanvas3D filter) {
        NodeRepresentation link = this.findLink(bounds, filter);

        return (link != null) ? link.pointsRep : null;
    }

    private float computeScale() {
        // The result never exceeds EPSILON.
        return Math.min((float) getSource()
                .getNodeGranularity(0), EPSILON);
    }

    public synchronized boolean writeSlice(RvOctreeContext pageRange,
                                           RvCanvas3D filter, RvPointCloudOctree.OctreePointInfo limit, short d, IRvRegion.IntersectState t,
                                           boolean realTime, int encoderQuality) {
        throw new NotImplementedException(Tile.strings[4]);
    }

    @Override
    public String name() {
        String title = getTitle();

        return Tile.strings[11] + title;
    }


    long computeTotalSize() {
        // The total starts from pageIndex, not sizeBytes. Example: pageIndex 10 and children
        // totalling 4 and 6 give 20.
        final LongValue i = new LongValue(this.pageIndex);

        forEachEntry((tile) -> {
            // Each child is recomputed first so its sizeBytes is current before it is added.
            tile.computeTotalSize();
            i.setValue(i.getValue() + tile.getSizeBytes());
        });

        sizeBytes = i.getValue();

        return sizeBytes;
    }


    public void collectIntersecting(Point3d start,
                                    Vector3d d, boolean throwIfAbsent,
                                    boolean ensureExists, Set<TileEntry> out) {
        RvBoundingBox boundingBox = getBounds(true);

        // Invalid bounds end the search for the whole subtree.
        if (!RvBoundingBox.isValid(boundingBox)) {
            return;
        }

        // A zero direction component yields an infinite inverse under Java double division, which
        // the box test receives as is.
        Vector3d inverseVector = new Vector3d(1.0 / d.x, 1.0 / d.y, 1.0 / d.z);
        boolean valid = boundingBox
                .intersects(start, d, inverseVector);

        if (valid) {
            // throwIfAbsent keeps only loaded tiles and ensureExists keeps only leaves; a rejected
            // tile still lets its children be searched.
            if (throwIfAbsent && !this.isLoaded()) {
                valid = false;
            }

            if (ensureExists && !this.isDetached()) {
                valid = false;
            }

            if (valid) {
                out.add(this.getEntry());
            }

            this.forEachEntry((tile -> {
                tile.collectIntersecting(start, d, throwIfAbsent, ensureExists, out);
            }));
        }
    }


    public void restore(Path file, long position,
                        long offset, TileEntry fromEntry, byte level, IRvSpatialIndexingFormat decoder,
                        boolean reversed) {
        if (fromEntry != null) {
            // Attaches the entry under the given parent at the given level before the level and
            // node id are set on it.
            fromEntry.addChild(getEntry(), level);
        }

        getEntry().setLevel(level);
        this.setFile(file);
        // Runs after the level is set, since it is recomputed from the entry's current state.
        getEntry().computeNodeID();
        this.setDecoder(decoder);
        this.setReversed(reversed);
        if (this.setPosition(position)) {
            // The cast keeps only the low 32 bits, so offsets beyond Integer.MAX_VALUE do not fit.
            this.setOffset((int) offset);
        }
    }

    public long countLinks(RvOctreeContext range,
                           RvCanvas3D filter) {
        NodeRepresentation link = this.findLink(range, filter);

        // Returns 0 when no matching link exists.
        return Optional.ofNullable(link)
                .map(link2 -> link2.pointsRep)
                .map(item -> item.nbPointsInShape())
                .orElse(0);
    }


    /**
     * Groups the intersected entries by level.
     */
    private List<Set<TileEntry>> groupByLevel(Point3d start,
                                              Vector3d d, double maxLevel, boolean throwIfAbsent) {
        int[] flags = FlowGuard.current();

        Map<Integer, Set<TileEntry>> map = new HashMap<>();

        // The two flags are opposite, so hits are either loaded tiles or leaves, never both
        // filters at once.
        boolean ensureExists = !throwIfAbsent;

        Set<TileEntry> hits = new HashSet<>();

        this.collectIntersecting(start, d, throwIfAbsent, ensureExists, hits);
        Iterator<TileEntry> hitIterator = hits.iterator();
        boolean firstPass = flags == null;
        while (firstPass || hitIterator.hasNext()) {
            firstPass = false;
            TileEntry child = hitIterator.next();
            if ((child.getNodeGranularity() > maxLevel) && (flags != null)) {
                continue;
            }

            // Groups hits by depth; each set holds the entries of one depth.
            int key = child.getDepth();
            Set<TileEntry> result;
            if ((result = map.get(key)) == null) {
                result = new HashSet<>();
                map.put(key, result);
            }
            result.add(child);
        }

        // Order the groups by descending level
        final List<Set<TileEntry>> levels = new ArrayList<>();
        final List<Integer> levelIDs = new ArrayList<>();

        Iterator<Map.Entry<Integer, Set<TileEntry>>> entryIterator = map.entrySet().iterator();
        firstPass = flags == null;
        while (firstPass || entryIterator.hasNext()) {
            firstPass = false;
            Map.Entry<Integer, Set<TileEntry>> entry = entryIterator.next();
            int levelID = entry.getKey();
            Set<TileEntry> level = entry.getValue();

            if (levels.isEmpty()) {

                levels.add(level);
                levelIDs.add(levelID);

                if (flags != null) {
                    continue;
                }
            }

            // Looks for a slot before a smaller id. Example: ids arriving as 1, 3, 2 end up as 3,
            // 2, 1.
            int targetPosition = -1;

            boolean firstIndex = flags == null;
            for (int i = 0; firstIndex || i < levelIDs.size(); i++) {
                firstIndex = false;
                if (levelID > levelIDs.get(i)) {
                    targetPosition = i;
                    if (flags != null) {
                        break;
                    }
                }
            }

            // Add in the appropriate position (end by default)
            if (targetPosition != -1) {
                levelIDs.add(targetPosition, levelID);
                levels.add(targetPosition, level);
                if (flags != null) {
                    continue;
                }
            }
            levelIDs.add(levelID);
            levels.add(level);
        }

        return levels;
    }

    public IRvSpatialIndexingRecord scan(PickPointCloudParameters picker,
                      RvLocator fallback, List<RegionContainer> pickers,
                      IRvRegion.IntersectMode operation, List<RegionContainer> frustum, Predicate<IRvSpatialIndexingRecord> predicate) {
        throw new NotImplementedException(Tile.strings[10]);
    }

    public List<IRvSpatialIndexingRecord> queryAll(Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, boolean rearrange) {
        // No popupRange is passed, so data loaded only for this query is released again
        // afterwards.
        return queryMapped(1, false, 0, mapper, false, false, null, null, null, null, null, null, rearrange);
    }

    public List<IRvSpatialIndexingRecord> queryFiltered(int partitionSize, boolean normalize,
                                     int parititonLimit, boolean fit, boolean touch, RvCanvas3D filter,
                                     List<RegionContainer> pickers, IRvRegion.IntersectMode operation,
                                     List<RegionContainer> frustum, Predicate<IRvSpatialIndexingRecord> predicate, boolean clip) {
        List<IRvSpatialIndexingRecord> result =

                queryMapped(partitionSize, normalize, parititonLimit, IRvSpatialIndexingRecord.Default::new, fit, touch, filter, null,
                        pickers, operation, frustum, predicate, clip);

        return result;
    }

    /**
     * Streams the filtered items; if the data was not loaded beforehand it is either
     * recorded in {@code popupRange} or dropped again.
     */
    public List<IRvSpatialIndexingRecord> queryMapped(int channels,
                                   boolean normalize, int length, Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
                                   boolean fit, boolean touch, RvCanvas3D filter,
                                   @Nullable Map<TileEntry, TileEntry> popupRange, List<RegionContainer> pickers,
                                   IRvRegion.IntersectMode operation, List<RegionContainer> frustum,
                                   Predicate<IRvSpatialIndexingRecord> predicate, boolean rearrange) {
        int[] flags = FlowGuard.current();

        // fit and touch demand data that is already loaded; touch also requires a link for the
        // canvas. Either failure returns null rather than an empty list.
        if (((fit || touch) && !this.isLoaded()) || (touch &&
                !this.hasLink(filter))) {
            return null;
        }

        // Captured before streaming, because the stream's iterator loads the data and would
        // otherwise hide that it was absent.
        boolean remove = !this.isLoaded();

        IRvSpatialIndexingProvider source = this;

        Predicate<IRvSpatialIndexingRecord> predicate1 =
                RvClippingManager.getPointPredicate(pickers, frustum, operation, predicate, this
                        .getBounds(true), this
                        .getViewport());
        // A predicate that is known to be always false ends the query with null before any data is
        // read.
        if (predicate1 == RvClippingManager.predicateAlwaysFalse) {
            return null;
        }

        if (predicate1 != null) {

            source = source.filtered(predicate1);
        }

        if (normalize) {
            // Applied after the clipping filter, so records must pass both.
            source = source.filtered((il) -> il.isAnyFieldTrue(length));
        }

        Stream<IRvSpatialIndexingRecord> stream = source.stream(channels, rearrange)

                .map(mapper);

        List<IRvSpatialIndexingRecord> results =
                stream.collect(Collectors.toList());

        if (remove) {
            if (popupRange == null) {
                this.invalidate();
                if (flags != null) {
                    return results;
                }
            }
            // Records the entry as both key and value so invalidateAll can release it later.
            popupRange.put(getEntry(), this.getEntry());
        }
        return results;
    }


    public List<IRvSpatialIndexingRecord> reduceItems(RvOctreeContext border,
                                   int partitionSize, Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, boolean fit,
                                   boolean isPartition, RvCanvas3D filter, Map<TileEntry, TileEntry> cache) {
        throw new NotImplementedException(Tile.strings[1]);
    }

    public IRvSpatialIndexingRecord sampleItem(Point3d start,
                            Vector3d d, RvLocator target, double level, double radius,
                            double maxRadius, int located, boolean acceptCentroid, int filter,
                            double approximation, boolean item, Map<TileEntry, TileEntry> cache,
                            List<RegionContainer> pickers, IRvRegion.IntersectMode operation, List<RegionContainer> frustum,
                            Predicate<IRvSpatialIndexingRecord> predicate) {
        throw new NotImplementedException(Tile.strings[8]);
    }


    public IRvSpatialIndexingRecord cropTo(PickPointCloudParameters picker, Mat4d localTransform,
                        Mat4d transform, List<RegionContainer> pickerSys, IRvRegion.IntersectMode operation,
                        List<RegionContainer> frustum, Predicate<IRvSpatialIndexingRecord> predicate) {
        RvProject before = getViewport();

        RvPickRayParam ctx = picker.pickRayParam;

        // The pick ray is converted into data coordinates and then transformed; the caller's
        // original ray is put back right after scan.
        RvPickRayParam cropped = picker.pickRayParam.commonToData(before);

        cropped.applyMatrix(transform);

        picker.pickRayParam = cropped;

        IRvSpatialIndexingRecord slice = scan(picker, null, pickerSys, operation, frustum, predicate);

        picker.pickRayParam = ctx;

        if (slice == null) {
            return null;
        }

        if (transform == null) {
            return slice;
        }

        IRvMutableSpatialIndexingRecord moved = new IRvMutableSpatialIndexingRecord.Enrich(slice);

        // Transforms the point as a position, w = 1, and stores the result back as floats.
        moved.setCoord((float) MatUtil.transformX(moved.getXD(),
                moved.getYD(), moved.getZD(), 1.0,
                transform), (float) MatUtil.transformY(moved.getXD(),
                moved.getYD(), moved.getZD(), 1.0,
                transform), (float) MatUtil.transformZ(
                moved.getXD(), moved.getYD(), moved.getZD(), 1.0, transform));

        return moved;
    }

    public SubSourceDescriptor<Path> getSourceKey() {
        // Describes this node's bytes as the file plus the range from position to position plus
        // offset.
        return new SubSourceDescriptor<>(Source.GENERIC, this.getFile(), getRange(),
                IRvFileExt.NONE);
    }

    private LongRange getRange() {
        return new LongRange(this.getPositionValue(),
                this.getPositionValue() + this.getOffset());
    }

    @Override
    public boolean stillNeedsData(Resource<? extends RvOctreeNodeCLBuffers> event) {
        return this.observers.stillNeedsData(event);
    }

    public TimedOwner<RvOctreeNodeCLBuffers> getObservers() {
        int[] flags = FlowGuard.current();

        if (this.observers == null) {
            // Created with maxWaitMillis; every later call refreshes it with the same wait
            // instead.
            this.observers = new TimedOwner<>(maxWaitMillis);

            if (flags != null) {
                return this.observers;
            }
        }

        this.observers.refresh(maxWaitMillis);

        return this.observers;
    }

    public static Tile createEmpty() {
        return new Tile((TileEntry) null);
    }

    public static Tile tileOf(@NotNull TileEntry tileInput) {
        // Throws ClassCastException when the entry carries a payload of another type.
        return (Tile) tileInput.getPayload();
    }

    public static void invalidateAll(Map<TileEntry, TileEntry> invalidationsMade) {
        int[] flags = FlowGuard.current();

        Iterator<Map.Entry<TileEntry, TileEntry>> iterator = invalidationsMade.entrySet().iterator();
        boolean firstPass = flags == null;
        while (firstPass || iterator.hasNext()) {
            firstPass = false;
            // Uses the map values; null values are skipped, and dirty tiles keep their data.
            TileEntry entry = iterator.next().getValue();
            if (entry != null) {
                Tile tile = Tile
                        .tileOf(entry);
                tile.invalidate();
            }
        }
    }

    public static TileEntry copyTile(@NotNull TileEntry active) {
        // The new entry receives a new Tile with the source payload's file location and settings
        // but no data, and the copy is pointed at the new entry instead of the shared source one.
        TileEntry created = new TileEntry(active);
        Tile tile = Tile.tileOf(active);
        Tile tile1 = new Tile(tile);
        created.setPayload(tile1);
        tile1.setEntry(created);

        return created;
    }
}
