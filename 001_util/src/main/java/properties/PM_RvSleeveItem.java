/*
 * Sleeve item properties, reusing all inherited element item fields unchanged.
 */
package properties;

public class PM_RvSleeveItem extends PM_RvElementGCItem {
	
}
