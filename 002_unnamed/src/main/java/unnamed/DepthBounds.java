/*
 * Measures how far a node's bounding sphere reaches along the view direction from the camera, as
 * near and far depths around the projected centre. Each depth also turns the threshold into a size
 * factor that shrinks as the depth grows.
 */
package unnamed;

import rv3D.NotNull;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

public class DepthBounds {
  private double nearFactor;
  private double farFactor;

  private double nearDistance;
  private double farDistance;

  public double getNearDistance() {
    return nearDistance;
  }

  /** The distance from the camera to the centre of the node, along the view direction. */
  public double getDistance() {
    return 0.5 * (nearDistance + farDistance);
  }

  public double getFarDistance() {
    return farDistance;
  }

  public double getSpread() {
    // Equals the threshold divided by the smaller absolute depth. For threshold 1, centre depth 10
    // and radius 2, the depths are 8 and 12, the factors 1/16 and 1/24, and the spread 0.125.
    return 2 * Math.max(nearFactor, farFactor);
  }

  public DepthBounds(Point3d cameraPosition, Vector3d viewVector, @NotNull SceneBox nodeBounds, double threshold) {
    double radius = nodeBounds.getRadius();
    Point3d nodeCenter = new Point3d(nodeBounds.getCenter());
    double px = nodeCenter.x - cameraPosition.x;
    double py = nodeCenter.y - cameraPosition.y;
    double pz = nodeCenter.z - cameraPosition.z;

    // Camera to center of node, along the view direction
    double distance = GeometryUtil.dot(px, py, pz, viewVector.x, viewVector.y, viewVector.z);

    nearDistance = distance - radius;
    // Depths close to zero become +MIN_LENGTH, so the factor divisions below never divide by zero.
    // A larger negative depth, where the sphere crosses behind the camera, keeps its sign and only
    // Math.abs makes it positive.
    if (Math.abs(nearDistance) < FeatureFlags.MIN_LENGTH) {
      nearDistance = FeatureFlags.MIN_LENGTH;
    }

    farDistance = distance + radius;
    if (Math.abs(farDistance) < FeatureFlags.MIN_LENGTH) {
      farDistance = FeatureFlags.MIN_LENGTH;
    }

    // Factor decreases as distance increases
    nearFactor = 0.5 * threshold / Math.abs(nearDistance);
    farFactor = 0.5 * threshold / Math.abs(farDistance);
  }
}
