/*
 * Base class for a field descriptor that pairs a main property with an optional toggle property.
 * The toggle is shown through a button descriptor built from the stored button features. getEditor
 * passes the parent's editor through, but logs an error when that editor is not an
 * RvLabelAndPropertyEditor.
 */
package properties;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.logging.Rvlog;

public abstract class PM_TogglePairDescriptor extends PM_FieldDescriptor {

	/**
	 * Null when the descriptor was built with the constructor that has no toggle.
	 */
	protected final IProperty	m_propToggle;

	public ButtonFeatures m_ftButton;

	protected PM_TogglePairDescriptor(RvTranslation caption, IProperty propMain, IProperty propToggle, IRvPropertyProvider provider,
			RvConstraints constraints, ButtonFeatures ftButton) {
		super(caption, propMain, provider, constraints);
		m_propToggle = propToggle;
		m_ftButton = ftButton;
	}

	// without toggle property and button features
	protected PM_TogglePairDescriptor(RvTranslation headerString, IProperty propMain, IRvPropertyProvider provider,
			RvConstraints constraints) {
		this(headerString, propMain, null, provider, constraints, null);
	}

	@Override
	public RvPropertyEditor<?> getEditor() {
		RvPropertyEditor<?> editor = super.getEditor();
		// The error is only logged, and the editor is returned anyway.
		if (!(editor instanceof RvLabelAndPropertyEditor)) {
			Rvlog.logger.error("PM_ToggleTextPairDescriptor: " + getProperty() + " doesn't support a secondary toggle.");
		}
		return editor;
	}

	public AbstractFieldDescriptor getToggleDescriptor() {
		// A new button descriptor is built on each call, using the descriptor's own provider and
		// constraints.
		return new PM_ButtonFieldDescriptor(getToggleString(), m_propToggle, getProvider(), m_ftButton, getConstraints());
	}

	public RvTranslation getToggleString() {
		// The toggle caption is derived from the main caption with ".action" passed to appendKey,
		// so the toggle has its own translation key.
		return m_caption.appendKey(".action");
	}

}
