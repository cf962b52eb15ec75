package unnamed;

import net.miginfocom.swing.MigLayout;

/**
 * The constraints of a MigLayout (layout, columns, rows), kept to build layouts from.
 */
public class ComponentSpec {

	private String layout;
	private String columns;
	private String rows;

	public ComponentSpec(String layout, String columns, String rows) {
		this.layout = layout;
		this.columns = columns;
		this.rows = rows;
	}

	public ComponentSpec(ComponentSpec other) {
		this(other.layout, other.columns, other.rows);
	}

	/** This spec with {@code extra} added to its layout constraints. */
	public ComponentSpec derive(String extra) {
		layout = layout == null || layout.isEmpty() ? extra : layout + "," + extra;
		return this;
	}

	/** Makes the layout fill its container, or not. */
	public ComponentSpec setFill(boolean fill) {
		String base = layout == null ? "" : layout.replaceAll("(^|,)\\s*fill\\s*(?=,|$)", "").replaceAll("^,", "");
		layout = base;
		return fill ? derive("fill") : this;
	}

	public MigLayout createLayout() {
		return new MigLayout(layout, columns, rows);
	}

	public MigLayout toLayout() {
		return createLayout();
	}

	public MigLayout build() {
		return createLayout();
	}

	private String text;

	/** The text shown with the component laid out so. */
	public ComponentSpec setText(String text) {
		this.text = text;
		return this;
	}

	public String getText() {
		return text;
	}

	/** A spec with no constraints yet; they are set by {@link #layout}, {@link #columns} and {@link #rows}. */
	public ComponentSpec() {
	}

	public ComponentSpec layout(String layout) {
		this.layout = layout;
		return this;
	}

	public ComponentSpec columns(String columns) {
		this.columns = columns;
		return this;
	}

	public ComponentSpec rows(String rows) {
		this.rows = rows;
		return this;
	}
}
