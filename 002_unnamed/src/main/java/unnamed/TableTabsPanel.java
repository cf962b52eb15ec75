package unnamed;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Creates a tabbed panel with a few tables and customizations.
 */
public class TableTabsPanel extends JPanel
{
	// Variables
	//

	private static final long serialVersionUID = 1L;

	// Constants
	//

	private static final String[] strings;
	static
	{
		final String[] values = new String[19];
		int count = 0;
		String data = "";
		int length = data.length();
		char chunkLength = '\u0007';
		int position = -1;
		int key = 47;
		boolean lastPart = false;
		// Decodes the string table; every chunk after the first is preceded by its length
		while (true)
		{
			position++;
			final char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do
			{
				final int mask;
				switch (index % 7)
				{
				case 0:
					mask = 79;
					break;

				case 1:
					mask = 60;
					break;

				case 2:
					mask = 87;
					break;

				case 3:
					mask = 120;
					break;

				case 4:
					mask = 37;
					break;

				case 5:
					mask = 103;
					break;

				default:
					mask = 31;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);
			values[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < length)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			data = "";
			length = data.length();
			chunkLength = '\u0004';
			position = -1;
			key = 53;
			lastPart = true;
		}
		strings = values;
	}

	// Properties
	//

	private JScrollPane createPlainTab(final DefaultTableModel model)
	{
	    final JTable table = new HighlightTable(this, model);
	    table.setPreferredScrollableViewportSize(table.getPreferredSize());
	    table.changeSelection(0, 0, false, false);
	    final JScrollPane scroller = new JScrollPane(table);
	    return scroller;
	}

	private JScrollPane createAlternateTab(final DefaultTableModel model)
	{
	    final JTable table = new BorderedTable(this, model);
	    table.setPreferredScrollableViewportSize(table.getPreferredSize());
	    table.changeSelection(0, 0, false, false);
	    final JScrollPane scroller = new JScrollPane(table);
	    return (scroller);
	}

	private JScrollPane createSortingTab(final DefaultTableModel model)
	{
	    final JTable table = new StatusTable(this, model);
	    table.setPreferredScrollableViewportSize(table.getPreferredSize());
	    table.changeSelection(0, 0, false, false);
	    table.setAutoCreateRowSorter(true);
	    final JScrollPane scroller = new JScrollPane(table);
	    return (scroller);
	}

	// Methods
	//

	public static void main(final String[] args)
	{
		SwingUtilities.invokeLater(TableTabsPanel::showDemo);
		return;
	}

	/**
	 * Creates and displays the demo frame.
	 */
	public static void showDemo()
	{
	    JFrame.setDefaultLookAndFeelDecorated(true);
	    final JFrame frame = new JFrame(TableTabsPanel.strings[4]);
	    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	    frame.add(new TableTabsPanel());
	    frame.pack();
	    frame.setLocationRelativeTo(null);
	    frame.setVisible(true);
	    return;
	}


	// Methods
	//

	public TableTabsPanel()
	{
		super();
	    final Logger2[] entries = DemoSetup.getLoggers();
		final Object[] columns = new Object[] { TableTabsPanel.strings[15], TableTabsPanel.strings[11], TableTabsPanel.strings[3], TableTabsPanel.strings[7],
				TableTabsPanel.strings[0] };
	    final Object[][] data = new Object[][]
		{
	            { TableTabsPanel.strings[2], TableTabsPanel.strings[12], new Integer(1000), new Double(80.5), Boolean.TRUE },
				{ TableTabsPanel.strings[9], TableTabsPanel.strings[17], new Integer(2000), new Double(6.25), Boolean.FALSE },
				{ TableTabsPanel.strings[14], TableTabsPanel.strings[5], new Integer(3000), new Double(7.35), Boolean.TRUE },
				{ TableTabsPanel.strings[16], TableTabsPanel.strings[10], new Integer(4000), new Double(27.5), Boolean.FALSE },
				{ TableTabsPanel.strings[1], TableTabsPanel.strings[18], new Integer(5000), new Double(20), Boolean.TRUE } 
		};
	    final ValueClassTableModel model = new ValueClassTableModel(this, data, columns);

		final JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(TableTabsPanel.strings[8], createPlainTab(model));
		tabs.addTab(TableTabsPanel.strings[6], createAlternateTab(model));
		tabs.addTab(TableTabsPanel.strings[13], createSortingTab(model));
		add(tabs);

		if (entries == null)
			Logger2.log("");

		return;
	}

}
