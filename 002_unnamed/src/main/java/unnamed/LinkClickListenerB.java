package unnamed;

import java.awt.Component;

/** The listener of the About dialog's second link label: opens its address like {@link LinkClickListenerA}. */
class LinkClickListenerB extends LinkClickListenerA {

	LinkClickListenerB(Component owner, String url) {
		super(owner, url);
	}
}
