package license.gui.metrics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import license.MetricFieldType;

import net.miginfocom.swing.MigLayout;

/**
 * Creates a panel showing a metric field with its current value
 *
 */
public class MetricFieldPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Created in initializePanel. setDisplayedValue must not run before that.
	 */
	JTextField m_valueField;

	public MetricFieldPanel(MetricFieldType type)
	{
		this(type, null);
	}

	/**
	 * Creates a panel showing the field type name and its current value if defined
	 * 
	 * @param type MetricFieldType to display
	 * @param value String value to show for this type. Could be null
	 */
	public MetricFieldPanel(MetricFieldType type, String value)
	{
		initializePanel(type);
		// A null value leaves the field empty.
		if (value != null)
			setDisplayedValue(value);
	}

	public void setDisplayedValue(String value)
	{
		m_valueField.setText(value);
	}

	/**
	 * Creates the panel for the given metric field type
	 * 
	 * @param type MetricFieldType to display
	 */
	private void initializePanel(MetricFieldType type)
	{
		setLayout(new MigLayout("ins 0", "[110px:110px:,fill][75px][55px,grow]", "[]"));

		JLabel metricLabel = new JLabel(MetricFieldType.getDefaultName(type));
		add(metricLabel, "cell 0 0 1 2,alignx trailing");

		m_valueField = new JTextField();
		// Display only. The user can't edit the value but can still select it.
		m_valueField.setEditable(false);
		// The value sits in column 2, so the 75px column 1 stays empty as a gap.
		add(m_valueField, "cell 2 0,growx");
	}

}
