package unnamed;

import java.awt.Graphics2D;

/** Paints over a view panel after the view itself. */
public interface Listener {

	/** Paints on the panel; true when it painted something. */
	boolean paintOverlay(Graphics2D graphics, ViewType view, BaseViewPanel panel);

	/** True when this painter works on the panel. */
	boolean isTarget(BaseViewPanel panel);
}
