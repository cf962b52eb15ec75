package unnamed;

import java.awt.EventQueue;
import java.awt.event.InputEvent;

import javax.swing.JToolBar;

/**
 * A tool bar of an application window, with the window's controller and the size of its icons.
 */
public class BaseToolBar extends JToolBar {

	protected final AppContext4 context;
	private final int iconSize;

	public BaseToolBar(AppContext4 context, int iconSize) {
		this.context = context;
		this.iconSize = iconSize;
	}

	public AppContext4 getContext() {
		return context;
	}

	public int getIconSize() {
		return iconSize;
	}

	/** Whether the icons are large ones (24 pixels or more). */
	public boolean isLarge() {
		return iconSize >= 24;
	}

	/** The modifier keys held in the input event being handled, 0 outside one. */
	public static int getKey() {
		return EventQueue.getCurrentEvent() instanceof InputEvent ? ((InputEvent) EventQueue.getCurrentEvent()).getModifiersEx() : 0;
	}
}
