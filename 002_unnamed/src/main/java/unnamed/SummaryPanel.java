package unnamed;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The summary tab of the survey window (as the 001 admin main panel, Panel_AdminModuleMain). It watches
 * whether the folder chosen in its folder field still matches the configured one (mismatch), through a
 * ValueMismatchListener.
 */
public class SummaryPanel extends JPanel {

	final MainWindow2 owner;
	final UserDocumentsDirectories context;
	/** The folder field where the survey's data are saved. */
	final PathSelectorPanel settings;
	/** Whether the survey's folder differs from the configured one. */
	boolean mismatch;

	public SummaryPanel(MainWindow2 owner) {
		this.owner = owner;
		this.context = owner.context;
		setLayout(new MigLayout("", "[grow]", "[]"));
		this.settings = new PathSelectorPanel(this, null, null, "", "", "", false, false, true);
		add(this.settings, "cell 0 0,grow");
		this.settings.addDataListener(createMismatchListener());
		// events fired while the panel is built do not count as changes
		this.mismatch = false;
	}

	/** The listener that sets the mismatch when data of the survey change. */
	public DataHolderListener createMismatchListener() {
		return new ValueMismatchListener(this);
	}

}
