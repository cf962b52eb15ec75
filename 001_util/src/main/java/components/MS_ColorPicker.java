package components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;

/**
 * A panel holding one colour button: a click opens a colour chooser, and each colour change is
 * sent to the colour change listeners as an ActionEvent whose source is this picker.
 */
public class MS_ColorPicker extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ColorSelectionModel m_model = new DefaultColorSelectionModel();
	private final JButton m_button;

	public MS_ColorPicker() {
		m_button = ColorPickingUtils.setupAsColorPicker(null, m_model, this, null);
		m_button.setPreferredSize(new Dimension(40, 20));
		add(m_button);
		m_model.addChangeListener(e -> {
			ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "colorChanged");
			for (ActionListener listener : listenerList.getListeners(ActionListener.class))
				listener.actionPerformed(event);
		});
	}

	public Color getColor() {
		return m_model.getSelectedColor();
	}

	/** Sets the colour shown, which notifies the listeners if it differs; null is ignored. */
	public void setColor(Color color) {
		if (color != null)
			m_model.setSelectedColor(color);
	}

	public void addColorChangeListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		m_button.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		m_button.setToolTipText(text);
	}
}
