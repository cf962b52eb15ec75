package unnamed;

/**
 * Key of a kind of statement kept per database; its text describes it.
 */
public interface Describable {

	@Override
	String toString();
}
