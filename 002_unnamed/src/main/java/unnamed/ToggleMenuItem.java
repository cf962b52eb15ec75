package unnamed;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;

/** A menu entry that toggles a state: the state is read live and the new state is handed to a setter. */
public class ToggleMenuItem implements MenuItem {

	private LocalizedMessage label;
	private final LocalizedMessage tooltip;
	private final Supplier<Boolean> getter;
	/** Receives the new state when the entry is toggled. */
	public final Consumer<Boolean> selectionHandler;
	public final Consumer<Boolean> onToggle;
	private Icon icon;
	private boolean enabled = true;
	private boolean visible = true;
	private Accessor state;
	private SortOrder sortOrder;
	/** Shown as a check box even while not checked. */
	private boolean selectable;

	public ToggleMenuItem(LocalizedMessage label, LocalizedMessage tooltip, Consumer<Boolean> setter, Supplier<Boolean> getter) {
		this.label = label;
		this.tooltip = tooltip;
		this.getter = getter;
		this.selectionHandler = setter;
		this.onToggle = setter;
	}

	public static ToggleMenuItem create(LocalizedMessage label, LocalizedMessage tooltip, Consumer<Boolean> setter, Supplier<Boolean> getter) {
		return new ToggleMenuItem(label, tooltip, setter, getter);
	}

	public ToggleMenuItem withSortOrder(SortOrder order) {
		this.sortOrder = order;
		return this;
	}

	public ToggleMenuItem withOrder(SortOrder order) {
		return withSortOrder(order);
	}

	public ToggleMenuItem setSelectable(boolean selectable) {
		this.selectable = selectable;
		return this;
	}

	public boolean isSelectable() {
		return this.selectable;
	}

	public SortOrder getSortOrder() {
		return this.sortOrder;
	}

	public LocalizedMessage getTooltip() {
		return this.tooltip;
	}

	public boolean isSelected() {
		return this.getter != null && Boolean.TRUE.equals(this.getter.get());
	}

	@Override
	public boolean isChecked() {
		return isSelected();
	}

	@Override
	public MenuItem setChecked(boolean val) {
		if (this.selectionHandler != null) {
			this.selectionHandler.accept(Boolean.valueOf(val));
		}
		return this;
	}

	@Override
	public Runnable getAction() {
		return () -> setChecked(!isSelected());
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public MenuItem setEnabled(boolean val) {
		this.enabled = val;
		return this;
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}

	@Override
	public Icon getIcon() {
		return this.icon;
	}

	@Override
	public MenuItem setIcon(Icon icon) {
		this.icon = icon;
		return this;
	}

	@Override
	public String getText() {
		return this.label == null ? "" : this.label.toString();
	}

	@Override
	public MenuItem setText(LocalizedMessage label) {
		this.label = label;
		return this;
	}

	@Override
	public Accessor getState() {
		return this.state;
	}

	@Override
	public MenuItem setState(Accessor state) {
		this.state = state;
		return this;
	}
}
