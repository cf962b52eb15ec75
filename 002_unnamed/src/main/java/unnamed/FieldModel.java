package unnamed;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Description of an editing field: its label and tip, how it may be edited, the component
 * class that shows it, its width in columns, whether it spans the row, and the format of
 * its value.
 */
public class FieldModel {

	public static final FieldModel DEFAULT_MODEL = new FieldModel(null, null, EditMode.ENABLED, JTextField.class);

	private final LocalizedMessage label;
	private final LocalizedMessage tip;
	private final EditMode mode;
	private final Class<? extends JComponent> componentClass;
	private final Integer columns;
	private final Boolean wide;
	private final Object value;
	private final String format;

	public FieldModel(LocalizedMessage label, LocalizedMessage tip, EditMode mode, Class<? extends JComponent> componentClass) {
		this(label, tip, mode, componentClass, null, null, null, null);
	}

	public FieldModel(LocalizedMessage label, LocalizedMessage tip, EditMode mode, Class<? extends JComponent> componentClass,
			Integer columns, Boolean wide) {
		this(label, tip, mode, componentClass, columns, wide, null, null);
	}

	public FieldModel(LocalizedMessage label, LocalizedMessage tip, EditMode mode, Class<? extends JComponent> componentClass,
			Integer columns, Boolean wide, Object value, String format) {
		this.label = label;
		this.tip = tip;
		this.mode = mode;
		this.componentClass = componentClass;
		this.columns = columns;
		this.wide = wide;
		this.value = value;
		this.format = format;
	}

	public LocalizedMessage getLabel() {
		return label;
	}

	public LocalizedMessage getTip() {
		return tip;
	}

	public EditMode getMode() {
		return mode;
	}

	public Integer getColumns() {
		return columns;
	}

	public Object getValue() {
		return value;
	}

	public String getFormat() {
		return format;
	}
}
