package unnamed;

import app.appstate.RvAppState;

/**
 * The state of the running application: the application state of part 001 (app.appstate.RvAppState).
 */
public final class AppState {

	private AppState() {
	}

	/** The application state of the running application; null before it has started. */
	public static RvAppState current() {
		return RvAppState.getCurrent();
	}
}
