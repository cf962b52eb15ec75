package tag.object;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points;

class RvTagElementTest
{
  @Test
  void elementWithoutLocatorIsWrittenAndReadBackInPlace() throws Exception
  {
    RvTagElement elem = new RvTagElement();
    elem.set(List.of(new Points.Point2i(0, 0), new Points.Point2i(4000, 1000)), 8000, null);
    elem.setLocalisationQuality(RvRFItem.Quality.LOC_QUALITY_MANUAL);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    elem.writeBinary(out, "v1.2", "");
    // the record that follows must still be found in place
    out.writeInt(12345);
    out.flush();

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    RvTagElement read = new RvTagElement();
    read.readBinary(in, "v1.2", "", null);
    assertEquals(RvRFItem.Quality.LOC_QUALITY_MANUAL, read.getLocalisationQuality());
    assertEquals(12345, in.readInt());
  }
}
