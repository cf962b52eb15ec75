package unnamed;

import rv3D.NotNull;

import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;
import algo.segmentation.RvSlab2D_Boolean;

import app.filter.FilterRule;
import app.filter.SelectionFilter;

import octree.IOctree;
import octree.RvOctreeNode;
import octree.RvSlabOctree;
import octree.RvSlabOctreeNode;

import settings.RvAlgoSettings;

import tuples.Points.Point2i;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox2D;
import util.orga.RvConfigurationManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.util.Pair;

import org.jogamp.vecmath.Tuple3d;

public class SurfaceGenerator extends Element3
{
    private static final byte BIT_SIMPLIFY_POLYGON;
    private static final byte BIT_WITH_HOLES;
    private static final byte BIT_RECTANGULAR;
    private static final byte BIT_CREATE_TEXTURES;
    private static final byte BIT_USE_PANO_FOR_TEXTURES;
    private static final byte BIT_TRUST_PIVOT;
    private static final byte BIT_RESTRICTED_TO_PIVOT;
    public static final int MASK_SIMPLIFY_POLYGON;
    public static final int MASK_WITH_HOLES;
    public static final int MASK_RECTANGULAR;
    public static final int MASK_CREATE_TEXTURES;
    public static final int MASK_USE_PANO_FOR_TEXTURES;
    public static final int MASK_TRUST_PIVOT;
    public static final int MASK_RESTRICTED_TO_PIVOT;
    private static final long DEFAULT_FLAGS;

    private long flags;
    public void setSimplifyPolygon(final boolean value) { this.flags = CollectionUtil.setBit(SurfaceGenerator.BIT_SIMPLIFY_POLYGON, value, this.flags); }
    public void setWithHoles(final boolean value) { this.flags = CollectionUtil.setBit(SurfaceGenerator.BIT_WITH_HOLES, value, this.flags); }
    public void setRectangular(final boolean value) { this.flags = CollectionUtil.setBit(SurfaceGenerator.BIT_RECTANGULAR, value, this.flags); }
    public void setCreateTextures(final boolean value) { this.flags = CollectionUtil.setBit(SurfaceGenerator.BIT_CREATE_TEXTURES, value, this.flags); }
    public void setUsePanoForTextures(final boolean value) { this.flags = CollectionUtil.setBit(SurfaceGenerator.BIT_USE_PANO_FOR_TEXTURES, value, this.flags); }
    public void setTrustPivot(final boolean value) { this.flags = CollectionUtil.setBit(SurfaceGenerator.BIT_TRUST_PIVOT, value, this.flags); }
    public void setRestrictedToPivot(final boolean value) { this.flags = CollectionUtil.setBit(SurfaceGenerator.BIT_RESTRICTED_TO_PIVOT, value, this.flags); }

    public boolean simplifyPolygon() { return CollectionUtil.isBitSet(SurfaceGenerator.MASK_SIMPLIFY_POLYGON, this.flags); }
    public boolean withHoles() { return CollectionUtil.isBitSet(SurfaceGenerator.MASK_WITH_HOLES, this.flags); }
    public boolean rectangular() { return CollectionUtil.isBitSet(SurfaceGenerator.MASK_RECTANGULAR, this.flags); }
    public boolean createTextures() { return CollectionUtil.isBitSet(SurfaceGenerator.MASK_CREATE_TEXTURES, this.flags); }
    public boolean usePanoForTextures() { return CollectionUtil.isBitSet(SurfaceGenerator.MASK_USE_PANO_FOR_TEXTURES, this.flags); }
    public boolean trustPivot() { return CollectionUtil.isBitSet(SurfaceGenerator.MASK_TRUST_PIVOT, this.flags); }
    public boolean restrictedToPivot() { return CollectionUtil.isBitSet(SurfaceGenerator.MASK_RESTRICTED_TO_PIVOT, this.flags); }

    public double thickness;
    public double offset;
    public int sampleCount;
    public Vector3d axis;
    public double ratio;

    private static final float AREA_LIMIT = 500f;
    private static final int SAMPLE_CAP = 500;

    public SurfaceGenerator(final RenderJob host)
    {
        super(host);

        this.flags = SurfaceGenerator.DEFAULT_FLAGS;
        this.thickness = RvAlgoSettings.searchHalfThicknessDefault;
        this.offset = 0;
        this.sampleCount = 100;
        this.ratio = 0.9;
    }

    public SurfaceResult generateSurface(final int depth, final List<Constraint> constraints,
                                         final Predicate<CloudPoint> roiTest, final boolean exportTrace, final boolean emit, final Cache resultCache, final String normIndex)
    {
        SurfaceResult result = null;
        final int[] inner = AbstractModel.newMarker();

        result = this.generateSurfaceInternal(depth, constraints, roiTest, exportTrace, emit, resultCache, normIndex);

        if (result == null)
        {
            if (emit)
            {
                final SummaryReport details = new SummaryReport(this.host);
                details.setMode(Phase.DETECT);
                details.setValue(null);
                details.setStatus(Status.DONE_FAIL);

                RenderScheduler.notifyListeners(new OwnerRef(details));
            }

            return null;
        }

        final AxisFrame plane = result.frame;
        final BoundingCircle bounds = result.bounds;
        final List<GridTile> nodes = result.contours;

        if ((plane == null) || (bounds == null) || (nodes == null))
        {
            return null;
        }

        final Point3f offset = plane.origin();

        // trace the contours of the collected nodes on the plane
        final List<Contour> contours = SurfaceGenerator.traceContours(plane, nodes, bounds, RvAlgoSettings.searchSlabSize, offset,
                this.restrictedToPivot(), this.sampleCount, this.ratio, RvAlgoSettings.searchNbMosaiksMinPerHole, this.simplifyPolygon(), this.withHoles(), this.rectangular(),
                this.offset, this.file);

        result.setContours(contours);

        if (emit)
        {
            final SummaryReport details = new SummaryReport(this.host);
            details.setMode(Phase.DETECT);
            details.setValue(null);

            final List<Contour> contourList = result.getContours();

            if (!CollectionUtil.isEmpty(contourList))
            {
                double h = 0f;
                details.setStatus(Status.ONGOING);

                // without a marker the first element is read before hasNext is checked
                final Iterator<Contour> iterator = contourList.iterator();
                for (boolean unchecked = inner == null; unchecked || iterator.hasNext(); unchecked = false)
                {
                    h += Lists.length(iterator.next().length(false));
                }

                details.setGain(h);
                if (inner == null)
                {
                    details.setStatus(Status.DONE_FAIL);
                }
            } else
            {
                details.setStatus(Status.DONE_FAIL);
            }

            RenderScheduler.notifyListeners(new OwnerRef(details));
        }

        return result;
    }

    private SurfaceResult generateSurfaceInternal(final int depth, final List<Constraint> constraints,
                                                  final Predicate<CloudPoint> roiTest, final boolean exportTrace, final boolean emit, final Cache resultCache, final String normIndex)
    {
        int[] inner = AbstractModel.newMarker();
        final Point3d start = this.getStart();
        if (start == null)
        {
            return null;
        }

        Project2 project = null;
        if (resultCache != null)
        {
            project = resultCache.getProject();
        }

        final AxisFrame plane = this.findStartPlane(project, depth, constraints, roiTest);

        if (plane == null)
        {
            return null;
        }

        Log.Logger2.debug(SurfaceGenerator.MESSAGES[11] + plane.getOrigin() + SurfaceGenerator.MESSAGES[0] + plane.axisX()
                + SurfaceGenerator.MESSAGES[26] + plane.axisY() + SurfaceGenerator.MESSAGES[23] + plane.getNormal());

        SurfaceResult result;
        if (this.restrictedToPivot())
        {
            result = this.generateSurfaceFrames(plane, project, RvAlgoSettings.searchSlabSize, RvAlgoSettings.searchHalfNbSlabsPerAreaPerAxis, depth, constraints, roiTest, exportTrace, emit, resultCache, normIndex);
            if (inner != null)
            {
                return result;
            }
        }

        result = this.collectRegions(plane, project, RvAlgoSettings.searchSlabSize, RvAlgoSettings.searchHalfNbSlabsPerAreaPerAxis, depth, constraints, roiTest, false, emit, resultCache, normIndex);
        return result;

    }

    private SurfaceResult collectRegions(@NotNull final AxisFrame plane, final Project2 project, final double pointStep,
                                         final short spread, final int depth, final List<Constraint> constraints, final Predicate<CloudPoint> roiTest, final boolean exportTrace, final boolean emit, final Cache resultCache, final String normIndex)
    {
        final List<GridTile> plimit = new ArrayList<>();
        final int[] inner = AbstractModel.newMarker();
        final Map<String, TileRegion> clist = new HashMap<>();
        TickConfig last = null;

        Mesh blocks = null;
        if ((exportTrace) && (resultCache != null))
        {
            blocks = new Mesh(null);
            blocks.paths = new ArrayList<>();
            final MeshGroup path = new MeshGroup("");
            blocks.paths.add(path);
        }

        // a wide slab around the plane limits where probe items are searched
        final double extent = 100000.0;
        final List<Point3f> corners = new ArrayList<>();
        corners.add(new Point3f(plane.toPoint(-0.5 * extent, -0.5 * extent, -this.thickness)));
        corners.add(new Point3f(plane.toPoint(0.5 * extent, -0.5 * extent, -this.thickness)));
        corners.add(new Point3f(plane.toPoint(0.5 * extent, 0.5 * extent, -this.thickness)));
        corners.add(new Point3f(plane.toPoint(-0.5 * extent, 0.5 * extent, -this.thickness)));
        final BoxShape slab = new BoxShape(null, project);
        slab.set_DUM(corners, 2.0 * this.thickness);
        slab.doneCreating_DUM();
        final List<Constraint> filters = new ArrayList<>();
        filters.add(new FilterRule(new ShapeRegion(slab.asShape()), project));
        final double tileSize = (2 * spread + 1) * pointStep;
        final double probeStep = pointStep / 3.0;
        final QueryBuilder query = new QueryBuilder().setSource(project).setItems(filters).setExtraItems(constraints)
                .setFilter(roiTest).setDepth(1).setTarget(null, 0).setMapper((Function<CloudPoint, CloudPoint>) ParsedRecord::new)
                .setMapping((Map) null);
        final List<?> hits = this.getChannel().queryByRadius(query, probeStep, 1);
        if (CollectionUtil.isEmpty(hits))
        {
            return null;
        }

        final List<Point3d> probes = new ArrayList<>();
        final BoundingBox box = new BoundingBox();
        final Iterator<?> iterator = hits.iterator();
        for (boolean unchecked = inner == null; unchecked || iterator.hasNext(); unchecked = false)
        {
            final Point3d local = plane.toLocal(((CloudPoint) iterator.next()).getPosition());
            local.z = 0.95 * this.thickness;
            probes.add(local);
            box.include(new Point3d(local.x, local.y, -this.thickness));
            box.include(new Point3d(local.x, local.y, this.thickness));
        }

        if (!BoundingBox.isValid(box))
        {
            return null;
        }

        final Point3d min = box.getMin();
        box.include(new Point3d(min.x - probeStep, min.y - probeStep, 0.0));
        final RvSlabOctree grid = new RvSlabOctree(box, tileSize, project);
        final int level = IOctree.getDepth(tileSize, grid.getRoot().getNodeSize()) - grid.getRoot().getDepth();
        TileRegion region = null;
        for (final Point3d probe : probes)
        {
            final RvOctreeNode cell = grid.getAllowedNodeByPath(grid.getNodePathContainingPoint(probe.x, probe.y, probe.z, level), true, true);
            if ((cell instanceof RvSlabOctreeNode leaf) && (leaf.getSlabArea() == null))
            {
                final Point3d center = cell.getBoundingBoxCenter3d();
                final short u = (short) (int) Math.floor(center.x / tileSize);
                final short v = (short) (int) Math.floor(center.y / tileSize);
                final String key = u + "" + v;
                final TileRegion tile = new TileRegion(u, v, spread, (float) pointStep, (float) this.thickness, plane);
                clist.put(key, tile);
                if ((u == 0) && (v == 0))
                {
                    region = tile;
                }
            }
        }

        final int size = clist.size();
        Log.info(SurfaceGenerator.MESSAGES[24] + size);
        final BoundingCircle amp = new BoundingCircle();
        for (final TileRegion tile : clist.values())
        {
            if (tile.search(this.getChannel(), project, depth, constraints, roiTest))
            {
                if (exportTrace && (tile.createShape(project) != null))
                {
                    last = TraceExport.trace(tile.buildRoute(), blocks, last, resultCache, normIndex, SurfaceGenerator.MESSAGES[21]);
                }

                final BoundingCircle candidate = tile.getResult();
                final List<GridTile> seed = tile.getNodes();
                if ((BoundingCircle.isValid(candidate)) && (seed != null))
                {
                    plimit.addAll(seed);
                    amp.merge(candidate);
                    tile.expand(clist);
                }
            }
        }

        if (!BoundingCircle.isValid(amp))
        {
            return null;
        }

        final SurfaceResult result = new SurfaceResult();
        result.bounds = amp;
        result.contours = plimit;
        result.trace = last;
        result.frame = plane;
        result.startTile = region;
        result.tiles = clist;
        result.step = pointStep;
        result.span = spread;
        result.project = project;
        if (region != null)
        {
            final Point3d startPos = plane.getOrigin();
            final short[] coord = GridTile.gridIndex(startPos.x, startPos.y, startPos.z, plane, pointStep);
            result.node = region.getNodeAt(coord[0], coord[1]);
        }

        return result;
    }

    private SurfaceResult generateSurfaceFrames(@NotNull final AxisFrame plane, final Project2 project, final double pointStep,
                                                final short spread, final int depth, final List<Constraint> constraints, final Predicate<CloudPoint> roiTest, final boolean exportTrace, final boolean emit, final Cache resultCache, final String normIndex)
    {
        BoundingCircle amp = new BoundingCircle();
        int[] inner = AbstractModel.newMarker();
        List<GridTile> plimit = new ArrayList<>();
        Map<String, TileRegion> clist  = new HashMap<>();
        TickConfig last = null;

        Mesh blocks = null;
        if ((exportTrace) && (resultCache != null))
        {
            blocks = new Mesh(null);
            blocks.paths = new ArrayList<>();
            MeshGroup path = new MeshGroup("");
            blocks.paths.add(path);
        }

        boolean abort = false;
        boolean bang = true;
        TileRegion region = null;
        TileRegion active;

        while (!abort)
        {
            if (Element3.isAnyBusy(this))
            {
                if ((last != null) && (ApplicationState.getWorkspace() != null))
                {
                    final List entries = new ArrayList<>();
                    entries.add(last);
                    ApplicationState.getWorkspace().fireEvent(EventType.DELETE_ITEMS, entries);
                }

                return null;
            }

            active = null;

            if (!bang)
            {
                // continue with the first region that has not been searched yet
                final Iterator<Map.Entry<String, TileRegion>> iterator = clist.entrySet().iterator();
                for (boolean unchecked = inner == null; unchecked || iterator.hasNext(); unchecked = false)
                {
                    final Map.Entry<String, TileRegion> entry = iterator.next();
                    final TileRegion candidate = entry.getValue();
                    if (!candidate.isSearching())
                    {
                        active = candidate;
                        break;
                    }
                }
            } else
            {
                final short upper = 0;
                final short lower = 0;
                final String key = upper + "" + lower;
                active = new TileRegion(upper, lower, spread, (float) pointStep, (float) this.thickness, plane);
                active.setTarget(plane.getOrigin());
                region = active;
                clist.put(key, active);
            }

            if (active == null)
            {
                abort = true;
                if (inner != null)
                {
                    break;
                }
            }

            boolean candidateSet = false;
            final List<Point2i> sample = active.getPath();
            if ((bang) || (!CollectionUtil.isEmpty(sample)))
            {
                candidateSet = active.search(this.getChannel(), project, depth, constraints, roiTest);
            }

            bang = false;
            if (candidateSet)
            {
                if ((exportTrace) && (resultCache != null))
                {
                    last = TraceExport.trace(active != null ? active.buildRoute() : null, blocks, last, resultCache, normIndex, SurfaceGenerator.MESSAGES[6]);
                }

                final BoundingCircle candidate = active.getResult();
                final List<GridTile> seed = active.getNodes();
                if ((BoundingCircle.isValid(candidate)) && (seed != null))
                {
                    plimit.addAll(seed);
                    amp.include(candidate.min());
                    amp.include(candidate.max());
                    active.expand(clist);
                }

                if ((amp != null) && !abort)
                {
                    final float a = (float) ((amp.max().x - amp.min().x) * pointStep);
                    final float b = (float) ((amp.max().y - amp.min().y) * pointStep);
                    if (a * b > SurfaceGenerator.AREA_LIMIT)
                    {
                        Log.Logger2.debug(SurfaceGenerator.MESSAGES[3] + a + SurfaceGenerator.MESSAGES[14] + b
                                + SurfaceGenerator.MESSAGES[22] + (a * b) + SurfaceGenerator.MESSAGES[15]);
                    }
                }

                if (emit)
                {
                    final SummaryReport details = new SummaryReport(this.host);
                    details.setMode(Phase.PROPAG);
                    details.setStatus(Status.ONGOING);
                    details.setValue(null);

                    if (plimit != null)
                    {
                        details.setGain(plimit.size() * pointStep * pointStep);
                    }

                    RenderScheduler.notifyListeners(new OwnerRef(details));
                }
            }
        }

        if ((amp != null) && amp.isValid() && (plimit != null))
        {
            final SurfaceResult result = new SurfaceResult();
            result.bounds = amp;
            result.contours = plimit;
            result.trace = last;
            result.frame = plane;
            result.startTile = region;
            result.tiles = clist;
            result.step = pointStep;
            result.span = spread;
            result.project = project;
            Point3d startPos = region != null ? region.getTarget() : null;

            if (startPos == null)
            {
                Log.Logger2.error(SurfaceGenerator.MESSAGES[10]);
                if (inner != null)
                {
                    return result;
                }
            }

            final short[] coord = GridTile.gridIndex(startPos.x, startPos.y, startPos.z, plane, pointStep);
            result.node = region.getNodeAt(coord[0], coord[1]);
            return result;
        } else
        {
            return null;
        }
    }

    private AxisFrame findStartPlane(final Project2 project, final int depth, final List<Constraint> constraints, final Predicate<CloudPoint> roiTest)
    {
        AxisFrame startFrame = null;
        if (!CollectionUtil.isNull(this.axis))
        {
            final Point3d startPoint = OpenProjects.resolve(this.start, this.target, project);
            final Vector3d up = OpenProjects.resolve(this.style, this.target, project);
            final Vector3d centralAxis = OpenProjects.resolve(this.axis, this.target, project);
            final Vector3d spineDir = new Vector3d(centralAxis);
            spineDir.normalize();
            if ((up != null) && (GeometryUtil.dot((tuples.Vector3) spineDir, (tuples.Vector3) up) < 0d))
            {
                spineDir.negate();
            }

            startFrame = new AxisFrame();
            startFrame.setOrigin((Tuple3d) startPoint);
            startFrame.setVerticalAxis((tuples.Vector3) spineDir, false);

            if (!this.trustPivot())
            {
                final double unit = 0.5D;
                final double height = 0.5D;
                final double projectedDepth = Settings4.slabWidth;
                final double modelWidth = Settings4.slabWidth;
                final double projectedHeight = Settings4.slabHeight;
                final double modelHeight = Settings4.slabHeight;
                final int sliceCount = Settings4.sliceCount;
                final boolean showSurface = true;
                final boolean hasProject = true;
                final int sliceMode = Settings4.sliceMode;
                final int sampleTie = 1;
                final boolean[] pickMode = new boolean[] { true, false };
                final boolean disabled = false;
                final int refineSteps = 0;

                final Pair<SurfaceSampler, AxisFrame[]> slice = SurfaceGenerator.searchBestSlice(startFrame, this.start,
                       this.target, this.getChannel(), projectedDepth, modelWidth, projectedHeight, modelHeight,
                       unit, height, sliceCount, showSurface, hasProject, sliceMode, sampleTie, disabled, pickMode, false
                        , refineSteps);

                if (slice == null)
                {
                    return startFrame;
                }

                final AxisFrame[] output = slice.getValue();
                if ((output != null) && (output[0] != null))
                {
                    startFrame = output[0];
                }
            }

            return startFrame;
        }

        return Ray.traceBetween(this.getStart(), this.style, this.target, project, RvAlgoSettings.seedNormalSearchRadius, this.getChannel(), depth, constraints, roiTest,
                true, true, 0.0001);
    }

    private static List<Contour> traceContours(final @NotNull AxisFrame plane, final @NotNull List<GridTile> nodes,
                                               final BoundingCircle glimit, final double step, final Point3f dmax, final boolean singleRegion, final int extend, final double foo, final int minRange, final boolean moor, final boolean augment, final boolean bypassGuard, final double tolerance, final Path exportDir)
    {
        long cursorSearch = System.currentTimeMillis();
        final int[] inner = AbstractModel.newMarker();
        final RvGrid2D handle = RvGrid2D.createAndProcessGrid_mosaiq(plane, SurfaceGenerator.toSlabs(plane, nodes, step), glimit, step, extend, foo);
        if (handle == null)
        {
            Log.Logger2.debug(SurfaceGenerator.MESSAGES[1]);
            return null;
        }

        if (exportDir != null)
        {
            final String name = SurfaceGenerator.MESSAGES[8] + ImageFormat.PNG.getExtension();
            final Path flags = exportDir.resolve(name);
            handle.saveTopologyImage(flags.toString(), 50);
        }

        final Map<Integer, Pair<Integer, Double>> guide = new HashMap<>();

        final Iterator<Map.Entry<Integer, List<RvCell2D>>> buckets = handle.distinctForms().entrySet().iterator();
        for (boolean unchecked = inner == null; unchecked || buckets.hasNext(); unchecked = false)
        {
            final Map.Entry<Integer, List<RvCell2D>> all = buckets.next();
            final int startPos = all.getKey();
            final List<RvCell2D> hist = all.getValue();
            if (CollectionUtil.isEmpty(hist) && (inner != null))
            {
                continue;
            }

            double max = 0f;
            final int clim = hist.size();
            if ((extend > 0) && (clim < extend) && (inner != null))
            {
                continue;
            }

            if (foo > 0f)
            {
                max = handle.getWeight(hist, startPos);
                if ((max < foo) && (inner != null))
                {
                    continue;
                }
            }

            guide.put(startPos, new Pair<>(clim, max));
        }

        final Point3f manual = plane.globalToLocal(dmax);
        final RvCell2D anchor = handle.getConcernedCell(manual.x, manual.y);
        if (singleRegion)
        {
            if ((anchor == null) || !guide.containsKey(anchor.getFormIndex()))
            {
                Log.Logger2.debug(SurfaceGenerator.MESSAGES[16]);
                return null;
            }

            final Pair<Integer, Double> mask = guide.get(anchor.getFormIndex());
            guide.clear();
            guide.put(anchor.getFormIndex(), mask);
        }

        final List<Contour> clist = new ArrayList<>();
        int seq = 0;

        final Iterator<Map.Entry<Integer, Pair<Integer, Double>>> regions = guide.entrySet().iterator();
        for (boolean unchecked = inner == null; unchecked || regions.hasNext(); unchecked = false)
        {
            final Map.Entry<Integer, Pair<Integer, Double>> all = regions.next();
            final int startPos = all.getKey();
            final Pair<Integer, Double> tail = all.getValue();
            Log.Logger2.debug(SurfaceGenerator.MESSAGES[9] + startPos);
            final List<RvArrayPoint3f> path = handle.getFormPolygonalDescriptionWithHoles(startPos, plane, minRange, augment, bypassGuard, tolerance, exportDir, String.valueOf(startPos));
            final long elapsed = System.currentTimeMillis() - cursorSearch;
            Log.Logger2.debug(SurfaceGenerator.MESSAGES[19] + elapsed + SurfaceGenerator.MESSAGES[12]);
            cursorSearch = System.currentTimeMillis();
            if ((path == null) || (path.isEmpty()))
            {
                Log.Logger2.debug(SurfaceGenerator.MESSAGES[20] + startPos);
                if (inner != null)
                {
                    continue;
                }
            }

            ++seq;
            final Contour poly = SurfaceGenerator.buildPolyline(plane, path, moor);
            if (poly != null)
            {
                final String count = String.valueOf(tail.getKey());
                final String measure = CollectionUtil.formatDouble(tail.getValue().doubleValue(), 2);
                poly.setLabel(SurfaceGenerator.MESSAGES[4] + seq + SurfaceGenerator.MESSAGES[25] + count + SurfaceGenerator.MESSAGES[17] + measure);
                clist.add(poly);
            }
        }

        return clist;
    }

    private static Contour buildPolyline(final @NotNull AxisFrame plane, final @NotNull List<RvArrayPoint3f> lines, final boolean moor)
    {
        final int[] inner = AbstractModel.newMarker();
        long start = System.currentTimeMillis();
        String result = "";
        if (lines.size() > 1)
        {
            result = SurfaceGenerator.MESSAGES[2] + (lines.size() - 1) + SurfaceGenerator.MESSAGES[7];
        }

        Log.Logger2.debug(SurfaceGenerator.MESSAGES[27] + result);
        final List<Polyline> slist = new ArrayList<>();
        final Iterator<RvArrayPoint3f> tail = lines.iterator();

        // project every point onto the plane
        for (boolean unchecked = inner == null; unchecked || tail.hasNext(); unchecked = false)
        {
            final RvArrayPoint3f segment = tail.next();
            final Polyline calc = new Polyline();
            slist.add(calc);
            int i = 0;

            for (boolean uncheckedPoint = inner == null; uncheckedPoint || (i < segment.size()); uncheckedPoint = false)
            {
                final Point3f cross = segment.get(i);
                final double u = plane.getLocalX(cross.x, cross.y, cross.z);
                final double v = plane.getLocalY(cross.x, cross.y, cross.z);
                calc.add(new Point3f(plane.toPoint(u, v, 0d)));
                ++i;
            }
        }

        final List<Polyline> uirange = new ArrayList<>();
        final Iterator<Polyline> projected = slist.iterator();

        for (boolean unchecked = inner == null; unchecked || projected.hasNext(); unchecked = false)
        {
            final Polyline segment = projected.next();
            Polyline calc = segment;
            if (moor)
            {
                calc = Lists.simplify(segment, false);
            }

            // too short lines are skipped, a too short first line drops the whole contour
            if (calc.size() <= 3)
            {
                if (CollectionUtil.isEmpty(uirange))
                {
                    return null;
                }

                continue;
            }

            if (!CollectionUtil.isEmpty(uirange))
            {
                uirange.add(calc);

                if (inner != null)
                {
                    continue;
                }
            }

            uirange.add(calc);
        }

        Contour panels = new Contour(null);
        panels.lines = uirange;
        final long elapsed = System.currentTimeMillis() - start;
        Log.Logger2.debug(SurfaceGenerator.MESSAGES[13] + elapsed + SurfaceGenerator.MESSAGES[5]);
        start = System.currentTimeMillis();
        return panels;
    }

    /** The nodes as the 001 slabs of the plane (as RvSlabArea fills them), their points smudged into mosaiks. */
    private static List<RvSlab2D_Boolean> toSlabs(final AxisFrame plane, final List<GridTile> nodes, final double step)
    {
        final RvConfigurationManager slabs = new RvConfigurationManager();
        final RvBoundingBox2D bounds = new RvBoundingBox2D();
        final Point3d local = new Point3d();
        final short[] index = new short[2];
        for (final GridTile node : nodes)
        {
            for (final Point3f p : node.cellsFor(plane))
            {
                RvSlab2D_Boolean.processPoint(p.x, p.y, p.z, plane, step, slabs, bounds, local, index,
                        Short.MIN_VALUE, Short.MAX_VALUE, Short.MIN_VALUE, Short.MAX_VALUE);
            }
        }

        final List<RvSlab2D_Boolean> list = new ArrayList<>();
        for (final Map.Entry<Object, Object> entry : slabs.getiterableSet())
        {
            final RvSlab2D_Boolean slab = (RvSlab2D_Boolean) entry.getValue();
            slab.smudge();
            list.add(slab);
        }

        return list;
    }

    public static Pair<SurfaceSampler, AxisFrame[]> searchBestSlice(@NotNull AxisFrame plane, final Point3d position, final Project2 project, final AbstractStore normalized,
                                                                    final double minWidth, final double minHeight, final double maxWidth, final double maxHeight,
                                                                    final double p, final double q, final int sliceCount, final boolean showSurface, final boolean disabled,
                                                                    final int sliceMode, final int state, final boolean hasProject, final boolean[] modeA, final boolean endstop, final int mode)
    {
        if (!disabled)
        {
            final Point3d initPosition = plane.getOrigin();
            final Ray ray = Ray.fromScene(initPosition, project, 0.1, normalized, 2, null,
                    SelectionFilter.conditionalPredicate(false, 0), true, true);
            if ((ray != null) && (ray.direction != null) && (ray.distance < 0.01))
            {
                plane = new AxisFrame(plane.getAdjustedCartesian(plane.getOrigin(), ray.direction));
            }
        }

        final SurfaceSampler sampler = SurfaceGenerator.createSlab(plane, normalized, project, minWidth, minHeight, maxWidth, maxHeight, q, p, state);
        final AxisFrame[] frames = SurfaceGenerator.refineSlice(sampler, project, plane, position, maxWidth, maxHeight, p, q, sliceCount, showSurface, disabled, sliceMode, state, hasProject, modeA, endstop, mode);
        return new Pair<>(sampler, frames);
    }

    private static AxisFrame[] refineSlice(@NotNull final SurfaceSampler sampler, final Project2 project, final AxisFrame plane, final Point3d center,
                                           final double maxWidth, final double maxHeight, final double p, final double q, final int sliceCount,
                                           final boolean showSurface, final boolean disabled, final int sliceMode, final int state,
                                           final boolean hasProject, final boolean[] modeA, final boolean reverse, final int rotation)
    {
        final Histogram data = sampler.getPrimaryGrid();
        final int params = sampler.getMidIndex();
        final int clim = 1 + 2 * params;
        final int[] inner = AbstractModel.newMarker();
        final double split = q / 2;
        final int angles = (int) (split / (q / clim));
        final Counter connectors = new Counter();
        final Counter strands = new Counter();
        final BooleanValue modeB = new BooleanValue();
        final AxisFrame[] out = new AxisFrame[1];
        final Consumer<AxisFrame[]> consumer = (final AxisFrame[] value) -> {
            value[0] = null;
            value[0] = SurfaceGenerator.tryCandidate(sampler, project, plane, center, maxWidth, maxHeight,
                sliceCount, showSurface, disabled, p, connectors.get(), strands.get(), sliceMode, angles, modeB.getValue(), state, maxWidth / 2, maxHeight / 2);
        };
        final Point3f origin = plane.origin();
        final AxisFrame[] holder = new AxisFrame[2];
        holder[0] = null;
        holder[1] = null;
        connectors.set(params);

        if (hasProject)
        {
            for (int pos = 0; pos < 2; ++pos)
            {
                if (modeA[pos])
                {
                    modeB.setValue(false);
                    strands.set(pos == 0 ? data.getCounts().length - 1 : 0);
                    consumer.accept(out);
                    holder[pos] = out[0];
                }
            }

            if (inner != null)
            {
                return holder;
            }
        }

        modeB.setValue(true);

        if (reverse)
        {
            strands.set(rotation == 1 ? clim - 1 : 0);
            consumer.accept(out);
            holder[0] = out[0];
            if (inner != null)
            {
                return holder;
            }
        }

        AxisFrame base = null;
        AxisFrame derive = null;
        strands.set(clim - 1);
        consumer.accept(out);
        derive = out[0];
        if (state != 3)
        {
            strands.set(0);
            consumer.accept(out);
            base = out[0];
        }

        // keep the candidate whose origin lies nearer to the original origin
        if (derive != null)
        {
            holder[0] = derive;
            if (base != null)
            {
                final double v1 = GeometryUtil.distance(origin, derive.getOrigin(), derive.getNormal());
                final double v2 = GeometryUtil.distance(origin, base.getOrigin(), base.getNormal());
                if (v2 < v1)
                {
                    holder[0] = base;
                }
            }
        } else
        {
            holder[0] = base;
        }

        return holder;
    }

    private static AxisFrame tryCandidate(final SurfaceSampler sampler, final Project2 depth, final AxisFrame plane, final Point3d limitScale,
                                          final double cellWidth, final double sliceMin, final int sliceMax, final boolean disabled, final boolean hasProject,
                                          final double minWidth, final int fromIdx, final int toIdx, final int sliceMode, final int bisect,
                                          final boolean useBisect, final int slabCount, final double blend, final double maxLimit)
    {
        final int[] inner = AbstractModel.newMarker();
        final double offset = 0.2D;
        final Histogram secondary = sampler.getSecondaryGrid();
        final double upper = secondary.getBinWidth();
        final int binTick = secondary.getBinCount();
        final double bRange = secondary.getMinValue();
        final int lower = (int) Math.ceil(minWidth / upper);
        final int direction = toIdx < fromIdx ? -1 : 1;
        final int[] counts = secondary.getCounts();
        int ticks = 0;
        int index = 0;

        for (boolean unchecked = inner == null; unchecked || (index < counts.length); unchecked = false)
        {
            if (counts[index] > ticks)
            {
                ticks = counts[index];
            }

            ++index;
        }

        final int marginCheck = Math.max((int) (offset * ticks), sliceMode);
        int fit = -1;
        boolean center = true;
        switch (slabCount)
        {
            case 2:
                if (useBisect && (bisect != -1))
                {
                    fit = Histogram.findPeakInRange(counts, bisect, lower, binTick, marginCheck);
                }

                fit = Histogram.findNearestPeak(counts, fromIdx, toIdx, binTick, fit, false, 0);

                if (inner != null)
                {
                    break;
                }
                // falls through
            case 3:
                fit = Histogram.findNearestPeak(counts, toIdx,
                        direction > 0 ? Math.max(fromIdx - lower, 0) : Math.min(fromIdx + lower, counts.length - 1),
                        binTick, -1, true, marginCheck);
                center = false;
                if (inner != null)
                {
                    break;
                }
                // falls through
            default:
                if (useBisect && (bisect != -1))
                {
                    fit = Histogram.findPeakInRange(counts, bisect, lower, binTick, marginCheck);
                }

                if (fit == -1)
                {
                    fit = Histogram.findNearestPeak(counts, fromIdx, toIdx, binTick, fit, true, marginCheck);
                }
        }

        if (fit == -1)
        {
            return null;
        }

        final int showFit = fit - bisect;
        sampler.regroup(fit, minWidth);
        final double slabWidth = bRange + (fit + 0.5d)*upper;
        AxisFrame crop = sampler.fitPlane(plane, cellWidth, sliceMin, depth, limitScale, sliceMax, slabWidth, disabled, hasProject, center);
        if (crop == null)
        {
            return null;
        }

        sampler.search(crop, upper, binTick, showFit, blend, maxLimit);

        return crop;
    }

    private static SurfaceSampler createSlab(@NotNull final AxisFrame plane, final AbstractStore channel, final Project2 project, final double r,
                                             final double w, final double b, final double minor, final double major, final double windowExtent,
                                             final int slabRotate)
    {
        final int sizeU = 1;
        final int sizeV = 1;
        final double spacingU = r * sizeU;
        final double spacingV = w * sizeV;
        final BoxShape target = BoxShape.createWithName(plane, project, spacingU / 2f, spacingV / 2f, major / 2f, "",
                -1f, false, false, false, false, false);
        final FilterRule spec = new FilterRule(new ShapeRegion(target.asShape()), project);
        final List<Constraint> filters = new ArrayList<>();
        filters.add(spec);
        final int optimalLimit = 500;
        final SurfaceSampler cropPlane = new SurfaceSampler(channel, filters, SliceItem::new);
        final double upper = major / 1001;
        int snapOff = (int) Math.ceil(windowExtent / upper);

        if (slabRotate == 3)
        {
            snapOff = 20;
        }

        cropPlane.search(plane, upper, optimalLimit, snapOff, b / 2, minor / 2);
        return cropPlane;
    }

    private static final String[] MESSAGES;
    static
    {
        final String[] decoded = new String[28];
        int count = 0;
        String encoded = "";
        int length = "".length();
        char chunkLength = '\u0006';
        int pos = -1;
        int key = 48;
        boolean secondBlock = false;

        // the messages are stored as length-prefixed chunks in two blocks with different keys
        while (true)
        {
            ++pos;
            final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do
            {
                final int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 31;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    case 4:
                        mask = 123;
                        break;
                    case 5:
                        mask = 81;
                        break;
                    default:
                        mask = 107;
                        break;
                }

                chars[index] = (char) (chars[index] ^ (key ^ mask));
                ++index;
            } while (index < chars.length);

            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < length)
            {
                chunkLength = encoded.charAt(pos);
                continue;
            }

            if (secondBlock)
            {
                break;
            }

            encoded = "";
            length = "".length();
            chunkLength = '\u0006';
            pos = -1;
            key = 14;
            secondBlock = true;
        }

        MESSAGES = decoded;

        byte nextBit = 0;
        BIT_SIMPLIFY_POLYGON = nextBit++;
        BIT_WITH_HOLES = nextBit++;
        BIT_RECTANGULAR = nextBit++;
        BIT_CREATE_TEXTURES = nextBit++;
        BIT_USE_PANO_FOR_TEXTURES = nextBit++;
        BIT_TRUST_PIVOT = nextBit++;
        BIT_RESTRICTED_TO_PIVOT = nextBit++;

        if (nextBit > 64)
        {
            Log.Logger2.error(SurfaceGenerator.MESSAGES[18] + nextBit);
        }

        MASK_SIMPLIFY_POLYGON = 1 << SurfaceGenerator.BIT_SIMPLIFY_POLYGON;
        MASK_WITH_HOLES = 1 << SurfaceGenerator.BIT_WITH_HOLES;
        MASK_RECTANGULAR = 1 << SurfaceGenerator.BIT_RECTANGULAR;
        MASK_CREATE_TEXTURES = 1 << SurfaceGenerator.BIT_CREATE_TEXTURES;
        MASK_USE_PANO_FOR_TEXTURES = 1 << SurfaceGenerator.BIT_USE_PANO_FOR_TEXTURES;
        MASK_TRUST_PIVOT = 1 << SurfaceGenerator.BIT_TRUST_PIVOT;
        MASK_RESTRICTED_TO_PIVOT = 1 << SurfaceGenerator.BIT_RESTRICTED_TO_PIVOT;

        DEFAULT_FLAGS = SurfaceGenerator.MASK_SIMPLIFY_POLYGON | SurfaceGenerator.MASK_WITH_HOLES | SurfaceGenerator.MASK_TRUST_PIVOT | SurfaceGenerator.MASK_RESTRICTED_TO_PIVOT;
    }
}
