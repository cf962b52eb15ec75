/*
 * Makes every timed element of this type selectable by default.
 */
package unnamed;

public interface SelectableItem extends TimedElement {

    @Override
    default boolean isSelectable() {
        return true;
    }
}
