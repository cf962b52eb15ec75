package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import app.filter.SelectionFilter;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import resource.RvDepthBuffer.DepthBufferPointQuality;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Tuple3d;

public class TubeEdge extends SelectableObject {

  public static final int TYPE_ID = 3503;
  public static final int SEGMENTS = 32;
  public static final double TUBE_RADIUS = 0.05;

  private SphereItem backupShape;
  private SphereItem primaryShape;

  private List<Point3f> outlinePoints = new ArrayList<>();
  private List<Point3f> basePoints = new ArrayList<>();

  @Override
  public List<Point3f> getBasePoints() {
    return basePoints;
  }

  @Override
  public List<Point3f> getOutlinePoints() {
    return outlinePoints;
  }

  public TubeEdge() {
    super();
    renderPriority = 1;
  }

  public TubeEdge(Settings3 save, Project2 proj) {
    super(save, proj);
    renderPriority = 1;
  }

  @Override
  public int getTypeId() {
    return TYPE_ID;
  }

  @Override
  @Nullable
  public String getDisplayName() {
    return TubeEdge.strings[9];
  }

  @Override
  @Nullable
  public String getDescription() {
    return LocalizedMessage.format(TubeEdge.strings[41], new Object[0]);
  }

  @Override
  public PropertyMap setupNodeAppearance(String owner, PropertyMap style) {
    PropertyMap props = super.setupNodeAppearance(owner, style);
    AppearanceStyle base = (AppearanceStyle) props.get(TubeEdge.strings[49]);
    base.setColor(Settings4.defaultColor);
    base.setMaterial(Settings4.defaultMaterial);
    base.setTexture(Settings4.defaultTexture);
    base.setOpacity(Settings4.defaultOpacity);
    base.thickness = 0.0;
    base.visible = false;
    base.enabled = true;
    base.level = 3;
    base.filter = DepthBufferPointQuality.STANDARD;
    base.lit = isFrontmost() ? Settings4.defaultLighting : false;
    base.shadeA = Settings4.defaultShadeA;
    base.shadeB = Settings4.defaultShadeB;
    base.shadeC = Settings4.defaultShadeC;
    return props;
  }

  @Override
  public void rebuildCaps(SaveProperties saveProps) {
    super.rebuildCaps(saveProps);
    if (properties == null) return;

    String shapeKey = (String) properties.get(TubeEdge.strings[11]);
    if (getName() == null || getName().isEmpty()) {
      setLabel(shapeKey, false);
    }
    if (hasGeometry() == null) return;

    backupShape = new SphereItem(null, getProject());
    backupShape.setRadius(TUBE_RADIUS, false);

    backupShape.setCenter(getOrigin(), false);
    backupShape.setOpacity(0.5f, false);
    backupShape.rebuild();
  }

  @Override
  public PropertyMap buildNodeData() {
    PropertyMap io = new PropertyMap();
    fillNodeData(io, -1, getIndex(), sourceFrame, extentX, extentY, baseFrame, getProject());
    return io;
  }

  @Override
  public boolean pickAt(TransformController n, EmbeddedPanel uiSys, AxisLimits limits, int mouseX, int mouseY, Point3d start, boolean dragging, BaseItem parent) {
    if (baseFrame == null) return false;
    boolean changed = false;
    PropertyMap io = n != null ? n.getProperties() : null;
    if (io == null) return changed;
    PoseResolver ctx = new PoseResolver(uiSys);
    AxisFrame frame = ctx.hasPose()
        ? ctx.poseFor(this)
        : (AxisFrame) io.get(TubeEdge.strings[8]);
    if (frame == null) {
      frame = new AxisFrame(baseFrame);
      io.put(TubeEdge.strings[8], frame);
    }

    PickContext pick = new PickContext(uiSys, new Point2d(mouseX, mouseY), new Point2d(limits.startX, limits.startY), getProject());

    Point3d start2 = pick.getStart();
    Point3d end2 = pick.getEnd();

    Point3d anchor2 = Geometry2.intersectPlane(frame.getTransform(), frame.getDirection(), end2, pick.endDirection);
    if (anchor2 == null) return changed;
    Point3d anchor1 = Geometry2.intersectPlane(frame.getTransform(), frame.getDirection(), start2, pick.startDirection);
    if (anchor1 == null) return changed;
    Vector3 dir = (Vector3) Geometry2.vectorBetween((tuples.Point3) anchor1, (tuples.Point3) anchor2);

    baseFrame.moveTo((Tuple3d) Geometry2.translate((tuples.Point3) anchor1, dir));
    changed = true;

    if (changed) {
      invalidate();
      recompute();
      rebuildGeometry();
    }
    return changed;
  }

  @Override
  public void rebuildGeometry() {
    super.rebuildGeometry();
    if (sourceFrame == null) return;

    basePoints = Arrays.asList(ConeFactory.tessellate(sourceFrame, TUBE_RADIUS, SEGMENTS));

    if (baseFrame == null) return;

    points = new ArrayList<Point3f>();
    points.add(baseFrame.getPoint());
    dirty = true;
    outlinePoints = Arrays.asList(ConeFactory.tessellate(baseFrame, TUBE_RADIUS, SEGMENTS));

    if (primaryShape == null) {
      primaryShape = new SphereItem(null, getProject());
    }
    primaryShape.setRadius(TUBE_RADIUS, false);
    primaryShape.setCenter((tuples.Point3) baseFrame.getPoint(), false);
    primaryShape.setOpacity(0.5f, false);
    primaryShape.rebuild();

    radius = 1.1f * (float) Math.max(extentX, extentY);
    updateBounds();
  }

  @Override
  public void renderTo(BranchGroup parent, EmbeddedPanel proj, SceneNodeInfo renderContext) {
    boolean shareGeometry = Settings4.showLabels;
    renderTube(parent, proj, shareGeometry, true, true, true, false, false, true);
    addDecorations(parent, proj);
  }

  private boolean renderTube(BranchGroup parent, EmbeddedPanel proj, boolean withLabels, boolean showSelectionVisual, boolean linkOpen, boolean fullDraw, boolean useSharedAppearance, boolean isTubeNode, boolean isOutlineNode) {
    boolean rendered = false;
    int renderFlags = SceneRenderer.flags();
    boolean isSelected = useSharedAppearance ? false : isSelected();
    boolean isAlerted = useSharedAppearance ? false : isHovered();
    String key = isTubeNode || proj == null ? "" : formatKey(proj.getViewKey());
    if (sourceFrame == null) return rendered;
    HandleMode state = HandleMode.UNSELECTED;
    if (isSelected) {
      state = HandleMode.SELECTED;
    }
    if (isAlerted && (!isSelected || renderFlags == 0)) {
      state = HandleMode.HOVERED;
    }

    String staticAppearance = TubeEdge.strings[0];
    if (modeIndex(true) == 1) {
      staticAppearance = TubeEdge.strings[30];
    }
    Color base = AppearanceDefaults.vectorToColor(EmbeddedPanel.styleColor(HandleMode.UNSELECTED,
        false, staticAppearance, null, proj));

    if (baseFrame != null) {
      Appearance sideAppearance;
      if (isSelected) {
        LineAttributes la = EmbeddedPanel.resolveStyle(state,
            staticAppearance, key, false, null, getHighlightColor(), proj, false).getLineAttributes();
        float thick = (la != null) ? la.getLineWidth() : 3.0f;
        Shape3D surface = Drawing.createSurface(outlinePoints, true, getRenderLayer(), 0f,
            AppearanceDefaults.colorToVectorNormalized(base),
            thick, 0);
        if (surface != null) {
          surface.setCapability(12);
          parent.addChild(surface);
          rendered = true;
          if (renderFlags == 0) {
            sideAppearance = EmbeddedPanel.resolveStyle(state, staticAppearance, key, false, null,
                getHighlightColor(), proj, isOutlineNode);

            parent.addChild(ShapeFactory.create(primaryShape.getShape(), primaryShape.getPlacement(false),
                sideAppearance, getRenderLayer(), null));
            rendered = true;
          }
        }
      } else {
        sideAppearance = EmbeddedPanel.resolveStyle(state, staticAppearance, key, false, null,
            getHighlightColor(), proj, isOutlineNode);

        parent.addChild(ShapeFactory.create(primaryShape.getShape(), primaryShape.getPlacement(false),
            sideAppearance, getRenderLayer(), null));
        rendered = true;
      }
    }

    if (withLabels) {
      if (showSelectionVisual) {
        SceneRenderer.drawTubeSegments(parent, proj,
            sourceFrame, 0.03, 1,
            TubeEdge.strings[57], getHighlightColor(), isSelected, isAlerted, key);

      }
      if (baseFrame == null) {
        Appearance capAppearance = EmbeddedPanel.resolveStyle(state,
            TubeEdge.strings[48], key, false, null, getHighlightColor(), proj, isOutlineNode);
        parent.addChild(ShapeFactory.create(backupShape.getShape(), backupShape.getPlacement(false),
            capAppearance, getRenderLayer(), null));
      }
      String endAppearance = TubeEdge.strings[52];
      boolean isSelected2 = false;
      if (isSelected || isAlerted) {
        endAppearance = TubeEdge.strings[3];
        isSelected2 = true;
      }
      Drawing.drawOutline(parent, basePoints, getHighlightColor(),
          endAppearance, true, true,
          0f, isSelected2, proj, isSelected,
          isAlerted, false, key);
      rendered = true;
    }
    return rendered;
  }

  @Override
  public void paintOverlay(EmbeddedPanel mainDraw, Graphics2D g) {
    paintBase(mainDraw, g);
    TransformController controller = TransformController.getInstance();
    java.awt.Color bgColor = EmbeddedPanel.resolveAccent(HandleMode.SELECTED_VERTEX,
        "", getHighlightColor(), null, mainDraw);
    java.awt.Color fgColor = java.awt.Color.DARK_GRAY;
    EmbeddedPanel.resolveAccent(HandleMode.UNSELECTED,
        "", getHighlightColor(), null, mainDraw);

    PoseResolver ctx = new PoseResolver(mainDraw);
    boolean isActive = isSelectedFor(mainDraw.getViewKey(), false, true);

    ctx.hasPose();

    java.awt.Color outlineColor = fgColor;
    java.awt.Color fillColor = java.awt.Color.WHITE;
    if (isActive) {
      fillColor = getHighlightColor();
      outlineColor = bgColor;
    }

    if (controller.markersHidden == false) {
      TextFormatter.drawMarker(getMarkerPosition(), (getMarkerStyle() == 0) ? 12 : 6,
          mainDraw, g, fillColor, outlineColor, true, true, AppearanceDefaults.MARKER_SHAPE);
    }

    paintLabels(mainDraw, g);
  }

  @Override
  public List<String> getInfoLines() {
    List<String> dataLines = super.getInfoLines();
    if (baseFrame != null) {

      String quatString = baseFrame.describe();
      dataLines.add(TubeEdge.strings[22] + quatString);
    }
    return dataLines;
  }

  @Override
  public void parseInfoLines(List<String> lines, ConflictChecker conflictCheck) {
    int viewportFlags = SceneRenderer.depth();
    super.parseInfoLines(lines, conflictCheck);
    for (String line : lines) {
      String[] parts = line.split(TubeEdge.strings[2]);
      String id = parts[0];
      String value = (parts.length == 2) ? parts[1] : "";
      if (viewportFlags != 0) value = "";
      if (id.equals(TubeEdge.strings[45])) {
        baseFrame = new AxisFrame();
        baseFrame.setName(value.trim());
      }
    }
    rebuildCaps(null);
    rebuildGeometry();
    finishLoading();
  }

  @Override
  public double distanceTo(double x, double y, double z) {
    double smallest = Double.POSITIVE_INFINITY;
    if (backupShape != null) {
      double d = backupShape.distanceTo(x, y, z);
      if (Math.abs(d) < Math.abs(smallest)) {
        smallest = d;
      }
    }
    if (primaryShape != null) {
      double d = primaryShape.distanceTo(x, y, z);
      if (Math.abs(d) < Math.abs(smallest)) {
        smallest = d;
      }
    }
    return smallest;
  }

  @Override
  public Bounds2 getBounds() {
    Bounds2 b = new Bounds2();
    if (backupShape != null) {
      Bounds2 s = backupShape.getBounds();
      if (Bounds2.isSet(s)) b.include(s);
    }
    if (primaryShape != null) {
      Bounds2 s = primaryShape.getBounds();
      if (Bounds2.isSet(s)) b.include(s);
    }
    return b;
  }

  @Override
  public List<Point3d> traceFrom(Point3d p) {
    if (primaryShape != null) {
      return primaryShape.traceFrom(p);
    } else if (backupShape != null) {
      return backupShape.traceFrom(p);
    }
    return null;
  }

  @Override
  public int getPriority() {
    int p = priorityOf(FeatureKeys.lookup(TubeEdge.strings[33]));
    if (p != 1) return p;
    p = priorityOf(FeatureKeys.lookup(TubeEdge.strings[24]));
    if (p != 1) return p;
    p = priorityOf(FeatureKeys.lookup(TubeEdge.strings[56]));
    if (p != 1) return p;
    p = priorityOf(FeatureKeys.lookup(TubeEdge.strings[1]));
    if (p != 1) return p;
    p = priorityOf(FeatureKeys.lookup(TubeEdge.strings[34]));
    if (p != 1) return p;
    p = priorityOf(FeatureKeys.lookup(TubeEdge.strings[29]));
    if (p != 1) return p;
    p = priorityOf(FeatureKeys.lookup(TubeEdge.strings[19]));
    if (p != 1) return p;
    return 1;
  }

  @Override
  public boolean resetFromSource() {
    AxisFrame sourceGeometry = properties != null
        ? getSelectedModel() : sourceFrame;
    if (sourceGeometry == null) return false;
    baseFrame = new AxisFrame(sourceGeometry);
    dirty = true;
    rebuildGeometry();
    cachedPriority = renderPriority;
    markChanged(true);
    return true;
  }

  @Override
  public int hitTest(int screenX, int screenY, EmbeddedPanel proj, Point3d out, double maxDist) {
    double dist = Double.POSITIVE_INFINITY;
    if (baseFrame == null) return -1;
    if (getProject() == null) return -1;
    Point3d c = new Point3d(baseFrame.getTransform());
    getProject().transformPoint(c, false);
    dist = DistanceTest.distanceToTube(screenX, screenY, c.x, c.y, c.z, proj, maxDist);
    int result = (dist != Double.POSITIVE_INFINITY) ? 0 : -1;
    return result;
  }

  @Override
  public PropertyMap saveState() {
    PropertyMap io = super.saveState();
    io.put(TubeEdge.strings[8], new AxisFrame(baseFrame));
    return io;
  }

  @Override
  public void restoreFromRecord(RecordState snap, Mat4d delta) {
    if (delta == null || snap == null) return;
    if (baseFrame == null) return;
    AxisFrame n = (AxisFrame) snap.get(TubeEdge.strings[26]);
    if (n == null) return;

    if (snap.getTarget() == null) return;

    baseFrame.moveTo((Tuple3d) CoordinateFactory.transform(n.getTransform(), delta));

    boolean changed = true;
    if (changed) {
      recompute();
      rebuildGeometry();
      invalidate();
    }
  }

  @Override
  public void writeData(@NotNull DataWriter out) {
    super.writeData(out);
    try {
      DataOutputStream stream = out.getStream();
      boolean hasData = true;
      try {
        hasData = (baseFrame != null);
      } catch (Exception e) {
        throw e;
      }

      stream.writeBoolean(hasData);

      if (hasData) {
        MatUtil.writeMatrix(baseFrame.getMatrix(), stream);
      }
    } catch (Exception e) {
      Log.Logger2.error(Log.stackTrace(e));
    }
  }

  @Override
  public boolean readData(DataInputStream in, String str, String filePath) {
    try {
      super.readData(in, str, filePath);
      String processedString = TubeEdge.strings[16];
      if (str != null) {
        processedString = str;
      }
      processedString = processedString.trim().toLowerCase();

      try {
        boolean hasData = in.readBoolean();
        if (hasData) {
          Mat4f quat = MatUtil.readMatrix(in, false);
          baseFrame = new AxisFrame(quat);
        }

        rebuildCaps(null);
        rebuildGeometry();
        finishLoading();
        return true;
      } catch (Exception e) {
        Log.Logger2.debug(Log.stackTrace(e));
      }
    } catch (Exception ex) {
      throw ex;
    }
    return false;
  }

  @Override
  public Point3f getCenter() {
    return (baseFrame == null) ? null : baseFrame.getPoint();
  }

  @Override
  public Map<Setting, String> getFieldLabels() {
    Map<Setting, String> result = super.getFieldLabels();
    result.put(Anchor.CENTER_X, TubeEdge.strings[53]);
    result.put(Anchor.CENTER_Y, TubeEdge.strings[7]);
    result.put(Anchor.CENTER_Z, TubeEdge.strings[46]);
    result.put(AxisDirection.DIR_X_X, TubeEdge.strings[40]);
    result.put(AxisDirection.DIR_X_Y, TubeEdge.strings[54]);
    result.put(AxisDirection.DIR_X_Z, TubeEdge.strings[10]);
    result.put(AxisDirection.DIR_Y_X, TubeEdge.strings[42]);
    result.put(AxisDirection.DIR_Y_Y, TubeEdge.strings[35]);
    result.put(AxisDirection.DIR_Y_Z, TubeEdge.strings[37]);
    result.put(AxisDirection.DIR_Z_X, TubeEdge.strings[47]);
    result.put(AxisDirection.DIR_Z_Y, TubeEdge.strings[20]);
    result.put(AxisDirection.DIR_Z_Z, TubeEdge.strings[23]);
    return result;
  }

  @Override
  public Map<Setting, String> getFieldValues() {
    Map<Setting, String> result = super.getFieldValues();
    if (baseFrame != null) {
      Point3f p32 = baseFrame.getPoint();
      Project2 proj = getProject();
      DefaultItem filters = AppContext2.current().getFilters();

      Point3d pointWorld = ProjectInfo2.toWorld(p32.toPoint(), proj, filters);

      Vector3f dxA = baseFrame.getXAxis();
      Vector3f dyA = baseFrame.getYAxis();
      Vector3f dzA = baseFrame.getZAxis();

      Vector3d eX = ProjectInfo2.toWorldDirection(dxA.toVector(), proj, filters);
      Vector3d eY = ProjectInfo2.toWorldDirection(dyA.toVector(), proj, filters);
      Vector3d eZ = ProjectInfo2.toWorldDirection(dzA.toVector(), proj, filters);

      ReportWriter.putFormattedValue(Anchor.CENTER_X, pointWorld.x, result);
      ReportWriter.putFormattedValue(Anchor.CENTER_Y, pointWorld.y, result);
      ReportWriter.putFormattedValue(Anchor.CENTER_Z, pointWorld.z, result);
      ReportWriter.putFormattedValue(AxisDirection.DIR_X_X, eX.x, result);
      ReportWriter.putFormattedValue(AxisDirection.DIR_X_Y, eX.y, result);
      ReportWriter.putFormattedValue(AxisDirection.DIR_X_Z, eX.z, result);
      ReportWriter.putFormattedValue(AxisDirection.DIR_Y_X, eY.x, result);
      ReportWriter.putFormattedValue(AxisDirection.DIR_Y_Y, eY.y, result);
      ReportWriter.putFormattedValue(AxisDirection.DIR_Y_Z, eY.z, result);
      ReportWriter.putFormattedValue(AxisDirection.DIR_Z_X, eZ.x, result);
      ReportWriter.putFormattedValue(AxisDirection.DIR_Z_Y, eZ.y, result);
      ReportWriter.putFormattedValue(AxisDirection.DIR_Z_Z, eZ.z, result);
    }
    return result;
  }

  @Override
  public boolean snapToSurface() {
    if (!isDragging()) return false;
    if (baseFrame == null) return false;
    if (getProject() == null) return false;
    Level2 grid = getProject().getLevel();
    if (grid == null) return false;
    AbstractStore hm = grid.getStore();
    if (hm == null) return false;
    boolean snapped = false;
    Ray intersectInfo = Ray.fromIO(
        baseFrame.getTransform(), getProject(),
        0.1, hm, 2, null,
        SelectionFilter.conditionalPredicate(false, 0), true, true);
    if (intersectInfo != null && intersectInfo.normal != null && intersectInfo.distance < 0.01) {
      baseFrame = baseFrame.alignedTo(baseFrame.getTransform(), intersectInfo.normal);

      double len = baseFrame.offsetTo(intersectInfo.hitPoint);
      baseFrame.moveTo((Tuple3d) baseFrame.pointAt(0.0, 0.0, len));
      snapped = true;
    }
    if (!snapped) return false;
    recompute();
    rebuildGeometry();
    return true;
  }

  @Override
  public Stream<Setting> streamFields() {
    return Stream.concat(super.streamFields(), Stream.of(ExtraAxis.values()));
  }

  @Override
  public Object getFieldValue(Setting field) {
    AxisDirection enumValue = field.unwrap(AxisDirection.class);
    if (enumValue == null)
      return super.getFieldValue(field);
    switch (enumValue) {
      case DIR_X_X:
      case DIR_X_Y:
      case DIR_X_Z:
      case DIR_Y_X:
      case DIR_Y_Y:
      case DIR_Y_Z:
      case DIR_Z_X:
      case DIR_Z_Y:
      case DIR_Z_Z:
        break;
      default:
        break;
    }
    Log.Logger2.error(TubeEdge.strings[17]
        + this.getClass().getSimpleName()
        + TubeEdge.strings[38] + field + "");
    return null;
  }

  @Override
  public boolean setFieldValue(Setting field, Object value, boolean commit) {
    AxisDirection enumValue = field.unwrap(AxisDirection.class);
    if (enumValue == null)
      return super.setFieldValue(field, value, commit);
    switch (enumValue) {
      case DIR_X_X:
      case DIR_X_Y:
      case DIR_X_Z:
      case DIR_Y_X:
      case DIR_Y_Y:
      case DIR_Y_Z:
      case DIR_Z_X:
      case DIR_Z_Y:
      case DIR_Z_Z:
        break;
      default:
        break;
    }
    Log.Logger2.error(TubeEdge.strings[6]
        + this.getClass().getSimpleName()
        + TubeEdge.strings[32] + field + "");
    return false;
  }

  @Override
  public List<Pair<String, String>> getDisplayPairs(String valueId) {
    List<Pair<String, String>> values = new ArrayList<>();
    values.add(new Pair<>(TubeEdge.strings[36], getSizeX()));
    List<String> targetSections = new ArrayList<String>();
    targetSections.add(TubeEdge.strings[25]);
    targetSections.add(TubeEdge.strings[58]);
    for (String sectionId : targetSections) {
      String value = getFieldText(sectionId);
      if (value == null) value = "";
      values.add(new Pair<>(sectionId, value));
    }
    values.add(new Pair<>(TubeEdge.strings[50], getWidth()));
    values.add(new Pair<>(TubeEdge.strings[59], getHeight()));
    values.add(new Pair<>(TubeEdge.strings[31], lookupText(TubeEdge.strings[12])));
    values.add(new Pair<>(TubeEdge.strings[28], lookupText(TubeEdge.strings[13])));
    values.add(new Pair<>(TubeEdge.strings[4], lookupText(TubeEdge.strings[5])));
    values.add(new Pair<>(TubeEdge.strings[55], lookupText(TubeEdge.strings[43])));
    values.add(new Pair<>(TubeEdge.strings[14], lookupText(TubeEdge.strings[39])));
    values.add(new Pair<>(TubeEdge.strings[44], lookupText(TubeEdge.strings[18])));
    values.add(new Pair<>(TubeEdge.strings[51], lookupText(TubeEdge.strings[27])));
    values.add(new Pair<>(TubeEdge.strings[21], lookupText(TubeEdge.strings[15])));
    return values;
  }

  @Override
  public RecordFormat findIntersection(Point3d rayOrigin, Vector3d rayDir) {
    if (!isValid()) return null;
    RecordFormat closestIntersect = null;
    RecordFormat intersectResult = null;
    if (backupShape != null) {
      intersectResult = backupShape.findIntersection(rayOrigin, rayDir);
      if (intersectResult != null) {
        if (closestIntersect == null
            || Geometry2.distance((tuples.Point3) rayOrigin, (tuples.Point3) intersectResult.getHitPoint())
                < Geometry2.distance((tuples.Point3) rayOrigin, (tuples.Point3) closestIntersect.getHitPoint())) {
          closestIntersect = intersectResult;
        }
      }
    }
    if (primaryShape != null) {
      intersectResult = primaryShape.findIntersection(rayOrigin, rayDir);
      if (intersectResult != null) {
        if (closestIntersect == null
            || Geometry2.distance((tuples.Point3) rayOrigin, (tuples.Point3) intersectResult.getHitPoint())
                < Geometry2.distance((tuples.Point3) rayOrigin, (tuples.Point3) closestIntersect.getHitPoint())) {
          closestIntersect = intersectResult;
        }
      }
    }
    return closestIntersect;
  }

  @Override
  public void reset(boolean clearProps) {

    primaryShape = null;
    outlinePoints = null;
    baseFrame = null;
    super.reset(clearProps);

  }

  private static final String[] strings;

  // decodes the length-prefixed string table in two passes with different keys
  static {
    String[] array = new String[60];
    int arrayIndex = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\u0018';
    int keyPosition = -1;
    int keyNumber = 15;
    boolean lastPart = false;

    while (true) {
      keyPosition++;
      char[] chars = encoded.substring(keyPosition, keyPosition + chunkLength).toCharArray();
      int length = chars.length;
      int index = 0;
      boolean leftToCheck = length > 1;
      while (true) {
        if (leftToCheck && length <= index) {
          break;
        }
        int mask;
        switch (index % 7) {
          case 0:
            mask = 97;
            break;
          case 1:
            mask = 26;
            break;
          case 2:
            mask = 37;
            break;
          case 3:
            mask = 9;
            break;
          case 4:
            mask = 16;
            break;
          case 5:
            mask = 99;
            break;
          default:
            mask = 91;
            break;
        }
        chars[index] = (char) (chars[index] ^ (keyNumber ^ mask));
        index++;
        leftToCheck = true;
      }
      array[arrayIndex++] = new String(chars).intern();
      keyPosition += chunkLength;
      if (keyPosition < encodedLength) {
        chunkLength = encoded.charAt(keyPosition);
        continue;
      }
      if (lastPart) {
        strings = array;
        break;
      }
      encoded = "";
      encodedLength = "".length();
      chunkLength = '\u0012';
      keyPosition = -1;
      keyNumber = 104;
      lastPart = true;
    }
  }
}
