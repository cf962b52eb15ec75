/*
 * Receives a progress fraction and a status message during recording.
 */
package unnamed;

import java.util.function.BiConsumer;

@FunctionalInterface
public interface RecordingProgressListener extends BiConsumer<Float, String> {
}
