package unnamed;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/** The icon of a cell row showing a document: its title as tool tip, bold when it is the current document. */
public class IconRow extends JLabel {

	private static final long serialVersionUID = 1L;

	private final IconCellPanel owner;
	private Object status;

	public IconRow(IconCellPanel owner, Icon icon) {
		super(icon);
		this.owner = owner;
	}

	public IconCellPanel getOwner() {
		return this.owner;
	}

	public void setTitle(String title) {
		setToolTipText(title);
	}

	public void setCurrent(boolean current) {
		setFont(getFont().deriveFont(current ? Font.BOLD : Font.PLAIN));
	}

	public void setStatus(Object status) {
		this.status = status;
	}

	public Object getStatus() {
		return this.status;
	}

	public void setActive(boolean active) {
		setEnabled(active);
	}
}
