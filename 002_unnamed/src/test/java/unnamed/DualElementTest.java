package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

class DualElementTest
{
  @Test
  void combinedPointIsTheStartElseTheMiddleOfBothEnds()
  {
    DualElement element = new DualElement(null, false, 0, 0);
    element.startPoint = new Point3d(1, 2, 3);
    element.endPoint = new Point3d(3, 6, 9);
    assertEquals(new Point3d(2, 4, 6), element.computeCombined(null));

    element.setSource(new Point3d(7, 8, 9), null);
    assertEquals(new Point3d(7, 8, 9), element.computeCombined(null));
  }
}
