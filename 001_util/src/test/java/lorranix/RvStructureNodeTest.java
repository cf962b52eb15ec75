package lorranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import demolition.RvDemoCampaign;

class RvStructureNodeTest
{
  @Test
  void removingADeepNodeKeepsItsSiblings()
  {
    RvDemoCampaign a = new RvDemoCampaign("A"), b = new RvDemoCampaign("B"), c = new RvDemoCampaign("C");
    RvDemoCampaignStructureNode root = new RvDemoCampaignStructureNode(null, null);
    RvDemoCampaignStructureNode nodeA = new RvDemoCampaignStructureNode(null, a);
    RvDemoCampaignStructureNode nodeB = new RvDemoCampaignStructureNode(null, b);
    RvDemoCampaignStructureNode nodeC = new RvDemoCampaignStructureNode(null, c);
    root.addChildNode(nodeA);
    nodeA.addChildNode(nodeB);
    nodeA.addChildNode(nodeC);

    assertSame(nodeB, root.getChild(b));
    root.removeChild(b);
    // only B goes; A and its other child C stay
    assertEquals(List.of(nodeA), root.children());
    assertEquals(List.of(nodeC), nodeA.children());
    assertNull(root.getChild(b));
  }
}
