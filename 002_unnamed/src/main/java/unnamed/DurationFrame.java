package unnamed;

import rv3D.NotNull;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Frame for choosing a delay value and its time unit.
 */
public class DurationFrame extends JFrame
{
	// Fields
	//

	final DelayController controller;

	private final Map<String, String> texts;
	private final Map<String, String> icons;

	private final JPanel contentPanel = new JPanel();
	private final JPanel toolBarPanel = new JPanel();

	// Tool bar buttons
	JButton firstButton = null;
	JButton secondButton = null;
	private JButton thirdButton = null;
	JButton fourthButton = null;
	JButton fifthButton = null;
	private JButton sixthButton = null;

	// Constants
	//

	private static final String[] strings;
	static
	{
		final String[] values = new String[50];
		int count = 0;
		String data = "";
		int length = data.length();
		char chunkLength = '\u0002';
		int position = -1;
		int key = 74;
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
					mask = 12;
					break;

				case 1:
					mask = 86;
					break;

				case 2:
					mask = 89;
					break;

				case 3:
					mask = 27;
					break;

				case 4:
					mask = 88;
					break;

				case 5:
					mask = 9;
					break;

				default:
					mask = 17;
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
			chunkLength = '\r';
			position = -1;
			key = 29;
			lastPart = true;
		}
		strings = values;
	}

	// Constants
	//

	final String valuePrefix = DurationFrame.strings[35];
	final String helpText = DurationFrame.strings[25];

	// Variables
	//

	private JLabel statusLabel;

	private ValueField unitSelector;
	private ValueField valueSpinner;

	// Constructors
	//

	public static void main(final String[] args)
	{
		EventQueue.invokeLater(new FrameLauncher());
	}

	/**
	 * Constructs this frame under the specified parameters.
	 * @param controller The delay controller instance
	 * @param title The desired frame title
	 * @param texts The tool bar button texts
	 * @param icons The tool bar button icons
	 */
	public DurationFrame(@NotNull final DelayController controller, final String title, final Map<String, String> texts, final Map<String, String> icons)
	{
		final DurationUnit[] units;
		String[] items;
		this.controller = controller;
		this.texts = texts;
		this.icons = icons;
		setAlwaysOnTop(true);
		setTitle(title);
		installWindowListener();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		Controller.isEnabled();
		contentPanel.setLayout(new MigLayout("", DurationFrame.strings[17], DurationFrame.strings[3]));
		{
			final JPanel panel = new JPanel();
			contentPanel.add(panel, DurationFrame.strings[5]);
			panel.setLayout(new MigLayout("", DurationFrame.strings[13], DurationFrame.strings[27]));
			final JToolBar toolBar = createToolBar();
			toolBarPanel.add(toolBar);
			contentPanel.add(toolBarPanel, DurationFrame.strings[22]);
			units = DurationUnit.values();
			items = new String[units.length];
			for (int i = 0; i < units.length; i++)
				items[i] = units[i].name();
			valueSpinner = new ValueField(DurationFrame.strings[45], 1, 60, 1);
			valueSpinner.addChangeListener(event ->
			{
				final int value = valueSpinner.getValue();
				controller.setSpeed(value);
				final double x = unitSelector.getValue().intValue() == 0 ? (value) / 1000.0 : (value);
				final String text = getUnitSuffix();
				statusLabel.setText(DurationFrame.strings[35] + x + " " + text + DurationFrame.strings[20]);
			});
			contentPanel.add(valueSpinner, DurationFrame.strings[12]);
			unitSelector = new ValueField(DurationFrame.strings[4], items, DurationUnit.SECONDS.ordinal());
			controller.setTimeUnit(DurationUnit.SECONDS);
			unitSelector.addChangeListener(event ->
			{
				final int selected = unitSelector.getValue();
				final boolean bb = Controller.isEnabled();
				final DurationUnit unit = units[selected];
				valueSpinner.setValue(1);
				limits:
				{
					if (unit == DurationUnit.MILLISECONDS)
					{
						valueSpinner.setMaximum(1000);
						if (bb)
							break limits;
					}

					if ((unit == DurationUnit.SECONDS) || (unit == DurationUnit.MINUTES))
					{
						valueSpinner.setMaximum(60);
						if (bb)
							break limits;
					}

					if (unit == DurationUnit.HOURS)
					{
						valueSpinner.setMaximum(24);
						if (bb)
							break limits;
					}

					if (unit == DurationUnit.DAY)
						valueSpinner.setMaximum(31);
				}
				controller.setTimeUnit(unit);
				final double x = unitSelector.getValue().intValue() == 0 ? (valueSpinner.getValue().intValue()) / 1000.0
						: (valueSpinner.getValue().intValue());
				final String text = getUnitSuffix();
				statusLabel.setText(DurationFrame.strings[33] + x + " " + text + DurationFrame.strings[26]);
			});
			contentPanel.add(unitSelector, DurationFrame.strings[32]);
			statusLabel = new JLabel(DurationFrame.strings[6]);
			contentPanel.add(statusLabel, DurationFrame.strings[48]);
			{
				final JPanel buttonPane = new JPanel();
				buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
				getContentPane().add(buttonPane, DurationFrame.strings[7]);
				{
					final JButton okButton = new JButton(DurationFrame.strings[0]);
					okButton.setActionCommand(DurationFrame.strings[2]);
					okButton.addActionListener(event -> setVisible(false));
					buttonPane.add(okButton);
					getRootPane().setDefaultButton(okButton);
				}
				{
					final JButton cancelButton = new JButton(DurationFrame.strings[29]);
					cancelButton.setActionCommand(DurationFrame.strings[36]);
					cancelButton.addActionListener(event -> setVisible(false));
					buttonPane.add(cancelButton);
				}
			}
		}
		return;
	}

	/**
	 * Installs the window listener.
	 */
	protected void installWindowListener()
	{
		addWindowListener(new ForwardCloseListener(this));
	}

	// Helpers
	//

	/**
	 * Creates and populates the frame tool bar.
	 * @return The preset tool bar
	 */
	private JToolBar createToolBar()
	{
		final JToolBar toolBar = new JToolBar(SwingConstants.HORIZONTAL);
		toolBar.setFloatable(false);
		final int size = 32;
		final Map<String, String> texts = this.texts;
		{
			final String text = texts.get(DurationFrame.strings[14]);
			final String icon = icons.get(DurationFrame.strings[40]);
			final LocalizedMessage message = new LocalizedMessage(DurationFrame.strings[9]);
			firstButton = ButtonFactory.create(null, text, text, text, text, icon, null, new SelectFirstModeAction(this, ""),
					message, size);
			firstButton.setSelected(false);
			toolBar.add(firstButton);
		}

		{
			final String text = texts.get(DurationFrame.strings[34]);
			final String icon = icons.get(DurationFrame.strings[43]);
			final LocalizedMessage message = new LocalizedMessage(DurationFrame.strings[44]);
			secondButton = ButtonFactory.create(null, text, text, text, text, icon, null, new SelectSecondModeAction(this, ""),
					message, size);
			secondButton.setSelected(false);
			toolBar.add(secondButton);
		}

		{
			final String text = texts.get(DurationFrame.strings[24]);
			final String icon = icons.get(DurationFrame.strings[16]);
			final LocalizedMessage message = new LocalizedMessage(DurationFrame.strings[47]);
			thirdButton = ButtonFactory.create(null, text, text, text, text, icon, null, new SelectThirdModeAction(this, ""), message,
					size);
			thirdButton.setSelected(false);
			toolBar.add(thirdButton);
		}

		{
			final String text = texts.get(DurationFrame.strings[46]);
			final String icon = icons.get(DurationFrame.strings[38]);
			final LocalizedMessage message = new LocalizedMessage(DurationFrame.strings[11]);
			fourthButton = ButtonFactory.create(null, text, text, text, text, icon, null, new SelectFourthModeAction(this, ""),
					message, size);
			fourthButton.setSelected(false);
			toolBar.add(fourthButton);
		}

		{
			final String text = texts.get(DurationFrame.strings[37]);
			final String icon = icons.get(DurationFrame.strings[30]);
			final LocalizedMessage message = new LocalizedMessage(DurationFrame.strings[10]);
			fifthButton = ButtonFactory.create(null, text, text, text, text, icon, null, new SelectFifthModeAction(this, ""),
					message, size);
			fifthButton.setSelected(true);
			toolBar.add(fifthButton);
		}

		{
			final String text = texts.get(DurationFrame.strings[15]);
			final String icon = icons.get(DurationFrame.strings[39]);
			final LocalizedMessage message = new LocalizedMessage(DurationFrame.strings[49]);
			sixthButton = ButtonFactory.create(null, text, text, text, text, icon, null, new ToolbarActionSix(this, ""),
					message, size);
			sixthButton.setSelected(false);
			toolBar.add(sixthButton);
		}

		return toolBar;
	}

	/**
	 * Composes the time unit label for the current selection.
	 * @return the time unit label, singular or plural depending on the value
	 */
	public String getUnitSuffix()
	{
		boolean b = Controller.isEnabled();
		String result = "";
		if (unitSelector.getValue().intValue() == 0)
		{
			result = valueSpinner.getValue().intValue() == 1 ? DurationFrame.strings[21]
					: DurationFrame.strings[18];
			if (b)
				return result;
		}
		if (unitSelector.getValue().intValue() == 1)
		{
			result = valueSpinner.getValue().intValue() == 1 ? DurationFrame.strings[19]
					: DurationFrame.strings[31];
			if (b)
				return result;
		}

		if (unitSelector.getValue().intValue() == 2)
		{
			result = valueSpinner.getValue().intValue() == 1 ? DurationFrame.strings[41]
					: DurationFrame.strings[1];
			if (b)
				return result;
		}

		if (unitSelector.getValue().intValue() == 3)
		{
			result = valueSpinner.getValue().intValue() == 1 ? DurationFrame.strings[23]
					: DurationFrame.strings[42];
			if (b)
				return result;
		}

		if (unitSelector.getValue().intValue() == 4)
			result = valueSpinner.getValue().intValue() == 1 ? DurationFrame.strings[28]
					: DurationFrame.strings[8];
		return result;
	}

}
