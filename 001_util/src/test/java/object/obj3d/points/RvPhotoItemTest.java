package object.obj3d.points;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.deitem.WriteBinaryParameters;

class RvPhotoItemTest
{
  @Test
  void photoItemWrittenInLightFormatIsReadBackWithoutEatingTheNextRecord() throws Exception
  {
    RvPhotoItem photo = new RvPhotoItem();
    photo.instantiateInnerFieldsWithThisDescription(List.of("COORD NATIVE:: 1", "VERTEX:: -1 3 2", "PHOTO_PATH:: photo1.jpg"), null);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    photo.writeBinarySpecificData(new WriteBinaryParameters().setDataOut(out).setVersionId("v1.3").setFormat("light"));
    // the record that follows in the stream
    out.writeInt(12345);
    out.flush();

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertTrue(new RvPhotoItem().readBinarySpecificData(in, "v1.3", "light"));
    assertEquals(12345, in.readInt());
  }
}
