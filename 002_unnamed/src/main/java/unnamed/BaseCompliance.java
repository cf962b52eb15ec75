package unnamed;

import java.util.Collection;
import java.util.Set;

import rv3D.NotNull;

/**
 * A named group of items checked for compliance (a reinforcement layout, a pattern, a spacing group): its
 * owner, its items, its frame and its context menu.
 */
public abstract class BaseCompliance implements ExportableComponent {

	private final String name;

	protected BaseCompliance(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract String getTypeName();

	public abstract Item3 getOwner();

	public abstract Set<Item3> getItems();

	/** The local frame the group is laid out in. */
	public abstract AxisFrame getSettings();

	/** The menu entries offered where the user points at the group. */
	public abstract Collection<MenuItem> query(@NotNull PointerContext pointer);
}
