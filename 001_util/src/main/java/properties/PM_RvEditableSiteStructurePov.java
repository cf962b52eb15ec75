package properties;

/**
 * Editable version of PM_RvSiteStructurePov.
 */
public class PM_RvEditableSiteStructurePov extends PM_RvSiteStructurePov
{
}
