package preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

  @Test
  void slidersMoveOnAFreshHome(@TempDir Path home)
  {
    PerformanceRepresentation.init(home); // the start, with no performance.conf yet
    // what each slider move applies
    new PerformanceRepresentation(QualityDB.MEDIUM, Quality.LOW, false, 8, 5).apply(true);
    new PerformanceRepresentation(QualityDB.NONE, Quality.VERY_LOW, true, 2, 2).apply(false);
    // the slider's values are the user's
    assertEquals(8, PerformanceRepresentation.returnToUserValues().m_mipmapLimit);
  }
}
