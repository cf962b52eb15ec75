package unnamed;

import java.awt.Font;

/**
 * An entry of a {@link FontComboBox}; without a font it stands for no choice.
 */
public class FontItem {

	final FontComboBox owner;
	final Font font;

	public FontItem(FontComboBox owner, Font font) {
		this.owner = owner;
		this.font = font;
	}

	@Override
	public String toString() {
		return font != null ? font.getFontName() : "";
	}
}
