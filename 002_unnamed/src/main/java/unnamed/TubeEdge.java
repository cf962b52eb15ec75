/*
 * Models a selectable scene item placed by an AxisFrame held in baseFrame. It draws a cone outline
 * and small sphere handles, and it can be dragged, snapped to a surface and saved. Every path that
 * changes baseFrame ends in rebuildGeometry: dragging, bake, load, parseLines, readData and
 * updateSurface. rebuildGeometry rebuilds basePoints from projection, outlinePoints from
 * baseFrame, and the reused primaryShape sphere. refreshLabel builds backupShape at the item
 * origin. Picking, distance, bounds and ray hits combine whichever of the two spheres exist, and
 * rendering goes through drawNodes into renderTube.
 */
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

/**
 * Holds two sphere helpers and two point lists that are rebuilt from the frames inherited from
 * SelectableObject. For that reason rebuildGeometry must run after baseFrame or projection
 * changes, before drawing or picking.
 */
public class TubeEdge extends SelectableObject {

  public static final int TYPE_ID = 3503;
  /**
   * Number of segments passed to ConeFactory.buildCone for both the base outline and the frame
   * outline.
   */
  public static final int SEGMENTS = 32;
  /**
   * Used both as the cone radius and as the radius of every sphere helper, so changing it resizes
   * the outline and the handles together.
   */
  public static final double TUBE_RADIUS = 0.05;

  /**
   * Rebuilt on each refreshLabel that has a source frame. It is drawn as a cap only while
   * baseFrame is null, and samplePoints falls back to it when there is no primaryShape.
   */
  private SphereItem backupShape;
  /**
   * Created on the first rebuildGeometry that has a baseFrame, then reused. reset sets it to null.
   */
  private SphereItem primaryShape;

  /**
   * Cone around baseFrame. After reset it is null until the next rebuildGeometry with a frame, so
   * getOutlinePoints can return null in that window.
   */
  private List<Point3f> outlinePoints = new ArrayList<>();
  /**
   * Cone around projection, returned as the corners. reset does not clear it.
   */
  private List<Point3f> basePoints = new ArrayList<>();

  @Override
  public List<Point3f> getCorners() {
    return basePoints;
  }

  @Override
  public List<Point3f> getOutlinePoints() {
    return outlinePoints;
  }

  public TubeEdge() {
    super();
    // Both constructors set the same renderPriority; bake later copies it into cachedPriority.
    renderPriority = 1;
  }

  public TubeEdge(ApplicationState save, Project2 proj) {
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
  public PropertyMap fillProperties(String owner, PropertyMap style) {
    PropertyMap props = super.fillProperties(owner, style);
    // The entry under this key is cast to ViewStyle, so the superclass must have put a ViewStyle
    // there. Its limits, offsets, wrapping, filter and shades are then overwritten from Settings4.
    ViewStyle base = (ViewStyle) props.get(TubeEdge.strings[49]);
    base.setLimitX(Settings4.limitX);
    base.setLimitY(Settings4.limitY);
    base.setOffsetX(Settings4.offsetX);
    base.setOffsetY(Settings4.offsetY);
    base.bias = 0.0;
    base.wrapX = false;
    base.wrapY = true;
    base.filterSizeX = 3;
    base.filter = DepthBufferPointQuality.STANDARD;
    // Lighting is on only when this item has the angle flag and the default lighting setting is
    // on; otherwise it is false.
    base.alphaX = hasAngleFlag() ? Settings4.defaultLighting : false;
    base.shadeA = Settings4.defaultShadeA;
    base.shadeB = Settings4.defaultShadeB;
    base.shadeC = Settings4.defaultShadeC;
    return props;
  }

  @Override
  public void refreshLabel(HelpInfo saveProps) {
    super.refreshLabel(saveProps);
    // Without properties, neither the key nor the backup sphere is updated.
    if (properties == null) return;

    String shapeKey = (String) properties.get(TubeEdge.strings[11]);
    // A name the user already gave is kept; the stored shape key only fills in an empty or null
    // name.
    if (getName() == null || getName().isEmpty()) {
      setKey(shapeKey, false);
    }
    // With no source frame, the previous backupShape, if any, stays in place.
    if (getSourceFrame() == null) return;

    // A fresh sphere replaces the old one each time, centred on getOrigin with half opacity.
    backupShape = new SphereItem(null, getProject());
    backupShape.setRadius(TUBE_RADIUS, false);

    backupShape.setCenter(getOrigin());
    backupShape.setAlpha(0.5f, false);
    backupShape.rebuild();
  }

  @Override
  public PropertyMap collectProperties() {
    PropertyMap io = new PropertyMap();
    // Writes only the base property set; the frame data is saved separately by writeData and
    // describe.
    addBaseProperties(io, -1, getKind(), projection, sizeX, sizeY, baseFrame, getProject());
    return io;
  }

  @Override
  public boolean handleDrag(TransformController n, EmbeddedPanel uiSys, AxisLimits limits, int mouseX, int mouseY, Point3d start, boolean dragging, BaseItem parent) {
    // Without a base frame there is nothing to move, so the drag reports no change.
    if (baseFrame == null) return false;
    boolean changed = false;
    PropertyMap io = n != null ? n.getProperties() : null;
    if (io == null) return changed;
    PoseResolver ctx = new PoseResolver(uiSys);
    // The drag plane comes from the resolver's pose when it has one, otherwise from the
    // controller's stored frame.
    AxisFrame frame = ctx.hasPose()
        ? ctx.poseFor(this)
        : (AxisFrame) io.get(TubeEdge.strings[8]);
    // On the first drag with no stored frame, a frame built from baseFrame is stored under the
    // same key. Later calls in the same drag therefore reuse one plane, and getState writes that
    // key too.
    if (frame == null) {
      frame = new AxisFrame(baseFrame);
      io.put(TubeEdge.strings[8], frame);
    }

    // Builds pick rays for the current mouse position and for the drag start point held in limits.
    PickContext pick = new PickContext(uiSys, new Point2d(mouseX, mouseY), new Point2d(limits.startX, limits.startY), getProject());

    Point3d start2 = pick.getStart();
    Point3d end2 = pick.getEnd();

    // Both rays are cut with the plane through the frame origin along its direction. If either
    // intersection is null, the drag stops with no change.
    Point3d anchor2 = GeometryUtil.intersectPlane(frame.getOrigin(), frame.getDirection(), end2, pick.endDirection);
    if (anchor2 == null) return changed;
    Point3d anchor1 = GeometryUtil.intersectPlane(frame.getOrigin(), frame.getDirection(), start2, pick.startDirection);
    if (anchor1 == null) return changed;
    // The offset between the two plane hits is applied from anchor1, so the item follows the mouse
    // across the plane rather than jumping to the ray.
    Vector3 dir = (Vector3) GeometryUtil.vectorBetween((tuples.Point3) anchor1, (tuples.Point3) anchor2);

    baseFrame.moveTo((Tuple3d) GeometryUtil.translate((tuples.Point3) anchor1, dir));
    changed = true;

    if (changed) {
      // invalidate comes first, then recompute, then the geometry rebuild, so cached state is
      // dropped before new outlines are built.
      invalidate();
      recompute();
      rebuildGeometry();
    }
    return changed;
  }

  @Override
  public void rebuildGeometry() {
    super.rebuildGeometry();
    // basePoints depends only on projection and is built even when there is no baseFrame.
    if (projection == null) return;

    basePoints = Arrays.asList(ConeFactory.buildCone(projection, TUBE_RADIUS, SEGMENTS));

    // With no baseFrame, outlinePoints, points and primaryShape keep their previous values.
    if (baseFrame == null) return;

    // points holds just the frame point, and dirty marks the change for later processing.
    points = new ArrayList<Point3f>();
    points.add(baseFrame.getPoint());
    dirty = true;
    outlinePoints = Arrays.asList(ConeFactory.buildCone(baseFrame, TUBE_RADIUS, SEGMENTS));

    // The sphere is made once and then re-centred on the frame origin on every rebuild.
    if (primaryShape == null) {
      primaryShape = new SphereItem(null, getProject());
    }
    primaryShape.setRadius(TUBE_RADIUS, false);
    primaryShape.setCenter(baseFrame.getOriginPoint());
    primaryShape.setAlpha(0.5f, false);
    primaryShape.rebuild();

    // The margin is 10% larger than the bigger size; for example, sizeX 2 and sizeY 5 give 1.1 × 5
    // = 5.5. updateBounds runs after it is set.
    margin = 1.1f * (float) Math.max(sizeX, sizeY);
    updateBounds();
  }

  @Override
  public void drawNodes(BranchGroup parent, EmbeddedPanel proj, SceneNodeInfo renderContext) {
    // Only labels follow the showLabels setting. The other flags are fixed here: selection visuals
    // on, shared appearance off, not a tube node, outline node on.
    boolean shareGeometry = Settings4.showLabels;
    renderTube(parent, proj, shareGeometry, true, true, true, false, false, true);
    drawBody(parent, proj);
  }

  /**
   * Returns true when at least one shape was added to parent. With a null projection it returns
   * false before adding anything.
   */
  private boolean renderTube(BranchGroup parent, EmbeddedPanel proj, boolean withLabels, boolean showSelectionVisual, boolean linkOpen, boolean fullDraw, boolean useSharedAppearance, boolean isTubeNode, boolean isOutlineNode) {
    boolean rendered = false;
    int renderFlags = SceneRenderer.flags();
    // With shared appearance, selection and hover are ignored, so the item is drawn in its neutral
    // state.
    boolean isSelected = useSharedAppearance ? false : hasFixedX();
    boolean isAlerted = useSharedAppearance ? false : isHovered();
    // The style key is empty for tube nodes or when there is no panel; otherwise it comes from the
    // panel's view key.
    String key = isTubeNode || proj == null ? "" : formatTag(proj.getViewKey());
    if (projection == null) return rendered;
    HandleMode state = HandleMode.UNSELECTED;
    if (isSelected) {
      state = HandleMode.SELECTED;
    }
    // Hover wins over selection only when the item is not selected or the render flags are 0. For
    // example, selected and hovered with flags 2 stays SELECTED, while with flags 0 it becomes
    // HOVERED.
    if (isAlerted && (!isSelected || renderFlags == 0)) {
      state = HandleMode.HOVERED;
    }

    String staticAppearance = TubeEdge.strings[0];
    // Outline mode 1 switches which static appearance name is used for every style lookup below.
    if (getOutline(true) == 1) {
      staticAppearance = TubeEdge.strings[30];
    }
    // The surface colour always comes from the UNSELECTED style, so selection changes the line
    // width and sphere style, not this colour.
    Color base = AppearanceDefaults.vectorToColor(EmbeddedPanel.styleColor(HandleMode.UNSELECTED,
        false, staticAppearance, null, proj));

    if (baseFrame != null) {
      Appearance sideAppearance;
      if (isSelected) {
        LineAttributes la = EmbeddedPanel.resolveStyle(state,
            staticAppearance, key, false, null, getHandleScale(), proj, false).getLineAttributes();
        // When the resolved style has no line attributes, the width falls back to 3.0.
        float thick = (la != null) ? la.getLineWidth() : 3.0f;
        Shape3D surface = Drawing.createSurface(outlinePoints, true, isPickable(), 0f,
            AppearanceDefaults.colorToVectorNormalized(base),
            thick, 0);
        if (surface != null) {
          // Java3D lets this capability be set only before the shape is live, so it is set before
          // addChild to keep the geometry readable afterwards.
          surface.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
          parent.addChild(surface);
          rendered = true;
          // When selected, the handle sphere is added only if the surface was created and the
          // render flags are 0.
          if (renderFlags == 0) {
            sideAppearance = EmbeddedPanel.resolveStyle(state, staticAppearance, key, false, null,
                getHandleScale(), proj, isOutlineNode);

            parent.addChild(util.graphics.RvGeometryManager.createSphereShapeComponent(primaryShape.getCenter(), primaryShape.getRadius(false),
                sideAppearance, isPickable(), null));
            rendered = true;
          }
        }
      } else {
        // When not selected, only the sphere handle is drawn and no surface is built.
        sideAppearance = EmbeddedPanel.resolveStyle(state, staticAppearance, key, false, null,
            getHandleScale(), proj, isOutlineNode);

        parent.addChild(util.graphics.RvGeometryManager.createSphereShapeComponent(primaryShape.getCenter(), primaryShape.getRadius(false),
            sideAppearance, isPickable(), null));
        rendered = true;
      }
    }

    if (withLabels) {
      if (showSelectionVisual) {
        // Draws labels for the projection frame with scale 0.03, passing the selection and hover
        // state so their look follows them.
        ModeFlags.drawLabels(parent, proj,
            projection, 0.03, 1,
            TubeEdge.strings[57], getHandleScale(), isSelected, isAlerted, key);

      }
      // With no base frame, the backup sphere stands in as a cap at the origin.
      if (baseFrame == null) {
        Appearance capAppearance = EmbeddedPanel.resolveStyle(state,
            TubeEdge.strings[48], key, false, null, getHandleScale(), proj, isOutlineNode);
        parent.addChild(util.graphics.RvGeometryManager.createSphereShapeComponent(backupShape.getCenter(), backupShape.getRadius(false),
            capAppearance, isPickable(), null));
      }
      String endAppearance = TubeEdge.strings[52];
      boolean isSelected2 = false;
      // Selected or hovered items use the highlighted end appearance and ask drawOutline for the
      // selected look.
      if (isSelected || isAlerted) {
        endAppearance = TubeEdge.strings[3];
        isSelected2 = true;
      }
      // The label pass always outlines basePoints and counts as rendered.
      Drawing.drawOutline(parent, basePoints, getHandleScale(),
          endAppearance, true, true,
          0f, isSelected2, proj, isSelected,
          isAlerted, false, key);
      rendered = true;
    }
    return rendered;
  }

  @Override
  public void paintOverlay(EmbeddedPanel mainDraw, Graphics2D g) {
    // Draws the base overlay first, then a 2D handle marker at the origin, then the superclass
    // overlay.
    paintBase(mainDraw, g);
    TransformController controller = TransformController.getInstance();
    java.awt.Color bgColor = EmbeddedPanel.resolveAccent(HandleMode.SELECTED_VERTEX,
        "", getHandleScale(), null, mainDraw);
    java.awt.Color fgColor = java.awt.Color.DARK_GRAY;
    EmbeddedPanel.resolveAccent(HandleMode.UNSELECTED,
        "", getHandleScale(), null, mainDraw);

    PoseResolver ctx = new PoseResolver(mainDraw);
    boolean isActive = isSelectedFor(mainDraw.getViewKey(), false, true);

    ctx.hasPose();

    java.awt.Color outlineColor = fgColor;
    java.awt.Color fillColor = java.awt.Color.WHITE;
    // An active item is filled with the handle colour and outlined with the selected-vertex
    // accent; otherwise the fill is white and the outline dark gray.
    if (isActive) {
      fillColor = getHandleScale();
      outlineColor = bgColor;
    }

    // The marker is skipped while markers are hidden. Its size is 12 when the active index is 0
    // and 6 otherwise.
    if (controller.markersHidden == false) {
      TextFormatter.drawHandle(getOrigin(), (getActiveIndex() == 0) ? 12 : 6,
          mainDraw, g, fillColor, outlineColor, true, true, AppearanceDefaults.MARKER_SHAPE);
    }

    super.paintOverlay(mainDraw, g);
  }

  @Override
  public List<String> describe() {
    List<String> dataLines = super.describe();
    // The frame line is appended only when a frame exists; parseLines reads the frame back from a
    // tagged line.
    if (baseFrame != null) {

      String quatString = baseFrame.getAsString();
      dataLines.add(TubeEdge.strings[22] + quatString);
    }
    return dataLines;
  }

  @Override
  public void parseLines(List<String> lines, ConflictChecker conflictCheck) {
    // The depth is read before the superclass parses, and any non-zero value blanks every value
    // below.
    int viewportFlags = SceneRenderer.depth();
    super.parseLines(lines, conflictCheck);
    for (String line : lines) {
      // A value is kept only when the split gives exactly two parts. For example, a line with two
      // separators gives three parts and an empty value.
      String[] parts = line.split(TubeEdge.strings[2]);
      String id = parts[0];
      String value = (parts.length == 2) ? parts[1] : "";
      if (viewportFlags != 0) value = "";
      if (id.equals(TubeEdge.strings[45])) {
        // Each matching line builds a new frame, so the last one wins.
        baseFrame = new AxisFrame();
        baseFrame.setFromString(value.trim());
      }
    }
    // After parsing, the label and backup sphere are refreshed, the geometry is rebuilt, and only
    // then is loading marked finished.
    refreshLabel(null);
    rebuildGeometry();
    finishLoading(true);
  }

  @Override
  public double distanceTo(double x, double y, double z) {
    // Keeps the signed distance whose absolute value is smallest. For example, -0.02 and 0.03 give
    // -0.02. With no spheres the result is positive infinity.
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
  public SceneBox getBounds() {
    // The union covers only sphere boxes that are set; with neither sphere the box stays empty.
    SceneBox b = new SceneBox();
    if (backupShape != null) {
      SceneBox s = backupShape.getBounds();
      if (SceneBox.isSet(s)) b.include(s);
    }
    if (primaryShape != null) {
      SceneBox s = primaryShape.getBounds();
      if (SceneBox.isSet(s)) b.include(s);
    }
    return b;
  }

  @Override
  public List<Point3d> samplePoints(Point3d p) {
    // The primary sphere is preferred and backupShape is the fallback; with neither, the result is
    // null.
    if (primaryShape != null) {
      return primaryShape.samplePoints(p);
    } else if (backupShape != null) {
      return backupShape.samplePoints(p);
    }
    return null;
  }

  @Override
  public int getPriority() {
    // Returns the first score that is not 1, checking seven keys in this fixed order. If every key
    // scores 1, the result is 1.
    int p = scoreOf(ItemKey.buildPrefixedKey(TubeEdge.strings[33]));
    if (p != 1) return p;
    p = scoreOf(ItemKey.buildPrefixedKey(TubeEdge.strings[24]));
    if (p != 1) return p;
    p = scoreOf(ItemKey.buildPrefixedKey(TubeEdge.strings[56]));
    if (p != 1) return p;
    p = scoreOf(ItemKey.buildPrefixedKey(TubeEdge.strings[1]));
    if (p != 1) return p;
    p = scoreOf(ItemKey.buildPrefixedKey(TubeEdge.strings[34]));
    if (p != 1) return p;
    p = scoreOf(ItemKey.buildPrefixedKey(TubeEdge.strings[29]));
    if (p != 1) return p;
    p = scoreOf(ItemKey.buildPrefixedKey(TubeEdge.strings[19]));
    if (p != 1) return p;
    return 1;
  }

  @Override
  public boolean bake() {
    // The source is getFrameBase when properties exist, otherwise projection. With neither,
    // nothing is baked and false is returned.
    AxisFrame sourceGeometry = properties != null
        ? getFrameBase() : projection;
    if (sourceGeometry == null) return false;
    // A new AxisFrame is built from the source, then the geometry is rebuilt and the item marked
    // changed.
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
    // Only the frame origin can be hit, and only when there is a frame and a project.
    if (baseFrame == null) return -1;
    if (getProject() == null) return -1;
    Point3d c = new Point3d(baseFrame.getOrigin());
    // The origin is transformed by the project before the screen test.
    getProject().transformPoint(c, false);
    dist = view.gen.RvCanvas3DHelper.pointIsHovered(screenX, screenY, c.x, c.y, c.z, proj, maxDist);
    // A finite distance from the hover test counts as a hit on handle 0; positive infinity means a
    // miss, returned as -1.
    return (dist != Double.POSITIVE_INFINITY) ? 0 : -1;
  }

  @Override
  public PropertyMap getState() {
    PropertyMap io = super.getState();
    // Stores a frame built from baseFrame under the same key handleDrag reads its drag plane from.
    io.put(TubeEdge.strings[8], new AxisFrame(baseFrame));
    return io;
  }

  @Override
  public void load(ConfigSource snap, Mat4d delta) {
    // Nothing moves unless delta, snap, a current frame, a stored frame under this key and a
    // snapshot target all exist.
    if (delta == null || snap == null) return;
    if (baseFrame == null) return;
    AxisFrame n = (AxisFrame) snap.get(TubeEdge.strings[26]);
    if (n == null) return;

    if (snap.getTarget() == null) return;

    // The stored frame's transform is combined with delta, and baseFrame is moved to the result.
    baseFrame.moveTo((Tuple3d) CoordinateFactory.transform(n.getTransform(), delta));

    boolean changed = true;
    if (changed) {
      // recompute and rebuildGeometry run before invalidate.
      recompute();
      rebuildGeometry();
      invalidate();
    }
  }

  @Override
  public void writeData(@NotNull DataWriter out) {
    // The superclass fields come first. readData reads them back in the same order, then the
    // presence flag, then the matrix.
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

      // The matrix is written only when the flag is true, so a reader must check the flag before
      // reading a matrix.
      if (hasData) {
        MatUtil.writeMatrix(baseFrame.getMatrix(), stream);
      }
    } catch (Exception e) {
      // Any write failure is logged and not rethrown, so the caller cannot tell that the stream
      // was left partly written.
      Log.Logger2.error(Log.stackTrace(e));
    }
  }

  @Override
  public boolean readData(DataInputStream in, String str, String filePath) {
    try {
      // The superclass must consume its fields first so the stream is positioned at the presence
      // flag.
      super.readData(in, str, filePath);
      String processedString = TubeEdge.strings[16];
      if (str != null) {
        processedString = str;
      }
      processedString = processedString.trim().toLowerCase();

      try {
        boolean hasData = in.readBoolean();
        if (hasData) {
          // A frame is rebuilt from the stored matrix; when the flag is false, baseFrame keeps its
          // previous value.
          Mat4f quat = MatUtil.readMatrix(in, false);
          baseFrame = new AxisFrame(quat);
        }

        refreshLabel(null);
        rebuildGeometry();
        finishLoading(true);
        return true;
      } catch (Exception e) {
        // If the flag or matrix cannot be read, the error is logged at debug level and false is
        // returned, without a refresh or rebuild.
        Log.Logger2.debug(Log.stackTrace(e));
      }
    } catch (Exception ex) {
      throw ex;
    }
    return false;
  }

  @Override
  public Point3f getCenter() {
    // Returns null when there is no frame, so callers must handle a null centre.
    return (baseFrame == null) ? null : baseFrame.getPoint();
  }

  @Override
  public Map<Setting, String> getLabels() {
    // Adds labels for twelve settings: three centre coordinates and the nine components of the
    // three frame axes.
    Map<Setting, String> result = super.getLabels();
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
  public Map<Setting, String> getDimensionLabels() {
    Map<Setting, String> result = super.getDimensionLabels();
    // Without a frame, only the superclass values are returned.
    if (baseFrame != null) {
      Point3f p32 = baseFrame.getPoint();
      Project2 proj = getProject();
      DefaultItem filters = SessionContext.current().getFilters();

      // The point and each axis go through ProjectInfo2.convert with the current project and
      // session filters before their values are formatted.
      Point3d pointWorld = ProjectInfo2.convert(p32.toPoint3d(), proj, filters);

      Vector3f dxA = baseFrame.getAxisX();
      Vector3f dyA = baseFrame.getAxisY();
      Vector3f dzA = baseFrame.getAxisZ();

      Vector3d eX = ProjectInfo2.convert(dxA.toVector3d(), proj, filters);
      Vector3d eY = ProjectInfo2.convert(dyA.toVector3d(), proj, filters);
      Vector3d eZ = ProjectInfo2.convert(dzA.toVector3d(), proj, filters);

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
  public boolean updateSurface() {
    // Each missing input returns false before any ray is cast: source data, frame, project, level
    // or store.
    if (!hasSourceData()) return false;
    if (baseFrame == null) return false;
    if (getProject() == null) return false;
    Level2 grid = getProject().getLevel();
    if (grid == null) return false;
    AbstractStore hm = grid.getStore();
    if (hm == null) return false;
    boolean snapped = false;
    // Casts a ray from the frame origin into the project's store, using the selection filter
    // predicate built here.
    Ray intersectInfo = Ray.fromScene(
        baseFrame.getOrigin(), getProject(),
        0.1, hm, 2, null,
        SelectionFilter.conditionalPredicate(false, 0), true, true);
    // Snaps only when the hit has a direction and its distance is under 0.01. For example, a
    // distance of 0.005 snaps and 0.02 does not.
    if (intersectInfo != null && intersectInfo.direction != null && intersectInfo.distance < 0.01) {
      // The frame is re-oriented with the hit direction, then moved along its own z axis to the
      // hit origin's local z depth.
      baseFrame = new AxisFrame(baseFrame.getAdjustedCartesian(baseFrame.getOrigin(), intersectInfo.direction));

      double len = baseFrame.getLocalZ(intersectInfo.origin);
      baseFrame.moveTo((Tuple3d) baseFrame.pointAt(0.0, 0.0, len));
      snapped = true;
    }
    // Without a snap, nothing is recomputed or rebuilt.
    if (!snapped) return false;
    recompute();
    rebuildGeometry();
    return true;
  }

  @Override
  public Stream<Setting> getSettings() {
    // All AxisDirection values are exposed after the superclass settings.
    return Stream.concat(super.getSettings(), Stream.of(AxisDirection.values()));
  }

  @Override
  public Object getValue(Setting field) {
    // Any setting that is not an AxisDirection goes to the superclass.
    AxisDirection enumValue = field.unwrap(AxisDirection.class);
    if (enumValue == null)
      return super.getValue(field);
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
  public boolean setValue(Setting field, Object value, boolean commit) {
    AxisDirection enumValue = field.unwrap(AxisDirection.class);
    // Any setting that is not an AxisDirection goes to the superclass.
    if (enumValue == null)
      return super.setValue(field, value, commit);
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
  public List<Pair<String, String>> getInfoPairs(String valueId) {
    List<Pair<String, String>> values = new ArrayList<>();
    // The identifier comes first, then two looked-up sections with null shown as empty, then two
    // edges, then eight formatted labels, always in this order.
    values.add(new Pair<>(TubeEdge.strings[36], getIdentifier()));
    List<String> targetSections = new ArrayList<String>();
    targetSections.add(TubeEdge.strings[25]);
    targetSections.add(TubeEdge.strings[58]);
    for (String sectionId : targetSections) {
      String value = lookupValue(sectionId);
      if (value == null) value = "";
      values.add(new Pair<>(sectionId, value));
    }
    values.add(new Pair<>(TubeEdge.strings[50], getEdge1()));
    values.add(new Pair<>(TubeEdge.strings[59], getEdge2()));
    values.add(new Pair<>(TubeEdge.strings[31], formatLabel(TubeEdge.strings[12])));
    values.add(new Pair<>(TubeEdge.strings[28], formatLabel(TubeEdge.strings[13])));
    values.add(new Pair<>(TubeEdge.strings[4], formatLabel(TubeEdge.strings[5])));
    values.add(new Pair<>(TubeEdge.strings[55], formatLabel(TubeEdge.strings[43])));
    values.add(new Pair<>(TubeEdge.strings[14], formatLabel(TubeEdge.strings[39])));
    values.add(new Pair<>(TubeEdge.strings[44], formatLabel(TubeEdge.strings[18])));
    values.add(new Pair<>(TubeEdge.strings[51], formatLabel(TubeEdge.strings[27])));
    values.add(new Pair<>(TubeEdge.strings[21], formatLabel(TubeEdge.strings[15])));
    return values;
  }

  @Override
  public RecordFormat intersectRay(Point3d rayOrigin, Vector3d rayDir) {
    // Returns the hit nearest to the ray origin from the two spheres. With strict less-than, a tie
    // keeps the backup sphere's hit.
    if (!isValid()) return null;
    RecordFormat closestIntersect = null;
    RecordFormat intersectResult = null;
    if (backupShape != null) {
      intersectResult = backupShape.intersectRay(rayOrigin, rayDir);
      if (intersectResult != null) {
        if (closestIntersect == null
            || GeometryUtil.distance((tuples.Point3) rayOrigin, (tuples.Point3) intersectResult.getHitPoint())
                < GeometryUtil.distance((tuples.Point3) rayOrigin, (tuples.Point3) closestIntersect.getHitPoint())) {
          closestIntersect = intersectResult;
        }
      }
    }
    if (primaryShape != null) {
      intersectResult = primaryShape.intersectRay(rayOrigin, rayDir);
      if (intersectResult != null) {
        if (closestIntersect == null
            || GeometryUtil.distance((tuples.Point3) rayOrigin, (tuples.Point3) intersectResult.getHitPoint())
                < GeometryUtil.distance((tuples.Point3) rayOrigin, (tuples.Point3) closestIntersect.getHitPoint())) {
          closestIntersect = intersectResult;
        }
      }
    }
    return closestIntersect;
  }

  @Override
  public void reset(boolean clearProps) {

    // Clears the primary sphere, the outline and the frame before the superclass reset;
    // backupShape and basePoints stay.
    primaryShape = null;
    outlinePoints = null;
    baseFrame = null;
    super.reset(clearProps);

  }

  /**
   * Filled once by the static block below and read by fixed index throughout the class.
   */
  private static final String[] strings;

  // decodes the length-prefixed string table in two passes with different keys
  static {
    // Has sixty slots, one for each index used in this class.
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
      // Each chunk starts one character past keyPosition and is chunkLength characters long.
      char[] chars = encoded.substring(keyPosition, keyPosition + chunkLength).toCharArray();
      int length = chars.length;
      int index = 0;
      boolean leftToCheck = length > 1;
      while (true) {
        if (leftToCheck && length <= index) {
          break;
        }
        int mask;
        // Each character is XORed with keyNumber ^ mask, where the mask cycles through seven
        // values by index mod 7. For example, with key 15 the first character uses 15 ^ 97 = 110,
        // and index 7 wraps back to the same mask.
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
      // Skips past the chunk; the character there holds the next chunk's length.
      keyPosition += chunkLength;
      if (keyPosition < encodedLength) {
        chunkLength = encoded.charAt(keyPosition);
        continue;
      }
      // After the second pass the filled array is published to strings.
      if (lastPart) {
        strings = array;
        break;
      }
      // The second pass restarts with key 104 and a first chunk length of 18.
      encoded = "";
      encodedLength = "".length();
      chunkLength = '\u0012';
      keyPosition = -1;
      keyNumber = 104;
      lastPart = true;
    }
  }
}
