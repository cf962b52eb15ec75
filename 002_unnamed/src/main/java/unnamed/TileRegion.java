package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Points.Point2i;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import rv3D.NotNull;

import app.filter.FilterRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class TileRegion {
    public static final int STATE_NEW = 1;
    public static final int STATE_OPEN = 2;
    public static final int STATE_CLOSED = 3;
    public static final int STATE_VISITED = 4;
    public static final String[] DIRECTION_KEYS = new String[4];
    public static final Point2i[] NEIGHBOR_OFFSETS = new Point2i[4];
    public static final int DEFAULT_STEP = 1;
    private short originX;
    private short originY;
    private short minX;
    private short minY;
    private short maxX;
    private short maxY;
    private boolean searching;
    private short radius;
    private short diameter;
    private float tileSize;
    private float elevation;
    private Point3d target;
    private AxisFrame world;
    private List<Point2i> path;
    private List<Point2i> extraPoints;
    private PropertyMap graph;
    private BoundingCircle result;
    private List<GridTile> nodes;
    private final Map<Integer, Point2i> visitedTiles;
    private final QueryBuilder builder;
    private static final String[] STRINGS;

    public Map<Integer, Point2i> getVisitedTiles() {
        return visitedTiles;
    }

    public TileRegion(final short originX, final short originY, final short radius, final float tileSize, final float elevation, final AxisFrame world) {
        this.searching = false;
        this.target = null;
        this.world = null;
        this.path = null;
        this.extraPoints = null;
        this.graph = null;
        this.result = null;
        this.nodes = null;
        this.visitedTiles = new HashMap<Integer, Point2i>();
        this.radius = radius;
        this.tileSize = tileSize;
        this.elevation = elevation;
        this.diameter = (short)(2 * this.radius + 1);
        this.originX = originX;
        this.originY = originY;
        this.minX = (short)(this.originX * this.diameter - this.radius);
        this.minY = (short)(this.originY * this.diameter - this.radius);
        this.maxX = (short)(this.minX + this.diameter - 1);
        this.maxY = (short)(this.minY + this.diameter - 1);
        this.world = world;
        this.builder = new QueryBuilder();
    }

    public List<GridTile> getNodes() {
        return this.nodes;
    }

    public BoundingCircle getResult() {
        return this.result;
    }

    public void setTarget(final Point3d target) {
        this.target = target;
    }

    public Point3d getTarget() {
        return this.target;
    }

    public boolean isSearching() {
        return this.searching;
    }

    public int getOriginX() {
        return this.originX;
    }

    public int getOriginY() {
        return this.originY;
    }

    public void resetPath() {
        this.path = new ArrayList<Point2i>();
    }

    public void addPath(final Point2i point) {
        if (this.path == null) {
            this.path = new ArrayList<Point2i>();
        }
        this.path.add(point);
    }

    public List<Point2i> getPath() {
        return this.path;
    }

    public void addExtraPoint(final Point2i point) {
        if (this.extraPoints == null) {
            this.extraPoints = new ArrayList<Point2i>();
        }
        this.extraPoints.add(point);
    }

    public List<Point2i> getExtraPoints() {
        return this.extraPoints;
    }

    public void setExtraPoints(final List<Point2i> list) {
        if (list == null || list.isEmpty()) {
            this.extraPoints = null;
            return;
        }
        this.extraPoints = new ArrayList<Point2i>(list.size());
        this.extraPoints.addAll(list);
    }

    public GridTile getNodeAt(final int x, final int y) {
        return (this.graph != null) ? ((GridTile)this.graph.get(x + "" + y)) : null;
    }

    public boolean search(final AbstractStore store, final Project2 project, final int limit, final List<Constraint> constraints, final Predicate<CloudPoint> filter) {
        if (store == null) {
            return false;
        }
        if (this.world == null) {
            return false;
        }
        if (!this.reset()) {
            return false;
        }
        final BoundingCircle bounds = new BoundingCircle();
        final List<Constraint> items = new ArrayList<Constraint>();
        final BoxShape shape = this.createShape(project);
        items.add(new FilterRule(new ShapeRegion(shape.asShape()), project));
        store.fetch((Consumer<CloudPoint>)(tile -> this.applyTile(tile, null, bounds, this.visitedTiles)), new QueryBuilder().setSource(store.getRoot()).setItems(items).setExtraItems(constraints).setFilter(filter).setDepth(1).setTarget(null, 0).setMapper((Function<CloudPoint, CloudPoint>)(t -> new ParsedRecord(t))).setMapping((Map) null), false, false, null, limit, true);
        return this.buildResult(bounds);
    }

    public boolean reset() {
        if (this.world == null) {
            return false;
        }
        this.result = null;
        this.nodes = null;
        this.graph = null;
        this.graph = new PropertyMap();
        return true;
    }

    private void applyTile(@NotNull final CloudPoint item, final Mat4d modelView, @NotNull final BoundingCircle bounds, final Map<Integer, Point2i> visitedTiles) {
        final Point3d out = new Point3d();
        final short[] pick = new short[2];
        final int hash = item.getGroup();
        if (visitedTiles != null) {
            Point2i count = visitedTiles.get(hash);
            if (count == null) {
                count = new Point2i(hash, 0);
                visitedTiles.put(hash, count);
            }
            ++count.y;
        }
        GridTile.fillTile(MatUtil.transformX(item.getX(), item.getY(), item.getZ(), 1.0, modelView), MatUtil.transformY(item.getX(), item.getY(), item.getZ(), 1.0, modelView), MatUtil.transformZ(item.getX(), item.getY(), item.getZ(), 1.0, modelView), this.world, this.tileSize, this.graph, bounds, out, pick, this.minX, this.maxX, this.minY, this.maxY);
    }

    public boolean buildResult(@NotNull final BoundingCircle bounds) {
        this.searching = true;
        final Set<?> entries = this.graph.entries();
        for (final Object entry : entries) {
            final GridTile node = (GridTile)((Map.Entry<?, ?>)entry).getValue();
            if (node.tileX() < this.minX || node.tileX() > this.maxX) {
                Log.Logger2.warn(STRINGS[5] + this.originX + STRINGS[2] + this.originY + STRINGS[9] + node.tileX() + STRINGS[10] + this.minX + STRINGS[12] + this.maxX + "");
            }
            if (node.tileY() < this.minY || node.tileY() > this.maxY) {
                Log.Logger2.warn(STRINGS[0] + this.originX + STRINGS[12] + this.originY + STRINGS[3] + node.tileY() + STRINGS[11] + this.minY + STRINGS[12] + this.maxY + "");
            }
            try {
                node.refresh();
            }
            catch (Exception e) {
                Log.Logger2.warn(STRINGS[8]);
                Log.Logger2.warn(Log.describe(e));
            }
        }
        if (bounds == null || !bounds.isValid()) {
            return false;
        }
        final int width = (int)(bounds.getMax().x - bounds.getMin().x) + 1;
        final int height = (int)(bounds.getMax().y - bounds.getMin().y) + 1;
        final Raster roads = new Raster(new Point2i((int) bounds.getMin().x, (int) bounds.getMin().y), width, height, 1.0, false);
        final List<Point2d> points = new ArrayList<Point2d>();
        final List<GridTile> sorted = new ArrayList<GridTile>();
        for (final Object entry : entries) {
            final GridTile node2 = (GridTile)((Map.Entry<?, ?>)entry).getValue();
            points.add(new Point2d(node2.tileX(), node2.tileY()));
            sorted.add(node2);
        }
        roads.fill(points, 1, null, false, false);
        roads.finish();
        final List<Point2i> path = this.getPath();
        final Point3d target = this.getTarget();
        final List<GridTile> walkable = new ArrayList<GridTile>();
        List<RasterCell> samples = new ArrayList<RasterCell>();
        if (CollectionUtil.isEmpty((Collection)path) && target == null) {
            // No path and no target: take every bucket
            for (final Object bucket : roads.getBuckets().values()) {
                samples.addAll((List<RasterCell>)bucket);
            }
        }
        else {
            if (path != null && !path.isEmpty()) {
                final List<Integer> reachable = new ArrayList<Integer>();
                for (final Point2i point : path) {
                    final RasterCell s = roads.sampleAt((double)point.x, (double)point.y);
                    if (s == null || s.getId() == -1) {
                        continue;
                    }
                    final int key = s.getId();
                    if (reachable.contains(key)) {
                        continue;
                    }
                    final List<RasterCell> items2 = roads.getBuckets().get(key);
                    if (CollectionUtil.isEmpty((Collection)items2)) {
                        continue;
                    }
                    samples.addAll(items2);
                    reachable.add(key);
                }
            }
            else {
                if (target == null) {
                    return false;
                }
                final short[] temp = GridTile.toTileCoords(target.x, target.y, target.z, this.world, this.tileSize);
                final RasterCell t = roads.sampleAt((double)temp[0], (double)temp[1]);
                if (t == null || t.getId() == -1) {
                    return false;
                }
                final int ix = t.getId();
                final List<RasterCell> items3 = roads.getBuckets().get(ix);
                if (items3 == null) {
                    return false;
                }
                samples = items3;
            }
            if (samples == null || samples.isEmpty()) {
                return false;
            }
        }
        final BoundingCircle result = new BoundingCircle();
        for (final RasterCell sample : samples) {
            final List<Integer> indices = sample.getIndices();
            if (indices == null) {
                continue;
            }
            for (final Integer index : indices) {
                walkable.add(sorted.get(index));
                result.include(points.get(index));
            }
        }
        if (!result.isValid()) {
            return false;
        }
        this.result = result;
        this.nodes = walkable;
        return true;
    }

    public BoxShape createShape(final Project2 project) {
        if (this.world == null) {
            return null;
        }
        final float x = this.minX * this.tileSize;
        final float y = this.minY * this.tileSize;
        final float x2 = x + this.diameter * this.tileSize;
        final float y2 = y + this.diameter * this.tileSize;
        return BoxShape.create(this.world, project, x, y, -this.elevation, x2, y2, this.elevation, "", 0.0f, false, false, false, false, false);
    }

    public void expand(final Map<String, TileRegion> regions) {
        final List<Point2i> points = this.getExtraPoints();
        final Object seed = (points != null) ? points : this.target;
        final TileSplitter builder = TileSplitter.split(this.originX, this.originY, this.radius, this.tileSize, seed, this.nodes, this.world);
        if (builder == null) {
            return;
        }
        final Object[] array = {builder.part(1), builder.part(2), builder.part(3), builder.part(4)};
        for (int i = 0; i < array.length; ++i) {
            final List<Point2i> list = (ArrayList<Point2i>)array[i];
            if (CollectionUtil.isEmpty((Collection)list)) {
                continue;
            }
            final short newOriginX = (short)(this.originX + TileRegion.NEIGHBOR_OFFSETS[i].x);
            final short newOriginY = (short)(this.originY + TileRegion.NEIGHBOR_OFFSETS[i].y);
            final String key = newOriginX + "" + newOriginY;
            if (regions.containsKey(key)) {
                continue;
            }
            final TileRegion nr = new TileRegion(newOriginX, newOriginY, this.radius, this.tileSize, this.elevation, this.world);
            nr.setExtraPoints(list);
            nr.resetPath();
            final List<Point2i> p = nr.getPath();
            for (final Point2i np : list) {
                final int tx = nr.minX + (int)Math.floor(np.x / 16.0f);
                final int ty = nr.minY + (int)Math.floor(np.y / 16.0f);
                boolean matched = false;
                for (final Point2i pp : p) {
                    if (pp.x == tx && pp.y == ty) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    nr.addPath(new Point2i(tx, ty));
                }
            }
            regions.put(key, nr);
        }
    }

    public Mesh buildRoute() {
        if (this.result == null) {
            return null;
        }
        if (!this.result.isValid()) {
            return null;
        }
        if (this.nodes == null || this.nodes.isEmpty()) {
            return null;
        }
        if (this.world == null) {
            return null;
        }
        final Mesh mesh = new Mesh(null);
        mesh.paths = new ArrayList<>();
        final MeshGroup path = new MeshGroup("");
        mesh.paths.add(path);
        final List<Point3d> points = new ArrayList<Point3d>();
        final List<Integer> sizes = new ArrayList<Integer>();
        for (final GridTile node : this.nodes) {
            final List<Point3f> cells = node.cellsFor(this.world);
            if (cells == null) {
                continue;
            }
            for (final Point3f cell : cells) {
                points.add(new Point3d(cell));
            }
            sizes.add(cells.size());
        }
        mesh.vertices = (CollectionUtil.isEmpty((Collection)points) ? null : points.toArray(new Point3d[points.size()]));
        mesh.axes = new Vector3f[] { this.world.getNormal() };
        int offset = 0;
        for (final Integer size : sizes) {
            final Step indices = new Step();
            path.addItem(indices);
            for (int i = 0; i < size; ++i) {
                indices.addFirstIndex(offset++);
                indices.addThirdIndex(0);
            }
        }
        mesh.finish();
        return mesh;
    }

    static {
        // Decodes the packed string table
        final String[] decoded = new String[13];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        int offset = -1;
        int key = 91;
        boolean lastBlock = false;
        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                final int mask;
                switch (index % 7) {
                    case 0:
                        mask = 54;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    case 4:
                        mask = 90;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 82;
                        break;
                }
                chars[index] = (char)(chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0016';
            offset = -1;
            key = 98;
            lastBlock = true;
        }
        STRINGS = decoded;
        DIRECTION_KEYS[0] = STRINGS[6];
        DIRECTION_KEYS[1] = STRINGS[7];
        DIRECTION_KEYS[2] = STRINGS[4];
        DIRECTION_KEYS[3] = STRINGS[1];
        NEIGHBOR_OFFSETS[0] = new Point2i(-1, 0);
        NEIGHBOR_OFFSETS[1] = new Point2i(1, 0);
        NEIGHBOR_OFFSETS[2] = new Point2i(0, 1);
        NEIGHBOR_OFFSETS[3] = new Point2i(0, -1);
    }
}
