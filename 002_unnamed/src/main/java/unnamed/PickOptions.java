package unnamed;

import java.util.function.Predicate;

/**
 * Options of a point pick: the condition on the point masks (null: any point).
 */
public class PickOptions {
    public final Predicate<Item2> maskCondition;

    public PickOptions(Predicate<Item2> maskCondition) {
        this.maskCondition = maskCondition;
    }
}
