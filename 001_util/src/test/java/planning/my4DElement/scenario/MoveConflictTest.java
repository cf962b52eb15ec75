package planning.my4DElement.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import algo.IRvElement4D;

import java.util.Calendar;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;

import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

class MoveConflictTest
{
  private static final My4DynKinematic ONE_SECOND_MOVE = new My4DynKinematic(1, "lift");
  static
  {
    ONE_SECOND_MOVE.addKinematicElement(0, new Vectors.Vector3d(0, 3, 0), 0, new Vectors.Vector3d(0, 0, 1), new Points.Point3d(), 1000, "");
  }

  /** a scenario whose single element moves item during 1 s, startDelta ms after the scenario start */
  private static My4DynScenario scenario(String id, IRvElement4D item, long startDelta, long anchorStart)
  {
    Matrices.Mat4f identity = new Matrices.Mat4f();
    identity.setIdentity();
    My4DynScenario scenario = new My4DynScenario(null, id, "", 0, identity);
    scenario.getTopChronoAnchor().getStartDate().setTimeInMillis(anchorStart);
    My4DynScenarioElement elt = new My4DynScenarioElement(scenario);
    elt.setTransformableItem(item);
    elt.setKinematic(ONE_SECOND_MOVE);
    elt.setStartDeltaTime(startDelta);
    scenario.addScenarioElement(elt);
    return scenario;
  }

  @Test
  void overlappingMovesOfOneItemConflict()
  {
    RvGenericBoxItem crate = new RvGenericBoxItem();
    RvGenericBoxItem other = new RvGenericBoxItem();
    long t0 = 1_700_000_000_000L;
    My4DynScenario a = scenario("1", crate, 0, t0);
    My4DynScenario b = scenario("2", crate, 500, t0);      // starts while a still moves the crate
    My4DynScenario c = scenario("3", crate, 5000, t0);     // long after
    My4DynScenario d = scenario("4", other, 0, t0);        // same time, other item

    My4DynScenarioElement ea = (My4DynScenarioElement) a.getChildren().get(0);
    assertEquals(t0, ea.getStartDate().getTimeInMillis());
    assertEquals(t0 + 1000, ea.getEndDate().getTimeInMillis());
    assertEquals("scenario1", a.getName());

    List<RvMy4DMoveConflictElement> conflicts =
        My4DynScenario.detectMoveTransformableItemConflict(List.of(c, b, a, d), List.of(crate, other));
    assertEquals(1, conflicts.size());
    RvMy4DMoveConflictElement conflict = conflicts.get(0);
    // the window runs from the later start to the earlier end
    assertEquals(t0 + 500, conflict.getStartDate().getTimeInMillis());
    assertEquals(t0 + 1000, conflict.getEndDate().getTimeInMillis());
    assertTrue(conflict.getScenarioElementList().contains(ea));

    // from one scenario's side only its own item's elements count
    assertEquals(1, a.detectMoveConflictForOneScenario(List.of(a, b, c, d)).size());
    assertEquals(0, d.detectMoveConflictForOneScenario(List.of(a, b, c, d)).size());
  }

  @Test
  void coActivityAndMoveConflictDurationsShowInDaysAndHours()
  {
    Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
    start.setTimeInMillis(1_700_000_000_000L);
    end.setTimeInMillis(start.getTimeInMillis() + 57 * 3_600_000L); // 2.375 days
    RvMy4DCoActivityElement coActivity = new RvMy4DCoActivityElement();
    coActivity.setActivityStartDate(start);
    coActivity.setActivityEndDate(end);
    RvMy4DMoveConflictElement conflict = new RvMy4DMoveConflictElement();
    Calendar end13 = Calendar.getInstance();
    end13.setTimeInMillis(start.getTimeInMillis() + 13 * 60_000L); // 13/1440 day, just under 780000 ms in doubles
    conflict.setStartDate(start);
    conflict.setEndDate(end13);
    assertEquals("2 jours 9 h ", coActivity.getDurationSmartString());
    assertEquals("13min ", conflict.getDurationSmartString());
  }
}
