package util.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Values typed into a measure field, as RvMeasureSpinner reads them: the suffix names the unit. */
class TypedUnitsTest
{
  private static double typed(String text, Measurable field, IRvUnit in)
  {
    return RvMeasurement.toMeasurement(text, field).convertTo(in).doubleValue();
  }

  @Test
  void typedValuesAreReadInTheUnitOfTheirSuffix()
  {
    assertEquals(0.25, typed("250 mm", Measurable.LENGTH_GENERIC, UnitOfLength.METRE), 1e-12);
    assertEquals(0.9144, typed("3 ft", Measurable.LENGTH_GENERIC, UnitOfLength.METRE), 1e-12);
    assertEquals(0.12, typed("12 cm", Measurable.LENGTH_GENERIC, UnitOfLength.METRE), 1e-12);
    // a symbol holding another one's: the longer is meant
    assertEquals(5000, typed("5 km", Measurable.LENGTH_GENERIC, UnitOfLength.METRE), 1e-9);
    assertEquals(Math.PI / 2, typed("90\u00b0", Measurable.ANGLE_GENERIC, UnitOfAngle.RADIAN), 1e-12);
    // the micro sign: its key is looked up with the accent stripped
    assertEquals(0.005, typed("5 \u00b5s", Measurable.TIME_GENERIC, UnitOfTime.MILLISECONDS), 1e-12);
    assertNull(RvMeasurement.toMeasurement("abc", Measurable.LENGTH_GENERIC));
  }
}
