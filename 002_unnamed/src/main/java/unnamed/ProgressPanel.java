package unnamed;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/** A progress bar with a status line under it. */
public class ProgressPanel extends JPanel {
	public final JProgressBar progressBar = new JProgressBar(0, 100);
	public final JLabel statusLabel = new JLabel();

	public ProgressPanel() {
		super(new BorderLayout());
		add(progressBar, BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);
	}
}
