package unnamed;

import java.util.List;

import javax.swing.JComponent;

/** An entry of an editing menu: a control bound to an option, or a group of entries. */
public abstract class MenuNode {

	/** The name the entry is known by in logs and descriptions. */
	public String getKey() {
		return getClass().getSimpleName();
	}

	/** The control of the entry; null when the entry has none of its own. */
	public JComponent createComponent() {
		return null;
	}

	/** Appends a line describing the entry, indented by its depth. */
	public void appendTo(List<String> lines, int depth) {
		lines.add("  ".repeat(depth) + getKey());
	}
}
