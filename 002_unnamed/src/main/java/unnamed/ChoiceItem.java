package unnamed;

import javax.swing.JComponent;

/** A menu entry offering a choice on an object (a property, an action on it) through the buttons described. */
public class ChoiceItem extends BooleanOption {

	private final Object choice;
	private final ButtonFactory buttons;

	public ChoiceItem(LocalizedMessage label, Object choice, Accessor accessor, ButtonFactory buttons, ComponentSpec spec) {
		super(label, choice instanceof Setting ? (Setting) choice : null, accessor, spec);
		this.choice = choice;
		this.buttons = buttons;
	}

	public ButtonFactory getButtons() {
		return buttons;
	}

	@Override
	public String getKey() {
		return String.valueOf(choice);
	}

	@Override
	public JComponent createComponent() {
		return buttons != null ? buttons.build() : super.createComponent();
	}
}
