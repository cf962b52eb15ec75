package unnamed;

import javax.swing.JComponent;
import javax.swing.JTextField;

/** A menu entry editing a text property of an object (its name, creator, date) in a text field. */
public class TextItem extends MenuNode {

	private final LocalizedMessage label;
	private final CoreKey property;
	private final Accessor accessor;
	private final FieldModel field;
	private final ComponentSpec spec;
	private final ItemAction action;
	private final ButtonFactory buttons;

	public TextItem(LocalizedMessage label, CoreKey property, Accessor accessor, FieldModel field, ComponentSpec spec) {
		this(label, property, null, accessor, spec, field, null);
	}

	/** A text entry with an action on the property (as showing the name) and the buttons that run it. */
	public TextItem(LocalizedMessage label, CoreKey property, ItemAction action, Accessor accessor, ComponentSpec spec,
			FieldModel field, ButtonFactory buttons) {
		this.label = label;
		this.property = property;
		this.action = action;
		this.accessor = accessor;
		this.field = field;
		this.spec = spec;
		this.buttons = buttons;
	}

	/** The action on the property, or null. */
	public ItemAction getAction() {
		return action;
	}

	/** The buttons running the action, or null. */
	public ButtonFactory getButtons() {
		return buttons;
	}

	public LocalizedMessage getLabel() {
		return label;
	}

	public CoreKey getProperty() {
		return property;
	}

	public Accessor getAccessor() {
		return accessor;
	}

	/** How the control is laid out, null for the default. */
	public ComponentSpec getSpec() {
		return spec;
	}

	@Override
	public String getKey() {
		return String.valueOf(property);
	}

	/** A text field of the model's width, editable when the model's mode allows it. */
	@Override
	public JComponent createComponent() {
		JTextField text = new JTextField();
		if (field != null) {
			if (field.getColumns() != null) {
				text.setColumns(field.getColumns());
			}
			text.setEditable(field.getMode() == null || field.getMode() == EditMode.ENABLED);
			if (field.getTip() != null) {
				text.setToolTipText(field.getTip().toString());
			}
		}
		return text;
	}
}
