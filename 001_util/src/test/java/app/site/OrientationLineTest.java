package app.site;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat3f;

class OrientationLineTest
{
  private static void assertAxes(String line, float[] x, float[] y)
  {
    Mat3f m = RvTransformations.getCompsOri(line.split(" and "));
    for (int i = 0; i < 3; i++)
    {
      assertEquals(x[i], m.getElement(i, 0), 1e-6, line);
      assertEquals(y[i], m.getElement(i, 1), 1e-6, line);
    }
  }

  @Test
  void axesOfAnOrientationLineMayLieAlongTheOthersDefaults()
  {
    // X along Y's default (N), and X reversed: the frame must still turn
    assertAxes("X is N and Y is W", new float[] { 0, 1, 0 }, new float[] { -1, 0, 0 });
    assertAxes("X is S and Y is E", new float[] { 0, -1, 0 }, new float[] { 1, 0, 0 });
    // a third entry is derived, not read
    assertAxes("X is E and Y is N and Z is U", new float[] { 1, 0, 0 }, new float[] { 0, 1, 0 });
  }
}
