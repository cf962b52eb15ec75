package unnamed;

import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The label of a tree cell showing the status of a document: its icon, greyed while inactive, the
 * status as tooltip, and bold while the document is highlighted.
 */
public class StatusLabel extends JLabel {

	private final StyledTreeCellRenderer owner;
	private ItemStatus status = ItemStatus.UNDEFINED;

	public StatusLabel(StyledTreeCellRenderer owner, ImageIcon icon) {
		super(icon);
		this.owner = owner;
	}

	public StyledTreeCellRenderer getOwner() {
		return this.owner;
	}

	public ItemStatus getStatus() {
		return this.status;
	}

	public void setStatus(ItemStatus status) {
		this.status = status != null ? status : ItemStatus.UNDEFINED;
		setToolTipText(this.status.name());
	}

	public void setHighlighted(boolean highlighted) {
		setFont(getFont().deriveFont(highlighted ? Font.BOLD : Font.PLAIN));
	}

	public void setActive(boolean active) {
		setEnabled(active);
	}
}
