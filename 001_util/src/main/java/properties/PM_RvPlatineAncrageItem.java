/*
 * Uses its parent's field layout unchanged and adds only a public no-argument constructor.
 */
package properties;

public class PM_RvPlatineAncrageItem extends PM_RvElementGCItem {

    public PM_RvPlatineAncrageItem() { }

}
