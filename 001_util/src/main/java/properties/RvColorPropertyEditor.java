/*
 * Provides a color property editor that lazily builds a color picker and fills it from the
 * provider's value. When the user picks a non-null color, the editor pushes it back to the
 * provider. Each call to getComponent also refreshes the picker's enabled state and tooltip.
 */
package properties;

import components.MS_ColorPicker;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import util.components.listeners.RvActionListener;

public class RvColorPropertyEditor extends RvPropertyEditor<Color> {
	MS_ColorPicker m_colorPicker;

	protected RvColorPropertyEditor(AbstractFieldDescriptor desc) {
		super(desc);

		// Only descriptors of type COLOR are accepted.
		if(desc.getType() != TypeField.COLOR)
			throw new IllegalArgumentException("This editor is for colors only");
	}
	@Override
	protected RvConstraints defaultConstraints() {
		return new RvConstraints.Mig().horiz("[50px:85px:40%, right] 15px [center]");
	}
	@Override
	protected JComponent createComponent() {
		// The picker is built lazily in getComponent instead.
		return null;
	}
	@Override
	public void informGUI(Color valueFromProvider) {
		getComponent().setColor(valueFromProvider);
	}
	@Override
	protected Color getTypedValueFromProvider() {
		Object value = getValueDirectFromProvider();
		// Any value that is not a Color, including null, yields null.
		if(value instanceof Color)
			return (Color) value;
		else
			return null;
	}
	@Override
	public Color getValueFromGUI() {
		// Needs getComponent to have run first, because m_colorPicker is created there.
		return m_colorPicker.getColor();
	}
	@Override
	public MS_ColorPicker getComponent() {
		if(m_colorPicker == null) {
			Color value = get();
			m_colorPicker = new MS_ColorPicker();
			m_colorPicker.setColor(value);
			m_colorPicker.addColorChangeListener(new RvActionListener(this, "btn_groupColor", m_colorPicker) {
				@Override
				public void actionPerformed(ActionEvent e) {
					Color newColor = m_colorPicker.getColor();
					// Null colors are not forwarded to the provider.
					if(newColor != null)
						informProvider();
				}
			});
		}
		// The picker is editable only when the provider reports ENABLED for this property, and
		// this is re-evaluated on every call.
		m_colorPicker.setEnabled(getProvider().isPropertyEditable(getProperty(), null) == IProperty.EditableState.ENABLED);
		m_colorPicker.setToolTipText(this.getTranslatedTooltip());
		return m_colorPicker;
	}

	@Override
	protected void updateComponent(PropertyEvent arg) {
		super.updateComponent(arg);
		accept(get());
	}
}
