/*
 * Placeholder Boolean editor that shows nothing: the provider and GUI values are always false,
 * informGUI ignores its input, and getComponent returns a new empty JLabel on every call.
 */
package properties;

import javax.swing.JComponent;
import javax.swing.JLabel;

/** When empty, no display is required */
public class RvEmptyPropertyEditor extends RvPropertyEditor<Boolean> {

	public RvEmptyPropertyEditor(AbstractFieldDescriptor desc) {
		super(desc);
	}

	@Override
	protected JComponent createComponent() {
		return null;
	}
	@Override
	protected Boolean getTypedValueFromProvider() {
		return false;
	}
	@Override
	protected void informGUI(Boolean valueFromProvider) {
		return;
	}
	@Override
	public Boolean getValueFromGUI() {
		return false;
	}
	@Override
	public JComponent getComponent() {
		return new JLabel();
	}
}
