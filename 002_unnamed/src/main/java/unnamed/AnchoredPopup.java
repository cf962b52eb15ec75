package unnamed;

import java.awt.Component;

/** A popup shown next to an anchor component; placed again when the window it belongs to moves or is resized. */
public interface AnchoredPopup {

	boolean isVisible();

	/** Puts the popup in its place next to the anchor. */
	void placeAt(Component anchor);
}
