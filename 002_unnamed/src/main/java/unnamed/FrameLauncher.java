/*
 * Opens a DurationFrame with no controller, a blank title and empty property maps. Any exception
 * is logged at debug level and is not rethrown.
 */
package unnamed;

import java.util.HashMap;

class FrameLauncher implements Runnable {

    @Override
    public void run() {

        try {

            new DurationFrame(
                null,
                "",
                new HashMap<>(),
                new HashMap<>()
            ).setVisible(true);

        } catch (Exception ex) {
            Log.Logger2.debug(Log.formatException(ex));
        }

    }

}
