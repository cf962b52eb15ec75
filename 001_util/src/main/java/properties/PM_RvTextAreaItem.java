/*
 * Text area item properties, reusing all inherited point base item fields unchanged.
 */
package properties;

public class PM_RvTextAreaItem extends PM_RvPointBaseItem {
	
}
