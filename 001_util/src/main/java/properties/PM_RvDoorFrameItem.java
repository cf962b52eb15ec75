package properties;

/**
 * Property manager for RvDoorFrameItem
 */
public class PM_RvDoorFrameItem extends PM_RvElementGCItem
{
}
