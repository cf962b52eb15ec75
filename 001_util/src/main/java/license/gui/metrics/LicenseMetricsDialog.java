/*
 * Builds a modal dialog that shows one attribute panel per requested metric name, stacked inside a
 * vertically scrolling panel, with a close button below. The constructor stores the names first,
 * because initializeDialog builds the sub panel by iterating them. The sub panel looks up each
 * name through the LicenseManager and adds the metric's panel followed by a separator. Dialog and
 * scroll-pane maximum sizes come from the parent window when there is one.
 */
package license.gui.metrics;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;

import license.LicenseManager;

import net.miginfocom.swing.MigLayout;

public class LicenseMetricsDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Metric names in display order, one section each; must be assigned before initializeDialog
	 * runs.
	 */
	private List<String> m_nameMetrics;

	public LicenseMetricsDialog(JFrame mainWindow, LicenseManager manager, String... nameMetrics)
	{
		// Arrays.asList gives a fixed-size list backed by the varargs array.
		this(mainWindow, manager, Arrays.asList(nameMetrics));
	}

	public LicenseMetricsDialog(JFrame mainWindow, LicenseManager manager, List<String> nameMetrics)
	{
		// APPLICATION_MODAL blocks input to every other window of the application while the dialog
		// is shown.
		super(mainWindow, Dialog.ModalityType.APPLICATION_MODAL);
		m_nameMetrics = nameMetrics;
		initializeDialog(manager);

	}

	private void initializeDialog(LicenseManager manager)
	{
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Informations meter attribute");
		getContentPane().setLayout(new MigLayout("", "[][][]", "[][]"));
		setResizable(false);

		// The dialog opens at the owner's top-left corner, and its maximum size is half the
		// owner's size, e.g. a 1200x800 owner gives 600x400.
		if (getParent() != null)
		{
			setBounds(getParent().getX(), getParent().getY(), 356, 356);
			setMaximumSize(new Dimension(getParent().getWidth() / 2, getParent().getHeight() / 2));
		} else
		{
			setBounds(100, 100, 356, 356);
			setMaximumSize(new Dimension(512, 512));
		}

		JScrollPane scrollPane = createAttributesSubPanel(manager);
		// The scroll pane spans all three columns of row 0; the close button sits alone in column
		// 2 of row 1.
		getContentPane().add(scrollPane, "cell 0 0 3 1");

		JButton closeButton = new JButton("Fermer");
		closeButton.addActionListener(e -> {
			dispose();
		});
		getContentPane().add(closeButton, "cell 2 1");

		// pack resizes the dialog to its preferred size, so setBounds mainly fixes the location.
		pack();
	}

	private JScrollPane createAttributesSubPanel(LicenseManager manager)
	{
		JPanel panel = new JPanel();
		StringBuilder builder = new StringBuilder();
		// One leading row plus two per metric, e.g. 2 names give "[][][][][]"; only rows 0 to 3
		// receive components.
		builder.append("[]");
		for (int i = 0; i < m_nameMetrics.size(); i++)
			builder.append("[][]");

		panel.setLayout(new MigLayout("", "[110px:110px:110px, fill][50px][101px,grow]", builder.toString()));

		int count = 0;
		// count grows by two per name: the metric panel goes on an even row and its separator on
		// the next odd row.
		for (String name : m_nameMetrics)
		{
			// A null metric from the manager still yields a panel, titled with a default text and
			// showing "N/D" in every field.
			MetricAttributePanel metricAttributePanel = new MetricAttributePanel(manager.getLicenseMetric(name));
			panel.add(metricAttributePanel, String.format("cell 0 %d 3 1", count));
			count++;

			panel.add(new JSeparator(), String.format("cell 0 %d 3 1", count));
			count++;
		}

		JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		if (getParent() != null)
			scrollPane.setMaximumSize(new Dimension(getParent().getWidth(), getParent().getHeight() / 2));
		else
			scrollPane.setMaximumSize(new Dimension(356, 356));

		return scrollPane;

	}

}
