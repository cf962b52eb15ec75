package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Modal dialog asking for a text. On confirmation the check is run: it accepts the text
 * by disposing the dialog, or shows a message and keeps it open. Closing the dialog
 * clears the text.
 */
public class FilterPanel extends JDialog {

	private static final long serialVersionUID = 1L;

	final JTextField searchField = new JTextField(24);
	private final JLabel messageLabel = new JLabel(" ");

	public FilterPanel(String title, String label, Consumer<FilterPanel> check) {
		setTitle(title);
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new ClearFieldCloseListener(this));
		JPanel fields = new JPanel(new BorderLayout(4, 4));
		fields.add(new JLabel(label), BorderLayout.WEST);
		fields.add(searchField, BorderLayout.CENTER);
		fields.add(messageLabel, BorderLayout.SOUTH);
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.addActionListener(e -> check.accept(this));
		searchField.addActionListener(e -> check.accept(this));
		JPanel buttons = new JPanel();
		buttons.add(ok);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
	}

	public String getInput() {
		return searchField.getText().trim();
	}

	public void setMessage(String message) {
		messageLabel.setText(message);
	}

	/**
	 * Shows the dialog over the component and returns the accepted text, empty when the
	 * dialog was closed.
	 */
	public String showFor(Component parent) {
		Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
		setLocationRelativeTo(owner != null ? owner : parent);
		setVisible(true);
		return getInput();
	}
}
