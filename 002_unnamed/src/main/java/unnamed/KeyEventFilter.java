package unnamed;

import java.awt.event.KeyEvent;

/** Decides which key events a capture takes. */
@FunctionalInterface
public interface KeyEventFilter {

	boolean accept(KeyEvent e);
}
