package unnamed;

import tuples.Point3;
import tuples.Points.Point3f;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class FormPanels
{
	
	public static int gap = 5;
	public static int doubleGap = 10;
	public static Dimension smallSize = new Dimension(150, 200);
	public static Dimension largeSize = new Dimension(600, 500);
	public static Dimension panelSize = new Dimension(315, 445);
	public static Dimension frameSize;
	public static Dimension rowSize;
	public static Dimension panelInnerSize;
	public static int defaultIndex = 0;
	public static int columnWidth = 55;
	public static int rowHeight = 23;
	public static int iconSize = 22;
	public static int padding = 8;
	//labels
	private static final Insets labelInsets = new Insets(0, 2,0,5);
	private static final Insets noInsets = new Insets(0,0,0,0);
	private static final Insets spacingInsets = new Insets(5,0,5,5);
	private static final Insets fieldInsets = new Insets(5,5,5,0);
	private static final int labelWidth = 58;

	static
	{
		panelInnerSize = new Dimension(panelSize.width, panelSize.height - gap);
	}

	private static final String fontName;
	private static final int defaultFontSize = 11;
	
	static Color highlightColor = null;
	
	private static final String[] strings;

	static
	{
		// decodes the packed string table: length-prefixed chunks, first block keyed with 65, second with 10
		final String[] decoded = new String[27];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		int chunkLength = 3;
		int position = -1;
		int key = 65;
		boolean secondBlob = false;
		while (true)
		{
			position++;
			final char[] chars = blob.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 42;
						break;
					case 1:
						mask = 90;
						break;
					case 2:
						mask = 116;
						break;
					case 3:
						mask = 16;
						break;
					case 4:
						mask = 44;
						break;
					case 5:
						mask = 98;
						break;
					default:
						mask = 109;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < blobLength)
			{
				chunkLength = blob.charAt(position);
				continue;
			}
			if (secondBlob)
			{
				break;
			}
			blob = "";
			blobLength = "".length();
			chunkLength = 3;
			position = -1;
			key = 10;
			secondBlob = true;
		}
		strings = decoded;
		fontName = strings[24];
	}
	
	/**
	 *  Instantiates a styled label in a horizontal box panel.
	 *   
	 * @param propertyMap		
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @return
	 * 			A panel including the new label
	 */
	public static JPanel createBoxLabelPanel(final PropertyMap propertyMap, final String name, final String propertyName)
	{
		final JPanel propertyPanel = new JPanel();
        propertyPanel.setLayout(new BoxLayout(propertyPanel, BoxLayout.X_AXIS));
        final StyledLabel propertyLabel = new StyledLabel(propertyName, SwingConstants.LEFT);
		propertyLabel.applyFont(new Font(FormPanels.strings[24], Font.PLAIN, defaultFontSize));
        propertyLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        propertyPanel.add(propertyLabel);
        propertyLabel.setHorizontalAlignment(SwingConstants.LEFT);
        propertyLabel.setBorder(BorderFactory.createCompoundBorder(propertyLabel.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));
        propertyMap.put(FormPanels.strings[17] + name, propertyPanel);
        propertyMap.put(FormPanels.strings[16] + name, propertyLabel);
        return propertyPanel;
	}
	
	/**
	 *  Instantiates a styled label followed by a value label.
	 *   
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @return
	 * 			A panel including the new labels
	 */
	public static JPanel createStyledValuePanel(PropertyMap propertyMap, String name, String propertyName)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();

		{
			final StyledLabel styledLabel = new StyledLabel(propertyName, SwingConstants.LEFT);
			styledLabel.applyFont(new Font(FormPanels.strings[24], Font.PLAIN, defaultFontSize));
			styledLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			panel.add(styledLabel, createConstraints(0));
		}

		{
			final GridBagConstraints gridBagConstraints = createConstraints(1);
			final JLabel label = new JLabel("", JLabel.LEFT);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			label.setBorder(BorderFactory.createCompoundBorder(label.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));
			panel.add(label, gridBagConstraints);
			propertyMap.put(strings[17] + name, panel);
			propertyMap.put(strings[9] + name, label);
			propertyMap.put(strings[16] + name, ((StyledLabel) panel.getComponent(0)));
			return panel;
		}
	}
	
	/**
	 *  Instantiates a label followed by a value label.
	 *
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @return
	 * 			A panel including the new labels
	 */
	public static JPanel createValueLabelPanel(PropertyMap propertyMap, String name, String propertyName)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
		final GridBagConstraints constraints = new GridBagConstraints();

		{
			final JLabel styledLabel = new JLabel(propertyName, JLabel.LEFT);
			styledLabel.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
			styledLabel.setPreferredSize(new Dimension((int) Math.round(87.0), rowHeight));
			styledLabel.setMinimumSize(styledLabel.getPreferredSize());
			styledLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			panel.add(styledLabel, createConstraints(0));
		}

		{
			final GridBagConstraints gridBagConstraints = createConstraints(1);

			final JLabel label = new JLabel("", JLabel.LEFT);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			label.setBorder(BorderFactory.createCompoundBorder(label.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));
			panel.add(label, gridBagConstraints);
			propertyMap.put(strings[17] + name, panel);
			propertyMap.put(strings[9] + name, label);
			propertyMap.put(strings[16] + name, ((JLabel) panel.getComponent(0)));
			return panel;
		}
	}
	
	/**
	 *  Lays out the label, editor and button of a cell panel in a row.
	 *  
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			Not used
	 * @param cellPanel
	 * 			The cell panel to lay out, or null for a new one
	 * @return
	 * 			A panel including the parts of the cell panel
	 */
	public static JPanel createCellPanel(PropertyMap propertyMap, String name, String propertyName, CellPanel cellPanel)
	{
		JPanel panel = new JPanel(new GridBagLayout());
        CellPanel customComponent = null;

		{
			if (cellPanel != null)
			{
				final CellPanel customComponent2 = cellPanel;
				customComponent = customComponent2;
			}
			else
			{
				customComponent = new CellPanel();
			}
		}

		final GridBagConstraints constraints = new GridBagConstraints();
		final JLabel label = customComponent.getLabel();
		label.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
		label.setPreferredSize(new Dimension(Math.round(174.0f), rowHeight));
		label.setMinimumSize(label.getPreferredSize());
		label.setHorizontalTextPosition(SwingConstants.RIGHT);
		panel.add(label, createConstraints(0));
		final GridBagConstraints gridBagConstraints = createConstraints(1);
		panel.add(customComponent.getEditor(), gridBagConstraints);
		final GridBagConstraints gridBagConstraints2 = createConstraints(2);
		panel.add(customComponent.getButton(), gridBagConstraints2);
		propertyMap.put(strings[17] + name, panel);
		propertyMap.put(strings[18] + name, customComponent);
		propertyMap.put(strings[16] + name, label);
		propertyMap.put(strings[20] + name, customComponent.getButton());
		return panel;
	}
	
	/**
	 * Instantiates a label followed by a read-only text field that has a focus listener.
	 * 
	 * @param settings
	 * 			The settings handed to the focus listener
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @param focusListener
	 * 			True to attach the help tooltip
	 * @return
	 * 			A panel including the new text field
	 */
	public static JPanel createFocusFieldPanel(ApplicationState settings, PropertyMap propertyMap, String name, String propertyName, boolean focusListener)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
		final GridBagConstraints constraints = new GridBagConstraints();

		{
			final JLabel label = new JLabel(propertyName, JLabel.LEFT);
			label.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
			label.setPreferredSize(new Dimension(labelWidth, rowHeight));
			label.setMinimumSize(label.getPreferredSize());
			label.setMaximumSize(label.getPreferredSize());
			label.setHorizontalTextPosition(SwingConstants.LEFT);
			panel.add(label, createConstraints(0));
		}

		GridBagConstraints gridBagConstraints = createConstraints(1);
		JTextField textField = createTextField(settings, true, false, focusListener, 11, null);
		panel.add(textField, gridBagConstraints);
		propertyMap.put(strings[17] + name, panel);
		propertyMap.put(strings[9] + name, textField);
		propertyMap.put(strings[16] + name, ((JLabel) panel.getComponent(0)));
		return panel;
	}

	/**
	 *  Instantiates a label followed by a tool panel.
	 * 
	 * @param settings
	 * 			Not used
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @param focusListener
	 * 			Not used
	 * @return
	 * 			A panel including the new tool panel
	 */
	public static JPanel createToolPanelRow(ApplicationState settings, PropertyMap propertyMap, String name, String propertyName, boolean focusListener)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
		final GridBagConstraints constraints = new GridBagConstraints();

		{
			final JLabel label = new JLabel(propertyName, JLabel.LEFT);
			label.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
			label.setPreferredSize(new Dimension(labelWidth, rowHeight));
			label.setMinimumSize(label.getPreferredSize());
			label.setHorizontalTextPosition(SwingConstants.LEFT);
			panel.add(label, createConstraints(0));
		}

		GridBagConstraints gridBagConstraints = createConstraints(1);
		BaseToolPanel basePanel = new BaseToolPanel(ToolDefaults.title, false, ColumnKind.POSITION3, EditMode.ENABLED, null);
		panel.add(basePanel, gridBagConstraints);
		propertyMap.put(strings[17] + name, panel);
		propertyMap.put(strings[2] + name, basePanel);
		propertyMap.put(strings[16] + name, ((JLabel) panel.getComponent(0)));
		return panel;
	}

	/**
	 *  Instantiates a text field.
	 *
	 * @param settings
	 * 			The settings handed to the focus listener
	 * @param hasFocusListener
	 * 			True to add a focus listener
	 * @param isEditable
	 * 			True if it is editable
	 * @param hasToolTip
	 * 			True if tool tip is needed
	 * @param alignment
	 * 			The desired horizontal alignment
	 * @param font
	 * 			The font to use, or null to keep the default one
	 *
	 * @return
	 * 			The text field
	 */
	public static JTextField createTextField(ApplicationState settings, boolean hasFocusListener, boolean isEditable, boolean hasToolTip, int alignment, Font font)
	{
		JTextField textField = new JTextField(15);
		if (hasFocusListener)
		{
			textField.addFocusListener(new FocusSelectListener(textField, settings));
		}
		textField.setHorizontalAlignment(alignment);
		if (font != null)
		{
			textField.setFont(font != null ? font : new Font(strings[24], Font.BOLD, 12));
		}
		textField.setBorder(BorderFactory.createCompoundBorder(textField.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));
		textField.setEditable(isEditable);
		if (hasToolTip)
		{
			new HelpTooltip(textField, SwingMessages.lookupOrDefault(strings[23]), "");
		}
		return textField;
	}

	/**
	 *  Instantiates a label, a read-only text field and a hidden button.
	 * 
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @param bool
	 * 			True to attach the help tooltip
	 * @return
	 * 			A panel including the new components
	 */
	public static JPanel createFieldButtonPanel(PropertyMap propertyMap, String name, String propertyName, boolean bool)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
		final GridBagConstraints constraints = new GridBagConstraints();
		final JLabel label = new JLabel(propertyName, JLabel.LEFT);
		label.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
		label.setPreferredSize(new Dimension(labelWidth, rowHeight));
		label.setMinimumSize(label.getPreferredSize());
		panel.add(label, createConstraints(0));
		final GridBagConstraints gridBagConstraints = createConstraints(1);
		final JTextField textField = createTextField(ApplicationState.getInstance(), false, false, bool, 11, null);
		panel.add(textField, gridBagConstraints);
		final GridBagConstraints gridBagConstraints2 = createConstraints(2);
		final JButton button = new JButton("");
		button.setPreferredSize(new Dimension(rowHeight, rowHeight));
		button.setMinimumSize(button.getPreferredSize());
		button.setMaximumSize(button.getPreferredSize());
		button.setVisible(false);
		panel.add(button, gridBagConstraints2);
		propertyMap.put(strings[17] + name, panel);
		propertyMap.put(strings[9] + name, textField);
		propertyMap.put(strings[16] + name, label);
		propertyMap.put(strings[20] + name, button);
		return panel;
	}
	
	/**
	 *  Instantiates a label, a read-only text field and a hidden toggle button.
	 * 
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @param bool
	 * 			True to add the focus listener and the help tooltip
	 * @return
	 * 			A panel including the new components
	 */
	public static JPanel createFieldTogglePanel(PropertyMap propertyMap, String name, String propertyName, boolean bool)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
		final JLabel label = new JLabel(propertyName, JLabel.LEFT);
		label.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
		label.setPreferredSize(new Dimension(labelWidth, rowHeight));
		label.setMinimumSize(label.getPreferredSize());
		panel.add(label, createConstraints(0));
		final GridBagConstraints gridBagConstraints = createConstraints(1);
		final JTextField textField = createTextField(ApplicationState.getInstance(), bool, false, bool, 11, null);
		panel.add(textField, gridBagConstraints);
		final GridBagConstraints gridBagConstraints2 = createConstraints(2);
		final JToggleButton button = new JToggleButton("");
		button.setPreferredSize(new Dimension(rowHeight, rowHeight));
		button.setMinimumSize(button.getPreferredSize());
		button.setMaximumSize(button.getPreferredSize());
		button.setVisible(false);
		panel.add(button, gridBagConstraints2);
		propertyMap.put(strings[17] + name, panel);
		propertyMap.put(strings[26] + name, textField);
		propertyMap.put(strings[16] + name, label);
		propertyMap.put(strings[5] + name, button);
		return panel;
	}
	
	/**
	 *  Instantiates a label, a number spinner and a hidden toggle button.
	 * 
	 * @param map
	 * 			Map item of the components
	 * @param id
	 * 			The identifier
	 * @param value
	 * 			The text in the label
	 * @param initial
	 * 			The initial spinner value
	 * @param minimum
	 * 			The smallest spinner value
	 * @param maximum
	 * 			The largest spinner value
	 * @param step
	 * 			The spinner step
	 * @return
	 * 			A panel including the new spinner
	 */
	public static JPanel createSpinnerTogglePanel(PropertyMap map, String id, String value, int initial, int minimum, int maximum, int step)
	{
		final JPanel propertyPanel = new JPanel(new GridBagLayout());
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		final JLabel propertyLabel = new JLabel(value, JLabel.LEFT);
		propertyLabel.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
		propertyLabel.setPreferredSize(new Dimension(labelWidth, rowHeight));
		propertyLabel.setMinimumSize(propertyLabel.getPreferredSize());
		propertyPanel.add(propertyLabel, createConstraints(0));
		final GridBagConstraints constraintsB = createConstraints(1);
		final JSpinner jSpinner = new JSpinner();
		((JSpinner.DefaultEditor) jSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.CENTER);
		jSpinner.setModel(new SpinnerNumberModel(initial, minimum, maximum, step));
		propertyPanel.add(jSpinner, constraintsB);
		final GridBagConstraints constraintsA = createConstraints(2);
		final JToggleButton incrementButton = new JToggleButton("");
		incrementButton.setPreferredSize(new Dimension(rowHeight, rowHeight));
		incrementButton.setMinimumSize(incrementButton.getPreferredSize());
		incrementButton.setMaximumSize(incrementButton.getPreferredSize());
		incrementButton.setVisible(false);
		propertyPanel.add(incrementButton, constraintsA);
		map.put(strings[17] + id, propertyPanel);
		map.put(strings[9] + id, jSpinner);
		map.put(strings[16] + id, propertyLabel);
		map.put(strings[20] + id, incrementButton);
		return propertyPanel;
	}
	
	/**
	 *  Instantiates a label followed by a spinner.
	 * 
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @return
	 * 			A panel including the new spinner
	 */
	public static JPanel createSpinnerPanel(PropertyMap propertyMap, String name, String propertyName)
	{
		final JPanel propertyPanel = new JPanel(new GridBagLayout());
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		final JLabel propertyLabel = new JLabel(propertyName, JLabel.LEFT);
		propertyLabel.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
		propertyLabel.setPreferredSize(new Dimension(labelWidth, rowHeight));
		propertyLabel.setMinimumSize(propertyLabel.getPreferredSize());
		propertyPanel.add(propertyLabel, createConstraints(0));
		final GridBagConstraints gridBagConstraints2 = createConstraints(1);
		final JSpinner jSpinner = new JSpinner();
		((JSpinner.DefaultEditor) jSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.CENTER);
		propertyPanel.add(jSpinner, gridBagConstraints2);
		propertyMap.put(strings[17] + name, propertyPanel);
		propertyMap.put(strings[9] + name, jSpinner);
		propertyMap.put(strings[16] + name, propertyLabel);
		return propertyPanel;
	}

	/**
	 *  Instantiates a slider panel.
	 *
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @return
	 * 			A panel including the new slider
	 */
	public static JPanel createSliderPanel(PropertyMap propertyMap, String name, String propertyName)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		
		{
			final JLabel label = new JLabel(propertyName, JLabel.LEFT);
			label.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
			label.setPreferredSize(new Dimension(labelWidth, rowHeight));
			label.setMinimumSize(label.getPreferredSize());
			panel.add(label, createConstraints(0));
		}

		{
			final GridBagConstraints gridBagConstraints2 = createConstraints(1);
			final JSlider jSlider = new JSlider(1, 10);
			panel.add(jSlider, gridBagConstraints2);
			propertyMap.put(strings[17] + name, panel);
			propertyMap.put(strings[9] + name, jSlider);
			propertyMap.put(strings[16] + name, ((JLabel) panel.getComponent(0)));
			return panel;
		}
	}
	
	/**
	 *  Instantiates a slider panel with the custom slider UI.
	 * 
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @param value
	 * 			The value registered under the panel key
	 * @return
	 * 			A panel including the new slider
	 */
	public static JPanel createStyledSliderPanel(PropertyMap propertyMap, String name, String propertyName, int value)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		final JLabel label = new JLabel(propertyName, JLabel.LEFT);
		label.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
		label.setPreferredSize(new Dimension(labelWidth, rowHeight));
		label.setMinimumSize(label.getPreferredSize());
		panel.add(label, createConstraints(0));
		final GridBagConstraints gridBagConstraints2 = createConstraints(1);
		final JSlider slider = new JSlider(1, 100);
		SliderUi sliderUI = new SliderUi(slider);
		slider.setUI(sliderUI);
		panel.add(slider, gridBagConstraints2);
		propertyMap.put(strings[17] + name, (value));
		propertyMap.put(strings[9] + name, slider);
		propertyMap.put(strings[16] + name, label);
		return panel;
	}
	
	/**
	 *  Instantiates a toggle button label followed by an editable text field.
	 * 
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the button label
	 * @param value
	 * 			The tool tip of the button
	 * @param focusListener
	 * 			True to add the focus listener and the help tooltip
	 * @return
	 * 			A panel including the new components
	 */
	public static JPanel createEditableFieldPanel(PropertyMap propertyMap, String name, String propertyName, String value, boolean focusListener)
	{
		final JPanel panel = new JPanel(new GridBagLayout());

		{
			try
			{
				final GridBagConstraints gridBagConstraints = new GridBagConstraints();
				final JToggleButton button = new JToggleButton("");
				button.setIconTextGap(0);
				button.setLayout(new BorderLayout());

				{
					final JLabel label = new JLabel(propertyName);
					label.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
					button.add(label, strings[4]);
				}

				final GridBagConstraints gridBagConstraints2 = createConstraints(0);
				panel.add(button, gridBagConstraints2);
				final GridBagConstraints gridBagConstraints3 = createConstraints(1);
				button.setHorizontalAlignment(SwingConstants.RIGHT);
				button.setToolTipText(value);
				button.setMargin(new Insets(0, 0, 0, 0));
				button.setBorderPainted(false);
				button.setFocusPainted(false);
				button.setContentAreaFilled(false);
				button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				button.setPreferredSize(new Dimension(labelWidth, rowHeight));
				button.setMinimumSize(button.getPreferredSize());
				final JTextField textField = createTextField(ApplicationState.getInstance(), focusListener, true, focusListener, 11, null);
				panel.add(textField, gridBagConstraints3);
				propertyMap.put(strings[17] + name, panel);
				propertyMap.put(strings[9] + name, textField);
				propertyMap.put(strings[13] + name, button);
			}
			catch (Exception e)
			{
				Log.Logger2.error(e.getLocalizedMessage());
				return panel;
			}
		}
		return panel;
	}
	
	/**
	 *  Instantiates a toggle button label followed by a scrolling text area.
	 * 
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the button label
	 * @param value
	 * 			The tool tip of the button
	 * @param fieldHeight
	 * 			The number of grid rows the text area spans
	 * @param bool
	 * 			True to attach the help tooltip
	 * @return
	 * 			A panel including the new text area
	 */
	public static JPanel createTextAreaPanel(final PropertyMap propertyMap, final String name, final String propertyName, final String value, int fieldHeight, final boolean bool)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		final JToggleButton button = new JToggleButton("");
		button.setIconTextGap(0);
		button.setLayout(new BorderLayout());
		final JLabel label = new JLabel(propertyName);
		label.setFont(new Font(strings[10], Font.PLAIN, defaultFontSize));
		button.add(label, strings[8]);
		final GridBagConstraints gridBagConstraints2 = createConstraintsWithHeight(0, 1);
		panel.add(button, gridBagConstraints2);
		final GridBagConstraints gridBagConstraints3 = createConstraintsWithHeight(1, fieldHeight);
		button.setHorizontalAlignment(SwingConstants.RIGHT);
        button.setVerticalAlignment(SwingConstants.TOP);
        button.setVerticalTextPosition(SwingConstants.TOP);
		button.setToolTipText(value);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);
		button.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
		button.setPreferredSize(new Dimension(labelWidth, rowHeight));
		button.setMinimumSize(button.getPreferredSize());
		final JTextArea jTextArea = new JTextArea();
		jTextArea.setFont(new Font(strings[24], Font.PLAIN, 12));
		jTextArea.setWrapStyleWord(true);
		jTextArea.setLineWrap(true);
		final JScrollPane scrollPane = new JScrollPane(jTextArea);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setPreferredSize(new Dimension(labelWidth, rowHeight * 2));
		jTextArea.setEditable(true);
		panel.add(scrollPane, gridBagConstraints3);
		if (bool)
		{
			new HelpTooltip(jTextArea, SwingMessages.lookupOrDefault(strings[6]), "");
		}
		propertyMap.put(strings[21] + name, panel);
		propertyMap.put(strings[22] + name, jTextArea);
		propertyMap.put(strings[1] + name, button);
		return panel;
	}
	
	/**
	 *  Instantiates a flat button label, an editable text field and a hidden button.
	 *
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the button label
	 * @param text
	 * 			The tool tip of the button label
	 * @param bool
	 * 			True to add the focus listener and the help tooltip
	 * @return
	 * 			A panel including the new components
	 */
	public static JPanel createButtonFieldPanel(PropertyMap propertyMap, String name, String propertyName, String text, boolean bool)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		final JButton button = new JButton(propertyName);
		button.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
		button.setHorizontalTextPosition(SwingConstants.LEFT);
		button.setHorizontalAlignment(SwingConstants.RIGHT);
		button.setToolTipText(text);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);
		button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		button.setPreferredSize(new Dimension(labelWidth, rowHeight));
		button.setMinimumSize(button.getPreferredSize());
		final GridBagConstraints gridBagConstraints2 = createConstraints(0);
		panel.add(button, gridBagConstraints2);
		final GridBagConstraints gridBagConstraints3 = createConstraints(1);
		final JTextField text2 = createTextField(ApplicationState.getInstance(), bool, true, bool, 10, null);
		panel.add(text2, gridBagConstraints3);
		final GridBagConstraints gridBagConstraints4 = createConstraints(2);
		final JButton button2 = new JButton("");
		button2.setPreferredSize(new Dimension(rowHeight, rowHeight));
		button2.setMinimumSize(button2.getPreferredSize());
		button2.setMaximumSize(button2.getPreferredSize());
		button2.setVisible(false);
		panel.add(button2, gridBagConstraints4);
		propertyMap.put(strings[17] + name, panel);
		propertyMap.put(strings[9] + name, text2);
		propertyMap.put(strings[13] + name, button);
		propertyMap.put(strings[20] + name, button2);
		return panel;
	}
	
	/**
	 *  Instantiates a label, an editable centred text field and a hidden button.
	 *
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @param text
	 * 			Not used
	 * @param bool
	 * 			True to add the focus listener and the help tooltip
	 * @return
	 * 			A panel including the new components
	 */
	public static JPanel createCenteredFieldPanel(PropertyMap propertyMap, String name, String propertyName, String text, boolean bool)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        final JLabel label = new JLabel(propertyName, JLabel.LEFT);
		label.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
		label.setPreferredSize(new Dimension(labelWidth, rowHeight));
		label.setMinimumSize(label.getPreferredSize());
		final GridBagConstraints gridBagConstraints2 = createConstraints(0);
		panel.add(label, gridBagConstraints2);
		final GridBagConstraints gridBagConstraints3 = createConstraints(1);
		final JTextField textField = createTextField(ApplicationState.getInstance(), bool, true, bool, 0, null);
		panel.add(textField, gridBagConstraints3);
		final GridBagConstraints gridBagConstraints4 = createConstraints(2);
		final JButton button = new JButton("");
		button.setPreferredSize(new Dimension(rowHeight, rowHeight));
		button.setMinimumSize(button.getPreferredSize());
		button.setMaximumSize(button.getPreferredSize());
		button.setVisible(false);
		panel.add(button, gridBagConstraints4);
		propertyMap.put(strings[17] + name, panel);
		propertyMap.put(strings[9] + name, textField);
		propertyMap.put(strings[20] + name, button);
		return panel;
	}
	
	/**
	 * Instantiates a combo box.
	 *
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the combo box label
	 * @return
	 * 			A panel containing the new combo box
	 */
	public static JPanel createComboBoxPanel(PropertyMap propertyMap, String name, String propertyName)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		final JLabel label = new JLabel(propertyName, JLabel.LEFT);
		label.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
		label.setPreferredSize(new Dimension(labelWidth, rowHeight));
		label.setMinimumSize(label.getPreferredSize());
		final GridBagConstraints gridBagConstraints2 = createConstraints(0);
		panel.add(label, gridBagConstraints2);
		final GridBagConstraints gridBagConstraints3 = createConstraints(1);
		final String[] array = new String[] { strings[7], strings[25], strings[15], strings[12], strings[19] };
		final JComboBox jComboBox = new JComboBox(array);
		jComboBox.setSelectedIndex(0);
		jComboBox.setFont(new Font(strings[24], Font.BOLD, 12));
		panel.add(jComboBox, gridBagConstraints3);
		propertyMap.put(strings[17] + name, panel);
		propertyMap.put(strings[3] + name, jComboBox);
		propertyMap.put(strings[0] + name, label);
		return panel;
	}
	
	/**
	 *  Instantiates a label followed by a read-only centred text field.
	 * 
	 * @param propertyMap
	 * 			Map item of the components
	 * @param name
	 * 			The identifier
	 * @param propertyName
	 * 			The text in the label
	 * @return
	 * 			A panel including the new text field
	 */
	public static JPanel createDisplayFieldPanel(PropertyMap propertyMap, String name, String propertyName)
	{
		final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		final JLabel label = new JLabel(propertyName, JLabel.LEFT);
		label.setFont(new Font(strings[24], Font.PLAIN, defaultFontSize));
		label.setPreferredSize(new Dimension(labelWidth, rowHeight));
		label.setMinimumSize(label.getPreferredSize());
		panel.add(label, createConstraints(0));
		final GridBagConstraints gridBagConstraints2 = createConstraints(1);
		final JTextField textField = new JTextField();
		textField.setFont(new Font(strings[24], Font.BOLD, 12));
		textField.setHorizontalAlignment(SwingConstants.CENTER);
		textField.setEditable(false);
		panel.add(textField, gridBagConstraints2);
		propertyMap.put(strings[17] + name, panel);
		propertyMap.put(strings[9] + name, textField);
		propertyMap.put(strings[16] + name, label);
		return panel;
	}
	
	/**
	 * Instantiates a set of constraints for a grid bag
	 * 
	 * @param x
	 * 			The x value
	 * @return
	 * 			A set of constraints to be applied to a grid bag
	 */
	public static GridBagConstraints createConstraints(int x)
	{
		final GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.ipady = 0;
		constraints.ipadx = 0;
		constraints.anchor = ((x == 1) ? 13 : 17);
		constraints.fill = ((x == 1) ? 1 : 1);
		constraints.insets = ((x == 0) ? labelInsets : noInsets);
		constraints.weightx = ((x == 1) ? 1 : 0);
		constraints.weighty = 1.0;
		return constraints;
	}

	/**
	 * Instantiates a set of constraints for a grid bag
	 *
	 * @param x
	 * 			The x value
	 * @param height
	 * 			The number of grid rows spanned
	 * @return
	 * 			A set of constraints to be applied to a grid bag
	 */
	public static GridBagConstraints createConstraintsWithHeight(int x, int height)
	{
		final GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = height;
		constraints.ipady = 0;
		constraints.ipadx = 0;
		constraints.anchor = ((x == 1) ? 13 : 17);
		constraints.fill = ((x == 1) ? 1 : 1);
		constraints.insets = ((x == 0) ? labelInsets : noInsets);
		constraints.weightx = ((x == 1) ? 1 : 0);
		constraints.weighty = 1.0d;
		return constraints;
	}

	/**
	 * Refills the summary table with the first two points of the segment,
	 * resizes the summary panel and restores the selection.
	 *
	 * @return always 0
	 */
	public static float populateSummaryTable(LineSegment root, JTable summary, PropertyMap propertyMap)
	{
		final DefaultTableModel model = (DefaultTableModel) summary.getModel();
		int c = model.getRowCount() - 1;
		// without an active guard the last row is removed before the bounds check
		if (!EventGuard.isActive())
		{
			model.removeRow(c);
			c--;
		}
		while (0 <= c)
		{
			model.removeRow(c);
			c--;
		}

		final float v = 0.0f;
		root.update();
		final Point3f first = root.getPoint(0, false);
		if (first != null)
		{
			final SessionContext ac = SessionContext.getInstance();
			model.addRow(new Object[] { String.valueOf(1), TextFormatter.format(first, root.getUnit(), ac.getDisplayOptions()), CollectionUtil.formatNumber(Float.valueOf(v)) });
			final Point3f second = root.getPoint(1, false);
			if (second != null)
			{
				final String secondText = TextFormatter.format(second, root.getUnit(), ac.getDisplayOptions());
				final float distance = (float) GeometryUtil.distance((Point3) first, (Point3) second);
				model.addRow(new Object[] { String.valueOf(1), secondText, CollectionUtil.formatNumber(Float.valueOf(distance)) });
			}
		}
		int i = 34;
		final int rowsHeight = 20 * 2;

		{
			final JScrollPane scrollPane = (JScrollPane) propertyMap.get(strings[14]);
			final JPanel assistantPanel = (JPanel) propertyMap.get(strings[11]);
			final int tableHeight = i + rowsHeight;
			final Rectangle bounds2 = assistantPanel.getBounds();
			assistantPanel.setPreferredSize(new Dimension(Integer.MAX_VALUE, tableHeight));
			assistantPanel.setMaximumSize(new Dimension(assistantPanel.getPreferredSize()));
			assistantPanel.setBounds(bounds2.x, bounds2.y, bounds2.width, tableHeight);
			scrollPane.setBounds(bounds2.x, bounds2.y, bounds2.width, tableHeight);
			i = root.getSelectedRow();
			if (i > -1)
			{
				summary.setRowSelectionInterval(i, i);
				scrollCellToVisible(summary, i, 0);
			}
			return v;
		}
	}

	/**
	 * Lists the report entries that have a description, numbered from 1.
	 */
	public static void fillTable(final Report report, final JTable templatesTable)
	{
		final boolean af = EventGuard.isSuspended();
		int i = 0;

		{
			String templateName = null;
			ProjectedShape template = null;

			{
				if (templatesTable != null)
				{
					final DefaultTableModel defaultTableModel = (DefaultTableModel)templatesTable.getModel();
					defaultTableModel.setRowCount(0);
					final Iterator<Map.Entry<String, ProjectedShape>> iterator = report.getEntries().entrySet().iterator();
					// with the guard suspended the first entry is read without a hasNext check
					boolean checkNext = !af;
					while (!checkNext || iterator.hasNext())
					{
						checkNext = true;
						final Map.Entry<String, ProjectedShape> entry = iterator.next();
						++i;
						templateName = entry.getKey();
						template = entry.getValue();
						if (template != null)
						{
							if (template.describe() != null)
							{
								defaultTableModel.addRow(new Object[] { String.valueOf(i), templateName, "" });
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Scrolls the table so that the given cell is visible, if it sits in a viewport.
	 */
	public static void scrollCellToVisible(JTable table, int row, int col)
	{
		if (!(table.getParent() instanceof JViewport))
		{
			return;
		}
		Rectangle rect = table.getCellRect(row, col, true);
		rect.setLocation(rect.x, rect.y);
		table.scrollRectToVisible(rect);
	}

	/**
	 * Installs the custom slider UI without a label function.
	 */
	public static void installSlider(JSlider slider)
	{
		installSliderUi(slider, null);
	}

	/**
	 * Installs the custom slider UI with the given label function.
	 */
	public static void installSliderUi(JSlider slider, Function<Integer, String> labelFactory)
	{
		final SliderUi sliderUi = new SliderUi(slider);
		slider.setUI(sliderUi);
		sliderUi.setLabelFunction(labelFactory);
	}
	
}
