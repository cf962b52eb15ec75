package unnamed;

import app.appstate.RvAppState;
import rv3D.Nullable;
import view.gen.RvPanel;
import view.gen.RvCanvas3D;

/**
 * Base of the 3D, panoramic and top views: the view panel of view.gen.RvPanel.
 */
public abstract class BaseViewPanel extends RvPanel {

	/** Traces of the view code. */
	public static boolean debug = false;

	/** Whether rendering waits for the screen refresh. */
	public static boolean vsync = true;

	private static final Logger2[] LOGGERS = new Logger2[0];

	protected BaseViewPanel(@Nullable RvAppState appState, boolean withKeyPlan, boolean plugToApplication,
			RvAppState.FrameType frameType) {
		super(appState, withKeyPlan, plugToApplication, frameType);
	}

	/** The loggers listening to the views; none by default. */
	public static Logger2[] getLoggers() {
		return LOGGERS;
	}

	/** The component the view draws into. */
	public RvCanvas3D cx() {
		return canvas();
	}

	public void setShown(boolean shown) {
		setVisible(shown);
	}
}
