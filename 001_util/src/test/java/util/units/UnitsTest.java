package util.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class UnitsTest
{
  @Test
  void measurementsConvertBetweenUnitsOfOneDimension()
  {
    // 3 ft = 36 in = 0.9144 m
    assertEquals(36.0, UnitOfLength.FOOT.measure(3).convertTo(UnitOfLength.INCH).doubleValue(), 1e-9);
    assertEquals(0.9144, UnitOfLength.FOOT.measure(3).convertTo(UnitOfLength.METRE).doubleValue(), 1e-12);
    assertEquals(2500.0, UnitOfLength.Convert(2.5, UnitOfLength.MILLIMETER, UnitOfLength.METRE), 1e-9);
    // 180 deg = pi rad, pi/2 rad = 90 deg
    assertEquals(Math.PI, UnitOfAngle.DEGREE.measure(180).convertTo(UnitOfAngle.RADIAN).doubleValue(), 1e-12);
    assertEquals(90.0, UnitOfAngle.RADIAN.measure(Math.PI / 2).convertTo(UnitOfAngle.DEGREE).doubleValue(), 1e-9);
    // 1.5 h = 90 min, 2 m2 = 20000 cm2, 1 m3 = 1e6 cm3, 2 kg = 2000 g
    assertEquals(90.0, new RvMeasurement<IRvUnit>(UnitOfTime.HOURS, 1.5).convertTo(UnitOfTime.MINUTES).doubleValue(), 1e-9);
    assertEquals(20000.0, new RvMeasurement<IRvUnit>(UnitOfSurface.METRE2, 2.0).convertTo(UnitOfSurface.CM2).doubleValue(), 1e-6);
    assertEquals(1e6, new RvMeasurement<IRvUnit>(UnitOfVolume.METRE3, 1.0).convertTo(UnitOfVolume.CM3).doubleValue(), 1e-3);
    assertEquals(2000.0, new RvMeasurement<IRvUnit>(UnitOfMass.KILOGRAM, 2.0).convertTo(UnitOfMass.GRAM).doubleValue(), 1e-9);
    // another dimension gives no conversion
    assertNull(UnitOfLength.METRE.measure(1).convertTo(UnitOfAngle.DEGREE));
  }

  @Test
  void toMeasurementRelabelsOrConvertsOrRefuses()
  {
    RvMeasurement<UnitOfLength> inCm = RvMeasurement.toMeasurement(UnitOfLength.METRE.measure(1.25), UnitOfLength.CENTIMETER);
    assertEquals(125.0, inCm.doubleValue(), 1e-9);
    assertSame(UnitOfLength.CENTIMETER, inCm.getUnit());
    // a plain number is dimensionless and takes the unit as is
    RvMeasurement<UnitOfLength> relabelled = RvMeasurement.toMeasurement(Double.valueOf(4.0), UnitOfLength.FOOT);
    assertSame(UnitOfLength.FOOT, relabelled.getUnit());
    assertEquals(4.0, relabelled.doubleValue(), 0.0);
    assertSame(Unitless.INTEGER, RvMeasurement.toMeasurement(Integer.valueOf(3)).getUnit());
    assertNull(RvMeasurement.toMeasurement(UnitOfMass.GRAM.measure(1), UnitOfLength.METRE));
  }

  @Test
  void equalMeasurementsAreOneHashSetEntry()
  {
    // 2 m given as an int, as a double and as 200 cm are equal, so a set holds them once
    RvMeasurement<UnitOfLength> m = UnitOfLength.METRE.measure(2);
    assertEquals(m, UnitOfLength.CENTIMETER.measure(200.0));
    assertEquals(1, new HashSet<>(List.of(m, UnitOfLength.METRE.measure(2.0), UnitOfLength.CENTIMETER.measure(200.0))).size());
  }

  @Test
  void numbersArePrintedRoundedInTheLocale()
  {
    assertEquals("1.24", IRvUnit.prettyPrintNumberOnly(1.2351, 2, 1, Locale.US));
    assertEquals("1,235", IRvUnit.prettyPrintNumberOnly(1.2351, 3, 1, Locale.FRANCE));
    assertEquals("05.0", IRvUnit.prettyPrintNumberOnly(4.96, 1, 2, Locale.US));
    assertEquals("-3", IRvUnit.prettyPrintNumberOnly(-2.6, 0, 1, Locale.US));
  }
}
