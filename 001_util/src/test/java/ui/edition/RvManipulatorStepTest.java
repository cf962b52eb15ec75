/*
 * Drives the shared RvManipulatorManager with numeric steps, as an increment spinner would, and
 * applies the resulting matrix to a cylinder. Steps accumulate in the manager: translations add
 * into its translation vector, a rotation records an axis, and getMatrix gives the combined
 * transform. The manager is a single shared instance, so it is cleared before each step sequence
 * and after every test.
 */
package ui.edition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import object.obj3d.volumes.RvGenericCylinderItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

class RvManipulatorStepTest
{
  /**
   * getInstance gives the shared manager, so without the clear calls, state left by one test would
   * reach the next.
   */
  private final RvManipulatorManager mgr = RvManipulatorManager.getInstance();

  @AfterEach
  void reset() { mgr.clear(); }

  private static RvGenericCylinderItem cylinder()
  {
    RvGenericCylinderItem cyl = new RvGenericCylinderItem();
    // The axis runs from (1, 0, 0) to (1, 2, 0), giving a height of 2.
    cyl.set_DUM(new Points.Point3d(1, 0, 0), new Points.Point3d(1, 2, 0), 0.5);
    return cyl;
  }

  @Test
  void numericTranslationMovesTheItem()
  {
    RvGenericCylinderItem cyl = cylinder();
    mgr.clear();
    // as the increment spinner does: the move starts from the item's current placement
    mgr.setManipParams(cyl.startMoveLive());
    // Each call takes a direction and a distance: 2 along z, then 0.5 along x, summing to (0.5, 0,
    // 2).
    RvManipulatorManager.manipulatorTranslate.getTransformation(cyl, new Vectors.Vector3d(0, 0, 1), 2, mgr);
    // a second step adds onto the first
    RvManipulatorManager.manipulatorTranslate.getTransformation(cyl, new Vectors.Vector3d(1, 0, 0), 0.5, mgr);
    assertEquals(new Vectors.Vector3d(0.5, 0, 2), mgr.translation);
    // A pure translation leaves no rotation axis set.
    assertNull(mgr.rotationAxis);

    // Both axis ends move by (0.5, 0, 2): (1, 0, 0) goes to (1.5, 0, 2) and (1, 2, 0) to (1.5, 2,
    // 2). The height stays 2.
    RvManipulator.applyMatrix(cyl, mgr.getMatrix(), true);
    assertEquals(0, cyl.getCenter_double(0, false).distance(new Points.Point3d(1.5, 0, 2)), 1e-5);
    assertEquals(0, cyl.getCenter_double(1, false).distance(new Points.Point3d(1.5, 2, 2)), 1e-5);
    assertEquals(2f, cyl.getHeight(false), 1e-5f);
  }

  @Test
  void numericRotationTurnsAboutThePivot()
  {
    RvGenericCylinderItem cyl = cylinder();
    // The pivot is copied before the rotation, so the comparisons below use the point as it was.
    Points.Point3d pivot = new Points.Point3d(cyl.getBestPickPivot());
    mgr.clear();
    // A quarter turn, pi/2, about the y axis; a rotation step records no translation.
    RvManipulatorManager.manipulatorRotate.getTransformation(cyl, new Vectors.Vector3d(0, 1, 0), Math.PI / 2, mgr);
    assertNull(mgr.translation);
    Matrices.Mat4d m = mgr.getMatrix();
    // the pivot stays, a point 1 along x from it turns a quarter about y onto -z
    Points.Point3d p = new Points.Point3d(pivot);
    m.transform(p);
    assertEquals(0, p.distance(pivot), 1e-9);
    Points.Point3d q = new Points.Point3d(pivot.x + 1, pivot.y, pivot.z);
    m.transform(q);
    assertEquals(0, q.distance(new Points.Point3d(pivot.x, pivot.y, pivot.z - 1)), 1e-9);
  }
}
