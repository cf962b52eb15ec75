/*
 * Uses an RvStringPropertyEditor as the value component of a labelled editor and leaves all text
 * editing to it. The second constructor turns any field descriptor into a text-area descriptor
 * with the same caption, property, provider, editability and constraints. The inner editor is
 * built lazily from this editor's descriptor, and reading the GUI value is handed to it.
 */
package properties;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import util.components.TextFeatures;
import util.gen.RvUtil;

public class RvLabelAndStringPropertyEditor extends RvLabelAndPropertyEditor<String> {
	RvStringPropertyEditor m_editorText;

	public RvLabelAndStringPropertyEditor(PM_TextFieldDescriptor desc) {
		super(desc);
	}

	public RvLabelAndStringPropertyEditor(AbstractFieldDescriptor desc) {
		this(new PM_TextFieldDescriptor(desc.m_caption, desc.getProperty(), desc.getProvider(), new TextFeatures(null, null, desc.getEditable(), JTextArea.class),
			desc.m_constraints));
	}

	@Override
	protected RvConstraints defaultConstraints() {
		// No insets and horizontal flow; the label column is left-aligned and between 10px and 20%
		// wide, and the value takes the second column.
		return new RvConstraints.Mig().gen("ins 0, flowx").horiz("[10px::20%, left][]");
	}

	@Override
	public JComponent getSubComp() {
		if (m_editorText == null) {
			// The cast holds because both constructors pass a PM_TextFieldDescriptor.
			m_editorText = new RvStringPropertyEditor((PM_TextFieldDescriptor) getDescriptor());
		}
		return m_editorText.getComponent();
	}

	@Override
	protected String getTypedValueFromProvider() {
		final Object value = getValueDirectFromProvider();
		if (value instanceof String) {
			return (String) value;
		}
		// Values that are not strings are shown through toString, and null becomes "".
		return RvUtil.defaultIfNull(value, Object::toString, "");
	}

	@Override
	protected void updateComponent(final PropertyEvent arg) {
		super.updateComponent(arg);
		accept(get());
		// Replaces the HTML-wrapped caption set by the base update with the plain title.
		m_label.setText(getTitle().toString());
	}

	@Override
	protected void informGUI(String value) {}

	@Override
	public String getValueFromGUI() {
		// Depends on getSubComp having already created m_editorText.
		return m_editorText.getValueFromGUI();
	}
}
