/*
 * Callback contract for receiving progress value changes as RvProgressEvent objects.
 */
package util.progressbar;

import java.util.EventListener;

public interface RvProgressListener extends EventListener {
    void valueModified(RvProgressEvent e);
}
