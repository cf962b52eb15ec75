package lorranix;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import util.components.treeTable.RvTreeTableNode;
import util.orga.RvConfigurationManager;

class RvDemoLocatorBrowserTest
{
  @Test
  void browserMadeWithOnlyAResourceManagerShowsLocators()
  {
    RvDemoLocatorBrowser browser = new RvDemoLocatorBrowser(new RvConfigurationManager());
    // the root of the rows is the one of a locator tree
    assertInstanceOf(RvDemoLocatorStructureNode.class, browser.getTreeTableComponent((RvTreeTableNode) browser.getRvTreeTableModel().getRoot()));
  }
}
