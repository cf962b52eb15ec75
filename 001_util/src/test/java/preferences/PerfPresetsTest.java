package preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PerfPresetsTest
{
  @Test
  void displaySettingsCollapseOntoTheirPreset()
  {
    // values equal to a preset select it, whatever the text
    assertSame(CloudPerfPresets.MEDIUM, new CloudPerfParams(10, 0, false).reduceToPreset());
    assertSame(CloudPerfPresets.POWERFUL, new CloudPerfParams(CloudPerfPresets.POWERFUL).reduceToPreset());
    assertSame(CADPerfPresets.SMALL, new CADPerfParams(1, 10, 5).reduceToPreset());
    assertSame(CADPerfPresets.MEDIUM, new CADPerfParams(CADPerfPresets.MEDIUM).reduceToPreset());

    // one value off: the settings stay custom
    CloudPerfParams cloud = new CloudPerfParams(10, 0, true);
    assertSame(cloud, cloud.reduceToPreset());
    CADPerfParams cad = new CADPerfParams();
    assertSame(cad, cad.reduceToPreset());
    // presets are fixed
    CloudPerfPresets.SMALL.setPointsBudget(99);
    assertEquals(4, CloudPerfPresets.SMALL.getPointsBudget());
  }
}
