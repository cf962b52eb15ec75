package components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.colorchooser.ColorSelectionModel;

/**
 * Turns a button into a colour picker bound to a ColorSelectionModel.
 */
public class ColorPickingUtils {

	private ColorPickingUtils() {
	}

	/**
	 * The button shows the model's colour as its background, follows the model's changes, and on a
	 * click opens a colour chooser whose choice is set into the model (a cancel changes nothing).
	 *
	 * @param btn    the button to set up, or null for a new one
	 * @param model  the colour edited
	 * @param parent the chooser dialog's parent
	 * @param title  the chooser dialog's title, or null for none
	 * @return the button set up
	 */
	public static JButton setupAsColorPicker(JButton btn, ColorSelectionModel model, Component parent, String title) {
		JButton button = btn != null ? btn : new JButton();
		button.setBackground(model.getSelectedColor());
		model.addChangeListener(e -> button.setBackground(model.getSelectedColor()));
		button.addActionListener(e -> {
			Color chosen = JColorChooser.showDialog(parent, title, model.getSelectedColor());
			if (chosen != null)
				model.setSelectedColor(chosen);
		});
		return button;
	}
}
