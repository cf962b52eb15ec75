package properties;

/**
 * Generic portion sphere Item is a portion sphere that we want to see in the viewer.
 * 
 */
public class PM_RvPortionSphereItem extends PM_RvDishItem {

    /**
     * Uses the PM_RvDishItem layout unchanged.
     */
    public PM_RvPortionSphereItem() { }
}
