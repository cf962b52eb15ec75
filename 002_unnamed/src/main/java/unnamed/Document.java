package unnamed;

import java.awt.Color;

/** A document as a list shows it (see ListItemRenderer): its name and the colour that marks it. */
public interface Document {

	Color getColor();

	String getDisplayName();
}
