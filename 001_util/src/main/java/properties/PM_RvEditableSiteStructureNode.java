package properties;

/**
 * Editable version of PM_RvSiteStructureNode.
 */
public class PM_RvEditableSiteStructureNode extends PM_RvSiteStructureNode
{
}
