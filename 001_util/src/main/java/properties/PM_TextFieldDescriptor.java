/*
 * Describes a text property field that may carry a toggle button beside it, with text features
 * that control how the text is edited. Rendering always hands the descriptor to
 * RvLabelAndStringPropertyEditor, whatever the property's field type.
 */
package properties;

import javax.swing.JComponent;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.TextFeatures;

/**
 * Delegates to the RvLabelAndStringPropertyEditor.
 */
public class PM_TextFieldDescriptor extends PM_TogglePairDescriptor {

	/**
	 * Set by every constructor and never null: the first constructor rejects null, and the second
	 * supplies default measure features.
	 */
	@NotNull public TextFeatures m_ftText;

	public PM_TextFieldDescriptor(RvTranslation caption, IProperty propMain, IProperty propToggle, IRvPropertyProvider provider,
			RvConstraints constraints, TextFeatures ftText, ButtonFeatures ftButton) {
		super(caption, propMain, propToggle, provider, constraints, ftButton);
		// Null text features are rejected before the descriptor is used, so the editor can rely on
		// m_ftText.
		if (ftText == null)
			throw new IllegalArgumentException("null text features in constructor.");
		m_ftText = ftText;
	}

	public PM_TextFieldDescriptor(RvTranslation caption, IProperty prop, IRvPropertyProvider provider,
			RvConstraints constraints) {
		super(caption, prop, provider, constraints);
		// This constructor has no toggle and no button features and falls back to the default
		// measure features.
		m_ftText = PM_Helper.getDefaultMeasureFeatures();
	}

	public PM_TextFieldDescriptor(RvTranslation caption, IProperty propMain, IRvPropertyProvider provider, TextFeatures ftText,
			RvConstraints constraints) {
		// The toggle property and button features are passed as null, so this descriptor has only
		// the main text property.
		this(caption, propMain, null, provider, constraints, ftText, null);
	}

	@Override
	public JComponent render() {
		// With only a default branch, every field type takes the same path.
		switch (m_property.getTypeField()) {
			default:
				JComponent text = new RvLabelAndStringPropertyEditor(this).getComponent();
				return text;
		}
	}

}
