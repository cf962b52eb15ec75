package unnamed;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;

import rv3D.Nullable;

import java.util.List;

import octree.RvPointCloudOctree;
import util.gen.RvBoundingBox2D;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;

public class DualBoundBehavior extends AbstractThresholdFilter implements NodeUpdater<BranchGroup> {
  private BoundsMode boundsMode = RenderTools.defaultBoundsMode();
  private Vector3d viewVector;
  protected final Point3d focusPoint;
  protected Point2d extent;
  private final Predicate<TileNode> filter;

  /**
   * The inner bound used for the visibility tests
   */
  private FrustumShape innerShape;

  /**
   * The outer bound; the inner bound is derived from it
   */
  private final FrustumShape outerShape;
  private double growthFactor;
  private double pixelSize;

  /**
   * This is the forward-direction (where the viewpoint is looking)
   */
  private static final Vector3d forwardVector = new Vector3d(0, 0, -1);
  private static final Point3d upVector = new Point3d(0, 0, 1);
  private static final Point3d tempVector = new Point3d();
  private Mat4d viewTransform;

  // view settings shared by the behaviours: overlap of the levels, tangent-based sizes, distance behind the eye
  private static volatile double overlap;
  private static volatile Boolean byTan = Boolean.FALSE;
  private static volatile double goBehind;

  public static double getOverlap() { return overlap; }
  public static void setOverlap(double value) { overlap = value; }
  public static Boolean getByTan() { return byTan; }
  public static void setByTan(Boolean value) { byTan = value; }
  public static double getGoBehind() { return goBehind; }
  public static void setGoBehind(double value) { goBehind = value; }
  private static double scale = 0;
  private static boolean enabled2 = true;

  private static final boolean USE_ALTERNATE_SAMPLING = false;
  private static final double SMOOTHING_FACTOR = 0.85;
  private static final boolean USE_ALTERNATE_MODE = false;

  private static final String[] STRINGS;

  // Decodes the string table
  static {
    String[] decoded = new String[6];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char segmentLength = '\u000b';
    int position = -1;
    int key = 73;
    boolean lastPart = false;
    while (true) {
      position++;
      char[] chars = data.substring(position, position + segmentLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 28;
            break;
          case 1:
            mask = 104;
            break;
          case 2:
            mask = 36;
            break;
          case 3:
            mask = 51;
            break;
          case 4:
            mask = 125;
            break;
          case 5:
            mask = 61;
            break;
          default:
            mask = 81;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      position += segmentLength;
      if (position < dataLength) {
        segmentLength = data.charAt(position);
        continue;
      }
      if (lastPart) {
        break;
      }
      data = "";
      dataLength = "".length();
      segmentLength = '\f';
      position = -1;
      key = 114;
      lastPart = true;
    }
    STRINGS = decoded;
  }

  private double cosHalfAngle;
  private double tanHalfAngle;

  @Override
  public BoundsMode getSpaceType() {
    return boundsMode;
  }

  public static double getScale() {
    return scale;
  }

  public static void setScale(double scale) {
    DualBoundBehavior.scale = scale;
  }

  public static boolean isEnabled2() {
    return enabled2;
  }

  public static void setEnabled2(boolean enabled2) {
    DualBoundBehavior.enabled2 = enabled2;
  }

  @Override
  public Point2d getBasis() {
    return extent;
  }
  private static double rangeMin = 0.4;
  private static double rangeMax = 0.6;

  public static void setRange(double range) {
    range = CollectionUtil.clamp(range, 0, 1);
    DualBoundBehavior.rangeMin = 0.5 - (range / 2.0);
    DualBoundBehavior.rangeMax = 1.0 - rangeMin;
  }

  public static double getRange() {
    return rangeMax - rangeMin;
  }

  @Override
  public Class<? extends Node> getNodeClass() {
    return BranchGroup.class;
  }

  @Override
  public BranchGroup createGroup() {
    BranchGroup branchGroup = new BranchGroup();
    branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
    BranchGroup innerGroup = innerShape.buildNode();
    BranchGroup outerGroup = outerShape.buildNode();
    branchGroup.addChild(innerGroup);
    branchGroup.addChild(outerGroup);
    return branchGroup;
  }

  @Override
  public void updateGroup(BranchGroup node) {
    if (node.numChildren() != 2 || !(node.getChild(0) instanceof BranchGroup)
        || !(node.getChild(1) instanceof BranchGroup)) {
      node.removeAllChildren();
      node.addChild(innerShape.buildNode());
      node.addChild(outerShape.buildNode());
      return;
    }
    innerShape.attachTo((BranchGroup) node.getChild(0));
    outerShape.attachTo((BranchGroup) node.getChild(1));
  }

  @Override
  public synchronized void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    if (enabled) {
      Logger2.log.error(STRINGS[1] + enabled);
    }

    FrustumShape frustumShape = this.outerShape;
    Point3d focus = frustumShape.getCenter();
    double scale = enabled ? DualBoundBehavior.getScale() : -DualBoundBehavior.getScale();
    Point3d newFocus = GeometryUtil.moveAlong(focus, viewVector, scale);

    Vector3d theta = frustumShape.getAxisV();
    Point2d oldBounds = frustumShape.getExtents();
    double angleX = oldBounds.x / 2;
    double angleY = oldBounds.y / 2;

    // 80 degrees
    double maxAngleX = 1.3962634015954636;
    double maxAngleY = 1.3962634015954636;

    angleX = Math.min((1.0 + growthFactor) * angleX, maxAngleX);
    angleY = Math.min((1.0 + growthFactor) * angleY, maxAngleY);

    double tanX = Math.tan(0.5 * oldBounds.x);
    double tanY = Math.tan(0.5 * oldBounds.y);


    double totalExtent = Math.sqrt(oldBounds.x * oldBounds.x + oldBounds.y * oldBounds.y);

    if (enabled2) {
      double tanMultiplier = tanX * tanY;
      double tanMove = growthFactor * tanMultiplier;
      // Reverse the movement when enabled
      if (enabled) {
        tanMove = -tanMultiplier * 0.2;
      }

      // Preserve the sign while taking the square root of the magnitude.
      double signAdjusted = Math.signum(tanMove) * Math.sqrt(Math.abs(tanMove));

      tanX = tanX + signAdjusted;
      tanY = tanY + signAdjusted;

      double min = 0.01;
      angleX = CollectionUtil.clamp(Math.atan(Math.abs(tanX)), min, maxAngleX);
      angleY = CollectionUtil.clamp(Math.atan(Math.abs(tanY)), min, maxAngleX);

      innerShape = new FrustumShape(newFocus, frustumShape.getAxisU(),
          frustumShape.getAxisV(), angleX, angleY, frustumShape.getNearDist(),
          frustumShape.getFarDist());
    } else {
      innerShape = new FrustumShape(newFocus, frustumShape.getAxisU(),
          frustumShape.getAxisV(), angleX, angleY, frustumShape.getNearDist(),
          frustumShape.getFarDist());
    }

    extent = innerShape.getExtents();
    pixelSize = innerShape.getImagePlate().area();

    double t = Math.sqrt(extent.x * extent.x + extent.y * extent.y);
    this.cosHalfAngle = Math.cos(t / 2);
    this.tanHalfAngle = Math.tan(t / 2);

    viewTransform = GeometryUtil.lookAt(newFocus, theta, viewVector);
  }

  public DualBoundBehavior(FrustumShape outerShape, ProjectInfo2 config, double threshold, IntRange depthRange,
      BoundsMode boundsMode, Predicate<TileNode> filter) {
    this(outerShape, config, threshold, RenderTools.defaultGrowth(), filter, boundsMode);
  }

  public DualBoundBehavior(FrustumShape outerShape, ProjectInfo2 config, double threshold, double growthFactor,
      Predicate<TileNode> filter, BoundsMode boundsMode) {
    super(outerShape.getCenter(), config, threshold);
    this.boundsMode = boundsMode;
    this.growthFactor = growthFactor;
    this.filter = filter != null ? filter : n -> false;
    this.viewVector = new Vector3d(outerShape.getAxisU());
    this.outerShape = outerShape;
    setEnabled(false);

    Point3d relativePoint = this.shape;
    this.focusPoint = GeometryUtil.moveAlong(relativePoint, viewVector, 5);
  }

  @Override public ThresholdFilter withContext(IntRange depthRange, BoundsMode boundsMode) {
    if (outerShape == null) {
      return null;
    }
    return new DualBoundBehavior(this.outerShape, getBounds(), threshold, depthRange, boundsMode, filter);
  }

  @Override public boolean equals(Object o) {
    if (o instanceof DualBoundBehavior) {
      DualBoundBehavior b = (DualBoundBehavior) o;
      if (innerShape.equals(b.innerShape) && outerShape.equals(b.outerShape) && boundsMode == b.boundsMode) {
        if (super.equals(o)) {
          return true;
        }
      }
      return false;
    }
    return super.equals(o);
  }

  @Override public double applyAsDouble(CloudOctreeNode container2) {

    TileNode tile = (TileNode) container2;
    List<Long> ids = CollectionUtil.asList(new Long[]{});
    boolean enableFilter = !ids.isEmpty();

    if (enableFilter && !ids.contains(tile.getNodeIntegerGlobalId())) {
      return 0;
    }
    if (enableFilter && true) {
      return 1;
    }

    SceneBox bounds2 = tile.getBounds(true);

    if (!SceneBox.isValid(bounds2)) {
      return 0;
    }

    if (enabled) {
      RvPointCloudOctree tileInfo2 = (RvPointCloudOctree) tile.getStructure();
      int levelCount = tileInfo2.getDepthMax();
      int maxDepth = levelCount - 1;
      if (container2.getDepth() > maxDepth) {
        // No deeper than the last level of the tile's file.
        return 0;
      }
    }

    double result = 0;
    double range = getRange();
    switch (boundsMode) {
      case INTERSECTS_FRUSTUM_ADAPTIVE: {
        Containment rel = innerShape.classify(bounds2);
        if (rel == Containment.EXCLUDED || rel == Containment.UNKNOWN) {
          return 0.0;
        }

        if (bounds2.contains(focusPoint, (Mat4d) null)) {
          return 1.0;
        }

        double r_HY = bounds2.getRadius();
        double c_HY = GeometryUtil.distanceSquared((tuples.Point3) bounds2.getCenter(), (tuples.Point3) shape);
        double x_HY = r_HY / (Math.sqrt(c_HY) - r_HY);
        double b_HY = 0.5;
        double a_HY = 0.05;
        double mint_HY = 0;
        double maxt_HY = 1.0;

        double scalet_HY = (Math.min(Math.max((x_HY - a_HY) / (b_HY - a_HY), mint_HY), maxt_HY));
        if (rel == Containment.INCLUDED) {
          result = rangeMin + scalet_HY * (0.99999 - rangeMin);
        } else if (rel == Containment.EXCLUDED || rel == Containment.UNKNOWN) {
          result = 0;
        } else {
          result = 0 + scalet_HY * (rangeMax - 0);
        }
        break;
      }
      case PROJECT_BB: {
        // First weed out the tiles we know aren't visible directly.
        Point3d center = bounds2.center();
        Containment classifyAABB = innerShape.classify(bounds2);
        if (classifyAABB == Containment.EXCLUDED || classifyAABB == Containment.UNKNOWN) {
          return 0.0;
        }

        // Test if in front
        Point3d viewOrigin = bounds2.center();
        viewTransform.transform(viewOrigin);
        double ver = bounds2.getDepth() / 2.0;
        int vz = viewOrigin.z > -1 - ver ? 0 : 1;
        if (vz == 0) {
          return 0.0;
        }

        Point3d viewOutput = new Point3d();
        BoundingCircle bc2 = new BoundingCircle();
        Consumer<Point3d> testPoint = p -> {
          viewTransform.transform(p);
          rotateVector(p);
          bc2.include(p.x, p.y);
        };
        Stream<Point3d> corners = bounds2.corners(viewOutput);
        corners.forEach(testPoint);
        RvBoundingBox2D projected = BoundingCircle.overlap(bc2, innerShape.getImagePlate());
        double bcDistance = projected.getBoundingRadius();
        bcDistance /= pixelSize;
        double d2 = bcDistance / 0.1;

        double val = range * d2;
        double height = ver;
        double distance = GeometryUtil.distance((tuples.Point3) focusPoint, (tuples.Point3) center);
        double zRange = 5.0;
        double zProportion = (distance - height) / (zRange);
        double oneMinusZScore = (1.0 - zProportion);
        val += oneMinusZScore * (1.0 - range);

        result = val;
        break;
      }
      case PROJECT_BB_BERNARD: {
        Point3d bc = bounds2.center();
        boolean containsCenter = innerShape.containsSphere(bc, bounds2.getRadius());
        if (!containsCenter) {
          return 0.0;
        }
        if (bounds2.contains(shape, (Mat4d) null)) {
          return 1.0;
        }

        BoundingCircle bc3 = new BoundingCircle();
        if (!innerShape.overlaps(bounds2, bc3)) {
          double w = tile.getWeight();
          double level = tile.getLevel();
          double az = 5.0e-2f;
          double s = 1000 * (level * Math.min(w, az) * Math.min(w, az)) / ((double) gridSize(tile) * gridSize(tile)
              * gridSize(tile));
          if (s > 1) {
            Logger2.log.debug(STRINGS[2] + tile.getNodeIntegerGlobalId() + STRINGS[3] + s);
          }
          result = Math.min(s, 1);
          break;
        }
        if (!BoundingCircle.isValid(bc3)) {
          return 0.0;
        }

        double coverage = bc3.getRadius() / innerShape.getRadius();
        double a = 0.5;
        double b = 0.9;

        double startCoverage = 0.00001;
        double endCoverage = a;
        double minimumRange = 0.1;

        if (coverage > endCoverage) {
          coverage = b;
        } else if (coverage < startCoverage) {
          coverage = minimumRange;
        } else {
          // reflow coverage 10e-4 -> a to 0.1 to b
          coverage = minimumRange + ((coverage - startCoverage) * (b - minimumRange) / (endCoverage - startCoverage));
        }

        if (coverage > 1.0) {
          coverage = 1.0;
        }

        result = coverage;
        break;
      }
      case BOUNDING_SPHERE_CENTRIC: {
        Point3d bc = bounds2.center();
        boolean containsCenter = innerShape.containsSphere(bc, bounds2.getRadius());
        if (!containsCenter) {
          return 0.0;
        }
        if (bounds2.contains(shape, (Mat4d) null)) {
          return 1.0;
        }
        DepthBounds depth2 = createResult(shape, tile, viewVector);
        if (depth2.getNearDistance() < 0) return 0.0;
        double scale2 = 15 * threshold;
        double spread = depth2.getSpread() / scale2;
        result = Math.min(spread, 1.0);
        break;
      }
      case EINSTEIN: {
        // Containment
        Point3d c = bounds2.center();
        boolean containsCenter = innerShape.containsSphere(c, bounds2.getRadius());
        if (!containsCenter) {
          result = 0;
          Logger2.log.error(tile.getNodeIntegerGlobalId() + STRINGS[4]);
          return 0.0;
        }

        DepthBounds depth = createResult(shape, tile, viewVector);
        double depthNear = depth.getNearDistance();
        if (depth.getFarDistance() < 0) return 0.0;
        if (depthNear < 0) return 1.0;

        double max = 0.01;
        double multiple = Math.min(depth.getSpread(), max);

        double ww = multiple * tile.getLevel() * multiple;
        int sz = gridSize(tile);
        double sizez = sz * sz * sz;

        double e = ww / sizez;

        if (e > 1) {
          Logger2.log.debug(STRINGS[5] + tile.getNodeIntegerGlobalId() + STRINGS[0] + e);
        }

        e = Math.min(e, 1.0);
        result = e;
        break;
      }
      case BOUNDING_SPHERE_INTERSECTS_FRUSTUM: {
        double radiusS = bounds2.getRadius();
        if (!innerShape.containsSphere(bounds2.getCenter(), radiusS)) {
          return 0.0;
        }
        if (innerShape.containsSphere(bounds2.getCenter(), radiusS)) {
          return 1.0;
        }

        return 0.5;
      }
      case HYBRID: {
        Point3d centroid = new Point3d(bounds2.getCenter());
        tile.getBounds(false);

        if (innerShape.classify(bounds2) == Containment.EXCLUDED) {
          return 0.0;
        }

        viewTransform.transform(centroid);
        Vector3d centroidV = new Vector3d(centroid);
        double centroidDistance = centroidV.length();
        centroidV.normalize();

        double radius = bounds2.getSizeX() / 2.0;
        if (centroid.z > 0 && centroidDistance > radius) {
          return 0.0;
        }

        if (centroidDistance < FeatureFlags.MIN_LENGTH) {
          centroidDistance = FeatureFlags.MIN_LENGTH;
        }

        // The viewpoint lies within the bounds
        if (centroidDistance - radius < 0) {
          result = radius / centroidDistance;
          break;
        }

        Point3d rotated = GeometryUtil.rotate(centroid, upVector, forwardVector, tempVector);
        double scaleFactor = radius / centroidDistance;

        BoundingCircle cBC3 = new BoundingCircle();
        cBC3.includePoint(rotated);
        cBC3.inflate(scaleFactor);

        double cProx = BoundingCircle.calculateOverlapArea(cBC3, innerShape.getImagePlate());
        double cProj = cBC3.getRadius();
        result = CollectionUtil.interpolate(cProx / cProj, cProx / (cProj + pixelSize - cProx), range);
        break;
      }
      case CLOSE_TO_PIXEL: {
        Point3d origin = new Point3d(bounds2.getCenter());
        SceneBox bb = tile.getBounds(false);

        Containment inclusion = innerShape.classify(bounds2);
        if (inclusion == Containment.EXCLUDED) {
          return 0.0;
        }

        viewTransform.transform(origin);
        Vector3d originV = new Vector3d(origin);
        double originDistance = originV.length();
        originV.normalize();

        double radiusAux = bounds2.getSizeX() / 2.0;
        if (origin.z > 0 && originDistance > radiusAux) {
          return 0.0;
        }

        if (originDistance < FeatureFlags.MIN_LENGTH) {
          originDistance = FeatureFlags.MIN_LENGTH;
        }

        double currentSize = bb.getSizeX() / gridSize(tile);
        double expectedSize = currentSize / originDistance;
        double undershoot = 0.8;
        if (expectedSize >= threshold) {
          undershoot = 1.0 * threshold / expectedSize;
        } else {
          undershoot += 0.2 * expectedSize / threshold;
        }

        result = undershoot;
        break;
      }
      case LEGACY: {
        Point3d centroidLegacy = new Point3d(bounds2.getCenter());
        double radiusLegacy = bounds2.getRadius();


        viewTransform.transform(centroidLegacy);
        Vector3d centroidVLegacy = new Vector3d(centroidLegacy);
        double centroidDistLegacy = centroidVLegacy.length();
        centroidVLegacy.normalize();

        if (centroidLegacy.z > 0 && centroidDistLegacy > radiusLegacy) {
          return 0;
        }

        if (centroidDistLegacy < FeatureFlags.MIN_LENGTH) {
          centroidDistLegacy = FeatureFlags.MIN_LENGTH;
        }


        rotateVector(centroidLegacy);

        double scaleFactorLegacy = radiusLegacy / centroidDistLegacy;

        double localContribution = 0.10 * GeometryUtil.dot((Tuple3) centroidVLegacy, (Tuple3) forwardVector);


        double maxDistancefactorLegacy = 25.0;
        double correteMaxRadLegacy = 0.05;
        double correctionLegacy = correteMaxRadLegacy * (1 - CollectionUtil.clamp(centroidDistLegacy / maxDistancefactorLegacy, 0, 1));

        BoundingCircle cBC3Legacy = new BoundingCircle();
        cBC3Legacy.include(centroidLegacy.x, centroidLegacy.y);
        cBC3Legacy.inflate(scaleFactorLegacy);

        double cProxLegacy = BoundingCircle.calculateOverlapArea(cBC3Legacy, innerShape.getImagePlate());
        double cProjLegacy = cBC3Legacy.getRadius();
        double explicitWidthLegacy = cProxLegacy / (cProjLegacy + pixelSize - cProxLegacy);

        result = correctionLegacy + localContribution + 0.7999999999999999 * explicitWidthLegacy;

        if (filter.test(tile)) {

          result += 0.05;
        }
        break;
      }
      default:
        result = innerShape.containsBounds(bounds2) ? 1 : 0;
        break;
    }
    return CollectionUtil.clamp(result, 0, 1);
  }

  private void rotateVector(Point3d point) {
    GeometryUtil.applyRotation(point.x, point.y, point.z,
        0, 0, -1,
        0, 0, 1,
        0, 0, 0, point);
  }

  @Override public boolean test(CloudOctreeNode container2) {
    if (passes(container2)) {
      if (filter(container2) != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean passes(CloudOctreeNode container2) {

    DepthBounds result = createResult(shape, container2, viewVector);

    // The whole thing is behind us
    if (result.getFarDistance() < 0) {
      return false;
    }

    // Assume visible if the near distance is negative
    if (result.getNearDistance() < 0) {
      return true;
    }

    if (result.getSpread() >= threshold) {
      return true;
    }

    return false;
  }

  @Nullable @Override public FilterResult filter(CloudOctreeNode container2) {
    FilterResult result = super.filter(container2);
    if (result == null || result.getScore() == 0) {
      return null;
    }
    return result;
  }

  @Override public ThresholdFilter transformed(ProjectInfo2 config, Mat4d parent) {
    Mat4d local = OpenProjects.getInstance().computeFor(getBounds(), config);
    Mat4d newMatrix = MatUtil.multiply(parent, local);
    FrustumShape oc = new FrustumShape(innerShape, newMatrix);
    return new DualBoundBehavior(oc, config, this.threshold, growthFactor, filter, boundsMode);
  }

  /** The number of cells along a side of the tile's grid. */
  private static int gridSize(TileNode tile) {
    return ((RvPointCloudOctree) tile.getStructure()).getGridSize();
  }
}
