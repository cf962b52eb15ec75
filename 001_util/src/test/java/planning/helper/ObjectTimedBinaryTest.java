package planning.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

import tuples.Matrices;

/** Timed objects written one after another into a stream read back one after another. */
class ObjectTimedBinaryTest
{
  private static Matrices.Mat4f pivot(float x)
  {
    Matrices.Mat4f m = new Matrices.Mat4f();
    m.setIdentity();
    m.m03 = x;
    return m;
  }

  @Test
  void pivotsReadBackInTurn() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    new PivotObjectTimed("1", "first", pivot(2), 0, false, 100, 200).writeBinary(out, "v1.4", false, null);
    new PivotObjectTimed("2", "second", pivot(5), 0, false, 300, 400).writeBinary(out, "v1.4", false, null);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    PivotObjectTimed first = new PivotObjectTimed();
    first.readBinary(in, "v1.4");
    PivotObjectTimed second = new PivotObjectTimed();
    second.readBinary(in, "v1.4");

    assertEquals(2f, first.getRelativePivot().m03);
    assertEquals("second", second.getName());
    assertEquals(5f, second.getRelativePivot().m03);
    assertEquals(1f, second.getRelativePivot().m33);
  }

  @Test
  void hookWithoutParentKeepsTheNextRecord() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    new KinematicHookObjectTimed("1", "hook", null, true, null, null, 0, false, 100, 200).writeBinary(out, "v1.4", false, null);
    new PivotObjectTimed("2", "next", pivot(5), 0, false, 300, 400).writeBinary(out, "v1.4", false, null);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    KinematicHookObjectTimed hook = new KinematicHookObjectTimed();
    hook.readBinary(in, "v1.4");
    PivotObjectTimed next = new PivotObjectTimed();
    next.readBinary(in, "v1.4");

    assertEquals(true, hook.getHoockedPivotStatus());
    assertEquals("next", next.getName());
    assertEquals(5f, next.getRelativePivot().m03);
  }
}
