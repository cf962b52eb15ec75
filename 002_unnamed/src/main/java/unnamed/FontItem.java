package unnamed;

import java.awt.Font;

/**
 * An entry of a {@link FontComboBox}: a font family at the box's size; without a font it stands for no
 * choice (the line between the recent fonts and the others).
 */
public class FontItem {

	final FontComboBox owner;
	final Font font;

	public FontItem(FontComboBox owner, String fontName) {
		this.owner = owner;
		this.font = fontName == null ? null : new Font(fontName, Font.PLAIN, owner.getFontSize());
	}

	@Override
	public String toString() {
		return font != null ? font.getFontName() : "";
	}
}
