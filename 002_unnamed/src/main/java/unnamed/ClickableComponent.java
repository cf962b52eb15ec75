package unnamed;

import java.awt.event.MouseListener;

/**
 * Something the user clicks to bring up a popup; components get this method from java.awt.Component.
 */
public interface ClickableComponent {

	void addMouseListener(MouseListener listener);
}
