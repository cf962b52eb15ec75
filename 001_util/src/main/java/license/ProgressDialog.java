package license;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * A small undecorated dialog with a running progress bar, shown while a licence operation runs; the operation hides
 * it when done.
 */
public class ProgressDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public ProgressDialog(Frame parent, boolean modal) {
		super(parent, modal);
		setUndecorated(true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		bar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(bar, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(parent);
	}
}
