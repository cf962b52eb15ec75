/*
 * Edits a boolean property with a checkbox that getSubComp creates on first call, seeded from the
 * provider value, where null counts as unchecked. Each click calls informProvider, which reads the
 * state through getValueFromGUI. Each property update calls accept(get()) to push the provider's
 * value back into the box.
 */
package properties;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

public class RvBooleanPropertyEditor extends RvLabelAndPropertyEditor<Boolean> {
	
	JCheckBox m_cb;
	
	protected RvBooleanPropertyEditor(AbstractFieldDescriptor desc) {
		super(desc);
		// Rejects descriptors whose type does not accept Boolean.FALSE.
		if (!desc.getType().accepts(Boolean.FALSE)) throw new IllegalArgumentException("This editor is for bools only");
	}

	@Override
	protected RvConstraints defaultConstraints() {
	    // The label column runs 50 to 85 pixels, at most 40 percent of the width, and is
	    // right-aligned; a 15 pixel gap then precedes the centred checkbox.
	    return new RvConstraints.Mig().horiz("[50px:85px:40%, right] 15px [center]");
	}

	/** Delegates selected state on to the checkbox directly. */
	@Override
	public void informGUI(Boolean valueFromProvider) {
		getSubComp().setSelected(valueFromProvider != null && valueFromProvider);
	}

	@Override
	protected Boolean getTypedValueFromProvider() {
	    Object value = getValueDirectFromProvider();
		if (value instanceof Boolean) { return (Boolean)value; }
		return null;
	}

	/** @return <code>JCheckBox</code> */
	@Override
	public JCheckBox getSubComp() {
		if (m_cb == null) {
		    Boolean value = get();
			boolean selected = value != null && value;
			m_cb = new JCheckBox("", selected);
			m_cb.addActionListener(this::onCheckChange);
		}
		return m_cb;
	}
	
	/** Always synchronize by default for checkboxes. */
	@Override
	protected void updateComponent(PropertyEvent arg) {
		super.updateComponent(arg);
		accept(get());
	}
	
	/** Informs the provider of the checkbox's state. */
	private void onCheckChange(ActionEvent e) {
		informProvider();
	}
	
	/** Uses <code>JCheckBox.isSelected()</code> */
	@Override
	public Boolean getValueFromGUI() {
		// m_cb is set only inside getSubComp, so that must run before this is read.
		return m_cb.isSelected();
	}

}
