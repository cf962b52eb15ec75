package object.obj3d.points;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.deitem.RvDEItem;
import properties.IProperty;

class RvVectorItemTest
{
  @Test
  void csvSecondPointIsTheTipOfTheVector()
  {
    RvVectorItem vector = new RvVectorItem();
    vector.instantiateInnerFieldsWithThisDescription(List.of("COORD NATIVE:: 1", "MAGNITUDE:: 2.5", "TRANSLATION:: -1 3 2"), null);
    Map<IProperty, String> values = vector.getValuesAsMapStrings();
    double dx = number(values.get(RvVectorItem.VectorProperty.DISPLACEMENT_X)) - number(values.get(RvDEItem.ItemProperty.CENTER_X));
    double dy = number(values.get(RvVectorItem.VectorProperty.DISPLACEMENT_Y)) - number(values.get(RvDEItem.ItemProperty.CENTER_Y));
    double dz = number(values.get(RvVectorItem.VectorProperty.DISPLACEMENT_Z)) - number(values.get(RvDEItem.ItemProperty.CENTER_Z));
    // the tip lies a magnitude away from the first point
    assertEquals(2.5, Math.sqrt(dx * dx + dy * dy + dz * dz), 1e-3);
  }

  private static double number(String csvValue)
  {
    return Double.parseDouble(csvValue.replace(',', '.'));
  }
}
