package unnamed;

import rv3D.NotNull;

import app.filter.FilterRule;
import app.filter.SelectionFilter;

import tuples.Vectors.Vector3f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javafx.util.Pair;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

public class ContourSurface extends BaseCompliance {
	private ProjectItem ship;
	public ProjectItem getNode() {
	return ship;
}

public void setNode(ProjectItem ship) {
	this.ship = ship;
}

public LineSegment getMainCurve() {
	return goals;
}

public LineSegment getHighlightCurve() {
	return hover;
}

public SpacingGroup getOwner2() {
	return owner;
}

public void setSlot(int slot) {
	this.slot = slot;
}

public int getSlot() {
	return slot;
}

	private LineSegment goals;
	private LineSegment hover;
	private final Project2 world;
	private final SpacingGroup owner;
	private int slot;

	public ContourSurface(@NotNull SpacingGroup owner, @NotNull LineSegment stroke, ProjectItem ship, String name) {
		super(name);
		this.owner = owner;
		LineSegment goals = new ShapeNode(stroke.getProject(), this);
		goals.setEndpoints(stroke.getEndpoint(0, false), stroke.getEndpoint(1, false), stroke.getWidth(false));
		goals.update();
		this.goals = goals;
		this.goals.setVisible(true);
		this.ship = ship;
		this.world = stroke.getProject();
	}

	public ContourSurface(@NotNull SpacingGroup owner, @NotNull Taper taper, Project2 project, String name, ProjectItem ship) {
		super(name);
		this.owner = owner;
		this.world = project;
		this.ship = ship;
		Pair<Point3d, Point3d> endpoints = taper.getEndpoints();
		if (endpoints == null) {
			return;
		}
		goals = new ShapeNode(project, this);
		goals.setVisible(true);
		goals.setLabel(name, false);
		goals.setEndpoints(endpoints.getKey(), endpoints.getValue(), taper.getWidth());
		goals.update();
	}

	public ContourSurface(@NotNull SpacingGroup owner, @NotNull tuples.Point3 start, @NotNull tuples.Point3 end, double width, Project2 project, String name,
			ProjectItem ship) {
		super(name);
		this.owner = owner;
		this.world = project;
		this.ship = ship;
		goals = new ShapeNode(project, this);
		goals.setVisible(true);
		goals.setLabel(name, false);
		goals.setEndpoints(start.toPoint3d(), end.toPoint3d(), width);
		goals.update();
	}

	@Override
	public Collection<MenuItem> query(@NotNull PointerContext frame) {
		if (Workspace.getCurrent() == null) {
			return Collections.emptyList();
		}
		ExportableComponent source = null;
		Attributed provider;
		if ((provider = frame.getProvider()) instanceof TrackNode) {
			source = ((TrackNode) provider).getContent();
		} else if ((provider = frame.getProvider()) instanceof ShapeNode) {
			source = ((ShapeNode) provider).getSource();
		}
		if (source == null) {
			return Collections.emptyList();
		}
		ContourSurface engine = source instanceof ContourSurface ? (ContourSurface) source : null;
		if (engine == null) {
			return null;
		}
		List<MenuItem> bag = new ArrayList();
		Runnable op = () -> {
			engine.start(false, false, null, 0.0, null);
		};
		bag.add(new ActionItem(new LocalizedMessage(stringTable2[1]), false, "", op));
		return bag;
	}

	@Override
	public String getTypeName() {
		return stringTable2[5];
	}

	@Override
	public ProjectItem getOwner() {
		if (goals == null) {
			return null;
		}
		double pad = 0.1;
		LineSegment handle = new LineSegment(null, world);
		handle.setLabel(goals.getName(), false);
		handle.setEndpoints(goals.getEndpoint(0, false), goals.getEndpoint(1, false), goals.getWidth(false) + pad);
		handle.update();
		return handle;
	}

	@Override
	public AxisFrame getSettings() {
		if (goals == null) {
			return null;
		}
		AxisFrame basis = new AxisFrame(owner.getSettings());
		basis.setOrigin((Tuple3f) goals.getPosition());
		return basis;
	}

	@Override
	public Set<ProjectItem> getItems() {
		Set<ProjectItem> flags = new HashSet();
		if (goals != null) {
			flags.add(goals);
		}
		return flags;
	}

	@Override
	public void start(boolean forward, boolean planar, CellPanel element, double dist, Runnable done) {
		if (!checkCompliance(forward, planar)) {
			if (done != null) {
				done.run();
			}
			return;
		}
		Vector3f pivot = goals.getDirection(planar);
		Path dir = Context.createWorkDir();
		FileUtil.ensureDir(dir);
		FileUtil.clearDir(dir, false);
		AxisFrame frame = new AxisFrame();
		frame.setOrigin((Tuple3f) goals.getVertex(0, false));
		frame.setAxes(pivot, false);
		double duration = goals.getLength(false);
		int layers = (int) Math.ceil(duration / 0.05) + 1;
		double pad = 3f * goals.getWidth(false);
		SceneBox grid = new SceneBox(-pad, -pad, 0.0, pad, pad, duration);
		ItemTable prev = null;
		ItemTable[] maps = new ItemTable[layers];
		Map<TileNode, TileNode> cache = new HashMap();
		Cache previous = null;
		// one slice every 0.05 along the segment
		for (int p = 0; p < layers; p++) {
			Log.info(getName() + stringTable2[2] + (p + 1) + stringTable2[0] + layers);
			ItemTable res = traceLayer(frame, p * 0.05, grid, PatternDetector.presetPoints, prev, dir, previous, cache);
			prev = res;
			if (res != null) {
				maps[p] = res;
			}
		}
		if (!CollectionUtil.isEmpty(cache)) {
			TileNode.releaseAll(cache);
		}
		if (CollectionUtil.isEmptyArray(maps)) {
			if (done != null) {
				done.run();
			}
			return;
		}
		connectLayers(maps, layers, Context.getCurrentPattern().getProject().getStore().open());
		if (done != null) {
			done.run();
		}
		Context.cleanup();
	}

	private ItemTable traceLayer(@NotNull AxisFrame base, double step, SceneBox space, List<Point2d> plot, ItemTable suspended, Path steps, Cache previous,
			Map<TileNode, TileNode> links) {
		PointCache cloud = Context.getCurrentPattern().getProject();
		Project2 project = cloud.getProject();
		AbstractStore io = cloud.getStore().open();
		Vector3d nor = base.getZAxis();
		AxisFrame map = new AxisFrame(base);
		map.setOrigin((Tuple3d) GeometryUtil.offsetPoint(base.getPosition(), nor, step));
		List<Constraint> cells = new ArrayList();
		double minX = space.getMin().x;
		double minY = space.getMin().y;
		double maxX = space.getMax().x;
		double maxY = space.getMax().y;
		BoxShape bound = BoxShape.createFromExtents(base, project, minX, minY, step, maxX, maxY, step + 0.05);
		FilterRule subset = new FilterRule(new ShapeRegion(bound.asShape()), project);
		cells.add(subset);
		List<CloudPoint> found = io.queryByRadius(new QueryBuilder().setSource(project).setItems(cells).setExtraItems(null)
				.setFilter(SelectionFilter.conditionalPredicate(false, 0)).setDepth(1).setTarget(null, 0)
				.setMapper((Function<CloudPoint, CloudPoint>) PointItem::new).setMapping(links),
				0.002, 1);
		if (CollectionUtil.isEmpty(found)) {
			return null;
		}
		List<CloudPoint> head = new ArrayList();
		List<Integer> tail = new ArrayList();
		for (int p = 0; p < found.size(); p++) {
			CloudPoint hub = found.get(p);
			double x0 = hub.getX();
			double y0 = hub.getY();
			double z0 = hub.getZ();
			head.add(new Offset2(map.toWorldX(x0, y0, z0), map.toWorldY(x0, y0, z0)));
			tail.add(p);
		}
		String imageName = getName() + stringTable2[4] + (int) (step * 1000.0) + stringTable2[6];
		double stride = maxX - minX;
		double copies = maxY - minY;
		Point2d minPos = new Point2d(minX, minY);
		int cols = (int) Math.ceil(stride / 0.002) + 3;
		int rows = (int) Math.ceil(copies / 0.002) + 3;
		Raster field = new Raster(minPos, cols, rows, 0.002, false);
		field.fill(head, 1, null, false, true);
		field.finish();
		int thin = 0;
		double pulse = 1.5 * PatternDetector.maxPointY;
		if (thin != 0) {
			List<Integer> marked = new ArrayList();
			field.eachGroup(group -> {
				BoundingCircle area = new BoundingCircle();
				int hit = -1;
				Iterator members = group.iterator();
				while (members.hasNext()) {
					RasterCell m = (RasterCell) members.next();
					hit = m.getIndex();
					Point2d pos = field.toPoint(m);
					area.include(pos.x - 0.001, pos.y - 0.001);
					area.include(pos.x + 0.001, pos.y + 0.001);
				}
				if (!BoundingCircle.isEmpty(area)) {
					marked.add(hit);
					return;
				}
				if (!BoundingCircle.isEmpty(area) || area.getRadius() > 2.0 * pulse) {
					marked.add(hit);
				}
			});
			field.markAll(marked);
		}
		if (CollectionUtil.isEmpty(field.getGroups())) {
			return null;
		}
		Map<ScanPoint, List<ScanPoint>> anchors = new HashMap();
		double score = 0.1;
		Iterator entries = field.getGroups().entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			((Integer) entry.getKey()).intValue();
			List<RasterCell> cellSamples = (List) entry.getValue();
			List<Integer> samples = field.mapCells(cellSamples);
			if (CollectionUtil.isEmpty(samples)) {
				continue;
			}
			ScanPoint best = PointCluster.selectBestPoint(cellSamples, map, head, tail, 0.0001, 0.01, pulse, 10);
			if (best == null) {
				BoundingCircle id = new BoundingCircle();
				Iterator group = samples.iterator();
				while (group.hasNext()) {
					int t = ((Integer) group.next()).intValue();
					CloudPoint sp = head.get(t);
					id.include(sp.getX(), sp.getY());
				}
				if (!BoundingCircle.isEmpty(id)) {
					continue;
				}
				Point2d c2 = id.getCenter();
				double r2 = id.getRadius() * 0.5;
				ScanPoint inherited = null;
				if (suspended != null) {
					// a cell already covered by a point of the previous slice is skipped
					List<Integer> near = suspended.indexesWhere(p2 -> {
						BoundingCircle box = new BoundingCircle();
						box.include(p2.posX - p2.radius - 0.01, p2.posY - p2.radius + 0.01);
						box.include(p2.posX + p2.radius - 0.01, p2.posY + p2.radius + 0.01);
						return box.relation(id) == Containment.INCLUDED;
					});
					if (!CollectionUtil.isEmpty(near) && near.size() >= 1) {
						suspended.getItem(near.get(0));
						continue;
					}
				}
				if (inherited != null) {
					Log.info(stringTable2[7]);
					best = new ScanPoint(map, inherited.posX, inherited.posY, inherited.radius, null, null);
				} else if (r2 < pulse) {
					Log.info(stringTable2[3]);
					best = new ScanPoint(map, c2.x, c2.y, r2, null, null);
				}
			}
			if (best != null) {
				PointCluster.attachToGroup(best, anchors, score);
			}
		}
		List<ScanPoint> keep = new ArrayList();
		for (Map.Entry<ScanPoint, List<ScanPoint>> held : anchors.entrySet()) {
			keep.add(held.getKey());
		}
		if (steps != null) {
			PointCluster.saveOverlayImage(field, keep, -1.0, 0.0001, steps, imageName);
		}
		return new ItemTable(keep);
	}

	private void connectLayers(@NotNull ItemTable[] layers, int count, @NotNull AbstractStore store) {
		violated = true;
		clearHighlight(true);
		List<ItemTable> maps = new ArrayList();
		for (ItemTable tbl : layers) {
			maps.add(tbl);
		}
		double prevWidth = Double.POSITIVE_INFINITY;
		List<Taper> strokes = new ArrayList();
		for (int ix = 0; ix < count; ix++) {
			double width = ix * 0.05;
			ItemTable table = maps.get(ix);
			if (table != null) {
				for (int i = 0; i < table.size(); i++) {
					ScanPoint sp = table.getItem(i);
					if (ix == 0) {
						strokes.add(new Taper(sp, width));
					} else {
						// attach the point to the nearest stroke within 0.03, else start a new one
						Taper closest = null;
						double dist = Double.POSITIVE_INFINITY;
						for (Taper s : strokes) {
							if (width - s.width > prevWidth) {
								continue;
							}
							double dx = s.endX() - sp.posX;
							double dy = s.endY() - sp.posY;
							double gap = Math.sqrt(dx * dx + dy * dy);
							if (gap > 0.03 || !(gap < dist)) {
								continue;
							}
							dist = gap;
							closest = s;
						}
						if (closest != null) {
							closest.addPoint(sp);
							closest.width = width;
						} else {
							strokes.add(new Taper(sp, width));
						}
					}
				}
			}
		}
		Taper core = null;
		double maxLen = 0.0;
		for (Taper cand : strokes) {
			cand.buildStroke(store, 0.2, false);
			if (cand.getEndpoints() == null) {
				continue;
			}
			int pts = cand.pointCount();
			if (pts > maxLen) {
				maxLen = pts;
				core = cand;
			}
		}
		if (core != null) {
			Pair<Point3d, Point3d> endpoints = core.getEndpoints();
			Point3d v1 = endpoints.getKey();
			Point3d v2 = endpoints.getValue();
			setHighlight(v1, v2, goals.getWidth(false), true);
		}
	}

	public void clearHighlight(boolean notify) {
		hover = null;
		if (notify) {
			update();
		}
	}

	public void setHighlight(@NotNull Point3d bottom, @NotNull Point3d top, double width, boolean notify) {
		LineSegment hover = new ShapeNode(world, this);
		hover.setVisible(true);
		hover.setLabel(getName(), false);
		hover.setEndpoints(bottom, top, width);
		hover.update();
		this.hover = hover;
		if (notify) {
			update();
		}
	}

	public void setOffsetHighlight(@NotNull Vector3 offset, @NotNull tuples.Point3 near, boolean notify) {
		LineSegment u = new ShapeNode(world, this);
		u.setVisible(true);
		u.setLabel(getName(), false);
		Point3d a = goals.getEndpoint(0, false);
		Point3d b = goals.getEndpoint(1, false);
		Vector3d nor = goals.getNormal(false);
		Point3d s0 = GeometryUtil.offsetAlong(a, nor, near, offset);
		Point3d e0 = GeometryUtil.offsetAlong(b, nor, near, offset);
		u.setEndpoints(s0, e0, goals.getWidth(false));
		u.update();
		hover = u;
		if (notify) {
			update();
		}
	}

	@Override
	public boolean isRelevant(@NotNull ReinforcementCriterion rule) {
		switch (rule) {
		case BARRE_OFFSET_1_U:
		case BARRE_OFFSET_2_U: {
			if (owner.getOrientation() == Slot.U) {
				return true;
			}
			return false;
		}
		case BARRE_OFFSET_1_V:
		case BARRE_OFFSET_2_V: {
			if (owner.getOrientation() == Slot.V) {
				return true;
			}
			return false;
		}
		default:
			return false;
		}
	}

	@Override
	public boolean isSupported() {
		if (hover != null) {
			return true;
		}
		return false;
	}

	@Override
	public double computeValue(@NotNull ReinforcementCriterion rule) {
		if (!isRelevant(rule)) {
			return 0.0;
		}
		if (hover == null) {
			return Double.POSITIVE_INFINITY;
		}
		Point3d pa = goals.getEndpoint(0, false);
		Point3d pb = goals.getEndpoint(1, false);
		Point3d ha = hover.getEndpoint(0, false);
		Point3d hb = hover.getEndpoint(1, false);
		AxisFrame basis = getSettings();
		Slot role = owner.getOrientation();
		Vector3f lead = role == Slot.U ? basis.getAxisU() : basis.getAxisW();
		Vector3f foll = hover.getDirection(false);
		Point3d a2 = GeometryUtil.intersectLines(pa, lead, ha, foll);
		Point3d b2 = GeometryUtil.intersectLines(pb, lead, hb, foll);
		Vector3d va = GeometryUtil.difference((tuples.Point3) pa, (tuples.Point3) a2);
		Vector3d vb = GeometryUtil.difference((tuples.Point3) pb, (tuples.Point3) b2);
		double ma = role == Slot.U ? basis.getLocalY_Vector(va) : basis.getLocalX_Vector(va);
		double mb = role == Slot.U ? basis.getLocalY_Vector(vb) : basis.getLocalX_Vector(vb);
		switch (rule) {
		case BARRE_OFFSET_1_U:
			return owner.getOrientation() == Slot.U ? ma : 0.0;
		case BARRE_OFFSET_1_V: {
			return owner.getOrientation() == Slot.V ? ma : 0.0;
		}
		case BARRE_OFFSET_2_U: {
			return owner.getOrientation() == Slot.U ? mb : 0.0;
		}
		case BARRE_OFFSET_2_V: {
			return owner.getOrientation() == Slot.V ? mb : 0.0;
		}
		default: {
			return Double.POSITIVE_INFINITY;
		}
		}
	}

	@Override
	public ComplianceResult evaluate(@NotNull ReinforcementCriterion rule) {
		return evaluateTolerance(rule);
	}

	/** The name given to the item once placed in its group (see {@link #setText}), null until then. */
	private String label;

	@Override
	public String getName() {
		return label != null ? label : super.getName();
	}

	public String getLabel() {
		return getName();
	}

	public void setText(String text) {
		this.label = text;
	}

	/** Whether the detection ran on the item. */
	public boolean isValid() {
		return violated;
	}

	private static final String[] stringTable2;

	static {
		// two XOR-encoded blobs; every segment after the first is preceded by its length
		String[] ss = new String[8];
		int idx = 0;
		String blob = "";
		int len = "".length();
		char k = '\u0003';
		int pos = -1;
		int key = 42;
		boolean lastBlob = false;
		while (true) {
			pos++;
			char[] seq = blob.substring(pos, pos + k).toCharArray();
			for (int t = 0; t < seq.length; t++) {
				int mask;
				switch (t % 7) {
				case 0:
					mask = 82;
					break;
				case 1:
					mask = 9;
					break;
				case 2:
					mask = 113;
					break;
				case 3:
					mask = 81;
					break;
				case 4:
					mask = 11;
					break;
				case 5:
					mask = 105;
					break;
				default:
					mask = 10;
					break;
				}
				seq[t] = (char) (seq[t] ^ (key ^ mask));
			}
			ss[idx++] = new String(seq).intern();
			if ((pos += k) < len) {
				k = blob.charAt(pos);
				continue;
			}
			if (lastBlob) {
				stringTable2 = ss;
				break;
			}
			blob = "";
			len = "".length();
			k = '\u0002';
			pos = -1;
			key = 48;
			lastBlob = true;
		}
	}
}
