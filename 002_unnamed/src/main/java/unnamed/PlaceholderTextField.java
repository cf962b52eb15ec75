package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTextField;

// Text field that paints a placeholder text while it is empty and unfocused.
class PlaceholderTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	private final String placeholderText;

	/**
	 * Constructs a PlaceholderTextField with the given placeholder text.
	 *
	 * @param placeholder Placeholder to display when field is empty
	 */
	PlaceholderTextField(String placeholder) {
		super();
		this.placeholderText = placeholder;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Draw placeholder if text is empty and not focused
		if (getText().isEmpty() && !isFocusOwner()) {
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.setColor(Color.GRAY);
			g2d.setFont(getFont().deriveFont(Font.ITALIC));

			g2d.drawString(placeholderText, getInsets().left,
					g.getFontMetrics().getMaxAscent() + getInsets().top);

			g2d.dispose();
		}
	}
}
