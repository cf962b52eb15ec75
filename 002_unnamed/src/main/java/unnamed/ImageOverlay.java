/*
 * Holds one image placed on a horizontal plane. Four corner points pair two pixel positions with
 * two world positions. From them a 3x3 similarity matrix and its inverse map world x/z to image
 * pixels and back. Corners come from the image size (setSize, readImageSize), from XML
 * (readFromXml via readCorners and the point parsers) or from a saved snapshot (restoreSaved), and
 * each of these routes ends in updateMatrices so the matrices follow the corners. A static
 * test-mode flag, shared by every instance, steers corner reading, value splitting and tracing,
 * and the no-argument constructor can flip it.
 */
package unnamed;

import tuples.Vectors.Vector2d;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImageOverlay {

  public void setState(ItemState state) {
    this.state = state;
  }

  public ItemState getState() {
    return state;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean getActive() {
    return active;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public boolean isPointsSet() {
    return pointsSet;
  }

  public boolean needsConversion() {
    // True when the corners were not all read or the state is UNCONVERTED; writeXml uses this to
    // emit an entry even when there is no path.
    return !isPointsSet() || getState() == ItemState.UNCONVERTED;
  }

  public boolean isRawLocation() {
    return getState() == ItemState.LOC_RAW;
  }

  public boolean isPublished() {
    return getState() == ItemState.PUBLISHED;
  }

  public double getScale() {
    // Returns the uniform scale of the world-to-pixel map and needs matrix to exist, which both
    // constructors ensure through setSize or copyFrom.
    return computeScale(matrix);
  }

  public double getDefaultWidth() {
    return defaultTileSize;
  }

  public double getDefaultHeight() {
    return defaultTileSize;
  }

  public tuples.Points.Point3f getOrigin3D() {
    return corners.origin3D;
  }

  public tuples.Points.Point2i getOrigin2D() {
    return corners.origin2D;
  }

  public tuples.Points.Point3f getEnd3D() {
    return corners.end3D;
  }

  public tuples.Points.Point2i getEnd2D() {
    return corners.end2D;
  }

  public tuples.Points.Point3f getSavedOrigin3D() {
    return savedCorners.origin3D;
  }

  public tuples.Points.Point3f getSavedEnd3D() {
    return savedCorners.end3D;
  }

  public tuples.Points.Point2i getSavedOrigin2D() {
    return savedCorners.origin2D;
  }

  public tuples.Points.Point2i getSavedEnd2D() {
    return savedCorners.end2D;
  }

  public void setSavedOrigin3D(tuples.Points.Point3f point) {
    savedCorners.setOrigin3D(point);
  }

  public void setSavedEnd3D(tuples.Points.Point3f point) {
    savedCorners.setEnd3D(point);
  }

  public void setSavedOrigin2D(tuples.Points.Point2i point) {
    savedCorners.setOrigin2D(point);
  }

  public void setSavedEnd2D(tuples.Points.Point2i point) {
    savedCorners.setEnd2D(point);
  }

  public ImageOverlay() {
    // The flag is sampled before any other work so the end of the constructor can invert it
    // relative to its value on entry.
    boolean wasTestMode = isTestMode();
    active = true;
    pointsSet = true;
    name = null;
    label = null;
    description = "";
    matrix = null;
    inverseMatrix = null;
    path = null;
    note = null;
    rotationVector = null;
    scale = 1;
    offset = new tuples.Points.Point2i(0, 0);
    corners = new CornerSet();
    savedCorners = new CornerSet();
    hasBounds = false;
    order = 0;
    state = ItemState.UNCONVERTED;
    // The fields are first cleared as in the copy constructor, then given the defaults below;
    // label comes from the string table.
    this.name = "";
    label = strings[30];
    rotationVector = new Vector2d(1f, 0f);
    order = 0;
    hasBounds = false;
    // Default range 0 to 5; its minimum becomes the base height that setSize uses for both 3D
    // corners.
    bounds = new DoubleRange(defaultBoundsMin, defaultBoundsMax);
    baseHeight = bounds.getMin();
    // Must come after baseHeight is assigned, because setSize places both 3D corners at that
    // height and rebuilds the matrices.
    applyDefaultSize();
    // With no logger configuration, every construction inverts the shared static flag, which
    // changes how later corner reads and value splits behave for all instances.
    if (Logger2.getConfig() == null) {
      setTestMode(!wasTestMode);
    }
  }

  private boolean applyDefaultSize() {
    return setSize(defaultSize, defaultSize);
  }

  /**
   * Returns false and leaves the corners unchanged when dataSet is null or no path resolves. If
   * the file's size can't be read it falls back to 512 by 512; otherwise it uses the real width
   * and height.
   */
  public boolean readImageSize(@Nullable DataSet dataSet) {
    if (dataSet == null) {
      return false;
    }
    Path path = resolvePath(dataSet);
    if (CollectionUtil.isNull(path)) {
      return false;
    }
    Dimension size = ImageBytesReader.readSize(path.toFile());
    if (size == null) {
      return applyDefaultSize();
    }
    return setSize(size.width, size.height);
  }

  /**
   * Rejects non-positive sizes with a logged error and leaves the corners untouched. Otherwise
   * pixel (0,0) is tied to world (0, baseHeight, 0) and pixel (width-1, height-1) to world
   * (-width/10, baseHeight, -height/10). For 512 by 512 that is (511,511) paired with (-51.2, h,
   * -51.2). The matrices are then rebuilt.
   */
  private boolean setSize(int width, int height) {
    if (width <= 0 || height <= 0) {
      Log.logger.error(String.format(strings[5], width, height));
      return false;
    }
    float halfWidth = width / 10f;
    float halfHeight = height / 10f;
    corners.origin2D = new tuples.Points.Point2i(0, 0);
    corners.origin3D = new tuples.Points.Point3f(0f, (float) baseHeight, 0);
    corners.end2D = new tuples.Points.Point2i(width - 1, height - 1);
    corners.end3D = new tuples.Points.Point3f(-halfWidth, (float) baseHeight, -halfHeight);
    updateMatrices(true);
    return true;
  }

  /**
   * Resets fields like the default constructor but skips its default sizing and test-flag
   * handling, then takes every value from source; state and bounds are left for copyFrom to set.
   */
  public ImageOverlay(ImageOverlay source) {
    active = true;
    pointsSet = true;
    name = null;
    label = null;
    description = "";
    matrix = null;
    inverseMatrix = null;
    path = null;
    note = null;
    rotationVector = null;
    scale = 1;
    offset = new tuples.Points.Point2i(0, 0);
    corners = new CornerSet();
    savedCorners = new CornerSet();
    hasBounds = false;
    order = 0;
    copyFrom(source);
  }

  /**
   * Unlike the copy constructor, this goes through the no-argument constructor, so that
   * constructor's test-flag handling also runs before copying.
   */
  public static ImageOverlay copyOf(ImageOverlay source) {
    ImageOverlay overlay = new ImageOverlay();
    overlay.copyFrom(source);
    return overlay;
  }

  /**
   * Mutable members are duplicated through their copy constructors, so the two overlays share no
   * points, corner sets or ranges; description keeps its current value. The matrices are rebuilt
   * from the copied corners instead of being copied.
   */
  public void copyFrom(ImageOverlay source) {
    name = source.name;
    label = source.label;
    path = source.path;
    note = source.note;
    rotationVector = new Vector2d(source.rotationVector);
    offset = new tuples.Points.Point2i(source.offset);
    corners = new CornerSet(source.corners);
    savedCorners = new CornerSet(source.savedCorners);
    bounds = new DoubleRange(source.bounds);
    active = source.active;
    pointsSet = source.pointsSet;
    scale = source.scale;
    baseHeight = source.baseHeight;
    order = source.order;
    hasBounds = source.hasBounds;
    state = source.state;
    updateMatrices(true);
  }

  public boolean getHasBounds() {
    return hasBounds;
  }

  public DoubleRange getBounds() {
    return bounds;
  }

  public int getOrder() {
    return order;
  }

  /**
   * The test flag is sampled once on entry. It decides the optional first replacement and whether
   * a tab-separated split is returned; in every other case the text is split on single spaces.
   */
  private String[] splitValues(String text) {
    boolean wasNotTestMode = isNotTestMode();
    text = text.trim().replaceAll("", "");
    if (wasNotTestMode) {
      text = text.replaceAll(strings[1], " ");
    }
    // Repeats the replacement for as long as the text still contains the checked token.
    while (text.contains(strings[25])) {
      text = text.replaceAll(strings[1], " ");
    }
    if (text.contains("\t")) {
      String[] parts = text.split("\t");
      if (!wasNotTestMode) {
        return parts;
      }
    }
    return text.split(" ");
  }

  /**
   * Name, label, order and state are assigned on every call, while path, description and note
   * change only when their values are present. pointsSet and hasBounds are always recomputed.
   */
  public void readFromXml(Element root) {
    name = XmlHelper.getChildText(root, strings[39]);
    label = XmlHelper.getChildText(root, strings[4]);
    order = XmlHelper.getChildInt(root, strings[6]);
    String pathText = XmlHelper.getChildText(root, strings[45]);
    String stateText = XmlHelper.getChildText(root, strings[23]);
    // PUBLISHED is the fallback value passed for the state.
    state = CollectionUtil.parseEnum(ItemState.class, stateText, ItemState.PUBLISHED);
    if (!CollectionUtil.isEmpty(pathText)) {
      setPath(Paths.get(pathText));
    }
    // The description is taken from an attribute only when this element exists and meets all three
    // attribute conditions below.
    Element descrElement = (Element) root.getElementsByTagName(strings[45]).item(0);
    if (descrElement != null) {
      if (descrElement.hasAttribute(strings[26])
          && descrElement.getAttribute(strings[33]).equals(strings[8])
          && descrElement.hasAttribute(strings[19])) {
        setDescription(descrElement.getAttribute(strings[32]));
      }
    }
    // Cleared first so the flag reads false while the corners are parsed; the matrix is rebuilt
    // only when all four corners were read.
    pointsSet = false;
    pointsSet = readCorners(root);
    if (pointsSet) {
      updateTransform();
    }
    // Each bound tries a primary key and then a fallback key, with NaN standing for "not found".
    double minBound = XmlHelper.getChildDouble(root, strings[37], Double.NaN);
    if (Double.isNaN(minBound)) {
      minBound = XmlHelper.getChildDouble(root, strings[16], Double.NaN);
    }
    double maxBound = XmlHelper.getChildDouble(root, strings[43], Double.NaN);
    if (Double.isNaN(maxBound)) {
      maxBound = XmlHelper.getChildDouble(root, strings[48], Double.NaN);
    }
    // Both bounds must be finite to replace the range. Otherwise the existing range stays (0 to 5
    // for a fresh overlay) and hasBounds is false.
    hasBounds = false;
    if (Double.isFinite(minBound) && Double.isFinite(maxBound)) {
      bounds = new DoubleRange(minBound, maxBound);
      hasBounds = true;
    }
    // Without a base-height element, the base height falls back to the range's minimum.
    baseHeight = XmlHelper.getChildDouble(root, strings[2], Double.NaN);
    if (Double.isNaN(baseHeight) && bounds != null) {
      baseHeight = bounds.getMin();
    }
    String note = XmlHelper.getChildText(root, strings[44]);
    if (note != null) {
      setNote(note);
    }
  }

  public double getBaseHeight() {
    return baseHeight;
  }

  public void setBaseHeight(double height) {
    baseHeight = height;
  }

  public void updateTransform() {
    updateMatrices(true);
  }

  /**
   * Parses the corners in the order origin 3D, origin 2D, end 3D, end 2D, storing each one as it
   * succeeds, so a later failure leaves the earlier corners updated. Returns true only when all
   * four parse while the static test flag is set; otherwise it logs an error naming the overlay
   * and returns false.
   */
  private boolean readCorners(Element parent) {
    boolean testMode = isTestMode();
    tuples.Points.Point3f origin3D = parsePoint3(XmlHelper.getChildText(parent, strings[7]));
    if (origin3D != null) {
      corners.origin3D = origin3D;
      if (testMode) {
        tuples.Points.Point2i origin2D = parsePoint2(XmlHelper.getChildText(parent, strings[20]));
        if (origin2D != null) {
          corners.origin2D = origin2D;
          if (testMode) {
            tuples.Points.Point3f end3D = parsePoint3(XmlHelper.getChildText(parent, strings[28]));
            if (end3D != null) {
              corners.end3D = end3D;
              if (testMode) {
                tuples.Points.Point2i end2D = parsePoint2(XmlHelper.getChildText(parent, strings[41]));
                if (end2D != null) {
                  corners.end2D = end2D;
                  if (testMode) {
                    return true;
                  }
                }
                Log.logger.error(
                    strings[27] + getName() + strings[24]);
                return false;
              }
            }
            Log.logger.error(
                strings[27] + getName() + strings[13]);
            return false;
          }
        }
        Log.logger.error(
            strings[27] + getName() + strings[34]);
        return false;
      }
    }
    Log.logger.error(
        strings[14] + getName() + strings[38]);
    return false;
  }

  /**
   * Returns null for null or empty text. x and y are rounded to whole numbers while z keeps its
   * fraction, so "1.6 2.4 3.5" gives (2, 2, 3.5) before Filters.normalizePoint. With only two
   * values, z keeps the Point3f default.
   */
  private tuples.Points.Point3f parsePoint3(String text) {
    String[] values = (text != null) ? splitValues(text) : null;
    if (CollectionUtil.isEmpty(values)) {
      return null;
    }
    tuples.Points.Point3f point = new tuples.Points.Point3f();
    point.x = Math.round(Float.parseFloat(values[0].trim()));
    point.y = Math.round(Float.parseFloat(values[1].trim()));
    if (values.length > 2) {
      point.z = Float.parseFloat(values[2].trim());
    }
    return Filters.normalizePoint(point);
  }

  /**
   * Needs at least two values, otherwise it returns null. Both values are rounded, so "10.5 3.2"
   * gives (11, 3); extra values are ignored.
   */
  private tuples.Points.Point2i parsePoint2(String text) {
    String[] values = (text != null) ? splitValues(text) : null;
    if (values == null || values.length <= 1) {
      return null;
    }
    tuples.Points.Point2i point = new tuples.Points.Point2i();
    point.x = Math.round(Float.parseFloat(values[0].trim()));
    point.y = Math.round(Float.parseFloat(values[1].trim()));
    return point;
  }

  /**
   * Writes only the optional note unless the overlay has a path or still needs conversion. The
   * path goes through String.valueOf, so a missing path is written as "null". State is written
   * only when it is not PUBLISHED, and the base height and each bound only when finite.
   */
  public void writeXml(Document document, Element parent, int index) {
    if (path != null || needsConversion()) {
      DomUtil.addTextChild(document, parent, strings[21], String.valueOf(index));
      String name = getName();
      if (!CollectionUtil.isEmpty(name)) {
        DomUtil.addTextChild(document, parent, strings[49], name);
      }
      DomUtil
          .addTextChild(document, parent, strings[35], strings[42]);
      DomUtil.addTextChild(document, parent, strings[50], String.valueOf(getPath()));
      if (state != ItemState.PUBLISHED) {
        DomUtil.addTextChild(document, parent, strings[15], state.name());
      }
      if (Double.isFinite(baseHeight)) {
        DomUtil.addTextChild(document, parent, strings[40], String.valueOf(baseHeight));
      }
      if (bounds != null && Double.isFinite(getBounds().getMin())) {
        DomUtil.addTextChild(document, parent, strings[18], String.valueOf(getBounds().getMin()));
      }
      if (bounds != null && Double.isFinite(getBounds().getMax())) {
        DomUtil.addTextChild(document, parent, strings[22],
            String.valueOf(getBounds().getMax()));
      }

      // Corner and offset elements are written only when there is no note.
      if (note == null) {
        final int decimals = 3;
        String origin3D = ConflictChecker.formatPoint3(getOrigin3D());
        DomUtil.addTextChild(document, parent, strings[36], origin3D);
        // The 2D corners are integers, so rounding to three decimals and casting back to int gives
        // the same value; 511 stays 511.
        float origin2DX = (float) (Math.round(getOrigin2D().x * Math.pow(10, decimals))
            / Math.pow(10, decimals));
        float origin2DY = (float) (Math.round(getOrigin2D().y * Math.pow(10, decimals))
            / Math.pow(10, decimals));
        String origin2D = (int) origin2DX + " " + (int) origin2DY;
        DomUtil.addTextChild(document, parent, strings[0], origin2D);
        String end3D = ConflictChecker.formatPoint3(getEnd3D());
        DomUtil.addTextChild(document, parent, strings[9], end3D);
        float end2DX = (float) (Math.round(getEnd2D().x * Math.pow(10, decimals))
            / Math.pow(10, decimals));
        float end2DY = (float) (Math.round(getEnd2D().y * Math.pow(10, decimals))
            / Math.pow(10, decimals));
        String end2D = (int) end2DX + " " + (int) end2DY;
        DomUtil.addTextChild(document, parent, strings[29], end2D);
        document.createElement(strings[47]);
        String imageSize = offset.x + " " + offset.y;
        DomUtil.addTextChild(document, parent, strings[3], imageSize);
      }
    }
    // The note is written whenever it is present, even when the block above was skipped.
    if (note != null) {
      DomUtil.addTextChild(document, parent, strings[31], note);
    }
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Uses the absolute value of the rotation's y, so (0,1) and (0,-1) both give pi/2, and the
   * default (1,0) gives 0.
   */
  public double getAngle() {
    return (rotationVector.y > 0) ? Math.atan2(rotationVector.y, rotationVector.x)
        : Math.atan2(-rotationVector.y, rotationVector.x);
  }

  public void resetSaved() {
    savedCorners.reset();
  }

  /**
   * Order matters: the live corners are set from the snapshot before it is reset, and the matrices
   * are rebuilt afterwards so the mapping follows the restored corners.
   */
  public void restoreSaved() {
    corners.set(savedCorners);
    resetSaved();
    updateMatrices(true);
  }

  /**
   * When name is empty it is derived from the path's base name and stored. Once non-empty it no
   * longer follows later setPath calls.
   */
  public String getName() {
    if (CollectionUtil.isEmpty(name)) {
      name = FileUtil.baseName(CollectionUtil.orDefault(path, "").toString());
    }
    return CollectionUtil.orDefault(name, "");
  }

  public String getLabel() {
    return label;
  }

  public String getNote() {
    return note;
  }

  public void setPath(Path path) {
    setPath(path, null);
  }

  public void setPath(Path path, DataSet dataSet) {
    setPath(path, dataSet, false);
  }

  /**
   * Only this form can re-read the image size; the shorter forms store the path alone. If the size
   * read fails, the new path stays set.
   */
  public void setPath(Path path, DataSet dataSet, boolean updateSize) {
    this.path = path;
    if (updateSize) {
      readImageSize(dataSet);
    }
  }

  public Path getPath() {
    return path;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    ImageOverlay iu = (ImageOverlay) other;
    return isEqualTo(iu);
  }

  /**
   * Compares fourteen fields, the same ones hashCode uses. description, state, hasBounds and the
   * matrices take no part in equality. name is compared as stored, not through getName.
   */
  public boolean isEqualTo(ImageOverlay iu) {
    if (iu == null) {
      return false;
    }
    if (CollectionUtil.areEqual(active, iu.active) && CollectionUtil.areEqual(pointsSet, iu.pointsSet)
        && CollectionUtil.areEqual(offset, iu.offset) && CollectionUtil.areEqual(name, iu.name)
        && CollectionUtil.areEqual(label, iu.label) && CollectionUtil.areEqual(path, iu.path)
        && CollectionUtil.areEqual(note, iu.note) && CollectionUtil.areEqual(rotationVector, iu.rotationVector)
        && CollectionUtil.areEqual(scale, iu.scale) && CollectionUtil.areEqual(corners, iu.corners)
        && CollectionUtil.areEqual(savedCorners, iu.savedCorners) && CollectionUtil.areEqual(baseHeight, iu.baseHeight)
        && CollectionUtil.areEqual(bounds, iu.bounds) && CollectionUtil.areEqual(order, iu.order)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(active, pointsSet, offset, name, label, path, note, rotationVector, scale,
        corners, savedCorners, baseHeight, bounds, order);
  }

  /**
   * LOC_RAW and PUBLISHED paths are resolved by the data set and need one, so a null dataSet
   * yields null. UNCONVERTED uses the stored path directly, and any other state yields null.
   */
  @Nullable
  public Path resolvePath(@Nullable DataSet dataSet) {
    switch (state) {
      case LOC_RAW:
      case PUBLISHED:
        return (dataSet == null) ? null : dataSet.resolve(getPath(), state);
      case UNCONVERTED:
        return getPath();
      default:
        return null;
    }
  }

  /**
   * Relative results are resolved against the data set's base directory; absolute ones are
   * returned unchanged.
   */
  public Path resolveAbsolutePath(DataSet dataSet) {
    Path path = resolvePath(dataSet);
    if (CollectionUtil.isNull(path)) {
      return null;
    }
    return (path.isAbsolute()) ? path
        : dataSet.getBaseDirectory().resolve(path);
  }

  @Nullable
  public String getFileName() {
    return hasPath() ? path.getFileName().toString() : null;
  }

  @Nullable
  public String getBaseName() {
    return hasPath() ? FileUtil.stripSuffix(path.getFileName().toString(), strings[12])
        : null;
  }

  public boolean hasPath() {
    return path != null;
  }

  /**
   * An UNCONVERTED item reports success without touching any file. An unresolved path gives false,
   * and a failed delete, including a missing file, is logged and gives false.
   */
  public boolean deleteFile(DataSet dataSet) {
    if (getState() == ItemState.UNCONVERTED) {
      return true;
    }
    Path fileToDelete = resolvePath(dataSet);
    if (CollectionUtil.isNull(fileToDelete)) {
      return false;
    }
    try {
      Files.delete(fileToDelete);
      return true;
    } catch (IOException e) {
      Log.logger.error(Log.format(e));
      return false;
    }
  }

  @NotNull
  public void updateMatrices(boolean force) {
    if (force || matrix == null) {
      matrix = computeMatrix(getOrigin2D(), getEnd2D(), getOrigin3D(), getEnd3D());
      inverseMatrix = MatUtil.invert(matrix);
    }
  }

  /**
   * Solves for a rotation-plus-uniform-scale map where pixel u = a*x - b*z + tx and v = b*x + a*z
   * + ty, using the two corner pairs as four linear equations in a, b, tx and ty. The result fills
   * rows (a, -b, tx) and (b, a, ty). For the default 512 image, (0,0) to (0,0) gives tx = ty = 0,
   * and (511,511) to (-51.2,-51.2) gives a = -1022/102.4, about -9.98, with b = 0. Identical world
   * corners make the 4x4 system singular.
   */
  @NotNull
  protected static tuples.Matrices.Mat3d computeMatrix(tuples.Points.Point2i ClickPoint0,
      tuples.Points.Point2i ClickPoint1,
      tuples.Points.Point3f w0, tuples.Points.Point3f w1) {
    tuples.Matrices.Mat4d world = new tuples.Matrices.Mat4d();
    world.m00 = w0.getX();
    boolean testMode = isTestMode();
    world.m01 = -w0.getZ();
    world.m02 = 1;
    world.m10 = w0.getZ();
    world.m11 = w0.getX();
    world.m13 = 1;
    world.m20 = w1.getX();
    world.m21 = -w1.getZ();
    world.m22 = 1;
    world.m30 = w1.getZ();
    world.m31 = w1.getX();
    world.m33 = 1;
    tuples.Matrices.Mat4d transform = MatUtil.inverse(world);
    tuples.Vectors.Vector4d orig = new tuples.Vectors.Vector4d(ClickPoint0.getX(), ClickPoint0.getY(), ClickPoint1.getX(),
        ClickPoint1.getY());
    tuples.Vectors.Vector4d assignTag = new tuples.Vectors.Vector4d(orig);
    transform.transform(assignTag);
    tuples.Matrices.Mat3d raw = new tuples.Matrices.Mat3d();
    {
      tuples.Matrices.Mat3d out = raw;
      out.m00 = assignTag.x;
      out.m01 = -assignTag.y;
      out.m02 = assignTag.z;
      out.m10 = assignTag.y;
      out.m11 = assignTag.x;
      out.m12 = assignTag.w;
      out.m22 = 1;
    }
    // The trace is emitted only when the test flag is off.
    if (!testMode) {
      Logger2.trace(
          "");
    }
    return raw;
  }

  public double getMatrixScale() {
    return computeScale(matrix);
  }

  /**
   * Computes sqrt(a*a + b*b) from the first column, which is the pixels-per-world-unit factor;
   * about 9.98 for the default 512 image.
   */
  private static double computeScale(tuples.Matrices.Mat3d m) {
    return Math.sqrt(m.m00 * m.m00 + m.m10 * m.m10);
  }

  /**
   * Maps a 2D point through the inverse matrix and returns it as world (x, 0, z), with y fixed at
   * 0 rather than the base height. Before any inverse exists it returns a freshly constructed
   * Point3d.
   */
  @NotNull
  public tuples.Points.Point3d toImageCoords(double xDevice,
      double yDevice) {
    if (inverseMatrix == null) {
      return new tuples.Points.Point3d();
    }
    tuples.Points.Point3d dw = new tuples.Points.Point3d(xDevice, yDevice, 1);
    updateMatrices(false);
    inverseMatrix.transform(dw);
    return new tuples.Points.Point3d(dw.x, 0, dw.y);
  }

  /**
   * Without a matrix, the homogeneous coordinates are returned untransformed.
   */
  public tuples.Points.Point2d toView(tuples.Points.Point3d world) {
    tuples.Points.Point3d output = Filters.toHomogeneous(world);
    if (matrix != null) {
      matrix.transform(output);
    }
    return new tuples.Points.Point2d(output.x, output.y);
  }

  /**
   * Without an inverse matrix, the point is converted back from homogeneous form untransformed.
   */
  public tuples.Points.Point3d toWorld(tuples.Points.Point2d screen) {
    tuples.Points.Point3d output = new tuples.Points.Point3d(screen.x, screen.y, 1);
    if (inverseMatrix != null) {
      inverseMatrix.transform(output);
    }
    return Filters.fromHomogeneous(output);
  }

  public void setBoundsWidth(double width) {
    bounds.setLowerBound(width);
  }

  public void setBoundsHeight(double height) {
    bounds.setUpperBound(height);
  }

  /**
   * Updates the existing range object through set instead of replacing the reference.
   */
  public void setBounds(DoubleRange newRange) {
    bounds.set(newRange);
  }

  /**
   * Loads the image at imagePath and returns a scaled version of it
   *
   * @param imagePath The path to the image file
   * @return BufferedImage representing the loaded and scaled image
   */
  public static BufferedImage loadScaledImage(Path imagePath) {
    BufferedImage image = ImageBytesReader.read(imagePath);
    return ImageBytesReader.scale(image, 1024);
  }

  /**
   * The flag is static, so changing it affects every instance at once.
   */
  public static void setTestMode(boolean testMode) {
    ImageOverlay.testMode = testMode;
  }

  public static boolean isTestMode() {
    return testMode;
  }

  public static boolean isNotTestMode() {
    return !isTestMode();
  }

  /**
   * Side length in pixels used whenever no image size is known.
   */
  public static final int defaultSize = 512;
  /**
   * Equals the float 512 / 10f, the world extent that setSize gives a default-sized image.
   */
  public static final float defaultTileSize = 51.20000076293945f;

  private static final double defaultBoundsMin = 0;

  private static final double defaultBoundsMax = 5.0;
  private boolean active;
  /**
   * False after readFromXml fails to read all four corners; together with state, it drives
   * needsConversion.
   */
  private boolean pointsSet;

  private String name;
  private String label;
  private String description;
  /**
   * Maps world x/z to pixels, as built by computeMatrix, and is rebuilt whenever this class's
   * methods change the corners.
   */
  @Nullable
  private tuples.Matrices.Mat3d matrix;

  /**
   * Maps pixels back to world x/z and is always replaced together with matrix.
   */
  @Nullable
  private tuples.Matrices.Mat3d inverseMatrix;

  @Nullable
  private Path path;

  @Nullable
  private String note;

  @Deprecated
  @Nullable
  private Vector2d rotationVector;

  @Deprecated
  private double scale;

  @Deprecated
  private tuples.Points.Point2i offset;

  @NotNull
  private CornerSet corners;

  /**
   * Snapshot edited through the setSaved methods and copied into corners by restoreSaved.
   */
  @NotNull
  private CornerSet savedCorners;

  /**
   * World y at which setSize places both 3D corners.
   */
  private double baseHeight;

  private DoubleRange bounds;
  /**
   * Set true only by readFromXml, when both bounds are finite; copyFrom copies it.
   */
  private boolean hasBounds;
  private int order;

  @NotNull
  private ItemState state;

  /**
   * Set true by the static initializer, then flipped by no-argument constructions whenever no
   * logger configuration exists.
   */
  private static boolean testMode;

  /**
   * Filled once by the static initializer; the key constants below are entries picked from it.
   */
  private static final String[] strings;
  private static final String noteKey;
  private static final String sizeKey;
  private static final String end2dKey;
  private static final String end3dKey;
  private static final String origin2dKey;
  private static final String origin3dKey;
  private static final String scaleKey;
  private static final String rotationKey;
  private static final String boundsYKey;
  private static final String boundsXKey;
  private static final String baseHeightKey;
  private static final String labelKey;
  private static final String nameKey;
  private static final String orderKey;
  public static final String elementTag;
  public static final String stateKey;
  public static final String overlayTag;
  public static final String pathKey;
  public static final String typeValue;

  static {
    // Decodes the string table
    String[] decoded = new String[51];
    // Builds the 51-slot table chunk by chunk. The first chunk is 13 long, and each later length
    // comes from the character just before that chunk. Each character is XORed with key ^ mask,
    // where the mask cycles through seven values by position. The first pass uses key 104; when
    // its data runs out, a second pass starts with key 79 and a first chunk length of 7, and it
    // ends when that data runs out.
    int i = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = 13;
    // The shared test flag starts true before any instance exists.
    setTestMode(true);
    int pos = -1;
    decode: while (true) {
      int key = 104;
      pos++;
      String funcKey = data.substring(pos, pos + chunkLength);
      int j = -1;
      while (true) {
        char[] nameChars = funcKey.toCharArray();
        int length = nameChars.length;
        int k = 0;
        do {
          int mask;
          switch (k % 7) {
            case 0:
              mask = 60;
              break;
            case 1:
              mask = 81;
              break;
            case 2:
              mask = 34;
              break;
            case 3:
              mask = 24;
              break;
            case 4:
              mask = 17;
              break;
            case 5:
              mask = 12;
              break;
            default:
              mask = 92;
              break;
          }
          nameChars[k] = (char) (nameChars[k] ^ (key ^ mask));
          k++;
        } while (k < length);
        String keyName = new String(nameChars).intern();
        switch (j) {
          case 0:
            decoded[i++] = keyName;
            pos += chunkLength;
            if (pos < dataLength) {
              chunkLength = data.charAt(pos);
              break;
            }
            break decode;
          default:
            decoded[i++] = keyName;
            pos += chunkLength;
            if (pos < dataLength) {
              chunkLength = data.charAt(pos);
              continue decode;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 7;
            pos = -1;
            break;
        }
        key = 79;
        pos++;
        funcKey = data.substring(pos, pos + chunkLength);
        j = 0;
      }
    }
    // The named keys are entries copied from the table, while several methods index the table
    // directly.
    strings = decoded;
    overlayTag = strings[46];
    baseHeightKey = strings[2];
    sizeKey = strings[3];
    pathKey = strings[10];
    end2dKey = strings[29];
    scaleKey = strings[11];
    rotationKey = strings[17];
    boundsXKey = strings[37];
    origin2dKey = strings[0];
    origin3dKey = strings[36];
    orderKey = strings[6];
    labelKey = strings[4];
    end3dKey = strings[9];
    noteKey = strings[44];
    nameKey = strings[39];
    elementTag = strings[45];
    stateKey = strings[23];
    boundsYKey = strings[43];
    typeValue = strings[42];
  }
}
