package app.site;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.rvm.RvLoaderAtt;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4f;

import util.orga.RvTransformableOBS;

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

  @Test
  void aBadOrientationLineLeavesTheNodeAsItIs()
  {
    RvTransformableOBS node = new RvTransformableOBS();
    node.setCenter_raw(1f, 2f, 3f, false);
    Mat4f before = new Mat4f(node.getTransformationMatrix());
    // an invalid direction, then a line with one axis: the attribute loader leaves the node unchanged
    RvLoaderAtt.parseLineOri(node, "X is Q and Y is N");
    RvLoaderAtt.parseLineOri(node, "X is N");
    assertEquals(before, node.getTransformationMatrix());
  }
}
