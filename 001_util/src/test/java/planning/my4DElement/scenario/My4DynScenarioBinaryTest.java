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

  @Test
  void elementsSavedWithAnUppercaseVersionReadBackInTurn()
  {
    My4DynScenario parent = scenario("1");
    My4DynScenarioElement firstWritten = new My4DynScenarioElement(parent);
    firstWritten.setName("first");
    My4DynScenarioElement secondWritten = new My4DynScenarioElement(parent);
    secondWritten.setName("second");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    firstWritten.writeBinary(out, "V1.4", false, null);
    secondWritten.writeBinary(out, "V1.4", false, null);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    My4DynScenarioElement first = new My4DynScenarioElement(parent);
    first.readBinary(in, "V1.4");
    My4DynScenarioElement second = new My4DynScenarioElement(parent);
    second.readBinary(in, "V1.4");

    assertEquals("first", first.getName());
    assertEquals("second", second.getName());
  }
}
