package unnamed;

import java.awt.Component;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;

/** A menu entry choosing the value of an option of an object among a list of choices, in a combo box. */
public class EnumOption<T> extends MenuNode {

	private final LocalizedMessage label;
	private final Setting option;
	private final Accessor accessor;
	private final Supplier<T[]> choices;
	private final Function<T, String> convertor;
	private final ComponentSpec spec;

	/** The choices are asked for each time the control is made; a null convertor shows them by toString. */
	public EnumOption(LocalizedMessage label, Setting option, Accessor accessor, Supplier<T[]> choices,
			Function<T, String> convertor, ComponentSpec spec) {
		this.label = label;
		this.option = option;
		this.accessor = accessor;
		this.choices = choices;
		this.convertor = convertor != null ? convertor : String::valueOf;
		this.spec = spec;
	}

	public LocalizedMessage getLabel() {
		return this.label;
	}

	/** How the control is laid out, null for the default. */
	public ComponentSpec getSpec() {
		return this.spec;
	}

	@Override
	public String getKey() {
		return String.valueOf(this.option);
	}

	/** A combo box of the choices showing the current value; a choice made is written to the object. */
	@SuppressWarnings("unchecked")
	@Override
	public JComponent createComponent() {
		JComboBox<T> box = new JComboBox<>(this.choices.get());
		box.setSelectedItem(this.accessor.getOptionValue(this.option));
		box.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				return super.getListCellRendererComponent(list, value == null ? "" : convertor.apply((T) value), index, selected, focus);
			}
		});
		box.addActionListener(e -> this.accessor.setOptionValue(this.option, box.getSelectedItem(), true));
		return box;
	}
}
