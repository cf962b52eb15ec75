package algo.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.indexation.IRvSpatialIndexingRecord;
import util.orga.RvConfigurationManager;

class ShapeFitTest
{
  @Test
  void sphereIsFittedToPointsOnItsSurface()
  {
    // 12 x 24 points on the sphere of centre (1, 2, 3) and radius 2
    int n = 0;
    double[] pts = new double[3 * 12 * 24];
    for (int i = 0; i < 12; i++)
      for (int j = 0; j < 24; j++)
      {
        double theta = Math.PI * (i + 0.5) / 12, phi = 2 * Math.PI * j / 24;
        pts[3 * n] = 1 + 2 * Math.sin(theta) * Math.cos(phi);
        pts[3 * n + 1] = 2 + 2 * Math.sin(theta) * Math.sin(phi);
        pts[3 * n + 2] = 3 + 2 * Math.cos(theta);
        n++;
      }
    RvConfigurationManager res = RvAlgoSphere.getFittedSphere(pts, n);
    assertNotNull(res);
    Point3d c = (Point3d) res.getConfigurationItem("CENTER");
    assertEquals(1, c.x, 1e-6);
    assertEquals(2, c.y, 1e-6);
    assertEquals(3, c.z, 1e-6);
    assertEquals(2, (Double) res.getConfigurationItem("RADIUS"), 1e-6);
    assertEquals(0, (Double) res.getConfigurationItem("SCORE"), 1e-6);
    // the eigenvector fit ("Methode 2") finds the same sphere
    RvConfigurationManager res2 = RvAlgoSphere.getFittedSphereNew(pts, n);
    assertEquals(1, ((Point3d) res2.getConfigurationItem("CENTER")).x, 1e-6);
    assertEquals(2, (Double) res2.getConfigurationItem("RADIUS"), 1e-6);
    // points on a plane are no sphere
    double[] flat = new double[3 * 9];
    for (int k = 0; k < 9; k++)
    {
      flat[3 * k] = k % 3;
      flat[3 * k + 1] = k / 3;
    }
    assertNull(RvAlgoSphere.getFittedSphere(flat, 9));

    // the Levenberg-Marquardt fit the detection runs, from a rough first guess
    List<IRvSpatialIndexingRecord> recs = new ArrayList<>();
    for (int k = 0; k < n; k++)
      recs.add(new IRvSpatialIndexingRecord.SimpleCoord3D(pts[3 * k], pts[3 * k + 1], pts[3 * k + 2]));
    double[] p = RvAlgoSphere.doLevenbergMarquardt(new Point3d(1.3, 1.8, 3.2), 1.5, recs, null).getParameters();
    assertEquals(1, p[RvAlgoSphere.index_x], 1e-4);
    assertEquals(2, p[RvAlgoSphere.index_y], 1e-4);
    assertEquals(3, p[RvAlgoSphere.index_z], 1e-4);
    assertEquals(2, p[RvAlgoSphere.index_r], 1e-4);
  }

  @Test
  void circleLevenbergMarquardtFindsCentreAndRadius()
  {
    // an arc of 270 degrees of the circle of centre (1, -1) and radius 3
    List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
    for (int k = 0; k < 40; k++)
    {
      double a = 1.5 * Math.PI * k / 39;
      pts.add(new IRvSpatialIndexingRecord.SimpleCoord3D(1 + 3 * Math.cos(a), -1 + 3 * Math.sin(a), 0));
    }
    double[] p = RvAlgoCircleLevenbergMarquardt.doLevenbergMarquardt(pts).getParameters();
    assertEquals(1, p[RvAlgoCircleLevenbergMarquardt.index_x], 1e-4);
    assertEquals(-1, p[RvAlgoCircleLevenbergMarquardt.index_y], 1e-4);
    assertEquals(3, p[RvAlgoCircleLevenbergMarquardt.index_r], 1e-4);
  }

  @Test
  void cylinderLevenbergMarquardtRefinesARoughAxis()
  {
    // cylinder of radius 1 around the vertical axis through (2, 1), z from 0 to 4
    List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
    for (int h = 0; h <= 8; h++)
      for (int k = 0; k < 16; k++)
      {
        double a = 2 * Math.PI * k / 16;
        pts.add(new IRvSpatialIndexingRecord.SimpleCoord3D(2 + Math.cos(a), 1 + Math.sin(a), 0.5 * h));
      }
    RvMeanSquareFitParameters fit = RvAlgoCylinderLevenbergMarquardt.doLevenbergMarquardt(
        new Point3d(2.15, 0.9, 0), new Point3d(1.9, 1.1, 4), 0.8, pts, (short[]) null);
    double[] p = fit.getParameters();
    assertEquals(1, RvAlgoCylinderLevenbergMarquardt.getRadius(p), 1e-4);
    Vector3d axis = RvAlgoCylinderLevenbergMarquardt.getAxis(p);
    assertEquals(1, Math.abs(axis.z), 1e-6);
    Point3d c = RvAlgoCylinderLevenbergMarquardt.getCenter(p);
    assertEquals(2, c.x, 1e-4);
    assertEquals(1, c.y, 1e-4);
    // every point lies on the fitted infinite cylinder
    Point3d c2 = new Point3d(c.x + axis.x, c.y + axis.y, c.z + axis.z);
    for (IRvSpatialIndexingRecord r : pts)
      assertEquals(0, RvAlgoCylinderLevenbergMarquardt.distanceToInfiniteCylinder(new Point3d(r.getXD(), r.getYD(), r.getZD()), c, c2, 1), 1e-4);
  }
  @Test
  void sphereFitThatCannotMoveKeepsItsFirstGuess()
  {
    // a ring of radius 2 in the plane x = 1, the first guess centred in that plane: the x of the
    // centre has no effect on the distances, so every damped system is singular
    List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
    for (int k = 0; k < 24; k++)
    {
      double a = 2 * Math.PI * k / 24;
      pts.add(new IRvSpatialIndexingRecord.SimpleCoord3D(1, 2 * Math.cos(a), 2 * Math.sin(a)));
    }
    double[] p = RvAlgoSphere.doLevenbergMarquardt(new Point3d(1, 0.1, -0.1), 1.5, pts, null).getParameters();
    for (double v : p)
      assertTrue(Double.isFinite(v), "fitted parameter " + v);
    assertEquals(1, p[RvAlgoSphere.index_x], 0);
    assertEquals(1.5, p[RvAlgoSphere.index_r], 0);
  }

  @Test
  void fitResultsCountOnlyActivePointsAndKeepTheirHistogram()
  {
    RvAlgoSphere fit = new RvAlgoSphere();
    fit.setParameters(RvAlgoSphere.toStandardParameters(0, 0, 0, 1));
    double[][] h = { { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 1, 0 }, { 0, 0, 0, 1 } };
    // distances 1 cm and 2 cm; the third point (3 cm) is inactive and counts nowhere
    fit.calculateMeanSquareFitResults(new double[] { 1e-4, 4e-4, 9e-4 }, new short[] { 1, 1, 0 }, h);
    assertEquals(2, fit.getNbPoints());
    assertEquals(2.5e-4, fit.getScore(), 1e-15);
    assertEquals(2, fit.getNbOutliers());
    assertEquals(2, fit.getDistanceHistogram().getHistoNbRecords());

    // the description stored with a detected item gives back the same histogram
    RvAlgoSphere read = new RvAlgoSphere();
    read.fromString(fit.toString());
    assertNotNull(read.getDistanceHistogram());
    assertEquals(fit.getDistanceHistogram().getDescriptionAsList(), read.getDistanceHistogram().getDescriptionAsList());
  }
}
