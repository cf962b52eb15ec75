/*
 * Key for a resource: its type, its source, and value-based equality and hashing.
 */
package resource;

import rv3D.NotNull;

public abstract class Descriptor {

	@NotNull public abstract Class<?> getType();

	@Override public abstract boolean equals(Object other);

	@Override public abstract int hashCode();

	public abstract ISource<?> getSource();
}
