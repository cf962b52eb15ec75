package util.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

class RvCartesianSystemTest
{
  @Test
  void frameBuiltFromItsVAxisIsRightHanded()
  {
    RvCartesianSystem cs = new RvCartesianSystem();
    cs.setAxisV(new Vector3d(0.3, 0.4, 0.5), true);
    Vector3d uxv = RvUtilGeom.produitVectoriel(cs.axisX_double(), cs.axisY_double());
    assertEquals(1, RvUtilGeom.produitScalaire(uxv, cs.axisZ_double()), 1e-9);
  }

  @Test
  void polylineStartingWithTwoEqualVerticesGetsFrames()
  {
    List<Point3d> vertices = new ArrayList<>();
    vertices.add(new Point3d(0, 0, 0));
    vertices.add(new Point3d(0, 0, 0));
    vertices.add(new Point3d(2, 0, 0));
    vertices.add(new Point3d(2, 0, 2));
    List<RvCartesianSystem> frames = RvCartesianSystem.getCartesians(vertices);
    // the repeated vertex gets no frame, the three others get one each
    assertEquals(3, frames.size());
    assertEquals(0, new Point3d(2, 0, 2).distance(frames.get(2).getOrigin()), 1e-9);
    assertEquals(0, RvCartesianSystem.getCartesians(vertices.subList(0, 1)).size());
  }
}
