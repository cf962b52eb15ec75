package object.obj3d.volumes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import app.appstate.RvSelectionManager;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.geom.RvMatrixTransformation;

class VolumeItemsTest
{
  @Test
  void cylinderFromTwoCentersAndRadius()
  {
    RvGenericCylinderItem cyl = new RvGenericCylinderItem();
    cyl.set_DUM(new Points.Point3d(1, 2, 3), new Points.Point3d(1, 2, 7), 0.5);
    assertTrue(cyl.isValid());
    assertEquals(4f, cyl.getHeight(false), 1e-5f);
    assertEquals(1f, cyl.getDiameter(false), 1e-5f);
    assertEquals(new Points.Point3d(1, 2, 3).distance(cyl.getCenter_double(0, false)), 0, 1e-5);
    assertEquals(new Points.Point3d(1, 2, 7).distance(cyl.getCenter_double(1, false)), 0, 1e-5);
    assertEquals(new Points.Point3d(1, 2, 5).distance(cyl.getCenter_double(false)), 0, 1e-5);
    // pi r^2 h, lateral 2 pi r h, base pi r^2
    assertEquals(Math.PI * 0.25 * 4, cyl.volume(false), 1e-5);
    assertEquals(2 * Math.PI * 0.5 * 4, cyl.areaUV(false), 1e-5);
    assertEquals(Math.PI * 0.25, cyl.areaBase(false), 1e-5);
  }

  @Test
  void cylinderParameterString()
  {
    RvGenericCylinderItem cyl = new RvGenericCylinderItem();
    assertTrue(cyl.setParameters_DUM("radius:2,height:3"));
    assertEquals(4f, cyl.getDiameter(true), 1e-6f);
    assertEquals(3f, cyl.getHeight(true), 1e-6f);
    // unknown tags are reported, known ones still applied
    assertFalse(cyl.setParameters_DUM("radius:1,colour:red"));
    assertEquals(2f, cyl.getDiameter(true), 1e-6f);
  }

  @Test
  void boxSizesContainmentAndDistance()
  {
    RvGenericBoxItem box = new RvGenericBoxItem();
    assertTrue(box.setParameters_DUM("Lu:2,Lv:3,height:4"));
    assertEquals(24, box.volume(false), 1e-6);
    assertEquals(2 * (2 * 3 + 2 * 4 + 3 * 4), box.areaSurface(false), 1e-6);
    assertEquals(6, box.areaUV(false), 1e-6);
    // a box under creation contains nothing and is far from everything
    assertFalse(box.contains_raw(0, 0, 0));
    assertEquals(1e10, box.distanceToSigned_raw(0, 0, 0));

    box.setFullyCreated(true);
    // centred box: U along x, height along y (up), V along z
    assertTrue(box.contains_raw(0.9, 1.9, 1.4));
    assertFalse(box.contains_raw(1.1, 0, 0));
    assertEquals(2, box.distanceToSigned_raw(3, 0, 0), 1e-6);
    assertEquals(-0.5, box.distanceToSigned_raw(0.5, 0, 0), 1e-6);
  }

  @Test
  void coneContainmentAndSignedDistance()
  {
    // cone of base radius 1 at z=-1 and apex at z=1, in local coordinates
    assertEquals(-1 / Math.sqrt(5), RvGenericConeItem.distanceSignedToConeAlongZ(new Points.Point3d(0, 0, 0), 1, 1, 0), 1e-9);
    assertEquals(1, RvGenericConeItem.distanceSignedToConeAlongZ(new Points.Point3d(0, 0, 2), 1, 1, 0), 1e-9);
    assertEquals(2, RvGenericConeItem.distanceSignedToConeAlongZ(new Points.Point3d(3, 0, -1), 1, 1, 0), 1e-9);
    assertEquals(0.5, RvGenericConeItem.distanceSignedToConeAlongZ(new Points.Point3d(0, 0, -1.5), 1, 1, 0), 1e-9);

    RvGenericConeItem cone = new RvGenericConeItem();
    cone.set_DUM(new Points.Point3d(0, 0, 0), new Points.Point3d(0, 0, 2), 2, 0);
    cone.setFullyCreated(true);
    // at mid-height the radius is 0.5
    assertTrue(cone.contains_raw(0, 0, 1));
    assertTrue(cone.contains_raw(0.4, 0, 1));
    assertFalse(cone.contains_raw(0.6, 0, 1));
    assertEquals(1, cone.distanceToSigned_raw(0, 0, 3), 1e-5);
  }

  @Test
  void circleOverlayDoesNotWaitForTheSelectionManager() throws Exception
  {
    // the event thread holds the selection manager while it applies a selection (and waits there for
    // the toolkit lock that the renderer holds around the overlay): the overlay of a circle, with the
    // canvas's (selected item) and the scene graph's (selected group), must not wait for the manager
    RvCircleItem circle = new RvCircleItem();
    RvSelectionManager manager = RvSelectionManager.getCurrent();
    CountDownLatch held = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    Thread eventThread = new Thread(() -> {
      synchronized (manager) {
        held.countDown();
        try {
          release.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    });
    eventThread.start();
    held.await();
    try {
      CompletableFuture<Boolean> overlay = CompletableFuture.supplyAsync(() -> circle.belongsToCurrentSelection()
          || circle.isHoveredOrBelongsToHoveredAssembly() || RvSelectionManager.getSelectedItem() != null
          || RvSelectionManager.getSelectedGroup() != null);
      assertFalse(overlay.get(2, TimeUnit.SECONDS));
    } finally {
      release.countDown();
    }
  }

  @Test
  void extrudedPolygonKeepsItsPlaceAndHeightWhenAVertexIsRemoved()
  {
    // a pentagon extruded by 2, then placed by a matrix of scale 2 moved 100 along x
    List<Points.Point3f> base = new ArrayList<>();
    base.add(new Points.Point3f(10, 0, 0));
    base.add(new Points.Point3f(14, 0, 0));
    base.add(new Points.Point3f(15, 0, 3));
    base.add(new Points.Point3f(12, 0, 5));
    base.add(new Points.Point3f(9, 0, 3));
    RvGenericExtrudedPolygonItem vol = new RvGenericExtrudedPolygonItem(null, null);
    vol.setGeometry_DUM(base, null, null, 2, true);
    vol.doneCreating_DUM();
    Matrices.Mat4f mtx = RvMatrixTransformation.createIdentityMatrix_4f();
    mtx.setScale(2f);
    mtx.setTranslation(new Vectors.Vector3f(100, 0, 0));
    vol.setTransformationMatrix_DUM(mtx);
    vol.calculateInnerFields();
    assertEquals(4f, vol.getHeight(false), 1e-5f);
    List<Points.Point3f> kept = new ArrayList<>();
    for (int i = 1; i < 5; i++)
      kept.add(vol.getCopyVertex(i, false));

    vol.removeVertex(null, 0, true);

    // the other vertices stay where they were, and so does the height
    assertEquals(4f, vol.getHeight(false), 1e-5f);
    for (int i = 0; i < 4; i++)
      assertEquals(0, kept.get(i).distance(vol.getCopyVertex(i, false)), 1e-4);
  }

  @Test
  void tubeWithElbowsIsBuiltWhenItsLastVertexLiesAheadOfItsFirst()
  {
    // the last vertex is straight ahead of the first one, along its first segment
    List<Points.Point3f> line = new ArrayList<>();
    line.add(new Points.Point3f(0, 0, 0));
    line.add(new Points.Point3f(2, 0, 0));
    line.add(new Points.Point3f(2, 0, 2));
    line.add(new Points.Point3f(5, 0, 0));
    RvGenericTubeItem tube = new RvGenericTubeItem(null, null);
    tube.setGeometry_DUM(line, 0.1);
    tube.setWithElbows_DUM(true);
    tube.calculateInnerFields();
    // three cylinders joined by two elbows
    assertEquals(5, tube.getParts().size());
  }

  @Test
  void boxDimensionsEditedOnAScaledBoxAreTheOnesShown()
  {
    RvGenericBoxItem box = new RvGenericBoxItem();
    assertTrue(box.setParameters_DUM("Lu:2,Lv:3,height:4"));
    Matrices.Mat4f mtx = RvMatrixTransformation.createIdentityMatrix_4f();
    mtx.setScale(2f);
    box.setTransformationMatrix_DUM(mtx);
    // the property shows the scaled sizes, and the user types in what is shown
    assertEquals(new Vectors.Vector3f(4, 6, 8), box.getValue(RvGenericBoxItem.BoxProperty.DIMENSIONS));
    assertTrue(box.setValueDirect(RvGenericBoxItem.BoxProperty.DIMENSIONS, new Vectors.Vector3f(5, 6, 8), false));
    assertEquals(new Vectors.Vector3f(5, 6, 8), box.getValue(RvGenericBoxItem.BoxProperty.DIMENSIONS));
    // the box's own drag sets the sizes the same way: a drag that moves nothing keeps them
    assertTrue(box.applyModification(new Points.Point3f(1, 1, 1), new Vectors.Vector3f(),
        new Matrices.Mat4f(box.getTransformationMatrix()), 5, 6, 8, 0));
    assertEquals(new Vectors.Vector3f(5, 6, 8), box.getValue(RvGenericBoxItem.BoxProperty.DIMENSIONS));
  }

  @Test
  void scaledCylinderKeepsItsDiameterWhenAnEndIsMoved()
  {
    RvGenericCylinderItem cyl = new RvGenericCylinderItem();
    cyl.set_DUM(new Points.Point3d(0, 0, 0), new Points.Point3d(0, 4, 0), 0.5);
    Matrices.Mat4f mtx = cyl.getTransformationMatrix();
    mtx.setScale(2f);
    cyl.setTransformationMatrix_DUM(mtx);
    assertEquals(2f, cyl.getDiameter(false), 1e-5f);

    cyl.setCenter_DUM(1, new Points.Point3d(0, 6, 0));
    assertEquals(2f, cyl.getDiameter(false), 1e-5f);
  }
}
