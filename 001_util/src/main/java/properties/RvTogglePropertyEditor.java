/*
 * Edits a Boolean property as a toggle button or check box built from ButtonFeatures. Each click
 * goes through onCheckChange to informProvider, and informGUI sets the selection from the
 * provider, treating null as unselected. The tooltip comes from the button features when they have
 * one, and from the base editor otherwise.
 */
package properties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

import util.components.ButtonFeatures;
import util.gen.RvUtil;

public class RvTogglePropertyEditor extends RvPropertyEditor<Boolean>
{
    private AbstractButton  m_btnToggle;
    public ButtonFeatures   m_ftButton;


    protected RvTogglePropertyEditor(AbstractFieldDescriptor desc, ButtonFeatures features)
    {
        super(desc);
        m_ftButton = features;
    }

    @Override
    protected AbstractButton createComponent()
    {
        // With no icon names and no icon index above 0, a plain check box is built with
        // m_trCaption as its text, or an empty caption when that is null; otherwise the features
        // build the button.
        if (RvUtil.isNullOrEmpty(m_ftButton.m_vIconNames)) 
        {
            if (m_ftButton.m_iIcon > 0)
                m_btnToggle = m_ftButton.createButton();
            else
                m_btnToggle = new JCheckBox(m_ftButton.m_trCaption != null ?
                        m_ftButton.m_trCaption.toString() : "");
        }
        else
        {
            m_btnToggle = m_ftButton.createButton();
        }
        
        m_btnToggle.addActionListener(this::onCheckChange);
        // The button is enabled only when the descriptor's state is ENABLED.
        m_btnToggle.setEnabled(m_descriptor.getEditable() == IProperty.EditableState.ENABLED);
        
        return m_btnToggle;
    }
    
    @Override
    public AbstractButton getComponent()
    {
        return (AbstractButton)super.getComponent();
    }

    @Override
    public void informGUI(Boolean valueFromProvider)
    {
        // A null provider value shows as unselected.
        m_btnToggle.setSelected(valueFromProvider != null && valueFromProvider);
    }

    @Override
    protected Boolean getTypedValueFromProvider()
    {
        Object value = getValueDirectFromProvider();
        
        // Any non-Boolean value, even the string "true", yields null, which informGUI shows as
        // unselected.
        if (value instanceof Boolean)
            return (Boolean)value;
        else
            return null;
    }

    @Deprecated
    @Override
    protected void updateComponent(PropertyEvent arg)
    {
        super.updateComponent(arg); // default behavior
        acceptFromProvider(getTypedValueFromProvider());
    }

    private void onCheckChange(ActionEvent e)
    {
        // Ignores action events that come from any other source.
        if (e.getSource() == m_btnToggle)
        {
            // A non-editable toggle is forced back to unselected before the provider is told, so
            // the provider receives false.
            if (getDescriptor().getEditable() != IProperty.EditableState.ENABLED)
                m_btnToggle.setSelected(false);

            informProvider();
        }
    }

    @Override
    public Boolean getValueFromGUI()
    {
        // Never null, since isSelected returns a primitive.
        return m_btnToggle.isSelected();
    }
    
    /**
     * Auto-returns the button's tooltip instead of descriptor
     */
    @Override
    protected String getTranslatedTooltip()
    {
        if (m_ftButton != null)
        {
            if (!RvUtil.isNullOrEmpty(m_ftButton.m_trTooltip))
                return m_ftButton.m_trTooltip.toString();
        }
        
        return super.getTranslatedTooltip();
    }
}
