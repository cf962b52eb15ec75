/*
 * Checks that an enabled range accepts values between its bounds, both ends included, and rejects
 * NaN. A disabled range accepts any number but still rejects NaN.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValueRangeTest
{
  @Test
  void enabledRangeIncludesItsBoundsOnly()
  {
    ValueRange range = new ValueRange(true, 0.5, 2.0);
    assertTrue(range.isInRange(0.5));
    assertTrue(range.isInRange(2.0));
    assertFalse(range.isInRange(0.49));
    assertFalse(range.isInRange(2.01));
    assertFalse(range.isInRange(Double.NaN));
  }

  @Test
  void disabledRangeAcceptsAnyNumberAndGivesDefaults()
  {
    ValueRange range = new ValueRange(false, 0.5, 2.0);
    assertTrue(range.isInRange(-1e9));
    assertFalse(range.isInRange(Double.NaN));
    // While disabled, the getters give 0.02 and 10.0 instead of the bounds it was built with.
    // Enabling it through setRange makes them the bounds again.
    assertEquals(0.02, range.getTolerance());
    assertEquals(10.0, range.getLimit());

    range.setRange(true, 0.5, 2.0);
    assertEquals(0.5, range.getTolerance());
    assertEquals(2.0, range.getLimit());
  }
}
