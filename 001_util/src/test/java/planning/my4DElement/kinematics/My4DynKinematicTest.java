package planning.my4DElement.kinematics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javafx.util.Pair;

import org.junit.jupiter.api.Test;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

class My4DynKinematicTest
{
  /** a 10 m move along x in 1 s, then a quarter turn about z through the origin in 1 s */
  private static My4DynKinematic moveThenTurn()
  {
    My4DynKinematic kine = new My4DynKinematic(1, "crane");
    kine.addKinematicElement(0, new Vectors.Vector3d(10, 0, 0), 0, new Vectors.Vector3d(0, 0, 1), new Points.Point3d(), 1000, "move");
    kine.addKinematicElement(1, new Vectors.Vector3d(0, 0, 0), Math.PI / 2, new Vectors.Vector3d(0, 0, 1), new Points.Point3d(), 1000, "turn");
    assertEquals(2000, kine.compileKinematicDuration());
    return kine;
  }

  private static Points.Point3d moved(Matrices.Mat4d m, double x, double y, double z)
  {
    Points.Point3d p = new Points.Point3d(x, y, z);
    m.transform(p);
    return p;
  }

  @Test
  void poseAlongTheScenarioTimeline()
  {
    My4DynKinematic kine = moveThenTurn();
    long start = 5000;
    boolean[] inside = {false};

    // half way through the move: 5 m along x
    Points.Point3d p = moved(kine.getAnimationMatrix(start, start + 500, inside), 0, 0, 0);
    assertTrue(inside[0]);
    assertEquals(0, p.distance(new Points.Point3d(5, 0, 0)), 1e-5);

    // half way through the turn: (10,0,0) turned by 45 degrees
    p = moved(kine.getAnimationMatrix(start, start + 1500, inside), 0, 0, 0);
    assertEquals(0, p.distance(new Points.Point3d(10 / Math.sqrt(2), 10 / Math.sqrt(2), 0)), 1e-4);

    // end pose: moved then turned a quarter
    p = moved(kine.getAnimationEndMatrix(), 0, 0, 0);
    assertEquals(0, p.distance(new Points.Point3d(0, 10, 0)), 1e-5);
  }

  @Test
  void outsideTheTimelineAndLinkage()
  {
    My4DynKinematic kine = moveThenTurn();
    boolean[] inside = {false};
    assertNull(kine.getCurrentKinematicElementRatio(1000, 999, inside));
    // the first call past the end still gives the end of the last element, then nothing
    inside[0] = true;
    Pair<Integer, Float> last = kine.getCurrentKinematicElementRatio(1000, 4000, inside);
    assertEquals(1, (int) last.getKey());
    assertEquals(1f, last.getValue(), 1e-6f);
    assertFalse(inside[0]);
    assertNull(kine.getCurrentKinematicElementRatio(1000, 4000, inside));

    kine.successorAndPredecessorLinkage();
    My4DynKinematicElement first = kine.getKinematicElementList().get(0);
    My4DynKinematicElement second = kine.getKinematicElementList().get(1);
    assertEquals(second, first.getSuccessor());
    assertEquals(first, second.getPredecessor());
  }

  @Test
  void kinematicReadBackFromItsStreamPlays()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    moveThenTurn().writeBinary(new DataOutputStream(bytes), "v1.4", false, null);
    My4DynKinematic read = new My4DynKinematic();
    read.readBinary(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), "v1.4");

    // half way through the move
    Pair<Integer, Float> half = read.getCurrentKinematicElementRatio(1000, 1500, new boolean[] {false});
    assertEquals(0, (int) half.getKey());
    assertEquals(0.5f, half.getValue(), 1e-6f);
  }

  @Test
  void elementReadBackTurnsAboutItsAxis()
  {
    // a quarter turn about the real x axis, as a kinematic text file gives it
    My4DynKinematicElement written = new My4DynKinematicElement(0, new Vectors.Vector3d(), Math.PI / 2,
        My4DynKinematicElement.getRotationAxis("x"), new Points.Point3d(), 1000, "turn");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    written.writeBinary(new DataOutputStream(bytes), "v1.4", false, null);
    My4DynKinematicElement read = new My4DynKinematicElement();
    read.readBinary(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), "v1.4");

    assertTrue(read.getRotationMatrix(1f).epsilonEquals(written.getRotationMatrix(1f), 1e-6));
  }
}
