package algo.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RvAlgoCircularTorusTest
{
  @Test
  void fullTurnWithSmallSlicesHasOneRingPerSliceCenter()
  {
    float angle = (float) (2 * Math.PI);
    float sliceAngle = 0.02f;
    int nbSubdiv = 8;
    RvAlgoCircularTorusParameters params = RvAlgoCircularTorus.getCircularTorusParameters(angle, 2, 4, nbSubdiv, sliceAngle);
    int nbRings = RvAlgoCircularTorus.getSliceCenters(angle, 2, 4, sliceAngle).size();
    assertEquals(nbRings * nbSubdiv, params.calculatedNbPoints);
    assertEquals(nbRings - 1, params.calculatedNbSlices);
  }
}
