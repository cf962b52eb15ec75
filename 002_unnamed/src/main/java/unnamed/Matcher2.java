package unnamed;

import java.util.function.Predicate;

/** A test on the text of an entity, such as a name pattern. */
@FunctionalInterface
public interface Matcher2 extends Predicate<String> {
}
