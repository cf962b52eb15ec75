/*
 * Octree node for one tile of a point cloud whose records sit in a byte range of a file. configure
 * sets the file, offset, record loader and byte count. The bytes are read lazily, optionally
 * CRC32-checked, and released again when no view needs them. Decoded points flow from the raw
 * bytes through the loader's iterator into a PointCloud, which addToView and updateView wrap in a
 * PointCloudGroup and attach once per render view and layer, tracked in the pending list. Ray
 * picking orders the intersected nodes deepest first and nearest first, keeps one best hit across
 * parallel searches, and releases every node it loaded.
 */
package unnamed;


import tuples.Points.Point3f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3i;
import tuples.Vectors.Vector3d;

import rv3D.NotNull;
import rv3D.Nullable;

import resource.Resource;
import resource.RvOctreeNodeCLBuffers;
import resource.TimedOwner;
import resource.IOwner;
import resource.StreamResource.Source;
import resource.SubSourceDescriptor;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import lombok.SneakyThrows;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

/**
 * Each node holds its raw record bytes, the point source that styles its rendered groups, and one
 * view entry per render view and layer pair. Several data and view methods synchronize on the node
 * itself, while the entry list has its own lock.
 */
public class TileNode extends CloudOctreeNode implements Comparable<TileNode>, RecordSource, IOwner<RvOctreeNodeCLBuffers> {

    // Bounds diagonal above which a warning is logged
    private static final double MAX_DIAGONAL = 5000.0;

    // Upper bound for the point scale used when rendering
    static final float MIN_SIZE = 0.05F;

    private static final boolean checkBounds = false;

    private static final int PHASE_FIRST = 0;
    private static final int PHASE_SECOND = 1;
    private static final int PHASE_THIRD = 2;

    /**
     * Child slots are three-bit numbers built from these masks, one bit per axis.
     */
    public static final int MASK_X = 1;
    public static final int MASK_Y = 2;
    public static final int MASK_Z = 4;
    public static final int NO_MASK = 0;
    public static final int ROOT_SLOT = 0;
    public static final int FIRST_SLOT = 0;
    public static final int CHILD_0 = 0;
    /**
     * CHILD_k moves the low bit of k into the Z bit and shifts the other two bits down into X and
     * Y: k = 3 (binary 011) gives 1 | 4 = 5, and k = 6 gives 3.
     */
    public static final int CHILD_1 = 4;
    public static final int CHILD_2 = 1;
    public static final int CHILD_3 = 5;
    public static final int CHILD_4 = 2;
    public static final int CHILD_5 = 6;
    public static final int CHILD_6 = 3;
    public static final int CHILD_7 = 7;

    /**
     * Created by getExpiryPolicy; stillNeedsData delegates to it, so that getter must have run
     * first.
     */
    @Nullable
    protected TimedOwner<RvOctreeNodeCLBuffers> expiryPolicy;

    @Override
    public double getWeight() {
        return weight;
    }

    // Returns the bounds accumulated from the loaded points when requested and valid
    @Override
    public SceneBox getBounds(boolean awtProjection) {
        if (awtProjection && SceneBox.isValid(this.bounds)) {
            if (this.bounds.getDiagonal() > MAX_DIAGONAL) {
                Log.Logger2.warn(strings[23] + this.getKey() + strings[7] + CollectionUtil.formatValue(this.getPosition(), 3) + strings[8] + this.bounds.getDiagonal());
            }
            return this.bounds;
        } else {
            // When no projection is requested or no points have been accumulated yet, the
            // geometric cell bounds from the superclass are used.
            return super.computeBounds();
        }
    }

    /**
     * Lifetime limit passed to each expiry policy, both when it is created and when it is renewed.
     */
    protected static int defaultLimit = 5000;

    /**
     * Tile width along X divided by the point limit, so a width of 100 with a limit of 200 gives
     * 0.5. It scales the accumulated bounds and lets groupByDepth drop coarse nodes.
     */
    private double weight;
    boolean visited = false;
    /**
     * Despite its name, this holds the record count: setCount divides the byte count by the chunk
     * size, and getRecordCount returns this value.
     */
    protected int level = 0;
    /**
     * Byte length of this node's records in the file, read starting at offset.
     */
    private int count = 0;
    /**
     * Sum of level over this node and all its descendants, set by sumCachedSize.
     */
    protected long cachedSize = 0L;
    private Path path;
    /**
     * -1 marks no valid offset; setOffset stores -1 for any negative input.
     */
    private long offset = -1;
    protected ChunkSizer loader;
    private RecordList tree;
    /**
     * Nodes with depth <= minLevel are marked dirty on refresh and so keep their data.
     */
    private int minLevel = -1;
    private int maxLevel = -1;
    private Ordering mode = Ordering.SPATIALLY;
    /**
     * Not null after assignment, because setPointSource replaces a null source with an empty one.
     */
    @NotNull
    private PointSource pointSource = new PointSource(this);
    /**
     * Accumulated from decoded points on the first buildPointCloud pass, then multiplied by
     * weight; null until then.
     */
    private SceneBox bounds;
    /**
     * A dirty node ignores any release that is not forced, so its bytes stay loaded.
     */
    private boolean dirty = false;
    /**
     * Tie-breaker in compareTo when two keys are equal.
     */
    double distance = -1d;
    /**
     * Raw record bytes, null when not loaded; isLoaded and hasData both test this field.
     */
    private byte[] data;

    public final static ChecksumStatus UNTESTED_STATUS = ChecksumStatus.UNTESTED;
    private int expectedChecksum;
    /**
     * NONE means no check is done. setExpectedChecksum moves it to UNTESTED, and validate moves it
     * to PASSED or FAILED. loadFromSource does not read a node again while it is FAILED.
     */
    ChecksumStatus status = ChecksumStatus.NONE;

    /**
     * Assigned in the last static block, after the string table their names come from.
     */
    private static Stopwatch loadTimer;
    private static Stopwatch decodeTimer;

    /**
     * Keeps count and level consistent: with a 16-byte chunk, level 6 sets count to 96. The loader
     * must already be set.
     */
    public void setLevel(int level     ) { this.level = level; count = level * getChunkSize(); }
    public int getLevel()                { return level;     }

    /**
     * Integer division drops a partial record: count 100 with 16-byte chunks gives level 6, while
     * count stays 100.
     */
    public void setCount(int count     ) { this.count = count; level = count / getChunkSize(); }
    public int getCount()                { return count;     }

    /** Returns the cached subtree total. Call {@link #sumCachedSize()} to refresh. */
    public long getCachedSize()          { return cachedSize; }

    public void setPath(Path path)       { this.path = path; }
    public Path getFile()                { return path; }

    /**
     * A negative offset is rejected and logged, leaving -1; configure uses the false result to
     * skip setting the count.
     */
    public boolean setOffset(long offset) {
        if (offset < 0) {
            this.offset = -1;
            Log.Logger2.error(strings[11] + getName() + strings[16]);
            return false;
        }
        else this.offset = offset;

        return true;
    }

    public long getOffset()              { return offset; }

    public void setLoader(ChunkSizer sizer) {
        // Stores the result returned by bind, not the argument itself.
        loader = sizer.bind(this);
    }

    public ChunkSizer getLoader() {
        return loader;
    }

    public RecordList getTree() {
        return tree;
    }

    public int getChunkSize() {
        // Record size in bytes, used as the stride when walking data.
        return loader.getRecordSize();
    }

    public void setMinLevel(int min) {
        this.minLevel = min;
    }

    public int getBaseSize() {
        // Throws ClassCastException when the source is not a MapFile.
        return ((MapFile) getSource()).getBaseSize();
    }

    public void setMaxLevel(int max) {
        this.maxLevel = max;
    }

    public int getMaxLevel() { return this.maxLevel; }

    public void setMode(Ordering mode) {
        this.mode = mode;
    }

    public Ordering getMode() {
        return mode;
    }

    public boolean hasPoints() {
        return pointSource.hasData();
    }

    @Deprecated
    public synchronized float[] getPoints() {
        return pointSource.getPoints();
    }

    // Falls back to 200 when the source is not a MapFile
    public int getPointLimit() {
        return (this.getSource() instanceof MapFile) ? ((MapFile) this.getSource()).getPointLimit() : 200;
    }

    public void setPoints(float[] data, PointStyle style) {
        PointSource source = new PointSource(this, data, style);
        setPointSource(source);
    }

    /**
     * Swapping one empty source for another returns early without touching views. Any other change
     * restyles and refills every pending entry.
     */
    public synchronized void setPointSource(PointSource source) {
        int before = pointSource.size();
        if (source == null) {
            source = new PointSource(this, null, null);
        }
        pointSource = source;
        if (pointSource.size() == 0 && before == 0) { return; }
        notifyPointSource(source);
    }

    private void notifyPointSource(PointSource source) {
        for (ViewEntry entry : pending) {
            updateEntry(entry, source);
        }
    }

    /**
     * The group style follows the passed source, but the cloud is refilled from the node's current
     * source, or from an empty one when the node holds no points.
     */
    private void updateEntry(ViewEntry entry, PointSource source) {
        if (entry.group != null) {
            entry.group.applyStyle(!source.isEmpty(), source.getStyle());
        }
        if (entry.cloud != null) {
            PointSource source1 = hasPoints() ? pointSource : new PointSource(this);
            entry.cloud.fillFrom(source1);
        }
    }

    // When set, invalidate() keeps the loaded data
    public void setDirty(boolean b) {
        dirty = b;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    private boolean hasData() {
        return data != null ;
    }

    /**
     * True while loadFromSource is reading; loadData on other threads polls it.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    public boolean isLoading() {
        return loading.get();
    }

    protected TileNode(SceneBox bounds) {
        super(bounds);
        // A non-MapFile source gives a point limit of 200, so a tile 400 wide gets weight 2.
        weight = computeBounds().getSizeX() / getPointLimit();
    }

    /**
     * Only weight and mode are copied here; everything else comes from the superclass constructor
     * or from field defaults.
     */
    public TileNode(TileNode parent) {
        super(parent);
        weight = parent.weight;
        mode = parent.mode;
    }

    public TileNode copy() {
        return new TileNode(this);
    }

    @Override
    public TileNode getChild(int slot) {
        return (TileNode)super.getChild(slot);
    }

    /**
     * When level <= min, returns the first prefix character: alone for FLAT, and followed by a
     * fixed table suffix otherwise.
     */
    @Deprecated
    public static String buildLabel(int level, String prefix, IndexFormat format, int min, int max, boolean pending) {
        String label = "";
        if (level <= min) {
            label += prefix.substring(0,1);
            if (format == IndexFormat.FLAT) { return label; }
            label += strings[2];
            return label;
        }

        if (IndexFormat.FLAT == format) {
            label = pending ? strings[17] : prefix;
        }

        if (IndexFormat.VERTICALLY == format) {
            // Rounds the depth below min down to a multiple of max: level 7, min 2, max 3 gives
            // ((5 / 3) * 3) + 2 = 5, which keeps the first 6 prefix characters.
            int index = (((level - min) / max) * max) + min;
            label = prefix.substring(0, index + 1) + strings[20];
        }
        if (IndexFormat.HORIZONTALLY == format) {
            // Reads the single digit at position min + 1 and rounds it down to a multiple of max:
            // digit 7 with max 3 gives 6, which is appended after the first min + 1 characters.
            String value = prefix.substring(min+1, min+2);
            int index = Integer.parseInt(value);
            int delta = (index/max) * max;
            label = prefix.substring(0, min + 1);
            label += delta + strings[20];
        }
        return label;
    }

    public static DoubleSummaryStatistics loadStats() {return loadTimer.summarize(); }
    public static DoubleSummaryStatistics decodeStats() {
        return decodeTimer.summarize();
    }

    /**
     * Loads the bytes if needed; shallow nodes are then marked dirty so that invalidate keeps
     * their data.
     */
    public synchronized void refresh() {
        data = loadData();
        if (getDepth() <= minLevel) {
            dirty = true;
        }
    }

    private final static boolean traceEnabled = true;
    private final static boolean strictMode = true;

    public final static boolean debugFlag = false;

    // Waits up to 5 s for a load in progress on another thread
    @SneakyThrows
    public byte[] loadData() {
        // Another thread is already reading, so this polls every 10 ms instead of starting a
        // second read.
        if (this.isLoading()) {
            int elapsed = 0;
            boolean loaded = false;
            boolean timedOut = false;
            int lockPeriod = 10;
            while (!loaded && !timedOut) {
                try {
                    Thread.sleep(lockPeriod);
                    elapsed += lockPeriod;
                }
                catch (InterruptedException e) {
                    Log.Logger2.error(Log.describe(e));
                    // An interrupt ends the wait at once, and the method then tries to load by
                    // itself.
                    timedOut = true;

                }
                loaded = !this.isLoading();
                // Once the accumulated sleep exceeds 5000 ms, the wait is logged and abandoned.
                if (!loaded && elapsed > 5000) {
                    Log.Logger2.error(strings[0]);
                    timedOut = true;
                }
            }
            // The other thread finished, so its result is returned. After a timeout or interrupt,
            // loadFromSource runs, and it reads only if data is still null.
            if (loaded) { return data; }
        }
        return loadFromSource();
    }

    @SneakyThrows
    private byte[] loadFromSource() {
        // Skipped when bytes are already present or the checksum failed earlier, so a corrupt tile
        // is not read again on every call.
        if (data == null && status != ChecksumStatus.FAILED) {
            loading.set(true);
            // The try block times only the read and the tracker record, keyed by the record count.
            try (var it = loadTimer.startAt(level)) {
                var monitor = (PlatformInfo.enabled) ? new ElapsedTimer() : null;
                // Reads count bytes starting at offset; the cast fails for a source that is not a
                // MapFile.
                data = ((MapFile) this.getSource()).read(this.getFile(), this.getCount(), this.offset);
                // When platform timing is on, reads slower than 100 ms are logged at debug level.
                if (PlatformInfo.enabled && monitor != null) {
                    int limit = 100;
                    if (monitor.elapsed() > limit) Log.Logger2.debug(strings[22] + getName() + strings[4] + monitor.elapsed() + strings[6] + limit + "");
                }
                var persistence = EventTracker.current();
                // A current tracker, when present, is told about each read; release also defers to
                // it.
                if (persistence != null) {
                    persistence.record(this);
                }
            }

            // Only nodes with an expected checksum are validated. A mismatch sets FAILED and
            // releases the bytes unless the node is dirty.
            if (status != ChecksumStatus.NONE) {
                if (this.validate() == ChecksumStatus.FAILED) {
                    this.invalidate();
                }
            }

            loading.set(false);
        }
        return data;
    }

    /**
     * Decodes data into a PointCloud after optional filtering and transformation, and returns null
     * when no point survives.
     */
    @SneakyThrows
    private synchronized PointCloud buildPointCloud(Predicate<CloudPoint> extra, Function<CloudPoint, CloudPoint> fx, int resolution) {
        if (!hasData()) {
            refresh();
        }

        try (var ignored = decodeTimer.startAt(level)) {
            Stream<CloudPoint> stream;
            boolean flat = getLoader().isFlat();
            boolean hierarchical = getLoader().isHierarchical();
            // Mode 1 is the same item mode that iterateNodes and mapAll use.
            stream = stream(1, false);
            // Bounds are accumulated from the stream on the first pass only, then scaled
            boolean updateBounds = false;
            if (bounds == null) {
                bounds = new SceneBox();
                // peek runs only as the PointCloud constructor consumes the stream, so the bounds
                // are complete only after that call.
                stream = stream.peek(bounds::addPoint);
                updateBounds = true;
            }

            Function<CloudPoint, Integer> colorFn = getSource() instanceof MapFile
                ? ((MapFile) getSource()).getColorFunction()
                : null;
            // The record count passed here is level, the number of records held in data.
            var pointCloud = buildPointCloud(stream, (int) this.getRecordCount(), new float[0], flat, hierarchical, extra, fx, resolution, colorFn);
            // Scaling happens only on the pass that built the bounds, so the bounds are scaled
            // once.
            if (updateBounds && SceneBox.isValid(bounds)) { bounds.scale(weight); }
            if (pointCloud == null || pointCloud.pointCount == 0) {
                return null;
            }
            // Re-applies the current point source so every pending entry is restyled and refilled
            // after a decode.
            setPointSource(this.pointSource);
            pointCloud.setName(simpleName);
            return pointCloud;
        }
    }

    private static PointCloud buildPointCloud(Stream<CloudPoint> stream, int level, float[] offset, boolean options, boolean horizontal, Predicate<CloudPoint> extra, Function<CloudPoint, CloudPoint> fx, int resolution, Function<CloudPoint, Integer> codeFn) {
        // Filtering runs before the transform, so the predicate sees untransformed points.
        if (extra != null) {
            stream = stream.filter(extra);
        }
        if (fx != null) {
            stream = stream.map(fx);
        }
        var cloud = new PointCloud(stream, level, offset, options, horizontal, resolution, codeFn);
        // A cloud without geometry is reported as null, which callers treat as nothing to show.
        return cloud.hasGeometry() ? cloud : null;
    }

    public Iterator<CloudPoint> iterateNodes() { return iterateItems(1); }

    @Deprecated
    public Path resolvePath(Path path) {
        // Only MapFile sources have an index format; any other source gives null.
        if (!(this.getSource() instanceof MapFile)) {
            return null;
        }
        MapFile input = (MapFile) this.getSource();

        if (input.getIndexFormat() == IndexFormat.SIZE_LIMIT) {
            path = path.toAbsolutePath();
        }
        else {
            // The file name is the label for this depth plus the file-type suffix, with the
            // flagged state passed as the pending argument.
            String pathBase = buildLabel(getDepth(), getName(), input.getIndexFormat(), minLevel, maxLevel, flagged);
            path = path.resolve(pathBase + input.getFileType().getFormat().getSuffix());
        }
        return path;
    }

    private static final LineAttributes LINE_ATTRIBUTES = new LineAttributes();
    static
    {
        LINE_ATTRIBUTES.setLineAntialiasingEnable(true);
        LINE_ATTRIBUTES.setLineWidth(1.0f);
    }

    private BranchGroup buildBranchGroup() {
        Appearance appearance = new Appearance();
        appearance.setLineAttributes(LINE_ATTRIBUTES);
        Shape3D shape3D = new Shape3D();

        // Depths beyond the table fall back to entry 0, so deep boxes are drawn white.
        ShapeFactory.setGeometry(shape3D, COLOR_TABLE.get(getDepth() < COLOR_TABLE.size() ? getDepth() : 0));

        shape3D.setAppearance(appearance);

        // The geometry, created at size 1.0, is moved to the bounds centre and stretched by the
        // bounds size on each axis, so the box matches the tile extent.
        Transform3D transform3D = new Transform3D();
        SceneBox bounds = this.getBounds(true);
        transform3D.setTranslation(new Vector3d(bounds.getCenter()));
        transform3D.setScale(new Vector3d(bounds.getSizeX(), bounds.getSizeY(), bounds.getSizeZ()));
        TransformGroup transformGroup = new TransformGroup();
        transformGroup.setTransform(transform3D);
        transformGroup.addChild(shape3D);

        BranchGroup branchGroup = new BranchGroup();
        // Allows the box to be detached from a live scene graph
        branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
        branchGroup.addChild(transformGroup);
        return branchGroup;
    }

    /**
     * Twelve box geometries keyed 0 to 11, one per colour, in the same order as palette.
     */
    private final static Map<Integer, List<Geometry>> COLOR_TABLE = new HashMap<>();

    static {
        int key = 0;
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.WHITE));
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.RED));
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.BLUE));
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.ORANGE));
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.CYAN));
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.GREEN));
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.LIGHT_GRAY));
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.MAGENTA));
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.DARK_GRAY));
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.PINK));
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.YELLOW));
        COLOR_TABLE.put(key++, ShapeFactory.create(1.0, Color.GRAY));
    }

    public static final byte[] EMPTY_BYTES = new byte[0];

    @Override
    public void setSource(Tessellatable tessellatable) {
        // Weight is recomputed from the geometric cell bounds rather than the accumulated point
        // bounds, and the source is pushed down to every existing child.
        this.source = tessellatable;

        weight = getBounds(false).getSizeX() / getPointLimit();

        for (int i = 0; i < 8; i++) {
            if (this.getChild(i) != null) {
                this.getChild(i).setSource(getSource());
            }
        }
    }

    /**
     * Loads only when this node is at depth i or shallower.
     */
    public void refreshIfStale(int i) {
        if (getDepth() <= i) {
            refresh();
        }
    }

    /**
     * Recurses through the whole subtree, even below depth n, but only nodes at depth n or
     * shallower load.
     */
    public void refreshTo(int n) {
        refreshIfStale(n);
        for (int i = 0; i < 8; i++) {
            if (this.getChild(i) != null) {
                this.getChild(i).refreshTo(n);
            }
        }
    }

    /**
     * Builds the point group, the bounding box, or both, as the layer flags request. It replaces
     * any entry for the same view and layer and returns a rough cost: the point count plus 8 for a
     * box.
     */
    protected long addToView(ViewLayer layer, RenderView view, LayerConfig conf, Containment state, short turn, boolean correctAlpha, int resolution) {
        PointCloudGroup target = null;
        BranchGroup bg = null;
        PointCloud cloud = null;
        Predicate filter = null;
        long modified = 0;

        int mask = conf.getFlags();

        boolean g = (mask & MapFile.POINTS_FLAG) != 0;
        boolean h = (mask & MapFile.BOX_FLAG) != 0;

        // A partially contained node filters its points through the layer; a fully contained node
        // is not filtered.
        if (state == Containment.PARTIALLY) {
            filter = layer.filterFor(this);
        }
        synchronized (this) {
            refresh();
            if (g) {
                // Without bytes, the node logs its key and returns 0, and adds no box either.
                if (!hasData()) {
                    long seed = this.getKey();
                    Log.Logger2.error(strings[24]+seed);
                    return modified;
                }
                cloud = buildPointCloud(filter, ((MapFile) this.getSource()).getTransform(), resolution);

                if (cloud != null) {
                    MapFile input = (MapFile) this.getSource();

                    target = new PointCloudGroup(cloud, false);
                    target.setUserData(this);
                    boolean c = this.hasPoints();
                    PointSource src = pointSource;
                    target.applyStyle(c, src.getStyle());
                    target.setAppearance(conf.getAppearance());
                    float s1 = clampedScale();

                    // The point scale is capped by clampedScale; the other values come from the
                    // view and from the source's current scale.
                    target.setParameters(view.getEye(), (float) view.getFov(), (float) view.getNear(), (float) input.getScale(input.getScaleIndex()), s1, (int) conf.getPointSize());
                    modified += cloud.pointCount;
                }
            }

            if (h) {
                bg = buildBranchGroup();
                bg.setUserData(getName());
                modified += 8;
            }
        }
        // Highlight and flag are set only for a flat loader when alpha correction is requested.
        boolean shouldBeActive = getLoader().isFlat();
        if (target != null) {
            target.setHighlight(shouldBeActive && correctAlpha);
            target.setFlag(shouldBeActive && correctAlpha);
        }

        ViewEntry entry = new ViewEntry(this, view, layer, cloud, target, bg, state , turn);

        // The new entry is registered first, and the entry it replaced is detached from the same
        // parent group before the new one is attached, so one view and layer are not shown twice.
        ViewEntry replaced = updateEntry(layer, view, entry, pointSource);
        TileGroup parentGroup = view.getGroup(layer, getProject());
        if (replaced != null) {
            replaced.detachFrom(parentGroup);
        }
        entry.attachTo(parentGroup);

        return modified;
    }

    /**
     * With a null entry, the matching entry is removed instead. Returns the entry that was
     * replaced or removed, or null.
     */
    private ViewEntry updateEntry(ViewLayer layer, RenderView vk, ViewEntry entry, PointSource data) {

        ViewEntry replaced = null;
        // Iterating a synchronized list requires holding its lock, which also makes the
        // find-and-replace atomic.
        synchronized (pending) {
            ListIterator<ViewEntry> it = pending.listIterator();
            while (it.hasNext()) {
                ViewEntry current = it.next();
                // Views and layers are matched by identity, not by equals.
                if (current.view == vk && current.layer == layer) {
                    replaced = current;
                    if (entry != null) {
                        it.set(entry);
                    } else
                        it.remove();
                    break;
                }
            }
            if (replaced == null && entry != null) {
                pending.add(entry);
            }

            if (entry != null && data != null) {
                updateEntry(entry, data);
            }

            return replaced;
        }
    }

    private boolean flagged = false;
    /**
     * Holds at most one entry per view and layer pair, which updateEntry maintains.
     */
    private List<ViewEntry> pending = Collections.synchronizedList(new LinkedList<>());

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    // Marks the loaded data for a CRC32 check against this value
    public void setExpectedChecksum(int checksum) {
        this.status = UNTESTED_STATUS;
        expectedChecksum = checksum;
    }

    public int getExpectedChecksum() {
        return expectedChecksum;
    }

    public ChecksumStatus validate() {
        // Only UNTESTED data is checked; any other status is returned unchanged, so the check runs
        // once per expected checksum.
        if (data == null || status != ChecksumStatus.UNTESTED) { return status; }

        int checksum = checksum(data);

        status = (checksum == getExpectedChecksum()) ? ChecksumStatus.PASSED : ChecksumStatus.FAILED;

        if (status == ChecksumStatus.FAILED) {
            Log.Logger2.error(strings[18] + getName() + strings[19] + checksum + ""+getExpectedChecksum());
        }

        return status;
    }

    public static int checksum(byte[] buffer) {
        Checksum computer = new CRC32();
        computer.update(buffer,0,buffer.length);
        // CRC32 yields an unsigned 32-bit value in a long. The cast keeps the low 32 bits, so
        // values from 2^31 upward become negative ints, comparable with the int expected checksum.
        return (int) computer.getValue();
    }

    private static Point3i tileCoord(TileNode context, RenderView vk) {
        // Shift binds tighter than &, so x is bits 32 to 47 of the key and y is bits 0 to 15: key
        // 0x0000000300000005 gives (3, 5, view id).
        return new Point3i((int) (context.getKey() >> 32 & 0xffffL),
            (int) (context.getKey() & 0xffffL), vk.getId());
    }

    /**
     * Forces release on every node of the subtree, dirty ones included.
     */
    public synchronized void traverseRefresh() {
        traverse(TraversalOrder.DEPTH_FIRST, node -> ((TileNode) node).release(true), new IntRange(), false);
    }

    public synchronized boolean invalidate() {
        return release(false);
    }

    // Unless forced, dirty nodes keep their data
    public boolean release(boolean override) {
        // A forced release bypasses the dirty guard.
        if (!override && dirty) {
            return false;
        }
        EventTracker tracker = EventTracker.current();
        if (tracker != null) {
            // With an active tracker, the release is recorded there and the bytes are left for the
            // tracker to handle.
            tracker.record(this, override);
            return true;
        }

        clearData();
        return true;
    }

    public synchronized void clearData() {
        data = null;
    }

    /**
     * Detaches and removes this node's entry for the view and layer, and returns the group size
     * plus 8 when a box was present.
     */
    public long removeView(ViewLayer id, RenderView vk) {
        long modified = 0;
        ViewEntry entry = updateEntry(id, vk, null, null);
        if (entry != null) {
            if (entry.group != null) {
                entry.group.detach();
                entry.group.clear();
                modified += entry.group.getSize();
            }
            if (entry.boxGroup != null) {
                entry.boxGroup.detach();
                modified += 8;
            }
        }
        // Once no view references the node, its bytes are released unless it is dirty.
        if (pending.isEmpty()) {
            invalidate();
        }
        return modified;
    }

    public void setScaleFactor(float scale) {
        // scaleFactor is static, so this sets one class-wide value, and the recursion assigns the
        // same value again for each child.
        scaleFactor = scale;
        for (int i = 0; i < 8; i++) {
            if (this.getChild(i) != null) {
                this.getChild(i).setScaleFactor(scale);
            }
        }
    }

    public double distanceTo(double x, double y, double z) {
        SceneBox pointBounds = getBounds(true);
        Point3d rootLocation = pointBounds.center();
        double distance = GeometryUtil.distance(rootLocation.x, rootLocation.y, rootLocation.z, x, y, z);
        // Subtracting the padding and clamping at 0: with the centre at the origin, padding 5 and
        // point (10, 0, 0), the result is 5.
        distance -= pointBounds.getPadding();
        distance = Math.max(distance, 0);
        return distance;
    }

    /**
     * Adds to set every node with depth between object and start whose margin-grown bounds touch
     * any probe. A node that misses all probes prunes its whole subtree.
     */
    public void collectVisible(List<Detector> probeList, EmbeddedPanel set, float margin, int start, int object ) {
        if (this.getDepth() > start) {
            return;
        }

        boolean includeThis = matchesAny(probeList, margin, true);
        if (!includeThis) {
            return;
        }

        if (this.getDepth() >= object) {
            set.getNodes().add(this);
        }
        for (int i = 0; i < 8; i++) {
            if (this.getChild(i) != null) {
                this.getChild(i).collectVisible(probeList, set, margin, start, object);
            }
        }
    }

    public boolean matchesAny(List<Detector> probes, float as, boolean padded) {
        for (var entry : probes) {
            if (this.matches(entry, as, padded)) {
                return true;
            }
        }
        return false;
    }

    public boolean matches(Detector detector, float as, boolean padded) {
        Project2 context = (Project2) this.getProject();
        // The bounds, grown by the margin, are tested against the detector in project coordinates.
        SceneBox extent = this.getBounds(true).withMargin(as);
        if (padded && detector.intersects(extent, context)) {
            return true;
        }
        if (detector.intersects(extent, context)) {
            return true;
        }
        return false;
    }

    /**
     * Counts the records in this node alone whose position lies inside the detector's shape. Loads
     * the bytes if needed, and returns 0 when there is no shape or no data.
     */
    public int countItems(Detector detector) {

        ProjectItem shape = detector.getShape();
        if (shape == null) { return 0; }

        int count = 0;

        byte[] byteData = this.loadData();
        if (byteData == null) { return 0; }

        int arraySize = this.getChunkSize();
        Project2 context = (Project2) this.getProject();
        // Steps one record at a time, reading a position from the start of each record.
        for (int i = 0; i < byteData.length; i+= arraySize) {
            Point3f elementFloats = OctreeIO.read(byteData, i);

            if (shape.contains(new Point3d(elementFloats.x, elementFloats.y, elementFloats.z), context)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Sums countItems over this node and all its descendants, loading each one.
     */
    public int countAll(Detector detector) {
        int count = 0;

        count += this.countItems(detector);
        for (int i = 0; i < 8; i++) {
            if (this.getChild(i) != null) {
                count += this.getChild(i).countAll(detector);
            }
        }

        return count;
    }

    protected static final Color[] palette = new Color[]{
        Color.WHITE, Color.RED, Color.BLUE, Color.ORANGE, Color.CYAN, Color.GREEN,
        Color.LIGHT_GRAY, Color.MAGENTA, Color.DARK_GRAY, Color.PINK, Color.YELLOW, Color.GRAY, };

    /**
     * Negative slots get white, and other slots wrap: slot 13 gives red.
     */
    public static Color colorFor(int slot) {
        if (slot < 0) {
            return palette[0];
        }
        return palette[slot % palette.length];
    }

    private static double scaleBase = 2;
    /**
     * Computed once at class initialization from scaleBase, giving 5.
     */
    private static double scaleOffset = scaleBase+3;
    private static double scaleFactor = 2d;

    public static String simpleName = TileNode.class.getSimpleName();

    @Override
    public Stream<CloudPoint> streamItems(int mode, boolean full) {
        // Wraps iterateItems in a sequential, immutable stream.
        return java.util.stream.StreamSupport.stream(java.util.Spliterators.spliteratorUnknownSize(iterateItems(mode), Spliterator.IMMUTABLE), false);
    }

    @Override
    public Iterator<CloudPoint> iterateItems(int mode) {
        // Loads lazily when bytes are missing and the file exists; otherwise an empty array yields
        // no items.
        if (!isLoaded() && hasFile()) {
            this.refresh();
        }
        byte[] points = data == null ? emptyData : data;
        return this.getLoader().iterate(mode, ByteBuffer.wrap(points));
    }

    @Override
    public Spliterator<CloudPoint> spliterator() {
        if (!isLoaded() && hasFile()) {
            this.refresh();
        }
        byte[] points = data == null ? emptyData : data;
        return this.getLoader().getReader().spliterator(ByteBuffer.wrap(points));
    }

    @Override
    public long getRecordCount() {
        return (long) level;
    }

    @Override
    public boolean isLoaded() {
        return data != null;
    }

    final static byte[] emptyData = new byte[0];

    public Point3d getBoundsCenter(boolean awtProjection) {
        return this.getBounds(awtProjection).center();
    }

    @Override
    public boolean hasFile() {
        // A path whose file no longer exists counts as no file, so lazy loading is skipped.
        if (path != null && path.toFile().exists()) {
            return true;
        }

        return false;
    }

    @Override
    public CompletableFuture<Boolean> loadAsync() {
        // With nothing to load, completes at once with the current loaded state.
        if (this.isLoaded() || !this.hasFile()) {
            return CompletableFuture.completedFuture(this.isLoaded());
        }

        // The load runs on the default async executor, and the second stage reports whether bytes
        // ended up loaded, for example false after a checksum failure.
        return CompletableFuture.runAsync(this::refresh)
                .thenApplyAsync((done) -> this.isLoaded());
    }

    // In SPATIALLY mode orders by descending key, then by distance
    @Override
    public int compareTo(TileNode ve) {
        // In any other mode, every comparison returns -1.
        int order = -1;

        if (mode == Ordering.SPATIALLY) {
            // The arguments are reversed to sort keys in descending order: key 9 sorts before key
            // 4.
            order = Long.compare(ve.getKey(), this.getKey());
            if (order == 0) {
                order = Double.compare(distance, ve.distance);
            }
        }

        return order;
    }

    public boolean hasView(RenderView view) {
        return pending.stream()
            .anyMatch(e -> e.view == view);
    }

    @Nullable
    public ViewEntry findEntry(ViewLayer id, RenderView vk) {
        // Matches view and layer by identity, skips null entries, and returns the first match or
        // null.
        Predicate<ViewEntry> test = (ViewEntry entry) -> entry != null && entry.view == vk && entry.layer == id;
        List<ViewEntry> list = pending;
        Stream<ViewEntry> entries = (list != null) ? list.stream() : null;
        return (entries == null) ? null : entries.filter(test).findFirst().orElse(null);
    }

    @Nullable
    public PointCloudGroup findGroup(ViewLayer id, RenderView vk) {
        ViewEntry entry = findEntry(id, vk);
        return (entry != null) ? entry.group : null;
    }

    // Scale of the source, capped at MIN_SIZE
    private float clampedScale() {
        // A source scale of 0.2 gives 0.05, while a scale of 0.01 stays 0.01.
        return Math.min((float) ((MapFile)this.getSource()).getScale(0), MIN_SIZE);
    }

    /**
     * Rebuilds the cloud when there is no entry or the entry's matches check passes for the new
     * state and turn; otherwise the existing cloud is kept and only its parameters are refreshed.
     * Returns true whenever an entry with a group existed, and otherwise whether addToView added
     * anything.
     */
    public synchronized boolean updateView(ViewLayer id, RenderView vk, LayerConfig conf, short turn, Containment state, boolean correctAlpha, int resolution) {
        boolean modified = false;

        var input = (MapFile)this.getSource();
        ViewEntry entry = findEntry(id, vk);
        PointCloud pointCloud = (entry != null) ? entry.cloud : null;
        if (entry == null || entry.matches(state, turn)) {
            // An excluded node shows nothing, so its entry is removed below.
            if (state == Containment.EXCLUDED) {
                pointCloud = null;
            } else if (state == Containment.PARTIALLY) {
                // Partial and full containment both build the cloud with the layer filter.
                pointCloud = buildPointCloud(id.filterFor(this), input.getTransform(), resolution);
            } else if (state == Containment.INCLUDED) {
                pointCloud = buildPointCloud(id.filterFor(this), input.getTransform(), resolution);
            }
            modified = true;
        }

        if (entry != null && entry.group != null) {
            // A null cloud removes the entry; otherwise the existing group is updated
            if (pointCloud != null) {
                if (modified) {
                    // New data is pushed to the group only when the cloud was rebuilt.
                    entry.group.setData(pointCloud);
                }
                float s1 = clampedScale();
                entry.group.setParameters(vk.getEye(), (float) vk.getFov(), (float) vk.getNear(), (float) input.getScale(input.getScaleIndex()), s1, (int) conf.getPointSize());
                entry.group.setAppearance(conf.getAppearance());

                entry.cloud = pointCloud;
                entry.setState(state);
                entry.turn = turn;
                return true;
            }
            removeView(id, vk);
            return true;
        }

        // With no group yet, an excluded node just drops any entry; otherwise a fresh entry is
        // built.
        if (state == Containment.EXCLUDED) {
            removeView(id, vk);
            return false;
        }
        return addToView(id, vk, conf, state, turn, correctAlpha, resolution) > 0;
    }


    @Override
    public String getDescription() { return strings[14] + getName(); }

    /**
     * Constructor reference to the protected bounds constructor, for builders that create nodes
     * from boxes.
     */
    public static Function<SceneBox, TileNode> factory() { return TileNode::new; }

    /**
     * Post-order: each child is summed first, then this node's total is its own level plus the
     * children's totals. Level 10 with leaf children of 4 and 6 gives 20.
     */
    long sumCachedSize() {
        var total = new LongValue(level);
        forEachChild((ve) -> {
            if (ve instanceof TileNode) {
                ((TileNode)ve).sumCachedSize();
                total.setValue(total.getValue() + ((TileNode)ve).getCachedSize());
            }
        });
        cachedSize = total.getValue();
        return cachedSize;
    }


    public void forEachItem(Consumer<CloudPoint> consumer, int mode, boolean full) {
        if (consumer == null) { return; }
        stream(mode, full).forEach(consumer);
    }

    /**
     * Order matters: setLoader must run before setCount, because setCount divides by the loader's
     * record size. The count is set only if the offset is valid.
     */
    public void configure(Path path, long offset, long count, CloudOctreeNode parent, byte index, ChunkSizer sizer, boolean flagged) {
        if (parent != null) {
            parent.setChild(index, this);
        }
        setIndex(index);
        setPath(path);
        resetState();
        setLoader(sizer);
        setFlagged(flagged);
        if (setOffset(offset)) {
            setCount((int) count);
        }
    }

    public long countViewPoints(ViewLayer id, RenderView vk) {
        // Returns zero when there is no entry or no group.
        return Optional.ofNullable(findEntry(id, vk)).map(entry -> entry.group).map(group -> group.getSize()).orElse(0).intValue();
    }

    // Groups the intersected nodes by depth, deepest first
    public List<Set<TileNode>> groupByDepth(Point3d origin, Vector3d direction, double maxWeight, Predicate<CloudOctreeNode> filter) {
        Map<Integer, Set<TileNode>> byDepth = new HashMap<>();
        Set<CloudOctreeNode> found = new HashSet<>();
        collectIntersecting(origin, direction, filter, found);
        for (CloudOctreeNode node : found) {
            // Nodes whose weight exceeds maxWeight are dropped before grouping.
            if (node.getWeight() > maxWeight) {
                continue;
            }
            int depth = node.getDepth();
            Set<TileNode> nodes = byDepth.get(depth);
            if (nodes == null) {
                nodes = new HashSet<>();
                byDepth.put(depth, nodes);
            }
            nodes.add((TileNode) node);
        }

        List<Set<TileNode>> groups = new ArrayList<>();
        List<Integer> depths = new ArrayList<>();
        for (Map.Entry<Integer, Set<TileNode>> entry : byDepth.entrySet()) {
            int depth = entry.getKey();
            Set<TileNode> nodes = entry.getValue();
            // Inserts each bucket in descending depth order, whatever order the map yields: depths
            // 2, 5, 3 end up as [5, 3, 2].
            if (groups.isEmpty()) {
                groups.add(nodes);
                depths.add(depth);
                continue;
            }
            int index = -1;
            for (int i = 0; i < depths.size(); i++) {
                if (depth > depths.get(i)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                depths.add(index, depth);
                groups.add(index, nodes);
            } else {
                depths.add(depth);
                groups.add(nodes);
            }
        }
        return groups;
    }

    /**
     * Each depth group is searched in parallel. Within a group, nodes are tried nearest first, and
     * the walk stops at the first node that yields an accepted hit.
     */
    @SneakyThrows
    public CloudPoint pick(RayQuery query, Predicate<CloudOctreeNode> nodeFilter, PickOptions options, List<Constraint> regions, RegionOperation operation, List<Constraint> excluded, Predicate<CloudPoint> filter) {
        ElapsedTimer timer = new ElapsedTimer();
        AtomicInteger visited = new AtomicInteger(0);
        Predicate<CloudPoint> pickFilter = app.filter.SelectionFilter.forPick(filter, options, query.scope);
        try (Profiler progress = new Profiler(strings[13], 5)) {
            progress.setThreshold(500L);
            double maxWeight = Double.POSITIVE_INFINITY;
            // In mode 2, the off-ray distance is divided by the distance along the ray.
            boolean alongRay = query.mode == 2;
            Point3d origin = query.ray.origin;
            Vector3d direction = query.ray.direction;
            List<List<TileNode>> groups = groupByDistance(origin, direction, maxWeight, nodeFilter);
            progress.mark(strings[1]);
            if (CollectionUtil.isEmpty(groups)) {
                return null;
            }
            // Collects nodes that were loaded only for this pick, so they can be released together
            // at the end.
            HashMap<TileNode, TileNode> loaded = new HashMap<>();
            // Best candidate shared across the parallel groups; pickInNode skips any node that
            // cannot beat it.
            Candidate best = Candidate.create();
            Function<TileNode, Hit> pickOne = node -> pickInNode(best, origin, direction, query, alongRay, loaded, regions,
                    operation, excluded, pickFilter, visited, node);
            // The stream runs only for its effect on best; the result is read from best, not from
            // this list.
            groups.parallelStream()
                    .map(nodes -> nodes.stream().map(pickOne).filter(Objects::nonNull).findFirst()
                    .orElse(null)).filter(Objects::nonNull).toList();
            Hit hit = (Hit) best.get();
            progress.mark(strings[21]);
            // Every node loaded during the search is released here, except dirty ones.
            releaseAll(loaded);
            progress.mark(strings[15]);
            // Searches slower than 100 ms are logged with the number of nodes visited.
            if (timer.elapsed() > 100L) {
                Log.Logger2.error(strings[5] + timer.elapsed() + strings[9] + visited.get() + "");
            }
            return hit != null ? hit.getRecord() : null;
        }
    }

    // Groups by depth, each group sorted by ascending distance from the origin
    private List<List<TileNode>> groupByDistance(@NotNull Point3d origin, @NotNull Vector3d direction, double maxWeight, Predicate<CloudOctreeNode> filter) {
        // Returns null when the ray touches no node.
        List<Set<TileNode>> byDepth = groupByDepth(origin, direction, maxWeight, filter);
        if (CollectionUtil.isEmpty(byDepth)) {
            return null;
        }
        List<List<TileNode>> groups = new ArrayList<>();
        List<List<Double>> groupDistances = new ArrayList<>();
        for (Set<TileNode> set : byDepth) {
            if (CollectionUtil.isEmpty(set)) {
                continue;
            }
            List<TileNode> nodes = new ArrayList<>();
            List<Double> distances = new ArrayList<>();
            for (TileNode node : set) {
                // Insertion sort by ascending distance, where equal distances land after earlier
                // ones: distances 4, 1, 4 yield [1, 4, 4].
                double nodeDistance = node.distanceTo(origin.x, origin.y, origin.z);
                if (nodes.isEmpty()) {
                    nodes.add(node);
                    distances.add(nodeDistance);
                    continue;
                }
                int index = -1;
                for (int i = 0; i < distances.size(); i++) {
                    if (nodeDistance < distances.get(i)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    distances.add(index, nodeDistance);
                    nodes.add(index, node);
                } else {
                    distances.add(nodeDistance);
                    nodes.add(node);
                }
            }
            if (!CollectionUtil.isEmpty(nodes)) {
                groups.add(nodes);
                groupDistances.add(distances);
            }
        }
        return groups;
    }

    public List<CloudPoint> mapAll(Function<? super CloudPoint, CloudPoint> function) {
        // Visits every item in mode 1 without filters. With no loaded map, bytes loaded for this
        // call are released before it returns.
        return mapItems(1, true, function, false, false, null, null, null, null, null, null, null);
    }

    public List<CloudPoint> mapItems(int mode, boolean full, Function<? super CloudPoint, CloudPoint> function, boolean loadedOnly, boolean viewedOnly, RenderView view,
            Map<TileNode, TileNode> loaded, List<Constraint> regions, RegionOperation operation, List<Constraint> excluded, Predicate<CloudPoint> filter, Predicate<CloudPoint> extraFilter) {
        // Proceeds when neither restriction applies or the node is already loaded; otherwise
        // returns null.
        if (!loadedOnly && !viewedOnly || isLoaded()) {
            if (viewedOnly && !hasView(view)) {
                return null;
            }
            // Checked before streaming, because streaming loads the bytes.
            boolean wasUnloaded = !isLoaded();
            RecordSource items = this;
            Predicate<CloudPoint> regionFilter = app.filter.SelectionFilter.combinePredicates(regions, excluded, operation, null, getBounds(true), (Project2) getProject());
            // Identity check against the sentinel that rejects everything, as a shortcut to null.
            if (regionFilter == app.filter.SelectionFilter.REJECT_ALL) {
                return null;
            }
            if (filter != null) {
                items = items.filter(filter);
            }
            if (extraFilter != null) {
                items = items.filter(extraFilter);
            }
            if (regionFilter != null) {
                items = items.filter(regionFilter);
            }
            List<CloudPoint> result = items.stream(mode, full).map(function).collect(Collectors.toList());
            // Bytes loaded by this call are released now, or, when a loaded map is given, recorded
            // so the caller can release them through releaseAll.
            if (wasUnloaded) {
                if (loaded == null) {
                    invalidate();
                    return result;
                }
                loaded.put(this, this);
            }
            return result;
        }
        return null;
    }

    public CloudPoint pickWithin(Point3d origin, Vector3d direction, double width, double height, double range, boolean alongRay, Map<TileNode, TileNode> loaded, List<Constraint> regions, RegionOperation operation,
            List<Constraint> excluded, Predicate<CloudPoint> filter) {
        // Applies the same load-and-release rule as mapItems around pickNearest.
        if (filter == app.filter.SelectionFilter.REJECT_ALL) {
            return null;
        }
        boolean wasUnloaded = !isLoaded();
        Predicate<CloudPoint> regionFilter = app.filter.SelectionFilter.combinePredicates(regions, excluded, operation, null, getBounds(true), (Project2) getProject());
        if (regionFilter == app.filter.SelectionFilter.REJECT_ALL) {
            return null;
        }
        CloudPoint found = pickNearest(origin, direction, width, height, range, alongRay, filter, regionFilter);
        if (wasUnloaded) {
            if (loaded == null) {
                invalidate();
                return found;
            }
            loaded.put(this, this);
        }
        return found;
    }

    @SneakyThrows
    public CloudPoint pickTransformed(RayQuery query, Predicate<CloudOctreeNode> nodeFilter, Mat4d toLocal, Mat4d toWorld, List<Constraint> regions, RegionOperation operation, List<Constraint> excluded,
            Predicate<CloudPoint> filter) {
        Project2 project = (Project2) getProject();
        // Moves the ray into project-local coordinates, then by toLocal into the node's frame.
        LocalRay localRay = query.ray.toLocal(project);
        localRay.transform(toLocal);
        RayQuery localQuery = new RayQuery(localRay, query.width, query.height, query.mode, query.scope, query.flags);
        CloudPoint found = null;
        try {
            // Any failure is logged and treated as a miss.
            found = pick(localQuery, nodeFilter, null, regions, operation, excluded, filter);
        } catch (Exception e) {
            Log.Logger2.error(strings[3]);
            Log.Logger2.error(Log.describe(e));
        }
        if (found == null) {
            return null;
        }
        if (toWorld == null) {
            return found;
        }
        EditablePoint point = new CopiedPoint(found);
        // All three arguments are computed from the unchanged coordinates before set runs, and w =
        // 1 applies the translation.
        point.set((float) MatUtil.transformX(point.x(), point.y(), point.z(), 1.0, toWorld), (float) MatUtil.transformY(point.x(), point.y(), point.z(), 1.0, toWorld),
                (float) MatUtil.transformZ(point.x(), point.y(), point.z(), 1.0, toWorld));
        return point;
    }

    /**
     * Visits matching items node by node and advances the progress model linearly: with start 20,
     * end 80 and three nodes, it shows 40, 60, 80.
     */
    public static void forEachInNodes(Consumer<CloudPoint> consumer, Set<CloudOctreeNode> nodes, @NotNull TraversalRequest request, boolean loadedOnly, boolean viewedOnly, RenderView view, boolean full) {
        List<Constraint> regions = request.getRegions();
        List<Constraint> excluded = request.getExcluded();
        Predicate<CloudPoint> filter = request.getFilter();
        ProgressTask task = request.getTask();
        int progressEnd = request.getProgressEnd();
        int mode = request.getMode();
        Map<TileNode, TileNode> loaded = request.getLoaded();
        // A null node set jumps the progress straight to its end value.
        if (nodes == null) {
            if (task != null) {
                task.owner.progressDialog.getModel().setValue(progressEnd);
            }
            return;
        }
        int progressStart = task != null ? task.owner.progressDialog.getModel().getValue() : 0;
        float range = progressEnd - progressStart;
        int done = 0;
        for (CloudOctreeNode node : nodes) {
            TileNode tile = (TileNode) node;
            // Regions are combined by union against each node's own bounds.
            tile.forEachMatching(consumer, filter, app.filter.SelectionFilter.combinePredicates(regions, excluded, RegionOperation.UNION, null, tile.getBounds(true), (Project2) tile.getProject()), mode, loadedOnly, viewedOnly, view, loaded,
                    full);
            done++;
            if (task != null) {
                task.owner.progressDialog.getModel().setValue((int) (progressStart + range * done / nodes.size()));
            }
        }
        if (task != null) {
            task.owner.progressDialog.getModel().setValue(progressEnd);
        }
    }

    public void forEachMatching(Consumer<CloudPoint> consumer, Predicate<CloudPoint> filter, Predicate<CloudPoint> regionFilter, int mode, boolean loadedOnly,
            boolean viewedOnly, RenderView view, Map<TileNode, TileNode> loaded, boolean full) {
        if (!loadedOnly && !viewedOnly || isLoaded()) {
            if (viewedOnly && !hasView(view)) {
                return;
            }
            boolean wasUnloaded = !isLoaded();
            RecordSource items = this;
            // Either sentinel skips the node entirely, without loading it.
            if (filter != app.filter.SelectionFilter.REJECT_ALL && regionFilter != app.filter.SelectionFilter.REJECT_ALL) {
                if (filter != null) {
                    items = items.filter(filter);
                }
                if (regionFilter != null) {
                    items = items.filter(regionFilter);
                }
                items.stream(mode, full).forEach(consumer);
                // Applies the same release rule as mapItems.
                if (wasUnloaded) {
                    if (loaded == null) {
                        invalidate();
                        return;
                    }
                    loaded.put(this, this);
                }
            }
        }
    }

    public SubSourceDescriptor<Path> toSourceRef() {
        return new SubSourceDescriptor<>(Source.GENERIC, getFile(), byteRange(), util.images.IRvFileExt.NONE);
    }

    /**
     * Offset 1024 and count 256 give the range 1024 to 1280.
     */
    private util.gen.LongRange byteRange() {
        return new util.gen.LongRange(getOffset(), getOffset() + getCount());
    }

    @Override
    public boolean stillNeedsData(Resource<? extends RvOctreeNodeCLBuffers> event) {
        return expiryPolicy.stillNeedsData(event);
    }

    public TimedOwner<RvOctreeNodeCLBuffers> getExpiryPolicy() {
        // Each call either creates the policy or renews it with the default limit.
        if (expiryPolicy == null) {
            expiryPolicy = new TimedOwner<>(defaultLimit);
        } else {
            expiryPolicy.refresh(defaultLimit);
        }
        return expiryPolicy;
    }

    public static void releaseAll(@NotNull Map<TileNode, TileNode> loaded) {
        for (Map.Entry<TileNode, TileNode> entry : loaded.entrySet()) {
            TileNode node = entry.getValue();
            if (node != null) {
                // invalidate honours the dirty flag, so dirty nodes keep their bytes.
                node.invalidate();
            }
        }
    }

    private Hit pickInNode(Candidate best, Point3d origin, Vector3d direction, RayQuery query, boolean alongRay, Map<TileNode, TileNode> loaded, List<Constraint> regions, RegionOperation operation,
            List<Constraint> excluded, Predicate<CloudPoint> filter, AtomicInteger visited, TileNode node) {
        // Skips the node when a hit already found is closer than anything the node can hold
        if (best.anyMatch((Predicate<Hit>) hit -> {
            // Lower bound on how close any point in the node can be: a centroid 10 away with
            // padding 3 gives 7, so a best hit at distance 5 skips the node.
            double radius = node.computeBounds().getPadding();
            double nearest = GeometryUtil.distanceBetween((tuples.Point3) origin, (tuples.Point3) node.getCentroid()) - radius;
            if (GeometryUtil.distanceBetween((tuples.Point3) origin, (tuples.Point3) hit.record.getLocation()) < nearest) {
                return true;
            }
            return false;
        })) {
            return null;
        }
        CloudPoint found = node.pickWithin(origin, direction, query.width, query.height, util.picking.RvUtilPicking.pointCloudPickingPlanarDistanceThresholdAtOneMeter, alongRay, loaded, regions, operation, excluded, filter);
        visited.incrementAndGet();
        if (found == null) {
            return null;
        }
        // Perpendicular distance from the ray, assuming a unit direction: point (3, 4, 0) seen
        // from the origin along (1, 0, 0) gives along 3 and off-ray 4, or 4 / 3 with alongRay.
        double dx = found.getX() - origin.x;
        double dy = found.getY() - origin.y;
        double dz = found.getZ() - origin.z;
        double squared = dx * dx + dy * dy + dz * dz;
        double along = dx * direction.x + dy * direction.y + dz * direction.z;
        double offRay = Math.sqrt(squared - along * along);
        double divisor = alongRay ? along : 1.0;
        Hit hit = new Hit(found, node, offRay / divisor);
        // The hit is returned only if best accepted it, and acceptance compares distance from the
        // origin, not the off-ray score.
        return best.offer(hit, (Comparator<Hit>) (first, second) -> {
            double firstDistance = GeometryUtil.distanceBetween((tuples.Point3) origin, (tuples.Point3) first.record.getLocation());
            double secondDistance = GeometryUtil.distanceBetween((tuples.Point3) origin, (tuples.Point3) second.record.getLocation());
            return firstDistance < secondDistance ? -1 : firstDistance > secondDistance ? 1 : 0;
        }) ? hit : null;
    }

    private static final String[] strings;
    // Decodes the string table, then sets up the timers that use it
    static {
        // The 25 slots are filled from two blocks, each with its own key.
        String[] decoded = new String[25];
        int stringIdx = 0;
        String block = "";
        int blockEnd = "".length();
        char chunkLength = ':';
        int blockIdx = -1;
        int key = 101;
        boolean secondBlock = false;
        while (true) {
            blockIdx++;
            char[] in = block.substring(blockIdx, blockIdx + chunkLength).toCharArray();
            int i = 0;
            do {
                int mix;
                // Each character is XORed with the block key combined with a mask that cycles
                // through seven values by position.
                switch (i % 7) {
                    case 0:
                        mix = 107;
                        break;
                    case 1:
                        mix = 22;
                        break;
                    case 2:
                        mix = 22;
                        break;
                    case 3:
                        mix = 27;
                        break;
                    case 4:
                        mix = 39;
                        break;
                    case 5:
                        mix = 54;
                        break;
                    default:
                        mix = 10;
                        break;
                }
                in[i] = (char) (in[i] ^ (key ^ mix));
                i++;
            } while (i < in.length);
            decoded[stringIdx++] = new String(in).intern();
            // After each chunk, the next character gives the next chunk's length. When a block
            // ends, the second block is set up, and after that block the loop stops.
            if ((blockIdx += chunkLength) < blockEnd) {
                chunkLength = block.charAt(blockIdx);
                continue;
            }
            if (secondBlock) {
                break;
            }
            block = "";
            blockEnd = "".length();
            chunkLength = '\u0016';
            blockIdx = -1;
            key = 102;
            secondBlock = true;
        }
        strings = decoded;
        loadTimer = Stopwatch.create(strings[12], 1000, true);
        decodeTimer = Stopwatch.create(strings[10], 1000, true);
    }
}
