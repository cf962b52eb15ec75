package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A button showing a colour; a click lets the user pick another one, then tells the listeners.
 */
public class ColorButton extends JButton {

	private Color color = Color.BLACK;

	public ColorButton() {
		setPreferredSize(new Dimension(24, 24));
		setBackground(color);
	}

	public Color getAwtColor() {
		return color;
	}

	public void setAwtColor(Color color) {
		if (color != null) {
			this.color = color;
			setBackground(color);
		}
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		Color chosen = JColorChooser.showDialog(this, getToolTipText(), color);
		if (chosen != null) {
			setAwtColor(chosen);
			super.fireActionPerformed(event);
		}
	}
}
