/*
 * Edits a cylinder item through its property interface, as a panel or a script would, rather than
 * through its own setters. Each test starts from a cylinder of diameter 1 and height 2 built by
 * cylinder(). The first test sets diameter and height from measurements in other units, then reads
 * radius and base area back as measurements. The second resolves script names to properties, and
 * checks that a value of the wrong unit kind, or with no unit at all, is refused and leaves the
 * item unchanged.
 */
package properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericCylinderItem.CylinderProperty;

import org.junit.jupiter.api.Test;

import tuples.Points;
import util.units.RvMeasurement;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;

class ItemPropertyEditingTest
{
  private static RvGenericCylinderItem cylinder()
  {
    RvGenericCylinderItem cyl = new RvGenericCylinderItem();
    // The two points are 2 apart and the third argument gives a diameter of 1.
    // scriptNamesAndRejectedValues expects to find these values unchanged.
    cyl.set_DUM(new Points.Point3d(0, 0, 0), new Points.Point3d(0, 2, 0), 0.5);
    return cyl;
  }

  @Test
  void panelEditsGoThroughTheItemProperties()
  {
    RvGenericCylinderItem cyl = cylinder();
    // the field typed by the user: 50 cm of diameter, 3 m of height
    assertTrue(cyl.setValue(CylinderProperty.DIAMETER, new RvMeasurement<>(UnitOfLength.CENTIMETER, 50.0), false));
    assertTrue(cyl.setValue(CylinderProperty.HEIGHT, new RvMeasurement<>(UnitOfLength.METRE, 3.0), false));
    // 50 cm reads back as 0.5, so getDiameter(false) and getHeight(false) report metres here.
    assertEquals(0.5f, cyl.getDiameter(false), 1e-6f);
    assertEquals(3f, cyl.getHeight(false), 1e-6f);

    // read back as measurements, in metres
    RvMeasurement<?> radius = (RvMeasurement<?>) cyl.getValue(CylinderProperty.RADIUS);
    // The radius is half of the 0.5 m diameter, 0.25 m. The base area is pi times its square,
    // about 0.196 square metres.
    assertEquals(0.25, radius.convertTo(UnitOfLength.METRE).doubleValue(), 1e-6);
    RvMeasurement<?> base = (RvMeasurement<?>) cyl.getValue(CylinderProperty.AREA_BASE);
    assertEquals(Math.PI * 0.25 * 0.25, base.convertTo(UnitOfSurface.METRE2).doubleValue(), 1e-6);
  }

  @Test
  void scriptNamesAndRejectedValues()
  {
    RvGenericCylinderItem cyl = cylinder();
    // aliases are found whatever their case, "$" skips the custom properties
    assertSame(CylinderProperty.HEIGHT, IProperty.find("length", cyl));
    assertSame(CylinderProperty.HEIGHT, IProperty.find("$HEIGHT", cyl));
    assertSame(CylinderProperty.CENTER_TOP, IProperty.find("center_2", cyl));
    // An empty name finds no property and gives null.
    assertNull(IProperty.find("", cyl));
    // The script name of HEIGHT is LENGTH, matching the alias found above rather than the constant
    // name.
    assertEquals("LENGTH", CylinderProperty.HEIGHT.getNameScriptable());

    // a surface is no diameter, a plain number is no measurement
    assertFalse(cyl.setValue(CylinderProperty.DIAMETER, new RvMeasurement<>(UnitOfSurface.METRE2, 2.0), false));
    assertFalse(cyl.setValue(CylinderProperty.HEIGHT, 4.0, false));
    // Both refused edits returned false and left the values from cylinder(): diameter 1 and height
    // 2.
    assertEquals(1f, cyl.getDiameter(false), 1e-6f);
    assertEquals(2f, cyl.getHeight(false), 1e-6f);
  }
}
