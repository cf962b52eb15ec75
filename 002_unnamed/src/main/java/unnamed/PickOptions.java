package unnamed;

import java.util.function.Predicate;

/**
 * Options of a point pick: the condition on the point masks (null: any point).
 */
public class PickOptions {
    public final Predicate<CloudPoint> maskCondition;

    public PickOptions(Predicate<CloudPoint> maskCondition) {
        this.maskCondition = maskCondition;
    }
}
