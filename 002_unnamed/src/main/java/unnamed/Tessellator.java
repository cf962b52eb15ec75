/*
 * Builds a spatial index over a mesh: the vertices are packed into a short, float or double array
 * chosen by the range of the mesh bounds, and each valid shape from the mesh paths is registered
 * in the octree cells of a working level that its box meets. The constructor does all setup in a
 * fixed order: pack points, derive the scale by halving, make and attach the root, work out the
 * level, register shapes, then flag every node on. nearestDistance, extract and measureVolume then
 * read that shared state: the point buffer, the per-point shape lists and the cell registrations.
 */
package unnamed;

import util.gen.RvBoundingBox.RangeComplianceType;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.poi.openxml4j.exceptions.InvalidOperationException;

public class Tessellator implements Tessellatable
{
    public static final double DEFAULT_SCALE = 1.0;
    public static final double MIN_STEP = 0.009999999776482582;
    public static final byte FLAG_OFF = 0x00;
    public static final byte FLAG_ON = 0x01;

    /**
     * Set only through attachRoot, which accepts one LegacyRootNode and throws on any later call.
     */
    private LegacyRootNode root;
    /**
     * Registration count per cell: createNode starts each new cell at 0 and addShape adds one for
     * every shape registered in it.
     */
    private Map<CloudOctreeNode, Integer> refCounts = new ConcurrentHashMap<>();
    /**
     * Packed x, y, z triples of the mesh vertices, so point k sits at 3k, 3k+1 and 3k+2; the array
     * type follows storageMode, and every cast below relies on the two agreeing.
     */
    private Object buffer;
    @NotNull
    private RangeComplianceType storageMode;
    private int level;
    /**
     * Shapes keyed by their position in path order; invalid shapes still take a number, so the
     * keys can have gaps.
     */
    private Map<Integer, DelegatingShape> cellsById;
    /**
     * For each vertex index, the shapes that use that vertex; nearestDistance reads this after
     * finding the nearest vertex.
     */
    private Map<Integer, List<DelegatingShape>> cellsByPoint;
    /**
     * The scale left after the halving loop in the constructor, returned by getScale.
     */
    private double isoValue;
    @NotNull
    private final Function<SceneBox, CloudOctreeNode> cellFactory;
    protected Project2 observer;

    @Override
    public LegacyRootNode getRoot() {
        return root;
    }

    public int getLevel() {
        return level;
    }

    public double getCellSize() {
        // Each level below the root halves the edge, e.g. root size 8 at depth 0 with level 3
        // gives 8 / 2^3 = 1.
        return root.getSize() / Math.pow(2.0, level - root.getDepth());
    }

    public void forEachCell(Consumer<DelegatingShape> consumer)
    {
        // A null consumer, or no shapes map, makes this a no-op.
        if (consumer == null || cellsById == null) {return;}
        cellsById.values().forEach(consumer);
    }

    public int getCellCount() {
        return cellsById.size();
    }

    @Override
    public double getScale() {
        return isoValue;
    }

    public Tessellator(Mesh mesh, double paddingScale)
    {
        // Defaults are set first so that an early return below leaves a usable object with no
        // root, no buffer and no shapes.
        storageMode = RangeComplianceType.NONE;
        cellsById = new ConcurrentHashMap<>();
        isoValue = DEFAULT_SCALE;
        cellFactory = LegacyRootNode.factory();

        if (mesh == null || !mesh.isValid()) {return;}
        var oBounds = new SceneBox();
        oBounds.add(mesh.vertices);
        if (!SceneBox.isValid(oBounds)) {return;}
        // The compliance type of the bounds picks the array type for the packed points.
        storageMode = oBounds.getRangeComplianceType();

        switch (storageMode) {
            case RANGE_SHORT -> {
                // Coordinates are stored as thousandths, so the short array covers only -32.768 to
                // 32.767 and keeps three decimals; the float cast truncates, e.g. 1.2345 becomes
                // 1234 and reads back as 1.234.
                buffer = new short[mesh.vertices.length * 3];

                for (var k = 0; k < mesh.vertices.length; k++) {
                    var point = mesh.vertices[k];
                    ((short[])buffer)[3 * k] = (short)(1000 * (float) point.x);
                    ((short[])buffer)[3 * k + 1] = (short)(1000 * (float) point.y);
                    ((short[])buffer)[3 * k + 2] = (short)(1000 * (float) point.z);
                }
            }
            case RANGE_FLOAT -> {
                buffer = new float[mesh.vertices.length * 3];

                for (var k = 0; k < mesh.vertices.length; k++) {
                    var point = mesh.vertices[k];
                    ((float[])buffer)[3 * k] = (float) point.x;
                    ((float[])buffer)[3 * k + 1] = (float) point.y;
                    ((float[])buffer)[3 * k + 2] = (float) point.z;
                }
            }
            default -> {
                buffer = new double[mesh.vertices.length * 3];

                for (int k = 0; k < mesh.vertices.length; k++) {
                    var point = mesh.vertices[k];
                    ((double[])buffer)[3 * k] = point.getX();
                    ((double[])buffer)[3 * k + 1] = point.getY();
                    ((double[])buffer)[3 * k + 2] = point.getZ();
                }
            }
        }

        // Worked example: diagonal 10 and padding 0.5 give 20; the loop halves 11 times to
        // 0.009765625, the first value below MIN_STEP. A start at or above about 327.68 stops
        // after 15 halvings, still above the minimum.
        var claculatedIsoValue = oBounds.getDiagonal() + 20 * paddingScale;
        final var maxLoops = 15;
        var stepCount = 0;
        isoValue = claculatedIsoValue;

        // halve until below the minimum, at most maxLoops times
        while (stepCount < maxLoops && !(isoValue < MIN_STEP)) {
            isoValue /= 2;
            stepCount++;
        }
        // With the example above, min(0.0049, 0.5) picks the halved scale, so the padding only
        // caps the cell size.
        var cellSize = Math.min(isoValue / 2, paddingScale);
        var bounds = Tessellatable.expandBounds(oBounds, isoValue);
        if (bounds != null) {attachRoot(createNode(bounds));}
        // The working level comes from the wanted cell size and the root edge, and getCellSize
        // later turns it back into an edge length.
        level = Tessellatable.levelFor(cellSize, root.getSize());
        var pointCount = countPoints();

        // One empty list per stored point, so every vertex index in range has a list before shapes
        // are added.
        cellsByPoint = new HashMap<>();

        for (var index = 0; index < pointCount; index++) {
            cellsByPoint.put(index, new ArrayList<>());
        }

        var shapeIndex = 0;

        for (var path : mesh.paths) {
            // Empty paths add nothing and do not advance shapeIndex.
            if (CollectionUtil.isEmpty((Collection<?>) path.items)) {continue;}

            for (var indices : path.items) {
                var shape = new DelegatingShape(indices, mesh, shapeIndex);

                // The index still advances, so later shapes keep their position in path order.
                if (!shape.isValid()) {
                    shapeIndex++;
                    continue;
                }

                // Registration with create set to true also makes the missing octree cells along
                // the way.
                addShape(shape, true);
                cellsById.put(shapeIndex, shape);

                for (var index : shape.indices) {cellsByPoint.get(index).add(shape);}

                shapeIndex++;
            }
        }

        // All nodes start flagged on; measureVolume turns off the cells it finds points in.
        root.forEachNode(cell -> {
            cell.setFlag(FLAG_ON);
        });
    }

    /**
     * The point count is the buffer length over three; any mode without a packed buffer gives 0.
     */
    private int countPoints()
    {
        switch (storageMode)
        {
            case RANGE_SHORT:
            {
                return ((short[])buffer).length / 3;
            }
            case RANGE_FLOAT:
            {
                return ((float[])buffer).length / 3;
            }
            case RANGE_DOUBLE:
            {
                return ((double[])buffer).length / 3;
            }
            default:
            {
                return 0;
            }
        }
    }

    @Override
    public CloudOctreeNode createNode(SceneBox bounds)
    {
        var cell = cellFactory.apply(bounds);
        cell.setOwner(this);
        // Each new cell starts with no registered shapes.
        refCounts.put(cell, 0);

        return cell;
    }

    @Override
    public void setContext(Project2 observer) {
        this.observer = observer;
    }

    @Override
    public Project2 getContext()
    {
        return observer;
    }

    public CloudOctreeNode attachRoot(CloudOctreeNode cell)
    {
        // Only the first call with a LegacyRootNode succeeds; it detaches the node, resets its
        // state and refreshes it.
        if (root == null && cell instanceof LegacyRootNode) {
            root = (LegacyRootNode)cell;
            root.setParent((CloudOctreeNode)null);
            root.setState(FLAG_OFF);
            root.refresh();

            return root;
        }

        throw new InvalidOperationException(TESSELATOR_MESSAGES[1]);
    }

    public double nearestDistance(double x, double y, double z)
    {
        var count = countPoints();

        // Fewer than three stored points, which includes the empty case, means no distance can be
        // given.
        if (count < 3) {return Double.POSITIVE_INFINITY;}

        var min = Double.POSITIVE_INFINITY;
        var index = -1;

        switch (storageMode)
        {
            case RANGE_SHORT:
            {
                // A linear scan over all points; the strict comparison keeps the first of several
                // equally near points.
                for (var k = 0; k < count; k++) {
                    // The thousandths are scaled back by 0.001 to match the float and double
                    // branches.
                    var distance = GeometryUtil.distance((((short[])buffer)[3 * k] * 0.001f), (((short[])buffer)[3 * k + 1] * 0.001f), (((short[])buffer)[3 * k + 2] * 0.001f), x, y, z);

                    if (distance < min) {
                        min = distance;
                        index = k;
                    }
                }

                break;
            }
            case RANGE_FLOAT:
            {
                for (var k = 0; k < count; k++) {
                    var distance = GeometryUtil.distance(((float[])buffer)[3 * k], ((float[])buffer)[3 * k + 1], (((float[])buffer)[3 * k + 2]), x, y, z);

                    if (distance < min) {
                        min = distance;
                        index = k;
                    }
                }

                break;
            }
            case RANGE_DOUBLE:
            {
                for (var k = 0; k < count; k++) {
                    var distance = GeometryUtil.distance(((double[])buffer)[3 * k], ((double[])buffer)[3 * k + 1], (((double[])buffer)[3 * k + 2]), x, y, z);
                    if (distance < min) {
                        min = distance;
                        index = k;
                    }
                }

                break;
            }
        }

        if (index == -1) {
            return Double.POSITIVE_INFINITY;
        }

        if (cellsByPoint == null || cellsByPoint.size() == 0) {
            return Double.POSITIVE_INFINITY;
        }

        var cells = cellsByPoint.get(index);

        if (CollectionUtil.isEmpty((Collection<?>) cells)) {
            Log.LOGGER.error(TESSELATOR_MESSAGES[0]);

            return Double.POSITIVE_INFINITY;
        }

        // Only the shapes that use the nearest vertex are tested; the best distance so far is
        // passed on to each shape.
        var closest = Double.POSITIVE_INFINITY;
        var inside = true;

        for (var cell : cells)
        {
            var distance = cell.distanceTo(x, y, z, closest);

            if (distance < closest) {
                closest = distance;
                // The inside test is taken from whichever shape gave the smallest distance.
                inside = cell.contains(x, y, z);
            }
        }

        if (closest == Double.POSITIVE_INFINITY)
        {
            return closest;
        }

        // Points inside the best shape give a positive distance, points outside a negative one.
        return (inside ? 1 : -1) * closest;
    }

    public Result extract(Mat4d matrix, Project2 host, AbstractStore store, float range, double maxDistance, double tolerance, Task task, double weight)
    {
        // Samples of every distance field are sorted into three counts: infinite, below
        // maxDistance, and the rest.
        var exactCount = new Counter();
        var invalidCount = new Counter();
        var diagonalCount = new Counter();
        var progressOffset = (task != null ? task.getProgress() : 0);
        var percent = new Counter(0);
        var cellCounter = new Counter(0);
        var fields = new HashMap<Integer, DistanceField>();
        // Shared by all shapes while fields are built, then cleared once all cells are done.
        var grids = new HashMap();

        // Accepts every point, so no point is filtered out while fields are built.
        Predicate<CloudPoint> predicate = (item) ->
        {
            return true;
        };

        forEachCell(shape ->
        {
            var pauseDrawMessage = (task != null ? task.getPanel() : null);

            // The panel of the task decides whether a cell is skipped; skipped cells add nothing
            // to the counts or progress.
            if (CellPanel.shouldSkip(pauseDrawMessage)) return;
            if (!shape.isValid()) return;
            var field = shape.buildStroke(matrix, host, store, predicate, tolerance, range, grids);

            if (field == null) return;
            fields.put(shape.getIndex(), field);
            field.setCursor(shape.getIndex());

            // Only the padded X by Y samples of each field are classified.
            var count = field.paddedCellsX(false) * field.paddedCellsY(false);

            for (var k = 0; k < count; k++) {
                var distance = field.getDistance(k);

                // An infinite distance counts as invalid, one below maxDistance as exact, and any
                // other, including exactly maxDistance, as diagonal.
                if (distance == Float.POSITIVE_INFINITY) {
                    invalidCount.increment();
                }
                else if (distance < maxDistance) {
                    exactCount.increment();
                } else {
                    diagonalCount.increment();
                }
            }

            cellCounter.increment();

            // Progress goes out only when the whole percent changes, e.g. 50 of 200 cells gives
            // 0.25, and with offset 10 and weight 40 the panel shows min(10 + 0.25 * 40, 100) =
            // 20.
            var basePercent = (float)cellCounter.get() / getCellCount();
            var value = (int)(100 * basePercent);
            if (value == percent.get()) return;
            percent.set(value);

            if (task != null) task.getPanel().setProgress((int)Math.min(progressOffset + basePercent * weight, 100));
        });

        grids.clear();

        return new Result(exactCount.get(), invalidCount.get(), diagonalCount.get(), fields);
    }

    public long measureVolume()
    {
        // Without a root there is nothing to measure, so the count is 0.
        if (root == null) return 0;

        // Cells that are flagged off and have a linked cell are collected first and linked back
        // only after the visit ends, so the tree is not changed while it is being walked.
        var table = new HashMap<CloudOctreeNode, CloudOctreeNode>();

        root.visitNodes(cell ->
        {
            if (cell.getFlag() == FLAG_ON) return;
            if (cell.getLinked() == null) return;

            table.put(cell.getLinked(), cell);
        });

        for (var kv : table.entrySet())
        {
            kv.getKey().link(kv.getValue());
        }

        // Each shape is sampled at the edge length of a working-level cell.
        var stepSize = getCellSize();
        var volume = new LongValue(0L);

        forEachCell(shape ->
        {
            if (!shape.isValid()) return;

            shape.forEachPoint(point ->
            {
                // Only cells at the working level that this shape is registered in are counted.
                var cells = findCells(point.x, point.y, point.z, level, shape);

                if (CollectionUtil.isEmpty((Collection<?>)cells)) return;
                // The result counts sample points that fall in at least one such cell, not cell
                // volume.
                volume.setValue(volume.getValue() + 1);

                for (var cell : cells)
                {
                    // Cells that hold a point are turned off, and the flag is passed on from
                    // there.
                    cell.setFlag(FLAG_OFF);
                    cell.propagateFlag(FLAG_OFF, false, false);
                }
            }, (float)stepSize);
        });

        return volume.getValue();
    }

    /**
     * Registers the shape in the cells of the working level that its box meets; when asked, the
     * missing cells on the way down are made.
     */
    private void addShape(DelegatingShape shape, boolean create)
    {
        var box = shape.getBounds();
        // Shapes with an invalid box, or a missing root, are not registered.
        if (root == null || !SceneBox.isValid(box)) {return;}
        if (shape.subscribers == null) {shape.subscribers = ConcurrentHashMap.newKeySet();}

        root.visitNodes((Predicate<CloudOctreeNode>) cell ->
        {
            // Returning false here stops the visit from going below cells that miss the box.
            if (cell.getBounds().getIntersectionWith(box) == null) return false;

            // At the working level the shape is recorded in the cell and the cell count grows;
            // going deeper is not needed.
            if (cell.getDepth() >= level) {
                shape.subscribers.add(cell);
                refCounts.merge(cell, 1, Integer::sum);
                return false;
            }
            // Only children that meet the box and do not exist yet are made, so existing cells are
            // never replaced.
            if (create) {
                for (byte i = 0; i < 8; i++) {
                    if (cell.getChild(i) != null) continue;
                    var childBounds = new SceneBox(cell.getBoundingBoxOctreeOfChild(i));
                    if (childBounds.getIntersectionWith(box) != null) {cell.setChild(i, createNode(childBounds));}
                }
            }
            return true;
        });
    }

    /** The cells of the given depth holding the point that the shape is registered in (all such cells without a shape). */
    private List<CloudOctreeNode> findCells(double x, double y, double z, int depth, DelegatingShape shape)
    {
        var cells = new ArrayList<CloudOctreeNode>();
        if (root == null) {return cells;}

        // The nodes that hold the point, filtered below to one depth and to octree cells.
        var nodes = root.getConcernedNodes(x, y, z);
        if (nodes == null) {return cells;}

        for (var node : nodes) {
            if (node.getDepth() != depth || !(node instanceof CloudOctreeNode)) continue;
            // A null shape, or one with no subscribers, takes every cell at the depth; otherwise
            // only cells the shape is registered in.
            if (shape == null || shape.getSubscribers() == null || shape.getSubscribers().contains(node)) {cells.add((CloudOctreeNode) node);}
        }
        return cells;
    }

    // decodes the message table
    static
    {
        var encoded = "";
        var messages = new String[2];
        var count = 0;

        var encodedLength = encoded.length();
        var buffer = 0x40;

        for (var k = -1; ; )
        {
            k++;
            var c = encoded.substring(k, k + buffer).toCharArray();
            var e = 0x67;
            var i = 0;

            do
            {
                var mask = switch (i % 7) {
                    case 0 -> 18;
                    case 1 -> 9;
                    case 2 -> 114;
                    case 3 -> 58;
                    case 4 -> 37;
                    case 5 -> 73;
                    default -> 81;
                };
                c[i] ^= (char)(e ^ mask);
                i++;
            } while (i < c.length);

            messages[count++] = new String(c).intern();

            k += buffer;

            if (k >= encodedLength) break;
            buffer = encoded.charAt(k);
        }

        TESSELATOR_MESSAGES = messages;
    }

    /**
     * Entry 0 is logged when the nearest point has no shapes, and entry 1 is the text thrown by
     * attachRoot.
     */
    private static final String[] TESSELATOR_MESSAGES;
}
