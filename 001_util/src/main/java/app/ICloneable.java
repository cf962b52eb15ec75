package app;

/**
 * Objects that can make a copy of themselves.
 * <ul><li>
 * default ICloneable cloneSelf() allows implementation classes to not implement it if they can never use it.
 * </li></ul>
 */

@Deprecated
public interface ICloneable {
	/**
	 * Implementations should return a copy of themselves.
	 */
	default ICloneable cloneSelf() throws CloneNotSupportedException {
		// Reached by any implementation that does not override cloneSelf, so callers must handle
		// the checked exception.
		throw new CloneNotSupportedException("COPY constructor needs to be implemented for " + this.getClass().getSimpleName());
	}
}
