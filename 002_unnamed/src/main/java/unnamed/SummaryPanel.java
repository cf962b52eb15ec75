package unnamed;

import javax.swing.JPanel;

/**
 * The summary tab of the survey window. It watches whether the folder of the survey still matches the
 * configured one (mismatch), through a ValueMismatchListener.
 */
public class SummaryPanel extends JPanel {

	final MainWindow2 owner;
	final UserDocumentsDirectories context;
	final AppDirectories settings;
	/** Whether the survey's folder differs from the configured one. */
	boolean mismatch;

	public SummaryPanel(MainWindow2 owner) {
		this.owner = owner;
		this.context = owner.context;
		this.settings = AppDirectories.getInstance();
	}

	/** The listener that sets the mismatch when data of the survey change. */
	public DataListener2 createMismatchListener() {
		return new ValueMismatchListener(this);
	}

	public boolean isMismatch() {
		return this.mismatch;
	}
}
