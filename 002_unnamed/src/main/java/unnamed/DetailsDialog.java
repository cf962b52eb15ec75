/*
 * Builds a non-modal window that shows a heading label above a read-only, word-wrapped text area
 * in a scroll pane, sized once by pack and centred on its owner.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/** Shows the details of a task's report (see ProgressRow): a heading over the text of the details. */
class DetailsDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	DetailsDialog(Window owner, String title, String heading, String details) {
		// MODELESS leaves the owner usable while the details stay open, and DISPOSE_ON_CLOSE frees
		// the window once it is closed.
		super(owner, title, ModalityType.MODELESS);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JLabel label = new JLabel(heading);
		label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JTextArea text = new JTextArea(details);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		JScrollPane scroller = new JScrollPane(text);
		// Fixes the scroll area at 400 by 250 so pack gives the same window size however long the
		// details are; longer text scrolls instead.
		scroller.setPreferredSize(new Dimension(400, 250));
		add(label, BorderLayout.NORTH);
		add(scroller, BorderLayout.CENTER);
		// pack runs after both parts are added and before centring, so the window is placed at its
		// final size.
		pack();
		setLocationRelativeTo(owner);
	}
}
