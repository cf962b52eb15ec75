package util.components.dialogs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * A titled slider with the text of its value. The action listeners are told when the user
 * releases the slider, or when the value is set by {@link #setValue(int)}.
 */
public class RvSingleSliderPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JSlider m_slider;
	private final JLabel m_valueLabel = new JLabel();
	/** text of each value, null to show the number */
	private final String[] m_names;
	private final List<ActionListener> m_listeners = new CopyOnWriteArrayList<>();
	/** set while the value is changed without telling the listeners */
	private boolean m_quiet;

	/** Slider from min to max */
	public RvSingleSliderPanel(String title, int min, int max, int value)
	{
		this(title, null, min, max, value);
	}

	/** Slider over the names, its value is the index of the name */
	public RvSingleSliderPanel(String title, String[] names, int index)
	{
		this(title, names, 0, names.length - 1, index);
	}

	private RvSingleSliderPanel(String title, String[] names, int min, int max, int value)
	{
		super(new BorderLayout(5, 0));
		m_names = names;
		m_slider = new JSlider(min, max, Math.max(min, Math.min(max, value)));
		if (names != null)
		{
			m_slider.setSnapToTicks(true);
			m_slider.setMajorTickSpacing(1);
			m_slider.setPaintTicks(true);
		}
		add(new JLabel(title), BorderLayout.NORTH);
		add(m_slider, BorderLayout.CENTER);
		add(m_valueLabel, BorderLayout.EAST);
		updateValueLabel();
		m_slider.addChangeListener(e ->
		{
			updateValueLabel();
			if (!m_quiet && !m_slider.getValueIsAdjusting())
				fireAction();
		});
	}

	private void updateValueLabel()
	{
		int value = m_slider.getValue();
		m_valueLabel.setText(m_names != null && value >= 0 && value < m_names.length ? m_names[value] : Integer.toString(value));
	}

	private void fireAction()
	{
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "value");
		for (ActionListener l : m_listeners)
			l.actionPerformed(e);
	}

	public void addActionListener(ActionListener l)
	{
		m_listeners.add(l);
	}

	public int getValue()
	{
		return m_slider.getValue();
	}

	/** Sets the value and tells the listeners */
	public void setValue(int value)
	{
		m_slider.setValue(value);
	}

	/** Sets the value without telling the listeners */
	public void setValueQuiet(int value)
	{
		m_quiet = true;
		try
		{
			m_slider.setValue(value);
		}
		finally
		{
			m_quiet = false;
		}
	}

	public void setMaxValue(int max)
	{
		m_slider.setMaximum(max);
		updateValueLabel();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		m_slider.setEnabled(enabled);
	}
}
