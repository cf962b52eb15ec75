package preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PerformanceRepresentationTest
{
  @Test
  void appliedSettingsReadBackAsApplied()
  {
    new PerformanceRepresentation(QualityDB.MEDIUM, Quality.LOW, false, 2, 3).apply(false);
    PerformanceRepresentation current = PerformanceRepresentation.getCurrentClone();
    assertEquals(Quality.LOW, current.imgQuality());
    assertEquals(false, current.m_deferMouseEvents);
  }
}
