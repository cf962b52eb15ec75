package components.pivotPointEdition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.deitem.RvPivot;

import components.pivotPointEdition.PivotPointManager.PivotPointTableModel;
import components.pivotPointEdition.PivotPointManager.PivotPointTableModel.PivotPointColumn;

import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;

class PivotPointManagerTest
{
  @Test
  void editingACoordinateCellMovesThePivot()
  {
    PivotPointManager mgr = new PivotPointManager(new RvGenericBoxItem());
    // a user pivot stored in motor coordinates (-x, z, y) of the real point (1, 2, 3)
    RvPivot pivot = new RvPivot(RvPivot.TypePivot.USER_DEFINED, "P1", 5, -1, 3, 2, false, "", true);
    mgr.addPivotPoint(pivot);
    PivotPointTableModel model = mgr.getTableModel();
    assertEquals(1, model.getRowCount());

    // the table shows real coordinates
    assertEquals(1.0, (double) model.getValueAt(0, PivotPointColumn.XColumn.ordinal()), 1e-9);
    assertEquals(2.0, (double) model.getValueAt(0, PivotPointColumn.YColumn.ordinal()), 1e-9);
    assertEquals(3.0, (double) model.getValueAt(0, PivotPointColumn.ZColumn.ordinal()), 1e-9);

    // typing y = 7 keeps x and z and stores motor (-1, 3, 7)
    model.setValueAt(7.0, 0, PivotPointColumn.YColumn.ordinal());
    assertEquals(-1, pivot.getX(), 1e-9);
    assertEquals(3, pivot.getY(), 1e-9);
    assertEquals(7, pivot.getZ(), 1e-9);
    assertEquals(7.0, (double) model.getValueAt(0, PivotPointColumn.YColumn.ordinal()), 1e-9);
  }

  @Test
  void activeRowAndEditMode()
  {
    PivotPointManager mgr = new PivotPointManager(new RvGenericBoxItem());
    mgr.addPivotPoint(null);
    mgr.addPivotPoint(new RvPivot());
    PivotPointTableModel model = mgr.getTableModel();
    assertNull(model.getCurrentActiveRecord());
    model.setValueAt(true, 1, PivotPointColumn.activeColumn.ordinal());
    assertEquals(1, mgr.getActiveRecordIndex());
    assertTrue((boolean) model.getValueAt(1, PivotPointColumn.activeColumn.ordinal()));
    assertFalse((boolean) model.getValueAt(0, PivotPointColumn.activeColumn.ordinal()));

    // only one pivot is edited at a time
    model.setValueAt(true, 0, PivotPointColumn.editModeColumn.ordinal());
    model.getValueAt(0, PivotPointColumn.editModeColumn.ordinal());
    model.setValueAt(true, 1, PivotPointColumn.editModeColumn.ordinal());
    assertFalse(mgr.getRecord(0).isInEditMode());
    assertTrue(mgr.getRecord(1).isInEditMode());
    // the table has no column for the last (default) constant
    assertEquals(PivotPointColumn.values().length - 1, model.getColumnCount());
  }

  @Test
  void removingARowKeepsTheActivePivot()
  {
    PivotPointManager mgr = new PivotPointManager(new RvGenericBoxItem());
    mgr.addPivotPoint(new RvPivot());
    mgr.addPivotPoint(new RvPivot());
    mgr.addPivotPoint(new RvPivot());
    PivotPointTableModel model = mgr.getTableModel();
    model.setValueAt(true, 2, PivotPointColumn.activeColumn.ordinal());
    RvPivot active = model.getCurrentActiveRecord();

    // removing a row above the active one keeps the same pivot active
    model.removeRow(0);
    assertSame(active, model.getCurrentActiveRecord());
    // removing the active row leaves no active pivot
    model.removeRow(1);
    assertNull(model.getCurrentActiveRecord());
  }
}
