package unnamed;

import unnamed.Exported;
import rv3D.NotNull;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.apache.logging.log4j.Logger;
import org.jogamp.java3d.BranchGroup;

public class OrientedBox extends SelectableObject {
	
	public static final int TYPE_ID = 3505;
	private static final float SCALE_FACTOR = .15f;
	private static final double PICK_TOLERANCE = .04;
	private List<Point3f> projectedVertices = null;
	private List<Point3f> vertices = null;
	private FieldSource surface;
	protected List<Integer> surfaceIndices = null;
	private List<Point3f> outerVertices = null;
	private FieldSource outerSurface;
	protected List<Integer> outerIndices = null;
	private String label = null;
	private FieldSource innerSurface;
	
	private static final String[] strings;
	
	// Decodes the string table from two packed, length-prefixed blocks.
	static {
		String[] table = new String[62];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u0006';
		int offset = -1;
		int key = 74;
		boolean lastBlock = false;
		while (true) {
			offset++;
			String part = packed.substring(offset, offset + partLength);
			char[] chars = part.toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
					case 0:
						mask = 16;
						break;
					case 1:
						mask = 123;
						break;
					case 2:
						mask = 103;
						break;
					case 3:
						mask = 37;
						break;
					case 4:
						mask = 17;
						break;
					case 5:
						mask = 57;
						break;
					default:
						mask = 92;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			table[count++] = new String(chars).intern();
			offset += partLength;
			if (offset < packedLength) {
				partLength = packed.charAt(offset);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = "".length();
			partLength = '\u0005';
			offset = -1;
			key = 1;
			lastBlock = true;
		}
		strings = table;
	}
	
	public OrientedBox() {
		super();
	}
	
	public OrientedBox(ApplicationState ctx, Project2 project) {
		super(ctx, project);
	}
	
	@Override
	public void refreshLabel(HelpInfo env) {
		
		super.refreshLabel(env);
		
		if (config == null || projection == null) {
			return;
		}
		
		final String LABEL = strings[37];
		
		String label = (String) config.get(LABEL);
		
		if (getName() == null || getName().isEmpty()) {
			setName(label, false);
		}
		
		this.label = label;
		projectedVertices = orys.object.RvElementGCItemHelper.getFrameFromCartesian(projection, width, height, PICK_TOLERANCE);
		vertices = computeBoundaryVertices(projection, width, height, PICK_TOLERANCE,
			inset, false);
		surface = new PointSurface(vertices, false);
		surfaceIndices = surface.buildIndices(true);
	}
	
	@Override
	public String getTypeName() {
		return getKind();
	}
	
	public app.deitem.RvDEItem createSolid() {
		List<Point3f> pts = outerVertices != null ? outerVertices : vertices;
		if (CollectionUtil.isEmpty(pts) == true) {
			return null;
		}
		if (pts.size() < 3) {
			return null;
		}
		util.model.primitives.RvPrimPolygon builder = new util.model.primitives.RvPrimPolygon(null);
		builder.contourAndHoles = Arrays.asList(new util.gen.RvArrayPoint3f(pts));
		return builder.createDEItem(true, null, null, true, false);
	}
	
	@Override
	public PropertyMap collectProperties() {
		PropertyMap map = new PropertyMap();
		addBaseProperties(map, -1, getKind(), projection, width, height, localFrame, getProject());
		if (localFrame != null) {
			double w = width;
			double h = height;
			if (true) {
				h += PICK_TOLERANCE;
			}
			Vector3d localZero = localFrame.localToGlobal_Vector(w, (double) (0), (double) (0));
			Vector3d localY = localFrame.localToGlobal_Vector((double) (0), h, (double) (0));
			double uvX = projection.getLocalZ_Vector(localZero.x, localZero.y, localZero.z);
			double uvY = projection.getLocalZ_Vector(localY.x, localY.y, localY.z);

			map.put(ItemKey.buildKey(strings[23], -1, -1, false, false, false, false, false), uvX);
			map.put(ItemKey.buildKey(strings[29], -1, -1, false, false, false, false, false), uvY);
		}
		return map;
	}
	
	@Override
	public void fitFrame(AxisFrame frame, double width, double height) {
		if (projection == null || frame == null) {
			return;
		}
		AxisFrame origin = new AxisFrame(frame);
		
		if (GeometryUtil.dot(projection.getNormal(), origin.getNormal()) < (double) (0)) {
			origin.flip();
		}
		
		points = orys.object.RvElementGCItemHelper.getFrameFromCartesian(origin, width, height, PICK_TOLERANCE);
		rebuildGeometry();
		cachedPriority = renderPriority;
		fitted = true;
		markDirty(true);
		return;
	}
	
	@Override
	public List<Point3f> getCorners() {
		return vertices;
	}
	
	@Override
	public List<Point3f> getVertices() {
		return outerVertices;
	}
	
	@Override
	public boolean canSelect(TransformController controller, EmbeddedPanel panel) {
		if (isLocked() == true) {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean handleDrag(TransformController controller, EmbeddedPanel panel, 
		AxisLimits limits, int startX, int startY, Point3d localPos, boolean b, BaseItem item) {
		
		boolean changed = false;
		PoseResolver handle = new PoseResolver(panel);
		int displayMode = handle.primaryIndex;
		AxisFrame modelFrame = handle.hasModel() ? handle.resolvePose(this) : localFrame;
		
		PickContext frame = new PickContext(panel, new Point2d(startX, startY), new Point2d(limits.originX, limits.originY), getProject());
		Point3d pa = frame.getStart();
		Point3d pb = frame.getEnd();
		
		Object vOverride = null;
		if (controller != null) {
			vOverride = controller.getOverrideValues();
		}
		if (vOverride == null) {
			return changed;
		}
		switch (displayMode) {
			case 2: {
				// this mode drags without snapping
				changed = applyDrag(controller, modelFrame, pa, pb, false);
				break;
			}
			default:
				changed = applyDrag(controller, modelFrame, pa, pb,
					controller.getAxisLimits() != null && controller.getAxisLimits().snap);
				break;
		}
		if (changed) {
			invalidate();
			refresh();
			rebuildGeometry();
		}
		return changed;
	}
	
	@Override
	public void rebuildGeometry() {
		
		super.rebuildGeometry();
		localFrame = null;
		outerVertices = null;
		outerSurface = null;
		outerIndices = null;
		innerSurface = null;
		
		if (points == null || points.size() <= 3) {
			return;
		}
		localFrame = new AxisFrame(orys.object.RvElementGCItemHelper.getCartesianFromFrame(points, PICK_TOLERANCE));
		if (projection == null) {
			refreshLabel(null);
		}
		if (GeometryUtil.dot(projection.getNormal(), localFrame.getNormal()) < (double) (0)) {
			localFrame.flip();
		}
		double sx0 = Double.POSITIVE_INFINITY;
		double sy0 = Double.POSITIVE_INFINITY;
		double sz0 = Double.POSITIVE_INFINITY;
		double sx1 = Double.NEGATIVE_INFINITY;
		double sy1 = Double.NEGATIVE_INFINITY;
		double sz1 = Double.NEGATIVE_INFINITY;
		Iterator iter = points.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			Point3f p = (Point3f) obj;
			p = localFrame.globalToLocal(p);
			if (p.x < sx0) {
				sx0 = p.x;
			}
			if (p.y < sy0) {
				sy0 = p.y;
			}
			if (p.z < sz0) {
				sz0 = p.z;
			}
			if (p.x > sx1) {
				sx1 = p.x;
			}
			if (p.y > sy1) {
				sy1 = p.y;
			}
			if (p.z > sz1) {
				sz1 = p.z;
			}
		}
		outerVertices = computeBoundaryVertices(localFrame, width, height, PICK_TOLERANCE,
			inset, false);
		outerSurface = new PointSurface(outerVertices, false);
		outerIndices = outerSurface.buildIndices(true);
		List<Point3f> iv = computeBoundaryVertices(localFrame, width, height, PICK_TOLERANCE,
			inset, true);
		innerSurface = new PointSurface(iv, false);
		double maxSize = (double) (0);
		maxSize = Math.max(sx1 - sx0, sy1 - sy0);
		maxSize = Math.max(maxSize, sz1 - sz0);
		margin = SCALE_FACTOR * (float) maxSize;
		clearCache();
	}
	
	/**
	 * Builds the eight outline points of the box, mapped through the frame when one is given.
	 * With inner set, the corners are pushed outwards and the border is narrowed.
	 */
	private static List<Point3f> computeBoundaryVertices(AxisFrame frame, double w, double h, double offset, double borderWidth, boolean inner) {
		
		Vector3f xa = GeometryUtil.xAxis();
		Vector3f ya = GeometryUtil.yAxis();
		List<Point3f> corners = orys.object.RvElementGCItemHelper.getFrameFromCartesian(null, w, h, offset);
		Point3f cornerTL = orys.object.RvElementGCItemHelper.getBottomLeft(corners);
		Point3f cornerTR = orys.object.RvElementGCItemHelper.getBottomRight(corners);
		Point3f cornerBR = orys.object.RvElementGCItemHelper.getTopRight(corners);
		Point3f cornerBL = orys.object.RvElementGCItemHelper.getTopLeft(corners);
		double margin = 0.3 * borderWidth;
		if (inner) {
			cornerTL.y = (float) (cornerTL.y + 0.2 * h);
			cornerTR.y = (float) (cornerTR.y + 0.2 * h);
			cornerBL.y = (float) (cornerBL.y + margin);
			cornerBR.y = (float) (cornerBR.y + margin);
			cornerTL.x = (float) (cornerTL.x - margin);
			cornerTR.x = (float) (cornerTR.x + margin);
			cornerBL.x = (float) (cornerBL.x - margin);
			cornerBR.x = (float) (cornerBR.x + margin);
		}
		double border = inner ? borderWidth - 2.0 * margin : borderWidth;
		Point3f inTL = GeometryUtil.offsetPoint(cornerTL, xa, -border);
		Point3f inTR = GeometryUtil.offsetPoint(cornerTR, xa, border);
		Point3f inBL = GeometryUtil.offsetPoint(cornerBL, ya, border);
		Point3d pBR = GeometryUtil.intersectLines(inTL, ya, inBL, xa, false);
		if (pBR == null) {
			return null;
		}
		Point3f inBR = new Point3f(pBR);
		Point3d pBRTR = GeometryUtil.intersectLines(inTR, ya, inBL, xa, false);
		Point3f inTRBL = new Point3f(pBRTR);
		List<Point3f> result = new ArrayList<>();
		result.add(frame != null ? frame.transform(cornerTL) : cornerTL);
		result.add(frame != null ? frame.transform(inTL) : inTL);
		result.add(frame != null ? frame.transform(inBR) : inBR);
		result.add(frame != null ? frame.transform(inTRBL) : inTRBL);
		result.add(frame != null ? frame.transform(inTR) : inTR);
		result.add(frame != null ? frame.transform(cornerTR) : cornerTR);
		result.add(frame != null ? frame.transform(cornerBR) : cornerBR);
		result.add(frame != null ? frame.transform(cornerBL) : cornerBL);
		return result;
	}
	
	@Override
	public void drawNodes(BranchGroup scene, EmbeddedPanel panel, SceneNodeInfo ctx) {
		
		int lineStyle = getOutline(true);
		boolean flat = hasFixedX();
		boolean outline = hasFixedY();
		
		orys.object.RvElementGCItemHelper.addPolygonShapeToBranchGroup(scene, getVertices(), getCorners(), projection, panel, Settings4.showEdges, false, false, true, isPickable(), "", true, flat, outline, lineStyle, getHandleScale(), -1);
		drawBody(scene, panel);
	}
	
	@Override
	public void paint(EmbeddedPanel panel, Graphics2D g) {
		
		SessionContext ctx = SessionContext.current();
		Color color = EmbeddedPanel.colorFor(HandleMode.SELECTED_VERTEX, "", getHandleScale(), null, panel);
		TransformController controller = TransformController.getInstance();
		List<Point3d> viewPoints = getPointList(points);
		drawBase(panel, g);
		if (CollectionUtil.isEmpty(viewPoints) || projection == null) {
			paintOverlay(panel, g);
			return;
		}
		PoseResolver handle = new PoseResolver(panel);
		int displayMode = handle.primaryIndex;
		if (handle.hasModel()) {
			for (int i = 0; i < viewPoints.size(); i++) {
				int s = 6;
				Composite ac = null;
				if (i == getActiveIndex()) {
					s = 12;
				}
				if (i == getActiveIndex()) {
					ac = AppearanceDefaults.composite20;
				} else {
					ac = AppearanceDefaults.composite50;
				}
				TextFormatter.drawHandle(viewPoints.get(i), s, panel, g, getHandleScale(), color, true, true, ac);
			}
			switch (displayMode) {
				case 1: {
					if (controller.interactive == false) {
						for (int i = 0; i < viewPoints.size(); i++) {
							if (i < viewPoints.size() - 1 || viewPoints.size() == 4) {
								TextFormatter.drawSegment(viewPoints.get(i),
									viewPoints.get((i + 1) % points.size()), .01, Color.white,
									panel, g);
							}
						}
						if (getActiveIndex() != -1) {
							TextFormatter.drawHighlight(viewPoints.get(getActiveIndex()), null,
								ctx.getDefaultItem(), colorFor(HandleMode.SELECTED), panel, g);
						}
						if (projection != null && Settings4.showEdges) {
							for (int i = 0; i < points.size(); i++) {
								Point3f next = points.get(i);
								Point3f pNext = projectedVertices.get(i);
								Point3f nextProj = projection.globalToLocal(next);
								Point3f projPoint = projection.localToGlobal(nextProj.x, nextProj.y, 0.0F);
								drawProjectedSegment(new Point3f(projPoint), pNext, projection, panel, g,
									Color.cyan);
							}
							if (projectedVertices != null && fitted) {
								if (points.size() > 2) {
									Point3f a = GeometryUtil.midpoint(points.get(0), points.get(2));
									Point3f b = GeometryUtil.midpoint(projectedVertices.get(0),
										projectedVertices.get(2));
									Point3d aProj = projection.globalToLocal(new Point3d(a));
									Point3d nextProj = projection.pointAt(aProj.x, aProj.y, 0.0);
									drawProjectedSegment(new Point3f(nextProj), b, projection, panel, g,
										Color.cyan);
								}
							}
						}
					}
					break;
				}
				case 2: {
					if (controller.interactive == false && projection != null
						&& Settings4.showEdges) {
						SceneBox bounds = new SceneBox(); bounds.include(util.gen.RvBoundingBox.getRectangleBoundingBox(localFrame, projection, width, height));
						if (SceneBox.isValid(bounds)) {
							double sx0 = bounds.getMin().x;
							double sy0 = bounds.getMin().y;
							double sz0 = bounds.getMin().z;
							double sx1 = bounds.getMax().x;
							double sy1 = bounds.getMax().y;
							double sz1 = bounds.getMax().z;
							Point3d p0 = projection.pointAt(sx0, sy0, sz0);
							Point3d p1 = projection.pointAt(sx0, sy0, sz1);
							drawProjectedSegment(new Point3f(p0), new Point3f(p1), projection, panel, g,
								Color.cyan);
							p0 = projection.pointAt(sx0, sy1, sz0);
							p1 = projection.pointAt(sx0, sy1, sz1);
							drawProjectedSegment(new Point3f(p0), new Point3f(p1), projection, panel, g,
								Color.cyan);
							p0 = projection.pointAt(sx1, sy1, sz0);
							p1 = projection.pointAt(sx1, sy1, sz1);
							drawProjectedSegment(new Point3f(p0), new Point3f(p1), projection, panel, g,
								Color.cyan);
							p0 = projection.pointAt(sx1, sy0, sz0);
							p1 = projection.pointAt(sx1, sy0, sz1);
							drawProjectedSegment(new Point3f(p0), new Point3f(p1), projection, panel, g,
								Color.cyan);
						}
					}
					break;
				}
				default:
					break;
			}
		} else {
			if (isMultiSelect() && getHandleCount() > 1) {
				for (int i = 0; i < viewPoints.size(); i++) {
					int s = 6;
					Composite ac = null;
					if (i == getActiveIndex()) {
						s = 12;
					}
					if (i == getActiveIndex()) {
						ac = AppearanceDefaults.composite20;
					} else {
						ac = AppearanceDefaults.composite50;
					}
					TextFormatter.drawHandle(viewPoints.get(i), s, panel, g, getHandleScale(), color, true, true, ac);
					if (controller.interactive == false
						&& (i < viewPoints.size() - 1 || viewPoints.size() == 4)) {
						TextFormatter.drawSegment(viewPoints.get(i),
							viewPoints.get((i + 1) % points.size()), .01, Color.white, panel, g);
					}
				}
				if (controller.interactive == false
					&& getActiveIndex() != -1) {
					TextFormatter.drawHighlight(viewPoints.get(getActiveIndex()), null, ctx.getDefaultItem(),
						colorFor(HandleMode.SELECTED), panel, g);
				}
			}
		}
		paintOverlay(panel, g);
	}
	
	@Override
	public List<String> describe() {
		List<String> lines = super.describe();
		return lines;
	}
	
	@Override
	public void parseLines(List<String> props, ConflictChecker conflict) {
		super.parseLines(props, conflict);
		refreshLabel(null);
		rebuildGeometry();
		loadSourcePoints();
	}
	
	@Override
	public int getTypeId() {
		return TYPE_ID;
	}
	
	@Override
	public double distanceTo(double x, double y, double z) {
		FieldSource source = null;
		if (outerSurface != null) {
			source = outerSurface;
		} else {
			source = surface;
		}
		double d = Double.POSITIVE_INFINITY;
		if (source != null) {
			d = (double) source.valueAt(x, y, z);
		}
		return d;
	}
	
	@Override
	public SceneBox getBounds() {
		if (fitted && !CollectionUtil.isEmpty(outerVertices)) {
			return PlaneFit.fit(outerVertices);
		}
		return PlaneFit.fit(vertices);
	}
	
	@Override
	public List<Point3d> samplePoints(Point3d a) {
		List<Point3f> pts = !CollectionUtil.isEmpty(outerVertices) ? outerVertices : vertices;
		if (CollectionUtil.isEmpty(pts)) {
			return null;
		}
		List<Point3d> result = new ArrayList<>();
		Iterator iter = pts.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			Point3f p = (Point3f) obj;
			result.add(new Point3d(p));
		}
		return result;
	}
	
	@Override
	public boolean intersects(SceneBox h) {
		Containment cont = classify(h);
		if (cont == Containment.INCLUDED || cont == Containment.PARTIALLY) {
			return true;
		}
		return false;
	}
	
	@Override
	public Containment classify(SceneBox h) {
		FieldSource source = null;
		List<Integer> indices = null;
		if (outerSurface != null) {
			source = outerSurface;
			indices = outerIndices;
		} else {
			source = surface;
			indices = surfaceIndices;
		}
		if (source == null || source.isReady() == false) {
			return Containment.EXCLUDED;
		}
		Containment cont = h.classifyWith(source, indices, null);
		if (cont == Containment.INCLUDED || cont == Containment.PARTIALLY) {
			return Containment.PARTIALLY;
		}
		return Containment.EXCLUDED;
	}
	
	@Override
	public String getName() {
		if (CollectionUtil.isEmpty(visibleNames) == true) {
			return label != null ? label : "";
		}
		return visibleNames.get(0);
	}
	
	@Override
	public int getPriority() {
		
		String key = ItemKey.buildPrefixedKey(strings[4]);
		int flag = scoreOf(key);
		if (flag != 1) {
			return flag;
		}
		
		key = ItemKey.buildPrefixedKey(strings[26]);
		flag = scoreOf(key);
		if (flag != 1) {
			return flag;
		}
		
		key = ItemKey.buildPrefixedKey(strings[61]);
		flag = scoreOf(key);
		if (flag != 1) {
			return flag;
		}
		
		key = ItemKey.buildPrefixedKey(strings[54]);
		flag = scoreOf(key);
		if (flag != 1) {
			return flag;
		}
		
		key = ItemKey.buildPrefixedKey(strings[41]);
		flag = scoreOf(key);
		if (flag != 1) {
			return flag;
		}
		
		key = ItemKey.buildPrefixedKey(strings[31]);
		flag = scoreOf(key);
		if (flag != 1) {
			return flag;
		}
		return 1;
	}
	
	@Exported
	@Override
	public String getKind() {
		return strings[36];
	}
	
	@Exported
	@Override
	public String getDisplayName() {
		return LocalizedMessage.format(strings[49]);
	}
	
	@Override
	public PropertyMap fillProperties(String key, PropertyMap map) {
		
		map = super.fillProperties(key, map);
		ViewStyle props = (ViewStyle) map.get(strings[52]);
		props.setLimitX(orys.orga.RvDUS.innerAreaRatioU_doorFrame);
		props.setLimitY(orys.orga.RvDUS.innerAreaRatioV_doorFrame);
		props.setOffsetX(orys.orga.RvDUS.embeddingAreaRatioU_doorFrame);
		props.setOffsetY(orys.orga.RvDUS.embeddingAreaRatioV_doorFrame);
		props.bias = (double) (0);
		props.wrapX = true;
		props.wrapY = true;
		props.filterSizeX = 3;
		props.filter = resource.RvDepthBuffer.DepthBufferPointQuality.STANDARD;
		props.alphaX = hasAngleFlag() ? Settings4.colorOne : false;
		props.shadeA = orys.orga.RvDUS.smudgeRange_platines;
		props.shadeB = orys.orga.RvDUS.smudgeHoleRatio_platines;
		props.shadeC = orys.orga.RvDUS.smudgeHoleRangeInflator_platines;

		return map;
	}
	
	@Override
	public boolean bake() {
		if (projectedVertices.size() != 4) {
			return false;
		}
		AxisFrame frame = getFrameBase();
		if (frame == null) {
			return false;
		}
		AxisFrame origin = new AxisFrame(frame);
		
		if (GeometryUtil.dot(projection.getNormal(), origin.getNormal()) < (double) (0L)) {
			origin.flip();
		}
		points = orys.object.RvElementGCItemHelper.getFrameFromCartesian(origin, getScaleX(), getScaleY(), PICK_TOLERANCE);
		fitted = true;
		rebuildGeometry();
		cachedPriority = renderPriority;
		markDirty(true);
		return true;
	}
	
	@Override
	public int hitTest(int screenX, int screenY, EmbeddedPanel h, Point3d labelOffset, double labelSize) {
		if (CollectionUtil.isEmpty(points) == true) {
			return -1;
		}
		List<Point3d> pointsView = getPointList(points);
		boolean useSize = true;
		int i = HitTester.hitVertex(screenX, screenY, pointsView, null, useSize, h, labelSize);
		return i;
	}
	
	@Override
	public int hitTestEdge(int screenX, int screenY, EmbeddedPanel h, Point3d labelOffset, double labelSize) {
		if (CollectionUtil.isEmpty(points) == true) {
			return -1;
		}
		List<Point3d> pointsView = getPointList(points);
		int i = HitTester.hitEdge(screenX, screenY, pointsView, null, h, labelSize);
		return i;
	}
	
	@Override
	public PropertyMap getState() {
		PropertyMap map = super.getState();
		if (points == null) {
			return map;
		}
		List<Point3f> messageList = new ArrayList<>();
		for (int i = 0; i < points.size(); i++) {
			messageList.add(new Point3f(pointAt(i)));
		}
		map.put(strings[38], messageList);
		return map;
	}
	
	@Override
	public void load(ConfigSource state, Mat4d transform) {
		
		List<Point3f> messages = (List<Point3f>) state.get(strings[42]);
		messages = orys.object.RvElementGCItemHelper.moveFrameLive(messages, transform);
		if (messages == null) {
			return;
		}
		points = messages;
		refresh();
		rebuildGeometry();
		invalidate();
	}
	
	@Override
	public void writeState(@NotNull DataWriter writer) {
		super.writeState(writer);
	}
	
	@Override
	public boolean readState(DataInputStream in, String projectPath, String projectVersion) {
		return super.readState(in, projectPath, projectVersion);
	}
	
	@Override
	public Map<Setting, String> getPropertyLabels() {
		Map<Setting, String> names = super.getPropertyLabels();
        Anchor anchor = Anchor.CENTER_X;
        names.put(anchor, strings[10]);
        anchor = Anchor.CENTER_Y;
        names.put(anchor, strings[14]);
        anchor = Anchor.CENTER_Z;
        names.put(anchor, strings[44]);
        FrameField dir = FrameField.DIR_X_X;
        names.put(dir, strings[47]);
        dir = FrameField.DIR_X_Y;
        names.put(dir, strings[48]);
        dir = FrameField.DIR_X_Z;
        names.put(dir, strings[33]);
        dir = FrameField.DIR_Y_X;
        names.put(dir, strings[55]);
        dir = FrameField.DIR_Y_Y;
        names.put(dir, strings[56]);
        dir = FrameField.DIR_Y_Z;
        names.put(dir, strings[45]);
        dir = FrameField.DIR_Z_X;
        names.put(dir, strings[25]);
        dir = FrameField.DIR_Z_Y;
        names.put(dir, strings[40]);
        dir = FrameField.DIR_Z_Z;
        names.put(dir, strings[43]);
        dir = FrameField.WIDTH;
        names.put(dir, strings[27]);
        dir = FrameField.DEPTH;
        names.put(dir, strings[60]);
        dir = FrameField.HEIGHT;
        names.put(dir, strings[22]);
		return names;
	}
	
	@Override
	public Map<Setting, String> getPropertyValues() {
		Map<Setting, String> values = super.getPropertyValues();
		AxisFrame frame = getFrameAt(1);
		if (frame != null) {
			Point3f originPoint = frame.origin();
			Project2 project = getProject();
			DefaultItem defItem = SessionContext.current().getDefaultItem();
			Point3d origin = ProjectInfo2.convert(originPoint.toPoint3d(), project, defItem);
			Vector3f xAxis = frame.xAxis();
			Vector3f yAxis = frame.yAxis();
			Vector3f zAxis = frame.getNormal();
			Vector3d xDir = ProjectInfo2.convert(xAxis.toVector3d(), project, defItem);
			Vector3d yDir = ProjectInfo2.convert(yAxis.toVector3d(), project, defItem);
			Vector3d zDir = ProjectInfo2.convert(zAxis.toVector3d(), project, defItem);
			ReportWriter.putFormattedValue(Anchor.CENTER_X, Double.valueOf(origin.x), values);
			ReportWriter.putFormattedValue(Anchor.CENTER_Y, Double.valueOf(origin.y), values);
			ReportWriter.putFormattedValue(Anchor.CENTER_Z, Double.valueOf(origin.z), values);
			ReportWriter.putFormattedValue(FrameField.DIR_X_X, Double.valueOf(xDir.x), values);
			ReportWriter.putFormattedValue(FrameField.DIR_X_Y, Double.valueOf(xDir.y), values);
			ReportWriter.putFormattedValue(FrameField.DIR_X_Z, Double.valueOf(xDir.z), values);
			ReportWriter.putFormattedValue(FrameField.DIR_Y_X, Double.valueOf(yDir.x), values);
			ReportWriter.putFormattedValue(FrameField.DIR_Y_Y, Double.valueOf(yDir.y), values);
			ReportWriter.putFormattedValue(FrameField.DIR_Y_Z, Double.valueOf(yDir.z), values);
			ReportWriter.putFormattedValue(FrameField.DIR_Z_X, Double.valueOf(zDir.x), values);
			ReportWriter.putFormattedValue(FrameField.DIR_Z_Y, Double.valueOf(zDir.y), values);
			ReportWriter.putFormattedValue(FrameField.DIR_Z_Z, Double.valueOf(zDir.z), values);
			ReportWriter.putFormattedValue(FrameField.WIDTH, Double.valueOf(width), values);
			ReportWriter.putFormattedValue(FrameField.HEIGHT, Double.valueOf(height), values);
			ReportWriter.putFormattedValue(FrameField.DEPTH, Double.valueOf((double) depth), values);
		}
		return values;
	}
	
	@Override
	public Stream<Setting> getSettings() {
		Stream frameKeys = Stream.of(FrameField.values());
		Stream<Setting> superStream = super.getSettings();
		Stream<Setting> streamOfStreams = Stream.concat(superStream, frameKeys);
		return streamOfStreams;
	}
	
	@Override
	public Object getValue(Setting key) {
		FrameField framePoint = key.unwrap(FrameField.class);
		if (framePoint == null) {
			return super.getValue(key);
		}
		Object value = null;
		Logger logger = Log.Logger2;
		String className = getClass().getSimpleName();
		String keyName = String.valueOf(key);
		logger.error(strings[20] + className + strings[51] + keyName + "");
		return value;
	}
	
	@Override
	public boolean setValue(Setting key, Object value, boolean forced) {
		
		boolean changed = false;
		
		FrameField framePoint = key.unwrap(FrameField.class);
		if (framePoint == null) {
			changed = super.setValue(key, value, forced);
			return changed;
		}
		Logger logger = Log.Logger2;
		String className = getClass().getSimpleName();
		String keyName = String.valueOf(key);
		logger.error(strings[32] + className + strings[6] + keyName + "");
		return changed;
	}
	
	@Override
	public List<Pair<String, String>> getInfoPairs(String units) {
		List<Pair<String, String>> result = new ArrayList<>();
		result.add(new Pair<String, String>(strings[5], getIdentifier()));
		List<String> fields = new ArrayList<>();
		fields.add(strings[9]);
		fields.add(strings[13]);
		Iterator iter = fields.iterator();
		while (iter.hasNext()) {
			String item = (String) iter.next();
			String propValue = lookupValue(item);
			if (propValue == null) {
				propValue = "";
			}
			result.add(new Pair<String, String>(item, propValue));
		}
		result.add(new Pair<String, String>(strings[0], getEdge1()));
		result.add(new Pair<String, String>(strings[15], getEdge2()));
		String s = ((int) (1000.0 * width)) + ""
			+ ((int) (1000.0 * height));
		result.add(new Pair<String, String>(strings[21], s));
		result.add(new Pair<String, String>(strings[2], formatLabel(strings[30])));
		result.add(new Pair<String, String>(strings[53], formatLabel(strings[19])));
		result.add(new Pair<String, String>(strings[24], formatLabel(strings[35])));
		result.add(new Pair<String, String>(strings[7], formatLabel(strings[12])));
		result.add(new Pair<String, String>(strings[11], formatLabel(strings[59])));
		result.add(new Pair<String, String>(strings[57], formatLabel(strings[1])));
		result.add(new Pair<String, String>(strings[39], formatLabel(strings[16])));
		if (Settings4.isAllowedFor(strings[28], this)) {
			result.add(new Pair<String, String>(strings[18], formatLabel(strings[50])));
		}
		if (Settings4.isAllowedFor(strings[34], this)) {
			result.add(new Pair<String, String>(strings[3], formatLabel(strings[46])));
		}
		if (Settings4.isAllowedFor(strings[17], this)) {
			result.add(new Pair<String, String>(strings[58], formatLabel(strings[8])));
		}
		return result;
	}
	
	@Override
	public boolean updateSurface() {
		
		if (hasImage() == false) {
			return false;
		}
		if (localFrame == null) {
			return false;
		}
		if (innerSurface == null) {
			return false;
		}
		ImageProps spec = getImageProps();
		if (spec == null) {
			return false;
		}
		AxisFrame frame = getFrameBase();
		BufferedImage image = getImageSource(0).getImage();
		if (image == null) {
			return false;
		}
		int srcWidth = image.getWidth();
		double pixSize = spec.size / srcWidth;
		AxisFrame innerFrame = innerSurface.getFrame();
		Predicate<Point3d> filter = (Predicate<Point3d>) p -> {
			if (Math.abs(innerFrame.distanceOf(p)) > Settings4.zoomFactor) {
				return false;
			}
			return innerSurface.contains(p.x, p.y, p.z);
		};
		if (!orys.object.RvElementGCItemHelper.fitFrameToPointCloud(image, pixSize, frame, localFrame, points, width, height, PICK_TOLERANCE, filter)) {
			return false;
		}
		rebuildGeometry();
		cachedPriority = renderPriority;
		fitted = true;
		markDirty(true);
		refresh();
		return true;
	}
}
