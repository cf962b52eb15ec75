package unnamed;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import util.orga.RvFunctionManager;

/**
 * A tool bar of an application window, with the window's controller and the size of its icons.
 */
public class BaseToolBar extends JToolBar {

	/** The font of the buttons on a touch screen. */
	protected static final Font layoutGapSpec = new Font("sans-serif", Font.PLAIN, 20);

	private static int toolbarFlag;

	protected final WindowController context;
	/** The window controller that carries out the bar's actions (the same as {@link #context}). */
	protected final WindowController actionHandler;
	private final int iconSize;

	public BaseToolBar(WindowController context, int iconSize) {
		this.context = context;
		this.actionHandler = context;
		this.iconSize = iconSize;
	}

	/** Builds the bar's buttons; false when that failed. Subclasses put their buttons here. */
	public boolean init() {
		return true;
	}

	/** Brings the buttons in line with the licence and the hardware; subclasses update theirs here. */
	public boolean updateState() {
		return true;
	}

	/**
	 * Enables a button only with both licence and hardware; without a licence it is hidden when
	 * disabled features are to be hidden.
	 */
	protected void updateButton(JComponent button, boolean licensed, boolean supported) {
		if (button == null) {
			return;
		}
		boolean enabled = licensed && supported;
		button.setVisible(true);
		button.setEnabled(enabled);
		if (!licensed && RvFunctionManager.isHideDisabledFeatures()) {
			button.setVisible(false);
		}
	}

	/** The application state of the window. */
	public AppContext getProject() {
		return context == null ? null : context.getContext();
	}

	/** The folder of the tool bar icons. */
	protected String getIcon() {
		return "icons/toolbar/";
	}

	/** The split pane of the window, whose divider the bar's buttons move. */
	protected JSplitPane getSplitPane() {
		return context.getSplitPane();
	}

	/** Builds the bar's buttons again. */
	public void refreshState() {
		removeAll();
		init();
	}

	public static int getPlatformFlag() {
		return toolbarFlag;
	}

	public static int getToolbarFlag() {
		return toolbarFlag;
	}

	public static void setToolbarFlag(int flag) {
		toolbarFlag = flag;
	}

	public WindowController getContext() {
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
