package orys.object;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RvDoorFrameItemTest
{
  /** A door frame measured on its four corners but saved without a design frame still gets its measured frame on loading. */
  @Test
  void aMeasuredDoorFrameWithoutDesignFrameLoads()
  {
    List<String> in = new ArrayList<>(new RvDoorFrameItem().getMyInnerDescription());
    in.add("VERTEX:: 0 0 0");
    in.add("VERTEX:: -1 0 0");
    in.add("VERTEX:: -1 2 0");
    in.add("VERTEX:: 0 2 0");

    RvDoorFrameItem door = new RvDoorFrameItem();
    door.instantiateInnerFieldsWithThisDescription(in, null);

    assertNotNull(door.getCalculatedCartesian(0));
  }
}
