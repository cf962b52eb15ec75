package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Search view of a popup host: a search combo over a scrolling result list with a clear
 * button. The static switches select the callers' paths: flags 0, mode 1 and log level 0
 * keep the normal ones.
 */
public class DebugFlags extends JPanel {

	private static final long serialVersionUID = 1L;

	private static int level = 0;
	private static int mode = 1;

	private JComboBox<String> comboBox;
	private JPanel resultsPanel;
	private JButton editor;
	private JScrollPane scroll;

	public DebugFlags() {
		super(new BorderLayout());
	}

	public static int flagOne() {
		return 0;
	}

	public static int flagTwo() {
		return 0;
	}

	public static int getLevel() {
		return level;
	}

	public static void setLevel(int value) {
		level = value;
	}

	public static int getMode() {
		return mode;
	}

	public JComboBox<String> createComboBox() {
		comboBox = new JComboBox<>();
		add(comboBox, BorderLayout.NORTH);
		return comboBox;
	}

	public JPanel createResultsPanel() {
		resultsPanel = new JPanel();
		resultsPanel.setLayout(new BoxLayout(resultsPanel, BoxLayout.Y_AXIS));
		return resultsPanel;
	}

	/**
	 * The button that clears the search.
	 */
	public JButton createEditor() {
		editor = new JButton("\u2715");
		add(editor, BorderLayout.SOUTH);
		return editor;
	}

	public JScrollPane createScroll() {
		if (scroll == null) {
			scroll = new JScrollPane(resultsPanel);
			add(scroll, BorderLayout.CENTER);
		}
		return scroll;
	}

	public Component createPopupContent(Dimension size) {
		createScroll();
		setPreferredSize(size);
		return this;
	}
}
