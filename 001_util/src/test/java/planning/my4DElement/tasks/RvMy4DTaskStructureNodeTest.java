package planning.my4DElement.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class RvMy4DTaskStructureNodeTest
{
  @Test
  void removingADeepTaskKeepsItsSiblingsAndItsParent()
  {
    My4DTask business = new My4DTask(), first = new My4DTask(), second = new My4DTask();
    RvMy4DTaskStructureNode root = new RvMy4DTaskStructureNode(null);
    root.addChild(business);
    RvMy4DTaskStructureNode businessNode = root.children().get(0);
    businessNode.addChild(first);
    businessNode.addChild(second);

    root.removeChild(first);

    assertEquals(1, root.children().size());
    assertSame(business, root.children().get(0).getTask());
    assertEquals(1, businessNode.children().size());
    assertSame(second, businessNode.children().get(0).getTask());
  }
}
