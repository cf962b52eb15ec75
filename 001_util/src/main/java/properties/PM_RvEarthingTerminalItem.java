package properties;

/**
 * Property manager for RvEarthingTerminalItem
 */
public class PM_RvEarthingTerminalItem extends PM_RvElementGCItem
{
}
