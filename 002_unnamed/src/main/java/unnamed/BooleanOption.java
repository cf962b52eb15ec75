package unnamed;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/** A menu entry switching a yes/no option of an object on and off. */
public class BooleanOption extends MenuNode {

	private final LocalizedMessage label;
	private final Setting option;
	private final Accessor accessor;
	private final ComponentSpec spec;

	public BooleanOption(LocalizedMessage label, Setting option, Accessor accessor) {
		this(label, option, accessor, null);
	}

	public BooleanOption(LocalizedMessage label, Setting option, Accessor accessor, ComponentSpec spec) {
		this.label = label;
		this.option = option;
		this.accessor = accessor;
		this.spec = spec;
	}

	/** How the control is laid out, null for the default. */
	public ComponentSpec getSpec() {
		return this.spec;
	}

	@Override
	public String getKey() {
		return String.valueOf(this.option);
	}

	@Override
	public JComponent createComponent() {
		JCheckBox box = new JCheckBox(this.label.toString(), Boolean.TRUE.equals(this.accessor.getOptionValue(this.option)));
		box.addActionListener(e -> this.accessor.setOptionValue(this.option, Boolean.valueOf(box.isSelected()), true));
		return box;
	}
}
