package unnamed;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/** The image adjustment tab of the settings dialog: its fields laid out along the axis, brought up to date by the refresher. */
class AdjustmentPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	final SettingsDialog3 owner;
	private final Runnable refresher;

	AdjustmentPanel(SettingsDialog3 owner, int axis, Runnable refresher) {
		this.owner = owner;
		this.refresher = refresher;
		setLayout(new BoxLayout(this, axis));
	}

	/** Shows the current values again. */
	public void refresh() {
		refresher.run();
	}
}
