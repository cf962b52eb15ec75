/*
 * Holds the state of one menu entry (label, description, action, icon, checked/enabled/visible
 * flags, an optional Accessor state and a sort order) and exposes it through MenuItem. Each
 * constructor ends in the four-argument one, and the setters return this so calls can be chained.
 */
package unnamed;

import javax.swing.Icon;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * A menu entry running an action: a label, a tooltip or icon, and whether it is checked.
 */
public class ActionItem implements MenuItem {

	private LocalizedMessage label;
	private final String description;
	private final Runnable action;
	private Icon icon;
	private boolean checked;
	private boolean enabled = true;
	private boolean visible = true;
	/**
	 * Null until setState is called; getState hands it back unchanged.
	 */
	private Accessor state;
	/** Where the item goes among the others of its menu, lowest first. */
	private int order;

	public ActionItem(LocalizedMessage label, String description, Runnable action) {
		this(label, false, description, action);
	}

	/**
	 * Wraps the plain string in a LocalizedMessage; the item starts unchecked.
	 */
	public ActionItem(String label, String description, Runnable action) {
		this(new LocalizedMessage(label), false, description, action);
	}

	public ActionItem(LocalizedMessage label, boolean checked, String description, Runnable action) {
		this.label = label;
		this.checked = checked;
		this.description = description;
		this.action = action;
	}

	/**
	 * Only this constructor sets order; the others leave it at 0.
	 */
	public ActionItem(LocalizedMessage label, boolean checked, String description, Runnable action, int order) {
		this(label, checked, description, action);
		this.order = order;
	}

	public ActionItem(LocalizedMessage label, boolean checked, Icon icon, Runnable action) {
		// The cast picks the String-description overload, since a bare null would be ambiguous
		// between it and this Icon one; the description stays null.
		this(label, checked, (String) null, action);
		this.icon = icon;
	}

	public ActionItem(String label, boolean checked, Icon icon, Runnable action) {
		this(new LocalizedMessage(label), checked, icon, action);
	}

	public int getOrder() {
		return order;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public MenuItem setEnabled(boolean val) {
		enabled = val;
		return this;
	}

	@Override
	public MenuItem setIcon(Icon icon) {
		this.icon = icon;
		return this;
	}

	@Override
	public Icon getIcon() {
		return icon;
	}

	@Override
	public MenuItem setChecked(boolean val) {
		checked = val;
		return this;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}

	@Override
	public MenuItem setText(LocalizedMessage label) {
		this.label = label;
		return this;
	}

	@Override
	@NotNull
	public String getText() {
		// A null label, for example after setText(null), yields an empty string so the @NotNull
		// promise holds.
		return label == null ? "" : label.toString();
	}

	@Override
	@NotNull
	public Runnable getAction() {
		// A null action is replaced by a new no-op Runnable on each call, so callers can run the
		// result without a null check.
		return action != null ? action : () -> { };
	}

	@Override
	@Nullable
	public Accessor getState() {
		return state;
	}

	@Override
	public MenuItem setState(@Nullable Accessor state) {
		this.state = state;
		return this;
	}
}
