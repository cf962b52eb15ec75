/*
 * Base for application entry points: runApp creates the app state from the arguments, runs the app
 * with that state and the same arguments, then passes the resulting exit code to postRun, in that
 * order.
 */
package app;

import app.appstate.RvAppState;

public abstract class RvApplication {

    public enum ExitCode {
        SUCCESS,
        @Deprecated
        FAILED, // Obsoleted by specific errors
        USER_ABORT, // License approval dialog etc.
        NO_APPSTATE,
        NO_PROJECT,
        DUPLICATE_PROJECT, // Two or more projects selected simultaneously
        PROJECT_SECURITY, // Security certificate
        LICENCE_REJECTED,
        NO_LICENCE,
        NOTALLOAWED_BYADMIN,
        MANIFEST_CORRUPTED
    }

    protected final static void runApp(RvApplication app, String[] args) {

        RvAppState appState = app.createAppState(args);

        ExitCode code = app.run(appState, args);

        app.postRun(code);

    }

    /**
     * Called before run; its result is handed to run unchanged.
     */
    protected abstract RvAppState createAppState(String[] args);

    protected abstract ExitCode run(RvAppState appState, String[] args);

    protected abstract void postRun(ExitCode code);

}
