/*
 * Describes a property field shown as a button and builds its Swing button: a plain action button
 * for BUTTON-typed properties, otherwise a toggle styled by the stored button features.
 */
package properties;

import javax.swing.AbstractButton;

import util.RvTranslation;
import util.components.ButtonFeatures;

public class PM_ButtonFieldDescriptor extends PM_FieldDescriptor
{
	// button features
	public ButtonFeatures m_ftButton;

	public PM_ButtonFieldDescriptor(	RvTranslation headerString,
										IProperty prop,
										IRvPropertyProvider provider,
										ButtonFeatures features,
										RvConstraints constraints)
	{
		super(headerString, prop, provider, constraints);

		m_ftButton = features;
	}

	@Override
	public AbstractButton render()
	{
		AbstractButton button;
		// Any field type other than BUTTON falls to the toggle editor, which is the only user of
		// m_ftButton.
		switch (m_property.getTypeField())
		{
			case BUTTON:		button = new RvActionButtonPropertyEditor(this).getComponent();
				break;
			default:
			{
				button = new RvTogglePropertyEditor(this, m_ftButton).getComponent();
				break;
			}
		}
		return button;
	}
}
