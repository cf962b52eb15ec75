/*
 * A timed element backed by a file that reports whether it is currently available.
 */
package unnamed;

import java.io.File;

public interface FileElement extends TimedElement {

    File getFile();

    boolean isAvailable();
}
