package planning.my4DElement.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

import tuples.Matrices;

class My4DynScenarioBinaryTest
{
  private static My4DynScenario scenario(String id)
  {
    Matrices.Mat4f identity = new Matrices.Mat4f();
    identity.setIdentity();
    return new My4DynScenario(null, id, "scenario " + id, 0, identity);
  }

  @Test
  void scenarioWithoutAnchorKeepsTheNextRecord()
  {
    My4DynScenario unanchored = scenario("1");
    unanchored.resetTopChronoAnchor();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    unanchored.writeBinary(out, "v1.4", false, null);
    scenario("2").writeBinary(out, "v1.4", false, null);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    My4DynScenario first = new My4DynScenario(null);
    first.readBinary(in, "v1.4");
    My4DynScenario second = new My4DynScenario(null);
    second.readBinary(in, "v1.4");

    assertEquals("1", first.getId());
    assertEquals("2", second.getId());
    assertEquals("scenario 2", second.getName());
  }
}
