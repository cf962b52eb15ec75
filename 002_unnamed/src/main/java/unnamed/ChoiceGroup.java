/*
 * Holds what a menu group needs to be laid out: its title, column count, optional spec and a fixed
 * list of child nodes. Whether it shows is read from an AtomicBoolean, which starts set and can be
 * swapped for one that is shared with other code.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A titled group of menu nodes laid out in columns, shown while its flag is set.
 */
public class ChoiceGroup extends MenuNode {

	private final LocalizedMessage title;
	private final int columns;
	private final ComponentSpec spec;
	private final List<MenuNode> children;
	private AtomicBoolean flag = new AtomicBoolean(true);

	public ChoiceGroup(LocalizedMessage title, int columns, ComponentSpec spec, MenuNode... children) {
		this.title = title;
		this.columns = columns;
		this.spec = spec;
		// Arrays.asList wraps the varargs array, so callers of getChildren cannot add or remove
		// nodes.
		this.children = Arrays.asList(children);
	}

	public ChoiceGroup(LocalizedMessage title, int columns, MenuNode... children) {
		this(title, columns, null, children);
	}

	public ChoiceGroup(LocalizedMessage title, MenuNode... children) {
		// A column count of 0 and a null spec are what the shorter constructors pass on.
		this(title, 0, null, children);
	}

	public ChoiceGroup(LocalizedMessage title, List<MenuNode> children) {
		this(title, 0, null, children.toArray(new MenuNode[0]));
	}

	/** Shows the group only while {@code flag} is set. */
	public ChoiceGroup withFlag(AtomicBoolean flag) {
		// The flag object itself is kept, so whoever else holds it can later show or hide the
		// group; isShown reads it again on each call.
		this.flag = flag;
		return this;
	}

	public boolean isShown() {
		return flag.get();
	}

	public LocalizedMessage getTitle() {
		return title;
	}

	public int getColumns() {
		return columns;
	}

	public ComponentSpec getSpec() {
		return spec;
	}

	public List<MenuNode> getChildren() {
		return children;
	}
}
