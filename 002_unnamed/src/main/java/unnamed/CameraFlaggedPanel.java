package unnamed;

import javax.swing.JPanel;

/** The middle panel of the camera dialog, with the flags of the parts the dialog shows (bit i for part i). */
class CameraFlaggedPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	final CameraEditDialog owner;
	private final byte flags;

	CameraFlaggedPanel(CameraEditDialog owner, byte flags) {
		this.owner = owner;
		this.flags = flags;
	}

	/** Whether the part of that index is shown. */
	public boolean isFlagSet(int index) {
		return (flags & (1 << index)) != 0;
	}
}
