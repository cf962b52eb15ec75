package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A labelled whole-number field: a choice among named items (the value is the index) or a spinner
 * between a minimum and a maximum. Listeners hear each change with this field as the source.
 */
public class ValueField extends JPanel {

	private final JComboBox<String> choice;
	private final JSpinner spinner;
	private final SpinnerNumberModel numbers;

	/** A choice among the items, the given one selected. */
	public ValueField(String label, String[] items, int selected) {
		super(new BorderLayout(4, 0));
		this.choice = new JComboBox<>(items);
		this.spinner = null;
		this.numbers = null;
		if (selected >= 0 && selected < items.length) {
			choice.setSelectedIndex(selected);
		}
		choice.addActionListener(e -> fireChanged());
		build(label, choice);
	}

	/** A spinner from the minimum to the maximum, showing the value (kept within them). */
	public ValueField(String label, int min, int max, int value) {
		super(new BorderLayout(4, 0));
		this.choice = null;
		this.numbers = new SpinnerNumberModel(Math.max(min, Math.min(max, value)), min, Math.max(min, max), 1);
		this.spinner = new JSpinner(numbers);
		spinner.addChangeListener(e -> fireChanged());
		build(label, spinner);
	}

	private void build(String label, JComponent field) {
		add(new JLabel(label), BorderLayout.WEST);
		add(field, BorderLayout.CENTER);
	}

	public Integer getValue() {
		return choice != null ? Integer.valueOf(choice.getSelectedIndex()) : (Integer) numbers.getNumber();
	}

	public void setValue(int value) {
		if (choice != null) {
			choice.setSelectedIndex(value);
		} else {
			numbers.setValue(Math.max(min(), Math.min(max(), value)));
		}
	}

	/** Shows the value, widening the range of a spinner to hold it. */
	public void applyValue(int value) {
		if (numbers != null) {
			if (value > max()) {
				numbers.setMaximum(value);
			}
			if (value < min()) {
				numbers.setMinimum(value);
			}
		}
		setValue(value);
	}

	public void setMaximum(int max) {
		if (numbers != null) {
			numbers.setMaximum(max);
			if (getValue() > max) {
				numbers.setValue(max);
			}
		}
	}

	private int min() {
		return ((Number) numbers.getMinimum()).intValue();
	}

	private int max() {
		return ((Number) numbers.getMaximum()).intValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		(choice != null ? choice : spinner).setEnabled(enabled);
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void addListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	private void fireChanged() {
		ChangeEvent change = new ChangeEvent(this);
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
			l.stateChanged(change);
		}
		ActionEvent action = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
		for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
			l.actionPerformed(action);
		}
	}
}
