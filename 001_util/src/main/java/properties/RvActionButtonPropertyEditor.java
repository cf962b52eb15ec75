package properties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

import util.components.ButtonFeatures;
import util.gen.RvUtil;

/**
 * An RvPropertyEditor<ButtonFeatures> class.
 * The property will be changed to a button with type as defined in {@link PM_ButtonFieldDescriptor}
 */
public class RvActionButtonPropertyEditor extends RvPropertyEditor<ButtonFeatures> {
	private AbstractButton m_btn;
	private ButtonFeatures m_ftButton;

	protected RvActionButtonPropertyEditor(PM_ButtonFieldDescriptor desc) {
		super(desc);
		// The button features come from the descriptor at construction. getValueFromGUI always
		// returns this same object.
		m_ftButton = desc.m_ftButton;
	}

	@Override
	protected AbstractButton createComponent() {
		m_btn = m_ftButton.createButton();
		m_btn.addActionListener(this::onPressed);
		// The enabled state is read once when the component is created, and only ENABLED enables
		// the button.
		m_btn.setEnabled(m_descriptor.getEditable() == IProperty.EditableState.ENABLED);
		return m_btn;
	}
	
	@Override
	public AbstractButton getComponent() { return (AbstractButton) super.getComponent(); }

	@Override
	protected void informGUI(ButtonFeatures valueFromProvider) {
		// A null or non-ButtonFeatures value from the provider leaves the button unchanged.
		if (valueFromProvider != null) {
			valueFromProvider.applyFeaturesTo(m_btn);
		}
	}

	@Override
	protected ButtonFeatures getTypedValueFromProvider() {
		Object val = getValueDirectFromProvider();
		if (val instanceof ButtonFeatures) return (ButtonFeatures)val;
		return null;
	}

	/** Calls the super implementation, then acceptFromProvider() */
	@Override
	@Deprecated
	protected void updateComponent(PropertyEvent arg) {
		super.updateComponent(arg);
		acceptFromProvider(getTypedValueFromProvider());
	}


	@Override
	public ButtonFeatures getValueFromGUI() {
	    return m_ftButton;
	}

	private void onPressed(ActionEvent e) {
		// Only events from this editor's own button inform the provider.
		if (e.getSource() == m_btn) {
			informProvider();
		}
	}
	
	/** If there is a {@link ButtonFeatures#m_trTooltip} return it.
	 * @return {@link ButtonFeatures#m_trTooltip} or the tooltip of the super implementation. */
	@Override
	protected String getTranslatedTooltip() {
		// The button's own tooltip wins when it is non-empty. Otherwise the editor's default
		// tooltip is used.
		if (m_ftButton != null && !RvUtil.isNullOrEmpty(m_ftButton.m_trTooltip)) {
			return m_ftButton.m_trTooltip.toString();
		}
		return super.getTranslatedTooltip();
	}

}
