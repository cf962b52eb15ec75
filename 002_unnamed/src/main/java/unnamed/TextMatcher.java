package unnamed;

/**
 * A test on the default text of an entity (see {@link Property#matches}).
 */
@FunctionalInterface
public interface TextMatcher {

	boolean test(String value);
}
