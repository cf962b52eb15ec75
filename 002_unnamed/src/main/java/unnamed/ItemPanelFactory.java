package unnamed;

import java.awt.GridLayout;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Builds the panel that edits the tuning values of a settings object: one row per public, non-final
 * number or switch field of its class, written back as soon as it is changed.
 */
public class ItemPanelFactory {

	private ItemPanelFactory() {
	}

	/** The panel editing the values of {@code settings}; null when it has none to edit. */
	public static JComponent createPanel(Object settings) {
		if (settings == null) {
			return null;
		}
		JPanel panel = new JPanel(new GridLayout(0, 2, 4, 2));
		for (Field field : settings.getClass().getFields()) {
			int mod = field.getModifiers();
			if (Modifier.isFinal(mod)) {
				continue;
			}
			Object target = Modifier.isStatic(mod) ? null : settings;
			JComponent editor = createEditor(field, target);
			if (editor != null) {
				panel.add(new JLabel(field.getName()));
				panel.add(editor);
			}
		}
		return panel.getComponentCount() > 0 ? panel : null;
	}

	private static JComponent createEditor(Field field, Object target) {
		try {
			Class<?> type = field.getType();
			if (type == boolean.class) {
				JCheckBox box = new JCheckBox((String) null, field.getBoolean(target));
				box.addActionListener(e -> set(field, target, box.isSelected()));
				return box;
			}
			SpinnerNumberModel model;
			if (type == int.class) {
				model = new SpinnerNumberModel(field.getInt(target), Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
			} else if (type == float.class || type == double.class) {
				double value = field.getDouble(target);
				double step = value == 0.0 ? 0.01 : Math.pow(10, Math.floor(Math.log10(Math.abs(value))) - 1);
				model = new SpinnerNumberModel(value, -Double.MAX_VALUE, Double.MAX_VALUE, step);
			} else {
				return null;
			}
			JSpinner spinner = new JSpinner(model);
			spinner.addChangeListener(e -> {
				Number n = (Number) spinner.getValue();
				set(field, target, type == int.class ? (Object) n.intValue()
						: type == float.class ? (Object) n.floatValue() : (Object) n.doubleValue());
			});
			return spinner;
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	private static void set(Field field, Object target, Object value) {
		try {
			field.set(target, value);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			Log.logger.error(Log.format(e));
		}
	}
}
